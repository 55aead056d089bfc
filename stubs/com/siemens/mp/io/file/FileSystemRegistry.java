/*
 * Stand-in for the phone maker's file system registry (the phone's file system): the drives
 * are the folders below the PhoneFileSystem root.
 */
package com.siemens.mp.io.file;

import java.util.Enumeration;
import java.util.Vector;

public class FileSystemRegistry {
    public static Enumeration listRoots() {
        Vector roots = new Vector();
        String[] names = PhoneFileSystem.root().list();
        for (int i = 0; names != null && i < names.length; i++) {
            roots.addElement(names[i] + ":/");
        }
        return roots.elements();
    }
}
