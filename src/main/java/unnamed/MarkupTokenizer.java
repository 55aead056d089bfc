package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class MarkupTokenizer {

	public String tagName;
	public String attrName;
	public byte[] attrValue;
	public byte[] text;

	///////////////////////////////////////////////////////////////////

	private byte[] data;
	private int length;
	private int position;
	private int valueStart;
	private int valueLength;
	private int textStart;
	private int textLength;
	private int tokenType;
	private boolean inComment;
	private char quoteChar;

	///////////////////////////////////////////////////////////////////

	public final void load( final InputStream data, final int length ) 
	throws IOException {
		this.data = new byte[length];
		// read() may return fewer bytes than asked for
		int read = 0;
		while ( read < length ) {
			int count = data.read( this.data, read, length - read );
			if ( count < 0 )
				break;
			read += count;
		}
		// length keeps the requested size even if the stream ended early; the unread tail stays
		// zero bytes.
		this.length = length;
		position = 0;
	}

	///////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * token types: -1 end of data, 0 close tag, 1 open tag, 2 attribute, 3 text, -2 unknown
	 */
	public final int nextToken() throws CodedException {
		// allow spaces in between. seek tags, special ones or words except spaces bw them
		while( position < length && ( data[ position ] != '<' && data[ position ] != '>' && data[ position ] != '/' && ( data[ position ] < 'a' || data[ position ] > 'z' ) && ( data[ position ] < 'A' || data[ position ] > 'Z' ) ) ) 
		{
			position++;
		} 
		if ( position >= length ) {
			tokenType = -1;
			return tokenType; // prevent reading on EOF
		} 

		// token decision starts here...
		// detect text : tag close > whitespaces < (tag open)
		if ( data[ position ] == '>' ) {
			position++;

			while( position < length && ( data[ position ] != '<' && ( data[ position ] & 0xff ) <= 0x20 ) ) {
				position++;
			}
			if ( position >= length ) {
				tokenType = -1;
				return tokenType; // prevent reading on EOF
			} 
			// Text is only recognised straight after '>', so words elsewhere are read as attribute
			// names.
			if ( data[ position ] != '<' ) {
				tokenType = 3;
				textLength = 0;
				textStart = position;
				while( position < length && data[ position ] != '<' ) { 
					textLength++; 
					position++; 
				}
				text = new byte[ textLength ];
				for ( int i = 0; i < textLength; i++ ) {
					text[ i ] = data[ i + textStart ]; 
				}
				// TODO TEXT may contain pure or entity references
				
				return tokenType;
			}
		}

		if ( data[ position ] == '<' ) {
			do {
				inComment = false;
				// detect comment : sgml-style comments <!-- --> 
				if ( position + 2 < length && data[ position + 1 ] == '!' && data[ position + 2 ] == '-' ) // comment start 
				{
					inComment = true;
					position += 4;
					// support comments containing tag-like content (<tag>)
					while( position < length && ( data[ position ] != '>' || data[ position - 1 ] != '-' || data[ position - 2 ] != '-' ) ) {
						position++;
					}
					// the comment's '>' ends it as a tag would, so text after it is read as text
					return nextToken();
				}
				
				// skip the <?xml ...?> declaration
				if ( position + 4 < length && data[ position + 1 ] == '?' && data[ position + 2 ] == 'x' && data[ position + 3 ] == 'm' && data[ position + 4 ] == 'l' ) {
					inComment = true;
					position += 4;
					// goto next tag beginning
					while( position < length && data[ position ] != '<' ) {
						position++;
					}
				}

				// skip <!D... declarations
				if( position + 2 < length && data[ position+1 ] == '!' && data[ position+2 ] == 'D'){
					inComment = true;
					position += 2;
					// goto next tag beginning
					while( position < length && data[ position ] != '<' ) {
						position++;
					}
					
				}
			} while( inComment );
			if ( position >= length ) {
				tokenType = -1;
				return tokenType; // a declaration ends the data
			}

			// token cursor is still at '<' pos
			position++;

			// A leading '/' makes this a close tag, type 0, and the name after it is still read
			// into tagName.
			if ( data[ position ] == '/' ) {
				tokenType = 0;
				position++;
			} else {
				tokenType = 1;
			}

			tagName =  "";
			// The name ends at space, '/', '>' or any control byte, and the cursor stays there for
			// the next call.
			while( data[ position ] != ' ' && data[ position ] != '/' && data[ position ] != '>' && data[ position ] > 0x20 )
			{
				tagName += ( (char) data[ position ] );
				position++;
			} // <tagName a=b /tagName> 

			return tokenType;
		} 

		// attribute : name="value" or name='value'
		if ( ( data[ position ] >= 'a' && data[ position ] <= 'z' ) || ( data[ position ] >= 'A' && data[ position ] <= 'Z' ) ) {
			tokenType = 2;
			attrName = "";
			// The name runs to '='; whitespace before it throws error 400, as does running past
			// the data end.
			while( data[ position ] != '=' ) {
				attrName += ( (char) data[ position ] );
				if ( data[ position ] <= 0x20 )
					throw new CodedException( 400 );
				position++;
			}
			position++;

			// Only quoted values are accepted; an unquoted value throws error 400.
			if ( data[ position ] == '"' ) {
				quoteChar = '"';
			} else {
				if ( data[ position ] != '\'' )
					throw new CodedException( 400 );
				quoteChar = '\'';
			}
			position++;

			valueLength = 0;
			valueStart = position;
			// No escape handling: the value ends at the first matching quote.
			while( data[ position ] != quoteChar ) {
				valueLength++;
				position++;
				if ( position >= length )
					throw new CodedException( 400 );
			}
			attrValue = new byte[ valueLength ];
			for ( int i = 0; i < valueLength; i++ ) {
				attrValue[ i ] = data[ i + valueStart ];
			}
			position++;

			return tokenType;
		}

		// empty tag end : />
		if ( data[ position ] == '/' ) {
			// "/>" is reported as a close tag with tagName left from the open tag.
			tokenType = 0;
			position++;
			if ( data[ position ] != '>' )
				throw new CodedException( 400 );
			return tokenType;
		}

		tokenType = -2;
		return tokenType;
	} // nextToken()
} // class MarkupTokenizer
