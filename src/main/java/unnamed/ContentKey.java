/*
 * Joins a category and a name into one key string, for example "C|a|b" for category "a" and name
 * "b".
 */
package unnamed;

public final class ContentKey {
    private String category;
    private String name;

    public ContentKey(String category, String name) {
        this.category = category;
        this.name = name;
    }

    public final String toString() {
        return "C|" + category + "|"+ name;
    }

}
