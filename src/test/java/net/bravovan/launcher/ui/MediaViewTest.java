/*
 * Tests the clips page against real files: each test creates profiles with gameDir, writes clips,
 * thumbnails and screenshots into their game folders with put, avi or mp4, and opens them through
 * the page. Playing, seeking, trimming, sharing and deleting are done by firing buttons, keys,
 * slider changes and raw mouse events, and checked against the labels, picture pixels and files
 * that result. Videos are made and read back with ffmpeg from the target folder. Every profile a
 * test makes is kept in profiles and deleted after it, along with a trip back home. File names
 * carry a random tag so other runs' files are left out.
 */
package net.bravovan.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import com.google.gson.JsonParser;

import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.bravovan.launcher.LauncherApp;
import net.bravovan.launcher.Stand;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.media.MjpegAvi;
import net.bravovan.launcher.social.Friends;
import net.bravovan.launcher.social.StoreApi;
import net.bravovan.stubs.Accounts;
import net.bravovan.stubs.Store;
import net.bravovan.velo.client.clips.core.ClipTools;
import net.bravovan.velo.client.clips.core.VideoPlayer;

/** The clips page in the launcher's window, on clips and screenshots put in the profiles' game folders. */
class MediaViewTest {
    /**
     * Static because the static helpers stage, open and openTile use it; reset before each test.
     */
    private static LauncherApp app;
    /**
     * Each profile made by gameDir is collected here so leave can delete it after the test.
     */
    private final List<Instance> profiles = new ArrayList<>();
    /** Names files of this test apart from what other tests and earlier runs left. */
    private final String tag = UUID.randomUUID().toString().substring(0, 8);

    @BeforeEach
    void start() throws Exception {
        app = Stand.app();
    }

    @AfterEach
    void leave() throws Exception {
        Stand.fx(() -> {
            app.navigate("home");
            return null;
        });
        // Deleting each created profile after the test, once the page has gone home.
        profiles.forEach(InstanceStore::delete);
    }

    @Test
    void listsTheClipsAndScreenshotsOfEveryProfileNewestFirstWithThumbnails() throws Exception {
        Path survival = gameDir("Survival");
        Path creative = gameDir("Creative");
        // In the future, so they come before anything else on the page.
        long t = System.currentTimeMillis() + 86_400_000L;
        put(survival.resolve("velo-clips/" + tag + "-a.avi"), t + 1000);
        put(survival.resolve("velo-clips/" + tag + "-a.jpg"), t);
        put(creative.resolve("velo-clips/" + tag + "-b.mp4"), t + 3000);
        put(creative.resolve("velo-clips/" + tag + "-b.jpg"), t);
        // Newest of all at t+5000, yet a .tmp name must keep it out of the list.
        put(creative.resolve("velo-clips/" + tag + "-c.tmp.mp4"), t + 5000);
        put(survival.resolve("screenshots/" + tag + "-d.png"), t + 4000);
        put(creative.resolve("screenshots/" + tag + "-e.png"), t + 2000);

        open();
        // Clips, newest first: b at t+3000 then a at t+1000, each shown with its profile and the
        // .jpg of the same base name as thumbnail.
        assertEquals(List.of(tag + "-b · Creative " + tag + " · " + tag + "-b.jpg",
                tag + "-a · Survival " + tag + " · " + tag + "-a.jpg"), tiles());
        fire(Screen.text(ToggleButton.class, "Screenshots"));
        // Screenshots, newest first: d at t+4000 then e at t+2000, each its own thumbnail.
        assertEquals(List.of(tag + "-d · Survival " + tag + " · " + tag + "-d.png",
                tag + "-e · Creative " + tag + " · " + tag + "-e.png"), tiles());
    }

    @Test
    void playsAnAviClipAndSeeks() throws Exception {
        Path clip = gameDir("Avi").resolve("velo-clips/" + tag + ".avi");
        avi(clip);
        openTile(tag);
        // A time that doesn't start with 0.0 shows playback has moved on; 41 frames at 10 fps give
        // the 4.1 s total.
        Label time = Screen.find(Label.class, l -> l.getText().endsWith(" / 4.1s") && !l.getText().startsWith("0.0"));
        // The player picture is the image view with a bound fitWidth; its current image is kept to
        // see it change after the seek.
        ImageView picture = Screen.find(ImageView.class, v -> v.getImage() != null && v.fitWidthProperty().isBound());
        Image shown = Stand.fx(picture::getImage);

        fire(Screen.text(Button.class, "Pause"));
        seek(Screen.find(Slider.class, s -> true), 0.5);
        // Half-way shows 2.0 of 4.1 s, and the picture must be a new frame.
        Screen.waitFor(() -> time.getText().equals("2.0 / 4.1s") && picture.getImage() != shown);
        Thread.sleep(500);
        // After half a second the time must not have moved, so the seek kept the clip paused.
        assertEquals("2.0 / 4.1s", Stand.fx(time::getText), "paused where it was moved to");
    }

