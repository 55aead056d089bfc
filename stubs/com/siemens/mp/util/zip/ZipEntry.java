/*
 * Stand-in for the phone maker's zip entry: hands on to java.util.zip.
 */
package com.siemens.mp.util.zip;

public class ZipEntry {
    final java.util.zip.ZipEntry entry;

    ZipEntry(java.util.zip.ZipEntry entry) {
        this.entry = entry;
    }

    public String getName() {
        return entry.getName();
    }

    public long getSize() {
        return entry.getSize();
    }

    public boolean isDirectory() {
        return entry.isDirectory();
    }
}
