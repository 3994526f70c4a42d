/*
 * Runs the game inside the headless MicroEmulator once per JVM and gives tests reflective access
 * to the GameCanvas's private fields and methods by name. start launches the emulator, and attach
 * waits for Main, its canvas and the title menu; restart ends the MIDlet and starts it again while
 * keeping the record stores. Tests press keys held across updates and synchronise on frameCount
 * and on field values through polling waits that fail after 20 seconds. title, newGame,
 * confirmScript and warp build on these to bring the game to a known state before each test.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game once per JVM in the headless emulator, as Main starts it, and reaches
 * into the canvas by reflection.
 */
final class Game {
    // Key codes of the emulated phone.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, CONFIRM = -7;

    /**
     * Replaced on every attach; all the reflective helpers act on the current canvas.
     */
    static Main main;
    static GameCanvas canvas;

    private Game() {
    }

    static synchronized void start() throws Exception {
        // Later calls return at once, and synchronized keeps two callers from launching two
        // emulators.
        if (main != null) {
            return;
        }
        // Set before the emulator starts, so no AWT window is opened.
        System.setProperty("java.awt.headless", "true");
        // The system class loader makes the MIDlet's Main and GameCanvas the same classes that the
        // casts here name, and --rms memory keeps record stores in memory.
        Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "--rms", "memory", "Main"});
        attach();
    }

    /**
     * Ends the MIDlet if it still runs (destroyApp), then has the emulator start Main anew, as the
     * phone would; the record stores are kept.
     */
    static void restart() throws Exception {
        final Main old = main;
        // The loop's thread is found before destroyApp, while Main.run is still on its stack.
        Thread loop = loop();
        // destroyApp is called only if the old MIDlet is still the current one.
        if (MIDletBridge.getCurrentMIDlet() == old) {
            old.destroyApp(true);
        }
        // Once run returns, the loop's thread ends the MIDlet and starts the emulator's launcher.
        if (loop != null) {
            // The join is bounded, so a loop that does not end falls through to the wait below,
            // which then times out.
            loop.join(20000);
        }
        waitFor("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != old;
            }
        });
        // Common's private static instance is read by reflection so its initMIDlet can start Main
        // again.
        Field emulator = Common.class.getDeclaredField("instance");
        emulator.setAccessible(true);
        ((Common) emulator.get(null)).initMIDlet(true);
        attach();
    }

    /** The game loop's thread (Main.run), or null once it has ended. */
    static Thread loop() {
        // Scans every live thread's stack for a Main.run frame; null means no game loop runs.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals("Main") && frame.getMethodName().equals("run")) {
                    return thread.getKey();
                }
            }
        }
        return null;
    }

    private static void attach() throws Exception {
        // Clearing main first ensures the wait picks up only the MIDlet that is current now.
        main = null;
        waitFor("the game canvas", new Callable<Boolean>() {
            public Boolean call() {
                Object current = MIDletBridge.getCurrentMIDlet();
                main = current instanceof Main ? (Main) current : null;
                // Main counts only once its display shows the GameCanvas.
                return main != null && Display.getDisplay(main).getCurrent() instanceof GameCanvas;
            }
        });
        canvas = (GameCanvas) Display.getDisplay(main).getCurrent();
        // The splash gives way to the title menu.
        waitFor("gameMode", 2);
        waitFor("sceneState", 11);
        // The same update goes on to read the settings and the saved game's presence.
        frames(1);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The condition is polled every 10 ms for 20 s; a null or false result keeps waiting.
        long end = System.currentTimeMillis() + 20000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /**
     * Brings the game to the title menu: from a map, through the system menu's "back to title"
     * state (12), once the hero walks.
     */
    static void title() throws Exception {
        start();
        // On a map, the system menu's state is set only once the hero is walking.
        if (i("gameMode") == 3) {
            waitFor("walking", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return i("scriptState") == 2 && i("sceneState") == 19 && i("gameMode") == 3;
                }
            });
            set("sceneState", 12);
        }
        waitFor("gameMode", 2);
        waitFor("sceneState", 11);
    }

    /** Starts a new game from the title menu and confirms through the opening script. */
    static void newGame() throws Exception {
        title();
        set("menuIndex", 0);
        press(FIRE);
        waitFor("gameMode", 3);
        confirmScript();
    }

    /** Confirms each line the script shows until the script hands back walking. */
    static void confirmScript() throws Exception {
        // The opening gets 60 s; FIRE is pressed only while opcode 21 is up, and single updates
        // pass otherwise.
        long end = System.currentTimeMillis() + 60000;
        while (i("scriptState") != 2 && System.currentTimeMillis() < end) {
            if (i("scriptState") == 1 && i("scriptOpcode") == 21) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
        waitFor("scriptState", 2);
        waitFor("sceneState", 19);
    }

    /**
     * From walking, takes the game's own exit path (state 58) to the entry of the map; maps 2 to
     * 13 need their pair paid in Main.stats by the caller.
     */
    static void warp(int map, int entry) throws Exception {
        waitFor("sceneState", 19);
        set("warpTarget", map << 16 | entry);
        set("stepCounter", 0);
        set("sceneState", 58);
        set("screenState", 58);
        waitFor("level2", map);
        waitFor("sceneState", 19);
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
        // The target is fixed before waiting, so the frames are counted from this call.
        final int end = i("frameCount") + n;
        waitFor(n + " frames", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return i("frameCount") >= end;
            }
        });
    }

    /** Holds the key across two updates, then lets it go. */
    static void press(int key) throws Exception {
        // Held across two updates so at least one update sees the key down.
        call("keyPressed", key);
        frames(2);
        call("keyReleased", key);
        frames(1);
    }

    /**
     * The first declared method with this name and parameter count is used, so overloads of equal
     * arity are not told apart; invoke unboxes the arguments.
     */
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
        // getDeclaredField finds only fields declared in GameCanvas itself, not inherited ones.
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
