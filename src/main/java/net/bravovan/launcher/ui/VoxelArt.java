/*
 * Renders a voxel scene of blocks, sprites and point lights into an RGB image by Monte Carlo ray
 * tracing. render builds a camera basis, normalizes the scene's sun vector in place, then traces
 * jittered samples row by row in parallel through shade. shade calls trace, which runs a grid walk
 * over voxels and then a plane test over sprites. It then calls light for sun shadows, short
 * ambient-occlusion rays and point lights, or sky when nothing is hit, and water recurses once for
 * reflection. The averaged HDR buffer gets bloom, then saturation, vignette, a filmic curve,
 * contrast and sRGB encoding.
 */
package net.bravovan.launcher.ui;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SplittableRandom;
import java.util.stream.IntStream;

/**
 * A small offline path tracer for voxel art: sun and point-light shadows,
 * cheap ambient occlusion, reflective water, bloom and tone mapping.
 */
final class VoxelArt {

    // one texture is stored as a flat float[16*16*4] (linear rgb + alpha)
    static final class Tex {
        /**
         * Texel (x,y) lives at (y*16+x)*4; rgb is linearized with a 2.2 power while alpha stays
         * straight 0..1.
         */
        final float[] px = new float[16 * 16 * 4];

        /**
         * argb must hold at least 256 row-major pixels; the tint is linearized and multiplied per
         * channel, e.g. tint 0x808080 scales each channel by lin(128/255)≈0.22, and a tint of
         * exactly 0 cannot express black.
         */
        static Tex of(int[] argb, int tint) {   // tint 0 = no tint
            Tex t = new Tex();
            float tr = tint == 0 ? 1f : lin(((tint >> 16) & 0xFF) / 255f);
            float tg = tint == 0 ? 1f : lin(((tint >> 8) & 0xFF) / 255f);
            float tb = tint == 0 ? 1f : lin((tint & 0xFF) / 255f);
            for (int i = 0; i < 256; i++) {
                int p = argb[i];
                t.px[i * 4] = lin(((p >> 16) & 0xFF) / 255f) * tr;
                t.px[i * 4 + 1] = lin(((p >> 8) & 0xFF) / 255f) * tg;
                t.px[i * 4 + 2] = lin((p & 0xFF) / 255f) * tb;
                t.px[i * 4 + 3] = ((p >>> 24) & 0xFF) / 255f;
            }
            return t;
        }

        /**
         * Fills all 256 texels with one opaque colour and no tint.
         */
        static Tex flat(int rgb) {
            int[] argb = new int[256];
            Arrays.fill(argb, 0xFF000000 | rgb);
            return of(argb, 0);
        }

        /**
         * Clamping maps u=1.0 to texel 15 instead of 16; e.g. u=0.5, v=0.25 gives x=8, y=4, index
         * (4*16+8)*4=288.
         */
        int at(float u, float v) { // 0..1 -> texel index (r,g,b,a at [i],[i+1]...)
            int x = Math.min(15, Math.max(0, (int) (u * 16)));
            int y = Math.min(15, Math.max(0, (int) (v * 16)));
            return (y * 16 + x) * 4;
        }
    }

    // a voxel block with per-face textures
    static final class Block {
        /**
         * traceVoxels uses top or bottom for faces crossed along y, chosen by the normal's sign,
         * and side for x and z faces.
         */
        Tex top, side, bottom;
        /**
         * Texels with alpha at or below 0.5 let voxel rays pass through to the next cell.
         */
        boolean cutout;          // alpha-tested (leaves)
        /**
         * Only a ray entering the cell through its top face from above registers a hit; rays from
         * other directions pass through, and rays traced with skipWater ignore the block.
         */
        boolean water;           // reflective surface at top y
        /**
         * Added in shade as albedo times emit, independent of lighting; it does not illuminate
         * other surfaces, which only Light entries do.
         */
        float emit;              // self-illumination (torches, lava)
        Block(Tex top, Tex side, Tex bottom) {
            this.top = top; this.side = side; this.bottom = bottom;
        }
    }

