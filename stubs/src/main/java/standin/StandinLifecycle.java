// Stand-in of the server for running the plug-in here.
package standin;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;

public final class StandinLifecycle implements LifecycleEventManager<Plugin> {
    private final List<Map.Entry<LifecycleEventType<?, ?>, LifecycleEventHandler<?>>> handlers = new ArrayList<>();

    @Override
    public <E> void registerEventHandler(LifecycleEventType<? super Plugin, ? extends E> eventType, LifecycleEventHandler<? super E> eventHandler) {
        handlers.add(Map.entry(eventType, eventHandler));
    }

    @SuppressWarnings("unchecked")
    void fire(LifecycleEventType<?, ?> type, Object event) {
        for (Map.Entry<LifecycleEventType<?, ?>, LifecycleEventHandler<?>> entry : List.copyOf(handlers)) {
            if (entry.getKey() == type) ((LifecycleEventHandler<Object>) entry.getValue()).run(event);
        }
    }
}
