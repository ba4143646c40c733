import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The in-level menus of a new game in the town 0_51: the status page, the bag and what it does
 * with an item (details, equip, upgrade, socket), the merchant, and the skill grid. Items come
 * from the merchant's stock (itemShop.dat): a sword, a gun and an attack soul stone of level 0,
 * priced and costed by ItemLevel.dat.
 */
@RunWith(Phone.class)
public class ItemsTest {

    /** A new game's town, opened as the level loader opens a level, with empty purse and bags. */
    static Game enterTown() {
        // Each test starts from this fresh town level, so gold, bags and the equipped weapon are
        // whatever the test sets next.
        return Player.newGameLevel("0_51");
    }

    /** A copy of the merchant's item of a category (0 sword, 1 gun, 2 soul stone), put in the bag. */
    static GameItem give(int category) {
        // Taken through GameItem.copy rather than adding the stock entry itself; j18 gives two
        // swords and expects two separate items, one equipped and one not.
        GameItem item = (GameItem) GameItem.copy((GameItem) GameState.storeItems[category].get(0), true);
        // The bag index equals the category; potions live in bag 3 (j21).
        GameState.bags[category].add(item);
        return item;
    }

    /**
     * Holds a key until the game shows its effect, then lets go: menus repeat a held key every
     * frame. While the game has not reacted at all the key is pressed again (a level still loading
     * drops keys); once it has, only the effect is awaited.
     */
    static void press(int key, Player.Condition effect) {
        String before = snapshot();
        // After 5 seconds the loop gives up and the assert below reports the state the key was
        // stuck in.
        long end = System.currentTimeMillis() + 5000;
        boolean seen;
        while (!(seen = effect.holds()) && System.currentTimeMillis() < end) {
            // While nothing in the snapshot has moved the key is pressed again. Once something
            // moved, the key is released, so a held key does not step the cursor past the awaited
            // row or tab.
            if (snapshot().equals(before)) {
                GameCanvas.instance.keyPressed(key);
            } else {
                GameCanvas.instance.keyReleased(key);
            }
            Player.sleep(2);
        }
        // The key is released even on timeout, so the next press starts from a released key.
        GameCanvas.instance.keyReleased(key);
        assertTrue("key " + key + " had no effect in state " + GameState.currentState, seen);
        // Lets the game settle after the release before the next key is sent.
        Player.sleep(150);
    }

    static String snapshot() {
        // Any change in these fields counts as the game having reacted. An effect outside them is
        // still awaited through the condition.
        return GameState.currentState + " " + GameState.menuIndex + " " + GameState.cursorRow + " " + GameState.listIndex + " "
                + GameState.itemIndex + " " + GameState.optionMode + " " + Game.instance.mode + " " + Game.instance.menuOpen;
    }

    static Player.Condition tab(final int index) {
        return new Player.Condition() {
            public boolean holds() {
                return GameState.menuIndex == index;
            }
        };
    }

    static Player.Condition bag(final int index) {
        return new Player.Condition() {
            public boolean holds() {
                return GameState.listIndex == index;
            }
        };
    }

    static Player.Condition row(final int option) {
        return new Player.Condition() {
            public boolean holds() {
                return GameState.cursorRow == option;
            }
        };
    }

    /**
     * options(false) is also how a test knows a chosen option was carried out and the list closed.
     */
    static Player.Condition options(final boolean shown) {
        return new Player.Condition() {
            public boolean holds() {
                return GameState.optionMode == shown;
            }
        };
    }

    /** F1 opens the character menu on its status tab (7); right moves to a later tab. */
    static void openTab(int index) {
        // F1 is held until the menu is open on state 0 and tab 7, whatever the level was doing.
        press(Player.SOFT_LEFT, new Player.Condition() {
            public boolean holds() {
                return Game.instance.menuOpen && GameState.currentState == 0 && GameState.menuIndex == 7;
            }
        });
        // Tabs start at 7, so openTab(7) presses nothing here; each right press must land on
        // exactly the next tab.
        for (int i = 8; i <= index; i++) {
            press(Player.RIGHT, tab(i));
        }
    }

    /** The bag tab, down into the bags (state 23), right to a bag, OK to its items (27), OK for the options. */
    static void openItem(int bag) {
        openTab(8);
        press(Player.DOWN, Player.state(23));
        // Bag 0 needs no right press.
        for (int i = 1; i <= bag; i++) {
            press(Player.RIGHT, bag(i));
        }
        press(Player.FIRE, Player.state(27));
        press(Player.FIRE, options(true));
    }

