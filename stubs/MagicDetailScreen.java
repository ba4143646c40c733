import javax.microedition.lcdui.Form;

/** Stand-in for the outside platform's detail screen: a plain Form that the display can show. */
public final class MagicDetailScreen {

    public static Form create() {
        return new Form("MagicDetailScreen");
    }
}
