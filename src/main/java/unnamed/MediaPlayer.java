/*
 * Wraps an MMAPI Player for one clip given as a locator, a byte array or an input stream with a
 * MIME type. prepare creates, realizes and prefetches the player, applies looping and, for kind 6,
 * sets up full-screen direct video. start prepares lazily and, for kind 6, pauses the game; stop
 * and end of media resume it. Players built from data or a stream go into a static list shared by
 * all instances, so releaseAll can close them. release closes one player and clears prepared, so
 * the next start builds a new one.
 */
package unnamed;

import com.siemens.ct.max.Max;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public class MediaPlayer extends BaseItem implements PlayerListener {
    
    public String locator;
    
    public Player player;
    
    public byte[] data;
    
    public String mimeType;

    /**
     * Set by start before preparing, so a start after a failed attempt returns at the guard; stop
     * and reset clear it.
     */
    public boolean playing;

    public boolean prepared;
    
    /**
     * Holds only players built from data or a stream; players opened by locator are never added.
     */
    private static Vector players = new Vector();

    public InputStream stream;
    
    public boolean loop;
    
    /**
     * Once set, start returns at once; no method here clears it.
     */
    public boolean failed;
    
    /**
     * When true, both stop and end of media close the player.
     */
    public boolean releaseOnEnd;
    
    public boolean enabled;

    public MediaPlayer(String locator){
        this.locator = locator;
    }
    
    public MediaPlayer(byte[] data, String mimeType){
        this.locator = null;
        this.data = data;
        this.mimeType = mimeType;
    }

    public MediaPlayer(InputStream stream, String mimeType){
        this.locator = null;
        this.stream = stream;
        this.mimeType = mimeType;
    }
    
    public final void prepare()
        throws CodedException {
        try{
            if (locator != null){
                player = Manager.createPlayer(locator);
            }else if ((data != null) && (mimeType != null)){
                player = Manager.createPlayer(new ByteArrayInputStream(data), mimeType);
                players.addElement(player);
            }else if ((stream != null) && (mimeType != null)){
                player = Manager.createPlayer(stream, mimeType);
                players.addElement(player);
            }else{
                // Neither a locator nor a usable data or stream source with a MIME type was given.
                throw new CodedException(230);
            }
            // Registered before realize so end-of-media events reach playerUpdate.
            player.addPlayerListener(this);
            player.realize();
            if(loop){
                // A loop count of -1 repeats without end.
                player.setLoopCount(-1);
            }
            /* media type 6 is video */
            if(kind == 6){
                VideoControl videoControl = (VideoControl)player.getControl("VideoControl");
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, Max.getGame());
                videoControl.setDisplayFullScreen(true);
                ViewStyle style = SkinManager.getCurrentSkin();
                int y = 0;
                // Landscape video is scaled to the skin width and centred in the height left below
                // the bar. Example: skin 132 wide and 176 high, bar 20, source 176x144: scale
                // 0.75, height 108, y = (176 - 20 - 108) / 2 = 24. Portrait video stays at y 0.
                if(videoControl.getSourceWidth() > videoControl.getSourceHeight()){
                    /* landscape */
                    float scale = (float)style.getX() / videoControl.getSourceWidth();
                    int height = (int)(videoControl.getSourceHeight() * scale);
                    y = (style.getY() - Max.getGame().screenRenderer.barHeight - height) / 2;
                    if(y < 0){
                        y = 0;
                    }
                }
                videoControl.setDisplayLocation(0, y);
                videoControl.setVisible(true);
            }
            player.prefetch();
            // Reached only when every earlier step succeeded.
            prepared = true;
        }catch(MediaException e){
            // The partly built player is closed, but the field keeps its reference and prepared
            // stays false.
            if (player != null){
                player.deallocate();
                player.close();
            }
            // Media errors map to 920; I/O errors map to 230, the same code as a missing source.
            throw new CodedException(920);
        }catch(IOException e){
            if (player != null){
                player.deallocate();
                player.close();
            }
            throw new CodedException(230);
        }
    }
    
    public void start()
        throws CodedException {
        if(failed || playing){
            return;
        }
        playing = true;
        if (!prepared){
            try{
                prepare();
            }catch(CodedException e){
                // The prepare error is swallowed and recorded in failed rather than thrown.
                failed = true;
            }
        }
        try{
            if (player != null){
                if(kind == 6){
                    // The game is paused before video playback starts, and resumed in stop or
                    // playerUpdate.
                    Max.getGame().pauseGame();
                }
                player.start();
            }
        }catch (Throwable e){
            // Any error from starting is recorded in failed and not thrown.
            failed = true;
        }
    }
    
    public final void stop()
        throws CodedException {
        // Does nothing if the player was never prepared or is not playing.
        if(!prepared || !playing){
            return;
        }
        playing = false;
        try{
            if (player != null){
                player.stop();
                if(releaseOnEnd){
                    // Releasing here clears prepared, so the next start prepares again.
                    release();
                }
                if(kind == 6){
                    Max.getGame().resumeGame();
                }
            }
        }catch(Exception e){
            // playing is already false when this is thrown.
            throw new CodedException(920);
        }
    }
    
    public final void reset(){
        playing = false;
        if(player == null){
            // prepared is kept while a player still exists, so the next start reuses it.
            prepared = false;
        }
    }
    
    public final void playerUpdate(Player p, String event, Object obj){
        // Only end of media is handled; playing is not changed here.
        if(event.equals("endOfMedia")){
            if(releaseOnEnd){
                release();
            }
            if(kind == 6){
                Max.getGame().resumeGame();
            }
        }
    }
    
    public final void setLoop(boolean loop){
        this.loop = loop;
        // The flag is also read by the next prepare.
        if((player != null) && loop){
			player.setLoopCount(-1);
		}
    }
    
    /**
     * Close errors are ignored. The player is always set to null, and the next start prepares a
     * new one.
     */
    public final void release(){
        try{
            if(player != null){
                player.close();
            }
        }catch(RuntimeException e){
        }
        // For a player opened by locator, the removal finds nothing in the list.
        players.removeElement(player);
        player = null;
        prepared = false;
    }
    
    /**
     * Closes every recorded player and empties the list.
     */
    public static final void releaseAll(){
        // Only the players are closed; each MediaPlayer keeps its player field and prepared flag.
        for(int i = 0; i < players.size(); i++){
            Player p = (Player)players.elementAt(i);
            if(p != null){
                p.close();
            }
        }
        players.removeAllElements();
    }
}
