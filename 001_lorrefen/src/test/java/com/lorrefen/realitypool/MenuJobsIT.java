/*
 * Walks the menus as a user does, from start-up to exit, checking both what is drawn and what the
 * game keeps. Each test begins with Phone.firstRun, which gives an empty in-memory record store.
 * Phone.nextRun reuses that store, so a test that closes and restarts checks what survives between
 * runs. Record 1 holds the settings by index and record 2 the name and character.
 */
package com.lorrefen.realitypool;

import static com.lorrefen.realitypool.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, sound prompt, profile, menus, options, language, About, what is kept between runs and exit, played as a user plays them. */
public class MenuJobsIT {
	/**
	 * The state value that the Mobile Media API's Player.getState gives for a started player.
	 */
	private static final int STARTED = 400;
	private Phone phone;

	@After
	public void close() throws Exception {
		if (phone != null) {
			phone.close();
		}
	}

	private int jingle() {
		// The fifth SoundPlayer player, the one these tests treat as the jingle.
		return (Integer) phone.call(((Object[]) phone.get("SoundPlayer", "players"))[4], "getState");
	}

	@Test
	public void startShowsBothSplashScreensThenTheSoundPrompt() throws Exception {
		long start = System.currentTimeMillis();
		phone = Phone.firstRun();
		assertEquals(0, phone.menu());
		// The centre pixel of the 240x320 screen tells the two splash screens apart by their
		// colours.
		waitFor("the splash screen", () -> phone.pixel(120, 160) == 0x0e4d2a);
		waitFor("the second splash screen", () -> phone.menu() == 1 && phone.pixel(120, 160) == 0x12355e);
		waitFor("the sound prompt", () -> phone.menu() == 2);
		// Both splash screens together take at least 4 s before the prompt appears.
		assertTrue(System.currentTimeMillis() - start >= 4000);
		assertEquals(1, phone.state());
	}

	@Test
	public void yesTurnsSoundOnWithTheJingleAndAFirstRunAsksForTheName() throws Exception {
		phone = Phone.firstRun();
		waitFor("the sound prompt", () -> phone.menu() == 2);
		// Right soft answers yes: setting 0 goes to 2, which the options test calls effects and
		// music, and the jingle starts.
		phone.key(RIGHT_SOFT);
		waitFor("the name screen", () -> phone.menu() == 15);
		assertEquals(2, phone.setting(0));
		assertEquals(STARTED, jingle());
	}

	@Test
	public void noTurnsSoundOffAndALaterRunOpensTheMainMenu() throws Exception {
		phone = Phone.firstRun();
		phone.toMainMenu();
		phone.close();
		// The kept store holds the name from the first run, so No goes straight to the main menu;
		// the sound prompt is still asked.
		phone = Phone.nextRun();
		waitFor("the sound prompt", () -> phone.menu() == 2);
		phone.key(LEFT_SOFT);
		waitFor("the main menu", () -> phone.menu() == 3);
		assertEquals(0, phone.setting(0));
		assertNotEquals(STARTED, jingle());
	}

	@Test
	public void profileTakesATypedNameAndCharacterButNoEmptyName() throws Exception {
		phone = Phone.firstRun();
		waitFor("the sound prompt", () -> phone.menu() == 2);
		phone.key(LEFT_SOFT);
		waitFor("the name screen", () -> phone.menu() == 15);
		// Four clears empty the offered name, so right soft stays on the name screen.
		phone.key(CLEAR, CLEAR, CLEAR, CLEAR, RIGHT_SOFT);
		assertEquals("an empty name is not taken", 15, phone.menu());
		// With multi-tap, '2' gives a and '6', '6' give m then n. The 1.1 s pause closes that
		// letter, so the next '6', '6' make a new n: ann.
		phone.key('2', '6', '6');
		Thread.sleep(1100);
		phone.key('6', '6', DOWN, FIRE, RIGHT_SOFT);
		waitFor("the main menu", () -> phone.menu() == 3);
		assertEquals("ann", phone.call("Menu", "getName"));
		assertEquals(1, phone.setting(8));
		assertEquals("ann,1", new String(record(2)));

		// From the main menu: Options, then its fourth entry, the name screen.
		phone.key(DOWN, FIRE, DOWN, DOWN, DOWN, FIRE);
		waitFor("the name screen from Options", () -> phone.menu() == 15);
		phone.key(DOWN, FIRE);
		assertEquals(0, phone.setting(8));
		// Leaving with back undoes the character change made on this screen.
		phone.key(LEFT_SOFT);
		waitFor("Options again", () -> phone.menu() == 5);
		assertEquals("Back restores the earlier character", 1, phone.setting(8));
	}

