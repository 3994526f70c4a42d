/*
 * Tests walking on the map through key presses and by reading the hero's row. Indexes 16 and 17
 * are the hero's pixel position and index 19 its facing. The tests check that a new direction
 * first turns the hero and a later press walks one tile, and that tiles from walkableLimit up
 * block the way. They also check which tiles are drawn over the hero, using a stub Graphics, and
 * that stepping onto an exit moves the hero to another map's entry. Each test changes map tiles or
 * settings and sets them back in finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WalkingTest {
    @Test
    public void aNewKeyTurnsTheHeroAndTheNextPressWalksOneTile() throws Exception {
        Game.newGame();
        Hero.place(9, 10, 0);
        int[] hero = Hero.stats()[0];
        int x = hero[16];
        int y = hero[17];
        boolean[] stillWhenTurned = new boolean[1];
        Game.call("keyPressed", Game.LEFT);
        // Checks on every poll whether the hero is still at its start, until it faces left (1);
        // the last poll shows the turn alone did not move it.
        Game.waitFor("the hero to face left", () -> {
            stillWhenTurned[0] = hero[16] == x && hero[17] == y;
            return hero[19] == 1;
        });
        Game.call("keyReleased", Game.LEFT);
        assertTrue("the update that turns the hero does not move it", stillWhenTurned[0]);
        FieldPlay.waitWalking();
        // The key may still have been held at the next update, which steps.
        int stepped = (x - hero[16]) / 16;
        assertTrue(stepped == 0 || stepped == 1);
        Game.press(Game.LEFT);
        FieldPlay.waitWalking();
        // The hero starts at column 9 and the press walks one more tile: 9 - stepped - 1.
        assertEquals(8 - stepped, FieldPlay.col());
        assertEquals(y, hero[17]);
        assertEquals(4, hero[18]);
    }

    @Test
    public void aTileFromWalkableLimitUpStopsTheHero() throws Exception {
        Game.newGame();
        // A tile from walkableLimit up (11 on map 16; its border is 23) blocks, walkableLimit - 1 does not.
        byte[][] tiles = (byte[][]) Game.get("mapTiles");
        int frame = Game.i("walkableLimit");
        // mapTiles is indexed [row][column], so this is the tile left of (3,10).
        tiles[10][2] = (byte) frame;
        try {
            Hero.place(3, 10, 1);
            Game.press(Game.LEFT);
            FieldPlay.waitWalking();
            assertEquals(3, FieldPlay.col());
            tiles[10][2] = (byte) (frame - 1);
            Game.press(Game.LEFT);
            FieldPlay.waitWalking();
            assertEquals(2, FieldPlay.col());
        } finally {
            tiles[10][2] = 1;
        }
    }

    @Test
    public void theTilesDrawnOverTheHeroAreTheRowsItsUnalignedAreaTouches() throws Exception {
        Game.newGame();
        byte[][] tiles = (byte[][]) Game.get("mapTiles");
        int frame = Game.i("walkableLimit");
        final Image strip = (Image) Game.get("tileImage");
        final List<Integer> drawn = new ArrayList<Integer>();
        // Records which strip cells are drawn: the clip's x, minus the x the strip is drawn at,
        // over 16, gives the cell, and cell + 1 is the tile. For example, a clip at 32 with the
        // strip drawn at -192 gives (32 + 192) / 16 + 1 = 15.
        Graphics g = new Graphics() {
            int clipX;

            public void setClip(int x, int y, int w, int h) {
                clipX = x;
            }

            public void drawImage(Image image, int x, int y, int anchor) {
                // The clip shows strip cell tile - 1.
                if (image == strip) {
                    drawn.add((clipX - x) / 16 + 1);
                }
            }
        };
        // Stops the game's updates so the stub is the only Graphics used during the call.
        Game.set("frozen", true);
        try {
            // Let the frame under way end before the graphics are swapped.
            Thread.sleep(200);
            // Tiles 15 to 18 in rows 4 to 7 of column 2; from 15 up to below walkableLimit they are drawn.
            Game.set("walkableLimit", 21);
            for (int row = 4; row < 8; row++) {
                // Gives tiles 15, 16, 17 and 18 in rows 4 to 7.
                tiles[row][2] = (byte) (11 + row);
            }
            Game.set("graphics", g);
            // The 16x16 area at map pixel (32, 72) lies over rows 4 and 5.
            Game.call("drawMapTiles", 32, 72, 16, 16);
            assertEquals(Arrays.asList(15, 16), drawn);
        } finally {
            for (int row = 4; row < 8; row++) {
                tiles[row][2] = 1;
            }
            Game.set("walkableLimit", frame);
            Game.set("frozen", false);
        }
    }

    @Test
    public void walkingIntoAnExitFadesToThatExitsMapAndEntry() throws Exception {
        Game.newGame();
        // Map 16's exit: columns 8 to 11 of row 19, to map 1 entry 0, (2, 1) facing down.
        Hero.place(8, 18, 0);
        Game.press(Game.DOWN);
        // State 58 is the fade that starts on the exit; level2 then becomes map 1.
        Game.waitFor("sceneState", 58);
        Game.waitFor("level2", 1);
        FieldPlay.waitWalking();
        // The entry starts one step along its facing, so the hero stands just below it.
        assertEquals(0, Hero.stats()[0][19]);
        assertEquals(2, FieldPlay.col());
        assertEquals(2, FieldPlay.row());
    }
}
