/*
 * Plays whole games through Phone as a user would. Each test starts a first run with an empty
 * record store, reaches the main menu, presses keys, and reads or writes the game's fields by
 * reflection. The helpers look up the live poolGame through MainCanvas on every call, so they
 * follow whichever game is current. Steps wait for a state instead of sleeping, because each key
 * press leaves the loop only 150 ms. Where a test moves balls itself, it first holds the loop with
 * MainCanvas.paused.
 */
package com.lorrefen.realitypool;

import static com.lorrefen.realitypool.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The games against the computer and between two players, their rules, end, the timed challenge, quit and pause, played as a user plays them. */
public class GameJobsIT {
	/**
	 * Scale of table coordinates: one table unit is 65536, so place(8, 1.9, 10) stores posX 124518
	 * once the int cast drops the fraction.
	 */
	private static final int UNIT = 65536;
	private Phone phone;

	@After
	public void close() throws Exception {
		// A test can fail before it starts a phone, so there may be nothing to close; otherwise
		// the MIDlet is ended so that the next test runs its own.
		if (phone != null) {
			phone.close();
		}
	}

	/**
	 * Read anew on each call, so a helper still sees the right game after a new game has started.
	 */
	private Object game() {
		return phone.get("MainCanvas", "poolGame");
	}

	private Object table() {
		return phone.get(game(), "table");
	}

	private int phase() {
		return (Integer) phone.get(game(), "currentPhase");
	}

	private int tableState() {
		return (Integer) phone.get(table(), "state");
	}

	private int player() {
		return (Integer) phone.call(game(), "currentPlayerId");
	}

	private String messages() {
		return String.join(" ", (String[]) phone.get(game(), "messageText"));
	}

	/** From the main menu: Play, then the game type with that many Downs. */
	private void play(int gameType) throws Exception {
		// On arrival at the main menu, FIRE opens the game types (menu 4). The Downs count from
		// its first entry: 0 against the computer, 1 two players, 2 the timed challenge.
		phone.key(FIRE);
		waitFor("the game types", () -> phone.menu() == 4);
		for (int i = 0; i < gameType; i++) {
			phone.key(DOWN);
		}
		phone.key(FIRE);
	}

	/** Dismisses the turn's messages and puts the cue ball down where it is in hand: the player aims. */
	private void toAim() throws Exception {
		waitFor("the aim", () -> {
			// FIRE is pressed only while phase 1 or 2 or table state 4 lasts. The condition is
			// polled every 20 ms and each press adds 150 ms, so one wait clears several messages
			// in a row.
			if (phase() == 1 || phase() == 2 || tableState() == 4) {
				phone.key(FIRE);
			}
			return tableState() == 0 && phase() != 1 && phase() != 2;
		});
	}

	/** A soft key in a game: the first press shows the soft key bar, the second acts. */
	private void softKey(int key) throws Exception {
		// Waiting until the bar is hidden makes sure the first of the two presses only shows the
		// bar and the second acts.
		waitFor("the soft key bar hidden", () -> (Boolean) phone.call(phone.get(game(), "softKeyBar"), "isHidden"));
		phone.key(key, key);
	}

	/** A ball put on the table at a place given in table units. */
	private Object place(int ball, double x, double y) {
		// Only the position is written; velocity is left as it is, so callers move balls at rest
		// or with the loop held.
		Object b = ((Object[]) phone.get(table(), "balls"))[ball];
		phone.set(b, "posX", (int) (x * UNIT));
		phone.set(b, "posY", (int) (y * UNIT));
		return b;
	}

	/** Turns the cue from the cue ball to a ball, as keys 1 and 3 do. */
	private void aimAt(Object ball) {
		Object cue = ((Object[]) phone.get(table(), "balls"))[0];
		// The stored value is 1024 minus the FixedMath angle from the cue ball to the target; an
		// angle of 256 stores 768.
		int angle = (Integer) phone.call("FixedMath", "angle", phone.get(cue, "posX"), phone.get(cue, "posY"),
				phone.get(ball, "posX"), phone.get(ball, "posY"));
		phone.set(table(), "cueAngle", 1024 - angle);
	}

	@Test
	public void theComputerPlaysItsOwnTurnsAtTheLevelChosen() throws Exception {
		phone = Phone.firstRun();
		phone.toMainMenu();
		play(0);
		waitFor("the levels", () -> phone.menu() == 13);
		phone.key(DOWN, FIRE);
		waitFor("the game", () -> phone.state() == 2);
		// DOWN, FIRE took the second level, so setting 6 is expected to hold index 1.
		assertEquals(1, phone.setting(6));
		assertTrue("against the computer", (Boolean) phone.get(game(), "againstComputer"));
		toAim();
		// A single FIRE tap from the aim is expected to end player 1's turn and pass it to the
		// computer as player 2.
		phone.key(FIRE);
		waitFor("the computer's turn", () -> player() == 2 && phase() == 1);
		assertTrue(messages().startsWith("It is Holly's turn"));
		phone.key(FIRE);
		// FIRE only dismisses the turn message; the computer then shoots on its own, and player 2
		// keeps the turn while state 3 lasts.
		waitFor("the computer's shot", () -> tableState() == 3);
		assertEquals(2, player());
	}

