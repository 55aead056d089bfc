/*
 * Stand-in for the phone maker's zip library: hands on to java.util.zip. The archive is named
 * by a file URL of the phone's file system (see PhoneFileSystem).
 */
package com.siemens.mp.util.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import com.siemens.mp.io.file.PhoneFileSystem;

public class ZipFile {
    private final java.util.zip.ZipFile zip;

    public ZipFile(String name) throws IOException {
        zip = new java.util.zip.ZipFile(PhoneFileSystem.toFile(name));
    }

    /** The names of the entries. */
    public Enumeration entries() {
        Vector names = new Vector();
        for (Enumeration e = zip.entries(); e.hasMoreElements();) {
            names.addElement(((java.util.zip.ZipEntry) e.nextElement()).getName());
        }
        return names.elements();
    }

    public ZipEntry getEntry(String name) {
        java.util.zip.ZipEntry entry = zip.getEntry(name);
        return entry == null ? null : new ZipEntry(entry);
    }

    /** The whole entry, so that available() gives its full size. */
    public InputStream getInputStream(ZipEntry entry) throws IOException {
        InputStream in = zip.getInputStream(entry.entry);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new ByteArrayInputStream(out.toByteArray());
    }

    public void close() throws IOException {
        zip.close();
    }
}
