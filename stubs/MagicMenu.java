import javax.microedition.lcdui.Form;

/** Stand-in for the outside platform's menu screen: a plain Form that the display can show. */
public final class MagicMenu {

    public static Form create(boolean flag) {
        return new Form("MagicMenu");
    }
}
