package net.bravovan.launcher.sandbox;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SplittableRandom;

/**
 * A procedural dungeon made of rectangular rooms laid on a grid, linked by a
 * spanning tree of corridors (so every room is reachable), ending in a boss
 * arena to the right of the grid. Each room rolls its own shape, and the seed
 * picks the dungeon's room puzzle; the theme sets the palette, the traps and the boss.
 */
final class Dungeon extends Level {
    /**
     * Each grid cell keeps its outer ring of tiles as wall, so two neighbouring rooms share a
     * two-tile wall, and connect() opens both columns of it.
     */
    static final int RW = 22, RH = 12;     // room size on the grid
    static final int COLS = 5, ROWS = 3;   // 15 rooms
    static final int AW = 36, AH = 16;     // boss arena
    final int index;
    final Theme theme;
    final int width, heightTiles;
    private final byte[] tiles;
    final int startX, startY;
    final int arenaX0, arenaX1, arenaY0, arenaY1;
    final double bossX, bossY;

    /** Per-dungeon theme: palette tile id, the dungeon's name, and the boss it holds. */
    enum Theme {
        /**
         * brick is a tile id stored in the byte grid, so it has to stay within 0..127 for get() to
         * return it unchanged.
         */
        CRYPT("Crimson Crypt", "Crypt Warden", 16, 0xFF1A0C0F, 0xFF3A1418),
        FOUNDRY("Sunken Foundry", "Furnace Golem", 17, 0xFF1A0E08, 0xFF4A2410),
        SPIRE("Void Spire", "Void Herald", 18, 0xFF0C0816, 0xFF2A1450);

        final String title, boss;
        final int brick, dark, glow; // signature tile, deep backdrop colour, ambient glow

        Theme(String title, String boss, int brick, int dark, int glow) {
            this.title = title;
            this.boss = boss;
            this.brick = brick;
            this.dark = dark;
            this.glow = glow;
        }
    }

    // ---- room-puzzle -------------------------------------------------------
    /** The kind of puzzle a dungeon's rooms hold. */
    enum Riddle { LEVERS, RUNES, KEYS, PLATES, BRAZIERS, GLYPHS }

    final Riddle riddle;
    final List<int[]> doors = new ArrayList<>();        // {x,y,baseTile}: the arena door tiles
    final List<int[]> puzzle = new ArrayList<>();       // tile spots of the riddle pieces
    final int[] glyphTarget = new int[4];               // GLYPHS: each sigil's solved value
    int targetX, targetY;                               // GLYPHS: target marker position
    /**
     * Filled by connect() before any room is shaped. Shapes skip these columns so the ladder
     * shafts stay open.
     */
    private final Set<Integer> keepClear = new HashSet<>();
    final int[] runeSymbol = new int[4];                // RUNES: symbol of each rune
    int plaqueX, plaqueY;                               // RUNES: hint - where the sign sits
    final List<int[]> traps = new ArrayList<>();        // tile spots + facing
    final List<int[]> spawns = new ArrayList<>();       // {x, y, type} of the dungeon's own packs
    boolean bossDefeated;

