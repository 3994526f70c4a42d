/*
 * Stays at the inn of map 17 twice: once with exactly the 20 it costs, once with 19. After each
 * stay it checks the money and every hero's HP and MP (fields 0 and 1, whose maxima are fields 6
 * and 7). The helper stay hurts the party inside FieldPlay.still, talks to the innkeeper at (4,14)
 * and accepts the offer shown in scene 53.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InnTest {
    /** With every hero hurt (7 HP, 3 MP) and the money given, says yes to the innkeeper of map 17. */
    private static void stay(int gold) throws Exception {
        FieldPlay.still(() -> {
            for (int[] hero : Hero.stats()) {
                hero[0] = 7;
                hero[1] = 3;
            }
            Game.set("money", gold);
        });
        FieldPlay.talk(4, 14, Game.FIRE);
        assertEquals(53, Game.i("sceneState"));
        Game.press(Game.FIRE);
    }

    @Test
    public void twentyMoneyRestoresEveryHeroOfThePartyAndLessChangesNothing() throws Exception {
        Game.newGame();
        Game.warp(17, 1);
        stay(20);
        FieldPlay.waitWalking();
        assertEquals(0, Game.i("money"));
        for (int[] hero : Hero.stats()) {
            // Heroes 0 and 1 are in the party ([15] set), hero 2 is not.
            boolean member = hero[15] != 0;
            // A party member ends at its maximum, while hero 2 keeps the 7 and 3 that stay wrote.
            assertEquals(member ? hero[6] : 7, hero[0]);
            assertEquals(member ? hero[7] : 3, hero[1]);
        }

        stay(19);
        // With 19 the stay is refused: scene 55 shows the message checked next, and nothing is
        // taken or restored.
        Game.waitFor("sceneState", 55);
        assertEquals("\u94f6\u4e24\u4e0d\u8db3\uff01", Game.get("message"));
        FieldPlay.confirmWhile(55);
        FieldPlay.waitWalking();
        assertEquals(19, Game.i("money"));
        for (int[] hero : Hero.stats()) {
            assertEquals(7, hero[0]);
            assertEquals(3, hero[1]);
        }
    }
}
