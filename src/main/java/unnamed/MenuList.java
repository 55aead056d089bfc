package unnamed;

import com.siemens.ct.max.Max;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Generic list menu.
 */
final public class MenuList extends SoftKeyBar {

  /** Radio button enabled state */
  private Image radioOnIcon;

  /** Radio button disabled state */
  private Image radioOffIcon;

  /** Check mark enabled state */
  private Image checkOnIcon;

  /** Check mark disabled state */
  private Image checkOffIcon;

  /** Mail read icon */
  private Image msgReadIcon;

  /** Mail unread icon */
  private Image msgUnreadIcon;

  /** User input icon */
  private Image userInputIcon;

  /** Current skin */
  private ViewStyle style;

  /** Is the menu paused? */
  private boolean paused;

  /** Are the items shown as a list instead of soft keys only? */
  private boolean emptyMode;

  /** Default item */
  private MenuItem defaultItem;

  /** Left soft key */
  private MenuItem softLeftItem;

  /** Right soft key */
  private MenuItem softRightItem;

  /** Menu has checkboxes and radioboxes */
  private boolean hasCheckable;

  /** Width of selection icons */
  private int iconWidth;

  /** Number of visible items in menu */
  private int visibleCount;

  /** Height of one menu row */
  private int itemHeight;

  /** Height of label text */
  private int lineHeight;

  /** Currently selected item */
  private int selectedIndex;

  /** Previously selected item */
  private int lastSelectedIndex;

  /** Pixel offset for selected item */
  private int scrollOffset;

  /** Scroll phase */
  private int scrollPhase;

  /** Scroll animation stride */
  private int scrollStep = 2;

  /** Start time of the current scroll phase in milliseconds */
  private long scrollStartTime;

  /** Index bias */
  private int scrollBias;

  /** X position of list */
  private int itemX;

  /** Number of items in list */
  private int itemCount;

  /** Current screen */
  private Page screenModel;

  /** Current list of menu items */
  public Vector items;

  /** Default menu item */
  private MenuItem rootItem;

  /** Menu item index mappings */
  private Hashtable savedIndexes = new Hashtable();

  /** Current menu path */
  private String currentKey;

  /** Menu state */
  public boolean active;

  /** Image buffer to allow scrolling movement */
  private Image scrollBuffer;

  /** Time image buffer was created */
  private long bufferTime;

  /** Image buffer is generated and can be redrawn */
  private boolean bufferReady;

  /** Image buffer is pending */
  private boolean scrollPending;

  /** Y position of image buffer */
  private int bufferY;

  /** X position of image buffer */
  private int bufferX;

  /** Height of image buffer */
  private int bufferHeight;

  /** Width of image buffer */
  private int bufferWidth;

  /** Selected label is wider than the available space */
  private boolean textOverflows;

  /**
   * Constructor
   */
  public MenuList() {
    // Icons are loaded once here; if any load throws, the later icons stay null and iconWidth
    // stays 0, so rows are then laid out with no icon column.
    super();
    // Cache the various images
    lineHeight = Settings.boldFont.getHeight();
    String fileName = "images/";
    try {
      radioOnIcon = FileStore.loadResourceImage(fileName + "radio-on" + Settings.imageExtension);
      radioOffIcon = FileStore.loadResourceImage(fileName + "radio-off" + Settings.imageExtension);
      checkOnIcon = FileStore.loadResourceImage(fileName + "check-on" + Settings.imageExtension);
      checkOffIcon = FileStore.loadResourceImage(fileName + "check-off" + Settings.imageExtension);
      msgReadIcon = FileStore.loadResourceImage(fileName + "msg-read" + Settings.imageExtension);
      msgUnreadIcon = FileStore.loadResourceImage(fileName + "msg-unread" + Settings.imageExtension);
      userInputIcon = FileStore.loadResourceImage(fileName + "user-input" + Settings.imageExtension);
      // The radio icon sets the icon column width for every icon kind, plus one pixel of gap
      // before the label.
      iconWidth = radioOnIcon.getWidth() + 1;
    } catch (IOException impossible) {
      // Missing icons are ignored
    }
  }

