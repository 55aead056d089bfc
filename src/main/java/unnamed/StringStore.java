/*
 * Stores named attributes in a Hashtable. setAttribute accepts any object, but getAttribute casts
 * to String, so reading back a non-String value throws ClassCastException; null names or values
 * throw NullPointerException.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class StringStore implements AttributeStore {
    private Hashtable table;

    public StringStore () {
        this.table = new Hashtable();
    }

    public final void setAttribute(String name, Object value) {
        this.table.put(name, value);
    }

    public final String getAttribute(String name) {
        return (String)table.get(name);
    }

    public final Enumeration attributeNames() {
        return table.keys();
    }

    public final void clear() {
        table.clear();
    }
}
