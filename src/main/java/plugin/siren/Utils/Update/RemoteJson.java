package plugin.siren.Utils.Update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Fetches a remote JSON document for the build checks using {@link HttpURLConnection} and Gson.
 */
final class RemoteJson {

    /**
     * Used for both the connect timeout and the read timeout. Each wait is bounded separately, not
     * the request as a whole.
     */
    private static final int TIMEOUT_MILLIS = 10_000;

    /** Upper bound on the response body read. */
    private static final int MAX_BODY_BYTES = 256 * 1024;

    private RemoteJson() {}

    /** The document at {@code url} as a JSON object, or {@code null} if it cannot be fetched or is not one. */
    @Nullable
    static JsonObject getObject(@Nonnull String url) {
        String body = getBody(url);
        if (body == null) {
            return null;
        }
        try {
            JsonElement parsed = JsonParser.parseString(body);
            // Valid JSON that is an array or a primitive is also rejected.
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (Exception exception) {
            return null;
        }
    }

    /** The response body at {@code url}, or {@code null} on any failure. */
    @Nullable
    private static String getBody(@Nonnull String url) {
        HttpURLConnection http = null;
        try {
            URL target = URI.create(url).toURL();
            http = (HttpURLConnection) target.openConnection();
            http.setRequestMethod("GET");
            http.setConnectTimeout(TIMEOUT_MILLIS);
            http.setReadTimeout(TIMEOUT_MILLIS);
            http.setRequestProperty("Accept", "application/json");
            // Identify the client to the server.
            http.setRequestProperty(
                    "User-Agent", "Cultivation/" + Cultivation.getVersion() + " (+https://modsite.example)");

            int code = http.getResponseCode();
            // Any status outside 200-299 gives null, including a redirect the connection did not
            // follow.
            if (code < 200 || code >= 300) {
                return null;
            }

            try (InputStream in = http.getInputStream()) {
                // At most 256 KiB is read. A longer body is cut off, and the truncated text
                // usually fails to parse, so getObject returns null.
                byte[] bytes = in.readNBytes(MAX_BODY_BYTES);
                return new String(bytes, StandardCharsets.UTF_8);
            }
        } catch (Exception exception) {
            return null;
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }
}
