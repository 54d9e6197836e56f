// Stand-in of the server for running the plug-in here.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class StandinPluginManager implements PluginManager {
    private record Registration(Listener listener, Plugin plugin, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {
    }

    private final StandinServer server;
    private final List<Registration> registrations = new ArrayList<>();

    StandinPluginManager(StandinServer server) {
        this.server = server;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                throw new IllegalArgumentException(plugin.getName() + " attempted to register an invalid EventHandler method signature " + method);
            }
            method.setAccessible(true);
            registrations.add(new Registration(listener, plugin, method, parameters[0], handler.priority(), handler.ignoreCancelled()));
        }
        registrations.sort(Comparator.comparing(Registration::priority));
    }

    public void unregisterAll(Listener listener) {
        registrations.removeIf(registration -> registration.listener() == listener);
    }

    void unregisterAll(Plugin plugin) {
        registrations.removeIf(registration -> registration.plugin() == plugin);
    }

    @Override
    public void callEvent(Event event) {
        for (Registration registration : List.copyOf(registrations)) {
            // A handler gets every event that is an instance of its parameter type; Bukkit instead
            // dispatches through the handler list of the event's class and refuses to register a
            // parameter type that has no such list.
            if (!registration.type().isInstance(event)) continue;
            if (registration.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (InvocationTargetException e) {
                server.reportError("Could not pass event " + event.getEventName() + " to " + registration.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
