/*
 * Resolves the user's skin name to a `ViewStyle`, held in static fields shared by every caller.
 * `initConfig` reads the device's standard skin once. `listSkins` scans the skin folder, registers
 * each skin file path with `SkinConfig` and caches the menu list. `setSkin` maps names to built-in
 * modes, loads a skin, and falls back through the theme archive, the standard skin and finally the
 * minimal screen. `applySkin` wraps `setSkin` with the restart and re-layout of the main canvas.
 * `installSkin` and `reloadSkin` set `forceReload` so the next listing rescans the folder.
 */
package unnamed;

import com.siemens.ct.max.Max;
import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

public final class SkinManager {
    private static ViewStyle currentStyle;
    private static String activeSkin;
    /**
     * The skin to return to when a chosen skin fails to load. It is set by the first `setSkin` or
     * explicitly.
     */
    private static String requestedSkin;
    private static boolean schemeApplied = false;
    private static boolean initialized;
    /**
     * When set, `listSkins` ignores its cache; it is cleared after each rescan.
     */
    private static boolean forceReload;
    /**
     * `themeMode` and `standardMode` record that the request was for the theme or the standard
     * skin, so the stored name stays `theme` or `standard` even after a concrete folder has been
     * resolved.
     */
    private static boolean themeMode;
    private static boolean standardMode;
    private static String[] skinList;
    private static String defaultSkinName;
    private static String defaultSkinScheme;
    private static String defaultSkinExtra;

    public static final void initConfig() {
        // The work is guarded by `initialized`, so later calls return without doing anything.
        if (!initialized) {
            String platform = Settings.getProperty("microedition.platform");
            if (platform != null && platform.length() > 0) {
                // The last character of the platform string is dropped before it forms the
                // `Standard-Skin-` fallback key.
                platform = platform.substring(0, platform.length() - 1);
            }
            String standardSkin = MaxSettings.getAppProperty("Standard-Skin");
            if (standardSkin == null) {
                standardSkin = MaxSettings.getAppProperty(new StringBuffer().append("Standard-Skin-").append(platform).toString());
            }
            if (standardSkin != null) {
                // format: "<name>, <scheme>, <extra>"
                try {
                    // For `Blue, blue, x`, this yields name `Blue`, scheme `blue` and extra `x`.
                    // With fewer than two commas an `indexOf` returns -1, the substring throws,
                    // and all three fields are reset to null.
                    int i = standardSkin.indexOf(",");
                    defaultSkinName = standardSkin.substring(0, i).trim();
                    int i2 = standardSkin.indexOf(",", i + 1);
                    defaultSkinScheme = standardSkin.substring(i + 1, i2).trim();
                    defaultSkinExtra = standardSkin.substring(i2 + 1).trim();
                } catch (RuntimeException e) {
                    defaultSkinScheme = null;
                    defaultSkinName = null;
                    defaultSkinExtra = null;
                }
            }
            initialized = true;
            return;
        }
    }

    public static final String[] listSkins() {
        // The cached array is reused until an install or reload sets `forceReload`.
        if (skinList != null && !forceReload) {
            return skinList;
        }
        Vector vector = new Vector();
        int standardIndex = -1;
        // Paths are cleared first, because the scan below re-registers every skin it finds.
        SkinConfig.clearPaths();
        try {
            FileConnection open = (FileConnection) Connector.open(new StringBuffer().append(Settings.rootPath).append("skin").append("/").toString());
            // Nothing else makes the skin folder; without it the list would lose "standard".
            if (!open.exists()) {
                open.mkdir();
            }
            Enumeration list = open.list();
            while (list.hasMoreElements()) {
                String str = (String) list.nextElement();
                str = str.endsWith("/") ? str.substring(0, str.length() - 1) : str;
                // The folder matching the standard scheme is listed as `standard`. Other folders
                // are listed under their own names, but only if they hold a skin file.
                if (str.equals(defaultSkinScheme)) {
                    vector.addElement("standard");
                    standardIndex = vector.size() - 1;
                } else {
                    findSkinFile(vector, str);
                }
            }
            open.close();
            // The built-in colour scheme has no folder, so `standard` is added without one.
            if ("default-color-scheme".equals(defaultSkinScheme)) {
                vector.addElement("standard");
                standardIndex = vector.size() - 1;
            }
            // Layout: slot 0 is `avatar` or `theme` (depending on `hasPhonePilotDir`), slot 1 is
            // `minimal`, then `standard` if present, then the other skins in folder order. With
            // folders `a`, `std` and `b` and scheme `std`, the result is theme, minimal, standard,
            // a, b.
            skinList = new String[2 + vector.size()];
            if (Settings.hasPhonePilotDir) {
                skinList[0] = "avatar";
            } else {
                skinList[0] = "theme";
            }
            skinList[1] = "minimal";
            int next = 2;
            // the standard skin always follows the two built-in entries
            if (standardIndex != -1) {
                skinList[2] = (String) vector.elementAt(standardIndex);
                next = 3;
                vector.removeElementAt(standardIndex);
            }
            for (int i = 0; i < vector.size(); i++) {
                skinList[next++] = (String) vector.elementAt(i);
            }
        } catch (Exception e) {
            // Any failure while scanning leaves just the two built-in entries, dropping skins
            // found before the error.
            if (!Settings.hasPhonePilotDir) {
                skinList = new String[]{"theme", "minimal"};
            } else {
                skinList = new String[]{"avatar", "minimal"};
            }
        }
        if (standardIndex != -1 || "default-color-scheme".equals(defaultSkinScheme)) {
            schemeApplied = true;
        }
        forceReload = false;
        return skinList;
    }

