package unnamed;

import com.siemens.ct.max.Max;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lays out content items on pages, renders them and pages through them.
 */
public final class LayoutManager {
    // ////////////////////////////////////////////////////////////////////////////////
    // static vars
    private static int originX;           // top left corner coordinates of the
    private static int originY;           // entire screen content umrahmung
    private static int areaWidth;         // total width available in dialog
    private static int areaHeight;        // total height available in dialog
    public static int contentX;           // content top left corner x
    public static int contentY;           // content top left corner y
    public static int contentWidth;       // content width
    public static int contentHeight;      // content height
    public static int topOffset; // top offset in case a progressbar is shown

    // ////////////////////////////////////////////////////////////////////////////////
    // instance vars
    private Page pageHead;          // first page
    private Page currentPage;       // current page
    private int pageCount;            // pages

    private Font font = Settings.plainFont;
    private long pageStart;           // start time of page
    private long pageDelay;
    private boolean lastPage;
    public boolean finished;
    public boolean active;

    public Image arrowIcon = SkinManager.getCurrentSkin().getIcon(5);

    private Page pendingPages;
    public ProgressBar view;
    public boolean repaintNeeded;
    private MenuList softKeys = Max.getGame().screenRenderer;

    public boolean autoAdvance; // true if pages only change on request and soft key labels are shown
    private boolean advanceRequested; // forces next page

    private BlockResource pendingAction; // media element currently to be played
    // back -> resource
    private boolean simpleMode; // true while an action of parallel content may be
    // played without an item of its own
    private int escapedDashWidth = font.stringWidth("\\-");

    private int dashWidth = font.stringWidth("-");

    // buffer for last text
    private String lastText;

    // ///////////////////////////////////////////////////////////////////////////////
    /**
     * Sets dimension.
     *
     * @param cx top left corner of content x value
     * @param cy top left corner of content y value
     * @param cw content's width
     * @param ch content's height
     */
    public final void setBounds(int cx, int cy, int cw, int ch)
    {
        originX = cx;

        // originX is never below 1, and exactly 1 means the dialog is at the left edge:
        // paintBackground and paintItems then centre the frame and items horizontally instead of
        // using contentX.
        if (originX < 1) {
            originX = 1;
        }
        originY = cy;
        areaWidth = cw;
        areaHeight = ch;

        // Content is inset 3 px on every side; e.g. setBounds(0, 10, 120, 80) gives originX 1 and
        // content (3, 13, 114, 74). The inset is taken from cx, not from the clamped originX.
        setContentBounds(cx + 3, cy + 3, cw - 6, ch - 6);
    }

    // ////////////////////////////////////////////////////////////////////////////////
    /**
     * Sets dimension.
     *
     * @param x x value
     * @param y y value
     * @param width content's width
     * @param height content's height
     */
    public final void setContentBounds(int x, int y, int width, int height)
    {
        contentX = x;
        contentY = y;
        contentWidth = width;
        contentHeight = height;
    }

