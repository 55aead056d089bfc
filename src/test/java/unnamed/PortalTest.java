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

/** Portal pages from the portal stand-in, with the internet permission page on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortalTest {
    /**
     * The portal serves pages from this copied folder. bb_, dd_ and g_ rewrite pages in it while
     * the tests run.
     */
    static File portal;

    @BeforeClass
    public static void start() throws Exception {
        // a copy of the sample portal, where a test adds a page
        portal = new File("target/portal-" + System.nanoTime());
        // A name based on nanoTime gives a new empty folder on each run. Files.copy without
        // REPLACE_EXISTING throws if the target file already exists.
        portal.mkdirs();
        for (File f : new File("stubs/portal").listFiles()) {
            if (f.isFile()) {
                Files.copy(f.toPath(), new File(portal, f.getName()).toPath());
            }
        }
        // This is set before Phone.start, so it is already in place when the phone starts.
        System.setProperty("max.portal.dir", portal.getPath());
        // Each entry is "label, address". The later tests choose these labels from the home page.
        Phone.start("Home-1: Portal, " + Phone.PORTAL + "index.xmadl", "Home-2: Soon, " + Phone.PORTAL + "soon.xmadl",
            "Home-3: Twice, " + Phone.PORTAL + "twice.xmadl", "Home-4: Only, " + Phone.PORTAL + "only.xmadl");
        // f_ opens this page from the phone's own files, not from the portal.
        File local = Phone.file("0:/pages/local.xmadl");
        local.getParentFile().mkdirs();
        Files.copy(new File("stubs/portal/local.xmadl").toPath(), local.toPath());
        Phone.waitFor("home", 20000);
    }

    /**
     * Tests run in name order (a_, b_, bb_, c_, …). Each one starts on the page the one before
     * left, mostly start.
     */
    @Test
    public void a_aPortalLinkAsksForTheInternetThenShowsThePage() throws Exception {
        Phone.choose("Portal");
        Phone.waitFor("sec-i", 10000);
        // Later tests load pages without answering sec-i again, so the answer given here must be
        // the lasting one.
        Phone.choose("Always");
        Page start = Phone.waitFor("start", 10000);
        assertEquals("Portal", start.getTitle());
        // Phone.text ends each text item with "|".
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
        // On the second visit the greeting changes from "Hello" to "Hi again".
        assertEquals("Hi again, welcome to the portal.|Choose a page below.|", Phone.text(start.content));
        Phone.choose("Light on");
        // The light is switched asynchronously, so this polls for up to 20 × 100 ms = 2 s.
        for (int i = 0; i < 20 && !Light.on; i++) {
            Thread.sleep(100);
        }
        assertTrue(Light.on);
    }

    @Test
    public void bb_eachOfTwoPageActionsRuns() throws Exception {
        // twice.xmadl is rewritten before it is first loaded, so the portal serves these two
        // actions: a cache expiry for index.xmadl, and a skin request.
        Files.write(new File(portal, "twice.xmadl").toPath(), ("<madl><body><state id=\"twice\" label=\"Twice\">"
            + "<action id=\"action://cache\" value=\"expiry\"><param key=\"uri\" value=\"" + Phone.PORTAL
            + "index.xmadl\"/></action><action id=\"action://skinActivator\" value=\"minimal\"/>"
            + "<simpletext value=\"Two actions.\"/></state></body></madl>").getBytes());
        Phone.key(49);
        Phone.choose("Twice");
        Phone.waitFor("twice", 10000);
        // This gives the second action time to run after the page shows.
        Thread.sleep(500);
        assertEquals("minimal", SkinManager.getRequestedSkin());
        // The count is taken after twice loads. The first request after it must be a fresh GET of
        // index, because the cached copy was expired.
        int before = Portal.requests.size();
        Phone.key(49);
        Phone.choose("Portal");
        Phone.waitFor("start", 10000);
        assertEquals("the cached page has expired", "GET /index.xmadl", Portal.requests.get(before));
    }

    @Test
    public void c_anotherDocumentWithAQueryParameterAndASequence() throws Exception {
        Phone.choose("Other document");
        Page first = Phone.waitFor("first", 10000);
        assertEquals("Hello Anna.|", Phone.text(first.content));
        // Only the pages shown after Next are recorded.
        Phone.shown.clear();
        Phone.choose("Next");
        // Two seconds for the sequence to show second and then go back to first by itself.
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
        // Answering No serves the cached start page and makes no request.
        assertEquals("no request for a fresh cached page", before, Portal.requests.size());
        Phone.readAll();
        Phone.key(Phone.REFRESH);
        Phone.waitFor("question", 5000);
        Phone.choose("Yes");
        Phone.waitFor("start", 10000);
        assertEquals("GET /index.xmadl", Portal.requests.get(before));
    }

    /** Opens a home link's page, then the Portal page, so that another document is the current one. */
    static void openThenAnother(String link, String page) throws Exception {
        Phone.key(49);
        Phone.choose(link);
        Phone.waitFor(page, 10000);
        Phone.key(49);
        Phone.choose("Portal");
        Phone.waitFor("start", 10000);
        Phone.key(49);
        Phone.waitFor("home", 5000);
    }

    @Test
    public void dd_anExpiredCachedCopyAsksReloadOrUseTheOldOne() throws Exception {
        // The page expires 8 s from now. That is long enough for the first open to count as fresh.
        final long SOON = System.currentTimeMillis() + 8000;
        // The literal 'Z' is only true when the formatter uses UTC.
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        Files.write(new File(portal, "soon.xmadl").toPath(), ("<madl><head><meta http-equiv=\"expires\" content=\""
            + utc.format(new java.util.Date(SOON)) + "\"/></head><body><state id=\"soon\" label=\"Soon\">"
            + "<simpletext value=\"Soon out of date.\"/></state></body></madl>").getBytes());
        openThenAnother("Soon", "soon");
        // This waits until one second past the expiry, so the stored copy is out of date.
        while (System.currentTimeMillis() < SOON + 1000) {
            Thread.sleep(200);
        }
        int before = Portal.requests.size();
        Phone.choose("Soon");
        Page question = Phone.waitFor("question", 10000);
        assertEquals("The stored page is out of date. Load the current version?|", Phone.text(question.content));
        Phone.choose("No");
        Phone.waitFor("soon", 10000);
        assertEquals("the old copy, with no request", before, Portal.requests.size());
        Phone.key(49);
        Phone.choose("Portal");
        Phone.waitFor("start", 10000);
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
        CacheManager pages = CacheManager.getInstance();
        pages.clearCurrent(); // mode 5 with no current document loads the one asked for
        assertEquals("start", pages.open(new StringPair(Phone.PORTAL + "index.xmadl", ""), 5, false, false, null).pageName);
    }

    @Test
    public void f_aLocalPageComesFromThePhonesFiles() throws Exception {
        Phone.choose("Local page");
        assertEquals("On the phone", Phone.waitFor("local", 10000).getTitle());
        Phone.choose("Home");
        Phone.waitFor("home", 5000);
    }

    @Test
    public void g_aStoredPageWhoseOnlyImageCannotBeReadOpensAgain() throws Exception {
        // picture.png is the page's only image. The test expects the cached page to open again
        // even though that image cannot be read.
        Files.write(new File(portal, "only.xmadl").toPath(), ("<madl><head><meta http-equiv=\"expires\" content=\"+60\"/>"
            + "</head><body><state id=\"only\" label=\"Only\"><img src=\"" + Phone.PORTAL + "picture.png\"/>"
            + "<simpletext value=\"No picture.\"/></state></body></madl>").getBytes());
        openThenAnother("Only", "only");
        Phone.choose("Only"); // read from the cache
        assertEquals("No picture.|", Phone.text(Phone.waitFor("only", 10000).content));
    }
}
