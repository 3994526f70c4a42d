import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Helpers shared by the map, people, shop, field menu and save tests: they drive the game through
 * its keys and set fields only while the field menu holds the map still.
 */
final class FieldPlay {
    interface Setup {
        void run() throws Exception;
    }

    private FieldPlay() {
    }

    static void waitWalking() throws Exception {
        Game.waitFor("walking", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.i("gameMode") == 3 && Game.i("battleState2") == 2 && Game.i("sceneState") == 19
                        && !Game.b("fadeOut");
            }
        });
    }

    /** From walking: back opens the field menu, where the setup runs; back returns to walking. */
    static void still(Setup setup) throws Exception {
        waitWalking();
        Game.press(Game.BACK);
        Game.waitFor("sceneState", 20);
        setup.run();
        Game.press(Game.BACK);
        waitWalking();
    }

    /** Puts the hero on a tile, facing 0 down, 1 left, 2 up or 3 right, with no step counted. */
    static void place(final int col, final int row, final int facing) throws Exception {
        still(new Setup() {
            public void run() throws Exception {
                int[][] hero = (int[][]) Game.get("heroStats");
                hero[0][16] = (col << 4) - Game.i("mapWidth") + 176;
                hero[0][17] = (row << 4) - Game.i("mapHeight") + 208;
                hero[0][18] = facing << 2;
                hero[0][19] = facing;
                Game.set("checkpointX", hero[0][16]);
                Game.set("checkpointY", hero[0][17]);
                Game.set("stepCount", 0);
            }
        });
    }

    static int col() throws Exception {
        return (((int[][]) Game.get("heroStats"))[0][16] + Game.i("mapWidth") - 176) / 16;
    }

    static int row() throws Exception {
        return (((int[][]) Game.get("heroStats"))[0][17] + Game.i("mapHeight") - 208) / 16;
    }

    /** Places the hero on a floor tile next to (col, row), facing it. */
    static void faceFrom(int col, int row) throws Exception {
        byte[][] tiles = (byte[][]) Game.get("mapTiles");
        int[][] sides = {{0, 1, 2}, {0, -1, 0}, {1, 0, 1}, {-1, 0, 3}};
        for (int[] side : sides) {
            if (tiles[row + side[1]][col + side[0]] < Game.i("frame")) {
                place(col + side[0], row + side[1], side[2]);
                return;
            }
        }
        throw new AssertionError("no floor next to " + col + "," + row);
    }

    /** Confirms while the state stays, e.g. through the pages of a message. */
    static void confirmWhile(int state) throws Exception {
        confirmWhile(state, Game.FIRE);
    }

    /** Pages with the key (fire, confirm or down) while the state stays. */
    static void confirmWhile(int state, int key) throws Exception {
        for (int n = 0; n < 30 && Game.i("sceneState") == state; n++) {
            Game.press(key);
        }
        if (Game.i("sceneState") == state) {
            throw new AssertionError("state " + state + " does not close");
        }
    }

    /** From walking, opens the field menu and confirms its row (0 status to 4 system). */
    static void fieldMenu(int row) throws Exception {
        waitWalking();
        Game.press(Game.BACK);
        Game.waitFor("sceneState", 20);
        for (int n = 0; n < row; n++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", 21 + row);
    }

    /** Moves a menu cursor (menuIndex) to the row with up and down. */
    static void cursorTo(int row) throws Exception {
        for (int n = 0; n < 10 && Game.i("menuIndex") != row; n++) {
            Game.press(Game.i("menuIndex") < row ? Game.DOWN : Game.UP);
        }
        if (Game.i("menuIndex") != row) {
            throw new AssertionError("cursor does not reach row " + row);
        }
    }

    /** Deletes the record store "pa2" and writes back record 1, the sound setting, alone. */
    static void dropSavedGame(boolean sound) throws Exception {
        try {
            RecordStore.deleteRecordStore("pa2");
        } catch (RecordStoreNotFoundException e) {
            // already gone
        }
        RecordStore store = RecordStore.openRecordStore("pa2", true);
        store.addRecord(new byte[]{(byte) (sound ? 1 : 0)}, 0, 1);
        store.closeRecordStore();
    }
}
