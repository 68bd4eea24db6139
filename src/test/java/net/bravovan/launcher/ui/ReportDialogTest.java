/*
 * Checks that a report sent from the report dialog reaches the backend's store with its reporter,
 * target name, category and context. After Stand.stub, it signs in through AccountAuth with its
 * account file in a temporary folder, fires Send report on the FX thread, and then polls
 * Store.reports for a new entry.
 */
package net.bravovan.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;

import javafx.scene.control.Button;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bravovan.launcher.Stand;
import net.bravovan.launcher.auth.AccountAuth;
import net.bravovan.launcher.social.LauncherSocial;
import net.bravovan.stubs.Accounts;
import net.bravovan.stubs.Store;

class ReportDialogTest {
	@TempDir
	Path dir;

	@Test
	void reportReachesTheBackend() throws Exception {
		Stand.stub();
		LauncherSocial.connect(new AccountAuth(dir.resolve("account.json")).startSignIn().result().get(30, TimeUnit.SECONDS));
		int before = Store.reports().size();
		Stand.fx(() -> {
			ReportDialog.show(null, Accounts.FRIEND, "Friend", "party");
			// The report dialog is taken to be the most recently opened window.
			Window dialog = Window.getWindows().getLast();
			dialog.getScene().getRoot().lookupAll(".button").stream()
					.filter(n -> n instanceof Button b && "Send report".equals(b.getText()))
					.forEach(n -> ((Button) n).fire());
			return null;
		});
		// This polls every 50 ms for up to 10 s. If nothing arrives in that time, getLast reads an
		// older report or throws.
		long until = System.currentTimeMillis() + 10_000;
		while (Store.reports().size() == before && System.currentTimeMillis() < until) Thread.sleep(50);
		JsonObject report = Store.reports().getLast();
		assertEquals(Accounts.PLAYER, report.get("reporter").getAsString());
		assertEquals("Friend", report.get("targetName").getAsString());
		// The category spam is never passed in, so it comes from the dialog's own choice.
		assertEquals("spam", report.get("category").getAsString());
		assertEquals("party", report.get("context").getAsString());
		Stand.fx(() -> {
			Window.getWindows().getLast().hide();
			return null;
		});
	}
}
