/*
 * Plays the game through its canvas key handlers under the Phone runner, reaching the title menu
 * once and then opening levels, the world map or the title directly by swapping the canvas's
 * current screen. Helpers wait on conditions polled by Player.await, hold keys until an effect
 * shows, read private fields by reflection, steer the world map cursor and read or delete the
 * "player" record store. The game and its static fields carry over from test to test, so each test
 * first sets the map unlock values, gold or save it relies on. toTitle returns to the title menu,
 * from inside a level through the system menu's quit path and the score table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Between the stages: the world map, doors and the stage result, the flying stage, dialogue, the
 * tutorial, the key sequence, pausing, the system menu, the map page, saving, continuing and quitting
 * to the title.
 */
@RunWith(Phone.class)
public class StageTest {

    /**
     * Set once the title menu has been reached, so later tests in this class reuse the running
     * game instead of waiting through the logos again.
     */
    private static boolean started;

    private static void start() {
        if (!started) {
            Player.toTitleMenu();
            started = true;
        }
    }

    /** Opens a level as the world map does: its name for the level loader, then screen mode 1. */
    static Game enter(String name) {
        // The title flow has to have run before a level can be opened this way.
        start();
        return Player.openLevel(name);
    }

    static void until(Player.Condition condition) {
        // A condition not met within 15 s fails the test here.
        assertTrue(Player.await(condition, 15000));
    }

    /** Holds a key until the condition holds. */
    static void holdUntil(int key, Player.Condition condition) {
        // The key stays down while the condition is polled, then the 150 ms after release gives a
        // frame time to see the key let go before the next step.
        GameCanvas.instance.keyPressed(key);
        until(condition);
        GameCanvas.instance.keyReleased(key);
        Player.sleep(150);
    }

