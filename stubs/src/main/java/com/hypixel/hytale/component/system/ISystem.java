// Stand-in for the Hytale ECS system base type: anything a store registry can run.
package com.hypixel.hytale.component.system;

public interface ISystem<E> {
}
