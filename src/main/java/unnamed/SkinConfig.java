/*
 * Describes one skin: its layout numbers and colours, a name-to-path registry shared by all skins,
 * and resources read lazily from the skin folder. load looks the skin up in the static registry,
 * reads its script, and hands this object and its base folder to ScriptParser. getIcon, getTrack,
 * getSequence and getElement rely on the parser, title and imageCache that load sets. animNames
 * maps numeric codes to the file stems used for images and sounds. Once initModel has run, icon 0
 * comes from the Skin3D background instead of a file.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class SkinConfig extends ViewStyle {
	/**
	 * Maps skin name to descriptor path; null until the first registerPath call and again after
	 * clearPaths.
	 */
	private static Hashtable skinPaths;

	private ViewStyle model;

	public int scrollX;

	public int loadState;

	public String skinName;

	/**
	 * Codes 300 to 360 and 200 to 207 map onto the same eight action stems, so for example 300 and
	 * 200 both resolve to "appear" and load the same file.
	 */
	private SkinConfig() {
		animNames.put(new Integer(102), "appearAnim");
		animNames.put(new Integer(103), "disappearAnim");
		animNames.put(new Integer(106), "downloadAnim");
		animNames.put(new Integer(104), "happyAnim");
		animNames.put(new Integer(107), "unhappyAnim");
		animNames.put(new Integer(100), "idleAnim");
		animNames.put(new Integer(105), "laughAnim");
		animNames.put(new Integer(101), "speakAnim");

		animNames.put(new Integer(300), "appear");
		animNames.put(new Integer(310), "disappear");
		animNames.put(new Integer(360), "download");
		animNames.put(new Integer(340), "happy");
		animNames.put(new Integer(345), "unhappy");
		animNames.put(new Integer(330), "idle");
		animNames.put(new Integer(350), "laugh");
		animNames.put(new Integer(320), "speak");

		animNames.put(new Integer(200), "appear");
		animNames.put(new Integer(205), "disappear");
		animNames.put(new Integer(201), "speak");
		animNames.put(new Integer(202), "laugh");
		animNames.put(new Integer(203), "happy");
		animNames.put(new Integer(204), "unhappy");
		animNames.put(new Integer(206), "idle");
		animNames.put(new Integer(207), "download");
	}

	public final int getFreeWidth() {
		return freeWidth;
	}

	public final int getNormalTextColor() {
		return normalTextColor;
	}

	public final int getTextOffset() {
		return textOffset;
	}

	public final int getBackColor() {
		return backColor;
	}

	public final int getLeftPadding() {
		return leftPadding;
	}

	public final int getStyleFlags() {
		return styleFlags;
	}

	public final int getFillColor() {
		return fillColor;
	}

	public final int getBorderColor() {
		return borderColor;
	}

	public final int getHighlightColor() {
		return highlightColor;
	}

	public final int getFocusTextColor() {
		return focusTextColor;
	}

	public final int getScrollTrackColor() {
		return scrollTrackColor;
	}

	public final int getScrollThumbColor() {
		return scrollThumbColor;
	}

	public final int getShadowColor() {
		return shadowColor;
	}

	public final int getFrontColor() {
		return frontColor;
	}

	public static final SkinConfig create() {
		return new SkinConfig();
	}

	public static final void registerPath(String skinName, String dir) {
		if (skinPaths == null)
			skinPaths = new Hashtable();
		skinPaths.put(skinName, dir);
	}

	public static final String lookupPath(String dir) {
		if (skinPaths == null)
			return null;
		return (String) skinPaths.get(dir);
	}

	public static final void clearPaths() {
		skinPaths = null;
	}

	public final void initModel() {
		model = new Skin3D();
	}

	public ScriptParser parser;

	public final boolean load(String skin) {
		// An unregistered skin returns false before any field changes.
		String skinPath = skinPaths == null ? null : (String) skinPaths.get(skin);
		if (skinPaths == null || skinPath == null)
			return false;
		skinName = skin;
		loadState = 0;
		Object in = null;
		ByteArrayInputStream bi = null;
		byte[] data = null;
		try {
			if (!skinPath.startsWith("file:///")) {
				skinPath = new StringBuffer("skin/").append(skin).append("/")
					.append(skinPath).toString();
			}
			data = FileStore.readFile(skinPath);

		} catch (Exception e) {
			// Returns false on a failed read, with skinName and loadState already updated.
			return false;
		}
		parser = new ScriptParser();
		try {
			bi = new ByteArrayInputStream(data);
			parser.load(bi);

			// A fresh cache per load, so resources of a previously loaded skin are not reused.
			imageCache = new Hashtable();
			if (!skinPath.startsWith("file:///"))
				title = new StringBuffer(Settings.rootPath).append("skin/")
					.append(skin).append("/").toString();
			else
				title = skinPath.substring(0, skinPath.lastIndexOf('/') + 1);
			parser.parsePage(this, title);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public Hashtable imageCache;

	public final Image getIcon(int imageIndex) {
		if (model != null && imageIndex == 0) {
			return model.getIcon(imageIndex);
		} else {
			FileStore.setMode(loadState);

			Integer index = new Integer(imageIndex);
			// A missing image path is built from title, then subFolder, then speakSuffix for index
			// 5 only, then the animNames stem, then imageExtension when the stem has no dot. With
			// the default extension, stem "idle" ends in idle.rgb. An index without a stem returns
			// null and is not cached.
			if (!imageCache.containsKey(index)) {
				StringBuffer buf = new StringBuffer(this.title);
				buf.append(subFolder);
				if (imageIndex == 5)
					buf.append(speakSuffix);
				String name = (String) animNames.get(index);
				if (name == null)
					return null;
				else
					buf.append(name);
				// 名称中没有扩展名时补上图片扩展名
				if (name.indexOf(".") == -1)
					buf.append(imageExtension);
				// A failed load is swallowed and the index stays uncached, so this call returns
				// null and the next call tries again.
				try {
					imageCache.put(index, FileStore.loadImage(buf.toString()));
				} catch (Exception e) {
				}
			}
			return (Image) imageCache.get(index);
		}
	}

	public final LayerAnimation getSequence(int imageIndex)
			throws CodedException {
		FileStore.setMode(loadState);
		// Images, sounds and scenes share one cache keyed by index; sequences are kept under keys
		// of their own, since the icons 100 to 107 have the numbers of the animations.
		String index = "sequence " + imageIndex;
		if (!imageCache.containsKey(index)) {
			LayerAnimation a = parser.buildSprite(imageIndex);
			imageCache.put(index, a);
		}
		return (LayerAnimation) imageCache.get(index);
	}

	public final MediaClip getTrack(int soundIndex) {
		// With sound off, returns null and caches nothing.
		if (!Settings.sound)
			return null;
		Integer index = new Integer(soundIndex);
		if (!imageCache.containsKey(index)) {
			// Sound paths are relative to the program's folder.
			StringBuffer buf = new StringBuffer("skin/");
			buf.append(skinName);
			buf.append("/");
			buf.append(subtitle);
			buf.append((String) animNames.get(new Integer(soundIndex)));
			buf.append(soundExtension);
			imageCache.put(index, new MediaClip(soundIndex, buf.toString(),
					loadState));
		}
		return (MediaClip) imageCache.get(index);
	}

	public final Scene getElement(int imageIndex) throws CodedException {
		Integer index = new Integer(imageIndex);
		// A new Scene is made on every call but stored only when the index is not cached yet.
		Scene scene = new Scene(imageIndex);

		if (!imageCache.containsKey(index)) {
			try {
				parser.parseSequence(this, scene, imageIndex);
				imageCache.put(index, scene);
				return (Scene) imageCache.get(index);
			} catch (Exception e) {
				// A scene that fails to parse is replaced by the scene for 320 and cached under
				// the failed index. If 320 itself fails, the caller gets the error.
				if (imageIndex == 320)
					throw new CodedException(CodedException.INVALID_DATA);
				Scene re=getElement(320);
				imageCache.put(index,re);
				return re;
			}
		} else {
			return (Scene) imageCache.get(index);
		}
	}

	public final void setSkinId(String s) {
		// subtitle is the folder part placed before sound stems in getTrack.
		subtitle = s;
	}

	public final int getY() {
		return baseY;
	}

	public final int getX() {
		return maxWidth;
	}

	public final int getAlignment() {
		return alignment;
	}

	public final String getTitle() {
		return title;
	}

	public final int getWidth() {
		return width;
	}

	public final int getSpacing() {
		return marginY;
	}

	public final int getAvailableHeight() {
		return spacing;
	}

	public final int getBorderWidth() {
		return marginX;
	}

	public final void setAvailableHeight(int i) {
		this.spacing = i;
	}

	public final void setBorderWidth(int i) {
		this.marginX = i;
	}

	public final int getScrollX() {
		return scrollX;
	}

	public final int getScrollY() {
		return scrollY;
	}

	public final void setSpacing(int i) {
		this.marginY = i;
	}

	public final Skin3D getModel() {
		return (Skin3D) model;
	}

	public final boolean isBusy() {
		return true;
	}

	public final boolean isClosable() {
		// Closable only after initModel has created the 3D model.
		return model != null;
	}

	public final String getSkinId() {
		return subtitle;
	}

	/**
	 * Instance table that the field initialiser creates before the constructor body fills it.
	 */
	public Hashtable animNames = new Hashtable();

	public int spriteOffsetX;

	public int baseY;

	public int shadowColor;

	public int spriteOffsetY;

	public int scrollY;

	public int width;

	public int alignment;

	public int borderColor;

	public int freeWidth;

	public int frontColor;

	/**
	 * Appended in getIcon only to stems that contain no dot.
	 */
	public String imageExtension = ".rgb";

	/**
	 * Appended to every sound path in getTrack.
	 */
	public String soundExtension = ".wav";

	public String modelExtension = ".m3g";

	public int textOffset;

	public int scrollThumbColor;

	public int normalTextColor;

	public int backColor;

	public int maxWidth;

	public int leftPadding;

	public int styleFlags;

	public int focusTextColor;

	public int scrollTrackColor;

	public int highlightColor;

	public int fillColor;

	/**
	 * Inserted between title and the stem of every image path in getIcon.
	 */
	public String subFolder;
	
	public String speakSuffix;
	
	public String idleSuffix;

	/** Folder of the sprite images inside the skin */
	public String spritePath;
}
