/*
 * Runs the side-scrolling sandbox game: each update advances co-op networking, player physics and
 * input, liquids, the per-level mob simulations, hazards, dropped pickups and ambient particles,
 * then eases the camera, and render paints the backdrop, tiles, entities, a light field and the
 * HUD from that same state. The overworld and up to three lazily built dungeons are Level objects,
 * with `level` naming the current one, and Sim and Liquids instances are cached per level id. In a
 * party the leader hosts and is authoritative: it simulates mobs and relays tile edits, drops and
 * hits, while a joined guest adopts the host's world from a welcome message, parks its own world,
 * and replays the host's mob snapshots. The inventory is two parallel 36-slot arrays changed
 * through give, take and consume, which all fire onInventoryChange. save and load serialise the
 * seed, edits, inventory and player state, and a guest saves its own world rather than the host's.
 */
package net.bravovan.launcher.sandbox;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.LinearGradient;

import net.bravovan.launcher.social.LauncherSocial;

/**
 * The sandbox world game: a side-scrolling overworld with three dungeons,
 * mining, crafting, trading and party co-op.
 */
final class WorldGame implements MiniGame {
    /**
     * Downward acceleration in tiles per second squared; updatePlayer caps the resulting fall
     * speed at 28 tiles per second.
     */
    private static final double GRAVITY = 40.0;
    /**
     * Half the player's collision width in tiles, so the body box spans px ± 0.30 and is 0.6 tiles
     * wide.
     */
    private static final double HALF_W = 0.30;
    /**
     * Player height in tiles, measured up from the feet at py; blocked tests the box from py -
     * 1.85 down to py.
     */
    private static final double TALL = 1.85;
    /**
     * Maximum distance in tiles from a point 1.2 above the feet to the cursor for mining, placing,
     * switches and melee; attacks on mobs add the target's half width to it.
     */
    private static final double REACH = 4.6;
    /**
     * Inventory size; the first nine slots double as the hotbar, and select wraps any index into
     * them with floorMod 9.
     */
    static final int SLOTS = 36;

    /**
     * Source of audio, particle bursts, screen shake, flashes, trade and crafting screens, level
     * travel and save requests.
     */
    private final Arcade arcade;
    /**
     * Unseeded randomness for cosmetic effects, drop rolls and pickup ids; chest loot uses its own
     * seeded generator instead, so a chest's contents depend only on the world and its position.
     */
    private final java.util.SplittableRandom random = new java.util.SplittableRandom();

    /** The overworld; dungeons are built lazily next to it. */
    World world;

    /**
     * Dungeon slots indexed 0 to 2, null until dungeon(i) builds one from the world seed;
     * newWorld, receiveWelcome and load reset them to null.
     */
    final Dungeon[] dungeons = new Dungeon[3];
    /**
     * The level the local player is in, either world or one of the dungeons; collision, tile
     * edits, hazards and drawing all read from it.
     */
    Level level;
    /**
     * Mob simulations keyed by level id, created on demand by sim(); cleared whenever the world is
     * replaced so mobs from an old world don't survive.
     */
    private final Map<String, Sim> sims = new HashMap<>();
    /**
     * Liquid flow state keyed by level id, created on demand; setTile tells it about every edit so
     * nearby liquid can move again.
     */
    private final Map<String, Liquids> liquids = new HashMap<>();

    private Liquids liquids(Level l) {
        return liquids.computeIfAbsent(l.id(), k -> new Liquids());
    }

    /** Player physics. */
    double px, py;
    /**
     * Velocity in tiles per second; positive vy points down because tile rows grow downward.
     */
    private double vx, vy;
    /**
     * Set by moveY when a downward move lands or a platform catches the feet; it selects ground
     * acceleration, refills coyote time and air jumps, and gates the walk cycle.
     */
    private boolean onGround;
    /**
     * +1 faces right and -1 left; also sets the camera lead, the throw direction and which way the
     * figure is mirrored.
     */
    private int facing = 1;
    /**
     * Advances with ground speed and drives the leg swing through sin(walkPhase × π).
     */
    private double walkPhase;
    /**
     * Weight of the walk animation from 0 to 1, fading in and out at 6 per second so legs settle
     * when stopping.
     */
    private double walkAmount;
    /**
     * coyote is the grace time left to jump after leaving the ground, refilled to 0.09 s while
     * grounded; jumpBuffer remembers a press for 0.13 s so a press just before landing still
     * jumps.
     */
    private double coyote, jumpBuffer;
    /**
     * True while a jump key is down; a held key swims upward in liquid, and a released one cuts a
     * rising jump short.
     */
    private boolean jumpHeld;
    /** Currently held movement keys; {@link #releaseAll} clears them when
     *  the game loses focus. */
    private boolean leftKey, rightKey, downKey;
    /** Extra jumps still available in the air; refilled on the ground while
     *  item 84 is carried. */
    private int airJumps;
    /**
     * Counts down between footstep sounds and is reset to 0.30 s on each step.
     */
    private double stepTimer;
    /**
     * Hearts of health; armor holds the item id of the worn piece, 0 for none, whose Items.defense
     * reduces damage in hurt.
     */
    int health = 10, maxHealth = 10, armor;
    /**
     * Seconds of immunity after a hit, set to 0.8; while positive hurt ignores damage and
     * drawPlayer blinks the figure.
     */
    private double invulnerable;
    /**
     * sinceHurt starts at 10 so healing isn't held back at startup; regen accumulates toward the
     * 3-second heal tick.
     */
    private double sinceHurt = 10, regen;
    /**
     * Seconds left on the death screen; positive means dead, and counting down past zero respawns
     * the player.
     */
    private double deadTimer;
    /**
     * Progress of the arm swing from 0, just started, to 1, idle; swing >= 1 lets a new swing and
     * its sound begin.
     */
    private double swing = 1.0;
    /** Eases back to 1 after turning around. */
    private double turn = 1.0;
    /** How much we're standing toward the camera (1 = front-on). */
    private double front = 1.0, frontTarget;
    /** Timed buffs from brews. */
    private double speedBuff, strengthBuff;
    /**
     * Delay between damage ticks from tile 21, so standing in it hurts every 0.45 s rather than
     * every frame.
     */
    private double hazardTimer;
    /**
     * Overworld position to return to when leaving a dungeon; 0,0 means none recorded, and useGate
     * then places the player beside the gate.
     */
    private double returnX, returnY;
    /**
     * Camera centre in tile units, eased toward a target each update and clamped to dungeon walls.
     */
    private double camX, camY;
    /**
     * False makes the next update or render snap the camera to its target instead of sweeping
     * across the level after a teleport, respawn or load.
     */
    private boolean camReady;
    /**
     * scale is screen pixels per skin pixel and block the on-screen tile size, 16 × scale; render
     * refreshes these and the view size every frame.
     */
    private double scale = 2.0, block = 32.0, viewW = 800, viewH = 400;
    /**
     * Last pointer position in screen pixels; worldX and worldY convert it each frame, so the
     * aimed tile follows the camera even without mouse movement.
     */
    private double mouseX, mouseY;
    private boolean mouseLeft, mouseRight;
    /**
     * Tile being mined; MIN_VALUE marks none so the crack overlay is skipped. Moving to a
     * different tile restarts mineProgress from zero.
     */
    private int mineX = Integer.MIN_VALUE, mineY;
    /**
     * Mining progress on the current tile from 0 to 1; the crack stage drawn is progress × 4, so
     * four stages.
     */
    private double mineProgress;
    /**
     * Delay between right-click actions while the button is held; a fresh press zeroes it in
     * mouse().
     */
    private double useCooldown;
    /**
     * Delay between crate pushes, so holding a direction moves a crate one tile roughly every 0.18
     * s.
     */
    private double pushCooldown;
    /**
     * Timer for the dungeon crate-fall pass, which runs every 0.12 s.
     */
    private double crateClock;
    /**
     * One cooldown shared by melee, bow shots, rune strikes, switches and player hits, so they
     * can't be chained faster than the slowest recent action allows.
     */
    private double attackCooldown;

    /** Inventory arrays—slots 0..8 are the hotbar. */
    final int[] ids = new int[SLOTS];
    /**
     * Stack sizes parallel to ids; a count of 0 marks an empty slot, and take and consume reset
     * the id to 0 when a stack runs out.
     */
    final int[] counts = new int[SLOTS];
    /** Currently-held hotbar slot. */
    int selected;
    /**
     * Seconds left to show the selected item's name above the hotbar; select sets it to 2.2.
     */
    private double selectedShown;
    /**
     * A rising HUD text; state holds screen x, screen y and age in seconds, and update ages it in
     * place.
     */
    private record Floater(String text, int icon, double[] state) {}
    private final List<Floater> floaters = new ArrayList<>();
    /**
     * Centre-screen message set by say; announceTimer counts down its 3.2 s display.
     */
    private String announcement;
    private double announceTimer;
    /**
     * Total game time in seconds; drives the idle sway and the rotation of villager lines.
     */
    private double t;
    /**
     * Seconds since the last periodic save request; at 45 the game asks the arcade to save.
     */
    private double saveTimer;
    /**
     * Loaded from the save; once true the controls hint is not drawn.
     */
    boolean hintSeen;
    /**
     * How long the controls hint has been up; it fades out at 14 s and counts as seen after 12.
     */
    private double hintTimer;
    /**
     * Reused one-pixel-per-tile darkness image and its buffer, rebuilt only when the number of
     * visible tiles changes.
     */
    private javafx.scene.image.WritableImage shadeImage;
    private int[] shadePixels;

    /** Fires whenever the carried inventory changes. */
    Runnable onInventoryChange = () -> {};

    /**
     * The live co-op link, or null outside a party; host or guest role comes from coop.isHost().
     */
    private Coop coop;
    /**
     * Set while a connect thread runs, so coopTick never starts a second one at the same time.
     */
    private boolean coopConnecting;
    /**
     * coopRetry spaces connection attempts, 10 s for a leader and 5 s otherwise; netTimer paces
     * state sends at about 12 per second.
     */
    private double coopRetry, netTimer;
    private boolean joined; // joined another leader's world
    /**
     * A guest's own world, parked while playing in the host's world and put back by leaveCoop.
     */
    private World ownWorld;
    private Dungeon[] ownDungeons;
    /**
     * Status line shown in the HUD; an empty string hides it.
     */
    private String coopStatus = "";
    /** Player-versus-player hits in co-op; off unless the host turns them on. */
    boolean friendlyFire;
    /**
     * Other players keyed by the id they were relayed under, the sender id or the uuid in a
     * players list.
     */
    private final Map<String, Remote> remotes = new HashMap<>();

    /** A dropped stack lying in a level. {@code wait} keeps it from being
     *  collected for a moment after it is thrown. */
    static final class Pickup {
        /**
         * Random id shared across the party, so a "took" message removes the same pickup on every
         * machine.
         */
        long pid;
        /**
         * Level id the pickup lies in; pickups in other levels keep falling but can't be
         * collected.
         */
        String level;
        int id, count;
        /**
         * age removes the pickup after 300 s; wait counts down before collection or attraction can
         * happen.
         */
        double x, y, vx, vy, age, wait;
    }
    /**
     * Every dropped stack in every level, local and relayed alike.
     */
    private final List<Pickup> pickups = new ArrayList<>();

    /** Ambient particle kinds, spawned in world space around the camera. */
    private static final int FIREFLY = 0, LEAF = 1, DUST = 2, EMBER = 3,
            SNOW = 4, CAVE_DUST = 5, RED_MOTE = 6, SPARK = 7, VOID_MOTE = 8;

    /**
     * A cosmetic particle in world tiles; life counts down from max, and phase drives sway,
     * flicker and leaf flipping.
     */
    private static final class Mote {
        int kind;
        double x, y, vx, vy, life, max, phase;
    }

    /**
     * Live ambient particles, capped at 160 by the spawn loop.
     */
    private final List<Mote> motes = new ArrayList<>();
    /**
     * Fractional spawn budget: grows by rate × dt, and each whole unit spawns one mote.
     */
    private double moteClock;
    /** Smoothed sky tint—day color drifts between biome accents. */
    private Color skyTint;
    /** Fog images baked once per tint colour and cached. */
    private final Map<Integer, Image> fogImages = new HashMap<>();
    /** Cached wall-occlusion gradients by side. */
    private final Map<Integer, LinearGradient> aoCache = new HashMap<>();

    /**
     * Another party member as seen locally; x,y is the drawn position that glides toward the last
     * reported nx,ny.
     */
    static final class Remote {
        String name = "";
        String level = "world";
        double x, y, nx, ny;
        int facing = 1;
        /**
         * walk is the reported leg phase; swing counts up locally and restarts when a smaller
         * reported value arrives.
         */
        double walk, swing = 1.0;
        /**
         * Item id in hand and worn armor id, both drawn by drawPlayerAt.
         */
        int held, armor;
        boolean dead;
        /** 0 = seen from the side, 1 = facing the camera. */
        double front;
        /**
         * Seconds of hit flash; while positive the figure is drawn half transparent.
         */
        double hurt;
        /**
         * Skin loaded in the background by readRemote; null draws the shared default rig.
         */
        SkinRig rig;
        /**
         * Set once the skin fetch starts, so each remote is fetched once.
         */
        boolean skinAsked;
        /** When we last heard from them; stale entries are dropped. */
        long seenAt = System.nanoTime();
    }

    /**
     * Starts with a fresh world seeded from the nanosecond clock; load may replace it afterwards.
     */
    WorldGame(Arcade arcade) {
        this.arcade = arcade;
        newWorld(System.nanoTime());
    }

    /**
     * Replaces everything tied to the old world: dungeons, simulations, liquids, inventory, armor
     * and health are reset before respawn puts the player at the overworld spawn. returnX/Y of 0,0
     * marks no dungeon return point. The inventory listener runs last so the UI shows the empty
     * bag.
     */
    void newWorld(long seed) {
        world = new World(seed);
        java.util.Arrays.fill(dungeons, null);
        sims.clear();
        liquids.clear();
        level = world;
        java.util.Arrays.fill(ids, 0);
        java.util.Arrays.fill(counts, 0);
        armor = 0;
        maxHealth = 10;
        health = 10;
        returnX = 0;
        returnY = 0;
        respawn();
        camReady = false;
        onInventoryChange.run();
    }

    /**
     * Builds dungeon i from the world seed on first use, so its layout depends only on the seed
     * and index; i must be 0 to 2.
     */
    Dungeon dungeon(int i) {
        if (dungeons[i] == null) {
            dungeons[i] = new Dungeon(world.seed, i);
        }
        return dungeons[i];
    }

    /**
     * Maps an id such as "dungeon1" to a dungeon by parsing what follows the seven letters of
     * "dungeon"; any other id, including null, means the overworld.
     */
    Level levelById(String id) {
        if (id != null && id.startsWith("dungeon")) {
            return dungeon(Integer.parseInt(id.substring(7)));
        }
        return world;
    }

    /**
     * Creates the Sim for a level on first use. Only the authoritative side populates it with
     * mobs; a guest's Sim starts empty and is filled by the host's "sim" snapshots.
     */
    private Sim sim(Level l) {
        return sims.computeIfAbsent(l.id(), k -> {
            Sim sim = new Sim(l, world, simHost);
            if (authoritative()) {
                sim.populate();
            }
            return sim;
        });
    }

    /** The host (or a solo player) runs the simulation; a joined guest only
     *  applies the host's state. */
    private boolean authoritative() {
        // True with no link, when hosting, or while connected as a guest but not yet welcomed into
        // the host's world.
        return coop == null || coop.isHost() || !joined;
    }

    /**
     * Places the player at the level's start and restores full health. In the overworld it starts
     * on the surface of column 0 and climbs a row at a time while the body overlaps solid tiles,
     * stopping at row 1. Velocity is zeroed so a fall or knockback doesn't carry over.
     */
    private void respawn() {
        if (level instanceof Dungeon d) {
            px = d.startX + 0.5;
            py = d.startY - 0.001;
        } else {
            px = 0.5;
            py = world.surface(0);
            // Both the feet row and the row above must be clear before the climb stops.
            while (py > 1 && (blocked(px, py) || blocked(px, py - 1))) {
                py -= 1;
            }
        }
        vx = 0;
        vy = 0;
        health = maxHealth;
    }

    @Override public String id() { return "world"; }

    @Override
    public String music() {
        // The Sim may not exist yet, so it is looked up without creating one.
        Sim sim = sims.get(level.id());
        if (level instanceof Dungeon d) {
            // Boss music needs a live boss and the player inside the arena; otherwise the dungeon
            // theme plays.
            if (sim != null && sim.boss != null && d.inArena(px, py)) {
                return "boss" + d.index;
            }
            return d.theme == Dungeon.Theme.CRYPT ? "crypt"
                    : d.theme == Dungeon.Theme.FOUNDRY ? "foundry" : "spire";
        }
        if (underground()) {
            return "cave";
        }
        // keep the previous track until one biome clearly dominates
        double[] wgt = world.biomeWeights(px);
        // Weights index forest 0, ash 1, frost 2 as this chain reads them; e.g. weights 0.5/0.5/0
        // pass none of the 0.6 tests, so whatever track was last chosen continues.
        String now = wgt[1] > 0.6 ? "ash" : wgt[2] > 0.6 ? "frost"
                : wgt[0] > 0.6 ? "forest" : biomeTrack;
        biomeTrack = now;
        return now;
    }

    /**
     * Last chosen overworld track, starting as forest; music() updates it as a side effect.
     */
    private String biomeTrack = "forest";

    @Override
    public boolean keepsRunning() {
        // The game keeps updating while unfocused when others depend on it: a host with at least
        // one peer, or a guest inside the host's world.
        return coop != null && coop.alive() && (coop.isHost() ? coop.peerCount() > 0 : joined);
    }

    /** A live co-op link with someone on the other end. */
    boolean inParty() {
        // A guest counts as partied as soon as the link is alive; a host only once a peer has
        // joined.
        return coop != null && coop.alive() && (!coop.isHost() || coop.peerCount() > 0);
    }

    /** Only the host (or a solo player) may change friendly fire. */
    boolean canSetFriendlyFire() {
        return coop == null || coop.isHost();
    }

    /**
     * Ignored for guests. Otherwise sets the rule, announces it, sends a "rules" message so guests
     * match, and schedules a save because the flag is stored.
     */
    void setFriendlyFire(boolean on) {
        if (!canSetFriendlyFire()) {
            return;
        }
        friendlyFire = on;
        say("Friendly fire " + (on ? "on" : "off"));
        if (coop != null) {
            JsonObject m = new JsonObject();
            m.addProperty("t", "rules");
            m.addProperty("ff", on);
            coop.send(m);
        }
        arcade.saveSoon();
    }

    // ====================================================================
    // Player physics & control
    // ====================================================================

    private boolean solidAt(int x, int y) {
        return Items.solid(level.get(x, y));
    }

    /**
     * Tests the player's box with feet at (x, feet): 0.6 tiles wide and TALL tall.
     */
    private boolean blocked(double x, double feet) {
        return boxHits(x - HALF_W, feet - TALL, x + HALF_W, feet);
    }

