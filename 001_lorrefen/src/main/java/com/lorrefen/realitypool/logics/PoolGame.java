/*
 * Enforces eight-ball rules for a two-player match against a human or the computer, and sequences
 * the text panels shown between shots. Each frame, update polls PoolPhysics for an event; when a
 * shot ends, updateFrame snapshots the pocketed balls, runs the rule method for the current phase
 * (break, open table or groups set), and endTurn applies the collected FLAG_ bits: game over,
 * player swap, rerack and ball in hand. Queued messages and warnings then take over currentPhase
 * until a key or a ten-second timeout dismisses them, after which advanceTurn hands control to the
 * human aimer or starts the CPU countdown. Tip flags in Settings are saved as soon as a tip is
 * queued.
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

/**
 * Runs an eight-ball match: turn rules (break, group assignment, fouls and
 * the black), the message queues shown between shots, input routing to
 * {@link PoolPhysics}, and CPU turns through {@link ShotAi}.
 */
public final class PoolGame {

    /**
     * Values of currentPhase. 0, 10 and 11 are rule phases read by updateState; 1 to 3 are display
     * phases that replace them for a while, with the rule phase kept in previousState or
     * savedState.
     */
    private static final int STATE_BREAK = 0;
    private static final int STATE_MESSAGES = 1;
    private static final int STATE_WARNINGS = 2;
    private static final int STATE_LIST = 3;
    private static final int STATE_OPEN_TABLE = 10;
    private static final int STATE_GROUPS_SET = 11;

    /**
     * Ids sent to TableView for the turn display and ball ownership; getBallOwner also returns 0
     * for unowned balls and -1 for the cue ball, and for the black during the break.
     */
    private static final int PLAYER1 = 1;
    private static final int PLAYER2 = 2;

    /**
     * Group values compared with Settings.getState() and returned by groupOfBall: balls 1 to 7 are
     * red, 9 and up yellow, 8 black. COLOR_NONE means no group has been chosen yet.
     */
    private static final int COLOR_NONE = 0;
    private static final int COLOR_RED = 1;
    private static final int COLOR_YELLOW = 2;
    private static final int COLOR_BLACK = 3;

    /**
     * Distinct bits OR-ed into pending during the rule checks and acted on by endTurn; resetState
     * clears them before each shot is judged.
     */
    private static final int FLAG_RERACK = 1;
    private static final int FLAG_SWITCH_PLAYER = 1 << 1;
    private static final int FLAG_GAME_OVER = 1 << 2;
    private static final int FLAG_BALL_IN_HAND = 1 << 3;

    private static final int BALL_COUNT = 16;
    private static final int MESSAGE_SLOTS = 5;
    private static final int PENDING_MESSAGE_SLOTS = 2;
    private static final int PAUSE_TIMEOUT_MS = 10000;

    /**
     * Rule phase restored when the message panel is dismissed.
     */
    private int previousState;
    /**
     * Phase restored after the last warning; when warnings are raised while messages are up this
     * is STATE_MESSAGES, so warnings show on top of the messages.
     */
    private int savedState;
    private int listOffset;
    private int currentPhase;
    private int pending;
    /**
     * Snapshot from collectPocketedIndices, taken in resetState before the rules run; it never
     * holds the cue ball or the black.
     */
    private int[] pocketedIndices;
    private boolean foulCommitted;
    private final boolean againstComputer;
    private Settings playerOne;
    private Settings playerTwo;
    private Settings currentPlayer;
    private Settings otherPlayer;
    /**
     * Up to five messages for the current turn, shown together by showMessage; further ones are
     * dropped.
     */
    private String[] messageQueue = new String[MESSAGE_SLOTS];
    private int messageCount = 0;
    /**
     * Two-slot stack of one-time tips; showNextMessage pops from the top, so the last tip added is
     * shown first.
     */
    private String[] pendingWarnings = new String[PENDING_MESSAGE_SLOTS];
    private int pendingCount = 0;
    /**
     * Set when the CPU gets ball in hand; passed to chooseShot once and then cleared.
     */
    private boolean pendingShot = false;
    private boolean ballInHand = false;
    private ShotAi aiPlayer;
    private boolean isGameOver;
    /**
     * Set by the constructor and used by handleInput to call advanceTurn.
     */
    private static PoolGame instance;
    private String[] messageText;
    private String[] warningText;
    private String[] linesText;
    /**
     * False until the first message panel is dismissed; that dismissal reveals the soft key bar.
     */
    private boolean initialized;
    /**
     * Read and reset by consumeInput; -1 means nothing pending.
     */
    private short pendingInput;
    private int yPos;
    private SoftKeyBar softKeyBar;
    private PoolPhysics table;
    /**
     * Remaining update calls before the CPU shoots; zero means no CPU shot is scheduled.
     */
    private int aiDelay;
    private boolean aiThinking;
    /**
     * Time the current message or warning phase started; -1 makes update start the timer on its
     * next call.
     */
    private long stateEnteredAtMs = -1L;
    private boolean confirmingQuit;

