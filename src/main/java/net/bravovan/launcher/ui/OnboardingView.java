/*
 * Runs a modal first-run setup wizard on top of the given layer stack. The constructor fixes the
 * ordered list of steps, and the import step is included only when import sources exist; `index`
 * points into that list. Every move goes through `go`, which clamps the index and calls `render`;
 * `render` rebuilds the side rail and asks one step builder for fresh content. Two fields,
 * `importChosen` and `codeNote`, carry the user's choices into the final summary and into `close`.
 * `close` either hands off to `host.openImport` or, once the fade ends, calls `host.finished`.
 */
package net.bravovan.launcher.ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import net.bravovan.launcher.data.ClientImport;
import net.bravovan.launcher.social.StoreApi;

public final class OnboardingView {
	/**
	 * Callbacks the wizard relies on. The code treats a null `accountName` as signed out, and the
	 * sign-in step passes a re-render of itself as `then`.
	 */
	public interface Host {
		String accountName();

		void signIn(Runnable then);

		void openImport();

		/** Setup ended without an import. */
		default void finished() {
		}
	}

	/**
	 * The order these are added to `steps` is the order shown, and `render` maps each value to its
	 * rail label.
	 */
	private enum Step { WELCOME, SIGN_IN, SCREENS, IMPORT, CODE, DONE }

	private final StackPane layers;
	private final Host host;
	/**
	 * Built once in the constructor and never changed afterwards, so the position of each step
	 * stays fixed for the life of the view.
	 */
	private final List<Step> steps = new ArrayList<>();
	private final VBox rail = new VBox(4);
	private final StackPane stage = new StackPane();
	private final List<ClientImport.Source> sources;

	/**
	 * Created in `open`; `close` fades it out and removes it from `layers`.
	 */
	private StackPane scrim;
	/**
	 * Kept within 0 to steps.size()-1 by `go` and `showAtStep`.
	 */
	private int index;
	/**
	 * Set only by the import step's buttons and cleared by Skip setup. It decides whether `close`
	 * opens the import and how the last step words its summary.
	 */
	private boolean importChosen;
	/**
	 * Outlives re-renders, so returning to the code step shows the last result again, and the
	 * final summary lists it.
	 */
	private String codeNote;

	private OnboardingView(StackPane layers, Host host, List<ClientImport.Source> sources) {
		this.layers = layers;
		this.host = host;
		this.sources = sources;

		steps.add(Step.WELCOME);
		steps.add(Step.SIGN_IN);
		steps.add(Step.SCREENS);
		// With sources the steps are WELCOME, SIGN_IN, SCREENS, IMPORT, CODE, DONE (indices 0 to
		// 5); without sources there are five, so index 4 means CODE in the first case and DONE in
		// the second.
		if (!sources.isEmpty()) {
			steps.add(Step.IMPORT);
		}
		steps.add(Step.CODE);
		steps.add(Step.DONE);
	}

	public static void show(StackPane layers, Host host, List<ClientImport.Source> sources) {
		new OnboardingView(layers, host, sources).open();
	}

	/** Opens straight onto a step, clamped to the available steps. */
	public static void showAtStep(StackPane layers, Host host, List<ClientImport.Source> sources, int stepIndex) {
		OnboardingView view = new OnboardingView(layers, host, sources);
		// Out-of-range requests are pinned to the ends: with five steps, 9 becomes 4 and -2
		// becomes 0.
		view.index = Math.max(0, Math.min(view.steps.size() - 1, stepIndex));
		view.open();
	}

