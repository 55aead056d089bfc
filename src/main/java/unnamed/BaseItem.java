package unnamed;

/**
 * Base of the content items of a page. The kind code tells LayoutManager and ResourceLoader
 * what an item is: 0 parallel list, 1 sequential list, 2 text, 3 progress view, 4 image,
 * 5 audio, 6 video, 7 script.
 */
public abstract class BaseItem {
    /**
     * One of the codes 0 to 7 listed above.
     */
    public int kind;
}
