// Stand-in for the Paper API; not the real class.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler settings) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    /**
     * No enabled check here; Paper throws when a disabled plugin registers listeners.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned; Paper also finds private handlers declared on the
        // class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null) {
                this.handlers.add(new Handler(plugin, listener, method, settings));
            }
        }
        this.handlers.sort(Comparator.comparing(handler -> handler.settings().priority()));
    }

    public <T extends Event> T callEvent(T event) {
        for (Handler handler : this.handlers) {
            if (!handler.plugin().isEnabled() || !handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            if (handler.settings().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                    + " to " + handler.plugin().getName(), e.getCause() == null ? e : e.getCause());
            }
        }
        return event;
    }
}
