/*
 * Holds a static catalogue of integer ids and paints a procedural texture for each one. Ids 1–63
 * count as blocks and 64 and up as items. Each id has a Def filled in once by the static
 * initializer, which also builds the immutable recipe list. The accessors read those Defs and fall
 * back to the Air definition for unset or out-of-range ids. Textures are painted into 16×16 ARGB
 * int arrays by pixels() from a seed derived from the id and variant, so repainting gives
 * identical pixels. They are then wrapped in JavaFX images and memoised in four maps plus a lazily
 * built crack array, all of which clearCache empties.
 */
package net.bravovan.launcher.sandbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;

/**
 * The Sandbox item catalogue: block ids (0–63) and item ids (64+). Each id has
 * a definition (name, stack size, mining properties); {@link #icon(int)} paints
 * a dedicated 16×16 texture per id and {@link #tile(int, int, int)} additionally
 * varies terrain tiles deterministically. Textures are cached.
 */
final class Items {

  /**
   * Block ids must stay below 64 for isBlock to report them, and all ids must stay below 256 to
   * index DEFS.
   */
  static final int AIR = 0, GRASS = 1, DIRT = 2, STONE = 3, LOG = 4, LEAVES = 5, PLANKS = 6;
  static final int COAL_ORE = 7, IRON_ORE = 8, RUBY_ORE = 9, BENCH = 10, TORCH = 11;
  static final int BEDROCK = 12, BRICK = 13, TRUNK = 14, KEY_FRAG = 15;
  static final int BRICK_CRYPT = 16, BRICK_FOUNDRY = 17, BRICK_SPIRE = 18, PLATFORM = 19;
  static final int SPIKES = 20, LAVA = 21, DOOR = 22, LEVER = 23, LEVER_ON = 24;
  static final int RUNE = 25, RUNE_LIT = 26, CHEST = 27, CHEST_OPEN = 28;
  static final int CRUMBLE = 29, GATE = 30, TRAP = 31;
  static final int SAND = 32, SANDSTONE = 33, SNOW = 34, ICE = 35;
  static final int BLOOD_ORE = 36, EMBER_ORE = 37, AETHER_ORE = 38, ANVIL = 39, SHALE = 40;
  static final int THORN = 41, ROOF = 42, CLOTH = 43, BRAZIER = 44, BRAZIER_LIT = 45;
  static final int CRATE = 46, PLATE = 47;
  /**
   * GLYPH to GLYPH_LAST covers ids 48–51. Ids 49 and 50 have no constant of their own and appear
   * as bare literals in the initializer and in pixels().
   */
  static final int GLYPH = 48, GLYPH_LAST = 51, WATER = 52;

  /**
   * Item ids start at 64, the first id for which isBlock returns false.
   */
  static final int STICK = 64, COAL = 65, IRON = 66, RUBY = 67, GEL = 68;
  static final int BLOODSTONE = 69, EMBERITE = 70, AETHERITE = 71;
  static final int SINEW = 72, ARROW = 73;
  static final int WARDEN_SIGIL = 74, GOLEM_CORE = 75, HERALD_EYE = 76;
  static final int MAP_CRYPT = 77, MAP_FOUNDRY = 78, MAP_SPIRE = 79;
  static final int HEAL_POTION = 80, SWIFT_ELIXIR = 81, STRENGTH_TONIC = 82, HEART_CRYSTAL = 83;
  static final int FEATHER = 84;

  /**
   * Pick ids run 96–101 and sword ids 104–113. The gaps are not registered, so known() is false
   * for them.
   */
  static final int WOOD_PICK = 96, STONE_PICK = 97, IRON_PICK = 98, RUBY_PICK = 99,
      BLOOD_PICK = 100, EMBER_PICK = 101;
  static final int WOOD_SWORD = 104, STONE_SWORD = 105, IRON_SWORD = 106, RUBY_SWORD = 107,
      BLOOD_SWORD = 108, EMBER_SWORD = 109, AETHER_SWORD = 110;
  static final int CRYPT_BLADE = 111, MAGMA_MAUL = 112, VOID_EDGE = 113;
  static final int WOOD_BOW = 116, BONE_BOW = 117, EMBER_BOW = 118, VOID_BOW = 119;
  static final int IRON_ARMOR = 120, RUBY_ARMOR = 121, BLOOD_ARMOR = 122,
      EMBER_ARMOR = 123, AETHER_ARMOR = 124;

  /** Per-id definition: name, stack size, mining and combat values. */
  static final class Def {
    /**
     * These defaults apply to every id until a registration helper or a later assignment overrides
     * them. For example, any item left alone stacks to 99.
     */
    String name = "?";
    int maxStack = 99;
    /**
     * Hardness stays -1 for all non-block items. It is also set explicitly to -1 for bedrock and
     * the dungeon and decoration blocks.
     */
    double hardness = -1;
    int needsTier;
    /**
     * A damage of 1 is what any non-weapon (and Air) reports. A bow of 0 marks a non-bow. A drop
     * of -1 makes drop() return the block's own id.
     */
    int pickTier, damage = 1, bow, defense, drop = -1;
    double glow;
    /**
     * Both flags start false. block() turns solid on, and passable blocks later set solid false
     * and clear true.
     */
    boolean solid, clear;
    /**
     * Tone is a single representative ARGB colour per id. Blocks get theirs from block(), and
     * everything else keeps this stone grey.
     */
    int tone = 0xFF57515C;
    String text = "";
  }

  /**
   * Indexed directly by id. Slots never registered stay null, which d() maps to Air and known()
   * reports as unknown.
   */
  private static final Def[] DEFS = new Def[256];

  /**
   * Creates a fresh Def, stores it in DEFS and returns it so callers can chain a field assignment.
   * Registering the same id twice replaces the earlier Def completely.
   */
  private static Def def(int id, String name) {
    Def d = new Def();
    d.name = name;
    DEFS[id] = d;
    return d;
  }

  /**
   * Marks the Def solid. The tier argument is stored as needsTier, the pick tier the block asks
   * for.
   */
  private static Def block(int id, String name, double hardness, int tier, int tone) {
    Def d = def(id, name);
    d.hardness = hardness;
    d.needsTier = tier;
    d.solid = true;
    d.tone = tone;
    return d;
  }

  /**
   * Tools stack to 1, and their melee damage is derived from the tier. For example, Iron Pickaxe
   * has tier 3 and so damage 4.
   */
  private static void pick(int id, String name, int tier) {
    Def d = def(id, name);
    d.maxStack = 1;
    d.pickTier = tier;
    d.damage = 1 + tier;
  }

  private static void sword(int id, String name, int damage) {
    Def d = def(id, name);
    d.maxStack = 1;
    d.damage = damage;
  }

  /**
   * Sets bow rather than damage, so a bow's melee damage() stays at the default 1. The tooltip
   * text embeds the bow value.
   */
  private static void bow(int id, String name, int damage) {
    Def d = def(id, name);
    d.maxStack = 1;
    d.bow = damage;
    d.text = "Left click shoots an arrow · " + damage + " damage";
  }

  /**
   * The tooltip is built from the defense value, so Iron Armor reads "... 2 defense".
   */
  private static void armor(int id, String name, int defense) {
    Def d = def(id, name);
    d.maxStack = 1;
    d.defense = defense;
    d.text = "Right click to wear · " + defense + " defense";
  }

