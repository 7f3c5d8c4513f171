/*
 * Loads a set of menus from a binary resource, keeps one of them current, and paints it and drives
 * it with device key codes. load reads each menu's bounds, colours, icons and items. setCounts
 * sorts the items into a header, a list of selectable items and footer slots, and the measure and
 * scroll methods then size and position them. Keys reach the current menu through dispatchKey.
 * They move the selection, scroll the list, switch menus or record the last action in static
 * fields that callers read back through the action getters. Settings, the player name and extra
 * bytes are kept as three records in a record store. load must run before any paint, key or switch
 * method because those index the menus array, and loadIcons must run before anything paints an
 * icon.
 */
package com.lorrefen.realitypool.smartmenu;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.lorrefen.utility.ResourceCache;

public final class Menu {

    /**
     * Every loaded menu, in resource order; switchMenu, getMenu and the static delegates index
     * this array by menu id.
     */
    private static Menu[] menus;

    /**
     * Index into menus of the one menu that paints and receives keys; as a static int it starts at
     * 0.
     */
    private static int currentMenuId;

    public static final String[] languageCodes = { "eng", "fra", "ita", "ger",
            "spa" };

    /**
     * Canvas size captured by load; loadMenu scales each menu's fractional bounds by it, and the
     * constructor uses it for zero sizes.
     */
    private static int screenWidth, screenHeight;

    /**
     * Seven images filled by loadIcons; the header, background and footer icon bytes index this
     * array, and the scrollbar arrows use entries 5 and 6.
     */
    public static Image[] icons;

    /**
     * Items in the order they were read; itemCount is the next free slot that addItem fills.
     */
    protected MenuElement[] items;

    protected int itemCount;

    /**
     * Distance from the top of the list content to the bottom edge of the selected item, i.e. the
     * summed heights of the selectable items up to and including it; handleKey treats -1 as not
     * yet computed.
     */
    private int selectedOffset;

    /**
     * While true, Up and Down scroll a tall selection by scrollSpeed steps instead of moving to
     * another item.
     */
    private boolean animating;

    /**
     * Pixels of list content scrolled above the visible list area; scrollBack and scrollAhead keep
     * it within 0 and contentHeight minus listHeight.
     */
    private int scrollOffset;

    /**
     * Pixels scrolled so far through an animated selection; handleDown and handleUp compare it
     * against thresholds to decide when to leave the item, and moveDown sets it to -1.
     */
    private int animationTarget;

    /**
     * Position in items of the kind-0 header item, or -1 when the menu has none.
     */
    private int headerIndex;

    private int selectableCount;

    private int nbFooter;

    /**
     * Positions in items of the kind-1 items, in read order; selectedIndex indexes this array, not
     * items directly.
     */
    private int[] selectableIndices;

    /**
     * Positions in items of the kind-2 footer items, in read order; the soft keys search it for
     * anchors 1 and 100.
     */
    private int[] footerIndices;

    /**
     * Index into selectableIndices of the highlighted item.
     */
    private int selectedIndex;

    /**
     * Height left for the list between header and footer, set by computeHeight.
     */
    private int listHeight;

    private int headerHeight;

    private int footerHeight;

    private int areaX;

    private int areaY;

    private int areaWidth;

    private int areaHeight;

    private int textColor;

    private int highlightColor;

    /**
     * Id byte read from the resource; every action setter reports it as the action kind.
     */
    private byte menuType;

    /**
     * Indexes into icons for header, background and footer, with -1 meaning no icon.
     */
    private byte headerIcon;

    private byte backgroundIcon;

    private byte footerIcon;

    /**
     * Pixels scrolled per Up or Down press while a tall item is being animated.
     */
    private int scrollSpeed;

    /**
     * Height of the selected item, refreshed by selectNext and selectPrevious.
     */
    private int selectedExtent;

    /**
     * Total height of all selectable items, summed by computeScroll; the scrollbar arrows and
     * scrollAhead's clamp depend on it.
     */
    private int contentHeight;

    /**
     * Screen position and height of the current menu's selection; they are static, so only the
     * most recent updateSelection call is reflected.
     */
    private static int selectedX;

    private static int selectedY;

    private static int selectedItemHeight;

    /**
     * The last action, written by the setActionX methods and cleared to -1 by resetAction; flags
     * are 1, 2 or 4 for soft keys, 8 select, 16 fire and 32 change.
     */
    private static int actionFlags;

    private static byte actionKind;

    private static int actionIndex;

    /**
     * Width of the menu last constructed or switched to, returned by getLastWidth.
     */
    private static int lastWidth;

    /**
     * Set by scrollBack and scrollAhead; animateScroll clears it once scrollOffset equals
     * scrollTo.
     */
    private boolean scrollPending;

    /**
     * animateScroll moves scrollOffset 3 pixels per call toward scrollTo, in the direction given
     * by comparing scrollTo with scrollFrom.
     */
    private int scrollFrom;

    private int scrollTo;

    // Parameters for menu navigation.
    private int returnMenuId;

    // Parameters for menu options.
    private static byte[] settings;

    /**
     * Fifteen bytes by default, kept as the third record of the store.
     */
    private static byte[] extraData;

    // Parameters for RMS.
    private static String playerName;

    /**
     * Opened and closed within each load or save call rather than kept open.
     */
    private static RecordStore recordStore;

    /**
     * True only when the store held a name record at load time.
     */
    private static boolean hasRecords;

