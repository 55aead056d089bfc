/*
 * Reads a tokenised skin script through WbxmlReader and turns parts of it into skin settings,
 * sprite layers and scene sequences. load must run first. Each later call fetches a table of
 * stream positions for one element tag, moves the reader's cursor to the entry it wants, and walks
 * tokens while tracking element depth until that element closes. parsePage stores the SkinConfig
 * that buildSprite and applyFrames read, so it must come before them. parseSequence gathers
 * sequence names and name-to-name links into shared fields, which applyFrames and applyLinks then
 * resolve through the ids table into LayerAnimation objects on a Scene.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parser for skin script documents.
 */
public final class ScriptParser {
    private WbxmlReader reader;
    private BmaskCodec codec;
    /**
     * Last attribute value read; intAttribute and hexAttribute parse this field, so it must be set
     * before either is called.
     */
    private String attributeValue;
    /**
     * Last text read; buildSprite parses it again when a -35 element closes, so the list must be
     * the final text inside that element.
     */
    private String textValue;
    /**
     * Sequence name mapped to the name that plays after it; cleared at the start of each
     * parseSequence and turned into frame links by applyLinks.
     */
    private Hashtable overrides = new Hashtable();
    private Hashtable branches = new Hashtable();
    /**
     * Name mapped to a MediaClip array; kept across calls so buildSprite can pass the clips of a
     * scripted sprite to createSequence.
     */
    private Hashtable soundClips = new Hashtable();
    /**
     * Sequence names in the order their text appeared; applyFrames builds the scene's frames in
     * this order.
     */
    private Vector sequenceNames = new Vector();
    private SkinConfig config;
    /**
     * Script names mapped to numeric ids; animation, scene and layout names all resolve here, and
     * a name missing from the table gives null.
     */
    private Hashtable ids = new Hashtable();

    /**
     * Creates a new parser. 
     */
    public ScriptParser() {
        this.codec = new BmaskCodec();
        this.reader = new WbxmlReader(this.codec);
        this.ids.put("appearAnim", new Integer(102));
        this.ids.put("disappearAnim", new Integer(103));
        this.ids.put("downloadAnim", new Integer(106));
        this.ids.put("happyAnim", new Integer(104));
        this.ids.put("unhappyAnim", new Integer(107));
        this.ids.put("idleAnim", new Integer(100));
        this.ids.put("laughAnim", new Integer(105));
        this.ids.put("speakAnim", new Integer(101));
        this.ids.put("appear", new Integer(200));
        this.ids.put("speak", new Integer(201));
        this.ids.put("laugh", new Integer(202));
        this.ids.put("disappear", new Integer(205));
        this.ids.put("happy", new Integer(203));
        this.ids.put("unhappy", new Integer(204));
        this.ids.put("idle", new Integer(206));
        // Layout names resolve to 2 or 3, the value parsePage passes to setBorderWidth.
        this.ids.put("LAYOUT_65_2", new Integer(3));
        this.ids.put("LAYOUT_65_1", new Integer(2));
        this.ids.put("LAYOUT_65_ULYSSES", new Integer(2));
        this.ids.put("LAYOUT_65_HERA", new Integer(3));
        this.ids.put("LAYOUT_65_132x176", new Integer(2));
        this.ids.put("LAYOUT_65_130x130", new Integer(3));
    }

    /**
     * Loads a script document from the given stream.
     *
     * @param stream script data stream
     * @return parsed document
     * @throws CodedException if parsing fails
     */
    public final Document load(InputStream stream) throws CodedException {
        // The reader keeps the parsed stream; the later methods only move its cursor within it.
        return this.reader.parse(stream);
    }

