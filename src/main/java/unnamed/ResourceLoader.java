/*
 * Reads a tokenized resource document through a WbxmlReader and turns its tagged elements into
 * Page objects with item trees. Either load parses a stream or setDocument adopts an already
 * parsed Document. Both then read the header, which fills idOffsets and rootName and passes
 * metadata entries to the SkinProperties handler. loadElement then moves the reader to one
 * element's stored offset. It walks start-tag, attribute and end-tag tokens, keeping attribute
 * values in locals and building items, links and properties as each tag closes. Both walks track
 * nesting with a depth counter and a path array of open tag codes, and stop when depth returns to
 * zero.
 */
package unnamed;

import com.siemens.ct.max.Max;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Image;

/**
 * Parses a resource document and creates handler objects to represent the
 * Text, links, images, and other elements. These objects are maintained in
 * a tree representing the logical structure of the document.
 */
public final class ResourceLoader {
	/**
	 * Both walks set reader.cursor before reading, so each walk starts from an offset taken from
	 * the document's own tables.
	 */
	private WbxmlReader reader;
	private FormatTables parseContext = new FormatTables();
	/**
	 * Maps element ids to Integer offsets into the token data. parseHeader fills it and contains
	 * and loadElement read it, so load or setDocument must run before either of them.
	 */
	private Hashtable idOffsets;
	public String rootName;
	/**
	 * Set by load or setDocument; loadElement pairs item targets with its name and stores it as
	 * each page's owner.
	 */
	private SkinProperties handler;
	/**
	 * When true, loadElement advances the game's progress bar for each element and switches the
	 * light off when it finishes or fails on an id.
	 */
	public boolean showProgress;


	public ResourceLoader() {
		reader = new WbxmlReader(parseContext);
	}

	/**
	 * The whole stream is parsed before the header is read, so sp already holds the metadata
	 * values when the Document is returned.
	 */
	public final Document load(InputStream data, SkinProperties sp) throws CodedException {
		this.handler = sp;
		Document raw = reader.parse(data);
		parseHeader(sp);
		return raw;
	}


	/**
	 * Reuses a Document parsed earlier without reading any stream, then rebuilds idOffsets,
	 * rootName and the metadata from it.
	 */
	public final void setDocument(Document raw, SkinProperties sp) throws CodedException {
		reader.document = raw;
		this.handler = sp;
		parseHeader(sp);
	}

	/**
	 * A header without a root name is refused with code 280, and idOffsets has already been
	 * replaced by then.
	 */
	private void parseHeader(SkinProperties sp) throws CodedException {
		idOffsets = reader.getAttributeValues((byte) -1);
		rootName = reader.getAttributeName((byte) -1);
		if (rootName == null) {
			throw new CodedException(280);
		}
		parseMetadata(sp);
	}

