/*
 * Plays the opening story through the script engine. triggers reads the trigger records, where
 * byte 1 is nonzero while a trigger is live, byte 2 is its map and bytes 3 and 4 its tile. actors
 * reads the actor table. The main test walks into map 17's trigger and steps frames, pressing FIRE
 * on each line the script shows, until the script's battle starts. It then skips the battle and
 * checks who joined and which trigger comes next. The other tests cover a new game clearing old
 * triggers, and the bead quest that opens map 18's east exit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The story: the opening leaves a trigger on map 17 (a box over tiles (8..9,13)) and two actors
 * there; walking into it plays the scene up to the trigger of map 18.
 */
public class StoryTest {
    /**
     * Whole trigger records as the game holds them. MAP17's tile (8,13) is the box's corner and
     * MAP18's tile (2,9) is where map 18's west entry leads.
     */
    private static final byte[] MAP17 = {0, 2, 17, 8, 13, 2, 1}, MAP18 = {0, 1, 18, 2, 9, 0, 0};

    private static byte[][] triggers() throws Exception {
        return (byte[][]) Game.get("scriptTriggers");
    }

    private static int[][] actors() throws Exception {
        return (int[][]) Game.get("actorData");
    }

    @Test
    public void theTriggerOnMap17PlaysItsSceneThroughABattleToTheNextTrigger() throws Exception {
        Game.newGame();
        assertArrayEquals("the opening's trigger", MAP17, triggers()[0]);
        assertEquals("and its actors on map 17", 17, actors()[0][5]);
        Game.warp(17, 1);
        Hero.settle();
        // Just below the box; pressing UP walks the hero into it.
        Hero.place(8, 14, Hero.UP);
        Game.press(Game.UP);
        // The script stops on opcode 21, which shows a line and waits.
        Game.waitFor("scriptOpcode", 21);
        assertEquals("a line", Game.call("getLine", 11), Game.get("message"));
        assertEquals("with its speaker", (int) (Byte) Game.call("getSpeaker", 11), Game.i("speaker"));
        assertEquals("hero 0 walked on to (8,12)", 12 << 4, Hero.y());
        int[][] heroes = Hero.stats();
        assertEquals("hero 2 came in", 1, heroes[2][14]);
        // Index 16 is stored less mapWidth - 176, so adding that back gives the map pixel: 7 << 4
        // = 112.
        assertEquals("to (7,8)", 7 << 4, heroes[2][16] + Game.i("mapWidth") - 176);
        // actorY is likewise stored less mapHeight - 208.
        assertEquals("the view moved to (8,8)", 8 << 4, Game.i("actorY") + Game.i("mapHeight") - 208);
        assertEquals("the trigger is used up", 0, triggers()[0][1]);
        boolean waitedForPopups = false;
        // Mode 3 lasts until the battle starts. FIRE answers only a line that is waiting (state 1,
        // opcode 21); any other frame just steps. Seeing state 4 with a popup up proves the script
        // waited on it.
        while (Game.i("gameMode") == 3) {
            waitedForPopups |= Game.i("scriptState") == 4 && ((byte[][]) Game.get("popups"))[0][0] != 0;
            if (Game.i("scriptState") == 1 && Game.i("scriptOpcode") == 21) {
                Game.press(Game.FIRE);
            } else {
                Game.frames(1);
            }
        }
        assertTrue("the script waited for its popups", waitedForPopups);
        // Byte 0 of an actor record is 0 once that actor has left.
        assertEquals("the actors left before the battle", 0, actors()[0][0]);
        int[][] enemies = (int[][]) Game.get("enemySlots");
        assertEquals("the script's battle", 20, enemies[0][3]);
        assertEquals(23, enemies[1][3]);
        assertEquals(-1, enemies[2][3]);
        Game.waitFor("sceneState", 0);
        // The battle itself is not this test's: straight to its way back to the map.
        Game.set("screenState", 28);
        Game.set("sceneState", 28);
        Game.waitFor("gameMode", 3);
        Game.confirmScript();
        assertEquals("hero 2 joined the party", 1, heroes[2][15]);
        // Index 14 is 0 for both: neither stands on the map apart from hero 0.
        assertEquals("heroes 1 and 2 walked into hero 0", 0, heroes[1][14] + heroes[2][14]);
        assertArrayEquals("the next trigger, on map 18", MAP18, triggers()[0]);
        assertEquals("and no other", 0, triggers()[1][1]);
        // Map 18's west entry steps the hero onto that trigger's tile, (2,9).
        Game.warp(18, 0);
        // Arriving on the trigger tile starts the script at once, without a key press.
        Game.waitFor("scriptState", 1);
        Game.confirmScript();
        assertEquals(2 << 4, Hero.x());
        assertArrayEquals("then the trigger on map 12", new byte[]{0, 2, 12, 8, 16, 4, 1}, triggers()[0]);
    }

    @Test
    public void aNewGameForgetsTheTriggersOfTheGameBefore() throws Exception {
        Game.newGame();
        Game.newGame();
        assertArrayEquals(MAP17, triggers()[0]);
        assertEquals("only the opening's trigger", 0, triggers()[1][1]);
    }

    @Test
    public void theBodhiBeadSetsTheFirstQuestFlagAndMap18sExitLetsThePartyOut() throws Exception {
        Game.newGame();
        // This test pays for maps 6 and 7, and 10 and 11, itself.
        Game.main.stats[2] = 1;
        Game.main.stats[4] = 1;
        try {
            Game.warp(18, 1);
            Hero.settle();
            // NPC 3's byte 3 is 7 before the bead and 8 after, which the later check relies on.
            assertEquals("the chief asks for the bead", 7, ((byte[][]) Game.get("npcs"))[3][3]);
            Hero.place(18, 9, Hero.RIGHT);
            Game.press(Game.RIGHT);
            Game.waitFor("sceneState", 57);
            assertEquals("the east exit answers", Game.call("getText", 7), Game.get("message"));
            Game.press(Game.FIRE);
            Game.waitFor("sceneState", 19);
            // After the answer the hero stands at 18, not past the exit.
            assertEquals("and turns the hero back", 18 << 4, Hero.x());
            Game.warp(6, 0);
            Hero.settle();
            Hero.place(20, 4, Hero.UP);
            Game.press(Game.FIRE);
            Game.waitFor("sceneState", 57);
            // Item 12 is the bead; opening the chest also sets quest flag 0.
            assertEquals("the chest at (20,3) holds the bead", 1, ((int[]) Game.get("itemCounts"))[12]);
            assertTrue("the first quest flag", ((boolean[]) Game.get("questFlags"))[0]);
            Game.press(Game.FIRE);
            Game.warp(18, 1);
            Hero.settle();
            assertEquals("the chief lets the party go", 8, ((byte[][]) Game.get("npcs"))[3][3]);
            Hero.place(18, 9, Hero.RIGHT);
            Game.press(Game.RIGHT);
            // This time the same step leaves for map 11.
            Game.waitFor("level2", 11);
            Game.waitFor("sceneState", 19);
        } finally {
            Game.main.stats[2] = 0;
            Game.main.stats[4] = 0;
        }
    }
}
