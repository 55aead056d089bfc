package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import host.Portal;

/** Files, JAD installs, OMA DD downloads and My downloads, from the portal stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {
    /**
     * Runs once for the class. Every test starts on the Downloads list and goes back to it. Later
     * tests use files saved by earlier ones, so the NAME_ASCENDING order a_, b_, bb_, bc_, c_ …
     * matters.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("Permissions: off");
        Phone.waitFor("home", 20000);
        Phone.choose("Downloads");
        Phone.waitFor("list", 10000);
    }

    /**
     * Continue leaves the result page, and the next test starts on the list it goes back to.
     */
    static void back() throws Exception {
        Phone.choose("Continue");
        Phone.waitFor("list", 10000);
    }

    @Test
    public void a_aFileIsSavedInTheFolderOfItsKindWithTheResultPage() throws Exception {
        Phone.choose("Picture");
        Page result = Phone.waitFor("dl-success", 10000);
        assertEquals("Download complete.|Phone memory: Pictures|", Phone.text(result.content));
        assertEquals(102, Phone.file("0:/Pictures/picture.png").length());
        Phone.choose("View");
        Phone.waitFor("view", 5000);
        Phone.choose("OK");
        Phone.waitFor("dl-success", 5000);
        back();
    }

    @Test
    public void b_theOverwriteQuestionAnsweredNoThenYes() throws Exception {
        // Needs the picture.png saved by a_, or the overwrite question does not come.
        Phone.choose("Picture");
        Page question = Phone.waitFor("overwrite", 10000);
        assertEquals("Pictures/picture.png already exists. Replace it?|", Phone.text(question.content));
        Phone.choose("No");
        // No goes home rather than back to the list, so the list is opened again.
        Phone.waitFor("home", 5000);
        Phone.choose("Downloads");
        Phone.waitFor("list", 10000);
        Phone.choose("Picture");
        Phone.waitFor("overwrite", 10000);
        Phone.choose("Yes");
        Phone.waitFor("dl-success", 10000);
        // Yes fetches the picture again, as the portal's last recorded request shows.
        assertEquals("GET /picture.png", Portal.requests.get(Portal.requests.size() - 1));
        back();
    }

    @Test
    public void bb_aDownloadShowsItsProgressAndIsCancelled() throws Exception {
        Phone.choose("Large video");
        Page download = Phone.waitFor("download", 10000);
        assertEquals("Downloading...|", Phone.text(download.content));
        String remaining = null;
        // At most 40 polls, 50 ms apart (about 2 s), for the progress bar to get a label.
        for (int i = 0; i < 40 && remaining == null; i++) {
            remaining = com.siemens.ct.max.Max.getGame().progressBar.label;
            Thread.sleep(50);
        }
        assertTrue(remaining, remaining.endsWith("bytes"));
        Phone.choose("Cancel");
        assertEquals("Download cancelled.|", Phone.text(Phone.waitFor("info-message", 10000).content));
        Phone.choose("OK");
        Phone.waitFor("list", 10000);
    }

    @Test
    public void bc_aBodySentWithoutItsLengthIsSavedWhole() throws Exception {
        Phone.choose("Streamed ringtone");
        Phone.waitFor("dl-success", 10000);
        // The size is compared with the portal's source file, because the body came without a
        // length.
        assertEquals(new java.io.File("stubs/portal/ring.mid").length(), Phone.file("0:/Sounds/ring.mid").length());
        back();
    }

    @Test
    public void c_aZipIsUnpackedIntoTheFoldersOfItsFiles() throws Exception {
        // The existing readme is longer than the unpacked one, so any old bytes left after the new
        // end would show.
        Phone.file("0:/Misc").mkdirs();
        Files.write(Phone.file("0:/Misc/readme.txt").toPath(), "An older readme, longer than the one unpacked.\n".getBytes());
        Phone.choose("Archive");
        Phone.waitFor("dl-success", 10000);
        assertTrue(Phone.file("0:/Pictures/small.png").isFile());
        assertEquals("Unpacked from the archive.\n", Phone.read(Phone.file("0:/Misc/readme.txt")));
        // The archive itself is not kept after it is unpacked.
        assertFalse(Phone.file("0:/Misc/pack.zip").exists());
        back();
    }

    @Test
    public void d_aJadInstallWritesTheJarAndJadAndReports900() throws Exception {
        Phone.choose("Game");
        Page descriptor = Phone.waitFor("maxViewDD", 10000);
        assertEquals("Download this item?|Name: Game|Vendor: Portal|Size: 220 bytes|Version: 1.0|",
            Phone.text(descriptor.content));
        Phone.choose("Download");
        Page result = Phone.waitFor("dl-success", 10000);
        assertEquals("Start Game", ((MenuItem) result.items.elementAt(0)).getName());
        assertEquals(220, Phone.file("0:/Java/Applications/Game/Game.jar").length());
        assertTrue(Phone.read(Phone.file("0:/Java/Applications/Game/Game.jad")).startsWith("MIDlet-Name: Game"));
        // The portal records every request, so the status report is checked by its query string.
        assertTrue(Portal.requests.contains("GET /notify?dataname=Status&datavalue=900"));
        Phone.choose("Start Game"); // the emulator shows the request, and the program goes on
        // Lets the emulator's message go by before Continue is chosen.
        Phone.readAll();
        back();
    }

    @Test
    public void e_aRejectedOrBrokenDescriptorReports902And906() throws Exception {
        Phone.choose("Game");
        Phone.waitFor("maxViewDD", 10000);
        Phone.choose("Reject");
        Phone.waitFor("list", 10000);
        // Rejecting reports 902, and the broken descriptor below reports 906.
        assertTrue(Portal.requests.contains("GET /notify?dataname=Status&datavalue=902"));
        Phone.choose("Broken game");
        Phone.waitFor("error", 10000);
        assertTrue(Portal.requests.contains("GET /notify?dataname=Status&datavalue=906"));
        Phone.choose("OK");
        Phone.waitFor("list", 10000);
    }

    @Test
    public void ee_aSizeThatIsNoNumberIsShownAndTheInstalledAppIsKept() throws Exception {
        Phone.choose("Unsized game");
        Page descriptor = Phone.waitFor("maxViewDD", 10000);
        assertEquals("Download this item?|Name: Game|Vendor: Portal|Size: unknown|Version: 1.1|",
            Phone.text(descriptor.content));
        // Requests are counted from here, so only the ones this download makes are compared.
        int before = Portal.requests.size();
        Phone.choose("Download");
        Phone.waitFor("error", 10000);
        // The 906 report is the only request: the jar is not fetched.
        assertEquals("[GET /notify?dataname=Status&datavalue=906]",
            Portal.requests.subList(before, Portal.requests.size()).toString());
        // The Game installed by d_ stays as it was: same jar size and version 1.0 in its JAD.
        assertEquals(220, Phone.file("0:/Java/Applications/Game/Game.jar").length());
        assertTrue(Phone.read(Phone.file("0:/Java/Applications/Game/Game.jad")).contains("MIDlet-Version: 1.0"));
        Phone.choose("OK");
        Phone.waitFor("list", 10000);
        Phone.choose("Unsized tune");
        descriptor = Phone.waitFor("maxViewDD", 10000);
        // This descriptor shows its size as "?", where the game's showed "unknown".
        assertTrue(Phone.text(descriptor.content), Phone.text(descriptor.content).contains("|Size: ?|"));
        Phone.choose("Reject");
        Phone.waitFor("list", 10000);
    }

    @Test
    public void f_aDdDownloadIsCheckedSavedAndReported() throws Exception {
        int before = Portal.requests.size();
        Phone.choose("Tune");
        Phone.waitFor("maxViewDD", 10000);
        Phone.choose("Download");
        Phone.waitFor("dl-success", 10000);
        assertEquals(34, Phone.file("0:/Sounds/tune.mid").length());
        // Exactly the descriptor, then the object, then the report, in that order.
        assertEquals("[GET /item.dd, GET /tune.mid, GET /notify?dataname=Status&datavalue=900]",
            Portal.requests.subList(before, Portal.requests.size()).toString());
        back();
        Phone.choose("Wrong tune");
        Phone.waitFor("maxViewDD", 10000);
        Phone.choose("Download");
        Phone.waitFor("error", 10000); // the object is not of the descriptor's type
        // The object of the wrong type leaves the tune saved before with its content.
        assertFalse(Phone.read(Phone.file("0:/Sounds/tune.mid")).isEmpty());
        Phone.choose("OK");
    }

    @Test
    public void g_myDownloadsListsThemAndKeepsThemOverARestart() throws Exception {
        // Key 49 is the 1 key in MIDP codes; here it goes home first.
        Phone.key(49);
        Phone.choose("My downloads");
        Page list = Phone.waitFor("myDownloads", 5000);
        assertTrue(((MenuItem) list.items.elementAt(0)).getName().startsWith("tune.mid ("));
        Field instance = DownloadHistory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // read the stored history again, as a new start does
        DownloadHistory history = DownloadHistory.getInstance();
        String game = null;
        for (int i = 0; i < list.items.size(); i++) {
            String name = ((MenuItem) list.items.elementAt(i)).getName();
            assertTrue(name, Phone.file(history.getFile(name).substring(8)).isFile());
            if (name.startsWith("Game.jar")) {
                game = name;
            }
        }
        // The Game entry comes from d_; choosing it opens the result page with Start Game again.
        Phone.choose(game);
        assertEquals("Start Game", ((MenuItem) Phone.waitFor("dl-success", 5000).items.elementAt(0)).getName());
    }
}
