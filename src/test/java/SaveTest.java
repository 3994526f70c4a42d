/*
 * Saves through the field menu's system rows, then reads the game back from the title's continue
 * row or the menu's load row. Snapshots of the saved fields taken before and after must match.
 * copy makes those snapshots deep, because the game changes its arrays in place. mark and the
 * Setup lambda write distinct values, so a field read back from the wrong place, or not at all,
 * shows up. A missing record store checks the failure message.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
    /** From walking, confirms a row of the system menu: 1 save, 2 load, 5 back to the title. */
    private static void system(int row) throws Exception {
        // system must be called from walking: it opens field menu 4 and moves the cursor to the
        // row before confirming.
        FieldPlay.fieldMenu(4);
        FieldPlay.cursorTo(row);
        Game.press(Game.FIRE);
    }

    private static void save() throws Exception {
        system(1);
        // Scene 62 follows a save that was written, and BACK closes its message.
        Game.waitFor("sceneState", 62);
        Game.press(Game.BACK);
        FieldPlay.waitWalking();
    }

    /** The fields' values, arrays copied to the last level. */
    private static Object[] copy(String... names) throws Exception {
        Object[] values = new Object[names.length];
        for (int k = 0; k < names.length; k++) {
            values[k] = copy(Game.get(names[k]));
        }
        return values;
    }

    private static Object copy(Object value) {
        // A non-array value is returned as the same object.
        if (!value.getClass().isArray()) {
            return value;
        }
        // newInstance with the component type keeps int[] as int[] and byte[][] as byte[][].
        // Array.get boxes primitives and Array.set unboxes them, so every level is rebuilt element
        // by element.
        Object copy = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
        for (int k = 0; k < Array.getLength(value); k++) {
            Array.set(copy, k, copy(Array.get(value, k)));
        }
        return copy;
    }

    @Test
    public void saveThenContinueFromTheTitleBringsTheGameBack() throws Exception {
        Game.newGame();
        FieldPlay.confirmAt(9, 5, 57);
        FieldPlay.confirmWhile(57);
        // Map 4 is paid here (stats[1], maps 4 and 5) and unpaid again in finally.
        Game.main.stats[1] = 1;
        try {
            Game.warp(4, 0);
            // The hero on map 4's plate (13, 21) holds its gate open as the map is left.
            Hero.place(13, 21, 0);
            byte[][] gates = (byte[][]) Game.get("gates");
            // The gate reads 1 while the hero holds the plate; after the save and load it reads 3,
            // checked below.
            Game.waitFor("the gate to open", () -> gates[0][0] == 1);
            Game.warp(16, 0);
            // The changes are made while the hero stands still, so only a save that holds them
            // makes the snapshot match after loading.
            FieldPlay.still(() -> {
                Game.set("money", 4321);
                ((int[]) Game.get("itemCounts"))[3] = 7;
                // Each kind count rises by one to go with the new entry in its array.
                Game.set("itemKindCount", Game.i("itemKindCount") + 1);
                ((int[]) Game.get("equipCounts"))[5] = 2;
                Game.set("equipKindCount", Game.i("equipKindCount") + 1);
                Hero.stats()[1][0] = 33;
                Hero.stats()[0][2] += 7;
            });
            // The hero's place and facing are set just before saving, so they are part of the
            // save.
            Hero.place(5, 7, 3);
            save();
            String[] fields = {"level2", "money", "itemCounts", "itemKindCount", "equipCounts", "equipKindCount",
                    "heroStats", "openedChests", "openedGates"};
            // The snapshot is taken right after the save, before anything else changes.
            Object[] saved = copy(fields);

            // Row 5 leads back to the title, game mode 2 and scene 11, where row 1 continues from
            // the save.
            system(5);
            Game.waitFor("gameMode", 2);
            Game.waitFor("sceneState", 11);
            FieldPlay.cursorTo(1);
            Game.press(Game.FIRE);
            FieldPlay.waitWalking();
            // assertArrayEquals compares nested arrays element by element, so every level of
            // heroStats and the other fields must match.
            assertArrayEquals(saved, copy(fields));
            // The chest of map 16 stays opened, and map 4's gate comes back open for good (3).
            assertEquals(4, ((byte[][]) Game.get("chests"))[0][0]);
            Game.warp(4, 0);
            assertEquals(3, gates[0][0]);
            Game.warp(16, 0);
        } finally {
            Game.main.stats[1] = 0;
        }
    }

    @Test
    public void aFailedSaveShowsItsMessage() throws Exception {
        Game.newGame();
        // Without its record store the save cannot be written.
        RecordStore.deleteRecordStore("pa2");
        system(1);
        Game.waitFor("sceneState", 63);
        Game.press(Game.BACK);
        FieldPlay.waitWalking();
        // saveSettings runs and the game restarts before the check that no saved game is reported.
        Game.call("saveSettings");
        Game.restart();
        assertFalse(Game.b("savedGameExists"));
    }

    /** Writes distinct values into every int and boolean of the arrays, after the seed. */
    private static void mark(Object array, int seed) {
        for (int k = 0; k < Array.getLength(array); k++) {
            Object item = Array.get(array, k);
            if (item instanceof Integer) {
                // Ints get seed * 1000 + index: seed 1 at index 3 gives 1003.
                Array.setInt(array, k, seed * 1000 + k);
            } else if (item instanceof Boolean) {
                // Booleans are true where seed + index is a multiple of 3, so seeds 1 and 2 give
                // different patterns.
                Array.setBoolean(array, k, (seed + k) % 3 == 0);
            } else {
                // Nested rows take seed + 7 * index, so row 2 under seed 1 uses seed 15 and its
                // ints start at 15000.
                mark(item, seed + k * 7);
            }
        }
    }

    @Test
    public void loadGameStateReadsBackEveryFieldTheSaveWrites() throws Exception {
        Game.newGame();
        String[] marked = {"platformPositions", "openedGates", "openedChests", "questFlags", "stonePositions", "cratePositions"};
        String[] numbers = {"money", "encounterSteps", "stepCount", "scriptIndex"};
        String[] fields = {"actorData", "scriptTriggers", "heroStats", "equipCounts", "itemCounts", "scriptOpcode",
                "level2", "warpTarget", "itemKindCount", "equipKindCount", "platformPositions", "openedGates", "openedChests",
                "questFlags", "stonePositions", "cratePositions", "money", "encounterSteps", "stepCount", "scriptIndex"};
        // A one-element array, so the lambda can read a seed that changes between its two runs.
        int[] seed = {1};
        FieldPlay.Setup change = () -> {
            for (String name : marked) {
                mark(Game.get(name), seed[0]);
            }
            for (String name : numbers) {
                // Each number gets seed * 10 + its name's length: money is 15 with seed 1 and 25
                // with seed 2.
                Game.set(name, seed[0] * 10 + name.length());
            }
            // One script actor: type 1, sprite 2 of "f", on map 99 (never shown), no portrait.
            ((int[][]) Game.get("actorData"))[0] = new int[]{seed[0], 3, 4, 2, 0, 99, -1};
        };
        FieldPlay.still(change);
        save();
        Object[] saved = copy(fields);
        // Everything changes, then the system menu's load (row 2) reads the record back.
        seed[0] = 2;
        FieldPlay.still(change);
        system(2);
        FieldPlay.waitWalking();
        Object[] loaded = copy(fields);
        for (int k = 0; k < fields.length; k++) {
            // Each value is wrapped in an Object[], so deepEquals compares primitive arrays and
            // boxed numbers alike by content.
            assertTrue(fields[k], Arrays.deepEquals(new Object[]{saved[k]}, new Object[]{loaded[k]}));
        }
        Hero.place(9, 10, 0);
    }
}
