/*
 * Advances one level's mobs and projectiles through update. On the authoritative side each tick
 * runs projectiles, dungeon traps, crumbling floors, the door and boss trigger, wilderness
 * spawning and structure peopling, and then each mob's behaviour routine in list order. On the
 * other side it moves projectiles, eases mobs toward their m.nx/m.ny values and ticks their
 * timers. All routines read and edit the shared mobs and projectiles lists, and new mobs take ids
 * from one counter. Sound, particles, tile edits and notices go out through the Host, and every
 * projectile enters through fire so the host hears of it. Damage runs through hit, which applies
 * boss shields, phase changes and death.
 */
package net.bravovan.launcher.sandbox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.SplittableRandom;

/**
 * Simulation for one sandbox level — free wilderness or a dungeon chamber. Integrates
 * mob physics and the per-type AI behaviours, fires and moves projectiles, runs the
 * dungeon set pieces (traps, crumbling floors, the sealed door, the boss fight),
 * applies damage and drives spawning. Non-authoritative updates only smooth mobs
 * toward their snapshot positions.
 */
final class Sim {

    /** Where the Sim asks its host to make noise, particles or words. */
    interface Host {
        void sound(String name, double x, double y);
        /** Emit a burst of particles. */
        void burst(double x, double y, int color, int count);
        /** Shake the screen/players near a point. */
        void shake(double amount, double x, double y);
        /** Place or clear a tile in a level. */
        void tile(Level level, int x, int y, int id);
        /** A projectile was just spawned. */
        void fired(Sim sim, Actors.Proj proj);
        /** A mob died. */
        void killed(Sim sim, Actors.Mob mob, String killer);
        /** The boss was defeated. */
        void bossDown(Sim sim, Actors.Mob mob, String killer);
        /** An important line for the whole level. */
        void announce(String message);
        /** A small floating line of text in the world. */
        void text(double x, double y, String message);
        /** Whether the wandering trader may appear. */
        default boolean traderUnlocked() {
            return true;
        }
    }

    /**
     * A point to chase or aim at. The code treats y as the feet line: it aims one block above it
     * (t.y() - 1) and tests the tile just below it for crumbling floors.
     */
    record Target(String who, double x, double y) {
    }

    final Level level;
    final World world;
    final Dungeon dungeon;
    /**
     * Every live mob, bosses, crystals and minions included. AI routines append to it during the
     * update loop and hit removes from it, so loops over it either run by index or stop right
     * after a removal.
     */
    final List<Actors.Mob> mobs = new ArrayList<>();
    /**
     * Live projectiles. fire is the only place that adds to it, and updateProjectiles drops
     * entries on expiry or impact.
     */
    final List<Actors.Proj> projectiles = new ArrayList<>();

    private final Host host;
    /**
     * Drives AI timing and spawn choices. Structure peopling uses its own java.util.Random seeded
     * per structure instead.
     */
    private final SplittableRandom random = new SplittableRandom();
    /**
     * Next mob id, shared by populate, spawning, peopling, bosses, crystals and minions; find
     * looks mobs up by it.
     */
    private int nextId = 1;
    /**
     * Seconds until the next wilderness spawn roll. It starts at 5, so the first roll comes 5 s
     * in, and is then reset to 7–13 s.
     */
    private double spawnTimer = 5;
    /**
     * Seconds of authoritative updates that had at least one target; traps derive their firing
     * phase from it.
     */
    private double trapClock;
    /**
     * An entry's timer first counts the 0.55 s before the tile falls (phase 0), then the 4 s
     * before it returns (phase 1). crumbling reads only phase-0 entries.
     */
    private final List<double[]> crumbles = new ArrayList<>(); // x, y, timer, phase
    /**
     * The live dungeon boss. updateDungeon sets it when a target enters the arena and hit clears
     * it on the boss's death; while it is non-null no second boss is made.
     */
    Actors.Mob boss;
    /**
     * Keeps the boss title announcement to once per Sim, even if a boss is created again.
     */
    private boolean bossIntroduced;

    Sim(Level level, World world, Host host) {
        this.level = level;
        this.world = world;
        // populate, updateTraps, updateDungeon and spawnCrystals return early when this is null,
        // while spawn and peopleStructures return early when it is not.
        this.dungeon = level instanceof Dungeon d ? d : null;
        this.host = host;
    }

    /** Place a dungeon's guardians at population time (the generator's spawn list). */
    void populate() {
        if (dungeon == null) return;
        // Rows are dungeon.index and columns the spawn tier, so dungeon 1 places kind 9 for tier 0
        // and kind 6 for tier 1.
        int[][] kinds = {{10, 5}, {9, 6}, {8, 7}};
        for (int[] s : dungeon.spawns) {
            // A dungeon.index above 2 or a tier above 1 would throw ArrayIndexOutOfBoundsException
            // here.
            int kind = kinds[dungeon.index][s[2]];
            // x, y, tier — flyers start two blocks higher.
            Actors.Mob mob = new Actors.Mob(nextId++, kind, s[0] + 0.5,
                    s[1] - (stats(kind)[4] == 1 ? 2 : 0) - 0.001);
            mobs.add(mob);
        }
    }

    private static int[] stats(int kind) { return Actors.stats(kind); }

    /**
     * Linear scan by id; returns null when no live mob carries it.
     */
    Actors.Mob find(int id) {
        for (Actors.Mob m : mobs) if (m.id == id) return m;
        return null;
    }

    // --- the per-tick update ----------------------------------------------

    void update(double dt, List<Target> targets, boolean authoritative) {
        // Projectiles move on both sides, but only the authoritative side lets player shots damage
        // mobs.
        updateProjectiles(dt, authoritative);
        if (!authoritative) {
            // Clients chase server snapshots: smooth mobs instead of AI.
            for (Actors.Mob m : mobs) {
                // Frame-rate-independent easing: at dt = 1/60, k = 1 − e^(−0.2) ≈ 0.18, so each
                // update closes about 18% of the gap to the snapshot position.
                double k = 1 - Math.exp(-dt * 12);
                // vx is estimated from the gap before this update's move, scaled by 0.2, not
                // simulated: a 0.5-block gap at dt = 0.02 gives 0.5 / 0.02 × 0.2 = 5. The max
                // keeps dt = 0 from dividing by zero.
                m.vx = (m.nx - m.x) / Math.max(dt, 0.001) * 0.2;
                m.x += (m.nx - m.x) * k;
                m.y += (m.ny - m.y) * k;
                m.anim += dt;
                m.hurt -= dt;
                m.tele -= dt;
            }
            return;
        }
        // With no targets nothing below runs: no traps, no spawning, and mobs freeze without their
        // timers ticking. It also guarantees nearest gets a non-empty list.
        if (targets.isEmpty()) return;
        // trapClock advances only here, so trap phases pause whenever there are no targets.
        trapClock += dt;
        updateTraps(targets);
        updateCrumbles(dt, targets);
        updateDungeon(targets);
        spawn(dt, targets);
        peopleStructures(dt, targets);

        // By index: boss() adds skeletons, crystals and minions to mobs during this loop.
        for (int i = 0; i < mobs.size(); i++) {
            Actors.Mob m = mobs.get(i);
            m.anim += dt;
            m.hurt -= dt;
            m.tele -= dt;
            m.life -= dt;
            // Each mob reacts to its nearest target by straight-line distance, but the despawn
            // test below uses only the horizontal gap to that target.
            Target t = nearest(targets, m.x, m.y);
            double dist = Math.abs(t.x() - m.x);
            // Settled people get a wider despawn radius.
            boolean settled = !Double.isNaN(m.home);
            // Distance despawning applies only outside dungeons and never to a boss. Falling more
            // than 4 rows below the level, or running out of life, removes a mob anywhere. An
            // unsettled mob 60 blocks from its target goes, while a settled one at the same gap
            // stays until 95.
            if ((dungeon == null && ((settled ? dist > 95 : dist > 56) && !m.boss()))
                    || m.y > level.height() + 4 || m.life <= 0) {
                // homeStructureX holds the structure's x0. The cast boxes it to an Integer that
                // matches the key peopleStructures added, so the structure can be peopled again
                // when a player returns.
                if (settled) peopled.remove((int) m.homeStructureX);
                // Decrementing i keeps the loop on the mob that slid into this slot.
                mobs.remove(i--);
                continue;
            }
            // Set before the behaviour runs. wander overrides it while moving, and walk and the
            // warden charge take their direction from it.
            m.facing = t.x() >= m.x ? 1 : -1;
            // behaviour() picks the routine. Behaviour 3 and any unlisted value fall to
            // standStill, which still applies gravity.
            switch (m.behaviour()) {
                case 0 -> hop(m, t, dt);
                case 1 -> fly(m, t, dt);
                case 2 -> walk(m, t, dt);
                case 4 -> boss(m, t, dt);
                case 5 -> wander(m, t, dt);
                // Behaviour 6 skips physics: vx is zeroed, x is left alone, and y is rewritten
                // each tick as m.ny plus a ±0.3 sine whose phase the id offsets.
                case 6 -> { m.vx = 0; m.y = m.ny + Math.sin(m.anim * 1.8 + m.id) * 0.3; }
                default -> standStill(m, dt);
            }
        }
    }

