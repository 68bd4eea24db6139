/*
 * Replaces the ColorPicker's popup with a custom one that the overridden show() builds lazily on
 * first use. The working colour lives in the hue/sat/bri fields. Dragging on the two canvases
 * changes them and calls refresh, which redraws the canvases and, in live mode, writes the
 * control's value. Mouse release, swatch clicks, the old-colour preview and hex entry each call
 * commit, which sets the value and fires ACTION. `before` holds the value at opening so it can be
 * restored.
 */
package net.bravovan.launcher.ui;

import java.util.Locale;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.stage.Popup;
import javafx.stage.Screen;

/**
 * A themed colour picker in place of the native {@link ColorPicker} popup. The swatch
 * opens a small popup with a saturation/brightness field, a hue bar, a hex field, an
 * old/new preview, and a row of quick swatches. The picked colour is the node's
 * {@code ColorPicker} value, so {@link #valueProperty()}, {@link #getValue()} and the
 * {@code ACTION} event work as on the native control.
 */
public class VeloColorPicker extends ColorPicker {
    /**
     * The saturation/brightness field is 216×140; the hue bar shares its 216px width and is 12px
     * tall. Every pointer-to-colour mapping divides by these sizes.
     */
    private static final int SV_W = 216;
    private static final int SV_H = 140;
    private static final int HUE_H = 12;

    /** Quick-pick swatch colours. */
    private static final String[] QUICK = {
            "#D7262D", "#FF7A3D", "#F7C548", "#22C17A", "#2EC4B6", "#4F7DFF",
            "#8B5CF6", "#EC4899", "#FFFFFF", "#BDBDBD", "#6B6B6B", "#000000"
    };

    /**
     * Null until the first show(); the canvases, previews and hex field below are created together
     * with it in build().
     */
    private Popup popup;
    /**
     * Hue runs 0–360; sat and bri run 0–1.
     */
    private double hue;
    private double sat;
    private double bri;
    private Color before;

    private Canvas svCanvas;
    private Canvas hueCanvas;
    private Region preview;
    private Region previewBefore;
    private TextField hex;
    private WritableImage svImage;
    /**
     * Starts at -1, a hue that never occurs, so the first drawSv always renders the image.
     */
    private double svImageHue = -1;

    public VeloColorPicker() { this(Color.WHITE); }

    public VeloColorPicker(Color value) {
        super(value);
    }

    /** Open the themed picker under the swatch. */
    public void show() {
        // Does nothing while disabled or detached from a scene. A null value is treated as white.
        if (isDisabled() || getScene() == null) return;
        if (popup == null) popup = build();
        before = getValue() == null ? Color.WHITE : getValue();
        hue = before.getHue();
        sat = before.getSaturation();
        bri = before.getBrightness();
        previewBefore.setStyle(fill(before));
        // A non-live refresh, so opening the popup never changes the value.
        refresh(false);

        Bounds in = localToScreen(getBoundsInLocal());
        if (in == null) return;
        // The popup is shown first so that its width and height are known for the placement below.
        popup.show(this, in.getMinX(), in.getMaxY() + 6);
        // keep it on-screen, flipping above the swatch when there's no room below
        ObservableList<Screen> screens = Screen.getScreensForRectangle(in.getMinX(), in.getMinY(), 1, 1);
        if (!screens.isEmpty()) {
            Rectangle2D bounds = screens.get(0).getVisualBounds();
            double w = popup.getWidth();
            double h = popup.getHeight();
            // For example, with screen maxX 1920, a 240px popup and a swatch at x 1800, x =
            // min(1800, 1672) = 1672, which keeps an 8px margin.
            double x = Math.min(in.getMinX(), bounds.getMaxX() - w - 8);
            // If the popup would pass the bottom of the screen, it is placed 6px above the swatch
            // instead; both coordinates are then clamped 8px inside the top and left edges.
            double y = in.getMaxY() + 6 + h > bounds.getMaxY()
                    ? in.getMinY() - h - 6
                    : in.getMaxY() + 6;
            popup.setX(Math.max(bounds.getMinX() + 8, x));
            popup.setY(Math.max(bounds.getMinY() + 8, y));
        }
    }

    /** Close the picker. */
    public void hide() {
        if (popup != null) popup.hide();
    }

