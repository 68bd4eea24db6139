package net.bravovan.launcher.ui;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

import net.bravovan.launcher.data.PetsSetting;
import net.bravovan.launcher.data.WingsCatalog;

/** Plays a pet spritesheet (8 columns × 6 rows, 48 frames at 16 fps) by moving the
 *  ImageView's viewport over the sheet; shows the preview still when not playing.
 *
 *  <ul>
 *    <li>Sheets are decoded on background threads and shared through a small LRU
 *        ({@link #SHEETS}), so views of the same pet reuse one decoded image.</li>
 *    <li>All playing views are stepped by one shared timer; views that have left their
 *        scene are pruned on the next tick.</li>
 *  </ul>
 *  The frame is derived from wall-clock time, so no per-view animation state is kept. */
final class PetSheetView extends ImageView {

    /**
     * 8 × 6 = 48 frames. At 16 fps the loop lasts 3 seconds.
     */
    private static final int COLUMNS = 8, ROWS = 6, FRAMES = 48;

    /** The shared sheet cache — fixed size, LRU by access. */
    private static final int MAX_SHEETS = 4;
    /**
     * The "true" argument makes iteration follow access order, so get() refreshes an entry and the
     * least recently used one is dropped past 4. The map is not synchronized: it is only read in
     * play() and written inside runLater, both on the FX thread.
     */
    private static final Map<String, Image> SHEETS = new LinkedHashMap<>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Image> eldest) {
            return size() > MAX_SHEETS;
        }
    };

    /** Animating views only — weak, so a view dropped from the page prunes itself here
     *  without anyone remembering to deregister it. */
    private static final Set<PetSheetView> PLAYING = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Created once on first start() and reused; stopped, never discarded, when idle.
     */
    private static Timeline timer;

    private final PetsSetting.StorePet pet;
    private final double size;
    private Image still;
    private boolean playing;

    /** Queues background work; lower priority values run first, equal ones in order. */
    private static void queue(int priority, Runnable work) {
        // The increasing counter breaks ties, so jobs with equal priority run first-in first-out.
        QUEUE.add(new Job(priority, ORDER.incrementAndGet(), work));
    }

    /** Decode jobs for the two worker threads started below. */
    private static final PriorityBlockingQueue<Job> QUEUE = new PriorityBlockingQueue<>();
    private static final AtomicLong ORDER =
            new AtomicLong();

    private record Job(int priority, long order, Runnable work)
            implements Comparable<Job> {
        @Override
        public int compareTo(Job other) {
            return priority != other.priority
                    ? Integer.compare(priority, other.priority)
                    : Long.compare(order, other.order);
        }
    }

    static {
        // Two workers share the queue. A RuntimeException from one job is swallowed so the worker
        // keeps running. Only an interrupt ends it.
        for (int i = 0; i < 2; i++)
            Thread.ofVirtual().start(() -> {
                while (true) {
                    try {
                        QUEUE.take().work().run();
                    } catch (InterruptedException e) {
                        return;
                    } catch (RuntimeException ignored) {
                    }
                }
            });
    }

    /** @param alwaysPlay true = play the sheet whenever the view is on a scene
     *                    (the detail page); false = show the still until play() is called. */
    PetSheetView(PetsSetting.StorePet pet, double size, boolean alwaysPlay) {
        this.pet = pet;
        this.size = size;
        setFitWidth(size);
        setFitHeight(size);
        setPreserveRatio(true);   // tiles pad, not stretch
        setSmooth(true);
        setMouseTransparent(true); // whatever is underneath handles the mouse
        loadStill();
        /* the still comes first, then the full sheet is pre-fetched at the lowest
           priority so a later play() finds it on disk */
        if (pet.sheetSha() != null)
            queue(2, () -> WingsCatalog.file(pet.sheetSha()));
        if (alwaysPlay)
            sceneProperty().addListener((o, a, b) -> play(b != null));
    }

    /** The picture a pet shows at rest: its preview image, downscaled and loaded in the
     *  background, then applied on the FX thread. */
    private void loadStill() {
        if (pet.previewSha() == null) return;
        queue(1, () -> {
            Path file = WingsCatalog.file(pet.previewSha());
            if (file != null) {
                Image frame = new Image(file.toUri().toString(),
                        size * 2, size * 2, true, true);   // 2x keeps it crisp on HiDPI
                Platform.runLater(() -> {
                    still = frame;
                    // A playing view keeps its sheet. The still is stored and applied when
                    // play(false) runs.
                    if (!playing) { setImage(frame); setViewport(null); }
                });
            }
        });
    }

    /** Start or stop the animation. Starting may have to wait for the sheet to decode. */
    void play(boolean on) {
        if (on == playing) return;
        playing = on;
        if (!on) {                                 // back to the still
            PLAYING.remove(this);
            // still may still be null if its load has not finished. runLater sets it later while
            // not playing.
            setImage(still);
            setViewport(null);
            stopTimerIfIdle();
            return;
        }
        Image sheet = SHEETS.get(sheetKey());
        if (sheet != null) { start(sheet); return; }
        // With no sheet hash the view stays on the still, though playing stays true.
        if (pet.sheetSha() == null) return;
        queue(0, () -> {
            // Heavy work here: disk read + PNG decode, off the FX thread.
            Path file = WingsCatalog.file(pet.sheetSha());
            if (file == null) return;
            double frame = frameSize();
            // Example: size 100 gives frame 150, so the sheet decodes at 1200 × 900.
            Image loaded = new Image(file.toUri().toString(), frame * COLUMNS, frame * ROWS, true, true);
            Platform.runLater(() -> {
                SHEETS.put(sheetKey(), loaded);
                // Checked on the FX thread at arrival, because play(false) may have come in while
                // decoding.
                if (playing) start(loaded);
            });
        });
    }

    private double frameSize() {
        // Cap the decoded frame size so small views don't hold full-size sheets in memory.
        return size >= 150 ? 176 : Math.min(176, Math.ceil(size * 1.5));
    }

    private String sheetKey() {
        // The frame size is part of the key, so one pet decoded at two sizes gets two cache
        // entries.
        return pet.pet().id() + "@" + (int) frameSize();
    }

    private void start(Image sheet) {
        setImage(sheet);
        PLAYING.add(this);
        step();
        if (timer == null) {
            // 62.5 ms = 1000 / 16, one tick per frame at 16 fps.
            timer = new Timeline(new KeyFrame(Duration.millis(62.5), e -> {
                // Iterates over a copy because views are removed from PLAYING in the loop.
                for (PetSheetView view : List.copyOf(PLAYING)) {
                    if (view.getScene() == null) { PLAYING.remove(view); continue; }  // pruned
                    view.step();
                }
                stopTimerIfIdle();
            }));
            timer.setCycleCount(Animation.INDEFINITE);
        }
        timer.play(); // idempotent — only running costs anything
    }

    private void step() {
        Image sheet = getImage();
        if (sheet == null || sheet.getWidth() <= 0) return;   // decoding — next tick
        // From the wall clock, so all views stay in step. Example: at 3,500 ms, 56 % 48 = frame 8.
        int frame = (int) ((System.currentTimeMillis() * 16 / 1000) % FRAMES);
        double w = sheet.getWidth() / COLUMNS, h = sheet.getHeight() / ROWS;
        // Row-major: frame 13 is column 5, row 1.
        setViewport(new Rectangle2D((frame % COLUMNS) * w, (frame / COLUMNS) * h, w, h));
    }

    private static void stopTimerIfIdle() {
        // Stopping is enough. The next start() plays the same timer again.
        if (timer != null && PLAYING.isEmpty()) timer.stop();
    }
}
