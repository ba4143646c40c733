import javax.microedition.lcdui.Form;

/** Stand-in for the outside platform's options screen: a plain Form that the display can show. */
public final class OptionsMenu {

    public static Form create(AppData store) {
        return new Form("OptionsMenu");
    }
}
