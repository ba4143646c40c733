/**
 * Static state of the item and option panels of the menu screens (GameState screens 0, 3, 5, 27,
 * 28 and 40): the idle counter, the current entry set, the style of the settings actions, and the
 * touch buttons and close-button position of the panel.
 */
public final class Panel {

    // ticks without input; key handling on the panel resets it
    public static int idleTicks;
    // the touch entries of the panel; leaving option mode restores Catalog.defaultEntries
    public static TouchRegion[] entries;
    // selects the other action of each settings pair (66 + 2 * setting + variant)
    public static boolean altStyle;

    private Panel() {
    }

    /** Picks the touch buttons of a screen (GameCanvas.selectButtons). */
    public static void setMode(int screen) {
        GameCanvas.selectButtons(screen);
    }

    /** Places the close button at one of its four positions (GameCanvas.setMode). */
    public static void setPage(int position) {
        GameCanvas.setMode(position);
    }
}
