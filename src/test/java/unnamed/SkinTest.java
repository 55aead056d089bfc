package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.siemens.ct.max.Max;

/** The skin chooser, skin archives, 2D skin scripts, the 3D skin and the phone's theme. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkinTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("Permissions: off");
        Phone.waitFor("home", 20000);
    }

    /**
     * Key 49 leads back to the home page, as the wait in StartTest f_ shows.
     */
    static Page chooser() throws Exception {
        Phone.key(49);
        Phone.choose("Settings");
        Phone.waitFor("settings", 5000);
        Phone.choose("Skins");
        return Phone.waitFor("skinChooser", 5000);
    }

    static void download(String label) throws Exception {
        Phone.key(49);
        Phone.choose("Downloads");
        Phone.waitFor("list", 10000);
        Phone.choose(label);
        Phone.waitFor("skinChooser", 10000);
    }

    /** Shows a skin's preview, goes back, and returns the skin stored then. */
    static String previewAndBack(String label) throws Exception {
        Phone.choose(label);
        Phone.waitFor("skinHandler", 5000);
        Phone.key(Phone.BACK);
        Phone.waitFor("skinChooser", 5000);
        return Settings.getProperty("max:skin");
    }

    /** Plays a scene as the canvas does, until it ends. */
    static boolean playsToItsEnd(Scene scene) {
        scene.reset();
        scene.setRunning(true);
        Image screen = Image.createImage(132, 176);
        for (int i = 0; i < 50 && !scene.isDone(); i++) {
            scene.paint(screen.getGraphics(), false);
        }
        return scene.isDone();
    }

    @Test
    public void a_theChooserListsTheBuiltInSkinsAndThemeIsThePhonesOwn() throws Exception {
        assertEquals("Theme;Minimal;Portal skin;", Phone.labels(chooser()));
        assertTrue(SkinManager.getCurrentSkin() instanceof SkinArchive);
        assertEquals(0x000080, ((SkinArchive) SkinManager.getCurrentSkin()).foreColor);
    }

    @Test
    public void aa_backFromAPreviewBringsBackTheTheme() throws Exception {
        assertEquals("theme", previewAndBack("Minimal"));
        assertEquals(0x000080, ((SkinArchive) SkinManager.getCurrentSkin()).foreColor);
    }

    /** A layer that lasts one frame and notes its id when it is drawn. */
    static LayerAnimation layer(int id, final StringBuffer drawn) {
        LayerAnimation layer = new LayerAnimation(id) {
            public void update() {
            }

            public void reset() {
                // stopIndex -1 is what reset gives this layer. With sequenceLength 1, the layer
                // lasts one frame.
                stopIndex = -1;
            }

            public void render(javax.microedition.lcdui.Graphics g) {
                drawn.append(layerId).append(' ');
                super.render(g);
            }
        };
        layer.sequenceLength = 1;
        // reset runs once here, so the layer's state is set before the scene first uses it.
        layer.reset();
        return layer;
    }

    @Test
    public void ab_aSceneStartsAtItsIdleLayerAndPlaysAgainFromItsFirst() throws Exception {
        StringBuffer drawn = new StringBuffer();
        Scene speak = new Scene(320);
        speak.setFrames(new LayerAnimation[] { layer(101, drawn), layer(100, drawn), layer(104, drawn) });
        assertTrue(playsToItsEnd(speak));
        // The first layer, 101, is not drawn: playing starts at 100.
        assertEquals("100 104 ", drawn.toString());
        Scene appear = new Scene(300);
        appear.setFrames(new LayerAnimation[] { layer(102, drawn), layer(104, drawn) });
        assertTrue(playsToItsEnd(appear));
        // After reset the scene must end again, not stay done or stuck.
        assertTrue("and again", playsToItsEnd(appear));
    }

    @Test(timeout = 10000)
    public void ab_aSpriteOfTwoSequencesAlternatesThemOnEachReset() throws Exception {
        FrameSequence idle = new FrameSequence(100, 0, 0, "", "", 0, 16, 16);
        idle.addSequence(new int[] { 0 });
        idle.addSequence(new int[] { 1 });
        String played = "";
        for (int i = 0; i < 4; i++) {
            idle.reset();
            // Each reset switches to the other added sequence: 0, 1, 0, 1.
            played += idle.frameSequence[0];
        }
        assertEquals("0101", played);
    }

    @Test
    public void ac_aColourSchemeWithAnEmptyLineKeepsItsLineNumbers() throws Exception {
        java.util.zip.ZipFile ocean = new java.util.zip.ZipFile(Phone.file("0:/Skins/Ocean.scs"));
        java.util.zip.ZipOutputStream blank = new java.util.zip.ZipOutputStream(
            new java.io.FileOutputStream(Phone.file("0:/Skins/Blank.scs")));
        for (String name : new String[] { "SkinApplicationImage.png", "SkinScheme.col" }) {
            byte[] data = new byte[(int) ocean.getEntry(name).getSize()];
            new java.io.DataInputStream(ocean.getInputStream(ocean.getEntry(name))).readFully(data);
            blank.putNextEntry(new java.util.zip.ZipEntry(name));
            // Only the scheme file changes: its first "x" is dropped. The image is copied
            // unchanged.
            blank.write(name.endsWith(".col") ? new String(data, "UTF-8").replaceFirst("x", "").getBytes("UTF-8") : data);
        }
        blank.close();
        ocean.close();
        // foreColor must still come out as 0x000080 from the changed scheme.
        assertEquals(0x000080, new SkinArchive("Blank").foreColor);
    }

    @Test(timeout = 20000)
    public void ad_anArchiveGivesEachEntryAtItsPlaceAndAShortOneFails() throws Exception {
        Phone.file("0:/Misc").mkdirs();
        // The header lists a.txt of 3 bytes and b.txt of 2. AAA and BB follow, so b.txt must read
        // BB.
        Files.write(Phone.file("0:/Misc/two.arc").toPath(), "002005a.txt00003005b.txt00002AAABB".getBytes());
        assertTrue(FileStore.openArchive("file:///0:/Misc/two.arc"));
        assertEquals("BB", new String(FileStore.readEntry("b.txt")));
        // c.txt claims 9 bytes but only CC follows, so opening fails.
        Files.write(Phone.file("0:/Misc/short.arc").toPath(), "001005c.txt00009CC".getBytes());
        assertFalse(FileStore.openArchive("file:///0:/Misc/short.arc"));
    }

    @Test
    public void b_aSkinArchiveInstallsAndItsScriptPlaysAndIsKept() throws Exception {
        download("Portal skin");
        assertTrue(Phone.file("0:/Java/Max/skin/portal/max.bmask").isFile());
        assertEquals("Theme;Minimal;Portal skin;portal;", Phone.labels(Phone.page()));
        Phone.choose("portal");
        assertEquals("Activate;Delete;", Phone.labels(Phone.waitFor("skinHandler", 5000)));
        SkinConfig skin = (SkinConfig) SkinManager.getCurrentSkin();
        Field style = MenuList.class.getDeclaredField("style");
        style.setAccessible(true);
        // style is private, so reflection checks that the menu renderer holds the same skin
        // object.
        assertSame("the menu takes the chosen skin", skin, style.get(Max.getGame().screenRenderer));
        assertEquals(0xFFFFE0, skin.getBackColor());
        assertEquals(80, skin.getWidth());
        Scene appear = skin.getElement(300);
        assertEquals(102, appear.frames[0].layerId);
        assertTrue("the appear scene ends", playsToItsEnd(appear));
        assertEquals(101, skin.getElement(320).frames[0].layerId);
        skin.getIcon(101); // the speaking animation's number, built as a sequence above
        Phone.choose("Activate");
        Phone.waitFor("skinChooser", 5000);
        assertEquals("portal", Settings.getProperty("max:skin"));
        Phone.key(49);
        Phone.choose("Info"); // a page spoken by the new skin
        Phone.waitFor("info", 5000);
        // The same object is still current after another page is shown.
        assertSame(skin, SkinManager.getCurrentSkin());
    }

    @Test
    public void c_theThreeDimensionalSkinLoadsThroughTheRendererAndBackReverts() throws Exception {
        download("3D skin");
        Phone.choose("model");
        Phone.waitFor("skinHandler", 5000);
        SkinConfig skin = (SkinConfig) SkinManager.getCurrentSkin();
        assertTrue(skin.getElement(320).frames[0] instanceof ModelAnimator);
        Phone.key(Phone.BACK);
        Phone.waitFor("skinChooser", 5000);
        // portal was activated in b_, so leaving the preview goes back to it.
        assertEquals("portal", Settings.getProperty("max:skin"));
        assertEquals("portal", ((SkinConfig) SkinManager.getCurrentSkin()).skinName);
    }

    @Test
    public void d_aDownloadedSkinIsDeleted() throws Exception {
        Phone.choose("model");
        Phone.waitFor("skinHandler", 5000);
        Phone.choose("Delete");
        Phone.choose("Yes");
        Page list = Phone.waitFor("skinChooser", 5000);
        assertFalse(Phone.file("0:/Java/Max/skin/model").exists());
        assertEquals("Theme;Minimal;Portal skin;portal;", Phone.labels(list));
        assertEquals("the theme is in use again", "theme", previewAndBack("Minimal"));
    }

    @Test
    public void e_afterAResetTheThemeIsInUseAgain() throws Exception {
        Phone.choose("portal");
        Phone.waitFor("skinHandler", 5000);
        Phone.choose("Activate");
        SettingsTest.reset();
        chooser();
        assertEquals("theme", previewAndBack("Minimal"));
    }
}
