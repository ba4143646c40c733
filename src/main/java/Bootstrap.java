/*
 * Starts the application once the MIDlet is running and arms a timer that can close it. setCanvas
 * replaces the lock with the canvas and starts ExitTimer on a new thread; that thread ends the
 * MIDlet after delayMillis unless Loader.verified is set by then. startApp runs under the lock: it
 * checks AppData, creates the store on the first success, and then either starts the Loader or
 * sets Loader.verified directly.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Bootstrap {

    private static AppData store = null;
    private static MIDlet midlet = null;
    private static Object lock = new Object();

    /**
     * 420000 ms is 7 minutes.
     */
    private static int delayMillis = 420000;
    private static String lookupKey = "\u672b\u65e5\u566c\u8840\u6697\u5f71\u523a\u6740\u8005, /icon.png, Main";

    public static void setCanvas(Canvas canvas) {
        // startApp locks whatever object is current when it is called, so a call made before
        // setCanvas synchronizes on the initial Object.
        Bootstrap.lock = canvas;

        ExitTimer exitTimer = new ExitTimer();

        Thread timerThread = new Thread(exitTimer);
        timerThread.start();
    }

    public static void startApp(MIDlet midlet) {
        synchronized (lock) {
            try {
                boolean ok;
                Bootstrap.midlet = midlet;

                // ok is set only when AppData.check returns a string equal to ""; any other result
                // ends the MIDlet below.
                if (ok = "".compareTo(AppData.check(midlet,
                        new String[]{lookupKey})) == 0) {

                    if (Bootstrap.store == null) {
                        Bootstrap.store = new AppData(midlet);
                    }
                    ok = true;
                } else {
                    ok = false;
                }

                if (ok) {
                    Loader loader = new Loader(midlet, Bootstrap.store);

                    // On platform version 4 or higher, the Loader is skipped when AppData reports
                    // verified or when the stored token equals AppData.encode("good");
                    // Loader.verified is then set directly. Below version 4, the Loader always
                    // starts.
                    if (Platform.getVersion() >= 4) {
                        if (!AppData.isVerified()) {
                            if (Bootstrap.store.getToken().compareTo(AppData.encode("good")) != 0) {
                                loader.start();
                            } else {
                                Loader.verified = true;
                            }
                        } else {
                            Loader.verified = true;
                        }
                    } else {
                        loader.start();
                    }
                } else {
                    try {
                        Display.getDisplay(midlet).setCurrent(null);
                        midlet.notifyDestroyed();
                    } catch (Exception exp) {
                    }
                }
            } catch (Exception exp) {

				// Any exception in the block ends the MIDlet, or ends the VM when no MIDlet has
				// been stored yet.
				if(Bootstrap.midlet != null){
					Display.getDisplay(Bootstrap.midlet).setCurrent(null);
					Bootstrap.midlet.notifyDestroyed();
				}else{
					Runtime.getRuntime().exit(0);
				}
            }
        }
    }

    static MIDlet getMidlet() {
        return midlet;
    }

    static int getDelayMillis() {
        return delayMillis;
    }
}
