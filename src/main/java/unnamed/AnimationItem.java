/*
 * Plays a video item once, and optionally blacks out the area above the soft key bar on every
 * paint. Two flags gate playback: the first paint only sets started, and the next paint rewinds
 * and starts the player and sets ended, so the player is never restarted. Any Throwable thrown
 * while painting is swallowed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * Handles and plays videos.
 * 
 */
public final class AnimationItem extends CenteredItem {
	// ////////////////////////////////////////////////////////////////////////////////
	// instance vars
	public VideoPlayer animation;

	private boolean started;

	private boolean ended;

	private final LayoutManager owner;

	// ////////////////////////////////////////////////////////////////////////////////
	public AnimationItem(LayoutManager lm, VideoPlayer vp, boolean enabled) {
		super(lm);
		this.owner = lm;
		super.clearBackground = enabled;
		this.animation = vp;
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
			if (super.clearBackground) {
				ViewStyle skin = SkinManager.getCurrentSkin();

				g.setColor(0x000000);
				g
						.fillRect(0, 0, skin.getX(), skin.getY()
								- ((SoftKeyBar) LayoutManager
										.getSoftKeys(this.owner)).barHeight);

			}

			// Paint 1 sets started, paint 2 plays the video, and paint 3 onward does nothing.
			if (this.started) {
				if (!this.ended) {
					this.ended = true;
					this.animation.reset();
					this.animation.start();
				}
			} else {
				this.started = true;
			}
		} catch (Throwable t) {
			// errors while playing are ignored
		}
	}

} // AnimationItem