  static {
    // Air is the fallback Def for every unknown id. Its clear flag is therefore what clear()
    // returns for out-of-range ids.
    Def air = def(AIR, "Air");
    air.clear = true;

    // Grass yields Dirt through drop(), while Dirt keeps drop -1 and yields itself.
    block(GRASS, "Grass", 0.45, 0, 0xFF4E5D33).drop = DIRT;
    block(DIRT, "Dirt", 0.45, 0, 0xFF543627);
    block(STONE, "Stone", 1.4, 1, 0xFF57515C);
    block(SHALE, "Shale", 2.0, 1, 0xFF34303A).drop = STONE;
    block(LOG, "Log", 1.1, 0, 0xFF7E5234);
    // Trunk shares the Log name and tone but is non-solid and clear, and drop() turns it into a
    // LOG item.
    Def trunk = block(TRUNK, "Log", 1.1, 0, 0xFF7E5234);
    trunk.solid = false;
    trunk.clear = true;
    trunk.drop = LOG;

    // Leaves keep the default drop of -1, but drop() handles LEAVES before reading it, so that
    // value is never used.
    Def leaves = block(LEAVES, "Leaves", 0.15, 0, 0xFF7A1F26);
    leaves.solid = false;
    leaves.clear = true;

    block(PLANKS, "Planks", 0.8, 0, 0xFF8A5A3A);
    block(COAL_ORE, "Coal Ore", 1.7, 1, 0xFF3A3540).drop = COAL;
    block(IRON_ORE, "Iron Ore", 2.1, 2, 0xFFC9A27E).drop = IRON;
    // Ruby Ore requires tier 3 and gives the first ore glow. Deeper ores below raise both tier and
    // glow.
    Def ruby = block(RUBY_ORE, "Ruby Ore", 2.6, 3, 0xFFD7262D);
    ruby.drop = RUBY;
    ruby.glow = 0.55;

    // needsTier climbs 4, 5, 6 across the three deep ores, matching pick tiers 5 and 6 and beyond.
    Def blood = block(BLOOD_ORE, "Bloodstone Ore", 3.0, 4, 0xFF8E1B3A);
    blood.drop = BLOODSTONE;
    blood.glow = 0.4;
    Def ember = block(EMBER_ORE, "Emberite Ore", 3.4, 5, 0xFFFF7A2E);
    ember.drop = EMBERITE;
    ember.glow = 0.7;
    Def aether = block(AETHER_ORE, "Aetherite Ore", 3.8, 6, 0xFFB48CFF);
    aether.drop = AETHERITE;
    aether.glow = 0.75;

    // Workbench and Anvil are registered as blocks with hardness but flagged passable, like
    // torches and cloth.
    Def bench = block(BENCH, "Workbench", 0.8, 0, 0xFF7E5234);
    bench.solid = false;
    bench.clear = true;

    Def anvil = block(ANVIL, "Anvil", 1.5, 0, 0xFF5C5560);
    anvil.solid = false;
    anvil.clear = true;

    Def torch = block(TORCH, "Torch", 0.05, 0, 0xFFFFB347);
    torch.solid = false;
    torch.clear = true;
    torch.glow = 1.0;

    // A hardness of -1 and drop AIR make drop() return 0 for bedrock.
    block(BEDROCK, "Bedrock", -1, 0, 0xFF1B1719).drop = AIR;
    block(BRICK, "Stone Bricks", 1.4, 1, 0xFF5C5560);
    block(SAND, "Sand", 0.4, 0, 0xFFC9A46A);
    block(SANDSTONE, "Sandstone", 1.2, 1, 0xFFB08A55);
    block(SNOW, "Snow", 0.35, 0, 0xFFE8EEF2).drop = SNOW;
    block(ICE, "Ice", 0.9, 1, 0xFF9CC7E0);
    block(ROOF, "Roof Tiles", 1.0, 0, 0xFF8A2A22);
    Def cloth = block(CLOTH, "Cloth", 0.3, 0, 0xFF8E1A26);
    cloth.solid = false;
    cloth.clear = true;

    // The loop covers the two brazier ids and all four glyph ids. The test id >= GLYPH names ids
    // 48–51 "Tablet" and ids 44–45 "Brazier".
    for (int id : new int[]{BRAZIER, BRAZIER_LIT, GLYPH, 49, 50, GLYPH_LAST}) {
      Def d = block(id, id >= GLYPH ? "Tablet" : "Brazier", -1, 0, 0xFF5C5560);
      d.solid = false;
      d.clear = true;
      d.drop = AIR;
    }
    // The loop gives all six the same grey tone and no glow, so only the lit brazier is adjusted
    // afterwards.
    DEFS[BRAZIER_LIT].glow = 1.0;
    DEFS[BRAZIER_LIT].tone = 0xFFFF8A2E;

    // Crate and pressure plate are solid with hardness -1 and drop AIR, like the dungeon bricks
    // below.
    block(CRATE, "Crate", -1, 0, 0xFF8A5A3A).drop = AIR;
    block(PLATE, "Pressure Plate", -1, 0, 0xFF6E6772).drop = AIR;

    // Thornstalk is passable and yields STICK when drop() is asked.
    Def thorn = block(THORN, "Thornstalk", 0.6, 0, 0xFF5F7A3A);
    thorn.solid = false;
    thorn.clear = true;
    thorn.drop = STICK;

    block(BRICK_CRYPT, "Crypt Brick", -1, 0, 0xFF6B6266).drop = AIR;
    block(BRICK_FOUNDRY, "Foundry Plate", -1, 0, 0xFF5A3A30).drop = AIR;
    block(BRICK_SPIRE, "Spire Stone", -1, 0, 0xFF2E2440).drop = AIR;

    // Solid dungeon blocks that drop nothing.
    block(DOOR, "Sealed Door", -1, 0, 0xFF3A3540).drop = AIR;
    // Trap and Crumbling Stone share the hardness -1, no-drop setup of the sealed door above.
    block(TRAP, "Trap", -1, 0, 0xFF3A3540).drop = AIR;
    block(CRUMBLE, "Crumbling Stone", -1, 0, 0xFF57515C).drop = AIR;

    // Platform has a positive hardness and keeps drop -1, so unlike the dungeon pieces it yields
    // itself.
    Def platform = block(PLATFORM, "Platform", 0.6, 0, 0xFF8A5A3A);
    platform.solid = false;
    platform.clear = true;

    // All eleven ids are created with an empty name, passable flags and drop AIR. The names, glows
    // and tones are filled in individually right after.
    for (int id : new int[]{SPIKES, LAVA, WATER, LEVER, LEVER_ON, RUNE, RUNE_LIT,
        CHEST, CHEST_OPEN, GATE, KEY_FRAG}) {
      Def d = block(id, "", -1, 0, 0xFF57515C);
      d.solid = false;
      d.clear = true;
      d.drop = AIR;
    }
    DEFS[SPIKES].name = "Spikes";
    DEFS[LAVA].name = "Lava";
    DEFS[LAVA].glow = 0.9;
    DEFS[LAVA].tone = 0xFFFF6A2A;
    DEFS[WATER].name = "Water";
    DEFS[WATER].tone = 0xFF3A7BD5;
    DEFS[LEVER].name = "Lever";
    // Each on/off pair (lever, rune, chest) shares one display name. Only pixels() and glow tell
    // the two states apart.
    DEFS[LEVER_ON].name = "Lever";
    DEFS[RUNE].name = "Rune";
    DEFS[RUNE_LIT].name = "Rune";
    DEFS[RUNE_LIT].glow = 0.6;
    DEFS[CHEST].name = "Chest";
    DEFS[CHEST_OPEN].name = "Chest";
    DEFS[GATE].name = "Gate";
    DEFS[GATE].glow = 0.9;
    DEFS[KEY_FRAG].name = "Key Fragment";
    DEFS[KEY_FRAG].glow = 0.8;

    // Materials & drops.
    def(STICK, "Stick");
    def(COAL, "Coal");
    def(IRON, "Iron");
    def(RUBY, "Ruby");
    def(GEL, "Gel");
    // The three deep materials carry tooltip text, and the other materials keep the empty default.
    def(BLOODSTONE, "Bloodstone").text = "Deep ore that appears once the Crypt Warden fell";
    def(EMBERITE, "Emberite").text = "Still warm. Appears once the Furnace Golem fell";
    def(AETHERITE, "Aetherite").text = "Hums quietly. Appears once the Void Herald fell";
    def(SINEW, "Sinew");
    def(ARROW, "Arrow");
    // Boss keepsakes.
    def(WARDEN_SIGIL, "Warden Sigil").text = "From the Crypt Warden - Bloodstone gear needs it";
    def(GOLEM_CORE, "Golem Core").text = "From the Furnace Golem - Emberite gear needs it";
    def(HERALD_EYE, "Herald Eye").text = "From the Void Herald - Aetherite gear needs it";
    // Consumables, used with a right click.
    def(HEAL_POTION, "Healing Potion").maxStack = 9;
    // def() returns the Def, so maxStack is set inline, while the text needs a second lookup
    // through DEFS.
    DEFS[HEAL_POTION].text = "Right click: +8 health";
    def(SWIFT_ELIXIR, "Swift Elixir").maxStack = 9;
    DEFS[SWIFT_ELIXIR].text = "Right click: faster for 60 s";
    def(STRENGTH_TONIC, "Strength Tonic").maxStack = 9;
    DEFS[STRENGTH_TONIC].text = "Right click: hit harder for 60 s";
    def(HEART_CRYSTAL, "Heart Crystal").maxStack = 9;
    DEFS[HEART_CRYSTAL].text = "Right click: +2 max health (up to 30)";
    // Feather charm: carrying it allows a second jump in the air.
    def(FEATHER, "Feather Charm").maxStack = 1;
    DEFS[FEATHER].text = "Carry it: jump again in the air";
    // Maps: carrying one shows the way to its dungeon.
    for (int map : new int[]{MAP_CRYPT, MAP_FOUNDRY, MAP_SPIRE}) {
      def(map, "").maxStack = 1;
      DEFS[map].text = "Carry it: the way to the dungeon shows at the top";
    }
    DEFS[MAP_CRYPT].name = "Map: Crimson Crypt";
    DEFS[MAP_FOUNDRY].name = "Map: Sunken Foundry";
    DEFS[MAP_SPIRE].name = "Map: Void Spire";

    // Tools.
    pick(WOOD_PICK, "Wooden Pickaxe", 1);
    // Pick tiers run 1–6, the same range as the needsTier values 1–6 set on stone and the ores
    // above.
    pick(STONE_PICK, "Stone Pickaxe", 2);
    pick(IRON_PICK, "Iron Pickaxe", 3);
    pick(RUBY_PICK, "Ruby Pickaxe", 4);
    pick(BLOOD_PICK, "Bloodstone Pickaxe", 5);
    pick(EMBER_PICK, "Emberite Pickaxe", 6);

    // Registration order follows damage rather than id order. For example, Crypt Blade (id 111,
    // damage 9) sits between Ruby and Bloodstone swords.
    sword(WOOD_SWORD, "Wooden Sword", 2);
    sword(STONE_SWORD, "Stone Sword", 3);
    sword(IRON_SWORD, "Iron Sword", 5);
    sword(RUBY_SWORD, "Ruby Sword", 7);
    sword(CRYPT_BLADE, "Crypt Blade", 9);
    sword(BLOOD_SWORD, "Bloodstone Sword", 11);
    sword(MAGMA_MAUL, "Magma Maul", 14);
    sword(EMBER_SWORD, "Emberite Sword", 15);
    sword(VOID_EDGE, "Void Edge", 18);
    sword(AETHER_SWORD, "Aetherite Sword", 21);

    // Bow damage values are also baked into each bow's tooltip by bow().
    bow(WOOD_BOW, "Wooden Bow", 3);
    bow(BONE_BOW, "Bone Bow", 7);
    bow(EMBER_BOW, "Emberite Bow", 11);
    bow(VOID_BOW, "Void Bow", 16);

    // Armor defense values are likewise baked into the tooltip text.
    armor(IRON_ARMOR, "Iron Armor", 2);
    armor(RUBY_ARMOR, "Ruby Armor", 3);
    armor(BLOOD_ARMOR, "Bloodstone Armor", 5);
    armor(EMBER_ARMOR, "Emberite Armor", 7);
    armor(AETHER_ARMOR, "Aetherite Armor", 9);

    // --- Crafting ---
    RECIPES = List.of(
        r(PLANKS, 4, Station.HAND, LOG, 1),
        r(STICK, 4, Station.HAND, PLANKS, 2),
        r(BENCH, 1, Station.HAND, PLANKS, 6),
        r(TORCH, 4, Station.HAND, COAL, 1, STICK, 1),
        r(TORCH, 2, Station.HAND, GEL, 1, STICK, 1),
        r(PLATFORM, 4, Station.HAND, PLANKS, 1),
        r(WOOD_PICK, 1, Station.BENCH, PLANKS, 3, STICK, 2),
        r(WOOD_SWORD, 1, Station.BENCH, PLANKS, 2, STICK, 1),
        r(STONE_PICK, 1, Station.BENCH, STONE, 3, STICK, 2),
        r(STONE_SWORD, 1, Station.BENCH, STONE, 2, STICK, 1),
        r(BRICK, 4, Station.BENCH, STONE, 4),
        r(WOOD_BOW, 1, Station.BENCH, STICK, 3, GEL, 2),
        r(ARROW, 10, Station.BENCH, STICK, 2, STONE, 1),
        r(HEAL_POTION, 1, Station.BENCH, GEL, 3, COAL, 1),
        r(ANVIL, 1, Station.BENCH, IRON, 5),
        r(IRON_PICK, 1, Station.ANVIL, IRON, 3, STICK, 2),
        r(IRON_SWORD, 1, Station.ANVIL, IRON, 2, STICK, 1),
        r(IRON_ARMOR, 1, Station.ANVIL, IRON, 8),
        r(RUBY_PICK, 1, Station.ANVIL, RUBY, 3, IRON, 2),
        r(RUBY_SWORD, 1, Station.ANVIL, RUBY, 3, IRON, 1),
        r(RUBY_ARMOR, 1, Station.ANVIL, RUBY, 6, IRON, 4),
        r(BLOOD_PICK, 1, Station.ANVIL, BLOODSTONE, 4, IRON, 2),
        r(BLOOD_SWORD, 1, Station.ANVIL, BLOODSTONE, 4, WARDEN_SIGIL, 1),
        r(BLOOD_ARMOR, 1, Station.ANVIL, BLOODSTONE, 8, WARDEN_SIGIL, 1),
        r(EMBER_PICK, 1, Station.ANVIL, EMBERITE, 4, BLOODSTONE, 2),
        r(EMBER_SWORD, 1, Station.ANVIL, EMBERITE, 4, GOLEM_CORE, 1),
        r(EMBER_ARMOR, 1, Station.ANVIL, EMBERITE, 8, GOLEM_CORE, 1),
        r(EMBER_BOW, 1, Station.ANVIL, EMBERITE, 3, SINEW, 2, GOLEM_CORE, 1),
        r(AETHER_SWORD, 1, Station.ANVIL, AETHERITE, 5, HERALD_EYE, 1),
        r(AETHER_ARMOR, 1, Station.ANVIL, AETHERITE, 10, HERALD_EYE, 1),
        r(VOID_BOW, 1, Station.ANVIL, AETHERITE, 4, SINEW, 2, HERALD_EYE, 1));

    // The caches are plain HashMaps created empty here. The static final fields declared further
    // down may be assigned by simple name inside this initializer.
    TEXTURES = new HashMap<>();
    WALLS = new HashMap<>();
    CANOPIES = new HashMap<>();
    DECOR = new HashMap<>();
  }

  /**
   * Never instantiated; every member is static.
   */
  private Items() {
  }

  /**
   * Any id outside 0–255, or an unregistered slot, resolves to Air's Def. For example, name(999)
   * returns "Air" and maxStack(999) returns 99.
   */
  private static Def d(int id) {
    Def d = (id >= 0 && id < 256) ? DEFS[id] : null;
    return d != null ? d : DEFS[AIR];
  }

  /**
   * Air itself is excluded, so known(AIR) is false even though its slot is filled.
   */
  static boolean known(int id) {
    return id > AIR && id < 256 && DEFS[id] != null;
  }

  /**
   * This is a pure range check: it is true for unregistered ids such as 53–63 as well.
   */
  static boolean isBlock(int id) {
    return id > AIR && id < 64;
  }

  static boolean solid(int id) {
    return d(id).solid;
  }

  static boolean clear(int id) {
    return d(id).clear;
  }

  static String name(int id) {
    return d(id).name;
  }

  static String text(int id) {
    return d(id).text;
  }

  static int maxStack(int id) {
    return d(id).maxStack;
  }

  /**
   * Returns -1 for all non-block items and unknown ids.
   */
  static double hardness(int id) {
    return d(id).hardness;
  }

  static int needsTier(int id) {
    // Returns 0 for every id not registered through block() with a tier, including every item.
    return d(id).needsTier;
  }

  static int pickTier(int id) {
    // Returns 0 for anything that is not a pick.
    return d(id).pickTier;
  }

