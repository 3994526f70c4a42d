/*
 * Rides platform 0 on map 1 and checks the platform's and the hero's pixel positions, which are
 * tile numbers shifted left by 4: tile 5 is 80 and row 3 is 48. After a trip to map 16 and back,
 * the platform must be where the hero left it, not at its start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Platforms on map 1 (before the purchase check): platform 0 lies across tiles (5..6,20) on the
 * water of columns 5 and 6, and slides up and down; the chest at (6,2) is land.
 */
public class PlatformTest {
    private static int[] platform() throws Exception {
        // Field 0 of a platform row is its x in pixels and field 1 its y, as the checks below
        // compare them.
        return ((int[][]) Game.get("platforms"))[0];
    }

    @Test
    public void theHeroRidesAPlatformAcrossTheWaterAndItStaysThereForTheMap() throws Exception {
        Game.newGame();
        Game.warp(1, 0);
        Hero.settle();
        Hero.place(4, 20, Hero.RIGHT);
        Hero.go(Game.RIGHT);
        assertEquals("the hero steps onto the platform", 5 << 4, Hero.x());
        assertTrue(Game.b("platformContact"));
        Hero.place(5, 20, Hero.UP);
        Hero.go(Game.UP);
        // A single Hero.go takes the platform from row 20 all the way to row 3.
        assertEquals("the platform slides up until the land at (6,2)", 3 << 4, platform()[1]);
        assertEquals("along its axis only", 5 << 4, platform()[0]);
        assertEquals("carrying the hero", 3 << 4, Hero.y());
        assertEquals(5 << 4, Hero.x());
        Hero.place(5, 3, Hero.LEFT);
        Hero.go(Game.LEFT);
        assertEquals("off onto the land", 4 << 4, Hero.x());
        Game.warp(16, 0);
        Hero.settle();
        Game.warp(1, 0);
        assertEquals("the platform is where it was left", 3 << 4, platform()[1]);
        assertEquals(5 << 4, platform()[0]);
    }
}
