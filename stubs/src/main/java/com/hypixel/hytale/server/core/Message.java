// Stand-in for the Hytale server's chat/UI text: raw text or a translation key with parameters, rendered in English.
package com.hypixel.hytale.server.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Message {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_.-]+)}");

    @Nullable
    private final String rawText;
    @Nullable
    private final String messageId;
    private final Map<String, Object> params = new LinkedHashMap<>();
    private final List<Message> children = new ArrayList<>();
    @Nullable
    private String color;
    private boolean bold;
    @Nullable
    private String link;

    private Message(@Nullable String rawText, @Nullable String messageId) {
        this.rawText = rawText;
        this.messageId = messageId;
    }

    @Nonnull
    public static Message raw(@Nonnull String text) {
        return new Message(text, null);
    }

    @Nonnull
    public static Message translation(@Nonnull String key) {
        return new Message(null, key);
    }

    @Nonnull
    public static Message empty() {
        return new Message("", null);
    }

    @Nonnull
    public static Message join(@Nonnull Message... parts) {
        Message joined = new Message(null, null);
        for (Message part : parts) {
            if (part != null) joined.children.add(part);
        }
        return joined;
    }

    @Nonnull
    public Message param(@Nonnull String name, @Nullable String value) {
        params.put(name, value == null ? "" : value);
        return this;
    }

    @Nonnull
    public Message param(@Nonnull String name, @Nullable Message value) {
        params.put(name, value == null ? "" : value);
        return this;
    }

    @Nonnull
    public Message param(@Nonnull String name, int value) {
        params.put(name, value);
        return this;
    }

    @Nonnull
    public Message color(@Nonnull String color) {
        this.color = color;
        return this;
    }

    @Nonnull
    public Message bold(boolean bold) {
        this.bold = bold;
        return this;
    }

    @Nonnull
    public Message link(@Nonnull String url) {
        this.link = url;
        return this;
    }

    /** The text of a raw message; null for a translation or joined message. */
    @Nullable
    public String getRawText() {
        return rawText;
    }

    /** The rendered English text: translations resolved, parameters filled, children appended, a link shown after its text. */
    @Nonnull
    public String toPlainString() {
        StringBuilder out = new StringBuilder();
        if (rawText != null) {
            out.append(rawText);
        } else if (messageId != null) {
            out.append(renderTranslation());
        }
        for (Message child : children) {
            out.append(child.toPlainString());
        }
        if (link != null && out.indexOf(link) < 0) {
            out.append(" (").append(link).append(')');
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return toPlainString();
    }

    private String renderTranslation() {
        String template = Languages.ENGLISH.get(messageId);
        if (template == null) {
            if (params.isEmpty()) return messageId;
            StringBuilder out = new StringBuilder(messageId).append(" [");
            boolean first = true;
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (!first) out.append(", ");
                first = false;
                out.append(entry.getKey()).append('=').append(renderParam(entry.getValue()));
            }
            return out.append(']').toString();
        }
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            String value = params.containsKey(name) ? renderParam(params.get(name)) : matcher.group();
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static String renderParam(Object value) {
        return value instanceof Message message ? message.toPlainString() : String.valueOf(value);
    }

    /** The English language files: every Server/Languages/en-US/*.lang on the classpath, the file name being the key prefix. */
    private static final class Languages {

        private static final String DIRECTORY = "Server/Languages/en-US";
        static final Map<String, String> ENGLISH = load();

        private static Map<String, String> load() {
            Map<String, String> lines = new HashMap<>();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = Message.class.getClassLoader();
            try {
                Enumeration<URL> roots = loader.getResources(DIRECTORY);
                while (roots.hasMoreElements()) {
                    URL root = roots.nextElement();
                    if ("file".equals(root.getProtocol())) {
                        readDirectory(Paths.get(root.toURI()), lines);
                    } else if ("jar".equals(root.getProtocol())) {
                        readJar(root, lines);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Could not read the language files", e);
            }
            return Collections.unmodifiableMap(lines);
        }

        private static void readDirectory(Path dir, Map<String, String> lines) throws IOException {
            List<Path> files = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.lang")) {
                stream.forEach(files::add);
            }
            Collections.sort(files);
            for (Path file : files) {
                try (InputStream in = Files.newInputStream(file)) {
                    read(prefixOf(file.getFileName().toString()), in, lines);
                }
            }
        }

        private static void readJar(URL root, Map<String, String> lines) throws IOException {
            JarURLConnection connection = (JarURLConnection) root.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                List<JarEntry> entries = new ArrayList<>();
                for (JarEntry entry : Collections.list(jar.entries())) {
                    String name = entry.getName();
                    if (name.startsWith(DIRECTORY + "/") && name.endsWith(".lang")
                            && name.indexOf('/', DIRECTORY.length() + 1) < 0) {
                        entries.add(entry);
                    }
                }
                entries.sort((a, b) -> a.getName().compareTo(b.getName()));
                for (JarEntry entry : entries) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        read(prefixOf(entry.getName().substring(DIRECTORY.length() + 1)), in, lines);
                    }
                }
            }
        }

        private static String prefixOf(String fileName) {
            return fileName.substring(0, fileName.length() - ".lang".length());
        }

        private static void read(String prefix, InputStream in, Map<String, String> lines) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.strip();
                if (trimmed.startsWith("\uFEFF")) trimmed = trimmed.substring(1).strip();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
                int eq = trimmed.indexOf('=');
                if (eq <= 0) continue;
                String key = prefix + "." + trimmed.substring(0, eq).strip();
                String text = trimmed.substring(eq + 1).strip().replace("\\n", "\n");
                lines.putIfAbsent(key, text);
            }
        }
    }
}
