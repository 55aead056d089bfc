package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * Starts an action when painted.
 * 
 */
public final class ActionItem extends Item {

	// ////////////////////////////////////////////////////////////////////////////////
	// instance vars
	public BlockResource action;

	// ///////////////////////////////////////////////////////////////////////////////
	public ActionItem(LayoutManager lm, BlockResource ma) {
		super(lm);
		this.action = ma;
	}

	// ///////////////////////////////////////////////////////////////////////////////
	/**
	 * Paints the nested resources.
	 * 
	 * @param g
	 *            <code>Graphics</code> object
	 */
	public final void paint(Graphics g, int x, int y) {
		try {
			// Started on every paint of the page. CodedException is ignored so a failing action
			// does not interrupt painting.
			this.action.start();
		} catch (CodedException ce) {
		}
	}

} // ActionItem
