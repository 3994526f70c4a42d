import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The packed equipment and item tables against what the game tells the player and against each
 * other: bonuses and effects (getItemId, getFrameDelay), wearers, slots and shops (getTileCode),
 * targets and shops (getItemColor).
 */
public class ItemTablesTest {
    private static int table(String name, int index) throws Exception {
        return (Integer) Game.call(name, index);
    }

    /** The stat changes of a packed value: amount in bits 0-7 for the stat in 8-15, then 16-31. */
    private static Map<Integer, Integer> unpack(int packed) {
        Map<Integer, Integer> changes = new HashMap<Integer, Integer>();
        changes.put(packed >> 8 & 0xff, packed & 0xff);
        if ((packed >> 16 & 0xff) > 0) {
            changes.put(packed >> 24 & 0xff, packed >> 16 & 0xff);
        }
        return changes;
    }

    /** The stat changes a description names: "name+amount", or 255 for each name of a "full" one. */
    private static Map<Integer, Integer> described(String text, String[] names, int[] stats) {
        Map<Integer, Integer> changes = new HashMap<Integer, Integer>();
        for (int n = 0; n < names.length; n++) {
            Matcher amount = Pattern.compile(names[n] + "\\+(\\d+)").matcher(text);
            if (amount.find()) {
                changes.put(stats[n], Integer.parseInt(amount.group(1)));
            } else if (text.contains(names[n]) && text.contains("\u52a0\u6ee1")) {
                changes.put(stats[n], 255);
            }
        }
        return changes;
    }

    @Test
    public void equipmentBonusesAreTheOnesTheirDescriptionsName() throws Exception {
        Game.start();
        // Attack is stat 2, defence 3, and MP's maximum 7.
        String[] names = {"\u653b\u51fb\u529b", "\u9632\u5fa1\u529b", "\u5185\u529b"};
        for (int kind = 0; kind < 37; kind++) {
            String text = (String) Game.call("getItemDescription", kind);
            assertEquals(text, described(text, names, new int[]{2, 3, 7}), unpack(table("getItemId", kind)));
        }
    }

    @Test
    public void itemEffectsAreTheOnesTheirDescriptionsName() throws Exception {
        Game.start();
        // HP is stat 0, MP stat 1; 255 restores the stat to its maximum.
        String[] names = {"\u4f53\u529b", "\u5185\u529b"};
        for (int item = 0; item < 9; item++) {
            String text = (String) Game.call("getItemDescription2", item);
            assertEquals(text, described(text, names, new int[]{0, 1}), unpack(table("getFrameDelay", item)));
        }
    }

    @Test
    public void equipmentInfoGivesWearersSlotAndShopsThatAgreeWithThePrices() throws Exception {
        Game.start();
        // Weapons 0-13 go to slot 12, armour 14-22 to 11, hats 23-29 to 10, shoes 30-36 to 13.
        int[] firstOfSlot = {0, 14, 23, 30, 37};
        int[] slots = {12, 11, 10, 13};
        for (int group = 0; group < 4; group++) {
            for (int kind = firstOfSlot[group]; kind < firstOfSlot[group + 1]; kind++) {
                int info = table("getTileCode", kind);
                assertEquals("kind " + kind, slots[group], info & 0xf);
                boolean sold = false;
                for (int shift = 4; shift < 32; shift += 4) {
                    assertTrue("kind " + kind, (info >> shift & 0xf) <= 1);
                    sold |= shift < 20 && (info >> shift & 0xf) == 1;
                }
                int price = (Integer) Game.call("getItemStat", 0, kind);
                assertEquals("kind " + kind, price > 0, sold);
            }
        }
        // Each hero may wear what a new game gives it: 0 and 14, 8 and 14, 8 and 15.
        int[][] worn = {{0, 14}, {8, 14}, {8, 15}};
        for (int hero = 0; hero < 3; hero++) {
            for (int kind : worn[hero]) {
                assertEquals(1, table("getTileCode", kind) >> 28 - (hero << 2) & 0xf);
            }
        }
    }

    @Test
    public void itemInfoLetsEveryHeroUseItems0To11AndShopsSellThemButNotItem12() throws Exception {
        Game.start();
        for (int item = 0; item < 13; item++) {
            int info = table("getItemColor", item);
            // Bits 24-27, 20-23 and 16-19: heroes 0, 1 and 2 may take it; bits 12-15 to 0-3: maps
            // 17 to 20 sell it.
            for (int shift = 16; shift < 32; shift += 4) {
                assertEquals("item " + item, shift < 28 && item < 12 ? 1 : 0, info >> shift & 0xf);
            }
            boolean sold = false;
            for (int shift = 0; shift < 16; shift += 4) {
                assertTrue("item " + item, (info >> shift & 0xf) <= 1);
                sold |= (info >> shift & 0xf) == 1;
            }
            assertEquals("item " + item, item < 12, sold);
        }
    }
}