	/**
	 * Builds the card (brand rail on the left, step stage on the right), puts it in a scrim
	 * layered above the existing children, then fades and scales the whole card in.
	 */
	private void open() {
		Label brand = new Label("Velo Client");
		brand.getStyleClass().add("t-heading");
		ImageView logo = new ImageView(new Image(OnboardingView.class.getResourceAsStream("/net/bravovan/launcher/images/logo.png")));
		logo.setFitWidth(26);
		logo.setPreserveRatio(true);

		HBox brandRow = new HBox(10, logo, brand);
		brandRow.setAlignment(Pos.CENTER_LEFT);

		VBox side = new VBox(26, brandRow, rail);
		side.setPadding(new Insets(28, 22, 28, 26));
		side.setMinWidth(220);
		side.setPrefWidth(220);
		side.setStyle("-fx-background-color: rgba(255,255,255,0.025); -fx-background-radius: 20 0 0 20;");

		stage.setPadding(new Insets(36, 40, 30, 40));
		stage.setAlignment(Pos.TOP_LEFT);
		HBox.setHgrow(stage, Priority.ALWAYS);

		HBox card = new HBox(side, stage);
		card.getStyleClass().add("card");
		card.setStyle("-fx-background-radius: 20; -fx-border-radius: 20; -fx-border-color: -velo-hairline-2; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.5), 40, 0.2, 0, 12);");
		card.setMaxSize(860, 520);
		card.setPrefSize(860, 520);

		scrim = new StackPane(card);
		scrim.getStyleClass().add("modal-scrim");
		scrim.setPadding(new Insets(24));
		layers.getChildren().add(scrim);

		// Renders without the per-step slide because the whole card is already animating in.
		render(false);

		// Starting values for the entry animation: the scrim is invisible and the card at 95%, and
		// both tween to full.
		scrim.setOpacity(0);
		card.setScaleX(0.95);
		card.setScaleY(0.95);
		FadeTransition fade = new FadeTransition(Duration.millis(240), scrim);
		fade.setToValue(1);
		ScaleTransition grow = new ScaleTransition(Duration.millis(320), card);
		grow.setToX(1);
		grow.setToY(1);
		grow.setInterpolator(UiMotion.EASE_OUT);
		new ParallelTransition(fade, grow).play();
	}

	/**
	 * An import hand-off starts at once, while the fade is still running. Otherwise
	 * `host.finished` runs only after the scrim has left the scene graph.
	 */
	private void close() {
		FadeTransition out = new FadeTransition(Duration.millis(200), scrim);
		out.setToValue(0);
		out.setOnFinished(e -> {
			layers.getChildren().remove(scrim);
			if (!importChosen) {
				host.finished();
			}
		});
		out.play();
		if (importChosen) {
			host.openImport();
		}
	}

	/**
	 * Clamping means Back on the first step, or a forward call on the last, simply re-renders the
	 * same step.
	 */
	private void go(int next) {
		index = Math.max(0, Math.min(steps.size() - 1, next));
		render(true);
	}

	/**
	 * The rail is rebuilt every time. Rows before `index` get a filled check dot, the current row
	 * gets an accented numbered ring and strong text, and later rows are muted; at index 2, for
	 * example, steps 1 and 2 show checks and step 3 is highlighted.
	 */
	private void render(boolean animate) {
		rail.getChildren().clear();
		for (int i = 0; i < steps.size(); i++) {
			boolean done = i < index;
			boolean current = i == index;
			StackPane dot = new StackPane();
			dot.setMinSize(22, 22);
			dot.setMaxSize(22, 22);
			if (done) {
				dot.getChildren().add(Icons.icon("check", 12, Color.WHITE, 2.4));
				dot.setStyle("-fx-background-color: -velo-accent; -fx-background-radius: 11;");
			} else {
				Label number = new Label(String.valueOf(i + 1));
				number.setStyle("-fx-font-size: 11px; -fx-font-family: 'Geist'; -fx-font-weight: bold; -fx-text-fill: "
						+ (current ? "-velo-text" : "-velo-text-3") + ";");
				dot.getChildren().add(number);
				dot.setStyle("-fx-background-radius: 11; -fx-border-radius: 11; -fx-border-color: "
						+ (current ? "-velo-accent" : "-velo-hairline-2") + "; -fx-border-width: 1.5;");
			}
			String name = switch (steps.get(i)) {
				case WELCOME -> "Welcome";
				case SIGN_IN -> "Sign in";
				case SCREENS -> "Menus";
				case IMPORT -> "Bring your stuff";
				case CODE -> "Friend's code";
				case DONE -> "Ready";
			};
			Label label = new Label(name);
			label.getStyleClass().add(current ? "t-strong" : "t-muted");
			HBox row = new HBox(12, dot, label);
			row.setAlignment(Pos.CENTER_LEFT);
			row.setPadding(new Insets(7, 0, 7, 0));
			rail.getChildren().add(row);
		}

		// Content is built fresh on each render, so a builder sees current state such as the
		// account name and `codeNote`.
		Node content = switch (steps.get(index)) {
			case WELCOME -> welcome();
			case SIGN_IN -> signIn();
			case SCREENS -> screensStep();
			case IMPORT -> importStep();
			case CODE -> codeStep();
			case DONE -> done();
		};
		stage.getChildren().setAll(content);

		// New content starts 18 px to the right and transparent, then slides to 0 while it fades
		// in.
		if (animate) {
			content.setOpacity(0);
			content.setTranslateX(18);
			FadeTransition fade = new FadeTransition(Duration.millis(220), content);
			fade.setToValue(1);
			TranslateTransition slide = new TranslateTransition(Duration.millis(280), content);
			slide.setToX(0);
			slide.setInterpolator(UiMotion.EASE_OUT);
			new ParallelTransition(fade, slide).play();
		}
	}

