/*
 * Runs the full-screen canvas as a state machine (logo, menu, game, transition) kept in static
 * fields shared by the render thread and the key callbacks. initialize loads data, settings,
 * images, fonts, language and sounds, then starts a thread that calls updateFrame and repaints
 * with a 10 ms sleep between frames. updateFrame handles any pending menu action first, then
 * advances the logo timer, menu, game logic or transition; paint draws that state into an
 * off-screen buffer and copies it out. Keys go to the menu or game logic, whose result codes
 * return to a menu; setPendingState starts a transition whose next frame builds the game logic.
 */
package com.lorrefen.realitypool.control;

import com.nokia.mid.ui.FullCanvas;
import com.lorrefen.realitypool.SoundManager;
import com.lorrefen.realitypool.logics.LevelLogic;
import com.lorrefen.realitypool.logics.PoolGameLogic;
import com.lorrefen.realitypool.smartmenu.ListMenuItem;
import com.lorrefen.realitypool.smartmenu.MenuItem;
import com.lorrefen.realitypool.smartmenu.MenuElement;
import com.lorrefen.realitypool.smartmenu.MenuScreen;
import com.lorrefen.realitypool.smartmenu.SmartMenu;
import com.lorrefen.utility.FontLoader;
import com.lorrefen.utility.ResourceLoader;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RealityPoolCanvas extends FullCanvas implements Runnable
{
	/**
	 * Length of each logo page: page n ends once elapsed time reaches INTERVAL_MS * (n + 1).
	 */
	private static final int INTERVAL_MS = 2000;
	private static final String fontFiles[] = {"font1.png", "font2.png", "font3.png"};
	private Thread thread = null;
	/**
	 * Number of logo pages already advanced past: 0 on the first page, 1 on the second, after
	 * which the menu opens.
	 */
	private byte retries;
	private static RealityPoolMIDlet midlet;
	private long startTime;
	// canvas states
	private static final byte STATE_LOGO = 0;
	private static final byte STATE_MENU = 1;
	private static final byte STATE_GAME = 2;
	/**
	 * This is also the only value passed to setPendingState here, which is what makes updateFrame
	 * call createLogic.
	 */
	private static final byte STATE_TRANSITION = 9;
	private static byte state;
	private static byte previousState;
	private static final int MODE_MAIN = 0;
	private static final int MODE_ALT = 1;
	private static LevelLogic mainLogic;
	private static PoolGameLogic altLogic;
	/**
	 * Chooses which logic object paint, update and keys use: MODE_MAIN uses mainLogic, MODE_ALT
	 * uses altLogic.
	 */
	private static byte mode;
	/**
	 * Set by hideNotify and cleared by showNotify; while set, the run loop idles with sound
	 * stopped.
	 */
	private static boolean paused;
	/**
	 * -1 until setPendingState is called; updateFrame creates the game logic while this equals
	 * STATE_TRANSITION.
	 */
	private static int pendingState;
	private Image buffer;
	private static int width;
	private static int height;
	public static RealityPoolCanvas instance;
	public static boolean running = false;
	private static MenuScreen screen;
	/**
	 * True when the main menu is built in its first-run form with five items instead of six.
	 */
	private static boolean shortMenu;
	private static String dataPath;
	/**
	 * Copy of setting 8 taken before the full main menu opens, written back when action kind 15
	 * arrives with flags 1.
	 */
	private byte savedValue;
	/**
	 * Re-entry guards: a paint or update that starts while the same method is still running
	 * returns at once.
	 */
	private boolean painting, updating;

	public RealityPoolCanvas(RealityPoolMIDlet midlet)
	{
		instance = this;
		this.setFullScreenMode(true);
		RealityPoolCanvas.midlet = midlet;
		mode = MODE_MAIN;
		pendingState = -1;
		RealityPoolCanvas.width = this.getWidth();
		RealityPoolCanvas.height = this.getHeight();
		// The buffer is sized once here and paint never resizes it.
		this.buffer = Image.createImage(width, height);
	}

	private void layoutMenu()
	{
		try
		{
			// An IOException while loading menus is ignored and startup carries on.
			SmartMenu.loadMenus(width, height);
		}
		catch (IOException e)
		{
		}
	}

	private static void buildMainMenu()
	{
		// With shortMenu set, menu 15 gets 5 items, no item 11, strings[40] in the list and one
		// item in the second class group; otherwise 6 items and the profile name.
		SmartMenu menu = SmartMenu.getMenu(15);
		if (shortMenu)
		{
			menu.allocateItems(5);
		}
		else
		{
			menu.allocateItems(6);
		}
		menu.addItem(new MenuItem(33, (byte) -1, (byte) 0, (byte) 0, (byte) 50, false, -1, -1, (byte) -1));
		MenuItem item = new MenuItem(28, (byte) -1, (byte) 1, (byte) 0, (byte) 50, true, -1, -1, (byte) -1);
		item.setVisible(false);
		menu.addItem(item);
		final ListMenuItem list = new ListMenuItem(0, 0, SmartMenu.getCurrentWidth(), 17);
		menu.addItem(list);
		if (shortMenu)
			list.setText(SmartMenu.strings[40]);
		else
			list.setText(SmartMenu.getProfileName());
		menu.addItem(new MenuItem(29, (byte) -1, (byte) 1, (byte) 1, (byte) 50, true, -1, -1, (byte) -1, new int[]{30, 31}, 8));
		if (!shortMenu)
			menu.addItem(new MenuItem(11, (byte) -1, (byte) 2, (byte) 3, (byte) 1, false, -1, -1, (byte) -1));
		menu.addItem(new MenuItem(32, (byte) -1, (byte) 2, (byte) 5, (byte) 100, false, -1, -1, (byte) -1));
		if (shortMenu)
			menu.classifyItems(3, 1);
		else
			menu.classifyItems(3, 2);
		// Layout passes run after all items are added and classified, before the menu is made
		// current.
		menu.computeScrollMetrics();
		menu.updateTitleHeight();
		menu.computeBottomHeight();
		menu.computeViewHeight();
		menu.reset();
		SmartMenu.setCurrentMenu(15);
	}

	private static void buildGameMenu()
	{
		final boolean acc;
		final SmartMenu menu = SmartMenu.getMenu(4);
		// acc is true once setting 2 equals 3, the value keyPressed stops incrementing at; it only
		// changes item 43's fourth argument (5 instead of 6).
		acc = SmartMenu.getSetting(2) == 3;
		int noOfItems = 6;
		menu.allocateItems(noOfItems);
		menu.addItem(new MenuItem(-1, (byte) 0, (byte) 0, (byte) 0, (byte) 50, false, -1, -1, (byte) -1));
		String profile;
		// The label ends with the same setting-8 string that createLogic uses as its data path.
		if (SmartMenu.getSetting(8) == 0)
			profile = SmartMenu.strings[6] + SmartMenu.strings[44];
		else
			profile = SmartMenu.strings[6] + SmartMenu.strings[40];
		menu.addItem(new MenuItem(profile, (byte) -1, (byte) 1, (byte) 2, (byte) 50, true, -1, -1, (byte) 13));
		menu.addItem(new MenuItem(7, (byte) -1, (byte) 1, (byte) 5, (byte) 50, true, -1, -1, (byte) -1));
		if (acc)
		{
			menu.addItem(new MenuItem(43, (byte) -1, (byte) 1, (byte) 5, (byte) 50, true, -1, -1, (byte) -1));
		}
		else
		{
			menu.addItem(new MenuItem(43, (byte) -1, (byte) 1, (byte) 6, (byte) 50, true, -1, -1, (byte) -1));
		}
		menu.addItem(new MenuItem(11, (byte) -1, (byte) 2, (byte) 3, (byte) 1, false, -1, -1, (byte) -1));
		menu.addItem(new MenuItem(21, (byte) -1, (byte) 2, (byte) 4, (byte) 100, false, -1, -1, (byte) -1));
		menu.classifyItems(3, 2);
		menu.computeScrollMetrics();
		menu.updateTitleHeight();
		menu.computeBottomHeight();
		menu.computeViewHeight();
		menu.reset();
		SmartMenu.setCurrentMenu(4);
	}

	public final void initialize()
	{
		running = false;
		// The thread does not exist yet, so the temporary STATE_TRANSITION set inside loadDataFile
		// is never seen by updateFrame.
		loadDataFile("/datamenu");
		SmartMenu.loadSettings("christmaspool");
		SmartMenu.loadImages();
		FontLoader.load(fontFiles);

		// The language index comes from setting 5, so settings must be loaded first.
		SmartMenu.loadLanguage(SmartMenu.getSetting(5), "/datalang");
		RealityPoolCanvas.state = STATE_LOGO;
		layoutMenu();
		SoundManager.loadAll();
		// The thread is started only after screen, running and startTime are set, since run and
		// updateFrame read them.
		this.thread = new Thread(this);
		RealityPoolCanvas.screen = new MenuScreen(RealityPoolCanvas.width, RealityPoolCanvas.height, 0);
		running = true;
		// The logo timer counts from this point, before the thread's first frame reads it.
		startTime = System.currentTimeMillis();
		this.thread.start();
		ResourceLoader.progress = 0;
	}

	public final void stopThread()
	{
		running = false;
	}

	public final void paint(Graphics g)
	{
		if (painting)
			return;
		painting = true;
		try
		{
			Graphics b = buffer.getGraphics();
			switch (state)
			{
				case STATE_LOGO:
					SmartMenu.paintCurrentBackground(b);
					break;
				case STATE_MENU:
					SmartMenu.paintCurrentBackground(b);
					fillHighlight(b, SmartMenu.getFocusX(), SmartMenu.getFocusY(), SmartMenu.getFocusItemHeight());
					SmartMenu.paintCurrent(b);
					break;
				case STATE_GAME:
					switch (RealityPoolCanvas.mode)
					{
						case MODE_MAIN:
							mainLogic.paint(b);
							break;
						case MODE_ALT:
							altLogic.render(b);
							break;
						default: // empty stub
							break;
					}
					break;
				case STATE_TRANSITION:
					screen.paint(b);
					break;
				default: // empty stub
					break;
			}
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		catch (Throwable r) // prevent crash!
		{
			// ignore
		}
		// Reached after any Throwable too, because the catch swallows it, so the guard cannot stay
		// set.
		painting = false;
	}

	private static void fillHighlight(Graphics g, int x, int y, int height)
	{
		// No highlight when nothing is focused or the focused item has focus mode 0; otherwise a
		// fixed-colour bar spans the whole menu width.
		MenuElement it = SmartMenu.getCurrentFocusedItem();
		if (it == null)
			return;
		if (it.getFocusMode() == 0)
			return;
		g.setColor(6503188);
		g.fillRect(x, y, SmartMenu.getCurrentWidth(), height);
	}

	/**
	 * In game the key goes to the active logic and its result is read at once: 12 or 0 return to
	 * menu 3, 7 opens menu 14, any other code keeps playing.
	 */
	protected final void keyPressed(int keyCode)
	{
		try
		{
			switch (state)
			{
				case STATE_LOGO:
					break;
				case STATE_MENU:
					SmartMenu.dispatchKey(keyCode);
					break;
				case STATE_GAME:
					switch (RealityPoolCanvas.mode)
					{
						case MODE_MAIN:
							short val;
							mainLogic.handleKeyPressed(keyCode, 0);
							val = mainLogic.getResult();
							if (val == 12)
							{
								ResourceLoader.progress = 0;
								setState(STATE_MENU);
								SmartMenu.setCurrentMenu(3);
							}
							else if (val == 7)
							{
								RealityPoolCanvas.setState(STATE_MENU);
								SmartMenu.setCurrentMenu(14);
							}
							else if (val == 0)
							{
								// Result 0 also raises setting 2 by one and saves it, unless it
								// already equals 3; buildGameMenu tests for 3.
								if (SmartMenu.getSetting(2) != 3)
								{
									SmartMenu.addSetting(2, 1);
									SmartMenu.saveSettings("christmaspool");
								}
								ResourceLoader.progress = 0;
								setState(STATE_MENU);
								SmartMenu.setCurrentMenu(3);
							}
							break;
						case MODE_ALT:
							altLogic.onKeyPressed(keyCode, 0);
							final short res = altLogic.consumeResult();
							if (res == 7)
							{
								RealityPoolCanvas.setState(STATE_MENU);
								SmartMenu.setCurrentMenu(14);
							}
							else if (res == 0 || res == 12)
							{
								// leaving
								ResourceLoader.progress = 0;
								// Leaving resets mode to MODE_MAIN; the 7 branch keeps MODE_ALT,
								// so action kind 14 from menu 14 resumes the same altLogic.
								mode = MODE_MAIN;
								setState(STATE_MENU);
								SmartMenu.setCurrentMenu(3);
							}
							break;
						default: // empty stub
							break;
					}
					break;
				case STATE_TRANSITION:
					break;
				default: // empty stub
					break;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Each kind test in the flags 2/16 group is a separate if, but kind is read once so at most
	 * one matches; the kind 15 test also rereads the flags.
	 */
	public final void processMenuAction()
	{
		String s;
		int i;
		int flags;
		byte kind;
		switch (flags = SmartMenu.getActionFlags())
		{
			case 1:
				switch (SmartMenu.getActionKind())
				{
					case 15:
						// Puts back setting 8 as saved when the full main menu was opened, undoing
						// changes made there.
						SmartMenu.setSetting(8, savedValue);
						SmartMenu.setCurrentMenu(5);
						break;
					case 2:
						SmartMenu.setSetting(0, (byte) 0);
						showFirstMenu();
						break;
					case 13:
						buildGameMenu();
						break;
					case 5:
						SmartMenu.saveSettings("christmaspool");
						break;
				}
				break;
			case 16:
			case 2:
				kind = SmartMenu.getActionKind();
				if (kind == 3 && SmartMenu.getActionParam() == 0)
				{
					buildGameMenu();
				}
				if (kind == 2)
				{
					// Only flags 2 turns sound on; flags 16 with kind 2 just shows the first menu.
					if (flags == 2)
					{
						SmartMenu.setSetting(0, (byte) 1);
						SoundManager.play(4);
					}
					showFirstMenu();
				}
				if (kind == 9)
				{
					i = SmartMenu.getActionParam();
					if (i < SmartMenu.languageCodes.length)
					{
						SmartMenu.setSetting(5, (byte) i);
						// obscure stays true only while the language loads and every menu
						// refreshes; an index outside languageCodes is ignored.
						MenuItem.obscure = true;
						SmartMenu.loadLanguage(i, "/datalang");
						SmartMenu.updateAll();
						MenuItem.obscure = false;
					}
				}
				if (kind == 8 && SmartMenu.getActionParam() == 2)
				{
					RealityPoolCanvas.exitApp();
				}
				// Params 1 and 2 start a game through a transition (main mode with setting 4 = 0,
				// or alt mode); param 0 only sets setting 4 to 1 and stays in the menu.
				if (kind == 4)
				{
					if (SmartMenu.getActionParam() == 1)
					{
						mode = MODE_MAIN;
						SmartMenu.setSetting(4, (byte) 0);
						setPendingState(STATE_TRANSITION);
					}
					else if (SmartMenu.getActionParam() == 0)
					{
						mode = MODE_MAIN;
						SmartMenu.setSetting(4, (byte) 1);
					}
					else if (SmartMenu.getActionParam() == 2)
					{
						mode = MODE_ALT;
						setPendingState(STATE_TRANSITION);
					}
				}
				// Params 0 to 2 are copied into setting 6; any param then starts a game in the
				// current mode.
				if (kind == 13)
				{
					switch (SmartMenu.getActionParam())
					{
						case 0:
							SmartMenu.setSetting(6, (byte) 0);
							break;
						case 1:
							SmartMenu.setSetting(6, (byte) 1);
							break;
						case 2:
							SmartMenu.setSetting(6, (byte) 2);
							break;
						default:
							break;
					}
					setPendingState(STATE_TRANSITION);
				}
				if (kind == 14
						&& SmartMenu.getActionParam() == 0)
				{
					this.setState(STATE_GAME);
				}
				// Selectable item 1 of menu 15 supplies the new profile name; a null text leaves
				// profile and menu unchanged.
				if (kind == 15
						&& SmartMenu.getActionFlags() == 2
						&& (s = SmartMenu.getMenu(15).getSelectableItem(1).getText()) != null)
				{
					SmartMenu.setProfileName(s);
					SmartMenu.saveSettings("christmaspool");
					if (RealityPoolCanvas.shortMenu)
						SmartMenu.setCurrentMenu(3);
					else
						SmartMenu.setCurrentMenu(5);
				}
				if (kind == 5
						&& SmartMenu.getActionParam() == 2)
				{
					RealityPoolCanvas.shortMenu = false;
					// Setting 8 is saved before the full main menu is shown, so kind 15 with flags
					// 1 can restore it.
					savedValue = SmartMenu.getSetting(8);
					buildMainMenu();
				}
				if (kind == 16
						&& SmartMenu.getActionParam() == 2)
				{
					SmartMenu.setCurrentMenu(3);
				}
				break;
			case 32:
				if (SmartMenu.getActionKind() == 5)
				{
					switch (SmartMenu.getActionParam())
					{
						case 0:
							// Follows the current sound setting: plays sound 4 when setting 0 is
							// 1, otherwise stops music.
							if (SmartMenu.getSetting(0) == 1)
								SoundManager.play(4);
							else
								SoundManager.stopMusic();
							break;
						default: // empty stub
							break;
					}
				}
				break;
			default: // empty stub
				break;
		}
		// clear the handled action
		SmartMenu.resetAction();
	}

	private static void exitApp()
	{
		// Settings are saved first; destroyApp then calls disposeCanvas, which also ends the run
		// loop through stopThread.
		SmartMenu.saveSettings("christmaspool");
		ResourceLoader.release("/datamenu");
		SoundManager.stopMusic();
		midlet.destroyApp(false);
	}

	private void showFirstMenu()
	{
		// With the language record flag set, menu 3 opens directly; otherwise the short first-run
		// form of menu 15 is built.
		if (SmartMenu.hasLanguageRecordFlag())
		{
			SmartMenu.setCurrentMenu(3);
		}
		else
		{
			RealityPoolCanvas.shortMenu = true;
			buildMainMenu();
		}
	}

	protected final void keyReleased(int keyCode)
	{
		switch (state)
		{
			case STATE_LOGO:
				break;
			case STATE_MENU:
				break;
			case STATE_GAME:
				switch (RealityPoolCanvas.mode)
				{
					case MODE_MAIN:
						mainLogic.handleKeyReleased(keyCode, 0);
						break;
					case MODE_ALT:
						altLogic.onKeyReleased(keyCode, 0);
						break;
					default: // empty stub
						break;
				}
				break;
			case STATE_TRANSITION:
				break;
			default: // empty stub
				break;
		}
	}

	/**
	 * running is checked each pass, so stopThread ends the loop after the current frame; every
	 * Throwable is swallowed so one bad frame does not end it.
	 */
	public final void run()
	{
		int frameCounter = 0;
		long now;
		while (running)
		{
			try
			{
				if (RealityPoolCanvas.paused)
				{
					// Clearing setting 0 turns the sound setting off, so sound stays off after
					// resume until setting 0 is set back to 1.
					SoundManager.stopAll();
					SmartMenu.setSetting(0, (byte) 0);
					Thread.sleep(50);
					continue;
				}
				now = System.currentTimeMillis();
				this.updateFrame();
				this.repaint(0, 0, RealityPoolCanvas.width, RealityPoolCanvas.height);
				Thread.sleep(10);
			}
			catch (Throwable r)
			{
			}
		}
	}

	/**
	 * The parameter named mode is a canvas state and shadows the mode field. Game to menu with
	 * setting 0 equal to 1 restarts sound 4, with it off leaves sound as is; any other change
	 * stops music.
	 */
	public static final void setState(byte mode)
	{
		byte prev = state;
		state = mode;
		if (prev == STATE_GAME && state == STATE_MENU)
		{
			if (SmartMenu.getSetting(0) == 1)
			{
				// reload
				SoundManager.play(4);
				return;
			}
		}
		else
		{
			SoundManager.stopMusic();
		}
	}

	private void updateFrame()
	{
		if (updating)
			return;
		try
		{
			updating = true;
			if (SmartMenu.getActionFlags() != -1)
			{
				processMenuAction();
			}
			switch (RealityPoolCanvas.state)
			{
				case STATE_LOGO:
					final long lnow = System.currentTimeMillis();
					// With INTERVAL_MS 2000: at 2000 ms, retries 0 moves to menu 1 and retries
					// becomes 1; at 4000 ms, images 1 and 2 are dropped and menu 2 opens in
					// STATE_MENU.
					if (lnow - startTime >= (INTERVAL_MS) * (retries + 1))
					{
						if (retries < 1)
						{
							SmartMenu.setCurrentMenu(++retries);
							SmartMenu.updateCurrent();
							// This break skips the second updateCurrent below, since the new page
							// was just updated.
							break;
						}
						else
						{
							SmartMenu.images[1] = null;
							SmartMenu.images[2] = null;
							setState(STATE_MENU);
							SmartMenu.setCurrentMenu(2);
						}
					}
					SmartMenu.updateCurrent();
					break;
				case STATE_MENU:
					SmartMenu.updateCurrent();
					break;
				case STATE_GAME:
					switch (RealityPoolCanvas.mode)
					{
						case MODE_MAIN:
							mainLogic.update();
							break;
						case MODE_ALT:
							altLogic.update();
							break;
						default: // empty stub
							break;
					}
					break;
				case STATE_TRANSITION:
					screen.update();
					// createLogic switches to STATE_GAME, so the logic is built once, on the first
					// transition frame; pendingState keeps its value afterwards.
					switch (RealityPoolCanvas.pendingState)
					{
						case STATE_TRANSITION:
							createLogic();
							break;
						default: // empty stub
							break;
					}
					break;
				default: // empty stub
					break;
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			updating = false;
		}
	}

	public static final String getFontName()
	{
		// Returns the same setting-8 string that createLogic uses as dataPath.
		if (SmartMenu.getSetting(8) == 0)
			return SmartMenu.strings[44];
		else
			return SmartMenu.strings[40];
	}

	private static void createLogic()
	{
		if (SmartMenu.getSetting(8) == 0)
			dataPath = SmartMenu.strings[44];
		else
			dataPath = SmartMenu.strings[40];
		switch (mode)
		{
			case MODE_MAIN:
				// Every entry into play builds a new logic object, replacing any earlier one.
				mainLogic = new LevelLogic(dataPath);
				break;
			case MODE_ALT:
				altLogic = new PoolGameLogic();
				break;
			default: // empty stub
				break;
		}
		RealityPoolCanvas.setState(STATE_GAME);
	}

	protected final void keyRepeated(int keyCode)
	{
		// Only menus get held-key repeats; the game logic receives presses and releases only.
		switch (state)
		{
			case STATE_LOGO:
				break;
			case STATE_MENU:
				SmartMenu.dispatchKey(keyCode);
				break;
			case STATE_GAME:
				break;
			case STATE_TRANSITION:
				break;
			default: // empty stub
				break;
		}
	}

	protected final void hideNotify()
	{
		paused = true;
		// Only altLogic gets a pause call; main-mode logic is left until showNotify.
		if (RealityPoolCanvas.state == STATE_GAME && RealityPoolCanvas.mode == MODE_ALT)
		{
			altLogic.onPause();
		}
		super.hideNotify();
	}

	protected final void showNotify()
	{
		paused = false;
		// Returning to the canvas during play always leaves the game for menu 14, the same menu
		// result 7 opens.
		if (state == STATE_GAME)
		{
			// force exit
			RealityPoolCanvas.setState(STATE_MENU);
			SmartMenu.setCurrentMenu(14);
		}
	}

	public final void setPendingState(final int pending)
	{
		// previousState is kept while already transitioning, so it still holds the state from
		// before the first transition.
		if (state != STATE_TRANSITION)
			previousState = state;
		RealityPoolCanvas.pendingState = pending;
		// state is set directly, not through setState, so music is not touched here.
		RealityPoolCanvas.state = STATE_TRANSITION;
	}

	public static final void loadDataFile(final String name)
	{
		// store state
		RealityPoolCanvas.previousState = state;
		RealityPoolCanvas.state = STATE_TRANSITION;
		ResourceLoader.progress = 0;
		// The load runs synchronously on the caller's thread; the earlier state is restored as
		// soon as it returns.
		ResourceLoader.load(name);
		// restore state
		RealityPoolCanvas.state = RealityPoolCanvas.previousState;
		System.out.println("name=" + name + " loaded");
	}
}
