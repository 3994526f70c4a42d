import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class TitleMenuTest {
    private static void open(int row) throws Exception {
        Game.title();
        FieldPlay.cursorTo(row);
        Game.press(Game.FIRE);
    }

    @Test
    public void cursorMovesOverTheSevenRowsAlsoAfterASubPage() throws Exception {
        Game.title();
        assertEquals(0, Game.i("menuIndex"));
        for (int n = 1; n <= 7; n++) {
            Game.press(Game.DOWN);
        }
        // Row 6 (quit) is the last: the cursor stops there, and at row 0 going up.
        assertEquals(6, Game.i("menuIndex"));
        Game.press(Game.UP);
        assertEquals(5, Game.i("menuIndex"));
        // Back from a sub page (about, row 4) leaves all seven rows reachable.
        open(4);
        Game.waitFor("sceneState", 17);
        Game.press(Game.BACK);
        Game.waitFor("sceneState", 11);
        assertEquals(4, Game.i("menuIndex"));
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(6, Game.i("menuIndex"));
    }

    @Test
    public void soundSettingIsStoredInRecordOneAndReadAtTheNextStart() throws Exception {
        Game.title();
        boolean before = Game.b("soundEnabled");
        try {
            setSound(!before);
            assertEquals(!before, Game.b("soundEnabled"));
            assertEquals(before ? 0 : 1, recordOne());
            Game.restart();
            assertEquals(!before, Game.b("soundEnabled"));
        } finally {
            setSound(before);
        }
        assertEquals(before ? 1 : 0, recordOne());
    }

    private static void setSound(boolean on) throws Exception {
        open(2);
        Game.waitFor("sceneState", 15);
        assertEquals(Game.b("soundEnabled") ? 0 : 1, Game.i("menuIndex"));
        // Row 0 is on, row 1 off; the page has these two rows only.
        Game.press(on ? Game.UP : Game.DOWN);
        Game.press(on ? Game.UP : Game.DOWN);
        assertEquals(on ? 0 : 1, Game.i("menuIndex"));
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", 11);
        assertEquals(2, Game.i("menuIndex"));
    }

    private static int recordOne() throws Exception {
        RecordStore store = RecordStore.openRecordStore("pa2", false);
        try {
            return store.getRecord(1)[0];
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void helpShowsItsTwoPagesAndAboutItsPageAndBackReturns() throws Exception {
        open(3);
        Game.waitFor("sceneState", 16);
        Image[] pages = (Image[]) Game.get("effectImages");
        assertNotNull(pages[5]);
        assertNotNull(pages[6]);
        // paint shows effectImages[5 + menuIndex]: page 0, then page 1, and no further.
        assertEquals(0, Game.i("menuIndex"));
        Game.press(Game.DOWN);
        assertEquals(1, Game.i("menuIndex"));
        Game.press(Game.DOWN);
        assertEquals(1, Game.i("menuIndex"));
        Game.press(Game.UP);
        assertEquals(0, Game.i("menuIndex"));
        Game.press(Game.BACK);
        Game.waitFor("sceneState", 11);
        assertEquals(3, Game.i("menuIndex"));

        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", 17);
        assertNotNull(pages[7]);
        Game.press(Game.BACK);
        Game.waitFor("sceneState", 11);
        assertEquals(4, Game.i("menuIndex"));
    }

    @Test
    public void moreGamesRequestsTheGamesAddress() throws Exception {
        Game.title();
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        final List<Object> urls = new ArrayList<Object>();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            urls.add(args[0]);
                            return Boolean.FALSE;
                        }
                        return method.invoke(emulator, args);
                    }
                }));
        try {
            open(5);
            Game.frames(2);
        } finally {
            MIDletBridge.setMicroEmulator(emulator);
        }
        assertEquals(1, urls.size());
        assertEquals("http://wap.gameportal.example", urls.get(0));
        assertEquals(2, Game.i("gameMode"));
        assertEquals(11, Game.i("sceneState"));
    }

    @Test
    public void continueWithoutASavedGameStaysOnTheMenu() throws Exception {
        Game.title();
        FieldPlay.dropSavedGame(Game.b("soundEnabled"));
        Game.restart();
        assertFalse(Game.b("canInteract"));
        open(1);
        Game.frames(3);
        assertEquals(2, Game.i("gameMode"));
        assertEquals(11, Game.i("sceneState"));
        assertEquals(1, Game.i("menuIndex"));
    }

    private static int triggers() throws Exception {
        int n = 0;
        for (byte[] trigger : (byte[][]) Game.get("enemyCounts")) {
            n += trigger[1] != 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aNewGameStartsWithoutTheLastGamesScriptTriggers() throws Exception {
        Game.newGame();
        int opening = triggers();
        assertTrue(opening > 0);
        // Back to the title and a new game again: the opening adds its triggers to an empty list.
        Game.newGame();
        assertEquals(opening, triggers());
    }

    @Test
    public void quitEndsTheMIDlet() throws Exception {
        final Main main = Game.main;
        Game.title();
        FieldPlay.cursorTo(6);
        // The loop stops, so the key is not held across updates here.
        Game.call("keyPressed", Game.FIRE);
        Game.call("keyReleased", Game.FIRE);
        Game.waitFor("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != main;
            }
        });
        assertTrue(Game.b("quit"));
        Game.restart();
    }
}
