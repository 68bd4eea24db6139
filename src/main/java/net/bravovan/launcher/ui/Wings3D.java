/*
 * Builds and animates a JavaFX 3D preview of a pair of wing halves. show loads a model for a wing
 * id, caching it statically, from a binary mesh and a texture. It then creates mesh views for each
 * half: one whole mesh, one piece per bone for rigged wings, or crown and blade parts for living
 * wings. It adds optional glow and highlight overlays, gear meshes and particle quads, all chained
 * to that half's Affine. An AnimationTimer, running only while the group is in a scene, calls step
 * each frame. step eases the flap parameters toward targets from motion, style and settings,
 * rewrites every bone, particle, gear and half transform, and repaints the glow and highlight
 * strips.
 */
package net.bravovan.launcher.ui;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javafx.animation.AnimationTimer;
import javafx.scene.Group;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Affine;

import net.bravovan.launcher.data.LauncherSettings;
import net.bravovan.launcher.data.WingsCatalog;
import net.bravovan.velo.client.cosmetics.wings.WingRigs;

/** 3D wing preview. Geometry loads from the bundled `.vmesh`, the texture from the per-type PNG.
 *  Each half is posed every frame in {@link #step}; bone, glow, highlight, particle and gear
 *  transforms are rebuilt there too. {@link #show} is keyed by type id. */
public final class Wings3D {

    /**
     * Model cache keyed by wing id, filled by load; the shown code only adds entries, so a loaded
     * model is reused for every later show of that id.
     */
    private static final Map<String, Model> MODELS = new HashMap<>();
    /**
     * Attachment offsets are in the units step multiplies by 16, so the default 0.3 places the
     * shoulder at 16 * 0.3 - 8 = -3.2 on Y before the type and settings offsets are added.
     */
    private static final float ATTACH_Y = 0.3f;
    private static final float ATTACH_Z = 0.17f;
    /**
     * Each half is pushed sideways by 16 * side * 0.05, giving +0.8 or -0.8 on X.
     */
    private static final float SHOULDER_X = 0.05f;
    private final Group node = new Group();
    private final AnimationTimer timer;
    private Model model;
    private WingsCatalog.WingType type;
    /**
     * One Affine per half, rewritten every step; it comes first in the transform chain of every
     * view built for that half, including bone pieces, overlays, gears and particles.
     */
    private Affine[] transforms = new Affine[0];
    /** Bone rigs per wing id, cached; used by writhing styles. */
    private static final Map<String, WingRigs.Arms[]> ARMS = new HashMap<>();
    /**
     * Per-half bone rigs for the current wing, or null when it does not writhe or animate with an
     * effect motion; an individual entry may also be null.
     */
    private WingRigs.Arms[] arms;
    /**
     * Slots sized arms() * 8 per half; only bones that own at least one triangle get an Affine,
     * and step skips the null slots.
     */
    private Affine[][] boneTransforms = new Affine[0][];
    /**
     * Latest 12-float-per-bone matrices from WingRigs.bones for each half; step reads them again
     * to move particles with their bone.
     */
    private float[][] bonePose = new float[0][];
    /**
     * Time fed to the bone pose, wrapped at 4 in step.
     */
    private double writheClock;
    /**
     * Passed to WingRigs.bones unchanged each frame as its amount argument.
     */
    private static final float WRITHE_AMOUNT = 0.45f;
    /** Per-effect glow overlay: the glow description, one view per half and its painted strip. */
    private WingRigs.Glow glow;
    private MeshView[] glowViews = new MeshView[0];
    private WritableImage glowStrip;
    /**
     * Glow strip size: u spans 256 texels for the pattern key, v spans 16 rows for the mask,
     * matching the centring math in glowCoordinates.
     */
    private static final int GLOW_W = 256;
    private static final int GLOW_H = 16;
    /** The body's own material, kept so recolor can re-tint its texture live. */
    private PhongMaterial wingMaterial;
    /**
     * Set from WingRigs.recolorable for the current id; when false, step skips the tint path and
     * uses -1 as the tint.
     */
    private boolean recolorable;
    private String recolorId;
    /**
     * Tints in step are either -1 or a colour at least zero, so -2 never matches and forces the
     * first frame after show to apply the diffuse colour.
     */
    private int shownTint = -2;
    /**
     * Tinted particle sprites keyed by cell and colour as computed in sprite.
     */
    private static final Map<Integer, Image> SPRITES = new HashMap<>();
    /** One spin transform per gear, turned each frame. Parallel array of the gear's pivot,
     *  ratio and side. */
    private Affine[] gearTransforms = new Affine[0];
    private float[] gearInfo = new float[0]; // {px, py, ratio, side} per part
    /**
     * Accumulated gear rotation, wrapped in step by a fixed modulus.
     */
    private double gearAngle;
    /** Painted strip for the moving highlight. */
    private WritableImage shineStrip;
    private int shineColor; // highlight base colour (RGB)
    /**
     * Highlight animation time, wrapped at 3400 seconds in step.
     */
    private double shineSeconds;
    private static final int SHINE_STRIP = 256;
    /**
     * Used squared in step, so the bend term reaches the yaw scaled by 0.65 * 0.65 = 0.4225.
     */
    private static final float BEND_AT = 0.65f;
    private Motion motion = Motion.IDLE;
    /**
     * Flap phase in radians, kept in [0, 2π) by the modulo in step.
     */
    private double phase;
    /**
     * Start values equal the IDLE targets in step, before style and settings scale them.
     */
    private float sweep = 0.45f, amplitude = 0.24f, frequency = 0.28f, lift = 0.05f;
    /**
     * Timestamp of the previous step in nanoseconds; 0 means no previous frame, so the first step
     * uses a dt of zero.
     */
    private long last;
    /** Live cosmetic tuning (tint/spread/speed + per-axis offsets). Applied in step(). */
    private WingsCatalog.Settings settings = WingsCatalog.Settings.DEFAULT;
    /**
     * Null until atlas() first runs; set to an empty array if loading throws, which makes sprite
     * produce transparent images.
     */
    private static int[] atlasPixels;
    private static int atlasWidth;

