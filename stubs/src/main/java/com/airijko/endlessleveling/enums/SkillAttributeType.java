// Stand-in for Endless Leveling's skill attribute type (the attributes Cultivation hands bonuses to).
package com.airijko.endlessleveling.enums;

import javax.annotation.Nonnull;

public enum SkillAttributeType {
    LIFE_FORCE("life_force"),
    DEFENSE("defense");

    private final String configKey;

    SkillAttributeType(@Nonnull String configKey) {
        this.configKey = configKey;
    }

    @Nonnull
    public String getConfigKey() {
        return this.configKey;
    }
}
