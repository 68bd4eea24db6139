/*
 * Reads and writes the custom name setting through a small JSON file under the account config.
 * style() and enabled() each reread the file, so they reflect the latest save, and save() rewrites
 * both keys together.
 */
package net.bravovan.launcher.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.bravovan.velo.client.namestyle.NameStyle;

/**
 * Persisted custom name config: {@code enabled} plus an encoded {@code style}
 * string. A missing or corrupt file means off with the default style.
 */
public final class NameStyleSetting {

  private NameStyleSetting() {
  }

  private static Path file() {
    return VeloPaths.accountConfig("name-style.json");
  }

  public static NameStyle style() {
    JsonObject json = read();
    // A style string that NameStyle.decode rejects with null falls back to the defaults, as a
    // missing key does.
    NameStyle parsed = json == null || !json.has("style") ? null : NameStyle.decode(json.get("style").getAsString());
    return parsed == null ? NameStyle.defaults() : parsed;
  }

  public static boolean enabled() {
    JsonObject json = read();
    // A missing file or missing enabled key reads as disabled.
    return json != null && json.has("enabled") && json.get("enabled").getAsBoolean();
  }

  public static void save(NameStyle style, boolean enabled) {
    JsonObject json = new JsonObject();
    json.addProperty("enabled", enabled);
    json.addProperty("style", style.encode());
    try {
      Files.createDirectories(file().getParent());
      // Writing to a sibling temp file and then moving it with ATOMIC_MOVE means a reader sees
      // either the old file or the new one, never a partial write.
      Path tmp = file().resolveSibling("name-style.json.tmp");
      Files.writeString(tmp, json.toString(), StandardCharsets.UTF_8);
      Files.move(tmp, file(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException ignored) {
      // Best-effort: a failed write leaves the previous file intact.
    }
  }

  private static JsonObject read() {
    try {
      if (!Files.exists(file()))
        return null;
      return JsonParser.parseString(Files.readString(file(), StandardCharsets.UTF_8)).getAsJsonObject();
    } catch (IOException | RuntimeException ignored) {
      return null;
    }
  }
}
