package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.siemens.ct.max.Max;

/**
 * Test helper: runs the MIDlet in the emulator without a window, with the stand-ins, over a new
 * phone folder, and presses the phone's keys. One MIDlet a JVM (Surefire forks a JVM a class).
 */
public final class Phone {
    public static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, SELECT = 53, UP = -59, DOWN = -60,
            REFRESH = -11, BACK = -12;

    public static File root;

    /** The portal stand-in's port in tests, and its address. */
    public static final int PORT = 18080;
    public static final String PORTAL = "http://127.0.0.1:" + PORT + "/";

    /** Starts the MIDlet with the JAD lines given (beside the program's own JAD). */
    public static void start(String... jadLines) throws Exception {
        root = new File("target/phone-" + System.nanoTime());
        root.mkdirs();
        System.setProperty("max.phone.root", root.getPath());
        System.setProperty("max.portal.dir", "stubs/portal");
        System.setProperty("max.portal.port", Integer.toString(PORT));
        File jad = new File(root, "test.jad");
        Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        for (int i = 0; i < jadLines.length; i++) {
            w.write(jadLines[i] + "\n");
        }
        w.close();
        Headless.main(new String[] { "--usesystemclassloader", "--device", "device/max-device.xml",
                "--impl", "host.PhoneHost", "--propertiesjad", jad.getPath(), "com.siemens.ct.max.Max" });
        waitFor("home", 20000);
    }

    /** Presses and releases a key. */
    public static void key(int code) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(50);
        display.keyReleased(code);
        Thread.sleep(150);
    }

    /** The page the canvas shows now. */
    public static Page page() {
        MainCanvas canvas = Max.getGame();
        return canvas == null ? null : canvas.currentPage;
    }

    /** Waits until the page with that name is shown, and it can take keys. */
    public static Page waitFor(String name, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Page p = page();
            if (p != null && name.equals(p.pageName)) {
                return p;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("page " + name + " not shown; showing " + (page() == null ? null : page().pageName));
    }

    /** Reads the bubble to its end (select pages it on), until the menu takes keys. */
    public static void readAll() throws InterruptedException {
        for (int i = 0; i < 100 && !Max.getGame().screenRenderer.isActive(); i++) {
            if (Max.getGame().overlayRenderer.autoAdvance && i % 5 == 4) {
                key(SELECT);
            }
            Thread.sleep(100);
        }
    }

    /** Reads the page, moves the selection to the item with that label, and selects it. */
    public static void choose(String label) throws InterruptedException {
        readAll();
        Page p = page();
        for (int i = 0; i < p.items.size(); i++) {
            if (label.equals(((MenuItem) p.items.elementAt(0 + i)).getName())) {
                for (int n = 0; n < 30 && !label.equals(selected()); n++) {
                    key(DOWN);
                }
                key(SELECT);
                return;
            }
        }
        throw new AssertionError("no item " + label + " on " + p.pageName);
    }

    /** The label of the selected item. */
    public static String selected() {
        MenuItem item = Max.getGame().screenRenderer.getSoftKeyItem(SELECT);
        return item == null ? null : item.getName();
    }

    /** A file of the phone's file system, by its phone path ("0:/…"). */
    public static File file(String phonePath) {
        return com.siemens.mp.io.file.PhoneFileSystem.toFile("file:///" + phonePath);
    }

    static String read(File f) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
