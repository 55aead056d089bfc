package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Contains a sprite loop and methods to control it
 */
public abstract class LayerAnimation {
	public Sprite[] frames;
	public int[] frameSequence;
	public int sequenceIndex, stopIndex, sequenceLength;
	public int layerId, columnCount, frameIndex;
	public Sprite currentStrip;
	public boolean finished;
	public LayerManager layers;
	
	public LayerAnimation(int sprite) {
		this.columnCount = 0;
		layers = new LayerManager();
		layerId = sprite;
	}
	
	public abstract void update();
	public abstract void reset();
	
	/**
	 * Paints unless frameIndex is -1, then advances to sequenceIndex and marks finished on the last
	 * frame before the subclass updates.
	 */
	public void render(Graphics g) {
		if (frameIndex != -1) {
			layers.paint(g, 0, 0);
		}
		stopIndex = sequenceIndex;
		if (stopIndex == sequenceLength - 1) {
			finished = true;
		}
		update();
	}
		
	public boolean isDone() {
		// True only while on the final frame; a zero frame count never matches a valid frame.
		if (stopIndex == sequenceLength - 1) {
			return true;
		}
		
		return false;
	}
}