    /**
     * Returns the closest target in straight-line distance, and ties keep the earlier one. The
     * list must not be empty, because get(0) seeds the result.
     */
    private Target nearest(List<Target> targets, double x, double y) {
        Target best = targets.get(0);
        double bestD = Double.MAX_VALUE;
        for (Target t : targets) {
            double d = Math.hypot(t.x() - x, t.y() - y);
            if (d < bestD) { bestD = d; best = t; }
        }
        return best;
    }

    // --- collision & physics ----------------------------------------------

    boolean solid(int x, int y) {
        return Items.solid(level.get(x, y));
    }

    private boolean boxHits(double x0, double y0, double x1, double y1) {
        // Tests every tile the box overlaps. The −1e-6 on the far edges stops a box that ends
        // exactly on a tile boundary from testing the next tile: x0 = 0.5, x1 = 2.0 checks columns
        // 0 and 1 only.
        for (int x = (int) Math.floor(x0); x <= (int) Math.floor(x1 - 1e-6); x++)
            for (int y = (int) Math.floor(y0); y <= (int) Math.floor(y1 - 1e-6); y++)
                if (solid(x, y)) return true;
        return false;
    }

    /**
     * The body box spans halfW to either side of x and reaches tall up from the feet line; mob y
     * is kept at the feet.
     */
    private boolean blocked(Actors.Mob m, double x, double feet) {
        return boxHits(x - m.halfW(), feet - m.tall(), x + m.halfW(), feet);
    }

    /**
     * Simple physics: gravity, ground collision with one-block step-up for walkers, and
     * soft-platform support.
     */
    private void physics(Actors.Mob m, double dt) {
        // Gravity adds 34 blocks/s² to vy, capped at a fall speed of 26. y grows downward, so
        // positive vy falls.
        m.vy = Math.min(26, m.vy + 34 * dt);

        double nx = m.x + m.vx * dt;
        // The horizontal move comes first. In clear space the mob moves. A grounded behaviour-2
        // walker that is blocked tries the same spot 1.05 higher and climbs if it is free.
        // Anything else stops and bumps blockedSteps.
        if (!blocked(m, nx, m.y)) {
            m.x = nx;
        } else if (m.onGround && m.behaviour() == 2 && !blocked(m, nx, m.y - 1.05)) {
            m.y -= 1.05; // step up
            m.x = nx;
        } else {
            m.vx = 0;
            // blockedSteps counts blocked steps. walk and wander jump when it is positive, the warden
            // charge reads it as a wall hit, and endMove clears it.
            m.blockedSteps += 1; // blocked counter: walkers jump on it, warden charges stop on it
        }

        double before = m.y;
        double ny = m.y + m.vy * dt;
        // Landing on soft platforms while falling.
        boolean landedOnPlatform = false;
        // Soft platforms (tile 19) catch only a falling mob. The mob must enter a new row this
        // tick or start exactly on a row boundary, with its feet at or above the row top. A mob
        // whose feet are already below the platform top passes through.
        if (m.vy > 0) {
            int row = (int) Math.floor(ny);
            if (row > (int) Math.floor(before - 1e-6) || Math.floor(before) == before) {
                for (int x = (int) Math.floor(m.x - m.halfW());
                        x <= (int) Math.floor(m.x + m.halfW() - 1e-6); x++)
                    if (level.get(x, row) == 19 && before <= row + 0.001) landedOnPlatform = true;
            }
            if (landedOnPlatform) {
                // Snapping just under the row boundary leaves the feet resting on the platform.
                // The return skips the solid-tile pass.
                m.y = row - 0.0001;
                m.vy = 0;
                m.onGround = true;
                return;
            }
        }
        // On landing, the feet snap to 0.0001 above the tile row. The next blocked test drops the
        // last 1e-6, so it does not count that row. Hitting a ceiling just zeroes vy.
        if (!blocked(m, m.x, ny)) {
            m.y = ny;
            m.onGround = false;
        } else {
            if (m.vy > 0) { m.y = Math.floor(ny) - 0.0001; m.onGround = true; }
            m.vy = 0;
        }
    }

    // --- per-type AI --------------------------------------------------------

    private void hop(Actors.Mob m, Target t, double dt) {
        // Hoppers act only on the ground; in the air they keep their velocity and only physics
        // runs.
        if (m.onGround) {
            // Ground friction multiplies vx by 0.0005^dt, which leaves 0.05% after one second and
            // about 88% after 1/60 s.
            m.vx *= Math.pow(0.0005, dt);
            m.timer -= dt;
            if (m.timer <= 0) {
                // The next hop comes 0.8–1.9 s later. Hops chase within 22 blocks horizontally and
                // pick a random direction beyond that.
                m.timer = 0.8 + random.nextDouble() * 1.1;
                boolean chase = Math.abs(t.x() - m.x) < 22;
                // Jump speed is 8.5–12 upward, and kind 9 gets another 1.5.
                m.vy = -8.5 - random.nextDouble() * 3.5 - (m.kind == 9 ? 1.5 : 0);
                m.vx = (chase ? m.facing : (random.nextBoolean() ? 1 : -1))
                        * (m.speed() * 0.8 + random.nextDouble() * 1.4);
                m.onGround = false;
                host.sound("hop", m.x, m.y);
            }
        }
        physics(m, dt);
    }

    private void walk(Actors.Mob m, Target t, double dt) {
        double dx = t.x() - m.x;
        // The default is to walk toward the target at full speed. The checks below replace want in
        // order, so the later homeward and give-up rules beat the earlier ones.
        double want = m.facing * m.speed();
        // Marauders stand off and shoot instead of charging.
        if (m.kind == 5) {
            double d = Math.abs(dx);
            // Marauders keep a 5–9 block band: closer than 5 they back off, beyond 9 they close
            // in, and inside it they stop. They fire at most once per 1.8–2.8 s, only within 16
            // blocks, using projectile kind 0 at speed 13 for 2 damage.
            want = d < 5 ? -m.facing * m.speed() : d > 9 ? m.facing * m.speed() : 0;
            m.timer -= dt;
            if (m.timer <= 0 && d < 16) {
                m.timer = 1.8 + random.nextDouble();
                shootAt(m, t, 0, 13, 2);
            }
        }
        // Marksmen skirmish too: back off when close, shoot from range.
        if (m.kind == 14) {
            double d = Math.abs(dx);
            // Marksmen use a 6–11 band, a range of 17 and a 1.6–2.6 s reload, shooting at speed
            // 15.
            want = d < 6 ? -m.facing * m.speed() : d > 11 ? m.facing * m.speed() : 0;
            m.timer -= dt;
            if (m.timer <= 0 && d < 17) {
                m.timer = 1.6 + random.nextDouble();
                shootAt(m, t, 0, 15, 2);
            }
        }
        // Villagers return home when the player wanders far.
        if (!Double.isNaN(m.home) && Math.abs(dx) > 26) want = Math.signum(m.home - m.x) * m.speed() * (Math.abs(m.home - m.x) > 2 ? 1 : 0);
        // Endermen teleport short distances when the player is close.
        if (m.kind == 7) {
            m.timer -= dt;
            if (m.timer <= 0 && Math.abs(dx) < 18) {
                m.timer = 4.0 + random.nextDouble() * 2;
                double tx = t.x() - Math.signum(dx) * 2.5;
                // The spot is 2.5 blocks on the near side of the target at its feet height. It is
                // used only if the body fits there and something solid lies within 0.2 below it.
                // The timer resets to 4–6 s whenever the target is within 18, even when the spot
                // fails.
                if (!blocked(m, tx, t.y()) && blocked(m, tx, t.y() + 0.2)) {
                    host.burst(m.x, m.y - m.tall() / 2, 0xFF6E3FD0, 12);
                    m.x = tx;
                    m.y = t.y();
                    m.tele = 0.35;
                    host.sound("teleport", m.x, m.y);
                    host.burst(m.x, m.y - m.tall() / 2, 0xFFB48CFF, 12);
                }
            }
        }
        // Beyond 30 blocks the mob stands still. This overrides even the homeward pull of settled
        // mobs, which applies past 26 blocks and stops within 2 blocks of home.
        if (Math.abs(dx) > 30) want = 0; // give up
        // vx eases toward want at rate 8 per second and closes the whole gap in one step when dt ≥
        // 1/8.
        m.vx += (want - m.vx) * Math.min(1, dt * 8);
        // A blocked step on the ground becomes a jump at speed 11, which rises about 11² / (2 ×
        // 34) ≈ 1.8 blocks.
        if (m.onGround && m.blockedSteps > 0) { m.vy = -11; m.onGround = false; m.blockedSteps = 0; }
        physics(m, dt);
    }

