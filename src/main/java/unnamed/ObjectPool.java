/*
 * Keeps one lazily created pool of reusable ParsedEntry objects, seeded with five. Each obtain
 * helper hands out an entry with a kind code and its own fields set, and callers return entries
 * through recycle. The label, owner, url, pair and error fields are always overwritten, and any
 * not passed are set to null.
 */
package unnamed;

import java.util.Vector;

public final class ObjectPool {
	private static ObjectPool instance;
	
	private Vector pool = new Vector();
	
	private ParsedEntry current;
	
	private ObjectPool() {
		for ( byte i = 0; i < 5; i++ )
			pool.addElement( new ParsedEntry() );
	}	

	public final static ObjectPool getInstance() {
		if ( instance == null )
			instance = new ObjectPool();

		return instance; 
	} 

	public final ParsedEntry obtainLabel( final String label ) {
		ParsedEntry e = obtain( 20, label, null, null, null, null, null );
		return e;
	}
	public final ParsedEntry obtainTitle( final String label ) {
		ParsedEntry e = obtain( 56, label, null, null, null, null, null );
		return e;
	}
	public final ParsedEntry obtainWithCallback( final String label, final MenuItem cb ) {
		ParsedEntry e = obtain( 21, label, null, null, null, null, null );
		e.handler = cb;
		return e;
	}
	
	public final ParsedEntry obtainButton( final String label ) {
		ParsedEntry e = obtain( 10, label, null, null, null, null, null );
		return e;
	}

	public final ParsedEntry obtainTargeted( final StringPair label, final StringPair id ) {
		return obtain( 70, null, null, null, label, id, null );
	}

	public final ParsedEntry obtainAction( final Page page ) {
		return obtain( 31, null, page, null, null, null, null );
	}
	public final ParsedEntry obtainHint( final String label ) {
		return obtain( 33, label, null, null, null, null, null );
	}
	public final ParsedEntry obtainCaption( final String url ) {
		return obtain( 30, null, null, url, null, null, null );
	}
	public final ParsedEntry obtainError( final CodedException e ) {
		return obtain( 60, null, null, null, null, null, e );
	}

	public final ParsedEntry obtainKind( final int kind ) {
		return obtain( kind, null, null, null, null, null, null );
	}

	////////////////////////////////////////////////////////////////////////////////

	private ParsedEntry obtain(final int kind, final String label, final Page owner, final String url, final StringPair first, final StringPair second, final CodedException error) {
		// Once every entry is handed out, a new one is built and not kept; it joins the pool only
		// if it is later recycled.
		if ( pool.isEmpty() ) {
			ParsedEntry current = new ParsedEntry( kind, label, owner, url, first, second, error );
			return current;
		}

		// Reuses the entry recycled most recently. Fields that obtain does not set, such as
		// handler, keep their earlier values.
		current = (ParsedEntry) pool.lastElement();
		current.kind = kind;
		current.label = label;
		current.url = url;
		current.owner = owner;
		current.first = first;
		current.second = second;
		current.error = error;
		
		pool.removeElement(current);

		return current;
	} 

	/**
	 * The entry goes back to the end of the pool, so the next obtain hands it out first; callers
	 * must stop using it after this.
	 */
	public final void recycle( final ParsedEntry entry) {
		pool.addElement(entry);
	} 
} // class ObjectPool
