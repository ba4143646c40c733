import javax.microedition.lcdui.Form;

/** Stand-in for the outside platform's about screen: a plain Form that the display can show. */
public final class AboutScreen {

    public static Form create(AppData store) {
        return new Form("AboutScreen");
    }
}
