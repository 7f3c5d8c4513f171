/*
 * Holds per-instance state with a fixed set of allowed moves, plus one static one-shot flag per
 * in-game tip and one for the challenge intro. loadFlags and saveFlags convert these flags to and
 * from a byte array. Both use the same layout, with flags at offsets 1 to 13 after the start, so
 * saveFlags output read with loadFlags(data, 0) restores them.
 */
package com.lorrefen.realitypool.logics;

import com.lorrefen.realitypool.control.MainCanvas;
import com.lorrefen.realitypool.smartmenu.Menu;

public final class Settings {

    /**
     * 0 is the starting value. transitionTo moves it to 1 or 2 and from either of those to 3.
     */
    private int state = 0;

    public boolean active = true;
    public boolean flagged;
    private String label;

    public static boolean controlsTipShown;
    public static boolean noContactTipShown;
    public static boolean ballInHandTipShown;
    public static boolean breakPotTipShown;
    public static boolean blackTargetTipShown;
    public static boolean blackTooEarlyTipShown;
    public static boolean cueBallPottedTipShown;
    public static boolean opponentBallTipShown;
    public static boolean wrongBallFirstTipShown;
    public static boolean noBallHitTipShown;
    public static boolean gameOverTipShown;
    public static boolean blackWithOtherTipShown;
    public static boolean challengeIntroShown;

    /**
     * When a label was given this returns MainCanvas.getLabelText(), not the label itself.
     * Otherwise it returns Menu.getName().
     */
    public final String resolveLabel() {
        return label != null ? MainCanvas.getLabelText() : Menu.getName();
    }

    public Settings() {
    }

    public Settings(String text) {
        label = text;
    }

    public final int getState() {
        return state;
    }

    /**
     * The allowed moves are 0 to 1, 0 to 2, 1 to 3 and 2 to 3. Any other request, including the
     * current state again, returns false and leaves state unchanged, so 3 is final.
     */
    public final boolean transitionTo(int newState) {
        boolean accepted = false;
        if (state == 0 && (newState == 2 || newState == 1)) {
            accepted = true;
        } else if ((state == 2 || state == 1) && newState == 3) {
            accepted = true;
        }
        if (accepted) {
            state = newState;
        }
        return accepted;
    }

    /**
     * Pre-increment skips data[pos] and reads data[pos+1] through data[pos+13], so data needs at
     * least pos + 14 bytes. Only a byte equal to 1 counts as true.
     */
    public static final void loadFlags(byte[] data, int pos) {
        controlsTipShown = data[++pos] == 1;
        noContactTipShown = data[++pos] == 1;
        ballInHandTipShown = data[++pos] == 1;
        breakPotTipShown = data[++pos] == 1;
        blackTargetTipShown = data[++pos] == 1;
        blackTooEarlyTipShown = data[++pos] == 1;
        cueBallPottedTipShown = data[++pos] == 1;
        opponentBallTipShown = data[++pos] == 1;
        wrongBallFirstTipShown = data[++pos] == 1;
        noBallHitTipShown = data[++pos] == 1;
        gameOverTipShown = data[++pos] == 1;
        blackWithOtherTipShown = data[++pos] == 1;
        challengeIntroShown = data[++pos] == 1;
    }

    public static final byte[] saveFlags() {
        // Fifteen bytes: index 0 and index 14 stay 0, and the flags fill 1 to 13 in the order
        // loadFlags reads them.
        byte[] data = new byte[15];
        int idx = 0;
        data[++idx] = (byte) (controlsTipShown ? 1 : 0);
        data[++idx] = (byte) (noContactTipShown ? 1 : 0);
        data[++idx] = (byte) (ballInHandTipShown ? 1 : 0);
        data[++idx] = (byte) (breakPotTipShown ? 1 : 0);
        data[++idx] = (byte) (blackTargetTipShown ? 1 : 0);
        data[++idx] = (byte) (blackTooEarlyTipShown ? 1 : 0);
        data[++idx] = (byte) (cueBallPottedTipShown ? 1 : 0);
        data[++idx] = (byte) (opponentBallTipShown ? 1 : 0);
        data[++idx] = (byte) (wrongBallFirstTipShown ? 1 : 0);
        data[++idx] = (byte) (noBallHitTipShown ? 1 : 0);
        data[++idx] = (byte) (gameOverTipShown ? 1 : 0);
        data[++idx] = (byte) (blackWithOtherTipShown ? 1 : 0);
        data[++idx] = (byte) (challengeIntroShown ? 1 : 0);
        return data;
    }
}
