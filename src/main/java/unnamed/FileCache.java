package unnamed;

import com.siemens.ct.max.Max;
import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * This class defines the file-based Content Cache.
 * 
 */
public final class FileCache implements AttributeStore {

  /** The maximum size of the file cache */
  public static long maxCacheSize;
  // singleton
  private static FileCache instance;
  /** A Hashtable for entries (keys) */
  private Hashtable entries;
  /** A PropertyStore object to store information about the entries. */
  private PropertyStore cacheInfo;
  /** The canvas that shows the loading progress */
  private MainCanvas canvas = Max.getGame();
  private FormatTables formats = new FormatTables();
  /** The used size of the file cache */
  private long usedSize;

  /** Creates a new FileCache instance. */
  private FileCache() {
    // The directory and index must exist before the size is measured.
    init();
    updateUsedSize();
    String sizeStr = MaxSettings.getAppProperty("Max-Cache-Size");
    try {
      maxCacheSize = Integer.parseInt(sizeStr);
    } catch (Exception e) {
      // A missing or non-numeric property falls back to a limit of 300000.
      maxCacheSize = 300000;
    }
  }

  /**
   * Returns the singleton FileCache instance.
   * 
   * @return A reference to the FileCache instance
   */
  public static final FileCache getInstance() {
    if (instance == null) {
      instance = new FileCache();
    }

    return instance;
  }

  /**
   * Fetches the object from the cache.
   * 
   * @param key The key of the object
   * @return The cached object as an SkinProperties object.
   */
  public final SkinProperties fetch(String key) {
    String[] info;
    if ((info = (String[]) entries.get(key)) != null) {
      String filename = info[2];

      FileConnection conn = null;
      boolean exists = false;
      try {
        conn = (FileConnection) Connector.open(Settings.rootPath + "cache/"
                                               + filename);
        exists = conn.exists();
        conn.close();
      } catch (Exception e) {
        // If the file cannot be opened, the whole index is reconciled and the call returns null.
        purge();
      }

      if (conn != null 
          && exists) {

        // Show progress
        int pStart = canvas.getProgress();
        // Progress runs from its current value up to 74 in twentieths of the range; for example,
        // starting at 34 gives a step of 2.
        int pEnd = 74;
        int range = pEnd - pStart;
        int step = range / 20;
        canvas.showProgressRange(pStart, pEnd, step);

        try {
          byte[] data;
          if ((data = FileStore.readFile("cache/" + filename)) != null) {
            SkinProperties c = new SkinProperties();
            c.data = data;

            // Set mime type
            c.contentType = formats.getBinaryMimeType();

            c.name = key;

            // update last-access-time
            info[1] = new Long(System.currentTimeMillis()).toString();

            return c;
          } else {
            purge();
          }
        } catch (Exception e) {
          purge();
        }
      } else {
        purge();
      }
    } else {
      return null;
    }

    return null;
  }

  /**
   * Stores the object in the cache
   * 
   * @param c The cached object.
   * @throws CodedException If the content could not be written to the cache
   */
  public final void store(SkinProperties c) throws CodedException {
    String[] info;

    // A new entry gets its file name from the current time in milliseconds, counted on past the
    // names already in the cache.
    if ((info = (String[]) entries.get(c.name)) == null) {
      info = new String[3];
      long lastAccess = System.currentTimeMillis();
      while (FileStore.fileExists(Settings.rootPath + "cache/" + lastAccess)) lastAccess++;
      info[2] = Long.toString(lastAccess);
    }

    // Index 2 holds the file name, index 0 the expiry time and index 1 the last access time, all
    // as decimal strings; getAttribute and parseEntry keep this order joined by "|".
    String filename = info[2];

    info[0] = (new Long(c.expiryTime)).toString();
    info[1] = (new Long(System.currentTimeMillis())).toString();

    // Create the content
    try {
      byte[] data = c.data;

      // Write the file
      FileStore.writeFile("cache/" + filename, data, false);
      // The entry is registered only after the write returns, so a failed write leaves no index
      // entry pointing at a missing file.
      entries.put(c.name, info);
      // The path key shares the same info array, so updating the access time through one key
      // updates it for both.
      if (c.path != null)
        entries.put(c.path, info);

      // Update cache info
      flushInfo();
      updateUsedSize();

      // Size is measured from the directory after the write, so the new file itself counts toward
      // the limit and may be evicted with the rest.
      if (usedSize > maxCacheSize) {
        evict();
      }
    } catch (Exception e) {
      // On any failure the index is reconciled with the directory before the error is reported as
      // code 230.
      purge();
      throw new CodedException(230, e
        .getMessage());
    }
  }

