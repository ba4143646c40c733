import javax.microedition.lcdui.Form;

/** Stand-in for the outside platform's system menu screen: a plain Form that the display can show. */
public final class SystemMenu {

    public static Form create() {
        return new Form("SystemMenu");
    }
}