    public PoolGame(String playerName) {

        // Set before anything calls isAiTurn, which depends on it.
        againstComputer = Menu.getSetting(4) == 1;
        instance = this;
        createPlayers(playerName);
        // initTable must precede initGame, because initAi hands the PoolPhysics instance to
        // ShotAi.
        initTable();
        // initGame loads the saved tip flags, so the controlsTipShown check below sees stored
        // values, and it sets currentPhase to STATE_BREAK, which showMessage then keeps in
        // previousState.
        initGame();

        ballInHand = true;
        addMessage(getText((short) 51));
        if (!Settings.controlsTipShown) {
            addPendingMessage(getText((short) 60));
            Settings.controlsTipShown = true;
            savePreferences();
        }
        // Enters STATE_MESSAGES with previousState = STATE_BREAK; the optional warning below shows
        // over it and returns to STATE_MESSAGES when dismissed.
        showMessage(messageQueue);
        if (Menu.getSetting(7) == 1) {
            showNextMessage(pendingWarnings);
        }
        // With this false, the first dismissal of the opening panel runs advanceTurn, reveals the
        // soft key bar and returns.
        initialized = false;
    }

    /**
     * Returns true when the break was a foul or needs a rerack, so updateState keeps STATE_BREAK
     * and the next shot is judged as a break again; false lets play move on. A break that touches
     * a ball but pockets nothing passes the turn onto an open table.
     */
    private boolean resolveBreak() {
        if (!isEightBallOff() && !isCueBallOut()) {
            if (hasNoCueTarget()) {
                markFoul();
                // The flag is set and saved, so this tip is queued only while it is still false,
                // and not on the computer's turn, which shows no warnings.
                if (!isAiTurn() && !Settings.noContactTipShown) {
                    addPendingMessage(getText((short) 62));
                    Settings.noContactTipShown = true;
                    savePreferences();
                }
                pending |= FLAG_SWITCH_PLAYER;
                return true;
            }
            // If anything colored dropped, assignGroups sets both players' states; endTurn then
            // moves the phase to STATE_GROUPS_SET because playerOne's state is no longer
            // COLOR_NONE, and the breaker keeps the turn since no switch bit is set.
            if (getPocketedCount() == 0) {
                pending |= FLAG_SWITCH_PLAYER;
                currentPhase = STATE_OPEN_TABLE;
            } else {
                assignGroups();
            }
            return false;
        }
        // Black or cue ball off the table on the break: endTurn re-racks and the other player
        // breaks.
        pending |= FLAG_RERACK | FLAG_SWITCH_PLAYER;
        markFoul();
        if (!isAiTurn() && !Settings.breakPotTipShown) {
            addPendingMessage(getText((short) 61));
            Settings.breakPotTipShown = true;
            savePreferences();
        }
        return true;
    }

    /**
     * Returns false only for a legal shot: black and cue ball still on the table and first contact
     * with a red or yellow. updateState then assigns groups if any colored ball dropped, or passes
     * the turn.
     */
    private boolean handleOpenTableTurn() {
        // Losing the black on an open table ends the match; announcePlayer names the opponent.
        if (isEightBallOff()) {
            markFoul();
            if (!isAiTurn() && !Settings.blackTooEarlyTipShown) {
                addPendingMessage(getText((short) 65));
                Settings.blackTooEarlyTipShown = true;
                savePreferences();
            }
            announcePlayer(otherPlayer);
            pending |= FLAG_GAME_OVER;
            return true;
        }
        if (isCueBallOut()) {
            markFoul();
            if (!isAiTurn() && !Settings.cueBallPottedTipShown) {
                addPendingMessage(getText((short) 66));
                Settings.cueBallPottedTipShown = true;
                savePreferences();
            }
            pending |= FLAG_SWITCH_PLAYER;
            return true;
        }
        // Reached only with both balls still on the table; a miss, or hitting the black first, is
        // a foul.
        if (!hasNoCueTarget() && getTargetGroup() != COLOR_BLACK) {
            return false;
        }
        markFoul();
        if (!isAiTurn() && !Settings.wrongBallFirstTipShown) {
            addPendingMessage(getText((short) 67));
            Settings.wrongBallFirstTipShown = true;
            savePreferences();
        }
        pending |= FLAG_SWITCH_PLAYER;
        return true;
    }

