package net.bravovan.launcher.launch;

import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.auth.MinecraftSession;
import net.bravovan.launcher.data.LauncherSettings;
import net.bravovan.launcher.data.QuickLaunchStore;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.instance.RunningInstanceManager;

/**
 * Instant Play: a hidden Minecraft for the last-played instance waits while the launcher is open,
 * so Play only has to drop a signal file for it to show.
 */
public final class InstantPlay
{
  /**
   * The game versions that may run as a waiting game. Ornithe versions and instances rendering
   * through VulkanMod are excluded separately, which is why {@link #supported} reads the instance
   * rather than only this set.
   */
  private static final Set<String> VERSIONS = Set.of("1.21.1", "1.21.10", "1.21.11", "26.1", "26.2");

  /** The extra memory a waiting game is assumed to cost: 1.5 GiB. */
  private static final long PARKED_ESTIMATE_MB = 1536;

  /**
   * After a waiting game ends by itself, how long before another is tried, so a broken setup
   * doesn't keep relaunching itself.
   */
  private static final long RETRY_AFTER_DEATH_MS = 600_000;

  /**
   * For this long after a waiting game starts, a change to options.txt becomes its new baseline
   * instead of counting as a mismatch.
   */
  private static final long OPTIONS_SETTLE_MS = 180_000;

  /** Everything one waiting game needs to be shown to its Play, or turned away. */
  private record Parked(Instance instance, MinecraftSession session, Process process, Path logFile,
                        String runId, Path signal, String fingerprint, long startedAt,
                        AtomicReference<String> options)
  {
  }

  /**
   * Guards parked, parking, diedAt, playsStarting, playQuietUntil and playCount. busyUntil and
   * staleTicks are only touched by the upkeep thread.
   */
  private static final Object LOCK = new Object();
  private static Parked parked;
  /**
   * Set while launchParked runs outside the lock, so a second park call returns instead of
   * starting a second hidden game.
   */
  private static boolean parking;
  /** When the last waiting game ended without ever being shown; 0 if none. */
  private static long diedAt;
  /** Launches still starting; while any is, no waiting game is started. */
  private static int playsStarting;
  /** Until this moment a finished launch still counts as busy. */
  private static long playQuietUntil;
  /** Play presses seen; a waiting game started while one happened is closed rather than kept. */
  private static long playCount;
  private static boolean watching;
  /** Until this moment no waiting game is started, after recent launch activity. */
  private static long busyUntil;
  /** Consecutive ticks the waiting game has not matched the selection; acting on one tick would restart games over picker flicker. */
  private static int staleTicks;
  /** The last refusal given, so a steady state prints once rather than every tick. */
  private static String lastBlocker;

  static
  {
    // A waiting game is closed when the launcher JVM exits.
    Runtime.getRuntime().addShutdownHook(new Thread(InstantPlay::shutdown, "instant-play-shutdown"));
  }

  private InstantPlay()
  {
  }

  /**
   * Starts the upkeep loop: every ten seconds, while the launcher is otherwise quiet, keeps a
   * hidden game waiting and restarts it when the setup changes. Further calls do nothing.
   */
  public static void watch(final Supplier<MinecraftSession> currentSession)
  {
    synchronized (LOCK)
    {
      if (watching)
      {
        return;
      }
      // Set under the lock, so concurrent calls start only one loop thread.
      watching = true;
    }
    final Thread thread = new Thread(() -> {
      while (true)
      {
        try
        {
          Thread.sleep(10_000);
          tick(currentSession.get());
        }
        catch (final InterruptedException ignored)
        {
          // An interrupt ends the loop. Any other failure is logged and the next tick runs as
          // usual.
          return;
        }
        catch (final Throwable t)
        {
          LauncherLog.warn("[instant-play] upkeep failed", t);
        }
      }
    }, "instant-play-watch-settings");
    thread.setDaemon(true);
    thread.start();
  }