    // a flat or diagonal "X" sprite (flowers, grass, torches)
    static final class Sprite {
        /**
         * (x,y,z) is the bottom centre of the quad, with w centred on it and h rising from it; yaw
         * and tilt are degrees, and cross builds two planes at yaw+45 and yaw+135.
         */
        final float x, y, z, w, h, yaw, tilt;
        final Tex tex; final boolean cross; final float emit;
        Sprite(float x, float y, float z, float w, float h, float yaw,
               float tilt, Tex tex, boolean cross, float emit) {
            this.x = x; this.y = y; this.z = z; this.w = w; this.h = h;
            this.yaw = yaw; this.tilt = tilt; this.tex = tex;
            this.cross = cross; this.emit = emit;
        }
    }

    /**
     * range is a hard cutoff; light's falloff reaches zero exactly at range.
     */
    record Light(float x, float y, float z, float r, float g, float b, float range) {}

    static final class Scene {
        final int nx, ny, nz;
        /**
         * (y*nz+z)*nx+x is the same index as the comment's formula.
         */
        final Block[] grid;            // x + nx*(z + nz*y)
        final List<Sprite> sprites = new ArrayList<>();
        final List<Light> lights = new ArrayList<>();
        // camera + lighting
        float[] camera = {0, 0, 0}, target = {0, 0, 1};
        /**
         * Vertical field of view in degrees; render widens the horizontal extent by the aspect
         * ratio.
         */
        float fov = 50f;
        /**
         * render divides this array by its length in place, and sky and light expect it to be unit
         * length.
         */
        float[] sun = {0.4f, 0.6f, 0.5f};      // toward the sun, normalized later
        float[] sunColor = {3.2f, 2.9f, 2.5f};
        float[] skyZenith = {0.12f, 0.30f, 0.75f}, skyHorizon = {0.7f, 0.82f, 0.95f};
        float[] ambient = {0.35f, 0.42f, 0.55f};
        /**
         * Exponential rate per unit of distance beyond 6 units from the ray origin.
         */
        float fog = 0.012f;                    // atmospheric distance fade
        float exposure = 1f;
        float bloom = 0.35f;                   // soft glow intensity
        /**
         * When false, an ambient ray that escapes only counts as open if its y component is below
         * 0.3.
         */
        boolean openSky = true;                // do escaping upward ambient rays count as open?
        Scene(int nx, int ny, int nz) {
            this.nx = nx; this.ny = ny; this.nz = nz;
            grid = new Block[nx * ny * nz];
        }
        /**
         * Writes outside the grid are dropped silently; get returns null there, so outside reads
         * as empty.
         */
        void set(int x, int y, int z, Block b) {
            if (x < 0 || y < 0 || z < 0 || x >= nx || y >= ny || z >= nz) return;
            grid[(y * nz + z) * nx + x] = b;
        }
        Block get(int x, int y, int z) {
            if (x < 0 || y < 0 || z < 0 || x >= nx || y >= ny || z >= nz) return null;
            return grid[(y * nz + z) * nx + x];
        }
    }

    private VoxelArt() {}

    /**
     * Decodes gamma-2.2 values to linear; toSrgb applies the inverse power.
     */
    static float lin(float s) { return (float) Math.pow(s, 2.2); }

    // hit record
    private static final class Hit {
        /**
         * trace replaces the initial t with maxT, and each accepted hit lowers t so later tests
         * only accept nearer hits.
         */
        float t = Float.MAX_VALUE, nx, ny, nz, r, g, b, emit;
        boolean water, sprite;
    }

    private static final float EPS = 1e-4f;

    // nearest hit among voxels and sprites within maxT, or null
    private static Hit trace(Scene s, float ox, float oy, float oz, float dx, float dy, float dz, float maxT,
                             boolean skipWater) {
        // Voxels are searched first and set best.t; sprites then only accept t below it, so
        // whichever is nearer wins.
        Hit best = new Hit();
        best.t = maxT;
        boolean found = traceVoxels(s, ox, oy, oz, dx, dy, dz, best, skipWater);
        found |= traceSprites(s, ox, oy, oz, dx, dy, dz, best);
        return found ? best : null;
    }

