/*
 * Runs a player settings page for the cultivation HUD, spirit sense and aura, plus an admin-only
 * panel for registered addon config. build reads the player's CultivationSettingsComponent and
 * pushes the current values into the UI document. It binds every control to a key that
 * SettingsEventData.CODEC decodes, and treats a missing component as all toggles on, position
 * top-right and zero offset. handleDataEvent gets one decoded payload per event, picks a branch by
 * which field is non-null, writes to the settings component and repaints the HUD. Afterwards it
 * sends partial updates that leave the rest of the page as built. Addon field edits collect in the
 * page's own pendingFieldValues until a save action applies them in one batch.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.HudPosition;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.CultivationConfig;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.LenientDoubleCodec;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.Admin.AdminConfigEdits;

/**
 * Incoming UI events are decoded into SettingsEventData through the codec passed to the
 * superclass, so every key bound in build must also exist in that codec.
 */
public class CultivationSettingsUIPage extends InteractiveCustomUIPage<CultivationSettingsUIPage.SettingsEventData> {

    /**
     * Resolved through CultivationAPI.document together with the player's palette before being
     * appended in build.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/CultivationSettingsPage.ui";

    /**
     * Lives as long as this page instance and holds admin edits between Field events and the save
     * action. Saving applies it and then clears it, so one batch is never applied twice.
     */
    private final AdminConfigEdits pendingFieldValues = new AdminConfigEdits();

    public CultivationSettingsUIPage(@Nonnull PlayerRef playerRef) {
        // CanDismiss lets the player close the page, and SettingsEventData.CODEC turns each event
        // payload into the object handed to handleDataEvent.
        super(playerRef, CustomPageLifetime.CanDismiss, SettingsEventData.CODEC);
    }

    /**
     * Lays out the full page. For each control it sets the starting value from the settings
     * component, then registers a binding whose payload key matches a field of SettingsEventData.
     * It ends with the nav bar and, for admins, the addon panel.
     */
    @Override
    public void build(
        @Nonnull Ref<EntityStore> ref,
        @Nonnull UICommandBuilder commandBuilder,
        @Nonnull UIEventBuilder eventBuilder,
        @Nonnull Store<EntityStore> store
    ) {
        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        // A missing settings component shows the HUD checkbox as on, and the other checkboxes
        // below use the same null-means-true rule.
        boolean enabled = settings == null || settings.isHudEnabled();

        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        commandBuilder.set("#HudToggle #CheckBox.Value", enabled);
        // On ValueChanged the checkbox's current Value is sent under KEY_HUD_ENABLED, which lands
        // in hudEnabled and reaches the final branch of handleDataEvent.
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#HudToggle #CheckBox",
            new EventData().append(SettingsEventData.KEY_HUD_ENABLED, "#HudToggle #CheckBox.Value"),
            false
        );

