/*
 * Test helper that turns the music on or off from the title menu's sound page (state 15), then
 * checks soundEnabled after returning to the menu (state 11).
 */
import static org.junit.Assert.assertEquals;

/** Test helper: the title menu's sound page. */
final class Sound {
    private Sound() {
    }

    /** From the title menu, turns the music on or off on the sound page (row 2). */
    static void set(boolean on) throws Exception {
        Game.title();
        Game.set("menuIndex", 2);
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", 15);
        // Row 0 is on, row 1 off; the page has these two rows only.
        Game.press(on ? Game.UP : Game.DOWN);
        // The second press keeps the cursor on the end row, as the next check requires, whichever
        // row it started on.
        Game.press(on ? Game.UP : Game.DOWN);
        assertEquals(on ? 0 : 1, Game.i("menuIndex"));
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", 11);
        assertEquals(on, Game.b("soundEnabled"));
    }
}
