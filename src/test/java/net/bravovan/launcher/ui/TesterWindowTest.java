/*
 * Two tests of the tester flow. The first, in this JVM, signs a stub account in, checks the
 * Testing page, opens the tester window, files a bug through its form, then checks the recorded
 * report and the window's own report list. The second starts a separate JVM as a tester build
 * running this class's main. That main presses Update on the Testing page and exits with 0 only
 * once the newer build's launcher.jar is on disk.
 */
package net.bravovan.launcher.ui;

import static net.bravovan.launcher.Stand.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bravovan.launcher.AppVersion;
import net.bravovan.launcher.Stand;
import net.bravovan.launcher.auth.AccountAuth;
import net.bravovan.launcher.launch.AppUpdate;
import net.bravovan.launcher.social.LauncherSocial;
import net.bravovan.launcher.theme.LauncherTheme;
import net.bravovan.launcher.theme.ThemeTokens;
import net.bravovan.stubs.Accounts;
import net.bravovan.stubs.Tester;

class TesterWindowTest {
    @TempDir
    Path dir;

    @Test
    void aTesterSeesTheTestBuildsAndFilesAReport() throws Exception {
        Stand.stub();
        // The account file lives in the temp directory. get waits up to 30 seconds for the sign-in
        // result before LauncherSocial connects with it.
        LauncherSocial.connect(new AccountAuth(dir.resolve("account.json")).startSignIn().result().get(30, TimeUnit.SECONDS));

        Node testing = Stand.fx(TestingView::build);
        // The Testing page must show both texts before the tester window is opened.
        Stand.until(20, () -> find(testing, Label.class, l -> l.getText().equals("Build 1.0.1 is out - get it now.")));
        Stand.until(20, () -> find(testing, Label.class, l -> l.getText().equals("Search finds the settings page")));

        Stand.fx(() -> {
            // A fresh Stage, styled with the default theme's tokens.
            TesterWindow.open(new Stage(), ThemeTokens.style(LauncherTheme.DEFAULT));
            return null;
        });
        // The window is looked up by its title among the showing stages, not taken from open.
        Parent window = Stand.until(20, () -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w instanceof Stage s && "Velo Client Tester - Testing".equals(s.getTitle()))
                .map(w -> w.getScene().getRoot()).findFirst().orElse(null));
        // The count before sending lets the wait below tell the new report apart from any earlier
        // ones.
        int before = Tester.reports().size();
        Stand.fx(() -> {
            // The form steps run in one FX block: open the report form, fill the field found by
            // its prompt and the first text area found, then send.
            find(window, Button.class, b -> "Report a bug / idea".equals(b.getText())).fire();
            find(window, TextField.class, f -> "Short title".equals(f.getPromptText())).setText("The bell stays lit");
            find(window, TextArea.class, a -> true).setText("After updating, the bell still shows a dot.");
            find(window, Button.class, b -> "Send report".equals(b.getText())).fire();
            return null;
        });
        Stand.until(20, () -> Tester.reports().size() > before);
        JsonObject report = Tester.reports().getLast();
        // One list comparison checks all five fields, so a failure shows every mismatch at once.
        assertEquals(List.of(Accounts.PLAYER, AppVersion.VERSION, "bug", "The bell stays lit", "After updating, the bell still shows a dot."),
                List.of(report.get("account").getAsString(), report.get("version").getAsString(), report.get("type").getAsString(),
                        report.get("title").getAsString(), report.get("text").getAsString()));
        // Sent, the window shows the tester's own reports with the new one.
        Stand.until(20, () -> find(window, Label.class, l -> l.getText().equals("My reports")) != null
                && find(window, Label.class, l -> l.getText().equals("The bell stays lit")) != null);
        Stand.fx(() -> {
            // Hides the window so it does not stay open after the test.
            window.getScene().getWindow().hide();
            return null;
        });
    }

    @Test
    void aTesterBuildUpdatesToTheNewerTestBuild() throws Exception {
        // velo.dev is read once per JVM: the check runs in a tester build of its own (main below).
        Path log = Path.of("target/tester-update.log");
        // Uses this JVM's java command when it is known, otherwise plain java, with the same class
        // path. velo.dev=true makes the child a tester build, and user.home points it at the temp
        // directory.
        Process tester = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-Dvelo.dev=true",
                "-Duser.home=" + dir.toAbsolutePath(), "-cp", System.getProperty("java.class.path"),
                TesterWindowTest.class.getName()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            // Fails if the child has not exited within 120 seconds. The log then becomes the
            // message when the exit code is not 0.
            assertTrue(tester.waitFor(120, TimeUnit.SECONDS));
            assertEquals(0, tester.exitValue(), Files.readString(log));
        } finally {
            // Kills the child if it is still running, for example after a timeout.
            tester.destroyForcibly();
        }
    }

    /** A tester build's Testing page: Update, until the newer build is unpacked for the next start. */
    static void main(String[] args) {
        // Stays 1 unless every step passes. The value 2 means the ready label appeared but the jar
        // is missing. The finally block always exits the JVM with this value, which the parent
        // test reads.
        int status = 1;
        try {
            Stand.signIn();
            Node testing = Stand.fx(TestingView::build);
            // Waits for the button that offers build 1.0.1.
            Button update = Stand.until(20, () -> find(testing, Button.class, b -> "Update to 1.0.1".equals(b.getText())));
            Stand.fx(() -> {
                update.fire();
                return null;
            });
            Stand.until(20, () -> find(testing, Label.class, l -> "Build 1.0.1 is ready - restart to start it.".equals(l.getText())));
            // The update must have left launcher.jar in the 1.0.1 folder under AppUpdate.root().
            status = Files.isRegularFile(AppUpdate.root().resolve("1.0.1").resolve("launcher.jar")) ? 0 : 2;
        } catch (Throwable t) {
            // Any Throwable, assertion errors included, is printed to the log and leaves the
            // status at 1.
            t.printStackTrace();
        } finally {
            System.exit(status);
        }
    }
}
