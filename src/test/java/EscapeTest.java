/*
 * Opens a battle, picks escape with a down press, and follows whichever outcome the roll gives. On
 * success the map returns on level2 1. On failure the enemies' turn (state 21) leads into a new
 * round (state 0), which is then won so the game is left walking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EscapeTest {
    @Test
    public void escapeWinsOrFailsByChance() throws Exception {
        Battle.random();
        Battle.open();
        Battle.command(Game.DOWN);
        // The roll: below 50 of 0-100 escapes (22), else the escape fails (23).
        int state = Battle.waitState(22, 23);
        assertTrue(Battle.shows(state == 22 ? "逃跑成功！" : "逃跑失败！"));
        Game.press(Game.BACK);
        if (state == 22) {
            Game.waitFor("gameMode", 3);
            Game.waitFor("sceneState", 19);
            assertEquals(1, Game.i("level2"));
            return;
        }
        // A failed escape loses the round: the enemies act, then a new round begins.
        Battle.waitState(21);
        assertTrue(Game.b("enemyTurn"));
        Battle.waitState(0);
        Battle.win();
    }
}
