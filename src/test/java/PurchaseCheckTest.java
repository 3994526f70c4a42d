/*
 * Warps to map 2 with pair 0 of Main.stats unpaid, then paid. Whether the screen is still drawn
 * shows in platform 0's frame, field 5, sampled over six frames. Unpaid, the game sets quitting
 * and the frame never changes; paid, the frame changes and the hero can walk.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The purchase check on map 2 (pair 0 of Main.stats). Map 2's platforms animate on every paint,
 * which shows whether the screen is still drawn.
 */
public class PurchaseCheckTest {
    /** The platform frames seen over a few updates. */
    private static Set<Integer> platformFrames() throws Exception {
        Set<Integer> seen = new HashSet<Integer>();
        // Six samples, a frame apart; a single distinct value means no paint advanced the
        // animation.
        for (int i = 0; i < 6; i++) {
            seen.add(((int[][]) Game.get("platforms"))[0][5]);
            Game.frames(1);
        }
        return seen;
    }

    @Test
    public void unpaidMap2StopsTheScreen() throws Exception {
        Game.newGame();
        Game.warp(2, 0);
        assertTrue(Game.main.quitting);
        assertEquals("nothing is drawn", 1, platformFrames().size());
        // The game is restarted after the quit, so later tests get a running game.
        Game.restart();
    }

    @Test
    public void paidMap2LoadsAndPlays() throws Exception {
        Game.newGame();
        // This test pays for maps 2 and 3 itself.
        Game.main.stats[0] = 1;
        try {
            Game.warp(2, 0);
            Hero.settle();
            assertFalse(Game.main.quitting);
            assertTrue("drawn", platformFrames().size() > 1);
            int row = Hero.y() >> 4;
            Hero.go(Game.DOWN);
            assertEquals("the hero walks", row + 1, Hero.y() >> 4);
        } finally {
            // Unpaid again in finally, so a failure here does not leave map 2 paid for later
            // tests.
            Game.main.stats[0] = 0;
        }
    }
}
