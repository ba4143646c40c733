import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start-up choice, the title menu and what it opens, the story scenes and the code screens. The
 * tests are one player's session and run in name order: the logos come first, the exit ends the game.
 */
@RunWith(Phone.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {


    @Test
    public void a_j02_theLogoScreensButtonsTurnAutoFireOnAndOff() {
        await(new Player.Condition() {
            public boolean holds() {
                return Player.screen() != null && Player.screen().gameState == -4;
            }
        }, 20000);
        // The auto-fire on button is 84 left of the centre and 20 below it; the off button is 62
        // right of the centre.
        tap(Main.screenWidth / 2 - 84, Main.screenHeight / 2 + 20);
        assertTrue(GameCanvas.autoFire);
        tap(Main.screenWidth / 2 + 62, Main.screenHeight / 2 + 20);
        assertFalse(GameCanvas.autoFire);
        // The buttons also sent 0x40 and 0x80, which no key release takes back; the logos do not read
        // them, and they would stay held into the title.
        GameCanvas.instance.resetInput();
        Player.toTitleMenu();
    }

    /**
     * Runs in the session that a_ left on the title menu; c_ and d_ then play on in the level this
     * test loads.
     */
    @Test
    public void b_j35_theLevelCodeScreenBuildsACodeFromDigitsAndSelectLoadsThatLevel() {
        // No menu row opens the developer screen: it is set as the menu host sets its states.
        Player.screen().setScreen((byte) 2, false);
        await(Player.state(2), 3000);
        // The first digit, then '_', then the next two: 1, 0, 1 give "1_01".
        Player.press('1');
        Player.press('0');
        Player.press('1');
        assertEquals("1_01", GameState.levelCode);
        Player.press(Player.SOFT_LEFT);
        await(playing(), 20000);
        assertEquals("1_01", GameState.levelName);
    }

    /**
     * Runs inside the level b_ loaded: the help is opened from the level's system menu, not the
     * title.
     */
    @Test
    public void c_j35_theNineDigitCodeOnTheHelpPageOfALevelFillsGoldLifeAndMana() {
        Player.systemMenu(3);
        await(Player.state(11), 3000);
        // '#' is outside the code table: it clears any digits typed before.
        Player.press(Player.HASH);
        String code = "147258369";
        for (int i = 0; i < code.length(); i++) {
            Player.press(code.charAt(i));
        }
        assertEquals(10000, Config.gold);
        assertEquals(10000, Game.instance.player.hp);
        assertEquals(10000, Config.curMana);
        // Back from the level's help goes to state 25, not the title's 0.
        Player.step(Player.SOFT_RIGHT, Player.state(25));
    }

    @Test
    public void d_j30_quittingTheRunShowsItsScoreInTheSavedHighScoreTable() throws Exception {
        // The run earns points: the stage's drop is picked up.
        Player.systemMenu(1);
        GameCanvas.instance.keyPressed(Player.RIGHT);
        await(new Player.Condition() {
            public boolean holds() {
                return MapObject.pendingScore > 0;
            }
        }, 15000);
        GameCanvas.instance.keyReleased(Player.RIGHT);
        // The pickup's points are still pending here; the saved score counts them with the total.
        long score = MapObject.totalScore + MapObject.pendingScore;
        Player.systemMenu(4);
        // State 42 asks whether to quit; FIRE confirms, and menu state 18 is the high score table
        // shown after it.
        await(Player.state(42), 3000);
        Player.press(Player.FIRE);
        await(new Player.Condition() {
            public boolean holds() {
                return !GameState.inLevel && Player.screen().gameState == 2 && GameState.currentState == 18;
            }
        }, 10000);
        RecordStore all = RecordStore.openRecordStore("all", false);
        // Record 2 of "all" is the table of untimed runs, highest first.
        assertEquals(score, new DataInputStream(new ByteArrayInputStream(all.getRecord(2))).readLong());
        all.closeRecordStore();
        Player.step(Player.SOFT_RIGHT, Player.state(0));
    }

    @Test
    public void e_j27_optionsRaiseSoundEffectsAndLowerMusicInStepsOfTwenty() {
        toEntry(2);
        Player.press(Player.FIRE);
        await(Player.state(20), 3000);
        assertEquals(0, GameState.settingIndex);
        // Effects start at 0 and one RIGHT gives 20; music starts at 100 and one LEFT gives 80.
        Player.step(Player.RIGHT, new Player.Condition() {
            public boolean holds() {
                return SoundTrack.sfxVolume == 20;
            }
        });
        Player.step(Player.DOWN, new Player.Condition() {
            public boolean holds() {
                return GameState.settingIndex == 1;
            }
        });
        Player.step(Player.LEFT, music(80));
        // Lowering the music row left the effects row as it was.
        assertEquals(20, SoundTrack.sfxVolume);
        Player.step(Player.SOFT_RIGHT, Player.state(0));
    }

    /**
     * The options reopen on row 1, where e_ left the cursor. Off and on again gives 100, not the
     * 80 set before.
     */
    @Test
    public void f_j27_okSwitchesARowsSoundOffAndBackOnAtFullVolumeWhichIsTheCap() {
        toEntry(2);
        Player.press(Player.FIRE);
        await(Player.state(20), 3000);
        assertEquals(1, GameState.settingIndex);
        Player.press(Player.FIRE);
        await(music(0), 3000);
        Player.press(Player.FIRE);
        await(music(100), 3000);
        Player.press(Player.RIGHT);
        assertEquals(100, SoundTrack.musicVolume);
        Player.step(Player.SOFT_RIGHT, Player.state(0));
    }

    /**
     * Runs after the test above because "ok" sorts before "the"; it reads what leaving those
     * options saved.
     */
    @Test
    public void f_j27_theVibrationSettingTheOptionsSavedIsReadBackOnTheNextStart() {
        // Leaving the options saved the settings, vibration on as it is by default.
        assertEquals(8, ((Byte) get(null, "vibrationBit")).intValue());
        GameState.loadSettings();
        assertEquals(8, ((Byte) get(null, "vibrationBit")).intValue());
    }

    @Test
    public void g_j28_helpTurnsItsPagesAndWrapsAndAboutShowsTheChargingText() throws Exception {
        toEntry(3);
        Player.press(Player.FIRE);
        await(Player.state(11), 3000);
        // Thirty help lines make two pages; the page number wraps both ways.
        assertEquals(2, get(Player.screen(), "pageCount"));
        assertEquals("<<  Help 1/2  >>", rowText());
        // The label, the separator and a page of lines, each on a line of its own.
        assertTrue(drawnLines() > 10);
        // Pages count from 0: RIGHT from the last page wraps to 0, and LEFT from 0 wraps to the
        // last.
        Player.step(Player.RIGHT, page(1));
        Player.step(Player.RIGHT, page(0));
        Player.step(Player.LEFT, page(1));
        Player.step(Player.SOFT_RIGHT, Player.state(0));
        toEntry(4);
        Player.press(Player.FIRE);
        await(Player.state(12), 3000);
        assertEquals("About", rowText());
        // Three runs: the label and separator, as on the help page, then the text.
        assertEquals(3, drawnLines());
        Player.step(Player.SOFT_RIGHT, Player.state(0));
    }

    @Test
    public void h_j29_theNameTypedInTheTextBoxIsShownAndUsedAsThePlayersName() throws Exception {
        // The seventh title button (touch only) opens the sub-menu, whose entry is the name.
        tap(320, 330);
        await(Player.state(1), 3000);
        enterName("Ann");
        assertEquals("Ann", GameState.getPlayerName(false));
        assertEquals("Ann", rowText());
        // Back from the name screen (13) returns to the sub-menu (1).
        Player.step(Player.SOFT_RIGHT, Player.state(1));
    }

    @Test
    public void i_j29_anEmptyNameKeepsTheDefaultName() throws Exception {
        // Starts in the sub-menu, where h_ left the session.
        enterName("");
        assertEquals(GameObject.getText(144), GameState.getPlayerName(false));
        assertEquals(GameObject.getText(144), rowText());
        Player.step(Player.SOFT_RIGHT, Player.state(1));
        // Two backs: the name screen to the sub-menu, then the sub-menu to the title.
        Player.step(Player.SOFT_RIGHT, Player.state(0));
    }

    @Test
    public void j_j32_backOnTheExitQuestionStaysInTheGame() {
        toEntry(5);
        Player.press(Player.FIRE);
        await(Player.state(15), 3000);
        Player.step(Player.SOFT_RIGHT, Player.state(0));
        assertTrue(Main.running);
    }

    @Test
    public void k_j35_aKeyOutsideTheCodeTableClearsTheTypedDigits() throws Exception {
        toEntry(3);
        Player.press(Player.FIRE);
        await(Player.state(11), 3000);
        Player.press('1');
        Player.press('9');
        // keyBuffer is read through toString, so an empty buffer compares as "".
        assertEquals("19", get(null, "keyBuffer").toString());
        Player.press(Player.STAR);
        assertEquals("", get(null, "keyBuffer").toString());
        Player.step(Player.SOFT_RIGHT, Player.state(0));
    }

    @Test
    public void l_j03_aNewGameTellsTheOpeningStoryThenLoadsLevel6_51WithThePlayer() {
        toEntry(0);
        Player.press(Player.FIRE);
        await(new Player.Condition() {
            public boolean holds() {
                return Player.screen().gameState == -3 && Player.screen().storyMode == 1;
            }
        }, 5000);
        await(playing(), 20000);
        assertEquals("6_51", GameState.levelName);
        // Nothing of the run left before (its gold, life and attack from the code typed in it) is kept.
        assertEquals(0, Config.gold);
        assertEquals(1, Config.playerLevel);
        assertEquals(500L, Game.instance.player.life);
        assertEquals(50, Game.instance.player.hp);
    }

    @Test
    public void m_j33_stage6_57sDoorLeadsToTheEndingItsTypedDialogueThenTheTitle() throws Exception {
        // The last stage, after the flying stage: its door names scene "0_00". A key would skip the ending.
        Player.openLevel("6_57");
        GameCanvas.instance.keyPressed(Player.RIGHT);
        await(new Player.Condition() {
            public boolean holds() {
                return "0_00".equals(GameState.levelName);
            }
        }, 20000);
        // Released as soon as the door is reached, before the ending starts.
        GameCanvas.instance.keyReleased(Player.RIGHT);
        await(new Player.Condition() {
            public boolean holds() {
                return !(Player.screen() instanceof Game) && Player.screen().gameState == -3
                        && Player.screen().storyMode == 2;
            }
        }, 10000);
        // Kept because Player.screen() stops returning the ending once it ends.
        final GameState ending = Player.screen();
        await(new Player.Condition() {
            public boolean holds() {
                return ending.storyMode == 3;
            }
        }, 10000);
        // The line's "$01" tag names speaker 0 and is not typed.
        assertEquals("Ending dialogue", get(ending, "typingLine"));
        assertEquals(0, ((byte[]) get(ending, "speakers"))[0]);
        await(new Player.Condition() {
            public boolean holds() {
                return Player.screen() != ending && Player.screen().gameState == 2 && GameState.currentState == 0;
            }
        }, 15000);
        // Story mode 4 is where the ending stands once it hands over to the title.
        assertEquals(4, ending.storyMode);
    }

    @Test
    public void n_j33_eachFadeOfTheIntroMovieStartsFromItsOwnShadeAndRunsThroughItsFrames() throws Exception {
        // The game's own intro played before the logos; its fades share one counter with this one's.
        IntroScene intro = new IntroScene();
        Field alpha = IntroScene.class.getDeclaredField("fadeAlpha");
        alpha.setAccessible(true);
        javax.microedition.lcdui.Graphics g = Image.createImage(640, 360).getGraphics();
        // After a frame the alpha is the next step's: a fade from black starts at 255 and a fade to
        // black at 0, each moving 20 a frame; frame 10 ends the first fade at 55.
        int[] frames = { 0, 10, 65, 70, 105, 248 };
        int[] alphas = { 235, 55, 20, 235, 20, 20 };
        // The index moves on only at a checkpoint frame, so frames 0 to 248 are rendered and the
        // loop stops after 248.
        for (int frame = 0, i = 0; i < frames.length; frame++) {
            intro.render(g, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (frame == frames[i]) {
                assertEquals("frame " + frame, alphas[i++], alpha.getInt(null));
            }
        }
    }

    /**
     * Named with z_ so it runs last: it ends the MIDlet, which no later test could survive.
     */
    @Test
    public void z_j32_visitOnTheExitPromptOpensTheOperatorPageAndEndsTheGame() {
        toEntry(5);
        Player.press(Player.FIRE);
        await(Player.state(15), 3000);
        // FIRE on the exit question opens screen state 3, the prompt with the visit and exit
        // labels.
        Player.press(Player.FIRE);
        await(new Player.Condition() {
            public boolean holds() {
                return Player.screen().gameState == 3;
            }
        }, 3000);
        // The prompt's question on one line, and the visit and exit labels on the bottom line.
        assertEquals(2, drawnLines());
        Player.press(Player.SOFT_LEFT);
        assertFalse(Main.running);
        assertEquals(SmsPurchase.serverUrl, Phone.requested);
        await(new Player.Condition() {
            public boolean holds() {
                // The bridge reports no MIDlet once the game has been destroyed.
                return MIDletBridge.getCurrentMIDlet() == null;
            }
        }, 3000);
    }

    // --- a player's hands and eyes ---

    private static void await(Player.Condition condition, long millis) {
        // Fails the test when the condition does not hold within the given milliseconds.
        assertTrue(Player.await(condition, millis));
    }

    private static void tap(int x, int y) {
        GameCanvas.instance.pointerPressed(x, y);
        // The press is held for 100 ms, and the game gets 200 ms after the release to act on the
        // tap.
        Player.sleep(100);
        GameCanvas.instance.pointerReleased(x, y);
        Player.sleep(200);
    }

    /** Moves the title cursor down to an entry. */
    private static void toEntry(final int entry) {
        while (GameState.menuIndex != entry) {
            final int from = GameState.menuIndex;
            // Each pass waits for the index to change, so one pass is exactly one DOWN.
            Player.step(Player.DOWN, new Player.Condition() {
                public boolean holds() {
                    return GameState.menuIndex != from;
                }
            });
        }
    }

    /** From the sub-menu: the name row, the TextBox, typed text and its OK command. */
    private static void enterName(String name) throws Exception {
        Player.press(Player.FIRE);
        await(Player.state(14), 3000);
        Player.press(Player.FIRE);
        final Display display = Display.getDisplay(Main.midlet);
        await(new Player.Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof TextBox;
            }
        }, 3000);
        TextBox box = (TextBox) display.getCurrent();
        box.setString(name);
        // MIDP offers no public way to list a screen's commands, so the emulator's own getCommands
        // is called by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(box);
        for (int i = 0; i < all.size(); i++) {
            Command command = (Command) all.elementAt(i);
            if (command.getCommandType() == Command.OK) {
                // The game screen is handed the OK command as its listener would be when the user
                // picks OK.
                Player.screen().commandAction(command, box);
            }
        }
        // State 13 is the name screen; the canvas must be current again before the next key
        // reaches the game.
        await(Player.state(13), 3000);
        await(new Player.Condition() {
            public boolean holds() {
                return display.getCurrent() == GameCanvas.instance;
            }
        }, 3000);
    }

    /** A level runs with its player, past its opening transition. */
    private static Player.Condition playing() {
        return new Player.Condition() {
            public boolean holds() {
                return GameState.inLevel && Game.instance != null && Player.screen() == Game.instance
                        && Game.instance.player != null && !Game.transitionActive;
            }
        };
    }

    /** The text of the page's first row: its label, or the name row of the name screen. */
    private static String rowText() {
        // itemTexts belongs to the screen, while firstItem is static.
        return ((String[]) get(Player.screen(), "itemTexts"))[((Number) get(null, "firstItem")).intValue()];
    }

    /** Counts the lines of text and rules on the phone's screen, as two frames in a row show them. */
    private static int drawnLines() {
        // Starting from -1 forces at least two reads; the count is kept only once two reads in a
        // row agree, so a frame caught mid-redraw is not counted.
        int before = -1;
        int lines = litRuns();
        while (lines != before) {
            before = lines;
            lines = litRuns();
        }
        return lines;
    }

    /** Counts the runs of lit rows on the phone's screen, a moment after the last key. */
    private static int litRuns() {
        Player.sleep(200);
        Image image = Phone.screenImage();
        int[] row = new int[640];
        int lines = 0;
        boolean lit = false;
        for (int y = 0; y < 360; y++) {
            image.getRGB(row, 0, 640, 0, y, 640, 1);
            boolean any = false;
            for (int x = 0; x < 640; x++) {
                // The mask drops alpha, so any pixel that is not black counts as lit.
                any |= (row[x] & 0xffffff) != 0;
            }
            // A run counts at its first lit row, so a line of text several rows tall counts once.
            lines += any && !lit ? 1 : 0;
            lit = any;
        }
        return lines;
    }

    private static Player.Condition music(final int volume) {
        return new Player.Condition() {
            public boolean holds() {
                return SoundTrack.musicVolume == volume;
            }
        };
    }

    private static Player.Condition page(final int page) {
        return new Player.Condition() {
            public boolean holds() {
                // The boxed field is compared with equals; null or another type counts as not on
                // that page.
                return Integer.valueOf(page).equals(get(Player.screen(), "currentPage"));
            }
        };
    }

    /** Reads a private field of the game (static when owner is null). */
    private static Object get(Object owner, String name) {
        try {
            // Fields are looked up on GameState only, even for a screen owner, so one declared in
            // a subclass is not found.
            Field field = GameState.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            // A missing or unreadable field fails the test rather than passing silently.
            throw new RuntimeException(e);
        }
    }
}
