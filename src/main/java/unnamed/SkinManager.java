package unnamed;

import com.siemens.ct.max.Max;
import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

/**
 * Static holder for the active skin. Resolves a requested name to a ViewStyle and records the
 * choice under "max:skin".
 */
public final class SkinManager {
    private static ViewStyle currentStyle;
    private static String activeSkin;
    private static String requestedSkin;
    private static boolean schemeApplied = false;
    private static boolean initialized;
    private static boolean forceReload;
    private static boolean themeMode;
    private static boolean standardMode;
    private static String[] skinList;
    private static String defaultSkinName;
    private static String defaultSkinScheme;
    private static String defaultSkinExtra;

    /**
     * Runs once. It reads the "Standard-Skin" app property, or the platform-suffixed variant
     * "Standard-Skin-<platform>" when the plain one is absent.
     */
    public static final void initConfig() {
        if (!initialized) {
            String str = Settings.getProperty("microedition.platform");
            if (str != null && str.length() > 0) {
                // Drops the last character of the platform string before it is used as a property
                // suffix.
                str = str.substring(0, str.length() - 1);
            }
            String str2 = MaxSettings.getAppProperty("Standard-Skin");
            String str3 = str2;
            if (str2 == null) {
                StringBuffer callAppProperty = new StringBuffer().append("Standard-Skin-").append(str);
                str3 = MaxSettings.getAppProperty(callAppProperty.toString());
            }
            if (str3 != null) {
                // format: "<name>, <scheme>, <extra>"
                try {
                    // A value with fewer than two commas makes substring throw, and all three
                    // defaults are then reset to null.
                    int indexOf = str3.indexOf(",");
                    int i = indexOf;
                    defaultSkinName = str3.substring(0, indexOf).trim();
                    int indexOf2 = str3.indexOf(",", i + 1);
                    defaultSkinScheme = str3.substring(i + 1, indexOf2).trim();
                    defaultSkinExtra = str3.substring(indexOf2 + 1).trim();
                } catch (RuntimeException e) {
                    defaultSkinScheme = null;
                    defaultSkinName = null;
                    defaultSkinExtra = null;
                }
            }
            // Marked initialized even when no property was found, so later calls never retry.
            initialized = true;
            return;
        }
    }

