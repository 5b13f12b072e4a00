/*
 * Keeps a registry of beast arts, each pairing an id, a display name, optional translation keys, a
 * default rule and the effect to run. The five built-in arts register themselves when the class
 * initializes, taking their rules and effects from BuiltInBeastArts, and register can add more
 * arts. fromId finds an art by its id or its display name after normalizing both sides, and all
 * exposes every registered art in registration order.
 */
package plugin.siren.ECS.Beast;

import com.hypixel.hytale.server.core.Message;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Config.BeastArtRule;
import plugin.siren.Utils.Text;

public class BeastArt {
    /**
     * Keyed by id and ordered by insertion, so all and fromId walk the arts in the order they were
     * registered. It must stay declared above the constants below: static fields initialize in
     * textual order, and register would otherwise meet a null map.
     */
    private static final Map<String, BeastArt> REGISTRY = new LinkedHashMap<>();

    public static final BeastArt EMBER_MAW = register(
            "ember_maw",
            "Ember Maw",
            "server.cultivation.beast.art.ember_maw.name",
            "server.cultivation.beast.art.ember_maw.description",
            BuiltInBeastArts.emberMawRule(),
            BuiltInBeastArts::emberMaw);
    public static final BeastArt RENDING_CLAW = register(
            "rending_claw",
            "Rending Claw",
            "server.cultivation.beast.art.rending_claw.name",
            "server.cultivation.beast.art.rending_claw.description",
            BuiltInBeastArts.rendingClawRule(),
            BuiltInBeastArts::rendingClaw);
    public static final BeastArt STONE_HIDE = register(
            "stone_hide",
            "Stone Hide",
            "server.cultivation.beast.art.stone_hide.name",
            "server.cultivation.beast.art.stone_hide.description",
            BuiltInBeastArts.stoneHideRule(),
            BuiltInBeastArts::stoneHide);
    public static final BeastArt SPIRIT_SIPHON = register(
            "spirit_siphon",
            "Spirit Siphon",
            "server.cultivation.beast.art.spirit_siphon.name",
            "server.cultivation.beast.art.spirit_siphon.description",
            BuiltInBeastArts.spiritSiphonRule(),
            BuiltInBeastArts::spiritSiphon);
    public static final BeastArt BEAST_SOUL_HOWL = register(
            "beast_soul_howl",
            "Beast Soul Howl",
            "server.cultivation.beast.art.beast_soul_howl.name",
            "server.cultivation.beast.art.beast_soul_howl.description",
            BuiltInBeastArts.beastSoulHowlRule(),
            BuiltInBeastArts::beastSoulHowl);

    private final String id;
    private final String displayName;
    // Optional translation keys; when null the display name is used verbatim.
    @Nullable
    private final String nameKey;
    @Nullable
    private final String descriptionKey;
    private final BeastArtRule defaultRule;
    private final BeastArtEffect effect;

    private BeastArt(
            String id,
            String displayName,
            @Nullable String nameKey,
            @Nullable String descriptionKey,
            BeastArtRule defaultRule,
            BeastArtEffect effect) {
        this.id = id;
        this.displayName = displayName;
        this.nameKey = nameKey;
        this.descriptionKey = descriptionKey;
        this.defaultRule = defaultRule;
        this.effect = effect;
    }

    @Nonnull
    public static BeastArt register(
            @Nonnull String id,
            @Nonnull String displayName,
            @Nullable String nameKey,
            @Nullable String descriptionKey,
            @Nonnull BeastArtRule defaultRule,
            @Nonnull BeastArtEffect effect) {
        // computeIfAbsent makes registration first-wins. A second call with an id that is already
        // stored returns the existing art and drops every new argument, including its rule and
        // effect.
        return REGISTRY.computeIfAbsent(id, key -> new BeastArt(id, displayName, nameKey, descriptionKey, defaultRule, effect));
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public String getNameKey() {
        return nameKey;
    }

    @Nullable
    public String getDescriptionKey() {
        return descriptionKey;
    }

    @Nonnull
    public BeastArtRule getDefaultRule() {
        return defaultRule;
    }

    @Nonnull
    public BeastArtEffect getEffect() {
        return effect;
    }

    /** Translated name when a key is set, otherwise the raw display name. */
    @Nonnull
    public Message toNameMessage() {
        return nameKey != null ? Text.of(nameKey) : Message.raw(displayName);
    }

    @Nonnull
    public static Collection<BeastArt> all() {
        // Returns the map's values view rather than a snapshot, so arts registered later appear in
        // it.
        return REGISTRY.values();
    }

    @Nullable
    public static BeastArt fromId(@Nullable String value) {
        // Null or whitespace-only input returns null before any normalization.
        if (value == null || value.isBlank()) {
            return null;
        }
        // The input and each candidate are normalized the same way, so "ember maw", "EMBER_MAW"
        // and "Ember-Maw" all become EMBERMAW and match the ember_maw art. The first registered
        // art that matches wins.
        String normalized = normalize(value);
        for (BeastArt art : REGISTRY.values()) {
            if (normalize(art.id).equals(normalized) || normalize(art.displayName).equals(normalized)) {
                return art;
            }
        }
        return null;
    }

    private static String normalize(String value) {
        // Trims the value and upper-cases it with the root locale, so the result does not shift
        // with the server locale. It then strips everything except ASCII letters and digits, so
        // accented letters are removed entirely.
        return value.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }
}
