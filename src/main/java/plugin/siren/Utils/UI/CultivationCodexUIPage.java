/*
 * Renders a codex page with an index of the entries the player may see, grouped under category
 * headings, and an article for the one open entry. build appends the base document and the shared
 * navigation, then calls draw. handleDataEvent either hands navigation to CultivationNav or stores
 * the chosen entry and re-runs draw as an update. draw resolves the open entry, then rebuilds both
 * containers from scratch; the index comes from the category registry, and the article comes from
 * the blocks the entry writes into a CodexPage. Rows are addressed by their position in a cleared
 * container, so each append helper returns the next free position and callers pass it along.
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
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CodexCategory;
import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Text;

/**
 * The Codex: an index of the visible entries grouped by category, and the article of the open entry.
 */
public class CultivationCodexUIPage extends InteractiveCustomUIPage<CultivationCodexUIPage.CodexEventData> {
    /**
     * Template documents for the page and its rows; each path is passed through
     * CultivationAPI.document with the player's palette before it is appended.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/CultivationCodexPage.ui";
    private static final String INDEX_HEADING_PATH = "Pages/Cultivation/CodexIndexHeading.ui";
    private static final String INDEX_ENTRY_PATH = "Pages/Cultivation/CodexIndexEntry.ui";
    private static final String HEADING_PATH = "Pages/Cultivation/CodexHeading.ui";
    private static final String PARAGRAPH_PATH = "Pages/Cultivation/CodexParagraph.ui";
    private static final String STAT_PATH = "Pages/Cultivation/CodexStat.ui";
    private static final String NOTE_PATH = "Pages/Cultivation/CodexNote.ui";
    private static final String RECIPE_ROW_PATH = "Pages/Cultivation/CodexRecipeRow.ui";
    private static final String RECIPE_OUTPUT_ROW_PATH = "Pages/Cultivation/CodexRecipeOutputRow.ui";
    private static final String DIVIDER_PATH = "Pages/Cultivation/CodexDivider.ui";

    /**
     * Container selectors; children appended after a clear are addressed as INDEX[n] or BODY[n],
     * counting from zero in the order they were appended.
     */
    private static final String INDEX = "#CodexIndex";
    private static final String BODY = "#ArticleBody";

    /**
     * Appended to an item id to look up that item's generated crafting recipe.
     */
    private static final String INLINE_RECIPE_SUFFIX = "_Recipe_Generated_0";

    /**
     * The id of the open entry, kept across re-draws.
     */
    @Nullable
    private String openEntryId;

