package unnamed;

import com.siemens.ct.max.Max;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 
 * Renders image items.
 * 
 */
public final class ImageItem extends CenteredItem {
	// ////////////////////////////////////////////////////////////////////////////////
	// instance vars
	private Image image;

	private Image sourceImage;

	// ////////////////////////////////////////////////////////////////////////////////
	public ImageItem(LayoutManager lm, Image source, boolean enabled) {
		super(lm);
		super.clearBackground = enabled;
		this.sourceImage = source;
		// Enabled images keep their source size because paint draws them centred on the whole
		// screen; others are scaled to the content area.
		Image scaledImg = (enabled) ? source : lm.scaleImage(source);
		// A missing or unusable image falls back to a question mark image. If that fails too, the
		// size stays 0 and nothing is drawn.
		if (scaledImg == null || scaledImg.getWidth() == -1) {
			try {
				scaledImg = FileStore.loadResourceImage("images/q-mark.png");
			} catch (IOException ioe) {
			}
		}

		this.image = scaledImg;
		if (this.sourceImage == null) {
			this.sourceImage = scaledImg;
		}
		if (this.image != null) {
			this.width = this.image.getWidth();
			this.height = this.image.getHeight();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	/**
	 * Paints the nested resources.
	 * 
	 * @param g
	 *            <code>Graphics</code> to draw to
	 * @param x
	 *            x origin of space to print on
	 * @param y
	 *            y origin of space to print on
	 */
	public final void paint(Graphics g, int x, int y) {
		if (this.image == null) {
			return;
		}
		try {
			// This path draws sourceImage, not the scaled one, centred with the clip set by
			// prepareCanvas.
			if (super.clearBackground || Max.getGame().currentPage.locked) {
				super.prepareCanvas(g, this.sourceImage.getWidth(),
						this.sourceImage.getHeight());
				g
						.drawImage(this.sourceImage, super.offsetX,
								super.offsetY, Graphics.TOP
										| Graphics.LEFT);
				super.restoreCanvas(g);
			} else {
				g.drawImage(this.image, x, y, Graphics.TOP
						| Graphics.LEFT);
			}
		} catch (RuntimeException e) {
			// drawing failures are ignored
		}
	}
} // ImageItem