    // dda over the voxel grid; returns true with hit filled
    private static boolean traceVoxels(Scene s, float ox, float oy, float oz,
                                       float dx, float dy, float dz, Hit best, boolean skipWater) {
        // Clips the ray to the box [0,n] on each axis (slab test); t1 starts at maxT so far grid
        // parts are never visited.
        float t0 = 0, t1 = best.t;
        float[] o = {ox, oy, oz}, d = {dx, dy, dz}, hi = {s.nx, s.ny, s.nz};
        for (int a = 0; a < 3; a++) {
            if (Math.abs(d[a]) < 1e-9f) {
                // A ray parallel to an axis misses when its origin lies outside that slab.
                if (o[a] < 0 || o[a] > hi[a]) return false;
            } else {
                float ta = (0 - o[a]) / d[a], tb = (hi[a] - o[a]) / d[a];
                if (ta > tb) { float tmp = ta; ta = tb; tb = tmp; }
                t0 = Math.max(t0, ta); t1 = Math.min(t1, tb);
                if (t0 > t1) return false;
            }
        }
        // Nudging EPS past the entry point makes floor land in the first cell inside the grid.
        float t = t0 + EPS, px = ox + dx * t, py = oy + dy * t, pz = oz + dz * t;
        int x = (int) Math.floor(px), y = (int) Math.floor(py), z = (int) Math.floor(pz);
        int sx = dx > 0 ? 1 : -1, sy = dy > 0 ? 1 : -1, sz = dz > 0 ? 1 : -1;
        // Ray distance needed to cross one cell along each axis; a zero component gives Infinity,
        // so that axis never steps.
        float tdx = Math.abs(1f / dx), tdy = Math.abs(1f / dy), tdz = Math.abs(1f / dz);
        // Distance to the next boundary on each axis, e.g. px=2.3 with dx>0 gives t+0.7*tdx.
        float tmx = t + ((dx > 0 ? x + 1 - px : px - x)) * tdx;
        float tmy = t + ((dy > 0 ? y + 1 - py : py - y)) * tdy;
        float tmz = t + ((dz > 0 ? z + 1 - pz : pz - z)) * tdz;
        // Stays -1 when the origin is already inside the grid, so the starting cell is never
        // reported and a ray leaving a surface passes out of its own block.
        int face = -1; // 0..2 axis of last step (which face we entered through)
        // A positive t0 means the ray came from outside, so the entry face is taken from the slab
        // that produced t0.
        if (t0 > 0) face = axisOfEntry(t0, ox, oy, oz, dx, dy, dz, s);
        float tEnter = t;
        // Caps the walk at 512 cells; running out counts as a miss.
        for (int steps = 0; steps < 512; steps++) {
            if (x < 0 || y < 0 || z < 0 || x >= s.nx || y >= s.ny || z >= s.nz
                    || tEnter > best.t) return false;
            Block b = s.grid[(y * s.nz + z) * s.nx + x];
            if (b != null && !(skipWater && b.water) && face >= 0) {
                float hx = ox + dx * tEnter, hy = oy + dy * tEnter, hz = oz + dz * tEnter;
                float nX = 0, nY = 0, nZ = 0; Tex tex; float u, v;
                // The normal opposes the step, so stepping down (sy=-1) hits a top face with
                // nY=+1; side u is mirrored by normal sign and v=1-frac(y) puts texture row 0 at
                // the block's top.
                if (face == 1) { nY = -sy; tex = nY > 0 ? b.top : b.bottom; u = frac(hx); v = frac(hz); }
                else if (face == 0) { nX = -sx; tex = b.side; u = nX > 0 ? 1 - frac(hz) : frac(hz); v = 1 - frac(hy); }
                else { nZ = -sz; tex = b.side; u = nZ > 0 ? frac(hx) : 1 - frac(hx); v = 1 - frac(hy); }
                // Entering from above through the top face puts the hit on the block's upper
                // boundary, which is the water surface; no cutout or emit test applies.
                if (b.water && face == 1 && nY > 0) {
                    best.t = tEnter; best.nx = 0; best.ny = 1; best.nz = 0;
                    best.water = true; best.sprite = false; best.emit = 0;
                    int i = tex.at(u, v); best.r = tex.px[i]; best.g = tex.px[i + 1]; best.b = tex.px[i + 2];
                    return true;
                }
                if (!b.water) {
                    int i = tex.at(u, v);
                    if (b.cutout && tex.px[i + 3] <= 0.5f) {
                        // transparent part: keep stepping
                    } else {
                        best.t = tEnter; best.nx = nX; best.ny = nY; best.nz = nZ;
                        best.r = tex.px[i]; best.g = tex.px[i + 1]; best.b = tex.px[i + 2];
                        best.emit = b.emit; best.water = false; best.sprite = false;
                        return true;
                    }
                }
            }
            // Advances along whichever axis reaches its next boundary first and records that axis
            // as the entry face of the new cell.
            if (tmx < tmy && tmx < tmz) { x += sx; tEnter = tmx; tmx += tdx; face = 0; }
            else if (tmy < tmz) { y += sy; tEnter = tmy; tmy += tdy; face = 1; }
            else { z += sz; tEnter = tmz; tmz += tdz; face = 2; }
        }
        return false;
    }

