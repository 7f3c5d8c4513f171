/*
 * Loads a table of menus from a packed "menu" resource, keeps one of them current, and routes
 * painting, key presses and per-frame updates to it through static entry points. Each menu sorts
 * its elements into an optional title, a vertical scrolling list of selectable entries and a
 * bottom bar, and it tracks focus and scroll position in pixels. Key handlers move the focus or
 * act on the focused or soft-key element, then record what happened in static action fields that
 * other code reads through getActionFlags, getActionKind and getActionParam. Settings, a profile
 * name with its level and an extra byte block are kept as three records in an RMS record store.
 * loadMenus must run before any other static menu call.
 */
package com.lorrefen.realitypool.smartmenu;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.lorrefen.utility.FontLoader;
import com.lorrefen.utility.ResourceLoader;

public final class SmartMenu
{
	/**
	 * Style byte read from the resource; it is passed back as the action kind whenever this menu
	 * records an action.
	 */
	private byte kind;
	/**
	 * Index of the menu that goBack returns to, or -1 for none; setCurrentMenu fills it in when
	 * this menu is entered.
	 */
	private int backId;

	/**
	 * Every loaded menu, indexed by menu id. The array also serves as the lock that keeps painting
	 * and key handling from running at the same time.
	 */
	private static SmartMenu[] menus;
	private static int currentIndex;

	/**
	 * Resource entry names for the string tables; loadLanguage picks one by its index 0 to 4.
	 */
	public static final String[] languageCodes = new String[5];

	/**
	 * Filled by loadImages from menu0.png to menu6.png. Entries 5 and 6 are drawn as the scroll
	 * arrows, and the title, background and bottom indices read for each menu point into the same
	 * array.
	 */
	public static Image[] images;

	/**
	 * All elements in resource order; the other index arrays refer into this array.
	 */
	protected MenuElement[]  items;
	protected int itemCount;
	private int selectableCount;
	private int bottomCount; 	//items in the bottom bar
	private int titleIndex;
	/**
	 * Maps a list position to an index in items, so list order is resource order with the title
	 * and bottom bar elements left out.
	 */
	private int[] selectableIndices;
	private int[] bottomIndices;

	private static int screenWidth;
	private static int screenHeight;

	private int textColor;
	private int highlightColor;
	/**
	 * Indices into images; -1 means no image.
	 */
	private byte leftImage;
	private byte backgroundImage;
	private byte bottomImage;

	// scroll speed.
	private int scrollStep;	
	private int posX, posY;
	private int width, height;
	private boolean animating;
	/**
	 * Pixels of list content hidden above the view: 0 at the top, and scrollDown keeps it at or
	 * below contentHeight - viewHeight.
	 */
	private int scrollOffset;  // scroll offset.
	/**
	 * Pixels scrolled through a focused item taller than the view; moveDown sets it to -1 once the
	 * focus has moved on.
	 */
	private int scrollTarget;
	/**
	 * Distance from the top of the list content to the bottom edge of the focused item.
	 */
	private int focusEnd;
	private int focusIndex;
	private int focusHeight;
	private int contentHeight;// height used.
	/**
	 * List area height, which is the menu height less the title and bottom bar.
	 */
	private int viewHeight;
	/**
	 * Screen position and height of the focused item, shared by all menus and rewritten by
	 * updateFocus for the menu it runs on.
	 */
	private static int focusX;
	private static int focusY;
	private static int focusItemHeight;
	/**
	 * Last action recorded. The flags take single-bit values: 1, 2 or 4 from setDirectionAction,
	 * then 0x8 navigate, 0x10 select and 0x20 back. resetAction sets all three fields to -1.
	 */
	private static int actionFlags;
	private static byte actionKind;
	private static int actionParam;
	/**
	 * Width of the current menu; setBounds and setCurrentMenu overwrite it.
	 */
	private static int currentWidth;
	private int bottomBarHeight;
	public int titleHeight;
	public static String[] strings;
	/**
	 * Set by scrollUp and scrollDown; animateScroll clears it when scrollOffset reaches scrollTo.
	 */
	private boolean scrolled;
	private int scrollFrom;
	private int scrollTo;
	
	/**
	 * Nine setting bytes, stored as record 1. Index 8 holds the profile level.
	 */
	private static byte[] settings;
	private static byte[] extraBytes;
	private static RecordStore recordStore;
	private static String profileName;

	/**
	 * True once loadSettings has found more than one record in the store.
	 */
	private static boolean hasLanguageRecord;

	static
	{
		languageCodes[0] = "eng";
		languageCodes[1] = "fra";
		languageCodes[2] = "ita";
		languageCodes[3] = "ger";
		languageCodes[4] = "spa";
	}

	/**
	 * A zero width or height stretches the menu to the right or bottom edge of the screen. For
	 * example, x = 10 on a 240-pixel-wide screen gives w = 230.
	 */
	public SmartMenu(byte type, int x, int y, int w, int h)
	{
		kind = type;
		backId = -1;
		titleIndex = -1;
		computeViewHeight();
		itemCount = 0;
		focusIndex = 0;
		scrollOffset = 0;
		leftImage = -1;
		backgroundImage = -1;
		bottomImage = -1;
		scrollTarget = 0;
		animating = true;
		focusEnd = 0;
		setDefaultColors();
		scrollStep = 20;

		if (w == 0)
		{
			w = screenWidth - x;
		}

		if (h == 0)
		{
			h = screenHeight - y;
		}

		if (w < 0)
		{
			w = screenWidth - w;
		}

		if (h < 0)
		{
			w = viewHeight - y;
		}

		setBounds(x, y, w, h);
	}

	private void setImageIndices(byte left, byte background, byte bottom)
	{
		leftImage = left;
		backgroundImage = background;
		bottomImage = bottom;
	}

	private void setColors(int text, int highlight)
	{
		textColor = text;
		highlightColor = highlight;
	}

	private void setBounds(int x, int y, int w, int h)
	{
		posX = x;
		posY = y;
		width = w;
		height = h;
		// This is a shared static, so the menu constructed most recently sets it until
		// setCurrentMenu replaces it.
		currentWidth = width;
	}

