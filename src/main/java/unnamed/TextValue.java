package unnamed;

/**
 * Simple value item that stores a string.
 */
public final class TextValue extends BaseItem {
    private String text;
    private boolean hasParameters;

    /**
     * Creates a new value item with the given text.
     *
     * @param text string value
     */
    public TextValue(String text) {
        // Marks this item as a plain text value.
        super.kind = 2;
        this.setText(text);
    }

    /**
     * Returns the displayed text, expanding parameters if needed.
     *
     * @return display string
     */
    public final String getText() {
        // Parameters are expanded on every read, so the text follows later setting changes.
        return this.hasParameters?MaxSettings.expandParameters(this.text, false):this.text;
    }

    /**
     * Updates the stored string value.
     */
    public final void setText(String text) {
        // The flag is computed once on set so reads without parameters skip expansion.
        this.hasParameters = MaxSettings.hasParameter(text);
        this.text = text;
    }
}
