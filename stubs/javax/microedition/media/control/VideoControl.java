/*
 * Stand-in for the JSR-135 VideoControl (a device: the emulator has no video), with the
 * members the program calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends javax.microedition.media.Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    int getSourceWidth();

    int getSourceHeight();

    void setDisplayLocation(int x, int y);

    void setVisible(boolean visible);
}