    /**
     * Adds the group to the parent at once. The timer starts when the group gains a scene and
     * stops when it loses one, so no frames run while the preview is detached.
     */
    public Wings3D(Group parent) {
        parent.getChildren().add(node);
        this.timer = new AnimationTimer() {
            @Override public void handle(long now) {
                // When the render gate reports the group hidden, the frame is skipped and last is
                // left unchanged, so the next visible frame sees a large gap that step clamps to
                // 0.1 s.
                if (!RenderGate.visible(node)) return;
                step(now);
            }
        };
        node.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) timer.stop();
            else timer.start();
        });
    }
    /** Activity drives the animation vocabulary; styles differ in speed/amplitude on top. */
    public enum Motion { IDLE, WALK, FLY, GLIDE, SNEAK, SWIM }

    /**
     * Fluent setter; the new motion takes effect gradually through the easing in step rather than
     * snapping.
     */
    public Wings3D motion(Motion motion) { this.motion = motion; return this; }

    public Wings3D settings(WingsCatalog.Settings settings) {
        // A null argument falls back to the default settings, so step can always read settings
        // without a null check.
        this.settings = settings == null ? WingsCatalog.Settings.DEFAULT : settings;
        return this;
    }

    /**
     * Rebuilds every view for a wing id. A null or unknown id clears the preview. The same id as
     * the current one is a no-op, and an id whose model fails to load leaves the previous wing
     * shown.
     */
    public void show(String id) {
        // An id the catalog does not know is treated the same as null.
        final WingsCatalog.WingType next = id == null ? null : WingsCatalog.byId(id).orElse(null);
        if (next == null) {
            // Clearing model makes step return right after updating last, so the per-half arrays
            // left in place are never read while nothing is shown.
            node.getChildren().clear();
            type = null;
            model = null;
            arms = null;
            gearTransforms = new Affine[0];
            shineStrip = null;
            glow = null;
            glowStrip = null;
            glowViews = new MeshView[0];
            particleTransforms = new Affine[0];
            living = null;
            return;
        }
        // Only the id is compared, so a change to performance mode takes effect the next time a
        // different wing is shown.
        if (type != null && type.id().equals(next.id())) return;
        final Model m = load(next.id());
        if (m == null) return;
        type = next;
        this.model = m;
        // In performance mode the effect, bone motion, highlight overlay and living wings are all
        // skipped, leaving the plain textured mesh plus any gears.
        final boolean light = LauncherSettings.get().performanceMode;
        final WingRigs.Effect effect = light ? null : WingRigs.effect(next.id());
        // The tentacle style always writhes; other styles use the effect's motion, and with no
        // effect the wing is not rigged.
        final WingRigs.Motion armMotion = light ? null
            : "tentacle".equals(next.style()) ? WingRigs.Motion.WRITHE
            : effect != null ? effect.motion() : null;
        glow = effect != null ? effect.glow() : null;
        // Glow coordinates are computed once per show, from the texture and the vertex positions,
        // and are shared by the overlay meshes and particle source selection.
        final float[][] glowUv = glow == null ? null : glowCoordinates(m, glow);
        arms = armMotion == null ? null : arms(next.id(), m, armMotion);
        boneTransforms = new Affine[m.halves.length][];
        bonePose = new float[m.halves.length][];
        final PhongMaterial material = new PhongMaterial();
        material.setDiffuseMap(m.texture);
        wingMaterial = material;
        // The new material has no diffuse colour applied yet, so resetting shownTint makes the
        // next step tint it again.
        shownTint = -2;
        recolorable = WingRigs.recolorable(next.id());
        recolorId = next.id();
        material.setSpecularColor(Color.rgb(40, 40, 40));
        // The shine colour also sets the body's specular colour, and this check is not gated by
        // performance mode, unlike the highlight overlay below.
        if (WingRigs.shine(next.id()) != null) {
            final int c = WingRigs.shine(next.id()).color();
            material.setSpecularColor(Color.rgb(c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF));
            material.setSpecularPower(22);
        }
        final List<MeshView> views = new ArrayList<>();
        final List<Affine> gears = new ArrayList<>();
        final List<Float> info = new ArrayList<>();
        final WingRigs.Rig rig = WingRigs.rig(next.id());
        /* Optional highlight: a painted strip mapped across each half by its band() value,
         * drawn over a slightly lifted copy of the body. */
        final WingRigs.Shine shine = light ? null : WingRigs.shine(next.id());
        PhongMaterial shineMaterial = null;
        shineStrip = null;
        if (shine != null) {
            // A 256 by 1 strip; each vertex's u picks a column and step repaints the columns every
            // frame to move the highlight.
            shineStrip = new WritableImage(SHINE_STRIP, 1);
            shineColor = shine.color() & 0xFFFFFF;
            shineMaterial = new PhongMaterial(Color.WHITE);
            shineMaterial.setDiffuseMap(shineStrip);
            shineMaterial.setSelfIlluminationMap(shineStrip);
            shineMaterial.setSpecularColor(Color.TRANSPARENT);
        }
        /* Glow overlay: a second painted strip, u keyed by the glow pattern and v by the texture
         * mask, drawn over lifted copies of the body. */
        final List<MeshView> overlays = new ArrayList<>();
        PhongMaterial glowMaterial = null;
        glowStrip = null;
        if (glow != null) {
            glowStrip = new WritableImage(GLOW_W, GLOW_H);
            glowMaterial = new PhongMaterial(Color.WHITE);
            glowMaterial.setDiffuseMap(glowStrip);
            glowMaterial.setSelfIlluminationMap(glowStrip);
            glowMaterial.setSpecularColor(Color.TRANSPARENT);
        }
        // Only the plain-mesh branch fills these slots; in the rigged branch glow overlays go
        // straight into overlays and these entries stay null.
        glowViews = new MeshView[glow == null ? 0 : m.halves.length];
        transforms = new Affine[m.halves.length];
        halfViews = new MeshView[m.halves.length];
        /* Living wings: blade triangles carry scrolling energy coordinates, crown triangles keep
         * the wing texture. Only for wings without rigs or glow. */
        final LivingData livingData = light || arms != null || glow != null ? null : living(next.id(), m);
        living = livingData == null ? null : new LivingHalf[m.halves.length];
        PhongMaterial energyMaterial = null;
        PhongMaterial crownMaterial = null;
        if (livingData != null) {
            energyMaterial = new PhongMaterial(Color.WHITE);
            energyMaterial.setDiffuseMap(livingData.energy());
            energyMaterial.setSpecularColor(Color.rgb(40, 40, 40));
            crownMaterial = new PhongMaterial(Color.WHITE);
            crownMaterial.setDiffuseMap(livingData.crownTexture());
            crownMaterial.setSpecularColor(Color.rgb(170, 170, 180));
            crownMaterial.setSpecularPower(24);
        }
        // Each half gets exactly one of three body builds (bone pieces, living crown and blades,
        // or one plain mesh), then an optional highlight and its gears.
        for (int i = 0; i < m.halves.length; i++) {
            final Half h = m.halves[i];
            transforms[i] = new Affine();
            final WingRigs.Arms halfArms = arms == null ? null : arms[i];
            if (halfArms != null) {
                // One mesh view per bone, each parented to its own transform.
                final Map<Integer, List<Integer>> pieces = new TreeMap<>();
                // Triangles are grouped by the bone of their first corner, stored as start offsets
                // into the index array. The TreeMap keeps the views in ascending bone order, and
                // bone -1 collects triangles that no bone owns.
                for (int t = 0; t < h.triangles.length; t += 3)
                    pieces.computeIfAbsent(WingRigs.bone(halfArms, h.triangles[t]),
                        b -> new ArrayList<>()).add(t);
                // Room for up to eight bones per arm, indexed directly by the bone number that
                // WingRigs.bone returns.
                boneTransforms[i] = new Affine[halfArms.arms() * 8];
                final float[] lifted = glowMaterial != null ? lifted(h.geometry) : null;
                for (final var piece : pieces.entrySet()) {
                    final int bone = piece.getKey();
                    // Unowned triangles follow only the half transform; owned ones put their bone
                    // matrix after it, so the bone acts in the half's local space before the half
                    // transform places the result.
                    final Affine[] chain = bone < 0 ? new Affine[] { transforms[i] } : new Affine[] {
                        transforms[i], boneTransforms[i][bone] = new Affine()
                    };
                    // Each bone gets its own compacted sub-mesh so that moving one bone's
                    // transform does not drag triangles that belong to another bone.
                    views.add(view(piece(h.geometry, h.uv, h.triangles, piece.getValue()), material, chain));
                    if (glowMaterial != null)
                        overlays.add(view(piece(lifted, glowUv[i], h.triangles, piece.getValue()), glowMaterial, chain));
                }
            } else if (livingData != null) {
                // One flag per triangle from the living data, whose length load checks against
                // this half's triangle count.
                final boolean[] crown = livingData.crown()[i];
                final List<Integer> crownTris = new ArrayList<>();
                final List<Integer> bladeTris = new ArrayList<>();
                // Triangle t starts at index t * 3, which is the offset form that piece expects.
                for (int t = 0; t < crown.length; t++) (crown[t] ? crownTris : bladeTris).add(t * 3);
                views.add(view(piece(h.geometry, h.uv, h.triangles, crownTris), crownMaterial, transforms[i]));
                // Corner vertex indices of the blade triangles laid out flat, three per triangle
                // in order.
                final int[] corners = new int[bladeTris.size() * 3];
                for (int t = 0; t < bladeTris.size(); t++)
                    for (int k = 0; k < 3; k++) corners[t * 3 + k] = h.triangles[bladeTris.get(t) + k];
                final TriangleMesh blades = new TriangleMesh();
                // Blades keep the full point list but get one texture coordinate per corner rather
                // than per vertex, so stepLiving can shift each triangle's u independently even
                // where triangles share a vertex.
                blades.getPoints().setAll(h.geometry);
                // All zero until stepLiving writes real values; the same array is later written
                // back into the mesh every frame.
                final float[] coords = new float[corners.length * 2];
                blades.getTexCoords().setAll(coords);
                final int[] faces = new int[corners.length * 2];
                for (int c = 0; c < corners.length; c++) {
                    // Corner c pairs point corners[c] with texcoord slot c; for example, the
                    // second blade triangle uses texcoord slots 3, 4 and 5.
                    faces[c * 2] = corners[c];
                    faces[c * 2 + 1] = c;
                }
                blades.getFaces().setAll(faces);
                halfViews[i] = view(blades, energyMaterial, transforms[i]);
                views.add(halfViews[i]);
                living[i] = new LivingHalf(blades, corners, livingData.along()[i], livingData.row()[i], coords);
            } else {
                halfViews[i] = view(mesh(h.geometry, h.uv, h.triangles), material, transforms[i]);
                views.add(halfViews[i]);
                if (glowMaterial != null) {
                    glowViews[i] = view(mesh(lifted(h.geometry), glowUv[i], h.triangles), glowMaterial, transforms[i]);
                    overlays.add(glowViews[i]);
                }
            }
            // Rigged halves get no highlight, because this overlay carries only the half transform
            // and would not follow the bones.
            if (shineMaterial != null && halfArms == null) {
                final float[] points = new float[h.geometry.length];
                final float[] across = new float[h.uv.length];
                for (int v = 0; v < h.geometry.length / 3; v++) {
                    // The same 1.004 outward scale as lifted, so the highlight sits just above the
                    // body surface.
                    points[v * 3] = h.geometry[v * 3] * 1.004f;
                    points[v * 3 + 1] = h.geometry[v * 3 + 1] * 1.004f;
                    points[v * 3 + 2] = h.geometry[v * 3 + 2] * 1.004f;
                    // The band value picks a strip column and is centred on its texel: 0 maps to
                    // 0.5 / 256 and 1 maps to 255.5 / 256, the centre of the last texel.
                    across[v * 2] = (WingRigs.band(h.geometry[v * 3], h.geometry[v * 3 + 1], h.side)
                        * ((float) SHINE_STRIP - 1) + 0.5f) / (float) SHINE_STRIP;
                    across[v * 2 + 1] = 0.5f;
                }
                overlays.add(view(mesh(points, across, h.triangles), shineMaterial, transforms[i]));
            }
            // Wings with no rig have no gears, so the gear arrays end up empty.
            if (rig == null) continue;
            final float scale = type.scale();
            for (final WingRigs.Gear gear : rig.gears()) {
                final WingRigs.GearMesh g = WingRigs.gearMesh(gear, rig, h.side, scale);
                // The wing's transform places gears pre-scaled and pre-flipped, matching the part.
                final float cx = h.side * gear.x() * scale, cy = -gear.y() * scale, cz = -gear.z() * scale;
                // Gear geometry holds six floats per vertex, of which only the first three (the
                // position) are used; the count comes from the uv array.
                final int n = g.uv().length / 2;
                final float[] points = new float[n * 3];
                for (int v = 0; v < n; v++) {
                    points[v * 3] = g.geometry()[v * 6] + cx;
                    points[v * 3 + 1] = g.geometry()[v * 6 + 1] + cy;
                    points[v * 3 + 2] = g.geometry()[v * 6 + 2] + cz;
                }
                final Affine turn = new Affine();
                // The spin transform comes after the half transform, so each gear turns within the
                // half's local space around its own centre.
                views.add(view(mesh(points, g.uv(), g.triangles()), material, transforms[i], turn));
                gears.add(turn);
                // Four floats per gear, {px, py, ratio, side}, read back by step at offsets g * 4
                // through g * 4 + 3.
                info.addAll(List.of(cx, cy, gear.ratio(), (float) h.side));
            }
        }
        this.gearTransforms = gears.toArray(new Affine[0]);
        this.gearInfo = new float[info.size()];
        for (int i = 0; i < gearInfo.length; i++) gearInfo[i] = info.get(i);
        // Overlays are added after every body view in the group.
        views.addAll(overlays);
        // Particles attach to transforms[h], so they can only be built after the loop has created
        // those transforms.
        views.addAll(particles(effect, m, glowUv));
        node.getChildren().setAll(views);
        // Poses the new views at once so the first frame does not show them in their rest pose.
        step(System.nanoTime());
    }

    /* Living wings: per-wing data read from the bundled `_living.bin` plus the energy and
     * crown textures. */
    private record LivingData(float[][] along, float[][] row, boolean[][] crown,
                              Image energy, Image crownTexture) {}
    private LivingHalf[] living;
    private MeshView[] halfViews = new MeshView[0];
    private double livingSeconds;
    /**
     * Living data per wing id; NOT_LIVING caches failures, so a missing or mismatched file is only
     * looked up once.
     */
    private static final Map<String, LivingData> LIVING = new HashMap<>();
    private static final Set<String> NOT_LIVING = new HashSet<>();

    /**
     * Works on the blade texcoords of each living half, one triangle at a time, and writes all of
     * them back to the mesh.
     */
    private void stepLiving(float seconds) {
        // The phase drifts with a small wobble; each triangle's u is shifted by a whole number
        // so its three corners stay within one period of the energy texture.
        final float phase = 1.6f * seconds + 0.35f * (float) Math.sin(1.1f * seconds)
            + 0.12f * (float) Math.sin(2.3f * seconds);
        for (final LivingHalf half : living) {
            if (half == null) continue;
            final int[] corners = half.corners();
            final float[] coords = half.coords();
            // The t + 2 bound keeps a trailing partial triple from being read.
            for (int t = 0; t + 2 < corners.length; t += 3) {
                float min = Float.MAX_VALUE;
                for (int k = 0; k < 3; k++) min = Math.min(min, phase - half.along()[corners[t + k]]);
                // Example: with phase 2.0 and corner along values 0.2, 0.5 and 0.9, the
                // differences are 1.8, 1.5 and 1.1, so the shift is 1 and u becomes 0.8 / 3, 0.5 /
                // 3 and 0.1 / 3.
                final float shift = (float) Math.floor(min);
                for (int k = 0; k < 3; k++) {
                    final int v = corners[t + k];
                    // Clamping at 2.999 keeps u below 1, so a triangle whose corners span three or
                    // more units has its far corners flattened at the edge.
                    coords[(t + k) * 2] = Math.min(2.999f, phase - half.along()[v] - shift) / 3;
                    coords[(t + k) * 2 + 1] = half.row()[v];
                }
            }
            // Rewrites the whole texcoord array every frame so the mesh picks up the new scroll.
            half.blades().getTexCoords().set(0, coords, 0, coords.length);
        }
    }

    /**
     * Reads a magic int, a half count, then for each half a vertex count, a triangle count, one
     * along float and one row float per vertex, a skipped block of four bytes per vertex, and one
     * crown byte per triangle.
     */
    private static synchronized LivingData living(String id, Model m) {
        if (NOT_LIVING.contains(id)) return null;
        final LivingData cached = LIVING.get(id);
        if (cached != null) return cached;
        try (var bin = WingsCatalog.class.getResourceAsStream(
                 "/net/bravovan/launcher/wings/textures/living/" + id + "_living.bin");
             var energy = WingsCatalog.class.getResourceAsStream(
                 "/net/bravovan/launcher/wings/textures/living/" + id + "_energy.png");
             var crown = WingsCatalog.class.getResourceAsStream(
                 "/net/bravovan/launcher/wings/textures/living/" + id + "_crown.png")) {
            if (bin == null || energy == null || crown == null) { NOT_LIVING.add(id); return null; }
            final var in = new DataInputStream(new BufferedInputStream(bin));
            // Both the file's magic and its half count must match before anything else is read.
            if (in.readInt() != 0x564C5735 || in.readInt() != m.halves.length) {
                NOT_LIVING.add(id);
                return null;
            }
            final int halves = m.halves.length;
            final float[][] along = new float[halves][];
            final float[][] row = new float[halves][];
            final boolean[][] crownTris = new boolean[halves][];
            for (int h = 0; h < halves; h++) {
                final int vertices = in.readInt();
                final int triangles = in.readInt();
                // The vertex and triangle counts must match the loaded model, because the arrays
                // are indexed by the model's own vertices and triangles.
                if (vertices != m.halves[h].geometry().length / 3
                    || triangles * 3 != m.halves[h].triangles().length) {
                    NOT_LIVING.add(id);
                    return null;
                }
                along[h] = new float[vertices];
                row[h] = new float[vertices];
                for (int v = 0; v < vertices; v++) along[h][v] = in.readFloat();
                for (int v = 0; v < vertices; v++) row[h][v] = in.readFloat();
                in.skipNBytes(vertices * 4L); // per-vertex block not used here
                crownTris[h] = new boolean[triangles];
                for (int t = 0; t < triangles; t++) crownTris[h][t] = in.readByte() != 0;
            }
            final LivingData data = new LivingData(along, row, crownTris,
                new Image(energy), new Image(crown));
            LIVING.put(id, data);
            return data;
        } catch (Exception e) {
            NOT_LIVING.add(id);
            return null;
        }
    }

    /**
     * Uses each corner's point index as its texcoord index too, so uv must hold one pair per
     * point.
     */
    private static TriangleMesh mesh(float[] points, float[] uv, int[] triangles) {
        final TriangleMesh mesh = new TriangleMesh();
        mesh.getPoints().setAll(points);
        mesh.getTexCoords().setAll(uv);
        final int[] faces = new int[triangles.length * 2];
        for (int t = 0; t < triangles.length; t++) {
            faces[t * 2] = triangles[t];
            faces[t * 2 + 1] = triangles[t];
        }
        mesh.getFaces().setAll(faces);
        return mesh;
    }

    /**
     * Culling is off so both faces of the thin wing surfaces render; the transforms are applied in
     * the order given.
     */
    private static MeshView view(TriangleMesh mesh, PhongMaterial material, Affine... transforms) {
        final MeshView view = new MeshView(mesh);
        view.setMaterial(material);
        view.setCullFace(CullFace.NONE);
        view.getTransforms().setAll(transforms);
        return view;
    }

    /** Copy of a part's geometry scaled slightly outward, so overlays sit just above the body. */
    private static float[] lifted(float[] points) {
        final float[] out = new float[points.length];
        for (int i = 0; i < points.length; i++) out[i] = points[i] * 1.004f;
        return out;
    }

    /**
     * side is -1 or 1, taken from the sign of the summed hinge-relative X. weight runs from 0 at
     * the hinge to 1 at one span out.
     */
    private record Half(int side, float[] geometry, float[] uv, float[] weight, int[] triangles) {}

    private record Model(Half[] halves, Image texture) {}

    /** Glow strip coordinates per vertex: u is the pattern key, v the texture mask row. */
    private static float[][] glowCoordinates(Model m, WingRigs.Glow glow) {
        final PixelReader reader = m.texture.getPixelReader();
        final int tw = (int) m.texture.getWidth(), th = (int) m.texture.getHeight();
        final float[][] out = new float[m.halves.length][];
        for (int h = 0; h < m.halves.length; h++) {
            final Half half = m.halves[h];
            final int n = half.geometry.length / 3;
            // The floor of 0.0001 keeps the distance ratio finite for a half whose vertices all
            // sit at the hinge.
            float far = 0.0001f;
            for (int v = 0; v < n; v++) far = Math.max(far, length(half.geometry, v));
            final float[] uv = new float[n * 2];
            for (int v = 0; v < n; v++) {
                // With no pixel reader the sample is 0, and whatever mask WingRigs gives for it
                // applies to every vertex.
                final int argb = reader == null ? 0 : reader.getArgb(
                    Math.max(0, Math.min(tw - 1, (int) (half.uv[v * 2] * tw))),
                    Math.max(0, Math.min(th - 1, (int) (half.uv[v * 2 + 1] * th))));
                final float mask = WingRigs.mask(glow, argb);
                final float key = WingRigs.glowKey(glow.pattern(),
                    half.geometry[v * 3], half.geometry[v * 3 + 1], half.geometry[v * 3 + 2],
                    half.side, length(half.geometry, v) / far);
                // Both values are centred on texels: key 0 maps to 0.5 / 256, and mask 1 maps to
                // 15.5 / 16, the middle of the last row.
                uv[v * 2] = (key * 255 + .5f) / 256f;
                uv[v * 2 + 1] = (mask * 15 + .5f) / 16f;
            }
            out[h] = uv;
        }
        return out;
    }

    private static float length(float[] points, int v) {
        return (float) Math.sqrt(points[v * 3] * points[v * 3] + points[v * 3 + 1] * points[v * 3 + 1]
            + points[v * 3 + 2] * points[v * 3 + 2]);
    }

    /**
     * The cache key is the id alone, so the rigs built with the motion from the first call are
     * reused even if a later show passes a different motion.
     */
    private static synchronized WingRigs.Arms[] arms(String id, Model m, WingRigs.Motion motion) {
        final WingRigs.Arms[] cached = ARMS.get(id);
        if (cached != null) return cached;
        final WingRigs.Arms[] found = new WingRigs.Arms[m.halves.length];
        for (int h = 0; h < found.length; h++)
            found[h] = WingRigs.arms(m.halves[h].geometry, 3, m.halves[h].triangles, motion);
        ARMS.put(id, found);
        return found;
    }

    /* --- Particles: unit quads moved by the WingRigs simulation, one material per kind,
     * attached to the half they ride so they swing with the wing. */
    private WingRigs.Particles[] particleKinds = new WingRigs.Particles[0];
    private int[] particleIndex = new int[0];
    private int[] particleHalf = new int[0];
    private Affine[] particleTransforms = new Affine[0];
    private int[][] particleSources = new int[0][];
    private double fxSeconds;

    /**
     * Every particle instance shares the one unit quad mesh and has its own transform. Materials
     * are created per half and kind, and the parallel arrays filled here are indexed by particle
     * number in step.
     */
    private List<MeshView> particles(WingRigs.Effect effect, Model m, float[][] glowUv) {
        final List<MeshView> views = new ArrayList<>();
        final List<WingRigs.Particles> kinds = new ArrayList<>();
        final List<Integer> index = new ArrayList<>(), halves = new ArrayList<>();
        final List<Affine> moves = new ArrayList<>();
        // Reset before the early return so step never indexes sources from an earlier wing.
        particleSources = new int[m.halves.length][];
        if (effect == null || effect.particles().length == 0) {
            particleKinds = new WingRigs.Particles[0];
            particleIndex = particleHalf = new int[0];
            particleTransforms = new Affine[0];
            return views;
        }
        final TriangleMesh quad = new TriangleMesh();
        // A square from -1 to 1 in X and Y at Z 0, made of two triangles, so the transform's scale
        // equals the half-width.
        quad.getPoints().setAll(new float[] {-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0});
        quad.getTexCoords().setAll(new float[] {0, 0, 1, 0, 1, 1, 0, 1});
        quad.getFaces().setAll(new int[] {0, 0, 1, 1, 2, 2, 0, 0, 2, 2, 3, 3});
        for (int h = 0; h < m.halves.length; h++) {
            particleSources[h] = sources(effect, m, h, glowUv);
            for (final WingRigs.Particles kind : effect.particles()) {
                final PhongMaterial material = new PhongMaterial(Color.WHITE);
                final Image sprite = sprite(WingRigs.cell(kind.kind()), kind.color());
                material.setDiffuseMap(sprite);
                material.setSelfIlluminationMap(sprite);
                material.setSpecularColor(Color.TRANSPARENT);
                for (int k = 0; k < kind.count(); k++) {
                    final Affine move = new Affine();
                    move.setToTransform(1e-4, 0, 0, 0, 0, 1e-4, 0, 0, 0, 0, 1e-4, 0); // collapsed until the first frame
                    // The half transform comes first, so a particle placed in half space swings
                    // with the wing.
                    views.add(view(quad, material, transforms[h], move));
                    kinds.add(kind);
                    index.add(k);
                    halves.add(h);
                    moves.add(move);
                }
            }
        }
        particleKinds = kinds.toArray(new WingRigs.Particles[0]);
        particleIndex = index.stream().mapToInt(Integer::intValue).toArray();
        particleHalf = halves.stream().mapToInt(Integer::intValue).toArray();
        particleTransforms = moves.toArray(new Affine[0]);
        return views;
    }

    /** The vertices an effect's particles emit from, chosen by its source; fewer than 8 falls
     *  back to the whole half. */
    private static int[] sources(WingRigs.Effect effect, Model m, int h, float[][] glowUv) {
        final Half half = m.halves[h];
        final int n = half.geometry.length / 3;
        float far = 0.0001f;
        for (int v = 0; v < n; v++) far = Math.max(far, length(half.geometry, v));
        final List<Integer> picked = new ArrayList<>();
        for (int v = 0; v < n; v++) {
            final boolean use = switch (effect.source()) {
                case TIPS -> length(half.geometry, v) / far > 0.6f;
                // Inverts the v encoding of glowCoordinates, (mask * 15 + 0.5) / 16, so this picks
                // vertices whose glow mask exceeds 0.5.
                case GLOW -> glowUv != null
                    && (glowUv[h][v * 2 + 1] * 16 - .5f) / 15 > 0.5f;
                case ANY -> true;
            };
            if (use) picked.add(v);
        }
        // Too small a pool falls back to every vertex of the half.
        if (picked.size() < 8) {
            picked.clear();
            for (int v = 0; v < n; v++) picked.add(v);
        }
        return picked.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The particle atlas as ARGB pixels, loaded once. */
    private static synchronized int[] atlas() {
        // Synchronized with the other static cache methods, so concurrent callers load the atlas
        // only once.
        if (atlasPixels == null) try (InputStream in = Wings3D.class
                .getResourceAsStream("/net/bravovan/launcher/aura/atlas.png")) {
            if (in != null) {
                final Image atlas = new Image(in);
                atlasWidth = (int) atlas.getWidth();
                final int h = (int) atlas.getHeight();
                atlasPixels = new int[atlasWidth * h];
                atlas.getPixelReader().getPixels(0, 0, atlasWidth, h,
                    PixelFormat.getIntArgbInstance(), atlasPixels, 0, atlasWidth);
            }
        } catch (Exception ignored) { atlasPixels = new int[0]; }
        return atlasPixels;
    }

    /** Preloads the atlas and the wing's model so later previews hit the caches. */
    public static void warm(String id) {
        atlas();
        if (id == null) return;
        try { load(id); } catch (RuntimeException ignored) { }
    }

    /** An atlas cell tinted to the given colour, cached per (cell, colour). */
    private static synchronized Image sprite(int cell, int color) {
        final int key = cell << 24 ^ (color & 0xFFFFFF);
        final Image cached = SPRITES.get(key);
        if (cached != null) return cached;
        final WritableImage out = new WritableImage(64, 64);
        final int[] src = atlas();
        if (src.length > 0) {
            final int cellSize = atlasWidth / 8;
            final int x0 = (cell % 8) * cellSize, y0 = (cell / 8) * cellSize;
            final int[] px = new int[64 * 64];
            // Nearest-neighbour sampling scales the cell to 64 by 64 whatever the cell size is.
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) {
                final int a = src[(y0 + y * cellSize / 64) * atlasWidth + x0 + x * cellSize / 64] >>> 24;
                final int r = (color >> 16 & 0xFF) * a / 255, g = (color >> 8 & 0xFF) * a / 255,
                    b = (color & 0xFF) * a / 255;
                px[y * 64 + x] = a << 24 | r << 16 | g << 8 | b; // ARGB, premultiplied
            }
            out.getPixelWriter().setPixels(0, 0, 64, 64, PixelFormat.getIntArgbInstance(), px, 0, 64);
        }
        // An empty atlas still produces and caches a fully transparent 64 by 64 image.
        SPRITES.put(key, out);
        return out;
    }

    /** A sub-mesh of selected triangles with its own compact vertex buffer — each bone needs its
     *  own transform, and a shared vertex list would drag every bone along. */
    private static TriangleMesh piece(float[] points, float[] uv, int[] all, List<Integer> triangles) {
        final Map<Integer, Integer> remap = new HashMap<>();
        final List<Integer> order = new ArrayList<>();
        final int[] local = new int[triangles.size() * 3];
        int n = 0;
        for (final int tri : triangles) for (int c = 0; c < 3; c++) {
            final int v = all[tri + c];
            Integer at = remap.get(v);
            if (at == null) {
                at = order.size();
                remap.put(v, at);
                order.add(v);
            }
            local[n++] = at;
        }
        final float[] p = new float[order.size() * 3], t = new float[order.size() * 2];
        for (int i = 0; i < order.size(); i++) {
            final int v = order.get(i);
            System.arraycopy(points, v * 3, p, i * 3, 3);
            System.arraycopy(uv, v * 2, t, i * 2, 2);
        }
        return mesh(p, t, local);
    }

    /**
     * Reads a 4-byte header, a version, and a half count. Each half has a hinge point, a span, and
     * its vertices: three position floats, three skipped floats and two uv floats each. Then come
     * an index count and the indices. Any failure returns null without caching, so the next call
     * retries.
     */
    private static synchronized Model load(String id) {
        final Model cached = MODELS.get(id);
        if (cached != null) return cached;
        final WingsCatalog.WingType type = WingsCatalog.byId(id).orElse(null);
        if (type == null) return null;
        try (InputStream raw = WingsCatalog.open(id + ".vmesh");
             InputStream png = WingsCatalog.open("textures/" + id + ".png")) {
            if (raw == null || png == null) return null;
            final DataInputStream in = new DataInputStream(new BufferedInputStream(raw));
            in.readFully(new byte[4]);
            in.readInt(); // version
            final int count = in.readInt();
            final Half[] halves = new Half[count];
            final float scale = type.scale();
            for (int h = 0; h < count; h++) {
                final float hx = in.readFloat(), hy = in.readFloat(), hz = in.readFloat();
                // A floor on the span keeps the weight division finite; for example, px of -0.6
                // with a span of 0.4 gives a weight of min(1, 1.5) = 1.
                final float span = Math.max(0.001f, in.readFloat());
                final int n = in.readInt();
                final float[] g = new float[n * 3], uv = new float[n * 2], w = new float[n];
                float sideSum = 0;
                for (int v = 0; v < n; v++) {
                    // Positions are made relative to the hinge, so the half transform rotates each
                    // half about its hinge.
                    final float px = in.readFloat() - hx, py = in.readFloat() - hy, pz = in.readFloat() - hz;
                    in.readFloat(); in.readFloat(); in.readFloat(); // skipped
                    g[v * 3] = px * scale;
                    g[v * 3 + 1] = -py * scale; // Y flipped for the view
                    g[v * 3 + 2] = -pz * scale; // Z flipped for the view
                    uv[v * 2] = in.readFloat();
                    uv[v * 2 + 1] = in.readFloat();
                    w[v] = Math.min(1f, Math.abs(px) / span); // 0 at the hinge, 1 at full span
                    sideSum += px;
                }
                final int[] tris = new int[in.readInt()];
                for (int i = 0; i < tris.length; i++) tris[i] = in.readInt();
                // A half whose vertices lie mostly at negative X becomes the side -1 half, which
                // step mirrors.
                halves[h] = new Half(sideSum < 0 ? -1 : 1, g, uv, w, tris);
            }
            final Model model = new Model(halves, new Image(png));
            MODELS.put(id, model);
            return model;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Order matters: targets, then easing, then phase, then bones, living, tint, glow, particles,
     * highlight, gears, and finally the half transforms.
     */
    private void step(long now) {
        // dt is clamped to between 0 and 0.1 s; a 60 fps frame gives about 0.0167.
        final float dt = last == 0 ? 0 : Math.max(0, Math.min(0.1f, (now - last) / 1_000_000_000f));
        last = now;
        if (model == null) return;
        float targetSweep, targetAmp, targetFreq, targetLift;
        switch (motion) {
            case WALK -> { targetSweep = 0.33f; targetAmp = 0.43f; targetFreq = 0.68f; targetLift = 0.05f; }
            case FLY -> { targetSweep = 0.10f; targetAmp = 0.60f; targetFreq = 0.95f; targetLift = 0.10f; }
            case GLIDE -> { targetSweep = -0.08f; targetAmp = 0.07f; targetFreq = 1.20f; targetLift = 0.06f; }
            case SNEAK -> { targetSweep = 0.95f; targetAmp = 0.08f; targetFreq = 0.30f; targetLift = -0.20f; }
            case SWIM -> { targetSweep = 1.00f; targetAmp = 0.20f; targetFreq = 0.55f; targetLift = -0.12f; }
            default -> { targetSweep = 0.45f; targetAmp = 0.24f; targetFreq = 0.28f; targetLift = 0.05f; }
        }
        // Style multipliers scale amplitude, speed and the bend term; any unlisted style uses 1.
        final float ampStyle = switch (type.style()) {
            case "bat" -> 1.10f; case "crystal" -> 1.30f; case "tentacle" -> 0.60f; default -> 1f;
        };
        final float speedStyle = switch (type.style()) {
            case "bat" -> 1.15f; case "crystal" -> 0.90f; case "tentacle" -> 0.80f; default -> 1f;
        };
        final float flexStyle = switch (type.style()) {
            case "bat" -> 0.60f; case "crystal" -> 0.50f; case "tentacle" -> 0.30f; default -> 1f;
        };
        targetAmp *= ampStyle * settings.flapStrength();
        targetSweep += (float) Math.toRadians(settings.spread());
        targetFreq *= speedStyle * settings.flapSpeed();
        // With a 0.35 s time constant, a 60 fps frame gives k of about 0.047, so each parameter
        // closes roughly 4.7% of its gap per frame.
        final float k = 1f - (float) Math.exp(-dt / 0.35f); // ease into each motion, no snapping
        sweep += (targetSweep - sweep) * k;
        amplitude += (targetAmp - amplitude) * k;
        frequency += (targetFreq - frequency) * k;
        lift += (targetLift - lift) * k;
        phase = (phase + dt * frequency * Math.PI * 2) % (Math.PI * 2);
        final float flap = (float) (0.5 - 0.5 * Math.cos(phase)); // 0 folded, 1 spread
        // At flap 0.35 the pose equals sweep; for IDLE (sweep 0.45, amplitude 0.24) it ranges from
        // 0.366 folded to 0.606 spread.
        final float poseSweep = sweep + amplitude * (flap - 0.35f);
        final float poseLift = lift - amplitude * 0.12f * (float) Math.sin(phase);
        // Bend and the lift wobble follow sin(phase) and peak midway through each stroke.
        final float bend = -amplitude * 0.25f * flexStyle * (float) Math.sin(phase);
        /* Rigged wings: pose each bone and copy its matrix into the bone's transform. */
        if (arms != null) {
            final float writheRate = switch (motion) {
                case WALK -> 0.85f; case FLY -> 1.20f; case GLIDE -> 1.40f;
                case SNEAK -> 0.40f; case SWIM -> 1.20f; default -> 0.55f;
            };
            // Writhe speed depends on motion and the flap speed setting, not on the eased
            // frequency.
            writheClock = (writheClock + dt * writheRate * settings.flapSpeed()) % 4;
            for (int h = 0; h < arms.length && h < boneTransforms.length; h++) {
                if (arms[h] == null || boneTransforms[h] == null) continue;
                // The previous pose array for this half is passed back in, and the result is
                // stored both here and in b.
                final float[] b = bonePose[h] = WingRigs.bones(arms[h], WRITHE_AMOUNT, (float) writheClock,
                    model.halves[h].side, bonePose[h]);
                final Affine[] moves = boneTransforms[h];
                for (int bone = 0; bone < moves.length; bone++) {
                    if (moves[bone] == null) continue;
                    final int o = bone * 12;
                    // Each bone's 12 floats hold a row-major 3x3 linear part followed by the
                    // translation in entries 9 to 11.
                    moves[bone].setToTransform(b[o], b[o + 1], b[o + 2], b[o + 9],
                        b[o + 3], b[o + 4], b[o + 5], b[o + 10],
                        b[o + 6], b[o + 7], b[o + 8], b[o + 11]);
                }
            }
        }
        if (living != null) {
            // Wraps at 3400 s so the float time passed on stays bounded.
            livingSeconds = (livingSeconds + dt) % 3400;
            stepLiving((float) livingSeconds);
        }
        fxSeconds = (fxSeconds + dt) % 3400;
        // A negative tint means the wing is not recolored this frame.
        final int tint = recolorable ? WingRigs.tint(recolorId, settings.color(), (float) fxSeconds) : -1;
        if (recolorable && tint != shownTint && wingMaterial != null) {
            shownTint = tint;
            // A white diffuse colour leaves the texture unchanged, so returning to -1 restores the
            // original look.
            final int c = tint < 0 ? 0xFFFFFF : tint;
            wingMaterial.setDiffuseColor(Color.rgb(c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF));
        }
        // A recolored wing tints its glow as well.
        final WingRigs.Glow drawnGlow = glow != null && tint >= 0 ? WingRigs.tinted(glow, tint) : glow;
        if (glowStrip != null) {
            final PixelWriter writer = glowStrip.getPixelWriter();
            // These loops cover the 16 by 256 glow strip; x / 255 and y / 15 map the first and
            // last texels to exactly 0 and 1.
            for (int y = 0; y < 16; y++) for (int x = 0; x < SHINE_STRIP; x++) {
                final int c = WingRigs.glowColor(drawnGlow, x / 255f, y / 15f, (float) fxSeconds);
                final int a = c >>> 24; // premultiplied for the writer
                writer.setArgb(x, y, a << 24 | (c >> 16 & 0xFF) * a / 255 << 16
                    | (c >> 8 & 0xFF) * a / 255 << 8 | (c & 0xFF) * a / 255);
            }
        }
        /* Particles ride the bone matrices — a 3x4 transform applied to the source vertex gives
         * the moved vertex directly. */
        final float[] out = new float[7];
        for (int p = 0; p < particleTransforms.length; p++) {
            final int h = particleHalf[p];
            final int[] sources = particleSources[h];
            WingRigs.particle(particleKinds[p], particleIndex[p], h, (float) fxSeconds, sources.length, out);
            final Affine move = particleTransforms[p];
            // Faded or zero-size particles are collapsed to a near-zero scale instead of being
            // removed.
            if (out[5] < 0.02f || out[4] <= 0) {
                move.setToTransform(1e-4, 0, 0, 0, 0, 1e-4, 0, 0, 0, 0, 1e-4, 0);
                continue;
            }
            final int v = sources[(int) out[0]];
            final float[] rest = model.halves[h].geometry;
            double x = rest[v * 3], y = rest[v * 3 + 1], z = rest[v * 3 + 2];
            // On rigged halves the source vertex is moved by its bone's current pose; otherwise
            // the rest position is used and the half transform does the rest.
            final int bone = arms == null || arms[h] == null ? -1 : WingRigs.bone(arms[h], v);
            if (bone >= 0 && h < bonePose.length && bonePose[h] != null) {
                final float[] b = bonePose[h];
                final int o = bone * 12;
                final double bx = b[o] * x + b[o + 1] * y + b[o + 2] * z + b[o + 9];
                final double by = b[o + 3] * x + b[o + 4] * y + b[o + 5] * z + b[o + 10];
                z = b[o + 6] * x + b[o + 7] * y + b[o + 8] * z + b[o + 11];
                x = bx; y = by;
            }
            // Scale follows the particle's size and remaining life; out[6] is its roll angle.
            final double s = out[4] * (0.35 + 0.65 * Math.min(1f, out[5]));
            final double c = Math.cos(out[6]) * s, sn = Math.sin(out[6]) * s;
            // Rotates by the roll about Z, scales uniformly by s, and translates to the moved
            // vertex plus the particle's offset.
            move.setToTransform(c, -sn, 0, x + out[1], sn, c, 0, y + out[2],
                0, 0, s, z + out[3]);
        }
        /* Repaint the highlight strip. */
        if (shineStrip != null) {
            shineSeconds = (shineSeconds + dt) % 3400;
            final PixelWriter writer = shineStrip.getPixelWriter();
            for (int x = 0; x < SHINE_STRIP; x++) {
                final float t = x / 255f;
                final float hot = WingRigs.glintCore(t, (float) shineSeconds);
                final float a = Math.min(1f, hot + WingRigs.glint(t, (float) shineSeconds) * 0.45f);
                // Alpha tops out at 235, so even the brightest highlight stays slightly
                // translucent.
                final int alpha = Math.round(a * 235);
                // The hot core mixes the highlight colour toward white.
                final float white = Math.min(1f, hot * 1.4f);
                // Example: a red channel of 128 with white 0.5 gives 128 + 127 * 0.5, which rounds
                // to 192, then is scaled by alpha / 255.
                final int r = Math.round((shineColor >> 16 & 0xFF) + (255 - (shineColor >> 16 & 0xFF)) * white) * alpha / 255;
                final int g = Math.round((shineColor >> 8 & 0xFF) + (255 - (shineColor >> 8 & 0xFF)) * white) * alpha / 255;
                final int b = Math.round((shineColor & 0xFF) + (255 - (shineColor & 0xFF)) * white) * alpha / 255;
                writer.setArgb(x, 0, alpha << 24 | r << 16 | g << 8 | b); // premultiplied for the writer
            }
        }
        if (gearTransforms.length > 0) {
            // Gear speed grows with flap energy; for IDLE at default speed it is 0.6 + 4 * 0.24 *
            // 0.28, about 0.87 radians per second.
            gearAngle = (gearAngle + dt * (0.6 + 4.0 * amplitude * frequency) * settings.flapSpeed()) % 527.7875658030853;
            for (int g = 0; g < gearTransforms.length; g++) {
                final float px = gearInfo[g * 4], py = gearInfo[g * 4 + 1];
                // The side factor makes mirrored halves spin in opposite directions, and the ratio
                // sets each gear's relative speed.
                final double a = gearInfo[g * 4 + 3] * gearAngle * gearInfo[g * 4 + 2];
                final double c = Math.cos(a), s = Math.sin(a);
                // Rotation about Z around the pivot (px, py), written as R(p - pivot) + pivot
                // expanded into the translation terms.
                gearTransforms[g].setToTransform(c, -s, 0, px - c * px + s * py,
                    s, c, 0, py - s * px - c * py, 0, 0, 1, 0);
            }
        }
        // With no offsets the shoulder ends up at Y = 16 * 0.3 - 8 = -3.2 and Z = 16 * 0.17 =
        // 2.72.
        final float attachY = ATTACH_Y + type.offsetY() + settings.offsetY();
        final float attachZ = ATTACH_Z + settings.offsetZ();
        final float size = settings.scale();
        for (int i = 0; i < model.halves.length && i < transforms.length; i++) {
            final int s = model.halves[i].side;
            /* Lift rolls the half, sweep plus bend yaws it; the result is scaled and placed at
             * the shoulder attachment. */
            final float l = -s * poseLift;
            final float cosL = (float) Math.cos(l), sinL = (float) Math.sin(l);
            // The side sign mirrors the yaw, so both halves open symmetrically.
            final float yaw = -s * (poseSweep + bend * BEND_AT * BEND_AT);
            final float cy = (float) Math.cos(yaw), sy = (float) Math.sin(yaw);
            // Model units are scaled by 16 times the size setting, the same factor used for the
            // attachment offsets.
            final float px = 16f * size;
            transforms[i].setToTransform(
                px * cy * cosL, -px * cy * sinL, px * sy, 16 * s * SHOULDER_X,
                px * sinL,       px * cosL,      0,       16f * attachY - 8f,
                -px * sy * cosL, px * sy * sinL, px * cy, 16f * attachZ);
        }
    }

    /**
     * Per-half living state: the blade mesh, its corner vertex indices, the per-vertex along and
     * row values, and the texcoord array rewritten each frame.
     */
    private record LivingHalf(TriangleMesh blades, int[] corners, float[] along, float[] row, float[] coords) {}
}
