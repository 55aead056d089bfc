/*
 * Stand-in for the phone maker's file helper (the phone's file system). buildPath gives the
 * MIDlet's own folder on the phone drive, in drive form with a closing separator.
 */
package com.siemens.mp.io;

public class File {
    public static String buildPath(String name) {
        return "0:/Java/Max/" + name;
    }
}
