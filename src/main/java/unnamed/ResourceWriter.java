package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Serializes a tokenized resource document to a stream.
 */
public final class ResourceWriter {


	/**
	 * Writes out a document object to a stream
	 * 
	 * @param doc - the document object to serialize
	 * @param sink - the stream to write to
	 * @return the total number of bytes written
	 * @throws CodedException if document length exceeds 65535 when version does not support it,
	 *   or on write errors
	 */
	public final int serialize(Document doc, OutputStream sink) throws CodedException {
		
		try {
			// start with zero bytes counted
			int written = 0;
			
			// write the document header and get bytes written
			boolean big = ((doc.dialect == 1) && (doc.version >= 7));
			// The order of sections is the layout that a reader expects, so it must not change.
			written += writeHeader(doc, sink, big);
			written += writeProperties(doc, sink);
	
			// write the block data
			int indexed = writeBlocks(doc, sink);		
			written += indexed;
	
			// write the string chunk (indexed text, attribute tables)
			int strings = writeStrings(doc, sink);
			written += strings;
	
			// write out the document data (tokens); an oversized pageData is refused before it
			// reaches the sink
			if (!big && doc.pageData.length > 0xffff) {
				throw new CodedException(290);
			}
			sink.write(doc.pageData);
			written += doc.pageData.length;
	
			// write out payload blocks
			if (doc.contentTable != null) {
				Enumeration en = doc.contentKeys.elements();
				byte[] header = new byte[2];
				while (en.hasMoreElements()) {
					Integer id = (Integer)en.nextElement();
					byte[] bdata = (byte[])doc.contentTable.get(id);
	
					// Each payload block is prefixed by its two-byte type; a missing data entry
					// aborts with 401.
					putShort(header, 0, ((Integer)doc.textTable.get(id)).intValue());
					if (bdata != null) {
						sink.write(header);
						written += header.length;
	
						sink.write(bdata);
						written += bdata.length;
					} else {
						throw new CodedException(401);
					}
				}
			}
	
			return written;
			
		} catch (IOException e) {
			throw new CodedException(401);
		}
	}
	
	/**
	 * Writes out the document header to the stream
	 * 
	 * @param doc - the document object being serialized
	 * @param sink - the stream to write to
	 * @param big - true if this is v1.7+ and uses different-sized lengths for
	 *   blocks, documents, and properties
	 * @return the number of bytes written to the stream
	 * @throws IOException 
	 */
	private int writeHeader(Document doc, OutputStream sink, boolean big) throws IOException {

		// calculate how much space we need
		int blocks = 0;
		byte[] header = null;
		if (doc.contentKeys != null) {
			blocks = doc.contentKeys.size();
		}
		int tables = doc.pageSizes == null ? 0 : doc.pageSizes.length;
		if (big) {
			// Example for big: 2 pageSizes entries and 1 block give 16+4+6=26 bytes: version 2, two
			// sizes 8, pageSizes 4, root 4, count 2, block entry 6.
			header = new byte[16 + (2 * tables) + (6 * blocks)];
		} else {
			header = new byte[10 + (2 * tables) + (4 * blocks)];
		}
		
		int pos = 0;
		
		// write version
		header[pos] = doc.dialect;
		pos++;
		header[pos] = doc.version;
		pos++;
		
		// write sizes
		if (big) {
			putInt(header, pos, doc.attributeTableSize);
			pos += 4;
			putInt(header, pos, doc.stringTableSize);
			pos += 4;
		} else {
			putShort(header, pos, doc.attributeTableSize);
			pos += 2;
			putShort(header, pos, doc.stringTableSize);
			pos += 2;
		}
		
		// write token table and sum up the string table size
		doc.attributeNamesSize = 0;
		if (doc.pageSizes != null) {
			int len = doc.pageSizes.length;
			for (int i = 0; i < len; i++) {
				doc.attributeNamesSize += doc.pageSizes[i];
				putShort(header, pos, doc.pageSizes[i]);
				pos += 2;
			}
		}
		
		// write root id
		if (big) {
			putInt(header, pos, doc.dataSize);
			pos += 4;
		} else {
			putShort(header, pos, doc.dataSize);
			pos += 2;
		}
		
		// write block table
		putShort(header, pos, blocks);
		pos += 2;
		if (blocks > 0) {	
			// add binary data sizes to counter
			for (int i = 0; i < blocks; i++) {
				Integer id = (Integer)doc.contentKeys.elementAt(i);
				byte[] data = (byte[])doc.contentTable.get(id);

				// Each entry length includes the two-byte type prefix written later in serialize.
				int total = 2 + data.length;
				putShort(header, pos, id.intValue());
				pos += 2;
				
				if (big) {
					putInt(header, pos, total);
					pos += 4;
				} else {
					putShort(header, pos, total);
					pos += 2;					
				}
			}
		}
		
		// write the header
		sink.write(header);
		return header.length;
	}
	

