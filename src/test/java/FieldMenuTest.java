import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

public class FieldMenuTest {
    private static int[][] heroes() throws Exception {
        return (int[][]) Game.get("heroStats");
    }

    private static int[] items() throws Exception {
        return (int[]) Game.get("itemCounts2");
    }

    /** Confirms the list row, "use" in the submenu (26) and the hero in the target list (27). */
    private static void useOn(int row, int hero) throws Exception {
        FieldPlay.cursorTo(row);
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", 26);
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", 27);
        FieldPlay.cursorTo(hero);
        Game.press(Game.FIRE);
        Game.waitFor("the use to end", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int state = Game.i("sceneState");
                return state != 27 && state < 31 || state > 33;
            }
        });
    }

    /** Uses the item from the item list (state 24) on the hero; returns the state that follows. */
    private static int useItem(int item, int hero) throws Exception {
        FieldPlay.fieldMenu(3);
        int[] list = (int[]) Game.get("itemList");
        int row = 0;
        while (list[row] != item) {
            row++;
        }
        useOn(row, hero);
        return Game.i("sceneState");
    }

    private static void backToWalking() throws Exception {
        for (int n = 0; n < 4 && Game.i("sceneState") != 19; n++) {
            Game.press(Game.BACK);
        }
        FieldPlay.waitWalking();
    }

    private static void give(final int item, final int count) throws Exception {
        FieldPlay.still(new FieldPlay.Setup() {
            public void run() throws Exception {
                if (items()[item] == 0) {
                    Game.set("activeCount", Game.i("activeCount") + 1);
                }
                items()[item] += count;
            }
        });
    }

    @Test
    public void statusPagesThroughTheHeroesOfTheParty() throws Exception {
        Game.newGame();
        FieldPlay.fieldMenu(0);
        // Heroes 0 and 1 are in the party.
        assertEquals(0, Game.i("activeUnitIndex"));
        Game.press(Game.RIGHT);
        assertEquals(1, Game.i("activeUnitIndex"));
        Game.press(Game.RIGHT);
        assertEquals(0, Game.i("activeUnitIndex"));
        Game.press(Game.LEFT);
        assertEquals(1, Game.i("activeUnitIndex"));
        backToWalking();
    }

    @Test
    public void aHealingSkillCostsItsMpAndCapsHpAndTooCostlyIsRefused() throws Exception {
        Game.newGame();
        final int[][] heroes = heroes();
        FieldPlay.still(new FieldPlay.Setup() {
            public void run() throws Exception {
                heroes[0][0] = 30;
            }
        });
        int mp = heroes[1][1];
        FieldPlay.fieldMenu(1);
        // Hero 1's first skill heals one hero by 50 for 5 MP.
        Game.press(Game.RIGHT);
        assertEquals(1, Game.i("actorIndex"));
        useOn(0, 0);
        assertEquals(22, Game.i("sceneState"));
        assertEquals(80, heroes[0][0]);
        assertEquals(mp - 5, heroes[1][1]);
        useOn(0, 0);
        assertEquals(heroes[0][6], heroes[0][0]);
        assertEquals(mp - 10, heroes[1][1]);

        heroes[0][0] = 30;
        heroes[1][1] = 4;
        useOn(0, 0);
        assertEquals(34, Game.i("sceneState"));
        assertEquals(30, heroes[0][0]);
        assertEquals(4, heroes[1][1]);
        backToWalking();
    }

    @Test
    public void equippingMovesTheOldItemsBonusOffAndTheNewOnesOn() throws Exception {
        Game.newGame();
        final int[][] heroes = heroes();
        final int[] equipment = (int[]) Game.get("itemCounts");
        FieldPlay.still(new FieldPlay.Setup() {
            public void run() throws Exception {
                // Staff 9: attack +2 and MP +2, for heroes 1 and 2; hero 1 holds staff 8 (+1, +1).
                equipment[9] = 1;
                Game.set("itemCount", 1);
            }
        });
        int attack = heroes[1][2];
        int maxMp = heroes[1][7];
        FieldPlay.fieldMenu(2);
        useOn(0, 1);
        assertEquals(23, Game.i("sceneState"));
        assertEquals(9, heroes[1][12]);
        assertEquals(attack + 1, heroes[1][2]);
        assertEquals(maxMp + 1, heroes[1][7]);
        assertEquals(1, equipment[8]);
        assertEquals(0, equipment[9]);
        assertEquals(1, Game.i("itemCount"));

        // Hero 0 cannot hold a staff.
        int[] hero0 = heroes[0].clone();
        useOn(0, 0);
        assertEquals(34, Game.i("sceneState"));
        assertEquals(hero0[12], heroes[0][12]);
        assertEquals(hero0[2], heroes[0][2]);
        assertEquals(1, equipment[8]);
        backToWalking();
    }

    @Test
    public void anItemTakesEffectAndIsUsedUp() throws Exception {
        Game.newGame();
        final int[][] heroes = heroes();
        give(2, 1);
        FieldPlay.still(new FieldPlay.Setup() {
            public void run() throws Exception {
                heroes[0][0] = 30;
            }
        });
        int herbs = items()[0];
        int kinds = Game.i("activeCount");
        // A herb (item 0) gives 50 HP, up to the maximum.
        assertEquals(24, useItem(0, 0));
        assertEquals(80, heroes[0][0]);
        assertEquals(herbs - 1, items()[0]);
        useOn(0, 0);
        assertEquals(heroes[0][6], heroes[0][0]);
        assertEquals(herbs - 2, items()[0]);
        // Item 2 (255) restores HP to the maximum; the last one used drops its kind.
        heroes[0][0] = 1;
        useOn(1, 0);
        assertEquals(24, Game.i("sceneState"));
        assertEquals(heroes[0][6], heroes[0][0]);
        assertEquals(0, items()[2]);
        assertEquals(kinds - 1, Game.i("activeCount"));
        backToWalking();
    }

    @Test
    public void item9ReturnsToTheMapsEntranceOnMaps4To15Only() throws Exception {
        Game.newGame();
        give(9, 4);
        // Map 16 refuses it.
        assertEquals(34, useItem(9, 0));
        assertEquals(4, items()[9]);
        backToWalking();
        // Maps 3 and 4 are paid here (stats[0] and stats[1]) and unpaid again in finally.
        Game.main.stats[0] = 1;
        Game.main.stats[1] = 1;
        try {
            // Map, entry, the entry's tile, and one step further along its facing.
            int[][] maps = {{3, 0, 4, 2}, {4, 0, 7, 4}, {15, 0, 21, 2}};
            for (int[] map : maps) {
                Game.warp(map[0], map[1]);
                FieldPlay.place(12, 12, 0);
                int left = items()[9];
                int state = useItem(9, 0);
                if (map[0] == 3) {
                    assertEquals(34, state);
                    assertEquals(left, items()[9]);
                    backToWalking();
                    assertEquals(12, FieldPlay.col());
                    continue;
                }
                assertEquals(19, state);
                FieldPlay.waitWalking();
                assertEquals(left - 1, items()[9]);
                assertEquals(map[2], FieldPlay.col());
                assertEquals(map[3], FieldPlay.row());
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
        assertEquals(19, useItem(10, 0));
        assertEquals(steps + 5, Game.i("encounterSteps"));
        assertEquals(0, items()[10]);
        FieldPlay.waitWalking();
        assertEquals(19, useItem(11, 0));
        assertEquals(steps, Game.i("encounterSteps"));
        FieldPlay.waitWalking();
        FieldPlay.still(new FieldPlay.Setup() {
            public void run() throws Exception {
                Game.set("encounterSteps", 6);
            }
        });
        useItem(11, 0);
        assertEquals(1, Game.i("encounterSteps"));
        assertEquals(0, items()[11]);
        FieldPlay.waitWalking();
    }
}
