/*
 * Maps the element and attribute names of a markup format to single-byte codes, and enumerated
 * attribute values to small indexes and back. An encoder looks up codes with getTagCode and
 * getAttributeCode and turns an enumerated value into an index with findValueIndex. A decoder
 * turns that index back into text with getStringValue using the same tag and attribute pair, so
 * both directions depend on the order in which the constructor fills the vectors. The remaining
 * getters return fixed extensions, MIME types and constant bytes.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class FormatTables implements Skinnable {

    /**
     * As signed bytes these equal the codes of "state" (0xFF) and "variable" (0xF8); getIntValue
     * and hasTag recognise exactly these two values.
     */
    public static final byte[] HEADER_CODES = new byte[]{-1, -8};
    public Hashtable tagCodes = new Hashtable();
    public Hashtable attributeCodes = new Hashtable();
    /**
     * A value's position in its vector is its encoded index, so new entries must be appended at
     * the end to keep previously encoded indexes valid.
     */
    public Vector transitionTypes, triggerNames, layoutNames, variableTypes;

    public FormatTables() {
        /* tags */
        tagCodes.put("state", new Byte((byte) 0xFF));
        tagCodes.put("transition", new Byte((byte) 0xFE));
        tagCodes.put("action", new Byte((byte) 0xFD));
        tagCodes.put("param", new Byte((byte) 0xFC));
        tagCodes.put("result", new Byte((byte) 0xFB));
        tagCodes.put("variable", new Byte((byte) 0xF8));
        tagCodes.put("setvar", new Byte((byte) 0xF7));
        tagCodes.put("graphics", new Byte((byte) 0xFA));
        tagCodes.put("par", new Byte((byte) 0xEA));
        tagCodes.put("seq", new Byte((byte) 0xE9));
        tagCodes.put("simpletext", new Byte((byte) 0xF9));
        tagCodes.put("text", new Byte((byte) 0xE7));
        tagCodes.put("audio", new Byte((byte) 0xE6));
        tagCodes.put("img", new Byte((byte) 0xE5));
        tagCodes.put("video", new Byte((byte) 0xE4));
        tagCodes.put("progress", new Byte((byte) 0xE3));

        /* attributes */
        attributeCodes.put("id", new Byte((byte) 0x69));
        attributeCodes.put("label", new Byte((byte) 0x6C));
        attributeCodes.put("type", new Byte((byte) 0x79));
        attributeCodes.put("src", new Byte((byte) 0x63));
        attributeCodes.put("dest", new Byte((byte) 0x64));
        attributeCodes.put("key", new Byte((byte) 0x6B));
        attributeCodes.put("value", new Byte((byte) 0x76));
        attributeCodes.put("true", new Byte((byte) 0x75));
        attributeCodes.put("false", new Byte((byte) 0x66));
        attributeCodes.put("situation", new Byte((byte) 0x73));
        attributeCodes.put("trigger", new Byte((byte) 0x74));
        attributeCodes.put("layout", new Byte((byte) 0x6F));

        /* transition type values */
        transitionTypes = new Vector();
        // With this order "wait" encodes as 0, "password" as 7 and "uri" as 9.
        transitionTypes.addElement("wait");
        transitionTypes.addElement("trigger");
        transitionTypes.addElement("back");
        transitionTypes.addElement("sequence");
        transitionTypes.addElement("radio");
        transitionTypes.addElement("checkbox");
        transitionTypes.addElement("text");
        transitionTypes.addElement("password");
        transitionTypes.addElement("number");
        transitionTypes.addElement("uri");

        /* trigger values */
        triggerNames = new Vector();
        triggerNames.addElement("user");
        triggerNames.addElement("time");

        /* layout values */
        layoutNames = new Vector();
        layoutNames.addElement("media");
        layoutNames.addElement("character");

        /* variable type values */
        variableTypes = new Vector();
        variableTypes.addElement("boolean");
        variableTypes.addElement("string");
    }

    public final String getXmlExtension() {
        return ("xmadl");
    }

    public final String getBinaryExtension() {
        return ("bmadl");
    }

    public final String getXmlMimeType() {
        return ("application/vnd.siemens-mp.xmadl");
    }

    public final String getBinaryMimeType() {
        return ("application/vnd.siemens-mp.bmadl");
    }

    public final byte getTag() {
        return (1);
    }

    public final byte getType() {
        return (7);
    }

    public final byte getFlags() {
        return (6);
    }

    /**
     * Returns the header codes [-1, -8].
     */
    public final byte[] getBytes() {
        return HEADER_CODES;
    }

    /**
     * Returns 0 for an unknown name; 0 is not among the tag codes registered in the constructor,
     * so callers can read it as not found.
     */
    public final byte getTagCode(String tag) {
        byte result = 0;
        Byte b = (Byte) tagCodes.get(tag);

        if (b != null) {
            result = b.byteValue();
        }
        return result;
    }

    /**
     * Returns 0 for an unknown name, the same not-found convention as getTagCode; no attribute
     * code registered here is 0.
     */
    public final byte getAttributeCode(String attribute) {
        byte result = 0;
        Byte b = (Byte) attributeCodes.get(attribute);

        if (b != null) {
            result = b.byteValue();
        }
        return result;
    }

    /**
     * The signed constants are the table codes: -2 is "transition" (0xFE), -6 is "graphics"
     * (0xFA), -8 is "variable" (0xF8), 121 is "type" (0x79), 116 is "trigger" (0x74) and 111 is
     * "layout" (0x6F). So "password" as a transition type returns 7, an unlisted word returns -1,
     * and a pair with no vocabulary returns -2. The bytes become a String using the platform
     * default encoding.
     */
    public final byte findValueIndex(byte tag, byte attribute, byte[] valueIn) {
        Vector values = null;

        if (tag == -2 && attribute == 121) {
            values = transitionTypes;
        } else if (tag == -6 && attribute == 116) {
            values = triggerNames;
        } else if (tag == -6 && attribute == 111) {
            values = layoutNames;
        } else if (tag == -8 && attribute == 121) {
            values = variableTypes;
        } else {
            return -2;
        }
        int index = values.indexOf(new String(valueIn));
        return (byte) (index >= 0 ? index : -1);
    }

    /**
     * Selects the vocabulary exactly as findValueIndex does. A pair without a vocabulary returns
     * null, but an index outside the chosen vector makes elementAt throw
     * ArrayIndexOutOfBoundsException.
     */
    public final String getStringValue(byte tag, byte attribute, int codeValue) {
        Vector values = null;

        if (tag == -2 && attribute == 121) {
            values = transitionTypes;
        } else if (tag == -6 && attribute == 116) {
            values = triggerNames;
        } else if (tag == -6 && attribute == 111) {
            values = layoutNames;
        } else if (tag == -8 && attribute == 121) {
            values = variableTypes;
        } else {
            return null;
        }
        return (String) values.elementAt(codeValue);
    }

    /**
     * Returns the tag's position in HEADER_CODES, so -1 gives 0 and -8 gives 1; any other tag
     * gives -1.
     */
    public final int getIntValue(byte tag) {
        if (tag == -1) {
            return 0;
        } else if (tag == -8) {
            return 1;
        }
        return -1;
    }

    public final boolean hasTag(byte tagCode) {
        if (tagCode == -1 || tagCode == -8) {
            return true;
        }
        return false;
    }

    /**
     * True only when value is 'c', the same byte as the "src" attribute code 0x63, and the first
     * argument is the video (0xE4), audio (0xE6), text (0xE7) or img (0xE5) tag code. The progress
     * tag code 0xE3 is not included.
     */
    public final boolean matches(byte attribute, byte value) {
        if (value == 'c' && (attribute == (byte) 0xE4 || attribute == (byte) 0xE6 || attribute == (byte) 0xE7 || attribute == (byte) 0xE5)) {
            return true;
        }
        return false;
    }
}