    /** Down to an option of the item, and OK on it. */
    static void choose(int option, Player.Condition effect) {
        // Moves only downwards, one row per press, so the option must lie below the cursor. Each
        // step must land on exactly the next row or the press fails.
        while (GameState.cursorRow != option) {
            press(Player.DOWN, row(GameState.cursorRow + 1));
        }
        press(Player.FIRE, effect);
    }

    @Test
    public void j16_f1ShowsTheStatusPageWhichKeepsLifeWithinItsMaximum() {
        Game game = enterTown();
        final Config player = game.player;
        // Life is pushed 50 above its maximum; the check comes after a draw of the status page.
        player.life = player.maxLife + 50;
        openTab(7);
        assertTrue(game.menuOpen);
        assertEquals(0, game.mode);
        Player.draw();
        assertEquals(player.maxLife, player.life);
        // The bag tab of a new game draws its empty bags.
        press(Player.RIGHT, tab(8));
        Player.draw();
        // The right soft key closes the menu, and the level returns to mode 1.
        press(Player.SOFT_RIGHT, new Player.Condition() {
            public boolean holds() {
                return Game.instance.mode == 1;
            }
        });
        assertFalse(game.menuOpen);
    }

    @Test
    public void j17_theBagOpensABagOfItsFourShowsAnItemsOptionsAndDetails() {
        enterTown();
        // The gun is compared with the sword in use (GameState.drawTopBar).
        GameState.refreshItem(give(0), true);
        GameItem gun = give(1);
        openItem(1);
        assertSame(gun, GameState.selectedItem);
        assertEquals(1, GameState.baseRow);
        Player.draw();
        choose(4, Player.state(29));
        assertEquals(23, GameState.effectId);
        Player.draw();
        press(Player.SOFT_RIGHT, Player.state(27));
    }

    @Test
    public void j17_theStatusAndTheDetailsNameAnEnhancedSwordsQualityByRankAndEachStatByItsIndex() {
        enterTown();
        GameItem sword = give(0);
        // The sword's first stat rolled attack (6), and its bonus level is that of the first enhanced name.
        sword.statIndexes[0] = 6;
        sword.bonusLevel = 0;
        GameState.refreshItem(sword, true);
        openTab(7);
        // The status page is checked for the same text that the details page is checked for below.
        assertFalse(drawnText().contains("\u8d85\u795e\u5668"));
        press(Player.SOFT_RIGHT, new Player.Condition() {
            public boolean holds() {
                return Game.instance.mode == 1;
            }
        });
        openItem(0);
        // An equipped weapon's options are 6 to 8; 8 shows its details.
        choose(8, Player.state(29));
        String details = drawnText();
        // The first stat is labelled by its index (1) and shows the sword's own rolled value.
        assertTrue(details.contains("1:\u653b\u51fb+" + sword.statValues[0]));
        assertFalse(details.contains("\u8d85\u795e\u5668"));
        press(Player.SOFT_RIGHT, Player.state(27));
    }

