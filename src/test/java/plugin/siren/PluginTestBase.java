package plugin.siren;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.console.Console;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Boots the plugin in the stand-in server, the way the console start does, once per test class (each test class
 * runs in its own JVM, so the plugin's static state starts fresh), and acts as the players through console lines.
 */
public abstract class PluginTestBase {

    @TempDir
    protected static Path dataDir;

    protected static Console server;

    /**
     * Boots the server over this class's data folder; options as the console start takes them. The plugin's own update
     * check names a host this machine does not reach, so it is switched off unless the test wrote UpdateConfig itself.
     */
    protected static Console boot(String... options) {
        // Writes the disabled default only when the file is absent, so a test that wrote its own
        // UpdateConfig before booting keeps it. restart() comes through here too, and by then the
        // file already exists.
        if (!Files.exists(configFile("UpdateConfig.json"))) writeConfig("UpdateConfig.json", "{\"Update-Check-Enabled\": false}");
        server = Console.start(dataDir, options);
        return server;
    }

    /** Writes a config file of the plugin (a path under its folder, e.g. "Arts/DaoConfig.json"), read at the next boot. */
    protected static void writeConfig(String path, String json) {
        try {
            Path file = configFile(path);
            Files.createDirectories(file.getParent());
            Files.writeString(file, json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path configFile(String path) {
        // Config paths are under the plugin's folder in the data folder: "Arts/DaoConfig.json"
        // becomes dataDir/mods/Siren_Cultivation/Arts/DaoConfig.json.
        return dataDir.resolve("mods/Siren_Cultivation").resolve(path);
    }

    /** Stops the server (the plugin saves its data) and boots it again over the same data folder. */
    protected static Console restart(String... options) {
        // Quit first so the plugin writes its data to dataDir before the new server reads it back.
        server.quit();
        return boot(options);
    }

    @AfterAll
    static void stop() {
        // A class whose boot never ran or failed has no server to quit. Clearing the field stops a
        // second call from quitting it twice.
        if (server != null) {
            server.quit();
            server = null;
        }
    }

    /** Runs the lines as typed at the console and returns what was printed meanwhile. */
    protected static String run(String... lines) {
        return server.run(lines);
    }

    /** The named online player's component of that type, or null. */
    protected static <T extends Component<EntityStore>> T component(String player, ComponentType<EntityStore, T> type) {
        return server.store().getComponent(server.player(player).getReference(), type);
    }
}
