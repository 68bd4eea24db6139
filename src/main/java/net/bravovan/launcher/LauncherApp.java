package net.bravovan.launcher;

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
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import net.bravovan.launcher.data.LauncherSettings;
import net.bravovan.launcher.data.QuickLaunchStore;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.theme.LauncherTheme;
import net.bravovan.launcher.theme.ThemeRadii;
import net.bravovan.launcher.theme.ThemeTokens;
import net.bravovan.launcher.ui.CustomizeView;
import net.bravovan.launcher.ui.EasterEggs;
import net.bravovan.launcher.ui.FxStallWatchdog;
import net.bravovan.launcher.ui.LaunchBar;
import net.bravovan.launcher.ui.LauncherSplash;
import net.bravovan.launcher.ui.LibraryView;
import net.bravovan.launcher.ui.OfflineBanner;
import net.bravovan.launcher.ui.Popover;
import net.bravovan.launcher.ui.RenderGate;
import net.bravovan.launcher.ui.SettingsUi;
import net.bravovan.launcher.ui.UiImages;
import net.bravovan.launcher.ui.UiSounds;
import net.bravovan.launcher.ui.WindowChrome;
import net.bravovan.launcher.ui.glass.Backdrop;
import net.bravovan.launcher.ui.glass.Glass;
import net.bravovan.launcher.ui.glass.NavRail;

/**
 * The launcher's start and main window: the rail, the pages it navigates between, the play bar
 * on the home page, and the start-time checks.
 */
public final class LauncherApp implements NavRail.Host, LaunchBar.Host, CustomizeView.Host, LibraryView.Host {
	private static final String CSS = "/net/bravovan/launcher/launcher.css";

	private final Map<String, Supplier<Node>> pages = new HashMap<>();
	private final StackPane pageHolder = new StackPane();
	private Stage stage;
	private StackPane layers;
	private NavRail rail;
	private LaunchBar launchBar;
	private LauncherTheme theme;
	private Node page;
	/** The profile Play launches. */
	private Instance current;
	/** The profile the library page opens when it's built next; null shows the list. */
	private String openProfile;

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
	}

	/** Each page id of the rail and what builds it; an id without a builder shows an empty page. */
	private void registerPages() {
		pages.put("home", this::home);
		pages.put("customize", () -> CustomizeView.build(this));
		pages.put("library", () -> {
			String open = openProfile;
			openProfile = null;
			return LibraryView.build(this, open);
		});
	}

	private Node home() {
		VBox home = new VBox(18, launchBar.homeCard(new Region()));
		showTarget();
		home.getStyleClass().add("home-page");
		home.setPadding(new Insets(24));
		return home;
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

	@Override
	public void openAccountMenu(Node anchor) {
		Label signedOut = new Label("Not signed in");
		Popover.show(anchor, new VBox(8, signedOut), Popover.Side.BELOW_LEFT, 220);
	}

	// --- LaunchBar.Host --------------------------------------------------------------------

	/** A list of the profiles; the one picked becomes the one Play launches. */
	@Override
	public void openProfileSwitcher(Node anchor) {
		Popup[] popup = new Popup[1];
		VBox list = new VBox(4);
		Instance now = currentProfile();
		for (Instance instance : InstanceStore.loadAll()) {
			Button pick = new Button(instance.name() + "  ·  " + instance.mcVersion(), LibraryView.icon(instance, 28));
			pick.setMaxWidth(Double.MAX_VALUE);
			pick.getStyleClass().add("profile-pick");
			if (now != null && now.id().equals(instance.id())) pick.getStyleClass().add("segmented-button-active");
			pick.setOnAction(e -> {
				current = instance;
				showTarget();
				popup[0].hide();
			});
			list.getChildren().add(pick);
		}
		Button all = new Button(list.getChildren().isEmpty() ? "Create a profile" : "All profiles");
		all.setOnAction(e -> {
			popup[0].hide();
			navigate("library");
		});
		popup[0] = Popover.show(anchor, new VBox(8, list, all), Popover.Side.BELOW_LEFT, 300);
	}

	/** The current profile's page. */
	@Override
	public void openProfileOptions() {
		Instance now = currentProfile();
		openProfile = now == null ? null : now.id();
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

	/**
	 * The profile Play launches: the one picked in this run while it exists, else the one launched
	 * last, else the newest.
	 */
	private Instance currentProfile() {
		List<Instance> all = InstanceStore.loadAll();
		String picked = current == null ? null : current.id();
		String last = QuickLaunchStore.loadAll().stream()
				.max(Comparator.comparingLong(QuickLaunchStore.Entry::lastLaunchedEpochMillis))
				.map(QuickLaunchStore.Entry::instanceId).orElse(null);
		current = all.stream().filter(i -> i.id().equals(picked)).findFirst()
				.or(() -> all.stream().filter(i -> i.id().equals(last)).findFirst())
				.orElse(all.isEmpty() ? null : all.get(all.size() - 1));
		return current;
	}

	private void showTarget() {
		Instance now = currentProfile();
		launchBar.setTarget(now == null
				? new LaunchBar.Target(null, "No profile", "Create one in Profiles", "Play", false)
				: new LaunchBar.Target(LibraryView.icon(now, 44), now.name(), "Minecraft " + now.mcVersion(), "Play", false));
	}

	// --- LibraryView.Host ------------------------------------------------------------------

	@Override
	public Stage stage() {
		return stage;
	}

	@Override
	public StackPane overlay() {
		return layers;
	}

	@Override
	public void profilesChanged() {
		showTarget();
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