	/**
	 * The items array must already have room for the new element, or the store throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final void addItem(MenuElement item)
	{
		items[itemCount++] = item;
		computeViewHeight();
	}

	private void setDefaultColors()
	{
		setColors(0x000000, 0x00ff00);
	}

	/**
	 * Depends on titleHeight and bottomBarHeight, so it must run after updateTitleHeight and
	 * computeBottomHeight, as readMenu does.
	 */
	public final void computeViewHeight()
	{
		viewHeight = height - titleHeight - bottomBarHeight;
	}

	/**
	 * Refreshes every element of every menu so that text depending on the loaded strings is
	 * rebuilt. It then recomputes each menu's metrics, puts each focus back on its first
	 * selectable entry, and republishes the focus position of the current menu.
	 */
	public static final void updateAll() 
	{
		final int LENGTH = menus.length;
		int i;
		int j;
		int length;

		for (i = 0; i < LENGTH; i++) 
		{
			// in case any labels need to be updated
			for (j = 0, length = menus[i].items.length; j < length; j++) 
			{
				menus[i].items[j].refresh();
			}
			menus[i].computeScrollMetrics();
			menus[i].computeViewHeight();
			menus[i].reset();
		}

		menus[currentIndex].updateFocus();
	}

	/**
	 * contentHeight is the sum of all list item heights. j sums the heights above the focused
	 * entry: with focusIndex 2 and heights 20 and 30 above it, j = 50 and focusEnd = 50 +
	 * focusHeight. scrollOffset is taken from the shared focusY last published by updateFocus.
	 */
	public final void computeScrollMetrics()
	{
		contentHeight = 0;
		final int LENGTH = selectableCount;
		int i;
		int j;

		for (i = 0; i < LENGTH; i++)
		{
			contentHeight += items[selectableIndices[i]].getHeight();
		}

		j = 0;

		for (i = focusIndex - 1; i >= 0; i--)
		{
			j += items[selectableIndices[i]].getHeight();
		}

		scrollOffset = j - focusY;
		focusEnd = j + focusHeight;
	}

	private void drawTitle(Graphics g)
	{
		if (titleIndex == -1)
		{
			return;
		}

		g.setClip(posX, posY, width, titleHeight);

		if (leftImage != -1)
		{
			g.drawImage(images[leftImage], posX, posY, Graphics.LEFT | Graphics.TOP);
		}

		// The title is centred vertically by half the absolute gap between its height and
		// titleHeight. An item 14 high in a 20-pixel title starts 3 pixels down.
		items[titleIndex].paint(g, posX , posY + 
				Math.abs((items[titleIndex].getHeight() - titleHeight) >> 1), posY, posY + titleHeight, textColor, 0);
	}

	/**
	 * The bar is as tall as its tallest element. Without a bar image it gets 6 pixels of padding;
	 * with one it is at least as tall as the image.
	 */
	public final void computeBottomHeight()
	{
		bottomBarHeight = 0;

		if (bottomIndices != null)
		{
			final int LENGTH = bottomIndices.length;
			int i;

			for (i = 0; i < LENGTH; i++)
			{
				bottomBarHeight = Math.max(bottomBarHeight, items[bottomIndices[i]].getHeight());
			}
		}

		if (bottomImage == -1)
		{
			bottomBarHeight += 6;
		}
		else
		{
			bottomBarHeight = Math.max(bottomBarHeight, images[bottomImage].getHeight());
		}
	}

	public final void updateTitleHeight()
	{
		// The title element's height plus 6 pixels, or 0 when there is no title; a left image can
		// make it taller.
		titleHeight = (titleIndex != -1) ? items[titleIndex].getHeight() + 6 : 0;

		if (leftImage != -1)
		{
			titleHeight = Math.max(titleHeight, images[leftImage].getHeight());
		}
	}

	protected final void drawBottomBar(Graphics g)
	{
		if (bottomIndices == null)
		{
			return;
		}

		g.setClip(posX, posY + height - bottomBarHeight, width, bottomBarHeight);

		if (bottomImage != -1)
		{
			g.drawImage(images[bottomImage], posX, posY + height - bottomBarHeight, Graphics.LEFT | Graphics.TOP);
		}

		// When the first two bar elements do not fit side by side, the wider one is shrunk to the
		// width left beside the other. For example, on a 240-pixel bar with widths 150 and 120,
		// the first element becomes 120.
		if (bottomIndices.length > 1 && 
				items[bottomIndices[0]].getWidth() > width - items[bottomIndices[1]].getWidth())
		{
			if (items[bottomIndices[0]].getWidth() >
			items[bottomIndices[1]].getWidth())
			{
				items[bottomIndices[0]].setWidth(width - items[bottomIndices[1]].getWidth());
			}
			else
			{
				items[bottomIndices[1]].setWidth(width - items[bottomIndices[0]].getWidth());
			}
		}

		// When a third element has an icon, the first two are each capped at half the width that
		// the third leaves free.
		if (bottomIndices.length > 2 && items[bottomIndices[2]].getIcon() != null)
		{
			items[bottomIndices[0]].setWidth(Math.min((width - items[bottomIndices[2]].getWidth() >> 1), items[bottomIndices[0]].getWidth()));
			items[bottomIndices[1]].setWidth(Math.min((width - items[bottomIndices[2]].getWidth() >> 1), items[bottomIndices[1]].getWidth()));
		}

		final int LENGTH = bottomIndices.length;
		int i;

		for (i = 0; i < LENGTH; i++)
		{
			// Each element gets the bar's top and bottom as limits and is centred in the bar: the
			// top is posY + height - (bar + itemHeight) / 2.
			items[bottomIndices[i]].paint(g, posX,
					posY + height - ((bottomBarHeight + items[bottomIndices[i]].getHeight()) >> 1),
					posY + height - bottomBarHeight, 
					posY + height, textColor, 0);
		}
	}

