/*
 * Checks version strings against the requirement predicates found in mod metadata, and orders
 * versions by SemVer precedence. A requirement may be null, a JSON string or a JSON array; an
 * array passes if any string in it passes. A string is split on whitespace into parts that must
 * all pass. matchesOne handles each part by its operator prefix, a wildcard or an exact match, and
 * relies on compare, numbers, core and pre.
 */
package net.bravovan.launcher.doctor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Fabric / semantic-versioning predicates as they appear in {@code fabric.mod.json}.
 *
 * <p>Predicates that cannot be read evaluate to <em>true</em>, so they never produce a false
 * positive.
 */
final class VersionPredicate {
  private VersionPredicate() {}

  /**
   * Null requirement or version counts as met, and so does an empty array or any non-primitive,
   * non-array element; non-primitive entries inside an array are skipped.
   */
  static boolean matches(JsonElement requirement, String version) {
    if (requirement == null || requirement.isJsonNull() || version == null) return true;
    if (requirement.isJsonArray()) {
      JsonArray any = requirement.getAsJsonArray();
      if (any.isEmpty()) return true;
      for (JsonElement e : any) {
        if (e.isJsonPrimitive() && matches(e.getAsString(), version)) return true;
      }
      return false;
    }
    if (!requirement.isJsonPrimitive()) return true;
    return matches(requirement.getAsString(), version);
  }

  static boolean matches(String requirement, String version) {
    if ("*".equals(version)) return true; // a wildcard version satisfies any requirement
    String r = requirement.strip();
    if (r.isEmpty() || r.equals("*")) return true;
    // Parts are ANDed, so ">=1.2 <2" requires both bounds.
    for (String part : r.split("\\s+")) {
      if (!matchesOne(part, version)) return false;
    }
    return true;
  }

  private static boolean matchesOne(String part, String version) {
    try {
      // Two-character operators are tested before ">" and "<", or ">=1.2" would be read as ">"
      // against "=1.2".
      if (part.startsWith(">=")) return compare(version, part.substring(2)) >= 0;
      if (part.startsWith("<=")) return compare(version, part.substring(2)) <= 0;
      if (part.startsWith(">")) return compare(version, part.substring(1)) > 0;
      if (part.startsWith("<")) return compare(version, part.substring(1)) < 0;
      if (part.startsWith("=")) return compare(version, part.substring(1)) == 0;
      if (part.startsWith("~")) {
        // ~1.2.3 → >=1.2.3 <1.3.0
        String base = part.substring(1);
        // Example: ~1.2.3 against 1.2.9 passes (at least 1.2.3, major 1, minor 2), but 1.3.0 fails
        // on the minor. With a base of "~1" only the major must match. The version needs at least
        // two numbers.
        List<Long> b = numbers(base), v = numbers(version);
        return compare(version, base) >= 0 && v.size() >= 2 && b.size() >= 1
            && v.get(0).equals(b.get(0))
            && (b.size() < 2 || v.get(1).equals(b.get(1)));
      }
      if (part.startsWith("^")) {
        // ^1.2.3 → >=1.2.3 <2.0.0
        String base = part.substring(1);
        List<Long> b = numbers(base), v = numbers(version);
        return compare(version, base) >= 0 && !v.isEmpty() && !b.isEmpty()
            && v.get(0).equals(b.get(0));
      }
      // Example: "1.20.x" against "1.20.4" matches 1 and 20, then the x returns true. Without a
      // wildcard, all listed pieces must equal the version's core pieces.
      if (part.contains("x") || part.contains("X") || part.contains("*")) {
        String[] want = part.split("\\.");
        String[] have = core(version).split("\\.");
        for (int i = 0; i < want.length; i++) {
          String w = want[i];
          if (w.equalsIgnoreCase("x") || w.equals("*")) return true;
          if (i >= have.length || !w.equals(have[i])) return false;
        }
        return true;
      }
      // Padding in compare lets "1.2" match "1.2.0", and comparing cores lets "1.2.0" match
      // "1.2.0-beta".
      return compare(version, part) == 0 || core(version).equals(core(part));
    } catch (RuntimeException e) {
      return true; // never warn about a predicate we could not read
    }
  }

  /** SemVer precedence: numeric core, then release > pre-release, then identifier rules. */
  static int compare(String a, String b) {
    // Missing positions count as zero.
    List<Long> x = numbers(a), y = numbers(b);
    for (int i = 0; i < Math.max(x.size(), y.size()); i++) {
      long p = i < x.size() ? x.get(i) : 0, q = i < y.size() ? y.get(i) : 0;
      if (p != q) return Long.compare(p, q);
    }
    // The core is cut at the first '-' or '+', so it is shorter than the build-stripped string
    // only when a pre-release exists, e.g. "1.0.0-rc.1+b5".
    boolean preA = core(a).length() < a.replaceAll("\\+.*$", "").length();
    boolean preB = core(b).length() < b.replaceAll("\\+.*$", "").length();
    if (preA != preB) return preA ? -1 : 1; // 1.0.0-beta < 1.0.0
    // Build metadata never affects order.
    return preA ? comparePre(a, b) : 0;
  }

  private static int comparePre(String a, String b) {
    String[] x = pre(a).split("\\.");
    String[] y = pre(b).split("\\.");
    for (int i = 0; i < Math.min(x.length, y.length); i++) {
      int c;
      // Numeric identifiers compare by value, so rc.10 is after rc.2. If all shared identifiers
      // are equal, the shorter list sorts first.
      if (x[i].matches("\\d{1,12}") && y[i].matches("\\d{1,12}")) {
        c = Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i]));
      } else {
        c = x[i].compareToIgnoreCase(y[i]);
      }
      if (c != 0) return c;
    }
    return Integer.compare(x.length, y.length);
  }

  private static String pre(String version) {
    String v = version.strip().replaceAll("\\+.*$", "");
    int dash = v.indexOf('-');
    return dash < 0 ? "" : v.substring(dash + 1);
  }

  private static String core(String version) {
    return version.strip().replaceAll("[-+].*$", "");
  }

  private static List<Long> numbers(String version) {
    List<Long> out = new ArrayList<>();
    for (String piece : core(version).split("\\.")) {
      // "3beta" gives 3. Capping at 12 digits keeps parseLong within long range.
      String digits = piece.replaceAll("\\D.*$", "");
      if (digits.isEmpty()) break; // stop at the first piece that does not start with a digit
      out.add(Long.parseLong(digits.length() > 12 ? digits.substring(0, 12) : digits));
    }
    return out;
  }
}
