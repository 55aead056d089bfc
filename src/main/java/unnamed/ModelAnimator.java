/*
 * Plays one of several M3G animation controllers on a World and draws it into a Graphics target. A
 * random controller is picked on each reset, avoiding the previous pick. Time is measured on the
 * wall clock from the first update after a reset, or, while the static timeOffset is non-zero,
 * advances by that step on each update. The static activeController is shared by all instances, so
 * the skin model is switched and the matching MediaClip played only when the chosen controller
 * changes. isDone turns true once elapsed passes the chosen duration.
 */
package unnamed;

import com.siemens.ct.max.Max;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.World;

public final class ModelAnimator extends LayerAnimation {
	private static int timeOffset;
	private static AnimationController activeController;
	private Graphics3D graphics3D;
	private World world;
	private AnimationController[] controllers;
	private MediaClip[] listeners;
	private int index;
	private int[] durations;
	private int elapsed;
	private long startTime;
	private boolean done;
	private Random random;
	private int lastIndex;

	public ModelAnimator(int layer,
	                     Graphics3D graphics3D,
	                     World world,
	                     AnimationController[] controllers,
	                     int[] durations,
	                     MediaClip[] listeners) {
		super(layer);
		this.graphics3D = graphics3D;
		this.world = world;
		this.controllers = controllers;
		this.durations = durations;
		this.listeners = listeners;
		this.lastIndex = -1;
	}

	public final void update() {
		// A startTime of 0 marks the first update since reset, which starts the clock at elapsed
		// 0.
		if (timeOffset == 0) {
			long now = System.currentTimeMillis();
			if (this.startTime == 0L) {
				this.startTime = now;
			}
			this.elapsed = (int) (now - this.startTime);
		} else {
			this.elapsed += timeOffset;
		}
	}

	public final void reset() {
		this.done = false;
		this.elapsed = 0;
		activeController = null;
		// Rewinds the clip of the previous pick before the index changes.
		if (this.listeners != null
			&& this.listeners.length > this.index
			&& this.listeners[this.index] != null) {
			this.listeners[this.index].rewind();
		}
		if (this.random == null) {
			this.random = new Random(System.currentTimeMillis());
		}
		// The remainder lies between -(length-1) and length-1, so its absolute value is a valid
		// index; an empty controllers array throws ArithmeticException. With 3 controllers and
		// last pick 2, a draw of 2 moves to 3 and wraps to 0. With one controller, index 0
		// repeats.
		this.index = Math.abs(this.random.nextInt() % this.controllers.length);
		// avoid picking the same animation twice in a row
		if (this.index == this.lastIndex) {
			++this.index;
		}
		if (this.index >= this.controllers.length) {
			this.index = 0;
		}
		this.lastIndex = this.index;
		this.startTime = 0L;
	}

	public final void render(Graphics g) {
		// Clearing activeController in reset forces this block to run on the first render after a
		// reset. The clip is not played while the current page is "view".
		if (this.controllers != null && activeController != this.controllers[this.index]) {
			if (this.listeners != null
				&& this.listeners.length > this.index
				&& this.listeners[this.index] != null
				&& !Max.getGame().currentPage.pageName.equals("view")) {
				this.listeners[this.index].play();
			}
			Skin3D model = null;
			ViewStyle skin;
			// A busy skin is a SkinConfig that supplies the model; otherwise the skin itself is
			// cast to Skin3D.
			if ((skin = SkinManager.getCurrentSkin()).isBusy()) {
				model = ((SkinConfig) skin).getModel();
			} else {
				model = (Skin3D) skin;
			}
			model.setActiveController(this.controllers[this.index]);
			activeController = this.controllers[this.index];
		}
		this.graphics3D.bindTarget(g);
		try {
			this.world.animate(this.elapsed);
			this.graphics3D.render(this.world);
			// Past the duration, elapsed is clamped and done is set, so later renders hold the
			// last frame. Otherwise time is advanced for the next frame.
			if (this.elapsed > this.durations[this.index]) {
				this.elapsed = this.durations[this.index];
				this.done = true;
			} else {
				this.update();
			}
		} catch (Exception e) {
		} finally {
			// Exceptions from animate or render are swallowed, but the target is always released
			// so the next bindTarget can succeed.
			this.graphics3D.releaseTarget();
		}
	}

	public final boolean isDone() {
		return this.done;
	}

	/**
	 * Affects every instance at once; 0 switches back to wall-clock time.
	 */
	public static final void setTimeOffset(int offset) {
		timeOffset = offset;
	}
}