	/**
	 * Writes out the attributes table, if any.
	 * 
	 * @param doc - the document object being written
	 * @param sink - the stream to write to
	 * @return the number of bytes written, 0 for no attributes
	 * @throws IOException
	 */
	private int writeProperties(Document doc, OutputStream sink) throws IOException {
		// attributeTableSize must equal the encoded total (2+key+2+value for each entry) or the writes
		// overrun or leave trailing zeros.
		if (doc.attributeTableSize > 0) {
			doc.attributeData = new byte[doc.attributeTableSize];
			int pos = 0;
			Enumeration en = doc.attributes.keys();
			while (en.hasMoreElements()) {
				String key = (String)en.nextElement();
				byte[] keyBytes = key.getBytes();
				int klen = keyBytes.length;
				byte[] val = (byte[])doc.attributes.get(key);
				int vlen = val.length;
				
				putShort(doc.attributeData, pos, klen);
				pos += 2;
				putBytes(doc.attributeData, pos, keyBytes);
				pos += klen;
				putShort(doc.attributeData, pos, vlen);
				pos += 2;
				putBytes(doc.attributeData, pos, val);
				pos += vlen;				
			}
			sink.write(doc.attributeData);
			return doc.attributeData.length;
		} else {
			return 0;
		}
	}

	
	/**
	 * Writes out the block data to the stream and counts bytes written
	 * Binary data objects are prefixed with their size in a short (two
	 * bytes).
	 * 
	 * @param doc - the document object being written
	 * @param sink - the stream to write to
	 * @return the number of bytes written to the stream
	 * @throws IOException
	 */
	private int writeBlocks(Document doc, OutputStream sink) throws IOException {
		// stringTableSize must equal the sum of 2+length over strings; no check is made here.
		doc.stringData = new byte[doc.stringTableSize];
		int pos = 0;
		Enumeration en = doc.strings.elements();
		while (en.hasMoreElements()) {
			byte[] bdata = (byte[])en.nextElement();
			int blen = bdata.length;
			putShort(doc.stringData, pos, blen);
			pos += 2;
			putBytes(doc.stringData, pos, bdata);
			pos += blen;
		}
		sink.write(doc.stringData);
		return doc.stringData.length;
	}


	/**
	 * Writes out the string resource values and counts bytes written.
	 * Strings are not null-terminated.

	 * @param doc - the document object being written
	 * @param sink - the stream to write to
	 * @return the number of bytes written to the stream
	 * @throws IOException
	 */
	private int writeStrings(Document doc, OutputStream sink) throws IOException {
		int totalStrings = 0;
		if (doc.pageCodes != null) {
			totalStrings = doc.pageCodes.length;
		}
		
		doc.namesData = new byte[doc.attributeNamesSize];
		int pos = 0;
		
		if(totalStrings > 0) {

			String value = null;
			int len, i, slen = 0;
			for (i = 0; i < totalStrings; i++) {
				Hashtable attrs = null;
				len = 0;

				// check for text string index
				value = doc.pageNames[i];
				if (value != null) {
					byte[] vim = value.getBytes();
					slen = vim.length;

					// write shortsize and string data
					putShort(doc.namesData, pos, slen);
					pos += 2;
					putBytes(doc.namesData, pos, vim);
					pos += slen;
				}
				
				// check for attribute table
				attrs = doc.pageAttributes[i];
				if (attrs == null) {
					continue;
				}

				// write the attribute table entries
				Enumeration en = attrs.keys();
				while (en.hasMoreElements()) {
					String key = (String)en.nextElement();
					// The length is that of the key's bytes, as they are written.
					byte[] keyBytes = key.getBytes();
					len = keyBytes.length;
					Integer val = (Integer)attrs.get(key);

					// write keylen, key, and attr index
					putShort(doc.namesData, pos, len);
					pos += 2;
					putBytes(doc.namesData, pos, keyBytes);
					pos += len;
					putShort(doc.namesData, pos, val.intValue());
					pos += 2;
				}
			}
		}

		// write the string table
		sink.write(doc.namesData);
		return doc.namesData.length;
	}

	/**
	 * Writes a short value into a byte array starting at the specified
	 * array index
	 * 
	 * @param array - the array to write the bytes to
	 * @param index - the index of where to start
	 * @param value - the int value to write
	 */
	public final static void putShort(byte[] array, int index, int value) {
		// Little-endian and only the low 16 bits: 0x1234 is written as 34 12.
		array[index] = (byte)value;
		array[index+1] = (byte)(value >> 8);
	}
	
	/**
	 * Writes an int value into a byte array starting at the specified
	 * array index
	 * 
	 * @param array - the array to write the bytes to
	 * @param index - the index of where to start
	 * @param value - the int value to write
	 */
	public final static void putInt(byte[] array, int index, int value) {
		// Big-endian, unlike putShort: 0x01020304 is written as 01 02 03 04.
		array[index] = (byte)((value & 0xFF000000) >>> 24);
		array[index+1] = (byte)((value & 0x00FF0000) >>> 16);
		array[index+2] = (byte)((value & 0x0000FF00) >>> 8);
		array[index+3] = (byte)(value & 0x000000FF);
	}

	/**
	 * Copies the contents of the source byte array into the destination
	 * array starting at the specified index
	 * 
	 * @param array - the array to write the bytes to
	 * @param index - the index of where to start
	 * @param source - the byte array to copy from
	 */
	public final static void putBytes(byte[] array, int index, byte[] source) {
		System.arraycopy(source, 0, array, index, source.length);
	}
}
