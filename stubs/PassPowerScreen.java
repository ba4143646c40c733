import javax.microedition.lcdui.Form;

/** Stand-in for the outside platform's pass screen: a plain Form that the display can show. */
public final class PassPowerScreen {

    public static Form create() {
        return new Form("PassPowerScreen");
    }
}
