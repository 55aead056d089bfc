/*
 * Declares a reader that reports tag, type and flags bytes and looks up values by byte codes.
 */
package unnamed;

public interface ResourceReader {

	public byte getTag();
	
	public byte getType();
	
	public byte getFlags();

	public byte[] getBytes();

	public int getIntValue(byte type);

	public boolean hasTag(byte type);
	
	public boolean matches(byte type, byte value);

    public String getStringValue(byte tag, byte key, int type);
    
}
