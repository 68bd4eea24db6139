/*
 * Builds JavaFX changelog nodes from Modrinth project versions. `between` returns a box with a
 * placeholder straight away. It then fetches and filters the versions on a virtual thread and
 * swaps in the rendered entries on the FX thread. `markdown` turns each changelog line into a
 * styled label, while `preview` and `plain` flatten a changelog to text. All three pass each line
 * through `inline`, which strips images, links, HTML tags and emphasis markers.
 */
package net.bravovan.launcher.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import net.bravovan.launcher.modrinth.ModrinthClient;

/**
 * The author's notes for a mod/shader, filtered to what changed for you -
 * every release after the version you have installed up to the one being
 * installed/updated, newest first.
 * <p>
 * Markdown is reduced to readable lines with {@link #markdown(String)} -
 * enough structure (headings, bullets) without dragging in an HTML engine.
 * </p>
 */
final class ChangelogView {
    private ChangelogView() {
    }

    /**
     * Builds a changelog section for the release window {@code (installed,
     * target]}. When {@code installedVersionId} isn't among the project's
     * versions, the window falls back to just the target version's own notes.
     */
    static Node between(String projectId, String mcVersion, String projectType,
                        String installedVersionId, ModrinthClient.ProjectVersion target) {
        VBox box = new VBox(8);
        box.getStyleClass().add("changelog");
        Label heading = new Label("What's new");
        heading.getStyleClass().add("changelog-heading");
        // The heading plus a skeleton placeholder is what the caller sees until the async fetch
        // finishes; the box is returned before any network work completes.
        box.getChildren().addAll(heading, Skeleton.list(2));
        CompletableFuture.supplyAsync(() -> {
            List<ModrinthClient.ProjectVersion> out = new ArrayList<>();
            try {
                List<ModrinthClient.ProjectVersion> all =
                        new ArrayList<>(ModrinthClient.versions(projectId, mcVersion, projectType));
                // Versions are ordered newest first by comparing the `datePublished` strings, so
                // the installed and target dates are also compared as strings below.
                all.sort(Comparator.comparing(ModrinthClient.ProjectVersion::datePublished).reversed());
                String installedDate = all.stream()
                        .filter(v -> v.id().equals(installedVersionId))
                        .map(ModrinthClient.ProjectVersion::datePublished)
                        .findFirst().orElse(null);
                for (ModrinthClient.ProjectVersion v : all) {
                    // Example: versions A<B<C<D<E by date, installed B, target D. E fails the
                    // first test and A and B fail the second, so C and D are kept. If the
                    // installed id isn't found, only the target itself passes.
                    boolean notNewerThanTarget = v.datePublished().compareTo(target.datePublished()) <= 0;
                    boolean newerThanInstalled = installedDate == null
                            ? v.id().equals(target.id())
                            : v.datePublished().compareTo(installedDate) > 0;
                    if (notNewerThanTarget && newerThanInstalled) out.add(v);
                }
            } catch (Exception ignored) {
                // Any failure while fetching or comparing leaves just the target's own notes.
                out.add(target);
            }
            // An empty window, such as a target not newer than the installed version, also falls
            // back to the target alone.
            if (out.isEmpty()) out.add(target);
            return out;
        }, Executors.newVirtualThreadPerTaskExecutor()).thenAccept(versions ->
                Platform.runLater(() -> {
                    // `setAll` drops the skeleton while keeping the same heading label.
                    box.getChildren().setAll(heading);
                    if (versions.size() > 1) {
                        heading.setText("What's new - " + versions.size() + " versions since yours");
                    }
                    int shown = 0;
                    for (ModrinthClient.ProjectVersion v : versions) {
                        // The ninth entry trips the check, so at most eight are shown. With 11
                        // versions the last line reads "…and 3 older versions", and because the
                        // list is newest first, the hidden ones are the oldest.
                        if (shown++ >= 8) {
                            Label more = new Label("…and " + (versions.size() - 8) + " older versions");
                            more.getStyleClass().add("t-muted");
                            box.getChildren().add(more);
                            break;
                        }
                        Label title = new Label(v.versionNumber() + "  ·  " + VersionDropdown.age(v.datePublished()));
                        title.getStyleClass().add("changelog-version");
                        box.getChildren().addAll(title, markdown(v.changelog()));
                    }
                }));
        return box;
    }

    /** A short plain-text preview of a changelog. */
    static String preview(String changelog, int maxChars) {
        String text = plain(changelog).strip();
        if (text.isEmpty()) return "";
        // Example: "Hello world" with `maxChars` 5 gives "Hello…"; the ellipsis is added beyond
        // `maxChars`.
        return text.length() > maxChars ? text.substring(0, maxChars) + "…" : text;
    }

    /**
     * Reduces markdown to a readable node - headings, bullets and prose -
     * without HTML.
     */
    static Node markdown(String changelog) {
        VBox lines = new VBox(3);
        String text = changelog == null ? "" : changelog.strip();
        if (text.isEmpty()) {
            Label none = new Label("No notes from the author for this version.");
            none.getStyleClass().add("t-muted");
            lines.getChildren().add(none);
            return lines;
        }
        int count = 0;
        // `\R` splits on any line-break style, so CRLF and LF notes render the same.
        for (String raw : text.split("\\R")) {
            String line = raw.strip();
            // Blank lines and horizontal rules of three or more -, * or _ are skipped and don't
            // count toward the line cap.
            if (line.isEmpty() || line.matches("^[-*_]{3,}$")) continue;
            // The first 41 kept lines are rendered; the 42nd becomes a muted "…" and rendering
            // stops.
            if (count++ > 40) {
                Label cut = new Label("…");
                cut.getStyleClass().add("t-muted");
                lines.getChildren().add(cut);
                break;
            }
            Label label;
            if (line.startsWith("#")) {
                label = new Label(inline(line.replaceFirst("^#+\\s*", "")));
                label.getStyleClass().add("changelog-subheading");
            } else if (line.matches("^([-*+]|\\d+\\.)\\s+.*")) {
                label = new Label("•  " + inline(line.replaceFirst("^([-*+]|\\d+\\.)\\s+", "")));
                label.getStyleClass().add("changelog-line");
            } else {
                label = new Label(inline(line));
                label.getStyleClass().add("changelog-line");
            }
            label.setWrapText(true);
            lines.getChildren().add(label);
        }
        return lines;
    }

    private static String plain(String changelog) {
        if (changelog == null) return "";
        StringBuilder out = new StringBuilder();
        for (String line : changelog.split("\\R")) {
            // Applies the same heading and bullet rules on one line, but unlike `markdown` it
            // keeps rule lines and has no line cap.
            String l = inline(line.strip().replaceFirst("^#+\\s*", "").replaceFirst("^([-*+]|\\d+\\.)\\s+", "• "));
            if (!l.isBlank()) out.append(l).append('\n');
        }
        return out.toString();
    }

    private static String inline(String s) {
        // Images are removed before links are unwrapped, otherwise "![alt](url)" would become
        // "!alt". Links keep only their text, tags are dropped, then double emphasis markers and
        // backticks are removed; single * or _ stay.
        return s.replaceAll("!\\[[^\\]]*\\]\\([^)]*\\)", "")
                .replaceAll("\\[([^\\]]+)\\]\\([^)]*\\)", "$1")
                .replaceAll("<[^>]+>", "")
                .replace("**", "")
                .replace("__", "")
                .replace("`", "")
                .strip();
    }
}