    Dungeon(long worldSeed, int index) {
        this.index = index;
        // The theme ordinal is the dungeon index, so only index 0 to 2 is accepted.
        theme = Theme.values()[index];
        // With these sizes the level is 5*22 + 36 = 146 tiles wide and 3*12 = 36 tall.
        width = COLS * RW + AW; // the room grid plus the arena to its right
        heightTiles = ROWS * RH;
        tiles = new byte[width * heightTiles];
        // Every layout choice below draws from this one stream in a fixed order, so the same world
        // seed and index rebuild the same dungeon. Adding, dropping or reordering a draw changes
        // every later room.
        SplittableRandom r = new SplittableRandom(worldSeed * 31L + index * 7919L + 5L);
        riddle = Riddle.values()[r.nextInt(Riddle.values().length)];
        Arrays.fill(tiles, (byte) theme.brick);

        // --- carve the rooms and connect them with a spanning tree ---------
        // the walk starts in the left column, on a random row
        int startRow = r.nextInt(ROWS);
        // Randomised depth-first walk: each step links the top room to a random unvisited
        // neighbour, so all 15 rooms join in one tree of 14 links.
        boolean[][] seen = new boolean[COLS][ROWS];
        int[][] degree = new int[COLS][ROWS]; // links per room, to spot the dead ends
        List<int[]> links = new ArrayList<>(); // {ax,ay, bx,by}
        Deque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[] {0, startRow});
        seen[0][startRow] = true;
        while (!stack.isEmpty()) {
            int[] at = stack.peek();
            List<int[]> next = new ArrayList<>();
            for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = at[0] + d[0], ny = at[1] + d[1];
                if (nx >= 0 && nx < COLS && ny >= 0 && ny < ROWS && !seen[nx][ny]) next.add(new int[] {nx, ny});
            }
            if (next.isEmpty()) {
                stack.pop();
                continue;
            }
            int[] go = next.get(r.nextInt(next.size()));
            seen[go[0]][go[1]] = true;
            links.add(new int[] {at[0], at[1], go[0], go[1]});
            degree[at[0]][at[1]]++;
            degree[go[0]][go[1]]++;
            stack.push(go);
        }
        // a few extra links so the dungeon isn't a dead-end tree
        for (int extra = 0; extra < 2; extra++) {
            // Extra links are always horizontal and don't raise degree, so the dead-end ranking
            // sees only tree links. Repeating a tree link just reopens the same gap.
            int cx = r.nextInt(COLS - 1), cy = r.nextInt(ROWS);
            links.add(new int[] {cx, cy, cx + 1, cy});
        }

        // carve rooms first, then open corridors between adjacent rooms
        for (int cx = 0; cx < COLS; cx++)
            for (int cy = 0; cy < ROWS; cy++)
                carve(cx * RW + 1, cy * RH + 1, cx * RW + RW - 2, cy * RH + RH - 2, 0);
        // Corridors are cut after all rooms are carved, so no room carve refills them. They are
        // also cut before shaping, so keepClear is already filled when shapeRoom reads it.
        for (int[] link : links) connect(link, r);

        // --- boss arena: right of the room grid, along the bottom ----------
        arenaX0 = COLS * RW + 1;
        // With these sizes the arena spans columns 111..144 and rows 21..34. Its bottom row lines
        // up with the bottom room row's floor (2*12 + 10 = 34).
        arenaX1 = width - 2;
        arenaY1 = heightTiles - 2;
        arenaY0 = heightTiles - AH + 1;
        carve(arenaX0, arenaY0, arenaX1, arenaY1, 0);
        // a closed door in the wall between the last bottom-row room and the arena
        int lastFloor = arenaY1;
        // The door fills rows 32..34 in columns 109 and 110, which are the last room's right wall
        // and the arena's left wall. doorOpen() reads only the first of these tiles.
        for (int y = lastFloor - 2; y <= lastFloor; y++)
            for (int x = arenaX0 - 2; x <= arenaX0 - 1; x++) {
                set0(x, y, 22);
                doors.add(new int[] {x, y, 0});
            }
        // raised platforms in the arena: one on each side, one higher in the middle
        for (int x = arenaX0 + 4; x < arenaX0 + 10; x++) set0(x, arenaY1 - 4, 19);
        for (int x = arenaX1 - 9; x < arenaX1 - 3; x++) set0(x, arenaY1 - 4, 19);
        for (int x = (arenaX0 + arenaX1) / 2 - 3; x <= (arenaX0 + arenaX1) / 2 + 3; x++)
            set0(x, arenaY1 - 8, 19);
        // wall mounts high in both arena corners
        set0(arenaX0 + 1, arenaY0 + 2, 11);
        set0(arenaX1 - 1, arenaY0 + 2, 11);
        // (111 + 144) / 2.0 + 0.5 = 128.0. Y grows downward, so arenaY1 + 1 - 0.001 sits inside
        // the floor row, just above the solid row under it.
        bossX = (arenaX0 + arenaX1) / 2.0 + 0.5;
        bossY = arenaY1 + 1 - 0.001;

        // entry: a marker on the start room's floor, the spawn a few tiles further in
        int sx0 = 1, sy0 = startRow * RH + 1;
        // floor is the room's last carved row. startY = floor + 1 is the top of the solid row
        // below, the same feet convention as bossY and the spawns.
        int floor = startRow * RH + RH - 2;
        set0(sx0 + 2, floor, 30);
        startX = sx0 + 6;
        startY = floor + 1;

        // --- fill the grid rooms: shapes, entry puzzle, traps, dressing ----
        // the rooms with fewest links are the dead ends - those get the riddle
        List<int[]> rooms = new ArrayList<>();
        // The start room is left out, which leaves 14 rooms to fill.
        for (int cx = 0; cx < COLS; cx++)
            for (int cy = 0; cy < ROWS; cy++)
                if (cx != 0 || cy != startRow) rooms.add(new int[] {cx, cy, degree[cx][cy]});
        // Shuffling before the stable sort breaks ties between equally linked rooms at random.
        Collections.shuffle(rooms, new Random(r.nextLong()));
        rooms.sort((a, b) -> Integer.compare(a[2], b[2])); // stable: least-linked first
        // how many rooms hold a piece of the riddle
        int puzzleRooms = switch (riddle) {
            case RUNES, PLATES, GLYPHS -> 1;
            case BRAZIERS -> 4;
            default -> 3;
        };
        for (int ri = 0; ri < rooms.size(); ri++) {
            int[] room = rooms.get(ri);
            int rx = room[0] * RW + 1, ry = room[1] * RH + 1;
            int rfloor = room[1] * RH + RH - 2;
            boolean puzzle = ri < puzzleRooms;
            // plate, glyph and rune rooms stay open so their pieces are easy to see
            int shape = puzzle && (riddle == Riddle.PLATES || riddle == Riddle.GLYPHS || riddle == Riddle.RUNES)
                    ? 0
                    : r.nextInt(6);
            shapeRoom(rx, ry, rfloor, shape, r);
            if (puzzle) placePuzzle(rx, rfloor, r);
            else if (ri < puzzleRooms + 4) {
                // a single obstacle on the floor of the next few rooms
                int cx = rx + 4 + r.nextInt(RW - 10);
                int fy = floorAt(cx, rfloor);
                if (fy > 0) set0(cx, fy, 27);
            }
            // Rooms holding RUNES, PLATES or GLYPHS pieces get no traps.
            if (!puzzle || riddle == Riddle.LEVERS || riddle == Riddle.KEYS || riddle == Riddle.BRAZIERS) placeTraps(rx, ry, rfloor, r);
            // two spawn points per room
            for (int m = 0; m < 2; m++) {
                int mx = rx + 3 + r.nextInt(RW - 8);
                spawns.add(new int[] {mx, floorAt(mx, rfloor) + 1, r.nextInt(2)});
            }
        }

        // RUNES: the hint plaque sits in a room past the puzzle rooms
        if (riddle == Riddle.RUNES) {
            // Picks a room after the puzzle rooms (index puzzleRooms..13). The min and max keep
            // both the index and the random bound valid.
            int[] room = rooms.get(Math.min(rooms.size() - 1,
                    puzzleRooms + r.nextInt(Math.max(1, rooms.size() - puzzleRooms))));
            plaqueX = room[0] * RW + 4 + r.nextInt(RW - 12);
            plaqueY = room[1] * RH + 3;
        } else plaqueX = -100;
        // GLYPHS: pick each sigil's target value and the marker position
        if (riddle == Riddle.GLYPHS) {
            // Targets are 0..3; progress() compares them against sigil tiles 48..51.
            for (int i = 0; i < 4; i++) glyphTarget[i] = r.nextInt(4);
            targetX = 103; targetY = 27;
        }

        // two wall mounts in the start room
        for (int t = 0; t < 2; t++) set0(sx0 + 4 + t * 10, sy0 + 2, 11);
    }

    private void connect(int[] link, SplittableRandom r) {
        // ax and ay are the left or upper room of the pair, whichever order the link was stored
        // in.
        int ax = Math.min(link[0], link[2]), ay = Math.min(link[1], link[3]);
        if (link[1] == link[3]) {
            // horizontal: open a three-tile gap in the shared wall at floor level
            int floor = ay * RH + RH - 2;
            // Room ax's right wall column (ax*RW + 21) and the next room's left wall (wx + 1) are
            // both opened.
            int wx = ax * RW + RW - 1; // shared wall column
            for (int y = floor - 2; y <= floor; y++) {
                set0(wx, y, 0);
                set0(wx + 1, y, 0);
            }
        } else {
            // vertical: a ladder shaft from the upper room's floor down into the lower room
            int sx = ax * RW + 5 + r.nextInt(RW - 12);
            for (int k = -1; k < 5; k++) keepClear.add(sx + k);
            // For ay = 0: upperFloor = 11, the wall row under the upper room. upperFloor + 1 = 12
            // is the lower room's ceiling wall, opened to air. lowerFeet = 23.
            int upperFloor = ay * RH + RH - 1;      // first dropped-floor row
            int lowerFeet = (ay + 1) * RH + RH - 1; // foot row of the lower room
            for (int x = sx; x < sx + 3; x++) {
                set0(x, upperFloor, 19);
                set0(x, upperFloor + 1, 0);
                // Rungs go every second row from lowerFeet - 2 up to just below the opened ceiling
                // (21, 19, ..., 13 for ay = 0). Alternate rungs shift one column, so the
                // three-wide steps zigzag.
                for (int y = lowerFeet - 2; y > upperFloor + 1; y -= 2)
                    set0(x + (((lowerFeet - y) / 2) % 2 == 0 ? 0 : 1), y, 19);
            }
        }
    }

    /** Topmost standable foot row in a column: the first air row over solid ground */
    private int floorAt(int x, int floor) {
        // Scans top-down from six rows above floor to one row below it, so the highest standing
        // spot wins. -1 means none, which is why callers test fy > 0.
        for (int y = floor - 6; y <= floor + 1; y++) {
            if (get(x, y) == 0 && Items.solid(get(x, y + 1))) return y;
        }
        return -1;
    }

    /** Columns that room shapes leave open: shafts between rooms and the room's edges,
     *  so a vertical path stays a path instead of being walled off by one room's shape. */
    private boolean clearColumn(int x, int rx) {
        // With rx as the first carved column, columns rx..rx+2 and rx+17..rx+20 stay open.
        return keepClear.contains(x) || x <= rx + 2 || x >= rx + RW - 5;
    }

    /** Room shape 0=open 1=pillars 2=pit 3=mounds+ceiling ledge 4=staircase 5=gallery */
    private void shapeRoom(int rx, int ry, int floor, int shape, SplittableRandom r) {
        switch (shape) {
            case 1 -> { // pillars, hanging from the ceiling or standing on the floor
                for (int k = 0; k < 3; k++) {
                    int x = rx + 5 + k * 5 + r.nextInt(2);
                    // A pillar is two columns wide; if either column is kept clear, the whole
                    // pillar is dropped.
                    if (clearColumn(x, rx) || clearColumn(x + 1, rx)) continue;
                    boolean hanging = r.nextBoolean(); // stalactite or pile of rubble
                    // Hanging pillars end at floor - 3, leaving three open rows above the floor.
                    // Standing ones fill the bottom three rows.
                    for (int y = hanging ? ry : floor - 2; y <= (hanging ? floor - 3 : floor); y++) {
                        set0(x, y, theme.brick);
                        set0(x + 1, y, theme.brick);
                    }
                }
                decorateRoom(rx, ry, floor, r);
            }
            case 2 -> { // a hazard pit with stepping blocks above it
                int a = rx + 4, b = rx + RW - 7;
                // pitStart is rx+7..rx+9 and pitEnd is at most rx+13, so the pit always has raised
                // floor on both sides.
                int pitStart = a + 3 + r.nextInt(3);
                int pitEnd = Math.min(b - 2, pitStart + 6 + r.nextInt(4));
                for (int x = a; x <= b; x++) {
                    if (keepClear.contains(x)) continue;
                    boolean pit = x >= pitStart && x <= pitEnd;
                    // Outside the pit the floor rises two rows. Inside it, the floor row becomes
                    // the hazard with air above.
                    set0(x, floor, pit ? hazard() : theme.brick);
                    set0(x, floor - 1, pit ? 0 : theme.brick);
                }
                // stepping blocks across the pit
                for (int x = pitStart + 1; x <= pitEnd - 1; x += 3) {
                    // Blocks are two wide, placed every third column, four rows above the old
                    // floor.
                    set0(x, floor - 4, 19);
                    set0(x + 1, floor - 4, theme == Theme.SPIRE ? 29 : 19);
                }
                set0(rx + 3 + r.nextInt(5), ry + 2, 11);
            }
            case 3 -> { // rubble mounds on the floor
                for (int k = 0; k < 3; k++) {
                    int cx = rx + 5 + r.nextInt(RW - 12);
                    int hgt = 1 + r.nextInt(3);
                    for (int dx = -hgt; dx <= hgt; dx++) {
                        int x = cx + dx;
                        if (clearColumn(x, rx)) continue;
                        // Column dx of a mound of height h gets h - |dx| tiles, e.g. 0, 1, 2, 3,
                        // 2, 1, 0 for h = 3.
                        for (int y = floor - (hgt - Math.abs(dx)) + 1; y <= floor; y++)
                            set0(x, y, theme.brick);
                    }
                }
                // a ledge hanging from the ceiling
                int cx = rx + 6 + r.nextInt(RW - 14);
                for (int x = cx; x < cx + 3; x++) if (!clearColumn(x, rx)) {
                    set0(x, ry, theme.brick);
                    set0(x, ry + 1, r.nextBoolean() ? theme.brick : 0);
                }
            }
            case 4 -> { // staircase of alternating ledges
                // With floor = ry + 9, the ledges land on rows ry+7, ry+5 and ry+3, alternating
                // sides. Only air is filled, so ladder rungs already placed stay.
                int y = floor - 2;
                int k = 0;
                while (y > ry + 1) {
                    int x = (k % 2 == 0) ? rx + 4 : rx + RW - 10;
                    for (int dx = 0; dx < 4; dx++)
                        if (get(x + dx, y) == 0)
                            set0(x + dx, y, (theme == Theme.SPIRE && k % 3 == 2) ? 29 : 19);
                    y -= 2;
                    k++;
                }
                // sometimes a block on a ledge at the top
                if (get(rx + RW - 8, ry + 1) == 0 && r.nextBoolean()) {
                    set0(rx + RW - 8, ry + 1, 27);
                    set0(rx + RW - 8, ry + 2, 19);
                }
            }
            case 5 -> { // a row of wall mounts on small ledges along the upper wall
                for (int k = 0; k < 4; k++) {
                    int x = rx + 3 + k * 4;
                    set0(x, ry + 3, 11);
                    set0(x, ry + 4, 19);
                }
                decorateRoom(rx, ry, floor, r);
            }
            default -> decorateRoom(rx, ry, floor, r);
        }
    }

    /** The pit hazard tile: lava in the foundry, spikes elsewhere. */
    private int hazard() {
        return theme == Theme.FOUNDRY ? 21 : 20;
    }

    /** One or two floating ledges plus two wall mounts near the ceiling. */
    private void decorateRoom(int rx, int ry, int floor, SplittableRandom r) {
        int ledges = 1 + r.nextInt(2);
        for (int l = 0; l < ledges; l++) {
            int y = floor - 3 - r.nextInt(3);
            int x0 = rx + 2 + r.nextInt(RW - 10);
            int len = 4 + r.nextInt(4);
            // The nextBoolean is drawn only on SPIRE because && short-circuits, so the random
            // stream differs per theme.
            boolean crumble = theme == Theme.SPIRE && r.nextBoolean();
            for (int x = x0; x < x0 + len; x++) if (get(x, y) == 0)
                set0(x, y, crumble ? 29 : 19);
        }
        set0(rx + 3 + r.nextInt(5), ry + 2, 11);
        set0(rx + RW - 6 - r.nextInt(5), ry + 2, 11);
    }

    /** The room's piece(s) of the entry riddle. Called once per puzzle room. */
    private void placePuzzle(int rx, int floor, SplittableRandom r) {
        switch (riddle) {
            case LEVERS -> { // one lever per puzzle room; every one must be pulled
                int x = rx + 5 + r.nextInt(RW - 12);
                int fy = floorAt(x, floor);
                // If floorAt finds nothing, the lever goes on the floor row itself. The recorded
                // spot always matches the placed tile, which progress() reads.
                set0(x, fy > 0 ? fy : floor, 23);
                puzzle.add(new int[] {x, fy > 0 ? fy : floor});
            }
            case RUNES -> { // four runes in a row, each showing a symbol in shuffled order
                int[] order = shuffled(r);
                for (int i = 0; i < 4; i++) {
                    int x = rx + 3 + i * 4;
                    set0(x, floor, 25);
                    puzzle.add(new int[] {x, floor});
                    // Only one RUNES room exists, so runeSymbol holds a single permutation of
                    // 0..3.
                    runeSymbol[i] = order[i];
                }
            }
            case KEYS -> { // a key on a small ledge; taking it counts as solved
                int x = rx + 5 + r.nextInt(RW - 12);
                int y = floor - 4;
                // The key sits on a three-tile ledge in the row below it. Any change to the key
                // tile counts as solved.
                set0(x, y, 15);
                for (int dx = -1; dx <= 1; dx++) set0(x + dx, y + 1, 19);
                puzzle.add(new int[] {x, y});
            }
            case PLATES -> { // pressure plates, and one block per plate to push onto them
                int n = 2 + r.nextInt(2); // 2..3 plates
                for (int i = 0; i < n; i++) {
                    // Plates lie where the blocks come to rest: the step's block pushed off its
                    // right edge, then each other block pushed left against the one before it.
                    int x = rx + RW - 8 - (n - 1) * 2 + i;
                    // Plates replace the solid row under the floor. progress() looks one row up
                    // for a block (46).
                    set0(x, floor + 1, 47);
                    puzzle.add(new int[] {x, floor + 1}); // sits one row below the standing spot
                }
                for (int i = 0; i < n; i++) {
                    int x = rx + RW - 7 - i * 2;
                    // the last block rests on a raised step
                    if (i == n - 1) {
                        for (int dx = -2; dx <= 1; dx++) {
                            set0(x - 3 + dx, floor - 1, theme.brick);
                            set0(x - 3 + dx, floor, theme.brick);
                        }
                        set0(x - 4, floor - 2, 46);
                    } else
                        set0(x, floor, 46);
                }
            }
            case BRAZIERS -> { // one brazier per puzzle room; every one must be lit
                int x = rx + 5 + r.nextInt(RW - 12);
                int fy = floorAt(x, floor);
                set0(x, fy > 0 ? fy : floor, 44);
                puzzle.add(new int[] {x, fy > 0 ? fy : floor});
            }
            case GLYPHS -> { // four sigils at random values, each to be turned to its target
                for (int i = 0; i < 4; i++) {
                    int x = rx + 4 + i * 4;
                    // Sigils start at a random tile in 48..51. The list order equals the
                    // glyphTarget order because GLYPHS uses only one room.
                    set0(x, floor, 48 + r.nextInt(4));
                    puzzle.add(new int[] {x, floor});
                }
            }
        }
    }

    private static int[] shuffled(SplittableRandom r) {
        // Fisher-Yates shuffle: every order of 0..3 is equally likely.
        int[] order = {0, 1, 2, 3};
        for (int i = 3; i > 0; i--) {
            int j = r.nextInt(i + 1);
            int t = order[i]; order[i] = order[j]; order[j] = t;
        }
        return order;
    }

    /** The theme's signature traps for one room */
    private void placeTraps(int rx, int ry, int floor, SplittableRandom r) {
        switch (theme) {
            case CRYPT -> { // a row of spikes on the floor + a wall trap at foot height
                int x = rx + 4 + r.nextInt(RW - 10);
                for (int i = 0; i < 3; i++) if (get(x + i, floor) == 0) set0(x + i, floor, 20);
                boolean left = r.nextBoolean();
                // rx - 1 and rx + RW - 2 are this room's wall columns. A trap goes in only where
                // the wall is still brick, not opened by a corridor. Entries are {x, y, dx, dy},
                // facing into the room.
                int wx = left ? rx - 1 : rx + RW - 2;
                if (get(wx, floor - 1) == theme.brick) { set0(wx, floor - 1, 31); traps.add(new int[] {wx, floor - 1, left ? 1 : -1, 0}); }
            }
            case FOUNDRY -> { // lava set into the floor + a floor trap firing upward
                int x = rx + 4 + r.nextInt(RW - 10);
                // Lava replaces the solid row under the floor, but only where the floor tile above
                // it is air.
                for (int i = 0; i < 3; i++) if (get(x + i, floor + 1) == theme.brick && get(x + i, floor) == 0) set0(x + i, floor + 1, 21);
                int vx = rx + 3 + r.nextInt(RW - 6);
                // dy = -1 because y grows downward, so this trap fires up.
                if (get(vx, floor + 1) == theme.brick && get(vx, floor) == 0) { set0(vx, floor + 1, 31); traps.add(new int[] {vx, floor + 1, 0, -1}); }
            }
            case SPIRE -> { // spikes set into the floor + a wall trap high up
                int x = rx + 4 + r.nextInt(RW - 10);
                if (get(x, floor + 1) == theme.brick && get(x + 1, floor + 1) == theme.brick) { set0(x, floor + 1, 20); set0(x + 1, floor + 1, 20); }
                boolean left = r.nextBoolean();
                int wx = left ? rx - 1 : rx + RW - 2;
                if (get(wx, ry + 3) == theme.brick) { set0(wx, ry + 3, 31); traps.add(new int[] {wx, ry + 3, left ? 1 : -1, 0}); }
            }
        }
    }

    private void carve(int x0, int y0, int x1, int y1, int id) {
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++) set0(x, y, id);
    }

    /**
     * Generation writes: out-of-range writes are dropped, and nothing is recorded in edits.
     */
    private void set0(int x, int y, int id) {
        if (x < 0 || x >= width || y < 0 || y >= heightTiles) return;
        tiles[y * width + x] = (byte) id;
    }

    // ---- Level contract --------------------------------------------------------
    @Override
    String id() {
        return "dungeon" + index;
    }

    @Override
    int height() {
        return heightTiles;
    }

    @Override
    boolean outdoors() {
        return false;
    }

    @Override
    double ambient() {
        return 0.12;
    }

    @Override
    int wallAt(int x, int y) {
        return theme.brick;
    }

    @Override
    int get(int x, int y) {
        // Anything outside the grid reads as the theme's brick, so edge lookups need no bounds
        // checks of their own.
        if (x < 0 || x >= width || y < 0 || y >= heightTiles) return theme.brick;
        // Bytes are sign-extended, so only ids 0..127 come back unchanged.
        return tiles[y * width + x];
    }

    @Override
    void set(int x, int y, int id) {
        if (x < 0 || x >= width || y < 0 || y >= heightTiles) return;
        tiles[y * width + x] = (byte) id;
        edits.put(key(x, y), id); // record changes made after generation
    }

    /** Reapply recorded tile changes over the fresh generation */
    void applyEdits() {
        // Run over freshly generated tiles. The map holds one value per tile, the last one set,
        // and out-of-range keys are skipped.
        for (Map.Entry<Long, Integer> e : edits.entrySet()) {
            int x = keyX(e.getKey()), y = keyY(e.getKey());
            if (x < 0 || x >= width || y < 0 || y >= heightTiles) continue;
            tiles[y * width + x] = e.getValue().byteValue();
        }
    }

    // ---- decoration --------------------------------------------------------------
    @Override
    int decorAt(int x, int y) {
        if (get(x, y) != 0) return -1;
        // Hashes the dungeon index and position, so the same tile always gets the same decoration.
        double h = World.hash(index * 131L + 7L, x * 7919L + y * 31L);
        boolean floor = Items.solid(get(x, y + 1));
        boolean ceiling = Items.solid(get(x, y - 1));
        switch (theme) {
            case CRYPT -> {
                // Floor decoration is checked before ceiling. For CRYPT, h below 0.03 gives 11 and
                // 0.03 up to 0.06 gives 3.
                if (floor && h < 0.06) return h < 0.03 ? 11 : 3;
                if (ceiling && h < 0.08) return 13;
            }
            case FOUNDRY -> {
                if (floor && h < 0.07) return 12;
                if (ceiling && h < 0.05) return 9;
            }
            case SPIRE -> {
                if (floor && h < 0.08) return 8;
                if (ceiling && h < 0.05) return 9;
            }
        }
        return -1;
    }

    boolean solved() {
        // An empty puzzle list counts as unsolved.
        return !puzzle.isEmpty() && progress() == puzzle.size();
    }

    /** Number of riddle pieces currently in their solved state */
    int progress() {
        int done = 0;
        for (int i = 0; i < puzzle.size(); i++) {
            int[] p = puzzle.get(i);
            int id = get(p[0], p[1]);
            boolean ok = switch (riddle) {
                case LEVERS -> id == 24;
                case RUNES -> id == 26;
                case KEYS -> id != 15;
                case PLATES -> get(p[0], p[1] - 1) == 46;
                case BRAZIERS -> id == 45;
                // Relies on puzzle entry i being the sigil with glyphTarget slot i.
                case GLYPHS -> id == 48 + glyphTarget[i];
            };
            if (ok) done++;
        }
        return done;
    }

    /** True once the arena door's first tile is no longer a closed door. */
    boolean doorOpen() {
        // No doors counts as open. Only the first door tile is checked.
        return doors.isEmpty() || get(doors.get(0)[0], doors.get(0)[1]) != 22;
    }

    boolean inArena(double x, double y) {
        // The upper bounds reach the far edge of the last tile, and the extra 0.5 past arenaY1 + 1
        // gives slack below the floor row.
        return x >= arenaX0 && x <= arenaX1 + 1 && y >= arenaY0 && y <= arenaY1 + 1.5;
    }
}
