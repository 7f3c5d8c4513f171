package com.lorrefen.realitypool;

import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The suite started from its JAD in headless MicroEmulator, the way org.microemu.app.Headless
 * starts it, on a 240x320 screen: the game runs in its own MIDlet class loader with the suite's
 * attributes. It is driven by key events; its state is read through that class loader.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

	/** The record store, kept from one run to the next as on a phone. */
	private static RecordStoreManager store;

	final MIDlet midlet;

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
	}

	/** A first run: the phone has no record store yet. */
	static Phone firstRun() throws Exception {
		store = new MemoryRecordStoreManager();
		return start();
	}

	/** A first run left in the main menu with its game loop held, for tests that make the game's objects themselves. */
	static Phone heldInMainMenu() throws Exception {
		Phone phone = firstRun();
		phone.toMainMenu();
		phone.set("MainCanvas", "paused", true);
		return phone;
	}

	/** A later run, with the record store that the runs before left. */
	static Phone nextRun() throws Exception {
		return start();
	}

	private static Phone start() throws Exception {
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless headless = new Headless();
		Field emulator = Headless.class.getDeclaredField("emulator");
		emulator.setAccessible(true);
		Common common = (Common) emulator.get(headless);
		common.initParams(new ArrayList<>(Arrays.asList("--resizableDevice", "240", "320", System.getProperty("suite.jad"))),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		common.setRecordStoreManager(store);
		common.initMIDlet(true);
		// Where the emulator opens its launcher on the suite's MIDlets, launch the one there is.
		if (MIDletBridge.getCurrentMIDlet() instanceof Launcher) {
			((CommandListener) MIDletBridge.getCurrentMIDlet()).commandAction(List.SELECT_COMMAND, null);
		}
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != before
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().endsWith("RealityPoolMIDlet"));
		Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
		waitFor("the game loop", () -> (Boolean) phone.get("MainCanvas", "running"));
		return phone;
	}

	/** Ends the run as a phone does when the MIDlet is closed. */
	void close() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() == midlet) {
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		}
	}

	/** Presses and releases each key, leaving the game loop time to act on it. */
	void key(int... codes) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		for (int code : codes) {
			display.keyPressed(code);
			display.keyReleased(code);
			Thread.sleep(150);
		}
	}

	/** Holds a key down for the given time. */
	void hold(int code, long millis) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(code);
		Thread.sleep(millis);
		display.keyReleased(code);
		Thread.sleep(150);
	}

	/** Answers the sound prompt with No and, on a first run, takes the name offered: the main menu. */
	void toMainMenu() throws Exception {
		waitFor("the sound prompt", () -> menu() == 2);
		key(LEFT_SOFT);
		waitFor("the name screen or the main menu", () -> menu() == 15 || menu() == 3);
		if (menu() == 15) {
			key(RIGHT_SOFT);
			waitFor("the main menu", () -> menu() == 3);
		}
	}

	/** MainCanvas' state: 0 splash, 1 menus, 2 play, 9 loading. */
	int state() {
		return ((Number) get("MainCanvas", "state")).intValue();
	}

	/** A record of the game's record store, as the phone keeps it. */
	static byte[] record(int id) throws Exception {
		javax.microedition.rms.RecordStore records = store.openRecordStore("christmaspool", false);
		try {
			return records.getRecord(id);
		} finally {
			records.closeRecordStore();
		}
	}

	/** The colour of a pixel of the last frame drawn. */
	int pixel(int x, int y) {
		int[] rgb = new int[1];
		((javax.microedition.lcdui.Image) get(get("MainCanvas", "instance"), "buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	int menu() {
		return (Integer) get("Menu", "currentMenuId");
	}

	int setting(int index) {
		return ((Number) call("Menu", "getSetting", index)).intValue();
	}

	String string(int index) {
		return ((String[]) get("Menu", "languageStrings"))[index];
	}

	/** The text of each item of a menu, in item order. */
	java.util.List<String> texts(int menuIndex) {
		java.util.List<String> texts = new ArrayList<>();
		for (Object item : (Object[]) get(call("Menu", "getMenu", menuIndex), "items")) {
			texts.add((String) call(item, "getText"));
		}
		return texts;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to 20 s for a condition, failing with its description. */
	static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** A game class, as the MIDlet's class loader holds it: a simple name is searched for in the game's packages. */
	Class<?> type(String name) {
		for (String pack : new String[] {"", "com.lorrefen.realitypool.", "com.lorrefen.realitypool.control.",
				"com.lorrefen.realitypool.smartmenu.", "com.lorrefen.realitypool.logics.",
				"com.lorrefen.realitypool.physicalengine.", "com.lorrefen.realitypool.ai.", "com.lorrefen.utility."}) {
			try {
				return Class.forName(pack + name, true, midlet.getClass().getClassLoader());
			} catch (ClassNotFoundException e) {
				// another package
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** A field of an object, or a static field when the target is a class name. */
	Object get(Object target, String name) {
		try {
			return field(target, name).get(target instanceof String ? null : target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof String ? null : target, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private Field field(Object target, String name) throws NoSuchFieldException {
		for (Class<?> c = target instanceof String ? type((String) target) : target.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	/** Calls a method, of an object or of a class given by name, chosen by its name and number of arguments. */
	Object call(Object target, String name, Object... args) {
		Class<?> c = target instanceof String ? type((String) target) : target.getClass();
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(target instanceof String ? null : target, args);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** A new object of a game class, by the constructor with that many arguments. */
	Object make(String name, Object... args) {
		for (Constructor<?> k : type(name).getDeclaredConstructors()) {
			if (k.getParameterCount() == args.length) {
				k.setAccessible(true);
				try {
					return k.newInstance(args);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalArgumentException(name);
	}
}
