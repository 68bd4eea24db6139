/*
 * Builds a JavaFX bug report dialog with a form on the left and the user's earlier reports on the
 * right. Pressing send turns the form into a JSON body with area, title and message. When logs are
 * attached, it also adds system info and a log bundle. The bundle holds launcher logs plus the
 * game log, crash reports, mods and modules of the most recently played instance. Bearer tokens
 * are masked, and the body goes to NewsApi.sendReport through NewsView.run, whose callbacks update
 * a status label. File helpers below read text (gunzipping .gz files) and cap it by line count and
 * character count.
 */
package net.bravovan.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import net.bravovan.launcher.AppVersion;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.social.NewsApi;

public final class BugReportDialog {

	/**
	 * Only static members; the private constructor keeps the class from being instantiated.
	 */
	private BugReportDialog() {
	}

	/** Areas offered in the dialog; the first one is the default. */
	private static final String[][] AREAS = {
			{"launcher", "Launcher"},
			{"game", "In-game"},
			{"cosmetics", "Cosmetics"},
			{"store", "Store & coins"},
			{"mods", "Mods & profiles"},
			{"other", "Something else"}};

	/**
	 * Bearer tokens as they appear in launcher and game logs ({@code --accessToken eyJ..} and bare JWTs).
	 */
	private static final Pattern SECRETS = Pattern.compile(
			"(--accessToken\\s+)\\S+"
					+ "|eyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}");

	/** Shows an empty report form. */
	public static void show(Window owner) {
		// Delegates with no preset title, no context and no doctor payload.
		show(owner, null, null, null);
	}

	/** Pre-filled with a preset title and an optional context object sent along with the report. */
	public static void show(Window owner, String presetTitle, JsonObject context) {
		show(owner, presetTitle, context, null);
	}

