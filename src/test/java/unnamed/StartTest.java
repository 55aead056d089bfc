package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J1, J2: the MIDlet starts and shows home with the JAD's links. */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("Home-1: Portal, http://127.0.0.1:1/index.xmadl", "Home-2: News, http://127.0.0.1:1/news.xmadl");
    }

    @Test
    public void homeListsTheLinksAndTheBuiltInScreens() throws Exception {
        Page home = Phone.waitFor("home", 5000);
        assertEquals("Home", home.getTitle());
        String labels = "";
        for (int i = 0; i < home.items.size(); i++) {
            labels += ((MenuItem) home.items.elementAt(i)).getName() + ";";
        }
        assertEquals("Portal;News;Settings;Info;Exit;", labels);
    }
}
