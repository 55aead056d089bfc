/*
 * Looks up and stores named settings, dispatched by symbol prefix. "device:" values are read live
 * from platform properties, and "max:" values come from persistent Settings or the in-memory
 * maxValues table. "madl:" values come from madlValues or CacheManager, and all other names go to
 * a SkinProperties provider. init must run first: it creates the tables, reads MCC, MNC and
 * language for choosing region-specific application properties, and loads those properties from a
 * bundled resource and two persistent files. lookupValue and setValue put a FormStore layer keyed
 * by form scheme in front of the dispatch, and expandParameters uses lookupValue to fill "$(name)"
 * references in text.
 */
package unnamed;

import com.siemens.ct.max.Max;

import java.util.Calendar;
import java.util.Hashtable;


public final class MaxSettings
{
  /**
   * Runtime "max:" values; putValue also writes a fixed subset of them to persistent Settings.
   */
  private static Hashtable maxValues;
  /**
   * Seeded by init with empty madl:info and madl:error entries.
   */
  private static Hashtable madlValues;
  /**
   * Application properties keyed by the plain name or by mcc.mnc.language.name as built by
   * buildKey; getAppProperty reads them.
   */
  private static Hashtable appCache;
  /**
   * Receives every symbol without a known prefix; while it is null, those lookups give null.
   */
  private static SkinProperties provider;
  /**
   * Set by init and by every putValue call; cleared only by disable.
   */
  private static boolean ready;
  /**
   * mcc, mnc and language fall back to "*" when the platform property is absent, which is also the
   * wildcard used in the less specific keys.
   */
  private static String mcc;
  private static String mnc;
  private static String language;
  private static FormStore settingsStore;
  /**
   * init turns this off when the application property Permissions is "off".
   */
  public static boolean permissionsEnabled = true;
  
  public static final void init ()
    {
      // Tables are only created when missing, so a second init keeps their contents, while the
      // properties, the file loads and the ready flag are redone.
      if (maxValues == null)
        {
          maxValues = new Hashtable ();
        }
    
      if (madlValues == null)
        {
          madlValues = new Hashtable ();
          madlValues.put ("madl:info", "");
          madlValues.put ("madl:error", "");
        }
      if (appCache == null)
        {
          appCache = new Hashtable ();
        }

      mcc = System.getProperty ("com.siemens.MCC");
      if (mcc == null)
        {
          mcc = "*";
        }
      mnc = System.getProperty ("com.siemens.MNC");
      if (mnc == null)
        {
          mnc = "*";
        }
      language = System.getProperty ("com.siemens.language");
      if (language == null)
        {
          language = "*";
        }

      ready = true;

      // appCache is handed to the store wrapped in HashtableSettings, and getAppProperty later
      // reads the loaded entries from appCache.
      HashtableSettings linkTable = new HashtableSettings (appCache);
      final PropertyStore maxFile = new PropertyStore ("/mml/max.dat", ":", 
                                              linkTable);
      // One store is reused for three loads, the bundled resource, then the persistent text file,
      // then the UTF-8 file, by changing fileName between them.
      maxFile.loadResource();
      maxFile.fileName = Settings.persistentPath + "/max.dat";
      maxFile.load();
      maxFile.fileName = Settings.persistentPath + "/max-utf8.dat";
      maxFile.loadBinary(); // load UTF-8 encoded settings
      // This has to follow the loads, because getAppProperty reads appCache.
      if ("off".equals(getAppProperty("Permissions")))
        permissionsEnabled = false;
        
      // lookupValue depends on this store, so it needs init to have run.
      settingsStore = FormStore.getInstance();
    }
  
  /**
   * Removes only the in-memory entries; these two names are not among those that putValue
   * persists.
   */
  public static final void clearTempCredentials ()
    {
      maxValues.remove ("max:tmpUser");
      maxValues.remove ("max:tmpPassword");
    }
  
  public static final boolean isReady ()
    {
      return ready;
    }
  