    /**
     * Parses the page-level settings from the document.
     *
     * @param skinConfig skin configuration to populate
     * @param pageName page resource name
     * @throws CodedException if parsing fails
     */
    public final void parsePage(SkinConfig skinConfig, String pageName) throws CodedException {
        this.config = skinConfig;
        // Parsing starts at the position stored under key "1" among the -48 entries.
        Hashtable positions = this.reader.getAttributeValues((byte)-48);
        this.reader.cursor = (Integer)positions.get("1");
        // Token 1 opens an element and raises depth, 0 and -1 lower it, 2 carries an attribute and
        // 3 carries text; the loop stops once depth is back to 0.
        int depth = 0;
        int elementCount = 0;
        byte tag = 0;

        do {
            int token;
            if((token = this.reader.nextToken()) == 1) {
                // tag keeps the last opened element even after that element closes, so attributes
                // and text go to the most recent start tag.
                tag = this.reader.currentToken;
                ++depth;
                switch(tag) {
                // Reaching a -34 or -26 element, the tags that buildSprite and parseSequence
                // search, sets depth to 0 so the page pass ends there.
                case -34:
                    depth = 0;
                    break;
                case -26:
                    depth = 0;
                }
            } else if(token == 2) {
                this.attributeValue = this.reader.attributeValue;
                // A setting is chosen by attribute token and, for shared tokens such as 97 to 100,
                // 108, 112 and 113, also by the current tag; any pair not listed is skipped.
                switch(this.reader.attributeToken) {
                case 97:
                    switch(tag) {
                    case -56:
                        skinConfig.styleFlags = this.hexAttribute();
                        break;
                    case -54:
                        skinConfig.highlightColor = this.hexAttribute();
                    }
                    break;
                case 98:
                    switch(tag) {
                    case -57:
                        skinConfig.focusTextColor = this.hexAttribute();
                        break;
                    case -55:
                        skinConfig.normalTextColor = this.hexAttribute();
                        break;
                    case -19:
                        skinConfig.leftPadding = this.hexAttribute();
                    }
                    break;
                case 99:
                    switch(tag) {
                    case -55:
                        skinConfig.fillColor = this.hexAttribute();
                        break;
                    case -19:
                        skinConfig.backColor = this.hexAttribute();
                    }
                    break;
                case 100:
                    switch(tag) {
                    case -57:
                        // The value is parsed but not stored; a malformed value still throws
                        // NumberFormatException.
                        this.hexAttribute();
                        break;
                    case -55:
                        skinConfig.borderColor = this.hexAttribute();
                        break;
                    case -19:
                        skinConfig.textOffset = this.hexAttribute();
                    }
                    break;
                case 101:
                    skinConfig.scrollY = this.intAttribute();
                    break;
                case 102:
                    skinConfig.scrollThumbColor = this.hexAttribute();
                    break;
                case 103:
                    skinConfig.scrollTrackColor = this.hexAttribute();
                    break;
                case 104:
                    skinConfig.shadowColor = this.hexAttribute();
                    break;
                case 105:
                    skinConfig.frontColor = this.hexAttribute();
                    break;
                case 106:
                    this.hexAttribute();
                    break;
                case 108:
                    switch(tag) {
                    case -15:
                        skinConfig.speakSuffix = this.attributeValue;
                        break;
                    case -14:
                        skinConfig.setSkinId(this.attributeValue);
                        break;
                    case -13:
                        skinConfig.subFolder = this.attributeValue;
                        break;
                    case -12:
                        skinConfig.spritePath = this.attributeValue;
                    }
                    break;
                case 110:
                    skinConfig.freeWidth = this.intAttribute();
                    break;
                case 112:
                    switch(tag) {
                    case -55:
                        skinConfig.setAvailableHeight(this.intAttribute());
                        break;
                    case -48:
                        skinConfig.baseY = this.intAttribute();
                        break;
                    case -19:
                        skinConfig.scrollX = this.intAttribute();
                    }
                    break;
                case 113:
                    switch(tag) {
                    case -55:
                        skinConfig.setSpacing(this.intAttribute());
                        break;
                    case -48:
                        skinConfig.maxWidth = this.intAttribute();
                        break;
                    case -19:
                        skinConfig.width = this.intAttribute();
                    }
                }
            } else if(token == 0) {
                --depth;
            } else if(token == 3) {
                this.textValue = this.reader.stringValue;
                switch(tag) {
                case -45:
                    // Text for these tags must be a decimal integer.
                    skinConfig.spriteOffsetY = Integer.valueOf(this.textValue).intValue();
                    break;
                case -44:
                    skinConfig.spriteOffsetX = Integer.valueOf(this.textValue).intValue();
                    break;
                case -24:
                    skinConfig.alignment = Integer.valueOf(this.textValue).intValue();
                    break;
                case -23:
                    // The text is stored under key 5 of animNames, the table buildSprite and
                    // parseSequence use to turn ids into element names.
                    skinConfig.animNames.put(new Integer(5), this.textValue);
                    break;
                case -17:
                    skinConfig.soundExtension = this.textValue;
                    break;
                case -16:
                    skinConfig.imageExtension = this.reader.stringValue;
                    break;
                case -10:
                    // The text is a layout name looked up in ids, so LAYOUT_65_HERA gives 3; a
                    // name missing from the table unboxes null and throws NullPointerException.
                    skinConfig.setBorderWidth(((Integer)this.ids.get(this.textValue)).intValue());
                    break;
                case -9:
                    skinConfig.modelExtension = this.reader.stringValue;
                    break;
                case -6:
                    // The model must exist before its name and suffix are used; the model file is
                    // built from the text plus modelExtension, so the suffix tag must appear earlier
                    // in the document.
                    skinConfig.initModel();
                    skinConfig.getModel().skinRootDir = pageName;

                    // Any failure while loading, errors included, is caught so the rest of the
                    // page still parses.
                    try {
                        skinConfig.getModel().loadModel(this.reader.stringValue + skinConfig.modelExtension);
                    } catch (Throwable e) {
                        ;
                    }
                    break;
                case -5:
                    skinConfig.imageExtension = this.reader.stringValue;
                    break;
                case -3:
                    // The text is a comma list, and each number is added as a part of the skin
                    // model.
                    this.applyParts(this.parseIntList(this.reader.stringValue));
                }
            } else if(token == -1) {
                --depth;
            }
        } while(depth != 0);

    }

