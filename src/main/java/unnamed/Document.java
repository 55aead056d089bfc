package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Binary document; the per-byte arrays exist only when data is non-null.
 */
public final class Document {

    public byte              version;
    public byte              type;

    public byte[]            header;

    /** Encoded content. */
    public byte[]            data;

    public Hashtable         lookup;
    /** One offset per content byte. */
    public int[]             offsets;

    public byte[]            values;

    public ByteArrayTable    table;
    public int               size;

    public Hashtable         constants;
    public Hashtable         entries;

    /** One name per content byte. */
    public String[]          names;
    /** One table per content byte. */
    public Hashtable[]       scopes;

    public Vector            aliases;

    public int               index;

    public int               count;

    public int               offset;
    public byte[]            keys;
    public byte[]            extra;

    /**
     * Creates a new binary document.
     */
    public Document(byte type, byte version, byte[] data) {
        this.type = type;
        this.version = version;
        this.data = data;

        lookup = new Hashtable();
        table = new ByteArrayTable();

        // With null data, offsets, scopes and names stay null; otherwise each has one slot per
        // data byte.
        if (data != null) {
            // This local shadows the size field, which stays 0.
            int size = data.length;
            offsets = new int[size];

            scopes = new Hashtable[size];
            names = new String[size];
            // Each byte gets its own table, so entries never leak between positions.
            for (int i = 0; i < data.length; i++)
                scopes[i] = new Hashtable();
        }
    }
}
