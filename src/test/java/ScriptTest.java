/*
 * Runs the game's script interpreter on the story script and on small byte scripts of its own,
 * then checks the state the opcodes leave behind. run starts a script as a trigger would, by
 * setting scriptIndex, fetchOpcode and scriptState 1, then confirms its lines. Tests that swap in
 * their own script put back the story and scriptIndex in finally, so later runs read the real
 * script.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Rules of the script interpreter (runScript), run by the game loop from walking. */
public class ScriptTest {
    /** Starts the script at `from`, as a trigger does, and confirms its lines until it ends. */
    private static void run(int from) throws Exception {
        Game.set("scriptIndex", from);
        Game.set("fetchOpcode", true);
        Game.set("scriptState", 1);
        Game.confirmScript();
    }

    @Test
    public void theSceneFromTheWarpToMap19FadesPlacesAndRemovesActorsAndTakesTheBead() throws Exception {
        Game.newGame();
        int[] items = (int[]) Game.get("itemCounts");
        int beads = items[12];
        // Script offset 487: opcode 45 warps to map 19, tile (6,16), facing up.
        Game.set("scriptIndex", 487);
        Game.set("fetchOpcode", true);
        Game.set("scriptState", 1);
        Game.waitFor("level2", 19);
        Game.waitFor("scriptOpcode", 31);
        // Rows 0 and 1 hold the opening's two actors of map 17.
        int[][] actors = (int[][]) Game.get("actorData");
        // Column 5 of an actor row is its map, and rows 2 to 4 hold the scene's three actors.
        assertEquals("three actors placed on map 19", 19, actors[2][5]);
        assertEquals(19, actors[4][5]);
        Game.confirmScript();
        assertEquals(6 << 4, Hero.x());
        assertEquals(16 << 4, Hero.y());
        int[][] heroes = Hero.stats();
        assertEquals("hero 1 walked into hero 0", 0, heroes[1][14]);
        assertEquals(heroes[0][16], heroes[1][16]);
        assertArrayEquals("only the actor for map 9 is left", new int[]{2, 3, 5, 25, 0, 9, -1}, actors[2]);
        assertEquals(0, actors[3][0]);
        assertNull("its picture dropped with the last actor", ((Image[]) Game.get("peopleImages"))[1]);
        // Item 12 is compared with its own count from before the script, whatever that count was.
        assertEquals("the bead is given up", beads - 1, items[12]);
        assertArrayEquals("the trigger on map 9", new byte[]{0, 2, 9, 4, 8, 2, 1}, ((byte[][]) Game.get("scriptTriggers"))[1]);
    }

    @Test
    public void framesStatsPartyAndFacingOpcodesAndUnmatchedOperandsAreSkipped() throws Exception {
        Game.newGame();
        byte[] story = (byte[]) Game.get("script");
        byte[] script = {
            22, 42, 2, 5, 5, 6, 0, 16, -1, // an actor on map 16, frame 0
            44, 2, 6, 3, // its frame becomes 3
            46, 0, 0, 50, 46, 1, 0, 0, // hero 0's HP to 50, hero 1's back to its most
            38, 1, 26, 2, 28, 2, 3, // hero 1 leaves; hero 2 shows at hero 0, facing right
            30, 0, 9, 9, 9, 9, 9, 9, 43, 2, 99, -1, 44, 2, 99, 24, // no such trigger, no such actor
            23, 19, 24};
        int[][] heroes = Hero.stats();
        // Hero 1's HP is set low so the opcode that restores it to its most shows a change: field
        // 0 must reach field 6.
        heroes[1][0] = 1;
        int at = Game.i("scriptIndex");
        Game.set("script", script);
        try {
            run(0);
            // scriptIndex at the script's length means every operand byte was consumed, including
            // those of the unmatched trigger and actor.
            assertEquals("the script ran to its end", script.length, Game.i("scriptIndex"));
        } finally {
            // The story script and its index go back even if the run fails.
            Game.set("script", story);
            Game.set("scriptIndex", at);
        }
        // After the opening's two actors of map 17.
        int[] actor = ((int[][]) Game.get("actorData"))[2];
        assertEquals(6, actor[3]);
        assertEquals(3, actor[4]);
        assertEquals(50, heroes[0][0]);
        assertEquals(heroes[1][6], heroes[1][0]);
        assertEquals(0, heroes[1][15]);
        assertEquals(1, heroes[2][14]);
        assertEquals(heroes[0][16], heroes[2][16]);
        assertEquals(3, heroes[2][19]);
        assertEquals(12, heroes[2][18]);
        // The unmatched trigger operands left row 0 alone, still set for map 17.
        assertEquals("the opening's trigger stays", 17, ((byte[][]) Game.get("scriptTriggers"))[0][2]);
        assertTrue(!Game.b("clearScreen"));
    }

    @Test
    public void theStorysCutsFadeToBlackWith32AndBackOutWith31() throws Exception {
        Game.newGame();
        byte[] story = (byte[]) Game.get("script");
        // The story cuts to map 19 as 32, changes of scene, the warp (45), then 31.
        assertEquals(32, story[470]);
        assertEquals(45, story[487]);
        assertEquals(31, story[524]);
        int at = Game.i("scriptIndex");
        Game.set("script", new byte[]{32, 24, 31, 24});
        try {
            run(0);
            // The unsigned shift reads fadeArgb's top byte without sign extension.
            assertEquals("black for the change of scene", 14, Game.i("fadeArgb") >>> 24);
            // run(2) starts at the 31, so each of the two opcodes is run and checked on its own.
            run(2);
            assertEquals("then clear again", 1, Game.i("fadeArgb") >>> 24);
        } finally {
            Game.set("script", story);
            Game.set("scriptIndex", at);
        }
    }
}
