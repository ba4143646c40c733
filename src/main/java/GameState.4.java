import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameState implements Runnable, CommandListener {
    private static MapObject splashSprite;
    private static MapObject[] sprites;
    public static boolean paused = false;
    private static SmsPurchase purchase;
    public boolean loaded;
    public static boolean pausedState = false;
    public int selectedIndex;
    public int secondaryIndex;
    public int[] bonusIds;
    public static ObjectList equipSlotA = new ObjectList();
    public static ObjectList itemList = new ObjectList();
    public static ObjectList partyList = new ObjectList();
    public static ObjectList[] equipBanks = new ObjectList[4];
    public static ObjectList[] bankSlots = new ObjectList[4];
    public static int currentBank = 0;
    private static int savedBank = 0;
    private static boolean alternateLayout;
    private Image[] weaponImages = new Image[5];
    public static int exitMode;
    public static final int halfScreenHeight = Main.screenHeight >> 1;
    public static int listMode = 11;
    private static int savedListMode = 104;
    private static int savedListScroll = 0;
    public static int selectedSlot;
    private static int savedSlot;
    public static GameItem equippedPrimary = null;
    public static GameItem equippedSecondary = null;
    public static boolean detailShown;
    public static byte subMode;
    private int stepCount;
    private static int blinkSign = -1;
    private int buttonMode;
    public static MapObject menuSprite;
    private static boolean pendingConfirm;
    private static boolean dialogOpen;
    private static byte startLevel = 50;
    public static boolean active = false;
    public static final Font smallFont;
    public static byte rowHeight;
    public static byte lineHeight;
    private static byte highlight;
    private static MapObject heroSprite;
    public static boolean redrawNeeded;
    private boolean bankSaved = false;
    private static boolean overlayVisible;
    public static byte levelIndex;
    private static boolean inputLocked;
    public static GameCanvas screenManager;
    private static byte savedLevel;
    public static String lastLevelName;
    public static byte stageIndex;
    private static byte startStage;
    public static String pendingCode;
    private static String statusText;
    public static boolean blink;
    private static long lastBlinkTime;
    private static byte firstItem;
    private static byte secondItem;
    private static byte thirdItem;
    private static byte fourthItem;
    private static boolean leftSoftKey;
    private static boolean rightSoftKey;
    private static boolean textConfirm;
    private static String textTitle;
    private static String textBody;
    private static byte[] savedCursors;
    private static int[] savedScrolls;
    private static byte[] savedOptionCounts;
    private static int optionCount;
    private static boolean useStatusLabel;
    private static long blinkStartA;
    private static long blinkStartB;
    private static boolean blinkState;
    public static int levelCode;
    public int panelWidth;
    public int panelHeight;
    private short[] frameData;
    public byte contentTop;
    public static boolean inLevel;
    private byte[] rowTypes;
    private String[] itemTexts;
    private String[][] rowLines;
    private Sprite[] itemBitmaps;
    private int[] alphas;
    public static byte lastState;
    private byte rowCount;
    private int visibleRows;
    private int focusRow;
    private int selectableCount;
    public static int cursorRow;
    public static int baseRow;
    private int scrollY;
    private boolean scrollingUp;
    private int rowsPerPage;
    private int pageCount;
    private int currentPage;
    private String pageTitle;
    private boolean paged;
    private int textWidth;
    private byte[] lineOffsets;
    public static GameItem selectedItem;
    private static GameItem savedItem;
    public static boolean canExit;
    public static boolean waitingForInput;
    private static int frameCounter;
    public static int listScroll;
    public static int effectStep;
    public static SmsPurchase defaultPurchase;
    public static SmsPurchase activePurchase;
    public static int panelStep;
    public static byte pendingAction;
    private int[] slotPositions;
    public static int animFrame;

    /**
     * Builds the row layout for a menu state, saves the cursor of the state being left and, when
     * restore is true, brings back the saved cursor of the new state.
     */
    public final void enterState(byte state, boolean restore) {
        textWidth = panelWidth - 40;
        // Lines of text that fit between the top and bottom margins after two option rows are
        // taken off.
        rowsPerPage = (panelHeight - 2 * contentTop - 2 * (rowHeight + 4)) / lineHeight;
        if (Game.instance == this) {
            rowsPerPage = rowsPerPage;
        }
        scrollingUp = false;
        paged = false;
        // remember the cursor of the state being left
        if (!restore && GameState.lastState != -1) {
            // Two bytes are kept per state: index state*2 holds cursorRow and state*2+1 holds
            // baseRow. Both are cast to byte, so values above 127 come back negative on restore.
            savedCursors[GameState.lastState << 1] = (byte) cursorRow;
            savedCursors[(GameState.lastState << 1) + 1] = (byte) baseRow;
            savedScrolls[GameState.lastState] = scrollY;
            savedOptionCounts[GameState.lastState] = (byte) optionCount;
        }
        setSoftKeys(false, false);
        // The row tables hold 20 rows. Every add* call pre-increments rowCount from -1, so a state
        // that adds more than 20 rows throws ArrayIndexOutOfBoundsException.
        rowTypes = new byte[20];
        itemTexts = new String[20];
        itemBitmaps = new Sprite[20];
        alphas = new int[20];
        rowLines = new String[20][];
        rowCount = -1;
        selectableCount = 0;
        optionCount = 0;
        highlight = -1;
        switch (state) {
            case 0:
                GameCanvas.setMode(2);
                highlight = 0;
                if (inLevel) {
                    int spriteIndex = Utils.indexOf("mc", Sprite.names);
                    if (Sprite.cache[spriteIndex] == null) {
                        Sprite.cache[spriteIndex] = Sprite.load(Sprite.names[spriteIndex]);
                    }
                    if (spriteIndex != -1 && heroSprite == null) {
                        (heroSprite = new MapObject()).visible = true;
                        heroSprite.sprite = Sprite.cache[spriteIndex];
                    }
                    GameCanvas.setMode(2);
                    if (Game.instance != null && null != Game.instance.player) {
                        if (Game.instance.player.role == 0) {
                            heroSprite.setAnimation(1, 5, true, true);
                        } else if (Game.instance.player.role == 1) {
                            heroSprite.setAnimation(26, 5, true, true);
                        }
                    }
                    baseRow = 11;
                    optionCount = 4;
                    buttonMode = 4;
                    selectableCount = 4;
                    firstItem = 0;
                    secondItem = 2;
                    thirdItem = 3;
                    fourthItem = 1;
                    setSoftKeys(true, true);
                    break;
                }
                buttonMode = 1;
                firstItem = 0;
                secondItem = 1;
                thirdItem = 2;
                fourthItem = 3;
                setSoftKeys(false, false);
                break;
            case 1:
                GameCanvas.setMode(0);
                buttonMode = 2;
                firstItem = 0;
                secondItem = 1;
                setSoftKeys(true, true);
                break;
            case 2:
                SmsPurchase.retryCount = 0;
                try {
                    Storage.load();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                GameCanvas.setMode(0);
                Storage.reset();
                for (int i1 = 0; i1 < 5; i1++) {
                    slotPositions[i1] = GameCanvas.menuTop + i1 * 20;
                }
                setSoftKeys(true, true);
                break;
            case 3:
            case 5:
                GameCanvas.setMode(2);
                break;
            case 4:
            case 6:
            case 29:
                GameCanvas.setMode(1);
                detailShown = false;
                break;
            case 11:
                GameCanvas.setMode(3);
                textWidth = 230;
                // Two lines are reserved for the page header and footer. A font height of 16 gives
                // 230 / 16 - 2 = 12 lines per page.
                rowsPerPage = 230 / Utils.fontHeight - 2;
                showText(Sprite.helpText, 56, false);
                refreshPage();
                break;
            case 12:
                GameCanvas.setMode(0);
                showText(SmsPurchase.message, 61, false);
                break;
            case 13:
                {
                    GameCanvas.setMode(0);
                    addLabel(58);
                    addLabel(99);
                    if (useStatusLabel) {
                        firstItem = addOption(statusLabel(false));
                    } else {
                        firstItem = addOption(statusText);
                    }
                    secondItem = addOption(100);
                    setSoftKeys(false, true);
                    break;
                }
            case 14:
                {
                    GameCanvas.setMode(0);
                    addLabel(100);
                    firstItem = addOption("");
                    rowTypes[firstItem] = 2;
                    addSeparator(true);
                    Object image = null;
                    GameState menu = this;
                    rowCount++;
                    menu.rowTypes[menu.rowCount] = 0;
                    menu.itemBitmaps[menu.rowCount] = null;
                    thirdItem = menu.rowCount;
                    fourthItem = addLabel("");
                    layoutInput();
                    setSoftKeys(true, true);
                    break;
                }
            case 15:
                {
                    GameCanvas.setMode(0);
                    if (inLevel) {
                        addLabel(108);
                        break;
                    }
                    // Exit mode 1 saves progress, resets to the start level and stage, and
                    // replaces the active state.
                    if (exitMode == 1) {
                        setSoftKeys(true, true);
                        saveProgress();
                        levelIndex = GameState.startLevel;
                        stageIndex = startStage;
                        MapObject.clearAll();
                        screenManager.activeState = new GameState((byte) 1, (byte) 0);
                        break;
                    }
                    addLabel("\u662f\u5426\u9000\u51fa\uff1f");
                    break;
                }
            case 16:
                {
                    GameCanvas.setMode(0);
                    if (Game.mode != 1) {
                        // Stage indexes run 0..15. After the last stage a fixed label replaces
                        // text 113.
                        if (stageIndex + 1 < 16) {
                            addLabel(113);
                        } else {
                            addLabel("\u606d\u559c\u60a8\u987a\u5229\u901a\u5173");
                        }
                        addSeparator(false);
                        String prefix = new StringBuffer().append(Texts.get(109)).append(' ').toString();
                        long total;
                        String percentText;
                        // An empty total skips the division, so zero objects shows "0.0%" instead
                        // of throwing ArithmeticException.
                        if ((total = MapObject.countObjects(false)) == 0L) {
                            percentText = new StringBuffer().append(prefix).append("0.0%").toString();
                        } else {
                            // percentage in 22.10 fixed point
                            long ratio;
                            // Completion percentage in 22.10 fixed point: (100 * found << 10) /
                            // total. For example, 1 of 3 gives 102400 / 3 = 34133, whose whole
                            // part is 34133 >> 10 = 33.
                            long whole = (ratio = (100L * MapObject.countObjects(true) << 10) / total) >> 10;
                            String text = new StringBuffer().append(prefix).append(whole).append(".").toString();
                            String fraction;
                            // The fraction digits are (100 * remainder) >> 10, in the range 0..99.
                            // For 1 of 3 the remainder is 341, which gives 33 and "33.33%". A
                            // single digit gets a leading '0': 1 of 50 gives whole 2 and fraction
                            // "0", printed as "2.00%".
                            if ((fraction = new StringBuffer().append("").append(100L * (ratio - (whole << 10)) >> 10).toString())
                                    .length() < 2) {
                                text = new StringBuffer().append(text).append('0').toString();
                            }
                            percentText = new StringBuffer().append(text).append(fraction).append('%').toString();
                        }
                        addLabel(percentText);
                        addLabel(new StringBuffer().append(Texts.get(110)).append(' ').append(Game.formatTime(Game.playTime)).toString());
                        addLabel(new StringBuffer().append(Texts.get(111)).append(' ').append(MapObject.kills).toString());
                        // The total shown is escapes plus kills.
                        addLabel(new StringBuffer().append(Texts.get(112)).append(' ').append(MapObject.escapes + MapObject.kills).toString());
                        firstItem = addOption(128);
                        break;
                    }
                    addLabel(123);
                    // Game.result 0 selects text 114 and any other result text 115, wrapped to the
                    // panel width less 20.
                    String[] lines = Texts.wrap(Texts.get(Game.result == 0 ? 114 : 115), panelWidth - 20, smallFont);
                    GameState menu = this;
                    rowCount++;
                    menu.rowTypes[menu.rowCount] = 3;
                    menu.rowLines[menu.rowCount] = lines;
                    byte linesRow = menu.rowCount;
                    firstItem = addOption(128);
                    addSeparator(true);
                    addLabel(new StringBuffer().append(Texts.get(119)).append(' ').append(0).append(' ').append(Texts.get(122))
                            .toString());
                    addLabel(new StringBuffer().append(Texts.get(120)).append(' ').append(0).append(' ').append(Texts.get(122))
                            .toString());
                    break;
                }
            case 17:
                selectableCount = 2;
                setSoftKeys(true, true);
                break;
            case 18:
                dialogOpen = true;
                inputLocked = false;
                // Seven rows are reserved without setting their types. The arrays were just reset,
                // so they are type 0 with null bitmaps: they take no height and are not
                // selectable.
                rowCount += 7;
                if (pendingConfirm) {
                    setSoftKeys(true, true);
                } else {
                    setSoftKeys(true, false);
                }
                // A pending confirmation enables the right soft key for this one entry only.
                pendingConfirm = false;
                break;
            case 19:
                showText(textBody, textTitle, textConfirm);
                break;
            case 20:
            case 34:
                {
                    GameCanvas.setMode(2);
                    int spriteIndex;
                    // The menu sprite is loaded and built only while its sprite is not yet cached.
                    // Later entries reuse the existing menuSprite.
                    if ((spriteIndex = Utils.indexOf(Sprite.defaultNames[0], Sprite.names)) != -1 && Sprite.cache[spriteIndex] == null) {
                        Sprite.cache[spriteIndex] = Sprite.load(Sprite.names[spriteIndex]);
                        Sprite.loadedIds[0] = (byte) spriteIndex;
                        (menuSprite = new MapObject()).visible = true;
                        menuSprite.sprite = Sprite.cache[spriteIndex];
                    }
                    menuSprite.setAnimation(72, 5, true, true);
                    setSoftKeys(true, true);
                    animFrame = 0;
                    Overlay.visible = true;
                    break;
                }
            case 23:
                GameCanvas.setMode(2);
                baseRow = 11;
                optionCount = 4;
                // Keeps listMode within 11..14. When it is out of range, 105 maps to 12 and every
                // other value maps to 11.
                if (listMode < 11 || listMode > 14) {
                    if (listMode != 104 && listMode == 105) {
                        listMode = 12;
                    } else {
                        listMode = 11;
                    }
                }
                listScroll = 0;
                selectedSlot = 0;
                detailShown = false;
                break;
            case 24:
                GameCanvas.setMode(2);
                break;
            case 26:
                GameCanvas.setMode(0);
                cursorRow = 38;
                baseRow = 38;
                optionCount = 2;
                // cursorRow also serves as the animation index of the menu sprite.
                menuSprite.setAnimation(cursorRow, menuSprite.direction, true, true);
                break;
            case 27:
                GameCanvas.setMode(2);
                selectedItem = (GameItem) bankSlots[currentBank].get(selectedSlot);
                // This maps 11 to 104 and 12 to 105, the reverse of the mapping applied on
                // entering state 23.
                listMode = (listMode = listMode == 11 ? 104 : listMode) == 12 ? 105 : listMode;
                break;
            case 28:
                GameCanvas.setMode(0);
                switch (subMode) {
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                        cursorRow = 34;
                        baseRow = 34;
                        break;
                    case 2:
                        GameCanvas.setMode(1);
                        cursorRow = 40;
                        baseRow = 40;
                        break;
                    case 3:
                        cursorRow = 42;
                        baseRow = 42;
                        break;
                    default:
                        break;
                }
                optionCount = 2;
                menuSprite.setAnimation(cursorRow, menuSprite.direction, true, true);
                break;
            case 30:
                GameCanvas.setMode(2);
                alternateLayout = true;
                baseRow = 106;
                optionCount = 4;
                break;
            case 31:
                GameCanvas.setMode(2);
                alternateLayout = false;
                baseRow = 112;
                optionCount = 4;
                break;
            case 32:
                GameCanvas.setMode(0);
                if (!((SmsPurchase) null).purchased) {
                    buttonMode = 2;
                    selectableCount = 2;
                } else {
                    buttonMode = 1;
                    selectableCount = 1;
                }
                firstItem = 0;
                secondItem = 1;
                for (int i1 = 0; i1 < 5; i1++) {
                    try {
                        // This loads /weapon_1.png through /weapon_5.png. A failed load leaves
                        // that entry null and the loop continues.
                        this.weaponImages[i1] = Image.createImage(new StringBuffer().append("/weapon_").append(i1 + 1)
                                .append(".png").toString());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                setSoftKeys(true, true);
                break;
            case 33:
                GameCanvas.setMode(0);
                stepCount = 0;
                setSoftKeys(true, true);
                break;
            case 35:
                GameCanvas.setMode(0);
                setSoftKeys(true, true);
                break;
            case 36:
                baseRow = 32;
                optionCount = 2;
                cursorRow = baseRow;
                menuSprite.setAnimation(baseRow, 5, true, true);
                GameCanvas.setMode(0);
                break;
            case 38:
                GameCanvas.setMode(0);
                // keep the previous bank view so it can be restored later
                if (!this.bankSaved) {
                    savedItem = (GameItem) bankSlots[currentBank].get(selectedSlot);
                    savedBank = currentBank;
                    savedSlot = selectedSlot;
                    savedListMode = listMode;
                    savedListScroll = listScroll;
                    GameCanvas.setMode(2);
                }
                this.bankSaved = true;
                currentBank = 2;
                selectedSlot = 0;
                listScroll = 0;
                listMode = 13;
                detailShown = false;
                selectedItem = (GameItem) bankSlots[currentBank].get(selectedSlot);
                break;
            case 39:
                GameCanvas.setMode(3);
                baseRow = 40;
                optionCount = 2;
                selectableCount = 2;
                cursorRow = 40;
                menuSprite.setAnimation(baseRow, 5, true, true);
                break;
            case 40:
                GameCanvas.setMode(2);
                applyCode(pendingCode);
                // When applyCode leaves canExit false, the rest of the method is skipped. The
                // layout is not rebuilt and lastState still names the previous state.
                if (!canExit) {
                    return;
                }
                break;
            case 41:
                baseRow = 55;
                optionCount = 2;
                cursorRow = baseRow;
                menuSprite.setAnimation(baseRow, 5, true, true);
                GameCanvas.setMode(0);
                break;
            case 44:
                effectStep = 0;
                menuSprite.setAnimation(74, menuSprite.direction, true, true);
                (activePurchase = defaultPurchase).step = 0;
                break;
            case 45:
                panelStep = 0;
                menuSprite.setAnimation(74, 5, true, true);
                break;
            case 46:
                panelStep = 4;
                break;
            default:
                break;
        }
        GameState.lastState = state;
        // rowCount changes here from the index of the last row added to the number of rows. Three
        // rows added (last index 2) give 3.
        rowCount++;
        // focusRow defaults to one past the last row when no selectable row matches cursorRow.
        focusRow = rowCount;
        // space left for selectable rows after fixed rows are laid out
        int freeHeight = panelHeight - 2 * (contentTop + 6);
        for (int row = 0; row < rowCount; row++) {
            if (rowTypes[row] == 0) {
                if (itemBitmaps[row] != null) {
                    freeHeight -= itemBitmaps[row].height + 8;
                }
            } else if (rowTypes[row] == 3) {
                // Paged text rows take no fixed height, because their lines are shown a page at a
                // time.
                if (!paged) {
                    if (rowLines[row] != null) {
                        freeHeight -= rowLines[row].length * lineHeight;
                    } else {
                        freeHeight -= lineHeight;
                    }
                    freeHeight -= 4;
                }
            } else if (rowTypes[row] != 4 && rowTypes[row] != 5) {
                selectableCount++;
                // cursorRow is a 0-based index among selectable rows only. focusRow becomes the
                // table row of the (cursorRow+1)-th selectable row.
                if (cursorRow + 1 == selectableCount) {
                    focusRow = row;
                }
            } else {
                freeHeight -= 12;
            }
        }
        // Integer division drops partial rows. A free height of 200 with rowHeight 16 gives 10
        // visible rows.
        visibleRows = freeHeight / (rowHeight + 4);
        updateScroll(true);
        // scrollY is the pixel offset of the focus row. Bitmap rows add height+4 here but height+8
        // in the budget above, and a text row adds a single line whatever its line count.
        scrollY = contentTop;
        for (int row = 0; row < focusRow; row++) {
            if (rowTypes[row] == 0) {
                if (itemBitmaps[row] != null) {
                    scrollY += itemBitmaps[row].height + 4;
                }
            } else if (rowTypes[row] == 3) {
                scrollY += lineHeight + 4;
            } else {
                scrollY += rowHeight + 4;
            }
        }
        // Restoring replaces the computed cursor, scroll and option count with the values saved
        // when this state was last left.
        if (restore) {
            cursorRow = savedCursors[state << 1];
            baseRow = savedCursors[(state << 1) + 1];
            scrollY = savedScrolls[state];
            optionCount = savedOptionCounts[state];
        }
        // Every row starts at alpha 127 on entering a state.
        for (int i2 = 0; i2 < alphas.length; i2++) {
            alphas[i2] = 127;
        }
        // -1 means no action is pending.
        pendingAction = -1;
        GameCanvas.onStateEnter(GameState.lastState);
    }

    private static void setSoftKeys(boolean left, boolean right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    private void showText(String text, int titleId, boolean confirm) {
        showText(text, Texts.get(titleId), false);
    }

    private void showText(String text, String title, boolean confirm) {
        paged = true;
        String[] lines;
        int pages;
        // Ceiling division. 25 lines at 12 per page gives 2 * 12 = 24 < 25, so 3 pages.
        // rowsPerPage must be positive or this divides by zero.
        if ((pages = (lines = Texts.wrap(text, textWidth, smallFont)).length / rowsPerPage) * rowsPerPage < lines.length) {
            pages++;
        }
        // Several pages need a selectable type 2 row to page through. A single page only needs a
        // plain label.
        if (pages > 1) {
            firstItem = addOption("");
            rowTypes[firstItem] = 2;
        } else {
            firstItem = addLabel("");
        }
        // A confirming text shows only the left soft key; any other text shows only the right one.
        setSoftKeys(confirm, !confirm);
        addSeparator(false);
        String pageHeader = title;
        String[] pageLines = lines;
        GameState menu = this;
        currentPage = 0;
        menu.pageCount = pageLines.length / menu.rowsPerPage;
        if (menu.pageCount * menu.rowsPerPage < pageLines.length) {
            menu.pageCount++;
        }
        menu.rowCount++;
        menu.rowTypes[menu.rowCount] = 3;
        menu.rowLines[menu.rowCount] = pageLines;
        menu.pageTitle = pageHeader;
        // thirdItem keeps the index of the paged text row.
        thirdItem = menu.rowCount;
        refreshPage();
    }

    /**
     * Label rows are type 3 and cannot be selected.
     */
    private byte addLabel(int textId) {
        return addLabel(Texts.get(textId));
    }

    private byte addLabel(String text) {
        rowCount++;
        rowTypes[rowCount] = 3;
        itemTexts[rowCount] = text;
        return rowCount;
    }

    private byte addOption(int textId) {
        return addOption(Texts.get(textId));
    }

    /**
     * Option rows are type 1. Each one increments optionCount.
     */
    private byte addOption(String text) {
        rowCount++;
        rowTypes[rowCount] = 1;
        itemTexts[rowCount] = text;
        optionCount++;
        return rowCount;
    }

    /**
     * Separators are type 5 when wide and type 4 otherwise. Both take 12 pixels in the layout.
     */
    private byte addSeparator(boolean wide) {
        rowCount++;
        rowTypes[rowCount] = wide ? (byte) 5 : (byte) 4;
        return rowCount;
    }

    /**
     * Advances the shared blink timers. It is expected to run once per frame.
     */
    public static void tick() {
        long currentTimeMillis = System.currentTimeMillis();
        // The first tick starts timer B 250 ms ahead, so it runs about 250 ms out of phase with
        // timer A.
        if (blinkStartA == 0L) {
            blinkStartB = currentTimeMillis + 250L;
        }
        if (currentTimeMillis - blinkStartA > 500L) {
            blinkStartA = currentTimeMillis;
            blinkState = !blinkState;
        }
        if (currentTimeMillis - blinkStartB > 500L) {
            blinkStartB = currentTimeMillis;
        }
        // blink toggles every 200 ms and blinkSign alternates between -1 and 1 in step with it.
        if (currentTimeMillis - lastBlinkTime > 200L) {
            lastBlinkTime = currentTimeMillis;
            blink = !blink;
            blinkSign = -blinkSign;
        }
        // frameCounter wraps back to 0 once it passes 10000.
        frameCounter = ++frameCounter > 10000 ? 0 : frameCounter;
    }

    /**
     * Adds or removes every bonus of an item with the same amounts, so adding and then removing
     * one item restores the stats. Nothing changes when player or item is null.
     */
    private static void applyItemStats(Config player, GameItem item, boolean add) {
        if (player != null && item != null) {
            if (add) {
                player.hp += item.hpBonus;
                player.maxHp += item.hpBonus;
                Config.attack += item.attackBonus;
                Config.defense += item.defenseBonus;
                Config.agility += item.agilityBonus;
                Config.luck += item.luckBonus;
                player.critical += item.criticalBonus;
                Config.dodge += item.dodgeBonus;
                Config.accuracy += item.accuracyBonus;
                player.magic += item.magicBonus;
                player.spirit += item.spiritBonus;
                player.armor += item.armorBonus;
                Config.delayPercent += item.delayPercent;
                Config.speedPercent += item.speedPercent;
            } else {
                player.hp -= item.hpBonus;
                player.maxHp -= item.hpBonus;
                Config.attack -= item.attackBonus;
                Config.defense -= item.defenseBonus;
                Config.agility -= item.agilityBonus;
                Config.luck -= item.luckBonus;
                player.critical -= item.criticalBonus;
                Config.dodge -= item.dodgeBonus;
                Config.accuracy -= item.accuracyBonus;
                player.magic -= item.magicBonus;
                player.spirit -= item.spiritBonus;
                player.armor -= item.armorBonus;
                Config.delayPercent -= item.delayPercent;
                Config.speedPercent -= item.speedPercent;
            }
            // percent modifiers are stored in tenths of a percent
            player.moveInterval = (1000 + Config.speedPercent) * player.baseMoveInterval / 1000L;
            Config.attackDelay = (1000 + Config.delayPercent) * Config.baseAttackDelay / 1000;
            return;
        }
    }

    /**
     * A null item only re-applies the currently equipped item. Stats change only when the slot
     * matches the role: role 0 uses slot 0 and role 1 uses slot 1.
     */
    public static void equipItem(GameItem item, boolean equip) {
        if (item == null) {
            Config.refreshEquipment(Config.equippedItem);
            return;
        }
        Config player = Game.instance.player;
        // slotType 1 fills the secondary slot and slotType 0 the primary slot, whatever the role.
        if (equip) {
            if (item.slotType == 1) {
                GameState.equippedSecondary = item;
            } else if (item.slotType == 0) {
                equippedPrimary = item;
            }
            if (Game.instance.player.role == 0 && item.slotType == 0) {
                Config.equippedItem = equippedPrimary;
                applyItemStats(player, item, true);
            } else if (Game.instance.player.role == 1 && item.slotType == 1) {
                Config.equippedItem = GameState.equippedSecondary;
                applyItemStats(player, item, true);
            }
            if (Config.autoEquip) {
                item.equipped = true;
            }
            Config.refreshEquipment(Config.equippedItem);
            return;
        }
        // Unequipping only removes stats. The equipped references and the equipment refresh are
        // left unchanged.
        if (Game.instance.player.role == 0 && item.slotType == 0) {
            applyItemStats(player, item, false);
            return;
        }
        if (Game.instance.player.role == 1 && item.slotType == 1) {
            applyItemStats(player, item, false);
        }
    }

    /**
     * This must be called on a Game instance, since the cast below throws ClassCastException
     * otherwise.
     */
    public final void returnToMenu() {
        if (inLevel) {
            active = false;
            MapObject.release(Game.instance);
            ((Game) this).resetView(false);
            clearState();
            splashSprite.setAnimation(13, splashSprite.direction, true, false);
            resetEffects();
            // Animation 4 is set only when it is not already playing, so a running loop is not
            // restarted.
            if (4 != splashSprite.currentAnimation()) {
                splashSprite.setAnimation(4, splashSprite.direction, true, true);
            }
        }
        enterState((byte) 0, false);
    }
}
