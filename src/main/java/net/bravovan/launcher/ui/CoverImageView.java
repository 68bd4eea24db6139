/*
 * Shows an image scaled to cover the whole region and cropped at its edges, like a background
 * cover. The constructor sets up the view, a clip that follows the region's size, and listeners
 * that request a new layout. layoutChildren then works out the fit size and centring from the
 * current image and region sizes.
 */
package net.bravovan.launcher.ui;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

/**
 * A region showing an image scaled to fill its bounds while maintaining aspect ratio (cropping to fill).
 */
public final class CoverImageView extends Region {
    private final ImageView view = new ImageView();

    public CoverImageView(Image image) {
        view.setImage(image);
        view.setPreserveRatio(true);
        view.setSmooth(true);
        getChildren().add(view);
        setMinSize(0, 0);
        // The clip follows the region's size and crops the view's overflow.
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(widthProperty());
        clip.heightProperty().bind(heightProperty());
        setClip(clip);

        // An image loaded in the background has no size until it arrives, so load progress
        // triggers a new layout that sees its real dimensions.
        image.progressProperty().addListener((obs, old, val) -> requestLayout());
        widthProperty().addListener((obs, old, val) -> requestLayout());
        heightProperty().addListener((obs, old, val) -> requestLayout());
    }

    @Override
    protected void layoutChildren() {
        Image img = view.getImage();
        double w = getWidth();
        double h = getHeight();

        // Skips layout until both the image and the region have a positive size, which also keeps
        // the scale division from dividing by zero.
        if (img == null || img.getWidth() <= 0 || img.getHeight() <= 0 || w <= 0 || h <= 0)
            return;

        // The larger of the two ratios makes the image cover both axes; for a 300x200 region and a
        // 600x300 image the ratios are 0.5 and 0.667, giving a 400x200 view at x -50, whose
        // overflow the clip hides.
        double scale = Math.max(w / img.getWidth(), h / img.getHeight());
        double fitW = img.getWidth() * scale;
        double fitH = img.getHeight() * scale;

        view.setFitWidth(fitW);
        view.setFitHeight(fitH);
        view.relocate((w - fitW) / 2, (h - fitH) / 2);
    }

    @Override
    protected double computePrefWidth(double height) {
        // A zero preferred size, together with the zero minimum, lets the parent alone decide how
        // big the region is; the image never asks for space.
        return 0;
    }

    @Override
    protected double computePrefHeight(double width) {
        return 0;
    }
}
