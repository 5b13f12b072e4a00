package plugin.siren.Utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interaction.CancelInteractionChain;
import com.hypixel.hytale.protocol.packets.interaction.SyncInteractionChain;
import com.hypixel.hytale.protocol.packets.interaction.SyncInteractionChains;
import com.hypixel.hytale.protocol.packets.inventory.DropItemStack;
import com.hypixel.hytale.protocol.packets.inventory.SetActiveSlot;
import com.hypixel.hytale.protocol.packets.inventory.SwitchHotbarBlockSet;
import com.hypixel.hytale.protocol.packets.window.ClientOpenWindow;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.io.adapter.PlayerPacketFilter;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Technique.HotkeyKey;
import plugin.siren.ECS.Technique.HotkeyModifier;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.UI.CultivationNav;

/**
 * The technique dispatch surface.
 *
 * <p>Registers a single inbound {@link PlayerPacketFilter} that fires technique, menu and preset-switch
 * hotkeys while a modifier is latched as held (see {@link TechniqueHotkeys#heldMask}).
 *
 * <h3>Slot swap (SyncInteractionChains)</h3>
 * A number-key press arrives as a slot-swap chain whose {@code data.targetSlot} maps to a key. When the
 * chord fires, that chain is stripped from the packet's {@code updates} and the rest is forwarded; the
 * client is sent a {@link CancelInteractionChain} for the fired chain and a {@code SetActiveSlot} back to
 * its previous active slot.
 *
 * <h3>Non-swap keys (Q/E/R)</h3>
 * In simple-key mode a drop, open-window or hotbar-block-set packet stands for Q, E or R. When such a
 * chord fires the packet is dropped.
 */
public final class TechniqueHotkeyListener implements PlayerPacketFilter {

    /**
     * Cached once because values() returns a new array on every call. Each entry's ordinal is its
     * bit in the held mask and its row in the combo index.
     */
    private static final HotkeyModifier[] MODIFIERS = HotkeyModifier.values();

    public void register() {
        PacketAdapters.registerInbound(this);
        Cultivation.LOGGER.atInfo().log("Technique hotkey listener registered (modifier movement-state + slot swap / drop / window / block-set).");
    }

    /**
     * Returning true drops the packet, and false forwards it. Every guard returns false, so
     * packets arriving without a latched modifier pass through untouched.
     */
    @Override
    public boolean test(@Nullable PlayerRef playerRef, @Nullable Packet packet) {
        if (playerRef == null || packet == null) return false;
        if (!TechniqueManager.isSystemEnabled() || !TechniqueManager.isHotkeysEnabled()) return false;

        UUID playerId = playerRef.getUuid();
        if (playerId == null) return false;
        int held = TechniqueHotkeys.heldMask(playerId);
        // This is checked before any packet inspection, so ordinary traffic costs only a map
        // lookup.
        if (held == 0) return false;

        // Slot swap: the packet carries the key itself (bound hotbar slot).
        if (packet instanceof SyncInteractionChains chains) {
            // Swap packets are always forwarded, because handleSlotSwap only ever returns false. A
            // fired chain is removed from them instead of the packet being dropped.
            return handleSlotSwap(playerRef, playerId, held, chains);
        }

        // Everything else: map the packet to a key, then fire the first held modifier chord bound to it.
        HotkeyKey key = simpleKeyFor(packet);
        if (key == null) return false;
        // Modifiers are tried in ordinal order. If bits 0 and 2 are both latched and both bound to
        // Q, modifier 0 fires.
        for (HotkeyModifier modifier : MODIFIERS) {
            if ((held & (1 << modifier.ordinal())) != 0
                    && fire(playerRef, playerId, modifier, key, null)) {
                return true;
            }
        }
        return false;
    }

    /** The key a non-swap packet stands for, or {@code null} when simple-key hotkeys are off or the
     *  packet maps to no key. */
    @Nullable
    private static HotkeyKey simpleKeyFor(@Nonnull Packet packet) {
        if (!TechniqueManager.isSimpleKeyHotkeysEnabled()) return null;
        if (packet instanceof DropItemStack) return HotkeyKey.Q;
        if (packet instanceof ClientOpenWindow) return HotkeyKey.E;
        if (packet instanceof SwitchHotbarBlockSet) return HotkeyKey.R;
        return null;
    }

    // ---- Slot swap ------------------------------------------------------------------------

    private boolean handleSlotSwap(@Nonnull PlayerRef playerRef, @Nonnull UUID playerId, int held,
                                   @Nonnull SyncInteractionChains chains) {
        SyncInteractionChain[] updates = chains.updates;
        // A missing or empty updates array has nothing to match, so the packet is forwarded as is.
        if (updates == null || updates.length == 0) return false;

        // Only the first chain that fires is handled. Later swap chains in the same packet are
        // forwarded unchanged, even if they are also bound.
        for (SyncInteractionChain chain : updates) {
            if (chain == null || chain.data == null
                    || !isSlotSwap(chain.interactionType)) continue;
            HotkeyKey key = HotkeyKey.fromHotbarSlot(chain.data.targetSlot);
            // A target slot with no key leaves this chain to the client, and the remaining chains
            // are still checked.
            if (key == null) continue;
            for (HotkeyModifier modifier : MODIFIERS) {
                if ((held & (1 << modifier.ordinal())) == 0) continue;
                // Cancel the client's predicted chain and put its active slot back.
                Runnable undo = () -> {
                    playerRef.getPacketHandler().writeNoCache(
                            new CancelInteractionChain(chain.chainId, chain.forkedId));
                    // Sends the client back to the hotbar slot it had before the predicted swap.
                    playerRef.getPacketHandler().writeNoCache(new SetActiveSlot(-1, chain.activeHotbarSlot));
                };
                if (fire(playerRef, playerId, modifier, key, undo)) {
                    // Forward the packet without the fired swap.
                    chains.updates = stripChain(updates, chain);
                    // False keeps the rest of the packet flowing to the server.
                    return false;
                }
            }
        }
        return false;
    }