    /**
     * Returns the cached list unless installSkin or reloadSkin set forceReload. A rebuild clears
     * every path registered in SkinConfig.
     */
    public static final String[] listSkins() {
        if (skinList != null && !forceReload) {
            return skinList;
        }
        Vector vector = new Vector();
        int i = -1;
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
                // The folder named like the default scheme is listed as "standard", not by its own
                // name.
                if (str.equals(defaultSkinScheme)) {
                    vector.addElement("standard");
                    i = vector.size() - 1;
                } else {
                    // Other folders are only listed if they contain a file ending in the
                    // BmaskCodec name.
                    findSkinFile(vector, str);
                }
            }
            open.close();
            Vector vector2 = vector;
            // With the built-in scheme, "standard" is appended even though no folder backs it.
            if ("default-color-scheme".equals(defaultSkinScheme)) {
                vector2.addElement("standard");
                i = vector.size() - 1;
            }
            // Two slots are reserved for the built-in entries ahead of the folder entries. For
            // example, three folders give a list of length 5.
            skinList = new String[2 + vector.size()];
            if (Settings.hasPhonePilotDir) {
                skinList[0] = "avatar";
            } else {
                String[] strArr = skinList;
                strArr[0] = "theme";
            }
            skinList[1] = "minimal";
            int i2 = 2;
            int i3 = i2;
            // the standard skin always follows the two built-in entries
            if (i != -1) {
                skinList[2] = (String) vector.elementAt(i);
                i3 = 3;
                vector.removeElementAt(i);
            }
            for (int i4 = 0; i4 < vector.size(); i4++) {
                String[] strArr2 = skinList;
                int i5 = i3;
                i3++;
                strArr2[i5] = (String) vector.elementAt(i4);
            }
        } catch (Exception e) {
            // Any failure reading the skin directory leaves only the two built-in entries.
            if (!Settings.hasPhonePilotDir) {
                skinList = new String[]{"theme", "minimal"};
            } else {
                skinList = new String[]{"avatar", "minimal"};
            }
        }
        // schemeApplied is only ever set to true here, never back to false.
        if (i != -1 || "default-color-scheme".equals(defaultSkinScheme)) {
            schemeApplied = true;
        }
        forceReload = false;
        return skinList;
    }

    /**
     * Registers and returns the first matching file in skin/<folder>, or null. The trailing slash
     * is stripped for the registered name but kept in the path that is opened.
     */
    private static String findSkinFile(Vector skins, String folder) throws IOException {
        if (folder == null) {
            return null;
        }
        String str = folder.endsWith("/") ? folder.substring(0, folder.length() - 1) : folder;
        String stringBuffer = new StringBuffer().append("skin/").append(folder).toString();
        FileConnection open = (FileConnection) Connector.open(new StringBuffer().append(Settings.rootPath).append(stringBuffer).toString());
        if (open.isDirectory()) {
            Enumeration list = open.list();
            while (list.hasMoreElements()) {
                String str2 = (String) list.nextElement();
                if (str2.endsWith(new BmaskCodec().getName())) {
                    SkinConfig.registerPath(str, str2);
                    if (skins != null) {
                        skins.addElement(str);
                    }
                    open.close();
                    return str2;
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
        if (currentStyle == null) {
            setSkin(Settings.getProperty("max:skin"));
        }
        return currentStyle;
    }

    /**
     * Resolves skinName in this order: minimal, standard, theme, an explicit folder, and finally
     * fallbacks. It always leaves currentStyle non-null unless a fallback throws.
     */
    public static final void setSkin(String skinName) {
        initConfig();
        if (currentStyle != null) {
            try {
                // Listener disposal errors are ignored so switching skins can proceed.
                currentStyle.disposeListeners();
            } catch (RuntimeException e) {
            }
        }
        currentStyle = null;
        activeSkin = skinName;
        themeMode = false;
        standardMode = false;
        try {
            // A null name selects minimal, which also keeps the later activeSkin.equals calls from
            // failing.
            if (activeSkin == null || activeSkin.equals("minimal") || activeSkin.equals(Settings.getLanguageString(82))) {
                useMinimalSkin();
            } else if (activeSkin.equals(Settings.getLanguageString(84)) || activeSkin.equals(defaultSkinName)) {
                activeSkin = "standard";
            } else if (activeSkin.equals(Settings.getLanguageString(100)) || activeSkin.equals(Settings.getLanguageString(128))) {
                activeSkin = "theme";
            }
            if (activeSkin.equals("theme")) {
                String str = null;
                themeMode = true;
                if (Settings.hasPhonePilotDir) {
                    String property2 = System.getProperty("com.siemens.mp.systemfolder.avatar.current");
                    String str2 = property2;
                    if (property2 != null && property2.trim().length() != 0) {
                        // An avatar path starting with "2:" is named "Cubus". Otherwise the last
                        // path segment is used, since 47 is '/'.
                        if (str2.startsWith("2:")) {
                            str = "Cubus";
                        } else {
                            str = str2.substring(str2.lastIndexOf(47) + 1);
                        }
                        SkinConfig.registerPath(str, new StringBuffer().append("file:///").append(str2).append("/max.bmask").toString());
                    }
                } else {
                    str = System.getProperty("com.siemens.mp.theme");
                }
                if (str != null) {
                    activeSkin = str;
                }
            }
            if (activeSkin.equals("standard")) {
                standardMode = true;
                // Uses the scheme folder only if it exists on disk.
                if (defaultSkinScheme != null && skinFolderExists(defaultSkinScheme)) {
                    activeSkin = defaultSkinScheme;
                }
                if (currentStyle == null && "default-color-scheme".equals(defaultSkinScheme)) {
                    currentStyle = new SkinArchive(null);
                    activeSkin = defaultSkinName;
                }
            }
            if (currentStyle == null) {
                String lookupPath = SkinConfig.lookupPath(activeSkin);
                String str5 = lookupPath;
                if (lookupPath == null) {
                    try {
                        str5 = findSkinFile(null, activeSkin);
                    } catch (IOException e2) {
                    }
                }
                if (str5 != null) {
                    SkinConfig.registerPath(activeSkin, str5);
                    SkinConfig create = SkinConfig.create();
                    SkinConfig styleConfig = create;
                    if (create.load(activeSkin)) {
                        currentStyle = styleConfig;
                    }
                }
            }
        } catch (Throwable th) {
            // Any load failure, including errors, falls through to the fallbacks below.
            currentStyle = null;
        }
        if (currentStyle == null && themeMode && "default-color-scheme".equals(defaultSkinScheme)) {
            try {
                String property4 = System.getProperty("com.siemens.mp.theme");
                String str6 = property4;
                if (property4 != null) {
                    currentStyle = new SkinArchive(str6);
                }
            } catch (Exception e3) {
            }
        }
        if (currentStyle == null) {
            // the fallback may recurse into setSkin, so the mode flags are restored afterwards
            boolean z = themeMode;
            boolean z2 = standardMode;
            // Falls back to the default skin only when it is not already what failed, which stops
            // endless recursion. Otherwise it uses minimal.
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
            themeMode = z;
            standardMode = z2;
        }
        // The stored setting keeps the mode name, not the concrete folder, so a later theme or
        // skin change is picked up again.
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
        Settings.setValue("max:skin", activeSkin);
    }

    private static void useMinimalSkin() {
        activeSkin = "minimal";
        currentStyle = new SkinScreen();
    }

    /**
     * Relative names resolve against the mask MIME folder when one is registered, else against
     * rootPath.
     */
    public static final boolean installSkin(String str) {
        String str2 = str;
        if (!str.startsWith("file:///")) {
            String folderForMimeType = MimeRegistry.getFolderForMimeType("application/vnd.siemens-mp.mask");
            String str3 = folderForMimeType;
            str2 = folderForMimeType == null ? new StringBuffer().append(Settings.rootPath).append(str2).toString() : new StringBuffer().append("file:///").append(str3).append("/").append(str2).toString();
        }
        boolean openArchive = FileStore.openArchive(str2);
        // the source file is removed whether or not it could be opened
        try {
            FileConnection open = (FileConnection) Connector.open(str2);
            Connection connection = open;
            open.delete();
            connection.close();
        } catch (Exception e) {
        }
        if (openArchive) {
            forceReload = true;
            return true;
        }
        // A failed install turns the light off and reports false.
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
        String title = currentStyle.getTitle();
        MainCanvas game = Max.getGame();
        game.requestRestart();
        currentStyle.disposeListeners();
        FileStore.deleteRecursive(title);
        forceReload = true;
        requestedSkin = "theme";
        applySkin("theme");
    }

    /**
     * "standard" counts as custom unless it maps to the built-in colour scheme.
     */
    public static final boolean isCustomSkin(String str) {
        return (str.equals("theme") || str.equals("minimal") || (str.equals("standard") && "default-color-scheme".equals(defaultSkinScheme))) ? false : true;
    }

    public static final String getDefaultSkinName() {
        return defaultSkinName;
    }

    public static final String getDefaultSkinExtra() {
        return defaultSkinExtra;
    }

    private static boolean skinFolderExists(String skinName) {
        String stringBuffer = new StringBuffer().append(Settings.rootPath).append("skin").append("/").append(skinName).append("/").toString();
        try {
            FileConnection open = (FileConnection) Connector.open(stringBuffer);
            boolean exists = open.exists();
            open.close();
            return exists;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * When a non-minimal request degrades to minimal, an error page is queued and the previously
     * requested skin is restored.
     */
    public static final void applySkin(String str) {
        MainCanvas game = Max.getGame();
        MainCanvas mainCanvas = game;
        game.requestRestart();
        setSkin(str);
        if (activeSkin.equals("minimal") && str != null && !str.equals("minimal") && !str.equals(Settings.getLanguageString(82))) {
            Page page = MaxScreens.getInstance().buildScreen("error", null, new String[]{Settings.getLanguageString(137)}, MaxScreens.localTarget("skinChooser"), Settings.getLanguageString(73), MaxScreens.localTarget("skinChooser"), null, null, null, null);
            setSkin(requestedSkin);
            mainCanvas.enqueuePage(page, false);
        }
        mainCanvas.loadPageViews();
        mainCanvas.screenRenderer.reset();
        mainCanvas.screenRenderer.updateLayout();
        // Icon 5 becomes the overlay's current view, and the skin draws on the canvas graphics.
        Image image = currentStyle.getIcon(5);
        mainCanvas.overlayRenderer.arrowIcon = image;
        ((ViewStyle) currentStyle).graphics = mainCanvas.getCanvasGraphics();
        mainCanvas.startGame();
    }
}
