package net.bravovan.launcher.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The stored OG badge flags: whether it is used, whether the account is eligible, and whether it was thanked. */
public final class OgBadgeSetting {
    private OgBadgeSetting() {}

    private static Path file() {
        return VeloPaths.config().resolve("og-badge.json");
    }

    private static JsonObject read() {
        try {
            if (Files.exists(file())) {
                return JsonParser.parseString(Files.readString(file(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (IOException | RuntimeException ignored) {}
        // A missing or unreadable file reads as an empty object, so every flag is false.
        return new JsonObject();
    }

    private static boolean flag(String key) {
        JsonObject json = read();
        return json.has(key) && json.get(key).getAsBoolean();
    }

    /**
     * Read-modify-write of one file; synchronized so two setters in this class don't drop each
     * other's flag.
     */
    private static synchronized void write(String key, boolean value) {
        JsonObject json = read();
        // all flags are written out, so setting one keeps the others
        json.addProperty("use", json.has("use") && json.get("use").getAsBoolean());
        json.addProperty("eligible", json.has("eligible") && json.get("eligible").getAsBoolean());
        json.addProperty("thanked", json.has("thanked") && json.get("thanked").getAsBoolean());
        json.addProperty(key, value);
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), json.toString(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {}
    }

    /** Whether the badge is used. Defaults off. */
    public static boolean use() { return flag("use"); }

    public static void setUse(boolean use) { write("use", use); }

    /** Whether the account may show the badge, stored apart from the "use" preference. */
    public static boolean eligible() { return flag("eligible"); }

    public static void setEligible(boolean eligible) {
        // No write when the stored value already matches.
        if (eligible() == eligible) {
            return;
        }
        write("eligible", eligible);
    }

    /** True once {@link #setThanked()} was called. */
    public static boolean thanked() { return flag("thanked"); }

    /**
     * Nothing here sets thanked back to false.
     */
    public static void setThanked() { write("thanked", true); }
}
