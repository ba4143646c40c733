import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen for browsing item lists and drawing item details. Most state is static, so every instance
 * shares the same list selection, focus and scroll.
 */
public class GameState implements Runnable, CommandListener {
    private static MapObject[] layers;
    public static boolean active = false;
    private static SmsPurchase cachedItem;
    public boolean dirty;
    public int selectedIndex;
    public int[] bonusIds;
    public static ObjectList equipSlotA = new ObjectList();
    public static ObjectList equipSlotB = new ObjectList();
    public static ObjectList[] equipBanks = new ObjectList[4];
    public static ObjectList[] bankSlots = new ObjectList[4];
    /**
     * Capacity checked by isSlotUnlocked for bank slots 0 and 1. Slot 2 uses advancedSlotCap
     * instead.
     */
    private static int basicSlotCap = 36;
    private static int advancedSlotCap = 60;
    public static int listIndex = 0;
    private Image[] frameImages = new Image[5];
    /**
     * Half the screen size, e.g. 240 wide gives 120. Grid, detail panel and arrows are all placed
     * relative to this point.
     */
    public static int centerX = Main.screenWidth >> 1;
    public static final int centerY = Main.screenHeight >> 1;
    public static int effectFrame = 11;
    public static int focusIndex;
    public static GameItem frontItem = null;
    public static byte cellWidth;
    public static MapObject backdrop;
    private static MapObject activeSprite;
    public static final Font smallFont;
    private static MapObject backgroundLayer;
    public static boolean blink;
    private static String statusText;
    public static byte lastKey;
    public static GameItem selectedItem2;
    public static int gridOffsetX;
    public static int gridOffsetY;
    private static int scrollX2;
    private int lineSpacing;
    public static boolean needsRedraw;
    public static final int[] cellIndexes;
    private static int[] cardIndexes;
    private int cardX;
    private int cardY;
    private static int wrapWidth;
    private static boolean compactMode;
    private static int lastIconId;
    public static int scrollOffset;
    private int slotCount;

