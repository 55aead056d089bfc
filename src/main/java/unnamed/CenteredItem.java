package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * Base class for all iteme which are taken as fullscreen elements.
 * 
 */
public abstract class CenteredItem extends Item {
	// ////////////////////////////////////////////////////////////////////////////////
	// instance vars
	public boolean clearBackground;

	private int savedClipWidth;

	private int savedClipHeight;

	public int offsetX;

	public int offsetY;

	private final LayoutManager host;

	// ///////////////////////////////////////////////////////////////////////////////
	public CenteredItem(LayoutManager lm) {
		super(lm);
		this.host = lm;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	/**
	 * Paints the skin as a background and clears the <code>Graphics</code>
	 * environment to be filled by a fullscreen element.
	 * 
	 * @param g
	 *            <code>Graphics</code> object
	 */
	public final void prepareCanvas(Graphics g, int width, int height) {
		ViewStyle skin = SkinManager.getCurrentSkin();
		// paint the skin
		skin.paint(g);
		// adjust the offset
		int contentWidth = SkinManager.getCurrentSkin().getX();
		int contentHeight = SkinManager.getCurrentSkin().getY();
		int sbh = ((SoftKeyBar) LayoutManager.getSoftKeys(this.host)).barHeight;
		// Centres the element above the soft key bar; e.g. screen 128 x 160, bar 20 and image 100
		// x 100 give offsets 14 and 20. An element larger than the screen is pinned to 0.
		this.offsetX = (contentWidth - width) / 2;
		this.offsetY = (contentHeight - height - sbh) / 2;
		if (this.offsetX <= 0) {
			this.offsetX = 0;
		}
		if (this.offsetY <= 0) {
			this.offsetY = 0;
		}

		// save the old clip and replace it
		this.savedClipWidth = g.getClipWidth();
		this.savedClipHeight = g.getClipHeight();
		// The clip excludes the soft key bar so the element cannot cover it.
		g.setClip(0, 0, contentWidth, contentHeight - sbh);

		g.setColor(0x000000);
		g.fillRect(0, 0, skin.getX(), skin.getY()
				- ((SoftKeyBar) LayoutManager.getSoftKeys(this.host)).barHeight);
	}

	// ///////////////////////////////////////////////////////////////////////////////
	/**
	 * Restores the clip area back to fullscreen.
	 * 
	 * @param g
	 *            <code>Graphics</code> object
	 */
	public final void restoreCanvas(Graphics g) {
		g.setClip(0, 0, this.savedClipWidth, this.savedClipHeight);
	}

} // CenteredItem
