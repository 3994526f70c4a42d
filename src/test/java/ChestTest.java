/*
 * Opens chests by confirming on their tiles. Each chest gives its item or equipment once, then its
 * type becomes 4 and its flag in openedChests is set for the map. When the map is loaded again,
 * that flag keeps the chest opened, and confirming at it opens the field menu instead. Map 3 is
 * paid only inside the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChestTest {
    private static byte[][] chests() throws Exception {
        return (byte[][]) Game.get("chests");
    }

    /** Confirming at an opened chest opens the field menu instead. */
    private static void openedAt(int col, int row) throws Exception {
        // FieldPlay waits for state 20, the field menu, and BACK closes it again.
        FieldPlay.confirmAt(col, row, 20);
        Game.press(Game.BACK);
    }

    @Test
    public void aChestGivesItsItemOnceAndStaysOpenedWhenTheMapIsLoadedAgain() throws Exception {
        Game.newGame();
        // Map 16's chest: type 3, a herb (item 0), at (9, 5).
        int herbs = FieldPlay.items()[0];
        FieldPlay.confirmAt(9, 5, 57);
        assertEquals("\u5f97\u5230\u7269\u54c1\uff1a\u8349\u836f", Game.get("message"));
        assertEquals(herbs + 1, FieldPlay.items()[0]);
        // Type 4 marks the chest as opened.
        assertEquals(4, chests()[0][0]);
        assertTrue(((boolean[][]) Game.get("openedChests"))[16][0]);
        FieldPlay.confirmWhile(57);
        openedAt(9, 5);
        // Leaving map 16 and loading it again rebuilds its chests. The opened flag must still win.
        Game.warp(1, 0);
        Game.warp(16, 0);
        assertEquals(4, chests()[0][0]);
        openedAt(9, 5);
        assertEquals(herbs + 1, FieldPlay.items()[0]);
    }

    @Test
    public void aType1ChestGivesAnItemOfItsGroupAndAType2ChestEquipment() throws Exception {
        Game.newGame();
        Game.warp(1, 0);
        // Map 1's first chest: type 1, group 0 (items 0, 3 and 9), at (6, 2).
        int[] before = FieldPlay.items().clone();
        FieldPlay.confirmAt(6, 2, 57);
        int given = -1;
        // Exactly one of the 13 items may go up, and only by one.
        for (int item = 0; item < 13; item++) {
            if (FieldPlay.items()[item] != before[item]) {
                assertEquals(-1, given);
                given = item;
                assertEquals(before[item] + 1, FieldPlay.items()[item]);
            }
        }
        assertTrue("item " + given, given == 0 || given == 3 || given == 9);
        FieldPlay.confirmWhile(57);

        // Map 3 is paid here (stats[0], maps 2 and 3) and unpaid again in finally.
        Game.main.stats[0] = 1;
        try {
            Game.warp(3, 0);
            // Map 3's chest at (8, 12): type 2, equipment 1 (bronze sword).
            int kinds = Game.i("equipKindCount");
            FieldPlay.confirmAt(8, 12, 57);
            assertEquals("\u5f97\u5230\u88c5\u5907\uff1a\u94dc\u5251", Game.get("message"));
            assertEquals(1, ((int[]) Game.get("equipCounts"))[1]);
            assertEquals(kinds + 1, Game.i("equipKindCount"));
            assertEquals(4, chests()[3][0]);
            assertTrue(((boolean[][]) Game.get("openedChests"))[3][3]);
            FieldPlay.confirmWhile(57);
            // Leaves map 3 while it is still paid.
            Game.warp(1, 0);
        } finally {
            Game.main.stats[0] = 0;
        }
    }
}
