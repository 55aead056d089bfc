/*
 * Base type for page items: subclasses set width and height, which pages sum for layout, and paint
 * themselves at a given origin; next links the items of one page.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * Abstract base class for all instantiaded items.
 * 
 */
public abstract class Item {

	// ////////////////////////////////////////////////////////////////////////////////
	// instance vars
	public int width;

	public int height;

	public int y;

	public Item next;

	// ////////////////////////////////////////////////////////////////////////////////
	public Item(LayoutManager lm) {
	}

	// ////////////////////////////////////////////////////////////////////////////////
	public abstract void paint(Graphics g, int x, int y);

} // Item
