/*
 * Builds a dismissable page showing the player's unspent skill points and one row per node from
 * SkillTreeRegistry, then handles clicks from that page. build appends the page document and the
 * cultivation nav bar. For each node it appends a row and fills in the name, effect, cost and a
 * button label that depends on the node's state. Only rows whose node is not unlocked and whose
 * prerequisite is met get an Activating binding, which carries the unlock action and the node id.
 * handleDataEvent decodes those values, or a nav value, through SkillTreeEventData.CODEC. It
 * routes nav values to CultivationNav; otherwise it asks SkillTreeManager.purchaseNode to buy the
 * node, tells the player the outcome and reopens the page so it is rebuilt from the new state.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.SkillTree.SkillNode;
import plugin.siren.ECS.SkillTree.SkillTreeRegistry;
import plugin.siren.Utils.SkillTreeManager;
import plugin.siren.Utils.Text;

/**
 * The skill tree: the unspent points and one row per node, with a button that buys the node with
 * points once its prerequisite is unlocked.
 */
public class SkillTreeUIPage extends InteractiveCustomUIPage<SkillTreeUIPage.SkillTreeEventData> {
    private static final String DOCUMENT_PATH = "Pages/Cultivation/SkillTreePage.ui";
    private static final String NODE_ROW_PATH = "Pages/Cultivation/SkillNodeRow.ui";
    /**
     * Written into every unlock button binding by build and compared in handleDataEvent, so both
     * sides must keep using this constant or clicks will be dropped.
     */
    private static final String ACTION_UNLOCK = "unlock";

    public SkillTreeUIPage(@Nonnull PlayerRef playerRef) {
        // CanDismiss lets the player close the page; the codec turns each click payload into a
        // SkillTreeEventData.
        super(playerRef, CustomPageLifetime.CanDismiss, SkillTreeEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        // The nav bar is built only when the entity has a valid PlayerRef, but the rest of the
        // page still renders without it.
        PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (navPlayerRef != null && navPlayerRef.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, navPlayerRef, CultivationNav.SKILLTREE, palette);
        }

        SkillTreeComponent tree = store.getComponent(ref, SkillTreeComponent.getComponentType());
        // Without a skill tree component, the points label shows a no-component message and no
        // node rows are added at all.
        if (tree == null) {
            commandBuilder.set("#PointsLabel.Text", Text.of("server.commands.cultivation.info.playerMsg.noComponent"));
            return;
        }
        commandBuilder.set("#PointsLabel.TextSpans", Text.of("server.customUI.cultivation.skilltree.points")
                .param("points", tree.getAvailablePoints()));

        // Resolved once with the palette and reused for every appended row.
        String rowDocument = CultivationAPI.document(palette, NODE_ROW_PATH);
        int index = 0;
        for (SkillNode node : SkillTreeRegistry.all()) {
            // The post-increment gives this row the index of the element appended on the next
            // line, e.g. the first node targets "#NodeList[0]". The append must come before any
            // set that uses this selector.
            String row = "#NodeList[" + index++ + "]";
            commandBuilder.append("#NodeList", rowDocument);
            commandBuilder.set(row + " #NameLabel.TextSpans", nodeName(node));
            commandBuilder.set(row + " #EffectLabel.TextSpans", Text.of("server.customUI.cultivation.skilltree.effect")
                    .param("stat", Text.of(node.stat().getTranslationKey()))
                    .param("amount", formatAmount(node)));
            commandBuilder.set(row + " #CostLabel.TextSpans", Text.of("server.customUI.cultivation.skilltree.cost")
                    .param("cost", node.pointCost()));

            // Order matters: granted is checked before unlocked, and unlocked before the
            // prerequisite. The locked label appears only for a node that is neither granted nor
            // unlocked and whose prerequisite is missing.
            String buttonKey;
            if (tree.isGranted(node.id())) {
                buttonKey = "server.customUI.cultivation.skilltree.grantedButton";
            } else if (tree.isUnlocked(node.id())) {
                buttonKey = "server.customUI.cultivation.skilltree.unlockedButton";
            } else if (!SkillTreeManager.isPrerequisiteMet(tree, node)) {
                buttonKey = "server.customUI.cultivation.skilltree.lockedButton";
            } else {
                buttonKey = "server.customUI.cultivation.skilltree.unlockButton";
            }
            commandBuilder.set(row + " #UnlockButton.Text", Text.of(buttonKey));
            // The button is enabled exactly when the node is not unlocked and its prerequisite is
            // met; the label above is chosen separately.
            boolean available = !tree.isUnlocked(node.id()) && SkillTreeManager.isPrerequisiteMet(tree, node);
            commandBuilder.set(row + " #UnlockButton.Disabled", !available);
            // Only enabled buttons get an event binding. handleDataEvent still leaves the real
            // checks to purchaseNode.
            if (available) {
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, row + " #UnlockButton",
                        new EventData()
                                .append(SkillTreeEventData.KEY_ACTION, ACTION_UNLOCK)
                                .append(SkillTreeEventData.KEY_NODE, node.id()));
            }
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull SkillTreeEventData data) {
        // Events from an entity without a PlayerRef are ignored, because there is nobody to
        // message or reopen the page for.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null) {
            return;
        }
        // A nav value takes priority: it switches tabs and skips any purchase in the same payload.
        if (data.nav != null) {
            CultivationNav.open(store, ref, playerRef, data.nav);
            return;
        }
        SkillTreeComponent tree = store.getComponent(ref, SkillTreeComponent.getComponentType());
        // Drops payloads that are not an unlock with a node id, and payloads that arrive when the
        // tree component is missing or the player is no longer valid.
        if (!ACTION_UNLOCK.equals(data.action) || data.node == null || tree == null || !playerRef.isValid()) {
            return;
        }

