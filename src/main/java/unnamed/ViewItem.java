/*
 * Reserves a page slot for the layout manager's progress bar and paints the bar inside it. The
 * slot height is the bar height plus 6 plus the extra value i. Painting places a bar 4 pixels
 * high, 3 pixels below the slot top and two pixels narrower than the content.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * Renders progressbar.
 * 
 */
public final class ViewItem extends Item {
	// ////////////////////////////////////////////////////////////////////////////////
	// instance vars
	private final LayoutManager owner;

	// ///////////////////////////////////////////////////////////////////////////////
	public ViewItem(LayoutManager lm) {
		this(lm, 0);
	}

	// ///////////////////////////////////////////////////////////////////////////////
	public ViewItem(LayoutManager lm, int i) {
		super(lm);
		this.owner = lm;
		this.width = LayoutManager.contentWidth;
		this.height = LayoutManager.getView(lm).getHeight() + 6 + i;
	}

	// ///////////////////////////////////////////////////////////////////////////////
	/**
	 * Paints the nested resources.
	 * 
	 * @param g
	 *            <code>Graphics</code> object
	 */
	public final void paint(Graphics g, int x, int y) {
		this.width = LayoutManager.contentWidth - 2;
		LayoutManager.getView(this.owner).setBounds(x, y + 3, this.width, 4);
		LayoutManager.getView(this.owner).paint(g);
		// Raises the manager's repaintNeeded flag on every paint; the manager's paint and
		// showPendingPage clear it again.
		this.owner.repaintNeeded = true;
	}

} // ViewItem
