/*
 * Persists an AttributeStore owner's attributes as name, separator and value pairs in a file under
 * Settings.rootPath. save rewrites the whole file from the owner's attribute names. loadFile reads
 * either text lines through parseStream or DataInputStream UTF records through readLines and
 * parseLine, and loadResource reads UTF records from a jar resource. Loaded pairs go to
 * owner.setAttribute, skipping empty names or values, and any failure ends loading without an
 * error.
 */
package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;

public final class PropertyStore {

	private String separator;

	private AttributeStore owner;

	/**
	 * Relative to Settings.rootPath, except that loadFile uses it unchanged when it starts with
	 * "file:", and loadResource treats it as a resource path.
	 */
	public String fileName;

	/**
	 * Byte length of the last file loaded; it keeps its old value when the file is missing.
	 */
	private int size;

	public PropertyStore(String fileName, String separator, AttributeStore owner){
		this.owner = owner;
		this.separator = separator;
		this.fileName = fileName;
	}

	public final long getSize(){
		return this.size;
	}

	/**
	 * Writes all attributes of the owner to the file, one name/value pair per line
	 */
	public final void save(){
		FileConnection connection = null;
		boolean exists;
		OutputStream outputStream = null; 
		try{
			// Unlike loadFile, save always prefixes rootPath.
			connection = (FileConnection)Connector.open(Settings.rootPath + fileName);
			exists = connection.exists();
			if(exists){
				// The old file is deleted and recreated, so no old content can remain past the new
				// end.
				connection.delete();
				exists = false;
			}
			if(!exists){
				connection.create();
			}
			/* Open the output stream */
			outputStream = connection.openOutputStream();
			if(outputStream != null){
				Enumeration names = owner.attributeNames();
				while(names.hasMoreElements()){
					String currentName = (String)names.nextElement();
					String value = owner.getAttribute(currentName);
					if(value != null){
						// Example with separator "=": name "max:sound" and value "true" are
						// written as "max:sound=true\n", using the platform default encoding.
						outputStream.write((currentName + separator + value + "\n").getBytes());
					}
				}
			}
		}catch(Exception e){ e.printStackTrace();}
		try{
			if(outputStream != null)
				outputStream.close();
		}catch(IOException e){/* Do not handle */}
		try{
			if(connection != null)
				connection.close();
		}catch(IOException e){/* Do not handle */}  
	}

	public final void load(){
		loadFile(false);
	}

	public final void loadBinary(){
		loadFile(true);
	}

	/**
	 * Loads the attributes from the file, either as text lines or,
	 * when binary is true, as UTF records
	 */
	public final void loadFile(boolean binary){
		FileConnection connection = null;
		InputStream inputStream = null;
		DataInputStream dataInputStream = null;
		try{
			String path =  Settings.rootPath + fileName; 
			if(fileName.startsWith("file:")){
				path = fileName;
			}
			/* Connect to the file in the file system */
			connection = (FileConnection)Connector.open(path);
			// A missing file leaves the owner unchanged.
			if(!connection.exists()){
				connection.close();
				return;
			}
			this.size = (int)connection.fileSize();
			inputStream = connection.openInputStream();
			if(!binary){
				// Text mode needs the byte count to size its read buffer.
				parseStream(inputStream, this.size);
			}else{
				dataInputStream = new DataInputStream(inputStream);
				readLines(dataInputStream);
			}
		}catch(Throwable t){
			return;
		}finally{
			/* Close the individual stream */
			if(dataInputStream != null){
				try{
					dataInputStream.close();
				}catch(IOException e){}
			}else if(inputStream != null){
				try{
					inputStream.close();
				}catch(IOException e){}
			}
			/* Close the general connection with the file */
			if(connection != null){
				try{
					connection.close();
				}catch(IOException e){}
			}
		}
	}

	private void parseStream(InputStream stream, int length)
		throws IOException{
		if(stream == null){
			return;
		}
		int count;
		// The buffer holds the whole file, so the file size sets memory use.
		byte[] buffer = new byte[length];
		int totalLength = length;
		int readTotal = 0;
		// Keeps reading until the buffer is full, since one read may return fewer bytes.
		while (readTotal != totalLength) {
			count = stream.read( buffer, readTotal, 
										totalLength - readTotal );
			readTotal += count;
		}

		if(readTotal != length){
			return;
		}
		// An empty file sets nothing.
		if(length > 0){
			// Decoded with the platform default character set
			String data = new String(buffer);
			int currentIndex = 0,
			separatorIndex = 0,
			newLineIndex = 0;
			String currentName = null;
			// Trace of "a=1\r\nb=2": the separator is found at 1, the newline at 4, the name is
			// "a" and the value "1" with the CR dropped. The next search starts at 5 and finds the
			// separator at 6 with no newline, so the line ends at 8 and gives name "b" and value
			// "2". The last search returns -1, which ends the loop.
			while(separatorIndex >= 0){
				currentIndex = separatorIndex;
				separatorIndex = data.indexOf(separator, newLineIndex + 1);
				newLineIndex = data.indexOf("\n", separatorIndex + 1);
				if(newLineIndex == -1){
					newLineIndex = data.length();
				}
				if(separatorIndex != -1){
					// The name runs from just after the previous newline, so a line without a
					// separator is skipped.
					currentName = data.substring(data.lastIndexOf('\n', separatorIndex) + 1, separatorIndex);
				}
				if(separatorIndex > 0){
					int crLength = 0;
					if(data.charAt(newLineIndex - 1) == '\r')
						crLength = 1;
					String value = data.substring(separatorIndex + 1, newLineIndex - crLength).trim();

					try{
						if((currentName.length() != 0) && 
							(value.length() != 0)){
							// Here only the value is trimmed; parseLine trims both sides.
							owner.setAttribute(currentName, value);
						}
					}catch(RuntimeException e){/* Do not handle */}
					/* Continue at the start of the next line */
					separatorIndex = newLineIndex + 1;
				}
			}
		}
	}

	/**
	 * Loads settings file from application jar file
	 */
	public final void loadResource(){
		try {
			// A missing resource gives null, and the read and close exceptions that follow end up
			// in the catch, so nothing is loaded.
			InputStream inputStream = getClass().getResourceAsStream(fileName);
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			readLines(dataInputStream);
			dataInputStream.close();
		} catch (Throwable e){
			return;
		}
	}

	private void readLines(DataInputStream dataInputStream) {
		boolean breakFlag = false;
		// Reads records until readUTF throws; end of data and a damaged record both simply stop
		// loading.
		while(!breakFlag){
			try{
				String line = dataInputStream.readUTF();
				parseLine(line);
			}catch (Exception e){
				breakFlag = true;
			}
		}
	}

	private void parseLine(String line){
		// Splits at the first separator only, so " a = b=c " gives name "a" and value "b=c".
		int index = line.indexOf(separator);
		if (index != -1) {
			String currentName = line.substring(0, index).trim();
			String value = line.substring(index + 1).trim();
			try{
				if((currentName.length() != 0) && 
				   (value.length() != 0)){
					this.owner.setAttribute(currentName, value);
				}
			}catch(RuntimeException e){/* Do not handle */}
		}
	}
}
