package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator as the phone does, and runs a test's steps inside the running
 * MIDlet: the game's classes live in the MIDlet's class loader, so the steps are loaded through it.
 * The frame thread is paused, so the steps tick the game themselves.
 */
final class Phone {
    private static MIDlet midlet;

    static Object run(Class<?> steps, String name, Object... args) throws Throwable {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--device", "phone/device.xml", "unnamed.GameUtil"});
            waitForStart();
        }
        for (Method method : midlet.getClass().getClassLoader().loadClass(steps.getName()).getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true); // the class is another package's at run time, in another loader
                try {
                    return method.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Ends the MIDlet and starts it anew; the record stores stay, as on a phone. */
    static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(false);
        waitForStart();
    }

    private static void waitForStart() throws Exception {
        MIDlet old = midlet;
        for (int i = 0; i < 200; i++) {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            Displayable shown = current == null || current == old ? null : Display.getDisplay(current).getCurrent();
            if (shown != null) {
                midlet = current;
                shown.getClass().getMethod("pause").invoke(shown);
                Thread.sleep(300); // lets a frame already under way finish
                return;
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("the MIDlet did not start");
    }
}
