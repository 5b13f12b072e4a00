// Stand-in for the Hytale ECS dependency order.
package com.hypixel.hytale.component.dependency;

public enum Order {
    AFTER
}
