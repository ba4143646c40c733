/*
 * Drives the game on the Phone runner through Player's key presses and timed waits, starting each
 * test in level 1_01 and checking the player unit, its enemy and the static profile in Config and
 * GameState. Helpers find the first enemy, attack until it falls, wait with a limit, count pickups
 * and bring the player to the death menu. Most checks read exact numbers that follow from that
 * enemy's row and the profile formulas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Play in a stage: moving, fighting its enemy, weapons, skills, potions, loot, level-up and death. */
@RunWith(Phone.class)
public class FightTest {

    /**
     * The enemy list's first node holds the stage's enemy; this gives null once the list is empty,
     * for example after the dead enemy has been removed.
     */
    static Config enemy(Game game) {
        GameObject node = game.enemies.firstChild;
        return node == null ? null : (Config) node.payload;
    }

    /** Attacks until the enemy is down (a blow can miss), facing it. */
    static void killEnemy(final Game game) {
        // FIRE is pressed on every poll, so each check is one more attack attempt. The wait also
        // ends once the enemy has left the list, and it fails after 20 s.
        assertTrue(Player.await(new Player.Condition() {
            public boolean holds() {
                Player.press(Player.FIRE);
                return enemy(game) == null || enemy(game).life == 0L;
            }
        }, 20000));
    }

    /**
     * Waits up to 15 s; callers assert the result, so a timeout fails the test.
     */
    static boolean until(Player.Condition condition) {
        return Player.await(condition, 15000);
    }

    @Test
    public void walkJumpAndFightTheEnemyThatHurtsAndDies() {
        final Game game = Player.newGameLevel("1_01");
        final Config player = game.player;
        int x = player.posX;
        Player.hold(Player.RIGHT, 400);
        assertTrue(player.posX > x);
        final int y = player.posY;
        // UP stays held until posY has grown: a jump sets a positive velY, so posY rises with the
        // player.
        GameCanvas.instance.keyPressed(Player.UP);
        assertTrue(until(new Player.Condition() {
            public boolean holds() {
                return player.posY > y;
            }
        }));
        GameCanvas.instance.keyReleased(Player.UP);
        // The enemy walks up and strikes: its attack 20 against defense 0.
        assertTrue(until(new Player.Condition() {
            public boolean holds() {
                return player.life < 500L;
            }
        }));
        // The wait stops at the first blow, so 480 is 500 less exactly one blow of 20.
        assertEquals(480L, player.life);
        killEnemy(game);
        // The kill's reward is 30 experience and 10 gems.
        assertEquals(30, Config.exp);
        assertEquals(10, Config.gems);
        // The dead body lies a second before removeSelf takes it out of the enemy list.
        assertTrue(until(new Player.Condition() {
            public boolean holds() {
                return enemy(game) == null;
            }
        }));
    }

    @Test
    public void keyZeroSwitchesToTheGunThatShoots() {
        Game game = Player.newGameLevel("1_01");
        GameItem gun = GameItem.createDropItem(1, 0, 0, -1);
        // Role 1 takes its weapon from equippedSecondary, so the gun must be set before ZERO is
        // pressed.
        GameState.equippedSecondary = gun;
        assertEquals(0, game.player.role);
        // ZERO sets key 0x2000: role flips, the gun becomes the weapon in use and the HUD switches
        // to the gun buttons.
        Player.press(Player.ZERO);
        assertEquals(1, game.player.role);
        assertSame(gun, Config.equippedWeapon);
        assertTrue(registered("btnGun"));
        Player.press(Player.FIRE);
        // Role 1 fires on every attack, so one FIRE leaves a shot in playerShots.
        assertTrue(game.playerShots.firstChild != null);
        // Back to the sword slot, empty in a new game.
        Player.press(Player.ZERO);
        assertEquals(0, game.player.role);
        // With no primary weapon, refreshEquipment(null) clears equippedWeapon.
        assertNull(Config.equippedWeapon);
        assertTrue(registered("btnKnife"));
    }

