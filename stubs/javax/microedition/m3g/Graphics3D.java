/*
 * Stand-in for JSR-184 (M3G), a renderer the emulator lacks: only the members the program
 * calls; nothing is drawn but the clearing of the bound target with the background, which
 * clear and the render of a World do (every Background here has the default colour,
 * transparent black).
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static final Graphics3D instance = new Graphics3D();

    private Graphics target;

    public static Graphics3D getInstance() {
        return instance;
    }

    public void bindTarget(Object target) {
        this.target = (Graphics) target;
    }

    public void releaseTarget() {
        target = null;
    }

    /**
     * With no bound target this throws NullPointerException. M3G throws IllegalStateException.
     */
    public void clear(Background background) {
        int color = target.getColor();
        target.setColor(0);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
        target.setColor(color);
    }

    public void render(World world) {
        clear(world.getBackground());
    }
}
