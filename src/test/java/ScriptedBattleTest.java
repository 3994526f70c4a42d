/*
 * Runs the scripted battle that starts on map 17 and checks what the script set up. The script
 * fills two enemy slots, 20 and 23, and leaves the third slot empty. Pressing down for escape is
 * refused and sceneState stays at 1. Winning returns the party to map 17, and the script resumes
 * from where it started the battle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptedBattleTest {
    @Test
    public void aScriptedBattleFightsItsOwnEnemiesRefusesEscapeAndHandsBackToTheScript() throws Exception {
        Game.newGame();
        Game.warp(17, 0);
        final int at = Battle.scripted();
        int[][] enemies = Battle.enemies();
        assertEquals(20, enemies[0][3]);
        assertEquals(23, enemies[1][3]);
        assertEquals(-1, enemies[2][3]);
        Battle.open();
        Battle.command(Game.DOWN);
        assertEquals("escape refused", 1, Game.i("sceneState"));
        Battle.win();
        assertEquals(17, Game.i("level2"));
        assertEquals("the script runs again", 1, Game.i("scriptState"));
        // at is the script index where the battle began; waiting for the index to pass at + 4
        // shows the script went on past the battle before the last lines are confirmed.
        Game.waitFor("the opcodes after the battle", () -> Game.i("scriptIndex") > at + 4);
        Game.confirmScript();
    }
}