	private Node welcome() {
		VBox features = new VBox(14,
				feature("zap", "Fast out of the box", "Performance mods and a tuned profile, ready to play."),
				feature("wings", "Cosmetics everyone sees", "Wings, cloaks and auras that show on every Velo player."),
				feature("friends", "Play together", "Friends, parties and one-click joining."));
		// The first step passes no left node, so its footer has no Back button.
		Button start = primary("Get started", () -> go(index + 1));
		return page("WELCOME", "Let's get you set up", "Takes about a minute. You can skip anything.", features,
				footer(null, start));
	}

	/**
	 * Reads the account when rendered. After a successful sign-in the host's callback re-renders
	 * this same step, which then shows the signed-in row and a Continue button instead.
	 */
	private Node signIn() {
		String name = host.accountName();
		Node body;
		Button next;
		if (name != null) {
			Label signed = new Label("Signed in as " + name);
			signed.getStyleClass().add("t-strong");
			HBox row = new HBox(12, Icons.icon("check", 18, Color.web("#3DDC97"), 2.4), signed);
			row.setAlignment(Pos.CENTER_LEFT);
			row.getStyleClass().add("card-2");
			row.setPadding(new Insets(14, 16, 14, 16));
			body = row;
			next = primary("Continue", () -> go(index + 1));
		} else {
			Button microsoft = new Button("Sign in with Microsoft", Icons.icon("user", 15, Color.WHITE));
			microsoft.getStyleClass().addAll("primary-button", "button-lg");
			microsoft.setOnAction(e -> host.signIn(() -> render(false)));
			Label why = new Label("You need a Minecraft account to play. Signing in also turns on friends, cosmetics and Velo Coins.");
			why.getStyleClass().add("t-body");
			why.setWrapText(true);
			body = new VBox(16, why, microsoft);
			// Skipping leaves the account unset; the final step then reports "Not signed in".
			next = ghost("Skip for now", () -> go(index + 1));
		}
		return page("ACCOUNT", "Sign in", "Your Microsoft account, the same one the Minecraft Launcher uses.",
				body, footer(back(), next));
	}

	private Node screensStep() {
		Node cards = net.bravovan.launcher.ui.ScreenStyleChoice.cards(velo -> {});
		Label later = new Label("You can switch any time in the game: R-Shift > Settings > Velo screens.");
		later.getStyleClass().add("t-muted");
		later.setWrapText(true);
		return page("MENUS", "Velo menus or Minecraft's?",
				"How the title screen, server list, worlds and pause menu look in the game.",
				new VBox(14, cards, later),
				footer(back(), primary("Continue", () -> {
					// If the user never picked a style, Continue stores `true` as the choice
					// before moving on.
					if (!net.bravovan.launcher.ui.ScreenStyleChoice.chosen()) {
						net.bravovan.launcher.ui.ScreenStyleChoice.save(true);
					}
					go(index + 1);
				})));
	}

	private Node importStep() {
		// Several sources can share one client name. The set removes duplicates and keeps
		// first-seen order; only the first five get logos, but the subtitle names all of them.
		Set<String> clients = new LinkedHashSet<>();
		for (ClientImport.Source source : sources) {
			clients.add(source.client());
		}
		HBox logos = new HBox(14);
		for (String client : clients.stream().limit(5).toList()) {
			Label caption = new Label(client);
			caption.getStyleClass().add("t-muted");
			VBox box = new VBox(8, ClientImportView.brandLogo(client, 56), caption);
			box.setAlignment(Pos.CENTER);
			logos.getChildren().add(box);
		}
		Label what = new Label("Keybinds, servers, resource packs and mods come along. Nothing in the other client changes.");
		what.getStyleClass().add("t-body");
		what.setWrapText(true);

		// Only records the choice and moves on; the import itself opens from `close` at the end.
		Button bring = primary("Bring my stuff over", () -> {
			importChosen = true;
			go(index + 1);
		});
		Button fresh = ghost("Start fresh", () -> {
			importChosen = false;
			go(index + 1);
		});
		HBox buttons = new HBox(8, fresh, bring);

		return page("SWITCH", "Coming from another client?",
				"We found " + names(new ArrayList<>(clients)) + " on this PC.", new VBox(22, logos, what),
				footer(back(), buttons));
	}

