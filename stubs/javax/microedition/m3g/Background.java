/*
 * Stand-in for JSR-184 (M3G), a renderer the emulator lacks: only the members the program
 * calls; nothing is drawn.
 */
package javax.microedition.m3g;

public class Background extends Object3D {
}
