/*
 * Starts the launcher process and builds its one window. main handles the relaunch and "launch"
 * arguments, the single-instance lock and the crash scan, then starts JavaFX and calls start,
 * which assembles the rail, top bar, page holder and launch bar and wires the start-time checks
 * and listeners. Each page is built afresh by its supplier in the pages map every time navigate
 * runs, so a page never outlives one visit. Play goes from the launch bar through currentProfile
 * to launch, which runs the checks on a virtual thread, asks the dialogs on the FX thread, and
 * then calls startGame, whose result opens the running page. The fields page, pageId, current,
 * starting, shownRun, arcade and skin are touched on the FX thread; background threads reach them
 * only through Platform.runLater.
 */
package net.bravovan.launcher;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.google.gson.JsonObject;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import net.bravovan.launcher.auth.AccountAuth;
import net.bravovan.launcher.auth.DeviceCodeInfo;
import net.bravovan.launcher.auth.MinecraftSession;
import net.bravovan.launcher.data.AuraCatalog;
import net.bravovan.launcher.data.CapeEntry;
import net.bravovan.launcher.data.CapeLibrary;
import net.bravovan.launcher.data.ClientImport;
import net.bravovan.launcher.data.EmoteCatalog;
import net.bravovan.launcher.data.KillFxCatalog;
import net.bravovan.launcher.data.LauncherSettings;
import net.bravovan.launcher.data.OgBadgeSetting;
import net.bravovan.launcher.data.PetsSetting;
import net.bravovan.launcher.data.QuickLaunchStore;
import net.bravovan.launcher.data.ServerProfiles;
import net.bravovan.launcher.data.StoreCatalog;
import net.bravovan.launcher.data.StoreItem;
import net.bravovan.launcher.data.StoreOwnership;
import net.bravovan.launcher.data.StorePurchase;
import net.bravovan.launcher.data.VeloPaths;
import net.bravovan.launcher.data.WearCatalog;
import net.bravovan.launcher.data.WingsCatalog;
import net.bravovan.launcher.doctor.Diagnosis;
import net.bravovan.launcher.doctor.Doctor;
import net.bravovan.launcher.instance.Instance;
import net.bravovan.launcher.instance.InstanceIcon;
import net.bravovan.launcher.instance.InstancePaths;
import net.bravovan.launcher.instance.InstanceStore;
import net.bravovan.launcher.instance.RunningInstanceManager;
import net.bravovan.launcher.instance.RunningInstanceManager.RunningInstance;
import net.bravovan.launcher.launch.AppUpdate;
import net.bravovan.launcher.launch.FolderAccess;
import net.bravovan.launcher.launch.GameLauncher;
import net.bravovan.launcher.launch.GameVersion;
import net.bravovan.launcher.launch.InstantPlay;
import net.bravovan.launcher.launch.LaunchErrors;
import net.bravovan.launcher.launch.LaunchProgressListener;
import net.bravovan.launcher.launch.SystemHealth;
import net.bravovan.launcher.launch.UpdateService;
import net.bravovan.launcher.party.ModFixRelaunch;
import net.bravovan.launcher.party.PartyController;
import net.bravovan.launcher.party.WorldRelaunch;
import net.bravovan.launcher.sandbox.Arcade;
import net.bravovan.launcher.sandbox.RemoteSkins;
import net.bravovan.launcher.social.LauncherSocial;
import net.bravovan.launcher.social.NewsApi;
import net.bravovan.launcher.social.StoreApi;
import net.bravovan.launcher.theme.LauncherTheme;
import net.bravovan.launcher.theme.ThemeRadii;
import net.bravovan.launcher.theme.ThemeTokens;
import net.bravovan.launcher.ui.AdventCalendar;
import net.bravovan.launcher.ui.AuraDetailView;
import net.bravovan.launcher.ui.BugReportDialog;
import net.bravovan.launcher.ui.ClientImportView;
import net.bravovan.launcher.ui.CoinsView;
import net.bravovan.launcher.ui.Confirm;
import net.bravovan.launcher.ui.CosmeticUi;
import net.bravovan.launcher.ui.CosmeticsView;
import net.bravovan.launcher.ui.CrashReportDialog;
import net.bravovan.launcher.ui.CustomizeView;
import net.bravovan.launcher.ui.DialogStyling;
import net.bravovan.launcher.ui.DiscoverView;
import net.bravovan.launcher.ui.DoctorDialog;
import net.bravovan.launcher.ui.DressedPlayer;
import net.bravovan.launcher.ui.EasterEggs;
import net.bravovan.launcher.ui.EmoteDetailView;
import net.bravovan.launcher.ui.ErrorDialog;
import net.bravovan.launcher.ui.FriendsView;
import net.bravovan.launcher.ui.FxStallWatchdog;
import net.bravovan.launcher.ui.Heads;
import net.bravovan.launcher.ui.HomeSearch;
import net.bravovan.launcher.ui.Icons;
import net.bravovan.launcher.ui.ItemPage;
import net.bravovan.launcher.ui.KillFxDetailView;
import net.bravovan.launcher.ui.LaunchBar;
import net.bravovan.launcher.ui.LauncherErrors;
import net.bravovan.launcher.ui.LauncherSplash;
import net.bravovan.launcher.ui.LibraryView;
import net.bravovan.launcher.ui.MediaView;
import net.bravovan.launcher.ui.NameTag;
import net.bravovan.launcher.ui.NewsView;
import net.bravovan.launcher.ui.OfflineBanner;
import net.bravovan.launcher.ui.OgBadgeDialog;
import net.bravovan.launcher.ui.OnboardingView;
import net.bravovan.launcher.ui.OwnerView;
import net.bravovan.launcher.ui.PartyView;
import net.bravovan.launcher.ui.PetDetailView;
import net.bravovan.launcher.ui.Popover;
import net.bravovan.launcher.ui.PromoCapture;
import net.bravovan.launcher.ui.RenderGate;
import net.bravovan.launcher.ui.ReportQuestionsDialog;
import net.bravovan.launcher.ui.RunningInstanceView;
import net.bravovan.launcher.ui.SaleUi;
import net.bravovan.launcher.ui.ScreenStyleChoice;
import net.bravovan.launcher.ui.ScrollKeeper;
import net.bravovan.launcher.ui.ServerRulesDialog;
import net.bravovan.launcher.ui.SettingsUi;
import net.bravovan.launcher.ui.SettingsView;
import net.bravovan.launcher.ui.StoreTiles;
import net.bravovan.launcher.ui.StoreView;
import net.bravovan.launcher.ui.SystemCheckDialog;
import net.bravovan.launcher.ui.TesterLogging;
import net.bravovan.launcher.ui.TesterWindow;
import net.bravovan.launcher.ui.TestingView;
import net.bravovan.launcher.ui.Toasts;
import net.bravovan.launcher.ui.TopBar;
import net.bravovan.launcher.ui.UiImages;
import net.bravovan.launcher.ui.UiSounds;
import net.bravovan.launcher.ui.UpdateDialog;
import net.bravovan.launcher.ui.UpdatePopup;
import net.bravovan.launcher.ui.VersionArt;
import net.bravovan.launcher.ui.WearDetailView;
import net.bravovan.launcher.ui.WebCodeDialog;
import net.bravovan.launcher.ui.WindowChrome;
import net.bravovan.launcher.ui.WingDetailView;
import net.bravovan.launcher.ui.glass.Backdrop;
import net.bravovan.launcher.ui.glass.BackdropPicker;
import net.bravovan.launcher.ui.glass.EmoteWheel;
import net.bravovan.launcher.ui.glass.GameWindow;
import net.bravovan.launcher.ui.glass.Glass;
import net.bravovan.launcher.ui.glass.HomePanels;
import net.bravovan.launcher.ui.glass.LauncherTour;
import net.bravovan.launcher.ui.glass.NavRail;
import net.bravovan.launcher.ui.glass.PartyChat;
import net.bravovan.launcher.ui.glass.PartyLobby;
import net.bravovan.launcher.ui.glass.PlayerEntrance;

/**
 * The launcher's start and main window: the rail, the pages it navigates between, the play bar
 * on the home page, and the start-time checks.
 */
