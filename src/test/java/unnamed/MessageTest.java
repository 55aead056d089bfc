package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import host.Portal;
import host.SmsNetwork;

/** Messages from the SMS network stand-in, the inbox, subscriptions and sending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessageTest {
    /**
     * After the first four characters, the fields are separated by ";": the text, "Greeting"
     * (shown in brackets), the link and the link's label.
     */
    static final String NEWS = "0101Hello there;Greeting;" + Phone.PORTAL + "index.xmadl;Open the portal";

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.waitFor("home", 20000);
    }

    static int count() {
        return MessageManager.getInstance().getMessageCount();
    }

    @Test
    public void a_aMessageFromAnAllowedSenderShowsAndIsKept() throws Exception {
        // Cleared so that the first page shown after delivery is at index 0.
        Phone.shown.clear();
        SmsNetwork.deliver("5550199", NEWS);
        Page message = Phone.waitFor("message", 10000);
        assertEquals("new-message", Phone.shown.get(0));
        assertEquals("Hello there|Open the portal\n(Greeting)|", Phone.text(message.content));
        assertEquals(1, count());
        SmsNetwork.deliver("5559999", NEWS);
        // An ignored message shows nothing that could be waited for, so a fixed wait comes before
        // the count.
        Thread.sleep(2000);
        assertEquals("a sender outside Subscription-Sender is ignored", 1, count());
        Phone.key(49);
        Phone.waitFor("home", 5000);
    }

    @Test
    public void b_keySevenSendsTheTestMessageAndAShortMessageIsAnError() throws Exception {
        // Key 55, the 7 key, is only taken once the bubble is read and the menu takes keys.
        Phone.readAll();
        Phone.key(55);
        Phone.waitFor("message", 10000);
        assertEquals(2, count());
        Phone.key(49);
        Phone.waitFor("home", 5000);
        // A two-character body is too short and brings up the error page.
        SmsNetwork.deliver("5550123", "12");
        Phone.waitFor("error", 10000);
        Phone.choose("OK");
        Phone.waitFor("home", 5000);
        SmsNetwork.deliver("5550123", new byte[] { (byte) 0x01, 'B', 'i', 'n', ';', 'T', ';', 'x', ';', 'y' });
        Phone.waitFor("message", 10000);
        // Delivered as raw bytes. The count reaching 3 shows that the receiver still takes
        // messages after the error.
        assertEquals("the receiver goes on after a malformed message", 3, count());
        Phone.key(49);
        Phone.waitFor("home", 5000);
    }

    @Test
    public void c_theInboxReadsAMessageAndRunsItsAction() throws Exception {
        Phone.choose("Messages");
        Page list = Phone.waitFor("list", 5000);
        assertEquals("3 messages|", Phone.text(list.content));
        Phone.choose(((MenuItem) list.items.elementAt(4)).getName()); // the oldest: Hello there
        Phone.waitFor("message", 5000);
        Phone.choose("Continue");
        Phone.waitFor("sec-i", 10000);
        // The link asks for permission on sec-i first; Always lets the portal's start page open.
        Phone.choose("Always");
        Phone.waitFor("start", 10000);
        Phone.key(49);
        Phone.waitFor("home", 5000);
    }

    @Test
    public void d_deleteOneThenDeleteAll() throws Exception {
        Phone.choose("Messages");
        Page list = Phone.waitFor("list", 5000);
        // Each delete asks for confirmation. One delete leaves 2 messages, and Delete all leaves
        // none.
        Phone.choose(((MenuItem) list.items.elementAt(2)).getName());
        Phone.waitFor("message", 5000);
        Phone.choose("Delete");
        Phone.waitFor("deleteConfirmation", 5000);
        Phone.choose("Yes");
        Phone.waitFor("list", 5000);
        assertEquals(2, count());
        Phone.choose("Delete all");
        Phone.waitFor("deleteConfirmation", 5000);
        Phone.choose("Yes");
        Phone.waitFor("list", 5000);
        assertEquals(0, count());
    }

    @Test
    public void e_subscribeBySmsAfterThePermissionAndUnsubscribeByHttp() throws Exception {
        Phone.choose("Subscribe");
        // The SMS only goes out after the permission page; Ask every time allows it this once.
        Phone.waitFor("sec-s", 5000);
        Phone.choose("Ask every time");
        Phone.waitFor("info-message", 10000);
        assertTrue(SmsNetwork.sent.get(0), SmsNetwork.sent.get(0).startsWith("sms://5550100 START SIE-"));
        Phone.choose("OK");
        Phone.key(49);
        Phone.choose("Messages");
        Phone.readAll();
        Phone.shown.clear();
        Phone.choose("Unsubscribe");
        // Unsubscribing goes over HTTP. After a fixed wait, the shown pages must be exactly the
        // unsubscribe page, then home.
        Thread.sleep(3000);
        assertEquals("[unsubscribe, home]", Phone.shown.toString());
        assertTrue(Portal.requests.contains("GET /unsubscribe.txt"));
    }

    @Test
    public void f_aPageActionSendsAnSms() throws Exception {
        Phone.choose("Portal");
        Phone.waitFor("start", 10000);
        Phone.choose("Tell a friend");
        Phone.waitFor("sec-s", 5000);
        Phone.choose("Always");
        Page sent = Phone.waitFor("sent", 10000);
        assertEquals("The message is on its way.|", Phone.text(sent.content));
        assertEquals("sms://5550123 Have a look at the portal", SmsNetwork.sent.get(SmsNetwork.sent.size() - 1));
        Phone.choose("Back to start");
        Phone.waitFor("start", 10000);
        Phone.choose("Text a friend"); // a link that names the receiver alone
        Phone.waitFor("sent", 10000);
        assertEquals("sms://5550124 Have a look at the portal", SmsNetwork.sent.get(SmsNetwork.sent.size() - 1));
        // Passes if showing an empty status text throws nothing.
        com.siemens.ct.max.Max.getGame().showOverlayMessage(""); // an empty status text
    }
}