  /**
   * Pauses this component.
   */
  public final void pause() {
    paused = true;
  }

  /**
   * Resumes this component.
   */
  public final void resume() {
    paused = false;
  }

  /**
   * Returns whether the component is fully active and visible.
   *
   * @return <CODE>true</CODE> if the component is active; <CODE>false</CODE>
   *         otherwise
   */
  public final boolean isActive() {
    if (!active || paused) {
      return false;
    }
    return true;
  }

  /**
   * Assigns a new screen model.
   *
   * @param model
   *          screen descriptor
   * @param restore
   *          restore previous position?
   */
  public final void setScreen(Page model, boolean restore) {
    // The outgoing page's selection is saved under its own key before currentKey is replaced, so
    // restore can bring it back later.
    screenModel = model;
    if (currentKey != null) {
      savedIndexes.put(currentKey, new Integer(selectedIndex));
    }
    if (screenModel != null) {
      items = screenModel.items;
      rootItem = screenModel.getHomeCommand();
      // A home command with no label gets a fixed language string, so the soft key is never drawn
      // with a null label.
      if (rootItem.getName() == null) {
        rootItem.setName(Settings.getLanguageString(61));
      }
      currentKey = screenModel.pageName;
      paused = false;
      hasCheckable = false;
      selectedIndex = 0;
      scrollBias = 0;
      // check if we have a specific item to highlight
      if (restore) {
        Integer savedIndex = (Integer) savedIndexes.get(currentKey);
        if (savedIndex != null) {
          selectedIndex = savedIndex.intValue();
        }
      }
      // A radio item (types 6 and 15) whose value equals the stored setting wins the selection
      // over any restored index; the last such match in list order is kept.
      for (int i = 0; i < items.size(); i++) {
        MenuItem item = (MenuItem) items.elementAt(i);
        byte type = item.type;
        switch (type) {
        case 6:
        case 15: {
          String key = item.key;
          String value = item.getHint();
          // This assumes the page owner is a ResourceEntry whenever the page holds radio items;
          // any other owner throws ClassCastException.
          String presetValue = MaxSettings.lookupValue(screenModel.owner.name, key, false);
          if (value != null && value.equals(presetValue)) {
            selectedIndex = i;
          }
          // Fall-through
        }
        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
        case 40:
          hasCheckable = true;
        }
      }
      // computeSelection can append the disappear command to items, so itemCount is read only
      // after it runs.
      computeSelection();
      itemCount = items.size();
      // resetScroll also wraps a restored index that is out of range, for example one from a page
      // that has since got shorter.
      resetScroll();
    } else {
      items = null;
      itemCount = 0;
      rootItem = null;
    }
  }

  private boolean isSelectable(MenuItem item) {
    // Only types 1, 2 and 20 can be moved onto a soft key; every other type keeps the list view.
    if (item.type != 2 && item.type != 1 && item.type != 20) {
      return false;
    }
    return true;
  }

