package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.media.Manager;

/**
 * Registry of MIME types keyed by type string; each entry holds a kind code used to choose a
 * storage folder, its previewable and supported flags and a file extension with its leading dot.
 */
public final class MimeRegistry {
    private static String[] supportedTypes;
    private static Hashtable mimeTypes = new Hashtable();

    static {
        mimeTypes.put("audio/x-midi", new StateEntry((byte) 0, true, true, ".mid"));
        mimeTypes.put("audio/midi", new StateEntry((byte) 0, true, true, ".mid"));
        mimeTypes.put("audio/mid", new StateEntry((byte) 0, true, true, ".mid"));
        mimeTypes.put("audio/x-wav", new StateEntry((byte) 0, true, true, ".wav"));
        mimeTypes.put("audio/wav", new StateEntry((byte) 0, true, true, ".wav"));
        mimeTypes.put("audio/amr", new StateEntry((byte) 0, true, true, ".amr"));
        mimeTypes.put("audio/mpeg", new StateEntry((byte) 0, true, true, ".mp3"));
        mimeTypes.put("audio/x-mpeg", new StateEntry((byte) 0, true, true, ".mp3"));
        mimeTypes.put("audio/mp3", new StateEntry((byte) 0, true, true, ".mp3"));
        mimeTypes.put("audio/mp4", new StateEntry((byte) 0, true, true, ".mp4"));
        mimeTypes.put("audio/3gpp", new StateEntry((byte) 0, true, true, ".3gp"));
        mimeTypes.put("audio/aac", new StateEntry((byte) 0, true, true, ".aac"));
        mimeTypes.put("audio/imelody", new StateEntry((byte) 0, true, true, ".imy"));
        // This extension has a leading space, so findTypeByExtension never matches it; "mmf" still
        // resolves through the vnd.smaf entry.
        mimeTypes.put("application/x-smaf", new StateEntry((byte) 0, true, true, " .mmf"));
        mimeTypes.put("application/vnd.smaf", new StateEntry((byte) 0, true, true, ".mmf"));
        mimeTypes.put("application/x-imelody", new StateEntry((byte) 0, true, true, ".imy"));
        mimeTypes.put("text/x-imelody", new StateEntry((byte) 0, true, true, ".imy"));
        mimeTypes.put("video/3gpp", new StateEntry((byte) 4, true, true, ".3gp"));
        mimeTypes.put("video/mp4", new StateEntry((byte) 4, true, true, ".mp4"));
        mimeTypes.put("image/gif", new StateEntry((byte) 2, true, false, ".gif"));
        mimeTypes.put("image/jpeg", new StateEntry((byte) 1, true, true, ".jpg"));
        mimeTypes.put("image/png", new StateEntry((byte) 1, true, true, ".png"));
        mimeTypes.put("image/bmp", new StateEntry((byte) 1, true, true, ".bmp"));
        mimeTypes.put("image/vnd.wap.wbmp", new StateEntry((byte) 1, true, true, ".wbmp"));
        mimeTypes.put("image/tiff", new StateEntry((byte) 1, true, false, ".tif"));
        mimeTypes.put("application/vnd.siemens-mp.theme", new StateEntry((byte) 5, true, false, ".sdt"));
        mimeTypes.put("application/vnd.siemens-mp.avatar", new StateEntry((byte) 12, true, false, ".sda"));
        mimeTypes.put("application/vnd.siemens-mp.skin", new StateEntry((byte) 6, false, false, ".scs"));
        mimeTypes.put("application/vnd.siemens-mp.t9db", new StateEntry((byte) 7, true, false, ".ldb"));
        mimeTypes.put("text/vnd.sun.j2me.app-descriptor", new StateEntry((byte) 8, true, true, ".jad"));
        mimeTypes.put("application/java-archive", new StateEntry((byte) 9, true, true, ".jar"));
        mimeTypes.put("application/vnd.oma.dd+xml", new StateEntry((byte) 10, false, false, ".dd"));
        mimeTypes.put("application/zip", new StateEntry((byte) 11, false, false, ".zip"));
        mimeTypes.put("application/vnd.siemens-mp.maxdat", new StateEntry((byte) 13, false, false, ".dat"));
        mimeTypes.put("application/vnd.siemens-mp.emo", new StateEntry((byte) 14, false, true, ".emo"));
        // ajout des types supportés par le lecteur multimédia
        supportedTypes = Manager.getSupportedContentTypes("file");
        StateEntry type;
        int sz = supportedTypes.length;
        // Types the media player reports for "file" that are already registered get their supported
        // flag set, which isSupported reports; other reported types are added only when they start
        // with "audio", as kind 0 with no extension.
        for (int i = 0; i < sz; i++) {
            type = (StateEntry) mimeTypes.get(supportedTypes[i]);
            if (type != null) {
                type.supported = true;
                continue;
            }
            if (supportedTypes[i].startsWith("audio")) {     // ajout de tous d'autres en tant qu'audio inconnu
                mimeTypes.put(supportedTypes[i], new StateEntry((byte) 0, true, true, null));
            }
        }
    }


