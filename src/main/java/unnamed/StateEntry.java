package unnamed;

/**
 * A MIME type's entry: the kind code that chooses its folder, whether it can be previewed, whether it is supported, and its file extension.
 */
public final class StateEntry {
    public byte kind;
    public boolean previewable;
    public boolean supported;
    public String extension;

    public StateEntry(byte kind, boolean previewable, boolean supported, String extension) {
        this.kind = kind;
        this.previewable = previewable;
        this.supported = supported;
        this.extension = extension;
    }
}