  /**
   * Computes selected menu items at runtime.
   */
  private void computeSelection() {
    // Init vars
    softLeftItem = null;
    softRightItem = null;
    defaultItem = null;
    emptyMode = false;
    if (items == null) {
      return;
    }
    // The page name is compared by reference, so this matches only when pageName holds the same
    // String instance as the literal.
    if (Settings.inDataDir && screenModel.pageName == "home") {
      emptyMode = true;
      softRightItem = MaxScreens.getInstance().disappearCommand;
      return;
    }
    boolean hideRight = false;
    // A single item whose label fits becomes the default and a soft key; which key it takes
    // depends on inDataDir and on its label.
    if (items.size() == 1) {
      MenuItem item = (MenuItem) items.firstElement();
      if (isSelectable(item) && fitsInWidth(item.getName())) {
        defaultItem = item;
        if (!Settings.inDataDir) {
          softRightItem = item;
        } else if (Settings.getLanguageString(62).equals(item.getName())) {
          softRightItem = item;
        } else {
          softLeftItem = item;
          if (!Settings.getLanguageString(73).equals(item.getName())) {
            softRightItem = rootItem;
          } else {
            // With this label no home command goes on the right key, and hideRight stops the list
            // fallback below.
            hideRight = true;
          }
        }
      }
    } else if (items.size() == 2) {
      MenuItem first = (MenuItem) items.firstElement();
      MenuItem second = (MenuItem) items.elementAt(1);
      if (isSelectable(first) && isSelectable(second)) {
        String firstLabel = first.getName();
        String secondLabel = second.getName();
        // Two items go onto the soft keys only when both labels fit and the first matches one of
        // two language strings; otherwise the list is shown.
        if (fitsInWidth(firstLabel) && fitsInWidth(secondLabel) &&
            (Settings.getLanguageString(71).equals
             (first.getName()) || Settings.getLanguageString
             (73).equals(first.getName
                                                   ()))) {
          defaultItem = first;
          softLeftItem = first;
          softRightItem = second;
        }
      }
    }
    // Predefined right soft key?
    if (softRightItem == null && !hideRight) {
      emptyMode = true;
      if (Settings.inDataDir) {
        // Bind home command, append disappear command if missing
        softRightItem = rootItem;
        if (!screenModel.isNavigable()) {
          MenuItem disappearCommand = MaxScreens.getInstance().disappearCommand;
          MenuItem last;
          // This check keeps repeated calls from appending the disappear command more than once.
          if (items.isEmpty() || (last = (MenuItem) items.lastElement()) != disappearCommand) {
            items.addElement(disappearCommand);
          }
        }
      }
    }
  }

