import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside licence server's client. The server always refuses: verified never
 * becomes true, so ExitTimer closes the game after Bootstrap's 7 minutes.
 */
public final class Loader extends Thread {

    public static boolean verified = false;
    public static boolean timerStarted = false;

    public Loader(MIDlet midlet, AppData store) {
    }

    public void run() {
        // The request is refused: nothing is stored and verified stays false.
    }
}
