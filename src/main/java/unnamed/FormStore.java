package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;

/**
 * a form handler handles the user input to forms which it stores to a file and
 * is able to pre-fill the forms with if needed.
 */
public final class FormStore implements AttributeStore {
	
	/** the prefix (title) of the forms file */
	private static final String FILE_PREFIX = "user-input";
	
	/** delimiter between the key and the value */
	private static final String KEY_VALUE_SEPARATOR = "\u00b0";
	
	/** delimiter between single form entries */
	private static final String ENTRY_SEPARATOR = "~";
	
	/** delimiter between the date part and the actual content of a stored entry */
	private static final String VALUE_SEPARATOR = "|";
	
	/**
	 * the maximum size of the form file (so we don't fill the whole memory)
	 */
	public static long maxSize = 10000;
	
	/** singleton instance */
	private static FormStore instance;
	
	/**
	 * a hashtable with the form groups, keyed by group name; each value is a
	 * <code>String[2]</code> holding the timestamp and the entry string of the
	 * form <code>key°value~key°value~ ...~key°value</code>
	 */
	private Hashtable groups;
	
	/** the persistent store for the form entries */
	private PropertyStore store;
	
	/**
	 * private constructor to prevent the instantiation of FormHandler outside
	 * the class.
	 */
	private FormStore() {
		// The constructor reads the whole form file, so the first getInstance call pays for the
		// load.
		init();
	}
	
	/** get the singleton instance of the form handler */
	public static final FormStore getInstance() {
		if (instance == null) {
			instance = new FormStore();
		}
		return instance;
	}
	
	/**
	 * put a form value into the form file and save the form file afterwards <br>
	 * the entry is only saved if max:saveUserInput is set to "true"
	 * 
	 * @param groupName
	 *            the name of the group to save the entry in
	 * @param key
	 *            the form key name to be saved
	 * @param value
	 *            the value of the form element
	 * @throws CodedException 
	 */
	public final void putEntry(String groupName, final String key,
			final String value) throws CodedException {
		// When max:saveUserInput is anything other than "true", the call does nothing, not even
		// saving the file.
		boolean saveEntries = "true".equals(MaxSettings.resolveValue("max:saveUserInput", false));
		if (saveEntries) {
			Hashtable forms = loadGroup(groupName);
			if (forms != null) {
				if (forms.containsKey(key)) {
					forms.remove(key);
				}
			} else {
				// A group is created even when key or value is null, in which case the
				// group is saved without the new entry.
				forms = new Hashtable();
			}
			// add the new entry to the entry hash table
			if (key != null && value != null) {
				// Values are stored shifted up and decoded again with shiftDown in getEntry.
				forms.put(key, MaxSettings.shiftUp(value));
			}
			// replace the string of the record and save it
			saveGroup(groupName, forms);
		}
	}
	
	/**
	 * get an entry from the form handler.<br>
	 * 
	 * @param groupName the name (key) of the group to search in for the given key
	 * @param key
	 *            the key of the form element to searched for
	 * @return the value of the form entry requested
	 */
	public final String getEntry(String groupName, String key) {
		Hashtable forms;
		if ((forms = loadGroup(groupName)) != null) {
			if (forms.containsKey(key)) {
				String value;
				if ((value = (String) forms.get(key)) != null) {
					// decode the stored value
					value = MaxSettings.shiftDown(value);
				}
				return value;
			}
			return null;
		}
		return null;
	}
	
	private Hashtable loadGroup(String groupName) {
		String[] group;
		// group[1] holds the entry string and group[0] the timestamp, as set in saveGroup and
		// parseRecord.
		if ((group = (String[]) groups.get(groupName)) != null) {
			Hashtable forms;
			forms = parseEntries(group[1]);
			return forms;
		}
		return null;
	}
	
	private void saveGroup(String groupName, Hashtable forms) throws CodedException {
		// first check if the file store is still within the size limits.
		if (store.getSize() > maxSize) {
			// if not, delete the oldest form-types from the file store
			evictOldest();
		}
		String[] group;
		// A new group gets a fresh String[2]; both branches then overwrite the timestamp with the
		// current time.
		if ((group = (String[]) groups.get(groupName)) == null) {
			// if no group exists, remember the time when it was created
			group = new String[2];
			group[0] = new Long(System.currentTimeMillis()).toString();
		}
		// update the group's time and contents
		group[0] = new Long(System.currentTimeMillis()).toString();
		group[1] = buildEntryString(forms);
		// replace the group in the groups store
		groups.put(groupName, group);
		// Every group write rewrites the entire store.
		save();
	}
	
