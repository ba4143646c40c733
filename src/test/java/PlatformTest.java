/*
 * Saves one SaveData record through SaveStore and loads it back with the same arguments, once
 * below and once at the write version, comparing the fields that come back. A third test
 * initialises AppScreens, opens each listed screen id in turn and checks that the display shows
 * it, or its alert when one is up, and that screen 1 hands the display back to the game canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The platform's record (SaveStore) and the platform screens that AppScreens opens. */
@RunWith(Phone.class)
public class PlatformTest {

    @Test
    public void aSavedRecordLoadsBackFieldByField() {
        // Version 1 is below the write version 2 passed to saveRecord, so every field set here is
        // expected back, unlike the test below where the two versions are equal.
        SaveData record = new SaveData();
        record.setVersion(1);
        record.setId(7);
        record.setName("name");
        record.setTitle("title");
        record.setText("text");
        record.setScore(1234);
        record.setKey("key");
        record.setValue("value");
        record.setActive(true);
        record.setState(3);
        record.setTime(99L);
        SaveStore.saveRecord(record, "g", "n", "u", "p", 2);
        // loadRecord gets the same four strings and version as saveRecord, so it reads the record
        // just written.
        SaveData loaded = SaveStore.loadRecord("g", "n", "u", "p", 2);
        assertEquals(7, loaded.getId());
        assertEquals("name", loaded.getName());
        assertEquals("title", loaded.getTitle());
        assertEquals("text", loaded.getText());
        assertEquals(1234, loaded.getScore());
        assertEquals("key", loaded.getKey());
        assertEquals("value", loaded.getValue());
        assertEquals(true, loaded.isActive());
        assertEquals(3, loaded.getState());
        assertEquals(99L, loaded.getTime());
    }

    @Test
    public void aRecordAtOrPastTheWriteVersionKeepsOnlyItsVersion() {
        SaveData record = new SaveData();
        // Version 5 equals the write version 5, so only the version is expected to come back and
        // the name set below reads as null.
        record.setVersion(5);
        record.setName("gone");
        SaveStore.saveRecord(record, "g", "v", "", null, 5);
        SaveData loaded = SaveStore.loadRecord("g", "v", "", null, 5);
        assertEquals(5, loaded.getVersion());
        assertEquals(null, loaded.getName());
    }

    @Test
    public void eachPlatformScreenShowsAndScreenOneGoesBackToTheGame() {
        Display display = Display.getDisplay(Main.midlet);
        // AppScreens gets the game canvas, the MIDlet and a fresh AppData before any showScreen
        // call in the loop.
        AppScreens.init(GameCanvas.instance, Main.midlet, new AppData(Main.midlet));
        // Screen 1 is left out of the loop and checked last, since it hands the display back to
        // the game.
        int[] ids = { 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
        for (int i = 0; i < ids.length; i++) {
            AppScreens.showScreen(ids[i]);
            assertNotNull("screen " + ids[i], AppScreens.currentScreen);
            // The sleep lets the display switch take effect before getCurrent is compared.
            Player.sleep(100);
            // A screen that raises an alert leaves the alert current rather than itself, so the
            // expected item follows currentAlert.
            assertSame("screen " + ids[i], AppScreens.currentAlert != null ? AppScreens.currentAlert
                    : AppScreens.currentScreen, display.getCurrent());
        }
        AppScreens.showScreen(1);
        Player.sleep(100);
        assertSame(GameCanvas.instance, display.getCurrent());
    }
}
