/*
 * Stand-in for the phone's media system (a device), in place of the emulator's Manager, kept to
 * MIDP's contract: the emulator's own players play wav, basic, mpeg and midi audio from a stream;
 * a locator "file:///…" is read from the phone's file system; video gets VideoPlayerStandIn,
 * which runs to its end without drawing; what nothing here can play throws MediaException.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

public final class Manager {
    private static final String[] TYPES = { "audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi",
        "video/3gpp", "video/mp4" };

    private static final String[] ENDINGS = { ".wav", ".au", ".mp3", ".mid", ".3gp", ".mp4" };

    /**
     * The protocol is ignored, so every protocol gets the full list, unlike MMAPI.
     */
    public static String[] getSupportedContentTypes(String protocol) {
        return (String[]) TYPES.clone();
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        String type = null;
        for (int i = 0; locator != null && i < ENDINGS.length; i++) {
            if (locator.toLowerCase().endsWith(ENDINGS[i])) {
                type = TYPES[i];
            }
        }
        // A null locator gives MediaException here. MMAPI throws IllegalArgumentException.
        if (type == null || !locator.startsWith("file:")) {
            throw new MediaException("no player for " + locator);
        }
        return createPlayer(((InputConnection) Connector.open(locator)).openInputStream(), type);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        try {
            return open(stream, type);
        } catch (RuntimeException e) { // no sound device on this machine
            throw new MediaException("cannot play " + type + ": " + e.getMessage());
        }
    }

    private static Player open(InputStream stream, String type) throws IOException, MediaException {
        if (type != null && type.startsWith("video/")) {
            return new VideoPlayerStandIn(stream, type);
        }
        if ("audio/midi".equals(type) || "audio/mid".equals(type) || "audio/x-midi".equals(type)) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            if (midi.open(stream, type)) {
                return midi;
            }
        } else if ("audio/x-wav".equals(type) || "audio/wav".equals(type) || "audio/basic".equals(type)
            || "audio/mpeg".equals(type)) {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            if (sampled.open(stream, type)) {
                return sampled;
            }
        }
        throw new MediaException("cannot play " + type);
    }
}
