/*
 * Decodes a binary document from a stream into a Document, then walks its page data token by
 * token. parse reads a two-byte dialect and version header, checks it against the code table,
 * reads a size header, then consumes in fixed order the resource index, attribute table, string
 * pool, per-page name tables, page data and embedded resources, dropping each raw block once
 * decoded. nextToken then steps cursor through pageData and leaves each decoded token in the
 * public fields, while the getters look up attributes, page names and resources in the Document
 * that parse stored.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class WbxmlReader {


    /**
     * Supplies the expected dialect and version, the number of page tables through its byte array,
     * and the lookups nextToken and the page getters use to resolve tokens.
     */
    private ResourceReader codeTable;
    private InputStream input;
    /**
     * Byte count that parse adds block sizes to and that each table reader overwrites with its own
     * final offset.
     */
    private int bytesRead;
    public Document document;
    /**
     * Token of the last element read by nextToken; readAttributeNames also leaves it at the last
     * page code, and nextToken passes it to the code table when resolving attribute and text
     * values.
     */
    public byte currentToken;
    public byte attributeToken;
    public String attributeValue;
    public String stringValue;
    /**
     * Takes the string reference only when the code table matches the current element and
     * attribute.
     */
    public int stringIndex;
    /**
     * Offset into pageData of the next byte nextToken decodes.
     */
    public int cursor;

    private int tokenType;
    private int stringRef;

    // dialect 1 from version 7 on stores table sizes as 4-byte values
    private boolean isWideFormat;


    /**
     * Kinds of token nextToken returns, with TYPE_DONE once the cursor reaches the end of the page
     * data.
     */
    public static final int TYPE_END=0;
    public static final int TYPE_TAG_CLOSE =1;
    public static final int TYPE_ATTRIBUTE =2;
    public static final int TYPE_TEXT =3;
    public static final int TYPE_FAIL =-2;
    public static final int TYPE_DONE =-1;


    /**
     * The reader holds no document until parse runs.
     */
    public WbxmlReader(ResourceReader codeTable) {
        this.codeTable = codeTable;
    }


    public final Document parse(InputStream input)
            throws CodedException {
        this.input = input;
        bytesRead = 0;

        Document document;


        byte[] buffer;
        int tableSizesSize;
        int charSetTablesCount;
        try {
            // One page-size slot is expected per entry of the code table's byte array, which sizes
            // the header read below.
            charSetTablesCount = codeTable.getBytes().length;
            buffer = new byte[2];
            tableSizesSize = 0;
            if ((tableSizesSize = readFully(buffer)) != buffer.length) {
                throw new CodedException(280);
            }

            this.document = new Document(buffer[0], buffer[1], codeTable.getBytes());
            document = this.document;

            byte tag=document.dialect;
            byte flags=document.version;
            isWideFormat=tag==1&&flags>=7;

            if (document.dialect != codeTable.getTag()) {
                throw new CodedException(CodedException.UNSUPPORTED_VERSION, new StringBuffer().append("Dialect: ").append(document.dialect).toString());
            }
            // The version passes when it equals getType() or is at least getFlags(); with type 5
            // and flags 3, version 4 passes and version 2 is rejected.
            if ((document.version != codeTable.getType()) && (document.version < codeTable.getFlags())) {
                throw new CodedException(CodedException.UNSUPPORTED_VERSION, new StringBuffer().append("Version: ").append(document.version).toString());
            }



            // Size header layout: attribute table size, string table size, one 2-byte size per
            // page table, page data size and a 2-byte resource count; sizes take 4 bytes in wide
            // format and 2 otherwise, so with 3 pages the header is 14 or 20 bytes.
            int pageSizesSize;
            if (isWideFormat) {
                pageSizesSize = 14 + (2 * charSetTablesCount);
            } else {
                pageSizesSize = 8 + (2 * charSetTablesCount);
            }

            buffer = new byte[pageSizesSize];

            // Only a header shorter than 2 bytes is rejected here; a partly filled buffer leaves
            // zeros in the fields that follow.
            if (readFully(buffer) < 2) {
                throw new CodedException(280);
            }
            bytesRead += buffer.length;
            pageSizesSize = 0;

            if (isWideFormat) {
                document.attributeTableSize = readUInt32(buffer, pageSizesSize);
                pageSizesSize += 4;
                document.stringTableSize = readUInt32(buffer, pageSizesSize);
                pageSizesSize += 4;
            } else {
                document.attributeTableSize = readUInt16(buffer, pageSizesSize);
                pageSizesSize += 2;
                document.stringTableSize = readUInt16(buffer, pageSizesSize);
                pageSizesSize += 2;
            }


            // Page table sizes are summed so that all name tables are read later as one block.
            document.attributeNamesSize = 0;
            for (int i = 0; i < charSetTablesCount; i++) {
                int pageSizesCount = readUInt16(buffer, pageSizesSize);
                if (pageSizesSize < buffer.length - 3) {
                    pageSizesSize += 2;
                }
                document.pageSizes[i] = pageSizesCount;
                document.attributeNamesSize += pageSizesCount;
            }

            int byteArrayBytes;
            if (isWideFormat) {
                document.dataSize = readUInt32(buffer, pageSizesSize);
                pageSizesSize += 4;
            } else {
                document.dataSize = readUInt16(buffer, pageSizesSize);
                pageSizesSize += 2;
            }

            // Each resource index entry is an id and a size, 4 bytes narrow or 6 wide; the size
            // stays an Integer in contentTable until readPageData replaces it with the bytes.
            int tableCount = readUInt16(buffer, pageSizesSize);
            if (tableCount > 0) {
                document.contentKeys = new Vector();
                document.contentTable = new Hashtable();
                document.textTable = new Hashtable();

                if (isWideFormat) {
                    buffer = new byte[tableCount * 6];
                } else {
                    buffer = new byte[tableCount * 4];
                }

                if (readFully(buffer) != buffer.length) {
                    throw new CodedException(CodedException.FILE_NOT_FOUND);
                }
                tableSizesSize = 0;

                for (int i = 0; i < tableCount; i++) {
                    int contentId = readUInt16(buffer, tableSizesSize);
                    tableSizesSize += 2;

                    if (isWideFormat) {
                        byteArrayBytes = readUInt32(buffer, tableSizesSize);
                        tableSizesSize += 4;
                    } else {
                        byteArrayBytes = readUInt16(buffer, tableSizesSize);
                        tableSizesSize += 2;
                    }

                    Integer key = new Integer(contentId);
                    document.contentKeys.addElement(key);
                    document.contentTable.put(key, new Integer(byteArrayBytes));
                    bytesRead += 4;
                }
            }

            // The blocks follow in this fixed stream order, and a table size of zero or less skips
            // its block without reading.
            if (document.attributeTableSize > 0) {
                document.attributeData = readBlock(document.attributeTableSize);
                readAttributeTable(document);
                bytesRead += document.attributeTableSize;
                document.attributeData = null;
            }

            if (document.stringTableSize > 0) {
                document.stringData = readBlock(document.stringTableSize);
                readStringTable(document);
                bytesRead += document.stringTableSize;
                document.stringData = null;
            }

            if (document.attributeNamesSize > 0) {
                document.namesData = readBlock(document.attributeNamesSize);
                readAttributeNames(document);
                bytesRead += document.attributeNamesSize;
                document.namesData = null;
            }

            // Page data is read even at size zero, and the embedded resources come straight after
            // it in the stream.
            document.pageData = readBlock(document.dataSize);
            bytesRead += document.dataSize;
            readPageData(document);
            return document;
        } catch (IOException ioe) {
            throw new CodedException(CodedException.FILE_NOT_FOUND);
        } catch (ArrayIndexOutOfBoundsException wexp) {
            throw new CodedException(CodedException.INVALID_DATA);
        }
    }


    /**
     * Decodes the attribute block as pairs of 2-byte length-prefixed entries, the first becoming a
     * String key and the second kept as raw bytes in document.attributes; a repeated key replaces
     * the earlier value.
     */
    private void readAttributeTable(Document document)
            throws CodedException {
        if (document.attributeData == null) {
            throw new CodedException(CodedException.INVALID_DATA);
        }
        int length = 0;
        int index = 0;
        // Loops while at least 4 bytes remain, room for the two length prefixes of another pair.
        while (index < document.attributeTableSize - 3) {
            byte[] bytes = null;
            length = readUInt16(document.attributeData, index);
            index += 2;
            bytes = new byte[length];
            copyBytes(document.attributeData, index, bytes);
            index += bytes.length;
            // Names are decoded with the platform default charset.
            String attributeName = new String(bytes);
            length = readUInt16(document.attributeData, index);
            index += 2;
            bytes = new byte[length];
            copyBytes(document.attributeData, index, bytes);
            index += bytes.length;
            document.attributes.put(attributeName, bytes);
        }
        bytesRead = index;
    }


    /**
     * Splits the string block into 2-byte length-prefixed byte entries and hands each to the pool
     * through addIfAbsent; page tokens and resource names later reach them through entryAt.
     */
    private void readStringTable(Document document)
            throws CodedException {
        if (document.stringData == null) {
            throw new CodedException(CodedException.INVALID_DATA);
        }
        int index = 0;
        int length = 0;
        // Stops once fewer than 2 bytes remain, so a single trailing byte is ignored; a zero
        // length yields an empty entry.
        while (index + 2 <= document.stringTableSize) {
            length = readUInt16(document.stringData, index);
            index += 2;
            byte[] string = new byte[length];
            copyBytes(document.stringData, index, string);
            index += string.length;
            document.strings.addIfAbsent(string);
        }
        bytesRead = index;
    }


    /**
     * Decodes each page's name table from namesData, which holds them back to back in page order:
     * a length-prefixed page name stored in pageNames, then entries of a length-prefixed name and
     * a 2-byte value, put as Integers into that page's pageAttributes table.
     */
    private void readAttributeNames(Document document)
            throws CodedException {
        if (document.namesData == null) {
            throw new CodedException(CodedException.INVALID_DATA);
        }

        int value;
        int index = 0;
        int numberOfPages = 0;
        int j = 0;

        if (document.pageCodes != null) {
            numberOfPages = document.pageCodes.length;
        }
        if (numberOfPages > 0) {
            for (int i = 0; i < numberOfPages; i++) {
                // j marks where this page starts, so the entry loop stops once the bytes consumed,
                // page name included, reach the page size; size 9 fits a 2-character name (4
                // bytes) and one 1-character entry (2 + 1 + 2 bytes).
                j = index;
                currentToken = document.pageCodes[i];
                int size = document.pageSizes[i];
                Hashtable attributes = document.pageAttributes[i];
                // A page of size zero consumes nothing and leaves its pageNames slot untouched.
                if (size > 0) {

                    value = readUInt16(document.namesData, index);
                    index += 2;
                    byte[] nameBytes = new byte[value];
                    copyBytes(document.namesData, index, nameBytes);
                    index += nameBytes.length;
                    String name = new String(nameBytes);
                    document.pageNames[i] = name;
                    while (index - j < size) {

                        value = readUInt16(document.namesData, index);
                        index += 2;
                        nameBytes = new byte[value];
                        copyBytes(document.namesData, index, nameBytes);
                        index += nameBytes.length;
                        String entryName = new String(nameBytes);
                        value = readUInt16(document.namesData, index);
                        index += 2;
                        attributes.put(entryName, new Integer(value));
                    }
                    bytesRead = index;
                }
            }
        }
    }


    /**
     * Reads the embedded resources after the page data, in the order their ids appeared in the
     * index. Each starts with a 2-byte string-pool index naming it, stored in textTable, followed
     * by size minus 2 content bytes that replace the size in contentTable; a recorded size of 10
     * gives the name index and 8 content bytes, and a size below 2 makes the length negative,
     * which readBlock rejects.
     */
    private void readPageData(Document document)
            throws CodedException {
        if (document.contentKeys != null) {
            Enumeration keys = document.contentKeys.elements();
            byte[] buff = new byte[2];
            while (keys.hasMoreElements()) {
                Integer id = (Integer) keys.nextElement();
                Integer offset = null;
                if ((offset = (Integer) document.contentTable.get(id)) != null) {
                    int length = offset.intValue() - 2;
                    try {
                        buff = readBlock(buff.length);
                        int index = readUInt16(buff, 0);
                        byte[] bytes = document.strings.entryAt(index);
                        document.textTable.put(id, new String(bytes));
                        byte[] content = readBlock(length);
                        document.contentTable.put(id, content);
                    } catch (IOException wexp) {
                        throw new CodedException(CodedException.INVALID_DATA);
                    }
                }
            }
        }
    }


    /**
     * Returns the resource bytes readPageData stored for this id, or null when the id is not in
     * the index.
     */
    public final byte[] getPageContent(int token) {
        // A document without embedded resources has no table.
        return document.contentTable == null ? null : (byte[]) document.contentTable.get(new Integer(token));
    }


    public final String getPageText(int token) {
        Object name = document.textTable == null ? null : document.textTable.get(new Integer(token));
        // A compiled document keeps the string-pool index of the name, a read one the name.
        return name instanceof Integer ? new String(document.strings.entryAt(((Integer) name).intValue())) : (String) name;
    }


    /**
     * Reads the expires attribute as decimal text; a missing attribute gives 0 and unparseable
     * text raises code 300 carrying that text.
     */
    public final long getExpires()
            throws CodedException {
        String value = null;
        byte[] bytes = (byte[]) document.attributes.get("expires");
        if (bytes != null) {
            value = new String(bytes);

        } else {
            value = (new Long(0)).toString();
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException wexp) {
            throw new CodedException(300, value);
        }
    }

    /**
     * Maps an element token to its page through the code table and returns that page's
     * name-to-value table, or null when the code table does not know the token.
     */
    public final Hashtable getAttributeValues(byte tag) {

        if (codeTable.hasTag(tag)) {
            return document.pageAttributes[codeTable.getIntValue(tag)];
        } else {
            return null;
        }
    }


    /**
     * Returns the page name stored by readAttributeNames for the token's page, or null when the
     * code table does not know the token.
     */
    public final String getAttributeName(byte token) {

        if (codeTable.hasTag(token)) {
            return document.pageNames[codeTable.getIntValue(token)];
        } else {
            return null;
        }
    }


    /**
     * Decodes one token at cursor and moves past it: a negative byte is an element token of 1
     * byte, 47 gives TYPE_END, a positive byte is an attribute token followed by a 2-byte
     * little-endian string reference, and 0 starts text with the same reference; bytes 5, 2, 0
     * give TYPE_ATTRIBUTE with attributeToken 5 and stringRef 2, cursor 3 further on.
     */
    public final int nextToken()
            throws CodedException {
        try {
            // Decoding ends when cursor reaches dataSize - 1, so the last byte of page data is not
            // read as a token.
            if (cursor >= document.dataSize - 1) {
                tokenType = TYPE_DONE;
                return tokenType;

            } else if (document.pageData[cursor] < 0) {
                tokenType = TYPE_TAG_CLOSE;
                currentToken = document.pageData[cursor];
                stringIndex = -1; // an element whose resource was dropped has none
                cursor++;
                return tokenType;

            }else if (document.pageData[cursor] == 47) {
                tokenType = TYPE_END;
                currentToken = 47;
                cursor++;
                return tokenType;

            } else if (document.pageData[cursor] > 0) {
                tokenType = TYPE_ATTRIBUTE;
                attributeToken = document.pageData[cursor];
                cursor++;
                stringRef = readUInt16(document.pageData, cursor);
                cursor += 2;

                // The code table resolves the value from element, attribute and reference first;
                // the string pool is only the fallback.
                attributeValue = codeTable.getStringValue(currentToken, attributeToken, stringRef);

                if (codeTable.matches(currentToken, attributeToken)) {
                    stringIndex = stringRef;
                }

                if (attributeValue == null) {
                    // Charset names are tried in turn with platform default decoding as the last
                    // resort; any other failure here also falls back to default decoding.
                    try {
                            attributeValue = new String(document.strings.entryAt(stringRef), "UTF_8");
                    } catch (UnsupportedEncodingException ex) {
                        try {
                            attributeValue = new String(document.strings.entryAt(stringRef), "UTF-8");
                        } catch (Exception e) {
                            attributeValue = new String(document.strings.entryAt(stringRef));
                        }
                    } catch (Exception e) {
                        attributeValue = new String(document.strings.entryAt(stringRef));
                    }
                }
                if (attributeValue == null) {
                    throw new CodedException(CodedException.UNKNOWN_NAME, Integer.toString(stringRef));
                }
                return tokenType;

            } else if (document.pageData[cursor] == 0) {
                // Text asks the code table with the attributeToken of the last attribute seen,
                // then falls through to the final return.
                tokenType = TYPE_TEXT;
                cursor++;
                stringRef = readUInt16(document.pageData, cursor);
                cursor += 2;
                stringValue = codeTable.getStringValue(currentToken, attributeToken, stringRef);
                if (codeTable.matches(currentToken, attributeToken)) {
                    stringIndex = stringRef;
                }
                if (stringValue == null) {
                    stringValue = new String(document.strings.entryAt(stringRef));

                }
                if (stringValue == null) {
                    throw new CodedException(CodedException.UNKNOWN_NAME, Integer.toString(stringRef));

                }
            } else {
                tokenType = TYPE_FAIL;
                cursor++;
                return tokenType;
            }
        } catch (ArrayIndexOutOfBoundsException wexp) {
            throw new CodedException(CodedException.INVALID_DATA);
        }
        return tokenType;
    }


    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234 (4660), each byte first brought into 0..255.
     */
    private int readUInt16(byte[] buffer, int offset) {
        int low = 0;
        if ((low = buffer[offset]) < 0) {
            low += 256;
        }
        offset++;
        int ret = 0;
        if ((ret = buffer[offset]) < 0) {
            ret += 256;
        }
        ret = low+ret*256;

        return ret;
    }

    /**
     * Big-endian, unlike readUInt16: bytes 0, 0, 1, 0 give 256; a first byte of 0x80 or more gives
     * a negative int, which readBlock rejects for the data size and parse's size checks skip for
     * the two tables.
     */
    private int readUInt32(byte[] buffer, int offset) {
        int[] values = new int[4];
        int val = 0;
        int i = 0;
        while (i < 4) {
            values[i] = (buffer[offset] & 255);
            val = (val << 8) | values[i];
            i++;
            offset++;
        }
        return val;
    }


    /** Reads until the buffer is full or the stream ends, and returns the number of bytes read. */
    private int readFully(byte[] buffer) throws IOException {
        int read = 0;
        // A read returning 0 also ends the loop, so the count can fall short before end of stream.
        for (int n; read < buffer.length && (n = input.read(buffer, read, buffer.length - read)) > 0; read += n) {
        }
        return read;
    }

    /**
     * Returns exactly size bytes, throws INVALID_DATA on a negative size or an early end of
     * stream, and returns an empty array for size 0.
     */
    private byte[] readBlock(int size) throws IOException, CodedException {
        if (size < 0) {
            throw new CodedException(CodedException.INVALID_DATA);
        }
        // Buffers start at most 8192 bytes, so a large declared size grows the output only as
        // bytes actually arrive.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
        byte[] chunk = new byte[Math.min(size, 8192)];
        int remaining = size;
        while (remaining > 0) {
            int n = input.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new CodedException(CodedException.INVALID_DATA);
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }


    /**
     * Copies exactly dest.length bytes from src starting at srcIndex; a range past the end of src
     * makes arraycopy throw.
     */
    private void copyBytes(byte[] src, int srcIndex, byte[] dest) {
        System.arraycopy(src, srcIndex, dest, 0, dest.length);
    }
}
