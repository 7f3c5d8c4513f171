/*
 * Runs a timed solo pool round in which the phase field picks the behaviour: 3 shows a one-time
 * intro, 0 is play, 1 a cleared message, 2 a time-up message and 4 the logo. The constructor racks
 * fifteen balls, and update, render, onKeyPressed and onKeyReleased then drive the round. During
 * play, update derives a clock from elapsed time, adds a ball every 30 seconds, ends the round
 * after 180 seconds and acts on events taken from the physics world. Keys go to the world, move
 * between phases or open a dialog. Requests for the caller are left in pendingEvent. Pausing moves
 * startTime forward by the paused span.
 */
package com.lorrefen.realitypool.logics;

import com.lorrefen.realitypool.ai.ShotAi;
import com.lorrefen.realitypool.physicalengine.Ball;
import com.lorrefen.realitypool.physicalengine.PoolPhysics;
import com.lorrefen.realitypool.physicalengine.TableView;
import com.lorrefen.realitypool.smartmenu.Menu;
import com.lorrefen.utility.FixedMath;
import com.lorrefen.utility.SoftKeyBar;
import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    /**
     * Created in initWorld. Every other method reads its balls array or events, so it must exist
     * before refreshBalls or update run.
     */
    private PoolPhysics world;
    /**
     * Replaced rather than reset: the (4, 35) bar is used in play and a suspended (13, 12) bar
     * while the dialog shows.
     */
    private SoftKeyBar softKeyBar = new SoftKeyBar(4, 35);
    private ShotAi ballSelector = new ShotAi(0, world);

    /**
     * -1 means nothing pending. Key handling sets 0 or 7, and pollPendingEvent hands the value out
     * once.
     */
    private short pendingEvent;
    /**
     * All values are milliseconds from System.currentTimeMillis. elapsed is now - startTime,
     * pauseStart is the now at pauseGame, and lastBallTime is the elapsed value when the last ball
     * was added.
     */
    private long now, elapsed, startTime, pauseStart, lastBallTime;
    /**
     * Sizes the arrays built by collectActiveBalls and filterBalls. It starts at 16 slots (the cue
     * plus fifteen) and grows by one per addBall.
     */
    private int ballCount = 16;
    private int phase;
    private int seconds, minutes;

    /**
     * messages is painted in phases 1 to 3, and dialogText only while showingDialog is set.
     */
    private String[] messages, dialogText;

    /**
     * showingDialog stops the phase logic in update. paused marks a span that must be added to
     * startTime once no dialog shows.
     */
    private boolean showingDialog, paused;

    public GameScreen() {
        // Flags must be loaded before the challengeIntroShown test below.
        Settings.loadFlags(Menu.getExtraData(), 0);
        // initWorld must come first, because refreshBalls reads world.balls and sets the world's
        // targets.
        initWorld();
        refreshBalls();
        pendingEvent = (short) -1;
        // When challengeIntroShown is false it is set and written to the record store at once. The
        // phase 3 message shows on this start, and later loads read the flag as true.
        if (!Settings.challengeIntroShown) {
            Settings.challengeIntroShown = true;
            messages = FixedMath.wrapAll(new String[]{lookupText((short) 77)}, 1, TableView.getPanelWidth());
            Menu.setExtraData(Settings.saveFlags());
            Menu.saveRecordStore("christmaspool");
            phase = 3;
        } else {
            phase = 0;
        }
        // The clock starts here, but phase 3 keeps resetting startTime in update, so play time
        // counts from the end of the intro.
        startTime = System.currentTimeMillis();
        lastBallTime = 0L;
    }

    /**
     * layoutBalls writes into world.balls, so the world is built first, then racked, then reset
     * along with its cue.
     */
    private void initWorld() {
        world = new PoolPhysics(ballCount, 0, true);
        layoutBalls();
        world.reset();
        world.resetCue();
    }

    public final void onKeyPressed(int keyCode, int gameAction) {
        // In phase 0 the key goes to the world and to handleKey. In phases 1 and 3 any key moves
        // on (1 to the logo, 3 to play) and still reaches handleKey. In phases 2 and 4 any key
        // only posts event 0 for the caller.
        switch (phase) {
            case 0:
                world.onKeyDown(keyCode, gameAction);
                handleKey(keyCode);
                return;
            case 1:
                phase = 4;
                handleKey(keyCode);
                return;
            case 2:
                pendingEvent = 0;
                return;
            case 3:
                phase = 0;
                handleKey(keyCode);
                return;
            case 4:
                pendingEvent = 0;
                return;
            default:
                handleKey(keyCode);
                break;
        }
    }

    /**
     * Acts only on codes -7 and -6, and any other key returns false. While the bar is hidden,
     * either code only reveals it, and only if world.isReady(), so that first press does nothing
     * else.
     */
    private boolean handleKey(int keyCode) {
        // With the dialog open this posts event 0. With the bar shown and the world ready it posts
        // 7 and pauses. With the bar shown but the world not ready nothing happens, and the -6
        // test below then fails.
        if (keyCode == -7) {
            if (showingDialog) {
                pendingEvent = 0;
                return true;
            }
            if (!softKeyBar.isHidden()) {
                if (world.isReady()) {
                    pendingEvent = 7;
                    pauseGame();
                    return true;
                }
            } else if (world.isReady()) {
                softKeyBar.reveal();
            }
        }
        // Toggles the dialog. Closing restores the (4, 35) bar. Opening pauses, wraps text 36 to
        // the panel width and swaps in a suspended (13, 12) bar. Opening needs only a visible bar,
        // not world.isReady().
        if (keyCode == -6) {
            if (showingDialog) {
                softKeyBar = new SoftKeyBar(4, 35);
                showingDialog = false;
                return true;
            }
            if (!softKeyBar.isHidden()) {
                pauseGame();
                dialogText = FixedMath.wrapAll(new String[]{lookupText((short) 36)}, 1, TableView.getPanelWidth());
                showingDialog = true;
                softKeyBar = new SoftKeyBar(13, 12);
                softKeyBar.setSuspended(true);
            } else if (world.isReady()) {
                softKeyBar.reveal();
                return false;
            }
        }
        return false;
    }

    /**
     * Uses now from the last update, not a fresh clock read, so pauseStart can lag by up to one
     * frame.
     */
    private void pauseGame() {
        paused = true;
        pauseStart = now;
    }

    public final void onKeyReleased(int keyCode, int gameAction) {
        world.onKeyUp(keyCode, gameAction);
    }

    public final void update() {
        now = System.currentTimeMillis();
        if (paused && !showingDialog) {
            // Example: paused at now 50000 and resumed at 62000 moves startTime forward 12000, so
            // elapsed is the same as before the pause.
            startTime += now - pauseStart;
            paused = false;
        }
        elapsed = now - startTime;
        if (!showingDialog) {
            switch (phase) {
                case 0:
                    // the in-game clock runs from 3:00 over the 180 second round
                    seconds = (int) (elapsed * 60L * 9L / 180000L);
                    // These are game seconds: elapsed 60000 gives 180, which is minutes 6 and
                    // seconds 0. At 180000 the clock reaches 12:00.
                    minutes = seconds / 60 + 3;
                    seconds %= 60;
                    checkTimers();
                    // Events 8 and 11 return before world.update and softKeyBar.animate, so the
                    // world does not advance on that frame.
                    switch (world.takeEvent()) {
                        case 8:
                            refreshBalls();
                            return;
                        case 11:
                            checkCleared();
                            return;
                        default:
                            // Any other event lets the world advance one step this frame.
                            TableView.updateTurn(1, 9, -1);
                            world.update();
                            break;
                    }
                    break;
                case 3:
                    TableView.updateTurn(1, 9, -1);
                    world.update();
                    TableView.update();
                    // Holding startTime at now keeps elapsed near one frame while the intro shows,
                    // and lastBallTime follows it, so the clock and the ball timer start from zero
                    // when play begins.
                    startTime = now;
                    lastBallTime = elapsed;
                    break;
            }
        }
        // With the dialog open only TableView animates, and the soft key bar does not.
        if (showingDialog) {
            TableView.update();
            return;
        }
        softKeyBar.animate();
    }

    public final void render(Graphics graphics) {
        // Phase 4 paints only the logo and the bar. Phases 1 to 3 draw the table and clock with
        // messages on top.
        switch (phase) {
            case 0:
                TableView.paint(graphics);
                TableView.paintClock(graphics, minutes, seconds);
                if (showingDialog) {
                    TableView.paintMenu(graphics, dialogText, -1);
                    softKeyBar.paint(graphics);
                    // Returning here keeps the soft key bar from being painted a second time below.
                    return;
                }
                break;
            case 1:
            case 2:
            case 3:
                TableView.paint(graphics);
                TableView.paintClock(graphics, minutes, seconds);
                TableView.paintMenu(graphics, messages, -1);
                break;
            case 4:
                TableView.paintLogo(graphics);
                break;
        }
        softKeyBar.paint(graphics);
    }

    // racks the fifteen object balls in a triangle of five rows
    private void layoutBalls() {
        // Slot 0 is never read because idx starts at 1, so order[1] to order[15] give the ball for
        // each rack position, row by row.
        int[] order = new int[]{0, 1, 2, 9, 10, 8, 6, 3, 15, 7, 14, 11, 12, 4, 13, 5};
        // The apex sits at half of tableSize across and at 3/10 of the way from yBounds[1] to
        // yBounds[14].
        int xPos = FixedMath.fixedDiv(PoolPhysics.tableSize, FixedMath.toFixed(2, 0));
        int yPos = PoolPhysics.yBounds[1] + FixedMath.fixedMul((PoolPhysics.yBounds[14] - PoolPhysics.yBounds[1]), FixedMath.fixedDiv(FixedMath.toFixed(3, 0), FixedMath.toFixed(10, 0)));
        // Centre spacing is two radii scaled by 101/100, which leaves a small gap between
        // neighbours. Rows sit 91/100 of that spacing apart.
        int spacing = FixedMath.fixedMul(Ball.DEFAULT_RADIUS, FixedMath.fixedDiv(FixedMath.toFixed(101, 0), FixedMath.toFixed(100, 0))) << 1;
        int yStep = FixedMath.fixedMul(spacing, FixedMath.fixedDiv(FixedMath.toFixed(91, 0), FixedMath.toFixed(100, 0)));
        int idx = 1;
        for (int row = 1; row <= 5; row++) {
            for (int col = 0; col < row; col++) {
                world.balls[order[idx]].posX = xPos + FixedMath.fixedMul(FixedMath.toFixed(col, 0), spacing);
                world.balls[order[idx]].posY = yPos;
                world.balls[order[idx]].active = true;
                world.balls[order[idx]].index = 9;
                idx++;
            }
            // Each row starts half a spacing further left and one yStep lower, so row n is centred
            // on the apex: row 5 spans the apex x plus or minus two spacings.
            xPos -= spacing >> 1;
            yPos -= yStep;
        }
    }

    /**
     * Called after world event 11. It moves to phase 1 with text 75 once no object ball is active.
     */
    private void checkCleared() {
        if (allBallsCleared()) {
            phase = 1;
            messages = FixedMath.wrapAll(new String[]{lookupText((short) 75)}, 1, TableView.getPanelWidth());
        }
    }

    private void refreshBalls() {
        world.setTargets(filterBalls(0, 0, false));
    }

    /**
     * Keeps indices: slot i holds world.balls[i] if it is active, otherwise null. Slot 0 always
     * holds the cue ball whatever its state.
     */
    private Ball[] collectActiveBalls() {
        Ball[] result = new Ball[ballCount];
        result[0] = world.balls[0];
        for (int i = 1; i < ballCount; i++) {
            if (world.balls[i].active) {
                result[i] = world.balls[i];
            }
        }
        return result;
    }

    /**
     * Returns object balls with a clear path first, then blocked ones, each group in index order,
     * padded with nulls to ballCount. Example: if 3 and 5 are clear and 4 is blocked, the result
     * is [3, 5, 4, null, ...]. The cue ball is never included.
     */
    private Ball[] filterBalls(int targetX, int targetY, boolean isStart) {
        Ball[] all = collectActiveBalls();
        Ball[] clear = new Ball[ballCount];
        Ball[] blocked = new Ball[ballCount];
        int clearCount = 0;
        int blockedCount = 0;
        for (int i = 1; i < all.length; i++) {
            if (all[i] == null) {
                continue;
            }
            if (ballSelector.isPathClear(i, world.balls, targetX, targetY, isStart)) {
                clear[clearCount++] = all[i];
            } else {
                blocked[blockedCount++] = all[i];
            }
        }
        System.arraycopy(blocked, 0, clear, clearCount, blockedCount);
        return clear;
    }

    /**
     * The round ends once elapsed passes 180000, and a ball is added each time more than 30000
     * pass since lastBallTime. Both can fire in the same frame, and the world still steps on the
     * frame the finale starts.
     */
    private void checkTimers() {
        if (paused || showingDialog) {
            return;
        }
        if (elapsed > 180000L) {
            startFinale();
        }
        if (elapsed - lastBallTime > 30000L) {
            lastBallTime = elapsed;
            addBall();
        }
    }

    /**
     * Draws one offset across the yBounds[1] to yBounds[14] span and one across the xBounds[22] to
     * xBounds[5] span, both seeded with the current time. The xBounds value is passed third and
     * the yBounds value last. The targets are then rebuilt so the new ball is included.
     */
    private void addBall() {
        int x = FixedMath.randomSeeded(PoolPhysics.yBounds[14] - PoolPhysics.yBounds[1], System.currentTimeMillis());
        int y = FixedMath.randomSeeded(PoolPhysics.xBounds[5] - PoolPhysics.xBounds[22], System.currentTimeMillis());
        world.addBall(9, false, y + PoolPhysics.xBounds[22], x + PoolPhysics.yBounds[1]);
        ballCount++;
        world.assignTargets(filterBalls(0, 0, false));
    }

    private void startFinale() {
        // Time-up: phase 2 shows text 76, and the next key posts event 0.
        messages = FixedMath.wrapAll(new String[]{lookupText((short) 76)}, 1, TableView.getPanelWidth());
        phase = 2;
    }

    /**
     * Skips the cue ball at index 0. With no object balls at all the result is true.
     */
    private boolean allBallsCleared() {
        Ball[] balls = world.balls;
        for (int i = 1; i < balls.length; i++) {
            if (balls[i].active) {
                return false;
            }
        }
        return true;
    }

    public final short pollPendingEvent() {
        // Read-and-clear, so each event reaches the caller once.
        short evt = pendingEvent;
        pendingEvent = (short) -1;
        return evt;
    }

    private String lookupText(short id) {
        // id must be a valid index into Menu.languageStrings.
        return Menu.languageStrings[id];
    }
}
