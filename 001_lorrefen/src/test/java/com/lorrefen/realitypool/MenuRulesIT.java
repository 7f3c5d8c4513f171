/*
 * Checks the rules under the menus by calling the game's own methods through Phone rather than by
 * keys. One phone, started once and held in the main menu, is shared by all tests, so each test
 * sets every value it then reads.
 */
package com.lorrefen.realitypool;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menus rest on: the record store round trip, the language packs, the name field and
 * the option values. The game is started and left in its main menu, its loop held.
 */
public class MenuRulesIT {
	private static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.heldInMainMenu();
	}

	@AfterClass
	public static void close() throws Exception {
		phone.close();
	}

	@Test
	public void theRecordStoreGivesBackSettingsNameCharacterAndTips() {
		// Nine settings, one byte each; they are saved with the name and with the tip flags that
		// saveFlags packs as extra data.
		byte[] settings = {2, 0, 3, 0, 1, 4, 2, 0, 1};
		for (int i = 0; i < settings.length; i++) {
			phone.call("Menu", "setSetting", i, settings[i]);
		}
		phone.call("Menu", "setName", "zoe");
		phone.set("Settings", "noContactTipShown", true);
		phone.set("Settings", "gameOverTipShown", true);
		phone.call("Menu", "setExtraData", phone.call("Settings", "saveFlags"));
		phone.call("Menu", "saveRecordStore", "christmaspool");

		// Every value is overwritten before loading, so only the load can bring it back.
		phone.call("Menu", "setName", "other");
		phone.call("Menu", "setExtraData", new byte[15]);
		for (int i = 0; i < settings.length; i++) {
			phone.call("Menu", "setSetting", i, (byte) 0);
		}
		phone.call("Menu", "loadRecordStore", "christmaspool");
		// A zero block is loaded first to clear every flag, so a flag left true by another test
		// cannot pass for a loaded one; blackTargetTipShown, never set here, must stay false.
		phone.call("Settings", "loadFlags", new byte[15], 0);
		phone.call("Settings", "loadFlags", phone.call("Menu", "getExtraData"), 0);

		for (int i = 0; i < settings.length; i++) {
			assertEquals("setting " + i, settings[i], phone.setting(i));
		}
		assertEquals("zoe", phone.call("Menu", "getName"));
		assertTrue((Boolean) phone.call("Menu", "hasRecords"));
		assertTrue((Boolean) phone.get("Settings", "noContactTipShown"));
		assertTrue((Boolean) phone.get("Settings", "gameOverTipShown"));
		assertFalse((Boolean) phone.get("Settings", "blackTargetTipShown"));
	}

	@Test
	public void everyLanguageHasEveryStringInTheGlyphsOfTheFonts() {
		for (int language = 0; language < 5; language++) {
			phone.call("Menu", "loadLanguage", language, "/datalang");
			String[] strings = (String[]) phone.get("Menu", "languageStrings");
			assertTrue(strings.length >= 82);
			for (String s : strings) {
				assertNotNull(s);
				for (char c : s.toCharArray()) {
					// Only glyphs the font sheet has are allowed: 32 to 126, inverted ! and ? at
					// 161 and 191, and 192 to 255 except 215 and 247, whose cells hold those two.
					assertTrue(language + ": " + s, c >= 32 && c < 127 || c == 161 || c == 191 || c >= 192 && c < 256 && c != 215 && c != 247);
				}
			}
			assertTrue(strings[38].contains("-$"));
			assertNotEquals(strings[72], strings[73]);
			// updateAll rebuilds the menu texts from the loaded strings, and string 1 is the main
			// menu title.
			phone.call("Menu", "updateAll");
			assertEquals(strings[1], phone.texts(3).get(0));
		}
		phone.call("Menu", "loadLanguage", 0, "/datalang");
		String[] cached = (String[]) phone.get("ResourceCache", "cacheNames");
		// After loading the languages, no counted cache slot may have an empty name.
		for (int slot = 0; slot < (Integer) phone.get("ResourceCache", "cacheCount"); slot++) {
			assertNotNull("an unloaded slot stays counted", cached[slot]);
		}
	}

	@Test
	public void theNameFieldCyclesItsKeysAndGivesNoEmptyName() {
		Object field = phone.make("TextInput", 0, 0, 200, 17);
		assertNull(phone.call(field, "getText"));
		phone.call(field, "handleKey", (int) '1');
		assertNull("spaces are no name", phone.call(field, "getText"));
		phone.call(field, "handleKey", -8);
		for (int i = 0; i < 5; i++) {
			phone.call(field, "handleKey", (int) '2');
		}
		phone.call(field, "handleKey", (int) '3');
		// Five presses of '2' cycle a, b, c, 2 and back to a; '3' then starts a new letter, d.
		assertEquals("a, b, c, 2, then a again; another key starts a letter", "ad", phone.call(field, "getText"));
		for (int i = 0; i < 20; i++) {
			phone.call(field, "handleKey", (int) (i % 2 == 0 ? '4' : '5'));
		}
		// Twenty presses of alternating keys would give one letter each, and the field keeps 17.
		assertEquals("17 letters at most", 17, ((String) phone.call(field, "getText")).length());
		phone.call(field, "setText", "ab");
		assertEquals("a shorter text replaces it", "ab", phone.call(field, "getText"));
	}

	@Test
	public void optionValuesWrapAround() {
		// Setting 0 runs from 0 to 2 and setting 2 from 0 to 3. Stepping past the top wraps to 0,
		// and stepping below 0 wraps to the top.
		phone.call("Menu", "setSetting", 0, (byte) 2);
		phone.call("Menu", "adjustSetting", 0, 1);
		assertEquals(0, phone.setting(0));
		phone.call("Menu", "adjustSetting", 0, -1);
		assertEquals(2, phone.setting(0));
		phone.call("Menu", "setSetting", 2, (byte) 3);
		phone.call("Menu", "adjustSetting", 2, 1);
		assertEquals(0, phone.setting(2));
	}
}
