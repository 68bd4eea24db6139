/*
 * Reads an SQLite database file into memory, lays the committed pages of its -wal file over it,
 * then scans the schema table on page 1 to map table and index names to root pages and CREATE
 * text. table() collects a table's rows through walk(), which decodes b-tree cells, follows
 * overflow chains via payload() and turns records into c0, c1… maps. It then renames those keys
 * from the parsed CREATE statement. readWal must finish before any page is read, because page()
 * checks walPages first.
 */
package net.bravovan.launcher.data;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Minimal read-only reader for the small SQLite databases this launcher consumes. */
final class SqliteReader {
	/**
	 * The whole main file; pages are sliced from it unless the WAL holds a newer copy.
	 */
	private final ByteBuffer db;
	private final int pageSize;
	/**
	 * Page size minus the reserved bytes counted at header offset 20; the overflow thresholds in
	 * payload() depend on it.
	 */
	private final int usable;
	/** Pages overridden by the -wal sidecar (newest committed version of a page). */
	private final Map<Integer, byte[]> walPages = new HashMap<>();

	/**
	 * Filled from the schema's rootpage column (c3); sql keeps the CREATE text (c4) only when it
	 * is a string.
	 */
	private final Map<String, Integer> roots = new HashMap<>();
	private final Map<String, String> sql = new HashMap<>();

	SqliteReader(Path file) throws IOException {
		byte[] all = Files.readAllBytes(file);
		if (all.length < 100 || !new String(all, 0, 15, StandardCharsets.US_ASCII).equals("SQLite format 3"))
			throw new IOException("not an SQLite database: " + file);
		db = ByteBuffer.wrap(all);
		int ps = db.getShort(16) & 0xffff;
		// A stored size of 1 means 65536, which the two-byte field can't hold.
		pageSize = ps == 1 ? 65536 : ps;
		usable = pageSize - (all[20] & 0xff);
		// Runs before rows(1) so the schema itself is read with WAL pages applied.
		readWal(file.resolveSibling(file.getFileName() + "-wal"));
		for (Map<String, Object> r : rows(1)) {
			Object type = r.get("c0"), name = r.get("c1"), root = r.get("c3");
			// Schema columns are c0 type, c1 name and c3 root page; every other object type is
			// skipped.
			if (!"table".equals(type) && !"index".equals(type)) continue;
			if (!(name instanceof String n) || !(root instanceof Long rootPage)) continue;
			roots.put(n, rootPage.intValue());
			if (r.get("c4") instanceof String s) sql.put(n, s);
		}
	}

