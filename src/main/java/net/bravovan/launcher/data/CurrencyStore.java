package net.bravovan.launcher.data;

import net.bravovan.launcher.social.StoreApi;

/** The account's Velo currency. */
public final class CurrencyStore {
	/**
	 * Static access only. The balance always comes straight from StoreApi.
	 */
	private CurrencyStore() {}

	/** The account's current balance. */
	public static int balance() { return StoreApi.balance(); }
}
