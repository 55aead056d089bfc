package unnamed;

import com.siemens.ct.max.Max;
import com.siemens.mp.game.Light;
import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;

// Background handler for action:// links: downloads, installs, SMS, cache and system commands
public final class Installer implements Runnable {
    /**
     * Sole instance, created when the class loads; waitForConfirmation and wakeWaiter both lock
     * this one object, so the prompt and its answer must go through getInstance().
     */
    private static Installer instance = new Installer();
    /**
     * Folder that receives the JAR and JAD, built in downloadAndInstall as installRoot + "/" +
     * appName + "/"; renameFiles and deleteFiles act on every file listed inside it.
     */
    private static String installPath;
    /**
     * MIDlet-Name of the descriptor being installed; it is set to null before each
     * descriptor-driven download and is read back by getAppName and the download history.
     */
    private static String appName;
    private ObjectPool pool = ObjectPool.getInstance();
    private Thread worker;
    /**
     * Page the current request was started from; later handlers use it as the return point when no
     * better target is known.
     */
    private Page currentPage;
    /**
     * Request being handled; each start() replaces it, so a handler that has already set idle can
     * see its request swapped by the next one.
     */
    private ActionLink request;
    /**
     * Where goBack leads after a cancelled download; filled by loadCancellation from the request's
     * "cancellation" value.
     */
    private String cancelTarget;
    private String cancelMessage;
    private String contentType;
    /**
     * Content type of the last transfer, passed to the download result screen and the download
     * history.
     */
    private String responseType;
    private Page messagePage;
    private Page smsSourcePage;
    /**
     * Page that errors and cancellations return to during a download; a "cancel" request leaves it
     * unchanged, so goBack still points at the page of the running download.
     */
    private Page cancelPage;
    /**
     * Progress link of the running download, or null; cleared at the start of every download
     * request.
     */
    private static String currentLabel;
    /**
     * Volatile because start() polls it on the caller's thread while the worker thread writes it.
     */
    private volatile boolean idle = true;
    /**
     * Set while a descriptor from an earlier request must not be used for the next download;
     * handleDownload then drops the descriptor before it downloads.
     */
    private boolean descriptorPending;
    /**
     * True once a JAD or OMA descriptor has been parsed; error handling uses it to decide whether
     * to send a status report and clear the descriptor.
     */
    private boolean descriptorLoaded;
    /**
     * Base folder for a JAD install, chosen from the request's "dest" value; downloadAndInstall
     * builds installPath from it.
     */
    private String installRoot;
    /**
     * URL the JAD came from; a bare objectURI without any '/' is resolved against its folder.
     */
    private String sourceUrl;
    /**
     * Parsed install descriptor kept between requests; null when no install is in progress.
     */
    public AppDescriptor descriptor;

    private Installer() {
    }

    /**
     * Requires a descriptor whose alert page has been set; showInstallError calls this before it
     * clears the descriptor.
     */
    public final StringPair currentTarget() {
        return descriptor.alert.toLink();
    }

    public static final Installer getInstance() {
        return instance;
    }

    /**
     * Ignores a null request. It waits in 100 ms steps until the previous action is idle, then
     * records the page and request and either starts a worker or runs the action inline.
     */
    public final void start(Page page, ActionLink request, boolean blocking) {
        if (request != null) {
            // The running action reads the request until it is idle, so the next one waits.
            while (!idle) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
            currentPage = page;
            this.request = request;
            // Download and SMS actions always get their own thread named AH, even when blocking
            // was asked for. idle is cleared before that thread starts so that a further start()
            // waits; a blocking request of another kind runs on the caller's thread, where idle
            // stays true throughout.
            if (!blocking || isDownloadAction(request.action)) {
                worker = new Thread(this, "AH");
                idle = false;
                worker.start();
            } else {
                run();
            }
        }
    }

    /**
     * Dispatches on the full action string. An unrecognised action leaves the screen and shows an
     * unknown-action alert that links back to the current page.
     */
    public final void run() {
        String action = request.action;
        String op = request.operation;
        if (action.equals("action://exiter")) {
            exitApp();
        } else if (action.equals("action://light")) {
            setLight(op);
            // Light and vibrator changes do not open a page, so the screen is left right after
            // them.
            Max.getGame().leaveScreen();
        } else if (action.equals("action://vibrator")) {
            vibrate(op);
            Max.getGame().leaveScreen();
        } else if (action.equals("action://browser")) {
            openBrowser();
        } else if (action.equals("action://downloader")
                || action.equals("action://dl-subscribe")
                || action.equals("action://dl-unsubscribe")) {
            handleDownload(action, op);
        } else if (action.equals("action://messenger")
                || action.equals("action://msg-subscriber")
                || action.equals("action://msg-unsubscriber")) {
            sendSms(action, op);
        } else if (action.equals("action://cache")) {
            handleCache(op);
        } else if (action.equals("action://skinChanger")) {
            SkinManager.applySkin(op);
        } else if (action.equals("action://skinActivator")) {
            SkinManager.setRequestedSkin(op);
        } else if (action.equals("action://skinDeleter")) {
            SkinManager.reloadSkin();
        } else if (action.equals("action://platform")) {
            try {
                // In MIDP, a true result means the platform needs the MIDlet to exit before it can
                // carry out the request, so the app quits; otherwise it only leaves the screen.
                // Any exception is swallowed and nothing is shown.
                boolean handled = Max.instance.platformRequest(op);
                if (handled) {
                    exitApp();
                } else {
                    Max.getGame().leaveScreen();
                }
            } catch (Exception e) {
            }
        } else if (action.equals("action://reset")) {
            resetInstall();
        } else {
            Max.getGame().leaveScreen();
            showAlertError(currentPage.toLink(), new CodedException(CodedException.UNKNOWN_ACTION));
        }
        // Runs after every handler returns, including one that returns early. Download and SMS
        // handlers have set idle earlier so that a following request, such as a cancel, gets past
        // start().
        idle = true;
    }

    /**
     * Restores the defaults: it deletes the stored properties file (any failure, such as a missing
     * file, is ignored), reinitialises the settings, clears the download history, resets the skin
     * and then queues an info message.
     */
    private void resetInstall() {
        try {
            FileConnection fc = (FileConnection) Connector.open(Settings.rootPath + "properties");
            fc.delete();
            fc.close();
        } catch (Exception e) {
        }
        Settings.init(true);
        DownloadHistory.getInstance().reset();
        // The requested skin is set first so that applySkin, given the name from language string
        // 100, works against the reset choice.
        SkinManager.setRequestedSkin("theme");
        SkinManager.applySkin(Settings.getLanguageString(100));
        Page info = MaxScreens.getInstance().createInfoMessageScreen(Settings.getLanguageString(139));
        EventDispatcher.enqueue(pool.obtainAction(info));
    }

