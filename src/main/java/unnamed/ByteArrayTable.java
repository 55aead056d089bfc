/*
 * Collects distinct byte arrays in insertion order, comparing them by content rather than by
 * reference.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ByteArrayTable {
    private Vector entries;
    private int entryCount;

    public ByteArrayTable() {
        entries = new Vector();
        entryCount = 0;
    }

    /**
     * A new array is appended and its index is returned (0, 1, 2, ...). A duplicate returns -(i+1)
     * for the existing index i, so a repeat of entry 0 gives -1 and a repeat of entry 2 gives -3;
     * callers recover i as -res-1.
     */
    public final int addIfAbsent(byte[] anEntry)  {
        int res = 0;
        if ((res = indexOf(anEntry)) == -1) {
            entries.addElement(anEntry);
            entryCount = entryCount + 1;
            res = entryCount - 1;
        } else {
            res = -(res+1);
        }

        return res;
    }

    public final Enumeration elements() {
        return entries.elements();
    }

    public final byte[] entryAt(int anIndex) {
        return (byte[])entries.elementAt(anIndex);
    }

    /**
     * Scans linearly, comparing each stored array byte by byte, and returns the first match or -1.
     */
    private int indexOf(byte[] anEntry) {
        int count;

        if (entries == null || entries.size() == 0) {
            return -1;
        }

        count = entries.size();
        for (int i = 0; i < count; i++) {
            byte[] entry = (byte[])entries.elementAt(i);
            if (sameBytes(entry, anEntry)) {
                return i;
            }
        }

        return -1;
    }

    private boolean sameBytes(byte[] a, byte[] b) {
        if (a.length != b.length) {
            return false;
        } else {
            int length = a.length;
            for (int i = 0; i < length; ++i) {
                if (a[i] != b[i])
                    return false;
            }
            return true;
        }
    }
}
