/*
 * Stand-in for JSR-184 (M3G), a renderer the emulator lacks: only the members the program
 * calls; nothing is drawn.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class Loader {
    /** Loads a model: this stand-in gives one empty World for any name. */
    public static Object3D[] load(String name) throws IOException {
        return new Object3D[] { new World() };
    }
}
