/*
 * Reads and writes the hero's position through heroStats[0], where fields 16 and 17 hold pixels
 * relative to the screen and field 19 holds the facing. place freezes walking by raising the field
 * menu state for one update, rewrites the position, facing, checkpoint and step count, then
 * returns to walking. go and settle wait until the hero and any pushed stone, crate or platform
 * rest, and waitTile polls one map tile.
 */
import java.util.concurrent.Callable;

/**
 * Test helper for the puzzle, story and ending tests: where the hero stands, the map's tiles, and
 * walking through the keys.
 */
final class Hero {
    // Facing codes of heroStats[0][19].
    static final int DOWN = 0, LEFT = 1, UP = 2, RIGHT = 3;

    private Hero() {
    }

    static int[][] stats() throws Exception {
        return (int[][]) Game.get("heroStats");
    }

    /** The hero's map pixel x (heroStats holds it relative to the screen). */
    static int x() throws Exception {
        // Inverse of place: column 12 with mapWidth 400 is stored as 192 - 400 + 176 = -32, and
        // -32 + 400 - 176 gives back 192.
        return stats()[0][16] + Game.i("mapWidth") - 176;
    }

    static int y() throws Exception {
        return stats()[0][17] + Game.i("mapHeight") - 208;
    }

    static int tile(int col, int row) throws Exception {
        // Tiles are indexed row first.
        return ((byte[][]) Game.get("mapTiles"))[row][col];
    }

    /**
     * Puts the hero on a tile, facing one way, with the field menu (state 20) up so that no walking
     * update runs while the fields change; then walks on from there. The step count restarts.
     */
    static void place(int col, int row, int facing) throws Exception {
        Game.waitFor("sceneState", 19);
        Game.set("screenState", 20);
        Game.set("sceneState", 20);
        // One update passes in state 20 before the hero's fields are written.
        Game.frames(1);
        int[] hero = stats()[0];
        hero[16] = (col << 4) - Game.i("mapWidth") + 176;
        hero[17] = (row << 4) - Game.i("mapHeight") + 208;
        hero[19] = facing;
        // Field 18 is four times the facing; RIGHT, 3, gives 12.
        hero[18] = facing << 2;
        Game.set("heroWalking", false);
        Game.set("checkpointX", hero[16]);
        Game.set("checkpointY", hero[17]);
        // Resetting the step count makes the encounter count start again from this tile.
        Game.set("stepCount", 0);
        Game.set("screenState", 19);
        Game.set("sceneState", 19);
        Game.frames(1);
    }

    /** Presses an arrow (one step, or a turn) and waits until the hero and what it pushed rest. */
    static void go(int key) throws Exception {
        Game.press(key);
        settle();
    }

    static void settle() throws Exception {
        Game.waitFor("the hero and the pushed piece to rest", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // All five flags must be clear, so a push still sliding keeps the wait going after
                // the hero stops.
                return !Game.b("heroWalking") && !Game.b("walkLocked") && !Game.b("stoneMoving")
                        && !Game.b("crateMoving") && !Game.b("platformMoving");
            }
        });
    }

    /** Waits until the tile holds the value. */
    static void waitTile(final int col, final int row, final int value) throws Exception {
        Game.waitFor("tile (" + col + "," + row + ") == " + value, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return tile(col, row) == value;
            }
        });
    }
}
