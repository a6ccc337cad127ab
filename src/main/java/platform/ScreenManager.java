package platform;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Puts the game's canvas on the phone's display and ends the MIDlet.
 */
public final class ScreenManager
{
    public static MIDlet midlet;

    public static final void show(Display display, Canvas canvas)
    {
        // The canvas draws its own soft-key labels. MIDP hands the soft keys to a canvas as key
        // codes only in full-screen mode.
        canvas.setFullScreenMode(true);
        display.setCurrent(canvas);
    }

    public static final void exit(int code)
    {
        midlet.notifyDestroyed();
    }
}
