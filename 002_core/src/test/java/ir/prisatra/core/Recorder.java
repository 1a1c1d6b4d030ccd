/*
 * Test double for any listener interface. as() wraps this handler in a dynamic proxy of the given
 * type. Each callback adds its name to events and keeps its arguments under that name.
 * offMainThread is set if any call arrives off the main looper. The collections are concurrent
 * because callbacks may come from other threads.
 */
package ir.prisatra.core;

import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Any listener interface, recording the callbacks' names, their last arguments and their thread. */
class Recorder implements InvocationHandler {
    final List<String> events = new CopyOnWriteArrayList<>();
    final Map<String, Object[]> args = new ConcurrentHashMap<>();
    volatile boolean offMainThread;

    <T> T as(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] a) {
        // Object's own methods are answered here and never recorded, so the proxy can sit in
        // collections and compare by identity.
        if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? (Object) (proxy == a[0])
                    : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "Recorder";
        }
        events.add(method.getName());
        // A callback with no parameters gets null here, so args holds only callbacks that had
        // arguments, and a repeat call replaces the earlier ones.
        if (a != null) {
            args.put(method.getName(), a);
        }
        // Sticky: once any callback runs off the main thread, the flag stays true.
        offMainThread |= Looper.myLooper() != Looper.getMainLooper();
        return null;
    }

    Object arg(String event, int index) {
        // Throws NullPointerException for an event never seen, or for one whose callback took no
        // arguments.
        return args.get(event)[index];
    }
}
