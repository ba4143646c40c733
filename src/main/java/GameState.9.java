import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This holds the shared UI state. Most fields are static, so every instance reads and writes the
 * same screen, list and cursor state.
 */
public class GameState implements Runnable, CommandListener {
    private static MapObject backSprite;
    private static MapObject[] layers;
    public static boolean active = false;
    private static SmsPurchase cachedItem;
    public boolean dirty;
    public int selectedIndex;
    public int[] buttonSelected;
    public static ObjectList mainList = new ObjectList();
    public static ObjectList[] equipBanks = new ObjectList[4];
    public static ObjectList[] bankSlots = new ObjectList[4];
    public static ObjectList[] activeLists = null;
    public static int listIndex = 0;
    private Image[] frameImages = new Image[5];
    public static int frameCounter;
    /**
     * This is computed once, when the class initialises, from Main's screen size, so
     * Main.screenWidth must already hold its final value by then. Much of the drawing uses
     * GameCanvas sizes instead.
     */
    public static int centerX = Main.screenWidth >> 1;
    public static final int centerY = Main.screenHeight >> 1;
    public static int effectFrame = 11;
    private static int pendingAction = 0;
    public static int focusIndex;
    public static GameItem pickedItem = null;
    public static boolean actionPending;
    public static byte cellWidth;
    public static int effectId;
    public static MapObject backdrop;
    public static MapObject mapLayer;
    public static MapObject overlaySprite;
    private static MapObject activeSprite;
    private static byte progressStep = 50;
    public static boolean exitRequested = false;
    private static byte[] dataBuffer;
    private static int defensePower;
    public static boolean confirmOpen;
    public static GameCanvas screenManager;
    public static String levelCode;
    public static boolean blink;
    private static boolean paused;
    private static byte menuMode;
    public int screenWidth;
    public int screenHeight;
    public byte contentTop;
    public static boolean autoPlay;
    public static byte lastKey;
    private int lastStatusY;
    public static GameItem selectedItem2;
    private static GameItem combiner;
    private static int countOffsetX;
    private static int countOffsetY;
    private static int priceOffsetX;
    private static int priceOffsetY;
    private static int countX;
    private static int countY;
    public static int cursorX;
    public static int cursorY;
    private static int clipWidth;
    private static int clipHeight;
    private static int levelRow;
    public static boolean canExit;
    private static int blinkTick;
    public static int selectedLevel;
    public static boolean isGameOver;
    public static boolean needsRedraw;
    public static String currentLevelName;
    private static int textLines;
    private static int textScroll;
    public static boolean isEffectPlaying;
    private static int effectTimer;
    private static int effectFrameId;
    private static final String[] labels;
    public static int labelIndex;
    public static int shopCursor;
    public static int bossTimer;

