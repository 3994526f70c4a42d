/*
 * Calls the MIDlet's pauseApp and startApp through the emulator's access object, as the phone
 * would. While paused, the game loop must keep stopping the music and must not advance frameCount.
 * After startApp, play must resume on the same map and scene. Sound is on for the test and turned
 * off again in finally.
 */
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Pause: the phone calls pauseApp and later startApp, through the emulator's MIDlet access. */
public class PauseTest {
    private static void waitStopped(final Player player) throws Exception {
        Game.waitFor("the music to stop", new Callable<Boolean>() {
            public Boolean call() {
                return player.getState() == Player.PREFETCHED;
            }
        });
    }

    @Test
    public void pauseIdlesTheLoopAndStopsTheMusicAndStartResumesWhereItWas() throws Exception {
        Sound.set(true);
        try {
            Game.newGame();
            final Player player = (Player) Game.get("player");
            assertEquals(Player.STARTED, player.getState());
            MIDletAccess phone = MIDletBridge.getMIDletAccess(Game.main);
            phone.pauseApp();
            waitStopped(player);
            // frameCount is read once the music has stopped, so any update while paused would
            // change it.
            int frame = Game.i("frameCount");
            // Started again, the music is stopped again by the next idle pass of the loop.
            player.start();
            waitStopped(player);
            assertEquals("no update while paused", frame, Game.i("frameCount"));
            phone.startApp();
            // Two frames give the loop a pass after startApp before the state is read.
            Game.frames(2);
            assertEquals(3, Game.i("gameMode"));
            assertEquals(16, Game.i("level2"));
            assertEquals(19, Game.i("sceneState"));
        } finally {
            Sound.set(false);
        }
    }
}