    /**
     * Recomputes each axis's near-slab distance and returns the axis whose value lies closest to
     * t0.
     */
    private static int axisOfEntry(float t0, float ox, float oy, float oz,
                                   float dx, float dy, float dz, Scene s) {
        float ex = Math.abs(t0 - (dx > 0 ? (0 - ox) / dx : (s.nx - ox) / dx));
        float ey = Math.abs(t0 - (dy > 0 ? (0 - oy) / dy : (s.ny - oy) / dy));
        float ez = Math.abs(t0 - (dz > 0 ? (0 - oz) / dz : (s.nz - oz) / dz));
        return (ex <= ey && ex <= ez) ? 0 : (ey <= ez ? 1 : 2);
    }

    /**
     * Fractional part, kept in [0,1) for negatives too: -0.25 gives 0.75.
     */
    private static float frac(float v) { return v - (float) Math.floor(v); }

    /**
     * Every plane of every sprite is tested, and best.t shrinks with each accepted hit, so the
     * nearest plane overall is kept.
     */
    private static boolean traceSprites(Scene s, float ox, float oy, float oz,
                                        float dx, float dy, float dz, Hit best) {
        boolean found = false;
        for (Sprite sp : s.sprites) {
            int planes = sp.cross ? 2 : 1;
            for (int k = 0; k < planes; k++) {
                double yaw = Math.toRadians(sp.yaw + (sp.cross ? 45 + 90 * k : 0));
                // quad basis: right (yaw direction) and up (tilted about the right axis)
                float rx = (float) Math.cos(yaw), rz = (float) Math.sin(yaw), ry = 0;
                double tilt = Math.toRadians(sp.tilt);
                // With tilt 0 up is (0,1,0); a nonzero tilt leans the quad about its right axis.
                float ux = (float) (-rz * Math.sin(tilt)), uy = (float) Math.cos(tilt),
                        uz = (float) (rx * Math.sin(tilt));
                // Plane normal is right × up.
                float nx = ry * uz - rz * uy, ny = rz * ux - rx * uz, nz = rx * uy - ry * ux;
                float denom = dx * nx + dy * ny + dz * nz;
                if (Math.abs(denom) < 1e-6f) continue;
                // Ray–plane intersection through the sprite anchor; hits at or behind EPS or not
                // nearer than best are dropped.
                float t = ((sp.x - ox) * nx + (sp.y - oy) * ny + (sp.z - oz) * nz) / denom;
                if (t <= EPS || t >= best.t) continue;
                float px = ox + dx * t - sp.x, py = oy + dy * t - sp.y, pz = oz + dz * t - sp.z;
                // Projects the hit offset onto right and up; inside the quad lr spans ±w/2 and lu
                // spans 0..h.
                float lr = px * rx + pz * rz, lu = px * ux + py * uy + pz * uz;
                // E.g. lr=0, lu=h/2 gives u=0.5, v=0.5; v is flipped so texture row 0 appears at
                // the top.
                float u = lr / sp.w + 0.5f, v = 1 - lu / sp.h;
                if (u < 0 || u > 1 || v < 0 || v > 1) continue;
                int i = sp.tex.at(u, v);
                if (sp.tex.px[i + 3] < 0.5f) continue;
                // The stored normal is flipped to face the ray, so both sides of a sprite shade
                // alike.
                best.t = t; float side = denom > 0 ? -1 : 1;  // face the incoming ray
                best.nx = nx * side; best.ny = ny * side; best.nz = nz * side;
                best.r = sp.tex.px[i]; best.g = sp.tex.px[i + 1]; best.b = sp.tex.px[i + 2];
                best.emit = sp.emit; best.water = false; best.sprite = true;
                found = true;
            }
        }
        return found;
    }

