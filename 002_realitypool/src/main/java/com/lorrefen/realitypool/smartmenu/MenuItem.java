/*
 * Reads menu entries from a binary stream, measures them and draws them as labels, icons or
 * setting rows inside a SmartMenu. A call to read decodes one entry and builds it through a
 * constructor. Each constructor stores the fields, picks a font, then runs updateText, which
 * resolves the label and calls layout to size the item from the font and icon metrics. Later,
 * paint offsets the item horizontally and draws the icon, the text and, for setting rows, the
 * current choice. The shared SmartMenu string table, image table, settings and widths supply all
 * content and limits.
 */
package com.lorrefen.realitypool.smartmenu;

import com.lorrefen.realitypool.control.RealityPoolMIDlet;
import com.lorrefen.utility.FontLoader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MenuItem implements MenuElement {
    // Constructors
    public MenuItem(int id, byte type, byte style, byte kind, byte xPercent, boolean multiLine, int width, int height, byte padding) {
        this.id = id;
        this.text = null;
        initFields(type, style, kind, xPercent, multiLine, width, height, padding);

        resolveFont();
        updateText();
    }

    public MenuItem(String text, byte type, byte style, byte kind, byte xPercent, boolean multiLine, int width, int height, byte padding) {
        this.text = text;
        this.id = -1;
        initFields(type, style, kind, xPercent, multiLine, width, height, padding);
        resolveFont();
        updateText();
    }

    public MenuItem(int id, byte type, byte style, byte kind, byte xPercent, boolean multiLine, int width, int height, byte padding, int[] ids, int index) {
        this.index = index;
        this.ids = ids;
        this.text = null;
        this.id = id;
        initFields(type, style, kind, xPercent, multiLine, width, height, padding);
        resolveFont();
        updateText();
    }

    /**
     * The constructors set id and text before calling this, because the hiding test reads them.
     * The instance initializer has already set visible to true, so setVisible(false) here
     * overrides that default.
     */
    private void initFields(byte type, byte style, byte kind, byte xPercent, boolean multiLine, int width, int height, byte padding) {
        iconIndex = type;
        this.style = style;
        this.kind = kind;
        this.xPercent = xPercent;
        this.multiLine = multiLine;
        this.width = width;
        this.height = height;
        this.padding = padding;
        // Empty items and dividers are hidden
        if((id == -1 && text == null && iconIndex == -1) || kind == 6) {
            setVisible(false);
        }
    }

    /**
     * A style of 0 or 2 gives font 0. Style 1 picks the font by kind: kind 0 gives 1, kind 6 gives
     * 2, any other kind gives 0. Any other style leaves the initializer's font of -1.
     */
    private void resolveFont() {
        if(this.style == 1) {
            if(kind == 0) {
                font = 1;
            } else if(kind == 6) {
                font = 2;
            } else {
                font = 0;
            }
        }

        if(this.style == 0) {
            font = 0;
        } else if(this.style == 2) {
            font = 0;
        }
    }

    // Initialization
    public static final MenuItem read(DataInputStream in) throws IOException {
        // The stream order is fixed: style, kind, an icon byte only when kind is 2, id, xPercent,
        // align, padding, width, height, visible, multiLine. Kind 1 then adds the setting index, a
        // count and that many ids.
        byte style = in.readByte();
        byte kind = in.readByte();
        byte iconIndex = -1;
        if(kind == 2) {
            iconIndex = in.readByte();
        }
        int id = in.readInt();
        byte xPercent = in.readByte();
        byte align = in.readByte();
        byte padding = in.readByte();
        int width = in.readInt();
        int height = in.readInt();
        boolean visible = in.readBoolean();
        boolean multiLine = in.readBoolean();

        MenuItem item = null;
        if(kind == 1) {
            int index = in.readInt();

            // The stored ids are read even when they are replaced below, so the stream stays
            // positioned for the next record.
            int[] ids = new int[in.readInt()];
            for(int i = 0; i < ids.length; i++) {
                ids[i] = in.readInt();
            }
            // Setting 0 always offers the two default choices
            if (index == 0) {
                ids = new int[] {
                    15,
                    16
                };
            }
            item = new MenuItem(id, padding, style, kind, xPercent, multiLine, width, height, iconIndex, ids, index);
        } else {
            item = new MenuItem(id, padding, style, kind, xPercent, multiLine, width, height, iconIndex);
        }

        // This applies the stored visibility after construction, so it replaces any hiding done in
        // initFields.
        item.setVisible(visible);
        item.setAlign(align);
        return item;
    }

    public final void updateText() {
        // After substitution, id becomes -1 so getText returns the built string, and a later call
        // does not repeat the replacement.
        if(id == 38) {
            // Replace the "-$" placeholder with the application version
            int i = SmartMenu.strings[38].indexOf("-$");
            this.text = SmartMenu.strings[38].substring(0, i)
                    + ((MIDlet) RealityPoolMIDlet.getInstance()).getAppProperty("MIDlet-Version")
                    + SmartMenu.strings[38].substring(i + 2, SmartMenu.strings[38].length());
            id = -1;
        }
        layout(getText());
    }

    /**
     * This returns early for an item with no id, text or icon, and also when both widths come out
     * zero. In those cases the width and height passed to the constructor are kept.
     */
    private void layout(String str) {
        if(id == -1 && str == null && iconIndex == -1) {
            return;
        }

        int textWidth = str == null ? 0 : FontLoader.stringWidth(str, font);
        int iconWidth = iconIndex == -1 ? 0 : SmartMenu.images[((int) iconIndex)].getWidth();

        int textHeight = str == null ? 0 : FontLoader.fontHeight(font);
        int iconHeight = iconIndex == -1 ? 0 : SmartMenu.images[((int) iconIndex)].getHeight();

        if(textWidth == 0 && iconWidth == 0) {
            return;
        }

        width = textWidth + iconWidth;
        height = Math.max(textHeight, iconHeight);
        // Clamping example: with a current width of 240, a screen width of 240 and a measured
        // width of 300, the width becomes 237. With a current width of 200 on a 240 screen, it
        // becomes 200.
        if(width > SmartMenu.getCurrentWidth()) {
            width = SmartMenu.getCurrentWidth() >= SmartMenu.getScreenWidth() ? SmartMenu.getScreenWidth() - 3 : SmartMenu.getCurrentWidth();
        }
        if(multiLine) {
            // Wrapping uses the width left after the icon. The height then grows to fit every
            // wrapped line.
            lines = FontLoader.wrapText(str, font, width - iconWidth);
            lineCount = lines.size();
            height = Math.max(height, lineCount *  FontLoader.fontHeight(font));
        }

        if(kind == 1) {
            // Reserve an extra line for the current setting value
            height += FontLoader.fontHeight(font);
            lineCount++;

            int w = 0;

            // The item is made at least as wide as its widest choice, so any selected value fits.
            int length = ids.length;
            for(int i = 0; i < length; i++) {
                w = Math.max(w, FontLoader.stringWidth(SmartMenu.strings[ids[i]], font));
            }
            width = Math.max(width, w);
        }
        // This clamps again, because the choice widths may have pushed the width past the limit.
        if(width > SmartMenu.getCurrentWidth()) {
            width = SmartMenu.getCurrentWidth() >= SmartMenu.getScreenWidth() ? SmartMenu.getScreenWidth() - 3 : SmartMenu.getCurrentWidth();
        }
    }

    public final void paint(Graphics g, int x, int y, int clipTop, int clipBottom, int color, int focusColor) {
        String txt = getText();

        int width = this.width;

        // This shifts the item by a percentage of the free space. For example, a current width of
        // 200, an item width of 120 and xPercent 50 add 40 to x.
        x = x + (SmartMenu.getCurrentWidth() - width) * this.xPercent / 100;
        int startX = x;

        if(iconIndex != -1 && SmartMenu.images[((int) iconIndex)] != null) {
            // Anchor 20 is TOP|LEFT in MIDP Graphics, so the image's top-left corner sits at (x,
            // y).
            g.drawImage(SmartMenu.images[iconIndex], x, y, 20);
            x+=SmartMenu.images[iconIndex].getWidth();
        }

        g.setColor(color);

        if(txt != null) {
            if(multiLine) {
                drawLines(g, lines, x, y, font, clipTop, clipBottom);
            } else {
                // A single line is centred vertically in the item. For example, a height of 30 and
                // a font height of 12 place the text at y + 15 - 6 = y + 9.
                drawText(g, font, txt, x, y + (this.height >> 1) -  (FontLoader.fontHeight(font) >> 1), width, clipTop, clipBottom);
            }
        }

        if(kind == 1 && ids != null) {
            // The current value goes on the last line, at startX, so it ignores the icon offset.
            // The setting stored under index selects which entry of ids is shown.
            drawText(g, font, SmartMenu.strings[ids[SmartMenu.getSetting(this.index)]], startX, y + (lineCount - 1) *  FontLoader.fontHeight(font), width, clipTop, clipBottom);
        }
    }

    public final String getText() {
        // An id of -1 marks an item holding its own literal text. Any other id is an index into
        // the shared string table.
        if(id == -1) {
            return text;
        }

        return SmartMenu.strings[id];
    }

    private void drawText(Graphics g, int font, String str, int x, int y, int newWidth, int clipTop, int clipBottom) {
        int realX = 0, realY = 0;

        // This skips text that lies wholly above y = 0 or starts below the screen height. Clipping
        // is otherwise left to FontLoader.
        if(y + FontLoader.fontHeight(font) < 0 || y > SmartMenu.getScreenHeight()) {
            return;
        }
        realY = y;

        // Masked items show a placeholder string instead of their text
        if(obscure) {
            str = SmartMenu.strings[48];
        }
        // Align 50 centres and 100 right-aligns; any other value aligns left. For example, a width
        // of 100 and a string 40 wide give an offset of 30 when centred and 60 when right-aligned.
        if(align == 50) {
            realX = x + ((newWidth - FontLoader.stringWidth(str, font)) >> 1);
        } else if(align == 100) {
            realX = x + newWidth - FontLoader.stringWidth(str, font);
        } else {
            realX = x;
        }

        FontLoader.drawString(g, str, realX, realY, 0, clipTop, SmartMenu.getScreenWidth(), clipBottom - clipTop, font);
    }

    /**
     * Unlike drawText, this aligns lines against the width field rather than a parameter. Each
     * line is drawn only if its band touches the range from clipTop to clipBottom.
     */
    private void drawLines(Graphics g, Vector lines, int x, int y, int font, int clipTop, int clipBottom) {
        int i = 0, realY;
        int spacing =  FontLoader.fontHeight(font);
        Enumeration e = lines.elements();
        while(e.hasMoreElements()) {
            String line = (String)e.nextElement();
            int realX = 0;
            if(align == 50) {
                realX = x + ((width - FontLoader.stringWidth(line, font)) >> 1);
            } else if(align == 100) {
                realX = x + width - FontLoader.stringWidth(line, font);
            } else {
                realX = x;
            }
            realY = y + i * spacing;
            if(realY + spacing >= clipTop && realY <= clipBottom) {
                FontLoader.drawString(g, line, realX, realY, 0, clipTop, SmartMenu.getScreenWidth(), clipBottom - clipTop, font);
            }
            i++;
        }
    }

    public final void setValue(int i) {
        // The chosen value is stored in SmartMenu under this item's setting index. paint reads it
        // back from there.
        SmartMenu.addSetting(this.index, i);
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setWidth(int i) {
        width = i;
    }

    public final int getXPercent() {
        return xPercent;
    }

    public final int getStyle() {
        return style;
    }

    public final int getKind() {
        return kind;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final int getPadding() {
        return padding;
    }

    public final void setFocus(boolean focus) {

    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setScrollOffset(int offset) {
       
    }

    public final void setAlign(byte align) {
        this.align = align;
    }

    /**
     * An iconIndex of -1 means the item has no icon. Any other value indexes SmartMenu.images.
     */
    private byte iconIndex;

    private byte style;
    private byte kind;
    private boolean multiLine;
    /**
     * lineCount drives the placement of the setting value. index is the SmartMenu setting slot
     * that setting rows use.
     */
    private int lineCount, index;
    private boolean visible;
    private Vector lines;
    private int width;
    private int height, font;
    private byte xPercent,align, padding;
    private int id;
    private String text;
    private int ids[];

    /**
     * This flag is static, so setting it masks the text of every item at once.
     */
    public static boolean obscure = false;

    {
        // The initializer runs before any constructor body, so these are defaults that initFields,
        // resolveFont and read may overwrite.
        lineCount = 1;
        visible = true;
        font = -1;
        align = 50;
    }
}
