package unnamed;

public final class DefaultItemList extends ItemList {
	public DefaultItemList() {
		((BaseItem) this).kind = 0;
	}
}
