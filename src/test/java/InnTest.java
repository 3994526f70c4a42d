import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InnTest {
    private static int[][] heroes() throws Exception {
        return (int[][]) Game.get("heroStats");
    }

    private static void hurt(final int gold) throws Exception {
        FieldPlay.still(new FieldPlay.Setup() {
            public void run() throws Exception {
                for (int[] hero : heroes()) {
                    hero[0] = 7;
                    hero[1] = 3;
                }
                Game.set("gold2", gold);
            }
        });
    }

    /** Talks to the innkeeper of map 17 at (4, 14) and says yes. */
    private static void stay() throws Exception {
        FieldPlay.faceFrom(4, 14);
        Game.press(Game.FIRE);
        Game.waitFor("sceneState", 61);
        FieldPlay.confirmWhile(61);
        assertEquals(53, Game.i("sceneState"));
        assertEquals(0, Game.i("activeUnitIndex"));
        Game.press(Game.FIRE);
    }

    @Test
    public void twentyMoneyRestoresEveryHeroOfTheParty() throws Exception {
        Game.newGame();
        Game.warp(17, 1);
        hurt(20);
        stay();
        FieldPlay.waitWalking();
        assertEquals(0, Game.i("gold2"));
        for (int[] hero : heroes()) {
            // Heroes 0 and 1 are in the party ([15] set), hero 2 is not.
            boolean member = hero[15] != 0;
            assertEquals(member ? hero[6] : 7, hero[0]);
            assertEquals(member ? hero[7] : 3, hero[1]);
        }
    }

    @Test
    public void withLessTheMessageShowsAndNothingChanges() throws Exception {
        Game.newGame();
        Game.warp(17, 1);
        hurt(19);
        stay();
        Game.waitFor("sceneState", 55);
        assertEquals("\u94f6\u4e24\u4e0d\u8db3\uff01", Game.get("message"));
        FieldPlay.confirmWhile(55);
        FieldPlay.waitWalking();
        assertEquals(19, Game.i("gold2"));
        for (int[] hero : heroes()) {
            assertEquals(7, hero[0]);
            assertEquals(3, hero[1]);
        }
    }
}
