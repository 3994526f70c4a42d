import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game once per JVM in the headless emulator, as Main starts it, and reaches
 * into the canvas by reflection.
 */
final class Game {
    // Key codes of the emulated phone.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, CONFIRM = -7;

    static Main main;
    static GameCanvas canvas;

    private Game() {
    }

    static synchronized void start() throws Exception {
        if (main != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "--rms", "memory", "Main"});
        waitFor("the game canvas", new Callable<Boolean>() {
            public Boolean call() {
                main = (Main) MIDletBridge.getCurrentMIDlet();
                return main != null && Display.getDisplay(main).getCurrent() instanceof GameCanvas;
            }
        });
        canvas = (GameCanvas) Display.getDisplay(main).getCurrent();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the int field has the value. */
    static void waitFor(final String field, final int value) throws Exception {
        waitFor(field + " == " + value, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return i(field) == value;
            }
        });
    }

    /** Waits for n updates of the game loop. */
    static void frames(int n) throws Exception {
        final int end = i("animFrame2") + n;
        waitFor(n + " frames", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return i("animFrame2") >= end;
            }
        });
    }

    /** Holds the key across two updates, then lets it go. */
    static void press(int key) throws Exception {
        call("keyPressed", key);
        frames(2);
        call("keyReleased", key);
        frames(1);
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static int i(String name) throws Exception {
        return field(name).getInt(canvas);
    }

    static boolean b(String name) throws Exception {
        return field(name).getBoolean(canvas);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
