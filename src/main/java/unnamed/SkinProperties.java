/*
 * Cache entry holding an expiry time, typed values with true and false variants, and alert pages
 * keyed by status code. Values are stored as a single `type|trueValue|falseValue` string:
 * `getValue` returns the type part with parameters expanded, `getVariant` returns one of the other
 * two parts, and `putValue` builds the string, keeping earlier variants when new ones are missing.
 * Both tables are created on first write, so reads before any write return null or false.
 */
package unnamed;

import java.util.Hashtable;

public final class SkinProperties extends ResourceEntry {
    /**
     * With the default 0, `getRemainingTime` is negative and the entry reports expired until an
     * expiry time is set.
     */
    public long expiryTime = 0;
    public boolean valid;
    private Hashtable values;
    private Hashtable alerts;
    public Document holder;

    public final long getRemainingTime() {
        return this.expiryTime - System.currentTimeMillis();
    }

    public final boolean isExpired() {
        return getRemainingTime() < 0;
    }

    public final boolean hasValue(String key) {
        if (this.values != null) {
            return this.values.containsKey(key);
        }
        return false;
    }

    public final String getValue(String key) {
        if (this.values != null) {
            String value = (String) this.values.get(key);
            if (value != null) {
                // Only the text before the first `|` is returned, so `text|on|off` gives `text`
                // before expansion.
                int i = value.indexOf("|");
                if (i > -1) {
                    value = value.substring(0, i);
                }
                return MaxSettings.expandParameters(value, true);
            }
            return null;
        }
        return null;
    }

    // entries are stored as "type|trueValue|falseValue"
    public final String getVariant(String key, String mode) {
        if (this.values != null) {
            boolean wantTrue = "true".equals(mode);
            String value = (String) this.values.get(key);
            if (value == null) {
                return null;
            }
            int i = value.indexOf("|");
            // For `text|on|off`, `i` is 4 and `i2` is 7: mode `true` gives `on`, and any other
            // mode gives `off`. An empty part, or an entry with no `|`, gives null.
            int i2 = value.indexOf("|", i + 1);
            if (i > -1) {
                if (wantTrue) {
                    if (i + 1 < i2) {
                        return value.substring(i + 1, i2);
                    }
                    return null;
                } else if (i2 + 1 < value.length()) {
                    return value.substring(i2 + 1);
                } else {
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    public final Object putValue(String key, String type, String trueValue, String falseValue) {
        if (key != null) {
            if (this.values == null) {
                this.values = new Hashtable();
            }
            // A missing variant keeps the one already stored for the key, or becomes empty, so
            // updating the type alone leaves both variants in place. The previous entry string, or
            // null, is returned.
            if (trueValue == null || falseValue == null) {
                if (trueValue == null) {
                    trueValue = getVariant(key, "true");
                    if (trueValue == null) {
                        trueValue = "";
                    }
                }
                if (falseValue == null) {
                    falseValue = getVariant(key, "false");
                    if (falseValue == null) {
                        falseValue = "";
                    }
                }
            }
            StringBuffer entry = new StringBuffer().append(type).append("|").append(trueValue);
            entry.append("|").append(falseValue);
            return this.values.put(key, entry.toString());
        }
        return null;
    }

    public final Page getAlert(String statusCode) {
        if (this.alerts == null) {
            return null;
        }
        return (Page) this.alerts.get(statusCode);
    }

    public final void putAlert(String statusCode, Page page) {
        if (this.alerts == null) {
            this.alerts = new Hashtable();
        }
        this.alerts.put(statusCode, page);
    }
}
