package unnamed;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.util.zip.ZipEntry;
import com.siemens.mp.util.zip.ZipFile;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

/**
 * Portable SKIN archive.
 *
 */
public final class SkinArchive extends Avatar {

    /**
     * Colours are packed as 0xRRGGBB by parseScheme; any colour whose line is absent stays 0.
     */
    public int              backColor;
    public int              foreColor;
    public int              borderColor;
    public int              highlightColor;
    public int              selectionColor;
    public int              focusColor;
    public int              shadowColor;
    public int              dividerColor;

    /**
     * Set by loadImage from the background height.
     */
    public int              listHeight;

    /**
     * Creates the SKIN from the phone's default skin folder or from a skin archive.
     *
     * @param name skin file name. Uses the default skin if null.
     */
    public SkinArchive(String name) throws Exception, IOException, NumberFormatException {
        String     path;
        String     entryName;
        byte       bytes[];
        DataInputStream dataInputStream;
        ZipFile          zipFile;
        ZipEntry         zipEntry;
        Enumeration zipEntries;

        // Created before either branch, so getElement returns this scene whichever source is used.
        appearSequence = new Scene(300);

        if (name == null) {
            // default skin
            FileConnection folder = null;
            // The directory connection is closed in finally even when reading the image fails.
            try {
                // iterate available image asset files and pick one
                folder = (FileConnection)Connector.open("file:///2:/Default/");
                Enumeration listing = folder.list();
                boolean     loaded     = false;
                // Only the first entry whose name starts with the prefix is loaded; later matches
                // are ignored.
                while (!loaded && listing.hasMoreElements()) {
                    entryName = (String)listing.nextElement();
                    if (entryName.startsWith("SkinApplicationImage")) {
                        loaded = true;
                        // load selected image
                        path = "file:///2:/Default/" + entryName;
                        loadImage(FileStore.readFile(path));
                    }
                }
            } finally {
                if (folder != null) {
                    folder.close();
                }
            }
            // get colour scheme
            path = "file:///2:/Default/SkinScheme.col";
            // Read after the directory is closed; if no image matched, the width and height keep
            // their previous values.
            parseScheme(FileStore.readFile(path));

        } else {
            // custom skin

            // get app's archive file
            path = "file://0:/Skins/" + name + ".scs";
            // The skin name maps to an archive with the .scs extension under the Skins folder.
            zipFile    = new ZipFile(path);
            zipEntries = zipFile.entries();
            dataInputStream = null;
            while (zipEntries.hasMoreElements()) {

                // extract entry
                zipEntry  = zipFile.getEntry(zipEntries.nextElement().toString());
                entryName = zipEntry.getName();
                if (entryName.startsWith("SkinApplicationImage") || entryName.equals("SkinScheme.col")) {
                    try {

                        // get extracted entry and size it's file contents
                        dataInputStream = new DataInputStream(zipFile.getInputStream(zipEntry));
                        // The buffer is sized from the entry's size, and the loop below reads until
                        // that many bytes are filled.
                        bytes   = new byte[(int) zipEntry.getSize()];
                        int totalRead      = 0;
                        int bytesAvailable = bytes.length;
                        while (totalRead != bytesAvailable) {
                            totalRead += dataInputStream.read(bytes, totalRead, bytesAvailable - totalRead);
                        }

                        // parse values from the archive and load associated resources
                        if (entryName.startsWith("SkinApplicationImage")) {
                            // Entries are handled in archive order, so if several images match,
                            // the last one processed sets the background and dimensions.
                            loadImage(bytes);
                        } else {
                            parseScheme(bytes);
                        }

                    } catch (RuntimeException e) {
                        // wrong file format
                        zipFile.close();
                        // The archive is closed before rethrowing; the finally block still closes
                        // the entry stream.
                        throw e;

                    } catch (IOException e) {
                        // resource not found, or file corrupted
                        zipFile.close();
                        throw e;

                    } finally {
                        // release the extracted file
                        if (dataInputStream != null) {
                            dataInputStream.close();
                        }
                    }
                }
            }
            zipFile.close();

        }
    }

    /**
     * Creates logical image object and extract image parameters.
     *
     * @param bytes image data
     */
    private void loadImage(byte[] bytes) throws IOException {

        // create background image and do basic parameter settings
        backgroundImage = Image.createImage(bytes, 0, bytes.length);
        // Dimensions come from the background image, so the skin size follows the image size.
        screenHeight = backgroundImage.getHeight();
        screenWidth  = backgroundImage.getWidth();

        // small screens use another stance and a lower list height
        if (screenHeight < 176) {
            // Below 176 pixels tall, stance becomes 3 and the list is 95 high; otherwise stance is
            // left unchanged and the list is 134 high.
            stance = 3;
            listHeight = 95;
        } else {
            listHeight = 134;
        }

        // verify background image
        if ((screenHeight == -1) || (screenWidth == -1)) {
            // A -1 dimension is reported as IOException, which the archive branch catches so it
            // can close the archive before rethrowing.
            throw new IOException();
        }
    }