    /**
     * A player still on a group loses by losing the black, and fouls when the cue ball goes off or
     * hits nothing. A player on the black fouls on no contact, loses if anything else went off
     * (isFoulShot), wins by potting the black, and otherwise hands over the turn. Both paths that
     * do not return fall through to the first-contact and pot checks below.
     */
    private void handleSettledTurn() {
        if (currentPlayer.getState() != COLOR_BLACK) {
            if (isEightBallOff()) {
                markFoul();
                if (!isAiTurn() && !Settings.blackTooEarlyTipShown) {
                    addPendingMessage(getText((short) 65));
                    Settings.blackTooEarlyTipShown = true;
                    savePreferences();
                }
                announcePlayer(otherPlayer);
                pending |= FLAG_GAME_OVER;
                return;
            }
            if (isCueBallOut()) {
                markFoul();
                if (!isAiTurn() && !Settings.cueBallPottedTipShown) {
                    addPendingMessage(getText((short) 66));
                    Settings.cueBallPottedTipShown = true;
                    savePreferences();
                }
                pending |= FLAG_SWITCH_PLAYER;
                return;
            }
            if (hasNoCueTarget()) {
                markFoul();
                if (!isAiTurn() && !Settings.noBallHitTipShown) {
                    addPendingMessage(getText((short) 70));
                    Settings.noBallHitTipShown = true;
                    savePreferences();
                }
                pending |= FLAG_SWITCH_PLAYER;
                return;
            }
        } else {
            if (hasNoCueTarget()) {
                markFoul();
                if (!isAiTurn() && !Settings.noBallHitTipShown) {
                    addPendingMessage(getText((short) 70));
                    Settings.noBallHitTipShown = true;
                    savePreferences();
                }
                pending |= FLAG_SWITCH_PLAYER;
                return;
            }
            // isFoulShot is true if any red or yellow was pocketed or the cue ball is off, so a
            // black that drops together with another ball loses the game.
            if (isFoulShot()) {
                markFoul();
                if (!isAiTurn() && !Settings.blackWithOtherTipShown) {
                    addPendingMessage(getText((short) 69));
                    Settings.blackWithOtherTipShown = true;
                    savePreferences();
                }
                announcePlayer(otherPlayer);
                pending |= FLAG_GAME_OVER;
                return;
            }
            if (isEightBallPocketed()) {
                if (!isCueBallOut()) {
                    announcePlayer(currentPlayer);
                } else {
                    announcePlayer(otherPlayer);
                }
                pending |= FLAG_GAME_OVER;
                return;
            }
            // No pot while on the black: the turn passes, and the first-contact check below can
            // still add a foul.
            pending |= FLAG_SWITCH_PLAYER;
        }

        // First contact must be in the player's own group; for a player on the black that is ball
        // 8, since groupOfBall(8) is COLOR_BLACK. Example: a red player whose cue first hits ball
        // 10 gets COLOR_YELLOW here and fouls.
        if (getTargetGroup() != currentPlayer.getState()) {
            markFoul();
            if (!isAiTurn() && !Settings.wrongBallFirstTipShown) {
                addPendingMessage(getText((short) 67));
                Settings.wrongBallFirstTipShown = true;
                savePreferences();
            }
            pending |= FLAG_SWITCH_PLAYER;
            return;
        }
        // computeGroup is 0 when nothing or a mix was pocketed, so only a clean pot of own balls
        // keeps the turn. Example: reds 3 and 5 for the red player give COLOR_RED and the turn
        // stays; red 3 with yellow 12 gives 0 and the turn passes without a foul.
        if (!matchesCurrentGroup()) {
            pending |= FLAG_SWITCH_PLAYER;
        }
        // Pocketing only opponent balls is both a foul and a turn change.
        if (matchesOtherGroup()) {
            pending |= FLAG_SWITCH_PLAYER;
            markFoul();
            if (!isAiTurn() && !Settings.opponentBallTipShown) {
                addPendingMessage(getText((short) 68));
                Settings.opponentBallTipShown = true;
                savePreferences();
            }
        }
    }

    /**
     * Runs the rule method for the current phase, then endTurn, which turns the collected flags
     * into effects.
     */
    private void updateState() {
        if (isRunning()) {
            switch (currentPhase) {
                case STATE_BREAK:
                    // A clean break leaves STATE_OPEN_TABLE here; if assignGroups ran, endTurn
                    // replaces it with STATE_GROUPS_SET.
                    if (!resolveBreak()) {
                        currentPhase = STATE_OPEN_TABLE;
                    }
                    break;
                case STATE_OPEN_TABLE:
                    if (!handleOpenTableTurn()) {
                        if (getPocketedCount() != 0) {
                            assignGroups();
                        } else {
                            pending |= FLAG_SWITCH_PLAYER;
                        }
                    }
                    break;
                case STATE_GROUPS_SET:
                    handleSettledTurn();
                    break;
                default:
                    break;
            }
        }
        endTurn();
    }

    /**
     * Gives the shooter the group of the pocketed balls and the opponent the other one.
     * computeGroup returns 0 for a mixed pot, which takes the last branch and picks a group
     * through selectGroup.
     */
    private void assignGroups() {
        int colorText;
        if (computeGroup() == COLOR_RED) {
            currentPlayer.transitionTo(COLOR_RED);
            otherPlayer.transitionTo(COLOR_YELLOW);
            // The two text indices are swapped on the computer's turn; the branches below keep the
            // same pairing.
            colorText = isAiTurn() ? 72 : 73;
        } else if (computeGroup() == COLOR_YELLOW) {
            currentPlayer.transitionTo(COLOR_YELLOW);
            otherPlayer.transitionTo(COLOR_RED);
            colorText = isAiTurn() ? 73 : 72;
        } else {
            int group;
            if (FixedMath.randomBelow(1) == 0) {
                group = COLOR_YELLOW;
            } else {
                group = COLOR_RED;
            }
            selectGroup(group);
            if (isAiTurn()) {
                colorText = group == COLOR_RED ? 72 : 73;
            } else {
                colorText = group == COLOR_RED ? 73 : 72;
            }
        }
        // The announcement joins text 53, the color text and text 74; ownership is then re-sent so
        // TableView shows who owns each ball.
        addMessage(new StringBuffer().append(getText((short) 53)).append(getText((short) colorText)).append(
                getText((short) 74)).toString());
        TableView.dispatchResults(getBallOwners());
    }

    /**
     * True when getActiveBalls offers the black as a target: the player is already on the black,
     * or none of the balls in their range is active. endTurn uses this to move the player to
     * COLOR_BLACK.
     */
    private boolean isEightBallActive() {
        if (getActiveBalls()[8] != null) {
            return true;
        }
        return false;
    }

    /**
     * Sets the shooter's state and gives the opponent the remaining color; returns what
     * transitionTo returned for the shooter.
     */
    private boolean selectGroup(int group) {
        boolean picked = currentPlayer.transitionTo(group);
        if (group == COLOR_RED) {
            otherPlayer.transitionTo(COLOR_YELLOW);
        } else {
            otherPlayer.transitionTo(COLOR_RED);
        }
        return picked;
    }