    public static void drawPreviewText(
            Graphics graphics,
            int scrollY,
            int scrollX,
            int i,
            int j,
            boolean interactable
    ) {
        if (canExit && mapLayer != null) {
            graphics.setColor(0xFF0000);
            graphics.setClip(
                    ((GameCanvas.screenWidth - clipWidth) >> 1),
                    55,
                    clipWidth,
                    clipHeight
            );
            // scrollY goes in the x position and scrollX − 30 in the y position of the sprite
            // call, matching the argument order used by the other drawSprite calls.
            MapObject.drawSprite(
                    mapLayer.sprite,
                    graphics,
                    scrollY,
                    scrollX - 30,
                    levelRow,
                    -1,
                    0,
                    false,
                    false
            );
            graphics.setColor(0);
            // blinkTick cycles through 1, 2, 3, 0 and is passed as the circle's size argument, so
            // the circle pulses with a period of four frames.
            if (++blinkTick > 3) {
                blinkTick = 0;
            }
            if (blink) {
                RenderUtil.drawCircle(graphics, i, j - 30, blinkTick);
            }
            // The clip goes back to full screen before the text step, which sets its own clip.
            // Later drawing is then not cut to the preview box.
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (!screenManager.loading && interactable) {
                Graphics g1 = graphics;
                // currentLevelName must be non-null here. The subtitle is filled in only while the
                // name is empty, so a name set elsewhere is kept. A selectedLevel of -1 skips the
                // lookup, which would otherwise index the table out of range.
                if (currentLevelName.equals("")
                        && -1 != selectedLevel) {
                    currentLevelName = TileMap.mapSubtitles[selectedLevel];
                }
                textLines = 0;
                // The text starts at the right edge of the 240-pixel clip (centerX + 120) and
                // enters from the right as textScroll goes negative.
                int textX = centerX + textScroll + 120;
                // This centres one text line in a 30-pixel row. Example: lineHeight 16 gives (30 −
                // 16) / 2 = 7, so textY is centerY + 83.
                int textY = centerY + 90 - (30 - RenderUtil.lineHeight) / 2;
                g1.setColor(0xFF0000);
                g1.setClip(centerX - 120, centerY + 70 - 20, 240, 1157);
                int length = currentLevelName.length();
                int glyphTotalWidth = 0;
                int currentLevelTextColor = 0xFFFFFF;
                // '|' leaves a blank glyph, "(n" switches the colour of the following text
                for (int index = 0; index < length; ++index) {
                    char c = currentLevelName.charAt(index);
                    // A '|' moves the pen one CJK glyph width and draws nothing, so it works as a
                    // fixed-width space.
                    if ('|' == currentLevelName.charAt(index)) {
                        ++textLines;
                        glyphTotalWidth += RenderUtil.cjkCharWidth;
                    } else if ('(' == currentLevelName.charAt(index)) {
                        // A '(' must be followed by one decimal digit. If it is the last
                        // character, substring throws StringIndexOutOfBoundsException, and a
                        // non-digit makes parseInt throw NumberFormatException; either one aborts
                        // the whole frame's drawing.
                        String param1 = currentLevelName.substring(index + 1, index + 2);
                        int param2 = Integer.parseInt(param1);
                        // Digits 0 to 4 pick a palette entry. Any other digit falls back to white,
                        // the same as 0.
                        switch (param2) {
                            case 0:
                                currentLevelTextColor = 0xFFFFFF;
                                break;
                            case 1:
                                currentLevelTextColor = 0xFFB57B;
                                break;
                            case 2:
                                currentLevelTextColor = 0xFF0000;
                                break;
                            case 3:
                                currentLevelTextColor = 0x2FFF00;
                                break;
                            case 4:
                                currentLevelTextColor = 0x99FF33;
                                break;
                            default:
                                currentLevelTextColor = 0xFFFFFF;
                                break;
                        }
                        // With the loop's own ++index, this skips the '(', the digit and the
                        // character after the digit, so a colour tag always takes three
                        // characters. Those characters are drawn nowhere and add no width.
                        index += 2;
                        // textLines counts characters that produce no glyph: one for each '|' and
                        // three for each tag.
                        textLines += 3;
                    } else {
                        RenderUtil.drawOutlinedChar(
                                g1,
                                currentLevelName.charAt(index),
                                textX + glyphTotalWidth,
                                textY,
                                36,
                                0x00FFFFFF,
                                currentLevelTextColor
                        );
                        glyphTotalWidth += RenderUtil.cjkCharWidth;
                    }
                }
                // The full-screen clip is restored here so that the scrolling-text clip does not
                // leak into the rest of the frame.
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                textScroll -= 4;
                // The loop restarts once the text has moved left by length × cjkCharWidth. That
                // length counts tag characters as well, so a tagged name scrolls a little past its
                // visible end before it restarts. Example: 10 characters at width 16 give 160
                // pixels, which is 40 frames at 4 pixels each.
                if (-textScroll >= currentLevelName.length() * RenderUtil.cjkCharWidth) {
                    textScroll = 0;
                }
            }
        }
    }