  /**
   * Only clears the flag; any later putValue call sets it again.
   */
  public static final void disable ()
    {
      ready = false;
    }

  public static final void setProvider (final SkinProperties provider)
    {
      MaxSettings.provider = provider;
    }

  /**
   * Lookup value in <code>FormStore</code> first, then check static configuration.
   * Symbols starting with "max:" skip the <code>FormStore</code>.
   */
  public static final String lookupValue (final String formscheme, final String varname,
      final boolean internalOnly)
    {
      // Names under max: skip the form store and go straight to the prefix dispatch.
      if (varname != null && varname.startsWith ("max:"))
        return MaxSettings.resolveValue (varname, internalOnly);

      String ret;
      if ((ret = settingsStore.getEntry (formscheme, varname)) != null)
        return ret;
      return MaxSettings.resolveValue (varname, internalOnly);
    }

  /**
   * Unknown prefixes go to the provider, or give null when there is none.
   */
  public static final String resolveValue (final String symbol, final boolean internalOnly)
    {
      if (symbol == null)
        return null;

      String ret = null;
      if (symbol.startsWith ("device:"))
        ret = MaxSettings.getDeviceValue (symbol);
      else if (symbol.startsWith ("max:"))
        ret = MaxSettings.getMaxValue (symbol, internalOnly);
      else if (symbol.startsWith ("madl:"))
        {
          // madl:para- names are read from CacheManager rather than from madlValues.
          if (symbol.startsWith ("madl:para-"))
            ret = CacheManager.getParam (symbol);
          else
            ret = MaxSettings.getMadlValue (symbol);
        }
      else if (MaxSettings.provider == null)
        return null;
      else
        ret = MaxSettings.provider.getValue (symbol);

      return ret;
    }

  /**
   * Only the exact names listed are recognised; any other device: name gives null.
   */
  private static String getDeviceValue (final String symbol)
    {
      String device = null;
      if (symbol.equals ("device:time"))
        {
          // Builds zero-padded HH:mm on a 24-hour clock, so 9:05 becomes "09:05".
          final Calendar cal = Calendar.getInstance ();
          String hour = Integer.toString (cal.get (Calendar.HOUR_OF_DAY));
          String minute = Integer.toString (cal.get (Calendar.MINUTE));
          device = ((hour.length () == 1 ? "0" + hour : hour) + ":" + (minute
              .length () == 1 ? "0" + minute : minute));
        }
      else if (symbol.equals ("device:user"))
        device = Settings.getProperty("com.siemens.mp.user");
      else if (symbol.equals ("device:theme"))
        device = Settings.getProperty("com.siemens.mp.theme");
      else if (symbol.equals ("device:avatar"))
        device = Settings.getProperty("com.siemens.mp.systemfolder.avatar.current");
      else if (symbol.equals ("device:mcc"))
        device = Settings.getProperty("com.siemens.MCC");
      else if (symbol.equals ("device:mnc"))
        device = Settings.getProperty("com.siemens.MNC");
      else if (symbol.equals ("device:imei"))
        device = Settings.getProperty("com.siemens.IMEI");
      else if (symbol.equals ("device:platform"))
        device = Settings.getProperty("microedition.platform");
      else if (symbol.equals ("device:osVersion"))
        device = Settings.getProperty("com.siemens.OSVersion");
      else if (symbol.equals ("device:locale"))
        device = Settings.getProperty("microedition.locale");
      else if (symbol.equals ("device:language"))
        device = Settings.getProperty("com.siemens.language");
      else
        return null;

      return device;
    }

