/*
 * Stand-in for the phone network's SMS (a device network), registered as the "sms" scheme by
 * PhoneHost. "sms://<number>" sends: each message is kept in sent, printed, and added to the
 * file sms-sent.txt in the phone folder as "<address> <text>". "sms://:<port>" receives: a
 * message put in on this machine (deliver, or a file in the folder sms-in/ of the phone folder,
 * named after the sender: "<number>.txt" holds a text message, "<number>.bin" a binary one)
 * reaches the listener the program sets, with the address "sms://<number>".
 */
package host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.io.Connection;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectorAdapter;

import com.siemens.mp.io.file.PhoneFileSystem;

public class SmsNetwork extends ConnectorAdapter {
    /** The messages sent, as "<address> <text>". */
    public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

    /** The receiving connection, once the program has opened it. */
    static Receiver receiver;

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        if (name.startsWith("sms://:")) {
            receiver = new Receiver();
            return receiver;
        }
        return new Sender();
    }

    /** Puts in a text message from that number. */
    public static void deliver(String number, String text) {
        deliver(new Text("sms://" + number, text));
    }

    /** Puts in a binary message from that number. */
    public static void deliver(String number, byte[] data) {
        deliver(new Binary("sms://" + number, data));
    }

    static void deliver(Message message) {
        Receiver r = receiver;
        if (r != null) {
            r.put(message);
        }
    }

    /** Delivers the files put in sms-in/, then deletes them. */
    static void watchInbox() {
        Thread t = new Thread("sms-in") {
            public void run() {
                File in = new File(PhoneFileSystem.root(), "sms-in");
                in.mkdirs();
                while (true) {
                    File[] files = in.listFiles();
                    for (int i = 0; files != null && i < files.length; i++) {
                        String name = files[i].getName();
                        String number = name.substring(0, name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.'));
                        try {
                            byte[] data = Files.readAllBytes(files[i].toPath());
                            if (name.endsWith(".bin")) {
                                deliver(number, data);
                            } else {
                                deliver(number, new String(data, "UTF-8").trim());
                            }
                        } catch (IOException e) {
                            continue;
                        }
                        files[i].delete();
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    abstract static class Conn implements MessageConnection {
        public Message newMessage(String type) {
            return newMessage(type, null);
        }

        public Message newMessage(String type, String address) {
            // Any type other than BINARY_MESSAGE gives a text message. WMA throws
            // IllegalArgumentException for an unknown type.
            return BINARY_MESSAGE.equals(type) ? (Message) new Binary(address, null) : new Text(address, null);
        }

        public int numberOfSegments(Message message) {
            // This is always one segment, whatever the length. WMA counts the segments the message
            // needs.
            return 1;
        }

        /**
         * This does nothing, so a blocked receive keeps waiting. In WMA, close ends it with
         * InterruptedIOException.
         */
        public void close() {
        }
    }

    static final class Sender extends Conn {
        public Message receive() throws IOException {
            throw new IOException("a client connection receives nothing");
        }

        public void send(Message message) throws IOException {
            if (message.getAddress() == null) {
                throw new IllegalArgumentException("no address");
            }
            String line = message.getAddress() + " " + (message instanceof TextMessage
                ? ((TextMessage) message).getPayloadText() : new String(((BinaryMessage) message).getPayloadData(), "ISO-8859-1"));
            sent.add(line);
            System.out.println("sms: " + line);
            FileOutputStream out = new FileOutputStream(new File(PhoneFileSystem.root(), "sms-sent.txt"), true);
            out.write((line + "\n").getBytes("UTF-8"));
            out.close();
        }

        public void setMessageListener(MessageListener listener) throws IOException {
            throw new IOException("a client connection has no listener");
        }
    }

    static final class Receiver extends Conn {
        private final LinkedList<Message> inbox = new LinkedList<Message>();
        private MessageListener listener;

        synchronized void put(Message message) {
            inbox.add(message);
            notifyAll();
            if (listener != null) {
                listener.notifyIncomingMessage(this);
            }
        }

        public synchronized Message receive() throws IOException {
            while (inbox.isEmpty()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            return inbox.removeFirst();
        }

        public void send(Message message) throws IOException {
            // In WMA, a server connection can send to a message's address. This stub always
            // refuses.
            throw new IOException("a server connection sends nothing");
        }

        public synchronized void setMessageListener(MessageListener listener) {
            this.listener = listener;
        }
    }

    abstract static class Sms implements Message {
        private String address;

        Sms(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return new Date();
        }
    }

    static class Text extends Sms implements TextMessage {
        private String text;

        Text(String address, String text) {
            super(address);
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    static class Binary extends Sms implements BinaryMessage {
        private byte[] data;

        Binary(String address, byte[] data) {
            super(address);
            this.data = data;
        }

        public byte[] getPayloadData() {
            return data;
        }

        public void setPayloadData(byte[] data) {
            this.data = data;
        }
    }
}
