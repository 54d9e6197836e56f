// Stand-in of the Paper API for running the plug-in here.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

public interface LifecycleEventManager<O extends LifecycleEventOwner> {
    <E> void registerEventHandler(LifecycleEventType<? super O, ? extends E> eventType, LifecycleEventHandler<? super E> eventHandler);
}
