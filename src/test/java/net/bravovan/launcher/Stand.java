package net.bravovan.launcher;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import net.bravovan.stubs.StubServer;

/** Test support: the stand-in servers (once per test run) and calls on the FX thread. */
public final class Stand {
	private static StubServer stub;
	private static boolean fx;

	private Stand() {}

	/** Starts the stand-ins on free ports and points the launcher's velo.* settings at them. */
	public static synchronized StubServer stub() throws Exception {
		if (stub == null) {
			stub = StubServer.start(0);
			stub.props().forEach(System::setProperty);
		}
		return stub;
	}

	/** Runs the call on the FX thread and waits for its result. */
	public static <T> T fx(Callable<T> call) throws Exception {
		synchronized (Stand.class) {
			if (!fx) {
				Platform.startup(() -> {});
				Platform.setImplicitExit(false);
				fx = true;
			}
		}
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}
}
