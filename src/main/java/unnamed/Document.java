package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Binary document; the per-tag id-table arrays exist only when pageCodes is non-null.
 */
public final class Document {

    public byte              version;
    public byte              dialect;

    public byte[]            attributeData;

    /** Codes of the tags that own id tables. */
    public byte[]            pageCodes;

    public Hashtable         attributes;
    /** Size of each id table. */
    public int[]             pageSizes;

    public byte[]            stringData;

    public ByteArrayTable    strings;
    public int               attributeTableSize;

    public Hashtable         contentTable;
    public Hashtable         textTable;

    /** One name per id table. */
    public String[]          pageNames;
    /** One id table per owning tag. */
    public Hashtable[]       pageAttributes;

    public Vector            contentKeys;

    public int               stringTableSize;

    public int               attributeNamesSize;

    public int               dataSize;
    public byte[]            namesData;
    public byte[]            pageData;

    /**
     * Creates a new binary document.
     */
    public Document(byte dialect, byte version, byte[] pageCodes) {
        this.dialect = dialect;
        this.version = version;
        this.pageCodes = pageCodes;

        attributes = new Hashtable();
        strings = new ByteArrayTable();

        // With null codes, pageSizes, pageAttributes and pageNames stay null; otherwise each
        // has one slot per owning tag.
        if (pageCodes != null) {
            int size = pageCodes.length;
            pageSizes = new int[size];

            pageAttributes = new Hashtable[size];
            pageNames = new String[size];
            // Each tag gets its own table, so ids never leak between tables.
            for (int i = 0; i < pageCodes.length; i++)
                pageAttributes[i] = new Hashtable();
        }
    }
}