    /**
     * Only the "send" operation does anything; any other non-null operation ends in the
     * unknown-action alert, and a null operation does nothing at all. smsSourcePage is the page
     * that results and errors return to.
     */
    private void sendSms(String action, String op) {
        String receiver;
        String msgBody;
        if (op != null) {
            smsSourcePage = currentPage;
            // If we're on the SMS editor, use the home page as reference
            if (MaxScreens.maxUri("message").equals(smsSourcePage.toLink())) {
                smsSourcePage = MaxScreens.getInstance().getHomeScreen();
            }
            if (op.equals("send")) {
                receiver = request.getParam("receiver");
                msgBody = request.getParam("message");
                String sendLink;
                // Check if full SMS URI is provided
                if ((sendLink = request.getParam("uri")) != null) {
                    int i = sendLink.indexOf("//");
                    int end = sendLink.indexOf("/", i + 2);
                    if (end == -1) {
                        // a receiver alone keeps the message parameter as the body
                        receiver = sendLink.substring(i + 2);
                    } else {
                        receiver = sendLink.substring(i + 2, end);
                        msgBody = sendLink.substring(end + 1);
                    }
                }
                // The value is the link to go to and the fallback is the text shown there; both
                // are read before idle is set because the request field may be replaced after
                // that.
                String successLink = request.getValue("success");
                String successText = request.getFallback("success");
                String errorLink = request.getValue("failure");
                String errorText = request.getFallback("failure");
                String status = request.getParam("info");
                // The request parameters are now in locals, so start() may accept the next request
                // while this thread waits for permission or for the send.
                idle = true;
                if (MaxSettings.permissionsEnabled) {
                    // remember the previous setting before asking the user
                    String secSetting = Settings.getProperty("max:sec:sms");
                    // Blocks only when the stored answer is "no" or "once"; the setting read
                    // afterwards is the user's answer.
                    waitForConfirmation("max:sec:sms");
                    String newSetting = Settings.getProperty("max:sec:sms");
                    // bail if user declined permission
                    if ("no".equals(newSetting) || "false".equals(newSetting)) {
                        // Only a "false" answer is rolled back to the value held before the
                        // prompt; a "no" answer stays stored.
                        if ("false".equals(newSetting)) {
                            MaxSettings.putValue("max:sec:sms", secSetting, false);
                        }
                        // A startup page is left through its home command link instead of being
                        // queued again.
                        if (smsSourcePage != null && smsSourcePage.pageName.equals("startup")) {
                            String homeCmd = smsSourcePage.getHomeCommand().getLocation().text;
                            EventDispatcher.enqueue(pool.obtainHint(homeCmd));
                            return;
                        }
                        EventDispatcher.enqueue(pool.obtainAction(smsSourcePage));
                        return;
                    }
                }

                // The progress screen shows the request's "info" text, or language string 14 when
                // that is absent.
                Page smsScreen = MaxScreens.getInstance().getSmsScreen();
                if (status == null) {
                    smsScreen.setTitle(Settings.getLanguageString(14));
                } else {
                    smsScreen.setTitle(status);
                }
                EventDispatcher.enqueue(pool.obtainHint(MaxScreens.maxUri("sms")));
                boolean smsDelivered = false;
                CodedException fail = null;
                // do the actual send - disable input so user can't mess with things
                try {
                    // Input is off only for the send itself; the finally block turns it back on
                    // for every outcome, including the early return for code 105.
                    KeyHandler.setEnabled(false);
                    smsDelivered = MaxDownloader.getInstance().sendSms(receiver, msgBody);
                } catch (CodedException e) {
                    // sending failed
                    fail = e;
                    smsDelivered = false;
                    // Code 105 skips the failure link and the error text: the status text is shown
                    // and the source page is queued again.
                    if (e.code == 105) {
                        MainCanvas game = Max.getGame();
                        game.showStatusText();
                        game.enqueuePage(smsSourcePage, true);
                        return;
                    }
                    MaxSettings.putValue("madl:error", e.getDescription(), false);
                } finally {
                    KeyHandler.setEnabled(true);
                }

                if (smsDelivered) {
                    // SMS was sent OK
                    boolean handled = false;
                    // A successful send from a subscribe or unsubscribe action stores the
                    // subscription flag and marks the case as handled, so the alert returns home.
                    if (action.equals("action://msg-subscriber")) {
                        MaxSettings.putValue("max:subscription", "true", false);
                        handled = true;
                    } else if (action.equals("action://msg-unsubscriber")) {
                        MaxSettings.putValue("max:subscription", "false", false);
                        handled = true;
                    }
                    // Without a success link, an alert with language string 25 is shown; it leads
                    // home for subscriptions and back to the source page for plain messages.
                    if (successLink == null) {
                        String statusMsg = Settings.getLanguageString(25);
                        if (handled) {
                            // Subscription - go to home
                            showAlert(MaxScreens.localTarget("home"), statusMsg);
                            return;
                        }
                        // Normal SMS - stay on current screen
                        showAlert(smsSourcePage.toLink(), statusMsg);
                        return;
                    }
                    if (successText != null) {
                        MaxSettings.putValue("madl:info", successText, false);
                    }
                    // go to success screen
                    EventDispatcher.enqueue(pool.obtainHint(successLink));
                    return;
                }
                // On failure, the failure text is stored under madl:info, and showMessageResult
                // either follows the failure link or builds an error screen from the exception.
                if (errorText != null) {
                    MaxSettings.putValue("madl:info", errorText, false);
                }
                showMessageResult(errorLink, fail);
                return;
            }
            showAlertError(smsSourcePage.toLink(), new CodedException(CodedException.UNKNOWN_ACTION));
        }
    }

    /**
     * Each known operation either queues its own event or page or changes a store silently
     * ("expiry" without a uri does nothing). An unknown operation shows an alert, and every path
     * then leaves the screen.
     */
    private void handleCache(String op) {
        Page resultPage;
        if (op.equals("refresh")) {
            // "refresh" only queues an event of kind 58 for the dispatcher to handle.
            EventDispatcher.enqueue(pool.obtainKind(58));
        } else if (op.equals("expiry")) {
            String uri;
            if ((uri = request.getParam("uri")) != null) {
                // Drops a single cached entry, keyed by the given uri, so the next visit loads it
                // again.
                FileCache.getInstance().remove(uri);
            }
        } else if (op.equals("clear")) {
            FileCache.getInstance().clear();
            resultPage = MaxScreens.getInstance().createInfoMessageScreen(Settings.getLanguageString(140));
            EventDispatcher.enqueue(pool.obtainAction(resultPage));
        } else if (op.equals("clearInput")) {
            FormStore.getInstance().clear();
            resultPage = MaxScreens.getInstance().createInfoMessageScreen(Settings.getLanguageString(150));
            EventDispatcher.enqueue(pool.obtainAction(resultPage));
        } else {
            showAlertError(currentPage.toLink(), new CodedException(CodedException.UNKNOWN_ACTION));
        }
        Max.getGame().leaveScreen();
    }