  /**
   * Paint method.
   *
   * @param g
   *          current graphics context
   */
  public final void paint(Graphics g) {
    if (!active || paused || items == null || items.size() == 0) {
      return;
    }
    // Paint soft keys
    style.graphics = g;
    // isNotEmpty is true when emptyMode is off, meaning only soft keys are drawn and no list.
    if (isNotEmpty()) {
      paintSoftKeys(g);
      return;
    }
    // Invalidate the buffer on request
    if (MaxSettings.isReady()) {
      bufferReady = false;
      MaxSettings.disable();
    }
    // Draw pending buffer
    if (bufferReady) {
      g.drawImage(scrollBuffer, bufferX, bufferY, Graphics.TOP | Graphics.LEFT);
      paintSoftKeys(g);
      return;
    }
    // Cache submenu
    boolean createBuffer = !(!scrollPending || System.currentTimeMillis() -
                             bufferTime <= 1000 || itemCount <= 1 || textOverflows);
    Graphics grx = g;
    bufferX = bufferY = 0;
    if (createBuffer) {
      // Draw skin icon onto buffer
      Image icon = style.getIcon(0);
      scrollBuffer = Image.createImage(bufferWidth, bufferHeight);
      g = scrollBuffer.getGraphics();
      bufferX = style.getX() - bufferWidth - 1;
      // The buffer is placed so that its bottom edge sits above the soft key bar, with two pixels
      // of gap.
      bufferY = style.getY() - bufferHeight + 1 - super.barHeight - 2;
      if (icon != null) {
        // The skin icon is drawn at a negative offset so the part behind the buffer area shows up
        // as the buffer's background.
        g.drawImage(icon, -bufferX, -bufferY, Graphics.TOP | Graphics.LEFT);
      } else {
        g.setColor(200, 200, 200);
        g.fillRect(0, 0, bufferWidth, bufferHeight);
      }
    }
    // Render text information
    int offset = 0;
    if (hasCheckable) {
      offset = iconWidth;
    }
    int oldColor = g.getColor();
    Font oldFont = g.getFont();
    // Soft keys always go to the real screen graphics, grx, not to the buffer; a true result means
    // there is no list to draw.
    if (!paintSoftKeys(grx)) {
      int width = style.getSpacing() - 2;
      itemX = style.getX() - width + 2;
      int baseX = itemX;
      int right = width - 6;
      boolean scrollBar = false;
      itemCount = items.size();
      // When there are more items than fit, the window is cut to visibleCount rows and a scroll
      // bar is added.
      if (itemCount > visibleCount) {
        itemCount = visibleCount;
        scrollBar = true;
      }
      int height = itemCount * itemHeight;
      int listY = super.baselineY - super.barHeight - height - 3;
      bufferHeight = height + 6;
      bufferWidth = width;
      // From here on, drawing coordinates are relative to the buffer; bufferX and bufferY are 0
      // when drawing straight to the screen.
      baseX -= bufferX;
      // y position relative to the target graphics
      int rowY = listY - bufferY;
      // draw background
      int color = style.getFillColor();
      if (color != -1) {
        g.setColor(color);
        g.fillRoundRect(baseX - 3, rowY - 4, bufferWidth - 1, bufferHeight -
                        1, 10, 10);
      }
      // draw border
      g.setColor(style.getBorderColor());
      g.drawRoundRect(baseX - 3, rowY - 4, bufferWidth - 1, bufferHeight - 1,
                      10, 10);
      g.setFont(Settings.plainFont);
      int listTop = listY;
      int itemIndex = 0;
      boolean firstSeparator = false;
      if (scrollBar) {
        right -= 2;
        // With the scroll bar, the window starts scrollBias rows above the selection. A negative
        // start means the list wraps around and shows a separator row.
        itemIndex = selectedIndex - scrollBias;
        if (itemIndex < 0) {
          itemIndex++;
          firstSeparator = true;
        }
      } else if (selectedIndex >= visibleCount) {
        // Without a scroll bar, the window starts late enough that the selection is the last
        // visible row.
        itemIndex = selectedIndex - visibleCount + 1;
      }
      textOverflows = false;
      int selected = selectedIndex;
      for (int i = 0; i < itemCount; i++) {
        int index = itemIndex + i;
        if (index < 0 || (firstSeparator && index == 0)) {
          firstSeparator = true;
          // Negative indexes wrap to the end of the list; an index equal to items.size() is the
          // separator between the last and first items.
          index += items.size();
        }
        if (index == items.size()) {
          // Separator line
          g.setColor(style.getBorderColor());
          g.setStrokeStyle(Graphics.DOTTED);
          int newY = rowY + itemHeight / 2;
          g.drawLine(baseX - 2, newY, baseX + width - 6, newY);
          g.setStrokeStyle(Graphics.SOLID);
          listY += itemHeight;
          rowY += itemHeight;
          // A leading separator uses up a row without being counted, so the loop runs one more
          // pass and itemCount is lowered.
          if (firstSeparator) {
            i--;
            itemCount--;
          }
          firstSeparator = false;
        } else {
          if (index >= items.size()) {
            // Indexes past the separator map back to the start, for example size+1 becomes 0.
            index = index - items.size() - 1;
          }
          MenuItem item = (MenuItem) items.elementAt(index);
          String label = item.getName();
          if (index == selected) {
            int labelWidth = Settings.boldFont.stringWidth(label);
            // A selected label wider than the text area (right minus the icon column) starts the
            // marquee timer, unless it is already running.
            if (labelWidth > right - offset) {
              textOverflows = true;
              if (scrollStartTime == 0) {
                scrollStartTime = System.currentTimeMillis();
              }
            }
            g.setColor(style.getHighlightColor());
            g.fillRect(baseX - 2, rowY - 1, width - 2, lineHeight);
            int iconX = baseX;
            if (Settings.isRtl()) {
              // Align icon to the right edge
              iconX = style.getX() - 2 - iconWidth - bufferX;
              if (scrollBar) {
                iconX -= 3;
              }
            }
            paintIcon(g, iconX, listY - bufferY, index);
            g.setFont(Settings.boldFont);
            g.setColor(style.getFocusTextColor());
            int textX = baseX + offset - scrollOffset;
            if (Settings.isRtl()) {
              textX = style.getX() - 4 - Settings.boldFont.stringWidth
                  (label) - offset + scrollOffset - bufferX;
              if (scrollBar) {
                textX -= 3;
              }
              g.setClip(baseX, rowY, right - offset, lineHeight);
            } else {
              g.setClip(baseX + 1 + offset, rowY, right - offset - 1,
                        lineHeight);
            }
            g.drawString(label, textX + 1, rowY, Graphics.TOP | Graphics.LEFT);
            // Scroll text animation
            if (textOverflows) {
              // Marquee cycle: phase 0 waits 2 s at the start, phase 1 scrolls left until the
              // label's end is visible, phase 2 waits 2 s, phase 3 scrolls back to 0, then the
              // cycle starts again.
              if (scrollPhase == 0 || scrollPhase == 2) {
                if (scrollPhase == 0) {
                  scrollOffset = 0;
                }
                if (System.currentTimeMillis() - scrollStartTime > 2000) {
                  scrollPhase++;
                  if (scrollPhase == 3) {
                    scrollPhase = 0;
                    scrollStartTime = System.currentTimeMillis();
                  }
                }
              } else if (scrollPhase == 1 || scrollPhase == 3) {
                if (!(scrollPhase == 1 && Settings.boldFont.stringWidth(label) -
                      scrollOffset >= right - offset) && !(scrollPhase == 3 &&
                                                           scrollOffset > 0)) {
                  scrollPhase++;
                  if (scrollPhase > 2) {
                    scrollPhase = 0;
                  }
                  scrollStartTime = System.currentTimeMillis();
                } else {
                  scrollOffset += scrollStep;
                }
              }
            }
          } else {
            // Default display mode
            int iconX = baseX;
            if (Settings.isRtl()) {
              // Align icon to the right edge
              iconX = style.getX() - 2 - iconWidth - bufferX;
              if (scrollBar) {
                iconX -= 3;
              }
            }
            paintIcon(g, iconX, listY - bufferY, index);
            g.setFont(Settings.plainFont);
            g.setColor(style.getNormalTextColor());
            int textX = baseX + offset;
            if (Settings.isRtl()) {
              textX = style.getX() - 4 - Settings.plainFont.stringWidth(label)
                  - offset - bufferX;
              if (scrollBar) {
                textX -= 3;
              }
              g.setClip(baseX, rowY, right - offset, lineHeight);
            } else {
              g.setClip(baseX + 1 + offset, rowY, right - offset - 1,
                        lineHeight);
            }
            g.drawString(label, textX + 1, rowY, Graphics.TOP | Graphics.LEFT);
          }
          // The clip set for the label is reset to the whole area above the baseline before the
          // next row.
          g.setClip(0, 0, super.width, super.baselineY);
          listY += itemHeight;
          rowY += itemHeight;
        }
      }
      if (scrollBar) {
        int scrollX = itemX + width - 4 - 2;
        int scrollBottom = listY - 1 - bufferY;
        // draw scroll bar
        paintScrollbar(g, scrollX - 1 - bufferX, listTop - 1 - bufferY, scrollBottom);
      }
      g.setColor(oldColor);
      g.setFont(oldFont);
    }
    if (createBuffer) {
      grx.drawImage(scrollBuffer, bufferX, bufferY, Graphics.TOP | Graphics.LEFT);
      bufferReady = true;
    } else {
      // bufferTime marks the first paint without a cache, so the 1000 ms in the check above is
      // measured from the start of a still period.
      if (!scrollPending) {
        bufferTime = System.currentTimeMillis();
      }
      scrollPending = true;
    }
    // selectNext and selectPrevious move only after a paint has shown the current selection, which
    // drops key repeats that come faster than repaints.
    lastSelectedIndex = selectedIndex;
  }