  public static final String getMaxValue (final String varname, final boolean internalOnly)
    {
      if (varname == null)
        return null;
      
      String ret = null;
      // For the seven persisted flags, a stored Settings value wins, otherwise the in-memory value
      // is returned, and internalOnly does not apply. Every other name falls through the empty
      // statement to the block below.
      if (!varname.endsWith ("max:subscription") && 
          !varname.endsWith ("max:sound") && 
          !varname.endsWith ("max:saveUserInput") && 
          !varname.endsWith ("max:skin") && 
          !varname.endsWith ("max:defaultStorage") &&
          !varname.endsWith ("max:sec:http") && 
          !varname.endsWith ("max:sec:sms"))
        ;
      else if ((ret = Settings.getProperty (varname)) != null)
        return ret;
      else if (maxValues != null)
        return (String)maxValues.get (varname);
      else
        return null;
      
      // The computed size and version values are returned even with internalOnly; any other name
      // gives null when internalOnly is set.
      if (varname.endsWith ("max:imageSize"))
        ret = MaxDownloader.imageSizeHeader ();
      else if (varname.endsWith ("max:displaySize"))
        ret = MaxDownloader.displaySizeHeader ();
      else if (varname.endsWith ("max:version"))
        ret = Settings.getProperty("MIDlet-Version");
      else if (internalOnly)
        return null;
      else if ((ret = Settings.getProperty(varname)) != null)
        { 
          // putValue stores the credentials shifted up, so they are shifted back down here.
          if (varname.equals ("max:httpUser") || varname.equals ("max:httpPassword"))
            ret = MaxSettings.shiftDown (ret);
        }
      else if (maxValues != null)
        ret = (String)maxValues.get (varname);
      else
        ret = null;

      return ret;
    }

  /**
   * Get an application attribute from either the MAX configuration or the JAD,
   * trying the most specific MCC/MNC/language key first.
   */
  public static final String getAppProperty (final String property)
    {
      String ret = null;
      
      if ((ret = Settings.getStoredValue (property)) == null)
        {
          // search MAX setting first 
          String key = MaxSettings.buildKey (property, mcc, mnc, language);
          if ((ret = (String)appCache.get (key)) == null)
            {
              key = MaxSettings.buildKey (property, mcc, mnc, "*");
              if ((ret = (String)appCache.get (key)) == null)
                {
                  key = MaxSettings.buildKey (property, mcc, "*", language);
                  if ((ret = (String)appCache.get (key)) == null)
                    {
                      key = MaxSettings.buildKey (property, mcc, "*", "*");
                      if ((ret = (String)appCache.get (key)) == null)
                        ret = (String)appCache.get (property);
                    }
                }
            }
        }
      if (ret == null)
        {
          // fall back to JAD
          String key = MaxSettings.buildKey (property, mcc, mnc, language);
          if ((ret = Max.instance.getAppProperty (key)) == null)
            {
              key = MaxSettings.buildKey (property, mcc, mnc, "*");
              if ((ret = Max.instance.getAppProperty (key)) == null)
                {
                  key = MaxSettings.buildKey (property, mcc, "*", language);
                  if ((ret = Max.instance.getAppProperty (key)) == null)
                    {
                      key = MaxSettings.buildKey (property, mcc, "*", "*");
                      if ((ret = Max.instance.getAppProperty (key)) == null)
                        ret = Max.instance.getAppProperty (property);
                    }
                }
            }
        }
        
      return ret;
    }

  /**
   * Joins the parts with dots in the order mcc, mnc, language, property.
   */
  private static final String buildKey (final String property, 
                                        final String mcc, final String mnc,
                                        final String language)
    {
      final StringBuffer ret = new StringBuffer (mcc);
      
      ret.append (".");
      ret.append (mnc);
      ret.append (".");
      ret.append (language);
      ret.append (".");
      ret.append (property);

      return ret.toString ();
    }

  private static String getMadlValue (final String symbol)
    {
      if (symbol == null)
        return null;

      if (symbol.startsWith ("madl:para-"))
        return MaxSettings.provider.getValue (symbol);
      else if (symbol.endsWith ("userAgent"))
        return MaxDownloader.buildUserAgent ();
      else if (madlValues != null)
        return (String)madlValues.get (symbol);
      return null;
    }

