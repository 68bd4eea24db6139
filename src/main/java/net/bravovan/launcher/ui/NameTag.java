package net.bravovan.launcher.ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;

import net.bravovan.launcher.data.NameStyleSetting;
import net.bravovan.launcher.data.OgBadgeSetting;
import net.bravovan.launcher.data.PlusBadgeSetting;
import net.bravovan.velo.client.namestyle.NameStyle;

/** The Velo name tag: [badge] [name]. Styled with the player's name style. */
public final class NameTag {

    private NameTag() {}

    /** Which badge to show - OG takes priority, then Plus, otherwise the velo badge. */
    public static String badge(boolean plus) {
        if (OgBadgeSetting.eligible() && OgBadgeSetting.use()) return "og";
        return plus && PlusBadgeSetting.show() ? "plus" : "velo";
    }

    /** The width-to-height ratio of each badge image. */
    private static double aspect(String badge) {
        return switch (badge) {
            case "plus" -> 1.5;
            case "og" -> 2.0;
            default -> 1.0;
        };
    }

    /** The badge image at a height, widened by its aspect ratio; loaded at twice that size so it stays sharp. */
    public static javafx.scene.image.ImageView badgeImage(String badge, double height) {
        double aspect = aspect(badge);
        javafx.scene.image.ImageView v = new javafx.scene.image.ImageView(
                UiImages.resource("/net/bravovan/launcher/images/badges/" + badge + ".png",
                        Math.round(height * aspect * 2), Math.round(height * 2)));
        v.setFitHeight(height);
        v.setFitWidth(height * aspect);
        v.setSmooth(true);
        return v;
    }

    public static Node create(String name, boolean plus) {
        // Styling needs both plus and the enabled setting. Otherwise the plain label is used.
        return create(name, badge(plus), plus && NameStyleSetting.enabled());
    }

    /** Another player's tag - the plain name with the velo badge. */
    public static Node other(String name) {
        return create(name, "velo", false);
    }

    private static Node create(String name, String badgeId, boolean styled) {
        ImageView badge = badgeImage(badgeId, 18);

        Node nameNode;
        if (styled) {
            // The style is read once. The supplier keeps returning this same value, so later
            // setting changes need a new tag.
            NameStyle style = NameStyleSetting.style();
            Font font = javafx.scene.text.Font.font(NamePreview.family(style.font()),
                    javafx.scene.text.FontWeight.BOLD, 19);
            String str = (style.iconText().isEmpty() ? "" : style.iconText() + " ") + name;
            // The measurement is always bold at 19 px, with 14 px of slack, capped at 260.
            // NamePreview scales down anything wider.
            double width = NamePreview.width(str, font) + 14;
            nameNode = new NamePreview(name, () -> style, 19, Math.min(260, width));
        } else {
            Label plain = new Label(name);
            plain.getStyleClass().add("name-tag-plain");
            nameNode = plain;
        }

        HBox tag = new HBox(7, badge, nameNode);
        tag.setAlignment(Pos.CENTER);
        tag.setPadding(new Insets(4, 12, 4, 8));
        tag.getStyleClass().add("name-tag");
        // The size is held at its preferred size so the tag does not stretch in its parent.
        tag.setMaxSize(javafx.scene.layout.Region.USE_PREF_SIZE, javafx.scene.layout.Region.USE_PREF_SIZE);
        // The tag never takes mouse events, so clicks reach whatever lies beneath it.
        tag.setMouseTransparent(true);
        return tag;
    }
}