	private Node codeStep() {
		TextField field = new TextField();
		field.setPromptText("Code or friend's name");
		field.setPrefWidth(260);
		field.setStyle("-fx-font-family: 'Geist Mono Medium'; -fx-font-size: 15px;");
		Label result = new Label(codeNote == null ? "" : codeNote);
		result.getStyleClass().add("t-muted");
		result.setWrapText(true);

		// The handler is attached further down. Meanwhile the button stays disabled while the
		// field is empty.
		Button use = primary("Use code", null);
		use.disableProperty().bind(field.textProperty().isEmpty());
		// Shared by the button and by Enter in the field. Whitespace-only input is trimmed to
		// empty and ignored.
		Runnable redeem = () -> {
			String code = field.getText().trim();
			if (code.isEmpty()) {
				return;
			}
			// Signed out or offline, the code is only stored locally for later.
			if (host.accountName() != null && StoreApi.connected()) {
				// A bound property cannot be set directly, so the binding is dropped before
				// disabling the button during the request.
				use.disableProperty().unbind();
				use.setDisable(true);
				result.setText("Checking...");
				// The supplier's result encodes three outcomes: null means redeemed, "" means
				// saved for a retry, and any other text is an error to show the user.
				CompletableFuture.supplyAsync(() -> {
					try {
						StoreApi.redeemReferral(code);
						return null;
					} catch (StoreApi.StoreError e) {
						// Not connected / not signed in: keep the code for a retry.
						// Any other refusal goes back to the user.
						if (e.status == 0 || e.status == 401) {
							StoreApi.savePendingReferral(code);
							return "";
						}
						return e.getMessage();
					}
				}, Executors.newVirtualThreadPerTaskExecutor()).thenAccept(error -> Platform.runLater(() -> {
					// On a real refusal the user stays on this step, the empty-field binding is
					// restored, and the message replaces "Checking...".
					if (error != null && !error.isEmpty()) {
						use.disableProperty().bind(field.textProperty().isEmpty());
						result.setText(error);
					} else {
						// null gives the redeemed note and "" the deferred note; both advance to
						// the next step.
						codeNote = error == null
								? "Code saved. Your 300 coins arrive after 2 hours of play."
								: "Saved. It's applied once the Velo server is reachable.";
						go(index + 1);
					}
				}));
				return;
			}
			// Offline or signed-out path: the code is kept as pending and the wizard advances
			// without a network call.
			StoreApi.savePendingReferral(code);
			codeNote = "Saved. It's applied as soon as you sign in.";
			go(index + 1);
		};
		use.setOnAction(e -> redeem.run());
		field.setOnAction(e -> redeem.run());

		Label how = new Label("A friend invited you? Enter their code and you both get Velo Coins once you've played 2 hours.");
		how.getStyleClass().add("t-body");
		how.setWrapText(true);

		HBox form = new HBox(8, field, use);
		form.setAlignment(Pos.CENTER_LEFT);

		HBox reward = new HBox(8, StoreTiles.coin(18), new Label("300 for you"));
		((Label) reward.getChildren().get(1)).getStyleClass().add("t-gold");
		reward.setAlignment(Pos.CENTER_LEFT);

		return page("INVITED?", "Got a friend's code?", "Only now or in your first 7 days.",
				new VBox(16, how, reward, form, result), footer(back(), ghost("I don't have one", () -> go(index + 1))));
	}