	@Test
	public void menusMoveSelectGoBackAndScrollWithTheirArrows() throws Exception {
		phone = Phone.firstRun();
		phone.toMainMenu();
		assertEquals(Arrays.asList("Main menu", "Play", "Options", "Help", "About", "Exit", "Select"), phone.texts(3));
		Object main = phone.call("Menu", "getMenu", 3);
		// Three Downs and one Up leave index 2, Help; right soft, labelled Select, opens it.
		phone.key(DOWN, DOWN, DOWN, UP);
		assertEquals(2, phone.get(main, "selectedIndex"));
		phone.key(RIGHT_SOFT);
		waitFor("help", () -> phone.menu() == 6);
		phone.key(DOWN, FIRE);
		waitFor("the rules page", () -> phone.menu() == 11);

		Object page = phone.call("Menu", "getMenu", 11);
		// The arrows are looked for 2 px right of the list area and 2 px inside its header and
		// footer. contentHeight above listHeight means the page can scroll at all.
		int arrowX = (Integer) phone.get(page, "areaX") + (Integer) phone.get(page, "areaWidth") + 2;
		int topY = (Integer) phone.get(page, "areaY") + (Integer) phone.get(page, "headerHeight") + 2;
		int bottomY = (Integer) phone.get(page, "areaY") + (Integer) phone.get(page, "areaHeight")
				- (Integer) phone.get(page, "footerHeight") - 2;
		assertTrue((Integer) phone.get(page, "contentHeight") > (Integer) phone.get(page, "listHeight"));
		waitFor("the arrow down", () -> phone.pixel(arrowX, bottomY) == 0xdddddd && phone.pixel(arrowX, topY) != 0xdddddd);
		// Each Down scrolls 20 px, so two give 40 and one Up brings it back to 20. With an offset
		// above 0, the top arrow shows as well.
		phone.key(DOWN, DOWN);
		assertEquals(40, phone.get(page, "scrollOffset"));
		waitFor("both arrows", () -> phone.pixel(arrowX, topY) == 0xdddddd && phone.pixel(arrowX, bottomY) == 0xdddddd);
		phone.key(UP);
		assertEquals(20, phone.get(page, "scrollOffset"));

		phone.key(LEFT_SOFT);
		waitFor("help again", () -> phone.menu() == 6);
		phone.key(LEFT_SOFT);
		waitFor("the main menu again", () -> phone.menu() == 3);
		assertEquals("the page starts at its top again", 0, phone.get(page, "scrollOffset"));
	}

	@Test
	public void optionsChangeSoundVibrationAimLineAndTipsAndAreSavedOnLeaving() throws Exception {
		phone = Phone.firstRun();
		phone.toMainMenu();
		phone.key(DOWN, FIRE);
		waitFor("options", () -> phone.menu() == 5);
		// The first run answered no, so setting 0 starts at 0. FIRE steps it 0, 1, 2, 0, and only
		// 2 starts the jingle.
		phone.key(FIRE);
		assertEquals("effects", 1, phone.setting(0));
		assertNotEquals(STARTED, jingle());
		phone.key(FIRE);
		assertEquals("effects and music", 2, phone.setting(0));
		waitFor("the jingle", () -> jingle() == STARTED);
		phone.key(FIRE);
		assertEquals("off", 0, phone.setting(0));
		waitFor("silence", () -> jingle() != STARTED);

		// FIRE toggles vibration, RIGHT the aim line and LEFT the tips; until the menu is left,
		// record 1 still holds the earlier 1.
		phone.key(DOWN, FIRE, DOWN, RIGHT, DOWN, DOWN, DOWN, LEFT);
		assertEquals("vibration", 0, phone.setting(1));
		assertEquals("aim line", 0, phone.setting(3));
		assertEquals("tips", 0, phone.setting(7));
		assertEquals(1, record(1)[1]);
		phone.key(LEFT_SOFT);
		// Leaving options writes the settings, each byte at the same index as its setting.
		waitFor("the settings saved", () -> {
			byte[] saved = record(1);
			return saved[1] == 0 && saved[3] == 0 && saved[7] == 0;
		});
	}

