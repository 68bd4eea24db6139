package net.bravovan.stubs;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Stands in for the game itself: the client jar {@link GameMeta} serves runs this class (JDK
 * only). It prints its arguments, writes {@code logs/latest.log} in its game dir in the game's
 * log format (naming the jars in its mods folder), and runs until it is stopped or killed. Files
 * in the game dir steer it:
 * {@code stand-in-crash.txt} makes it crash with that text (a crash report, exit code 1), and
 * {@code stand-in-hang.txt} makes it hang when asked to stop. With {@code -Dvelo.parkSignal} it
 * waits hidden until that file holds "show".
 */
public final class StandInGame {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
	private static Path log;

	private StandInGame() {}

	public static void main(String[] args) throws Exception {
		System.out.println("Args: " + String.join(" ", args));
		Path gameDir = Path.of(value(args, "--gameDir", "."));
		log = gameDir.resolve("logs").resolve("latest.log");
		Files.createDirectories(log.getParent());
		Files.writeString(log, "");
		log("main", "INFO", "Setting user: " + value(args, "--username", "?"));
		log("main", "INFO", "Args: " + String.join(" ", args));
		log("main", "INFO", "JVM: " + String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
		log("main", "INFO", "Class path: " + System.getProperty("java.class.path"));
		// The mods the loader would load: the jars in the game dir's mods folder.
		try (var mods = Files.list(gameDir.resolve("mods"))) {
			log("main", "INFO", "Mods: " + String.join(" ", mods.map(p -> p.getFileName().toString())
					.filter(n -> n.endsWith(".jar")).sorted().toList()));
		} catch (IOException e) {
			log("main", "INFO", "Mods: none");
		}

		String park = System.getProperty("velo.parkSignal");
		if (park != null) {
			log("main", "INFO", "Waiting hidden");
			while (!Files.exists(Path.of(park)) || !Files.readString(Path.of(park)).strip().equals("show")) Thread.sleep(200);
			log("main", "INFO", "Shown");
		}

		Path hang = gameDir.resolve("stand-in-hang.txt");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			log("Render thread", "INFO", "Stopping!");
			while (Files.exists(hang)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}));

		Path crash = gameDir.resolve("stand-in-crash.txt");
		if (Files.exists(crash)) {
			String what = Files.readString(crash).strip();
			log("Render thread", "ERROR", "Unreported exception thrown! " + what);
			Path report = gameDir.resolve("crash-reports").resolve("crash-"
					+ LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss")) + "-client.txt");
			Files.createDirectories(report.getParent());
			// The game's own crash report also carries a stack trace and a section of system
			// details; this one holds only the heading, a fixed description and the text read from
			// the file.
			Files.writeString(report, "---- Minecraft Crash Report ----\n\nDescription: Unexpected error\n\n" + what + "\n");
			System.out.println("#@!@# Game crashed! Crash report saved to: #@!@# " + report);
			Runtime.getRuntime().halt(1);
		}

		String server = value(args, "--quickPlayMultiplayer", null);
		if (server == null && value(args, "--server", null) != null) {
			server = value(args, "--server", null) + ":" + value(args, "--port", "25565");
		}
		// With --quickPlayMultiplayer the game itself joins that server; here the address is only
		// logged, and the process then sleeps without connecting or drawing anything.
		log("Render thread", "INFO", server != null ? "Connecting to " + server : "Ready");
		while (true) Thread.sleep(60_000);
	}

	private static String value(String[] args, String name, String fallback) {
		for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(name)) return args[i + 1];
		return fallback;
	}

	private static synchronized void log(String thread, String level, String message) {
		try {
			Files.writeString(log, "[" + LocalTime.now().format(TIME) + "] [" + thread + "/" + level + "]: " + message + "\n",
					StandardCharsets.UTF_8, StandardOpenOption.APPEND);
		} catch (IOException e) {
			System.out.println(message);
		}
	}
}
