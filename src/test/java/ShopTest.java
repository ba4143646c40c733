import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The SMS shop in a level (pause menu 43, shop 44, pages 46 and 52), the full-game activation a town
 * script asks for, and the paid revive, all answered by the billing stand-in: unpaid unless a test
 * sets it paid.
 */
@RunWith(Phone.class)
public class ShopTest {

    /** A new game's level, opened as the world map opens it, with no order bought yet. */
    static Game enterLevel(String name) {
        // Orders are reset and the activation flag is cleared, so nothing bought in an earlier
        // test carries over.
        SmsPurchase.initOrders();
        SmsPurchase.purchased = false;
        return Player.newGameLevel(name);
    }

    /** F2 pauses, and the pause menu's first row is the shop. */
    static void pauseAndPickShop() {
        Player.press(Player.SOFT_RIGHT);
        // The press already waited 300 ms, so the pause menu is up when this is checked.
        assertEquals(43, GameState.currentState);
        Player.press(Player.FIRE);
    }

    /** The shop of a game that is activated: the activation the town asks for, paid, opens it. */
    static Game openShop() {
        final Game game = enterLevel("0_51");
        // Set before the walk, so the activation the script asks for is answered as paid.
        SmsBilling.answerPaid = true;
        walkIntoTheActivation(new Player.Condition() {
            public boolean holds() {
                // Order state 1 is paid (the unpaid test sees 2), and the level has taken the
                // result once dirty is cleared.
                return GameState.activeItem.state == 1 && !game.dirty;
            }
        });
        assertTrue(Player.screen() == game);
        pauseAndPickShop();
        assertEquals(44, GameState.currentState);
        return game;
    }

    /** Selects a shop row, by tapping it as the touch screen does. */
    static void buyRow(int row) {
        // Rows as the tests use them: 0 is the gold pack, 1 the artifact pack, 2 the level up.
        GameState.secondOption = row;
        Player.press(Player.FIRE);
    }

