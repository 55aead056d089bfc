/*
 * A full-screen canvas that runs the application's page display on its own thread. startGame
 * starts a loop that runs until requestStop; on each pass it adds to an idle timer and parks when
 * another thread asks it to pause. Until initialization ends, or while a restart is requested, it
 * steps a progress bar; otherwise it takes the next page from a queue, switches to it, and renders
 * a frame about every 100 ms. Other code asks for a page through enqueuePage, which wakes a parked
 * loop through resumeGame. pauseGame and resumeGame pass the monitor to and from the loop with
 * wait and notify. paint draws a splash screen with the progress bar until the first frame is
 * rendered.
 */
package unnamed;

import com.siemens.ct.max.Max;
import com.siemens.mp.game.Light;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    /**
     * Singleton, created on first use by getInstance.
     */
    private static MainCanvas instance;
    private ObjectPool pool;
    /**
     * Set by requestStop; it ends the run loop and keeps paint on the splash screen.
     */
    private volatile boolean exitRequested;
    /**
     * Set by requestRestart. startGame clears it instead of starting a second thread, and while it
     * is set the loop shows the load error and steps progress by 8.
     */
    private volatile boolean restartRequested;
    private volatile boolean showingLoadError;
    /**
     * True only while the loop thread is parked in its pause block; resumeGame does nothing while
     * it is false.
     */
    private volatile boolean paused;
    private volatile boolean initialized;
    private long frameStartMillis;
    /**
     * Milliseconds since the last key press or progress change; the loop adds to it each pass and
     * resetIdleTime clears it.
     */
    private long idleMillis;
    private Thread gameThread;
    public ProgressBar progressBar;
    private int progressValue;
    /**
     * Stays false until renderFrame has drawn one frame; until then paint draws the splash screen
     * instead of the game.
     */
    private boolean firstPaintDone;
    private KeyHandler keyHandler;
    private int splashX;
    private int splashY;
    private int progressY;
    /**
     * Stops scheduleTransition from queuing a second event for the same page; it is cleared
     * whenever a new page is switched in.
     */
    private boolean transitionPending;
    private boolean showsHeader;
    /**
     * Set once, when the first view finishes; at that point the loop lowers its thread priority
     * and starts the EventDispatcher thread.
     */
    private boolean priorityRaised;
    public MenuList screenRenderer;
    private Image splashImage;
    private boolean homeShown;
    private boolean resumeWaiting;
    public boolean lightOn;
    private BlockResource midiPlayer;
    /**
     * Set when a "new-message" page is shown with sound enabled; renderFrame plays the MIDI tune
     * on the next frame and clears it.
     */
    private boolean pending;
    public LayoutManager overlayRenderer;
    /**
     * A pauseGame call on the loop thread cannot wait for itself, so it sets this flag, and the
     * loop parks on its next pass without notifying anyone.
     */
    private boolean pausedFromGameThread;
    public Page currentPage;
    private boolean needsReset;
    /**
     * Page queue. The head is normally taken next, but an entry whose priority is higher than the
     * current page's takes precedence.
     */
    private Vector pendingPages;
    private Scene currentView;
    /**
     * The replacing flag of the most recent enqueuePage call, so the last call wins. It is passed
     * to setScreen and cleared after a switch.
     */
    private boolean replaceOnLoad;

    
    /**
     * True while another thread is blocked in pauseGame. The loop notifies that thread after it
     * parks, and frames skip flushGraphics in the meantime.
     */
    private volatile boolean pausing;
    /**
     * True while renderFrame runs, so that paint does not also call GameCanvas.paint.
     */
    private boolean insidePaint;

    
    private MainCanvas() {
        super(false);
        setFullScreenMode(true);
        pendingPages = new Vector();
    }
    
    /**
     * Records the state and switches the device backlight through the Siemens Light API.
     */
    public final void setLightOn(boolean on) {
        lightOn = on;
        if(!lightOn) {
            Light.setLightOff();
        } else {
            Light.setLightOn();
        }
    }

    public final int getProgress() {
        return progressBar.percent;
    }

    /**
     * Creates the bar if it does not exist yet, resets the idle timer and turns the light on. When
     * the value rises and the caller is not the loop thread, the caller sleeps 20 ms; the loop
     * itself is never delayed here.
     */
    public final void setProgress(int value) {
        if(progressBar == null) {
            progressBar = new ProgressBar();
        }
        resetIdleTime();
        int oldPercent = progressBar.percent;
        progressBar.setPercent(value);
        setLightOn(true);
        if(value > oldPercent && Thread.currentThread() != gameThread) {
            try {
                Thread.sleep(20L);
            } catch(InterruptedException _ex) { }
        }
    }

    /**
     * Reads progressBar.percent before setProgress runs, so the bar must already exist.
     */
    public final void addProgress(int increment) {
        setProgress(progressBar.percent + increment);
    }

    public final void showProgress(int current, int total) {
        showProgressRange(current, total, 1);
    }

    /**
     * For example, (30, 60, 5) shows 30% and sets 60 as the target with step 5. The target is
     * ignored when total is not above current.
     */
    public final void showProgressRange(int current, int total, int step) {
        setProgress(current);
        if(total > current) {
            progressBar.setTarget(total, step);
        }
    }

    /**
     * Not synchronized; the first caller creates the instance.
     */
    public static final MainCanvas getInstance() {
        if(instance == null) {
            instance = new MainCanvas();
        }
        return instance;
    }

    public final void enterScreen() {
        screenRenderer.pause();
    }

    public final void leaveScreen() {
        screenRenderer.resume();
    }

    public final void clearOverlay() {
        overlayRenderer.active = false;
    }

    public final void showOverlayMessage(String message) {
        overlayRenderer.setViewWithText(progressBar, message);
    }

    /**
     * When a restart is pending this only clears the restart flags, and the existing loop thread
     * keeps running. Otherwise it starts the loop at 10% and then initializes on the calling
     * thread while the loop animates progress.
     */
    public final void startGame() {
        Max.instance.showScreen(this);
        resetIdleTime();
        if(restartRequested) {
            restartRequested = false;
            showingLoadError = false;
            return;
        }
        gameThread = new Thread(this, "re");
        progressValue = 10;
        setProgress(10);
        gameThread.start();
        
        initialize();
    }

    public final void requestStop() {
        exitRequested = true;
    }

    public final void requestRestart() {
        progressValue = 10;
        restartRequested = true;
    }

    /**
     * On the loop thread this only raises a flag. Any other thread sets pausing and waits until
     * the loop has painted the menu and notified it from the pause block.
     */
    public final synchronized void pauseGame() {
        if(Thread.currentThread() == gameThread) {
            pausedFromGameThread = true;
            return;
        } else {
            pausing = true;
            try {
                wait();
            } catch(InterruptedException _ex) { }
            pausing = false;
            return;
        }
    }

    /**
     * From another thread this wakes the parked loop, then waits until the loop has shown the
     * canvas again and notifies back. On the loop thread it returns at once.
     */
    public final synchronized void resumeGame() {
        if(!paused) {
            return;
        }
        if(Thread.currentThread() == gameThread) {
            return;
        } else {
            notify();
            resumeWaiting = true;
            try {
                wait();
            } catch(InterruptedException _ex) { }
            resumeWaiting = false;
            return;
        }
    }

    public final void run() {
        resetIdleTime();
        long lastMillis = System.currentTimeMillis();
        while (!exitRequested)  {
			try {
				long now = System.currentTimeMillis();
				idleMillis = idleMillis + (now - lastMillis);
				lastMillis = now;
				// exit after five minutes without user activity
				if (idleMillis > 300000L) {
					ActionLink actionlink = new ActionLink(
							"action://exiter", "exit");
					// idleMillis is not cleared here, so the exit action is sent again on each
					// later pass until a key press or progress change resets the timer.
					Installer.getInstance().start(null, actionlink, true);
				}
				if (pausing || pausedFromGameThread) {
					synchronized (this) {
						try {
							paused = true;
							if (screenRenderer != null) {
								screenRenderer.active = true;
								screenRenderer.paint(getGraphics());
                                flushGraphics();
							}
							// Releases the pauseGame caller only after the menu has been painted
							// and flushed.
							if (pausing)
								notify();
							pausedFromGameThread = false;
							// Blocks until resumeGame calls notify.
							wait();
							paused = false;

							// Shows the canvas again, then releases the resumeGame caller that is
							// waiting for this hand-back.
							Max.instance.showScreen(this);
							if (resumeWaiting)
								notify();

						} catch (Exception e) {
						}
					}
				} else if (!initialized || restartRequested) {
					if (restartRequested)
						showingLoadError = true;
					repaint();
					if (!initialized) {
						// Starting from 10, the bar reads 14, 18, and so on every 500 ms;
						// initialize raises the value to at least 65 once it has finished.
						progressValue += 4;
					} else {
						progressValue += 8;
					}
					progressBar.setPercent(progressValue);
					try {
						Thread.sleep(500L);
					} catch (InterruptedException e) {
					}
				} else {
					frameStartMillis = System.currentTimeMillis();

					if (needsReset) {
						resetState();
                    }
					if (pendingPages.isEmpty() == false) {
						
						Page page = (Page) pendingPages.elementAt(0);
						
						Page previousPage = currentPage;

						boolean pageChanged = true;
						boolean sameLink = false;
						// The head of the queue may replace the current page only when there is no
						// current page, the view is done or can advance, a replacement was
						// requested, or the current page was already visited. Otherwise it stays
						// queued.
						if (currentPage == null || currentView.isDone()
								|| currentView.canAdvance() || replaceOnLoad
								|| currentPage.visited) {
							if(currentPage != null) {
                                sameLink = currentPage.toLink().toString().equals(page.toLink().toString());
                            }
							// A replacement with the same link is dropped from the queue unless
							// the current page is a generic screen. For example, replaceOnLoad
							// with the same link on a non-generic page removes the head and shows
							// nothing new.
							if (!replaceOnLoad
									|| !sameLink
									|| (sameLink && MaxScreens
											.isGenericScreen(currentPage))) {
								// The two SEC screens give way only after they have been visited.
								if (currentPage == MaxScreens.getInstance()
										.getSecInScreen()
										|| currentPage == MaxScreens
												.getInstance()
												.getSecSmsScreen()) {
									pageChanged = currentPage.visited;
								}
								if (pageChanged) {
									pageChanged = true;
									currentPage = page;

								} else {
									pageChanged = false;
								}

                            } else {
								pageChanged = false;
								pendingPages.removeElementAt(0);
							}
                        } else {
							pageChanged = false;
                        }

						// A queued page whose priority is higher than the current page's
						// overrides the normal choice, and that entry is the one removed below.
						// This runs on currentPage, so when currentPage is still null this pass
						// throws and falls through to resetState.
						int index = 0;
						int removeIndex = 0;
						while (index < pendingPages.size()) {
							if (((Page) pendingPages.elementAt(index)).priority > currentPage.priority) {
								currentPage = (Page) pendingPages
										.elementAt(index);
								removeIndex = index;
								pageChanged = true;
								break;
							}
							index++;
						}
						if (pageChanged) {
							screenRenderer.active = false;
							// Saves the new page's state before anything else changes.
							persistPage(currentPage);

							setProgress(0);
							showOverlayMessage(Settings
									.getLanguageString(4));
							setLightOn(false);
							ViewStyle style = SkinManager.getCurrentSkin();
							int width = style.getWidth();
							int right = style.getX();
							// A locked page takes the skin's X as its width. Any other page is
							// clamped to X minus 2, so the overlay's left edge, right - width -
							// 2, is never below 0.
							if (currentPage.locked) {
								width = style.getX();
                            } else if (width > right - 2) {
								width = right - 2;
                            }
							overlayRenderer.setBounds(right
									- width - 2,
									style.getScrollY(),
									width, style
											.getScrollX());
							StatusTextPainter
									.setText(currentPage
											.getTitle());
							// Strings are compared by reference, so a page matches only when
							// pageName is that same interned literal.
							if (currentPage.pageName == "new-message") {
								if (Settings.sound) {
									pending = true;
                                }
                            }
							// Home is invalidated at most once: either when leaving the home page,
							// or on the first non-home page after the priority change.
							if (!homeShown
									&& ((previousPage != null && previousPage.pageName == "home")
											|| (priorityRaised && currentPage.pageName != "home"))) {
								MaxScreens.getInstance()
										.invalidateHome();
								homeShown = true;
							}
							// Removes the entry that was actually shown: the head, or the
							// higher-priority entry found by the scan.
							pendingPages.removeElementAt(removeIndex);

							EventDispatcher.setCurrentPage(currentPage);

							transitionPending = false;
							showsHeader = currentPage.hasExit();
							loadPageViews();
							int max = currentPage
									.countItems();
							// A page with no items clears the menu instead of passing the page.
							if (max != 0) {
								screenRenderer
										.setScreen(
												currentPage,
												replaceOnLoad);

							} else {
								screenRenderer.setScreen(
										null, false);
                            }
							replaceOnLoad = false;
						}
					}

					((ViewStyle) SkinManager.getCurrentSkin()).graphics = getGraphics();
					insidePaint = true;
					renderFrame(getGraphics());
					
					insidePaint = false;
					// While another thread waits in pauseGame, the pause block paints and flushes
					// the menu itself.
					if (!pausing) {
                        flushGraphics();
                    }
					if (priorityRaised == false && currentView != null
							&& currentView.isDone()) {
						
						priorityRaised = true;
						Thread.currentThread().setPriority(5);
						EventDispatcher.startThread();
					}
					if (showsHeader && !transitionPending
							&& (currentView.isDone() || currentView.canAdvance())) {
						
						scheduleTransition();
					}
					try {
						long frameMillis = System.currentTimeMillis()
								- frameStartMillis;
						// Paces frames to about 100 ms. A 30 ms frame sleeps 70 ms; a 95 ms frame
						// still sleeps the 10 ms minimum.
						long sleepMillis = 100L - frameMillis;
						if (sleepMillis < 10) {
							sleepMillis = 10;
						}
						Thread.sleep(sleepMillis);

					} catch (InterruptedException e) {
					}
				}
			} catch (Throwable throwable) {
				// Any error during a pass falls back to a queue that holds only the home screen.
				resetState();
            }
        }
    }

    /**
     * With currentPage null, the next pass switches to the home screen unconditionally.
     */
    private void resetState() {
        pendingPages = new Vector();
        enqueuePage(MaxScreens.getInstance().getHomeScreen(), false);
        currentPage = null;
        screenRenderer.reset();
        needsReset = false;
    }

    /**
     * Runs once. initialized is set last, so the loop keeps animating progress until the
     * renderers, key handler and first queued page all exist.
     */
    private void initialize() {
        if(!initialized) {
            pool = ObjectPool.getInstance();
            MaxSettings.init();
            Settings.init(false);
            screenRenderer = new MenuList();
            overlayRenderer = new LayoutManager();
            screenRenderer.updateLayout();
            ViewStyle displayinfo;
            (displayinfo = SkinManager.getCurrentSkin()).graphics = getGraphics();
            if(progressValue < 65) {
                progressValue = 65;
            }
            keyHandler = new KeyHandler(this);
            enqueuePage(MaxScreens.getInstance().getAppearScreen(), false);
            EventDispatcher.launch();
            initialized = true;
        }
    }

    /**
     * Stores the page name and, for an owned page, the document name and the remaining time in
     * whole minutes; for example, 150000 ms is stored as "2". The navigator is never made the
     * provider.
     */
    private void persistPage(Page page) {
        MaxSettings.putValue("madl:state", page.pageName, false);
        SkinProperties provider;
        if((provider = page.owner) != null) {

            if(provider != MaxScreens.getNavigator()) {
                MaxSettings.setProvider(provider);
            }

            MaxSettings.putValue("madl:document", provider.name, false);

            long duration = provider.getRemainingTime();
            long mins = duration / 60000L;
            MaxSettings.putValue("madl:expiry", Long.toString(mins), false);
        }
    }

    /**
     * When the scene cannot be found, it is looked up once more in the default skin, unless the
     * "minimal" skin is already in use. A page with content hands that content to the overlay; a
     * page without content starts the view running.
     */
    public final void loadPageViews() {
        ViewStyle displayinfo = SkinManager.getCurrentSkin();
        try {
            currentView = displayinfo.getElement(currentPage.sceneId);
        } catch(CodedException e) {
            if(Settings.getProperty("max:skin").compareTo("minimal") != 0) {
                SkinManager.setSkin(null);
                displayinfo = SkinManager.getCurrentSkin();
                try {
                    currentView = displayinfo.getElement(currentPage.sceneId);
                } catch(CodedException e2) { }
            }
        }
        currentView.reset();
        if(currentPage.content != null) {
            overlayRenderer.setContent(currentPage.content);
            overlayRenderer.autoAdvance = currentPage.hidden;
        } else {
            overlayRenderer.setContent((BaseItem) null);
            if(currentView != null) {
                currentView.setRunning(true);
            }
        }
    }

    /**
     * A null page is ignored. Each call wakes a parked loop.
     */
    public final void enqueuePage(Page page, boolean replacing) {
        if(page == null) {
            return;
        }
        pendingPages.addElement(page);
        replaceOnLoad = replacing;
        resumeGame();
    }

    /**
     * Before initialize has created the key handler, keys only reset the idle timer.
     */
    public final void keyPressed(int i) {
        super.keyPressed(i);
        resetIdleTime();
        if(keyHandler != null) {
            keyHandler.handleKey(i);
        }
    }

    private void renderFrame(Graphics g) {
        if(currentView != null) {
            currentView.paint(g, currentPage.locked);
            if(overlayRenderer.active) {
                overlayRenderer.paint(g, currentPage.locked);
                if(pausing) {
                    return;
                }
            }
            // The view runs only after the overlay has finished.
            currentView.setRunning(overlayRenderer.finished);
            boolean menuActive = false;
            int i = -1;
            LayerAnimation layeranimation;
            if((layeranimation = currentView.currentFrame) != null) {
                i = layeranimation.layerId;
            }
            // The menu is active when the view can advance and the overlay has finished, provided
            // there is a menu to show or the page is one of the SEC screens. With the overlay
            // still active and no items, an exit page schedules its transition.
            if(currentView.canAdvance() && overlayRenderer.finished) {
                if(!overlayRenderer.active) {
                    if(screenRenderer != null && screenRenderer.items != null)
                        menuActive = true;
                } else {
                    int itemCount;
                    if((itemCount = screenRenderer.getItemCount()) == 0 && currentPage.hasExit() && !transitionPending)
                        scheduleTransition();
                    if(screenRenderer.isNotEmpty() || currentPage == MaxScreens.getInstance().getSecInScreen() || currentPage == MaxScreens.getInstance().getSecSmsScreen()) {
                        menuActive = true;
                    } else if(itemCount != 0) {
                        overlayRenderer.active = false;
                    }
                }
            } else
            if(i == 106)
                menuActive = true;
            // With the light on and no overlay repaint needed, the overlay draws the pending page
            // in place of the menu.
            if(lightOn && !overlayRenderer.repaintNeeded) {
                overlayRenderer.showPendingPage(g, currentPage.locked);
            } else
            if(screenRenderer != null) {
                screenRenderer.active = menuActive;
                screenRenderer.paint(g);
            }
            if(!currentPage.locked) {
                StatusTextPainter.paint(g, true);
            }
            // After the first frame, paint stops drawing the splash screen. lightOn is cleared
            // here without calling Light.
            if(!firstPaintDone) {
                lightOn= false;
                firstPaintDone = true;
            }
            // Sound plays on every page except "view", and for a page of the speaking scene, 320, only when it
            // has content.
            if(currentPage.pageName != "view" && (currentPage.sceneId != 320 || currentPage.content != null)) {
                currentView.playSound();
            }
            // The MIDI player is created on first use and reused. A playback error is ignored, and
            // the request is cleared either way.
            if(pending & Settings.sound) {
                if(midiPlayer == null) {
                    InputStream inputstream = Max.instance.getClass().getResourceAsStream("/sounds/newMessage.mid");
                    midiPlayer = new BlockResource(inputstream, "audio/midi");
                }
                try {
                    midiPlayer.start();
                    midiPlayer.reset();
                }
                catch(CodedException _ex) { }
                pending = false;
            }
        }
    }

    /**
     * Marks the view finished and queues a kind-50 event from the pool for the EventDispatcher.
     */
    private void scheduleTransition() {
        transitionPending = true;
        currentView.finished = true;
        EventDispatcher.enqueue(pool.obtainKind(50));
    }

    /**
     * The splash path runs before the first frame, on exit, and while the load error is shown. A
     * splash image in the persistent path puts the bar 15 px above the bottom; the bundled
     * fallback image puts it at mid-height. The image is centred.
     */
    public final void paint(Graphics g) {
        if(!firstPaintDone || exitRequested || showingLoadError) {
            if(progressBar == null) {
                progressBar = new ProgressBar();
            }
            if(splashImage == null) {
                progressY = getHeight() - 15;
                try {
                    FileStore.setMode(0);
                    splashImage = FileStore.decodeImage((new StringBuffer()).append(Settings.persistentPath).append("/splash.png").toString());
                } catch(Exception _ex) {
                    splashImage = null;
                }
            }
            if(splashImage == null) {
                progressY = getHeight() / 2;
                try {
                    splashImage = FileStore.loadResourceImage((new StringBuffer()).append("images/splash").append(Settings.imageExtension).toString());
                }
                catch(IOException _ex) { }
            }
            splashX = (getWidth() - splashImage.getWidth()) / 2;
            splashY = (getHeight() - splashImage.getHeight()) / 2;
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            // The load error draws language string 4 centred, with the bar just below the middle.
            if(showingLoadError) {
                String s;
                int x = (getWidth() - g.getFont().stringWidth(s = Settings.getLanguageString(4))) / 2;
                int y = (getHeight() - g.getFont().getHeight()) / 2 - 4;
                g.setColor(0, 0, 0);
                g.drawString(s, x + 1, y, 20);
                progressBar.setBounds(20, getHeight() / 2 + 4, getWidth() - 40, 4);
            } else {
                progressBar.setBounds(20, progressY, getWidth() - 40, 4);
                g.drawImage(splashImage, splashX, splashY, 20);
            }
            progressBar.paint(g);
            return;
        }
        // After the splash phase, GameCanvas paints only when the call does not come from
        // renderFrame.
        if(!insidePaint) {
            super.paint(g);
        }
    }

    public final void showOverlay() {
        overlayRenderer.requestAdvance();
    }

    public final void hideOverlay() {
        overlayRenderer.markFinished();
    }

    public final Graphics getCanvasGraphics() {
        return getGraphics();
    }

    public final void showStatusText() {
        overlayRenderer.setTextLines(new String[] {
            Settings.getLanguageString(4)
        });
    }

    public final void shutdown() {
        MediaPlayer.releaseAll();
        SkinManager.getCurrentSkin().disposeListeners();
    }

    /**
     * Returns a fixed constant while loading or restarting, and the skin's shadow color otherwise.
     */
    public final int getFreeMemory() {
        if(!initialized || restartRequested) {
            return 0xf86400;
        }
        return SkinManager.getCurrentSkin().getShadowColor();
    }

    private void resetIdleTime() {
        idleMillis = 0L;
    }
}