    /**
     * Opens the "uri" parameter in the platform browser and quits when the platform asks for that.
     * When the browser cannot handle the URL, the reference page is queued again; any other
     * failure is ignored.
     */
    private void openBrowser() {
        messagePage = currentPage;
        // If we're on the SMS editor, use the home page as reference
        if (MaxScreens.maxUri("message").equals(messagePage.toLink())) {
            messagePage = MaxScreens.getInstance().getHomeScreen();
        }
        String url;
        // launch URL with system browser
        if ((url = request.getParam("uri")) != null) {
            try {
                // Open URL in system browser
                boolean browserOpened;
                if (browserOpened = Max.instance.platformRequest(url)) {
                    Max.quit();
                }
            } catch (ConnectionNotFoundException e) {
                // The reference page is the current page, or the home screen when the request came
                // from the SMS editor.
                EventDispatcher.enqueue(pool.obtainAction(messagePage));
            } catch (Exception e) {
            }
        }
        // Reached on every path except the one that quits, including when no uri was given.
        Max.getGame().leaveScreen();
    }

    /**
     * Needs the "vibrate" operation and a "duration" parameter; if either is missing nothing
     * happens, and a value that is not a number is silently ignored.
     */
    private void vibrate(String op) {
        // vibrates for the requested duration
        String durationStr;
        if (op == null || !op.equals("vibrate") || (durationStr = request.getParam("duration")) == null) {
            return;
        }
        try {
            // Display.vibrate takes milliseconds, so duration=500 vibrates for half a second.
            int duration = Integer.parseInt(durationStr);
            Display.getDisplay(Max.instance).vibrate(duration);
        } catch (Exception e) {
        }
    }

    /**
     * Only "on" and "off" are acted on; null or any other operation leaves the backlight as it is.
     */
    private void setLight(String op) {
        // switches the backlight on or off
        if (op != null) {
            if (op.equals("on")) {
                Light.setLightOn();
            } else if (op.equals("off")) {
                Light.setLightOff();
            }
        }
    }

    private void exitApp() {
        Max.quit();
    }

    /**
     * Chooses where a cancelled download leads. The default info-message target shows
     * cancelMessage in an alert that returns to cancelPage, or to that page's home command for
     * question and appear pages. The appear and sec-i screens send the alert home, any other
     * target is followed directly, and a null target also sends the alert home.
     */
    private void goBack() {
        if (cancelTarget != null) {
            if (cancelTarget.equals(MaxScreens.maxUri("info-message"))) {
                if ("question".equals(cancelPage.pageName) || "appear".equals(cancelPage.pageName)) {
                    showAlert(cancelPage.getHomeCommand().getLocation(), cancelMessage);
                } else {
                    showAlert(cancelPage.toLink(), cancelMessage);
                }
            } else if (cancelTarget.equals(MaxScreens.maxUri("appear"))
                    || cancelTarget.equals(MaxScreens.maxUri("sec-i"))) {
                showAlert(MaxScreens.localTarget("home"), cancelMessage);
            } else {
                EventDispatcher.enqueue(pool.obtainHint(cancelTarget));
            }
        } else {
            showAlert(MaxScreens.localTarget("home"), cancelMessage);
        }
    }

    /**
     * Follows the failure link when one exists; otherwise it shows an error screen titled with
     * language string 44 that returns to cancelPage, which must then be non-null. Any loaded
     * descriptor is dropped so that the next download starts fresh.
     */
    private void showPageOrError(String targetUri, CodedException error) {
        if (targetUri != null) {
            EventDispatcher.enqueue(pool.obtainHint(targetUri));
        } else {
            Page errorPage = MaxScreens.getInstance().createErrorScreen(error, cancelPage.toLink());
            errorPage.setTitle(Settings.getLanguageString(44));
            EventDispatcher.enqueue(pool.obtainAction(errorPage));
            if (descriptorLoaded) {
                descriptor = null;
                descriptorLoaded = false;
                descriptorPending = false;
            }
        }
    }

    /**
     * Same as showPageOrError for SMS results, except that the error screen returns to
     * smsSourcePage and is titled with language string 26.
     */
    private void showMessageResult(String targetUri, CodedException error) {
        if (targetUri != null) {
            EventDispatcher.enqueue(pool.obtainHint(targetUri));
        } else {
            Page resultPage = MaxScreens.getInstance().createErrorScreen(error, smsSourcePage.toLink());
            resultPage.setTitle(Settings.getLanguageString(26));
            EventDispatcher.enqueue(pool.obtainAction(resultPage));
        }
    }

    /**
     * With only an error, the error description becomes the screen title; with both text and
     * error, the body shows two lines, the text followed by the description. With neither, the
     * plain info screen is shown.
     */
    private void showAlertWithText(StringPair linkTarget, String infoText, CodedException error) {
        Page messagePage = MaxScreens.getInstance().createInfoMessageScreen(infoText);
        if (error != null) {
            if (infoText == null) {
                messagePage.setTitle(error.getDescription());
            } else {
                String[] lines = new String[2];
                lines[0] = infoText;
                lines[1] = error.getDescription();
                messagePage.setContent(lines);
            }
        }
        // The info screen's first item is the button that leads on, so it must exist; it receives
        // the link target before the page is queued.
        MenuItem menu;
        (menu = messagePage.getItem(0)).setLocation(linkTarget);
        EventDispatcher.enqueue(pool.obtainAction(messagePage));
    }

    /**
     * Alert without an error, leading to linkTarget.
     */
    private void showAlert(StringPair linkTarget, String infoText) {
        showAlertWithText(linkTarget, infoText, null);
    }

    /**
     * Alert whose title is the error description, leading to linkTarget.
     */
    private void showAlertError(StringPair linkTarget, CodedException error) {
        showAlertWithText(linkTarget, null, error);
    }

