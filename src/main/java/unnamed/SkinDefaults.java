/*
 * Item list whose `kind` is set to 1.
 */
package unnamed;

public final class SkinDefaults extends ItemList {
    public SkinDefaults() {
        kind = 1;
    }
}