        commandBuilder.set("#SenseToggle #CheckBox.Value", settings == null || settings.isSenseEnabled());
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#SenseToggle #CheckBox",
            new EventData().append(SettingsEventData.KEY_SENSE_ENABLED, "#SenseToggle #CheckBox.Value"),
            false
        );
        // Fills the hint under the sense toggle from server config and the player's realm; the
        // toggle itself is not changed by this.
        buildSenseHint(commandBuilder, store, ref);

        commandBuilder.set("#HudQiFlowToggle #CheckBox.Value", settings == null || settings.isHudQiFlowEnabled());
        commandBuilder.set("#HudReadinessToggle #CheckBox.Value", settings == null || settings.isHudReadinessEnabled());
        commandBuilder.set("#HudSenseLineToggle #CheckBox.Value", settings == null || settings.isHudSenseEnabled());
        commandBuilder.set("#HudSectLineToggle #CheckBox.Value", settings == null || settings.isHudSectEnabled());
        // Each of these four line toggles sends its own key. handleDataEvent handles all four in
        // one branch and repaints the HUD afterwards.
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#HudQiFlowToggle #CheckBox",
            new EventData().append(SettingsEventData.KEY_LINE_QI_FLOW, "#HudQiFlowToggle #CheckBox.Value"),
            false
        );
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#HudReadinessToggle #CheckBox",
            new EventData().append(SettingsEventData.KEY_LINE_READINESS, "#HudReadinessToggle #CheckBox.Value"),
            false
        );
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#HudSenseLineToggle #CheckBox",
            new EventData().append(SettingsEventData.KEY_LINE_SENSE, "#HudSenseLineToggle #CheckBox.Value"),
            false
        );
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#HudSectLineToggle #CheckBox",
            new EventData().append(SettingsEventData.KEY_LINE_SECT, "#HudSectLineToggle #CheckBox.Value"),
            false
        );

        // Aura toggles start from the stored values; their events are only saved, with no HUD
        // repaint and no page update.
        commandBuilder.set("#AuraToggle #CheckBox.Value", settings == null || settings.isAuraEnabled());
        commandBuilder.set("#AuraSelfToggle #CheckBox.Value", settings == null || settings.isAuraSelfEnabled());
        commandBuilder.set("#AuraOthersToggle #CheckBox.Value", settings == null || settings.isAuraOthersEnabled());
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#AuraToggle #CheckBox",
            new EventData().append(SettingsEventData.KEY_AURA_ENABLED, "#AuraToggle #CheckBox.Value"),
            false
        );
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#AuraSelfToggle #CheckBox",
            new EventData().append(SettingsEventData.KEY_AURA_SELF, "#AuraSelfToggle #CheckBox.Value"),
            false
        );
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.ValueChanged,
            "#AuraOthersToggle #CheckBox",
            new EventData().append(SettingsEventData.KEY_AURA_OTHERS, "#AuraOthersToggle #CheckBox.Value"),
            false
        );
        buildAuraHint(commandBuilder, store, ref);

        // Each nudge button sends a fixed string under KEY_NUDGE, and handleNudge switches on
        // these same constants.
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#HudNudgeInButton",
            EventData.of(SettingsEventData.KEY_NUDGE, SettingsEventData.NUDGE_IN)
        );
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#HudNudgeOutButton",
            EventData.of(SettingsEventData.KEY_NUDGE, SettingsEventData.NUDGE_OUT)
        );
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#HudNudgeUpButton",
            EventData.of(SettingsEventData.KEY_NUDGE, SettingsEventData.NUDGE_UP)
        );
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#HudNudgeDownButton",
            EventData.of(SettingsEventData.KEY_NUDGE, SettingsEventData.NUDGE_DOWN)
        );
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#HudNudgeResetButton",
            EventData.of(SettingsEventData.KEY_NUDGE, SettingsEventData.NUDGE_RESET)
        );
        // settings may be null here, in which case the label shows a zero offset.
        updateOffsetLabel(commandBuilder, settings);

        // Used only to disable the button of the current anchor; without a component TOP_RIGHT is
        // assumed.
        HudPosition position = settings != null ? settings.getHudPosition() : HudPosition.TOP_RIGHT;
        // Position buttons send the enum constant's name, which handleDataEvent converts back with
        // HudPosition.fromName, so renaming a constant changes the value sent.
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#HudPositionTopLeftButton",
            EventData.of(SettingsEventData.KEY_HUD_POSITION, HudPosition.TOP_LEFT.name())
        );
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#HudPositionTopRightButton",
            EventData.of(SettingsEventData.KEY_HUD_POSITION, HudPosition.TOP_RIGHT.name())
        );
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#HudPositionBottomLeftButton",
            EventData.of(SettingsEventData.KEY_HUD_POSITION, HudPosition.BOTTOM_LEFT.name())
        );
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#HudPositionBottomRightButton",
            EventData.of(SettingsEventData.KEY_HUD_POSITION, HudPosition.BOTTOM_RIGHT.name())
        );
        updateHudPositionButtons(commandBuilder, position);

        // The nav bar is built only for a present, valid PlayerRef, with "settings" passed as this
        // page's key.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null && playerRef.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, playerRef, "settings", palette);
        }
        // Called even when playerRef is null, because isAdmin inside it treats null as not an
        // admin.
        buildAddonPanel(commandBuilder, eventBuilder, playerRef, palette);
    }

    /** Registered-addon config fields, shown to admins only. */
    private void buildAddonPanel(
        @Nonnull UICommandBuilder commandBuilder,
        @Nonnull UIEventBuilder eventBuilder,
        @Nullable PlayerRef playerRef,
        @Nullable CultivationPalette palette) {
        // Non-admins, or a server with no addon sections, get no visible panel and no save
        // binding. handleAddonConfigEvent still checks permission again for every event.
        if (!isAdmin(playerRef) || !AddonConfigPanel.hasSections()) {
            return;
        }
        // The panel's contents and field bindings are written into #AddonConfigList using the
        // shared pendingFieldValues, so field events from it reach this instance.
        commandBuilder.set("#AddonConfigPanel.Visible", true);
        AddonConfigPanel.build(
            commandBuilder, eventBuilder, "#AddonConfigList", pendingFieldValues, palette);
        eventBuilder.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#AddonSaveButton",
            EventData.of(SettingsEventData.KEY_ACTION, SettingsEventData.ACTION_SAVE_ADDON)
        );
    }

    /**
     * A null or invalid reference counts as not an admin; otherwise the answer comes from the
     * "cultivation.admin" permission.
     */
    private static boolean isAdmin(@Nullable PlayerRef playerRef) {
        return playerRef != null
            && playerRef.isValid()
            && playerRef.hasPermission("cultivation.admin");
    }

    /**
     * Rewrites the Disabled flag of all four buttons every time, so the same call works both in
     * the full build and in the partial update after a change.
     */
    private static void updateHudPositionButtons(
        @Nonnull UICommandBuilder commandBuilder,
        @Nonnull HudPosition current
    ) {
        // The button of the current position is disabled
        commandBuilder.set("#HudPositionTopLeftButton.Disabled", current == HudPosition.TOP_LEFT);
        commandBuilder.set("#HudPositionTopRightButton.Disabled", current == HudPosition.TOP_RIGHT);
        commandBuilder.set("#HudPositionBottomLeftButton.Disabled", current == HudPosition.BOTTOM_LEFT);
        commandBuilder.set("#HudPositionBottomRightButton.Disabled", current == HudPosition.BOTTOM_RIGHT);
    }

    /**
     * Handles at most one kind of change per event, checked in a fixed order: addon field or
     * action, nav, HUD position, nudge, line toggles, aura, sense, then the HUD on/off toggle.
     * Because every binding sends a single key only one branch usually applies; if a payload
     * carried several, only the first matching branch would run.
     */
    @Override
    public void handleDataEvent(
        @Nonnull Ref<EntityStore> ref,
        @Nonnull Store<EntityStore> store,
        @Nonnull SettingsEventData data
    ) {
        // Addon events are checked first so that Field or Action payloads never fall through into
        // the player's own settings.
        if (data.field != null || data.action != null) {
            handleAddonConfigEvent(ref, store, data);
            return;
        }

        if (data.nav != null) {
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef != null) {
                CultivationNav.open(store, ref, playerRef, data.nav);
            }
            return;
        }

        if (data.hudPosition != null) {
            // A name that fromName does not recognise gives null and the event is dropped with
            // nothing changed.
            HudPosition position = HudPosition.fromName(data.hudPosition);
            if (position == null) {
                return;
            }

            CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
            // Without a settings component nothing is stored and the position buttons are not
            // updated either.
            if (settings == null) {
                return;
            }

            settings.setHudPosition(position);

            // Rebuild the HUD on the new anchor instead of making the player reopen it.
            Player player = store.getComponent(ref, Player.getComponentType());
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (player != null && playerRef != null && playerRef.isValid()) {
                // The id must match the one used to remove the HUD in the on/off branch. The
                // refresh runs only when a CultivationHud is actually present, so a hidden HUD
                // stays hidden.
                CustomUIHud hud = player.getHudManager().getCustomHud("plugin.siren:cultivation_hud");
                if (hud instanceof CultivationHud cultivationHud) {
                    CultivationComponent cult = store.getComponent(ref, CultivationComponent.getComponentType());
                    CultivationStateComponent state =
                        store.getComponent(ref, CultivationStateComponent.getComponentType());
                    // state may be null and is passed through as is; the refresh needs only the
                    // cultivation component to be present.
                    if (cult != null) {
                        cultivationHud.refresh(store, ref, cult, state);
                    }
                }
            }

            // A fresh builder holding only the four button states, so the update touches nothing
            // else on the page.
            UICommandBuilder commandBuilder = new UICommandBuilder();
            updateHudPositionButtons(commandBuilder, position);
            // no clear: this fragment only touches the HUD-position buttons
            sendUpdate(commandBuilder, null, false);
            return;
        }

        if (data.nudge != null) {
            handleNudge(store, ref, data.nudge);
            return;
        }

        // Only the toggles present in the payload are written, so the other lines keep their
        // stored values. The HUD is repainted once after all writes.
        if (data.lineQiFlow != null || data.lineReadiness != null
            || data.lineSense != null || data.lineSect != null) {
            CultivationSettingsComponent settings =
                store.getComponent(ref, CultivationSettingsComponent.getComponentType());
            if (settings != null) {
                if (data.lineQiFlow != null) {
                    settings.setHudQiFlowEnabled(data.lineQiFlow);
                }
                if (data.lineReadiness != null) {
                    settings.setHudReadinessEnabled(data.lineReadiness);
                }
                if (data.lineSense != null) {
                    settings.setHudSenseEnabled(data.lineSense);
                }
                if (data.lineSect != null) {
                    settings.setHudSectEnabled(data.lineSect);
                }
                refreshHudFor(store, ref);
            }
            return;
        }

        // Aura choices are only stored; nothing is repainted and no page update is sent.
        if (data.auraEnabled != null || data.auraSelf != null || data.auraOthers != null) {
            CultivationSettingsComponent settings =
                store.getComponent(ref, CultivationSettingsComponent.getComponentType());
            if (settings != null) {
                if (data.auraEnabled != null) {
                    settings.setAuraEnabled(data.auraEnabled);
                }
                if (data.auraSelf != null) {
                    settings.setAuraSelfEnabled(data.auraSelf);
                }
                if (data.auraOthers != null) {
                    settings.setAuraOthersEnabled(data.auraOthers);
                }
            }
            return;
        }

        if (data.senseEnabled != null) {
            CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
            if (settings != null) {
                settings.setSenseEnabled(data.senseEnabled);

                // Turning the sense off clears its last reading so the HUD does not keep showing one.
                CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
                // The unboxing is safe because this branch runs only when senseEnabled is
                // non-null.
                if (!data.senseEnabled && state != null) {
                    state.clearSenseReading();
                }

                // The HUD is repainted whether sense was turned on or off, as long as the player
                // has a cultivation component.
                CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
                if (cultivation != null) {
                    CultivationManager.refreshHud(store, ref, cultivation);
                }
            }
            return;
        }

        // A payload with none of the recognised keys ends here unchanged.
        if (data.hudEnabled == null) {
            return;
        }

        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        if (settings == null) {
            return;
        }

        // The choice is stored before the player checks, so it persists even if the HUD cannot be
        // changed right now.
        settings.setHudEnabled(data.hudEnabled);

        Player player = store.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (player == null || playerRef == null || !playerRef.isValid()) {
            return;
        }

        // Turning on builds a new CultivationHud and registers it with the HUD manager. Turning
        // off removes the HUD by the same id used in the position branch.
        if (data.hudEnabled) {
            CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
            CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
            CultivationHud hud = new CultivationHud(playerRef);
            player.getHudManager().addCustomHud(playerRef, hud);
            // Without a cultivation component the HUD is added but left without a first refresh.
            if (cultivation != null) {
                hud.refresh(store, ref, cultivation, state);
            }
        } else {
            player.getHudManager().removeCustomHud(playerRef, "plugin.siren:cultivation_hud");
        }
    }

    /**
     * Collects or saves addon config edits, for admins only. A Field event records one value in
     * pendingFieldValues, and the save action applies the whole batch, clears it, tells the player
     * and refreshes the shown values.
     */
    private void handleAddonConfigEvent(
        @Nonnull Ref<EntityStore> ref,
        @Nonnull Store<EntityStore> store,
        @Nonnull SettingsEventData data
    ) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // Permission is checked here for every event, not only when the panel is built, so a
        // non-admin's events change nothing.
        if (!isAdmin(playerRef)) {
            return;
        }
        if (data.field != null) {
            // A numeric value wins over a boolean, and a boolean over text. A Field event that
            // carries none of the three is ignored without error.
            if (data.fieldValue != null) {
                pendingFieldValues.putNumber(data.field, data.fieldValue);
            } else if (data.fieldBool != null) {
                pendingFieldValues.putBoolean(data.field, data.fieldBool);
            } else if (data.fieldText != null) {
                pendingFieldValues.putText(data.field, data.fieldText);
            }
            return;
        }
        // Any action other than the save constant is ignored and pending edits are kept.
        if (!SettingsEventData.ACTION_SAVE_ADDON.equals(data.action)) {
            return;
        }
        // Apply comes before clear, so a failure inside applyEdits leaves the edits pending.
        // playerRef is non-null here because isAdmin has passed.
        AddonConfigPanel.applyEdits(pendingFieldValues);
        pendingFieldValues.clear();
        playerRef.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.saved"));
        UICommandBuilder commandBuilder = new UICommandBuilder();
        // Only the value display inside #AddonConfigList is refreshed, through a partial update
        // with no clear.
        AddonConfigPanel.refreshValues(commandBuilder, "#AddonConfigList");
        sendUpdate(commandBuilder, null, false);
    }

    /**
     * Moves the HUD offset in steps of 20 and stores it on the settings component. On success it
     * repaints the HUD and sends only the updated offset label. Nothing happens when there is no
     * settings component or the nudge string is unknown.
     */
    private void handleNudge(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull String nudge) {
        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        if (settings == null) {
            return;
        }

        // The sign of a vertical step flips between top and bottom anchors.
        int vertical = settings.getHudPosition().isBottomAnchored() ? 20 : -20;
        switch (nudge) {
            // "in" raises X and "out" lowers it by 20 whatever the anchor, so from 0, in gives 20
            // and out gives -20.
            case SettingsEventData.NUDGE_IN -> settings.setHudOffsetX(settings.getHudOffsetX() + 20);
            case SettingsEventData.NUDGE_OUT -> settings.setHudOffsetX(settings.getHudOffsetX() - 20);
            // With a top anchor vertical is -20, so "up" takes Y from 0 to -20; with a bottom
            // anchor it is 20, so "up" takes Y from 0 to 20. "down" applies the opposite sign.
            case SettingsEventData.NUDGE_UP -> settings.setHudOffsetY(settings.getHudOffsetY() + vertical);
            case SettingsEventData.NUDGE_DOWN -> settings.setHudOffsetY(settings.getHudOffsetY() - vertical);
            case SettingsEventData.NUDGE_RESET -> {
                settings.setHudOffsetX(0);
                settings.setHudOffsetY(0);
            }
            // An unknown nudge returns before the HUD repaint and label update, so the page is
            // left as it was.
            default -> {
                return;
            }
        }

        refreshHudFor(store, ref);

        UICommandBuilder commandBuilder = new UICommandBuilder();
        updateOffsetLabel(commandBuilder, settings);
        sendUpdate(commandBuilder, null, false);
    }

    /**
     * Writes the offset label, picking the offsetNone key only when both offsets are 0 and the
     * offset key otherwise. For example x=20, y=-20 uses the offset key with those numbers. x and
     * y are passed as params in both cases, and a null settings component counts as 0,0.
     */
    private void updateOffsetLabel(@Nonnull UICommandBuilder commandBuilder, @Nullable CultivationSettingsComponent settings) {
        int x = settings != null ? settings.getHudOffsetX() : 0;
        int y = settings != null ? settings.getHudOffsetY() : 0;
        commandBuilder.set(
            "#HudOffsetLabel.TextSpans",
            Text.of(x == 0 && y == 0
                    ? "server.customUI.cultivation.settings.offsetNone"
                    : "server.customUI.cultivation.settings.offset")
                .param("x", x)
                .param("y", y)
        );
    }

    /** Repaints the HUD after a settings edit. */
    private static void refreshHudFor(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // Does nothing when the player has no cultivation component, so settings edits are still
        // stored but not shown until the next refresh.
        CultivationComponent cultivation =
            store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation != null) {
            CultivationManager.refreshHud(store, ref, cultivation);
        }
    }

    /**
     * Chooses one of four sense hints. It shows serverDisabled when the server turns sense off and
     * locked below the minimum realm. Otherwise it shows vague or precise depending on the precise
     * threshold, each with the number of chunks covered.
     */
    private void buildSenseHint(
        @Nonnull UICommandBuilder commandBuilder,
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref
    ) {
        SpiritVeinConfig spiritVein = Cultivation.getSpiritVeinConfig().get();

        if (!spiritVein.isSpiritSenseEnabled()) {
            commandBuilder.set("#SenseHint.Text", Text.of("server.customUI.cultivation.settings.senseHint.serverDisabled"));
            return;
        }

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // With no cultivation component or no effective realm, the realm index is taken as 0, the
        // first constant's ordinal.
        CultivationRealm realm = cultivation == null ? null : CultivationManager.getEffectiveRealm(store, ref, cultivation);
        int effectiveRealm = realm == null ? 0 : realm.ordinal();
        int minRealm = spiritVein.getSpiritSenseMinRealm();

        if (effectiveRealm < minRealm) {
            // Names the realm at index minRealm as the one needed to unlock sense.
            commandBuilder.set("#SenseHint.TextSpans", Text.of("server.customUI.cultivation.settings.senseHint.locked")
                .param("realm", Text.of(CultivationRealm.get(minRealm).getTranslationKey())));
            return;
        }

        // The radius grows by the per-realm step for each realm above the minimum and is capped at
        // the configured maximum. For example realm 5, minimum 2, step 1 and cap 4 give min(4, 3)
        // = 3. The outer max keeps it at 0 if the product is negative.
        int radius = Math.max(
            0,
            Math.min(
                spiritVein.getSpiritSenseMaxRadiusChunks(),
                (effectiveRealm - minRealm) * spiritVein.getSpiritSenseRadiusPerRealm()
            )
        );
        // The count covers the radius on both sides plus the centre chunk, so radius 3 gives 7 and
        // radius 0 gives 1.
        int chunks = radius * 2 + 1;

        // Below the precise threshold the hint says the reading is vague and names the realm
        // needed for precise readings.
        if (effectiveRealm < spiritVein.getSpiritSensePreciseMinRealm()) {
            commandBuilder.set("#SenseHint.TextSpans", Text.of("server.customUI.cultivation.settings.senseHint.vague")
                .param("chunks", chunks)
                .param("realm", Text.of(CultivationRealm.get(spiritVein.getSpiritSensePreciseMinRealm()).getTranslationKey())));
            return;
        }

        commandBuilder.set("#SenseHint.TextSpans", Text.of("server.customUI.cultivation.settings.senseHint.precise")
            .param("chunks", chunks));
    }

    /**
     * Shows serverDisabled when aura is off server-wide and none when the player has no
     * cultivation component or no effective realm. Otherwise it shows the current realm and stage.
     */
    private void buildAuraHint(
        @Nonnull UICommandBuilder commandBuilder,
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref
    ) {
        CultivationConfig config = Cultivation.getCultivationConfig().get();
        if (!config.isAuraEnabled()) {
            commandBuilder.set(
                "#AuraHint.TextSpans",
                Text.of("server.customUI.cultivation.settings.auraHint.serverDisabled")
            );
            return;
        }

        CultivationComponent cultivation =
            store.getComponent(ref, CultivationComponent.getComponentType());
        CultivationRealm realm =
            cultivation == null ? null : CultivationManager.getEffectiveRealm(store, ref, cultivation);
        if (realm == null || cultivation == null) {
            commandBuilder.set("#AuraHint.TextSpans", Text.of("server.customUI.cultivation.settings.auraHint.none"));
            return;
        }

        commandBuilder.set(
            "#AuraHint.TextSpans",
            Text.of("server.customUI.cultivation.settings.auraHint.current")
                .param("realm", Text.of(realm.getTranslationKey()))
                .param("stage", Text.of(cultivation.getStage().getTranslationKey()))
        );
    }

    /**
     * One decoded event payload. Every field is a boxed type so that an absent key stays null and
     * can be told apart from false, and each binding in build fills only the one key it sends.
     */
    public static class SettingsEventData {
        static final String KEY_HUD_ENABLED = "@HudEnabled";
        static final String KEY_SENSE_ENABLED = "@SenseEnabled";
        static final String KEY_LINE_QI_FLOW = "@LineQiFlow";
        static final String KEY_LINE_READINESS = "@LineReadiness";
        static final String KEY_LINE_SENSE = "@LineSense";
        static final String KEY_LINE_SECT = "@LineSect";
        static final String KEY_AURA_ENABLED = "@AuraEnabled";
        static final String KEY_AURA_SELF = "@AuraSelf";
        static final String KEY_AURA_OTHERS = "@AuraOthers";
        /**
         * In this file the @-prefixed keys are bound to element values, while HudPosition and
         * Nudge carry fixed strings from EventData.of.
         */
        static final String KEY_HUD_POSITION = "HudPosition";
        static final String KEY_NUDGE = "Nudge";

        /**
         * These strings are both sent by the nudge buttons and matched in handleNudge's switch, so
         * the two must stay in step.
         */
        static final String NUDGE_IN = "in";
        static final String NUDGE_OUT = "out";
        static final String NUDGE_UP = "up";
        static final String NUDGE_DOWN = "down";
        static final String NUDGE_RESET = "reset";

        // Registered-addon config panel events (admin, generic-codec fields + save trigger)
        static final String KEY_ACTION = "Action";
        static final String KEY_FIELD = "Field";
        static final String KEY_FIELD_VALUE = "@FieldValue";
        static final String KEY_FIELD_BOOL = "@FieldBool";
        static final String KEY_FIELD_TEXT = "@FieldText";
        /**
         * Sent under KEY_ACTION by the addon save button and compared in handleAddonConfigEvent;
         * any other action value is ignored.
         */
        static final String ACTION_SAVE_ADDON = "saveAddonConfig";

        private Boolean hudEnabled;
        private Boolean senseEnabled;
        private Boolean lineQiFlow;
        private Boolean lineReadiness;
        private Boolean lineSense;
        private Boolean lineSect;
        private Boolean auraEnabled;
        private Boolean auraSelf;
        private Boolean auraOthers;
        private String nudge;
        private String hudPosition;
        /**
         * Has no KEY constant; it is decoded from the literal "Nav" key and passed to
         * CultivationNav.open.
         */
        private String nav;
        private String action;
        private String field;
        /**
         * Decoded with LenientDoubleCodec rather than a plain double codec, and recorded as a
         * number edit when present.
         */
        private Double fieldValue;
        private Boolean fieldBool;
        private String fieldText;

        /**
         * Each addField pairs one key with a setter and getter on the payload. A key that is
         * missing from an event leaves its field null, which is what the null checks in
         * handleDataEvent rely on.
         */
        public static final BuilderCodec<SettingsEventData> CODEC = BuilderCodec.builder(SettingsEventData.class, SettingsEventData::new)
            .addField(new KeyedCodec<>(KEY_HUD_ENABLED, Codec.BOOLEAN), (entry, value) -> entry.hudEnabled = value, entry -> entry.hudEnabled)
            .addField(new KeyedCodec<>(KEY_SENSE_ENABLED, Codec.BOOLEAN), (entry, value) -> entry.senseEnabled = value, entry -> entry.senseEnabled)
            .addField(new KeyedCodec<>(KEY_LINE_QI_FLOW, Codec.BOOLEAN), (entry, value) -> entry.lineQiFlow = value, entry -> entry.lineQiFlow)
            .addField(new KeyedCodec<>(KEY_LINE_READINESS, Codec.BOOLEAN), (entry, value) -> entry.lineReadiness = value, entry -> entry.lineReadiness)
            .addField(new KeyedCodec<>(KEY_LINE_SENSE, Codec.BOOLEAN), (entry, value) -> entry.lineSense = value, entry -> entry.lineSense)
            .addField(new KeyedCodec<>(KEY_LINE_SECT, Codec.BOOLEAN), (entry, value) -> entry.lineSect = value, entry -> entry.lineSect)
            .addField(new KeyedCodec<>(KEY_AURA_ENABLED, Codec.BOOLEAN), (entry, value) -> entry.auraEnabled = value, entry -> entry.auraEnabled)
            .addField(new KeyedCodec<>(KEY_AURA_SELF, Codec.BOOLEAN), (entry, value) -> entry.auraSelf = value, entry -> entry.auraSelf)
            .addField(new KeyedCodec<>(KEY_AURA_OTHERS, Codec.BOOLEAN), (entry, value) -> entry.auraOthers = value, entry -> entry.auraOthers)
            .addField(new KeyedCodec<>(KEY_NUDGE, Codec.STRING), (entry, value) -> entry.nudge = value, entry -> entry.nudge)
            .addField(new KeyedCodec<>(KEY_HUD_POSITION, Codec.STRING), (entry, value) -> entry.hudPosition = value, entry -> entry.hudPosition)
            .addField(new KeyedCodec<>("Nav", Codec.STRING), (entry, value) -> entry.nav = value, entry -> entry.nav)
            .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (entry, value) -> entry.action = value, entry -> entry.action)
            .addField(new KeyedCodec<>(KEY_FIELD, Codec.STRING), (entry, value) -> entry.field = value, entry -> entry.field)
            .addField(new KeyedCodec<>(KEY_FIELD_VALUE, LenientDoubleCodec.INSTANCE), (entry, value) -> entry.fieldValue = value, entry -> entry.fieldValue)
            .addField(new KeyedCodec<>(KEY_FIELD_BOOL, Codec.BOOLEAN), (entry, value) -> entry.fieldBool = value, entry -> entry.fieldBool)
            .addField(new KeyedCodec<>(KEY_FIELD_TEXT, Codec.STRING), (entry, value) -> entry.fieldText = value, entry -> entry.fieldText)
            .build();
    }
}
