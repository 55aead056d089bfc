package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.siemens.mp.game.Light;

import host.Portal;

/** J3 to J7: portal pages from the portal stand-in, with the internet permission page on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortalTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("Home-1: Portal, " + Phone.PORTAL + "index.xmadl");
        File local = Phone.file("0:/pages/local.xmadl");
        local.getParentFile().mkdirs();
        Files.copy(new File("stubs/portal/local.xmadl").toPath(), local.toPath());
        Phone.waitFor("home", 20000);
    }

    @Test
    public void a_aPortalLinkAsksForTheInternetThenShowsThePage() throws Exception {
        Phone.choose("Portal");
        Phone.waitFor("sec-i", 10000);
        Phone.choose("Always");
        Page start = Phone.waitFor("start", 10000);
        assertEquals("Portal", start.getTitle());
        assertEquals("Hello, welcome to the portal.|Choose a page below.|", Phone.text(start.content));
        assertTrue("paged by the user", start.hidden);
        assertEquals("News", ((MenuItem) start.items.elementAt(0)).getName());
    }

    @Test
    public void b_linksInTheDocumentBackSymbolsSetvarAndActions() throws Exception {
        Phone.choose("News");
        Page news = Phone.waitFor("news", 5000);
        assertEquals("News on MicroEmulator-2.0", news.getTitle());
        assertEquals("No news today, version 1.0.0.|", Phone.text(news.content));
        Phone.key(Phone.BACK);
        Page start = Phone.waitFor("start", 5000);
        assertEquals("Hi again, welcome to the portal.|Choose a page below.|", Phone.text(start.content));
        Phone.choose("Light on");
        for (int i = 0; i < 20 && !Light.on; i++) {
            Thread.sleep(100);
        }
        assertTrue(Light.on);
    }

    @Test
    public void c_anotherDocumentWithAQueryParameterAndASequence() throws Exception {
        Phone.choose("Other document");
        Page first = Phone.waitFor("first", 10000);
        assertEquals("Hello Anna.|", Phone.text(first.content));
        Phone.shown.clear();
        Phone.choose("Next");
        Thread.sleep(2000);
        assertEquals("the sequence goes back by itself", "[second, first]", Phone.shown.toString());
        Phone.choose("Portal");
        Phone.waitFor("start", 10000);
    }

    @Test
    public void d_aCachedPageIsReusedAndTheRefreshQuestionReloads() throws Exception {
        int before = Portal.requests.size();
        Phone.key(49);
        Phone.choose("Portal");
        Phone.waitFor("start", 10000);
        Phone.choose("Reload");
        Phone.waitFor("question", 5000);
        Phone.choose("No");
        Phone.waitFor("start", 10000);
        assertEquals("no request for a fresh cached page", before, Portal.requests.size());
        Phone.readAll();
        Phone.key(Phone.REFRESH);
        Phone.waitFor("question", 5000);
        Phone.choose("Yes");
        Phone.waitFor("start", 10000);
        assertEquals("GET /index.xmadl", Portal.requests.get(before));
    }

    @Test
    public void e_anExpiredPageAsksBeforeItShows() throws Exception {
        Phone.choose("Old page");
        Page question = Phone.waitFor("question", 10000);
        assertEquals("This page has already expired.|", Phone.text(question.content));
        Phone.choose("OK");
        Phone.waitFor("old", 10000);
        Phone.choose("Portal");
        Phone.waitFor("start", 10000);
    }

    @Test
    public void f_aLocalPageComesFromThePhonesFiles() throws Exception {
        Phone.choose("Local page");
        assertEquals("On the phone", Phone.waitFor("local", 10000).getTitle());
        Phone.choose("Home");
        Phone.waitFor("home", 5000);
    }
}