    /**
     * Returns the first file in the folder whose name ends with the bmask codec's name, and
     * registers it under the folder name. It adds that name to `skins` only when a vector is
     * given. It returns null if the path is not a directory or holds no such file. Connector
     * errors propagate as `IOException`.
     */
    private static String findSkinFile(Vector skins, String folder) throws IOException {
        if (folder == null) {
            return null;
        }
        String name = folder.endsWith("/") ? folder.substring(0, folder.length() - 1) : folder;
        FileConnection open = (FileConnection) Connector.open(new StringBuffer().append(Settings.rootPath).append("skin/").append(folder).toString());
        if (open.isDirectory()) {
            Enumeration list = open.list();
            while (list.hasMoreElements()) {
                String file = (String) list.nextElement();
                if (file.endsWith(new BmaskCodec().getName())) {
                    SkinConfig.registerPath(name, file);
                    if (skins != null) {
                        skins.addElement(name);
                    }
                    open.close();
                    return file;
                }
            }
        }
        open.close();
        return null;
    }

    public static final boolean isSchemeApplied() {
        return schemeApplied;
    }

    // Maps a skin:// animation URI to its resource id; unknown URIs fall back to the speak animation.
    public static final int getResourceId(String uri) {
        if (uri.equals("skin://speak")) {
            return 320;
        } else if (uri.equals("skin://idle")) {
            return 330;
        } else if (uri.equals("skin://appear")) {
            return 300;
        } else if (uri.equals("skin://disappear")) {
            return 310;
        } else if (uri.equals("skin://happy")) {
            return 340;
        } else if (uri.equals("skin://unhappy")) {
            return 345;
        } else if (uri.equals("skin://laugh")) {
            return 350;
        } else if (uri.equals("skin://download")) {
            return 360;
        } else {
            return 320;
        }
    }

    public static final ViewStyle getCurrentSkin() {
        // Loads lazily from the stored `max:skin` setting; `setSkin` stores its result back there.
        if (currentStyle == null) {
            setSkin(Settings.getProperty("max:skin"));
        }
        return currentStyle;
    }

