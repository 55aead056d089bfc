/*
 * A singleton worker drains a queue of ParsedEntry events on its own thread and turns each event
 * into page navigation, setting changes, actions, or error and question screens, which it hands to
 * the MainCanvas from Max.getGame. initialize creates eventQueue, so launch must run before
 * enqueue or startThread. Producers call enqueue, which appends and calls wakeUp; run drains the
 * queue with processQueue and waits while it is empty. Most event kinds read currentPage, which
 * comes from outside through setCurrentPage.
 */
package unnamed;

import com.siemens.ct.max.Max;
import com.siemens.mp.game.Light;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class EventDispatcher implements Runnable {
    private static EventDispatcher instance = new EventDispatcher();
    private boolean stopped;
    private Thread thread;
    private CacheManager pageLoader;
    private MaxScreens pageFactory;
    private Installer actionRunner;
    private MainCanvas screenManager;
    private ObjectPool pool;
    /**
     * pendingPage, messagePage and errorPage hold the latest page of each kind built here;
     * currentPage changes only through setCurrentPage.
     */
    private Page pendingPage, currentPage, messagePage, errorPage;
    private MenuItem pendingAction;
    private StringPair lastLink;
    /**
     * navigationMode is 0 by default, 6 when the action's status is 2, and 1, 2, 3 or 5 for the
     * "old", "new", "last" and "current" answer links; it is passed to pageLoader.open.
     */
    private int navigationMode;
    public Vector eventQueue;
    private ParsedEntry currentEvent;
    private int eventCode = -1;
    /**
     * infoCount counts repeats of event 58 on the info page.
     */
    private int infoCount = 0;
    private boolean startupSkipped, appearShown;

    private EventDispatcher() {

    }

    /**
     * On the first run, marked by the max:firstTime setting being "true", the flag is flipped to
     * "false" and a startup screen is built from the startup page value, which may be null.
     * Otherwise, unless skipStartup was called, a startup URI is queued as a hint event for the
     * worker, and the home screen is shown only when there is no such URI.
     */
    public final void initialize() {
        this.screenManager = Max.getGame();
        this.eventQueue = new Vector();
        this.pool = ObjectPool.getInstance();
        MaxDownloader.getInstance();
        this.actionRunner = Installer.getInstance();
        this.pageLoader = CacheManager.getInstance();
        this.pageFactory = MaxScreens.getInstance();
        DownloadHistory.getInstance();
        String readyToCont = Settings.getProperty("max:firstTime");
        if ("true".equals(readyToCont)) {
            Settings.setValue("max:firstTime", "false");
            String homeText = readStartupPage();
            Page startupPage = pageFactory.createStartupScreen(homeText);
            screenManager.enqueuePage(startupPage, false);
        } else if (!this.startupSkipped) {
            Page startPage = this.pageFactory.getHomeScreen();
            boolean shown = false;
            String homeURI;
            if ((homeURI = readStartupPage()) != null) {
                enqueue(this.pool.obtainHint(homeURI));
                shown = true;
            }
            if (!shown) {
                screenManager.enqueuePage(startPage, false);
            }
        }
        Light.setLightOff();
    }

    /**
     * Reads the Standard-Startup group, looks up Home-<group>, and returns the text after the
     * first comma, trimmed. "Start, page1" gives "page1"; a value with no comma is returned whole,
     * because indexOf gives -1 and substring then starts at 0. Returns null when either property
     * is missing.
     */
    private String readStartupPage() {
        String startupGroup = MaxSettings.getAppProperty("Standard-Startup");
        String startupURI = null;
        String properties;
        if (startupGroup != null && (properties = MaxSettings.getAppProperty("Home-"+startupGroup)) != null) {
            startupURI = properties.substring(properties.indexOf(",") + 1).trim();
        }
        return startupURI;
    }

    /**
     * A null event is still appended; processQueue skips it.
     */
    public static final synchronized void enqueue(ParsedEntry e) {
        EventDispatcher d = instance;
        d.eventQueue.addElement(e);
        d.wakeUp();
    }

    public final synchronized void wakeUp() {
        notifyAll();
    }

    public static final void skipStartup() {
        instance.startupSkipped = true;
    }

    /**
     * Handles events in arrival order until the queue is empty. Each handled event is returned to
     * the pool afterwards, except null entries, which are skipped before that step.
     */
    private void processQueue() {
        while (!eventQueue.isEmpty()) {
            currentEvent = (ParsedEntry)eventQueue.firstElement();
            eventQueue.removeElement(eventQueue.firstElement());
            if (currentEvent == null) {
                continue;
            }
            eventCode = currentEvent.kind;
            // Kinds 50, 55, 20 and 70 share one navigation path: pick a MenuItem, copy its
            // parameters into MaxSettings, run its actions, then open its target.
            if (eventCode == 50 || eventCode == 55 || eventCode == 20 || eventCode == 70) {
                StringPair fromLink;
                StringPair target;
                boolean settings = false;
                boolean cached = false;
                Vector links = null;
                Object playerItems = null;
                // Kind 70 carries its own source and target links and is opened with cached set. A
                // pending action of type 20 left from an earlier event is kept; otherwise a new
                // item of type 2 wraps the target.
                if (eventCode == 70) {
                    cached = true;
                    target = currentEvent.second;
                    fromLink = currentEvent.first;
                    if (pendingAction == null || pendingAction.type != 20) {
                        pendingAction = new MenuItem((byte) 2, "new", target);
                    }
                } else {
                    // Kind 50 takes the page's exit command, kind 55 takes the home command and
                    // brings the page to the front, and kind 20 looks up the item by the event's
                    // label.
                    if (eventCode == 50) {
                        pendingAction = currentPage.exitCommand;
                    } else if (eventCode == 55) {
                        pendingAction = currentPage.getHomeCommand();
                        settings = true;
                    } else {
                        String itemLabel = currentEvent.label;
                        pendingAction = currentPage.findItem(itemLabel);
                        if (Settings.inDataDir && currentPage.pageName == "home" && Settings.getLanguageString(65).equals(itemLabel)) {
                            pendingAction = MaxScreens.getInstance().disappearCommand;
                        }
                    }
                    fromLink = currentPage.toLink();

                }
                if (pendingAction != null) {
                    target = pendingAction.getLocation();
                    boolean bind = false;
                    int type = pendingAction.status;
                    // Action type 1 runs its actions with the update flag set. A registered action
                    // still runs its actions but opens no page.
                    if (pendingAction.type == 1) {
                        bind = true;
                    }
                    if (pendingAction.registered) {
                        target = null;
                    }
                    navigationMode = 0;
                    if (type == 2) {
                        navigationMode = 6;
                    }
                    // answers from the question screens point back to the remembered link
                    if (pendingAction.type == 20) {
                        if ("old".equals(target.text)) {
                            target = lastLink;
                            navigationMode = 1;
                        } else if ("new".equals(target.text)) {
                            target = lastLink;
                            navigationMode = 2;
                        } else if ("last".equals(target.text)) {
                            // "last" returns to the current page's own link rather than to
                            // lastLink.
                            target = currentPage.toLink();
                            navigationMode = 3;
                        } else if ("current".equals(target.text)) {
                            target = lastLink;
                            navigationMode = 5;
                        }
                    }
                    Enumeration e;
                    if ((e = pendingAction.getParamNames()) != null) {
                        while (e.hasMoreElements()) {
                            String key = (String)e.nextElement();
                            MaxSettings.putValue(key, pendingAction.getParam(key), false);
                        }
                    }
                    // If an action fails, an error screen is shown, but navigation to the target
                    // still goes ahead.
                    try {
                        applyChanges(currentPage, pendingAction.actions, bind);
                    } catch (CodedException ce) {
                        showError(ce, fromLink);
                    }
                    if (target != null) {
                        try {
                            pendingPage = pageLoader.open(target, navigationMode,currentPage.isNavigable(), cached, currentPage);
                            if (pendingPage != null) {
                                displayPage(pendingPage, settings);
                            } else {
                                showError(new CodedException(CodedException.INVALID_RESPONSE, target.text), fromLink);
                            }
                        } catch (CodedException ce2) {
                            // Codes 1000 and 105 end quietly. Codes 320, 310 and 330 remember the
                            // target in lastLink and show system pages 11, 10 and 12, so the
                            // answers can lead back to it. Any other code shows an error linking
                            // back to the source.
                            if (ce2.code != 1000) {
                                if (ce2.code == 320) {
                                    lastLink = target;
                                    showSystemPage(11);
                                } else if (ce2.code == 310) {
                                    lastLink = target;
                                    showSystemPage(10);
                                } else if (ce2.code == 330) {
                                    lastLink = target;
                                    showSystemPage(12);
                                } else if (ce2.code != 105) {
                                    showError(ce2, fromLink);
                                }
                            }
                        }
                    }
                } else if ("home".equals(currentEvent.label)) {
                    // A "home" label with no matching item opens the home screen unless home is
                    // already the current page.
                    if (!currentPage.pageName.equals("home")) {
                        openPage(MaxScreens.getInstance().getHomeScreen());
                    }
                }
                else {
                    // Any other label without an item yields an invalid-response error pointing at
                    // the local home target.
                    showError(new CodedException(CodedException.INVALID_RESPONSE), MaxScreens.localTarget("home"));
                }
            } else if (eventCode == 56) {
                runAction(currentEvent.label);
            } else if (eventCode == 21) {
                CredentialsForm.showInputForm(currentPage.owner.name, currentEvent.label, currentEvent.handler);

            } else if (eventCode == 58) {
                // the third repeat on the info page opens the credits
                if (currentPage.pageName.equals("info")) {
                    // infoCount is not reset when the credits open, so further repeats on the info
                    // page open them again; it returns to 0 only when the event arrives on another
                    // page.
                    if (infoCount == 2) {
                        openPage(pageFactory.getCreditsScreen());
                    } else {
                        infoCount++;
                    }
                } else {
                    this.infoCount = 0;
                }
                // Independently of the counter, a navigable current page is remembered and
                // question screen 13 is shown, also on the info page.
                if (this.currentPage.isNavigable()) {
                    this.lastLink = this.currentPage.toLink();
                    showSystemPage(13);
                }
            } else if (eventCode == 10) {
                 if (currentEvent.label != null) {
                     pendingPage = MaxScreens.getInstance().getNewMessageScreen();
                     String categoryName = this.currentPage.pageName;
                     Record r = MessageManager.getInstance().findMessage(currentEvent.label);
                     int prio = -1;
                     if (r != null) {
                         prio = r.priority;
                     }
                     // The message opens directly when its priority is 1, on home, or the
                     // first time on appear; on appear after that it is not shown.
                     if (prio == 1 ||
                             categoryName.equals("home") ||
                             (categoryName.equals("appear") && !appearShown)) {
                         if (categoryName.equals("appear")) {
                             appearShown = true;
                         }
                         // Exit from a directly opened message leads to the local target
                         // "message&" plus the label; in the other branch, exit returns to the
                         // current page.
                         pendingPage.exitCommand =
                                 new MenuItem((byte) 4, null, MaxScreens.localTarget("message&"+currentEvent.label));
                         openPage(pendingPage);
                     } else {
                         if (!"appear".equals(categoryName)) {
                             pendingPage.exitCommand =
                                     new MenuItem((byte) 4, null, currentPage.toLink());
                             openPage(pendingPage);
                         }
                     }
                 } else {
                     // A message event without a label gives error 210 with no return link.
                     showError(new CodedException(210), null);
                 }
            } else if (eventCode == 33) {
                // Kind 33 uses the label as both parts of the link and opens it with mode 0,
                // neither navigable nor cached. Only code 320 gets a question screen here; 310 and
                // 330 show an error.
                StringPair p = new StringPair(currentEvent.label, currentEvent.label);
                try {
                    openPage(this.pageLoader.open(p, 0,false,  false, this.currentPage));
                } catch (CodedException ce2) {
                    if (ce2.code != 1000) {
                        if (ce2.code == 320) {
                            lastLink = p;
                            showSystemPage(11);
                        } else {
                            showError(ce2, currentPage.toLink());
                        }
                    }
                }
            } else if (eventCode == 30) {
                this.pendingPage = MaxScreens.getInstance().createInfoMessageScreen(this.currentEvent.url);
                openPage(this.pendingPage);
            }  else if (eventCode == 31) {
                openPage(this.currentEvent.owner);
            } else if (eventCode == 60) {
                showError(this.currentEvent.error, this.currentPage.toLink());
            }

            // Recycling happens after every kind, including unknown kinds, which are otherwise
            // ignored.
            pool.recycle(currentEvent);
        }
    }

    private void openPage (Page pageToOpen) {
        displayPage(pageToOpen, false);
    }

    /**
     * The page's anchor actions run before the page is queued. If one throws, the page is not
     * queued and an error screen is shown instead. bringToFront goes straight to enqueuePage.
     */
    private void displayPage (Page startPage, boolean bringToFront) {
            if (startPage != null) {
                try {
                    applyChanges(startPage, startPage.anchors, false);
                    screenManager.enqueuePage(startPage, bringToFront);
                } catch (CodedException ce) {
                    showError(ce, currentPage.toLink());
                }
            }
    }

    public static final void setCurrentPage(Page p) {
        EventDispatcher d = instance;
        d.currentPage = p;
    }

   private void showError(CodedException ce, StringPair link) {
        errorPage = pageFactory.createErrorScreen(ce, link);
        screenManager.enqueuePage(errorPage, false);
    }

    // shows one of the fixed question screens; type 13 is brought to the front
    private void showSystemPage(int type) {
        // Type 10 offers one answer, leading to "current"; types 11, 12 and 13 offer "new" and
        // "old"; any other type shows nothing.
        if (type == 10) {
            messagePage = pageFactory.createQuestionScreen(Settings.getLanguageString(5), Settings.getLanguageString(73), new StringPair("current", ""), null, null);
            screenManager.enqueuePage(messagePage, false);
        } else if (type == 11) {
            messagePage = pageFactory.createQuestionScreen(Settings.getLanguageString(6), Settings.getLanguageString(71), new StringPair("new", ""), Settings.getLanguageString(72), new StringPair("old",""));
            screenManager.enqueuePage(messagePage, false);
        } else if (type == 12) {
            messagePage = pageFactory.createQuestionScreen(Settings.getLanguageString(7), Settings.getLanguageString(71), new StringPair("new", ""), Settings.getLanguageString(72), new StringPair("old",""));
            screenManager.enqueuePage(messagePage, false);
        } else if (type == 13) {
            messagePage = pageFactory.createQuestionScreen(Settings.getLanguageString(8), Settings.getLanguageString(71), new StringPair("new", ""), Settings.getLanguageString(72), new StringPair("old",""));
            screenManager.enqueuePage(messagePage, true);
        }
    }

    /**
     * Finds the item by label on the current page and does nothing if there is none. Type 5
     * toggles, and type 6 sets, the owner category's setting named by the item key, each only when
     * the item has a hint. Afterwards the item's actions run with the update flag set.
     */
    public final void runAction(String label) {
        MenuItem cmd;

        if ((cmd = currentPage.findItem(label)) != null) {
            byte type = cmd.type;
            String attr = cmd.key;
            String value = cmd.getHint();
            String categoryName = currentPage.owner.name;
            switch (type) {
                case 5:
                    if (value != null) {
                        MaxSettings.toggleBoolean(categoryName, attr, currentPage.isNavigable());
                    }
                    break;
                case 6:
                    if (value != null) {
                        MaxSettings.setValue(categoryName, attr, value, currentPage.isNavigable());
                    }
                    break;
                default:
                    break;
            }
            Hashtable params;
            if ((params = cmd.actions) != null) {
                try {
                    applyChanges(currentPage, params, true);
                } catch (CodedException ce) {
                    showError(ce, currentPage.toLink());
                }
            }
        }
    }

    /**
     * Starts one action per key through the Installer, in Hashtable enumeration order rather than
     * insertion order. An exception ends the loop, so the remaining keys are not started. A null
     * table does nothing.
     */
    private void applyChanges(Page page, Hashtable changes, boolean toUpdate) throws CodedException {
        String key;
        ActionLink link;
        Vector updates = null;
        Object playerItems = null;
        if (changes != null) {
            for (Enumeration ke = changes.keys(); ke.hasMoreElements();) {
                key = (String)ke.nextElement();
                if ((link = (ActionLink)changes.get(key)) != null) {
                    actionRunner.start(page, link, toUpdate);
                } else {
                    throw new CodedException(CodedException.UNKNOWN_ACTION, key);
                }
            }
        }
    }

    /**
     * Drains the queue, then waits on this object only if no event has arrived in the meantime;
     * wakeUp's notifyAll ends the wait. Any Throwable during handling clears the whole queue,
     * dropping pending events, and the loop carries on.
     */
    public final void run() {
        while (!stopped) {
            try {
                processQueue();
                synchronized (this) {

                    if (eventQueue.isEmpty()) {
                        try {
                            wait();
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Throwable t) {
                eventQueue.removeAllElements();
            }
        }
    }

    /**
     * The worker thread is named "co". launch must have run first so that eventQueue exists.
     */
    public static final void startThread() {
        EventDispatcher ed = instance;
        ed.thread = new Thread(ed, "co");
        ed.thread.start();
    }

    public static final void launch() {
        instance.initialize();
    }

    /**
     * stopped is checked only at the top of the loop, so a worker waiting on an empty queue keeps
     * waiting until the next wakeUp.
     */
    public static final void shutdown() {
        instance.stopped = true;
        if (instance.screenManager != null) {
            instance.screenManager.requestStop();
        }
    }

    /**
     * Resolves the link's text against its prefix with UrlResolver. A null text gives error 210
     * "NO URI", and a null prefix gives error 210 "NO DOC".
     */
    public static final String loadDocument(StringPair source) throws CodedException {
        String uri = source.text;
        String base = source.prefix;
        if (uri == null)
            throw new CodedException(210, "NO URI");
        if (base != null) {
            UrlResolver resolver = new UrlResolver(base);
            return resolver.resolve(uri);
        }
        throw new CodedException(210, "NO DOC");
    }
}
