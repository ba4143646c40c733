import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;

public class GameState implements Runnable, CommandListener {

    private static SpriteHolder backSprite;
    private static SpriteHolder[] layers;
    private GameImage[] buttons;
    private GameImage titleImage;
    private GameImage[] itemBitmaps;
    public GameImage[] arrowSprites;
    public byte menuMode;
    private String mapText;
    private String statusText2;
    private String[] lines2;
    private int lineHeight;
    public int scrollOffset3;
    public int[] bonusIds;
    public int screenWidth;
    private int scrollOffset2;
    private boolean layoutDone;
    private GameImage activePanel;
    private int cardY;
    public static EquipSlot equipSlotA = new EquipSlot();
    public static int centerX = Main.screenWidth >> 1;
    public static Item primaryItem = null;
    public static Item selectedItem = null;
    public static final Font smallFont;
    private static int defensePower;
    public static int globalValue;

    private static GameImage bgPrimary;
    private static GameImage bgSecondary;
    private static byte[][] byteData;

    public static ScreenManager screenManager;
    private static DataInputStream inputStream;

    /**
     * The count is a signed byte, so at most 127 arrays; a negative count throws
     * NegativeArraySizeException.
     */
    private static byte[][] readByteArrays(DataInputStream input) throws IOException {
        int count = input.readByte();
        byte[][] result = new byte[count][];
        for (int i = 0; i < count; i++) {
            result[i] = Resources.readBytes(input);
        }
        return result;
    }

    // Each entry is length-prefixed; a length of zero or less leaves the entry null.
    private static short[][] readShortArrays(DataInputStream input) throws IOException {
        int count = input.readByte();
        short[][] result = new short[count][];
        for (int i = 0; i < count; i++) {
            short[] arr = null;
            int len = input.readByte();
            if (len > 0) {
                arr = new short[len];
                for (int j = 0; j < len; j++) {
                    arr[j] = input.readShort();
                }
            }
            result[i] = arr;
        }
        return result;
    }

    /**
     * Close failures are ignored, and the field is cleared only when close succeeds, so repeated
     * calls are harmless.
     */
    public static void closeInput() {
        if (inputStream != null) {
            try {
                inputStream.close();
                inputStream = null;
            } catch (Exception e) {
            }
        }
    }

    private GameState(byte mode) {
        this((byte) -3, (byte) 0);
        // This replaces the value set from Main.screenWidth when the class loaded.
        centerX = ScreenManager.screenWidth >> 1;
        this.menuMode = mode;
        switch (mode) {
            case 1:
                // The backgrounds are static and loaded only once, then shared by every later
                // instance.
                if (bgPrimary == null) {
                    bgPrimary = new GameImage("BG.png");
                }
                if (bgSecondary == null) {
                    bgSecondary = new GameImage("BG_1.png");
                }
                activePanel = bgPrimary;
                loadText(222);
                break;
            case 2:
                if (bgSecondary == null) {
                    bgSecondary = new GameImage("BG.png");
                }
                activePanel = bgSecondary;
                loadText(223);
                break;
        }
    }

    private void setTitle(String title) {
        this.mapText = title;
        this.statusText2 = "";
        smallFont.stringWidth(mapText);
    }

    private void loadText(int textResId) {
        // "%U" is substituted before wrapping so line breaks fit the final text; the width leaves
        // a 3-pixel margin on each side.
        this.lines2 = Resources.wrapText(Resources.replace(Resources.getText(textResId), "%U", getTitle(false)), screenWidth - 3 - 3, smallFont);
        // One bonus id per wrapped line.
        bonusIds = new int[this.lines2.length];
        this.scrollOffset3 = 0;
        this.lineHeight = smallFont.getHeight() + 1;
        // The text starts one line height above a full block of lines. For example, with
        // lineHeight 13 and 10 lines this gives -143, or -43 after adding a 100-pixel panel.
        this.scrollOffset2 = -(this.lineHeight * (this.lines2.length + 1));
        if (activePanel != null) {
            this.scrollOffset2 += activePanel.height;
        }
        this.layoutDone = false;
    }

    public final void release() {
        this.titleImage = null;
        this.buttons = null;
        this.arrowSprites = null;
        this.activePanel = null;
        this.itemBitmaps = null;
        if (backSprite != null) {
            backSprite.sprite.loadProject();
            backSprite.sprite = null;
            backSprite = null;
            // The splash animation is found by name so its cached slot can be cleared along with
            // the sprite.
            int idx = Util.splitByWidth("splash", GameImage.spriteNames);
            GameImage.animations[idx] = null;
        }
    }
}
