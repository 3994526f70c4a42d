/*
 * Tests battle skills through the battle menu. Battle.landed returns snapshots as each action
 * lands: index 0 holds the heroes' stats and index 1 the enemies'. The first test checks that MP
 * is paid only when a skill lands, and that a skill costing more than the hero's MP is refused.
 * The second test checks all-target damage, heals capped at max HP, and 20% attack and defence
 * raises over two rounds.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SkillTest {
    @Test
    public void aSkillPaysItsCostWhenItLandsAndOneCostingMoreThanTheMpIsRefused() throws Exception {
        Battle.random();
        int[][] enemies = Battle.enemies();
        // 5000 HP keeps enemy 0 standing after the 50 damage, so it reads 4950 afterwards.
        enemies[0][4] = 5000;
        int[][] heroes = Hero.stats();
        // Hero 1's first skill (heal 50) costs 5 MP: it has 4.
        heroes[1][1] = 4;
        int mp = heroes[0][1];
        Game.frames(1);
        Battle.open();
        // Hero 0's first skill: 50 damage to one enemy for 6 MP.
        Battle.skill(0, 0);
        assertEquals("not paid when chosen", mp, heroes[0][1]);
        Battle.command(Game.LEFT);
        Game.press(Game.FIRE);
        // Hero 1 has 4 MP against a cost of 5, so choosing the heal leaves sceneState at 12. Two
        // BACK presses then leave the skill menu, and hero 1 attacks instead.
        assertEquals("refused", 12, Game.i("sceneState"));
        Game.press(Game.BACK);
        assertEquals(3, Game.i("sceneState"));
        Game.press(Game.BACK);
        Battle.attack(0);
        int[][][] landed = Battle.landed();
        // Index 1 of a hero's row is MP, now 6 lower.
        assertEquals(mp - 6, landed[0][0][1]);
        assertEquals(5000 - 50, landed[1][0][4]);
        Battle.win();
    }

    @Test
    public void singleAndAllTargetSkillsHealsCappedAndRaises() throws Exception {
        Game.newGame();
        Game.warp(17, 0);
        int[][] heroes = Hero.stats();
        // Hero 2 joins; each hero knows all five skills and has MP to spare.
        heroes[2][15] = 1;
        for (int[] hero : heroes) {
            // Index 4 is the count of known skills and index 1 is MP.
            hero[4] = 5;
            hero[1] = 200;
        }
        Game.frames(1);
        // The scripted battle: enemies 20 (240 HP) and 23 (180 HP).
        Battle.scripted();
        // Heroes 0 and 2 are 10 below max HP (index 6) and hero 1 is 90 below. A heal of 70
        // therefore caps the first two and leaves hero 1 at max - 20.
        heroes[0][0] = heroes[0][6] - 10;
        heroes[1][0] = heroes[1][6] - 90;
        heroes[2][0] = heroes[2][6] - 10;
        int attack = heroes[0][2];
        int defence = heroes[1][3];
        Game.frames(1);
        Battle.open();
        // Hero 0, row 3: 40 to all enemies. Hero 1, row 3: heal all by 70. Hero 2, row 1: attack +20%.
        Battle.skill(3, 0);
        Battle.skill(3, 0);
        Battle.skill(1, 0);
        int[][][] landed = Battle.landed();
        assertEquals(240 - 40, landed[1][0][4]);
        assertEquals(180 - 40, landed[1][1][4]);
        // Each call to landed moves on to the next action: first the hit on all enemies, then the
        // heal, then the attack raise.
        landed = Battle.landed();
        assertEquals("capped", heroes[0][6], landed[0][0][0]);
        assertEquals(heroes[1][6] - 20, landed[0][1][0]);
        assertEquals("capped", heroes[2][6], landed[0][2][0]);
        // Index 2 is attack; for example, 50 becomes 50 * 120 / 100 = 60.
        assertEquals(attack * 120 / 100, Battle.landed()[0][0][2]);
        // Next round. Hero 0, row 2: defence +20% on hero 1. Hero 1, row 0: heal 50 on itself.
        Battle.waitState(0);
        // Ten below max, so the heal of 50 caps hero 1 at max HP.
        heroes[1][0] = heroes[1][6] - 10;
        Game.frames(1);
        Battle.open();
        Battle.skill(2, 1);
        Battle.skill(0, 1);
        Battle.attack(0);
        // Index 3 is defence; it is raised by 20% in the same integer way.
        assertEquals(defence * 120 / 100, Battle.landed()[0][1][3]);
        assertEquals("capped", heroes[1][6], Battle.landed()[0][1][0]);
        Battle.win();
        Game.confirmScript();
    }
}
