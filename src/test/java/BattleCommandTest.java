/*
 * Plays one round with hero 2 in the party and hero 1 fallen. It checks the command cross: left
 * opens skills, right opens items, down picks escape, up attacks. It checks that the fallen hero
 * is skipped when choosing and that each attack runs its effect script, with the attacker running
 * out and back. It also checks that each attack draws its number and lowers enemy 0's HP by it,
 * and that enemies then target only living heroes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleCommandTest {
    @Test
    public void livingHeroesChooseByTheCrossThenActionsPlayAndEnemiesAct() throws Exception {
        int[][] heroes = Battle.randomWithHero2();
        // Hero 1 has fallen (HP 0, frame 4); the enemies hold out for the round.
        heroes[1][0] = 0;
        int[][] sprites = (int[][]) Game.get("heroSprites");
        // Frame 4 is the fallen hero's sprite frame, set together with HP 0 as the game would set
        // them.
        sprites[1][2] = 4;
        int[][] enemies = Battle.enemies();
        for (int[] enemy : enemies) {
            // Slots with -1 in entry 3 are empty. The living enemies get 5000 HP so that none
            // falls this round.
            if (enemy[3] != -1) {
                enemy[4] = 5000;
            }
        }
        Game.frames(1);
        Battle.open();
        assertEquals(0, Game.i("actorIndex"));
        // The cross: left opens the skills (3), right the items (4); back returns to the cross.
        Battle.command(Game.LEFT);
        assertEquals(3, Game.i("sceneState"));
        Game.press(Game.BACK);
        Battle.command(Game.RIGHT);
        assertEquals(4, Game.i("sceneState"));
        Game.press(Game.BACK);
        assertEquals(1, Game.i("sceneState"));
        Game.press(Game.DOWN);
        assertEquals("down picks escape", 3, Game.i("menuIndex"));
        Battle.attack(0);
        // Hero 1 has fallen, so hero 2 chooses next; then the actions play.
        assertEquals(1, Game.i("sceneState"));
        assertEquals(2, Game.i("actorIndex"));
        int homeX = sprites[0][0];
        Battle.attack(0);
        assertEquals(6, Game.i("sceneState"));
        assertEquals(0, Game.i("actorIndex"));
        byte[] attack = (byte[]) Game.get("effectScript");
        assertEquals("loadSequence(0) moves the attacker first", 5, attack[0]);
        boolean moved = false;
        // Samples the attacker's x for as long as the effect script runs in state 6.
        while (Game.i("sceneState") == 6) {
            moved |= sprites[0][0] != homeX;
            Thread.sleep(2);
        }
        assertTrue("the attacker runs to the enemy", moved);
        assertEquals("and back", homeX, sprites[0][0]);
        // Hero 1 is skipped, so the actions land for hero 0 and then hero 2.
        for (int actor : new int[]{0, 2}) {
            assertEquals(actor, Game.i("actorIndex"));
            int before = enemies[0][4];
            Battle.waitState(24);
            int amount = ((int[]) Game.get("damagePopup"))[2];
            assertTrue("the number is drawn", Battle.shows("-" + -amount + " "));
            int[][] after = Battle.landed()[1];
            // The popup amount is negative for damage, so it is added to the HP from before.
            assertEquals(before + amount, after[0][4]);
        }
        // The enemies choose living heroes only, then act.
        Battle.waitState(21);
        assertTrue(Game.b("enemyTurn"));
        int[][] actions = (int[][]) Game.get("actorActions");
        for (int e = 0; e < 3; e++) {
            if (enemies[e][4] > 0) {
                assertTrue("enemy " + e + " targets a living hero", actions[e][1] == 0 || actions[e][1] == 2);
            }
        }
        Battle.waitState(0);
        assertEquals(0, heroes[1][0]);
        Battle.win();
    }
}