    private Popup build() {
        Popup p = new Popup();
        // Auto-hide closes the popup on a click outside it.
        p.setAutoHide(true);
        p.setHideOnEscape(true);

        svCanvas = new Canvas(SV_W, SV_H);
        svCanvas.setCursor(Cursor.CROSSHAIR);
        svCanvas.setOnMousePressed(e -> pickSv(e.getX(), e.getY()));
        svCanvas.setOnMouseDragged(e -> pickSv(e.getX(), e.getY()));
        // Dragging only updates the value live; releasing the mouse is what fires ACTION.
        svCanvas.setOnMouseReleased(e -> commit());

        hueCanvas = new Canvas(SV_W, HUE_H);
        hueCanvas.setCursor(Cursor.HAND);
        hueCanvas.setOnMousePressed(e -> pickHue(e.getX()));
        hueCanvas.setOnMouseDragged(e -> pickHue(e.getX()));
        hueCanvas.setOnMouseReleased(e -> commit());

        previewBefore = new Region();
        previewBefore.setPrefSize(26, 26);
        preview = new Region();
        preview.setPrefSize(26, 26);
        // Clicking the left "old" half restores the colour from opening time and commits it.
        previewBefore.setOnMouseClicked(e -> { setHsb(before); commit(); });
        HBox previews = new HBox(0, previewBefore, preview);
        previews.setStyle("-fx-background-radius: 7; -fx-border-radius: 7; -fx-border-color: rgba(255,255,255,0.16);");

        hex = new TextField();
        hex.setPrefColumnCount(7);
        hex.setStyle("-fx-background-color: #0C0A0A; -fx-text-fill: #F4EFEE; -fx-background-radius: 7;"
                + " -fx-border-radius: 7; -fx-border-color: rgba(255,255,255,0.14);"
                + " -fx-font-family: 'JetBrains Mono', monospace; -fx-font-size: 12px; -fx-padding: 5 8;");
        hex.setOnAction(e -> applyHex());
        // Losing focus applies the typed hex as well, not only pressing Enter.
        hex.focusedProperty().addListener((o, was, now) -> { if (!now) applyHex(); });
        Label hash = new Label("HEX");
        hash.setStyle("-fx-text-fill: rgba(244,239,238,0.55); -fx-font-size: 11px; -fx-font-weight: bold;");
        HBox row = new HBox(8, previews, hash, hex);
        row.setAlignment(Pos.CENTER_LEFT);

        FlowPane quick = new FlowPane(6, 6);
        quick.setPrefWrapLength(SV_W);
        for (String c : QUICK) {
            Region swatch = new Region();
            swatch.setPrefSize(13, 13);
            swatch.setCursor(Cursor.HAND);
            swatch.setStyle(fill(Color.web(c)) + " -fx-background-radius: 99; -fx-border-radius: 99;"
                    + " -fx-border-color: rgba(255,255,255,0.18);");
            swatch.setOnMouseClicked(e -> { setHsb(Color.web(c)); commit(); });
            quick.getChildren().add(swatch);
        }

        VBox box = new VBox(10, svCanvas, hueCanvas, row, quick);
        box.setPadding(new Insets(12));
        box.setStyle("-fx-background-color: #141011; -fx-background-radius: 12; -fx-border-radius: 12;"
                + " -fx-border-color: rgba(255,255,255,0.12);"
                + " -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.55), 24, 0.2, 0, 8);");
        p.getContent().add(box);
        drawHueBar();
        return p;
    }

    private void setHsb(Color c) {
        hue = c.getHue();
        sat = c.getSaturation();
        bri = c.getBrightness();
        refresh(true);
    }

    private void pickSv(double x, double y) {
        // x maps to saturation and y maps inversely to brightness, both clamped; for example
        // x=108, y=35 gives sat 0.5, bri 0.75.
        sat = clamp(x / SV_W);
        bri = 1 - clamp(y / SV_H);
        refresh(true);
    }

    private void pickHue(double x) {
        // For example, x=54 gives 54/216 × 360 = 90°.
        hue = clamp(x / SV_W) * 360;
        refresh(true);
    }

    /**
     * Accepts six hex digits with or without a leading '#', so "ff7a3d" becomes "#ff7a3d". Any
     * other input is replaced by the current colour's hex. A colour equal to the current value is
     * not committed, so re-applying it does not fire ACTION again.
     */
    private void applyHex() {
        String text = hex.getText().trim();
        if (!text.startsWith("#")) text = "#" + text;
        if (!text.matches("#[0-9a-fA-F]{6}")) {
            hex.setText(hexOf(current())); // revert junk input
            return;
        }
        Color c = Color.web(text);
        if (!c.equals(getValue())) { setHsb(c); commit(); }
    }

