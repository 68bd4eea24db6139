/*
 * Loads the module list from the manifest JSON with Gson, expecting a top-level "modules" array. A
 * missing file, an empty document, an absent array or an I/O error all give an empty list.
 */
package net.bravovan.launcher.data;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class ManifestReader {
  private static final Gson GSON = new Gson();

  private ManifestReader() {
  }

  public static List<ModuleInfo> read() {
    Path path = VeloPaths.manifestFile();
    if (!Files.exists(path))
      return List.of();
    try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
      Manifest manifest = GSON.fromJson(reader, Manifest.class);
      return manifest == null || manifest.modules == null ? List.of() : manifest.modules;
    } catch (IOException ex) {
      return List.of();
    }
  }

  private static final class Manifest {
    List<ModuleInfo> modules;
  }
}