    private void fly(Actors.Mob m, Target t, double dt) {
        // The aim point sways ±2.5 blocks sideways and ±1.2 vertically around a spot 1.8 above the
        // target's feet (4.3 for phantoms). The id shifts the phase so that flyers spread out.
        double tx = t.x() + Math.sin(m.anim * 1.3 + m.id) * 2.5;
        double ty = t.y() - 1.8 + Math.sin(m.anim * 2.1 + m.id) * 1.2
                - (m.kind == 6 ? 2.5 : 0); // phantoms hover above you
        double max = m.speed();
        // Acceleration is a fixed 9 blocks/s² toward the aim point. Horizontal speed is capped at
        // speed() and vertical speed at 80% of it.
        m.vx = clamp(m.vx + Math.signum(tx - m.x) * 9 * dt, -max, max);
        m.vy = clamp(m.vy + Math.signum(ty - m.y) * 9 * dt, -max * 0.8, max * 0.8);
        double nx = m.x + m.vx * dt;
        double ny = m.y + m.vy * dt;
        // Flyers bounce: a solid tile in the way reverses that velocity component, and the move
        // along it is skipped this tick.
        if (solid((int) Math.floor(nx), (int) Math.floor(m.y - 0.2))) m.vx = -m.vx;
        else m.x = nx;
        if (solid((int) Math.floor(m.x), (int) Math.floor(ny - 0.2))
                || solid((int) Math.floor(m.x), (int) Math.floor(ny))) m.vy = -m.vy;
        else m.y = ny;
        // Phantoms shoot fireballs; blazes shoot homing orbs.
        m.timer -= dt;
        // Shooting shares m.timer, which ticks down every update even out of range, so a flyer
        // that enters range with an expired timer fires at once.
        double d = Math.hypot(t.x() - m.x, t.y() - m.y);
        if (m.kind == 6 && m.timer <= 0 && d < 14) {
            m.timer = 2.2 + random.nextDouble();
            shootAt(m, t, 1, 9, 2);
        } else if (m.kind == 8 && m.timer <= 0 && d < 12) {
            m.timer = 3.0 + random.nextDouble();
            shootAt(m, t, 2, 4.5, 2).homing = true;
        } else if (m.kind == 1 && random.nextDouble() < dt * 0.3 && d < 10) {
            host.sound("bat", m.x, m.y);
        }
    }

    private void wander(Actors.Mob m, Target t, double dt) {
        // Within 3.5 blocks the wanderer stops and keeps facing the target; farther out it roams.
        double d = Math.hypot(t.x() - m.x, t.y() - m.y);
        if (d < 3.5) {
            m.vx += (0 - m.vx) * Math.min(1, dt * 10); // stand and "talk"
        } else {
            m.timer -= dt;
            if (m.timer <= 0) {
                // Every 2–6 s a new goal is drawn within 9 blocks either side of home, or of the
                // current x when the mob is unsettled. There is a 35% chance of standing instead.
                m.timer = 2.0 + random.nextDouble() * 4;
                double home = Double.isNaN(m.home) ? m.x : m.home;
                m.moveT = home + (random.nextDouble() - 0.5) * 18;
                m.move = random.nextDouble() < 0.35 ? 0 : 1;
            }
            // move 1 walks toward moveT and stops within half a block of it; move 0 stands.
            double want = m.move == 1 && Math.abs(m.moveT - m.x) > 0.5
                    ? Math.signum(m.moveT - m.x) * m.speed() : 0;
            m.vx += (want - m.vx) * Math.min(1, dt * 6);
            // While moving, facing follows motion, replacing the face-the-target rule from update.
            if (Math.abs(m.vx) > 0.1) m.facing = m.vx > 0 ? 1 : -1;
        }
        // This is the same wall hop as in walk, but lower, at speed 10.
        if (m.onGround && m.blockedSteps > 0) { m.vy = -10; m.onGround = false; m.blockedSteps = 0; }
        physics(m, dt);
    }

    // --- people ------------------------------------------------------------

    /**
     * Populate villages and outposts when they come near a player:
     * villagers roam between houses, outpost raiders patrol and shoot.
     */
    private final Set<Integer> peopled = new HashSet<>();
    private double peopleClock;
    private void peopleStructures(double dt, List<Target> targets) {
        // Peopling runs at most once a second and never inside dungeons.
        if ((peopleClock -= dt) > 0 || dungeon != null) return;
        peopleClock = 1.0;
        for (Target t : targets) {
            for (World.Structure s : world.structuresNear(t.x(), 40)) {
                // peopled is keyed by the structure's x0, so a structure is filled again only
                // after a despawning settled mob from it frees the key.
                if (!peopled.add(s.x0())) continue;
                // Seeding from the structure makes its draws repeat each time it is filled.
                Random r = new Random(s.seed());
                int ground = s.ground();
                if (s.type() == 1) {
                    // Villages get one villager per house and at least two; extra villagers cycle
                    // over the houses, so a single house gets both.
                    int n = Math.max(2, s.houses().size());
                    for (int i = 0; i < n; i++) {
                        // The villager stands at h[0] + h[1] / 2 + 0.5, and that x becomes the
                        // home it returns to.
                        int[] h = s.houses().get(i % Math.max(1, s.houses().size()));
                        Actors.Mob v = new Actors.Mob(nextId++, 12,
                                h[0] + h[1] / 2.0 + 0.5, ground - 0.001);
                        v.home = v.x;
                        v.homeStructureX = s.x0();
                        v.facing = r.nextBoolean() ? 1 : -1;
                        mobs.add(v);
                    }
                } else {
                    // Outposts get 3–5 raiders spread over the structure's width minus 4 blocks at
                    // each end. Every third raider is kind 14 and the rest are kind 13, so three
                    // raiders come out as 13, 13, 14, all homed on the structure centre.
                    int n = 3 + r.nextInt(3);
                    for (int i = 0; i < n; i++) {
                        int kind = i % 3 == 2 ? 14 : 13;
                        double x = s.x0() + 4 + r.nextDouble() * (s.width() - 8);
                        Actors.Mob b = new Actors.Mob(nextId++, kind, x, ground - 0.001);
                        b.home = s.centre();
                        b.homeStructureX = s.x0();
                        mobs.add(b);
                    }
                    // An outpost sentry up on the watchtower ledge.
                    Actors.Mob sentry = new Actors.Mob(nextId++, 14, s.centre(), ground - 8 - 0.001);
                    sentry.home = s.centre();
                    sentry.homeStructureX = s.x0();
                    mobs.add(sentry);
                }
            }
        }
    }

    private void standStill(Actors.Mob m, double dt) {
        m.vx = 0;
        physics(m, dt);
    }

