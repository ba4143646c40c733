import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public class GameState implements Runnable, CommandListener {

    private static MapObject[] mapObjects;

    private static Scene scene;

    public boolean busy;

    public static boolean made = false;

    public int originX;
    public int originY;

    private static boolean dirty2;

    private Image[] frameImages = new Image[5];
    private static int lineOffset = 0;

    public static GameItem getTitle = null;

    private int attackPower;

    public static MapObject backdrop;
    private static MapObject activeSprite;

    private static boolean finished2;

    public static boolean autoPlay;

    public static byte lastKey;

    public static int cursorRow;
    private int barValue;
    private int barTarget;

    private boolean endCanvas  = false;

    public static GameItem selectedItem2;

    private static boolean finished;

    // Screen offsets of the stat read-outs, relative to the screen centre
    private static int countX;
    private static int countY;

    private static int dmgX;
    private static int dmgY;

    private static int defX;
    private static int defY;

    private static int hpX;
    private static int hpY;

    private static int mpX;
    private static int mpY;
    private static int luckX;
    private static int luckY;

    private static int lastCode;

    private static boolean sentMilestone;

    private static final int[] keyCodes;
    private static final String[] cheatCodes;

    // Digits typed so far, matched against cheatCodes
    private static StringBuffer keyBuffer;

    public static boolean exitRequested = false;

    private static int[] titleIds;
    private static int[] descriptionIds;

    private TextSprite[] textSprites;

    public final void update() {
        // lastKey picks which screen's input handling runs. On screen 11, each new nonzero key
        // state adds one character to keyBuffer, so holding a key down adds it only once.
        if (11 == lastKey) {
            int keys = GameCanvas.keyState;
            if (keys != 0 && lastCode != keys) {
                lastCode = keys;
                int idx = -1;
                for (int j = 0; j < keyCodes.length; j++) {
                    if (keys == keyCodes[j]) {
                        idx = j;
                        break;
                    }
                }
                if (idx != -1) {
                    // The index is appended as a character: index 3 appends '3'. Indexes above 9
                    // give non-digit characters.
                    keyBuffer.append((char) (idx + 48));
                    String text = keyBuffer.toString();
                    for (int j = 0; j < cheatCodes.length; j++) {
                        if (text.length() == cheatCodes[j].length() && text.equals(cheatCodes[j])) {
                            if (j == 0) {
                                // sentMilestone is static, so grant(100) is paid at most once per
                                // run, however often the sequence is typed again.
                                if (Game.activeSession != null && null != Game.activeSession.player && !sentMilestone) {
                                    sentMilestone = true;
                                    Game.activeSession.player.grant(100);
                                }
                            } else if (j == 1 && Game.activeSession != null && null != Game.activeSession.player) {
                                Game.activeSession.player.cash = 10000;
                                Game.activeSession.player.hp = 10000;
                                Game.activeSession.player.mp = 10000;
                            }
                        }
                    }
                } else {
                    // A key that is not in keyCodes clears the buffer, so a sequence must be typed
                    // without any other key in between.
                    System.out.println("Reset 0");
                    keyBuffer = new StringBuffer();
                }
                if (keyBuffer != null) {
                    System.out.println(keyBuffer);
                }
            }
        }
        // Touch selections are merged into keyState only after filtering, so the filter never sees
        // or drops bits 2 and 4.
        GameCanvas.keyState = Debug.filterKeys(GameCanvas.keyState);
        if (TouchRegion.selectedIndex != 0) {
            // Touch region 1 acts as bit 2 and any other nonzero region as bit 4. The index is
            // reset so a single tap acts once.
            if (1 == TouchRegion.selectedIndex) {
                GameCanvas.keyState |= 2;
            } else {
                GameCanvas.keyState |= 4;
            }
            TouchRegion.selectedIndex = 0;
        }
        if (lastKey == -1) {
            openMenu((byte) 0, false);
        }
        if (lastKey == 2) {
            // Cooldowns fall by 6 per update. A value can dip below zero for one update before
            // being clamped, for example 10, 4, -2, then 0.
            for (int idx = 0; idx < 5; idx++) {
                if (cooldowns[idx] > 0) {
                    cooldowns[idx] -= 6;
                } else {
                    cooldowns[idx] = 0;
                }
            }
        }
        if (lastKey == 18) {
            shakeTimer -= 4;
        }
        int keys = GameCanvas.keyState;
        if (lastKey == 2 && keys != 0) {
            int idx = -1;
            // There is no break here, so if several keyCodes entries equal keys, the last matching
            // index wins.
            for (int j = 0; j < keyCodes.length; j++) {
                if (keys == keyCodes[j]) {
                    idx = j;
                }
            }
            if (idx != -1) {
                if (keys == 32) {
                    keys = 0;
                }
                System.out.println(new StringBuffer().append("Got a ").append(idx).toString());
                keyBuffer.append((char) (idx + 48));
                // keyState is cleared so the digit does not also move the menu further down this
                // update.
                GameCanvas.keyState = 0;
                int j = 0;
                String text;
                // levelCode is built as first digit, then "_", then digits two and three. For
                // example "1" gives "1_", and "123" gives "1_23".
                if ((text = keyBuffer.toString()).length() == 1) {
                    levelCode = new StringBuffer().append(text).append("_").toString();
                } else if (text.length() == 3) {
                    levelCode = new StringBuffer().append(levelCode).append(text.substring(1)).toString();
                }
                System.out.println(new StringBuffer().append("level is ").append(levelCode).toString());
                for (int k = 0; k < cheatCodes.length; k++) {
                    // The buffer survives while it is no longer than at least one cheatCodes
                    // entry. A buffer longer than every entry is reset.
                    if (text.length() <= cheatCodes[k].length()) {
                        j = 1;
                        if (text.equals(cheatCodes[k])) {
                            if (k == 0) {
                                levelCode = "test";
                            } else if (k == 1) {
                                bossMode = true;
                                confirmed = true;
                                setDebug(true);
                            } else if (k != 2 && k == 3) {
                                exitRequested = true;
                            }
                        }
                    }
                }
                if (j == 0) {
                    System.out.println("Reset 1");
                    keyBuffer = new StringBuffer();
                }
            } else {
                System.out.println("Reset 0");
                keyBuffer = new StringBuffer();
            }
        }
        if (lastKey == 35) {
            int idx = 0;
            if ((keys & 64) != 0) {
                idx = 1;
            }
            // With focus, pendingY stays within 0..1. Without focus, menuIndex2 stays within 0..2.
            if (hasFocus) {
                if ((keys & 2) != 0) {
                    if (pendingY != 0) {
                        pendingY--;
                    }
                } else if ((keys & 4) != 0) {
                    if (pendingY <= 0) {
                        pendingY++;
                    }
                    if (pendingY > 1) {
                        pendingY = 1;
                    }
                } else if ((keys & 32) != 0) {
                    GameCanvas.keyState = 0;
                }
            } else if ((keys & 2) != 0) {
                if (menuIndex2 != 0) {
                    menuIndex2--;
                }
            } else if ((keys & 4) != 0) {
                if (menuIndex2 < 2) {
                    menuIndex2++;
                }
                if (menuIndex2 > 2) {
                    menuIndex2 = 2;
                }
            }
            // On rows 0 and 1, bit 8 restores the saved row and drops focus, while bits 16 and 32
            // save the row into pendingZ and take focus. On row 2, bit 32 starts the next screen.
            if (menuIndex2 != 2) {
                if ((keys & 8) != 0) {
                    menuIndex2 = pendingZ;
                    hasFocus = false;
                } else if ((keys & 16) != 0) {
                    pendingY = 0;
                    pendingZ = menuIndex2;
                    hasFocus = true;
                } else if ((keys & 32) != 0) {
                    pendingY = 0;
                    pendingZ = menuIndex2;
                    hasFocus = true;
                }
            } else if ((keys & 32) != 0) {
                idx = 1;
            }
            // Bit 64, or bit 32 on row 2, replaces this screen with a new GameState(1) that keeps
            // fromMenu. The return skips the rest of this update.
            if (idx != 0) {
                GameState next;
                (next = new GameState((byte) 1)).fromMenu = fromMenu;
                screenManager.currentScreen = next;
                screenManager.advanceLoading();
                return;
            }
        }
        // The bar eases towards barTarget by 8 per update. Screen 16 snaps it there at once.
        attackPower = stepTowards(attackPower, barTarget, 8);
        if (lastKey == 16) {
            attackPower = barTarget;
        }
        maxCredits = stepTowards(maxCredits, highlightWidth, 5);
        updateAlphas(false);
        // This finds the row index of the cursorRow-th selectable row (type 1 or 2). Setting j to
        // rowCount ends the loop. For example, rowTypes {0,1,0,2} with cursorRow 1 gives idx 3. If
        // there is no such row, idx ends at rowCount - 1.
        int idx = -1;
        cursorIndex = -1;
        for (int j = 0; j < rowCount; j++) {
            idx++;
            if ((rowTypes[j] == 1 || rowTypes[j] == 2) && ++cursorIndex == cursorRow) {
                j = rowCount;
            }
        }
        // Input is ignored while an effect plays. The order of checks sets priority: select (bit
        // 32 or 64), then horizontal, then vertical, then back (bit 128).
        if (!isEffectPlaying) {
            boolean z = (keys & 8) != 0;
            boolean z1 = (keys & 16) != 0;
            boolean z2 = (keys & 2) != 0;
            boolean z3 = (keys & 4) != 0;
            if ((keys & 96) != 0) {
                selectRow(idx);
            } else if (!z && !z1) {
                if (!z2 && !z3) {
                    if ((keys & 128) != 0) {
                        goBack();
                    } else {
                        switch (lastKey) {
                            case 0:
                                if (!autoPlay) {
                                    state = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    moveVertical(z2, z3);
                }
            } else {
                moveHorizontal(z, z1);
            }
        }
        if (!autoPlay && keys != 0) {
            if (lastKey == 0) {
                onAnyKey();
            }
        }
        if (isEffectPlaying) {
            effectTimer += 3;
            // The effect ends only when activeSprite reports its frames done. The equipped weapon
            // is applied at that point, not when the effect starts.
            if (activeSprite != null && activeSprite.frameDone) {
                isEffectPlaying = false;
                Config.applyWeapon(Config.equippedWeapon);
            }
        }
    }

    private boolean hasFocus;
    private int menuIndex2;
    private int pendingY;
    private int pendingZ;

    /**
     * Both paths open a menu. finished2 is set only when returning to the main menu.
     */
    private void returnOrFinish() {
    	if (returnToMain) {
            openMenu((byte) 0, false);
        } else {
            openMenu((byte) 17, true);
        }

    	if (returnToMain) {
            finished2 = true;
        }
    }

    /**
     * With several pages the label wraps the title with arrows and a 1-based page number. For
     * example, currentPage 1 of 3 gives "<<  Title 2/3  >>".
     */
    private void refreshPageLabel() {
        if (pageCount > 1) {
            itemTexts[confirmCode] = new StringBuffer().append("<<  ").append(pageTitle).append(' ').append(currentPage + 1).append("/").append(pageCount).append("  >>").toString();
        } else {
            itemTexts[confirmCode] = pageTitle;
        }
    }

    public static String getPlayerName(boolean z) {
        String suffix = "";
        if (hasName) {
            return new StringBuffer().append(inputName).append(suffix).toString();
        }
        // Without a typed name, the default name comes from Strings, offset by langIndex so each
        // language has its own entry.
        return new StringBuffer().append(Strings.get(144 + langIndex)).append(suffix).toString();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // An empty entry stores "?" but leaves hasName false, so getPlayerName still returns
            // the default name.
            if ((inputName = inputBox.getString()).length() == 0) {
                inputName = "?";
                hasName = false;
            } else {
                hasName = true;
            }
            openMenu((byte) 13, true);
        } else if (command == null) {
            defaultText = inputBox.getString();
        } else if (command == null) {
            inputCode = inputBox.getString();
        }
        // keyState is cleared so the key that closed the text box does not carry over into the
        // game screen.
        GameCanvas.keyState = 0;
        screenManager.restoreDisplay();
    }

    /**
     * The title and description are chosen by langIndex. The description is rewrapped to textWidth
     * in smallFont.
     */
    private void loadDescription() {
        itemTexts[confirmCode] = Strings.get(titleIds[langIndex]);
        textSprites[itemRow] = null;
        descriptions[menuItemIdD] = Strings.wrap(Strings.get(descriptionIds[langIndex]), textWidth, smallFont);
    }

    // Moves value towards target by at most step, without overshooting
    private static int stepTowards(int value, int target, int step) {
        if (value < target) {
            if ((value += step) > target) {
                value = target;
            }
        } else if (value > target && (value -= step) < target) {
            value = target;
        }
        return value;
    }

    // Fades rows out with their distance from the cursor row
    private void updateAlphas(boolean immediate) {
        for (int i = 0; i < alphaCount; i++) {
            int current = alphas[i];
            int target;
            if (i == cursorRow) {
                target = 255;
            } else {
                // Alpha drops by 50 for each row of distance from the cursor: 1 row gives 205, 2
                // rows give 155, and 6 rows give -45, which is clamped to 0.
                target = 255 - MapObject.abs(i - cursorRow) * 50;
            }
            if (target < 0) {
                target = 0;
            }
            int alpha = stepTowards(current, target, 10);
            // immediate skips the 10-per-update fade and snaps straight to the target.
            if (immediate) {
                alpha = target;
            }
            alphas[i] = alpha;
        }
    }

    private void drawItemStats(Graphics graphics) {
        // Item stats are shown only on screens 5, 3, 27, 38 and 41. The money read-out below is
        // drawn on every screen.
        if (selectedItem2 != null && (5 == lastKey || lastKey == 3 || lastKey == 27 || lastKey == 38 || lastKey == 41)) {
            if (listIndex == 2) {
                int textColor = 16777215;
                int outlineColor = 16777215;
                String text = "";
                switch (selectedItem2.quality) {
                    case 0:
                        text = "\u54c1\u8d28\uff1a\u666e\u901a";
                        outlineColor = 0;
                        textColor = 16777215;
                        break;
                    case 1:
                        text = "\u54c1\u8d28\uff1a\u4f18\u79c0";
                        outlineColor = 16777215;
                        textColor = 39423;
                        break;
                    case 2:
                        text = "\u54c1\u8d28\uff1a\u7a00\u6709";
                        outlineColor = 16777215;
                        textColor = 13382604;
                        break;
                    case 3:
                        text = "\u54c1\u8d28\uff1a\u53f2\u8bd7";
                        outlineColor = 16777215;
                        textColor = 16751666;
                        break;
                    default:
                        break;
                }
                // The quality text is split: the first three characters are drawn plain, and
                // characters 3 to 4 are drawn outlined in the quality colour. Each quality string
                // must therefore be at least 5 characters long.
                String label = text.substring(0, 3);
                graphics.setColor(16777215);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the text's top-left
                // corner. 16777215 is white.
                graphics.drawString(label, centerX - 70, centerY + 60, 20);
                int labelWidth = Painter.stringWidth("\u54c1\u8d28\uff1a");
                Painter.drawOutlined(graphics, text.substring(3, 5), centerX - 70 + labelWidth, centerY + 60, 20, outlineColor, textColor);
                int bonus = selectedItem2.bonusValue;
                switch (selectedItem2.bonusType) {
                    case 0:
                        // Some bonus types are shown through Painter.percent, while types 1, 7 and
                        // 8 are shown as raw numbers.
                        text = new StringBuffer().append("\u5438\u8840\uff1a+").append(Painter.percent(bonus)).toString();
                        break;
                    case 1:
                        text = new StringBuffer().append("\u5438\u9b54\uff1a+").append(bonus).toString();
                        break;
                    case 2:
                        text = new StringBuffer().append("\u6389\u5b9d\u7387\uff1a+").append(Painter.percent(bonus)).toString();
                        break;
                    case 3:
                        text = new StringBuffer().append("\u7ecf\u9a8c\u589e\u52a0\uff1a+").append(Painter.percent(bonus)).toString();
                        break;
                    case 4:
                        text = new StringBuffer().append("\u66b4\u51fb\u7387\uff1a+").append(Painter.percent(bonus)).toString();
                        break;
                    case 5:
                        text = new StringBuffer().append("\u6389\u94b1\u91cf\uff1a+").append(Painter.percent(bonus)).toString();
                        break;
                    case 6:
                        text = new StringBuffer().append("\u6389\u9b42\u7387\uff1a+").append(Painter.percent(bonus)).toString();
                        break;
                    case 7:
                        text = new StringBuffer().append("\u653b\u51fb\uff1a+").append(bonus).toString();
                        break;
                    case 8:
                        text = new StringBuffer().append("\u9632\u5fa1\uff1a+").append(bonus).toString();
                        break;
                    case 9:
                        text = new StringBuffer().append("\u547d\u4e2d\u7387\uff1a+").append(Painter.percent(bonus)).toString();
                        break;
                    case 10:
                        text = new StringBuffer().append("\u95ea\u907f\u7387\uff1a+").append(Painter.percent(bonus)).toString();
                        break;
                    case 11:
                        text = new StringBuffer().append("\u66b4\u51fb\u7387\uff1a+").append(Painter.percent(bonus)).toString();
                        break;
                    case 12:
                        text = new StringBuffer().append("\u8840\u91cf\uff1a+").append(Painter.percent(bonus)).toString();
                        break;
                    case 13:
                        text = new StringBuffer().append("\u84dd\u91cf\uff1a+").append(Painter.percent(bonus)).toString();
                        break;
                    default:
                        break;
                }
                graphics.setColor(16777215);
                // The bonus line sits lineOffset below the quality line.
                graphics.drawString(text, centerX - 70, centerY + 60 + lineOffset, 20);
                Painter.stringWidth("\u54c1\u8d28\uff1a");
            } else if (listIndex != 0 && listIndex != 1) {
                if (listIndex == 3 && selectedItem2 != null) {
                    Painter.drawOutlined(graphics, new StringBuffer().append("\u8840\u91cf:+").append(selectedItem2.healPercent).append("%").toString(),
                            centerX - 70, centerY + 60, 20, 0, 16777215);
                    Painter.drawOutlined(graphics, new StringBuffer().append("\u84dd\u91cf:+").append(0).append("%").toString(),
                            centerX - 70, centerY + lineOffset + 60, 20, 0, 16777215);
                }
            } else if (selectedItem2 != null) {
                // Stats are compared against the equipped weapon. With no weapon equipped they are
                // compared against 0, so every positive stat shows an up arrow.
                if (Config.equippedWeapon != null) {
                    drawStat(graphics, selectedItem2.damage, Config.equippedWeapon.damage, centerX + dmgX, centerY + dmgY, false);
                    drawStat(graphics, selectedItem2.defense, Config.equippedWeapon.defense, centerX + defX, centerY + defY, false);
                    drawStat(graphics, selectedItem2.mp, Config.equippedWeapon.mp, centerX + mpX, centerY + mpY, true);
                    drawStat(graphics, selectedItem2.hp, Config.equippedWeapon.hp, centerX + hpX, centerY + hpY, true);
                    drawStat(graphics, selectedItem2.luck, Config.equippedWeapon.luck, centerX + luckX, centerY + luckY, true);
                } else {
                    drawStat(graphics, selectedItem2.damage, 0, centerX + dmgX, centerY + dmgY, false);
                    drawStat(graphics, selectedItem2.defense, 0, centerX + defX, centerY + defY, false);
                    drawStat(graphics, selectedItem2.mp, 0, centerX + mpX, centerY + mpY, true);
                    drawStat(graphics, selectedItem2.hp, 0, centerX + hpX, centerY + hpY, true);
                    drawStat(graphics, selectedItem2.luck, 0, centerX + luckX, centerY + luckY, true);
                }
            }
        }
        TextSprite.draw(graphics, backdrop.sheet, 70, new StringBuffer().append("").append(Config.money).toString(), centerX + countX, centerY + countY, 1, 5);
    }

    // Draws a stat value with an up or down arrow against the compared value
    private static void drawStat(Graphics graphics, int value, int compared, int x, int y, boolean asPercent) {
        String text;
        if (asPercent) {
            text = Painter.percent(value);
        } else {
            text = new StringBuffer().append("").append(value).toString();
        }
        TextSprite.draw(graphics, backdrop.sheet, 70, text, x, y, 1, 5);
        if (value > compared) {
            MapObject.drawFrame(graphics, backdrop.sheet, 140, 0, x + 45, y, false, false);
            return;
        }
        if (value < compared) {
            MapObject.drawFrame(graphics, backdrop.sheet, 145, 0, x + 45, y, false, false);
        }
    }

    private String[] itemTexts;

    private static byte confirmCode;

    private byte rowCount;
    private int alphaCount;
    private int[] alphas;
    private byte[] rowTypes;

    private String[][] descriptions;

    public static ObjectList[] bankSlots = new ObjectList[4];
    private static byte itemRow;
    private static byte menuItemIdD;

    public static byte state;

    public static String levelCode;

    public static int listIndex = 0;

    public static GameCanvas screenManager;

    private static int cursorIndex;

    private static byte doneFlag;

    public static int langIndex;

    public static final Font smallFont;

	private int maxCredits;
	private int highlightWidth;

	private int pageCount;
    private int currentPage;
    private String pageTitle;

	private int textWidth;

	private int shakeTimer;

    private short[] equippedWeapon;

    private static boolean hasName;

    private static Command okCommand;

    private static TextBox inputBox;

    private static boolean returnToMain;

    private static boolean bossMode = false;
    /**
     * Half the screen size, which the stat offsets are added to.
     */
    public static  int centerX = Main.screenWidth >> 1;
    public static final int centerY = Main.screenHeight >> 1;

    private static String defaultText;

    private static String inputName;

    private static boolean confirmed;

    private static String inputCode;

    public boolean fromMenu;

    private static int effectTimer;

    public static boolean isEffectPlaying;

       private int[] cooldowns;
}
