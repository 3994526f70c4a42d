/*
 * Starts a new game from the title's first menu row. It checks that the game lands on map 16, runs
 * the opening script to opcode 21, and then leaves the hero on a tile below walkableLimit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameRunsTheOpeningScriptThenWalks() throws Exception {
        Game.title();
        Game.set("menuIndex", 0);
        Game.press(Game.FIRE);
        // New game loads map 16 and runs the opening script.
        Game.waitFor("gameMode", 3);
        assertEquals(16, Game.i("level2"));
        Game.waitFor("scriptState", 1);
        Game.waitFor("scriptOpcode", 21);
        Game.confirmScript();
        int[][] hero = (int[][]) Game.get("heroStats");
        // Hero fields 16 and 17 become a column and a row by adding the map size, subtracting 176
        // or 208 and dividing by 16.
        int col = (hero[0][16] + Game.i("mapWidth") - 176) / 16;
        int row = (hero[0][17] + Game.i("mapHeight") - 208) / 16;
        byte[][] tiles = (byte[][]) Game.get("mapTiles");
        assertTrue("hero on a walkable tile of map 16", tiles[row][col] < Game.i("walkableLimit"));
    }
}
