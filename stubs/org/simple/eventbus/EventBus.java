/*
 * Replacement of the AndroidEventBus library (org.simple.eventbus), written from the callers in
 * this app: only the members they use.
 */
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers posted events to the {@link Subscriber} methods of registered objects, always on the
 * main thread: a post made on the main thread is delivered at once, a post from another thread
 * goes through the main Looper.
 */
public class EventBus {

	/** The tag of a post without a tag and of a {@code @Subscriber} without one. */
	public static final String DEFAULT_TAG = "default_tag";

	private static EventBus sDefault;

	/** Registered object → its subscriber methods. */
	private final Map<Object, List<Subscription>> mSubscribers = new LinkedHashMap<Object, List<Subscription>>();

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public static synchronized EventBus getDefault() {
		if (sDefault == null) {
			sDefault = new EventBus();
		}
		return sDefault;
	}

	/** Registering the same object again changes nothing. */
	public void register(Object subscriber) {
		if (subscriber == null) {
			return;
		}
		List<Subscription> subscriptions = findSubscriptions(subscriber.getClass());
		synchronized (mSubscribers) {
			if (!mSubscribers.containsKey(subscriber)) {
				mSubscribers.put(subscriber, subscriptions);
			}
		}
	}

	public void unregister(Object subscriber) {
		if (subscriber == null) {
			return;
		}
		synchronized (mSubscribers) {
			mSubscribers.remove(subscriber);
		}
	}

	public void post(Object event) {
		post(event, DEFAULT_TAG);
	}

	public void post(final Object event, final String tag) {
		if (event == null) {
			return;
		}
		final String eventTag = tag == null ? DEFAULT_TAG : tag;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver(event, eventTag);
			return;
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				deliver(event, eventTag);
			}
		});
	}

	private void deliver(Object event, String tag) {
		List<Map.Entry<Object, List<Subscription>>> targets;
		synchronized (mSubscribers) {
			targets = new ArrayList<Map.Entry<Object, List<Subscription>>>(mSubscribers.entrySet());
		}
		for (Map.Entry<Object, List<Subscription>> target : targets) {
			for (Subscription subscription : target.getValue()) {
				if (!subscription.tag.equals(tag) || !subscription.eventType.isInstance(event)) {
					continue;
				}
				// a receiver that an earlier one unregistered (e.g. a finished screen) gets nothing
				synchronized (mSubscribers) {
					if (mSubscribers.get(target.getKey()) != target.getValue()) {
						break;
					}
				}
				subscription.invoke(target.getKey(), event);
			}
		}
	}

	/** The annotated one-parameter methods of the class and its superclasses. */
	private static List<Subscription> findSubscriptions(Class<?> clazz) {
		List<Subscription> subscriptions = new ArrayList<Subscription>();
		for (Class<?> c = clazz; c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				Subscriber annotation = method.getAnnotation(Subscriber.class);
				if (annotation == null || method.getParameterTypes().length != 1) {
					continue;
				}
				method.setAccessible(true);
				subscriptions.add(new Subscription(method, annotation.tag()));
			}
		}
		return subscriptions;
	}

	private static boolean isFrameworkClass(Class<?> c) {
		String name = c.getName();
		return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.");
	}

	private static class Subscription {
		final Method method;
		final Class<?> eventType;
		final String tag;

		Subscription(Method method, String tag) {
			this.method = method;
			Class<?> type = method.getParameterTypes()[0];
			// int is the one primitive parameter a receiver here takes
			this.eventType = type == int.class ? Integer.class : type;
			this.tag = tag;
		}

		void invoke(Object target, Object event) {
			try {
				method.invoke(target, event);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				if (cause instanceof Error) {
					throw (Error) cause;
				}
				throw new RuntimeException(cause);
			}
		}
	}
}
