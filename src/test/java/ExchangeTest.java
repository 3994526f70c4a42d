/*
 * Checks two trades with people on the map. The stock or the money is set while the field menu
 * holds the map still. The person is talked to, FIRE accepts at the choice state, and the counts
 * are checked once the result state shows. A second talk checks that without the bun, or without
 * enough money, nothing changes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The exchanges; the person's line is paged with down, which their yes/no choice ignores. */
public class ExchangeTest {
    @Test
    public void aBunIsTradedForAHerb() throws Exception {
        Game.newGame();
        Game.warp(17, 1);
        FieldPlay.still(() -> {
            FieldPlay.items()[7] = 1;
            // Item 7 starts from 0 here, so one more kind is counted to keep itemKindCount
            // matching the list.
            Game.set("itemKindCount", Game.i("itemKindCount") + 1);
        });
        int herbs = FieldPlay.items()[0];
        int kinds = Game.i("itemKindCount");
        // The hungry person at (2, 14) goes on to state 65.
        FieldPlay.talk(2, 14, Game.DOWN);
        Game.waitFor("sceneState", 66);
        // FIRE at the choice state accepts the trade.
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", 57);
        assertEquals(0, FieldPlay.items()[7]);
        assertEquals(herbs + 1, FieldPlay.items()[0]);
        assertEquals(kinds - 1, Game.i("itemKindCount"));
        FieldPlay.confirmWhile(57);
        // Without a bun the person only talks.
        FieldPlay.talk(2, 14, Game.DOWN);
        FieldPlay.waitWalking();
        assertEquals(herbs + 1, FieldPlay.items()[0]);
    }

    @Test
    public void halfTheMoneyBuysTheSecret() throws Exception {
        Game.newGame();
        Game.warp(19, 1);
        // 101 is odd, so the asserted 50 after the trade shows the half is rounded down (101 / 2 =
        // 50).
        FieldPlay.still(() -> Game.set("money", 101));
        // The person at (15, 8) goes on to state 67.
        FieldPlay.talk(15, 8, Game.DOWN);
        Game.waitFor("sceneState", 68);
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", 69);
        assertEquals(50, Game.i("money"));
        FieldPlay.confirmWhile(69);
        // The secret's popup (event 2) plays, then walking resumes.
        FieldPlay.waitWalking();
        assertEquals(50, Game.i("money"));

        // With 1 coin, the same path ends in state 57 and the money is unchanged.
        FieldPlay.still(() -> Game.set("money", 1));
        FieldPlay.talk(15, 8, Game.DOWN);
        Game.waitFor("sceneState", 68);
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", 57);
        assertEquals(1, Game.i("money"));
        FieldPlay.confirmWhile(57);
        FieldPlay.waitWalking();
    }
}