public final class LauncherApp implements NavRail.Host, TopBar.Host, LaunchBar.Host, CustomizeView.Host, LibraryView.Host,
		BackdropPicker.Host, OnboardingView.Host, HomePanels.RunningHost, StoreView.Host, AdventCalendar.Host,
		WingDetailView.Host, AuraDetailView.Host, EmoteDetailView.Host, KillFxDetailView.Host, PetDetailView.Host,
		WearDetailView.Host, CosmeticsView.Host {
	/**
	 * Class.getResource returns null for a missing resource, so start would fail with a
	 * NullPointerException when it adds the stylesheet if this path were absent.
	 */
	private static final String CSS = "/net/bravovan/launcher/launcher.css";

	/**
	 * Maps page ids to builders. navigate calls the builder on every visit, so each visit gets a
	 * new node; an id with no entry gets an empty StackPane.
	 */
	private final Map<String, Supplier<Node>> pages = new HashMap<>();
	/**
	 * Always holds exactly one child: navigate and showItem both replace its children with setAll,
	 * and notice shows its toasts over it.
	 */
	private final StackPane pageHolder = new StackPane();
	private Stage stage;
	/**
	 * The root stack. Its first child is the base pane of backdrop and frame; the splash,
	 * onboarding, arcade overlays and dialogs are layered above it. promoApp relies on base being
	 * the first child.
	 */
	private StackPane layers;
	private NavRail rail;
	private TopBar topBar;
	private LaunchBar launchBar;
	private LauncherTheme theme;
	/**
	 * The node now in pageHolder. Glass.watch and the emote key handler read it through this
	 * field, and rebuild compares the old node with the rebuilt one to decide whether to restore
	 * scroll offsets.
	 */
	private Node page;
	/** The id of the page showing. */
	private String pageId;
	/** The profile picked in the switcher or launched last in this run; null until either. */
	private Instance current;
	/** The profile whose launch the bar shows, which home's running card names. */
	private Instance starting;
	/** The profile the library page opens when it's built next; null shows the list. */
	private String openProfile;
	/** The game the "running" page shows. */
	private RunningInstance shownRun;
	/** What Discover's cards join: a partner server, a hosted world; an item opens the store. */
	private final DiscoverView.Joiner joiner = new DiscoverView.Joiner() {
		@Override
		public void server(String address, Button button) {
			// With no profile at all there is nothing to launch, so the player is sent to the
			// library to make one; otherwise the address goes to launch, which connects straight
			// to it.
			Instance instance = currentProfile();
			if (instance == null) navigate("library");
			else launch(instance, address);
		}

		@Override
		public void world(String id, String version, Button button) {
			joinWorld(id, version, button);
		}

		@Override
		public void preview(String itemId) {
			openStoreItem(itemId);
		}
	};
	/** What the update check found, for the bell; null when there's nothing new. */
	private UpdateService.Release update;
	/** Started by an update's relaunch: the update's news is shown once the window is up. */
	private static boolean afterUpdate;
	/** Something to play over the home page while a game starts; each home page has its own. */
	private Arcade arcade;
	/** The signed-in player's skin for the arcade: {png, {slim ? 1 : 0}}; null for the default look. */
	private byte[][] skin;

	public static void main(String[] args) {
		// UpdateService relaunches with "--after-update <pid>": the old launcher must be gone
		// before this one takes the lock.
		for (int i = 0; i + 1 < args.length; i++) {
			// The loop bound i + 1 < args.length keeps args[i + 1] in range, so a trailing
			// "--after-update" or "launch" with no value is ignored. For example, {"launch",
			// "abc"} sets the message to "launch abc". ifPresent skips the wait when the old
			// process has already exited, and join blocks until it does.
			if (args[i].equals("--after-update")) {
				afterUpdate = true;
				ProcessHandle.of(Long.parseLong(args[i + 1])).ifPresent(old -> old.onExit().join());
			}
			// "launch <profile id>": the running launcher plays it, else this one once its window is up.
			if (args[i].equals("launch")) SingleInstance.message = "launch " + args[i + 1];
		}
		// A newer version unpacked by the installer-free update starts instead of this one.
		if (AppUpdate.hop(args)) return;
		// The crash scan and AppUpdate.hop run before the lock is taken. When acquire fails, this
		// process exits without opening a window.
		NativeCrashCheck.scan();
		if (!SingleInstance.acquire()) {
			System.exit(0);
			return;
		}
		// Runs once the lock is held and before the FX runtime starts. Platform.startup then runs
		// start on the FX thread with a new Stage.
		ClassPreloader.start();
		// Started without Application.launch, which refuses to run from a plain class path.
		Platform.startup(() -> new LauncherApp().start(new Stage()));
	}

	/**
	 * Order matters: the settings are read before the theme is made, the pages are registered
	 * before the first navigate, and stage.show comes before the splash so the splash is drawn
	 * over a visible window.
	 */
	void start(Stage stage) {
		this.stage = stage;
		FxStallWatchdog.start();
		CustomizeView.migrateAtStart();
		LauncherSettings.Data settings = LauncherSettings.get();
		// A saved accent of 0 means none was picked, so the default theme is used as is.
		// themeEditor always stores an opaque colour (alpha 0xFF), so a picked colour can never be
		// 0; even black is saved as 0xFF000000.
		theme = settings.accent == 0 ? LauncherTheme.DEFAULT : LauncherTheme.DEFAULT.withAccent(settings.accent);

		WindowChrome chrome = WindowChrome.install(stage);
		rail = new NavRail(this, AppVersion.DEV);
		topBar = new TopBar(this, HomeSearch.create(this::searchEntries));
		launchBar = new LaunchBar(this);
		// This only registers the builders. The first page is built later, by navigate("home")
		// inside the splash's intro.
		registerPages();

		HBox.setHgrow(topBar, Priority.ALWAYS);
		HBox top = new HBox(topBar, chrome.controls());
		top.getStyleClass().add("top-strip");
		top.setPadding(new Insets(6, 8, 0, 8));

		// The banner's retry runs Connectivity.checkNow on a virtual thread, so the network check
		// never blocks the FX thread.
		Node offline = OfflineBanner.build(() -> Thread.ofVirtual().start(Connectivity::checkNow));
		BorderPane frame = new BorderPane(pageHolder);
		frame.setLeft(rail);
		frame.setTop(top);
		// The bar's strip under the pages shows the running game, with Stop and then Kill.
		frame.setBottom(new VBox(launchBar, offline));
		// Hidden and unmanaged, the bar takes no room in the frame's bottom box until showRunning
		// finds a running game.
		launchBar.setVisible(false);
		launchBar.setManaged(false);
		pageHolder.getStyleClass().add("page-holder");

		// The Backdrop is the first child of the stack, so it is drawn behind the frame with the
		// rail and pages.
		StackPane base = new StackPane(new Backdrop(), frame);
		layers = new StackPane(base);
		layers.setStyle(ThemeTokens.style(theme));
		layers.getStyleClass().add("launcher-root");
		LauncherErrors.install(layers);

		// The window opens at 1280 by 800 with a black scene fill, which shows wherever the
		// backdrop and pages leave gaps.
		Scene scene = new Scene(layers, 1280, 800, Color.BLACK);
		scene.getStylesheets().add(LauncherApp.class.getResource(CSS).toExternalForm());
		stage.setScene(scene);
		stage.setTitle("Launcher");
		// The Locker's row, the widest page's, needs 942 px (CosmeticsView.content) beside the 72 px rail;
		// its Badges tab, the tallest page, needs 628 px.
		stage.setMinWidth(1014);
		// The 628 px height comes from the locker's Badges tab, the tallest page. The width above
		// adds the 72 px rail to the 942 px locker row: 942 + 72 = 1014.
		stage.setMinHeight(628);
		ThemeRadii.apply(0);

		chrome.dragWith(top);
		chrome.resizeWith(scene);
		RenderGate.install(stage);
		// Glass gets a supplier rather than a node, so it always sees the page showing now instead
		// of the first page.
		Glass.watch(scene, () -> page);
		Glass.clearPopupBackdrops();
		UiSounds.preload();
		UiSounds.install(scene);
		EasterEggs.watchKonami(scene, () -> EasterEggs.confetti(layers));
		// SHORTCUT_DOWN is Ctrl on Windows and Linux and Cmd on macOS, so the same combination
		// opens the search on every platform.
		scene.getAccelerators().put(new KeyCodeCombination(KeyCode.K, KeyCombination.SHORTCUT_DOWN), topBar::openSearch);
		scene.getAccelerators().put(new KeyCodeCombination(KeyCode.B, KeyCombination.SHORTCUT_DOWN,
				KeyCombination.SHIFT_DOWN), () -> BugReportDialog.show(stage));
		// On home, B opens the emote wheel; letting go plays the emote under the cursor.
		scene.addEventHandler(KeyEvent.ANY, e -> {
			// B pressed with the shortcut key is left to the bug-report accelerator, and typing in
			// a text field is ignored. A release always goes to EmoteWheel.release, which decides
			// whether a wheel is open. A press opens the wheel only when it is closed and home is
			// showing. The play callback reads homeFigure when an emote is picked, so it plays on
			// the figure showing at that moment.
			if (e.getCode() != KeyCode.B || e.isShortcutDown() || e.getTarget() instanceof TextInputControl) return;
			if (e.getEventType() == KeyEvent.KEY_RELEASED) EmoteWheel.release(layers);
			else if (e.getEventType() == KeyEvent.KEY_PRESSED && !EmoteWheel.isOpen() && page != null
					&& "page-home".equals(page.getId())) EmoteWheel.toggle(layers, id -> EmoteWheel.play(homeFigure, id));
		});
		// The saved backdrop is applied before the window is first shown, so the first frame
		// already has it.
		showBackdrop(settings);

		stage.show();
		// The splash goes on top of layers and hides the frame while home is built under it.
		LauncherSplash splash = new LauncherSplash(theme,
				UiImages.resource("/net/bravovan/launcher/images/logo.png", 96, 96), "v" + AppVersion.VERSION);
		layers.getChildren().add(splash);
		// Order: home is built during the intro, the frame is revealed, and only then are the
		// splash removed, the welcome flow started and a pending "launch <id>" played.
		// substring(7) drops the 7 characters of "launch ", so "launch abc" plays profile "abc".
		splash.intro(() -> {
			navigate("home");
			splash.reveal(frame, () -> {
				layers.getChildren().remove(splash);
				welcome();
				if (SingleInstance.message.startsWith("launch ")) launchById(SingleInstance.message.substring(7).strip());
			});
		});
		UiSounds.startup();

		// The callbacks from a second start are wrapped in runLater, so the window and the launch
		// are handled on the FX thread whichever thread calls back.
		SingleInstance.onActivate(() -> Platform.runLater(this::toFront));
		// "launch <id>" from a second start plays that profile.
		SingleInstance.onLaunch(id -> Platform.runLater(() -> launchById(id)));
		Thread.ofVirtual().start(Connectivity::checkNow);
		NativeCrashCheck.offer(stage);
		checkForUpdates();
		if (AppVersion.DEV) {
			TesterLogging.install();
			TestingView.maybeShowWhatsNew(layers, () -> navigate("testing"));
		}
		ReportQuestionsDialog.watch(stage);
		// Registering the listener and then calling accountChanged once applies the account
		// already signed in at start, not just later changes.
		AccountAuth.get().onChange(this::accountChanged);
		accountChanged();
		// Back online, a signed-in account whose backend session didn't open gets one.
		Connectivity.onChange(() -> {
			// Reconnects only when all three hold: the connection is back, an account is signed
			// in, and no backend session token exists. Any other connectivity change does nothing
			// here.
			if (!Connectivity.offline() && AccountAuth.get().session() != null && LauncherSocial.sessionToken() == null)
				accountChanged();
		});

		// The party controller gets the current-profile lookup and launch as callbacks; its
		// changes refresh the play bar's target.
		PartyController party = new PartyController(stage, this::currentProfile, this::launch);
		party.setOnChange(this::showTarget);
		// The running list may change off the FX thread, so each change is replayed on it: the bar
		// is updated from a snapshot, then the party's stale state is restored.
		RunningInstanceManager.running().addListener((ListChangeListener<RunningInstance>) c -> Platform.runLater(() -> {
			showRunning();
			party.restoreStale();
		}));
		InstantPlay.watch(() -> AccountAuth.get().session());
		// InstantPlay is shut down once the window is hidden.
		stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> InstantPlay.shutdown());
		WorldRelaunch.start(instance -> launch(instance, null), this::notice);
		ModFixRelaunch.start(this::launch, this::notice);
		// The version pictures, rendered while no game runs.
		VersionArt.prewarm(Arrays.stream(GameVersion.values())
				.map(GameVersion::id).toList(), () -> !running().isEmpty());
		CrashReportDialog.attach(stage, this::launch);

		// The website's sign-in codes come through the backend.
		LauncherSocial.addListener(e -> {
			// Only web_code events that carry data show a dialog. A missing or false "staff" field
			// shows the regular code dialog.
			if (e.type().equals("web_code") && e.data() != null) {
				String code = e.data().get("code").getAsString();
				if (e.data().has("staff") && e.data().get("staff").getAsBoolean()) WebCodeDialog.showStaff(stage, code);
				else WebCodeDialog.show(stage, code);
			}
		});
	}

	/**
	 * After the splash: the frames of a promo capture when {@code velo.promo} names their folder;
	 * else the first start's tour, or on later starts the one-time question about the game's menus.
	 */
	void welcome() {
		// The velo.promo property overrides the rest: with it set, neither the tour nor the menu
		// question runs.
		String promo = System.getProperty("velo.promo");
		if (promo != null) PromoCapture.run(stage, Path.of(promo), promoApp());
		else if (LauncherTour.done()) ScreenStyleChoice.askOnce(stage);
		else Thread.ofVirtual().start(() -> {
			// The first start: the setup wizard, with what other launchers left on this PC.
			List<ClientImport.Source> found = ClientImport.detect();
			// The found sources are detected on a virtual thread and handed back with runLater,
			// because the wizard is a scene node and must be added on the FX thread.
			Platform.runLater(() -> OnboardingView.show(layers, this, found));
		});
	}

	/** The tour of the pages, until it has been done once. */
	private void tour() {
		// Both openImport and finished end in tour, so this guard makes the call do nothing once
		// the tour has been completed.
		if (LauncherTour.done()) return;
		LauncherTour.start(layers, List.of(
				new LauncherTour.Step("Welcome aboard", "A quick look around: it takes half a minute.", null,
						() -> navigate("home")),
				new LauncherTour.Step("Play", "Starts the profile shown above it. Click the profile to switch.",
						launchBar::playButton, () -> navigate("home")),
				tourStop("library", "Profiles", "Each profile has its own game version, mods, packs and worlds."),
				tourStop("locker", "Locker", "Wings, capes and auras that other players see in the game."),
				tourStop("store", "Store", "New cosmetics, paid for with coins."),
				tourStop("friends", "Friends", "Who's online, parties, and joining each other in one click."),
				tourStop("clips", "Clips", "Your recorded moments, to trim and share."),
				tourStop("customize", "Customize", "The launcher's colours and look.")), 0);
	}

	/** A tour stop that opens the page and rings its rail button. */
	private LauncherTour.Step tourStop(String id, String title, String text) {
		// The rail button is looked up through a supplier when the step is shown, not when the
		// step list is built.
		return new LauncherTour.Step(title, text, () -> rail.itemNode(id), () -> navigate(id));
	}

	/** What the promo capture drives: the pages, and the home page's layers. */
	private PromoCapture.App promoApp() {
		// Each method drives the same navigation a player would use, so the capture shows the real
		// pages.
		return new PromoCapture.App() {
			@Override
			public void home() {
				navigate("home");
			}

			@Override
			public void locker() {
				navigate("locker");
			}

			@Override
			public void store() {
				navigate("store");
			}

			@Override
			public void customize() {
				navigate("customize");
			}

			@Override
			public void library() {
				navigate("library");
			}

			@Override
			public void profile() {
				openProfileOptions();
			}

			@Override
			public Node[] homeLayers() {
				// Returned back to front: the Backdrop (the first child of base), the rail, the
				// top strip holding the bar and window controls, and the current page.
				StackPane base = (StackPane) layers.getChildren().getFirst();
				return new Node[] {base.getChildren().getFirst(), rail, topBar.getParent(), page};
			}
		};
	}

	// --- OnboardingView.Host: the setup wizard ---------------------------------------------

	/** The signed-in player's name, or null. */
	@Override
	public String accountName() {
		// Reads the session on every call, so the wizard sees a sign-in finished since its last
		// check.
		MinecraftSession session = AccountAuth.get().session();
		return session == null ? null : session.username();
	}

	/** Signs in with the device code shown in a dialog; {@code then} runs once signed in. */
	@Override
	public void signIn(Runnable then) {
		// startSignIn runs on a virtual thread. The dialog is shown without blocking and closed
		// when the sign-in result completes, whether it succeeded or failed. then runs only on
		// success. The completion is moved to the FX thread with runLater because it may finish on
		// any thread.
		Thread.ofVirtual().start(() -> {
			try {
				AccountAuth.SignIn pending = AccountAuth.get().startSignIn();
				DeviceCodeInfo code = pending.code();
				Platform.runLater(() -> {
					Alert wait = new Alert(Alert.AlertType.INFORMATION, "Open " + code.verificationUri()
							+ " and enter the code " + code.userCode());
					wait.initOwner(stage);
					wait.setTitle("Sign in");
					wait.setHeaderText("Sign in");
					DialogStyling.apply(wait);
					wait.show();
					pending.result().whenComplete((done, error) -> Platform.runLater(() -> {
						wait.close();
						if (error == null) then.run();
						else ErrorDialog.show(stage, "Sign-in failed", error.getMessage(), null, null);
					}));
				});
			} catch (IOException e) {
				// Reached when the sign-in could not start, before any code exists, so there is no
				// dialog to close.
				Platform.runLater(() -> ErrorDialog.show(stage, "Sign-in failed", e.getMessage(), null, null));
			}
		});
	}

	/** The import from other launchers; the tour follows it. */
	@Override
	public void openImport() {
		// readyProfile and tour run only once the import view finishes, so an imported profile
		// counts before a default one would be made.
		ClientImportView.show(layers, () -> {
			readyProfile();
			tour();
		});
	}

	/** Setup ended without an import. */
	@Override
	public void finished() {
		readyProfile();
		tour();
	}

	/** The profile setup promises: one on the newest game version when there is none. */
	private void readyProfile() {
		// A default profile is created only when the store is empty. It uses the last GameVersion
		// constant, so an import or an existing profile prevents it.
		GameVersion[] versions = GameVersion.values();
		if (InstanceStore.loadAll().isEmpty()) {
			InstanceStore.createNew("Velo Client", versions[versions.length - 1].id(), InstanceIcon.builtin("grass"));
		}
		// Refreshes the bar so Play names the profile that now exists.
		showTarget();
	}

	/** Each page id of the rail and what builds it; an id without a builder shows an empty page. */
	private void registerPages() {
		// Each lambda runs on every visit. The ones that use instance state (openProfile,
		// shownRun, stage) read it then, not at registration.
		pages.put("home", this::home);
		pages.put("customize", () -> CustomizeView.build(this));
		pages.put("news", () -> NewsView.build(this::setNewsCount));
		pages.put("library", () -> {
			// openProfile is consumed once. For example, the search sets it to a profile's id and
			// the next library build opens that profile; the following visit to the library shows
			// the list again.
			String open = openProfile;
			openProfile = null;
			return LibraryView.build(this, open);
		});
		pages.put("running", this::runningPage);
		pages.put("friends", () -> FriendsView.build(PartyView.build(this::currentProfile)));
		pages.put("clips", () -> MediaView.build(stage));
		pages.put("locker", () -> {
			// runLater shows the dialog after the locker page is in place. It appears on every
			// locker visit for which eligible still returns true.
			if (OgBadgeSetting.eligible())
				Platform.runLater(() -> OgBadgeDialog.show(stage));
			return CosmeticsView.build(stage, this);
		});
		pages.put("servers", this::serversPage);
		pages.put("settings", () -> SettingsView.build(stage, this));
		pages.put("store", this::storePage);
		// The coins page's callback navigates to coins again, which rebuilds the page from
		// scratch.
		pages.put("coins", () -> CoinsView.build(() -> navigate("coins")));
		// Outside tester builds no "testing" builder exists, so navigate("testing") shows an empty
		// page.
		if (AppVersion.DEV) pages.put("testing", this::testingPage);
	}

	/** The tester builds, and the tester window for reports. */
	private Node testingPage() {
		Button window = new Button("Open the tester window");
		// The tester window gets the root's inline style, so it carries the same theme tokens as
		// the main window.
		window.setOnAction(e -> TesterWindow.open(stage, layers.getStyle()));
		Node builds = TestingView.build();
		VBox.setVgrow(builds, Priority.ALWAYS);
		VBox page = new VBox(8, window, builds);
		page.setPadding(new Insets(16, 32, 0, 32));
		return page;
	}

	/**
	 * Whether the last run's update arrived, and what's new: an update lights the bell (a launcher
	 * update is unpacked in the background first); one the update policy requires asks at once.
	 */
	private void checkForUpdates() {
		// All network work runs on a virtual thread. afterRestart is read first because its
		// warning decides what to show when the window returns.
		Thread.ofVirtual().start(() -> {
			String warning = UpdateService.afterRestart();
			if (UpdateService.testChannelFile()) UpdateService.testChannel = true;
			UpdateService.Policy policy = UpdateService.policy();
			UpdateService.Release found = null;
			try {
				// If the check throws IOException, the failure is logged and found stays null, so
				// the bell stays dark. An interrupt returns without touching the UI.
				found = UpdateService.check();
				// A newer launcher is unpacked first, with a no-op progress callback, so the bell
				// is lit only after the update is prepared.
				if (found.launcherNewer()) UpdateService.prepareLauncher(found, t -> {});
			} catch (IOException e) {
				LauncherLog.info("Update check: " + e.getMessage());
			} catch (InterruptedException e) {
				return;
			}
			// Null when the check failed or found nothing, so the bell, the notifications popover
			// and the required-update dialog all test this one value.
			UpdateService.Release release = found != null && found.anything() ? found : null;
			Platform.runLater(() -> {
				update = release;
				topBar.setNotificationDot(release != null);
				// A failed install's warning takes precedence over the what's-new popup, so at
				// most one of the two is shown.
				if (warning != null) notice("The update didn't install", warning);
				else if (afterUpdate) showWhatsNew();
				// A required update asks at once, regardless of the warning or the after-update
				// popup.
				if (release != null && policy.required()) UpdateDialog.show(stage, release, policy.message());
			});
		});
	}

	/** The news post of the version an update brought, over the window. */
	private void showWhatsNew() {
		// A null post still shows the popup, with the fixed up-to-date texts. The error path
		// relies on this when the feed cannot be fetched.
		Consumer<JsonObject> show = post -> UpdatePopup.show(layers, post, "UPDATED", "v" + AppVersion.VERSION,
				"The launcher is up to date", "You're on version " + AppVersion.VERSION + ".",
				"Updated to " + AppVersion.VERSION, List.of(new UpdatePopup.Action("Got it", true, UpdatePopup.Handle::close)));
		NewsView.run(NewsApi::feed, feed -> show.accept(UpdatePopup.postFor(feed, AppVersion.VERSION)), error -> show.accept(null));
	}

	/** The pages Ctrl K finds: id, title and icon. */
	private static final String[][] SEARCH_PAGES = {
			{"home", "Home", "home"}, {"library", "Profiles", "layers"}, {"locker", "Locker", "hanger"},
			{"store", "Store", "store"}, {"friends", "Friends", "friends"}, {"servers", "Servers", "server"},
			{"news", "News", "news"}, {"clips", "Clips", "clips"}, {"customize", "Customize", "palette"},
			{"settings", "Settings", "settings"}};

	/** What the top bar's search offers: the profiles, then the pages. */
	private List<HomeSearch.Entry> searchEntries() {
		// HomeSearch calls this supplier, and it reloads the store on each call, so new or renamed
		// profiles appear. Profile entries pass null for the icon supplier.
		List<HomeSearch.Entry> entries = new ArrayList<>();
		for (Instance profile : InstanceStore.loadAll()) {
			entries.add(new HomeSearch.Entry(profile.name(), "Profile · " + profile.mcVersion(), false, "profile",
					() -> {
						openProfile = profile.id();
						navigate("library");
					}, null));
		}
		for (String[] p : SEARCH_PAGES) {
			// Each entry's lambdas capture their own row p, so each entry navigates to and draws
			// the icon of its own page.
			entries.add(new HomeSearch.Entry(p[1], "Page", false, p[0], () -> navigate(p[0]),
					() -> Icons.icon(p[2], 18, Color.web("#A9A2A3"))));
		}
		return entries;
	}

	/** The unread news count, on the top bar and as a dot on the rail. */
	private void setNewsCount(int unread) {
		// A count of 0 clears the rail dot; any count above 0 lights it.
		topBar.setNewsCount(unread);
		rail.setDot("news", unread > 0);
	}

	/** Where the home page's player stands; the party's members stand around it. */
	private StackPane homePlayer;
	/** The home page's own figure, which the emote wheel plays on. */
	private Node homeFigure;

	/**
	 * Rebuilt on every visit to home. The running card is inserted at index 0, above friends and
	 * chat. Its title supplier reads starting when it draws, so it shows "The game" until some
	 * launch sets starting.
	 */
	private Node home() {
		VBox cards = new VBox(14, HomePanels.friends(address -> joiner.server(address, null),
				() -> navigate("friends")), PartyChat.create());
		cards.getChildren().add(0, HomePanels.running(this, () -> starting == null ? "The game" : starting.name(), launchBar.progress(),
				launchBar.preparingProperty()));
		homePlayer = new StackPane();
		homePlayer.setId("home-player");
		homePlayer.setMinSize(0, 0);
		Node lobby = PartyLobby.wrap(homePlayer);
		// The lobby's height is capped only when the wrapper is a Region; other node types keep
		// their own size.
		if (lobby instanceof Region r) r.setMaxHeight(540);
		VBox ground = new VBox(lobby);
		ground.setAlignment(Pos.BOTTOM_CENTER);
		HBox.setHgrow(ground, Priority.ALWAYS);
		VBox card = launchBar.homeCard(cards);
		card.setPrefWidth(400);
		HBox stageRow = new HBox(18, ground, card);
		VBox.setVgrow(stageRow, Priority.ALWAYS);
		VBox home = new VBox(18, stageRow, DiscoverView.build(joiner, true));
		// A running sale: its banner on top, and its pop-up once per sale.
		Thread.ofVirtual().start(() -> {
			try {
				JsonObject catalog = StoreApi.catalog();
				JsonObject sale = SaleUi.sale(catalog);
				Platform.runLater(() -> {
					if (sale != null) home.getChildren().add(0, SaleUi.banner(sale, () -> navigate("store")));
					SaleUi.maybePopup(layers, catalog, () -> navigate("coins"), () -> {
						StoreView.showPlusTab();
						navigate("store");
					});
				});
			} catch (StoreApi.StoreError e) {
				LauncherLog.info("No store catalog: " + e.getMessage());
			}
		});
		// Runs after homePlayer is assigned above, because showPlayer reads that field to know
		// where to put the figure.
		showPlayer();
		showTarget();
		home.getStyleClass().add("home-page");
		home.setPadding(new Insets(24));
		// Taller than the window (a small window, the sale banner, Discover), home scrolls.
		ScrollPane scroll = new ScrollPane(home);
		scroll.setFitToWidth(true);
		// With both fit flags set, the content stretches to the viewport when it is shorter and
		// scrolls vertically when it is taller; the horizontal bar never shows.
		scroll.setFitToHeight(true);
		scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		return withArcade(scroll);
	}

	/**
	 * The home page with an arcade over it. While a game starts, a movement key opens it; it rests
	 * once the start is done, and goes with its home page.
	 */
	private Node withArcade(Node home) {
		// arcade is null only before the first home build, so the preparing listener, the key
		// filter and the skin listener are registered once. They read the arcade field, so they
		// always act on the newest home's arcade.
		if (arcade == null) {
			launchBar.preparingProperty().addListener((o, was, now) -> { if (!now) arcade.rest(); });
			stage.getScene().addEventFilter(KeyEvent.ANY, this::arcadeKey);
			AccountAuth.get().onChange(this::fetchSkin);
			fetchSkin();
		}
		int bg = theme.background();
		// The theme's background is unpacked from its int: bits 16 to 23 are red, 8 to 15 green
		// and 0 to 7 blue. For example, 0xFF101820 gives rgb(16, 24, 32). The alpha byte is
		// ignored.
		Arcade made = new Arcade(accent(), Color.rgb((bg >> 16) & 0xFF, (bg >> 8) & 0xFF, bg & 0xFF), new Arcade.Host() {
			// The arcade covers the home page only; the rest of the window stays as it is.
			@Override public void playingChanged(boolean open) {}
			@Override public void fullscreenChanged(boolean fullscreen) { stage.setFullScreen(fullscreen); }
			@Override public void openSettings() { navigate("settings"); }
		});
		// Leaving the home page ends its arcade: it saves and lets go of its world and art.
		made.sceneProperty().addListener((o, was, now) -> { if (now == null) made.dispose(); });
		// The skin is copied to a local before the check, so it is read once. Its layout is {png,
		// {flag}}, and a flag of 1 means the slim model.
		byte[][] s = skin;
		if (s != null) made.setSkin(s[0], s[1][0] == 1);
		arcade = made;
		return new StackPane(home, made);
	}

	/** While the arcade is open it takes every key; while a game starts, a movement key opens it. */
	private void arcadeKey(KeyEvent e) {
		// Registered as a scene event filter, so it sees keys before the focused node does. While
		// playing, keys the arcade handles are consumed and never reach the page.
		if (arcade.playing()) {
			if (arcade.handleKey(e)) e.consume();
		} else if (e.getEventType() == KeyEvent.KEY_PRESSED && Arcade.isStartKey(e.getCode())
				&& launchBar.preparingProperty().get() && arcade.getScene() != null
				&& !(e.getTarget() instanceof TextInputControl)) {
			// Starting needs all of: a key press, an arcade start key, a game being prepared, this
			// arcade still on screen (a non-null scene, meaning home is showing), and no text
			// field as the target.
			arcade.start();
			e.consume();
		}
	}

	/** The signed-in player's skin, for the arcade's figures; signed out, the default look. */
	private void fetchSkin() {
		// The session is read on the FX thread before the fetch, and RemoteSkins.fetch runs on a
		// virtual thread. The result is kept in skin so later arcades start with it. It is also
		// applied to the current one, which is set because the first call comes from withArcade,
		// before its runLater can run.
		MinecraftSession session = AccountAuth.get().session();
		Thread.ofVirtual().start(() -> {
			byte[][] s = session == null ? null : RemoteSkins.fetch(session.uuid());
			Platform.runLater(() -> {
				skin = s;
				arcade.setSkin(s == null ? null : s[0], s != null && s[1][0] == 1);
			});
		});
	}

	/** The signed-in player, dressed in what they equipped, arriving on the home page with their name tag. */
	private void showPlayer() {
		// Does nothing before home has been built. Otherwise it clears the spot first, so a
		// signed-out player leaves it empty.
		StackPane me = homePlayer;
		MinecraftSession session = AccountAuth.get().session();
		if (me == null) return;
		me.getChildren().clear();
		if (session == null) return;
		CosmeticUi.skin(session, skin -> DressedPlayer.build(skin, true, 20, viewer -> {
			// The page or the account may have changed while the player was dressed.
			MinecraftSession now = AccountAuth.get().session();
			// Dressing completes later. If home was rebuilt (me is no longer homePlayer), or the
			// player signed out or switched accounts, the stale result is dropped.
			if (me != homePlayer || now == null || !now.uuid().equals(session.uuid())) return;
			Node tag = NameTag.create(session.username(), StoreApi.isPlusCached());
			// Without 3D (velo.no3d) or a skin the head stands in, as it does for party members.
			Node player = viewer != null ? viewer : Heads.head(session.uuid(), session.username(), 96);
			// When no 3D viewer was made, homeFigure is the head, so the emote wheel plays on
			// whichever node is showing.
			homeFigure = player;
			if (viewer instanceof Region r) r.setPrefSize(360, 440);
			VBox figure = new VBox(6, tag, player);
			figure.setAlignment(Pos.BOTTOM_CENTER);
			figure.setMaxSize(360, Region.USE_PREF_SIZE);
			StackPane.setAlignment(figure, Pos.BOTTOM_CENTER);
			me.getChildren().setAll(figure);
			PlayerEntrance.play(me, player, tag);
		}));
	}

	/** Partner servers and hosted worlds to join. */
	private Node serversPage() {
		ScrollPane scroll = new ScrollPane(DiscoverView.build(joiner, false));
		scroll.setFitToWidth(true);
		scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		scroll.setPadding(new Insets(24));
		return scroll;
	}

	/**
	 * Joins a hosted world: the backend says where it is played, and a profile on the world's
	 * version (the current one when it fits) plays into it.
	 */
	private void joinWorld(String id, String version, Button button) {
		// Prefers the current profile when its version matches exactly. Otherwise it takes the
		// first stored profile on that version. For example, with the current profile on 1.21 and
		// a world on 1.20.1, the first 1.20.1 profile in store order is used.
		Instance now = currentProfile();
		Instance profile = now != null && now.mcVersion().equals(version) ? now
				: InstanceStore.loadAll().stream().filter(i -> i.mcVersion().equals(version)).findFirst().orElse(null);
		if (profile == null) {
			notice("No profile on " + version, "make one in Profiles to join this world.");
			return;
		}
		// The button stays disabled while the backend call runs and is re-enabled on both the
		// success and the failure path.
		button.setDisable(true);
		Thread.ofVirtual().start(() -> {
			try {
				String address = StoreApi.joinWorld(id).get("address").getAsString();
				Platform.runLater(() -> {
					button.setDisable(false);
					launch(profile, address);
				});
			} catch (StoreApi.StoreError e) {
				Platform.runLater(() -> {
					button.setDisable(false);
					notice("Couldn't join the world", e.getMessage());
				});
			}
		});
	}

	/**
	 * show and setIconified(false) bring back a hidden or minimised window before it is raised.
	 */
	private void toFront() {
		stage.setIconified(false);
		stage.show();
		stage.toFront();
	}

	/** A start's "launch <id>": the window comes forward and plays that profile; an unknown id only shows it. */
	private void launchById(String id) {
		// Unknown ids match nothing, so only the window comes forward.
		toFront();
		InstanceStore.loadAll().stream().filter(i -> i.id().equals(id)).findFirst().ifPresent(i -> launch(i, null));
	}

	/** The running game's page: its log, Stop; after Stop the bar offers Kill. */
	private Node runningPage() {
		// shownRun is read when the page is built. Without a run the page is empty. Back returns
		// to home, and the view's second callback refreshes the bar.
		RunningInstance run = shownRun;
		if (run == null) return new StackPane();
		return RunningInstanceView.build(run, theme, () -> navigate("home"), this::showRunning);
	}

	/** The bar shows the newest running game, or hides while none runs. */
	private void showRunning() {
		// The list's last entry is taken as the newest. With no games, the bar is cleared and
		// hidden.
		List<RunningInstance> all = running();
		RunningInstance newest = all.isEmpty() ? null : all.getLast();
		launchBar.setVisible(newest != null);
		launchBar.setManaged(newest != null);
		if (newest == null) launchBar.setRunning(null, null);
		else launchBar.setRunning(newest.startedAtEpochMillis(), newest::stop, newest::kill, newest.wasStopped());
	}

	/**
	 * Copies the list while holding its own monitor, so callers iterate a snapshot that later
	 * changes cannot affect.
	 */
	private static List<RunningInstance> running() {
		synchronized (RunningInstanceManager.running()) {
			return List.copyOf(RunningInstanceManager.running());
		}
	}

	/**
	 * Plays the profile, straight into {@code server} ("host[:port]") when not null: the PC check
	 * and the server's mod rules, then the launch with its progress on the bar, then the running
	 * game's page. A profile that already runs is brought to the front instead.
	 */
	public void launch(Instance instance, String server) {
		// A visible progress bar marks a launch in flight, so a second Play during the checks or
		// the start is ignored. It is made visible here and hidden on cancel, on success and on
		// failure.
		ProgressBar progress = launchBar.progress();
		if (progress.isVisible()) return;
		RunningInstance running = running().stream()
				.filter(r -> r.instance().id().equals(instance.id()) && r.isAlive()).findFirst().orElse(null);
		// A live run of the same profile is only focused when no server is given; with a server,
		// the launch goes ahead to connect there.
		if (running != null && server == null) {
			GameWindow.focus(running.process());
			return;
		}
		progress.setProgress(0);
		launchBar.statusLabel().setText("Checking your PC");
		// starting is set before the checks so the home page's running card names this profile.
		starting = instance;
		progress.setVisible(true);
		Thread.ofVirtual().start(() -> {
			// The checks run on a virtual thread. The server rules are checked only when a server
			// was given.
			List<SystemHealth.Finding> warnings = SystemHealth.warnings(SystemHealth.check(instance));
			// A server's mod rules against the profile's mods.
			ServerProfiles.Check rules = server == null ? null
					: ServerProfiles.check(server, InstancePaths.modsDir(instance.id()));
			Diagnosis found = Doctor.check(instance);
			Platform.runLater(() -> {
				// && binds tighter than ||, so the launch is cancelled when any of these is
				// declined: health warnings, a CRASH-level issue from the doctor, or the server's
				// rules. They are asked in that order, and the first refusal skips the rest.
				if (!warnings.isEmpty() && !SystemCheckDialog.confirmLaunch(stage, warnings)
						|| found.issues().stream().anyMatch(i -> i.severity() == Diagnosis.Severity.CRASH)
						&& !DoctorDialog.confirmLaunch(stage, instance, found)
						|| rules != null && !ServerRulesDialog.confirm(stage, rules)) {
					progress.setVisible(false);
					return;
				}
				// The doctor's fixes may have changed the stored profile.
				Thread.ofVirtual().start(() -> startGame(InstanceStore.loadAll().stream()
						.filter(i -> i.id().equals(instance.id())).findFirst().orElse(instance), server));
			});
		});
	}

	/**
	 * Runs on a virtual thread. The listener moves phase and progress updates to the FX thread.
	 */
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
			// AccountAuth.fresh can throw IOException here too, which takes the same failure path
			// as a failed launch.
			RunningInstance run = GameLauncher.launch(instance, AccountAuth.get().fresh(), server, listener);
			// The party's leader takes the members along.
			if (LauncherSocial.isPartyLeader() && LauncherSettings.get().partyLaunchTogether) LauncherSocial.partyLaunch(server);
			Platform.runLater(() -> {
				progress.setVisible(false);
				// The launched profile becomes Play's target for the rest of this run.
				current = instance;
				showTarget();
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
		// Only a permission problem the player agrees to fix goes this way. The grant runs off the
		// FX thread, and the launch is retried only when grant returns true.
		if (FolderAccess.isPermissionProblem(e) && Confirm.ask(stage, "The launcher can't write its files",
				"Windows or another program took the launcher's folder away. Give it back and try again?")) {
			Thread.ofVirtual().start(() -> {
				if (FolderAccess.grant(VeloPaths.root())) Platform.runLater(() -> launch(instance, server));
			});
			return;
		}
		// The explained title and message head the dialog, with the full stack trace passed along
		// as details.
		LaunchErrors.Explained why = LaunchErrors.explain(e);
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		ErrorDialog.show(stage, why.title(), why.message(), trace.toString(), null);
	}

	/**
	 * Every notice uses the same alert icon and colour, and joins the title and message with " -
	 * ".
	 */
	private void notice(String title, String message) {
		Toasts.show(pageHolder, "alert", "#FFC53D", title + " - " + message);
	}

	// --- NavRail.Host ----------------------------------------------------------------------

	@Override
	public void navigate(String id) {
		// The store's subpage is closed only when arriving from another page. goBack and rebuild
		// from a store item keep it, because showItem leaves pageId as "store".
		Supplier<Node> builder = pages.get(id);
		if ("store".equals(id) && !"store".equals(pageId)) StoreView.closeSubpage();
		// A new node is built each time. An unknown id still gets an empty page with the id
		// "page-<id>".
		page = builder == null ? new StackPane() : builder.get();
		page.setId("page-" + id);
		pageId = id;
		pageHolder.getChildren().setAll(page);
		// Styled at once, a page's scroll panes (home's among them) hold their content from the start.
		page.applyCss();
		rail.setActive(id);
	}

	/** Signed in: the account and Sign out. Signed out: Sign in, which shows the device code. */
	@Override
	public void openAccountMenu(Node anchor) {
		// The menu reflects the session at the moment it opens. Sign out hides the popover's own
		// window through the menu's scene.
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
				// The button stays disabled while the sign-in is pending and comes back only if it
				// could not start. The status label first shows the code, then the result.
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
		// The session is read once. Off the FX thread, the backend connects (a failure is logged
		// and the steps go on), the news count and wings catalog are refreshed, and the wallet is
		// fetched only when signed in; the top bar's coins follow. The player, rail head and top
		// bar are updated through runLater, so this works from any thread.
		MinecraftSession session = AccountAuth.get().session();
		Thread.ofVirtual().start(() -> {
			try {
				LauncherSocial.connect(AccountAuth.get().fresh());
			} catch (IOException e) {
				LauncherLog.warn("Couldn't open the backend session", e);
			}
			// The unread count comes from the feed's "unread" field.
			NewsView.run(NewsApi::feed, feed -> setNewsCount(feed.get("unread").getAsInt()));
			// The cosmetics catalog, and what the account owns, for every store and locker page.
			WingsCatalog.refresh();
			if (session != null) {
				try {
					StoreApi.wallet();
				} catch (StoreApi.StoreError e) {
					LauncherLog.info("No wallet: " + e.getMessage());
				}
			}
			Platform.runLater(this::walletChanged);
		});
		Platform.runLater(this::showPlayer);
		Platform.runLater(() -> rail.setAccount(session == null ? new Region()
				: Heads.head(session.uuid(), session.username(), 32)));
		Platform.runLater(() -> topBar.setAccount(session == null ? "Sign in" : session.username(),
				session == null ? new Region() : Heads.head(session.uuid(), session.username(), 32)));
	}

	/** The top bar's coins and Plus, from the wallet last fetched. */
	private void walletChanged() {
		// Reads only the values StoreApi keeps from the last wallet fetch, with no network call.
		topBar.setCoins(StoreApi.balance());
		topBar.setPlus(StoreApi.isPlusCached());
	}

	// --- StoreView.Host, the item pages' and the advent calendar's hosts --------------------

	/** The store, with the advent calendar's entry while the calendar runs. */
	private Node storePage() {
		// The entry stays hidden and takes no space unless the backend reports the calendar
		// running or in preview. A store error leaves it hidden.
		Button advent = new Button("Advent calendar");
		advent.setId("advent-entry");
		advent.setVisible(false);
		advent.setManaged(false);
		Thread.ofVirtual().start(() -> {
			try {
				JsonObject calendar = StoreApi.advent();
				if (!calendar.get("running").getAsBoolean() && !calendar.get("preview").getAsBoolean()) return;
				Platform.runLater(() -> {
					advent.setOnAction(e -> AdventCalendar.show(layers, calendar, this, () -> navigate("store")));
					advent.setVisible(true);
					advent.setManaged(true);
				});
			} catch (StoreApi.StoreError e) {
				LauncherLog.info("No advent calendar: " + e.getMessage());
			}
		});
		Node store = StoreView.build(this);
		VBox.setVgrow(store, Priority.ALWAYS);
		return new VBox(advent, store);
	}

	/** An item page in the store's place. */
	private void showItem(Node item) {
		// pageId is left as it was, so rebuild and goBack know whether the item was opened from
		// the locker or the store. The rail still marks the store.
		page = item;
		page.setId("page-item");
		pageHolder.getChildren().setAll(page);
		rail.setActive("store");
	}

	/** The store's page of the item with this id. */
	private void openStoreItem(String itemId) {
		// The catalogs are searched in this order and the first match wins. An id found in none of
		// them opens the store's front page.
		for (var w : WingsCatalog.all()) if (w.itemId().equals(itemId)) { openWings(w); return; }
		for (var a : AuraCatalog.all()) if (a.itemId().equals(itemId)) { openAura(a); return; }
		for (var e : EmoteCatalog.all()) if (e.itemId().equals(itemId)) { openEmote(e); return; }
		for (var k : KillFxCatalog.all()) if (k.itemId().equals(itemId)) { openKillFx(k); return; }
		for (var p : PetsSetting.storePets()) if (p.itemId().equals(itemId)) { openPet(p); return; }
		for (var w : WearCatalog.all()) if (w.itemId().equals(itemId)) { openWear(w); return; }
		for (var i : StoreCatalog.all()) if (i.id().equals(itemId)) { openItem(i); return; }
		navigate("store");
	}

	@Override
	public Stage owner() {
		return stage;
	}

	@Override
	public LauncherTheme theme() {
		return theme;
	}

	@Override
	public MinecraftSession session() {
		return AccountAuth.get().session();
	}

	/** The store and the locker both rebuild themselves after a change: the one showing is built again, scrolled as it was. */
	@Override
	public void rebuild() {
		// Scroll offsets are captured before the rebuild and restored only when ScrollKeeper
		// judges the new page the same as the old. Any pageId other than "locker", including
		// home's when the item came from Discover, rebuilds the store.
		Node before = page;
		List<?> offsets = ScrollKeeper.captureAll(before);
		navigate("locker".equals(pageId) ? "locker" : "store");
		if (ScrollKeeper.samePage(before, page)) ScrollKeeper.restoreAll(page, offsets);
		// The change may have spent coins or granted Plus, so the top bar is refreshed from the
		// cached wallet.
		walletChanged();
	}

	@Override
	public void goBack() {
		navigate("store");
		walletChanged();
	}

	/** A cloak's page: bought through StorePurchase, which brings its art into the library. */
	@Override
	public void openItem(StoreItem item) {
		// The local cape is looked up through a supplier on each query, so after StorePurchase
		// brings the art into the library the page sees it. Without a local copy the cloak counts
		// as not equipped.
		int price = StoreApi.price(item.id(), item.priceCoins());
		Supplier<Optional<CapeEntry>> local = () -> CapeLibrary.listAll().stream()
				.filter(c -> item.id().equals(CapeLibrary.sourceItemId(c))).findFirst();
		ItemPage.Purchase purchase = new ItemPage.Purchase(item.id(), price, () -> StoreOwnership.owns(item.id()),
				() -> local.get().map(c -> c.id().equals(CapeLibrary.equippedCapeId().orElse(null))).orElse(false),
				() -> local.get().ifPresent(c -> CapeLibrary.equip(c.id())), CapeLibrary::unequip,
				() -> StorePurchase.buy(item), "cloak", item.inStore());
		showItem(ItemPage.build(this::goBack, this::openCoins, StoreTiles.capeArt(item, null, 320), null,
				"An animated cloak", "#8B5CF6", "Cloaks", StoreTiles.Rarity.of(item.id(), price), item.name(),
				item.description(), List.of("Animated, seen by every player of the client"), null, purchase));
	}

	@Override
	public void openWings(WingsCatalog.WingType wing) {
		showItem(WingDetailView.build(this, wing));
	}

	@Override
	public void openPet(PetsSetting.StorePet pet) {
		showItem(PetDetailView.build(this, pet));
	}

	@Override
	public void openAura(AuraCatalog.AuraType aura) {
		showItem(AuraDetailView.build(this, aura));
	}

	@Override
	public void openEmote(EmoteCatalog.EmoteType emote) {
		showItem(EmoteDetailView.build(this, emote));
	}

	@Override
	public void openKillFx(KillFxCatalog.KillFxType type) {
		showItem(KillFxDetailView.build(this, type));
	}

	@Override
	public void openWear(WearCatalog.WearType wear) {
		showItem(WearDetailView.build(this, wear));
	}

	@Override
	public void openCosmetics() {
		navigate("locker");
	}

	@Override
	public void openOwner() {
		// Does nothing for anyone but the owner. The page's callback reopens it, rebuilding it
		// with fresh data.
		if (StoreApi.isOwner()) showItem(OwnerView.build(this::openOwner));
	}

	@Override
	public void openLocker() {
		navigate("locker");
	}

	@Override
	public void rewardsChanged() {
		// The wallet is fetched off the FX thread. The top bar is refreshed even when the fetch
		// fails, showing the last cached values.
		Thread.ofVirtual().start(() -> {
			try {
				StoreApi.wallet();
			} catch (StoreApi.StoreError e) {
				LauncherLog.info("No wallet: " + e.getMessage());
			}
			Platform.runLater(this::walletChanged);
		});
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

	/** The bell: an update, and the team's questions about the player's reports. */
	@Override
	public void openNotifications(Node anchor) {
		// The list starts as "Loading..." and is replaced by one button per question, by "Nothing
		// new." when there are none, or by the error text.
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
		Node content = list;
		// update is read once, so the entry and its dialog use the same release even if a check
		// finishes meanwhile.
		UpdateService.Release release = update;
		if (release != null) {
			// A launcher update is labelled "Launcher"; any other release is labelled "New mod
			// build".
			Button entry = new Button((release.launcherNewer() ? "Launcher " : "New mod build ") + release.version()
					+ " is ready - update");
			entry.setId("update-entry");
			entry.getStyleClass().add("primary-button");
			entry.setOnAction(e -> {
				list.getScene().getWindow().hide();
				UpdateDialog.show(stage, release);
			});
			content = new VBox(8, entry, list);
		}
		Popover.show(anchor, content, Popover.Side.BELOW_RIGHT, 300);
	}

	// --- LaunchBar.Host --------------------------------------------------------------------

	/** A list of the profiles; the one picked becomes the one Play launches. */
	@Override
	public void openProfileSwitcher(Node anchor) {
		// The pick handlers must hide the popup that Popover.show returns, and it is created after
		// them. A one-element array lets the lambdas read it once it is filled.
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
		// With no profiles the list is empty, so the button offers to create one; both labels lead
		// to the library.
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
		// openProfile is consumed by the next library build, so this opens the current profile's
		// page; with no profile it opens the list.
		Instance now = currentProfile();
		openProfile = now == null ? null : now.id();
		navigate("library");
	}

	@Override
	public void play(Button button, ProgressBar progress, Label status) {
		// The button, progress and status passed in go unused; launch works on the bar's own
		// progress and status.
		Instance instance = currentProfile();
		if (instance == null) navigate("library");
		else launch(instance, null);
	}

	@Override
	public void relaunch() {
		// Acts on the last entry of the running list and does nothing while no game runs.
		List<RunningInstance> all = running();
		if (!all.isEmpty()) relaunch(all.getLast());
	}

	// --- HomePanels.RunningHost ------------------------------------------------------------

	/** Stops the game, then plays it again the same way once it has exited. */
	@Override
	public void relaunch(RunningInstance run) {
		// The new launch waits for the process to exit and reuses the run's profile and server
		// address. The launch comes back to the FX thread through runLater.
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
		// Chooses which run the running page shows, then builds that page.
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
		// Reloads the store on every call. Example: if the profile picked in this run has been
		// deleted, the profile with the newest lastLaunchedEpochMillis is used, if it still
		// exists; failing both, the store's last entry is used; with no profiles the result is
		// null. A null id matches nothing, so an empty pick or history just falls through.
		List<Instance> all = InstanceStore.loadAll();
		String picked = current == null ? null : current.id();
		String last = QuickLaunchStore.loadAll().stream()
				.max(Comparator.comparingLong(QuickLaunchStore.Entry::lastLaunchedEpochMillis))
				.map(QuickLaunchStore.Entry::instanceId).orElse(null);
		return all.stream().filter(i -> i.id().equals(picked)).findFirst()
				.or(() -> all.stream().filter(i -> i.id().equals(last)).findFirst())
				.orElse(all.isEmpty() ? null : all.get(all.size() - 1));
	}

	/**
	 * With no profile the bar gets no icon and prompts to create one in Profiles.
	 */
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

	// --- CosmeticsView.Host (the locker page) ----------------------------------------------

	@Override
	public LauncherTheme activeTheme() {
		return theme;
	}

	@Override
	public void openStore() {
		navigate("store");
	}

	/** Refreshes the token off the FX thread, then runs the action on it. */
	@Override
	public void withFreshSession(Consumer<MinecraftSession> action) {
		// fresh may refresh the token over the network, so it runs on a virtual thread. The action
		// runs on the FX thread only on success; a failure shows a sign-in error instead.
		Thread.ofVirtual().start(() -> {
			try {
				MinecraftSession fresh = AccountAuth.get().fresh();
				Platform.runLater(() -> action.accept(fresh));
			} catch (IOException e) {
				Platform.runLater(() -> ErrorDialog.show(stage, "Sign in again", e.getMessage(), null, null));
			}
		});
	}

	// --- CustomizeView.Host ----------------------------------------------------------------

	@Override
	public Window window() {
		return stage;
	}

	@Override
	public boolean plus() {
		return StoreApi.isPlusCached();
	}

	@Override
	public void openPlus() {
		StoreView.showPlusTab();
		navigate("store");
	}

	/** The theme tab: the accent colour, applied live and saved. */
	@Override
	public Node themeEditor() {
		VBox card = SettingsUi.card("Accent");
		ColorPicker picker = new ColorPicker(accent());
		picker.setOnAction(e -> {
			Color c = picker.getValue();
			// Each channel is scaled to 0-255 and rounded, with alpha forced to 0xFF. For example,
			// Color(1.0, 0.5, 0.0) gives 255, 128 (127.5 rounds up) and 0, which is 0xFFFF8000. A
			// saved accent is never 0, the value start treats as no accent.
			int argb = 0xFF000000 | ((int) Math.round(c.getRed() * 255) << 16)
					| ((int) Math.round(c.getGreen() * 255) << 8) | (int) Math.round(c.getBlue() * 255);
			theme = LauncherTheme.DEFAULT.withAccent(argb);
			// Resetting the root's inline style re-derives the theme tokens, so every page takes
			// the new accent at once without a rebuild.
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
		// Unpacks the red, green and blue bytes of the theme's start accent; its alpha is dropped,
		// so the returned colour is opaque.
		int a = theme.accentStart();
		return Color.rgb((a >> 16) & 0xFF, (a >> 8) & 0xFF, a & 0xFF);
	}

	// --- BackdropPicker.Host ---------------------------------------------------------------

	@Override
	public String current() {
		// Returns the backdrop id saved in the settings.
		return LauncherSettings.get().backdrop;
	}

	@Override
	public void pick(String sceneId) {
		saveBackdrop(s -> s.backdrop = sceneId);
	}

	/** The player's own picture, a Plus perk. */
	@Override
	public void custom() {
		// Players without Plus are sent to the Plus tab instead of the file chooser. A cancelled
		// chooser returns null, and nothing is saved.
		if (!plus()) {
			openPlus();
			return;
		}
		FileChooser chooser = new FileChooser();
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Pictures", "*.png", "*.jpg", "*.jpeg"));
		File picked = chooser.showOpenDialog(stage);
		if (picked != null) saveBackdrop(s -> {
			s.backdrop = "custom";
			s.backdropFile = picked.getAbsolutePath();
		});
	}

	@Override
	public double glassDarkness() {
		return LauncherSettings.get().glassDarkness;
	}

	@Override
	public void setGlassDarkness(double v) {
		saveBackdrop(s -> s.glassDarkness = v);
	}

	@Override
	public double customBlur() {
		return LauncherSettings.get().customBlur;
	}

	@Override
	public double customDim() {
		return LauncherSettings.get().customDim;
	}

	@Override
	public void setCustom(double blur, double dim) {
		saveBackdrop(s -> {
			s.customBlur = blur;
			s.customDim = dim;
		});
	}

	private void saveBackdrop(Consumer<LauncherSettings.Data> change) {
		// Reads the settings, applies the change, saves and repaints, so each backdrop control
		// writes the settings once per change.
		LauncherSettings.Data settings = LauncherSettings.get();
		change.accept(settings);
		LauncherSettings.save(settings);
		showBackdrop(settings);
	}

	/** The saved backdrop: a scene, or the player's picture while it's there; then the glass over it. */
	private static void showBackdrop(LauncherSettings.Data settings) {
		// A file counts only when the backdrop is "custom", a path is saved, and the file is a
		// regular file now. If that picture has been moved or deleted, the "space" scene is shown
		// with no file.
		Path file = "custom".equals(settings.backdrop) && settings.backdropFile != null
				? Path.of(settings.backdropFile) : null;
		boolean custom = file != null && Files.isRegularFile(file);
		String scene = custom || !"custom".equals(settings.backdrop) ? settings.backdrop : "space";
		Backdrop.current().show(scene, custom ? file : null, settings.customBlur, settings.customDim, true);
		// The darkness setting maps linearly onto the glass alpha: 0 gives 0.15, 0.5 gives 0.5 and
		// 1 gives 0.85.
		Backdrop.current().setGlassAlpha(0.15 + 0.7 * settings.glassDarkness);
	}
}