    /**
     * Draws the focused item of the current list. Full mode draws line by line around centerX;
     * compact mode builds one colour-tagged string and hands it to drawDescription.
     */
    private void drawItemDetail(Graphics g, ObjectList itemLists[])
    {
        GameItem gameitem = (GameItem)itemLists[listIndex].get(focusIndex);
        String s = "";
        int i = Font.getDefaultFont().getHeight();
        int j = GameState.centerX;
        int k = GameState.centerY - 100;
        int l = 0xffffff;
        int i1 = 0xffffff;
        String s1 = "";
        // Rank picks the quality label and its outline and fill colours: up to 2, up to 4, up to
        // 6, and exactly 7. Any other rank keeps an empty label and white.
        if(!compactMode)
        {
            if(gameitem.rank <= 2)
            {
                s = "\u666E\u901A";
                l = 0;
                i1 = 0xffffff;
            } else
            if(gameitem.rank <= 4)
            {
                s = "\u4F18\u79C0";
                l = 0xffffff;
                i1 = 39423;
            } else
            if(gameitem.rank <= 6)
            {
                s = "\u7A00\u6709";
                l = 0xffffff;
                i1 = 0xcc33cc;
            } else
            if(gameitem.rank == 7)
            {
                s = "\u53F2\u8BD7";
                l = 0xffffff;
                i1 = 0xffcc00;
            }
            String s11 = gameitem.name;
            if(gameitem.upgradeLevel != 0)
            {
                s11 += " +" + gameitem.upgradeLevel;
            }
            // In full mode any bonusLevel of zero or more replaces the rank-based label and
            // colours.
            if(gameitem.bonusLevel >= 0)
            {
                s = "\u8D85\u795E\u5668";
                l = 0xffffff;
                i1 = 0xff0000;
            }
            // Anchor 33 is HCENTER|BOTTOM, so each line is centred on j and k is its baseline. k
            // moves down one font height per line.
            RenderUtil.drawOutlinedString(g, s11, j, k, 33, l, i1);
            k += i;
            g.setColor(0xffffff);
            g.drawString((new StringBuffer()).append("\u4EBA\u7269\u7B49\u7EA7\u9700\u6C42\uFF1A").append(gameitem.price).toString(), j, k, 33);
            k += i;
            int k1 = RenderUtil.measureString("\u54C1\u8D28");
            // The label is right-anchored (40 = RIGHT|BOTTOM) and the value left-anchored (36) at
            // the same x, so the two meet at j - k1.
            g.drawString("\u54C1\u8D28\uFF1A", j - k1, k, 40);
            RenderUtil.drawOutlinedString(g, s, j - k1, k, 36, l, i1);
            RenderUtil.measureString(s);
            if(gameitem.category == 0)
            {
                s1 = "\u7C7B\u578B\uFF1A\u5251";
            } else
            if(gameitem.category == 1)
            {
                s1 = "\u7C7B\u578B\uFF1A\u67AA";
            } else
            if(gameitem.category == 2)
            {
                s1 = "\u7C7B\u578B\uFF1A\u9B42\u77F3";
            } else
            if(gameitem.category == 3)
            {
                s1 = "\u7C7B\u578B\uFF1A\u56DE\u590D\u836F";
            }
            g.setColor(0xffffff);
            g.drawString(s1, j + RenderUtil.cjkCharWidth, k, 36);
            k += i;
            g.drawString((new StringBuffer()).append("\u653B\u51FB\u529B\uFF1A+").append(gameitem.attack).toString(), j, k, 33);
            g.setColor(0x92de00);
            s = "\u53EF\u5347\u7EA7\u7B49\u7EA7\uFF1A";
            k += i;
            g.drawString(s, j, k, 33);
            // One line per rank step. Lines below upgradeLevel are white and the rest grey:
            // upgradeLevel 3 lights lines 1 to 3.
            for(int i2 = 0; i2 < gameitem.rank; i2++)
            {
                if(gameitem.upgradeLevel - 1 < i2)
                {
                    g.setColor(0x808080);
                } else
                {
                    g.setColor(0xffffff);
                }
                String s2 = null;
                // An unmatched stat index hits default, which skips the line before k advances, so
                // no blank row is left.
                switch(gameitem.statIndexes[i2] + 1)
                {
                case -1:
                    s2 = (new StringBuffer()).append(i2 + 1).append(":\u653B\u51FB+").append(gameitem.statValues[i2]).toString();
                    break;

                case 0:
                    s2 = (new StringBuffer()).append(i2 + 1).append(":\u9632\u5FA1+").append(gameitem.statValues[i2]).toString();
                    break;

                case 1:
                    s2 = (new StringBuffer()).append(i2 + 1).append(":\u8840\u91CF+").append(RenderUtil.formatPercent(gameitem.statValues[i2])).toString();
                    break;

                case 2:
                    s2 = (new StringBuffer()).append(i2 + 1).append(":\u66B4\u51FB+").append(RenderUtil.formatPercent(gameitem.statValues[i2])).toString();
                    break;

                case 3:
                    s2 = (new StringBuffer()).append(i2 + 1).append(":\u95EA\u907F+").append(RenderUtil.formatPercent(gameitem.statValues[i2])).toString();
                    break;

                case 4:
                    s2 = (new StringBuffer()).append(i2 + 1).append(":\u84DD\u91CF+").append(RenderUtil.formatPercent(gameitem.statValues[i2])).toString();
                    break;

                case 5:
                    s2 = (new StringBuffer()).append(i2 + 1).append(":\u547D\u4E2D+").append(RenderUtil.formatPercent(gameitem.statValues[i2])).toString();
                    break;

                case 6:
                    s2 = (new StringBuffer()).append(i2 + 1).append(":\u653B\u51FB+").append(gameitem.statValues[i2]).toString();
                    break;

                default:
                    (new StringBuffer()).append(i2 + 1).append(":\u65E0").toString();
                    continue;
                }
                k += i;
                g.drawString(s2, j - RenderUtil.measureString("\u4E94\u4E2A\u4E2D\u6587\u5B57"), k, 36);
                g.setColor(0xffffff);
                // Socket frames sit beside lines 3, 5 and 7: i2 of 2, 4 and 6 maps to socket 0, 1
                // and 2. A gem icon is drawn only when the socket is both flagged filled and holds
                // an item.
                switch(i2)
                {
                case 2:
                case 4:
                case 6:
                    int k3 = i2 / 2 - 1;
                    MapObject.drawSprite(backdrop.sprite, g, (GameCanvas.screenWidth >> 1) + 55, k - 2, 152, -1, 0, false, false);
                    if(gameitem.socketFilled[k3] && gameitem.socketed[k3] != null)
                    {
                        lastIconId = gameitem.socketed[k3].tier;
                        Sprite sprite = Sprite.cache[7][lastIconId];
                        sprite.draw(g, (GameCanvas.screenWidth >> 1) + 54 + 1 - 10 + 2, k - 20 + 2);
                    }
                    break;
                }
            }

            // Above rank 6, slot 7 of statIndexes and statValues holds a hidden stat. It is only
            // shown once socket 2 is filled, otherwise a placeholder line is drawn. Stat index 1
            // or 7 is shown as a percent, others as a flat number.
            if(gameitem.rank > 6)
            {
                String s3 = "";
                if(gameitem.socketFilled[2] && gameitem.socketed[2] != null)
                {
                    s3 = (new StringBuffer()).append("\u9690\u85CF\u5C5E\u6027\uFF1A").append(GameItem.combatTypeNames[gameitem.statIndexes[7]]).toString();
                    if(gameitem.statIndexes[7] == 1 || gameitem.statIndexes[7] == 7)
                    {
                        s3 = (new StringBuffer()).append(s3).append("+").append(RenderUtil.formatPercent(gameitem.statValues[7])).toString();
                    } else
                    {
                        s3 = (new StringBuffer()).append(s3).append("+").append(gameitem.statValues[7]).toString();
                    }
                } else
                {
                    s3 = "\u9690\u85CF\u5C5E\u6027\uFF1A\uFF1F \uFF08\u672A\u6FC0\u6D3B\uFF09";
                }
                g.setColor(0x219dc6);
                k += i;
                g.drawString(s3, j, k, 33);
                g.setColor(0xb67221);
            }
            s1 = "\u9B42\u77F3\u7279\u6548\uFF1A";
            // Stops at the first empty socket, so gems after a gap are not listed. Sub-types 1, 7
            // and 8 are flat amounts; every other sub-type is formatted as a percent.
            for(int j2 = 0; j2 < gameitem.socketed.length && gameitem.socketed[j2] != null; j2++)
            {
                if(gameitem.socketed[j2].subType != 1 && gameitem.socketed[j2].subType != 7 && gameitem.socketed[j2].subType != 8)
                {
                    s1 = (new StringBuffer()).append(s1).append(GameItem.statNames[gameitem.socketed[j2].subType]).append("+").append(RenderUtil.formatPercent(gameitem.socketed[j2].amount)).append(" ").toString();
                } else
                {
                    s1 = (new StringBuffer()).append(s1).append(GameItem.statNames[gameitem.socketed[j2].subType]).append("+").append(gameitem.socketed[j2].amount).append(" ").toString();
                }
            }

            if(gameitem.socketed[0] != null)
            {
                k += i;
                // Marquee offset kept in a field so it advances one pixel per frame. Once it
                // passes the text's pixel width it restarts at -140, so the text re-enters from
                // the right edge of the 140 px clip.
                lineSpacing++;
                lineSpacing = lineSpacing >= s1.length() * RenderUtil.cjkCharWidth ? -140 : lineSpacing;
                // The clip limits the scrolling line to a 140 x 20 box ending at the baseline.
                g.setClip(j + scrollX2, k - 20, 140, 20);
                g.drawString(s1, (j + scrollX2) - lineSpacing, k, 36);
            }
        } else
        {
            // compact mode: build colour-tagged text and let drawDescription lay it out
            if(gameitem.rank <= 2)
            {
                s = "\u666E\u901A";
                i1 = 0xffffff;
            } else
            if(gameitem.rank <= 4)
            {
                s = "\u4F18\u79C0";
                i1 = 39423;
            } else
            if(gameitem.rank <= 6)
            {
                s = "\u7A00\u6709";
                i1 = 0xcc33cc;
            } else
            if(gameitem.rank == 7)
            {
                s = "\u53F2\u8BD7";
                i1 = 0xffcc00;
            }
            String s12 = gameitem.name;
            if(gameitem.upgradeLevel != 0)
            {
                s12 = (new StringBuffer()).append(s12).append(" +").append(gameitem.upgradeLevel).toString();
            }
            String s2;
            // Compact mode switches to the special quality only above 99, not at zero or more as
            // full mode does. s1 is still empty here, so nothing comes before the name.
            if(gameitem.bonusLevel > 99)
            {
                s2 = (new StringBuffer()).append(s1).append(colorWrap(0xff0000, s12)).toString();
                s2 = (new StringBuffer()).append(s2).append(colorWrap(0xffffff, (new StringBuffer()).append("\u4EBA\u7269\u7B49\u7EA7\u9700\u6C42\uFF1A").append(gameitem.price).toString())).toString();
                s2 = (new StringBuffer()).append(s2).append(colorWrap(0xff0000, "\u54C1\u8D28\uFF1A\u8D85\u795E\u5668")).toString();
            } else
            {
                s2 = (new StringBuffer()).append(s1).append(colorWrap(i1, s12)).toString();
                s2 = (new StringBuffer()).append(s2).append(colorWrap(0xffffff, (new StringBuffer()).append("\u4EBA\u7269\u7B49\u7EA7\u9700\u6C42\uFF1A").append(gameitem.price).toString())).toString();
                s2 = (new StringBuffer()).append(s2).append(colorWrap(i1, (new StringBuffer()).append("\u54C1\u8D28\uFF1A").append(s).toString())).toString();
            }
            if(gameitem.category == 0)
            {
                s1 = "\u7C7B\u578B\uFF1A\u5251";
            } else
            if(gameitem.category == 1)
            {
                s1 = "\u7C7B\u578B\uFF1A\u67AA";
            } else
            if(gameitem.category == 2)
            {
                s1 = "\u7C7B\u578B\uFF1A\u9B42\u77F3";
            } else
            if(gameitem.category == 3)
            {
                s1 = "\u7C7B\u578B\uFF1A\u56DE\u590D\u836F";
            }
            s2 = (new StringBuffer()).append(s2).append(colorWrap(0xffffff, s1)).toString();
            s1 = (new StringBuffer()).append("\u653B\u51FB\u529B\uFF1A+").append(gameitem.attack).toString();
            s2 = (new StringBuffer()).append(s2).append(colorWrap(0xffffff, s1)).toString();
            s2 = (new StringBuffer()).append(s2).append(colorWrap(0x92de00, "\u53EF\u5347\u7EA7\u7B49\u7EA7\uFF1A")).toString();

            for(int i3 = 0; i3 < gameitem.rank; i3++)
            {
                int l3 = 0xffffff;
                if(gameitem.upgradeLevel - 1 < i3)
                {
                    l3 = 0x808080;
                }
                String s3 = null;
                // This switch reads statIndexes directly, while the full-mode switch adds 1 first,
                // so the same index can pick a different label in each mode.
                switch(gameitem.statIndexes[i3])
                {
                case -1:
                    s3 = (new StringBuffer()).append(i3 + 1).append(":\u653B\u51FB+").append(gameitem.statValues[i3]).toString();
                    break;

                case 0:
                    s3 = (new StringBuffer()).append(i3 + 1).append(":\u9632\u5FA1+").append(gameitem.statValues[i3]).toString();
                    break;

                case 1:
                    s3 = (new StringBuffer()).append(i3 + 1).append(":\u8840\u91CF+").append(RenderUtil.formatPercent(gameitem.statValues[i3])).toString();
                    break;

                case 2:
                    s3 = (new StringBuffer()).append(i3 + 1).append(":\u66B4\u51FB+").append(RenderUtil.formatPercent(gameitem.statValues[i3])).toString();
                    break;

                case 3:
                    s3 = (new StringBuffer()).append(i3 + 1).append(":\u95EA\u907F+").append(RenderUtil.formatPercent(gameitem.statValues[i3])).toString();
                    break;

                case 4:
                    s3 = (new StringBuffer()).append(i3 + 1).append(":\u84DD\u91CF+").append(RenderUtil.formatPercent(gameitem.statValues[i3])).toString();
                    break;

                case 5:
                    s3 = (new StringBuffer()).append(i3 + 1).append(":\u547D\u4E2D+").append(RenderUtil.formatPercent(gameitem.statValues[i3])).toString();
                    break;

                case 6:
                    s3 = (new StringBuffer()).append(i3 + 1).append(":\u653B\u51FB+").append(gameitem.statValues[i3]).toString();
                    break;

                default:
                    (new StringBuffer()).append(i3 + 1).append(":\u65E0").toString();
                    continue;
                }
                s2 = (new StringBuffer()).append(s2).append(colorWrap(l3, s3)).toString();
            }

            if(gameitem.rank > 6)
            {
                String s10 = "";
                if(gameitem.socketFilled[2] && gameitem.socketed[2] != null)
                {
                    s10 = (new StringBuffer()).append("\u9690\u85CF\u5C5E\u6027\uFF1A").append(GameItem.combatTypeNames[gameitem.statIndexes[7]]).toString();
                    if(gameitem.statIndexes[7] == 1 || gameitem.statIndexes[7] == 7)
                    {
                        s10 = (new StringBuffer()).append(s10).append("+").append(RenderUtil.formatPercent(gameitem.statValues[7])).toString();
                    } else
                    {
                        s10 = (new StringBuffer()).append(s10).append("+").append(gameitem.statValues[7]).toString();
                    }
                } else
                {
                    s10 = "\u9690\u85CF\u5C5E\u6027\uFF1A\uFF1F \uFF08\u672A\u6FC0\u6D3B\uFF09";
                }
                s2 = (new StringBuffer()).append(s2).append(colorWrap(0x219dc6, s10)).toString();
            }
            s1 = "\u9B42\u77F3\u7279\u6548\uFF1A";
            for(int j5 = 0; j5 < gameitem.socketed.length && gameitem.socketed[j5] != null; j5++)
            {
                if(gameitem.socketed[j5].subType != 1 && gameitem.socketed[j5].subType != 7 && gameitem.socketed[j5].subType != 8)
                {
                    s1 = (new StringBuffer()).append(s1).append(GameItem.statNames[gameitem.socketed[j5].subType]).append("+").append(RenderUtil.formatPercent(gameitem.socketed[j5].amount)).append(" ").toString();
                } else
                {
                    s1 = (new StringBuffer()).append(s1).append(GameItem.statNames[gameitem.socketed[j5].subType]).append("+").append(gameitem.socketed[j5].amount).append(" ").toString();
                }
            }

            if(gameitem.socketed[0] != null)
            {
                s2 = (new StringBuffer()).append(s2).append(colorWrap(0xb67221, s1)).toString();
            }
            // Everything is one tagged string here; line breaks come only from the chunking in
            // colorWrap.
            drawDescription(g, s2, "<<\u6B66\u5668\u8BE6\u60C5>>", j, k, gameitem);
        }
    }