	@Test
	public void twoPlayersTakeTheirTurnsFromTheKeypad() throws Exception {
		phone = Phone.firstRun();
		phone.toMainMenu();
		play(1);
		waitFor("the game", () -> phone.state() == 2);
		assertFalse((Boolean) phone.get(game(), "againstComputer"));
		toAim();
		// The test expects '5' to hand the turn to the other player, and it checks this both ways.
		phone.key('5');
		waitFor("player 2's turn", () -> player() == 2 && phase() == 1);
		assertTrue(messages().startsWith("Player 2 to play"));
		toAim();
		phone.key('5');
		waitFor("player 1's turn", () -> player() == 1 && phase() == 1);
		assertTrue(messages().startsWith("Player 1 to play"));
	}

	@Test
	public void aimSpinAndPowerMakeAShotThatBreaksTheRack() throws Exception {
		phone = Phone.firstRun();
		phone.toMainMenu();
		play(1);
		waitFor("the game", () -> phone.state() == 2);
		toAim();
		Object table = table();
		int cueAngle = (Integer) phone.get(table, "cueAngle");
		// The key is held rather than tapped, so the loop sees it down over several frames.
		phone.hold(RIGHT, 300);
		assertTrue("right turns the cue", (Integer) phone.get(table, "cueAngle") > cueAngle);
		phone.hold(LEFT, 300);
		// '*' switches to state 1, where UP moves the spin point (aimY) instead of the cue; FIRE
		// then returns to the aim state 0.
		phone.key('*');
		assertEquals("spin", 1, tableState());
		phone.hold(UP, 200);
		assertTrue("the spin point moves", (Integer) phone.get(table, "aimY") < 0);
		phone.key(FIRE);
		assertEquals(0, tableState());

		Object[] balls = (Object[]) phone.get(table, "balls");
		// Ball 1's place before the break, compared afterwards as one x:y string so that a change
		// in either coordinate counts.
		int rackX = (Integer) phone.get(balls[1], "posX"), rackY = (Integer) phone.get(balls[1], "posY");
		phone.key('1');
		// aimAt overwrites whatever angle '1' left, so the shot goes straight at ball 1.
		aimAt(balls[1]);
		// The test labels a 1280 ms hold as full power, and it checks only that the cue ball
		// leaves with a negative velY.
		phone.hold(FIRE, 1280);
		waitFor("the shot", () -> tableState() == 3);
		assertTrue("full power", (Integer) phone.get(balls[0], "velY") < 0);
		// Either state 7 or the next turn's message phase counts as the balls having stopped.
		waitFor("the balls at rest", () -> tableState() == 7 || phase() == 1);
		assertNotEquals("the rack is broken", rackX + ":" + rackY, phone.get(balls[1], "posX") + ":" + phone.get(balls[1], "posY"));
		// One ball with collided set is enough, hence the OR over all balls.
		boolean rebound = false;
		for (Object ball : balls) {
			rebound |= (Boolean) phone.get(ball, "collided");
		}
		assertTrue("a ball rebounds from a cushion", rebound);
	}

	@Test
	public void theThirdFinishedGameShowsItsResultAndOpensTheChallenge() throws Exception {
		phone = Phone.firstRun();
		phone.toMainMenu();
		// Setting 2 is set to 2 finished games, so the game played here is the third.
		phone.call("Menu", "setSetting", 2, (byte) 2);
		play(1);
		waitFor("the game", () -> phone.state() == 2);
		toAim();
		aimAt(((Object[]) phone.get(table(), "balls"))[1]);
		phone.hold(FIRE, 400);
		waitFor("player 2's turn on an open table", () -> player() == 2 && phase() == 1);
		toAim();
		assertEquals(10, phase());
		// The loop is held and given 100 ms before balls move, so no frame runs while positions
		// change. The cue ball at (3, 10) and ball 8 at (1.9, 10) lie on one row, 1.1 units apart.
		phone.set("MainCanvas", "paused", true);
		Thread.sleep(100);
		place(0, 3, 10);
		aimAt(place(8, 1.9, 10));
		phone.set("MainCanvas", "paused", false);
		phone.hold(FIRE, 600);
		waitFor("the end of the game", () -> (Boolean) phone.get(game(), "isGameOver"));
		assertTrue(messages(), messages().startsWith("Player 1 wins! The timed challenge is open!"));
		// The count stays at 2 while the result is shown and reads 3 only after FIRE has left for
		// the main menu.
		assertEquals(2, phone.setting(2));
		phone.key(FIRE);
		waitFor("the main menu", () -> phone.menu() == 3);
		assertEquals(3, phone.setting(2));
		phone.key(FIRE);
		waitFor("the game types", () -> phone.menu() == 4);
		// With the challenge open, the second Down reaches index 2; in the challenge test the
		// closed entry leaves it at 1.
		phone.key(DOWN, DOWN);
		assertEquals("the challenge can be chosen", 2, phone.get(phone.call("Menu", "getMenu", 4), "selectedIndex"));
	}

