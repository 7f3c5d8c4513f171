package com.lorrefen.utility;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.lorrefen.realitypool.smartmenu.Menu;

/**
 * Slides between hiddenY, the screen height just below the visible area, and shownY, one pad
 * height above it. paint draws only while hidden is false.
 */
public final class SoftKeyBar {
	private Image padImage;
	private boolean hidden;
	private boolean revealing;
	private int currentY, hiddenY, barHeight, shownY;
	private int leftIndex, rightIndex;
	private int textColor;
	private boolean suspended;
	private long holdStart;

	public SoftKeyBar(int leftIndex, int rightIndex) {
		this.leftIndex = leftIndex;
		this.rightIndex = rightIndex;
		this.hidden = true;
		textColor = 0;
		padImage = ResourceCache.getImage("softpad.png");
		hiddenY = Menu.getScreenHeight();
		currentY = hiddenY;
		barHeight = padImage.getHeight();
		shownY = hiddenY - barHeight;
	}

	public final void paint(Graphics g) {
		if (hidden) {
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
	 * Moves one pixel per call. While revealing, the bar rises to shownY and holds there for
	 * 1500 ms. It then sinks back to hiddenY, where hidden becomes true and painting stops.
	 */
	public final void animate() {
		if (suspended) {
			return;
		}

		if (revealing) {
			if (currentY > shownY) {
				currentY--;
				if (currentY <= shownY) {
					currentY = shownY;
					holdStart = System.currentTimeMillis();
				}
			} else {
				currentY = shownY;
				if (System.currentTimeMillis() - holdStart > 1500 /*REVEAL HOLD MILLIS*/) {
					revealing = false;
				}
			}
		} else {
			if (currentY < hiddenY) {
				currentY++;
				if (currentY >= hiddenY) {
					currentY = hiddenY;
					hidden = true;
				}
			}
		}
	}

	public final void reveal() {
		revealing = true;
		hidden = false;
	}

	public final boolean isHidden() {
		return hidden;
	}

	/**
	 * Suspending pins the bar at shownY and makes it paintable. animate does nothing until it is
	 * resumed.
	 */
	public final void setSuspended(boolean suspended) {
		this.suspended = suspended;
		if (suspended) {
			currentY = shownY;
			hidden = false;
		}
	}
}
