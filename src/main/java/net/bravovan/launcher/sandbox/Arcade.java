/*
 * Runs a set of small canvas games (a block world, snake and blockfall) as a layer over the
 * launcher, with HUD buttons, a pause menu, an inventory with crafting and a trade card. start()
 * loads the saved state once, shows the layer and starts an AnimationTimer whose frame() advances
 * any transition, updates the current game, ages particles, counts idle time, runs a deferred save
 * and redraws. The transition field runs from 0 to 2: cells grow across the screen up to 1, a
 * pending callback swaps state under full cover, then the cells shrink away. rest() does the
 * reverse of start(): it closes overlays, saves and runs a transition to an empty canvas, after
 * which the loop stops itself. Overlays are built lazily and inserted just below the cursor image,
 * and state is written to arcade.json through a temporary file and an atomic move.
 */
package net.bravovan.launcher.sandbox;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;
import java.util.function.Consumer;

import javafx.animation.AnimationTimer;
import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

import net.bravovan.launcher.LauncherLog;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.ui.Icons;
import net.bravovan.launcher.ui.UiMotion;

/**
 * The arcade: small games drawn on one canvas over the launcher, with a HUD,
 * a pause menu, an inventory with crafting, and a trade overlay.
 */
public final class Arcade extends StackPane {

    /** Idle time before the arcade rests and the launcher comes back. */
    private static final double IDLE_SECONDS = 6.0;

    /** Called by the host as the arcade moves between rest, play and fullscreen. */
    public interface Host {
        /** The player opened or closed the arcade. */
        void playingChanged(boolean open);
        /** Real fullscreen was toggled from inside the arcade. */
        void fullscreenChanged(boolean fullscreen);
        /** Open launcher settings, and leave the arcade. */
        void openSettings();
    }

    /**
     * Sound engine. start() starts it, while rest(), suspend() and dispose() stop it; load() and
     * the menu sliders set its volumes and on flags.
     */
    final ChipAudio audio = new ChipAudio();
    /**
     * Holds the accent and background colours that the transition, the banner, the card borders
     * and the menu tile art mix from.
     */
    final Backdrop backdrop;
    /**
     * Skin drawn in the tile art; null until setSkin() or start() supplies one, and set back to
     * null by dispose().
     */
    SkinRig rig;

    private final Host host;
    private final Canvas canvas = new Canvas();
    private final Pane canvasHolder = new Pane(canvas);
    /**
     * The world game lives as long as the arcade, while snake and blocks can be swapped for fresh
     * instances by replace(); game is whichever one frame() updates and draw() renders.
     */
    private final WorldGame world;
    private SnakeGame snake;
    private BlockfallGame blocks;
    private MiniGame game;

    private final AnimationTimer timer;
    /**
     * Guards run() and stopLoop() so the AnimationTimer is never started or stopped twice.
     */
    private boolean timerRunning;
    /**
     * Zero marks the first frame after run(), which then uses a fixed 1/60 s step instead of the
     * time since the loop last stopped.
     */
    private long lastNanos;
    /**
     * Seconds of animation since construction, passed to every render call and used for the
     * banner's blinking hint.
     */
    private double time;

    /**
     * shown stays true through the closing transition after playing has turned false; only
     * finishExit() clears it.
     */
    private boolean shown;      // visible at all
    private boolean playing;
    private boolean fullscreen;
    /**
     * Set by load() on its first call, even when reading fails, so save() is allowed from then on.
     */
    private boolean loaded;
    private boolean disposed;
    /**
     * Seconds since the last input(); frame() rests the arcade once this passes IDLE_SECONDS.
     */
    private double idleFor;
    /**
     * rest() sets this to 1.8, and frame() lowers it by dt on each frame while not playing.
     */
    private double settle;      // counts down while fading back to rest
    /**
     * Seconds until a deferred save; -1 means none is pending. saveSoon() arms it, frame() counts
     * it down, save() disarms it.
     */
    private double saveDelay = -1;

    /**
     * Live particles in canvas pixels. frame() moves and ages them, draw() paints them, and
     * finishExit() and dispose() empty the list.
     */
    private final List<Particle> particles = new ArrayList<>();
    /**
     * Shake amplitude in pixels, decaying by 30 per second; shake(6) is gone after 0.2 s.
     */
    private double shake;
    private Color flashColor;
    /**
     * Flash strength from 1 down to 0 at 2.5 per second, so one flash lasts 0.4 s.
     */
    private double flash;
    private final SplittableRandom random = new SplittableRandom();

    // Transition between games: pixels close across the screen, the inner game swaps
    // behind the full cover, then the world fades back in.
    private double transition = -1;      // 0..1 closing, 1..2 opening
    /**
     * While true, the first half of a transition clears the canvas instead of drawing the game
     * behind the growing cells.
     */
    private boolean fromNothing;         // first start: fill in rather than close
    /**
     * Runs once, when the transition first reaches 1, with the screen fully covered; then it is
     * cleared.
     */
    private Runnable transitionMid;
    /**
     * Name shown mid-transition; null falls back to gameTitle(game).
     */
    private String transitionTitle;
    /**
     * Drawn fresh for each transition, so every transition gets its own jitter pattern, which
     * stays the same for its whole run.
     */
    private long transitionSeed;

    // Launcher overlays drawn on top.
    private final HBox hudButtons;
    /**
     * Its icon switches between "expand" and "close" to match the fullscreen flag.
     */
    private final Button fullscreenButton;
    /**
     * All overlay nodes below are null until that overlay is first opened.
     */
    private StackPane menuLayer;
    private VBox menuCard;
    private StackPane inventoryLayer;
    private Group menuFit;
    private Group inventoryFit;
    private Node inventoryCard;
    private GridPane slotGrid;
    private VBox recipeList;
    private Label benchNote;

    // The item held on the mouse while dragging in the inventory.
    private final ImageView cursorView = new ImageView();
    /**
     * The stack held on the mouse in the inventory; a count of 0 means nothing is held, and the id
     * is then reset to 0.
     */
    private int cursorId;
    private int cursorCount;

    /**
     * Set by rest(): the second half of the transition clears the canvas instead of drawing the
     * game, and the transition ends in finishExit().
     */
    private boolean toNothing;           // closing the arcade: uncover to nothing

    /**
     * Any value for the property turns tour mode on; in tour mode load() reads nothing and save()
     * writes nothing.
     */
    static final boolean TOUR = System.getProperty("velo.launcherTour") != null;

    /**
     * Builds all three games, the HUD and the canvas handlers. The arcade begins hidden and
     * mouse-transparent, with the loop stopped and the world as the current game.
     */
    public Arcade(Color accent, Color background, Host host) {
        this.host = host;
        backdrop = new Backdrop(accent, background);
        getStyleClass().add("arcade");
        // Let the window size freely - prefWidth of a canvas must not become the
        // window's minimum width.
        setMinSize(0, 0);
        // The canvas sits in a plain Pane, which never resizes it; layoutChildren() sets its size
        // by hand.
        canvasHolder.setMinSize(0, 0);
        canvas.getGraphicsContext2D().setImageSmoothing(false);

        world = new WorldGame(this);
        snake = new SnakeGame(this);
        blocks = new BlockfallGame(this);
        game = world;
        // refreshInventory() returns at once until the inventory has been built, so this callback
        // costs nothing before then.
        world.onInventoryChange = this::refreshInventory;

        fullscreenButton = hudButton("expand", "Fullscreen (F)", this::toggleFullscreen);
        Button menuButton = hudButton("pause", "Menu (Esc)", this::toggleMenu);
        hudButtons = new HBox(6, fullscreenButton, menuButton);
        hudButtons.setPickOnBounds(false);
        // Keeps the HBox at its preferred size instead of being stretched over the whole arcade;
        // with picking by bounds off, only the buttons themselves take clicks.
        hudButtons.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        StackPane.setAlignment(hudButtons, Pos.TOP_RIGHT);
        StackPane.setMargin(hudButtons, new Insets(12));

        // Unmanaged, so the StackPane never lays it out; moveCursor() places it by hand, and mouse
        // transparency lets clicks reach the slots under it.
        cursorView.setManaged(false);
        cursorView.setMouseTransparent(true);
        cursorView.setSmooth(false);
        cursorView.setFitWidth(32);
        cursorView.setFitHeight(32);

        // The cursor image stays the last child. Each overlay is later inserted at size() - 1,
        // just below it, so a held item draws above every card.
        getChildren().addAll(canvasHolder, hudButtons, cursorView);
        hudButtons.setOpacity(0);
        hudButtons.setMouseTransparent(true);

        canvas.addEventHandler(MouseEvent.ANY, this::onMouse);
        // Scrolling reaches the game only while playing with no overlay open, and it counts as
        // input for the idle timer.
        canvas.addEventHandler(ScrollEvent.SCROLL, event -> {
            if (playing && overlayOpen() == null) {
                input();
                game.scroll(event);
                event.consume();
            }
        });
        // Filters on the arcade itself still see moves over overlay cards and slots, which may
        // consume the events, so the held item follows the mouse everywhere.
        addEventFilter(MouseEvent.MOUSE_MOVED, event -> moveCursor(event.getX(), event.getY()));
        addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> moveCursor(event.getX(), event.getY()));

