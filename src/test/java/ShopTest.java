import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {
    private static int[] items() throws Exception {
        return (int[]) Game.get("itemCounts2");
    }

    /** Talks to the item seller of map 17 at (15, 14) and picks buy (0) or sell (1). */
    private static void itemSeller(int choice) throws Exception {
        FieldPlay.faceFrom(15, 14);
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", 61);
        FieldPlay.confirmWhile(61);
        assertEquals(35, Game.i("sceneState"));
        for (int n = 0; n < choice; n++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", choice == 0 ? 38 : 41);
    }

    /** From a list, picks the row and confirms the quantity. */
    private static void trade(int row, int quantity, int listState) throws Exception {
        FieldPlay.cursorTo(row);
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", listState + 1);
        for (int n = 0; n < quantity; n++) {
            Game.press(Game.RIGHT);
        }
        assertEquals(quantity, Game.i("activeUnitIndex"));
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", listState + 2);
        Game.frames(3);
    }

    private static int[] kinds(int[] list) {
        int n = 0;
        while (n < list.length && list[n] != -1) {
            n++;
        }
        int[] kinds = new int[n];
        for (int k = 0; k < n; k++) {
            kinds[k] = list[k] >> 16;
        }
        return kinds;
    }

    @Test
    public void buyingTakesQuantityTimesPriceOnceAndTooLittleMoneyChangesNothing() throws Exception {
        Game.newGame();
        Game.warp(17, 1);
        int gold = Game.i("gold2");
        int herbs = items()[0];
        itemSeller(0);
        int[] list = (int[]) Game.get("itemList");
        assertArrayEquals(new int[]{0, 3, 7, 8, 9, 10, 11}, kinds(list));
        // Herbs (item 0) cost 20 each.
        assertEquals(20, list[0] & 0xffff);
        trade(0, 3, 38);
        assertEquals("\u4ea4\u6613\u6210\u529f\uff01", Game.get("message"));
        assertEquals(gold - 60, Game.i("gold2"));
        assertEquals(herbs + 3, items()[0]);
        FieldPlay.confirmWhile(40);
        assertEquals(38, Game.i("sceneState"));
        assertEquals(gold - 60, Game.i("gold2"));

        int left = Game.i("gold2");
        trade(0, left / 20 + 1, 38);
        assertEquals("\u94f6\u4e24\u4e0d\u8db3\uff01", Game.get("message"));
        assertEquals(left, Game.i("gold2"));
        assertEquals(herbs + 3, items()[0]);
        FieldPlay.confirmWhile(40);
        Game.press(Game.BACK);
        FieldPlay.waitWalking();
    }

    @Test
    public void sellingPaysTheSellPriceAndLowersTheCount() throws Exception {
        Game.newGame();
        Game.warp(17, 1);
        int gold = Game.i("gold2");
        int herbs = items()[0];
        itemSeller(1);
        int[] list = (int[]) Game.get("itemList");
        assertArrayEquals(new int[]{0}, kinds(list));
        // A herb sells for 14.
        assertEquals(14, list[0] & 0xffff);
        trade(0, 2, 41);
        assertEquals(gold + 28, Game.i("gold2"));
        assertEquals(herbs - 2, items()[0]);
        FieldPlay.confirmWhile(43);
        assertEquals(41, Game.i("sceneState"));
        assertEquals(gold + 28, Game.i("gold2"));
        Game.press(Game.BACK);
        FieldPlay.waitWalking();
    }

    @Test
    public void eachVillageMapsShopsListWhatThatMapSells() throws Exception {
        int[][] items = {{0, 3, 7, 8, 9, 10, 11}, {0, 3, 4, 8, 9, 10, 11}, {0, 1, 3, 4, 5, 8, 9, 10, 11},
                {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11}};
        int[][] equipment = {{0, 1, 2, 8, 9, 14, 15, 16, 23, 24, 30, 31, 32},
                {0, 1, 2, 3, 4, 8, 9, 10, 14, 15, 16, 17, 18, 23, 24, 25, 30, 31, 32},
                {0, 1, 2, 3, 4, 5, 8, 9, 10, 11, 14, 15, 16, 17, 18, 19, 20, 23, 24, 25, 26, 27, 30, 31, 32, 33, 34},
                {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 23, 24, 25, 26, 27, 28, 30,
                        31, 32, 33, 34, 35}};
        // The sellers of map 18 (items at (15, 6), equipment at (11, 6)), the others at row 14.
        int[][] sellers = {{15, 14, 11, 14}, {15, 6, 11, 6}, {12, 14, 16, 14}, {12, 14, 4, 14}};
        Game.newGame();
        for (int map = 17; map <= 20; map++) {
            Game.warp(map, 0);
            int[] at = sellers[map - 17];
            for (int shop = 0; shop < 2; shop++) {
                FieldPlay.faceFrom(at[shop * 2], at[shop * 2 + 1]);
                Game.press(Game.FIRE);
                Game.waitFor("sceneState", 61);
                FieldPlay.confirmWhile(61);
                assertEquals(shop == 0 ? 35 : 44, Game.i("sceneState"));
                Game.press(Game.FIRE);
                Game.waitFor("sceneState", shop == 0 ? 38 : 47);
                int[] list = (int[]) Game.get(shop == 0 ? "itemList" : "buyItemList");
                assertArrayEquals("map " + map, shop == 0 ? items[map - 17] : equipment[map - 17], kinds(list));
                Game.press(Game.BACK);
                FieldPlay.waitWalking();
            }
        }
    }
}