    /**
     * Parses colour values from the archive. Each colour line holds three
     * three-digit components at offsets 0, 4 and 8.
     *
     * @param bytes colour scheme file data
     */
    private void parseScheme(byte[] bytes) {
        // Decoded with the platform default encoding; only ASCII digits and spaces are read from
        // the used lines.
        String       data      = new String(bytes);
        int          lineStart = 0;
        int          lineEnd   = 0;
        // Line numbers start at 1 and match the case labels below.
        int          lineCount = 1;
        int          red;
        int          blue;
        int          green;
        int          color;
        String       currentLine;

        // The search starts at the line start, so an empty line counts as a line; the last line
        // is processed only if a newline ends it.
        while ((lineEnd = data.indexOf("\n", lineStart)) != -1) {
            // trim terminal newline characters
            if (lineEnd > lineStart && data.charAt(lineEnd - 1) == '\r') {
                // A CR before the LF is dropped, so CRLF and LF files parse the same.
                currentLine = data.substring(lineStart, lineEnd - 1).trim();
            } else {
                currentLine = data.substring(lineStart, lineEnd).trim();
            }

            // Only these lines carry colours; line 22 is parsed but stored nowhere, so it must
            // still hold valid digits or NumberFormatException is thrown.
            if ((lineCount == 9) ||
                (lineCount == 12) ||
                (lineCount == 22) ||
                (lineCount == 23) ||
                (lineCount == 25) ||
                (lineCount == 26) ||
                (lineCount == 34) ||
                (lineCount == 35) ||
                (lineCount == 46)
            ) {

                // get colour component units

                red   = Integer.parseInt(currentLine.substring(0, 3));
                // Fixed columns "RRR GGG BBB", so each component needs exactly three digits, for
                // example "255 128 000".
                green = Integer.parseInt(currentLine.substring(4, 7));
                blue  = Integer.parseInt(currentLine.substring(8, 11));

                // make the slot value; for "255 128 000": 255*65536 + 128*256 + 0 = 16744448,
                // that is 0xFF8000.
                color = red * 65536 + green * 256 + blue;

                switch (lineCount) {
                case 9:
                    foreColor = color;
                    break;
                case 12:
                    backColor = color;
                    break;
                case 23:
                    borderColor = color;
                    break;
                case 25:
                    highlightColor = color;
                    break;
                case 26:
                    selectionColor = color;
                    break;
                case 34:
                    shadowColor = color;
                    break;
                case 35:
                    focusColor = color;
                    break;
                case 46:
                    dividerColor = color;
                    break;
                default:
                    break;
                }
            }
            // The next line begins just after the newline.
            lineStart = lineEnd + 1;
            lineCount++;
        }
    }

    //========================================================================
    // Virtual methods. See Avatar for details.
    //========================================================================

    public final Image getIcon(int id) {
        // Only id 0 has an image; every other id yields null.
        if (id == 0) {
            return backgroundImage;
        } else {
            return null;
        }
    }
    public final LayerAnimation getAnimation(int id) {
        return null;
    }
    public final Scene getElement(int id) {
        // The same scene is returned for every id.
        return appearSequence;
    }
    public final MediaClip getSound(int id) {
        return null;
    }
    public final int getWidth() {
        return screenWidth;
    }
    /**
     * Spacing equals the skin width.
     */
    public final int getSpacing() {
        return screenWidth;
    }
    public final int getAvailableHeight() {
        return listHeight;
    }
    public final int getScrollY() {
        return 20;
    }
    public final int getColumns() {
        return 2;
    }
    public final int getSelectedIndex() {
        return -1;
    }
    public final int getBackColor() {
        return backColor;
    }
    public final int getForeColor() {
        return foreColor;
    }
    public final int getDefaultIndex() {
        return -1;
    }
    public final int getBorderColor() {
        return borderColor;
    }
    public final int getHighlightColor() {
        return highlightColor;
    }
    public final int getSelectionColor() {
        return selectionColor;
    }
    public final int getFocusColor() {
        return focusColor;
    }
    public final int getShadowColor() {
        return shadowColor;
    }
    public final int getDividerColor() {
        return dividerColor;
    }
}
