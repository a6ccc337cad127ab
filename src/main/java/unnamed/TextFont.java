/*
 * Text measuring and drawing contract: widths per string or character, a line height, and anchored
 * drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface TextFont {
    int stringWidth(String text);
    int charWidth(char character);
    int getLineHeight();
    void drawString(Graphics canvas, String text, int x, int y, int anchor);
    void drawChar(Graphics canvas, char character, int x, int y, int anchor);
}
