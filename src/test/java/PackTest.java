/*
 * Calls the pack and unpack methods through Game.call on real maps and checks the arrays they
 * fill. Unpacking turns 48 << 16 | 64 back into x 48 and y 64, so 224 << 16 | 320 stands for x
 * 224, y 320. Maps 6 and 7 are paid through stats[2] only inside the try, and finally unpays them.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Positions kept through battles and saves are packed x << 16 | y: stones into stonePositions
 * (packStones), crates into cratePositions (packCrates), platforms into platformPositions, a row per map
 * (packPlatforms). Unpacking stops at a -1.
 */
public class PackTest {
    @Test
    public void stonesAndCratesPackIntoHalvesAndUnpackUpToTheEndMarker() throws Exception {
        Game.newGame();
        int[] stones = (int[]) Game.get("stonePositions"), crates = (int[]) Game.get("cratePositions");
        // 7 is a sentinel: if it survives, packing wrote nothing there.
        stones[0] = 7;
        crates[0] = 7;
        Game.call("packStones");
        Game.call("packCrates");
        // Both sentinels left alone sum to 14, so this fails if either array was written.
        assertEquals("map 16 has neither", 7, stones[0] + crates[0] - 7);
        // This test pays for maps 6 and 7 itself.
        Game.main.stats[2] = 1;
        try {
            Game.warp(7, 0);
            Hero.settle();
            Game.call("packStones");
            Game.call("packCrates");
            assertEquals(224 << 16 | 320, stones[0]);
            assertEquals(192 << 16 | 336, stones[1]);
            assertEquals(192 << 16 | 288, crates[0]);
            assertEquals(208 << 16 | 304, crates[1]);
            // Only one position each, then -1; the second entries keep what map 7's load put
            // there, as the next checks show.
            stones[0] = 48 << 16 | 64;
            stones[1] = -1;
            crates[0] = 16 << 16 | 32;
            crates[1] = -1;
            Game.call("unpackStones");
            Game.call("unpackCrates");
            int[][] stone = (int[][]) Game.get("stones"), crate = (int[][]) Game.get("crates");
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
        int[][] keys = (int[][]) Game.get("platformPositions");
        Game.warp(1, 0);
        Game.call("packPlatforms");
        assertEquals(80 << 16 | 320, keys[0][0]);
        assertEquals(208 << 16 | 272, keys[0][1]);
        assertEquals("map 1 has two platforms", -1, keys[0][2]);
        assertEquals("maps 2 and 3 keep theirs", -1, keys[1][0]);
        assertEquals(-1, keys[2][0]);
        Game.warp(16, 0);
        // The sentinel again: on map 16, packPlatforms must leave row 0 as it was.
        keys[0][0] = 7;
        Game.call("packPlatforms");
        assertEquals("map 16 has none", 7, keys[0][0]);
        // The end marker is put back so row 0 reads as empty again after this test.
        keys[0][0] = -1;
    }
}
