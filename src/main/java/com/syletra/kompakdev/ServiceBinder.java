/*
 * A Binder holding the service object itself, which a client in the same process gets through
 * getService.
 */
package com.syletra.kompakdev;

import android.os.Binder;

/**
 * The Binder that a bound client receives: it hands the client the service itself.
 */
public class ServiceBinder<T> extends Binder {
  private final T service;

  public ServiceBinder(T service) {
    this.service = service;
  }

  public T getService() {
    return this.service;
  }
}
