/*
 * A service returns one of these from binding, wrapping itself, so the client can cast the binder
 * and call getService to reach the service's methods directly.
 */
package com.selrinex;

import android.app.Service;
import android.os.Binder;

/**
 * ServiceBinder hands a bound client the service itself. It works only for a service running in
 * the client's process, which is how AudioService and AudioCacheService are declared.
 */
public class ServiceBinder<T extends Service> extends Binder {

	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	/** Returns the service this binder was created by */
	public T getService() {
		return service;
	}
}
