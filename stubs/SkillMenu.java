import javax.microedition.lcdui.Form;

/** Stand-in for the outside platform's menu screen: a plain Form that the display can show. */
public final class SkillMenu {

    public static Form create(AppData store) {
        return new Form("SkillMenu");
    }
}
