/*
 * Holds a single int value as a BaseItem of kind 3.
 */
package unnamed;

public final class IntAttribute extends BaseItem {
	public int value;
	public IntAttribute() { kind = 3; }
	public IntAttribute( int value ) {
		kind = 3;
		this.value = value;
	}
}
