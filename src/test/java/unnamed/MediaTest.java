package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.siemens.ct.max.Max;

/** Image, sound, video and progress items in pages, and View/Play after a download. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("Permissions: off");
        Phone.waitFor("home", 20000);
    }

    /**
     * Joins the kind codes of the items. An image, a sound, a video and a progress bar give
     * "4563".
     */
    static String kinds(BaseItem content) {
        String kinds = "";
        for (int i = 0; i < ((ItemList) content).items.length; i++) {
            kinds += ((ItemList) content).items[i].kind;
        }
        return kinds;
    }

    /**
     * Reads MainCanvas's private paused flag from the running game.
     */
    static boolean paused() throws Exception {
        Field paused = MainCanvas.class.getDeclaredField("paused");
        paused.setAccessible(true);
        return paused.getBoolean(Max.getGame());
    }

    /** Pages through the bubble; the game loop parks while the video plays and goes on after it. */
    static void playThrough(Page page) throws Exception {
        // Index 2 is the video, going by the "4563" order.
        VideoPlayer video = (VideoPlayer) ((ItemList) page.content).items[2];
        boolean parked = false;
        // At most 100 rounds of 50 ms (about 5 s), with select on every tenth round. It stops once
        // the player exists and the loop has been seen parked.
        for (int i = 0; i < 100 && (video.player == null || !parked); i++) {
            if (i % 10 == 0) {
                Phone.key(Phone.SELECT);
            }
            parked |= video.playing && paused();
            Thread.sleep(50);
        }
        assertTrue("the loop parks while the video plays", parked);
        // Up to 3 s for the video to end and release its player.
        for (int i = 0; i < 60 && video.player != null; i++) {
            Thread.sleep(50);
        }
        assertNull("the video ran to its end and was released", video.player);
        // Gives the game loop time to run again before checking that it no longer parks.
        Thread.sleep(300);
        assertFalse(paused());
        BlockResource sound = (BlockResource) ((ItemList) page.content).items[1];
        assertTrue("the sound was started", sound.playing);
    }

    @Test
    public void a_aPageWithAnImageASoundAVideoAndAProgressBar() throws Exception {
        Phone.choose("Media");
        Page page = Phone.waitFor("media", 10000);
        assertEquals("an image that can't be read is left out", "4563", kinds(page.content));
        assertEquals("video/3gpp", ((VideoPlayer) ((ItemList) page.content).items[2]).mimeType);
        playThrough(page);
        // Key 49 goes home, where the next test starts.
        Phone.key(49);
        Phone.waitFor("home", 5000);
    }

    @Test
    public void b_aBinaryPageCarriesItsMedia() throws Exception {
        Phone.choose("Binary media");
        Page page = Phone.waitFor("media", 10000);
        assertEquals("4563", kinds(page.content));
        assertEquals(40, ((VideoPlayer) ((ItemList) page.content).items[2]).data.length);
        playThrough(page);
        Phone.key(49);
        Phone.waitFor("home", 5000);
    }

    @Test
    public void bb_aClipReleasedWhenItStopsStartsAgain() throws Exception {
        MediaPlayer clip = new MediaPlayer(java.nio.file.Files.readAllBytes(new java.io.File("stubs/portal/clip.3gp").toPath()), "video/3gpp");
        // With releaseOnEnd, stop also drops the player, so the second start has to prepare a new
        // one.
        clip.releaseOnEnd = true;
        clip.start();
        clip.stop();
        assertNull(clip.player);
        clip.start();
        assertNotNull("prepared again", clip.player);
        clip.stop();
    }

    @Test
    public void c_viewAndPlayAfterADownload() throws Exception {
        Phone.choose("Downloads");
        Phone.waitFor("list", 10000);
        Phone.choose("Ringtone");
        Phone.waitFor("dl-success", 10000);
        Phone.choose("Play");
        Page play = Phone.waitFor("view", 5000);
        assertEquals("Play", play.getTitle());
        // Half a second for the tune to start before its flag is read.
        Thread.sleep(500);
        BlockResource tune = (BlockResource) ((ItemList) play.content).items[0];
        assertTrue(tune.playing);
        Phone.choose("Stop");
        Phone.waitFor("dl-success", 5000);
        Phone.choose("Continue");
        Phone.waitFor("list", 10000);
        Phone.choose("Video");
        Phone.waitFor("dl-success", 10000);
        Phone.choose("Play");
        Page video = Phone.waitFor("view", 5000);
        VideoPlayer clip = (VideoPlayer) ((ItemList) video.content).items[0];
        // Up to 3 s for the video to start.
        for (int i = 0; i < 60 && !clip.playing; i++) {
            Thread.sleep(50);
        }
        assertTrue("the video plays", clip.playing);
    }
}
