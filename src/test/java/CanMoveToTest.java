/*
 * Checks canMoveTo against map tiles. A move passes only when the tiles its leading edge would
 * enter are below walkableLimit. Tile values are changed just for the checks and put back in
 * finally. Positions exactly at a map's right or bottom edge count as past it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** canMoveTo(x, y, width, height, dx, dy), in map pixels, on map 16 (walls on the border), then map 1. */
public class CanMoveToTest {
    private static boolean can(int x, int y, int width, int height, int dx, int dy) throws Exception {
        return (Boolean) Game.call("canMoveTo", x, y, width, height, dx, dy);
    }

    @Test
    public void aPieceMovesOnlyWhereItsLeadingTilesAreBelowWalkableLimit() throws Exception {
        Game.newGame();
        // A stone: steps of -4 probe the tile before it, steps of 20 the tile after it.
        assertEquals(true, can(32, 32, 16, 16, -4, 0));
        assertEquals(false, can(16, 32, 16, 16, -4, 0));
        assertEquals(true, can(272, 32, 16, 16, 20, 0));
        assertEquals(false, can(32, 288, 16, 16, 0, 20));
        // Off the grid it always passes; past the map's edge it never does.
        assertEquals(true, can(20, 32, 16, 16, -4, 0));
        assertEquals(false, can(0, 32, 16, 16, -4, 0));
        byte[][] tiles = (byte[][]) Game.get("mapTiles");
        int frame = Game.i("walkableLimit");
        try {
            // A 48x16 crate going down tests its new row, a 16x48 one going right its new column.
            tiles[5][6] = (byte) frame;
            assertEquals(false, can(64, 64, 48, 16, 0, 20));
            assertEquals(true, can(48, 64, 48, 16, 0, 20));
            // One below the limit passes and the limit itself blocks, so only the tile in the new
            // row or column that holds the limit stops the crate.
            tiles[6][5] = (byte) (frame - 1);
            tiles[7][5] = (byte) frame;
            assertEquals(true, can(64, 64, 16, 48, 20, 0));
            assertEquals(false, can(64, 80, 16, 48, 20, 0));
        } finally {
            // Puts back value 1 in the tiles edited above.
            tiles[5][6] = 1;
            tiles[6][5] = 1;
            tiles[7][5] = 1;
        }
        // A piece exactly at the right or bottom edge of a 25x25 map is past it too.
        Game.warp(1, 0);
        // Map 1 is 25 tiles of 16 px, so 400 is the first pixel past its right and bottom edges.
        assertEquals(false, can(400, 32, 16, 16, 0, 0));
        assertEquals(false, can(32, 400, 16, 16, 0, 0));
    }
}
