package com.lorrefen.realitypool;

import com.lorrefen.realitypool.control.MainCanvas;
import com.lorrefen.realitypool.smartmenu.Menu;
import com.lorrefen.utility.ResourceCache;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

	/**
	 * Position in this array is the sound index used by play() and stop(); mimeTypes and players
	 * follow the same order.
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
	
	private static Player[] players;
	private static int volume;

	/**
	 * Loads all sound files.
	 */
	public static final synchronized void loadSounds() {
		// A file that fails to load leaves its player null, and play() and stop() skip null
		// entries.
		MainCanvas.loadResource("/music");
		players = new Player[soundFiles.length];
		volume = 100;
		
		for (int i = 0; i < soundFiles.length; i++) {
			try {
				InputStream stream = null;
				stream = ResourceCache.takeStream(soundFiles[i], true);
				players[i] = Manager.createPlayer(stream, mimeTypes[i]);	
				if(players[i] != null) {
					players[i].realize();	
					players[i].prefetch();
				}
				
				stream.close();
			} catch(Exception e) { }
		
		}
		
		ResourceCache.unload("/music");
	}
	
	/**
	 * Determines if any of the sounds are currently playing.
	 * @return True if at least one sound file is playing, otherwise false.
	 */
	public static final boolean isAnyPlaying() {
		// Before loadSounds() has run, nothing counts as playing.
		if(players == null)
			return false;
	
		for (int i = 0; i < soundFiles.length; i++) {
			if(players[i] != null) {
				if(players[i].getState() == Player.STARTED)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Plays a single sound file.
	 * @param soundIndex Index of the sound file to be played.
	 */
	public static final void play(int soundIndex) {
		if(players[soundIndex] == null)
			return;
		
		// Index 4, the MIDI jingle, always gets through; any other sound is dropped while
		// something is already playing.
		if(soundIndex != 4 && isAnyPlaying()) {
			return;
		}
		
		try {			
			// Only setting values 1 and 2 produce sound; any other value makes this a no-op.
			if (Menu.getSetting(0) == 2 ||
				Menu.getSetting(0) == 1) {
				// set the volume
				VolumeControl vc = (VolumeControl)((Controllable) players[soundIndex]).getControl("VolumeControl");
				if (vc != null) {
					// volume stays at 100, the top of the VolumeControl level range.
					vc.setLevel(volume);
				}
				
				players[soundIndex].start();
			}
		} catch(Exception e) { }
	}
	
	/**
	 * Stops the specified sound file if it is being played.
	 * @param soundIndex Index to the sound file to be stopped.
	 */
	public static final void stop(int soundIndex) {
		if(players[soundIndex] == null)
			return;
		
		try {
			players[soundIndex].stop();
		} catch(Exception e) { }
	}
	
	/**
	 * Stops all of the files if any are being played.
	 */
	public static final void stopAll() {
		for(int i = 0; i < soundFiles.length; i++)
			stop(i);
	}
}