    /**
     * Draws 15 soul cards. cellIndexes gives each card's cell in a 5-column grid of 45 x 40 px
     * cells, and cardIndexes gives its 1-based entry in Config.descriptions.
     */
    private void drawSoulSlots(Graphics g)
    {
        g.setColor(255);
        for(int i = 0; i <= 14; i++)
        {
            cardX = centerX + gridOffsetX + cellIndexes[i] % 5 * 45;
            cardY = centerY + gridOffsetY + cellIndexes[i] / 5 * 40;
            // Rows after the third are pushed down by their own row number in pixels, e.g. row 3
            // moves 3 px lower.
            if(cellIndexes[i] / 5 > 2)
            {
                cardY += cellIndexes[i] / 5;
            }
            Debug card = Config.descriptions[cardIndexes[i] - 1];
            Sprite sprite = Sprite.cache[7][card.iconId];
            sprite.draw(g, cardX + 1, cardY + 1);
//            -----------卡片上的数字-----------------
            if(card != null)
            {
                String s = (new StringBuffer()).append(card.count).append("").toString();
                Sprite.drawText(g, backdrop.sprite, 0x46, s, cardX + 1, (cardY + 15) + 1 + 1, 1, 5);
            }
//            ---------------卡片置灰状态-----------------
            if(card.count == 0 && null != Game.instance.profile)
            {
                Config.drawMark(g, cardX + 1, cardY + 2 - 1, 0x24);
            }
        }

    }
//绘制道具栏
    private void drawItemSlots(ObjectList itemLists[], Graphics g)
    {
        int i = centerX - 108;
        int j = centerY - 48;
        lastIconId = 0;
        int k = -1;
        slotCount = itemLists[listIndex].size();
        needsRedraw = true;
        // An up arrow appears when scrolled, and a flipped down arrow when items remain past the
        // visible 12. With 20 items and scrollOffset 6, indices 6 to 17 show and the down arrow
        // stays.
        if(scrollOffset != 0)
        {
            MapObject.drawPart(g, backdrop.sprite, 140, 0, centerX + 130, centerY - 50, false, false);
        }
        if(slotCount > scrollOffset + 12)
        {
            MapObject.drawPart(g, backdrop.sprite, 140, 0, centerX + 130, centerY + 7, false, true);
        }
        // Draws from the last visible cell back to 0. A row-0 name label sits at row-1 height, so
        // drawing row 0 last keeps that label above the row-1 icons.
        for(int l = 12 <= slotCount ? 11 : slotCount - 1; l >= 0; l--)
        {
            if(scrollOffset + l < slotCount)
            {
                GameItem gameitem = (GameItem)itemLists[listIndex].get(scrollOffset + l);
                if(gameitem == null)
                {
                    continue;
                }
                // Per-column nudge of 2 - column: +2 px in column 0 down to -3 px in column 5.
                int i1 = 2 - l % 6;
                lastIconId = gameitem.tier;
                Sprite sprite = Sprite.cache[7][lastIconId];
                sprite.draw(g, i + l % 6 * 38 + i1, j + l / 6 * 36);
                // Focus frame and name label are only drawn after one of these last keys; the
                // frame also follows the blink flag.
                if(focusIndex == scrollOffset + l && (lastKey == 27 || lastKey == 26 || lastKey == 3 || lastKey == 5 || lastKey == 38))
                {
                    if(blink)
                    {
                        g.setColor(65280);
                        g.drawRect((i + l % 6 * 38 - 1) + i1, j + l / 6 * 36 - 1, 30, 30);
                    }
                    if(selectedItem2 != null)
                    {
                        g.setColor(0xffffff);
                        // Label colour comes from rank for categories 0 and 1 and from level for
                        // category 2. Other categories, or values outside the cases, keep -1.
                        if(selectedItem2.category == 0 || selectedItem2.category == 1)
                        {
                            switch(selectedItem2.rank)
                            {
                            case 0:
                            case 1:
                            case 2:
                                k = 0xb3b3b5;
                                break;

                            case 3:
                            case 4:
                                k = 0x1152d4;
                                break;

                            case 5:
                            case 6:
                                k = 0xf513fd;
                                break;

                            case 7:
                                k = 0xff9c32;
                                break;
                            }
                        } else
                        if(selectedItem2.category == 2)
                        {
                            switch(selectedItem2.level)
                            {
                            case 0:
                                k = 0xb3b3b5;
                                break;

                            case 1:
                                k = 0x1152d4;
                                break;

                            case 2:
                                k = 0xf513fd;
                                break;

                            case 3:
                                k = 0xff9c32;
                                break;
                            }
                        }
                        String s = selectedItem2.name;
                        int k1 = RenderUtil.measureStringOn(g, s);
                        int l1 = i + l % 6 * 25;
                        if(selectedItem2.category == 0 || selectedItem2.category == 1)
                        {
                            if(selectedItem2.upgradeLevel > 0)
                            {
                                s = (new StringBuffer()).append(s).append(" +").append(selectedItem2.upgradeLevel).toString();
                                // The measured width is taken before the " +n" suffix is added, so
                                // two CJK widths are added as an estimate.
                                k1 = k1 + (RenderUtil.cjkCharWidth << 1);
                            }
                        }
                        // Keeps the label on screen by pulling it left so it ends 2 px before the
                        // right edge.
                        if(l1 + k1 > GameCanvas.screenWidth)
                        {
                            l1 = (GameCanvas.screenWidth - k1) - 2;
                        }
                        RenderUtil.drawLabel(g, l1, j + (l / 6 + 1) * 36, k1, RenderUtil.lineHeight + 5, s, k);
                        if(selectedItem2.bonusLevel > 99)
                        {
                            RenderUtil.drawOutlinedString(g, s, l1, j + (l / 6 + 1) * 36, 20, 0xffffff, 0xff0000);
                        }
                        g.setColor(0xffffff);
                    }
                }
                // Use counts show only for category 3 and only after key 31 or 3. Single digits
                // move 5 px right to sit centred where two digits would.
                if(gameitem.category == 3 && (lastKey == 31 || lastKey == 3))
                {
                    int j1 = 0;
                    if(gameitem.usesLeft < 10)
                    {
                        j1 = 5;
                    }
                    Sprite.drawText(g, backdrop.sprite, 0x46, (new StringBuffer()).append("").append(gameitem.usesLeft).toString(), (i + l % 6 * 38) + 5 + j1, (j + l / 6 * 36) + 9, 1, 5);
                }
                if(gameitem.equipped)
                {
                    MapObject.drawPart(g, backdrop.sprite, 160, 0, i + 5 + l % 6 * 38, j + 5 + l / 6 * 36, false, false);
                }
            }
        }

    }