    /**
     * Decimal parse; empty or non-numeric text throws NumberFormatException.
     */
    private int intAttribute() throws NumberFormatException {
        return Integer.valueOf(this.attributeValue).intValue();
    }

    /**
     * The text "-1" maps straight to -1; any other value is read as base 16, so "ff0000" gives
     * 16711680.
     */
    private int hexAttribute() {
        return "-1".equals(this.attributeValue)?-1:Integer.valueOf(this.attributeValue, 16).intValue();
    }

    /**
     * Builds a sprite layer from the script by animation ID.
     *
     * @param id animation ID to find in config
     * @return the built sprite
     * @throws CodedException if parsing fails
     */
    public final LayerAnimation buildSprite(int id) throws CodedException {
        // The id is first turned into a name through animNames, then into a stream position; an
        // unregistered id gives a null name and cursor.
        String name = (String)this.config.animNames.get(new Integer(id));
        Hashtable positions;
        // As in parsePage, positions come from a per-tag table, here the -34 entries keyed by
        // element name.
        Integer position = (Integer)(positions = this.reader.getAttributeValues((byte)-34)).get(name);
        this.reader.cursor = position;
        int depth = 0;
        byte tag = 0;
        int elementCount = 0;
        // Tag stack indexed by depth with slot 0 unused; nesting deeper than 31 runs past its end.
        byte[] tags = new byte[32];
        String type = null;
        // Starts as "false"; attribute 117 on the -34 element can set it, and any -8 or -7 text
        // forces "true".
        String scripted = "false";
        Vector startFrames = new Vector();
        Vector stopFrames = new Vector();
        Vector sequences = new Vector();
        int width = 0;
        int height = 0;
        int left = 0;
        int top = 0;
        int numImages = 0;
        String file = null;
        LayerAnimation sprite = null;

        do {
            int token;
            if((token = this.reader.nextToken()) == 1) {
                tag = this.reader.currentToken;
                ++depth;
                // The stack lets the end branch read back the tag of the element that is closing,
                // because tag may still name a child that closed earlier.
                tags[depth] = tag;
            } else if(token == 2) {
                this.attributeValue = this.reader.attributeValue;
                switch(this.reader.attributeToken) {
                case 108:
                    // file comes from attribute 108 on a -41 element or from -41 text, whichever
                    // is read last.
                    if(tag == -41) {
                        file = this.attributeValue;
                    }
                    break;
                case 111:
                    if(tag == -34) {
                        type = this.attributeValue;
                    }
                    break;
                case 112:
                    // These geometry attributes are taken from any element, so a later one
                    // overwrites an earlier value.
                    height = this.intAttribute();
                    break;
                case 113:
                    width = this.intAttribute();
                    break;
                case 115:
                    left = this.intAttribute();
                    break;
                case 116:
                    top = this.intAttribute();
                    break;
                case 117:
                    if(tag == -34) {
                        scripted = this.attributeValue;
                    }
                }
            } else if(token == 0) {
                tag = tags[depth];
                --depth;
                switch(tag) {
                case -35:
                    // Closing a -35 element turns the latest text into one int sequence; sequences
                    // keep document order, and the default type uses only the first.
                    sequences.addElement(this.parseIntList(this.textValue));
                    break;
                case -34:
                    // The sprite is built when the -34 element closes, after all its children are
                    // read. Scripted sprites come from the model with the collected start and stop
                    // frames and any clips in soundClips under this name, or null if there are
                    // none; a type other than default or multisequence leaves sprite null.
                    if("true".equals(scripted)) {
                        sprite = this.config.getModel().createSequence(id, startFrames, stopFrames, (MediaClip[])this.soundClips.get(name));
                    } else if(type.equals("default")) {
                        // X offset is added and Y offset subtracted; with left 10, top 20,
                        // spriteOffsetX 5, spriteOffsetY 3 the sprite sits at (15, 17).
                        sprite = new AnimatedSprite(id, left + this.config.spriteOffsetX, top - this.config.spriteOffsetY, this.config.getTitle() + this.config.spritePath + file, this.config.imageExtension, numImages, width, height, (int[])sequences.elementAt(0));
                    } else if(type.equals("multisequence")) {
                        // Uses the same position and image path as the default type but receives
                        // every parsed sequence instead of the first.
                        sprite = new FrameSequence(id, left + this.config.spriteOffsetX, top - this.config.spriteOffsetY, this.config.getTitle() + this.config.spritePath + file, this.config.imageExtension, numImages, width, height);
                        ((FrameSequence)sprite).setSequences(sequences);
                    }
                }
            } else if(token == 3) {
                this.textValue = new String(this.reader.stringValue);
                switch(tag) {
                case -41:
                    file = this.textValue;
                    break;
                case -40:
                    numImages = Integer.valueOf(this.textValue).intValue();
                    break;
                case -8:
                    // Each start-frame text adds one Integer, so several -8 elements give several
                    // start frames in document order.
                    startFrames.addElement(Integer.valueOf(this.textValue));
                    scripted = "true";
                    break;
                case -7:
                    stopFrames.addElement(Integer.valueOf(this.textValue));
                    scripted = "true";
                }
            } else if(token == -1) {
                --depth;
            }
        } while(depth != 0);

        // Null when the element produced no recognised sprite.
        return sprite;
    }

