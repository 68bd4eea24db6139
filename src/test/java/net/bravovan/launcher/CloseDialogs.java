/*
 * Hides every showing window except the launcher's main one after each test, and does nothing
 * before Stand has started. The window list is copied first because hiding a window changes the
 * live list, and a pulse is then requested.
 */
package net.bravovan.launcher;

import java.util.List;

import javafx.application.Platform;
import javafx.stage.Window;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * After every test, closes the dialogs and pop-ups it left open over the shared launcher window
 * (a party invite from the stand-in, say), so the next test starts on a clear window.
 */
public final class CloseDialogs implements AfterEachCallback {
	@Override
	public void afterEach(ExtensionContext context) throws Exception {
		if (!Stand.started()) return;
		Window main = Stand.app().window();
		Stand.fx(() -> {
			for (Window w : List.copyOf(Window.getWindows())) {
				if (w != main && w.isShowing()) w.hide();
			}
			return null;
		});
		Platform.requestNextPulse();
	}
}