    // Constructors and basic initialization.
    public Menu(byte menuType, int x, int y, int w, int h) {
        // listHeight is computed here before setBounds, so it uses an area height of 0; loadMenu
        // recomputes it after measuring the header and footer.
        this.menuType = menuType;
        returnMenuId = -1;
        headerIndex = -1;
        computeHeight();
        itemCount = 0;
        selectedIndex = 0;
        scrollOffset = 0;
        headerIcon = -1;
        backgroundIcon = -1;
        footerIcon = -1;
        animationTarget = 0;
        animating = true;
        selectedOffset = 0;
        resetColors();
        scrollSpeed = 20;
        // A zero size extends the area to the screen edge; for example x = 20 on a 240-pixel
        // screen gives w = 220.
        if (w == 0) {
            w = screenWidth - x;
        }
        if (h == 0) {
            h = screenHeight - y;
        }
        if (w < 0) {
            w = screenWidth - w;
        }
        if (h < 0) {
            w = listHeight - y;
        }
        setBounds(x, y, w, h);
    }

    private void setIcons(byte header, byte background, byte footer) {
        headerIcon = header;
        backgroundIcon = background;
        footerIcon = footer;
    }

    private void setColors(int text, int highlight) {
        textColor = text;
        highlightColor = highlight;
    }

    /**
     * Also overwrites the static lastWidth, so each newly built menu's width is reported until
     * switchMenu sets it again.
     */
    private void setBounds(int x, int y, int w, int h) {
        areaX = x;
        areaY = y;
        areaWidth = w;
        areaHeight = h;
        lastWidth = areaWidth;
    }

