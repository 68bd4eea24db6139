/*
 * Builds a bug report about a failed launcher update as a JSON object, holding the current and
 * target versions, OS and Java details and an optional stack trace. It then hands the report to
 * NewsApi.sendReport on a virtual thread, so the caller returns at once.
 */
package net.bravovan.launcher.launch;

import com.google.gson.JsonObject;

import java.io.PrintWriter;
import java.io.StringWriter;

import net.bravovan.launcher.AppVersion;
import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.social.NewsApi;

/**
 * Failed updates reported to the team on their own, as bug reports: nobody is asked and
 * nothing waits for the answer.
 */
public final class UpdateReports {

    private UpdateReports() {}

    /** Sends the report in the background; a failure to send is only logged. */
    public static void send(String summary, String version, Throwable error) {
        JsonObject report = new JsonObject();
        report.addProperty("kind", "bug");
        report.addProperty("source", "launcher");
        report.addProperty("area", "update");
        report.addProperty("title", summary);
        report.addProperty("message", "Update from " + AppVersion.VERSION + " to " + version);
        JsonObject system = new JsonObject();
        system.addProperty("version", AppVersion.VERSION);
        system.addProperty("target", version);
        system.addProperty("os", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        system.addProperty("java", System.getProperty("java.version"));
        report.add("system", system);
        // The crash field is added only when an error is given; reports with just a summary carry
        // no trace.
        if (error != null) {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            report.addProperty("crash", trace.toString());
        }
        Thread.ofVirtual().name("velo-update-report").start(() -> {
            try {
                // The value sendReport returns is logged after "#"; a NewsError is logged rather
                // than rethrown, since no caller is waiting.
                LauncherLog.info("Update report sent: #" + NewsApi.sendReport(report));
            } catch (NewsApi.NewsError e) {
                LauncherLog.info("Couldn't send the update report: " + e.getMessage());
            }
        });
    }
}