    // ///////////////////////////////////////////////////////////////////////////////
    /**
     * Sets a resource to be displayed.
     *
     * @param resource representing a nested structure of resources to display
     */
    public final void setContent(BaseItem resource)
    {
        // reset internal vars
        this.pageCount = 0;
        this.pageHead = null;
        this.lastPage = false;
        this.pageStart = 0;
        this.simpleMode = false;

        // The pending action of the previous content is stopped before being dropped; stop
        // failures are ignored so the reset always completes.
        if (this.pendingAction != null) {
            try {
                this.pendingAction.stop();
            } catch (CodedException e) {
            }
        }

        // Stops actions and animations on the page currentPage points at before the page list is
        // discarded.
        if (this.currentPage != null) {
            this.currentPage.releaseItems();
        }

        this.currentPage = null;
        this.pendingAction = null;

        // A null resource builds no pages. currentPage stays null, so paint draws nothing, and the
        // content counts as finished at once.
        if (resource == null) {
            this.finished = true;
            return;
        }
        this.active = true;
        this.finished = false;
        // An unknown kind adds nothing, leaving currentPage null and finished false.
        switch (resource.kind) {
            case 1: // sequential container
                this.addSequential((SkinDefaults) resource);
                break;
            case 0: // parallel container
                // simpleMode starts true only for a top level parallel container; addItems clears
                // it as soon as it meets a non-action item.
                this.simpleMode = true;
                this.addParallel((DefaultItemList) resource);
                break;
            case 2: // text
                this.addWrappedText(((TextValue) resource).getText(), false);
                break;
            case 4: // image
                ImageHolder imgRes = (ImageHolder) resource;
                this.addItem(new ImageItem(this, imgRes.image,
                                ((MediaPlayer) imgRes).enabled), false);
                break;
            case 5: // action
                this.addItem(new ActionItem(this, (BlockResource) resource),
                        false);
                break;
            case 6: // video
                VideoPlayer animRes = (VideoPlayer) resource;
                this.addItem(new AnimationItem(this, animRes,
                                ((MediaPlayer) animRes).enabled), false);
                break;
            case 3: // progress view
                this.addItem(new ViewItem(this,
                        ((IntAttribute) resource).value), false);
                break;
        }

        // Pages are walked by pageCount, so every page built by addItem is laid out once.
        Page p = this.pageHead;
        for (int i = 0; i < this.pageCount; i++) {
            p.layout();
            String sec = Max.getGame().currentPage.pageName;
            // Under these security schemes a page may not reach below y 85; e.g. left 60 and
            // totalHeight 40 become left 45.
            if (sec.equals("sec-i") || sec.equals("sec-s")) {
                if (p.left + p.totalHeight > 85) {
                    p.left = 85 - p.totalHeight;
                }
            }

            // Runs after layout() and affects only right-to-left languages.
            p.alignItems();
            p = p.nextPage;
        }
    }

    /**
     * Each message becomes a text item of a sequential container, so every message starts on a new
     * page. An empty array builds no pages.
     */
    public final void setTextLines(String[] msgs)
    {
        ItemList content = new SkinDefaults();
        BaseItem[] texts = new BaseItem[msgs.length];

        for (int i = 0; i < msgs.length; i++) {
            texts[i] = new TextValue(msgs[i]);
        }

        content.items = texts;
        this.setContent(content);
    }

    // ///////////////////////////////////////////////////////////////////////////////
    /**
     * Paints the dialog and takes care that there is an automatism to change the
     * pages. The active page is shown for at least 1.5 seconds. If
     * <code>autoAdvance</code> is set the soft key labels are printed on the
     * screen.
     *
     * @param g Graphics to draw on
     * @param skipBackground don't paint the background frame
     */
    public final void paint(Graphics g, boolean skipBackground)
    {
        // Nothing is shown before content exists or while the manager is inactive.
        if (this.currentPage == null || !this.active) {
            return;
        }

        // A pending action is started on every paint, not just once.
        if (this.pendingAction != null) {
            try {
                this.pendingAction.start();
            } catch (CodedException e) {
            }
        }

        this.repaintNeeded = false;

        // pageStart 0 marks the first paint after setContent. currentPage is rewound to pageHead
        // because building the pages left it on the last page.
        if (this.pageStart == 0) {
            this.pageStart = System.currentTimeMillis();
            this.currentPage = this.pageHead;
            this.computeDelay();
        }

        // Reads as advanceRequested || (!autoAdvance && elapsed > pageDelay). With autoAdvance
        // set, pages change only on request; otherwise they change after pageDelay ms.
        if (this.advanceRequested
                || !this.autoAdvance
                && System.currentTimeMillis() - this.pageStart > this.pageDelay) {
            this.advanceRequested = false;
            if (this.currentPage.nextPage != null) {
                // Items of the page being left are released only in request mode; in timed mode
                // they are not released here.
                if (this.autoAdvance) {
                    // release all resources and shift the page
                    // to be worked on
                    this.currentPage.releaseItems();
                }

                this.currentPage = this.currentPage.nextPage;
                this.computeDelay();
            } else {
                // Advancing past the last page does not move; it only marks the content finished.
                this.finished = true;
            }
            // shift time
            this.pageStart = System.currentTimeMillis();
        }

        this.paintBackground(g, skipBackground);
        this.currentPage.paintItems(g);

        // lastPage stays true until the next setContent.
        if (this.currentPage.nextPage == null) {
            this.lastPage = true;
            if (this.softKeys.isNotEmpty()) {
                this.finished = true;
            }
        }

        if (!this.autoAdvance) {
            return;
        }

        // The label of string 70 is shown while more pages follow. Settings.inDataDir chooses the
        // left or the right soft key position.
        if (!this.lastPage
                || !this.softKeys.isNotEmpty() && this.softKeys.items != null) {
            if (Settings.inDataDir) {
                this.softKeys.drawLeftLabel(g,
                        Settings.getLanguageString(70));
            } else {
                this.softKeys.drawRightLabel(g, Settings
                        .getLanguageString(70));
            }
        } else {
            // Together with the else this holds only on the last page when softKeys.items is null,
            // so only then the label of string 73 is drawn.
            if (this.lastPage
                    && (!this.softKeys.isNotEmpty() || this.softKeys.items == null)) {
                this.softKeys.drawRightLabel(g, Settings
                        .getLanguageString(73));
            }
        }
    } // paint()

