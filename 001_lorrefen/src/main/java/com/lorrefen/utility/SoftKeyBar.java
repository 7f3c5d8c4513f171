package com.lorrefen.utility;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.lorrefen.realitypool.smartmenu.Menu;

/**
 * Slides between shownY, the screen height just below the visible area, and hiddenY, one pad
 * height above it. paint draws only while shown is false.
 */
public final class SoftKeyBar {
	private Image padImage;
	private boolean shown;
	private boolean collapsing;
	private int currentY, shownY, barHeight, hiddenY;
	private int leftIndex, rightIndex;
	private int textColor;
	private boolean suspended;
	private long holdStart;

	public SoftKeyBar(int leftIndex, int rightIndex) {
		this.leftIndex = leftIndex;
		this.rightIndex = rightIndex;
		this.shown = true;
		textColor = 0;
		padImage = ResourceCache.getImage("softpad.png");
		shownY = Menu.getScreenHeight();
		currentY = shownY;
		barHeight = padImage.getHeight();
		hiddenY = shownY - barHeight;
	}

	public final void paint(Graphics g) {
		if (shown) {
			return;
		}

		g.setClip(0, currentY, Menu.getScreenWidth(), barHeight);
		g.drawImage(padImage, 0, currentY, Graphics.LEFT | Graphics.TOP);
		// Centres the font-0 line in the pad. For example, a 20 px pad with 12 px text starts the
		// text 4 px down.
		int y = currentY + ((padImage.getHeight() - FixedMath.fontHeight(0)) >> 1);
		g.setColor(textColor);

		if (rightIndex != -1) {
			int x = FixedMath.textWidth(Menu.languageStrings[rightIndex], 0);
			x = Menu.getScreenWidth() - x - 5;
			FixedMath.drawText(g, Menu.languageStrings[rightIndex], x, y, 0);
		}
		if (leftIndex != -1) {
			FixedMath.drawText(g, Menu.languageStrings[leftIndex], 5, y, 0);
		}
	}

	/**
	 * Moves one pixel per call. While collapsing, the bar rises to hiddenY and holds there for
	 * 1500 ms. It then sinks back to shownY, where shown becomes true and painting stops.
	 */
	public final void animate() {
		if (suspended) {
			return;
		}

		if (collapsing) {
			if (currentY > hiddenY) {
				currentY--;
				if (currentY <= hiddenY) {
					currentY = hiddenY;
					holdStart = System.currentTimeMillis();
				}
			} else {
				currentY = hiddenY;
				if (System.currentTimeMillis() - holdStart > 1500 /*REVEAL HOLD MILLIS*/) {
					collapsing = false;
				}
			}
		} else {
			if (currentY < shownY) {
				currentY++;
				if (currentY >= shownY) {
					currentY = shownY;
					shown = true;
				}
			}
		}
	}

	public final void reveal() {
		collapsing = true;
		shown = false;
	}

	public final boolean isShown() {
		return shown;
	}

	/**
	 * Suspending pins the bar at hiddenY and makes it paintable. animate does nothing until it is
	 * resumed.
	 */
	public final void setSuspended(boolean suspended) {
		this.suspended = suspended;
		if (suspended) {
			currentY = hiddenY;
			shown = false;
		}
	}
}
