package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * A character's skill tree: the unspent skill points and the unlocked node ids. Granted ids (unlocked
 * free, e.g. by a manual) are a subset of the unlocked ones and are not refunded by a respec.
 */
public class SkillTreeComponent implements Component<EntityStore> {
    public static final BuilderCodec<SkillTreeComponent> CODEC =
            BuilderCodec.builder(SkillTreeComponent.class, SkillTreeComponent::new)
                    .append(new KeyedCodec<>("Points", Codec.INTEGER),
                            (component, value) -> component.points = Math.max(0, value),
                            component -> component.points).add()
                    .append(new KeyedCodec<>("Unlocked", Codec.STRING),
                            (component, value) -> readIds(component.unlocked, value),
                            component -> String.join(",", component.unlocked)).add()
                    .append(new KeyedCodec<>("Granted", Codec.STRING),
                            (component, value) -> readIds(component.granted, value),
                            component -> String.join(",", component.granted)).add()
                    .build();

    private int points;
    private final Set<String> unlocked = new LinkedHashSet<>();
    private final Set<String> granted = new LinkedHashSet<>();

    public static ComponentType<EntityStore, SkillTreeComponent> getComponentType() {
        return Cultivation.get().getSkillTreeComponentType();
    }

    public SkillTreeComponent() {
    }

    public SkillTreeComponent(SkillTreeComponent other) {
        this.points = other.points;
        this.unlocked.addAll(other.unlocked);
        this.granted.addAll(other.granted);
    }

    @Override
    public Component<EntityStore> clone() {
        return new SkillTreeComponent(this);
    }

    public int getAvailablePoints() {
        return points;
    }

    /** Add (or, when negative, take away) skill points; the pool never drops below zero. */
    public void addPoints(int amount) {
        this.points = Math.max(0, this.points + amount);
    }

    public boolean isUnlocked(String nodeId) {
        return unlocked.contains(nodeId);
    }

    /** Whether the node was unlocked free rather than bought with points. */
    public boolean isGranted(String nodeId) {
        return granted.contains(nodeId);
    }

    /** Mark a node bought with points. */
    public void unlock(String nodeId) {
        unlocked.add(nodeId);
    }

    /** Mark a node unlocked free. */
    public void grant(String nodeId) {
        unlocked.add(nodeId);
        granted.add(nodeId);
    }

    /** Drop every bought node, keeping the granted ones. */
    public void clearPurchasedUnlocks() {
        unlocked.retainAll(granted);
    }

    /** @return an immutable view of every unlocked node id. */
    public Set<String> getUnlockedNodeIds() {
        return Collections.unmodifiableSet(unlocked);
    }

    private static void readIds(Set<String> target, @Nullable String raw) {
        target.clear();
        if (raw == null || raw.isBlank()) return;
        for (String id : raw.split(",")) {
            String t = id.trim();
            if (!t.isEmpty()) target.add(t);
        }
    }
}
