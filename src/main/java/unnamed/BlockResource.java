package unnamed;

import java.io.InputStream;

/**
 * Audio block resource with kind 5; it only plays while sound is enabled in Settings.
 */
public final class BlockResource extends MediaPlayer {

	public BlockResource(String content) {
		super(content);
		this.kind = 5;
	}
	
	public BlockResource(byte[] sizeInt, String refstr) {
		super(sizeInt, refstr);
		this.kind = 5;
	}
	
	public BlockResource(InputStream data, String name) {
		super(data, name);
		this.kind = 5;
	}
	
	public final void start() throws CodedException {
		if (Settings.sound) {
			super.start();
		}
	}
}
