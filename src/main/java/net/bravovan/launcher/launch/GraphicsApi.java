package net.bravovan.launcher.launch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.bravovan.launcher.instance.InstancePaths;

/**
 * The render backend the game renders with.
 *
 * <p>It lives in the game's own {@code options.txt} as one line:
 * {@code preferredGraphicsBackend:"opengl"}. A pending change is applied again before the next launch.
 */
public final class GraphicsApi
{
  public static final String VULKAN = "vulkan";
  public static final String OPENGL = "opengl";
  /** No choice saved - the game picks its own default. */
  public static final String DEFAULT = "default";

  private GraphicsApi()
  {
  }

  /** Minecraft version ids that run Vulkan only through the bundled VulkanMod. */
  private static final Set<String> VULKANMOD_VERSIONS = Set.of("1.21.11");

  /** Whether a version offers a graphics API setting at all. */
  public static boolean supported(final String mcVersion)
  {
    return nativeVulkan(mcVersion) || viaVulkanMod(mcVersion);
  }

  /** Whether the version uses VulkanMod to run on Vulkan. */
  public static boolean viaVulkanMod(final String mcVersion)
  {
    return mcVersion != null && VULKANMOD_VERSIONS.contains(mcVersion);
  }

  /** Whether the version itself (26.2+) renders via Vulkan. */
  public static boolean nativeVulkan(final String mcVersion)
  {
    if (mcVersion == null)
    {
      return false;
    }
    // Splitting on dots and dashes turns "26.2-pre1" into ["26", "2", "pre1"], so major 26 and
    // minor 2 give true, while "1.21.11" has major 1 and gives false.
    final String[] parts = mcVersion.split("[.-]");
    try
    {
      final int major = Integer.parseInt(parts[0]);
      // A bare "26" has no minor part and counts as 26.0, which gives false.
      final int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
      return major > 26 || (major == 26 && minor >= 2);
    }
    catch (final NumberFormatException e)
    {
      // A version whose first or second part isn't a number, such as a letter-prefixed id, never
      // counts as native Vulkan.
      return false;
    }
  }

  private static Path options(final String instanceId)
  {
    return InstancePaths.gameDir(instanceId).resolve("options.txt");
  }

  /**
   * The backend the game's options line selects; anything other than Vulkan counts as OpenGL.
   */
  public static String effective(final String instanceId)
  {
    // Anything other than exactly "vulkan" counts as OpenGL, including DEFAULT when no line is
    // saved.
    return VULKAN.equals(read(instanceId)) ? VULKAN : OPENGL;
  }

  /**
   * The backend a launch should use: VulkanMod-gated versions follow the launcher's own choice
   * file; everything else follows what the game reads from options.txt.
   */
  public static String effective(final String instanceId, final String mcVersion)
  {
    if (viaVulkanMod(mcVersion))
    {
      // For these versions options.txt is not consulted at all. A missing choice file reads as
      // DEFAULT and so launches OpenGL.
      return VULKAN.equals(launcherChoice(instanceId)) ? VULKAN : OPENGL;
    }
    return effective(instanceId);
  }

  /**
   * The launcher's own saved graphics choice, kept apart from the game's options.txt.
   */
  private static Path choiceFile(final String instanceId)
  {
    return InstancePaths.dir(instanceId).resolve("graphics-api.txt");
  }

  private static String launcherChoice(final String instanceId)
  {
    try
    {
      final Path file = choiceFile(instanceId);
      return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8).strip() : DEFAULT;
    }
    catch (final IOException ignored)
    {
      return DEFAULT;
    }
  }

  /** The current pick in options.txt, or {@link #DEFAULT} when none is saved. */
  public static String read(final String instanceId)
  {
    try
    {
      final Path file = options(instanceId);
      if (Files.exists(file))
      {
        for (final String line : Files.readAllLines(file, StandardCharsets.UTF_8))
        {
          if (line.startsWith("preferredGraphicsBackend:"))
          {
            // The first matching line wins. Quotes are dropped and case folded, so
            // preferredGraphicsBackend:"Vulkan" reads as "vulkan".
            return line.substring("preferredGraphicsBackend:".length()).replace("\"", "").strip()
              .toLowerCase(Locale.ROOT);
          }
        }
      }
    }
    catch (final IOException ignored)
    {
      // An unreadable file counts as no choice.
    }
    return DEFAULT;
  }

  /** Whether this instance renders via OpenGL. */
  public static boolean isOpenGl(final String instanceId, final String mcVersion)
  {
    // Versions without the setting always count as OpenGL, whatever the files say.
    return !supported(mcVersion) || OPENGL.equals(effective(instanceId, mcVersion));
  }

  /** A note on how Vulkan runs on this version, null when there's nothing to say. */
  public static String vulkanNote(final String mcVersion)
  {
    return viaVulkanMod(mcVersion)
      ? "Vulkan on " + mcVersion + " runs through VulkanMod (installed for you). Sodium, Iris and other OpenGL mods are set aside while it's on and come back when you pick OpenGL."
      : null;
  }

  /**
   * Where a changed backend waits until {@link #applyPending} writes it into options.txt again
   * before the next launch.
   */
  private static Path pending(final String instanceId)
  {
    return InstancePaths.dir(instanceId).resolve("graphics-api-pending.txt");
  }

  /** Records the choice: writes options.txt now, keeps it pending for the next launch and saves the launcher's choice file. */
  public static void write(final String instanceId, final String value) throws IOException
  {
    // If this throws, neither the pending file nor the choice file is written.
    writeOptions(instanceId, value);
    Files.writeString(pending(instanceId), value, StandardCharsets.UTF_8);
    // The launcher-side choice, which VulkanMod versions launch with.
    Files.createDirectories(choiceFile(instanceId).getParent());
    Files.writeString(choiceFile(instanceId), value, StandardCharsets.UTF_8);
  }

  /** Applies a previously saved change; call before launching. */
  public static void applyPending(final String instanceId)
  {
    try
    {
      final Path file = pending(instanceId);
      if (Files.exists(file))
      {
        writeOptions(instanceId, Files.readString(file, StandardCharsets.UTF_8).strip());
        // The pending file is deleted only after the write succeeds, so a failed write is retried
        // by the next applyPending.
        Files.deleteIfExists(file);
      }
    }
    catch (final IOException ignored)
    {
      // options.txt simply keeps what it has.
    }
  }

  /** Replaces the options line (or adds it) atomically. */
  private static void writeOptions(final String instanceId, final String value) throws IOException
  {
    final Path file = options(instanceId);
    Files.createDirectories(file.getParent());
    final List<String> lines = Files.exists(file)
      ? new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8))
      : new ArrayList<>();
    final String line = "preferredGraphicsBackend:\"" + value + "\"";
    boolean replaced = false;
    // Every matching line is replaced, not only the first, so duplicate lines end up holding one
    // value.
    for (int i = 0; i < lines.size(); i++)
    {
      if (lines.get(i).startsWith("preferredGraphicsBackend:"))
      {
        lines.set(i, line);
        replaced = true;
      }
    }
    if (!replaced)
    {
      lines.add(line);
    }

    // The lines go to a sibling temp file that is then moved over options.txt, so readers never
    // see a half-written file. A filesystem that can't move atomically makes the move throw, and
    // options.txt is left unchanged.
    final Path tmp = file.resolveSibling("options.txt.velo-tmp");
    Files.write(tmp, lines, StandardCharsets.UTF_8);
    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }
}
