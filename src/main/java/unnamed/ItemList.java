/*
 * A BaseItem holding a child array that add grows by exactly one slot per call, copying the old
 * entries so that insertion order is kept.
 */
package unnamed;

public class ItemList extends BaseItem {
	public BaseItem[] items;

	public final void add(BaseItem item) {
		int length;
		if (this.items == null) {
			this.items = new BaseItem[1];
			this.items[0] = item;
		} else {
			BaseItem[] grown = new BaseItem[(length = this.items.length) + 1];
			System.arraycopy(this.items, 0, grown, 0, length);
			this.items = grown;
			this.items[length] = item;
		}
	}
}