    /**
     * Blends horizon to zenith with k=dy^0.55 (dy=0.5 gives k≈0.68), then adds a sharp sun disk
     * (power 1400) and a wide glow (power 16).
     */
    private static void sky(Scene s, float dx, float dy, float dz, float[] out) {
        float h = Math.max(0, dy);
        float k = (float) Math.pow(h, 0.55);
        for (int c = 0; c < 3; c++) out[c] = s.skyHorizon[c] * (1 - k) + s.skyZenith[c] * k;
        float sd = Math.max(0, dx * s.sun[0] + dy * s.sun[1] + dz * s.sun[2]);
        float disk = (float) Math.pow(sd, 1400) * 7 + (float) Math.pow(sd, 16) * 0.18f;
        for (int c = 0; c < 3; c++) out[c] += s.sunColor[c] * disk * 0.25f;
        // Below the horizon the colour is overwritten with 0.8 × horizon, dropping the sun term.
        if (dy < 0) for (int c = 0; c < 3; c++) out[c] = s.skyHorizon[c] * 0.8f;
    }

    // direct sun (with shadow ray) + sky ambient with cheap ao + point lights
    private static void light(Scene s, float px, float py, float pz, float nx, float ny, float nz,
                              boolean sprite, SplittableRandom rnd, float[] out) {
        // Offsetting 0.002 along the normal keeps shadow and ambient rays from hitting the surface
        // they start on.
        float ox = px + nx * 0.002f, oy = py + ny * 0.002f, oz = pz + nz * 0.002f;
        // sun
        float lx = s.sun[0] + (float) (rnd.nextDouble() - 0.5) * 0.06f;
        // Each component is jittered by up to ±0.03 and the vector renormalized, which softens
        // shadow edges across samples.
        float ly = s.sun[1] + (float) (rnd.nextDouble() - 0.5) * 0.06f;
        float lz = s.sun[2] + (float) (rnd.nextDouble() - 0.5) * 0.06f;
        float len = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
        lx /= len; ly /= len; lz /= len;
        float ndl = nx * lx + ny * ly + nz * lz;
        // Sprites are lit from either side and keep at least 0.25 even edge-on.
        if (sprite) ndl = Math.abs(ndl) * 0.75f + 0.25f;
        float sun = 0;
        // No direct sun once the sun is below about -0.05 in y; the shadow ray ignores water and
        // looks 64 units out.
        if (ndl > 0 && s.sun[1] > -0.05f) {
            Hit shadow = trace(s, ox, oy, oz, lx, ly, lz, 64f, true);
            if (shadow == null) sun = ndl;
        }
        // sky ambient + simple ao: a few cosine-weighted rays
        int samples = 3; float open = 0;
        for (int i = 0; i < samples; i++) {
            float[] d = cosineDir(nx, ny, nz, rnd);
            Hit h = trace(s, ox, oy, oz, d[0], d[1], d[2], 2.5f, true);
            if (h == null && (s.openSky || d[1] < 0.3f)) open += 1f;
            else if (h != null) open += Math.min(1f, h.t / 2.5f) * 0.6f;
        }
        float ao = open / samples;
        // Ambient keeps at least a quarter of its strength even when fully occluded.
        for (int c = 0; c < 3; c++)
            out[c] = s.sunColor[c] * sun + s.ambient[c] * (0.25f + 0.75f * ao);
        // point lights with shadow
        for (Light l : s.lights) {
            float vx = l.x - px, vy = l.y - py, vz = l.z - pz;
            float dist = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
            // Lights beyond range, or sitting on the point, add nothing.
            if (dist > l.range || dist < 1e-3f) continue;
            vx /= dist; vy /= dist; vz /= dist;
            // Sprites take a fixed 0.7 instead of a cosine term.
            float nd = sprite ? 0.7f : (nx * vx + ny * vy + nz * vz);
            if (nd <= 0) continue;
            // Stopping the shadow ray 0.3 short of the light means a block around or next to the
            // light's position does not shadow its own glow.
            if (trace(s, ox, oy, oz, vx, vy, vz, dist - 0.3f, true) == null) {
                float fall = (1f - dist / l.range);
                // E.g. range 8 at distance 4: fall=0.5, so a=nd*0.25/(1+16*0.15)=nd*0.0735.
                float a = nd * fall * fall / (1f + dist * dist * 0.15f);
                out[0] += l.r * a; out[1] += l.g * a; out[2] += l.b * a;
            }
        }
    }

