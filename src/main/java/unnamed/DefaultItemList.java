package unnamed;

public final class DefaultItemList extends ItemList {
	public DefaultItemList() {
		((BaseItem) this).type = 0;
	}
}