	/**
	 * Each value in the -8 table is an Integer offset. For each one the reader moves there and
	 * walks a single element to its end. Every -8 element whose scheme lacks the device:, max: and
	 * madl: prefixes goes to sp with its name, format and language.
	 */
	private void parseMetadata(SkinProperties sp) throws CodedException {
		Hashtable table;
		// With no metadata table, or no entries in it, nothing is passed on and no error is
		// raised.
		if ((table = reader.getAttributeValues((byte) -8)) == null) {
			return;
		}
		Enumeration entries;
		if ((entries = table.elements()) == null) {
			return;
		}

		while (entries.hasMoreElements()) {
			try {
				Object marker;
				if ((marker = entries.nextElement()) == null) {
					continue;
				}
				// A marker that is not an Integer throws ClassCastException, which the catch below
				// turns into FILE_NOT_FOUND.
				int cursor = ((Integer)marker).intValue();
				reader.cursor = cursor;
				byte code = 0;
				int token = 0;
				byte type = 0;
				int depth = 0;
				// path[depth] keeps the code of each open tag so an end tag knows which element it
				// closes. Index 0 is never used, so nesting deeper than 31 levels runs past the
				// array.
				byte[] path = new byte[32];
				String scheme = null;
				String name = null;
				String format = null;
				String language = null;
				// The first token is read before the loop. If it is not a start tag, depth can
				// stay 0 and the loop ends after one pass.
				token = reader.nextToken();
				do {
					if(token == 1) {
						// start tag
						code = reader.currentToken;
						depth++;
						path[depth] = code;
						switch (code) {
						// Only scheme and name are cleared at each -8 start, so format and
						// language carry over from earlier entries unless they are set again.
						case -8:
							scheme = null;
							name = null;
							break;
						default:
							break;
						}

					} else if(token == 2) {
						// attribute
						type = reader.attributeToken;
						String value = reader.attributeValue;
						switch (type) {
						case 102:
							language = value;
							break;
						case 105:
							scheme = value;
							break;
						case 117:
							format = value;
							break;
						case 118:
							name = value;
							break;
						default:
							break;
						}
					} else if(token == 0) {
						// end tag
						code = path[depth];
						depth--;
						switch (code) {
						case -8:
							// An entry with a scheme but no name is passed on with an empty name;
							// an entry with no scheme is dropped.
							if (scheme != null && !scheme.startsWith("device:") && !scheme.startsWith("max:") && !scheme.startsWith("madl:")) {
								if (name == null) {
									name = "";
								}
								sp.putValue(scheme, name, format, language);
							}
							break;
						default:
							break;
						}
					} else if(token != 3) {
						// Token 3 is skipped, -1 closes one level without a switch, and any other
						// token is refused.
						if (token != -1) {
							throw new CodedException(CodedException.INVALID_DATA);
						}
						depth--;
					}
					token = reader.nextToken();
				} while(depth != 0);

			} catch (Exception e) {
				// Any exception while walking an entry, including the INVALID_DATA above, is
				// rethrown as FILE_NOT_FOUND, and the remaining entries are not read.
				throw new CodedException(CodedException.FILE_NOT_FOUND);
			}
		}
	}

	public final long getExpires() throws CodedException {
		return reader.getExpires();
	}

	public final boolean contains(String id) {
		// A null id answers false without touching idOffsets.
		if (id != null) {
			return idOffsets.containsKey(id);
		}
		return false;
	}

