import javax.microedition.lcdui.Form;

/** Stand-in for the outside platform's menu screen: a plain Form that the display can show. */
public final class DifficultyMenu {

    public static Form create() {
        return new Form("DifficultyMenu");
    }
}
