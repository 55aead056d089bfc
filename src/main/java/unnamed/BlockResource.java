/*
 * A MediaPlayer whose constructors each set kind to 5 after the superclass setup, and whose start
 * plays only while Settings.sound is true.
 */
package unnamed;

import java.io.InputStream;

public final class BlockResource extends MediaPlayer {

	public BlockResource(String locator) {
		super(locator);
		this.kind = 5;
	}
	
	public BlockResource(byte[] data, String mimeType) {
		super(data, mimeType);
		this.kind = 5;
	}
	
	public BlockResource(InputStream stream, String mimeType) {
		super(stream, mimeType);
		this.kind = 5;
	}
	
	public final void start() throws CodedException {
		if (Settings.sound) {
			super.start();
		}
	}
}