    /**
     * Returns -1 for a null or unregistered type; otherwise the entry's kind code, which
     * resolveFolder switches on.
     */
    public static final byte getTypeCode(String mime) {
        if (mime == null) return -1;
        StateEntry type = (StateEntry) mimeTypes.get(mime);
        if (type == null) return -1;
        else return type.kind;
    }

    /**
     * The type whose extension ends the name; of several, one that the media player supports.
     */
    public static final String findTypeForName(String name) {
        String found = null;
        for (Enumeration en = mimeTypes.keys(); en.hasMoreElements();) {
            String mime = (String) en.nextElement();
            StateEntry type = (StateEntry) mimeTypes.get(mime);
            if (type.extension != null && name.endsWith(type.extension)) {
                for (int i = 0; i < supportedTypes.length; i++) {
                    if (mime.equals(supportedTypes[i])) {
                        return mime;
                    }
                }
                found = mime;
            }
        }
        return found;
    }

    /**
     * Retourne si ce type MIME est marqué comme supporté.
     */
    public static final boolean isSupported(String mime) {
        StateEntry type = (StateEntry) mimeTypes.get(mime);
        if (type == null) return false;
        else return type.supported;
    }

    /**
     * Retourne si ce type MIME peut être prévisualisé.
     *
     * @param mime le type MIME du fichier
     */
    public static final boolean isPreviewable(String mime) {
        StateEntry type = (StateEntry) mimeTypes.get(mime);
        if (type == null) return false;
        else return type.previewable;
    }

    /**
     * Retourne le dossier correspondant au type MIME.
     *
     * @param mime le type MIME du fichier
     * @return le chemin d'accès du dossier
     */
    public static final String getFolderForMimeType(String mime) {
        byte code = MimeRegistry.getTypeCode(mime);
        boolean forceSdCard = "audio/mpeg".equals(mime) || "audio/mp4".equals(mime);
        return resolveFolder(code, forceSdCard);
    }

    /**
     * Retourne le dossier correspondant à l'extension.
     *
     * @param ext l'extension du nom de fichier
     * @return le chemin d'accès du dossier
     */
    public static final String getFolderForExtension(String ext) {
        byte code = findTypeByExtension(ext);
        boolean forceSdCard = "mp3".equals(ext) || "mp4".equals(ext);
        return resolveFolder(code, forceSdCard);
    }

    /**
     * Linear scan over all entries; Hashtable enumeration order is unspecified, so when several
     * types share an extension (".mp4", ".3gp") the kind returned may be audio or video. Entries
     * with a null extension never match.
     */
    private static byte findTypeByExtension(String ext) {
        Enumeration en = mimeTypes.elements();
        StateEntry e;
        ext = '.' + ext;
        while (en.hasMoreElements()) {
            e = (StateEntry) en.nextElement();
            if (e.extension != null && e.extension.equals(ext))
                return e.kind;
        }
        return -1;
    }