    /**
     * Fire the binding for {@code (modifier, key)} and clear the latch. Shared by the
     * swap path and the non-swap path so the fire/dedupe/dispatch is not duplicated.
     * A menu bind opens a menu page instead of a technique.
     *
     * @param undo optional client cleanup (the correcting {@link CancelInteractionChain} +
     *             {@code SetActiveSlot} when a swap fired), run in the same world task as the
     *             technique/menu work.
     */
    private boolean fire(@Nonnull PlayerRef playerRef, @Nonnull UUID playerId,
                         @Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key,
                         @Nullable Runnable undo) {
        // Precedence is preset switch, then technique, then menu. A combo with both a technique
        // and a menu bind only activates the technique.
        boolean isSwitch = TechniqueHotkeys.isPresetSwitch(playerId, modifier, key);
        String bound = isSwitch ? null : TechniqueHotkeys.boundTechniqueFor(playerId, modifier, key);
        String menuPage = (isSwitch || bound != null) ? null : TechniqueHotkeys.boundMenuFor(playerId, modifier, key);
        // False lets the caller try the next latched modifier.
        if (!isSwitch && bound == null && menuPage == null) return false;
        // A binding may reference a technique id that no longer resolves; ignore it silently.
        Technique technique = bound == null ? null : Technique.fromId(bound);
        // A stale id also returns before tryFire, so it does not start the debounce.
        if (bound != null && technique == null) return false;
        // Inside DEBOUNCE_MILLIS this returns false, and the packet is forwarded as ordinary
        // input.
        if (!TechniqueHotkeys.tryFire(playerId)) return false;

        if (TechniqueHotkeys.isDebug()) {
            Cultivation.LOGGER.atInfo().log("[hotkey] %s -> %s",
                    TechniqueHotkeys.comboLabel(modifier, key),
                    isSwitch ? "preset switch"
                            : (technique != null ? technique.getId() : "menu:" + menuPage));
        }

        // Clear the latched modifier presses so one press fires once.
        TechniqueHotkeys.consumeModifiers(playerId);
        // True is returned even if dispatch later finds no world and does nothing. The packet has
        // still been consumed.
        dispatch(playerRef, undo, technique, menuPage, isSwitch);
        return true;
    }

    // ---- helpers --------------------------------------------------------------------------

    private static boolean isSlotSwap(@Nullable InteractionType type) {
        return type == InteractionType.SwapFrom || type == InteractionType.SwapTo;
    }

    /** Copy {@code source} into a fresh list with {@code removed} left out. */
    private static SyncInteractionChain[] stripChain(SyncInteractionChain[] source, SyncInteractionChain removed) {
        List<SyncInteractionChain> out = new ArrayList<>(source.length);
        for (SyncInteractionChain c : source) {
            if (c != removed) out.add(c);
        }
        return out.toArray(new SyncInteractionChain[0]);
    }

    /** Hand the matched binding to the engine on the world thread. */
    private static void dispatch(@Nonnull PlayerRef playerRef, @Nullable Runnable undo,
                                 @Nullable Technique technique, @Nullable String menuPage, boolean presetSwitch) {
        Ref<EntityStore> ref = playerRef.getReference();
        // If any link from player to world is missing, nothing runs, including the client undo.
        if (ref == null || !ref.isValid()) return;
        Store<EntityStore> store = ref.getStore();
        if (store == null) return;
        World world = store.getExternalData().getWorld();
        if (world == null) return;
        world.execute(() -> {
            // Rechecked because the task runs later, and the player may have left in between.
            if (!ref.isValid() || !playerRef.isValid()) return;
            // Client undo first, in the same task, before the technique/menu work.
            if (undo != null) {
                // Runs outside the try, so the client is corrected even when the technique or menu
                // throws.
                undo.run();
            }
            // Catches everything so a failing technique or page stays inside this task and is
            // logged with its id.
            try {
                if (presetSwitch) {
                    // World thread: direct ECS access is safe here.
                    TechniqueComponent switchedTc = TechniqueManager.getOrCreate(store, ref);
                    // Returns the newly active preset, which is shown to the player.
                    String active = switchedTc.cyclePreset();
                    // The active preset changed; reset the publish throttle so binds republish from it.
                    TechniqueHotkeys.invalidateBinds(playerRef.getUuid());
                    playerRef.sendMessage(Text.of("server.cultivation.keybinds.playerMsg.presetSwitched").param("preset", active));
                } else if (technique != null) {
                    TechniqueManager.activate(store, ref, playerRef, technique);
                } else if (menuPage != null) {
                    CultivationNav.open(store, ref, playerRef, menuPage);
                }
            } catch (Throwable t) {
                Cultivation.LOGGER.atWarning().withCause(t)
                        .log("Cultivation hotkey threw while running '%s'.",
                                presetSwitch ? "preset switch" : (technique != null ? technique.getId() : menuPage));
            }
        });
    }
}
