package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.siemens.ct.max.Max;

/** A language with no pack falls back to English, and right-to-left only comes with its pack; idle exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest {
    @Test
    public void a_aLanguageWithoutAPackUsesEnglishLeftToRight() throws Exception {
        // Set before the MIDlet starts. There is no pack for ar, so English strings and
        // left-to-right are expected.
        System.setProperty("com.siemens.language", "ar");
        Phone.start("Home-1: Portal, " + Phone.PORTAL + "index.xmadl");
        assertEquals("Home", Phone.waitFor("home", 20000).getTitle());
        assertEquals("Exit", Settings.getLanguageString(65));
        assertFalse(Settings.isRtl());
    }

    @Test
    public void b_fiveMinutesWithoutAKeyEndTheMidlet() throws Exception {
        // Runs in the MIDlet left by a_, which NAME_ASCENDING runs first.
        Field idle = MainCanvas.class.getDeclaredField("idleMillis");
        idle.setAccessible(true);
        Phone.key(Phone.DOWN); // a key starts the five minutes again
        assertTrue(idle.getLong(Max.getGame()) < 1000);
        // Only 500 ms short of the limit, so the MIDlet should end within the 5 s poll below.
        idle.setLong(Max.getGame(), 5 * 60 * 1000 - 500); // as if no key came for nearly five minutes
        for (int i = 0; i < 50 && Max.instance != null; i++) {
            Thread.sleep(100);
        }
        assertNull("the MIDlet has ended", Max.instance);
    }
}
