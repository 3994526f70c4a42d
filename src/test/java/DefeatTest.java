/*
 * Gives each hero 1 HP and each living enemy 5000 HP at every menu, so fight ends in defeat (26).
 * After the defeat words, BACK goes to the title (gameMode 2, state 11).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DefeatTest {
    @Test
    public void defeatShowsItsWordsThenTheTitleMenu() throws Exception {
        Battle.random();
        for (int[] hero : Hero.stats()) {
            hero[0] = 1;
        }
        Game.frames(1);
        assertEquals(26, Battle.fight(5000));
        assertTrue(Battle.shows("胜败乃兵家常事，请大侠重新来过！"));
        Game.press(Game.BACK);
        Game.waitFor("gameMode", 2);
        Game.waitFor("sceneState", 11);
    }
}
