package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Contains a sprite loop and methods to control it
 */
public abstract class LayerAnimation {
	public Sprite[] sprites;
	public int[] frameIndices;
	public int nextFrame, currentFrame, frameCount;
	public int layerId, speed, visibility;
	public Sprite cursor;
	public boolean finished;
	public LayerManager layers;
	
	public LayerAnimation(int sprite) {
		this.speed = 0;
		layers = new LayerManager();
		layerId = sprite;
	}
	
	public abstract void update();
	public abstract void reset();
	
	/**
	 * Paints unless visibility is -1, then advances to nextFrame and marks finished on the last
	 * frame before the subclass updates.
	 */
	public void render(Graphics g) {
		if (visibility != -1) {
			layers.paint(g, 0, 0);
		}
		currentFrame = nextFrame;
		if (currentFrame == frameCount - 1) {
			finished = true;
		}
		update();
	}
		
	public boolean isDone() {
		// True only while on the final frame; a zero frame count never matches a valid frame.
		if (currentFrame == frameCount - 1) {
			return true;
		}
		
		return false;
	}
}
