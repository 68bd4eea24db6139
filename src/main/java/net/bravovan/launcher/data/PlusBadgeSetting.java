/*
 * Persists one "show" flag for the Velo+ badge in plus-badge.json. show returns true when the file
 * is absent, when the key is absent, or on any read or parse error.
 */
package net.bravovan.launcher.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Whether the Velo+ badge shows - persisted, shown by default. */
public final class PlusBadgeSetting {
    private PlusBadgeSetting() {}

    private static Path file() { return VeloPaths.config().resolve("plus-badge.json"); }

    public static boolean show() {
        try {
            if (!Files.exists(file())) return true;
            JsonObject json = JsonParser.parseString(Files.readString(file(), StandardCharsets.UTF_8)).getAsJsonObject();
            return !json.has("show") || json.get("show").getAsBoolean();
        } catch (IOException | RuntimeException ignored) { return true; }
    }

    public static void set(boolean show) {
        try {
            Files.createDirectories(file().getParent());
            // The whole file is rewritten, with the boolean placed straight into the JSON text,
            // e.g. set(false) writes a "show" of false.
            Files.writeString(file(), "{\n  \"show\": " + show + "\n}", StandardCharsets.UTF_8);
        } catch (IOException ignored) {}
    }
}