    private Color current() {
        return Color.hsb(hue, sat, bri);
    }

    /**
     * Redraws both canvases. The hue marker's x is clamped to [1, SV_W−7]; hue 360 gives hx 216,
     * and the marker lands at 209. The hex text is left alone while the field is focused, so
     * typing is not overwritten.
     */
    private void refresh(boolean live) {
        drawSv();
        GraphicsContext g = hueCanvas.getGraphicsContext2D();
        drawHueBar();
        double hx = (hue / 360.0) * SV_W;
        g.setStroke(Color.WHITE);
        g.setLineWidth(2);
        g.strokeRoundRect(Math.max(1, Math.min(SV_W - 7, hx - 3)), 1, 6, HUE_H - 2, 4, 4);
        Color c = current();
        preview.setStyle(fill(c));
        if (!hex.isFocused()) hex.setText(hexOf(c));
        if (live) setValue(c); // live → the value property updates mid-drag for callers
    }

    private void commit() {
        // store the picked colour and fire ACTION
        setValue(current());
        fireEvent(new ActionEvent());
    }

    /**
     * The gradient image is rebuilt only when the hue changes, so saturation/brightness drags
     * reuse the cached pixels. Each pixel is white blended toward the pure hue by s, then scaled
     * by v. Column 0 is grey, the last column is fully saturated, the top row is full brightness
     * and the bottom row is black. For example, s=1, v=0.5 with pure red gives (128,0,0).
     */
    private void drawSv() {
        if (svImage == null) svImage = new WritableImage(SV_W, SV_H);
        if (svImageHue != hue) {
            svImageHue = hue;
            int[] argb = new int[SV_W * SV_H];
            Color pure = Color.hsb(hue, 1, 1);
            for (int y = 0; y < SV_H; y++) {
                double v = 1 - y / (double) (SV_H - 1);
                for (int x = 0; x < SV_W; x++) {
                    double s = x / (double) (SV_W - 1);
                    double r = (1 - s + s * pure.getRed()) * v;
                    double gr = (1 - s + s * pure.getGreen()) * v;
                    double bl = (1 - s + s * pure.getBlue()) * v;
                    argb[y * SV_W + x] = 0xFF000000
                            | ((int) Math.round(r * 255) << 16)
                            | ((int) Math.round(gr * 255) << 8)
                            | (int) Math.round(bl * 255);
                }
            }
            svImage.getPixelWriter().setPixels(0, 0, SV_W, SV_H, PixelFormat.getIntArgbInstance(), argb, 0, SV_W);
        }
        GraphicsContext g = svCanvas.getGraphicsContext2D();
        g.drawImage(svImage, 0, 0);
        double x = sat * SV_W;
        double y = (1 - bri) * SV_H;
        // A black ring is used over the light, low-saturation corner and a white one elsewhere,
        // for contrast.
        g.setStroke(bri > 0.6 && sat < 0.5 ? Color.BLACK : Color.WHITE);
        g.setLineWidth(2);
        g.strokeOval(x - 6, y - 6, 12, 12);
    }

    private void drawHueBar() {
        GraphicsContext g = hueCanvas.getGraphicsContext2D();
        g.clearRect(0, 0, SV_W, HUE_H);
        // Seven stops at 0°, 60° … 360°, so red appears at both ends and the bar matches the hue =
        // x/216 × 360 mapping.
        Stop[] stops = new Stop[7];
        for (int i = 0; i < 7; i++) {
            stops[i] = new Stop(i / 6.0, Color.hsb(i * 60, 1, 1));
        }
        g.setFill(new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE, stops));
        g.fillRoundRect(0, 0, SV_W, HUE_H, HUE_H, HUE_H);
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }

    private static String fill(Color c) {
        return "-fx-background-color: " + hexOf(c) + ";";
    }

    /**
     * Formats as uppercase #RRGGBB with Locale.ROOT; alpha is dropped.
     */
    static String hexOf(Color c) {
        return String.format(Locale.ROOT, "#%02X%02X%02X",
                Math.round(c.getRed() * 255), Math.round(c.getGreen() * 255), Math.round(c.getBlue() * 255));
    }
}
