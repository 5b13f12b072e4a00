/*
 * Builds one ItemDisplay metadata entry for an item stack from its life-bound and refinement
 * metadata. refresh reads both modifiers once and hands the same pair to buildName and
 * buildDescription, so the name and description always reflect the same state. The name is the
 * item's own name, with an element prefix when the item is refined and a life-bound suffix when it
 * is bound. The description joins the refinement line and the life-bound line, in that order.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.metadata.ItemDisplayMetadata;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.LifeBound.LifeBoundMetadata;
import plugin.siren.Utils.Refinement.RefinementManager;
import plugin.siren.Utils.Refinement.RefinementMetadata;

/** Composes the single derived ItemDisplay state for Cultivation item modifiers. */
public final class ItemDisplayComposer {

    private ItemDisplayComposer() {}

    /** Rebuild the item's display name/description from installed Cultivation modifiers. */
    @Nonnull
    public static ItemStack refresh(@Nonnull ItemStack stack) {
        LifeBoundMetadata lifeBound = LifeBoundManager.readMetadata(stack);
        RefinementMetadata refinement = RefinementManager.readMetadata(stack);
        // With neither modifier present, the ItemDisplay key is given null rather than a built
        // display, so no composed name or description is written.
        if (lifeBound == null && refinement == null) return stack.withMetadata("ItemDisplay", ItemDisplayMetadata.CODEC, null);
        ItemDisplayMetadata display = new ItemDisplayMetadata();
        display.setName(buildName(stack, lifeBound, refinement));
        display.setDescription(buildDescription(stack, lifeBound, refinement));
        return stack.withMetadata("ItemDisplay", ItemDisplayMetadata.CODEC, display);
    }

    @Nonnull
    private static Message buildName(
            @Nonnull ItemStack stack,
            @Nullable LifeBoundMetadata lifeBound,
            @Nullable RefinementMetadata refinement
    ) {
        // Falls back to the raw item id as the name when the stack has no resolved item.
        Message name = stack.getItem() == null ? Message.raw(stack.getItemId()) : stack.getItem().getTranslationMessage();
        DaoElement element = refinement == null ? null : refinement.getElement();
        // The prefix needs both an element and a positive tier; a refinement at tier 0, or one
        // with no element, leaves the plain name.
        if (element != null && refinement.getTier() > 0) {
            name = Message.join(
                    Text.of("server.cultivation.refinement.namePrefix")
                            .param("element", Text.of(element.getTranslationKey())),
                    Message.raw(" "),
                    name
            );
        }
        // The suffix is joined after any prefix, giving "prefix name suffix" when both modifiers
        // are present.
        if (lifeBound != null) {
            name = Message.join(name, Message.raw(" "), LifeBoundManager.buildNameSuffix(lifeBound));
        }
        return name;
    }

    @Nonnull
    private static Message buildDescription(
            @Nonnull ItemStack stack,
            @Nullable LifeBoundMetadata lifeBound,
            @Nullable RefinementMetadata refinement
    ) {
        Message refinementLine = null;
        DaoElement element = refinement == null ? null : refinement.getElement();
        // Uses the same element-and-tier gate as buildName, so the prefix and the refinement line
        // always appear together.
        if (element != null && refinement.getTier() > 0) {
            refinementLine = Text.of("server.cultivation.refinement.description")
                    .param("element", Text.of(element.getTranslationKey()))
                    .param("tier", RefinementManager.getTierNumeral(refinement.getTier()))
                    .param("percent", String.valueOf(Math.round(
                            RefinementManager.getDamageBonusPercent(refinement.getTier()))));
        }
        Message lifeBoundLine = lifeBound == null ? null : LifeBoundManager.buildDescription(stack, lifeBound);
        // With no refinement line, returns the life-bound line, or an empty raw message if that is
        // missing too.
        if (refinementLine == null) return lifeBoundLine == null ? Message.raw("") : lifeBoundLine;
        if (lifeBoundLine == null) return refinementLine;
        // When both lines exist, they are joined with a single space, refinement first.
        return Message.join(refinementLine, Message.raw(" "), lifeBoundLine);
    }
}
