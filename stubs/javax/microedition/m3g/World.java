/*
 * Stand-in for JSR-184 (M3G), a renderer the emulator lacks: only the members the program
 * calls; nothing is drawn.
 */
package javax.microedition.m3g;

public class World extends Object3D {
    private final Background background = new Background();

    public Background getBackground() {
        return background;
    }
}
