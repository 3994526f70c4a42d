/*
 * Runs the item and equipment shops by pressing keys as a player would. itemSeller opens the item
 * seller's buy list (state 38) or sell list (state 41). trade then walks the list from that base
 * state: listState + 1 is the quantity prompt and listState + 2 is the result message. kinds
 * decodes the packed lists so they can be compared with the expected kinds, which range builds
 * from short strings. The tests check that money and item counts change exactly once per trade.
 * They also check that each village map from 17 to 20 lists its own goods.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ShopTest {
    /** Talks to the item seller of map 17 at (15, 14) and picks buy (0) or sell (1). */
    private static void itemSeller(int choice) throws Exception {
        FieldPlay.talk(15, 14, Game.FIRE);
        // Each RIGHT moves the cursor one option, so choice 1 lands on sell.
        for (int n = 0; n < choice; n++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", choice == 0 ? 38 : 41);
    }

    /** From a list (38 buy, 41 sell), picks the row and confirms the quantity. */
    private static void trade(int row, int quantity, int listState) throws Exception {
        FieldPlay.cursorTo(row);
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", listState + 1);
        for (int n = 0; n < quantity; n++) {
            Game.press(Game.RIGHT);
        }
        // selectionIndex counts up from 0 with each RIGHT press, so it must equal quantity; for
        // example, three presses give 3.
        assertEquals(quantity, Game.i("selectionIndex"));
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", listState + 2);
        // Gives the game three frames before the caller reads money and counts.
        Game.frames(3);
    }

    /** The kinds of a shown list: kind << 16 | price, up to -1. */
    private static String kinds(int[] list) {
        List<Integer> kinds = new ArrayList<Integer>();
        // A list ends at its first -1 or at the array's end, whichever comes first.
        for (int n = 0; n < list.length && list[n] != -1; n++) {
            // The shift drops the low 16 price bits; for example, 3 << 16 | 50 gives kind 3.
            kinds.add(list[n] >> 16);
        }
        return kinds.toString();
    }

    @Test
    public void buyingAndSellingMoveMoneyAndCountsOnceAndTooLittleMoneyChangesNothing() throws Exception {
        Game.newGame();
        Game.warp(17, 1);
        int gold = Game.i("money");
        int herbs = FieldPlay.items()[0];
        itemSeller(0);
        int[] list = (int[]) Game.get("itemList");
        assertEquals("[0, 3, 7, 8, 9, 10, 11]", kinds(list));
        // Herbs (item 0) cost 20 each and sell for 14.
        assertEquals(20, list[0] & 0xffff);
        // Three herbs at 20 each cost 60.
        trade(0, 3, 38);
        // The fixed message shown once the purchase went through.
        assertEquals("\u4ea4\u6613\u6210\u529f\uff01", Game.get("message"));
        assertEquals(gold -= 60, Game.i("money"));
        assertEquals(herbs += 3, FieldPlay.items()[0]);
        // Dismissing the message must not charge a second time; the next line checks that money is
        // unchanged.
        FieldPlay.confirmWhile(40);
        assertEquals(gold, Game.i("money"));

        // One more herb than the gold allows; for example, with 140 gold, 140 / 20 + 1 = 8 herbs
        // would cost 160.
        trade(0, gold / 20 + 1, 38);
        // The message for the refused purchase; money and herbs stay as they were.
        assertEquals("\u94f6\u4e24\u4e0d\u8db3\uff01", Game.get("message"));
        assertEquals(gold, Game.i("money"));
        assertEquals(herbs, FieldPlay.items()[0]);
        FieldPlay.confirmWhile(40);
        Game.press(Game.BACK);

        itemSeller(1);
        assertEquals("[0]", kinds((int[]) Game.get("itemList")));
        trade(0, 2, 41);
        // Two herbs at 14 each bring 28.
        assertEquals(gold + 28, Game.i("money"));
        assertEquals(herbs - 2, FieldPlay.items()[0]);
        FieldPlay.confirmWhile(43);
        // After the message, the sell list (41) is shown again, and dismissing it paid nothing
        // extra.
        assertEquals(41, Game.i("sceneState"));
        assertEquals(gold + 28, Game.i("money"));
        Game.press(Game.BACK);
        FieldPlay.waitWalking();
    }

    /** The numbers of the ranges, e.g. "0-2 8" gives 0, 1, 2, 8. */
    private static String range(String ranges) {
        List<Integer> kinds = new ArrayList<Integer>();
        for (String range : ranges.split(" ")) {
            String[] ends = range.split("-");
            // A part without '-' splits into one element, so both ends are the same number and it
            // adds just that number.
            for (int k = Integer.parseInt(ends[0]); k <= Integer.parseInt(ends[ends.length - 1]); k++) {
                kinds.add(k);
            }
        }
        return kinds.toString();
    }

    @Test
    public void eachVillageMapsShopsListWhatThatMapSells() throws Exception {
        // One string per map, 17 to 20, in range's notation.
        String[] items = {"0 3 7-11", "0 3 4 8-11", "0 1 3-5 8-11", "0-6 8-11"};
        String[] equipment = {"0-2 8 9 14-16 23 24 30-32", "0-4 8-10 14-18 23-25 30-32",
                "0-5 8-11 14-20 23-27 30-34", "0-6 8-12 14-21 23-28 30-35"};
        // Where the item and equipment sellers of maps 17 to 20 stand.
        int[][] sellers = {{15, 14, 11, 14}, {15, 6, 11, 6}, {12, 14, 16, 14}, {12, 14, 4, 14}};
        Game.newGame();
        for (int map = 17; map <= 20; map++) {
            Game.warp(map, 0);
            int[] at = sellers[map - 17];
            for (int shop = 0; shop < 2; shop++) {
                // The item seller's tile is at indexes 0 and 1, the equipment seller's at 2 and 3.
                FieldPlay.talk(at[shop * 2], at[shop * 2 + 1], Game.FIRE);
                // Talking gives state 35 for the item seller and 44 for the equipment seller; FIRE
                // then opens the buy list at 38 or 47.
                assertEquals(shop == 0 ? 35 : 44, Game.i("sceneState"));
                Game.press(Game.FIRE);
                Game.waitFor("sceneState", shop == 0 ? 38 : 47);
                int[] list = (int[]) Game.get(shop == 0 ? "itemList" : "equipList");
                assertEquals("map " + map, range((shop == 0 ? items : equipment)[map - 17]), kinds(list));
                Game.press(Game.BACK);
                FieldPlay.waitWalking();
            }
        }
    }
}
