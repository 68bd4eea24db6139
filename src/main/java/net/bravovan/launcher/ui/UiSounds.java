package net.bravovan.launcher.ui;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

import net.bravovan.launcher.data.InterfacePrefs;

/**
 * Plays short interface sounds. Every sound is optional: a missing or broken sample, or sounds
 * being off in the interface prefs, plays nothing and never throws.
 */
public final class UiSounds {
    private static final String[] NAMES = {
            "launcher_start", "hover", "click", "back", "toggle_on", "toggle_off",
            "slider", "tab", "page", "menu_open", "menu_close", "confirm", "error",
            "notify", "drag", "drop", "launch", "launcher_start"
    };
    // Main sample + alternate takes per sound. Playback rotates through them
    // so repeated sounds don't all play the same sample.
    private static final Map<String, Clip> CLIPS = new ConcurrentHashMap<>();
    /**
     * System.nanoTime() of a startup() call made before the tune loaded; 0 means nothing is
     * pending.
     */
    private static volatile long startupWanted;
    /**
     * Set on the first preload() call and never cleared, so later calls return at once.
     */
    private static volatile boolean loading;
    /**
     * Shared by the action and mouse-pressed filters so one press plays one click.
     */
    private static long lastClick;

    private UiSounds() {
    }

    private static boolean on() {
        return InterfacePrefs.get().sounds;
    }

