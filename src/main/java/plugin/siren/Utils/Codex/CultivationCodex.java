package plugin.siren.Utils.Codex;

import java.util.List;

import plugin.siren.API.CodexCategory;
import plugin.siren.API.CultivationAPI;

/**
 * Registers the cultivation codex into {@link CultivationAPI}.
 *
 * <p>The codex is split into four classes, one per category: {@link CodexPathEntries}, {@link
 * CodexSelfEntries}, {@link CodexWorldEntries} (spirit veins, spirit sense, formations, dwelling,
 * sects, wars and duels) and {@link CodexCraftEntries}. This orchestrator owns the four {@link
 * CultivationCodex#CATEGORIES categories} and runs each class's registrations.
 */
public final class CultivationCodex {

    /** Codex categories, with their translation keys and sort orders. */
    private static final List<CodexCategory> CATEGORIES = List.of(
        CodexCategory.of("path", "server.customUI.cultivation.codex.category.path", 100),
        CodexCategory.of("self", "server.customUI.cultivation.codex.category.self", 200),
        CodexCategory.of("world", "server.customUI.cultivation.codex.category.world", 300),
        CodexCategory.of("craft", "server.customUI.cultivation.codex.category.craft", 400)
    );

    /**
     * This class holds only static registration logic and is never instantiated.
     */
    private CultivationCodex() {
    }

    /** Register every cultivation category and entry. */
    public static void registerBuiltins() {
        // Categories are registered before any entries, so the ids the entries use ("world" and
        // the rest) already exist when the entries reference them.
        for (CodexCategory category : CATEGORIES) {
            CultivationAPI.registerCodexCategory(category);
        }
        // Each class registers its entries with its own sortOrder values, so the order of these
        // calls does not decide where entries appear.
        CodexPathEntries.register();
        CodexSelfEntries.register();
        CodexWorldEntries.register();
        CodexCraftEntries.register();
    }
}