    /**
     * items must already be allocated with room for the new item; a full array throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void addItem(MenuElement item) {
        items[itemCount++] = item;
        computeHeight();
    }

    private void resetColors() {
        // Black text and green highlight, which loadMenu replaces with the colours from the
        // resource.
        setColors(0x000000, 0x00ff00);
    }

    public final void computeHeight() {
        // Valid only after measureHeader and measureFooter; for example an area of 300 with a
        // header of 26 and a footer of 24 leaves 250.
        listHeight = areaHeight - headerHeight - footerHeight;
    }

    public static final void updateAll() {
        // Refreshes every item of every menu, then recomputes scroll, list height and the first
        // selection for each menu; the shared selection coordinates are recomputed only for the
        // current menu.
        for (int i = 0, x = menus.length; i < x; i++) {
            for (int k = 0, y = menus[i].items.length; k < y; k++) {
                menus[i].items[k].update();
            }
            menus[i].computeScroll();
            menus[i].computeHeight();
            menus[i].resetScroll();
        }
        menus[currentMenuId].updateSelection();
    }

    public final void computeScroll() {
        // Sums all selectable heights into contentHeight, then the heights above the selection
        // into lowPos. With heights 20, 30 and 25 and selectedIndex 2, contentHeight is 75 and
        // lowPos is 50.
        contentHeight = 0;
        for (int i = 0; i < selectableCount; i++) {
            contentHeight += items[selectableIndices[i]].getHeight();
        }
        int lowPos = 0;
        for (int idx = selectedIndex - 1; idx >= 0; idx--) {
            lowPos += items[selectableIndices[idx]].getHeight();
        }
        // Uses the static selectedY left by the last updateSelection, so the result depends on
        // which menu updated it most recently.
        scrollOffset = lowPos - selectedY;
        selectedOffset = lowPos + selectedExtent;
    }

    private void paintHeader(Graphics g) {
        // Nothing is painted, not even the header icon, unless a header item exists.
        if (headerIndex == -1)
            return;

        g.setClip(areaX, areaY, areaWidth, headerHeight);
        if (headerIcon != -1)
            g.drawImage(icons[headerIcon], areaX, areaY, Graphics.TOP
                    | Graphics.LEFT);

        // Centres the header item vertically in the header strip; a 20-pixel item in a 26-pixel
        // header is drawn 3 pixels down.
        items[headerIndex].paint(g, areaX, areaY
                + Math.abs((items[headerIndex].getHeight() - headerHeight) >> 1),
                areaY, areaY + headerHeight, textColor, 0);
    }

    public final void measureFooter() {
        // The footer is as tall as its tallest item plus a 6-pixel margin when there is no icon,
        // so items of 18 and 14 give 24; with an icon it is the larger of item and icon height,
        // with no margin.
        footerHeight = 0;
        if (footerIndices != null) {
            for (int i = 0, x = footerIndices.length; i < x; i++) {
                footerHeight = Math.max(footerHeight,
                        items[footerIndices[i]].getHeight());
            }
        }
        if (footerIcon == -1) {
            footerHeight += 6;
        } else {
            footerHeight = Math.max(footerHeight, icons[footerIcon].getHeight());
        }
    }

    public final void measureHeader() {
        // The header item's height plus 6, raised to the icon's height if that is larger; with
        // neither item nor icon it is 0.
        headerHeight = headerIndex != -1 ? items[headerIndex].getHeight() + 6
                : 0;
        if (headerIcon != -1) {
            headerHeight = Math.max(headerHeight, icons[headerIcon].getHeight());
        }
    }

    protected final void paintFooter(Graphics g) {

        // footerIndices is null only before setCounts runs; after that an empty footer has a
        // zero-length array and the loop below paints nothing.
        if (footerIndices == null)
            return;

        g.setClip(areaX, areaY + areaHeight - footerHeight, areaWidth,
                footerHeight);

        if (footerIcon != -1)
            g.drawImage(icons[footerIcon], areaX, areaY + areaHeight
                    - footerHeight, Graphics.TOP | Graphics.LEFT);

        // When the first two items cannot fit side by side, the wider one is shrunk to the space
        // the other leaves; with area 240 and widths 150 and 100, the first becomes 140.
        if (footerIndices.length > 1
                && items[footerIndices[0]].getWidth() > areaWidth
                        - items[footerIndices[1]].getWidth()) {
            if (items[footerIndices[0]].getWidth() > items[footerIndices[1]]
                    .getWidth()) {
                items[footerIndices[0]].setWidth(areaWidth
                        - items[footerIndices[1]].getWidth());
            } else {
                items[footerIndices[1]].setWidth(areaWidth
                        - items[footerIndices[0]].getWidth());
            }
        }

        // A third footer item with text takes the middle, so each of the first two is capped at
        // half the remaining width; a middle width of 80 in 240 caps both at 80.
        if (footerIndices.length > 2
                && items[footerIndices[2]].getText() != null) {
            items[footerIndices[0]].setWidth(Math.min(
                    (areaWidth - items[footerIndices[2]].getWidth()) >> 1,
                    items[footerIndices[0]].getWidth()));
            items[footerIndices[1]]
                    .setWidth(Math.min(
                            (areaWidth - items[footerIndices[2]].getWidth()) >> 1,
                            items[footerIndices[1]].getWidth()));
        }

        // Each item is centred in the footer strip: y is the bottom minus half of footer plus item
        // height, so an 18-pixel item in a 24-pixel footer starts 3 pixels below the strip top.
        for (int i = 0, x = footerIndices.length; i < x; i++) {
            items[footerIndices[i]].paint(g, areaX, areaY + areaHeight
                    - ((footerHeight + items[footerIndices[i]].getHeight()) >> 1),
                    areaY + areaHeight - footerHeight, areaY + areaHeight,
                    textColor, 0);
        }
    }

    private void paintBackground(Graphics g) {
        // The clip is reset to the whole screen because an earlier paint may have left a narrower
        // one; only the list area is filled white, then any background icon is drawn at the screen
        // origin over it.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.fillRect(areaX, areaY + headerHeight, areaWidth, listHeight);

        if (backgroundIcon != -1)
            g.drawImage(icons[backgroundIcon], 0, 0, Graphics.TOP
                    | Graphics.LEFT);
    }

    private void paintList(Graphics g) {
        // A menu without selectable items draws no list and no scrollbar.
        if (selectableIndices == null || selectableIndices.length == 0) {
            return;
        }

        // Items are drawn outward from the selection: upward from it, then the selection itself,
        // then downward, all placed relative to selectedY.
        g.setClip(areaX, areaY + headerHeight, areaWidth, listHeight);
        paintItemsBefore(g);
        paintSelected(g);
        paintItemsAfter(g);
        // Arrows are shown only when the content is taller than the visible list.
        if (contentHeight > listHeight) {
            paintScrollbar(g);
        }

    }

    private void updateSelection() {
        // selectableIndices must be non-null here, since its length is read directly.
        if (selectedIndex == -1 || selectableIndices.length == 0) {
            return;
        }
        selectedItemHeight = items[selectableIndices[selectedIndex]].getHeight();
        selectedX = areaX;
        // Converts the selected item's bottom offset in the content to its top on screen; offset
        // 75, scroll 10, height 25, header 26 and areaY 0 give selectedY 66.
        selectedY = selectedOffset - scrollOffset - selectedItemHeight
                + headerHeight + areaY;
    }

    private void paintScrollbar(Graphics g) {
        // The up arrow, icons[6], appears beside the top of the list whenever it is scrolled; the
        // down arrow, icons[5], appears above the footer until the list is scrolled to its end.
        // Both are drawn at areaX + areaWidth, just right of the area.
        if (scrollOffset != 0) {
            int scrollbarX = areaX + areaWidth;
            int scrollbarY = areaY + headerHeight;
            g.setClip(scrollbarX, scrollbarY, icons[6].getWidth(), icons[6]
                    .getHeight());
            g.drawImage(icons[6], scrollbarX, scrollbarY, Graphics.TOP
                    | Graphics.LEFT);
        }
        if (scrollOffset + listHeight != contentHeight) {
            int scrollbarX = areaX + areaWidth;
            int scrollbarY = areaY + areaHeight - footerHeight
                    - icons[5].getHeight();
            g.setClip(scrollbarX, scrollbarY, icons[5].getWidth(), icons[5]
                    .getHeight());
            g.drawImage(icons[5], scrollbarX, scrollbarY, Graphics.TOP
                    | Graphics.LEFT);
        }
    }

    private void paintItemsAfter(Graphics g) {
        // Stacks the following items downward from the selection's bottom without an early stop;
        // the list clip hides those below the area.
        int posY = selectedY + getSelectedItem().getHeight();
        for (int i = selectedIndex + 1; i < selectableCount; i++) {

            items[selectableIndices[i]].paint(g, areaX, posY, areaY
                    + headerHeight, areaY + headerHeight + listHeight,
                    textColor, 0);
            posY += items[selectableIndices[i]].getHeight();
        }
    }

    private void paintItemsBefore(Graphics g) {
        // Stacks the preceding items upward from the selection's top and stops once the running
        // top reaches the bottom of the header.
        int posY = selectedY;
        for (int i = selectedIndex - 1; i >= 0; i--) {
            if (posY <= areaY + headerHeight) {
                break;
            }

            items[selectableIndices[i]].paint(g, areaX, posY
                    - items[selectableIndices[i]].getHeight(), areaY
                    + headerHeight, areaY + headerHeight + listHeight,
                    textColor, 0);
            posY -= items[selectableIndices[i]].getHeight();
        }
    }

    private void paintSelected(Graphics g) {
        // The selected item receives highlightColor as its colour argument, where other items
        // receive textColor.
        g.setColor(highlightColor);

        MenuElement item = items[selectableIndices[selectedIndex]];
        item.paint(g, selectedX, selectedY, areaY + headerHeight, areaY
                + headerHeight + listHeight, highlightColor, 0);
    }

    // Methods for rendering and input.
    private void paintBackdrop(Graphics g) {
        paintBackground(g);
    }

    private void paint(Graphics g) {
        // Locks on the menus array like handleKey, so a key press cannot change the selection
        // midway through a paint; the list goes first so the header and footer draw over any
        // overflow.
        synchronized (menus) {
            paintList(g);
            paintHeader(g);
            paintFooter(g);
        }
    }

    private int scrollBack(int value) {
        // Returns the pixels actually scrolled, stopping at 0; an offset of 12 with a value of 20
        // ends at 0 and returns 12.
        scrollPending = true;
        if (scrollOffset < value) {
            int d = scrollOffset;
            scrollOffset = 0;
            return d;
        }
        scrollOffset -= value;
        return value;
    }

    private int scrollAhead(int value) {
        // Stops at contentHeight minus listHeight and returns the pixels actually moved; with
        // content 300, list 200, offset 90 and value 20, 90 > 80, so the offset becomes 100 and 10
        // is returned.
        scrollPending = true;
        if (scrollOffset > contentHeight - value - listHeight) {
            int d = scrollOffset;
            scrollOffset = contentHeight - listHeight;
            return scrollOffset - d;
        }
        scrollOffset += value;

        return value;
    }

    private MenuElement getSelectedItem() {
        // Returns null when selectedIndex lies outside selectableIndices or maps outside items.
        if (selectedIndex < 0 || selectedIndex >= selectableIndices.length
                || selectableIndices[selectedIndex] < 0
                || selectableIndices[selectedIndex] >= items.length) {
            return null;
        }
        return items[selectableIndices[selectedIndex]];
    }

    final void handleKey(int keyCode) {
        synchronized (menus) {
            // A menu without items ignores keys entirely, including passing them to items.
            if (items == null || items.length == 0) {
                return;
            }

            // Lazily fills in the selection extent and offset when they are still marked -1.
            if (selectedOffset == -1) {
                selectedExtent = getSelectedItem().getHeight();
                selectedOffset = selectedExtent;
            }
            // The selected item sees every key before the menu's own navigation acts on it.
            if (selectableIndices != null && selectedIndex > -1
                    && selectedIndex < selectableIndices.length) {
                items[selectableIndices[selectedIndex]].handleKey(keyCode);
            }
            // Raw device key codes of the soft, fire and direction keys.
            switch (keyCode) {
            case -7:
                handleSoftRight();
                break;
            case -6:
                handleSoftLeft();
                break;
            case -5:
                handleFire();
                break;
            case -4:
                handleRight();
                break;
            case -3:
                handleLeft();
                break;
            case -2:
                handleDown();
                break;
            case -1:
                handleUp();
                break;
            }
            return;
        }
    }

    private void handleSoftRight() {
        // A found footer item's mode chooses the action: 2 switches to the menu named by its tag,
        // 3 returns to the previous menu, 4 acts on the selected list item, and 5 only records the
        // action. Other modes do nothing.
        if (footerIndices == null || footerIndices.length == 0) {
            return;
        }
        int len = footerIndices.length;

        MenuElement footerItem = null;
        int footerIdx = -1;
        for (int i = 0; i < len; i++) {
            // Soft-right uses the first footer item with anchor 100 and soft-left the first with
            // anchor 1. Either key does nothing if no such item exists.
            if (items[footerIndices[i]].getAnchor() == 100) {
                footerItem = items[footerIndices[i]];
                footerIdx = footerIndices[i];
                break;
            }
        }

        if (footerItem == null) {
            return;
        }

        // The recorded kind is always this menu's menuType, even after switchMenu has made another
        // menu current. Mode 2 records selectedIndex, while modes 3 and 5 record the footer item's
        // position in items.
        switch (footerItem.getMode()) {
        case 2:
            switchMenu(footerItem.getTag());
            setActionSoft(menuType, selectedIndex, 1);
            break;
        case 3:
            setActionSoft(menuType, footerIdx, 1);
            returnToMenu();
            break;
        // For a selected item in mode 1, the soft-right key steps its value forward like Right;
        // for mode 2 it follows the item's tag to another menu.
        case 4:
            switch (getSelectedItem().getMode()) {
            case 1:
                getSelectedItem().select(1);
                setActionChange(menuType, selectedIndex);
                break;
            case 2:
                switchMenu(getSelectedItem().getTag());
                setActionSoft(menuType, selectedIndex, 1);
                break;
            case 5:
                setActionSoft(menuType, selectedIndex, 1);
                break;
            default:
                setActionSoft(menuType, selectedIndex, 1);
                break;
            }
            break;
        case 5:
            setActionSoft(menuType, footerIdx, 1);
            break;
        }
    }

    private void handleSoftLeft() {

        if (footerIndices == null || footerIndices.length == 0) {
            return;
        }
        int len = footerIndices.length;

        MenuElement footerItem = null;
        int footerIdx = -1;
        for (int i = 0; i < len; i++) {
            if (items[footerIndices[i]].getAnchor() == 1) {
                footerItem = items[footerIndices[i]];
                footerIdx = footerIndices[i];
                break;
            }
        }

        if (footerItem == null) {
            return;
        }

        // The soft-left key mirrors the soft-right key with softKey 0, giving flag 1. Under mode
        // 4, a missing selection is checked for, and item mode 1 is not special-cased.
        switch (footerItem.getMode()) {
        case 2:
            switchMenu(footerItem.getTag());
            setActionSoft(menuType, footerIdx, 0);
            break;
        case 3:
            setActionSoft(menuType, footerIdx, 0);
            returnToMenu();
            break;
        case 4:
            MenuElement selectedItem = getSelectedItem();
            if (selectedItem == null) {
                return;
            }
            switch (selectedItem.getMode()) {
            case 2:
                switchMenu(selectedItem.getTag());
                setActionSoft(menuType, selectedIndex, 0);
                break;
            default:
                setActionSoft(menuType, selectedIndex, 0);
            }
            break;
        case 5:
            setActionSoft(menuType, footerIdx, 0);
            break;
        }

    }

    private void handleFire() {
        // Mode 2 records the fire action before switching, 3 records it before returning, 1 steps
        // the value as Right does, and 5 only records it; other modes do nothing.
        if (selectableIndices == null || selectableIndices.length == 0) {
            return;
        }

        switch (getSelectedItem().getMode()) {
        case 2:
            setActionFire(menuType, selectedIndex);
            switchMenu(getSelectedItem().getTag());
            break;
        case 3:
            setActionFire(menuType, selectedIndex);
            returnToMenu();
            break;
        case 1:
            getSelectedItem().select(1);
            setActionChange(menuType, selectedIndex);
            break;
        case 5:
            setActionFire(menuType, selectedIndex);
            break;
        }
    }

    private void handleRight() {
        if (selectableIndices == null || selectableIndices.length == 0) {
            return;
        }

        // Only items in mode 1 react to Right.
        switch (getSelectedItem().getMode()) {
        case 1:
            getSelectedItem().select(1);
            setActionChange(menuType, selectedIndex);
            break;
        }
    }

    private void handleLeft() {
        if (selectableIndices == null || selectableIndices.length == 0) {
            return;
        }

        switch (getSelectedItem().getMode()) {
        case 1:
            // Right passes 1 to select and Left passes -1, stepping the item's value in opposite
            // directions.
            getSelectedItem().select(-1);
            setActionChange(menuType, selectedIndex);
            break;
        }
    }

    private void handleDown() {
        // Within a tall item, each press scrolls by scrollSpeed and adds the distance to
        // animationTarget; once the target passes selectedExtent minus half the list height (300
        // and 200 give 200), or scrolling returns 0, the selection moves instead.
        if (selectableIndices == null || selectableIndices.length == 0) {
            return;
        }

        if (animating && animationTarget <= selectedExtent - (listHeight >> 1)) {
            int sd = scrollAhead(scrollSpeed);
            animationTarget += sd;
            if (sd == 0) {
                moveDown();
            }
        } else {
            moveDown();
        }
        updateSelection();
    }

    private void moveDown() {
        // Setting animationTarget to -1 marks no animation, which the visibility check below
        // relies on.
        animating = false;
        animationTarget = -1;
        int oldIdx = selectedIndex;
        selectNext(selectedIndex);
        setActionSelect(menuType, selectedIndex);
        // A new item taller than the list, or one whose bottom is below the visible area, starts a
        // scroll animation; its starting target is how far its bottom lies past the scrolled
        // position.
        if (needsScroll()) {
            animating = true;
            scrollAhead(scrollSpeed);
            animationTarget = -(selectedOffset) + scrollOffset + selectedExtent;
        } else if (selectedOffset > listHeight + scrollOffset) {
            scrollAhead(selectedExtent);
        }
        // If the selection still rests on an invisible item, an Up key is replayed through
        // handleKey, which also passes that key to the item.
        if (!getSelectedItem().isVisible() && animationTarget == -1) {
            handleKey(-1);
        }
        if (oldIdx != selectedIndex) {
            setActionSelect(menuType, selectedIndex);
        }
    }

    private void handleUp() {
        if (selectableIndices == null || selectableIndices.length == 0) {
            return;
        }

        // While animating with a non-negative target, Up scrolls back and lowers the target by the
        // distance moved; once the target goes negative, the next press moves the selection.
        if (animating && animationTarget >= 0) {
            animationTarget -= scrollBack(scrollSpeed);
        } else {
            moveUp();
        }
        updateSelection();
    }

    private void moveUp() {
        // animationTarget is not reset here, so it keeps its previous value unless the new item is
        // taller than the list.
        animating = false;
        int oldIdx = selectedIndex;
        selectPrevious(selectedIndex);
        // For a tall item, the target is set to its height minus its visible bottom, so later
        // presses scroll back through it.
        if (selectedExtent > listHeight) {
            animating = true;
            scrollBack(scrollSpeed);
            animationTarget = selectedExtent
                    - (selectedOffset - scrollOffset);
        } else if (selectedOffset - selectedExtent < scrollOffset) {
            scrollBack(selectedExtent);
        }

        if (!getSelectedItem().isVisible() && animationTarget == -1) {
            handleKey(-1);
        }
        if (oldIdx != selectedIndex) {
            setActionSelect(menuType, selectedIndex);
        }
    }

    // Misc.
    public static final int getScreenWidth() {
        return screenWidth;
    }

    public static final int getScreenHeight() {
        return screenHeight;
    }

    // Methods for page building.
    public static final void load(Canvas c) throws IOException {
        // The screen size must be stored before any menu is read, because loadMenu scales bounds
        // by it.
        screenWidth = c.getWidth();
        screenHeight = c.getHeight();

        DataInputStream dis;
        int l;
        // The stream starts with the menu count, followed by each menu's record in turn.
        dis = new DataInputStream(ResourceCache.openStream("menu"));

        l = dis.readInt();
        menus = new Menu[l];
        for (int i = 0; i < l; i++) {
            loadMenu(dis, i);
        }
        dis.close();
        // Menu 0 is made current, which also computes its selection coordinates.
        switchMenu(0);
        System.gc();
    }

    private static void loadMenu(DataInputStream dis, int i) {
        // Reads one menu record: four bound fractions, skipped and colour fields, the id and icon
        // bytes, then the items. An IOException returns silently, leaving menus[i] null or partly
        // built.
        int selectable = 0;
        int foot = 0;
        int nbItems;

        try {
            // Load menu values.
            int screenLeft = dis.readInt();
            int screenRight = dis.readInt();
            int screenTop = dis.readInt();
            int screenBottom = dis.readInt();

            // Bounds are 16.16 fractions of the screen, and the multiplication binds before the
            // shift; with a left of 16384 on a 240-pixel screen, 240 * 16384 >> 16 = 60, and a
            // right of 65536 gives a width of 180.
            int menuX = screenWidth * screenLeft >> 16;
            int menuY = screenHeight * screenTop >> 16;

            int menuWidth = (screenWidth * screenRight >> 16) - menuX;
            int menuHeight = (screenHeight * screenBottom >> 16) - menuY;

            // These reads advance past a byte and an int whose values are not used.
            dis.readByte();
            dis.readInt();
            int bodyTextColor = dis.readInt();
            int bodyHighlightColor = dis.readInt();

            dis.readByte();
            dis.readByte();
            int menuId = dis.readByte();
            int headerIcon = dis.readByte();
            int backgroundIcon = dis.readByte();
            int footerIcon = dis.readByte();

            // Load menu items.
            nbItems = dis.readInt();

            // Init menu.
            menus[i] = new Menu((byte) menuId, menuX, menuY, menuWidth, menuHeight);

            // Init menu values.
            menus[i].setColors(bodyTextColor, bodyHighlightColor);
            menus[i].setIcons((byte) headerIcon, (byte) backgroundIcon,
                    (byte) footerIcon);
            // The array is sized from the item count, so addItem cannot overflow during this loop.
            menus[i].items = new MenuItem[nbItems];
            menus[i].contentHeight = 0;

            // Load item.
            for (int j = 0; j < nbItems; j++) {
                // Only kinds 1 and 2 are counted, to size the selectable and footer index arrays;
                // kind 0 marks the header.
                int kind = menus[i].readItem(dis);
                switch (kind) {
                case 1:
                    selectable++;
                    break;
                case 2:
                    foot++;
                    break;
                }
            }

            // The order matters: setCounts finds the header, the measures need it, computeHeight
            // needs both measures, and resetScroll needs the list height to decide on animation.
            menus[i].setCounts(selectable, foot);
            menus[i].measureHeader();
            menus[i].measureFooter();
            menus[i].computeScroll();
            menus[i].computeHeight();
            menus[i].resetScroll();

        } catch (IOException e) {
            return;
        }

    }

    public final void setCounts(int sel, int ftr) {

        headerIndex = -1;
        selectableCount = 0;
        nbFooter = 0;

        selectableIndices = new int[sel];
        footerIndices = new int[ftr];

        int len = items.length;
        for (int i = 0; i < len; i++) {
            // With several kind-0 items, the last one becomes the header.
            switch (items[i].getKind()) {
            case 0:
                headerIndex = i;
                break;
            case 1:
                selectableIndices[selectableCount++] = i;
                break;
            case 2:
                footerIndices[nbFooter++] = i;
                break;
            }
        }
    }

    private int readItem(DataInputStream dis) throws IOException {
        // The item is parsed from the stream, appended through addItem, and its kind is returned
        // for counting.
        MenuItem item = MenuItem.readFrom(dis);
        addItem(item);
        return item.getKind();
    }

    /*
     * Methods for keyboard events treatement.
     */

