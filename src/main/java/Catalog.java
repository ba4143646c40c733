/**
 * The default entry set of Panel: the 20 cells of the touch item grid (TouchRegion.gameButtons).
 */
public final class Catalog {

    public static final TouchRegion[] defaultEntries = TouchRegion.gameButtons;

    private Catalog() {
    }
}