  static int damage(int id) {
    // Returns 1 for non-weapons and unknown ids, because that is the Def default.
    return d(id).damage;
  }

  static int bow(int id) {
    // Returns 0 for anything that is not a bow.
    return d(id).bow;
  }

  static int defense(int id) {
    return d(id).defense;
  }

  static double glow(int id) {
    return d(id).glow;
  }

  static int tone(int id) {
    return d(id).tone;
  }

  /** What a block drops: leaves sometimes a stick, otherwise its drop id or the block itself. */
  static int drop(int id, SplittableRandom random) {
    // Leaves use the random source, giving a STICK with probability 0.12 and AIR otherwise. Other
    // ids never touch the random source.
    if (id == LEAVES) {
      return random.nextDouble() < 0.12 ? STICK : AIR;
    }
    // A negative drop means "itself": Dirt gives DIRT, Grass gives DIRT, Bedrock gives AIR (0).
    // Unknown ids resolve to Air's drop of -1 and so return their own id.
    int drop = d(id).drop;
    return drop < 0 ? id : drop;
  }

  /**
   * An id paired with a quantity. It is used both for recipe results and for recipe ingredients.
   */
  record Stack(int id, int count) {
  }

  /**
   * Where a recipe can be made; recipes tagged with a station are listed in RECIPES.
   */
  enum Station {HAND, BENCH, ANVIL}

  record Recipe(Stack result, List<Stack> needs, Station station) {
  }

  /**
   * The varargs are read as (id, count) pairs. For example, COAL, 1, STICK, 1 becomes [Coal×1,
   * Stick×1]. The loop bound i + 1 < length drops a trailing unpaired value, and the ingredient
   * list is made immutable.
   */
  private static Recipe r(int id, int count, Station station, int... needs) {
    List<Stack> list = new ArrayList<>();
    for (int i = 0; i + 1 < needs.length; i += 2) {
      list.add(new Stack(needs[i], needs[i + 1]));
    }
    return new Recipe(new Stack(id, count), List.copyOf(list), station);
  }

  /**
   * Immutable and in declaration order. TORCH appears twice, with different ingredients and yields
   * (4 from coal, 2 from gel).
   */
  static final List<Recipe> RECIPES;

  /**
   * Keys are the id for variant 0 and id + 1000 × variant for tile variants 1 and 2. For example,
   * Stone variant 2 is cached under 2003. Since ids are below 256, the keys never collide.
   */
  private static final Map<Integer, Image> TEXTURES;
  private static final Map<Integer, Image> WALLS;
  private static final Map<Integer, Image> CANOPIES;
  private static final Map<Integer, Image> DECOR;
  /**
   * Null until crack() first builds all four stages, and reset to null by clearCache.
   */
  private static Image[] cracks;

  // ---- Image cache --------------------------------------------------------

  static void clearCache() {
    // After clearing, the next request repaints. The seeds are fixed per id and variant, so the
    // repainted pixels match the old ones.
    TEXTURES.clear();
    WALLS.clear();
    CANOPIES.clear();
    DECOR.clear();
    cracks = null;
  }

  static Image icon(int id) {
    // Always uses variant 0. An id with no case in pixels() yields a fully transparent 16×16 image
    // that is still cached.
    return TEXTURES.computeIfAbsent(id, k -> image(pixels(k, 0)));
  }

  /** Varied terrain tile for a position: a deterministic hash picks one of three
   * painted variants, so large fields break up instead of tiling visibly. */
  static Image tile(int id, int x, int y) {
    // Ids outside the varied set always show the single base icon.
    if (!varied(id)) {
      return icon(id);
    }
    // Hashes the position into 0–2. The products are done in long, and the mask clears the sign
    // bit so % 3 is never negative. Example: x=1, y=0 gives 73856093, which mod 3 is 2, so variant
    // 2 is used.
    int v = (int) (((x * 73856093L) ^ (y * 19349663L)) & 0x7FFFFFFF) % 3;
    // The lambda paints from the outer id rather than from k, because k carries the 1000 × v
    // offset.
    return v == 0 ? icon(id)
        : TEXTURES.computeIfAbsent(id + 1000 * v, k -> image(pixels(id, v)));
  }

  private static boolean varied(int id) {
    // Terrain, ore and brick ids get three variants, and every other id is drawn with a single
    // texture.
    return switch (id) {
      case GRASS, DIRT, STONE, SHALE, IRON_ORE, COAL_ORE, RUBY_ORE,
          SAND, SANDSTONE, SNOW, BLOOD_ORE, EMBER_ORE, AETHER_ORE,
          BRICK, BRICK_CRYPT, BRICK_FOUNDRY, BRICK_SPIRE -> true;
      default -> false;
    };
  }

  /** Background wall variant of a block: darkened, with transparent pixels filled dark. */
  static Image wall(int block) {
    // Repaints the block from scratch instead of reading the cached icon array. Transparent pixels
    // become near-black, and others are forced opaque and darkened. Example: stone's 0xFF57515C ×
    // 0.42 becomes 0xFF242226. The three dungeon brick ids 16–18 use the lighter 0.50.
    return WALLS.computeIfAbsent(block, k -> {
      int[] px = pixels(k, 0);
      for (int i = 0; i < px.length; i++) {
        px[i] = (px[i] >>> 24) == 0 ? 0xFF0E0B0C
            : shade(px[i] | 0xFF000000, k >= BRICK_CRYPT && k <= BRICK_SPIRE ? 0.50 : 0.42);
      }
      return image(px);
    });
  }

  /** Crack overlay for mining progress, stages 0–3, drawn as translucent dark lines. */
  static Image crack(int stage) {
    // All four stages are built together with a fixed seed. One pixel array accumulates, so each
    // stage contains the previous one's lines plus 2 + s new lines. Stage 3 therefore holds
    // 2+3+4+5 = 14 strokes.
    if (cracks == null) {
      cracks = new Image[4];
      SplittableRandom random = new SplittableRandom(11);
      int[] px = new int[256];
      for (int s = 0; s < 4; s++) {
        for (int line = 0; line < 2 + s; line++) {
          // nextInt(-2, 3) yields −2..2, so each stroke starts within 6–10 on both axes.
          int x = 8 + random.nextInt(-2, 3);
          int y = 8 + random.nextInt(-2, 3);
          // Each stroke walks 3 + 2s steps, moving −1..1 per axis and clamped to the grid. Later
          // stages therefore have longer strokes.
          for (int i = 0; i < 3 + s * 2; i++) {
            x = clamp(x + random.nextInt(-1, 2), 0, 15);
            y = clamp(y + random.nextInt(-1, 2), 0, 15);
            px[y * 16 + x] = 0xD0100808;
          }
        }
        // The array is cloned because it keeps being drawn on for the following stages.
        cracks[s] = image(px.clone());
      }
    }
    // Out-of-range stages are clamped. For example, −1 shows stage 0 and 7 shows stage 3.
    return cracks[Math.max(0, Math.min(3, stage))];
  }

  /** Small decoration sprite of the given kind (0–13), outlined and cached. */
  static Image decor(int kind) {
    // Each kind paints from its own seed (77 + kind), so a sprite is repeatable. A kind with no
    // case gives an empty, transparent sprite that is still cached.
    return DECOR.computeIfAbsent(kind, k -> {
      int[] p = new int[256];
      SplittableRandom r = new SplittableRandom(77 + k);
      switch (k) {
        case 0 -> {
          // Seven vertical strands of height 3–6 grow up from the bottom row. Above height 2 they
          // lean one pixel alternately right and left, and their top pixel is lighter.
          for (int i = 0; i < 7; i++) {
            int x = 2 + r.nextInt(12);
            int h = 3 + r.nextInt(4);
            for (int y = 0; y < h; y++) {
              set(p, x + (y > 2 ? (i % 2 == 0 ? 1 : -1) : 0), 15 - y, y == h - 1 ? 0xFF8A9A55 : 0xFF5E6E3A);
            }
          }
        }
        case 1 -> {
          // A stem occupies column 7 from row 9 down. The eight petals ring the centre (7,7),
          // which is then overwritten with its own colour.
          for (int y = 9; y < 16; y++) {
            set(p, 7, y, 0xFF4E5D33);
          }
          set(p, 6, 12, 0xFF5E6E3A);
          set(p, 5, 11, 0xFF5E6E3A);
          int[][] petals = {{7, 6}, {6, 7}, {8, 7}, {7, 8}, {6, 6}, {8, 6}, {6, 8}, {8, 8}};
          for (int[] pt : petals) {
            set(p, pt[0], pt[1], 0xFFD7262D);
          }
          set(p, 7, 7, 0xFFFFD27A);
          set(p, 6, 6, 0xFFFF6B70);
        }
        case 2 -> {
          // Nine fan rays spread from (8,15) at angles 0.15π to 0.87π. Each ray has six steps,
          // stretched 1.2× horizontally and lighter past step 3.
          for (int i = 0; i < 9; i++) {
            double a = Math.PI * (0.15 + i * 0.09);
            for (int s = 0; s < 6; s++) {
              set(p, 8 + (int) Math.round(Math.cos(a) * s * 1.2), 15 - (int) Math.round(Math.sin(a) * s),
                  s > 3 ? 0xFFB09460 : 0xFF6E5630);
            }
          }
        }
        case 3 -> {
          // Two near-horizontal lines with end knobs at columns 1 and 14, all within the bottom
          // four rows.
          line(p, 2, 14, 13, 13, 0xFFE8DEC8);
          line(p, 3, 15, 12, 14, 0xFFC8BEA8);
          set(p, 1, 13, 0xFFE8DEC8);
          set(p, 1, 15, 0xFFE8DEC8);
          set(p, 14, 12, 0xFFE8DEC8);
          set(p, 14, 14, 0xFFE8DEC8);
        }
        case 4 -> {
          // Eight columns grow up from the bottom. Pixels above height 2 are white and lower ones
          // blue-grey.
          for (int i = 0; i < 8; i++) {
            int x = 3 + r.nextInt(10);
            for (int y = 0; y < 3 + r.nextInt(4); y++) {
              set(p, x, 15 - y, y > 2 ? 0xFFFFFFFF : 0xFF4E6E78);
            }
          }
        }
        case 5 -> {
          // Three two-pixel-wide columns at x 4, 7 and 10, each 4–9 tall. The right half is
          // darker, and its top pixel is left transparent.
          for (int c = 0; c < 3; c++) {
            int x = 4 + c * 3;
            int h = 4 + r.nextInt(6);
            for (int y = 0; y < h; y++) {
              set(p, x, 15 - y, 0xFFB8E4FF);
              set(p, x + 1, 15 - y, y < h - 1 ? 0xFF6EA8D0 : 0);
            }
          }
        }
        case 6, 7 -> {
          // Kinds 6 and 7 share one shape, a stem in rows 11–15 under a cap in rows 8–10. Kind 7
          // only swaps in the teal glow palette.
          boolean glow = k == 7;
          int cap = glow ? 0xFF6EF0D0 : 0xFFB3232B;
          for (int y = 11; y < 16; y++) {
            set(p, 7, y, 0xFFE8DEC8);
            set(p, 8, y, 0xFFC8BEA8);
          }
          for (int x = 4; x < 12; x++) {
            set(p, x, 10, cap);
            if (x > 4 && x < 11) {
              set(p, x, 9, cap);
            }
            if (x > 5 && x < 10) {
              set(p, x, 8, glow ? 0xFFB8FFF0 : 0xFFFF6B70);
            }
          }
          set(p, 6, 9, 0xFFFFFFFF);
        }
        case 8 -> {
          // Each spike is {centre x, height}. It is three pixels wide until two rows from its tip,
          // with a pale left edge.
          int[][] spikes = {{5, 7}, {8, 11}, {11, 6}};
          for (int[] s : spikes) {
            for (int y = 0; y < s[1]; y++) {
              int half = y < s[1] - 2 ? 1 : 0;
              for (int x = s[0] - half; x <= s[0] + half; x++) {
                set(p, x, 15 - y, x < s[0] ? 0xFFEADCFF : 0xFF8A5AE0);
              }
            }
          }
        }
        case 9 -> {
          for (int y = 0; y < 12; y++) {
            // The shape hangs from the top row and narrows downward. At row 0, half is 2, giving x
            // 5–10, and at row 11, half is 0, giving x 7–8.
            int half = Math.max(0, (11 - y) / 4);
            for (int x = 7 - half; x <= 8 + half; x++) {
              set(p, x, y, x < 8 ? 0xFF68616E : 0xFF48424C);
            }
          }
        }
        case 10 -> {
          // Five wavy strands hang from the top at x 2, 5, 8, 11 and 14. Each is 5–13 pixels long
          // and sways by up to one pixel.
          for (int i = 0; i < 5; i++) {
            int x = 2 + i * 3;
            int len = 5 + r.nextInt(9);
            for (int y = 0; y < len; y++) {
              set(p, x + (int) Math.round(Math.sin(y * 0.6 + i) * 0.7), y, 0xFF4A3022);
            }
          }
        }
        case 11 -> {
          // An 8×6 pale block in rows 9–14 with its two bottom corners left out. Dark pixels are
          // placed at rows 11 and 13, and two pale pixels on row 15.
          for (int y = 9; y < 15; y++) {
            for (int x = 4; x < 12; x++) {
              if (y != 14 || (x != 4 && x != 11)) {
                set(p, x, y, 0xFFE8DEC8);
              }
            }
          }
          set(p, 5, 11, 0xFF1A1010);
          set(p, 6, 11, 0xFF1A1010);
          set(p, 9, 11, 0xFF1A1010);
          set(p, 10, 11, 0xFF1A1010);
          set(p, 7, 13, 0xFF1A1010);
          set(p, 8, 15, 0xFFC8BEA8);
          set(p, 6, 15, 0xFFC8BEA8);
        }
        case 12 -> {
          for (int y = 11; y < 16; y++) {
            for (int x = 3; x < 13; x++) {
              // A triangle with its base on the bottom row, where |x−8| < 6 gives x 3–12,
              // narrowing to |x−8| < 2 at row 11. Dark and orange pixels alternate by (x + y) % 3.
              if (Math.abs(x - 8) + (15 - y) < 6) {
                set(p, x, y, (x + y) % 3 == 0 ? 0xFFFF8A2E : 0xFF3A2A28);
              }
            }
          }
        }
        case 13 -> {
          // Five lines fanning from the top-left corner area with alpha 0x88. That alpha is just
          // above the 0x80 outline threshold, so outline() still rings them.
          line(p, 0, 0, 12, 12, 0x88E8E0E8);
          line(p, 0, 0, 15, 4, 0x88E8E0E8);
          line(p, 0, 0, 4, 15, 0x88E8E0E8);
          line(p, 0, 6, 6, 0, 0x88E8E0E8);
          line(p, 0, 11, 11, 0, 0x88E8E0E8);
        }
        default -> {
        }
      }
      // Outlining after painting gives every kind the same dark border.
      outline(p);
      return image(p);
    });
  }