  /**
   * Paints the softkey bar.
   *
   * @param g
   *          current graphics context
   * @return <CODE>true</CODE> if only softkeys should be drawn;
   *         <CODE>false</CODE> otherwise
   */
  private boolean paintSoftKeys(Graphics g) {
    if (softLeftItem != null) {
      String ls = softLeftItem.getName();
      drawLeftLabel(g, ls);
    }
    if (softRightItem != null) {
      String rs = softRightItem.getName();
      drawRightLabel(g, rs);
    }
    if (emptyMode) {
      String actionLabel = Settings.getLanguageString(74);
      MenuItem item;
      // This assumes selectedIndex is a valid index; resetScroll keeps it within range.
      if ((item = (MenuItem) items.elementAt(selectedIndex)).type ==
          5) {
        // label depends on the selected item type
        actionLabel = Settings.getLanguageString(114);
      } else if (item.type == 15) {
        actionLabel = Settings.getLanguageString(80);
      }
      // The list action label goes on the left key in data-dir mode and on the right key
      // otherwise, matching getSoftKeyItem.
      if (Settings.inDataDir) {
        drawLeftLabel(g, actionLabel);
      } else {
        drawRightLabel(g, actionLabel);
      }
      return false;
    }
    return true;
  }

  /**
   * Draws the selection icon of an item.
   *
   * @param g
   *          current graphics context
   * @param startX
   *          screen X position
   * @param startY
   *          screen Y position
   * @param index
   *          index of label
   */
  private void paintIcon(Graphics g, int startX, int startY, int index) {
    // Don't show any icons for soft keys
    MenuItem item;
    byte type = (item = (MenuItem) items.elementAt(index)).type;
    // The icon is centred vertically in the text line, using iconWidth as the icon's height.
    int iconY = startY + ((Settings.plainFont.getHeight() - iconWidth) / 2 - 1);
    String key = item.key;
    String value = item.getHint();
    // Look up the stored value
    String presetValue = null;
    if (key != null) {
      presetValue = MaxSettings.lookupValue(screenModel.owner.name,
                                            key, false);
      // In phone-pilot mode, an "avatar" radio value counts as selected while the stored value is
      // "theme".
      if (Settings.hasPhonePilotDir && "avatar".equals(value) && "theme".
          equals(presetValue)) {
        value = presetValue;
      }
    }
    switch (type) {
    case 7:
    case 8:
    case 9:
    case 10:
      // Draw icon for user input
      g.drawImage(userInputIcon, startX, iconY, Graphics.TOP | Graphics.LEFT);
      break;
    case 6:
    case 15:
      // Draw radiobox icon
      if (value != null && value.equals(presetValue)) {
        g.drawImage(radioOnIcon, startX, iconY, Graphics.TOP | Graphics.LEFT);
      } else {
        g.drawImage(radioOffIcon, startX, iconY, Graphics.TOP | Graphics.LEFT);
      }
      break;
    case 5:
      // Draw checkbox icon
      if ("true".equals(presetValue)) {
        g.drawImage(checkOnIcon, startX, iconY, Graphics.TOP | Graphics.LEFT);
      } else {
        g.drawImage(checkOffIcon, startX, iconY, Graphics.TOP | Graphics.LEFT);
      }
      break;
    case 40:
      if ("true".equals(value)) {
        // Unread mail message?
        g.drawImage(msgUnreadIcon, startX, iconY, Graphics.TOP | Graphics.LEFT);
      } else {
        // Read mail message
        g.drawImage(msgReadIcon, startX, iconY, Graphics.TOP | Graphics.LEFT);
      }
      break;
      // no icons
    default: ;
    }
  }

