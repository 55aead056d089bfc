/*
 * Stand-in for the phone's video player (a device: the emulator has none): it reads the clip,
 * plays for a second without drawing, then reports END_OF_MEDIA, with a VideoControl of the
 * members the program calls.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VideoControl;

final class VideoPlayerStandIn implements Player, VideoControl {
    static final long PLAY_MILLIS = 1000;

    private final String type;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private int loops = 1;
    private Thread playing;

    VideoPlayerStandIn(InputStream stream, String type) throws IOException {
        this.type = type;
        while (stream.read() >= 0) {
            // the clip is read, as a player does; nothing decodes it
        }
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    void post(String event) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, null);
        }
    }

    private void check() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    public void realize() {
        check();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() {
        prefetch();
        if (state == STARTED) {
            return;
        }
        state = STARTED;
        post(PlayerListener.STARTED);
        playing = new Thread("video") {
            public void run() {
                try {
                    for (int n = 0; loops < 0 || n < loops; n++) {
                        Thread.sleep(PLAY_MILLIS);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (VideoPlayerStandIn.this) {
                    state = PREFETCHED;
                }
                post(PlayerListener.END_OF_MEDIA);
            }
        };
        playing.start();
    }

    public synchronized void stop() {
        check();
        if (state == STARTED) {
            playing.interrupt();
            state = PREFETCHED;
            post(PlayerListener.STOPPED);
        }
    }

    public synchronized void deallocate() {
        check();
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state != CLOSED) {
            if (playing != null) {
                playing.interrupt();
            }
            state = CLOSED;
            post(PlayerListener.CLOSED);
        }
    }

    public int getState() {
        return state;
    }

    public String getContentType() {
        return type;
    }

    public long getDuration() {
        // Microseconds, fixed at one second whatever the loop count, unlike JSR-135, where this is
        // the clip's length.
        return PLAY_MILLIS * 1000;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public void setLoopCount(int count) {
        loops = count;
    }

    public Control getControl(String name) {
        return name.endsWith("VideoControl") ? this : null;
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayFullScreen(boolean fullScreen) {
    }

    public int getSourceWidth() {
        return 176;
    }

    public int getSourceHeight() {
        return 144;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setVisible(boolean visible) {
    }
}
