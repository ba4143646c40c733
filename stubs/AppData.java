import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside licence service's store. It checks the suite's MIDlet-1 attribute for
 * real; no token is ever stored, because the stand-in licence server (Loader) never says yes.
 */
public final class AppData {

    private String token = "";

    public AppData(MIDlet midlet) {
    }

    /** Returns "" when the running suite's MIDlet-1 attribute equals one of the keys, else why not. */
    public static String check(MIDlet midlet, String[] keys) {
        String attribute = midlet.getAppProperty("MIDlet-1");
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(attribute)) {
                return "";
            }
        }
        return "MIDlet-1 is " + attribute;
    }

    public String getToken() {
        return token;
    }

    public static String encode(String text) {
        return Integer.toHexString(text.hashCode());
    }

    public static boolean isVerified() {
        return false;
    }
}