	@Test
	public void everyLanguageReachesEveryMenuAndTheChoiceIsKept() throws Exception {
		phone = Phone.firstRun();
		phone.toMainMenu();
		String[] titles = {"Main menu", "Menu principal", "Menu principale", "Hauptmenü", "Menú principal"};
		String[] options = {"Options", "Options", "Opzioni", "Optionen", "Opciones"};
		phone.key(DOWN, FIRE);
		// Each language is reached by that many Downs from the top of menu 9. The order ends on 1,
		// French, so the kept choice differs from English at 0.
		for (int language : new int[] {2, 3, 4, 0, 1}) {
			waitFor("options", () -> phone.menu() == 5);
			phone.key(DOWN, DOWN, DOWN, DOWN, FIRE);
			waitFor("the languages", () -> phone.menu() == 9);
			for (int i = 0; i < language; i++) {
				phone.key(DOWN);
			}
			phone.key(FIRE);
			// The menus are checked only after string 1 has changed; then the main, options and
			// pause menus must all show the new texts.
			waitFor("the strings of language " + language, () -> titles[language].equals(phone.string(1)));
			assertEquals(language, phone.setting(5));
			assertEquals(titles[language], phone.texts(3).get(0));
			assertEquals(options[language], phone.texts(5).get(0));
			assertEquals(options[language], phone.texts(14).get(2));
		}
		phone.key(LEFT_SOFT);
		waitFor("the main menu", () -> phone.menu() == 3);
		phone.close();
		phone = Phone.nextRun();
		waitFor("the sound prompt", () -> phone.menu() == 2);
		assertEquals("Activer le son ?", phone.texts(2).get(0));
	}

	@Test
	public void aboutShowsTheSuiteVersion() throws Exception {
		phone = Phone.firstRun();
		phone.toMainMenu();
		phone.key(DOWN, DOWN, DOWN, FIRE);
		waitFor("about", () -> phone.menu() == 7);
		assertEquals("v1.0.0", phone.texts(7).get(1));
	}

	@Test
	public void settingsNameCharacterAndTipsShownAreKeptBetweenRuns() throws Exception {
		phone = Phone.firstRun();
		waitFor("the sound prompt", () -> phone.menu() == 2);
		phone.key(RIGHT_SOFT);
		waitFor("the name screen", () -> phone.menu() == 15);
		// '2' then '6' need no pause, because a different key starts a new letter: am.
		phone.key(CLEAR, CLEAR, CLEAR, CLEAR, '2', '6', DOWN, FIRE, RIGHT_SOFT);
		waitFor("the main menu", () -> phone.menu() == 3);
		phone.key(FIRE, DOWN, FIRE);
		waitFor("a game", () -> phone.state() == 2);
		Object game = phone.get("MainCanvas", "poolGame");
		// The first game shows the controls tip: its first line begins string 60.
		assertTrue(phone.string(60).startsWith(((String[]) phone.get(game, "warningText"))[0]));
		phone.close();

		phone = Phone.nextRun();
		waitFor("the sound prompt", () -> phone.menu() == 2);
		assertEquals(2, phone.setting(0));
		assertEquals("am", phone.call("Menu", "getName"));
		assertEquals(1, phone.setting(8));
		phone.key(RIGHT_SOFT);
		waitFor("the main menu", () -> phone.menu() == 3);
		phone.key(FIRE, DOWN, FIRE);
		waitFor("a game", () -> phone.state() == 2);
		Object again = phone.get("MainCanvas", "poolGame");
		// The flag saying the tip was shown survived the restart, so the later game has no
		// warningText.
		assertNull("the controls tip is shown once", phone.get(again, "warningText"));
	}

	@Test
	public void exitSavesTheRecordStoreAndEndsTheMidlet() throws Exception {
		phone = Phone.firstRun();
		phone.toMainMenu();
		// Vibration is set to 0 without saving, so record 1 holds 0 only if exit saves.
		phone.call("Menu", "setSetting", 1, (byte) 0);
		phone.key(DOWN, DOWN, DOWN, DOWN, FIRE);
		waitFor("the exit confirmation", () -> phone.menu() == 8);
		phone.key(RIGHT_SOFT);
		// The current MIDlet moving away from this one marks the end of the run.
		waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
		assertFalse((Boolean) phone.get("MainCanvas", "running"));
		assertEquals(0, record(1)[1]);
	}
}
