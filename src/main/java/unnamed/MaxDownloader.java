/*
 * Fetches content over HTTP and receives subscription messages over SMS. downloadInternal drives
 * each download: it makes up to five redirect or authorization requests through openConnection,
 * which attaches cookies, credentials and device headers, then checks status, size, free space and
 * MIME type, optionally saves the body to a file, and shows progress on the canvas. Credential and
 * overwrite prompts block the download thread on this object until notifyWaiters is called, and
 * cancel may run on another thread to close the streams. One shared instance, built lazily by
 * getInstance, also runs a background thread that turns incoming SMS into queued messages.
 */
package unnamed;

import com.siemens.ct.max.Max;
import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

final public class 
MaxDownloader implements MessageListener {

   
    /**
     * Holds one cookie per upper-cased host, written by storeCookies and read back by applyCookies
     * for later requests.
     */
    private StringStore cookieJar = new StringStore();
    /**
     * Status code of the first 301-303 redirect in the latest download, or 0 when none occurred;
     * reset at the start of each download.
     */
    private static int redirectStatus;
    private static String redirectLocation;
    /**
     * Created on the first getInstance call; building it also starts the SMS listener.
     */
    private static MaxDownloader instance = null;
    private ObjectPool pool;
    /**
     * Time key given to the previous incoming message, used by handleTextMessage to avoid reusing
     * the same millisecond.
     */
    private long lastTimestamp;
    /**
     * Set by cancel(true); the read loop checks it before each chunk, and the cleanup deletes a
     * partly written file when it is set.
     */
    private boolean aborted;
    /**
     * Upper end of the progress bar for the body transfer, chosen by content type in
     * downloadInternal; the transfer moves the bar from 5 up to this value.
     */
    public int progressMax;
    private static String currentUrl;
    private static String currentFilePath;
    private HttpConnection httpConnection;
    private InputStream inputStream;
    private  OutputStream outputStream; 
    /**
     * Opened with a "drm" prefix when the plain file connection raises SecurityException.
     */
    private FileConnection drmFileConnection;
    private FileConnection fileConnection;
    /**
     * Becomes true once the status and redirect phase ends; from then on cancel no longer closes
     * streams and returns false.
     */
    private boolean finished;
    /**
     * Set when cancel runs before the response phase ends; failures then surface as code 1000
     * rather than a generic network error.
     */
    private boolean cancelled;
    /**
     * Value of the "jsessionId" response header from the latest download.
     */
    private String sessionId;
    public String contentType;
    public String savedPath;

    private MessageConnection smsConnection;
    
    /**
     * Consumer thread for incoming SMS: notifyIncomingMessage raises a counter, and each unit of
     * the counter lets run take one message from the connection, filter it by sender and hand it
     * to the owner.
     */
    private static final class SmsListener implements Runnable {
        
        /**
         * Pending notifications not yet consumed; guarded by this object's monitor.
         */
        private int counter;
        private final MaxDownloader owner;
        
        SmsListener(final MaxDownloader owner) { 
            this.owner = owner;
            this.counter = 0;
        }

        public final void run() {
            
            // smsClosed is only checked here, so after stopSmsListener the loop ends on its next
            // pass.
            while (!owner.smsClosed) {
            
                synchronized (this) {
                    // Blocks only when no notification is pending; one that arrived earlier lets
                    // the thread go straight to receive.
                    if (counter == 0) {
                        try { 
                            this.wait();
                        } catch (Exception ex) {}
                    }
                    counter--;
                }
                    
                try {
                    // An IOException from receive, including one from a closed connection, drops
                    // this message and the loop goes on.
                    final Message msg = owner.smsConnection.receive();
                    boolean allowed = true;
                    if (owner.allowedSenders != null) {
                        allowed = false;
                        String address;
                        for (int i = 0; i < owner.allowedSenders.size(); i++) {
                            address = "sms://" + ((String) owner.allowedSenders
                                .elementAt(i));
                            if (address.equals(msg.getAddress())) {
                                allowed = true;
                                break;
                            }
                        }
                    }
    
                    if (allowed) {
                        // Any message that is not binary is cast to TextMessage; binary payloads
                        // are turned into text by handleBinaryMessage first.
                        if (msg instanceof BinaryMessage) {
                            byte[] data = ((BinaryMessage) msg).getPayloadData();
                            owner.handleBinaryMessage(data);
                        } else {
                            String content = ((TextMessage) msg).getPayloadText();
                            owner.handleTextMessage(content, false);
                        }
                    }
                } catch (IOException ex) {}
            }
        }

        /**
         * Called from the messaging callback; the counter is raised before notifying, so a signal
         * sent while run is busy receiving is not lost.
         */
        public final synchronized void signal() {
            this.counter++;
            this.notify();
        }
    }
    
    private SmsListener smsListener;
    private boolean smsClosed;
    /**
     * Sender numbers allowed to deliver messages, or null when every sender is accepted.
     */
    private Vector allowedSenders;
    /**
     * True once credentials from the httpUser and httpPassword settings have been applied; a
     * further 401 then ends the request loop instead of prompting again.
     */
    private boolean authRetry;

    private MaxDownloader( ) { 
        
        String s;
        // The "Subscription-Sender" property is a comma-separated list; a missing property or "*"
        // leaves the list null so every sender passes.
        if ((s = MaxSettings.getAppProperty("Subscription-Sender")) != null
            && !"*".equals(s)) {
            int i = 0;
            int j;
            allowedSenders = new Vector();
            boolean stop = false;
            // Splits at each comma and trims, so "123, 456" gives "123" and "456"; the last
            // segment runs to the end of the string, and "1,,2" adds an empty entry.
            while (!stop) {
                if ((j = s.indexOf(",", i)) != -1) {
                } else {
                    j = s.length();
                    stop = true;
                }
                String sender = s.substring(i, j).trim();
                i = j + 1;
                allowedSenders.addElement(sender);
            }
        }
        
        // Any failure while starting the listener is swallowed inside it, so construction still
        // completes.
        startSmsListener();
   
        this.pool = ObjectPool.getInstance();
        
     }
    
    /**
     * Lazily builds the single instance; the first call also opens the SMS port and starts the
     * listener thread.
     */
    public final static MaxDownloader getInstance() {
        if (instance == null) { 
            instance = new MaxDownloader();
        }
        return instance;
    }


    /**
     * Sends one text SMS and returns false without sending when either argument is null; send
     * failures become code 230, and an IllegalArgumentException, such as from a malformed address,
     * becomes code 600.
     */
    public final boolean sendSms(String receiverNumber, String smsMessage) throws CodedException {
        if (receiverNumber == null || smsMessage == null) {
            return false;
        }
        MessageConnection messageConnection = null;
        try {
            final String destination = "sms://" + receiverNumber;
            messageConnection = (MessageConnection) Connector.open(destination);
            final TextMessage textMessage = (TextMessage) messageConnection
                .newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setAddress(destination);
            textMessage.setPayloadText(smsMessage);
            messageConnection.send(textMessage);
        } catch (IOException ex) {
            throw new CodedException(230);
        } catch (IllegalArgumentException ex) {
            throw new CodedException(600);
        } catch (Throwable ex) {
            throw new CodedException(230);
        } finally {
            // The connection is closed on success and failure alike; errors on close are ignored.
            if (messageConnection != null) {
                try {
                    messageConnection.close();
                } catch (IOException ex) {}
            }
        }
        return true;
    }

    public final void handleBinaryMessage(byte[] smsMessage) {
        // Decodes the payload with the platform default charset and passes it on flagged as
        // binary.
        final String smsMessageString = new String(smsMessage);
        handleTextMessage(smsMessageString, true);
    }

    /**
     * Parses the text into a Record, keys it by arrival time, stores it with MessageManager and
     * queues a button event for it; a parse failure is queued as an error event instead.
     */
    public final void handleTextMessage(String smsMessage, boolean binaryMessage) {
        try {
            final Record message = MessageManager.parseMessage(smsMessage,
                binaryMessage);
            long ts = System.currentTimeMillis();
            // Keeps keys distinct within one millisecond: if the previous key was 1000 and the
            // clock still reads 1000, this message gets 1001.
            if (ts == this.lastTimestamp) {
                ts++;
            }
            this.lastTimestamp = ts;
            message.key = Long.toString(ts);
            message.status = 1;
            final MessageManager msgMgr = MessageManager
                .getInstance();
            msgMgr.addMessage(message);
            EventDispatcher.enqueue(this.pool
                .obtainButton(message.key));
            EventDispatcher.skipStartup();
        } catch ( CodedException cd ) {
            EventDispatcher.enqueue(pool.obtainError(cd));
        }
    }

    public final void startSmsListener() {
        try {
            // Opens a server connection on SMS port 16001 and registers this object so
            // notifyIncomingMessage is called on arrival.
            smsConnection = (MessageConnection) Connector
                .open("sms://:16001");
            smsConnection.setMessageListener(this);
            smsClosed = false;
            this.smsListener = new SmsListener(this);
            // Errors are swallowed, so when the port cannot be opened no listener thread runs and
            // messages are not received.
            new Thread(this.smsListener, "mr").start();
         } catch (Throwable t) {
         }
     }

    /**
     * Runs on the messaging system's thread; it only signals the listener thread, which does the
     * actual receive.
     */
    public final void notifyIncomingMessage(MessageConnection conn) {
        smsListener.signal();
    }
    
    /**
     * Marks the listener closed before detaching and closing the connection, so the thread leaves
     * its loop once it wakes.
     */
    public final void stopSmsListener() {
        this.smsClosed = true;
            if (smsConnection != null) {
                try {
                    smsConnection.setMessageListener(null);
                    smsConnection.close();
                } catch (IOException ex) {}
            }
    }

    /**
     * Fetches into memory only: no save path, no file connection and no size check; the whole body
     * is returned.
     */
    public final byte[] download(final String uri, final String[] mimeTypes ) 
       throws CodedException {
        return downloadWithOptions(uri, mimeTypes, null, false, null);
    }

    /**
     * Saves the body to savePath through a file connection and fails with INVALID_FILE when
     * fileSize is non-zero and differs from the reported content length.
     */
    public final byte[] downloadChecked(final String uri, final String savePath, final String[] mimeTypes,
       final long fileSize) throws CodedException {
        return downloadInternal(uri, mimeTypes, savePath, true, null, fileSize);
    }

    /**
     * Same as downloadInternal without an expected size check.
     */
    private byte[] downloadWithOptions(String uri, final String[] mimeTypes,
        final String savePath, final boolean tryFileConnection, final ResourceEntry resource)
        throws CodedException {
        return downloadInternal(uri, mimeTypes, savePath, tryFileConnection, resource, 0);
    }
        
        /**
         * Returns the bytes in data: the whole body in memory mode or when the length is unknown,
         * but only the reused chunk buffer when a known-length body is saved to a file. Every
         * failure ends as a CodedException; a given resource receives name, path, content type and
         * data.
         */
        private byte[] downloadInternal(String uri, final String[] mimeTypes,
            String savePath, boolean tryFileConnection, final ResourceEntry resource, final long fileSize)
            throws CodedException {

            // Per-download flags and shared state are reset here because the single instance is
            // reused.
            this.aborted = false;
            this.cancelled = false;
            this.finished = false;
            
            this.inputStream = null;
            this.outputStream = null;
            this.httpConnection = null;
            byte[] data = null;
            long length;
            FileConnection fc = null;
            final MainCanvas canvas = Max.getGame();
            boolean success = false;
            this.drmFileConnection = null;
            this.fileConnection = null;
            currentUrl = uri;
            redirectStatus = 0;
            redirectLocation = null;
            
            if (resource != null)
                resource.name = uri;

            // When a label is set, the download first polls every 100 ms until the current page's
            // link text equals it.
            String label = Installer.getCurrentLabel();
            
            if (label != null) {
	            while (!label.equals(canvas.currentPage.toLink().toString())) {
	                try {
	                    Thread.sleep(100);
	                } catch (InterruptedException e) { }
	            }
            }

            try {
                canvas.showProgress(0, 5);
                // Repeats until the URI holds no space, each pass changing one occurrence through
                // Settings.replaceFirst.
                while (uri.indexOf(" ") != -1) {
                    uri = Settings.replaceFirst(uri,"%20"," ");
                }
                int status = 0;
                int redirectCount = 0;
                boolean redirected = false;
                this.authRetry = false;
                CredentialsForm.setCancelled(false);
                final String originalUri = uri;
    
                // Continues on the first pass (status 0), on 301-303 redirects, and on 401 while
                // the user has not cancelled the form and no configured credentials were applied;
                // 304 and every other code end the loop.
                while (status == 0 || status > 300 && status < 304 || status == 401 && !CredentialsForm.isCancelled() && !this.authRetry) {
                    // Counts every request, so at most five are made; a fifth response that is
                    // still a redirect ends the loop and then fails the status check.
                    if (redirectCount >= 5) {
                        break;
                    }
                    openConnection(uri);
                    try {
                        status = this.httpConnection.getResponseCode();
                        // After a 401 the form collects credentials; the next pass reopens the
                        // connection and openConnection sends them as Basic authorization.
                        if (status == 401 && !this.authRetry) {
                            CredentialsForm.showCredentialsForm();
    
                            // resumed by notifyWaiters() once the credentials form is closed
                            synchronized (this) {
                                try {
                                    this.wait();
                                } catch (Exception e) {
                                }
                            }
    
                        } else {
                            if (status > 300 && status < 304) {
                                final String location = this.httpConnection.getHeaderField("location");
                                // A location starting with "/" is resolved against the current
                                // URI; any other value, including a full URL, replaces it as is.
                                if (location != null && location.startsWith("/")) {
                                    final UrlResolver urlr = new UrlResolver(uri);
                                    uri = urlr.resolve(location);
                                } else {
                                    uri = location;
                                }
                                // Only the first redirect of the chain is recorded: a 302 followed
                                // by a 301 leaves 302 and the 302's target.
                                if (redirectStatus == 0) {
                                    redirectStatus = status;
                                    redirectLocation = uri;
                                }
    
                                // After a 302 the resource's name goes back to the original URI,
                                // while a 301 stores the new target as the resource path.
                                if (status == 302) {
                                    redirected = true;
                                } else if (status == 301) {
                                    if (resource != null)
                                        resource.path = uri;
                                }
                            }
                        }
                    } catch (RuntimeException rte) {
                    }
                    // A RuntimeException while reading the response is ignored and the status
                    // keeps its previous value, so on the first pass the loop retries with status
                    // 0.
                    redirectCount++;
                }
    
                // From here cancel only sets the abort flag; it no longer closes the connection.
                finished = true;
                if (resource != null && redirected) {
                    resource.name = originalUri;
                }
                
                // The temporary credentials are cleared after the loop so they are not sent on
                // later downloads.
                MaxSettings.clearTempCredentials();
                
                // Checks run in order: user cancel, credential form cancel, a status other than
                // 200 with code and message in the text, then a length mismatch when an expected
                // size was given.
                if (this.cancelled) {
                    
                    throw new CodedException(1000);
                    
                } else if (CredentialsForm.isCancelled()) {
    
                    throw new CodedException(CodedException.DOWNLOAD_CANCELLED);
                    
                } else if (status != HttpConnection.HTTP_OK) {
                    
                    throw new CodedException(CodedException.DATA_REJECTED, 
                        status + ", " + this.httpConnection.getResponseMessage());
                    
                } else if (fileSize != 0 && ((ContentConnection) this.httpConnection)
                    .getLength() != fileSize) {
                    
                    throw new CodedException(CodedException.INVALID_FILE);
                }
                
                this.contentType = ((ContentConnection) this.httpConnection).getType();
                
                FileConnection root = null;
                // Mask content needs free space at the root of twice its length, so a body of
                // 300000 bytes needs 600000 bytes free.
                if ("application/vnd.siemens-mp.mask".equals(this.contentType) || "application/vnd.madl.mask".equals(this.contentType)) {
                    root = (FileConnection)Connector.open(Settings.rootPath);
                    if (root.availableSize() < 2 * ((ContentConnection) this.httpConnection).getLength()) {
                        throw new CodedException(CodedException.NOT_ENOUGH_MEMORY, Settings.getLanguageString(52));
                    }
                }
    
                // Null mimeTypes accepts any type; otherwise the content type must contain one
                // entry as a substring, and the first match is stored on the resource. No match
                // gives code 222.
                boolean checkType = true;
                if (mimeTypes != null) {
                    checkType = false;
                    for (int i = 0; i < mimeTypes.length; i++) {
                        if (this.contentType.indexOf(mimeTypes[i]) != -1) {
                            checkType = true;
                            if (resource != null) {
                                resource.contentType = mimeTypes[i];
                            }
                            break;
                        }
                    }
                }
    
                if (checkType) {
                    // Types containing "vnd.wap" are refused with code 224.
                    if (this.contentType != null && this.contentType.indexOf("vnd.wap") != -1) {
                        throw new CodedException(224);
                    }
    
                    // Descriptor and application-definition types are never saved to a file and
                    // fill the bar to 75; mask content fills it to 50 and everything else to 100.
                    if ("application/vnd.oma.dd+xml".equals(this.contentType) || "text/vnd.sun.j2me.app-descriptor".equals(this.contentType)
                    || "application/vnd.siemens-mp.xmadl".equals(this.contentType) || "application/vnd.siemens-mp.bmadl".equals(this.contentType)
                    || "application/vnd.madl.xmadl".equals(this.contentType) || "application/vnd.madl.bmadl".equals(this.contentType)
                    ) {
                        tryFileConnection = false;
                        this.progressMax = 75;
                    } else if ("application/vnd.siemens-mp.mask".equals(this.contentType)) {
                        this.progressMax = 50;
                    } else {
                        this.progressMax = 100;
                    }
    
                    // -1 when the server sends no content length, which selects the growing-buffer
                    // read below.
                    length = ((ContentConnection) this.httpConnection).getLength();
                    
                    if (tryFileConnection) {
                        String fileName = null;
                        // The file name comes from Content-Disposition, then from the connection's
                        // file part, then from the URI, and only its last path segment is kept.
                        final String contentDisposition = this.httpConnection.getHeaderField("Content-Disposition");
                        if (contentDisposition != null) {
                            fileName = extractFileName(contentDisposition);
                        }
                        if (fileName == null) {
                            fileName = this.httpConnection.getFile();
                        }
    
                        if (fileName != null) {
                            fileName = baseName(fileName);
                        } else {
                            fileName = baseName(uri);
                        }
    
                        // Zip content ignores the caller's save path and goes to its MIME type's
                        // folder.
                        if ("application/zip".equals(this.contentType)) {
                            savePath = null;
                        }
    
                        if (savePath != null) {
                            savePath = savePath.replace('\\', '/');
                        }
    
                        // A save path ending in "/" gets the file name appended; a path without
                        // ':' as its second character is placed under the MIME type's folder, so
                        // "music/" with "a.mp3" gives "<folder>/music/a.mp3".
                        if (savePath != null) {
                            if (savePath.endsWith("/") && fileName != null) {
                                savePath = savePath + fileName;
    
                                if (savePath.charAt(1) != ':') {
                                    final String fileNameDir = MimeRegistry.getFolderForMimeType(this.contentType);
                                    savePath = fileNameDir + "/" + savePath;
                                }
    
                            } else if (savePath.charAt(1) != ':') {
                                final String fileNameDir = MimeRegistry.getFolderForMimeType(this.contentType);
                                savePath = fileNameDir + "/" + savePath;
                            }
    
                        } else if (fileName != null) {
    
                            // With no save path the file goes straight into the MIME type's folder
                            // under its own name.
                            final String fileNameDir = MimeRegistry.getFolderForMimeType(this.contentType);
                            savePath = fileNameDir + "/" + fileName;
    
                        }
    
                        if (savePath != null) {
                            if (savePath.charAt(1) == ':') {
                                savePath = "file:///" + savePath;
                            } else {
                                savePath = Settings.rootPath + savePath;
                            }
    
                            while (savePath.indexOf("%20") != -1) {
                                savePath = Settings.replaceFirst(savePath,
                                    " ", "%20");
                            }
                            try {
                                // A SecurityException retries with a "drm" prefix on the same URL;
                                // any other runtime error is rethrown.
                                fc = (FileConnection) Connector.open(savePath);
                                this.fileConnection = fc;
                            } catch (RuntimeException re) {
                                if (re instanceof SecurityException) {
                                    this.drmFileConnection = (FileConnection) Connector.open("drm" + savePath);
                                    fc = this.drmFileConnection;
                                } else {
                                    throw re;
                                }
                            }
    
                            currentFilePath = savePath.substring(8);
    
                            // Runtime errors raised while querying the free space are ignored.
                            try {
                                if (fc.availableSize() < length) {
                                    throw new CodedException(CodedException.NOT_ENOUGH_MEMORY);
                                }
                            } catch (RuntimeException rte) {
                            }
    
                            if (fc.exists()) {
                                // An existing ".dat" file is replaced without asking; any other
                                // existing file needs the user's consent.
                                if (savePath.endsWith(".dat")) {
                                    fc.delete();
                                } else {
                                    // Queues the overwrite question before the thread blocks
                                    // below.
                                    EventDispatcher.enqueue(pool.obtainAction(MaxScreens.getInstance().getOverwriteScreen(savePath.substring(11))));
                                    // resumed by notifyWaiters() once the user has answered
                                    synchronized (this) {
                                        try {
                                            this.wait();
                                        } catch (Exception e) {
                                        }
                                    }
    
                                    // The answer is read from the "max:fileOverwrite" setting;
                                    // anything but "true" aborts with code 225.
                                    final String fileOverwrite = MaxSettings.getMaxValue("max:fileOverwrite", false);
                                    if (!"true".equals(fileOverwrite)) {
                                        throw new CodedException(225);
                                    }
                                    EventDispatcher.enqueue(pool.obtainHint(label));
                                    fc.delete();
                                    // When only the drm connection was open, a plain connection is
                                    // tried again for the new file.
                                    if (this.fileConnection == null) {
                                        this.fileConnection = (FileConnection) Connector.open(savePath);
                                    }
                                }
                            }
    
                            // the drm connection stays where no plain one was opened
                            if (this.fileConnection != null) {
                                fc = this.fileConnection;
                            }
                            // Creates the file and opens its output stream; savedPath is only
                            // assigned here.
                            fc.create();
    		   	    this.savedPath = savePath;
                            this.outputStream = fc.openOutputStream();
                        }
                    }
                    this.inputStream = ((InputConnection) this.httpConnection).openInputStream();
                    
                    // Cookies and the session header are taken from the final response of the
                    // chain.
                    storeCookies(this.httpConnection);
                    
                    this.sessionId = this.httpConnection.getHeaderField("jsessionId");
    
                    // With a known length in file mode, a buffer of at most 5000 bytes is reused
                    // for each chunk and written out; in memory mode one array of the full length
                    // is filled.
                    if (length != -1) {
                        int size = 5000;
                        int count = 0;
                        if (tryFileConnection) {
                            if (length < size) {
                                size = (int) length;
                            }
                            data = new byte[size];
                        } else {
                            data = new byte[(int) length];
                        }
                        // Stops when count reaches length or when cancel(true) has set the abort
                        // flag.
                        while (!this.aborted) {
                            if (count == length) {
                                break;
                            }
                            int read = 0;
                            if (!tryFileConnection) {
                                read = this.inputStream.read(data, count,
                                    (int) length - count);
                            } else {
                                // Shrinks the last read so it does not pass the reported length:
                                // 12000 bytes in chunks of 5000 ends with a 2000-byte read.
                                if ((int) length - count < size) {
                                    size = (int) length - count;
                                }
                                read = this.inputStream.read(data, 0, size);
                                this.outputStream.write(data, 0, read);
                            }
    
                            count += read;
                            // Maps bytes read onto 5..progressMax: with length 10000, progressMax
                            // 100 and 5000 read, the bar shows 5 + 5000*95/10000 = 52; the label
                            // shows the bytes still to come.
                            canvas.setProgress(5
                                + (int) (count * (this.progressMax - 5) / length));
    
                            canvas.progressBar.label = 
                                FileStore.formatSize(length-count);
                        }
                        // An abort after the response phase leaves cancelled false, so it is
                        // turned into DOWNLOAD_CANCELLED here.
                        if (this.aborted && !this.cancelled) {
                            this.cancelled = true;
                            throw new CodedException(CodedException.DOWNLOAD_CANCELLED);
                        }
                    } else {
                        // With no content length the body is read in chunks of up to 10000 bytes
                        // until end of stream, copying into a larger array each time: chunks of
                        // 10000 and 3000 give arrays of 10000 then 13000.
                        final int size = 10000;
                        int count = 0;
                        final byte[] buffer = new byte[size];
                        byte[] tmpData = null;
                        data = null;
                        int i = 0;
                        int offset = 0;
                        while (count != -1) {
                            count = this.inputStream.read(buffer, 0, size);
                            if (count > 0) {
                                offset = i;
                                i += count;
                                if (data != null)
                                    tmpData = data;
                                data = new byte[i];
                                if (tmpData != null) {
                                    System.arraycopy(tmpData, 0, data, 0,
                                        tmpData.length);
                                    tmpData = null;
                                }
                                System.arraycopy(buffer, 0, data, offset,
                                    count);
                                // In file mode each chunk is also written to the file as it
                                // arrives.
                                if (tryFileConnection) {
                                    this.outputStream.write(buffer, 0, count);
                                }
                            }
                        }
                        
                    }
    
                    success = true;
    
                    if (resource != null)
                        resource.data = data;
    
                    return data;
                } else {
                    // The content type matched none of the requested MIME types.
                    throw new CodedException(222);
                }
            } catch (IOException ex) {
                // I/O failures, including those caused by cancel closing the streams, map to 1000
                // after a cancel, DOWNLOAD_CANCELLED after an abort, and 230 otherwise.
                if (this.cancelled) {
                    throw new CodedException(1000);
                    
                } else if (this.aborted) {
                    
                    this.cancelled = true;
                    throw new CodedException(CodedException.DOWNLOAD_CANCELLED);
                    
                } else {
                    throw new CodedException(230);
                }
            } catch (IllegalArgumentException ex) {
                // Malformed URLs and other runtime errors, such as a null content type checked
                // against mimeTypes, become code 105.
                throw new CodedException(105);
            } catch (RuntimeException ex) {
                throw new CodedException(105);
            } finally {
                canvas.progressBar.label = null;
                FileConnection folder = null;
                try {
                    // After an abort the partly written file is deleted; for a Java archive the
                    // folder holding it is deleted too.
                    if (this.aborted && savePath != null && fc != null
                        && fc.exists()) {
                        fc.delete();
        
                        if ("application/java-archive".equals(this.contentType) && (folder = 
                            (FileConnection) Connector.open(
                            "file:///" + currentFilePath.substring(0, 
                            currentFilePath.lastIndexOf('/') + 1))).exists()) {
                            folder.delete();
                        }
                    }
                } catch (IOException ex) {
                } finally {
                    // Streams and connections are closed on every exit, including a normal return.
                    closeStreams();
                    if (folder != null) {
                        try {
                            folder.close();
                        } catch (IOException ex) {
                        }
                    }
                }
                  
                // Turns the canvas light off only when the download failed.
                if (!success) {
                    canvas.setLightOn(false);
                }
            }
        }

        /**
         * Keeps the text after the last '/' or '\', so "a/b\c.txt" gives "c.txt"; "." and ".."
         * become an empty string, which callers still treat as a name because it is not null.
         */
        private static String baseName(final String name) {
            final int i = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
            final String base = name.substring(i + 1);
            if (".".equals(base) || "..".equals(base)) {
                return "";
            }
            return base;
        }

        /**
         * Reads the value after "filename=": when quoted, up to the closing quote, so filename="a
         * b.mp3"; size=3 gives "a b.mp3"; otherwise up to the next ';' and trimmed. An unclosed
         * quote gives null, and nothing after "filename=" throws.
         */
        private String extractFileName(final String contentDisposition) {
            String fileName = null;
            final int index = contentDisposition.indexOf("filename=");
            if (index != -1) {
                String value = contentDisposition.substring(index + 9);
                if (value.charAt(0) == '"') {
                    final String quoted = value.substring(1);
                    final int end = quoted.indexOf('"');
                    if (end != -1) {
                        fileName = quoted.substring(0, end);
                    }
                } else {
                    final int end = value.indexOf(';');
                    if (end != -1) {
                        value = value.substring(0, end);
                    }
                    fileName = value.trim();
                }
            }
            return fileName;
        }

        /**
         * Replaces any open connection with a new one to uri and sets cookies, Basic credentials
         * and the device headers before the request is sent.
         */
        private void openConnection(final String uri) throws IOException, IllegalArgumentException {

            if (this.httpConnection != null) {
                try {
                    this.httpConnection.close();
                } catch (Throwable t) {}
            }
            
            this.httpConnection = (HttpConnection) Connector.open(uri);
            
            if (this.httpConnection != null) {
                try {
                    // Failures while applying cookies are ignored, so the request goes out without
                    // them.
                    boolean match = applyCookies(this.httpConnection, uri);

                    if (!match && this.sessionId != null) {
                        final String newUrl = uri + this.sessionId;
                    }

                } catch (Exception ex) {
                }


                // Configured httpUser and httpPassword are copied into the temporary credentials
                // and set authRetry, so a 401 with them ends the request loop instead of
                // prompting.
                String user = MaxSettings.resolveValue("httpUser", true);
                String globalMnc = MaxSettings.resolveValue("httpPassword", true);

                if (user != null && globalMnc != null) {

                    MaxSettings.putValue("max:tmpUser", user, false);
                    MaxSettings.putValue("max:tmpPassword", globalMnc, false);
                    this.authRetry = true;
                }
                
                // Temporary credentials, whether configured or entered in the form, are sent as
                // "Basic " plus the Base64 of "user:password".
                if (MaxSettings.resolveValue("max:tmpUser", false) != null && MaxSettings.resolveValue("max:tmpPassword", false) != null) {
                    user = MaxSettings.resolveValue("max:tmpUser", false);
                    globalMnc = MaxSettings.resolveValue("max:tmpPassword", false);
                    final String encoded = Base64Encoder.encode(user + ":" + globalMnc);
                    this.httpConnection.setRequestProperty("Authorization", "Basic " + encoded);
                }

                
                final String myUserAgent = buildUserAgent();
                this.httpConnection.setRequestProperty("user-agent", myUserAgent);
                // Asks caches for a fresh response.
                this.httpConnection.setRequestProperty("cache-control", "max-age=0");

                this.httpConnection.setRequestProperty("X-Max-MCC", 
                    Settings.getProperty("com.siemens.MCC", "?"));
                this.httpConnection.setRequestProperty("X-Max-MNC", 
                Settings.getProperty("com.siemens.MNC", "?"));
                
                
                // The device identity header is sent unless the "Allow-IMEI" setting is exactly
                // "off".
                final String boolVal = MaxSettings.getMaxValue("Allow-IMEI", false);
                if (boolVal == null || !boolVal.equals("off")) {
                    this.httpConnection.setRequestProperty("X-Max-IMEI", 
                        Settings.getProperty("com.siemens.IMEI", "?"));
                }
                
                this.httpConnection.setRequestProperty("X-Max-Platform", 
                    Settings.getProperty("microedition.platform"));
                this.httpConnection.setRequestProperty("X-Max-OSVersion", 
                    Settings.getProperty("com.siemens.OSVersion", "?")); 
                this.httpConnection.setRequestProperty("X-Max-Locale", 
                    Settings.getProperty("microedition.locale"));
                this.httpConnection.setRequestProperty("X-Max-Language", 
                    Settings.getProperty("com.siemens.language", "?"));
                
                this.httpConnection.setRequestProperty("X-Max-Version", 
                    Settings.getProperty("MIDlet-Version"));
                // Theme and avatar headers are only added when the property is present.
                String tmpStr = Settings.getProperty("com.siemens.mp.theme");
                if (tmpStr != null)
                    this.httpConnection.setRequestProperty("X-Max-Theme", tmpStr);
                tmpStr = Settings.getProperty("com.siemens.mp.systemfolder.avatar.current"); 
                if (tmpStr != null)
                    this.httpConnection.setRequestProperty("X-Max-Phone-Pilot", tmpStr);
                
 
                 this.httpConnection.setRequestProperty("X-Max-Display-Size", MaxDownloader.displaySizeHeader()); 
                 this.httpConnection.setRequestProperty("X-Max-Image-Size", MaxDownloader.imageSizeHeader()); 

                
            }
        }
       
        /**
         * Synchronized so a cancel on another thread and the download's own cleanup do not close
         * streams at the same time; input, output and HTTP references are cleared, while the file
         * connections stay set until the next download resets them.
         */
        private synchronized void closeStreams() {
            if (this.inputStream != null) {
                try {
                    this.inputStream.close();
                } catch (final IOException ex) {
                }
                this.inputStream = null;
            }
            if (this.outputStream != null) {
                try {
                    this.outputStream.close();
                } catch (final IOException ex) {
                }
                this.outputStream = null;
            }
            if (this.httpConnection != null) {
                try {
                    this.httpConnection.close();
                } catch (final IOException ex) {
                }
                this.httpConnection = null;
            }
            if (this.fileConnection != null) {
                try {
                    this.fileConnection.close();
                } catch (final IOException ex) {
                }
            }
            if (this.drmFileConnection != null) {
                try {
                    this.drmFileConnection.close();
                } catch (final IOException ex) {
                }
            }
        }

    /**
     * Builds "SIE-" + platform + "/" + OS version + " MAX " + MIDlet version, so platform P, OS
     * version V and app version A give "SIE-P/V MAX A".
     */
    public final static String buildUserAgent() {
        
        final String platf  = Settings.getProperty("microedition.platform");
        final String osvers = Settings.getProperty("com.siemens.OSVersion");
        final String ua = "SIE-" + platf + "/" + osvers 
            + " MAX " + Settings.getProperty("MIDlet-Version");
        return ua;
    }
    
    /**
     * Joins two values of the current skin with an 'x' for the X-Max-Image-Size header.
     */
    public final static String imageSizeHeader() {
        final ViewStyle style = SkinManager.getCurrentSkin();
        return style.getWidth() + "x" + style.getScrollX();   
    }
    
    /**
     * Same form, from two other skin values, for the X-Max-Display-Size header.
     */
    public final static String displaySizeHeader() {
        final ViewStyle style = SkinManager.getCurrentSkin();
        return style.getX() + "x" + style.getY();   
    }
    
    /**
     * Returns true only while the status and redirect phase is running; it then marks the download
     * cancelled, closes the streams so blocked reads fail, and re-enables keys. Later calls only
     * record the abort flag, which the read loop picks up at its next chunk.
     */
    public final boolean cancel(final boolean abort) {
        this.aborted = abort;
        final boolean success = !this.finished;
        if (success) {
            this.cancelled = true;
            closeStreams();
            KeyHandler.setEnabled(true);
        }
        return success;
    }

    /**
     * Keeps the first Set-Cookie header up to its first ';', so "id=7; path=/" stores "id=7" under
     * the upper-cased host, one cookie per host; any error is rethrown as IOException.
     */
    private void storeCookies(HttpConnection conn)
	    throws IOException {

	try {
	    String cookie = conn.getHeaderField("Set-Cookie");
	    if (cookie != null) {
		final int end = cookie.indexOf(";");
		if (end != -1) {
		    cookie = cookie.substring(0, end);
		}
		final String host = conn.getHost();
		if (host != null) {
		    this.cookieJar.setAttribute(host.toUpperCase(), cookie);
		}
	    }
	} catch (final Exception ex) {
	    throw new IOException(ex.getMessage());
	}
    }

    private boolean applyCookies(final HttpConnection c, final String uri) 
        throws Exception {
	
        String host;
	int index = uri.indexOf("/",7);
	int portIndex = uri.indexOf(":",7);
	if (index == -1 && portIndex == -1) {
	    host = uri.substring(7, uri.length());
	} else if (index == -1) {
	    host = uri.substring(7, portIndex);
	} else if (portIndex == -1) {
	    host = uri.substring(7, index );
	} else {
	    if (index < portIndex) {
		host = uri.substring(7,index);
	    } else {
		host = uri.substring(7,portIndex);
	    }
	}
	host = host.toUpperCase();

	Enumeration attrNames = this.cookieJar.attributeNames();
	StringBuffer sb = new StringBuffer();
	String app = null;
	String key = null;
	while (attrNames.hasMoreElements()) {
	    key = (String) attrNames.nextElement();
	    app = this.cookieJar.getAttribute(key);
	    // A stored host matches itself and its subdomains: key "B.C" applies to "A.B.C" but not to
	    // "XB.C".
	    if (host.equals(key) || host.endsWith("." + key)) {
		sb.append(app);
		sb.append("; ");
	    }
	}

	String cookies = sb.toString();

	// Sends the matched values joined with "; " and reports whether any cookie was set.
	if (cookies != null && !cookies.equals("")) {
	    c.setRequestProperty("cookie", cookies);
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Drops all stored cookies.
     */
    public final void resetCookies() throws Exception {
	this.cookieJar.clear();
    }

    /**
     * Wakes a download blocked on the credential or overwrite prompt.
     */
    public final synchronized void notifyWaiters() {
	this.notifyAll();
    }

    /**
     * These static values describe the most recent download and are overwritten by the next one.
     */
    public final static String getCurrentFilePath() {
        return currentFilePath;
    }

    public final static String getCurrentUrl() {
        return currentUrl;
    }

    public final static int getRedirectStatus() {
        return redirectStatus;
    }
    
    public final static String getRedirectLocation() {
        return redirectLocation;
    }

}