    /**
     * Parses a sequence definition and populates the scene.
     *
     * @param skinConfig skin configuration
     * @param scene target scene to populate
     * @param id sequence ID
     * @throws CodedException if parsing fails
     */
    public final synchronized void parseSequence(SkinConfig skinConfig, Scene scene, int id) throws CodedException {
        // The id-to-name lookup works as in buildSprite, but the position table is the one for tag
        // -26.
        String name = (String)skinConfig.animNames.get(new Integer(id));
        Hashtable positions;
        Integer position = (Integer)(positions = this.reader.getAttributeValues((byte)-26)).get(name);
        this.reader.cursor = position;
        int depth = 0;
        byte tag = 0;
        byte[] tags = new byte[32];
        // One clip is built unless attribute 118 gives a count.
        int clipCount = 1;
        String soundName = null;
        String playMode = null;
        String previousName = null;
        String loopMode = null;
        String currentName = null;
        // Maps the depth of a loop element to the first sequence name read inside it.
        Hashtable loopTargets = new Hashtable();
        // overrides and sequenceNames are shared fields that applyFrames and applyLinks read after
        // this pass; clearing and refilling them is why the method is synchronized.
        this.overrides.clear();
        this.sequenceNames.removeAllElements();

        do {
            int token;
            if((token = this.reader.nextToken()) == 1) {
                tag = this.reader.currentToken;
                ++depth;
                tags[depth] = tag;
            } else if(token == 2) {
                this.attributeValue = this.reader.attributeValue;
                switch(this.reader.attributeToken) {
                case 108:
                    if(tag == -33) {
                        soundName = this.reader.attributeValue;
                    }
                    break;
                case 111:
                    if(tag == -52) {
                        loopMode = this.attributeValue;
                    } else if(tag == -53) {
                        playMode = this.attributeValue;
                    }
                    break;
                case 118:
                    clipCount = Integer.valueOf(this.attributeValue).intValue();
                }
            } else if(token == 0) {
                // The closing element's tag comes from the stack, as in buildSprite.
                switch(tag = tags[depth]) {
                case -53:
                    // Closing a -53 element links the previous name to the current one; with
                    // previous A and current B it records A to B, so Scene.paint switches to B
                    // when A finishes.
                    if(previousName != null) {
                        this.overrides.put(previousName, currentName);
                    }
                    break;
                case -52:
                    String loopTarget = null;
                    // Closing a -52 element whose first name was recorded at this depth links the
                    // last name read back to that first name, so names A, B, C inside it record C
                    // to A. loopMode and previousName are cleared so the next group starts
                    // unlinked.
                    if((loopTarget = (String)loopTargets.get(new Integer(depth))) != null) {
                        this.overrides.put(currentName, loopTarget);
                    }

                    loopMode = null;
                    previousName = null;
                }

                --depth;
            } else if(token == 3) {
                this.textValue = new String(this.reader.stringValue);
                switch(tag) {
                case -33:
                    // Clips are built only when Settings.sound is set; closable skins get one clip
                    // per file, and others get the track whose id the text names through ids.
                    if(Settings.sound) {
                        if(skinConfig.isClosable()) {
                            MediaClip[] clips = new MediaClip[clipCount];

                            for(int i = 0; i < clipCount; ++i) {
                                StringBuffer path;
                                (path = new StringBuffer(skinConfig.getTitle())).append(skinConfig.getSkinId());
                                path.append(soundName);
                                if(clipCount > 1) {
                                    path.append(i + 1);
                                }

                                path.append(skinConfig.soundExtension);
                                clips[i] = new MediaClip(206, path.toString(), 0, false);
                                skinConfig.addListener(clips[i]);
                            }

                            // Stored under the most recent sequence name, so the sound text must
                            // come after the name it belongs to.
                            this.soundClips.put(currentName, clips);
                        } else {
                            scene.setSound(skinConfig.getTrack(((Integer)this.ids.get(this.textValue)).intValue()));
                        }
                    }
                    break;
                case -32:
                    this.sequenceNames.addElement(this.textValue);
                    if("loop".equals(loopMode)) {
                        // depth - 1 is the enclosing -52 element's depth when the name element is
                        // its direct child; loopMode is consumed here, so only the first name in a
                        // loop becomes its target.
                        loopTargets.put(new Integer(depth - 1), this.textValue);
                        loopMode = null;
                    } else if(!"stop".equals(playMode) && "start".equals(playMode)) {
                        playMode = null;
                    }

                    // Shifting the names lets a closing -53 link the name before to the name just
                    // read.
                    previousName = currentName;
                    currentName = this.textValue;
                    break;
                case -27:
                    // The background name is stored under key 0 before icon 0 is fetched for the
                    // scene.
                    skinConfig.animNames.put(new Integer(0), this.textValue);
                    scene.background = skinConfig.getIcon(0);
                }
            } else if(token == -1) {
                --depth;
            }
        } while(depth != 0);

        if(this.sequenceNames != null && this.sequenceNames.size() > 0) {
            this.applyFrames(scene);
        }

        if(this.overrides != null && this.overrides.size() > 0) {
            this.applyLinks(scene);
        }

    }

