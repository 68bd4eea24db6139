package net.bravovan.launcher;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import net.bravovan.launcher.auth.AccountAuth;
import net.bravovan.launcher.auth.DeviceCodeInfo;
import net.bravovan.launcher.auth.MinecraftSession;
import net.bravovan.launcher.data.LauncherSettings;
import net.bravovan.launcher.data.QuickLaunchStore;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.social.LauncherSocial;
import net.bravovan.launcher.theme.LauncherTheme;
import net.bravovan.launcher.theme.ThemeRadii;
import net.bravovan.launcher.theme.ThemeTokens;
import net.bravovan.launcher.ui.CustomizeView;
import net.bravovan.launcher.ui.EasterEggs;
import net.bravovan.launcher.ui.FriendsView;
import net.bravovan.launcher.ui.FxStallWatchdog;
import net.bravovan.launcher.ui.Heads;
import net.bravovan.launcher.ui.LaunchBar;
import net.bravovan.launcher.ui.LauncherSplash;
import net.bravovan.launcher.ui.OfflineBanner;
import net.bravovan.launcher.ui.Popover;
import net.bravovan.launcher.ui.RenderGate;
import net.bravovan.launcher.ui.SettingsUi;
import net.bravovan.launcher.ui.UiImages;
import net.bravovan.launcher.ui.UiSounds;
import net.bravovan.launcher.ui.WebCodeDialog;
import net.bravovan.launcher.ui.WindowChrome;
import net.bravovan.launcher.ui.glass.Backdrop;
import net.bravovan.launcher.ui.glass.Glass;
import net.bravovan.launcher.ui.glass.HomePanels;
import net.bravovan.launcher.ui.glass.NavRail;
import net.bravovan.launcher.ui.glass.PartyChat;

/**
 * The launcher's start and main window: the rail, the pages it navigates between, the play bar
 * on the home page, and the start-time checks.
 */
public final class LauncherApp implements NavRail.Host, LaunchBar.Host, CustomizeView.Host {
	private static final String CSS = "/net/bravovan/launcher/launcher.css";

	private final Map<String, Supplier<Node>> pages = new HashMap<>();
	private final StackPane pageHolder = new StackPane();
	private Stage stage;
	private StackPane layers;
	private NavRail rail;
	private LaunchBar launchBar;
	private LauncherTheme theme;
	private Node page;