    /**
     * Uniform disk points lifted onto the hemisphere (z=sqrt(1-u1)) give cosine-weighted
     * directions around the normal; the helper axis switches to y when the normal is close to x so
     * the tangent cross product stays nonzero.
     */
    private static float[] cosineDir(float nx, float ny, float nz, SplittableRandom rnd) {
        double u1 = rnd.nextDouble(), u2 = rnd.nextDouble();
        double r = Math.sqrt(u1), phi = 2 * Math.PI * u2;
        float lx = (float) (r * Math.cos(phi)), ly = (float) (r * Math.sin(phi)),
                lz = (float) Math.sqrt(1 - u1);
        // tangent basis around (nx,ny,nz)
        float ax = Math.abs(nx) > 0.9f ? 0 : 1, ay = Math.abs(nx) > 0.9f ? 1 : 0, az = 0;
        float tx = ny * az - nz * ay, ty = nz * ax - nx * az, tz = nx * ay - ny * ax;
        float tl = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
        tx /= tl; ty /= tl; tz /= tl;
        float bx = ny * tz - nz * ty, by = nz * tx - nx * tz, bz = nx * ty - ny * tx;
        return new float[]{tx * lx + bx * ly + nx * lz, ty * lx + by * ly + ny * lz,
                tz * lx + bz * ly + nz * lz};
    }

    /**
     * Writes the colour seen along the ray into out; depth limits water reflection to one
     * recursive bounce.
     */
    private static void shade(Scene s, float ox, float oy, float oz, float dx, float dy, float dz,
                              SplittableRandom rnd, float[] out, int depth) {
        Hit h = trace(s, ox, oy, oz, dx, dy, dz, 200f, false);
        if (h == null) { sky(s, dx, dy, dz, out); return; }
        float px = ox + dx * h.t, py = oy + dy * h.t, pz = oz + dz * h.t;
        float[] c = new float[3];
        if (h.water) {
            // Schlick Fresnel against an upward normal: straight down gives 0.04, cos=0.1 gives
            // 0.04+0.96*0.9^5≈0.61.
            float cos = Math.max(0, -dy);
            float fres = 0.04f + 0.96f * (float) Math.pow(1 - cos, 5);
            // reflect: mirror the ray about the surface normal (0,1,0)
            float[] refl = new float[3];
            // Flips dy to mirror about the surface and starts just above it; a reflection that
            // reaches water again falls back to sky.
            if (depth < 1) shade(s, px, py + 0.002f, pz, dx, -dy, dz, rnd, refl, depth + 1);
            else sky(s, dx, -dy, dz, refl);
            // tinted body color, lit as an upward-facing surface
            float[] lit = new float[3];
            light(s, px, py, pz, 0, 1, 0, false, rnd, lit);
            for (int k = 0; k < 3; k++) {
                // Channel weights 0.45/0.7/0.85 tint the water body toward blue before mixing with
                // the reflection.
                float body = (k == 0 ? h.r * 0.45f : k == 1 ? h.g * 0.7f : h.b * 0.85f) * lit[k] * 0.9f;
                c[k] = body * (1 - fres) + refl[k] * fres;
            }
        } else {
            float[] lit = new float[3];
            light(s, px, py, pz, h.nx, h.ny, h.nz, h.sprite, rnd, lit);
            c[0] = h.r * lit[0] + h.r * h.emit; c[1] = h.g * lit[1] + h.g * h.emit;
            c[2] = h.b * lit[2] + h.b * h.emit;
        }
        // atmospheric fade
        float f = 1 - (float) Math.exp(-Math.max(0, h.t - 6f) * s.fog);
        // Haze direction is flattened toward the horizon, with y kept at least 0.02 so sky's
        // below-horizon branch is never taken.
        float[] haze = new float[3]; sky(s, dx, Math.max(0.02f, dy * 0.3f), dz, haze);
        for (int k = 0; k < 3; k++) out[k] = c[k] * (1 - f) + haze[k] * f;
    }

