/*
 * Implements a multi-tap text field: each digit key cycles through a fixed group of characters.
 * Pressing the same digit again within one second replaces the last character with the next one in
 * its group, and key -8 deletes. While a character is pending, painting adds a picker above the
 * field showing the group with the current choice. update ends the pending state after a second
 * and scrolls the text so the cursor stays inside the field.
 */
package com.lorrefen.realitypool.smartmenu;

import com.lorrefen.utility.FixedMath;

import javax.microedition.lcdui.Graphics;

public final class TextInput implements com.lorrefen.realitypool.smartmenu.MenuElement {

	/**
	 * Row index is the digit, and each group ends with the digit itself: pressing 2 four times
	 * gives 'a', 'b', 'c', then '2', and a fifth press wraps back to 'a'.
	 */
	private static final char[][] keyChars = new char[][] {
			{ '.', '?', '!', ':', ';', '(', ')', '-', '0' }, { ' ', '_', '1' },
			{ 'a', 'b', 'c', '2' }, { 'd', 'e', 'f', '3' },
			{ 'g', 'h', 'i', '4' }, { 'j', 'k', 'l', '5' },
			{ 'm', 'n', 'o', '6' }, { 'p', 'q', 'r', 's', '7' },
			{ 't', 'u', 'v', '8' }, { 'w', 'x', 'y', 'z', '9' } };

	private int textColor = 0x000000;
	private int backColor = 0x902626;
	private int borderColor = 0x361F1F;
	private int pickerColor = 0x000000;
	/**
	 * Zero makes the next key start a new character, because the one-second window has already
	 * passed.
	 */
	private long lastKeyTime;
	private char[] chars;
	private int length;
	private int originX;
	private int originY;
	private int width;
	private int height;
	private int lastDigit;
	private int cycleIndex;
	/**
	 * Set by a fresh character and cleared by update one second after the last key.
	 */
	private boolean pending;
	/**
	 * Added to the text's x position; negative values shift the text left.
	 */
	private int scrollOffset;
	private int capacity;
	private boolean active;

	public TextInput(final int originX, final int originY, final int width,
			final int capacity) {
		this.originX = originX;
		this.originY = originY;
		this.scrollOffset = 0;
		this.capacity = capacity;
		this.width = width;
		// Three pixels of padding above and below the text, which is drawn at originY + 3.
		this.height = FixedMath.fontHeight(0) + 6;
		this.lastDigit = -1;
		this.cycleIndex = -1;
		chars = new char[capacity];
		clear();
	}

	public final void handleKey(final int key) {
		if (key == -8) {
			if (length > 0) {
				chars[length - 1] = 0;
				length--;
				lastKeyTime = 0L;
			}
			return;
		} else if ((System.currentTimeMillis() - lastKeyTime) > 1000L) {
			pressKey(key);
		} else if (lastDigit == (key - '0')) {
			cycleChar();
		} else {
			pressKey(key);
		}
	}

	/**
	 * Wraps within the group: digit 7 has five characters, so index 5 returns to 0. Each cycle
	 * restarts the one-second window.
	 */
	private void cycleChar() {
		lastKeyTime = System.currentTimeMillis();
		cycleIndex = cycleIndex + 1;
		cycleIndex = (cycleIndex < keyChars[lastDigit].length) ? cycleIndex : 0;
		chars[length - 1] = keyChars[lastDigit][cycleIndex];
	}

	/**
	 * Keys outside '0' to '9' and presses on a full buffer are ignored.
	 */
	private void pressKey(final int key) {
		if (!(key >= '0' && key <= '9')) {
			return;
		}
		if (length >= capacity) {
			return;
		}
		lastDigit = (key - '0');
		cycleIndex = 0;
		chars[length++] = keyChars[lastDigit][cycleIndex];
		pending = true;
		lastKeyTime = System.currentTimeMillis();
	}

	/**
	 * Stores the position for later draws; the clip bounds and colour arguments are not used.
	 */
	public final void paint(final Graphics g, int x, int y, int yClip1,
			int yClip2, int color, int unused) {
		originX = x;
		originY = y;
		drawField(g);
	}

	private void drawField(final Graphics g) {
		// The clip is one pixel larger than the box so that drawRect's right and bottom edges
		// show; it is set again before the cursor and border are drawn.
		g.setClip(originX, originY, this.width + 1, this.height + 1);
		g.setColor(backColor);
		g.fillRect(originX, originY, width, height);
		FixedMath.drawCharsClipped(g, chars, 0, length, originX + scrollOffset + 2,
				originY + 3, originX, originY + 3, width, FixedMath.fontHeight(0), 0);
		g.setClip(originX, originY, this.width + 1, this.height + 1);
		drawCursor(g);
		g.setColor(borderColor);
		g.drawRect(originX, originY, width, height);
		if (pending && active) {
			drawCharPicker(g);
		}
	}

