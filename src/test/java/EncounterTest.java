/*
 * Drives map encounters end to end in the running game. standOn puts the standing hero on a tile
 * of a 400-pixel map by writing screen-relative pixels and the checkpoint. battleOnStep warps to
 * an entry, primes the step count one short of the threshold, and reports whether one key press
 * switched gameMode to 4. The first test pushes a stone and a crate, then snapshots them, the hero
 * and the tiles. It brings on a battle, checks the enemy slots and the music, wins, and checks
 * that every snapshot is back. The second probes which maps fight, paying map pairs only inside
 * try/finally.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class EncounterTest {
    /** Puts the hero, standing, on the tile of the 400 px map (state: walking, nothing moving). */
    static void standOn(int col, int row) throws Exception {
        // Waiting until nothing moves keeps the new coordinates from being written in the middle
        // of a step or a push.
        Game.waitFor("the hero to stand", () -> !Game.b("heroWalking") && !Game.b("stoneMoving") && !Game.b("crateMoving"));
        int[][] heroes = Hero.stats();
        // Tile to screen-relative pixels: column 16 gives 256 - 400 + 176 = 32, and row 15 gives
        // 240 - 400 + 208 = 48.
        heroes[0][16] = col * 16 - 400 + 176;
        heroes[0][17] = row * 16 - 400 + 208;
        // The checkpoint is moved along with the hero, so both name the same tile.
        Game.set("checkpointX", heroes[0][16]);
        Game.set("checkpointY", heroes[0][17]);
        Game.frames(1);
    }

    @Test
    public void aStepStartsABattleOfTheMapsEnemiesWhoseEndRestoresTheMap() throws Exception {
        Game.newGame();
        // The test pays map 8's pair (7 and 8) of the purchase check.
        Game.main.stats[3] = 1;
        try {
            Game.warp(8, 0);
            // A threshold of 1000 steps keeps the set-up pushes from meeting a battle before the
            // one the test starts.
            Game.set("encounterSteps", 1000);
            // Push the stone one tile right and crate 0 down to the wall.
            standOn(16, 15);
            Game.press(Game.RIGHT);
            standOn(2, 10);
            Game.press(Game.DOWN);
            standOn(2, 10);
            int[][] stones = Battle.copy((int[][]) Game.get("stones"));
            int[][] crates = Battle.copy((int[][]) Game.get("crates"));
            // These positions confirm that both pushes landed before the snapshots are taken.
            assertEquals(288, stones[0][0]);
            assertEquals(368, crates[0][1]);
            byte[][] tiles = (byte[][]) Game.get("mapTiles");
            // Each row is cloned because tiles stays the live array and is read again after the
            // battle.
            byte[][] map = new byte[25][];
            for (int row = 0; row < 25; row++) {
                map[row] = tiles[row].clone();
            }
            // Sound is switched on only so that the soundFile changes can be checked; finally
            // switches it off again.
            Game.set("soundEnabled", true);
            Battle.step(Game.UP);
            // The hero's row is cloned so its position before the battle can be compared
            // afterwards.
            int[] hero = Hero.stats()[0].clone();
            assertEquals("/res/fbg.mid", Game.get("soundFile"));
            // Map 8 meets 2 or 3 enemies (of one to three), of its kinds 21 and 17; other slots empty.
            int count = 0;
            for (int[] enemy : Battle.enemies()) {
                if (enemy[3] != -1) {
                    count++;
                    assertTrue("kind " + enemy[3], enemy[3] == 21 || enemy[3] == 17);
                    // A filled slot starts with fields 4 and 5 equal and positive; an empty slot,
                    // kind -1, holds 0 in field 4.
                    assertTrue(enemy[4] > 0 && enemy[4] == enemy[5]);
                } else {
                    assertEquals(0, enemy[4]);
                }
            }
            assertTrue(count + " enemies", count >= 1 && count <= 3);
            Battle.win();
            // The map checks wait until walking state 19 is back after the win.
            Game.waitFor("sceneState", 19);
            assertEquals(8, Game.i("level2"));
            assertEquals("/res/bg.mid", Game.get("soundFile"));
            assertEquals(hero[16], Hero.stats()[0][16]);
            assertEquals(hero[17], Hero.stats()[0][17]);
            assertTrue(Arrays.deepEquals(stones, (int[][]) Game.get("stones")));
            assertTrue(Arrays.deepEquals(crates, (int[][]) Game.get("crates")));
            Game.frames(1);
            for (int row = 0; row < 25; row++) {
                assertArrayEquals("row " + row, map[row], tiles[row]);
            }
        } finally {
            Game.set("soundEnabled", false);
            Game.call("stopMusic");
            Game.main.stats[3] = 0;
        }
    }

    /** Whether the step from the map's entry starts a battle (which is then won). */
    static boolean battleOnStep(int map, int entry, int key) throws Exception {
        Game.warp(map, entry);
        Game.waitFor("the hero to stand", () -> !Game.b("heroWalking"));
        int[] from = Hero.stats()[0].clone();
        // One below the threshold, so the single step of the press reaches it; with encounterSteps
        // 20, the count starts at 19 and the step makes it 20.
        Game.set("stepCount", Game.i("encounterSteps") - 1);
        Game.press(key);
        // Three updates give the step time to be counted and the mode to change.
        Game.frames(3);
        if (Game.i("gameMode") == 4) {
            Battle.win();
            return true;
        }
        int[] to = Hero.stats()[0];
        // Without a battle the hero must have moved, so a blocked key cannot pass as "no
        // encounter".
        assertTrue("the hero walked", to[16] != from[16] || to[17] != from[17]);
        return false;
    }

    @Test
    public void encountersHappenOnMaps1To15But12() throws Exception {
        Game.newGame();
        assertTrue(!battleOnStep(16, 0, Game.UP));
        // The test pays the pair of maps 12 and 13 of the purchase check.
        Game.main.stats[5] = 1;
        try {
            assertTrue(!battleOnStep(12, 0, Game.DOWN));
            assertTrue(battleOnStep(13, 0, Game.RIGHT));
            // Walking must return before finally unpays the pair.
            Game.waitFor("sceneState", 19);
        } finally {
            Game.main.stats[5] = 0;
        }
    }
}
