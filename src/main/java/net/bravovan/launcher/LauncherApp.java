package net.bravovan.launcher;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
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
import javafx.stage.WindowEvent;

import net.bravovan.launcher.auth.AccountAuth;
import net.bravovan.launcher.auth.DeviceCodeInfo;
import net.bravovan.launcher.auth.MinecraftSession;
import net.bravovan.launcher.data.LauncherSettings;
import net.bravovan.launcher.data.QuickLaunchStore;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.instance.RunningInstanceManager.RunningInstance;
import net.bravovan.launcher.instance.RunningInstanceManager;
import net.bravovan.launcher.launch.FolderAccess;
import net.bravovan.launcher.launch.GameLauncher;
import net.bravovan.launcher.launch.InstantPlay;
import net.bravovan.launcher.launch.LaunchErrors;
import net.bravovan.launcher.launch.LaunchProgressListener;
import net.bravovan.launcher.launch.SystemHealth;
import net.bravovan.launcher.party.ModFixRelaunch;
import net.bravovan.launcher.party.PartyController;
import net.bravovan.launcher.party.WorldRelaunch;
import net.bravovan.launcher.social.LauncherSocial;
import net.bravovan.launcher.social.NewsApi;
import net.bravovan.launcher.theme.LauncherTheme;
import net.bravovan.launcher.theme.ThemeRadii;
import net.bravovan.launcher.theme.ThemeTokens;
import net.bravovan.launcher.ui.BugReportDialog;
import net.bravovan.launcher.ui.Confirm;
import net.bravovan.launcher.ui.CustomizeView;
import net.bravovan.launcher.ui.EasterEggs;
import net.bravovan.launcher.ui.ErrorDialog;
import net.bravovan.launcher.ui.FriendsView;
import net.bravovan.launcher.ui.FxStallWatchdog;
import net.bravovan.launcher.ui.Heads;
import net.bravovan.launcher.ui.HomeSearch;
import net.bravovan.launcher.ui.Icons;
import net.bravovan.launcher.ui.LaunchBar;
import net.bravovan.launcher.ui.LauncherErrors;
import net.bravovan.launcher.ui.LauncherSplash;
import net.bravovan.launcher.ui.LibraryView;
import net.bravovan.launcher.ui.MediaView;
import net.bravovan.launcher.ui.NewsView;
import net.bravovan.launcher.ui.OfflineBanner;
import net.bravovan.launcher.ui.PartyView;
import net.bravovan.launcher.ui.Popover;
import net.bravovan.launcher.ui.RenderGate;
import net.bravovan.launcher.ui.ReportQuestionsDialog;
import net.bravovan.launcher.ui.RunningInstanceView;
import net.bravovan.launcher.ui.SettingsUi;
import net.bravovan.launcher.ui.SystemCheckDialog;
import net.bravovan.launcher.ui.Toasts;
import net.bravovan.launcher.ui.TopBar;
import net.bravovan.launcher.ui.UiImages;
import net.bravovan.launcher.ui.UiSounds;
import net.bravovan.launcher.ui.WebCodeDialog;
import net.bravovan.launcher.ui.WindowChrome;
import net.bravovan.launcher.ui.glass.Backdrop;
import net.bravovan.launcher.ui.glass.GameWindow;
import net.bravovan.launcher.ui.glass.Glass;
import net.bravovan.launcher.ui.glass.HomePanels;
import net.bravovan.launcher.ui.glass.NavRail;
import net.bravovan.launcher.ui.glass.PartyChat;

/**
 * The launcher's start and main window: the rail, the pages it navigates between, the play bar
 * on the home page, and the start-time checks.
 */
