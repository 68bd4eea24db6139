package net.bravovan.launcher.data;

import java.io.InputStream;
import java.util.List;
import java.util.function.Consumer;

import net.bravovan.launcher.social.StoreApi;

public final class StorePurchase {

	private StorePurchase() {
	}

	/**
	 * Attempt a purchase. @return null on success, or a human-readable error.
	 */
	public static String buy(StoreItem item) {
		// Already-owned items return a message without calling the backend.
		if (StoreOwnership.owns(item.id())) return "You already own this cloak.";
		try {
			StoreApi.buy(item.id());
		} catch (StoreApi.StoreError err) {
			return err.getMessage();
		}
		// Runs only after a successful buy, so the new cape is imported locally right away.
		restoreMissing();
		return null;
	}

	/** Fired with the id of the cape whose art was just replaced (so callers can clear caches). */
	public static volatile Consumer<String> onArtReplaced = id -> {};

	/**
	 * Imports every owned store cape that has no local cape yet, and refreshes the
	 * art of those already present.
	 */
	public static synchronized void restoreMissing() {
		// The bundle list is read once, so capes imported during this loop are not matched against
		// later items.
		List<CapeEntry> bundles = CapeLibrary.listAllBundles();
		for (String itemId : StoreApi.owned()) {
			StoreCatalog.byId(itemId).ifPresent(item -> {
				CapeEntry present = bundles.stream()
						.filter(c -> item.id().equals(CapeLibrary.sourceItemId(c)))
						.findFirst()
						// Fallback: an animated cape without a source id is matched by
						// name rather than duplicated.
						.or(() -> bundles.stream().filter(c ->
								c.animated() && c.name().equals(item.name())).findFirst())
						.orElse(null);
				if (present != null) {
					refreshArt(present, item);
					return;
				}
				try (InputStream in = StoreCatalog.openGif(item)) {
					CapeLibrary.importAnimatedGif(item.name(), in,
							CapePhysicsPresetData.defaults(), item.id());
				} catch (Exception ignored) {}
			});
		}
	}

	private static void refreshArt(CapeEntry entry, StoreItem item) {
		String want = item.gifSha();
		// Bundled art and items without a known hash are never refreshed.
		if (item.gifResourcePath() != null || want == null || want.isBlank()) return;
		try {
			// The hash compare ignores case. A match skips the download and fires no event.
			if (want.equalsIgnoreCase(CapeLibrary.gifSha(entry))) return;
			try (InputStream in = StoreCatalog.openGif(item)) {
				if (in == null) return;
				CapeLibrary.replaceGif(entry, in);
			}
			// Fires only after the GIF was actually replaced.
			onArtReplaced.accept(entry.id());
		} catch (Exception ignored) {
			// Cape stays as it was.
		}
	}
}