    /**
     * This starts the item effect for selectedItem2. No effect starts when no item is selected,
     * the current state is finished, debugging is on, or the category is neither 0 nor 1.
     */
    public static void startEffect() {
        if (selectedItem2 == null || Game.currentState.finished
                || Debug.enabled) {
            isEffectPlaying = false;
            return;
        }
        if (0 == selectedItem2.category) {
            effectFrameId = 263;
        } else if (1 == selectedItem2.category) {
            effectFrameId = 271;
        } else {
            isEffectPlaying = false;
            return;
        }

        // activeSprite is created only when the effect_19 animation is found and has not been
        // loaded yet. Otherwise the existing object is reused.
        if (activeSprite == null) {
            int spriteIndex = RenderUtil.indexOfString("effect_19", Sprite.spriteNames);
            if (-1 != spriteIndex
                    && null == Sprite.animations[spriteIndex])
                {
                Sprite.animations[spriteIndex] = Sprite.loadAnimation(Sprite.spriteNames[spriteIndex]);
                activeSprite = new MapObject();
                activeSprite.fixedSprite = true;
                activeSprite.sprite = Sprite.animations[spriteIndex];
            }
        }
        isEffectPlaying = true;
        // The timer restarts at 0 so the progress bar in renderScene fills again from empty.
        effectTimer = 0;
        activeSprite.playAction(
                1,
                activeSprite.frameSet,
                true,
                true
        );
        // frameDone is cleared after playAction, not before, so it is false whatever state
        // playAction leaves it in.
        activeSprite.frameDone = false;
    }

