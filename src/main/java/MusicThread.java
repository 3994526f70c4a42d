/*
 * Builds a MIDI player on a thread of its own from the resource, listener and loop count it reads
 * through GameCanvas's static accessors. It stores the player in the canvas's player field before
 * starting it. A failure to create or start the player is only printed.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Starts the canvas's music: the MIDI resource, listener and loop count that the canvas hands on.
 */
public final class MusicThread extends Thread {
    private final GameCanvas canvas;

    public MusicThread(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        try {
            Player player = Manager.createPlayer(getClass().getResourceAsStream(GameCanvas.getSoundFile(canvas)), "audio/midi");
            player.addPlayerListener(GameCanvas.getListener(canvas));
            player.setLoopCount(GameCanvas.getLoopCount(canvas));
            canvas.player = player;
            player.start();
        } catch (MediaException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