  private static void tick(final MinecraftSession session) throws IOException
  {
    final long now = System.currentTimeMillis();
    // Turning the setting off closes a waiting game on the next tick.
    if (!enabled())
    {
      shutdown();
      return;
    }
    if (playBusy() || !RunningInstanceManager.running().isEmpty())
    {
      // Hold off for a while after any launch activity.
      busyUntil = now + 20_000;
      return;
    }
    if (session == null || now < busyUntil)
    {
      return;
    }
    final Parked current;
    synchronized (LOCK)
    {
      current = parked;
    }
    if (current == null)
    {
      staleTicks = 0;
      park(session);
      return;
    }

    final Instance wanted = lastPlayed();
    final boolean stale = wanted == null
      || !supported(wanted)
      || !wanted.equals(current.instance)
      || !current.session.uuid().equals(session.uuid())
      || !current.session.minecraftAccessToken().equals(session.minecraftAccessToken())
      || !matches(current, wanted);
    // At the ten-second tick rate, a restart needs a mismatch seen on two ticks in a row, about 10
    // s apart.
    staleTicks = stale ? staleTicks + 1 : 0;
    if (staleTicks < 2)
    {
      return;
    }
    staleTicks = 0;
    synchronized (LOCK)
    {
      // adopt or release may have taken the game meanwhile. In that case it is theirs to close,
      // not ours.
      if (parked != current)
      {
        return;
      }
      parked = null;
    }
    LauncherLog.info("[instant-play] setup changed - restarting the waiting game");
    discard(current);
    park(session);
  }

  /** A launch is starting; no waiting game should be spawned meanwhile. */
  static void playStarting()
  {
    synchronized (LOCK)
    {
      playsStarting++;
      // playCount only grows. park compares it before and after a launch to see whether a Play
      // happened in between.
      playCount++;
    }
  }

  /** The launch reached a process, or failed trying. */
  static void playStarted()
  {
    synchronized (LOCK)
    {
      // Each playStarting must be matched by exactly one call here, or playBusy never returns to
      // false.
      playsStarting--;
      // Stay busy for a short while after the handoff.
      playQuietUntil = System.currentTimeMillis() + 20_000;
    }
  }

  /** True while a launch is starting or in the quiet stretch after it. */
  private static boolean playBusy()
  {
    synchronized (LOCK)
    {
      return playsStarting > 0 || System.currentTimeMillis() < playQuietUntil;
    }
  }

  /** False when the setting is off or the JVM property escape hatch is set. */
  public static boolean enabled()
  {
    return LauncherSettings.get().instantPlay
      && !Boolean.getBoolean("velo.noInstantPlay");
  }

  /**
   * Whether the instance may run as a waiting game: its version is on the allowlist and it does
   * not render through VulkanMod, whose window can't be hidden.
   */
  public static boolean supported(final Instance instance)
  {
    return unsupportedReason(instance) == null;
  }

  /**
   * Why the instance cannot run as a waiting game, null when it can.
   */
  private static String unsupportedReason(final Instance instance)
  {
    final GameVersion version;
    try
    {
      version = java.util.Objects.requireNonNull(GameVersion.byId(instance.mcVersion()));
    }
    catch (final RuntimeException e)
    {
      return "its Minecraft version is unknown";
    }
    if (version.ornithe() || !VERSIONS.contains(version.id()))
    {
      return "Minecraft " + version.id() + " can't run as a waiting game";
    }
    // Versions with a managed VulkanMod follow the launcher's choice file. Others are checked for
    // a hand-installed jar, e.g. "VulkanMod-0.5.jar" once lowercased.
    final boolean vulkan = GraphicsApi.viaVulkanMod(version.id())
      ? GraphicsApi.VULKAN.equals(GraphicsApi.effective(instance.id(), version.id()))
      : hasVulkanModJar(instance);
    return vulkan ? "it runs VulkanMod, whose window can't be hidden" : null;
  }

  /** Whether a VulkanMod jar sits in the instance's mods folder - for versions without a managed VulkanMod. */
  private static boolean hasVulkanModJar(final Instance instance)
  {
    try (Stream<Path> mods = Files.list(InstancePaths.modsDir(instance.id())))
    {
      return mods.anyMatch(p -> {
        final String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.startsWith("vulkanmod") && name.endsWith(".jar");
      });
    }
    catch (final IOException e)
    {
      // A missing or unreadable mods folder counts as no VulkanMod.
      return false;
    }
  }

