/*
 * Starts the canvas once and forwards lifecycle calls to it: pause goes to hideNotify, destroy
 * stops its thread and clears the display.
 */
package com.lorrefen.realitypool.control;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RealityPoolMIDlet extends MIDlet
{
	// The canvas shown by this MIDlet.
	private RealityPoolCanvas canvas;
	private static RealityPoolMIDlet instance = null;
	public static int instanceCount = 0;
	private static boolean started = false;

	public RealityPoolMIDlet()
	{
		instanceCount++;
		instance = this;
	}

	public static final RealityPoolMIDlet getInstance()
	{
		return instance;
	}

	public final void startApp()
	{
		// started is static, so a later startApp after a pause keeps the existing canvas instead
		// of rebuilding it.
		if (!started)
		{
			canvas = new RealityPoolCanvas(this);
			canvas.initialize();
			Display.getDisplay(this).setCurrent(canvas);
			started = true;
		}
	}

	public final void pauseApp()
	{
		canvas.hideNotify();
	}

	public final void destroyApp(boolean unconditional)
	{
		disposeCanvas();
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	public final void disposeCanvas()
	{
		this.canvas.stopThread();
		this.canvas = null;
	}
}
