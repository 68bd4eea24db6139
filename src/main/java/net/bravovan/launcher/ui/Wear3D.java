package net.bravovan.launcher.ui;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

import net.bravovan.launcher.data.WearCatalog;
import net.bravovan.launcher.data.WingsCatalog;
import net.bravovan.velo.client.cosmetics.wear.WearTint;

/**
 * 3D rendering of the player's worn cosmetics - each layer's mesh file parsed once into
 * a {@link TriangleMesh}, its texture tinted by its mask for tintable layers. Each mesh
 * is offset by the pivot of the bone it mounts on. Auto-rebuilds when the wear changes
 * (subscribes to {@link WearCatalog#LISTENERS}).
 */
public final class Wear3D {

    /**
     * These caches are shared by every holder and are only touched inside the synchronized mesh
     * and texture methods, because builds run on background threads.
     */
    private static final Map<String, TriangleMesh> MESHES = new HashMap<>();
    private static final Map<String, Image> TEXTURES = new HashMap<>();
    /**
     * Weak keys let a holder dropped from its model be collected without ever being removed here.
     */
    private static final Set<Group> HOLDERS = Collections.newSetFromMap(new WeakHashMap<>());

    private Wear3D() {}

    /**
     * Attach the worn-cosmetics layer to the given model group. Rebuilds itself
     * when the wear changes and unsubscribes when the holder leaves the scene.
     */
    public static void attach(Group model, boolean slim) {
        Group holder = new Group();
        model.getChildren().add(holder);
        HOLDERS.add(holder);
        // The listener always defers the rebuild to the FX thread.
        Runnable listener = () -> Platform.runLater(() -> build(holder, slim));
        holder.sceneProperty().addListener((obs, was, now) -> {
            // Reattaching to a scene resubscribes, and the contains check keeps the immediate add
            // below from being registered twice.
            if (now == null) WearCatalog.LISTENERS.remove(listener);
            else if (!WearCatalog.LISTENERS.contains(listener)) WearCatalog.LISTENERS.add(listener);
        });
        WearCatalog.LISTENERS.add(listener);
        build(holder, slim);
    }

    private static void build(Group holder, boolean slim) {
        // The worn list and the type list are captured before the worker thread starts.
        var worn = WearCatalog.shown();
        var types = WearCatalog.all();
        // Only the most recently started build for this holder may apply its result.
        Object token = new Object();
        holder.getProperties().put(Wear3D.class, token);
        Thread.ofVirtual().start(() -> {
            List<MeshView> views = new ArrayList<>();
            for (var w : worn) {
                // A worn id with no matching type is skipped.
                var wt = types.stream().filter(t -> t.id().equals(w.id())).findFirst().orElse(null);
                if (wt == null) continue;
                Image texture = texture(wt, w.color());
                if (texture == null) continue;
                PhongMaterial mat = new PhongMaterial();
                mat.setDiffuseMap(texture);
                mat.setSpecularColor(Color.rgb(30, 30, 30));
                // A mirrored layer yields two meshes: "mesh" on bone and "mesh_l" on mirrorBone.
                // Both share one material.
                int meshes = wt.mirrorBone() != null ? 2 : 1;
                for (int i = 0; i < meshes; i++) {
                    String bone = i == 0 ? wt.bone() : wt.mirrorBone();
                    TriangleMesh tm = mesh(wt.files().get(i == 0 ? "mesh" : "mesh_l"), bone, slim);
                    if (tm == null) continue;
                    MeshView mv = new MeshView(tm);
                    mv.setMaterial(mat);
                    mv.setCullFace(CullFace.NONE);
                    // The id tag is what lets nudge find this view later.
                    mv.setUserData(w.id());
                    place(mv, w.offset(), w.depth());
                    views.add(mv);
                }
            }
            // The finished set replaces the holder's previous children wholesale.
            Platform.runLater(() -> {
                if (holder.getProperties().get(Wear3D.class) == token) holder.getChildren().setAll(views);
            });
        });
    }

    /** Position the mesh relative to its bone: offset up/down, depth in/out. */
    private static void place(MeshView mv, int offset, int depth) {
        // Offset and depth are in quarter units: offset 2 moves the mesh 0.5, and depth 4 moves it
        // -1 on Z.
        mv.setTranslateY(offset / 4.0);
        mv.setTranslateZ(-depth / 4.0);
    }

    /** Nudge every mounted layer with the given id live. */
    public static void nudge(String id, int offset, int depth) {
        // This moves live scene nodes, so it belongs on the FX thread.
        for (Group holder : HOLDERS) {
            for (Node n : holder.getChildren())
                if (n instanceof MeshView mv && id.equals(mv.getUserData()))
                    place(mv, offset, depth);
        }
    }