	public static void main(String[] args) {
		// UpdateService relaunches with "--after-update <pid>": the old launcher must be gone
		// before this one takes the lock.
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equals("--after-update")) {
				ProcessHandle.of(Long.parseLong(args[i + 1])).ifPresent(old -> old.onExit().join());
			}
		}
		if (!SingleInstance.acquire()) {
			System.exit(0);
			return;
		}
		ClassPreloader.start();
		// Started without Application.launch, which refuses to run from a plain class path.
		Platform.startup(() -> new LauncherApp().start(new Stage()));
	}

	void start(Stage stage) {
		this.stage = stage;
		FxStallWatchdog.start();
		CustomizeView.migrateAtStart();
		LauncherSettings.Data settings = LauncherSettings.get();
		theme = settings.accent == 0 ? LauncherTheme.DEFAULT : LauncherTheme.DEFAULT.withAccent(settings.accent);

		WindowChrome chrome = WindowChrome.install(stage);
		rail = new NavRail(this, AppVersion.DEV);
		launchBar = new LaunchBar(this);
		registerPages();

		Region dragArea = new Region();
		HBox.setHgrow(dragArea, Priority.ALWAYS);
		HBox top = new HBox(dragArea, chrome.controls());
		top.getStyleClass().add("top-strip");
		top.setPadding(new Insets(6, 8, 0, 8));

		Node offline = OfflineBanner.build(() -> Thread.ofVirtual().start(Connectivity::checkNow));
		BorderPane frame = new BorderPane(pageHolder);
		frame.setLeft(rail);
		frame.setTop(top);
		frame.setBottom(offline);
		pageHolder.getStyleClass().add("page-holder");

		StackPane base = new StackPane(new Backdrop(), frame);
		layers = new StackPane(base);
		layers.setStyle(ThemeTokens.style(theme));
		layers.getStyleClass().add("launcher-root");

		Scene scene = new Scene(layers, 1280, 800, Color.BLACK);
		scene.getStylesheets().add(LauncherApp.class.getResource(CSS).toExternalForm());
		stage.setScene(scene);
		stage.setTitle("Launcher");
		stage.setMinWidth(960);
		stage.setMinHeight(600);
		ThemeRadii.apply(0);

		chrome.dragWith(top);
		chrome.resizeWith(scene);
		RenderGate.install(stage);
		Glass.watch(scene, () -> page);
		Glass.clearPopupBackdrops();
		UiSounds.preload();
		UiSounds.install(scene);
		EasterEggs.watchKonami(scene, () -> EasterEggs.confetti(layers));
		Backdrop.current().show("space", null, 0, 0, true);

		stage.show();
		LauncherSplash splash = new LauncherSplash(theme,
				UiImages.resource("/net/bravovan/launcher/images/logo.png", 96, 96), "v" + AppVersion.VERSION);
		layers.getChildren().add(splash);
		splash.intro(() -> {
			navigate("home");
			splash.reveal(frame, () -> layers.getChildren().remove(splash));
		});
		UiSounds.startup();

		SingleInstance.onActivate(() -> Platform.runLater(this::toFront));
		SingleInstance.onLaunch(id -> Platform.runLater(this::toFront));
		Thread.ofVirtual().start(Connectivity::checkNow);
		AccountAuth.get().onChange(this::accountChanged);
		accountChanged();
		// The website's sign-in codes come through the backend.
		LauncherSocial.addListener(e -> {
			if (e.type().equals("web_code") && e.data() != null) {
				String code = e.data().get("code").getAsString();
				if (e.data().has("staff") && e.data().get("staff").getAsBoolean()) WebCodeDialog.showStaff(stage, code);
				else WebCodeDialog.show(stage, code);
			}
		});
	}

	/** Each page id of the rail and what builds it; an id without a builder shows an empty page. */
	private void registerPages() {
		pages.put("home", this::home);
		pages.put("customize", () -> CustomizeView.build(this));
		pages.put("friends", () -> FriendsView.build(null));
	}

	private Node home() {
		VBox cards = new VBox(14, HomePanels.friends(address -> launch(currentProfile(), address),
				() -> navigate("friends")), PartyChat.create());
		VBox home = new VBox(18, launchBar.homeCard(cards));
		home.getStyleClass().add("home-page");
		home.setPadding(new Insets(24));
		return home;
	}

	/** The profile Play starts: the one launched last, else the oldest. */
	private Instance currentProfile() {
		List<Instance> all = InstanceStore.loadAll();
		return QuickLaunchStore.loadAll().stream().max(Comparator.comparingLong(QuickLaunchStore.Entry::lastLaunchedEpochMillis))
				.flatMap(e -> all.stream().filter(i -> i.id().equals(e.instanceId())).findFirst())
				.orElse(all.isEmpty() ? null : all.getFirst());
	}

	private void launch(Instance instance, String server) {
		navigate("library");
	}

	private void toFront() {
		stage.setIconified(false);
		stage.show();
		stage.toFront();
	}

	// --- NavRail.Host ----------------------------------------------------------------------

	@Override
	public void navigate(String id) {
		Supplier<Node> builder = pages.get(id);
		page = builder == null ? new StackPane() : builder.get();
		page.setId("page-" + id);
		pageHolder.getChildren().setAll(page);
		rail.setActive(id);
	}

	/** Signed in: the account and Sign out. Signed out: Sign in, which shows the device code. */
	@Override
	public void openAccountMenu(Node anchor) {
		MinecraftSession session = AccountAuth.get().session();
		VBox menu = new VBox(10);
		menu.setId("account-menu");
		if (session != null) {
			Button signOut = new Button("Sign out");
			signOut.setOnAction(e -> {
				AccountAuth.get().signOut();
				menu.getScene().getWindow().hide();
			});
			menu.getChildren().addAll(new HBox(10, Heads.head(session.uuid(), session.username(), 32),
					new Label(session.username())), signOut);
		} else {
			Label status = new Label("Sign in with your game account.");
			status.setWrapText(true);
			Button signIn = new Button("Sign in");
			signIn.getStyleClass().add("primary-button");
			signIn.setOnAction(e -> {
				signIn.setDisable(true);
				Thread.ofVirtual().start(() -> {
					try {
						AccountAuth.SignIn pending = AccountAuth.get().startSignIn();
						DeviceCodeInfo code = pending.code();
						Platform.runLater(() -> status.setText("Open " + code.verificationUri()
								+ " and enter the code " + code.userCode()));
						pending.result().whenComplete((done, error) -> Platform.runLater(() ->
								status.setText(error == null ? "Signed in as " + done.username() : "Sign-in failed: " + error.getMessage())));
					} catch (IOException ex) {
						Platform.runLater(() -> {
							status.setText("Sign-in failed: " + ex.getMessage());
							signIn.setDisable(false);
						});
					}
				});
			});
			menu.getChildren().addAll(status, signIn);
		}
		Popover.show(anchor, menu, Popover.Side.BELOW_LEFT, 260);
	}

	/** The rail's account head, and the backend session, follow the signed-in account. */
	private void accountChanged() {
		MinecraftSession session = AccountAuth.get().session();
		Thread.ofVirtual().start(() -> {
			try {
				LauncherSocial.connect(session);
			} catch (IOException e) {
				LauncherLog.warn("Couldn't open the backend session", e);
			}
		});
		Platform.runLater(() -> rail.setAccount(session == null ? new Region()
				: Heads.head(session.uuid(), session.username(), 32)));
	}

	// --- LaunchBar.Host --------------------------------------------------------------------

	@Override
	public void openProfileSwitcher(Node anchor) {
		navigate("library");
	}

	@Override
	public void openProfileOptions() {
		navigate("library");
	}

	@Override
	public void play(Button button, ProgressBar progress, Label status) {
		navigate("library");
	}

	@Override
	public void openPlayMenu(Node anchor) {
		navigate("library");
	}

	// --- CustomizeView.Host ----------------------------------------------------------------

	@Override
	public Window window() {
		return stage;
	}

	@Override
	public boolean plus() {
		return false;
	}

	@Override
	public void openPlus() {
		navigate("store");
	}

	/** The theme tab: the accent colour, applied live and saved. */
	@Override
	public Node themeEditor() {
		VBox card = SettingsUi.card("Accent");
		ColorPicker picker = new ColorPicker(accent());
		picker.setOnAction(e -> {
			Color c = picker.getValue();
			int argb = 0xFF000000 | ((int) Math.round(c.getRed() * 255) << 16)
					| ((int) Math.round(c.getGreen() * 255) << 8) | (int) Math.round(c.getBlue() * 255);
			theme = LauncherTheme.DEFAULT.withAccent(argb);
			layers.setStyle(ThemeTokens.style(theme));
			LauncherSettings.Data settings = LauncherSettings.get();
			settings.accent = argb;
			LauncherSettings.save(settings);
		});
		SettingsUi.row(card, "Accent colour", "Buttons, highlights and the selection.", null, picker);
		return card;
	}

	@Override
	public Color accent() {
		int a = theme.accentStart();
		return Color.rgb((a >> 16) & 0xFF, (a >> 8) & 0xFF, a & 0xFF);
	}
}
