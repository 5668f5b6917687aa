package com.mivorio.dev638528.app990875;

import android.app.Service;
import android.os.Binder;

/**
 * The Binder a service returns from onBind, giving the bound client the service itself.
 */
public class ServiceBinder<T extends Service> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
