/*
 * Plays the game's sound effects and looping music through Media API players kept in one static
 * array, indexed like the file and MIME tables. loadAll must run first. play restarts a player
 * from its beginning, and stopAll stops only the player started last.
 */
package com.lorrefen.realitypool;

import com.lorrefen.realitypool.control.RealityPoolCanvas;
import com.lorrefen.realitypool.smartmenu.SmartMenu;
import com.lorrefen.utility.ResourceLoader;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    /**
     * The position in this table is the sound index that play takes. Entry 4 is the MIDI track and
     * the others are AMR clips.
     */
    private static final String[] soundFiles = {
    "ball_tree.amr", 
    "ball_ball.amr", 
    "ball_cue.amr", 
    "error.amr",
    "Jingle.mid"
    };

    private static final String[] mimeTypes = {
    "audio/amr", 
    "audio/amr", 
    "audio/amr", 
    "audio/amr",
    "audio/midi"
    };
    
    public static Player[] players = new Player[mimeTypes.length];
    /**
     * Index of the player started last. play's busy check and stopAll only look at this one.
     */
    static int currentIndex = 1; 

    public static final synchronized void loadAll() {

        // The "/music" data file is opened before the streams are read and released after the
        // loop, so every openStream call falls between the two.
        RealityPoolCanvas.loadDataFile("/music");

        // A player that is never created stays null, and play returns early for it. With the index
        // filter below, only entry 4 gets a player.
        players = new Player[soundFiles.length];
        for (int i = 0; i < soundFiles.length; i++) {
            // only the music track is loaded
            if (i >= 4 ){
            try {
                InputStream is = null;
                is = ResourceLoader.openStream(soundFiles[i], true);
                players[i] = Manager.createPlayer(is, mimeTypes[i]);
                is.close(); 
                is = null;
                if (players[i] != null) {
                    players[i].realize();
                    players[i].prefetch(); 
                    // A loop count of -1 repeats the music until it is stopped.
                    if(i==4)
                        players[i].setLoopCount(-1); 
                }
            } catch (Exception e) {
            }
            }
        }

        
        ResourceLoader.releaseDataFile("/music");
    }

    public static final void play(int soundIndex) {
        if (players[soundIndex] == null)
            return;
        // Nothing plays unless SmartMenu setting 0 equals 1.
        int s = SmartMenu.getSetting(0);
        if(s!=1)
            return;
        // Indices 0 and 4 cut off the current sound first. Any other index is dropped while the
        // current player is still STARTED, so two effects never overlap.
        if (soundIndex != 4 && soundIndex != 0) {
            if (players[currentIndex].getState() == Player.STARTED)
                return;
        } else 
            stopAll();

        try {
            currentIndex = soundIndex;
            VolumeControl vc = (VolumeControl)((Controllable)players[soundIndex]).getControl("VolumeControl");
            if (vc != null)
                vc.setLevel(100);
            
            // Rewinding to 0 lets a finished player start again from the beginning.
            players[soundIndex].setMediaTime(0L);
            players[soundIndex].start();
        } catch (Exception e) {
        }
    }
    
    public static final void stopAll() {
        try {
            players[currentIndex].stop();
        } catch (Exception e) {
        }
    }

    public static final void stopMusic() {
    	stopAll();
    }
}
