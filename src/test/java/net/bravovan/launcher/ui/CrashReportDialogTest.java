/*
 * Checks how the crash dialog picks a one-line cause. A missing-mod line in the resolution text
 * becomes a plain sentence; otherwise the last "Caused by" of the report gives the exception's
 * simple name and message. Blank input gives null.
 */
package net.bravovan.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CrashReportDialogTest {

    @Test
    void causeNamesAMissingModElseTheRootException() {
        String resolution = "Incompatible mods found!\n - Mod 'Quick Map' (quick_map) 3.0.0 requires any version of mod"
                + " 'Lantern Light' (lantern), which is missing!\n";
        assertEquals("Quick Map needs Lantern Light, which isn't installed", CrashReportDialog.causeOf(null, resolution));
        String report = "Description: Rendering overlay\n\njava.lang.RuntimeException: Rendering failed\n\tat a.B.c(B.java:1)\n"
                + "Caused by: java.lang.IllegalStateException: Texture atlas is full\n\tat a.B.d(B.java:2)\n";
        // With a report given, the resolution text is not used, and the innermost cause wins over
        // the top RuntimeException.
        assertEquals("IllegalStateException: Texture atlas is full", CrashReportDialog.causeOf(report, "ignored"));
        assertNull(CrashReportDialog.causeOf(null, " "));
    }
}
