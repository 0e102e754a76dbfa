/*
 * Wraps an object in a dynamic proxy for one interface whose equals and hashCode depend only on a
 * token owned by that proxy's handler. Two proxies of the same delegate are therefore never equal,
 * while every other call is forwarded to the delegate.
 */
package com.prilavia.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class UtlDistinctProxy implements InvocationHandler {

	@SuppressWarnings("unchecked")
	public static <T> T of(Class<T> type, T target) {
		Class<?>[] types = { type };
		UtlDistinctProxy distinctProxy = new UtlDistinctProxy(target);
		return (T) Proxy.newProxyInstance(UtlDistinctProxy.class.getClassLoader(), types, distinctProxy);
	}
	public static CharSequence of(CharSequence text) {
		return of(CharSequence.class, text);
	}
	

	/**
	 * Each handler has its own token, which gives each proxy its identity; hashCode and equals use
	 * it instead of the delegate's values.
	 */
	private final Object distinctToken = new Object();
	private final Object delegate;

	private UtlDistinctProxy(Object delegate) {
		if (delegate == null)
			throw new IllegalArgumentException("Cannot create a proxy for null");
		this.delegate = delegate;

	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (name.equals("hashCode")) {
			return distinctToken.hashCode();
		}
		if (name.equals("equals")) {
			Object other = args[0];
			if (other == null)
				return false;
			if (Proxy.isProxyClass(other.getClass())) {
				InvocationHandler otherProxy = Proxy.getInvocationHandler(other);
				if (otherProxy instanceof UtlDistinctProxy) {
					UtlDistinctProxy otherDistinctProxy = (UtlDistinctProxy) otherProxy;
					return distinctToken == otherDistinctProxy.distinctToken;
				}
			}
			return false;
		}
		try {
			return method.invoke(delegate, args);
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so callers see the delegate's own exception.
			throw e.getCause();
		}
	}
	
}
