/*
 * Tests the seven-row title menu through key presses. The tests cover cursor limits, the help and
 * about pages, and the sound setting stored in record 1 of the "pa2" record store and read again
 * after a restart. They also cover the more-games row, which makes a platform request; continue
 * with no save; and quit. The more-games test puts a proxy in place of the emulator so it can
 * record the request, then puts the real emulator back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class TitleMenuTest {
    private static void open(int row) throws Exception {
        // Each use starts from the title menu, so the row is reached the same way every time.
        Game.title();
        FieldPlay.cursorTo(row);
        Game.press(Game.FIRE);
    }

    @Test
    public void cursorMovesOverTheSevenRowsAlsoAfterASubPage() throws Exception {
        Game.title();
        // Seven presses would pass row 6 if the cursor did not stop there.
        for (int n = 0; n < 7; n++) {
            Game.press(Game.DOWN);
        }
        // Row 6 (quit) is the last: the cursor stops there, and at row 0 going up.
        assertEquals(6, Game.i("menuIndex"));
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
            Sound.set(!before);
            // The stored byte is 1 for music on and 0 for off; for example, turning music on from
            // off leaves 1.
            assertEquals(before ? 0 : 1, recordOne());
            Game.restart();
            assertEquals(!before, Game.b("soundEnabled"));
        } finally {
            Sound.set(before);
        }
        assertEquals(before ? 1 : 0, recordOne());
    }

    private static int recordOne() throws Exception {
        // false means the store is not created, so a missing store makes this throw instead of
        // returning an empty value.
        RecordStore store = RecordStore.openRecordStore("pa2", false);
        int value = store.getRecord(1)[0];
        store.closeRecordStore();
        return value;
    }

    @Test
    public void helpShowsItsTwoPagesAndAboutItsPageAndBackReturns() throws Exception {
        open(3);
        Game.waitFor("sceneState", 16);
        // paint shows menuImages[5 + menuIndex]: page 0, then page 1, and no further.
        assertEquals(0, Game.i("menuIndex"));
        Game.press(Game.DOWN);
        assertEquals(1, Game.i("menuIndex"));
        Game.press(Game.DOWN);
        assertEquals(1, Game.i("menuIndex"));
        Game.press(Game.BACK);
        Game.waitFor("sceneState", 11);
        assertEquals(3, Game.i("menuIndex"));

        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", 17);
        Game.press(Game.BACK);
        Game.waitFor("sceneState", 11);
        assertEquals(4, Game.i("menuIndex"));
    }

    @Test
    public void moreGamesRequestsTheGamesAddress() throws Exception {
        Game.title();
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        List<Object> urls = new ArrayList<Object>();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        return urls.add(args[0]) && false;
                    }
                    return method.invoke(emulator, args);
                }));
        try {
            open(5);
        } finally {
            // The real emulator is put back even if opening the row fails, so later tests use it.
            MIDletBridge.setMicroEmulator(emulator);
        }
        assertEquals("[http://wap.gameportal.example]", urls.toString());
        // The menu stays up (mode 2, state 11) after the request.
        assertEquals(2, Game.i("gameMode"));
        assertEquals(11, Game.i("sceneState"));
    }

    @Test
    public void continueWithoutASavedGameStaysOnTheMenu() throws Exception {
        Game.title();
        // Only record 1 (sound, written back by the game's saveSettings) is left.
        RecordStore.deleteRecordStore("pa2");
        Game.call("saveSettings");
        Game.restart();
        assertFalse(Game.b("savedGameExists"));
        open(1);
        Game.frames(3);
        assertEquals(2, Game.i("gameMode"));
        assertEquals(11, Game.i("sceneState"));
    }

    @Test
    public void quitEndsTheMIDlet() throws Exception {
        Main main = Game.main;
        Game.title();
        FieldPlay.cursorTo(6);
        // The loop stops, so the key is not held across updates here.
        Game.call("keyPressed", Game.FIRE);
        Game.call("keyReleased", Game.FIRE);
        // Waits until the current MIDlet is no longer this one.
        Game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != main);
        assertTrue(Game.b("quit"));
        // Starts a new MIDlet for the tests that follow.
        Game.restart();
    }
}
