/*
 * Stand-in for the phone maker's UI resource API (device UI). The emulator has no icon font:
 * the centre key icon is a plain character.
 */
package com.siemens.mp.resource;

public class Resource {
    public static char getCenterKeyIcon(int type) {
        return ' ';
    }
}
