/*
 * Draws one line of text in the skin's text color and plain font, and repaints the skin first
 * while the game's current page is locked.
 */
package unnamed;

import com.siemens.ct.max.Max;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * Renders text items.
 * 
 */
public final class TextItem extends Item {
	// ////////////////////////////////////////////////////////////////////////////////
	// instance vars
	private String text;

	// ///////////////////////////////////////////////////////////////////////////////
	public TextItem(LayoutManager lm, String s) {
		super(lm);
		this.text = s;
		// Width adds 3 pixels to the measured text; height is one font line.
		this.width = LayoutManager.getFont(lm).stringWidth(s) + 3;
		this.height = LayoutManager.getFont(lm).getHeight();
	}

	// ///////////////////////////////////////////////////////////////////////////////
	/**
	 * Paints the nested resources.
	 * 
	 * @param g
	 *            <code>Graphics</code> object
	 */
	public final void paint(Graphics g, int x, int y) {
		if (Max.getGame().currentPage.locked) {
			ViewStyle skin = SkinManager.getCurrentSkin();
			skin.paint(g);
		}

		g.setColor(SkinManager.getCurrentSkin().getLeftPadding());
		g.setFont(Settings.plainFont);
		// this.y holds the right-to-left shift maxWidth minus width that the page's alignItems
		// sets, and is otherwise 0.
		g.drawString(this.text, x + this.y + 1, y, Graphics.TOP
				| Graphics.LEFT);
	}

	public final String toString() {
		return this.text;
	}

} // TextItem
