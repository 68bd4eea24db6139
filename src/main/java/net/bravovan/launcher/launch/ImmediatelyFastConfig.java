package net.bravovan.launcher.launch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.bravovan.launcher.LauncherLog;

/**
 * Turns ImmediatelyFast's fast text lookup off in an instance's config.
 */
public final class ImmediatelyFastConfig
{
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  private ImmediatelyFastConfig()
  {
  }

  /** Sets fast_text_lookup off in the given game dir's config, creating it if needed; no-op when it's already off. */
  public static void fixIn(final Path gameDir)
  {
    final Path file = gameDir.resolve("config").resolve("immediatelyfast.json");
    try
    {
      // A top level that isn't a JSON object throws here. It is caught below and logged, and the
      // file is left as it was.
      final JsonObject config = Files.isRegularFile(file)
          ? JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject()
          : new JsonObject();
      // Only an existing false skips the write. A missing key or true is overwritten, and other
      // keys are kept when the file is rewritten.
      if (config.has("fast_text_lookup") && !config.get("fast_text_lookup").getAsBoolean())
      {
        return;
      }
      config.addProperty("fast_text_lookup", false);
      Files.createDirectories(file.getParent());
      Files.writeString(file, GSON.toJson(config), StandardCharsets.UTF_8);
    }
    catch (final IOException | RuntimeException e)
    {
      LauncherLog.warn("Couldn't set ImmediatelyFast's fast_text_lookup off in " + file, e);
    }
  }
}