    // ///////////////////////////////////////////////////////////////////////////////
    // computes the page duration
    private void computeDelay()
    {
        // compute delay and cache it
        this.pageDelay = this.currentPage.maxWidth * this.currentPage.totalHeight / 2;
        // minimum is 1.5 seconds
        if (this.pageDelay < 1500) {
            // Lower bound; e.g. a page 100 wide and 40 high stays 2000 ms (100 * 40 / 2), while 60
            // by 30 gives 900 and is raised to 1500.
            this.pageDelay = 1500;
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////
    /**
     * Paints the pending page at once.
     */
    public final void showPendingPage(Graphics g, boolean skipBackground)
    {
        // Nothing is pending until setView or setViewWithText has been called.
        if (this.pendingPages == null) {
            return;
        }

        this.currentPage = this.pendingPages;
        // Laid out again on every call so a changed topOffset takes effect.
        this.pendingPages.layout();

        this.paintBackground(g, skipBackground);
        this.currentPage.paintItems(g);
        // Cleared after painting, so the request a ViewItem sets while painting does not survive
        // this call, unlike in paint().
        this.repaintNeeded = false;
    }

    // ///////////////////////////////////////////////////////////////////////////////
    /**
     * Draws the background. It is the total size or the <code>
     * currentPage</code>
     * 
     */
    public final void paintBackground(Graphics g, boolean skipBackground)
    {
        int w, h, x, y;

        // An empty page gets no frame.
        if (this.currentPage.maxWidth == 0 || this.currentPage.totalHeight == 0
                || skipBackground) {
            return;
        }

        // A page holding a progress bar is re-measured so its height follows the bar's current
        // height.
        if (this.currentPage.hasPlaceholder) {
            this.currentPage.measure();
        }

        x = LayoutManager.originX;
        // Frame width adds 3 px on each side and is capped at the dialog width.
        w = this.currentPage.maxWidth + 6; // 3 pixel frame for the border
        if (w > areaWidth) {
            w = areaWidth;
        }

        h = this.currentPage.totalHeight + 6;
        // The frame starts 3 px above the page's first item.
        y = this.currentPage.left - 3;

        // if it is a text page enlarge the frame by one pixel
        if (this.currentPage.firstItem instanceof TextItem) {
            y -= 1;
            h += 1;
        }
        // A frame pushed above originY moves the page content down with it. This is why paint()
        // must call paintBackground before paintItems: items are drawn at the adjusted left.
        if (y < originY) {
            this.currentPage.left += originY - y;
            y = originY;
        }

        if (h > areaHeight) {
            h = areaHeight;
        }

        // at the left edge the frame is centered
        if (x == 1) {
            // E.g. contentWidth 114 and frame width 86 give x = 1 + 17 = 18. Items of that page,
            // maxWidth 80, are drawn at 1 + 17 + 3 = 21, inside the frame.
            x += (LayoutManager.contentWidth - w + 6) / 2;
        }

        ViewStyle currentSkin = SkinManager.getCurrentSkin();
        g.setColor(currentSkin.getBackColor());
        // The outline is drawn 1 px smaller so it stays inside the filled area.
        g.fillRoundRect(x, y, w, h, 10, 10);

        g.setColor(currentSkin.getTextOffset());
        g.drawRoundRect(x, y, w - 1, h - 1, 10, 10);

        // The arrow icon hangs just left of originX at the topOffset height.
        if (this.arrowIcon != null) {
            g
                    .drawImage(this.arrowIcon, originX - this.arrowIcon.getWidth()
                            + 1, LayoutManager.topOffset, Graphics.TOP
                            | Graphics.LEFT);
        }
    } // paintBackground()

    // ///////////////////////////////////////////////////////////////////////////////
    /**
     * Stops showing the content and marks the content as being finished.
     */
    public final void markFinished()
    {
        this.finished = true;
    }

    // ///////////////////////////////////////////////////////////////////////////////
    /**
     * Forces to start showing the next page.
     */
    public final void requestAdvance()
    {
        this.advanceRequested = true;
    }

    // ///////////////////////////////////////////////////////////////////////////////
    /**
     * Adds an item to the current page.
     * 
     * @param item
     */
    public final void addItem(Item item, boolean startNewPage)
    {
        // The first item creates the head page; this also resets pageCount to 1.
        if (this.pageHead == null) {
            this.pageHead = new Page() {
                // Rules for a page: the first item is always accepted, even if taller than
                // contentHeight. Later items are refused (false) when they would exceed
                // contentHeight.
                public final boolean append(Item item)
                {
                    if (item instanceof ViewItem) {
                        this.hasPlaceholder = true;
                    }
                    if (null == this.firstItem) {
                        this.firstItem = item;
                        this.lastItem = item;
                        this.maxWidth = this.lastItem.width;
                        this.totalHeight = this.lastItem.height;
                    } else {
                        if (item.height + this.totalHeight > contentHeight) {
                            return false;
                        }

                        // An item following an image pushes it 3 px down. The image's stored
                        // height grows by 3, so painting and measure() keep the gap; e.g. image 20
                        // then text 12 gives totalHeight 35.
                        int spacer = 0;
                        if (this.lastItem instanceof ImageItem) {
                            spacer = 3; // spacing between images
                            this.lastItem.height += spacer;
                        }

                        this.lastItem.next = item;
                        this.lastItem = item;

                        if (this.lastItem.width > this.maxWidth) {
                            this.maxWidth = this.lastItem.width;
                        }

                        this.totalHeight += this.lastItem.height + spacer;
                    }
                    this.itemCount++;

                    return true;
                }

                // left holds the page's top y. The page is centred on topOffset + 2, then kept
                // inside the content area. A page taller than the content area ends up aligned to
                // its bottom.
                public final void layout()
                {
                    this.left = LayoutManager.topOffset + 2 - this.totalHeight
                            / 2;
                    if (this.left < contentY) {
                        this.left = contentY;
                    }
                    if (this.left + this.totalHeight > contentY + contentHeight) {
                        this.left -= this.left + this.totalHeight - contentY
                                - contentHeight;
                    }
                }

                // For right-to-left languages each item's y becomes its distance from the page's
                // right edge, used as a horizontal offset when painting.
                public final void alignItems()
                {
                    /** ************************** BIDI CODE **************** */
                    if (!Settings.isRtl()) {
                        return;
                    }
                    Item i = this.firstItem;
                    for (int idx = 0; idx < this.itemCount; idx++) {
                        i.y = this.maxWidth - i.width;
                        i = i.next;
                    }
                }

                // Recomputes totalHeight, taking each progress bar item's height from the live
                // view plus 6.
                public final void measure()
                {
                    Item i = this.firstItem;
                    this.totalHeight = 0;
                    for (int idx = 0; idx < this.itemCount; idx++) {
                        if (i instanceof ViewItem) {
                            this.totalHeight += LayoutManager.getView(LayoutManager.this)
                                    .getHeight() + 6;
                        } else {
                            this.totalHeight += i.height;
                        }
                        i = i.next;
                    }
                }

                public final void paintItems(Graphics g)
                {
                    int itY, itX;
                    Item it = this.firstItem;
                    itY = this.left;
                    // Items share one x: centred when originX is 1, otherwise contentX. They are
                    // stacked top to bottom by height.
                    itX = (itX = LayoutManager.getOriginX()) == 1 ? itX
                            + ((LayoutManager.contentWidth - this.maxWidth) / 2 + 3)
                            : contentX;

                    for (int idx = 0; idx < this.itemCount; idx++) {
                        it.paint(g, itX, itY);
                        itY += it.height;
                        it = it.next;
                    }
                }

                // Stop failures are ignored so one failing item does not keep the rest running.
                public final void releaseItems()
                {
                    Item i = this.firstItem;
                    for (int idx = 0; idx < this.itemCount; idx++) {
                        if (i instanceof ActionItem) {
                            try {
                                ((ActionItem) i).action.stop();
                            } catch (CodedException ce) {
                            }
                        } else if (i instanceof AnimationItem) {
                            try {
                                ((AnimationItem) i).animation.stop();
                            } catch (CodedException ce) {
                            }
                        }
                        i = i.next;
                    }
                }
            };

            // While building, currentPage is the page being filled.
            this.currentPage = this.pageHead;
            this.pageCount = 1;
            this.currentPage.append(item);
        } else {
            // append to the current page unless a new page is requested
            // or the page vertical dimension is already exceeded
            if (!startNewPage && this.currentPage.append(item)) {
                return;
            }

            // Same behaviour as the head page's class. The new page is started when requested or
            // when the current page refused the item, and as its first item the item is always
            // accepted.
            this.currentPage.nextPage = new Page() {
                public final boolean append(Item item)
                {
                    if (item instanceof ViewItem) {
                        this.hasPlaceholder = true;
                    }
                    if (null == this.firstItem) {
                        this.firstItem = item;
                        this.lastItem = item;
                        this.maxWidth = this.lastItem.width;
                        this.totalHeight = this.lastItem.height;
                    } else {
                        if (item.height + this.totalHeight > contentHeight) {
                            return false;
                        }

                        int spacer = 0;
                        if (this.lastItem instanceof ImageItem) {
                            spacer = 3; // spacing between images
                            this.lastItem.height += spacer;
                        }

                        this.lastItem.next = item;
                        this.lastItem = item;

                        if (this.lastItem.width > this.maxWidth) {
                            this.maxWidth = this.lastItem.width;
                        }

                        this.totalHeight += this.lastItem.height + spacer;
                    }
                    this.itemCount++;

                    return true;
                }

                public final void layout()
                {
                    this.left = LayoutManager.topOffset + 2 - this.totalHeight
                            / 2;
                    if (this.left < contentY) {
                        this.left = contentY;
                    }
                    if (this.left + this.totalHeight > contentY + contentHeight) {
                        this.left -= this.left + this.totalHeight - contentY
                                - contentHeight;
                    }
                }

                public final void alignItems()
                {
                    if (!Settings.isRtl()) {
                        return;
                    }
                    /** ************************** BIDI CODE **************** */
                    Item i = this.firstItem;
                    for (int idx = 0; idx < this.itemCount; idx++) {
                        i.y = this.maxWidth - i.width;
                        i = i.next;
                    }
                }

                public final void measure()
                {
                    Item i = this.firstItem;
                    this.totalHeight = 0;
                    for (int idx = 0; idx < this.itemCount; idx++) {
                        if (i instanceof ViewItem) {
                            this.totalHeight += LayoutManager.getView(LayoutManager.this)
                                    .getHeight() + 6;
                        } else {
                            this.totalHeight += i.height;
                        }
                        i = i.next;
                    }
                }

                public final void paintItems(Graphics g)
                {
                    int itY, itX;
                    Item it = this.firstItem;
                    itY = this.left;
                    itX = (itX = LayoutManager.getOriginX()) == 1 ? itX
                            + ((LayoutManager.contentWidth - this.maxWidth) / 2 + 3)
                            : contentX;

                    for (int idx = 0; idx < this.itemCount; idx++) {
                        it.paint(g, itX, itY);
                        itY += it.height;
                        it = it.next;
                    }
                }

                public final void releaseItems()
                {
                    Item i = this.firstItem;
                    for (int idx = 0; idx < this.itemCount; idx++) {
                        if (i instanceof ActionItem) {
                            try {
                                ((ActionItem) i).action.stop();
                            } catch (CodedException ce) {
                            }
                        } else if (i instanceof AnimationItem) {
                            try {
                                ((AnimationItem) i).animation.stop();
                            } catch (CodedException ce) {
                            }
                        }
                        i = i.next;
                    }
                }
            };
            this.currentPage = this.currentPage.nextPage;
            this.currentPage.append(item);
            this.pageCount++;
        }
    } // addItem()

    // ///////////////////////////////////////////////////////////////////////////////
    /**
     * Adds text to a page.
     * 
     * @param text text to add
     */
    public final void addText(String text, boolean startNewPage)
    {
        Item it = new TextItem(this, text);
        this.addItem(it, startNewPage);
    }

    // ///////////////////////////////////////////////////////////////////////////////
    /**
     * Adds all items of a container.
     * 
     * @param ic container object
     */
    private void addItems(ItemList ic, boolean startNewPage)
    {
        // A container without items adds nothing.
        BaseItem[] items = ic.items;

        if (items == null) {
            return;
        }

        for (int idx = 0; idx < items.length; idx++) {
            boolean newPage;
            // The first item of every container starts a new page, also in parallel containers.
            if (idx == 0) {
                newPage = true;
            } else {
                newPage = startNewPage;
            }

            // Any non-action item ends simpleMode for the rest of the build.
            if (items[idx].kind != 5) {
                this.simpleMode = false;
            }

            switch (items[idx].kind) {
                case 1: // sequential container
                    this.addSequential((SkinDefaults) items[idx]);
                    break;
                case 0: // parallel container
                    this.addParallel((DefaultItemList) items[idx]);
                    break;
                case 2: // text
                    this.addWrappedText(((TextValue) items[idx]).getText(),
                            newPage);
                    break;
                case 4: // image
                    ImageHolder ir = (ImageHolder) items[idx];
                    this.addItem(new ImageItem(this, ir.image, ir.enabled),
                            newPage);
                    break;
                case 5: // action
                    boolean onlyContainer = false;
                    // An action is kept outside any page only while simpleMode holds and every
                    // other item of this container is itself a container. Each such action
                    // replaces the previous pendingAction.
                    if (this.simpleMode) {
                        onlyContainer = true;
                        for (int jdx = 0; jdx < items.length; jdx++) {
                            if (jdx != idx
                                    && (items[jdx].kind != 0 && items[jdx].kind != 1)) {
                                onlyContainer = false;
                                break;
                            }
                        }
                    }
                    if (onlyContainer) {
                        this.pendingAction = (BlockResource) items[idx];
                    } else {
                        this.addItem(new ActionItem(this,
                                        (BlockResource) items[idx]), newPage);
                    }
                    break;
                case 6: // video
                    VideoPlayer vr = (VideoPlayer) items[idx];
                    this.addItem(new AnimationItem(this, vr, vr.enabled),
                            newPage);
                    break;
                case 3: // progress view
                    this.addItem(new ViewItem(this,
                            ((IntAttribute) items[idx]).value), newPage);
                    break;
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////
    /**
     * Adds all items of a container, each one on a new page.
     * 
     * @param sc container object
     */
    private void addSequential(SkinDefaults sc)
    {
        this.addItems(sc, true);
    }

    // ///////////////////////////////////////////////////////////////////////////////
    /**
     * Adds all items of a container in parallel.
     * 
     * @param dc container object
     */
    private void addParallel(DefaultItemList dc)
    {
        this.addItems(dc, false);
    }

    // ///////////////////////////////////////////////////////////////////////////////
    /**
     * Add text as wrapped lines.
     */
    private void addWrappedText(String text, boolean startNewPage)
    {
        int nextBreak, thisBreak = 0;
        int lineWidth = 0, maxWidth = 0;
        String line;

        // Each wrapped line becomes its own TextItem; only the first line may start a new page.
        // Empty text adds nothing.
        while ((nextBreak = this.findLineBreak(thisBreak, text)) != -1) {
            // A line ended by '\n' drops that character.
            if (text.charAt(nextBreak - 1) == '\n') {
                line = text.substring(thisBreak, nextBreak - 1);
            } else {
                line = text.substring(thisBreak, nextBreak);
            }

            line = line.trim();
            // An escaped hyphen where the word was split becomes a visible '-'; e.g. "co\-" shows
            // as "co-".
            if (line.endsWith("\\-")) {
                line = line.substring(0, line.length() - 2) + "-";
            }

            int pos = 0;
            // remove the remaining escaped hyphens
            while ((pos = line.indexOf("\\-")) != -1) {
                line = line.substring(0, pos) + line.substring(pos + 2);
            }

            this.addText(line, startNewPage);
            thisBreak = nextBreak;
            startNewPage = false;
            lineWidth = this.font.stringWidth(line);

            if (lineWidth > maxWidth) {
                maxWidth = this.font.stringWidth(line);
            }
        }
    } // addWrappedText()

    // ///////////////////////////////////////////////////////////////////////////////
    /**
     * Find a line break. A line ends at an end-of-line sign, at the end of the
     * text or before the word that would exceed the content width. A word longer
     * than the content width is cut where it fits or at an escaped hyphen.
     * 
     * @param start offset to start searching at
     * @param text the text to search the next line break
     * @return if no more breaks exist return -1 otherwise the offset after the
     *         next line break
     */
    private int findLineBreak(int start, String text)
    {
        // linebreak scans forward, labelStart stays at the line start, and start holds the last
        // break position that still fits.
        int linebreak = start, labelStart = start;
        int length = text.length();

        if (start >= length) {
            return -1;
        }

        // we search for the next break
        int len, i = 0, addHyphen, semiColon = 0;
        while (true) {
            // skip the characters of the current word
            if (linebreak < length && text.charAt(linebreak) > ' '
                    && text.charAt(linebreak) != '-') {
                linebreak++;
                continue;
            }
            // i counts escaped hyphens so their width can be subtracted, since they are removed
            // from the line later. semiColon keeps the last one's position.
            if (linebreak < length && text.charAt(linebreak) == '-'
                    && linebreak > 0 && text.charAt(linebreak - 1) == '\\') {
                ++i;
                semiColon = linebreak;
            }
            // we have reached a linebreak now figure out if we need to
            // - put a spacer
            // - put a hyphen
            addHyphen = 0;
            // Breaking at an escaped hyphen reserves room for the visible '-'.
            if (linebreak == semiColon) {
                addHyphen = this.dashWidth;
            }
            len = this.font.stringWidth(text.substring(labelStart, linebreak))
                    - (i * this.escapedDashWidth) + addHyphen;

            // if it's a word longer than the screen width
            if (start == labelStart && len > contentWidth) {
                // break till we reach the desired width
                do {
                    --linebreak;
                } while ((this.font.stringWidth(text.substring(labelStart, linebreak))
                        - (i * this.escapedDashWidth) + addHyphen) > contentWidth);

                start = linebreak;
                if (text.charAt(start) != ' ') {
                    --start;
                    if (semiColon > 0) {
                        start = semiColon;
                    }
                }
                break;
            }
            if (len <= contentWidth) {
                start = linebreak;
            }
            if (len > contentWidth || linebreak >= length
                    || text.charAt(linebreak) == '\n') {
                // can't exceed screen width or more than end of text
                break;
            }
            linebreak++;
        }
        // Returns the offset just past the break character. At the end of the text it returns the
        // length, so the next call returns -1.
        return start >= length ? start : start + 1;
    }

    // ///////////////////////////////////////////////////////////////////////////////
    /**
     * Sets the top offset in case the progressbar is still shown.
     * 
     * @param i top yoffset
     */
    public final void setTopOffset(int i)
    {
        // Static, so the offset is shared by every LayoutManager.
        LayoutManager.topOffset = i;
    }

    // ///////////////////////////////////////////////////////////////////////////////
    /**
     * Sets the progress bar and prepares a pending page showing it below a
     * waiting text.
     */
    public final void setView(ProgressBar v)
    {
        v.label = null;
        // For the same bar the pending page is kept and only widened to contentWidth.
        if (this.view == v) {
            this.pendingPages.maxWidth = contentWidth;
            return;
        }

        // view must be assigned before the ViewItem below is built, because its constructor reads
        // the view's height.
        this.view = v;
        this.pageHead = null;
        this.addWrappedText(Settings
                .getLanguageString(4), false);
        this.pendingPages = this.pageHead;
        // The bar item goes onto the first page of the waiting text.
        this.pendingPages.append(new ViewItem(this));
        this.pendingPages.layout();
    }

    public final void setViewWithText(ProgressBar v, String text)
    {
        // Rebuilt only when the bar or the text changed; lastText caches the text.
        if (this.view == v && text.equals(this.lastText)) {
            this.pendingPages.maxWidth = contentWidth;
            return;
        }

        this.view = v;
        this.lastText = text;
        this.pageHead = null;
        this.addWrappedText(text, false);
        // An empty text adds no line, so the bar gets a page of its own.
        if (this.pageHead == null) {
            this.addText("", false);
        }
        this.pendingPages = this.pageHead;
        this.pendingPages.append(new ViewItem(this));
        this.pendingPages.layout();
    }

    /**
     * Images that already fit the content area are returned unchanged.
     */
    public final Image scaleImage(Image orig)
    {
        if (orig == null) {
            return null;
        }
        Image scaledImage = orig;
        if (orig.getWidth() > contentWidth
                || orig.getHeight() > contentHeight) {
            // Ratios are per mille of the content size; e.g. 240 x 160 in 114 x 74 gives 2105 and
            // 2162, and the larger ratio, 2162, is passed on.
            int cw = orig.getWidth() * 1000 / contentWidth;
            int ch = orig.getHeight() * 1000 / contentHeight;
            if (cw > ch) {
                scaledImage = ImageScaler.scale(orig, cw);
            } else {
                scaledImage = ImageScaler.scale(orig, ch);
            }
        }

        return scaledImage;
    }

    public static final ProgressBar getView(LayoutManager l)
    {
        return l.view;
    }

    public static final int getOriginX()
    {
        return LayoutManager.originX;
    }

    public static final Font getFont(LayoutManager l)
    {
        return l.font;
    }

    public static final MenuList getSoftKeys(LayoutManager l)
    {
        return l.softKeys;
    }

    // ///////////////////////////////////////////////////////////////////////////////
    // a page of items shown together, linked to the next page
    private abstract class Page {
        /**
         * left is the page's top y, set by layout() and possibly moved by paintBackground.
         */
        public int left;
        public int maxWidth;
        public int totalHeight;
        public Page nextPage;
        public Item firstItem;
        public Item lastItem;
        public int itemCount;
        /**
         * Set when the page holds a progress bar item; such pages are re-measured before their
         * frame is drawn.
         */
        public boolean hasPlaceholder;

        public abstract boolean append(Item item);

        public abstract void layout();

        public abstract void alignItems();

        public abstract void measure();

        public abstract void paintItems(Graphics g);

        public abstract void releaseItems();
    }
}
