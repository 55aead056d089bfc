package unnamed;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * stores the last 10 downloads into a file and lists their names on a
 * page
 */
public final class DownloadHistory implements AttributeStore {
	
	/** the singleton instance */
	private static DownloadHistory instance = null;
	/** the persistent store for the entries (URL|DATE|NOTE) */
	private PropertyStore store;
	/** the names (filenames) of the stored downloads */
	private Vector names;
	/** the properties of the entries as hashtable with Entry objects */
	private Hashtable entries;
	/** indicator to tell if the downloads have changed */
	public boolean changed;
	
	/**
	 * load the stored downloads and save them back
	 */
	private DownloadHistory() {
		// Loading drops entries whose file is missing, and saving right away writes that pruned
		// list back.
		load();
		store.save();
	}
	
	/** get the singleton instance of the download history */
	public static final DownloadHistory getInstance() {
		if (instance == null) {
			instance = new DownloadHistory();
		}
		return instance;
	}
	
	/** are there any downloads in the store? */
	public final boolean isEmpty() {
		// This reads the static instance rather than this, which is the same object once
		// getInstance has run.
		if (instance.names.size() == 0) {
			return true;
		}
		return false;
	}
	
	/** set the values for an entry name */
	public final void setAttribute(final String name, final Object value) {
		Entry entry;
		// Stored entries are appended in file order, whereas new downloads are inserted at the
		// front.
		if ((entry = parseEntry(name, (String) value)) != null) {
			names.addElement(name);
			entries.put(name, entry);
		}
	}
	
	/** get the string representation of an entry with the given name */
	public final String getAttribute(String name) {
		Entry entry;
		if ((entry = (Entry) entries.get(name)) != null) {
			StringBuffer attribute = new StringBuffer();
			attribute.append(entry.file);
			attribute.append("|");
			attribute.append(entry.type);
			attribute.append("|");
			attribute.append(entry.note);
			return attribute.toString();
		}
		return null;
	}
	
	/**
	 * returns an enumeration of the names (filenames) of the stored downloads
	 */
	public final Enumeration attributeNames() {
		return names.elements();
	}
	
	
	/**
	 * Populates a given page with the appropriate menu items to represent the 
	 * names of the stored downloads
	 */
	public final void populateList(Page page) {
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.elementAt(i);
			// Each name is appended to the "dl-view&" target unescaped, so a name containing '&'
			// changes the target.
			page.addItem(new MenuItem((byte) 2, name,
					MaxScreens.localTarget("dl-view&" + name)));
		}
	}
	
	/** record the given download */
	public final void recordDownload(final String filename, final String type, final String note) {
		// in case of downloads to cache, do not save the download
		if (filename.charAt(8) == '2') {
			return;
		}
		// if the file doesn't exist, don't remember the download either
		if (!FileStore.fileExists(filename)) {
			return;
		}
		// first check if 10 downloads are already stored.
		// remove the last
		while (names.size() > 9) {
			// remove the last name and entry, make room for the new entry
			String last = (String) names.lastElement();
			names.removeElement(last);
			entries.remove(last);
		}
		// The entry keeps the saved file, its content type and the note (the application name).
		Entry entry = new Entry();
		entry.file = filename;
		entry.type = type;
		entry.note = note;
		// now, retrieve the timestamp:
		Calendar c = Calendar.getInstance();
		String time = formatTimestamp(c);
		
		String name;
		// extract filename
		if (Settings.isRtl()) {
			name = time + " " + filename.substring(filename.lastIndexOf('/') + 1);
		} else {
			name = filename.substring(filename.lastIndexOf('/') + 1) + " " + time;
		}
		names.insertElementAt(name, 0);
		entries.put(name, entry);
		store.save();
		changed = true;
	}
	
	/** format a timestamp ((M/D, H:MM:SS)) */
	public static final String formatTimestamp(Calendar calendar) {
		// time: minutes and seconds should always have 2 digits
		String minutes, seconds, time;
		minutes = Integer.toString(calendar.get(Calendar.MINUTE));
		if (minutes.length() == 1) {
			minutes = "0" + minutes;
		}
		seconds = Integer.toString(calendar.get(Calendar.SECOND));
		if (seconds.length() == 1) {
			seconds = "0" + seconds;
		}
		// Month is zero-based, hence the +1; the hour is not padded, so 9:05:02 prints as
		// "9:05:02".
		time = "(" + (calendar.get(Calendar.MONTH) + 1) + "/"
				+ calendar.get(Calendar.DATE)
				+ ", " + calendar.get(Calendar.HOUR_OF_DAY) + ":"
				+ minutes + ":"
				+ seconds + ")";
		return time;
	}
	
	/** retrieve the saved file for the given name */
	public final String getFile(String key) {
		Entry entry;
		if ((entry = (Entry) entries.get(key)) != null) {
			return entry.file;
		}
		return null;
	}
	
	/** retrieve the content type of the download for the given name */
	public final String getType(String key) {
		Entry entry;
		if ((entry = (Entry) entries.get(key)) != null) {
			return entry.type;
		}
		return null;
	}
	
	/** retrieve the additional note text for the given filename */
	public final String getNote(String key) {
		Entry entry;
		if ((entry = (Entry) entries.get(key)) != null) {
			return entry.note;
		}
		return null;
	}
	
	/** load the stored download entries */
	private void load() {
		if (store == null) {
			store = new PropertyStore("downloads", "|", this);
		}
		names = new Vector();
		entries = new Hashtable();
		store.load();
	}
	
	/**
	 * returns the parsed entry, or null if the string could not be parsed or
	 * the file does not exist
	 */
	private Entry parseEntry(String name, final String string) {
		if (string == null) {
			return null;
		}
		int splitPos1, splitPos2;
		Entry entry = new Entry();
		if ((splitPos1 = string.indexOf("|")) > 0) {
			// remember the saved file
			entry.file = string.substring(0, splitPos1);
			// remember the content type
			splitPos2 = splitPos1 + 1
					+ string.substring(splitPos1 + 1).indexOf("|");
			entry.type = string.substring(splitPos1 + 1, splitPos2);
			// remember note
			entry.note = string.substring(splitPos2 + 1);
		} else {
			return null;
		}
		// check if the file exists before adding is to the entry
		if (!FileStore.fileExists(entry.file)) {
			return null;
		}
		return entry;
	}
	
	/**
	 * restore factory settings for downloads
	 */
	public final void reset() {
		// Saving empty collections wipes the stored history.
		names = new Vector();
		entries = new Hashtable();
		store.save();
		changed = true;
	}
	
	/** the entry class to store the saved file, its content type and a note together */
	private static class Entry {
		public String file;
		public String type;
		public String note = "";
	}
}
