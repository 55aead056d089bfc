package unnamed;

/**
 * Script locator element.
 *
 */
public final class ScriptNode extends MediaPlayer {

    /**
     * Creates a new script element with the script name.
     *
     * @param name script source name
     */
    public ScriptNode(String name) {
        // The type is set after the super constructor, so it overrides any value set there.
        super(name);
        kind = 7;
    }
}
