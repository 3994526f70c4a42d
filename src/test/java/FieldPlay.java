/** Helpers of the map tests: keys, and fields set only while the field menu holds the map still. */
final class FieldPlay {
    /**
     * Unlike Runnable, this lets a lambda throw the checked exceptions the Game helpers declare.
     */
    interface Setup {
        void run() throws Exception;
    }

    private FieldPlay() {
    }

    static void waitWalking() throws Exception {
        // Walking means map mode 3, script state 2, scene 19, and no step in progress.
        Game.waitFor("walking", () -> Game.i("gameMode") == 3 && Game.i("scriptState") == 2
                && Game.i("sceneState") == 19 && !Game.b("heroWalking"));
    }

    /** From walking: back opens the field menu, the setup runs, back returns to walking. */
    static void still(Setup setup) throws Exception {
        waitWalking();
        Game.press(Game.BACK);
        // The setup runs only once state 20 is up, so the fields change while the map is held
        // still.
        Game.waitFor("sceneState", 20);
        setup.run();
        Game.press(Game.BACK);
        waitWalking();
    }

    static int[] items() throws Exception {
        return (int[]) Game.get("itemCounts");
    }

    static int col() throws Exception {
        // Inverse of Hero.place: with mapWidth 400, an x of 32 gives (32 + 400 - 176) / 16 = 16.
        return (Hero.stats()[0][16] + Game.i("mapWidth") - 176) / 16;
    }

    static int row() throws Exception {
        return (Hero.stats()[0][17] + Game.i("mapHeight") - 208) / 16;
    }

    /** Places the hero on a floor tile next to (col, row), facing it. */
    static void faceFrom(int col, int row) throws Exception {
        byte[][] tiles = (byte[][]) Game.get("mapTiles");
        // Each side is {column offset, row offset, facing}: standing below faces up (2), above
        // faces down (0), to the right faces left (1), and to the left faces right (3). The first
        // floor side in that order wins.
        for (int[] side : new int[][]{{0, 1, 2}, {0, -1, 0}, {1, 0, 1}, {-1, 0, 3}}) {
            // Tile values below walkableLimit count as floor.
            if (tiles[row + side[1]][col + side[0]] < Game.i("walkableLimit")) {
                Hero.place(col + side[0], row + side[1], side[2]);
                return;
            }
        }
        throw new AssertionError("no floor next to " + col + "," + row);
    }

    /** Faces what is at (col, row), confirms and waits for the state (61 a line, 57 a chest). */
    static void confirmAt(int col, int row, int state) throws Exception {
        faceFrom(col, row);
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", state);
    }

    static void talk(int col, int row, int key) throws Exception {
        confirmAt(col, row, 61);
        // The given key pages the line until state 61 closes.
        confirmWhile(61, key);
    }

    static void confirmWhile(int state) throws Exception {
        confirmWhile(state, Game.FIRE);
    }

    static void confirmWhile(int state, int key) throws Exception {
        // At most 30 presses, then an error, so a dialog that never closes fails the test instead
        // of looping forever.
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
        cursorTo(row);
        Game.press(Game.FIRE);
        // Menu rows map to states 21 to 25; row 3 opens 24.
        Game.waitFor("sceneState", 21 + row);
    }

    static void cursorTo(int row) throws Exception {
        // The cursor moves one row per press, at most ten presses, and fails if it never reaches
        // the row.
        for (int n = 0; n < 10 && Game.i("menuIndex") != row; n++) {
            Game.press(Game.i("menuIndex") < row ? Game.DOWN : Game.UP);
        }
        if (Game.i("menuIndex") != row) {
            throw new AssertionError("cursor does not reach row " + row);
        }
    }
}