    public final void resetScroll() {
        // Scrolls to the top and selects the first visible item, because starting from index -1
        // the search in selectNext begins at 0.
        scrollOffset = 0;
        // Animation is turned on at once if that first item needs scrolling.
        selectNext(-1);
        animating = needsScroll();
    }

    private void selectPrevious(int index) {
        // Deactivates the current item and searches backward for a visible one, keeping the
        // current index if none is found; then the offset is rebuilt as the summed heights through
        // the selection.
        if (selectableIndices == null || selectableIndices.length == 0) {
            return;
        }
        // Unselect previous item.
        items[selectableIndices[selectedIndex]].setActive(false);
        // Find the previous visible item and mark as selected.
        for (int i = index - 1; i > -1; i--) {
            if (items[selectableIndices[i]].isVisible()) {
                selectedIndex = i;
                break;
            }
        }
        // Select current item.
        items[selectableIndices[selectedIndex]].setActive(true);
        // Compute position of the selection in the menu.
        selectedOffset = 0;
        // With heights 20, 30 and 25 and a new index of 1, the offset becomes 50.
        for (int i = 0; i < selectedIndex + 1; i++) {
            selectedOffset += items[selectableIndices[i]].getHeight();
        }
        // Field for the dimensions of the selection.
        selectedExtent = items[selectableIndices[selectedIndex]].getHeight();
    }

