import javax.microedition.lcdui.Alert;

/** Stand-in for the outside platform's view screen: a plain Alert that the display can show. */
public final class ViewAlert {

    public static Alert create() {
        return new Alert("ViewAlert");
    }
}
