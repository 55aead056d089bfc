/*
 * Appends a ContentKey built from a tag and description as one line to the file named by the
 * TEST-File setting, but only while level is 1 and logging is enabled.
 */
package unnamed;

public final class TestLog {
  final public static String fileName = Settings.getProperty("TEST-File");

  static {
    Settings.getProperty("TEST-File-List");
    Settings.getProperty("TEST-Preparation-File");
    Settings.getIntProperty("TEST-Time-Step");
  }

  private static int level = 0;
  private static LogFile writer;
  private static boolean enabled = false;

  public static final void log(String tag, String desc) {
    ContentKey key = new ContentKey(tag, desc);

    if ((level == 1) 
        && (enabled)) {
      // The writer is created on the first logged line and reused after that.
      if (writer == null) {
        writer = new LogFile(fileName);
      }
      writer.writeLine(key.toString());
    }

    return;
  }

}
