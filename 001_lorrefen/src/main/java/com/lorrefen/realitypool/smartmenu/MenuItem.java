/*
 * Models one menu row made of an optional icon, a label and, in mode 1, an extra line showing a
 * setting's current choice. Each constructor stores the fields and hides the row when it is empty
 * or in mode 6. It then picks a font from kind and mode and measures the row through update and
 * layoutText. readFrom builds rows from a binary stream. paint reuses the stored width, height and
 * wrapped lines, which change only when update runs again.
 */
package com.lorrefen.realitypool.smartmenu;

import com.lorrefen.realitypool.control.RealityPoolMIDlet;
import com.lorrefen.utility.FixedMath;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuItem implements com.lorrefen.realitypool.smartmenu.MenuElement {

	private boolean visible;
	private String text;
	/**
	 * Number of drawn lines; mode 1 adds one for the setting line.
	 */
	private int lineCount;
	private int font;
	/**
	 * Language-string indices of a setting's choices; the shown one is
	 * subIndices[Menu.getSetting(slot)].
	 */
	private int[] subIndices;
	// Menu mode
	private byte mode;
	// Menu kind
	private byte kind;
	// Alignment of text: 50 centre, 100 right, otherwise left
	private byte align;
	// Icon image index or -1
	private byte icon;
	// Size in pixels
	private int width;
	private int height;

	private boolean wrap;
	/**
	 * Filled only by layoutText when wrap is set; paint reads it only in that case.
	 */
	private Vector lines;
	// settings slot
	private int slot;
	// text id or -1
	private int textId;
	// horizontal position in percent of the free width
	private byte anchor;
	// tag
	private byte tag;

	/**
	 * The label is given directly; textId -1 makes getText return it unchanged.
	 */
	public MenuItem(String text, byte icon, byte kind, byte mode, byte anchor,
			boolean wrap, int width, int height, byte tag) {
		this.align = 50;
		this.lineCount = 1;
		this.visible = true;
		this.text = text;
		this.font = -1;
		this.textId = -1;
		initFields(icon, kind, mode, anchor, wrap, width, height, tag);
		updateFont();
		update();
	}

	/**
	 * The label is looked up in Menu.languageStrings on each getText, so it follows the current
	 * language.
	 */
	public MenuItem(int textId, byte icon, byte kind, byte mode, byte anchor,
			boolean wrap, int width, int height, byte tag) {
		this.align = 50;
		this.lineCount = 1;
		this.visible = true;
		this.font = -1;

		this.textId = textId;
		this.text = null;
		initFields(icon, kind, mode, anchor, wrap, width, height, tag);
		updateFont();
		update();
	}

	/**
	 * Setting row: in mode 1, subIndices must not be null, because layoutText reads its length.
	 */
	public MenuItem(int textId, byte icon, byte kind, byte mode, byte anchor,
			boolean wrap, int width, int height, byte tag, int[] subIndices,
			int slot) {
		this.align = 50;
		this.lineCount = 1;
		this.visible = true;
		this.font = -1;

		this.slot = slot;
		this.subIndices = subIndices;
		this.textId = textId;
		this.text = null;
		initFields(icon, kind, mode, anchor, wrap, width, height, tag);
		updateFont();
		update();
	}

	/**
	 * Callers assign text and textId first, because the visibility check below reads them.
	 */
	private void initFields(byte icon, byte kind, byte mode, byte anchor,
			boolean wrap, int width, int height, byte tag) {
		this.icon = icon;
		this.kind = kind;
		this.mode = mode;
		this.anchor = anchor;
		this.wrap = wrap;
		this.width = width;
		this.height = height;
		this.tag = tag;

		if ((textId == -1 && text == null && icon == -1)
				|| mode == 6) {
			setVisible(false);
		}
	}

	private void updateFont() {
		// pick the font from kind and mode
		if (this.kind == 1) {
			if (this.mode == 0) {
				this.font = 1;
			} else if (this.mode == 6) {
				this.font = 2;
			} else {
				this.font = 0;
			}
		}
		// Kinds other than 0, 1 and 2 keep the font of -1 set by the constructor.
		if (this.kind == 0) {
			this.font = 0;
		}
		if (this.kind == 2) {
			this.font = 0;
		}
	}

	/**
	 * Record order: kind, mode, a tag byte only when mode is 2 (otherwise the tag is -1), text id,
	 * anchor, align, icon, width, height, visible, wrap. Mode 1 then adds a slot, a count and that
	 * many ints. A negative count throws NegativeArraySizeException.
	 */
	public static final MenuItem readFrom(DataInputStream in) throws IOException {
		final byte kind = in.readByte();
		final byte mode = in.readByte();
		byte itemTag = -1;
		if (mode == 2) {
			itemTag = in.readByte();
		}
		final int textId = in.readInt();
		final byte anchor = in.readByte();
		final byte align = in.readByte();
		final byte icon = in.readByte();
		final int width = in.readInt();
		final int height = in.readInt();
		final boolean visible = in.readBoolean();
		final boolean wrap = in.readBoolean();
		MenuItem newItem = null;

		if (mode == 1) {
			final int slot = in.readInt();
			final int subCount = in.readInt();
			int[] subIndices = new int[subCount];
			for (int i = 0; i < subCount; i++) {
				subIndices[i] = in.readInt();
			}
			newItem = new MenuItem(textId, icon, kind, mode, anchor, wrap,
					width, height, itemTag, subIndices, slot);
		} else {
			newItem = new MenuItem(textId, icon, kind, mode, anchor, wrap,
					width, height, itemTag);
		}

		// The stream's visibility and alignment are applied after construction, so they override
		// the hide-when-empty choice and the default alignment of 50.
		newItem.setVisible(visible);
		newItem.setAlign(align);
		return newItem;
	}

	public final void update() {
		// text 38 gets the version number inserted in place of "-$"
		if (this.textId == 38) {
			int versionMark = Menu.languageStrings[textId].indexOf("-$");
			this.text = Menu.languageStrings[textId].substring(0, versionMark)
					+ RealityPoolMIDlet.getInstance()
							.getAppProperty("MIDlet-Version")
					+ Menu.languageStrings[textId].substring(versionMark + 2,
							Menu.languageStrings[textId].length());
			// With textId reset to -1, getText returns the built string and later calls skip this
			// substitution.
			this.textId = -1;

		}
		layoutText(getText());
	}

	/**
	 * Sets width and height from the label, the icon, wrapping and the setting line, and limits
	 * width to the menu width.
	 */
	private void layoutText(final String textToDisplay) {
		// skip out
		if (textId == -1 && textToDisplay == null && icon == -1) {
			return;
		}
		// calc. text width and height
		int textWidth = textToDisplay == null ? 0 : FixedMath.textWidth(textToDisplay,
				this.font);
		final int iconWidth = icon == -1 ? 0 : Menu.icons[icon].getWidth();
		int textHeight = textToDisplay == null ? 0 : FixedMath.fontHeight(this.font);
		final int iconHeight = icon == -1 ? 0 : Menu.icons[icon].getHeight();

		// When there is neither a label nor an icon to measure, for example a null language
		// string, the earlier width and height stay as they were.
		if (textWidth == 0 && iconWidth == 0) {
			return;
		}

		width = textWidth + iconWidth;
		height = Math.max(textHeight, iconHeight);

		// Wider content is clamped: with last width 200, screen width 176 and content 250, 200 is
		// not below 176, so width becomes 173.
		if (width > Menu.getLastWidth()) {
			width = Menu.getLastWidth() < Menu.getScreenWidth() ? Menu
					.getLastWidth() : Menu.getScreenWidth() - 3;
		}
		// Lines wrap to the width left beside the icon; height grows to fit them, e.g. 3 lines of
		// a 12-pixel font give at least 36.
		if (wrap) {
			lines = FixedMath.wrapText(textToDisplay, font, width - iconWidth);
			this.lineCount = lines.size();
			height = Math.max(height, lineCount * FixedMath.fontHeight(this.font));
		}
		// calc. settings width and height
		if (mode == 1) {
			int settingsHeight = FixedMath.fontHeight(this.font);
			height += settingsHeight;
			lineCount++;

			int settingsWidth = 0;
			for (int i = 0, length = subIndices.length; i < length; i++) {
				settingsWidth = Math.max(settingsWidth, FixedMath.textWidth(
						Menu.languageStrings[subIndices[i]], this.font));
			}
			width = Math.max(width, settingsWidth);
		}
		// Clamped again, because the widest choice may have pushed width past the limit.
		if (width > Menu.getLastWidth()) {
			width = Menu.getLastWidth() < Menu.getScreenWidth() ? Menu
					.getLastWidth() : Menu.getScreenWidth() - 3;
		}
	}

	public final void paint(Graphics g, int xOffset, int yOffset, int yClip1,
			int yClip2, int color, int unrotatedScreenWidth) {
		final String text = getText();
		// Anchor is a percentage of the free width: last width 200, width 120 and anchor 50 shift
		// the row by 40. xOffset keeps this value, so the setting line starts at the row's left
		// edge rather than after the icon.
		int currentX = xOffset = xOffset
				+ ((Menu.getLastWidth() - width) * anchor / 100);

		// draw icon is any
		if (icon != -1 && Menu.icons[icon] != null) {
			g.drawImage(Menu.icons[icon], currentX, yOffset, Graphics.TOP | Graphics.LEFT);
			currentX += Menu.icons[icon].getWidth();
		}
		g.setColor(color);

		if (text != null) {
			if (wrap) {
				drawLines(g, lines, currentX, yOffset, font, yClip1, yClip2);
			} else {
				// Centres a single line vertically: row height 20 and font height 12 give yOffset
				// + 10 - 6, that is 4 below the top.
				int labelY = yOffset + (height >> 1)
						- (FixedMath.fontHeight(font) >> 1);
				drawText(g, font, text, currentX, labelY, width, yClip1, yClip2);
			}
		}
		if (mode == 1 && subIndices != null) {
			// The setting value goes on the last line, lineCount - 1 font heights below the top.
			int settingsY = yOffset + (lineCount - 1) * FixedMath.fontHeight(font);
			drawText(g, font, Menu.languageStrings[subIndices[Menu.getSetting(slot)]],
					xOffset, settingsY, width, yClip1, yClip2);
		}
	}

	public final String getText() {
		// Without a text id the stored label is returned; otherwise it is a live lookup by id.
		if (textId == -1) {
			return text;
		}
		return Menu.languageStrings[textId];
	}

	private void drawText(Graphics g, int font, String textToDraw, int x,
			int y, int width, int yClip1, int yClip2) {

		// Text wholly above the screen, or starting below its bottom, is not drawn.
		if (y + FixedMath.fontHeight(font) < 0) {
			return;
		}
		if (y > Menu.getScreenHeight()) {
			return;
		}
		int xPos = x;
		// trim text if it's longer than the specified width
		boolean edited = false;
		// Drops one character at a time until the text plus ".." fits. It stops at 3 characters,
		// so very narrow widths can still overflow.
		while (FixedMath.textWidth(textToDraw + (edited ? ".." : ""), font) > width
				&& textToDraw.length() > 3) {
			textToDraw = textToDraw.substring(0, textToDraw.length() - 1);
			edited = true;
		}
		if (edited) {
			textToDraw += "..";
		}
		// An align of 50 centres the text, 100 right-aligns it, and any other value leaves it at
		// x.
		if (align == 50) {
			xPos = x + ((width - FixedMath.textWidth(textToDraw, font)) >> 1);
		} else if (align == 100) {
			xPos = x + width - FixedMath.textWidth(textToDraw, font);
		}
		// Clipping spans the full screen width and the band from yClip1 to yClip2.
		FixedMath.drawTextClipped(g, textToDraw, xPos, y, 0, yClip1,
				Menu.getScreenWidth(), yClip2 - yClip1, font);
	}

	/**
	 * Line i is drawn at y plus i font heights. Lines wholly outside yClip1 to yClip2 are skipped
	 * but still counted, so the lines after them keep their positions.
	 */
	private void drawLines(Graphics g, Vector lines, int x, int y, int font,
			int yClip1, int yClip2) {
		final Enumeration elements = lines.elements();
		int itemY = y;
		int lineIndex = 0;
		while (elements.hasMoreElements()) {
			final String currentLine = (String) elements.nextElement();
			int itemX = x;
			if (align == 50) {
				itemX = x + ((width - FixedMath.textWidth(currentLine, font)) >> 1);
			} else if (align == 100) {
				itemX = x + width - FixedMath.textWidth(currentLine, font);
			}
			itemY = y + (lineIndex * FixedMath.fontHeight(font));
			if (itemY + FixedMath.fontHeight(font) < yClip1 || itemY > yClip2) {
				lineIndex++;
				continue;
			}
			FixedMath.drawTextClipped(g, currentLine, itemX, itemY, 0, yClip1,
					Menu.getScreenWidth(), yClip2 - yClip1, font);
			lineIndex++;
		}
	}

	public final void setVisible(final boolean visibility) {
		this.visible = visibility;
	}

	public final int getWidth() {
		return width;
	}

	public final void setWidth(int width) {
		this.width = width;
	}

	public final int getHeight() {
		return height;
	}

	public final boolean isVisible() {
		return this.visible;
	}

	public final void setActive(boolean isActive) {
		// do nothing
	}

	public final int getMode() {
		return mode;
	}

	public final int getKind() {
		return this.kind;
	}

	public final int getAnchor() {
		return this.anchor;
	}

	public final int getTag() {
		return this.tag;
	}

	/**
	 * Hands the key to Menu.adjustSetting for this row's slot; rows built without a slot use slot
	 * 0.
	 */
	public final void select(final int key) {
		Menu.adjustSetting(slot, key);
	}

	public final void setAlign(final byte align) {
		this.align = align;
	}

	public final void handleKey(int key) {
		// typed keys are ignored
	}
}
