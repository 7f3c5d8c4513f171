package com.lorrefen.realitypool.control;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RealityPoolMIDlet extends MIDlet {
	/** Canvas instance */
	private MainCanvas canvas;

	/** This MIDlet instance */
	private static RealityPoolMIDlet instance = null;

	public static int instanceCount;
	private static boolean started = false;
	/** Constructor */
	public RealityPoolMIDlet() {
		instanceCount++;
		instance = this;
	}

	/**
	 * Returns the current instance of this MIDlet
	 * 
	 * @return RealityPoolMIDlet
	 */
	public static final RealityPoolMIDlet getInstance() {
		return instance;
	}

	/** Start the Main-Canvas */
	public final void startApp() {
		// started is static, so a later startApp after pauseApp keeps the existing canvas rather
		// than building a new one; showNotify restarts its loop.
		if (!started) {
			canvas = new MainCanvas(this);
			canvas.initialize();
			Display.getDisplay(this).setCurrent(canvas);
			started = true;
		}
	}

	/** Pause the canvas running/drawing */
	public final void pauseApp() {
		canvas.hideNotify();
	}

	/** Releases the Main Canvas */
	public final void destroyApp(boolean unconditional) {
		// Stops the canvas loop before clearing the display and signalling destruction.
		releaseCanvas();
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	/** Releases the canvas resources */
	public final void releaseCanvas() {
		canvas.stop();
		canvas = null;
	}
}