	/** As above, plus an optional doctor payload; a report carrying one is filed under mods. */
	public static void show(Window owner, String presetTitle, JsonObject context, JsonObject doctor) {
		Dialog<Void> dialog = new Dialog<>();
		dialog.initOwner(owner);
		dialog.setTitle("Report a bug");
		DialogStyling.apply(dialog);
		dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

		Label heading = new Label("Report a bug");
		heading.getStyleClass().add("error-dialog-title");
		Label sub = new Label("Tell us what went wrong - it goes straight to the Velo team.");
		sub.getStyleClass().add("t-muted");

		// Putting the chips in one ToggleGroup keeps at most one selected; each chip's userData
		// holds the area key that is sent, while its text is only for display.
		ToggleGroup areaGroup = new ToggleGroup();
		FlowPane areas = new FlowPane(6, 6);
		for (String[] area : AREAS) {
			ToggleButton chip = new ToggleButton(area[1]);
			chip.setUserData(area[0]);
			chip.setToggleGroup(areaGroup);
			chip.getStyleClass().setAll("button", "fchip");
			// The style follows selectedProperty, so a chip deselected by the group or by a second
			// click loses its active look too.
			chip.selectedProperty().addListener((observable, was, now) -> {
				chip.getStyleClass().remove("fchip-active"); // once, then add if active - avoids duplicate classes
				if (now) {
					chip.getStyleClass().add("fchip-active");
				}
			});
			areas.getChildren().add(chip);
		}
		// Selecting only after the listeners are attached lets the default chip pick up its active
		// style class.
		areaGroup.getToggles().get(0).setSelected(true);

		// A null preset becomes empty text, so the send button's empty check below still works.
		TextField title = new TextField(presetTitle == null ? "" : presetTitle);
		title.setPromptText("In one line: what's broken?");
		TextArea message = new TextArea();
		message.setPromptText("What did you do, what happened, what did you expect? Steps to make it happen again help a lot.");
		message.setWrapText(true);
		message.setPrefRowCount(5);

		// Logs are attached by default; the list below the checkbox shows what would be included.
		CheckBox includeLog = new CheckBox("Attach logs and system info (recommended)");
		includeLog.setSelected(true);
		VBox attached = new VBox();
		attached.getStyleClass().add("report-attached");
		for (String[] line : new String[][]{
				{"Launcher log (this run and the one before)", "launcher"},
				{"Game log, newest crash report and mod list of the last profile you played", "game"},
				{"System info: OS, Java, launcher version", "system"}}) {
			Label attachedLine = new Label(line[0]);
			attachedLine.getStyleClass().add("report-attached-line");
			attachedLine.setGraphic(Icons.icon("check", 12, Color.web("#7FEBBE"), 2.6));
			attachedLine.setGraphicTextGap(10.0);
			attachedLine.setWrapText(true);
			attached.getChildren().add(attachedLine);
		}
		// Binding managed as well as visible makes the hidden list also give up its layout space.
		attached.visibleProperty().bind(includeLog.selectedProperty());
		attached.managedProperty().bind(includeLog.selectedProperty());
		Label privacy = new Label("Passwords, tokens and your IP are never part of a report.");
		privacy.getStyleClass().add("t-muted");
		privacy.setStyle("-fx-font-size: 12px;");

		Label status = new Label();
		status.getStyleClass().add("settings-row-hint");
		status.setWrapText(true);
		Button send = new Button("Send report");
		send.getStyleClass().add("primary-button");
		// Sending needs a title or a message.
		send.disableProperty().bind(title.textProperty().isEmpty().and(message.textProperty().isEmpty()));

		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		// The spacer pushes the send button to the right edge, and the growing status label wraps
		// long error text instead of shoving the button away.
		HBox actions = new HBox(8, status, spacer, send);
		actions.setAlignment(Pos.CENTER_LEFT);
		HBox.setHgrow(status, Priority.ALWAYS);

		send.setOnAction(evt -> {
			JsonObject body = new JsonObject();
			body.addProperty("kind", "bug");
			body.addProperty("source", "launcher");
			// A selected chip can be clicked off again; fall back to the default area then.
			Toggle selected = areaGroup.getSelectedToggle();
			String area = selected == null ? AREAS[0][0] : (String) selected.getUserData();
			String what = title.getText().strip();
			// With a blank title, the first line of the message is used: a 100-character first
			// line becomes its first 80 characters plus "...", and a whitespace-only message
			// yields "Bug report".
			body.addProperty("title", what.isEmpty() ? firstLine(message.getText()) : what);
			body.addProperty("message", message.getText().strip());
			body.addProperty("area", area);

			if (includeLog.isSelected()) {
				JsonObject system = new JsonObject();
				system.addProperty("Velo Launcher", AppVersion.VERSION + (AppVersion.DEV ? " (dev)" : ""));
				system.addProperty("OS", System.getProperty("os.name") + " " + System.getProperty("os.version")
						+ " (" + System.getProperty("os.arch") + ")");
				system.addProperty("Java (launcher)", System.getProperty("java.version"));
				body.add("system", system);

				StringBuilder logText = new StringBuilder();
				// Last 600 lines of the current launcher log, capped at 90,000 characters; orEmpty
				// turns a missing file into nothing.
				logText.append(orEmpty(tail(VeloPaths.logs().resolve("launcher.log"), 600, 90_000)));
				// The previous run gets half those limits, and its section header is written only
				// when it has non-blank text.
				String previous = tail(VeloPaths.logs().resolve("launcher.log.1"), 300, 45_000);
				if (previous != null && !previous.isBlank()) {
					logText.append("\n\n==== Previous launcher run (launcher.log.1) ====\n").append(previous);
				}
				// lastGame adds profile keys to system and appends game sections to logText, so
				// they come after the launcher sections.
				lastGame(body, system, logText);
				// Mask tokens before the log leaves the machine.
				String redacted = redactSecrets(logText.toString());
				body.addProperty("log", redacted);
			}
			if (context != null) {
				body.add("context", context);
			}
			if (doctor != null) {
				body.add("doctor", doctor);
				body.addProperty("area", "mods"); // doctor reports are always filed under mods
			}

			// A bound property can't be set directly in JavaFX, so the binding is dropped first;
			// after a successful send the button stays disabled, which blocks a second submission.
			send.disableProperty().unbind();
			send.setDisable(true);
			status.setText("Sending...");
			// The success callback receives the report id; only the error callback re-enables the
			// button so the user can retry.
			NewsView.run(() -> NewsApi.sendReport(body), id -> {
				status.setText("Thanks! Report #" + id + " reached the Velo team.");
				send.setText("Sent");
			}, error -> {
				send.setDisable(false);
				status.setText("Couldn't send it: " + error);
			});
		});

		// Two panes, one dialog: the form on the left, the reports you already sent on the right.
		Label areaLabel = new Label("What is it about?");
		areaLabel.getStyleClass().add("report-label");
		Label whatLabel = new Label("What happened?");
		whatLabel.getStyleClass().add("report-label");
		Label tip = new Label("A fix can only be as good as the report behind it: how to make it happen again, what you"
				+ " expected, and a screenshot or clip get it fixed on the first try. If something's missing, we may ask you.");
		tip.getStyleClass().add("t-muted");
		tip.setWrapText(true);
		VBox form = new VBox(12, heading, sub, areaLabel, areas, whatLabel, title, message, tip,
				includeLog, attached, privacy, actions);
		form.setPadding(new Insets(6, 18, 6, 6));
		form.setPrefWidth(520);
		HBox.setHgrow(form, Priority.ALWAYS);
		// The form grows with the dialog while the reports column keeps its fixed width.
		HBox root = new HBox(form, yourReports());

		dialog.getDialogPane().setContent(root);
		dialog.show();
		// Focus is requested after show so the title field is ready for typing.
		title.requestFocus();
	}

