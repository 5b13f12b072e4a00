package plugin.siren.race;

import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import plugin.siren.PluginTestBase;

/** Shared set-up for this area's tests: config files written before boot, and the max health a player has. */
abstract class AreaTestBase extends PluginTestBase {

    /** Writes a config file of the plugin (path under its data folder, e.g. "Cultivation/X.json") before boot. */
    static void writeConfig(String path, String json) {
        try {
            Field field = PluginTestBase.class.getDeclaredField("dataDir");
            field.setAccessible(true);
            Path file = ((Path) field.get(null)).resolve("mods/Siren_Cultivation").resolve(path);
            Files.createDirectories(file.getParent());
            Files.writeString(file, json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static float maxHealth(String player) {
        return component(player, EntityStatMap.getComponentType()).get(DefaultEntityStatTypes.getHealth()).getMax();
    }
}