    @Test
    void trimsAnAviClipToARangeAndSavesIt() throws Exception {
        Path clip = gameDir("Avi trim").resolve("velo-clips/" + tag + ".avi");
        avi(clip);
        openTile(tag);
        Screen.find(Label.class, l -> l.getText().endsWith(" / 4.1s"));
        fire(Screen.text(Button.class, "Pause"));
        fire(Screen.find(Button.class, b -> "Trim".equals(b.getText()) && !b.isDisabled()));
        Slider slider = Screen.find(Slider.class, s -> true);
        // With 10 fps, a quarter of 4.1 s falls on frame 10 and a half on frame 20.
        seek(slider, 0.25);
        fire(Screen.text(Button.class, "Set start"));
        seek(slider, 0.5);
        fire(Screen.text(Button.class, "Set end"));
        fire(Screen.text(Button.class, "Save as new clip"));
        Path saved = clip.resolveSibling(tag + "-trim.avi");
        Screen.text(Label.class, "Saved " + tag + "-trim.avi");
        List<byte[]> frames = MjpegAvi.read(clip).frames();
        MjpegAvi.Clip trimmed = MjpegAvi.read(saved);
        // Start and end are both kept: frames 10 to 20 make 11 frames, frame 10 first and frame 20
        // last.
        assertEquals(11, trimmed.frames().size());
        assertArrayEquals(frames.get(10), trimmed.frames().get(0));
        assertArrayEquals(frames.get(20), trimmed.frames().get(10));
        // The trimmed clip's thumbnail is the JPEG of its first frame, frame 10.
        assertArrayEquals(frames.get(10), Files.readAllBytes(clip.resolveSibling(tag + "-trim.jpg")));
    }

    @Test
    void playsAnMp4ClipAndSeeks() throws Exception {
        mp4(gameDir("Mp4").resolve("velo-clips/" + tag + ".mp4"));
        openTile(tag);
        // A time from 0:01 to 0:05 of 0:06 means the clip is playing.
        Label time = Screen.find(Label.class, l -> l.getText().matches("0:0[1-5] / 0:06"));
        ClipPlayerView player = Screen.find(ClipPlayerView.class, p -> true);
        // The first 3 s of the clip are red, so a red centre shows a frame has been drawn.
        Screen.waitFor(() -> red(centre(player)));

        // Space on the focused node pauses the clip before the seek.
        key(KeyCode.SPACE);
        Stand.fx(() -> {
            // Three quarters of the 6 s timeline is 4.5 s, shown as 0:04; past 3 s the picture is
            // blue.
            press(timeline(player), 0.75);
            return null;
        });
        Screen.waitFor(() -> time.getText().equals("0:04 / 0:06") && blue(centre(player)));
        // After 1.2 s the time must still be 0:04, so pressing the timeline kept the clip paused.
        Thread.sleep(1200);
        assertEquals("0:04 / 0:06", Stand.fx(time::getText), "paused where it was moved to");
    }

    @Test
    void trimsAnMp4ClipToARangeAndSavesIt() throws Exception {
        Path clip = gameDir("Mp4 trim").resolve("velo-clips/" + tag + ".mp4");
        mp4(clip);
        openTile(tag);
        // Keeps 2 s to 5 s, which makes the 3 s the saved message states.
        trim(2, 5);
        fire(Screen.text(Button.class, "Save trimmed"));
        Screen.text(Label.class, "Saved the trimmed clip (3 s)");
        Path saved;
        try (Stream<Path> files = Files.list(clip.getParent())) {
            // The saved name has a number after -trim, so it is found by pattern.
            saved = files.filter(p -> p.getFileName().toString().matches(tag + "-trim-\\d+\\.mp4")).findFirst().orElseThrow();
        }
        // The trimmed file is opened with the player to read its length, then released.
        VideoPlayer cut = VideoPlayer.open(ffmpeg(), saved.toString(), 160, VideoPlayer.Pixels.BGRA);
        assertEquals(3, cut.duration(), 0.1);
        cut.release();
        // The thumbnail is taken two thirds in: at 4 s of the clip, blue.
        String base = saved.getFileName().toString().replace(".mp4", "");
        assertTrue(blue(ImageIO.read(saved.resolveSibling(base + ".jpg").toFile()).getRGB(160, 120)));
        // The metadata file written next to the trimmed clip must record 3 seconds.
        assertEquals(3, JsonParser.parseString(Files.readString(saved.resolveSibling(base + ".json")))
                .getAsJsonObject().get("seconds").getAsDouble(), 0.01);
    }