    /**
     * Checks every tile the box overlaps. The 1e-6 nudge on the far edges keeps a box that ends
     * exactly on a tile boundary from counting the next tile, e.g. x1 = 3.0 scans columns only up
     * to 2.
     */
    private boolean boxHits(double x0, double y0, double x1, double y1) {
        for (int x = (int) Math.floor(x0); x <= (int) Math.floor(x1 - 1e-6); x++) {
            for (int y = (int) Math.floor(y0); y <= (int) Math.floor(y1 - 1e-6); y++) {
                if (solidAt(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Per-frame step in a fixed order: networking first so incoming edits and positions apply
     * before physics, then the player, liquids, simulations, hazards, pickups and particles, then
     * floaters, speech, remote interpolation, the camera, world trimming and the periodic save.
     */
    @Override
    public void update(double dt) {
        t += dt;
        hintTimer += dt;
        announceTimer -= dt;
        coopTick(dt);
        updatePlayer(dt);
        // Liquids flow only with no live link or as host, in an 80 by 50 tile window around the
        // player; guests get the results through the host's "set" messages.
        if (coop == null || !coop.alive() || coop.isHost()) {
            liquids(level).update(level, dt,
                    (int) Math.floor(px) - 40, (int) Math.floor(px) + 40,
                    (int) Math.floor(py) - 25, (int) Math.floor(py) + 25,
                    this::setTile);
        }
        updateSims(dt);
        hazards(dt);
        updatePickups(dt);
        updateAtmosphere(dt);

        selectedShown -= dt;
        // Floaters expire after 1.4 s of age, which is also where their fade reaches zero.
        var it = floaters.iterator();
        while (it.hasNext()) {
            Floater f = it.next();
            f.state()[2] += dt;
            if (f.state()[2] > 1.4) {
                it.remove();
            }
        }
        // Speech entries hold {line, seconds left}; removeIf decrements and drops them in one
        // pass.
        speech.values().removeIf(sp -> (sp[1] -= dt) <= 0);
        for (Remote r : remotes.values()) {
            // Frame-rate independent easing that closes the same share of the gap per second at
            // any frame rate; at dt = 1/60, k is about 0.18, so each frame covers 18% of the
            // remaining distance.
            double k = 1 - Math.exp(-dt * 12);
            r.x += (r.nx - r.x) * k;
            r.y += (r.ny - r.y) * k;
            r.swing = Math.min(1, r.swing + dt / 0.26);
            r.hurt -= dt;
        }
        // While not playing, the camera shifts so the player sits right of centre.
        double tx = arcade.playing()
                ? px + facing * 1.2 + vx * 0.15 : px - viewW * 0.235 / Math.max(1.0, block);
        // The camera aims 1.6 tiles above the feet, near head height; while playing it also leads
        // 1.2 tiles in the facing direction plus 0.15 s of velocity.
        double ty = py - 1.6;
        if (!camReady) {
            camX = tx;
            camY = ty;
            camReady = true;
        }
        // Horizontal easing at rate 5 is quicker than vertical at rate 4, so jumps move the view
        // more gently than walking.
        camX += (tx - camX) * (1 - Math.exp(-dt * 5));
        camY += (ty - camY) * (1 - Math.exp(-dt * 4));
        clampCamera();
        // Trims overworld data around the camera, or around the return point while inside a
        // dungeon.
        world.trim(level == world ? camX : returnX);
        saveTimer += dt;
        // A save is requested every 45 seconds of play.
        if (saveTimer > 45) {
            saveTimer = 0;
            arcade.saveSoon();
        }
    }

    /** Dungeons have real walls: don't scroll the void past them. */
    private void clampCamera() {
        // Each axis is clamped so the view stays inside the dungeon; a dungeon narrower than the
        // view is centred instead, e.g. 20 tiles wide in a 25-tile view puts camX at 10.
        if (level instanceof Dungeon d) {
            double halfW = viewW / Math.max(1, block) / 2;
            double halfH = viewH / Math.max(1, block) / 2;
            camX = d.width > halfW * 2 ? Math.max(halfW, Math.min(d.width - halfW, camX)) : d.width / 2.0;
            camY = d.heightTiles > halfH * 2 ? Math.max(halfH, Math.min(d.heightTiles - halfH, camY)) : d.heightTiles / 2.0;
        }
    }

    /**
     * Advances every timer first so they run even while dead, then handles death and healing,
     * horizontal control, jumping, liquid or air vertical motion, collision moves, landing
     * effects, the walk cycle, falling out of the level, and finally mouse actions.
     */
    private void updatePlayer(double dt) {
        speedBuff -= dt;
        strengthBuff -= dt;
        useCooldown -= dt;
        pushCooldown -= dt;
        crateClock -= dt;
        // In dungeons, unsupported crates drop one row per small time slice.
        if (crateClock <= 0 && level instanceof Dungeon) {
            crateClock = 0.12;
            fallCrates();
        }
        attackCooldown -= dt;
        invulnerable -= dt;
        sinceHurt += dt;
        regen += dt;

        // While dead only the countdown runs; no input, physics or mouse handling happens until
        // respawn.
        if (deadTimer > 0) {
            deadTimer -= dt;
            if (deadTimer <= 0) {
                respawn();
                camReady = false;
            }
            return;
        }
        // Hearts come back over time once you stop getting hit.
        if (sinceHurt > 4 && regen > 3 && health < maxHealth) {
            regen = 0;
            health++;
        }

        // Horizontal
        int dir = (rightKey ? 1 : 0) - (leftKey ? 1 : 0);
        // dir is +1, -1, or 0 when both or neither keys are held; moving turns the figure side-on.
        if (dir != 0) { facingTo(dir); frontTarget = 0; }
        // front eases toward its target at rate 14; turn climbs back to 1 in about 0.11 s after
        // facingTo drops it to 0.2.
        front += (frontTarget - front) * Math.min(1, dt * 14);
        turn = Math.min(1, turn + dt * 7);
        // Top speed is 5.4 tiles per second, or 7.56 under the speed buff.
        double target = dir * 5.4 * (speedBuff > 0 ? 1.4 : 1.0);
        // The tile just below the feet is sampled; tile 35 cuts ground acceleration from 46 to 12,
        // so stopping from 5.4 takes about 0.45 s instead of 0.12 s. In the air acceleration is
        // 24.
        boolean ice = onGround && level.get((int) Math.floor(px), (int) Math.floor(py + 0.05)) == 35;
        double accel = onGround ? (ice ? 12 : 46) : 24;
        if (vx < target) {
            vx = Math.min(target, vx + accel * dt);
        } else if (vx > target) {
            vx = Math.max(target, vx - accel * dt);
        }
        // Jump, with coyote time for walking off a ledge and a buffer for
        // pressing the key a few frames early.
        coyote = onGround ? 0.09 : coyote - dt;
        if (onGround) {
            airJumps = count(84) > 0 ? 1 : 0;
        }
        jumpBuffer -= dt;
        // A buffered press jumps if coyote time remains; otherwise it spends an air jump, marked
        // with a burst at the feet.
        if (jumpBuffer > 0 && (coyote > 0 || airJumps > 0)) {
            if (coyote <= 0) {
                airJumps--;
                arcade.burst(screenX(px), screenY(py), Color.rgb(240, 240, 255, 0.7), 8, 0.0);
            }
            // Launch speed; with gravity 40 a held jump rises about 12.9² / 80 ≈ 2.1 tiles.
            vy = -12.9;
            coyote = 0;
            jumpBuffer = 0;
            onGround = false;
            arcade.audio.play("jump", 0.8f, 0.95 + random.nextDouble() * 0.1);
        }
        // Inside water (52) or lava (21) you sink slowly, can swim up, and
        // move sluggishly; lava is the thicker of the two.
        int bodyAt = level.get((int) Math.floor(px), (int) Math.floor(py - 0.5));
        // The body is sampled half a tile above the feet. Sinking is capped at 2.5 tiles per
        // second in tile 21 and 4 in tile 52, holding jump swims up at up to 6, and horizontal
        // speed decays to 20% or 50% per second.
        if (bodyAt == 52 || bodyAt == 21) {
            vy = Math.min(bodyAt == 21 ? 2.5 : 4, vy + 10 * dt);
            if (jumpHeld) {
                vy = Math.max(-6, vy - 30 * dt);
            }
            vx *= Math.pow(bodyAt == 21 ? 0.2 : 0.5, dt);
        } else {
            // A rising jump released while vy < -4 gets 56 extra gravity on top of the normal 40.
            if (!jumpHeld && vy < -4) {
                vy += 56 * dt; // release early = low hop
            }
            // Terminal fall speed is 28 tiles per second.
            vy = Math.min(28, vy + GRAVITY * dt);
        }

        // Horizontal moves before vertical, so a step-up in moveX happens before this frame's
        // floor check.
        moveX(vx * dt);
        boolean wasGround = onGround;
        // Speed is captured before moveY zeroes it on landing.
        double fall = vy;
        moveY(vy * dt);
        if (onGround && !wasGround) {
            // Landing faster than 9 tiles per second plays a thud; past 25 it hurts, e.g. the
            // capped 28 deals (28 - 23) / 1.5 = 3 before armor.
            if (fall > 9) {
                arcade.audio.play("land", 0.7f, 1.0);
                arcade.burst(screenX(px), screenY(py), Color.rgb(200, 170, 150, 0.6), 5, 300);
                if (fall > 25) {
                    hurt((int) ((fall - 23) / 1.5), px); // long falls hurt
                }
            }
        }
        // Footsteps every 0.3 s while moving faster than 0.5 tiles per second on the ground.
        if (onGround && Math.abs(vx) > 0.5) {
            walkPhase += Math.abs(vx) * dt * 2.3;
            walkAmount = Math.min(1, walkAmount + dt * 6);
            stepTimer -= dt;
            if (stepTimer <= 0) {
                stepTimer = 0.30;
                arcade.audio.play("step", 0.6f, 0.9 + random.nextDouble() * 0.2);
            }
        } else {
            walkAmount = Math.max(0, walkAmount - dt * 6);
        }

        // Fell out of the bottom of the level.
        if (py > level.height() + 4) {
            // Falling four rows past the bottom of the level costs 4 damage and returns the player
            // to the level start.
            hurt(4, px);
            respawn();
        }

        // Swing timer for the fist/held-item animation.
        swing = Math.min(1, swing + dt / 0.26);

        handleMouse(dt);
    }

    /**
     * Moves horizontally by d tiles. If the target is blocked it tries, in order, pushing tile 46,
     * stepping up one tile, and otherwise placing the body flush against the wall.
     */
    private void moveX(double d) {
        double nx = px + d;
        if (!blocked(nx, py)) {
            px = nx;
            return;
        }
        int dir = d > 0 ? 1 : -1;
        // cx is the column just past the leading edge; cy is the row at hip height, half a tile
        // above the feet.
        int cx = (int) Math.floor(nx + dir * HALF_W);
        int cy = (int) Math.floor(py - 0.5);
        // A push needs tile 46 at hip height, an empty tile beyond it and the push cooldown
        // expired; the tile moves one column and the player keeps 30% of its speed.
        if (level.get(cx, cy) == 46 && level.get(cx + dir, cy) == 0
                && pushCooldown <= 0) {
            // Walking into a crate with free space behind it pushes it along.
            pushCooldown = 0.18;
            setTile(level, cx, cy, 0);
            setTile(level, cx + dir, cy, 46);
            arcade.audio.play("drop", 0.5f, 1.4);
            vx *= 0.3;
            return;
        }
        // Step up a single block if there's room above.
        boolean step = onGround && !blocked(nx, py - 1) && !blocked(px, py - 1);
        // A step-up needs ground contact and room for the whole body one tile higher at both the
        // old and new x.
        if (step) {
            px = nx;
            py -= 1;
        } else {
            // Puts the leading edge 1e-4 short of the wall; e.g. moving right with nx + HALF_W =
            // 7.2 gives px = 7 - 0.3 - 0.0001 = 6.6999.
            px = d > 0 ? Math.floor(nx + HALF_W) - HALF_W - 1e-4 : Math.floor(nx - HALF_W) + 1 + HALF_W + 1e-4;
            // If the snapped spot still overlaps, the move is undone.
            if (blocked(px, py)) {
                px -= d;
            }
            vx = 0;
        }
    }

    /**
     * Moves vertically by d and resolves one-way tiles, landings and ceiling bumps, updating
     * onGround.
     */
    private void moveY(double d) {
        double ny = py + d;
        // One-way platforms (19) catch a fall unless S is held.
        if (d > 0 && !downKey) {
            // Tile 19 only catches feet that started at or above its top edge, so jumping up
            // through it from below isn't stopped.
            int row = (int) Math.floor(ny);
            if (py <= row + 0.001) {
                for (int x = (int) Math.floor(px - HALF_W); x <= (int) Math.floor(px + HALF_W - 1e-6); x++) {
                    if (level.get(x, row) == 19) {
                        py = row - 1e-4;
                        vy = 0;
                        onGround = true;
                        return;
                    }
                }
            }
        }
        if (!blocked(px, ny)) {
            py = ny;
            // A free move leaves onGround true only when moving down or resting and something
            // solid, or tile 19, lies within 0.02 below.
            onGround = d >= 0 && (blocked(px, py + 0.02) || onPlatform());
            return;
        }
        if (d > 0) {
            // Landing puts the feet 1e-4 above the row that was hit.
            py = Math.floor(ny) - 1e-4;
            if (blocked(px, py)) {
                // If that spot still overlaps, the box is moved so its top lines up with a row
                // boundary.
                py = Math.ceil(py - TALL) + TALL - 1e-4;
            }
            onGround = true;
        } else {
            // Hitting a ceiling puts the head just below the blocking row.
            py = Math.floor(ny - TALL) + 1 + TALL + 1e-4;
        }
        vy = 0;
    }

    /** Standing on a one-way platform (unless dropping through with S). */
    private boolean onPlatform() {
        // Holding down makes tile 19 non-solid, so the player drops through.
        if (downKey) {
            return false;
        }
        int row = (int) Math.floor(py + 0.02);
        // The feet must be within 0.02 of the row's top edge to count as standing on it.
        if (Math.abs(py + 1e-4 - row) > 0.02) {
            return false;
        }
        for (int x = (int) Math.floor(px - HALF_W); x <= (int) Math.floor(px + HALF_W - 1e-6); x++) {
            if (level.get(x, row) == 19) {
                return true;
            }
        }
        return false;
    }

    /** Crates near the player with air beneath them drop one row. Scanned
     *  bottom-up so a crate only moves once per pass. */
    private void fallCrates() {
        // The scanned window is 41 columns by 29 rows around the player; crates outside it stay
        // put until the player comes near.
        int x0 = (int) Math.floor(px) - 20;
        int y0 = (int) Math.floor(py) - 14;
        for (int y = y0 + 28; y >= y0; y--) {
            for (int x = x0; x <= x0 + 40; x++) {
                if (level.get(x, y) == 46 && level.get(x, y + 1) == 0) {
                    setTile(level, x, y, 0);
                    setTile(level, x, y + 1, 46);
                    // The land sound and shake play only when the crate comes to rest on something
                    // solid.
                    if (Items.solid(level.get(x, y + 2))) {
                        arcade.audio.play("land", 0.6f, 0.8);
                        arcade.shake(1.5);
                    }
                }
            }
        }
    }

    /**
     * A real turn sets turn to 0.2, which drawPlayerAt uses to narrow the side view while it eases
     * back.
     */
    private void facingTo(int dir) {
        if (dir != facing) {
            facing = dir;
            turn = 0.2;
        }
    }

    // ====================================================================
    // Entities & combat
    // ====================================================================

    /** Hooks from the shared simulation back into the game's services. */
    private final Sim.Host simHost = new Sim.Host() {
        // True when any of items 98 to 101 is in the inventory.
        @Override public boolean traderUnlocked() {
            for (int id = 98; id <= 101; id++) {
                if (count(id) > 0) {
                    return true;
                }
            }
            return false;
        }

        // Volume falls linearly with distance, floored at 0.15, and sounds 28 tiles or more away
        // are skipped; e.g. 14 tiles away plays at 0.5.
        @Override public void sound(String name, double x, double y) {
            double d = Math.hypot(x - px, y - py);
            if (d < 28) {
                arcade.audio.play(name, (float) Math.max(0.15, 1 - d / 28), 0.95 + random.nextDouble() * 0.1);
            }
        }

        @Override public void burst(double x, double y, int argb, int n) {
            arcade.burst(screenX(x), screenY(y), argbColor(argb), n, 300);
        }

        // Only events within 30 columns of the player shake the screen.
        @Override public void shake(double amount, double x, double y) {
            if (Math.abs(x - px) < 30) {
                arcade.shake(amount);
            }
        }

        @Override public void tile(Level l, int x, int y, int id) {
            setTile(l, x, y, id);
        }

        // Only the host broadcasts projectiles; values are rounded to two decimals and the flags
        // sent as 0 or 1, in the order the "proj" handler reads back.
        @Override public void fired(Sim sim, Actors.Proj p) {
            if (coop != null && coop.isHost()) {
                JsonObject m = new JsonObject();
                m.addProperty("t", "proj");
                m.addProperty("l", sim.level.id());
                JsonArray a = new JsonArray();
                for (double v : new double[]{p.kind, p.x, p.y, p.vx, p.vy, p.damage,
                        p.hostile ? 1 : 0, p.homing ? 1 : 0, p.gravity, p.life}) {
                    a.add(round(v));
                }
                m.add("p", a);
                coop.send(m);
            }
        }

        // Each loot stack pops out from the mob's middle with a random sideways and upward toss,
        // no wait, and is broadcast to the party.
        @Override public void killed(Sim sim, Actors.Mob mob, String killer) {
            for (int[] loot : WorldGame.drops(mob.kind)) {
                spawnPickup(sim.level.id(), mob.x, mob.y - mob.tall() / 2,
                        (random.nextDouble() - 0.5) * 6, -5 - random.nextDouble() * 3,
                        loot[0], loot[1], 0, true);
            }
        }

        // Places tile 30 one row above the boss spot, tells guests, and runs the local victory
        // handling.
        @Override public void bossDown(Sim sim, Actors.Mob boss, String killer) {
            if (sim.dungeon != null) {
                Dungeon d = sim.dungeon;
                setTile(d, (int) Math.floor(d.bossX), (int) Math.floor(d.bossY) - 1, 30);
                if (coop != null && coop.isHost()) {
                    JsonObject m = new JsonObject();
                    m.addProperty("t", "boss_dead");
                    m.addProperty("d", d.index);
                    coop.send(m);
                }
                bossDefeatedHere(d.index, boss.x, boss.y);
            }
        }

        // Floating text from the simulation is not shown.
        @Override public void text(double x, double y, String text) {}

        // Shown locally and, on the host, echoed to guests with a "say" message.
        @Override public void announce(String text) {
            say(text);
            if (coop != null && coop.isHost()) {
                JsonObject m = new JsonObject();
                m.addProperty("t", "say");
                m.addProperty("text", text);
                coop.send(m);
            }
        }
    };

    /** Advance the simulations: every level with a living player in it when
     *  authoritative, otherwise just the local level in replay mode. */
    private void updateSims(double dt) {
        // A guest steps its Sim with no targets and in non-authoritative mode.
        if (!authoritative()) {
            // A joined guest only renders what the host ships.
            sim(level).update(dt, List.of(), false);
            return;
        }
        // Targets are grouped by level, so every level holding a live player runs, including
        // dungeons only a guest is in.
        Map<String, List<Sim.Target>> targets = new HashMap<>();
        if (deadTimer <= 0) {
            targets.computeIfAbsent(level.id(), k -> new ArrayList<>())
                    .add(new Sim.Target("local", px, py));
        }
        for (var e : remotes.entrySet()) {
            Remote r = e.getValue();
            if (!r.dead) {
                targets.computeIfAbsent(r.level, k -> new ArrayList<>())
                        .add(new Sim.Target(e.getKey(), r.x, r.y));
            }
        }
        // sim() may create and populate a Sim for a level a remote just entered.
        for (var e : targets.entrySet()) {
            sim(levelById(e.getKey())).update(dt, e.getValue(), true);
        }
        // Our own level keeps ticking without targets (e.g. while dead).
        Sim mine = sims.get(level.id());
        if (mine != null && !targets.containsKey(level.id())) {
            mine.update(dt, List.of(), true);
        }
    }

    /**
     * Damages the local player from touching hostile mobs, hostile projectiles and tiles 20, 21
     * and 41 overlapping the body; it also steers homing shots and removes tile 15 on contact.
     * hurt's invulnerability window keeps overlapping sources from stacking.
     */
    private void hazards(double dt) {
        if (deadTimer > 0) {
            return;
        }
        Sim sim = sim(level);
        for (Actors.Mob m : sim.mobs) {
            // Kind 7 deals no contact damage while its tele is above 0.2. The overlap compares the
            // mob's box, x ± halfW from y - tall to y, with the player's.
            if (!m.friendly() && !(m.kind == 7 && m.tele > 0.2)
                    && Math.abs(m.x - px) < m.halfW() + HALF_W
                    && m.y > py - TALL && m.y - m.tall() < py) {
                hurt(m.damage(), m.x);
            }
        }
        var it = sim.projectiles.iterator();
        while (it.hasNext()) {
            Actors.Proj p = it.next();
            if (!p.hostile) {
                continue;
            }
            if (p.homing) {
                // steer toward the player; slow response = dodgeable
                double dx = px - p.x, dy = (py - 1) - p.y;
                // Speed is kept but floored at 3; the heading turns toward a point one tile above
                // the feet at rate 1.6 per second.
                double len = Math.max(0.1, Math.hypot(dx, dy));
                double speed = Math.max(3, Math.hypot(p.vx, p.vy));
                p.vx += (dx / len * speed - p.vx) * Math.min(1, dt * 1.6);
                p.vy += (dy / len * speed - p.vy) * Math.min(1, dt * 1.6);
            }
            if (p.kind == 6 && p.age < 0.12) {
                continue; // kind 6 is harmless for its first moment
            }
            double r = p.radius();
            // the hit box reaches up by the projectile's reach
            double top = p.y - Math.max(r, p.reach());
            if (px + HALF_W > p.x - r && px - HALF_W < p.x + r && py > top && py - TALL < p.y + r) {
                hurt(p.damage, p.x);
                // Kinds 6 and 4 are not consumed by a hit and can hurt again once invulnerability
                // ends; other kinds are removed.
                if (p.kind != 6 && p.kind != 4) {
                    it.remove();
                }
            }
        }
        hazardTimer -= dt;
        // Scans every tile the body overlaps; py - 0.01 keeps the row under the feet out of the
        // scan.
        for (int x = (int) Math.floor(px - HALF_W); x <= (int) Math.floor(px + HALF_W); x++) {
            for (int y = (int) Math.floor(py - TALL); y <= (int) Math.floor(py - 0.01); y++) {
                int id = level.get(x, y);
                // Tile 20 has no timer of its own; the 0.8 s invulnerability paces it. Knockback
                // pushes away from a point one tile behind the facing direction.
                if (id == 20) {
                    hurt(2, px - facing);
                } else if (id == 21 && hazardTimer <= 0) {
                    hazardTimer = 0.45;
                    hurt(3, px - facing);
                    arcade.burst(screenX(px), screenY(py), Color.web("#FF8A2E"), 6, -100);
                } else if (id == 15) {
                    // Tile 15 is taken by touching it: it is cleared with a sound and burst.
                    setTile(level, x, y, 0);
                    arcade.audio.play("rune");
                    arcade.burst(screenX(x + 0.5), screenY(y + 0.5), Color.web("#C9A8FF"), 18, 0);
                } else if (id == 41) {
                    hurt(1, px - facing);
                }
            }
        }
    }

    // ====================================================================
    // Input
    // ====================================================================

    private double worldX(double sx) {
        // Screen to world: the view centre maps to the camera, and each block of pixels is one
        // tile.
        return camX + (sx - viewW / 2) / block;
    }

    private double worldY(double sy) {
        return camY + (sy - viewH / 2) / block;
    }

    /**
     * World to screen, rounded to whole pixels.
     */
    private double screenX(double wx) {
        return Math.round((wx - camX) * block + viewW / 2);
    }

    private double screenY(double wy) {
        return Math.round((wy - camY) * block + viewH / 2);
    }

    /**
     * Reads the held buttons each frame. The left button tries, in order, a bow shot, melee on a
     * mob, a player hit, a rune, a switch, then mining, returning at the first that applies; the
     * right button uses or places every 0.22 s.
     */
    private void handleMouse(double dt) {
        double mx = worldX(mouseX);
        double my = worldY(mouseY);
        int tx = (int) Math.floor(mx);
        int ty = (int) Math.floor(my);
        // Reach is measured from a point 1.2 tiles above the feet.
        double reach = Math.hypot(mx - px, my - (py - 1.2));

        if ((mouseLeft || mouseRight) && Math.abs(mx - px) > 0.2) {
            facingTo(mx > px ? 1 : -1);
        }

        int held = ids[selected];
        if (mouseLeft) {
            frontTarget = 0;
            // Bows fire instead of swing.
            if (Items.bow(held) > 0) {
                shoot(mx, my);
                return;
            }
            // A new swing only starts once the last one finished, so holding the button swings
            // about every 0.26 s.
            if (swing >= 1) {
                swing = 0;
                arcade.audio.play("swing", 0.5f, 0.9 + random.nextDouble() * 0.2);
            }
            Actors.Mob target = mobAt(mx, my);
            if (target != null && reach < REACH + target.halfW() && attackCooldown <= 0) {
                attack(target);
                return;
            }
            // Friendly fire: hitting another player, only when turned on.
            if (friendlyFire && coop != null && attackCooldown <= 0 && reach < REACH) {
                String victim = remoteAt(mx, my);
                if (victim != null) {
                    pvpHit(victim);
                    return;
                }
            }
            if (reach > REACH) {
                mineProgress = 0; // a swing isn't a dig
                return;
            }
            int id = level.get(tx, ty);
            // Runes, tile 25 unlit and 26 lit, are struck instead of mined.
            if (id == 25 || id == 26) {
                if (attackCooldown <= 0) {
                    attackCooldown = 0.4;
                    strikeRune(tx, ty);
                }
                return;
            }
            // Switches (48-51) cycle through four marks.
            if (id >= 48 && id <= 51) {
                if (attackCooldown <= 0) {
                    attackCooldown = 0.35;
                    swing = 0;
                    // Cycles 48, 49, 50, 51 and back; e.g. id 51 gives 48 + (3 + 1) % 4 = 48.
                    setTile(level, tx, ty, 48 + (id - 48 + 1) % 4);
                    arcade.audio.play("rune", 0.7f, 0.8 + (id - 48) * 0.1);
                }
                return;
            }
            double hardness = Items.hardness(id);
            // A negative hardness marks a block that can't be mined; a block whose needed tier
            // exceeds the held pick's tier also stops here.
            if (id == 0 || hardness < 0 || Items.needsTier(id) > Items.pickTier(held)) {
                mineProgress = 0;
                // swing is 0 only on the frame a swing starts, so the message appears once per
                // swing rather than every frame.
                if (id != 0 && hardness >= 0 && swing == 0) {
                    floater("Needs a better pickaxe", 0);
                }
                return;
            }
            if (tx != mineX || ty != mineY) {
                mineX = tx;
                mineY = ty;
                mineProgress = 0;
            }
            // Blocks that need a tier mine at 0.5 + 0.7 per pick tier, others at 1 + 0.25 per
            // tier, and progress per second is speed / hardness; e.g. an untiered block of
            // hardness 2 with tier 1 gains 1.25 / 2 = 0.625 per second and breaks in 1.6 s.
            double speed = Items.needsTier(id) > 0
                    ? 0.5 + Items.pickTier(held) * 0.7 : 1.0 + Items.pickTier(held) * 0.25;
            double before = mineProgress;
            mineProgress += dt * speed / hardness;
            // A dig sound plays each time progress crosses a quarter.
            if ((int) (before * 4) != (int) (mineProgress * 4)) {
                arcade.audio.play("dig", 0.7f, 0.8 + random.nextDouble() * 0.4);
            }
            if (mineProgress >= 1) {
                breakBlock(tx, ty, id);
            }
        } else {
            mineProgress = 0;
        }

        if (mouseRight && useCooldown <= 0) {
            useCooldown = 0.22;
            rightClick(tx, ty, mx, my, reach);
        }
    }

    /** The living remote player under the cursor, if any. */
    private String remoteAt(double x, double y) {
        // A remote counts when alive, in this level, within 0.7 tiles horizontally, and between
        // 0.3 above its head and 0.3 below its feet.
        for (var e : remotes.entrySet()) {
            Remote r = e.getValue();
            if (r.level.equals(level.id()) && !r.dead
                    && Math.abs(r.x - x) < 0.7
                    && y > r.y - TALL - 0.3 && y < r.y + 0.3) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Strike a co-op peer. A guest sends it to the host, which routes it. */
    private void pvpHit(String victim) {
        attackCooldown = 0.35;
        swing = 0;
        Remote r = remotes.get(victim);
        // Damage is the held item's melee value, times 1.5 under the strength buff, rounded.
        int damage = (int) Math.round(Items.damage(ids[selected]) * (strengthBuff > 0 ? 1.5 : 1));
        r.hurt = 0.2; // show the hit locally so the click feels answered
        arcade.audio.play("hit");
        arcade.shake(2.5);
        floater("-" + damage, 0, screenX(r.x), screenY(r.y - TALL));
        JsonObject m = new JsonObject();
        m.addProperty("t", "pvp");
        m.addProperty("to", victim);
        m.addProperty("dmg", damage);
        m.addProperty("x", round(px)); // so the knockback points away from us
        // The host sends straight to the victim; a guest sends to the host, whose "pvp" handler
        // forwards it.
        if (coop.isHost()) {
            coop.sendTo(victim, m);
        } else {
            coop.send(m); // host will route it
        }
    }

    /**
     * Resolves a right click by priority: a friendly mob under the cursor within 4 columns, then
     * an interactive tile in reach, then the held item.
     */
    private void rightClick(int tx, int ty, double mx, double my, double reach) {
        // Talking to the locals.
        Sim sim = sim(level);
        for (Actors.Mob m : sim.mobs) {
            if (m.friendly() && Math.abs(m.x - mx) < 1.0 && my > m.y - m.tall() - 0.3
                    && my < m.y + 0.3 && Math.abs(m.x - px) < 4) {
                // Clearing mouseRight keeps a held button from reopening the screen when the
                // cooldown expires.
                mouseRight = false;
                if (m.kind == 11) {
                    shop = trades();
                    shopTitle = "MAP TRADER";
                    shopQuote = "\"Maps to the old places, friend. They don't come cheap.\"";
                } else if (Math.floorMod(m.id, 3) != 0) {
                    speak(m); // two in three villagers just talk
                    return;
                } else {
                    shop = villageTrades();
                    shopTitle = "VILLAGE MERCHANT";
                    shopQuote = "\"" + LINES[Math.floorMod(m.id * 7L, LINES.length)] + "\"";
                }
                arcade.audio.play("trade");
                arcade.openTrade();
                return;
            }
        }

        // Beyond reach the tile counts as air, so only the held-item branch can run.
        int id = reach < REACH ? level.get(tx, ty) : 0;
        switch (id) {
            case 10, 39:
                mouseRight = false;
                arcade.audio.play("open");
                arcade.openCrafting();
                return;
            case 23:
                // Tile 23 becomes 24; nothing here turns it back.
                setTile(level, tx, ty, 24);
                arcade.audio.play("lever");
                arcade.shake(2);
                return;
            case 27:
                openChest(tx, ty);
                return;
            case 30:
                mouseRight = false;
                useGate(tx, ty);
                return;
            case 44:
                // Tile 44 takes one of item 11 from the selected slot and becomes tile 45.
                if (ids[selected] == 11 && counts[selected] > 0) {
                    take(selected, 1);
                    setTile(level, tx, ty, 45);
                    arcade.audio.play("fire");
                    arcade.burst(screenX(tx + 0.5), screenY(ty + 0.3), Color.web("#FF8A2E"), 14, -80);
                }
                return;
            default:
                break;
        }

        // The held item: potions, armor, or blocks to place.
        int held = ids[selected];
        // An empty selected slot does nothing.
        if (counts[selected] <= 0) {
            return;
        }
        switch (held) {
            case 80 -> {
                // Item 80 heals 8, up to the maximum, and is only used up when health is missing.
                if (health < maxHealth) {
                    health = Math.min(maxHealth, health + 8);
                    take(selected, 1);
                    arcade.audio.play("potion");
                    arcade.burst(screenX(px), screenY(py - 1), Color.web("#FF6B70"), 14, -60);
                }
            }
            case 81 -> {
                // Brews set a 60 s buff; drinking another restarts the timer instead of adding to
                // it.
                speedBuff = 60;
                take(selected, 1);
                arcade.audio.play("potion");
            }
            case 82 -> {
                strengthBuff = 60;
                take(selected, 1);
                arcade.audio.play("potion");
            }
            case 83 -> {
                // Item 83 raises max health by 2, up to 30, and heals the same amount.
                if (maxHealth < 30) {
                    maxHealth += 2;
                    health = Math.min(maxHealth, health + 2);
                    take(selected, 1);
                    arcade.audio.play("level");
                    floater("Max health " + maxHealth, 0);
                }
            }
            default -> {
                // Items with defense are worn: the new piece is taken before the old one is given
                // back, so a full bag still has the freed slot for the swap.
                if (Items.defense(held) > 0) {
                    int old = armor;
                    armor = held;
                    take(selected, 1);
                    if (old != 0) {
                        give(old, 1);
                    }
                    arcade.audio.play("equip");
                    floater("Wearing " + Items.name(held), 0);
                } else if (Items.isBlock(held) && reach < REACH
                        && (level.get(tx, ty) == 0 || Liquids.liquid(level.get(tx, ty)))
                        && canPlace(tx, ty, held)) {
                    // Placement replaces air or liquid and shortens the next use to 0.12 s.
                    setTile(level, tx, ty, held);
                    take(selected, 1);
                    swing = 0;
                    frontTarget = 0;
                    useCooldown = 0.12;
                    arcade.audio.play("place", 0.8f, 0.9 + random.nextDouble() * 0.2);
                }
            }
        }
    }

    /** Placement rules: inside a dungeon only ids 11 and 19 may be placed;
     *  elsewhere a block can't overlap the player and needs a wall or a
     *  neighbour to attach to. */
    private boolean canPlace(int x, int y, int id) {
        if (level instanceof Dungeon) {
            return id == 11 || id == 19;
        }
        // A solid block may not overlap the player's box.
        if (Items.solid(id) && px + HALF_W > x && px - HALF_W < x + 1
                && py > y && py - TALL < y + 1) {
            return false;
        }
        boolean wall = level.wallAt(x, y) != 0;
        // Outside dungeons a block needs a background wall or any non-air neighbour on its four
        // sides.
        return wall || level.get(x - 1, y) != 0 || level.get(x + 1, y) != 0
                || level.get(x, y + 1) != 0 || level.get(x, y - 1) != 0;
    }

    /** Loose a shot: consume one arrow and fire toward the cursor. A guest
     *  asks the host to fire it. */
    private void shoot(double mx, double my) {
        // Bow shots use attackCooldown too, so they can't be mixed with melee faster than it
        // allows.
        if (attackCooldown > 0) {
            return;
        }
        int bow = ids[selected];
        // Without item 73 nothing fires; the message shows once per swing cycle.
        if (count(73) <= 0) {
            if (swing >= 1) {
                floater("No arrows", 0);
                swing = 0;
            }
            return;
        }
        // Item 119 shoots every 0.30 s, other bows every 0.45 s.
        attackCooldown = bow == 119 ? 0.30 : 0.45;
        consume(73, 1);
        // The arrow leaves 1.35 tiles above the feet at 22 tiles per second toward the cursor; len
        // is floored at 0.1 so a cursor on the origin doesn't divide by zero.
        double sx = px, sy = py - 1.35;
        double dx = mx - sx, dy = my - sy;
        double len = Math.max(0.1, Math.hypot(dx, dy));
        double speed = 22;
        int damage = (int) Math.round(Items.bow(bow) * (strengthBuff > 0 ? 1.5 : 1));
        swing = 0;
        arcade.audio.play("bow");
        // The authoritative side adds the projectile to the Sim; a guest sends the same numbers
        // for the host's "shoot" handler to rebuild.
        if (authoritative()) {
            sim(level).fire(new Actors.Proj(5,
                    sx, sy, dx / len * speed, dy / len * speed, damage, false));
        } else {
            JsonObject m = new JsonObject();
            m.addProperty("t", "shoot");
            m.addProperty("l", level.id());
            JsonArray a = new JsonArray();
            for (double v : new double[]{sx, sy, dx / len * speed, dy / len * speed, damage}) {
                a.add(round(v));
            }
            m.add("p", a);
            coop.send(m);
        }
    }

    /**
     * First hostile mob whose box, grown by 0.35 tiles on each side, contains the point.
     */
    private Actors.Mob mobAt(double x, double y) {
        for (Actors.Mob m : sim(level).mobs) {
            if (!m.friendly() && Math.abs(m.x - x) < m.halfW() + 0.35
                    && y > m.y - m.tall() - 0.35 && y < m.y + 0.35) {
                return m;
            }
        }
        return null;
    }

    /**
     * Melee: item 112 has a slower 0.5 s cooldown, others 0.3 s. Damage is shown locally at once;
     * the authoritative side applies it through Sim.hit credited to "local", and a guest sends it
     * by mob id.
     */
    private void attack(Actors.Mob m) {
        attackCooldown = ids[selected] == 112 ? 0.5 : 0.3;
        swing = 0;
        int damage = (int) Math.round(Items.damage(ids[selected])
                * (strengthBuff > 0 ? 1.5 : 1));
        // Knockback direction is the sign of the mob's offset from the player.
        double dir = Math.signum(m.x - px);
        arcade.shake(2.5);
        floater("-" + damage, 0, screenX(m.x), screenY(m.y - m.tall()));
        if (authoritative()) {
            sim(level).hit(m, damage, dir, "local");
        } else {
            // Show the hit locally and let the host apply it.
            m.hurt = 0.18;
            arcade.audio.play("hit");
            JsonObject msg = new JsonObject();
            msg.addProperty("t", "hit");
            msg.addProperty("l", level.id());
            msg.addProperty("id", m.id);
            msg.addProperty("dmg", damage);
            msg.addProperty("dir", dir);
            coop.send(msg);
        }
    }

    /** Runes must be struck in the order of their symbols; a wrong strike
     *  resets the whole puzzle. */
    private void strikeRune(int x, int y) {
        // Runes exist only in dungeons.
        if (!(level instanceof Dungeon d)) {
            return;
        }
        // Lit runes ignore further strikes.
        if (level.get(x, y) == 26) {
            return;
        }
        // lit counts runes already lit; the struck rune is right when its symbol equals that
        // count, so symbols 0, 1, 2 and 3 must be struck in that order.
        int lit = 0;
        int index = -1;
        for (int i = 0; i < d.puzzle.size(); i++) {
            int[] p = d.puzzle.get(i);
            if (level.get(p[0], p[1]) == 26) {
                lit++;
            }
            if (p[0] == x && p[1] == y) {
                index = i;
            }
        }
        swing = 0;
        if (index >= 0 && d.runeSymbol[index] == lit) {
            setTile(level, x, y, 26);
            arcade.audio.play("rune", 1.0f, 1.0 + lit * 0.12);
            arcade.burst(screenX(x + 0.5), screenY(y + 0.5), Color.web("#FF8A2E"), 12, 0);
        } else {
            // A wrong strike, or one on a rune missing from the puzzle list, unlights every rune
            // in the puzzle.
            for (int[] p : d.puzzle) {
                setTile(level, p[0], p[1], 25);
            }
            arcade.audio.play("rune_wrong");
            arcade.shake(5);
        }
    }

    // ====================================================================
    // Blocks
    // ====================================================================

    private void breakBlock(int x, int y, int id) {
        // Remember whether this tree still had its crown before the cut.
        boolean hadCrown = id == 14 && level == world
                && world.isTree(x) && world.get(x, world.treeTop(x)) == 14;
        // The tile is cleared before the tree checks below, which look at the trunk above the cut.
        setTile(level, x, y, 0);
        mineProgress = 0;
        arcade.audio.play("break", 0.8f, 0.9 + random.nextDouble() * 0.2);
        Color color = argbColor(Items.tone(id));
        for (int i = 0; i < 10; i++) {
            arcade.particle(screenX(x + random.nextDouble()), screenY(y + random.nextDouble()),
                    (random.nextDouble() - 0.5) * 160, -random.nextDouble() * 160, color,
                    3 + random.nextInt(3), 600, 0.7);
        }
        // Items.drop decides what the block yields; 0 or less gives nothing.
        int drop = Items.drop(id, random);
        if (drop > 0) {
            give(drop, 1);
        }
        // A stalk of 41 breaks all at once, up to eleven blocks above.
        if (id == 41) {
            int above = 0;
            // Up to 11 more blocks of 41 stacked directly above are cleared, each rolling its own
            // drop afterwards.
            for (int up = y - 1; up > y - 12 && level.get(x, up) == 41; up--) {
                setTile(level, x, up, 0);
                above++;
                for (int i = 0; i < 4; i++) {
                    arcade.particle(screenX(x + random.nextDouble()), screenY(up + random.nextDouble()),
                            (random.nextDouble() - 0.5) * 120,
                            -random.nextDouble() * 120, color, 3, 500, 0.6);
                }
            }
            for (int i = 0; i < above; i++) {
                int more = Items.drop(id, random);
                if (more > 0) {
                    give(more, 1);
                }
            }
        }
        // Fell the whole trunk above the cut.
        if (id == 14 && level == world) {
            int logs = 0;
            // Up to 9 trunk blocks above the cut are cleared and paid out together as that many of
            // item 4; the cut block already dropped through Items.drop.
            for (int up = y - 1; up > y - 10 && world.get(x, up) == 14; up--) {
                setTile(world, x, up, 0);
                logs++;
            }
            if (logs > 0) {
                give(4, logs);
            }
        }
        // A felled crown scatters leaves and may drop a little extra.
        if (hadCrown && world.get(x, world.treeTop(x)) != 14) {
            // Reached when hadCrown was true and the crown tile is now gone, so this cut removed
            // the top.
            int top = world.treeTop(x);
            // Leaf colour by biome index: 2 and 1 get their own tints, other biomes the default.
            int biome = world.biome(x);
            Color leaf = biome == 2 ? Color.web("#86AFC4")
                    : biome == 1 ? Color.web("#8E7444") : Color.web("#AE2E36");
            for (int i = 0; i < 40; i++) {
                arcade.particle(screenX(x + 0.5 + (random.nextDouble() - 0.5) * 5),
                        screenY(top - 1 - random.nextDouble() * 3.5),
                        (random.nextDouble() - 0.5) * 120, -random.nextDouble() * 60,
                        leaf, 3 + random.nextInt(3), 260, 0.9 + random.nextDouble() * 0.6);
            }
            // 60% chance of one or two of item 64.
            if (random.nextDouble() < 0.6) {
                give(64, 1 + random.nextInt(2));
            }
        }
    }

    // ====================================================================
    // Atmosphere: sky tint, particles, fog, light shafts and the dark.
    // Purely cosmetic and local.
    // ====================================================================

    private boolean underground() {
        // Underground means more than 7 rows below the surface of the camera's column, overworld
        // only.
        return level == world && camY > world.surface((int) Math.floor(camX)) + 7;
    }

    /**
     * Blends the sky tint toward the biome mix, spawns motes of kinds suited to where the camera
     * is, and moves and culls them.
     */
    private void updateAtmosphere(double dt) {
        if (level == world) {
            double[] wgt = world.biomeWeights(camX);
            Color base = arcade.backdrop.accent();
            Color ash = Color.web("#C8641E");
            Color frost = Color.web("#3E7AA6");
            // The target tint is the backdrop accent, ash and frost colours mixed by biome weight.
            Color target = new Color(
                    base.getRed() * wgt[0] + ash.getRed() * wgt[1] + frost.getRed() * wgt[2],
                    base.getGreen() * wgt[0] + ash.getGreen() * wgt[1] + frost.getGreen() * wgt[2],
                    base.getBlue() * wgt[0] + ash.getBlue() * wgt[1] + frost.getBlue() * wgt[2],
                    1);
            // The first frame snaps; after that the tint eases at rate 1.5 per second.
            skyTint = skyTint == null ? target : skyTint.interpolate(target, Math.min(1, dt * 1.5));
            arcade.backdrop.tint(skyTint);
            // background tree density follows the biome mix
            arcade.backdrop.trees = wgt[0] + wgt[2] * 0.8 + wgt[1] * 0.15;
        }

        // Half view size in tiles plus a 2-tile margin, so motes spawn just off screen.
        double halfW = viewW / Math.max(1, block) / 2 + 2;
        double halfH = viewH / Math.max(1, block) / 2 + 2;
        int[] kinds;
        double rate;
        // Repeated kinds in a list weight the random pick; e.g. a crypt rolls RED_MOTE 1 time in 3
        // and CAVE_DUST 2 in 3.
        if (level instanceof Dungeon d) {
            kinds = switch (d.theme) {
                case CRYPT -> new int[]{RED_MOTE, CAVE_DUST, CAVE_DUST};
                case FOUNDRY -> new int[]{SPARK, EMBER, CAVE_DUST};
                case SPIRE -> new int[]{VOID_MOTE, VOID_MOTE, CAVE_DUST};
            };
            rate = 14;
        } else if (underground()) {
            // More than 50 rows under the surface, embers join the cave dust.
            int depth = (int) (camY - world.surface((int) Math.floor(camX)));
            kinds = depth > 50 ? new int[]{CAVE_DUST, EMBER} : new int[]{CAVE_DUST};
            rate = 9;
        } else {
            int biome = world.biome((int) Math.floor(camX));
            kinds = switch (biome) {
                case 1 -> new int[]{DUST, DUST, DUST, EMBER};
                case 2 -> new int[]{SNOW};
                default -> new int[]{FIREFLY, LEAF, LEAF};
            };
            // The frost biome spawns 34 motes a second, everywhere else 14.
            rate = biome == 2 ? 34 : 14;
        }

        // spawn up to a budget per second, in a band around the camera
        moteClock += dt * rate;
        // The budget carries over between frames; e.g. at rate 14 and 60 fps a mote spawns about
        // every fourth or fifth frame.
        while (moteClock > 1 && motes.size() < 160) {
            moteClock -= 1;
            Mote m = new Mote();
            m.kind = kinds[random.nextInt(kinds.length)];
            m.x = camX + (random.nextDouble() * 2 - 1) * halfW;
            // Falling kinds start at the top of the view, rising kinds at the
            // bottom, the rest anywhere.
            boolean falls = m.kind == LEAF || m.kind == SNOW;
            boolean rises = m.kind == EMBER || m.kind == SPARK || m.kind == VOID_MOTE || m.kind == RED_MOTE;
            m.y = falls ? camY - halfH + random.nextDouble() * 2
                    : rises ? camY + halfH - random.nextDouble() * 3
                    : camY + (random.nextDouble() * 2 - 1) * halfH;
            m.phase = random.nextDouble() * 10;
            // Fireflies live 5 to 9 s, sparks 1.2 to 2.2 s, everything else 6 to 12 s.
            m.life = m.kind == FIREFLY ? 5 + random.nextDouble() * 4
                    : m.kind == SPARK ? 1.2 + random.nextDouble() : 6 + random.nextDouble() * 6;
            m.max = m.life;
            switch (m.kind) {
                case LEAF -> { m.vy = 1 + random.nextDouble() * 0.8; m.vx = -0.6 - random.nextDouble(); }
                case SNOW -> { m.vy = 1.6 + random.nextDouble() * 1.2; m.vx = -0.8 - random.nextDouble() * 0.6; }
                case DUST -> { m.vx = -2.5 - random.nextDouble() * 2.5; m.vy = (random.nextDouble() - 0.5) * 0.4; }
                case EMBER, RED_MOTE, VOID_MOTE -> { m.vy = -0.5 - random.nextDouble() * 0.9; m.vx = (random.nextDouble() - 0.5) * 0.6; }
                case SPARK -> { m.vy = -3 - random.nextDouble() * 3; m.vx = (random.nextDouble() - 0.5) * 2; }
                default -> { m.vx = (random.nextDouble() - 0.5) * 0.3; m.vy = (random.nextDouble() - 0.5) * 0.3; }
            }
            motes.add(m);
        }

        var it = motes.iterator();
        while (it.hasNext()) {
            Mote m = it.next();
            m.life -= dt;
            m.phase += dt;
            double sway = Math.sin(m.phase * 2.1) * (m.kind == LEAF ? 1.4 : m.kind == SNOW ? 0.5 : m.kind == FIREFLY ? 0.8 : 0.2);
            m.x += (m.vx + sway) * dt;
            m.y += (m.vy + (m.kind == FIREFLY ? Math.cos(m.phase * 1.7) * 0.6 : 0)) * dt;
            // A mote dies when its life runs out, when more than 6 tiles past the spawn band, or
            // on entering a solid tile; fireflies and sparks pass through solids.
            if (m.life <= 0 || Math.abs(m.x - camX) > halfW + 6 || Math.abs(m.y - camY) > halfH + 6
                    || (m.kind != FIREFLY && Items.solid(level.get((int) Math.floor(m.x), (int) Math.floor(m.y)))
                        && m.kind != SPARK)) {
                it.remove();
            }
        }
    }

    /**
     * Draws only the glowing or only the plain kinds per call, so render can put plain ones under
     * the darkness and glowing ones over it.
     */
    private void drawMotes(GraphicsContext g, boolean glowing) {
        if (glowing) {
            g.setGlobalBlendMode(javafx.scene.effect.BlendMode.SRC_OVER);
        }
        for (Mote m : motes) {
            boolean glow = m.kind == FIREFLY || m.kind == EMBER || m.kind == RED_MOTE
                    || m.kind == SPARK || m.kind == VOID_MOTE;
            if (glow != glowing) {
                continue;
            }
            // Alpha rises over the first two thirds of a second and falls over the last: min(life,
            // max - life) × 1.5, capped at 1.
            double a = Math.min(1, Math.min(m.life, m.max - m.life) * 1.5);
            double x = screenX(m.x), y = screenY(m.y);
            double p = scale;
            switch (m.kind) {
                case LEAF -> {
                    g.setFill(Color.rgb(174, 46, 54, 0.85 * a));
                    boolean flip = Math.sin(m.phase * 3) > 0;
                    g.fillRect(x, y, p * (flip ? 2 : 1), p * (flip ? 1 : 2));
                    g.setFill(Color.rgb(120, 26, 32, 0.85 * a));
                    g.fillRect(x + p, y + p, p, p);
                }
                case DUST -> {
                    g.setFill(Color.rgb(214, 180, 120, 0.4 * a));
                    g.fillRect(x, y, p, p);
                }
                case SNOW -> {
                    g.setFill(Color.rgb(240, 246, 255, 0.85 * a));
                    g.fillRect(x, y, p * (m.phase % 3 < 1 ? 2 : 1), p);
                }
                case CAVE_DUST -> {
                    g.setFill(Color.rgb(220, 210, 230, 0.16 * a));
                    g.fillRect(x, y, p, p);
                }
                default -> {
                    Color c = switch (m.kind) {
                        case FIREFLY -> Color.rgb(220, 255, 140);
                        case EMBER, SPARK -> Color.rgb(255, 150, 60);
                        case RED_MOTE -> Color.rgb(255, 70, 80);
                        default -> Color.rgb(180, 130, 255); // void
                    };
                    // Fireflies pulse between 0 and full brightness; other glows stay steady.
                    double pulse = m.kind == FIREFLY ? 0.5 + 0.5 * Math.sin(m.phase * 4) : 1;
                    // A radial halo 0.45 tiles wide, 0.25 for sparks, drawn under a single-pixel
                    // core.
                    double r = block * (m.kind == SPARK ? 0.25 : 0.45);
                    g.setFill(new javafx.scene.paint.RadialGradient(0, 0, x, y, r, false,
                            javafx.scene.paint.CycleMethod.NO_CYCLE,
                            new javafx.scene.paint.Stop(0, c.deriveColor(0, 1, 1, 0.45 * a * pulse)),
                            new javafx.scene.paint.Stop(1, Color.TRANSPARENT)));
                    g.fillRect(x - r, y - r, r * 2, r * 2);
                    g.setFill(c.deriveColor(0, 0.6, 1.4, a * pulse));
                    g.fillRect(Math.round(x), Math.round(y), p, p);
                }
            }
        }
        g.setGlobalBlendMode(javafx.scene.effect.BlendMode.SRC_OVER);
    }

    /** Baked tile of layered sine-wave puffs in one colour. Whole-number
     *  frequencies across the width keep the tile seamless. */
    private Image fog(Color c) {
        // The cache key is the 24-bit RGB of the colour, so alpha plays no part.
        int key = ((int) (c.getRed() * 255) << 16) | ((int) (c.getGreen() * 255) << 8)
                | (int) (c.getBlue() * 255);
        return fogImages.computeIfAbsent(key, k -> {
            int w = 256, h = 64;
            int[] px = new int[w * h];
            int rgb = k & 0xFFFFFF;
            for (int y = 0; y < h; y++) {
                // Squaring this profile later makes alpha zero on the top and bottom rows, so each
                // band fades out vertically.
                double vertical = Math.sin(Math.PI * y / (h - 1)); // puffs live mid-band
                for (int x = 0; x < w; x++) {
                    // Three sine layers with 2, 5 and 11 cycles across the 256-pixel width around
                    // a base of 0.5.
                    double a = 0.5
                            + 0.22 * Math.sin(x * Math.PI * 2 / w * 2 + y * 0.13)
                            + 0.18 * Math.sin(x * Math.PI * 2 / w * 5 + y * 0.31)
                            + 0.10 * Math.sin(x * Math.PI * 2 / w * 11 - y * 0.20);
                    // Alpha is clamped to 0 to 255 before packing.
                    int alpha = (int) Math.max(0, Math.min(255, a * vertical * vertical * 255));
                    px[y * w + x] = (alpha << 24) | rgb;
                }
            }
            WritableImage image = new WritableImage(w, h);
            image.getPixelWriter().setPixels(0, 0, w, h,
                    javafx.scene.image.PixelFormat.getIntArgbInstance(), px, 0, w);
            return image;
        });
    }

    /** One fog layer across the view, scrolled by camera and time—drawn as
     *  a row of cached tiles. */
    private void fogBand(GraphicsContext g, Color c, double y, double height,
            double scroll, double alpha) {
        Image img = fog(c);
        // Tiles are drawn four times as wide as tall; the offset is scroll modulo the tile width
        // so the row repeats as it scrolls.
        double tileW = height * 4;
        double offset = -Math.floorMod((long) scroll, (long) Math.max(1, tileW));
        g.setGlobalAlpha(alpha);
        g.setImageSmoothing(true);
        for (double x = offset; x < viewW; x += tileW) {
            // Each tile is drawn one pixel wider so neighbours overlap.
            g.drawImage(img, x, y, tileW + 1, height);
        }
        // Smoothing and alpha are restored for the pixel-art drawing that follows.
        g.setImageSmoothing(false);
        g.setGlobalAlpha(1);
    }

    /** Fog bands: dungeon and cave haze over the darkness pass, ground mist
     *  under it on the surface. */
    private void drawFog(GraphicsContext g, double time, boolean afterDark) {
        if (level instanceof Dungeon d) {
            if (afterDark) {
                Color c = argbColor(d.theme.glow).deriveColor(0, 1, 1.8, 1);
                // Each band scrolls with the camera at a parallax factor plus a slow drift over
                // time.
                fogBand(g, c, viewH * 0.62, viewH * 0.42, camX * block * 0.6 + time * 10, 0.08);
                fogBand(g, c, viewH * 0.78, viewH * 0.30, camX * block * 0.9 + time * 18, 0.07);
            }
            return;
        }
        if (underground()) {
            if (afterDark) {
                fogBand(g, Color.web("#8A7AA0"), viewH * 0.70, viewH * 0.36, camX * block * 0.7 + time * 6, 0.07);
            }
            return;
        }
        if (!afterDark) {
            // ground mist just above the terrain
            double ground = screenY(world.surface((int) Math.floor(camX)));
            // The mist colour mixes the backdrop background with the sky tint, or the accent
            // before a tint exists, then lightens it.
            Color c = Backdrop.mix(arcade.backdrop.background(),
                    skyTint == null ? arcade.backdrop.accent() : skyTint, 0.55)
                    .deriveColor(0, 0.8, 1.6, 1);
            // Two bands just above the surface of the camera's column, the nearer one faster and
            // fainter.
            fogBand(g, c, ground - block * 3.2, block * 3.2, camX * block * 0.35 + time * 7, 0.28);
            fogBand(g, c, ground - block * 1.6, block * 2.4, camX * block * 0.75 + time * 13, 0.20);
        }
    }

    /** Faint light shafts from the upper right, drawn as gradient quads. */
    private void drawRays(GraphicsContext g, double time) {
        if (level != world || underground()) {
            return;
        }
        g.setGlobalBlendMode(javafx.scene.effect.BlendMode.SRC_OVER);

        // Three shafts fan out from near 78% of the view width, each wider and further left; alpha
        // breathes slowly between 0.02 and 0.05.
        double mx = viewW * 0.78;
        for (int i = 0; i < 3; i++) {
            double a = 0.035 + 0.015 * Math.sin(time * 0.4 + i * 2);
            double spread = 60 + i * 70;
            g.setFill(new javafx.scene.paint.LinearGradient(0, 0, 0, viewH,
                    false, javafx.scene.paint.CycleMethod.NO_CYCLE,
                    new javafx.scene.paint.Stop(0, Color.rgb(255, 225, 215, a)),
                    new javafx.scene.paint.Stop(1, Color.TRANSPARENT)));
            g.fillPolygon(
                    new double[]{mx - 10 - i * 30, mx + 10 - i * 30,
                            mx - spread * 2.2 - i * 90, mx - spread * 3.0 - i * 90},
                    new double[]{viewH * 0.17, viewH * 0.17, viewH, viewH}, 4);
        }
        g.setGlobalBlendMode(javafx.scene.effect.BlendMode.SRC_OVER);
    }

    /** Shading on exposed block edges, plus soft occlusion on background
     *  walls next to solid blocks. */
    private void edgeShade(GraphicsContext g, int x, int y, double sx, double sy, int id) {
        double p = scale;
        if (Items.solid(id)) {
            // Tiles 1 and 34 get no top rim.
            if (!Items.solid(level.get(x, y - 1)) && id != 1 && id != 34) {
                g.setFill(Color.rgb(255, 240, 230, 0.12)); // sky-lit top rim
                g.fillRect(sx, sy, block, p);
            }
            if (!Items.solid(level.get(x, y + 1))) {
                g.setFill(Color.rgb(0, 0, 0, 0.30));
                g.fillRect(sx, sy + block - p, block, p);
            }
            if (!Items.solid(level.get(x - 1, y))) {
                g.setFill(Color.rgb(255, 240, 230, 0.06));
                g.fillRect(sx, sy, p, block);
            }
            if (!Items.solid(level.get(x + 1, y))) {
                g.setFill(Color.rgb(0, 0, 0, 0.22));
                g.fillRect(sx + block - p, sy, p, block);
            }
            return;
        }
        // Non-solid cells without a background wall get no shading.
        if (level.wallAt(x, y) == 0) {
            return;
        }
        // Wall cells darken on each side touching a solid block, using
        // cached gradients.
        if (Items.solid(level.get(x, y - 1))) {
            g.setFill(ao(0));
            g.fillRect(sx, sy, block, block * 0.55);
        }
        if (Items.solid(level.get(x - 1, y))) {
            g.setFill(ao(1));
            g.fillRect(sx, sy, block * 0.4, block);
        }
        if (Items.solid(level.get(x + 1, y))) {
            g.setFill(ao(2));
            g.fillRect(sx + block * 0.6, sy, block * 0.4, block);
        }
    }

    /** Cached occlusion gradient: side 0 = top, 1 = left, 2 = right. */
    private javafx.scene.paint.LinearGradient ao(int side) {
        // The gradients use proportional coordinates, so one cached instance fits any rectangle.
        return aoCache.computeIfAbsent(side, k -> switch (k) {
            case 0 -> new javafx.scene.paint.LinearGradient(0, 0, 0, 1, true,
                    javafx.scene.paint.CycleMethod.NO_CYCLE,
                    new javafx.scene.paint.Stop(0, Color.rgb(0, 0, 0, 0.55)),
                    new javafx.scene.paint.Stop(1, Color.TRANSPARENT));
            case 1 -> new javafx.scene.paint.LinearGradient(0, 0, 1, 0, true,
                    javafx.scene.paint.CycleMethod.NO_CYCLE,
                    new javafx.scene.paint.Stop(0, Color.rgb(0, 0, 0, 0.40)),
                    new javafx.scene.paint.Stop(1, Color.TRANSPARENT));
            default -> new javafx.scene.paint.LinearGradient(1, 0, 0, 0, true,
                    javafx.scene.paint.CycleMethod.NO_CYCLE,
                    new javafx.scene.paint.Stop(0, Color.rgb(0, 0, 0, 0.40)),
                    new javafx.scene.paint.Stop(1, Color.TRANSPARENT));
        });
    }

    /**
     * Drops one item or the whole selected stack; does nothing while dead or on an empty slot.
     */
    void dropSelected(boolean wholeStack) {
        if (counts[selected] <= 0 || deadTimer > 0) {
            return;
        }
        int id = ids[selected];
        int n = wholeStack ? counts[selected] : 1;
        take(selected, n);
        throwItem(id, n);
    }

    /** Throw {@code n} of {@code id} out in front of the player. */
    void dropStack(int id, int n) {
        // dropStack spawns the items but does not remove them from the inventory.
        if (n <= 0) {
            return;
        }
        throwItem(id, n);
    }

    /**
     * Spawns the stack 0.4 tiles ahead at chest height, tossed forward at 6 tiles per second plus
     * half the player's speed, with a 1.2 s wait before it can be collected.
     */
    private void throwItem(int id, int n) {
        spawnPickup(level.id(), px + facing * 0.4, py - 1.3, facing * 6 + vx * 0.5, -4,
                id, n, 1.2, true);
        arcade.audio.play("swing", 0.6f, 1.3);
        swing = 0;
    }

    /** Put a pickup into a level and, in co-op, tell the others about it.
     *  {@code wait} keeps it from being collected right away. */
    private void spawnPickup(String levelId, double x, double y, double velX, double velY,
            int id, int n, double wait, boolean broadcast) {
        Pickup p = new Pickup();
        // The random pid identifies this pickup across the party.
        p.pid = random.nextLong();
        p.level = levelId;
        p.id = id;
        p.count = n;
        p.x = x;
        p.y = y;
        p.vx = velX;
        p.vy = velY;
        p.wait = wait;
        pickups.add(p);
        // Broadcast from the host or from a guest inside the host's world, not from a guest still
        // in its own world.
        if (broadcast && coop != null && (coop.isHost() || joined)) {
            coop.send(pickupMessage(p));
        }
    }

    /**
     * Field names match the "drop" handler, which gives the copy its own 0.4 s wait.
     */
    private static JsonObject pickupMessage(Pickup p) {
        JsonObject m = new JsonObject();
        m.addProperty("t", "drop");
        m.addProperty("pid", p.pid);
        m.addProperty("l", p.level);
        m.addProperty("id", p.id);
        m.addProperty("n", p.count);
        m.addProperty("x", round(p.x));
        m.addProperty("y", round(p.y));
        m.addProperty("vx", round(p.vx));
        m.addProperty("vy", round(p.vy));
        return m;
    }

    /** Ground physics for dropped items, plus collecting them by proximity.
     *  A collection is announced to the party; items expire after five
     *  minutes. */
    private void updatePickups(double dt) {
        var it = pickups.iterator();
        while (it.hasNext()) {
            Pickup p = it.next();
            p.age += dt;
            p.wait -= dt;
            if (p.age > 300) {
                it.remove();
                continue;
            }
            // Pickups in other levels keep falling against that level's tiles.
            Level l = levelById(p.level);
            boolean here = l == level;
            // Gravity, and a drift toward the player once they're close.
            double dx = px - p.x, dy = py - 0.8 - p.y;
            double d = Math.hypot(dx, dy);
            // Within 3.2 tiles of a point 0.8 above the feet, the stack is pulled toward it at 40
            // tiles per second squared and gravity stops.
            if (here && deadTimer <= 0 && p.wait <= 0 && d < 3.2) {
                p.vx += dx / Math.max(0.2, d) * 40 * dt;
                p.vy += dy / Math.max(0.2, d) * 40 * dt;
            } else {
                p.vy = Math.min(16, p.vy + 30 * dt);
                // Friction leaves 5% of horizontal speed per second.
                p.vx *= Math.pow(0.05, dt); // ground friction
            }
            // Move axis by axis so it slides along the floor.
            double nx = p.x + p.vx * dt, ny = p.y + p.vy * dt;
            // Horizontal blocking is tested at the current row before the vertical move.
            if (Items.solid(l.get((int) Math.floor(nx), (int) Math.floor(p.y)))) {
                p.vx = 0;
            } else {
                p.x = nx;
            }
            // The item rests 0.25 tiles above the floor it reaches.
            if (Items.solid(l.get((int) Math.floor(p.x), (int) Math.floor(ny + 0.25)))) {
                p.y = Math.floor(ny + 0.25) - 0.25;
                p.vy = 0;
                p.vx *= 0.8;
            } else {
                p.y = ny;
            }
            // Collect what's in reach, once its wait is over.
            if (here && deadTimer <= 0 && p.wait <= 0 && d < 0.9
                    && room(p.id, p.count)) {
                it.remove();
                // Taken only inside 0.9 tiles and when room() says the whole stack fits; a partly
                // fitting stack stays on the ground.
                give(p.id, p.count);
                if (coop != null && (coop.isHost() || joined)) {
                    JsonObject m = new JsonObject();
                    m.addProperty("t", "took");
                    m.addProperty("pid", p.pid);
                    coop.send(m);
                }
            }
        }
    }

    /**
     * Counts free capacity for an item: a full stack per empty slot plus what fits on matching
     * stacks; e.g. max stack 99 with one slot at 90 and one empty gives 108.
     */
    private boolean room(int id, int n) {
        int space = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (counts[i] == 0) {
                space += Items.maxStack(id);
            } else if (ids[i] == id) {
                space += Items.maxStack(id) - counts[i];
            }
        }
        return space >= n;
    }

    /** Gently bobbing stacks on the ground. */
    private void drawPickups(GraphicsContext g, double time) {
        double size = block * 0.62;
        for (Pickup p : pickups) {
            if (!p.level.equals(level.id())) {
                continue;
            }
            // pid % 7 offsets the phase so stacks don't bob in step.
            double bob = Math.sin(time * 3 + p.pid % 7) * 3;
            double cx = screenX(p.x);
            double cy = screenY(p.y) + bob - size / 2;
            Sprites.glow(g, cx, cy, size, Color.rgb(255, 240, 220, 0.18));
            g.drawImage(Items.icon(p.id), cx - size / 2, cy - size / 2, size, size);
            if (p.count > 1) {
                arcade.label(g, String.valueOf(p.count), cx + size / 2, cy + size / 2,
                        9, Color.web("#F4EFEE"), true, false, true);
            }
        }
    }

    /**
     * Turns a chest tile into tile 28 and pays out loot. Dungeon chests use the theme's table,
     * overworld chests a smaller one that pays more at outposts; both seed their random from the
     * world seed and position, so the same chest gives the same rolls.
     */
    private void openChest(int x, int y) {
        if (level instanceof Dungeon d) {
            setTile(level, x, y, 28);
            arcade.audio.play("chest");
            arcade.burst(screenX(x + 0.5), screenY(y + 0.3), Color.web("#FFE08A"), 20, 200);
            java.util.SplittableRandom r = new java.util.SplittableRandom(
                    world.seed * 7 + x * 131L + y * 17L + d.index);
            List<int[]> loot = new ArrayList<>();
            switch (d.theme) {
                case CRYPT -> {
                    loot.add(new int[]{80, 1 + r.nextInt(2)});
                    loot.add(new int[]{73, 10 + r.nextInt(12)});
                    loot.add(new int[]{66, 3 + r.nextInt(4)});
                    if (r.nextDouble() < 0.35) {
                        loot.add(new int[]{111, 1});
                    }
                    if (r.nextDouble() < 0.25) {
                        loot.add(new int[]{83, 1});
                    }
                }
                case FOUNDRY -> {
                    loot.add(new int[]{82, 1});
                    loot.add(new int[]{67, 2 + r.nextInt(3)});
                    loot.add(new int[]{80, 1 + r.nextInt(2)});
                    if (r.nextDouble() < 0.3) {
                        loot.add(new int[]{83, 1});
                    }
                }
                case SPIRE -> {
                    loot.add(new int[]{81, 1 + r.nextInt(2)});
                    loot.add(new int[]{80, 2});
                    loot.add(new int[]{69, 2 + r.nextInt(3)});
                    if (r.nextDouble() < 0.2) {
                        loot.add(new int[]{84, 1});
                    }
                    if (r.nextDouble() < 0.35) {
                        loot.add(new int[]{83, 1});
                    }
                }
            }
            for (int[] l : loot) {
                give(l[0], l[1]);
            }
            return;
        }

        setTile(level, x, y, 28);
        arcade.audio.play("chest");
        arcade.burst(screenX(x + 0.5), screenY(y + 0.3), Color.web("#FFE08A"), 20, 200);
        java.util.SplittableRandom r = new java.util.SplittableRandom(
                world.seed * 13 + x * 131L + y * 17L);
        World.Structure st = world.structureAt(x);
        // Structure type 2 is treated as an outpost.
        boolean outpost = st != null && st.type() == 2;
        give(66, 2 + r.nextInt(outpost ? 6 : 3));
        give(73, 6 + r.nextInt(12));
        if (r.nextDouble() < (outpost ? 0.6 : 0.3)) {
            give(80, 1);
        }
        if (outpost && r.nextDouble() < 0.45) {
            give(67, 1 + r.nextInt(2));
        }
        if (outpost && r.nextDouble() < 0.15) {
            give(83, 1);
        }
        if (!outpost && r.nextDouble() < 0.5) {
            give(11, 6);
        }
    }

    /**
     * In the overworld, finds the gate whose position is within one tile of the clicked tile,
     * records the return point and travels into that dungeon; inside a dungeon any gate leads
     * back. The level only changes in the travel callback.
     */
    private void useGate(int x, int y) {
        if (level == world) {
            for (int i = 0; i < 3; i++) {
                if (Math.abs(world.gateX(i) - x) <= 1 && Math.abs(world.gateY(i) - y) <= 1) {
                    Dungeon d = dungeon(i);
                    returnX = px;
                    returnY = py;
                    arcade.audio.play("gate");
                    arcade.travel(d.theme.title.toUpperCase(), () -> {
                        level = d;
                        respawn();
                        camReady = false;
                        say(d.theme.title);
                    });
                    return;
                }
            }
            return;
        }
        Dungeon d = (Dungeon) level;
        arcade.audio.play("gate");
        arcade.travel("VELO WORLD", () -> {
            level = world;
            px = returnX;
            py = returnY;
            // With no return point, or one now blocked, the player appears 2.5 tiles right of this
            // dungeon's overworld gate.
            if ((returnX == 0 && returnY == 0) || blocked(px, py)) {
                px = world.gateX(d.index) + 2.5;
                py = world.gateY(d.index) + 1 - 1e-3;
            }
            camReady = false;
        });
    }

    /**
     * Loot per mob kind as {item id, count} pairs, using its own unseeded generator; unlisted
     * kinds drop nothing.
     */
    static List<int[]> drops(int kind) {
        java.util.SplittableRandom r = new java.util.SplittableRandom();
        List<int[]> out = new ArrayList<>();
        switch (kind) {
            case 0, 10 -> out.add(new int[]{68, 1 + r.nextInt(2)});
            case 1 -> { if (r.nextDouble() < 0.5) out.add(new int[]{72, 1}); }
            case 2 -> {
                out.add(new int[]{72, 1});
                if (r.nextDouble() < 0.1) {
                    out.add(new int[]{67, 1});
                }
            }
            case 3 -> out.add(new int[]{73, 3});
            case 4 -> out.add(new int[]{66, 1 + r.nextInt(2)});
            case 5 -> out.add(new int[]{73, 2 + r.nextInt(3)});
            case 6 -> { out.add(new int[]{65, 2}); if (r.nextDouble() < 0.15) out.add(new int[]{82, 1}); }
            case 7 -> { if (r.nextDouble() < 0.3) out.add(new int[]{71, 1});
                if (r.nextDouble() < 0.2) out.add(new int[]{80, 1}); }
            case 8 -> { if (r.nextDouble() < 0.3) out.add(new int[]{80, 1}); }
            case 9 -> { out.add(new int[]{68, 2}); if (r.nextDouble() < 0.3) out.add(new int[]{65, 2}); }
            case 13 -> { out.add(new int[]{66, 1 + r.nextInt(2)}); if (r.nextDouble() < 0.25) out.add(new int[]{80, 1}); }
            case 14 -> out.add(new int[]{73, 4 + r.nextInt(5)});
            default -> {}
        }
        return out;
    }

    /**
     * Fixed boss loot per dungeon index; any index above 1 uses the third list.
     */
    private static List<int[]> bossLoot(int index) {
        return switch (index) {
            case 0 -> List.of(new int[]{74, 2}, new int[]{117, 1},
                    new int[]{83, 2}, new int[]{80, 3});
            case 1 -> List.of(new int[]{75, 2}, new int[]{112, 1},
                    new int[]{83, 2}, new int[]{82, 2});
            default -> List.of(new int[]{76, 2}, new int[]{113, 1},
                    new int[]{83, 3}, new int[]{84, 1});
        };
    }

    /** Give loot to whoever earned it—locally, or sent to that remote
     *  player; arrow kills go to the nearest player in the level. */
    private void giveTo(String killer, Sim sim, double x, List<int[]> loot) {
        // Nothing is sent for empty loot.
        if (loot.isEmpty()) {
            return;
        }
        String who = killer;
        // Arrow kills go to the player nearest by column in the kill's level; the local player
        // only competes when in that level.
        if ("arrow".equals(killer)) {
            who = "local";
            double best = sim.level == level ? Math.abs(px - x) : Double.MAX_VALUE;
            for (var e : remotes.entrySet()) {
                if (e.getValue().level.equals(sim.level.id()) && Math.abs(e.getValue().x - x) < best) {
                    best = Math.abs(e.getValue().x - x);
                    who = e.getKey();
                }
            }
        }
        // Loot for a remote is sent to them as flat id, count pairs; otherwise, or without a link,
        // it is given locally.
        if (!"local".equals(who) && coop != null) {
            JsonObject m = new JsonObject();
            m.addProperty("t", "loot");
            JsonArray a = new JsonArray();
            for (int[] l : loot) {
                a.add(l[0]);
                a.add(l[1]);
            }
            m.add("items", a);
            coop.sendTo(who, m);
        } else {
            for (int[] l : loot) {
                give(l[0], l[1]);
            }
        }
    }

    /** A dungeon boss fell. Marks the dungeon cleared and, for a player
     *  standing in it, pays out the boss loot. */
    private void bossDefeatedHere(int index, double bx, double by) {
        Dungeon d = dungeon(index);
        // first is true the first time, and also whenever the local player is in that dungeon, so
        // a player present gets the loot even if the dungeon was already marked cleared.
        boolean first = !d.bossDefeated || level == d;
        d.bossDefeated = true;
        // Marks the dungeon cleared on the world, which the map trades read to unlock.
        world.setCleared(index, true);
        if (level == d && first) {
            arcade.audio.play("victory");
            arcade.shake(18);
            for (int i = 0; i < 4; i++) {
                arcade.burst(screenX(bx + (random.nextDouble() - 0.5) * 3),
                        screenY(by - random.nextDouble() * 3), Color.web("#FFE08A"), 24, 200);
            }
            for (int[] l : bossLoot(index)) {
                give(l[0], l[1]);
            }
            say(d.theme.boss + " defeated!");
            String unlock = index == 0 ? "Bloodstone" : index == 1 ? "Emberite" : "Aetherite";
            floater(unlock + " ore now grows deep underground", 0);
        }
        arcade.saveSoon();
    }

    /**
     * Armor removes 6% per defense point, rounded, but at least 1 damage gets through; e.g. 5
     * damage with defense 4 is round(5 × 0.76) = 4.
     */
    private void hurt(int damage, double fromX) {
        if (invulnerable > 0 || deadTimer > 0 || damage <= 0) {
            return;
        }
        int def = Items.defense(armor);
        int taken = Math.max(1, (int) Math.round(damage * (1.0 - def * 0.06)));
        health -= taken;
        invulnerable = 0.8;
        sinceHurt = 0;
        // Knockback is 8 tiles per second away from fromX plus a 6 tiles per second hop.
        vx = Math.signum(px - fromX) * 8;
        vy = -6;
        onGround = false;
        arcade.audio.play("hurt");
        arcade.shake(6);
        arcade.flash(Color.rgb(215, 38, 45, 0.35));
        // Death holds for 2.4 s before respawn; the inventory is kept.
        if (health <= 0) {
            health = 0;
            deadTimer = 2.4;
            arcade.audio.play("death");
            arcade.burst(screenX(px), screenY(py - 1), Color.web("#D7262D"), 24, 300);
        }
    }

    // ====================================================================
    // Inventory & crafting & trading
    // ====================================================================

    void give(int id, int n) {
        // Fills matching stacks first, then empty slots from slot 0, each up to the max stack;
        // whatever doesn't fit is lost with an "Inventory full" note. E.g. 30 into a 99-stack
        // holding 80 adds 19 there and 11 to the first empty slot.
        int left = n;
        for (int i = 0; i < SLOTS && left > 0; i++) {
            if (ids[i] == id && counts[i] < Items.maxStack(id)) {
                int add = Math.min(left, Items.maxStack(id) - counts[i]);
                counts[i] += add;
                left -= add;
            }
        }
        for (int i = 0; i < SLOTS && left > 0; i++) {
            if (counts[i] == 0) {
                ids[i] = id;
                int add = Math.min(left, Items.maxStack(id));
                counts[i] = add;
                left -= add;
            }
        }
        if (left < n) {
            floater("+" + (n - left) + " " + Items.name(id), id);
            arcade.audio.play("pickup", 0.7f, 1.0);
        }
        if (left > 0) {
            floater("Inventory full", 0);
        }
        onInventoryChange.run();
    }

    /**
     * Removes n from a slot without checking; reaching zero or below clears the slot.
     */
    void take(int slot, int n) {
        counts[slot] -= n;
        if (counts[slot] <= 0) {
            counts[slot] = 0;
            ids[slot] = 0;
        }
        onInventoryChange.run();
    }

    int count(int id) {
        int total = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (ids[i] == id) {
                total += counts[i];
            }
        }
        return total;
    }

    /**
     * Removes n of an item across stacks starting from the last slot, so hotbar stacks go last.
     * Callers check count first; a shortfall just empties what exists.
     */
    void consume(int id, int n) {
        int left = n;
        for (int i = SLOTS - 1; i >= 0 && left > 0; i--) {
            if (ids[i] == id) {
                int used = Math.min(left, counts[i]);
                counts[i] -= used;
                left -= used;
                if (counts[i] == 0) {
                    ids[i] = 0;
                }
            }
        }
        onInventoryChange.run();
    }

    /**
     * Looks for the tile in a 9 by 8 box: four columns either side, rows from floor(py) - 5 to
     * floor(py) + 2.
     */
    boolean near(int block) {
        for (int dx = -4; dx <= 4; dx++) {
            for (int dy = -4; dy <= 3; dy++) {
                if (level.get((int) Math.floor(px) + dx, (int) Math.floor(py) + dy - 1) == block) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * HAND needs nothing, BENCH accepts tile 10 or 39 nearby, ANVIL only 39.
     */
    boolean stationReady(Items.Station station) {
        return switch (station) {
            case HAND -> true;
            case BENCH -> near(10) || near(39);
            case ANVIL -> near(39);
        };
    }

    boolean canCraft(Items.Recipe recipe) {
        if (!stationReady(recipe.station())) {
            return false;
        }
        for (Items.Stack need : recipe.needs()) {
            if (count(need.id()) < need.count()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Consumes every ingredient and gives the result; returns false with nothing changed when
     * canCraft fails.
     */
    boolean craft(Items.Recipe recipe) {
        if (!canCraft(recipe)) {
            return false;
        }
        for (Items.Stack need : recipe.needs()) {
            consume(need.id(), need.count());
        }
        give(recipe.result().id(), recipe.result().count());
        arcade.audio.play("craft");
        return true;
    }

    /**
     * Offers, title and quote of the open trade screen, set by rightClick just before openTrade.
     */
    List<Trade> shop = List.of();
    String shopTitle = "";
    String shopQuote = "";

    /** What the villagers say. */
    private static final String[] LINES = {
            "They say a hooded trader wanders the caves, selling maps.",
            "Bandits camp out in the Ashlands. Keep your blade close.",
            "The deeper you dig, the stranger the ore gets.",
            "Something old sleeps beneath the crypt. Don't wake it.",
            "Grandpa swears the moon used to set. Nobody believes him.",
            "Touch a thornstalk once. You won't do it twice.",
            "Forge iron at an anvil - a workbench won't do.",
            "Bring me gel and I'll brew you something that heals.",
            "The frost wisps aren't mean. Just... cold.",
            "Heard the Furnace Golem's heart still burns after it falls.",
            "Lock your door at night. Well. If we had nights.",
            "Hearts of crystal - eat one, live a little longer. True story."};
    /**
     * Mob id mapped to {line index, seconds left}.
     */
    private final Map<Integer, double[]> speech = new HashMap<>();

    private void speak(Actors.Mob m) {
        // The line depends on the mob id and moves on every 6 seconds of game time.
        int line = Math.floorMod(m.id * 31L + (long) (t / 6), LINES.length);
        speech.put(m.id, new double[]{line, 4.5});
        arcade.audio.play("talk", 0.8f, 0.9 + random.nextDouble() * 0.3);
        // The villager turns toward the player.
        m.facing = px > m.x ? 1 : -1;
    }

    /**
     * Village offers: result id, count, cost pairs and no lock.
     */
    List<Trade> villageTrades() {
        return List.of(
                new Trade(11, 10, new int[]{65, 2}, null),
                new Trade(73, 20, new int[]{66, 2}, null),
                new Trade(80, 1, new int[]{68, 4}, null),
                new Trade(66, 3, new int[]{4, 12}, null),
                new Trade(67, 1, new int[]{66, 6}, null),
                new Trade(83, 1, new int[]{67, 8}, null));
    }

    /**
     * cost holds alternating id, count pairs; a non-null locked text makes the trade unavailable
     * and names what unlocks it.
     */
    record Trade(int result, int count, int[] cost, String locked) {}

    /**
     * Map trader offers; the second and third maps stay locked until dungeons 0 and 1 are cleared.
     */
    List<Trade> trades() {
        return List.of(
                new Trade(77, 1, new int[]{66, 5, 65, 4}, null),
                new Trade(78, 1, new int[]{67, 6},
                        world.cleared[0] ? null : "After the Crypt Warden"),
                new Trade(79, 1, new int[]{69, 6},
                        world.cleared[1] ? null : "After the Furnace Golem"),
                new Trade(80, 2, new int[]{66, 2}, null),
                new Trade(81, 1, new int[]{67, 2}, null),
                new Trade(73, 20, new int[]{65, 3}, null));
    }

    boolean canBuy(Trade trade) {
        if (trade.locked() != null) {
            return false;
        }
        // Every pair must be affordable; a trailing unpaired entry is ignored.
        for (int i = 0; i + 1 < trade.cost().length; i += 2) {
            if (count(trade.cost()[i]) < trade.cost()[i + 1]) {
                return false;
            }
        }
        return true;
    }

    boolean buy(Trade trade) {
        if (!canBuy(trade)) {
            return false;
        }
        for (int i = 0; i + 1 < trade.cost().length; i += 2) {
            consume(trade.cost()[i], trade.cost()[i + 1]);
        }
        give(trade.result(), trade.count());
        arcade.audio.play("trade");
        return true;
    }

    /**
     * Wraps any slot into 0 to 8, e.g. -1 becomes 8 when scrolling back from the first slot.
     */
    void select(int slot) {
        selected = Math.floorMod(slot, 9);
        selectedShown = 2.2;
        arcade.audio.play("click", 0.5f, 1.2);
    }

    private void floater(String text, int icon) {
        // Places the floater just above the player's head.
        floater(text, icon, screenX(px), screenY(py - TALL - 0.3));
    }

    private void floater(String text, int icon, double x, double y) {
        for (Floater f : floaters) {
            // A repeat of a text younger than 0.5 s is dropped.
            if (f.text().equals(text) && f.state()[2] < 0.5) {
                return;
            }
        }
        // New floaters start 0, 14 or 28 pixels higher by list size, so several at once don't
        // overlap.
        floaters.add(new Floater(text, icon, new double[]{x, y - (floaters.size() % 3) * 14, 0}));
    }

    void say(String text) {
        announcement = text;
        announceTimer = 3.2;
    }

    /**
     * Every gameplay tile edit goes through here: it writes the tile, wakes nearby liquids, and
     * sends a "set" message when hosting or joined. The "set" handler writes with Level.set
     * instead, so received edits are not sent back out.
     */
    private void setTile(Level l, int x, int y, int id) {
        l.set(x, y, id);
        liquids(l).touch(l, x, y); // let liquids around the change re-settle
        if (coop != null && coop.alive() && (coop.isHost() || joined)) {
            JsonObject m = new JsonObject();
            m.addProperty("t", "set");
            m.addProperty("l", l.id());
            m.addProperty("x", x);
            m.addProperty("y", y);
            m.addProperty("id", id);
            coop.send(m);
        }
    }

    // ====================================================================
    // Input forwarding
    // ====================================================================

    @Override
    public void key(KeyCode code, boolean down) {
        switch (code) {
            case A, LEFT -> leftKey = down;
            case D, RIGHT -> rightKey = down;
            case S, DOWN -> downKey = down;
            case W, UP, SPACE -> {
                if (down && !jumpHeld) {
                    jumpBuffer = 0.13; // buffered on press
                }
                jumpHeld = down;
            }
            default -> {
                // Digit keys 1 to 9 pick hotbar slots from the last character of the key name; key
                // 0 maps to -1 and is ignored.
                if (down && code.isDigitKey()) {
                    String name = code.getName();
                    int n = name.charAt(name.length() - 1) - '1';
                    if (n >= 0 && n < 9) {
                        select(n);
                    }
                }
            }
        }
        if (down) {
            frontTarget = 0; // any key turns the player side-on again
        }
    }

    @Override
    public void mouse(MouseEvent event) {
        mouseX = event.getX();
        mouseY = event.getY();
        if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
            if (event.getButton() == MouseButton.PRIMARY) {
                mouseLeft = true;
            } else if (event.getButton() == MouseButton.SECONDARY) {
                mouseRight = true;
                // A new right press acts at once instead of waiting out the repeat cooldown.
                useCooldown = 0;
            }
        } else if (event.getEventType() == MouseEvent.MOUSE_RELEASED) {
            if (event.getButton() == MouseButton.PRIMARY) {
                mouseLeft = false;
            } else if (event.getButton() == MouseButton.SECONDARY) {
                mouseRight = false;
            }
        }
    }

    /** Clear held keys and buttons, so a release that never arrives doesn't
     *  leave the character moving on its own. */
    void releaseAll() {
        // Clears both buttons and all movement and jump keys.
        mouseLeft = false;
        mouseRight = false;
        leftKey = false;
        rightKey = false;
        downKey = false;
        jumpHeld = false;
    }

    @Override
    public void scroll(ScrollEvent event) {
        // Scrolling down moves to the next slot, up to the previous.
        if (event.getDeltaY() != 0) {
            select(selected + (event.getDeltaY() < 0 ? 1 : -1));
        }
    }

    @Override
    public boolean restful() {
        if (keepsRunning()) {
            return false;
        }
        Sim sim = sims.get(level.id());
        boolean danger = sim != null && sim.mobs.stream()
                .anyMatch(m -> !m.friendly() && Math.abs(m.x - px) < 12);
        return onGround && Math.abs(vx) < 0.1 && !danger && deadTimer <= 0
                && !mouseLeft && !mouseRight;
    }

    @Override
    public void rest() {
        // Turns the figure toward the camera and clears input.
        frontTarget = 1;
        releaseAll();
    }

    // -------------------------------------------------------------------
    // Multiplayer
    // -------------------------------------------------------------------

    private void coopTick(double dt) {
        // Keeps the link in step with the launcher party: leaves when the party ends, reconnects
        // when the link dies or the leader changes, starts a background connect when needed, then
        // handles messages, prunes departed remotes on the host, and sends state about 12 times a
        // second.
        JsonObject party = LauncherSocial.party();
        String token = LauncherSocial.sessionToken();
        // A party needs more than one member and a session token, and tour mode disables it.
        boolean inParty = party != null && party.has("members")
                && party.getAsJsonArray("members").size() > 1 && token != null && !Arcade.TOUR;

        if (!inParty) {
            if (coop != null) {
                leaveCoop("The party ended");
            }
            return;
        }

        boolean leader = LauncherSocial.isPartyLeader();
        if (coop != null && (!coop.alive() || coop.isHost() != leader)) {
            // lost the link or the leader changed: reconnect in the right role
            leaveCoop(coop.isHost() ? "Hosting stopped" : "Lost the connection to the host");
        }

        coopRetry -= dt;
        // The leader hosts, everyone else joins.
        if (coop == null && !coopConnecting && coopRetry <= 0) {
            coopConnecting = true;
            coopRetry = leader ? 10 : 5;
            // Connecting runs on a virtual thread; its result is handed to the FX thread with
            // runLater, where every other field is read.
            Thread.ofVirtual().name("velo-arcade-connect").start(() -> {
                try {
                    Coop link = leader ? Coop.host(token) : Coop.join(token);
                    Platform.runLater(() -> {
                        coopConnecting = false;
                        coop = link;
                        if (link.isHost()) {
                            coopStatus = "Hosting for your party";
                        } else {
                            // A guest greets the host, which answers with a welcome carrying its
                            // world.
                            JsonObject hello = new JsonObject();
                            hello.addProperty("t", "hello");
                            link.send(hello);
                            coopStatus = "Joining the leader's world...";
                        }
                    });
                } catch (Exception e) {
                    Platform.runLater(() -> {
                        coopConnecting = false;
                        // A failed join shows a waiting message; the retry timer tries again
                        // later.
                        if (!leader) {
                            coopStatus = "Waiting for the party leader to play";
                        }
                    });
                }
            });
        }
        if (coop == null) {
            return;
        }

        // Each message is handled on its own, so an exception drops only that message.
        for (JsonObject m : coop.drain()) {
            try {
                onMessage(m);
            } catch (Exception ignored) {
                // a malformed relay shouldn't take the game down
            }
        }
        if (coop.isHost()) {
            // Drop remotes that left the party or went quiet.
            dropGoneMembers(party);
        }

        netTimer -= dt;
        if (netTimer <= 0) {
            netTimer = 1.0 / 12; // ~12 Hz
            sendState();
        }
    }

    /**
     * A remote is dropped when its id, hyphens removed and lower-cased, isn't among the party
     * members, or when nothing was heard from it for 8 seconds.
     */
    private void dropGoneMembers(JsonObject party) {
        if (remotes.isEmpty()) {
            return;
        }
        java.util.Set<String> members = new java.util.HashSet<>();
        for (JsonElement el : party.getAsJsonArray("members")) {
            JsonObject m = el.getAsJsonObject();
            if (m.has("uuid")) {
                members.add(m.get("uuid").getAsString().replace("-", "").toLowerCase(Locale.ROOT));
            }
        }
        long now = System.nanoTime();
        var it = remotes.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            String id = entry.getKey().replace("-", "").toLowerCase(Locale.ROOT);
            Remote r = entry.getValue();
            if (members.contains(id) && now - r.seenAt <= 8_000_000_000L) {
                continue;
            }
            it.remove();
            coop.drop(entry.getKey());
            say((r.name.isEmpty() ? "A player" : r.name) + " left");
        }
    }

    /** Leaving co-op returns a guest to their own world. */
    void stopCoop() {
        if (coop != null) {
            leaveCoop("Stopped playing");
        }
    }

    /**
     * Closes the link and forgets remotes. A guest also gets its own world and dungeons back,
     * loses the host's simulations and pickups, and respawns in its own overworld.
     */
    private void leaveCoop(String why) {
        if (coop != null) {
            coop.close();
        }
        coop = null;
        remotes.clear();
        coopStatus = "";
        if (joined) {
            joined = false;
            if (ownWorld != null) {
                world = ownWorld;
                System.arraycopy(ownDungeons, 0, dungeons, 0, 3);
            }
            ownWorld = null;
            ownDungeons = null;
            sims.clear();
            pickups.clear();
            level = world;
            respawn();
            camReady = false;
            say(why + " - back in your own world");
        }
    }

    /** Handles one relayed co-op message. */
    private void onMessage(JsonObject m) {
        // _from is the relayed sender id; missing, it is empty.
        String type = m.get("t").getAsString();
        String from = m.has("_from") ? m.get("_from").getAsString() : "";
        // On the host, kinds that only the host originates are ignored when they arrive from
        // others.
        if (coop.isHost() && hostMessage(type)) {
            return; // only the host itself sends these
        }
        switch (type) {
            // Creates the remote, announces it, and replies with the world.
            case "_join" -> {
                Remote r = remotes.computeIfAbsent(from, k -> new Remote());
                r.name = m.get("name").getAsString();
                say(r.name + " joined your world");
                arcade.audio.play("level");
                coop.sendTo(from, welcome());
            }
            case "_leave" -> {
                Remote r = remotes.remove(from);
                if (r != null) {
                    say(r.name + " left");
                }
            }
            case "hello" -> { if (coop.isHost()) coop.sendTo(from, welcome()); }
            case "welcome" -> receiveWelcome(m);
            case "rules" -> {
                friendlyFire = m.get("ff").getAsBoolean();
                say("Friendly fire " + (friendlyFire ? "on" : "off"));
            }
            // tile edits: applied here, relayed on by the host
            case "set" -> {
                // Received edits go straight to Level.set, so they neither stir liquids nor get
                // broadcast again; the host forwards them to everyone but the sender.
                Level l = levelById(m.get("l").getAsString());
                l.set(m.get("x").getAsInt(), m.get("y").getAsInt(), m.get("id").getAsInt());
                if (coop.isHost()) {
                    coop.sendExcept(from, m);
                }
            }
            // each guest reports their own position
            case "me" -> {
                Remote r = remotes.computeIfAbsent(from, k -> new Remote());
                // The sender id is added as uuid so readRemote can fetch the skin.
                m.addProperty("uuid", from);
                readRemote(r, m);
            }
            case "players" -> {
                java.util.Set<String> seen = new java.util.HashSet<>();
                // The local id as a string, compared with the relayed uuids.
                String mine = String.valueOf(LauncherSocial.myUuid());
                for (JsonElement el : m.getAsJsonArray("p")) {
                    JsonObject p = el.getAsJsonObject();
                    String uuid = p.get("uuid").getAsString();
                    if (uuid.equals(mine)) {
                        continue; // never render ourselves as a copy
                    }
                    seen.add(uuid);
                    Remote r = remotes.computeIfAbsent(uuid, k -> new Remote());
                    if (p.has("name")) {
                        r.name = p.get("name").getAsString();
                    }
                    readRemote(r, p);
                }
                // Whoever the host didn't list has left.
                remotes.keySet().retainAll(seen);
            }
            // the host's mob snapshot for our level
            case "sim" -> {
                // Snapshots for other levels are ignored.
                if (!m.get("l").getAsString().equals(level.id())) {
                    return;
                }
                Sim sim = sim(level);
                Set<Integer> alive = new HashSet<>();
                for (JsonElement el : m.getAsJsonArray("m")) {
                    JsonArray a = el.getAsJsonArray();
                    int id = a.get(0).getAsInt();
                    alive.add(id);
                    Actors.Mob mob = sim.find(id);
                    if (mob == null) {
                        // Rows are {id, kind, x, y, hp, maxHp, facing, phase, move, moveT, tele,
                        // onGround, hurt, vent}, vent optional; mobs new here are created at the
                        // snapshot position.
                        mob = new Actors.Mob(id, a.get(1).getAsInt(), a.get(2).getAsDouble(), a.get(3).getAsDouble());
                        sim.mobs.add(mob);
                    }
                    // positions glide toward snapshots instead of stepping
                    mob.nx = a.get(2).getAsDouble();
                    mob.ny = a.get(3).getAsDouble();
                    mob.hp = a.get(4).getAsInt();
                    mob.maxHp = a.get(5).getAsInt();
                    mob.facing = a.get(6).getAsInt();
                    mob.phase = a.get(7).getAsInt();
                    mob.move = a.get(8).getAsInt();
                    mob.moveT = a.get(9).getAsDouble();
                    mob.tele = a.get(10).getAsDouble();
                    mob.onGround = a.get(11).getAsInt() == 1;
                    if (a.get(12).getAsInt() == 1) {
                        mob.hurt = 0.18;
                    }
                    if (a.size() > 13) {
                        mob.vent = a.get(13).getAsDouble();
                    }
                    if (mob.boss()) {
                        sim.boss = mob;
                    }
                }
                // Mobs missing from the snapshot are removed, and a missing boss is cleared.
                sim.mobs.removeIf(x -> !alive.contains(x.id));
                if (sim.boss != null && !alive.contains(sim.boss.id)) {
                    sim.boss = null;
                }
            }
            case "proj" -> {
                if (!m.get("l").getAsString().equals(level.id())) {
                    return;
                }
                JsonArray a = m.getAsJsonArray("p");
                Actors.Proj p = new Actors.Proj(a.get(0).getAsInt(), a.get(1).getAsDouble(),
                        a.get(2).getAsDouble(), a.get(3).getAsDouble(), a.get(4).getAsDouble(),
                        a.get(5).getAsInt(), a.get(6).getAsInt() == 1);
                p.homing = a.get(7).getAsInt() == 1;
                p.gravity = a.get(8).getAsDouble();
                p.life = a.get(9).getAsDouble();
                sim(level).projectiles.add(p);
            }
            // combat: guests report hits, the host applies them by mob id
            case "hit" -> {
                // Hits for a level with no Sim here, or for a mob no longer present, are dropped.
                Sim sim = sims.get(m.get("l").getAsString());
                Actors.Mob mob = sim == null ? null : sim.find(m.get("id").getAsInt());
                if (mob != null) {
                    sim.hit(mob, m.get("dmg").getAsInt(), m.get("dir").getAsDouble(), from);
                }
            }
            case "shoot" -> {
                JsonArray a = m.getAsJsonArray("p");
                // Rebuilds the guest's arrow as kind 5, not hostile, from x, y, vx, vy and damage.
                Sim sim = sim(levelById(m.get("l").getAsString()));
                sim.fire(new Actors.Proj(5, a.get(0).getAsDouble(),
                        a.get(1).getAsDouble(), a.get(2).getAsDouble(), a.get(3).getAsDouble(),
                        a.get(4).getAsInt(), false));
            }
            // friendly fire: the host routes hits meant for someone else
            case "pvp" -> {
                String to = m.get("to").getAsString();
                String mine = String.valueOf(LauncherSocial.myUuid());
                // Ignored while friendly fire is off on this side.
                if (!friendlyFire) {
                    return;
                }
                // The host forwards hits meant for others and applies those meant for itself.
                if (coop.isHost() && !to.equals(mine)) {
                    coop.sendTo(to, m);
                    return;
                }
                hurt(m.get("dmg").getAsInt(), m.get("x").getAsDouble());
            }
            case "loot" -> {
                JsonArray a = m.getAsJsonArray("items");
                for (int i = 0; i + 1 < a.size(); i += 2) {
                    give(a.get(i).getAsInt(), a.get(i + 1).getAsInt());
                }
            }
            case "boss_dead" -> {
                int index = m.get("d").getAsInt();
                Dungeon d = dungeon(index);
                // The celebration uses the dungeon's boss position two tiles up.
                bossDefeatedHere(index, d.bossX, d.bossY - 2);
            }
            case "say" -> say(m.get("text").getAsString());
            // Dropped stacks and their collection, relayed on by the host.
            case "drop" -> {
                Pickup p = new Pickup();
                p.pid = m.get("pid").getAsLong();
                p.level = m.get("l").getAsString();
                p.id = m.get("id").getAsInt();
                p.count = m.get("n").getAsInt();
                p.x = m.get("x").getAsDouble();
                p.y = m.get("y").getAsDouble();
                p.vx = m.get("vx").getAsDouble();
                p.vy = m.get("vy").getAsDouble();
                p.wait = 0.4;
                // Unknown item ids are not added here but are still relayed.
                if (Items.known(p.id)) {
                    pickups.add(p);
                }
                if (coop.isHost()) {
                    coop.sendExcept(from, m);
                }
            }
            case "took" -> {
                long pid = m.get("pid").getAsLong();
                pickups.removeIf(p -> p.pid == pid);
                if (coop.isHost()) {
                    coop.sendExcept(from, m);
                }
            }
            default -> {
            }
        }
    }

    /** Message kinds that carry the host's world, rules or rewards. */
    private static boolean hostMessage(String type) {
        // The kinds a guest must not accept from anyone but the host.
        return switch (type) {
            case "welcome", "rules", "players", "sim", "proj", "loot", "boss_dead", "say" -> true;
            default -> false;
        };
    }

    /**
     * Copies a reported pose onto a remote and refreshes seenAt. The first report carrying a uuid
     * starts a skin fetch on a virtual thread and installs the rig on the FX thread.
     */
    private void readRemote(Remote r, JsonObject p) {
        r.seenAt = System.nanoTime();
        r.level = p.get("l").getAsString();
        r.nx = p.get("x").getAsDouble();
        r.ny = p.get("y").getAsDouble();
        if (Math.abs(r.nx - r.x) > 6 || Math.abs(r.ny - r.y) > 6) {
            r.x = r.nx;
            r.y = r.ny; // far jump: snap instead of gliding through walls
        }
        r.facing = p.get("f").getAsInt();
        r.walk = p.get("w").getAsDouble();
        double swing = p.get("s").getAsDouble();
        // Otherwise swing keeps counting up locally in update, so the animation runs between
        // reports.
        if (swing < r.swing) {
            r.swing = swing; // a fresh swing began: trust it immediately
        }
        r.held = p.get("h").getAsInt();
        r.armor = p.get("a").getAsInt();
        r.dead = p.get("d").getAsInt() == 1;
        r.front = p.get("fr").getAsDouble();
        if (!r.skinAsked && p.has("uuid")) {
            r.skinAsked = true;
            String uuid = p.get("uuid").getAsString();
            Thread.ofVirtual().start(() -> {
                byte[][] skin = RemoteSkins.fetch(uuid);
                if (skin != null) {
                    // The first byte of the second array becomes the rig's flag.
                    Platform.runLater(() -> r.rig = SkinRig.from(skin[0], skin[1][0] == 1));
                }
            });
        }
    }

    /**
     * The local player's pose, with the keys readRemote expects.
     */
    private JsonObject me() {
        JsonObject p = new JsonObject();
        p.addProperty("uuid", String.valueOf(LauncherSocial.myUuid()));
        p.addProperty("name", RemoteSkins.myName());
        p.addProperty("l", level.id());
        p.addProperty("x", round(px));
        p.addProperty("y", round(py));
        p.addProperty("f", facing);
        // w is phase × amount, so a standing player reports 0.
        p.addProperty("w", round(walkPhase * walkAmount));
        p.addProperty("s", round(swing));
        p.addProperty("h", ids[selected]);
        p.addProperty("a", armor);
        p.addProperty("d", deadTimer > 0 ? 1 : 0);
        p.addProperty("fr", round(front));
        return p;
    }

    /**
     * A guest sends its own pose only, and only once in the host's world. The host sends
     * everyone's poses, its own first, then one mob snapshot per level holding a remote player.
     */
    private void sendState() {
        if (!coop.isHost()) {
            if (joined) {
                JsonObject m = me();
                m.addProperty("t", "me");
                coop.send(m);
            }
            return;
        }
        if (coop.peerCount() == 0) {
            return;
        }
        JsonObject players = new JsonObject();
        players.addProperty("t", "players");
        JsonArray list = new JsonArray();
        list.add(me());
        for (var e : remotes.entrySet()) {
            Remote r = e.getValue();
            JsonObject p = new JsonObject();
            p.addProperty("uuid", e.getKey());
            p.addProperty("name", r.name);
            p.addProperty("l", r.level);
            // Remotes are forwarded at their last reported position rather than the drawn one.
            p.addProperty("x", round(r.nx));
            p.addProperty("y", round(r.ny));
            p.addProperty("f", r.facing);
            p.addProperty("w", round(r.walk));
            p.addProperty("s", round(r.swing));
            p.addProperty("h", r.held);
            p.addProperty("a", r.armor);
            p.addProperty("d", r.dead ? 1 : 0);
            p.addProperty("fr", round(r.front));
            list.add(p);
        }
        players.add("p", list);
        coop.send(players);
        // Only ship mob snapshots for levels a remote player is in.
        Set<String> levels = new HashSet<>();
        for (Remote r : remotes.values()) {
            levels.add(r.level);
        }
        for (String l : levels) {
            Sim sim = sims.get(l);
            if (sim == null) {
                continue;
            }
            JsonObject snap = new JsonObject();
            snap.addProperty("t", "sim");
            snap.addProperty("l", l);
            JsonArray mobs = new JsonArray();
            for (Actors.Mob mob : sim.mobs) {
                JsonArray a = new JsonArray();
                a.add(mob.id);
                a.add(mob.kind);
                a.add(round(mob.x));
                a.add(round(mob.y));
                a.add(mob.hp);
                a.add(mob.maxHp);
                a.add(mob.facing);
                a.add(mob.phase);
                a.add(mob.move);
                a.add(round(mob.moveT));
                a.add(round(mob.tele));
                a.add(mob.onGround ? 1 : 0);
                a.add(mob.hurt > 0 ? 1 : 0);
                a.add(round(mob.vent));
                mobs.add(a);
            }
            snap.add("m", mobs);
            coop.send(snap);
        }
    }

    /** The host's seed and edits, shipped whole to a newcomer. */
    private JsonObject welcome() {
        JsonObject m = new JsonObject();
        m.addProperty("t", "welcome");
        m.addProperty("seed", world.seed);
        m.addProperty("ff", friendlyFire);
        JsonArray cleared = new JsonArray();
        for (boolean c : world.cleared) {
            cleared.add(c ? 1 : 0);
        }
        m.add("cleared", cleared);
        m.add("world", edits(world));
        JsonArray ds = new JsonArray();
        for (int i = 0; i < 3; i++) {
            JsonObject d = new JsonObject();
            // Dungeons never built go out as empty objects and are built fresh by the guest.
            if (dungeons[i] != null) {
                d.add("edits", edits(dungeons[i]));
                d.addProperty("boss", dungeons[i].bossDefeated);
            }
            ds.add(d);
        }
        m.add("dungeons", ds);
        // The host's own spot, so the guest appears beside it.
        m.addProperty("x", round(px));
        m.addProperty("y", round(py));
        m.addProperty("l", level.id());
        return m;
    }

    /** Adopt the host's world on joining, keeping our own for later. */
    private void receiveWelcome(JsonObject m) {
        // Only the first welcome parks the guest's own world; a later one replaces the previous
        // host copy.
        if (!joined) {
            ownWorld = world;
            ownDungeons = dungeons.clone();
        }
        joined = true;
        // no key means friendly fire off
        friendlyFire = m.has("ff") && m.get("ff").getAsBoolean();
        // The host's world is rebuilt from its seed, then its edits are applied on top.
        World w = new World(m.get("seed").getAsLong());
        JsonArray cleared = m.getAsJsonArray("cleared");
        for (int i = 0; i < 3; i++) {
            w.cleared[i] = cleared.get(i).getAsInt() == 1;
        }
        readEdits(w, m.getAsJsonArray("world"));
        world = w;
        java.util.Arrays.fill(dungeons, null);
        JsonArray ds = m.getAsJsonArray("dungeons");
        for (int i = 0; i < 3; i++) {
            JsonObject d = ds.get(i).getAsJsonObject();
            if (d.has("edits")) {
                Dungeon dg = dungeon(i);
                readEdits(dg, d.getAsJsonArray("edits"));
                // Dungeon edits are followed by applyEdits; world edits are only put into the edit
                // map.
                dg.applyEdits();
                dg.bossDefeated = d.get("boss").getAsBoolean();
            }
        }
        sims.clear();
        pickups.clear();
        level = levelById(m.get("l").getAsString());
        // Spawns one tile right of the host, or on the host's spot if that is blocked.
        px = m.get("x").getAsDouble() + 1;
        py = m.get("y").getAsDouble();
        if (blocked(px, py)) {
            px -= 1;
        }
        camReady = false;
        coopStatus = "In the party leader's world";
        say("Joined the party's world");
        arcade.audio.play("level");
    }

    /**
     * Flattens a level's edit map into x, y, id triples.
     */
    private static JsonArray edits(Level l) {
        JsonArray a = new JsonArray();
        for (var e : l.edits.entrySet()) {
            a.add(Level.keyX(e.getKey()));
            a.add(Level.keyY(e.getKey()));
            a.add(e.getValue());
        }
        return a;
    }

    private static void readEdits(Level l, JsonArray a) {
        if (a == null) {
            return;
        }
        // Reads whole triples; a trailing partial triple is ignored, and a null array is a no-op.
        for (int i = 0; i + 2 < a.size(); i += 3) {
            l.edits.put(Level.key(a.get(i).getAsInt(), a.get(i + 1).getAsInt()), a.get(i + 2).getAsInt());
        }
    }

    /**
     * Two decimals keep messages short, e.g. 3.14159 becomes 3.14.
     */
    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    // ====================================================================
    // Rendering
    // ====================================================================

    static Color argbColor(int argb) {
        // Unpacks 0xAARRGGBB; alpha uses an unsigned shift so a set top bit still gives an alpha
        // up to 1.
        return Color.rgb((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF,
                ((argb >>> 24) & 0xFF) / 255.0);
    }

    String coopStatus() {
        return coopStatus;
    }

    /**
     * Paints back to front: backdrop, tiles with walls and liquids, canopies, gates, puzzle marks,
     * the mining crack and reach box, mobs and their tells, speech, remote players, pickups, the
     * player, projectiles, then motes, fog, darkness and light shafts, and finally the HUD while
     * playing.
     */
    @Override
    public void render(GraphicsContext g, double w, double h, double time) {
        viewW = w;
        viewH = h;
        // bigger blocks on tall screens
        scale = h > 1000 ? 3 : 2;
        // Blocks are 48 pixels on screens taller than 1000, otherwise 32.
        block = 16 * scale;
        // Before the first update the camera snaps here and is clamped, so the first frame is
        // already placed.
        if (!camReady) {
            camX = px + 1.2;
            camY = py - 1.6;
            camReady = true;
            clampCamera();
        }

        if (level instanceof Dungeon d) {
            dungeonBackdrop(g, w, h, d, time);
        } else {
            arcade.backdrop.draw(g, w, h, camX * block, (camY - 40) * block, time);
        }

        // Visible tile range plus one tile of margin; rows are clamped to the level height.
        int x0 = (int) Math.floor(worldX(0)) - 1;
        int x1 = (int) Math.floor(worldX(w)) + 1;
        int y0 = Math.max(0, (int) Math.floor(worldY(0)) - 1);
        int y1 = Math.min(level.height() - 1, (int) Math.floor(worldY(h)) + 1);

        // Tiles: background walls first, then block fronts.
        Sim sim = sims.get(level.id());
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                double sx = screenX(x);
                double sy = screenY(y);
                int id = level.get(x, y);
                int wall = level.wallAt(x, y);
                // Walls are drawn only behind non-solid tiles, since a solid block covers them.
                if (wall != 0 && !Items.solid(id)) {
                    g.drawImage(Items.wall(wall), sx, sy, block, block);
                    edgeShade(g, x, y, sx, sy, id);
                }
                if (id == 0) {
                    int decor = level.decorAt(x, y);
                    if (decor >= 0) {
                        g.drawImage(Items.decor(decor), sx, sy, block, block);
                    }
                    continue;
                }
                // Gates are painted separately by drawGates.
                if (id == 30) {
                    continue;
                }
                // Tile 29 jitters while the Sim reports it crumbling.
                double shake = (sim != null && id == 29 && sim.crumbling(x, y))
                        ? (random.nextDouble() - 0.5) * 3 : 0;
                double bob = (id == 15) ? Math.sin(time * 3 + x) * 3 : 0;
                if (Liquids.liquid(id)) {
                    // draw each liquid tile up from its floor by how full it
                    // is; a tile with the same liquid above is full
                    Liquids lq = liquids(level);
                    // Height comes from the flow state, except under the same liquid where the
                    // tile is full. E.g. amount 0.5 with a 32-pixel block draws the bottom 16
                    // pixels from the lower half of the image; at least 2 pixels always show.
                    float amount = level.get(x, y - 1) == id ? 1 : lq.amount(level, x, y);
                    double hgt = Math.max(2, amount * block);
                    // Tile 52 is drawn at 78% opacity.
                    if (id == 52) {
                        g.setGlobalAlpha(0.78);
                    }
                    Image img = Items.tile(id, x, y);
                    double srcTop = img.getHeight() * (1 - amount);
                    g.drawImage(img, 0, srcTop, img.getWidth(), img.getHeight() - srcTop,
                            sx, sy + block - hgt, block, hgt);
                    g.setGlobalAlpha(1);
                    continue;
                }
                g.drawImage(Items.tile(id, x, y), sx + shake, sy + bob, block, block);
                if (Items.solid(id)) {
                    edgeShade(g, x, y, sx, sy, id);
                }
                if (id == 25 || id == 26) {
                    drawRuneSymbol(g, x, y, sx, sy, id == 26);
                } else if (id >= 48 && id <= 51) {
                    glyph(g, id - 48, sx + block / 2, sy + block * 0.6,
                            block * 0.4, Color.web("#E8DEC8"));
                } else if (id == 45) {
                    // flickering flames
                    for (int k = 0; k < 5; k++) {
                        // Five flame columns each flicker on their own phase.
                        double fl = Math.abs(Math.sin(time * 9 + k * 1.7 + x));
                        g.setFill(k % 2 == 0 ? Color.web("#FF8A2E") : Color.web("#FFE08A"));
                        g.fillRect(sx + (4 + k * 2) * scale, sy + (4.0 - fl * 3) * scale, scale * 2,
                                (2 + fl * 3) * scale);
                    }
                } else if (id == 47 && level.get(x, y - 1) == 46) {
                    // shadow of a crate resting on it
                    g.setFill(Color.rgb(0, 0, 0, 0.35));
                    g.fillRect(sx + 2 * scale, sy, block - 4 * scale, 2 * scale);
                }
            }
        }

        // Canopies are drawn over the tiles.
        if (level == world) {
            drawCanopies(g, x0, x1, time);
        }

        // Gates paint as rings with a void center.
        drawGates(g, x0, x1, y0, y1, time);

        if (level instanceof Dungeon d) {
            if (d.riddle == Dungeon.Riddle.RUNES) {
                drawPlaque(g, d);
            } else if (d.riddle == Dungeon.Riddle.GLYPHS) {
                for (int i = 0; i < 4; i++) {
                    glyph(g, d.glyphTarget[i], screenX(d.targetX + i * 1.2),
                            screenY(d.targetY + 0.5), block * 0.4, Color.rgb(201, 185, 182, 0.28));
                }
            }
        }

        // Crack stages 0 to 3 from progress × 4.
        if (mineProgress > 0 && mineX != Integer.MIN_VALUE) {
            g.drawImage(Items.crack((int) (mineProgress * 4)), screenX(mineX), screenY(mineY), block, block);
        }
        // Reach indicator around the block under the cursor.
        if (arcade.playing()) {
            double mx = worldX(mouseX);
            double my = worldY(mouseY);
            // The outline shows only while the cursor is in reach.
            if (Math.hypot(mx - px, my - (py - 1.2)) < REACH) {
                g.setStroke(Color.rgb(255, 240, 235, 0.35));
                g.setLineWidth(1.5);
                g.strokeRect(screenX(Math.floor(mx)) + 0.75, screenY(Math.floor(my)) + 0.75, block - 1.5, block - 1.5);
            }
        }

        // Mobs, with their attack tells and health bars.
        if (sim != null) {
            for (Actors.Mob m : sim.mobs) {
                // Kind 21 in move 4 shows warning glows for the first 0.9 s along its dash line,
                // centred on its target x: five glows after phase 1, three before.
                if (m.kind == 21 && m.move == 4 && m.moveT < 0.9) {
                    // warning glows along the dash line
                    int n = m.phase > 1 ? 5 : 3;
                    for (int i = 0; i < n; i++) {
                        double ex = m.nx + (i - (n - 1) / 2.0) * 2.6;
                        double pulse = 0.4 + 0.6 * Math.abs(Math.sin(time * 14));
                        Sprites.glow(g, screenX(ex), screenY(m.y), block * 1.2,
                                Color.rgb(255, 120, 40, 0.5 * pulse));
                    }
                }
                // While crystals live, kind 22 is tethered to each kind 15 mob by a flickering
                // line and wrapped in a shield oval.
                if (m.kind == 22 && sim.crystalsAlive() > 0) {
                    double cx = screenX(m.x), cy = screenY(m.y - m.tall() / 2);
                    for (Actors.Mob c : sim.mobs) {
                        if (c.kind == 15) {
                            g.setStroke(Color.rgb(180, 130, 255, 0.35 + 0.2 * Math.sin(time * 8 + c.id)));
                            g.setLineWidth(scale * 1.5);
                            g.strokeLine(screenX(c.x), screenY(c.y - 0.7), cx, cy);
                        }
                    }
                    // shield while crystals live
                    g.setStroke(Color.rgb(200, 160, 255, 0.5));
                    g.setLineWidth(scale);
                    double r = block * 2.2 + Math.sin(time * 3) * 3;
                    g.strokeOval(cx - r, cy - r * 1.2, r * 2, r * 2.4);
                    Sprites.glow(g, cx, cy, r * 1.2, Color.rgb(140, 90, 255, 0.12));
                }
                Sprites.mob(g, m, screenX(m.x), screenY(m.y), scale, time);
                if (m.kind == 20 && m.move == 12) {
                    for (int k = 0; k < 3; k++) {
                        double a = time * 5 + k * 2.1;
                        g.setFill(Color.web("#FFE08A"));
                        g.fillRect(screenX(m.x + Math.cos(a) * 0.9), screenY(m.y - m.tall() - 0.3 + Math.sin(a) * 0.2),
                                scale * 2, scale * 2);
                    }
                }
                // Health bars show for damaged hostile non-boss mobs, as wide as the mob.
                if (!m.boss() && !m.friendly() && m.hp < m.maxHp) {
                    double bw = m.halfW() * 2 * block;
                    g.setFill(Color.rgb(0, 0, 0, 0.5));
                    g.fillRect(screenX(m.x) - bw / 2, screenY(m.y - m.tall()) - 8, bw, 3);
                    g.setFill(Color.web("#E0333A"));
                    g.fillRect(screenX(m.x) - bw / 2, screenY(m.y - m.tall()) - 8, bw * Math.max(0, m.hp) / m.maxHp, 3);
                }
            }
        }

        // Locals speaking.
        if (sim != null) {
            for (Actors.Mob m : sim.mobs) {
                double[] sp = speech.get(m.id);
                if (sp != null) {
                    // Speech fades over its last half second.
                    drawBubble(g, LINES[(int) sp[0]], screenX(m.x), screenY(m.y - m.tall() - 0.6),
                            Math.min(1, sp[1] * 2));
                }
            }
        }

        // Remote players in this level.
        for (var e : remotes.entrySet()) {
            Remote r = e.getValue();
            if (r.level.equals(level.id()) && !r.dead) {
                if (r.hurt > 0) {
                    g.setGlobalAlpha(0.5);
                }
                // Remote leg swing is scaled by how far the figure still has to glide, so a remote
                // standing still barely moves its legs.
                drawPlayerAt(g, r.rig, screenX(r.x), screenY(r.y), r.facing,
                        Math.sin(r.walk * Math.PI) * 38
                                * Math.min(1, Math.abs(r.nx - r.x) * 8 + 0.2),
                        r.swing, r.held, r.armor, r.front, 1, false);
                g.setGlobalAlpha(1);
                // Names turn red while friendly fire is on.
                arcade.label(g, r.name, screenX(r.x), screenY(r.y - TALL - 0.5), 11,
                        Color.web(friendlyFire ? "#FF8A8F" : "#F4EFEE"), true, true);
            }
        }

        drawPickups(g, time);

        if (deadTimer <= 0) {
            drawPlayer(g);
        }
        if (sim != null) {
            for (Actors.Proj p : sim.projectiles) {
                Sprites.projectile(g, p, screenX(p.x), screenY(p.y), block, time);
            }
        }

        // Particles and fog around the darkness pass.
        drawMotes(g, false);
        // Surface mist and plain motes go under the darkness; dungeon and cave fog and glowing
        // motes go over it.
        drawFog(g, time, false);
        drawDarken(g, x0, x1, y0, y1, time);
        drawFog(g, time, true);
        drawMotes(g, true);
        drawRays(g, time);

        // HUD
        if (!arcade.playing()) {
            return;
        }
        if (deadTimer > 0) {
            g.setFill(Color.rgb(20, 4, 6, 0.55));
            g.fillRect(0, 0, w, h);
            arcade.label(g, "YOU FELL", w / 2, h / 2 - 8, 26, Color.web("#F4EFEE"), true, true);
            arcade.label(g, "back on your feet in a moment", w / 2, h / 2 + 22, 12, Color.web("#C9B9B6"), true, true);
        }
        drawHud(g, w, h, sim);
        for (Floater f : floaters) {
            double age = f.state()[2];
            double alpha = Math.max(0, Math.min(1, (1.4 - age) * 3));
            double fx = f.state()[0];
            double fy = f.state()[1] - age * 26;
            if (f.icon() != 0) {
                g.setGlobalAlpha(alpha);
                g.drawImage(Items.icon(f.icon()), fx - 34, fy - 13, 16, 16);
                g.setGlobalAlpha(1);
            }
            arcade.label(g, f.text(), fx + (f.icon() != 0 ? 8 : 0), fy, 12,
                    Color.web("#F4EFEE", alpha), true, true);
        }
    }

    /**
     * Measures the text with a probe node, caps the width at 320 plus padding, and keeps the
     * bubble inside the view while its tail still points at the speaker.
     */
    private void drawBubble(GraphicsContext g, String text, double x, double y, double alpha) {
        g.setFont(javafx.scene.text.Font.font("Monocraft", 11));
        javafx.scene.text.Text probe = new javafx.scene.text.Text(text);
        probe.setFont(g.getFont());
        double w = Math.min(320, probe.getLayoutBounds().getWidth()) + 18;
        double h = 24;
        double tip = x;
        x = Math.max(w / 2 + 6, Math.min(viewW - w / 2 - 6, x));
        g.setGlobalAlpha(alpha);
        g.setFill(Color.rgb(16, 11, 12, 0.92));
        g.fillRoundRect(x - w / 2, y - h, w, h, 8, 8);
        g.setStroke(Color.rgb(255, 236, 236, 0.25));
        g.setLineWidth(1);
        g.strokeRoundRect(x - w / 2 + 0.5, y - h + 0.5, w - 1, h - 1, 8, 8);
        g.setFill(Color.rgb(16, 11, 12, 0.92));
        g.fillPolygon(new double[]{tip - 5, tip + 5, tip}, new double[]{y, y, y + 6}, 3);
        g.setGlobalAlpha(1);
        arcade.label(g, text, x, y - 8, 11, Color.web("#F4EFEE", alpha), true, true);
    }

    /**
     * A vertical gradient, nine parallax pillars wrapping across the width plus 200 pixels, and
     * fourteen glows drifting upward.
     */
    private void dungeonBackdrop(GraphicsContext g, double w, double h, Dungeon d, double time) {
        Color dark = argbColor(d.theme.dark);
        Color glow = argbColor(d.theme.glow);
        g.setFill(new javafx.scene.paint.LinearGradient(0, 0, 0, h, false,
                javafx.scene.paint.CycleMethod.NO_CYCLE,
                new javafx.scene.paint.Stop(0, Color.BLACK),
                new javafx.scene.paint.Stop(0.6, dark),
                new javafx.scene.paint.Stop(1, Backdrop.mix(dark, glow, 0.35))));
        g.fillRect(0, 0, w, h);

        // background pillars, parallaxed
        for (int i = 0; i < 9; i++) {
            // floorMod keeps the pillar offset positive as camX scrolls.
            double px0 = Math.floorMod((long) (i * 211 - camX * block * 0.25), (long) (w + 200)) - 100;
            double width = 26 + (i % 3) * 14;
            g.setFill(Backdrop.mix(dark, glow, 0.12 + (i % 2) * 0.06));
            g.fillRect(px0, 0, width, h);
            g.setFill(Backdrop.mix(dark, glow, 0.2));
            g.fillRect(px0, h * 0.2 + i * 7, width, 6);
        }
        // drifting glows
        for (int i = 0; i < 14; i++) {
            double ox = Math.floorMod((long) (i * 97 - camX * block * 0.1 + time * 6), (long) Math.max(1, w));
            double oy = (i * 53 + time * (8 + i)) % h;
            Sprites.glow(g, ox, h - oy, 10, glow.deriveColor(0, 1, 1.6, 0.35));
        }
    }

    /**
     * Canopies are drawn for tree columns up to 3 tiles beyond each side of the view, and only
     * while the crown tile remains.
     */
    private void drawCanopies(GraphicsContext g, int x0, int x1, double time) {
        for (int x = x0 - 3; x <= x1 + 3; x++) {
            if (world.isTree(x)) {
                int top = world.treeTop(x);
                if (world.get(x, top) == 14) {
                    double cw = 88.0 * scale;
                    double ch = 76.0 * scale;
                    // gentle wind sway in whole-pixel steps
                    double sway = Math.round(Math.sin(time * 0.9 + x) * 0.6) * scale;
                    // Sway rounds to -1, 0 or 1 skin pixels.
                    g.drawImage(Items.canopy(world.biome(x), Math.floorMod(x, 3)),
                            screenX(x + 0.5) - cw / 2 + sway, screenY(top + 0.9) - ch, cw, ch);
                }
            }
        }
    }

    /**
     * Each gate tile becomes a glow, three counter-rotating open arcs and a dark oval; a prompt
     * shows within 3 tiles.
     */
    private void drawGates(GraphicsContext g, int x0, int x1, int y0, int y1, double time) {
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                if (level.get(x, y) == 30) {
                    double cx = screenX(x + 0.5), cy = screenY(y - 0.5);
                    Color tint = level instanceof Dungeon d ? argbColor(d.theme.glow).deriveColor(0, 1, 2.2, 1)
                            : gateTint(x);
                    Sprites.glow(g, cx, cy, block * 2.6, tint.deriveColor(0, 1, 1, 0.45));
                    g.save();
                    g.translate(cx, cy);
                    for (int ring = 0; ring < 3; ring++) {
                        g.rotate(time * (40 + ring * 25) * (ring % 2 == 0 ? 1 : -1));
                        g.setStroke(tint.deriveColor(0, 1, 1.2, 0.8 - ring * 0.2));
                        g.setLineWidth(scale * 2);
                        double r = block * (1.1 - ring * 0.28);
                        g.strokeArc(-r, -r * 1.3, r * 2, r * 2.6, ring * 40, 250, javafx.scene.shape.ArcType.OPEN);
                    }
                    g.restore();
                    g.setFill(Color.rgb(10, 4, 14, 0.85));
                    g.fillOval(cx - block * 0.55, cy - block * 0.8, block * 1.1, block * 1.6);
                    if (Math.hypot(x + 0.5 - px, y - py) < 3 && arcade.playing()) {
                        arcade.label(g, level == world ? "Right click: enter" : "Right click: leave",
                                cx, cy - block * 1.7, 11, Color.web("#F4EFEE"), true, true);
                    }
                }
            }
        }
    }

    /**
     * Overworld gates take the colour of the dungeon whose gate column is within one tile, else a
     * default red.
     */
    private Color gateTint(int x) {
        for (int i = 0; i < 3; i++) {
            if (Math.abs(world.gateX(i) - x) <= 1) {
                return argbColor(Dungeon.Theme.values()[i].glow).deriveColor(0, 1, 2.6, 1);
            }
        }
        return Color.web("#D7262D");
    }

    /**
     * Finds the rune's index in the puzzle list to draw its symbol, glowing when lit; runes not in
     * the list get no symbol.
     */
    private void drawRuneSymbol(GraphicsContext g, int x, int y, double sx, double sy, boolean lit) {
        if (!(level instanceof Dungeon d)) {
            return;
        }
        int index = -1;
        for (int i = 0; i < d.puzzle.size(); i++) {
            if (d.puzzle.get(i)[0] == x && d.puzzle.get(i)[1] == y) {
                index = i;
            }
        }
        if (index < 0) {
            return;
        }
        if (lit) {
            Sprites.glow(g, sx + block / 2, sy + block * 0.6, block * 1.2, Color.rgb(255, 150, 60, 0.5));
        }
        glyph(g, d.runeSymbol[index], sx + block / 2, sy + block * 0.62, block * 0.42,
                lit ? Color.web("#FFC27A") : Color.web("#9C8C89"));
    }

    /**
     * Symbols 0 to 2 are circle, triangle and square; any other value draws a cross.
     */
    private void glyph(GraphicsContext g, int symbol, double cx, double cy, double size, Color c) {
        g.setStroke(c);
        g.setLineWidth(Math.max(2, scale * 1.5));
        double r = size / 2;
        switch (symbol) {
            case 0 -> g.strokeOval(cx - r, cy - r, size, size);
            case 1 -> g.strokePolygon(new double[]{cx, cx + r, cx - r}, new double[]{cy - r, cy + r, cy + r}, 3);
            case 2 -> g.strokeRect(cx - r, cy - r, size, size);
            default -> {
                g.strokeLine(cx - r, cy - r, cx + r, cy + r);
                g.strokeLine(cx + r, cy - r, cx - r, cy + r);
            }
        }
    }

    /**
     * Shows symbols 0 to 3 in order, the order strikeRune expects.
     */
    private void drawPlaque(GraphicsContext g, Dungeon d) {
        double sx = screenX(d.plaqueX), sy = screenY(d.plaqueY);
        double w = block * 5, h = block * 1.6;
        // The four glyphs in order, drawn faintly.
        for (int i = 0; i < 4; i++) {
            glyph(g, i, sx + block * (0.7 + i * 1.2), sy + h / 2, block * 0.4,
                    Color.rgb(201, 185, 182, 0.28));
        }
    }

    /** Darkness: a per-tile light field over the visible area, written into
     *  a reused image and stretched over the view, then soft light pools
     *  around emitters. */
    private void drawDarken(GraphicsContext g, int x0, int x1, int y0, int y1, double time) {
        // Nothing is drawn for an empty range.
        int lw = x1 - x0 + 1, lh = y1 - y0 + 1;
        if (lw <= 0 || lh <= 0) {
            return;
        }
        double[][] light = light(x0, y0, x1, y1);
        // The darkness colour is the dungeon's dark colour shaded, or a near-black elsewhere.
        int darkTint = level instanceof Dungeon d ? Items.shade(d.theme.dark, 0.55) & 0xFFFFFF : 0x07060F;
        // One pixel per tile in a reused image instead of a fill per tile.
        if (shadeImage == null || (int) shadeImage.getWidth() != lw || (int) shadeImage.getHeight() != lh) {
            // Rebuilt only when the visible tile count changes.
            shadeImage = new javafx.scene.image.WritableImage(lw, lh);
            shadePixels = new int[lw * lh];
        }
        for (int i = 0; i < lw; i++) {
            for (int j = 0; j < lh; j++) {
                // Opacity is (1 - light) × 0.97 capped at 0.95; e.g. light 0.5 gives 0.485, stored
                // as 123 of 255.
                int a = (int) (Math.min(0.95, Math.max(0, (1 - light[i][j]) * 0.97)) * 255);
                shadePixels[j * lw + i] = (a << 24) | darkTint;
            }
        }
        shadeImage.getPixelWriter().setPixels(0, 0, lw, lh,
                javafx.scene.image.PixelFormat.getIntArgbInstance(), shadePixels, 0, lw);
        g.setImageSmoothing(true);
        // Stretched with smoothing so the per-tile steps blend into gradients.
        g.drawImage(shadeImage, screenX(x0), screenY(y0), lw * block, lh * block);
        g.setImageSmoothing(false);
        g.setGlobalBlendMode(javafx.scene.effect.BlendMode.SRC_OVER);

        // light pools around emitters
        for (int x = x0; x <= x1; x++) {
            // Light pools go over the darkness around tile 11, glowing tiles, and decor 7, 8 and
            // 12.
            for (int y = y0; y <= y1; y++) {
                int id = level.get(x, y);
                Color c = null;
                double r = block * 1.3;
                double cy = screenY(y + 0.5);
                if (id == 11) {
                    c = Color.rgb(255, 160, 80, 0.32);
                    // Tile 11's pool flickers its radius by ±0.12 tiles.
                    r = block * (2.2 + Math.sin(time * 9 + x) * 0.12);
                    cy = screenY(y + 0.3);
                } else if (Items.glow(id) > 0) {
                    c = argbColor(Items.tone(id)).deriveColor(0, 1, 1, 0.26);
                } else if (id == 0) {
                    int decor = level.decorAt(x, y);
                    if (decor == 7) {
                        c = Color.rgb(110, 240, 208, 0.22);
                    } else if (decor == 8) {
                        c = Color.rgb(180, 140, 255, 0.24);
                    } else if (decor == 12) {
                        c = Color.rgb(255, 130, 50, 0.2);
                    }
                    cy = screenY(y + 0.7);
                }
                if (c == null) {
                    continue;
                }
                double cx = screenX(x + 0.5);
                g.setFill(new javafx.scene.paint.RadialGradient(0, 0, cx, cy, r, false,
                        javafx.scene.paint.CycleMethod.NO_CYCLE,
                        new javafx.scene.paint.Stop(0, c),
                        new javafx.scene.paint.Stop(1, Color.TRANSPARENT)));
                g.fillRect(cx - r, cy - r, r * 2, r * 2);
            }
        }
        g.setGlobalBlendMode(javafx.scene.effect.BlendMode.SRC_OVER);
    }

    /** Per-tile brightness for the visible area plus a margin (so light
     *  spills in from just past the edges): sky light from above, glowing
     *  tiles and point lights, spread by a few relaxation passes. */
    private double[][] light(int x0, int y0, int x1, int y1) {
        // m is the margin in tiles; the working grid covers the view plus 7 tiles each side so
        // light spills in from just outside.
        int m = 7;
        int w = x1 - x0 + 1 + 2 * m, h = y1 - y0 + 1 + 2 * m;
        double[][] l = new double[w][h];
        boolean outdoors = level.outdoors();
        double ambient = level.ambient();

        // sky light fades below the first opaque tile of each column
        for (int i = 0; i < w; i++) {
            int x = x0 - m + i;
            int first = -1;
            // Outdoors, each column's first non-clear tile from the top is found; rows above get
            // full light, that tile 0.8, and each row below 0.2 less down to ambient, e.g. two
            // rows under it 0.4.
            if (outdoors) {
                for (int y = 0; y < level.height(); y++) {
                    if (!Items.clear(level.get(x, y))) {
                        first = y;
                        break;
                    }
                }
            }
            for (int j = 0; j < h; j++) {
                int y = y0 - m + j;
                double value = ambient;
                if (outdoors && (y < 0 || first < 0 || y < first)) {
                    value = 1;
                } else if (outdoors) {
                    value = Math.max(ambient, 1 - (y - first + 1) * 0.2);
                }
                int id = level.get(x, y);
                double glow = Items.glow(id);
                if (id == 0) {
                    int decor = level.decorAt(x, y);
                    // Decor 7, 8 and 12 in empty tiles glow at 0.55.
                    if (decor == 7 || decor == 8 || decor == 12) {
                        glow = 0.55;
                    }
                }
                l[i][j] = Math.max(value, glow);
            }
        }
        // point lights
        addLight(l, px, py - 1, x0 - m, y0 - m, 0.82);
        // Remote players in this level are point lights of 0.7.
        for (Remote r : remotes.values()) {
            if (r.level.equals(level.id())) {
                addLight(l, r.x, r.y - 1, x0 - m, y0 - m, 0.7);
            }
        }
        Sim sim = sims.get(level.id());
        if (sim != null) {
            for (Actors.Proj p : sim.projectiles) {
                // Projectile kinds 1, 2 and 6 light their tile.
                if (p.kind == 1 || p.kind == 2 || p.kind == 6) {
                    addLight(l, p.x, p.y, x0 - m, y0 - m, 0.7);
                }
            }
            for (Actors.Mob mob : sim.mobs) {
                if (mob.boss() || mob.kind == 11 || mob.kind == 6
                        || mob.kind == 9 || mob.kind == 8) {
                    addLight(l, mob.x, mob.y - mob.tall() / 2, x0 - m, y0 - m,
                            mob.boss() ? 0.75 : 0.55);
                }
            }
        }

        // a few relaxation sweeps spread and soften the light
        for (int pass = 0; pass < 6; pass++) {
            // Six in-place sweeps: a tile takes a neighbour's light minus 0.11, or 0.22 into a
            // solid tile; e.g. a 0.82 light falls to 0.38 four open tiles away.
            for (int i = 0; i < w; i++) {
                for (int j = 0; j < h; j++) {
                    double best = l[i][j];
                    double drop = Items.solid(level.get(x0 - m + i, y0 - m + j)) ? 0.22 : 0.11;
                    if (i > 0) {
                        best = Math.max(best, l[i - 1][j] - drop);
                    }
                    if (i < w - 1) {
                        best = Math.max(best, l[i + 1][j] - drop);
                    }
                    if (j > 0) {
                        best = Math.max(best, l[i][j - 1] - drop);
                    }
                    if (j < h - 1) {
                        best = Math.max(best, l[i][j + 1] - drop);
                    }
                    l[i][j] = best;
                }
            }
        }
        // crop the margin
        double[][] out = new double[x1 - x0 + 1][y1 - y0 + 1];
        // The margin is cropped away.
        for (int i = 0; i < out.length; i++) {
            for (int j = 0; j < out[0].length; j++) {
                // Output is floored at 0.05 brightness.
                out[i][j] = Math.max(0.05, l[i + m][j + m]);
            }
        }
        return out;
    }

    private static void addLight(double[][] l, double x, double y, int ox, int oy, double value) {
        // Raises one cell to the value, ignoring points outside the grid.
        int i = (int) Math.floor(x) - ox;
        int j = (int) Math.floor(y) - oy;
        if (i >= 0 && i < l.length && j >= 0 && j < l[0].length) {
            l[i][j] = Math.max(l[i][j], value);
        }
    }

    private void drawPlayer(GraphicsContext g) {
        // Blinks seven times a second while invulnerable.
        if (invulnerable > 0 && (int) (invulnerable * 14) % 2 == 0) {
            g.setGlobalAlpha(0.45); // hit-recovery blink
        }
        double legSwing = Math.sin(walkPhase * Math.PI) * 38 * walkAmount;
        if (!onGround) {
            legSwing = vy < 0 ? 22 : 12; // tucked on the way up, dangling down
        }
        drawPlayerAt(g, arcade.rig, screenX(px), screenY(py), facing, legSwing,
                swing, ids[selected], armor, front, turn, true);
        g.setGlobalAlpha(1);
    }

    /** Draws a player figure: a side view with swinging limbs, or a front
     *  view when facing the camera, with armor colours painted over. */
    private void drawPlayerAt(GraphicsContext g, SkinRig rig, double x, double y, int face,
            double legSwing, double swingT, int held, int armorId, double frontness,
            double turn, boolean local) {
        g.setFill(Color.rgb(0, 0, 0, 0.28)); // ground shadow
        g.fillOval(x - 6 * scale, y - 1.5 * scale, 12 * scale, 3 * scale);
        if (rig == null) {
            rig = defaultRig();
        }
        int[] armor = Items.armorColors(armorId);

        // Above 0.5 frontness the front view is drawn, its openness rising from 0.3 to 1 as
        // frontness reaches 1.
        if (frontness > 0.5) {
            double open = Math.min(1, (frontness - 0.5) * 2);
            rig.drawFront(g, x, y, scale, 0.3 + open * 0.7);
            if (armor != null) {
                g.setFill(argbColor(armor[1]).deriveColor(0, 1, 1, 0.85));
                g.fillRect(x - 4 * scale, y - 24 * scale, 8 * scale, 12 * scale);
                g.setFill(argbColor(armor[0]).deriveColor(0, 1, 1, 0.85));
                g.fillRect(x - 4 * scale, y - 33 * scale, 8 * scale, 3 * scale);
            }
            return;
        }

        // squash narrows the side view near the switch to front-on and just after a turn; 1 is a
        // full side view.
        double squash = Math.min(1, (0.5 - frontness) * 2) * turn; // 1 = pure side
        double armSwing = -legSwing * 0.8;
        // idle breathing sway
        double idle = Math.sin(t * 2.2) * 2.5;
        double frontArm = 0;
        boolean bow = Items.bow(held) > 0;
        if (swingT < 1) {
            // A slash eases out cubically from -150 to -30 degrees; bows hold at -90 while
            // drawing.
            double e = 1 - Math.pow(1 - swingT, 3);
            frontArm = bow ? -90 : -150 + e * 120; // draw / slash forward
        } else if (held != 0) {
            frontArm = bow ? -80 : -12 + armSwing * 0.3; // carried with the gait
        }
        double tilt = 0; // the local player leans toward the cursor
        if (local) {
            double mx = worldX(mouseX), my = worldY(mouseY);
            // Tilt is 35% of the cursor's angle from head height, clamped to -16 to 14 degrees.
            tilt = clamp(Math.toDegrees(Math.atan2(my - (py - 1.6), Math.abs(mx - px) + 0.5)) * 0.35, -16, 14);
        }
        Image heldImage = held == 0 ? null : Items.icon(held);
        // Held items rotate 90 degrees for bows, 45 for ids 96 and up, else 20.
        double rot = bow ? 90 : held >= 96 ? 45 : 20;
        rig.drawSide(g, x, y, scale, face, legSwing, armSwing + idle,
                frontArm, tilt, squash, heldImage, rot);

        if (armor != null) {
            g.save();
            g.translate(x, y);
            // Armor overlays are scaled by facing and squash so they mirror and narrow with the
            // body; 0.05 keeps the scale from reaching zero.
            g.scale(face * Math.max(0.05, squash), 1);
            g.setFill(argbColor(armor[1]).deriveColor(0, 1, 1, 0.9));
            g.fillRect(-2.5 * scale, -24 * scale, 5 * scale, 11 * scale);
            g.setFill(argbColor(armor[0]).deriveColor(0, 1, 1, 0.9));
            g.fillRect(-4.5 * scale, -33 * scale, 9 * scale, 3 * scale);
            g.fillRect(-4.5 * scale, -33 * scale, 2 * scale, 6 * scale);
            g.setFill(argbColor(armor[2]).deriveColor(0, 1, 1, 0.9));
            g.fillRect(-2.5 * scale, -15 * scale, 5 * scale, 2 * scale);
            g.restore();
        }
    }

    /** Shared rig for players whose skin hasn't loaded. */
    private static SkinRig fallbackRig;

    /**
     * Built on first use and shared by every figure without a skin.
     */
    private static SkinRig defaultRig() {
        if (fallbackRig == null) {
            fallbackRig = SkinRig.from(null, false);
        }
        return fallbackRig;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Hearts, armor and buff icons, a boss bar, map waypoints, co-op status, announcements, the
     * hotbar with the selected item's name, and the controls hint.
     */
    private void drawHud(GraphicsContext g, double w, double h, Sim sim) {
        // Health hearts (wrap to a second row for big max-health builds).
        for (int i = 0; i < maxHealth; i++) {
            // Hearts wrap every 15, e.g. 16 max health puts the last heart on a second row.
            double x = 18 + (i % 15) * 14;
            double y = 18 + (i / 15) * 14;
            g.setFill(Color.rgb(0, 0, 0, 0.45));
            g.fillRoundRect(x - 1, y - 1, 12, 12, 4, 4);
            g.setFill(i < health ? Color.web("#E0333A") : Color.rgb(255, 255, 255, 0.1));
            g.fillRoundRect(x, y, 10, 10, 3, 3);
            if (i < health) {
                g.setFill(Color.rgb(255, 150, 150, 0.6));
                g.fillRect(x + 2, y + 2, 3, 2);
            }
        }
        // The icon row sits below however many heart rows there are.
        double row = 18 + ((maxHealth - 1) / 15 + 1) * 14 + 4;
        double bx0 = 18;
        if (armor != 0) {
            g.drawImage(Items.icon(armor), bx0, row, 20, 20);
            arcade.label(g, String.valueOf(Items.defense(armor)), bx0 + 22, row + 15, 11, Color.web("#C9C0B8"), false);
            bx0 += 44;
        }
        if (speedBuff > 0) {
            g.drawImage(Items.icon(81), bx0, row, 20, 20);
            arcade.label(g, (int) speedBuff + "s", bx0 + 22, row + 15, 10, Color.web("#9CE4F0"), false);
            bx0 += 48;
        }
        if (strengthBuff > 0) {
            g.drawImage(Items.icon(82), bx0, row, 20, 20);
            arcade.label(g, (int) strengthBuff + "s", bx0 + 22, row + 15, 10, Color.web("#FFC27A"), false);
        }

        double ty = 24;
        // Boss bar.
        if (sim != null && sim.boss != null && level instanceof Dungeon) {
            Actors.Mob b = sim.boss;
            double bw = Math.min(w - 260, 460);
            double bxx = (w - bw) / 2;
            arcade.label(g, Actors.name(b.kind).toUpperCase() + (b.phase > 1 ? "  \u00B7  ENRAGED" : ""),
                    w / 2, ty, 13, Color.web(b.phase > 1 ? "#FF6B6F" : "#F4EFEE"), true, true);
            g.setFill(Color.rgb(0, 0, 0, 0.55));
            g.fillRoundRect(bxx - 2, ty + 8, bw + 4, 12, 6, 6);
            double frac = Math.max(0, b.hp) / (double) b.maxHp;
            g.setFill(new javafx.scene.paint.LinearGradient(0, 0, 1, 0, true,
                    javafx.scene.paint.CycleMethod.NO_CYCLE,
                    new javafx.scene.paint.Stop(0, Color.web("#8A1218")),
                    new javafx.scene.paint.Stop(1, Color.web("#FF3B44"))));
            g.fillRoundRect(bxx, ty + 10, bw * frac, 8, 4, 4);
            g.setFill(Color.rgb(255, 255, 255, 0.5));
            // A mark at half the bar's width.
            g.fillRect(bxx + bw / 2 - 1, ty + 9, 2, 10); // phase line
            ty += 34;
        }

        // Dungeon waypoints for each map carried, then the co-op status line.
        double ry = 66;
        if (level == world) {
            for (int i = 0; i < 3; i++) {
                // A waypoint shows for each dungeon whose map, item 77 + i, is carried.
                if (count(77 + i) == 0) {
                    continue;
                }
                double dx = world.gateX(i) - px;
                double dy = world.gateY(i) - py;
                // Within 3 columns the text reads "here"; otherwise arrows with whole-tile
                // distances.
                String arrow = Math.abs(dx) < 3 ? "here"
                        : (dx > 0 ? "\u2192 " : "\u2190 ") + (int) Math.abs(dx);
                String text = Dungeon.Theme.values()[i].title + "  " + arrow + "  "
                        + (dy > 0 ? "\u2193 " : "\u2191 ") + (int) Math.abs(dy)
                        + (dungeon(i).bossDefeated ? "  \u2713" : "");
                arcade.label(g, text, w - 16, ry, 11, argbColor(Dungeon.Theme.values()[i].glow)
                        .deriveColor(0, 1, 3, 1), true, false, false);
                ry += 17;
            }
        }
        if (!coopStatus.isEmpty()) {
            int n = remotes.size() + 1;
            arcade.label(g, coopStatus + (n > 1 ? "  \u00B7  " + n + " players" : "")
                    + (friendlyFire ? "  \u00B7  friendly fire" : ""), w - 16, ry, 11,
                    Color.web("#9AF5CF"), true, false, false);
        }

        // Announcements.
        if (announceTimer > 0 && announcement != null) {
            // Announcements fade in over 0.25 s and out over the last 0.5 s of their 3.2 s.
            double a = Math.max(0, Math.min(1, Math.min(announceTimer * 2, (3.2 - announceTimer) * 4)));
            arcade.label(g, announcement, w / 2, h * 0.3, 22,
                    Color.web("#F4EFEE", a), true, true);
        }

        // Hotbar: nine slots.
        double slot = 40, gap = 4;
        double total = slot * 9 + gap * 8;
        // Whole pixels keep the icons on the grid.
        double hx = Math.round((w - total) / 2), hy = h - slot - 14;
        // Nine 40-pixel slots centred on whole pixels, 14 pixels above the bottom.
        g.setFill(Color.rgb(10, 7, 8, 0.72));
        g.fillRoundRect(hx - 6, hy - 6, total + 12, slot + 12, 14, 14);
        for (int i = 0; i < 9; i++) {
            double x = hx + i * (slot + gap);
            boolean sel = i == selected;
            g.setFill(sel ? Color.rgb(215, 38, 45, 0.28) : Color.rgb(255, 255, 255, 0.05));
            g.fillRoundRect(x, hy, slot, slot, 8, 8);
            if (sel) {
                g.setStroke(Color.web("#E0333A"));
                g.setLineWidth(2);
                g.strokeRoundRect(x + 1, hy + 1, slot - 2, slot - 2, 8, 8);
            }
            if (counts[i] > 0) {
                g.drawImage(Items.icon(ids[i]), x + 4, hy + 4, 32, 32);
                if (counts[i] > 1) {
                    arcade.label(g, String.valueOf(counts[i]), x + slot - 4, hy + slot - 4, 11,
                            Color.web("#F4EFEE"), true, false, true);
                }
            }
            arcade.label(g, String.valueOf(i + 1), x + 4, hy + 11, 9, Color.rgb(255, 240, 240, 0.35), false);
        }
        if (selectedShown > 0 && counts[selected] > 0) { // name of the newly selected item
            double a = Math.min(1, selectedShown * 2);
            arcade.label(g, Items.name(ids[selected]), w / 2, hy - 30, 13,
                    Color.web("#F4EFEE", a), true, true);
            String text = Items.text(ids[selected]);
            if (!text.isEmpty()) {
                arcade.label(g, text, w / 2, hy - 14, 10, Color.web("#C9B9B6", a), true, true);
            }
        }

        // Controls hint, once.
        if (!hintSeen && hintTimer < 14) {
            // The hint fades in over 0.5 s and out over its last second before 14 s.
            double a = Math.min(1, Math.min(hintTimer * 2, 14 - hintTimer));
            arcade.label(g, "A/D move \u00b7 Space jump \u00b7 S drop down \u00b7 Left click mine & fight \u00b7 Right click use / place"
                            + " \u00b7 E inventory \u00b7 Esc menu",
                    w / 2, hy - 50, 11, Color.rgb(244, 239, 238, 0.85 * a), true, true);
        }
    }

    // ====================================================================
    // Persistence
    // ====================================================================

    @Override
    public void save(JsonObject out) {
        // A guest saves their own world, not the host's.
        if (joined && ownWorld != null) {
            // The host's world, dungeons and level are swapped out only while saveInto reads them,
            // then put back. The guest's own world is saved with the player on the surface of
            // column 0, since the guest's position belongs to the host's world.
            World keep = world;
            Dungeon[] keepD = dungeons.clone();
            Level keepLevel = level;
            world = ownWorld;
            System.arraycopy(ownDungeons, 0, dungeons, 0, 3);
            level = world;
            saveInto(out, "world", 0.5, ownWorld.surface(0));
            world = keep;
            System.arraycopy(keepD, 0, dungeons, 0, 3);
            level = keepLevel;
            return;
        }
        saveInto(out, level.id(), px, py);
    }

    private void saveInto(JsonObject out, String levelId, double x, double y) {
        // Version 2; load ignores anything older.
        out.addProperty("v", 2);
        out.addProperty("seed", world.seed);
        out.addProperty("level", levelId);
        out.addProperty("px", x);
        out.addProperty("py", y);
        out.addProperty("rx", returnX);
        out.addProperty("ry", returnY);
        // Health is saved as at least 1 so a save taken while dead doesn't load dead.
        out.addProperty("health", Math.max(1, health));
        out.addProperty("maxHealth", maxHealth);
        out.addProperty("armor", armor);
        out.addProperty("selected", selected);
        out.addProperty("friendlyFire", friendlyFire);
        // The hint counts as seen once it has been on screen long enough.
        out.addProperty("hintSeen", hintSeen || hintTimer > 12);
        JsonArray inv = new JsonArray();
        for (int i = 0; i < SLOTS; i++) {
            inv.add(ids[i]);
            inv.add(counts[i]);
        }
        out.add("inventory", inv);
        out.add("edits", edits(world));
        JsonArray cleared = new JsonArray();
        for (boolean c : world.cleared) {
            cleared.add(c ? 1 : 0);
        }
        out.add("cleared", cleared);
        JsonArray ds = new JsonArray();
        for (int i = 0; i < 3; i++) {
            JsonObject d = new JsonObject();
            if (dungeons[i] != null) {
                d.add("edits", edits(dungeons[i]));
                d.addProperty("boss", dungeons[i].bossDefeated);
            }
            ds.add(d);
        }
        out.add("dungeons", ds);
    }

    /**
     * Rebuilds the world from the seed and saved edits, rebuilds dungeons that had edits, restores
     * the inventory keeping only known item ids, then the player; respawns if the saved spot is
     * blocked.
     */
    @Override
    public void load(JsonObject in) {
        // Saves without a seed or older than version 2 are ignored.
        if (!in.has("seed") || !in.has("v") || in.get("v").getAsInt() < 2) {
            return;
        }
        world = new World(in.get("seed").getAsLong());
        if (in.has("cleared")) {
            JsonArray c = in.getAsJsonArray("cleared");
            for (int i = 0; i < 3; i++) {
                world.cleared[i] = c.get(i).getAsInt() == 1;
            }
        }
        // readEdits treats a missing edits array as empty.
        readEdits(world, in.getAsJsonArray("edits"));
        java.util.Arrays.fill(dungeons, null);
        if (in.has("dungeons")) {
            JsonArray ds = in.getAsJsonArray("dungeons");
            for (int i = 0; i < 3 && i < ds.size(); i++) {
                JsonObject d = ds.get(i).getAsJsonObject();
                if (d.has("edits")) {
                    Dungeon dg = dungeon(i);
                    readEdits(dg, d.getAsJsonArray("edits"));
                    dg.applyEdits();
                    dg.bossDefeated = d.has("boss") && d.get("boss").getAsBoolean();
                }
            }
        }
        sims.clear();
        JsonArray inv = in.getAsJsonArray("inventory");
        java.util.Arrays.fill(ids, 0);
        java.util.Arrays.fill(counts, 0);
        // Stops at 36 slots or the end of the array; unknown ids leave the slot empty.
        for (int i = 0; i < SLOTS && inv != null && i * 2 + 1 < inv.size(); i++) {
            int id = inv.get(i * 2).getAsInt();
            if (Items.known(id)) {
                ids[i] = id;
                counts[i] = inv.get(i * 2 + 1).getAsInt();
            }
        }
        level = levelById(in.has("level") ? in.get("level").getAsString() : "world");
        px = in.get("px").getAsDouble();
        py = in.get("py").getAsDouble();
        returnX = in.has("rx") ? in.get("rx").getAsDouble() : 0;
        returnY = in.has("ry") ? in.get("ry").getAsDouble() : 0;
        maxHealth = in.has("maxHealth") ? in.get("maxHealth").getAsInt() : 10;
        // Loaded health is capped at max health.
        health = in.has("health") ? Math.min(maxHealth, in.get("health").getAsInt()) : maxHealth;
        armor = in.has("armor") ? in.get("armor").getAsInt() : 0;
        selected = in.has("selected") ? in.get("selected").getAsInt() : 0;
        friendlyFire = in.has("friendlyFire") && in.get("friendlyFire").getAsBoolean();
        hintSeen = in.has("hintSeen") && in.get("hintSeen").getAsBoolean();
        // don't start inside blocks
        if (blocked(px, py)) {
            respawn();
        }
        camReady = false;
    }

    @Override
    public void dispose() {
        // Leaves co-op first, which may restore a guest's own world, before clearing caches.
        stopCoop();
        world.clearCache();
        sims.clear();
        floaters.clear();
        remotes.clear();
        pickups.clear();
    }

    // ====================================================================
    // Tour mode: scripted scene setup.
    // ====================================================================

    /** Set up a named scene: a fixed inventory, the player placed at a
     *  suitable spot, and mobs arranged for the shot. */
    void tourSetup(String scene) {
        java.util.Arrays.fill(ids, 0);
        java.util.Arrays.fill(counts, 0);
        // A fixed kit given through give, so stacking rules apply.
        give(98, 1);
        give(108, 1);
        give(117, 1);
        give(11, 24);
        give(6, 37);
        give(73, 40);
        give(80, 3);
        give(67, 4);
        give(77, 1);
        give(78, 1);
        give(39, 1);
        give(83, 2);
        armor = 121;
        maxHealth = 16;
        health = 13;
        floaters.clear();
        hintSeen = true;
        selected = 1;
        front = 0;
        frontTarget = 0;
        camReady = false;
        sims.clear();

        switch (scene) {
            case "cave" -> {
                level = world;
                // The first spot in columns 4 to 399, at least 16 rows under the surface, with two
                // free rows over solid ground, gets tile 11 three columns right and a kind 11 and
                // a kind 1 mob beside the player.
                for (int x = 4; x < 400; x++) {
                    int s = world.surface(x);
                    for (int y = s + 16; y < 124; y++) {
                        if (world.get(x, y) == 0 && world.get(x, y - 1) == 0
                                && Items.solid(world.get(x, y + 1))) {
                            px = x + 0.5;
                            py = y + 1 - 1e-3;
                            world.set(x + 3, y - 1, 11);
                            Sim sim = sim(world);
                            sim.mobs.add(new Actors.Mob(900, 11, x - 2.5, y + 1 - 1e-3));
                            sim.mobs.add(new Actors.Mob(901, 1, x + 4, y - 1.5));
                            return;
                        }
                    }
                }
            }
            case "ash", "frost" -> {
                level = world;
                int want = scene.equals("ash") ? 1 : 2;
                // Steps 7 columns at a time until 30 columns either side share the wanted biome.
                for (int x = 40; x < 6000; x += 7) {
                    if (world.biome(x) == want && world.biome(x + 30) == want
                            && world.biome(x - 30) == want) {
                        px = x + 0.5;
                        py = world.surface(x);
                        while (blocked(px, py)) {
                            py -= 1;
                        }
                        Sim sim = sim(world);
                        int kind = want == 1 ? 2 : 3;
                        sim.mobs.add(new Actors.Mob(902, kind, px + 6,
                                want == 1 ? world.surface((int) px + 6) : py - 3));
                        break;
                    }
                }
            }
            case "village", "outpost" -> {
                level = world;
                int want = scene.equals("village") ? 1 : 2;
                // r visits structures alternating -1, 1, -2, 2 and so on outward.
                for (int r = 1; r < 60; r++) {
                    World.Structure st = world.structureFor(r % 2 == 0 ? r / 2 : -(r / 2) - 1);
                    if (st.type() == want) {
                        // A village puts the player 1.5 tiles left of its second house, or its
                        // only one; an outpost 3.5 tiles left of its start.
                        px = want == 1 ? st.houses().get(Math.min(1, st.houses().size() - 1))[0] - 1.5
                                : st.x0() - 3.5;
                        py = world.surface((int) Math.floor(px));
                        while (blocked(px, py)) {
                            py -= 1;
                        }
                        Sim sim = sim(world);
                        // a second and a half of simulation to settle the locals
                        for (int k = 0; k < 90; k++) {
                            sim.update(1.0 / 60, List.of(new Sim.Target("local", px, py)), true);
                        }
                        if (want == 1) {
                            // Have a chatty villager talking.
                            for (Actors.Mob m : sim.mobs) {
                                if (m.kind == 12 && Math.floorMod(m.id, 3) != 0) {
                                    speak(m);
                                    break;
                                }
                            }
                        }
                        return;
                    }
                }
            }
            case "riddle0", "riddle1", "riddle2" -> {
                // The digit after "riddle" picks the dungeon.
                Dungeon d = dungeon(scene.charAt(6) - '0');
                level = d;
                int[] piece = d.puzzle.get(0);
                px = piece[0] - 2.5;
                py = piece[1] + 1 - 1e-3;
                // Climbs at most 6 rows out of solid tiles.
                for (int up = 0; up < 6 && blocked(px, py); up++) {
                    py -= 1;
                }
                Sim sim = sim(d);
                sim.mobs.removeIf(m -> Math.abs(m.x - px) < 14); // keep the puzzle uninterrupted
                say(d.theme.title + " \u00b7 " + d.riddle.name().toLowerCase());
            }
            case "dungeon", "foundry", "spire" -> {
                Dungeon d = dungeon(scene.equals("dungeon") ? 0 : scene.equals("foundry") ? 1 : 2);
                level = d;
                px = d.startX + 0.5;
                py = d.startY - 0.001;
                sim(d);
            }
            case "boss", "boss1", "boss2" -> {
                int index = scene.equals("boss") ? 0 : scene.equals("boss1") ? 1 : 2;
                Dungeon d = dungeon(index);
                level = d;
                // Each door position is set to its stored tile id.
                for (int[] door : d.doors) {
                    d.set(door[0], door[1], door[2]);
                }
                px = d.bossX - 7;
                py = d.bossY;
                Sim sim = sim(d);
                // Mobs are cleared, then one short update runs with the player as target, after
                // which the boss reference is read.
                sim.mobs.clear();
                sim.update(0.016, List.of(new Sim.Target("local", px, py)), true);
                // Bosses after the first start in phase 2.
                if (index > 0 && sim.boss != null) {
                    sim.boss.phase = 2;
                }
            }
            default -> {
                level = world;
                for (int x = 6; x < 300; x++) {
                    if (world.isTree(x)) {
                        // Places the player 5.5 tiles left of the first tree past column 6, with a
                        // kind 0 mob 8.5 tiles right of the player.
                        px = x - 5.5;
                        py = world.surface((int) Math.floor(px));
                        break;
                    }
                }
                Sim sim = sim(world);
                sim.mobs.add(new Actors.Mob(903, 0, px + 8.5, world.surface((int) Math.floor(px + 8.5))));
            }
        }
    }

    /** Step tour time forward with no rendering. */
    void tourAdvance(double seconds) {
        // Steps the current level's simulation in 1/60 s ticks for the given time, e.g. 1 second
        // is 60 ticks, with the player fixed as target and nothing else moving.
        Sim sim = sims.get(level.id());
        if (sim == null) {
            return;
        }
        for (double s = 0; s < seconds; s += 1.0 / 60) {
            sim.update(1.0 / 60, List.of(new Sim.Target("local", px, py)), true);
        }
    }
}
