/*
 * Stand-in for JSR-184 (M3G), a renderer the emulator lacks: only the members the program
 * calls; nothing is drawn.
 */
package javax.microedition.m3g;

public class Graphics3D {
    private static final Graphics3D instance = new Graphics3D();

    public static Graphics3D getInstance() {
        return instance;
    }

    public void bindTarget(Object target) {
    }

    public void releaseTarget() {
    }

    public void clear(Background background) {
    }

    public void render(World world) {
    }
}
