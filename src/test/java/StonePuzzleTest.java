/*
 * Tests the stone-pushing puzzle on map 4 by walking the hero with key presses. Positions are in
 * pixels, with a tile being 16 pixels (<< 4). Tile codes show the state: a closed gate is 22 and
 * an open one 14, the gate top is 16 closed and 15 open, and the plate is 12 when empty and 13
 * when pressed. The first test covers pushing a stone, and opening and closing the gate from the
 * plate. The second test covers keeping an opened gate across a map reload and a saved game. Each
 * test sets stats[1] while it runs and clears it in finally.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Stones, plates and gates on map 4: stone 0 starts at tile (11,21), the plate is at (13,21), and
 * its gate stands at (14,18) with its top at (14,17).
 */
public class StonePuzzleTest {
    private static int[] stone() throws Exception {
        // Stone 0's record: index 0 is x and index 1 is y, both in pixels.
        return ((int[][]) Game.get("stones"))[0];
    }

    /** To map 4's lower entry (paid by the caller), the hero left of stone 0 and facing it. */
    private static void besideTheStone() throws Exception {
        Game.warp(4, 1);
        Hero.settle();
        Hero.place(10, 21, Hero.RIGHT);
    }

    @Test
    public void walkingIntoAStonePushesItOneTileAndAPressedPlateOpensItsGate() throws Exception {
        Game.newGame();
        // This test pays for maps 4 and 5 itself.
        Game.main.stats[1] = 1;
        try {
            besideTheStone();
            assertEquals("a closed gate blocks its cell", 22, Hero.tile(14, 18));
            Hero.go(Game.RIGHT);
            // One push moves the stone from tile 11 to 12, which is 192 pixels.
            assertEquals("one tile on", 12 << 4, stone()[0]);
            assertEquals(21 << 4, stone()[1]);
            assertEquals("the hero stays where it was", 10 << 4, Hero.x());
            // The hero first steps into tile 11; the next press pushes the stone from 12 onto the
            // plate at 13, while the hero stays at 11.
            Hero.go(Game.RIGHT);
            Hero.go(Game.RIGHT);
            assertEquals("the stone on the plate", 13 << 4, stone()[0]);
            assertEquals(13, Hero.tile(13, 21));
            assertEquals("the gate opens", 14, Hero.tile(14, 18));
            assertEquals(15, Hero.tile(14, 17));
            // The hero steps to 12, then pushes the stone from 13 to 14, off the plate.
            Hero.go(Game.RIGHT);
            Hero.go(Game.RIGHT);
            assertEquals("pushed off the plate", 14 << 4, stone()[0]);
            assertEquals(12, Hero.tile(13, 21));
            assertEquals("the gate closes", 22, Hero.tile(14, 18));
            assertEquals(16, Hero.tile(14, 17));
            // The hero walks onto the now empty plate at 13.
            Hero.go(Game.RIGHT);
            assertEquals("the hero on the plate opens it", 14, Hero.tile(14, 18));
            Hero.place(13, 21, Hero.LEFT);
            Hero.go(Game.LEFT);
            assertEquals("and leaving it closes it", 22, Hero.tile(14, 18));
        } finally {
            Game.main.stats[1] = 0;
        }
    }

    @Test
    public void aGateOpenWhenTheMapIsLeftStaysOpenOnReloadAndAfterASave() throws Exception {
        Game.newGame();
        // This test pays for maps 4 and 5 itself.
        Game.main.stats[1] = 1;
        try {
            besideTheStone();
            Hero.go(Game.RIGHT);
            Hero.go(Game.RIGHT);
            Hero.go(Game.RIGHT);
            assertEquals(14, Hero.tile(14, 18));
            // Reloads map 4 through another entry; the stone goes back to its start, but the gate
            // keeps its state.
            Game.warp(4, 0);
            Hero.settle();
            assertEquals("the stone is set back", 11 << 4, stone()[0]);
            assertEquals("the gate stays open", 14, Hero.tile(14, 18));
            assertEquals(15, Hero.tile(14, 17));
            // gates[0][0] holds 3 once the gate has stayed open when the map was left.
            assertEquals("opened for good", 3, ((byte[][]) Game.get("gates"))[0][0]);
            Game.set("screenState", 13);
            Game.set("sceneState", 13);
            // Setting both states to 13 drives the game on to state 62; BACK then leaves it before
            // the title.
            Game.waitFor("sceneState", 62);
            Game.press(Game.BACK);
            // Back to the title, where a new game would clear the gates, and continue the save.
            Game.title();
            Game.set("menuIndex", 1);
            Game.press(Game.FIRE);
            // Mode 3 with scene state 19 is the map being walked again, this time from the saved
            // game.
            Game.waitFor("gameMode", 3);
            Game.waitFor("sceneState", 19);
            assertEquals(4, Game.i("level2"));
            assertEquals("open after loading the save", 14, Hero.tile(14, 18));
            assertEquals(15, Hero.tile(14, 17));
        } finally {
            Game.main.stats[1] = 0;
        }
    }
}
