/*
 * Drives sound through Sound.set and waits on the canvas's player field, since each MusicThread
 * puts a new Player there. next() is the shared wait: it needs a player that is not null, is not
 * the previous one and has reached STARTED, and whose soundFile is the expected file. The first
 * test follows the map music into a random battle and back. The second calls playerUpdate directly
 * with listener events.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/**
 * Music: a MusicThread makes a Player for the canvas's sound file and starts it. This machine may
 * have no sound device: the emulator then still makes the player (it plays nothing).
 */
public class MusicTest {
    private static Player player() throws Exception {
        return (Player) Game.get("player");
    }

    /** Waits for the player that a new MusicThread makes after `old`. */
    private static Player next(final Player old, String file) throws Exception {
        Game.waitFor("a new player, started", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // player() reads the field afresh on each call, so all three checks must hold on
                // the same poll.
                return player() != null && player() != old && player().getState() == Player.STARTED;
            }
        });
        assertEquals(file, Game.get("soundFile"));
        return player();
    }

    @Test
    public void soundOnLoopsTheMapMusicABattleSwitchesItAndSoundOffStopsIt() throws Exception {
        // Sound is turned off first, so the player read next is the one the new player must differ
        // from.
        Sound.set(false);
        Player old = player();
        Sound.set(true);
        Player map = next(old, "/res/bg.mid");
        // The loop count is read by reflection from a private field of the emulator's Player
        // class, since Player offers setLoopCount but no getter.
        Field loops = map.getClass().getDeclaredField("iLoopCount");
        loops.setAccessible(true);
        assertEquals("looping forever", -1, loops.getInt(map));
        Game.newGame();
        Game.warp(1, 0);
        Hero.settle();
        Hero.place(3, 2, Hero.RIGHT);
        // The next step is the last before a random battle.
        Game.set("stepCount", Game.i("encounterSteps") - 1);
        Hero.go(Game.RIGHT);
        Game.waitFor("gameMode", 4);
        Player battle = next(map, "/res/fbg.mid");
        // A started Player that is stopped goes back to PREFETCHED, so that state means stopped
        // here.
        assertEquals("the map music stops", Player.PREFETCHED, map.getState());
        Game.waitFor("sceneState", 0);
        // The battle itself is not this test's: straight to its way back to the map.
        Game.set("screenState", 28);
        Game.set("sceneState", 28);
        Game.waitFor("gameMode", 3);
        next(battle, "/res/bg.mid");
        assertEquals(Player.PREFETCHED, battle.getState());
        Sound.set(false);
        assertFalse(Game.b("soundEnabled"));
        assertEquals("sound off stops the music", Player.PREFETCHED, player().getState());
    }

    @Test
    public void deviceAvailableStartsTheCanvasPlayerAgainAndOtherEventsDoNot() throws Exception {
        Sound.set(true);
        Sound.set(false);
        Player stopped = player();
        assertNotNull(stopped);
        Game.call("playerUpdate", stopped, PlayerListener.END_OF_MEDIA, null);
        assertEquals(Player.PREFETCHED, stopped.getState());
        Game.call("playerUpdate", stopped, PlayerListener.DEVICE_AVAILABLE, null);
        assertEquals(Player.STARTED, stopped.getState());
        // Stopped again so the started player does not keep playing into later tests.
        stopped.stop();
    }
}
