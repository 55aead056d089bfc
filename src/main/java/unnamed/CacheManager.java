package unnamed;

import com.siemens.ct.max.Max;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Loads, caches and parses documents and keeps the one in current use.
 */
public final class CacheManager {
    
    // singleton
    private static CacheManager instance;

    private FileCache        fileCache;
    private MaxScreens       screens;

    private ResourceLoader  resourceLoader;

    // loaded but not parsed media
    private SkinProperties      pendingMedia;
    // loaded and parsed media currently in use
    private SkinProperties      currentMedia;

    // last downloaded resource
    public  ResourceEntry     lastMedia;

    // format settings
    private FormatTables    formats;

    // URL query parameters
    private Hashtable        params;

    //========================================================================
    // Constructors
    //========================================================================

    /**
     * Creates the application's media loader interface.
     */
    private CacheManager() {
        fileCache = FileCache.getInstance();
        resourceLoader = new ResourceLoader();
        formats = new FormatTables();
        screens = MaxScreens.getInstance();
    }

    /**
     * Returns a statically associated instance.
     *
     * @return the statically created object
     */
    public static final CacheManager getInstance() {
        // Created on first call; later calls return the same object.
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * Clears the current file to stop any further references to the document.
     */
    public final void clearCurrent() {
        // Only the reference is dropped; the document's data is not cleared here.
        currentMedia = null;
    }

    //========================================================================
    // Navigation methods
    //========================================================================

    /**
     * Loads a document from a file, the cache or the network.
     *
     * @param url      input URL
     * @param mode     load mode
     * @param resolve  passed on when resolving "http://max#" screens
     * @param reset    skips the current document and the screen lookup when
     *                 set; otherwise a download is handed to the downloader
     * @param referrer request referrer
     *
     */
    public final Page open(StringPair url, int mode, boolean resolve, boolean reset, Page referrer) throws CodedException {
        String   name;
        String   fragment;
        String   folder;

        // resolve the document address
        name = EventDispatcher.loadDocument(url);

        // parse URL
        int markIndex = name.indexOf('#');
        // "#x" gives no folder and fails below; "a#" fails with 210; "a#b" gives folder a and
        // fragment b; no '#' uses the root entry.
        if (markIndex == 0) {
            folder   = null;
            fragment = name.substring(1);
        } else if (markIndex == name.length() - 1) {
            throw new CodedException(210);
        } else if (markIndex > 0) {
            folder   = name.substring(0, markIndex);
            fragment = name.substring(markIndex + 1);
        } else {
            folder   = name;
            fragment = null;
        }

        // get mode
        int disposition = mode;

        // verify URL structure
        if (folder == null) {
            throw new CodedException(210);
        } else {

            if (!reset) {

                // Checked before the current-document test, so these screens never reuse the
                // loaded document.
                if (name.startsWith("http://max#")) {
                    // screens of the running application
                    return screens.resolveScreen(name, resolve);

                } else if (((currentMedia != null)
                && (folder.equals(currentMedia.name)))
                && ((disposition != 4) && (disposition != 2)
                || (disposition == 5))) {

                    // the document is already loaded
                    if (disposition == 6) {
                        // Reached when the same folder is current and the mode is neither 4 nor 2;
                        // mode 6 fails on already loaded content.
                        throw new CodedException(330, folder);
                    } else {
                        return resolveEntry(fragment);
                    }
                }
            }

            if (folder.startsWith("file")) {
                // Local files ignore the mode and the cache.
                pendingMedia = loadFile(folder);
                if (pendingMedia != null) {
                    // verify result file
                    registerMedia(pendingMedia, folder);
                    return resolveEntry(fragment);
                } else {
                    throw new CodedException(CodedException.UNKNOWN_FORMAT, folder);
                }
            } else if (folder.startsWith("https") || folder.startsWith("http")) {

                // check cache
                if ((disposition == 4) || (disposition == 2)) {
                    // Modes 4 and 2 skip the cache and go to the network.
                    pendingMedia = null;
                } else {
                    pendingMedia = fileCache.fetch(folder);
                }

                if (pendingMedia != null) {

                    if (disposition == 6) {
                        throw new CodedException(330, folder);
                    } else {

                        // verify result file
                        try {
                            // register cached media
                            registerMedia(pendingMedia, folder);
                        } catch (CodedException e) {
                            // drop cached files that fail the registration
                            fileCache.remove(folder);
                            // The rejected entry is dropped from the cache first, so the next open
                            // does not hit it again.
                            throw e;
                        }

                        // For an expired copy, mode 0 fails with 320, mode 1 uses it anyway, and
                        // other modes reload from the network.
                        if (pendingMedia.isExpired()) {
                            if (disposition == 0) {
                                throw new CodedException(320);
                            } else if (disposition == 1) {
                                return resolveEntry(fragment);
                            } else {
                                // reload from the network
                                disposition = 0;
                            }
                        } else {
                            // For a fresh copy, every mode but 2 uses it.
                            if (disposition == 1) {
                                return resolveEntry(fragment);
                            } else if (disposition != 2) {
                                return resolveEntry(fragment);
                            } else {
                                disposition = 0;
                            }
                        }
                    }
                }

                // fallback to network
                pendingMedia = downloadMedia(folder, referrer, reset);
                // Null means an unknown content type; the method then returns null at the end.
                if (pendingMedia != null) {
                    registerMedia(pendingMedia, folder);
                    // A zero expiry is returned to the caller, but registerMedia marked it
                    // invalid, so it is not stored.
                    if (!pendingMedia.isExpired() || (pendingMedia.expiryTime == 0L)) {
                        // Only valid media within the cache size limit is written.
                        if (pendingMedia.valid) {
                            // only resources within the cache size limit are stored
                            if (pendingMedia.data.length <= FileCache.maxCacheSize) {
                                // write for later reuse
                                fileCache.store(pendingMedia);
                            }
                        }
                        return resolveEntry(fragment);
                    } else {
                        // already expired
                        if ((disposition == 0) || (disposition == 4) || (disposition == 2)) {
                            // Kept as current before throwing, so the expired document stays
                            // referenced.
                            currentMedia = pendingMedia;
                            throw new CodedException(310);
                        } else if (disposition == 1) {
                            return resolveEntry(fragment);
                        }
                    }
                }
            } else {
                throw new CodedException(210, folder);
            }
        }
        // Reached when the download returned null or expired media met a mode other than 0, 1, 2
        // and 4.
        return null;
    }

    //========================================================================
    // High level caching methods
    //========================================================================

    /**
     * Loads a binary file from the device's storage.
     *
     * @param   name  absolute file path
     * @return  entry  file properties and contents, or null if failed to open.
     */
    private SkinProperties loadFile(String name) {
        try {

            // try to read file in pure binary
            byte bytes[] = FileStore.readFile(name);
            if (bytes == null) {
                return null;
            }

            // create new entry
            SkinProperties entry = new SkinProperties();
            entry.data = bytes;
            entry.name = name;

            // check file type and name
            if (entry.name.indexOf(formats.getBinaryExtension()) >= 0) {
                // binary content is used as it is
            } else if (entry.name.indexOf(formats.getXmlExtension()) >= 0) {
                // The extension is matched anywhere in the name, and the binary one is tested
                // first.
                entry = packModule(entry);
            } else {
                // error
                return null;
            }
            return entry;

        } catch (Exception e) {
            // unreadable or invalid file
        }
        // Any failure, including a failed encode, yields null, which open reports as 260.
        return null;
    }

    /**
     * Takes the last downloaded resource, or starts a download.
     *
     * @param   url       the url of the requested title
     * @param   referrer  referrer page
     * @param   useLastMedia uses the last downloaded resource if set, otherwise
     *                    starts the downloader
     *
     * @return  file properties and contents, or null if the content type is unknown.
     */
    private SkinProperties downloadMedia(String url, Page referrer, boolean useLastMedia) throws CodedException {

        // Without the flag, the downloader is started and 1000 is always thrown; the result is
        // read from lastMedia on a later call with the flag set.
        if (!useLastMedia) {

            Installer installer = Installer.getInstance();
            ActionLink action = new ActionLink("action://downloader", "start");
            action.putParam("src", url);
            action.target = referrer;
            installer.start(referrer, action, false);
            throw new CodedException(1000);

        }

        if (lastMedia != null) {

            // Fields are copied into new properties, so packModule replaces data on the copy and
            // lastMedia keeps its own reference.
            SkinProperties props = new SkinProperties();
            props.name = lastMedia.name;
            props.contentType = lastMedia.contentType;
            props.data = lastMedia.data;
            props.path = lastMedia.path;

            // see if the download was a binary file
            if (props.contentType.equals(formats.getBinaryMimeType())) {
                return props;

            // .. or binary MADL
            } else if (props.contentType.equals("application/vnd.madl.bmadl")) {
                return props;

            // .. or it was a xml and packed
            } else if (props.contentType.equals(formats.getXmlMimeType())) {
                return packModule(props);

            // .. or XML MADL
            } else if (props.contentType.equals("application/vnd.madl.xmadl")) {
                return packModule(props);
            } else {
                // unknown MIME
                return null;
            }

        } else {

            // With the flag set but nothing downloaded yet, the open fails with 260.
            throw new CodedException(CodedException.UNKNOWN_FORMAT);

        }

    }

    /**
     * Registers and parses a loaded file.
     *
     * @param media media properties
     * @param base url with form parameters
     */
    private void registerMedia(SkinProperties media, String base) throws CodedException {
        if (media.data != null) {

            // The previous document's data is released before the new one is parsed, so only one
            // document's bytes stay referenced.
            if (currentMedia != null) {

                currentMedia.data = null;
                currentMedia = null;

            }

            // load url parameters to hash list
            parseParams(base);

            // Media packed from XML already holds its parsed document, so the bytes are not read
            // again.
            if (media.holder != null) {
                resourceLoader.setDocument(media.holder, media);
            } else {
                resourceLoader.load(media.openStream(), media);
            }

            // The expiry time comes from the document's expires attribute.
            media.expiryTime = resourceLoader.getExpires();
            // Every caller passes pendingMedia, so this makes the registered media current.
            currentMedia = pendingMedia;
            if (media.expiryTime == 0L) {
                // treat missing expiry date same as expired
                media.valid = false;
            } else {
                media.valid = !media.isExpired();
            }

        } else {
            // Media without data cannot be registered.
            throw new CodedException(CodedException.FILE_NOT_FOUND);
        }
    }

    /**
     * Resolves the current title associated with the file.
     *
     * @param fragment root title
     */
    private Page resolveEntry(String fragment) throws CodedException {

        Page targetPage = null;

        String matcher = fragment;
        // A null fragment selects the root element.
        if (fragment == null) {
            matcher = resourceLoader.rootName;
        }
        if (matcher != null) {

            // Stored pages are reused only when the current document is the one just opened.
            if ((currentMedia != null) && (currentMedia == pendingMedia)) {
                // reuse an already loaded page
                targetPage = currentMedia.getAlert(matcher);
            }

            if (targetPage == null) {

                // check preset first, then fall back to the root element
                if (resourceLoader.contains(matcher)) {
                    // Progress is shown for each element load.
                    resourceLoader.showProgress = true;
                    targetPage = resourceLoader.loadElement(matcher);
                    if (targetPage == null) {
                        throw new CodedException(CodedException.INVALID_RESPONSE, matcher);
                    }

                    // cache the returned page
                    currentMedia.putAlert(matcher, targetPage);

                } else {

                    // An unknown fragment falls back to the root, and the page is stored under the
                    // root name.
                    matcher = resourceLoader.rootName;
                    resourceLoader.showProgress = true;
                    targetPage = resourceLoader.loadElement(matcher);
                    if (targetPage == null) {
                        throw new CodedException(CodedException.INVALID_RESPONSE, matcher);
                    }
                    // cache root
                    currentMedia.putAlert(matcher, targetPage);
                }
            }

        }

        if (targetPage != null) {
            // Properties are applied on every return, including reused pages.
            targetPage.applyProperties();
            return targetPage;
        } else {
            return null;
        }
    }

    /**
     * Encodes the given resource.
     *
     * Parses and encodes the document entirely, returns when finish or
     * if error.
     *
     * @param media stored resource entry
     */
    private SkinProperties packModule(SkinProperties media) throws CodedException {

        WmlEncoder compiler = new WmlEncoder(formats, this);
        Document holder;

        // Empty content fails with 280 before any encoding starts.
        if (media.getLength() == 0) {
            throw new CodedException(280);
        }

        compiler.showProgress = true;

        // compile buffer from memory
        holder = compiler.encode(media.openStream(), media.getLength(), false);
        // The parsed document is kept so registerMedia can skip parsing, and data is replaced by
        // the serialized binary form, so the cache stores the compiled bytes.
        media.holder = holder;

        // write the file
        ResourceWriter saver = new ResourceWriter();
        ByteArrayOutputStream writer = new ByteArrayOutputStream();
        saver.serialize(holder, writer);
        media.data = writer.toByteArray();

        // advance the progress by half of the remaining amount
        MainCanvas mainCanvas = Max.getGame();
        // For example, at 40 percent progress this adds 30.
        mainCanvas.addProgress((100 - mainCanvas.getProgress()) / 2);

        return media;
    }

    //========================================================================
    // Low level file IO methods
    //========================================================================

    /**
     * Reads file (any) from the storage media: an absolute file URL, or a path in the program's
     * folder. Null when it cannot be read.
     */
    public final byte[] getData(String folder) throws CodedException {
        try {
            return FileStore.readFile(folder);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The content type of a file on the storage media, from its name.
     */
    public final String getContentType(String folder) throws CodedException {
        return MimeRegistry.findTypeForName(folder);
    }

    //========================================================================
    // Link parameter parser
    //========================================================================

    /**
     * Parses parameters from the supplied URL.
     */
    private void parseParams(String baseUrl) {
        // Replaced on each call, so only the latest registered URL's parameters remain.
        params = new Hashtable();
        int          idx = 0;
        int          beginPos = 0;
        int          endPos = 0;
        String       name = null;
        String       value = null;
        String       query = null;
        String       currentLine = null;

        idx = baseUrl.indexOf('?');
        // A '?' as the last character gives no query.
        if (idx > -1 && idx + 1 < baseUrl.length()) {
            query = baseUrl.substring(idx + 1);
        }

        if (query != null) {
            while (beginPos < query.length()) {
                // next '&' character
                endPos = query.indexOf('&', beginPos);
                if (endPos >= beginPos) {
                    currentLine = query.substring(beginPos, endPos);
                    beginPos = endPos + 1;
                } else {
                    // When no '&' follows, the rest of the query is the last pair.
                    currentLine = query.substring(beginPos);
                    beginPos = query.length();
                }

                // value and name
                endPos = currentLine.indexOf('=');
                // A pair needs a non-empty name, and a value follows below; "=x", "a=" and "a" are
                // all skipped.
                if (endPos > 0) {
                    name = currentLine.substring(0, endPos);
                } else {
                    name = null;
                }

                if (endPos + 1 < currentLine.length()) {
                    value = currentLine.substring(endPos + 1);
                } else {
                    value = null;
                }

                // and save
                if (name != null && value != null) {
                    // Stored with a prefix, so "?id=7" is read back with getParam("madl:para-id").
                    params.put("madl:para-" + name, value);
                }
            }
        }
    }

    /**
     * Returns a named parameter last loaded for the module.
     *
     * @param name param name
     */
    public static final String getParam(String name) {
        if (name != null) {
            // Valid only after getInstance has run and a document was registered; before that,
            // instance or params is null.
            return (String)instance.params.get(name);
        } else {
            return null;
        }
    }
}