	/**
	 * remove one group in the store
	 * @param groupName the name of the group to be removed (might be null)
	 * @return true if the group existed and could be removed, false if not
	 */
	public final boolean removeGroup(String groupName) {
		String[] group;
		// removeGroup changes memory only; callers must call save to persist the removal.
		if (groupName != null && (group = (String[]) groups.get(groupName)) != null) {
			groups.remove(groupName);
			return true;
		}
		return false;
	}
	
	/**
	 * walk through all forms three times and each time remove the group with
	 * the oldest timestamp
	 */
	private void evictOldest() {
		Enumeration enu = groups.keys();
		
		final long now = System.currentTimeMillis();
		
		// Each round removes at most the one group with the oldest timestamp, so at most three
		// groups go per call.
		for (int round = 0; round < 3; ++round) {
			enu = groups.keys();
			// The search starts at the current time, so groups stamped at or after now are never
			// picked as oldest.
			long oldest = now;
			String oldestKey = null;
			if (enu == null || this.groups.size() == 0) {
				break;
			}
			while (enu.hasMoreElements()) {
				String key = (String) enu.nextElement();
				String[] group;
				if ((group = (String[]) this.groups.get(key)) == null) {
					// invalid group => remove it
					this.groups.remove(key);
					continue;
				}
				try {
					long time;
					if ((time = Long.parseLong(group[0])) < oldest) {
						oldest = time;
						oldestKey = key;
					}
				} catch (NumberFormatException e) {
					// remove the offending record
					removeGroup(key);
				}
			}
			// oldestKey stays null when no group qualifies, and removeGroup returns false in that
			// case.
			removeGroup(oldestKey);
		}
		// persist the reduced store
		save();
	}
	
	public final void clear() {
		groups = new Hashtable();
		save();
	}
	
	public final void save() {
		store.save();
	}
	
	/**
	 * initialize the file store for forms<br>
	 * this method creates the path where the file resides in case the folder does not exist
	 * and the forms hash table
	 */
	private void init() {
		// check if the file folder exists
		try {
			FileConnection fc = (FileConnection) Connector.open(Settings.rootPath);
			// Any failure while creating the folder is ignored, so loading still runs against the
			// store.
			try {
				if (!fc.exists()) {
					fc.mkdir();
				}
			} finally {
				fc.close();
			}
		} catch (Exception e) {
		}
		if (store == null) {
			// The store calls setAttribute back once for each record it reads, so groups must
			// exist before load.
			store = new PropertyStore(FILE_PREFIX, VALUE_SEPARATOR, this);
		}
		if (groups == null) {
			// create hash table if neccessary
			groups = new Hashtable();
		}
		// load all forms from the file 
		store.load();
	}
	
	/**
	 * Stores the given value under the given groupName.
	 * @param key the group name
	 * @param value In this case, the value will always be a string of the following form:
	 * <code>timestamp|key°value~key°value~[...]key°value</code>
	 */
	public final void setAttribute(final String key, final Object value) {
		String[] group;
		// Records without a timestamp, or with an empty one, yield null and remove any existing
		// group with that name.
		if ((group = parseRecord((String) value)) != null) {
			// add the group to the groups store
			groups.put(key, group);
		} else {
			// cannot store empty group => remove old group
			removeGroup(key);
		}
	}
	
	/**
	 * returns the attribute names of all stored groups
	 */
	public final Enumeration attributeNames() {
		return groups.keys();
	}
	
	/** get the ascii version of the object as string of the form
	 * <code>timestamp|key°value~key°value~[...]key°value</code>
	 */
	public final String getAttribute(final String name) {
		String[] group;
		if ((group = (String[]) groups.get(name)) != null) {
			// convert the group to a record string
			StringBuffer buffer = new StringBuffer();
			buffer.append(group[0]);
			buffer.append(VALUE_SEPARATOR);
			buffer.append(group[1]);
			return buffer.toString();
		}
		return null;
	}
	
	/** parse the contents of a record in the persistent store
	 * with the form
	 * timestamp|key°value~key°value~[...]key°value
	 */
	private String[] parseRecord(String input) {
		if (input == null) {
			return null;
		}
		String[] group = new String[2];
		int splitPos;
		// add timestamp
		if ((splitPos = input.indexOf(VALUE_SEPARATOR)) > 0) {
			// remember the timestamp
			group[0] = input.substring(0, splitPos);
			// remember the entries
			group[1] = input.substring(splitPos + 1);
			return group;
		}
		return null;
	}
	
