import javax.microedition.lcdui.Form;

/** Stand-in for the outside platform's new account screen: a plain Form that the display can show. */
public final class NewGameScreen {

    public static Form create(AppData store) {
        return new Form("NewGameScreen");
    }
}