public final class LauncherApp implements NavRail.Host, TopBar.Host, LaunchBar.Host, CustomizeView.Host, LibraryView.Host,
		HomePanels.RunningHost {
	private static final String CSS = "/net/bravovan/launcher/launcher.css";

	private final Map<String, Supplier<Node>> pages = new HashMap<>();
	private final StackPane pageHolder = new StackPane();
	private Stage stage;
	private StackPane layers;
	private NavRail rail;
	private TopBar topBar;
	private LaunchBar launchBar;
	private LauncherTheme theme;
	private Node page;
	/** The profile Play launches. */
	private Instance current;
	/** The profile the library page opens when it's built next; null shows the list. */
	private String openProfile;
	/** The game the "running" page shows. */
	private RunningInstance shownRun;

	public static void main(String[] args) {
		// UpdateService relaunches with "--after-update <pid>": the old launcher must be gone
		// before this one takes the lock.
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equals("--after-update")) {
				ProcessHandle.of(Long.parseLong(args[i + 1])).ifPresent(old -> old.onExit().join());
			}
		}
		NativeCrashCheck.scan();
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
		topBar = new TopBar(this, HomeSearch.create(this::searchEntries));
		launchBar = new LaunchBar(this);
		registerPages();

		HBox.setHgrow(topBar, Priority.ALWAYS);
		HBox top = new HBox(topBar, chrome.controls());
		top.getStyleClass().add("top-strip");
		top.setPadding(new Insets(6, 8, 0, 8));

		Node offline = OfflineBanner.build(() -> Thread.ofVirtual().start(Connectivity::checkNow));
		BorderPane frame = new BorderPane(pageHolder);
		frame.setLeft(rail);
		frame.setTop(top);
		// The bar's strip under the pages shows the running game, with Stop and then Kill.
		frame.setBottom(new VBox(launchBar, offline));
		launchBar.setVisible(false);
		launchBar.setManaged(false);
		pageHolder.getStyleClass().add("page-holder");

		StackPane base = new StackPane(new Backdrop(), frame);
		layers = new StackPane(base);
		layers.setStyle(ThemeTokens.style(theme));
		layers.getStyleClass().add("launcher-root");
		LauncherErrors.install(layers);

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
		scene.getAccelerators().put(new KeyCodeCombination(KeyCode.K, KeyCombination.SHORTCUT_DOWN), topBar::openSearch);
		scene.getAccelerators().put(new KeyCodeCombination(KeyCode.B, KeyCombination.SHORTCUT_DOWN,
				KeyCombination.SHIFT_DOWN), () -> BugReportDialog.show(stage));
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
		NativeCrashCheck.offer(stage);
		ReportQuestionsDialog.watch(stage);
		AccountAuth.get().onChange(this::accountChanged);
		accountChanged();

		PartyController party = new PartyController(stage, this::currentProfile, this::launch);
		party.setOnChange(this::showTarget);
		RunningInstanceManager.running().addListener((ListChangeListener<RunningInstance>) c -> Platform.runLater(() -> {
			showRunning();
			party.restoreStale();
		}));
		InstantPlay.watch(() -> AccountAuth.get().session());
		stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> InstantPlay.shutdown());
		WorldRelaunch.start(instance -> launch(instance, null), this::notice);
		ModFixRelaunch.start(this::launch, this::notice);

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
		pages.put("news", () -> NewsView.build(this::setNewsCount));
		pages.put("library", () -> {
			String open = openProfile;
			openProfile = null;
			return LibraryView.build(this, open);
		});
		pages.put("running", this::runningPage);
		pages.put("friends", () -> FriendsView.build(PartyView.build(this::currentProfile)));
		pages.put("clips", () -> MediaView.build(stage));
	}

	/** The pages Ctrl K finds: id, title and icon. */
	private static final String[][] SEARCH_PAGES = {
			{"home", "Home", "home"}, {"library", "Profiles", "layers"}, {"locker", "Locker", "hanger"},
			{"store", "Store", "store"}, {"friends", "Friends", "friends"}, {"servers", "Servers", "server"},
			{"news", "News", "news"}, {"clips", "Clips", "clips"}, {"customize", "Customize", "palette"},
			{"settings", "Settings", "settings"}};

	/** What the top bar's search offers: the profiles, then the pages. */
	private List<HomeSearch.Entry> searchEntries() {
		List<HomeSearch.Entry> entries = new ArrayList<>();
		for (Instance profile : InstanceStore.loadAll()) {
			entries.add(new HomeSearch.Entry(profile.name(), "Profile · " + profile.mcVersion(), false, "profile",
					() -> {
						openProfile = profile.id();
						navigate("library");
					}, null));
		}
		for (String[] p : SEARCH_PAGES) {
			entries.add(new HomeSearch.Entry(p[1], "Page", false, p[0], () -> navigate(p[0]),
					() -> Icons.icon(p[2], 18, Color.web("#A9A2A3"))));
		}
		return entries;
	}

	/** The unread news count, on the top bar and as a dot on the rail. */
	private void setNewsCount(int unread) {
		topBar.setNewsCount(unread);
		rail.setDot("news", unread > 0);
	}

	private Node home() {
		VBox cards = new VBox(14, HomePanels.friends(address -> launch(currentProfile(), address),
				() -> navigate("friends")), PartyChat.create());
		Instance now = currentProfile();
		cards.getChildren().add(0, HomePanels.running(this, now == null ? "The game" : now.name(), launchBar.progress(),
				launchBar.preparingProperty()));
		VBox home = new VBox(18, launchBar.homeCard(cards));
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

	/** The running game's page: its log, Stop; after Stop the bar offers Kill. */
	private Node runningPage() {
		RunningInstance run = shownRun;
		if (run == null) return new StackPane();
		return RunningInstanceView.build(run, theme, () -> navigate("home"), this::showRunning);
	}

	/** The bar shows the newest running game, or hides while none runs. */
	private void showRunning() {
		List<RunningInstance> all = running();
		RunningInstance newest = all.isEmpty() ? null : all.getLast();
		launchBar.setVisible(newest != null);
		launchBar.setManaged(newest != null);
		if (newest == null) launchBar.setRunning(null, null);
		else launchBar.setRunning(newest.startedAtEpochMillis(), newest::stop, newest::kill, newest.wasStopped());
	}

	private static List<RunningInstance> running() {
		synchronized (RunningInstanceManager.running()) {
			return List.copyOf(RunningInstanceManager.running());
		}
	}

	/**
	 * Plays the profile, straight into {@code server} ("host[:port]") when not null: the PC check,
	 * then the launch with its progress on the bar, then the running game's page. A profile that
	 * already runs is brought to the front instead.
	 */
	public void launch(Instance instance, String server) {
		ProgressBar progress = launchBar.progress();
		if (progress.isVisible()) return;
		RunningInstance running = running().stream()
				.filter(r -> r.instance().id().equals(instance.id()) && r.isAlive()).findFirst().orElse(null);
		if (running != null && server == null) {
			GameWindow.focus(running.process());
			return;
		}
		progress.setProgress(0);
		launchBar.statusLabel().setText("Checking your PC");
		progress.setVisible(true);
		Thread.ofVirtual().start(() -> {
			List<SystemHealth.Finding> warnings = SystemHealth.warnings(SystemHealth.check(instance));
			Platform.runLater(() -> {
				if (!warnings.isEmpty() && !SystemCheckDialog.confirmLaunch(stage, warnings)) {
					progress.setVisible(false);
					return;
				}
				Thread.ofVirtual().start(() -> startGame(instance, server));
			});
		});
	}

	private void startGame(Instance instance, String server) {
		ProgressBar progress = launchBar.progress();
		Label status = launchBar.statusLabel();
		LaunchProgressListener listener = new LaunchProgressListener() {
			@Override
			public void onPhase(String phase) {
				Platform.runLater(() -> status.setText(phase));
			}

			@Override
			public void onProgress(double fraction) {
				Platform.runLater(() -> progress.setProgress(fraction));
			}
		};
		try {
			RunningInstance run = GameLauncher.launch(instance, AccountAuth.get().fresh(), server, listener);
			// The party's leader takes the members along.
			if (LauncherSocial.isPartyLeader() && LauncherSettings.get().partyLaunchTogether) LauncherSocial.partyLaunch(server);
			Platform.runLater(() -> {
				progress.setVisible(false);
				shownRun = run;
				navigate("running");
			});
		} catch (IOException | RuntimeException e) {
			LauncherLog.warn("Couldn't start " + instance.name(), e);
			Platform.runLater(() -> {
				progress.setVisible(false);
				launchFailed(instance, server, e);
			});
		}
	}

	/** Offers to take the folder back when it is locked away; otherwise says what went wrong. */
	private void launchFailed(Instance instance, String server, Exception e) {
		if (FolderAccess.isPermissionProblem(e) && Confirm.ask(stage, "The launcher can't write its files",
				"Windows or another program took the launcher's folder away. Give it back and try again?")) {
			Thread.ofVirtual().start(() -> {
				if (FolderAccess.grant(VeloPaths.root())) Platform.runLater(() -> launch(instance, server));
			});
			return;
		}
		LaunchErrors.Explained why = LaunchErrors.explain(e);
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		ErrorDialog.show(stage, why.title(), why.message(), trace.toString(), null);
	}

	private void notice(String title, String message) {
		Toasts.show(pageHolder, "alert", "#FFC53D", title + " - " + message);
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
			NewsView.run(NewsApi::feed, feed -> setNewsCount(feed.get("unread").getAsInt()));
			// The cosmetics catalog, and what the account owns, for every store and locker page.
			net.bravovan.launcher.data.WingsCatalog.refresh();
			if (session != null) {
				try {
					net.bravovan.launcher.social.StoreApi.wallet();
				} catch (net.bravovan.launcher.social.StoreApi.StoreError e) {
					LauncherLog.info("No wallet: " + e.getMessage());
				}
			}
		});
		Platform.runLater(() -> rail.setAccount(session == null ? new Region()
				: Heads.head(session.uuid(), session.username(), 32)));
		Platform.runLater(() -> topBar.setAccount(session == null ? "Sign in" : session.username(),
				session == null ? new Region() : Heads.head(session.uuid(), session.username(), 32)));
	}

	// --- TopBar.Host -----------------------------------------------------------------------

	@Override
	public void openFriends() {
		navigate("friends");
	}

	@Override
	public void openCoins() {
		navigate("coins");
	}

	/** The bell: the team's questions about the player's reports. */
	@Override
	public void openNotifications(Node anchor) {
		VBox list = new VBox(8);
		list.setId("notifications");
		list.getChildren().add(new Label("Loading..."));
		NewsView.run(NewsApi::reportQuestions, questions -> {
			list.getChildren().clear();
			for (var q : questions) {
				var question = q.getAsJsonObject();
				Button open = new Button("The team asked about \"" + question.get("title").getAsString() + "\"");
				open.setOnAction(e -> {
					list.getScene().getWindow().hide();
					ReportQuestionsDialog.show(stage, question);
				});
				list.getChildren().add(open);
			}
			if (list.getChildren().isEmpty()) list.getChildren().add(new Label("Nothing new."));
		}, error -> list.getChildren().setAll(new Label(error)));
		Popover.show(anchor, list, Popover.Side.BELOW_RIGHT, 300);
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
		Instance instance = currentProfile();
		if (instance == null) navigate("library");
		else launch(instance, null);
	}

	@Override
	public void relaunch() {
		List<RunningInstance> all = running();
		if (!all.isEmpty()) relaunch(all.getLast());
	}

	// --- HomePanels.RunningHost ------------------------------------------------------------

	/** Stops the game, then plays it again the same way once it has exited. */
	@Override
	public void relaunch(RunningInstance run) {
		launchBar.setRelaunching(true);
		run.stop();
		run.process().onExit().thenRun(() -> Platform.runLater(() -> launch(run.instance(), run.serverAddress())));
	}

	@Override
	public void show(RunningInstance run) {
		GameWindow.focus(run.process());
	}

	@Override
	public void logs(RunningInstance run) {
		shownRun = run;
		navigate("running");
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