	private void fillBackground(Graphics g)
	{
		// Resets the clip left by earlier drawing, fills the list area white, and then draws the
		// background image at the screen origin on top.
		g.setClip(0, 0, screenWidth, screenHeight);

		g.setColor(0xffffff);

		g.fillRect(posX, posY + titleHeight, width, viewHeight);

		if (backgroundImage != -1)
		{
			g.drawImage(images[backgroundImage], 0, 0, Graphics.LEFT | Graphics.TOP);
		}
	}

	private void drawContent(Graphics g)
	{ 
		if (selectableIndices == null || selectableIndices.length == 0)
		{
			return;
		}

		// Clip the scroll region.  (left, top, width, height)
		// - left coordinate of this scroll region.
		// - top coordinate of this scroll region.
		// - box width.
		// - box depth.
		g.setClip(posX, posY + titleHeight, width, viewHeight);

		// Items are drawn outward from the focused one, because only focusY, the focused item's
		// top, is known in screen coordinates.
		drawItemsBeforeFocus(g);
		drawFocusedItem(g);
		drawItemsAfterFocus(g);

		if (contentHeight > viewHeight) 
		{
			drawScrollArrows(g);
		}
	}

	/**
	 * focusY = focusEnd - scrollOffset - itemHeight + titleHeight + posY. For example, 80 - 20 -
	 * 30 + 20 + 20 gives 70. Drawing and the static getters read the values published here.
	 */
	private void updateFocus()
	{
		if (focusIndex == -1 || selectableIndices.length == 0)
		{
			return;
		}

		MenuElement idItem = items[selectableIndices[focusIndex]];
		focusItemHeight = idItem.getHeight();
		focusX = posX;
		focusY = focusEnd - scrollOffset - focusItemHeight + titleHeight + posY;
	}