    public static final void setSkin(String skinName) {
        initConfig();
        // Listeners of the previous style are released first; a runtime error there must not stop
        // the switch.
        if (currentStyle != null) {
            try {
                currentStyle.disposeListeners();
            } catch (RuntimeException e) {
            }
        }
        currentStyle = null;
        activeSkin = skinName;
        themeMode = false;
        standardMode = false;
        try {
            // Localised labels are mapped to built-in names. A null name goes to minimal, and
            // `useMinimalSkin` sets `activeSkin`, so the `equals` calls below never see null. Once
            // minimal is chosen, `currentStyle` is set and every later loading step is skipped.
            if (activeSkin == null || activeSkin.equals("minimal") || activeSkin.equals(Settings.getLanguageString(82))) {
                useMinimalSkin();
            } else if (activeSkin.equals(Settings.getLanguageString(84)) || activeSkin.equals(defaultSkinName)) {
                activeSkin = "standard";
            } else if (activeSkin.equals(Settings.getLanguageString(100)) || activeSkin.equals(Settings.getLanguageString(128))) {
                activeSkin = "theme";
            }
            if (activeSkin.equals("theme")) {
                String name = null;
                themeMode = true;
                // With the pilot directory, the theme is the current avatar folder, whose
                // `max.bmask` path is registered directly. Otherwise the theme name comes from a
                // system property. If neither gives a name, `activeSkin` stays `theme`.
                if (Settings.hasPhonePilotDir) {
                    String avatar = System.getProperty("com.siemens.mp.systemfolder.avatar.current");
                    if (avatar != null && avatar.trim().length() != 0) {
                        // An avatar path starting with "2:" is named "Cubus". Otherwise the last
                        // path segment is used.
                        if (avatar.startsWith("2:")) {
                            name = "Cubus";
                        } else {
                            name = avatar.substring(avatar.lastIndexOf('/') + 1);
                        }
                        SkinConfig.registerPath(name, new StringBuffer().append("file:///").append(avatar).append("/max.bmask").toString());
                    }
                } else {
                    name = System.getProperty("com.siemens.mp.theme");
                }
                if (name != null) {
                    activeSkin = name;
                }
            }
            if (activeSkin.equals("standard")) {
                standardMode = true;
                // The standard skin loads from its scheme folder when that folder exists. The
                // built-in colour scheme is instead built as an archive with no source name, and
                // `activeSkin` takes the standard skin's name.
                if (defaultSkinScheme != null && skinFolderExists(defaultSkinScheme)) {
                    activeSkin = defaultSkinScheme;
                }
                if (currentStyle == null && "default-color-scheme".equals(defaultSkinScheme)) {
                    currentStyle = new SkinArchive(null);
                    activeSkin = defaultSkinName;
                }
            }
            if (currentStyle == null) {
                // A path registered earlier, by `listSkins` or the theme branch, is used first;
                // otherwise the skin's folder is searched. The style is kept only if `load`
                // reports success.
                String path = SkinConfig.lookupPath(activeSkin);
                if (path == null) {
                    try {
                        path = findSkinFile(null, activeSkin);
                    } catch (IOException e2) {
                    }
                }
                if (path != null) {
                    SkinConfig.registerPath(activeSkin, path);
                    SkinConfig styleConfig = SkinConfig.create();
                    if (styleConfig.load(activeSkin)) {
                        currentStyle = styleConfig;
                    }
                }
            }
        } catch (Throwable th) {
            // Any error, including one thrown by loading, counts as no style, so the fallbacks
            // below take over.
            currentStyle = null;
        }
        // In theme mode with the built-in colour scheme, the system theme name is tried as an
        // archive before the general fallbacks.
        if (currentStyle == null && themeMode && "default-color-scheme".equals(defaultSkinScheme)) {
            try {
                String theme = System.getProperty("com.siemens.mp.theme");
                if (theme != null) {
                    currentStyle = new SkinArchive(theme);
                }
            } catch (Exception e3) {
            }
        }
        if (currentStyle == null) {
            // the fallback may recurse into setSkin, so the mode flags are restored afterwards
            boolean wasThemeMode = themeMode;
            boolean wasStandardMode = standardMode;
            // When a non-standard skin fails and a standard skin is configured, the standard skin
            // is tried. The recursive call maps `defaultSkinName` to `standard`, where
            // `standardMode` is set, so the inner call can only end on its own standard style or
            // minimal; the recursion is one level deep. A failing standard skin goes straight to
            // minimal.
            if (!activeSkin.equals("standard") && defaultSkinName != null && !activeSkin.equals(defaultSkinScheme) && !standardMode) {
                if ("default-color-scheme".equals(defaultSkinScheme)) {
                    try {
                        currentStyle = new SkinArchive(null);
                    } catch (Exception e4) {
                        useMinimalSkin();
                    }
                } else {
                    setSkin(defaultSkinName);
                }
            } else {
                useMinimalSkin();
            }
            themeMode = wasThemeMode;
            standardMode = wasStandardMode;
        }
        if (themeMode) {
            activeSkin = "theme";
        } else if (standardMode) {
            activeSkin = "standard";
        }
        // Only the first resolved skin is remembered as the requested one, under the stored name
        // that setSkin takes again, unless setRequestedSkin overrides it.
        if (requestedSkin == null) {
            requestedSkin = activeSkin;
        }
        // The stored value is what `getCurrentSkin` passes back to `setSkin` on the next start.
        Settings.setValue("max:skin", activeSkin);
    }