    /**
     * Reads the pocketed field, whereas isEightBallOff reads active.
     */
    private boolean isEightBallPocketed() {
        return table.balls[8].pocketed;
    }

    /**
     * chooseShot gets the current targets and whether the CPU has ball in hand; pendingShot is
     * cleared before shoot so it applies to one turn only.
     */
    private void runAiShot() {
        aiPlayer.chooseShot(getActiveBalls(), pendingShot);
        pendingShot = false;
        aiPlayer.shoot();
    }

    private void endTurn() {
        if (currentPhase == STATE_GROUPS_SET) {
            if (currentPlayer.getState() != COLOR_BLACK || currentPlayer.flagged) {
                currentPlayer.flagged = false;
            }
            if (otherPlayer.getState() != COLOR_BLACK || otherPlayer.flagged) {
                otherPlayer.flagged = false;
            }
        }
        // Once groups exist this promotes the phase; after assignGroups on the break or open
        // table, this is how STATE_GROUPS_SET is reached.
        if (playerOne.getState() != COLOR_NONE) {
            currentPhase = STATE_GROUPS_SET;
        }
        // A foul in any rule check gives the next player ball in hand.
        if (foulCommitted) {
            ballInHand = true;
        }
        // Game over skips the swap, rerack and black checks; finishGame shows the final messages.
        if ((pending & FLAG_GAME_OVER) != 0) {
            finishGame();
            return;
        }
        // The swap happens before the black check below, so isEightBallActive and transitionTo act
        // on the incoming player.
        if ((pending & FLAG_SWITCH_PLAYER) != 0) {
            swapPlayers();
        }
        // layoutBalls puts the fifteen object balls back in the triangle but does not place the
        // cue ball, so if it is off the table the next player gets it in hand.
        if ((pending & FLAG_RERACK) != 0) {
            TableView.reset();
            layoutBalls();
            if (!table.balls[0].active) {
                ballInHand = true;
            }
        }
        if ((pending & FLAG_BALL_IN_HAND) != 0) {
            ballInHand = true;
        }
        if (isEightBallActive()) {
            if (!isAiTurn() && !Settings.blackTargetTipShown) {
                addPendingMessage(getText((short) 64));
                Settings.blackTargetTipShown = true;
                savePreferences();
            }
            currentPlayer.transitionTo(COLOR_BLACK);
        }
        // Shows the messages, then any warning on top of them.
        flushMessages();
    }

    private boolean isAllowed() {
        return true;
    }

    private boolean matchesCurrentGroup() {
        return computeGroup() == currentPlayer.getState();
    }

    private boolean matchesOtherGroup() {
        return computeGroup() == otherPlayer.getState();
    }

    /**
     * Returns the group shared by every pocketed colored ball, or 0 when none or a mix was
     * pocketed. pocketedIndices excludes the cue and the black, so the result is red, yellow or 0.
     * Example: {2, 6} gives COLOR_RED; {2, 11} gives 0.
     */
    private int computeGroup() {
        if (getPocketedCount() != 0) {
            int firstGroup = groupOfBall(pocketedIndices[0]);
            for (int i = 1; i < getPocketedCount(); i++) {
                if (groupOfBall(pocketedIndices[i]) != firstGroup) {
                    return 0;
                }
            }
            return firstGroup;
        }
        return 0;
    }

    private boolean isEightBallOff() {
        if (!table.balls[8].active) {
            return true;
        }
        return false;
    }

    private boolean isFoulShot() {
        if (getPocketedCount() != 0 || isCueBallOut()) {
            return true;
        }
        return false;
    }

    /**
     * Builds a 16-slot array indexed by ball number holding the cue ball at 0 and only the balls
     * the current player may aim at; the other slots stay null. Red covers 1 to 7, yellow 9 to 15,
     * an open table 1 to 15 without the black. Example: a red player with only ball 4 active gets
     * slots 0 and 4; once 4 is gone, slot 8 is filled instead.
     */
    private Ball[] getActiveBalls() {
        Ball[] tableBalls = new Ball[BALL_COUNT];
        tableBalls[0] = table.balls[0];

        // On the black only the cue ball and the black are returned.
        if (currentPlayer.getState() == COLOR_BLACK) {
            tableBalls[8] = table.balls[8];
            return tableBalls;
        }

        int start;
        int end;
        if (currentPlayer.getState() == COLOR_RED) {
            start = 1;
            end = 8;
        } else if (currentPlayer.getState() == COLOR_YELLOW) {
            start = 9;
            end = 16;
        } else {
            start = 1;
            end = 16;
        }

        // Stays true while none of the player's balls is left on the table.
        boolean groupCleared = true;
        for (int i = start; i < end; i++) {
            // isCueOrBlack keeps ball 8 out of the open-table range.
            if (!isCueOrBlack(i) && table.balls[i].active) {
                tableBalls[i] = table.balls[i];
                groupCleared = false;
            }
        }
        if (groupCleared) {
            tableBalls[8] = table.balls[8];
        }
        return tableBalls;
    }