    /**
     * Applies frame sequence to the scene.
     *
     * @param scene scene to update
     * @throws CodedException if parsing fails
     */
    public final void applyFrames(Scene scene) throws CodedException {
        // Each name is resolved through ids and then this.config.getSequence, using the config
        // parsePage stored; array order follows sequenceNames.
        LayerAnimation[] frames = new LayerAnimation[this.sequenceNames.size()];

        for(int i = 0; i < this.sequenceNames.size(); ++i) {
            frames[i] = this.config.getSequence((Integer)this.ids.get(this.sequenceNames.elementAt(i)));
        }

        scene.setFrames(frames);
    }

    /**
     * Applies overrides and branch overrides to the scene.
     *
     * @param scene scene to update
     * @throws CodedException if parsing fails
     */
    public final void applyLinks(Scene scene) throws CodedException {
        // Scene.paint looks overrides up by frame object, so both names in each pair become the
        // objects getSequence returns; a name missing from ids unboxes null and throws
        // NullPointerException.
        Enumeration overrideKeys = this.overrides.keys();

        while(overrideKeys.hasMoreElements()) {
            String key = (String)overrideKeys.nextElement();
            int sequenceId = ((Integer)this.ids.get(key)).intValue();
            scene.putOverride(this.config.getSequence(sequenceId), this.config.getSequence(((Integer)this.ids.get(this.overrides.get(key))).intValue()));
        }

        Enumeration branchKeys = this.branches.keys();

        // Branch pairs are resolved the same way and handed to putBranch.
        while(branchKeys.hasMoreElements()) {
            String key = (String)branchKeys.nextElement();
            int sequenceId = ((Integer)this.ids.get(key)).intValue();
            scene.putBranch(this.config.getSequence(sequenceId), this.config.getSequence(((Integer)this.ids.get(this.branches.get(key))).intValue()));
        }

    }

    /**
     * Parses a comma-separated list of integers.
     *
     * @param text comma-separated integer string
     * @return int array
     */
    public final int[] parseIntList(String text) {
        // The count is commas plus one (char 44 is ','), so "3,10,7" gets 3 slots.
        int count = 1;

        for(int i = 0; i < text.length(); ++i) {
            if(text.charAt(i) == 44) {
                ++count;
            }
        }

        int[] values = new int[count];
        int start = 0;

        for(int i = 0; i < count; ++i) {
            int end;
            // Each slice runs to the next comma or the end, so "3,10,7" gives {3, 10, 7}. An empty
            // string or a trailing comma leaves an empty slice, and spaces are not trimmed; both
            // throw NumberFormatException.
            if((end = text.indexOf(",", start)) == -1) {
                end = text.length();
            }

            values[i] = Integer.valueOf(text.substring(start, end)).intValue();
            start = end + 1;
        }

        return values;
    }

    /**
     * Adds each parsed number to the config's model in order.
     */
    private void applyParts(int[] parts) {
        for(int i = 0; i < parts.length; ++i) {
            this.config.getModel().addPart(parts[i]);
        }

    }
}
