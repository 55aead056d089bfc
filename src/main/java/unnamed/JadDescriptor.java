/*
 * Parses a JAD descriptor of `Name: value` lines into the inherited property table and formats its
 * install details. The constructor only decodes the bytes. `parse` must run before `getInfoLines`,
 * because the name, vendor, version and size lines are read from the properties it fills.
 */
package unnamed;

/**
 * Descriptor built from JAD bytes, which are decoded as UTF-8.
 */
public final class JadDescriptor extends AppDescriptor {
    /**
     * Falls back to the platform default charset if UTF-8 is unsupported, and keeps the undecoded
     * bytes in `rawBytes`.
     */
    public JadDescriptor(byte[] data) {
        try {
            this.content = new String(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            this.content = new String(data);
        }
        this.rawBytes = data;
    }

    @Override
    public final String[] getInfoLines(boolean withHeader) {
        String name = new StringBuffer().append(Settings.getLanguageString(93)).append(": ").append(getProperty("MIDlet-Name")).toString();
        String vendor = new StringBuffer().append(Settings.getLanguageString(94)).append(": ").append(getProperty("MIDlet-Vendor")).toString();
        // parse maps MIDlet-Jar-Size to "size"
        String size = new StringBuffer().append(Settings.getLanguageString(95)).append(": ").append(getSizeText()).toString();
        // Language string 39 is a template whose parameter is filled with the MIDlet version.
        String version = Settings.fillParam(Settings.getLanguageString(39), getProperty("MIDlet-Version"));
        // The header adds language string 31 in front, giving five lines instead of four.
        if (withHeader) {
            return new String[]{Settings.getLanguageString(31), name, vendor, size, version};
        }
        return new String[]{name, vendor, size, version};
    }

    @Override
    public final String[] getDetailLines() {
        return null;
    }

    @Override
    public final void parse() throws CodedException {
        // `start` walks from one line to the next; each pass takes the text before the next colon
        // as the key, so a colon inside a value ends up in the following key.
        int start = 0;
        int length = this.content.length();
        int index;
        while ((index = this.content.indexOf(":", start)) != -1) {
            String key = this.content.substring(start, index).trim();
            // just past the colon, where the value starts; trim removes the space before it
            int end = index + 1;
            int valueStart = end;
            char c = this.content.charAt(end);
            // Scanning stops at CR, LF or control character 11, or at the end of the text. Because
            // `c` is read before `end` advances, `end` lands one past the terminator. For `Name:
            // Foo\n`, the substring is ` Foo\n` and trims to `Foo`.
            while (end < length && c != '\n' && c != '\r' && c != 11) {
                c = this.content.charAt(end);
                end++;
            }
            // Three JAD keys are stored under the names the rest of the code reads, for example
            // `MIDlet-Jar-Size` becomes `size`.
            if ("MIDlet-Install-Notify".equals(key)) {
                key = "installNotifyURI";
            } else if ("MIDlet-Jar-URL".equals(key)) {
                key = "objectURI";
            } else if ("MIDlet-Jar-Size".equals(key)) {
                key = "size";
            }
            String value = this.content.substring(valueStart, end).trim();
            // A key with an empty or whitespace-only value rejects the whole descriptor;
            // properties stored before it stay in the table.
            if (value.length() == 0) {
                throw new CodedException(CodedException.INVALID_DATA, Settings.getLanguageString(48));
            }
            this.properties.put(key, value);
            // The next key starts after the terminator. For CRLF endings, the leftover LF becomes
            // part of the next key and is removed by `trim`.
            start = end;
            if (end >= length) {
                break;
            }
        }
    }
}