    /**
     * Stable partition of the current targets: balls with a clear path by ShotAi.isPathClear keep
     * index order, then the blocked ones, then nulls. Example: targets 3, 5, 7 with 5 blocked give
     * [3, 7, 5, null, ...]. The loop starts at 1, so the cue ball is never a target.
     */
    private Ball[] pickTargets(int zoneCount, int foulBall, boolean freeBall) {
        Ball[] balls = getActiveBalls(),
                clearBalls = new Ball[BALL_COUNT],
                blockedBalls = new Ball[BALL_COUNT];
        int clearCount = 0;
        int blockedCount = 0;
        for (int i = 1; i < balls.length; i++) {
            if (balls[i] != null) {
                if (aiPlayer.isPathClear(i, table.balls, zoneCount,
                        foulBall, freeBall)) {
                    clearBalls[clearCount++] = balls[i];
                } else {
                    blockedBalls[blockedCount++] = balls[i];
                }
            }
        }
        // Balls with a clear path come first, the rest follow.
        System.arraycopy(blockedBalls, 0, clearBalls,
                clearCount, blockedCount);
        return clearBalls;
    }

    /**
     * Group of the first ball the cue ball struck, or 0 when it struck nothing.
     */
    private int getTargetGroup() {
        if (getFirstContact() == null) {
            return 0;
        }
        return groupOfBall(getFirstContact().index);
    }

    /**
     * Returns 0 for the cue ball and for indices outside 1 to 16.
     */
    private int groupOfBall(int index) {
        if (index == 8) {
            return COLOR_BLACK;
        }
        if (index > 0 && index < 8) {
            return COLOR_RED;
        }
        if (index > 8 && index <= BALL_COUNT) {
            return COLOR_YELLOW;
        }
        return 0;
    }

    /**
     * The cue ball and the black, which isCueOrBlack keeps out of group scans and pocket counts; a
     * new array is built on each call.
     */
    private int[] getEndBallIndices() {
        int[] idxs = new int[2];
        idxs[0] = 0;
        idxs[1] = 8;
        return idxs;
    }

    /**
     * Passed to TableView.updateTurn: 8 when the black is a target, a fixed ball number per group,
     * or -1 while the table is open.
     */
    private int getHintIndex() {
        if (isEightBallActive()) {
            return 8;
        }
        if (currentPlayer.getState() == COLOR_RED) {
            return 3;
        }
        if (currentPlayer.getState() == COLOR_YELLOW) {
            return 11;
        }
        return -1;
    }

    /**
     * Slot 0 of orderedIndices is never read because lineIdx starts at 1; slots 1 to 15 fill rows
     * of 1 to 5 balls, so ball 8 (slot 5) sits in the middle of the third row. Only posX, posY and
     * active are set, and the cue ball is untouched.
     */
    private void layoutBalls() {
        // Racks the object balls row by row into a triangle.
        final int[] orderedIndices = {0, 1, 2, 9, 10, 8, 6, 3, 15, 7, 14,
                11, 12, 4, 13, 5};
        // The apex starts at half the table size across, and 30% of the way from yBounds[1] to
        // yBounds[14].
        int fx = FixedMath.fixedDiv(PoolPhysics.tableSize,
                FixedMath.toFixed(2, 0));
        int fy = PoolPhysics.yBounds[1]
                + FixedMath.fixedMul(
                PoolPhysics.yBounds[14]
                        - PoolPhysics.yBounds[1],
                FixedMath
                        .fixedDiv(FixedMath.toFixed(3, 0),
                                FixedMath.toFixed(10, 0)));
        // The diameter is 2 × radius × 1.01 and rows are 0.91 diameters apart, so neighbors in a
        // row and across rows start slightly more than one diameter apart.
        int ballDiameter = FixedMath.fixedMul(Ball.DEFAULT_RADIUS,
                FixedMath.fixedDiv(FixedMath.toFixed(101, 0),
                        FixedMath.toFixed(100, 0))) << 1;
        int rowSpacing = FixedMath
                .fixedMul(
                        ballDiameter,
                        FixedMath.fixedDiv(FixedMath.toFixed(91, 0),
                                FixedMath.toFixed(100, 0)));
        int lineIdx = 1;
        // Row i holds i balls from fx to fx + (i − 1)·d; each following row starts half a diameter
        // further left and one rowSpacing lower in y, so row 5 spans the first fx − 2d to fx + 2d.
        for (int i = 1; i <= 5; i++) {
            for (int j = 0; j < i; j++) {
                table.balls[orderedIndices[lineIdx]].posX =
                        fx + FixedMath.fixedMul(FixedMath
                                .toFixed(j, 0), ballDiameter);
                table.balls[orderedIndices[lineIdx]].posY = fy;
                table.balls[orderedIndices[lineIdx]].active = true;
                lineIdx++;
            }
            fx -= (ballDiameter >> 1);
            fy -= rowSpacing;
        }
    }

    /**
     * Ownership code for one ball: -1 for the cue ball and for the black during the break, 0 while
     * the current player has no group or when nobody holds the ball's group, else the id of the
     * holder. The black belongs to the current player once they are on it. Example: playerOne
     * yellow, playerTwo red, ball 12 gives PLAYER1.
     */
    private int getBallOwner(int ballIndex) {
        if ((ballIndex == 8) && (currentPhase == STATE_BREAK)) {
            return -1;
        }
        if (ballIndex == 0) {
            return -1;
        }
        if (currentPlayer.getState() == COLOR_NONE) {
            return 0;
        }
        int ballGroup = groupOfBall(ballIndex);
        if ((ballIndex == 8)
                && (currentPlayer.getState() == ballGroup)) {
            if (currentPlayer == playerOne) {
                return PLAYER1;
            }
            return PLAYER2;
        }
        if (playerOne.getState() == ballGroup) {
            return PLAYER1;
        }
        if (playerTwo.getState() == ballGroup) {
            return PLAYER2;
        }
        return 0;
    }

