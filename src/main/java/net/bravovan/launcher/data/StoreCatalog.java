/*
 * Turns the backend catalog's "cape" items, as WingsCatalog.serverItems returns them, into
 * StoreItem values, and opens their animations. Every lookup maps the whole list again, so nothing
 * is kept between calls. Files are named by their SHA-256 and resolved through WingsCatalog.file.
 */
package net.bravovan.launcher.data;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import com.google.gson.JsonObject;

/**
 * The animated cloaks of the store: the backend catalog's items of type "cape" (see
 * {@link WingsCatalog#serverItems}). Their GIF and card picture are SHA-256 addressed files.
 */
public final class StoreCatalog {

	private StoreCatalog() {
	}

	/** Every cloak the catalog lists, on sale or not. */
	public static List<StoreItem> all() {
		return WingsCatalog.serverItems("cape").stream().map(StoreCatalog::item).toList();
	}

	public static List<StoreItem> forSale() {
		return all().stream().filter(StoreItem::inStore).toList();
	}

	public static Optional<StoreItem> byId(String id) {
		return all().stream().filter(i -> i.id().equals(id)).findFirst();
	}

	/** The cloak's GIF, or null when it isn't available. */
	public static InputStream openGif(StoreItem item) {
		if (item.gifResourcePath() != null) return StoreCatalog.class.getResourceAsStream(item.gifResourcePath());
		Path file = WingsCatalog.file(item.gifSha());
		try {
			// A hash with no local file gives null, and so does a file that can't be opened. The
			// caller must close the stream.
			return file == null ? null : Files.newInputStream(file);
		} catch (IOException e) {
			return null;
		}
	}

	/** The hash of the cloak's card picture, or null. */
	public static String cardSha(String itemId) {
		// Matches on the raw item's id. An unknown id, or an item without a card file, gives null.
		return WingsCatalog.serverItems("cape").stream()
				.filter(o -> o.get("id").getAsString().equals(itemId))
				.findFirst().map(o -> file(o, "card")).orElse(null);
	}

	private static StoreItem item(JsonObject o) {
		String id = o.get("id").getAsString();
		// Missing fields fall back: the name to the id, the description to an empty string, the
		// price to 0 and inStore to false. Only items that say true are for sale.
		return new StoreItem(id, str(o, "name", id), str(o, "description", ""),
				o.has("price") ? o.get("price").getAsInt() : 0, null, file(o, "gif"),
				o.has("inStore") && o.get("inStore").getAsBoolean());
	}

	private static String file(JsonObject o, String role) {
		// "files" must be an object mapping a role such as "gif" or "card" to a hash; anything
		// else gives null.
		JsonObject files = o.has("files") && o.get("files").isJsonObject() ? o.getAsJsonObject("files") : null;
		return files != null && files.has(role) ? files.get(role).getAsString() : null;
	}

	private static String str(JsonObject o, String key, String fallback) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
	}
}