	@Test
	public void theTimedChallengeOpensAtThreeGamesRunsOnTheClockAndEndsWhenTimeIsUp() throws Exception {
		phone = Phone.firstRun();
		phone.toMainMenu();
		phone.key(FIRE);
		waitFor("the game types", () -> phone.menu() == 4);
		// Before the count reaches 3, two Downs stop at index 1, so the challenge entry cannot be
		// selected.
		phone.key(DOWN, DOWN);
		assertEquals("closed", 1, phone.get(phone.call("Menu", "getMenu", 4), "selectedIndex"));
		phone.key(LEFT_SOFT);
		// Setting the count to 3 opens the challenge without playing three games.
		phone.call("Menu", "setSetting", 2, (byte) 3);
		play(2);
		waitFor("the challenge", () -> phone.state() == 2 && phone.get("MainCanvas", "gameScreen") != null);
		Object challenge = phone.get("MainCanvas", "gameScreen");
		assertEquals("the intro", 3, phone.get(challenge, "phase"));
		phone.key(FIRE);
		assertEquals(0, phone.get(challenge, "phase"));
		Object world = phone.get(challenge, "world");
		assertEquals(16, phone.get(world, "ballCount"));

		// Moving startTime back 31000 ms makes 31 s seem gone without waiting; one ball is
		// expected to be added after 30 s, and the clock to show 4.
		phone.set(challenge, "startTime", (Long) phone.get(challenge, "startTime") - 31000);
		waitFor("a ball added after 30 s", () -> (Integer) phone.get(world, "ballCount") == 17);
		assertEquals("the clock", 4, phone.get(challenge, "minutes"));
		// A further 150000 ms brings the elapsed time to 181 s, so phase 2 is expected, with
		// string 76 as its first message.
		phone.set(challenge, "startTime", (Long) phone.get(challenge, "startTime") - 150000);
		waitFor("time up", () -> (Integer) phone.get(challenge, "phase") == 2);
		assertEquals(phone.string(76), ((String[]) phone.get(challenge, "messages"))[0]);
		phone.key(FIRE);
		waitFor("the main menu", () -> phone.menu() == 3 && phone.state() == 1);

		play(2);
		// A new gameScreen object marks the second start; its phase is 0 at once, with no intro.
		waitFor("the challenge again", () -> phone.state() == 2 && phone.get("MainCanvas", "gameScreen") != challenge);
		assertEquals("the intro is shown on the first play only", 0, phone.get(phone.get("MainCanvas", "gameScreen"), "phase"));
	}

	@Test
	public void theSoftKeysOpenThePauseMenuAndTheQuitBar() throws Exception {
		phone = Phone.firstRun();
		phone.toMainMenu();
		play(1);
		waitFor("the game", () -> phone.state() == 2);
		toAim();
		// Right soft in a game opens the pause menu (14) with MainCanvas in menu state 1; FIRE on
		// its first entry resumes play.
		softKey(RIGHT_SOFT);
		waitFor("the pause menu", () -> phone.menu() == 14 && phone.state() == 1);
		phone.key(FIRE);
		waitFor("the game again", () -> phone.state() == 2);

		// Left soft shows a quit bar inside the game rather than a menu; left soft again answers
		// no.
		softKey(LEFT_SOFT);
		assertTrue("the quit bar", (Boolean) phone.get(game(), "confirmingQuit"));
		phone.key(LEFT_SOFT);
		assertFalse("no", (Boolean) phone.get(game(), "confirmingQuit"));

		softKey(RIGHT_SOFT);
		waitFor("the pause menu", () -> phone.menu() == 14);
		// The second pause entry opens options, and back returns to the pause menu. The third
		// entry asks for confirmation (16), which right soft accepts.
		phone.key(DOWN, FIRE);
		waitFor("options", () -> phone.menu() == 5);
		phone.key(LEFT_SOFT);
		waitFor("the pause menu", () -> phone.menu() == 14);
		phone.key(DOWN, DOWN, FIRE);
		waitFor("the confirmation", () -> phone.menu() == 16);
		phone.key(RIGHT_SOFT);
		waitFor("the main menu", () -> phone.menu() == 3);

		play(1);
		waitFor("a new game", () -> phone.state() == 2);
		toAim();
		softKey(LEFT_SOFT);
		waitFor("the quit bar", () -> (Boolean) phone.get(game(), "confirmingQuit"));
		// From the quit bar, right soft leaves the game straight for the main menu.
		phone.key(RIGHT_SOFT);
		waitFor("the main menu", () -> phone.menu() == 3 && phone.state() == 1);
	}
}
