import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The game started from its jar: the licence check, the logos, the loading and the title menu. */
@RunWith(Phone.class)
public class StartTest {

    @Test
    public void startsFromItsJarThroughTheLicenceCheckToTheTitleMenu() {
        // State -4 is the logo screens, which come first; the start may take up to 20 seconds to
        // reach them.
        assertTrue(Player.await(new Player.Condition() {
            public boolean holds() {
                return Player.screen() != null && Player.screen().gameState == -4;
            }
        }, 20000));
        // Screen state 2 with menu state 0 is the title menu, the state every TitleMenuTest step
        // returns to.
        Player.toTitleMenu();
        assertEquals(2, Player.screen().gameState);
        assertEquals(0, GameState.currentState);
        assertTrue(GameState.active);
        // The jar's MIDlet-1 matches the key, so the game runs; the licence server never says yes.
        assertTrue(Main.running);
        assertFalse(Loader.verified);
    }
}