  /**
   * Gives null, not defaultValue, when there is no provider; expandParameters then keeps its
   * looked-up value.
   */
  public static final String lookupPlatform (final String symbol, 
      final String defaultValue)
    {
      return MaxSettings.provider != null 
             ? MaxSettings.provider.getVariant (symbol, defaultValue) 
                 : null;
    }

  /**
   * Names not under max: are first written to the form store, with a CodedException from it
   * ignored. Every name then goes on to putValue, so the value also reaches madlValues or the
   * provider.
   */
  public static final Object setValue (final String formscheme, final String symbol, 
                                final String value, final boolean internalOnly)
    {
      if (symbol != null && !symbol.startsWith ("max:"))
        {
          try
            {
              FormStore.getInstance ().putEntry (
                      formscheme, symbol, value);
            }
          catch (final CodedException e)
            {
            }
        }

      return MaxSettings.putValue (symbol, value, null, null, internalOnly);
    }
  
  public static final Object putValue (final String symbol, final String value,
      final boolean internalOnly)
    {
      return MaxSettings.putValue (symbol, value, null, null, internalOnly);
    }

  
  /**
   * Sets ready on every call, even when a null or device: symbol is then ignored.
   */
  public static final Object putValue (final String symbol, final String value, 
                                final String scriptSymbol, final String msValue,
                                final boolean internalOnly)
    {
      MaxSettings.ready = true;

      if (symbol == null)
        return null;

      if (symbol.startsWith ("device:"))
        return null;

      if (symbol.startsWith ("max:"))
        {
          // Callers passing internalOnly cannot change max: values.
          if (internalOnly)
            return null;
          
          // A null value removes only the in-memory entry; a copy already persisted in Settings
          // stays.
          if (value == null)
            {
              maxValues.remove (symbol);
              return null;
            }

          // The previous value is read before the put so the security branch below can check it.
          String oldEntry = (String)maxValues.get (symbol);
          final Object ret = maxValues.put (symbol, value);

          // These ten names are also written to persistent Settings, and the two credentials are
          // stored shifted up.
          if (symbol.equals ("max:sound")
              || symbol.equals ("max:subscription")
              || symbol.equals ("max:saveUserInput")
              || symbol.equals ("max:skin")
              || symbol.equals ("max:defaultStorage")
              || symbol.equals ("max:sec:http")
              || symbol.equals ("max:sec:sms")
              || symbol.equals ("max:firstTime")
              || symbol.equals ("max:httpUser")
              || symbol.equals ("max:httpPassword"))
            {
              String storedValue = value;
              if (symbol.equals ("max:httpUser") 
                  || symbol.equals ("max:httpPassword"))
                storedValue = MaxSettings.shiftUp (value);
              Settings.setValue (symbol, storedValue);
            }
          // Follow-up actions: max:sound reloads the sound, the two security flags resume waiting
          // flows, and max:fileOverwrite, which is kept only in memory, wakes the downloader's
          // waiters.
          if (symbol.equals ("max:sound"))
            {
              Settings.loadSound ();
            }
          else if (symbol.equals ("max:sec:http")
              || symbol.equals ("max:sec:sms"))
            {
              // nothing more to do if the previous setting was "false"
              if (oldEntry != null && oldEntry.equals ("false"))
                  return ret;

              // Reached when the flag is set for the first time or changed from anything but
              // "false". The matching security screen is marked visited, and the game and the
              // waiting installer resume.
              if (symbol.equals ("max:sec:http"))
                MaxScreens.getInstance ().getSecInScreen ().visited = true;
              else
                MaxScreens.getInstance ().getSecSmsScreen ().visited = true;
              
              final MainCanvas game = Max.getGame ();
              game.enterScreen ();
              game.clearOverlay();
              Installer.getInstance ().wakeWaiter ();
            }
          else if (symbol.equals ("max:fileOverwrite"))
            MaxDownloader.getInstance ().notifyWaiters ();

          return ret;
        }

      // A null value removes a madl: entry; otherwise the previous value is returned, as with
      // max:.
      if (symbol.startsWith ("madl:"))
        {
          if (value == null)
            {
              madlValues.remove (symbol);
              return null;
            }
          return madlValues.put (symbol, value);
        }
      else if (MaxSettings.provider != null)
        return MaxSettings.provider.putValue (symbol, value, scriptSymbol, 
                                             msValue);

      return null;
    }
  
