package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** J25: a language with no pack falls back to English, and right-to-left only comes with its pack. */
public class LanguageTest {
    @Test
    public void aLanguageWithoutAPackUsesEnglishLeftToRight() throws Exception {
        System.setProperty("com.siemens.language", "ar");
        Phone.start("Home-1: Portal, " + Phone.PORTAL + "index.xmadl");
        assertEquals("Home", Phone.waitFor("home", 20000).getTitle());
        assertEquals("Exit", Settings.getLanguageString(65));
        assertFalse(Settings.isRtl());
    }
}
