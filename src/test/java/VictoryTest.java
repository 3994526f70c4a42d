/*
 * Wins a random battle with hero 2 in the party and checks the rewards. Gold is the sum of the
 * enemies' gold, and experience is half of each enemy's gold, rounded down. Heroes who reach level
 * 1 take that level's stats and start their experience again. A fallen hero gains nothing and
 * comes back at 1 HP on the map.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VictoryTest {
    @Test
    public void victoryPaysGoldAndExperienceLevelsUpAndBringsFallenHeroesBackAt1Hp() throws Exception {
        int[][] heroes = Battle.randomWithHero2();
        // Heroes 0 and 2 lack one point of experience for level 1; hero 1 has fallen.
        heroes[0][5] = heroes[0][8] - 1;
        heroes[2][5] = heroes[2][8] - 1;
        heroes[1][0] = 0;
        ((int[][]) Game.get("heroSprites"))[1][2] = 4;
        int gold = Game.i("money");
        int experience = heroes[1][5];
        Game.frames(1);
        assertEquals(27, Battle.fight(1));
        int won = 0;
        int points = 0;
        for (int[] enemy : Battle.enemies()) {
            if (enemy[3] != -1) {
                int value = (Byte) Game.call("getEnemyGold", enemy[3]);
                won += value;
                // Halved per enemy, so 7 gold gives 3 points and 3 gold gives 1.
                points += value / 2;
            }
        }
        assertEquals(won, Game.i("goldWon"));
        assertEquals(points, Game.i("expWon"));
        assertEquals(gold + won, Game.i("money"));
        // Level 1: the level's stats (hero 0: 111 HP, 90 experience for the next), experience anew.
        assertEquals(1, heroes[0][9]);
        assertEquals(111, heroes[0][0]);
        assertEquals(90, heroes[0][8]);
        assertEquals(0, heroes[0][5]);
        assertEquals(1, heroes[2][9]);
        assertEquals(0, heroes[1][9]);
        assertEquals("a fallen hero gains nothing", experience, heroes[1][5]);
        // Bit 0 for hero 0 and bit 2 for hero 2: 1 | 4 = 5.
        assertEquals("level-up bits of heroes 0 and 2", 5, Game.i("actedBitmask"));
        Game.press(Game.BACK);
        Game.waitFor("gameMode", 3);
        Game.waitFor("sceneState", 19);
        assertEquals(1, Game.i("level2"));
        // Index 0 is HP; the fallen hero stands again with 1.
        assertEquals(1, heroes[1][0]);
    }
}