    @Test
    void sharesAClipRangeAndGivesItsLink() throws Exception {
        Friends.signIn();
        Store.setPaid(Accounts.PLAYER);
        StoreApi.wallet();
        // Sharing needs the paid state to be cached before the page is opened.
        Friends.await(StoreApi::isPlusCached);
        mp4(gameDir("Share").resolve("velo-clips/" + tag + ".mp4"));
        openTile(tag);
        // Shares 1 s to 3 s, so the part served by the link must be 2 s long.
        trim(1, 3);
        fire(Screen.text(Button.class, "Share part"));
        TextField link = Screen.find(TextField.class, f -> f.getText().contains("/backend/v1/clips/"));
        // The link is fetched over HTTP; it must answer 200 with the clip part as body.
        HttpResponse<byte[]> shared = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(link.getText()))
                .build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, shared.statusCode());
        Path part = Files.write(Files.createTempFile("shared", ".mp4"), shared.body());
        VideoPlayer player = VideoPlayer.open(ffmpeg(), part.toString(), 160, VideoPlayer.Pixels.BGRA);
        assertEquals(2, player.duration(), 0.1);
        player.release();
        Files.delete(part);
    }

    @Test
    void sharingIsForVeloPlusOnly() throws Exception {
        Friends.signIn();
        Store.fresh(Accounts.PLAYER);
        StoreApi.wallet();
        mp4(gameDir("Unpaid").resolve("velo-clips/" + tag + ".mp4"));
        openTile(tag);
        fire(Screen.text(Button.class, "Share · Velo+"));
        Screen.find(Label.class, l -> l.getText().startsWith("Share links are part of Velo+"));
        // No text field on the page means no share link was shown.
        assertTrue(Stand.fx(() -> stage().getScene().lookup("#page-clips").lookupAll(".text-field").isEmpty()));
    }

    @Test
    void stepsThroughScreenshotsWithTheKeyboard() throws Exception {
        Path shots = gameDir("Shots").resolve("screenshots");
        long t = System.currentTimeMillis() + 86_400_000L;
        // Three screenshots at t+1000, t+2000 and t+3000, so -3 is newest and opened first.
        for (int i = 1; i <= 3; i++) put(shots.resolve(tag + "-" + i + ".png"), t + i * 1000);
        open();
        fire(Screen.text(ToggleButton.class, "Screenshots"));
        openTile(tag + "-3");
        // Right goes to the next older screenshot, left back to the newer one.
        key(KeyCode.RIGHT);
        assertEquals(tag + "-2", Stand.fx(MediaViewTest::title));
        key(KeyCode.RIGHT);
        assertEquals(tag + "-1", Stand.fx(MediaViewTest::title));
        key(KeyCode.LEFT);
        assertEquals(tag + "-2", Stand.fx(MediaViewTest::title));
    }

    @Test
    void deletesAScreenshotAfterTheConfirmation() throws Exception {
        Path shot = gameDir("Delete").resolve("screenshots/" + tag + ".png");
        put(shot, System.currentTimeMillis());
        open();
        fire(Screen.text(ToggleButton.class, "Screenshots"));
        openTile(tag);
        // Set before Delete fires, so the confirmation is accepted.
        Screen.confirmNext();
        fire(Screen.text(Button.class, "Delete"));
        assertFalse(Files.exists(shot));
        // The page returns to its list, whose label either invites a click or begins with No.
        Screen.find(Label.class, l -> l.getText().endsWith(" - click one to open it.") || l.getText().startsWith("No "));
        assertEquals(List.of(), tiles());
    }

    // --- helpers ---------------------------------------------------------------------------------

    private static Stage stage() {
        return (Stage) app.window();
    }

    private Path gameDir(String name) {
        // A profile named after the test and the tag, so its name is unique and the tiles show it.
        Instance profile = InstanceStore.createNew(name + " " + tag, "1.21.1", InstanceIcon.builtin("grass"));
        profiles.add(profile);
        return InstancePaths.gameDir(profile.id());
    }

    /** A small picture (or, for other names, a few bytes) at the path, last changed at the time. */
    private static void put(Path file, long modified) throws Exception {
        Files.createDirectories(file.getParent());
        String name = file.getFileName().toString();
        if (name.endsWith(".png") || name.endsWith(".jpg")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // An empty 32 by 18 image in the format named by the file's last three letters.
            ImageIO.write(new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), name.substring(name.length() - 3), out);
            Files.write(file, out.toByteArray());
        } else {
            // Other files only need to exist; their sixteen zero bytes aren't a playable clip.
            Files.write(file, new byte[16]);
        }
        // The listing orders by this time, so it is set after writing.
        Files.setLastModifiedTime(file, FileTime.fromMillis(modified));
    }

    private static Path ffmpeg() {
        return ClipTools.findFfmpeg(Path.of("target"));
    }

    private static void ffmpeg(String... args) throws Exception {
        // -y overwrites an output left from an earlier run; errors only are printed.
        List<String> command = new ArrayList<>(List.of(ffmpeg().toString(), "-hide_banner", "-loglevel", "error", "-y"));
        command.addAll(List.of(args));
        // The last argument is always the output path, so its folder is made first.
        Files.createDirectories(Path.of(args[args.length - 1]).getParent());
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // Output and errors are merged and read before waitFor, and a non-zero exit fails with
        // ffmpeg's own text.
        assertEquals(0, p.waitFor(), out);
    }

    /** A 4.1 s AVI of JPEG frames at 10 fps, with sound, as FFmpeg records it. */
    private static void avi(Path file) throws Exception {
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine=duration=4.1",
                "-frames:v", "41", "-c:v", "mjpeg", "-c:a", "pcm_s16le", file.toString());
    }

    /** A 6 s MP4 with sound: red for 3 s, then blue. */
    private static void mp4(Path file) throws Exception {
        // Two 3 s colour sources are joined into one video, with the 6 s sine as sound.
        ffmpeg("-f", "lavfi", "-i", "color=red:s=320x240:r=25:d=3", "-f", "lavfi", "-i", "color=blue:s=320x240:r=25:d=3",
                "-f", "lavfi", "-i", "sine=duration=6", "-filter_complex", "[0:v][1:v]concat=n=2:v=1:a=0[v]",
                "-map", "[v]", "-map", "2:a", "-pix_fmt", "yuv420p", file.toString());
    }

    /** The clips page, as the rail opens it, once it has listed what it found. */
    private static void open() throws Exception {
        Stand.fx(() -> {
            app.navigate("clips");
            return null;
        });
        // Waits for the page's list label, so the files have been read before tiles or clicks.
        Screen.find(Label.class, l -> l.getText().contains(" - click one to open it.") || l.getText().startsWith("No "));
    }

    /** Opens the page and the tile whose name is this. */
    private static void openTile(String name) throws Exception {
        // Opens the page only when it isn't already shown, so a tab picked earlier, such as
        // Screenshots, stays picked.
        if (Stand.fx(() -> stage().getScene().lookup("#page-clips")) == null) open();
        // The label's parent is the tile that takes the click.
        Screen.click(Screen.text(Label.class, name).getParent());
    }

    /** The tiles of this test in their order: name · profile · thumbnail file. */
    private List<String> tiles() throws Exception {
        // A tile is a VBox of thumbnail, name label and meta label; tiles from other tests are
        // skipped by their name not starting with the tag.
        return Stand.fx(() -> stage().getScene().lookup("#page-clips").lookupAll(".report-row").stream()
                .map(n -> (VBox) n)
                .filter(tile -> ((Label) tile.getChildren().get(1)).getText().startsWith(tag))
                .map(tile -> {
                    // The meta label is cut to what follows its first middle dot, leaving the
                    // profile name.
                    String meta = ((Label) tile.getChildren().get(2)).getText();
                    Image thumb = ((ImageView) tile.getChildren().get(0).lookup(".image-view")).getImage();
                    // Only the thumbnail's file name is kept; none when the tile has no image.
                    String url = thumb == null ? "none" : thumb.getUrl();
                    return ((Label) tile.getChildren().get(1)).getText() + " · " + meta.substring(meta.indexOf("·") + 3)
                            + " · " + url.substring(url.lastIndexOf('/') + 1);
                }).toList());
    }

    private static String title() throws Exception {
        return ((Label) stage().getScene().lookup("#page-clips .page-title")).getText();
    }

    private static void fire(javafx.scene.control.ButtonBase button) throws Exception {
        Stand.fx(() -> {
            button.fire();
            return null;
        });
    }

    /** A key pressed on whatever has the focus. */
    private static void key(KeyCode code) throws Exception {
        Stand.fx(() -> {
            Event.fireEvent(stage().getScene().getFocusOwner(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code,
                    false, false, false, false));
            return null;
        });
    }

    /** Drags the slider to the fraction, as a player does. */
    private static void seek(Slider slider, double fraction) throws Exception {
        Stand.fx(() -> {
            slider.setValueChanging(true);
            slider.setValue(fraction);
            slider.setValueChanging(false);
            return null;
        });
    }

    private static Pane timeline(ClipPlayerView player) {
        // The timeline is the child of exactly type Pane in the player's second child; subclasses
        // such as StackPane are passed over.
        return (Pane) ((HBox) player.getChildren().get(1)).getChildren().stream()
                .filter(n -> n.getClass() == Pane.class).findFirst().orElseThrow();
    }

    /** The colour in the middle of the MP4 player's picture, 0 before the first frame. */
    private static int centre(ClipPlayerView player) {
        Image image = ((ImageView) player.getChildren().getFirst().lookup(".image-view")).getImage();
        // Reads the ARGB at the image's middle pixel; 0 before any frame, which is neither red nor
        // blue.
        return image == null ? 0 : image.getPixelReader().getArgb((int) image.getWidth() / 2, (int) image.getHeight() / 2);
    }

    private static boolean red(int rgb) {
        // Red means a high red byte and a low blue byte, loose enough to allow for video
        // compression.
        return (rgb >> 16 & 0xFF) > 200 && (rgb & 0xFF) < 60;
    }

    private static boolean blue(int rgb) {
        return (rgb & 0xFF) > 200 && (rgb >> 16 & 0xFF) < 60;
    }

    /** A mouse event at the fraction of the node's width. */
    private static void press(Node node, double fraction) {
        // The press is placed at the fraction of the node's width and turned into scene
        // coordinates.
        mouse(node, MouseEvent.MOUSE_PRESSED, node.localToScene(node.getLayoutBounds().getWidth() * fraction, 17));
    }

    private static void mouse(Node node, javafx.event.EventType<MouseEvent> type, Point2D scene) {
        // The primary button is held for every type, as in a real press and drag.
        Event.fireEvent(node, new MouseEvent(type, scene.getX(), scene.getY(), 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
    }

    /** Drags the MP4 timeline's ends, grabbed where they are drawn, to the seconds of the 6 s clip. */
    private static void trim(double from, double to) throws Exception {
        // Waits for a time label, so the timeline is laid out with a width before it is used.
        Screen.find(Label.class, l -> l.getText().matches("0:0\\d / 0:06"));
        ClipPlayerView player = Screen.find(ClipPlayerView.class, p -> true);
        Stand.fx(() -> {
            Pane timeline = timeline(player);
            double width = timeline.getWidth();
            // Each pair is grab and drop, in seconds: the start end moves from 0 to from, the
            // finishing end from 6 to to.
            for (double[] drag : new double[][]{{0, from}, {6, to}}) {
                // Seconds map onto the width as width × s / 6; for example, 2 s on a 600 pixel
                // timeline is 200.
                Point2D grab = timeline.localToScene(width * drag[0] / 6, 17);
                Point2D scene = timeline.localToScene(width * drag[1] / 6, 17);
                // The press goes to what the window picks there: the topmost part that takes the mouse.
                Node target = timeline;
                // Later children are drawn over earlier ones, so the last visible child that takes
                // the mouse and holds the point gets the press, as a real click would.
                for (Node n : timeline.getChildren())
                    if (n.isVisible() && !n.isMouseTransparent() && n.contains(n.sceneToLocal(grab))) target = n;
                mouse(target, MouseEvent.MOUSE_PRESSED, grab);
                mouse(target, MouseEvent.MOUSE_DRAGGED, scene);
                mouse(target, MouseEvent.MOUSE_RELEASED, scene);
            }
            return null;
        });
    }
}