    private void selectNext(int index) {
        // Deactivates the current item and searches forward from index + 1 for a visible item,
        // adding the heights of skipped items to the offset.
        if (selectableIndices == null || selectableIndices.length == 0) {
            return;
        }
        // Unselect previous item.
        items[selectableIndices[selectedIndex]].setActive(false);
        // Compute position of the selection in the menu.
        selectedOffset = 0;
        // The offset first covers the items up to index; with index -1 this sums nothing.
        for (int i = 0; i < index + 1; i++) {
            selectedOffset += items[selectableIndices[i]].getHeight();
        }
        // Find the next selectable item and mark as selected.
        int h = 0;
        // With heights 20, 30 and 25, index 0 and item 1 invisible, the offset goes 20, then + 30
        // + 25 = 75, and selectedIndex becomes 2.
        for (int i = index + 1, len = selectableIndices.length; i < len; i++) {
            h += items[selectableIndices[i]].getHeight();
            if (items[selectableIndices[i]].isVisible()) {
                selectedIndex = i;
                selectedOffset += h;
                break;
            }
        }

        // Select current item.
        items[selectableIndices[selectedIndex]].setActive(true);
        // Field for the dimensions of the selection.
        selectedExtent = items[selectableIndices[selectedIndex]].getHeight();
    }

