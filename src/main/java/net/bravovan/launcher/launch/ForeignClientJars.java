package net.bravovan.launcher.launch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.bravovan.launcher.LauncherLog;

/**
 * Keeps other clients' internal mod jars away from BravoVan's game.
 *
 * The check looks at class packages, not file names; matching jars
 * in the mods directory are renamed to ".disabled".
 */
public final class ForeignClientJars {

    // Package prefixes of other clients' internal classes.
    private static final String[] INTERNAL_PACKAGES = {
            "net/digitalingot/", "com/moonsworth/", "gg/dawn/"
    };

    private ForeignClientJars() {}

    /**
     * Returns true at the first entry under any listed package prefix. Unreadable or non-zip files
     * count as not foreign.
     */
    public static boolean isForeignClient(Path jar) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                for (String marker : INTERNAL_PACKAGES) {
                    if (name.startsWith(marker)) {
                        return true;
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Unreadable archives are left alone.
        }
        return false;
    }

    /** Disables all foreign-client jars in the mods directory; returns their names. */
    public static List<String> disableIn(Path modsDir) {
        List<String> retired = new ArrayList<>();
        // A missing mods directory throws here. That only logs a warning and returns an empty
        // list.
        try (java.util.stream.Stream<Path> files = java.nio.file.Files.list(modsDir)) {
            // Disabled files no longer end in ".jar", so they are skipped on later runs. The
            // listing is collected first because files are renamed while iterating.
            for (Path mod : files.filter(p -> p.getFileName().toString().endsWith(".jar")).toList()) {
                // An existing ".disabled" file with the same name is replaced. A failed move stops
                // the scan, and only jars moved before it are returned.
                if (isForeignClient(mod)) {
                    // Renamed, not deleted.
                    java.nio.file.Files.move(mod,
                            mod.resolveSibling(mod.getFileName() + ".disabled"),
                            StandardCopyOption.REPLACE_EXISTING);
                    retired.add(mod.getFileName().toString());
                }
            }
        } catch (IOException e) {
            // A check that cannot run is a warning, not a blocked launch.
            LauncherLog.warn("Couldn't check for other clients' mods in " + modsDir, e);
        }
        if (!retired.isEmpty()) {
            LauncherLog.info("Turned off other clients' internal mods (they crash outside their own launcher): " + retired);
        }
        return retired;
    }
}
