/*
 * Formats each message as a timestamped line with its level, prints it to standard error and
 * appends it to launcher.log under the logs directory. The first write of a process moves any
 * earlier log to launcher.log.1 before appending, so each run starts with a new file. All writes
 * pass through one synchronized method, so lines from different threads never interleave and the
 * rotation check runs once.
 */
package net.bravovan.launcher;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.bravovan.launcher.data.VeloPaths;

/**
 * The launcher's own log: {@code logs/launcher.log}, with the previous run's log kept as
 * {@code launcher.log.1} (NativeCrashCheck and bug reports read it).
 */
public final class LauncherLog {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/**
	 * Set on the first write even if the move then fails, so rotation is tried at most once per
	 * process; it is read and written only under the class lock.
	 */
	private static boolean rotated;

	private LauncherLog() {}

	public static void info(String message) {
		write("INFO", message, null);
	}

	public static void warn(String message, Throwable error) {
		write("WARN", message, error);
	}

	private static synchronized void write(String level, String message, Throwable error) {
		StringBuilder line = new StringBuilder()
			.append(LocalDateTime.now().format(TIME)).append(" [").append(level).append("] ")
			.append(message).append(System.lineSeparator());
		// The stack trace follows the message line, and printStackTrace ends each of its own
		// lines.
		if (error != null) {
			StringWriter trace = new StringWriter();
			error.printStackTrace(new PrintWriter(trace));
			line.append(trace);
		}
		// The console copy is printed before any file work, so it still appears when the log file
		// can't be written.
		System.err.print(line);
		try {
			Path log = VeloPaths.logs().resolve("launcher.log");
			Files.createDirectories(log.getParent());
			// The first line of a run moves the last run's log aside.
			if (!rotated) {
				rotated = true;
				if (Files.exists(log))
					Files.move(log, log.resolveSibling("launcher.log.1"), StandardCopyOption.REPLACE_EXISTING);
			}
			// After a rotation the file no longer exists, so CREATE starts a new one and APPEND
			// adds every later line to it.
			Files.writeString(log, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException ignored) {
			// A log that can't be written must never break the launcher.
		}
	}
}