    /** A private field of the game's (read as a tester's debugger would). */
    static Object get(Class<?> type, Object object, String name) {
        // Any lookup or access failure is rethrown unchecked, so the test fails instead of going
        // on with a missing value.
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int cursor(String name) {
        // The current screen is read as a GameState; reflection boxes the int field as an Integer.
        return ((Integer) get(GameState.class, Player.screen(), name)).intValue();
    }

    static String dialogLine(Game game) {
        // Only the first line of the dialogue box is compared by the tests.
        return ((String[]) get(Game.class, game, "dialogLines"))[0];
    }

    /** Steers the world map's cursor with the arrows (5 px a frame) near the point. */
    static void aim(final int x, final int y) {
        // Y is steered first, then X, each direction chosen once from where the cursor starts; a 5
        // px tolerance matches the 5 px step, so a cursor at y 100 aimed at 172 stops within 167
        // to 177 and cannot step past the window.
        holdUntil(cursor("cursorY") < y ? Player.DOWN : Player.UP, new Player.Condition() {
            public boolean holds() {
                return Math.abs(cursor("cursorY") - y) <= 5;
            }
        });
        holdUntil(cursor("cursorX") < x ? Player.RIGHT : Player.LEFT, new Player.Condition() {
            public boolean holds() {
                return Math.abs(cursor("cursorX") - x) <= 5;
            }
        });
    }

    static void openMap() {
        start();
        // Mode 4 is the world map; the wait also covers the canvas's loading so the map's fields
        // are set before the cursor is read.
        GameCanvas.instance.currentScreen = new GameState((byte) 4, (byte) 0);
        until(new Player.Condition() {
            public boolean holds() {
                return Player.screen().gameState == 4 && !GameCanvas.instance.loading;
            }
        });
    }

    static byte[] savedRecord() throws Exception {
        // Opening with create set makes an empty store when none exists, so an empty store yields
        // null and otherwise record 1 is returned.
        RecordStore store = RecordStore.openRecordStore("player", true);
        byte[] record = store.getNumRecords() == 0 ? null : store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    static void deleteSave() {
        try {
            // Deleting a store that does not exist throws; that is ignored, as the test only needs
            // no save to be left.
            RecordStore.deleteRecordStore("player");
        } catch (Exception e) {
            // none yet
        }
    }

    @Test
    public void worldMapArrowsAndSelectEnterAnUnlockedStage() {
        openMap();
        // 0, 1 and 2 in mapLevels read as locked, unlocked and cleared, as the door test's asserts
        // show.
        TileMap.mapLevels[0] = 1;
        // The point 205, 172 selects stage 0, while 445, 172 selects stage 1 in the next test.
        aim(205, 172);
        assertEquals(0, GameState.selectedLevel);
        // The first FIRE opens the entry dialog (dialogMode 1) and the second confirms it, loading
        // "1_01".
        Player.press(Player.FIRE);
        assertEquals(1, GameState.dialogMode);
        Player.press(Player.FIRE);
        until(new Player.Condition() {
            public boolean holds() {
                return Player.screen() instanceof Game && "1_01".equals(GameState.levelCode);
            }
        });
    }

    @Test
    public void aLockedStageIsRefusedAndTheBackKeyGoesToTown() {
        openMap();
        TileMap.mapLevels[1] = 0;
        aim(445, 172);
        assertEquals(1, GameState.selectedLevel);
        Player.press(Player.FIRE);
        // Two presses go through the same dialog, but a locked stage shows the refusal and the map
        // stays in mode 4.
        Player.press(Player.FIRE);
        assertTrue(TileMap.mapMessageShown);
        assertEquals("\u5730\u56fe\u672a\u89e3\u9501\uff01", TileMap.mapMessage);
        assertEquals(4, Player.screen().gameState);
        Player.press(Player.FIRE);
        assertFalse(TileMap.mapMessageShown);
        // SOFT_RIGHT on the map leads back to the town level "0_51".
        Player.press(Player.SOFT_RIGHT);
        until(new Player.Condition() {
            public boolean holds() {
                return Player.screen() instanceof Game && "0_51".equals(GameState.levelCode);
            }
        });
    }

    @Test
    public void theDoorClearsTheStageAndUnlocksTheNextOnTheWorldMap() {
        Game game = enter("1_01");
        // Both values are set here because an earlier test may have left them changed.
        TileMap.mapLevels[0] = 1;
        TileMap.mapLevels[1] = 0;
        // Past the stage's enemy, just before the door at x 1200.
        game.player.posX = 1100 << 10;
        holdUntil(Player.RIGHT, new Player.Condition() {
            public boolean holds() {
                return Player.screen().gameState == 4;
            }
        });
        // Clearing turns stage 0 from 1 to 2 and unlocks stage 1 from 0 to 1, and the player is
        // out of the level.
        assertEquals(2, TileMap.mapLevels[0]);
        assertEquals(1, TileMap.mapLevels[1]);
        assertEquals("\u65b0\u5730\u56fe\u89e3\u9501\uff01", TileMap.mapMessage);
        assertFalse(GameState.inLevel);
    }

    @Test
    public void stage1_02sDoorLeadsToTheFlyingStageWhichEndsInStage6_57() {
        final Game stage = enter("1_02");
        holdUntil(Player.RIGHT, new Player.Condition() {
            public boolean holds() {
                return "fly".equals(GameState.levelName);
            }
        });
        // The flying stage is a new Game instance; the wait ends once it is shown, has a player
        // and its transition is done.
        until(new Player.Condition() {
            public boolean holds() {
                return Game.instance != stage && Player.screen() == Game.instance && Game.instance.player != null
                        && !Game.transitionActive;
            }
        });
        Game game = Game.instance;
        assertEquals(1, game.gameType);
        int y = game.player.posY;
        // In this stage UP raises posY and DOWN lowers it, as the asserts require.
        Player.hold(Player.UP, 400);
        assertTrue(game.player.posY > y);
        y = game.player.posY;
        Player.hold(Player.DOWN, 400);
        assertTrue(game.player.posY < y);
        // After 1000 frames of flight (40 s) both fly off to the right, and stage 6_57 follows.
        assertTrue(Player.await(new Player.Condition() {
            public boolean holds() {
                return Player.screen() instanceof Game && "6_57".equals(GameState.levelCode)
                        && Game.instance.player != null;
            }
        }, 90000));
        // gameType is 1 in the flying stage and back to 0 in stage 6_57.
        assertEquals(0, Game.instance.gameType);
    }

    @Test
    public void theStageResultLeavesTheStageCleared() {
        Game game = enter("1_01");
        TileMap.mapLevels[0] = 1;
        // A timed stage's end: the level stops and the result menu opens.
        game.inCutScene = true;
        game.mode = 4;
        until(Player.state(16));
        // FIRE is pressed only after 2.2 s on the result menu (state 16).
        Player.sleep(2200);
        Player.press(Player.FIRE);
        until(new Player.Condition() {
            public boolean holds() {
                // Mode 2 is the title; the stage is counted cleared once the player is out of the
                // level there.
                return !GameState.inLevel && Player.screen().gameState == 2;
            }
        });
        assertEquals(2, TileMap.mapLevels[0]);
    }

    @Test
    public void theTownsDialogueTurnsItsPageAndZeroSkipsTheRest() {
        final Game game = enter("0_51");
        holdUntil(Player.RIGHT, new Player.Condition() {
            public boolean holds() {
                return game.dialogActive;
            }
        });
        assertEquals("NPC dialogue 1", dialogLine(game));
        // Each poll presses FIRE again, so the loop keeps pressing until the second page's line
        // shows, up to 15 s.
        until(new Player.Condition() {
            public boolean holds() {
                Player.press(Player.FIRE);
                return "NPC dialogue 2".equals(dialogLine(game));
            }
        });
        // ZERO skips the remaining pages, ending the dialogue and its cut scene together.
        Player.press(Player.ZERO);
        until(new Player.Condition() {
            public boolean holds() {
                return !game.dialogActive && !game.inCutScene;
            }
        });
    }

    @Test
    public void theTutorialLetsOnlyItsKeyThroughAndEndsWithIt() {
        final Game game = enter("6_51");
        holdUntil(Player.LEFT, new Player.Condition() {
            public boolean holds() {
                return game.tutorialActive;
            }
        });
        // While the tutorial runs, RIGHT leaves posX unchanged; FIRE is the key it lets through.
        int x = game.player.posX;
        Player.hold(Player.RIGHT, 400);
        assertEquals(x, game.player.posX);
        Player.press(Player.FIRE);
        until(new Player.Condition() {
            public boolean holds() {
                return !game.tutorialActive && !game.inCutScene;
            }
        });
        Player.hold(Player.RIGHT, 400);
        assertTrue(game.player.posX > x);
    }

    /** Draws the game's screen as the phone does: does the key hint's yellow (0xcccc00) show? */
    static boolean hintShown() {
        // The mask drops the alpha byte, so an opaque 0xFFCCCC00 pixel reads as 0xCCCC00 and
        // counts as the hint.
        Image image = Image.createImage(640, 360);
        Player.screen().paint(image.getGraphics());
        int[] pixels = new int[640 * 360];
        image.getRGB(pixels, 0, 640, 0, 0, 640, 360);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == 0xCCCC00) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void stage1_02sLeftEdgeStartsAKeySequenceWhoseHintedKeyEndsIt() {
        final Game game = enter("1_02");
        holdUntil(Player.LEFT, new Player.Condition() {
            public boolean holds() {
                return Debug.keySequenceActive;
            }
        });
        // Movement is tested only once a frame has drawn the hint.
        until(new Player.Condition() {
            public boolean holds() {
                return hintShown();
            }
        });
        int x = game.player.posX;
        Player.hold(Player.RIGHT, 400);
        assertEquals(x, game.player.posX);
        Player.press(Player.FIRE);
        // Straight after FIRE the sequence is off, the game is not frozen and the hint is no
        // longer drawn.
        assertFalse(Debug.keySequenceActive);
        assertFalse(Game.frozen);
        assertFalse(hintShown());
        Player.hold(Player.RIGHT, 400);
        assertTrue(game.player.posX > x);
    }

    @Test
    public void aPhoneInterruptAndTheBackKeyPauseAndResume() {
        Game game = enter("6_51");
        // showNotify after hideNotify leaves the game paused; gameTime is taken only after the
        // frame already under way can finish.
        GameCanvas.instance.hideNotify();
        GameCanvas.instance.showNotify();
        // A frame already under way when the call came may still finish.
        Player.sleep(150);
        long time = game.gameTime;
        Player.sleep(300);
        assertTrue(GameCanvas.paused);
        assertEquals(time, game.gameTime);
        // The first SOFT_RIGHT only lifts the interrupt pause; the second opens the pause menu
        // (state 43) with mode 0, and the third closes it and sets mode 1.
        Player.press(Player.SOFT_RIGHT);
        assertFalse(GameCanvas.paused);
        Player.press(Player.SOFT_RIGHT);
        until(Player.state(43));
        assertEquals(0, game.mode);
        Player.press(Player.SOFT_RIGHT);
        assertFalse(Game.pauseOpen);
        assertEquals(1, game.mode);
        // The system menu's second entry goes back to the game too.
        Player.systemMenu(1);
        until(new Player.Condition() {
            public boolean holds() {
                return !Game.instance.menuOpen && !Game.pauseOpen && Game.instance.mode == 1;
            }
        });
    }

    @Test
    public void theSystemMenuSavesAndAsksBeforeOverwriting() throws Exception {
        // With no save yet, the first save writes at once without asking.
        deleteSave();
        Game game = enter("0_51");
        Config.gold = 5;
        Player.systemMenu(0);
        until(new Player.Condition() {
            public boolean holds() {
                return !Game.instance.menuOpen;
            }
        });
        assertEquals(1, game.mode);
        assertTrue(savedRecord() != null);
        Config.gold = 777;
        // A second save finds the record and asks first (state 49); FIRE agrees to overwrite.
        Player.systemMenu(0);
        until(Player.state(49));
        Player.press(Player.FIRE);
        until(new Player.Condition() {
            public boolean holds() {
                return !Game.instance.menuOpen;
            }
        });
        // Gold is zeroed before loading, so reading 777 shows it came from the record and not from
        // memory.
        Config.gold = 0;
        GameState.loadPlayer();
        assertEquals(777, Config.gold);
    }

    @Test
    public void theSavePointSavesWithZeroAndTheRecordStartsWithTheLevel() throws Exception {
        deleteSave();
        final Game game = enter("0_51");
        holdUntil(Player.RIGHT, new Player.Condition() {
            public boolean holds() {
                // The save point is reached at posX 190 << 10, which is 194,560.
                return game.player.posX >= 190 << 10;
            }
        });
        Player.press(Player.ZERO);
        byte[] record = savedRecord();
        assertTrue(record != null);
        // The record's first field is the level code, written as a UTF string.
        assertEquals("0_51", new DataInputStream(new ByteArrayInputStream(record)).readUTF());
    }

    @Test
    public void continueLoadsTheSavedGameInItsLevel() {
        enter("0_51");
        Config.gold = 321;
        Config.playerLevel = 7;
        Config.gems = 45;
        TileMap.mapLevels[1] = 1;
        GameState.savePlayer();
        // These values are reset after saving, so only a load from the record can bring them back.
        Config.gold = Config.gems = 0;
        Config.playerLevel = 1;
        TileMap.mapLevels[1] = 0;
        toTitle();
        // Title entry 1 is Continue here.
        GameState.menuIndex = 1;
        Player.press(Player.FIRE);
        until(new Player.Condition() {
            public boolean holds() {
                return Player.screen() instanceof Game && Game.instance.mode == 1 && "0_51".equals(GameState.levelCode);
            }
        });
        assertEquals(321, Config.gold);
        assertEquals(7, Config.playerLevel);
        assertEquals(45, Config.gems);
        assertEquals(1, TileMap.mapLevels[1]);
        // The companion tables were read (companion.dat), so the load printed no failure.
        assertTrue(Companion.levelStats != null);
    }

    @Test
    public void continueWithoutASaveStaysOnTheTitle() {
        start();
        deleteSave();
        toTitle();
        GameState.menuIndex = 1;
        Player.press(Player.FIRE);
        Player.sleep(1000);
        // Without a save the screen stays on the title (mode 2) and no level starts.
        assertEquals(2, Player.screen().gameState);
        assertFalse(GameState.inLevel);
    }

    @Test
    public void theMapPageShowsTheCurrentPlaceButNotInTheFirstChapter() {
        enter("1_01");
        // SOFT_LEFT opens the menu at state 0; entry 10 there opens the map page, state 40.
        Player.press(Player.SOFT_LEFT);
        until(Player.state(0));
        GameState.menuIndex = 10;
        Player.press(Player.FIRE);
        until(Player.state(40));
        assertTrue(GameState.canExit);
        // It names the level the player is in, and draws.
        assertEquals("Stage 1-1", GameState.currentLevelName);
        Player.draw();
        Player.press(Player.SOFT_RIGHT);
        until(Player.state(0));
        // In 6_51 the same entry leaves the menu at state 0.
        enter("6_51");
        Player.press(Player.SOFT_LEFT);
        until(Player.state(0));
        GameState.menuIndex = 10;
        Player.press(Player.FIRE);
        Player.sleep(300);
        assertEquals(0, GameState.currentState);
    }

    @Test
    public void aMapWhoseLastTwoLayersShareASecondSheetDrawsEveryLayer() {
        enter("1_01");
        // Layers 0 and 1 are on one sheet, 2 and 3 on another; every cell holds tile 0.
        TileMap map = new TileMap("2_01");
        map.updateCamera();
        map.render(Image.createImage(640, 360).getGraphics());
    }

    /** Back on the title menu, as after quitting a stage. */
    static void toTitle() {
        if (GameState.inLevel) {
            // Entry 4 asks to quit (state 42); after FIRE the score table (state 18) needs one
            // more FIRE.
            Player.systemMenu(4);
            until(Player.state(42));
            Player.press(Player.FIRE);
            // The level is left with its progress kept, which enters the score: the table comes first.
            until(Player.state(18));
            Player.press(Player.FIRE);
        } else {
            // Outside a level the title screen (mode 2) is set directly.
            GameCanvas.instance.currentScreen = new GameState((byte) 2, (byte) 0);
        }
        until(new Player.Condition() {
            public boolean holds() {
                return Player.screen().gameState == 2 && GameState.currentState == 0 && !GameState.inLevel;
            }
        });
        // FIRE is pressed until the title menu's entries are active, as at the game's start.
        until(new Player.Condition() {
            public boolean holds() {
                if (!GameState.active) {
                    Player.press(Player.FIRE);
                }
                return GameState.active;
            }
        });
    }
}
