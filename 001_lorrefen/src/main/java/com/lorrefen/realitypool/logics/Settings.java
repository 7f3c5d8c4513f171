package com.lorrefen.realitypool.logics;

import com.lorrefen.realitypool.control.MainCanvas;
import com.lorrefen.realitypool.smartmenu.Menu;

public final class Settings {

    private int state = 0;

    public boolean active = true;
    public boolean flagged;
    private String label;

    public static boolean musicEnabled;
    public static boolean noContactTipShown;
    public static boolean vibrationEnabled;
    public static boolean hintsEnabled;
    public static boolean blackTargetTipShown;
    public static boolean shadowsEnabled;
    public static boolean fullscreenEnabled;
    public static boolean tooltipsEnabled;
    public static boolean autoSaveEnabled;
    public static boolean invertControls;
    public static boolean gameOverTipShown;
    public static boolean leftHanded;
    public static boolean debugMode;

    /**
     * Only whether a label was given is checked; the label text itself is not returned.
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
     * Allowed moves are 0 to 1 or 2, and 1 or 2 to 3; state 3 accepts nothing. A refused move
     * returns false and leaves the state unchanged.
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
     * Pre-increment skips data[pos], so the thirteen flags come from pos+1 through pos+13. This
     * matches what saveFlags writes when pos is 0. Any byte other than 1 reads as false.
     */
    public static final void loadFlags(byte[] data, int pos) {
        musicEnabled = data[++pos] == 1;
        noContactTipShown = data[++pos] == 1;
        vibrationEnabled = data[++pos] == 1;
        hintsEnabled = data[++pos] == 1;
        blackTargetTipShown = data[++pos] == 1;
        shadowsEnabled = data[++pos] == 1;
        fullscreenEnabled = data[++pos] == 1;
        tooltipsEnabled = data[++pos] == 1;
        autoSaveEnabled = data[++pos] == 1;
        invertControls = data[++pos] == 1;
        gameOverTipShown = data[++pos] == 1;
        leftHanded = data[++pos] == 1;
        debugMode = data[++pos] == 1;
    }

    /**
     * Bytes 1 to 13 hold the flags in loadFlags order, and bytes 0 and 14 stay zero. Any change to
     * the order here must be made in loadFlags too.
     */
    public static final byte[] saveFlags() {
        byte[] data = new byte[15];
        int idx = 0;
        data[++idx] = (byte) (musicEnabled ? 1 : 0);
        data[++idx] = (byte) (noContactTipShown ? 1 : 0);
        data[++idx] = (byte) (vibrationEnabled ? 1 : 0);
        data[++idx] = (byte) (hintsEnabled ? 1 : 0);
        data[++idx] = (byte) (blackTargetTipShown ? 1 : 0);
        data[++idx] = (byte) (shadowsEnabled ? 1 : 0);
        data[++idx] = (byte) (fullscreenEnabled ? 1 : 0);
        data[++idx] = (byte) (tooltipsEnabled ? 1 : 0);
        data[++idx] = (byte) (autoSaveEnabled ? 1 : 0);
        data[++idx] = (byte) (invertControls ? 1 : 0);
        data[++idx] = (byte) (gameOverTipShown ? 1 : 0);
        data[++idx] = (byte) (leftHanded ? 1 : 0);
        data[++idx] = (byte) (debugMode ? 1 : 0);
        return data;
    }
}