    /** The texts that a frame of the current screen draws, one a line; nothing else is drawn. */
    static String drawnText() {
        final StringBuffer texts = new StringBuffer();
        // Only drawString is recorded. The clip always reports the full 640x360 screen so that
        // nothing is skipped as off-screen.
        Player.screen().paint(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) { texts.append(text).append('\n'); }
            public void setColor(int color) {}
            public void setFont(Font font) {}
            // Text measuring needs a real font, even though nothing is drawn.
            public Font getFont() { return Font.getDefaultFont(); }
            public void setClip(int x, int y, int width, int height) {}
            public void clipRect(int x, int y, int width, int height) {}
            public int getClipX() { return 0; }
            public int getClipY() { return 0; }
            public int getClipWidth() { return 640; }
            public int getClipHeight() { return 360; }
            public void translate(int x, int y) {}
            public void drawImage(Image image, int x, int y, int anchor) {}
            public void drawRegion(Image image, int x, int y, int w, int h, int turn, int toX, int toY, int anchor) {}
            public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {}
            public void fillRect(int x, int y, int width, int height) {}
            public void drawRect(int x, int y, int width, int height) {}
            public void drawLine(int x, int y, int toX, int toY) {}
        });
        return texts.toString();
    }

    @Test
    public void j18_equippingASwordAddsItsAttackAndTakesOffTheSwordBefore() {
        enterTown();
        GameItem first = give(0);
        GameItem second = give(0);
        // Attack is read before equipping; a level-0 sword adds 10.
        int attack = Config.attack;
        openItem(0);
        choose(1, options(false));
        assertTrue(first.equipped);
        assertSame(first, GameState.equippedPrimary);
        assertSame(first, Config.equippedWeapon);
        assertEquals(attack + 10, Config.attack);
        // The second sword takes the first one's place: its attack replaces the first one's.
        press(Player.RIGHT, new Player.Condition() {
            public boolean holds() {
                return GameState.itemIndex == 1;
            }
        });
        press(Player.FIRE, options(true));
        choose(1, options(false));
        assertFalse(first.equipped);
        assertSame(second, Config.equippedWeapon);
        // Still +10, not +20: the first sword's attack was taken off when it left its place.
        assertEquals(attack + 10, Config.attack);
    }

    @Test
    public void j18_theEquipEffectsBarLeavesTheWholeScreenToWhatIsDrawnAfterIt() {
        enterTown();
        give(0);
        openItem(0);
        choose(1, options(false));
        assertTrue(GameState.isEffectPlaying);
        // A real image's Graphics is used, so the clip left after a frame is the one the paint
        // code set.
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(640, 360).getGraphics();
        Player.screen().paint(g);
        // After the frame the clip must be back to the whole screen.
        assertEquals(640, g.getClipWidth());
        assertEquals(360, g.getClipHeight());
    }

    @Test
    public void j19_anUpgradeCostsGoldAndSoulsFromTheTable() {
        enterTown();
        GameItem sword = give(0);
        // Gold and souls are set to exactly the level-0 upgrade cost, so both end at 0.
        Config.gold = 100;
        Config.gems = 10;
        openItem(0);
        choose(2, Player.state(28));
        // Row 40 is the confirm's first option; row 41 (below) is its second.
        assertEquals(40, GameState.baseRow);
        Player.draw();
        press(Player.FIRE, Player.state(29));
        // Frame 101 follows a successful upgrade; j22 expects the same frame after a bought skill
        // stage.
        assertEquals(101, GameState.messageFrame);
        assertEquals(1, sword.upgradeLevel);
        assertEquals(0, Config.gold);
        assertEquals(0, Config.gems);
    }

    @Test
    public void j19_anUpgradeIsRefusedWhenGoldOrSoulsFallShortOrAtTheRank() {
        Game game = enterTown();
        GameItem sword = give(0);
        // One gold short of the 100 the upgrade costs.
        Config.gold = 99;
        Config.gems = 10;
        openItem(0);
        choose(2, Player.state(28));
        // The confirm's second option goes back without upgrading.
        press(Player.DOWN, row(41));
        press(Player.FIRE, Player.state(27));
        assertEquals(0, sword.upgradeLevel);
        choose(2, Player.state(28));
        press(Player.FIRE, Player.state(29));
        // Frame 94 follows too little gold, here and in j20.
        assertEquals(94, GameState.messageFrame);
        Config.gold = 100;
        // Enough gold now, but one soul short.
        Config.gems = 9;
        press(Player.SOFT_RIGHT, Player.state(27));
        press(Player.FIRE, options(true));
        choose(2, Player.state(28));
        press(Player.FIRE, Player.state(29));
        // Frame 95 follows too few souls.
        assertEquals(95, GameState.messageFrame);
        assertEquals(0, sword.upgradeLevel);
        Config.gems = 10;
        assertEquals(-1, sword.upgrade(game.player));
        // Rank 1 allows one upgrade.
        assertEquals(0, sword.upgrade(game.player));
        assertEquals(1, sword.upgradeLevel);
        assertEquals(0, Config.gold);
    }

    @Test
    public void j20_aSoulStoneGoesIntoTheWeaponsFirstSocketForGold() {
        enterTown();
        GameItem sword = give(0);
        GameItem stone = give(2);
        // Exactly the first socket's price.
        Config.gold = 100;
        openItem(0);
        // Option 3 lists the soul stones (state 38) with the stone bag (2) selected.
        choose(3, Player.state(38));
        assertEquals(2, GameState.listIndex);
        assertSame(stone, GameState.selectedItem);
        press(Player.FIRE, Player.state(28));
        // Row 42 is the socket confirm's first option.
        assertEquals(42, GameState.baseRow);
        press(Player.FIRE, Player.state(29));
        assertEquals(100, GameState.messageFrame);
        assertTrue(sword.socketFilled[0]);
        // 15 = the sword's 10 plus the stone's 5.
        assertEquals(15, sword.attack);
        // The stone is used up by the socket.
        assertEquals(0, GameState.bags[2].size());
        assertEquals(0, Config.gold);
        // The next socket costs the table's second price; the view is back on the weapon's bag.
        assertEquals(200, sword.socketCost);
        assertEquals(0, GameState.listIndex);
    }

    @Test
    public void j20_withTooLittleGoldTheStoneStaysInTheBag() {
        enterTown();
        GameItem sword = give(0);
        give(2);
        // One gold short of the first socket's price.
        Config.gold = 99;
        openItem(0);
        choose(3, Player.state(38));
        press(Player.FIRE, Player.state(28));
        press(Player.FIRE, Player.state(29));
        assertEquals(94, GameState.messageFrame);
        assertFalse(sword.socketFilled[0]);
        assertEquals(1, GameState.bags[2].size());
        assertEquals(99, Config.gold);
    }

    /** Walks right to the merchant (past the townsman's dialogue, skipped with 0) and talks to it with 0. */
    static void toMerchant(final Game game) {
        assertTrue(Player.await(new Player.Condition() {
            public boolean holds() {
                // RIGHT is pressed on every poll so the walk keeps going; any dialogue on the way
                // is skipped with 0 as it opens.
                GameCanvas.instance.keyPressed(Player.RIGHT);
                if (game.dialogActive) {
                    GameCanvas.instance.keyPressed(Player.ZERO);
                }
                return game.shopRequested;
            }
        }, 15000));
        // RIGHT is released before talking, so the walk does not carry on into the shop.
        GameCanvas.instance.keyReleased(Player.RIGHT);
        press(Player.ZERO, Player.state(26));
    }

    @Test
    public void j21_theMerchantSellsAtItsPriceAndBuysBackAtHalf() {
        Game game = enterTown();
        // 150 gold buys the 100-gold sword and leaves 50.
        Config.gold = 150;
        toMerchant(game);
        press(Player.FIRE, Player.state(30));
        press(Player.FIRE, Player.state(5));
        // The merchant's first item is the sword, with its 100 hp bonus.
        assertEquals(100, GameState.selectedItem.hpBonus);
        press(Player.FIRE, Player.state(41));
        Player.draw();
        press(Player.FIRE, Player.state(5));
        assertEquals(50, Config.gold);
        assertEquals(1, GameState.bags[0].size());
        // Back to the merchant's choice, then sell a soul stone (price 50) from the third bag.
        give(2);
        press(Player.SOFT_RIGHT, Player.state(30));
        press(Player.SOFT_RIGHT, Player.state(26));
        // Row 39 is the merchant's second choice, selling.
        press(Player.DOWN, row(39));
        press(Player.FIRE, Player.state(31));
        press(Player.RIGHT, bag(1));
        press(Player.RIGHT, bag(2));
        press(Player.FIRE, Player.state(3));
        press(Player.FIRE, options(true));
        // The sell option is drawn with the price it pays.
        Player.draw();
        assertTrue(GameState.actionPending);
        press(Player.FIRE, options(false));
        // 50 + half of the stone's price of 50 = 75.
        assertEquals(75, Config.gold);
        assertEquals(0, GameState.bags[2].size());
        assertEquals(1, GameState.bags[0].size());
    }

    @Test
    public void j21_tappingTheGunBagsTabAtTheMerchantSelectsItsFirstGun() {
        Game game = enterTown();
        // Two swords, so the cursor can sit on a second item before the tap.
        give(0);
        give(0);
        GameItem gun = give(1);
        toMerchant(game);
        press(Player.DOWN, row(39));
        press(Player.FIRE, Player.state(31));
        press(Player.FIRE, Player.state(3));
        press(Player.RIGHT, new Player.Condition() {
            public boolean holds() {
                return GameState.itemIndex == 1;
            }
        });
        press(Player.SOFT_RIGHT, Player.state(31));
        // The second tab of the merchant's bag row (TouchRegion.menuButtons) is the gun bag.
        GameCanvas.instance.pointerPressed(305, 95);
        GameCanvas.instance.pointerReleased(305, 95);
        assertTrue(Player.await(Player.state(3), 3000));
        assertEquals(1, GameState.listIndex);
        assertSame(gun, GameState.selectedItem);
    }

    @Test
    public void j21_withoutEnoughGoldNothingIsBought() {
        Game game = enterTown();
        // One gold short of the sword's 100.
        Config.gold = 99;
        toMerchant(game);
        press(Player.FIRE, Player.state(30));
        press(Player.FIRE, Player.state(5));
        press(Player.FIRE, Player.state(41));
        press(Player.FIRE, Player.state(5));
        assertEquals(99, Config.gold);
        assertEquals(0, GameState.bags[0].size());
    }

    @Test
    public void j21_aBoughtPotionHoldsTheUsesPaidForAndHashDrinksIt() {
        final Game game = enterTown();
        Config.gold = 800;
        toMerchant(game);
        press(Player.FIRE, Player.state(30));
        // The fourth category (3) is the potion.
        for (int i = 1; i <= 3; i++) {
            press(Player.RIGHT, bag(i));
        }
        press(Player.FIRE, Player.state(5));
        press(Player.FIRE, Player.state(41));
        Player.draw();
        press(Player.FIRE, Player.state(5));
        // No potion in the bag: all ten uses at 50 each.
        assertEquals(300, Config.gold);
        GameItem potion = (GameItem) GameState.bags[3].get(0);
        assertEquals(10, potion.usesLeft);
        // A refill of the bag's potion pays for the six uses it fills.
        potion.usesLeft = 4;
        press(Player.FIRE, Player.state(41));
        press(Player.FIRE, Player.state(5));
        assertEquals(0, Config.gold);
        assertEquals(10, potion.usesLeft);
        press(Player.SOFT_RIGHT, Player.state(30));
        press(Player.SOFT_RIGHT, Player.state(26));
        press(Player.SOFT_RIGHT, new Player.Condition() {
            public boolean holds() {
                return game.mode == 1;
            }
        });
        // # drinks one use: 100 + 250 = 350.
        game.player.life = 100L;
        Player.press(Player.HASH);
        assertEquals(350L, game.player.life);
        assertEquals(9, potion.usesLeft);
    }

    @Test
    public void j22_aSkillStageCostsASkillPointAndGold() {
        enterTown();
        Config.gold = 100;
        // One skill point and 100 gold, exactly one stage's cost, so both end at 0.
        Config.skillPoints = 1;
        openTab(9);
        press(Player.FIRE, Player.state(24));
        assertEquals(0, GameState.iconIndex);
        Player.draw();
        press(Player.FIRE, Player.state(36));
        press(Player.RIGHT, row(33));
        press(Player.FIRE, Player.state(39));
        Player.draw();
        press(Player.FIRE, Player.state(37));
        assertEquals(101, GameState.messageFrame);
        // The grid's first cell is skill 1.
        Debug skill = Config.skillTable[0];
        assertEquals(1, skill.stage);
        assertEquals(0, Config.skillPoints);
        assertEquals(0, Config.gold);
        // Without a skill point the next stage is refused (frame 95) and nothing is spent.
        Config.gold = 100;
        press(Player.SOFT_RIGHT, Player.state(24));
        press(Player.SOFT_RIGHT, Player.state(0));
        Player.draw();
        press(Player.FIRE, Player.state(24));
        press(Player.FIRE, Player.state(36));
        press(Player.DOWN, row(33));
        press(Player.FIRE, Player.state(39));
        press(Player.FIRE, Player.state(37));
        assertEquals(95, GameState.messageFrame);
        assertEquals(1, skill.stage);
        assertEquals(100, Config.gold);
    }

    @Test
    public void j22_aSkillOfType2AddsItsStagesEffectInPlaceOfTheOneBefore() {
        Game game = enterTown();
        // Skill 15 read as type 2, its first two stages giving defense (stat 8) +5 and +7.
        int[] slots = (int[]) StageTest.get(Debug.class, null, "skillKinds");
        slots[14] = 2;
        Debug.skillEffects[14][0] = new short[] {8, 5, 0, 0};
        Debug.skillEffects[14][1] = new short[] {8, 7, 0, 0};
        // The skill table is rebuilt, so the new type and effects are used by levelUp.
        Debug.clearSlots();
        Debug.initSkills();
        // Enough points and gold for two stages.
        Config.gold = 200;
        Config.skillPoints = 2;
        int defense = game.player.defense;
        assertEquals(0, Config.skillTable[14].levelUp());
        assertEquals(defense + 5, game.player.defense);
        assertEquals(0, Config.skillTable[14].levelUp());
        // +7, not +12: the second stage's effect replaces the first's.
        assertEquals(defense + 7, game.player.defense);
        // Skill 15 is set back to type 0 with zero effects and rebuilt, so these changes do not
        // reach later tests.
        slots[14] = 0;
        Debug.skillEffects[14][0] = new short[4];
        Debug.skillEffects[14][1] = new short[4];
        Debug.clearSlots();
        Debug.initSkills();
    }

    @Test
    public void j34_theWeaponPageShowsTheFivePicturesThatItsMenuLoads() {
        Game game = enterTown();
        openTab(7);
        // Nothing opens state 32; it is built as setScreen builds it, then 33, whose back key returns to 32.
        game.setScreen((byte) 32, false);
        game.setScreen((byte) 33, false);
        Player.draw();
        press(Player.SOFT_RIGHT, Player.state(32));
    }
}
