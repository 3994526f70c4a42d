/*
 * Checks battle damage through the Game, Battle and Hero helpers. A hero's attack must change HP
 * by the rule rebuilt in fitsAttackRule. An enemy's blow must miss on low rolls. A fallen enemy
 * must stop being a target, an actor and a cursor stop. Each test wins its battle at the end, so
 * the next test starts from the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AttackTest {
    /** Whether an HP change fits the hero attack rule of updateActionEffect. */
    static boolean fitsAttackRule(int[] hero, int change) {
        // Tries every roll from 1 to 9 + level and accepts the change if one roll yields it. For
        // example, hero[2] = 40 and level 5 give a base of -26. Roll 1 gives -27, which is below
        // the threshold 9 + 5 - 1 = 13, so it scales to -32 (integer division truncates -32.4).
        // Rolls 13 and 14 stay at -39 and -40.
        int level = hero[9];
        for (int roll = 1; roll <= 9 + level; roll++) {
            int damage = -(hero[2] * 65 / 100) - roll;
            if (roll < 9 + level - level / 5) {
                damage = damage * 120 / 100;
            }
            if (change == damage) {
                return true;
            }
        }
        // A roll of 0 misses.
        return change == 0;
    }

    @Test
    public void attackLowersTheTargetHpByTheDamageRule() throws Exception {
        Battle.random();
        int[][] enemies = Battle.enemies();
        // 5000 HP keeps enemy 0 standing through both heroes' hits, so both changes can be read.
        enemies[0][4] = 5000;
        Game.frames(1);
        Battle.open();
        // Heroes 0 and 1 each choose an attack on enemy 0. The actions then play in that order.
        Battle.attack(0);
        Battle.attack(0);
        int[][] heroes = Hero.stats();
        int before = 5000;
        for (int actor = 0; actor < 2; actor++) {
            // Each landed call waits for the next action to finish. Index [1][0][4] is enemy 0's
            // HP after that action, so hp - before is that hero's (negative) change.
            int hp = Battle.landed()[1][0][4];
            assertTrue("hero " + actor + " took " + (before - hp), fitsAttackRule(heroes[actor], hp - before));
            before = hp;
        }
        Battle.win();
    }

    @Test
    public void anEnemysBlowMissesByTheTargetsLevel() throws Exception {
        Battle.random();
        int[][] heroes = Hero.stats();
        int[][] actions = (int[][]) Game.get("actorActions");
        int[] popup = (int[]) Game.get("damagePopup");
        int level0 = heroes[0][9];
        int actor = Game.i("actorIndex");
        // The game loop stands still while enemy 0's blow at hero 1 is rolled here, as its turn
        // rolls it.
        Game.set("frozen", true);
        try {
            // Hero 0's level would make every roll against hero 1 (0 to 8 + its level) miss.
            heroes[0][9] = 100;
            Game.set("enemyTurn", true);
            Game.set("actorIndex", 0);
            // Enemy 0 aims its blow at hero 1.
            actions[0][1] = 1;
            int power = ((int[][]) Game.get("chosenSkills"))[0][3];
            int hits = 0;
            for (int n = 0; n < 20; n++) {
                // Every pass starts again from step 0, so each call rolls a fresh blow.
                Game.set("stepCounter", 0);
                Game.call("updateActionEffect");
                if (popup[2] != 0) {
                    hits++;
                    // Recovers the roll from the shown change, because damage = -(power * power /
                    // defence) - roll. For example, power 20 and defence 10 give 40, so a change
                    // of -45 means roll 5.
                    int roll = -(power * power / heroes[1][3]) - popup[2];
                    assertTrue("roll " + roll, roll >= 1 + heroes[1][9] / 5);
                }
                Thread.sleep(2);
            }
            assertTrue(hits > 0);
        } finally {
            heroes[0][9] = level0;
            Game.set("enemyTurn", false);
            Game.set("actorIndex", actor);
            Game.set("stepCounter", 0);
            Game.set("frozen", false);
        }
        Battle.win();
    }

    @Test
    public void aFallenEnemyIsNeitherTargetNorActor() throws Exception {
        Game.newGame();
        // The scripted battle on map 17 has fixed enemies, so enemy 0's HP and hero 0's first
        // skill are known.
        Game.warp(17, 0);
        Battle.scripted();
        int[][] enemies = Battle.enemies();
        // Enemy 0 is left with less HP than hero 0's first skill takes (50): it falls to it.
        enemies[0][4] = 40;
        Game.frames(1);
        Battle.open();
        Battle.skill(0, 0);
        // Hero 1 also aims at enemy 0, which has fallen by its turn: the attack goes to enemy 1.
        Battle.attack(0);
        int hp1 = enemies[1][4];
        int[][] after = Battle.landed()[1];
        int hp0 = after[0][4];
        assertTrue(hp0 < 1);
        assertEquals(hp1, after[1][4]);
        int[][] actions = (int[][]) Game.get("actorActions");
        // Once hero 1's action starts, its target has already been moved off the fallen enemy 0.
        Battle.waitState(24);
        assertEquals(1, actions[1][1]);
        after = Battle.landed()[1];
        assertTrue(fitsAttackRule(Hero.stats()[1], after[1][4] - hp1));
        assertEquals(hp0, after[0][4]);
        // Only enemy 1 acts (state 21).
        Battle.waitState(21);
        // Watches every enemy turn until the round is over. Only enemy 1 may be the actor.
        while (Game.i("sceneState") != 0) {
            if (Game.i("sceneState") == 21) {
                assertEquals(1, Game.i("actorIndex"));
            }
            Thread.sleep(2);
        }
        // The target cursor starts on enemy 1 and does not move onto enemy 0.
        Battle.open();
        // UP is the attack command. The target cursor must open on enemy 1 and stay there when
        // moved left.
        Battle.command(Game.UP);
        assertEquals(1, Game.i("selectionIndex"));
        Game.press(Game.LEFT);
        assertEquals(1, Game.i("selectionIndex"));
        Game.press(Game.BACK);
        Battle.win();
        // The scripted battle hands control back to the story script, which is confirmed here.
        Game.confirmScript();
    }
}