    /**
     * Starts with no entry selected; the first draw then opens the first visible entry.
     */
    public CultivationCodexUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, CodexEventData.CODEC);
    }

    /**
     * Opens a given entry; if that id is not visible to the player, draw falls back to the first
     * visible entry.
     */
    public CultivationCodexUIPage(@Nonnull PlayerRef playerRef, @Nullable String openEntryId) {
        this(playerRef);
        this.openEntryId = openEntryId;
    }

    @Override
    public void build(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull UIEventBuilder eventBuilder,
            @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);

        // The base document is appended before the player check, so an invalid player still gets
        // the layout but no navigation or content.
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        // "codex" is the identifier this page passes to the shared navigation bar.
        CultivationNav.build(commandBuilder, eventBuilder, playerRef, "codex", palette);
        draw(commandBuilder, eventBuilder, store, ref, playerRef, palette);
    }

    @Override
    public void handleDataEvent(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull CodexEventData data) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        // Navigation wins: a payload carrying both keys navigates and ignores the entry.
        if (data.nav != null) {
            CultivationNav.open(store, ref, playerRef, data.nav);
            return;
        }

        // A payload with neither key changes nothing.
        if (data.entry == null) return;

        // Stored before drawing; draw may still replace it if the entry is no longer visible.
        this.openEntryId = data.entry;

        // Re-draw the index and article for the newly selected entry.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        draw(commandBuilder, eventBuilder, store, ref, playerRef, CultivationAPI.getPalette(store, ref));
        // Only the index and article are resent; both builders clear their container first, so old
        // rows are replaced rather than duplicated.
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    private void draw(
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull UIEventBuilder eventBuilder,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nullable CultivationPalette palette) {
        // Visibility is recomputed on every draw, so an entry hidden since the last draw drops out
        // of the index and cannot stay open.
        List<CodexEntry> entries = visibleEntries(playerRef);

        // Keep the selection if it is still visible, else fall back to the first visible entry
        CodexEntry open = this.openEntryId == null ? null : findEntry(entries, this.openEntryId);
        // With no visible entries, open stays null and openEntryId keeps its old value, so the
        // article shows the empty message; the stored id can become open again once visible.
        if (open == null && !entries.isEmpty()) {
            open = entries.get(0);
            this.openEntryId = open.getId();
        }

        buildIndex(commandBuilder, eventBuilder, entries, open, palette);
        buildArticle(commandBuilder, store, ref, playerRef, open, palette);
    }

    private void buildIndex(
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull UIEventBuilder eventBuilder,
            @Nonnull List<CodexEntry> entries,
            @Nullable CodexEntry open,
            @Nullable CultivationPalette palette) {

        // Clearing first makes the running position i match child positions from zero.
        commandBuilder.clear(INDEX);

        // Resolved once and reused for every row
        String headingDocument = CultivationAPI.document(palette, INDEX_HEADING_PATH);
        String entryDocument = CultivationAPI.document(palette, INDEX_ENTRY_PATH);

        // i counts every child added to INDEX, headings and entries alike; placed holds the ids of
        // categories that got a heading.
        int i = 0;
        List<String> placed = new ArrayList<>();

        for (CodexCategory category : CultivationAPI.getCodexCategories()) {
            List<CodexEntry> inCategory = entriesIn(entries, category.getId());
            // Categories with no visible entries get no heading.
            if (inCategory.isEmpty()) continue;

            placed.add(category.getId());
            i = appendHeading(commandBuilder, i, category.getLabel(), headingDocument);
            i = appendEntries(commandBuilder, eventBuilder, i, inCategory, open, entryDocument);
        }

        // Entries whose category is not registered are listed under "other" rather than hidden.
        List<CodexEntry> orphans = new ArrayList<>();
        for (CodexEntry entry : entries) {
            // A registered category with visible entries is always in placed, so only entries
            // whose category is not registered end up here. For example, with only "arts"
            // registered, an entry in "misc" is listed under the "other" heading after every
            // registered category.
            if (!placed.contains(entry.getCategory())) orphans.add(entry);
        }
        if (!orphans.isEmpty()) {
            i = appendHeading(commandBuilder, i, Text.of("server.customUI.cultivation.codex.category.other"), headingDocument);
            // The returned position is not needed because nothing is appended after the orphans.
            appendEntries(commandBuilder, eventBuilder, i, orphans, open, entryDocument);
        }
    }

    private int appendHeading(
            @Nonnull UICommandBuilder commandBuilder,
            int i,
            @Nonnull Message label,
            @Nonnull String headingDocument) {
        // The selector is built from i before the append, because the new heading becomes child i
        // of the cleared container.
        String selector = INDEX + "[" + i + "]";
        commandBuilder.append(INDEX, headingDocument);
        commandBuilder.set(selector + " #Label.TextSpans", label);
        return i + 1;
    }

    private int appendEntries(
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull UIEventBuilder eventBuilder,
            int i,
            @Nonnull List<CodexEntry> entries,
            @Nullable CodexEntry open,
            @Nonnull String entryDocument) {
        for (CodexEntry entry : entries) {
            // Captured before the increment: after one heading at 0, the first entry is INDEX[1],
            // and i comes back as 2.
            String selector = INDEX + "[" + i + "]";
            i++;

            commandBuilder.append(INDEX, entryDocument);
            UiText.setText(commandBuilder, selector + ".Text", safeTitle(entry));

            // The open row is matched by id, disabled, and given no binding, so clicking it sends
            // nothing; every other row sends its id under the Entry key, which handleDataEvent
            // reads.
            if (open != null && open.getId().equals(entry.getId())) {
                commandBuilder.set(selector + ".Disabled", true);
            } else {
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector,
                        EventData.of(CodexEventData.KEY_ENTRY, entry.getId()));
            }
        }
        return i;
    }


    private void buildArticle(
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nullable CodexEntry entry,
            @Nullable CultivationPalette palette) {

        commandBuilder.clear(BODY);

        // entry is null only when the player can see no entries at all.
        if (entry == null) {
            commandBuilder.set("#ArticleTitle.TextSpans", Text.of("server.customUI.cultivation.codex.empty.title"));
            commandBuilder.set("#ArticleSummary.TextSpans", Text.of("server.customUI.cultivation.codex.empty.summary"));
            return;
        }

        commandBuilder.set("#ArticleTitle.TextSpans", safeTitle(entry));
        commandBuilder.set("#ArticleSummary.TextSpans", safeSummary(entry));

        // The entry writes its body into the page. If it throws, the blocks written before the throw
        // are still shown, followed by an error note.
        CodexPage page = new CodexPage(store, ref, playerRef);
        boolean broken = false;

        try {
            entry.writeBody(page);
        } catch (Throwable t) {
            broken = true;
            Cultivation.LOGGER.atWarning().withCause(t)
                    .log("Codex entry '%s' threw while writing its body - showing what it managed.", entry.getId());
        }

        // Article positions start from zero again because BODY was just cleared; this counter is
        // separate from the index counter.
        int i = 0;
        for (CodexPage.Block block : page.getBlocks()) {
            i = appendBlock(commandBuilder, i, block, palette);
        }

        // The note goes at position i, after every block that was written.
        if (broken) {
            String note = CultivationAPI.document(palette, NOTE_PATH);
            appendSimple(commandBuilder, i, note, Text.of("server.customUI.cultivation.codex.entryError"));
        }
    }

    /**
     * Appends one body block and returns the next free position. Single-row cases return i + 1,
     * RECIPE can add several rows, and an unhandled type adds nothing and returns i unchanged so
     * later selectors stay aligned.
     */
    private int appendBlock(
            @Nonnull UICommandBuilder commandBuilder,
            int i,
            @Nonnull CodexPage.Block block,
            @Nullable CultivationPalette palette) {

        switch (block.type()) {
            case HEADING:
                appendSimple(commandBuilder, i,
                        CultivationAPI.document(palette, HEADING_PATH), block.primary());
                return i + 1;

            case PARAGRAPH:
                appendSimple(commandBuilder, i,
                        CultivationAPI.document(palette, PARAGRAPH_PATH), block.primary());
                return i + 1;

            case NOTE:
                appendSimple(commandBuilder, i,
                        CultivationAPI.document(palette, NOTE_PATH), block.primary());
                return i + 1;

            case STAT: {
                String selector = BODY + "[" + i + "]";
                commandBuilder.append(BODY, CultivationAPI.document(palette, STAT_PATH));
                // A null label or value leaves that part of the template as it is.
                if (block.primary() != null) commandBuilder.set(selector + " #Label.TextSpans", block.primary());
                if (block.secondary() != null) commandBuilder.set(selector + " #Value.TextSpans", block.secondary());
                return i + 1;
            }

            case DIVIDER: {
                commandBuilder.append(BODY, CultivationAPI.document(palette, DIVIDER_PATH));
                return i + 1;
            }

            case RECIPE:
                return appendRecipe(commandBuilder, i, block.data(), palette);

            default:
                return i;
        }
    }

    /**
     * appendSimple does not advance the position; callers add one themselves.
     */
    private void appendSimple(
            @Nonnull UICommandBuilder commandBuilder,
            int i,
            @Nonnull String documentPath,
            @Nullable Message text) {

        commandBuilder.append(BODY, documentPath);
        if (text != null) commandBuilder.set(BODY + "[" + i + "] #Label.TextSpans", text);
    }


    private int appendRecipe(
            @Nonnull UICommandBuilder commandBuilder,
            int i,
            @Nullable String itemId,
            @Nullable CultivationPalette palette) {

        // A recipe block without an item id adds no row and uses no position.
        if (itemId == null) return i;

        // The recipe is looked up by the item id plus the suffix, so an item "Foo" looks up
        // "Foo_Recipe_Generated_0".
        CraftingRecipe recipe = CraftingRecipe.getAssetMap().getAsset(itemId + INLINE_RECIPE_SUFFIX);

        // A missing recipe or one with no inputs becomes a single note row naming the item.
        if (recipe == null || recipe.getInput() == null || recipe.getInput().length == 0) {
            // No ingredients to show: say so instead of listing nothing.
            appendSimple(commandBuilder, i,
                    CultivationAPI.document(palette, NOTE_PATH),
                    Text.of("server.customUI.cultivation.codex.noRecipe").param("item", itemName(itemId)));
            return i + 1;
        }

        String outputRowDocument = CultivationAPI.document(palette, RECIPE_OUTPUT_ROW_PATH);
        String inputRowDocument = CultivationAPI.document(palette, RECIPE_ROW_PATH);

        // The output count comes from the primary output's quantity, or 1 when the recipe has no
        // primary output.
        int primary = recipe.getPrimaryOutput() != null ? recipe.getPrimaryOutput().getQuantity() : 1;
        // The output row comes first, then one row per input. With two inputs starting at i = 3,
        // the rows fill 3, 4 and 5 and the method returns 6.
        appendRecipeRow(commandBuilder, i, itemId, itemName(itemId),
                Text.of("server.customUI.cultivation.codex.recipeMakes").param("count", primary),
                outputRowDocument);
        i++;

        for (MaterialQuantity input : recipe.getInput()) {
            // Null inputs are skipped without using a position.
            if (input == null) continue;

            String inputId = input.getItemId();
            // Inputs without an item id are described by their resource type, or as any material.
            Message name = inputId != null ? itemName(inputId) : genericInputName(input);

            appendRecipeRow(commandBuilder, i, inputId, name,
                    Text.of("server.customUI.cultivation.codex.recipeNeeds").param("count", input.getQuantity()),
                    inputRowDocument);
            i++;
        }

        return i;
    }

    private void appendRecipeRow(
            @Nonnull UICommandBuilder commandBuilder,
            int i,
            @Nullable String itemId,
            @Nonnull Message name,
            @Nonnull Message quantity,
            @Nonnull String rowDocument) {

        String selector = BODY + "[" + i + "]";
        commandBuilder.append(BODY, rowDocument);
        // Only rows with an item id get an icon; generic inputs keep the template icon.
        if (itemId != null) commandBuilder.set(selector + " #Icon.ItemId", itemId);
        commandBuilder.set(selector + " #Name.TextSpans", name);
        commandBuilder.set(selector + " #Quantity.TextSpans", quantity);
    }

    @Nonnull
    private static Message itemName(@Nonnull String itemId) {
        // Falls back to the raw id when the item asset is unknown
        Item item = Item.getAssetMap().getAsset(itemId);
        // An unknown item id is shown as the raw id.
        return item != null ? item.getTranslationMessage() : Message.raw(itemId);
    }

    @Nonnull
    private static Message genericInputName(@Nonnull MaterialQuantity input) {
        String resourceType = input.getResourceTypeId();
        // Names a resource-type input with its type id when it has one, and otherwise uses the
        // generic any-material text.
        return resourceType != null
                ? Text.of("server.customUI.cultivation.codex.recipeAnyOf").param("type", resourceType)
                : Text.of("server.customUI.cultivation.codex.recipeAnyMaterial");
    }

    @Nonnull
    private static List<CodexEntry> visibleEntries(@Nonnull PlayerRef playerRef) {
        // Keeps registry order, which sets the order of entries within each index group.
        List<CodexEntry> result = new ArrayList<>();
        // Entries that throw while deciding visibility are hidden.
        for (CodexEntry entry : CultivationAPI.getCodexEntries()) {
            try {
                if (entry.isVisibleTo(playerRef)) result.add(entry);
            } catch (Throwable t) {
                Cultivation.LOGGER.atWarning().withCause(t)
                        .log("Codex entry '%s' threw while deciding whether to show itself - hiding it.", entry.getId());
            }
        }
        return result;
    }

    @Nonnull
    private static List<CodexEntry> entriesIn(@Nonnull List<CodexEntry> entries, @Nonnull String categoryId) {
        // Keeps the input order; category ids must match exactly.
        List<CodexEntry> result = new ArrayList<>();
        for (CodexEntry entry : entries) {
            if (entry.getCategory().equals(categoryId)) result.add(entry);
        }
        return result;
    }

    @Nullable
    private static CodexEntry findEntry(@Nonnull List<CodexEntry> entries, @Nonnull String id) {
        // Returns the first entry with the id, or null when none is visible.
        for (CodexEntry entry : entries) {
            if (entry.getId().equals(id)) return entry;
        }
        return null;
    }

    @Nonnull
    private static Message safeTitle(@Nonnull CodexEntry entry) {
        // Used for both index rows and the article title; a throwing getTitle falls back to the
        // entry id.
        try {
            return entry.getTitle();
        } catch (Throwable t) {
            return Message.raw(entry.getId());
        }
    }

    @Nonnull
    private static Message safeSummary(@Nonnull CodexEntry entry) {
        // A throwing getSummary shows an empty raw message instead of failing the page.
        try {
            return entry.getSummary();
        } catch (Throwable t) {
            return Message.raw("");
        }
    }

    /**
     * Payload decoded from client events by CODEC. Entry is bound by the index rows through
     * KEY_ENTRY; Nav is not bound in this class, and handleDataEvent passes it to
     * CultivationNav.open.
     */
    public static class CodexEventData {
        static final String KEY_ENTRY = "Entry";

        public static final BuilderCodec<CodexEventData> CODEC = BuilderCodec.builder(
                        CodexEventData.class,
                        CodexEventData::new
                )
                .addField(new KeyedCodec<>(KEY_ENTRY, Codec.STRING),
                        (data, s) -> data.entry = s, data -> data.entry)
                .addField(new KeyedCodec<>("Nav", Codec.STRING),
                        (data, s) -> data.nav = s, data -> data.nav)
                .build();

        /**
         * handleDataEvent treats a null field as absent.
         */
        private String entry;
        private String nav;

    }
}
