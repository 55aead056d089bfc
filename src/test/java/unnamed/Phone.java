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
    /**
     * MIDP key codes: 53 is the 5 key. The negative codes are the device's own keys.
     */
    public static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, SELECT = 53, UP = -59, DOWN = -60,
            REFRESH = -11, BACK = -12;

    public static File root;

    /** The names of the pages shown, in order. */
    public static final java.util.List<String> shown = new java.util.Vector<String>();

    /** The portal stand-in's port in tests, and its address. */
    public static final int PORT = 8080;
    public static final String PORTAL = "http://127.0.0.1:" + PORT + "/";

    /** Starts the MIDlet with the program's JAD and the lines given (their Home- links replace the JAD's). */
    public static void start(String... jadLines) throws Exception {
        // A new folder for each start, named by nanoTime, so no files are left from an earlier
        // run.
        start(new File("target/phone-" + System.nanoTime()), jadLines);
    }

    /** Starts the MIDlet over that phone folder. */
    public static void start(File phone, String... jadLines) throws Exception {
        root = phone;
        root.mkdirs();
        System.setProperty("max.phone.root", root.getPath());
        // A portal folder already set for the JVM is kept.
        if (System.getProperty("max.portal.dir") == null) {
            System.setProperty("max.portal.dir", "stubs/portal");
        }
        System.setProperty("max.portal.port", Integer.toString(PORT));
        File jad = new File(root, "test.jad");
        java.util.Map<String, String> lines = new java.util.LinkedHashMap<String, String>();
        // Each line is keyed by its name up to the first ":", in the JAD's order. Every line needs
        // a ":", or substring throws.
        for (String line : read(new File("Max.jad")).split("\n")) {
            lines.put(line.substring(0, line.indexOf(':')), line);
        }
        // A single Home- argument removes all of the JAD's Home- lines before the arguments go in.
        for (int i = 0; i < jadLines.length; i++) {
            if (jadLines[i].startsWith("Home-")) { // the test's own links only
                lines.keySet().removeIf(key -> key.startsWith("Home-"));
            }
        }
        for (int i = 0; i < jadLines.length; i++) {
            // An argument whose name the JAD already has replaces that line in place; new names go
            // at the end.
            lines.put(jadLines[i].substring(0, jadLines[i].indexOf(':')), jadLines[i]);
        }
        Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        for (String line : lines.values()) {
            w.write(line + "\n");
        }
        w.close();
        Headless.main(new String[] { "--usesystemclassloader", "--device", "device/max-device.xml",
                "--impl", "host.PhoneHost", "--propertiesjad", jad.getPath(), "com.siemens.ct.max.Max" });
        // Records each change of page in shown. As a daemon thread, it never keeps the JVM alive.
        Thread watch = new Thread() {
            public void run() {
                for (Page last = null;;) {
                    Page p = page();
                    if (p != last && p != null) { // a page shown again after none at all is not new
                        shown.add(p.pageName);
                        last = p;
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        watch.setDaemon(true);
        watch.start();
        // Up to 20 s (200 rounds of 100 ms) for the canvas to show a first page.
        for (int i = 0; i < 200 && page() == null; i++) {
            Thread.sleep(100);
        }
    }

    /** Presses and releases a key. */
    public static void key(int code) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        // Held for 50 ms, then 150 ms for the program to act on the key.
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
                Thread.sleep(10); // the watcher, which looks every 5 ms, has recorded the page by then
                return p;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("page " + name + " not shown; showing " + (page() == null ? null : page().pageName));
    }

    /** Reads the bubble to its end (select pages it on), until the menu takes keys. */
    public static void readAll() throws InterruptedException {
        for (int i = 0; i < 100 && !Max.getGame().screenRenderer.isActive(); i++) {
            // Select is pressed only every fifth round (about 0.5 s), and only while the bubble
            // moves on by keys.
            if (Max.getGame().overlayRenderer.autoAdvance && i % 5 == 4) {
                key(SELECT);
            }
            Thread.sleep(100);
        }
    }

    /** Reads the page and chooses the item with that label: by its soft key, or in the list. */
    public static void choose(String label) throws InterruptedException {
        readAll();
        // The soft keys are tried first. Otherwise DOWN is pressed at most 30 times until the
        // label is selected.
        if (label.equals(soft(RIGHT_SOFT))) {
            key(RIGHT_SOFT);
        } else if (label.equals(soft(LEFT_SOFT))) {
            key(LEFT_SOFT);
        } else {
            for (int n = 0; n < 30 && !label.equals(selected()); n++) {
                key(DOWN);
            }
            if (!label.equals(selected())) {
                throw new AssertionError("no item " + label + " on " + page().pageName);
            }
            key(SELECT);
        }
    }

    /** The label of the item on a soft key. */
    public static String soft(int key) {
        MenuList menu = Max.getGame().screenRenderer;
        // There is no soft key item until the menu has items.
        MenuItem item = menu.items == null ? null : menu.getSoftKeyItem(key);
        return item == null ? null : item.getName();
    }

    /** The form the program shows now: its fields are filled in, then a command is given. */
    public static javax.microedition.lcdui.Form form() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Object shown = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            if (shown instanceof javax.microedition.lcdui.Form) {
                return (javax.microedition.lcdui.Form) shown;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no form shown");
    }

    /** Gives the shown form the command with that label. */
    public static void command(String label) throws InterruptedException {
        Thread.sleep(300); // a person reads the form first
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.commandAction(new javax.microedition.lcdui.Command(label, javax.microedition.lcdui.Command.OK, 0),
            display.getCurrent());
        Thread.sleep(300);
    }

    /** The labels of a page's items, each followed by ";". */
    public static String labels(Page page) {
        String labels = "";
        for (int i = 0; i < page.items.size(); i++) {
            labels += ((MenuItem) page.items.elementAt(i)).getName() + ";";
        }
        return labels;
    }

    /** The texts of a page's bubble, each followed by "|". */
    public static String text(BaseItem item) {
        if (item instanceof TextValue) {
            return ((TextValue) item).getText() + "|";
        }
        String text = "";
        // Nested lists are walked depth first; an item that is neither text nor a list adds
        // nothing.
        for (int i = 0; item instanceof ItemList && i < ((ItemList) item).items.length; i++) {
            text += text(((ItemList) item).items[i]);
        }
        return text;
    }

    /** The label of the selected item. */
    public static String selected() {
        // The selected item is the one that SELECT would choose.
        return soft(SELECT);
    }

    /** A file of the phone's file system, by its phone path ("0:/…"). */
    public static File file(String phonePath) {
        return com.siemens.mp.io.file.PhoneFileSystem.toFile("file:///" + phonePath);
    }

    static String read(File f) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
