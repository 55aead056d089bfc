/*
 * Draws the two soft-key labels in a bar along the bottom of the screen, coloured by the current
 * skin. `setBounds` must run first: it fixes the geometry and takes the skin that the draw methods
 * read. Each label is centred in its half, and the right label may add a check mark at the centre.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SoftKeyBar {
    public int width;
    public int baselineY;
    public int halfWidth;
    public int barHeight;
    public int textOffset;
    private ViewStyle skin;

    public final void setBounds(int width, int baselineY) {
        this.width = width;
        this.baselineY = baselineY;
        // For a width of 176, each half is 85 pixels, leaving a 6-pixel gap in the middle for the
        // check mark.
        this.halfWidth = (this.width / 2) - 3;
        this.skin = SkinManager.getCurrentSkin();
        this.barHeight = 18;
        this.textOffset = 2;
    }

    public final void drawLeftLabel(Graphics graphics, String label) {
        // The skin's selected index is used as the fill colour; -1 means no background is drawn.
        int selectionColor = this.skin.getSelectedIndex();
        if (selectionColor != -1) {
            graphics.setColor(selectionColor);
            graphics.fillRect(0, this.baselineY - this.barHeight, this.halfWidth, this.barHeight);
        }
        // For a half of 85 and a label 40 pixels wide, `textX` is 22. Labels wider than the half
        // are pinned to x = 1 instead of starting off-screen. Anchor 20 is TOP|LEFT.
        int textX = (this.halfWidth - Settings.boldFontAlt.stringWidth(label)) / 2;
        if (textX < 1) {
            textX = 1;
        }
        graphics.setColor(this.skin.getFrontColor());
        graphics.setFont(Settings.boldFontAlt);
        graphics.drawString(label, textX + 1, (this.baselineY - this.barHeight) + this.textOffset, 20);
    }

    public final void drawRightLabel(Graphics graphics, String label) {
        if (label == null) {
            return;
        }
        int selectionColor = this.skin.getSelectedIndex();
        if (selectionColor != -1) {
            graphics.setColor(selectionColor);
            graphics.fillRect(this.width - this.halfWidth, this.baselineY - this.barHeight, this.halfWidth, this.barHeight);
        }
        int textX = (this.halfWidth - Settings.boldFontAlt.stringWidth(label)) / 2;
        if (textX < 1) {
            textX = 1;
        }
        graphics.setColor(this.skin.getFrontColor());
        graphics.setFont(Settings.boldFontAlt);
        // The right half starts at `width - halfWidth`. With width 176 and `textX` 22, the label
        // is drawn at x = 91 + 2 + 22 = 115.
        graphics.drawString(label, (this.width - this.halfWidth) + 1 + textX + 1, (this.baselineY - this.barHeight) + this.textOffset, 20);
        if (!Settings.inDataDir) {
            drawCheckmark(graphics, label);
        }
    }

    public final void drawCheckmark(Graphics graphics, String label) {
        // No check mark is drawn when the label equals language string 62.
        if (label.equals(Settings.getLanguageString(62))) {
            return;
        }
        graphics.setColor(this.skin.getFrontColor());
        int checkX = (this.width / 2) - 5;
        int checkY = this.baselineY - 11;
        // Four passes, one pixel lower each time, draw a 4-pixel-thick tick: a 3-pixel stroke
        // down-right, then a 6-pixel stroke up-right. For width 176, it spans x 83 to 92.
        for (int i = 0; i < 4; i++) {
            graphics.drawLine(checkX, checkY + i, checkX + 3, (checkY + i) + 3);
            graphics.drawLine(checkX + 3, (checkY + i) + 3, checkX + 9, (checkY + i) - 3);
        }
    }
}
