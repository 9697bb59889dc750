/*
 * Keeps a list of subscriber objects and, on dispatch, runs delivery on the main looper's thread,
 * posting it there when called from any other thread. Delivery walks each subscriber's class chain
 * by reflection for annotated one-parameter methods, and rethrows a subscriber's exception on the
 * thread that ran the delivery.
 */
package com.mivilin.rescuesdk.api.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Event bus: registered objects receive each dispatched event in their @Subscribe methods whose
 * one parameter accepts it. Events are delivered on the main thread, since subscribers touch views.
 */
public class EventDispatcher {

    /**
     * Iteration works on a snapshot, so a subscriber that adds or removes one during delivery (as
     * ChatClient removes itself) does not break the loop.
     */
    private final CopyOnWriteArrayList<Object> subscribers = new CopyOnWriteArrayList<>();

    public void add(Object subscriber) {
        // Registering the same object twice still gives one call per matching method.
        subscribers.addIfAbsent(subscriber);
    }

    public void remove(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public void dispatch(Object event) {
        Looper main = Looper.getMainLooper();
        // With no main looper, as in a plain JVM test, or on the main thread, the event is handled
        // before dispatch returns.
        if (main == null || main.getThread() == Thread.currentThread()) {
            deliver(event);
        } else {
            new Handler(main).post(() -> deliver(event));
        }
    }

    // Calls the matching methods of the subscribers registered now; one removed meanwhile is skipped.
    private void deliver(Object event) {
        next:
        for (Object subscriber : subscribers) {
            // getDeclaredMethods lists only a class's own methods, so superclasses are walked too,
            // stopping before Object.
            for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    // Stops calling a subscriber that an earlier handler of this same event has
                    // removed.
                    if (!subscribers.contains(subscriber)) {
                        continue next;
                    }
                    // isInstance lets a parameter of a supertype, such as Object, receive every
                    // event that extends it.
                    if (method.isAnnotationPresent(Subscribe.class)
                            && method.getParameterTypes().length == 1
                            && method.getParameterTypes()[0].isInstance(event)) {
                        invoke(subscriber, method, event);
                    }
                }
            }
        }
    }

    private static void invoke(Object subscriber, Method method, Object event) {
        try {
            // Lets private annotated methods be called.
            method.setAccessible(true);
            method.invoke(subscriber, event);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // The subscriber's own exception reaches the caller unchanged; a checked one is
            // wrapped in IllegalStateException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }
}
