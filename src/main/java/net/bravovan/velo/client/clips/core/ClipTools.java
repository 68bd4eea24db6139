/*
 * Finds a working FFmpeg, fetches one when there is none, and uses it to cut clips and take
 * thumbnails. findFfmpeg tries the given folder first and then each PATH entry, and accepts only a
 * program that answers -version. downloadFfmpeg saves the download to a .part file and then
 * unpacks or moves it under the program's own name in that folder, where findFfmpeg looks first.
 * trim and thumbnail both go through run, which adds quiet, non-interactive and overwrite options
 * and turns a failed exit into an IOException.
 */
package net.bravovan.velo.client.clips.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** FFmpeg for clips: finding or fetching it, cutting a clip and taking a thumbnail. */
public final class ClipTools {
    private static final String NAME = windows() ? "ffmpeg.exe" : "ffmpeg";
    /** Programs already seen to run, so the check runs once per path. */
    private static final Set<Path> RUNS = ConcurrentHashMap.newKeySet();

    private ClipTools() {
    }

    /** FFmpeg in the folder, else on the PATH; only one that runs counts. Null when none. */
    public static Path findFfmpeg(Path dir) {
        // The folder comes first, so a downloaded copy wins over one found on the PATH.
        List<Path> candidates = new ArrayList<>(List.of(dir.resolve(NAME)));
        String path = System.getenv("PATH");
        if (path != null) {
            for (String part : path.split(File.pathSeparator)) {
                if (!part.isBlank()) {
                    candidates.add(Path.of(part, NAME));
                }
            }
        }
        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate) && Files.isExecutable(candidate) && runs(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean runs(Path ffmpeg) {
        // Once a path passes it stays cached for the life of the process; a failed check isn't
        // cached and is tried again on the next call.
        if (RUNS.contains(ffmpeg)) {
            return true;
        }
        try {
            Process p = new ProcessBuilder(ffmpeg.toString(), "-hide_banner", "-version")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // A program that hasn't exited within 10 seconds is killed and counted as not running.
            if (!p.waitFor(10, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return false;
            }
            if (p.exitValue() == 0) {
                RUNS.add(ffmpeg);
                return true;
            }
        } catch (IOException e) {
            // Not a program this system can start.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /** Downloads FFmpeg into the folder; fails with the reason when the download can't be had. */
    public static void downloadFfmpeg(Path dir) throws IOException {
        Files.createDirectories(dir);
        // A zip holding the program, or the program itself.
        String url = System.getProperty("velo.ffmpegUrl",
                "https://downloads.launcher-backend.example/tools/ffmpeg-"
                        + (windows() ? "windows" : "linux") + ".zip");
        // The body goes to a .part file, so a half-finished download never sits under the
        // program's own name.
        Path part = dir.resolve(NAME + ".part");
        HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        try (http) {
            HttpResponse<Path> response = http.send(HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofMinutes(10)).GET().build(), HttpResponse.BodyHandlers.ofFile(part));
            // Any status other than 200, after redirects have been followed, counts as a failure;
            // the catch below deletes the .part file and wraps the message together with the URL.
            if (response.statusCode() != 200) {
                throw new IOException("the download server answered HTTP " + response.statusCode());
            }
        } catch (IOException e) {
            Files.deleteIfExists(part);
            throw new IOException("FFmpeg isn't available from " + url + " ("
                    + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()) + ")", e);
        } catch (InterruptedException e) {
            Files.deleteIfExists(part);
            Thread.currentThread().interrupt();
            throw new IOException("The FFmpeg download was interrupted", e);
        }
        Path target = dir.resolve(NAME);
        try {
            // The first two bytes decide the format, so any body that isn't a zip is taken to be
            // the program itself.
            if (isZip(part)) {
                unzipProgram(part, target);
            } else {
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a move the .part file is already gone; this clears it after an unzip or a
            // failure.
            Files.deleteIfExists(part);
        }
        // The result of setExecutable is ignored; findFfmpeg's checks decide later whether the
        // file can run.
        target.toFile().setExecutable(true);
    }

    private static boolean isZip(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            byte[] magic = in.readNBytes(2);
            return magic.length == 2 && magic[0] == 'P' && magic[1] == 'K';
        }
    }

    private static void unzipProgram(Path zip, Path target) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName().replace('\\', '/');
                // Only the entry's file name is compared, after backslashes are turned into
                // slashes, so bin/ffmpeg.exe and bin\ffmpeg.exe both match; the first match is
                // copied and the rest of the zip is never read.
                if (!e.isDirectory() && name.substring(name.lastIndexOf('/') + 1).equals(NAME)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    return;
                }
            }
        }
        throw new IOException("The FFmpeg download holds no " + NAME);
    }

    /** Cuts [from, to] seconds of a clip into a new MP4, frame-exact. */
    public static void trim(Path ffmpeg, Path in, Path out, double from, double to) throws IOException {
        if (to <= from) {
            throw new IOException("The range to keep is empty");
        }
        // Written beside the target first, under a name the clips page skips.
        String name = out.getFileName().toString();
        // For out = clip.mp4 the part file is clip.tmp.mp4; a name that doesn't end in .mp4 simply
        // gets .tmp.mp4 added.
        Path part = out.resolveSibling(name.replaceFirst("\\.mp4$", "") + ".tmp.mp4");
        try {
            // With -ss placed before -i FFmpeg seeks the input, and -t gives the length, so from =
            // 2.5 and to = 7 keeps 4.500 s; only the first video stream and any audio streams are
            // mapped.
            run(ffmpeg, "-ss", seconds(from), "-i", in.toString(), "-t", seconds(to - from),
                    "-map", "0:v:0", "-map", "0:a?", "-movflags", "+faststart", part.toString());
            // The move is reached only when FFmpeg succeeded; otherwise run has thrown, and the
            // finally block removes the partial file.
            Files.move(part, out, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(part);
        }
    }

    /** Writes the frame at the given second of the video as a JPEG. */
    public static void thumbnail(Path ffmpeg, Path video, double atSec, Path jpg) throws IOException {
        // Removing any old image first means the check below sees only what this run wrote.
        Files.deleteIfExists(jpg);
        run(ffmpeg, "-ss", seconds(Math.max(0, atSec)), "-i", video.toString(),
                "-frames:v", "1", "-q:v", "3", "-update", "1", jpg.toString());
        // A zero exit code alone isn't taken as proof that a frame was written: a missing or empty
        // file is reported as an error.
        if (!Files.isRegularFile(jpg) || Files.size(jpg) == 0) {
            throw new IOException("No frame at " + seconds(atSec) + " s in " + video.getFileName());
        }
    }

    private static void run(Path ffmpeg, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(ffmpeg.toString(), "-hide_banner",
                "-loglevel", "error", "-nostdin", "-y"));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output and errors are merged and read to the end before waitFor, so the process can't
        // stall on a full pipe; on failure the last line becomes the exception's text.
        String output = new String(p.getInputStream().readAllBytes()).strip();
        try {
            if (p.waitFor() != 0) {
                String last = output.isEmpty() ? "exit code " + p.exitValue()
                        : output.substring(output.lastIndexOf('\n') + 1);
                throw new IOException("FFmpeg failed: " + last);
            }
        } catch (InterruptedException e) {
            p.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }

    static String seconds(double s) {
        // Locale.ROOT keeps a dot as the decimal mark in every locale, so 4.5 is always written as
        // 4.500.
        return String.format(Locale.ROOT, "%.3f", s);
    }

    private static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }
}
