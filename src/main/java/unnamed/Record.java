package unnamed;

/**
 * Plain data holder with public fields and no checks.
 */
public final class Record {
    public int kind;

    public int rank;

    public int count;

    public String label;

    public String link;

    public String title;

    public String text;

    public int flags;

    public String note;
}
