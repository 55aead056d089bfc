/*
 * Plain holder for one parsed entry, with public fields and no logic: kind code, label, owning
 * page, url, two string pairs, a menu item handler and an optional error.
 */
package unnamed;

public final class ParsedEntry
{
    public int kind;
    public StringPair first;
    public StringPair second;
    public String label;
	public Page owner;
    public String url;
    public MenuItem handler;
    public CodedException error;
    
    public ParsedEntry ()
    {
    }
    
    /**
     * This constructor leaves handler null.
     */
    public ParsedEntry (final int kind, final String label, final Page owner, 
                 final String url, final StringPair first, final StringPair second,
                 final CodedException error)
    {
        this.kind = kind;
        this.label = label;
        this.owner = owner;
        this.url = url;
        this.first = first;
        this.second = second;
        this.error = error;
    }
}

/* end of file ParsedEntry.java */