    /**
     * Fires from 65% of the mob's height at the point one block above the target's feet.
     */
    private Actors.Proj shootAt(Actors.Mob m, Target t, int kind, double speed, int damage) {
        double sx = m.x;
        double sy = m.y - m.tall() * 0.65;
        double dx = t.x() - sx;
        double dy = t.y() - 1.0 - sy;
        // The 0.01 floor keeps a target sitting on the shooter from causing a divide by zero.
        double len = Math.max(0.01, Math.hypot(dx, dy));
        double vx = dx / len * speed, vy = dy / len * speed;
        // Arrows (kind 0) and fireballs (kind 1) get extra lift for each block of horizontal gap,
        // 0.12 and 0.55 respectively: a fireball aimed 10 blocks away gets 5.5 more upward speed.
        if (kind == 1 || kind == 0) vy -= Math.abs(dx) * (kind == 1 ? 0.55 : 0.12);
        Actors.Proj p = new Actors.Proj(kind, sx, sy, vx, vy, damage, true);
        fire(p);
        host.sound(kind == 0 ? "bow" : kind == 1 ? "fire" : "orb", sx, sy);
        return p;
    }

    /**
     * This is the one entry point for projectiles; host.fired hears of each one, whether the Sim
     * made it or a caller passed it in.
     */
    void fire(Actors.Proj p) {
        projectiles.add(p);
        host.fired(this, p);
    }

    // --- projectiles ---------------------------------------------------------

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private void updateProjectiles(double dt, boolean authoritative) {
        Iterator<Actors.Proj> it = projectiles.iterator();
        while (it.hasNext()) {
            Actors.Proj p = it.next();
            p.age += dt;
            p.life -= dt;
            // Homing projectiles are not steered here.
            if (p.homing && !mobs.isEmpty()) {
            }
            // Each projectile's own gravity applies; crypt trap arrows have it zeroed.
            p.vy += p.gravity * dt;
            p.x += p.vx * dt;
            p.y += p.vy * dt;

            boolean dead = p.life <= 0;
            // Terrain rules depend on kind. Kind 4 tests a point 0.4 ahead and half a block up.
            // Kind 6 ignores terrain and ends only when its life runs out. Kind 2 passes through
            // tiles for its first 0.3 s. Every other kind dies on entering a solid tile, and
            // fireballs burst when they do.
            if (p.kind == 4) {
                if (solid((int) Math.floor(p.x + Math.signum(p.vx) * 0.4),
                        (int) Math.floor(p.y - 0.5))) dead = true;
            } else if (p.kind != 6 && p.kind != 2
                    && solid((int) Math.floor(p.x), (int) Math.floor(p.y))) {
                dead = true;
                if (p.kind == 1) host.burst(p.x, p.y, 0xFFFF8A2E, 8);
            } else if (p.kind == 2 && solid((int) Math.floor(p.x), (int) Math.floor(p.y)) && p.age > 0.3) dead = true;

            // Player projectiles hit the first hostile mob they overlap.
            if (!dead && !p.hostile && authoritative) {
                // Only non-hostile projectiles reach this scan, and only on the authoritative
                // side. The first non-friendly mob in list order whose box holds the projectile's
                // point takes the hit.
                for (Actors.Mob m : mobs) {
                    if (m.friendly()) continue;
                    if (Math.abs(m.x - p.x) < m.halfW() + 0.2
                            && p.y > m.y - m.tall() && p.y < m.y + 0.1) {
                        hit(m, p.damage, Math.signum(p.vx), "arrow");
                        dead = true;
                        // hit may remove m from mobs, so the loop has to end here instead of
                        // continuing the for-each.
                        break;
                    }
                }
            }
            if (dead) it.remove();
        }
    }

    /** Apply damage to a mob, with knockback, boss phase handling and death. */
    void hit(Actors.Mob m, int damage, double dir, String killer) {
        // Friendly and already-dead mobs take nothing.
        if (m.friendly() || m.hp <= 0) return;
        if (m.boss() && m.move == -1) return; // bosses are immune while roaring
        // Dungeon boss windows and shields reward the right approach.
        if (m.kind == 20) { // warden: armoured in front, exposed while stunned
            // dir is the push direction (the sign of the shot's vx). A shot travelling left (dir
            // −1) strikes a warden facing right (+1) in the front.
            boolean front = m.facing == -(int) Math.signum(dir);
            if (m.move == 12) { damage *= 2; host.text(m.x, m.y - m.tall(), "EXPOSED"); }
            else if (front) { damage = Math.max(1, (int) Math.round(damage * 0.3));
                host.text(m.x, m.y - m.tall(), "CLANK");
                host.burst(m.x - dir * 0.8, m.y - m.tall() * 0.6, 0xFFFFE08A, 6);
                host.sound("clank", m.x, m.y); }
        } else if (m.kind == 21) { // golem: bonus on the exposed core
            // While vent is open the golem takes 150%, rounded (3 becomes 5, since Math.round(4.5)
            // is 5). Otherwise it takes 20%, with a minimum of 1.
            if (m.vent > 0) { damage = (int) Math.round(damage * 1.5);
                host.text(m.x, m.y - m.tall(), "CORE HIT"); }
            else { damage = Math.max(1, (int) Math.round(damage * 0.2));
                host.text(m.x, m.y - m.tall(), "TOO HOT");
                host.burst(m.x, m.y - m.tall() * 0.5, 0xFFFF8A2E, 5);
                host.sound("clank", m.x, m.y); }
        } else if (m.kind == 22 && crystalsAlive() > 0) {
            // The herald takes no damage at all while any crystal lives.
            host.text(m.x, m.y - m.tall(), "SHIELDED");
            host.burst(m.x, m.y - m.tall() * 0.5, 0xFFB48CFF, 6);
            host.sound("clank", m.x, m.y);
            return;
        }
        // Shattering a crystal starts the countdown until new crystals appear.
        if (m.kind == 15 && m.hp - damage <= 0) {
            host.sound("shatter", m.x, m.y);
            host.shake(6, m.x, m.y);
            // Each crystal kill resets the countdown, so the last kill of a set decides it: 7 s in
            // phase two, 8 s otherwise. boss() runs the countdown down only once no crystals
            // remain.
            crystalTimer = boss != null && boss.phase > 1 ? 7 : 8;
        }
        m.hp -= damage;
        m.hurt = 0.18;
        // Knockback for non-bosses is 7 sideways along dir and 5 upward.
        if (!m.boss()) { // bosses don't flinch
            m.vx = dir * 7;
            m.vy = -5;
            m.onGround = false;
        }
        host.sound("hit", m.x, m.y);
        // A dying boss clears the boss field and goes to bossDown without the generic death burst
        // and sound; other mobs go to killed.
        if (m.hp <= 0) {
            mobs.remove(m);
            if (m.boss()) {
                boss = null;
                host.bossDown(this, m, killer);
            } else {
                host.sound("mobdie", m.x, m.y);
                host.burst(m.x, m.y - m.tall() / 2, color(m.kind), 16);
                host.killed(this, m, killer);
            }
            return;
        }
        // Phase two starts on the first hit the boss survives that leaves hp under half of maxHp.
        // A killing blow skips it because of the return above.
        if (m.boss() && m.phase == 1 && m.hp < m.maxHp / 2) {
            m.phase = 2;
            m.move = -1; // brief rage roar before phase-two attacks begin
            m.moveT = 0;
            host.sound("roar", m.x, m.y);
            host.shake(14, m.x, m.y);
            host.announce(Actors.name(m.kind) + " is enraged!");
        }
    }

    /**
     * Gives the death-burst colour for a mob kind; kinds not listed share the default.
     */
    static int color(int kind) {
        return switch (kind) {
            case 1 -> 0xFF3A2A40;
            case 2 -> 0xFFC9A46A;
            case 3 -> 0xFFB8E4FF;
            case 4 -> 0xFF5E6E4A;
            case 5, 10 -> 0xFFE8DEC8;
            case 6, 9 -> 0xFFFF6A2A;
            case 7, 8 -> 0xFF8A5AE0;
            default -> 0xFFD7262D;
        };
    }

    // --- spawning ------------------------------------------------------------