    public static final void paintCurrentBackdrop(Graphics g) {
        // These static entry points forward to whichever menu is current.
        menus[currentMenuId].paintBackdrop(g);
    }

    public static final void paintCurrent(Graphics g) {
        menus[currentMenuId].paint(g);
    }

    public static final void dispatchKey(int keyCode) {
        menus[currentMenuId].handleKey(keyCode);
    }

    public static final void switchMenu(int id) {
        // Ids outside the array are ignored, while a null entry, left by a failed load, throws.
        if (id < 0 || id >= menus.length) {
            return;
        }
        if (menus[id] == null) {
            throw new IllegalArgumentException("Invalid menu ID");
        }
        // Going from A to B makes A the return target of B. It is not overwritten when B leads
        // back to A, or when a menu switches to itself, so back navigation cannot loop between two
        // menus.
        if (menus[currentMenuId].returnMenuId != id && currentMenuId != id) {
            menus[id].returnMenuId = currentMenuId;
        }

        // Menus 7 and 10 to 12 are scrolled back to the top and first item when left.
        if (currentMenuId == 7
                || currentMenuId > 9
                && currentMenuId < 13) {
            menus[currentMenuId].resetScroll();
        }

        currentMenuId = id;
        // The width and the shared selection coordinates are refreshed for the newly current menu.
        lastWidth = menus[id].areaWidth;
        menus[currentMenuId].updateSelection();
    }

