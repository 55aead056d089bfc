package unnamed;

/**
 * Base64 (RFC 2045 alphabet, "=" padding, no line breaks) for the Basic login header.
 */
public final class Base64Encoder {
    private static final String ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encode(String text) {
        byte[] data = text.getBytes();
        // Four characters for each started group of three bytes: 5 bytes give (5 + 2) / 3 * 4 = 8.
        StringBuffer out = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            // The 0xff mask keeps a negative byte from filling the higher bits with ones.
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) n |= (data[i + 1] & 0xff) << 8;
            if (i + 2 < data.length) n |= data[i + 2] & 0xff;
            out.append(ALPHABET.charAt((n >> 18) & 63));
            out.append(ALPHABET.charAt((n >> 12) & 63));
            // A last group of one byte ends in "==", and one of two bytes ends in "=".
            out.append(i + 1 < data.length ? ALPHABET.charAt((n >> 6) & 63) : '=');
            out.append(i + 2 < data.length ? ALPHABET.charAt(n & 63) : '=');
        }
        return out.toString();
    }
}
