/*
 * Keeps named byte blobs in memory, up to 255 slots, loaded from bundle streams that hold an int
 * entry count followed, for each entry, by a UTF key, an int length and that many bytes. Lookups
 * scan the slots by key; take methods with removal null a slot, leaving a hole still counted in
 * cacheCount until compact runs. unload reads a bundle's keys to null the matching slots and then
 * compacts, which may reorder entries. Loading reports its percentage through loadProgress and
 * repaints the canvas while it runs.
 */
package com.lorrefen.utility;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import com.lorrefen.realitypool.control.MainCanvas;

public final class ResourceCache {
	/**
	 * Key and data share a slot index; a null name or null data marks a hole.
	 */
	private static String[]
			cacheNames = new String[/*CACHE LIMIT*/255];
	private static byte[][]
			cacheData = new byte[/*CACHE LIMIT*/255][];
	/**
	 * Slots in use, holes included; new entries are always appended at this index.
	 */
	private static int
			cacheCount = 0;
	/**
	 * 0 to 99, the share of entries read so far in the current load.
	 */
	public static int
			loadProgress;

	public static int optionNone = 0;
	public static int optionOne = 1;
	public static int optionTwo = 2;
	public static int optionThree = 3;
	public static int optionFour = 4;
	public static int optionFive = 5;
	public static int optionSix = 6;

	/**
	 * when loading a resource bundle, progress will be reported via loadProgress and repaint() calls
	 */
	public static final void loadResource(String path) {
		loadProgress = 0;

		loadEntries(new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(path)));
	}

	public static final void load(DataInputStream istream) {
		loadEntries(istream);
	}

	static final void loadEntries(DataInputStream istream) {
		if (istream == null) {
			return;
		}
		try {
			int entries = istream.readInt();
			// A bundle that would pass the 255 slots, counting holes, is refused before any entry
			// is read; the finally block still closes the stream.
			if (entries < 0 || (entries + cacheCount > /*CACHE LIMIT*/255)) {
				return;
			}
			int loop;
			String key;
			for (loop = 0; loop < entries; loop++) {
				loadProgress = (loop * 100) / entries;
				if (MainCanvas.running) {
					MainCanvas.instance.repaint();
				}
				key = istream.readUTF();
				int len = istream.readInt();
				boolean goodToLoad = true;
				// A key already held keeps its first data; the duplicate's bytes are skipped.
				for (int slot = 0; slot < cacheCount; slot++) {
					if (key.equals(cacheNames[slot])) {
						goodToLoad = false;
						istream.skipBytes(len);
						break;
					}
				}
				if (goodToLoad) {
					byte[] data = new byte[len];
					istream.readFully(data);
					cacheNames[cacheCount] = key;
					cacheData[cacheCount] = data;
					cacheCount++;
				}
			}
		} catch (Exception e) {
			// A failure midway keeps the entries already stored.
			e.printStackTrace();
		} finally {
			try {
				istream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the stored array itself, not a copy, so changes by the caller are seen by later
	 * lookups. Removing nulls the slot, leaving a hole for compact.
	 */
	public static final byte[] takeBytes(String key, boolean allowRemove) {
		for (int slot = 0; slot < cacheCount; slot++) {
			if (key.equals(cacheNames[slot])) {
				if (allowRemove) {
					byte[] data = cacheData[slot];
					cacheNames[slot] = null;
					cacheData[slot] = null;
					return data;
				}
				return cacheData[slot];
			}
		}
		return null;
	}

	public static final InputStream openStream(String key) {
		return takeStream(key, false);
	}

	public static final InputStream takeStream(String key, boolean allowRemove) {
		byte[] data;
		if ((data = takeBytes(key, allowRemove)) == null) {
			return null;
		}
		return new ByteArrayInputStream(data);
	}

	public static final Image getImage(String key) {
		return takeImage(key, false);
	}

	/**
	 * Decodes a new Image on every call; returns null when the key is absent.
	 */
	public static final Image takeImage(String key, boolean allowRemove) {
		Image copy = null;
		for (int slot = 0; slot < cacheCount; slot++) {
			if (key.equals(cacheNames[slot])) {
				copy = Image.createImage(cacheData[slot], 0, cacheData[slot].length);
				if (allowRemove) {
					cacheData[slot] = null;
					cacheNames[slot] = null;
				}
				break;
			}
		}
		return copy;
	}

	/**
	 * Reads the same layout as loadEntries, keys only, skipping each data block. On a read error
	 * it returns false and skips compaction, though slots already nulled stay empty.
	 */
	public static final boolean unload(String path) {
		DataInputStream istream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(path));
		String key;
		try {
			int entries = istream.readInt();
			int loop;
			for (loop = 0; loop < entries; loop++) {
				key = istream.readUTF();
				for (int slot = 0; slot < cacheCount; slot++) {
					if (key.equals(cacheNames[slot])) {
						cacheData[slot] = null;
						cacheNames[slot] = null;
						break;
					}
				}
				int len = istream.readInt();
				istream.skipBytes(len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				istream.close();
			} catch (Exception e) {
			}
		}
		compact();
		return true;
	}

	/**
	 * Each empty slot is refilled from the highest live slot, so entry order is not kept. holes
	 * counts them, those passed over at the top too, and cacheCount shrinks by that amount.
	 */
	public static final void compact() {
		if (cacheCount == 0) {
			return;
		}
		int holes = 0;
		// The bound shrinks as holes grows, so slots emptied at the top by moves are not visited
		// again.
		for (int left = 0; left < cacheCount - holes; left++) {
			if (cacheNames[left] == null /*EMPTY ENTRY*/|| cacheData[left] == null /*FREED ENTRY*/) {
				holes++;
				for (int right = cacheCount - holes; right > left; right--) {
					if (cacheData[right] != null /*ACTIVE ENTRY*/&& cacheNames[right] != null /*UN-FREED ENTRY*/) {
						cacheData[left] = cacheData[right];
						cacheNames[left] = cacheNames[right];
						cacheData[right] = null;
						cacheNames[right] = null;
						break;
					}
					// A hole at the top is dropped as well.
					holes++;
				}
			}
		}
		cacheCount -= holes;
		System.gc();
	}
}