  /**
   * Removes the object indicated by the key from the file cache.
   * 
   * @param key The key of the object
   * @return True if successful; otherwise false.
   */
  public final boolean remove(String key) {
    if (key == null)
      return false;

    String[] info;
    FileConnection conn;

    if ((info = (String[]) entries.get(key)) != null) {
      entries.remove(key);

      String filename = info[2];

      // check for other entries pointing to this file
      Enumeration keys = entries.keys();
      while (keys.hasMoreElements()) {
        String currkey = (String) keys.nextElement();
        if ((info = (String[]) entries.get(currkey))[2]
              .equals(filename)) {
          entries.remove(currkey);
        }
      }

      flushInfo();

      try {
        conn = (FileConnection) Connector.open(Settings.rootPath + "cache/"
                                               + filename);
        try {
          conn.delete();
        } finally {
          conn.close();
        }
        updateUsedSize();
      } catch (Exception e) {
        // The index entries are already gone and flushed at this point, so a failed delete leaves
        // an orphaned file for purge to remove.
        return false;
      }

      return true;
    } else {
      return false;
    }
  }

  /** Purges the cache directory by removing any "empty" entries. */
  private void purge() {
    // First drops keys whose file is missing or cannot be opened, then deletes files in the
    // directory that no key names.
    Enumeration keys = entries.keys();

    // Purge the entries if the file does not exist
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      String[] info;

      if ((info = (String[]) entries.get(key)) != null) {
        String filename = info[2];
        FileConnection conn;

        try {
          if (!(conn = (FileConnection) Connector.open(Settings.rootPath
                                                       + "cache/" + filename))
                  .exists()) {
            entries.remove(key);
          }
          conn.close();
        } catch (Exception e) {
          entries.remove(key);
        }
      } else {
        entries.remove(key);
      }
    }

    // Delete orphaned files
    try {
      // Opens the cache directory without its trailing slash in order to list its files.
      FileConnection conn = (FileConnection) Connector.open(Settings.rootPath
                                                            + "cache/"
                                                            .substring(
                                                             0,
                                                             "cache/"
                                                             .length() - 1));

      Enumeration dataFiles = conn.list();

      if (dataFiles != null) {
        while (dataFiles.hasMoreElements()) {
          String filename = (String) dataFiles.nextElement();
          // The info file lives in the same directory and is never treated as an orphan.
          if (!filename.equals("cache-info")) {
            Enumeration entryKeys = entries.keys();

            boolean found = false;
            while (entryKeys.hasMoreElements()) {
              String key = (String) entryKeys.nextElement();
              String[] info;
              if ((info = (String[]) entries.get(key)) != null) {
                if (filename.equals(info[2])) {
                  found = true;
                }
              }
            }

            if (!found) {
              FileConnection c = (FileConnection) Connector
                .open(Settings.rootPath + "cache/" + filename);
              c.delete();
              c.close();
            }
          }
        }
      }
      conn.close();
    } catch (IOException e) {}