        // Until it is open, the arcade is invisible and clicks pass straight
        // through to the rest screen underneath.
        setMouseTransparent(true);

        // Each pulse calls frame(); run() starts the timer and stopLoop() stops it.
        timer = new AnimationTimer() {
            @Override public void handle(long now) {
                frame(now);
            }
        };
    }

    @Override
    protected void layoutChildren() {
        // Each overlay card is scaled to fit inside the arcade with 16 px side margins and 18 px
        // top and bottom margins, and never above 1. For example, a 600x400 card in a 500x400
        // arcade gives min((500-32)/600, (400-36)/400) = min(0.78, 0.91) = 0.78.
        super.layoutChildren();
        // Overlay cards always *fully* fit whatever the window size. "Fit" rather
        // than "fill": big screens look normal, small windows scale down instead
        // of cutting off or smearing. Never scaled UP - that would just be blur.
        for (Group fit : new Group[]{menuFit, inventoryFit, tradeFit}) {
            if (fit == null || fit.getChildren().isEmpty()) continue;
            Node card = fit.getChildren().getFirst();
            double cw = card.prefWidth(-1);
            double ch = card.prefHeight(cw);
            double scale = Math.min(1.0, Math.min(
                    (getWidth() - 32) / Math.max(1, cw),
                    (getHeight() - 36) / Math.max(1, ch)));
            fit.setScaleX(scale);
            fit.setScaleY(scale);
        }
        // The game draws at this size real pixels and nothing else.
        double w = Math.max(1.0, Math.floor(getWidth()));
        double h = Math.max(1.0, Math.floor(getHeight()));
        if (canvas.getWidth() != w || canvas.getHeight() != h) {
            canvas.setWidth(w);
            canvas.setHeight(h);
            // With the loop stopped, no frame would repaint at the new size, so one is drawn here.
            if (shown && !timerRunning) draw();
        }
    }

    /** The player's current skin. Null means the default standin look. */
    public void setSkin(byte[] png, boolean slim) {
        // Redraws at once only when shown with the loop stopped; a running loop draws the next
        // frame anyway.
        rig = SkinRig.from(png, slim);
        if (shown && !timerRunning) draw();
    }

    public boolean shown() { return shown; }
    public boolean playing() { return playing; }
    public boolean fullscreen() { return fullscreen; }

    /** Movement keys, which start the arcade. */
    public static boolean isStartKey(KeyCode code) {
        // True for WASD and the four arrow keys only; every other key gives false.
        return switch (code) {
            case W, A, S, D, UP, DOWN, LEFT, RIGHT -> true;
            default -> false;
        };
    }

    /** Show the arcade and start playing; the first call fills in from nothing. */
    public void start() {
        // A disposed arcade never restarts.
        if (disposed) return;
        if (!loaded) load();
        if (rig == null) rig = SkinRig.from(null, false);
        // If start() comes during the closing transition, shown is still true. That transition is
        // cancelled below and play resumes at once, without filling in from nothing.
        boolean first = !shown;
        if (toNothing) {
            toNothing = false;
            transition = -1;
        }
        shown = true;
        playing = true;
        idleFor = 0;
        setMouseTransparent(false);
        hudButtons.setMouseTransparent(false);
        // The HUD fades in over 260 ms, and its buttons take clicks from now on.
        fade(hudButtons, 1, 260);
        audio.start();
        audio.music(game.music());
        if (first) {
            fromNothing = true;
            // A null title makes the transition show the current game's name, and a null callback
            // means nothing swaps at the midpoint.
            startTransition(null, null);
            audio.play("whoosh");
        } else {
            audio.play("open", 0.6f, 1.0);
        }
        setFocusTraversable(true);
        // Takes keyboard focus, so key events go to the scene with the arcade focused.
        requestFocus();
        host.playingChanged(true);
        // Starts the loop unless it is already running; startTransition() above has already called
        // run().
        run();
    }

    /**
     * Stop playing, save, and transition out to nothing. The instance survives
     * and restarts cheaply.
     */
    public void rest() {
        // Returns at once when not playing, so repeated calls do nothing.
        if (!playing) return;
        playing = false;
        // Closing the inventory this way also hands any held stack back to the world.
        closeOverlays(false);
        world.releaseAll();
        game.rest();
        settle = 1.8;
        fade(hudButtons, 0, 200);
        hudButtons.setMouseTransparent(true);
        setMouseTransparent(true);
        audio.stop();
        // Leaving play also leaves fullscreen.
        if (fullscreen) {
            fullscreen = false;
            host.fullscreenChanged(false);
        }
        host.playingChanged(false);
        // State is saved before the closing transition starts, so a suspend() or dispose() during
        // it loses nothing.
        save();
        // Must be set before startTransition() so the first frames of the transition already know
        // it ends in an empty canvas.
        toNothing = true;
        // The icon is reset by hand here, because fullscreen was just left without going through
        // toggleFullscreen().
        fullscreenButton.setGraphic(Icons.icon("expand", 15, Color.web("#F4EFEE"), 2.2));
        startTransition(null, null);
        audio.play("whoosh");
    }

    /** Ends the closing transition and clears the canvas. */
    private void finishExit() {
        // Clearing frozenTransition as well ends any tour hold, and clearing the canvas leaves
        // nothing drawn over the launcher underneath.
        transition = -1;
        frozenTransition = -1;
        toNothing = false;
        shown = false;
        particles.clear();
        canvas.getGraphicsContext2D().clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /** Stop at once: rest if playing, halt the loop and skip any closing transition. */
    public void suspend() {
        // rest() starts a closing transition, but the loop is stopped right after, so it could
        // never finish. After rest() playing is false, so finishExit() then ends it at once.
        if (playing) rest();
        stopLoop();
        audio.stop();
        if (toNothing || !playing) finishExit();
    }

    /** Tear the arcade down entirely and release its caches. */
    public void dispose() {
        // save() is called while disposed is still false, because save() returns early once
        // disposed is set.
        if (disposed) return;
        if (loaded) save();
        disposed = true;
        playing = false;
        stopLoop();
        audio.stop();
        world.dispose();
        snake.dispose();
        blocks.dispose();
        Items.clearCache();
        MobArt.clear();
        BossArt.clear();
        particles.clear();
        rig = null;
        // A zero-size canvas makes draw() return before painting; it also returns early once
        // disposed is set.
        canvas.setWidth(0);
        canvas.setHeight(0);
    }

    /** Offered every scene key while open. Returns true if handled. */
    public boolean handleKey(KeyEvent event) {
        // Returns false only when not playing or disposed. Every other key event counts as
        // handled, including ones no game uses.
        if (!playing || disposed) return false;
        boolean down = event.getEventType() == KeyEvent.KEY_PRESSED;
        // Typed characters are swallowed and never reach the game.
        if (event.getEventType() == KeyEvent.KEY_TYPED) return true;
        KeyCode code = event.getCode();
        input();
        // Escape closes the topmost thing in a fixed order: the trade card, then the inventory,
        // and only otherwise does it toggle the pause menu.
        if (down && code == KeyCode.ESCAPE) {
            if (tradeLayer != null && tradeLayer.isVisible()) closeTrade();
            else if (inventoryLayer != null && inventoryLayer.isVisible()) toggleInventory();
            else toggleMenu();
            return true;
        }
        // While a menu is open, everything goes to the menu and nowhere else.
        if (menuLayer != null && menuLayer.isVisible()) return true;
        if (down && (code == KeyCode.F || code == KeyCode.F11)) {
            toggleFullscreen();
            return true;
        }
        if (game == world && down && (code == KeyCode.E || code == KeyCode.I || code == KeyCode.TAB)) {
            toggleInventory();
            return true;
        }
        // No game input while a transition is running.
        if (transition >= 0) return true;
        // Q drops the selected item, with the shortcut modifier (Ctrl, or Cmd on macOS) passed as
        // a flag.
        if (game == world && down && code == KeyCode.Q) {
            world.dropSelected(event.isShortcutDown());
            return true;
        }
        // Both presses and releases go to the game, with down telling them apart.
        game.key(code, down);
        return true;
    }

    /**
     * Tour mode (-Dvelo.launcherTour): put the arcade into a given state, with no
     * input. Used to render every view and screenshot it.
     */
    public void tour(String what) {
        // Each case calls start() and then forces a state. Setting transition to -1 skips the
        // opening fill, frozen stops game updates, and frozenTransition holds a transition at one
        // fixed point for a still frame.
        switch (what) {
            case "transition" -> { start(); frozenTransition = 0.62; }
            case "world" -> { start(); transition = -1; fromNothing = false;
                        world.tourSetup("world"); world.key(KeyCode.D, true); }
            case "cave", "ash", "frost", "dungeon", "foundry", "spire", "village", "outpost",
                    "riddle0", "riddle1", "riddle2" -> {
                        start(); transition = -1; fromNothing = false;
                        game = world; world.tourSetup(what);
                    }
            case "boss", "boss1", "boss2" -> {
                start(); transition = -1; fromNothing = false; game = world;
                world.tourSetup(what);
                world.tourAdvance(what.equals("boss") ? 2.9 : what.equals("boss1") ? 3.4 : 3.0);
            }
            case "trade" -> {
                start(); transition = -1; fromNothing = false; game = world;
                world.tourSetup("cave");
                world.give(66, 9);
                world.give(65, 6);
                world.shop = world.trades();
                world.shopTitle = "MAP TRADER";
                world.shopQuote = "\"Maps to the old places, friend. They don't come cheap.\"";
                openTrade();
            }
            case "inventory" -> { start(); transition = -1; world.tourSetup("world"); toggleInventory(); }
            case "menu" -> { start(); transition = -1; toggleMenu(); }
            case "snake" -> { start(); transition = -1; game = snake;
                        audio.music(snake.music()); frozen = true; snake.tourSetup(); }
            case "blocks" -> { start(); transition = -1; game = blocks;
                        frozen = true; blocks.tourSetup(); }
            case "switch" -> {
                start(); transition = -1; game = world;
                // Holding at 0.97 keeps the screen just short of full cover, so the swap at the
                // midpoint never runs while the hold lasts.
                frozen = false; switchTo(snake); frozenTransition = 0.97; }
            case "fullscreen" -> { start(); transition = -1; game = world;
                        world.tourSetup("world"); toggleFullscreen(); }
            case "rest" -> { world.key(KeyCode.D, false); rest(); }
            default -> { }
        }
    }

    private void run() {
        // Starting is refused after dispose(), and starting twice does nothing.
        if (timerRunning || disposed) return;
        timerRunning = true;
        // Resetting this makes the first frame use a 1/60 s step instead of the whole time the
        // loop was stopped.
        lastNanos = 0;
        timer.start();
    }

    private void stopLoop() {
        if (!timerRunning) return;
        timer.stop();
        timerRunning = false;
    }

    private void frame(long now) {
        // The step is capped at 50 ms, so a 200 ms stall moves the games by only 50 ms instead of
        // making them jump.
        double dt = lastNanos == 0 ? 1.0 / 60.0 : Math.min(0.05, (now - lastNanos) / 1e9);
        lastNanos = now;
        time += dt;

        // In a tour hold, the transition climbs to the frozen value and stays there. The midpoint
        // callback and the end of the transition never run.
        if (frozenTransition >= 0 && transition >= 0) {
            // Tour frame: hold the transition at a fixed point.
            transition = Math.min(transition + dt / 0.5, frozenTransition);
        } else if (transition >= 0) {
            double before = transition;
            // Each half lasts 0.5 s, so a transition from 0 to 2 takes one second.
            transition += dt / 0.5; // a full swap takes about one second
            // Comparing with the value before this step makes the midpoint fire exactly once, on
            // the frame that crosses 1, even when a large dt jumps far past it.
            if (before < 1 && transition >= 1) {
                if (transitionMid != null) {
                    transitionMid.run();
                    transitionMid = null;
                }
                // From here on, draw() renders the game behind the shrinking cells.
                fromNothing = false;
            }
            if (transition >= 2) {
                transition = -1;
                if (toNothing) finishExit();
            }
        }

        boolean menu = menuLayer != null && menuLayer.isVisible();
        // The game updates only while playing, outside transitions, not frozen, and, if the pause
        // menu is open, only when the game says it keeps running under it.
        if (playing && transition < 0 && !frozen && (!menu || game.keepsRunning())) {
            game.update(dt);
            audio.music(game.music());
            idleFor += dt;
            // Resting on idle also needs the game to report itself restful and no overlay to be
            // open; six seconds with no input and both conditions met hands the screen back.
            if (idleFor > IDLE_SECONDS && game.restful() && overlayOpen() == null) {
                // Idle long enough: hand the screen back to the launcher.
                rest();
            }
        } else if (!playing) {
            game.update(dt);
            settle -= dt;
        }

        // Simple Euler steps: position moves with the old velocity, then gravity changes vy for
        // the next frame.
        for (Particle p : particles) {
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            p.vy += p.gravity * dt;
            p.life -= dt;
        }
        particles.removeIf(p -> p.life <= 0);
        shake = Math.max(0, shake - dt * 30);
        flash = Math.max(0, flash - dt * 2.5);
        // A pending save fires once its delay runs out, so only one write happens per burst of
        // saveSoon() calls.
        if (saveDelay > 0) {
            saveDelay -= dt;
            if (saveDelay <= 0) save();
        }

        draw();

        // Keep animating while playing or while a transition runs.
        if (!playing && transition < 0) {
            stopLoop();
        }
    }

    private void draw() {
        GraphicsContext g = canvas.getGraphicsContext2D();
        double w = canvas.getWidth();
        double h = canvas.getHeight();
        // Returns on a canvas smaller than 2x2, which covers disposal, where the size is 0.
        if (w < 2 || h < 2 || disposed) return;
        g.setImageSmoothing(false);
        g.save();
        // Offsets the whole frame by a random amount of up to half the shake amplitude on each
        // axis.
        if (shake > 0) {
            g.translate((random.nextDouble() - 0.5) * shake, (random.nextDouble() - 0.5) * shake);
        }
        // While covering from nothing or uncovering to nothing, the game itself
        // is not drawn.
        if (!shown || ((transition >= 0 && transition < 1 && fromNothing)
                || (transition >= 1 && toNothing))) {
            // Clears 20 px past each edge so a shake offset can't leave an unpainted strip.
            g.clearRect(-20, -20, w + 40, h + 40);
            if (!shown) { g.restore(); return; }
        } else {
            game.render(g, w, h, time);
        }
        for (Particle p : particles) {
            // A particle fades out over its last 0.3 s; with 0.15 s left it draws at 0.5 alpha.
            g.setGlobalAlpha(Math.min(1, p.life / 0.3));
            g.setFill(p.color);
            g.fillRect(Math.round(p.x), Math.round(p.y), p.size, p.size);
        }
        g.setGlobalAlpha(1);
        // Restoring here keeps the flash, the vignette and the transition still while the game
        // shakes.
        g.restore();

        if (flash > 0 && flashColor != null) {
            g.setFill(flashColor.deriveColor(0, 1, 1, Math.min(1, flash)));
            g.fillRect(0, 0, w, h);
        }
        // A soft vignette so the canvas reads as a framed world, not a rectangle.
        g.setFill(new RadialGradient(0, 0, w / 2, h / 2, Math.max(w, h) * 0.75,
                false, CycleMethod.NO_CYCLE,
                new Stop(0.6, Color.TRANSPARENT), new Stop(1, Color.rgb(0, 0, 0, 0.35))));
        g.fillRect(0, 0, w, h);

        // The transition draws last, over the game, the particles and the vignette.
        if (transition >= 0) drawTransition(g, w, h);
    }

    // --- Crossfades between games --------------------------------------------

    private boolean frozen;
    /**
     * -1 means no hold; any value from 0 up caps how far a running transition may advance.
     */
    private double frozenTransition = -1;

    /**
     * Restarts from 0 even when a transition is already running, replacing its callback and title;
     * run() makes sure the loop is going.
     */
    private void startTransition(String title, Runnable mid) {
        transition = 0;
        transitionMid = mid;
        transitionTitle = title;
        transitionSeed = random.nextLong();
        run();
    }

    /** Pixels close across the screen, the world swaps behind them, then fade back. */
    private void drawTransition(GraphicsContext g, double w, double h) {
        // Cells are about 1/22 of the shorter side and at least 16 px. At 1280x720: 720/22 rounds
        // to 33, so nx = ceil(1280/33)+1 = 40 and ny = ceil(720/33)+1 = 23. The extra row and
        // column cover the ragged edges.
        double cs = Math.max(16, Math.round(Math.min(w, h) / 22));
        int nx = (int) Math.ceil(w / cs) + 1;
        int ny = (int) Math.ceil(h / cs) + 1;
        boolean cover = transition < 1;
        // Progress within the current half, 0 to 1.
        double p = cover ? transition : transition - 1;
        Color dark = Backdrop.mix(backdrop.background(), Color.BLACK, 0.35);
        Color mid = Backdrop.mix(backdrop.background(), backdrop.accent(), 0.25);
        Color hot = backdrop.accent();
        Color spark = Color.web("#FF8A8F");

        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                // Each pixel has its own moment, drifting diagonally with a little
                // jitter so it reads as falling rain rather than a wipe.
                double diag = cover
                        ? (double) (i + j) / (nx + ny)
                        : 1 - (double) (i + j) / (nx + ny);
                // The jitter is keyed on this transition's seed and the cell's indices, so each
                // cell keeps the same jitter on every frame.
                double jitter = World.hash(transitionSeed, i * 7919L + j);
                double delay = diag * 0.55 + jitter * 0.18;
                // A cell ramps from 0 to 1 over 0.27 of progress after its delay. For example,
                // with diag 0.5 and jitter 0.5 the delay is 0.275 + 0.09 = 0.365, so at p = 0.5
                // the cell is at (0.5 - 0.365)/0.27 = 0.5.
                double local = Math.max(0, Math.min(1, (p - delay) / 0.27));
                // Covering grows pixels from nothing; opening shrinks them away.
                double size = cover ? local : 1 - local;
                if (size <= 0.001) continue;
                double draw = Math.round(cs * size);
                // Each cell shrinks toward the centre of its own grid square.
                double x = i * cs + (cs - draw) / 2;
                double y = j * cs + (cs - draw) / 2;
                // Pixels mid-change glow hot; settled ones take the dark tones.
                double heat = cover ? local : 1 - local;
                // Cells whose heat is between 0.05 and 0.55 draw in the accent or spark colour;
                // the others use dark, mid or a dark-accent mix, picked by jitter bands at 0.6 and
                // 0.9.
                Color c = heat < 0.55 && heat > 0.05
                        ? (jitter < 0.25 ? spark : hot)
                        : jitter < 0.6 ? dark : jitter < 0.9 ? mid : Backdrop.mix(dark, hot, 0.35);
                g.setFill(c);
                g.fillRect(Math.floor(x), Math.floor(y), Math.ceil(draw), Math.ceil(draw));
            }
        }

        // The name of where you are arriving, with a drop shadow.
        String title = transitionTitle != null ? transitionTitle : gameTitle(game);
        // Title strength peaks at 1 at the midpoint and fades to 0 at 0.35 from it on either side.
        // At transition 1.1, near = 1 - 0.1/0.35 = 0.71. No title is shown when closing to
        // nothing.
        double near = toNothing ? 0 : 1 - Math.min(1, Math.abs(transition - 1) / 0.35);
        if (near > 0) {
            // Title size is h/7, kept between 26 and 64. A 720 px high canvas gives 102, so 64 is
            // used.
            double size = Math.max(26, Math.min(64, h / 7));
            // As it fades, the title sits up to 10 px lower.
            double y = h / 2 + size * 0.35 + (1 - near) * 10;
            g.setGlobalAlpha(near);
            label(g, title, w / 2 + 3, y + 3, size, Color.rgb(0, 0, 0, 0.6), true, true);
            label(g, title, w / 2, y, size, Color.web("#F4EFEE"), true, true);
            g.setGlobalAlpha(1);
        }
    }

    private static String gameTitle(MiniGame game) {
        // Any id other than snake or blocks shows the world's title.
        return switch (game.id()) {
            case "snake" -> "SNAKE";
            case "blocks" -> "BLOCKFALL";
            default -> "VELO WORLD";
        };
    }

    /** Travel behind a transition: {@code mid} runs under full cover, then the music follows. */
    void travel(String title, Runnable mid) {
        // Music is chosen after mid has run, so it matches whatever game is current after the
        // swap.
        world.releaseAll();
        audio.play("whoosh");
        startTransition(title, () -> { mid.run(); audio.music(game.music()); });
    }

    // --- Trading --------------------------------------------------------------

    private StackPane tradeLayer;
    private Group tradeFit;

    void openTrade() {
        world.releaseAll();
        // The trade layer is built once, at size() - 1 so it sits under the cursor image; clicking
        // its scrim closes it.
        if (tradeLayer == null) {
            Region scrim = new Region();
            scrim.getStyleClass().add("arcade-scrim");
            scrim.setOnMouseClicked(event -> closeTrade());
            VBox card = new VBox(12);
            card.getStyleClass().add("arcade-menu");
            card.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            tradeFit = new Group(card);
            tradeLayer = new StackPane(scrim, tradeFit);
            getChildren().add(getChildren().size() - 1, tradeLayer);
        }
        // The card is refilled on every open, so it shows the world's current shop, title and
        // quote.
        fillTrade();
        tradeLayer.setVisible(true);
        pop(tradeFit.getChildren().getFirst());
    }

    private void closeTrade() {
        if (tradeLayer != null && tradeLayer.isVisible()) {
            tradeLayer.setVisible(false);
            audio.play("close");
            requestFocus();
        }
    }

    private void fillTrade() {
        // Rebuilds the whole card from world.shop. After a successful buy it calls itself again,
        // so the counts and button states match the new inventory.
        VBox card = (VBox) tradeFit.getChildren().getFirst();
        Label title = new Label(world.shopTitle);
        title.setStyle("-fx-font-family: 'Monocraft'; -fx-font-size: 18px; -fx-font-weight: bold;");
        title.getStyleClass().add("arcade-title");
        Label sub = new Label(world.shopQuote);
        sub.setWrapText(true);
        sub.setMaxWidth(400);
        sub.getStyleClass().add("arcade-sub");

        VBox rows = new VBox(6);
        for (WorldGame.Trade trade : world.shop) {
            ImageView icon = new ImageView(Items.icon(trade.result()));
            icon.setSmooth(false);
            icon.setFitWidth(32);
            icon.setFitHeight(32);
            Label name = new Label(Items.name(trade.result())
                    + (trade.count() > 1 ? "  x" + trade.count() : ""));
            name.getStyleClass().add("arcade-recipe-name");
            HBox cost = new HBox(6);
            cost.setAlignment(Pos.CENTER_LEFT);
            // A locked trade shows its lock text in place of its cost.
            if (trade.locked() != null) {
                Label lock = new Label(trade.locked());
                lock.getStyleClass().add("arcade-need-missing");
                cost.getChildren().add(lock);
            } else {
                // Costs are read as item id and count pairs; an unpaired last entry is skipped.
                for (int i = 0; i + 1 < trade.cost().length; i += 2) {
                    ImageView small = new ImageView(Items.icon(trade.cost()[i]));
                    small.setSmooth(false);
                    small.setFitWidth(16);
                    small.setFitHeight(16);
                    Label n = new Label(String.valueOf(trade.cost()[i + 1]));
                    n.setStyle("-fx-font-family: 'Monocraft'; -fx-font-size: 11px;");
                    // Each cost number is styled by whether the player currently holds enough of
                    // that item.
                    n.getStyleClass().add(world.count(trade.cost()[i])
                            >= trade.cost()[i + 1] ? "arcade-need-ok" : "arcade-need-missing");
                    cost.getChildren().addAll(small, n);
                }
            }
            VBox text = new VBox(3, name, cost);
            HBox.setHgrow(text, Priority.ALWAYS);
            // A trade the player can afford gets the primary style, and the button is disabled
            // otherwise.
            Button buy = menuButton("Buy", world.canBuy(trade), null);
            buy.setDisable(!world.canBuy(trade));
            buy.setOnAction(event -> {
                if (world.buy(trade)) fillTrade();
            });
            HBox row = new HBox(10, icon, text, buy);
            row.setAlignment(Pos.CENTER_LEFT);
            row.getStyleClass().add("arcade-recipe");
            row.setPrefWidth(400);
            rows.getChildren().add(row);
        }
        Button close = menuButton("Leave", false, this::closeTrade);
        close.setMaxWidth(Double.MAX_VALUE);
        card.getChildren().setAll(new VBox(4, title, sub), rows, close);
    }

    /** Switch to another game behind a transition. */
    private void switchTo(MiniGame next) {
        // Picking the current game, or picking any game mid-transition, only closes the menu.
        if (next == game || transition >= 0) {
            closeOverlays(true);
            return;
        }
        closeOverlays(true);
        world.releaseAll();
        audio.play("whoosh");
        // The new music starts at once, while the game itself changes only under full cover at the
        // midpoint.
        audio.music(next.music());
        startTransition(gameTitle(next), () -> {
            game = next;
            hudButtons.setVisible(true);
            // A deferred save records the newly chosen game.
            saveSoon();
        });
    }

    // --- Particles & sound ----------------------------------------------------

    void particle(double x, double y, double vx, double vy, Color color, double size,
                  double gravity, double life) {
        // Refuses new particles once the list holds more than 400.
        if (particles.size() > 400) return; // cap the particle count
        Particle p = new Particle();
        p.x = x; p.y = y; p.vx = vx; p.vy = vy; p.size = size;
        p.life = life; p.gravity = gravity; p.color = color;
        particles.add(p);
    }

    void burst(double x, double y, Color color, int n, double gravity) {
        for (int i = 0; i < n; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Speeds run from 40 to 200 px/s, and with gravity there is an extra 80 px/s upward
            // kick. Sizes are 2 to 5 px and lifetimes 0.4 to 0.9 s.
            double speed = 40 + random.nextDouble() * 160;
            particle(x, y, Math.cos(angle) * speed, Math.sin(angle) * speed
                            - (gravity > 0 ? 80 : 0), color,
                    2 + random.nextInt(4), gravity, 0.4 + random.nextDouble() * 0.5);
        }
    }

    void shake(double amount) {
        // Keeping the larger amplitude means a small shake never cuts a big one short.
        shake = Math.max(shake, amount);
    }

    void flash(Color color) {
        flashColor = color;
        flash = 1;
    }

    void saveSoon() {
        // Each call restarts the half second, so steady changes keep putting the write off. The
        // countdown runs only in frame(), which is why rest() and dispose() save directly.
        saveDelay = 0.5; // coalesce bursts of changes into one write
    }

    private void input() {
        // Every key, click, drag, scroll and HUD button comes through here to restart the idle
        // countdown.
        idleFor = 0;
    }

    // --- Drawing helpers ------------------------------------------------------

    void label(GraphicsContext g, String text, double x, double y, double size, Color color, boolean right) {
        // Draws with left or right alignment.
        text(g, text, x, y, size, color, right ? TextAlignment.RIGHT : TextAlignment.LEFT, false);
    }

    /**
     * Draws centred when center is true.
     */
    void label(GraphicsContext g, String text, double x, double y, double size, Color color, boolean center, boolean unused) {
        text(g, text, x, y, size, color, center ? TextAlignment.CENTER : TextAlignment.LEFT, false);
    }

    /**
     * right wins over center when both are true.
     */
    void label(GraphicsContext g, String text, double x, double y, double size, Color color, boolean right, boolean center, boolean bold) {
        text(g, text, x, y, size, color, right ? TextAlignment.RIGHT : center ? TextAlignment.CENTER : TextAlignment.LEFT, bold);
    }

    /**
     * A shadow 1 px down and right at 55% of the colour's opacity goes first. Alignment is reset
     * to LEFT afterward so later drawing starts from the default.
     */
    private void text(GraphicsContext g, String text, double x, double y, double size, Color color, TextAlignment align, boolean bold) {
        g.setFont(Font.font("Monocraft", bold ? FontWeight.BOLD : FontWeight.NORMAL, size));
        g.setTextAlign(align);
        g.setFill(Color.rgb(0, 0, 0, 0.55 * color.getOpacity()));
        g.fillText(text, x + 1, y + 1);
        g.setFill(color);
        g.fillText(text, x, y);
        g.setTextAlign(TextAlignment.LEFT);
    }

    /** Centred card with a title, a line of text and a hint, used over the scene. */
    void banner(GraphicsContext g, double w, double h, String title, String line, String hint) {
        // The card is at most 420 px wide and keeps 20 px clear on each side, at a fixed height of
        // 128 px.
        double bw = Math.min(w - 40, 420);
        double bh = 128;
        double x = (w - bw) / 2;
        double y = (h - bh) / 2;
        g.setFill(Color.rgb(10, 7, 8, 0.86));
        g.fillRoundRect(x, y, bw, bh, 16, 16);
        g.setStroke(Backdrop.mix(backdrop.background(), backdrop.accent(), 0.5));
        g.setLineWidth(2);
        g.strokeRoundRect(x, y, bw, bh, 16, 16);
        label(g, title, w / 2, y + 44, 28, Color.web("#F4EFEE"), true, true);
        label(g, line, w / 2, y + 74, 13, Color.web("#C9B9B6"), true, true);
        // The hint's alpha swings between 0.1 and 1.0, about once every 1.57 s.
        double blink = 0.55 + 0.45 * Math.sin(time * 4);
        label(g, hint, w / 2, y + 102, 12, Color.web("#FF6B6F", blink), true, true);
    }

    // --- Input ----------------------------------------------------------------

    private void onMouse(MouseEvent event) {
        // Mouse events reach the game only while playing, with no overlay open and no transition
        // running.
        if (!playing || overlayOpen() != null || transition >= 0) return;
        if (event.getEventType() == MouseEvent.MOUSE_PRESSED
                || event.getEventType() == MouseEvent.MOUSE_DRAGGED) {
            input();
        }
        // When the pointer leaves the canvas, world.releaseAll() is called and the event goes no
        // further.
        if (event.getEventType() == MouseEvent.MOUSE_EXITED) {
            world.releaseAll();
            return;
        }
        game.mouse(event);
        // A press takes keyboard focus back from any control and stops there.
        if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
            requestFocus();
            event.consume();
        }
    }

    // --- HUD ------------------------------------------------------------------

    private Button hudButton(String icon, String tip, Runnable action) {
        Button button = new Button();
        button.setGraphic(Icons.icon(icon, 15, Color.web("#F4EFEE"), 2.2));
        button.getStyleClass().addAll("icon-button", "arcade-hud-button");
        // The buttons never take focus, so keys keep going to the arcade; a press also counts as
        // input.
        button.setFocusTraversable(false);
        button.setTooltip(new Tooltip(tip));
        button.setOnAction(event -> {
            input();
            action.run();
        });
        return button;
    }

    /** Switch to fullscreen unless already there. */
    public void enterFullscreen() {
        if (!fullscreen) toggleFullscreen();
    }

    private void toggleFullscreen() {
        // Only the flag and the icon change here; the window itself is left to
        // host.fullscreenChanged(). An open menu is rebuilt so its fullscreen button reads right.
        fullscreen = !fullscreen;
        audio.play(fullscreen ? "open" : "close");
        fullscreenButton.setGraphic(Icons.icon(fullscreen ? "close" : "expand", 15, Color.web("#F4EFEE"), 2.2));
        host.fullscreenChanged(fullscreen);
        requestFocus();
        if (menuLayer != null && menuLayer.isVisible()) buildMenuContent();
    }

    // --- Menus ----------------------------------------------------------------

    private Node overlayOpen() {
        // Checks the menu first, then the inventory, then trade; null means none is visible.
        if (menuLayer != null && menuLayer.isVisible()) return menuLayer;
        if (inventoryLayer != null && inventoryLayer.isVisible()) return inventoryLayer;
        if (tradeLayer != null && tradeLayer.isVisible()) return tradeLayer;
        return null;
    }

    /**
     * The inventory hands its held stack back before hiding, so closing everything never loses
     * items.
     */
    private void closeOverlays(boolean sound) {
        if (menuLayer != null && menuLayer.isVisible()) {
            menuLayer.setVisible(false);
            if (sound) audio.play("close");
        }
        if (inventoryLayer != null && inventoryLayer.isVisible()) {
            returnCursor();
            inventoryLayer.setVisible(false);
        }
        if (tradeLayer != null && tradeLayer.isVisible()) {
            tradeLayer.setVisible(false);
        }
    }

    private void toggleMenu() {
        // The menu layer is built once, inserted under the cursor image, and its scrim toggles the
        // menu shut.
        if (menuLayer == null) {
            menuCard = new VBox(14);
            menuCard.getStyleClass().add("arcade-menu");
            menuCard.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            Region scrim = new Region();
            scrim.getStyleClass().add("arcade-scrim");
            scrim.setOnMouseClicked(event -> toggleMenu());
            menuFit = new Group(menuCard);
            menuLayer = new StackPane(scrim, menuFit);
            menuLayer.setVisible(false);
            getChildren().add(getChildren().size() - 1, menuLayer);
        }
        // Toggling an open menu only hides it and returns focus.
        if (menuLayer.isVisible()) {
            menuLayer.setVisible(false);
            audio.play("close");
            requestFocus();
            return;
        }
        // Opening the menu first hides any other overlay, so only one card shows at a time.
        closeOverlays(false);
        world.releaseAll();
        buildMenuContent();
        menuLayer.setVisible(true);
        pop(menuCard);
        audio.play("open");
    }

    /**
     * Rebuilds all of the menu's content on each call, so the labels match the current game, the
     * fullscreen state and the friendly fire setting.
     */
    private void buildMenuContent() {
        Label title = new Label("PAUSED");
        title.getStyleClass().add("arcade-title");
        title.setStyle("-fx-font-family: 'Monocraft'; -fx-font-size: 24px; -fx-font-weight: bold;");
        Label sub = new Label("Something to do while the game loads");
        sub.getStyleClass().add("arcade-sub");

        HBox tiles = new HBox(8, gameTile(world, "World", "Mine, build, craft"),
                gameTile(snake, "Snake", "Your skin, but long"),
                gameTile(blocks, "Blockfall", "Clear the rows"));
        tiles.setAlignment(Pos.CENTER);

        Button resume = menuButton("Resume", true, this::toggleMenu);
        Button full = menuButton(fullscreen ? "Leave fullscreen" : "Fullscreen", false, () -> {
            toggleMenu();
            toggleFullscreen();
        });
        Node music = volumeRow("Music", audio.musicVolume,
                value -> { audio.musicVolume = value; audio.musicOn = value > 0.001f; });
        Node sounds = volumeRow("Sounds", audio.sfxVolume,
                value -> { audio.sfxVolume = value; audio.sfxOn = value > 0.001f; });

        // Resetting the world asks for a second click; snake and blockfall restart on the first.
        String resetText = game == world ? "Reset world" : "New round";
        Button reset = menuButton(resetText, false, null);
        reset.setOnAction(event -> {
            // The armed state is stored in the button's user data. Because every open rebuilds the
            // button, closing the menu disarms it.
            if (!"confirm".equals(reset.getUserData()) && game == world) {
                reset.setUserData("confirm");
                reset.setText("Sure? Click again");
                reset.getStyleClass().add("arcade-danger");
                audio.play("click");
                return;
            }
            // The new world gets a fresh seed taken from the clock.
            if (game == world) world.newWorld(System.nanoTime());
            else replace(game);
            // The menu is still open here, so this closes it, and the transition then shows the
            // game's name.
            toggleMenu();
            startTransition(gameTitle(game), null);
            audio.play("whoosh");
            saveSoon();
        });

        Button settings = menuButton("Launcher settings", false, () -> {
            rest();
            host.openSettings();
        });
        Button back = menuButton("Back to the launcher", false, () -> {
            // The menu is hidden by hand before rest(), because rest() returns at once when not
            // playing.
            menuLayer.setVisible(false);
            rest();
        });

        GridPane buttons = new GridPane();
        buttons.setHgap(8);
        buttons.setVgap(8);
        // Three equal columns. Resume spans the first two, and the volume row and friendly fire
        // button span all three.
        for (int c = 0; c < 3; c++) {
            ColumnConstraints third = new ColumnConstraints();
            third.setPercentWidth(100.0 / 3);
            buttons.getColumnConstraints().add(third);
        }
        for (Button b : new Button[]{resume, full, reset, settings, back}) {
            b.setMaxWidth(Double.MAX_VALUE);
        }
        buttons.add(resume, 0, 0, 2, 1);
        buttons.add(full, 2, 0);
        buttons.add(reset, 0, 1);
        buttons.add(settings, 1, 1);
        buttons.add(back, 2, 1);
        HBox volumes = new HBox(14, music, sounds);
        HBox.setHgrow(music, Priority.ALWAYS);
        HBox.setHgrow(sounds, Priority.ALWAYS);
        buttons.add(volumes, 0, 2, 3, 1);

        // The friendly fire button appears only in the world during a party. When the world
        // refuses the change, it stays disabled and says the host decides.
        if (game == world && world.inParty()) {
            Button ff = menuButton("Friendly fire: " + (world.friendlyFire ? "On" : "Off"), false, () -> {
                world.setFriendlyFire(!world.friendlyFire);
                buildMenuContent();
            });
            ff.setMaxWidth(Double.MAX_VALUE);
            ff.setDisable(!world.canSetFriendlyFire());
            if (!world.canSetFriendlyFire()) {
                ff.setText("Friendly fire: " + (world.friendlyFire ? "On" : "Off") + " (the host decides)");
            }
            buttons.add(ff, 0, 3, 3, 1);
        }

        VBox head = new VBox(4, title, sub);
        menuCard.getChildren().setAll(head, tiles, buttons);
    }

    /** A labelled volume slider; each change is saved shortly after. */
    private Node volumeRow(String label, float value, Consumer<Float> set) {
        Label name = new Label(label);
        name.getStyleClass().add("arcade-sub");
        name.setStyle("-fx-font-family: 'Monocraft'; -fx-font-size: 12px;");
        name.setMinWidth(Region.USE_PREF_SIZE);
        Slider slider = new Slider(0, 1, value);
        slider.getStyleClass().add("arcade-slider");
        HBox.setHgrow(slider, Priority.ALWAYS);
        // Shows whole percent, so a value of 0.354 reads 35%.
        Label pct = new Label(Math.round(value * 100) + "%");
        pct.getStyleClass().add("arcade-sub");
        pct.setStyle("-fx-font-family: 'Monocraft'; -fx-font-size: 12px;");
        pct.setMinWidth(38);
        // Every slider move stores the value through set, updates the percent label and schedules
        // a save; the click sound plays only on release.
        slider.valueProperty().addListener((observable, before, after) -> {
            set.accept(after.floatValue());
            pct.setText(Math.round(after.doubleValue() * 100) + "%");
            saveSoon();
        });
        slider.setOnMouseReleased(event -> audio.play("click"));
        HBox row = new HBox(10, name, slider, pct);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("arcade-volume");
        row.setMaxWidth(Double.MAX_VALUE);
        return row;
    }

    private void replace(MiniGame which) {
        // The old game writes its state into a temporary object, which is loaded straight into a
        // brand-new instance of the same kind.
        JsonObject keep = new JsonObject();
        which.save(keep);
        if (which == snake) {
            snake = new SnakeGame(this);
            snake.load(keep);
            game = snake;
        } else {
            blocks = new BlockfallGame(this);
            blocks.load(keep);
            game = blocks;
        }
    }

    private Node gameTile(MiniGame which, String name, String text) {
        // A fixed 132x60 canvas painted once; the current game's tile gets an extra highlight
        // style.
        Canvas art = new Canvas(132, 60);
        GraphicsContext g = art.getGraphicsContext2D();
        g.setImageSmoothing(false);
        paintTileArt(g, which);
        Label n = new Label(name);
        n.setStyle("-fx-font-family: 'Monocraft'; -fx-font-size: 13px; -fx-font-weight: bold;");
        n.getStyleClass().add("arcade-tile-name");
        Label d = new Label(text);
        d.getStyleClass().add("arcade-tile-text");
        VBox box = new VBox(6, art, n, d);
        box.getStyleClass().add("arcade-game-tile");
        if (which == game) box.getStyleClass().add("arcade-game-tile-on");
        box.setOnMouseClicked(event -> { audio.play("click"); switchTo(which); });
        box.setOnMouseEntered(event -> audio.play("turn"));
        return box;
    }

    private void paintTileArt(GraphicsContext g, MiniGame which) {
        Color bg = Backdrop.mix(backdrop.background(), backdrop.accent(), 0.16);
        g.setFill(bg);
        g.save();
        // Everything is drawn 10 px higher, so the ground strip at y 44 shows from y 34 on the
        // canvas.
        g.translate(0, -10); // the art sits in the top strip above the label
        g.fillRect(0, 0, 132, 72);
        g.setFill(Backdrop.mix(backdrop.background(), backdrop.accent(), 0.30));
        g.fillRect(0, 44, 132, 28);
        if (which == world) {
            for (int i = 0; i < 9; i++) g.drawImage(Items.icon(1), i * 16 - 4, 56, 16, 16);
            g.drawImage(Items.icon(14), 96, 40, 16, 16);
            g.drawImage(Items.icon(14), 96, 24, 16, 16);
            for (int dx = -1; dx <= 1; dx++) g.drawImage(Items.icon(5), 96 + dx * 16, 10, 16, 16);
            if (rig != null) rig.drawSide(g, 40, 56, 1.5, 1, 18, -14, -60, 0, 1, Items.icon(97), 45);
        } else if (which == snake) {
            if (rig != null) {
                // Body pieces sit about 19 px apart, from x 7 for i = 5 to x 83 for i = 1, and the
                // last piece drawn uses rig.pants.
                for (int i = 5; i >= 1; i--) {
                    g.drawImage(i == 5 ? rig.pants : rig.shirt, 22 + i * -3 + (5 - i) * 16, 40, 14, 14);
                }
                g.save();
                g.translate(104, 47);
                // The face is drawn turned 90 degrees about its centre at (104, 47).
                g.rotate(90);
                g.drawImage(rig.face, -9, -9, 18, 18);
                g.restore();
            }
            g.drawImage(Items.icon(67), 106, 18, 16, 16);
        } else {
            // Each cell is a column, a row and an index into kinds, drawn on a 14 px grid that
            // starts at (10, 12).
            int[][] cells = {{1, 3, 0}, {2, 3, 0}, {3, 3, 2}, {4, 3, 2}, {5, 3, 2},
                    {6, 3, 4}, {2, 2, 1}, {5, 2, 3}, {6, 2, 4}, {6, 1, 4}, {3, 0, 5}};
            int[] kinds = {9, 3, 6, 1, 13, 8};
            for (int[] c : cells) {
                g.drawImage(Items.icon(kinds[c[2]]), 10 + c[0] * 14, 12 + c[1] * 14, 14, 14);
            }
        }
        g.restore();
    }

    private Button menuButton(String text, boolean primary, Runnable action) {
        Button button = new Button(text);
        button.getStyleClass().add(primary ? "primary-button" : "arcade-button");
        button.setFocusTraversable(false);
        // A null action leaves the button without a handler, so the caller can attach its own, as
        // the reset and buy buttons do.
        if (action != null) {
            button.setOnAction(event -> {
                audio.play("click");
                action.run();
            });
        }
        return button;
    }

    /** Fade and scale a card in. */
    private void pop(Node card) {
        // Starts the card slightly shrunk and invisible, then fades it in over 180 ms while it
        // grows back to full size over 260 ms.
        card.setOpacity(0);
        card.setScaleX(0.94);
        card.setScaleY(0.94);
        FadeTransition fade = new FadeTransition(Duration.millis(180), card);
        fade.setToValue(1);
        ScaleTransition grow = new ScaleTransition(Duration.millis(260), card);
        grow.setToX(1);
        grow.setToY(1);
        grow.setInterpolator(UiMotion.BACK_OUT_SOFT);
        new ParallelTransition(fade, grow).play();
    }

    private static void fade(Node node, double to, double millis) {
        // Fades from the node's current opacity, so a fade started mid-way carries on smoothly.
        FadeTransition fade = new FadeTransition(Duration.millis(millis), node);
        fade.setToValue(to);
        fade.play();
    }

    // --- Inventory ------------------------------------------------------------

    /** Open the inventory with its crafting list, unless it is already open. */
    void openCrafting() {
        // Never closes an open inventory, unlike toggleInventory().
        if (inventoryLayer == null || !inventoryLayer.isVisible()) toggleInventory();
    }

    private void toggleInventory() {
        if (inventoryLayer == null) buildInventory();
        // Closing hands the held stack back before hiding.
        if (inventoryLayer.isVisible()) {
            returnCursor();
            inventoryLayer.setVisible(false);
            audio.play("close");
            requestFocus();
            return;
        }
        world.releaseAll();
        // Refreshed before it becomes visible, so the first frame shows the current slots.
        refreshInventory();
        inventoryLayer.setVisible(true);
        pop(inventoryCard);
        audio.play("open");
    }

    private void buildInventory() {
        slotGrid = new GridPane();
        slotGrid.setHgap(5);
        slotGrid.setVgap(5);
        Label title = new Label("INVENTORY");
        title.setStyle("-fx-font-family: 'Monocraft'; -fx-font-size: 15px; -fx-font-weight: bold;");
        title.getStyleClass().add("arcade-title");
        Label hint = new Label("Click to pick up and place \u00b7 right click splits a stack \u00b7 click outside to drop \u00b7 Q drops in game");
        hint.getStyleClass().add("arcade-sub");
        hint.setWrapText(true);
        VBox left = new VBox(10, title, slotGrid, hint);
        left.setMaxWidth(441);

        Label craftTitle = new Label("CRAFTING");
        craftTitle.setStyle("-fx-font-family: 'Monocraft'; -fx-font-size: 15px; -fx-font-weight: bold;");
        craftTitle.getStyleClass().add("arcade-title");
        benchNote = new Label();
        benchNote.getStyleClass().add("arcade-sub");
        benchNote.setWrapText(true);
        benchNote.setMaxWidth(260);
        recipeList = new VBox(6);
        ScrollPane scroll = new ScrollPane(recipeList);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setPrefViewportHeight(250);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        VBox right = new VBox(10, craftTitle, benchNote, scroll);
        right.setPrefWidth(270);
        right.setMinWidth(230);

        // Inventory and crafting side by side.
        HBox card = new HBox(22, left, right);
        card.getStyleClass().add("arcade-menu");
        card.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

        Region scrim = new Region();
        scrim.getStyleClass().add("arcade-scrim");
        // Clicking outside with an item on the cursor drops it, like Minecraft.
        scrim.setOnMouseClicked(event -> {
            if (cursorCount > 0) {
                world.dropStack(cursorId, cursorCount);
                cursorId = 0;
                cursorCount = 0;
                cursorView.setImage(null);
                refreshInventory();
            } else {
                toggleInventory();
            }
        });
        inventoryFit = new Group(card);
        inventoryCard = card;
        inventoryLayer = new StackPane(scrim, inventoryFit);
        inventoryLayer.setVisible(false);
        // Inserted at size() - 1 so the cursor image stays on top.
        getChildren().add(getChildren().size() - 1, inventoryLayer);
    }

    private void refreshInventory() {
        if (inventoryLayer == null) return;
        // Every slot node is rebuilt on each refresh. Slot i goes to column i % 9 and row i / 9,
        // so slot 20 sits at column 2, row 2, and the first row of nine is the hotbar.
        slotGrid.getChildren().clear();
        for (int i = 0; i < 36; i++) {
            int slot = i;
            StackPane cell = new StackPane();
            cell.getStyleClass().add("arcade-slot");
            if (i < 9) cell.getStyleClass().add("arcade-slot-hotbar");
            if (i == world.selected) cell.getStyleClass().add("arcade-slot-selected");
            cell.setMinSize(44, 44);
            cell.setPrefSize(44, 44);
            if (world.counts[i] > 0) {
                ImageView icon = new ImageView(Items.icon(world.ids[i]));
                icon.setSmooth(false);
                icon.setFitWidth(32);
                icon.setFitHeight(32);
                cell.getChildren().add(icon);
                if (world.counts[i] > 1) {
                    Label count = new Label(String.valueOf(world.counts[i]));
                    count.getStyleClass().add("arcade-count");
                    count.setStyle("-fx-font-family: 'Monocraft'; -fx-font-size: 11px;");
                    StackPane.setAlignment(count, Pos.BOTTOM_RIGHT);
                    StackPane.setMargin(count, new Insets(0, 3, 1, 0));
                    cell.getChildren().add(count);
                }
                Tooltip.install(cell, new Tooltip(Items.name(world.ids[i])));
            }
            cell.setOnMousePressed(event -> {
                clickSlot(slot, event.getButton() == MouseButton.SECONDARY);
                event.consume();
            });
            slotGrid.add(cell, i % 9, i / 9);
        }

        boolean bench = world.stationReady(Items.Station.BENCH);
        boolean anvil = world.stationReady(Items.Station.ANVIL);
        // An anvil nearby takes priority in the note over a workbench.
        benchNote.setText(anvil ? "Anvil nearby - everything can be forged"
                : bench ? "Workbench nearby \u00b7 metal gear needs an anvil (5 iron)"
                : "Tools need a workbench nearby (6 planks)");
        recipeList.getChildren().clear();
        for (Items.Recipe recipe : Items.RECIPES) {
            boolean can = world.canCraft(recipe);
            ImageView icon = new ImageView(Items.icon(recipe.result().id()));
            icon.setSmooth(false);
            icon.setFitWidth(32);
            icon.setFitHeight(32);
            Label name = new Label(Items.name(recipe.result().id())
                    + (recipe.result().count() > 1 ? "  x" + recipe.result().count() : ""));
            name.getStyleClass().add("arcade-recipe-name");
            HBox needs = new HBox(6);
            needs.setAlignment(Pos.CENTER_LEFT);
            for (Items.Stack need : recipe.needs()) {
                ImageView small = new ImageView(Items.icon(need.id()));
                small.setSmooth(false);
                small.setFitWidth(16);
                small.setFitHeight(16);
                Label n = new Label("" + need.count());
                n.getStyleClass().add(world.count(need.id()) >= need.count()
                        ? "arcade-need-ok" : "arcade-need-missing");
                n.setStyle("-fx-font-family: 'Monocraft'; -fx-font-size: 11px;");
                needs.getChildren().addAll(small, n);
            }
            // Recipes that need a station show its icon, dimmed to 0.35 until that station is
            // ready.
            if (recipe.station() != Items.Station.HAND) {
                boolean ready = world.stationReady(recipe.station());
                ImageView benchIcon = new ImageView(Items.icon(recipe.station()
                        == Items.Station.ANVIL ? 39 : 10));
                benchIcon.setSmooth(false);
                benchIcon.setFitWidth(16);
                benchIcon.setFitHeight(16);
                benchIcon.setOpacity(ready ? 0.9 : 0.35);
                needs.getChildren().add(benchIcon);
            }
            VBox text = new VBox(3, name, needs);
            HBox row = new HBox(10, icon, text);
            row.setAlignment(Pos.CENTER_LEFT);
            row.getStyleClass().add("arcade-recipe");
            if (!can) row.getStyleClass().add("arcade-recipe-off");
            // A successful craft refreshes the whole inventory; a failed one only plays a sound.
            row.setOnMouseClicked(event -> {
                if (world.craft(recipe)) refreshInventory();
                else audio.play("turn");
            });
            recipeList.getChildren().add(row);
        }
    }

    /**
     * Minecraft's inventory rules over a plain grid: left click picks up a whole
     * stack and places it, right click picks up half or places one.
     */
    private void clickSlot(int slot, boolean right) {
        // With nothing held, a left click lifts the whole stack and a right click lifts half,
        // rounded up, so right-clicking 5 lifts 3 and leaves 2. With something held, clicking an
        // empty or matching slot places as much as fits, or one on a right click, and a left click
        // on a different item swaps the two.
        int id = world.ids[slot];
        int count = world.counts[slot];
        if (cursorCount == 0) {
            if (count == 0) return;
            int take = right ? (count + 1) / 2 : count;
            cursorId = id;
            cursorCount = take;
            world.counts[slot] -= take;
            // Slot id 0 marks an empty slot, so an emptied slot gets its id cleared.
            if (world.counts[slot] == 0) world.ids[slot] = 0;
        } else {
            if (count == 0 || id == cursorId) {
                // Room comes from the held item's stack limit. With a limit of 64, 60 in the slot
                // and 10 held, a left click places 4 and leaves 6 on the cursor.
                int room = Items.maxStack(cursorId) - count;
                int put = Math.min(room, right ? 1 : cursorCount);
                if (put <= 0) return;
                world.ids[slot] = cursorId;
                world.counts[slot] = count + put;
                // A right click on a different item matches neither branch: the slot and the
                // cursor stay as they are, but the sound and the refresh still happen.
                cursorCount -= put;
            } else if (!right) {
                // Swap the two stacks, as Minecraft does when picking up the other block.
                world.ids[slot] = cursorId;
                world.counts[slot] = cursorCount;
                cursorId = id;
                cursorCount = count;
            }
        }
        if (cursorCount == 0) cursorId = 0;
        cursorView.setImage(cursorCount > 0 ? Items.icon(cursorId) : null);
        audio.play("click", 0.5f, 1.3);
        refreshInventory();
    }

    /** Closing the inventory hands the held stack back, like Minecraft does. */
    private void returnCursor() {
        // The held stack goes back through world.give(), then the cursor is emptied.
        if (cursorCount > 0) world.give(cursorId, cursorCount);
        cursorId = 0;
        cursorCount = 0;
        cursorView.setImage(null);
    }

    private void moveCursor(double x, double y) {
        // Centres the 32 px image on the pointer and raises it above any overlay added since.
        cursorView.relocate(x - 16, y - 16);
        cursorView.toFront();
    }

    // --- Persistence ----------------------------------------------------------

    private static Path file() {
        return VeloPaths.root().resolve("arcade.json");
    }

    private void load() {
        // Marked loaded before reading, so a missing or broken file still lets save() overwrite it
        // later.
        loaded = true;
        if (TOUR) return;
        try {
            Path file = file();
            if (!Files.exists(file)) return;
            JsonObject in = JsonParser.parseString(
                    Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // Old saves stored booleans; a boolean that was left off meant silence.
            audio.musicVolume = in.has("musicVolume") ? in.get("musicVolume").getAsFloat()
                    : in.has("music") && !in.get("music").getAsBoolean() ? 0f : 0.35f;
            audio.sfxVolume = in.has("soundVolume") ? in.get("soundVolume").getAsFloat()
                    : in.has("sounds") && !in.get("sounds").getAsBoolean() ? 0f : 0.5f;
            audio.musicOn = audio.musicVolume > 0.001f;
            audio.sfxOn = audio.sfxVolume > 0.001f;
            if (in.has("world")) world.load(in.getAsJsonObject("world"));
            // The world reads its own nested object, while snake and blockfall read from the
            // top-level one.
            snake.load(in);
            blocks.load(in);
            // A missing or unknown game id starts in the world.
            String last = in.has("game") ? in.get("game").getAsString() : "world";
            game = "snake".equals(last) ? snake : "blocks".equals(last) ? blocks : world;
        } catch (Exception e) {
            // Any read or parse failure is logged, and whatever was already loaded stays in place.
            LauncherLog.info("Arcade save unreadable, starting fresh: " + e);
        }
    }

    /** Write the arcade state, atomically through a temporary file. */
    public void save() {
        // Nothing is written before loading, after disposal, or during a tour.
        if (!loaded || disposed || TOUR) return;
        // Cancels any pending deferred save, since this write covers it.
        saveDelay = -1;
        try {
            JsonObject out = new JsonObject();
            out.addProperty("game", game.id());
            // Legacy booleans, so an older launcher reading this file still knows
            // whether it should be making noise.
            out.addProperty("music", audio.musicOn);
            out.addProperty("sounds", audio.sfxOn);
            out.addProperty("musicVolume", audio.musicVolume);
            out.addProperty("soundVolume", audio.sfxVolume);
            JsonObject w = new JsonObject();
            world.save(w);
            out.add("world", w);
            snake.save(out);
            blocks.save(out);
            Path file = file();
            Files.createDirectories(file.getParent());
            // The file is written to a sibling temporary file first and then moved over the real
            // one, so readers never see a half-written file. If the file system refuses an atomic
            // move, the exception is caught and logged below.
            Path tmp = file.resolveSibling("arcade.json.tmp");
            Files.writeString(tmp, out.toString(), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            LauncherLog.info("Arcade save failed: " + e);
        }
    }

    /**
     * A single square of colour; x and y are canvas pixels, velocities are in pixels per second,
     * and life is the seconds left before removal.
     */
    private static final class Particle {
        double x, y, vx, vy, size, life, gravity;
        Color color;
    }
}