    /** Spawn a limited number of monsters near players. */
    private void spawn(double dt, List<Target> targets) {
        // Wilderness only; a roll happens every 7–13 s.
        if ((spawnTimer -= dt) > 0 || dungeon != null) return;
        spawnTimer = 7 + random.nextDouble() * 6;
        // The cap is one plus the number of targets, and it counts every non-friendly mob, outpost
        // raiders included. Even under the cap, 30% of rolls spawn nothing.
        long hostile = mobs.stream().filter(m -> !m.friendly()).count();
        int cap = 1 + targets.size();
        if (hostile >= cap || random.nextDouble() < 0.3) return;

        Target t = targets.get(random.nextInt(targets.size()));
        int surface = world.surface((int) Math.floor(t.x()));
        // The chosen target counts as underground when it is more than 6 rows below the surface at
        // its column; depth is that gap truncated to whole rows.
        boolean underground = t.y() > surface + 6;
        int depth = (int) (t.y() - surface);

        // Candidate column a little off-screen.
        for (int attempt = 0; attempt < 14; attempt++) {
            int side = random.nextBoolean() ? 1 : -1;
            // Up to 14 columns are tried, each 15–25 blocks off to a random side. The first that
            // passes its checks gets one mob, and the method returns.
            int x = (int) Math.floor(t.x() + side * (15 + random.nextDouble() * 10));
            if (underground) {
                // The row is drawn from 6 above to 4 below the target. It needs two stacked empty
                // tiles and must lie more than 4 rows below that column's surface.
                int y = (int) Math.floor(t.y() - 6 + random.nextDouble() * 10);
                if (level.get(x, y) != 0 || level.get(x, y - 1) != 0) continue;
                if (y <= world.surface(x) + 4) continue;
                boolean ground = solid(x, y + 1);
                // Deep underground: a rare wandering trader.
                if (ground && depth > 10 && random.nextDouble() < 0.07
                        && host.traderUnlocked()
                        && mobs.stream().noneMatch(Actors.Mob::friendly)) {
                    // A trader needs ground, depth over 10, a 7% roll, the host's permission and
                    // no friendly mob already present, and it lasts 120 s.
                    Actors.Mob trader = new Actors.Mob(nextId++, 11, x + 0.5, y + 1 - 0.001);
                    trader.life = 120;
                    mobs.add(trader);
                    host.announce("You hear someone humming in the dark...");
                    return;
                }
                int kind = 1;
                if (ground) {
                    // One roll picks the kind through progression gates. With all three cleared
                    // and depth over 40: r < 0.25 gives 7, 0.25–0.4 gives 9, 0.4–0.5 gives 5,
                    // 0.5–0.65 gives 0, and the rest keep 1. Without ground, the spot gets kind 1,
                    // or kind 8 a quarter of the time once cleared[2] is set.
                    double r = random.nextDouble();
                    if (world.cleared[2] && depth > 40 && r < 0.25) kind = 7;
                    else if (world.cleared[1] && depth > 30 && r < 0.4) kind = 9;
                    else if (world.cleared[0] && r < 0.5) kind = 5;
                    else if (r < 0.65) kind = 0;
                } else if (world.cleared[2] && random.nextDouble() < 0.25) {
                    kind = 8;
                }
                // Grounded mobs stand on the tile below; airborne ones are placed 0.8 into the
                // open row.
                mobs.add(new Actors.Mob(nextId++, kind, x + 0.5, ground ? y + 1 - 0.001 : y + 0.8));
                return;
            } else {
                // Surface: find ground at this column.
                int y = 1;
                while (y < 127 && !solid(x, y)) y++;
                // The first solid tile from row 1 down to 127 counts as ground. It must lie within
                // 14 rows of the target's feet and have air above it.
                if (Math.abs(y - t.y()) > 14 || level.get(x, y - 1) != 0) continue;
                World.Structure st = world.structureAt(x);
                if (st != null && st.type() == 1) continue; // no mobs in villages
                int biome = world.biome(x);
                double r = random.nextDouble();
                // Biome sets the base kind, and the same single roll can then upgrade it in order:
                // 7 under 0.2 after cleared[2], 6 under 0.4 after cleared[1], and 4 under 0.6
                // after cleared[0].
                int kind = biome == 1 ? 2 : biome == 2 ? 3 : 0;
                if (world.cleared[2] && r < 0.2) kind = 7; // enderman
                else if (world.cleared[1] && r < 0.4) kind = 6; // phantom
                else if (world.cleared[0] && r < 0.6) kind = 4; // mole
                // Flyers start 3 blocks above the ground.
                boolean flying = stats(kind)[4] == 1;
                mobs.add(new Actors.Mob(nextId++, kind, x + 0.5, flying ? y - 3 : y - 0.001));
                return;
            }
        }
    }

    // --- dungeon set pieces --------------------------------------------------

    /** Dungeon traps fire on a staggered schedule when a target is within range. */
    private void updateTraps(List<Target> targets) {
        if (dungeon == null) return;
        for (int i = 0; i < dungeon.traps.size(); i++) {
            int[] trap = dungeon.traps.get(i);
            double period = 2.4;
            // Every trap runs on a 2.4 s cycle, with trap i offset by i × 0.37 s so neighbouring
            // traps fire in turn.
            double phase = (trapClock + i * 0.37) % period;
            // A trap fires only when its phase lands in (0.02, 0.02 + 1/60], a window one sixtieth
            // of a second wide per cycle. Trap 1 (offset 0.37) fires as trapClock crosses about
            // 2.05, 4.45, 6.85.
            if (phase <= 0.02 || phase - 0.016666666666666666 > 0.02) continue;
            Target t = nearest(targets, trap[0], trap[1]);
            // A trap stays silent while its nearest target is more than 15 blocks away.
            if (Math.hypot(t.x() - trap[0], t.y() - trap[1]) > 15) continue;
            // trap[2] and trap[3] give the trap's facing. The shot starts 0.7 along it from the
            // tile centre, and crypt arrows fly along trap[2] at speed 12.
            double sx = trap[0] + 0.5 + trap[2] * 0.7, sy = trap[1] + 0.5 + trap[3] * 0.7;
            Actors.Proj p = switch (dungeon.theme) {
                case CRYPT -> new Actors.Proj(0, sx, sy, trap[2] * 12, 0, 2, true);
                // Foundry fireballs go straight up at 13 with up to 1 of sideways drift.
                case FOUNDRY -> new Actors.Proj(1, sx, sy,
                        (random.nextDouble() - 0.5) * 2, -13, 2, true);
                case SPIRE -> {
                    double dx = t.x() - sx, dy = t.y() - 1 - sy;
                    double len = Math.max(0.1, Math.hypot(dx, dy));
                    Actors.Proj orb = new Actors.Proj(2, sx, sy, dx / len * 4, dy / len * 4, 2, true);
                    orb.homing = true;
                    yield orb;
                }
            };
            if (p.kind == 0) p.gravity = 0; // crypt arrows fly straight
            fire(p);
            host.sound(p.kind == 0 ? "bow" : p.kind == 1 ? "fire" : "orb", sx, sy);
        }
    }

    private void updateCrumbles(double dt, List<Target> targets) {
        for (Target t : targets) {
            // The tile checked is the one just under the target's feet, found by nudging y down
            // 0.05.
            int fx = (int) Math.floor(t.x()), fy = (int) Math.floor(t.y() + 0.05);
            if (level.get(fx, fy) == 29
                    && crumbles.stream().noneMatch(c -> c[0] == fx && c[1] == fy)) {
                // A tile holds one entry at a time, so standing on it longer does not restart its
                // 0.55 s delay.
                crumbles.add(new double[] {fx, fy, 0.55, 0});
                host.sound("crumble", fx, fy);
            }
        }
        Iterator<double[]> it = crumbles.iterator();
        while (it.hasNext()) {
            double[] c = it.next();
            c[2] -= dt;
            // When phase 0 expires, the tile is cleared and a 4 s phase-1 window opens. When phase
            // 1 expires, tile 29 is put back and the entry is dropped.
            if (c[2] <= 0 && c[3] == 0) {
                host.tile(level, (int) c[0], (int) c[1], 0); // falls away
                host.burst(c[0] + 0.5, c[1] + 0.5, 0xFF57515C, 8);
                c[3] = 1;
                c[2] = 4; // reform window
            } else if (c[2] <= 0) {
                host.tile(level, (int) c[0], (int) c[1], 29); // reform
                it.remove();
            }
        }
    }

