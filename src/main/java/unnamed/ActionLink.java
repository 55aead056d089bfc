/*
 * Keeps an action name and operation plus three tables that are created on first use: literal
 * params, values and fallbacks. Each getter expands settings placeholders with
 * MaxSettings.expandParameters. getValue, and getParam for the names "uri" and "src", then resolve
 * the text through a UrlResolver. That resolver is built from the owner name of the page returned
 * by getTarget. A resolution failure gives null, not an exception.
 */
package unnamed;

import java.util.Hashtable;

public final class ActionLink {
    public String action;
    public String operation;
	public MenuItem owner;
    public Page target;
	private Hashtable params;
	private Hashtable values;
	private Hashtable fallbacks;
	private UrlResolver resolver;

	public ActionLink(String action, String operation) {
		this.action = action;
		this.operation = operation;
    }

    /**
     * An explicit target wins over the owning item's page. With neither set this returns null, and
     * getValue or a "uri"/"src" getParam then throws NullPointerException on ".owner", which their
     * catch blocks do not cover.
     */
    public final Page getTarget() {
        if (this.target != null)
            return this.target;
        if (this.owner != null)
            return this.owner.page;
        return null;
    }

    public final void putParam(String name, String value) {
        if (this.params == null)
            this.params = new Hashtable();
        this.params.put(name, value);
    }

    public final void putValue(String name, String defaultProperty) {
        putValueWithFallback(name, defaultProperty, null);
    }

    /**
     * The name always goes into values, but into fallbacks only when defaultValue is non-null, so
     * names added through putValue have no fallback. Hashtable rejects null values, so a null
     * defaultProperty throws here.
     */
    public final void putValueWithFallback(String name, String defaultProperty, String defaultValue) {
        if (this.values == null)
            this.values = new Hashtable();
        if (this.fallbacks == null)
            this.fallbacks = new Hashtable();
        this.values.put(name, defaultProperty);
        if (defaultValue != null)
            this.fallbacks.put(name, defaultValue);
    }

    /**
     * A null name or a name never put gives null. Only "uri" and "src" are resolved; any other
     * param comes back expanded but unresolved.
     */
    public final String getParam(String name) {
        String result = null;
        if (name != null) {
            if (this.params != null && this.params.containsKey(name)) {
                String value = (String) this.params.get(name);
                value = MaxSettings.expandParameters(value, false);

                if (("uri".equals(name) || "src".equals(name))) {
                    try {
						// The resolver is rebuilt on every call, so a change of target or owner
						// takes effect on the next lookup.
						this.resolver = new UrlResolver(this.getTarget().owner.name);
                        result = this.resolver.resolve(value);
                    } catch (CodedException e) {
                        result = null;
                    }
                } else
                    result = value;
            } else
                result = null;
        } else
            result = null;
        return result;
    }

    public final String getValue(String name) {

        String result = null;

        if (this.values != null && this.values.containsKey(name)) {
            String value = (String) this.values.get(name);
            value = MaxSettings.expandParameters(value, false);
            try {
				this.resolver = new UrlResolver(this.getTarget().owner.name);
                result = this.resolver.resolve(value);
            } catch (CodedException e) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Fallbacks are expanded but never URL-resolved, unlike getValue.
     */
    public final String getFallback(String name) {
        String result = null;
        if (this.fallbacks != null && this.fallbacks.containsKey(name)) {
            String value = (String) this.fallbacks.get(name);
            result = MaxSettings.expandParameters(value, false);
        }
        return result;
    }
}
