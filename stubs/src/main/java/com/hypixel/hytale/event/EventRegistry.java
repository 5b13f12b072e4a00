// Stand-in for the Hytale event bus: listeners by event class, called when the server dispatches an event.
package com.hypixel.hytale.event;

import com.hypixel.hytale.logger.HytaleLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

public class EventRegistry {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private final List<EventRegistration<?, ?>> registrations = new CopyOnWriteArrayList<>();

    /** Listens to {@code eventClass} events of every key (world, player...). */
    @Nonnull
    public <K, E> EventRegistration<K, E> registerGlobal(@Nonnull Class<E> eventClass, @Nonnull Consumer<E> listener) {
        return add(eventClass, listener);
    }

    /** Listens to {@code eventClass} events that carry no key. */
    @Nonnull
    public <K, E> EventRegistration<K, E> register(@Nonnull Class<E> eventClass, @Nonnull Consumer<E> listener) {
        return add(eventClass, listener);
    }

    private <K, E> EventRegistration<K, E> add(Class<E> eventClass, Consumer<E> listener) {
        EventRegistration<K, E> registration = new EventRegistration<>(eventClass, listener);
        this.registrations.add(registration);
        return registration;
    }

    /** Calls every listener of the event's class in registration order; a failing listener is logged. */
    @SuppressWarnings("unchecked")
    public <E> E dispatch(@Nonnull E event) {
        for (EventRegistration<?, ?> registration : this.registrations) {
            if (!registration.isRegistered() || !registration.getEventClass().isInstance(event)) continue;
            try {
                ((Consumer<E>) registration.getListener()).accept(event);
            } catch (Throwable t) {
                LOGGER.atSevere().withCause(t).log("%s listener failed", event.getClass().getSimpleName());
            }
        }
        return event;
    }

    /** Removes every listener (server shutdown). */
    public void unregisterAll() {
        for (EventRegistration<?, ?> registration : this.registrations) {
            registration.unregister();
        }
        this.registrations.clear();
    }
}
