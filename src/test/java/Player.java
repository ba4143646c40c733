/**
 * A player's hands for the tests: keys go to the game's canvas as the phone's keypad sends them,
 * and the test waits for the game thread, which reads the keys once a frame.
 */
final class Player {

    /**
     * Negative codes are the soft keys and the game keys. The positive codes below are ASCII: 48
     * is '0', 55 is '7', 42 is '*' and 35 is '#'.
     */
    static final int FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int ZERO = 48, SEVEN = 55, STAR = 42, HASH = 35;

    private Player() {
    }

    /** Presses and releases a key, long enough for a frame to see it. */
    static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        // 150 ms down and 150 ms up, so at least one frame sees the key held and one sees it
        // released.
        sleep(150);
        GameCanvas.instance.keyReleased(keyCode);
        sleep(150);
    }

    /** Holds a key down for the given time. */
    static void hold(int keyCode, long millis) {
        GameCanvas.instance.keyPressed(keyCode);
        sleep(millis);
        GameCanvas.instance.keyReleased(keyCode);
        sleep(100);
    }

    /** Draws the game's current screen as the phone does; a drawing fault fails the test. */
    static void draw() {
        // Drawn at 640 by 360, the size every screen in these tests is drawn at. An exception from
        // paint reaches the test and fails it.
        screen().paint(javax.microedition.lcdui.Image.createImage(640, 360).getGraphics());
    }

    static GameState screen() {
        return GameCanvas.instance.currentScreen;
    }

    /** Waits up to the given time for the condition, and says whether it came. */
    static boolean await(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            // The condition is always checked once, even with a zero wait. After that it is polled
            // every 50 ms until it holds or the time runs out.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(50);
        }
        return true;
    }

    /** The menus show the given screen state (GameState.currentState). */
    static Condition state(final int menuState) {
        return new Condition() {
            public boolean holds() {
                return GameState.currentState == menuState;
            }
        };
    }

    /** From the start: the logos and the loading run, the title menu comes, and a key brings in its entries. */
    static void toTitleMenu() {
        await(new Condition() {
            public boolean holds() {
                // Screen mode 2 is the title menu. The logos and the loading get up to 60 s.
                return screen() != null && screen().gameState == 2;
            }
        }, 60000);
        await(new Condition() {
            public boolean holds() {
                // Presses FIRE on every poll until the entries are active. Each press takes 300
                // ms.
                press(FIRE);
                return GameState.active;
            }
        }, 10000);
    }

    /** Opens a level as the world map does: names it for the level loader (screen mode 1) and waits for play. */
    static Game openLevel(String name) {
        // The wait needs a screen other than this one, so a Game left from an earlier level cannot
        // pass it.
        final GameState before = screen();
        Game.setNextLevel(name);
        GameCanvas.instance.currentScreen = new GameState((byte) 1, (byte) 0);
        org.junit.Assert.assertTrue(await(new Condition() {
            public boolean holds() {
                // Play means mode 1 with the player placed and no transition running.
                return screen() != before && screen() instanceof Game && Game.instance.player != null
                        && Game.instance.mode == 1 && !Game.transitionActive;
            }
        }, 20000));
        return Game.instance;
    }

    /**
     * The title menu is walked to once. Later calls start from whatever screen is up.
     */
    private static boolean started;

    /** A new game's level: empty bags and purse, level 1, no stats carried over from a level before. */
    static Game newGameLevel(String name) {
        if (!started) {
            toTitleMenu();
            started = true;
        }
        // The level before stops first, so it cannot carry its stats over into the new one.
        GameCanvas.instance.currentScreen = null;
        // Gives the game thread time to see the cleared screen before the new game starts.
        sleep(300);
        Game.startNewGame();
        // A level left from the pause menu stays paused until it is quit (Game.quitLevel).
        Game.pauseOpen = false;
        return openLevel(name);
    }

    /** Menus repeat a held key every frame: the key is held until its effect shows, then let go. */
    static void step(int key, Condition effect) {
        GameCanvas.instance.keyPressed(key);
        long end = System.currentTimeMillis() + 3000;
        while (!effect.holds() && System.currentTimeMillis() < end) {
            // Polls every 2 ms so the key is let go in the frame that shows the effect. A longer
            // wait would let the repeat move one row too far.
            sleep(2);
        }
        GameCanvas.instance.keyReleased(key);
        // Fails if the effect did not show within 3 s.
        org.junit.Assert.assertTrue(effect.holds());
        sleep(100);
    }

    /**
     * In a level, F2 opens the pause menu (state 43), whose second row opens the system menu (state
     * 25); there the cursor goes down to the entry, and OK picks it.
     */
    static void systemMenu(int entry) {
        // When the system menu is already open, only its cursor moves.
        if (!Game.instance.menuOpen) {
            org.junit.Assert.assertTrue(await(new Condition() {
                public boolean holds() {
                    // F2 opens the pause menu only in play, outside transitions and cut scenes.
                    return Game.instance.mode == 1 && !Game.transitionActive && !Game.instance.inCutScene;
                }
            }, 15000));
            press(SOFT_RIGHT);
            org.junit.Assert.assertTrue(await(state(43), 3000));
            while (GameState.mainCursor != 1) {
                step(DOWN, new Condition() {
                    public boolean holds() {
                        return GameState.mainCursor == 1;
                    }
                });
            }
            press(FIRE);
            org.junit.Assert.assertTrue(await(state(25), 3000));
        }
        while (GameState.labelIndex != entry) {
            // Each step waits for the index to change, not for the target entry, so the cursor
            // moves one row per step.
            final int from = GameState.labelIndex;
            step(DOWN, new Condition() {
                public boolean holds() {
                    return GameState.labelIndex != from;
                }
            });
        }
        press(FIRE);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of cutting a wait short.
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds();
    }
}