    /**
     * update counts this down and fires the CPU shot when it reaches zero.
     */
    private void startCountdown() {
        aiDelay = 2;
    }

    /**
     * The quit confirmation is drawn alone and returns early; otherwise the thinking panel, the
     * soft keys and the panel for the current display phase are drawn in that order.
     */
    public final void render(Graphics g) {
        TableView.paint(g);

        if (confirmingQuit) {
            TableView.paintMenu(g, linesText, -1);
            softKeyBar.paint(g);
            return;
        }

        if (aiThinking) {
            String[] lines = new String[1];
            lines[0] = new StringBuffer().append(currentPlayer.resolveLabel())
                    .append(getText((short) 52)).toString();

            // The thinking text is the player's label joined with text 52, wrapped to the panel
            // width.
            TableView.paintMenu(g, FixedMath.wrapAll(
                    lines, 1, TableView.getPanelWidth()), -1);
        }

        softKeyBar.paint(g);

        if (currentPhase == STATE_WARNINGS) {
            TableView.paintMenu(g, warningText, -1);
            return;
        }
        if (currentPhase == STATE_MESSAGES) {
            TableView.paintMenu(g, messageText, -1);
            return;
        }
        if (currentPhase == STATE_LIST) {
            TableView.paintMenu(g, linesText, listOffset
                    + yPos);
        }
    }

    /**
     * After game over the key is ignored and pendingInput becomes 0. Otherwise soft keys are
     * checked first, other keys are dropped while the quit confirmation is up, and the rest
     * dismiss the message panel, step through warnings, or go to the physics aimer.
     */
    public final void handleInput(int action, int gameAction) {
        if (isGameOver) {
            pendingInput = 0;
            return;
        }

        if (handleSoftKey(action)) {
            return;
        }
        if (confirmingQuit) {
            return;
        }

        // Because warnings are raised after the messages, this runs only once the last warning has
        // been dismissed; it restores the rule phase and starts the next turn.
        if (currentPhase == STATE_MESSAGES) {
            currentPhase = previousState;
            instance.advanceTurn();
            if (!initialized) {
                initialized = true;
                softKeyBar.reveal();
                return;
            }
        } else if (currentPhase == STATE_WARNINGS) {
            // When no warning is left, the phase returns to savedState.
            if (!showNextMessage(pendingWarnings)) {
                currentPhase = savedState;
                return;
            }
        } else {
            table.onKeyDown(action, gameAction);
        }
    }

    /**
     * Handles key codes -7 and -6 and returns true only when the key is fully consumed; revealing
     * a hidden bar returns false so the key also reaches handleInput, and opening the quit
     * confirmation returns false but handleInput then drops the key.
     */
    private boolean handleSoftKey(int action) {
        if (action == -7) {
            if (confirmingQuit) {
                // The confirmed quit is left for consumeInput.
                pendingInput = 12;
                return true;
            }
            if (!softKeyBar.isHidden()) {
                if (table.isReady()) {
                    pendingInput = 7;
                    return true;
                }
            } else if (table.isReady()) {
                softKeyBar.reveal();
            }
        }

        if (action == -6) {
            if (confirmingQuit) {
                // Cancel recreates the bar with the same arguments initGame uses.
                softKeyBar = new SoftKeyBar(4, 35);
                confirmingQuit = false;
                return true;
            }
            if (!softKeyBar.isHidden()) {
                linesText = FixedMath.wrapAll(new String[]{getText((short) 36)}, 1,
                        TableView.getPanelWidth());
                confirmingQuit = true;
                softKeyBar = new SoftKeyBar(13, 12);
                softKeyBar.setSuspended(true);
            } else if (table.isReady()) {
                softKeyBar.reveal();
            }
        }

        return false;
    }

    /**
     * previousState is kept only when coming from another phase, so a second call while messages
     * are up does not store STATE_MESSAGES as the phase to return to. The timeout clock is
     * restarted.
     */
    private void showMessage(String[] messages) {
        messageText = FixedMath.wrapAll(messages,
                1, TableView.getPanelWidth());
        if (currentPhase != STATE_MESSAGES) {
            previousState = currentPhase;
        }
        stateEnteredAtMs = -1L;
        currentPhase = STATE_MESSAGES;
    }

    /**
     * Pops the newest warning and returns false when none is left. It indexes the array with
     * pendingCount, so the argument must be pendingWarnings.
     */
    private boolean showNextMessage(String[] messages) {
        if (pendingCount == 0) {
            return false;
        }
        warningText = FixedMath.wrapAll(new String[]{messages[--pendingCount]}, 1,
                TableView.getPanelWidth());
        if (currentPhase != STATE_WARNINGS) {
            savedState = currentPhase;
        }
        stateEnteredAtMs = -1L;
        currentPhase = STATE_WARNINGS;
        return true;
    }

    public final void moveCue(int action, int gameAction) {
        table.onKeyUp(action, gameAction);
    }