	private void drawCursor(final Graphics g) {
		if (active && !pending) {
			// The cursor is hidden whenever bit 3 of the millisecond clock is clear, which makes
			// it blink.
			if ((System.currentTimeMillis() & 0x8) == 0) {
				return;
			}
			g.setColor(0x000000);
			final int textWidth = FixedMath.charsWidth(chars, 0, length, 0);
			final int x = (textWidth + scrollOffset) + originX + 1;
			final int y = originY + 3;
			g.drawLine(x + 1, y, x + 1, y + FixedMath.fontHeight(0));
		}
	}

	private void drawCharPicker(final Graphics g) {
		final int precedingWidth = FixedMath.charsWidth(chars, 0, length - 1, 0);
		final int width = FixedMath.charsWidth(keyChars[lastDigit], 0,
				keyChars[lastDigit].length, 2);
		int dx = 0;
		final int x = precedingWidth + scrollOffset + originX;
		final int height = FixedMath.fontHeight(0);
		final int y = originY - height;
		// Shifts the picker left to end at the screen edge: x 150, width 40 and screen 176 give dx
		// -14.
		if ((x + width) >= Menu.getScreenWidth()) {
			dx = Menu.getScreenWidth() - (x + width);
		}
		g.setColor(pickerColor);
		g.setClip(x + dx, y, width + 1, height + 1);
		g.fillRect(x + dx, y, width, height);
		FixedMath.drawChars(g, keyChars[lastDigit], 0, keyChars[lastDigit].length,
				x + dx, y, 0);
		g.setColor(textColor);
		// The current choice is drawn over the group in textColor, offset by the widths of the
		// characters before it.
		FixedMath.drawChar(
				g,
				keyChars[lastDigit][cycleIndex],
				x
						+ FixedMath.charsWidth(keyChars[lastDigit], 0, cycleIndex, 0)
						+ dx, y, 2);
		g.setColor(borderColor);
		g.setClip(x + dx, y, width + 1, height + 1);
		g.drawRect(x + dx, y, width, height);
	}

	public final void clear() {
		for (int i = 0; i < capacity; i++) {
			chars[i] = 0;
		}
		length = 0;
		scrollOffset = 0;
		lastKeyTime = 0L;
	}

	public final String getText() {
		if (length == 0) {
			return null;
		}
		String finalString;
		// valueOf covers the whole buffer; trim also strips the trailing zero characters, because
		// it removes everything up to the space character.
		if ((finalString = String.valueOf(chars).trim()).length() == 0) {
			return null;
		}
		return finalString;
	}

	public final void setText(final String text) {
		if (text == null) {
			// clear text
			clear();
			return;
		}
		clear();
		final char[] elements = text.toCharArray();
		// Extra characters are dropped: a 10-character string with capacity 8 keeps its first 8.
		final int newLength = Math.min(this.capacity, elements.length);
		for (int i = 0; i < newLength; i++) {
			chars[i] = elements[i];
		}
		length = newLength;
	}

	public final void update() {
		if (pending) {
			if ((System.currentTimeMillis() - lastKeyTime) > 1000L) {
				pending = false;
			}
			if (length == 0) {
				return;
			}
			final int cursorOffset = FixedMath.charsWidth(chars, 0, length, 0)
					+ scrollOffset;
			// Each call scrolls by one step, a space width plus 5, right when the cursor passes
			// the field width and left when it falls below 0.
			final int offset = FixedMath.charWidth(' ', 0) + 5;
			if (cursorOffset >= width) {
				scrollRight(offset);
				return;
			}
			if (cursorOffset < 0) {
				scrollLeft(offset);
				return;
			}
		}

	}

	private void scrollLeft(final int delta) {
		scrollOffset += delta;
	}

	private void scrollRight(final int delta) {
		scrollOffset -= delta;
	}

	public final int getHeight() {
		return height;
	}

	public final void setActive(boolean isActive) {
		this.active = isActive;
	}

	public final void setWidth(int width) {
		this.width = width;
	}

	public final int getWidth() {
		return width;
	}

	/**
	 * TextInput always reports kind 1, mode 5, anchor 1 and tag -1, whatever its contents.
	 */
	public final int getKind() {
		return 1;
	}

	public final int getMode() {
		return 5;
	}

	public final int getAnchor() {
		return 1;
	}

	public final int getTag() {
		return -1;
	}

	public final void select(int key) {
		// no selection strategy in TextInput
	}

	public final boolean isVisible() {
		return true;
	}
}
