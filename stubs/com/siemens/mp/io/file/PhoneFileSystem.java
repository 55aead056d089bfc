/*
 * Stand-in for the phone's file system: "file:///<d>:/<path>" (also "file://" and "drmfile:")
 * is the file <root>/<d>/<path> on this machine, where <root> is the system property
 * max.phone.root (default "phone"). Registered with the emulator as the "file" scheme by
 * PhoneHost, so Connector.open hands back this FileConnection.
 */
package com.siemens.mp.io.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;

import org.microemu.microedition.io.ConnectorAdapter;

public class PhoneFileSystem extends ConnectorAdapter {
    public static File root() {
        return new File(System.getProperty("max.phone.root", "phone"));
    }

    /** The local file behind a file URL. */
    public static File toFile(String url) {
        String path = url.substring(url.indexOf(':') + 1);
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        int drive = path.indexOf(':');
        if (drive > 0 && drive < path.indexOf('/') || drive == path.length() - 1) {
            path = path.substring(0, drive) + path.substring(drive + 1);
        }
        return new File(root(), path.replace("%20", " "));
    }

    /**
     * The phone's drives: 0 the phone memory, 2 the system memory, 4 the memory card; what the
     * phone itself keeps there (its skins) is copied in from stubs/phone where it is missing.
     */
    public PhoneFileSystem() {
        new File(root(), "0").mkdirs();
        new File(root(), "2").mkdirs();
        new File(root(), "4").mkdirs();
        seed(new File("stubs/phone"), root());
    }

    private static void seed(File from, File to) {
        File[] files = from.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File target = new File(to, files[i].getName());
            if (files[i].isDirectory()) {
                target.mkdirs();
                seed(files[i], target);
            } else if (!target.exists()) {
                try {
                    java.nio.file.Files.copy(files[i].toPath(), target.toPath());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new Conn(toFile(name));
    }

    static final class Conn implements FileConnection {
        private final File file;

        Conn(File file) {
            this.file = file;
        }

        public boolean exists() {
            return file.exists();
        }

        public boolean isDirectory() {
            return file.isDirectory();
        }

        public long fileSize() throws IOException {
            if (!file.isFile()) {
                throw new IOException("not a file: " + file);
            }
            return file.length();
        }

        public long availableSize() {
            File f = file;
            while (!f.exists() && f.getParentFile() != null) {
                f = f.getParentFile();
            }
            return f.getUsableSpace();
        }

        public long directorySize(boolean includeSubDirs) throws IOException {
            return size(file, includeSubDirs);
        }

        private static long size(File dir, boolean deep) {
            long total = 0;
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                total += files[i].isFile() ? files[i].length() : deep ? size(files[i], true) : 0;
            }
            return total;
        }

        public void create() throws IOException {
            file.getParentFile().mkdirs();
            if (!file.createNewFile()) {
                throw new IOException("cannot create " + file);
            }
        }

        public void mkdir() throws IOException {
            if (!file.mkdirs()) {
                throw new IOException("cannot make " + file);
            }
        }

        public void delete() throws IOException {
            if (!file.delete()) {
                throw new IOException("cannot delete " + file);
            }
        }

        public void rename(String newName) throws IOException {
            if (!file.renameTo(new File(file.getParentFile(), newName))) {
                throw new IOException("cannot rename " + file);
            }
        }

        public Enumeration list() throws IOException {
            String[] names = file.list();
            if (names == null) {
                throw new IOException("not a folder: " + file);
            }
            Vector v = new Vector();
            for (int i = 0; i < names.length; i++) {
                v.addElement(new File(file, names[i]).isDirectory() ? names[i] + "/" : names[i]);
            }
            return v.elements();
        }

        public InputStream openInputStream() throws IOException {
            return new FileInputStream(file);
        }

        public java.io.DataInputStream openDataInputStream() throws IOException {
            return new java.io.DataInputStream(openInputStream());
        }

        public OutputStream openOutputStream() throws IOException {
            return openOutputStream(0);
        }

        public java.io.DataOutputStream openDataOutputStream() throws IOException {
            return new java.io.DataOutputStream(openOutputStream());
        }

        /** Writes from the offset on, without cutting the file, as the phone does. */
        public OutputStream openOutputStream(long byteOffset) throws IOException {
            if (!file.isFile()) {
                throw new IOException("no file: " + file);
            }
            final RandomAccessFile out = new RandomAccessFile(file, "rw");
            out.seek(byteOffset);
            return new OutputStream() {
                public void write(int b) throws IOException {
                    out.write(b);
                }

                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                public void close() throws IOException {
                    out.close();
                }
            };
        }

        public void close() {
        }
    }
}
