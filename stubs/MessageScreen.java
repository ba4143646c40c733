import javax.microedition.lcdui.Form;

/** Stand-in for the outside platform's message screen: a plain Form that the display can show. */
public final class MessageScreen {

    public static Form create(int tel, boolean showAlert, int arg) {
        return new Form("MessageScreen");
    }
}