  // ---- Canopies -----------------------------------------------------------

  static final int CANOPY_W = 88;
  static final int CANOPY_H = 76;

  /**
   * A pre-rendered tree crown: overlapping wobbly blobs lit from the upper
   * left, dithered into five tones and ringed with a dark outline.
   *
   * @param biome biomes 1 and 2 get their own crown shapes and palettes
   * @param variant picks a different deterministic crown
   */
  static Image canopy(int biome, int variant) {
    // The key biome × 10 + variant stays distinct only while variant is 0–9. For example, biome 2,
    // variant 3 gives key 23, which also seeds the crown as 500 + 23 × 31.
    return CANOPIES.computeIfAbsent(biome * 10 + variant, v -> {
      SplittableRandom r = new SplittableRandom(500 + v * 31L);
      int w = CANOPY_W, h = CANOPY_H;
      // Biome 1 crowns have 4–5 blobs, and every other biome has 7–9.
      int lobes = biome == 1 ? 4 + r.nextInt(2) : 7 + r.nextInt(3);
      // The first blob sits in the middle, the others are spread around it.
      double[][] blobs = new double[lobes][3]; // cx, cy, radius
      for (int i = 0; i < lobes; i++) {
        // Angles span 1.05π–1.95π, where sine is negative, so the outer blobs sit above and beside
        // the centre. Blob 0 has distance 0, so its π/2 offset does not move it, though it still
        // draws a random value.
        double angle = Math.PI * (1.05 + r.nextDouble() * 0.9) + (i == 0 ? Math.PI / 2 : 0);
        double dist = i == 0 ? 0 : 10 + r.nextDouble() * 14;
        // The centre is (44, 42.56). Offsets are stretched 1.25× horizontally and 0.9× vertically,
        // so the crown is wider than tall.
        blobs[i][0] = w / 2.0 + Math.cos(angle) * dist * 1.25;
        blobs[i][1] = h * 0.56 + Math.sin(angle) * dist * 0.9;
        // The central blob has radius 17 (biome 1) or 25. The others have 9–18 or 13–22.
        blobs[i][2] = i == 0 ? (biome == 1 ? 17 : 25) : (biome == 1 ? 9 : 13) + r.nextDouble() * 9;
      }
      int[] palette = switch (biome) { // dark to light
        case 1 -> new int[]{0xFF2E2418, 0xFF4A3A22, 0xFF6E5630, 0xFF8E7444, 0xFFB09460};
        case 2 -> new int[]{0xFF1E3442, 0xFF2E5266, 0xFF4E7A92, 0xFF86AFC4, 0xFFE4F0F6};
        default -> new int[]{0xFF3A0E12, 0xFF5E171D, 0xFF86222A, 0xFFAE2E36, 0xFFD34A50};
      };
      // A 4×4 ordered-dither threshold matrix holding 0–15, indexed by the low two bits of y and
      // x.
      int[][] bayer = {{0, 8, 2, 10}, {12, 4, 14, 6}, {3, 11, 1, 9}, {15, 7, 13, 5}};
      int[] px = new int[w * h];
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          double best = -1, light = 0;
          for (double[] b : blobs) {
            // The radius wobbles by ±1.6 in seven bumps around each blob, phased by its radius, so
            // edges are not perfect circles.
            double wobble = Math.sin(Math.atan2(y - b[1], x - b[0]) * 7 + b[2]) * 1.6;
            // A normalised distance in which 1 is the blob rim. The vertical axis is weighted
            // 1.08, so blobs are slightly flatter.
            double dd = Math.hypot(x - b[0], (y - b[1]) * 1.08) / (b[2] + wobble);
            if (dd >= 1) {
              continue;
            }
            double inside = 1 - dd;                              // 0 edge ‥ 1 core
            double lx = (b[0] - x) / b[2];                       // light from the upper left
            double ly = (b[1] - y) / b[2];
            // Light rises toward the upper left and the blob core, and falls toward the image
            // bottom. Example: a blob centre at y ≈ 42.56 gives 0.45 + 0.20 − 0.196 = 0.454.
            double l = 0.45 + lx * 0.28 + ly * 0.42 + inside * 0.20 - (double) y / h * 0.35;
            if (inside > best) {                                 // strongest overlapping blob wins
              best = inside;
              light = l;
            }
          }
          // Pixels outside every blob stay 0, which is transparent and also marks "empty" for the
          // speckle and outline passes.
          if (best < 0) {
            continue;
          }
          // Clamped below 4 so base is at most 3 before dithering. Continuing the example, 0.454 ×
          // 4.2 = 1.907, so base is 1. The fraction × 16 = 14.5 exceeds every threshold but 15, so
          // most such pixels move up to tone 2.
          double level = Math.max(0, Math.min(3.999, light * 4.2));
          int base = (int) level;
          if ((level - base) * 16 > bayer[y & 3][x & 3]) { // ordered dither between tones
            base++;
          }
          // Biome 2 forces its palest tone on the brightest spots regardless of the dither.
          if (biome == 2 && light > 0.95) {     // brightest spots get the top tone
            base = 4;
          }
          px[y * w + x] = palette[Math.min(4, base)];
        }
      }
      // There are 140 random draws, which may repeat. Only filled pixels change, becoming either
      // 1.2× brighter or the darkest palette tone.
      for (int k = 0; k < 140; k++) {           // random speckles on the crown
        int i = r.nextInt(w * h);
        if (px[i] != 0) {
          px[i] = r.nextDouble() < 0.5 ? shade(px[i], 1.2) : palette[0];
        }
      }
      // Filled status is read from the copy, so freshly drawn outline pixels do not grow the ring
      // further. The result is exactly one pixel of darkened palette[0] around the crown.
      int[] copy = px.clone();                  // dark outline around the crown
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          if (copy[y * w + x] != 0) {
            continue;
          }
          boolean edge = (x > 0 && copy[y * w + x - 1] != 0) || (x < w - 1 && copy[y * w + x + 1] != 0)
              || (y > 0 && copy[(y - 1) * w + x] != 0) || (y < h - 1 && copy[(y + 1) * w + x] != 0);
          if (edge) {
            px[y * w + x] = shade(palette[0], 0.6);
          }
        }
      }
      // Writes the whole buffer as int ARGB with a scanline stride of w.
      WritableImage image = new WritableImage(w, h);
      image.getPixelWriter().setPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), px, 0, w);
      return image;
    });
  }

  // ---- Shared painting helpers --------------------------------------------

  /** Material colour triples {light, mid, dark} for tiered items. */
  static int[] material(String name) {
    // Returns a {light, mid, dark} triple. An unrecognised name falls back to white and two greys.
    return switch (name) {
      case "wood" -> new int[]{0xFFB07A50, 0xFF8A5A3A, 0xFF5A3A28};
      case "stone" -> new int[]{0xFF9A949E, 0xFF6E6772, 0xFF48424C};
      case "iron" -> new int[]{0xFFF4ECE4, 0xFFC9C0B8, 0xFF8C8480};
      case "ruby" -> new int[]{0xFFFF7A80, 0xFFD7262D, 0xFF8A1218};
      case "blood" -> new int[]{0xFFD0506F, 0xFF8E1B3A, 0xFF4A0E20};
      case "ember" -> new int[]{0xFFFFC27A, 0xFFFF6A2A, 0xFFA8320E};
      case "aether" -> new int[]{0xFFEADCFF, 0xFFA57BFF, 0xFF5B3BA8};
      case "bone" -> new int[]{0xFFF4EBDA, 0xFFD8CCB4, 0xFF9A8E78};
      case "void" -> new int[]{0xFFC9A8FF, 0xFF6E3FD0, 0xFF2A1450};
      default -> new int[]{0xFFFFFFFF, 0xFFAAAAAA, 0xFF555555};
    };
  }

  /**
   * The seed combines id and variant with distinct multipliers, so each (id, variant) pair always
   * paints the same pattern. Each case draws on a fresh transparent array, and ids with no case
   * come back fully transparent.
   */
  private static int[] pixels(int id, int variant) {
    SplittableRandom r = new SplittableRandom(1000 + id * 7919L + variant * 104729L);
    int[] p = new int[256];
    switch (id) {
      // Grass is dirt with a 3–5 pixel top layer whose first row uses the lighter colour.
      case GRASS -> topped(p, r, 0xFF6C7A43, 0xFF4E5D33);
      case DIRT -> dirt(p, r);
      case STONE -> stone(p, r, 0xFF57515C, 0xFF68616E, 0xFF433E48);
      case LOG -> bark(p, r, true);
      case TRUNK -> bark(p, r, false);
      case LEAVES -> {
        for (int i = 0; i < 256; i++) {
          p[i] = vary(0xFF5A171C, r, 0.06);
        }
      }
      case PLANKS -> planks(p, r);
      case COAL_ORE -> ore(p, r, 0xFF17131A, 0xFF3A3540, false);
      case IRON_ORE -> ore(p, r, 0xFFC9A27E, 0xFFE6C9A8, false);
      case RUBY_ORE -> ore(p, r, 0xFFD7262D, 0xFFFF7A80, false);
      case BENCH -> {
        for (int x = 1; x < 15; x++) {
          // Index 96 is row 6 and index 112 is row 7, giving a two-row top from x 1 to 14. Legs
          // run down columns 2–3 and 12–13, and index 80 is row 5.
          p[96 + x] = vary(0xFF9A6A45, r, 0.06); // bench top
          p[112 + x] = vary(0xFF7A5034, r, 0.06);
        }
        for (int y = 8; y < 16; y++) {
          p[y * 16 + 2] = 0xFF5A3A28;
          p[y * 16 + 3] = 0xFF4A3022;
          p[y * 16 + 12] = 0xFF5A3A28;
          p[y * 16 + 13] = 0xFF4A3022;
        }
        for (int x = 4; x < 8; x++) {
          p[80 + x] = 0xFFB9B4BE;
        }
        outline(p);
      }
      case TORCH -> {
        // A stick in columns 7–8 for rows 7–14, with a flame of mixed warm pixels in rows 3–6.
        for (int y = 7; y < 15; y++) {
          p[y * 16 + 7] = 0xFF6A4630;
          p[y * 16 + 8] = 0xFF4A3022;
        }
        set(p, 7, 5, 0xFFFFD27A);
        set(p, 8, 5, 0xFFFFB347);
        set(p, 7, 6, 0xFFFF8A3D);
        set(p, 8, 6, 0xFFFFD27A);
        set(p, 7, 4, 0xFFFF6B3D);
        set(p, 8, 4, 0xFFFFEB30);
        set(p, 8, 3, 0xFFFF8A3D);
        outline(p);
      }
      case BEDROCK -> {
        for (int i = 0; i < 256; i++) {
          // Each pixel picks one of two dark tones and varies it by up to ±20 %, so bedrock has no
          // structure.
          p[i] = vary(r.nextDouble() < 0.5 ? 0xFF1B1719 : 0xFF2A2427, r, 0.2);
        }
      }
      case BRICK -> bricks(p, r, 0xFF6E6772, 0xFF5C5560, 0xFF2C272D);
      case KEY_FRAG -> {
        // Key pixel pairs: each listed point is drawn light with a darker pixel to its right.
        int[][] key = {{7, 2}, {8, 2}, {6, 3}, {9, 3}, {6, 4}, {9, 4}, {7, 5}, {8, 5},
            {7, 6}, {7, 7}, {7, 8}, {7, 9}, {8, 9}, {7, 10}, {7, 11}, {8, 11}, {9, 11}};
        for (int[] k : key) {
          set(p, k[0], k[1], 0xFFC9A8FF);
          set(p, k[0] + 1, k[1], 0xFF8A5AE0);
        }
        outline(p);
      }
      case BRICK_CRYPT -> bricks(p, r, 0xFF7A7074, 0xFF625A5E, 0xFF3A1418);
      case BRICK_FOUNDRY -> { // riveted plates
        for (int y = 0; y < 16; y++) {
          for (int x = 0; x < 16; x++) {
            // Seams fall on columns and rows where the coordinate mod 8 is 7. Rivets sit at
            // positions 1 and 5 mod 8 on both axes, giving four rivets per 8×8 plate.
            boolean seam = (x % 8 == 7) || (y % 8 == 7);
            boolean rivet = (x % 8 == 1 || x % 8 == 5) && (y % 8 == 1 || y % 8 == 5);
            p[y * 16 + x] = vary(seam ? 0xFF2A1A16 : rivet ? 0xFFB07050 : (x + y) % 7 == 0 ? 0xFF6E4636 : 0xFF5A3A30, r, 0.06);
          }
        }
      }
      case BRICK_SPIRE -> {
        for (int i = 0; i < 256; i++) {
          p[i] = vary(0xFF2E2440, r, 0.08);
        }
        for (int k = 0; k < 3; k++) { // embedded bright shards
          // Shard positions are kept within 0–13, so the 2×2 shard fits, although set() would clip
          // anyway.
          int x = r.nextInt(14), y = r.nextInt(14);
          set(p, x, y, 0xFFB48CFF);
          set(p, x + 1, y, 0xFF6E4FB0);
          set(p, x, y + 1, 0xFF6E4FB0);
        }
        for (int x = 0; x < 16; x++) {
          // Only the top row is brightened 1.3×.
          p[x] = shade(p[x], 1.3);
        }
      }
      case PLATFORM -> {
        for (int x = 0; x < 16; x++) {
          p[x] = vary(0xFFA87048, r, 0.05);
          p[16 + x] = vary(0xFF8A5A3A, r, 0.05);
          p[32 + x] = vary(0xFF8A5A3A, r, 0.05);
          // Index 48 is row 3, the dark underside of the three-row board. Supports hang from
          // columns 2 and 13 in rows 4–7.
          p[48 + x] = 0xFF4A3022;
        }
        for (int y = 4; y < 8; y++) {
          p[y * 16 + 2] = 0xFF4A3022;
          p[y * 16 + 13] = 0xFF4A3022;
        }
      }
      case SPIKES -> {
        for (int s = 0; s < 4; s++) {
          // Four spikes are centred at x 2, 6, 10 and 14. Half-width grows every four rows, giving
          // widths 1, 3 and 5 for rows 6–9, 10–13 and 14–15.
          int cx = s * 4 + 2;
          for (int y = 6; y < 16; y++) {
            int half = (y - 6) / 4;
            for (int x = cx - half; x <= cx + half; x++) {
              set(p, x, y, y < 9 ? 0xFFE4DCDC : 0xFF9A949E);
            }
          }
        }
        for (int x = 0; x < 16; x++) {
          // Index 240 starts row 15, the bottom row, which is overwritten as a solid base.
          p[240 + x] = 0xFF48424C; // base
        }
      }
      case LAVA -> {
        for (int i = 0; i < 256; i++) {
          double v = r.nextDouble();
          // Each pixel is bright with probability 0.2, mid with 0.4, or dark with 0.4, then
          // slightly varied.
          p[i] = vary(v < 0.2 ? 0xFFFFC04A : v < 0.6 ? 0xFFFF7A2E : 0xFFD8401A, r, 0.05);
        }
        for (int x = 0; x < 16; x++) {
          p[x] = 0xFFFFE08A; // hot crust
        }
      }
      case DOOR -> { // barred gate
        for (int y = 0; y < 16; y++) {
          for (int x = 0; x < 16; x++) {
            // Bars occupy columns 1–2 of every four, and the gaps are near-black.
            boolean bar = x % 4 == 1 || x % 4 == 2;
            p[y * 16 + x] = bar ? vary(0xFF6E6772, r, 0.05) : 0xFF120D0E;
          }
        }
        for (int x = 0; x < 16; x++) {
          // Indices 64 and 176 are rows 4 and 11, two crossbands over the bars.
          p[64 + x] = 0xFF8A1218;
          p[176 + x] = 0xFF8A1218;
        }
      }
      case LEVER, LEVER_ON -> {
        for (int x = 4; x < 12; x++) {
          // Rows 14 and 15 (224 and 240) form the base for x 4–11.
          p[224 + x] = 0xFF5C5560;
          p[240 + x] = 0xFF3A3540;
        }
        boolean on = id == LEVER_ON;
        // The handle is seven pixels rising from row 13. Every second step it shifts one column,
        // right when on and left when off.
        for (int i = 0; i < 7; i++) {
          set(p, on ? 8 + i / 2 : 8 - i / 2, 13 - i, 0xFF8A5A3A);
        }
        // The knob sits at the handle's top end, green when on and red when off.
        int kx = on ? 11 : 5;
        set(p, kx, 6, on ? 0xFF3DDC97 : 0xFFD7262D);
        set(p, kx + 1, 6, on ? 0xFF3DDC97 : 0xFFD7262D);
        set(p, kx, 5, on ? 0xFF9AF5CF : 0xFFFF7A80);
        outline(p);
      }
      case RUNE, RUNE_LIT -> {
        for (int y = 4; y < 16; y++) {
          for (int x = 2; x < 14; x++) {
            // Only the lit rune changes, to a warmer base colour; the shape is identical.
            p[y * 16 + x] = vary(id == RUNE_LIT ? 0xFF5A3A30 : 0xFF48424C, r, 0.05);
          }
        }
        outline(p);
      }
      case CHEST, CHEST_OPEN -> {
        boolean open = id == CHEST_OPEN;
        // Closed, the body starts at row 5; open, at row 9. The top row of the body is lighter
        // either way.
        for (int y = open ? 9 : 5; y < 16; y++) {
          for (int x = 1; x < 15; x++) {
            p[y * 16 + x] = vary(y == (open ? 9 : 5) ? 0xFFB07A50 : 0xFF8A5A3A, r, 0.05);
          }
        }
        for (int x = 1; x < 15; x++) {
          set(p, x, open ? 11 : 9, 0xFFE0B040); // brass band
        }
        set(p, 7, open ? 12 : 10, 0xFFFFE08A);
        set(p, 8, open ? 12 : 10, 0xFFFFE08A);
        if (open) {
          // The open chest adds a lid edge at rows 4–5 and a dark gap at row 10, directly above
          // the moved band.
          for (int x = 1; x < 15; x++) {
            set(p, x, 4, 0xFF6A4630); // lid edge
            set(p, x, 5, 0xFF8A5A3A);
            set(p, x, 10, 0xFF1A1010);
          }
        }
        outline(p);
      }
      case CRUMBLE -> {
        // Same brick palette as BRICK, with 14 dark holes at random positions on top.
        bricks(p, r, 0xFF6E6772, 0xFF5C5560, 0xFF2C272D);
        for (int k = 0; k < 14; k++) {
          set(p, r.nextInt(16), r.nextInt(16), 0xFF1A1618);
        }
      }
      case GATE -> { // glowing portal ring
        for (int y = 0; y < 16; y++) {
          for (int x = 0; x < 16; x++) {
            // Elliptical distance from (7.5, 8.5). Pixels with dd between 0.78 and 1 form the dark
            // rim, the rest are red, and the innermost pixels under 0.4 are pink.
            double dd = Math.hypot((x - 7.5) / 7.5, (y - 8.5) / 7.5);
            if (dd < 1) {
              p[y * 16 + x] = dd > 0.78 ? 0xFF2A2427 : vary(dd < 0.4 ? 0xFFFF8A8F : 0xFFB3232B, r, 0.15);
            }
          }
        }
      }
      case TRAP -> {
        bricks(p, r, 0xFF5C5560, 0xFF4A444E, 0xFF22202A);
        // A black slot in rows 6–9, x 3–12, with two red pixels in row 7.
        for (int y = 6; y < 10; y++) { // dark slot
          for (int x = 3; x < 13; x++) {
            p[y * 16 + x] = 0xFF0A0708;
          }
        }
        set(p, 7, 7, 0xFFFF3B44);
        set(p, 8, 7, 0xFFFF3B44);
      }
      case SAND -> {
        int off = r.nextInt(7);
        for (int y = 0; y < 16; y++) {
          for (int x = 0; x < 16; x++) {
            double v = r.nextDouble();
            int c = v < 0.10 ? 0xFFA88450 : v < 0.16 ? 0xFFE2C08A : 0xFFC9A46A;
            // (x + 3y + off) mod 9 gives diagonal stripes, with residue 0 a light crest and
            // residue 1 a dark slip. The random off shifts them per variant.
            if ((x + y * 3 + off) % 9 == 0) {
              c = 0xFFDDBB80;          // dune crests
            } else if ((x + y * 3 + off) % 9 == 1) {
              c = 0xFFB08C58;          // shadow slips
            }
            p[y * 16 + x] = vary(c, r, 0.04);
          }
        }
        bevel(p, 1.06, 0.90);           // lit from the upper left
      }
      case SANDSTONE -> {
        for (int y = 0; y < 16; y++) {
          for (int x = 0; x < 16; x++) {
            p[y * 16 + x] = vary(y % 5 == 4 ? 0xFF8E6A3E : y % 5 == 0 ? 0xFFC9A46A : 0xFFB08A55, r, 0.05);
          }
        }
      }
      case SNOW -> {
        dirt(p, r);
        for (int x = 0; x < 16; x++) { // snow cap over the dirt
          // The snow layer is 4–6 rows deep per column, with an extra row on columns 3 and 9 (x
          // mod 6 == 3).
          int depth = 4 + (r.nextDouble() < 0.4 ? 1 : 0) + (x % 6 == 3 ? 1 : 0);
          for (int y = 0; y < depth; y++) {
            p[y * 16 + x] = vary(y == 0 ? 0xFFFFFFFF : 0xFFDDE8EE, r, 0.04);
          }
        }
      }
      case ICE -> {
        for (int i = 0; i < 256; i++) {
          p[i] = vary(0xFF8AB8D4, r, 0.05);
        }
        for (int k = 0; k < 4; k++) { // crack lines
          // Starts are kept within 0–11, so each four-pixel diagonal stays on the tile.
          int x = r.nextInt(12), y = r.nextInt(12);
          for (int s = 0; s < 4; s++) {
            set(p, x + s, y + s, 0xFFE8F6FF);
          }
        }
      }
      // The deep ores paint on the darker shale stone and place five clusters instead of four.
      case BLOOD_ORE -> ore(p, r, 0xFF8E1B3A, 0xFFD0506F, true);
      case EMBER_ORE -> ore(p, r, 0xFFFF6A2A, 0xFFFFC27A, true);
      case AETHER_ORE -> ore(p, r, 0xFF8A5AE0, 0xFFEADCFF, true);
      case ANVIL -> {
        // A three-row face in rows 6–8, a narrower waist in rows 9–12 and a base in rows 13–14.
        for (int x = 1; x < 15; x++) {
          set(p, x, 6, 0xFF8C8490);
          set(p, x, 7, 0xFF6E6772);
          set(p, x, 8, 0xFF5C5560);
        }
        for (int y = 9; y < 13; y++) {
          for (int x = 5; x < 11; x++) {
            set(p, x, y, 0xFF48424C);
          }
        }
        for (int x = 3; x < 13; x++) {
          set(p, x, 13, 0xFF5C5560);
          set(p, x, 14, 0xFF3A3540);
        }
        outline(p);
      }
      case SHALE -> {
        // Shale reuses the stone painter with its own darker triple.
        stone(p, r, 0xFF34303A, 0xFF433E4A, 0xFF25222A);
      }
      case THORN -> {
        // A stem in columns 7–8 from row 3. Thorns appear on rows divisible by 3, on column 6 for
        // even rows and column 9 for odd ones.
        for (int y = 3; y < 16; y++) {
          set(p, 7, y, 0xFF5F7A3A);
          set(p, 8, y, 0xFF465E2A);
          if (y % 3 == 0) {
            set(p, y % 2 == 0 ? 6 : 9, y, 0xFFD8D0B0); // thorns
          }
        }
        for (int y = 6; y < 10; y++) {
          set(p, 4, y, 0xFF5F7A3A);
          set(p, 11, y + 2, 0xFF5F7A3A);
        }
        set(p, 5, 9, 0xFF5F7A3A);
        set(p, 10, 11, 0xFF5F7A3A);
        outline(p);
      }
      case ROOF -> {
        for (int y = 0; y < 16; y++) { // staggered shingles, lit crest per row
          for (int x = 0; x < 16; x++) {
            // Shingles are 4 rows tall and 4 wide, and alternate rows shift by 2. In each shingle,
            // local row 0 is the lit crest, row 3 the shadow, and column 3 the side shadow.
            int row = y / 4;
            int off = row % 2 == 0 ? 0 : 2;
            int lx = (x + off) % 4;
            int ly = y % 4;
            int c = ly == 0 ? 0xFFC0503E : ly == 3 ? 0xFF4A140F : lx == 3 ? 0xFF5E1A14 : 0xFF8A2A22;
            p[y * 16 + x] = vary(c, r, 0.05);
          }
        }
      }
      case CLOTH -> {
        for (int y = 0; y < 16; y++) {
          for (int x = 0; x < 16; x++) {
            // Vertical 4-pixel stripes of two reds are crossed by a gold trim on rows 4, 9 and 14
            // (y mod 5 == 4).
            int c = (x / 4) % 2 == 0 ? 0xFF8E1A26 : 0xFF6A121C;
            if (y % 5 == 4) {
              c = 0xFFE0B040; // trim line
            }
            p[y * 16 + x] = vary(c, r, 0.05);
          }
        }
        for (int x = 0; x < 16; x += 3) {
          set(p, x, 2, 0xFFC42E3A);
        }
      }
      case BRAZIER, BRAZIER_LIT -> {
        for (int x = 2; x < 14; x++) {
          set(p, x, 7, 0xFF8C8490);
          set(p, x, 8, 0xFF6E6772);
        }
        for (int x = 3; x < 13; x++) {
          set(p, x, 9, 0xFF5C5560);
        }
        for (int x = 4; x < 12; x++) {
          set(p, x, 10, 0xFF48424C);
        }
        for (int y = 11; y < 15; y++) {
          set(p, 7, y, 0xFF5C5560);
          set(p, 8, y, 0xFF3A3540);
        }
        for (int x = 4; x < 12; x++) {
          set(p, x, 15, 0xFF48424C);
        }
        // The lit and unlit braziers share the bowl. Only row 6 differs, alternating flame colours
        // when lit and dark when not.
        if (id == BRAZIER_LIT) {
          for (int x = 4; x < 12; x++) {
            set(p, x, 6, x % 2 == 0 ? 0xFFFF8A2E : 0xFFFFE08A); // flame band
          }
        } else {
          for (int x = 4; x < 12; x++) {
            set(p, x, 6, 0xFF2A2427);
          }
        }
        outline(p);
      }
      case CRATE -> {
        for (int y = 0; y < 16; y++) {
          for (int x = 0; x < 16; x++) {
            boolean frame = x < 2 || x > 13 || y < 2 || y > 13;
            // The frame is two pixels thick. One diagonal brace is three pixels wide (|x−y| < 2)
            // and the other one pixel wide.
            boolean brace = Math.abs(x - y) < 2 || Math.abs(x - (15 - y)) < 1;
            int c = frame ? 0xFF5A3A28 : brace ? 0xFF7E5234 : (y / 4) % 2 == 0 ? 0xFF9A6A45 : 0xFF8A5A3A;
            p[y * 16 + x] = vary(c, r, 0.05);
          }
        }
        for (int[] n : new int[][]{{1, 1}, {14, 1}, {1, 14}, {14, 14}}) { // corner nails
          set(p, n[0], n[1], 0xFFC9C0B8);
        }
        bevel(p, 1.10, 0.85);           // lit from the upper left
      }
      case PLATE -> {
        // A stone texture with a three-row plate over x 2–13 in rows 0–2.
        stone(p, r, 0xFF57515C, 0xFF68616E, 0xFF433E48);
        for (int x = 2; x < 14; x++) { // plate on top
          set(p, x, 0, 0xFFB0A8BA);
          set(p, x, 1, 0xFF8C8490);
          set(p, x, 2, 0xFF5C5560);
        }
        set(p, 2, 1, 0xFF3A3540);
        set(p, 13, 1, 0xFF3A3540);
      }
      // All four glyph ids, including the unnamed 49 and 50, paint the same tablet. Nothing here
      // differs per id except the seed.
      case GLYPH, 49, 50, GLYPH_LAST -> {
        for (int y = 2; y < 16; y++) {
          for (int x = 3; x < 13; x++) {
            p[y * 16 + x] = vary(y < 4 ? 0xFF6E6772 : 0xFF57515C, r, 0.05);
          }
        }
        outline(p);
      }
      case WATER -> {
        for (int i = 0; i < 256; i++) {
          double v = r.nextDouble();
          p[i] = vary(v < 0.15 ? 0xFF5A9BE8 : v < 0.7 ? 0xFF3A7BD5 : 0xFF2E66B8, r, 0.04);
        }
        for (int x = 0; x < 16; x++) {
          // Row 0 is a solid glint, and row 1 gets a lighter pixel on columns 2, 7 and 12.
          p[x] = 0xFF9CC8F5; // surface glint
          if (x % 5 == 2) {
            p[16 + x] = 0xFF7AB2EE;
          }
        }
      }
      // Materials.
      case STICK -> {
        // Two parallel lines one column apart form the stick, lighter on the left.
        line(p, 3, 13, 12, 4, 0xFF6A4630);
        line(p, 4, 13, 12, 5, 0xFF4A3022);
        outline(p);
      }
      case COAL -> blob(p, r, 0xFF201B22, 0xFF4A4450, 5);
      case IRON -> ingot(p, material("iron"));
      case RUBY -> gem(p, material("ruby"));
      // Gel colours carry alpha 0xCC and 0xEE, both above 0x80, so outline() still rings them.
      case GEL -> blob(p, r, 0xCCB3232B, 0xEEFF6B6F, 4);
      case BLOODSTONE -> gem(p, material("blood"));
      case EMBERITE -> ingot(p, material("ember"));
      case AETHERITE -> gem(p, material("aether"));
      case SINEW -> {
        // Ten pixels from x 3 to 12 follow a sine of amplitude 2 around row 8.
        for (int i = 0; i < 10; i++) { // wavy strand
          set(p, 3 + i, 8 + (int) Math.round(Math.sin(i * 0.9) * 2), 0xFFD8C8B0);
        }
        outline(p);
      }
      case ARROW -> {
        // The shaft runs diagonally from (2,13) to (12,3), with a four-pixel head at the top right
        // and three fletching pixels at the bottom left.
        line(p, 2, 13, 12, 3, 0xFF8A5A3A);
        set(p, 12, 3, 0xFFC9C0B8);
        set(p, 13, 2, 0xFFC9C0B8);
        set(p, 12, 2, 0xFFC9C0B8);
        set(p, 13, 3, 0xFF8C8480);
        set(p, 2, 12, 0xFFF4EFEE); // fletching
        set(p, 3, 14, 0xFFF4EFEE);
        set(p, 1, 13, 0xFFF4EFEE);
        outline(p);
      }
      case WARDEN_SIGIL -> {
        // The bone gem gets a two-pixel red mark at column 8, rows 6–7.
        gem(p, material("bone"));
        set(p, 8, 6, 0xFF8A1218);
        set(p, 8, 7, 0xFF8A1218);
      }
      case GOLEM_CORE -> {
        blob(p, r, 0xFF5A3A30, 0xFF8A5A40, 5);
        set(p, 8, 9, 0xFFFFC27A);
        set(p, 7, 9, 0xFFFF6A2A);
        set(p, 8, 8, 0xFFFF6A2A);
      }
      case HERALD_EYE -> {
        blob(p, r, 0xFF2A1450, 0xFF6E3FD0, 5);
        set(p, 8, 9, 0xFFEADCFF);
        set(p, 7, 9, 0xFFB48CFF);
        set(p, 9, 9, 0xFFB48CFF);
      }
      case MAP_CRYPT, MAP_FOUNDRY, MAP_SPIRE -> {
        // A parchment rectangle at x 2–13, rows 3–12, with a two-segment trail ending at an X of
        // five pixels.
        for (int y = 3; y < 13; y++) {
          for (int x = 2; x < 14; x++) {
            p[y * 16 + x] = vary(0xFFE6D6B4, r, 0.04);
          }
        }
        line(p, 4, 10, 8, 6, 0xFF8A6A4A); // the trail
        line(p, 8, 6, 11, 8, 0xFF8A6A4A);
        // The mark colour is the only per-map difference, and it is red, orange or violet by id.
        int mark = id == MAP_CRYPT ? 0xFFD7262D : id == MAP_FOUNDRY ? 0xFFFF6A2A : 0xFF8A5AE0;
        set(p, 10, 7, mark);
        set(p, 12, 9, mark);
        set(p, 11, 8, mark);
        set(p, 12, 7, mark);
        set(p, 10, 9, mark);
        outline(p);
      }
      case HEAL_POTION -> potion(p, 0xFFD7262D);
      case SWIFT_ELIXIR -> potion(p, 0xFF4AC8E0);
      case STRENGTH_TONIC -> potion(p, 0xFFFF8A2E);
      case FEATHER -> {
        for (int i = 0; i < 10; i++) {
          set(p, 4 + i, 12 - i, 0xFFF4EFEE);
          set(p, 3 + i, 11 - i, 0xFFD8D0D0);
          set(p, 5 + i, 12 - i, 0xFFB8B0B0);
        }
        line(p, 2, 14, 5, 11, 0xFF8A8590); // quill shaft
        outline(p);
      }
      case HEART_CRYSTAL -> {
        for (int y = 3; y < 14; y++) { // heart shape
          for (int x = 2; x < 14; x++) {
            // Coordinates are centred near (7.5, 7) and scaled by 5. A pixel is filled when the
            // curve value f is negative or it lies in a narrow wedge under the centre. The
            // upper-left quarter gets the pale highlight.
            double hx = (x - 7.5) / 5, hy = (y - 7.0) / 5;
            double f = Math.pow(hx * hx + hy * hy - 0.5, 3) - hx * hx * hy * hy * hy * -1;
            if (f < 0 || (Math.abs(hx) < 0.25 && hy > 0 && hy < 0.95 - Math.abs(hx))) {
              set(p, x, y, (x < 7 && y < 7) ? 0xFFFF9AA0 : 0xFFD7262D);
            }
          }
        }
        outline(p);
      }
      // Picks & swords (hilt bottom-left, blade top-right).
      case WOOD_PICK -> pick(p, material("wood"));
      case STONE_PICK -> pick(p, material("stone"));
      case IRON_PICK -> pick(p, material("iron"));
      case RUBY_PICK -> pick(p, material("ruby"));
      case BLOOD_PICK -> pick(p, material("blood"));
      case EMBER_PICK -> pick(p, material("ember"));
      case WOOD_SWORD -> sword(p, material("wood"), false);
      case STONE_SWORD -> sword(p, material("stone"), false);
      case IRON_SWORD -> sword(p, material("iron"), false);
      case RUBY_SWORD -> sword(p, material("ruby"), false);
      case CRYPT_BLADE -> sword(p, material("bone"), true);
      case BLOOD_SWORD -> sword(p, material("blood"), true);
      case MAGMA_MAUL -> {
        // The haft is drawn from the bottom left. A diamond head (|x−11.5| + |y−5| < 5.5) sits at
        // the top right, lighter above row 4 and flecked on every third diagonal.
        int[] m = material("ember");
        line(p, 2, 14, 9, 7, 0xFF5A3A28);  // wooden haft
        line(p, 3, 14, 10, 7, 0xFF3A261C);
        for (int y = 1; y < 9; y++) {        // molten head
          for (int x = 8; x < 15; x++) {
            if (Math.abs(x - 11.5) + Math.abs(y - 5) < 5.5) {
              set(p, x, y, y < 4 ? m[0] : (x + y) % 3 == 0 ? 0xFFFFE08A : m[1]);
            }
          }
        }
        outline(p);
      }
      case EMBER_SWORD -> sword(p, material("ember"), true);
      case VOID_EDGE -> sword(p, material("void"), true);
      case AETHER_SWORD -> sword(p, material("aether"), true);
      case WOOD_BOW -> bow(p, material("wood"));
      case BONE_BOW -> bow(p, material("bone"));
      case EMBER_BOW -> bow(p, material("ember"));
      case VOID_BOW -> bow(p, material("void"));
      case IRON_ARMOR -> armor(p, material("iron"));
      case RUBY_ARMOR -> armor(p, material("ruby"));
      case BLOOD_ARMOR -> armor(p, material("blood"));
      case EMBER_ARMOR -> armor(p, material("ember"));
      case AETHER_ARMOR -> armor(p, material("aether"));
      default -> {
      }
    }
    return p;
  }

  /** The colour set of an armour id (null for anything that is not armour). */
  static int[] armorColors(int id) {
    // Returns null for every non-armour id, so callers must check before indexing.
    return switch (id) {
      case IRON_ARMOR -> material("iron");
      case RUBY_ARMOR -> material("ruby");
      case BLOOD_ARMOR -> material("blood");
      case EMBER_ARMOR -> material("ember");
      case AETHER_ARMOR -> material("aether");
      default -> null;
    };
  }

  // ---- Painted item shapes ------------------------------------------------

  private static void sword(int[] p, int[] m, boolean fancy) {
    // The blade runs diagonally from (6,9) up to (14,1), light on its upper line and mid on the
    // two beside it. Fancy blades add alternating engraving pixels for t 2–6.
    for (int t = 0; t <= 8; t++) { // diagonal blade, edge line for depth
      set(p, 6 + t, 9 - t, m[0]);
      set(p, 7 + t, 9 - t, m[1]);
      set(p, 6 + t, 10 - t, m[1]);
      if (fancy && t > 1 && t < 7) {
        set(p, 7 + t, 8 - t, t % 2 == 0 ? m[0] : m[2]); // engraving
      }
    }
    set(p, 15, 0, 0); // clear the tip pixel
    // Fancy blades get a gold guard, and plain ones the material's dark tone.
    int guard = fancy ? 0xFFE0B040 : m[2];
    // The guard crosses the blade base diagonally from (3,8) to (7,12). Fancy swords extend it to
    // (2,7) and (8,13).
    for (int[] g : new int[][]{{3, 8}, {4, 9}, {5, 10}, {6, 11}, {7, 12}}) {
      set(p, g[0], g[1], guard);
    }
    if (fancy) {
      set(p, 2, 7, guard); // guard ends
      set(p, 8, 13, guard);
    }
    set(p, 4, 11, 0xFF5A3A28);
    set(p, 3, 12, 0xFF6A4630);
    set(p, 2, 13, 0xFF5A3A28);
    set(p, 1, 14, fancy ? 0xFFFF3B44 : m[2]); // pommel
    outline(p);
  }

  private static void pick(int[] p, int[] m) {
    // Two parallel haft lines run from the bottom left toward (10,6) and (11,6).
    line(p, 2, 14, 10, 6, 0xFF6A4630); // haft
    line(p, 3, 14, 11, 6, 0xFF4A3022);
    for (double s = -6; s <= 6; s += 0.25) { // arched head with a body
      // A parabolic bulge of up to 2.2 pixels at s = 0 is rotated 45°, so the head arches up and
      // right. At s = 0 the pixel lands near (11.6, 3.4). Samples with |s| > 4.6 are the dark
      // tips.
      double v = (1 - (s / 6) * (s / 6)) * 2.2;
      double x = 10 + s * 0.707 + v * 0.707;
      double y = 5 + s * 0.707 - v * 0.707;
      int c = Math.abs(s) > 4.6 ? m[2] : (s < 0 ? m[0] : m[1]); // tip / top / bottom edge
      set(p, (int) Math.round(x), (int) Math.round(y), c);
      set(p, (int) Math.round(x + 0.5), (int) Math.round(y + 0.5), m[1]);
    }
    outline(p);
  }

  private static void bow(int[] p, int[] m) {
    for (double a = -1.25; a <= 1.25; a += 0.05) { // curved stave with belly shade
      // x = 4 + 6·cos a and y = 8 + 7·sin a over ±1.25 rad. At a = 0 the stave pixels land at x
      // 12–13, and at the ends near x 8–9, rows 1 and 15.
      int x = (int) Math.round(7 + Math.cos(a) * 6 - 3);
      int y = (int) Math.round(8 + Math.sin(a) * 7);
      set(p, x + 2, y, m[1]);
      set(p, x + 3, y, Math.abs(a) > 1.0 ? m[2] : m[0]);
    }
    // The string is a straight column at x 5, rows 1–15.
    for (int y = 1; y < 16; y++) { // string
      set(p, 5, y, 0xFFE8E0D0);
    }
    outline(p);
  }

  private static void armor(int[] p, int[] m) {
    // The body covers x 4–11 in rows 3–14, and sleeves add x 2–3 and 12–13 in rows 3–7. A neck
    // notch is cut from x 6–9 in rows 3–4. The upper-left is light, row 9 is a dark band, and the
    // rest is mid.
    for (int y = 3; y < 15; y++) {
      for (int x = 2; x < 14; x++) {
        boolean sleeve = y < 8 && (x < 4 || x > 11);
        boolean body = x >= 4 && x <= 11;
        boolean neck = y < 5 && x >= 6 && x <= 9;
        if ((sleeve || body) && !neck) {
          set(p, x, y, (x < 7 && y < 8) ? m[0] : (y == 9 ? m[2] : m[1]));
        }
      }
    }
    outline(p);
  }

  private static void potion(int[] p, int liquid) {
    for (int y = 6; y < 15; y++) {
      for (int x = 4; x < 12; x++) {
        // The bottle body is an ellipse centred at (7.5, 10.5). Rows above 8 are glass-coloured,
        // and the upper-left liquid is lightened 1.4×.
        double dd = Math.hypot((x - 7.5) / 4, (y - 10.5) / 4.2);
        if (dd < 1) {
          set(p, x, y, y < 8 ? 0xFFDDE8EE
              : (x < 7 && y < 11 ? shade(liquid, 1.4) : liquid));
        }
      }
    }
    // The neck occupies columns 7–8, rows 2–5, and its top row is then overwritten as the cork.
    for (int y = 2; y < 6; y++) { // neck
      set(p, 7, y, 0xFFDDE8EE);
      set(p, 8, y, 0xFFB8C8D0);
    }
    set(p, 7, 2, 0xFF8A5A3A);
    set(p, 8, 2, 0xFF8A5A3A);
    outline(p);
  }

  private static void gem(int[] p, int[] m) {
    // A fixed diamond of 32 pixels spanning rows 3–10.
    int[][] gem = {{8, 3}, {7, 4}, {8, 4}, {9, 4}, {6, 5}, {7, 5}, {8, 5}, {9, 5}, {10, 5},
        {5, 6}, {6, 6}, {7, 6}, {8, 6}, {9, 6}, {10, 6}, {11, 6},
        {5, 7}, {6, 7}, {7, 7}, {8, 7}, {9, 7}, {10, 7}, {11, 7},
        {6, 8}, {7, 8}, {8, 8}, {9, 8}, {10, 8}, {7, 9}, {8, 9}, {9, 9}, {8, 10}};
    for (int[] g : gem) {
      // Rows above 6 take the light tone. Below that, columns left of 8 take mid and the rest
      // dark.
      p[g[1] * 16 + g[0]] = g[1] < 6 ? m[0] : (g[0] < 8 ? m[1] : m[2]);
    }
    // Index 87 is row 5, column 7.
    p[87] = 0xFFFFFFFF; // glint
    outline(p);
  }

  private static void ingot(int[] p, int[] m) {
    for (int y = 6; y < 11; y++) {
      // A trapezoid narrowing upward. Row 6 spans x 5–10 and row 10 spans x 3–12, with the light
      // tone on row 6, mid on rows 7–8 and dark on rows 9–10.
      for (int x = 3 + (10 - y) / 2; x < 13 - (10 - y) / 2; x++) {
        p[y * 16 + x] = y == 6 ? m[0] : (y < 9 ? m[1] : m[2]);
      }
    }
    outline(p);
  }

  private static void bark(int[] p, SplittableRandom r, boolean cut) {
    for (int y = 0; y < 16; y++) {
      for (int x = 0; x < 16; x++) {
        // Grooves fall where (x + wave) mod 5 == 2, with a wave of −1..1 that shifts along a
        // diagonal sine. Columns 0–2 are lighter and 13–15 darker, shading the trunk as round.
        int wave = (int) Math.round(Math.sin((y + x * 3) * 0.7) * 0.6);
        boolean groove = (x + wave) % 5 == 2;
        int c = groove ? 0xFF2E1D16 : 0xFF4E3324;
        if (x < 3) {
          c = groove ? 0xFF3A261C : 0xFF66432E;
        } else if (x > 12) {
          c = groove ? 0xFF22160F : 0xFF3A261B;
        }
        p[y * 16 + x] = vary(c, r, 0.05);
      }
    }
    if (cut) {
      // Only the cut variant (LOG) paints a light top row and a dark bottom row. TRUNK keeps plain
      // bark to both edges.
      for (int x = 0; x < 16; x++) {
        p[x] = 0xFF8A6446; // cut ends
        p[240 + x] = 0xFF2E1D16;
      }
    }
  }

  private static void topped(int[] p, SplittableRandom r, int top, int under) {
    dirt(p, r);
    for (int x = 0; x < 16; x++) {
      // The top layer is 3–5 rows deep per column. Columns 2, 7 and 12 always get the extra row,
      // and a 40 % chance adds another.
      int depth = 3 + (r.nextDouble() < 0.4 ? 1 : 0) + (x % 5 == 2 ? 1 : 0);
      for (int y = 0; y < depth; y++) {
        p[y * 16 + x] = vary(y == 0 ? top : under, r, 0.10);
      }
    }
  }

  private static void dirt(int[] p, SplittableRandom r) {
    for (int i = 0; i < 256; i++) {
      double v = r.nextDouble();
      // Each pixel is dark with probability 0.12, light with 0.08, and base otherwise.
      p[i] = vary(v < 0.12 ? 0xFF3C261C : v < 0.2 ? 0xFF6E4A34 : 0xFF543627, r, 0.06);
    }
    for (int c = 0; c < 3; c++) { // darker clumps
      int cx = r.nextInt(16), cy = r.nextInt(16);
      // The + binds before & 15, so each offset coordinate wraps around the tile instead of
      // clipping.
      for (int d = 0; d < 6; d++) {
        set(p, cx + r.nextInt(-1, 2) & 15, cy + r.nextInt(-1, 2) & 15, 0xFF422A1F);
      }
    }
    for (int c = 0; c < 3; c++) { // embedded pebbles
      // Pebble corners are drawn from 0–13 so the 2×2 pebble always fits.
      int cx = r.nextInt(14), cy = r.nextInt(14);
      set(p, cx, cy, 0xFF8A8590);
      set(p, cx + 1, cy, 0xFF6E6772);
      set(p, cx, cy + 1, 0xFF5C5560);
      set(p, cx + 1, cy + 1, 0xFF3A3540);
    }
    if (r.nextBoolean()) { // worm
      int x = r.nextInt(16);
      // The worm starts from the top row with a random-walk column that also wraps via & 15.
      for (int y = 0; y < 6 + r.nextInt(6); y++) {
        x = x + r.nextInt(-1, 2) & 15;
        set(p, x, y, 0xFF2E1D16);
      }
    }
    bevel(p, 1.08, 0.88); // light the edges
  }

  /** Lights the top/left edge pixels and shades the bottom/right ones. */
  private static void bevel(int[] p, double light, double dark) {
    // Transparent pixels are skipped, so outlined shapes keep their edges. The left and right
    // columns use half the lift or drop, for example 1.04 and 0.94 for dirt's 1.08 and 0.88.
    // Corner pixels are shaded by both of their edges.
    for (int i = 0; i < 16; i++) {
      if (p[i] >>> 24 != 0) {
        p[i] = shade(p[i], light);                       // top edge
      }
      if (p[i * 16] >>> 24 != 0) {
        p[i * 16] = shade(p[i * 16], (light + 1) / 2);   // left edge, half lift
      }
      if (p[240 + i] >>> 24 != 0) {
        p[240 + i] = shade(p[240 + i], dark);            // bottom edge
      }
      if (p[i * 16 + 15] >>> 24 != 0) {
        p[i * 16 + 15] = shade(p[i * 16 + 15], (dark + 1) / 2);
      }
    }
  }

  /**
   * A base fill, four lit boulders, two cracks and a bevel, drawn in that order, each later step
   * over the earlier ones.
   */
  private static void stone(int[] p, SplittableRandom r, int base, int light, int dark) {
    for (int i = 0; i < 256; i++) {
      p[i] = vary(base, r, 0.05);
    }
    for (int b = 0; b < 4; b++) { // lit boulders with up-left light
      int cx = r.nextInt(16), cy = r.nextInt(16);
      // Boulder half-widths are 2.5–5 and half-heights 1.8–3.6. The ±6/±5 scan box covers both.
      double rx = 2.5 + r.nextDouble() * 2.5, ry = 1.8 + r.nextDouble() * 1.8;
      for (int dy = -5; dy <= 5; dy++) {
        for (int dx = -6; dx <= 6; dx++) {
          double e = (dx * dx) / (rx * rx) + (dy * dy) / (ry * ry);
          if (e > 1) {
            continue;
          }
          // Coordinates wrap with & 15, so boulders near an edge continue on the opposite side.
          int x = cx + dx & 15, y = cy + dy & 15;
          // Interiors are the base mixed 45 % toward light. The rim (e > 0.6) is full light on its
          // upper-left side and dark on its lower-right.
          int c = mixArgb(base, light, 0.45);
          if (e > 0.6 && dx + dy < 0) {
            c = light;
          } else if (e > 0.6 && dx + dy > 0) {
            c = dark; // shadow edge
          }
          p[y * 16 + x] = vary(c, r, 0.03);
        }
      }
    }
    for (int k = 0; k < 2; k++) { // short cracks
      int x = r.nextInt(16), y = r.nextInt(16);
      for (int i = 0; i < 4 + r.nextInt(3); i++) {
        // Each crack steps one row down per pixel, with a column drift of −1..1, both wrapping.
        x = x + r.nextInt(-1, 2) & 15;
        y = y + 1 & 15;
        p[y * 16 + x] = shade(dark, 0.75);
      }
    }
    bevel(p, 1.06, 0.90); // lit gently from the upper left
  }

  /**
   * Mixes only RGB and always returns alpha 0xFF. Example: mixing black and white at t = 0.5 gives
   * 127.5, truncated to 127, so 0xFF7F7F7F.
   */
  private static int mixArgb(int a, int b, double t) {
    int r = (int) (((a >> 16) & 255) * (1 - t) + ((b >> 16) & 255) * t);
    int g = (int) (((a >> 8) & 255) * (1 - t) + ((b >> 8) & 255) * t);
    int bl = (int) ((a & 255) * (1 - t) + (b & 255) * t);
    return 0xFF000000 | (r << 16) | (g << 8) | bl;
  }

  private static void bricks(int[] p, SplittableRandom r, int top, int face, int mortar) {
    for (int y = 0; y < 16; y++) {
      for (int x = 0; x < 16; x++) {
        // Courses are four rows high, and odd courses shift joints by 4 columns. Row 3 of each
        // course is mortar, and vertical joints fall where (x + off) mod 8 is 7. For example, at y
        // = 5, x = 3, (3 + 4) mod 8 = 7 gives mortar.
        int off = (y / 4) % 2 == 0 ? 0 : 4;
        boolean m = y % 4 == 3 || (x + off) % 8 == 7;
        boolean leftEdge = (x + off) % 8 == 0;
        boolean lowEdge = y % 4 == 2;
        int c = m ? mortar : y % 4 == 0 ? top
            : leftEdge ? mixArgb(face, top, 0.5)  // lit left edge of each brick
            : lowEdge ? shade(face, 0.85)         // shaded lower row
            : face;
        p[y * 16 + x] = vary(c, r, 0.05);
      }
    }
    for (int k = 0; k < 4; k++) { // chipped faces
      set(p, r.nextInt(16), r.nextInt(16), shade(face, 0.7));
    }
  }

  private static void planks(int[] p, SplittableRandom r) {
    for (int y = 0; y < 16; y++) {
      for (int x = 0; x < 16; x++) {
        int board = y / 4;
        // Boards are four rows tall, and row 3 of each is a seam. The vertical seam moves by 5 per
        // board, landing at x 0, 11, 6 and 1.
        boolean seam = y % 4 == 3 || (x + board * 5) % 16 == 0;
        p[y * 16 + x] = vary(seam ? 0xFF4A3022 : board % 2 == 0 ? 0xFF8A5A3A : 0xFF7E5234, r, 0.05);
      }
    }
  }

  private static void ore(int[] p, SplittableRandom r, int dark, int light, boolean deep) {
    // Deep ores reuse shale's stone triple, and shallow ores reuse plain stone's.
    if (deep) {
      stone(p, r, 0xFF34303A, 0xFF433E4A, 0xFF25222A);
    } else {
      stone(p, r, 0xFF57515C, 0xFF68616E, 0xFF433E48);
    }
    for (int c = 0; c < (deep ? 5 : 4); c++) {
      // Cluster origins fall in 2–12, so the 4×4 halo around each 2×2 body stays mostly on the
      // tile, while set() clips the rest.
      int cx = 2 + r.nextInt(11), cy = 2 + r.nextInt(11);
      for (int dy = -1; dy <= 2; dy++) { // dark lobes
        for (int dx = -1; dx <= 2; dx++) {
          boolean body = dx >= 0 && dx <= 1 && dy >= 0 && dy <= 1;
          // The halo skips the 2×2 body and the far corners. For example, (−1, −1) scores 3 and is
          // skipped, while (−1, 0) scores 2 and is drawn.
          if (!body && Math.abs(dx - 0.5) + Math.abs(dy - 0.5) < 2.2) {
            set(p, cx + dx, cy + dy, shade(dark, 0.55));
          }
        }
      }
      set(p, cx, cy, light);
      set(p, cx + 1, cy, dark);
      set(p, cx, cy + 1, dark);
      set(p, cx + 1, cy + 1, shade(dark, 0.8));
      // A 60 % chance turns the top-left body pixel white and the next one light.
      if (r.nextDouble() < 0.6) { // glint
        set(p, cx, cy, 0xFFFFFFFF);
        set(p, cx + 1, cy, light);
      }
    }
  }

  private static void blob(int[] p, SplittableRandom r, int base, int light, int radius) {
    for (int y = 0; y < 16; y++) {
      for (int x = 0; x < 16; x++) {
        // The ellipse is centred at (8, 9) and stretched 1.15× horizontally. A random 0–0.8 added
        // to the radius roughens the edge, and the upper-left quarter takes the light colour.
        double dd = Math.hypot((x - 8) / 1.15, y - 9);
        if (dd < radius + r.nextDouble() * 0.8) {
          p[y * 16 + x] = x < 8 && y < 8 ? light : vary(base, r, 0.08);
        }
      }
    }
    outline(p);
  }

  // ---- Pixel helpers ------------------------------------------------------

  private static void line(int[] p, int x0, int y0, int x1, int y1, int color) {
    // Steps along the longer axis with truncating integer division. Example: (2,14)→(13,13) has n
    // = 11, and at i = 5 the y offset −5/11 truncates to 0. Max(1, n) avoids dividing by zero when
    // both ends coincide, drawing a single pixel.
    int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
    for (int i = 0; i <= n; i++) {
      set(p, x0 + (x1 - x0) * i / Math.max(1, n), y0 + (y1 - y0) * i / Math.max(1, n), color);
    }
  }

  private static void set(int[] p, int x, int y, int color) {
    // Anything outside the 16×16 grid is silently dropped, which lets painters overrun freely.
    if (x >= 0 && x < 16 && y >= 0 && y < 16) {
      p[y * 16 + x] = color;
    }
  }

  private static void outline(int[] p) {
    // Neighbours are read from a copy so newly drawn outline pixels do not spread the ring. Only
    // fully transparent pixels (alpha 0) can become outline.
    int[] copy = p.clone();
    for (int y = 0; y < 16; y++) {
      for (int x = 0; x < 16; x++) {
        if (copy[y * 16 + x] >>> 24 != 0) {
          continue;
        }
        boolean edge = false;
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
          int nx = x + d[0], ny = y + d[1];
          // A neighbour counts as filled only when its alpha exceeds 0x80, so a pixel at exactly
          // 0x80 alpha gets no outline.
          if (nx >= 0 && nx < 16 && ny >= 0 && ny < 16 && copy[ny * 16 + nx] >>> 24 > 0x80) {
            edge = true;
          }
        }
        if (edge) {
          p[y * 16 + x] = 0xFF120D0E;
        }
      }
    }
  }

  private static int vary(int argb, SplittableRandom r, double amount) {
    // The brightness factor falls in 1 − amount up to just under 1 + amount. For example, 0.05
    // gives 0.95 to 1.05, and it uses one random draw per call.
    return shade(argb, 1 + (r.nextDouble() * 2 - 1) * amount);
  }

  static int shade(int argb, double f) {
    // Alpha is kept unchanged while each channel is scaled and clamped. For example, 0xFF808080 ×
    // 1.5 gives 0xFFC0C0C0, and × 2.5 clips each channel at 255.
    int a = argb >>> 24;
    int red = clamp((int) (((argb >> 16) & 255) * f), 0, 255);
    int g = clamp((int) (((argb >> 8) & 255) * f), 0, 255);
    int b = clamp((int) ((argb & 255) * f), 0, 255);
    return (a << 24) | (red << 16) | (g << 8) | b;
  }

  private static int clamp(int v, int lo, int hi) {
    return Math.max(lo, Math.min(hi, v));
  }

  private static Image image(int[] px) {
    // Expects exactly 256 ARGB ints in row-major order with a scanline stride of 16.
    WritableImage image = new WritableImage(16, 16);
    PixelWriter writer = image.getPixelWriter();
    writer.setPixels(0, 0, 16, 16, PixelFormat.getIntArgbInstance(), px, 0, 16);
    return image;
  }
}