    /**
     * aiDelay counts update calls. startCountdown sets it to 2, so the CPU shoots on the second
     * call, with the thinking overlay drawn in between.
     */
    public final void update() {
        if (aiDelay > 0) {
            aiThinking = true;
            --aiDelay;
            if (aiDelay == 0) {
                runAiShot();
                aiThinking = false;
            }
            return;
        }

        // Physics events come first; the rest of the frame runs only when the result is none of 8,
        // 9 or 11.
        short result = table.takeEvent();

        // Result 8 refreshes ownership and then judges the shot through updateFrame.
        if (result == 8) {
            TableView.dispatchResults(getBallOwners());
            updateFrame();
            return;
        }

        // Result 9 re-sends the current targets, as advanceTurn does for a human.
        if (result == 9) {
            TableView.setBalls(getActiveBalls());
            table.setTargets(pickTargets(0, 0,
                    false));
            return;
        }

        if (result == 11) {
            TableView.dispatchResults(getBallOwners());
            return;
        }

        softKeyBar.animate();

        long currentTime = System.currentTimeMillis();
        // Message and warning panels close after PAUSE_TIMEOUT_MS through a simulated key, except
        // after game over.
        if (currentPhase == STATE_MESSAGES
                || currentPhase == STATE_WARNINGS) {
            if (stateEnteredAtMs == -1L) {
                stateEnteredAtMs = System.currentTimeMillis();
            }
            if (currentTime - stateEnteredAtMs > PAUSE_TIMEOUT_MS && !isGameOver) {
                stateEnteredAtMs = -1L;
                handleInput(1, 1);
                return;
            }

            if (currentPhase == STATE_MESSAGES) {
                // An empty message queue is dismissed on the same update it appears.
                if (messageCount == 0) {
                    handleInput(1, 1);
                }
                TableView.update();
                return;
            }

            if (currentPhase == STATE_WARNINGS) {
                TableView.update();
                return;
            }
        }

        if (confirmingQuit) {
            TableView.update();
            return;
        }

        // The turn display and the physics step run only when no panel and no quit confirmation is
        // up.
        TableView.updateTurn(currentPlayerId(),
                getHintIndex(), -1);

        table.update();
    }

    private void updateFrame() {
        // resetState clears the last shot's flags and queues and takes the pocket snapshot the
        // rules read.
        resetState();
        updateState();
    }

    /**
     * Each value is returned once; later calls get -1 until a soft key or game-over input sets it
     * again.
     */
    public final short consumeInput() {
        short input = pendingInput;
        pendingInput = -1;
        return input;
    }

    /**
     * Starts the next shot after the message panel closes: a human with ball in hand places the
     * cue ball first, the CPU gets its countdown, and otherwise the human's targets go to the view
     * and the physics.
     */
    private void advanceTurn() {
        if (deferUntilReady()) {
            return;
        }
        if (isAiTurn()) {
            startCountdown();
            return;
        }
        TableView.setBalls(getActiveBalls());
        table.setTargets(pickTargets(0, 0, false));
    }

    private int currentPlayerId() {
        if (currentPlayer == playerOne) {
            return PLAYER1;
        }
        return PLAYER2;
    }

