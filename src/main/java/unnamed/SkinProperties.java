package unnamed;

import java.util.Hashtable;

/**
 * Skin resource holding typed entries and per-status alert pages. Both tables are created lazily.
 */
public final class SkinProperties extends ResourceEntry {
    public long expiryTime = 0;
    public boolean valid;
    private Hashtable values;
    private Hashtable alerts;
    public Document holder;

    /**
     * Negative once expiryTime has passed. With the default of 0 it is always negative.
     */
    public final long getRemainingTime() {
        long currentTimeMillis = System.currentTimeMillis();
        return this.expiryTime - currentTimeMillis;
    }

    public final boolean isExpired() {
        boolean z;
        if (getRemainingTime() < 0) {
            z = true;
        } else {
            z = false;
        }
        return z;
    }

    public final boolean hasValue(String key) {
        if (this.values != null) {
            return this.values.containsKey(key);
        }
        return false;
    }

    /**
     * Returns only the part before the first '|', with parameters expanded.
     */
    public final String getValue(String key) {
        if (this.values != null) {
            String str = (String) this.values.get(key);
            String value = str;
            if (str != null) {
                int indexOf = value.indexOf("|");
                int i = indexOf;
                if (indexOf > -1) {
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
        boolean z;
        if (this.values != null) {
            if ("true".equals(mode)) {
                z = true;
            } else {
                z = false;
            }
            String str = (String) this.values.get(key);
            String value = str;
            if (str == null) {
                return null;
            }
            int indexOf = value.indexOf("|");
            int i = indexOf;
            int indexOf2 = value.indexOf("|", indexOf + 1);
            int i2 = indexOf2;
            if (indexOf > -1) {
                if (z) {
                    // An empty true part yields null rather than "".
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

    /**
     * A null trueValue or falseValue keeps the stored variant, or "" when none exists. A null key
     * stores nothing.
     */
    public final Object putValue(String key, String type, String trueValue, String falseValue) {
        if (key != null) {
            if (this.values == null) {
                this.values = new Hashtable();
            }
            String str2 = trueValue;
            String str3 = falseValue;
            if (trueValue == null || falseValue == null) {
                if (trueValue == null) {
                    String variant = getVariant(key, "true");
                    str2 = variant;
                    if (variant == null) {
                        str2 = "";
                    }
                }
                if (falseValue == null) {
                    String variant2 = getVariant(key, "false");
                    str3 = variant2;
                    if (variant2 == null) {
                        str3 = "";
                    }
                }
            }
            StringBuffer callType = new StringBuffer().append(type).append("|").append(str2);
            callType.append("|").append(str3);
            return this.values.put(key, callType.toString());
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
