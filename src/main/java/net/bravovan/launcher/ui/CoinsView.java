package net.bravovan.launcher.ui;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.bravovan.launcher.LauncherLog;

/** The coins page; so far only its link opener, which the tester window uses. */
public final class CoinsView {

    private CoinsView() {}

    /** Opens the address in the system's browser. */
    public static void openUrl(String url) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        List<String> command = os.contains("win") ? List.of("rundll32", "url.dll,FileProtocolHandler", url)
                : os.contains("mac") ? List.of("open", url) : List.of("xdg-open", url);
        try {
            new ProcessBuilder(command).start();
        } catch (IOException e) {
            LauncherLog.warn("Couldn't open " + url, e);
        }
    }
}