    /**
     * Only playerTwo can be the CPU, and only when againstComputer is set from Menu setting 4.
     */
    private boolean isAiTurn() {
        if (currentPlayer == playerTwo && againstComputer) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only for a human with ball in hand, after starting placement with startAim. For
     * the CPU it records pendingShot for chooseShot and returns false, so the countdown still
     * starts.
     */
    private boolean deferUntilReady() {
        if (ballInHand) {
            if (!isAiTurn()) {
                table.startAim(isAllowed());
                return true;
            }
            pendingShot = true;
        }
        return false;
    }

    /**
     * True when the cue ball touched no other ball during the shot.
     */
    private boolean hasNoCueTarget() {
        if (getFirstContact() == null) {
            return true;
        }
        return false;
    }

    private int getPocketedCount() {
        return pocketedIndices.length;
    }

    private boolean isCueBallOut() {
        if (!table.balls[0].active) {
            return true;
        }
        return false;
    }

    private boolean isCueOrBlack(int index) {
        int[] endBalls = getEndBallIndices();
        for (int i = 0; i < endBalls.length; i++) {
            if (index == endBalls[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two passes over the balls: count, then fill an array of exactly that size in ball-number
     * order. No colored ball with pocketed set gives an empty array, so getPocketedCount returns
     * 0.
     */
    private int[] collectPocketedIndices() {
        Ball[] balls = table.balls;
        int count = 0;
        for (int i = 0; i < 16; i++) {
            if (!isCueOrBlack(i) && balls[i].pocketed) {
                count++;
            }
        }
        int[] idxs = new int[count];
        int k = 0;
        for (int i = 0; i < 16; i++) {
            if (!isCueOrBlack(i) && balls[i].pocketed) {
                idxs[k++] = i;
            }
        }
        return idxs;
    }

    /**
     * Its index gives the group in getTargetGroup; null means no contact.
     */
    private Ball getFirstContact() {
        return table.balls[0].partner;
    }

    /**
     * The swap comes first, so isAiTurn and the text choices below refer to the incoming player.
     * The CPU message joins text 49, its label and text 79.
     */
    private void swapPlayers() {
        Settings prevPlayer = currentPlayer;
        currentPlayer = otherPlayer;
        otherPlayer = prevPlayer;
        String message;
        if (isAiTurn()) {
            message = new StringBuffer().append(
                    getText((short) 49)).append(currentPlayer.resolveLabel())
                    .append(getText((short) 79)).toString();
        } else if (currentPlayer == playerOne) {
            message = getText((short) 51);
        } else {
            message = getText((short) 50);
        }
        addMessage(message);
    }

    private void markFoul() {
        foulCommitted = true;
    }

    /**
     * isGameOver makes handleInput ignore keys and stops the panel timeout. A one-time tip is
     * added when Menu setting 2 is 2, then the queue, holding the result announcement, is shown.
     */
    private void finishGame() {
        isGameOver = true;
        if (Menu.getSetting(2) == 2 && !Settings.gameOverTipShown) {
            addMessage(getText((short) 71));
            Settings.gameOverTipShown = true;
            savePreferences();
        }
        flushMessages();
    }

    /**
     * Only the first announcement counts; once game over is flagged or set, later calls queue
     * nothing. Only playerTwo against the computer gets a label prefix.
     */
    private void announcePlayer(Settings player) {
        if (isGameOver
                || (pending & FLAG_GAME_OVER) != 0) {
            return;
        }
        String playerLabel = "";
        int playerMessage;
        if (againstComputer && player == playerTwo) {
            playerMessage = 56;
            playerLabel = playerTwo.resolveLabel();
        } else if (player == playerOne) {
            playerMessage = 54;
        } else {
            playerMessage = 55;
        }
        // Human players get an empty label, so only text 54 or 55 is shown.
        addMessage(new StringBuffer().append(playerLabel).append(
                getText((short) playerMessage)).toString());
        pending |= FLAG_GAME_OVER;
    }

    /**
     * A full queue drops the message silently; resetState replaces the queue before each shot is
     * judged.
     */
    private void addMessage(String msg) {
        if (messageCount == MESSAGE_SLOTS) {
            return;
        }
        messageQueue[messageCount++] = msg;
    }

    /**
     * A third tip in one shot is dropped, as is any tip on the computer's turn.
     */
    private void addPendingMessage(String msg) {
        if (isAiTurn()) {
            return;
        }
        if (pendingCount == PENDING_MESSAGE_SLOTS) {
            return;
        }
        pendingWarnings[pendingCount++] = msg;
    }

    /**
     * Menu setting 6 picks the range: level 0 gives 0x320 (800) plus randomBelow(800), level 1
     * gives 0x3E8 (1000) plus randomBelow(499), level 2 gives 0x5DC (1500) plus randomBelow(499),
     * any other value keeps 2000. The result goes to ShotAi with the physics table.
     */
    private void initAi() {
        int delay = 2000;
        byte aiLevel = Menu.getSetting(6);
        if (aiLevel == 0) {
            delay = FixedMath.randomBelow(800) + 0x320;
        } else if (aiLevel == 1) {
            delay = FixedMath.randomBelow(499) + 0x3E8;
        } else if (aiLevel == 2) {
            delay = FixedMath.randomBelow(499) + 0x5DC;
        }
        aiPlayer = new ShotAi(delay, table);
    }

    /**
     * Adds the ball-in-hand tip once, then shows the messages and, over them, the newest pending
     * warning.
     */
    private void flushMessages() {
        if (ballInHand && !Settings.ballInHandTipShown) {
            addMessage(getText((short) 63));
            Settings.ballInHandTipShown = true;
            savePreferences();
        }
        showMessage(messageQueue);
        showNextMessage(pendingWarnings);
    }

    private void giveBallInHand() {
        ballInHand = true;
    }

    private boolean isRunning() {
        return true;
    }

    private void initGame() {
        // Restores the one-time tip flags that savePreferences writes into Menu extra data.
        Settings.loadFlags(Menu.getExtraData(), 0);
        pendingInput = -1;
        isGameOver = false;
        initAi();
        softKeyBar = new SoftKeyBar(4, 35);
        stateEnteredAtMs = -1L;
        currentPhase = STATE_BREAK;
    }

    /**
     * Racks before table.reset and resetCue, and starts with ball in hand for the first break.
     */
    private void initTable() {
        table = new PoolPhysics(BALL_COUNT, 0, false);
        layoutBalls();
        table.reset();
        table.resetCue();
        giveBallInHand();
    }

    /**
     * Clears per-shot state and snapshots the pocketed balls. It must run before updateState,
     * which reads pocketedIndices.
     */
    private void resetState() {
        ballInHand = false;
        foulCommitted = false;
        messageQueue = new String[MESSAGE_SLOTS];
        messageCount = 0;
        pendingWarnings = new String[PENDING_MESSAGE_SLOTS];
        pendingCount = 0;
        pending = 0;
        pocketedIndices = collectPocketedIndices();
    }

    /**
     * playerOne gets no name; the name passed to the constructor goes to playerTwo, the only
     * player isAiTurn can treat as the CPU. playerOne shoots first.
     */
    private void createPlayers(String otherPlayerName) {
        playerOne = new Settings(null);
        playerTwo = new Settings(otherPlayerName);
        currentPlayer = playerOne;
        otherPlayer = playerTwo;
    }

    /**
     * One code per ball from getBallOwner, passed to TableView.dispatchResults.
     */
    private int[] getBallOwners() {
        int[] owners = new int[BALL_COUNT];
        for (int i = 0; i < BALL_COUNT; i++) {
            owners[i] = getBallOwner(i);
        }
        return owners;
    }

    /**
     * The short is used directly as an index into Menu.languageStrings.
     */
    private String getText(short stringBase) {
        return Menu.languageStrings[stringBase];
    }

    /**
     * Writes every Settings tip flag into Menu extra data and saves the record store; callers run
     * it right after setting a flag, so each tip stays shown-once across sessions.
     */
    private void savePreferences() {
        Menu.setExtraData(Settings.saveFlags());
        Menu.saveRecordStore("christmaspool");
    }

}
