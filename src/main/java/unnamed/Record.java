package unnamed;

/**
 * A message received by SMS, as a plain data holder with public fields and no checks: its kind,
 * read status (1 new, 2 read), priority, action, texts and link, and the key it is stored under.
 */
public final class Record {
    public int kind;

    public int status;

    public int priority;

    public String label;

    public String link;

    public String title;

    public String text;

    public int action;

    public String key;
}
