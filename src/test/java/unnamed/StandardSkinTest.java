package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** When the standard skin is not on the phone, the chooser offers to download it. */
public class StandardSkinTest {
    @Test
    public void theStandardSkinDownloadsAndInstalls() throws Exception {
        // This test starts its own phone. The Standard-Skin entry gives label, name and address of
        // the skin.
        Phone.start("Permissions: off", "Standard-Skin: Portal skin, portal, " + Phone.PORTAL + "portal.mask");
        Phone.waitFor("home", 20000);
        Phone.choose("Settings");
        Phone.choose("Skins");
        Page chooser = Phone.waitFor("skinChooser", 5000);
        assertEquals("Download skins", ((MenuItem) chooser.items.elementAt(0)).getName());
        Phone.choose("Download skins");
        Phone.waitFor("skinChooser", 10000);
        // Gives the chooser time to rebuild its list after the install.
        Thread.sleep(500);
        Page after = Phone.page();
        assertEquals("Theme", ((MenuItem) after.items.elementAt(0)).getName());
        assertEquals("Portal skin", ((MenuItem) after.items.elementAt(2)).getName());
        assertTrue(Phone.file("0:/Java/Max/skin/portal/max.bmask").isFile());
    }
}