	/**
	 * Moves the reader to the offset stored for id and walks that one element. A Page is created
	 * at the -1 start tag and filled as inner tags close. If no -1 tag is met, null is returned.
	 */
	public final Page loadElement(String id) throws CodedException {
		int offset;
		MainCanvas game;
		// With showProgress on and the light showing, the progress bar advances by 2 toward 100 for
		// each element loaded.
		if (showProgress && (game = Max.getGame()).lightOn) {
			game.showProgressRange(game.getProgress() + 2, 100, 2);
		}
		try {
			// For an unknown id, get returns null and intValue throws; that is reported as
			// INVALID_RESPONSE after the light is switched off.
			offset = ((Integer)idOffsets.get(id)).intValue();
		} catch (Exception e) {
			if (showProgress) {
				Max.getGame().setLightOn(false);
			}
			throw new CodedException(CodedException.INVALID_RESPONSE);
		}
		reader.cursor = offset;
		byte code = 0;
		int token = 0;
		byte type = 0;
		int depth = 0;
		// As in parseMetadata, path keeps the open tag codes by depth.
		byte[] path = new byte[32];
		Page page = null;
		// pairNode and linkAttr are non-null only between their own start and end tags. That is
		// how properties and links choose between the open item and the page.
		MenuItem pairNode = null;
		ActionLink linkAttr = null;
		Stack nodeStack = new Stack();
		// current is the innermost open list, or the single content item. nodeStack holds the
		// lists opened by par, seq and attach.
		BaseItem current = null;
		String pageId = null;
		String blockName = null;
		String itemLite = null;
		String imageLite = null;
		String textContent = null;
		String itemLabel = null;
		String itemTarget = null;
		String itemType = null;
		String itemKey = null;
		String fixedValue = null;
		String linkId = null;
		String linkAction = null;
		String paramName = null;
		String paramVal = null;
		String propName = null;
		String propValue = null;
		String attrType = null;
		String attrVal = null;
		String attrName = null;

		// Unlike parseMetadata, each pass reads its token first, and the walk ends when the
		// element's outer end tag brings depth back to 0.
		do {
			token = reader.nextToken();
			if(token == 1) {
				// start tag
				code = reader.currentToken;
				depth++;
				path[depth] = code;
				switch (code) {
				case -22: // par: the items share a bubble page
					if (current == null) {
						current = new DefaultItemList();
						nodeStack.push(current);
						page.content = current;
						break;
					}
					// A nested par adds a child list only when the current item's kind is 0.
					if (current.kind == 0) {
						BaseItem child = new DefaultItemList();
						((ItemList)current).add(child);
						nodeStack.push(child);
						current = child;
					}
					break;
				case -23: // seq: each item on a bubble page of its own
					if (current == null) {
						current = new SkinDefaults();
						nodeStack.push(current);
						page.content = current;
						break;
					}
					// A nested seq adds a child only under a current item of kind 1.
					if (current.kind == 1) {
						BaseItem child = new SkinDefaults();
						((ItemList)current).add(child);
						nodeStack.push(child);
						current = child;
					}
					break;
				// Each start tag clears the locals its end tag reads, so values from a sibling
				// element do not carry into the next one.
				case -9:
					propName = null;
					propValue = null;
					break;
				case -7:
					textContent = null;
					break;
				case -6:
					blockName = null;
					itemLite = null;
					imageLite = null;
					break;
				case -5:
					attrType = null;
					attrVal = null;
					attrName = null;
					break;
				case -4:
					paramName = null;
					paramVal = null;
					break;
				case -3:
					linkAttr = new ActionLink(null, null);
					linkId = null;
					linkAction = null;
					break;
				case -2:
					// The MenuItem is made at the start tag so that -9 properties and -3 links
					// inside this item attach to it and not to the page.
					pairNode = new MenuItem((byte)0, null, null);
					itemLabel = null;
					itemTarget = null;
					itemType = null;
					itemKey = null;
					fixedValue = null;
					break;
				case -1:
					// The Page exists from its start tag on, which lets the title attribute (108)
					// be set on it at once.
					page = new Page(null, null);
					pageId = null;
					break;
				default:
					break;
				}
			} else if(token == 2) {
				// attribute
				type = reader.attributeToken;
				String val = reader.attributeValue;
				// An attribute code means different fields depending on code, the last opened or
				// closed tag: 118, for example, is a param value under -4 but the text under -7.
				switch (type) {
				case 100:
					if (code == -2) {
						itemTarget = val;
					} else if (code == -5) {
						attrName = val;
					}
					break;
				case 105:
					if (code == -3) {
						linkId = val;
					} else if (code == -1) {
						pageId = val;
					}
					break;
				case 107:
					if (code == -4) {
						paramName = val;
					} else if (code == -2) {
						itemKey = val;
					} else if (code == -9) {
						propName = val;
					}
					break;
				case 108:
					if (code == -2) {
						itemLabel = val;
					} else if (code == -1) {
						page.setTitle(val);
					}
					break;
				case 111:
					if (code == -6 && val != null) {
						imageLite = val;
					}
					break;
				case 115:
					if (code == -6) {
						blockName = val;
					}
					break;
				case 116:
					if (code == -6 && val != null) {
						itemLite = val;
					}
					break;
				case 118:
					if (code == -4) {
						paramVal = val;
					} else if (code == -9) {
						propValue = val;
					} else if (code == -3) {
						linkAction = val;
					} else if (code == -5) {
						attrVal = val;
					} else if (code == -7) {
						textContent = val;
					} else if (code == -2) {
						fixedValue = val;
					}
					break;
				case 121:
					if (code == -5) {
						attrType = val;
					} else if (code == -2) {
						if (val != null) {
							itemType = val;
						}
					} else if (code == -3) {
						linkId = val;
					}
					break;
				default:
					break;
				}

			} else if(token == 0) {
				// end tag
				code = path[depth];
				depth--;
				switch (code) {
				case -29: {
					BaseItem composite = new IntAttribute();
					current = attach(page, nodeStack, current, composite);
					break;
				}
				case -28: {
					// The content bytes and their text are looked up by the reader's current
					// stringIndex; without content nothing is added.
					int index = reader.stringIndex;
					byte[] contents = reader.getPageContent(index);
					String refstr = reader.getPageText(index);
					if(contents != null) {
						MediaPlayer player = new VideoPlayer(contents, refstr);
						player.releaseOnEnd = true;
						player.enabled = true;
						current = attach(page, nodeStack, current, player);
					}
					break;
				}
				case -27: {
					int index = reader.stringIndex;
					byte[] contents = reader.getPageContent(index);
					Image image = null;
					if(contents != null) {
						try {
							// Any failure to decode the bytes, Errors included, leaves image null,
							// so the element is skipped.
							image = Image.createImage(contents, 0, contents.length);
						} catch (Throwable t) {}
					}
					if (image != null) {
						// imageLite is cleared only at a -6 start, so this media flag comes from
						// the last -6 block before the image.
						boolean instance = imageLite != null && imageLite.equals("media");
						ImageHolder placeholder = new ImageHolder(image, instance);
						current = attach(page, nodeStack, current, placeholder);
					}
					break;
				}
				case -26: {
					int index = reader.stringIndex;
					byte[] contents = reader.getPageContent(index);
					String name = reader.getPageText(index);
					if(contents != null) {
						// The text found at the index is used as the BlockResource's mime type.
						BaseItem placeholder = new BlockResource(contents, name);
						current = attach(page, nodeStack, current, placeholder);
					}
					break;
				}
				case -25: {
					int index = reader.stringIndex;
					byte[] contents;
					if ((contents = reader.getPageContent(index)) != null) {
						BaseItem composite = new ScriptNode(null);
						current = attach(page, nodeStack, current, composite);
					}
					break;
				}
				case -22:
					current = (DefaultItemList)nodeStack.pop();
					break;
				case -23:
					current = (SkinDefaults)nodeStack.pop();
					break;
				case -9:
					// Properties missing a name or a value, or starting with device:, max: or
					// madl:, are dropped.
					if (propName != null && propValue != null && !propName.startsWith("device:") && !propName.startsWith("max:") && !propName.startsWith("madl:")) {
						if (pairNode != null) {
							pairNode.putParam(propName, propValue);
						} else if (page != null){
							page.putProperty(propName, propValue);
						}
					}
					break;
				case -7: {
					BaseItem composite = new TextValue(textContent);
					current = attach(page, nodeStack, current, composite);
					break;
				}
				case -6:
					if (blockName != null) {
						// A named block sets the page's scene from the skin resource id; without one
						// the scene is 320.
						page.sceneId = SkinManager.getResourceId(blockName);
						if (itemLite != null) {
							if (itemLite.equals("user")) {
								page.hidden = true;
							} else if(itemLite.equals("time")) {
								page.hidden = false;
							} else {
								page.hidden = false;
							}
						} else {
							page.hidden = false;
						}

						if (imageLite != null) {
							if (imageLite.equals("media")) {
								page.locked = true;
							} else if(imageLite.equals("character")) {
								page.locked = false;
							} else {
								page.locked = false;
							}
						} else {
							page.locked = false;
						}
					} else {
						page.sceneId = 320;
					}
					break;
				case -5:
					// A -5 attribute counts only inside an open link and needs both a type and a
					// name; the value is optional.
					if (linkAttr != null && attrType != null && attrName != null) {
						if (attrVal != null) {
							linkAttr.putValueWithFallback(attrType, attrName, attrVal);
						} else {
							linkAttr.putValue(attrType, attrName);
						}
					}
					break;
				case -4:
					if (paramName != null && paramVal != null && linkAttr != null) {
						linkAttr.putParam(paramName, paramVal);
					}
					break;
				case -3:
					// A link is kept only if it has both an id and an action. It goes to the open
					// item if there is one, and to the page otherwise.
					if (linkId != null && linkAction != null && linkAttr != null) {
						linkAttr.action = linkId;
						linkAttr.operation = linkAction;
						if (pairNode != null) {
							pairNode.addAction(linkAttr);
						} else if (page != null){
							page.addAnchor(linkAttr);
						}
					}
					// Clearing linkAttr makes later -4 and -5 tags outside a link be ignored.
					linkAttr = null;
					break;
				case -2: {
					// A missing or unknown type string falls back to 2. For example, "back" with a
					// target and no label gives 3, and the item becomes page.customCommand with
					// location (target, handler.name).
					int typeval = 2; //default type
					if (itemType != null) {
						if (itemType.equals("wait")) {
							typeval = 1;
						} else if (itemType.equals("sequence")) {
							typeval = 4;
						} else if (itemType.equals("back")) {
							typeval = 3;
						} else if (itemType.equals("checkbox")) {
							typeval = 5;
						} else if (itemType.equals("radio")) {
							typeval = 6;
						} else if (itemType.equals("text")) {
							typeval = 7;
						} else if (itemType.equals("password")){
							typeval = 8;
						} else if (itemType.equals("number")) {
							typeval = 9;
						} else if (itemType.equals("uri")) {
							typeval = 10;
						}
					}
					// Each type keeps the item only when its required fields are present;
					// otherwise the item is dropped without an error.
					if (pairNode != null) {
						pairNode.type = (byte)typeval;
						if (typeval == 2) {
							if (itemLabel != null && itemTarget != null) {
								pairNode.setName(itemLabel);
								// Targets are paired with the owner entry's name.
								pairNode.setLocation(new StringPair(itemTarget, handler.name));
								page.addItem(pairNode);
							}
						} else if (typeval == 1) {
							if (itemLabel != null && itemTarget == null) {
								pairNode.setName(itemLabel);
								page.addItem(pairNode);
							}
						} else if (typeval == 3) {
							if (itemLabel == null && itemTarget != null) {
								pairNode.setLocation(new StringPair(itemTarget, handler.name));
								page.customCommand = pairNode;
							}
						} else if (typeval == 4) {
							if (itemLabel == null && itemTarget != null) {
								pairNode.setLocation(new StringPair(itemTarget, handler.name));
								page.exitCommand = pairNode;
							}
						} else if (typeval != 6 && typeval != 5) {
							// Types 7 to 10 need a label and a key, and their value may stay null.
							if ((typeval == 7 || typeval == 9 || typeval == 8 || typeval == 10) && itemLabel != null && itemKey != null) {
								pairNode.setName(itemLabel);
								pairNode.key = itemKey;
								pairNode.value = fixedValue;
								page.addItem(pairNode);
							}
						} else if (itemLabel != null && itemKey != null) {
							// unchecked checkboxes default to "false"
							if (fixedValue == null && typeval == 5) {
								fixedValue = "false";
							}
							// A radio item given no value keeps null.
							pairNode.setName(itemLabel);
							pairNode.key = itemKey;
							pairNode.value = fixedValue;
							page.addItem(pairNode);
						}
						// Clearing pairNode sends later properties and links back to the page.
						pairNode = null;
					}
					break;
				}
				case -1:
					// pageName is set only when the page has an id attribute (105).
					if (pageId != null) {
						page.pageName = pageId;
						if (!id.equals(pageId)) {
						}
					}
					break;
				default:
					break;
				}
			} else if(token != 3) {
				throw new CodedException(CodedException.INVALID_DATA);
			}
		} while(depth != 0);
		// The light goes off on normal completion too, not only when an id is missing.
		if (showProgress) {
			Max.getGame().setLightOn(false);
		}
		// owner is set only when a page was actually created.
		if (page != null) {
			page.owner = this.handler;
		}
		return page;
	}

	/**
	 * Adds a parsed item to the current parent item. If the parent item is
	 * not a composite item, a new DefaultItemList object is created to hold the parent,
	 * pushed on the stack, and both the parent and child are added to it. This method
	 * returns a reference to the current parent item of the document.
	 *
	 * @param page - the document to which this item belongs.
	 * @param store - the parsing context composite stack
	 * @param parent - the current parent item
	 * @param child - the new child item to add
	 * @return - the current parent object.
	 */
	private BaseItem attach(Page page, Stack store, BaseItem parent, BaseItem child) {
		BaseItem composite = parent;
		if (child != null) {
			// The first item of an empty page becomes its content directly, without a list around
			// it.
			if (composite == null) {
				composite =  child;
				page.content = composite;
			} else {
				// A parent whose kind is neither 0 nor 1 is wrapped in a new list that replaces
				// page.content. For example, an image followed by text gives a list holding both.
				if (composite.kind != 0 && composite.kind != 1) {
					BaseItem holder = new DefaultItemList();
					store.push(holder);
					((ItemList)holder).add(composite);
					composite = holder;
					page.content = composite;
				}
				((ItemList)composite).add(child);
			}
		}
		return composite;
	}
}
