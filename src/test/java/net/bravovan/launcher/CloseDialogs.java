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
		Stand.fx(() -> {
			List<Window> open = List.copyOf(Window.getWindows());
			for (Window w : open) {
				if (w != Stand.app().window() && w.isShowing()) w.hide();
			}
			return null;
		});
		Platform.requestNextPulse();
	}
}