        // The node is looked up before purchasing so that the success and not-enough-points
        // messages can show its name and cost; the UNKNOWN_NODE branch does not use it.
        SkillNode node = SkillTreeRegistry.get(data.node);
        switch (SkillTreeManager.purchaseNode(store, ref, tree, data.node)) {
            // Points are read after the purchase, so the message shows the balance left over.
            case SUCCESS -> playerRef.sendMessage(Text.of("server.cultivation.skilltree.playerMsg.unlocked")
                    .param("node", nodeName(node))
                    .param("points", tree.getAvailablePoints()));
            case UNKNOWN_NODE -> playerRef.sendMessage(Text.of("server.cultivation.skilltree.playerMsg.unknownNode"));
            case ALREADY_UNLOCKED -> playerRef.sendMessage(Text.of("server.cultivation.skilltree.playerMsg.alreadyUnlocked"));
            case PREREQUISITE_MISSING -> playerRef.sendMessage(Text.of("server.cultivation.skilltree.playerMsg.prerequisiteMissing"));
            case NOT_ENOUGH_POINTS -> playerRef.sendMessage(Text.of("server.cultivation.skilltree.playerMsg.notEnoughPoints")
                    .param("cost", node.pointCost())
                    .param("points", tree.getAvailablePoints()));
        }
        // Rebuild so the points and every button reflect the new state.
        CultivationNav.open(store, ref, playerRef, CultivationNav.SKILLTREE);
    }

    /** Node display name: its branch's stat plus its tier. */
    private static Message nodeName(@Nonnull SkillNode node) {
        // The name uses the stat of the node's branch rather than the node's own stat, plus the
        // tier number.
        return Text.of("server.customUI.cultivation.skilltree.nodeName")
                .param("stat", Text.of(node.branch().getStat().getTranslationKey()))
                .param("tier", node.tier());
    }

    private static String formatAmount(@Nonnull SkillNode node) {
        float amount = node.amount();
        // Whole values lose the decimal and fractional values keep it: 5.0 gives "+5", 2.5 gives
        // "+2.5", and a percent stat adds "%", giving "+5%".
        String number = amount == Math.floor(amount) ? String.valueOf((int) amount) : String.valueOf(amount);
        return "+" + number + (node.stat().isPercent() ? "%" : "");
    }

    /**
     * Click payload for this page; each field stays null unless the codec sets it from the
     * matching key.
     */
    public static class SkillTreeEventData {
        static final String KEY_ACTION = "Action";
        static final String KEY_NODE = "Node";

        /**
         * The nav field uses CultivationNav.KEY_NAV so the nav buttons built by
         * CultivationNav.build decode into this same type.
         */
        public static final BuilderCodec<SkillTreeEventData> CODEC = BuilderCodec
                .<SkillTreeEventData>builder(SkillTreeEventData.class, SkillTreeEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (data, value) -> data.action = value, data -> data.action)
                .addField(new KeyedCodec<>(KEY_NODE, Codec.STRING), (data, value) -> data.node = value, data -> data.node)
                .addField(new KeyedCodec<>(CultivationNav.KEY_NAV, Codec.STRING), (data, value) -> data.nav = value, data -> data.nav)
                .build();

        private String action;
        private String node;
        private String nav;
    }
}
