import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Positions kept through battles and saves are packed x << 16 | y: stones into equipIds
 * (packCells), crates into doorState (packPositions), platforms into equipKeys, a row per map
 * (updateEquipKeys). Unpacking stops at a -1.
 */
public class PackTest {
    @Test
    public void stonesAndCratesPackIntoHalvesAndUnpackUpToTheEndMarker() throws Exception {
        Game.newGame();
        int[] stones = (int[]) Game.get("equipIds"), crates = (int[]) Game.get("doorState");
        stones[0] = 7;
        crates[0] = 7;
        Game.call("packCells");
        Game.call("packPositions");
        assertEquals("map 16 has neither", 7, stones[0] + crates[0] - 7);
        // This test pays for maps 6 and 7 itself.
        Game.main.stats[2] = 1;
        try {
            Game.warp(7, 0);
            Hero.settle();
            Game.call("packCells");
            Game.call("packPositions");
            assertEquals(224 << 16 | 320, stones[0]);
            assertEquals(192 << 16 | 336, stones[1]);
            assertEquals(192 << 16 | 288, crates[0]);
            assertEquals(208 << 16 | 304, crates[1]);
            stones[0] = 48 << 16 | 64;
            stones[1] = -1;
            crates[0] = 16 << 16 | 32;
            crates[1] = -1;
            Game.call("unpackCells");
            Game.call("unpackPositions");
            int[][] stone = (int[][]) Game.get("tileMap"), crate = (int[][]) Game.get("blockRects");
            assertEquals(48, stone[0][0]);
            assertEquals(64, stone[0][1]);
            assertEquals("after the end marker", 192, stone[1][0]);
            assertEquals(16, crate[0][0]);
            assertEquals(32, crate[0][1]);
            assertEquals("after the end marker", 208, crate[1][0]);
            Game.warp(7, 0);
        } finally {
            Game.main.stats[2] = 0;
        }
    }

    @Test
    public void platformsPackIntoTheRowOfTheirMapOnly() throws Exception {
        Game.newGame();
        int[][] keys = (int[][]) Game.get("equipKeys");
        Game.warp(1, 0);
        Game.call("updateEquipKeys");
        assertEquals(80 << 16 | 320, keys[0][0]);
        assertEquals(208 << 16 | 272, keys[0][1]);
        assertEquals("map 1 has two platforms", -1, keys[0][2]);
        assertEquals("maps 2 and 3 keep theirs", -1, keys[1][0]);
        assertEquals(-1, keys[2][0]);
        Game.warp(16, 0);
        keys[0][0] = 7;
        Game.call("updateEquipKeys");
        assertEquals("map 16 has none", 7, keys[0][0]);
        keys[0][0] = -1;
    }
}
