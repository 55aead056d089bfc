package unnamed;

import com.siemens.ct.max.Max;
import com.siemens.mp.io.File;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * Singleton store for settings, kept in a static Hashtable. Stored values take priority over
 * system properties, which take priority over application descriptor properties.
 */
public final class Settings
        implements AttributeStore {
            
    /** Instance of the settings map */
    private static Settings instance = new Settings();
    
    /** Settings file */
    private static PropertyStore store;
    
    /** Hashtable of settings */
    private static Hashtable values;
    
    /** A String array used to keep all the default language strings */
    private static String[] languageStrings;
    
    /** Turn on sounds */
    public static boolean sound = true;
    
    /** Image file extension */
    public static String imageExtension = ".png";
    
    public static String rootPath;
    
    public static String persistentPath;
    
    /** Plain font */
    public static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                                      Font.STYLE_PLAIN,
                                                      Font.SIZE_MEDIUM);
    /** Bold font */
    public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                                      Font.STYLE_BOLD,
                                                      Font.SIZE_MEDIUM);
    /** Small font of the status line */
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                                      Font.STYLE_PLAIN,
                                                      Font.SIZE_SMALL);
    public static final Font boldFontAlt = Font.getFont(Font.FACE_PROPORTIONAL,
                                                        Font.STYLE_BOLD,
                                                        Font.SIZE_MEDIUM);
    
    private static boolean rtl;

    /** Whether the PhonePilot directory exists */
    public static boolean hasPhonePilotDir;

    public static boolean inDataDir;
    /** Private constructor */
    private Settings(){
        // The values map must exist before any static getter is called.
        values = new Hashtable();
        hasPhonePilotDir = FileStore.fileExists("file:///2:/PhonePilot/");
        String rawPath = File.buildPath("");
        rootPath = "file:///" + rawPath.replace('\\', '/');
        // The match is case insensitive. When set, this flag changes which key codes count as the
        // left key in KeyHandler.
        if(rootPath.toLowerCase().indexOf("/data/") != -1){
            inDataDir = true;
        }
        persistentPath = "file:///2:/PersistentData/Max";
        // Only iterates over the roots and does not keep any of them.
        Enumeration ee = FileSystemRegistry.listRoots();
        while(ee.hasMoreElements()){
            ee.nextElement();
        }
    }
    
    /**
     * Gets a property
     * 
     * @param key name of the property
     * @return the property value
     */
    public static final String getProperty(String key){
        String s = (String)values.get(key);
        if(s == null){
            s = System.getProperty(key);
            if(s == null){
                s = Max.instance.getAppProperty(key);
            }
        }
        return s;
    }
    
    /**
     * Gets a setting from the memory
     * 
     * @param key name of the setting
     * @return the setting as a string
     */
    public static final String getStoredValue(String key){
        return (String)values.get(key);
    }
    
    /**
     * Returns the string from the currently loaded language pack file
     * and corresponding to the specified index
     * 
     * @param index integer value of a text part
     * @return the language string
     */
    public static final String getLanguageString(int index){
        // The range matches the 151 entries read in loadLanguage. Outside that range, or before
        // the language is loaded, the result is null.
        if((index >= 0) && (index < 151)){
            if (languageStrings != null) {                
                return languageStrings[index]; 
            }
            return null;
        }
        return null;
    }
    
    /**
     * Gets an int property from the settings or the application descriptor
     * 
     * @param key name of the property
     * @return the int propety value
     */
    public static final int getIntProperty(String key){
        return Settings.getIntProperty(key, 0);
    }
    
    /**
     * Gets an int property from the settings or the application descriptor,
     * or the default value
     * 
     * @param key name of the property
     * @return the int propety value
     */
    public static final int getIntProperty(String key, int def){
        try{
            int i;
            // A value stored in the map, as a String or an Integer, comes first.
            Object integer = values.get(key);
            if(integer == null){
                // A missing or non-numeric descriptor value ends in the default, because null and
                // bad numbers raise runtime exceptions.
                i = Integer.valueOf(Max.instance.getAppProperty(key)).intValue();
            }else{
                i = Integer.parseInt(integer.toString());
            }
            return i;
        }catch(RuntimeException ex){
            return def;
        }
    }
    
    /**
     * Gets a property
     * 
     * @param key name of the property
     * @param defaultvalue default value if we try to read a null value
     * @return the value of the propety
     */
    public static final String getProperty(String key, String defaultvalue){
        String res = Settings.getProperty(key);
        return ((res != null) ? res : defaultvalue);
    }
    
    /**
     * Sets and save a property
     * 
     * @param key name of the property
     * @param element element at the property
     * @return the old value of the property
     */
    public static final Object setValue(String key, String element){
        Object e = values.put(key, element);
        Settings.save();        
        return e;
    }
    
    /**
     * Loads the settings
     *
     * Merges the stored settings, system and application descriptor
     * properties and default settings
     * 
     * @param def true to start from empty settings and save them at the end,
     * false to load the language pack
     */
    public static final void init(boolean def){
        if(def){
            values = new Hashtable();
        }
        if (Settings.store == null){
            store = new PropertyStore("properties", "=", instance);
            store.load();
        }

        String startup = null;
        String oldStartup = null;
        // The misspelled key is checked as a second lookup for the startup flag.
        if ((startup = Settings.getProperty("Subscription-Startup")) == null) {
            startup = Settings.getProperty("Subscribtion-Startup");
        }
        // An existing max:firstTime value wins. Otherwise the flag is true only when the startup
        // property is "true".
        if ((oldStartup = Settings.getProperty("max:firstTime")) != null)
            Settings.values.put("max:firstTime", oldStartup);
        else{
            if ("true".equals(startup))
                Settings.values.put("max:firstTime", "true");
            else
                Settings.values.put("max:firstTime", "false");

        }
        loadSound();
        if (Settings.getProperty("max:subscription") == null){
            Settings.values.put("max:subscription", "false");
        }
        if (Settings.getProperty("max:skin") == null)
            Settings.values.put("max:skin", "theme");
        String http = Settings.getProperty
			("max:sec:http", "once");
        
        // "session" is not kept between runs and becomes "once".
        if (http.equals("session")){
            http = "once";
        }
        Settings.values.put("max:sec:http", http);
        String sms = Settings.getProperty
			("max:sec:sms", "once");
        
        if (sms.equals("session")){
            sms = "once";
        }
        Settings.values.put("max:sec:sms", sms);
        if(!def){
            loadLanguage();
        }
        if (Settings.getProperty("max:defaultStorage") == null){
            String storage = "ffs";
            String mmcroot = MaxSettings.getAppProperty("MMC-Root"),
                   standard = MaxSettings.getAppProperty("Standard-Storage");
            // MMC is used only when the root folder exists, the standard storage is "mmc" and the
            // platform is not S6. Otherwise the default is ffs.
            if ((mmcroot != null) && (MimeRegistry.folderExists(mmcroot)) &&
                ("mmc".equalsIgnoreCase(standard)) && (isNotS6())){
                storage = "mmc";
            }
            Settings.values.put("max:defaultStorage", storage);
        }
        if(Settings.getProperty("max:saveUserInput") == null){
            Settings.values.put("max:saveUserInput", "true");
        }
        if (def){
            Settings.save();
        }
    }
    
    public static final boolean isNotS6(){
        String platform = Settings.getProperty("microedition.platform");
		// A missing platform property counts as not S6.
		if ((platform != null) && (platform.startsWith("S6"))) {
			return false;
		}
		return true;

    }
    
    public static final void loadSound(){
        String soundStr = Settings.getProperty("max:sound");
        // Any value other than "true" or "false", including none, is replaced with "true" and
        // sound is turned on.
        if ("false".equals(soundStr)) {
            sound = false;
        }
        else if ("true".equals(soundStr)) {
            sound = true;
        }
        else {
            Settings.values.put ("max:sound", "true");
            sound = true;
        }
    }
    
    public static final void save(){
        // The in-memory sound flag is copied into the map only when the key is missing. An
        // existing key is saved unchanged.
        if(Settings.values.get("max:sound") == null){
            String soundStr = "false";
            if (sound)
                soundStr = "true";
            Settings.values.put ("max:sound", soundStr);
        }
        if(Settings.store == null){
            Settings.store = new PropertyStore("properties", "=", instance);
        }
        
        Settings.store.save();
    }
    
    /**
     * Sets in memory an attribute
     * 
     * @param key name of the attribite
     * @param value value of the attribute
     */
    public final void setAttribute(String key, Object value){
        Settings.values.put(key, value);
    }
    
    /**
     * Gets an attribute from memory
     * 
     * @param key name of the attribute
     * @return the stored attribute
     */
    public final String getAttribute(String key){
        return ((String)Settings.values.get(key));
    }
    
    /**
     * Gets all attributes names from memory
     * 
     * @return enumeration of all attributes
     */
    public final Enumeration attributeNames(){
        return Settings.values.keys();
    }
    
    /**
     * Loads the language pack file
     */
    public static final void loadLanguage(){
        String language = null;
        languageStrings = new String[151];
        try{
          language = System.getProperty("com.siemens.language");
          // A missing language or "ml" uses English. Arabic, Hebrew, Persian and Urdu turn on
          // right to left layout.
          if(language == null || language.equals("ml")){
            language = "en";
          }
          if("ar".equals(language) || "he".equals(language) || "fa".equals(language) || "ur".equals(language)){
            Settings.rtl = true;
          }
          InputStream in = null;
          // If the language pack is missing, English is used and right to left is turned off
          // again.
          if((in =
            Settings.class.getResourceAsStream("/lang/" + language + ".lng")) == null){
            in = Settings.class.getResourceAsStream("/lang/en.lng");
            Settings.rtl = false;
          }
          DataInputStream dataInput = new DataInputStream(in);
          // The file must contain at least 151 UTF strings. A short file throws inside the try,
          // which is caught, and leaves later entries null.
          for(int i = 0; i < 151; i++){
            languageStrings[i] = dataInput.readUTF();
          }
          dataInput.close();
        }catch (Exception e){
          return;
        }
    }
    
    /**
     * Replaces the first occurrence of a tag in a string with the replacement
     * 
     * @param label the string containing the tag
     * @param replacement the string to replace the tag with
     * @param tag the tag to replace with the replacement string, usually "%1"
     * @return the String
     */
    public static final String replaceFirst(String label, String replacement, String tag){
        int pos;
        if((pos = label.indexOf(tag)) != -1){
            // Only the first occurrence is replaced. For example, ("a%1b%1","X","%1") gives
            // "aXb%1".
            return (label.substring(0, pos) + replacement + 
                   label.substring(pos + tag.length(), 
                   label.length()));
        }
        return label;
    }
    
    /**
     * Replaces the "%1" tag in a string with the specified string
     * 
     * @param stringWithTag the string that contains the tag "%1"
     * @param replacement the string to replace the %1 tag with.
     * @return the String
     */
    public static final String fillParam(String stringWithTag, String replacement){
        return Settings.replaceFirst(stringWithTag, 
                                 replacement, 
                                 "%1");
    }
    
    public static final String fillIntParam(String stringWithTag, int param){
        return Settings.fillParam(stringWithTag, Integer.toString(param));
    }

    public static final boolean isRtl(){
        return rtl;
    }
}
