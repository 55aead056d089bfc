package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The rules the page jobs rest on: an XML page compiled, written in the binary form and read back. */
public class PageFormatTest {
    static Document compile(String xml) throws Exception {
        byte[] source = xml.getBytes("UTF-8");
        // The length given is the UTF-8 byte count, not the number of characters.
        return new WmlEncoder(new FormatTables(), null).encode(new ByteArrayInputStream(source), source.length, false);
    }

    static ResourceLoader readBack(Document compiled) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the binary form and reads it back from memory.
        new ResourceWriter().serialize(compiled, out);
        ResourceLoader loader = new ResourceLoader();
        loader.load(new ByteArrayInputStream(out.toByteArray()), new SkinProperties());
        return loader;
    }

    /**
     * State a has a par and a link to #b. State b has a seq, a back transition to #a, and a link
     * whose destination is the single letter "1".
     */
    static final String PAGE = "<?xml version=\"1.0\"?><madl><head><meta http-equiv=\"expires\" content=\"never\"/></head><body>"
        + "<state id=\"a\" label=\"A\"><par><simpletext value=\"x\"/><simpletext value=\"y\"/></par>"
        + "<transition label=\"To b\" dest=\"#b\"/></state>"
        + "<state id=\"b\" label=\"B\"><seq><simpletext value=\"p\"/><simpletext value=\"q\"/></seq>"
        + "<transition type=\"back\" dest=\"#a\"/><transition label=\"One\" dest=\"1\"/></state></body></madl>";

    @Test
    public void aCompiledPageReadsBackWithItsStatesItemsAndExpiry() throws Exception {
        ResourceLoader loader = readBack(compile(PAGE));
        assertEquals("a", loader.rootName);
        // An expires meta of "never" reads back as Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, loader.getExpires());
        Page a = loader.loadElement("a");
        assertEquals("A", a.getTitle());
        assertEquals("#b", ((MenuItem) a.items.elementAt(0)).getLocation().text);
        Page b = loader.loadElement("b");
        // The back transition becomes the home command rather than a menu item, so item 0 of b is
        // the "1" link.
        assertEquals("#a", b.getHomeCommand().getLocation().text);
        assertEquals("the last, one-letter string survives", "1", ((MenuItem) b.items.elementAt(0)).getLocation().text);
    }

    @Test
    public void parSharesABubblePageAndSeqGivesEachItsOwn() throws Exception {
        ResourceLoader loader = readBack(compile(PAGE));
        // Codes from BaseItem: 0 for the par list, 1 for the seq list.
        assertEquals(0, loader.loadElement("a").content.kind);
        assertEquals(1, loader.loadElement("b").content.kind);
    }

    @Test
    public void aPageWithAnAccentedIdAndATrailingAmpersandReadsBackFromAStreamOfSingleBytes() throws Exception {
        // Adds an accented id and link, and a text that ends in a bare "&" after an escaped
        // "&amp;".
        String page = PAGE.replace("id=\"b\"", "id=\"\u00e4b\"").replace("#b", "#\u00e4b").replace("value=\"p\"", "value=\"p&amp;q&\"");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ResourceWriter().serialize(compile(page), out);
        ResourceLoader loader = new ResourceLoader();
        // Each read returns at most one byte, so every multi-byte character and string arrives
        // split across reads.
        loader.load(new ByteArrayInputStream(out.toByteArray()) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1)); // a slow network
            }
        }, new SkinProperties());
        assertEquals("#\u00e4b", ((MenuItem) loader.loadElement("a").items.elementAt(0)).getLocation().text);
        Page b = loader.loadElement("\u00e4b");
        assertEquals("B", b.getTitle());
        // "p&amp;q&" reads back as "p&q": the escape is decoded and the bare ampersand at the end
        // is dropped.
        assertEquals("p&q|q|", Phone.text(b.content));
    }

    @Test
    public void aStoredVariantOfOneLetterIsKept() throws Exception {
        SkinProperties values = new SkinProperties();
        values.putValue("k", "t", "yes", "n");
        // A null is stored for "no" after "n"; the one-letter "n" must still be what "false"
        // finds.
        values.putValue("k", "t", "no", null);
        assertEquals("n", values.getVariant("k", "false"));
    }

    @Test
    public void textAfterACommentIsReadAndAClosingCommentEndsTheData() throws Exception {
        byte[] xml = "<a><!-- note -->\u00e9t\u00e9</a><!-- end -->".getBytes("UTF-8");
        MarkupTokenizer t = new MarkupTokenizer();
        // The length is in UTF-8 bytes, so each "é" counts twice.
        t.load(new ByteArrayInputStream(xml), xml.length);
        assertEquals(1, t.nextToken());
        assertEquals(3, t.nextToken());
        assertEquals("\u00e9t\u00e9", new String(t.text, "UTF-8"));
        // The comment before the text gives no token of its own; after the trailing comment only
        // -1 comes.
        assertEquals(0, t.nextToken());
        assertEquals(-1, t.nextToken());
    }

    @Test
    public void aLinkResolvesAgainstItsDocument() throws Exception {
        UrlResolver base = new UrlResolver("http://h/d/p.xmadl?x=1");
        assertEquals("http://h/d/p.xmadl?x=1#s", base.resolve("#s"));
        assertEquals("http://h/d/q.xmadl", base.resolve("q.xmadl"));
        // ".." climbs out of /d/ to the root.
        assertEquals("http://h/q.xmadl", base.resolve("../q.xmadl"));
        // A file URL with a drive part resolves like an http path.
        assertEquals("file:///0:/a/c", new UrlResolver("file:///0:/a/b").resolve("c"));
        assertEquals("a network-path reference", "http://other/x.xmadl", base.resolve("//other/x.xmadl"));
    }
}