  /**
   * Tests whether the label fits in the available width.
   *
   * @param label
   *          current menu item label
   * @return <CODE>true</CODE> if the label will fit; <CODE>false</CODE>
   *         otherwise
   */
  private boolean fitsInWidth(String label) {
    // A label fits only if it is narrower than halfWidth when measured in boldFontAlt, so that
    // margin is positive; an exact fit returns false.
    int margin = (super.halfWidth - Settings.boldFontAlt.stringWidth(label)) / 2;
    if (margin > 0) {
      return true;
    }
    return false;
  }

  /**
   * Tests whether the components are non-empty.
   *
   * @return <CODE>true</CODE> if the components are non-empty;
   *         <CODE>false</CODE> otherwise
   */
  public final boolean isNotEmpty() {
    if (!emptyMode) {
      return true;
    }
    return false;
  }

  /**
   * Paints the scroll bar.
   */
  private void paintScrollbar(Graphics g, int x, int top, int bottom) {
    int trackHeight = bottom - top;
    g.setColor(style.getScrollTrackColor());
    g.fillRect(x + 1, top, 1, trackHeight);
    // The thumb is 1/size of the track plus one pixel; for example a 60 px track with 10 items
    // gives a 7 px thumb at selectedIndex*6.
    int thumbLength = trackHeight / items.size() + 1;
    int thumbY = top + selectedIndex * trackHeight / items.size();
    g.setColor(style.getScrollThumbColor());
    g.fillRect(x, thumbY, 3, thumbLength);
  }

