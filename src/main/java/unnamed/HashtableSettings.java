/*
 * Wraps a caller-supplied Hashtable as an AttributeStore: setAttribute removes the key when the
 * value's text is "delete" and stores the value otherwise, while both lookups return null.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class HashtableSettings implements AttributeStore {
    public Hashtable values;
    public HashtableSettings(Hashtable values) {
        this.values = values;
    }
    public final void setAttribute(String key, Object value) {
        if (value.toString().equals("delete")) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
    public final String getAttribute(String key) {
        return null;
    }
    public final Enumeration attributeNames() {
        return null;
    }
}
