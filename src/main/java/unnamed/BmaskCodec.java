/*
 * Answers a ResourceReader for a fixed set of three marker bytes. The accessors return constant
 * name, tag, type and flag values, getIntValue maps a marker byte to its position in markerBytes,
 * and hasTag tests whether a byte is one of the markers.
 */
package unnamed;

public final class BmaskCodec implements ResourceReader
{ 
  /**
   * The order here defines what getIntValue returns: 0xD0 gives 0, 0xE6 gives 1 and 0xDE gives 2.
   */
  public static final byte[] markerBytes = {(byte)0xD0, (byte)0xE6, (byte)0xDE};

  public final String getName ()
    {
      return "bmask";
    }

  public final byte getTag ()
    {
      return 2;
    }

  public final byte getType ()
    {
      return 5;
    }

  public final byte getFlags ()
    {
      return 5;
    }

  public final byte[] getBytes ()
    {
      return BmaskCodec.markerBytes;
    }

  /**
   * Any byte outside the three markers gives -1, so callers can use a negative result as "not a
   * marker".
   */
  public final int getIntValue (final byte value)
    {
      if (value == (byte)0xD0)
        return 0;
      else if (value == (byte)0xE6)
        return 1;
      else if (value == (byte)0xDE)
        return 2;

      // invalid value
      return -1;
    }

  public final boolean hasTag (final byte value)
    {
      if (value == (byte)0xD0 
            || value == (byte)0xE6 
            || value == (byte)0xDE)
        return true;

      return false;
    }

  public final boolean matches (final byte attrTag, final byte byteValue)
    {
      return false;
    }

  public final String getStringValue (final byte attrTag, final byte valTag,
      final int intValue)
    {
      return null;
    }
}
