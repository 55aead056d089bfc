package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** The animated sprite resource */
public class AnimatedSprite extends LayerAnimation {

  /**
   * Constructs the animated sprite.
   * 
   * @param index The layer index where the sprite is drawn
   * @param x The x-coordinate
   * @param y The y-coordinate
   * @param path The path prefix of the sprite image files
   * @param ext The extension of the sprite image files
   * @param numImages The number of images
   * @param width The width of a frame
   * @param height The height of a frame
   * @param strip The frame sequence
   */
  public AnimatedSprite(int index, int x, int y, String path, String ext,
    int numImages, int width, int height, int[] strip) throws CodedException {
    super(index);

    try {
      this.frameSequence = strip;
      this.sequenceIndex = 0;

      // Create the individual frames
      this.frames = new Sprite[numImages];
      for (int i = 0; i < numImages; i++) {
        Image img;
        if ((img = FileStore.loadImage(path + Integer.toString(i + 1) + ext))
              .getWidth() > 0) {
          this.frames[i] = new Sprite(img, width, height);
          this.frames[i].setPosition(x, y);
          this.frames[i].setVisible(false);
          this.layers.append(this.frames[i]);

          if (i == 0) {
            // The number of frames per image is its area divided by the frame area; for example, a
            // 64x32 image with 16x16 frames gives 8. Only the first image is measured.
            this.columnCount = (img.getWidth() * img.getHeight())
                            / (width * height);
          }
        } else {
          // An image with zero width aborts loading, and the skin is reset by the catch below.
          throw new CodedException(230);
        }
      }

      // Establish sequence
      if (strip != null) {
        this.sequenceLength = strip.length;
        this.sequenceIndex = 0;
        this.frameIndex = strip[0];
        showFrame();
      }
    } catch (Exception e) {
      SkinManager.setSkin(null);
    }
  }

  /** Updates frame. */
  public void update() {
    // go to the next frame in the sequence, but it may stay the same
    if (!isDone()) {

      // Increment the sequence index
      this.sequenceIndex++;
      // The index is incremented before it is read, so the first update shows the second entry of
      // the strip; a -1 entry keeps the current frame.
      this.frameIndex = this.frameSequence[this.sequenceIndex];

      // Check for a redraw event
      if (this.frameIndex != -1) {
        showFrame();
      }
    }
  }

  /* Shows the current frame. */
  private void showFrame() {
    if (columnCount < 1) {
      // With no usable frame count, the stop index is set to the last entry of the sequence.
      stopIndex = sequenceLength - 1;
    } else if (frameIndex == -1) {
      return;
    } else {
      // Determine the strip and column
      int strip = frameIndex / columnCount;
      int col = frameIndex % columnCount;

      if (strip < frames.length) {

        // Show the strip
        if (currentStrip != frames[strip]) {
          if (currentStrip != null) {
            currentStrip.setVisible(false);
          }

          currentStrip = frames[strip];
          currentStrip.setVisible(true);
        }

        // Show the column
        frames[strip].setFrame(col);
      } else {
        // frame index exceeds image strips
        stopIndex = sequenceIndex;
      }
    }
  }

  /** Resets the sequence to the beginning */
  public void reset() {
    this.sequenceIndex = 0;
    if (this.frameSequence != null) {
      this.frameIndex = this.frameSequence[0];
    }
    showFrame();
    // The stop index is cleared after the first frame is shown, so an overflow recorded by
    // showFrame is discarded.
    this.stopIndex = -1;

  }
}
