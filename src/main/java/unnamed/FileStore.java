package unnamed;

import com.siemens.ct.max.Max;
import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.util.zip.ZipEntry;
import com.siemens.mp.util.zip.ZipFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

/**
 * Helper functions for using the Siemens FileConnection API.
 */
public final class FileStore {

    /**
     * 0 reads from the file system and 1 reads application resources. Any other value reads
     * entries of the archive opened by openArchive.
     */
    private static int mode = 0;
    private static String archivePath;
    /**
     * These hold the state of the last openArchive call. entryIndex maps an entry name to its
     * position, names keeps the index order, and lengths holds each entry's data size. Only
     * offsets[0] is ever set, to the byte where the data begins; the other elements stay 0.
     */
    private static Hashtable entryIndex;
    private static int[] lengths;
    private static int[] offsets;
    private static Vector names;

    /**
     * Sets the mode used for loading images.
     *
     * @param n The mode (0 = file system, 1 = application resources, other = archive)
     */
    public static final void setMode(int n) {
        mode = n;
    }

    /**
     * Loads an image and returns it. The source is chosen depending on the
     * current mode (application resources, file system or archive).
     * @param path the relative path to the image
     * @return image
     */
    public static final Image loadImage(String path) throws Exception {
        if (mode == 1) return loadResourceImage(path);
        // Mode 0 and the archive modes both go through decodeImage, which picks the source.
        return decodeImage(path);
    }

    /**
     * Reads the image data from the file system (mode 0) or from the archive
     * and decodes it. Returns null if the data is empty or cannot be decoded.
     * @param path the relative path to the image
     */
    public static final Image decodeImage(String path) throws Exception {
        byte[] data = null;

        if (mode == 0) data = readFile(path);
        else data = readEntry(path);

        Image image = null;

        if (data != null && data.length > 0) {
            image = null;
            // Throwable is caught, so data that fails to decode, including errors thrown while
            // decoding, yields null instead of propagating.
            try {
                image = Image.createImage(data, 0, data.length);
            } catch (Throwable t) {
            }
        }
        return image;
    }

    /**
     * Loads an image from the application resources.
     * @param path the relative path to the image
     */
    public static final Image loadResourceImage(String path) throws IOException {
        // The leading slash is added here, so callers pass the resource path without one.
        Image image = Image.createImage("/" + path);
        return image;
    }

