/*
 * Draws a bordered horizontal progress bar with an optional caption below it, and can animate
 * toward a target value. Callers set a value directly with setPercent or start an animation with
 * setTarget. Each paint draws the current state and then advances percent by one step, so the
 * animation moves only as often as the owner repaints.
 */
package unnamed;

import com.siemens.ct.max.Max;

import javax.microedition.lcdui.Graphics;

/**
 * Progress bar class.
 */
public final class ProgressBar {

    private int left, top, width, height;
    public int percent;
    private int targetPercent = -1, stepSize = 1;
    private boolean showText;
    private int fontHeight = Settings.plainFont.getHeight();
    public String label;
    /**
     * -1 means no explicit color; paint then uses the value returned by
     * Max.getGame().getFreeMemory() as the fill color.
     */
    private int fillColor = -1;

    public ProgressBar() {
        this(38, 45, 50, 4);
    }

    public ProgressBar(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
        percent = 0;
    }

    /**
     * Paints the progress bar to graphics.
     */
    public final void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.drawRect(left, top, width, height);

        if (fillColor == -1) {
            g.setColor(Max.getGame().getFreeMemory());
        } else {
            g.setColor(fillColor);
        }
        // Clamps the stored field, not just the drawing, so later reads of percent also see at
        // most 100.
        if (percent > 100) {
            percent = 100;
        }
        // One pixel is reserved for the outline; with width 50 and percent 40 this gives 49*40/100
        // = 19 filled pixels.
        int completedWidth = ((width - 1) * percent) / 100;

        g.fillRect(left + 1, top + 1, completedWidth, height - 1);

        g.setColor(255, 255, 255);
        g.fillRect(left + completedWidth + 1, top + 1, width - completedWidth - 1, height - 1);

        g.setColor(190, 190, 190);
        g.drawLine(left + 1, top + height + 1, left + 1 + width, top + height + 1);
        g.drawLine(left + width + 1, top + 1, left + 1 + width, top + height + 1);

        // display the label or the percent text
        g.setColor(0, 0, 0);

        if (showText || label != null) {
            g.setFont(Settings.plainFont);
            String text;
            if (label == null) {
                text = Integer.toString(percent) + "%";
            } else {
                text = label;
            }
            int textWidth = Settings.plainFont.stringWidth(text);
            g.drawString(text, left + 2 + ((width - textWidth) / 2) + 1, top + height + 4, g.LEFT | g.TOP);
        }

        // Runs after drawing, so the new value shows on the next paint; from 60 with setTarget(80,
        // 15), paints store 75, then 80 (capped), then stop.
        if (targetPercent != -1 && percent < targetPercent) {
            percent += stepSize;

            if (percent > targetPercent) {
                percent = targetPercent;
            }
        }
    }

    /**
     * Sets current percent.
     */
    public final void setPercent(int p) {
        // Ignores values at or below the current one except 0, so the bar can be reset but
        // otherwise only grows; any accepted value cancels a running animation.
        if (p == 0 || p > percent) {
            percent = p;
            targetPercent = -1;
        }
    }

    /**
     * Sets target percent.
     */
    public final void setTarget(int target, int step) {
        targetPercent = target;
        stepSize = step;
    }

    /**
     * Returns the required height for displaying the progress bar.
     */
    public final int getHeight() {
        // fontHeight is measured from the plain font when the bar is created, so this covers the
        // bar and one caption line.
        return height + fontHeight;
    }

    /**
     * Sets new boundaries.
     */
    public final void setBounds(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
    }
}