    /**
     * True only for tiles still waiting to fall; a fallen tile in its reform window reads false.
     */
    boolean crumbling(int x, int y) {
        for (double[] c : crumbles) if (c[0] == x && c[1] == y && c[3] == 0) return true;
        return false;
    }

    /** Dungeon state machine: brazier reset, door opening, the boss appearing. */
    private void updateDungeon(List<Target> targets) {
        if (dungeon == null) return;
        // Partly lit braziers go out again if the riddle isn't finished in time.
        if (dungeon.riddle == Dungeon.Riddle.BRAZIERS && !dungeon.doorOpen()) {
            int lit = dungeon.progress();
            if (lit > 0 && lit < dungeon.puzzle.size()) {
                // The clock grows by a fixed 1/60 per update rather than by dt, so the reset comes
                // after 2100 updates of partial progress (35 ÷ 1/60). No progress, or full
                // progress, zeroes it.
                brazierClock += 0.016666666666666666;
                if (brazierClock > 35) {
                    brazierClock = 0;
                    for (int[] b : dungeon.puzzle) {
                        host.tile(level, b[0], b[1], 44);
                        host.burst(b[0] + 0.5, b[1] + 0.3, 0xFF57515C, 8);
                    }
                    host.sound("rune_wrong", dungeon.puzzle.get(0)[0], dungeon.puzzle.get(0)[1]);
                }
            } else brazierClock = 0;
        }
        // Unsealing writes each door entry's third value into its tile. It repeats on every update
        // for as long as solved() holds and doorOpen() reports false.
        if (!dungeon.doorOpen() && dungeon.solved()) {
            for (int[] d : dungeon.doors) {
                host.tile(level, d[0], d[1], d[2]);
                host.burst(d[0] + 0.5, d[1] + 0.5, 0xFF8A1218, 6);
            }
            host.sound("unseal", dungeon.doors.get(0)[0], dungeon.doors.get(0)[1]);
            host.shake(8, dungeon.doors.get(0)[0], dungeon.doors.get(0)[1]);
        }
        // A boss is made only while none is alive and this dungeon's boss has not been beaten; the
        // first target found inside the arena triggers it.
        if (dungeon.bossDefeated || boss != null) return;
        Target intruder = null;
        for (Target t : targets) if (dungeon.inArena(t.x(), t.y())) { intruder = t; break; }
        if (intruder == null) return;
        int kind = 20 + dungeon.index;
        boss = new Actors.Mob(nextId++, kind, dungeon.bossX,
                // The herald starts higher up.
                kind == 22 ? dungeon.bossY - 6 : dungeon.bossY);
        int extra = Math.max(0, targets.size() - 1);
        // Each extra target adds half the base hp: a base of 100 with three targets gives 100 + 2
        // × 100 / 2 = 200. maxHp matches, so the phase-two threshold scales too.
        boss.maxHp = boss.hp = boss.hp + extra * boss.hp / 2; // more players, bigger guardian
        boss.move = 0;
        boss.timer = 2.2; // entrance delay before the first attack
        boss.tele = 1.6;  // rumble telegraph
        mobs.add(boss);
        if (!bossIntroduced) {
            bossIntroduced = true;
            host.announce(dungeon.theme.boss.toUpperCase());
        }
        host.sound("roar", boss.x, boss.y);
        host.shake(10, boss.x, boss.y);
        // The herald arrives with its crystal shield already up.
        if (kind == 22) spawnCrystals(boss);
    }

    // --- dungeon boss AI -----------------------------------------------------
    //
    // Every boss is a small state machine (boss.move selects an attack; boss.moveT is
    // time inside it); boss.tele marks the wind-up before an attack lands.

    private static final int IDLE = 0, CHARGE = 1, LEAP = 2, VOLLEY = 3, ERUPT = 4,
            SLAM = 5, BARRAGE = 6, TELEPORT = 7, RING = 8, HOMING = 9, SUMMON = 10,
            DIVE = 11, STUN = 12;

    /**
     * minionClock times phase-two summons, brazierClock the brazier reset, and crystalTimer the
     * wait before a lost crystal set returns. They belong to the Sim, not to a particular boss.
     */
    private double minionClock, brazierClock, crystalTimer;

    /** Shared boss upkeep (golem vents, herald crystals, phase-two minions, roar pause), then the per-boss AI. */
    private void boss(Actors.Mob b, Target t, double dt) {
        b.moveT += dt;
        // The golem's open vent counts down here and gives off about 14 steam bursts a second.
        if (b.kind == 21 && b.vent > 0) {
            b.vent -= dt;
            if (random.nextDouble() < dt * 14) {
                host.burst(b.x + (random.nextDouble() - 0.5) * 2, b.y - b.tall() * 0.55, 0xFFE8E0E0, 2);
            }
        }
        // Crystals return only while none are alive, once the countdown set in hit has run out,
        // and only when the herald is not roaring.
        if (b.kind == 22 && crystalsAlive() == 0 && b.move != -1) {
            crystalTimer -= dt;
            if (crystalTimer <= 0) spawnCrystals(b);
        }
        if (b.phase > 1 && b.move != -1) {
            minionClock += dt;
            // In phase two the herald summons every 9 s and the others every 11 s; summoning
            // pauses while roaring.
            if (minionClock > (b.kind == 22 ? 9 : 11)) {
                minionClock = 0;
                summonMinions(b);
            }
        }
        // The roar lasts 1.4 s, and the herald, which flies, skips physics during it. Afterwards
        // the boss idles for 0.6 s, and a warden gains two kind-5 guards 4 blocks to either side.
        if (b.move == -1) { // roaring
            b.vx = 0;
            if (b.kind != 22) physics(b, dt);
            if (b.moveT > 1.4) {
                b.move = IDLE;
                b.moveT = 0;
                b.timer = 0.6;
                if (b.kind == 20)
                    for (int i = 0; i < 2; i++)
                        mobs.add(new Actors.Mob(nextId++, 5, b.x + (i == 0 ? -4 : 4), b.y));
            }
            return;
        }
        // Boss kinds come from 20 + dungeon.index; any kind other than 20 or 21 runs the herald
        // routine.
        switch (b.kind) {
            case 20 -> warden(b, t, dt);
            case 21 -> golem(b, t, dt);
            default -> herald(b, t, dt);
        }
    }

    /** Shield crystals currently alive. */
    int crystalsAlive() {
        int n = 0;
        for (Actors.Mob m : mobs) if (m.kind == 15) n++;
        return n;
    }

    /**
     * Crystals are spread evenly across the arena, 3 blocks in from each end, alternating between
     * 2 and 7 rows above arenaY1, with ny seeded to the spawn height. In an arena 30 wide, three
     * crystals land 7, 15 and 23 blocks from arenaX0.
     */
    private void spawnCrystals(Actors.Mob herald) {
        if (dungeon == null) return;
        // Three crystals in phase one, four in phase two.
        int n = herald.phase > 1 ? 4 : 3;
        for (int i = 0; i < n; i++) {
            double x = dungeon.arenaX0 + 3 + (dungeon.arenaX1 - dungeon.arenaX0 - 6) * (i + 0.5) / n;
            double y = dungeon.arenaY1 - 2 - (i % 2) * 5;
            Actors.Mob c = new Actors.Mob(nextId++, 15, x, y);
            c.ny = y;
            mobs.add(c);
            host.burst(x, y - 0.7, 0xFFB48CFF, 14);
        }
        host.sound("summon", herald.x, herald.y);
    }

    private void summonMinions(Actors.Mob b) {
        int kind = b.kind == 20 ? 5 : b.kind == 21 ? 9 : 8; // marauder / wisp / blaze
        long alive = mobs.stream().filter(m -> m.kind == kind).count();
        // Tops the chosen kind up to three living, at most two per call: with two already alive
        // only one appears, with three none appear, though the summon sound still plays.
        for (int i = 0; i < 2 && alive + i < 3; i++) {
            double side = i == 0 ? -1 : 1;
            Actors.Mob minion = new Actors.Mob(nextId++, kind, b.x + side * 3,
                    kind == 8 ? b.y - 2 : b.y - 0.001);
            minion.hurt = 0; // no hurt flash on arrival
            mobs.add(minion);
            host.burst(minion.x, minion.y - 1, kind == 5 ? 0xFFE8DEC8
                    : kind == 9 ? 0xFFFF8A2E : 0xFFB48CFF, 16);
        }
        host.sound("summon", b.x, b.y);
    }

