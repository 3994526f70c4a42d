/*
 * Puts the canvas on the display and starts its loop thread only on the first startApp; the thread
 * runs the canvas's loop and ends the MIDlet once that loop returns. pauseApp and startApp switch
 * paused, and destroyApp sets the canvas's quit flag for the loop to read.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and runs its loop on a thread of its own.
 */
public final class Main extends MIDlet implements Runnable {
    // Set by the purchase check when a locked map is loaded; paint then draws nothing.
    public boolean quitting;
    public boolean paused;
    // One entry per pair of maps from map 2 on; 0 means that pair is not paid for.
    public int[] stats = new int[6];
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after every pause, so this check keeps a second canvas and a second
        // loop thread from being made.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(this).start();
        }
        paused = false;
    }

    protected void pauseApp() {
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        canvas.quit = true;
    }

    public void run() {
        canvas.run();
        notifyDestroyed();
    }

    // Called by the game loop on each pass while paused.
    public void onPaused() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
    }
}
