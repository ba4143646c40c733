import javax.microedition.lcdui.Form;

/** Stand-in for the outside platform's sign-in screen: a plain Form that the display can show. */
public final class LoginScreen {

    public static Form create(AppData store, boolean showAlert) {
        return new Form("LoginScreen");
    }
}
