/*
 * Calls the canvas's fade methods directly and reads the shown alpha after each call. The exit
 * fade's first thirteen steps are checked as one sequence. The fourteenth step must report true
 * and leave stepCounter at 0. The fade-in and fade-out steps are checked from resetFade and
 * setFullFade, together with their done results. resetFade runs again at the end so no fade is
 * left for later tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The fade steps, called while the hero walks (walking leaves the fade alone). The alpha shown is
 * the top byte of fadeArgb: 0 clear, 14 and 15 solid black.
 */
public class FadeTest {
    private static int shown() throws Exception {
        // The unsigned shift fills with zeros, so a top byte with its high bit set still comes out
        // as 0 to 255 rather than negative.
        return Game.i("fadeArgb") >>> 24;
    }

    @Test
    public void theExitFadeDarkensInSevenStepsThenLiftsFromBlackAndEndsOnTheFourteenth() throws Exception {
        Game.newGame();
        int[] alphas = new int[13];
        for (int i = 0; i < 13; i++) {
            assertEquals(Boolean.FALSE, Game.call("updateFadeTransition"));
            alphas[i] = shown();
        }
        // Darkening climbs by 2 to 12, jumps to 15, then falls by 2 from 13.
        assertArrayEquals(new int[]{0, 2, 4, 6, 8, 10, 12, 15, 13, 11, 9, 7, 5}, alphas);
        assertEquals(Boolean.TRUE, Game.call("updateFadeTransition"));
        assertEquals(0, Game.i("stepCounter"));
    }

    @Test
    public void fadeStepsShowTheAlphaBeforeTheirStepAndReportThePassedEnd() throws Exception {
        Game.newGame();
        Game.call("resetFade");
        int[] in = new int[8], out = new int[8];
        Object[] inDone = new Object[8], outDone = new Object[8];
        for (int i = 0; i < 8; i++) {
            inDone[i] = Game.call("fadeInStep");
            in[i] = shown();
        }
        Game.call("setFullFade");
        for (int i = 0; i < 8; i++) {
            outDone[i] = Game.call("fadeOutStep");
            out[i] = shown();
        }
        Game.call("resetFade");
        assertArrayEquals(new int[]{0, 2, 4, 6, 8, 10, 12, 14}, in);
        assertArrayEquals(new int[]{15, 13, 11, 9, 7, 5, 3, 1}, out);
        // Only the eighth step reports true, so each step returns the end it has just passed,
        // while the alpha read is the one before that step.
        Object[] last = {false, false, false, false, false, false, false, true};
        assertArrayEquals(last, inDone);
        assertArrayEquals(last, outDone);
    }
}
