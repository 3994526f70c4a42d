import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
    private static int[][] heroes() throws Exception {
        return (int[][]) Game.get("heroStats");
    }

    private static int[] items() throws Exception {
        return (int[]) Game.get("itemCounts2");
    }

    private static int[] equipment() throws Exception {
        return (int[]) Game.get("itemCounts");
    }

    /** From walking, confirms a row of the system menu: 1 save, 2 load, 5 back to the title. */
    private static void system(int row) throws Exception {
        FieldPlay.fieldMenu(4);
        FieldPlay.cursorTo(row);
        Game.press(Game.FIRE);
    }

    private static int[][] copy(int[][] rows) {
        int[][] copy = new int[rows.length][];
        for (int r = 0; r < rows.length; r++) {
            copy[r] = rows[r].clone();
        }
        return copy;
    }

    @Test
    public void saveThenContinueFromTheTitleBringsTheGameBack() throws Exception {
        Game.newGame();
        FieldPlay.faceFrom(9, 5);
        Game.press(Game.FIRE);
        FieldPlay.confirmWhile(57);
        // Map 4 is paid here (stats[1], maps 4 and 5) and unpaid again in finally.
        Game.main.stats[1] = 1;
        try {
            Game.warp(4, 0);
            // The hero on map 4's plate (13, 21) holds its gate open as the map is left.
            FieldPlay.place(13, 21, 0);
            final byte[][] gates = (byte[][]) Game.get("dialogData");
            Game.waitFor("the gate to open", new Callable<Boolean>() {
                public Boolean call() {
                    return gates[0][0] == 1;
                }
            });
            Game.warp(16, 0);
            FieldPlay.still(new FieldPlay.Setup() {
                public void run() throws Exception {
                    Game.set("gold2", 4321);
                    items()[3] = 7;
                    Game.set("activeCount", Game.i("activeCount") + 1);
                    equipment()[5] = 2;
                    Game.set("itemCount", Game.i("itemCount") + 1);
                    heroes()[1][0] = 33;
                    heroes()[0][2] += 7;
                }
            });
            FieldPlay.place(5, 7, 3);
            system(1);
            Game.waitFor("sceneState", 62);
            Game.press(Game.BACK);
            FieldPlay.waitWalking();
            int[][] heroes = copy(heroes());
            int[] items = items().clone();
            int[] equipment = equipment().clone();
            int kinds = Game.i("activeCount");
            int equipmentKinds = Game.i("itemCount");

            system(5);
            Game.waitFor("gameMode", 2);
            Game.waitFor("sceneState", 11);
            FieldPlay.cursorTo(1);
            Game.press(Game.FIRE);
            FieldPlay.waitWalking();
            assertEquals(16, Game.i("level2"));
            assertEquals(5, FieldPlay.col());
            assertEquals(7, FieldPlay.row());
            assertEquals(4321, Game.i("gold2"));
            assertArrayEquals(items, items());
            assertEquals(kinds, Game.i("activeCount"));
            assertArrayEquals(equipment, equipment());
            assertEquals(equipmentKinds, Game.i("itemCount"));
            for (int h = 0; h < 3; h++) {
                assertArrayEquals(heroes[h], heroes()[h]);
            }
            // The chest of map 16 stays opened, and map 4's gate comes back open for good (3).
            assertEquals(4, ((byte[][]) Game.get("effectSlots"))[0][0]);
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
        boolean sound = Game.b("soundEnabled");
        // Without its record store the save cannot be written.
        RecordStore.deleteRecordStore("pa2");
        system(1);
        Game.waitFor("sceneState", 63);
        Game.press(Game.BACK);
        FieldPlay.waitWalking();
        FieldPlay.dropSavedGame(sound);
        Game.restart();
        assertFalse(Game.b("canInteract"));
    }

    /** Copies the fields that the save writes and the test sets. */
    private static Map<String, Object> snapshot(String[] tables, String[] lists, String[] flags, String[] numbers)
            throws Exception {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        for (String name : tables) {
            fields.put(name, copy((int[][]) Game.get(name)));
        }
        for (String name : lists) {
            fields.put(name, ((int[]) Game.get(name)).clone());
        }
        for (String name : flags) {
            boolean[][] rows = (boolean[][]) Game.get(name);
            boolean[][] copy = new boolean[rows.length][];
            for (int r = 0; r < rows.length; r++) {
                copy[r] = rows[r].clone();
            }
            fields.put(name, copy);
        }
        for (String name : numbers) {
            fields.put(name, Game.i(name));
        }
        fields.put("buttonHeld", ((boolean[]) Game.get("buttonHeld")).clone());
        fields.put("enemyCounts", ((byte[][]) Game.get("enemyCounts"))[0].clone());
        return fields;
    }

    @Test
    public void loadGameStateReadsBackEveryFieldTheSaveWrites() throws Exception {
        Game.newGame();
        final String[] tables = {"equipKeys", "actorData"};
        final String[] lists = {"equipIds", "doorState"};
        final String[] flags = {"visited", "clearedCells"};
        final String[] numbers = {"gold2", "encounterSteps", "stepCount", "checkpoint", "battleState", "level2",
                "bgmOffset", "activeCount", "itemCount"};
        FieldPlay.still(new FieldPlay.Setup() {
            public void run() throws Exception {
                int n = 1;
                for (String name : tables) {
                    for (int[] row : (int[][]) Game.get(name)) {
                        for (int c = 0; c < row.length; c++) {
                            row[c] = n++;
                        }
                    }
                }
                // One script actor: type 1, sprite 2 of "f", on map 99 (never shown), no portrait.
                int[][] actors = (int[][]) Game.get("actorData");
                actors[0] = new int[]{1, 3, 4, 2, 0, 99, -1};
                actors[1][0] = 0;
                for (String name : lists) {
                    int[] list = (int[]) Game.get(name);
                    for (int c = 0; c < list.length; c++) {
                        list[c] = (c + 1) << 16 | n++;
                    }
                }
                for (String name : flags) {
                    for (boolean[] row : (boolean[][]) Game.get(name)) {
                        for (int c = 0; c < row.length; c++) {
                            row[c] = n++ % 3 == 0;
                        }
                    }
                }
                boolean[] quest = (boolean[]) Game.get("buttonHeld");
                quest[1] = true;
                quest[3] = true;
                Game.set("gold2", 777);
                Game.set("encounterSteps", 33);
                Game.set("stepCount", 7);
            }
        });
        system(1);
        Game.waitFor("sceneState", 62);
        Game.press(Game.BACK);
        FieldPlay.waitWalking();
        Map<String, Object> saved = snapshot(tables, lists, flags, numbers);

        // Everything changes, then the system menu's load (row 2) reads the record back.
        FieldPlay.still(new FieldPlay.Setup() {
            public void run() throws Exception {
                for (String name : tables) {
                    for (int[] row : (int[][]) Game.get(name)) {
                        Arrays.fill(row, 0);
                    }
                }
                for (String name : lists) {
                    Arrays.fill((int[]) Game.get(name), 9);
                }
                for (String name : flags) {
                    for (boolean[] row : (boolean[][]) Game.get(name)) {
                        Arrays.fill(row, true);
                    }
                }
                Arrays.fill((boolean[]) Game.get("buttonHeld"), false);
                for (String name : new String[]{"gold2", "encounterSteps", "stepCount", "checkpoint"}) {
                    Game.set(name, 1);
                }
                ((byte[][]) Game.get("enemyCounts"))[0][3]++;
            }
        });
        system(2);
        FieldPlay.waitWalking();
        Map<String, Object> loaded = snapshot(tables, lists, flags, numbers);
        for (String name : saved.keySet()) {
            assertTrue(name, Arrays.deepEquals(new Object[]{saved.get(name)}, new Object[]{loaded.get(name)}));
        }
    }
}
