// Stand-in for the Bukkit API (no registry here serves it): the handlers registered for one event class.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private record Handler(Listener listener, Method method, Plugin plugin) {}

    // Copy-on-write, so a handler may unregister itself while an event is being dispatched.
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public void register(Listener listener, Method method, Plugin plugin) {
        method.setAccessible(true);
        handlers.add(new Handler(listener, method, plugin));
    }

    /** Calls every handler in the order they were registered; one that throws is logged and the rest still run. */
    public void call(Event event) {
        for (Handler handler : handlers) {
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Takes a listener, or every listener of a plugin, off the list of every event class. */
    public static void unregisterAll(Object listenerOrPlugin) {
        for (HandlerList list : ALL) {
            list.handlers.removeIf(h -> h.listener == listenerOrPlugin || h.plugin == listenerOrPlugin);
        }
    }
}
