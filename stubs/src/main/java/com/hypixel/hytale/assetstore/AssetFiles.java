// Stand-in for the Hytale asset loader: reads the JSON asset files under a folder of the class path.
package com.hypixel.hytale.assetstore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

public final class AssetFiles {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Where the host's own (vanilla) assets sit on the class path. */
    public static final String HOST_ROOT = "com/hypixel/hytale/assets/";

    private AssetFiles() {
    }

    /** Every JSON object under {@code folder} (any depth), the host's own first, then the plugins'. */
    @Nonnull
    public static List<JsonObject> load(@Nonnull String folder) {
        List<JsonObject> objects = new ArrayList<>();
        ClassLoader loader = AssetFiles.class.getClassLoader();
        for (String root : new String[]{HOST_ROOT + folder, folder}) {
            for (String path : list(loader, root)) {
                try (InputStream in = loader.getResourceAsStream(path)) {
                    if (in == null) continue;
                    JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    if (json.isJsonObject()) {
                        objects.add(json.getAsJsonObject());
                    } else {
                        LOGGER.atWarning().log("Asset %s is not a JSON object", path);
                    }
                } catch (IOException | RuntimeException e) {
                    LOGGER.atWarning().log("Cannot read asset %s: %s", path, e.getMessage());
                }
            }
        }
        return objects;
    }

    /** The resource paths of the .json files under {@code root}, sorted. */
    private static List<String> list(ClassLoader loader, String root) {
        TreeSet<String> paths = new TreeSet<>();
        try {
            Enumeration<URL> urls = loader.getResources(root);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    Path dir = Path.of(url.toURI());
                    try (Stream<Path> walk = Files.walk(dir)) {
                        walk.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".json"))
                                .forEach(p -> paths.add(root + "/" + dir.relativize(p).toString().replace('\\', '/')));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            String name = entries.nextElement().getName();
                            if (name.startsWith(root + "/") && name.endsWith(".json")) paths.add(name);
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            LOGGER.atWarning().log("Cannot list assets under %s: %s", root, e.getMessage());
        }
        return new ArrayList<>(paths);
    }
}