	/** All rows of a table, keyed by real column name where the CREATE TABLE is parseable. */
	List<Map<String, Object>> table(String name) throws IOException {
		Integer root = roots.get(name);
		if (root == null) return List.of();
		// Missing or unparseable CREATE text gives no names, so keys stay c0, c1…
		List<String> columns = columns(sql.getOrDefault(name, ""));
		int alias = rowidColumn(sql.getOrDefault(name, ""));
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> raw : rows(root)) {
			Map<String, Object> named = new LinkedHashMap<>();
			// Walks c0, c1… until a key is missing, so each row gets as many entries as its record
			// has columns.
			for (int i = 0; raw.containsKey("c" + i); i++) {
				Object v = raw.get("c" + i);
				// An INTEGER PRIMARY KEY column is stored as NULL in the record and lives in the rowid.
				if (i == alias && v == null) v = raw.get("rowid");
				named.put(i < columns.size() ? columns.get(i) : "c" + i, v);
			}
			out.add(named);
		}
		return out;
	}

	/** Index of the column declared INTEGER PRIMARY KEY (a rowid alias), or -1. */
	private static int rowidColumn(String create) {
		List<String> names = columns(create);
		for (int i = 0; i < names.size(); i++) {
			// Matches the name, bare or quoted, after "(" or "," and followed by INTEGER PRIMARY
			// KEY; "CREATE TABLE t(id INTEGER PRIMARY KEY, n)" returns 0, but a separate PRIMARY
			// KEY(id) clause does not match.
			Pattern p = Pattern.compile("(?i)[(,]\\s*[\"`\\[]?" + Pattern.quote(names.get(i))
					+ "[\"`\\]]?\\s+INTEGER\\s+PRIMARY\\s+KEY\\b");
			if (p.matcher(create).find()) return i;
		}
		return -1;
	}

	static List<String> columns(String create) {
		List<String> out = new ArrayList<>();
		int open = create.indexOf('('), close = create.lastIndexOf(')');
		if (open < 0 || close <= open) return out;
		String body = create.substring(open + 1, close);
		// Split on commas that are not inside parentheses (DEFAULT (a,b) and the like).
		int depth = 0;
		StringBuilder part = new StringBuilder();
		List<String> parts = new ArrayList<>();
		for (char c : body.toCharArray()) {
			if (c == '(') depth++;
			else if (c == ')') depth--;
			// "a, b DEFAULT (1,2), c" gives three parts, because the inner comma is at depth 1.
			if (c == ',' && depth == 0) { parts.add(part.toString()); part.setLength(0); }
			else part.append(c);
		}
		parts.add(part.toString());
		for (String p : parts) {
			String t = p.strip();
			if (t.isEmpty()) continue;
			// The name is the first token with quote and bracket characters removed; parts that
			// start with a constraint keyword are skipped.
			String first = t.split("\\s+")[0].replaceAll("[\"`\\[\\]]", "");
			String upper = first.toUpperCase(Locale.ROOT);
			if (upper.equals("PRIMARY") || upper.equals("UNIQUE") || upper.equals("FOREIGN")
					|| upper.equals("CHECK") || upper.equals("CONSTRAINT")) continue;
			out.add(first);
		}
		return out;
	}

	private void readWal(Path wal) {
		try {
			if (!Files.isRegularFile(wal) || Files.size(wal) < 32) return;
			ByteBuffer w = ByteBuffer.wrap(Files.readAllBytes(wal));
			int magic = w.getInt(0);
			// A WAL whose magic (low bit masked) or page size differs from the main file is
			// ignored.
			if ((magic & ~1) != 0x377f0682 || w.getInt(8) != pageSize) return;
			int salt1 = w.getInt(16), salt2 = w.getInt(20);
			Map<Integer, byte[]> pending = new HashMap<>();
			int at = 32;
			// Each frame is a 24-byte header plus one page; the scan stops at a partial frame or
			// at the first frame whose salts differ from the WAL header's.
			while (at + 24 + pageSize <= w.capacity()
					&& w.getInt(at + 8) == salt1 && w.getInt(at + 12) == salt2) {
				int pgno = w.getInt(at);
				int commit = w.getInt(at + 4);
				byte[] page = new byte[pageSize];
				w.get(at + 24, page);
				// Frames are staged until one has a nonzero commit field, and later frames replace
				// earlier ones, so the newest committed copy wins and frames after the last commit
				// are dropped.
				pending.put(pgno, page);
				if (commit != 0) { // only committed transactions are visible
					walPages.putAll(pending);
					pending.clear();
				}
				at += 24 + pageSize;
			}
		} catch (IOException | RuntimeException ignored) {
			// A torn or foreign WAL just means we read the main file as-is.
		}
	}

	private ByteBuffer page(int number) {
		byte[] fromWal = walPages.get(number);
		if (fromWal != null) return ByteBuffer.wrap(fromWal);
		// Pages are 1-based: with 4096-byte pages, page 3 starts at 8192.
		int offset = (number - 1) * pageSize;
		if (number < 1 || offset + pageSize > db.capacity())
			throw new IllegalStateException("page " + number + " outside the file");
		return db.slice(offset, pageSize);
	}

	private List<Map<String, Object>> rows(int root) {
		List<Map<String, Object>> out = new ArrayList<>();
		walk(root, out, 0);
		return out;
	}

	private void walk(int number, List<Map<String, Object>> out, int depth) {
		if (depth > 40) return; // defensive: never recurse forever on a corrupt tree
		ByteBuffer p = page(number);
		int h = number == 1 ? 100 : 0; // page 1 begins with the 100-byte file header
		int type = p.get(h) & 0xff;
		int cells = p.getShort(h + 3) & 0xffff;
		// Interior pages (0x05 table, 0x02 index) have a 12-byte header that holds the rightmost
		// child at offset 8; leaves have 8 bytes.
		boolean interior = type == 0x05 || type == 0x02;
		int pointers = h + (interior ? 12 : 8);
		for (int i = 0; i < cells; i++) {
			int cell = p.getShort(pointers + 2 * i) & 0xffff;
			int[] pos = {cell};
			switch (type) {
				// Table leaf cell: payload size, rowid, then the record. The rowid is kept under the
				// "rowid" key.
				case 0x0d: {
					long payload = varint(p, pos);
					long rowid = varint(p, pos);
					Map<String, Object> row = record(payload(p, pos[0], payload, false));
					row.put("rowid", rowid);
					out.add(row);
				}
				break;
				// Index leaf cell: payload size and record, with no rowid.
				case 0x0a: {
					long payload = varint(p, pos);
					out.add(record(payload(p, pos[0], payload, true)));
				}
				break;
				// Table interior cell: only the child page number is read, since a full scan needs
				// no key.
				case 0x05:
					walk(p.getInt(cell), out, depth + 1);
					break;
				// The record of an index interior cell is added after its left subtree, so output
				// stays in key order.
				case 0x02: {
					walk(p.getInt(cell), out, depth + 1);
					pos[0] = cell + 4;
					long payload = varint(p, pos);
					out.add(record(payload(p, pos[0], payload, true)));
				}
				break;
				default:
					return; // not a b-tree page we understand
			}
		}
		if (interior) walk(p.getInt(h + 8), out, depth + 1); // rightmost child
	}

	/** The record bytes of a cell, following the overflow-page chain when they spill. */
	private byte[] payload(ByteBuffer p, int start, long size, boolean index) {
		int total = (int) size;
		// Largest payload kept on the page: usable-35 for table cells, (usable-12)*64/255-23 for
		// index cells; with usable 4096 the table limit is 4061.
		int max = index ? ((usable - 12) * 64 / 255) - 23 : usable - 35;
		byte[] out = new byte[total];
		if (total <= max) {
			p.get(start, out, 0, total);
			return out;
		}
		// With usable 4096, min is 4084*32/255-23 = 489; for a 10000-byte payload k = 489 + 9511 %
		// 4092 = 1816, which fits under 4061, so 1816 bytes stay local.
		int min = ((usable - 12) * 32 / 255) - 23;
		int k = min + (total - min) % (usable - 4);
		int local = k <= max ? k : min;
		p.get(start, out, 0, local);
		int next = p.getInt(start + local);
		int done = local, guard = 0;
		// Each overflow page starts with the next page number, followed by usable-4 payload bytes;
		// guard caps the chain length.
		while (done < total && next != 0 && guard++ < 100_000) {
			ByteBuffer o = page(next);
			int n = Math.min(usable - 4, total - done);
			o.get(4, out, done, n);
			done += n;
			next = o.getInt(0);
		}
		return out;
	}

	private static Map<String, Object> record(byte[] bytes) {
		ByteBuffer b = ByteBuffer.wrap(bytes);
		int[] pos = {0};
		// The header size counts itself, so serial types are read until pos reaches it.
		long headerSize = varint(b, pos);
		List<Long> types = new ArrayList<>();
		while (pos[0] < headerSize) types.add(varint(b, pos));
		int at = (int) headerSize;
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i < types.size(); i++) {
			long t = types.get(i);
			Object value;
			int len;
			if (t == 0) { len = 0; value = null; }
			else if (t >= 1 && t <= 6) {
				// Types 1-4 are ints of that many bytes, 5 is 6 bytes and 6 is 8, all big-endian.
				len = t == 5 ? 6 : t == 6 ? 8 : (int) t;
				long v = 0;
				for (int j = 0; j < len; j++) v = (v << 8) | (bytes[at + j] & 0xff);
				int bits = len * 8;
				// A single byte 0xff gives 255, which shifting left 56 and arithmetically right 56
				// turns into -1.
				if (bits < 64) v = (v << (64 - bits)) >> (64 - bits); // sign-extend
				value = v;
			}
			else if (t == 7) { len = 8; value = b.getDouble(at); }
			else if (t == 8 || t == 9) { len = 0; value = t == 8 ? 0L : 1L; }
			else if (t >= 12 && t % 2 == 0) {
				len = (int) ((t - 12) / 2);
				byte[] blob = new byte[len];
				System.arraycopy(bytes, at, blob, 0, len);
				value = blob;
			} else if (t >= 13) {
				len = (int) ((t - 13) / 2);
				value = new String(bytes, at, len, StandardCharsets.UTF_8);
			} else {
				// Types 10 and 11 read as null and use no body bytes.
				len = 0; value = null;
			}
			row.put("c" + i, value);
			at += len;
		}
		return row;
	}

	private static long varint(ByteBuffer b, int[] pos) {
		long v = 0;
		for (int i = 0; i < 9; i++) {
			// Each of the first eight bytes adds 7 bits, and a set high bit means more follow; a
			// ninth byte adds all 8 bits, so 0x81 0x00 reads as 128.
			int x = b.get(pos[0]++) & 0xff;
			if (i == 8) return (v << 8) | x;
			v = (v << 7) | (x & 0x7f);
			if ((x & 0x80) == 0) return v;
		}
		return v;
	}
}
