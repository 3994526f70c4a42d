/*
 * Uses items in battle through the item menu. The chosen item's count drops as soon as it is
 * chosen, and its effect lands when that hero's action plays. A revive may go only on a fallen
 * hero and HP items only on living ones; a refused choice shows state 11. A revived hero gets back
 * 50 HP and a standing sprite but does not act in the round it is revived.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BattleItemTest {
    /** In the command menu: opens the items, moves down rows, confirms the item and its use. */
    static void item(int rows) throws Exception {
        // RIGHT opens the item list (4). DOWN moves down rows, FIRE opens the use rows (15), and a
        // second FIRE opens hero choice (10).
        Battle.command(Game.RIGHT);
        assertEquals(4, Game.i("sceneState"));
        for (int n = 0; n < rows; n++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        assertEquals("use or describe", 15, Game.i("sceneState"));
        Game.press(Game.FIRE);
        assertEquals("hero choice", 10, Game.i("sceneState"));
    }

    @Test
    public void anItemGoesOnTheChosenHeroAndIsTakenWhenChosen() throws Exception {
        Battle.random();
        Battle.enemies()[0][4] = 5000;
        int[][] heroes = Hero.stats();
        // Entry 6 is hero 1's maximum HP. Starting 80 below it, the 50 from item 0 leaves it 30
        // below.
        heroes[1][0] = heroes[1][6] - 80;
        int[] counts = (int[]) Game.get("itemCounts");
        Game.frames(1);
        Battle.open();
        // A new game holds 5 of item 0 (HP +50).
        item(0);
        Battle.target(1);
        // The count drops when the hero is chosen, before the action plays.
        assertEquals("taken when chosen", 4, counts[0]);
        assertEquals(1, Game.i("actorIndex"));
        Battle.attack(0);
        int hp0 = heroes[0][0];
        int[][] after = Battle.landed()[0];
        assertEquals(heroes[1][6] - 30, after[1][0]);
        // Hero 0's HP is unchanged: the item went only on the chosen hero.
        assertEquals(hp0, after[0][0]);
        Battle.win();
    }

    @Test
    public void theReviveItemGoesOnlyOnAFallenHeroWhoThenSkipsTheRound() throws Exception {
        Game.newGame();
        Game.warp(1, 0);
        int[][] heroes = Hero.stats();
        heroes[2][15] = 1;
        // Besides item 0, one of item 3 (MP +20) and one revive (item 8): three kinds.
        int[] counts = (int[]) Game.get("itemCounts");
        counts[3] = 1;
        counts[8] = 1;
        // The kind count is raised to match the two kinds added, so the list shows items 0, 3 and
        // 8 as rows 0, 1 and 2.
        Game.set("itemKindCount", 3);
        Game.frames(1);
        Battle.step(Game.DOWN);
        Battle.enemies()[0][4] = 5000;
        Game.frames(1);
        // Round 1: every hero attacks.
        Battle.open();
        for (int hero = 0; hero < 3; hero++) {
            Battle.attack(0);
        }
        // Round 2: hero 1 has fallen.
        Battle.waitState(0);
        // Hero 1 falls between rounds, with the fallen frame 4 as the game would set it.
        heroes[1][0] = 0;
        int[][] sprites = (int[][]) Game.get("heroSprites");
        sprites[1][2] = 4;
        Game.frames(1);
        Battle.open();
        // Back from the use rows (15) returns to the list on the item chosen: FIRE takes it again.
        Battle.command(Game.RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.BACK);
        assertEquals(4, Game.i("sceneState"));
        Game.press(Game.FIRE);
        // itemChoices[0][0] is the item taken again, which is item 3 from row 1.
        assertEquals("item 3 again", 3, ((int[][]) Game.get("itemChoices"))[0][0]);
        Game.press(Game.BACK);
        Game.press(Game.BACK);
        // The revive on living hero 0, then item 0 on fallen hero 1: both refused (11).
        item(2);
        Battle.target(0);
        assertEquals(11, Game.i("sceneState"));
        Game.press(Game.BACK);
        // Two UPs go from the revive's row back to item 0, and two FIREs go through the use rows
        // to hero choice.
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Battle.target(1);
        assertEquals(11, Game.i("sceneState"));
        Game.press(Game.BACK);
        Game.press(Game.BACK);
        // The revive goes on fallen hero 1 and is accepted. Its last unit is taken at once.
        item(2);
        Battle.target(1);
        assertEquals(0, counts[8]);
        assertEquals("hero 2 chooses next", 2, Game.i("actorIndex"));
        Battle.attack(0);
        int[][] after = Battle.landed()[0];
        // Revived hero 1 has 50 HP and its sprite is back on frame 0.
        assertEquals(50, after[1][0]);
        assertEquals(0, sprites[1][2]);
        // Hero 1 acts no more this round: hero 2 attacks next.
        assertEquals(2, Game.i("actorIndex"));
        assertEquals(6, Game.i("sceneState"));
        Battle.win();
    }
}
