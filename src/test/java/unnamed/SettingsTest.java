package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import host.Portal;

/** Input items, the portal login and the Settings screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    @BeforeClass
    public static void start() throws Exception {
        // MCC 262 and language en match the operator file's "262.*.*" and "262.*.en" entries.
        System.setProperty("com.siemens.MCC", "262");
        System.setProperty("com.siemens.language", "en");
        System.setProperty("Dir-Misc", "%1/FromSystem");
        // root is set before the start, so the operator file written below is in place when the
        // phone reads it.
        Phone.root = new File("target/phone-" + System.nanoTime()); // the operator file is there before the start
        File operator = new File(Phone.root, "2/PersistentData/Max/max.dat");
        operator.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(operator);
        // e_ expects "262.*.en" to beat "262.*.*" and the line with no prefix to apply on any
        // network. The empty line between them must not break reading.
        out.write(("262.*.*.Dir-Sounds:%1/Operator\n\nDir-Videos:%1/AnyOperator\n"
            + "262.*.*.Greeting:any\n262.*.en.Greeting:English\n").getBytes());
        out.close();
        Phone.start(Phone.root, "Permissions: off");
        Phone.waitFor("home", 20000);
    }

    /**
     * Fills the first text field of the item's form, confirms it, and waits to be back on the form
     * page.
     */
    static void enter(String item, String value) throws Exception {
        Phone.choose(item);
        Form form = Phone.form();
        ((TextField) form.get(0)).setString(value);
        Phone.command("OK");
        Phone.waitFor("form", 5000);
    }

    static String stored() throws Exception {
        File input = Phone.file("0:/Java/Max/user-input");
        // No file means nothing is stored. That counts as "".
        return input.exists() ? Phone.read(input) : "";
    }

    @Test
    public void a_anInputItemKeepsItsValueForTheDocumentAndStoresIt() throws Exception {
        Phone.choose("Your data");
        Phone.waitFor("form", 10000);
        enter("Your name", "Anna");
        enter("Age", "33");
        assertEquals("Name: Anna, age: 33.|", Phone.text(Phone.page().content));
        // Stored input begins with the document's address and "|".
        assertTrue(stored().startsWith(Phone.PORTAL + "form.xmadl|"));
        Field instance = FormStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The singleton is cleared first, so getInstance below builds a new one from the file.
        // settingsStore is then pointed at that new store.
        instance.set(null, null); // read the stored input again, as a new start does
        Field store = MaxSettings.class.getDeclaredField("settingsStore");
        store.setAccessible(true);
        store.set(null, FormStore.getInstance());
        Phone.choose("Your name");
        assertEquals("Anna", ((TextField) Phone.form().get(0)).getString());
        Phone.command("Cancel");
        Phone.waitFor("form", 5000);
    }

    @Test
    public void b_withSaveUserInputOffNothingIsStoredAndClearEmptiesIt() throws Exception {
        Phone.key(49);
        Phone.choose("Settings");
        Phone.waitFor("settings", 5000);
        // Save user input defaults to on (see d_), so this choice turns it off.
        Phone.choose("Save user input");
        Phone.choose("Clear saved input");
        Phone.waitFor("clearInput", 5000);
        Phone.choose("Yes");
        Phone.waitFor("info-message", 5000);
        assertEquals("", stored());
        Phone.choose("OK");
        Phone.choose("Your data");
        Phone.waitFor("form", 10000);
        enter("Home page", "http://example.org/");
        assertEquals("", stored());
    }

    @Test
    public void c_aLoginPageAsksCancelGivesUpRememberKeepsTheLogin() throws Exception {
        Phone.choose("Members");
        Phone.form();
        Phone.command("Cancel");
        assertEquals("Download cancelled.|", Phone.text(Phone.waitFor("info-message", 10000).content));
        Phone.choose("OK");
        Phone.waitFor("form", 10000);
        Phone.choose("Members");
        Form login = Phone.form();
        ((TextField) login.get(0)).setString("user");
        ((TextField) login.get(1)).setString("secret");
        ((ChoiceGroup) login.get(2)).setSelectedIndex(0, true);
        Phone.command("OK");
        assertEquals("Welcome, member.|", Phone.text(Phone.waitFor("members", 10000).content));
        assertEquals("GET /secure/members.xmadl", Portal.requests.get(Portal.requests.size() - 1));
        String properties = Phone.read(Phone.file("0:/Java/Max/properties"));
        assertTrue(properties.contains("max:httpUser="));
        // The stored login is not kept as typed. shiftDown gives back "user".
        assertEquals("user", MaxSettings.shiftDown(Settings.getStoredValue("max:httpUser")));
    }

    /**
     * SkinTest also uses this method to bring back the default settings.
     */
    static void reset() throws Exception {
        Phone.key(49);
        Phone.choose("Settings");
        Phone.choose("Reset settings");
        Phone.waitFor("reset", 5000);
        Phone.choose("Yes");
        Phone.waitFor("info-message", 5000);
    }

    @Test
    public void d_settingsChangeWhatTheyNameAndResetRestoresTheDefaults() throws Exception {
        Phone.key(49);
        Phone.choose("Settings");
        Phone.waitFor("settings", 5000);
        assertTrue(Settings.sound);
        Phone.choose("Sound");
        // Polls for up to 2 s for the setting to change.
        for (int i = 0; i < 20 && Settings.sound; i++) {
            Thread.sleep(100);
        }
        assertFalse(Settings.sound);
        Phone.choose("Save downloads to");
        Phone.waitFor("saveDownloads", 5000);
        Phone.choose("Memory card");
        Thread.sleep(500);
        assertEquals("mmc", MaxSettings.getMaxValue("max:defaultStorage", false));
        // "%1/Operator" becomes "4:/Operator" with the card chosen, and "0:/Operator" on the phone
        // drive (see e_).
        assertEquals("the card, in the operator's folder", "4:/Operator", MimeRegistry.resolveFolder((byte) 0, true));
        reset();
        assertTrue(Settings.sound);
        // Reset brings back ffs and saveUserInput true.
        assertEquals("ffs", MaxSettings.getMaxValue("max:defaultStorage", false));
        assertEquals("true", MaxSettings.getMaxValue("max:saveUserInput", false));
    }

    @Test
    public void e_theLookupOrderStoredSystemJadAndTheOperatorFile() throws Exception {
        assertEquals("the operator's entry for this network", "0:/Operator", MimeRegistry.resolveFolder((byte) 0, false));
        assertEquals("the operator's entry for any network", "0:/AnyOperator", MimeRegistry.resolveFolder((byte) 4, false));
        assertEquals("a system property before the JAD", "%1/FromSystem", Settings.getProperty("Dir-Misc"));
        Settings.setValue("Dir-Misc", "%1/Stored");
        // A stored value beats the system property set in start().
        assertEquals("a stored value first", "%1/Stored", Settings.getProperty("Dir-Misc"));
        assertEquals("the operator's entry for this language", "English", MaxSettings.getAppProperty("Greeting"));
        Settings.setValue("Steps", "7");
        assertEquals("a stored number", 7, Settings.getIntProperty("Steps"));
    }
}
