package net.bravovan.launcher.data;

import net.bravovan.launcher.social.StoreApi;

/**
 * Ownership as reported by the store backend.
 */
public final class StoreOwnership {

	private StoreOwnership() {
	}

	/**
	 * Every query goes to the store backend. Nothing is cached here.
	 */
	public static boolean owns(String itemId) {
		return StoreApi.owns(itemId);
	}
}