    /** Begin a new attack and reset the in-move clock. */
    private void begin(Actors.Mob b, int move) {
        b.move = move;
        b.moveT = 0;
    }

    /** Warden: charges that stun it on walls, leaps with shockwaves, stone volleys. */
    private void warden(Actors.Mob b, Target t, double dt) {
        double dx = t.x() - b.x;
        switch (b.move) {
            case IDLE -> {
                b.vx += (Math.signum(dx) * b.speed() - b.vx) * Math.min(1, dt * 5);
                if ((b.timer -= dt) <= 0 && b.onGround) {
                    double r = random.nextDouble();
                    // A charge is picked only when the target is over 7 blocks away and r < 0.45.
                    // Otherwise r < 0.75 leaps and the rest volley, so at close range 75% of picks
                    // leap. The telegraph lasts 0.7 s for charges and 0.5 s otherwise.
                    begin(b, Math.abs(dx) > 7 && r < 0.45 ? CHARGE : r < 0.75 ? LEAP : VOLLEY);
                    b.tele = b.move == CHARGE ? 0.7 : 0.5;
                    host.sound("telegraph", b.x, b.y);
                }
            }
            case CHARGE -> {
                // For 0.7 s it stands and turns to the target, then runs along facing at 14 (17 in
                // phase two).
                if (b.moveT < 0.7) { b.vx = 0; b.facing = dx >= 0 ? 1 : -1; } // windup
                else {
                    b.vx = b.facing * (b.phase > 1 ? 17 : 14);
                    // blockedSteps comes from the previous tick's physics call at the end of this
                    // method. A wall hit within 1.5 s stuns the warden; running 1.5 s without one
                    // just ends the move.
                    if (b.blockedSteps > 0 || b.moveT > 1.5) { // hit a wall, or out of patience
                        b.blockedSteps = 0;
                        if (b.moveT < 1.5) {
                            host.shake(12, b.x, b.y);
                            host.sound("slam", b.x, b.y);
                            begin(b, STUN); // slammed into a wall: exposed
                            b.vx = 0;
                        } else endMove(b);
                    }
                }
            }
            case LEAP -> {
                // It coils for 0.5 s, then jumps if grounded during the 0.05 s window: 16 upward,
                // with horizontal speed 1.1 × dx capped at 10. Landing after 0.7 s sends
                // shockwaves both ways at 9 (11 in phase two) for 3 damage.
                if (b.moveT < 0.5) b.vx = 0; // coiling
                else if (b.moveT < 0.55 && b.onGround) {
                    b.vy = -16; b.vx = clamp(dx * 1.1, -10, 10); b.onGround = false;
                } else if (b.onGround && b.moveT > 0.7) {
                    host.shake(14, b.x, b.y);
                    host.sound("slam", b.x, b.y);
                    host.burst(b.x, b.y, 0xFFE8DEC8, 20);
                    for (int s = -1; s <= 1; s += 2) // shockwave projectiles, both ways
                        fire(new Actors.Proj(4, b.x + s * 1.2, b.y - 0.05, s * (b.phase > 1 ? 11 : 9), 0, 3, true));
                    b.vx = 0;
                    endMove(b);
                }
            }
            case VOLLEY -> { // stone fans, two volleys in phase two
                b.vx = 0;
                int volleys = b.phase > 1 ? 2 : 1;
                for (int v = 0; v < volleys; v++) {
                    double at = 0.55 + v * 0.55;
                    // This crossing test fires each volley exactly once, on the tick where moveT
                    // passes its time, whatever dt is.
                    if (b.moveT >= at && b.moveT - dt < at) {
                        int n = b.phase > 1 ? 9 : 5;
                        for (int i = 0; i < n; i++) {
                            double spread = (i - (n - 1) / 2.0) * 0.16;
                            // Fans centre on atan2(−0.9, ±1), about 42° above horizontal toward
                            // the target, with stones 0.16 rad apart: 5 stones span ±0.32 rad and
                            // 9 span ±0.64.
                            double base = Math.atan2(-0.9, Math.signum(dx));
                            double angle = base + spread;
                            // Speed is 9 plus 0.4 per block of gap, capped at 15, so a 10-block
                            // gap gives 13.
                            double speed = 9 + Math.min(6, Math.abs(dx) * 0.4);
                            fire(new Actors.Proj(3, b.x, b.y - b.tall() * 0.8,
                                    Math.cos(angle) * speed, Math.sin(angle) * speed, 2, true));
                        }
                        host.sound("volley", b.x, b.y);
                    }
                }
                // The move ends at 1.15 s with one volley and at 1.7 s with two.
                if (b.moveT > 0.6 + volleys * 0.55) endMove(b);
            }
            case STUN -> {
                b.vx = 0;
                // The stun leaves the warden exposed for 1.0 s (0.6 s in phase two), and hit
                // doubles damage meanwhile.
                if (b.moveT > (b.phase > 1 ? 0.6 : 1.0)) endMove(b);
            }
            default -> endMove(b);
        }
        physics(b, dt);
    }

    /** Golem: vent-gated core, lava eruptions, slam shockwaves, fireball volleys. */
    private void golem(Actors.Mob b, Target t, double dt) {
        double dx = t.x() - b.x;
        switch (b.move) {
            case IDLE -> {
                b.vx += (Math.signum(dx) * b.speed() - b.vx) * Math.min(1, dt * 4);
                if ((b.timer -= dt) <= 0 && b.onGround) {
                    double r = random.nextDouble();
                    // Within 4 blocks the golem slams; farther out, r < 0.45 barrages, r < 0.85
                    // erupts, and the rest slam.
                    begin(b, Math.abs(dx) < 4 ? SLAM : r < 0.45 ? BARRAGE
                            : r < 0.85 ? ERUPT : SLAM);
                    b.tele = 0.6;
                    host.sound("telegraph", b.x, b.y);
                }
            }
            case ERUPT -> {
                b.vx = 0;
                // moveT has already gained one dt in boss(), so on the move's first tick it is
                // about dt, which is under 1.5 × dt. b.nx then holds the target's x for the rest
                // of the move.
                if (b.moveT < dt * 1.5) b.nx = t.x(); // lock the eruption line at windup start
                if (b.moveT >= 0.9 && b.moveT - dt < 0.9) {
                    int n = b.phase > 1 ? 5 : 3;
                    for (int i = 0; i < n; i++) {
                        // Columns sit 2.6 apart, centred on the locked x: three at −2.6, 0 and
                        // +2.6, or five out to ±5.2. Each is a kind-6 projectile with no velocity
                        // at the golem's feet height.
                        double px = b.nx + (i - (n - 1) / 2.0) * 2.6;
                        fire(new Actors.Proj(6, px, b.y, 0, 0, 3, true)); // erupts upward
                    }
                    host.shake(10, b.x, b.y);
                    host.sound("erupt", b.x, b.y);
                }
                // endMove must come before vent, because endMove overwrites timer and vent then
                // raises it to cover the open window.
                if (b.moveT > 1.8) { endMove(b); vent(b); }
            }
            case SLAM -> {
                b.vx = 0;
                if (b.moveT >= 0.7 && b.moveT - dt < 0.7) {
                    host.shake(16, b.x, b.y);
                    host.sound("slam", b.x, b.y);
                    for (int s = -1; s <= 1; s += 2) // close-range shockwaves both ways
                        fire(new Actors.Proj(4, b.x + s * 1.5, b.y - 0.05, s * 10, 0, 4, true));
                    if (b.phase > 1) // enraged slams spray fireballs upward
                        for (int i = 0; i < 8; i++) {
                            // Eight fireballs at angles from π to 2π in steps of π/7 fan across
                            // the upper half, since a negative sine points upward here.
                            double a = Math.PI + i * Math.PI / 7;
                            fire(new Actors.Proj(1, b.x, b.y - b.tall() * 0.6,
                                    Math.cos(a) * 8, Math.sin(a) * 8, 2, true));
                        }
                }
                if (b.moveT > 1.3) { endMove(b); vent(b); }
            }
            case BARRAGE -> { // lobbed fireballs around the target
                b.vx = 0;
                int n = b.phase > 1 ? 7 : 4;
                for (int i = 0; i < n; i++) {
                    // Shots come at 0.5 s and then every 0.18 s, each aimed within 3 blocks either
                    // side of the target's x.
                    double at = 0.5 + i * 0.18;
                    if (b.moveT >= at && b.moveT - dt < at) {
                        double aim = t.x() + (random.nextDouble() - 0.5) * 6;
                        double flight = 1.1;
                        double vx = (aim - b.x) / flight;
                        // The flight time is fixed at 1.1 s: vx covers the horizontal gap in that
                        // time, and vy is the vertical gap over 1.1 minus 8.8, lobbing the shot
                        // high.
                        double vy = (t.y() - 1 - (b.y - b.tall())) / flight - 8 * flight;
                        fire(new Actors.Proj(1, b.x, b.y - b.tall(), vx, vy, 3, true));
                        host.sound("fire", b.x, b.y);
                    }
                }
                // The move ends 0.28 s after the last shot slot.
                if (b.moveT > 0.6 + n * 0.18) endMove(b);
            }
            default -> endMove(b);
        }
        physics(b, dt);
    }

