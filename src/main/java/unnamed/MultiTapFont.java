/*
 * Draws text with a bitmap font, and separately keeps one static multi-tap entry buffer that every
 * instance shares. Glyphs come from a sprite set drawn through GameUtil by fontId, or from a
 * single strip image whose per-glyph x offsets sit in charCoords. In both cases glyphIndex picks
 * the glyph, and the anchor bits shift x and y before drawing left to right. On the entry side,
 * pressKey cycles a pending letter, tick commits it after a pause, and commit, backspace and
 * clearText all act on the same buffer, capped at maxLength.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MultiTapFont implements TextFont {

  public final int fontId;
  private final int spacing;
  private final int height;
  private final int baseline;
  /**
   * Width per glyph slot, read through glyphIndex; when null, every character is as wide as one
   * frame of the fontId sprite.
   */
  private byte[] charWidths;
  private byte[] charIndex;
  private Image image;
  private byte[] charCoords;
  private static final int[] keyCodes = {
    Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
    Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9
  };
  private static final String[] multiTapLetters = {
    " 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
  };
  private static StringBuffer text = new StringBuffer();
  private static char pending;
  private static int idleCount;
  private static int maxLength;

  public MultiTapFont(int fontId_, int spacing_, int height_, int baseline_) {
    fontId = fontId_;
    spacing = spacing_;
    height = height_;
    baseline = baseline_;
  }

  public MultiTapFont(int fontId_, int spacing_, int height_, int baseline_, byte[] charWidths_) {
    this(fontId_, spacing_, height_, baseline_);
    charWidths = charWidths_;
  }

  public MultiTapFont(int fontId_, int spacing_, int height_, int baseline_, byte[] charWidths_, byte[] charIndex_) {
    this(fontId_, spacing_, height_, baseline_, charWidths_);
    charIndex = charIndex_;
  }

  public MultiTapFont(Image image_, int spacing_, int height_, int baseline_, byte[] charWidths_, byte[] charIndex_, byte[] charCoords_) {
    fontId = -1;
    image = image_;
    spacing = spacing_;
    height = height_;
    baseline = baseline_;
    charWidths = charWidths_;
    charIndex = charIndex_;
    charCoords = charCoords_;
  }

  /**
   * Sums glyph widths and adds spacing only between characters: three glyphs of width 5 with
   * spacing 1 give 15 + 2 = 17, and an empty string gives -spacing. Without width tables the
   * result is length times the sprite width, with no spacing.
   */
  public final int stringWidth(final String str) {
    if (charWidths != null) {
      int idx = str.length();
      int totalWidth = 0;

      while (--idx >= 0) {
        totalWidth += charWidth(str.charAt(idx));
      }

      return totalWidth + (str.length() - 1) * spacing;
    }

    return str.length() * GameUtil.spriteWidth(fontId);
  }

  public final int charWidth(final char ch) {
    if (charWidths != null) {
      return charWidths[glyphIndex(ch)];
    }

    return GameUtil.spriteWidth(fontId);
  }

  public final int getLineHeight() {
    if (image != null) {
      return image.getHeight();
    }

    return GameUtil.spriteHeight(fontId);
  }

  public final int getHeight() {
    return height;
  }

  public final int getBaseline() {
    return baseline;
  }

  /**
   * Glyph slots start at the space character, so 'A' (65) is slot 33 before any remapping through
   * charIndex.
   */
  private final int glyphIndex(final char ch) {
    if (charIndex != null) {
      return charIndex[ch - 32];
    }

    return ch - 32;
  }

  public final void drawString(final Graphics g, final String str, int x, int y, final int anchor) {
    // LEFT and TOP leave x and y unchanged.
    if ((anchor & Graphics.RIGHT) != 0) {
      x -= stringWidth(str);
    } else if ((anchor & Graphics.HCENTER) != 0) {
      x -= stringWidth(str) / 2;
    }

    if ((anchor & Graphics.BOTTOM) != 0) {
      y -= getLineHeight();
    } else if ((anchor & Graphics.BASELINE) != 0) {
      y -= getBaseline();
    } else if ((anchor & Graphics.VCENTER) != 0) {
      y -= (getBaseline() + getHeight()) / 2;
    }

    int ci;
    int i;

    if (image != null) {
      ci = str.length();

      for (i = 0; i < ci; i++) {
        char ch = str.charAt(i);
        int idx = glyphIndex(ch);
        // glyph's x offset in the image, stored big-endian in two bytes
        short srcX = (short) ((charCoords[2 * idx] & 0xFF) << 8 | (charCoords[2 * idx + 1] & 0xFF) << 0);
        GameUtil.drawClippedImage(g, image, srcX, 0, charWidth(ch), image.getHeight(), x, y);
        x += charWidth(ch) + spacing;
      }
    } else {
      ci = str.length();

      for (i = 0; i < ci; i++) {
        char ch = str.charAt(i);
        GameUtil.drawSpriteFrame(fontId, g, glyphIndex(ch), x, y);
        x += charWidth(ch) + spacing;
      }
    }
  }

  public final void drawChar(final Graphics g, final char ch, int x, int y, final int anchor) {
    if ((anchor & Graphics.RIGHT) != 0) {
      x -= charWidth(ch);
    } else if ((anchor & Graphics.HCENTER) != 0) {
      x -= charWidth(ch) / 2;
    }

    if ((anchor & Graphics.BOTTOM) != 0) {
      y -= getLineHeight();
    } else if ((anchor & Graphics.BASELINE) != 0) {
      y -= getBaseline();
    } else if ((anchor & Graphics.VCENTER) != 0) {
      y -= (getBaseline() + getHeight()) / 2;
    }

    // x and y already hold this character's anchor shift, so TOP | LEFT keeps drawString from
    // shifting them a second time.
    drawString(g, String.valueOf(ch), x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static final void setMaxLength(final int newMax) {
    maxLength = newMax;
  }

  public static final void clearText() {
    text.setLength(0);
    pending = 0;
    idleCount = 0;
  }

  public static final StringBuffer getText() {
    return text;
  }

  public static final char getPending() {
    return pending;
  }

  /**
   * Codes KEY_NUM0 to KEY_NUM9 are the keys '0' to '9'. Repeating a key advances through its
   * letters; a different key commits the pending letter and starts at the first letter. An
   * unmatched code throws.
   */
  private static final void cycleKey(final int keyCode) {
    for (int idx = 0; idx < keyCodes.length; idx++) {
      if (keyCodes[idx] == keyCode) {
        // No character appears on two keys, so finding the pending letter in this key's list means
        // the same key was pressed again; a pending value of 0 matches nothing.
        for (int i = 0; i < multiTapLetters[idx].length(); i++) {
          if (multiTapLetters[idx].charAt(i) == pending) {
            pending = multiTapLetters[idx].charAt(GameUtil.wrapIndex(i + 1, 0, multiTapLetters[idx].length()));
            return;
          }
        }

        // A different key, or no pending letter, lands here: the old letter is committed first, so
        // pressing 2 then 3 stores 'A' and leaves 'D' pending.
        commit();
        pending = multiTapLetters[idx].charAt(0);
        return;
      }
    }

    throw new IllegalStateException();
  }

  public static final void backspace() {
    // A pending letter is dropped before any committed one, and Math.max keeps an empty buffer at
    // length 0.
    if (pending != 0) {
      pending = 0;
    } else {
      text.setLength(Math.max(text.length() - 1, 0));
    }
  }

  public static final void pressKey(final int keyCode) {
    // maxLength starts at 0, so nothing is accepted until setMaxLength runs; a full buffer or any
    // non-digit code is ignored, so cycleKey never throws from here.
    if (text.length() < maxLength) {
      if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
        idleCount = 0;
        cycleKey(keyCode);
      }
    }
  }

  public static final void tick() {
    // pressKey zeroes idleCount, so the pending letter commits on the 13th tick after the last
    // press; later ticks call commit, which does nothing with no pending letter.
    if (++idleCount > 12) {
      commit();
    }
  }

  private static final void commitPending() {
    // With the buffer full, the pending letter is discarded instead of appended.
    if (text.length() < maxLength) {
      text.append(pending);
    }

    pending = 0;
  }

  public static final void commit() {
    if (pending != 0) {
      commitPending();
    }
  }

}
