/*
 * Reads the game's equipment and item tables through Game.call and checks them two ways. The
 * packed stat changes must match the amounts each description text names, and the packed info
 * words must agree with slots, hero and map bits and prices. unpack and described each turn their
 * side into a map from stat number to amount, so a single assertEquals compares them whatever
 * order the changes come in.
 */
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The packed equipment and item tables against their descriptions, prices and each other. */
public class ItemTablesTest {
    private static int table(String name, int index) throws Exception {
        // Each table is a method that takes an index; its int result comes back boxed.
        return (Integer) Game.call(name, index);
    }

    /** Packed stat changes: amount in bits 0-7 for the stat in 8-15, then the same in 16-31. */
    private static Map<Integer, Integer> unpack(int packed) {
        Map<Integer, Integer> changes = new HashMap<Integer, Integer>();
        // The first pair is always put in, even when it is 0: packed 0x00000205 gives {2=5}, and
        // packed 0 gives {0=0}.
        changes.put(packed >> 8 & 0xff, packed & 0xff);
        // The second pair counts only with a nonzero amount: 0x07050205 adds {7=5} to the first
        // pair.
        if ((packed >> 16 & 0xff) > 0) {
            changes.put(packed >> 24 & 0xff, packed >> 16 & 0xff);
        }
        return changes;
    }

    /** A description's changes: "name+amount", or 255 for each name of a "full" one. */
    private static Map<Integer, Integer> described(String text, String[] names, int[] stats) {
        Map<Integer, Integer> changes = new HashMap<Integer, Integer>();
        for (int n = 0; n < names.length; n++) {
            // Each name looks for its own "+number", read as decimal, so "name+12" gives 12.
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
    public void equipmentBonusesAndItemEffectsAreTheOnesTheirDescriptionsName() throws Exception {
        Game.start();
        // Equipment: attack is stat 2, defence 3, and MP's maximum 7.
        String[] names = {"\u653b\u51fb\u529b", "\u9632\u5fa1\u529b", "\u5185\u529b"};
        for (int kind = 0; kind < 37; kind++) {
            String text = (String) Game.call("getEquipDescription", kind);
            // The description is the failure message, so a mismatch names the item whose text and
            // table disagree.
            assertEquals(text, described(text, names, new int[]{2, 3, 7}), unpack(table("getEquipBonus", kind)));
        }
        // Items 0 to 8: HP is stat 0, MP stat 1; 255 restores the stat to its maximum.
        names = new String[]{"\u4f53\u529b", "\u5185\u529b"};
        for (int item = 0; item < 9; item++) {
            String text = (String) Game.call("getItemDescription", item);
            assertEquals(text, described(text, names, new int[]{0, 1}), unpack(table("getItemEffect", item)));
        }
    }

    @Test
    public void equipmentAndItemInfoAgreeWithSlotsTargetsAndPrices() throws Exception {
        Game.start();
        for (int kind = 0; kind < 37; kind++) {
            int info = table("getEquipInfo", kind);
            // Weapons 0-13 go to slot 12, armour 14-22 to 11, hats 23-29 to 10, shoes 30-36 to 13.
            assertEquals("kind " + kind, kind < 14 ? 12 : kind < 23 ? 11 : kind < 30 ? 10 : 13, info & 0xf);
            // Bits 28-31, 24-27, 20-23 for heroes 0 to 2, bits 16-19 to 4-7 for maps 17 to 20: 0 or 1.
            assertEquals(0, info & 0xeeeeeee0);
            // Sold on some map exactly when it has a price.
            assertEquals("kind " + kind, (Integer) Game.call("getEquipPrice", 0, kind) > 0, (info & 0xffff0) != 0);
        }
        // Items 0 to 11 go on any of the three heroes (bits 24-27, 20-23, 16-19) and some map 17 to
        // 20 sells them (bits 12-15 to 0-3, 0 or 1); the quest item 12 neither.
        for (int item = 0; item < 13; item++) {
            int info = table("getItemInfo", item);
            // Shifting by 16 leaves the hero nibbles: 0x111 means each of the three is exactly 1
            // and the top nibble is 0.
            assertEquals("item " + item, item < 12 ? 0x111 : 0, info >> 16);
            // Mask 0xeeee allows only bit 0 of each map nibble, so every map's nibble is 0 or 1.
            assertEquals(0, info & 0xeeee);
            assertEquals("item " + item, item < 12, (info & 0xffff) != 0);
        }
    }
}