    /**
     * Without a "cancellation" value, cancellation shows language string 22 through the
     * info-message screen. With one, its fallback text, if any, is also stored under madl:info for
     * the target page to show.
     */
    private void loadCancellation() {
        this.cancelTarget = this.request.getValue("cancellation");
        if (cancelTarget == null) {
            cancelTarget = MaxScreens.maxUri("info-message");
            this.cancelMessage = Settings.getLanguageString(22);
        } else {
            this.cancelMessage = this.request.getFallback("cancellation");
            if (cancelMessage != null) {
                MaxSettings.putValue("madl:info", this.cancelMessage, false);
            } else {
                this.cancelMessage = Settings.getLanguageString(22);
            }
        }
    }

    /**
     * Parse JAD file and check if we have enough memory to download the JAR.
     *
     * @param responseBody Raw bytes of the JAD file content
     * @param alertPage    Page to display if we need to show an alert
     * @throws CodedException if descriptor is invalid
     */
    private void loadJadDescriptor(byte[] responseBody, Page alertPage) throws CodedException {
        // Assume success until we find a problem
        int result = 900;
        // Set before parsing so that a rejected descriptor's exception still reaches the
        // install-error handling in handleDownload.
        descriptorLoaded = true;
        // Create descriptor object and link it to the alert page
        descriptor = new JadDescriptor(responseBody);
        descriptor.alert = alertPage;
        try {
            descriptor.parse();

            // Check if we have enough space for the JAR
            try {
                // The free space on the first file root is compared with the descriptor's "size"
                // value. For example, a size of 200000 with 150000 bytes free gives 901; if the
                // check itself fails with an IOException, the install goes ahead.
                FileConnection storage = (FileConnection) Connector.open("file:///0:");
                if (descriptor.getProperty("size") != null
                        && storage.availableSize() < Long.parseLong(descriptor.getProperty("size"))) {
                    // not enough room for the JAR
                    result = 901;
                }
            } catch (IOException e) {
                // Can't check storage - ignore and continue
            }

            // required descriptor attributes
            if (descriptor.getProperty("objectURI") == null) {
                // Later checks overwrite earlier results, so when the name, size, version or
                // vendor is missing, 906 wins over both 907 and 901.
                result = 907;
            }
            if (descriptor.getProperty("MIDlet-Name") == null
                    || descriptor.getProperty("size") == null
                    || descriptor.getProperty("MIDlet-Version") == null
                    || descriptor.getProperty("MIDlet-Vendor") == null) {
                result = 906;
            }
        } catch (CodedException mup) {
            // Parsing failed - descriptor is broken
            result = 906;
        } catch (Exception e) {
            // Some other error - assume it's OK
            result = 900;
        }
        // If descriptor has problems, report back to server and discard it
        if (result != 900) {
            // notifyInstallStatus throws for 901, 906 and 907, so a rejected JAD leaves this
            // method by that exception with the descriptor and descriptorLoaded still set.
            // handleDownload's catch then finds descriptorLoaded true and calls showInstallError,
            // which needs descriptor.alert.
            notifyInstallStatus(result);
            descriptor = null;
        }
    }

    /**
     * Installs the JAR named by a descriptor from an earlier request. Existing files are moved
     * aside as .bak, the JAR is downloaded and checked against the declared size, and the JAD is
     * written beside it; every failure puts the .bak files back first.
     */
    private void downloadAndInstall() throws CodedException {
        String rawUri;
        if ((rawUri = descriptor.getProperty("objectURI")) == null) {
            throw new CodedException(210);
        }
        // The name must not contain slashes or be "." or "..", because it is used as both a folder
        // and a file name below installRoot.
        appName = descriptor.getProperty("MIDlet-Name");
        if (appName != null && !isPlainName(appName)) {
            // the name becomes a folder and file name below the install root
            appName = null;
            notifyInstallStatus(906);
            throw new CodedException(210);
        }
        // With installRoot "Java/Apps" and name "Chess", this gives "Java/Apps/Chess/", so the JAR
        // goes to "Java/Apps/Chess/Chess.jar".
        installPath = installRoot + "/" + appName + "/";
        // resolve a relative objectURI against the descriptor URL
        int i = rawUri.lastIndexOf('/');
        if (i == -1) {
            rawUri = sourceUrl.substring(0, sourceUrl.lastIndexOf('/') + 1) + rawUri;
        }
        // backup existing jar/jad first
        renameFiles(false);
        // download the JAR straight into the install folder
        try {
            long expectedSize = Long.parseLong(this.descriptor.getProperty("size"));
            // The expected size is passed so the downloader can check the JAR it received against
            // the descriptor.
            MaxDownloader.getInstance().downloadChecked(rawUri, installPath + appName + ".jar", null, expectedSize);
        } catch (CodedException mpe) {
            // roll back to previous state
            renameFiles(true);
            // Only INVALID_FILE is turned into an install status report; any other download error
            // is passed on as it is, after the rollback.
            if (mpe.code != CodedException.INVALID_FILE) {
                throw mpe;
            }
            // notifyInstallStatus(907) throws INVALID_FILE, so the install stops here after the
            // status report.
            notifyInstallStatus(907);
        } catch (NumberFormatException e) {
            // a size that is no number makes the descriptor invalid
            renameFiles(true);
            notifyInstallStatus(906);
            throw new CodedException(210);
        }
        // write the JAD next to it
        try {
            String jadPath;
            String jadUrl;
            // Backslashes in the install path become forward slashes so the result is a valid file
            // URL.
            jadUrl = (jadPath = "file:///" + installPath + appName + ".jad").replace('\\', '/');
            FileStore.writeFile(jadUrl, descriptor.rawBytes, false);
            // no need anymore to have bak files
            deleteFiles(true);
        } catch (Exception e) {
            // A failed JAD write rolls back the new JAR as well and reports code 230.
            renameFiles(true);
            throw new CodedException(230);
        }
    }

    /**
     * "Chess" passes; "../Chess", "a\\b", "." and ".." fail.
     */
    private static boolean isPlainName(String name) {
        return name.indexOf('/') == -1 && name.indexOf('\\') == -1
                && !name.equals(".") && !name.equals("..");
    }

    /**
     * With bakonly true it removes only the .bak files; otherwise it removes every other entry.
     * Nothing happens when the folder cannot be listed.
     */
    private void deleteFiles(boolean bakonly) {
        Enumeration e;
        String prefix = "file:///" + installPath;
        try {
            FileConnection fc;
            e = (fc = (FileConnection) Connector.open("file:///" + installPath)).list();
        } catch (IOException x) {
            return;
        }

        while (e.hasMoreElements()) {
            String pathname = prefix + (String) e.nextElement();
            if ((bakonly && pathname.endsWith(".bak")) || (!bakonly && !pathname.endsWith(".bak"))) {
                FileStore.deleteRecursive(pathname);
            }
        }
    }