    static boolean registered(String tag) {
        // tag.equals is called on the argument, so a button with a null tag cannot throw here.
        for (int i = 0; i < GameCanvas.hudButtons.size(); i++) {
            if (tag.equals(((TouchRegion) GameCanvas.hudButtons.get(i)).tag)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void skillKeysCastALearnedSkillAndStarStartsSkillTime() {
        Game game = Player.newGameLevel("1_01");
        Debug skill = Config.skillTable[0];
        skill.stage = 1;
        skill.power = 30;
        Config.curMana = Config.maxMana = 100;
        Player.press(Player.SEVEN);
        // The mana falls by the power set above: 100 - 30 = 70.
        assertEquals(70, Config.curMana);
        assertTrue(game.playerShots.firstChild != null);
        // Skill time needs a full mana bar and spends it.
        Player.press(Player.STAR);
        assertFalse(game.slowMotion);
        Config.curMana = 100;
        Player.press(Player.STAR);
        assertTrue(game.slowMotion);
        assertEquals(0, Config.curMana);
    }

    @Test
    public void aSpriteGroupOfFramesKeepsTheJoinedFrameThatEndsIt() throws Exception {
        Player.newGameLevel("1_01");
        // Group 9 read as a group of separate frames (kind 32): one frame, then it joined with itself.
        String[] names = (String[]) StageTest.get(Sprite.class, null, "cacheNames");
        byte[][][] data = (byte[][][]) StageTest.get(Sprite.class, null, "cacheData");
        short[] info = (short[]) StageTest.get(Sprite.class, null, "cacheInfo");
        String name = names[9];
        Sprite[] group = Sprite.cache[9];
        names[9] = "frames";
        data[9] = new byte[][] { { 32, 1 }, { 4, 0, 0 } };
        info[29] = 2;
        Sprite.cache[9] = null;
        // loadSprites is private, so it is invoked through reflection with the single group index
        // 9.
        java.lang.reflect.Method load = Sprite.class.getDeclaredMethod("loadSprites", byte[].class);
        load.setAccessible(true);
        load.invoke(null, new Object[] { new byte[] { 9 } });
        // Two entries: the one frame plus the joined frame that ends the group, which must not be
        // null.
        assertEquals(2, Sprite.cache[9].length);
        assertTrue(Sprite.cache[9][1] != null);
        names[9] = name;
        data[9] = null;
        info[29] = 0;
        Sprite.cache[9] = group;
    }

    @Test
    public void hashDrinksAPotionForHalfTheLife() {
        Game game = Player.newGameLevel("1_01");
        GameState.bags[3].add(GameItem.createDropItem(3, 0, 1, -1));
        game.player.life = 100L;
        Player.press(Player.HASH);
        // 100 plus half of the 500 maximum (250) gives 350. The potion had one use, so it leaves
        // the bag.
        assertEquals(350L, game.player.life);
        assertEquals(0, GameState.bags[3].size());
    }

    @Test
    public void aPotionHealsUpToFullLifeAndIsKeptAtFullLife() {
        Game game = Player.newGameLevel("1_01");
        GameItem potion = GameItem.createDropItem(3, 0, 1, -1);
        potion.usesLeft = 2;
        GameState.bags[3].add(potion);
        game.player.life = 400L;
        // 400 + 250 would pass 500, so life stops at the maximum and one of the two uses is spent;
        // at full life the next press spends none.
        Player.press(Player.HASH);
        assertEquals(500L, game.player.life);
        assertEquals(1, potion.usesLeft);
        Player.press(Player.HASH);
        assertEquals(1, potion.usesLeft);
    }

    @Test
    public void aKillGivesExperienceAndLevelUpAndItsGoldAndSwordArePickedUp() {
        final Game game = Player.newGameLevel("1_01");
        // 60 + 30 from the kill = 90; 90 - 83 needed at level 1 leaves 7 at level 2, where 24 +
        // 50*4 + 9*2 = 242 are needed.
        Config.exp = 60;
        final int swords = GameState.bags[0].size();
        // The stage's own item spawner drops its sword within 2 s.
        assertTrue(until(new Player.Condition() {
            public boolean holds() {
                // The count is taken only after the spawner's sword lies in the stage, so the
                // enemy's sword shows as one more.
                return drops(game, 0) == 1;
            }
        }));
        int dropped = drops(game, 0);
        killEnemy(game);
        assertEquals(2, Config.playerLevel);
        assertEquals(7, Config.exp);
        assertEquals(24 + 50 * 4 + 9 * 2, Config.expToNext);
        assertEquals(1, Config.skillPoints);
        // Its drop row always gives sword 0; the coins carry the 12 gold.
        assertEquals(dropped + 1, drops(game, 0));
        assertTrue(drops(game, 99) >= 2);
        assertTrue(until(new Player.Condition() {
            public boolean holds() {
                // Walking right carries the player over the coins and the sword until the 12 gold
                // and a new sword are in the bag.
                Player.hold(Player.RIGHT, 200);
                return Config.gold == 12 && GameState.bags[0].size() > swords;
            }
        }));
    }

    /** Pickups of a type (0 sword, 99 gold) lying in the stage. */
    static int drops(Game game, int type) {
        int count = 0;
        // Each node's firstChild is taken as the next entry; kind 8 marks a pickup, and typeId
        // gives its type.
        for (GameObject node = game.dropList.firstChild; node != null; node = node.firstChild) {
            MapObject drop = (MapObject) node.payload;
            count += drop.kind == 8 && drop.typeId == type ? 1 : 0;
        }
        return count;
    }

    @Test
    public void defenseLowersAHitDownToOnePoint() {
        Game game = Player.newGameLevel("1_01");
        Config enemy = enemy(game);
        game.player.defense = 15;
        // Attack 20 less defense 15 takes 5, so 500 becomes 495. Against defense 40 the difference
        // is negative, yet the hit still takes 1, so 495 becomes 494.
        game.player.takeDamage(-enemy.hp, true, enemy);
        assertEquals(495L, game.player.life);
        game.player.defense = 40;
        game.player.takeDamage(-enemy.hp, true, enemy);
        assertEquals(494L, game.player.life);
    }

    /** The player dies at the enemy's hands, struck again and again (three blows of 20): the death menu opens. */
    static Game die() {
        final Game game = Player.newGameLevel("1_01");
        // 60 life is exactly three blows of 20; mode 3 is the death menu.
        game.player.life = 60L;
        assertTrue(Player.await(new Player.Condition() {
            public boolean holds() {
                return game.mode == 3;
            }
        }, 20000));
        return game;
    }

    @Test
    public void deathThenReviveInPlaceForGoldAndSouls() {
        Game game = die();
        Config.gold = 100;
        Config.gems = 100;
        // The first FIRE leaves the menu open. The second revives in place (mode 1) at full life,
        // for 55 gold and 75 gems at level 1.
        Player.press(Player.FIRE);
        assertEquals(3, game.mode);
        Player.press(Player.FIRE);
        assertEquals(1, game.mode);
        assertEquals(100 - 55, Config.gold);
        assertEquals(100 - 75, Config.gems);
        assertEquals(game.player.maxLife, game.player.life);
    }

    @Test
    public void deathThenBackToTownLosesGoldSoulsAndExperience() {
        Game game = die();
        Config.gold = 1000;
        Config.gems = 500;
        Config.exp = 50;
        // DOWN selects back to town; the losses are then 100 gold, 100 gems and 16 experience.
        Player.press(Player.DOWN);
        Player.press(Player.FIRE);
        Player.press(Player.FIRE);
        assertEquals(900, Config.gold);
        assertEquals(400, Config.gems);
        // 20 % of the 83 needed at level 1.
        assertEquals(50 - 16, Config.exp);
        assertTrue(until(new Player.Condition() {
            public boolean holds() {
                return Player.screen() instanceof Game && "0_51".equals(GameState.levelCode);
            }
        }));
    }

    @Test
    public void reviveCostsGrowWithTheLevelBand() {
        Game game = die();
        // At level 11 the costs scale with the level: 60 gold and 80 gems each, 660 and 880 in
        // all.
        Config.playerLevel = 11;
        Config.gold = 1000;
        Config.gems = 1000;
        Player.press(Player.FIRE);
        Player.press(Player.FIRE);
        assertEquals(1000 - 60 * 11, Config.gold);
        assertEquals(1000 - 80 * 11, Config.gems);
    }

    @Test
    public void reviveWithoutGoldOrSoulsOpensTheSmsPackAndKeepsThePlayerDown() {
        Game game = die();
        Config.gold = 0;
        Config.gems = 0;
        // With no gold or gems, the second FIRE opens the revive pack order instead of reviving.
        Player.press(Player.FIRE);
        Player.press(Player.FIRE);
        // The billing stand-in answers unpaid: the order is closed and the player stays down.
        assertSame(GameState.revivePurchase, GameState.activeFont);
        assertEquals(2, GameState.revivePurchase.state);
        // update() cleared dirty when it showed the failure.
        assertFalse(game.dirty);
        assertEquals(3, game.mode);
        assertEquals(0L, game.player.life);
        // Back from the cost page to the choice, where 8 moves to "back to town".
        Player.press(Player.SOFT_RIGHT);
        Player.press(Player.DOWN);
        // DOWN moved the choice off the first option.
        assertFalse(Config.firstOption);
    }
}
