package plugin.siren.API;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Text;

/**
 * The article a {@link CodexEntry} writes its body into: an ordered list of blocks (headings,
 * paragraphs, notes, labelled stats, dividers and crafting recipes), drawn by the Codex page. It
 * also gives the body the reader, for personalised lines.
 */
public final class CodexPage {

    /** What a block is drawn as. */
    public enum Type { HEADING, PARAGRAPH, NOTE, STAT, DIVIDER, RECIPE }

    /**
     * One block of the article: its text ({@code primary}; a stat's label) and a stat's value
     * ({@code secondary}); {@code data} is the item id of a recipe block.
     */
    public record Block(@Nonnull Type type, @Nullable Message primary, @Nullable Message secondary,
                        @Nullable String data) {}

    private final Store<EntityStore> store;
    private final Ref<EntityStore> ref;
    private final PlayerRef playerRef;
    private final List<Block> blocks = new ArrayList<>();

    public CodexPage(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef) {
        this.store = store;
        this.ref = ref;
        this.playerRef = playerRef;
    }

    /** The reader's store. */
    @Nonnull
    public ComponentAccessor<EntityStore> getAccessor() {
        return store;
    }

    /** The reader's entity. */
    @Nonnull
    public Ref<EntityStore> getRef() {
        return ref;
    }

    @Nonnull
    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    @Nonnull
    public CodexPage heading(@Nonnull String key) {
        return add(Type.HEADING, Text.of(key), null, null);
    }

    @Nonnull
    public CodexPage paragraph(@Nonnull String key) {
        return add(Type.PARAGRAPH, Text.of(key), null, null);
    }

    @Nonnull
    public CodexPage note(@Nonnull String key) {
        return note(Text.of(key));
    }

    @Nonnull
    public CodexPage note(@Nonnull Message message) {
        return add(Type.NOTE, message, null, null);
    }

    /** A note only when {@code condition} holds. */
    @Nonnull
    public CodexPage noteIf(boolean condition, @Nonnull String key) {
        return condition ? note(key) : this;
    }

    @Nonnull
    public CodexPage stat(@Nonnull String labelKey, @Nonnull Message value) {
        return add(Type.STAT, Text.of(labelKey), value, null);
    }

    @Nonnull
    public CodexPage stat(@Nonnull String labelKey, @Nonnull String value) {
        return stat(labelKey, Message.raw(value));
    }

    /** A numeric stat, formatted by {@link #formatNumber}. */
    @Nonnull
    public CodexPage stat(@Nonnull String labelKey, float value) {
        return stat(labelKey, formatNumber(value));
    }

    @Nonnull
    public CodexPage divider() {
        return add(Type.DIVIDER, null, null, null);
    }

    /** The crafting recipe of an item: what it makes and what it needs. */
    @Nonnull
    public CodexPage recipe(@Nonnull String itemId) {
        return add(Type.RECIPE, null, null, itemId);
    }

    @Nonnull
    public List<Block> getBlocks() {
        return Collections.unmodifiableList(blocks);
    }

    /** A number without trailing zeros: whole numbers plain, others to at most two decimals. */
    @Nonnull
    public static String formatNumber(float value) {
        if (value == Math.rint(value) && Math.abs(value) < 1.0e15f) {
            return Long.toString((long) value);
        }
        String text = String.format(Locale.ROOT, "%.2f", value);
        text = text.replaceAll("0+$", "");
        return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
    }

    /** A 0..1 fraction as a percentage, e.g. {@code 0.05} → {@code "5%"}. */
    @Nonnull
    public static String formatPercent(float fraction) {
        return formatNumber(fraction * 100.0f) + "%";
    }

    @Nonnull
    private CodexPage add(@Nonnull Type type, @Nullable Message primary, @Nullable Message secondary,
                          @Nullable String data) {
        blocks.add(new Block(type, primary, secondary, data));
        return this;
    }
}
