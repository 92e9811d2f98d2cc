package com.brameto.lagukoesplusoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its service; the reference is weak so that a held binder keeps no dead service alive. */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
