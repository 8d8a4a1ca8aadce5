/*
 * Keeps listeners in a static copy-on-write list, and on each post finds their handler methods by
 * reflection, matched against the event's runtime type. A handler runs synchronously on the
 * posting thread unless it is onEventMainThread and the post comes from another thread; in that
 * case it is queued on a main-looper Handler. An exception from an inline handler propagates out
 * of post, so the remaining listeners do not receive that event.
 */
package event;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide event bus. A registered object receives each posted event in its public one-argument
 * methods named onEvent (called on the posting thread) or onEventMainThread (called on the main
 * thread) whose parameter type accepts the event.
 */
public final class ListenerRegistry {

    /**
     * Copy-on-write lets post iterate while a handler registers or unregisters, without a
     * ConcurrentModificationException; such a change takes effect from the next post.
     */
    private static final List<Object> sListeners = new CopyOnWriteArrayList<>();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private ListenerRegistry() {
    }

    public static void register(Object listener) {
        // Duplicates are detected with equals, so an object registered twice still receives each
        // event only once per matching method.
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void unregister(Object listener) {
        sListeners.remove(listener);
    }

    public static void post(Object event) {
        for (Object listener : sListeners) {
            // Methods are looked up again on every post; getMethods returns only public methods,
            // inherited ones included, so a non-public onEvent is never called.
            for (Method method : handlersOf(listener, event)) {
                // On the main thread an onEventMainThread handler runs inline, before post
                // returns.
                if (method.getName().equals("onEventMainThread") && Looper.myLooper() != Looper.getMainLooper()) {
                    sMainHandler.post(() -> invoke(listener, method, event));
                } else {
                    invoke(listener, method, event);
                }
            }
        }
    }

    private static List<Method> handlersOf(Object listener, Object event) {
        List<Method> handlers = new ArrayList<>();
        for (Method method : listener.getClass().getMethods()) {
            String name = method.getName();
            if ((name.equals("onEvent") || name.equals("onEventMainThread"))
                    && method.getParameterTypes().length == 1
                    && method.getParameterTypes()[0].isInstance(event)) {
                handlers.add(method);
            }
        }
        return handlers;
    }

    private static void invoke(Object listener, Method method, Object event) {
        try {
            method.invoke(listener, event);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // Unwraps the handler's own exception so the caller sees the original RuntimeException
            // or Error; a checked exception is wrapped in IllegalStateException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        }
    }
}
