/*
 * Pushes crates and stones on map 7 with maps 6 and 7 paid only inside each test. A pushed crate
 * slides until a wall or another crate stops it. Pressure plates open gates while something stands
 * on them. Crate and stone positions survive a battle and a save, but go back to their start when
 * the map is loaded again. Positions are in pixels, tile << 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Crates on map 7: crate 0 lies across tiles (12..14,18) and crate 1 across (13..15,19), both
 * sliding up and down; stone 1 stands at (12,21). Plate 0 is at (12,17) and plate 1 at (12,19);
 * gate 0 at (6,15) needs plate 1, gate 1 at (11,15) needs both.
 */
public class CrateTest {
    private static int[] crate(int i) throws Exception {
        return ((int[][]) Game.get("crates"))[i];
    }

    private static int[] stone(int i) throws Exception {
        return ((int[][]) Game.get("stones"))[i];
    }

    /** Puts the hero on plate 1, under crate 0 and facing it. */
    private static void ontoPlate1() throws Exception {
        Game.warp(7, 0);
        Hero.settle();
        Hero.place(12, 19, Hero.UP);
    }

    @Test
    public void aPushedCrateSlidesUntilSomethingBlocksIt() throws Exception {
        Game.newGame();
        // This test pays for maps 6 and 7 itself.
        Game.main.stats[2] = 1;
        try {
            ontoPlate1();
            // Tile 14 is an open gate and 22 a closed one.
            assertEquals("the hero on plate 1 opens gate 0", 14, Hero.tile(6, 15));
            assertEquals("gate 1 needs plate 0 too", 22, Hero.tile(11, 15));
            Game.press(Game.UP);
            // Crossing plate 0 while the hero stands on plate 1 opens gate 1 on the way.
            Hero.waitTile(11, 15, 14);
            Hero.settle();
            assertEquals("stopped by the wall on row 0", 1 << 4, crate(0)[1]);
            assertEquals(12 << 4, crate(0)[0]);
            assertEquals("gate 1 closes once the crate has passed", 22, Hero.tile(11, 15));
            Hero.place(13, 20, Hero.UP);
            Hero.go(Game.UP);
            assertEquals("stopped by crate 0", 2 << 4, crate(1)[1]);
            assertEquals(13 << 4, crate(1)[0]);
        } finally {
            Game.main.stats[2] = 0;
        }
    }

    @Test
    public void cratesAndStonesStayThroughABattleAndASaveAndGoBackWhenTheMapIsLeft() throws Exception {
        Game.newGame();
        // This test pays for maps 6 and 7 itself.
        Game.main.stats[2] = 1;
        try {
            ontoPlate1();
            Hero.go(Game.UP);
            Hero.place(11, 21, Hero.RIGHT);
            Hero.go(Game.RIGHT);
            assertEquals(13 << 4, stone(1)[0]);
            // The next step is the last before a random battle.
            Hero.place(11, 21, Hero.LEFT);
            // One step short of the encounter limit, so the next step starts a battle.
            Game.set("stepCount", Game.i("encounterSteps") - 1);
            Hero.go(Game.LEFT);
            Game.waitFor("gameMode", 4);
            Game.waitFor("sceneState", 0);
            // The battle itself is not this test's: straight to its way back to the map.
            Game.set("screenState", 28);
            Game.set("sceneState", 28);
            Game.waitFor("gameMode", 3);
            Game.waitFor("sceneState", 19);
            assertEquals("the crate stays after the battle", 1 << 4, crate(0)[1]);
            assertEquals("so does the stone", 13 << 4, stone(1)[0]);
            // State 13 leads to state 62, where the save is made, and BACK leaves it.
            Game.set("screenState", 13);
            Game.set("sceneState", 13);
            Game.waitFor("sceneState", 62);
            Game.press(Game.BACK);
            // Loading map 7 again resets the crates and stones to their start.
            Game.warp(7, 1);
            assertEquals("leaving the map sets the crate back", 18 << 4, crate(0)[1]);
            assertEquals("and the stone", 12 << 4, stone(1)[0]);
            Hero.settle();
            // Continues from the title (menu row 1), which loads the save: map 7 with the moved
            // crate and stone.
            Game.title();
            Game.set("menuIndex", 1);
            Game.press(Game.FIRE);
            Game.waitFor("gameMode", 3);
            Game.waitFor("sceneState", 19);
            assertEquals(7, Game.i("level2"));
            assertEquals("the save keeps the crate", 1 << 4, crate(0)[1]);
            assertEquals("and the stone", 13 << 4, stone(1)[0]);
        } finally {
            Game.main.stats[2] = 0;
        }
    }
}