  /**
   * Offsets each character by a key that starts at -4 and rises by one per position, so "abc"
   * becomes "]_a". shiftDown applies the opposite offsets, and because char arithmetic wraps both
   * ways, shiftDown(shiftUp(s)) always gives back s.
   */
  public static final String shiftUp (final String plain)
    {
      final StringBuffer ret = new StringBuffer ();
      int key = -4;
      for (int i = 0; i < plain.length (); i++)
        {
          ret.append ((char)(plain.charAt (i) + key));
          key++;
        }
      
      return ret.toString ();
    }
    
  public static final String shiftDown (final String cipher)
    {
      final StringBuffer ret = new StringBuffer ();
      int key = -4;
      for (int i = 0; i < cipher.length (); i++)
        {
          ret.append ((char)(cipher.charAt (i) - key));
          key++;
        }
      
      return ret.toString ();
    }

  /**
   * Without a provider, no flag counts as set.
   */
  public static final boolean isFlagSet (final String flag)
    {
      if (MaxSettings.provider != null)
        return MaxSettings.provider.hasValue (flag);
          
      return false;
    }

  /**
   * Only exact "true" or "false" values are flipped; any other value, including null, is left
   * alone.
   */
  public static final void toggleBoolean (final String menuScript, final String varName,
      final boolean internalOnly)
    {         
      final String value = MaxSettings.resolveValue (varName, internalOnly);
      
      if ("false".equals (value))
        MaxSettings.setValue (menuScript, varName, "true", internalOnly);
      else if ("true".equals (value))
        MaxSettings.setValue (menuScript, varName, "false", internalOnly);
    }

  /**
   * True when a "$(" is followed later by a ")": "a$(x)" qualifies, "a)$(x" does not.
   */
  public static final boolean hasParameter(final String text)
    {     
      int begin = -1, end = -1;

      if (text != null 
          && (begin = text.indexOf("$(")) != -1 
          && (end = text.indexOf(")", begin + 1)) != -1)
        return true;
    
     return false;
    }
  
  
  /**
   *  Replaces every "$(key)" in the text with the value looked up for key;
   *  references without a value are left unchanged. If onlyMadlParams is set,
   *  only "$(madl:para-...)" references are expanded.
   *
   *  @return the text with the known parameters expanded
   */
  
  public static final String expandParameters (String text, 
                                         final boolean onlyMadlParams)
    {
      String prefix = "$(";
      
      // With onlyMadlParams, the longer prefix means other references are never even located, let
      // alone expanded.
      if (onlyMadlParams)
        prefix += "madl:para-";
      
      if (text == null)
        return text;
    
   int start = text.indexOf(prefix);
   int end = 0;
   
   while (start != -1 && 
          (end = text.indexOf(")", start + 1)) != -1)
    {
     int next = end;
            
     // start + 2 skips only "$(", so the key keeps any madl:para- prefix. This line needs provider
     // to be set, since provider.name is used as the form scheme.
     final String key = text.substring (start + 2, end); 
     String val = MaxSettings.lookupValue (provider.name, key, false);
            
     if(val != null)
       {
        // A platform variant of the key, when the provider offers one, replaces the looked-up
        // value.
        String variant = MaxSettings.lookupPlatform (key, val);
        if (variant != null)
          val = variant;
      
        text = text.substring(0, start) 
               + val
               + text.substring(end + 1);
            
        // The search resumes after the inserted value, so text inside a value is not expanded
        // again. When nothing was found, it resumes at the ")" and leaves the reference in place.
        // For "Hi $(n)!" with n = "Bo", the result is "Hi Bo!" and the next search starts at index
        // 5.
        next = start + val.length();
        }
      start = text.indexOf (prefix, next);
     }

   return text;
  }
}
