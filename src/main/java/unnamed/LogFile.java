/*
 * Appends newline-terminated text lines to a file under the configured root path. Creating an
 * instance deletes and recreates any existing file of that name, so each log starts empty. Every
 * write then goes through FileStore, and failures in either step are swallowed.
 */
package unnamed;

import com.siemens.mp.io.file.FileConnection;

import javax.microedition.io.Connector;

public final class LogFile {
   private String fileName;

   public LogFile(String fileName) {
      this.fileName = fileName;

      // an existing log file is emptied
      try {
         FileConnection connection;
         if ((connection = (FileConnection)Connector.open(Settings.rootPath + fileName)).exists()) {
            connection.delete();
            connection.create();
         }
         connection.close();
      } catch (Exception e) {
      }

   }

   public final void writeLine(String line) {
      this.writeLine(line, true);
   }

   public final void writeLine(String line, boolean append) {
      try {
         // The text is turned into bytes with the platform default encoding.
         byte[] data = (line + "\n").getBytes();
         FileStore.writeFile(this.fileName, data, append);
      } catch (Exception e) {
      }

   }
}
