/*
 * Turns key events into menu scrolling, security-setting changes, page changes, queued events and
 * overlay toggles. handleKey reads the canvas's game action bits on each call and turns the fire
 * action into KEY_NUM5. It then runs one if/else chain in which the first matching branch wins.
 * Selecting on an active menu looks up the soft key item: media and stream items queue their own
 * events, while other items set pendingUpdate, so the end of handleKey enters the screen and
 * queues a label event with the item's name. The static enabled flag is shared by all handlers and
 * gates only the home key and the two queued kind events.
 */
package unnamed;

import com.siemens.ct.max.Max;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

public final class KeyHandler {
    private MainCanvas canvas;

    /**
     * Taken from canvas.screenRenderer once, at construction.
     */
    private MenuList menu;

    private ObjectPool pool;

    /**
     * Name of the item picked by this call; reset to null at the start of each handleKey and used
     * as the label in the final event.
     */
    private String currentKey;

    private MenuItem currentItem;

    /**
     * Set only for a selected item that is neither media nor stream, and read after the branch
     * chain.
     */
    private boolean pendingUpdate;

    /**
     * Static, so setEnabled affects every handler; the select and scroll branches ignore it.
     */
    private static boolean enabled;

    public KeyHandler(MainCanvas canvas){
        this.canvas = canvas;
        this.menu = canvas.screenRenderer;
        this.pool = ObjectPool.getInstance();
        // Creating any handler turns keys back on for all handlers, even after setEnabled(false).
        enabled = true;
    }

    /**
     * Handles one key event. Key codes are compared directly: the digit keys by their Canvas names,
     * and the negative values are device key and soft key codes. Game action bits from getKeyStates take priority
     * over the code.
     */
    public final void handleKey(int keyCode){
        // Reset on each call so a previous key's selection cannot trigger the final enter and
        // label step.
        pendingUpdate = false;
        currentKey = null;
        // States are read at handling time, so a held direction wins over the code passed in:
        // pressing 7 while down is held scrolls down instead of sending a test SMS.
        int keyStates = canvas.getKeyStates();

        /* Fire and key 5 act as select, except on the soft keys */
        if((((keyStates & GameCanvas.FIRE_PRESSED) != 0) || keyCode == Canvas.KEY_NUM5) &&
           (keyCode != -1) && (keyCode != -4)){
            // The codes -1 and -4 are excluded so they keep their own value when passed to
            // getSoftKeyItem.
            keyCode = Canvas.KEY_NUM5;
        }

        // Branch order gives down priority over up, up over left, and left over every key code
        // below.
        if(((keyStates & GameCanvas.DOWN_PRESSED) != 0) || keyCode == -60){
            /* Scroll down */
            if(menu.isActive()){
                menu.selectNext();
            }
        }else if(((keyStates & GameCanvas.UP_PRESSED) != 0) || keyCode == -59){
            /* Scroll up */
            if(menu.isActive()){
                    menu.selectPrevious();
            }
        }else if(((keyStates & GameCanvas.LEFT_PRESSED) != 0) ||
                 ((keyCode == -12) && !Settings.inDataDir) ||
                 ((keyCode == -4) && Settings.inDataDir && menu.isDefaultSelected())){
            /* Security settings */
            if(Max.getGame().currentPage.pageName == "sec-i"){
                // On the two security pages, the left action stores "false" for HTTP or SMS
                // instead of queuing its event.
                MaxSettings.putValue("max:sec:http", "false", false);
            }else if(Max.getGame().currentPage.pageName == "sec-s"){
                MaxSettings.putValue("max:sec:sms", "false", false);
            }else if(enabled){
                EventDispatcher.enqueue(pool.obtainKind(55));
            }
        }else if(keyCode == Canvas.KEY_NUM1){
            /* Return home */
            if(enabled){
                Max.getGame().enqueuePage(MaxScreens.getInstance().getHomeScreen(), true);
            }
        }else if((keyCode != Canvas.KEY_NUM0) &&
                 (keyCode != Canvas.KEY_NUM6)){
            if((keyCode != Canvas.KEY_NUM7) && 
               (keyCode != Canvas.KEY_NUM8) && 
               (keyCode != Canvas.KEY_NUM9)){
                // These remaps run after the fire check, so -7 becomes select even though it is
                // not excluded there. -62 becomes -4 and reaches the soft key case, unless the
                // left branch took -4 first.
                if(keyCode == -7){
                    keyCode = Canvas.KEY_NUM5;
                }
                if(keyCode == -62){
                    keyCode = -4;
                }

                switch(keyCode){
                    case -11:
                        if(enabled){
                            EventDispatcher.enqueue(pool.obtainKind(58));
                        }
                        break;
                    case -4:
                    case -1:
                    case Canvas.KEY_NUM5:
                        // With no active menu, select toggles the overlay: it hides the overlay
                        // once overlayRenderer reports finished, and shows it otherwise.
                        if(menu.isActive()){
                            // A soft key with no item does nothing.
                            currentItem = menu.getSoftKeyItem(keyCode);
                            if(currentItem != null){
                                currentKey = currentItem.getName();
                                if(currentItem.isMedia()){
                                    EventDispatcher.enqueue(pool.obtainWithCallback(currentKey, currentItem));
                                }else if(currentItem.isStream()){
                                    EventDispatcher.enqueue(pool.obtainTitle(currentKey));
                                }else{
                                    pendingUpdate = true;
                                }
                            }
                        }else if(canvas.overlayRenderer.finished){
                            canvas.hideOverlay();
                        }else{
                            canvas.showOverlay();
                        }
                        break;
                    default:
                        break;
                }
            }else{
                /* Send test SMS 1-3 */
                sendTestSms(keyCode);
            }
        }

        // Runs after the whole chain; the screen is entered before the label event is queued.
        if(pendingUpdate){
            canvas.enterScreen();
            EventDispatcher.enqueue(pool.obtainLabel(currentKey));
        }
    }

    /**
     * Keys 7 to 9 map to the Test-SMS-1 to Test-SMS-3 properties. A missing property, or any
     * other code, sends nothing.
     */
    public static final void sendTestSms(int keyCode){
        // Stays null for any key other than 7, 8 and 9, so nothing is sent.
        String command = null;
        if(keyCode == Canvas.KEY_NUM7){
            /* key 7 */
            command = Settings.getProperty("Test-SMS-1");
        }else if(keyCode == Canvas.KEY_NUM8){
            /* key 8 */
            command = Settings.getProperty("Test-SMS-2");
        }else if(keyCode == Canvas.KEY_NUM9){
            /* key 9 */
            command = Settings.getProperty("Test-SMS-3");
        }
        if(command != null){
            MaxDownloader.getInstance().handleTextMessage(command, false);
        }
    }

    /**
     * Changes the flag shared by every handler; a later constructor sets it back to true.
     */
    public static final void setEnabled(boolean status){
        KeyHandler.enabled = status;
    }
}