    /**
     * Picks a configured folder (mask) first, then the system property (sysdef), then the misc
     * folder, and finally rewrites its drive prefix as "%1" and the system default part as "%2".
     * Returns null when nothing is configured.
     */
    public static final String resolveFolder(byte code, boolean sdcardOverride) {
        String sys = "com.siemens.mp.systemfolder.";
        String mask = null;
        String sysdef = null;

        final String mmc = MaxSettings.getAppProperty("MMC-Root");
        boolean mmcAvailable = false;
        boolean useSdCard = sdcardOverride;
        if (mmc != null) mmcAvailable = MimeRegistry.folderExists(mmc);

        switch (code) {
            case 0: // audio
                mask = MaxSettings.getAppProperty("Dir-Sounds");
                sysdef = System.getProperty(sys + "ringingtone");
                break;
            case 1: // image
                mask = MaxSettings.getAppProperty("Dir-Images");
                sysdef = System.getProperty(sys + "pictures");
                // Images and videos always consider the memory card, whatever the caller passed.
                useSdCard = true;
                break;
            case 2: // animation
                mask = MaxSettings.getAppProperty("Dir-Animations");
                sysdef = System.getProperty(sys + "animation");
                break;
            case 4: // vidéo
                mask = MaxSettings.getAppProperty("Dir-Videos");
                sysdef = System.getProperty(sys + "videos");
                useSdCard = true;
                break;
            case 5: // thème
                mask = MaxSettings.getAppProperty("Dir-Themes");
                sysdef = System.getProperty(sys + "themes");
                break;
            case 6: // skin
                mask = MaxSettings.getAppProperty("Dir-Skins");
                sysdef = System.getProperty(sys + "skins");
                break;
            case 7: // T9
                mask = MaxSettings.getAppProperty("Dir-T9");
                sysdef = System.getProperty(sys + "t9");
                break;
            case 12: // avatar
                mask = MaxSettings.getAppProperty("Dir-Avatars");
                sysdef = System.getProperty(sys + "avatar.list");
                break;
            case 13: // données de l'application
                // Drops the first 8 characters of persistentPath; the path must be at least 8
                // characters long or this throws.
                mask = Settings.persistentPath.substring(8);   // sauter les 8 caractères du préfixe
                break;
            case 14: // emo
                mask = System.getProperty("com.siemens.mp.systemfolder.inbox");
                break;
        }
        // If the configured folder is missing, the system default is used.
        String folder = mask == null ? sysdef : mask;
        if (folder == null) {       // repli sur le dossier divers
            folder = sysdef;
            if (folder == null) {
                folder = MaxSettings.getAppProperty("Dir-Misc");
                // sysdef is replaced here so that the "%2" substitution below uses the misc
                // default rather than the type's own.
                sysdef = System.getProperty(sys + "misc");
                if (folder == null)
                    folder = sysdef;
            }
        }
        if (folder != null) {
            folder = folder.replace('\\', '/');
            String prefix = "0:";
            // The card prefix is used only when the default storage setting is "mmc", the MMC-Root
            // folder exists and the type allows the card; otherwise "0:" is replaced.
            boolean defSdCard = "mmc".equals(MaxSettings.getMaxValue("max:defaultStorage", false));
            if (defSdCard && mmcAvailable && useSdCard)
                prefix = mmc;
            folder = Settings.replaceFirst(folder, prefix, "%1");
            // substring(3) skips a three-character drive prefix and throws if sysdef is shorter.
            if (sysdef != null)
                folder = Settings.replaceFirst(folder ,sysdef.substring(3), "%2");
        }
        return folder;
    }

    /**
     * Returns false for null, a folder that does not exist, or any failure while opening; the
     * connection is always closed.
     */
    public static final boolean folderExists(String dir) {
        boolean found = false;
        if (dir != null) {
            FileConnection file = null;
            // A bare drive such as "0:" gets a trailing slash so the file URL names its root.
            if (dir.endsWith(":")) dir += '/';
            try {
                String path = "file:///" + dir;
                file = (FileConnection) Connector.open(path);
                found = file.exists();
            } catch (Exception ignored) {
            } finally {
                try {
                    if (file != null) file.close();
                } catch (IOException ignored) {
                }
            }
        }
        return found;
    }
}