  /**
   * Scrolls the list down one item.
   */
  public final void selectNext() {
    if (!emptyMode) {
      return;
    }
    if (lastSelectedIndex != selectedIndex) {
      return;
    }
    selectedIndex++;
    // The bias grows up to visibleCount/2, so the selection moves down to the middle row of the
    // window and then the list scrolls.
    if (scrollBias < visibleCount / 2) {
      scrollBias++;
    }
    resetScroll();
  }

  /**
   * Scrolls the list up one item.
   */
  public final void selectPrevious() {
    if (!emptyMode) {
      return;
    }
    if (lastSelectedIndex != selectedIndex) {
      return;
    }
    selectedIndex--;
    resetScroll();
  }

  /**
   * Prepares the next scrolling item.
   */
  private final void resetScroll() {
    scrollOffset = 0;
    scrollStartTime = 0;
    scrollPhase = 0;
    scrollStep = 2;
    // The selection wraps at both ends: moving past the last item goes to 0, and moving before 0
    // goes to the last item.
    if (selectedIndex >= items.size()) {
      selectedIndex = 0;
    } else if (selectedIndex < 0) {
      selectedIndex = items.size() - 1;
    }
    // Any change to the selection drops the cached list image and restarts the 1000 ms delay.
    bufferReady = false;
    scrollPending = false;
  }

  /**
   * Returns the menu item associated with a given soft key.
   *
   * @param key
   *          key code for the given soft key
   * @return menu item bound to the given character code or
   *         <CODE>null</CODE> if no bind was found
   */
  public final MenuItem getSoftKeyItem(int key) {
    // Key codes: -1 is the left soft key, -4 the right soft key, and key 5 the default (centre) key.
    if (key == -1) {
      // left soft key
      if (softLeftItem != null) {
        return softLeftItem;
      } else if (Settings.inDataDir && emptyMode) {
        return (MenuItem) items.elementAt(selectedIndex);
      }
    } else if (key == -4) {
      // right soft key
      if (softRightItem != null) {
        return softRightItem;
      } else if (!Settings.inDataDir && emptyMode) {
        return (MenuItem) items.elementAt(selectedIndex);
      }
    } else if (key == Canvas.KEY_NUM5) {
      if (defaultItem != null) {
        return defaultItem;
      } else if (emptyMode) {
        return (MenuItem) items.elementAt(selectedIndex);
      }
    }
    return null;
  }

  /**
   * Returns the length of this menu's items.
   *
   * @return number of menu items
   */
  public final int getItemCount() {
    if (items == null) {
      return 0;
    }
    return items.size();
  }

  /**
   * Updates the skin specific information of this component.
   */
  public final void updateLayout() {
    // Update all left overs
    style = SkinManager.getCurrentSkin();
    setBounds(style.getX(), style.getY());
    itemHeight = Settings.boldFont.getHeight();
    // Rows use the bold font's height, so the selected bold label fits in its row.
    visibleCount = style.getAvailableHeight() / itemHeight;
    // Clamp the scroll bias
    if (scrollBias > visibleCount / 2) {
      scrollBias = visibleCount / 2;
    }
    LayoutManager zone = Max.getGame().overlayRenderer;
    zone.setBounds(style.getX() - style.getWidth() - 1, style.getScrollY(),
                   style.getWidth(), style.getScrollX());
    zone.setTopOffset(style.getAlignment());
    ProgressBar bar;
    if ((bar = Max.getGame().progressBar) != null) {
      zone.setView(bar);
    }
  }

  /**
   * Restores the state of the menu list component.
   */
  public final void reset() {
    // Reset all menu selections
    selectedIndex = 0;
    // A new table drops every saved position, while currentKey is kept.
    savedIndexes = new Hashtable();
  }

  /**
   * Returns whether the right soft key is bound to the root item.
   *
   * @return <CODE>true</CODE> if the root item is on the right soft key;
   *         <CODE>false</CODE> otherwise
   */
  public final boolean isDefaultSelected() {
    if (!Settings.inDataDir || rootItem == null || softRightItem != rootItem) {
      return false;
    }
    return true;
  }

}
