package unnamed;

import java.util.Hashtable;

/**
 * Parsed application descriptor. Subclasses fill properties from content.
 */
public abstract class AppDescriptor {
    public Hashtable properties = new Hashtable();
    public String content;
    public byte[] rawBytes;
    public Page alert;
    public int counter;

    public abstract String[] getInfoLines(boolean withHeader);

    public abstract String[] getDetailLines();

    public abstract void parse() throws CodedException;

    /**
     * Only increments, with no upper bound or reset here.
     */
    public final void incrementCounter() {
        this.counter++;
    }

    /** Starts the count again; the properties stay for the install. */
    public final void reset() {
        this.counter = 0;
    }

    public final String getProperty(String key) {
        return (String) this.properties.get(key);
    }

    /** The size for the info lines; a missing or non-numeric size is shown as it stands. */
    protected final String getSizeText() {
        try {
            return FileStore.formatSize(Long.parseLong(getProperty("size")));
        } catch (NumberFormatException e) {
            return getProperty("size") == null ? "?" : getProperty("size");
        }
    }
}
