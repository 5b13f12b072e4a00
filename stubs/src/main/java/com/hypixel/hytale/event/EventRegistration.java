// Stand-in for the Hytale event registration: one listener added to the event bus.
package com.hypixel.hytale.event;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

public class EventRegistration<K, E> {

    private final Class<E> eventClass;
    private final Consumer<E> listener;
    private volatile boolean registered = true;

    EventRegistration(@Nonnull Class<E> eventClass, @Nonnull Consumer<E> listener) {
        this.eventClass = eventClass;
        this.listener = listener;
    }

    public boolean isRegistered() {
        return this.registered;
    }

    void unregister() {
        this.registered = false;
    }

    Class<E> getEventClass() {
        return this.eventClass;
    }

    Consumer<E> getListener() {
        return this.listener;
    }
}
