/*
 * Maps numeric screen IDs to the MIDlet's screens and puts the chosen one on the display. init
 * must run first, because it stores the MIDlet, the data store and the base screen and creates the
 * cache that showScreenInternal writes to. Each request builds the screen for its ID, records it
 * in screenCache under that ID, and hands it to setDisplay; IDs 5 and 6 show an alert that leads
 * to a freshly built main menu. currentScreen and currentAlert hold what was last passed to the
 * display.
 */
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class AppScreens {

    private static Displayable baseDisplayable = null;
    private static MIDlet midlet = null;
    private static AppData store = null;
    public static Displayable currentScreen = null;
    public static Alert currentAlert = null;

    private static Hashtable screenCache = null;

	public static void init(Displayable displayable, MIDlet midlet, AppData store) {
		AppScreens.baseDisplayable = displayable;
		AppScreens.midlet = midlet;
		AppScreens.store = store;
		screenCache = new Hashtable();
	}

    /**
     * Only the first object stored under a key is kept; later calls with the same key leave the
     * cache unchanged but still return the new object.
     */
    private static Object cacheScreen(int key, Object screen) {
        Integer k = new Integer(key);
        if (!screenCache.containsKey(k)) {
            screenCache.put(k, screen);
        }
        return screen;
    }
    
	/**
	 * Uses the defaults: no argument (-1), alert flag true, tel 0 and no command listener.
	 */
	public static void showScreen(int screenID) {
		showScreenInternal(screenID, -1, true, 0, null);
	}
	
	/**
	 * Always builds screen 17 from tel, showAlert and arg; the screenID and flag parameters are
	 * not read.
	 */
	public static void showScreenWithArg(int screenID, int arg, boolean showAlert, boolean flag, int tel) {
		showScreenInternal(17, arg, showAlert, tel, null);
	}
	
	/**
	 * Always builds the login screen (ID 3) with its alert flag false; none of the parameters are
	 * read.
	 */
	public static void showScreenNoAlert(int screenID, int arg, boolean showAlert, boolean flag) {
		showScreenInternal(3, -1, false, 0, null);
	}

	private static void showScreenInternal(int screenID, int arg, boolean showAlert, int tel, CommandListener cl) {
		// 100 表示退出程序
		if (screenID == 100) {
			exitApp();
			return;
		}
        // Cleared so that only the alert cases (5 and 6) preset the next screen; every other case
        // falls back to scrn below.
        currentScreen = null;
        Alert alert = null;
        int alertID = 0;
        Displayable scrn = null;
        switch (screenID) {
		case 1:
			scrn = baseDisplayable;
			break;
		case 2:
			scrn = SystemMenu.create();
			break;
		case 3:
			scrn = LoginScreen.create(store, showAlert);
			break;
		case 4:
			scrn = MainMenu.create(store);
			break;
		case 5:
			// The alert is both scrn and the alert, and the main menu becomes the screen shown
			// after it is dismissed; cacheScreen returns the menu just built even when key 4 is
			// already cached.
			scrn = alert = SetupAlert.create();
			alertID = screenID;
	        currentScreen = (Displayable)cacheScreen(4, MainMenu.create(store));
			break;
		case 6:
			scrn = alert = ViewAlert.create();
			alertID = screenID;
	        currentScreen = (Displayable)cacheScreen(4, MainMenu.create(store));
			break;
		case 8:
			scrn = OptionsMenu.create(store);
			break;
		case 9:
			scrn = MagicDetailScreen.create();
			break;
		case 10:
			scrn = DifficultyMenu.create();
			break;
		case 11:
			scrn = PassPowerScreen.create();
			break;
		case 12:
			scrn = SkillMenu.create(store);
			break;
		case 13:
			scrn = AboutScreen.create(store);
			break;
		case 14:
			scrn = NewGameScreen.create(store);
			break;
		case 15:
			scrn = MagicMenu.create(true);
			break;
		case 16:
			scrn = MagicMenu.create(false);
			break;
		case 17:
			scrn = MessageScreen.create(tel, showAlert, arg);
			break;
		case 18:
			scrn = UpdateScreen.create(store);
			break;
		case 19:
			scrn = WebsiteScreen.create(store);
			break;
		// An unknown ID leaves scrn and alert null, so setDisplay receives null for both.
		default:
			currentScreen = null;
	        break;
        }

        if (scrn != null) {
            cacheScreen(screenID, scrn);

            if (cl != null) {
                scrn.setCommandListener(cl);
            }
        }

        if (alert != null){
			// For IDs 5 and 6, alertID equals screenID, so the alert was already stored above and
			// this call leaves the cache unchanged.
			cacheScreen(alertID, alert);
		}
		
        // Still null here for every ID except 5 and 6.
        if (currentScreen == null) {
            currentScreen = scrn;
        }
        currentAlert = alert;

        setDisplay(currentAlert, currentScreen);
    }

    public static void setDisplay(Alert alert, Displayable next) {
        // MIDP's two-argument setCurrent shows the alert first and switches to next once it is
        // dismissed.
        if (alert != null) {
            Display.getDisplay(midlet).setCurrent(alert, next);
        } else {
            Display.getDisplay(midlet).setCurrent(next);
        }
    }

    /**
     * A null URL is ignored; a ConnectionNotFoundException is printed and not passed on.
     */
    public static void openUrl(String url) {
        if (url != null) {
            try {
                midlet.platformRequest(url);
            } catch (ConnectionNotFoundException exp) {
				exp.printStackTrace();
			}
        }
    }

    public static void exitApp() {
        setDisplay(null, null);
        midlet.notifyDestroyed();
    }
}
