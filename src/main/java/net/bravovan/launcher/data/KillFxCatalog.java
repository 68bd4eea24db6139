/*
 * Lists the paid and free kill effects and stores the player's kill-effect choices in one JSON
 * file under the account config. all() pairs each of the fixed IDS with the server catalog's
 * "killfx" item of the same prefixed id, falling back to local text and a computed accent.
 * forSale, byId and name all build on all(), so every lookup rebuilds the list from the current
 * server items. Each setter reads the whole file, changes one key and writes it back, so the other
 * keys survive; a successful write then runs every registered listener.
 */
package net.bravovan.launcher.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.bravovan.velo.client.cosmetics.aura.AuraEffects;
import net.bravovan.velo.client.cosmetics.killfx.KillFxEffects;

public final class KillFxCatalog {

  // Display metadata for each effect. Values from the server catalog win; offline,
  // the name and description fall back to FALLBACK and the price to 1800.
  public record KillFxType(String id, String name, String description, int price, boolean inStore, String accent) {
    /**
     * Store item id, e.g. "meteor" gives "killfx_meteor", the form matched in all() and checked in
     * owns().
     */
    public String itemId() {
      return ITEM_PREFIX + id;
    }

    public KillFxEffects.Kind kind() {
      return KillFxEffects.kind(id);
    }
  }

  public static final String ITEM_PREFIX = "killfx_";

  /**
   * Fixed order of the paid effects; all() walks this list, so results keep this order and the
   * server catalog cannot add effects beyond it.
   */
  public static final List<String> IDS = List.of(
      "shatter", "orbital", "blackhole", "phoenix", "reaper",
      "glitch", "supernova", "frostbite", "meteor", "tornado",
      "grave", "thunder", "shadow", "katana", "jackpot");

  // Shown only when the catalog has no entry for an effect.
  private static final Map<String, String[]> FALLBACK = Map.ofEntries(
      Map.entry("shatter", new String[] { "Shatter", "Your victim bursts into glowing crystal shards that fly out, bounce and fade." }),
      Map.entry("orbital", new String[] { "Orbital Strike", "A target ring locks on, then a beam from the sky slams down and scorches the ground." }),
      Map.entry("blackhole", new String[] { "Black Hole", "A black hole opens where they fell, swallows everything around it and collapses with a bang." }),
      Map.entry("phoenix", new String[] { "Phoenix", "A column of fire roars up and a phoenix bursts out of it, wings beating, soaring away in sparks." }),
      Map.entry("reaper", new String[] { "Soul Reaper", "A scythe slashes twice and the soul is torn out of its chains, rising away." }),
      Map.entry("glitch", new String[] { "Glitch", "The body breaks up into pixels that glitch and float away, with binary rain and scan lines." }),
      Map.entry("supernova", new String[] { "Supernova", "A star collapses, then explodes - rays, shock shells and a glowing nebula." }),
      Map.entry("frostbite", new String[] { "Frostbite", "Ice spikes erupt around the body, freeze it in a crystal and shatter." }),
      Map.entry("meteor", new String[] { "Meteor", "A burning meteor streaks down and smashes a crater, throwing rocks and smoke." }),
      Map.entry("tornado", new String[] { "Tornado", "A whirlwind spins up out of the ground, lifting debris, and blows apart." }),
      Map.entry("grave", new String[] { "R.I.P.", "A gravestone rises out of the ground among candles and flowers, and a bell tolls." }),
      Map.entry("thunder", new String[] { "Thunder God", "Three forked lightning bolts strike and arcs crawl over the ground." }),
      Map.entry("shadow", new String[] { "Shadow", "Shadow tendrils burst out of the ground and drag them down into dark smoke, red eyes watching." }),
      Map.entry("katana", new String[] { "Katana", "Three katana slashes cross in a flash and the body bursts into cherry blossoms." }),
      Map.entry("jackpot", new String[] { "Jackpot", "7-7-7 pops up and a fountain of coins rains down." }));

  // Free effects, owned without a purchase.
  public static final Map<String, String> FREE = new LinkedHashMap<>();
  static {
    // LinkedHashMap keeps insertion order, so iterating FREE yields these in the order listed;
    // these keys never carry ITEM_PREFIX.
    FREE.put("free_lightning", "Lightning Strike");
    FREE.put("free_burst", "Color Burst");
    FREE.put("free_soul", "Soul Implosion");
    FREE.put("free_totem", "Totem Shatter");
    FREE.put("free_firework", "Firework Salute");
    FREE.put("free_void", "Void Pull");
    FREE.put("free_surge", "Electric Surge");
    FREE.put("free_confetti", "Confetti Rain");
  }

  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  /**
   * Run after every successful write(); CopyOnWriteArrayList lets a listener add or remove
   * listeners while the list is being run.
   */
  public static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

  private KillFxCatalog() {
  }

  public static List<KillFxType> all() {
    // Server items of the killfx category, each matched below by its id field against the prefixed
    // effect id.
    var server = WingsCatalog.serverItems("killfx");
    List<KillFxType> out = new ArrayList<>();
    for (String id : IDS) {
      JsonObject o = server.stream()
          .filter(i -> (ITEM_PREFIX + id).equals(i.get("id").getAsString())).findFirst().orElse(null);
      // Default accent is the effect's accent for default settings, formatted as zero-padded
      // lowercase hex, e.g. 0xff3030 becomes "#ff3030"; a catalog accent replaces it.
      String accent = String.format("#%06x",
          KillFxEffects.accent(KillFxEffects.kind(id), AuraEffects.Settings.DEFAULT));
      String[] fb = FALLBACK.get(id);
      // With no server entry the effect gets its fallback text, price 1800 and inStore false, so
      // forSale() leaves it out.
      if (o == null) {
        out.add(new KillFxType(id, fb[0], fb[1], 1800, false, accent));
        continue;
      }
      // Each field falls back on its own: a missing or null name, description or accent uses the
      // local value, a missing price is 1800 and a missing inStore counts as false.
      out.add(new KillFxType(id, str(o, "name", fb[0]), str(o, "description", fb[1]),
          o.has("price") ? o.get("price").getAsInt() : 1800,
          o.has("inStore") && o.get("inStore").getAsBoolean(), str(o, "accent", accent)));
    }
    return out;
  }

