/*
 * Persists a character's race through CODEC as a string id plus a count of remaining race changes.
 * setRace stores only the id, and getRace turns it back into a PlayerRace on each call. Both the
 * decoder and setRaceChangesAvailable floor the count at zero.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Races.PlayerRace;

/**
 * A character's race and how many race changes it has left.
 */
public class RaceComponent implements Component<EntityStore> {
    /**
     * RaceChanges is floored at zero while decoding, but the Race id is stored exactly as read,
     * without checking it against known races.
     */
    public static final BuilderCodec<RaceComponent> CODEC =
            BuilderCodec.builder(RaceComponent.class, RaceComponent::new)
                    .append(new KeyedCodec<>("Race", Codec.STRING),
                            (component, value) -> component.raceId = value,
                            component -> component.raceId).add()
                    .append(new KeyedCodec<>("RaceChanges", Codec.INTEGER),
                            (component, value) -> component.raceChangesAvailable = Math.max(0, value),
                            component -> component.raceChangesAvailable).add()
                    .build();

    /** A new character starts as a Human with one free race choice. */
    public static final int DEFAULT_RACE_CHANGES = 1;

    /**
     * These defaults hold for a freshly built component until the codec or a setter overwrites
     * them.
     */
    private String raceId = PlayerRace.HUMAN.getId();
    private int raceChangesAvailable = DEFAULT_RACE_CHANGES;

    public static ComponentType<EntityStore, RaceComponent> getComponentType() {
        return Cultivation.get().getRaceComponentType();
    }

    public RaceComponent() {
    }

    /**
     * Copy constructor used by clone; it copies the id string reference and the count.
     */
    public RaceComponent(RaceComponent other) {
        this.raceId = other.raceId;
        this.raceChangesAvailable = other.raceChangesAvailable;
    }

    @Override
    public Component<EntityStore> clone() {
        return new RaceComponent(this);
    }

    /** The race for the stored id; Human for a missing or unknown id. */
    @Nonnull
    public PlayerRace getRace() {
        // The id is resolved on every call instead of being cached, so an unknown saved id stays
        // in storage unchanged.
        return PlayerRace.get(raceId);
    }

    public void setRace(@Nonnull PlayerRace race) {
        this.raceId = race.getId();
    }

    public int getRaceChangesAvailable() {
        return raceChangesAvailable;
    }

    public void setRaceChangesAvailable(int raceChangesAvailable) {
        // Floored like the decoder, e.g. decrementing from 0 to -1 stores 0.
        this.raceChangesAvailable = Math.max(0, raceChangesAvailable);
    }
}
