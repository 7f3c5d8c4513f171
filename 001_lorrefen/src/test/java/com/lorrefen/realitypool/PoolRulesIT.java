/*
 * Checks the game's rules by building its own objects through one shared Phone, setting their
 * fields and calling their methods by name, then asserting on the fields and queued messages that
 * result. The Phone is opened once before all tests and closed after them, so settings changed in
 * one test stay for the next; only the menu's extra data is reset before each test. shot() fakes a
 * finished shot by editing ball flags and letting the game's updateFrame judge it. Most messages
 * are compared with phone.string lookups by index, not by literal text.
 */
package com.lorrefen.realitypool;

import static com.lorrefen.realitypool.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the games rest on: 8-ball fouls, turns, groups, win and loss (PoolGame), the count of
 * finished games, the challenge's clock (GameScreen), collisions, cushions and pockets (Ball,
 * PoolPhysics) and the computer's shot (ShotAi). The game is started and left in its main menu,
 * its loop held, and the objects are made through its class loader.
 */
public class PoolRulesIT {
	/**
	 * Scale that turns table units into the integer positions and speeds the objects hold: 5.5
	 * becomes 360448, and velX is divided back by it before comparing.
	 */
	private static final int UNIT = 65536;
	/**
	 * The first two are compared with previousState, the rest with a player's getState, so they
	 * must match the values the game code itself returns.
	 */
	private static final int OPEN_TABLE = 10, GROUPS_SET = 11, RED = 1, YELLOW = 2, BLACK = 3;
	private static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.heldInMainMenu();
	}

	@AfterClass
	public static void close() throws Exception {
		phone.close();
	}

	@Before
	public void noTipShownYet() {
		// A fresh 15-byte array before every test, so the tip checked in theBlackWins... starts
		// from the same menu data whichever test ran before.
		phone.call("Menu", "setExtraData", new byte[15]);
	}

	/** A new game, two players or against the computer, as MainCanvas makes it. */
	private Object newGame(boolean computer) {
		// The flag goes into setting 4 before the game is made, so the PoolGame picks it up at
		// construction; "Holly" is the name later asserted in the computer's messages.
		phone.call("Menu", "setSetting", 4, (byte) (computer ? 1 : 0));
		return phone.make("PoolGame", "Holly");
	}

	private Object[] balls(Object gameOrTable) {
		// Accepts either a PoolGame, whose table field is read, or a table itself, told apart by
		// simple class name.
		Object table = gameOrTable.getClass().getSimpleName().equals("PoolGame") ? phone.get(gameOrTable, "table") : gameOrTable;
		return (Object[]) phone.get(table, "balls");
	}

	/**
	 * A shot, its messages read: the phase they return to is restored, and the shot ends as the
	 * physics leaves it, with the ball the cue ball touched first (0: none) and the balls pocketed.
	 */
	private void shot(Object game, int firstContact, int... pocketed) {
		// Puts the game back in the phase the shot started from, so updateFrame judges this shot
		// as if the physics had just stopped.
		phone.set(game, "currentPhase", phone.get(game, "previousState"));
		Object[] balls = balls(game);
		// Every ball is reset first so pocket and contact flags from the previous shot do not
		// count again.
		for (Object ball : balls) {
			phone.call(ball, "reset");
		}
		// The cue ball is set active even after an earlier scratch; it is only taken off when 0 is
		// in the pocketed list, as in shot(game, 3, 0).
		phone.set(balls[0], "active", true);
		// partner carries the first contact; null stands for no ball hit.
		phone.set(balls[0], "partner", firstContact == 0 ? null : balls[firstContact]);
		for (int ball : pocketed) {
			phone.set(balls[ball], "active", false);
			phone.set(balls[ball], "pocketed", true);
		}
		phone.call(game, "updateFrame");
	}

	private int player(Object game) {
		return (Integer) phone.call(game, "currentPlayerId");
	}

	private int group(Object game, String player) {
		return (Integer) phone.call(phone.get(game, player), "getState");
	}

	/** The messages and the warnings queued by the last shot. */
	private List<String> said(Object game) {
		List<String> said = new ArrayList<>();
		// Both queues are merged and null slots skipped, so a test need not know which queue holds
		// a text.
		for (String field : new String[] {"messageQueue", "pendingWarnings"}) {
			for (String s : (String[]) phone.get(game, field)) {
				if (s != null) {
					said.add(s);
				}
			}
		}
		return said;
	}

	private boolean ballInHand(Object game) {
		return (Boolean) phone.get(game, "ballInHand");
	}

	@Test
	public void theBreakPassesTheTurnAndFoulsOnNoContactOrALostBlack() {
		Object game = newGame(false);
		// A legal break keeps the table open and passes to player two without ball in hand.
		shot(game, 1);
		assertEquals(OPEN_TABLE, phone.get(game, "previousState"));
		assertEquals(2, player(game));
		assertFalse(ballInHand(game));

		game = newGame(false);
		// No contact on the break sends previousState back to 0 and gives the opponent ball in
		// hand.
		shot(game, 0);
		assertEquals("the break is taken again", 0, phone.get(game, "previousState"));
		assertEquals(2, player(game));
		assertTrue(ballInHand(game));
		assertTrue(said(game).contains(phone.string(62)));

		game = newGame(false);
		// Potting ball 8 on the break puts it back on the table and fouls.
		shot(game, 1, 8);
		assertTrue("racked again", (Boolean) phone.get(balls(game)[8], "active"));
		assertEquals(2, player(game));
		assertTrue(ballInHand(game));
		assertTrue(said(game).contains(phone.string(61)));
	}

	@Test
	public void theFirstPotOnAnOpenTableSetsTheGroupsAndFoulsGiveTheBallInHand() {
		Object game = newGame(false);
		shot(game, 1);
		// Player two pots ball 9 on the open table and takes YELLOW, so player one gets RED and
		// keeps nothing else to decide.
		shot(game, 9, 9);
		assertEquals(YELLOW, group(game, "playerTwo"));
		assertEquals(RED, group(game, "playerOne"));
		assertEquals("the shooter plays on", 2, player(game));
		assertEquals(GROUPS_SET, phone.get(game, "previousState"));
		assertTrue(said(game).contains("You play the red balls."));

		game = newGame(false);
		shot(game, 1);
		// Pocketing the cue ball, 0, fouls and hands the turn back to player one.
		shot(game, 3, 0);
		assertEquals(1, player(game));
		assertTrue(ballInHand(game));
		assertTrue(said(game).contains(phone.string(66)));

		game = newGame(false);
		shot(game, 1);
		// Hitting ball 8 first while the table is open is a foul even with nothing potted.
		shot(game, 8);
		assertEquals(1, player(game));
		assertTrue(said(game).contains(phone.string(67)));

		game = newGame(false);
		shot(game, 1);
		// Potting 8 before a group is cleared ends the game with two messages.
		shot(game, 2, 8);
		assertTrue("the black too early loses", (Boolean) phone.get(game, "isGameOver"));
		assertTrue(said(game).contains(phone.string(54)));
		assertTrue(said(game).contains(phone.string(65)));
	}

	@Test
	public void onceGroupsAreSetWrongBallsOpponentsPotsAndMissesAreFouls() {
		Object game = newGame(false);
		shot(game, 1);
		shot(game, 9, 9);
		// Player two holds yellow, so touching ball 1 first is a foul; each following shot is
		// taken by whoever the last one left in turn.
		shot(game, 1);
		assertEquals("the opponent's ball first", 1, player(game));
		assertTrue(ballInHand(game));
		assertTrue(said(game).contains(phone.string(67)));
		// Player one hits an own ball but pots only yellow 10: a foul that passes the turn.
		shot(game, 2, 10);
		assertEquals("only the opponent's ball down", 2, player(game));
		assertTrue(said(game).contains(phone.string(68)));
		shot(game, 0);
		assertEquals("no ball hit", 1, player(game));
		assertTrue(said(game).contains(phone.string(70)));
		// Player one pots red 3: no foul, the turn stays.
		shot(game, 3, 3);
		assertEquals("an own ball down: play on", 1, player(game));
		assertFalse(ballInHand(game));
		assertFalse((Boolean) phone.get(game, "isGameOver"));
	}

	@Test
	public void theBlackWinsWhenItsTurnComesAndLosesWithAnotherBall() {
		for (boolean withAnother : new boolean[] {false, true}) {
			Object game = newGame(false);
			shot(game, 1);
			shot(game, 9, 9);
			// Balls 11 to 15 are taken off, so potting 10 next leaves player two on the black.
			for (int ball = 11; ball < 16; ball++) {
				phone.set(balls(game)[ball], "active", false);
			}
			shot(game, 10, 10);
			assertEquals("on the black", BLACK, group(game, "playerTwo"));
			assertEquals("the tip on the black is shown once", !withAnother, said(game).contains(phone.string(64)));
			if (withAnother) {
				// Ball 2 goes down with the black, which loses instead of winning.
				shot(game, 8, 8, 2);
				assertTrue(said(game).contains(phone.string(69)));
			} else {
				shot(game, 8, 8);
			}
			assertTrue((Boolean) phone.get(game, "isGameOver"));
			assertTrue(said(game).contains(phone.string(withAnother ? 54 : 55)));
		}
	}

	@Test
	public void theComputerIsNamedOnItsTurnAndInItsWin() {
		Object game = newGame(true);
		// The break with no contact hands the turn to the computer, whose turn message shows the
		// name and no warning.
		shot(game, 0);
		assertTrue(said(game).contains("It is Holly's turn"));
		assertFalse("no warnings on the computer's turn", said(game).contains(phone.string(70)));
		// The computer breaks legally, then player one pots the black too early, so the computer
		// wins.
		shot(game, 1);
		shot(game, 2, 8);
		assertTrue(said(game).contains("Holly wins!"));
	}

	@Test
	public void finishedGamesAreCountedUpToThree() throws Exception {
		// Setting 2 starts at 2; the first finished game raises it to 3 and the second leaves it
		// at 3.
		phone.call("Menu", "setSetting", 2, (byte) 2);
		for (int expected : new int[] {3, 3}) {
			Object game = newGame(false);
			phone.set(game, "isGameOver", true);
			// The finished game is installed in MainCanvas so that leaving state 2 with FIRE
			// counts it.
			phone.set("MainCanvas", "poolGame", game);
			phone.call("MainCanvas", "setState", (byte) 2);
			phone.key(FIRE);
			waitFor("the main menu", () -> phone.state() == 1);
			assertEquals(expected, phone.setting(2));
		}
	}

	@Test
	public void theChallengeClockAddsABallEvery30SecondsAndEndsAfter180() {
		Object challenge = phone.make("GameScreen");
		phone.set(challenge, "phase", 0);
		Object world = phone.get(challenge, "world");
		long now = System.currentTimeMillis();
		// With startTime 60 s back one update adds one ball to 16 and sets minutes to 6; 95 s back
		// gives 18 while phase stays 0, and 181 s back sets phase 2.
		phone.set(challenge, "startTime", now - 60000);
		phone.call(challenge, "update");
		assertEquals("one ball at 30 s", 17, phone.get(world, "ballCount"));
		assertEquals("the clock runs from 3:00 to 12:00", 6, phone.get(challenge, "minutes"));
		phone.set(challenge, "startTime", now - 95000);
		phone.call(challenge, "update");
		assertEquals("another at 60 s", 18, phone.get(world, "ballCount"));
		assertEquals(0, phone.get(challenge, "phase"));
		phone.set(challenge, "startTime", now - 181000);
		phone.call(challenge, "update");
		assertEquals("time up", 2, phone.get(challenge, "phase"));
	}

	@Test(timeout = 20000)
	public void theChallengeEndsWhenTheLastBallDropsAfterAllElseStopped() {
		Object challenge = phone.make("GameScreen");
		phone.set(challenge, "phase", 0);
		Object world = phone.get(challenge, "world");
		Object[] balls = balls(world);
		// Only the cue ball and ball 1 stay on the table.
		for (int ball = 2; ball < balls.length; ball++) {
			phone.set(balls[ball], "active", false);
		}
		// Ball 1 starts at (2, 10) moving left two units a frame, toward (1.0, 10), which the
		// cushion test shows lies in pocket 5.
		phone.set(balls[1], "posX", 2 * UNIT);
		phone.set(balls[1], "posY", 10 * UNIT);
		phone.set(balls[1], "velX", -2 * UNIT);
		phone.set(world, "state", 3);
		// Up to 100 updates, stopping once phase leaves 0.
		for (int frame = 0; frame < 100 && phone.get(challenge, "phase").equals(0); frame++) {
			phone.call(challenge, "update");
		}
		assertFalse((Boolean) phone.get(balls[1], "active"));
		assertEquals("the table is cleared", 1, phone.get(challenge, "phase"));
		assertEquals(phone.string(75), ((String[]) phone.get(challenge, "messages"))[0]);
		int cueAngle = (Integer) phone.get(world, "cueAngle");
		// With no ball left to aim at, refreshBalls must leave cueAngle unchanged.
		phone.call(challenge, "refreshBalls");
		assertEquals("no ball left to aim at", cueAngle, phone.get(world, "cueAngle"));
	}

	private Object ball(double x, double y) {
		Object ball = phone.make("Ball", 1);
		phone.set(ball, "posX", (int) (x * UNIT));
		phone.set(ball, "posY", (int) (y * UNIT));
		return ball;
	}

	@Test
	public void aHeadOnHitPassesTheSpeedOnAndRecordsTheContact() {
		// Centres 0.6 apart on one line count as contact; nearly all of the first ball's speed
		// passes to the second, within 0.01 of 0.015 and 0.985.
		Object first = ball(5, 10), second = ball(5.6, 10);
		phone.set(first, "velX", UNIT);
		assertTrue((Boolean) phone.call("Ball", "collide", first, second));
		assertEquals(0.015, (Integer) phone.get(first, "velX") / (double) UNIT, 0.01);
		assertEquals(0.985, (Integer) phone.get(second, "velX") / (double) UNIT, 0.01);
		assertSame(second, phone.get(first, "partner"));
		assertSame(first, phone.get(second, "partner"));
		// Centres 1.0 apart are not a contact.
		assertFalse("apart", (Boolean) phone.call("Ball", "collide", ball(5, 10), ball(6, 10)));
	}

	@Test
	public void cushionsReflectABallAndPocketsTakeIt() {
		Object ball = ball(1.5, 5);
		// At x 1.5 moving left a quarter unit, resolveContact reports the cushion and flips velX
		// to a smaller positive value.
		phone.set(ball, "velX", -UNIT / 4);
		assertTrue("the cushion", (Boolean) phone.call(ball, "resolveContact"));
		assertTrue("reflected, with the loss of a rebound", (Integer) phone.get(ball, "velX") > 0);
		assertTrue((Integer) phone.get(ball, "velX") < UNIT / 4);

		Object inPocket = ball(1.0, 10);
		// (1.0, 10) lies in pocket 5: the ball is taken off and snapped to that pocket's x.
		assertTrue((Boolean) phone.call(inPocket, "pocket"));
		assertEquals(5, phone.get(inPocket, "pocketIndex"));
		assertFalse((Boolean) phone.get(inPocket, "active"));
		assertEquals(((int[]) phone.get("PoolPhysics", "pocketXs"))[5], phone.get(inPocket, "posX"));
		assertFalse("on the cloth", (Boolean) phone.call(ball(5, 10), "pocket"));
	}

	@Test
	public void aBallPutOnAnotherIsMovedToTheNearestFreePlace() {
		Object table = phone.get(newGame(false), "table");
		Object[] balls = balls(table);
		// Asks to put the cue ball on ball 5's spot; it must land overlapping no ball and still on
		// the table.
		phone.call(table, "placeBallNear", 0, phone.get(balls[5], "posX"), phone.get(balls[5], "posY"));
		for (int ball = 1; ball < balls.length; ball++) {
			assertFalse((Boolean) phone.call("Ball", "overlaps", balls[0], balls[ball]));
		}
		assertFalse((Boolean) phone.call(balls[0], "isOffTable"));
	}

	/** A table with only the cue ball and the given balls, at places in table units. */
	private Object table(double cueX, double cueY, double... xy) {
		Object table = phone.make("PoolPhysics", 16, 0, false);
		Object[] balls = balls(table);
		phone.set(balls[0], "posX", (int) (cueX * UNIT));
		phone.set(balls[0], "posY", (int) (cueY * UNIT));
		for (int ball = 1; ball < balls.length; ball++) {
			// Ball n is active only if xy holds its pair at 2n-2 and 2n-1: four pairs activate
			// balls 1 to 4, the rest are taken off.
			phone.set(balls[ball], "active", 2 * ball <= xy.length);
			if (2 * ball <= xy.length) {
				phone.set(balls[ball], "posX", (int) (xy[2 * ball - 2] * UNIT));
				phone.set(balls[ball], "posY", (int) (xy[2 * ball - 1] * UNIT));
			}
		}
		return table;
	}

	private Object targets(Object table, int... numbers) {
		// Slot 0 is the cue ball, the given numbers fill their own slots, the rest stay null.
		Object targets = Array.newInstance(phone.type("Ball"), 16);
		Array.set(targets, 0, balls(table)[0]);
		for (int ball : numbers) {
			Array.set(targets, ball, balls(table)[ball]);
		}
		return targets;
	}

	@Test
	public void theComputerRanksClearBallsNearestFirstAndPotsALoneBall() throws Exception {
		// Ball 1 is 3 units straight ahead of the cue ball with ball 2 behind it on the same line;
		// ball 3 is about 6.95 units away; ball 4 is taken off next.
		Object table = table(5.5, 15, 5.5, 12, 5.5, 6, 2, 9, 9, 15);
		phone.set(balls(table)[4], "active", false);
		Object ai = phone.make("ShotAi", 1999, table);
		// Only clear balls are ranked, nearest first: 1 before 3.
		assertArrayEquals("ball 2 is behind ball 1, ball 4 is pocketed", new int[] {1, 3},
				(int[]) phone.call(ai, "rankTargets", targets(table, 1, 2, 3, 4)));

		// Cue ball at (4, 10), ball 1 at (2.2, 10), both in line with pocket 5 at (1.0, 10).
		table = table(4, 10, 2.2, 10);
		ai = phone.make("ShotAi", 1999, table);
		phone.call(ai, "chooseShot", targets(table, 1), false);
		phone.call(ai, "shoot");
		// Runs the physics until the table's state reaches 7, with 5 ms sleeps, for at most 1000
		// frames.
		for (int frame = 0; frame < 1000 && !phone.get(table, "state").equals(7); frame++) {
			phone.call(table, "update");
			Thread.sleep(5);
		}
		assertFalse("pocketed", (Boolean) phone.get(balls(table)[1], "active"));
		assertTrue("the cue ball stays", (Boolean) phone.get(balls(table)[0], "active"));
	}
}
