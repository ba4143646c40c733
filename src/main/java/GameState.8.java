import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState
implements Runnable, CommandListener {

    private static MapObject backSprite;
    private static MapObject[] layers;
    public static boolean active = false;
    private static SmsPurchase smsPurchase;
    public boolean dirty;
    public static boolean paused = false;
    public int selectedIndex;
    public int scrollOffset3;
    public int[] bonusIds;
    public static ObjectList equipSlotA = new ObjectList();
    public static ObjectList equipSlotB = new ObjectList();
    public static ObjectList[] equipBanks = new ObjectList[4];
    public static ObjectList[] bankSlots = new ObjectList[4];
    private Image[] frameImages = new Image[5];
    public static int menuIndex3;
    public static int centerX = Main.screenWidth >> 1;
    public static final int centerY = Main.screenHeight >> 1;
    private static int maxMana = 104;
    private static int menuIndex = 0;
    private static int savedItemIndex;
    public static GameItem selectedItem = null;
    public static boolean actionPending;
    public static byte cellWidth;
    public static int effectId;
    private static int curHp = -1;
    private int attackPower;
    public static MapObject backdrop;
    public static MapObject iconSprite;
    public static final Font smallFont;
    private static int defensePower;
    private static MapObject backgroundLayer;
    private static int scrollX;
    private int agilityValue = 0;
    public static byte levelIndex;
    public static byte curExp;
    public static boolean blink;
    private static boolean allowNumeric;
    private static boolean curMana;
    private short[] equippedWeapon;
    private String[][] descriptions;
    public static byte lastKey;
    private int gold;
    private static int levelRowOffset;
    public static int gridOffsetX;
    public static int gridOffsetY;
    private static int infoOffsetY;
    private static int pointsX;
    private static int pointsY;
    private static int levelX;
    private static int levelY;
    private static int countX2;
    private static int countY2;
    private static int countX22;
    private static int countY22;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int targetW;
    public static int targetH;
    public static boolean gridVisible;
    public static int iconIndex;
    public static final int[] cellIndexes;
    private static int[] cardIndexes;
    private int cardX;
    private int cardY;
    private int cardW;
    private int cardH;
    private int hoverIndex;
    private int clickIndex;
    private static int linesPerPage;
    private static boolean compactMode;
    private static int lastIconId;

    /* 绘制物品/武器详情描述 */
    private void drawDescription(Graphics graphics, String desc, String title, int x, int y, GameItem item) {
        // The first character of desc is dropped before splitting, so the caller must pass one
        // leading character ahead of the first colour digit.
        String rawDesc = desc.substring(1, desc.length());
        // Lines split on '~'. Each kept line starts with one colour digit and its text follows
        // from index 1.
        String[] lines = RenderUtil.splitLines(rawDesc, 1000, Font.getDefaultFont(), '~');
                int topPadding = 6;
        y += topPadding;
        // Three rows are kept for the title, the page counter and the separator. With a line
        // height of 20 this gives 230/20 - 3 = 8 lines per page. The value must stay above zero
        // because it divides the line count below.
        linesPerPage = (230 / RenderUtil.lineHeight) - 3;
        int drawRow = 0;
        // hoverIndex is the zero-based page shown, so page 2 starts at line 2 * linesPerPage
        // before blank lines are accounted for.
        int startIdx = hoverIndex * linesPerPage;
        // Only this exact title selects the weapon layout, which reads item. Other titles may pass
        // a null item.
        boolean isWeaponDetail = title.equals("<<武器详情>>");

        // 绘制标题
        graphics.setColor(0xffffff);
        graphics.drawString(title, centerX, y + (0 * RenderUtil.lineHeight), graphics.HCENTER | graphics.BOTTOM);
        drawRow++;
        // clickIndex is recomputed further down, so the total shown here is the one from the
        // previous call.
        graphics.drawString("(" + (hoverIndex + 1) + "/" + clickIndex + ")", centerX, y + RenderUtil.lineHeight, graphics.HCENTER | graphics.BOTTOM);
        drawRow++;
        graphics.drawString("-------------------------", centerX, y + (2 * RenderUtil.lineHeight), graphics.HCENTER | graphics.BOTTOM);
        drawRow++;

        int skipLines = 0;
        int endIdx = startIdx + linesPerPage;
        int totalLines = lines.length;
        if (endIdx > lines.length) {
            endIdx = lines.length;
        }

        // 跳过空行并计算页数
        int i;
        // Lines shorter than two characters hold no text after the colour digit. They are neither
        // drawn nor counted toward pages.
        for (i = 0; i < lines.length; ++i) {
            if (lines[i].length() >= 2) continue;
            --totalLines;
        }

        clickIndex = totalLines / linesPerPage;
        // Ceiling division. For example, 17 text lines at 8 per page give 2 remainder 1, so 3
        // pages.
        clickIndex = totalLines % linesPerPage == 0 ? clickIndex : clickIndex + 1;

        // Widens the window so blank lines never use up a page slot. A blank line before the page
        // start shifts both ends forward. A blank line inside the page extends only the end.
        for (i = 0; i < endIdx && i < lines.length; ++i) {
            if (lines[i].length() >= 2) continue;
            if (i < hoverIndex * linesPerPage + skipLines) {
                ++skipLines;
                ++startIdx;
                ++endIdx;
            }
            if (i < hoverIndex * linesPerPage) continue;
            ++endIdx;
        }

        // Width of a fixed four-character string, used as the label column width for the numbered
        // lines.
        int pw = RenderUtil.measureString("\u56db\u4e2a\u6c49\u5b57");
        int partEnd = -1;
        // 绘制每行内容
        for (i = startIdx; i < endIdx && i < lines.length; ++i) {
            partEnd = -1;
            if (lines[i].length() >= 2) {
                // 解析颜色标记
                int lineColor = Integer.parseInt(lines[i].substring(0, 1));
                int drawColor;
                switch (lineColor) {
                    case 0: {
                        drawColor = 0xffffff;
                        break;
                    }
                    case 1: {
                        drawColor = 0xff0000;
                        break;
                    }
                    case 2: {
                        // The decimal constants here are packed 0xRRGGBB values like the hex ones,
                        // for example 3407667 is 0x33FF33.
                        drawColor = 3407667;
                        break;
                    }
                    case 3: {
                        drawColor = 39423;
                        break;
                    }
                    case 4: {
                        drawColor = 13382604;
                        break;
                    }
                    case 5: {
                        drawColor = 16763904;
                        break;
                    }
                    case 6: {
                        drawColor = 9625088;
                        break;
                    }
                    case 7: {
                        drawColor = 8421504;
                        break;
                    }
                    case 8: {
                        drawColor = 11956769;
                        break;
                    }
                    case 9: {
                        drawColor = 2203078;
                        break;
                    }
                    default: {
                        drawColor = 0xffffff;
                    }
                }

                if (isWeaponDetail) {
                    // 武器详情绘制
                    if (i < 3 && -1 == lines[i].indexOf("\u54c1\u8d28")) {
                        String innerText = lines[i].substring(1, lines[i].length());
                        if (-1 != lines[i].indexOf("\u4eba\u7269\u7b49\u7ea7")) {
                            graphics.drawSubstring(lines[i], 1, lines[i].length() - 1, centerX, y + RenderUtil.lineHeight * drawRow, graphics.HCENTER | graphics.BOTTOM);
                        } else {
                            RenderUtil.drawOutlinedString(graphics, innerText, centerX, y + RenderUtil.lineHeight * drawRow, graphics.HCENTER | graphics.BOTTOM, 0xffffff, drawColor);
                        }
                    } else if (i < 3 && -1 != lines[i].indexOf("\u54c1\u8d28")) {
                        // Skips the colour digit and the three characters after it, because the
                        // fixed three-character label drawn next at x replaces them.
                        String qualityText = lines[i].substring(4, lines[i].length());
                        graphics.setColor(0xffffff);
                        // The label is right-aligned and the value left-aligned at the same x, so
                        // the two meet exactly at x.
                        graphics.drawString("\u54c1\u8d28\uff1a", x, y + RenderUtil.lineHeight * drawRow, graphics.RIGHT | graphics.BOTTOM);
                        RenderUtil.drawOutlinedString(graphics, qualityText, x, y + RenderUtil.lineHeight * drawRow, graphics.LEFT | graphics.BOTTOM, 0xffffff, drawColor);
                    } else if (-1 != lines[i].indexOf("1:") || -1 != lines[i].indexOf("2:") || -1 != lines[i].indexOf("3:") || -1 != lines[i].indexOf("4:") || -1 != lines[i].indexOf("5:") || -1 != lines[i].indexOf("6:") || -1 != lines[i].indexOf("7:")) {
                        graphics.setColor(drawColor);
                        graphics.drawSubstring(lines[i], 1, lines[i].length() - 1, x - pw - 20, y + RenderUtil.lineHeight * drawRow, graphics.LEFT | graphics.BOTTOM);
                        // Only lines for 3:, 5: and 7: map to socket slots 0, 1 and 2, and only
                        // once item.rank reaches that number. The checks run in this order, so a
                        // line holding several markers takes the first one that matches.
                        if (-1 != lines[i].indexOf("3:") && item.rank >= 3) {
                            partEnd = 0;
                        } else if (-1 != lines[i].indexOf("5:") && item.rank >= 5) {
                            partEnd = 1;
                        } else if (-1 != lines[i].indexOf("7:") && item.rank >= 7) {
                            partEnd = 2;
                        }
                        if (-1 != partEnd) {
                            MapObject.drawSprite(backdrop.sprite, graphics, (GameCanvas.screenWidth >> 1) + 55 + 13, y - 7 + RenderUtil.lineHeight * drawRow, 152, -1, 0, false, false);
                            // The frame is drawn for every unlocked slot, but the gem icon is
                            // drawn only when the slot is flagged filled and holds an object.
                            if (item.socketFilled[partEnd] && item.socketed[partEnd] != null) {
                                lastIconId = item.socketed[partEnd].tier;
                                Sprite ic = Sprite.cache[7][lastIconId];
                                ic.draw(graphics, (GameCanvas.screenWidth >> 1) + 55, y - 20 + RenderUtil.lineHeight * drawRow);
                            }
                        }
                    } else {
                        graphics.setColor(drawColor);
                        if (-1 != lines[i].indexOf("\u9690\u85cf\u5c5e\u6027")) {
                            // y stays shifted for the rest of the loop, so every later row also
                            // moves down one line.
                            y += RenderUtil.lineHeight;
                        }
                        graphics.drawSubstring(lines[i], 1, lines[i].length() - 1, centerX, y + RenderUtil.lineHeight * drawRow, graphics.HCENTER | graphics.BOTTOM);
                    }
                } else {
                    // 普通详情文本绘制
                    graphics.setColor(drawColor);
                    graphics.drawSubstring(lines[i], 1, lines[i].length() - 1, centerX, y + RenderUtil.lineHeight * drawRow, graphics.HCENTER | graphics.BOTTOM);
                }
                ++drawRow;
                continue;
            }
        }
    }

    /* 绘制技能详情面板 */
    private void drawCardInfo(Graphics graphics) {
        int drawRow = 0;
        int startX = centerX;
        int startY = centerY + infoOffsetY - RenderUtil.lineHeight;
        String name = "";
        Debug skill = null;
        // cardIndexes holds one-based skill ids. iconIndex must not be -1 here.
        skill = Config.skillTable[cardIndexes[iconIndex] - 1];
        // Compact mode builds one tagged string and sends it through drawDescription, so long
        // skill text is paged there instead of being drawn in one column.
        if (compactMode) {
            name = name + GameState.colorWrap(-1, skill.name);
            name = name + GameState.colorWrap(-1, "Lv：" + skill.level + "/20");
            name = name + GameState.colorWrap(-1, "类型：" + skill.type);
            name = Config.playerLevel < skill.requiredLevel ? name + GameState.colorWrap(0xff0000, "需求等级：" + skill.requiredLevel) : name + GameState.colorWrap(-1, "需求等级：" + skill.requiredLevel);
            name = name + GameState.colorWrap(-1, "耗蓝：" + skill.mpCost + " MP");
            name = name + GameState.colorWrap(-1, "前置技能：");
            // Each prerequisite is an id and a required level. Id -1 ends the list. If the first
            // entry is -1, a single "无" entry is written instead.
            for (int i = 0; i < skill.prerequisites.length; ++i) {
                if (skill.prerequisites[i][0] != -1) {
                    // Prerequisites the player has not reached are shown in red.
                    if (Config.skillTable[skill.prerequisites[i][0] - 1].level < skill.prerequisites[i][1]) {
                        name = name + GameState.colorWrap(0xff0000, Debug.skillNames[skill.prerequisites[i][0] - 1] + "(Lv:" + skill.prerequisites[i][1] + ")");
                        continue;
                    }
                    name = name + GameState.colorWrap(-1, Debug.skillNames[skill.prerequisites[i][0] - 1] + "(Lv:" + skill.prerequisites[i][1] + ")");
                    continue;
                }
                if (i != 0) break;
                name = name + GameState.colorWrap(-1, "无");
                break;
            }
            name = name + GameState.colorWrap(-1, "使用方法：" + skill.usage);
            name = name + GameState.colorWrap(-1, "描述：" + skill.description);
            String effect;
            // The current effect exists only from level 1. The next-level line stops at the cap of
            // 20, where skillStats[row][level] would have no next entry.
            if (skill.level > 0) {
                effect = Config.formatValue(skill.paramA, skill.paramB);
                name = name + GameState.colorWrap(3407667, effect);
            }
            if (skill.level < 20) {
                short offsetA = Debug.skillStats[skill.rowIndex][skill.level][0];
                short offsetB = Debug.skillStats[skill.rowIndex][skill.level][1];
                effect = "下一级" + Config.formatValue(offsetA, offsetB);
                name = name + GameState.colorWrap(3407667, effect);
            }
            this.drawDescription(graphics, name, "<<技能详情>>", startX, startY, null);
            return;
        }
              graphics.setColor(0xffffff);
        int lineHeight = RenderUtil.lineHeight;
        graphics.drawString(skill.name, startX, startY, graphics.HCENTER | graphics.BOTTOM);
        drawRow++;
        graphics.drawString("Lv：" + skill.level + "/20", startX, startY + lineHeight, graphics.HCENTER | graphics.BOTTOM);
        drawRow++;
        graphics.drawString("类型：" + skill.type, startX, startY + lineHeight * 2, graphics.HCENTER | graphics.BOTTOM);
        drawRow++;
        if (Config.playerLevel < skill.requiredLevel) {
            graphics.setColor(0xff0000);
        }
        graphics.drawString("需求等级：" + skill.requiredLevel, startX, startY + lineHeight * 3, graphics.HCENTER | graphics.BOTTOM);
        graphics.setColor(0xffffff);
        drawRow++;
        graphics.drawString("耗蓝：" + skill.mpCost + " MP", startX, startY + lineHeight * 4, graphics.HCENTER | graphics.BOTTOM);
        drawRow++;
        graphics.drawString("前置技能：", startX, startY + lineHeight * 5, graphics.HCENTER | graphics.BOTTOM);
        drawRow++;
        for (int i = 0; i < skill.prerequisites.length; ++i) {
            if (skill.prerequisites[i][0] != -1) {
                if (Config.skillTable[skill.prerequisites[i][0] - 1].level < skill.prerequisites[i][1]) {
                    graphics.setColor(0xff0000);
                }
                graphics.drawString(Debug.skillNames[skill.prerequisites[i][0] - 1] + "(Lv:" + skill.prerequisites[i][1] + ")", startX, startY + lineHeight * drawRow, graphics.HCENTER | graphics.BOTTOM);
                // Colour is reset after each prerequisite so a red entry does not tint the next
                // one.
                graphics.setColor(0xffffff);
                ++drawRow;
                continue;
            }
            if (i != 0) break;
            graphics.drawString("无", startX, startY + lineHeight * drawRow, graphics.HCENTER | graphics.BOTTOM);
            ++drawRow;
            break;
        }
        // drawWrappedString returns how many rows it used, which keeps the following rows below
        // the wrapped text.
        drawRow += RenderUtil.drawWrappedString(graphics, "使用方法：" + skill.usage, startX, startY + lineHeight * drawRow, '\f');
        drawRow += RenderUtil.drawWrappedString(graphics, "描述：" + skill.description, startX, startY + lineHeight * drawRow, '\f');
        String effect;
        if (skill.level > 0) {
            effect = Config.formatValue(skill.paramA, skill.paramB);
            graphics.setColor(3407667);
            graphics.drawString(effect, startX, startY + lineHeight * drawRow, graphics.HCENTER | graphics.BOTTOM);
            ++drawRow;
        }
        if (skill.level < 20) {
            short offsetA = Debug.skillStats[skill.rowIndex][skill.level][0];
            short offsetB = Debug.skillStats[skill.rowIndex][skill.level][1];
            effect = "下一级" + Config.formatValue(offsetA, offsetB);
            graphics.setColor(3407667);
            graphics.drawString(effect, startX, startY + lineHeight * drawRow, graphics.HCENTER | graphics.BOTTOM);
        }
    }

    /* 整体界面绘制调度 */
    private void drawScreen(Graphics g) {
        // 绘制背景
        MapObject.drawSprite(backdrop.sprite, g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, menuIndex3, -1, 0, false, false);

        // menuIndex3 selects both the backdrop frame drawn above and the panel drawn here.
        switch (menuIndex3) {
            case 10: {
                int px = centerX + mapOffsetX;
                int py = centerY + mapOffsetY;
                drawPreviewText(g, px, py, px + targetW, py + targetH, true);
                break;
            }
            case 9: {
                // 技能界面
                String s;
                String s2 = "" + Config.menuIndex;
                Sprite.drawText(g, backdrop.sprite, 70, s2, centerX + pointsX, centerY + pointsY, 1, 5);
                s = "" + Config.gold;
                Sprite.drawText(g, backdrop.sprite, 70, s, centerX + levelX, centerY + levelY, 1, 5);
                drawSoulSlots(g);
                if (gridVisible) {
                    // The skill grid has 5 columns spaced 45 px apart and rows 40 px apart. For
                    // example, cell 7 sits in column 2, row 1, at an offset of (90, 40).
                    cardX = centerX + gridOffsetX + cellIndexes[iconIndex] % 5 * 45;
                    cardY = centerY + gridOffsetY + cellIndexes[iconIndex] / 5 * 40;
                    if (blink) {
                        g.setColor(65280);
                        g.drawRect(cardX, cardY, 30, 30);
                    }
                    if (24 == GameState.lastKey) {
                        Debug skill = Config.skillTable[cardIndexes[iconIndex] - 1];
                        cardY = cardY + 30 + 2;
                        cardW = 180;
                        cardH = 120;
                        s = skill.name;
                        // The tooltip is sized to the skill name plus 3 px. It is pulled left so
                        // it ends 5 px inside the screen edge.
                        cardW = RenderUtil.measureStringOn(g, s) + 3;
                        cardH = RenderUtil.lineHeight + 3;
                        if (cardX + cardW >= GameCanvas.screenWidth) {
                            cardX = GameCanvas.screenWidth - cardW - 5;
                        }
                        RenderUtil.drawLabel(g, cardX, cardY, cardW, cardH, s, 0xffffff);
                    }
                }
                if (actionPending) {
                    backdrop.drawAt(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, false, false, false);
                }
                if (-1 != iconIndex && GameState.lastKey == 24) {
                    int fx = (GameCanvas.screenWidth >> 1) + 180;
                    int fy = (GameCanvas.screenHeight >> 1) + 130;
                    backgroundLayer.drawAt(g, fx, fy, false, true, false);
                }
                break;
            }
            case 8: {
                // 库存界面
                String s3;
                this.drawItemDetail(bankSlots, g);
                s3 = "" + Config.menuIndex;
                Sprite.drawText(g, backdrop.sprite, 70, s3, centerX + pointsX, centerY + pointsY, 1, 5);
                break;
            }
            case 7: {
                // 角色属性界面
                int px = centerX + 42;
                int py = centerY - 90;
                // Current life is clamped to max and written back to the hero, not only for
                // display.
                Game.session.hero.curLife = Game.session.hero.curLife > Game.session.hero.maxLife ? Game.session.hero.maxLife : Game.session.hero.curLife;
                long l = Game.session.hero.curLife;
                long l2 = Game.session.hero.maxLife;
                String s4 = l + "/" + l2;
                Sprite.drawText(g, backdrop.sprite, 70, s4, px, py, 1, 5);
                // Bar width is about 59 * cur / max, rounded. For 50/100: 50*255/100 = 127, then
                // (59*127 + 127) >> 8 = 29 px. A full bar is 59 px. max must be non-zero.
                int px2 = (int) (59L * (l * 255L / l2) + 127L) >> 8;
                g.setColor(16711680);
                py += 11;
                g.fillRect(px, py, px2, 4);
                Config.curHp = Config.curHp > Config.maxHp ? Config.maxHp : Config.curHp;
                s4 = Config.curHp + "/" + Config.maxHp;
                py += 11;
                Sprite.drawText(g, backdrop.sprite, 70, s4, px, py, 1, 5);
                px2 = (int) (59L * (Config.curHp * 255 / Config.maxHp) + 127L) >> 8;
                py += 12;
                g.setColor(7135985);
                g.fillRect(px, py, px2, 4);
                s4 = Config.curMana + "/" + Config.maxMana;
                py += 11;
                Sprite.drawText(g, backdrop.sprite, 70, s4, px, py, 1, 5);
                py += 12;
                px2 = (int) (59L * (Config.curMana * 255 / Config.maxMana) + 127L) >> 8;
                g.setColor(65280);
                g.fillRect(px, py, px2, 4);
                px = centerX - 67;
                py = centerY + 53;
                s4 = "" + Game.session.hero.strength;
                Sprite.drawText(g, backdrop.sprite, 70, s4, px, py, 1, 5);
                s4 = "" + Game.session.hero.attackPower;
                Sprite.drawText(g, backdrop.sprite, 70, s4, px + 97, py, 1, 5);
                s4 = "" + RenderUtil.formatPercent(Game.session.hero.critRate);
                Sprite.drawText(g, backdrop.sprite, 70, s4, px, py + 23, 1, 5);
                s4 = "" + RenderUtil.formatPercent(Game.session.hero.agilityValue);
                Sprite.drawText(g, backdrop.sprite, 70, s4, px + 97, py + 23, 1, 5);
                s4 = "" + RenderUtil.formatPercent(Game.session.hero.defensePower);
                Sprite.drawText(g, backdrop.sprite, 70, s4, px, py + 46, 1, 5);
                s4 = "" + Config.playerLevel;
                Sprite.drawText(g, backdrop.sprite, 70, s4, centerX + 42, centerY + GameState.levelRowOffset, 1, 5);
                px = centerX - 67;
                py = centerY + 132;
                s4 = "" + Config.gold;
                Sprite.drawText(g, backdrop.sprite, 70, s4, px, py, 1, 5);
                // Restores the full clip, because the scrolling-name branch below narrows it and
                // leaves it in place.
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                px2 = centerX - 74;
                int py2 = centerY - 30;
                // The figure shifts 15 px left for every animation other than 1.
                if (backgroundLayer.getAnimId() != 1) {
                    px2 -= 15;
                }
                backgroundLayer.drawAt(g, px2, py2, false, false, false);
                if (Config.equippedWeapon != null) {
                    lastIconId = Config.equippedWeapon.tier;
                    Sprite ic = Sprite.cache[7][lastIconId];
                    ic.draw(g, centerX - 102, centerY - 8);
                }
                int cc = 0;
                if (Config.equippedWeapon != null) {
                    // Rank bands: up to 2, up to 4, up to 6, and exactly 7, each with its own
                    // label and colour.
                    if (Config.equippedWeapon.rank <= 2) {
                        s4 = "\u54c1\u8d28\uff1a\u666e\u901a";
                        cc = 11776949;
                    } else if (Config.equippedWeapon.rank <= 4) {
                        s4 = "\u54c1\u8d28\uff1a\u4f18\u79c0";
                        cc = 1135316;
                    } else if (Config.equippedWeapon.rank <= 6) {
                        s4 = "\u54c1\u8d28\uff1a\u7a00\u6709";
                        cc = 16061437;
                    } else if (Config.equippedWeapon.rank == 7) {
                        s4 = "\u54c1\u8d28\uff1a\u53f2\u8bd7";
                        cc = 16751666;
                    }
                    g.setColor(cc);
                    g.setFont(RenderUtil.plainFont);
                    px2 = centerX - 54;
                    if (Config.equippedWeapon.bonusLevel >= 0) {
                        String s5 = "" + Config.equippedWeapon.name;
                        // Names wider than 175 px scroll as a marquee. For example, 12 characters
                        // at 16 px give 192 px and scroll, while 10 characters give 160 px and do
                        // not.
                        if (175 < s5.length() * RenderUtil.cjkCharWidth) {
                            g.setClip(centerX - 60, 145, 172, 128);
                            RenderUtil.drawOutlinedString(g, s5, px2 - scrollX, 165, 20, 0xffffff, 0xff0000);
                            scrollX += 2;
                            // Advances 2 px per frame. Once the whole name has passed, scrollX
                            // jumps to -175, so the text enters again from the right of the box.
                            scrollX = scrollX > s5.length() * RenderUtil.cjkCharWidth ? -175 : scrollX;
                            RenderUtil.drawOutlinedString(g, "\u54c1\u8d28\uff1a\u8d85\u795e\u5668", px2 - scrollX, 165 + RenderUtil.lineHeight, 20, 0xffffff, 0xff0000);
                            // Leaves the switch with the narrowed clip still set.
                            break;
                        }
                        RenderUtil.drawOutlinedString(g, "\u54c1\u8d28\uff1a\u8d85\u795e\u5668", px2 - scrollX, 185, 0, 0xffffff, 0xff0000);
                        s5 = "" + Config.equippedWeapon.name;
                        RenderUtil.drawOutlinedString(g, s5, px2 - scrollX, 165, 0, 0xffffff, 0xff0000);
                        break;
                    }
                    RenderUtil.drawOutlinedString(g, s4, px2, 185, 0, 0, cc);
                    String s6 = "" + Config.equippedWeapon.name;
                    RenderUtil.drawOutlinedString(g, s6, px2, 165, 0, 0, cc);
                }
                break;
            }
        }

        // Key 37 draws the overlay frame effectId on top. Frame 23 also shows the skill info and
        // ends the frame there.
        if (37 == GameState.lastKey) {
            MapObject.drawSprite(backdrop.sprite, g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, GameState.effectId, -1, 0, false, false);
            if (GameState.effectId == 23) {
                this.drawCardInfo(g);
                return;
            }
        } else if (36 != GameState.lastKey && 39 == GameState.lastKey) {
            Debug skill = Config.skillTable[cardIndexes[iconIndex] - 1];
            for (int i = 0; i < 5; ++i) {
                // Finds the cost row whose first column equals the skill's required level. Nothing
                // is shown once the skill is at level 20.
                if (Debug.levelTable[i][0] != skill.requiredLevel || skill.level >= 20) continue;
                // Values are read at level + 1, so they show the cost of the next upgrade.
                String s = "" + Debug.valueTable[i][skill.level + 1];
                Sprite.drawText(g, backdrop.sprite, 70, s, centerX + countX2, centerY + countY2, 1, 5);
                s = "" + Debug.levelTable[i][skill.level + 1];
                Sprite.drawText(g, backdrop.sprite, 70, s, centerX + countX22, centerY + countY22, 1, 5);
                return;
            }
        }
    }
}
