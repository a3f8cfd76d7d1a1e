package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** Stand-in for the host type IEventBus, not the real one. */
public interface IEventBus {
    /** Adds a listener; its event type is read from the lambda's parameter type. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Registers the static {@link SubscribeEvent} methods of a class. */
    void register(Object target);

    /** Delivers an event to every listener of its type; true when a listener canceled it. */
    boolean post(Event event);
}