    public static final int getLastWidth() {
        return lastWidth;
    }

    private static void returnToMenu() {
        int retMenu;
        // With no recorded return menu (-1), nothing happens.
        if ((retMenu = menus[currentMenuId].returnMenuId) != -1) {
            switchMenu(retMenu);
        }
    }

    public static final int getSelectedX() {
        return selectedX;
    }

    public static final int getSelectedY() {
        return selectedY;
    }

    public static final int getSelectedItemHeight() {
        return selectedItemHeight;
    }

    private static void setActionSelect(byte menuId, int selected) {
        // Each setter overwrites all three action fields; setActionSelect uses flag 8,
        // setActionFire 16 and setActionChange 32.
        actionFlags = 8;
        actionKind = menuId;
        actionIndex = selected;
    }

    private static void setActionFire(byte menuId, int selected) {
        actionFlags = 16;
        actionKind = menuId;
        actionIndex = selected;
    }

    private static void setActionChange(byte menuId, int selected) {
        actionFlags = 32;
        actionKind = menuId;
        actionIndex = selected;
    }

    /**
     * Soft keys 0 (left), 1 (right) and 2 map to flags 1, 2 and 4, and any other key maps to -1.
     * These flag values are distinct from 8, 16 and 32 used by the other setters.
     */
    private static void setActionSoft(byte menuId, int selected, int softKey) {
        actionFlags = softKey == 0 ? 1
                : softKey == 1 ? 2
                        : softKey == 2 ? 4
                                : -1;
        actionKind = menuId;
        actionIndex = selected;
    }

    public static final int getActionFlags() {
        // The values persist until another action or resetAction replaces them, so callers poll
        // them after dispatchKey.
        return actionFlags;
    }

    public static final byte getActionKind() {
        return actionKind;
    }

    public static final int getActionIndex() {
        return actionIndex;
    }

    /**
     * Strings of the chosen language, indexed by their order in the resource.
     */
    public static String[] languageStrings;

    public static final void loadLanguage(int langIdx, String type) {
        DataInputStream dis;

        System.out.println("loadLanguage");
        // The bundle named by type is loaded only for this read and unloaded afterwards. The
        // stream named by the language code holds a count followed by that many UTF strings.
        ResourceCache.loadResource(type);
        dis = new DataInputStream(ResourceCache
                .openStream(languageCodes[langIdx]));
        try {
            int l = dis.readInt();
            languageStrings = new String[l];
            for (int i = 0; i < l; i++) {
                languageStrings[i] = dis.readUTF();
            }
            dis.close();
        } catch (IOException e) {
        }
        ResourceCache.unload(type);
        System.gc();
    }

    public static final void loadIcons() {
        // Loads menu0.png to menu6.png into icons[0] to icons[6].
        icons = new Image[7];
        for (int i = 0; i < 7; i++) {
            icons[i] = ResourceCache.takeImage("menu" + i + ".png", true);
        }
    }

    public static final void refreshAnimation() {
        // Called once per frame: it advances any pending scroll and lets a selected TextInput
        // update itself.
        menus[currentMenuId].animateScroll();
        menus[currentMenuId].tickWidget();
    }

    private void tickWidget() {
        if (selectableIndices != null && selectedIndex > -1
                && selectedIndex < selectableIndices.length) {
            if (items[selectableIndices[selectedIndex]] instanceof TextInput) {
                items[selectableIndices[selectedIndex]].update();
            }

        }
    }

    private void animateScroll() {
        // Moves 3 pixels per call, stopping exactly at scrollTo; a gap of 10 takes four calls (3,
        // 3, 3, 1), and the next call clears scrollPending.
        if (!scrollPending) {
            return;
        }
        if (scrollTo == scrollOffset) {
            scrollPending = false;
            return;
        }
        if (scrollTo > scrollFrom) {
            scrollOffset += 3;
            if (scrollOffset > scrollTo) {
                scrollOffset = scrollTo;
            }
        } else if (scrollTo < scrollFrom) {
            scrollOffset -= 3;
            if (scrollOffset < scrollTo) {
                scrollOffset = scrollTo;
            }
        }
    }

    private boolean needsScroll() {
        // True for a selection taller than the list, or one whose bottom offset reaches the
        // visible bottom, measured as scrollOffset plus headerHeight plus listHeight.
        if (selectedExtent > listHeight
                || selectedOffset >= scrollOffset + headerHeight + listHeight) {
            return true;
        }
        return false;
    }

    public static final MenuElement getCurrentItem() {
        return menus[currentMenuId].getSelectedItem();
    }

