/*
 * Checks one map 8 trigger that fires only when confirming from a single tile. From (15,22) facing
 * up, confirming opens the field menu instead and (17,19) keeps tile 1; from (16,22) facing up,
 * the two passage tiles are written. Map 8 is paid for in stats[3] and unpaid again in finally, so
 * later tests see it unpaid.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Map 8's hidden passage: confirming with the hero facing its spot, tile (16,21), writes the
 * passage (tile 14 at (17,19), 15 at (17,18)); confirming elsewhere does not.
 */
public class HiddenPassageTest {
    @Test
    public void confirmingWhileFacingTheSpotOpensThePassage() throws Exception {
        Game.newGame();
        // This test pays for maps 8 and 9 itself.
        Game.main.stats[3] = 1;
        try {
            Game.warp(8, 1);
            Hero.settle();
            Hero.place(15, 22, Hero.UP);
            Game.press(Game.FIRE);
            assertEquals("the field menu opens", 20, Game.i("sceneState"));
            assertEquals("facing another tile opens nothing", 1, Hero.tile(17, 19));
            // BACK closes the field menu, so the second confirm starts from walking again.
            Game.press(Game.BACK);
            Hero.place(16, 22, Hero.UP);
            Game.press(Game.FIRE);
            assertEquals(14, Hero.tile(17, 19));
            assertEquals(15, Hero.tile(17, 18));
            Game.press(Game.BACK);
            // Waits for scene 19 so the test ends back in walking, with the menu closed.
            Game.waitFor("sceneState", 19);
        } finally {
            Game.main.stats[3] = 0;
        }
    }
}
