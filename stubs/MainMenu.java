import javax.microedition.lcdui.Form;

/** Stand-in for the outside platform's account main menu screen: a plain Form that the display can show. */
public final class MainMenu {

    public static Form create(AppData store) {
        return new Form("MainMenu");
    }
}
