// Stand-in for the Hytale ECS component type: data attached to an entity (or a chunk) of one store.
package com.hypixel.hytale.component;

public interface Component<E> extends Cloneable {

    Component<E> clone();
}
