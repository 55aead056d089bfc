package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The first run asks the subscription question once, then goes to the Standard-Startup page. */
public class FirstRunTest {
    @Test
    public void theFirstRunAsksThenOpensTheStartupPage() throws Exception {
        // Subscription-Startup: true makes the first run ask. The file must already hold
        // firstTime=false before the question is answered.
        Phone.start("Home-1: Portal, " + Phone.PORTAL + "index.xmadl", "Standard-Startup: 1",
            "Permissions: off", "Subscription-Startup: true");
        Page startup = Phone.waitFor("startup", 20000);
        assertEquals("Welcome", startup.getTitle());
        assertTrue(Phone.read(Phone.file("0:/Java/Max/properties")).contains("max:firstTime=false"));
        Phone.choose("No");
        assertEquals("Portal", Phone.waitFor("start", 10000).getTitle());
    }
}
