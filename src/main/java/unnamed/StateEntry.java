package unnamed;

/**
 * Plain mutable record holding a kind code, two flags and a label.
 */
public final class StateEntry {
    public byte kind;
    public boolean flagged;
    public boolean locked;
    public String label;

    public StateEntry(byte kind, boolean flagged, boolean locked, String label) {
        this.kind = kind;
        this.flagged = flagged;
        this.locked = locked;
        this.label = label;
    }
}
