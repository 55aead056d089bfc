/*
 * Stand-in for the phone's own connections and keys (device), loaded by the emulator before the
 * MIDlet (its --impl option): registers the phone's file system as the "file" scheme and the SMS
 * network (SmsNetwork) as "sms", starts the portal stand-in (Portal) when it is set, and keeps the
 * game key states to MIDP's rule (a key's bit is set while it is down or when it was pressed since
 * the last getKeyStates, and all are up when the canvas is shown again after another screen or the
 * emulator's own dialog); the emulator keeps the bit of a key that was down at the last read after
 * the key is released, or whose release reached another screen, so the next key would be taken
 * for it.
 */
package host;

import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.util.Map;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.GameCanvasKeyAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;

import com.siemens.mp.io.file.PhoneFileSystem;

public class PhoneHost implements ImplementationInitialization {
    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("file", new PhoneFileSystem());
        ImplFactory.registerGCF("sms", new SmsNetwork());
        SmsNetwork.watchInbox();
        try {
            Portal.startIfSet();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void notifyMIDletStart() {
        // Only the first GameCanvas that becomes current gets this key wrapper and the watch on
        // being shown again. A GameCanvas made current later keeps the emulator's own key states.
        Thread t = new Thread("keys") {
            public void run() {
                try {
                    while (!(current() instanceof GameCanvas)) {
                        Thread.sleep(50);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                final GameCanvas canvas = (GameCanvas) current();
                final GameCanvasKeyAccess keys = MIDletBridge.getGameCanvasKeyAccess(canvas);
                MIDletBridge.registerGameCanvasKeyAccess(canvas, new GameCanvasKeyAccess() {
                    public boolean suppressedKeyEvents(GameCanvas c) {
                        return keys.suppressedKeyEvents(c);
                    }

                    public void recordKeyPressed(GameCanvas c, int gameAction) {
                        keys.recordKeyPressed(c, gameAction);
                    }

                    /** A released key's bit ends with the release (the press was read or is lost). */
                    public void recordKeyReleased(GameCanvas c, int gameAction) {
                        keys.recordKeyReleased(c, gameAction);
                        c.getKeyStates();
                    }

                    public void setActualKeyState(GameCanvas c, int state) {
                        keys.setActualKeyState(c, state);
                    }

                    public void initBuffer() {
                        keys.initBuffer();
                    }
                });
                try {
                    for (boolean shown = true;; Thread.sleep(50)) {
                        boolean now = current() == canvas && !(KeyboardFocusManager
                            .getCurrentKeyboardFocusManager().getActiveWindow() instanceof Dialog);
                        if (now && !shown) { // shown again: a key released on another screen is up
                            keys.setActualKeyState(canvas, 0);
                            canvas.getKeyStates();
                        }
                        shown = now;
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    static Displayable current() {
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        return midlet == null || midlet.getDisplayAccess() == null ? null : midlet.getDisplayAccess().getCurrent();
    }

    public void notifyMIDletDestroyed() {
    }
}