    /** The core opens for a short window after an eruption or slam. */
    private void vent(Actors.Mob b) {
        // The core stays open for 2.8 s (2.0 in phase two), and hit raises damage while vent is
        // positive.
        b.vent = b.phase > 1 ? 2.0 : 2.8;
        b.timer = Math.max(b.timer, b.vent); // no new attack while the core is open
        host.sound("vent", b.x, b.y);
        host.text(b.x, b.y - b.tall() - 0.5, "CORE EXPOSED");
    }

    /** Herald: teleports around the arena, magic rings, homing orbs, summons, dive. */
    private void herald(Actors.Mob b, Target t, double dt) {
        // Hover slightly above and drift around the player's column.
        double hx = t.x() + Math.sin(b.anim * 0.8) * 6;
        // The hover point sits 5 above the target's feet, swaying ±6 sideways and ±1.2 vertically.
        double hy = t.y() - 5 + Math.sin(b.anim * 1.6) * 1.2;
        switch (b.move) {
            case IDLE -> {
                // Velocity eases at rate 2 per second toward 1.5 times the offset from the hover
                // point, so the herald drifts faster the farther off it is.
                b.vx += ((hx - b.x) * 1.5 - b.vx) * Math.min(1, dt * 2);
                b.vy += ((hy - b.y) * 1.5 - b.vy) * Math.min(1, dt * 2);
                if ((b.timer -= dt) <= 0) {
                    double r = random.nextDouble();
                    long minions = mobs.stream().filter(m -> m.kind == 8).count();
                    // The roll picks TELEPORT under 0.25, RING under 0.5 and HOMING under 0.72.
                    // SUMMON takes rolls under 0.85 only when fewer than three kind-8 mobs exist;
                    // everything else is DIVE.
                    begin(b, r < 0.25 ? TELEPORT : r < 0.5 ? RING
                            : r < 0.72 ? HOMING : r < 0.85 && minions < 3 ? SUMMON : DIVE);
                    b.tele = 0.6;
                    host.sound("telegraph", b.x, b.y);
                }
            }
            case TELEPORT -> {
                b.vx *= 0.8; b.vy *= 0.8;
                // At 0.45 s the herald relocates inside the arena, 3 blocks in from each side and
                // 4–9 rows below arenaY0; without a dungeon it stays put. At 0.9 s it goes
                // straight into RING instead of idling.
                if (b.moveT >= 0.45 && b.moveT - dt < 0.45 && dungeon != null) {
                    host.burst(b.x, b.y - b.tall() / 2, 0xFF6E3FD0, 20);
                    // Reappear somewhere in the upper part of the arena.
                    b.x = dungeon.arenaX0 + 3 + random.nextDouble() * (dungeon.arenaX1 - dungeon.arenaX0 - 6);
                    b.y = dungeon.arenaY0 + 4 + random.nextDouble() * 5;
                    host.sound("teleport", b.x, b.y);
                    host.burst(b.x, b.y - b.tall() / 2, 0xFFB48CFF, 20);
                }
                if (b.moveT > 0.9) begin(b, RING); // straight into a ring
            }
            case RING -> { // expanding ring of magic, repeated in phase two
                b.vx *= 0.9; b.vy *= 0.9;
                // Phase one fires one ring of 12. Phase two fires three rings of 16 at 0.6, 1.05
                // and 1.5 s, each turned 0.2 rad from the last so the gaps shift.
                int rings = b.phase > 1 ? 3 : 1;
                for (int k = 0; k < rings; k++) {
                    double at = 0.6 + k * 0.45;
                    if (b.moveT >= at && b.moveT - dt < at) {
                        int n = b.phase > 1 ? 16 : 12;
                        for (int i = 0; i < n; i++) {
                            double a = i * Math.PI * 2 / n + k * 0.2;
                            fire(new Actors.Proj(2, b.x, b.y - b.tall() / 2,
                                    Math.cos(a) * 5.5, Math.sin(a) * 5.5, 3, true));
                        }
                        host.sound("orb", b.x, b.y);
                    }
                }
                if (b.moveT > 0.8 + rings * 0.45) endMove(b);
            }
            case HOMING -> { // slow orbs marked homing
                b.vx *= 0.9; b.vy *= 0.9;
                int n = b.phase > 1 ? 5 : 3;
                for (int i = 0; i < n; i++) {
                    double at = 0.5 + i * 0.25;
                    if (b.moveT >= at && b.moveT - dt < at) {
                        // Homing orbs come from shootAt, so they aim like other shots and play the
                        // orb sound; each lives 7 s.
                        Actors.Proj p = shootAt(b, t, 2, 4.0, 3);
                        p.homing = true;
                        p.life = 7;
                    }
                }
                if (b.moveT > 0.7 + n * 0.25) endMove(b);
            }
            case SUMMON -> {
                b.vx *= 0.9; b.vy *= 0.9;
                // Two kind-8 minions appear at 0.8 s, 2 blocks to either side, without the top-up
                // limit that summonMinions applies.
                if (b.moveT >= 0.8 && b.moveT - dt < 0.8) {
                    for (int i = 0; i < 2; i++)
                        mobs.add(new Actors.Mob(nextId++, 8,
                                b.x + (i == 0 ? -2 : 2), b.y - 1));
                    host.sound("summon", b.x, b.y);
                }
                if (b.moveT > 1.2) endMove(b);
            }
            case DIVE -> { // dash at the target, then slow down
                // It rises for 0.6 s. In the 0.6–0.62 s window it sets a dash of 18 (22 in phase
                // two) toward one block above the target's feet. At 1.1 s its speed drops to 30%
                // and the move ends.
                if (b.moveT < 0.6) { b.vx *= 0.85; b.vy = -2; } // rise while winding up
                else if (b.moveT < 0.62) {
                    double dx = t.x() - b.x, dy = t.y() - 1 - b.y;
                    double len = Math.max(0.1, Math.hypot(dx, dy));
                    b.vx = dx / len * (b.phase > 1 ? 22 : 18);
                    b.vy = dy / len * (b.phase > 1 ? 22 : 18);
                    host.sound("dive", b.x, b.y);
                } else if (b.moveT > 1.1) { b.vx *= 0.3; b.vy *= 0.3; endMove(b); }
            }
            default -> endMove(b);
        }
        // The herald moves itself, without physics or tile collision, and is then clamped to the
        // arena box.
        double nx = b.x + b.vx * dt, ny = b.y + b.vy * dt;
        if (dungeon != null) { // the Herald keeps to its arena
            nx = clamp(nx, dungeon.arenaX0 + 1.2, dungeon.arenaX1 - 0.2);
            ny = clamp(ny, dungeon.arenaY0 + b.tall() + 0.2, dungeon.arenaY1 + 0.9);
        }
        b.x = nx;
        b.y = ny;
    }

    /**
     * Returns to IDLE with the next attack 1.6–2.4 s away (0.9–1.7 s in phase two). Clearing
     * blockedSteps keeps an old wall hit from cutting short the next charge.
     */
    private void endMove(Actors.Mob b) {
        b.move = IDLE;
        b.moveT = 0;
        b.blockedSteps = 0;
        b.timer = (b.phase > 1 ? 0.9 : 1.6) + random.nextDouble() * 0.8;
    }
}
