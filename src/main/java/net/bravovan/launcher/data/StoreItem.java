package net.bravovan.launcher.data;

/**
 * A store listing whose GIF is either bundled at gifResourcePath or identified by gifSha.
 */
public record StoreItem(
		String id,
		String name,
		String description,
		int priceCoins,
		/** Bundled resource holding the animated GIF, or null. */
		String gifResourcePath,
		/** Hash of the GIF when it is not bundled, else null. */
		String gifSha,
		/** Whether the item is listed in the store. */
		boolean inStore) {
}
