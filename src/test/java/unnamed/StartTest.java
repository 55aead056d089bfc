package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.siemens.ct.max.Max;

/** Start, home and keys, info screens, errors and questions, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        // missing.xmadl is not in the portal, so d_ gets the error page.
        Phone.start("Home-1: Portal, " + Phone.PORTAL + "index.xmadl",
            "Home-2: Missing, " + Phone.PORTAL + "missing.xmadl", "Permissions: off");
        Phone.waitFor("home", 20000);
    }

    @Test
    public void a_homeListsTheLinksAndTheBuiltInScreens() throws Exception {
        Page home = Phone.waitFor("home", 5000);
        assertEquals("Home", home.getTitle());
        // The home links come first, then the built-in screens.
        assertEquals("Portal;Missing;Messages;Settings;Info;Exit;", Phone.labels(home));
    }

    @Test
    public void b_upAndDownMoveASoftKeyWithoutAnItemDoesNothing() throws Exception {
        Phone.readAll();
        assertEquals("Portal", Phone.selected());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals("Messages", Phone.selected());
        Phone.key(Phone.UP);
        assertEquals("Missing", Phone.selected());
        Phone.key(Phone.LEFT_SOFT); // no item on the left soft key: nothing happens
        Phone.waitFor("home", 5000);
        assertEquals("Missing", Phone.selected());
    }

    @Test
    public void c_infoScreensAndTheCredits() throws Exception {
        Phone.choose("Info");
        assertEquals("Help;Legal notice;About;", Phone.labels(Phone.waitFor("info", 5000)));
        Phone.choose("Help");
        assertEquals("Help", Phone.waitFor("help", 5000).getTitle());
        Phone.choose("OK");
        Phone.waitFor("home", 5000);
        Phone.choose("Info");
        Phone.choose("About");
        Page about = Phone.waitFor("about", 5000);
        String text = "";
        for (int i = 0; i < ((ItemList) about.content).items.length; i++) {
            BaseItem item = ((ItemList) about.content).items[i];
            if (item instanceof TextValue) {
                text += ((TextValue) item).getText() + "|";
            }
        }
        assertTrue(text, text.startsWith("Version: 1.0.0|Phone: "));
        Phone.key(Phone.BACK);
        Phone.waitFor("info", 5000);
        Phone.readAll();
        for (int i = 0; i < 3; i++) {
            // Three REFRESH presses on info open the credits page, which has an empty name.
            Phone.key(Phone.REFRESH);
        }
        Phone.waitFor("", 5000); // the credits page
        Phone.choose("Home");
        Phone.waitFor("home", 5000);
    }

    @Test
    public void d_aFailedLoadShowsTheErrorPageWithDetails() throws Exception {
        Phone.choose("Missing");
        Page error = Phone.waitFor("error", 10000);
        assertEquals("Download failed", error.getTitle());
        Phone.choose("Info");
        Phone.waitFor("error-detail", 5000);
        Phone.choose("OK");
        Phone.waitFor("home", 5000);
    }

    @Test
    public void f_pauseAndResumeKeepThePage() throws Exception {
        Phone.readAll();
        // Pause and resume are called directly, as the platform would call them.
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(500);
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(500);
        Phone.waitFor("home", 5000);
        Phone.choose("Info");
        Phone.waitFor("info", 5000);
        Phone.key(49);
        Phone.waitFor("home", 5000);
    }

    @Test
    public void z_exitPlaysTheDisappearSceneAndEndsTheMidlet() throws Exception {
        Phone.choose("Exit");
        Phone.waitFor("disappear", 5000);
        // Polls for up to 100 × 100 ms = 10 s for the disappear scene to finish and the MIDlet to
        // end.
        for (int i = 0; i < 100 && Max.instance != null; i++) {
            Thread.sleep(100);
        }
        assertNull("the MIDlet has ended", Max.instance);
    }
}