    public static void preload() {
        if (loading) {
            return;
        }
        loading = true;
        // Loading runs off the caller's thread so the UI is not held up. Sounds asked for before
        // their clip lands are skipped, except the startup tune.
        Thread t = new Thread(() -> {
            for (String file : files()) {
                // numbered variants (name_1 .. name_4) are folded into their
                // base name's rotation; only the base names are stored as mains
                String name = file.replaceAll("_\\d$", "");
                try (InputStream raw = UiSounds.class.getResourceAsStream("/net/bravovan/launcher/sounds/" + file + ".wav")) {
                    if (raw == null) {
                        continue;
                    }
                    AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(raw));
                    Clip clip = AudioSystem.getClip();
                    clip.open(in);
                    if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                        FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                        // About -9 dB, clamped to the control's minimum on lines whose range
                        // doesn't reach that low.
                        gain.setValue(Math.max(gain.getMinimum(), -9.0f));
                    }
                    if (!file.equals(name)) {
                        TAKES.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(clip);
                    } else {
                        CLIPS.put(name, clip);
                        // startup() was called before the tune loaded: play it
                        // now, but only if that request is still recent
                        if (name.equals("launcher_start") && startupWanted > 0
                                && System.nanoTime() - startupWanted < 4_000_000_000L) {
                            startupWanted = 0;
                            play(name);
                        }
                    }
                } catch (Exception | LinkageError ignored) {
                    // A broken sound never affects the app - same as it being off
                }
            }
        }, "velo-ui-sounds");
        // Daemon, so an unfinished load never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Base name to its numbered alternate clips. Copy-on-write lists, because the loader thread
     * appends while play() reads.
     */
    private static final Map<String, List<Clip>> TAKES = new ConcurrentHashMap<>();
    /**
     * The clip last returned by pick() for each name.
     */
    private static final Map<String, Clip> LAST_TAKE = new ConcurrentHashMap<>();

    /**
     * All base names first, then each name_1 to name_4 that exists as a resource. Gaps are
     * allowed: with only hover_1 and hover_3 present, both are added.
     */
    private static List<String> files() {
        List<String> out = new ArrayList<>(List.of(NAMES));
        for (String name : NAMES) {
            for (int i = 1; i <= 4; i++) {
                if (UiSounds.class.getResource("/net/bravovan/launcher/sounds/" + name + "_" + i + ".wav") != null) {
                    out.add(name + "_" + i);
                }
            }
        }
        return out;
    }

    // Main + takes, never the same take twice in a row
    private static Clip pick(String name) {
        Clip main = CLIPS.get(name);
        List<Clip> extra = TAKES.get(name);
        if (main == null || extra == null || extra.isEmpty()) {
            return main;
        }
        List<Clip> all = new ArrayList<>(extra);
        all.add(main);
        all.remove(LAST_TAKE.get(name)); // main rotates in too
        Clip clip = all.get(ThreadLocalRandom.current().nextInt(all.size()));
        LAST_TAKE.put(name, clip);
        return clip;
    }

    /**
     * The prefs are read on every call, so switching sounds off takes effect at once, while
     * loading still happens.
     */
    private static void play(String name) {
        if (!on()) {
            return;
        }
        Clip clip = pick(name);
        if (clip == null) {
            return;
        }
        try {
            // Stopping and rewinding first makes a clip that is still sounding restart from the
            // beginning.
            clip.stop();
            clip.setFramePosition(0);
            clip.start();
        } catch (Exception ignored) {
        }
    }

    public static void startup() {
        if (CLIPS.containsKey("launcher_start")) {
            play("launcher_start");
        } else {
            // If the tune never loads, or loads more than 4 s later, it is not played.
            startupWanted = System.nanoTime(); // preload plays it the moment it lands
        }
    }

    public static void launch() {
        play("launch");
    }

    public static void confirm() {
        play("confirm");
    }

    public static void tab() {
        play("tab");
    }

    public static void error() {
        play("error");
    }

    public static void notifySoft() {
        play("notify");
    }

    public static void menuOpen() {
        play("menu_open");
    }

    public static void menuClose() {
        play("menu_close");
    }

    public static void drop() {
        play("drop");
    }

    private static long lastHover;

    // Scene-wide filters: interactive controls get a hover tick the moment
    // the cursor lands on them, and every action gets the matching tone.
    // ComboBoxes, menu buttons and clickable nodes take a press without a
    // plain button action, so their presses play a click directly.
    public static void install(javafx.scene.Scene scene) {
        // MOUSE_ENTERED_TARGET fires for every node the cursor enters. The 70 ms gap (70_000_000
        // ns) keeps a pass over nested controls to one tick.
        scene.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_ENTERED_TARGET, e -> {
            if (!(e.getTarget() instanceof javafx.scene.Node node) || node.isDisabled()) {
                return;
            }
            boolean pressable = node instanceof javafx.scene.control.ButtonBase
                    || node instanceof javafx.scene.control.ComboBoxBase
                    || (node.getOnMouseClicked() != null && node.getCursor() == javafx.scene.Cursor.HAND);
            long now = System.nanoTime();
            if (pressable && now - lastHover > 70_000_000L) {
                lastHover = now;
                play("hover");
            }
        });
        scene.addEventFilter(javafx.event.ActionEvent.ACTION, e -> {
            Object target = e.getTarget();
            long now = System.nanoTime();
            // 40 ms (40_000_000 ns) window shared with the mouse-pressed filter.
            if (now - lastClick < 40_000_000L) {
                return; // already played by the mouse-pressed filter below
            }
            lastClick = now;
            // Toggles are tested before the style-class branches, so a ToggleButton that carries a
            // tab or nav class still gets the on/off tone. isSelected() already holds the new
            // state when ACTION fires.
            if (target instanceof javafx.scene.control.CheckBox box) {
                play(box.isSelected() ? "toggle_on" : "toggle_off");
            } else if (target instanceof javafx.scene.control.ToggleButton toggle) {
                play(toggle.isSelected() ? "toggle_on" : "toggle_off");
            } else if (target instanceof javafx.scene.control.ButtonBase button
                    && (button.getStyleClass().contains("sidebar-nav") || button.getStyleClass().contains("nav-item"))) {
                play("page");
            } else if (target instanceof javafx.scene.control.ButtonBase button
                    && (button.getStyleClass().contains("topnav-tab") || button.getStyleClass().contains("segmented-button")
                    || button.getStyleClass().contains("tw-nav-item"))) {
                play("tab");
            } else if (target instanceof javafx.scene.control.ButtonBase) {
                play("click");
            }
        });
        scene.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, e -> {
            if (e.getButton() != javafx.scene.input.MouseButton.PRIMARY) {
                return;
            }
            // Walk up from the pressed node. Plain buttons are left to the
            // action filter; menu buttons, combo boxes and nodes with a click
            // handler play the click here.
            Object n = e.getTarget();
            // Stops at the first plain ButtonBase or disabled node, or when the walk leaves the
            // scene graph, without a sound. Otherwise the nearest combo box, menu button or
            // click-handling ancestor plays it.
            while (n instanceof javafx.scene.Node node) {
                if (node instanceof javafx.scene.control.ButtonBase
                        && !(node instanceof javafx.scene.control.MenuButton)) {
                    return;
                }
                if (node.isDisabled()) {
                    return;
                }
                if (node instanceof javafx.scene.control.ComboBoxBase
                        || node instanceof javafx.scene.control.MenuButton
                        || node.getOnMouseClicked() != null) {
                    long now = System.nanoTime();
                    if (now - lastClick < 40_000_000L) {
                        return; // the action filter above already played it
                    }
                    lastClick = now;
                    play("click");
                    return;
                }
                n = node.getParent();
            }
        });
    }
}
