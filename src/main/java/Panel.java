/**
 * Static state of the item and option panels of the menu screens (GameState screens 0, 3, 5, 27,
 * 28 and 40): the idle counter, the current entry set and the style of the settings actions.
 */
public final class Panel {

    // ticks without input; key handling on the panel resets it
    public static int idleTicks;
    // the touch entries of the panel; leaving option mode restores TouchRegion.gameButtons
    public static TouchRegion[] entries;
    // selects the other action of each settings pair (66 + 2 * setting + variant)
    public static boolean altStyle;

    /**
     * Holds only static state and is never instantiated.
     */
    private Panel() {
    }
}