	/**
	 * Draws arrow image 6 while content is hidden above, and image 5 while the list end is not at
	 * the view bottom. Both are placed at posX + width, just right of the menu's own width.
	 */
	private void drawScrollArrows(Graphics g)
	{
		int x;
		int tempY;

		// set clip dimensions
		if (scrollOffset != 0)
		{
			x = posX + width;
			tempY = posY + titleHeight;
			g.setClip(x, tempY, images[6].getWidth(), images[6].getHeight());
			g.drawImage(images[6], x, tempY, Graphics.LEFT | Graphics.TOP);
		}

		if (scrollOffset + viewHeight != contentHeight)
		{
			x = posX + width;
			tempY = posY + height - bottomBarHeight - images[5].getHeight();
			g.setClip(x, tempY, images[5].getWidth(), images[5].getHeight());
			g.drawImage(images[5], x, tempY, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Walks down from the focused item's bottom edge to the last entry with no early stop; the
	 * clip set by drawContent hides anything below the view.
	 */
	private void drawItemsAfterFocus(Graphics g)
	{
		int itemY = focusY + getFocusedItem().getHeight();
		int i = focusIndex + 1;

		while (i < selectableCount)
		{
			items[selectableIndices[i]].paint(g, posX, itemY,
					posY + titleHeight,
					posY + titleHeight + viewHeight, textColor, 0);
			itemY += items[selectableIndices[i]].getHeight();
			i++;
		}
	}

	/**
	 * Places each earlier item directly above the one drawn before it, and stops once a top edge
	 * reaches the list top.
	 */
	private void drawItemsBeforeFocus(Graphics g)
	{
		int i = focusIndex - 1;

		int itemY = focusY;

		while (i >= 0 && itemY > posY + titleHeight)
		{
			items[selectableIndices[i]].paint(g, posX, itemY - items[selectableIndices[i]].getHeight(),
					posY + titleHeight,
					posY + titleHeight + viewHeight, textColor, 0);
			itemY -= items[selectableIndices[i]].getHeight();
			i--;
		}
	}

	private void drawFocusedItem(Graphics g) 
	{
		g.setColor(highlightColor);
		MenuElement item = items[selectableIndices[focusIndex]];
		item.paint(g, focusX, focusY, 
				posY + titleHeight,
				posY + titleHeight + viewHeight, highlightColor, 0);
	}

	private void paintBackground(Graphics g) 
	{
		fillBackground(g);
	}

	/**
	 * The list is drawn first so that the title and bottom bar, each with its own clip, cover any
	 * overflow. The lock on menus keeps handleKey from moving the focus during a paint.
	 */
	private void paintMenu(Graphics g) 
	{
		synchronized (menus) 
		{
			drawContent(g);
			drawTitle(g);
			drawBottomBar(g);
		}
	}

	/**
	 * Returns the distance actually moved. With an offset of 8 and a step of 20, the offset
	 * becomes 0 and the method returns 8.
	 */
	private int scrollUp(final int step) 
	{
		scrolled = true;

		if (scrollOffset < step) 
		{
			final int TEMP_Y = scrollOffset;
			scrollOffset = 0;
			return TEMP_Y;
		}

		scrollOffset -= step;
		return step;
	}

	/**
	 * Clamps at contentHeight - viewHeight and returns the distance moved. With content 300, view
	 * 200, offset 90 and step 20, the condition 90 > 80 holds, so the offset becomes 100 and the
	 * method returns 10.
	 */
	private int scrollDown(final int step) 
	{
		scrolled = true;

		if (scrollOffset > contentHeight - step - viewHeight) 
		{
			final int tempY = scrollOffset;

			scrollOffset = contentHeight - viewHeight;
			return scrollOffset - tempY;
		}

		scrollOffset += step;
		return step;
	}

	/**
	 * Returns null when focusIndex or the index it maps to falls outside its array.
	 */
	private MenuElement getFocusedItem() 
	{
		if (focusIndex >= 0 && focusIndex < selectableIndices.length &&
				selectableIndices[focusIndex] >= 0 && 
				selectableIndices[focusIndex] < items.length)
		{
			return items[selectableIndices[focusIndex]];
		}
		else
		{
			return null;
		}
	}

	/**
	 * The focused element sees every key first. A ListMenuItem keeps KEY_NUM8 and KEY_NUM2 for
	 * itself so that they do not move the menu focus; the negative codes that also map to up and
	 * down still do.
	 */
	final void handleKey(int keyCode)
	{
		synchronized (menus) 
		{
			if (items == null || items.length == 0)
			{
				return;
			}

			// A focusEnd of -1 is rebuilt from the focused item's height alone.
			if (focusEnd == -1)
			{
				focusHeight = getFocusedItem().getHeight();
				focusEnd = focusHeight;
			}

			if (selectableIndices != null && focusIndex > -1 && focusIndex < selectableIndices.length ) 
			{
				items[selectableIndices[focusIndex]].keyPressed(keyCode);

				if (items[selectableIndices[focusIndex]] instanceof ListMenuItem && (keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM2))
				{
					return;
				}
			}

			// Negative key codes and keypad digits share handlers: 5 fires, 4 and 6 step values,
			// and 2 and 8 move up and down.
			switch (keyCode)
			{
			case -7:
				handleRightSoftKey();
				break;
			case -6:
				handleLeftSoftKey();
				break;
			case -5:
			case Canvas.KEY_NUM5:
				handleFireKey();
				break;
			case -4:
			case Canvas.KEY_NUM6:
				handleRightKey();
				break;
			case -3:
			case Canvas.KEY_NUM4:
				handleLeftKey();
				break;
			case -2:
			case Canvas.KEY_NUM8:
				handleDownKey();
				break;
			case -1:
			case Canvas.KEY_NUM2:
				handleUpKey();
				break;
			}
		}
	}

	/**
	 * Uses the first bar element whose getSoftKey returns 1. Action 2 opens that element's target
	 * menu, 3 goes back, 4 applies the focused list entry's own action, and 5 only records. Each
	 * case records direction 0, which gives action flag 1.
	 */
	private void handleLeftSoftKey()
	{
		final int LENGTH = bottomIndices.length;

		if (bottomIndices == null || LENGTH == 0)
		{
			return;
		}

		MenuElement activeItem = null;
		int activeIndex = -1;
		final int SOFTKEY_LEFT = 1;	
		int selectedIndex;

		for (selectedIndex = 0; selectedIndex < LENGTH; selectedIndex++)
		{
			if (items[bottomIndices[selectedIndex]].getSoftKey() == SOFTKEY_LEFT)
			{
				activeItem = items[bottomIndices[selectedIndex]];
				activeIndex = bottomIndices[selectedIndex];
				break;
			}
		}

		if (activeItem == null)
		{
			return;
		}

		switch (activeItem.getAction())
		{
		case 2:
			setCurrentMenu(activeItem.getTarget());
			setDirectionAction(kind, activeIndex, 0);
			break;
		case 3:
			setDirectionAction(kind, activeIndex, 0);
			goBack();
			break;
		case 4:
			MenuElement focused = getFocusedItem();
			if (focused == null) 
			{
				return;
			}
			
			int itemStyle = focused.getAction();

			switch (itemStyle)
			{
				case 2:
					setCurrentMenu(focused.getTarget());
					setDirectionAction(kind, focusIndex, 0);
					break;
				default:
					setDirectionAction(kind, focusIndex, 0);
			}
			
			break;
		case 5:
			setDirectionAction(kind, activeIndex, 0);
		}
	}

	/**
	 * Same search as for the left soft key, but for soft key value 100, recording direction 1,
	 * which gives flag 2. Under action 4, a focused entry with action 1 has its value stepped by
	 * +1 and a back action recorded instead.
	 */
	private void handleRightSoftKey()
	{	
		final int LENGTH = bottomIndices.length;

		if (bottomIndices == null || LENGTH == 0)
		{
			return;
		}

		MenuElement activeItem = null;

		int selectableIndex = -1;
		final int SOFTKEY_RIGHT = 100;
		int selectedIndex;
		
		for (selectedIndex = 0; selectedIndex < LENGTH; selectedIndex++)
		{
			if (items[bottomIndices[selectedIndex]].getSoftKey() == SOFTKEY_RIGHT)
			{
				activeItem = items[bottomIndices[selectedIndex]];
				selectableIndex = bottomIndices[selectedIndex];
				break;
			}
		}

		if (activeItem == null)
		{
			return;
		}

		switch (activeItem.getAction())
		{
		case 2:
			setCurrentMenu(activeItem.getTarget());
			setDirectionAction(kind, focusIndex, 1);
			break;
		case 3:
			setDirectionAction(kind, selectableIndex, 1);
			goBack();
			break;
		case 4:
			int itemStyle = getFocusedItem().getAction();
			
			switch (itemStyle)
			{
			case 1:
				getFocusedItem().changeValue(1);
				setBackAction(kind, focusIndex);
				break;
			case 2:
				setCurrentMenu(getFocusedItem().getTarget());
				setDirectionAction(kind, focusIndex, 1);
				break;
			case 5:
				setDirectionAction(kind, focusIndex, 1);
				break;
			default:
				setDirectionAction(kind, focusIndex, 1);
			}

			break;
		case 5:
			setDirectionAction(kind, selectableIndex, 1);
		}
	}

	/**
	 * Action 1 steps the focused value by +1 and records a back action. Action 2 records a select
	 * and then switches to the target menu, 3 records a select and then goes back, and 5 only
	 * records a select. Any other action does nothing.
	 */
	private void handleFireKey()
	{
		if (selectableIndices == null || selectableIndices.length == 0)
		{
			return;
		}

		MenuElement focusedItem = getFocusedItem();
		int style = focusedItem.getAction();

		switch (style)
		{
		case 1:
			focusedItem.changeValue(1);
			setBackAction(kind, focusIndex);
			break;
		case 2:
			setSelectAction(kind, focusIndex);
			int itemId = focusedItem.getTarget();
			setCurrentMenu(itemId);
			break;
		case 3:
			setSelectAction(kind, focusIndex);
			goBack();
			break;
		case 5:
			setSelectAction(kind, focusIndex);
			break;
		}
	}

	/**
	 * Only entries with action 1 react; their value is stepped by +1, or by -1 in handleLeftKey.
	 */
	private void handleRightKey()
	{ 
		if (selectableIndices == null || selectableIndices.length == 0)
		{
			return;
		}

		MenuElement focusedItem = getFocusedItem();
		int style = focusedItem.getAction();

		switch (style)
		{
		case 1:
			focusedItem.changeValue(1);
			setBackAction(kind, focusIndex);
		}
	}

	private void handleLeftKey()
	{
		if (selectableIndices == null || selectableIndices.length == 0)
		{
			return;
		}

		MenuElement focusedItem = getFocusedItem();
		int style = focusedItem.getAction();

		switch (style)
		{
		case 1:
			focusedItem.changeValue(-1);
			setBackAction(kind, focusIndex);
		}
	}

	/**
	 * While a tall focused item is being scrolled through, each press scrolls by scrollStep and
	 * adds the distance moved to scrollTarget. This goes on until scrollTarget passes focusHeight
	 * less half the view, or until no distance is left, which moves the focus on. The focus
	 * position is republished afterwards in both cases.
	 */
	private void handleDownKey()
	{
		if (selectableIndices == null || selectableIndices.length == 0)
		{
			return;
		}

		final int DELTA_Y;

		if (animating && scrollTarget <= focusHeight - (viewHeight >> 1)) 
		{
			DELTA_Y = scrollDown(scrollStep);
			scrollTarget += DELTA_Y;

			if (DELTA_Y == 0) 
			{
				// cannot scroll so just move down as needed
				moveDown();
			}
		}
		else 
		{
			moveDown();
		}

		updateFocus();
	}

	/**
	 * Moves the focus to the next selectable entry. If that entry is taller than the view or not
	 * yet within it, scrolling starts one step and scrollTarget is set to how far the view top
	 * already lies past the item's top. For example, an item top at 100 with an offset of 120
	 * gives 20.
	 */
	private void moveDown() 
	{
		animating = false;
		scrollTarget = -1;
		int oldIndex = focusIndex;
		focusNext(focusIndex);

		setNavigateAction(kind, focusIndex);

		if (isScrollNeeded()) 
		{
			animating = true;
			scrollDown(scrollStep);
			scrollTarget = -focusEnd + scrollOffset + focusHeight;
		}
		else 
		{
			// Otherwise, an item whose bottom lies below viewHeight + scrollOffset is brought in
			// by scrolling its full height.
			if (focusEnd > viewHeight + scrollOffset) 
			{
				scrollDown(focusHeight);
			}
		}

		// make sure not to try and change values for label
		if (!getFocusedItem().isSelectable() && scrollTarget == -1) 
		{
			// handleKey routes -1 to handleUpKey; Java monitors are reentrant, so the nested lock
			// on menus does not block.
			handleKey(-1);
		}

		if (oldIndex != focusIndex)
		{
			setNavigateAction(kind, focusIndex);
		}
	}

	/**
	 * For a focused item taller than the view, scrollTarget becomes the part of the item above the
	 * view top. With height 300, focusEnd 400 and offset 250, that is 300 - 150 = 150. A shorter
	 * item whose top is above the offset is scrolled into view by its own height.
	 */
	private void moveUp() 
	{
		animating = false;
		final int oldIndex = focusIndex;
		focusPrevious(focusIndex);

		if (focusHeight > viewHeight) 
		{
			animating = true;
			scrollUp(scrollStep);
			scrollTarget = focusHeight - (focusEnd - scrollOffset);
		}
		else 
		{
			if (focusEnd - focusHeight < scrollOffset) 
			{
				scrollUp(focusHeight);
			}
		}

		// make sure not to try and change values for label
		if (!getFocusedItem().isSelectable() && scrollTarget == -1) 
		{
			handleKey(-1);
		}

		if (oldIndex != focusIndex)
		{
			setNavigateAction(kind, focusIndex);
		}
	}

	private void handleUpKey()
	{ 
		if (selectableIndices == null || selectableIndices.length == 0)
		{
			return;
		}

		final int DELTA_Y;

		// Keeps scrolling up through a tall item until scrollTarget goes negative; after that, the
		// next press moves the focus.
		if (animating && scrollTarget >= 0) 
		{
			DELTA_Y = scrollUp(scrollStep);
			scrollTarget -= DELTA_Y;
		}
		else 
		{
			moveUp();
		}

		updateFocus();
	}

	/**
	 * Static, so it reads the back target of the current menu, whichever instance raised the
	 * action.
	 */
	private static void goBack() 
	{
		int backIndex = menus[currentIndex].backId;

		if (backIndex != -1) 
		{
			setCurrentMenu(backIndex);
		}
	}

	/**
	 * Called every frame; only a focused ListMenuItem is refreshed.
	 */
	private void updateFocusedItem() 
	{
		if (selectableIndices == null || focusIndex <= -1 || 
				focusIndex >= selectableIndices.length) 
		{
			return;
		}

		MenuElement focusedItem = items[selectableIndices[focusIndex]];

		if (focusedItem instanceof ListMenuItem) 
		{
			focusedItem.refresh();
		}
	}

	/**
	 * Moves scrollOffset 3 pixels per call from scrollFrom toward scrollTo, clamping at scrollTo.
	 * When scrollTo equals scrollFrom and differs from the offset, the offset does not move.
	 */
	private void animateScroll() 
	{
		if (scrolled) 
		{
			if (scrollTo == scrollOffset) 
			{
				scrolled = false;
				return;
			}

			if (scrollTo > scrollFrom) 
			{
				scrollOffset += 3;

				if (scrollOffset > scrollTo) 
				{
					scrollOffset = scrollTo;
					return;
				}
			} 
			else if (scrollTo < scrollFrom) 
			{
				scrollOffset -= 3;

				if (scrollOffset < scrollTo) 
				{
					scrollOffset = scrollTo;
				}
			}
		}
	}

	/**
	 * Returns false only when the focused item fits in the view and its bottom lies above
	 * scrollOffset + titleHeight + viewHeight.
	 */
	private boolean isScrollNeeded() 
	{
		if (focusHeight <= viewHeight && focusEnd < 
				scrollOffset + titleHeight + viewHeight) 
		{
			return false;
		} 
		else 
		{
			return true;
		}
	}

	/**
	 * Defaults used when the store is empty: nine bytes, with indices 1, 3 and 7 set to 1 and the
	 * rest 0.
	 */
	private static void initSettings() {
		settings = new byte[9];
		settings[3] = 1;
		settings[1] = 1;
		settings[7] = 1;
	}

	private static void initExtraBytes() {
		extraBytes = new byte[15];
	}
	private static void clearProfileName() {
		profileName = null;
	}

	/**
	 * Per-frame step for the current menu: advances the scroll animation and refreshes a focused
	 * list element.
	 */
	public static final void updateCurrent() 
	{
		menus[currentIndex].animateScroll();
		menus[currentIndex].updateFocusedItem();
	}

	public static final MenuElement getCurrentFocusedItem() 
	{
		return menus[currentIndex].getFocusedItem();
	}

	public static final SmartMenu getMenu(int id) 
	{
		if (id >= 0 && id < menus.length) 
		{
			return menus[id];
		} 
		else 
		{
			throw new IllegalArgumentException("Invalid index in argument");
		}
	}

	/**
	 * Discards the elements already held, so addItem starts again from slot 0.
	 */
	public final void allocateItems(int length)
	{
		itemCount = 0;
		items = new MenuElement[length];
	}

	public static final void resetAction() 
	{
		actionFlags = -1;
		actionParam = -1;
		actionKind = -1;
	}

	public final MenuElement getSelectableItem(int index) 
	{
		return items[menus[currentIndex].selectableIndices[index]];
	}

	private static void setNavigateAction(byte kind, int id) 
	{
		actionFlags = 0x8;
		actionKind = kind;
		actionParam = id;
	}

	private static void setSelectAction(byte kind, int id) 
	{
		actionFlags = 0x10;
		actionKind = kind;
		actionParam = id;
	}

	private static void setBackAction(byte kind, int id) 
	{
		actionFlags = 0x20;
		actionKind = kind;
		actionParam = id;
	}

	/**
	 * Direction 0 gives flag 1, 1 gives 2, 2 gives 4, and any other value gives -1.
	 */
	private static void setDirectionAction(byte kind, int id, int direction)
	{
		actionFlags = direction == 0 ? 1 : (direction == 1 ? 2:(direction==2?4: -1));
		actionKind = kind;
		actionParam = id;
	}

	public static final int getScreenWidth() 
	{
		return screenWidth;
	}

	public static final int getScreenHeight() 
	{
		return screenHeight;
	}

	/**
	 * The screen size is stored first because readMenu scales every menu's bounds by it. The
	 * stream holds a menu count followed by one record per menu. A menu whose record fails to read
	 * stays null, and setCurrentMenu rejects its id with an exception.
	 */
	public final static void loadMenus(int w, int h) throws IOException 
	{
		int numMenus;
		screenWidth = w;
		screenHeight = h;
		final DataInputStream stream = new DataInputStream(ResourceLoader.getStream("menu"));

		menus = new SmartMenu[numMenus = stream.readInt()];

		for (int i = 0; i < numMenus; i++) 
		{
			readMenu(stream, i);
		}

		stream.close();

		setCurrentMenu(0);
		System.gc();
	}

	/**
	 * Record layout: four ints x1, x2, y1 and y2 as 16.16 fractions of the screen; a skipped byte
	 * and int; text and highlight colours; two skipped bytes; the style; left, background and
	 * bottom image indices; the item count; then the items.
	 */
	private final static void readMenu(final DataInputStream in, final int INDEX) 
	{
		int startIndex;
		int x1;
		int y1;
		int x2;
		int y2;
		int bodyTextColor;
		int bodyHighlightColor;
		int numItems;
		int backgroundIndex;
		int leftIndex;
		int bottomIndex;
		byte style;
		int selectableLength = startIndex = 0;
		int bottomBarLength = 0;

		try 
		{
			x1 = in.readInt();
			x2 = in.readInt();
			y1 = in.readInt();
			y2 = in.readInt();
			// Scales each fraction by the screen size. For example, 0x8000 * 240 >> 16 = 120, half
			// of a 240-pixel screen.
			x1 = (x1 * screenWidth) >> 0x10;
			x2 = (x2 * screenWidth) >> 0x10;
			y1 = (y1 * screenHeight) >> 0x10;
			y2 = (y2 * screenHeight) >> 0x10;
			y1 += 20;

			if (screenHeight != 220 && (INDEX == 5 || INDEX == 6 || INDEX == 7 || INDEX ==9 || 
					INDEX == 10 || INDEX == 11 || INDEX == 12 || INDEX ==13 || INDEX == 14
					|| INDEX == 15))
			{
			}
			// Converts the right and bottom edges into a width and height, measured from the
			// already shifted y1.
			x2 -= x1;
			y2 -= y1;

			in.readByte();
			in.readInt();
			bodyTextColor = in.readInt();
			bodyHighlightColor = in.readInt();
			in.readByte();
			in.readByte();
			style = in.readByte();
			leftIndex = in.readByte();
			backgroundIndex = in.readByte();
			bottomIndex = in.readByte();
			numItems = in.readInt();

			menus[INDEX] = new SmartMenu(style, x1, y1, x2, y2);
			menus[INDEX].setColors(bodyTextColor, bodyHighlightColor);
			menus[INDEX].setImageIndices((byte) leftIndex, (byte) backgroundIndex, (byte) bottomIndex);

			menus[INDEX].items = new MenuItem[numItems];
			
			menus[INDEX].contentHeight = 0;

			for (int i = 0; i < numItems; i++) 
			{
				int itemStyle = menus[INDEX].readItem(in);

				// Style 1 counts toward the list and style 2 toward the bottom bar; a title (style
				// 0) is counted in neither.
				switch (itemStyle)
				{
				case 1:
					selectableLength++;
					break;
				case 2:
					bottomBarLength++;
				}
			}

			// Menu 5 drops the element at position 2 and reduces the list count by one. With
			// startIndex still 0, the new array holds numItems - 1 elements.
			if (INDEX == 5) 
			{
				MenuElement[] newItems = new MenuItem[numItems - startIndex - 1];
				int newIndex = 0;

				for (int i = 0; i < numItems; i++) 
				{
					if (i == 2) 
					{
						selectableLength--;
						continue;
					}
					newItems[newIndex++] = menus[INDEX].items[i];
				}

				menus[INDEX].items = newItems;
			}

			// Order matters: the index arrays must exist before the heights are measured, and both
			// bar heights before computeViewHeight.
			menus[INDEX].classifyItems(selectableLength, bottomBarLength);         
			menus[INDEX].updateTitleHeight();
			menus[INDEX].computeBottomHeight();
			menus[INDEX].computeScrollMetrics();
			menus[INDEX].computeViewHeight();

			// These menus lose one font line from their list area.
			if (INDEX == 7 || INDEX == 10 || INDEX == 11 || INDEX == 12) 
			{
				menus[INDEX].viewHeight -= FontLoader.getFontHeight(1);
			}

			menus[INDEX].reset();
		}
		catch (final IOException e)
		{
		}
	}

	/**
	 * The index arrays are sized by the counts passed in, so those counts must match the styles in
	 * items. Style 0 marks the title, and the last one found wins. Other styles are skipped.
	 */
	public final void classifyItems(int selectableLength, int bottomBarLength)
	{
		titleIndex = -1;
		bottomCount = 0;
		selectableCount = 0;
		selectableIndices = new int[selectableLength];
		bottomIndices = new int[bottomBarLength];

		final int LENGTH = items.length;
		int j;
		int i;

		for (i = 0; i < LENGTH; i++) 
		{
			j = items[i].getStyle();

			switch (j) 
			{
			case 0:
				titleIndex = i;
				break;
			case 1:
				selectableIndices[selectableCount++] = i;
				break;
			case 2:
				bottomIndices[bottomCount++] = i;
			}
		}
	}

	private int readItem(DataInputStream in) throws IOException 
	{
		MenuItem item = MenuItem.read(in);
		addItem(item);

		return item.getStyle();
	}

	/**
	 * focusNext(-1) scans from the top, so the first selectable entry gets the focus and focusEnd
	 * is measured from 0.
	 */
	public final void reset()
	{
		scrollOffset = 0;
		focusNext(-1);
		animating = isScrollNeeded();
	}

	/**
	 * Searches backward for a selectable entry and leaves the focus unchanged when none is found.
	 * focusEnd is then the sum of heights through the focus; heights 20, 30 and 40 with focusIndex
	 * 1 give 50.
	 */
	private void focusPrevious(int oldIndex) 
	{
		if (selectableIndices == null || selectableIndices.length == 0)
		{
			return;
		}

		items[selectableIndices[focusIndex]].setFocused(false);
		final int DECREMENT_INDEX = oldIndex - 1;

		for (int i = DECREMENT_INDEX; i > -1; i--) 
		{
			if (items[selectableIndices[i]].isSelectable()) 
			{
				focusIndex = i;
				break;
			}
		}

		items[selectableIndices[focusIndex]].setFocused(true);
		focusEnd = 0;

		for (int i = 0; i < focusIndex + 1; i++) 
		{
			focusEnd += items[selectableIndices[i]].getHeight();
		}

		focusHeight = items[selectableIndices[focusIndex]].getHeight();
	}

	/**
	 * focusEnd first sums the heights through oldIndex, then adds the heights of the skipped
	 * entries and the new focus. With heights 20, 30 (not selectable) and 40 and an oldIndex of 0,
	 * focusEnd is 20 + 70 = 90 and focusIndex becomes 2.
	 */
	private void focusNext(int oldIndex) 
	{
		if (selectableIndices == null || selectableIndices.length == 0)
		{
			return;
		}

		// unfocus the current item first
		items[selectableIndices[focusIndex]].setFocused(false);

		int ARRAY_LENGTH;
		int i;
		int j;
		focusEnd = 0;

		for (i = 0; i < oldIndex + 1; i++) 
		{
			focusEnd += items[selectableIndices[i]].getHeight();
		}

		//checks all items after one moving from
		for (j = 0, ARRAY_LENGTH = selectableIndices.length, 
		i = oldIndex + 1; i < ARRAY_LENGTH; i++) 
		{
			j += items[selectableIndices[i]].getHeight();
			if (items[selectableIndices[i]].isSelectable()) 
			{
				focusIndex = i;
				focusEnd += j;
				break;
			}
		}

		items[selectableIndices[focusIndex]].setFocused(true);
		focusHeight = items[selectableIndices[focusIndex]].getHeight();
	}

	public static final void paintCurrentBackground(Graphics g) 
	{
		menus[currentIndex].paintBackground(g);
	}

	public static final void paintCurrent(Graphics g) 
	{
		menus[currentIndex].paintMenu(g);
	}

	public static final void dispatchKey(int key) 
	{
		menus[currentIndex].handleKey(key);
	}

	/**
	 * Ids outside the array are ignored, and a null slot throws.
	 */
	public static final void setCurrentMenu(int id)
	{
		if (id >= 0 && id < menus.length) 
		{
			if (menus[id] != null) 
			{
				// The target's back link is set to the current menu unless the target is the
				// current menu or already the current menu's own back target. Going 0 to 3 sets
				// menu 3's link to 0; returning from 3 to 0 leaves menu 0's link as it was.
				if (menus[currentIndex].backId != id && currentIndex != id)
				{
					menus[id].backId = currentIndex;
				}
 
				// Menus 7 and 10 to 12 have their focus and scroll reset when they are left.
				if ((currentIndex == 7 || (currentIndex > 9 && currentIndex < 13)))
				{
					menus[currentIndex].reset();
				}

				currentIndex = id;
				currentWidth = menus[currentIndex].width;
				menus[currentIndex].updateFocus();
			}
			else 
			{
				throw new IllegalArgumentException("Invalid menu ID");
			}
		}
	}

	public static final int getCurrentWidth() 
	{
		return currentWidth;
	}

	public static final int getFocusX() 
	{
		return focusX;
	}

	public static final int getFocusY() 
	{
		return focusY;
	}

	public static final int getFocusItemHeight() 
	{
		return focusItemHeight;
	}

	public static final int getActionFlags() 
	{
		return actionFlags;
	}

	public static final byte getActionKind() 
	{
		return actionKind;
	}

	public static final int getActionParam() 
	{
		return actionParam;
	}

	/**
	 * Opens the resource pack at path and reads a string count followed by that many UTF strings
	 * from the entry named by the language code. An IOException leaves strings partly filled, and
	 * the pack is closed either way.
	 */
	public static final void loadLanguage(final int LANGUAGE_INDEX, String path)
	{
		System.out.println("loadLanguage");
		ResourceLoader.openPack(path);
		final DataInputStream stream = new DataInputStream(ResourceLoader.getStream(languageCodes[LANGUAGE_INDEX]));

		int i;

		try 
		{
			strings = new String[i = stream.readInt()];

			for (int j = 0; j < i; j++) 
			{
				strings[j] = stream.readUTF();
			}

			stream.close();
		}
		catch (IOException e) 
		{
		}

		ResourceLoader.closePack(path);
		System.gc();
	}

	public static final void loadImages() 
	{
		images = new Image[7];

		for (int  i = 0; i < 7; i++) 
		{
			images[i] = ResourceLoader.loadImage("menu" + i + ".png", true);
		}
	}

	public static final boolean hasLanguageRecordFlag() 
	{
		return hasLanguageRecord;
	}

	public static final void setSetting(int index, byte value)
	{
		settings[index] = value;
	}

	public static final byte getSetting(int index)
	{
		return settings[index];
	}

	/**
	 * Steps a setting and wraps it within 0 to its per-index maximum: going below 0 gives the
	 * maximum, and going above it gives 0. For index 5, with a maximum of 4, 4 + 1 wraps to 0 and
	 * 0 - 1 wraps to 4.
	 */
	public static final void addSetting(int index, int add)
	{
		settings[index] += add;
		
		int factor = 0;

		switch (index)
		{
		case 0:
			factor = 1;
			break;
		case 1:
			factor = 1;
			break;
		case 2:
			factor = 3;
			break;
		case 3:
			factor = 1;
			break;
		case 4:
			factor = 1;
			break;
		case 5:
			factor = 4;
			break;
		case 6:
			factor = 2;
			break;
		case 7:
			factor = 1;
			break;
		case 8:
			factor = 1;
			break;
		}

		settings[index] = settings[index] < 0 ? (byte)factor :
			(settings[index] > factor ? (byte)0 : settings[index]);
	}

	public static final void setExtraBytes(byte[] bytes)
	{
		extraBytes = bytes;
	}
	
	public static final byte[] getExtraBytes()
	{
		return extraBytes;
	}

	/**
	 * Records 1, 2 and 3 hold the settings, the "name,level" profile text and the extra bytes. The
	 * store is created if missing, missing records fall back to defaults, and settings[0] is set
	 * to 0 after every load. Store errors are ignored, and the store is closed in the finally
	 * block.
	 */
	public static final void loadSettings(String settingsStore)
	{
		try 
		{
			recordStore = RecordStore.openRecordStore(settingsStore, true);

			if (recordStore.getNumRecords() == 0)
			{
				initSettings();
			}
			else
			{
				readSettingsRecord(1);
			}

			if (recordStore.getNumRecords() > 1)
			{
				readProfileRecord(2);
				hasLanguageRecord = true;
			}
			else
			{
				clearProfileName();
			}

			if (recordStore.getNumRecords() > 2) 
			{
				readExtraRecord(3);
			} else {
				initExtraBytes();
			}

			settings[0] = 0;
		}
		catch (RecordStoreException rse)
		{
		}
		finally 
		{
			try 
			{
				recordStore.closeRecordStore();
			}
			catch (RecordStoreException rse)
			{
			}
		}
	}

	private static void readSettingsRecord(int recordId)
	{
		try 
		{
			settings = recordStore.getRecord(recordId);
		}
		catch (RecordStoreException rse)
		{
		}
	}

	private static void readExtraRecord(int recordId) 
	{
		try 
		{
			extraBytes = recordStore.getRecord(recordId);
		}
		catch (RecordStoreException rse)
		{
		}
	}

	private static void readProfileRecord(int recordId)
	{
		try 
		{
			// Builds the text with the platform's default charset, the same one getBytes uses in
			// saveSettings.
			String record = new String(recordStore.getRecord(recordId));
			parseProfile(record);
		}
		catch (RecordStoreException rse)
		{
		}

	}

	private static void parseProfile(String record)
	{
		// Text before the last comma is the name, and the rest is a decimal level kept as a byte.
		// Without a comma, lastIndexOf returns -1 and substring throws.
		int endIndex = record.lastIndexOf(',');
		profileName = record.substring(0, endIndex);
		String level = record.substring(endIndex + 1, record.length());
		settings[8] = (byte) Integer.parseInt(level);
	}

	/**
	 * The store is deleted and recreated so that the three records get the ids 1, 2 and 3 in the
	 * order loadSettings reads them.
	 */
	public static final void saveSettings(String settingsStore) 
	{
		try 
		{
			RecordStore.deleteRecordStore(settingsStore);
			recordStore = RecordStore.openRecordStore(settingsStore, true);

			// Written in the same "name,level" form that parseProfile splits at its last comma.
			String profileData = profileName + "," + settings[8];
			byte[] bytes = (profileData).getBytes();

			recordStore.addRecord(settings, 0, settings.length);
			recordStore.addRecord(bytes, 0, bytes.length);
			recordStore.addRecord(extraBytes, 0, extraBytes.length);
		}
		catch (RecordStoreException rse)
		{
		}
		finally 
		{
			try 
			{
				recordStore.closeRecordStore();
			} catch (RecordStoreException rse)
			{
			}
		}
	}

	public static final String getProfileName() 
	{
		return profileName;
	}

	public static final void setProfileName(String newProfileName)
	{
		profileName = newProfileName;
	}

	public static final int getProfileLevel() 
	{
		return settings[8];
	}
}
