package plugin.siren.ECS;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;

import javax.annotation.Nullable;

/**
 * The screen corner a HUD panel is anchored to. toAnchor() turns it into pixel offsets.
 */
public enum HudPosition {
    TOP_LEFT("Top-Left"),
    TOP_RIGHT("Top-Right"),
    BOTTOM_LEFT("Bottom-Left"),
    BOTTOM_RIGHT("Bottom-Right");

    /** Default pixel gap from the corner the HUD is anchored to. */
    private static final int MARGIN = 20;

    /** Default panel width in pixels. */
    private static final int WIDTH = 360;

    /** Heights used by the HUD layouts so anchors can be sized precisely. */
    public static final int BASE_HEIGHT = 68;
    public static final int BLOCK_HEIGHT = 34;
    public static final int TIGHT_LINE_HEIGHT = 17;
    public static final int LINE_HEIGHT = 21;
    public static final int SENSE_PRECISE_HEIGHT = 30;

    /** Human-friendly label. */
    private final String displayName;

    HudPosition(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Build a pixel-positioned Anchor for the given HUD panel height + arbitrary (dx, dy). */
    public Anchor toAnchor(int height, int dx, int dy) {
        Anchor anchor = new Anchor();
        anchor.setWidth(Value.of(WIDTH));
        anchor.setHeight(Value.of(height));
        // Offsets are measured inward from the anchored edges. For example, TOP_RIGHT with dx 40
        // sets the right offset to 60, so the panel moves left.
        final int leftRight = MARGIN + dx;
        final int topBottom = MARGIN + dy;
        // There is no default branch, so a new constant without its own case yields an anchor with
        // only width and height.
        switch (this) {
            case TOP_LEFT -> {
                anchor.setTop(Value.of(topBottom));
                anchor.setLeft(Value.of(leftRight));
            }
            case TOP_RIGHT -> {
                anchor.setTop(Value.of(topBottom));
                anchor.setRight(Value.of(leftRight));
            }
            case BOTTOM_LEFT -> {
                anchor.setBottom(Value.of(topBottom));
                anchor.setLeft(Value.of(leftRight));
            }
            case BOTTOM_RIGHT -> {
                anchor.setBottom(Value.of(topBottom));
                anchor.setRight(Value.of(leftRight));
            }
        }
        return anchor;
    }

    /** Convenience overload for callers that don't need nudge support. */
    public Anchor toAnchor(int height) {
        return toAnchor(height, 0, 0);
    }

    /** @return true if the panel grows upward (anchor is the BOTTOM edge). */
    public boolean isBottomAnchored() {
        return this == BOTTOM_LEFT || this == BOTTOM_RIGHT;
    }

    /** Maximum per-axis offset (px) the nudge buttons will accept. */
    public static final int MAX_OFFSET = 400;
    /** Step size (px) for a single nudge click. */
    public static final int NUDGE_STEP = 20;

    /** Clamps a per-axis offset to [-MARGIN, MAX_OFFSET]. */
    public static int clampOffset(int v) {
        // The lower bound -MARGIN allows an offset of at most 0, which lets the panel sit flush
        // with the edge but never past it. For example, -50 becomes -20 and 500 becomes 400.
        return Math.max(-MARGIN, Math.min(MAX_OFFSET, v));
    }

    /** Resolve a stored enum name back to a {@link HudPosition}, or {@code null} if unknown. */
    @Nullable
    public static HudPosition fromName(@Nullable String name) {
        // This matches constant names case-insensitively, so "top_left" resolves. Display names
        // such as "Top-Left" do not.
        if (name == null) return null;
        for (HudPosition p : values()) {
            if (p.name().equalsIgnoreCase(name)) return p;
        }
        return null;
    }
}