    /**
     * This draws the screen selected by lastKey. A dirty flag skips the whole frame. lastStatusY
     * is set to the y at which the screen's content ends.
     */
    public final void renderScene(Graphics graphics) {
        if (dirty) return;
        int startY = contentTop;
        needsRedraw = false;
        // Screen 15, the exit prompt, draws no rows, so startY stays at contentTop.
        if (15 != lastKey) {
            startY = paintRows(graphics);
        }
        graphics.setColor(-1);
        switch (lastKey) {
            case 0:
            case 24:
            case 36:
            case 37:
            case 39:
            case 40:
                if (autoPlay) {
                    drawScreen(graphics);
                } else {
                    // These chain animations: when animation 1 finishes, action 13 starts, and
                    // when animation 3 finishes, action 4 starts.
                    if (1 == backSprite.getAnimId()
                            && backSprite.frameDone) {
                        backSprite.playAction(13, 0, true, true);
                    }
                    if (3 == backSprite.getAnimId()
                            && backSprite.frameDone) {
                        backSprite.playAction(4, 0, true, true);
                    }
                    backSprite.drawAt(graphics, 0, 0, false, false, false);
                    // The floating layers are drawn only while the backdrop is not playing
                    // animation 1.
                    if (1 != backSprite.getAnimId()) {
                        for (int i = 0; i < layers.length; i++) {
                            // velX and velY hold a screen position, not a speed. A value of 0
                            // counts as unset and is rolled again, so a layer never stays at x or
                            // y 0.
                            if (0 == layers[i].velX) {
                                layers[i].velX = RenderUtil.randomInRange(
                                        0,
                                        GameCanvas.screenWidth
                                );
                            }
                            if (0 == layers[i].velY) {
                                layers[i].velY = RenderUtil.randomInRange(
                                        0,
                                        GameCanvas.screenHeight
                                );
                            }
                            layers[i].drawAt(
                                    graphics,
                                    layers[i].velX,
                                    layers[i].velY,
                                    false,
                                    false,
                                    false
                            );
                            // A random draw equal to 4 ends the layer early, so layers jump to new
                            // positions at random as well as when their own animation ends.
                            if (4
                                    == RenderUtil.randomInRange(0, 50)) {
                                layers[i].frameDone = true;
                            }
                            if (layers[i].frameDone) {
                                layers[i].velX = RenderUtil.randomInRange(
                                        0,
                                        GameCanvas.screenWidth
                                );
                                layers[i].velY = RenderUtil.randomInRange(
                                        0,
                                        GameCanvas.screenHeight
                                );
                            }
                        }
                    }
                }
                break;
            case 2:
                // Anchor 17 is HCENTER | TOP in MIDP Graphics, so the code is centred horizontally
                // with its top at mid-screen.
                graphics.drawString(
                        levelCode,
                        GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1,
                        17
                );
                break;
            case 3:
            case 4:
            case 27:
            case 28:
            case 29:
            case 31:
            case 38:
                MapObject.drawSprite(
                        backdrop.sprite,
                        graphics,
                        GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1,
                        effectFrame,
                        -1,
                        0,
                        false,
                        false
                );
                drawItemSlots(bankSlots, graphics);
                drawTopBar(graphics);
                // On these screens the status y is fixed at 245, whatever paintRows returned.
                startY = 245;
                new StringBuffer().append("").append(Config.gold).toString();
                Sprite.drawText(
                        graphics,
                        backdrop.sprite,
                        70,
                        "" + Config.gold,
                        centerX + countX,
                        centerY + countY,
                        1,
                        5
                );
                if (actionPending) {
                    backdrop.drawAt(
                            graphics,
                            GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight >> 1,
                            false,
                            false,
                            false
                    );
                    if (selectedItem2 != null
                            && lastKey == 3) {
                        // Integer division truncates. Example: hpBonus 15 and usesLeft 3 give 22.
                        // This count is drawn only on screen 3, not on the other screens in this
                        // group.
                        String countStr = "" + (selectedItem2.hpBonus
                                * selectedItem2.usesLeft / 2);
                        Sprite.drawText(
                                graphics,
                                backdrop.sprite,
                                70,
                                countStr,
                                (GameCanvas.screenWidth >> 1)
                                        + countOffsetX,
                                (GameCanvas.screenHeight >> 1)
                                        + countOffsetY,
                                1,
                                5
                        );
                    }
                }
                // A game-over frame takes the place of the normal overlay. The normal overlay is
                // hidden while the effect plays, because the effect overlay covers the screen.
                if (lastKey == 29 || lastKey == 4) {
                    if (isGameOver) {
                        MapObject.drawSprite(
                                backdrop.sprite,
                                graphics,
                                GameCanvas.screenWidth >> 1,
                                GameCanvas.screenHeight >> 1,
                                181,
                                -1,
                                0,
                                false,
                                false
                        );
                    } else if (!isEffectPlaying) {
                        MapObject.drawSprite(
                                backdrop.sprite,
                                graphics,
                                GameCanvas.screenWidth >> 1,
                                GameCanvas.screenHeight >> 1,
                                effectId,
                                -1,
                                0,
                                false,
                                false
                        );
                        // Item details are drawn only on screen 29 while overlay frame 23 is
                        // shown.
                        if (lastKey == 29
                                && effectId == 23) {
                            drawItemDetail(graphics, bankSlots);
                        }
                    }
                } else if (lastKey == 28) {
                    // The list entry is fetched before the selectedItem2 check, so
                    // activeLists[listIndex] must be set whenever this screen is shown. The break
                    // below leaves the whole screen switch, so nothing else in this case is drawn.
                    GameItem selectedItem = (GameItem) activeLists[listIndex]
                            .get(focusIndex);
                    if (selectedItem2 == null) {
                        break;
                    }
                    switch (cellWidth) {
                        case 2: {
                            int x = centerX + 13;
                            int y = centerY - 44;
                            // The stats are refreshed before gemCost and goldCost are read, so the
                            // numbers shown match the item's current state.
                            selectedItem.refreshStats(false);
                            String gem = "" + selectedItem.gemCost;
                            Sprite.drawText(
                                    graphics,
                                    backdrop.sprite,
                                    70,
                                    gem,
                                    x,
                                    y,
                                    1,
                                    5
                            );
                            x = centerX + 13;
                            // startY doubles as the y of the gold line, so lastStatusY ends at
                            // centerY − 8 on this screen.
                            startY = centerY - 8;
                            String gold = "" + selectedItem.goldCost;
                            Sprite.drawText(
                                    graphics,
                                    backdrop.sprite,
                                    70,
                                    gold,
                                    x,
                                    startY,
                                    1,
                                    5
                            );
                            break;
                        }
                        case 3: {
                            int x = centerX + 13;
                            startY = centerY - 22;
                            if (combiner != null) {
                                // Only the first unfilled socket sets the price, read from column
                                // 22 + socket index in the row for the combiner's level. Category
                                // 0 uses gemCounts and every other category uses altGemCounts.
                                // When every socket is filled, recruitCost keeps whatever value it
                                // already had.
                                for (int i = 0; i < combiner.socketFilled
                                        .length; i++) {
                                    if (!combiner.socketFilled[i]) {
                                        if (0 == combiner.category) {
                                            combiner.recruitCost = GameItem.gemCounts[combiner
                                                    .level][22 + i];
                                        } else {
                                            combiner.recruitCost = GameItem.altGemCounts[combiner
                                                    .level][22 + i];
                                        }
                                        break;
                                    }
                                }
                                String value = "" + combiner.recruitCost;
                                Sprite.drawText(
                                        graphics,
                                        backdrop.sprite,
                                        70,
                                        value,
                                        x,
                                        startY,
                                        1,
                                        5
                                );
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case 5:
            case 6:
            case 30:
            case 41:
                MapObject.drawSprite(
                        backdrop.sprite,
                        graphics,
                        GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1,
                        effectFrame,
                        -1,
                        0,
                        false,
                        false
                );
                drawTopBar(graphics);
                drawItemSlots(equipBanks, graphics);
                if (actionPending && selectedItem2 != null) {
                    backdrop.drawAt(
                            graphics,
                            GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight >> 1,
                            false,
                            false,
                            false
                    );
                    String cost;
                    // Category 3 is priced by uses consumed out of 10 and every other category at
                    // a flat hpBonus. Example: hpBonus 20 with 4 uses left costs 20 × 6 = 120.
                    if (3 == selectedItem2.category) {
                        cost = ""
                                + (selectedItem2.hpBonus
                                        * (10 - selectedItem2.usesLeft));
                    } else {
                        cost = "" + selectedItem2.hpBonus;
                    }
                    Sprite.drawText(
                            graphics,
                            backdrop.sprite,
                            70,
                            cost,
                            (GameCanvas.screenWidth >> 1)
                                    + priceOffsetX + 30,
                            (GameCanvas.screenHeight >> 1)
                                    + priceOffsetY - 15,
                            1,
                            5
                    );
                }
                if (41 == lastKey) {
                    // While the confirm dialog is open, the dialog frame and the item details are
                    // drawn. Otherwise only the cursor is drawn.
                    if (confirmOpen) {
                        MapObject.drawSprite(
                                backdrop.sprite,
                                graphics,
                                GameCanvas.screenWidth >> 1,
                                GameCanvas.screenHeight >> 1,
                                effectId,
                                -1,
                                0,
                                false,
                                false
                        );
                        drawItemDetail(graphics, equipBanks);
                    } else {
                        backdrop.drawAt(
                                graphics,
                                GameCanvas.screenWidth >> 1,
                                GameCanvas.screenHeight >> 1,
                                false,
                                false,
                                false
                        );
                    }
                }
                if (lastKey == 29 || lastKey == 6) {
                    MapObject.drawSprite(
                            backdrop.sprite,
                            graphics,
                            GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight >> 1,
                            effectId,
                            -1,
                            0,
                            false,
                            false
                    );
                }
                break;
            case 11:
                if (autoPlay) {
                    MapObject.drawSprite(
                            backdrop.sprite,
                            graphics,
                            GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight >> 1,
                            23,
                            -1,
                            0,
                            false,
                            false
                    );
                } else {
                    MapObject.drawSprite(
                            backSprite.sprite,
                            graphics,
                            GameCanvas.screenWidth - 10,
                            GameCanvas.screenHeight - 10,
                            72,
                            -1,
                            0,
                            false,
                            false
                    );
                }
                // paintRows runs again after the corner icon, so the rows end up drawn over it.
                startY = paintRows(graphics);
                break;
            case 12:
                if (autoPlay) {
                    MapObject.drawSprite(
                            backdrop.sprite,
                            graphics,
                            GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight >> 1,
                            23,
                            -1,
                            0,
                            false,
                            false
                    );
                } else {
                    MapObject.drawSprite(
                            backSprite.sprite,
                            graphics,
                            GameCanvas.screenWidth - 10,
                            GameCanvas.screenHeight - 10,
                            72,
                            -1,
                            0,
                            false,
                            false
                    );
                }
                startY = paintRows(graphics);
                break;
            case 15:
                RenderUtil.drawOutlinedString(
                        graphics,
                        "是否退出游戏？",
                        centerX,
                        centerY,
                        33,
                        0,
                        0xFFFFFF
                );
                // backSprite is drawn only when it exists, because the exit prompt can appear
                // before it is set up.
                if (backSprite != null) {
                    MapObject.drawSprite(
                            backSprite.sprite,
                            graphics,
                            15,
                            GameCanvas.screenHeight - 10,
                            71,
                            -1,
                            0,
                            false,
                            false
                    );
                    MapObject.drawSprite(
                            backSprite.sprite,
                            graphics,
                            GameCanvas.screenWidth - 10,
                            GameCanvas.screenHeight - 10,
                            72,
                            -1,
                            0,
                            false,
                            false
                    );
                }
                break;
            case 17:
                graphics.setColor(0xCFF00);
                ((Sprite) null).draw(graphics,
                        ((screenWidth >> 1) - ((Sprite) null).width / 2),
                        screenHeight - ((Sprite) null).height - 10);
                break;
            case 20:
            case 34:
                drawSubScreen(graphics);
                if (!autoPlay) {
                    MapObject.drawSprite(
                            backSprite.sprite,
                            graphics,
                            GameCanvas.screenWidth - 10,
                            GameCanvas.screenHeight - 10,
                            72,
                            -1,
                            0,
                            false,
                            false
                    );
                }
                break;
            case 23:
                MapObject.drawSprite(
                        backdrop.sprite,
                        graphics,
                        GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1,
                        effectFrame,
                        -1,
                        0,
                        false,
                        false
                );
                drawItemSlots(bankSlots, graphics);
                drawTopBar(graphics);
                break;
            case 25:
                graphics.setColor(0xFF0000);
                // Anchor 33 is HCENTER | BOTTOM. labelIndex must stay within labels.length.
                graphics.drawString(
                        labels[labelIndex],
                        GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1,
                        33
                );
                MapObject.drawSprite(
                        backdrop.sprite,
                        graphics,
                        GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1,
                        176,
                        -1,
                        0,
                        false,
                        false
                );
                // The cursor moves 40 pixels per option, starting 60 above centre. Example:
                // labelIndex 2 puts it 20 below centre.
                backdrop.drawAt(
                        graphics,
                        GameCanvas.screenWidth >> 1,
                        (GameCanvas.screenHeight >> 1)
                                - 60
                                + 40 * labelIndex,
                        false,
                        false,
                        false
                );
                break;
            case 26:
                backdrop.drawAt(
                        graphics,
                        GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1,
                        false,
                        false,
                        false
                );
                break;
            case 32:
                if (autoPlay) {}
                break;
            case 33:
                graphics.drawString(
                        "请选择您需要的武器",
                        screenWidth >> 1,
                        (screenHeight >> 1) - 30,
                        17
                );
                {
                for (int i = 0; i < 5; i++) {
                    // Shift binds more loosely than minus, so x is (screenWidth − 5w) / 2 + i·w,
                    // which centres a strip of five images. Example: width 240 and w 40 place them
                    // at 20, 60, 100, 140 and 180. All five entries must be loaded and of equal
                    // width for the strip to line up.
                    graphics.drawImage(
                            frameImages[i],
                            (screenWidth - (5 * frameImages[i].getWidth()) >> 1)
                                    + (i * frameImages[i].getWidth()),
                            screenHeight >> 1,
                            0
                    );
                }
                }
                break;
            case 42:
                backdrop.drawAt(
                        graphics,
                        GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1,
                        false,
                        false,
                        false
                );
                break;
            case 43:
                graphics.setColor(0xFF0000);
                MapObject.drawSprite(
                        backdrop.sprite,
                        graphics,
                        GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1,
                        184,
                        -1,
                        0,
                        false,
                        false
                );
                // The x terms cancel out, so the cursor is horizontally centred. It moves 45
                // pixels per shopCursor step from 10 above centre. Example: shopCursor 1 puts it
                // 35 below centre.
                backdrop.drawAt(
                        graphics,
                        (GameCanvas.screenWidth >> 1) - 35 + 35,
                        (GameCanvas.screenHeight >> 1) - 60 + 50
                                + 45 * shopCursor,
                        false,
                        false,
                        false
                );
                break;
            case 44:
                drawShop(graphics);
                break;
            case 45:
                drawPurchasePanel(graphics);
                break;
            case 46: {
                Graphics g = graphics;
                int y = centerY - 50;
                if (backdrop != null) {
                    MapObject.drawSprite(
                            backdrop.sprite,
                            g,
                            centerX,
                            centerY,
                            182,
                            0,
                            0,
                            false,
                            false
                    );
                    MapObject.drawPart(
                            g,
                            backdrop.sprite,
                            590,
                            0,
                            centerX - 80,
                            centerY + 60,
                            false,
                            false
                    );
                    MapObject.drawPart(
                            g,
                            backdrop.sprite,
                            595,
                            0,
                            centerX + 70,
                            centerY + 60,
                            false,
                            false
                    );
                }
                RenderUtil.drawOutlinedString(
                        g,
                        "满级神器大礼包",
                        centerX,
                        y,
                        33,
                        0,
                        SmsPurchase.textColors[1]
                );

                // Each group of text gets 5 extra pixels of spacing. bossTimer picks a name from
                // each of two runs of item names, at 20 + bossTimer and 25 + bossTimer, so 25 +
                // bossTimer must stay inside allItemNames.
                y += RenderUtil.lineHeight + 5;
                RenderUtil.drawOutlinedString(
                        g,
                        GameItem.allItemNames[20 + bossTimer],
                        centerX,
                        y,
                        33,
                        0,
                        SmsPurchase.textColors[5]
                );

                y += RenderUtil.lineHeight;
                RenderUtil.drawOutlinedString(
                        g,
                        GameItem.allItemNames[25 + bossTimer],
                        centerX,
                        y,
                        33,
                        0,
                        SmsPurchase.textColors[5]
                );

                y += RenderUtil.lineHeight + 5;
                RenderUtil.drawOutlinedString(
                        g,
                        "极品史诗级魂石5颗",
                        centerX,
                        y,
                        33,
                        0,
                        SmsPurchase.textColors[3]
                );

                y += RenderUtil.lineHeight;
                // Two line heights leave a blank line before the confirm prompt.
                y += RenderUtil.lineHeight;
                RenderUtil.drawOutlinedString(
                        g,
                        "确定购买？",
                        centerX,
                        y,
                        33,
                        0,
                        SmsPurchase.textColors[1]
                );
                break;
            }
            case 47:
                if (backdrop != null) {
                    MapObject.drawSprite(
                            backdrop.sprite,
                            graphics,
                            centerX,
                            centerY,
                            102,
                            0,
                            0,
                            false,
                            false
                    );
                }
                break;
            case 48:
                drawPurchasePanel(graphics);
                break;
            case 49:
                MapObject.drawSprite(
                        backdrop.sprite,
                        graphics,
                        centerX,
                        centerY,
                        182,
                        0,
                        0,
                        false,
                        false
                );
                RenderUtil.drawOutlinedString(
                        graphics,
                        "存档已存在",
                        centerX,
                        centerY - RenderUtil.lineHeight,
                        33,
                        0,
                        SmsPurchase.textColors[1]
                );
                RenderUtil.drawOutlinedString(
                        graphics,
                        "是否覆盖???",
                        centerX,
                        centerY,
                        33,
                        0,
                        SmsPurchase.textColors[1]
                );
                RenderUtil.drawOutlinedString(
                        graphics,
                        "覆盖",
                        centerX - 65,
                        centerY + 70,
                        33,
                        0,
                        SmsPurchase.textColors[1]
                );
                RenderUtil.drawOutlinedString(
                        graphics,
                        "返回",
                        centerX + 67,
                        centerY + 70,
                        33,
                        0,
                        SmsPurchase.textColors[1]
                );
                break;
            case 50:
                MapObject.drawSprite(
                        backdrop.sprite,
                        graphics,
                        centerX,
                        centerY,
                        182,
                        0,
                        0,
                        false,
                        false
                );
                RenderUtil.drawOutlinedString(
                        graphics,
                        "商城未开启！",
                        centerX,
                        centerY,
                        33,
                        0,
                        SmsPurchase.textColors[1]
                );
                RenderUtil.drawOutlinedString(
                        graphics,
                        "确定",
                        centerX - 70,
                        centerY + 70,
                        33,
                        0,
                        SmsPurchase.textColors[1]
                );
                RenderUtil.drawOutlinedString(
                        graphics,
                        "返回",
                        centerX + 70,
                        centerY + 70,
                        33,
                        0,
                        SmsPurchase.textColors[1]
                );
                break;
            case 52: {
                MapObject.drawSprite(
                        backdrop.sprite,
                        graphics,
                        centerX,
                        centerY,
                        182,
                        0,
                        0,
                        false,
                        false
                );
                String content1 = "";
                String content2 = "";
                // defensePower picks one of three messages. Any other value draws two empty lines.
                if (defensePower == 1) {
                    content1 = "您已购买了神器";
                    content2 = "无需再次购买";
                } else if (defensePower == 2) {
                    content1 = "100级为满级";
                    // Example: at Config.level 85 this shows 15 levels left.
                    content2 = "您能再升" + (100 - Config.level) + "级";
                } else if (defensePower == 3) {
                    content1 = "您等级已满";
                    content2 = "无法再购买等级";
                }
                RenderUtil.drawOutlinedString(
                        graphics,
                        content1,
                        centerX,
                        centerY,
                        33,
                        0,
                        SmsPurchase.textColors[1]
                );
                RenderUtil.drawOutlinedString(
                        graphics,
                        content2,
                        centerX,
                        centerY + RenderUtil.lineHeight,
                        33,
                        0,
                        SmsPurchase.textColors[1]
                );
                RenderUtil.drawOutlinedString(
                        graphics,
                        "确定",
                        centerX - 70,
                        centerY + 70,
                        33,
                        0,
                        SmsPurchase.textColors[1]
                );
                RenderUtil.drawOutlinedString(
                        graphics,
                        "返回",
                        centerX + 70,
                        centerY + 70,
                        33,
                        0,
                        SmsPurchase.textColors[1]
                );
                break;
            }
            default:
                break;
        }
        lastStatusY = startY;
        Debug.drawDebug(graphics);
        Graphics g = graphics;
        // The effect overlay is drawn after the screen switch and the debug output, so it covers
        // every screen.
        if (isEffectPlaying) {
            MapObject.drawSprite(
                    backdrop.sprite,
                    g,
                    GameCanvas.screenWidth >> 1,
                    GameCanvas.screenHeight >> 1,
                    179,
                    -1,
                    0,
                    false,
                    false
            );
            if (Game.currentState != null
                    && null != Game.currentState.focusObject)
            {
                // effectFrameId picks a frame from the focus object's sprite, set by startEffect
                // according to the item category.
                MapObject.drawSprite(
                        Game.currentState.focusObject.sprite,
                        g,
                        GameCanvas.screenWidth >> 1,
                        (GameCanvas.screenHeight >> 1) + 20,
                        effectFrameId,
                        -1,
                        0,
                        false,
                        false
                );
            }
            // The bar is shown while effectTimer is at most 100. After that the effect sprite
            // replaces it. startEffect resets the timer to 0.
            if (effectTimer <= 100) {
                int y = GameCanvas.screenHeight - 120;
                // Minus binds tighter than shift, so w is (width − 100) / 2. Example: width 240
                // gives a 70-pixel bar starting at x = 85.
                int w = GameCanvas.screenWidth - 100 >> 1;
                RenderUtil.drawProgressBar(
                        g,
                        (GameCanvas.screenWidth - w) >> 1,
                        y,
                        w,
                        5,
                        0x00FFFFFF,
                        0xFF0000,
                        effectTimer
                );
            } else {
                // The sprite is created lazily here too. On the frame that creates it nothing is
                // drawn; drawing starts the next frame.
                if (activeSprite == null) {
                    int spriteIndex = RenderUtil.indexOfString("effect_19", Sprite.spriteNames);
                    if (-1 != spriteIndex
                            && null == Sprite.animations[spriteIndex])
                    {
                        Sprite.animations[spriteIndex] = Sprite.loadAnimation(Sprite.spriteNames[spriteIndex]);
                        activeSprite = new MapObject();
                        activeSprite.fixedSprite = true;
                        activeSprite.sprite = Sprite.animations[spriteIndex];
                        activeSprite.playAction(
                                1,
                                activeSprite.frameSet,
                                true,
                                true
                        );
                    }
                } else {
                    activeSprite.drawAt(
                            g,
                            GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight >> 1,
                            false,
                            false,
                            false
                    );
                }
            }
        }
    }
}
