/*
 * Runs on the thread started by Bootstrap.setCanvas: it marks Loader.timerStarted, sleeps for
 * Bootstrap's delay, then ends the MIDlet, or the VM when no MIDlet is stored, unless
 * Loader.verified is set.
 */
import javax.microedition.lcdui.Display;

final class ExitTimer implements Runnable {

    public final void run() {
		Loader.timerStarted = true;
        try {
            Thread.sleep(Bootstrap.getDelayMillis());
        } catch (InterruptedException exp) {
        }

		if(Bootstrap.getMidlet() == null || !Loader.verified){
			if(Bootstrap.getMidlet() != null){
				Display.getDisplay(Bootstrap.getMidlet()).setCurrent(null);
				Bootstrap.getMidlet().notifyDestroyed();
			}else{
				Runtime.getRuntime().exit(0);
			}
		}
    }
}