	/**
	 * Lists the account state, the import choice (only when the import step exists), any code
	 * note, and a fixed profile line.
	 */
	private Node done() {
		VBox list = new VBox(10);
		String name = host.accountName();
		list.getChildren().add(summary(name != null, name != null ? "Signed in as " + name : "Not signed in - do it any time top right"));
		if (steps.contains(Step.IMPORT)) {
			list.getChildren().add(summary(importChosen, importChosen ? "Import opens next" : "Starting fresh"));
		}
		if (codeNote != null) {
			list.getChildren().add(summary(true, codeNote));
		}
		list.getChildren().add(summary(true, "Your Velo Client profile is ready on the newest version"));

		// `close` reads `importChosen`, which is why the button text follows the same flag.
		Button play = primary(importChosen ? "Continue to import" : "Start playing", this::close);
		return page("READY", "You're all set", "Press Play at the bottom whenever you're ready.", list,
				footer(null, play));
	}

	/**
	 * The growing spacer pushes the footer to the bottom of the stage, whatever the body's height.
	 */
	private Node page(String overline, String title, String subtitle, Node body, Node footer) {
		Label over = new Label(overline);
		over.getStyleClass().add("t-overline");
		Label heading = new Label(title);
		heading.getStyleClass().add("t-title");
		heading.setWrapText(true);
		Label sub = new Label(subtitle);
		sub.getStyleClass().add("t-muted");
		sub.setWrapText(true);

		Region grow = new Region();
		VBox.setVgrow(grow, Priority.ALWAYS);

		VBox page = new VBox(6, over, heading, sub, body, grow, footer);
		// Adds space between the subtitle and the body only.
		VBox.setMargin(body, new Insets(24, 0, 0, 0));
		return page;
	}

	/**
	 * Skip setup clears `importChosen`, so skipping always ends through `host.finished`. It is
	 * hidden on the final step, where the primary button already closes the wizard.
	 */
	private Node footer(Node left, Node right) {
		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		Button skipAll = new Button("Skip setup");
		skipAll.getStyleClass().add("icon-button-flat");
		skipAll.setOnAction(e -> {
			importChosen = false;
			close();
		});
		HBox row = new HBox(10);
		row.setAlignment(Pos.CENTER_LEFT);
		if (left != null) {
			row.getChildren().add(left);
		}
		if (steps.get(index) != Step.DONE) {
			row.getChildren().add(skipAll);
		}
		row.getChildren().addAll(spacer, right);
		return row;
	}

	private Button back() {
		Button back = new Button(null, Icons.icon("arrow-left", 16, Color.web("#E4E4E8")));
		back.getStyleClass().add("icon-button");
		// Clamped by `go`, so index 0 would stay on the first step.
		back.setOnAction(e -> go(index - 1));
		return back;
	}

	private static Button primary(String text, Runnable action) {
		Button button = new Button(text);
		button.getStyleClass().add("primary-button");
		// Default button, so Enter triggers it. A null action leaves the handler for the caller to
		// attach.
		button.setDefaultButton(true);
		if (action != null) {
			button.setOnAction(e -> action.run());
		}
		return button;
	}

	private static Button ghost(String text, Runnable action) {
		Button button = new Button(text);
		button.getStyleClass().add("ghost-button");
		button.setOnAction(e -> action.run());
		return button;
	}

	private static Node feature(String icon, String title, String text) {
		StackPane badge = new StackPane(Icons.icon(icon, 18, Color.WHITE));
		badge.setMinSize(40, 40);
		badge.setMaxSize(40, 40);
		badge.setStyle("-fx-background-color: -velo-accent-soft; -fx-background-radius: 11;");
		Label name = new Label(title);
		name.getStyleClass().add("t-strong");
		Label detail = new Label(text);
		detail.getStyleClass().add("t-muted");
		detail.setWrapText(true);
		HBox row = new HBox(14, badge, new VBox(2, name, detail));
		row.setAlignment(Pos.CENTER_LEFT);
		return row;
	}

	/**
	 * `ok` picks a green check or a grey info icon.
	 */
	private static Node summary(boolean ok, String text) {
		Label label = new Label(text);
		label.getStyleClass().add("t-body");
		label.setWrapText(true);
		HBox row = new HBox(12, Icons.icon(ok ? "check" : "info", 16, Color.web(ok ? "#3DDC97" : "#A9A9B3"), 2.2), label);
		row.setAlignment(Pos.CENTER_LEFT);
		return row;
	}

	/**
	 * For ["A", "B", "C"] this gives "A, B and C"; a single name is returned unchanged.
	 */
	private static String names(List<String> clients) {
		if (clients.size() == 1) {
			return clients.get(0);
		}
		return String.join(", ", clients.subList(0, clients.size() - 1)) + " and " + clients.get(clients.size() - 1);
	}
}
