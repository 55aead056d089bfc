/*
 * Keeps one shared list of message Records, loads and saves it through a PropertyStore named
 * "messages" for which it is itself the AttributeStore, and builds three Pages from it: a list,
 * one message and a delete confirmation. resolveScreen takes a view string "path&id" and
 * dispatches on the path's ending; the menu items it builds point back into it through
 * MaxScreens.localTarget in the same format. Reading a message marks it read and saves; adding or
 * deleting saves through refreshInstance. parseMessage turns a header plus ';'-separated fields
 * into a Record.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public final class MessageManager implements AttributeStore {
	/**
	 * True when at least one record has status 1. addMessage sets it, updateNewFlag recomputes it,
	 * and delete-all clears it.
	 */
	public boolean hasNew;
	private Page listScreen;
	private Page messageScreen;
	private Page deleteScreen;
	/**
	 * addMessage inserts at index 0, so newest first; setAttribute appends records that are not
	 * unread.
	 */
	private Vector messages = new Vector();
	private Record currentMessage;
	private String selectedId;
	private String currentKey;
	private PropertyStore store;
	private static MessageManager instance;

	/**
	 * Loads the store before building the pages; all three pages share scene 320. If the load
	 * calls setAttribute, refreshInstance still finds instance null, because it is assigned only
	 * after this constructor returns, so nothing is saved mid-load.
	 */
	private MessageManager() {
		this.initStore();
		SkinProperties navigator = MaxScreens.getNavigator();
		this.listScreen = new Page("list", Settings.getLanguageString(67), navigator);
		this.listScreen.sceneId = 320;
		this.messageScreen = new Page("message", Settings.getLanguageString(66), navigator);
		this.messageScreen.sceneId = 320;
		this.deleteScreen = new Page("deleteConfirmation", Settings.getLanguageString(107), navigator);
		this.deleteScreen.sceneId = 320;
	}

	public static final MessageManager getInstance() {
		if (instance == null)
			instance = new MessageManager();
		return instance;
	}

	/**
	 * Linear search that returns the first record whose key equals name, and leaves it in
	 * currentMessage as a side effect; a null or unknown name gives null.
	 */
	public final Record findMessage(String name) {
		if (name != null) {
			int i = 0;
			while (i < this.messages.size()) {
				this.currentKey = ((Record) this.messages.elementAt(i)).key;
				if (this.currentKey.equals(name)) {
					this.currentMessage = (Record) this.messages.elementAt(i);
					return this.currentMessage;
				}
				++i;
			}
		}
		return null;
	}

	/**
	 * Only the first '&' splits the view. "message&42" gives path "message" and id "42"; "list"
	 * gives id null; "&42" or "&" gives a null path and so null; "message&" throws code 210. Paths
	 * are matched with endsWith, and an unknown path returns null.
	 */
	public final Page resolveScreen(String view) throws CodedException {
		if (view != null) {
			String path;
			String actionId;
			int index;
			if ((index = view.indexOf('&')) == 0) {
				path = null;
				actionId = view.substring(1);
			} else if (index == view.length() - 1) {
				throw new CodedException(210);
			} else if (index > 0) {
				path = view.substring(0, index);
				actionId = view.substring(index + 1);
			} else {
				path = view;
				actionId = null;
			}
			if (path != null) {
				if (path.endsWith("list")) {
					return this.buildListScreen();
				}
				if (path.endsWith("message")) {
					this.selectedId = actionId;
					return this.buildMessageScreen(this.selectedId);
				}
				if (path.endsWith("deleteConfirmation")) {
					// Delete-all gets its own confirmation text. One item goes back to "list", and
					// the other forwards to "delete&id" with the same id.
					if ("all".equals(actionId)) {
						this.deleteScreen.setContent(new String[] {Settings.getLanguageString(35)});
					} else
						this.deleteScreen.setContent(new String[] {Settings.getLanguageString(3)});
					this.deleteScreen.clearItems();
					this.deleteScreen.addItem(
						new MenuItem((byte) 2,
									 Settings.getLanguageString(72),
									 MaxScreens.localTarget("list")));
					this.deleteScreen
						.addItem(new MenuItem((byte) 2,
											  Settings.getLanguageString(71),
											  MaxScreens.localTarget(new StringBuffer()
																		 .append("delete")
																		 .append('&')
																		 .append(actionId)
																		 .toString())));
					return this.deleteScreen;
				}
				if (path.endsWith("delete")) {
					this.selectedId = actionId;
					if (this.selectedId != null) {
						// "all" replaces the whole vector, so hasNew can be cleared directly
						// without a scan.
						if ("all".equals(this.selectedId)) {
							this.messages = new Vector();
							this.hasNew = false;
						} else {
							int i = 0;
							while (i < this.messages.size()) {
								this.currentKey = ((Record) this.messages.elementAt(i)).key;
								if (this.currentKey.equals(this.selectedId))
									this.messages.removeElementAt(i);
								++i;
							}
							// Removal may have taken the last unread record, so hasNew is
							// recomputed before saving.
							this.updateNewFlag();
						}
						refreshInstance();
					}
					// A delete view with no id saves nothing and only rebuilds the list.
					return this.buildListScreen();
				}
			} else
				return null;
		} else
			return null;
		return null;
	}

	/**
	 * A null id falls back to the list. An unknown id leaves currentMessage null, so the message
	 * page is returned with whatever it held from its last build.
	 */
	private Page buildMessageScreen(String id) {
		if (id != null) {
			this.currentMessage = this.findMessage(id);
			if (this.currentMessage != null) {
				// Status 2 marks the message as read, and status 1 means new; the read state is saved
				// at once.
				this.currentMessage.status = 2;
				this.updateNewFlag();
				this.persistStore();
				String prefix = "";
				String actionLabel = Settings.getLanguageString(59);
				// Action 1 and action 2 have their own labels; any other value keeps label 59.
				switch (this.currentMessage.action) {
					case 0:
						actionLabel = Settings.getLanguageString(59);
						break;
					case 1:
						actionLabel = Settings.getLanguageString(105);
						break;
					case 2:
						actionLabel = Settings.getLanguageString(103);
						break;
				}
				// The kind picks a heading prefix. Kind 1 instead replaces the action label and
				// adds no prefix, and kind 0 or an unlisted kind adds neither.
				switch (this.currentMessage.kind) {
					case 2:
						prefix = Settings.getLanguageString(68);
						break;
					case 3:
						prefix = Settings.getLanguageString(69);
						break;
					case 4:
						prefix = Settings.getLanguageString(100);
						break;
					case 5:
						prefix = Settings.getLanguageString(134);
						break;
					case 6:
						prefix = Settings.getLanguageString(102);
						break;
					case 7:
						prefix = Settings.getLanguageString(101);
						break;
					case 1:
						actionLabel = Settings.getLanguageString(99);
						break;
					case 8:
						prefix = Settings.getLanguageString(128);
						break;
				}
				String heading = this.currentMessage.text;
				if (prefix.length() != 0)
					heading = new StringBuffer().append(prefix)
									 .append(" ")
									 .append(this.currentMessage.text)
									 .toString();
				String messageId = this.currentMessage.key;
				String body = this.currentMessage.label;
				// A non-blank title is appended in parentheses on a new line, for example label
				// "Sale" with title "Shop" gives "Sale\n(Shop)".
				if ((this.currentMessage.title != null)
					&& (this.currentMessage.title.trim().length() != 0))
					body = new StringBuffer().append(body)
									.append("\n(")
									.append(this.currentMessage.title)
									.append(")")
									.toString();
				String link = this.currentMessage.link;
				this.messageScreen.clearItems();
				// The body line appears only when the label itself is non-blank, even if a title
				// exists.
				if ((this.currentMessage.label != null)
					&& (this.currentMessage.label.trim().length() != 0))
					this.messageScreen.setContent(new String[] {heading, body});
				else
					this.messageScreen.setContent(new String[] {heading});
				this.messageScreen.hidden = true;
				// Without a link there is no action item. Kind 1 links the item straight to the
				// link with status 2. Other kinds attach an ActionLink: action 1 browses the
				// "uri", action 2 sends to the "uri", and anything else downloads from "src".
				if (link != null) {
					ActionLink action;
					if (this.currentMessage.kind == 1) {
						MenuItem item;
						(item = new MenuItem((byte) 2, actionLabel, new StringPair(link, link)))
							.status = 2;
						this.messageScreen.addItem(item);
					} else {
						MenuItem item = new MenuItem((byte) 2, actionLabel, null);
						if (this.currentMessage.action == 1) {
							action = new ActionLink("action://browser", "browse");
							action.putParam("uri", link);
						} else if (this.currentMessage.action == 2) {
							action = new ActionLink("action://messenger", "send");
							action.putParam("uri", link);
						} else {
							action = new ActionLink("action://downloader", "start");
							action.putParam("src", link);
						}
						item.addAction(action);
						this.messageScreen.addItem(item);
					}
				}
				// The delete item leads to "deleteConfirmation&id", and the next item reloads the
				// same message through "message&id".
				this.messageScreen
					.addItem(new MenuItem((byte) 2,
										  Settings.getLanguageString(63),
										  MaxScreens.localTarget(new StringBuffer()
																	 .append("deleteConfirmation")
																	 .append('&')
																	 .append(messageId)
																	 .toString())));
				this.messageScreen
					.addItem(new MenuItem((byte) 2,
										  Settings.getLanguageString(80),
										  MaxScreens.localTarget(new StringBuffer()
																	 .append("message")
																	 .append('&')
																	 .append(messageId)
																	 .toString())));
				this.messageScreen.customCommand =
					new MenuItem((byte) 3, null, MaxScreens.localTarget("list"));
			}
			return this.messageScreen;
		}
		return this.buildListScreen();
	}

	public final ActionLink buildSubscriptionAction(boolean subscribe, String target) {
		String receiver = null;
		String text = null;
		String label;
		String property;
		if (subscribe) {
			label = Settings.getLanguageString(78);
			if ((property = MaxSettings.getAppProperty("Subscription-On")) == null) {
				property = MaxSettings.getAppProperty("Subscribtion-On");
			}
		} else {
			label = Settings.getLanguageString(79);
			if ((property = MaxSettings.getAppProperty("Subscription-Off")) == null) {
				property = MaxSettings.getAppProperty("Subscribtion-Off");
			}
		}
		if ((property != null) && (property.startsWith("sms://"))) {
			String address;
			int slash;
			// sms://<receiver>/<text>
			if ((slash = (address = property.substring(6)).indexOf('/')) != -1) {
				receiver = address.substring(0, slash);
				text = address.substring(slash + 1);
			}
			if ((label != null)
				&& (text != null)
				&& (receiver != null)
				&& (receiver.length() > 0)
				&& (text.length() > 0)) {
				String message = new StringBuffer().append(text)
											 .append(" ")
											 .append(MaxDownloader.buildUserAgent())
											 .toString();
				String allowImei;
				// The IMEI is appended unless Allow-IMEI is exactly "off"; a missing setting
				// counts as allowed.
				if (((allowImei = MaxSettings.getMaxValue("Allow-IMEI", false)) == null)
					|| (!allowImei.equals("off")))
					message = new StringBuffer().append(message)
											 .append(" ")
											 .append(Settings.getProperty("com.siemens.IMEI"))
											 .toString();
				// The finished text must be at most 160 characters, otherwise the method returns
				// null. Success and failure both lead to the same target when one is given.
				if (message.length() <= 160) {
					String actionName = "action://msg-unsubscriber";
					if (subscribe)
						actionName = "action://msg-subscriber";
					ActionLink action;
					(action = new ActionLink(actionName, "send")).putParam("receiver",
																				 receiver);
					action.putParam("message", message);
					if (target != null) {
						action.putValue("success", target);
						action.putValue("failure", target);
					}
					return action;
				}
			}
		} else if ((property != null) && (property.startsWith("http://"))) {
			String actionName = "action://dl-unsubscribe";
			if (subscribe)
				actionName = "action://dl-subscribe";
			ActionLink action;
			(action = new ActionLink(actionName, "start")).putParam("src", property);
			return action;
		}
		return null;
	}

	/**
	 * Rebuilds the list page from scratch. It shows one subscription item, an info item only if
	 * that item was built, one entry per record, and a summary with a delete-all item when any
	 * records exist.
	 */
	private Page buildListScreen() {
		this.listScreen.clearItems();
		MenuItem item = null;
		ActionLink action = null;
		String subscription = null;
		boolean subscriptionShown = false;
		// A max:subscription property that is present and not "false" means the user is
		// subscribed, so unsubscribe is offered; otherwise subscribe is offered.
		if (((subscription = Settings.getProperty("max:subscription")) != null)
			&& (!"false".equals(subscription))) {
			if ((action = this.buildSubscriptionAction(false, null)) != null) {
				StringPair target;
				if ("action://dl-unsubscribe".equals(action.action))
					target = MaxScreens.localTarget("unsubscribe");
				else
					target = MaxScreens.localTarget("sms");
				(item = new MenuItem((byte) 2,
									Settings.getLanguageString(79),
									target)).addAction(action);
				this.listScreen.addItem(item);
				subscriptionShown = true;
			}
		} else {
			if ((action = this.buildSubscriptionAction(true, null)) != null) {
				StringPair target;
				if ("action://dl-subscribe".equals(action.action))
					target = MaxScreens.localTarget("subscribe");
				else
					target = MaxScreens.localTarget("sms");
				(item = new MenuItem((byte) 2,
									Settings.getLanguageString(78),
									target)).addAction(action);
				this.listScreen.addItem(item);
				subscriptionShown = true;
			}
		}
		if (subscriptionShown) {
			item = new MenuItem((byte) 2,
							   Settings.getLanguageString(85),
							   MaxScreens.localTarget("info-sub"));
			this.listScreen.addItem(item);
		}
		int i = 0;
		while (i < this.messages.size()) {
			Record message = (Record) this.messages.elementAt(i);
			String id = message.key;
			String title = null;
			try {
				Calendar calendar;
				(calendar = Calendar.getInstance()).setTime(new Date(Long.parseLong(id)));
				String date = DownloadHistory.formatTimestamp(calendar);
				if (Settings.isRtl())
					title = new StringBuffer().append(date).append(" ").append(message.text)
													  .toString();
				else
					title = new StringBuffer().append(message.text).append(" ").append(date)
													  .toString();
			} catch (NumberFormatException nfe) {
				title = new StringBuffer().append(message.text).append(" (").append(i).append(")")
												  .toString();
			}
			MenuItem entry;
			(entry = new MenuItem(
				(byte) 40,
				title,
				MaxScreens.localTarget(new StringBuffer().append("message").append('&')
									   .append(id)
									   .toString()))).key = id;
			// The entry value "true" marks an unread record (status 1).
			if (message.status == 1)
				entry.value = "true";
			else
				entry.value = "false";
			this.listScreen.addItem(entry);
			++i;
		}
		if (this.messages.size() > 0) {
			String summary;
			if (this.messages.size() == 1)
				summary = Settings.getLanguageString(2);
			else {
				summary = Settings.getLanguageString(38);
				// With 3 records, string 38 has the integer 3 filled in; a single record uses
				// string 2, and an empty list uses string 1 with no delete-all item.
				summary = Settings.fillIntParam(summary, this.messages.size());
			}
			this.listScreen.setContent(new String[] {summary});
			this.listScreen.customCommand =
				new MenuItem((byte) 3, null, MaxScreens.localTarget("home"));
			this.listScreen.addItem(new MenuItem((byte) 2,
												 Settings.getLanguageString(106),
												 MaxScreens.localTarget(new StringBuffer()
																			.append("deleteConfirmation")
																			.append('&')
																			.append("all")
																			.toString())));
		} else {
			this.listScreen.setContent(new String[] {Settings.getLanguageString(1)});
		}
		return this.listScreen;
	}

	/**
	 * Inserting at the front keeps the newest message first. The change is saved at once.
	 */
	public final void addMessage(Record message) {
		this.messages.insertElementAt(message, 0);
		this.hasNew = true;
		refreshInstance();
	}

	/**
	 * Static so that callers can save without forcing creation; before getInstance has ever run,
	 * this does nothing.
	 */
	public static final void refreshInstance() {
		if (instance != null)
			instance.persistStore();
	}

	private void persistStore() {
		this.store.save();
	}

	/**
	 * The messages check covers any call made before field initialisation; a repeat call reuses
	 * the existing store and reloads it.
	 */
	private void initStore() {
		if (this.messages == null) {
			this.messages = new Vector();
		}
		if (this.store == null) {
			this.store = new PropertyStore("messages", "=", this);
		}
		this.store.load();
	}

	/**
	 * The value is "status:" followed by the binary-header message format; a missing ':' or a
	 * non-numeric status throws unchecked, and a malformed body is silently dropped.
	 */
	public final void setAttribute(String path, Object value) {
		// Only the first ':' splits, so colons in the data are kept. The path becomes the record
		// key. Each status-1 record is put in front, so unread records added here end up in
		// reverse of their arrival order.
		int separator = ((String) value).indexOf(":");
		int status = Integer.parseInt(((String) value).substring(0, separator));
		String data = ((String) value).substring(separator + 1);
		Record message;
		try {
			(message = parseMessage(data, true)).key = path;
			message.status = status;
			// Status-1 messages go through addMessage, which puts them in front, sets hasNew and
			// saves again.
			if (message.status == 1)
				this.addMessage(message);
			else
				this.messages.addElement(message);
		} catch (CodedException e) {}
	}

	/**
	 * The inverse of setAttribute. For kind 3 and action 1 the header char is 3 + 16 = 19.
	 * Priority is not written, so it reads back as 0, and null fields are written as the text
	 * "null".
	 */
	public final String getAttribute(String path) {
		int i;
		for (i = 0; i < this.messages.size(); ++i) {
			Record message;
			if ((message = (Record) this.messages.elementAt(i)).key.equals(path)) {
				// kind in the low nibble, action in the high nibble
				char header = (char) (message.kind + (message.action << 4));
				return new StringBuffer()
					.append(message.status)
					.append(":")
					.append(header)
					.append(message.text)
					.append(";")
					.append(message.title)
					.append(";")
					.append(message.link)
					.append(";")
					.append(message.label)
					.toString();
			}
		}
		return null;
	}

	/**
	 * Stops at the first unread record found.
	 */
	private void updateNewFlag() {
		this.hasNew = false;
		int i = 0;
		while (i < this.messages.size()) {
			Record message;
			if ((message = (Record) this.messages.elementAt(i)).status == 1) {
				this.hasNew = true;
				break;
			}
			++i;
		}
	}

	/**
	 * Returns a snapshot, so later changes to messages do not affect an enumeration already handed
	 * out.
	 */
	public final Enumeration attributeNames() {
		Vector keys = new Vector();
		int i;
		for (i = 0; i < this.messages.size(); ++i)
			keys.addElement(((Record) this.messages.elementAt(i)).key);
		return keys.elements();
	}

	public final int getMessageCount() {
		return this.messages.size();
	}

	/**
	 * In binary mode an empty string throws StringIndexOutOfBoundsException from charAt rather
	 * than the coded error. The label takes everything after the third ';' and may itself contain
	 * ';'.
	 */
	public static final Record parseMessage(String message, boolean binaryHeader)
		throws CodedException {
		// One code-600 exception is built up front and thrown for every format failure.
		CodedException error = new CodedException(600);
		Record record = new Record();
		int start = 1;
		int i;
		if (binaryHeader) {
			// one header char: kind in bits 0-3, action in bits 4-6, priority in bit 7
			byte header = (byte) message.charAt(0);
			record.kind = header & 15;
			// For example header 0x93 gives kind 3, action (0x90 >> 4) & 7 = 1 and priority 1.
			record.action = (header & 240) >> 4 & 7;
			// After masking with 240, shifting right by 7 leaves only bit 7, so priority is 0 or 1.
			record.priority = (header & 240) >> 7;
		} else {
			// Text header is four digits: one for priority, one for action and two for kind; "0103"
			// gives priority 0, action 1 and kind 3.
			start = 4;
			try {
				record.priority = Integer.parseInt(message.substring(0, 1));
				record.action = Integer.parseInt(message.substring(1, 2));
				record.kind = Integer.parseInt(message.substring(2, 4));
			} catch (RuntimeException e) { // not digits, or too short for the header
				throw error;
			}
		}
		// Only actions 0 to 2 are accepted; they choose the download, browser or messenger action.
		if (record.action != 0 && record.action != 1 && record.action != 2) {
			throw error;
		}
		int from = start;
		// indexOf returns -1 when no ';' is left, which is below from and so rejected. Three
		// separators are needed: "A;B;C;D;E" gives text A, title B, link C and label "D;E".
		if ((i = message.indexOf(';', from)) < from) {
			throw error;
		}
		record.text = message.substring(from, i++);
		from = i;
		if ((i = message.indexOf(';', from)) < from) {
			throw error;
		}
		record.title = message.substring(from, i++);
		from = i;
		if ((i = message.indexOf(';', from)) < from) {
			throw error;
		}
		record.link = message.substring(from, i++);
		record.label = message.substring(i, message.length());
		return record;
	}
}
