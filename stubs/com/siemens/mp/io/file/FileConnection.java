/*
 * Stand-in for the phone maker's file connection API (the phone's file system), with the
 * members the program calls. PhoneFileSystem implements it over a folder of this machine.
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {
    boolean exists();

    boolean isDirectory();

    long fileSize() throws IOException;

    long availableSize();

    long directorySize(boolean includeSubDirs) throws IOException;

    void create() throws IOException;

    void mkdir() throws IOException;

    void delete() throws IOException;

    void rename(String newName) throws IOException;

    Enumeration list() throws IOException;

    OutputStream openOutputStream(long byteOffset) throws IOException;
}