    /** Pivot of the bone a mesh mounts on; mesh points are offset by it. */
    private static double[] pivot(String bone) {
        // Any bone not listed falls back to the pivot at {0, -8, 0}.
        return switch (bone) {
            case "rightArm" -> new double[]{-5, -6, 0};
            case "leftArm" -> new double[]{5, -6, 0};
            case "rightLeg" -> new double[]{-2, 4, 0};
            case "leftLeg" -> new double[]{2, 4, 0};
            default -> new double[]{0, -8, 0};
        };
    }

    /** Parse a binary mesh: 4-byte magic, an int header field, the vertex count, then per
     *  vertex x,y,z, three unused floats and u,v; then the index count and the indices.
     *  Points are offset by the bone's pivot. Cached per file, bone and slimness. */
    private static synchronized TriangleMesh mesh(String sha, String bone, boolean slim) {
        // Slimness is part of the key because it changes arm point positions.
        String key = sha + "|" + bone + "|" + slim;
        TriangleMesh cached = MESHES.get(key);
        // A cached mesh or a null file hash returns immediately. Failed parses are never cached,
        // so they are retried on the next build.
        if (cached != null || sha == null) return cached;
        Path file = WingsCatalog.file(sha);
        if (file == null) return null;
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(Files.newInputStream(file)))) {
            // The magic bytes and the header int are read only to skip past them.
            in.readFully(new byte[4]);
            in.readInt();
            int vc = in.readInt();
            double[] pv = pivot(bone);
            // slim arms are three quarters as wide: squeeze x toward the arm's outer side
            float scale = !slim ? 0f : "leftArm".equals(bone) ? -1f : "rightArm".equals(bone) ? 1f : 0f;
            float[] points = new float[vc * 3];
            float[] uvs = new float[vc * 2];
            for (int i = 0; i < vc; i++) {
                float x = in.readFloat(), y = in.readFloat(), z = in.readFloat();
                in.readFloat(); in.readFloat(); in.readFloat(); // unused
                if (scale != 0) x = scale + (x - scale) * 0.75f;
                points[i * 3] = (float) (x + pv[0]);
                points[i * 3 + 1] = (float) (y + pv[1]);
                points[i * 3 + 2] = (float) (z + pv[2]);
                uvs[i * 2] = in.readFloat();
                uvs[i * 2 + 1] = in.readFloat();
            }
            int fc = in.readInt();
            // TriangleMesh faces are (point, texcoord) index pairs. Each vertex carries its own
            // UV, so both entries use the same index. fc counts indices, three per triangle.
            int[] faces = new int[fc * 2];
            for (int i = 0; i < fc; i++) {
                int vi = in.readInt();
                faces[i * 2] = vi;
                faces[i * 2 + 1] = vi;
            }
            TriangleMesh tm = new TriangleMesh();
            tm.getPoints().setAll(points);
            tm.getTexCoords().setAll(uvs);
            tm.getFaces().setAll(faces);
            MESHES.put(key, tm);
            return tm;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Texture for a layer, tinted by its mask when the layer is tintable and the
     * wearer set a valid tint.
     *
     * @param colorArgb the wearer's tint code; it only applies when the layer is
     *                  tintable, and 0 leaves the texture untouched.
     */
    static synchronized Image texture(WearCatalog.WearType wt, int colorArgb) {
        // tinted layers cache per (layer, color); untinted ones fold onto a single key
        int c = wt.tintable() && WearTint.valid(colorArgb)
                ? colorArgb : 0;
        // The key holds the effective tint, so an invalid or non-tintable color shares the
        // untinted entry.
        String key = wt.id() + ":" + c;
        Image cached = TEXTURES.get(key);
        if (cached != null) return cached;
        Path base = WingsCatalog.file(wt.files().get("texture"));
        Path maskFile = c > 0 ? WingsCatalog.file(wt.files().get("mask")) : null;
        if (base == null || (c > 0 && maskFile == null)) return null; // don't poison the cache
        try {
            // Image(InputStream) loads synchronously, so width and height are known immediately.
            Image out = new Image(Files.newInputStream(base));
            if (c > 0) {
                Image mask = new Image(Files.newInputStream(maskFile));
                int w = (int) out.getWidth(), h = (int) out.getHeight();
                PixelReader br = out.getPixelReader();
                PixelReader mr = mask.getPixelReader();
                int[] px = new int[w * h];
                int[] am = new int[w * h];
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++) {
                        px[y * w + x] = br.getArgb(x, y);
                        // the mask may differ in size from the texture; sample proportionally
                        am[y * w + x] = (mr.getArgb((int) (x * mask.getWidth() / w),
                                (int) (y * mask.getHeight() / h)) >> 16) & 0xFF;
                    }
                WearTint.colorize(px, am, WearTint.rgb(c));
                WritableImage tinted = new WritableImage(w, h);
                // The scanline stride equals the width because px is packed row by row.
                tinted.getPixelWriter().setPixels(0, 0, w, h,
                        PixelFormat.getIntArgbInstance(), px, 0, w);
                out = tinted;
            }
            // Only successful loads are cached. Any exception returns null and leaves the key free
            // for a retry.
            TEXTURES.put(key, out);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

}
