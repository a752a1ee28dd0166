package com.miritix.shaniatwain;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder this app's services return: it hands the service object itself to clients in the
 * same process, so they call it directly rather than through IPC.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * The reference is weak, so a binder a client still holds does not keep the service alive, and
	 * get() can return null.
	 */
	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
