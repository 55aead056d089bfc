/*
 * Stand-in for JSR-184 (M3G), a renderer the emulator lacks: only the members the program
 * calls; nothing is drawn.
 */
package javax.microedition.m3g;

public class Object3D {
    /** Finds the object with the given user ID; this stand-in holds no objects. */
    public Object3D find(int userID) {
        return null;
    }

    public int animate(int worldTime) {
        return 0;
    }
}
