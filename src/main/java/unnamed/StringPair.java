/*
 * Holds a text and a prefix; toString joins them prefix first, so text "a", prefix "b" gives "ba".
 */
package unnamed;

public final class 
StringPair {
    public String text;
    public String prefix;
    public StringPair(String text, String prefix) {
        this.text = text;
        this.prefix = prefix;
    }
    public final String toString() {
        return new StringBuffer().append(prefix).append(text).toString();
    }
}
