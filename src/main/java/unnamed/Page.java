package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A menu page descriptor.
 */
public final class Page {
    public SkinProperties owner;
    public String pageName;
    private String title;
    private boolean titleHasParameters;
    public int priority;
    public int sceneId;
    public boolean visited;
    public boolean hidden;
    public boolean locked;
    public BaseItem content;
    public Hashtable anchors;
    private Hashtable properties;
    public Vector items;
    public MenuItem customCommand;
    public MenuItem exitCommand;
    private MenuItem homeCommand;

    /**
     * Creates a new page.
     *
     * @param pageName page identifier
     * @param title page title
     * @param owner owning skin properties
     */
    public Page(String pageName, String title, SkinProperties owner) {
        this.pageName = pageName;
        this.setTitle(title);
        this.owner = owner;
        this.priority = 0;
        // New pages start with priority 0 and the speaking scene, 320.
        this.sceneId = 320;
    }

    /**
     * Creates a new page.
     *
     * @param pageName page identifier
     * @param owner owning skin properties
     */
    public Page(String pageName, SkinProperties owner) {
        this(pageName, (String)null, owner);
    }

    /**
     * Sets the raw page title.
     *
     * @param title title string
     */
    public final void setTitle(String title) {
        this.title = title;
        this.titleHasParameters = MaxSettings.hasParameter(this.title);
    }

    /**
     * Returns the page title, expanding parameters if needed.
     *
     * @return display title
     */
    public final String getTitle() {
        return this.titleHasParameters?MaxSettings.expandParameters(this.title, false):this.title;
    }

    /**
     * Builds a link pair pointing to this page.
     *
     * @return link target and URI
     */
    public final StringPair toLink() {
        StringPair link;
        // The target is the page name prefixed with "#", paired with the owner's name, so owner
        // must be a ResourceEntry.
        return link = new StringPair("#" + this.pageName, this.owner.name);
    }

    /**
     * Sets the page content from one or more text lines.
     *
     * @param lines content lines
     */
    public final void setContent(String[] lines) {
        if(lines != null) {
            // One line gives a single text item; several lines become a list; null clears content.
            if(lines.length == 1) {
                this.content = new TextValue(lines[0]);
            } else {
                ItemList list = new SkinDefaults();
                this.content = list;

                for(int i = 0; i < lines.length; ++i) {
                    list.add(new TextValue(lines[i]));
                }

            }
        } else {
            this.content = null;
        }
    }

    public final void setSingleContent(String line) {
        if(line != null) {
            this.content = new TextValue(line);
        } else {
            this.content = null;
        }

    }

    /**
     * Adds a menu item to this page.
     *
     * @param item item to add
     */
    public final void addItem(MenuItem item) {
        if(this.items == null) {
            this.items = new Vector();
        }

        // Sets the back-reference before adding so the item always knows its page.
        item.page = this;
        this.items.addElement(item);
    }

    public final void clearItems() {
        if(this.items != null) {
            this.items.removeAllElements();
        }

    }

    public final int countItems() {
        return this.items == null?0:this.items.size();
    }

    /**
     * Gets a menu item by index.
     *
     * @param index item index
     * @return the item, or null
     */
    public final MenuItem getItem(int index) {
        if(index >= 0 && this.items != null && index < this.items.size()) {
            MenuItem item;
            return item = (MenuItem)this.items.elementAt(index);
        } else {
            return null;
        }
    }

    /**
     * Finds a menu item by its name.
     *
     * @param name item name
     * @return the matching item, or null
     */
    public final MenuItem findItem(String name) {
        if(name != null && this.items != null) {
            Object found = null;

            for(int i = 0; i < this.items.size(); ++i) {
                MenuItem item = (MenuItem)this.items.elementAt(i);
                if(name.equals(item.getName())) {
                    return item;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns the home command for this page, creating one if absent.
     *
     * @return home menu item
     */
    public final MenuItem getHomeCommand() {
        // A custom command takes precedence; otherwise a home item is created once and reused.
        if(this.customCommand != null) {
            return this.customCommand;
        } else {
            if(this.homeCommand == null) {
                this.homeCommand = new MenuItem((byte)3, (String)null, new StringPair(MaxScreens.maxUri("home"), MaxScreens.getBaseUrl()));
            }

            return this.homeCommand;
        }
    }

    /**
     * Registers an anchor link on this page.
     *
     * @param link anchor link to register
     */
    public final void addAnchor(ActionLink link) {
        if(this.anchors == null) {
            this.anchors = new Hashtable();
        }

        link.target = this;
        // Anchors are keyed by action, so a second link with the same action replaces the first.
        this.anchors.put(link.action, link);
    }

    public final boolean hasExit() {
        return this.exitCommand != null;
    }

    public final boolean isNavigable() {
        return !this.owner.name.equals("http://max");
    }

    /**
     * Registers a named property for this page, applied by applyProperties.
     */
    public final Object putProperty(String key, String value) {
        // Null keys or values are ignored because Hashtable rejects nulls; returns the previous
        // value for the key.
        if(key != null && value != null) {
            if(this.properties == null) {
                this.properties = new Hashtable();
            }

            return this.properties.put(key, value);
        } else {
            return null;
        }
    }

    /**
     * Applies all registered properties to the settings.
     */
    public final void applyProperties() {
        if(this.properties != null && this.owner != null) {
            Enumeration keys = this.properties.keys();

            while(keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String value = (String)this.properties.get(key);
                // Only keys recognised as flags are applied; the value is expanded with the true
                // option before use.
                if(MaxSettings.isFlagSet(key)) {
                    if(value != null) {
                        value = MaxSettings.expandParameters(value, true);
                    }

                    MaxSettings.putValue(key, value, false);
                }
            }

        }
    }
}
