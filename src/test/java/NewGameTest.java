import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameRunsTheOpeningScriptThenWalks() throws Exception {
        Game.start();
        // The splash gives way to the title menu.
        Game.waitFor("gameMode", 2);
        Game.waitFor("sceneState", 11);
        assertEquals(0, Game.i("menuIndex"));
        Game.press(Game.FIRE);
        // New game loads map 16 and runs the opening script.
        Game.waitFor("gameMode", 3);
        assertEquals(16, Game.i("level2"));
        Game.waitFor("battleState2", 1);
        int lines = 0;
        long end = System.currentTimeMillis() + 60000;
        while (Game.i("battleState2") != 2 && System.currentTimeMillis() < end) {
            if (Game.i("battleState2") == 1 && Game.i("battleState") == 21) {
                lines++;
                Game.press(Game.FIRE);
            } else {
                Game.frames(1);
            }
        }
        assertTrue(lines > 0);
        Game.waitFor("sceneState", 19);
        int[][] hero = (int[][]) Game.get("heroStats");
        int col = (hero[0][16] + Game.i("mapWidth") - 176) / 16;
        int row = (hero[0][17] + Game.i("mapHeight") - 208) / 16;
        byte[][] tiles = (byte[][]) Game.get("mapTiles");
        assertTrue("hero on a walkable tile of map 16", tiles[row][col] < Game.i("frame"));
    }
}
