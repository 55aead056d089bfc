package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Built-in 132x176 skin whose layout values are fixed constants.
 */
public class SkinScreen
        extends Avatar {

    /**
     * Class constructor
     */
    public SkinScreen(){
        this.title = "skin-132x176-built-in/";
        this.verticalShift = 1;
        // This sound mode is passed to FileStore before any animation is loaded.
        this.soundMode = 1;
    }

    /**
     * Obtains the animation used as avatar
     */
    public LayerAnimation getAnimation(int state)
        throws CodedException {
        FileStore.setMode(this.soundMode);
        // State 101 gives the speaking animation. Every other state gives the idle animation. Both
        // are built once and cached.
        if (state == 101) {
            if (speakAnimation == null){
                speakAnimation
                        = new AnimatedSprite(state, -1, verticalShift,
                                             title + "animations/" + "speak", fileExtension,
                    1, 49, 59, new int[]{0, 1, 2, 3, 4});
            }
            return speakAnimation;
        } else {
            if (idleAnimation == null){
                idleAnimation
                        = new AnimatedSprite(100, 1, verticalShift,
                                             title + "animations/" + "default", fileExtension,
                    1, 46, 59, new int[]{0});
            }
            return idleAnimation;
        }
    }
    
    public final MediaClip getSound(int state){
        return null;
    }

    /**
     * Paints the frame of the screen
     *
     * @param g graphics object used for painting
     */
    public void paint(Graphics g) {
        g.setColor(0xff, 0xff, 0xff);
        // Fills only the white band from y 59 to 103. The rest of the screen is left to other
        // painters.
        g.fillRect(0, 59, screenWidth, 44);
    }

    /**
     * Gets screen width in pixels
     *
     * @return the screen width
     */
    public final int getWidth(){
        return 85;
    }

    /**
     * Gets spacing size used in the screen for spacing of elements
     *
     * @return the spacing element width
     */
    public final int getSpacing(){
        return screenWidth;
    }

    /**
     * Gets the top border width
     *
     * @return the border width
     */
    public final int getAvailableHeight(){
        return 50;
    }

    /**
     * Gets the image widht
     *
     * @return the images width
     */
    public final int getBorderWidth(){
        return 2;
    }

    /**
     * Gets free size of the image
     *
     * @return the from size of the image
     */
    public int getFreeWidth(){
        return 45;
    }

    /**
     * Gets the start index of the selection
     *
     * @return the selected index
     */
    public final int getSelectedIndex(){
        return -1;
    }

    /**
     * Gets start point, x coordinate of the screen
     *
     * @return the x coordinate
     */
    public final int getScrollX(){
        return 135;
    }

    /**
     * Gets start point, y coordinate of the screen. Used as start coordinates of the
     * avatar
     *
     * @return the start y coordinate of the screen
     */
    public final int getScrollY(){
        return 20;
    }

    /**
     * Gets the style of the screen texts like background color, forground,
     * shadow and so on.
     *
     * @return the stype flags
     */
    public final int getStyleFlags(){
        return 0;
    }

    /**
     * Gets the color of the selection bar
     *
     * @return the selection bar color
     */
    public final int getFrontColor(){
        return 0;
    }

    /**
     * Gets the selection bar highlight color
     *
     * @return the selection bar hightlight color
     */
    public final int getHighlightColor(){
        // The colour getters set the shared graphics colour as a side effect and return it as
        // 0xRRGGBB.
        graphics.setColor(0xdd, 0xe5, 0xe7);
        return graphics.getColor();
    }

    /**
     * Gets the borders color of the screen
     *
     * @return the color of the screen image border
     */
    public final int getBorderColor(){
        graphics.setColor(0x63, 0x65, 0x63);
        return graphics.getColor();
    }

    /**
     * Gets the scroll track color of the screen
     *
     * @return the color of the scroll track
     */
    public final int getScrollTrackColor(){
        graphics.setColor(0x7b, 0x8e, 0x80);
        return graphics.getColor();
    }

    /**
     * Gets the scrol track thumb color
     *
     * @return the color of the scroll thumb track
     */
    public final int getScrollThumbColor(){
        graphics.setColor(0x31, 0x25, 0x52);
        return graphics.getColor();
    }

    /**
     * Gets the background shadow color
     *
     * @return the shadow color of the background
     */
    public final int getShadowColor(){
        graphics.setColor(0xf8, 0x64, 0x00);
        return graphics.getColor();
    }
}