    /**
     * Backup (restore false) renames each entry that is not a .bak file to name.bak. Restore
     * deletes every entry that is not a .bak file and then strips the last extension from each
     * .bak entry. Rename failures are skipped one file at a time.
     */
    private void renameFiles(boolean restore) {
        Enumeration e;
        String prefix = "file:///" + installPath;
        if (restore) {
            // The partial new files must be gone before a .bak copy can take back its old name.
            deleteFiles(false);
        }

        Connection fc = null;
        try {
            // The listing is taken and the folder connection is closed before any entry is
            // renamed.
            fc = (FileConnection) Connector.open("file:///" + installPath);
            e = ((FileConnection) fc).list();
        } catch (IOException x) {
            return;
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException x) {
                }
            }
        }

        while (e.hasMoreElements()) {
            String pathname = prefix + (String) e.nextElement();
            String newPath = null;
            if (restore) {
                // "Chess.jar.bak" becomes "Chess.jar", and "Chess.jar" becomes "Chess.jar.bak".
                newPath = pathname.substring(0, pathname.lastIndexOf('.'));
            } else {
                newPath = pathname + ".bak";
            }
            // FileConnection.rename takes a bare file name, not a path, so only the part after the
            // last '/' is passed.
            String newName = newPath.substring(newPath.lastIndexOf('/') + 1);
            if ((restore && pathname.endsWith(".bak")) || (!restore && !pathname.endsWith(".bak"))) {
                FileConnection file = null;
                try {
                    file = (FileConnection) Connector.open(pathname);
                    file.rename(newName);
                    // After the old JAR is renamed, an empty file takes its name, so the JAR path
                    // exists while the new download is written to it.
                    if (!restore && pathname.endsWith(appName + ".jar")) {
                        FileStore.writeFile(prefix + appName + ".jar", new byte[0], false);
                    }
                } catch (Exception x) {
                } finally {
                    if (file != null) {
                        try {
                            file.close();
                        } catch (IOException x) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Parse the OMA descriptor and check if we have enough space for the download.
     *
     * @param responseBody Descriptor file content
     * @param alertPage    Page to show on alert
     * @throws CodedException if descriptor is bad
     */
    private void loadOmaDescriptor(byte[] responseBody, Page alertPage) throws CodedException {
        // Same flow as loadJadDescriptor for OMA download descriptors, but only the free space is
        // checked here. A parse error gives 906, and a shortage of space gives 901, which the
        // status report then throws.
        int i = 900;
        descriptorLoaded = true;
        descriptorPending = false;
        this.descriptor = new XmlDescriptor(responseBody);
        if (!descriptorPending) {
            this.descriptor.alert = alertPage;
        }
        try {
            this.descriptor.parse();
            FileConnection fc = (FileConnection) Connector.open("file:///0:/");
            if (this.descriptor.getProperty("size") != null
                    && fc.availableSize() < Long.parseLong(this.descriptor.getProperty("size"))) {
                i = 901;
            }
        } catch (CodedException mpe) {
            i = 906;
        } catch (Exception e) {
            // The free-space check can fail with an IOException or a size that is not a number;
            // both are treated as acceptable.
            i = 900;  // Assume OK, let user decide
        }
        if (i != 900) {
            notifyInstallStatus(i);
            this.descriptor = null;
        }
    }

    private void sendStatusReport(int status, String target) throws CodedException {
        MainCanvas game;
        (game = Max.getGame()).enterScreen();
        game.showOverlayMessage(Settings.getLanguageString(27));
        StringBuffer statusReportPath;
        (statusReportPath = new StringBuffer(target)).append("?dataname=Status&datavalue=");
        statusReportPath.append((new Integer(status)).toString());
        MaxDownloader.getInstance().download(statusReportPath.toString(), (String[]) null);
    }

    /**
     * Needs a non-null descriptor. It reports the status when an installNotifyURI is set, then
     * throws for 951, 906, 907 and 901. Every other code, such as 900, returns normally, whether
     * or not a report was sent.
     */
    public final void notifyInstallStatus(int result) throws CodedException {
        // Send install status back to server
        if (descriptor.getProperty("installNotifyURI") != null) {
            sendStatusReport(result, descriptor.getProperty("installNotifyURI"));
        }
        if (result == 951) {
            throw new CodedException(CodedException.UNSUPPORTED_DESCRIPTOR, Settings.getLanguageString(58));
        } else if (result == 906 || result == 907) {
            throw new CodedException(CodedException.INVALID_FILE, Settings.getLanguageString(48));
        } else if (result == 901) {
            throw new CodedException(CodedException.NOT_ENOUGH_MEMORY, Settings.getLanguageString(52));
        }
    }

    /**
     * Handles three cases: "start" downloads a file or installs one, "sendStatus" only reports an
     * install status, and "cancel" stops the running transfer. The content type of a finished
     * download decides what follows: descriptors are parsed for a later install step, markup is
     * handed to the cache, skins are installed, zips are unpacked, and anything else ends on a
     * result screen.
     */
    private void handleDownload(String action, String op) {
        if (op != null) {
            currentLabel = null;
            MaxDownloader netClient = MaxDownloader.getInstance();
            // A cancel keeps cancelPage from the download it stops. Otherwise errors return to the
            // page linked to the loaded descriptor, or to the current page when none is loaded.
            if (!op.equals("cancel")) {
                if (descriptorLoaded) {
                    cancelPage = descriptor.alert;
                } else {
                    cancelPage = currentPage;
                }
            }

            String failTarget = request.getValue("failure");
            request.getFallback("failure");
            String successTarget = request.getValue("success");
            String successMsg = request.getFallback("success");
            String srcUrl = request.getParam("src");
            String outputPath = request.getParam("dest");
            // The progress fallback text is stored under madl:info, where the progress page can
            // read it.
            String progressLink = request.getValue("progress");
            String progressInfo;
            if ((progressInfo = request.getFallback("progress")) != null) {
                MaxSettings.putValue("madl:info", progressInfo, false);
            }

            String continueTarget = request.getValue("continue");
            String homeUri = MaxScreens.maxUri("home");
            // Without a "continue" value, the document behind cancelPage is used, or home if it
            // cannot be loaded. The appear and sec-s screens are then swapped for home and
            // startup, so the user does not land on a passing screen.
            if (continueTarget == null) {
                try {
                    continueTarget = EventDispatcher.loadDocument(cancelPage.toLink());
                } catch (CodedException x) {
                    continueTarget = homeUri;
                }
            }

            if (MaxScreens.maxUri("appear").equals(continueTarget)) {
                continueTarget = homeUri;
            } else if (MaxScreens.maxUri("sec-s").equals(continueTarget)) {
                continueTarget = MaxScreens.maxUri("startup");
            }

            // All request values used below are now in locals, so start() can let a cancel request
            // through while this thread downloads or waits for permission.
            idle = true;
            if (op.equals("start") || op.equals("sendStatus")) {
                if (MaxSettings.permissionsEnabled) {
                    String secSetting = Settings.getProperty("max:sec:http");
                    waitForConfirmation("max:sec:http");
                    String newPrivilege = Settings.getProperty("max:sec:http");
                    // Declining works as for SMS. A declined download then goes to the continue
                    // target, but home instead of startup.
                    if ("no".equals(newPrivilege) || "false".equals(newPrivilege)) {
                        if ("false".equals(newPrivilege)) {
                            MaxSettings.putValue("max:sec:http", secSetting, false);
                        }
                        if (continueTarget != null) {
                            if (continueTarget.equals(MaxScreens.maxUri("startup"))) {
                                continueTarget = MaxScreens.maxUri("home");
                            }
                        }

                        EventDispatcher.enqueue(pool.obtainHint(continueTarget));
                        return;
                    }
                }

                Page overlayPage;
                try {
                    // Input is blocked for the whole transfer; the finally block of this try turns
                    // it back on however the block ends.
                    KeyHandler.setEnabled(false);
                    int appManagerStatus; // for sendStatus op type
                    if (op.equals("sendStatus")) {
                        // status comes from the parameter or from the end of the source URL
                        appManagerStatus = 0;
                        if (request.getParam("status") == null) {
                            // With no "status" parameter, the number after the last '=' of the
                            // source URL is used; for example "...?status=903" gives 903.
                            appManagerStatus = Integer.parseInt(srcUrl.substring(srcUrl.lastIndexOf(61) + 1));
                        } else {
                            appManagerStatus = Integer.parseInt(request.getParam("status"));
                        }

                        // Reports a status about the loaded descriptor without downloading
                        // anything, then clears the pending flag and the downloader's cookies.
                        notifyInstallStatus(appManagerStatus);
                        descriptorPending = false;
                        try {
                            netClient.resetCookies();
                        } catch (Exception e) {
                        }
                    } else {
                        byte[] bytes;
                        // A descriptor from an earlier request is only kept while descriptorLoaded
                        // is still true.
                        if (!descriptorLoaded) {
                            descriptor = null;
                        }

                        // Without a usable cancel page, or when coming from the SMS editor, the
                        // continue target becomes home.
                        if (cancelPage == null || MaxScreens.maxUri("message").equals(cancelPage.toLink())) {
                            continueTarget = MaxScreens.maxUri("home");
                        }

                        // auto-detect landing page if not specified - depends on action type
                        if (progressLink == null) {
                            if (action.equals("action://downloader")) {
                                progressLink = MaxScreens.maxUri("download");
                            } else if (action.equals("action://dl-subscribe")) {
                                progressLink = MaxScreens.maxUri("subscribe");
                            } else if (action.equals("action://dl-unsubscribe")) {
                                progressLink = MaxScreens.maxUri("unsubscribe");
                            }
                        }
                        // An empty source URL is reported as code 210 through the failure link or
                        // an error screen, before anything is downloaded.
                        if (srcUrl == null || srcUrl.trim().length() == 0) {
                            CodedException internalError;
                            MaxSettings.putValue("madl:error", (internalError = new CodedException(210)).getDescription(), false);
                            showPageOrError(failTarget, internalError);
                            return;
                        }
                        
                        loadCancellation();
                        // getCurrentLabel reports this progress link while the download runs; the
                        // hint opens it, and without one the progress fallback text is shown as a
                        // caption.
                        currentLabel = progressLink;
                        if (progressLink != null) {
                            EventDispatcher.enqueue(pool.obtainHint(progressLink));
                        } else {
                            EventDispatcher.enqueue(pool.obtainCaption(progressInfo));
                        }
                        
                        if (descriptorPending) { 
                            descriptor = null; 
                        }
                        bytes = null; 
                        // This is read before any transfer in this request, so it holds the type
                        // the downloader last stored. With a descriptor present, it tells whether
                        // that descriptor was a JAD.
                        contentType = netClient.contentType;

                        if (descriptor != null) {
                            appName = null; 
                            installPath = null;
                            // A JAD-driven install fetches the JAR itself. For an OMA descriptor,
                            // the source URL is downloaded with the descriptor's detail lines.
                            if (contentType.equals("text/vnd.sun.j2me.app-descriptor")) {
                                downloadAndInstall(); // fetches the JAR
                            } else { // oma dd
                                bytes = netClient.downloadChecked(srcUrl, outputPath,
                                        descriptor.getDetailLines(), 0L);
                            }
                            // Status 900 never makes notifyInstallStatus throw; the catch only
                            // covers the report request failing.
                            try {
                                responseType = netClient.contentType;
                                notifyInstallStatus(900);
                            } catch (CodedException x) {
                                // a failed status report is ignored
                            }
                        } else { // regular download
                            bytes = netClient.downloadChecked(srcUrl, outputPath, null, 0L);
                            responseType = netClient.contentType; 
                        }
                        // From here on, contentType is the type of the file just downloaded.
                        contentType = netClient.contentType;
                        if ("text/vnd.sun.j2me.app-descriptor".equals(contentType)) {
                            installRoot = null;
                            if (descriptor != null) {
                                // A second JAD while a descriptor is still held raises 1000, which
                                // the catch below handles without showing anything.
                                throw new CodedException(1000);
                            }

                            // choose the install folder from the destination
                            String javaInstallPath;
                            // The application property, when set, overrides the system folder
                            // property for both applications and games.
                            if ((javaInstallPath = MaxSettings.getAppProperty("Dir-Java-Applications")) == null) {
                                javaInstallPath = System.getProperty("com.siemens.mp.systemfolder.java.applications");
                            }
                            if (outputPath != null) {
                                String javaGamesInstallPath;
                                if ((javaGamesInstallPath = MaxSettings.getAppProperty("Dir-Java-Games")) == null) {
                                    javaGamesInstallPath = System.getProperty("com.siemens.mp.systemfolder.java.games");
                                }

                                // A "dest" starting with "Applications" or "Games" picks the
                                // matching folder; any other value, or no dest at all, uses the
                                // applications folder.
                                if (outputPath.startsWith("Applications")) {
                                    installRoot = javaInstallPath;
                                } else if (outputPath.startsWith("Games")) {
                                    installRoot = javaGamesInstallPath;
                                }
                            }

                            if (installRoot == null) {
                                installRoot = javaInstallPath;
                            }
                            // After a descriptor is parsed, the user is sent to the maxProcessDD
                            // screen, from which the next request can carry out the install.
                            successTarget = MaxScreens.maxUri("maxProcessDD");
                            sourceUrl = srcUrl;
                            // The current page becomes the descriptor's alert page, which later
                            // install errors return to.
                            loadJadDescriptor(bytes, currentPage); // parse the descriptor
                        } else if ("application/vnd.oma.dd+xml".equals(contentType)) {
                            // An OMA descriptor is accepted only when none is held or the held one
                            // is pending; otherwise it raises 1000.
                            if (descriptor == null || descriptorPending) {
                                successTarget = MaxScreens.maxUri("maxProcessDD");
                                loadOmaDescriptor(bytes, currentPage);
                            } else {
                                throw new CodedException(1000);
                            }
                        } else { // Not a file to install
                            // Markup documents are not saved as files: the bytes are put in a
                            // ResourceEntry and handed to the cache so the page can be shown from
                            // memory.
                            if (new FormatTables().getBinaryMimeType().equals(contentType) 
                                || new FormatTables().getXmlMimeType().equals(contentType) 
                                || "application/vnd.madl.bmadl".equals(contentType) 
                                || "application/vnd.madl.xmadl".equals(contentType)) {
                                showStatus(Settings.getLanguageString(4));
                                ResourceEntry resEntry;
                                (resEntry = new ResourceEntry()).data = bytes;
                                resEntry.contentType = contentType;
                                int redirectStatus = MaxDownloader.getRedirectStatus();
                                resEntry.name = MaxDownloader.getCurrentUrl();
                                // A 301 redirect keeps the requested URL as the name and records
                                // the new location as the path; a 303 redirect replaces the name
                                // with the redirect location.
                                if (redirectStatus == 301) {
                                    resEntry.path = MaxDownloader.getRedirectLocation();
                                } else if (redirectStatus == 303) {
                                    resEntry.name = MaxDownloader.getRedirectLocation();
                                }

                                // hand the downloaded document over to the cache
                                CacheManager.getInstance().lastMedia = resEntry;
                                StringPair anchor = currentPage.toLink();
                                // A document loaded from the sec-s screen is anchored to startup
                                // instead, so that going back does not return to the security
                                // screen.
                                if ("sec-s".equals(currentPage.pageName)) {
                                    anchor = MaxScreens.localTarget("startup");
                                }
                                // issue a page, with the xml data read from the link
                                EventDispatcher.enqueue(
                                        ObjectPool.getInstance().obtainTargeted(anchor, new StringPair(srcUrl, srcUrl)));
                                return;
                            } else if ("application/vnd.siemens-mp.mask".equals(contentType) || "application/vnd.madl.mask".equals(contentType)) {
                                showStatus(Settings.getLanguageString(15));
                                // The skin file is installed from where the downloader saved it;
                                // failure shows a SKIN_NOT_INSTALLED error screen titled with
                                // language string 45.
                                if (!SkinManager.installSkin(netClient.savedPath)) {
                                    (overlayPage = MaxScreens.getInstance().createErrorScreen(new CodedException(CodedException.SKIN_NOT_INSTALLED), cancelPage.toLink())).setTitle(Settings.getLanguageString(45));
                                    EventDispatcher.enqueue(pool.obtainAction(overlayPage));
                                    return;
                                }

                                // Without a success link, the skin chooser opens after a skin has
                                // been installed.
                                if (successTarget == null) {
                                    successTarget = MaxScreens.maxUri("skinChooser");
                                }
                            } else if ("application/zip".equals(contentType)) {
                                FileConnection zipCon = null;
                                try {
                                    // The archive is unpacked into the dest folder and then
                                    // deleted; an IOException is reported as code 230, and a
                                    // CodedException is shown as it is.
                                    FileStore.unzipArchive("file://" + MaxDownloader.getCurrentFilePath(), outputPath);
                                    if ((zipCon = (FileConnection) Connector.open("file:///" + MaxDownloader.getCurrentFilePath())).exists()) {
                                        zipCon.delete();
                                    }
                                } catch (IOException e) { // generic error
                                    overlayPage = MaxScreens.getInstance().createErrorScreen(new CodedException(230), cancelPage.toLink());
                                    EventDispatcher.enqueue(pool.obtainAction(overlayPage));
                                    return;
                                } catch (CodedException mpe) {
                                    overlayPage = MaxScreens.getInstance().createErrorScreen(mpe, cancelPage.toLink());
                                    EventDispatcher.enqueue(pool.obtainAction(overlayPage));
                                    return;
                                } finally {
                                    if (zipCon != null) {
                                        try {
                                            ((Connection) zipCon).close();
                                        } catch (IOException e) {
                                        }
                                    }
                                    System.gc();
                                }
                            }

                        }
                    }
                } catch (CodedException mpe) {
                    // Each case below returns early, so only downloads that did not throw reach
                    // the success handling.
                    CodedException exception;
                    // Code 1000 drops the descriptor, reporting 902 when one was loaded, and
                    // clears the cookies without showing anything.
                    if ((exception = mpe).code == 1000) {
                        if (descriptorLoaded) {
                            try {
                                notifyInstallStatus(902);
                            } catch (CodedException me) {
                            }
                            descriptor = null;
                            descriptorLoaded = false;
                            descriptorPending = false;
                        }
                        try {
                            MaxDownloader.getInstance().resetCookies();
                        } catch (Exception e) {
                        }
                        return;
                    }
                    // A cancelled download is cleaned up the same way and then goBack chooses
                    // where the user lands.
                    if (exception.code == CodedException.DOWNLOAD_CANCELLED) {
                        if (descriptorLoaded) {
                            try {
                                notifyInstallStatus(902);
                            } catch (CodedException me) {
                            }
                            descriptor = null;
                            descriptorLoaded = false;
                            descriptorPending = false;
                        }
                        try {
                            MaxDownloader.getInstance().resetCookies();
                        } catch (Exception e) {
                        }
                        goBack();
                        return;
                    }
                    // A 404 while a descriptor is loaded is reported as 954. The finally block
                    // shows the not-found alert even when that report throws.
                    if (descriptorLoaded && exception.code == 404) { // 404 with dd
                        try {
                            descriptorPending = false;
                            notifyInstallStatus(954);
                        } catch (CodedException x) {
                            return;
                        } finally {
                            showAlert(MaxScreens.localTarget("error-detail"), "Object not found on server!");
                        }
                        return;
                    }
                    // Install errors raised by the status report or by the install steps are shown
                    // by showInstallError, which also clears the descriptor.
                    if (descriptorLoaded && (exception.code == CodedException.INVALID_FILE || exception.code == CodedException.NOT_ENOUGH_MEMORY || exception.code == CodedException.UNSUPPORTED_DESCRIPTOR || exception.code == 222)) {
                        showInstallError(exception);
                        return;
                    }
                    // Code 224 hands the source URL to the system browser, with cancelPage as the
                    // place to return to if that fails.
                    if (exception.code == 224) {
                        request.putParam("uri", srcUrl);
                        currentPage = cancelPage;
                        openBrowser();
                        return;
                    }
                    // Code 225 only clears the descriptor state and shows nothing.
                    if (exception.code == 225) {
                        descriptor = null;
                        descriptorLoaded = false;
                        descriptorPending = false; // reset the container
                        return;
                    } else if (exception.code == 105) {
                        EventDispatcher.enqueue(pool.obtainHint(continueTarget));
                        Max.getGame().showStatusText();
                        return;
                    }

                    // Any other error is stored under madl:error and then either the failure link
                    // or an error screen is shown.
                    MaxSettings.putValue("madl:error", exception.getDescription(), false);
                    showPageOrError(failTarget, exception);
                    return;
                } finally {
                    // Re-enable input handling when we're done
                    KeyHandler.setEnabled(true);
                }
                // Without a success link, a finished install ends its descriptor state, and the
                // action type decides where the user goes.
                if (successTarget == null) { // no success page configured for the link?
                    if (descriptorLoaded) { // reset descriptor state
                        descriptor = null;
                        descriptorLoaded = false;
                        descriptorPending = false;
                    }
                    // A plain download shows a result screen with language string 20 and the saved
                    // path, and it is also recorded in the download history.
                    if (action.equals("action://downloader") && !op.equals("sendStatus")) { // show post-dl info
                        String resultText = Settings.getLanguageString(20);

                        Page m = MaxScreens.getInstance().createDownloadResultScreen(
                                new StringPair(continueTarget, continueTarget),
                                responseType, resultText, netClient.savedPath, null);
                        EventDispatcher.enqueue(pool.obtainAction(m));
                        DownloadHistory.getInstance().recordDownload(netClient.savedPath, responseType, appName);
                        return;
                    }

                    // After a status report, the user returns to the page the request started
                    // from.
                    if (action.equals("action://downloader") && op.equals("sendStatus")) {
                        EventDispatcher.enqueue(pool.obtainAction(cancelPage));
                        return;
                    }

                    // A subscribe or unsubscribe download stores the subscription flag and goes
                    // home with language string 18 or 19.
                    if (action.equals("action://dl-subscribe")) {
                        successMsg = Settings.getLanguageString(18);
                        MaxSettings.putValue("max:subscription", "true", false);
                        successTarget = MaxScreens.maxUri("home");
                    } else if (action.equals("action://dl-unsubscribe")) {
                        successMsg = Settings.getLanguageString(19);
                        MaxSettings.putValue("max:subscription", "false", false);
                        successTarget = MaxScreens.maxUri("home");
                    }
                } else if (successMsg != null) { // got a success message?
                    MaxSettings.putValue("madl:info", successMsg, false);
                }

                // If a success target is set it is followed; otherwise the success message is
                // shown as a caption.
                if (successTarget != null) {
                    EventDispatcher.enqueue(pool.obtainHint(successTarget));
                } else {
                    EventDispatcher.enqueue(pool.obtainCaption(successMsg));
                }
                return;
            }

            // Only a cancel that the downloader accepts leads to goBack; if there was nothing to
            // cancel, nothing is shown.
            if (op.equals("cancel")) {
                idle = true;
                boolean cancelled;
                if (cancelled = netClient.cancel(true)) {
                    goBack();
                }
            }
        }
    }

    /**
     * The error screen is built first because currentTarget() reads descriptor.alert, which is
     * gone once the descriptor is cleared; the screen is titled with the error's suggestion.
     */
    private void showInstallError(CodedException mpe) {
        Page errorPage = MaxScreens.getInstance().createErrorScreen(mpe, currentTarget());
        descriptor = null;
        descriptorLoaded = false;
        descriptorPending = false;
        errorPage.setTitle(mpe.getSuggestion());
        EventDispatcher.enqueue(pool.obtainAction(errorPage));
    }

    /**
     * Enters the game screen and shows the text as an overlay while work goes on.
     */
    private void showStatus(String status) {
        MainCanvas game;
        (game = Max.getGame()).enterScreen();
        game.showOverlayMessage(status);
    }

    /**
     * Returns at once unless the stored answer is "no" or "once". Otherwise it shows the HTTP or
     * SMS security screen, unlocked so the user can answer, and blocks on this instance's monitor
     * until wakeWaiter runs.
     */
    private synchronized void waitForConfirmation(String prefsKey) { // Permissions-Sentinel
        String permissionSetting = Settings.getProperty(prefsKey);
        if (!"no".equals(permissionSetting) && !"once".equals(permissionSetting)) {
            return;
        }
        Page prefsPage;
        if (prefsKey.equals("max:sec:http")) {
            prefsPage = MaxScreens.getInstance().getSecInScreen();
        } else {
            prefsPage = MaxScreens.getInstance().getSecSmsScreen();
        }
        prefsPage.locked = false;
        EventDispatcher.enqueue(pool.obtainAction(prefsPage));
        try {
            // Any interruption simply ends the wait; callers then read the setting again to learn
            // the answer.
            wait();
        } 
        catch (Exception e) {
        }
    }

    /**
     * Releases every thread blocked in waitForConfirmation; it must run after the answer has been
     * stored, because callers read the setting as soon as they wake.
     */
    public final synchronized void wakeWaiter() { // Permissions-Sentinel
        notifyAll();
    }

    /**
     * Download and SMS actions both count, so start() always runs them on their own thread.
     */
    public static final boolean isDownloadAction(String action) {
        return action.equals("action://downloader")
                || action.equals("action://messenger")
                || action.equals("action://dl-subscribe")
                || action.equals("action://msg-subscriber")
                || action.equals("action://dl-unsubscribe")
                || action.equals("action://msg-unsubscriber");
    }

    /**
     * Name of the app being installed, or null when no JAD install has set one.
     */
    public static final String getAppName() {
        return appName;
    }

    /**
     * Progress link of the running download, or null.
     */
    public static final String getCurrentLabel() {
        return currentLabel;
    }
}