	/**
	 * parse a string with forms and import them with key and value into the
	 * data table.
	 * 
	 * @param string
	 *            formatted string with entries following the pattern
	 *            <code>key°value~key°value~ ...~key°value</code>
	 */
	private Hashtable parseEntries(String string) {
		//#debug
		Log.log("FormHandler", "parseEntries", "--- parsing string '" + string + "'");
		final Hashtable formEntries = new Hashtable();
		// Strings shorter than two characters yield an empty table; the smallest valid entry is
		// "k°".
		if (string != null && string.length() > 1) {
			int index = 0;
			int start = index;
			// search for the first occurence from the old index
			index = string.indexOf(ENTRY_SEPARATOR, start);
			// as long as there is something found ...
			while (index > -1) {
				// cut the record between the old and the new index
				final String entry = string.substring(start, index);
				// search for the key/value delimiter
				int position;
				if ((position = entry.indexOf(KEY_VALUE_SEPARATOR)) > -1) {
					String key = entry.substring(0, position);
					String value = entry.substring(position + 1);
					// An empty key is dropped, and for a duplicate key the first occurrence wins.
					if (key.length() <= 0 || formEntries.containsKey(key)) {
						//#debug
						Log.logError("FormHandler", "parseEntries", "key or value empty of key already in table");
					} else {
						formEntries.put(key, value);
						//#debug
						Log.log("FormHandler", "parseEntries", "found key '" + key + "' and value '" + value + "'");
					}
				} else {
					//#debug
					Log.logError("FormHandler", "parseEntries", "could not find separator in '" + entry + "'");
				}
				// Parsing resumes after the separator; "a°1~b°2" produces two entries, the second
				// of them from the trailing part below.
				start = index + 1;
				index = string.indexOf(ENTRY_SEPARATOR, start);
			}
			// take the last element in the string
			final String entry = string.substring(start);
			// search for the key/value delimiter
			int position;
			if ((position = entry.indexOf(KEY_VALUE_SEPARATOR)) > -1) {
				String key = entry.substring(0, position);
				String value = entry.substring(position + 1);
				if (key.length() <= 0 || formEntries.containsKey(key)) {
					//#debug
					Log.logError("FormHandler", "parseEntries", "key or value empty of key already in table");
				} else {
					formEntries.put(key, value);
					//#debug
					Log.log("FormHandler", "parseEntries", "found key '" + key + "' and value '" + value + "'");
				}
			} else {
				//#debug
				Log.logError("FormHandler", "parseEntries", "could not find separator in '" + entry + "'");
			}
		}
		return formEntries;
	}
	
	/**
	 * parse a hash table of form entries and build a string as needed by the
	 * persistent store<br>
	 * each form entry has the form <code>key°value~</code>
	 * 
	 * @param formEntries
	 *            the formEntries hash table to be parsed
	 */
	private String buildEntryString(Hashtable formEntries) {
		//#debug
		Log.log("FormHandler", "generateFormEntryString", "--- generating string");
		StringBuffer formEntryString = new StringBuffer();
		boolean first = true;
		// walk through the hash table and generate string
		if (formEntries != null) {
			Enumeration enu = formEntries.keys();
			while (enu.hasMoreElements()) {
				String key = (String) enu.nextElement();
				String value = (String) formEntries.get(key);
				// Null values and null or empty keys are skipped, so they are lost on the next
				// save.
				if (key == null || key.length() <= 0 || value == null) {
					//#debug
					Log.logError("FormHandler", "generateFormEntryString", "key or value null or empty key");
				} else {
					//#debug
					Log.log("FormHandler", "generateFormEntryString", "adding key '" + key + "' and value '" + value + "'");
					// Separators go only between entries, so the output has no trailing "~".
					if (!first) {
						formEntryString.append(ENTRY_SEPARATOR);
					}
					formEntryString.append(key);
					formEntryString.append(KEY_VALUE_SEPARATOR);
					formEntryString.append(value);
					first = false;
				}
			}
		}
		//#debug
		Log.log("FormHandler", "generateFormEntryString", "generated string '" + formEntryString.toString() + "'");
		return formEntryString.toString();
	}
}