    /** The message code of page 52 (private in GameState): 1 bought, 2 near the cap, 3 at it. */
    static int refusal() {
        try {
            // The field is private, so it is read by reflection. The Number cast works whatever
            // integer type the field has.
            java.lang.reflect.Field field = GameState.class.getDeclaredField("noticeKind");
            field.setAccessible(true);
            return ((Number) field.get(null)).intValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void awaitAnswer(final SmsPurchase order) {
        assertTrue(Player.await(new Player.Condition() {
            public boolean holds() {
                // The state leaves 0 once billing answers. Dirty clearing means the level has
                // applied the answer.
                return order.state != 0 && !Game.instance.dirty;
            }
        }, 5000));
    }

    /** Walks left in town into the script that shows the image and asks for the activation. */
    static void walkIntoTheActivation(Player.Condition done) {
        // LEFT stays held until the caller's condition holds, because the script starts only when
        // the player walks into it.
        GameCanvas.instance.keyPressed(Player.LEFT);
        assertTrue(Player.await(done, 15000));
        GameCanvas.instance.keyReleased(Player.LEFT);
        // The script's prompt title must match this text exactly.
        assertEquals("\u6b63\u7248\u6fc0\u6d3b\u6e38\u620f", GameState.itemTitle);
    }

    @Test
    public void theGoldPackUnpaidGrantsNothingAndPaidAddsItsGoldAndItemOnce() {
        openShop();
        int bag = GameState.bags[1].size();
        buyRow(0);
        awaitAnswer(GameState.freeItem);
        assertEquals(2, GameState.freeItem.state);
        // Unpaid: the gold stays 0, no item is added, and the shop stays open at 44.
        assertEquals(0, Config.gold);
        assertEquals(bag, GameState.bags[1].size());
        assertEquals(44, GameState.currentState);

        SmsBilling.answerPaid = true;
        buyRow(0);
        awaitAnswer(GameState.freeItem);
        // An extra wait, so that a second grant would show up in the checks below.
        Player.sleep(500);
        assertEquals(1, GameState.freeItem.state);
        // 5000 gold from one pack, starting from the 0 of a new game.
        assertEquals(5000, Config.gold);
        assertEquals(bag + 1, GameState.bags[1].size());
        assertEquals(44, GameState.currentState);
    }

    @Test
    public void theShopIsShutWhileTheGameIsNotActivated() {
        enterLevel("6_51");
        pauseAndPickShop();
        // Without the activation, the shop row opens page 50 instead of the shop.
        assertEquals(50, GameState.currentState);
        assertFalse(Game.instance.dirty);
        Player.press(Player.FIRE);
        assertEquals(43, GameState.currentState);
        // Back from the page goes to the pause menu, which stays open.
        Player.press(Player.FIRE);
        Player.press(Player.SOFT_RIGHT);
        assertEquals(43, GameState.currentState);
        assertTrue(Game.pauseOpen);
    }

    @Test
    public void theActivationAskedInTownStaysUnpaidAndTakesThePlayerOutOfTheLevel() {
        enterLevel("0_51");
        walkIntoTheActivation(new Player.Condition() {
            public boolean holds() {
                // Screen mode 4 is the world map: the refused activation leaves the level.
                return Player.screen().gameState == 4;
            }
        });
        // Order state 2 is refused, and nothing is marked bought.
        assertEquals(2, GameState.activeItem.state);
        assertFalse(GameState.activeItem.completed);
        assertFalse(SmsPurchase.purchased);
    }

    @Test
    public void aPaidActivationOpensTheShopAndIsKeptInTheSave() {
        openShop();
        assertTrue(SmsPurchase.purchased);
        GameState.savePlayer();
        // The orders are reset before loading, so completed can only come from the saved record.
        SmsPurchase.initOrders();
        GameState.loadPlayer();
        assertTrue(GameState.activeItem.completed);
    }

    @Test
    public void theArtifactPackIsConfirmedOnItsPageAndRefusedOnceBought() {
        openShop();
        int swords = GameState.storeItems[0].size();
        buyRow(1);
        // The artifact pack asks for confirmation on page 46 before it orders.
        assertEquals(46, GameState.currentState);
        // Set only once the page is open, so this paid answer is for the order that FIRE sends.
        SmsBilling.answerPaid = true;
        Player.press(Player.FIRE);
        awaitAnswer(GameState.levelItem);
        assertTrue(GameState.levelItem.completed);
        // The pack adds five items to the first store list.
        assertEquals(swords + 5, GameState.storeItems[0].size());
        assertEquals(44, GameState.currentState);

        buyRow(1);
        assertEquals(52, GameState.currentState);
        // Code 1: the pack was already bought.
        assertEquals(1, refusal());
        assertFalse(Game.instance.dirty);
    }

    @Test
    public void theLevelUpIsRefusedFromLevel96AndAtTheCap() {
        Game game = openShop();
        // Level 96 is refused as near the cap (code 2), and 100 as at it (code 3).
        Config.playerLevel = 96;
        buyRow(2);
        assertEquals(52, GameState.currentState);
        assertEquals(2, refusal());
        // OK on the refusal orders nothing: back to the shop, still in the level.
        Player.press(Player.FIRE);
        assertEquals(44, GameState.currentState);
        assertFalse(Game.instance.dirty);
        assertTrue(Player.screen() == game);
        Config.playerLevel = 100;
        buyRow(2);
        assertEquals(52, GameState.currentState);
        assertEquals(3, refusal());
        // Never ordered, so the order's state stays 0.
        assertEquals(0, GameState.upgradeItem.state);
    }

    @Test
    public void aReviveShortOfGoldOrdersTheGoldPackAndRevivesOncePaid() {
        final Game game = enterLevel("1_01");
        // With life this low the run ends, and the game reaches mode 3, where the revive is
        // offered.
        game.player.life = 20L;
        assertTrue(Player.await(new Player.Condition() {
            public boolean holds() {
                return game.mode == 3;
            }
        }, 20000));
        Config.gems = 1000;
        SmsBilling.answerPaid = true;
        Player.press(Player.FIRE);
        Player.press(Player.FIRE);
        awaitAnswer(GameState.revivePurchase);
        assertEquals(5000, Config.gold);
        // Paying only brings the gold. The game stays in mode 3 until FIRE revives.
        assertEquals(3, game.mode);
        Player.press(Player.FIRE);
        assertEquals(1, game.mode);
        // 5000 from the pack less 55 for the revive: 4945.
        assertEquals(5000 - 55, Config.gold);
    }
}
