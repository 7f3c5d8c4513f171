/*
 * Shows a centred progress panel while resources load. The constructor loads the stripe and panel
 * images once, fixes their positions and releases the source afterwards. Each paint then draws a
 * full-screen backdrop, the panel, a stripe clipped to the load percentage and a centred caption
 * below the panel.
 */
package com.lorrefen.realitypool.smartmenu;

import com.lorrefen.utility.ResourceCache;
import com.lorrefen.utility.FixedMath;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen {

	private int screenWidth;
	private int screenHeight;
	private int textX;
	private int textY;
	private int bkgX;
	private int bkgY;
	private int stripeX;
	private int stripeY;
	private int font;
	private Image[] images;

	public LoadingScreen(final int screenWidth, final int screenHeight,
			final int font) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.font = font;
		images = new Image[2];
		ResourceCache.loadResource("/animation");
		images[0] = ResourceCache.takeImage("wait_stripes.png", true);
		images[1] = ResourceCache.takeImage("wait_bkg.png", true);
		// Shifting right by one halves the spare space, so a 240-wide screen and a 200-wide panel
		// give bkgX 20.
		bkgX = (screenWidth - images[1].getWidth()) >> 1;
		bkgY = (screenHeight - images[1].getHeight()) >> 1;
		// The stripe is centred across the panel and sits 13 pixels below its top edge; the
		// caption starts right under the panel.
		stripeX = bkgX + ((images[1].getWidth() - images[0].getWidth()) >> 1);
		stripeY = (bkgY + 13);
		textY = bkgY + images[1].getHeight();
		// The two images are already held in fields, so the source they came from is released
		// here.
		ResourceCache.unload("/animation");
	}

	public final void paint(final Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(Menu.icons[4], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[1], bkgX, bkgY, Graphics.TOP | Graphics.LEFT);
		// Only the left share of the stripe shows: with loadProgress 40 and a 150-pixel stripe,
		// the clip is 60 wide. This treats loadProgress as a percentage from 0 to 100.
		g.setClip(stripeX, stripeY, images[0].getWidth() * ResourceCache.loadProgress / 100,
				images[0].getHeight());
		g.drawImage(images[0], stripeX, stripeY, Graphics.TOP | Graphics.LEFT);
		// Recomputed on every paint from the caption's current width.
		textX = (screenWidth - FixedMath.textWidth(Menu.languageStrings[48], font)) >> 1;
		FixedMath.drawText(g, Menu.languageStrings[48], textX, textY, font);
	}

	/**
	 * Sleeps one millisecond so other threads can run; any exception, including an interrupt, is
	 * swallowed.
	 */
	public final void pause() {
		try {
			Thread.sleep(1);
		} catch (final Exception e) {
		}
	}

}
