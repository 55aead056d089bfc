/*
 * Loads an avatar's images, sprite animations, sound clips and scenes on first request, keyed by
 * integer type codes, and caches each one in a field so later calls return the same object.
 * getElement builds scenes from getAnimation and getSound, so scenes share animation objects: the
 * speak, laugh and idle scenes all hold the one idle animation, and code 107 hands back the speak
 * animation itself. Image and animation paths start with title and sound paths with subtitle.
 * Because each object is built only once, later changes to title, verticalShift or fileExtension
 * reach only assets that are not loaded yet.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Avatar extends ViewStyle {
    public Image backgroundImage;
    public Image spikeImage;
    public LayerAnimation
            idleAnimation,
            speakAnimation,
            appearAnimation,
            disappearAnimation,
            happyAnimation,
            unhappyAnimation,
            laughAnimation,
            downloadAnimation;
    public MediaClip
            appearSound,
            disappearSound,
            speakSound,
            laughSound,
            happySound,
            unhappySound;
    public Scene
            appearSequence,
            disappearSequence,
            speakSequence,
            idleSequence,
            happySequence,
            unhappySequence,
            laughSequence,
            downloadSequence;
    /**
     * The constructor replaces this Settings.imageExtension value with ".png", so image and frame
     * paths end in ".png" unless the field is reassigned before the first load.
     */
    public String fileExtension = Settings.imageExtension;
    /**
     * verticalShift is subtracted from every sprite's y offset, so a shift of 5 moves the appear
     * sprite from 0 to -5 and the speak sprite from 5 to 0.
     */
    public int
            screenWidth = 132,
            screenHeight = 176,
            verticalShift,
            baseline = 51,
            soundMode = 0,
            stance;
    public Avatar() {
        this.fileExtension = ".png";
        // stance starts at 2, which getBorderWidth reports and which makes getScrollX subtract 36.
        this.stance = 2;
    }

    /**
     * Returns the background image for type 0, the speech bubble spike for type 5, and null for
     * any other type. A failed load is swallowed and yields null; because the field then stays
     * null, the next call tries the load again. FileStore.setMode runs on every call, including
     * cache hits.
     */
    public Image getIcon(int type)  {
        FileStore.setMode(this.soundMode);
        try {
            if (type == 0) {
                if (backgroundImage == null) {
                    backgroundImage = FileStore.loadImage(
                            title + "images/" + "background" + fileExtension);
                }
                return backgroundImage;
            } else if (type == 5) {
                if (spikeImage == null) {
                    spikeImage = FileStore.loadImage(
                            title + "images/" + "speechbubble/" + "speechbubbleSpike" + fileExtension);
                }
                return spikeImage;
            }
        } catch (Exception e) {
        }
        return null;
    }

     /**
      * Returns the cached animation for codes 100 to 107, building it on first use, and null for
      * any other code; each sprite's y offset is 0 or 5 minus verticalShift.
      */
     public LayerAnimation getAnimation(int type) throws CodedException {
        FileStore.setMode(this.soundMode);
         if (type == 102) {
             if (appearAnimation == null) {
                 // Appear and disappear load the same appear frame files; disappear lists the
                 // frames in reverse, 8 down to 0, and both show each frame twice, 18 steps in
                 // all.
                 appearAnimation = new AnimatedSprite(type,
                         0, 0 - this.verticalShift,
                         title + "animations/" + "appear/appear",
                         fileExtension, 2, 36, 75,
                         new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8});
             }
             return appearAnimation;
         } else if (type == 103) {
             if (disappearAnimation == null) {
                 disappearAnimation = new AnimatedSprite(type,
                         0, 0 - this.verticalShift,
                         title + "animations/" + "appear/appear",
                         fileExtension, 2, 36, 75,
                         new int[]{8, 8, 7, 7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 0, 0});
             }
             return disappearAnimation;
         } else if (type == 101) {
             if (speakAnimation == null) {
                 speakAnimation = new AnimatedSprite(type,
                         0, 5 - this.verticalShift,
                         title + "animations/" + "speak/speak",
                         fileExtension, 1, 36, 70,
                         new int[]{0,1,2,3,4});
             }
               return speakAnimation;
         } else if (type == 100) {
                 if (idleAnimation == null) {
                     // Idle keeps one sprite with several alternative frame sequences; each
                     // addSequence call adds one sequence.
                     FrameSequence anim = new FrameSequence(type,
                             0, 5 - this.verticalShift,
                                     title + "animations/" + "idle/idle",
                                     fileExtension, 3, 36, 70);
                     // Every idle sequence starts on frame 0, and the highest frame used is 12, so
                     // the idle strip needs at least 13 frames.
                     anim.addSequence(new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
                     anim.addSequence(new int[]{0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3});
                     anim.addSequence(new int[]{0, 4, 0, 4});
                     anim.addSequence(new int[]{0, 5, 5, 5, 5, 6, 7, 7, 6, 5, 5, 5, 5});
                     anim.addSequence(new int[]{0, 8, 8, 9, 9, 9, 9, 9, 8, 8});
                     anim.addSequence(new int[]{0, 10, 11, 12, 12, 12, 12, 12, 11, 10});
                     idleAnimation = anim;
                 }
                 return idleAnimation;
         } else if (type == 104) {
             if (happyAnimation == null) {
                 happyAnimation = new AnimatedSprite(type,
                         0, 0 - this.verticalShift,
                         title + "animations/" + "happy/happy",
                         fileExtension, 1, 36, 75,
                         new int[]{0,1,2,3,3,2,1,0});
             }
               return happyAnimation;
         } else if (type == 107) {
             if (unhappyAnimation == null) {
                 // Unhappy has no frames of its own: the recursive call gives it the speak
                 // animation, so both fields refer to the same object, whose type code stays 101.
                 unhappyAnimation = getAnimation(101);
             }
               return unhappyAnimation;
         } else if (type == 105) {
             if (laughAnimation == null) {
                 laughAnimation = new AnimatedSprite(type,
                         0, 5 - this.verticalShift,
                         title + "animations/" + "laugh/laugh",
                         fileExtension, 1, 36, 70,
                         new int[]{0,1,2,1,2,1,2,1,0});
             }
               return laughAnimation;
         } else if (type == 106) {
             if (downloadAnimation == null) {
                     downloadAnimation = new AnimatedSprite(type,
                         0, 0 - this.verticalShift,
                         title + "animations/" + "download/download",
                         fileExtension, 2, 36, 75,
                         new int[]{0,1,2,3,4,5,6});
             }
               return downloadAnimation;
         }
             return null;
     }

    /**
     * Returns the clip for codes 200 to 205, built from subtitle plus a fixed .wav name and
     * soundMode, or null for other codes. When Settings.sound is off it returns null before
     * touching the cache, so no clip is created.
     */
    public MediaClip getSound(int type) {
        if (!Settings.sound) return null;
        if (type == 200) {
            if (appearSound == null) {
                appearSound = new MediaClip(type, subtitle + "appear.wav", soundMode);
            }
            return appearSound;
        } else if (type == 201) {
            if (speakSound == null) {
                speakSound = new MediaClip(type, subtitle + "speak.wav", soundMode);
            }
            return speakSound;
        } else if (type == 202) {
            if (laughSound == null) {
                laughSound = new MediaClip(type, subtitle + "laugh.wav", soundMode);
            }
            return laughSound;
        } else if (type == 203) {
            if (happySound == null) {
                happySound = new MediaClip(type, subtitle + "happy.wav", soundMode);
            }
            return happySound;
        } else if (type == 204) {
            if (unhappySound == null) {
                unhappySound = new MediaClip(type, subtitle + "unhappy.wav", soundMode);
            }
            return unhappySound;
        } else if (type == 205) {
            if (disappearSound == null) {
                disappearSound = new MediaClip(type, subtitle + "disappear.wav", soundMode);
            }
            return disappearSound;
        }
        return null;
    }

    /**
     * Builds the scenes for codes 300 to 360 from the animations and clips above. A scene built
     * while sound is off is given a null clip and, being cached, is not rebuilt when sound is
     * turned on later.
     */
    public Scene getElement(int type) throws CodedException {
        if (type == 300) {
            if (appearSequence == null) {
                appearSequence = new Scene(type);
                appearSequence.setFrame(getAnimation(102));
                appearSequence.setSound(getSound(200));
            }
            return appearSequence;
        } else if (type == 310) {
            if (disappearSequence == null) {
                disappearSequence = new Scene(type);
                disappearSequence.setFrame(getAnimation(103));
                disappearSequence.setSound(getSound(205));
            }
            return disappearSequence;
        } else if (type == 320) {
            if (speakSequence == null) {
                speakSequence = new Scene(type);
                // The speak scene holds two animations, speak first and idle second, and
                // putOverride maps each of them to itself; frames[0] and frames[1] are read back
                // from the scene in this array's order.
                LayerAnimation[] anims = new LayerAnimation[2];
                anims[0] = getAnimation(101);
                anims[1] = getAnimation(100);
                speakSequence.setFrames(anims);
                speakSequence.setSound(getSound(201));
                speakSequence.putOverride(speakSequence.frames[0], speakSequence.frames[0]);
                speakSequence.putOverride(speakSequence.frames[1], speakSequence.frames[1]);
            }
            return speakSequence;
        } else if (type == 340) {
            if (happySequence == null) {
                happySequence = new Scene(type);
                happySequence.setFrame(getAnimation(104));
                happySequence.setSound(getSound(203));
            }
            return happySequence;
        } else if (type == 345) {
            if (unhappySequence == null) {
                unhappySequence = new Scene(type);
                unhappySequence.setFrame(getAnimation(107));
                unhappySequence.setSound(getSound(204));
            }
            return unhappySequence;
        } else if (type == 350) {
            if (laughSequence == null) {
                laughSequence = new Scene(type);
                LayerAnimation[] anims = new LayerAnimation[2];
                anims[0] = getAnimation(105);
                anims[1] = getAnimation(100);
                laughSequence.setFrames(anims);
                laughSequence.setSound(getSound(202));
                laughSequence.putOverride(laughSequence.frames[0], laughSequence.frames[0]);
                laughSequence.putOverride(laughSequence.frames[1], laughSequence.frames[1]);
            }
            return laughSequence;
        } else if (type == 330) {
            // The idle and download scenes get no sound.
            if (idleSequence == null) {
                idleSequence = new Scene(type);
                idleSequence.setFrame(getAnimation(100));
                idleSequence.putOverride(idleSequence.frames[0], idleSequence.frames[0]);
            }
            return idleSequence;
        } else if (type == 360) {
            if (downloadSequence == null) {
                downloadSequence = new Scene(type);
                downloadSequence.setFrame(getAnimation(106));
                downloadSequence.putOverride(downloadSequence.frames[0], downloadSequence.frames[0]);
            }
            return downloadSequence;
        } else {
            // unknown types fall back to the speaking scene
            getElement(320);
            // The recursive call only fills speakSequence; its result is dropped and the field is
            // returned, so an unknown code yields the same object as code 320.
            return speakSequence;
        }
    }


    /**
     * getY reports screenHeight and getX reports screenWidth, which default to 176 and 132.
     */
    public final int
            getY() {return screenHeight;}
    public final int
            getX() { return screenWidth;}

    public final int
            getAlignment() { return baseline;}

    /**
     * Width, spacing and available height are fixed at 66, 66 and 81 whatever the screen size.
     */
    public int
            getWidth() {return 66;}

    public int
            getSpacing() { return 66;}

    public int
            getAvailableHeight() {return 81;}

   public int
            getBorderWidth() {return this.stance;}

    /**
     * With the default height of 176, this gives 142 when stance is 3 and 140 for any other
     * stance, including the default 2.
     */
    public int
            getScrollX() {
        if (stance == 3) return screenHeight - 34;
        else return screenHeight - 36;
    }

   public int
            getScrollY() {return 1;}

    /**
     * Sets the graphics color from the given RGB triple and returns what getColor then reports, so
     * calling it also changes the color for later drawing.
     */
    public int
            getSelectedIndex() {
        graphics.setColor(26,109,170);
        return graphics.getColor();
    }


}
