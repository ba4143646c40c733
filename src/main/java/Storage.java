/**
 * The saved game behind the continue screen (menu state 2 of GameState.enterState).
 */
public final class Storage {

    private Storage() {
    }

    /** Reads the saved player, items and flags (record 1 of the "player" store). */
    public static void load() {
        GameState.loadPlayer();
    }

    /** Drops the statistics of any earlier level, so the continued game starts its count anew. */
    public static void reset() {
        MapObject.clearAll();
    }
}