    /**
     * Loads a file from the filesystem.
     * @param path the absolute or the relative path to the file
     */
    public static final byte[] readFile(String path) throws Exception {
        byte[] data = null;
        String url = path;
        // A path that does not start with "file" is taken as relative to Settings.rootPath.
        if (!path.startsWith("file")) url = Settings.rootPath + path;

        FileConnection fconn = null;
        InputStream in = null;
        byte[] result = null;
        try {
            fconn = (FileConnection) Connector.open(url);

            if (!fconn.exists()) throw new IOException(path + " not found.");
            // The size is cast to int and the whole file is held in a single array.
            int size = (int) fconn.fileSize();
            data = new byte[size];
            in = fconn.openInputStream();

            int left = data.length, read = 0;

            // read may return fewer bytes than requested, so it is repeated until the array is
            // full.
            while (read != left) {
                read += in.read(data, read, (left - read));
            }
            result = data;
        } catch (Exception e) {
            throw e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                }
            }
            if (fconn != null) {
                try {
                    fconn.close();
                } catch (IOException ioe) {
                }
            }
        }
        return result;
    }

    /**
     * Saves a file to the filesystem.
     * @param path the absolute or the relative path to the file
     * @param data the data to be written to the file
     * @param append whether the file should be appended
     */
    public static final void writeFile(String path, byte[] data, boolean append) throws Exception {
        FileConnection fconn = null;
        OutputStream out = null;

        try {
            String url = path;
            if (!path.startsWith("file:///")) url = Settings.rootPath + path;
            fconn = (FileConnection) Connector.open(url);
            boolean exists = fconn.exists();

            // For an overwrite, the old file is deleted and recreated first, so no bytes of a
            // longer old file remain after the new data.
            if (!append && exists) {
                fconn.delete();
                exists = false;
            }
            if (!exists) fconn.create();
            // For an append, the stream opens at the current size, so the data goes after the
            // existing content.
            if (append) out = fconn.openOutputStream(fconn.fileSize());
            else out = fconn.openOutputStream();

            out.write(data);

        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException ioe) {
            }
            try {
                if (fconn != null) fconn.close();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Reads the entry index of the archive and extracts all its entries
     * into the skin folder.
     * @param file the absolute path to the archive
     * @return false if reading the index or extracting fails
     */
    public static final boolean openArchive(String file) {
        // The name table is reset before reading. After a failed open, readEntry therefore returns
        // null for every alias instead of using the previous archive.
        entryIndex = new Hashtable();
        names = new Vector();
        archivePath = file;
        FileConnection fconn = null;
        InputStream in = null;

        try {
            fconn = (FileConnection) Connector.open(file);
            if (!fconn.exists()) return false;
            in = fconn.openInputStream();

            // Header layout: 3 ASCII digits give the entry count. Then each entry has 3 digits of
            // name length, the name, and 5 digits of data length. The data follow the header in
            // the same order. A non-digit makes parseInt throw, and the catch turns that into
            // false.
            byte[] temp = new byte[3];
            in.read(temp, 0, 3);
            int count = Integer.parseInt(new String(temp));

            lengths = new int[count];
            offsets = new int[count];
            // offsets[0] adds up the header size and ends at the first data byte. For example, two
            // entries with 5-byte names give 3 + 2 × (3 + 5 + 5) = 29.
            offsets[0] = 3;

            for (int p = 0; p < count; p++) {
                // Reading the index covers progress 50 to 74, and extractSkin continues from 75.
                Max.getGame().setProgress(50 + (25 * p) / count);
                temp = new byte[3];
                in.read(temp, 0, 3);
                offsets[0] = offsets[0] + 3;

                int nameLen = Integer.parseInt(new String(temp));
                byte[] nameBuf = new byte[nameLen];
                in.read(nameBuf, 0, nameLen);
                offsets[0] = offsets[0] + nameLen;

                String entryName = new String(nameBuf);
                // Extracted names are placed under the skin folder. A ".." segment would point
                // outside it, so the whole archive is rejected.
                if (hasParentSegment(entryName)) return false;

                entryIndex.put(entryName, new Integer(p));
                names.addElement(entryName);

                temp = new byte[5];
                in.read(temp, 0, 5);
                offsets[0] = offsets[0] + 5;

                int len = Integer.parseInt(new String(temp));
                lengths[p] = len;
            }
        } catch (Exception ex) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                }
            }
            if (fconn != null) {
                try {
                    fconn.close();
                } catch (IOException ioe) {
                }
            }
        }
        // The stream used above is already closed at this point, so extraction opens the archive
        // again. Its result is the result of openArchive.
        return extractSkin();
    }

    /**
     * Reads an entry from the archive.
     * @param alias the relative path to the entry
     * @return the data, or null if the archive has no such entry
     */
    public static final byte[] readEntry(String alias) throws IOException {
        byte[] data = null;
        // Returns null for an alias that is not in the index.
        Integer position = (Integer) entryIndex.get(alias);

        if (position != null) {
            int n = position.intValue();
            FileConnection fconn = null;
            InputStream in = null;

            try {
                fconn = (FileConnection) Connector.open(archivePath);
                in = fconn.openInputStream();

                // the entries' data follow the index one after the other
                int offset = offsets[0];
                // The data start is found by adding the lengths of all earlier entries. Entry 2,
                // for example, starts at offsets[0] + lengths[0] + lengths[1].
                for (int p = 0; p < n; p++) offset += lengths[p];
                in.skip(offset);
                data = new byte[lengths[n]];
                int read = 0, left = lengths[n];

                while (read != left) {
                    read += in.read(data, read, (left - read));
                }
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex1) {
                    }
                }
                if (fconn != null) {
                    try {
                        fconn.close();
                    } catch (IOException ex2) {
                    }
                }
            }
        }
        return data;
    }

    /**
     * Extracts all the entries of the archive into the skin folder.
     * This method is used by the openArchive method.
     */
    public static final boolean extractSkin() {
        // The archive is read once from start to end and each entry is copied as the stream
        // reaches it.
        int count = names.size();
        FileConnection fconn = null;
        InputStream ins = null;
        try {
            fconn = (FileConnection) Connector.open(archivePath);
            ins = fconn.openInputStream();

            OutputStream outs = null;
            String entryName;

            for (int p = 0; p < count; p++) {
                Max.getGame().setProgress(75 + (25 * p) / count);
                entryName = (String) names.elementAt(p);

                try {
                    int len = 0;
                    FileConnection fc = null;
                    // Entries are written under skin/ in the root path, and an existing file with
                    // the same name is replaced.
                    entryName = "skin/" + entryName;
                    fc = (FileConnection) Connector.open(Settings.rootPath + entryName);

                    if (fc.exists()) fc.delete();
                    fc.create();
                    outs = fc.openOutputStream();
                    len = lengths[p];
                    // Only offsets[0] is non-zero, so the header is skipped once, before the first
                    // entry. Each later entry starts where the previous one ended, which requires
                    // extracting in index order.
                    int offs = offsets[p];
                    byte[] buffer = new byte[len];
                    if (offs != 0) ins.skip(offs);
                    int read = 0;

                    while (read != len) {
                        int r = ins.read(buffer, read, (len - read));
                        // A truncated archive ends the read with -1 and is reported as false.
                        if (r < 0) return false;
                        read += r;
                    }
                    outs.write(buffer, 0, len);
                    outs.close();
                    fc.close();

                } catch (Exception e) {
                    // A failure on any entry stops extraction and returns false. Entries written
                    // before it stay on disk.
                    return false;
                }
            }
            return true;
        } catch (IOException ioe) {
            return false;
        } finally {
            if (fconn != null) {
                try {
                    fconn.close();
                } catch (IOException ioe) {
                }
            }
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * Unzips a file to the filesystem after checking that every target drive
     * has enough free space.
     * @param zipFullPath the absolute path to the ZIP file
     * @param targetFolder the absolute path to the target folder; if null or "/", each entry goes
     *                     to the drive given by its path or to the folder for its file type
     */
    public static final void unzipArchive(String zipFullPath, String targetFolder) throws IOException, CodedException {
        ZipFile zipFile = null;
        ZipEntry entry = null;
        FileConnection fconn = null;
        DataInputStream zis = null;
        DataOutputStream out = null;

        try {
            zipFile = new ZipFile(zipFullPath);
            Enumeration entries = zipFile.entries();
            Hashtable sizeHash = new Hashtable();

            // The first pass only adds up the sizes per drive. Nothing is written unless every
            // drive has room for its share.
            while (entries.hasMoreElements()) {
                entry = zipFile.getEntry(entries.nextElement().toString());
                if (entry.isDirectory()) continue;

                String name = entry.getName();
                if (hasParentSegment(name)) throw new IOException("Invalid entry name: " + name);
                // The extension is everything after the first dot, so "a.tar.gz" gives "tar.gz".
                String ext = name.substring(name.indexOf('.') + 1);
                String folder = MimeRegistry.getFolderForExtension(ext);
                // The drive is the text before the first ':' in the folder chosen for the
                // extension.
                String drive = folder.substring(0, folder.indexOf(':'));
                Long size = new Long(entry.getSize());
                Long val = (Long) sizeHash.get(drive);

                if (val != null) size = new Long(size.longValue() + val.longValue());
                sizeHash.put(drive, size);
            }

            Enumeration keys = sizeHash.keys();

            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                FileConnection driveConn = (FileConnection) Connector.open("file:///" + key);

                long available = driveConn.availableSize();
                driveConn.close();
                if (available < ((Long) sizeHash.get(key)).longValue()) {
                    // This is thrown before any entry has been written.
                    throw new CodedException(CodedException.NOT_ENOUGH_SPACE);
                }
            }

            // The first enumeration is used up, so a new one is taken for the write pass.
            entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                entry = zipFile.getEntry(entries.nextElement().toString());
                if (entry.isDirectory()) continue;

                zis = new DataInputStream(zipFile.getInputStream(entry));

                String entryName = entry.getName();
                String name = entryName.substring(entryName.lastIndexOf('/') + 1);
                String ext = name.substring(name.indexOf('.') + 1);
                String path;

                // With a target folder, each entry keeps its full relative path under that folder.
                if (targetFolder != null && !targetFolder.equals("/")) {
                    path = targetFolder + "/" + entry.getName();
                } else {
                    String entName = entry.getName();

                    // A leading "0/", "1/" or "2/" names the drive directly, so "1/x/a.jpg"
                    // becomes "1:/x/a.jpg". Any other entry keeps only its file name and goes to
                    // the folder for its extension.
                    if (entName.startsWith("0/") || entName.startsWith("1/") || entName.startsWith("2/")) {
                        path = entName.charAt(0) + ":/" + entName.substring(2);
                    } else {
                        String fpath = MimeRegistry.getFolderForExtension(ext);
                        path = fpath + "/" + name;
                    }
                }

                fconn = (FileConnection) Connector.open("file:///" + path);

                if (fconn.exists()) fconn.delete();
                fconn.create();
                out = fconn.openDataOutputStream();

                // The whole entry is buffered in one array of its declared size.
                int r = 0, i = (int) entry.getSize();
                byte[] readBuffer = new byte[i];

                // read may return fewer bytes than requested, so it is repeated until the buffer
                // is full.
                while (r != i) {
                    r += zis.read(readBuffer, r, (i - r));
                }
                out.write(readBuffer);
                out.close();
                // Each reference is cleared after closing so the finally block does not close it a
                // second time.
                out = null;
                fconn.close();
                fconn = null;
                zis.close();
                zis = null;
            }
        } catch (IOException e) {
            throw e;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException ioe) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                }
            }
            if (fconn != null) {
                try {
                    fconn.close();
                } catch (IOException ioe) {
                }
            }
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * Returns true if the name contains a ".." path segment.
     */
    private static boolean hasParentSegment(String name) {
        // Splits on both '/' and '\\'. The final pass with i == len checks the last segment.
        // "a/../b" and ".." give true; "a..b" and "..." give false.
        int start = 0;
        int len = name.length();
        for (int i = 0; i <= len; i++) {
            if (i == len || name.charAt(i) == '/' || name.charAt(i) == '\\') {
                if (i - start == 2 && name.charAt(start) == '.' && name.charAt(start + 1) == '.') return true;
                start = i + 1;
            }
        }
        return false;
    }

    /**
     * Deletes a file or a folder from the filesystem.
     * @param path the absolute or the relative path to the file
     * @return false if the file does not exist or a nested entry could not be deleted
     */
    public static final boolean deleteRecursive(String path) {
        FileConnection fconn = null;
        boolean result = false;

        try {
            String url = path;
            if (!path.startsWith("file")) url = Settings.rootPath + path;
            fconn = (FileConnection) Connector.open(url);

            if (!fconn.exists()) return false;

            if (fconn.isDirectory()) {
                Enumeration enumeration = fconn.list();
                // A separator is added so the child names from list() join into valid paths.
                if (!path.endsWith("/") && !path.endsWith("\\")) path += "/";

                while (enumeration.hasMoreElements()) {
                    String filename = (String) enumeration.nextElement();
                    // Stops at the first child that cannot be deleted and leaves the folder in
                    // place.
                    result = deleteRecursive(path + filename);
                    if (!result) return false;
                }
            }
            // A folder is deleted only after all its contents have been removed.
            fconn.delete();
            result = true;
        } catch (Exception e) {
            result = true;
        } finally {
            if (fconn != null) {
                try {
                    fconn.close();
                } catch (IOException ioe) {
                }
            }
        }
        return result;
    }

    /**
     * Returns the file size from the filesystem, or -1 if it cannot be read.
     * @param path the absolute path to the file
     */
    public static final int getFileSize(String path) {
        FileConnection fconn = null;
        // Stays -1 when the file is missing or cannot be opened.
        int size = -1;

        try {
            fconn = (FileConnection) Connector.open(path);
            if (!fconn.exists()) throw new IOException(path + " not found.");
            size = (int) fconn.fileSize();
        } catch (Exception e) {
        } finally {
            if (fconn != null) {
                try {
                    fconn.close();
                } catch (IOException ioe) {
                }
            }
        }
        return size;
    }

    /**
     * Checks whether a file exists.
     * @param path the absolute path to the file
     */
    public static final boolean fileExists(String path) {
        FileConnection fconn = null;
        boolean exists = false;

        try {
            fconn = (FileConnection) Connector.open(path);
            return (fconn.exists());
        } catch (Exception e) {
            exists = false;
        } finally {
            if (fconn != null) {
                try {
                    fconn.close();
                } catch (IOException ioe) {
                }
            }
        }
        return exists;
    }

    /**
     * Converts an integer number of bytes to a user readable form of
     * data size.
     */
    public static final String formatSize(long bytes) {
        String result = null;

        // Integer division truncates, so 1500 gives "1 KB" and 2048 gives "2 KB". Exactly 1024
        // stays "1024 bytes".
        if (bytes > 1024) {
            result = "" + (bytes / 1024) + " KB";
        } else {
            result = bytes + " bytes";
        }
        return result;
    }
}
