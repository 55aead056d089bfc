/*
 * Scene holds an ordered array of LayerAnimation frames, a current frame and one sound, and steps
 * through the frames as it is painted. paint draws the background and the current frame. When that
 * frame reports it is done, paint moves either to the frame mapped for it in overrides or to the
 * next array entry, and resets the new frame. setFrames or setFrame must run before paint or
 * setRunning can switch frames. reset rewinds every frame and the sound, while isDone and
 * canAdvance read the same current-frame and running state to tell callers when the scene may end
 * or move on.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scene {
    /**
     * Index into frames of the entry last reached by stepping; jumps to an override target leave
     * it unchanged.
     */
    private int frameIndex;
    public LayerAnimation currentFrame;
    public LayerAnimation[] frames;
    private MediaClip sound;
    private MediaClip[] sounds;
    public Image background;
    /**
     * Maps a frame object to the frame that replaces it once it finishes; ScriptParser.applyLinks
     * fills it with objects from the skin config.
     */
    private Hashtable overrides;
    private Hashtable branches;
    public boolean finished;
    /**
     * Changed only through setRunning; isDone, canAdvance and the idle jump in setRunning all
     * depend on it.
     */
    private boolean running;

    public Scene(int id) {
    }

    /**
     * The scene is done when finished is set, or when it is running and its current frame has
     * finished and is the last array entry, or when it is running with no frame at all; the final
     * return yields finished, which is false on every path that reaches it.
     */
    public final boolean isDone() {
        if(this.finished) {
            return true;
        } else if(this.currentFrame != null) {
            if(this.currentFrame.isDone() && this.running && this.frames[this.frames.length - 1] == this.currentFrame) {
                return true;
            }
        } else if(this.running) {
            return true;
        }

        return this.finished;
    }

    /**
     * Frames with layer id 100 or 106 (the ids ScriptParser gives idleAnim and downloadAnim) allow
     * advancing at once, even mid-animation. Other frames allow it only once they have finished
     * while running, and a frameless scene allows it whenever it runs.
     */
    public final boolean canAdvance() {
        if(this.currentFrame != null) {
            int layerId;
            if((layerId = this.currentFrame.layerId) == 100 || layerId == 106) {
                return true;
            }

            if(this.currentFrame.isDone() && this.running) {
                return true;
            }
        } else if(this.running) {
            return true;
        }

        return false;
    }

    public final void paint(Graphics graphics, boolean backgroundOnly) {
        ViewStyle style;
        // Anchor 20 is TOP|LEFT in MIDP Graphics. When the skin is not closable, or only the
        // background is wanted, icon 0 is drawn at the origin; if there is no icon, a light grey
        // rectangle sized by the style's getX and getY is filled instead.
        if(!(style = SkinManager.getCurrentSkin()).isClosable() || backgroundOnly) {
            this.background = SkinManager.getCurrentSkin().getIcon(0);
            if(this.background != null) {
                graphics.drawImage(this.background, 0, 0, 20);
            } else {
                graphics.setColor(200, 200, 200);
                graphics.fillRect(0, 0, style.getX(), style.getY());
            }
        }

        if(this.currentFrame != null && !backgroundOnly) {
            this.currentFrame.render(graphics);
            // An override target takes priority and leaves frameIndex on the replaced frame, so
            // once the target finishes, stepping resumes at the array entry after the replaced
            // one.
            if(this.currentFrame.isDone()) {
                Object next = null;
                if(this.overrides != null) {
                    next = this.overrides.get(this.currentFrame);
                }

                if(next != null && next instanceof LayerAnimation) {
                    this.currentFrame = (LayerAnimation)next;
                    this.currentFrame.reset();
                    return;
                }

                // Past the last entry the index keeps growing, but currentFrame stays on the
                // finished last frame, which is what isDone checks; with three frames, finishing
                // frames[2] sets frameIndex to 3 and the frame is kept.
                ++this.frameIndex;
                if(this.frames != null && this.frameIndex < this.frames.length) {
                    this.currentFrame = this.frames[this.frameIndex];
                    this.currentFrame.reset();
                }
            }

        }
    }

    public final void playSound() {
        if(this.sound != null) {
            this.sound.play();
        }

    }

    /**
     * A null or empty array is still stored, but currentFrame and frameIndex keep their old
     * values.
     */
    public final void setFrames(LayerAnimation[] frames) {
        this.frames = frames;
        if(frames != null && frames.length > 0) {
            this.currentFrame = frames[0];
            this.frameIndex = 0;
        }

    }

    public final void setFrame(LayerAnimation frame) {
        if(frame != null) {
            this.frames = new LayerAnimation[1];
            this.frames[0] = frame;
            this.currentFrame = frame;
            this.frameIndex = 0;
        }

    }

    /**
     * Only sound is played by playSound; the one-element sounds array is set alongside it.
     */
    public final void setSound(MediaClip clip) {
        if(clip != null) {
            this.sounds = new MediaClip[1];
            this.sounds[0] = clip;
            this.sound = clip;
        }

    }

    /**
     * The table is created on first use; a second put for the same frame replaces the earlier
     * target.
     */
    public final void putOverride(Object from, Object to) {
        if(this.overrides == null) {
            this.overrides = new Hashtable();
        }

        this.overrides.put(from, to);
    }

    public final void putBranch(Object from, Object to) {
        if(this.branches == null) {
            this.branches = new Hashtable();
        }

        this.branches.put(from, to);
    }

    /**
     * Every frame is reset and its finished flag cleared so the scene replays from frame 0; each
     * array entry must be non-null.
     */
    public final void reset() {
        if(this.frames != null && this.frames.length > 0) {
            for(int i = 0; i < this.frames.length; ++i) {
                this.frames[i].reset();
                this.frames[i].finished = false;
            }

            this.currentFrame = this.frames[0];
            this.frameIndex = 0;
        }

        if(this.sound != null) {
            this.sound.rewind();
        }

        this.finished = false;
    }

    public final void setRunning(boolean running) {
        this.running = running;
        // When running starts on a frame other than layer 100 that is either layer 101 or already
        // finished, the first layer-100 frame in the array becomes current and is reset; if there
        // is none, nothing changes. frames is assumed non-null whenever currentFrame is set, which
        // setFrames and setFrame ensure.
        if(running && this.currentFrame != null && this.currentFrame.layerId != 100 && (this.currentFrame.layerId == 101 || this.currentFrame.finished)) {
            for(int i = 0; i < this.frames.length; ++i) {
                if(this.frames[i].layerId == 100) {
                    this.currentFrame = this.frames[i];
                    this.frameIndex = i;
                    this.currentFrame.reset();
                    break;
                }
            }
        }

    }
}