    /** Renders the scene to an RGB image with {@code spp} samples per pixel. */
    static BufferedImage render(Scene s, int w, int h, int spp) {
        // Interleaved rgb per pixel, row-major; each parallel task writes only its own row.
        float[] hdr = new float[w * h * 3];
        final float[] cam = s.camera;
        // basis
        float fx = s.target[0] - cam[0], fy = s.target[1] - cam[1], fz = s.target[2] - cam[2];
        float fl = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        fx /= fl; fy /= fl; fz /= fl;
        // Right is the horizontal perpendicular of the view direction and up is right × forward,
        // so a forward of (0,0,1) yields up (0,1,0).
        float rx = -fz, ry = 0, rz = fx;
        float rl = (float) Math.sqrt(rx * rx + rz * rz);
        rx /= rl; rz /= rl;
        float ux = ry * fz - rz * fy, uy = rz * fx - rx * fz, uz = rx * fy - ry * fx;
        float tan = (float) Math.tan(Math.toRadians(s.fov) / 2);
        float aspect = (float) w / h;
        float sl = (float) Math.sqrt(s.sun[0] * s.sun[0] + s.sun[1] * s.sun[1] + s.sun[2] * s.sun[2]);
        s.sun[0] /= sl; s.sun[1] /= sl; s.sun[2] /= sl;
        // path tracing, one row per task
        final float frx = rx, fry = ry, frz = rz, fux = ux, fuy = uy, fuz = uz,
                ffx = fx, ffy = fy, ffz = fz;
        final int fw = w, fh = h;
        IntStream.range(0, h).parallel().forEach(y -> {
            // Seeding from the row index gives each row its own random stream, so output does not
            // depend on thread scheduling.
            SplittableRandom rnd = new SplittableRandom(y * 7919L + 17);
            float[] col = new float[3];
            for (int x = 0; x < fw; x++) {
                float r = 0, g = 0, b = 0;
                for (int k = 0; k < spp; k++) {
                    // Jittered subpixel position mapped to [-1,1] and scaled onto the image plane;
                    // y is flipped so row 0 is the top.
                    float sx = (((x + (float) rnd.nextDouble()) / fw) * 2 - 1) * tan * aspect;
                    float sy = (1 - ((y + (float) rnd.nextDouble()) / fh) * 2) * tan;
                    float dx = ffx + frx * sx + fux * sy, dy = ffy + fry * sx + fuy * sy,
                            dz = ffz + frz * sx + fuz * sy;
                    float dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                    shade(s, cam[0], cam[1], cam[2], dx / dl, dy / dl, dz / dl, rnd, col, 0);
                    r += col[0]; g += col[1]; b += col[2];
                }
                int i = (y * fw + x) * 3;
                // Averages the samples and applies exposure before bloom and tone mapping.
                hdr[i] = r / spp * s.exposure; hdr[i + 1] = g / spp * s.exposure;
                hdr[i + 2] = b / spp * s.exposure;
            }
        });
        bloom(hdr, w, h, s.bloom);
        // tone map + grade
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = (y * w + x) * 3;
                // vignette
                float vx = x / (float) w - 0.5f, vy = y / (float) h - 0.5f;
                // Darkens toward corners: at a corner vx=vy=0.5, giving 1-0.5*0.9=0.55.
                float vig = 1f - (vx * vx + vy * vy) * 0.9f;
                float lr = hdr[i], lg = hdr[i + 1], lb = hdr[i + 2];
                // saturation boost before tonemap
                float luma = lr * 0.2126f + lg * 0.7152f + lb * 0.0722f;
                lr = luma + (lr - luma) * 1.12f;
                lg = luma + (lg - luma) * 1.12f;
                lb = luma + (lb - luma) * 1.12f;
                int r = toSrgb(contrast(aces(Math.max(0, lr) * vig)));
                int g = toSrgb(contrast(aces(Math.max(0, lg) * vig)));
                int b = toSrgb(contrast(aces(Math.max(0, lb) * vig)));
                out.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        return out;
    }

