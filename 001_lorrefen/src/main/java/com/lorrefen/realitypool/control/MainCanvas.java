/*
 * Runs the game from one full-screen canvas. A thread started by initialize loops, calling
 * updateState and then repaint about every 10 ms; paint draws into an off-screen image and copies
 * it to the screen. The static byte state selects the phase (0 splash, 1 menu, 2 play, 9 loading
 * overlay), and mode selects whether PoolGame or GameScreen receives updates, keys and rendering
 * during play. At the start of each update, handleCommands reads the action that Menu recorded,
 * then builds menus, changes settings, saves the record store or queues a game start through
 * showOverlay.
 */
package com.lorrefen.realitypool.control;

import com.lorrefen.realitypool.SoundPlayer;
import com.lorrefen.realitypool.logics.GameScreen;
import com.lorrefen.realitypool.logics.PoolGame;
import com.lorrefen.realitypool.smartmenu.LoadingScreen;
import com.lorrefen.realitypool.smartmenu.Menu;
import com.lorrefen.realitypool.smartmenu.MenuElement;
import com.lorrefen.realitypool.smartmenu.MenuItem;
import com.lorrefen.realitypool.smartmenu.TextInput;
import com.lorrefen.utility.FixedMath;
import com.lorrefen.utility.ResourceCache;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
	private static final int PROFILE_ITEM_INDEX;
	private static final int TIMEOUT_MS = 2000;
	private static final String[] fontFiles;
	/**
	 * Read by paint, the key handlers and updateState; among those switches only 0, 1, 2 and 9
	 * lead to any work.
	 */
	private static byte state;
	/**
	 * Written by showOverlay and loadResource so the state before the overlay is kept;
	 * loadResource restores state from it.
	 */
	private static byte previousState;
	public static boolean running = false;
	private Thread thread = null;
	private byte splashIndex;
	private static RealityPoolMIDlet midlet;
	private long startTime;
	private static PoolGame poolGame;
	private static GameScreen gameScreen;
	/**
	 * 0 routes play to PoolGame and 1 to GameScreen; handleCommands sets it before the overlay
	 * that creates the object.
	 */
	private static byte mode;
	private static boolean paused;
	/**
	 * Stays -1 until showOverlay sets it, so state 9 does no game setup before then.
	 */
	private static int pendingState;
	private Image buffer;
	private static int width;
	private static int height;
	public static MainCanvas instance;
	private static LoadingScreen loadingScreen;
	private static boolean firstRun;
	private static String currentLabel;
	/**
	 * Copy of setting 8 taken when the profile menu opens; a flags 1, kind 15 action writes it
	 * back.
	 */
	private byte savedCharacter;
	/**
	 * Set for the length of one paint so that a paint call made while another is in progress
	 * returns at once.
	 */
	private boolean painting;
	/**
	 * Same guard for updateState; run clears it again if an update throws.
	 */
	private boolean updating;

	public MainCanvas(RealityPoolMIDlet owner) {
		instance = this;
		this.setFullScreenMode(true);
		midlet = owner;
		mode = 0;
		pendingState = -1;
	}

	private void loadMenuData() {
		try {
			// A failed menu load is ignored, and startup continues.
			Menu.load(this);
		} catch (IOException e) {
			;
		}
	}

	/**
	 * allocateItems must match the number of addItem calls. That is 6 normally and 5 on a first
	 * run, where item 11 is left out.
	 */
	private static void buildProfileMenu() {
		Menu menu = Menu.getMenu(15);
		if (firstRun) {
			menu.allocateItems(5);
		} else {
			menu.allocateItems(6);
		}

		menu.addItem(new MenuItem(33, (byte)-1, (byte)0, (byte)0, (byte)50, false, -1, -1, (byte)-1));
		MenuItem hiddenItem;
		(hiddenItem = new MenuItem(28, (byte)-1, (byte)1, (byte)0, (byte)50, true, -1, -1, (byte)-1)).setVisible(false);
		menu.addItem(hiddenItem);
		TextInput textInput = new TextInput(0, 0, Menu.getLastWidth(), 17);
		menu.addItem(textInput);
		if (firstRun) {
			textInput.setText(Menu.languageStrings[40]);
		} else {
			textInput.setText(Menu.getName());
		}

		menu.addItem(new MenuItem(29, (byte)-1, (byte)1, (byte)1, (byte)50, true, -1, -1, (byte)-1, new int[]{30, 31}, 8));
		if (!firstRun) {
			menu.addItem(new MenuItem(11, (byte)-1, (byte)2, (byte)3, (byte)1, false, -1, -1, (byte)-1));
		}

		menu.addItem(new MenuItem(32, (byte)-1, (byte)2, (byte)5, (byte)100, false, -1, -1, (byte)-1));
		if (firstRun) {
			// The second count is one lower on a first run, where the item 11 entry is left out.
			menu.setCounts(3, 1);
		} else {
			menu.setCounts(3, 2);
		}

		// Layout is computed after every item is added and before switchMenu shows the menu;
		// buildSettingsMenu ends with the same sequence.
		menu.computeScroll();
		menu.measureHeader();
		menu.measureFooter();
		menu.computeHeight();
		menu.resetScroll();
		Menu.switchMenu(15);
	}

	private static void buildSettingsMenu() {
		Menu menu = Menu.getMenu(4);
		boolean unlocked;
		// Setting 2 rises by one each time PoolGame reports event 0, stopping at 3. Once it
		// reaches 3 the entry for item 43 is built with 5 instead of 6 as its fourth argument.
		if (Menu.getSetting(2) == 3) {
			unlocked = true;
		} else {
			unlocked = false;
		}

		menu.allocateItems(6);
		menu.addItem(new MenuItem(-1, (byte)0, (byte)0, (byte)0, (byte)50, false, -1, -1, (byte)-1));
		String label;
		// Same choice between strings 44 and 40 as getLabelText, with string 6 put in front.
		if (Menu.getSetting(8) == 0) {
			label = Menu.languageStrings[6] + Menu.languageStrings[44];
		} else {
			label = Menu.languageStrings[6] + Menu.languageStrings[40];
		}

		menu.addItem(new MenuItem(label, (byte)-1, (byte)1, (byte)2, (byte)50, true, -1, -1, (byte)13));
		menu.addItem(new MenuItem(7, (byte)-1, (byte)1, (byte)5, (byte)50, true, -1, -1, (byte)-1));
		if (unlocked) {
			menu.addItem(new MenuItem(43, (byte)-1, (byte)1, (byte)5, (byte)50, true, -1, -1, (byte)-1));
		} else {
			menu.addItem(new MenuItem(43, (byte)-1, (byte)1, (byte)6, (byte)50, true, -1, -1, (byte)-1));
		}

		menu.addItem(new MenuItem(11, (byte)-1, (byte)2, (byte)3, (byte)1, false, -1, -1, (byte)-1));
		menu.addItem(new MenuItem(21, (byte)-1, (byte)2, (byte)4, (byte)100, false, -1, -1, (byte)-1));
		menu.setCounts(3, 2);
		menu.computeScroll();
		menu.measureHeader();
		menu.measureFooter();
		menu.computeHeight();
		menu.resetScroll();
		Menu.switchMenu(4);
	}

	public final void initialize() {
		running = false;
		width = this.getWidth();
		height = this.getHeight();
		// Every frame is drawn into this full-screen image first.
		this.buffer = Image.createImage(width, height);
		loadResource("/datamenu");
		Menu.loadRecordStore("christmaspool");
		Menu.loadIcons();
		FixedMath.init(fontFiles);
		// The language index comes from setting 5, so the record store must be loaded before this
		// call.
		Menu.loadLanguage(Menu.getSetting(5), "/datalang");
		state = 0;
		this.loadMenuData();
		SoundPlayer.loadSounds();
		loadingScreen = new LoadingScreen(width, height, 0);
		this.thread = new Thread(this);
		// Must be true before the thread starts, or run's loop would exit at once.
		running = true;
		this.startTime = System.currentTimeMillis();
		this.thread.start();
		ResourceCache.loadProgress = 0;
	}

	/**
	 * The run loop sees both fields cleared and ends after its current pass.
	 */
	public final void stop() {
		running = false;
		this.thread = null;
	}

	public final void paint(Graphics g) {
		if (!this.painting) {
			this.painting = true;

			// Exceptions are swallowed so the painting flag is always reset. A frame that throws
			// skips the copy to the screen.
			try {
				Graphics offscreen = this.buffer.getGraphics();
				switch(state) {
				case 0:
					Menu.paintCurrentBackdrop(offscreen);
					break;
				case 1:
					Menu.paintCurrentBackdrop(offscreen);
					drawSelectionBar(offscreen, Menu.getSelectedX(), Menu.getSelectedY(), Menu.getSelectedItemHeight());
					Menu.paintCurrent(offscreen);
					break;
				case 2:
					switch(mode) {
					case 0:
						poolGame.render(offscreen);
						break;
					case 1:
						gameScreen.render(offscreen);
					}
					break;
				// State 9 draws only the loading screen. States 3 to 8 draw nothing, so the last
				// buffer contents are shown again.
				case 9:
					loadingScreen.paint(offscreen);
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				}

				g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			} catch (Throwable t) {
				;
			}

			this.painting = false;
		}
	}

	/**
	 * Draws nothing when there is no current item or its mode is 0; otherwise fills a bar as wide
	 * as the last menu width.
	 */
	private static void drawSelectionBar(Graphics g, int x, int y, int itemHeight) {
		MenuElement current;
		if ((current = Menu.getCurrentItem()) == null) {
			return;
		}

		if (current.getMode() == 0) {
			return;
		}

		g.setColor(5538738);
		g.fillRect(x, y, Menu.getLastWidth(), itemHeight);
	}

	protected final void keyPressed(int keyCode) {
		try {
			switch(state) {
			case 1:
				Menu.dispatchKey(keyCode);
				break;
			case 2:
				switch(mode) {
				case 0:
					poolGame.handleInput(keyCode, 0);
					short menuEvent;
					// One event is polled after each key. Event 12 returns to menu 3, event 7
					// opens menu 14, and event 0 raises setting 2 (at most to 3), saves, and
					// returns to menu 3.
					if ((menuEvent = poolGame.consumeInput()) == 12) {
						ResourceCache.loadProgress = 0;
						setState((byte)1);
						Menu.switchMenu(3);
					} else if (menuEvent == 7) {
						setState((byte)1);
						Menu.switchMenu(14);
					} else if (menuEvent == 0) {
						if (Menu.getSetting(2) != 3) {
							Menu.adjustSetting(2, 1);
							Menu.saveRecordStore("christmaspool");
						}

						ResourceCache.loadProgress = 0;
						setState((byte)1);
						Menu.switchMenu(3);
					}
					break;
				case 1:
					gameScreen.onKeyPressed(keyCode, 0);
					short gameEvent;
					if ((gameEvent = gameScreen.pollPendingEvent()) == 7) {
						setState((byte)1);
						Menu.switchMenu(14);
					} else if (gameEvent == 0 || gameEvent == 12) {
						ResourceCache.loadProgress = 0;
						mode = 0;
						setState((byte)1);
						Menu.switchMenu(3);
					}
				}
			case 0:
			}
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Branches on the action flags (1, 2 or 16, 32) and then on the action kind. Within the 2/16
	 * branch each block tests one kind value, so at most one block runs per action. resetAction at
	 * the end stops the next update from handling the same action again.
	 */
	public final void handleCommands() {
		int flags;
		switch(flags = Menu.getActionFlags()) {
		case 1:
			switch(Menu.getActionKind()) {
			case 2:
				Menu.setSetting(0, (byte)0);
				this.showMainMenu();
				break;
			case 5:
				Menu.saveRecordStore("christmaspool");
				break;
			case 13:
				buildSettingsMenu();
				break;
			case 15:
				Menu.setSetting(8, this.savedCharacter);
				Menu.switchMenu(5);
			default:
				break;
			}
			break;
		case 2:
		case 16:
			byte kind;
			int index;
			if ((kind = Menu.getActionKind()) == 3) {
				if (Menu.getActionIndex() == 0) {
					buildSettingsMenu();
				}
			}

			if (kind == 2) {
				// Only flags 2 sets setting 0 to 2 and starts sound 4; flags 16 goes to the main
				// menu without changing it.
				if (flags == 2) {
					Menu.setSetting(0, (byte)2);
					SoundPlayer.play(4);
				}

				this.showMainMenu();
			}

			// Indexes outside languageCodes are ignored, so no language is loaded for them.
			if (kind == 9 && (index = Menu.getActionIndex()) < Menu.languageCodes.length) {
				Menu.setSetting(5, (byte)index);
				Menu.loadLanguage(index, "/datalang");
				Menu.updateAll();
			}

			if (kind == 8 && Menu.getActionIndex() == 2) {
				exitGame();
			}

			// Index 1 and index 2 start a game through overlay 9 (PoolGame and GameScreen
			// respectively). Index 0 only stores 1 in setting 4 and starts nothing.
			if (kind == 4) {
				if (Menu.getActionIndex() == 1) {
					mode = 0;
					Menu.setSetting(4, (byte)0);
					this.showOverlay(9);
				} else if (Menu.getActionIndex() == 0) {
					mode = 0;
					Menu.setSetting(4, (byte)1);
				} else if (Menu.getActionIndex() == 2) {
					mode = 1;
					this.showOverlay(9);
				}
			}

			// Copies index 0, 1 or 2 into setting 6; any other index leaves setting 6 unchanged.
			// The overlay is queued in every case.
			if (kind == 13) {
				switch(Menu.getActionIndex()) {
				case 0:
					Menu.setSetting(6, (byte)0);
					break;
				case 1:
					Menu.setSetting(6, (byte)1);
					break;
				case 2:
					Menu.setSetting(6, (byte)2);
				}

				this.showOverlay(9);
			}

			if (kind == 14 && Menu.getActionIndex() == 0) {
				setState((byte)2);
			}

			String name;
			// The name is saved only for flags 2, not 16. A first run goes straight to menu 3
			// instead of menu 5.
			if (kind == 15 && Menu.getActionFlags() == 2 && (name = Menu.getMenu(15).getItem(1).getText()) != null) {
				Menu.setName(name);
				Menu.saveRecordStore("christmaspool");
				if (firstRun) {
					Menu.switchMenu(3);
				} else {
					Menu.switchMenu(5);
				}
			}

			// Clearing firstRun makes buildProfileMenu add all six items and prefill the stored
			// name.
			if (kind == 5 && Menu.getActionIndex() == PROFILE_ITEM_INDEX) {
				firstRun = false;
				this.savedCharacter = Menu.getSetting(8);
				buildProfileMenu();
			}

			if (kind == 16 && Menu.getActionIndex() == 2) {
				Menu.switchMenu(3);
			}
			break;
		case 32:
			// Item 0 of menu kind 5 either plays sound 4 or stops all sounds, depending on whether
			// setting 0 is 2.
			if (Menu.getActionKind() == 5) {
				switch(Menu.getActionIndex()) {
				case 0:
					if (Menu.getSetting(0) == 2) {
						SoundPlayer.play(4);
					} else {
						SoundPlayer.stopAll();
					}
				}
			}
		}

		Menu.resetAction();
	}

	/**
	 * Saves before unloading data and stopping sounds, then asks the MIDlet to end.
	 */
	private static void exitGame() {
		Menu.saveRecordStore("christmaspool");
		ResourceCache.unload("/datamenu");
		SoundPlayer.stopAll();
		midlet.destroyApp(false);
	}

	/**
	 * With no stored records the player is treated as new and taken to the profile menu first.
	 */
	private void showMainMenu() {
		if (Menu.hasRecords()) {
			Menu.switchMenu(3);
		} else {
			firstRun = true;
			buildProfileMenu();
		}
	}

	protected final void keyReleased(int keyCode) {
		switch(state) {
		case 0:
			return;
		case 1:
		default:
			break;
		case 2:
			switch(mode) {
			case 0:
				poolGame.moveCue(keyCode, 0);
				return;
			case 1:
				gameScreen.onKeyReleased(keyCode, 0);
			}
		}

	}

	/**
	 * While paused, the loop only sleeps in 50 ms steps. hideNotify clears the thread field, which
	 * ends this loop, and showNotify starts a new one.
	 */
	public final void run() {
		while(running && this.thread != null) {
			try {
				if (paused)
					Thread.sleep(50L);
				else {
					this.updateState();
					this.repaint(0, 0, width, height);
					Thread.sleep(10L);
				}
			} catch (Throwable t) {
				// An update that failed part way must not block the ones after it.
				this.updating = false;
			}
		}
	}

	/**
	 * Sound 4 resumes only on a change from play (2) to menu (1) with setting 0 at 2; every other
	 * change, including 1 to 2, stops all sounds. showOverlay and loadResource write state
	 * directly and skip this.
	 */
	public static final void setState(byte newState) {
		byte oldState = state;
		state = newState;
		if (oldState == 2 && state == 1) {
			if (Menu.getSetting(0) == 2) {
				SoundPlayer.play(4);
			}
		} else {
			SoundPlayer.stopAll();
		}
	}

	private void updateState() {
		if (!this.updating) {
			this.updating = true;
			if (Menu.getActionFlags() != -1) {
				this.handleCommands();
			}

			switch(state) {
			case 0:
				// splash screens advance every TIMEOUT_MS, then the menu is shown
				// With TIMEOUT_MS 2000, menu 1 is shown after 2000 ms. After 4000 ms, icons 1 and
				// 2 are dropped and menu 2 opens in state 1.
				if (System.currentTimeMillis() - this.startTime >= TIMEOUT_MS * (this.splashIndex + 1)) {
					if (this.splashIndex < 1) {
						Menu.switchMenu(++this.splashIndex);
						Menu.refreshAnimation();
						break;
					}

					Menu.icons[1] = null;
					Menu.icons[2] = null;
					setState((byte)1);
					Menu.switchMenu(2);
				}

				Menu.refreshAnimation();
				break;
			case 1:
				Menu.refreshAnimation();
				break;
			case 2:
				switch(mode) {
				case 0:
					poolGame.update();
					break;
				case 1:
					gameScreen.update();
				}
				break;
			// initGameLogic moves state to 2, so the game object is created only once per overlay.
			case 9:
				loadingScreen.pause();
				switch(pendingState) {
				case 9:
					initGameLogic();
				}
			default:
				break;
			}
			this.updating = false;
		}
	}

	/**
	 * Returns the same string initGameLogic passes to PoolGame.
	 */
	public static final String getLabelText() {
		if (Menu.getSetting(8) == 0) {
			return Menu.languageStrings[44];
		} else {
			return Menu.languageStrings[40];
		}
	}

	/**
	 * Creates a new game object on each start, replacing any earlier one. setState(2) then stops
	 * all sounds, because the old state is 9.
	 */
	private static void initGameLogic() {
		if (Menu.getSetting(8) == 0) {
			currentLabel = Menu.languageStrings[44];
		} else {
			currentLabel = Menu.languageStrings[40];
		}

		switch(mode) {
		case 0:
			poolGame = new PoolGame(currentLabel);
			break;
		case 1:
			gameScreen = new GameScreen();
		}

		setState((byte)2);
	}

	/**
	 * Only menus take repeated keys; play ignores them.
	 */
	protected final void keyRepeated(int keyCode) {
		switch(state) {
		case 1:
			Menu.dispatchKey(keyCode);
		default:
		}
	}

	protected final void hideNotify() {
		paused = true;
		this.thread = null;
		super.hideNotify();
	}

	/**
	 * A new thread starts only if none exists and stop has not cleared running.
	 */
	protected final void showNotify() {
		if (this.thread == null && running) {
			this.thread = new Thread(this);
			this.thread.start();
		}

		paused = false;
		super.showNotify();
	}

	/**
	 * Vibrates only when setting 1 is 1.
	 */
	public static final void vibrate(int duration) {
		if (Menu.getSetting(1) == 1) {
			Display.getDisplay(midlet).vibrate(duration);
		}
	}

	/**
	 * Keeps previousState from being overwritten with 9 when an overlay is requested while one is
	 * already showing.
	 */
	public final void showOverlay(int overlayState) {
		if (state != 9) {
			previousState = state;
		}

		pendingState = overlayState;
		state = 9;
	}

	/**
	 * State is 9 only while the load call runs, then set back to the value saved before it.
	 */
	public static final void loadResource(String name) {
		previousState = state;
		state = 9;
		ResourceCache.loadProgress = 0;
		ResourceCache.loadResource(name);
		state = previousState;
		System.out.println("name=" + name + " loaded");
	}

	static {
		// The profile menu opens when an action of kind 5 has this index.
		PROFILE_ITEM_INDEX = 3;
		fontFiles = new String[]{"font1.png", "font2.png", "font3.png"};
		running = false;
	}
}
