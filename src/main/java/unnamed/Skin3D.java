/*
 * Holds the 3D character of a skin. It loads an M3G world from the skin folder and hands out one
 * cached ModelAnimator per animation code 100 to 107. It also keeps a list of animation
 * controllers, of which only one is given weight at a time. The world is static, so every instance
 * shares it and each loadModel call replaces it. getAnimation, findController and getIcon all read
 * the world, so loadModel must run before them.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

public final class Skin3D extends SkinScreen {
	public Graphics3D graphics3D;
	public static World world;
	public Vector activeControllers;
	/**
	 * Static guard, so the time offset in the constructor is set only for the first instance
	 * created.
	 */
	public static boolean initialized;
	// 动画控制器
	public AnimationController[] appearAnims;
	public AnimationController[] idleAnims;
	public AnimationController[] speakAnims;
	public AnimationController[] disappearAnims;
	public AnimationController[] downloadAnims;
	public AnimationController[] happyAnims;
	public AnimationController[] unhappyAnims;
	public AnimationController[] laughAnims;

	// 帧数据
	public int[] appearFrames;
	public int[] idleFrames;
	public int[] speakFrames;
	public int[] disappearFrames;
	public int[] downloadFrames;
	public int[] happyFrames;
	public int[] unhappyFrames;
	public int[] laughFrames;

	// 声音数据
	public MediaClip[] appearTracks;
	public MediaClip[] idleTracks;
	public MediaClip[] speakTracks;
	public MediaClip[] disappearTracks;
	public MediaClip[] downloadTracks;
	public MediaClip[] happyTracks;
	public MediaClip[] unhappyTracks;
	public MediaClip[] laughTracks;

	/**
	 * Prepended as it is to the model file name in loadModel, so it needs its own trailing
	 * separator.
	 */
	public String skinRootDir;

	public Skin3D() {
		graphics3D = Graphics3D.getInstance();
		if (!initialized) {
			initialized = true;

			ModelAnimator.setTimeOffset(100);
		}
	}

	// 从皮肤目录加载3d模型
	public final void loadModel(String model) throws Throwable {
		// Drops the old world before reading the new file, so the collector may reclaim it and
		// peak memory stays lower.
		world = null;
		System.gc();
		Log.log("Skin3D","initModel","skinRootDir: "+skinRootDir);
		Log.log("Skin3D","initModel","fileName:"+model);
		String modelName = skinRootDir + model;

		world = loadWorld(modelName);
	}

	public final World loadWorld(String modelName) throws IOException {
		// Takes the first root object of the file as the World; if the file starts with any other
		// object, the cast throws ClassCastException.
		Object3D[] array = Loader.load(modelName);
		return (World) array[0];
	}

	public final LayerAnimation getAnimation(int imageIndex)
			throws CodedException {
		FileStore.setMode(soundMode);
		// Each code is built on first request from the world and arrays current at that moment,
		// then reused on later calls. Codes outside 100 to 107 return null.
		if (imageIndex == 101) {
			if (speakAnimation == null)
				speakAnimation = new ModelAnimator(imageIndex, graphics3D,
						world, speakAnims, speakFrames, speakTracks);
			return speakAnimation;
		} else if (imageIndex == 102) {
			if (appearAnimation == null)
				appearAnimation = new ModelAnimator(imageIndex, graphics3D,
						world, appearAnims, appearFrames, appearTracks);

			return appearAnimation;
		} else if (imageIndex == 103) {
			if (disappearAnimation == null)
				disappearAnimation = new ModelAnimator(imageIndex, graphics3D,
						world, disappearAnims, disappearFrames,
						disappearTracks);
			return disappearAnimation;
		} else if (imageIndex == 100) {
			if (idleAnimation == null)
				idleAnimation = new ModelAnimator(imageIndex, graphics3D, world,
						idleAnims, idleFrames, idleTracks);
			return idleAnimation;
		} else if (imageIndex == 104) {
			if (happyAnimation == null)
				happyAnimation = new ModelAnimator(imageIndex, graphics3D,
						world, happyAnims, happyFrames, happyTracks);
			return happyAnimation;
		} else if (imageIndex == 107) {
			if (unhappyAnimation == null)
				unhappyAnimation = new ModelAnimator(imageIndex, graphics3D,
						world, unhappyAnims, unhappyFrames, unhappyTracks);
			return unhappyAnimation;
		} else if (imageIndex == 106) {
			if (downloadAnimation == null)
				downloadAnimation = new ModelAnimator(imageIndex, graphics3D,
						world, downloadAnims, downloadFrames, downloadTracks);
			return downloadAnimation;
		} else if (imageIndex == 105) {
			if (laughAnimation == null)
				laughAnimation = new ModelAnimator(imageIndex, graphics3D,
						world, laughAnims, laughFrames, laughTracks);
			return laughAnimation;
		}
		return null;
	}

	public final int getFreeWidth() {
		return 2;
	}

	public final boolean isClosable() {
		return true;
	}

	/**
	 * Gives c weight 1 and every registered controller weight 0, so only c drives the model. Does
	 * nothing until findController has registered at least one controller; c need not be in the
	 * list.
	 */
	public final void setActiveController(AnimationController c) {
		if (activeControllers == null)
			return;
		for (int i = 0; i < activeControllers.size(); i++) {
			AnimationController ac = (AnimationController) activeControllers
					.elementAt(i);
			ac.setWeight(0);
		}
		c.setWeight(1);
	}

	/** Registers the controller of a model part, so that it is weighted with the others. */
	public final void addPart(int id) {
		findController(id);
	}

	public final AnimationController findController(int id) {
		// world.find searches by user ID, and an object with that ID that is not an
		// AnimationController makes the cast throw. A found controller is removed and appended, so
		// repeated lookups move it to the end and never add duplicates.
		AnimationController c = (AnimationController) world.find(id);
		if (c != null) {
			if (activeControllers == null)
				activeControllers = new Vector();
			activeControllers.removeElement(c);
			activeControllers.addElement(c);
		}
		return c;
	}

	public static final World getWorld() {
		return world;
	}

	public final void paint(Graphics g) {
	}
	
	public final Image getIcon(int imageIndex) {
		if (imageIndex == 0) {
			if (backgroundImage == null) {
				// Built at screen size on the first call; later calls return the same image even
				// after the world changes.
				backgroundImage = Image.createImage(screenWidth, screenHeight);
				Graphics g = backgroundImage.getGraphics();
				// Binds the image as render target, clears it to the world's Background, then
				// releases it. The release must follow, because bindTarget refuses a Graphics3D
				// that is still bound.
				graphics3D.bindTarget(g);
				graphics3D.clear(world.getBackground());
				graphics3D.releaseTarget();
			}
			return backgroundImage;
		} else
			return super.getIcon(imageIndex);
	}

	public final LayerAnimation createSequence(int sequence, Vector objectIds,
			Vector frameNums, MediaClip[] tracks) {
		AnimationController[] controllers = new AnimationController[objectIds.size()];
		int[] frames = new int[frameNums.size()];
		// Loops over objectIds, so frameNums needs at least as many entries; extra frame numbers
		// stay 0 in frames. A missing controller is stored as null.
		for (int i = 0; i < objectIds.size(); i++) {
			controllers[i] = findController(((Integer) objectIds.elementAt(i)).intValue());
			frames[i] = ((Integer) frameNums.elementAt(i)).intValue();
		}

		// Unlike getAnimation, every call builds a new animator and caches nothing.
		return new ModelAnimator(sequence, graphics3D, getWorld(), controllers, frames, tracks);
	}

}
