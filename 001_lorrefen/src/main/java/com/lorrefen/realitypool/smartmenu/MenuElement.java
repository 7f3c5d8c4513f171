/*
 * Declares what the menu needs from each row: its size, kind, mode, anchor and tag, painting at a
 * position within vertical clip bounds, and handling of keys, selection and activation.
 */
package com.lorrefen.realitypool.smartmenu;

import javax.microedition.lcdui.Graphics;

public interface MenuElement {

	public void paint(Graphics g, int xCoord, int yCoord, int yClip1,
			int yClip2, int color, int unrotatedScreenWidth);

	public void setWidth(int width);

	public int getAnchor();

	public int getKind();

	public int getMode();

	public int getWidth();

	public int getHeight();

	public int getTag();

	public void select(int key);

	public void update();

	public void setActive(boolean isActive);

	public void handleKey(int key);

	public boolean isVisible();

	public String getText();
}
