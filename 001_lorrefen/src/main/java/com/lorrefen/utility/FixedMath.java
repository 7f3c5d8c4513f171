/*
 * Provides 16.16 fixed-point arithmetic (one is 65536), a table-driven sine over a 1024-step
 * circle, random integers, triangle and dashed-line filling, and text measuring, wrapping and
 * drawing. Text calls take a font number: negative values pick one of three system fonts, zero and
 * up pick a bitmap glyph set. init must run before any text call, since it fills the fonts and the
 * glyph images, metrics and row heights. Glyph lookups go through selectGlyph, which leaves the
 * chosen cell in shared static fields that the caller reads straight afterwards.
 */
package com.lorrefen.utility;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FixedMath {
	/**
	 * System fonts in the order default, bold, italic; font number -1 selects index 0, -2 index 1
	 * and -3 index 2.
	 */
	private static Font[]
			fonts;
	/**
	 * One sheet per glyph set, five rows of 32 cells each, taken from ResourceCache.
	 */
	private static Image[]
			glyphImages;
	/**
	 * Per set, 160 cells of three values: horizontal offset into the sheet, vertical offset, and
	 * advance width in pixels.
	 */
	private static short[][][]
			glyphMetrics;
	/**
	 * Height of one glyph row per set, the sheet height divided by five.
	 */
	private static byte[]
			glyphHeights;
	/**
	 * Cell chosen by the last selectGlyph call; callers read these right after selecting.
	 */
	private static int
			glyphColumn,
			glyphRow;

	public static final int
			fixedOne =
			FixedMath.toFixed(1, 0);               // fixed point 1

	/**
	 * First quarter of the 1024-step circle, 257 entries covering steps 0 through 256 inclusive.
	 */
	public static int[] sinTable;

	private static Random
			    random = new Random();

	static {
		// Filled once at class load; any failure is swallowed, leaving the entries not yet read at
		// zero.
		try {
			sinTable = new int[257];
			{
				DataInputStream dstream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(/*SIN RESOURCE*/"/sintbl"));
				int gen = 0;
				while (gen <= 256) {
					sinTable[gen] = dstream.readInt();
					gen++;
				}
				dstream.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Wraps every non-null string with wrapText and joins all their lines in order into one array.
	 * The first pass counts non-null entries to size the queue, and the second collects the line
	 * vectors and their total so the result is sized exactly; null entries add no lines.
	 */
	public static final String[] wrapAll(final String[] strings, final int font, final int width) {
		int loop, items = 0;
		for (loop = 0; loop < strings.length; loop++) {
			if (strings[loop] != null) {
				items++;
			}
		}
		int total = 0, queued = 0;

		Vector[] queue = new Vector[items];
		for (loop = 0; loop < strings.length; loop++) {
			if (strings[loop] != null) {
				queue[queued] = wrapText(strings[loop], font, width);
				total += queue[queued].size();
				queued++;
			}
		}
		String[] prepare = new String[total];
		int index = 0;
		for (int line = 0, lineCount; line < queue.length; line++) {
			lineCount = queue[line].size();
			for (loop = 0; loop < lineCount; loop++) {
				prepare[index] = (String)queue[line].elementAt(loop);
				index++;
			}
		}
		return prepare;
	}

	/**
	 * Reseeding the shared generator makes the result repeatable for a given seed, but also resets
	 * the sequence that later randomBelow calls see.
	 */
	public static final int randomSeeded(final int range, final long seed) {
		random.setSeed(seed);
		return randomBelow(range);
	}

	/**
	 * Returns 0 to range inclusive. Example, range 3: range becomes 4, divider is 536870911 + 1 =
	 * 536870912, and the largest choice 2147483647 divides to 3.
	 */
	public static final int randomBelow(int range) {
		if (range == 0) {
			return 0;
		}
		range++;
		int result, choice;
		choice = Math.abs(random.nextInt());
		int divider = Integer.MAX_VALUE / range + 1;
		result = choice / divider;
		return result;
	}

	/**
	 * Fixed-point length of (x, y); squares beyond the 16.16 range, about 181 whole units, wrap
	 * before the root is taken.
	 */
	public static final int hypot(final int x, final int y) {
		return fixedSqrt(fixedSquare(x) + fixedSquare(y));
	}

	public static final int dotProduct(final int x1, final int y1, final int x2, final int y2) {
		return fixedMul(x1, x2) + fixedMul(y1, y2);
	}

	/**
	 * Inclusive test that accepts the bounds in either order; when min equals max only that value
	 * passes, through the second test.
	 */
	public static final boolean inRange(int value, int min, int max) {
		if (min < max) {
			if (value >= min && value <= max) {
				return true;
			} else {
				return false;
			}
		}
		if (value >= max && value <= min) {
			return true;
		}
		return false;
	}

	/**
	 * Draws dashes of length dash separated by gaps of the same length, with start shifting the
	 * pattern along the line.
	 */
	public static final void drawDashedLine(Graphics g, int x1, int y1, int x2, int y2, int dash, int start, int color) {
		// Both differences are shifted right four bits before squaring so the 16.16 squares stay
		// in int range for longer lines, and the root is shifted left four bits to undo it: a
		// 3-by-4 line gives 9/256 plus 16/256, root 5/16, then 5.
		final int fix =
				fixedSqrt(fixedSquare(toFixed(x2 - x1, 0) >> 4) + fixedSquare(toFixed(y2 - y1, 0) >> 4)) << 4;
		final int fullLength =
				toInt(fix);
		g.setColor(color);
		// Each pass draws positions section+start-dash+1 through section+start, scaled by
		// fullLength onto the line, then skips a dash-long gap. Example, dash 4, start 0: spans
		// 1-4, 9-12, 17-20.
		for (int section = dash; section <= fullLength; section += dash << 1) {
			g.drawLine(x1 + ((x2 - x1) * (section + start - dash + 1)) / fullLength, y1 + ((y2 - y1) * (section + start - dash + 1)) / fullLength,
					x1 + ((x2 - x1) * (section + start)) / fullLength, y1 + ((y2 - y1) * (section + start)) / fullLength);
		}
	}

	public static final void fillTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2) {
		// The axis with the smaller extent is iterated so fewer drawLine calls are made: a tall
		// thin triangle is filled by columns.
		final int xDiff =
				Math.max(Math.max(x0, x1), x2) - Math.min(Math.min(x0, x1), x2);
		final int yDiff =
				Math.max(Math.max(y0, y1), y2) - Math.min(Math.min(y0, y1), y2);
		if (xDiff < yDiff) {
			fillTriangleColumns(g, x0, y0, x1, y1, x2, y2);
		} else {
			fillTriangleSpans(g, x0, y0, x1, y1, x2, y2);
		}
	}

	private static void fillTriangleSpans(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2) {
		int t;
		// Sorts the vertices so y0 <= y1 <= y2, swapping x along with y so each vertex stays
		// paired.
		if (y1 < y0) {
			if (y2 < y1) {
				// y2 = top
				t = x0;
				x0 = x2;
				x2 = t;
				t = y0;
				y0 = y2;
				y2 = t;
			} else {
				// y1 = top
				t = x0;
				x0 = x1;
				x1 = t;
				t = y0;
				y0 = y1;
				y1 = t;
			}
		} else {
			if (y2 < y0) {
				// y2 = top
				t = x0;
				x0 = x2;
				x2 = t;
				t = y0;
				y0 = y2;
				y2 = t;
			}
		}
		if (y2 < y1) {
			t = x1;
			x1 = x2;
			x2 = t;
			t = y1;
			y1 = y2;
			y2 = t;
		}

		// Edge 0 to 2 spans the whole height; edges 0 to 1 and 1 to 2 split it at y1.
		int dx1 = x2 - x0;
		int dx2 = x1 - x0;
		int dx3 = x2 - x1;
		int dy1 = y2 - y0;
		int dy2 = y1 - y0;
		int dy3 = y2 - y1;

		int y;
		// Upper part: dy2 is positive whenever this loop runs, since y1 > y0.
		for (y = y0; y < y1; y++) {
			g.drawLine(x0 + ((y - y0) * dx1) / dy1, y, x0 + ((y - y0) * dx2) / dy2, y);
		}
		// With a flat bottom dy3 is zero, so only the last row is drawn and the second loop, which
		// divides by dy3, is skipped; dy1 is zero only when all three vertices share one row.
		if (y2 == y1) {
			if (dy1 != 0) {
				g.drawLine(x0 + ((y2 - y0) * dx1) / dy1, y2, x1, y2);
			}
			return;
		}
		for (y = y1; y <= y2; y++) {
			g.drawLine(x0 + ((y - y0) * dx1) / dy1, y, x1 + ((y - y1) * dx3) / dy3, y);
		}
	}

	/**
	 * Same method as fillTriangleSpans with the axes swapped: vertices sorted by x, one vertical
	 * line per column.
	 */
	public static final void fillTriangleColumns(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2) {
		int t;
		if (x1 < x0) {
			if (x2 < x1) {
				// x2 = left
				t = x0;
				x0 = x2;
				x2 = t;
				t = y0;
				y0 = y2;
				y2 = t;
			} else {
				// x1 = left
				t = x0;
				x0 = x1;
				x1 = t;
				t = y0;
				y0 = y1;
				y1 = t;
			}
		} else {
			if (x2 < x0) {
				// x2 = left
				t = x0;
				x0 = x2;
				x2 = t;
				t = y0;
				y0 = y2;
				y2 = t;
			}
		}
		if (x2 < x1) {
			t = x1;
			x1 = x2;
			x2 = t;
			t = y1;
			y1 = y2;
			y2 = t;
		}

		int dx1 = x2 - x0;
		int dx2 = x1 - x0;
		int dx3 = x2 - x1;
		int dy1 = y2 - y0;
		int dy2 = y1 - y0;
		int dy3 = y2 - y1;

		int x;
		for (x = x0; x < x1; x++) {
			g.drawLine(x, y0 + ((x - x0) * dy1) / dx1, x, y0 + ((x - x0) * dy2) / dx2);
		}
		// A flat right edge would make dx3 zero, so only the final column is drawn.
		if (x2 == x1) {
			if (dx1 != 0) {
				g.drawLine(x2, y0 + ((x2 - x0) * dy1) / dx1, x2, y1);
			}
			return;
		}
		for (x = x1; x <= x2; x++) {
			g.drawLine(x, y0 + ((x - x0) * dy1) / dx1, x, y1 + ((x - x1) * dy3) / dx3);
		}
	}

	/**
	 * Must run before any text method; the glyph images and metrics must already be held by
	 * ResourceCache.
	 */
	public static final void init(String[] imagePaths) {
		loadFonts();
		loadGlyphs(imagePaths);
	}

	private static void loadFonts() {
		fonts = new Font[3];
		fonts[0] = Font.getDefaultFont();
		fonts[1] = Font.getFont(fonts[0].getFace(), Font.STYLE_BOLD, fonts[0].getSize());
		fonts[2] = Font.getFont(fonts[0].getFace(), Font.STYLE_ITALIC, fonts[0].getSize());
	}

	/**
	 * Each set's image is taken from the cache with removal, and its metrics come from an entry
	 * named by the image path plus a fixed suffix, also removed. That entry holds 160 records of
	 * short, short, byte in row-major cell order. A read error leaves the later cells of that set
	 * at zero.
	 */
	private static void loadGlyphs(String[] imagePaths) {
		final int glyphSets = imagePaths.length;
		glyphImages = new Image[glyphSets];
		glyphMetrics = new short[glyphSets][5 * 32][3];
		glyphHeights = new byte[glyphSets];
		DataInputStream dstream;
		for (int set = 0; set < glyphSets; set++) {
			glyphImages[set] = ResourceCache.takeImage(imagePaths[set], true);
			glyphHeights[set] = (byte)(glyphImages[set].getHeight() / 5);
			dstream = new DataInputStream(ResourceCache.takeStream(imagePaths[set] + /*METRICS SUFFIX*/"metrycs", true));
			try {
				for (int metric = 0; metric < 5 * 32; metric++) {
					glyphMetrics[set][metric][0] = dstream.readShort();
					glyphMetrics[set][metric][1] = dstream.readShort();
					glyphMetrics[set][metric][2] = dstream.readByte();
				}
				dstream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Negative numbers map to a system font, -1 to fonts[0]; others return the bitmap row height.
	 */
	public static final int fontHeight(final int font) {
		if (font < 0) {
			return fonts[-font - 1].getHeight();
		}
		return glyphHeights[font];
	}

	public static final int textWidth(final String text, final int font) {
		if (font < 0) {
			return fonts[-font - 1].stringWidth(text);
		}
		return charsWidth(text.toCharArray(), 0, text.length(), font);
	}

	public static final int charWidth(final char character, final int font) {
		if (font < 0) {
			return fonts[-font - 1].charWidth(character);
		}
		// selectGlyph sets glyphRow and glyphColumn, which index the metrics below.
		selectGlyph(character);
		return glyphMetrics[font][glyphRow * 32 + glyphColumn][2];
	}

	/**
	 * For bitmap sets end is an exclusive index, and the advance widths of characters begin to
	 * end-1 are summed.
	 */
	public static final int charsWidth(final char[] characters, int begin, final int end, final int font) {
		if (font < 0) {
			return fonts[-font - 1].charsWidth(characters, begin, end);
		}
		int result = 0;
		for (int loop = begin; loop < end; loop++) {
			result += charWidth(characters[loop], font);
		}
		return result;
	}

	public static final void drawText(final Graphics g, final String text, final int x, final int y, final int font) {
		drawChars(g, text.toCharArray(), 0, text.length(), x, y, font);
	}

	public static final void drawTextClipped(final Graphics g, final String text, final int x, final int y,
																					 final int cx, final int cy, final int clipWidth, final int clipHeight, final int font) {
		drawCharsClipped(g, text.toCharArray(), 0, text.length(), x, y, cx, cy, clipWidth, clipHeight, font);
	}

	/**
	 * Replicates Graphics.drawChars().
	 */
	public static final void drawChars(final Graphics g, final char[] characters, final int begin, final int end,
																					 int x, final int y, final int font) {
		// System fonts draw in one call, anchored top-left like the glyph path.
		if (font < 0) {
			g.setFont(fonts[-font - 1]);
			g.drawChars(characters, begin, end, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int loop = begin;
		while (loop < end) {
			drawChar(g, characters[loop], x, y, font);
			// drawChar has just selected this character's cell, so its advance width moves x to
			// the next glyph.
			x += glyphMetrics[font][glyphRow * 32 + glyphColumn][2];
			loop++;
		}
	}

	/**
	 * Replicates Graphics.drawChars(). Chars within and intersecting a specified clip are drawn.
	 */
	public static final void drawCharsClipped(final Graphics g, final char[] characters, int begin, final int end,
																						int x, int y, final int cx, final int cy, final int clipWidth, final int clipHeight, final int font) {
		// A system font is clipped to the whole rectangle at once and drawn by the platform.
		if (font < 0) {
			g.setClip(cx, cy, clipWidth, clipHeight);
			g.setFont(fonts[-font - 1]);
			g.drawChars(characters, begin, end, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int drawX, drawY, dw, dh;
		for (int loop = begin; loop < end; loop++) {
			selectGlyph(characters[loop]);
			// Horizontal clip of one glyph: its left part is cut when it starts left of cx, its
			// right part when it ends past the clip edge. Example, x 10, cx 14, advance 8: drawX
			// 14, dw 4.
			if (x < cx) {
				drawX = cx;
				dw = glyphMetrics[font][glyphRow * 32 + glyphColumn][2] - (cx - x);
			} else if (x + glyphMetrics[font][glyphRow * 32 + glyphColumn][2] > cx + clipWidth) {
				drawX = x;
				dw = (cx + clipWidth) - x;
			} else {
				drawX = x;
				dw = glyphMetrics[font][glyphRow * 32 + glyphColumn][2];
			}
			// Vertical clip: a glyph wholly above or below the rectangle gets zero height so
			// nothing shows; otherwise only the overlapping rows are kept.
			if (y < cy) {
				if (y + glyphHeights[font] > cy) {
					drawY = cy;
					dh = glyphHeights[font] - (cy - y);
				} else {
					drawY = 0;
					dh = 0;
				}
			} else if (y < cy + clipHeight) {
				if (y + glyphHeights[font] > cy + clipHeight) {
					drawY = y;
					dh = (cy + clipHeight) - y;
				} else {
					drawY = y;
					dh = glyphHeights[font];
				}
			} else {
				drawY = 0;
				dh = 0;
			}
			// The clip exposes only this glyph's visible part, and the sheet is drawn shifted by
			// the cell's stored offsets.
			g.setClip(drawX, drawY, dw, dh);
			g.drawImage(glyphImages[font], x -
							glyphMetrics[font][glyphRow * 32 + glyphColumn][0],
					y - glyphMetrics[font][glyphRow * 32 + glyphColumn][1], Graphics.TOP | Graphics.LEFT);
			x += glyphMetrics[font][glyphRow * 32 + glyphColumn][2];
		}
	}

	public static final void drawChar(final Graphics g, final char character, final int x, final int y, final int font) {
		if (font < 0) {
			g.setFont(fonts[-font - 1]);
			g.drawChar(character, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		selectGlyph(character);
		// The clip is the cell's advance width by one row; the whole sheet is then drawn offset so
		// the selected cell lands at x, y.
		g.setClip(x, y, glyphMetrics[font][glyphRow * 32 + glyphColumn][2], glyphHeights[font]);
		g.drawImage(glyphImages[font], x -
						glyphMetrics[font][glyphRow * 32 + glyphColumn][0],
				y - glyphRow * glyphHeights[font], Graphics.TOP | Graphics.LEFT);
	}

	private static void selectGlyph(final char character) {
		// Characters below 410 use the low layout, the rest the high one.
		if (character < /*FIRST EXTENDED GLYPH*/410) {
			selectGlyphLow(character);
			return;
		}
		selectGlyphHigh(character);
	}

	/**
	 * Maps a character to a cell by its low five bits and its 32-character block, closing gaps
	 * between blocks. Example, 'A' (65): column 1, block 2 becomes row 1; 200: column 8, block 6
	 * becomes 5, then 3. The two inverted punctuation marks are placed at column 23 of rows 3 and
	 * 4.
	 */
	private static void selectGlyphLow(final char character) {
		int column, row;
		column = character & /*GLYPH INDEX BITMASK*/31;
		row = character >> 5/*GLYPH ROW BITSHIFT AMOUNT*/;
		if (row >= 1) {
			row--;
		}
		if (row >= 5) {
			row -= 2;
		} else {
			if (character == /*SYMBOL_INVERTED_EXCLAMATION*/(char)161) {
				row = 3;
				column = 23;
			} else if (character == /*SYMBOL_INVERTED_QUESTION*/(char)191) {
				row = 4;
				column = 23;
			}
		}
		glyphColumn = column;
		glyphRow = row;
	}

	private static void selectGlyphHigh(final char character) {
		int column, row;
		column = (character - 16) &
				/*GLYPH INDEX BITMASK*/31;
		row = ((character - 16) >>
				/*GLYPH ROW BITSHIFT AMOUNT*/5) - 27;
		glyphColumn = column;
		glyphRow = row;
	}

	/**
	 * Greedy wrap into lines no wider than width. A '|' forces a break, whitespace marks the last
	 * break point, and a line with no break point is cut one character before the one that
	 * overflowed. Returned lines omit the break character.
	 */
	public static final Vector wrapText(final String text, final int font, final int width) {
		// Average character width: the 16-character sample width shifted right four bits.
		int unit = textWidth(/*WIDTH SAMPLE*/"ABCWMabcwm.'0123", font) >> 4;
		int limit = width + 1;
		if (limit < unit * 2) {
			limit = unit * 2;
		}
		// Lines shorter than three quarters of the characters that fit at average width are not
		// measured, saving textWidth calls. Example, unit 6, width 120: limit 121, 121 / 6 = 20,
		// times 3 is 60, shifted right two bits gives 15.
		int minLen = ((limit / unit * 3) >> 2);
		int length = text.length();
		int begin, end, lineWidth, line;
		Vector lines = new Vector();
		lines.removeAllElements();

		for (begin = 0; begin < length; begin++) {
			end = begin;
			lineWidth = 0;
			line = -1;
			do {
				if (lineWidth > limit || end >= length) {
					break;
				}
				if (text.charAt(end) == /*FORCE_CARRIAGE_SYMBOL*/'|') {
					line = end++;
					break;
				} else if (isWhitespace(text.charAt(end++))) {
					line = end - 1;
				} else if (minLen < (end - begin)) {
					lineWidth = textWidth(text.substring(begin, end), font);
				}
			} while (true);
			// On overflow, cut at the last whitespace, or if none was seen, drop the character
			// that overflowed.
			if (lineWidth >= limit) {
				if (line == -1) {
					end--;
				} else {
					end = line;
				}
			} else {
				if (line != -1) {
					if (text.charAt(line) == /*FORCE_CARRIAGE_SYMBOL*/'|') {
						end = line;
					}
				}
			}
			// Non-breaking spaces are not whitespace here, so they never split a line; they become
			// plain spaces only in the output.
			lines.addElement(text.substring(begin, end).replace(/*NON_BREAKING_SPACE*/(char)160, ' '));
			// begin is set one short of the next line because the loop increment follows: after a
			// cut at whitespace or '|' that character is skipped, after a forced cut the next line
			// starts at the dropped character.
			if (lineWidth >= limit && line == -1) {
				begin = end - 1;
			} else {
				begin = end;
			}
		}
		return lines;
	}

	private static boolean isWhitespace(final char space) {
		return(space == ' ' || space == '\n' || space == '\r' || space == '\t');
	}

	/**
	 * Arithmetic shift floors, so -1.5 (-98304) gives -2.
	 */
	public static final int toInt(final int longForm) {
		return longForm >> 16;
	}

	/**
	 * remainder is in 1/65536 units: toFixed(1, 32768) is 1.5.
	 */
	public static final int toFixed(final int integerPart, final int remainder) {
		return (integerPart << 16) + remainder;
	}

	/**
	 * The long product keeps all 64 bits before the shift; the cast back truncates results beyond
	 * the int range.
	 */
	public static final int fixedMul(final int multiplicand, final int multiplier) {
		return (int)((long)multiplicand * multiplier >> 16);
	}

	public static final int fixedSquare(final int value) {
		return fixedMul(value, value);
	}

	/**
	 * Shifting the dividend up 32 bits and the quotient back 16 leaves a 16.16 result. Example,
	 * 1.0 / 2.0: 2^48 / 131072 = 2^31, shifted 16 gives 32768, which is 0.5. A zero divisor throws
	 * ArithmeticException.
	 */
	public static final int fixedDiv(final int dividend, final int divisor) {
		return (int)
						(((long)dividend << 32) /
								divisor
						>> 16);
	}

	public static final int fixedSqrt(final int value) {
		// Newton-Raphson iteration
		if (value < 0) {
			throw new ArithmeticException(/*BAD INPUT ERROR*/"Bad Input");
		}
		if (value == 0) {
			return 0;
		}
		// Starts from (value + 1) / 2 and always runs 16 Newton steps. Example, 4.0: guess 2.5,
		// then (2.5 + 1.6) / 2 = 2.05, approaching 2.0 (131072).
		int root = ((value + fixedOne) >> 1), iter = 0;

		do {
			root = (root + fixedDiv(value, root)) >> 1;
			iter++;
		} while (iter < /*SQUARE ROOT ITERATIONS*/16);
		if (root < 0) {
			throw new ArithmeticException(/*OVERFLOW ERROR*/"Overflow");
		}
		return root;
	}

	public static final int sinFixed(final int step) {
		// Negative steps are wrapped into the 1024-step circle, so -100 becomes 924.
		int degrees = step % /*CELESTIAL CIRCLE CYCLE*/1024;
		if (degrees < 0) {
			degrees = /*CELESTIAL CIRCLE CYCLE*/1024 + degrees;
		}
		// Quarter symmetry from the table: 300 reads sinTable[212], 600 gives -sinTable[88], 924
		// gives -sinTable[100].
		if (degrees < /*LOOKUP TABLE LENGTH*/256) {
			return sinTable[degrees];
		} else if (degrees < (/*CELESTIAL CIRCLE CYCLE*/1024 >> 1)) {
			return sinTable[(/*CELESTIAL CIRCLE CYCLE*/1024 >> 1) - degrees];
		} else if (degrees < /*CELESTIAL CIRCLE CYCLE*/1024 * 3 / 4) {
			return -sinTable[degrees - /*CELESTIAL CIRCLE CYCLE*/1024 / 2];
		} else {
			return -sinTable[/*CELESTIAL CIRCLE CYCLE*/1024 - degrees];
		}
	}

	public static final int cosFixed(final int step) {
		// A quarter turn ahead, 256 steps.
		return sinFixed(step + /*LOOKUP TABLE LENGTH*/256);
	}

	/**
	 * Linear search for the first table entry not below the magnitude of the 16.16 input, giving a
	 * step from 0 to 256 with the input's sign.
	 */
	private static int inverseSin(final int input) {
		int index = 0, output;
		while (index < /*LOOKUP TABLE LENGTH*/256 && sinTable[index] < Math.abs(input)) {
			index++;
		}
		output = index;
		if (input < 0) {
			output = -output;
		}
		return output;
	}

	/**
	 * Direction from point 1 to point 2 in 1024-step units: the arcsine of (y1 - y2) over the
	 * distance gives -256 to 256, and when x1 > x2 it is reflected to 512 minus that, covering 256
	 * to 768. Coincident points return 0.
	 */
	public static final int angle(final int x1, final int y1, final int x2, final int y2) {
		int result = angleFromRatio(y1 - y2, fixedDistance(x1, y1, x2, y2));
		if (x1 > x2) {
			result = /*CELESTIAL CIRCLE CYCLE*/1024 / 2 - result;
		}
		return result;
	}

	private static int angleFromRatio(final int y, final int vectorLength) {
		if (vectorLength == 0) {
			return 0;
		}
		return inverseSin(fixedDiv(y, vectorLength));
	}

	/**
	 * Inputs are 16.16 values; differences beyond about 181 whole units wrap in the squares.
	 */
	public static final int fixedDistance(final int x1, final int y1, final int x2, final int y2) {
		return fixedSqrt(fixedSquare(x2 - x1) + fixedSquare(y2 - y1));
	}
}
