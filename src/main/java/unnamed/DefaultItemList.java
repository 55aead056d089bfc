/*
 * An ItemList whose kind field is set to 0 on construction.
 */
package unnamed;

public final class DefaultItemList extends ItemList {
	public DefaultItemList() {
		kind = 0;
	}
}
