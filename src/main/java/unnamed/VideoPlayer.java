/*
 * A MediaPlayer that sets kind 6, so prepare sets up full-screen video and start pauses the game.
 */
package unnamed;

public final class VideoPlayer extends MediaPlayer {

    public VideoPlayer(String locator){
        super(locator);
        /* media type 6 is video */
        this.kind = 6;
    }

    public VideoPlayer(byte[] data, String mimeType){
        super(data, mimeType);
        this.kind = 6;
    }
}
