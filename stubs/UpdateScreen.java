import javax.microedition.lcdui.Form;

/** Stand-in for the outside platform's update screen: a plain Form that the display can show. */
public final class UpdateScreen {

    public static Form create(AppData store) {
        return new Form("UpdateScreen");
    }
}