  /**
   * Starts a waiting game after {@code delayMs} on a background thread, when Instant Play is on
   * and there is a session.
   */
  public static void parkLater(final MinecraftSession session, final long delayMs)
  {
    if (!enabled() || session == null)
    {
      return;
    }
    final Thread thread = new Thread(() -> {
      try
      {
        Thread.sleep(delayMs);
        park(session);
      }
      catch (final InterruptedException ignored)
      {
        Thread.currentThread().interrupt();
      }
      catch (final Throwable t)
      {
        LauncherLog.warn("[instant-play] could not start the waiting game", t);
      }
    }, "instant-play-park");
    thread.setDaemon(true);
    thread.start();
  }

  private static void park(final MinecraftSession session) throws IOException
  {
    final Instance instance = lastPlayed();
    if (instance == null)
    {
      return;
    }
    final String unsupported = unsupportedReason(instance);
    if (unsupported != null)
    {
      // Both refusal kinds share lastBlocker. A refusal logs again after the reason changes or
      // after a pass clears it.
      if (!unsupported.equals(lastBlocker))
      {
        lastBlocker = unsupported;
        LauncherLog.info("[instant-play] not starting a waiting game for " + instance.name()
          + ": " + unsupported);
      }
      return;
    }
    final String blocked = blocker(session);
    if (blocked != null)
    {
      // Log each reason once, not on every tick.
      if (!blocked.equals(lastBlocker))
      {
        lastBlocker = blocked;
        LauncherLog.info("[instant-play] not starting a waiting game: " + blocked);
      }
      return;
    }
    lastBlocker = null;
    final long playsBefore;
    synchronized (LOCK)
    {
      // Checked again under the lock, because tick and parkLater can both reach park.
      if (parked != null || parking)
      {
        return;
      }
      parking = true;
      playsBefore = playCount;
    }
    try
    {
      LauncherLog.info("[instant-play] starting " + instance.name()
        + " (" + instance.mcVersion() + ") hidden");
      final GameLauncher.LaunchResult result = GameLauncher.launchParked(instance, session);
      final Parked entry = new Parked(instance, session, result.process(), result.logFile(),
        result.runId(), GameLauncher.parkSignal(instance.id(), result.runId()),
        fingerprint(instance), System.currentTimeMillis(),
        new AtomicReference<>(optionsStamp(instance)));
      // A Play pressed while this game was starting means it must not be kept.
      final boolean overtaken;
      synchronized (LOCK)
      {
        // The launch runs outside the lock, so Play may have been pressed meanwhile. A changed
        // playCount shows that it was.
        overtaken = playCount != playsBefore;
        if (!overtaken)
        {
          parked = entry;
        }
      }
      if (overtaken)
      {
        LauncherLog.info("[instant-play] Play was pressed meanwhile - closing the waiting game");
        discard(entry);
        return;
      }

      final Thread watcher = new Thread(() -> {
        try
        {
          entry.process.waitFor();
        }
        catch (final InterruptedException ignored)
        {
          return;
        }
        synchronized (LOCK)
        {
          // adopt, release, shutdown and tick clear parked before closing or showing a game. Their
          // exits are therefore never counted as the game ending by itself.
          if (parked == entry)
          {
            parked = null;
            diedAt = System.currentTimeMillis();
            LauncherLog.info("[instant-play] the waiting game ended by itself (exit "
              + entry.process.exitValue() + ") - not retrying for 10 minutes");
          }
        }
      }, "instant-play-watch");
      watcher.setDaemon(true);
      watcher.start();
    }
    finally
    {
      synchronized (LOCK)
      {
        // Cleared even when launchParked throws, or no later park could ever run.
        parking = false;
      }
    }
  }

