import javax.microedition.lcdui.Alert;

/** Stand-in for the outside platform's setup screen: a plain Alert that the display can show. */
public final class SetupAlert {

    public static Alert create() {
        return new Alert("SetupAlert");
    }
}
