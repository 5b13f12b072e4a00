package plugin.siren.ECS.Dao;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Dao elements a cultivator can walk. The five classic elements form one ring of the Dao page
 * and overcome each other in the classic cycle (wood parts earth, earth dams water, water quenches
 * fire, fire melts metal, metal cuts wood); the five shadow elements form the other ring with a
 * cycle of their own.
 */
public enum DaoElement {
    FIRE(true, "Fire"),
    ICE(false, "Ice"),
    METAL(true, "Metal"),
    WIND(false, "Wind"),
    POISON(false, "Poison"),
    LIGHTNING(false, "Lightning"),
    EARTH(true, "Earth"),
    VOID(false, "Void"),
    WOOD(true, "Wood"),
    WATER(true, "Water");

    private final boolean classicRing;
    private final String damageCauseId;

    DaoElement(boolean classicRing, @Nonnull String damageCauseId) {
        this.classicRing = classicRing;
        this.damageCauseId = damageCauseId;
    }

    /** Translation key of the element's display name, e.g. {@code server.cultivation.dao.element.fire}. */
    @Nonnull
    public String getTranslationKey() {
        return "server.cultivation.dao.element." + name().toLowerCase(Locale.ROOT);
    }

    /** The DamageCause asset id the element's techniques deal their damage with. */
    @Nonnull
    public String getDamageCauseId() {
        return damageCauseId;
    }

    /** Whether the element sits on the classic ring (else the shadow ring) of the Dao page. */
    public boolean isClassicRing() {
        return classicRing;
    }

    /** The element this one overcomes. */
    @Nonnull
    public DaoElement overcomes() {
        return switch (this) {
            case WOOD -> EARTH;
            case EARTH -> WATER;
            case WATER -> FIRE;
            case FIRE -> METAL;
            case METAL -> WOOD;
            case LIGHTNING -> ICE;
            case ICE -> WIND;
            case WIND -> POISON;
            case POISON -> VOID;
            case VOID -> LIGHTNING;
        };
    }

    /** The element that overcomes this one. */
    @Nonnull
    public DaoElement overcomeBy() {
        for (DaoElement element : values()) {
            if (element.overcomes() == this) {
                return element;
            }
        }
        throw new IllegalStateException("No element overcomes " + this);
    }

    /** Parses an element name, ignoring case and surrounding blanks; null for null, blank or unknown. */
    @Nullable
    public static DaoElement fromName(@Nullable String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String trimmed = name.trim();
        for (DaoElement element : values()) {
            if (element.name().equalsIgnoreCase(trimmed)) {
                return element;
            }
        }
        return null;
    }
}
