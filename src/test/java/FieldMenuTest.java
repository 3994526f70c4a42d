/*
 * Exercises the field menu through real key presses. useOn walks a list row through the submenu
 * (26) and the target list (27) and returns the state the use ends in: 22, 23 or 24 back in a
 * list, 34 when refused, or 19 when the item sends the player back to walking. useItem finds an
 * item's row in the item list first. give and the party's stats are changed only while the menu
 * holds the map still. Each test checks HP, MP, equipment bonuses, item counts and kind counts,
 * encounter steps, or the hero's tile, then backs out to walking.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FieldMenuTest {
    /** Confirms the list row, "use" in the submenu (26) and the hero in the target list (27). */
    private static int useOn(int row, int hero) throws Exception {
        FieldPlay.cursorTo(row);
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", 26);
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", 27);
        FieldPlay.cursorTo(hero);
        Game.press(Game.FIRE);
        // States 27 to 33 count as the use still under way; the first state outside that range is
        // returned.
        Game.waitFor("the use to end", () -> Game.i("sceneState") < 27 || Game.i("sceneState") > 33);
        return Game.i("sceneState");
    }

    /** Uses the item from the item list (state 24); returns the state that follows. */
    private static int useItem(int item, int hero) throws Exception {
        // Field menu row 3 is the item list, state 24.
        FieldPlay.fieldMenu(3);
        int row = 0;
        // The search has no bound, so the item must be in itemList or the index runs off the
        // array.
        while (((int[]) Game.get("itemList"))[row] != item) {
            row++;
        }
        return useOn(row, hero);
    }

    private static void backToWalking() throws Exception {
        // At most four backs are pressed, stopping early once state 19 shows.
        for (int n = 0; n < 4 && Game.i("sceneState") != 19; n++) {
            Game.press(Game.BACK);
        }
        FieldPlay.waitWalking();
    }

    private static void give(int item, int count) throws Exception {
        FieldPlay.still(() -> {
            // A kind is added only when the count was 0 before the +=, so give(9, 4) on an empty
            // slot adds one kind and a second give adds none.
            Game.set("itemKindCount", Game.i("itemKindCount") + (FieldPlay.items()[item] == 0 ? 1 : 0));
            FieldPlay.items()[item] += count;
        });
    }

    @Test
    public void statusPagesThroughTheHeroesOfTheParty() throws Exception {
        Game.newGame();
        FieldPlay.fieldMenu(0);
        // Heroes 0 and 1 are in the party.
        assertEquals(0, Game.i("selectionIndex"));
        // With two heroes in the party, right from 1 wraps back to 0.
        Game.press(Game.RIGHT);
        assertEquals(1, Game.i("selectionIndex"));
        Game.press(Game.RIGHT);
        assertEquals(0, Game.i("selectionIndex"));
        backToWalking();
    }

    @Test
    public void aHealingSkillCostsItsMpAndCapsHpAndTooCostlyIsRefused() throws Exception {
        Game.newGame();
        int[][] heroes = Hero.stats();
        // HP is lowered to 30 so the 50-point heal shows: 30 + 50 = 80.
        FieldPlay.still(() -> heroes[0][0] = 30);
        int mp = heroes[1][1];
        FieldPlay.fieldMenu(1);
        // Hero 1's first skill heals one hero by 50 for 5 MP.
        Game.press(Game.RIGHT);
        assertEquals(1, Game.i("actorIndex"));
        assertEquals(22, useOn(0, 0));
        assertEquals(80, heroes[0][0]);
        assertEquals(mp - 5, heroes[1][1]);
        // The second heal, from 80, stops at the maximum in heroes[0][6].
        useOn(0, 0);
        assertEquals(heroes[0][6], heroes[0][0]);
        assertEquals(mp - 10, heroes[1][1]);

        heroes[0][0] = 30;
        // MP 4 is below the cost of 5, so the use is refused with state 34 and neither HP nor MP
        // changes.
        heroes[1][1] = 4;
        assertEquals(34, useOn(0, 0));
        assertEquals(30, heroes[0][0]);
        assertEquals(4, heroes[1][1]);
        backToWalking();
    }

    @Test
    public void equippingMovesTheOldItemsBonusOffAndTheNewOnesOn() throws Exception {
        Game.newGame();
        int[][] heroes = Hero.stats();
        int[] equipment = (int[]) Game.get("equipCounts");
        // Staff 9: attack +2 and MP +2, for heroes 1 and 2; hero 1 holds staff 8 (+1, +1).
        FieldPlay.still(() -> {
            equipment[9] = 1;
            Game.set("equipKindCount", 1);
        });
        int attack = heroes[1][2];
        int maxMp = heroes[1][7];
        FieldPlay.fieldMenu(2);
        assertEquals(23, useOn(0, 1));
        assertEquals(9, heroes[1][12]);
        // The old staff's +1 comes off and the new one's +2 goes on, a net change of +1 to both
        // attack and maximum MP.
        assertEquals(attack + 1, heroes[1][2]);
        assertEquals(maxMp + 1, heroes[1][7]);
        assertEquals(1, equipment[8]);
        assertEquals(0, equipment[9]);
        // Staff 9 leaves and staff 8 comes back, so one equipment kind remains.
        assertEquals(1, Game.i("equipKindCount"));
        backToWalking();
    }

    @Test
    public void anItemTakesEffectAndIsUsedUp() throws Exception {
        Game.newGame();
        int[][] heroes = Hero.stats();
        // Item 2 is given so the list has a second row; useOn(1, 0) below relies on item 2 being
        // that row.
        give(2, 1);
        FieldPlay.still(() -> heroes[0][0] = 30);
        int herbs = FieldPlay.items()[0];
        int kinds = Game.i("itemKindCount");
        // A herb (item 0) gives 50 HP, up to the maximum.
        assertEquals(24, useItem(0, 0));
        assertEquals(80, heroes[0][0]);
        assertEquals(herbs - 1, FieldPlay.items()[0]);
        useOn(0, 0);
        assertEquals(heroes[0][6], heroes[0][0]);
        assertEquals(herbs - 2, FieldPlay.items()[0]);
        // Item 2 (255) restores HP to the maximum; the last one used drops its kind.
        heroes[0][0] = 1;
        assertEquals(24, useOn(1, 0));
        assertEquals(heroes[0][6], heroes[0][0]);
        assertEquals(0, FieldPlay.items()[2]);
        assertEquals(kinds - 1, Game.i("itemKindCount"));
        backToWalking();
    }

    @Test
    public void item9ReturnsToTheMapsEntranceOnMaps4To15Only() throws Exception {
        Game.newGame();
        give(9, 4);
        // Refused on the opening map: state 34, and all four are kept.
        assertEquals(34, useItem(9, 0));
        assertEquals(4, FieldPlay.items()[9]);
        backToWalking();
        // Maps 3 and 4 are paid here (stats[0] and stats[1]) and unpaid again in finally.
        Game.main.stats[0] = 1;
        Game.main.stats[1] = 1;
        try {
            // Map, then the entry 0 tile one step along its facing, or -1 where item 9 is refused.
            int[][] maps = {{3, -1, -1}, {4, 7, 4}, {15, 21, 2}};
            for (int[] map : maps) {
                Game.warp(map[0], 0);
                // The hero is moved off the entrance to (12, 12) so a return shows as a change of
                // tile.
                Hero.place(12, 12, 0);
                int left = FieldPlay.items()[9];
                // 19 means the item worked and walking resumed; 34 means it was refused and
                // nothing is used.
                assertEquals(map[1] < 0 ? 34 : 19, useItem(9, 0));
                backToWalking();
                assertEquals(map[1] < 0 ? left : left - 1, FieldPlay.items()[9]);
                assertEquals(map[1] < 0 ? 12 : map[1], FieldPlay.col());
                assertEquals(map[1] < 0 ? 12 : map[2], FieldPlay.row());
            }
        } finally {
            Game.main.stats[0] = 0;
            Game.main.stats[1] = 0;
        }
    }

    @Test
    public void items10And11MoveTheEncounterStepsBy5NeverBelow1() throws Exception {
        Game.newGame();
        give(10, 1);
        give(11, 2);
        int steps = Game.i("encounterSteps");
        // Item 10 adds 5 and goes straight back to walking.
        assertEquals(19, useItem(10, 0));
        assertEquals(steps + 5, Game.i("encounterSteps"));
        assertEquals(0, FieldPlay.items()[10]);
        assertEquals(19, useItem(11, 0));
        assertEquals(steps, Game.i("encounterSteps"));
        // From 6, one drop of 5 lands exactly on the floor of 1.
        FieldPlay.still(() -> Game.set("encounterSteps", 6));
        useItem(11, 0);
        assertEquals(1, Game.i("encounterSteps"));
        assertEquals(0, FieldPlay.items()[11]);
    }
}
