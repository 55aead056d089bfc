/*
 * Keeps a process-wide registry of named loggers whose dotted names form a tree under an
 * empty-named root, which starts at WARNING. getLogger creates loggers on demand. isLoggable walks
 * up the parent chain to the first logger with a level, and a per-source entry in levelOverrides
 * can decide instead. log formats a line and prints it, buffers it, or both, and flushToFile
 * writes the buffer to a fixed file. Parents are resolved lazily: getParent searches the registry
 * again whenever the registry's size has changed since setParent last ran.
 */
package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * Hierarchical logging facility.
 */
public final class HierarchicalLogger
{
  /**
   * Maps full dotted names to loggers; the static block stores the root under the empty string.
   */
  private static Hashtable loggers = new Hashtable();
  /**
   * Maps source names to levels; a match decides isLoggable in place of the logger's own level,
   * even when that level is OFF.
   */
  private static Hashtable levelOverrides;
  private static boolean printEnabled;
  private static boolean bufferEnabled;
  /**
   * With flushOnWrite, each log call empties the buffer before adding its line and then appends
   * just that line to the file.
   */
  private static boolean flushOnWrite;
  private static boolean threadNamesEnabled;
  private static boolean timestampsEnabled = true;
  
  private static HierarchicalLogger ROOT = new HierarchicalLogger ("");

  private String name;
  private HierarchicalLogger parent;
  /**
   * Registry size when the parent was last set; getParent compares it with the current size to
   * notice newly added loggers that may be a nearer ancestor.
   */
  private int lastChildCount;
  private Vector buffer = new Vector ();
  /**
   * Timestamps in log lines are milliseconds since this logger was created, not since the
   * application started.
   */
  private long startTime;

  /**
   * A null level means the logger inherits from the nearest ancestor that has one.
   */
  public LogLevel level;
  
  private HierarchicalLogger (final String name)
    {
      this.name = name;
      this.startTime = System.currentTimeMillis ();
    }

  /**
   * Runs after ROOT has been constructed, because static initializers run in textual order, so
   * ROOT exists here and a chain that reaches it finds a level.
   */
  static
    {
      loggers.put ("", HierarchicalLogger.ROOT);
      HierarchicalLogger.ROOT.setParent (null);
      HierarchicalLogger.ROOT.level = LogLevel.WARNING;
    }
  
  /**
   * Drops the last dotted segment until a registered name is found. For "a.b.c" it tries "a.b",
   * then "a", and returns ROOT once no dot is left. The root's empty name gives null.
   */
  private HierarchicalLogger findAncestor (String curName)
    {            
      if (curName == null || curName.length () == 0)
        return (null);

      synchronized (HierarchicalLogger.loggers)
        {
          for (;;)
            {
              final int position = curName.lastIndexOf ('.');
              if (position < 0)
                return HierarchicalLogger.ROOT;

              final String loggerName = curName.substring (0, position);
              
              final HierarchicalLogger ret = (HierarchicalLogger)HierarchicalLogger.loggers.get (loggerName);
              if (ret != null)
                return ret;            

              curName = loggerName;
            }
        }
    }

  /**
   * Info messages are logged at FINE and errors at SEVERE.
   */
  public final void logInfo (final String src, final String event, 
                             final String message)
    {
      log (LogLevel.FINE, src, event, message);
    }
  
  public final void logError (final String src, final String event, 
                              final String message)
    {
      log (LogLevel.SEVERE, src, event, message);
    }

  /**
   * Returns the single instance for a name. A new logger starts without a parent, and its first
   * getParent call finds one because lastChildCount starts at 0 while the registry is never empty.
   */
  public static final synchronized HierarchicalLogger getLogger (
      final String name)
    {
      HierarchicalLogger ret = (HierarchicalLogger)loggers.get (name);
    
      if (ret == null)
        {
          ret = new HierarchicalLogger (name);
          loggers.put (name, ret);
        }

      return ret;
    }

  public final HierarchicalLogger getParent ()
    {
      // A different registry size means a logger was added that could now be closer in the name
      // tree, so the ancestor search runs again.
      if (HierarchicalLogger.loggers.size () != this.lastChildCount)
        this.setParent (this.findAncestor (this.name));
      
      return this.parent;
    }

