package unnamed;

import java.io.ByteArrayInputStream;

/**
 *  A named resource entry and its cached data
 */
public class ResourceEntry {
	public String name;
	public String path;
	public String contentType;
	public byte[] data;
	
	/**
	 * Each call returns a new stream over the shared cached bytes; data must not be null.
	 */
	public final ByteArrayInputStream openStream() {
		return new ByteArrayInputStream(data);
	}
	
	public final int getLength() {
		return data.length;
	}
}
