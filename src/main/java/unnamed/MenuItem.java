package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A menu item.
 */
public final class MenuItem {

    /** Item type */
    public byte              type;

    /** Name (label) */
    private String           name;

    /** True if name contains parameters */
    private boolean          encoded;

    /** Item location */
    private StringPair       location;

    /** True if location contains parameters */
    private boolean          locationEncoded;

    /** Current status */
    public int               status;

    /** Actions that can be applied to the item */
    public Hashtable         actions;

    /** Settings key of a radio, checkbox or input item */
    public String            key;

    /** Value of a radio item, or the preset text of an input item */
    public String            value;

    /** Additional parameters. (should be String-String) */
    private Hashtable        params;

    /** Page of the item */
    public Page              page;

    /** True if it is registered */
    public boolean           registered;

    /**
     * Creates a new item with the given type, label and location.
     *
     * @param type item type
     * @param label label string
     * @param target target content
     */
    public MenuItem(byte type, String label, StringPair target) {
        // Delegates with no icon and no hint, so both stay null.
        this(type, label, target, null, null);
    }

    /**
     * Creates a new item with the given type, label and icon name.
     *
     * @param type item type
     * @param label label string
     * @param icon icon file name
     * @param hint hint text
     */
    public MenuItem(byte type, String label, String icon, String hint) {
        this(type, label, null, icon, hint);
    }

    /**
     * Creates a new item with the given type, label and location.
     *
     * @param type item type
     * @param label label string
     * @param target target content
     * @param icon icon file name
     * @param hint hint text
     */
    public MenuItem(byte type, String label, StringPair target, String icon, String hint) {
        this.type = type;
        setName(label);
        setLocation(target);
        // Every constructor path ends here, so each new item starts with status 1 after its name
        // and location are set.
        status = 1;
        this.key = icon;
        this.value = hint;
    }

    /**
     * Sets item label. Parameters are optional.
     *
     * @param label the item label
     */
    public final void setName(String label) {
        name = label;
        // The flag is computed once when the label is set, so getName pays for expansion only when
        // the label holds parameters.
        encoded = MaxSettings.hasParameter(name);
    }

    /**
     * Returns item label. Parameters are expanded.
     *
     * @return item label
     */
    public final String getName() {
        // Expansion runs on every call, so the result follows the current parameter values rather
        // than the values at set time.
        if (encoded)
            return MaxSettings.expandParameters(name, false);
        else
            return name;
    }

    /**
     * Sets item location. Parameters are optional.
     *
     * @param target the item location name.
     */
    public final void setLocation(StringPair target) {
        location = target;
        // A null location is allowed; the flag is cleared so getLocation returns null.
        if (location != null)
            locationEncoded = MaxSettings.hasParameter(location.text);
        else
            locationEncoded = false;
    }

    /**
     * Returns item location. Parameters (if any) are expanded.
     *
     * @return item location
     */
    public final StringPair getLocation() {
        // A new pair is built with the expanded text and the same prefix; the stored location
        // keeps its unexpanded text.
        if (locationEncoded)
            return new StringPair(MaxSettings.expandParameters(location.text, false), location.prefix);
        else
            return location;
    }

    /**
     * Adds a button for an action.
     *
     * @param link the link pointing action URL
     */
    public final void addAction(ActionLink link) {
    	String action;

        if (actions == null)
        	actions = new Hashtable();

        // The back reference is set before the link is stored.
        link.owner = this;
        action = link.action;
        // Keyed by the action string, so a second link with the same action replaces the first.
        actions.put(action, link);
        // Reflects only the most recently added action, not whether any earlier one was a download
        // action.
        registered = Installer.isDownloadAction(action);
    }

    /**
     * Removes all available actions from this menu item.
     */
    public final void clearActions() {
        // Leaves actions null rather than empty, so readers must test for null; registered keeps
        // its last value.
        actions = null;
    }

    /**
     * Resets a shared command, so that no label, target, action or parameter of a previous
     * screen survives. The type is kept.
     */
    public final void clear() {
        setName(null);
        setLocation(null);
        clearActions();
        params = null;
        registered = false;
    }

    /**
     * Returns textual description of the menu item.
     *
     * @return item hint
     */
    public final String getHint() {
        // Unlike the name, the hint has no cached flag and is expanded on every call.
        if (value != null)
            return MaxSettings.expandParameters(value, false);
        else
            return null;
    }

    /**
     * Returns additional parameter.
     *
     * @param name name of the parameter
     * @return parameter value
     */
    public final String getParam(String name) {
        if (params != null)
            return (String)params.get(name);
        else
            return null;
    }

    /**
     * Returns names of additional parameters.
     *
     * @return additional parameter names
     */
    public final Enumeration getParamNames() {
        // Returns null rather than an empty enumeration when no parameter was ever added.
        if (params != null)
            return params.keys();
        else
            return null;
    }

    /**
     * Adds an additional parameter to the menu item.
     *
     * @param name name of the parameter
     * @param value value of the parameter
     * @return previous value of the parameter
     */
    public final Object putParam(String name, String value) {
        // A null name or value is ignored and yields null, so the table never receives a null key
        // or value.
        if (name != null && value != null) {
            if (params == null)
            	params = new Hashtable();

            return params.put(name, value);
        }
        else
            return null;
    }

    /**
     * Checks if the item is of a media type (types 7 to 10).
     *
     * @return true if the item is a media item.
     */
    public final boolean isMedia() {
        if (type == 8 ||
            type == 7 || 
            type == 9 || 
            type == 10)
            return true;
        else
            return false;
    }

    /**
     * Checks if the item is of a stream type (types 5 and 6).
     *
     * @return true if the item is a stream item.
     */
    public final boolean isStream() {
        if (type == 5 ||
            type == 6)
            return true;
        else
            return false;
    }
}