    /**
     * Takes each 4×4 block's average excess above 0.9 (a value of 1.5 contributes 0.6), blurs it
     * three times and adds a bilinear upsample scaled by 3 × strength.
     */
    private static void bloom(float[] hdr, int w, int h, float strength) {
        if (strength <= 0) return;
        int bw = Math.max(1, w / 4), bh = Math.max(1, h / 4);
        float[] small = new float[bw * bh * 3];
        for (int y = 0; y < bh; y++) for (int x = 0; x < bw; x++)
            for (int c = 0; c < 3; c++) {
                float sum = 0;
                for (int yy = 0; yy < 4; yy++) for (int xx = 0; xx < 4; xx++) {
                    int sx = Math.min(w - 1, x * 4 + xx), sy = Math.min(h - 1, y * 4 + yy);
                    sum += Math.max(0, hdr[(sy * w + sx) * 3 + c] - 0.9f);
                }
                small[(y * bw + x) * 3 + c] = sum / 16f;
            }
        for (int pass = 0; pass < 3; pass++) small = blur(small, bw, bh, 3);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // x/4-0.5 aligns pixel centres with the small grid; the upper clamp keeps x0+1 and
            // y0+1 inside when the small grid is at least 2 wide and tall.
            float fx = Math.min(bw - 1.001f, Math.max(0, x / 4f - 0.5f));
            float fy = Math.min(bh - 1.001f, Math.max(0, y / 4f - 0.5f));
            int x0 = (int) fx, y0 = (int) fy; float ax = fx - x0, ay = fy - y0;
            for (int c = 0; c < 3; c++) {
                float a = small[(y0 * bw + x0) * 3 + c], b = small[(y0 * bw + x0 + 1) * 3 + c];
                float cc = small[((y0 + 1) * bw + x0) * 3 + c], d = small[((y0 + 1) * bw + x0 + 1) * 3 + c];
                float v = (a * (1 - ax) + b * ax) * (1 - ay) + (cc * (1 - ax) + d * ax) * ay;
                hdr[(y * w + x) * 3 + c] += v * strength * 3f;
            }
        }
    }

    /**
     * Separable box blur, horizontal into tmp then vertical; clamped edges mean every output
     * averages exactly 2r+1 samples per pass.
     */
    private static float[] blur(float[] src, int w, int h, int r) {
        float[] tmp = new float[src.length], dst = new float[src.length];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
            for (int c = 0; c < 3; c++) {
                float sum = 0; int n = 0;
                for (int k = -r; k <= r; k++) {
                    int xx = Math.min(w - 1, Math.max(0, x + k));
                    sum += src[(y * w + xx) * 3 + c]; n++;
                }
                tmp[(y * w + x) * 3 + c] = sum / n;
            }
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
            for (int c = 0; c < 3; c++) {
                float sum = 0; int n = 0;
                for (int k = -r; k <= r; k++) {
                    int yy = Math.min(h - 1, Math.max(0, y + k));
                    sum += tmp[(yy * w + x) * 3 + c]; n++;
                }
                dst[(y * w + x) * 3 + c] = sum / n;
            }
        return dst;
    }

    /**
     * Rational filmic curve capped at 1; e.g. x=1 gives 2.54/3.16≈0.80.
     */
    private static float aces(float x) {
        x = Math.max(0, x);
        return Math.min(1, (x * (2.51f * x + 0.03f)) / (x * (2.43f * x + 0.59f) + 0.14f));
    }

    /**
     * The weight 1-|2g-1| leaves 0, 0.5 and 1 fixed and pushes values between away from mid-grey,
     * e.g. g=0.75 becomes 0.765.
     */
    private static float contrast(float v) {
        // in srgb: gentle s-curve, then back to linear
        float g = (float) Math.pow(v, 1 / 2.2);
        g += (g - 0.5f) * 0.12f * (1 - Math.abs(2 * g - 1));
        return (float) Math.pow(Math.max(0, Math.min(1, g)), 2.2);
    }

    /**
     * Encodes with a 1/2.2 power and rounds to 0..255; e.g. 0.5 becomes 186.
     */
    private static int toSrgb(float v) {
        return Math.min(255, Math.max(0, Math.round((float) Math.pow(v, 1 / 2.2) * 255)));
    }
}
