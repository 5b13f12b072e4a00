/*
 * Describes one editable admin setting: a key, a label, an optional tooltip, and a kind that picks
 * which getter and setter pair applies. Every value accessor has a do-nothing default, so
 * implementors override only the pair for their kind.
 */
package plugin.siren.API;

import com.hypixel.hytale.server.core.Message;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface AdminConfigField {

    @Nonnull String getKey();
    @Nonnull Message getLabel();
    @Nonnull default Kind getKind() { return Kind.NUMBER; }
    @Nullable default String getTooltip() { return null; }
    default double get() { return 0.0; }
    /**
     * With this no-op default, a field that does not override set silently drops writes.
     */
    default void set(double value) {}

    default boolean getBoolean() { return false; }
    default void setBoolean(boolean value) {}
    @Nonnull default String getText() { return ""; }
    default void setText(@Nonnull String value) {}

    @Nonnull
    default List<AdminConfigChoice> getChoices() { return List.of(); }

    enum Kind {
        NUMBER,
        INT,
        BOOLEAN,
        CHOICE,
        TEXT,
    }
}