  /**
   * Decides at the first logger, walking toward the root, whose level is set. A null testLevel, or
   * a chain with no level set, logs nothing.
   */
  public final boolean isLoggable (final LogLevel testLevel, final String srcName)
    {
      if (testLevel == null)
        return false;
      
      HierarchicalLogger current = this;
      while (current != null)
        {
          final LogLevel curLevel = current.level;
      
          if (curLevel != null)
            {
              if (HierarchicalLogger.levelOverrides != null)
                {
                  final LogLevel override = (LogLevel)HierarchicalLogger.levelOverrides.get (srcName);
                  // The override is only consulted once a set level has been found, and then it
                  // replaces that level outright.
                  if (override != null)
                    {
                      if (testLevel.value >= override.value)
                        return true;
                      else
                        return false;
                    }
                }
              
              if (curLevel == LogLevel.OFF)
                return false;
              if (testLevel.value >= curLevel.value)
                return true;
              return false;
            }
          current = current.getParent ();
        }
      
      return false;
    }

  public final void log (LogLevel logLevel, final String srcName, 
                         final String event, final String message)
    {
      // A null level is treated as FINE.
      if (logLevel == null)
        logLevel = LogLevel.FINE;

      if (!isLoggable (logLevel, srcName))
        return;
        
      final long fromStart = System.currentTimeMillis () - this.startTime;
        
      // Prefixes are added outward, giving elapsed time, level, the optional bracketed thread
      // name, and then source.event: message.
      String logString = srcName + "." + event + ": " + message;

      if (HierarchicalLogger.threadNamesEnabled)
        logString = "[" + Thread.currentThread ().getName () + "] " + logString;
      
      logString = logLevel + " " + logString;

      if (HierarchicalLogger.timestampsEnabled)
          logString = fromStart + " " + logString;

      if (HierarchicalLogger.printEnabled)
        {
          if (logLevel == LogLevel.SEVERE)
            System.err.println (logString);
          else
            System.out.println (logString);
        }

      if (HierarchicalLogger.bufferEnabled)
        {
          if (HierarchicalLogger.flushOnWrite)
            this.buffer.removeAllElements ();

          // CRLF line endings are added only to buffered lines, which go to the file.
          logString = (logString + "\r\n");
          this.buffer.addElement (logString);

          if (HierarchicalLogger.flushOnWrite)
              flushToFile (true);
        }
    }

  /**
   * Writes every buffered line to the file without clearing the buffer. With append false, an
   * existing file is deleted and recreated first. Errors are printed to standard output rather
   * than thrown.
   */
  public final void flushToFile (final boolean append)
    {
      FileConnection con = null;
      OutputStream stream = null;
      
      try
        {
          con = (FileConnection)Connector.open ("file:///0:/max-log.txt");
          if (!append && con.exists ()) 
            con.delete(); 
          if (!con.exists ()) 
            con.create();

          // Opening the stream at the file's current size places new lines after the existing
          // content.
          stream = con.openOutputStream (con.fileSize ());
          for (int i = 0; i < this.buffer.size (); i++)
            stream.write (((String)this.buffer.elementAt (i)).getBytes ());
        }
      catch (final Exception exception)
        {
          System.out.println ("Error dumping log file: " + exception);
        }
      finally
        {
          // The stream and the connection are closed in separate try blocks, so a failure closing
          // one still lets the other close.
          try
            {
              if (stream != null)
                stream.close ();
            }
          catch (final IOException exception)
            {
              System.out.println ("Error closing log file: " + exception);
            }

          try
            {
              if (con != null)
                con.close();
            }
          catch (final IOException exception)
            {
              System.out.println ("Error closing log file: " + exception);
            }
        }
    }

  /**
   * Recording the registry size here marks the parent as current until another logger is
   * registered.
   */
  public final void setParent (final HierarchicalLogger parent)
    {
      this.parent = parent;
      this.lastChildCount = HierarchicalLogger.loggers.size ();
    }
}
