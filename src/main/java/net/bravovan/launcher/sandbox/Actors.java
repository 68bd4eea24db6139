/*
 * Defines integer kind codes for mobs and projectiles, a per-kind stats table, boss and trader
 * display names, and the two mutable entity classes. Mob does not cache its stats: each accessor
 * looks the kind up again, and a phase above 1 raises damage and speed. Proj fixes its lifetime
 * and gravity from its kind when constructed.
 */
package net.bravovan.launcher.sandbox;

/** Mob and projectile data: per-kind stats, display names and the shared entity fields. */
final class Actors {
    /**
     * Boss kinds start at 20, above every other kind, because Mob.boss() tests kind >= WARDEN, so
     * any new ordinary kind must stay below 20.
     */
    static final int SLIME = 0, BAT = 1, SCUTTLER = 2, FROST_WISP = 3, REVENANT = 4, SKELETON = 5,
            IMP = 6, STALKER = 7, VOID_WISP = 8, MAGMA_SLIME = 9, CRYPT_SLIME = 10, TRADER = 11,
            VILLAGER = 12, BANDIT = 13, BANDIT_ARCHER = 14, VOID_CRYSTAL = 15,
            WARDEN = 20, GOLEM = 21, HERALD = 22;

    /**
     * Behaviour codes, stored in slot 4 of the stats array.
     */
    static final int HOP = 0, FLY = 1, WALK = 2, STAND = 3, BOSS = 4, WANDER = 5, FLOAT = 6;

    static final int ARROW = 0, FIREBALL = 1, ORB = 2, SHARD = 3, WAVE = 4, PLAYER_ARROW = 5, PILLAR = 6;

    private Actors() {}

    /** [hp, damage, halfWidth cm, height cm, behaviour, speed×10] */
    static int[] stats(int kind) {
        // Builds a new array on each call. An unknown kind falls to the default, a weak hopper.
        // For example, BAT gives a half-width of 0.32 m and a height of 0.45 m through Mob, and a
        // speed of 4.2.
        return switch (kind) {
            case SLIME -> new int[]{6, 1, 45, 70, HOP, 30};
            case MAGMA_SLIME -> new int[]{18, 3, 50, 75, HOP, 36};
            case CRYPT_SLIME -> new int[]{12, 2, 45, 70, HOP, 34};
            case BAT -> new int[]{4, 1, 32, 45, FLY, 42};
            case SCUTTLER -> new int[]{8, 2, 55, 50, WALK, 52};
            case FROST_WISP -> new int[]{7, 1, 30, 50, FLY, 38};
            case VOID_WISP -> new int[]{20, 3, 32, 55, FLY, 46};
            case REVENANT -> new int[]{16, 2, 32, 180, WALK, 30};
            case SKELETON -> new int[]{14, 2, 30, 180, WALK, 26};
            case IMP -> new int[]{14, 2, 34, 70, FLY, 40};
            case STALKER -> new int[]{26, 3, 32, 190, WALK, 40};
            case BANDIT -> new int[]{18, 3, 32, 180, WALK, 46};
            case BANDIT_ARCHER -> new int[]{14, 2, 30, 180, WALK, 28};
            case VOID_CRYSTAL -> new int[]{14, 0, 40, 140, FLOAT, 0};
            // Friendly kinds get 999 hp and zero damage.
            case TRADER -> new int[]{999, 0, 34, 185, STAND, 0};
            case VILLAGER -> new int[]{999, 0, 32, 180, WANDER, 14};
            case WARDEN -> new int[]{170, 3, 90, 320, BOSS, 22};
            case GOLEM -> new int[]{240, 4, 120, 360, BOSS, 14};
            case HERALD -> new int[]{280, 4, 80, 230, BOSS, 50};
            default -> new int[]{5, 1, 40, 60, HOP, 30};
        };
    }

    static String name(int kind) {
        return switch (kind) {
            case WARDEN -> "Crypt Warden";
            case GOLEM -> "Furnace Golem";
            case HERALD -> "Void Herald";
            case TRADER -> "Map Trader";
            case VILLAGER -> "Villager";
            // Every ordinary hostile kind gets an empty name.
            default -> "";
        };
    }

    static final class Mob {
        int id;
        final int kind;
        double x, y, vx, vy;
        int hp, maxHp, facing = 1, phase = 1;
        boolean onGround;
        double timer, blockedSteps, hurt, anim;
        int move;
        double moveT, tele;
        double nx, ny;
        /**
         * A life of MAX_VALUE means the mob has no finite lifetime unless one is assigned later.
         */
        double life = Double.MAX_VALUE;
        double home = Double.NaN;
        double vent, homeStructureX;

        Mob(int id, int kind, double x, double y) {
            this.id = id;
            this.kind = kind;
            this.x = x;
            this.y = y;
            nx = x;
            ny = y;
            var s = stats(kind);
            // Starts at full health, taken from stats slot 0.
            maxHp = hp = s[0];
        }

        double halfW() {
            return stats(kind)[2] / 100.0;
        }

        double tall() {
            return stats(kind)[3] / 100.0;
        }

        int damage() {
            // A later phase adds one point of damage, so a phase-2 SKELETON deals 3.
            return stats(kind)[1] + (phase > 1 ? 1 : 0);
        }

        int behaviour() {
            return stats(kind)[4];
        }

        double speed() {
            // A REVENANT's stored value of 30 gives 3.0, or 4.05 after the ×1.35 phase boost.
            return stats(kind)[5] / 10.0 * (phase > 1 ? 1.35 : 1.0);
        }

        boolean boss() {
            return kind >= WARDEN;
        }

        boolean friendly() {
            return kind == TRADER || kind == VILLAGER;
        }
    }

    static final class Proj {
        int kind;
        double x, y, vx, vy, gravity, life;
        int damage;
        boolean hostile, homing;
        double age;

        Proj(int kind, double x, double y, double vx, double vy, int damage, boolean hostile) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.damage = damage;
            this.hostile = hostile;
            // Lifetime is 0.9 for PILLAR, 1.6 for WAVE and 6 for ORB. ARROW, FIREBALL, SHARD and
            // PLAYER_ARROW all get 4.
            life = kind == PILLAR ? 0.9 : kind == WAVE ? 1.6 : kind == ORB ? 6 : 4;
            // ORB, WAVE and PILLAR get no gravity, so their velocity is not pulled downward.
            gravity = switch (kind) { case ARROW, PLAYER_ARROW -> 4; case FIREBALL -> 16; case SHARD -> 14;
                default -> 0; };
        }

        double radius() {
            return switch (kind) { case FIREBALL -> 0.3; case PILLAR -> 0.6; case ORB -> 0.32; case WAVE -> 0.5;
                default -> 0.18; };
        }

        double reach() {
            // Only PILLAR and WAVE have a nonzero reach. Every other kind returns 0.
            return kind == PILLAR ? 3.2 : (kind == WAVE ? 1.1 : 0);
        }
    }
}
