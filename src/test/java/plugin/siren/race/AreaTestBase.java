package plugin.siren.race;

import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;

import plugin.siren.PluginTestBase;

/** The max health a player has, shared by this area's tests. */
abstract class AreaTestBase extends PluginTestBase {

    /**
     * This is the maximum health, not current health, so it shows flat bonuses from skills, races
     * and realms.
     */
    static float maxHealth(String player) {
        return component(player, EntityStatMap.getComponentType()).get(DefaultEntityStatTypes.getHealth()).getMax();
    }
}
