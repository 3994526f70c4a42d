/*
 * Talks to two people of map 17 and checks what follows their line. One returns to walking in
 * scene 19. The other's next state is above 100: it starts popup 6, and walking stays locked until
 * the popup ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PeopleTest {
    @Test
    public void facingAPersonAndConfirmingShowsItsLineThenItsNextState() throws Exception {
        Game.newGame();
        Game.warp(17, 1);
        // Map 17's first person stands at (10, 4) with line 3; its next state is 19.
        FieldPlay.confirmAt(10, 4, 61);
        assertEquals(Game.call("getText", 3), Game.get("message"));
        FieldPlay.confirmWhile(61);
        assertEquals(19, Game.i("sceneState"));
    }

    @Test
    public void aNextStateAbove100StartsThatPopupEvent() throws Exception {
        Game.newGame();
        Game.warp(17, 1);
        // The person at (3, 7) says line 4, then state 106: popup 6 two rows above the hero.
        FieldPlay.confirmAt(3, 7, 61);
        assertEquals(Game.call("getText", 4), Game.get("message"));
        FieldPlay.confirmWhile(61);
        byte[][] popups = (byte[][]) Game.get("popups");
        // All four conditions must hold on the same poll: the popup row's three bytes and the
        // walking lock.
        Game.waitFor("popup 6", () -> popups[0][0] == 6 && popups[0][1] == 3 && popups[0][2] == 6
                && Game.b("walkLocked"));
        FieldPlay.waitWalking();
        // Once walking resumes, the popup row is cleared to 0 and the lock is released.
        assertEquals(0, popups[0][0]);
        assertFalse(Game.b("walkLocked"));
    }
}
