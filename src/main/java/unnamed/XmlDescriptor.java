/*
 * Reads an XML application descriptor from raw bytes. The constructor loads the bytes into a
 * MarkupTokenizer held in a static field, so every instance shares it. parse must then walk its
 * tokens. It stores the text under each tag in the inherited properties table, except text under
 * "type" tags, which is collected in order in typeNames. The info and detail lines are built from
 * those results.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class XmlDescriptor
        extends AppDescriptor {
    /**
     * Created by the first constructor call only; later instances load their bytes into this same
     * object.
     */
    private static MarkupTokenizer parser;
    private String currentKey;
    private String currentValue;
    private Vector typeNames;

    public XmlDescriptor(byte[] raw) throws CodedException {
        typeNames = new Vector();
        if (parser == null) parser = new MarkupTokenizer();
        load(raw);
    }

    public final String[] getDetailLines() {
        if (typeNames != null) {
            String[] types = new String[typeNames.size()];
            typeNames.copyInto(types);
            return types;
        }
        return null;
    }

    public final String[] getInfoLines(boolean withDirectives) {
        String desc = null;
        String[] info = null;
        String name = Settings.getLanguageString(93) + ": " + getProperty("name");
        String vendor = Settings.getLanguageString(94) + ": " + getProperty("vendor");
        String size = Settings.getLanguageString(95) + ": " + getSizeText();
        if (getProperty("description") != null)
            desc = Settings.getLanguageString(97) + ": " + getProperty("description");
        StringBuffer types = new StringBuffer(Settings.getLanguageString(96) + ": ");
        StringBuffer devices = new StringBuffer(Settings.getLanguageString(98) + ": ");

        String t;
        Enumeration en = typeNames.elements();
        while (en.hasMoreElements()) {
            t = (String) en.nextElement();
            // Each name is followed by two spaces, so "a" and "b" give "...: a  b  ".
            types.append(t + "  ");
        }

        // desc stays null without a description, so the last element may be null; the array has
        // six entries with directives, five without.
        if (withDirectives)
            info = new String[]{Settings.getLanguageString(31), name, vendor, size, types.toString(), desc};
        else
            info = new String[]{name, vendor, size, types.toString(), desc};
        return info;
    }

    private void load(byte[] raw) throws CodedException {
        try {
            parser.load(new ByteArrayInputStream(raw), raw.length);
        } catch (IOException e) {
            throw new CodedException(CodedException.UNKNOWN_FORMAT);
        }
    }

    public final void parse()
            throws CodedException {
        int token;
        int nesting = 0;
        try {

            do {
                token = parser.nextToken();
                if (token == 0)	// </foo>
                {
                    nesting--;
                } else if (token == 1)	// <foo>
                {
                    // A close tag leaves currentKey unchanged, so text after it is stored under
                    // the previous opening tag's name.
                    currentKey = parser.tagName;
                    nesting++;
                } else if (token == 3)	// texte
                {
                    currentValue = new String(parser.text);
                    if ("type".equals(currentKey))	// parse une liste des types
                    {
                        typeNames.addElement(currentValue);
                    } else
                    {
                        properties.put(currentKey, currentValue);
                    }
                }
            }
            while (token != -1 && token != -2);   // -1 : fin, -2 : document corrompu
            // Unbalanced tags are rejected like a corrupt document; for example, two opens and one
            // close leave nesting at 1.
            if (token == -2 || nesting != 0)
                throw new CodedException(CodedException.INVALID_DATA, Settings.getLanguageString(48));
        }
        catch (Exception e) {
            // Any failure, including the one thrown just above, surfaces as INVALID_DATA with
            // message 48.
            throw new CodedException(CodedException.INVALID_DATA, Settings.getLanguageString(48));
        }
    }
}
