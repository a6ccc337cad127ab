/*
 * Checks word wrapping with the menu font and line splitting. It then draws 'A' with the image
 * font both as a character and as a string, and compares the two images pixel by pixel.
 */
package unnamed;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

class TextTest extends Play {
    @Test void wrappingAndSplittingLines() throws Throwable {
        Phone.run(TextTest.class, "text");
    }

    static void text() {
        // the menu font: words of two characters measure 11, a space 5
        TextFont font = GameUtil.getFont(2);
        // "aa bb" measures 11 + 5 + 11 = 27, which fills the width exactly. Adding " cc" would
        // make 43, so cc starts a line, and the newline before dd is kept.
        expect("aa bb\ncc\ndd".equals(GameUtil.wrapText("aa bb cc\ndd", font, 27)), "a line break where the width ends and at a newline");
        // At width 26, the 27 of "aa bb" no longer fits, so the line breaks before bb.
        expect("aa\nbb".equals(GameUtil.wrapText("aa bb", font, 26)), "one pixel less");
        // A word wider than 20 is not split; it gets a line of its own.
        expect("ab\nabcdefgh".equals(GameUtil.wrapText("ab abcdefgh", font, 20)), "a long word keeps its own line");

        // Three separators give four entries. The empty line between two separators is "", but the
        // entry after the trailing separator is null.
        String[] lines = GameUtil.splitLines("aa bb\n\ncc\n", '\n');
        same(4, lines.length, "a line for each separator and one more");
        expect("aa bb".equals(lines[0]) && "".equals(lines[1]) && "cc".equals(lines[2]) && lines[3] == null, "the lines");
        same(1, GameUtil.splitLines("", '\n').length, "an empty text");
    }

    @Test void aCharacterOfTheImageFontIsDrawnFromItsImage() throws Throwable {
        Phone.run(TextTest.class, "imageFont");
    }

    static void imageFont() {
        TextFont font = GameUtil.getFont(1);
        Image byChar = Image.createImage(40, 40), byString = Image.createImage(40, 40);
        // 17 is Graphics.HCENTER | Graphics.TOP, the same anchor for both calls.
        font.drawChar(byChar.getGraphics(), 'A', 20, 20, 17);
        font.drawString(byString.getGraphics(), "A", 20, 20, 17);
        int[] a = new int[40 * 40], b = new int[40 * 40];
        byChar.getRGB(a, 0, 40, 0, 0, 40, 40);
        byString.getRGB(b, 0, 40, 0, 0, 40, 40);
        expect(Arrays.equals(a, b), "drawChar draws the glyph that drawString draws");
    }
}
