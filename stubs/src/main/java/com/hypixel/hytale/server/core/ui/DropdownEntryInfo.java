// Stand-in for the Hytale server's dropdown entry: a label and the value a dropdown reports when it is picked.
package com.hypixel.hytale.server.core.ui;

import javax.annotation.Nonnull;

public final class DropdownEntryInfo {

    private final LocalizableString label;
    private final String value;

    public DropdownEntryInfo(@Nonnull LocalizableString label, @Nonnull String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        return label + " (" + value + ")";
    }
}
