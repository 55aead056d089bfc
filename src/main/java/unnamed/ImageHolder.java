/*
 * Wraps an Image as a MediaPlayer of kind 4 with a null source, enabled only when display is true;
 * the one-argument form passes false.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageHolder extends MediaPlayer {
    public Image image;

    public ImageHolder(Image anImage) {
        this(anImage, false);
    }

    public ImageHolder(Image image, boolean display) {
        super(null);
        this.kind = 4;
        this.image = image;
        super.enabled = display;
    }
}