    private static void useMinimalSkin() {
        activeSkin = "minimal";
        // `SkinScreen` needs no files, so this is the last resort in every fallback chain.
        currentStyle = new SkinScreen();
    }

    public static final boolean installSkin(String name) {
        String path = name;
        // A bare file name is resolved in the folder registered for the mask MIME type, or under
        // the app root if there is none.
        if (!name.startsWith("file:///")) {
            String folder = MimeRegistry.getFolderForMimeType("application/vnd.siemens-mp.mask");
            path = folder == null ? new StringBuffer().append(Settings.rootPath).append(path).toString() : new StringBuffer().append("file:///").append(folder).append("/").append(path).toString();
        }
        boolean openArchive = FileStore.openArchive(path);
        // the source file is removed whether or not it could be opened
        try {
            FileConnection open = (FileConnection) Connector.open(path);
            open.delete();
            open.close();
        } catch (Exception e) {
        }
        if (openArchive) {
            // A successful install makes the next `listSkins` call rescan the skin folder.
            forceReload = true;
            return true;
        }
        Max.getGame().setLightOn(false);
        return false;
    }

    public static final void setRequestedSkin(String skinName) {
        requestedSkin = skinName;
    }

    public static final String getRequestedSkin() {
        return requestedSkin;
    }

    /**
     * Deletes the current skin's files, named by its title, and switches to the theme, which
     * becomes the requested skin.
     * currentStyle must be non-null.
     */
    public static final void reloadSkin() {
        // The title is read before the style's listeners are disposed, because it names the files
        // that are deleted next.
        String title = currentStyle.getTitle();
        MainCanvas game = Max.getGame();
        game.requestRestart();
        currentStyle.disposeListeners();
        FileStore.deleteRecursive(title);
        forceReload = true;
        requestedSkin = "theme";
        applySkin("theme");
    }

    public static final boolean isCustomSkin(String name) {
        // Returns false for `theme`, `minimal`, and `standard` when that is the built-in colour
        // scheme; every other name, `avatar` included, returns true.
        return !(name.equals("theme") || name.equals("minimal") || (name.equals("standard") && "default-color-scheme".equals(defaultSkinScheme)));
    }

    public static final String getDefaultSkinName() {
        return defaultSkinName;
    }

    public static final String getDefaultSkinExtra() {
        return defaultSkinExtra;
    }

    private static boolean skinFolderExists(String skinName) {
        String path = new StringBuffer().append(Settings.rootPath).append("skin").append("/").append(skinName).append("/").toString();
        try {
            // Any I/O error counts as the folder not existing.
            FileConnection open = (FileConnection) Connector.open(path);
            boolean exists = open.exists();
            open.close();
            return exists;
        } catch (IOException e) {
            return false;
        }
    }

    public static final void applySkin(String skinName) {
        MainCanvas mainCanvas = Max.getGame();
        // The canvas is asked to restart before the style changes, and restarted with `startGame`
        // after everything is rebound.
        mainCanvas.requestRestart();
        setSkin(skinName);
        // Ending on minimal when another skin was asked for means loading failed. An error page
        // pointing back to the skin chooser is queued, and the previously requested skin is
        // applied again.
        if (activeSkin.equals("minimal") && skinName != null && !skinName.equals("minimal") && !skinName.equals(Settings.getLanguageString(82))) {
            Page page = MaxScreens.getInstance().buildScreen("error", null, new String[]{Settings.getLanguageString(137)}, MaxScreens.localTarget("skinChooser"), Settings.getLanguageString(73), MaxScreens.localTarget("skinChooser"), null, null, null, null);
            setSkin(requestedSkin);
            mainCanvas.enqueuePage(page, false);
        }
        // These steps read `currentStyle` without a null check, so they rely on `setSkin` having
        // produced a style. The arrow icon (skin icon 5) and the canvas graphics are rebound to
        // the new style.
        mainCanvas.loadPageViews();
        mainCanvas.screenRenderer.reset();
        mainCanvas.screenRenderer.updateLayout();
        Image image = currentStyle.getIcon(5);
        mainCanvas.overlayRenderer.arrowIcon = image;
        currentStyle.graphics = mainCanvas.getCanvasGraphics();
        mainCanvas.startGame();
    }
}
