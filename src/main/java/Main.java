import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The layout is drawn for a 640x360 canvas; running keeps the game loop going.
 */
public final class Main extends MIDlet {

    /**
     * Layout coordinates are laid out for this size.
     */
    public static final int screenWidth = 640;
    public static final int screenHeight = 360;
    public static Main midlet;
    public static boolean running;
    /**
     * GameCanvas.keys lists the keypad digits with 2 as up and 8 as down, which is this layout.
     */
    public static boolean altLayout = true;
    private GameCanvas canvas;

    public Main() {
        midlet = this;
    }

    protected void startApp() {
        // Only the first start creates the canvas; a later start shows the same canvas again.
        if (canvas == null) {
            // The canvas starts the game thread, which ends at once unless running is set.
            running = true;
            canvas = new GameCanvas(this);
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
        // Runs on every start, the first one and later ones alike.
        Bootstrap.startApp(this);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The loop ends on its next check of running.
        running = false;
    }

    /** Ends the game loop, which then stops the music and destroys the MIDlet. */
    public static void exit() {
        running = false;
    }
}