    /**
     * Slots 0 and 1 count as unlocked once they hold at least 36 items, slot 2 at 60. Slot 3 needs
     * its first item to have 10 or more uses left, and any other index is false.
     */
    public static boolean isSlotUnlocked(int i)
    {
        boolean flag = false;
        if(i < 3)
        {
            int k = i > 1 ? advancedSlotCap : basicSlotCap;
            if((bankSlots[i].size()) >= k)
            {
                flag = true;
            }
            else
            {
                flag = false;
            }
        } else
        if(i == 3)
        {
            // An empty slot 3 returns false rather than reading usesLeft.
            GameItem gameitem = (GameItem)bankSlots[3].get(0);
            if(gameitem == null)
            {
                return false;
            }
            flag = gameitem.usesLeft >= 10;
        }
        return flag;
    }

    // Splits the text into chunks and prefixes each with the colour tag for the given colour
    private static String colorWrap(int j, String s)
    {
        String s1 = new String(s);
        String s2 = "";
        // Chunk length in characters: 230 px divided by one CJK width, e.g. 230 / 12 = 19.
        wrapWidth = 230 / RenderUtil.cjkCharWidth;
        // Runs length / wrapWidth + 1 times. With width 19, 40 chars give 0-19, 19-38 and 38-40. A
        // length of exactly 38 also adds an empty third chunk, and an empty string yields a lone
        // "~0".
        for(int i = 0; i <= s1.length() / wrapWidth; i++)
        {
            int k = (i + 1) * wrapWidth;
            if(k > s1.length())
            {
                // This works out to the string length, so the last chunk stops at the end of the
                // text.
                k = i * wrapWidth + (s1.length() - i * wrapWidth);
            }
            String s3 = s1.substring(i * wrapWidth, k);
            switch(j)
            {
            case -1:
                s2 = (new StringBuffer()).append(s2).append("~0").append(s3).toString();
                break;

            case 16711680:
                s2 = (new StringBuffer()).append(s2).append("~1").append(s3).toString();
                break;

            case 3407667:
                s2 = (new StringBuffer()).append(s2).append("~2").append(s3).toString();
                break;

            case 39423:
                s2 = (new StringBuffer()).append(s2).append("~3").append(s3).toString();
                break;

            case 13382604:
                s2 = (new StringBuffer()).append(s2).append("~4").append(s3).toString();
                break;

            case 16763904:
                s2 = (new StringBuffer()).append(s2).append("~5").append(s3).toString();
                break;

            case 9625088:
                s2 = (new StringBuffer()).append(s2).append("~6").append(s3).toString();
                break;

            case 8421504:
                s2 = (new StringBuffer()).append(s2).append("~7").append(s3).toString();
                break;

            case 2203078:
                s2 = (new StringBuffer()).append(s2).append("~9").append(s3).toString();
                break;

            case 11956769:
                s2 = (new StringBuffer()).append(s2).append("~8").append(s3).toString();
                break;

            case 16777215:
                s2 = (new StringBuffer()).append(s2).append("~0").append(s3).toString();
                break;

            default:
                s2 = (new StringBuffer()).append(s2).append("~0").append(s3).toString();
                break;
            }
        }

        return s2;
    }
}