    public static final Menu getMenu(int index) {
        // Unlike switchMenu, an out-of-range index throws here rather than being ignored.
        if (index < 0 || index >= menus.length) {
            throw new IllegalArgumentException("Invalid index in argument");
        }
        return menus[index];
    }

    public final void allocateItems(int length) {
        // Discards any existing items, and addItem refills the array from slot 0.
        itemCount = 0;
        items = new MenuElement[length];
    }

    public static final void resetAction() {
        // -1 in all three fields means no pending action.
        actionFlags = -1;
        actionIndex = -1;
        actionKind = -1;
    }

    public final MenuElement getItem(int index) {
        // index is mapped through the current menu's selectableIndices, and the result is looked
        // up in this menu's items.
        return items[menus[currentMenuId].selectableIndices[index]];
    }

    private static void initSettings() {
        // Defaults are 1 at indexes 1, 3 and 7 and 0 elsewhere, with the level at index 8 starting
        // at 0.
        settings = new byte[9];
        settings[3] = 1;
        settings[1] = 1;
        settings[7] = 1;
    }

    private static void initExtra() {
        extraData = new byte[15];
    }

    public static final byte[] getExtraData() {
        return extraData;
    }

    public static final void setExtraData(byte[] extraData) {
        Menu.extraData = extraData;
    }

    public static final byte getSetting(int index) {
        return settings[index];
    }

    public static final void setSetting(int index, byte value) {
        settings[index] = value;
    }

    public static final void adjustSetting(int index, int value) {
        // Each case gives the largest value its setting may take; for example index 5 ranges over
        // 0 to 4.
        int maxValue = 0;
        switch (index) {
        case 0:
            maxValue = 2;
            break;
        case 1:
            maxValue = 1;
            break;
        case 2:
            maxValue = 3;
            break;
        case 3:
            maxValue = 1;
            break;
        case 4:
            maxValue = 1;
            break;
        case 5:
            maxValue = 4;
            break;
        case 6:
            maxValue = 2;
            break;
        case 7:
            maxValue = 1;
            break;
        case 8:
            maxValue = 1;
            break;
        }
        // Compound assignment narrows back to byte. The value wraps within 0..maxValue. For
        // index 2, going up from 3 gives 0 and going down from 0 gives 3. Indexes without a case
        // have a maximum of 0 and always end at 0.
        settings[index] += value;
        settings[index] = settings[index] < 0 ? (byte) maxValue
                : settings[index] > maxValue ? 0 : settings[index];
    }

    public static final void loadRecordStore(String recordName) {
        // Records 1, 2 and 3 hold settings, the name with level, and the extra data; any that are
        // absent get defaults. Settings are loaded first because parseName writes the level into
        // settings[8].
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);

            // Load configs.
            if (recordStore.getNumRecords() == 0) {
                initSettings();
            } else {
                loadSettings(1);
            }
            // Load name.
            if (recordStore.getNumRecords() > 1) {
                // Only a store with at least two records supplies a name and sets hasRecords.
                loadName(2);
                hasRecords = true;
            } else {
                clearName();
            }
            // Load data.
            if (recordStore.getNumRecords() > 2) {
                loadExtra(3);
            } else {
                initExtra();
            }
        } catch (RecordStoreException e) {

        } finally {
            try {
                // The store is closed whether or not loading succeeded.
                recordStore.closeRecordStore();
            } catch (RecordStoreException e1) {
            }
        }
    }

    private static void loadSettings(int recordId) {
        try {
            // The stored bytes replace the array, so its length is whatever was saved.
            settings = recordStore.getRecord(recordId);
        } catch (RecordStoreException e) {

        }
    }

    private static void loadExtra(int recordId) {
        try {
            extraData = recordStore.getRecord(recordId);
        } catch (RecordStoreException e) {

        }
    }

    private static void loadName(int recordId) {
        try {
            // The bytes are decoded with the platform default encoding, the same one getBytes uses
            // when saving.
            byte[] data = recordStore.getRecord(recordId);
            parseName(new String(data));
        } catch (RecordStoreException e) {

        }
    }

    private static void clearName() {
        playerName = null;
    }

    /**
     * The name record has the form "name,level"; the level follows the last comma, so the name may
     * hold one. A record without a comma makes substring throw
     * StringIndexOutOfBoundsException. A level that is not a number throws NumberFormatException.
     * loadName catches neither.
     */
    private static void parseName(String rs) {
        int sep = rs.lastIndexOf(',');
        // For "alex,3" the name becomes "alex" and settings[8] becomes 3.
        playerName = rs.substring(0, sep);
        String s = rs.substring(sep + 1, rs.length());
        settings[8] = (byte) Integer.parseInt(s);
    }

    public static final void saveRecordStore(String recordName) {
        try {
            // The whole store is deleted and recreated, so the three addRecord calls receive ids
            // 1, 2 and 3 in the order loadRecordStore expects.
            RecordStore.deleteRecordStore(recordName);
            recordStore = RecordStore.openRecordStore(recordName, true);
            // The name record is written as "name,level", the format that parseName splits at the
            // last comma.
            String rsToSave = playerName + ","
                    + settings[8];
            byte[] rsByteArrayToSave = rsToSave.getBytes();
            recordStore.addRecord(settings, 0, settings.length);
            recordStore.addRecord(rsByteArrayToSave, 0, rsByteArrayToSave.length);
            recordStore.addRecord(extraData, 0, extraData.length);
        } catch (RecordStoreException e) {

        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e1) {
            }
        }
    }

    public static final String getName() {
        return playerName;
    }

    public static final void setName(String name) {
        playerName = name;
    }

    public static final int getLevel() {
        // The level lives in settings[8], so it is saved with both the settings record and the
        // name record.
        return settings[8];
    }

    public static final boolean hasRecords() {
        return hasRecords;
    }

}
