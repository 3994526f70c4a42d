import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExchangeTest {
    private static int[] items() throws Exception {
        return (int[]) Game.get("itemCounts2");
    }

    /** Talks to the person at (col, row) and pages the line with down, which the choice ignores. */
    private static void talk(int col, int row) throws Exception {
        FieldPlay.faceFrom(col, row);
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", 61);
        FieldPlay.confirmWhile(61, Game.DOWN);
    }

    @Test
    public void aBunIsTradedForAHerb() throws Exception {
        Game.newGame();
        Game.warp(17, 1);
        FieldPlay.still(new FieldPlay.Setup() {
            public void run() throws Exception {
                items()[7] = 1;
                Game.set("activeCount", Game.i("activeCount") + 1);
            }
        });
        int herbs = items()[0];
        int kinds = Game.i("activeCount");
        // The hungry person at (2, 14) goes on to state 65.
        talk(2, 14);
        Game.waitFor("sceneState", 66);
        assertEquals(0, Game.i("activeUnitIndex"));
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", 57);
        assertEquals(0, items()[7]);
        assertEquals(herbs + 1, items()[0]);
        assertEquals(kinds - 1, Game.i("activeCount"));
        FieldPlay.confirmWhile(57);
        FieldPlay.waitWalking();

        // Without a bun the person only talks.
        talk(2, 14);
        FieldPlay.waitWalking();
        assertEquals(herbs + 1, items()[0]);
    }

    @Test
    public void halfTheMoneyBuysTheSecret() throws Exception {
        Game.newGame();
        Game.warp(19, 1);
        FieldPlay.still(new FieldPlay.Setup() {
            public void run() throws Exception {
                Game.set("gold2", 101);
            }
        });
        // The person at (15, 8) goes on to state 67.
        talk(15, 8);
        Game.waitFor("sceneState", 68);
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", 69);
        assertEquals(50, Game.i("gold2"));
        FieldPlay.confirmWhile(69);
        // The secret's popup (event 2) plays, then walking resumes.
        FieldPlay.waitWalking();
        assertEquals(50, Game.i("gold2"));

        FieldPlay.still(new FieldPlay.Setup() {
            public void run() throws Exception {
                Game.set("gold2", 1);
            }
        });
        talk(15, 8);
        Game.waitFor("sceneState", 68);
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", 57);
        assertEquals(1, Game.i("gold2"));
        FieldPlay.confirmWhile(57);
        FieldPlay.waitWalking();
    }
}
