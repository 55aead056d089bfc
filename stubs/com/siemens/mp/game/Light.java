/*
 * Stand-in for the phone maker's backlight API (a device). The emulator has no backlight:
 * the calls only record the state.
 */
package com.siemens.mp.game;

public class Light {
    /** Whether the backlight is on. */
    public static boolean on;

    public static void setLightOn() {
        on = true;
    }

    public static void setLightOff() {
        on = false;
    }
}
