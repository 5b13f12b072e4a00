// Stand-in for the Hytale server's UI anchor: the size and edge offsets that place an element.
package com.hypixel.hytale.server.core.ui;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class Anchor {

    @Nullable
    private Value<Integer> width;
    @Nullable
    private Value<Integer> height;
    @Nullable
    private Value<Integer> top;
    @Nullable
    private Value<Integer> bottom;
    @Nullable
    private Value<Integer> left;
    @Nullable
    private Value<Integer> right;

    public Anchor() {
    }

    public void setWidth(@Nullable Value<Integer> width) {
        this.width = width;
    }

    public void setHeight(@Nullable Value<Integer> height) {
        this.height = height;
    }

    public void setTop(@Nullable Value<Integer> top) {
        this.top = top;
    }

    public void setBottom(@Nullable Value<Integer> bottom) {
        this.bottom = bottom;
    }

    public void setLeft(@Nullable Value<Integer> left) {
        this.left = left;
    }

    public void setRight(@Nullable Value<Integer> right) {
        this.right = right;
    }

    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        if (width != null) parts.add("width=" + width);
        if (height != null) parts.add("height=" + height);
        if (top != null) parts.add("top=" + top);
        if (bottom != null) parts.add("bottom=" + bottom);
        if (left != null) parts.add("left=" + left);
        if (right != null) parts.add("right=" + right);
        return "Anchor{" + String.join(", ", parts) + "}";
    }
}