    flushInfo();
  }

  /**
   * Cleans the cache directory checking for expired entries and unused
   * entries.
   */
  private void evict() {
    // Purge runs first so that dangling entries do not count toward expiry or age decisions.
    purge();

    if (usedSize > maxCacheSize) {
      // Expired data
      Enumeration keys = this.entries.keys();

      long currentTime = System.currentTimeMillis();

      // delete expired entries
      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        String[] info;
        if ((info = (String[]) this.entries.get(key)) != null) {
          try {
            long expiryTime = Long.parseLong(info[0]);

            // Expired entries are removed first, stopping as soon as the size falls below the
            // limit.
            if (expiryTime < currentTime) {
              this.remove(key);
              updateUsedSize();

              // End if we are now below the max.
              if (usedSize < maxCacheSize) {
                return;
              }
            }
          } catch (NumberFormatException e) {
            // Delete if content seems corrupted
            this.remove(key);
          }
        } else {
          // Delete if content seems corrupted
          this.entries.remove(key);
        }
      }

      // Loop and remove the least recently accessed entries until
      // we are below the limit.
      String oldestKey = null;
      // The first entry seen is a candidate whatever its access time, so one is always found.
      long timeAtLastAccess = currentTime;

      while (usedSize > maxCacheSize) {
        String[] info;
        keys = this.entries.keys();
        timeAtLastAccess = currentTime;
        oldestKey = null;

        // Stops when no entries remain, since the loop could not free any more space.
        if ((keys == null)
            || (this.entries.size() == 0))
          break;

        while (keys.hasMoreElements()) {
          String key = (String) keys.nextElement();

          if ((info = (String[]) this.entries.get(key)) != null) {
            try {
              long lastAccess = Long.parseLong(info[1]);

              if (oldestKey == null || lastAccess < timeAtLastAccess) {
                timeAtLastAccess = lastAccess;
                oldestKey = key;
              }
            } catch (NumberFormatException e) {
              // An entry with an unreadable access time is deleted instead of being ranked.
              this.remove(key);
            }
          } else {
            this.entries.remove(key);
          }
        }

        // Remove the oldest entry
        this.remove(oldestKey);
      }
    }

    flushInfo();
  }

  /** Clears the file cache by deleting all entries. */
  public final void clear() {
    // Clear the entries
    entries = new Hashtable();

    // Remove the files
    try {
      FileConnection conn = (FileConnection) Connector.open(Settings.rootPath
                                                            + "cache/"
                                                            .substring(
                                                             0,
                                                             "cache/"
                                                             .length() - 1));

      Enumeration dataFiles = conn.list();

      if (dataFiles != null) {
        while (dataFiles.hasMoreElements()) {
          String filename = (String) dataFiles.nextElement();
          FileConnection fileConnection = (FileConnection) Connector
            .open(Settings.rootPath + "cache/" + filename);
          fileConnection.delete();
        }
      }
    } catch (Exception e) {}

    // The emptied index is written out so the info file matches the empty directory.
    flushInfo();

    // Clear other caches
    CacheManager.getInstance().clearCurrent();
  }

  /* Updates the cache info store */
  public final void flushInfo() {
    cacheInfo.save();
  }

  /* Initalizes the cache and info file */
  private void init() {

    // Check that the cache directory exists
    try {
      FileConnection cacheDir = (FileConnection) Connector.open(Settings.rootPath
                                                                + "cache/");
      try {
        if (!cacheDir.exists()) {
          cacheDir.mkdir();
        }
      } finally {
        cacheDir.close();
      }
    } catch (Exception e) {}

    if (cacheInfo == null) {
      // The store reads and writes entries through this object's getAttribute and setAttribute,
      // using "|" as the separator.
      cacheInfo = new PropertyStore("cache/cache-info", "|", this);
    }

    if (entries == null) {
      entries = new Hashtable();
    }

    // Loading calls setAttribute for each stored line, which fills entries, so entries must exist
    // first.
    cacheInfo.load();
  }

  /* Updates the value of usedSize. */
  private void updateUsedSize() {
    // If measuring fails, the used size is left at zero rather than keeping the old value.
    usedSize = 0;

    try {
      FileConnection fileDir = (FileConnection) Connector.open(Settings.rootPath
                                                               + "cache/");
      usedSize = fileDir.directorySize(true);
      fileDir.close();
    } catch (Exception e) {
      /* If directorySize fails, forget about this update */
    }
  }

  /**
   * Sets the specified attribute to the specified value. The value is
   * parsed with parseEntry; if it cannot be parsed, the entry is removed.
   * 
   * @param name The attribute name
   * @param object The content or attribute value
   */
  public final void setAttribute(String name, Object object) {
    String str = (String) object;
    String info[];

    // A line that does not parse is removed instead of stored.
    if ((info = parseEntry(str)) != null)

      this.entries.put(name, info);

    else
      remove(name);
  }

  /**
   * Return an enumeration of the attribute names of this store.
   * 
   * @return An enumeration of the attribute names
   */
  public final Enumeration attributeNames() {
    return entries.keys();
  }

  /**
   * Returns the attribute with the specified name.
   * 
   * @param attribute The name of the attribute
   * @return the value of the attribute or null
   */
  public final String getAttribute(String attribute) {
    String info[];

    if ((info = (String[]) entries.get(attribute)) != null) {
      StringBuffer value = new StringBuffer();
      value.append(info[0]);
      value.append("|");
      value.append(info[1]);
      value.append("|");
      value.append(info[2]);

      return value.toString();
    } else {
      return null;
    }
  }

  /* Parses an entry in the file cache. */
  private String[] parseEntry(String entry) {

    String inf[] = null;
    String info[] = null;
    int s = 0;
    int i = 0;

    if (entry != null) {
      info = new String[3];

      // Check the first pipe character
      if ((i = entry.indexOf("|")) > 0) {
        info[0] = entry.substring(0, i);
        s = i + 1;

        // Check the second pipe character
        if ((i = entry.indexOf("|", s)) > 0) {
          info[1] = entry.substring(s, i);
          i++;
          info[2] = entry.substring(i);
          inf = info;
        } else {
          return null;
        }
      } else {
        return null;
      }
    } else {
      return null;
    }

    return inf;
  }

}
