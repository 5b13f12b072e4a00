package plugin.siren.Utils.Beast;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.BeastEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Beast.BeastArt;
import plugin.siren.ECS.Beast.BeastArtContext;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Config.BeastArtRule;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BeastSpecies;

/**
 * Resolves and performs spirit-beast arts.
 * Owns the art <i>rules</i> (configurable enable/cooldown/unlock gate); the per-effect
 * behaviour lives in each {@link BeastArt}. Arts are summon-gated — they require a bonded, live
 * beast — and unlocked by the beast's growth realm regardless of growth stage.
 */
public final class BeastArtManager {

    private BeastArtManager() {}

    /**
     * Arts are off whenever the beast system as a whole is off, regardless of the arts flag.
     */
    public static boolean isEnabled() {
        return BeastManager.isEnabled() && Cultivation.getBeastConfig().get().isBeastArtsEnabled();
    }

    public static boolean isCommandAllowed() {
        // Owner commands need arts enabled and the owner-commanded flag; either one off blocks
        // them.
        return isEnabled() && Cultivation.getBeastConfig().get().isBeastArtsOwnerCommanded();
    }

    /** The effective rule for an art — the configured override, else the art's built-in default. */
    @Nonnull
    public static BeastArtRule getRule(@Nonnull BeastArt art) {
        // The first configured rule whose id matches, ignoring case, wins, so later duplicates are
        // ignored. Null entries and entries with a null id are skipped.
        BeastArtRule[] rules = Cultivation.getBeastConfig().get().getBeastArts();
        if (rules != null) {
            for (BeastArtRule r : rules) {
                if (r != null && r.getId() != null && r.getId().equalsIgnoreCase(art.getId())) return r;
            }
        }
        // With no config rule for this art, its built-in default applies.
        return art.getDefaultRule();
    }

    /** The art ids a species grants, resolved to enum constants; unknown ids are skipped. */
    @Nonnull
    public static List<BeastArt> getSpeciesArts(@Nullable BeastSpecies species) {
        List<BeastArt> out = new ArrayList<>();
        if (species == null) return out;
        for (String id : species.getArtIds()) {
            BeastArt art = BeastArt.fromId(id);
            // Duplicate ids collapse to their first occurrence, so the species' listed order is
            // kept. That order decides which art is chosen autonomously.
            if (art != null && !out.contains(art)) out.add(art);
        }
        return out;
    }

    /** The arts a beast has actually grown into — species arts gated by its current realm. */
    @Nonnull
    public static List<BeastArt> getKnownArts(@Nonnull SpiritBeastComponent beast, @Nullable BeastSpecies species) {
        List<BeastArt> out = new ArrayList<>();
        for (BeastArt art : getSpeciesArts(species)) {
            if (hasGrownInto(beast, art)) out.add(art);
        }
        return out;
    }

    /** True once the beast's realm has reached the art's (enabled) unlock realm. */
    public static boolean hasGrownInto(@Nonnull SpiritBeastComponent beast, @Nonnull BeastArt art) {
        BeastArtRule rule = getRule(art);
        // Realms are compared by enum ordinal, so declaration order is the progression; growth
        // stage plays no part. A disabled rule hides the art however high the realm is.
        return rule.isEnabled() && beast.getRealm().ordinal() >= rule.getUnlockRealm().ordinal();
    }

    /** Seconds until the art is ready again, or 0 if it can be performed now. */
    public static float getCooldownRemaining(@Nonnull SpiritBeastComponent beast, @Nonnull BeastArt art) {
        long readyAt = beast.getArtReadyAt(art.getId());
        long now = System.currentTimeMillis();
        // Wall-clock based. For example, readyAt 1500 ms after now gives 1.5f; any time at or
        // before now gives 0.
        return readyAt <= now ? 0f : (readyAt - now) / 1000f;
    }

    public static boolean isReady(@Nonnull SpiritBeastComponent beast, @Nonnull BeastArt art) {
        return getCooldownRemaining(beast, art) <= 0f;
    }

    /**
     * Performs a beast art. Validates unlock + cooldown, fires a cancellable pre-event,
     * executes the effect, starts the cooldown, and fires the post-event.
     *
     * @return true if the art was performed.
     */
    public static boolean perform(@Nonnull ComponentAccessor<EntityStore> store,
                                  @Nonnull Ref<EntityStore> ownerRef,
                                  @Nonnull SpiritBeastComponent beast,
                                  @Nonnull BeastArt art,
                                  @Nullable PlayerRef owner,
                                  boolean commanded) {
        if (!isEnabled()) return false;
        if (!beast.hasBeast() || !beast.isSummoned()) return false;
        Ref<EntityStore> beastRef = beast.getBeastRef();
        if (beastRef == null || !beastRef.isValid()) return false;
        BeastSpecies species = BeastManager.getSpecies(beast);
        // Known-art membership also covers the rule being enabled and the realm unlock, so no
        // separate check is needed here.
        if (!getKnownArts(beast, species).contains(art)) return false;
        if (!isReady(beast, art)) return false;

        BeastArtRule rule = getRule(art);
        BeastEvents.PreBeastArtEvent pre =
                new BeastEvents.PreBeastArtEvent(ownerRef, owner, beast, art, commanded);
        // A cancelled pre-event returns before the effect runs, so no cooldown is started and no
        // post-event fires.
        if (!BeastEvents.firePreBeastArt(pre)) return false;

        art.getEffect().perform(new BeastArtContext(store, ownerRef, beastRef, owner, beast, rule, commanded));
        // The cooldown starts only after the effect returns, and the cast truncates to whole
        // milliseconds. For example, 2.5 s gives now + 2500 ms.
        beast.setArtReadyAt(art.getId(), System.currentTimeMillis() + (long) (rule.getCooldownSeconds() * 1000f));
        BeastEvents.fireBeastArt(new BeastEvents.BeastArtEvent(ownerRef, owner, beast, art, commanded));
        return true;
    }

    /**
     * Picks an autonomous art for the beast: the first known, ready art in order, or
     * {@code null}.
     */
    @Nullable
    public static BeastArt chooseAutonomousArt(@Nonnull SpiritBeastComponent beast, @Nullable BeastSpecies species) {
        List<BeastArt> known = getKnownArts(beast, species);
        for (BeastArt art : known) {
            // Species order acts as priority; the result is null when every known art is still
            // cooling down.
            if (isReady(beast, art)) return art;
        }
        return null;
    }

    /**
     * Resolves an art name to a known art. Returns null if the name is blank,
     * unrecognised, or the beast hasn't grown into that art yet.
     */
    @Nullable
    public static BeastArt resolveKnown(@Nonnull SpiritBeastComponent beast, @Nullable BeastSpecies species,
                                        @Nullable String name) {
        if (name == null || name.isBlank()) return null;
        BeastArt art = BeastArt.fromId(name);
        if (art == null) return null;
        return getKnownArts(beast, species).contains(art) ? art : null;
    }

    /** Lower-cased ids of the arts a beast knows. */
    @Nonnull
    public static List<String> getKnownArtIds(@Nonnull SpiritBeastComponent beast, @Nullable BeastSpecies species) {
        List<String> out = new ArrayList<>();
        for (BeastArt art : getKnownArts(beast, species)) {
            // Locale.ROOT keeps lower-casing independent of the server's default locale.
            out.add(art.getId().toLowerCase(Locale.ROOT));
        }
        return out;
    }
}
