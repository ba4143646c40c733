import javax.microedition.lcdui.Form;

/** Stand-in for the outside platform's website screen: a plain Form that the display can show. */
public final class WebsiteScreen {

    public static Form create(AppData store) {
        return new Form("WebsiteScreen");
    }
}
