// Stand-in for the Paper server API (stubs/), not the real thing: only what AbyssSMP calls, with plain working state.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import standin.StandInServer;

/** The event bus: handlers run from LOWEST to MONITOR, in registration order within a priority. */
public class PluginManager {
    private record Handler(Class<?> type, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {}
    private final List<Handler> handlers = new ArrayList<>();

    /** The public @EventHandler methods of the listener's class, found by getMethods as the server does. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Non-public handlers are skipped; Bukkit also registers them via getDeclaredMethods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            handlers.add(new Handler(m.getParameterTypes()[0], listener, h.priority(), (l, e) -> m.invoke(l, e), plugin, h.ignoreCancelled()));
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        handlers.add(new Handler(event, listener, priority, executor, plugin, ignoreCancelled));
    }

    /** A handler's exception is logged, not thrown. */
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) if (h.type().isInstance(event)) matching.add(h);
        matching.sort(Comparator.comparing(Handler::priority));
        for (Handler h : matching) {
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try { h.executor().execute(h.listener(), event); }
            catch (Throwable t) {
                Throwable cause = t.getCause() != null ? t.getCause() : t;
                StandInServer.out("Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin().getName() + ": " + cause);
            }
        }
    }
}
