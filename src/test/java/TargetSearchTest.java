/*
 * Calls the battle's target-search methods by name to check their rules. A search skips heroes who
 * have fallen (HP 0), are not in the party (index 15 is 0) or have already acted. It skips enemies
 * with HP 0. When nothing lies further in the given direction, the next command member is -1,
 * while ally and enemy targets keep the index they started from.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TargetSearchTest {
    static int search(String name, int from, Object... step) throws Exception {
        // Calls with one or two arguments, as the method takes, and unboxes the int it returns.
        return (Integer) (step.length == 0 ? Game.call(name, from) : Game.call(name, from, step[0]));
    }

    @Test
    public void searchesSkipFallenAbsentAndActedAndStopAtTheEnds() throws Exception {
        Game.newGame();
        int[][] heroes = Hero.stats();
        boolean[] acted = (boolean[]) Game.get("revivedHeroes");
        // Hero 1 has fallen and hero 2 is not in the party.
        heroes[1][0] = 0;
        // From -1 the first live hero, 0, is found; from 0 none follows, so -1.
        assertEquals(0, search("nextCommandMember", -1));
        assertEquals(-1, search("nextCommandMember", 0));
        // Hero 1 is down and hero 2 is absent, so the target stays at 0.
        assertEquals(0, search("nextAllyTarget", 0, 1));
        heroes[2][15] = 1;
        assertEquals(2, search("nextCommandMember", 0));
        assertEquals(2, search("nextAllyTarget", 0, 1));
        assertEquals(0, search("nextAllyTarget", 2, -1));
        assertEquals("none further: stays", 2, search("nextAllyTarget", 2, 1));
        // revivedHeroes marks a hero as having acted, which makes hero 2 skipped.
        acted[2] = true;
        assertEquals(-1, search("nextCommandMember", 0));
        acted[2] = false;
        // Enemies: slot 1 has fallen.
        int[][] enemies = Battle.enemies();
        enemies[0][4] = 50;
        enemies[1][4] = 0;
        enemies[2][4] = 30;
        // Slot 1 has 0 HP, so moving up from 0 jumps to 2.
        assertEquals(2, search("nextEnemyTarget", 0, 1));
        assertEquals(0, search("nextEnemyTarget", 2, -1));
        assertEquals("none further: stays", 2, search("nextEnemyTarget", 2, 1));
        assertEquals(0, search("nextEnemyTarget", 0, -1));
        // Restores hero 1 to full HP.
        heroes[1][0] = heroes[1][6];
    }
}