  /** Why holding a game is not allowed right now, or null when it is - the preconditions for a spawn. */
  private static String blocker(final MinecraftSession session)
  {
    if (session.tooShortForGame())
    {
      return "the account's token is about to expire";
    }
    if (LauncherSettings.get().aiAccess)
    {
      return "AI Access is on";
    }
    if (playBusy())
    {
      return "a game is starting";
    }
    if (!RunningInstanceManager.running().isEmpty())
    {
      return "a game is running";
    }
    synchronized (LOCK)
    {
      if (diedAt != 0 && System.currentTimeMillis() - diedAt < RETRY_AFTER_DEATH_MS)
      {
        return "the last waiting game ended by itself a moment ago";
      }
    }
    try
    {
      final OperatingSystemMXBean os =
        (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
      // Bytes shifted right by 20 give MiB. The floor is 2048 MB or 15% of the total, whichever is
      // larger. With 16384 MB total, the floor is 2457 and at least 3993 MB must be free.
      final long totalMb = os.getTotalMemorySize() >> 20;
      final long freeMb = availableMb(os.getFreeMemorySize() >> 20);
      final long floor = Math.max(2048, totalMb * 15 / 100);
      if (totalMb < 7500)
      {
        return "less than 8 GB of memory";
      }
      return freeMb - PARKED_ESTIMATE_MB >= floor
        ? null
        : "not enough free memory (" + freeMb + " MB free, "
        + (PARKED_ESTIMATE_MB + floor) + " MB needed)";
    }
    catch (final Throwable t)
    {
      return "memory could not be read";
    }
  }

  /**
   * Available memory in MB: on Linux the kernel's MemAvailable (which counts cache that can be
   * given back), anywhere else the OS free figure passed in.
   */
  private static long availableMb(final long osFreeMb)
  {
    try
    {
      final Path meminfo = Path.of("/proc/meminfo");
      if (Files.isReadable(meminfo))
      {
        for (final String line : Files.readAllLines(meminfo))
        {
          if (line.startsWith("MemAvailable:"))
          {
            // A line such as "MemAvailable: 4194304 kB" keeps only its digits, and shifting right
            // by 10 turns the kB into 4096 MB.
            return Long.parseLong(line.replaceAll("[^0-9]", "")) >> 10;
          }
        }
      }
    }
    catch (final IOException | RuntimeException ignored)
    {
    }
    return osFreeMb;
  }

  private static Instance lastPlayed()
  {
    final List<Instance> all = InstanceStore.loadAll();
    // This is the most recent quick-launch entry. If its instance no longer exists, the result is
    // null.
    final Optional<QuickLaunchStore.Entry> latest = QuickLaunchStore.loadAll().stream()
      .max(Comparator.comparingLong(QuickLaunchStore.Entry::lastLaunchedEpochMillis));
    if (latest.isEmpty())
    {
      return null;
    }
    return all.stream().filter(i -> i.id().equals(latest.get().instanceId())).findFirst().orElse(null);
  }

  /**
   * Takes the waiting game when it matches this launch, signalling it to appear. Null means
   * launch the ordinary way; a waiting game that didn't match is closed.
   */
  static GameLauncher.LaunchResult adopt(final Instance instance, final MinecraftSession session,
                                         final String quickPlayServerAddress)
  {
    final Parked taken;
    synchronized (LOCK)
    {
      taken = parked;
      // The game is taken out whatever the outcome. A game that doesn't match is closed, not put
      // back.
      parked = null;
    }
    if (taken == null)
    {
      return null;
    }
    // A quick-play server address always means an ordinary launch.
    final boolean same = quickPlayServerAddress == null
      && taken.process.isAlive()
      && taken.instance.equals(instance)
      && taken.session.uuid().equals(session.uuid())
      && taken.session.minecraftAccessToken().equals(session.minecraftAccessToken())
      && !GameLauncher.aiPending(instance.id())
      && matches(taken, instance);
    if (same)
    {
      try
      {
        Files.writeString(taken.signal, "show");
        final String boosted = WindowsProcessBoost.forPlaying(taken.process.pid(), true);
        LauncherLog.info("[instant-play] showing the waiting game (pid " + taken.process.pid()
          + (boosted.isEmpty() ? "" : ", " + boosted) + ")");
        return new GameLauncher.LaunchResult(taken.process, taken.logFile, taken.runId);
      }
      catch (final IOException e)
      {
        // If the show signal can't be written, the game is closed below and the launch goes the
        // ordinary way.
        LauncherLog.warn("[instant-play] could not signal the waiting game", e);
      }
    }
    LauncherLog.info("[instant-play] the waiting game does not match this Play - launching the ordinary way");
    discard(taken);
    return null;
  }

  /** An instance is about to be changed; do not show a game built on the old one. */
  public static void release(final String instanceId)
  {
    final Parked taken;
    synchronized (LOCK)
    {
      if (parked == null || !parked.instance.id().equals(instanceId))
      {
        return;
      }
      taken = parked;
      parked = null;
    }
    LauncherLog.info("[instant-play] releasing the waiting game: "
      + taken.instance.name() + " is about to change");
    discard(taken);
  }

  public static void shutdown()
  {
    final Parked taken;
    synchronized (LOCK)
    {
      taken = parked;
      parked = null;
    }
    if (taken != null)
    {
      discard(taken);
    }
  }

  private static void discard(final Parked entry)
  {
    try
    {
      // The game first gets a normal termination request and 3 s to exit before it is killed.
      entry.process.destroy();
      if (!entry.process.waitFor(3, TimeUnit.SECONDS))
      {
        entry.process.destroyForcibly();
      }
    }
    catch (final InterruptedException ignored)
    {
      Thread.currentThread().interrupt();
      // The interrupt flag is restored, and the game is still killed so it doesn't outlive the
      // entry.
      entry.process.destroyForcibly();
    }
    finally
    {
      try
      {
        // The signal file is removed whether or not the process ended cleanly.
        Files.deleteIfExists(entry.signal);
      }
      catch (final IOException ignored)
      {
      }
    }
  }

  /** Launch-relevant state beyond the instance itself: settings plus the mods folder's contents. */
  private static String fingerprint(final Instance instance)
  {
    final StringBuilder out = new StringBuilder();
    final LauncherSettings.Data settings = LauncherSettings.get();
    // The format is "memoryMode:fixedMemoryMb:gc:driverShaderCache;" followed by
    // "name:size:mtime;" for each mod. Any change in these values reads as a different setup.
    out.append(settings.memoryMode).append(':').append(settings.fixedMemoryMb).append(':')
      .append(settings.gc).append(':').append(settings.driverShaderCache).append(';');
    try (Stream<Path> mods = Files.list(InstancePaths.modsDir(instance.id())))
    {
      // Sorting makes the string independent of listing order. Files whose size or time can't be
      // read are left out silently.
      mods.sorted().forEach(p -> {
        try
        {
          out.append(p.getFileName()).append(':').append(Files.size(p)).append(':')
            .append(Files.getLastModifiedTime(p).toMillis()).append(';');
        }
        catch (final IOException ignored)
        {
        }
      });
    }
    catch (final IOException ignored)
    {
    }
    return out.toString();
  }

  /**
   * Size and modification time of the instance's options.txt, or "none" when it is missing or
   * unreadable.
   */
  private static String optionsStamp(final Instance instance)
  {
    final Path options = InstancePaths.gameDir(instance.id()).resolve("options.txt");
    try
    {
      if (!Files.isRegularFile(options))
      {
        return "none";
      }
      // The stamp looks like "1834:1700000000000", meaning bytes and modification time in ms.
      return Files.size(options) + ":" + Files.getLastModifiedTime(options).toMillis();
    }
    catch (final IOException e)
    {
      return "none";
    }
  }

  private static boolean matches(final Parked parked, final Instance wanted)
  {
    if (!parked.fingerprint.equals(fingerprint(wanted)))
    {
      return false;
    }
    final String now = optionsStamp(wanted);
    if (now.equals(parked.options.get()))
    {
      return true;
    }
    // A change inside the settle window becomes the new baseline rather than a mismatch.
    if (System.currentTimeMillis() - parked.startedAt < OPTIONS_SETTLE_MS)
    {
      // tick and adopt may call this from different threads, so the baseline is held in an
      // AtomicReference.
      parked.options.set(now);
      return true;
    }
    return false;
  }
}
