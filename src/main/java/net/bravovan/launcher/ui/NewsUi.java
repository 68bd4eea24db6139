/*
 * Helpers shared by the news feed and post views. str reads a post field defensively, and cover
 * builds the header band stacked from a gradient taken from the post's accent, an optional picture
 * loaded in the background and an optional category chip. Card and page pass their own band
 * heights to cover.
 */
package net.bravovan.launcher.ui;

import com.google.gson.JsonObject;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

/**
 * Small pieces shared by the news page and the update popup: reading post fields and the
 * cover band of a post.
 */
public final class NewsUi {

    private NewsUi() {}

    /** The field as text; "" when it is missing or JSON null. */
    public static String str(JsonObject o, String key) {
        // A null object, an absent key and JSON null all give "", so callers can test the result
        // with isBlank instead of checking for null.
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /**
     * A post's cover: the picture at {@code url} cropped to fill, over a gradient of the post's
     * accent (the theme accent when blank or unreadable). {@code tag}, when given, sits as a chip
     * in the top-left corner; a {@code height} above 0 fixes the band's height.
     */
    public static StackPane cover(String url, String accent, String tag, double height) {
        // The theme's accent variable, kept unless a readable post accent replaces it.
        String base = "-velo-accent";
        if (accent != null && !accent.isBlank()) {
            try {
                // Color.web parses the accent and css turns it into rgb text for derive; for
                // example "#FF8000" becomes "rgb(255,128,0)".
                base = css(Color.web(accent));
            } catch (IllegalArgumentException ignored) {
                // an unreadable accent keeps the theme's
            }
        }
        StackPane band = new StackPane();
        band.getStyleClass().add("news-cover");
        // The gradient runs from the base colour at the top left to the same colour 55% darker at
        // the bottom right.
        band.setStyle("-fx-background-color: linear-gradient(to bottom right, " + base + ", derive("
                + base + ", -55%));");
        // A zero minimum lets the band shrink freely when no fixed height is given.
        band.setMinHeight(0);
        if (url != null && !url.isBlank()) {
            // Loaded in the background; until it arrives the gradient shows.
            band.getChildren().add(new CoverImageView(new Image(url, true)));
        }
        if (tag != null && !tag.isBlank()) {
            // Upper-cased with the root locale so the result does not depend on the system's
            // language rules.
            Label chip = new Label(tag.toUpperCase(java.util.Locale.ROOT));
            chip.getStyleClass().add("news-cover-tag");
            chip.setStyle("-fx-text-fill: white; -fx-font-size: 10.5px; -fx-font-weight: bold;"
                    + " -fx-background-color: rgba(0,0,0,0.45); -fx-background-radius: 6; -fx-padding: 3 8;");
            StackPane.setAlignment(chip, Pos.TOP_LEFT);
            StackPane.setMargin(chip, new Insets(10));
            band.getChildren().add(chip);
        }
        // A height of 0 or less leaves the band sized by its parent and content.
        if (height > 0) {
            band.setMinHeight(height);
            band.setPrefHeight(height);
            band.setMaxHeight(height);
        }
        return band;
    }

    private static String css(Color c) {
        // Scales each 0..1 channel to 0..255 and rounds it; any transparency in the accent is
        // dropped.
        return String.format(java.util.Locale.ROOT, "rgb(%d,%d,%d)",
                Math.round(c.getRed() * 255), Math.round(c.getGreen() * 255), Math.round(c.getBlue() * 255));
    }
}
