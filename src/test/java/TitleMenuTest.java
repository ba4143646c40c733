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
        tap(Main.screenWidth / 2 - 84, Main.screenHeight / 2 + 20);
        assertTrue(GameCanvas.autoFire);
        tap(Main.screenWidth / 2 + 62, Main.screenHeight / 2 + 20);
        assertFalse(GameCanvas.autoFire);
        // The buttons also sent 0x40 and 0x80, which no key release takes back; the logos do not read
        // them, and they would stay held into the title.
        GameCanvas.instance.resetInput();
        Player.toTitleMenu();
    }

    @Test
    public void b_j35_theLevelCodeScreenBuildsACodeFromDigitsAndSelectLoadsThatLevel() {
        // No menu row opens the developer screen: it is set as the menu host sets its states.
        Player.screen().setScreen((byte) 2, false);
        await(Player.state(2), 3000);
        Player.press('1');
        Player.press('0');
        Player.press('1');
        assertEquals("1_01", GameState.levelCode);
        Player.press(Player.SOFT_LEFT);
        await(playing(), 20000);
        assertEquals("1_01", GameState.levelName);
    }

    @Test
    public void c_j35_theNineDigitCodeOnTheHelpPageOfALevelFillsGoldLifeAndMana() {
        openSystemMenu();
        while (GameState.labelIndex != 3) {
            step(Player.DOWN, labelMoved());
        }
        Player.press(Player.FIRE);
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
        step(Player.SOFT_RIGHT, Player.state(25));
    }

    @Test
    public void d_j30_quittingTheRunShowsItsScoreInTheSavedHighScoreTable() throws Exception {
        openSystemMenu();
        while (GameState.labelIndex != 4) {
            step(Player.DOWN, labelMoved());
        }
        // The points this run earned.
        MapObject.pendingScore = 1234;
        Player.press(Player.FIRE);
        await(Player.state(42), 3000);
        Player.press(Player.FIRE);
        await(new Player.Condition() {
            public boolean holds() {
                return !GameState.inLevel && Player.screen().gameState == 2 && GameState.lastKey == 18;
            }
        }, 10000);
        RecordStore all = RecordStore.openRecordStore("all", false);
        // Record 2 of "all" is the table of untimed runs, highest first.
        assertEquals(1234, new DataInputStream(new ByteArrayInputStream(all.getRecord(2))).readLong());
        all.closeRecordStore();
        step(Player.SOFT_RIGHT, Player.state(0));
    }

    @Test
    public void e_j27_optionsRaiseSoundEffectsAndLowerMusicInStepsOfTwenty() {
        toEntry(2);
        Player.press(Player.FIRE);
        await(Player.state(20), 3000);
        assertEquals(0, GameState.settingIndex);
        step(Player.RIGHT, new Player.Condition() {
            public boolean holds() {
                return SoundTrack.sfxVolume == 20;
            }
        });
        step(Player.DOWN, new Player.Condition() {
            public boolean holds() {
                return GameState.settingIndex == 1;
            }
        });
        step(Player.LEFT, music(80));
        assertEquals(20, SoundTrack.sfxVolume);
        step(Player.SOFT_RIGHT, Player.state(0));
    }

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
        step(Player.SOFT_RIGHT, Player.state(0));
    }

    @Test
    public void g_j28_helpTurnsItsPagesAndWrapsAndAboutShowsTheChargingText() throws Exception {
        toEntry(3);
        Player.press(Player.FIRE);
        await(Player.state(11), 3000);
        // Thirty help lines make two pages; the page number wraps both ways.
        assertEquals(2, get(Player.screen(), "pageCount"));
        step(Player.RIGHT, page(1));
        step(Player.RIGHT, page(0));
        step(Player.LEFT, page(1));
        step(Player.SOFT_RIGHT, Player.state(0));
        toEntry(4);
        Player.press(Player.FIRE);
        await(Player.state(12), 3000);
        assertEquals("About", get(Player.screen(), "pageTitle"));
        step(Player.SOFT_RIGHT, Player.state(0));
    }

    @Test
    public void h_j29_theNameTypedInTheTextBoxIsShownAndUsedAsThePlayersName() throws Exception {
        // The seventh title button (touch only) opens the sub-menu, whose entry is the name.
        tap(320, 330);
        await(Player.state(1), 3000);
        enterName("Ann");
        assertEquals("Ann", GameState.getPlayerName(false));
        step(Player.SOFT_RIGHT, Player.state(1));
    }

    @Test
    public void i_j29_anEmptyNameKeepsTheDefaultName() throws Exception {
        enterName("");
        assertEquals(GameObject.getText(144), GameState.getPlayerName(false));
        step(Player.SOFT_RIGHT, Player.state(1));
        step(Player.SOFT_RIGHT, Player.state(0));
    }

    @Test
    public void j_j32_backOnTheExitQuestionStaysInTheGame() {
        toEntry(5);
        Player.press(Player.FIRE);
        await(Player.state(15), 3000);
        step(Player.SOFT_RIGHT, Player.state(0));
        assertTrue(Main.running);
    }

    @Test
    public void k_j35_aKeyOutsideTheCodeTableClearsTheTypedDigits() throws Exception {
        toEntry(3);
        Player.press(Player.FIRE);
        await(Player.state(11), 3000);
        Player.press('1');
        Player.press('9');
        assertEquals("19", get(null, "keyBuffer").toString());
        Player.press(Player.STAR);
        assertEquals("", get(null, "keyBuffer").toString());
        step(Player.SOFT_RIGHT, Player.state(0));
    }

    @Test
    public void l_j03_aNewGameTellsTheOpeningStoryThenLoadsLevel6_51WithThePlayer() {
        toEntry(0);
        Player.press(Player.FIRE);
        await(new Player.Condition() {
            public boolean holds() {
                return Player.screen().gameState == -3 && Player.screen().menuMode == 1;
            }
        }, 5000);
        await(playing(), 20000);
        assertEquals("6_51", GameState.levelName);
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
        GameCanvas.instance.keyReleased(Player.RIGHT);
        await(new Player.Condition() {
            public boolean holds() {
                return !(Player.screen() instanceof Game) && Player.screen().gameState == -3
                        && Player.screen().menuMode == 2;
            }
        }, 10000);
        final GameState ending = Player.screen();
        await(new Player.Condition() {
            public boolean holds() {
                return ending.menuMode == 3;
            }
        }, 10000);
        // The line's "$01" tag names speaker 0 and is not typed.
        assertEquals("Ending dialogue", get(ending, "mapText"));
        assertEquals(0, ((byte[]) get(ending, "lines2"))[0]);
        await(new Player.Condition() {
            public boolean holds() {
                return Player.screen() != ending && Player.screen().gameState == 2 && GameState.lastKey == 0;
            }
        }, 15000);
        assertEquals(4, ending.menuMode);
    }

    @Test
    public void z_j32_visitOnTheExitPromptOpensTheOperatorPageAndEndsTheGame() {
        toEntry(5);
        Player.press(Player.FIRE);
        await(Player.state(15), 3000);
        Player.press(Player.FIRE);
        await(new Player.Condition() {
            public boolean holds() {
                return Player.screen().gameState == 3;
            }
        }, 3000);
        Player.press(Player.SOFT_LEFT);
        assertFalse(Main.running);
        assertEquals(SmsPurchase.serverUrl, Phone.requested);
        await(new Player.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() == null;
            }
        }, 3000);
    }

    // --- a player's hands and eyes ---

    private static void await(Player.Condition condition, long millis) {
        assertTrue(Player.await(condition, millis));
    }

    /** Menus repeat a held key every frame: the key is held until its effect shows, then let go. */
    private static void step(int key, Player.Condition effect) {
        GameCanvas.instance.keyPressed(key);
        long end = System.currentTimeMillis() + 3000;
        while (!effect.holds() && System.currentTimeMillis() < end) {
            Player.sleep(2);
        }
        GameCanvas.instance.keyReleased(key);
        assertTrue(effect.holds());
        Player.sleep(100);
    }

    private static void tap(int x, int y) {
        GameCanvas.instance.pointerPressed(x, y);
        Player.sleep(100);
        GameCanvas.instance.pointerReleased(x, y);
        Player.sleep(200);
    }

    /** Moves the title cursor down to an entry. */
    private static void toEntry(final int entry) {
        while (GameState.menuIndex != entry) {
            final int from = GameState.menuIndex;
            step(Player.DOWN, new Player.Condition() {
                public boolean holds() {
                    return GameState.menuIndex != from;
                }
            });
        }
    }

    /** The level's system menu (state 25): no key opens it yet, so the game's own processState does. */
    private static void openSystemMenu() {
        if (GameState.lastKey != 25) {
            Game.instance.processState();
        }
        await(Player.state(25), 3000);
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
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(box);
        for (int i = 0; i < all.size(); i++) {
            Command command = (Command) all.elementAt(i);
            if (command.getCommandType() == Command.OK) {
                Player.screen().commandAction(command, box);
            }
        }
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
                return Integer.valueOf(page).equals(get(Player.screen(), "currentPage"));
            }
        };
    }

    private static Player.Condition labelMoved() {
        final int from = GameState.labelIndex;
        return new Player.Condition() {
            public boolean holds() {
                return GameState.labelIndex != from;
            }
        };
    }

    /** Reads a private field of the game (static when owner is null). */
    private static Object get(Object owner, String name) {
        try {
            Field field = GameState.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
