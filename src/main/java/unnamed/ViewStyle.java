package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A configurable skin with layout properties.
 */
public abstract class ViewStyle {

  /** Spacing between buttons and scroll bar */
  public int spacing;

  /** Left and right margin */
  public int marginX;

  /** Top and bottom margin */
  public int marginY;

  /** Title label */
  public String title;

  /** Subtitle label */
  public String subtitle;

  /** Registered listeners */
  public Vector listeners;

  /**
   * Returns the alignment of the layout zone.
   *
   * @return alignment
   */
  public abstract int getAlignment();

  /** Graphics */
  public Graphics graphics;

  /**
   * Returns the borderwidth in pixel
   * 
   * @return borderwidth
   */
  public abstract int getBorderWidth ();

  /**
   * Returns the width of the area in pixel
   *
   * @return width
   */
  public abstract int getWidth();

  /**
   * Returns the height of the area in pixel
   * 
   * @return height
   */
  public abstract int getAvailableHeight();

  /**
   * Returns the x position of the area in pixel.
   * 
   * @return x position
   */
  public abstract int getX();

  /**
   * Returns the y position of the area in pixel.
   *
   * @return y position
   */
  public abstract int getY();

  /**
   * Returns the spacing between area and scroll bar
   * 
   * @return Space between scroll bar and items
   */
  public abstract int getSpacing();

  /**
   * Returns the height passed to the layout zone.
   * 
   * @return size in pixels
   */
  public abstract int getScrollX();

  /**
   * Returns the y position passed to the layout zone.
   * 
   * @return position in pixels
   */
  public abstract int getScrollY();

  /**
   * Returns the title of this skin.
   * 
   * @return current title of the skin
   */
  public String getTitle() {
    return title;
  }

  /**
   * Returns the backlight color.
   *
   * @return RGB color
   */
  public int getBackColor() {
    // These colour getters set the colour on the shared graphics context and return it as packed
    // RGB, so graphics must be assigned first or they throw; the call also changes the current
    // drawing colour as a side effect.
    graphics.setColor(255, 255, 255);
    return graphics.getColor();
  }

  /**
   * Returns the border color.
   *
   * @return RGB color
   */
  public int getBorderColor() {
    return 0;
  }

  /**
   * Returns the fill color.
   *
   * @return RGB color
   */
  public int getFillColor() {
    graphics.setColor(255, 255, 255);
    return graphics.getColor();
  }

  /**
   * Returns the foreground color.
   *
   * @return RGB color
   */
  public int getFrontColor() {
    graphics.setColor(255, 255, 255);
    return graphics.getColor();
  }

  /**
   * Returns the text color.
   *
   * @return RGB color
   */
  public int getNormalTextColor() {
    return 0;
  }

  /**
   * Returns the highlighted text color.
   *
   * @return RGB color
   */
  public int getFocusTextColor() {
    return 0;
  }

  /**
   * Returns the text highlighting color.
   *
   * @return RGB color
   */
  public int getHighlightColor() {
    graphics.setColor(182, 219, 255);
    return graphics.getColor();
  }

  /**
   * Returns the drop shadow color.
   *
   * @return RGB color
   */
  public int getShadowColor() {
    graphics.setColor(109, 146, 255);
    return graphics.getColor();
  }

  /**
   * Returns the scroll track color.
   *
   * @return RGB color
   */
  public int getScrollTrackColor() {
    graphics.setColor(146, 182, 255);
    return graphics.getColor();
  }

  /**
   * Returns the scroll thumb color.
   *
   * @return RGB color
   */
  public int getScrollThumbColor() {
    graphics.setColor(0, 109, 255);
    // Callers pass the value straight back to setColor, so the side effect of calling this is
    // harmless there.
    return graphics.getColor();
  }

  /**
   * Returns the x position minus the width of the area.
   *
   * @return size in pixels
   */
  public int getFreeWidth() {
    // getX is treated as the right edge of the area, so this gives the left edge.
    return getX() - getWidth();
  }

  /**
   * Returns the text offset for the small text.
   *
   * @return offset in pixels
   */
  public int getTextOffset() {
    return 0;
  }

  /**
   * Returns the skin style flags.
   *
   * @return style flags
   */
  public int getStyleFlags() {
    return 0;
  }

  /**
   * Returns the menu icon at the specified index.
   *
   * @param index
   *          menu index
   * @return image object for the menu item or <CODE>null</CODE> if it doesn't
   *         have an image associated
   */
  public abstract Image getIcon(int index);

  /**
   * Returns the index of the selected menu item.
   *
   * @return item index or -1 for no item
   */
  public int getSelectedIndex() {
    return -1;
  }

  /**
   * Returns the element behind the index of the selected item.
   *
   * @param index
   *          menu index
   * @return menu item at the specified index
   */
  public abstract Scene getElement(int index) throws CodedException;

  /**
   * Returns the left padding for the text.
   *
   * @return padding in pixels
   */
  public int getLeftPadding() {
    return 0;
  }

  /**
   * Adds a skin listener.
   *
   * @param clip
   *          listener to add
   */
  public final void addListener(MediaClip clip) {
    // Auto-initialize list
    if (listeners == null) {
      listeners = new Vector();
    }
    listeners.addElement(clip);
  }

  /**
   * Disposes and removes all the skin listeners.
   */
  public final void disposeListeners() {
    if (listeners == null) {
      return;
    }
    // Every listener is stopped before the list is dropped; adding another listener later creates
    // a new vector.
    for (int i = 0; i < listeners.size(); i++) {
      MediaClip screenListener = (MediaClip) listeners.elementAt(i);
      screenListener.stop();
    }
    listeners = null;
  }

  /**
   * Paints this view.
   * 
   * @param g
   *          current graphics context
   */
  public void paint(Graphics g) {
  }

  /**
   * Tests whether the current screen can close properly.
   * 
   * @return <CODE>true</CODE> if the screen is closable; <CODE>false</CODE>
   *         otherwise
   */
  public boolean isClosable() {
    return false;
  }

  /**
   * Returns whether a component is busy performing an operation.
   *
   * @return <CODE>true</CODE> if an operation is active; <CODE>false</CODE>
   *         otherwise
   */
  public boolean isBusy() {
    return false;
  }

}
