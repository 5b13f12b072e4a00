// Stand-in for the Hytale ECS store: holds the entities and components of one world (or of its chunks).
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.logger.HytaleLogger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Store<E> implements ComponentAccessor<E> {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private final E externalData;
    private final ComponentRegistry<E> registry;
    private final CommandBuffer<E> commandBuffer = new CommandBuffer<>(this);
    private final Map<Integer, Ref<E>> refs = new LinkedHashMap<>();
    private final Map<Integer, Map<ComponentType<E, ?>, Component<E>>> components = new LinkedHashMap<>();
    private final Map<ResourceType<E, ?>, Object> resources = new IdentityHashMap<>();
    private final Map<ISystem<E>, Float> elapsed = new IdentityHashMap<>();
    private int nextIndex = 1;

    public Store(@Nonnull E externalData, @Nonnull ComponentRegistry<E> registry) {
        this.externalData = externalData;
        this.registry = registry;
    }

    // ---- entities -------------------------------------------------------------------------

    /** Creates an entity with no components. */
    @Nonnull
    public synchronized Ref<E> createEntity() {
        Ref<E> ref = new Ref<>(this, this.nextIndex++);
        this.refs.put(ref.getIndex(), ref);
        this.components.put(ref.getIndex(), new LinkedHashMap<>());
        return ref;
    }

    /** Despawns the entity; its ref becomes invalid. */
    public synchronized void removeEntity(@Nonnull Ref<E> ref) {
        if (ref.getStore() != this || !ref.isValid()) return;
        this.refs.remove(ref.getIndex());
        this.components.remove(ref.getIndex());
        ref.invalidate();
    }

    /** Every live entity, in creation order. */
    @Nonnull
    public synchronized List<Ref<E>> getEntities() {
        return new ArrayList<>(this.refs.values());
    }

    /** Every live entity that matches {@code query}. */
    @Nonnull
    public List<Ref<E>> getEntities(@Nonnull Query<E> query) {
        List<Ref<E>> matching = new ArrayList<>();
        for (Ref<E> ref : getEntities()) {
            if (ref.isValid() && query.test(this, ref)) matching.add(ref);
        }
        return matching;
    }

    /** The entity's components by type, in the order they were first put. */
    @Nonnull
    public synchronized Map<ComponentType<E, ?>, Component<E>> getComponents(@Nonnull Ref<E> ref) {
        Map<ComponentType<E, ?>, Component<E>> map = ref.getStore() == this ? this.components.get(ref.getIndex()) : null;
        return map == null ? Map.of() : new LinkedHashMap<>(map);
    }

    // ---- components ---------------------------------------------------------------------

    @Nullable
    @Override
    public synchronized <T extends Component<E>> T getComponent(@Nonnull Ref<E> ref, @Nonnull ComponentType<E, T> type) {
        Map<ComponentType<E, ?>, Component<E>> map = ref.getStore() == this ? this.components.get(ref.getIndex()) : null;
        if (map == null) return null;
        return type.getTypeClass().cast(map.get(type));
    }

    public synchronized boolean hasComponent(@Nonnull Ref<E> ref, @Nonnull ComponentType<E, ?> type) {
        Map<ComponentType<E, ?>, Component<E>> map = ref.getStore() == this ? this.components.get(ref.getIndex()) : null;
        return map != null && map.containsKey(type);
    }

    @Override
    public synchronized <T extends Component<E>> void putComponent(@Nonnull Ref<E> ref, @Nonnull ComponentType<E, T> type, @Nonnull T component) {
        Map<ComponentType<E, ?>, Component<E>> map = ref.getStore() == this ? this.components.get(ref.getIndex()) : null;
        if (map == null) {
            throw new IllegalStateException("putComponent on a removed entity " + ref);
        }
        if (component == null) {
            throw new IllegalArgumentException("putComponent with a null " + type);
        }
        map.put(type, component);
    }

    /** Puts a component whose type is only known at run time (loading saved components). */
    @SuppressWarnings("unchecked")
    public void putComponentUnchecked(@Nonnull Ref<E> ref, @Nonnull ComponentType<E, ?> type, @Nonnull Object component) {
        putComponent(ref, (ComponentType<E, Component<E>>) type, (Component<E>) component);
    }

    public synchronized <T extends Component<E>> void removeComponentIfExists(@Nonnull Ref<E> ref, @Nonnull ComponentType<E, T> type) {
        Map<ComponentType<E, ?>, Component<E>> map = ref.getStore() == this ? this.components.get(ref.getIndex()) : null;
        if (map != null) map.remove(type);
    }

    @Nonnull
    @Override
    public E getExternalData() {
        return this.externalData;
    }

    @Nonnull
    @Override
    @SuppressWarnings("unchecked")
    public synchronized <R> R getResource(@Nonnull ResourceType<E, R> type) {
        Object resource = this.resources.get(type);
        if (resource == null) {
            resource = type.create(this);
            this.resources.put(type, resource);
        }
        return (R) resource;
    }

    @Nonnull
    public CommandBuffer<E> getCommandBuffer() {
        return this.commandBuffer;
    }

    @Nonnull
    public ComponentRegistry<E> getRegistry() {
        return this.registry;
    }

    // ---- saving -------------------------------------------------------------------------

    /** The entity's saved components (types registered with an id and codec), by id. */
    @Nonnull
    @SuppressWarnings("unchecked")
    public JsonObject saveComponents(@Nonnull Ref<E> ref) {
        JsonObject json = new JsonObject();
        for (Map.Entry<ComponentType<E, ?>, Component<E>> e : getComponents(ref).entrySet()) {
            ComponentType<E, ?> type = e.getKey();
            if (type.getId() == null || type.getCodec() == null) continue;
            try {
                json.add(type.getId(), ((Codec<Component<E>>) type.getCodec()).encode(e.getValue()));
            } catch (RuntimeException ex) {
                LOGGER.atSevere().withCause(ex).log("Cannot save component %s", type.getId());
            }
        }
        return json;
    }

    /** Puts the saved components of {@code json}; returns the entries no registered type could read. */
    @Nonnull
    public JsonObject loadComponents(@Nonnull Ref<E> ref, @Nonnull JsonObject json) {
        JsonObject unread = new JsonObject();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            ComponentType<E, ?> type = this.registry.findById(e.getKey());
            if (type == null || type.getCodec() == null) {
                unread.add(e.getKey(), e.getValue());
                continue;
            }
            try {
                Object component = type.getCodec().decode(e.getValue());
                if (component != null) putComponentUnchecked(ref, type, component);
            } catch (RuntimeException ex) {
                LOGGER.atSevere().withCause(ex).log("Cannot read saved component %s", e.getKey());
                unread.add(e.getKey(), e.getValue());
            }
        }
        return unread;
    }

    // ---- ticking ------------------------------------------------------------------------

    /** Runs every registered system for one tick of {@code dt} seconds of game time. */
    public void tick(float dt) {
        // Systems run in registration order here. This stub ignores system groups and
        // dependencies, which the Hytale store uses to order its systems.
        List<ISystem<E>> systems = this.registry.getSystems();
        for (int i = 0; i < systems.size(); i++) {
            ISystem<E> system = systems.get(i);
            if (system instanceof DelayedEntitySystem<E> delayed) {
                float step = due(system, delayed.getTickInterval(), dt);
                if (step > 0f) runEntities(delayed, step);
            } else if (system instanceof EntityTickingSystem<E> ticking) {
                runEntities(ticking, dt);
            } else if (system instanceof DelayedSystem<E> delayed) {
                float step = due(system, delayed.getTickInterval(), dt);
                if (step > 0f) {
                    try {
                        delayed.delayedTick(step, i, this);
                    } catch (Throwable t) {
                        LOGGER.atSevere().withCause(t).log("%s failed", system.getClass().getName());
                    }
                }
            }
        }
    }

    /** Adds {@code dt} to the system's clock; the interval to run with when it is due, else 0. */
    private float due(ISystem<E> system, float interval, float dt) {
        if (interval <= dt) return dt;
        float time = this.elapsed.getOrDefault(system, 0f) + dt;
        if (time + 1e-4f >= interval) {
            this.elapsed.put(system, Math.max(0f, time - interval));
            return interval;
        }
        this.elapsed.put(system, time);
        return 0f;
    }

    private void runEntities(EntityTickingSystem<E> system, float dt) {
        Query<E> query = system.getQuery();
        List<Ref<E>> matching = query == null ? getEntities() : getEntities(query);
        if (matching.isEmpty()) return;
        ArchetypeChunk<E> chunk = new ArchetypeChunk<>(this, matching);
        for (int index = 0; index < chunk.size(); index++) {
            if (!chunk.getReferenceTo(index).isValid()) continue;
            try {
                system.tick(dt, index, chunk, this, this.commandBuffer);
            } catch (Throwable t) {
                LOGGER.atSevere().withCause(t).log("%s failed on %s", system.getClass().getName(), chunk.getReferenceTo(index));
            }
        }
    }
}
