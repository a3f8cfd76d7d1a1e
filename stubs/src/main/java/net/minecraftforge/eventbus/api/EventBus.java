package net.minecraftforge.eventbus.api;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;

/** Stand-in for the host's event bus implementation, not the real one: listeners in registration order. */
public final class EventBus implements IEventBus {
    private record Listener(Class<?> type, Consumer<Event> call) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
        if (type == TypeResolver.Unknown.class) {
            throw new IllegalArgumentException("cannot resolve the event type of " + listener);
        }
        listeners.add(new Listener(type, e -> listener.accept((T) e)));
    }

    @Override
    public void register(Object target) {
        // Forge also registers an object's instance listeners; this stub throws for any non-class.
        if (!(target instanceof Class<?> c)) {
            throw new IllegalArgumentException("only classes with static @SubscribeEvent methods are supported");
        }
        for (Method m : c.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(m.getModifiers())
                    || m.getParameterCount() != 1) continue;
            m.setAccessible(true);
            listeners.add(new Listener(m.getParameterTypes()[0], e -> {
                try {
                    m.invoke(null, e);
                } catch (ReflectiveOperationException ex) {
                    throw new RuntimeException("listener " + m + " failed", ex.getCause() != null ? ex.getCause() : ex);
                }
            }));
        }
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            // Canceled events still reach later listeners here; Forge skips those not set to
            // receive canceled events.
            if (l.type.isInstance(event)) l.call.accept(event);
        }
        return event.isCanceled();
    }
}
