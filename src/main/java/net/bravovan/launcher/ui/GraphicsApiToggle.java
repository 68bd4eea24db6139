/*
 * Builds a pill-shaped control that switches one instance's graphics API between Vulkan and
 * OpenGL, or returns null when the instance's version does not support switching. The current
 * choice is held in a one-element array that the click handler and the restyling runnable share. A
 * click saves the new value through GraphicsApi first, and only on success moves the knob,
 * restyles the labels and may show a toast.
 */
package net.bravovan.launcher.ui;

import java.util.function.Consumer;

import javafx.animation.TranslateTransition;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.RunningInstanceManager;
import net.bravovan.launcher.launch.GraphicsApi;

/**
 * The Vulkan/OpenGL segmented toggle: two labels, one {@code gapi-on},
 * a sliding knob, a tooltip, and a glide.
 *
 * It only appears on versions where the graphics API can be switched;
 * elsewhere {@link #build} returns null.
 */
final class GraphicsApiToggle {
    /**
     * Width of each label and of the knob: translateX 0 puts the knob under Vulkan, and SEGMENT
     * (74) puts it under OpenGL.
     */
    private static final double SEGMENT = 74;

    private GraphicsApiToggle() {}

    /** The toggle for this instance, or null where there's nothing to switch. */
    static Node build(Instance instance) {
        if (!GraphicsApi.supported(instance.mcVersion())) return null;
        // A one-element array so the lambdas below can change it; true only when the effective
        // value is exactly "opengl".
        boolean[] opengl = {"opengl".equals(GraphicsApi.effective(instance.id(), instance.mcVersion()))};

        Region knob = new Region();
        knob.getStyleClass().add("gapi-knob");
        knob.setMinSize(SEGMENT, 24);
        knob.setMaxSize(SEGMENT, 24);
        // The starting position is set directly, with no animation.
        knob.setTranslateX(opengl[0] ? SEGMENT : 0);

        Label vulkan = segment("Vulkan");
        Label gl = segment("OpenGL");
        HBox labels = new HBox(vulkan, gl);
        StackPane pill = new StackPane(knob, labels);
        // Pinned left so that translateX counts from the Vulkan segment.
        StackPane.setAlignment(knob, Pos.CENTER_LEFT);
        pill.getStyleClass().add("gapi-pill");
        pill.setMaxWidth(Region.USE_PREF_SIZE);

        String note = GraphicsApi.vulkanNote(instance.mcVersion());
        Tooltip tip = new Tooltip("Graphics API for this profile. Vulkan is faster on most PCs; OpenGL is "
                + "needed for Iris shaders and some older mods. Applies on the next start."
                + (note == null ? "" : "\n\n" + note));
        tip.setWrapText(true);
        tip.setMaxWidth(340);
        Tooltip.install(pill, tip);

        // Removing the class from both labels before adding it keeps exactly one label marked
        // gapi-on.
        Runnable paint = () -> {
            vulkan.getStyleClass().remove("gapi-on");
            gl.getStyleClass().remove("gapi-on");
            (opengl[0] ? gl : vulkan).getStyleClass().add("gapi-on");
        };
        paint.run();

        Consumer<Boolean> pick = toOpengl -> {
            // A click on the segment that is already selected does nothing.
            if (toOpengl == opengl[0]) return;
            // A live instance launched with the other renderer still runs it;
            // the toast makes "later" concrete instead of silent.
            boolean running = RunningInstanceManager.running().stream()
                    .anyMatch(r -> r.instance().id().equals(instance.id()));
            // If the save fails, the method returns before state, knob or styling change, so the
            // control keeps showing the stored value.
            try {
                GraphicsApi.write(instance.id(), toOpengl ? "opengl" : "vulkan");
            } catch (Exception ex) {
                Toasts.show(pill, "warning", "#ff9a9a", "Couldn't save: " + ex.getMessage());
                return;
            }
            // The shared state changes only after the write succeeds.
            opengl[0] = toOpengl;
            TranslateTransition glide = new TranslateTransition(Duration.millis(280), knob);
            glide.setToX(toOpengl ? SEGMENT : 0);
            glide.setInterpolator(UiMotion.BACK_OUT_SOFT);
            glide.play();
            paint.run();
            if (running) {
                Toasts.show(pill, "info", "#7dbbff",
                        "Switches to " + (toOpengl ? "OpenGL" : "Vulkan")
                                + " the next time you start this profile");
            } else if (!toOpengl && note != null) {
                Toasts.show(pill, "info", "#7dbbff",
                        "Vulkan through VulkanMod - Sodium and other OpenGL mods pause while it's on");
            }
        };
        vulkan.setOnMouseClicked(e -> pick.accept(false));
        gl.setOnMouseClicked(e -> pick.accept(true));
        return pill;
    }

    private static Label segment(String text) {
        Label segment = new Label(text);
        segment.getStyleClass().add("gapi-segment");
        // Fixed minimum and preferred widths keep both labels aligned with the knob's two
        // positions.
        segment.setMinWidth(SEGMENT);
        segment.setPrefWidth(SEGMENT);
        segment.setAlignment(Pos.CENTER);
        return segment;
    }
}
