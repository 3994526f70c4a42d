/*
 * Plays the ending by resuming the script at its last two bytes and waiting for the first credits
 * image. It then measures how fast the credits scroll, with and without a held key, by sampling
 * stepCounter against frameCount. Last, it checks that back returns to the title menu, gameMode 2
 * with sceneState 11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The ending: the script's last opcodes, a fade (32) and the credits (49). */
public class EndingTest {
    /** Scroll per update over 20 updates. */
    private static double scrollRate() throws Exception {
        int frame = Game.i("frameCount");
        int scroll = Game.i("stepCounter");
        Game.frames(20);
        // Dividing by the frames actually counted, not by 20, allows for extra updates during the
        // wait; 42 steps over 21 frames gives 2.0.
        return (Game.i("stepCounter") - scroll) / (double) (Game.i("frameCount") - frame);
    }

    @Test
    public void theCreditsScrollFasterWhileAKeyIsHeldAndBackReturnsToTheTitle() throws Exception {
        Game.newGame();
        byte[] script = (byte[]) Game.get("script");
        // Two bytes from the end, with fetchOpcode set and scriptState 1, makes the script's next
        // read come from the final opcodes.
        Game.set("scriptIndex", script.length - 2);
        Game.set("fetchOpcode", true);
        Game.set("scriptState", 1);
        Game.waitFor("the credits picture", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Image[]) Game.get("creditsImages"))[0] != null;
            }
        });
        assertEquals(5, Game.i("gameMode"));
        double plain = scrollRate();
        Game.call("keyPressed", Game.DOWN);
        double held = scrollRate();
        Game.call("keyReleased", Game.DOWN);
        // The bounds are loose ranges around 2 and 5 because the sampled window may not align with
        // whole scroll steps.
        assertTrue("2 a frame: " + plain, plain > 1 && plain < 3);
        assertTrue("5 a frame with a key held: " + held, held > 4 && held < 6);
        Game.press(Game.BACK);
        Game.waitFor("gameMode", 2);
        Game.waitFor("sceneState", 11);
    }
}