  /**
   * Keeps only entries marked inStore; with no server entries at all the result is empty.
   */
  public static List<KillFxType> forSale() {
    return all().stream().filter(KillFxType::inStore).toList();
  }

  public static Optional<KillFxType> byId(String id) {
    return all().stream().filter(t -> t.id().equals(id)).findFirst();
  }

  public static boolean owns(String effectId) {
    // Free effects are owned outright; any other id is checked in the store under its prefixed
    // form, e.g. "phoenix" as "killfx_phoenix".
    return FREE.containsKey(effectId) || StoreOwnership.owns(ITEM_PREFIX + effectId);
  }

  public static String name(String id) {
    // Null means nothing equipped and is shown as "None".
    if (id == null)
      return "None";
    if (FREE.containsKey(id))
      return FREE.get(id);
    // An id found in neither FREE nor the catalog comes back unchanged as its own name.
    return byId(id).map(KillFxType::name).orElse(id);
  }

  // ===== volume (shared by all kill effects) =====
  public static float volume() {
    JsonObject o = read();
    // A missing or null volume reads as 1; a stored value is clamped to 0..1.5, e.g. 2.0 reads as
    // 1.5.
    return o.has("volume") && !o.get("volume").isJsonNull() ? Math.max(0f, Math.min(1.5f, o.get("volume").getAsFloat()))
        : 1f;
  }

  public static void setVolume(float volume) {
    JsonObject o = read();
    // Clamped before saving with the same range volume() uses, e.g. -0.3 is stored as 0.
    o.addProperty("volume", Math.max(0f, Math.min(1.5f, volume)));
    write(o);
  }

  // ===== color of the free effects =====
  public static int freeColor() {
    JsonObject o = read();
    // When unset, the free effects use opaque red, 0xFFFF3030 in ARGB.
    return o.has("freeColor") && !o.get("freeColor").isJsonNull() ? o.get("freeColor").getAsInt() : 0xFFFF3030;
  }

  public static void setFreeColor(int argb) {
    JsonObject o = read();
    o.addProperty("freeColor", argb);
    write(o);
  }

  private static Path file() {
    return VeloPaths.accountConfig("cosmetics-killfx.json");
  }

  private static JsonObject read() {
    try {
      // Any read or parse failure, including a root that is not an object, yields an empty object;
      // a setter that then writes replaces the file with only its own key.
      if (Files.exists(file()))
        return JsonParser.parseString(Files.readString(file(), StandardCharsets.UTF_8)).getAsJsonObject();
    } catch (Exception ignored) {
    }
    return new JsonObject();
  }

  private static void write(JsonObject root) {
    try {
      VeloPaths.ensureDirectories();
      Files.writeString(file(), GSON.toJson(root), StandardCharsets.UTF_8);
    } catch (Exception e) {
      // The failure is rethrown unchecked, and in that case the listeners below do not run.
      throw new RuntimeException("Couldn't save the kill effect settings", e);
    }
    // Listeners run only after the file is written, so any of them that reads the settings sees
    // the new values.
    LISTENERS.forEach(Runnable::run);
  }

  public static String equipped() {
    JsonObject o = read();
    // A JSON null, as written by equip(null), reads the same as a missing key and returns null.
    return o.has("effectId") && !o.get("effectId").isJsonNull() ? o.get("effectId").getAsString() : null;
  }

  public static void equip(String effectId) {
    JsonObject o = read();
    // Clearing stores an explicit null rather than removing the key; equipped() treats both the
    // same.
    if (effectId == null)
      o.add("effectId", JsonNull.INSTANCE);
    else
      o.addProperty("effectId", effectId);
    write(o);
  }

  /** Optional per-effect color override (0 = the effect's own color). */
  public static int color(String effectId) {
    JsonObject o = read();
    // A missing colors key, or one that is not an object, also gives 0.
    if (o.has("colors") && o.get("colors").isJsonObject() && o.getAsJsonObject("colors").has(effectId))
      return o.getAsJsonObject("colors").get(effectId).getAsInt();
    return 0;
  }

  public static void setColor(String effectId, int argb) {
    JsonObject o = read();
    // Reuses the existing colors object when it is one; otherwise starts a fresh one, dropping any
    // non-object value.
    JsonObject colors = o.has("colors") && o.get("colors").isJsonObject() ? o.getAsJsonObject("colors")
        : new JsonObject();
    // Zero removes the override instead of storing it, matching the 0 that color() returns for a
    // missing entry.
    if (argb == 0)
      colors.remove(effectId);
    else
      colors.addProperty(effectId, argb);
    o.add("colors", colors);
    write(o);
  }

  /** Settings for an effect: fixed 100% strength plus its color override. */
  public static AuraEffects.Settings settings(String effectId) {
    return new AuraEffects.Settings(1f, 1f, 1f, color(effectId));
  }

  private static String str(JsonObject o, String k, String fb) {
    // A missing key or a JSON null gives the fallback fb.
    return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : fb;
  }
}