	/** The "Your reports" pane - loads async; errors show a short hint instead. */
	private static Node yourReports() {
		Label title = new Label("YOUR REPORTS");
		title.getStyleClass().add("aside-title");
		VBox list = new VBox();
		// Skeleton rows stand in until the async load replaces the list's children.
		list.getChildren().add(Skeleton.list(3));
		list.setFillWidth(true);
		ScrollPane scroll = new ScrollPane(list);
		scroll.setFitToWidth(true);
		scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent; -fx-padding: 0;");
		VBox.setVgrow(scroll, Priority.ALWAYS);
		VBox col = new VBox(10, title, scroll);
		col.getStyleClass().add("report-aside");
		col.setPrefWidth(280);
		// Equal min, pref and max widths pin the column at 280.
		col.setMinWidth(280);
		col.setMaxWidth(280);

		NewsView.run(NewsApi::myReports, reports -> {
			list.getChildren().clear();
			// A null or empty result shows a hint instead of rows.
			if (reports == null || reports.isEmpty()) {
				Label none = new Label("Nothing sent yet. When you report something, you'll see here when it's looked at and fixed.");
				none.getStyleClass().add("t-muted");
				none.setWrapText(true);
				list.getChildren().add(none);
				return;
			}
			int shown = 0;
			for (JsonElement e : reports) {
				// The check runs before the increment, so elements 0 to 7 are shown and the ninth,
				// seen with shown at 8, stops the loop: at most 8 rows.
				if (shown++ == 8) {
					break;
				}
				JsonObject r = e.getAsJsonObject();
				// A missing status counts as "new"; the CSS class uses the raw status string, so
				// an unknown value still gets report-badge-<value> while reading OPEN.
				String status = r.has("status") ? r.get("status").getAsString() : "new";
				// wrap long titles instead of clipping them
				Label name = new Label(r.has("title") && !r.get("title").getAsString().isBlank()
						? r.get("title").getAsString() : "Report");
				name.getStyleClass().add("t-strong");
				name.setStyle("-fx-font-size: 13px;");
				name.setWrapText(true);
				name.setMinWidth(0);
				name.setMaxHeight(36);
				HBox.setHgrow(name, Priority.ALWAYS);
				name.setMaxWidth(Double.MAX_VALUE);
				String badge = switch (status) {
					case "seen" -> "LOOKING";
					case "fixed" -> "FIXED";
					case "wontfix" -> "CLOSED";
					default -> "OPEN"; // "new" and anything unknown read as OPEN
				};
				Label pill = new Label(badge);
				pill.getStyleClass().addAll("report-badge", "report-badge-" + status);
				pill.setMinWidth(Region.USE_PREF_SIZE);
				// createdAt is epoch milliseconds; a missing or zero value leaves the label empty,
				// otherwise it shows the day number and short English month name in the system
				// time zone.
				long createdAt = r.has("createdAt") ? r.get("createdAt").getAsLong() : 0L;
				Label when = new Label(createdAt == 0L ? "" : "Sent " + DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)
						.format(Instant.ofEpochMilli(createdAt).atZone(ZoneId.systemDefault())));
				when.getStyleClass().add("t-muted");
				when.setStyle("-fx-font-size: 11.5px;");
				HBox top = new HBox(10, name, pill);
				top.setAlignment(Pos.TOP_LEFT);
				VBox row = new VBox(4, top, when);
				row.setMinWidth(0);
				row.getStyleClass().add("report-row");
				list.getChildren().add(row);
			}
		}, error -> {
			list.getChildren().clear();
			// Only an error text containing "Sign in" picks the sign-in hint; every other failure
			// gets the generic message.
			Label off = new Label(error.contains("Sign in")
					? "Sign in to see your earlier reports."
					: "Couldn't load your reports right now.");
			off.getStyleClass().add("t-muted");
			off.setWrapText(true);
			list.getChildren().add(off);
		});
		return col;
	}

	private static String firstLine(String text) {
		// An empty stripped text has no lines, so the orElse fallback applies; the result is at
		// most 83 characters.
		String line = text.strip().lines().findFirst().orElse("Bug report");
		return line.length() > 80 ? line.substring(0, 80) + "..." : line;
	}

	/**
	 * Appends the last played instance's game logs and crash reports to the bundle, and lists the
	 * instance's mods and active modules. A fresh install without instances simply contributes nothing.
	 */
	private static void lastGame(JsonObject body, JsonObject system, StringBuilder log) {
		try {
			// The chosen instance is the one whose logs/latest.log was modified most recently;
			// instances without that file are skipped, and a tie keeps the one seen first because
			// the comparison is strict.
			Instance newest = null;
			long newestTime = 0L;
			for (Instance candidate : InstanceStore.loadAll()) {
				Path latestProbe = InstancePaths.gameDir(candidate.id()).resolve("logs").resolve("latest.log");
				if (Files.exists(latestProbe)) {
					long modified = Files.getLastModifiedTime(latestProbe).toMillis();
					if (modified > newestTime) {
						newestTime = modified;
						newest = candidate;
					}
				}
			}
			if (newest == null) {
				return;
			}
			Path gameDir = InstancePaths.gameDir(newest.id());
			system.addProperty("Profile", newest.name());
			system.addProperty("Minecraft", newest.mcVersion());
			log.append("\n\n==== Game log of \"").append(newest.name()).append("\" (latest.log) ====\n");
			// The game log gets the largest budget: last 1,500 lines, capped at 220,000
			// characters.
			log.append(orEmpty(tail(gameDir.resolve("logs").resolve("latest.log"), 1500, 220_000)));
			// The newest rolled log of the last week is attached too.
			Path previousLog = newest(gameDir.resolve("logs"), ".log.gz", 1, 7).stream().findFirst().orElse(null);
			if (previousLog != null) {
				log.append("\n\n==== Previous game log (").append(previousLog.getFileName()).append(") ====\n");
				log.append(orEmpty(tail(previousLog, 600, 90_000)));
			}
			// The two newest crash reports of the last week.
			for (Path crash : newest(gameDir.resolve("crash-reports"), ".txt", 2, 7)) {
				log.append("\n\n==== Crash report (").append(crash.getFileName()).append(") ====\n");
				// head keeps the beginning of each crash report, 300 lines or 60,000 characters,
				// unlike the tail used for logs.
				log.append(orEmpty(head(crash, 300, 60_000)));
			}
			Path mods = gameDir.resolve("mods");
			if (Files.isDirectory(mods)) {
				JsonArray names = new JsonArray();
				// Files.list is not recursive; only .jar and .disabled names are kept, sorted by
				// name, and try-with-resources closes the directory stream.
				try (Stream<Path> stream = Files.list(mods)) {
					stream.map(path -> path.getFileName().toString())
							.filter(name -> name.endsWith(".jar") || name.endsWith(".disabled"))
							.sorted()
							.forEach(names::add);
				}
				body.add("mods", names);
			}
			JsonArray modules = activeModules(gameDir);
			if (modules != null) {
				body.add("modules", modules);
			}
		} catch (Exception ex) {
			// Any failure stops the remaining sections but keeps everything already appended, and
			// the exception text is added as a note.
			log.append("\n(couldn't attach the game log: ").append(ex).append(")");
		}
	}

	/** Masks bearer tokens before anything leaves the machine. */
	public static String redactSecrets(String text) {
		// Null and empty input are returned unchanged.
		if (text == null || text.isEmpty()) {
			return text;
		}
		// Group 1 only matches in the --accessToken branch, so "--accessToken abc123" becomes
		// "--accessToken <redacted>"; a bare JWT (eyJ then three dot-separated base64url runs of
		// 8+ characters) is replaced whole. quoteReplacement keeps the kept prefix literal.
		return SECRETS.matcher(text).replaceAll(hit ->
				hit.group(1) != null
						? Matcher.quoteReplacement(hit.group(1) + "<redacted>")
						: "<redacted>");
	}

	/** Non-blank lines of the instance's active module file, at most 400; null when missing or unreadable. */
	public static JsonArray activeModules(Path gameDir) {
		try {
			Path file = gameDir.resolve("config").resolve("velo-client").resolve("active-modules.txt");
			if (!Files.isRegularFile(file)) {
				return null;
			}
			JsonArray out = new JsonArray();
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				// The whole file is still read, but lines past the first 400 non-blank ones are
				// dropped; stored lines are trimmed.
				if (!line.isBlank() && out.size() < 400) {
					out.add(line.trim());
				}
			}
			return out;
		} catch (Exception ignored) {
			return null;
		}
	}

	/** Newest matching files modified in the last {@code maxAgeDays} days. */
	static List<Path> newest(Path dir, String suffix, int count, int maxAgeDays) {
		if (!Files.isDirectory(dir)) {
			return List.of();
		}
		// The 24L keeps the product in long arithmetic; for 7 days the cutoff is now minus
		// 604,800,000 ms.
		long cutoff = System.currentTimeMillis() - maxAgeDays * 24L * 3_600_000L;
		try (Stream<Path> stream = Files.list(dir)) {
			return stream
					.filter(path -> path.getFileName().toString().endsWith(suffix))
					.filter(path -> path.toFile().lastModified() >= cutoff)
					.sorted(Comparator.comparingLong(
							(Path path) -> path.toFile().lastModified()).reversed())
					.limit(count)
					.toList();
		} catch (Exception ignored) {
			return List.of();
		}
	}

	private static List<String> lines(Path file) throws IOException {
		// The whole file is loaded into memory before any line limit applies; a .gz name triggers
		// decompression first.
		byte[] raw = Files.readAllBytes(file);
		if (file.getFileName().toString().endsWith(".gz")) {
			// Rolled logs are gzipped.
			try (GZIPInputStream in = new GZIPInputStream(
					new ByteArrayInputStream(raw))) {
				raw = in.readAllBytes();
			}
		}
		// With REPLACE actions, malformed bytes become replacement characters instead of throwing,
		// so a partly corrupt log is still attached.
		CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
		// lines() splits on \n, \r and \r\n alike.
		return decoder.decode(ByteBuffer.wrap(raw)).toString().lines().toList();
	}

	/** Last lines of a log file, capped. Null when absent. */
	private static String tail(Path file, int lines, int maxChars) {
		try {
			if (!Files.exists(file)) {
				return null;
			}
			List<String> all = lines(file);
			String text = String.join("\n", all.subList(Math.max(0, all.size() - lines), all.size()));
			// The character cap keeps the end of the text, the most recent output.
			return text.length() > maxChars ? text.substring(text.length() - maxChars) : text;
		} catch (Exception ex) {
			// A read failure returns a readable note rather than null, so the note ends up inside
			// the attached log.
			return "(couldn't read " + file.getFileName() + ": " + ex + ")";
		}
	}

	/** First lines of a file, capped. */
	private static String head(Path file, int lines, int maxChars) {
		try {
			List<String> all = lines(file);
			// Mirrors tail but keeps the first lines and, when over the cap, the first maxChars
			// characters.
			String text = String.join("\n", all.subList(0, Math.min(lines, all.size())));
			return text.length() > maxChars ? text.substring(0, maxChars) : text;
		} catch (Exception ex) {
			return "(couldn't read " + file.getFileName() + ": " + ex + ")";
		}
	}

	/**
	 * Lets the callers append a missing file's null result as empty text.
	 */
	private static String orEmpty(String text) {
		return text == null ? "" : text;
	}
}
