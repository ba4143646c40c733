import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Screen controller whose behaviour is picked by gameState: -4 logo, -3 story scroll, -2 and -1
 * loading, 1 and 2 worker-thread screens, 3 exit prompt, 4 map selection.
 * Save and load of game data, high-score tables and settings to the record store, plus map and
 * menu drawing, among them the item lists and their details.
 * Most fields are static, so every instance reads and writes the same screen, list and cursor
 * state.
 */
public class GameState implements Runnable, CommandListener {


    private static MapObject focusObject;
    private static MapObject[] mapObjects;
    public static boolean paused = false;
    private static SmsPurchase purchase;
    public boolean animDirty;
    public static boolean musicEnabled = false;
    public int cursorX;
    public int cursorY;
    public int[] frameData;
    public static ObjectList heroList = new ObjectList();
    public static ObjectList enemyList = new ObjectList();
    public static ObjectList itemList = new ObjectList();
    public static ObjectList effectList = new ObjectList();
    /**
     * Both arrays start with four null entries.
     */
    public static ObjectList[] teamLists = new ObjectList[4];
    public static ObjectList[] enemyGroups = new ObjectList[4];
    public static ObjectList[] layerLists = null;
    public static int listCount = 0;
    private static boolean listsReady;
    private Image[] images = new Image[5];
    public static int frameCount;
    /**
     * Half the screen width, for example 120 on a 240-pixel-wide screen. Main.screenWidth must
     * already be set when this class is initialised.
     */
    public static int centerX = Main.screenWidth >> 1;
    public static final int centerY = Main.screenHeight >> 1;
    private static int menuTop = 104;
    public static int stateTimer;
    private static int stateCounter;
    public static GameItem currentItem = null;
    public static GameItem selectedItem = null;
    public static boolean itemChanged;
    public static byte itemType;
    public static int itemCount;
    public static MapObject heroObject;
    public static MapObject targetObject;
    public static MapObject bossObject;
    public static MapObject npcObject;
    private static MapObject cameraTarget;
    private static boolean shaking;
    private static boolean flashing;
    private static byte fadeSpeed = 50;
    private static boolean fadeOut = false;
    public static boolean inputLocked = false;
    public static final Font smallFont;
    public static final Font boldFont;
    private static byte[] bounceOffsets;
    public static byte titleHeight;
    public static byte itemHeight;
    private static byte[] tabOrder;
    private static int[] tabImageIds;
    private static int[] tabTextIds;
    private static byte selectedTab;
    private static int tabOffset;
    private static MapObject previewObject;
    public static boolean showPreview;
    private static int loadStep;
    private static Sprite arrowSprite;
    private static Sprite cursorSprite;
    private int menuCursor = 0;
    private boolean menuOpen = false;
    private boolean menuChanged;
    private int menuX;
    private int menuY;
    private int menuWidth;
    public static boolean dialogOpen;
    public static byte dialogType;
    private static boolean dialogClosed;
    public boolean dialogVisible;
    private static int levelCount;
    private static String[] levelTitles;
    private static String[] levelDescs;
    private static String[] levelKeys;
    private static String[] levelNotes;
    private static long[] stamina;
    private static long[] mana;
    private static byte volume;
    private static byte vibrationBit;
    private static boolean settingsLoaded;
    private static byte difficulty;
    private static String nickCode;
    private static String passCode;
    private static boolean codeEntered;
    public static byte lastMode;
    public static byte lastLevel;
    public static byte lastSlot;
    private static byte[] levelProgress;
    private static byte[][] slotProgress;
    public static GameCanvas canvas;
    private static byte canvasMode;
    public static String levelName;
    private static byte inputMode;
    private static boolean inputActive;
    public static byte selectedHero;
    private static byte shopIndex;
    public static byte lastMap;
    public static String playerId;
    public static String playerName;
    public static String playerTitle;
    private static String heroName;
    public static int langIndex;
    private static boolean firstRun;
    private static Sprite titleSprite;
    public static Sprite mainPanel;
    public static boolean blink;
    private static long lastBlinkTime;
    private static boolean introShown;
    private static long introStart;
    private static byte introStep;
    private static byte introFrame;
    private static byte introAlpha;
    private static byte introLine;
    private static boolean introDone;
    private static boolean introSkipped;
    private static boolean introPaused;
    private static String introText;
    private static String promptText;
    static byte menuExitMode;
    private static int achievementCount;
    private static byte nextElementId;
    private static TextBox inputBox;
    private static boolean customHeroName;
    private static Command okCommand;
    private static Command cancelCommand;
    private static int inputLimit;
    private static long inputStart;
    private static long inputTime;
    private static boolean inputDone;
    public static int speedLevel;
    public static int zoomLevel;
    private static byte fadeLevel;
    private static GameObject leftObject;
    private static GameObject rightObject;
    private static boolean showLeft;
    private static boolean showRight;
    public int posX;
    public int posY;
    public byte direction;
    private Sprite[] sprites;
    private Sprite shadowSprite;
    private short[] frameTable;
    private byte[] frameX;
    private byte[] frameY;
    private byte[] frameDelay;
    public int frameIndex;
    private boolean looping;
    private int animTimer;
    private int animSpeed;
    public byte animState;
    public static boolean globalPause;
    private byte[] textColors;
    private String[] lines;
    private String[][] pages;
    private Sprite[] iconSprites;
    public Sprite[] buttonSprites;
    private int[] buttonIds;
    public static byte pendingState;
    private int pageCount;
    public int lineIndex;
    private int lineCount;
    public static int viewX;
    public static int viewY;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private boolean boxVisible;
    public int textX;
    private int textY;
    private int textWidth;
    private String message;
    private boolean messageShown;
    private int messageTimer;
    private int messageDelay;
    private boolean waiting;
    private int waitTimer;
    public byte resultCode;
    private int scoreValue;
    private int bonusValue;
    private long startTime;
    private String resultTitle;
    private String resultText;
    private byte[] rewardIds;
    private String[] rewardNames;
    private int rewardIndex;
    private boolean rewardShown;
    private long rewardTime;
    private String[] helpLines;
    private int helpIndex;
    private int helpScroll;
    private boolean helpOpen;
    private int helpPage;
    private byte helpMode;
    private boolean loadingDone;
    private long loadingStart;
    private Sprite loadingSprite;
    public static GameItem pickedItem;
    private static GameItem droppedItem;
    private static int panelX;
    private static int panelY;
    private static int titleX;
    private static int titleY;
    private static int portraitX;
    private static int portraitY;
    private static int hpBarX;
    private static int hpBarY;
    private static int hpBarWidth;
    private static int hpTextY;
    private static int mpBarX;
    private static int mpBarY;
    private static int mpBarWidth;
    private static int mpTextY;
    private static int expBarX;
    private static int expBarY;
    private static int statsX;
    public static int skillX;
    public static int skillY;
    private static int skillOffset;
    private static int equipX;
    private static int equipY;
    private static int equipWidth;
    private static int equipHeight;
    private static int slotWidth;
    private static int slotHeight;
    private static int slotX;
    private static int slotY;
    private static int slotGap;
    public static int scrollX;
    public static int scrollY;
    private static int viewWidth;
    public static int viewHeight;
    public static int shakeX;
    public static int shakeY;
    private static int dragX;
    private static int dragY;
    public static int touchX;
    public static int touchY;
    public static boolean touchEnabled;
    private static int visibleLines;
    private static int listTop;
    private static String[][] stringTable;
    public static boolean stringsLoaded;
    public static int highlightIndex;
    private static Image backgroundImage;
    private static Image overlayImage;
    private static int backgroundY;
    public static int backgroundX;
    public static boolean redrawAll;
    public static boolean redrawTop;
    private short[] tileMap;
    private int tileCols;
    private int tileRows;
    private int tileWidth;
    private int tileHeight;
    public static int selectedTile;
    private boolean mapLoaded;
    private String[] mapNames;
    private int mapIndex;
    private static char lastChar;
    int[] char_shown;
    private int charIndex;
    private static final int[] bonusStarFrames;
    private static final int[] starFrames;
    private static final int[] markedStarFrames;
    private static final int[] lateStarFrames;
    private static final int[] lateMarkedStarFrames;
    private static int frameStep;
    private double velocityX;
    private double velocityY;
    private int targetX;
    private int targetY;
    private int moveSpeed;
    private boolean moving;
    public static boolean autoMove;
    private static int cheatIndex;
    private static boolean cheatActive;
    private static int[][] itemGroups;
    private static final int[] keyCodes;
    private static final String[] cheatCodes;
    private int cheatTimer;
    public static boolean cheatEnabled;
    private static ObjectList tempList;
    public static boolean listDirty;
    public static int listSelection;
    public static final int[] cellIndexes;
    private static int[] cardIndexes;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private static int listRowHeight;
    private int listScroll;
    private int listCursor;
    private static int listVisibleRows;
    private static boolean listWrap;
    public static String statusText;
    private static int statusTimer;
    private static int statusY;
    public static boolean statusVisible;
    private static int storeIndex;
    private static int storeTop;
    private static int storeScroll;
    public static int storeSelection;
    private int storeTimer;
    private static final String[] pauseMenuItems;
    public static int pauseIndex;
    public static int pauseScroll;
    public static int pauseTimer;
    public static SmsPurchase goldPurchase;
    public static SmsPurchase artifactPurchase;
    public static SmsPurchase levelPurchase;
    public static SmsPurchase revivePurchase;
    public static SmsPurchase unlockPurchase;
    public static int purchaseIndex;
    private static String purchaseMessage;
    public static String purchaseResult;
    public static boolean purchasing;
    public static boolean purchaseDone;
    public static boolean purchaseFailed;
    public static byte purchaseType;
    private int[] purchasePrices;
    private long purchaseTime;
    public static boolean purchaseEnabled;
    private static DataInputStream resourceStream;
    private static String[] resourceNames;
    private static int[] resourceOffsets;
    private static int[] resourceSizes;
    private static boolean resourcesOpen;
    public static int resourceIndex;
    private static int resourceCount;

    static {
        Font.getFont(64, 0, 16);
        // Face 0 is the system face, style 0 is plain and size 8 is small. The next font uses face
        // 64, the proportional face, at the same size.
        smallFont = Font.getFont(0, 0, 8);
        boldFont = Font.getFont(64, 0, 8);
        bounceOffsets = new byte[]{2, 2, 1, 0, 1, 2};
        titleHeight = 18;
        itemHeight = 15;
        tabOrder = new byte[]{1, 0, 2};
        tabImageIds = new int[]{144, 145, 146};
        tabTextIds = new int[]{101, 102, 103};
        selectedTab = -1;
        tabOffset = 0;
        showPreview = false;
        loadStep = 0;
        dialogOpen = false;
        dialogClosed = false;
        stamina = new long[10];
        mana = new long[10];
        // The default of 2 lies within the 0..3 range kept by the settings byte.
        volume = 2;
        vibrationBit = 8;
        difficulty = 0;
        nickCode = "";
        passCode = "";
        levelProgress = new byte[8];
        // Three save slots of 8 progress bytes each, matching the length of levelProgress.
        slotProgress = new byte[3][8];
        lastMap = 1;
        playerId = "";
        playerName = "";
        playerTitle = "";
        heroName = "\u5c3c\u53e4\u62c9";
        firstRun = true;
        // 106 bytes is twice 53, the length of the scroll and option-count arrays below.
        savedCursors = new byte[106];
        savedScrolls = new int[53];
        savedOptionCounts = new byte[53];
        customHeroName = true;
        speedLevel = 1;
        zoomLevel = 1;
        fadeLevel = 1;
        showLeft = true;
        showRight = true;
        pendingState = -1;
        pickedItem = null;
        droppedItem = null;
        panelX = -10;
        panelY = -15;
        titleX = -10;
        titleY = -10;
        portraitX = -55;
        portraitY = 134;
        hpBarX = -65;
        hpBarY = 50;
        hpBarWidth = 42;
        hpTextY = 50;
        mpBarX = -65;
        mpBarY = 75;
        mpBarWidth = 42;
        mpTextY = 75;
        expBarX = -65;
        expBarY = 100;
        statsX = -110;
        skillX = -104;
        skillY = -90;
        skillOffset = 0;
        equipX = -80;
        equipY = -67;
        equipWidth = 131;
        equipHeight = 45;
        slotWidth = 131;
        slotHeight = 12;
        slotX = -43;
        slotY = 12;
        slotGap = -10;
        scrollX = 0;
        scrollY = 0;
        viewWidth = 240;
        viewHeight = 120;
        shakeX = 0;
        shakeY = 0;
        dragX = 0;
        dragY = 0;
        touchX = 0;
        touchY = 0;
        touchEnabled = true;
        visibleLines = 3;
        listTop = -70;
        stringTable = null;
        stringsLoaded = false;
        highlightIndex = -1;
        backgroundImage = null;
        overlayImage = null;
        backgroundY = 0;
        selectedTile = -1;
        bonusStarFrames = new int[]{5, 5, 6, 6};
        starFrames = new int[]{7};
        markedStarFrames = new int[]{8};
        lateStarFrames = new int[]{10};
        lateMarkedStarFrames = new int[]{11};
        frameStep = 0;
        autoMove = false;
        cheatIndex = -1;
        cheatActive = false;
        // The seven groups together hold each id from 1 to 33 exactly once.
        itemGroups = new int[][]{{1, 6, 9, 13, 17, 21, 24, 27, 32}, {2, 7, 10, 14}, {3, 15, 19, 23, 33}, {4, 11, 20, 26},
                {5, 8, 12, 16, 29, 31}, {18, 22, 25, 28}, {30}};
        keyCodes = new int[]{8192, 256, 2, 512, 8, 32, 16, 1024, 4, 2048};
        cheatCodes = new String[]{"159357", "147258369", "43276924", "24267"};
        keyBuffer = new StringBuffer();
        cheatEnabled = false;
        tempList = new ObjectList();
        listDirty = false;
        listSelection = -1;
        cellIndexes = new int[]{0, 4, 6, 8, 9, 10, 11, 13, 14, 15, 16, 19, 21, 22, 23};
        // Holds the numbers 1 to 15 each exactly once, one for each of the 15 entries in
        // cellIndexes.
        cardIndexes = new int[]{1, 8, 2, 9, 10, 3, 4, 11, 12, 5, 6, 13, 7, 15, 14};
        listRowHeight = 12;
        listVisibleRows = 11;
        listWrap = true;
        statusText = "";
        statusTimer = 0;
        statusY = 0;
        statusVisible = false;
        storeIndex = 0;
        storeTop = 263;
        storeScroll = 0;
        storeSelection = 0;
        pauseMenuItems = new String[]{"\u5546\u573a", "\u56de\u5230\u6e38\u620f", "\u5e2e\u52a9", "\u9009\u9879",
                "\u56de\u5230\u4e3b\u83dc\u5355"};
        pauseIndex = 0;
        pauseScroll = 0;
        pauseTimer = 0;
        shopNames = new String[]{"\u8d2d\u4e70\u91d1\u5e01\u7ea2\u9b42\u5305", "\u8d2d\u4e70\u795e\u5668\u5927\u793c\u5305",
                "\u8d2d\u4e70\u7b49\u7ea7\u63d0\u5347"};
        // No state waits to be restored yet: back from the shop's pages (46, 52) leads to the shop.
        lastFocus = -1;
        purchaseIndex = 0;
        purchaseMessage = "";
        purchaseResult = "";
        purchasing = false;
        purchaseDone = false;
        purchaseFailed = false;
        purchaseType = -1;
        purchaseEnabled = true;
        resourceStream = null;
        resourceIndex = 0;
    }

    public static void readStringTable(DataInputStream dataInputStream) {
        try {
            // Expects an int count followed by that many key/value pairs of UTF strings. Any read
            // error is rethrown unchecked by sneakyThrow.
            int count = dataInputStream.readInt();
            stringTable = new String[count][];
            for (int i = 0; i < count; i++) {
                stringTable[i] = new String[2];
                stringTable[i][0] = dataInputStream.readUTF();
                stringTable[i][1] = dataInputStream.readUTF();
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Returns the value paired with the key, or null when it is missing.
    private static String lookupString(String key) {
        if (stringTable != null) {
            for (int i = 0; i < stringTable.length; i++) {
                if (stringTable[i] != null && stringTable[i][0].equals(key)) {
                    return stringTable[i][1];
                }
            }
        }
        return null;
    }

    private void handleMenuExit() {
        // Modes 1 and 8 return to state 0. Mode 2 flags the exit before switching to state 13. Any
        // other mode leaves the state unchanged.
        switch (menuExitMode) {
            case 1:
            case 8:
                setScreen((byte) 0, false);
                break;
            case 2:
                exitRequested = true;
                setScreen((byte) 13, false);
                break;
        }
    }

    private static void saveLevels() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("levels", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            // The count is written as a single byte, ahead of four UTF strings per level in key,
            // title, description, note order. loadLevels reads them back in the same order.
            out.writeByte(levelCount);
            if (levelCount > 0) {
                for (int i = 0; i < levelCount; i++) {
                    out.writeUTF(levelKeys[i]);
                    out.writeUTF(levelTitles[i]);
                    out.writeUTF(levelDescs[i]);
                    out.writeUTF(levelNotes[i]);
                }
            }
            byte[] bytes = stream.toByteArray();
            // The whole list lives in one record. It is added when the store is empty and
            // otherwise overwritten in place as record 1.
            if (store.getNumRecords() <= 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e2) {
            }
        }
    }

    private static void loadLevels() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("levels", false);
            if (rs == null) {
                throw new Exception();
            }
            if (rs.getNumRecords() <= 0) {
                throw new Exception();
            }
            byte[] record = rs.getRecord(1);
            ByteArrayInputStream bis = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bis);
            // The count is stored as one byte and read back signed. A count of 0 or less skips the
            // loop and leaves the previous arrays in place.
            levelCount = in.readByte();
            if (levelCount > 0) {
                levelTitles = new String[levelCount];
                levelDescs = new String[levelCount];
                levelKeys = new String[levelCount];
                levelNotes = new String[levelCount];
                for (int i = 0; i < levelCount; i++) {
                    levelKeys[i] = in.readUTF();
                    levelTitles[i] = in.readUTF();
                    levelDescs[i] = in.readUTF();
                    levelNotes[i] = in.readUTF();
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e2) {
                }
            }
            try {
                RecordStore.deleteRecordStore("levels");
            } catch (Exception e3) {
            }
            saveLevels();
        }
    }

    public static final void loadSettings() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("all", false);
            if (store == null) {
                throw new Exception();
            }
            // The store must hold exactly four records: settings, two slot records and the
            // progress record. Any other count is handled like a corrupt store.
            if (store.getNumRecords() != 4) {
                throw new Exception();
            }
            byte[] record = store.getRecord(1);
            ByteArrayInputStream recordStream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(recordStream);
            Game.savedOption = in.readByte();
            // the low two bits and bit 3 share one byte
            byte soundBits = in.readByte();
            volume = (byte) (soundBits & 3);
            vibrationBit = (byte) (soundBits & 8);
            fadeLevel = in.readByte();
            shopIndex = in.readByte();
            nextElementId = in.readByte();
            difficulty = in.readByte();
            nickCode = in.readUTF();
            passCode = in.readUTF();
            Sprite.showEffects = in.readBoolean();
            // Only a flag of exactly 1 is followed by a name. Any other value reads no name and
            // leaves customHeroName and heroName as they were.
            if (in.readByte() == 1) {
                customHeroName = true;
                heroName = in.readUTF();
            }
            langIndex = in.readByte();
            musicEnabled = in.readBoolean();
            loadScores(store.getRecord(2), false);
            loadScores(store.getRecord(3), true);
            byte[] progressRecord = store.getRecord(4);
            ByteArrayInputStream progressStream = new ByteArrayInputStream(progressRecord);
            DataInputStream progressIn = new DataInputStream(progressStream);
            // Reads the three save slots back to back, each filling its 8-byte array. lastMode and
            // lastLevel follow directly after the 24 progress bytes.
            for (int slot = 0; slot < 3; slot++) {
                progressIn.read(slotProgress[slot]);
            }
            lastMode = progressIn.readByte();
            lastLevel = progressIn.readByte();
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e2) {
            }
            settingsLoaded = false;
            try {
                RecordStore.deleteRecordStore("all");
            } catch (Exception e3) {
            }
            // default progress copied into every save slot
            levelProgress[0] = 0;
            levelProgress[2] = 1;
            levelProgress[4] = 1;
            levelProgress[6] = 1;
            levelProgress[1] = 1;
            levelProgress[3] = 2;
            levelProgress[5] = 3;
            levelProgress[7] = 4;
            // All three slots start with identical copies. slotProgress rows are 8 bytes, the same
            // length as levelProgress.
            System.arraycopy(levelProgress, 0, slotProgress[0], 0, levelProgress.length);
            System.arraycopy(levelProgress, 0, slotProgress[1], 0, levelProgress.length);
            System.arraycopy(levelProgress, 0, slotProgress[2], 0, levelProgress.length);
            saveAll();
        }
    }

    /**
     * Builds the settings record, which loadSettings reads back as record 1 of the "all" store.
     * The write order must match the read order exactly: option, sound byte, fadeLevel, shopIndex,
     * nextElementId, difficulty, two UTF codes, showEffects, name flag with an optional name,
     * langIndex, musicEnabled.
     */
    private static byte[] serializeGame() throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        dataStream.writeByte(Game.savedOption);
        // Packs two settings into one byte. volume must stay within 0..3 and vibrationBit must
        // only use bit 3, or the masks in loadSettings split them differently on the next load.
        dataStream.writeByte(volume | vibrationBit);
        dataStream.writeByte(fadeLevel);
        dataStream.writeByte(shopIndex);
        dataStream.writeByte(nextElementId);
        dataStream.writeByte(difficulty);
        dataStream.writeUTF(nickCode);
        dataStream.writeUTF(passCode);
        dataStream.writeBoolean(Sprite.showEffects);
        // The flag byte tells the loader whether a UTF name follows. Dropping it would shift every
        // later field by one.
        if (customHeroName) {
            dataStream.writeByte(1);
            dataStream.writeUTF(heroName);
        } else {
            dataStream.writeByte(0);
        }
        // writeByte keeps only the low 8 bits and the value is read back with readByte, so a
        // language index survives only within 0..127.
        dataStream.writeByte(langIndex);
        dataStream.writeBoolean(musicEnabled);
        return byteStream.toByteArray();
    }

    static void loadPlayer() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("player", false);
            if (store == null) {
                throw new Exception();
            }
            // Items are reset before the record is parsed, so the parsed data is applied to a
            // clean item set.
            GameItem.resetAll();
            loadGame(store.getRecord(1));
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
                playerId = "";
            } catch (Exception e2) {
            }
        }
    }

    public static final void savePlayer() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("player", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            // The record starts with the level the game is saved in: loadGame reads it back as
            // levelCode, where the continued game starts.
            out.writeUTF(levelCode);
            // Writes one boolean per entry of Game.unlocked, so the record length depends on that
            // array's length. The same length must be used when the record is read back.
            for (int i = 0; i < Game.unlocked.length; i++) {
                out.writeBoolean(Game.unlocked[i]);
            }
            out.writeBoolean(Config.hintsEnabled);
            out.writeInt(MapObject.maxCombo);
            writeMarkers(out);
            // When a stage is active, it stores its progress before the item, skill and quest
            // sections are encoded. Without an active stage, those sections are written from their
            // current state.
            if (!(Game.instance == null)) {
                Game.instance.savePlayerStats();
            }
            writeStats(out);
            writeSkillData(out);
            writeQuestData(out);
            byte[] bytes = stream.toByteArray();
            // Record 1 holds the whole player save. It is added on the first save and replaced on
            // later ones.
            if (store.getNumRecords() <= 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e2) {
            }
        }
    }

    private static MapObject backSprite;
    private static MapObject[] layers;
    public static boolean active = false;
    public boolean dirty;
    public int selectedIndex;
    public int storyScroll;
    public static ObjectList gunBag = new ObjectList();//bags[1]
    public static ObjectList swordBag = new ObjectList();//bags[0]
    public static ObjectList soulStoneBag = new ObjectList();//bags[2]
    public static ObjectList potionBag = new ObjectList();//bags[3]
    private static int lineOffset = 0;//默认字体高度
    public static GameItem equippedPrimary = null;
    public static GameItem equippedSecondary = null;
    public static MapObject backdrop;
    public static MapObject bannerSprite;
    private static long[] scoresA;
    private static long[] scoresB;
    private static boolean returnToMain;
    public static byte curExp;
    public static String levelCode;
    public static boolean menuInLevel;
    public static boolean waitingForInput;
    public static int saveSlot;
    private short[] tooltipOffset;
    private int tooltipFrame;
    public static int selectedLevel;
    private int cardY;
    public static SmsPurchase levelItem;
    public static int menuAction;

    private static void loadGame(byte[] data) throws IOException {
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);
        waitingForInput = true;
        levelCode = in.readUTF();
        for(int i = 0; i < Game.unlocked.length; i++) {
            Game.unlocked[i] = in.readBoolean();
        }
        Config.hintsEnabled = in.readBoolean();
        MapObject.maxCombo = in.readInt();
        // The markers block comes between maxCombo and the stats block, so its layout must match
        // writeMarkers exactly.
        readMarkers(in);
        // Set before the try so it stays -1 if the stream ends before the stats block.
        Config.savedStats[0] = -1L;
        // Every read in this block must match writeStats in type and order; an int read where a
        // long was written shifts all later fields. saveSlot reads back the int written from it,
        // or -1 when there was no map.
        try {
            saveSlot = in.readInt();
            levelItem.purchased = in.readBoolean();
            // A saved activation opens the shop (its gate) and is not asked for again.
            activeItem.completed = activeItem.isActive = SmsPurchase.purchased;
            SmsPurchase.purchaseCount = in.readInt();
            selectedLevel = in.readInt();
            Game.loadType = (byte) in.readInt();
            //存档版本0_51不保留模式
            if(levelCode.equals("0_51")) {
                Game.loadType = 0;
            }
            Config.playerLevel = in.readInt();
            Config.gold = in.readInt();
            Config.savedStats[0] = in.readInt();
            Config.savedStats[1] = in.readInt();
            Config.savedStats[3] = in.readLong();
            Config.exp = in.readInt();
            Config.savedStats[0] = in.readLong();
            Config.savedStats[1] = in.readLong();
            Config.savedStats[4] = in.readLong();
            Config.savedStats[5] = in.readLong();
            Config.savedStats[6] = in.readLong();
            Config.savedStats[7] = in.readLong();
            Config.strength = in.readInt();
            Config.agility = in.readInt();
            Config.gems = in.readInt();
            Config.intellect = in.readInt();
            Config.attack = in.readInt();
            Config.savedStats[5] = in.readInt();
            Config.speed = in.readInt();
            Config.luck = in.readInt();
            Config.savedStats[11] = in.readInt();
            Config.savedStats[12] = in.readLong();
            Config.savedStats[10] = in.readInt();
            Config.savedStats[2] = in.readLong();
            Config.savedStats[9] = in.readLong();
            Config.savedStats[15] = in.readLong();
        }catch(IOException e) {
            e.printStackTrace();
        }
        readBanks(in);
        readCompanions(in);
    }

    private static void writeStats(DataOutputStream out) {
        try {
            if(saveSlot != -1) {
                out.writeInt(saveSlot);
            }else {
                out.writeInt(-1);
            }
            out.writeBoolean(levelItem.purchased);
            out.writeInt(SmsPurchase.purchaseCount);
            out.writeInt(selectedLevel);
            out.writeInt(Game.loadType);
            out.writeInt(Config.playerLevel);
            out.writeInt(Config.gold);
            out.writeInt((int) Config.savedStats[0]);
            out.writeInt((int) Config.savedStats[1]);
            out.writeLong(Config.savedStats[3]);
            out.writeInt(Config.exp);
            out.writeLong(Config.savedStats[0]);
            out.writeLong(Config.savedStats[1]);
            out.writeLong(Config.savedStats[4]);
            out.writeLong(Config.savedStats[5]);
            out.writeLong(Config.savedStats[6]);
            out.writeLong(Config.savedStats[7]);
            out.writeInt(Config.strength);
            out.writeInt(Config.agility);
            out.writeInt(Config.gems);
            out.writeInt(Config.intellect);
            out.writeInt(Config.attack);
            out.writeInt((int) Config.savedStats[5]);
            out.writeInt(Config.speed);
            out.writeInt(Config.luck);
            out.writeInt((int) Config.savedStats[11]);
            out.writeLong(Config.savedStats[12]);
            out.writeInt((int) Config.savedStats[10]);
            out.writeLong(Config.savedStats[2]);
            out.writeLong(Config.savedStats[9]);
            out.writeLong(Config.savedStats[15]);
        }catch(IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeBanks(DataOutputStream out) {
        for(int i = 0; i < bags.length; i++) {
            // The count is the list size, so bank lists must hold no nulls, or the count says more
            // items than are written.
            int size = bags[i].size();
            try {
                out.writeInt(size);
            }catch(IOException e) {
                e.printStackTrace();
            }
            for(int j = 0; j < size; j++) {
                writeItem(out, (GameItem) bags[i].get(j));
            }
        }
    }

    private static void readBanks(DataInputStream in) {
        for(int i = 0; i < bags.length; i++) {
            // If any slot is null, all four are rebound to the named lists before clearing.
            if(null == bags[i]) {
                bags[0] = swordBag;
                bags[1] = gunBag;
                bags[2] = soulStoneBag;
                bags[3] = potionBag;
            }
            bags[i].clear();
            int count = 0;
            try {
                // A failed count read leaves 0, so that bank stays empty.
                count = in.readInt();
            }catch(IOException e) {
                e.printStackTrace();
            }
            for(int j = 0; j < count; j++) {
                readItem(in, bags, true);
            }
        }
    }

    private static GameItem readItem(DataInputStream in, ObjectList[] lists, boolean addToList) {
        try {
            int type = in.readInt();
            int subtype = in.readInt();
            int index = in.readInt();
            int count = in.readInt();
            GameItem item = new GameItem(index, (byte) type, subtype, count);
            item.price = (byte) in.readInt();
            item.grade = (byte) in.readInt();
            item.durability = in.readInt();
            item.maxDurability = in.readInt();
            item.level = (byte) in.readInt();
            item.bonusLevel = in.readShort();
            item.bound = in.readBoolean();
            item.identified = in.readBoolean();
            item.marked = in.readBoolean();
            item.equipped = in.readBoolean();
            // The equipped weapon or armor is whichever item of that type with the flag set is
            // read last.
            if(item.equipped) {
                if(type == 0) {
                    equippedPrimary = item;
                }else if(type == 1) {
                    equippedSecondary = item;
                }
            }
            item.attack = in.readInt();
            item.defense = in.readInt();
            item.magic = in.readInt();
            item.resist = in.readInt();
            item.health = in.readInt();
            item.mana = in.readInt();
            item.speed = in.readInt();
            item.critical = in.readInt();
            item.dodge = in.readInt();
            item.accuracy = in.readInt();
            // Speed is read a second time because writeItem writes it twice; both sides must keep
            // the pair or every later field shifts.
            item.speed = in.readInt();
            item.block = in.readInt();
            item.luck = in.readInt();
            item.strength = in.readInt();
            item.agility = in.readInt();
            switch(type) {
              case 0:
                item.name = GameItem.swordNames[index];
                // Special names are 1-based against index, so index 1 reads entry 0, and index 0
                // never gets one.
                if(item.bonusLevel > 0 && index > 0 && index <= GameItem.swordEnhancedNames.length) {
                    item.name = GameItem.swordEnhancedNames[index - 1];
                }
                break;
              case 1:
                item.name = GameItem.gunNames[index];
                if(item.bonusLevel > 0 && index > 0 && index <= GameItem.gunEnhancedNames.length) {
                    item.name = GameItem.gunEnhancedNames[index - 1];
                }
                break;
              case 2:
                item.name = GameItem.soulStoneNames[index];
                break;
              default:
                item.name = "\u56de\u590d\u836f";
                break;
            }
            // Any bonusLevel from 0 up replaces the type name. Below 100 it indexes allItemNames
            // directly; from 100 it is shifted down by 80, so 105 reads allItemNames[25]. Negative
            // values keep the name from the switch.
            if(item.bonusLevel >= 0) {
                if(item.bonusLevel < 100) {
                    item.name = GameItem.allItemNames[item.bonusLevel];
                }else {
                    item.name = GameItem.allItemNames[item.bonusLevel - 80];
                }
            }
            //类型0和1带有8项属性和3个镶嵌槽
            if(item.category == 0 || item.category == 1) {
                for(int i = 0; i < 8; i++) {
                    item.statIndexes[i] = (byte) in.readInt();
                    item.statValues[i] = in.readInt();
                }
                for(int i = 0; i < 3; i++) {
                    int filled = in.readInt();
                    // Flag 1 means a nested item follows. It is read with addToList false, so
                    // socketed items never enter a bank list.
                    if(filled == 1) {
                        item.socketFilled[i] = true;
                        item.socketed[i] = new GameItem();
                        item.socketed[i] = readItem(in, lists, false);
                    }else {
                        item.socketFilled[i] = false;
                        item.socketed[i] = null;
                    }
                }
            }
            if(addToList) {
                // Each item is filed under lists[type], not under the bank whose count block it
                // came from, so type must be 0 to 3 to index bags.
                lists[type].add(item);
            }
            return item;
        }catch(IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void writeItem(DataOutputStream out, GameItem item) {
        // Writes nothing for null. Callers that already wrote a count or flag for this item depend
        // on it being non-null.
        if(item == null) {
            return;
        }
        try {
            out.writeInt(item.category);
            out.writeInt(item.subType);
            out.writeInt(item.level);
            out.writeInt(item.usesLeft);
            out.writeInt(item.price);
            out.writeInt(item.grade);
            out.writeInt(item.durability);
            out.writeInt(item.maxDurability);
            out.writeInt(item.level);
            out.writeShort(item.bonusLevel);
            out.writeBoolean(item.bound);
            out.writeBoolean(item.identified);
            out.writeBoolean(item.marked);
            out.writeBoolean(item.equipped);
            out.writeInt(item.attack);
            out.writeInt(item.defense);
            out.writeInt(item.magic);
            out.writeInt(item.resist);
            out.writeInt(item.health);
            out.writeInt(item.mana);
            out.writeInt(item.speed);
            out.writeInt(item.critical);
            out.writeInt(item.dodge);
            out.writeInt(item.accuracy);
            // Second speed write, matched by the second read in readItem.
            out.writeInt(item.speed);
            out.writeInt(item.block);
            out.writeInt(item.luck);
            out.writeInt(item.strength);
            out.writeInt(item.agility);
            if(item.category == 0 || item.category == 1) {
                for(int i = 0; i < 8; i++) {
                    out.writeInt(item.statIndexes[i]);
                    out.writeInt(item.statValues[i]);
                }
                for(int i = 0; i < 3; i++) {
                    // socketFilled and socketed must agree: a true flag with a null item writes
                    // 1 and then nothing, and the reader would take the next item's fields as the
                    // socket's.
                    out.writeInt(item.socketFilled[i] ? 1 : 0);
                    writeItem(out, item.socketed[i]);
                }
            }
        }catch(IOException e) {
            e.printStackTrace();
        }
    }

    private static void readMarkers(DataInputStream in) {
        try {
            TileMap.dataLoaded = in.readBoolean();
            TileMap.resizeMapTable(TileMap.mapCount = in.readInt());
            for(int i = 0; i < TileMap.mapCount; i++) {
                TileMap.mapFileNames[i] = in.readUTF();
                TileMap.mapOffsets[i][0] = in.readInt();
                TileMap.mapOffsets[i][1] = in.readInt();
                TileMap.mapLevels[i] = in.readInt();
                TileMap.mapSubtitles[i] = in.readUTF();
                TileMap.mapTitles[i] = in.readUTF();
            }
            // When called from loadGame the stream wraps a ByteArrayInputStream, whose close has
            // no effect, so readBanks and readCompanions can still read after this.
            in.close();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    private static void readCompanions(DataInputStream in) {
        try {
            if(Config.companions != null) {
                int length = Config.companions.length;
                if(Config.companions[0] == null) {
                    Companion.loadTables();
                }
                for(int i = 0; i < length; i++) {
                    if(Config.companions[i] != null) {
                        // Only non-null slots consume data, the same rule writeCompanions uses, so
                        // the slot layout at load time must match the one at save time.
                        int kind = in.readInt();
                        int level = in.readInt();
                        Config.companions[i].kind = kind;
                        Config.companions[i].level = (byte) level;
                        Companion companion = Config.companions[i];
                        if(Companion.levelStats != null) {
                            // Levels outside 1 to 20 keep whatever stats the companion already
                            // had. Level 5 reads row 4.
                            if(level > 0 && level <= 20) {
                                companion.attack = Companion.levelStats[kind][level - 1][0];
                                companion.defense = Companion.levelStats[kind][level - 1][1];
                                companion.health = Companion.levelStats[kind][level - 1][2];
                                companion.speed = Companion.levelStats[kind][level - 1][3];
                            }
                            Config.companions[i].icon = Companion.kindIcons[kind] - 1;
                            Config.companions[i].name = Companion.kindNames[kind];
                            Config.companions[i].range = Companion.kindRanges[kind];
                            Config.companions[i].cost = Companion.kindCosts[kind];
                            Config.companions[i].element = Companion.kindElements[kind];
                            Config.companions[i].skill = Companion.kindSkills[kind];
                            Config.companions[i].description = Companion.kindDescriptions[kind];
                        }
                    }
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeMarkers(DataOutputStream out) {
        try {
            out.writeBoolean(TileMap.dataLoaded);
            out.writeInt(TileMap.mapCount);
            for(int i = 0; i < TileMap.mapCount; i++) {
                out.writeUTF(TileMap.mapFileNames[i]);
                out.writeInt(TileMap.mapOffsets[i][0]);
                out.writeInt(TileMap.mapOffsets[i][1]);
                out.writeInt(TileMap.mapLevels[i]);
                out.writeUTF(TileMap.mapSubtitles[i]);
                out.writeUTF(TileMap.mapTitles[i]);
            }
        }catch(IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeCompanions(DataOutputStream out) {
        try {
            int length = Config.companions.length;
            for(int i = 0; i < length; i++) {
                Companion companion = Config.companions[i];
                if(companion != null) {
                    out.writeInt(companion.kind);
                    out.writeInt(companion.level);
                }
            }
        }catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     把本局得分插入对应的前十名排行榜(降序),有变化时存档,然后切换到结果界面
     */
    public static void saveGame(boolean alternate) {
        long score = MapObject.totalScore;
        // Cleared first, so a repeated call submits 0.
        MapObject.totalScore = 0L;
        boolean inserted = false;
        // true selects scoresA, false selects scoresB.
        long[] scores = alternate ? scoresA : scoresB;
        // Strict less-than, so a score equal to an existing entry goes below it. With 90, 80, 70,
        // a new 80 lands at index 2, 70 moves to index 3 and the tenth entry drops off.
        for(int i = 0; i < 10 && !inserted; i++) {
            if(scores[i] < score) {
                inserted = true;
                for(int j = 9; j > i; j--) {
                    scores[j] = scores[j - 1];
                }
                scores[i] = score;
            }
        }
        // The alternate table saves even when nothing was inserted.
        if(inserted || alternate) {
            saveAll();
            returnToMain = alternate;
        }
        canvas.currentScreen.showSecondScores = !alternate;
        canvas.currentScreen.setScreen((byte) 18, false);
        returnToMain = true;
        // After a score was entered the key is dropped; setScreen has picked the touch buttons.
        GameCanvas.keyState = 0;
    }

    private static void loadScores(byte[] data, boolean alternate) throws IOException {
        long[] scores = alternate ? scoresA : scoresB;
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);
        // Expects exactly ten longs (80 bytes); shorter data throws EOFException out to the
        // caller.
        for(int i = 0; i < 10; i++) {
            scores[i] = in.readLong();
        }
    }

    private static byte[] serializeScores(boolean alternate) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        long[] scores = alternate ? scoresA : scoresB;
        for(int i = 0; i < 10; i++) {
            out.writeLong(scores[i]);
        }
        return bytes.toByteArray();
    }

    private static byte[] serializeSettings() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The three blocks are written raw with no length prefix, so a reader must know each
        // block's size.
        out.write(slotProgress[0]);
        out.write(slotProgress[1]);
        out.write(slotProgress[2]);
        out.writeByte(lastMode);
        out.writeByte(lastLevel);
        return bytes.toByteArray();
    }

    /**
     存档到记录库"all": 1 游戏数据, 2 和 3 两个排行榜, 4 设置
     */
    public static final void saveAll() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("all", true);
            // Only an exact count of four rewrites record ids 1 to 4 in place. Any other count,
            // including zero, appends a new set of four.
            if(store.getNumRecords() != 4) {
                byte[] game = serializeGame();
                store.addRecord(game, 0, game.length);
                // Record 2 holds scoresB and record 3 holds scoresA, because false selects
                // scoresB.
                byte[] scores = serializeScores(false);
                store.addRecord(scores, 0, scores.length);
                byte[] altScores = serializeScores(true);
                store.addRecord(altScores, 0, altScores.length);
                byte[] settings = serializeSettings();
                store.addRecord(settings, 0, settings.length);
            }else {
                byte[] game = serializeGame();
                store.setRecord(1, game, 0, game.length);
                byte[] scores = serializeScores(false);
                store.setRecord(2, scores, 0, scores.length);
                byte[] altScores = serializeScores(true);
                store.setRecord(3, altScores, 0, altScores.length);
                byte[] settings = serializeSettings();
                store.setRecord(4, settings, 0, settings.length);
            }
            store.closeRecordStore();
        }catch(Exception e) {
            try {
                if(store != null) {
                    store.closeRecordStore();
                }
            }catch(Exception closeError) {
            }
        }
    }

    public static void loadStartItems(DataInputStream in) {
        try {
            lineOffset = Font.getDefaultFont().getHeight();
            for(int i = 0; i < storeItems.length; i++) {
                storeItems[i] = new ObjectList();
            }
            for(int i = 0; i < 4; i++) {
                int count = in.readInt();
                for(int j = 0; j < count; j++) {
                    int type = in.readInt();
                    int index = in.readInt();
                    int amount = in.readInt();
                    int level = in.readInt();
                    // Levels in group 2 are lowered by one and clamped at 0: 3 becomes 2, and 1
                    // and 0 both become 0.
                    if(i == 2) {
                        level = --level < 0 ? 0 : level;
                    }
                    int quality = in.readInt();
                    GameItem item;
                    // Type 3 uses the other factory, which takes no index, level or quality.
                    if(type != 3) {
                        item = GameItem.createItem(index, type, 0, level, amount, quality);
                    }else {
                        item = GameItem.createDropItem(type, 0, 1, amount);
                    }
                    storeItems[i].add(item);
                }
            }
            in.close();
            // Banks are bound only after all four groups have been read.
            bags[0] = swordBag;
            bags[1] = gunBag;
            bags[2] = soulStoneBag;
            bags[3] = potionBag;
        }catch(Throwable thrown) {
            // Any failure, checked or not, is rethrown to the caller.
            throw sneakyThrow(thrown);
        }
    }

    private static void initSplash() {
        // Runs once; later calls keep the first sprite and layer array.
        if(backSprite == null) {
            int idx = RenderUtil.indexOfString("splash", Sprite.spriteNames);
            if(idx != -1 && Sprite.animations[idx] == null) {
                Sprite.animations[idx] = Sprite.loadAnimation(Sprite.spriteNames[idx]);
            }
            backSprite = new MapObject();
            backSprite.fixedSprite = true;
            backSprite.sprite = Sprite.animations[idx];
            backSprite.playAction(1, 0, true, true);
            layers = new MapObject[3];
        }
    }

    private void initMap() {
        lineOffset = Font.getDefaultFont().getHeight();
        selectedLevel = -1;
        ready = false;
        RenderUtil.transitionStep = 0;
        int idx = RenderUtil.indexOfString("map", Sprite.spriteNames);
        // The banner is built once; later calls reuse it.
        if(idx != -1 && bannerSprite == null) {
            Sprite.animations[idx] = Sprite.loadAnimation(Sprite.spriteNames[idx]);
            Sprite.loadedIds[0] = (byte) idx;
            bannerSprite = new MapObject();
            bannerSprite.fixedSprite = true;
            bannerSprite.sprite = Sprite.animations[idx];
            bannerSprite.playAction(1, bannerSprite.direction, true, true);
        }
        //最后一个地图标记的坐标
        targetX = TileMap.mapOffsets[TileMap.mapCount - 1][0];
        targetY = TileMap.mapOffsets[TileMap.mapCount - 1][1];
        int menuIdx;
        // The backdrop is built only when the menu sprite is not already in Sprite.animations. If
        // another path loaded it first, backdrop stays null.
        if(backdrop == null && (menuIdx = RenderUtil.indexOfString(Sprite.menuNames[0], Sprite.spriteNames)) != -1 && Sprite.animations[menuIdx] == null) {
            Sprite.animations[menuIdx] = Sprite.loadAnimation(Sprite.spriteNames[menuIdx]);
            // This overwrites the id stored for the banner above when both load in one call.
            Sprite.loadedIds[0] = (byte) menuIdx;
            backdrop = new MapObject();
            backdrop.fixedSprite = true;
            backdrop.sprite = Sprite.animations[menuIdx];
        }
        if(backdrop != null) {
            tooltipOffset = backdrop.getBodyBoxes(tooltipFrame);
        }
    }

    private static void drawMenu(Graphics g) {
        MapObject.drawFrame(backdrop.sprite, g, GameCanvas.screenWidth >> 1,
                             GameCanvas.screenHeight >> 1, 163, -1, -1, false, false);
        int frame = 0;
        // Rows are sound effects, music and canDraw, 55 px apart at -50, 5 and 60 from center.
        // Frame 169 is shown when on and 170 when off.
        for(int i = 0; i < 3; i++) {
            if(i == 0) {
                if(SoundTrack.sfxVolume > 0) {
                    frame = 169;
                }else {
                    frame = 170;
                }
            }else if(i == 1) {
                if(SoundTrack.musicVolume > 0) {
                    frame = 169;
                }else {
                    frame = 170;
                }
            }else if(i == 2) {
                if(GameCanvas.canDraw) {
                    frame = 169;
                }else {
                    frame = 170;
                }
            }
            MapObject.drawFrame(backdrop.sprite, g, (GameCanvas.screenWidth >> 1) + 30,
                                 (GameCanvas.screenHeight >> 1) - 50 + i * 55, frame, -1, 0, false, false);
        }
        if(menuInLevel) {
            // The cursor sits 15 px below its row: menuAction 0 to 2 gives -35, 20 and 75.
            backdrop.drawAt(g, GameCanvas.screenWidth >> 1,
                                       (GameCanvas.screenHeight >> 1) - 35 + menuAction * 55, false, false, false);
        }
    }

    /**
     * Draws one frame and returns the next index, wrapping to 0. An out-of-range input starts at
     * 0. With three frames, index 2 draws frameSet[2] and returns 0. An empty frameSet throws.
     */
    private static int drawStar(Graphics g, int x, int y, int frameIdx, int[] frameSet) {
        if(frameIdx >= frameSet.length) {
            frameIdx = 0;
        }
        MapObject.drawFrame(bannerSprite.sprite, g, x, y, frameSet[frameIdx], 0, 0, false, false);
        frameIdx++;
        if(frameIdx >= frameSet.length) {
            frameIdx = 0;
        }
        return frameIdx;
    }

  public static boolean enabled = false;
  private static SmsPurchase secondFont;
  public static boolean started = false;
  public int counter;
  public int[] params;
  public static Sprite arrowPrompt = new Sprite();
  public static Sprite iapNumber = new Sprite();
  private static boolean pending;
  public static TileMap currentEntity = null;
  public static byte stage;
  private static byte backupLevel = 50;
  private static boolean compactMode = false;
  public static byte subState;
  private static Sprite bgPrimary;
  private static Sprite bgSecondary;
  private boolean hasFocus;
  private int markX;
  private int markY;
  private int markZ;
  public static byte levelIndex;
  public boolean fromMenu;
  private static byte[][] tables;
  public static String title;
  public static byte currentIndex;
  private static Sprite loadingPanel;
  public static Sprite storyPanel;
  private static long blinkTime;
  private static boolean loadingDelayDone;
  private static long loadingStartTime;
  public static int tickCount;
  public static byte lineSpacing;
  public int screenWidth;
  public int height;
  public byte gameState;
  private short[] starPositions;
  private byte[] particleLife;
  private byte[] particleStep;
  private byte[] particleDrift;
  private boolean loadFailed;
  private boolean finishLoading;
  private int particleSpread;
  private int particleBase;
  public byte contentTop;
  public static byte stateCode;
  private int easedHighlightWidth;
  public byte storyMode;
  private int fadeAlpha;
  private int textFade;
  private long charTimer;
  private String typingLine;
  private String typedText;
  private byte[] speakers;
  private boolean typing;
  private long currentTime;
  private String[] storyLines;
  private boolean layoutDone;
  private int scrollPos;
  private byte scrollSpeed;
  private boolean scrolling;
  private long lastScrollTime;
  private Sprite activePanel;
  public static int mapOffsetX;
  public static int mapOffsetY;
  private static int levelRow;
  private static int levelCol;
  public static int targetW;
  public static int targetH;
  public static boolean canExit;
  private static Image spLogoImage;
  private static Image cpLogoImage;
  private static int logoTimer;
  public static int dialogMode;
  public static boolean tapPending;
  public static boolean doubleTapPending;
  private int cursorStep;
  private boolean levelHit;
  private String[] tooltipLines;
  private int textColor;
  private int[] blinkStates;
  private int extraIndex;
  private static int blinkCounter;
  private double pauseStart;
  private double pauseLimit;
  private int lineEnds;
  private int currentLine;
  private int detailPages;
  private int entryChoice;
  private int savedEntryRow;
  public static String currentLevelName;
  private int entryRow;
  public static SmsPurchase activeFont;


  public GameState(byte gameState, byte level) {
    this.hasFocus = false;
    this.markX = 0;
    this.markY = 0;
    this.markZ = 0;
    this.gameState = -1;
    this.particleSpread = 5;
    this.particleBase = 1;
    this.contentTop = 20;
    this.easedHighlightWidth = 50;
    this.storyMode = 0;
    this.typedText = "";
    this.layoutDone = true;
    this.scrollSpeed = 1;
    this.scrolling = true;
    this.tooltipFrame = 182;
    this.cursorX = 110;
    this.cursorY = 110;
    this.cursorStep = 5;
    this.levelHit = false;
    this.tooltipLines = null;
    this.textColor = 0;
    this.blinkStates = new int[0];
    this.extraIndex = 0;
    this.pauseStart = 0.0;
    this.pauseLimit = 1500.0;
    this.lineEnds = 0;
    this.currentLine = 0;
    this.charIndex = 0;
    this.detailPages = 0;
    this.entryChoice = 0;
    this.savedEntryRow = 0;
    this.entryRow = 0;
    // The five rows of the level-code screen (menu state 2): entering it places them, each update
    // moves them 6 px towards 0.
    this.slotPositions = new int[5];

    centerX = (Main.screenWidth >> 1) - GameCanvas.marginX;
    GameObject.getText(53);
    this.screenWidth = GameCanvas.screenWidth;
    this.height = GameCanvas.screenHeight;
    if (compactMode) {
      lineSpacing = 12;
    }

    this.gameState = gameState;
    GameCanvas.setClosePosition(this.gameState);

    // Logo, story and gameState 2 screens do not show the loading screen, and neither does a load
    // already in progress.
    if (this.gameState != -3 && this.gameState != -4 && this.gameState != 2 && !canvas.loading) {
      canvas.loadLoadingScreen();
    }
    switch (gameState) {
      case -4:
        try {
          spLogoImage = Image.createImage("/spLogo.png");
          cpLogoImage = Image.createImage("/cpLogo.png");
        } catch (IOException e) {
          e.printStackTrace();
        }

        GameCanvas.uiButtons = TouchRegion.confirmButtons;

        initSplash();
        canvas.advanceLoading();
        return;
      case -2:
      case -1:
        this.loadFailed = true;
        (new Thread(this)).start();
        return;
      case 0:
        return;
      case 1:
      case 2:
        // Collects garbage twice around a half-second pause before the worker thread starts.
        Runtime.getRuntime().gc();
        System.gc();
        try {
          Thread.sleep(500L);
        } catch (Exception e) {
        }
        Runtime.getRuntime().gc();
        System.gc();
        // The menu screen draws twenty stars behind its menus.
        allocateParticles(20);
        (new Thread(this)).start();
        break;
      case 4:
        TileMap.loadMapTable();
        initMap();
        // The map is built here, not by a loader thread: the loading screen ends, as for mode -4.
        canvas.advanceLoading();
        return;
      default:
        break;
    }
  }


  public final void allocateParticles(int count) {
    // Two shorts per particle: x at i << 1 and y at (i << 1) + 1.
    this.starPositions = new short[count << 1];
    this.particleLife = new byte[count];
    this.particleStep = new byte[count];
    this.particleDrift = new byte[count];
  }


  public void update() {
    long now = System.currentTimeMillis();

    tick();

    if (this.dirty) {
      activeFont.update();
      return;
    }
    if (this.gameState == 4) {
      int keys;
      boolean keyLeft = ((keys = GameCanvas.keyState) & 8) != 0;
      boolean keyRight = (keys & 0x10) != 0;
      boolean keyUp = (keys & 2) != 0;
      boolean keyDown = (keys & 4) != 0;

      if (selectedLevel == -1) {
        tapPending = false;
        dialogMode = 0;
      }

      // a pending map message is dismissed by any key
      if (TileMap.mapMessageShown) {
        // Clearing keyState stops the dismissing press from also moving the cursor. The map does
        // nothing else while the message is shown.
        if (keys != 0) {
          TileMap.mapMessageShown = false;
          GameCanvas.keyState = 0;
          dialogMode = 0;
        }
        return;
      }

      // Clamping after each direction keeps the cursor within 0 to screen size minus 10.
      this.cursorX += keyLeft ? -this.cursorStep : 0;
      this.cursorX = this.cursorX <= 0 ? 0 : this.cursorX;
      this.cursorX += keyRight ? this.cursorStep : 0;
      this.cursorX = this.cursorX >= GameCanvas.screenWidth - 10 ? GameCanvas.screenWidth - 10 : this.cursorX;
      this.cursorY += keyUp ? -this.cursorStep : 0;
      this.cursorY = this.cursorY <= 0 ? 0 : this.cursorY;
      this.cursorY += keyDown ? this.cursorStep : 0;
      this.cursorY = this.cursorY >= GameCanvas.screenHeight - 10 ? GameCanvas.screenHeight - 10 : this.cursorY;
      // Keys stand in for the pointer: the cursor they move is where the pointer points, select
      // on a stage opens its confirm box and a second select enters it, as the two taps do.
      if ((keys & 30) != 0) {
        GameCanvas.pX = this.cursorX;
        GameCanvas.pY = this.cursorY + 20;
      }
      if ((keys & 0x20) != 0 && selectedLevel != -1) {
        GameCanvas.keyState = 0;
        dialogMode = dialogMode == 0 ? 1 : 2;
      }

      if (selectedLevel != -1 && dialogMode == 0) {
        // A tap counts only inside a 30x30 box around the cursor, shifted by leftInset.
        if (tapPending && TouchRegion.contains(GameCanvas.pX, GameCanvas.pY, this.cursorX - 10 - GameCanvas.leftInset, this.cursorY - 10, 30, 30)) {
          dialogMode = 1;
        }
        tapPending = false;
      }

      // Without an open dialog the pointer drives the cursor, 20 pixels above the touch,
      // overriding key movement.
      if (dialogMode == 0) {
        this.cursorX = GameCanvas.pX;
        this.cursorY = GameCanvas.pY - 20;
      } else if (doubleTapPending) {
        // A second tap inside the central 60x50 box confirms (mode 2), and anywhere else cancels.
        if (TouchRegion.contains(GameCanvas.pX, GameCanvas.pY, (GameCanvas.screenWidth >> 1) - 30 - GameCanvas.leftInset, (GameCanvas.screenHeight >> 1) - 25, 60, 50)) {
          dialogMode = 2;
        } else {
          dialogMode = 0;
        }
        doubleTapPending = false;
      }

      this.tooltipFrame = 182;
      if (dialogMode == 0) {
        // selectedLevel becomes -1 only when the last map misses. With mapCount 0 it keeps its old
        // value.
        for (int i = 0; i < TileMap.mapCount; i++) {
          // A 2x2 probe at cursor +7 against a 30x30 icon raised by 13 pixels.
          this.levelHit = RenderUtil.rectsIntersect(this.cursorX + 7, this.cursorY + 7, 2, 2, TileMap.mapOffsets[i][0], TileMap.mapOffsets[i][1] - 13, 30, 30);

          if (this.levelHit) {
            selectedLevel = i;

            if (selectedLevel == TileMap.mapCount - 1) {
              this.tooltipFrame = 183;
            }

            this.tooltipLines = RenderUtil.splitString(TileMap.mapSubtitles[i], "|");
            // Locked maps whose subtitle has more than three parts show "???".
            if (TileMap.mapLevels[i] == 0 && this.tooltipLines != null && this.tooltipLines.length > 3) {
              this.tooltipLines = new String[]{"???"};
              this.tooltipFrame = 183;
            }
            break;
          }

          if (i == TileMap.mapCount - 1) {
            selectedLevel = -1;
          }
        }
      }

      if (selectedLevel != -1 && dialogMode == 2) {
        // Locked maps only raise a message. Indices from firstLevelGatedMap up get the second text.
        if (0 == TileMap.mapLevels[selectedLevel]) {
          TileMap.mapMessage = "地图未解锁！";
          TileMap.mapMessageShown = true;
          GameCanvas.keyState = 0;

          if (selectedLevel >= TileMap.firstLevelGatedMap) {
            TileMap.mapMessage = "等级不够！";
          }
          return;
        }

        dialogMode = 0;

        currentLevelName = TileMap.mapSubtitles[selectedLevel];
        levelCode = TileMap.mapFileNames[selectedLevel];
        Game.setNextLevel(levelCode);

        canvas.currentScreen = new GameState((byte) 1, (byte) 0);

        TileMap.releaseResources();
      }

      // This key skips selection and loads level "0_51".
      if ((keys & 0x80) != 0) {
        TileMap.releaseResources();
        levelCode = "0_51";
        // The level loader builds levelName, as for a chosen stage above.
        Game.setNextLevel(levelCode);
        canvas.currentScreen = new GameState((byte) 1, (byte) 0);
      }

      if (backdrop != null) {
        this.tooltipOffset = backdrop.getBodyBoxes(this.tooltipFrame);
      }

      return;
    }

    if (this.gameState == -4) {
      logoTimer++;
    }

    if (this.gameState == 3) {
      if ((GameCanvas.keyState & 0x40) != 0) {
        try {
          Main.exit();
          Main.midlet.platformRequest(SmsPurchase.serverUrl);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      if ((GameCanvas.keyState & 0x80) != 0) {
        Main.exit();
      }
    }

    if (this.gameState == 1) {
      return;
    }

    if (this.gameState != -1 && this.gameState != -2) {
      if (this.gameState == 2) {
        updateMenu();
        updateParticles(false);
      }

      if (this.gameState == -3) {
        boolean goback = false;
        // blink toggles after more than 200 ms of accumulated frame time.
        if (this.currentTime - blinkTime > 200L) {
          blinkTime = this.currentTime;
          blink = !blink;
        }

        // holding the key speeds the story up
        int jump;
        // scrollSpeed is jump * 3 / 4 in integer maths: 5 gives 3 and 2 gives 1.
        if ((GameCanvas.keyState & 0x20) != 0) {
          jump = 5;
          this.pauseLimit = 500.0D;
        } else {
          jump = 2;
          this.pauseLimit = 1500.0D;
        }
        if (this.activePanel == bgSecondary) {
          // The second panel scrolls backwards.
          this.scrollSpeed = (byte) -(jump * 3 / 4);
        } else {
          this.scrollSpeed = (byte) (jump * 3 / 4);
        }

        this.fromMenu = false;
        this.currentTime += GameCanvas.frameTime;

        // Steps at most once per 50 ms of accumulated frame time. Scrolling ends only when the
        // position is back at 0 and every story line has been shown. The position is then parked
        // at -1.
        if (this.scrolling && this.currentTime - this.lastScrollTime > 50L) {
          this.lastScrollTime = this.currentTime;
          this.scrollPos += this.scrollSpeed;
          if (this.scrollPos < 0) {
            this.scrollPos = 0;
          }
          if (this.scrollPos <= 0 && this.layoutDone) {
            this.scrolling = false;
            this.scrollPos = -1;
            if (this.storyMode == 1) {
              bgPrimary = null;
              bgSecondary = null;
              levelIndex = backupLevel;
              worldIndex = 6;
              stageIndex = 50;
              Game.reloadRequested = true;
              MapObject.resetStats();
              canvas.currentScreen = new GameState((byte) 1, (byte) 0);
            } else if (this.storyMode == 2) {
              this.storyMode = 3;
              this.lines = GameObject.wrapText(GameObject.getText(224), this.screenWidth - 20, smallFont);
              setTitle(this.lines[0]);
              this.typing = true;
              int count = this.lines.length;
              this.speakers = new byte[count];
              // a "$NN" prefix marks a line with a speaker index
              for (int i = 0; i < count; i++) {
                this.speakers[i] = -1;
                if (this.lines[i].length() > 3) {
                  String speaker = this.lines[i].substring(1, 3);
                  if (this.lines[i].charAt(0) == '$') {
                    this.speakers[i] = (byte) (Integer.parseInt(speaker) - 1);
                    this.lines[i] = this.lines[i].substring(3);
                  }
                }
              }
              // The first line is typed without its "$NN" speaker tag, like the lines after it.
              setTitle(this.lines[0]);
            } else if (this.storyMode == 4) {
              goback = true;
            }
          } else if (this.scrollPos >= this.activePanel.width - GameCanvas.screenWidth) {
            this.activePanel = bgSecondary;
            this.scrollPos = this.activePanel.width - GameCanvas.screenWidth;
            this.scrollSpeed = (byte) -(jump * 3 / 4);
          }
        }

        // 5 / jump is integer division, so the text advances every second tick normally (jump 2)
        // and every tick with the key held (jump 5).
        if (blinkCounter % (5 / jump) == 0) {
          if (this.pauseStart == 0.0D) {
            this.charIndex++;
          }
          // Every third line end pauses: the first two line ends advance at once, the third holds
          // for pauseLimit ms (1500, or 500 with the key held). Then lineEnds goes back to 0.
          // While paused, charIndex does not advance.
          if (!this.layoutDone && this.charIndex > this.storyLines[this.currentLine].length()) {
            if (this.pauseStart == 0.0D) {
              this.lineEnds++;
            }
            if (this.lineEnds > 2 && this.pauseStart == 0.0D) {
              this.lineEnds = 2;
              this.pauseStart = System.currentTimeMillis();
            }
            if (this.pauseStart != 0.0D && System.currentTimeMillis() - this.pauseStart > this.pauseLimit) {
              this.lineEnds = 0;
            }
            if (this.lineEnds == 0 && this.pauseStart != 0.0D || this.pauseStart == 0.0D) {
              this.charIndex = 0;
              this.currentLine++;
              this.pauseStart = 0.0D;
            }
            if (this.currentLine >= this.storyLines.length) {
              this.layoutDone = true;
            }
          }
        }
        // Types one character per 130 ms. textFade ramps 0 to 255 within each character, e.g. 65
        // ms gives 128.
        if (this.typing) {
          int progress = this.typingLine.length();
          int shift = this.typedText.length();
          long time = this.currentTime - this.charTimer;
          if (progress != shift) {
            if (time > 130L) {
              this.charTimer = this.currentTime;
              this.typedText = this.typedText + this.typingLine.charAt(shift);
            }

            if (this.typingLine.charAt(shift) != ' ') {
              MapObject.nextModulo(25);
            }

            this.textFade = ((int) time << 8) / 130;
            if (this.textFade < 0) {
              this.textFade = 0;
            }
            if (this.textFade > 255) {
              this.textFade = 255;
            }
            this.fadeAlpha = 255;
          } else if (time > 2000L) {
            this.fadeAlpha = 0;
            if (++this.lineIndex == this.lines.length) {
              this.typing = false;
              this.activePanel = null;
              loadText(225);
              this.storyMode = 4;
              goback = true;
            } else {
              setTitle(this.lines[this.lineIndex]);
            }
          } else {
            this.fadeAlpha = 255 - ((int) time << 8) / 2000;
            if (this.fadeAlpha < 0) {
              this.fadeAlpha = 0;
            }
            if (this.fadeAlpha > 255) {
              this.fadeAlpha = 255;
            }
          }
        }

        // Any key, or goback, ends the story. Mode 1 restarts play at backupLevel, and modes 2 to
        // 4 open gameState 2.
        if (GameCanvas.keyState != 0 || goback) {
          GameCanvas.keyState = 0;
          switch (this.storyMode) {
            case 1:
              bgPrimary = null;
              bgSecondary = null;
              levelIndex = backupLevel;
              worldIndex = 6;
              stageIndex = 50;
              Game.reloadRequested = true;
              MapObject.resetStats();
              canvas.currentScreen = new GameState((byte) 1, (byte) 0);
              return;
            case 2:
            case 3:
            case 4:
              bgSecondary = null;
              canvas.loadLoadingScreen();
              canvas.currentScreen = new GameState((byte) 2, (byte) 0);
              break;
            default:
              break;
          }
        }
      }
      return;
    }

    // loading screen stays at least two seconds once loading has finished
    if (this.finishLoading) {
      if (!loadingDelayDone) {
        if (loadingStartTime == 0L) {
          loadingStartTime = now;
        }
        if (now - loadingStartTime > 2000L) {
          loadingDelayDone = true;
          return;
        }
      } else {
        loadingPanel = null;
        GameCanvas.keyState = 0;
        // Marking the old screen as 1 makes any later update on it return early.
        canvas.currentScreen.gameState = 1;
        GameCanvas.setScreenMode((byte) 1);
        canvas.currentScreen = new GameState((byte) 2, (byte) 0);
      }
    }
  }


  /**
   * particleLife is each particle's remaining life. It starts at 127 and drops by 5 to 9 per call, so
   * a particle lives 15 to 26 calls before it respawns at a random spot.
   */
  public final void updateParticles(boolean flag) {
    for (int i = 0; i < this.particleLife.length; i++) {
      if (this.particleLife[i] == 0) {
        // A spread of 0 is replaced by 1 with base 0, so particles no longer drift.
        if (this.particleSpread == 0) {
          this.particleSpread = 1;
          this.particleBase = 0;
        }
        this.particleLife[i] = 127;
        this.starPositions[i << 1] = (short) MapObject.nextModulo(this.screenWidth);
        this.starPositions[(i << 1) + 1] = (short) MapObject.nextModulo(this.height);
        this.particleStep[i] = (byte) (MapObject.nextModulo(5) + 5);
        // With the defaults (base 1, spread 5), drift is 5 to 9 pixels leftwards per call.
        this.particleDrift[i] = (byte) (this.particleBase * (MapObject.nextModulo(this.particleSpread) + this.particleSpread));
      } else {
        this.starPositions[i << 1] -= this.particleDrift[i];
        this.particleLife[i] -= this.particleStep[i];
        if (this.particleLife[i] < 0) {
          this.particleLife[i] = 0;
        }
      }
    }
  }


  public static void loadLevelByKey(String key) {
    String value = lookupString(key);

    if (value != null
            && !key.equals("6_51")
            && !key.equals("6_52")
            && !key.equals("6_53")
            && !key.equals("6_54")
            && !key.equals("6_55")
            && !key.equals("6_56")
            && !key.equals("6_57")) {
      // The value needs at least 7 characters, with digits at 0 to 2 and 4 to 6, e.g. "012,034"
      // gives row 12, column 34.
      levelRow = Integer.parseInt(value.substring(0, 3));
      levelCol = Integer.parseInt(value.substring(4, 7));
      int[] result;
      // If no frame box is found, targetW and targetH keep their previous values.
      if ((result = MapObject.getPartRect(bannerSprite.sprite, levelRow, levelCol)) != null) {
        targetW = result[0];
        targetH = result[1];
      }
      mapOffsetX = -targetW;
      mapOffsetY = -targetH;
      backdrop.playAction(54, 5, true, true);
      canExit = true;
      return;
    }
    // A missing value or keys "6_51" to "6_57" leave canExit false.
    canExit = false;
  }

    public boolean loaded;
    public static boolean pausedState = false;
    public int secondaryIndex;
    public int[] bonusIds;
    public static ObjectList partyList = new ObjectList();
    private static int savedListIndex = 0;
    private static boolean alternateLayout;
    private Image[] weaponImages = new Image[5];
    public static int exitMode;
    public static int panelAction = 11;
    private static int savedPanelAction = 104;
    private static int savedScrollOffset = 0;
    public static int itemIndex;
    private static int savedItemIndex;
    public static boolean optionMode;
    public static byte subMode;
    private int stepCount;
    private static int blinkSign = -1;
    private int buttonMode;
    public static MapObject menuSprite;
    private static boolean pendingConfirm;
    public static byte rowHeight;
    public static byte lineHeight;
    private static byte highlight;
    private static MapObject heroSprite;
    public static boolean redrawNeeded;
    private boolean bankSaved = false;
    private static boolean overlayVisible;
    private static byte savedLevel;
    public static String lastLevelName;
    public static byte stageIndex;
    private static byte startStage;
    public static String pendingCode;
    private static byte firstItem;
    private static byte secondItem;
    private static byte thirdItem;
    private static byte fourthItem;
    private static boolean leftSoftKey;
    private static boolean rightSoftKey;
    private static boolean textConfirm;
    private static String textTitle;
    private static String textBody;
    // The cursor memory of setScreen: two bytes, a scroll and an option count for each of the 53 menu states.
    private static byte[] savedCursors;
    private static int[] savedScrolls;
    private static byte[] savedOptionCounts;
    private static int optionCount;
    private static boolean useStatusLabel;
    private static long blinkStartA;
    private static long blinkStartB;
    private static boolean blinkState;
    public static boolean inLevel;
    private byte[] rowTypes;
    private String[] itemTexts;
    private String[][] wrappedTexts;
    private Sprite[] itemBitmaps;
    private int[] alphas;
    private byte rowCount;
    private int visibleRows;
    private int focusRow;
    private int selectableCount;
    public static int cursorRow;
    public static int baseRow;
    private boolean scrollingUp;
    private int rowsPerPage;
    private int currentPage;
    private String pageTitle;
    private boolean paged;
    private byte[] lineOffsets;
    private static GameItem savedItem;
    public static int effectStep;
    public static SmsPurchase activePurchase;
    public static int panelStep;
    public static byte pendingAction;
    private int[] slotPositions;
    public static int animFrame;

    /**
     * Builds the row layout for a menu state, saves the cursor of the state being left and, when
     * restore is true, brings back the saved cursor of the new state.
     */
    public final void setScreen(byte state, boolean restore) {
        textWidth = screenWidth - 40;
        // Lines of text that fit between the top and bottom margins after two option rows are
        // taken off.
        rowsPerPage = (height - 2 * contentTop - 2 * (rowHeight + 4)) / lineHeight;
        scrollingUp = false;
        paged = false;
        // remember the cursor of the state being left
        if (!restore && GameState.currentState != -1) {
            // Two bytes are kept per state: index state*2 holds cursorRow and state*2+1 holds
            // baseRow. Both are cast to byte, so values above 127 come back negative on restore.
            savedCursors[GameState.currentState << 1] = (byte) cursorRow;
            savedCursors[(GameState.currentState << 1) + 1] = (byte) baseRow;
            savedScrolls[GameState.currentState] = scrollY;
            savedOptionCounts[GameState.currentState] = (byte) optionCount;
        }
        setSoftKeys(false, false);
        // The row tables hold 20 rows. Every add* call pre-increments rowCount from -1, so a state
        // that adds more than 20 rows throws ArrayIndexOutOfBoundsException.
        rowTypes = new byte[20];
        itemTexts = new String[20];
        itemBitmaps = new Sprite[20];
        alphas = new int[20];
        wrappedTexts = new String[20][];
        rowCount = -1;
        selectableCount = 0;
        optionCount = 0;
        highlight = -1;
        switch (state) {
            case 0:
                GameCanvas.setClosePosition(2);
                highlight = 0;
                if (inLevel) {
                    int spriteIndex = RenderUtil.indexOfString("mc", Sprite.spriteNames);
                    if (Sprite.animations[spriteIndex] == null) {
                        Sprite.animations[spriteIndex] = Sprite.loadAnimation(Sprite.spriteNames[spriteIndex]);
                    }
                    if (spriteIndex != -1 && heroSprite == null) {
                        (heroSprite = new MapObject()).drawable = true;
                        heroSprite.sprite = Sprite.animations[spriteIndex];
                    }
                    GameCanvas.setClosePosition(2);
                    if (Game.instance != null && null != Game.instance.player) {
                        if (Game.instance.player.role == 0) {
                            heroSprite.playAction(1, 5, true, true);
                        } else if (Game.instance.player.role == 1) {
                            heroSprite.playAction(26, 5, true, true);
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
                // The title is the menu host's screen: the level's touch regions (registered at start
                // and in a level) no longer take taps, so the title buttons' select reaches the menu.
                GameCanvas.setScreenMode((byte) 2);
                buttonMode = 1;
                firstItem = 0;
                secondItem = 1;
                thirdItem = 2;
                fourthItem = 3;
                setSoftKeys(false, false);
                break;
            case 1:
                GameCanvas.setClosePosition(0);
                buttonMode = 2;
                firstItem = 0;
                secondItem = 1;
                setSoftKeys(true, true);
                break;
            case 2:
                SmsPurchase.retryCount = 0;
                try {
                    loadPlayer();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                GameCanvas.setClosePosition(0);
                MapObject.clearAll();
                for (int i1 = 0; i1 < 5; i1++) {
                    slotPositions[i1] = menuTop + i1 * 20;
                }
                setSoftKeys(true, true);
                break;
            case 3:
            case 5:
                GameCanvas.setClosePosition(2);
                break;
            case 4:
            case 6:
            case 29:
                GameCanvas.setClosePosition(1);
                optionMode = false;
                break;
            case 11:
                GameCanvas.setClosePosition(3);
                textWidth = 230;
                // Two lines are reserved for the page header and footer. A font height of 16 gives
                // 230 / 16 - 2 = 12 lines per page.
                rowsPerPage = 230 / RenderUtil.lineHeight - 2;
                showText(Sprite.resultText, 56, false);
                refreshPageLabel();
                break;
            case 12:
                GameCanvas.setClosePosition(0);
                showText(SmsPurchase.message, 61, false);
                break;
            case 13:
                {
                    GameCanvas.setClosePosition(0);
                    addLabel(58);
                    addLabel(99);
                    if (useStatusLabel) {
                        firstItem = addOption(getPlayerName(false));
                    } else {
                        firstItem = addOption(statusText);
                    }
                    secondItem = addOption(100);
                    setSoftKeys(false, true);
                    break;
                }
            case 14:
                {
                    GameCanvas.setClosePosition(0);
                    addLabel(100);
                    firstItem = addOption("");
                    rowTypes[firstItem] = 2;
                    addSeparator(true);
                    rowCount++;
                    rowTypes[rowCount] = 0;
                    itemBitmaps[rowCount] = null;
                    thirdItem = rowCount;
                    fourthItem = addLabel("");
                    layoutInput();
                    setSoftKeys(true, true);
                    break;
                }
            case 15:
                {
                    GameCanvas.setClosePosition(0);
                    if (inLevel) {
                        addLabel(108);
                        break;
                    }
                    // Exit mode 1 saves progress, resets to the start level and stage, and
                    // replaces the active state.
                    if (exitMode == 1) {
                        setSoftKeys(true, true);
                        savePlayer();
                        levelIndex = GameState.backupLevel;
                        stageIndex = startStage;
                        MapObject.clearAll();
                        canvas.currentScreen = new GameState((byte) 1, (byte) 0);
                        break;
                    }
                    addLabel("\u662f\u5426\u9000\u51fa\uff1f");
                    break;
                }
            case 16:
                {
                    GameCanvas.setClosePosition(0);
                    if (Game.loadType != 1) {
                        // Stage indexes run 0..15. After the last stage a fixed label replaces
                        // text 113.
                        if (stageIndex + 1 < 16) {
                            addLabel(113);
                        } else {
                            addLabel("\u606d\u559c\u60a8\u987a\u5229\u901a\u5173");
                        }
                        addSeparator(false);
                        String prefix = new StringBuffer().append(GameObject.getText(109)).append(' ').toString();
                        long total;
                        String percentText;
                        // An empty total skips the division, so zero objects shows "0.0%" instead
                        // of throwing ArithmeticException.
                        if ((total = MapObject.sumShots(false)) == 0L) {
                            percentText = new StringBuffer().append(prefix).append("0.0%").toString();
                        } else {
                            // percentage in 22.10 fixed point
                            long ratio;
                            // Completion percentage in 22.10 fixed point: (100 * found << 10) /
                            // total. For example, 1 of 3 gives 102400 / 3 = 34133, whose whole
                            // part is 34133 >> 10 = 33.
                            long whole = (ratio = (100L * MapObject.sumShots(true) << 10) / total) >> 10;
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
                        addLabel(new StringBuffer().append(GameObject.getText(110)).append(' ').append(Game.formatTime(Game.playTime)).toString());
                        addLabel(new StringBuffer().append(GameObject.getText(111)).append(' ').append(MapObject.kills).toString());
                        // The total shown is escapes plus kills.
                        addLabel(new StringBuffer().append(GameObject.getText(112)).append(' ').append(MapObject.escapes + MapObject.kills).toString());
                        firstItem = addOption(128);
                        break;
                    }
                    addLabel(123);
                    // Game.result 0 selects text 114 and any other result text 115, wrapped to the
                    // screen width less 20.
                    String[] lines = GameObject.wrapText(GameObject.getText(Game.result == 0 ? 114 : 115), screenWidth - 20, smallFont);
                    rowCount++;
                    rowTypes[rowCount] = 3;
                    wrappedTexts[rowCount] = lines;
                    firstItem = addOption(128);
                    addSeparator(true);
                    addLabel(new StringBuffer().append(GameObject.getText(119)).append(' ').append(0).append(' ').append(GameObject.getText(122))
                            .toString());
                    addLabel(new StringBuffer().append(GameObject.getText(120)).append(' ').append(0).append(' ').append(GameObject.getText(122))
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
                    GameCanvas.setClosePosition(2);
                    int spriteIndex;
                    // The menu sprite is loaded and built only while its sprite is not yet cached.
                    // Later entries reuse the existing menuSprite.
                    if ((spriteIndex = RenderUtil.indexOfString(Sprite.defaultNames[0], Sprite.spriteNames)) != -1 && Sprite.animations[spriteIndex] == null) {
                        Sprite.animations[spriteIndex] = Sprite.loadAnimation(Sprite.spriteNames[spriteIndex]);
                        Sprite.loadedIds[0] = (byte) spriteIndex;
                        (backdrop = new MapObject()).drawable = true;
                        backdrop.sprite = Sprite.animations[spriteIndex];
                    }
                    backdrop.playAction(72, 5, true, true);
                    setSoftKeys(true, true);
                    animFrame = 0;
                    overlayVisible = true;
                    break;
                }
            case 23:
                GameCanvas.setClosePosition(2);
                baseRow = 11;
                optionCount = 4;
                // Keeps panelAction within 11..14. When it is out of range, 105 maps to 12 and every
                // other value maps to 11.
                if (panelAction < 11 || panelAction > 14) {
                    if (panelAction != 104 && panelAction == 105) {
                        panelAction = 12;
                    } else {
                        panelAction = 11;
                    }
                }
                scrollOffset = 0;
                itemIndex = 0;
                optionMode = false;
                break;
            case 24:
                GameCanvas.setClosePosition(2);
                break;
            case 26:
                GameCanvas.setClosePosition(0);
                cursorRow = 38;
                baseRow = 38;
                optionCount = 2;
                // cursorRow also serves as the animation index of the menu sprite.
                backdrop.playAction(cursorRow, backdrop.direction, true, true);
                break;
            case 27:
                GameCanvas.setClosePosition(2);
                selectedItem = (GameItem) bags[listIndex].get(itemIndex);
                // This maps 11 to 104 and 12 to 105, the reverse of the mapping applied on
                // entering state 23.
                panelAction = (panelAction = panelAction == 11 ? 104 : panelAction) == 12 ? 105 : panelAction;
                break;
            case 28:
                GameCanvas.setClosePosition(0);
                switch (subMode) {
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                        cursorRow = 34;
                        baseRow = 34;
                        break;
                    case 2:
                        GameCanvas.setClosePosition(1);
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
                backdrop.playAction(cursorRow, backdrop.direction, true, true);
                break;
            case 30:
                GameCanvas.setClosePosition(2);
                alternateLayout = true;
                baseRow = 106;
                optionCount = 4;
                break;
            case 31:
                GameCanvas.setClosePosition(2);
                alternateLayout = false;
                baseRow = 112;
                optionCount = 4;
                break;
            case 32:
                GameCanvas.setClosePosition(0);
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
                GameCanvas.setClosePosition(0);
                stepCount = 0;
                setSoftKeys(true, true);
                break;
            case 35:
                GameCanvas.setClosePosition(0);
                setSoftKeys(true, true);
                break;
            case 36:
                baseRow = 32;
                optionCount = 2;
                cursorRow = baseRow;
                backdrop.playAction(baseRow, 5, true, true);
                GameCanvas.setClosePosition(0);
                break;
            case 38:
                GameCanvas.setClosePosition(0);
                // keep the previous bank view so it can be restored later
                if (!this.bankSaved) {
                    savedItem = (GameItem) bags[listIndex].get(itemIndex);
                    savedListIndex = listIndex;
                    savedItemIndex = itemIndex;
                    savedPanelAction = panelAction;
                    savedScrollOffset = scrollOffset;
                    GameCanvas.setClosePosition(2);
                }
                this.bankSaved = true;
                listIndex = 2;
                itemIndex = 0;
                scrollOffset = 0;
                panelAction = 13;
                optionMode = false;
                selectedItem = (GameItem) bags[listIndex].get(itemIndex);
                break;
            case 39:
                GameCanvas.setClosePosition(3);
                baseRow = 40;
                optionCount = 2;
                selectableCount = 2;
                cursorRow = 40;
                backdrop.playAction(baseRow, 5, true, true);
                break;
            case 40:
                GameCanvas.setClosePosition(2);
                // The page shows the world map's banner, which initMap builds when the world map
                // opens; a game continued straight into a level has not built it yet.
                int mapIndex = RenderUtil.indexOfString("map", Sprite.spriteNames);
                if (bannerSprite == null && mapIndex != -1) {
                    if (Sprite.animations[mapIndex] == null) {
                        Sprite.animations[mapIndex] = Sprite.loadAnimation(Sprite.spriteNames[mapIndex]);
                    }
                    bannerSprite = new MapObject();
                    bannerSprite.fixedSprite = true;
                    bannerSprite.sprite = Sprite.animations[mapIndex];
                }
                loadLevelByKey(levelCode);
                // When loadLevelByKey leaves canExit false, the rest of the method is skipped. The
                // layout is not rebuilt and currentState still names the previous state.
                if (!canExit) {
                    return;
                }
                break;
            case 41:
                baseRow = 55;
                optionCount = 2;
                cursorRow = baseRow;
                backdrop.playAction(baseRow, 5, true, true);
                GameCanvas.setClosePosition(0);
                break;
            case 44:
                effectStep = 0;
                backdrop.playAction(74, backdrop.direction, true, true);
                (activePurchase = activeItem).step = 0;
                break;
            case 45:
                panelStep = 0;
                backdrop.playAction(74, 5, true, true);
                break;
            case 46:
                panelStep = 4;
                break;
            default:
                break;
        }
        GameState.currentState = state;
        // rowCount changes here from the index of the last row added to the number of rows. Three
        // rows added (last index 2) give 3.
        rowCount++;
        // focusRow defaults to one past the last row when no selectable row matches cursorRow.
        focusRow = rowCount;
        // space left for selectable rows after fixed rows are laid out
        int freeHeight = height - 2 * (contentTop + 6);
        for (int row = 0; row < rowCount; row++) {
            if (rowTypes[row] == 0) {
                if (itemBitmaps[row] != null) {
                    freeHeight -= itemBitmaps[row].height + 8;
                }
            } else if (rowTypes[row] == 3) {
                // Paged text rows take no fixed height, because their lines are shown a page at a
                // time.
                if (!paged) {
                    if (wrappedTexts[row] != null) {
                        freeHeight -= wrappedTexts[row].length * lineHeight;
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
        // The canvas picks the touch buttons of a result page by its message frame.
        screenId = messageFrame;
        GameCanvas.selectButtons(GameState.currentState);
    }

    private static void setSoftKeys(boolean left, boolean right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    private void showText(String text, int titleId, boolean confirm) {
        showText(text, GameObject.getText(titleId), false);
    }

    private void showText(String text, String title, boolean confirm) {
        paged = true;
        String[] lines;
        int pages;
        // Ceiling division. 25 lines at 12 per page gives 2 * 12 = 24 < 25, so 3 pages.
        // rowsPerPage must be positive or this divides by zero.
        if ((pages = (lines = GameObject.wrapText(text, textWidth, smallFont)).length / rowsPerPage) * rowsPerPage < lines.length) {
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
        currentPage = 0;
        pageCount = lines.length / rowsPerPage;
        if (pageCount * rowsPerPage < lines.length) {
            pageCount++;
        }
        rowCount++;
        rowTypes[rowCount] = 3;
        wrappedTexts[rowCount] = lines;
        pageTitle = title;
        // thirdItem keeps the index of the paged text row.
        thirdItem = rowCount;
        refreshPageLabel();
    }

    /**
     * Label rows are type 3 and cannot be selected.
     */
    private byte addLabel(int textId) {
        return addLabel(GameObject.getText(textId));
    }

    private byte addLabel(String text) {
        rowCount++;
        rowTypes[rowCount] = 3;
        itemTexts[rowCount] = text;
        return rowCount;
    }

    private byte addOption(int textId) {
        return addOption(GameObject.getText(textId));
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
                Config.attack += item.attack;
                player.defense += item.defense;
                Config.agility += item.agilityBonus;
                Config.luck += item.luckBonus;
                player.critical += item.critRate;
                Config.dodge += item.dodgeBonus;
                Config.accuracy += item.hitBonus;
                player.magic += item.magicBonus;
                player.spirit += item.spiritBonus;
                player.armor += item.armorBonus;
                Config.delayPercent += item.delayPercent;
                Config.speedPercent += item.speedPercent;
                Config.lifeSteal += item.lifeSteal;
                Config.manaGain += item.manaSteal;
                Config.dropBonus += item.dropRate;
                Config.goldBonus += item.extraGold;
            } else {
                player.hp -= item.hpBonus;
                player.maxHp -= item.hpBonus;
                Config.attack -= item.attack;
                player.defense -= item.defense;
                Config.agility -= item.agilityBonus;
                Config.luck -= item.luckBonus;
                player.critical -= item.critRate;
                Config.dodge -= item.dodgeBonus;
                Config.accuracy -= item.hitBonus;
                player.magic -= item.magicBonus;
                player.spirit -= item.spiritBonus;
                player.armor -= item.armorBonus;
                Config.delayPercent -= item.delayPercent;
                Config.speedPercent -= item.speedPercent;
                Config.lifeSteal -= item.lifeSteal;
                Config.manaGain -= item.manaSteal;
                Config.dropBonus -= item.dropRate;
                Config.goldBonus -= item.extraGold;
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
    public static void refreshItem(GameItem item, boolean equip) {
        if (item == null) {
            Config.refreshEquipment(Config.equippedWeapon);
            return;
        }
        Config player = Game.instance.player;
        // category 1 fills the secondary slot and category 0 the primary slot, whatever the role.
        if (equip) {
            if (item.category == 1) {
                GameState.equippedSecondary = item;
            } else if (item.category == 0) {
                equippedPrimary = item;
            }
            if (Game.instance.player.role == 0 && item.category == 0) {
                Config.equippedWeapon = equippedPrimary;
                applyItemStats(player, item, true);
            } else if (Game.instance.player.role == 1 && item.category == 1) {
                Config.equippedWeapon = GameState.equippedSecondary;
                applyItemStats(player, item, true);
            }
            if (Config.autoEquip) {
                item.equipped = true;
            }
            Config.refreshEquipment(Config.equippedWeapon);
            return;
        }
        // Unequipping only removes stats. The equipped references and the equipment refresh are
        // left unchanged.
        if (Game.instance.player.role == 0 && item.category == 0) {
            applyItemStats(player, item, false);
            return;
        }
        if (Game.instance.player.role == 1 && item.category == 1) {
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
            MapObject.setWorld(Game.instance);
            ((Game) this).quitLevel(false);
            clearState();
            backSprite.playAction(13, backSprite.direction, true, false);
            resetEffects();
            // Animation 4 is set only when it is not already playing, so a running loop is not
            // restarted.
            if (4 != backSprite.getAnimId()) {
                backSprite.playAction(4, backSprite.direction, true, true);
            }
        }
        setScreen((byte) 0, false);
    }

	public static boolean menuAnimation = false;
	public static GameState resource;
	public boolean visible;
	/**
	 * Four banks each, chosen by listIndex. activeLists points at one of these two arrays or is
	 * null.
	 */
	public static ObjectList[] storeItems = new ObjectList[4];
	public static ObjectList[] bags = new ObjectList[4];
	public static ObjectList[] activeLists = null;
	public static int listIndex = 0;
	private static boolean browsing;
	public static int menuIndex;
	public static int messageFrame;
	private int optionIndex;
	public static boolean purchaseLocked;
	private boolean comparing = false;
	private static byte[][] tileData;
	public static String pendingText;
	public static int tabIndex;
	private static boolean returnToSubmenu;
	public static boolean iconPending;
	public static int iconIndex;
	private int entryIndex;
	private int entryCount;
	public static int scrollOffset;
	public static int settingIndex;

	/**
	 * Maps the icon cursor to a background action. Unlisted indexes, including the -1 set on
	 * leaving screen 24, play action 1.
	 */
	public static void handleIcons() {
		heroSprite.offsetX = 4;
		byte action = 1;
		switch(iconIndex) {
			case 0:
				action = 12;
				break;
			case 1:
				action = 32;
				break;
			case 2:
				action = 7;
				break;
			case 3:
				action = 33;
				break;
			case 4:
				action = 36;
				break;
			case 5:
				action = 9;
				break;
			case 6:
				action = 8;
				break;
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
			default:
				break;
			case 12:
				action = 11;
				break;
			case 14:
				action = 37;
		}

		heroSprite.playAction(action, 2, true, true);
	}

	// Left/right key handling for the current screen.
	private void moveHorizontal(boolean left, boolean right) {
		// Screen 40 leaves the idle counter running.
		if (currentState != 40) {
			Panel.idleTicks = 0;
		}
		int step = left ? -1 : 1;
		switch (currentState) {
			case 0:
				if (inLevel) {
					activeLists = bags;
					// While a game is active the top menu cycles through indexes 7 to 10, and
					// otherwise through 0 to 5.
					if ((menuIndex += step) > 10) {
						menuIndex = 7;
					} else if (menuIndex < 7) {
						menuIndex = 10;
					}
					if (10 == menuIndex) {
						showPrompt(pendingText);
					}
					if (menuIndex == 8 && Panel.entries != null && Panel.entries.length > 7) {
						// Only the last 15 entries stay enabled. With 20 entries, entries 0 to 4
						// are disabled, and with 8 to 15 entries none are.
						for (int i = 0; i < Panel.entries.length - 15; i++) {
							Panel.entries[i].disabled = true;
						}
					}
				} else {
					if (left) {
						if (menuIndex > 0) {
							menuIndex--;
						} else {
							menuIndex = 5;
						}
					} else if (right) {
						if (menuIndex < 5) {
							menuIndex++;
						} else {
							menuIndex = 0;
						}
					}
					refreshMenu();
					if (true == menuAnimation) {
						backSprite.playAction(menuIndex + 4, 0, true, true);
					}
				}
				System.out.println(new StringBuffer().append(menuIndex).append(" ").toString());
				listIndex = 0;
				return;
			case 2:
				return;
			case 3:
			case 27:
			case 38:
				if (!optionMode) {
					if ((itemIndex += step) < 0) {
						itemIndex = bags[listIndex].size() - 1;
					} else if (itemIndex >= bags[listIndex].size()) {
						itemIndex = 0;
					}
					updateScroll();
					selectedItem = (GameItem) bags[listIndex].get(itemIndex);
					return;
				}
				break;
			case 5:
				if (!optionMode) {
					itemIndex = (itemIndex = (itemIndex += step) == storeItems[listIndex].size() ? 0 : itemIndex) < 0 ? storeItems[listIndex].size() - 1 : itemIndex;
					updateScroll();
					selectedItem = (GameItem) storeItems[listIndex].get(itemIndex);
				}
				break;
			case 11:
			case 12:
			case 19:
				// Adding pageCount first keeps the result non-negative: page 0 of 3 moving left
				// gives (0+3-1)%3 = 2. A pageCount of zero throws ArithmeticException.
				currentPage = (currentPage + pageCount + step) % pageCount;
				refreshPageLabel();
				return;
			case 14:
				tabIndex = (tabIndex + 3 + step) % 3;
				updateTab();
				return;
			case 20:
			case 34:
				// Only settings 0 and 1 are adjusted sideways; setting 2 ignores left and right.
				if (settingIndex < 2) {
					SoundTrack.adjustVolume(left);
					return;
				}
				break;
			case 23:
			case 30:
			case 31:
				scrollOffset = 0;
				panelAction += step;
				// The list and the panel action move together. The list wraps over the four banks,
				// and the action wraps within firstOption to firstOption+optionCount-1.
				listIndex = (listIndex = (listIndex += step) == storeItems.length ? 0 : listIndex) < 0 ? storeItems.length - 1 : listIndex;
				if (panelAction > baseRow + optionCount - 1) {
					panelAction = baseRow;
				} else if (panelAction < baseRow) {
					panelAction = baseRow + optionCount - 1;
				}
				if (currentState != 23 && currentState == 31) {
					return;
				}
				break;
			case 24:
				// Sideways movement clamps at the first and last cell instead of wrapping.
				if (left) {
					if (--iconIndex < 0) {
						iconIndex = 0;
					}
				} else if (right && ++iconIndex >= cellIndexes.length) {
					iconIndex = cellIndexes.length - 1;
				}
				handleIcons();
				return;
			case 25:
				if (left) {
					keyOptions(2);
					return;
				}
				keyOptions(3);
				return;
			case 29:
			case 37:
				// Entry cycling applies only when menuIndex is 9 or messageFrame is 23. Otherwise
				// the key does nothing here.
				if (menuIndex != 9 && messageFrame != 23) {
					break;
				}
				entryIndex += step;
				// entryIndex wraps over 0 to entryCount-1.
				entryIndex = entryIndex < 0 ? entryCount - 1 : entryIndex;
				entryIndex = entryIndex > entryCount - 1 ? 0 : entryIndex;
				return;
			case 33:
				if (left) {
					optionIndex--;
					if (optionIndex < 0) {
						optionIndex = 4;
						return;
					}
					break;
				}
				if (right) {
					optionIndex++;
					if (optionIndex > 4) {
						optionIndex = 0;
						return;
					}
				}
				break;
			case 36:
				// Sideways toggles the same option as up and down, the one selectRow acts on.
				baseRow = cursorRow;
				baseRow = baseRow == 33 ? 32 : 33;
				cursorRow = baseRow;
				backdrop.playAction(baseRow, 5, true, true);
				return;
			case 39:
				if ((cursorRow += step) < baseRow) {
					cursorRow = baseRow + optionCount - 1;
				} else if (cursorRow > baseRow + optionCount - 1) {
					cursorRow = baseRow;
				}
				backdrop.playAction(cursorRow, 5, true, true);
				return;
			case 40:
				// Left raises the x offset and right lowers it, five units per key.
				mapOffsetX += left ? 5 : -5;
				return;
			case 42:
				if (34 == backdrop.getAnimId()) {
					backdrop.playAction(35, 5, true, true);
					return;
				}
				backdrop.playAction(34, 5, true, true);
				return;
			case 43:
				if (left) {
					keyShop(2);
					return;
				}
				keyShop(3);
				return;
			case 44:
				if (left) {
					keyInventory(2);
					return;
				}
				keyInventory(3);
				return;
			case 45:
				if (left) {
					keyStats(2);
					return;
				}
				keyStats(3);
				return;
			default:
				break;
		}
	}

	// Keeps the selected item inside the visible rows of six.
	private static void updateScroll() {
		scrollOffset = 0;
		if (itemIndex >= 12) {
			scrollOffset = ((itemIndex - 12) / 6 + 1) * 6;
		}
		// The formula never exceeds itemIndex, so this clamp only acts when itemIndex is negative,
		// as after wrapping inside an empty list.
		if (scrollOffset > itemIndex) {
			scrollOffset = itemIndex;
		}
	}

	// Up/down key handling for the current screen.
	private void moveVertical(boolean up, boolean down) {
		if (currentState != 40) {
			Panel.idleTicks = 0;
		}
		int step = up ? -1 : 1;
		switch (currentState) {
			case 0:
				if (inLevel) {
					// While a game is active, down on menu item 8 is the only vertical key
					// handled.
					if (menuIndex == 8 && down) {
						setScreen((byte) 23, false);
						return;
					}
					return;
				}
				if (up) {
					if (menuIndex > 0) {
						menuIndex--;
					} else {
						menuIndex = 5;
					}
				} else if (down) {
					if (menuIndex < 5) {
						menuIndex++;
					} else {
						menuIndex = 0;
					}
				}
				refreshMenu();
				if (menuAnimation) {
					backSprite.playAction(menuIndex + 4, 0, true, true);
					return;
				}
				return;
			case 3:
			case 5:
			case 26:
			case 27:
			case 28:
				if (!optionMode && 26 != currentState) {
					itemIndex += step == 1 ? 6 : -6;
					int count = 0;
					if (activeLists != null) {
						count = activeLists[listIndex].size();
					}
					if (currentState == 5) {
						// A jump of one row is clamped to the list ends, not wrapped. With a count
						// of zero the index ends at 0.
						itemIndex = (itemIndex = itemIndex >= count ? count - 1 : itemIndex) < 0 ? 0 : itemIndex;
					} else if (currentState == 27 || currentState == 3) {
						itemIndex = (itemIndex = itemIndex >= count ? count - 1 : itemIndex) < 0 ? 0 : itemIndex;
					}
					if (itemIndex >= 12) {
						scrollOffset = ((itemIndex - 12) / 6 + 1) * 6;
						// Moving up, the formula leaves the item in the second row, so one more
						// row is added to show it in the first. Index 14 gives 6, then 12.
						if (-1 == step && itemIndex - scrollOffset >= 6) {
							scrollOffset += 6;
						}
					}
					// Below index 12 the previous offset is kept unless it now lies past the
					// selected item.
					if (scrollOffset > itemIndex) {
						scrollOffset = itemIndex;
					}
				}
				if (optionMode && (5 == currentState || 3 == currentState || 27 == currentState || 28 == currentState) || 26 == currentState) {
					if ((cursorRow += step) < baseRow) {
						cursorRow = baseRow + optionCount - 1;
					} else if (cursorRow > baseRow + optionCount - 1) {
						cursorRow = baseRow;
					}
					backdrop.playAction(cursorRow, 5, true, true);
				}
				if (activeLists != null) {
					selectedItem = (GameItem) activeLists[listIndex].get(itemIndex);
				}
				return;
			case 20:
			case 34:
				{
					// Settings wrap over 0 to 2. Index 0 enables, 1 disables, and 2 leaves
					// SoundTrack.sfxMode as it is.
					if ((settingIndex = (settingIndex = (settingIndex += step) < 0 ? 2 : settingIndex) > 2 ? 0 : settingIndex) == 0) {
						SoundTrack.sfxMode = true;
					} else if (settingIndex == 1) {
						SoundTrack.sfxMode = false;
					}
					// Each setting owns a pair of actions. Setting 1 without altStyle plays 66+2+1
					// = 69.
					int action = 66 + (settingIndex << 1);
					int variant = Panel.altStyle ? 0 : 1;
					backdrop.playAction(action + variant, 5, true, true);
					return;
				}
			case 23:
				return;
			case 24:
				{
					int target = cellIndexes[iconIndex];
					int bestDistance = 100;
					int bestIndex = -1;
					if (up) {
						target -= 5;
					} else if (down) {
						target += 5;
					}
					// Picks the other cell nearest to a spot five positions away. The strict
					// comparison keeps the lowest index on ties, and cells 100 or more away are
					// never chosen.
					for (int i = 0; i < cellIndexes.length; i++) {
						if (i != iconIndex && bestDistance > Math.abs(cellIndexes[i] - target)) {
							bestDistance = Math.abs(cellIndexes[i] - target);
							bestIndex = i;
						}
					}
					// Down from cell 0 always goes to cell 2, whatever the search found.
					if (iconIndex == 0 && down) {
						iconIndex = 2;
					} else if (bestIndex >= 0) {
						iconIndex = bestIndex;
					}
					handleIcons();
					return;
				}
			case 25:
				if (up) {
					keyOptions(0);
					break;
				}
				keyOptions(1);
				break;
			case 30:
				if (down) {
					activeLists = storeItems;
					itemIndex = 0;
					// The list opens only when the bank's first item is non-null.
					if ((selectedItem = (GameItem) activeLists[listIndex].get(itemIndex)) != null) {
						setScreen((byte) 5, false);
						scrollOffset = 0;
						itemIndex = 0;
						// Entering the list moves actions 106 and 107 up by four, and handleBack
						// takes them down again.
						if (panelAction != 106 && 107 != panelAction) {
							return;
						}
						panelAction += 4;
						return;
					}
				}
				return;
			case 31:
				if (down) {
					setScreen((byte) 3, false);
					// The own bag opens on its first item, as the merchant's stock does.
					itemIndex = 0;
					scrollOffset = 0;
					selectedItem = (GameItem) bags[listIndex].get(itemIndex);
					return;
				}
				return;
			case 36:
				cursorRow = cursorRow == 33 ? 32 : 33;
				backdrop.playAction(cursorRow, 5, true, true);
				return;
			case 38:
				{
					itemIndex += step == 1 ? 6 : -6;
					int count = 0;
					if (activeLists != null) {
						count = activeLists[listIndex].size();
					}
					if ((itemIndex = (itemIndex = itemIndex >= count ? count - 1 : itemIndex) < 0 ? 0 : itemIndex) >= 12) {
						scrollOffset = ((itemIndex - 12) / 6 + 1) * 6;
						if (-1 == step && itemIndex - scrollOffset >= 6) {
							scrollOffset += 6;
						}
					}
					if (scrollOffset > itemIndex) {
						scrollOffset = itemIndex;
					}
					selectedItem = (GameItem) bags[listIndex].get(itemIndex);
					return;
				}
			case 39:
			case 41:
				if (41 == currentState && !purchaseLocked || 39 == currentState) {
					if ((cursorRow += step) < baseRow) {
						cursorRow = baseRow + optionCount - 1;
					} else if (cursorRow > baseRow + optionCount - 1) {
						cursorRow = baseRow;
					}
					backdrop.playAction(cursorRow, 5, true, true);
					return;
				}
				return;
			case 40:
				break;
			case 42:
				if (34 == backdrop.getAnimId()) {
					backdrop.playAction(35, 5, true, true);
					return;
				}
				backdrop.playAction(34, 5, true, true);
				return;
			case 43:
				if (up) {
					keyShop(0);
					return;
				}
				keyShop(1);
				return;
			case 44:
				if (up) {
					keyInventory(0);
					return;
				}
				keyInventory(1);
				return;
			case 45:
				if (up) {
					keyStats(0);
					return;
				}
				keyStats(1);
				return;
			default:
				return;
		}
		// Only screens 25 and 40 reach this pan; every other case returns first.
		mapOffsetY += up ? 5 : -5;
	}

	// Back key handling for the current screen.
	private void handleBack() {
		Panel.idleTicks = 0;
		switch (currentState) {
			case 0:
				if (inLevel) {
					Game.instance.mode = 1;
					((Game) this).resumePlay();
					return;
				}
				break;
			case 1:
			case 11:
			case 12:
				if (inLevel) {
					((Game) this).leaveMenu();
					return;
				}
				setScreen((byte) 0, true);
				return;
			case 2:
				return;
			case 3:
			case 5:
				// The first back press only leaves option mode and restores the default entries. A
				// second press leaves the list.
				if (optionMode) {
					if (activeLists != null) {
						selectedItem = (GameItem) activeLists[listIndex].get(itemIndex);
					}
					optionMode = false;
					Panel.entries = TouchRegion.gameButtons;
					return;
				}
				if (browsing) {
					setScreen((byte) 30, false);
					if (panelAction == 116 || 117 == panelAction || panelAction == 110 || 111 == panelAction) {
						panelAction -= 4;
						selectedItem = null;
					}
				} else {
					setScreen((byte) 31, false);
				}
				// Screens 30 and 31 use panel actions four below the list actions. This undoes the
				// +4 added on entry (106/107 to 110/111), once on each path.
				if (panelAction != 116 && 117 != panelAction && panelAction != 110 && 111 != panelAction) {
					break;
				}
				panelAction -= 4;
				selectedItem = null;
				return;
			case 13:
				saveAll();
				if (returnToSubmenu) {
					returnToSubmenu = false;
					setScreen((byte) 1, false);
					return;
				}
				setScreen((byte) 0, true);
				return;
			case 14:
				setScreen((byte) 1, true);
				break;
			case 15:
				setScreen((byte) 0, true);
				return;
			case 17:
				setScreen((byte) 0, true);
				return;
			case 18:
				returnOrFinish();
				return;
			case 19:
				confirmPage();
				return;
			case 20:
				saveAll();
				setScreen((byte) 0, true);
				return;
			case 23:
				panelAction = 104;
				setScreen((byte) 0, false);
				return;
			case 24:
				iconPending = false;
				iconIndex = -1;
				// The grid's cursor goes with it, until the grid is entered again.
				gridVisible = false;
				handleIcons();
				setScreen((byte) 0, true);
				return;
			case 25:
				keyOptions(5);
				return;
			case 26:
				((Game) this).resumePlay();
				return;
			case 27:
				if (optionMode) {
					optionMode = false;
					GameCanvas.selectButtons(27);
					GameCanvas.setClosePosition(2);
					return;
				}
				setScreen((byte) 23, false);
				return;
			case 28:
				// A comparison returns to its list screen 38 rather than to screen 27.
				if (comparing) {
					setScreen((byte) 38, true);
					return;
				}
				setScreen((byte) 27, true);
				GameCanvas.setClosePosition(0);
				backdrop.playAction(cursorRow, backdrop.direction, true, true);
				return;
			case 29:
				clearPreview();
				setScreen((byte) 27, true);
				backdrop.playAction(cursorRow, backdrop.direction, true, true);
				return;
			case 30:
			case 31:
				setScreen((byte) 26, true);
				backdrop.playAction(cursorRow, backdrop.direction, true, true);
				return;
			case 33:
				setScreen((byte) 32, false);
				return;
			case 34:
			case 42:
				((Game) this).leaveMenu();
				return;
			case 35:
				setScreen((byte) 34, true);
				return;
			case 36:
				optionMode = false;
				setScreen((byte) 24, true);
				return;
			case 37:
				optionMode = true;
				baseRow = 32;
				backdrop.playAction(baseRow, 5, true, true);
				setScreen((byte) 36, false);
				// For these item ids the option screen is skipped and the icon grid reopens
				// directly.
				if (messageFrame != 101 && messageFrame != 137 && messageFrame != 95 && messageFrame != 94 && messageFrame != 132) {
					break;
				}
				optionMode = false;
				setScreen((byte) 24, true);
				clearPreview();
				return;
			case 38:
				// Restores the list position saved before comparing, then reselects that item from
				// activeLists.
				setScreen((byte) 27, false);
				itemIndex = savedItemIndex;
				panelAction = savedPanelAction;
				listIndex = savedListIndex;
				scrollOffset = savedScrollOffset;
				selectedItem = (GameItem) activeLists[listIndex].get(itemIndex);
				comparing = false;
				return;
			case 39:
				optionMode = false;
				setScreen((byte) 24, true);
				return;
			case 40:
				setScreen((byte) 0, true);
				return;
			case 41:
				// The list screen reopens only if an item exists at the saved position in the
				// equipment bank.
				if ((selectedItem = (GameItem) (activeLists = storeItems)[listIndex].get(itemIndex)) != null) {
					setScreen((byte) 5, false);
					if (panelAction == 106 || 107 == panelAction) {
						panelAction += 4;
					}
					purchaseLocked = false;
					return;
				}
				break;
			case 43:
				keyShop(5);
				return;
			case 44:
				keyInventory(5);
				return;
			case 45:
				keyStats(5);
				return;
			case 46:
				keyDialog(5);
				return;
			case 47:
				setScreen((byte) 44, false);
				refreshInventory();
				return;
			case 48:
				// Leaving a running game resets the menu and world before screen 0 is shown. The
				// menu sprite is left on action 4.
				if (inLevel) {
					active = false;
					MapObject.setWorld(Game.instance);
					clearState();
					((Game) this).quitLevel(false);
					resetEffects();
					backSprite.playAction(13, backSprite.direction, true, false);
					refreshMenu();
					if (4 != backSprite.getAnimId()) {
						backSprite.playAction(4, backSprite.direction, true, true);
					}
				}
				setScreen((byte) 0, false);
				return;
			case 49:
				((Game) this).leaveMenu();
				return;
			case 50:
				// The back key goes no further than the pause menu.
				GameCanvas.keyState = 0;
				setScreen((byte) 43, false);
				return;
			case 52:
				if (dialogType == 2) {
					keyDialog(5);
					return;
				}
				keyDialog(5);
				return;
			default:
				break;
		}
	}


    private static TileMap scene;

    public boolean busy;

    public static boolean made = false;

    public int originX;
    public int originY;

    public static GameItem getTitle = null;

    private int barValue;
    private static MapObject activeSprite;

    private static boolean snapCursor;

    public static byte currentState;
    private int barTarget;

    private boolean endCanvas  = false;

    private static boolean finished;

    // Screen offsets of the stat read-outs, relative to the screen centre
    private static int countX;
    private static int countY;

    private static int dmgX;
    private static int dmgY;

    private static int defX;
    private static int defY;

    private static int hpX;
    private static int hpY;

    private static int mpX;
    private static int mpY;
    private static int luckX;
    private static int luckY;

    private static int lastCode;

    private static boolean sentMilestone;

    // Digits typed so far, matched against cheatCodes
    private static StringBuffer keyBuffer;

    public static boolean exitRequested = false;

    private static int[] titleIds;
    private static int[] descriptionIds;

    private Sprite[] textSprites;

    public void updateMenu() {
        menuInLevel = inLevel;
        // Touch regions leave their picks under the names below; here they become the menu's own
        // cursors (an option frame, a settings row, a system-menu entry).
        menuActive = inLevel;
        menuObject = backdrop;
        if (selectedOption > 0) {
            cursorRow = selectedOption;
            selectedOption = 0;
        }
        if (rowSelection >= 0) {
            settingIndex = rowSelection;
            rowSelection = -1;
        }
        if (choiceIndex >= 0) {
            if (currentState == 25) {
                labelIndex = choiceIndex;
            }
            choiceIndex = -1;
        }
        // currentState picks which screen's input handling runs. On screen 11, each new nonzero key
        // state adds one character to keyBuffer, so holding a key down adds it only once.
        if (11 == currentState) {
            int keys = GameCanvas.keyState;
            if (keys != 0 && lastCode != keys) {
                lastCode = keys;
                int idx = -1;
                for (int j = 0; j < keyCodes.length; j++) {
                    if (keys == keyCodes[j]) {
                        idx = j;
                        break;
                    }
                }
                if (idx != -1) {
                    // The index is appended as a character: index 3 appends '3'. Indexes above 9
                    // give non-digit characters.
                    keyBuffer.append((char) (idx + 48));
                    String text = keyBuffer.toString();
                    for (int j = 0; j < cheatCodes.length; j++) {
                        if (text.length() == cheatCodes[j].length() && text.equals(cheatCodes[j])) {
                            if (j == 0) {
                                // sentMilestone is static, so grant(100) is paid at most once per
                                // run, however often the sequence is typed again.
                                if (Game.instance != null && null != Game.instance.player && !sentMilestone) {
                                    sentMilestone = true;
                                    Game.instance.player.grant(100);
                                }
                            } else if (j == 1 && Game.instance != null && null != Game.instance.player) {
                                Game.instance.player.gold = 10000;
                                Game.instance.player.hp = 10000;
                                Game.instance.player.curMana = 10000;
                            }
                        }
                    }
                } else {
                    // A key that is not in keyCodes clears the buffer, so a sequence must be typed
                    // without any other key in between.
                    System.out.println("Reset 0");
                    keyBuffer = new StringBuffer();
                }
                if (keyBuffer != null) {
                    System.out.println(keyBuffer);
                }
            }
        }
        // Touch selections are merged into keyState only after filtering, so the filter never sees
        // or drops bits 2 and 4.
        GameCanvas.keyState = Debug.handleKeyMask(GameCanvas.keyState);
        if (TouchRegion.selectedIndex != 0) {
            // Touch region 1 acts as bit 2 and any other nonzero region as bit 4. The index is
            // reset so a single tap acts once.
            if (1 == TouchRegion.selectedIndex) {
                GameCanvas.keyState |= 2;
            } else {
                GameCanvas.keyState |= 4;
            }
            TouchRegion.selectedIndex = 0;
        }
        if (currentState == -1) {
            setScreen((byte) 0, false);
        }
        if (currentState == 2) {
            // The row positions fall by 6 per update. A value can dip below zero for one update before
            // being clamped, for example 10, 4, -2, then 0.
            for (int idx = 0; idx < 5; idx++) {
                if (slotPositions[idx] > 0) {
                    slotPositions[idx] -= 6;
                } else {
                    slotPositions[idx] = 0;
                }
            }
        }
        if (currentState == 18) {
            shakeTimer -= 4;
        }
        int keys = GameCanvas.keyState;
        if (currentState == 2 && keys != 0) {
            int idx = -1;
            // There is no break here, so if several keyCodes entries equal keys, the last matching
            // index wins.
            for (int j = 0; j < keyCodes.length; j++) {
                if (keys == keyCodes[j]) {
                    idx = j;
                }
            }
            if (idx != -1) {
                if (keys == 32) {
                    keys = 0;
                }
                System.out.println(new StringBuffer().append("Got a ").append(idx).toString());
                keyBuffer.append((char) (idx + 48));
                // keyState is cleared so the digit does not also move the menu further down this
                // update.
                GameCanvas.keyState = 0;
                int j = 0;
                String text;
                // levelCode is built as first digit, then "_", then digits two and three. For
                // example "1" gives "1_", and "123" gives "1_23".
                if ((text = keyBuffer.toString()).length() == 1) {
                    levelCode = new StringBuffer().append(text).append("_").toString();
                } else if (text.length() == 3) {
                    levelCode = new StringBuffer().append(levelCode).append(text.substring(1)).toString();
                }
                System.out.println(new StringBuffer().append("level is ").append(levelCode).toString());
                for (int k = 0; k < cheatCodes.length; k++) {
                    // The buffer survives while it is no longer than at least one cheatCodes
                    // entry. A buffer longer than every entry is reset.
                    if (text.length() <= cheatCodes[k].length()) {
                        j = 1;
                        if (text.equals(cheatCodes[k])) {
                            if (k == 0) {
                                levelCode = "test";
                            } else if (k == 1) {
                                bossMode = true;
                                confirmed = true;
                                setDebug(true);
                            } else if (k != 2 && k == 3) {
                                exitRequested = true;
                            }
                        }
                    }
                }
                if (j == 0) {
                    System.out.println("Reset 1");
                    keyBuffer = new StringBuffer();
                }
            } else {
                System.out.println("Reset 0");
                keyBuffer = new StringBuffer();
            }
        }
        if (currentState == 35) {
            int idx = 0;
            if ((keys & 64) != 0) {
                idx = 1;
            }
            // With focus, entryChoice stays within 0..1. Without focus, entryRow stays within 0..2.
            if (hasFocus) {
                if ((keys & 2) != 0) {
                    if (entryChoice != 0) {
                        entryChoice--;
                    }
                } else if ((keys & 4) != 0) {
                    if (entryChoice <= 0) {
                        entryChoice++;
                    }
                    if (entryChoice > 1) {
                        entryChoice = 1;
                    }
                } else if ((keys & 32) != 0) {
                    GameCanvas.keyState = 0;
                }
            } else if ((keys & 2) != 0) {
                if (entryRow != 0) {
                    entryRow--;
                }
            } else if ((keys & 4) != 0) {
                if (entryRow < 2) {
                    entryRow++;
                }
                if (entryRow > 2) {
                    entryRow = 2;
                }
            }
            // On rows 0 and 1, bit 8 restores the saved row and drops focus, while bits 16 and 32
            // save the row into savedEntryRow and take focus. On row 2, bit 32 starts the next screen.
            if (entryRow != 2) {
                if ((keys & 8) != 0) {
                    entryRow = savedEntryRow;
                    hasFocus = false;
                } else if ((keys & 16) != 0) {
                    entryChoice = 0;
                    savedEntryRow = entryRow;
                    hasFocus = true;
                } else if ((keys & 32) != 0) {
                    entryChoice = 0;
                    savedEntryRow = entryRow;
                    hasFocus = true;
                }
            } else if ((keys & 32) != 0) {
                idx = 1;
            }
            // Bit 64, or bit 32 on row 2, replaces this screen with a new GameState(1) that keeps
            // fromMenu. The return skips the rest of this update.
            if (idx != 0) {
                GameState next;
                (next = new GameState((byte) 1)).fromMenu = fromMenu;
                canvas.currentScreen = next;
                canvas.advanceLoading();
                return;
            }
        }
        // The bar eases towards barTarget by 8 per update. Screen 16 snaps it there at once.
        barValue = stepTowards(barValue, barTarget, 8);
        if (currentState == 16) {
            barValue = barTarget;
        }
        easedHighlightWidth = stepTowards(easedHighlightWidth, highlightWidth, 5);
        updateAlphas(false);
        // This finds the row index of the cursorRow-th selectable row (type 1 or 2). Setting j to
        // rowCount ends the loop. For example, rowTypes {0,1,0,2} with cursorRow 1 gives idx 3. If
        // there is no such row, idx ends at rowCount - 1.
        int idx = -1;
        cursorIndex = -1;
        for (int j = 0; j < rowCount; j++) {
            idx++;
            if ((rowTypes[j] == 1 || rowTypes[j] == 2) && ++cursorIndex == cursorRow) {
                j = rowCount;
            }
        }
        // Input is ignored while an effect plays. The order of checks sets priority: select (bit
        // 32 or 64), then horizontal, then vertical, then back (bit 128).
        if (!isEffectPlaying) {
            boolean left = (keys & 8) != 0;
            boolean right = (keys & 16) != 0;
            boolean up = (keys & 2) != 0;
            boolean down = (keys & 4) != 0;
            if ((keys & 96) != 0) {
                selectRow(idx);
            } else if (!left && !right) {
                if (!up && !down) {
                    if ((keys & 128) != 0) {
                        handleBack();
                    } else {
                        switch (currentState) {
                            case 0:
                                if (!menuInLevel) {
                                    state = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    moveVertical(up, down);
                }
            } else {
                moveHorizontal(left, right);
            }
        }
        if (!menuInLevel && keys != 0) {
            if (currentState == 0) {
                startGameOnce();
            }
        }
        if (isEffectPlaying) {
            effectTimer += 3;
            // The effect ends only when activeSprite reports its frames done. The equipped weapon
            // is applied at that point, not when the effect starts.
            if (activeSprite != null && activeSprite.frameDone) {
                isEffectPlaying = false;
                Config.refreshEquipment(Config.equippedWeapon);
            }
        }
    }

    /**
     * Both paths open a menu. snapCursor is set only when returning to the main menu.
     */
    private void returnOrFinish() {
    	if (returnToMain) {
            setScreen((byte) 0, false);
        } else {
            setScreen((byte) 17, true);
        }

    	if (returnToMain) {
            snapCursor = true;
        }
    }

    /**
     * With several pages the label wraps the title with arrows and a 1-based page number. For
     * example, currentPage 1 of 3 gives "<<  Title 2/3  >>".
     */
    private void refreshPageLabel() {
        if (pageCount > 1) {
            itemTexts[firstItem] = new StringBuffer().append("<<  ").append(pageTitle).append(' ').append(currentPage + 1).append("/").append(pageCount).append("  >>").toString();
        } else {
            itemTexts[firstItem] = pageTitle;
        }
        // The menu painter pages the text by rowsPerPage under its own name.
        linesPerPage = rowsPerPage;
    }

    public static String getPlayerName(boolean z) {
        String suffix = "";
        if (hasName) {
            return new StringBuffer().append(inputName).append(suffix).toString();
        }
        // Without a typed name, the default name comes from Strings, offset by langIndex so each
        // language has its own entry.
        return new StringBuffer().append(GameObject.getText(144 + langIndex)).append(suffix).toString();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // An empty entry stores "?" but leaves hasName false, so getPlayerName still returns
            // the default name.
            if ((inputName = inputBox.getString()).length() == 0) {
                inputName = "?";
                hasName = false;
            } else {
                hasName = true;
            }
            // The name row now shows the player's name (the default one for an empty entry).
            useStatusLabel = true;
            setScreen((byte) 13, true);
        } else if (command == null) {
            defaultText = inputBox.getString();
        } else if (command == null) {
            inputCode = inputBox.getString();
        }
        // keyState is cleared so the key that closed the text box does not carry over into the
        // game screen.
        GameCanvas.keyState = 0;
        canvas.showCanvas();
    }

    /**
     * The title and description are chosen by langIndex. The description is rewrapped to textWidth
     * in smallFont.
     */
    private void loadDescription() {
        itemTexts[thirdItem] = GameObject.getText(titleIds[langIndex]);
        textSprites[itemRow] = null;
        descriptions[descriptionRow] = GameObject.wrapText(GameObject.getText(descriptionIds[langIndex]), textWidth, smallFont);
    }

    // Moves value towards target by at most step, without overshooting
    private static int stepTowards(int value, int target, int step) {
        if (value < target) {
            if ((value += step) > target) {
                value = target;
            }
        } else if (value > target && (value -= step) < target) {
            value = target;
        }
        return value;
    }

    // Fades rows out with their distance from the cursor row
    private void updateAlphas(boolean immediate) {
        for (int i = 0; i < alphaCount; i++) {
            int current = alphas[i];
            int target;
            if (i == cursorRow) {
                target = 255;
            } else {
                // Alpha drops by 50 for each row of distance from the cursor: 1 row gives 205, 2
                // rows give 155, and 6 rows give -45, which is clamped to 0.
                target = 255 - MapObject.absValue(i - cursorRow) * 50;
            }
            if (target < 0) {
                target = 0;
            }
            int alpha = stepTowards(current, target, 10);
            // immediate skips the 10-per-update fade and snaps straight to the target.
            if (immediate) {
                alpha = target;
            }
            alphas[i] = alpha;
        }
    }

    private void drawTopBar(Graphics graphics) {
        // Item stats are shown only on screens 5, 3, 27, 38 and 41. The money read-out below is
        // drawn on every screen.
        if (selectedItem != null && (5 == currentState || currentState == 3 || currentState == 27 || currentState == 38 || currentState == 41)) {
            if (listIndex == 2) {
                int textColor = 16777215;
                int outlineColor = 16777215;
                String text = "";
                switch (selectedItem.level) {
                    case 0:
                        text = "\u54c1\u8d28\uff1a\u666e\u901a";
                        outlineColor = 0;
                        textColor = 16777215;
                        break;
                    case 1:
                        text = "\u54c1\u8d28\uff1a\u4f18\u79c0";
                        outlineColor = 16777215;
                        textColor = 39423;
                        break;
                    case 2:
                        text = "\u54c1\u8d28\uff1a\u7a00\u6709";
                        outlineColor = 16777215;
                        textColor = 13382604;
                        break;
                    case 3:
                        text = "\u54c1\u8d28\uff1a\u53f2\u8bd7";
                        outlineColor = 16777215;
                        textColor = 16751666;
                        break;
                    default:
                        break;
                }
                // The quality text is split: the first three characters are drawn plain, and
                // characters 3 to 4 are drawn outlined in the quality colour. Each quality string
                // must therefore be at least 5 characters long.
                String label = text.substring(0, 3);
                graphics.setColor(16777215);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the text's top-left
                // corner. 16777215 is white.
                graphics.drawString(label, centerX - 70, centerY + 60, 20);
                int labelWidth = RenderUtil.measureString("\u54c1\u8d28\uff1a");
                RenderUtil.drawOutlinedString(graphics, text.substring(3, 5), centerX - 70 + labelWidth, centerY + 60, 20, outlineColor, textColor);
                int bonus = selectedItem.amount;
                switch (selectedItem.subType) {
                    case 0:
                        // Some bonus types are shown through RenderUtil.formatPercent, while types 1, 7 and
                        // 8 are shown as raw numbers.
                        text = new StringBuffer().append("\u5438\u8840\uff1a+").append(RenderUtil.formatPercent(bonus)).toString();
                        break;
                    case 1:
                        text = new StringBuffer().append("\u5438\u9b54\uff1a+").append(bonus).toString();
                        break;
                    case 2:
                        text = new StringBuffer().append("\u6389\u5b9d\u7387\uff1a+").append(RenderUtil.formatPercent(bonus)).toString();
                        break;
                    case 3:
                        text = new StringBuffer().append("\u7ecf\u9a8c\u589e\u52a0\uff1a+").append(RenderUtil.formatPercent(bonus)).toString();
                        break;
                    case 4:
                        text = new StringBuffer().append("\u66b4\u51fb\u7387\uff1a+").append(RenderUtil.formatPercent(bonus)).toString();
                        break;
                    case 5:
                        text = new StringBuffer().append("\u6389\u94b1\u91cf\uff1a+").append(RenderUtil.formatPercent(bonus)).toString();
                        break;
                    case 6:
                        text = new StringBuffer().append("\u6389\u9b42\u7387\uff1a+").append(RenderUtil.formatPercent(bonus)).toString();
                        break;
                    case 7:
                        text = new StringBuffer().append("\u653b\u51fb\uff1a+").append(bonus).toString();
                        break;
                    case 8:
                        text = new StringBuffer().append("\u9632\u5fa1\uff1a+").append(bonus).toString();
                        break;
                    case 9:
                        text = new StringBuffer().append("\u547d\u4e2d\u7387\uff1a+").append(RenderUtil.formatPercent(bonus)).toString();
                        break;
                    case 10:
                        text = new StringBuffer().append("\u95ea\u907f\u7387\uff1a+").append(RenderUtil.formatPercent(bonus)).toString();
                        break;
                    case 11:
                        text = new StringBuffer().append("\u66b4\u51fb\u7387\uff1a+").append(RenderUtil.formatPercent(bonus)).toString();
                        break;
                    case 12:
                        text = new StringBuffer().append("\u8840\u91cf\uff1a+").append(RenderUtil.formatPercent(bonus)).toString();
                        break;
                    case 13:
                        text = new StringBuffer().append("\u84dd\u91cf\uff1a+").append(RenderUtil.formatPercent(bonus)).toString();
                        break;
                    default:
                        break;
                }
                graphics.setColor(16777215);
                // The bonus line sits lineOffset below the quality line.
                graphics.drawString(text, centerX - 70, centerY + 60 + lineOffset, 20);
                RenderUtil.measureString("\u54c1\u8d28\uff1a");
            } else if (listIndex != 0 && listIndex != 1) {
                if (listIndex == 3 && selectedItem != null) {
                    RenderUtil.drawOutlinedString(graphics, new StringBuffer().append("\u8840\u91cf:+").append(selectedItem.healAmount).append("%").toString(),
                            centerX - 70, centerY + 60, 20, 0, 16777215);
                    RenderUtil.drawOutlinedString(graphics, new StringBuffer().append("\u84dd\u91cf:+").append(0).append("%").toString(),
                            centerX - 70, centerY + lineOffset + 60, 20, 0, 16777215);
                }
            } else if (selectedItem != null) {
                // Stats are compared against the equipped weapon. With no weapon equipped they are
                // compared against 0, so every positive stat shows an up arrow.
                if (Config.equippedWeapon != null) {
                    drawStat(graphics, selectedItem.attack, Config.equippedWeapon.attack, centerX + dmgX, centerY + dmgY, false);
                    drawStat(graphics, selectedItem.defense, Config.equippedWeapon.defense, centerX + defX, centerY + defY, false);
                    drawStat(graphics, selectedItem.mp, Config.equippedWeapon.mp, centerX + mpX, centerY + mpY, true);
                    drawStat(graphics, selectedItem.hpBonus, Config.equippedWeapon.hpBonus, centerX + hpX, centerY + hpY, true);
                    drawStat(graphics, selectedItem.luck, Config.equippedWeapon.luck, centerX + luckX, centerY + luckY, true);
                } else {
                    drawStat(graphics, selectedItem.attack, 0, centerX + dmgX, centerY + dmgY, false);
                    drawStat(graphics, selectedItem.defense, 0, centerX + defX, centerY + defY, false);
                    drawStat(graphics, selectedItem.mp, 0, centerX + mpX, centerY + mpY, true);
                    drawStat(graphics, selectedItem.hpBonus, 0, centerX + hpX, centerY + hpY, true);
                    drawStat(graphics, selectedItem.luck, 0, centerX + luckX, centerY + luckY, true);
                }
            }
        }
        Sprite.drawText(graphics, backdrop.sprite, 70, new StringBuffer().append("").append(Config.gold).toString(), centerX + countX, centerY + countY, 1, 5);
    }

    // Draws a stat value with an up or down arrow against the compared value
    private static void drawStat(Graphics graphics, int value, int compared, int x, int y, boolean asPercent) {
        String text;
        if (asPercent) {
            text = RenderUtil.formatPercent(value);
        } else {
            text = new StringBuffer().append("").append(value).toString();
        }
        Sprite.drawText(graphics, backdrop.sprite, 70, text, x, y, 1, 5);
        if (value > compared) {
            MapObject.drawPart(graphics, backdrop.sprite, 140, 0, x + 45, y, false, false);
            return;
        }
        if (value < compared) {
            MapObject.drawPart(graphics, backdrop.sprite, 145, 0, x + 45, y, false, false);
        }
    }
    private int alphaCount;

    private String[][] descriptions;
    private static byte itemRow;
    private static byte descriptionRow;

    public static byte state;

    private static int cursorIndex;

    private static byte doneFlag;
	private int highlightWidth;

	private int shakeTimer;

    private short[] cellPositions;

    private static boolean hasName;

    private static boolean bossMode = false;

    private static String defaultText;

    private static String inputName;

    private static boolean confirmed;

    private static String inputCode;

    private static int effectTimer;

    public static boolean isEffectPlaying;


    private static SmsPurchase cachedItem;
    /**
     * Capacity checked by isBagFull for bank slots 0 and 1. Slot 2 uses advancedSlotCap
     * instead.
     */
    private static int basicSlotCap = 36;
    private static int advancedSlotCap = 60;
    public static GameItem frontItem = null;
    public static byte costPanel;
    public static int gridOffsetX;
    public static int gridOffsetY;
    private static int marqueeClipX;
    private int marqueeX;
    public static boolean needsRedraw;
    private int cardX;
    private static int wrapWidth;
    private static int lastIconId;
    private int slotCount;

    /**
     * Draws the focused item of the current list. Full mode draws line by line around centerX;
     * compact mode builds one colour-tagged string and hands it to drawDescription.
     */
    private void drawItemDetail(Graphics g, ObjectList lists[])
    {
        GameItem gameitem = (GameItem)lists[listIndex].get(itemIndex);
        // An empty bag (a new game's) has no item to describe.
        if (gameitem == null) return;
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
            // A bonusLevel above 99 replaces the rank-based label and colours.
            if(gameitem.bonusLevel > 99)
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
                switch(gameitem.statIndexes[i2])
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
                    MapObject.drawFrame(backdrop.sprite, g, (GameCanvas.screenWidth >> 1) + 55, k - 2, 152, -1, 0, false, false);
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
                marqueeX++;
                marqueeX = marqueeX >= s1.length() * RenderUtil.cjkCharWidth ? -140 : marqueeX;
                // The clip limits the scrolling line to a 140 x 20 box ending at the baseline.
                g.setClip(j + marqueeClipX, k - 20, 140, 20);
                g.drawString(s1, (j + marqueeClipX) - marqueeX, k, 36);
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
            // Compact mode too switches to the special quality only above 99. s1 is still empty
            // here, so nothing comes before the name.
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
                // This switch reads statIndexes directly, as the full-mode switch does.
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
            Debug card = Config.skillTable[cardIndexes[i] - 1];
            Sprite sprite = Sprite.cache[7][card.iconIndex];
            sprite.draw(g, cardX + 1, cardY + 1);
//            -----------卡片上的数字-----------------
            if(card != null)
            {
                String s = (new StringBuffer()).append(card.stage).append("").toString();
                Sprite.drawText(g, backdrop.sprite, 0x46, s, cardX + 1, (cardY + 15) + 1 + 1, 1, 5);
            }
//            ---------------卡片置灰状态-----------------
            if(card.stage == 0 && null != Game.instance.player)
            {
                Config.drawMark(g, cardX + 1, cardY + 2 - 1, 0x24);
            }
        }

    }
//绘制道具栏
    private void drawItemSlots(ObjectList lists[], Graphics g)
    {
        int i = centerX - 108;
        int j = centerY - 48;
        lastIconId = 0;
        int k = -1;
        slotCount = lists[listIndex].size();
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
                GameItem gameitem = (GameItem)lists[listIndex].get(scrollOffset + l);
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
                if(itemIndex == scrollOffset + l && (currentState == 27 || currentState == 26 || currentState == 3 || currentState == 5 || currentState == 38))
                {
                    if(blink)
                    {
                        g.setColor(65280);
                        g.drawRect((i + l % 6 * 38 - 1) + i1, j + l / 6 * 36 - 1, 30, 30);
                    }
                    if(selectedItem != null)
                    {
                        g.setColor(0xffffff);
                        // Label colour comes from rank for categories 0 and 1 and from level for
                        // category 2. Other categories, or values outside the cases, keep -1.
                        if(selectedItem.category == 0 || selectedItem.category == 1)
                        {
                            switch(selectedItem.rank)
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
                        if(selectedItem.category == 2)
                        {
                            switch(selectedItem.level)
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
                        String s = selectedItem.name;
                        int k1 = RenderUtil.measureStringOn(g, s);
                        int l1 = i + l % 6 * 25;
                        if(selectedItem.category == 0 || selectedItem.category == 1)
                        {
                            if(selectedItem.upgradeLevel > 0)
                            {
                                s = (new StringBuffer()).append(s).append(" +").append(selectedItem.upgradeLevel).toString();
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
                        if(selectedItem.bonusLevel > 99)
                        {
                            RenderUtil.drawOutlinedString(g, s, l1, j + (l / 6 + 1) * 36, 20, 0xffffff, 0xff0000);
                        }
                        g.setColor(0xffffff);
                    }
                }
                // Use counts show only for category 3 and only after key 31 or 3. Single digits
                // move 5 px right to sit centred where two digits would.
                if(gameitem.category == 3 && (currentState == 31 || currentState == 3))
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
    public static boolean isBagFull(int i)
    {
        boolean flag = false;
        if(i < 3)
        {
            int k = i > 1 ? advancedSlotCap : basicSlotCap;
            if((bags[i].size()) >= k)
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
            GameItem gameitem = (GameItem)bags[3].get(0);
            if(gameitem == null)
            {
                return false;
            }
            flag = gameitem.usesLeft >= 10;
        }
        return flag;
    }

    /** The uses a bought potion fills into the bag's potion: up to ten, all ten when there is none. */
    static int potionRefill() {
        GameItem potion = (GameItem) bags[3].get(0);
        return 10 - (potion == null ? 0 : potion.usesLeft);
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

    private static SmsPurchase smsPurchase;
    private static int maxMana = 104;
    public static boolean actionPending;
    public static int effectId;
    private static int curHp = -1;
    public static MapObject iconSprite;
    private static int noticeKind;
    private int agilityValue = 0;
    private static boolean allowNumeric;
    private static boolean curMana;
    private int gold;
    private static int levelRowOffset;
    private static int infoOffsetY;
    private static int pointsX;
    private static int pointsY;
    private static int levelX;
    private static int levelY;
    private static int goldCostX;
    private static int goldCostY;
    private static int pointCostX;
    private static int pointCostY;
    public static boolean gridVisible;
    private int cardW;
    private int cardH;
    private int detailPage;

    /* 绘制物品/武器详情描述 */
    private void drawDescription(Graphics graphics, String desc, String title, int x, int y, GameItem item) {
        // The first character of desc is dropped before splitting, so the caller must pass one
        // leading character ahead of the first colour digit.
        String rawDesc = desc.substring(1, desc.length());
        // Lines split on '~'. Each kept line starts with one colour digit and its text follows
        // from index 1.
        String[] lines = RenderUtil.splitByCharWidth(rawDesc, 1000, Font.getDefaultFont(), '~');
                int topPadding = 6;
        y += topPadding;
        // Three rows are kept for the title, the page counter and the separator. With a line
        // height of 20 this gives 230/20 - 3 = 8 lines per page. The value must stay above zero
        // because it divides the line count below.
        linesPerPage = (230 / RenderUtil.lineHeight) - 3;
        int drawRow = 0;
        // detailPage is the zero-based page shown, so page 2 starts at line 2 * linesPerPage
        // before blank lines are accounted for.
        int startIdx = detailPage * linesPerPage;
        // Only this exact title selects the weapon layout, which reads item. Other titles may pass
        // a null item.
        boolean isWeaponDetail = title.equals("<<武器详情>>");

        // 绘制标题
        graphics.setColor(0xffffff);
        graphics.drawString(title, centerX, y + (0 * RenderUtil.lineHeight), graphics.HCENTER | graphics.BOTTOM);
        drawRow++;
        // detailPages is recomputed further down, so the total shown here is the one from the
        // previous call.
        graphics.drawString("(" + (detailPage + 1) + "/" + detailPages + ")", centerX, y + RenderUtil.lineHeight, graphics.HCENTER | graphics.BOTTOM);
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

        detailPages = totalLines / linesPerPage;
        // Ceiling division. For example, 17 text lines at 8 per page give 2 remainder 1, so 3
        // pages.
        detailPages = totalLines % linesPerPage == 0 ? detailPages : detailPages + 1;

        // Widens the window so blank lines never use up a page slot. A blank line before the page
        // start shifts both ends forward. A blank line inside the page extends only the end.
        for (i = 0; i < endIdx && i < lines.length; ++i) {
            if (lines[i].length() >= 2) continue;
            if (i < detailPage * linesPerPage + skipLines) {
                ++skipLines;
                ++startIdx;
                ++endIdx;
            }
            if (i < detailPage * linesPerPage) continue;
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
                            MapObject.drawFrame(backdrop.sprite, graphics, (GameCanvas.screenWidth >> 1) + 55 + 13, y - 7 + RenderUtil.lineHeight * drawRow, 152, -1, 0, false, false);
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
            name = name + GameState.colorWrap(-1, skill.skillName);
            name = name + GameState.colorWrap(-1, "Lv：" + skill.stage + "/20");
            name = name + GameState.colorWrap(-1, "类型：" + skill.kind);
            name = Config.playerLevel < skill.requiredLevel ? name + GameState.colorWrap(0xff0000, "需求等级：" + skill.requiredLevel) : name + GameState.colorWrap(-1, "需求等级：" + skill.requiredLevel);
            name = name + GameState.colorWrap(-1, "耗蓝：" + skill.power + " MP");
            name = name + GameState.colorWrap(-1, "前置技能：");
            // Each prerequisite is an id and a required level. Id -1 ends the list. If the first
            // entry is -1, a single "无" entry is written instead.
            for (int i = 0; i < skill.requirements.length; ++i) {
                if (skill.requirements[i][0] != -1) {
                    // Prerequisites the player has not reached are shown in red.
                    if (Config.skillTable[skill.requirements[i][0] - 1].stage < skill.requirements[i][1]) {
                        name = name + GameState.colorWrap(0xff0000, Debug.skillTitles[skill.requirements[i][0] - 1] + "(Lv:" + skill.requirements[i][1] + ")");
                        continue;
                    }
                    name = name + GameState.colorWrap(-1, Debug.skillTitles[skill.requirements[i][0] - 1] + "(Lv:" + skill.requirements[i][1] + ")");
                    continue;
                }
                if (i != 0) break;
                name = name + GameState.colorWrap(-1, "无");
                break;
            }
            name = name + GameState.colorWrap(-1, "使用方法：" + skill.howToUse);
            name = name + GameState.colorWrap(-1, "描述：" + skill.description);
            String effect;
            // The current effect exists only from level 1. The next-level line stops at the cap of
            // 20, where skillEffects[row][level] would have no next entry.
            if (skill.stage > 0) {
                effect = Config.formatValue(skill.effectX, skill.effectY);
                name = name + GameState.colorWrap(3407667, effect);
            }
            if (skill.stage < 20) {
                short offsetA = Debug.skillEffects[skill.skillId][skill.stage][0];
                short offsetB = Debug.skillEffects[skill.skillId][skill.stage][1];
                effect = "下一级" + Config.formatValue(offsetA, offsetB);
                name = name + GameState.colorWrap(3407667, effect);
            }
            this.drawDescription(graphics, name, "<<技能详情>>", startX, startY, null);
            return;
        }
              graphics.setColor(0xffffff);
        int lineHeight = RenderUtil.lineHeight;
        graphics.drawString(skill.skillName, startX, startY, graphics.HCENTER | graphics.BOTTOM);
        drawRow++;
        graphics.drawString("Lv：" + skill.stage + "/20", startX, startY + lineHeight, graphics.HCENTER | graphics.BOTTOM);
        drawRow++;
        graphics.drawString("类型：" + skill.kind, startX, startY + lineHeight * 2, graphics.HCENTER | graphics.BOTTOM);
        drawRow++;
        if (Config.playerLevel < skill.requiredLevel) {
            graphics.setColor(0xff0000);
        }
        graphics.drawString("需求等级：" + skill.requiredLevel, startX, startY + lineHeight * 3, graphics.HCENTER | graphics.BOTTOM);
        graphics.setColor(0xffffff);
        drawRow++;
        graphics.drawString("耗蓝：" + skill.power + " MP", startX, startY + lineHeight * 4, graphics.HCENTER | graphics.BOTTOM);
        drawRow++;
        graphics.drawString("前置技能：", startX, startY + lineHeight * 5, graphics.HCENTER | graphics.BOTTOM);
        drawRow++;
        for (int i = 0; i < skill.requirements.length; ++i) {
            if (skill.requirements[i][0] != -1) {
                if (Config.skillTable[skill.requirements[i][0] - 1].stage < skill.requirements[i][1]) {
                    graphics.setColor(0xff0000);
                }
                graphics.drawString(Debug.skillTitles[skill.requirements[i][0] - 1] + "(Lv:" + skill.requirements[i][1] + ")", startX, startY + lineHeight * drawRow, graphics.HCENTER | graphics.BOTTOM);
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
        drawRow += RenderUtil.drawWrappedString(graphics, "使用方法：" + skill.howToUse, startX, startY + lineHeight * drawRow, '\f');
        drawRow += RenderUtil.drawWrappedString(graphics, "描述：" + skill.description, startX, startY + lineHeight * drawRow, '\f');
        String effect;
        if (skill.stage > 0) {
            effect = Config.formatValue(skill.effectX, skill.effectY);
            graphics.setColor(3407667);
            graphics.drawString(effect, startX, startY + lineHeight * drawRow, graphics.HCENTER | graphics.BOTTOM);
            ++drawRow;
        }
        if (skill.stage < 20) {
            short offsetA = Debug.skillEffects[skill.skillId][skill.stage][0];
            short offsetB = Debug.skillEffects[skill.skillId][skill.stage][1];
            effect = "下一级" + Config.formatValue(offsetA, offsetB);
            graphics.setColor(3407667);
            graphics.drawString(effect, startX, startY + lineHeight * drawRow, graphics.HCENTER | graphics.BOTTOM);
        }
    }

    /* 整体界面绘制调度 */
    private void drawScreen(Graphics g) {
        // 绘制背景
        MapObject.drawFrame(backdrop.sprite, g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, menuIndex, -1, 0, false, false);

        // menuIndex selects both the backdrop frame drawn above and the panel drawn here.
        switch (menuIndex) {
            case 10: {
                int px = centerX + mapOffsetX;
                int py = centerY + mapOffsetY;
                drawPreviewText(g, px, py, px + targetW, py + targetH, true);
                break;
            }
            case 9: {
                // 技能界面
                String s;
                String s2 = "" + Config.skillPoints;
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
                    if (24 == GameState.currentState) {
                        Debug skill = Config.skillTable[cardIndexes[iconIndex] - 1];
                        cardY = cardY + 30 + 2;
                        cardW = 180;
                        cardH = 120;
                        s = skill.skillName;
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
                if (-1 != iconIndex && GameState.currentState == 24) {
                    int fx = (GameCanvas.screenWidth >> 1) + 180;
                    int fy = (GameCanvas.screenHeight >> 1) + 130;
                    heroSprite.drawAt(g, fx, fy, false, true, false);
                }
                break;
            }
            case 8: {
                // 库存界面
                String s3;
                this.drawItemDetail(g, bags);
                s3 = "" + Config.skillPoints;
                Sprite.drawText(g, backdrop.sprite, 70, s3, centerX + pointsX, centerY + pointsY, 1, 5);
                break;
            }
            case 7: {
                // 角色属性界面
                int px = centerX + 42;
                int py = centerY - 90;
                // Current life is clamped to max and written back to the hero, not only for
                // display.
                Game.instance.player.life = Game.instance.player.life > Game.instance.player.maxLife ? Game.instance.player.maxLife : Game.instance.player.life;
                long l = Game.instance.player.life;
                long l2 = Game.instance.player.maxLife;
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
                s4 = "" + Game.instance.player.strength;
                Sprite.drawText(g, backdrop.sprite, 70, s4, px, py, 1, 5);
                s4 = "" + Game.instance.player.hp;
                Sprite.drawText(g, backdrop.sprite, 70, s4, px + 97, py, 1, 5);
                s4 = "" + RenderUtil.formatPercent(Game.instance.player.critical);
                Sprite.drawText(g, backdrop.sprite, 70, s4, px, py + 23, 1, 5);
                s4 = "" + RenderUtil.formatPercent(Game.instance.player.agility);
                Sprite.drawText(g, backdrop.sprite, 70, s4, px + 97, py + 23, 1, 5);
                s4 = "" + RenderUtil.formatPercent(Game.instance.player.defense);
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
                if (heroSprite.getAnimId() != 1) {
                    px2 -= 15;
                }
                heroSprite.drawAt(g, px2, py2, false, false, false);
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
                    if (Config.equippedWeapon.bonusLevel > 99) {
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
        if (37 == GameState.currentState) {
            MapObject.drawFrame(backdrop.sprite, g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, GameState.effectId, -1, 0, false, false);
            if (GameState.effectId == 23) {
                this.drawCardInfo(g);
                return;
            }
        } else if (36 != GameState.currentState && 39 == GameState.currentState) {
            Debug skill = Config.skillTable[cardIndexes[iconIndex] - 1];
            for (int i = 0; i < 5; ++i) {
                // Finds the cost row whose first column equals the skill's required level. Nothing
                // is shown once the skill is at level 20.
                if (Debug.pointCosts[i][0] != skill.requiredLevel || skill.stage >= 20) continue;
                // Values are read at level + 1, so they show the cost of the next upgrade.
                String s = "" + Debug.goldCosts[i][skill.stage + 1];
                Sprite.drawText(g, backdrop.sprite, 70, s, centerX + goldCostX, centerY + goldCostY, 1, 5);
                s = "" + Debug.pointCosts[i][skill.stage + 1];
                Sprite.drawText(g, backdrop.sprite, 70, s, centerX + pointCostX, centerY + pointCostY, 1, 5);
                return;
            }
        }
    }

    public int[] buttonSelected;
    public static ObjectList mainList = new ObjectList();
    public static int frameCounter;
    public static MapObject overlaySprite;
    private static byte progressStep = 50;
    private static byte[] starTiles;
    public static boolean confirmOpen;
    private int lastStatusY;
    private static GameItem combiner;
    private static int countOffsetX;
    private static int countOffsetY;
    private static int priceOffsetX;
    private static int priceOffsetY;
    private static int clipWidth;
    private static int clipHeight;
    private static int blinkTick;
    public static boolean isGameOver;
    private static int hiddenChars;
    private static int textScroll;
    private static int effectFrameId;
    private static final String[] labels;
    public static int labelIndex;
    public static int giftTier;

    public static void drawPreviewText(
            Graphics graphics,
            int x,
            int y,
            int markX,
            int markY,
            boolean interactable
    ) {
        if (canExit && bannerSprite != null) {
            graphics.setColor(0xFF0000);
            graphics.setClip(
                    ((GameCanvas.screenWidth - clipWidth) >> 1),
                    55,
                    clipWidth,
                    clipHeight
            );
            // The map part is drawn 30 px above y, and the blinking mark 30 px above markY.
            MapObject.drawFrame(
                    bannerSprite.sprite,
                    graphics,
                    x,
                    y - 30,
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
                RenderUtil.drawCircle(graphics, markX, markY - 30, blinkTick);
            }
            // The clip goes back to full screen before the text step, which sets its own clip.
            // Later drawing is then not cut to the preview box.
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (!canvas.loading && interactable) {
                // currentLevelName must be non-null here. The subtitle is filled in only while the
                // name is empty, so a name set elsewhere is kept. A selectedLevel of -1 skips the
                // lookup, which would otherwise index the table out of range.
                if (currentLevelName.equals("")
                        && -1 != selectedLevel) {
                    currentLevelName = TileMap.mapSubtitles[selectedLevel];
                }
                hiddenChars = 0;
                // The text starts at the right edge of the 240-pixel clip (centerX + 120) and
                // enters from the right as textScroll goes negative.
                int textX = centerX + textScroll + 120;
                // This centres one text line in a 30-pixel row. Example: lineHeight 16 gives (30 −
                // 16) / 2 = 7, so textY is centerY + 83.
                int textY = centerY + 90 - (30 - RenderUtil.lineHeight) / 2;
                graphics.setColor(0xFF0000);
                graphics.setClip(centerX - 120, centerY + 70 - 20, 240, 1157);
                int length = currentLevelName.length();
                int glyphTotalWidth = 0;
                int currentLevelTextColor = 0xFFFFFF;
                // '|' leaves a blank glyph, "(n" switches the colour of the following text
                for (int index = 0; index < length; ++index) {
                    char c = currentLevelName.charAt(index);
                    // A '|' moves the pen one CJK glyph width and draws nothing, so it works as a
                    // fixed-width space.
                    if ('|' == currentLevelName.charAt(index)) {
                        ++hiddenChars;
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
                        // hiddenChars counts characters that produce no glyph: one for each '|' and
                        // three for each tag.
                        hiddenChars += 3;
                    } else {
                        RenderUtil.drawOutlinedChar(
                                graphics,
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
     * This starts the item effect for selectedItem. No effect starts when no item is selected,
     * the current state is finished, debugging is on, or the category is neither 0 nor 1.
     */
    public static void startEffect() {
        if (selectedItem == null || GameCanvas.instance.currentScreen.finished
                || Debug.keySequenceActive) {
            isEffectPlaying = false;
            return;
        }
        if (0 == selectedItem.category) {
            effectFrameId = 263;
        } else if (1 == selectedItem.category) {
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
     * This draws the screen selected by currentState. A dirty flag skips the whole frame. lastStatusY
     * is set to the y at which the screen's content ends.
     */
    public final void renderScene(Graphics graphics) {
        if (dirty) return;
        // The drawing code takes the in-level flag as it is at the start of the frame, and
        // TouchRegion takes the menu sprite under its own name.
        menuInLevel = inLevel;
        menuObject = backdrop;
        // An item's options, a confirm or a skill's options are open: their frame is drawn over
        // the list, with the price on the merchant's screens.
        actionPending = optionMode && (currentState == 3 || currentState == 27) || currentState == 28 || currentState == 36 || currentState == 39 || currentState == 41;
        int startY = contentTop;
        needsRedraw = false;
        // Screen 15, the exit prompt, draws no rows, so startY stays at contentTop.
        if (15 != currentState) {
            startY = paintMenuRows(graphics);
        }
        graphics.setColor(-1);
        switch (currentState) {
            case 0:
            case 24:
            case 36:
            case 37:
            case 39:
            case 40:
                if (menuInLevel) {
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
                MapObject.drawFrame(
                        backdrop.sprite,
                        graphics,
                        GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1,
                        panelAction,
                        -1,
                        0,
                        false,
                        false
                );
                drawItemSlots(bags, graphics);
                drawTopBar(graphics);
                // On these screens the status y is fixed at 245, whatever paintMenuRows returned.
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
                    if (selectedItem != null
                            && currentState == 3) {
                        // Integer division truncates. Example: hpBonus 15 and usesLeft 3 give 22.
                        // This count is drawn only on screen 3, not on the other screens in this
                        // group.
                        String countStr = "" + (selectedItem.hpBonus
                                * selectedItem.usesLeft / 2);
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
                if (currentState == 29 || currentState == 4) {
                    if (isGameOver) {
                        MapObject.drawFrame(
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
                        MapObject.drawFrame(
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
                        if (currentState == 29
                                && effectId == 23) {
                            drawItemDetail(graphics, bags);
                        }
                    }
                } else if (currentState == 28) {
                    // The list entry is fetched before the selectedItem check, so
                    // activeLists[listIndex] must be set whenever this screen is shown. The break
                    // below leaves the whole screen switch, so nothing else in this case is drawn.
                    GameItem listItem = (GameItem) activeLists[listIndex]
                            .get(itemIndex);
                    if (selectedItem == null) {
                        break;
                    }
                    switch (costPanel) {
                        case 2: {
                            int x = centerX + 13;
                            int y = centerY - 44;
                            // The stats are refreshed before gemCost and goldCost are read, so the
                            // numbers shown match the item's current state.
                            listItem.refreshStats(false);
                            String gem = "" + listItem.gemCost;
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
                            String gold = "" + listItem.goldCost;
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
                                // 0 uses weaponStatTable and every other category uses gunStatTable.
                                // When every socket is filled, socketCost keeps whatever value it
                                // already had.
                                for (int i = 0; i < combiner.socketFilled
                                        .length; i++) {
                                    if (!combiner.socketFilled[i]) {
                                        if (0 == combiner.category) {
                                            combiner.socketCost = GameItem.weaponStatTable[combiner
                                                    .level][22 + i];
                                        } else {
                                            combiner.socketCost = GameItem.gunStatTable[combiner
                                                    .level][22 + i];
                                        }
                                        break;
                                    }
                                }
                                String value = "" + combiner.socketCost;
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
                MapObject.drawFrame(
                        backdrop.sprite,
                        graphics,
                        GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1,
                        panelAction,
                        -1,
                        0,
                        false,
                        false
                );
                drawTopBar(graphics);
                drawItemSlots(storeItems, graphics);
                if (actionPending && selectedItem != null) {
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
                    if (3 == selectedItem.category) {
                        cost = ""
                                + (selectedItem.hpBonus
                                        * potionRefill());
                    } else {
                        cost = "" + selectedItem.hpBonus;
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
                if (41 == currentState) {
                    // While the confirm dialog is open, the dialog frame and the item details are
                    // drawn. Otherwise only the cursor is drawn.
                    if (confirmOpen) {
                        MapObject.drawFrame(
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
                        drawItemDetail(graphics, storeItems);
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
                if (currentState == 29 || currentState == 6) {
                    MapObject.drawFrame(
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
                if (menuInLevel) {
                    MapObject.drawFrame(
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
                    MapObject.drawFrame(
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
                // paintMenuRows runs again after the corner icon, so the rows end up drawn over it.
                startY = paintMenuRows(graphics);
                break;
            case 12:
                if (menuInLevel) {
                    MapObject.drawFrame(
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
                    MapObject.drawFrame(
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
                startY = paintMenuRows(graphics);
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
                    MapObject.drawFrame(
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
                    MapObject.drawFrame(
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
                        height - ((Sprite) null).height - 10);
                break;
            case 20:
            case 34:
                drawMenu(graphics);
                if (!menuInLevel) {
                    MapObject.drawFrame(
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
                MapObject.drawFrame(
                        backdrop.sprite,
                        graphics,
                        GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1,
                        panelAction,
                        -1,
                        0,
                        false,
                        false
                );
                drawItemSlots(bags, graphics);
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
                MapObject.drawFrame(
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
                if (menuInLevel) {}
                break;
            case 33:
                graphics.drawString(
                        "请选择您需要的武器",
                        screenWidth >> 1,
                        (height >> 1) - 30,
                        17
                );
                {
                for (int i = 0; i < 5; i++) {
                    // Shift binds more loosely than minus, so x is (screenWidth − 5w) / 2 + i·w,
                    // which centres a strip of five images. Example: width 240 and w 40 place them
                    // at 20, 60, 100, 140 and 180. All five entries must be loaded and of equal
                    // width for the strip to line up.
                    graphics.drawImage(
                            weaponImages[i],
                            (screenWidth - (5 * weaponImages[i].getWidth()) >> 1)
                                    + (i * weaponImages[i].getWidth()),
                            height >> 1,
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
                MapObject.drawFrame(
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
                // pixels per mainCursor step from 10 above centre. Example: mainCursor 1 puts it
                // 35 below centre.
                backdrop.drawAt(
                        graphics,
                        (GameCanvas.screenWidth >> 1) - 35 + 35,
                        (GameCanvas.screenHeight >> 1) - 60 + 50
                                + 45 * mainCursor,
                        false,
                        false,
                        false
                );
                break;
            case 44:
                paintShop(graphics);
                break;
            case 45:
                paintPanel(graphics);
                break;
            case 46: {
                int y = centerY - 50;
                if (backdrop != null) {
                    MapObject.drawFrame(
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
                    MapObject.drawPart(
                            graphics,
                            backdrop.sprite,
                            590,
                            0,
                            centerX - 80,
                            centerY + 60,
                            false,
                            false
                    );
                    MapObject.drawPart(
                            graphics,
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
                        graphics,
                        "满级神器大礼包",
                        centerX,
                        y,
                        33,
                        0,
                        SmsPurchase.textColors[1]
                );

                // Each group of text gets 5 extra pixels of spacing. giftTier picks a name from
                // each of two runs of item names, at 20 + giftTier and 25 + giftTier, so 25 +
                // giftTier must stay inside allItemNames.
                y += RenderUtil.lineHeight + 5;
                RenderUtil.drawOutlinedString(
                        graphics,
                        GameItem.allItemNames[20 + giftTier],
                        centerX,
                        y,
                        33,
                        0,
                        SmsPurchase.textColors[5]
                );

                y += RenderUtil.lineHeight;
                RenderUtil.drawOutlinedString(
                        graphics,
                        GameItem.allItemNames[25 + giftTier],
                        centerX,
                        y,
                        33,
                        0,
                        SmsPurchase.textColors[5]
                );

                y += RenderUtil.lineHeight + 5;
                RenderUtil.drawOutlinedString(
                        graphics,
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
                        graphics,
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
                    MapObject.drawFrame(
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
                paintPanel(graphics);
                break;
            case 49:
                MapObject.drawFrame(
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
                MapObject.drawFrame(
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
                MapObject.drawFrame(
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
                // noticeKind picks one of three messages. Any other value draws two empty lines.
                if (noticeKind == 1) {
                    content1 = "您已购买了神器";
                    content2 = "无需再次购买";
                } else if (noticeKind == 2) {
                    content1 = "100级为满级";
                    // Example: at Config.level 85 this shows 15 levels left.
                    content2 = "您能再升" + (100 - Config.playerLevel) + "级";
                } else if (noticeKind == 3) {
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
        Debug.drawKeyHint(graphics);
        // The effect overlay is drawn after the screen switch and the debug output, so it covers
        // every screen.
        if (isEffectPlaying) {
            MapObject.drawFrame(
                    backdrop.sprite,
                    graphics,
                    GameCanvas.screenWidth >> 1,
                    GameCanvas.screenHeight >> 1,
                    179,
                    -1,
                    0,
                    false,
                    false
            );
            if (GameCanvas.instance.currentScreen != null
                    && null != GameCanvas.instance.currentScreen.focusObject)
            {
                // effectFrameId picks a frame from the focus object's sprite, set by startEffect
                // according to the item category.
                MapObject.drawFrame(
                        GameCanvas.instance.currentScreen.focusObject.sprite,
                        graphics,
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
                        graphics,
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
                            graphics,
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

	private static byte drawMode;
	private static boolean loadedFlag;
	private static String pendingMessage;
	private byte[] cellValues;
	public int baselineOffset;
	public Sprite[] arrowSprites;
	private int selectedY;
	private int selectedWidth;
	private int linesPerPage;
	private boolean canUseItem;	
	public static int mainCursor;
	public static int productIndex;

	public static SmsPurchase freeItem;

	public static SmsPurchase upgradeItem;

	// The full-game activation, which the level script asks for and which opens the shop.
	public static SmsPurchase activeItem;

	// An order was paid: the screen goes back to the state the order came from.
	public final void finishPayment() {
		resetInput();
	}

	// An order ended unpaid: nothing is granted, and the screen goes back as after a paid one.
	public final void showFailure() {
		resetInput();
	}

	// The activation asked for in a level was not paid: the level is left for the world map, so
	// play does not go on past the script that asked for it.
	public static void enterLevel() {
		levelName = "map";
		Game.instance.exitLevel(true);
		Game.leaveLevel = true;
	}

	private static String description;
	public static String itemTitle;
	public static boolean actionHeldA;
	public static boolean actionHeldB;
	public static boolean actionHeldC;
	public static byte lastFocus;	

	// Paints the menu rows (images, text blocks, separators and selectable items) and returns the y below the last row.
	private int paintMenuRows(Graphics graphics) {
		boolean firstTitle = true;
		int y = contentTop;
		// The visible window is inclusive at both ends, so gold + 1 items are drawn, starting at
		// baseRow.
		int lastVisible = baseRow + visibleRows;
		int itemIndex = 0;
		graphics.setFont(smallFont);
		if (menuInLevel) {
			y = centerY - 110;
		}
		boolean arrowDrawn = false;
		for (int row = 0; row < rowCount; row++) {
			switch (rowTypes[row]) {
			case 0:
				if (itemBitmaps[row] != null) {
					itemBitmaps[row].draw(graphics, screenWidth - itemBitmaps[row].width >> 1, y);
				}
				if (itemBitmaps[row] != null) {
					y += itemBitmaps[row].height;
				}
				y += 4;
				break;
			case 3:
				graphics.setColor(0xeeddee);
				if (wrappedTexts[row] != null) {
					int first = 0;
					int end = wrappedTexts[row].length;
					// In paged mode only one page of wrapped lines is drawn. currentPage 2 with
					// linesPerPage 5 shows lines 10 to 14, cut at the array end.
					if (paged) {
						first = currentPage * linesPerPage;
						end = first + linesPerPage;
						if (end > wrappedTexts[row].length) {
							end = wrappedTexts[row].length;
						}
					}
					for (int line = first; line < end; line++) {
						RenderUtil.drawOutlinedString(graphics, wrappedTexts[row][line], screenWidth >> 1,
								y + baselineOffset - 1, 17, 0, 0xffffff);
						y += lineHeight;
					}
				} else if (itemTexts[row] != null) {
					graphics.setFont(smallFont);
					// Only the first plain text block gets a bold shadow, drawn one pixel to the
					// left. The main string then reuses the bold font, while later blocks are
					// reset to smallFont above.
					if (firstTitle) {
						firstTitle = false;
						graphics.setColor(-11903629);
						graphics.setFont(boldFont);
						graphics.drawString(itemTexts[row], (screenWidth >> 1) - 1, y + baselineOffset + 1 - 1, 17);
						graphics.setColor(-5459259);
					}
					graphics.drawString(itemTexts[row], screenWidth >> 1, y + baselineOffset - 1, 17);
					y += lineHeight;
				}
				y += 4;
				break;
			case 4: {
				int lineWidth = screenWidth * 100 / 255;
				// Shift binds looser than minus, so this is (screenWidth - lineWidth) / 2. With
				// screenWidth 240 the line is 94 wide and starts at x 73.
				int lineX = screenWidth - lineWidth >> 1;
				int lineY = y + 2;
				graphics.setColor(-1);
				graphics.drawLine(lineX, lineY, lineX + lineWidth, lineY);
				y += 4;
				break;
			}
			case 5:
				y += 2;
				break;
			default:
				if (itemIndex == cursorRow) {
					selectedY = y;
					// snapCursor makes cursorY jump straight to the selected row once, instead of
					// keeping its old value.
					if (snapCursor) {
						cursorY = selectedY;
						snapCursor = false;
					}
					selectedWidth = smallFont.stringWidth(itemTexts[row]);
				}
				if (itemIndex >= baseRow && itemIndex <= lastVisible) {
					int brightness = alphas[itemIndex];
					if (brightness != 255) {
						// A row below full brightness is tinted blue. Brightness 100 gives RGB
						// (63, 52, 100), and red and green are clamped at 0 for dim rows.
						int red = brightness - 37;
						if (red < 0) {
							red = 0;
						}
						int green = brightness - 48;
						if (green < 0) {
							green = 0;
						}
						graphics.setColor(red, green, brightness);
					} else {
						graphics.setColor(brightness, brightness, brightness);
					}
					graphics.drawString(itemTexts[row], screenWidth >> 1, y + baselineOffset - 1, 17);
					y += rowHeight;
					// An item followed directly by a text block pulls that block 8 pixels closer.
					if (row != rowCount - 1 && rowTypes[row + 1] == 3) {
						y -= 8;
					}
				} else {
					// Rows outside baseRow..lastVisible take no height. This -4 cancels the +4
					// added after every row, so only the arrow that marks hidden entries above or
					// below is drawn.
					y -= 4;
					if (itemIndex < baseRow && !arrowDrawn) {
						arrowDrawn = true;
						arrowSprites[1].draw(graphics, screenWidth - arrowSprites[1].width >> 1,
								y - arrowSprites[1].height - 3);
					}
					if (itemIndex > lastVisible) {
						arrowDrawn = true;
						arrowSprites[0].draw(graphics, screenWidth - arrowSprites[1].width >> 1, y + 3);
					}
				}
				itemIndex++;
				break;
			}
			y += 4;
		}
		return y;
	}

	public final void keyShop(int key) {
		// A touched row of the pause menu is taken as the cursor when it is selected.
		if (firstOption >= 0) {
			if (key == 4) {
				mainCursor = firstOption;
			}
			firstOption = -1;
		}
		switch (key) {
		case 0:
			mainCursor--;
			break;
		case 1:
			mainCursor++;
			break;
		case 2:
			mainCursor--;
			break;
		case 3:
			mainCursor++;
			break;
		case 4:
			switch (mainCursor) {
			case 0:
				if (activeItem.completed) {
					setScreen((byte)44, false);
					mainCursor = (mainCursor >= 2) ? 0 : mainCursor;
					mainCursor = (mainCursor < 0) ? 1 : mainCursor;
					break;
				}
				setScreen((byte)50, false);
				mainCursor = (mainCursor >= 2) ? 0 : mainCursor;
				mainCursor = (mainCursor < 0) ? 1 : mainCursor;
				return;
			case 1:
				((Game)this).toggleSystemMenu();
				mainCursor = (mainCursor >= 2) ? 0 : mainCursor;
				mainCursor = (mainCursor < 0) ? 1 : mainCursor;
				return;
			}
			mainCursor = (mainCursor >= 2) ? 0 : mainCursor;
			mainCursor = (mainCursor < 0) ? 1 : mainCursor;
			break;
		case 5:
			((Game)this).togglePause();
			break;
		}
		// Both wraps keep mainCursor in 0..1: 2 becomes 0 and -1 becomes 1.
		mainCursor = (mainCursor >= 2) ? 0 : mainCursor;
		mainCursor = (mainCursor < 0) ? 1 : mainCursor;
	}
	private void keyOptions(int tab) {
		switch (tab) {
		case 0:
			labelIndex--;
			break;
		case 1:
			labelIndex++;
			break;
		case 2:
			labelIndex--;
			break;
		case 3:
			labelIndex++;
			break;
		case 4:
			switch (labelIndex) {
			case 0:
				// An existing record leads to state 49 rather than being overwritten here. Without
				// one, the player is saved at once and a confirmation text floats above them.
				if (!recordStoreExists()) {
					savePlayer();
					MapObject.spawnPopup((byte)9, Game.instance.player.posX,
							Game.instance.player.posY + 51200, 20, -50, "存档成功");
					((Game)this).toggleSystemMenu();
				} else {
					setScreen((byte)49, true);
				}
				break;
			case 1:
				((Game)this).toggleSystemMenu();
				break;
			case 2:
				setScreen((byte)34, true);
				break;
			case 3:
				setScreen((byte)11, true);
				break;
			case 4:
				setScreen((byte)42, true);
				backdrop.playAction(34, 5, true, true);
				break;
			}
			break;
		case 5:
			((Game)this).toggleSystemMenu();
			break;
		}
		// labelIndex wraps over labels, so moving past either end lands on the other.
		labelIndex = (labelIndex >= labels.length) ? 0 : labelIndex;
		labelIndex = (labelIndex < 0) ? labels.length - 1 : labelIndex;
	}

	private static boolean recordStoreExists() {
		try {
			// 尝试打开记录存储
			RecordStore recordStore = RecordStore.openRecordStore("player", true);
			
			// 检查是否有记录
			int recordCount = recordStore.getNumRecords();
			
			if (recordCount > 0) {
				// 有记录，存在存档
				return true;
			}
		} catch (RecordStoreFullException e) {
			// 存储空间已满
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			// 记录存储未找到
			e.printStackTrace();
		} catch (RecordStoreException e) {
			// 其他记录存储异常
			e.printStackTrace();
		}
		// 出现异常或无记录，视为不存在
		return false;
	}
	private static void paintShop(Graphics graphics) {
	    int ySpacing = RenderUtil.lineHeight + 10;
	    int yOffset = centerY - (50);

	    graphics.setFont(RenderUtil.plainFont);

	    if (backdrop != null) {
	        MapObject.drawFrame(backdrop.sprite, graphics, centerX, centerY,
	                182, 0, 0, false, false);
	    }

	    graphics.setColor(0xff0000); 
	    RenderUtil.drawOutlinedString(graphics, "游戏商城", (centerX), (yOffset),
	            33, 0, SmsPurchase.textColors[0]);

	    graphics.setColor(0xff0000);
	    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	    graphics.setColor(SmsPurchase.textColors[1]);
	    for (int i = 0; i < shopNames.length; i++) {
			// Anchor 33 is HCENTER | BOTTOM. Row i sits (i + 1) steps below the title, so the
			// cursor drawn at productIndex lines up with shopNames[productIndex].
			RenderUtil.drawOutlinedString(graphics, shopNames[i], centerX, yOffset + (i + 1) * ySpacing,
					33, 0, SmsPurchase.textColors[1]);
	    }
	    backdrop.drawAt(graphics, centerX,
	        yOffset + (1 + productIndex) * ySpacing, false, false, false);
	}
	// The shop page (state 44) draws these three products as its rows.
	private static String[] shopNames;
	public final void keyInventory(int key) {
		if (secondOption >= 0) {
			if (key == 4) {
				productIndex = secondOption;
			}
			secondOption = -1;
		}
		switch (key) {
		case 0:
			productIndex--;
			break;
		case 1:
			productIndex++;
			break;
		case 2:
			productIndex--;
			break;
		case 3:
			productIndex++;
			break;
		case 4: 
			switch (productIndex) {
			case 0:
				freeItem.state = 0;
				activeFont = freeItem;
				activeFont.state = 0;
				((GameState) Game.instance).dirty = !((GameState) Game.instance).dirty;
				GameCanvas.uiButtons = TouchRegion.popupButtons;
				itemTitle = "金币红魂包";
				break;
			case 1:
				if (levelItem.completed) {
					noticeKind = 1;
					setScreen((byte)52,
							false);
					break;
				}else{
					activeFont = levelItem;
					activeFont.state = 0;
					setScreen((byte)46, false);
					itemTitle = "满级神器大礼包";
				}
				break;
			case 2:
				// Players at level 96 to 99 go to state 52 with noticeKind 2, and level 100 with
				// noticeKind 3, instead of buying the upgrade. This is skipped when currentState is
				// already 52.
				if (Config.playerLevel > 95 && Config.playerLevel < 100 && currentState != 52) {
					noticeKind = 2;
					setScreen((byte)52,
							false);
					break;
				}
				if (Config.playerLevel == 100 && currentState != 52) {
					noticeKind = 3;
					setScreen((byte)52,
							false);
					break;
				}
				activeFont = upgradeItem;
				activeFont.state = 0;
				((GameState) Game.instance).dirty = !((GameState) Game.instance).dirty;
				itemTitle = "等级提升";
				GameCanvas.uiButtons = TouchRegion.popupButtons;			
				break;
			}
			// This reads this instance's dirty flag, while the cases above toggle it on
			// Game.instance. The order dialog opens only when the flag here is true.
			if (dirty)
				SmsPurchase.showOrder();
			break; 
		case 5:
			((Game)this).toggleSystemMenu();
			((Game)this).toggleSystemMenu();
			break;
		}
		// The cursor wraps over three entries: moving down from 2 returns to 0, and up from 0 goes
		// to 2.
		productIndex = (productIndex >= 3) ? 0 : productIndex;
		productIndex = (productIndex < 0) ? 2 : productIndex;
	}
	public final void keyStats(int key) {
		if (thirdOption >= 0) {
			if (key == 4) {
				giftTier = thirdOption;
			}
			thirdOption = -1;
		}
		switch (key) {
		case 0:
			giftTier--;
			break;
		case 1:
			giftTier++;
			break;
		case 2:
			giftTier--;
			break;
		case 3:
			giftTier++;
			break;
		case 4:
			setScreen((byte)46, false);
			break;
		case 5:
			if (-1 != lastFocus) {
				setScreen(lastFocus, false);
			} else {
				setScreen((byte)44, false);
			}
			break;
		}
		// There are five gift tiers. paintPanel shows tier giftTier as level (giftTier + 1) *
		// 20, so 2 means 60.
		giftTier = (giftTier >= 5) ? 0 : giftTier;
		giftTier = (giftTier < 0) ? 4 : giftTier;
	}

	private void keyDialog(int key) {
		switch (key) {
		case 4: 
			((GameState) Game.instance).dirty = !((GameState) Game.instance).dirty;
			if (dirty) {
				SmsPurchase.showOrder();
			}
			break;
		case 5:
			if (-1 != lastFocus) {
				setScreen(lastFocus, false);
			} else {
				setScreen((byte)44, false);
			}
			break;
		}
	}
	public final void resetInput() {		
		actionHeldA = false;
		actionHeldB = false;
		actionHeldC = false;
		if (-1 != lastFocus) {
			setScreen(lastFocus, false);
		} else if (menuInLevel) {
			setScreen((byte)44, false);
		}
		// -1 marks that no state is waiting to be restored.
		lastFocus = -1;
	}
	
	public static void clearHeldKeys() {
		actionHeldA = false;
		actionHeldB = false;
		actionHeldC = false;
	}
	
	public final boolean onKeyAction(byte action) {
		// This is stored before anything else so that resetInput can return to this state later.
		lastFocus = action;
		if ((actionHeldA || actionHeldB) && activeItem.completed) {
			productIndex = 0;
			currentState = 45;
			keyInventory(4);
			clearHeldKeys();
			return true;
		} else {
			// The C key also needs canUseItem, and it opens entry 2 instead of entry 0.
			if (actionHeldC && canUseItem && activeItem.completed) {
				productIndex = 2;
				currentState = 45;
				keyInventory(4);
				clearHeldKeys();
				return true;
			}
		}
		setScreen(lastFocus, false);
		clearHeldKeys();
		return false;
	}
	public static void paintPanel(Graphics graphics) {
		graphics.setFont(RenderUtil.plainFont);
		if (currentState == 44 || currentState == 45 
				|| activeFont.kind == 3 
				|| currentState == 48 
				|| currentState == 52) {
			int selectedSection = productIndex;
			int yOffset = centerY - 80;
			// Kind 3 items always use section 3 of productTable unless productIndex is 4.
			if ((3 == activeFont.kind) 
					&& (4 != productIndex)) {
				selectedSection = 3;
			}
			switch (selectedSection) {
			case 0:
			case 2:
			case 3:
			case 4: {
				if (backdrop != null) {
					MapObject.drawFrame(backdrop.sprite, graphics,
							centerX, centerY, 193, 0, 0, false, false);
					MapObject.drawPart(graphics, backdrop.sprite, 590,
							0, centerX - 90, centerY + 105 + 32,
							false, false);
					MapObject.drawPart(graphics, backdrop.sprite, 595,
							0, centerX + 75, centerY + 105 + 32,
							false, false);
				}
				yOffset = (yOffset + ((-2) * RenderUtil.lineHeight - 5));
				RenderUtil.drawOutlinedString(graphics, itemTitle,
						centerX, yOffset, 33, 0,
						SmsPurchase.textColors[4]);
				yOffset += RenderUtil.lineHeight;

				for (int i = 0; i < SmsPurchase.productTable[selectedSection].length; i++) {
					// Each productTable entry starts with one digit that selects the colour from
					// textColors. The rest of the string is the text, with %M, %B and %A
					// placeholders.
					char colorIdx = SmsPurchase.productTable[selectedSection][i]
							.charAt(0);
					int color = SmsPurchase.textColors[Integer
							.parseInt(colorIdx + "")];
					String line = SmsPurchase.productTable[selectedSection][i]
							.substring(1);
					line = GameObject.replace(line, "%M", SmsPurchase.fee
							+ "");
					if (activeFont.progress > 0) {
						line = GameObject
								.replace(
										line,
										"需发送%B条短信",
										"已发送" + activeFont.progress
												+ "条" + "，还需发送"
												+ (activeFont.targetCount - activeFont.progress)
												+ "条短信");
					}
					// The sent/remaining rewrite has to run before this plain %B substitution,
					// because it matches the literal "需发送%B条短信" and would no longer find it once
					// %B is replaced. With progress 1 and targetCount 3 the phrase becomes
					// "已发送1条，还需发送2条短信".
					line = GameObject.replace(line, "%B",
							activeFont.targetCount + "");
					graphics.setColor(color);
					String[] wrapped = RenderUtil.splitByWidth(line, 250);
					for (int j = 0; j < wrapped.length; j++) {
						// splitByWidth may leave null slots, which are skipped without advancing
						// y.
						if (null != wrapped[j]) {
							graphics.drawString(wrapped[j], centerX - 130,
									yOffset, 36);
							yOffset += RenderUtil.lineHeight;
						}
					}
				}
				return;
			}

			case 1: {
				if (backdrop != null) {
					MapObject.drawFrame(backdrop.sprite, graphics,
							centerX, centerY, 182, 0, 0, false, false);
				}
				yOffset += RenderUtil.lineHeight;
				yOffset += RenderUtil.lineHeight;
				RenderUtil.drawOutlinedString(graphics, itemTitle,
						centerX, yOffset, 33, 0,
						SmsPurchase.textColors[0]);
				yOffset += (RenderUtil.lineHeight + 10);

				backdrop.drawAt(graphics, (GameCanvas.screenWidth >> 1),
						yOffset + (giftTier * RenderUtil.lineHeight), false, false,
						false);
				for (int i = 0; i < 5; i++) {
					RenderUtil.drawOutlinedString(graphics,
							(20 * (i + 1)) + "级神器大礼包", centerX + 20,
							yOffset, 33, 0, SmsPurchase.textColors[1]);
					Sprite.cache[15][i].draw(
							graphics,
							centerX - 65,
							yOffset - 20);
					yOffset += RenderUtil.lineHeight;
				}
				break;
			}
			}
		} else if (currentState == 46) {
			int yOffset =centerY - 145 + RenderUtil.lineHeight;
			if (backdrop != null) {
				MapObject.drawFrame(backdrop.sprite, graphics, centerX, centerY, 193, 0,
						0, false, false);
				MapObject.drawPart(graphics, backdrop.sprite, 590, 0,
						centerX - 90, centerY + 105 + 32, false, false);
				MapObject.drawPart(graphics, backdrop.sprite, 595, 0,
						centerX + 75, centerY + 105 + 32, false, false);
			}
			RenderUtil.drawOutlinedString(graphics, itemTitle, centerX, yOffset, 33,
					0, SmsPurchase.textColors[4]);
			yOffset += (2 * RenderUtil.lineHeight);
			for (int i = 0; i < SmsPurchase.productTable[productIndex].length; i++) {
				char colorIdx = SmsPurchase.productTable[productIndex][i]
						.charAt(0);
				int color = SmsPurchase.textColors[Integer.parseInt(colorIdx + "")];
				graphics.setColor(color);
				String line = SmsPurchase.productTable[productIndex][i].substring(1);
				line =  GameObject.replace(line, "%M", SmsPurchase.fee
						+ "");
				if (activeFont.progress > 0) {
					line = GameObject.replace(line, "需发送%B条短信", "已发送"
							+ activeFont.progress + "条" + "，还需发送"
							+ (activeFont.targetCount - activeFont.progress) + "条短信");
				}
				line = GameObject.replace(line, "%B", activeFont.targetCount + "");
				if (1 == productIndex) {
					description = GameObject.replace(line, "%A",
							((giftTier + 1) * 20) + "");
				} else {
					description = line;
				}
				String[] wrapped = RenderUtil.splitByWidth(description, 250);
				for (int j = 0; j < wrapped.length; j++) {
					if (null != wrapped[j]) {
						graphics.drawString(wrapped[j], centerX - 130, yOffset, 36);
						yOffset += RenderUtil.lineHeight;
					}
				}
			}
		}
	}

	public static void fillAllGiftBanks(int index,int count,boolean flag) {
		// Templates 20..24 go to bank 0 and 25..29 to bank 1, one of each per pass. Bank 2 then
		// gets five random drops.
		for (byte i = 0; i < 5; i++) {
			GameItem equipItem = (GameItem) GameItem.copy(
					GameItem.itemTemplates[i + 20], false);
			storeItems[0].add(equipItem);
			GameItem xpBottle = (GameItem) GameItem.copy(
					GameItem.itemTemplates[i + 25], false);
			storeItems[1].add(xpBottle);
		}
		
		for (byte i = 0; i < 5; i++) {
			GameItem dropItem = GameItem.createDropItem(2,
					3, RenderUtil.randomInRange(0, 13), 7);
			
			storeItems[2].add(dropItem);
		}
	}

	public static void fillSelectedGiftBanks(int index,int count,boolean flag) {
		giftTier = 0;
		// giftTier is zeroed first, so this always adds templates 1 and 11 to banks 0 and 1.
		GameItem equipItem = (GameItem) GameItem.copy(GameItem.itemTemplates[1 + giftTier], false);
		storeItems[0].add(equipItem);
		GameItem bonusItem = (GameItem) GameItem.copy(GameItem.itemTemplates[11 + giftTier], false);
		storeItems[1].add(bonusItem);
		
		for (byte i = 0; i < 5; i++) {
			GameItem dropItem = GameItem.createDropItem(2,
					3, RenderUtil.randomInRange(0, 13), 7);
			storeItems[2].add(dropItem);
		}
	}
	private static void startGameOnce() {
		// This runs only once, because active stays true afterwards, and only while the splash
		// animation is 13.
		if (!active && backSprite != null
				&& 13 == backSprite.getAnimId()) {
			backSprite.playAction(3, 0, true, true);
			menuIndex = 0;
			active = true;
			GameCanvas.uiButtons = TouchRegion.sideButtons;
		}
	}
	protected final boolean updateFrameTime() {
	    long now = System.currentTimeMillis();
	    if (lastFrameTime == 0) {
	        lastFrameTime = now;
	    } 
		// This only records the first frame time and always returns false.
		return false; 
	}
	private long lastFrameTime;
	public final void paintSprites(Graphics g) {
		int maxIndex = starTiles.length - 1;
		for (int i = 0; i < particleLife.length; i++) {
			byte intensity = particleLife[i];
			// Intensity is expected in 0..127, and high values map to low indexes. With starTiles
			// of length 9, intensity 0 picks index 8, 64 picks 4 and 127 picks 1. A negative byte
			// gives an index past the end.
			int scaledValue = (intensity * maxIndex) / 128;
			byte spriteIndex = starTiles[maxIndex - scaledValue];

			Sprite sprite = Sprite.cache[5][spriteIndex];
			// starPositions holds an x,y pair per particle, so it must be twice as long as
			// particleLife.
			sprite.draw(g, starPositions[i << 1],
					starPositions[(i << 1) + 1]);
		}
	}
	private void paintBackground(Graphics g) {
		g.setClip(0, 0, screenWidth, height);
		// In drawMode 0 the splash appears only in the in-level menu. Any other mode always draws it.
		if (drawMode == 0) {
			if (GameState.menuInLevel) {
				MapObject.drawFrame(backSprite.sprite, g, 0, 0, 66, -1,
						-1, false, false);
			}
		} else {
			MapObject.drawFrame(backSprite.sprite, g, 0, 0, 66, -1,
					-1, false, false);
		}
	}
	private static void paintExitMenu(Graphics g, String[] menuItems) {
		for (int i = 0; i < menuItems.length; i++) {
			g.drawString(menuItems[i], (GameCanvas.screenWidth >> 1),
					(GameCanvas.screenHeight >> 1) - 20 + i
							* Font.getFont(64, 0, 8)
								.getHeight(), 17);
		}

		// Anchors 36 and 40 are LEFT | BOTTOM and RIGHT | BOTTOM, which pin the two soft-key
		// labels to the lower corners.
		g.drawString("访问", 3, GameCanvas.screenHeight - 3, 36);
		g.drawString("退出", (GameCanvas.screenWidth - 3),
				GameCanvas.screenHeight - 3, 40);
	}

   public boolean hasMail;
   public static ObjectList[] itemSaves = new ObjectList[4];
   public static ObjectList[] defSaves = new ObjectList[4];
   private Image[] bgImages = new Image[5];
   public static GameItem currentEntry = null;
   public static GameItem selectedEntry = null;
   public static byte spacing;
   private static byte[] animData;
   public static byte barHeight;
   private static byte paintMode;
   public boolean pausedView;
   private static int recordCount;
   private static String[] recordNames;
   private static String[] recordValues;
   private static String[] recordExtras;
   private static byte[][] mapData;
   private static byte levelType;
   public static String levelTitle;
   private static byte levelVariant;
   private static boolean levelFlag;
   public static byte worldIndex;
   private static boolean firstLoad;
   public static Sprite fontSprite;
   private static boolean blackScreen;
   private static String errorMsg;
   private static byte recordIndex;
   public static int loadProgress;
   public static int loadTotal;
   private static GameObject dataObj;
   private static GameObject textObj;
   private static boolean pendingLevels;
   private static boolean pendingRecords;
   private boolean initialized;
   public int textOffsetY;
   private boolean waitForKey;
   public Sprite[] menuSprites;
   private int scoreTop;
   private boolean showSecondScores;
   private Sprite storyImage;
   private static char firstChar;
   public static GameState overlay;
   private static DataInputStream packStream;
   private static String[] packNames;
   private static int[] packOffsets;
   private static int[] packSizes;
   private static boolean packLoaded;
   private static int wrapCount;

   /**
    * While mail is pending, the overlay replaces the whole frame and no mode is painted.
    */
   public void paint(Graphics graphics) {
      if (hasMail) {
         overlay.paint(graphics);
         return;
      }
      graphics.setFont(smallFont);
      switch (gameState) {
         case -1:
            if (loaded) {
               if (blackScreen) {
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, screenWidth, height);
                  if (blink) {
                     graphics.setColor(16777215);
                     graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", screenWidth >> 1, height - 20, 17);
                  }
                  return;
               }
               graphics.setColor(-1);
               graphics.fillRect(0, 0, screenWidth, height);
               ((Sprite) null).draw(graphics, screenWidth - ((Sprite) null).width >> 1, height - ((Sprite) null).height >> 1);
               return;
            }
            // not loaded yet: falls through to the logo screen
         case -4:
            {
               RenderUtil.clearScreen(graphics);
               // The logo timer drives a two-step intro: below 50 the first logo is shown, from 50
               // to 99 the second one, and at 100 both images are released and a mode -2 screen
               // takes over.
               if (logoTimer < 50) {
                  graphics.setColor(0);
                  // The backdrop colour follows the fade state; only the values 0 and 100 change
                  // it from black.
                  if (fadeState == 0) {
                     graphics.setColor(16748544);
                  } else if (fadeState == 100) {
                     graphics.setColor(16777215);
                  }
                  graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                  // Anchor 3 (HCENTER | VCENTER) puts the image's centre on the screen centre.
                  graphics.drawImage(spLogoImage, centerX, centerY, 3);
               } else {
                  if (logoTimer >= 100) {
                     // The logo images are dropped before the screen switch so they can be
                     // collected.
                     cpLogoImage = null;
                     spLogoImage = null;
                     GameCanvas.instance.currentScreen = new GameState((byte) -2, (byte) 0);
                     return;
                  }
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                  graphics.drawImage(cpLogoImage, centerX, centerY, 3);
               }
               break;
            }
         case -3:
            {
               smallFont.getHeight();
               graphics.setColor(0);
               graphics.fillRect(0, 0, screenWidth, height);
               if (pausedView) {
                  if (blink) {
                     graphics.setColor(16777215);
                     graphics.drawString("\u6e38\u620f\u6682\u505c", screenWidth >> 1, height >> 1, 17);
                  }
                  // Anchor 40 (RIGHT | BOTTOM) pins the label to the bottom-right corner.
                  graphics.drawString("\u8fd4\u56de", screenWidth, height, 40);
                  return;
               }
               graphics.setFont(RenderUtil.plainFont);
               graphics.setColor(-8421505);
               int offsetY;
               // Screens taller than 250 px raise the text block by one line, smaller ones by
               // four.
               if (GameCanvas.screenHeight > 250) {
                  offsetY = -RenderUtil.lineHeight;
               } else {
                  offsetY = -4 * RenderUtil.lineHeight;
               }
               if (storyImage != null && storyImage.height != 2) {
                  graphics.drawImage(storyImage.image, centerX, centerY - 50, 3);
               }
               // earlier lines are shown whole, the current one is typed out character by character
               for (int line = currentLine - visibleLines; line <= currentLine && line < storyLines.length; line++) {
                  // Clamps the first line when fewer lines exist than fit; for example currentLine
                  // 1 and visibleLines 3 start at -2 and jump to 0.
                  if (line < 0) {
                     line = 0;
                  }
                  if (line < currentLine) {
                     // Finished lines stack above the current one; with visibleLines 3 and
                     // currentLine 5, line 3 lands in slot 1, one lineHeight below the block top.
                     int lineY = GameCanvas.screenHeight - 80 + offsetY + (visibleLines + line - currentLine) * RenderUtil.lineHeight;
                     graphics.drawString(storyLines[line], GameCanvas.screenWidth >> 1, lineY, 17);
                  } else if (line == currentLine) {
                     // The partial line starts where the finished centred line will start, so
                     // typed text does not shift sideways; this relies on every character being
                     // cjkCharWidth wide.
                     int half = storyLines[line].length() / 2;
                     int lineX = (GameCanvas.screenWidth >> 1) - RenderUtil.cjkCharWidth * half;
                     int lineY = GameCanvas.screenHeight - 80 + offsetY + visibleLines * RenderUtil.lineHeight;
                     // A fully typed line is centred by the font instead; both branches return, so
                     // nothing after the current line is drawn.
                     if (charIndex >= storyLines[line].length()) {
                        graphics.drawString(storyLines[line], GameCanvas.screenWidth >> 1, lineY, 17);
                        return;
                     }
                     // Anchor 20 (LEFT | TOP); charIndex is below the line length here because of
                     // the check above.
                     graphics.drawSubstring(storyLines[line], 0, charIndex, lineX, lineY, 20);
                     return;
                  }
               }
               break;
            }
         case -2:
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, height);
            graphics.setColor(-1);
            // This mode paints one black frame and then hands over to a mode 2 menu screen.
            canvas.currentScreen = new GameState((byte) 2, (byte) 0);
            return;
         case 0:
         case 1:
            return;
         case 2:
            // Menu painting waits until run has finished loading, because initialized is set last
            // there.
            if (!initialized) {
               return;
            }
            if (currentState == 18) {
               // high score table
               paintBackground(graphics);
               graphics.setColor(MapObject.scoreColors[showSecondScores ? 0 : 1]);
               int rowY = this.scoreTop;
               // Ten rows share the height below scoreTop; for example height 320 and scoreTop 120
               // give 20 px per row. The score arrays must hold at least ten entries.
               int rowHeight = (height - rowY) / 10;
               // The shift binds after the subtraction, so width 240 gives (170 >> 1) - 4 = 81.
               int rowX = (screenWidth - 70 >> 1) - 4;
               long[] scores = showSecondScores ? scoresB : scoresA;
               int alternate = 0;
               for (int row = 0; row < 10; row++) {
                  String rank;
                  // Ranks are padded to two digits: 1 becomes "01", 10 stays "10".
                  if ((rank = "" + (row + 1)).length() < 2) {
                     rank = "0" + rank;
                  }
                  graphics.setColor(0);
                  // Row colours alternate, starting with 7552900 on the first row.
                  graphics.setColor(alternate != 0 ? -15590330 : 7552900);
                  alternate = alternate == 0 ? 1 : 0;
                  Sprite.drawNumbers(graphics, ":" + rank + ":", rowX, rowY, 0);
                  Sprite.drawNumbers(graphics, "" + scores[row], rowX + 35, rowY, 8);
                  rowY += rowHeight;
               }
            } else {
               paintBackground(graphics);
               // Sprites are clipped to a 16 px inset; the full clip is restored so renderScene
               // can use the whole screen.
               graphics.setClip(16, 16, screenWidth - 32, height - 32);
               paintSprites(graphics);
               graphics.setClip(0, 0, screenWidth, height);
            }
            renderScene(graphics);
            return;
         case 3:
            {
               graphics.setColor(0);
               graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               graphics.setColor(16777215);
               int maxWidth = GameCanvas.screenWidth;
               Font font = boldFont;
               String text = null;
               // The prompt asks the quit question of the game's texts, as the title's exit page does.
               text = GameObject.getText(108);
               wrapCount = 0;
               // wrap the text at line breaks and at the screen width
               Vector lines = new Vector();
               int start = 0;
               int length = text.length();
               while (start < length) {
                  wrapCount++;
                  if (text.charAt(start) == '\n') {
                     lines.addElement("");
                     start++;
                     continue;
                  }
                  boolean broken = false;
                  for (int count = 1; start + count < length; count++) {
                     if (text.charAt(start + count) == '\n') {
                        lines.addElement(text.substring(start, start + count));
                        start += count + 1;
                        broken = true;
                        break;
                     }
                     if (font.charsWidth(text.toCharArray(), start, count + 1) > maxWidth) {
                        lines.addElement(text.substring(start, start + count));
                        start += count;
                        broken = true;
                        break;
                     }
                  }
                  if (!broken) {
                     lines.addElement(text.substring(start));
                     break;
                  }
               }
               int size;
               String[] wrapped = new String[size = lines.size()];
               for (int i = 0; i < size; i++) {
                  wrapped[i] = (String) lines.elementAt(i);
               }
               paintExitMenu(graphics, wrapped);
               return;
            }
         case 4:
            {
               // The stars cycle through frames 5..8, 10 and 11 of the map sprite (0 is the map, 9
               // the last node).
               if (bannerSprite != null && null != bannerSprite.sprite) {
                  int[] openFrames = starFrames;
                  int[] markedFrames = markedStarFrames;
                  RenderUtil.clearScreen(graphics);
                  MapObject.drawFrame(bannerSprite.sprite, graphics, 0, 0, 0, -1, 0, false, false);
                  extraIndex = 0;
                  // Only mapCount - 1 nodes get stars; the last node is drawn separately below
                  // with frame 9.
                  for (int node = 0; node < TileMap.mapCount - 1; node++) {
                     // The blink table is sized on the first map frame: one slot per node plus one
                     // per type 1 node, so 10 nodes with 2 of type 1 need 12. extraIndex is reset
                     // after counting and then reused as the running slot shift.
                     if (blinkStates.length == 0) {
                        // type 1 nodes carry an extra marker, so they need a second slot
                        for (int i = 0; i < TileMap.mapCount; i++) {
                           if (TileMap.mapLevels[i] == 1) {
                              extraIndex++;
                           }
                        }
                        blinkStates = new int[TileMap.mapCount + extraIndex];
                        for (int i = 0; i < TileMap.mapCount + extraIndex; i++) {
                           blinkStates[i] = 0;
                        }
                        extraIndex = 0;
                     }
                     // From node 20 on, the second palettes are used for the rest of the loop.
                     if (node >= 20) {
                        openFrames = lateStarFrames;
                        markedFrames = lateMarkedStarFrames;
                     }
                     // drawStar returns the star's new blink state, which is stored back into that
                     // node's slot.
                     switch (TileMap.mapLevels[node]) {
                        case 0:
                           blinkStates[node + extraIndex] = drawStar(graphics, TileMap.mapOffsets[node][0], TileMap.mapOffsets[node][1],
                                 blinkStates[node + extraIndex], openFrames);
                           break;
                        case 1:
                           blinkStates[node + extraIndex] = drawStar(graphics, TileMap.mapOffsets[node][0], TileMap.mapOffsets[node][1],
                                 blinkStates[node + extraIndex], markedFrames);
                           // A type 1 node takes one more slot, so every later node's slot shifts
                           // by one; its bonus star sits 3 px right and 12 px up.
                           extraIndex++;
                           blinkStates[node + extraIndex] = drawStar(graphics, TileMap.mapOffsets[node][0] + 3, TileMap.mapOffsets[node][1] - 12,
                                 blinkStates[node + extraIndex], bonusStarFrames);
                           break;
                        case 2:
                           blinkStates[node + extraIndex] = drawStar(graphics, TileMap.mapOffsets[node][0], TileMap.mapOffsets[node][1],
                                 blinkStates[node + extraIndex], markedFrames);
                           break;
                        default:
                           break;
                     }
                  }
                  MapObject.drawFrame(bannerSprite.sprite, graphics, TileMap.mapOffsets[TileMap.mapCount - 1][0],
                        TileMap.mapOffsets[TileMap.mapCount - 1][1], 9, 0, 0, false, false);
                  // A map message replaces the tooltip, cursor and confirmation box for this
                  // frame.
                  if (TileMap.mapMessageShown) {
                     // The box is two characters wider than the message; 8 characters at cjkCharWidth
                     // 6 give 60 px.
                     int boxWidth = (TileMap.mapMessage.length() + 2) * RenderUtil.cjkCharWidth;
                     RenderUtil.drawBox(graphics, (GameCanvas.screenWidth - boxWidth) / 2,
                           (GameCanvas.screenHeight >> 1) - GameCanvas.screenWidth / 6, boxWidth, GameCanvas.screenWidth / 4);
                     RenderUtil.drawOutlinedString(graphics, TileMap.mapMessage, (GameCanvas.screenWidth >> 1) + 5,
                           (GameCanvas.screenHeight >> 1) - RenderUtil.lineHeight, 33, 16711680, 16777215);
                     break;
                  }
                  if (dialogMode == 0) {
                     // tooltip of the selected node
                     if (-1 != selectedLevel) {
                        int tipX = TileMap.mapOffsets[selectedLevel][0];
                        int tipY = TileMap.mapOffsets[selectedLevel][1] + 30;
                        // Tooltips that would fall off the right or bottom edge are pulled back;
                        // the vertical shift never goes above y = 30.
                        if (tipX - 2 * tooltipOffset[0] > GameCanvas.screenWidth) {
                           tipX = GameCanvas.screenWidth + 2 * tooltipOffset[0] - 15;
                        }
                        if (tipY - 2 * tooltipOffset[1] > GameCanvas.screenHeight) {
                           int shifted;
                           tipY = (shifted = tipY + 2 * tooltipOffset[1] - 30) < 0 ? 30 : shifted;
                        }
                        int boxX = tipX - tooltipOffset[0];
                        int boxY = tipY - tooltipOffset[1];
                        if (backdrop != null && tooltipOffset != null) {
                           MapObject.drawFrame(backdrop.sprite, graphics, boxX, boxY, tooltipFrame, 0, 0, false, false);
                        }
                        int textY = boxY + RenderUtil.lineHeight + 2 + tooltipOffset[1];
                        int textX = boxX + tooltipOffset[0];
                        // A first line of "???" is drawn alone as a plain "???"; otherwise every
                        // line is drawn. tooltipLines must then have at least one entry.
                        if (tooltipLines != null && !tooltipLines[0].equals("???")) {
                           int lineX = textX;
                           for (int line = 0; line < tooltipLines.length; line++) {
                              int drawX = lineX - tooltipOffset[0];
                              graphics.setColor(16777215);
                              if (0 < tooltipLines[line].length()) {
                                 // a line starting with "(n)" is drawn in colour n
                                 if ((firstChar = tooltipLines[line].charAt(0)) == '(') {
                                    textColor = Integer.parseInt(tooltipLines[line].substring(1, 2));
                                    switch (textColor) {
                                       case 0:
                                          textColor = 16777215;
                                          break;
                                       case 1:
                                          textColor = 16758139;
                                          break;
                                       case 2:
                                          textColor = 16711680;
                                          break;
                                       case 3:
                                          textColor = 3145472;
                                          break;
                                       case 4:
                                          textColor = 10092339;
                                          break;
                                       default:
                                          textColor = 16777215;
                                          break;
                                    }
                                    graphics.setColor(textColor);
                                    graphics.drawSubstring(tooltipLines[line], 3, tooltipLines[line].length() - 3, drawX, textY, 33);
                                 } else {
                                    graphics.drawString(tooltipLines[line], drawX, textY, 33);
                                 }
                              }
                              // Empty lines still take up a row.
                              textY += RenderUtil.lineHeight;
                           }
                        } else if (tooltipLines != null && tooltipLines[0].equals("???")) {
                           graphics.setColor(16777215);
                           graphics.drawString("???", textX - tooltipOffset[0], textY - RenderUtil.lineHeight, 17);
                        }
                     }
                  }
                  // The cursor is drawn after the stars and tooltip so it stays on top.
                  bannerSprite.drawAt(graphics, cursorX, cursorY, false, false, false);
                  if (dialogMode == 1) {
                     MapObject.drawFrame(Game.dialogBox.sprite, graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 1, -1, 0, false, false);
                     graphics.setColor(-1);
                     graphics.drawString("\u662f\u5426\u8fdb\u5165", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 20, 17);
                     graphics.drawString("\u662f", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + 5, 17);
                  }
                  return;
               }
               // Without a loaded map animation the map is set up now and first painted on a later
               // frame.
               initMap();
               break;
            }
         default:
            break;
      }
   }

   public void run() {
      // A mode -3 screen only raises the canvas pause flag.
      if (gameState == -3) {
         GameCanvas.paused = true;
         return;
      }
      if (gameState != 0 && gameState != -1 && gameState != -2) {
         if (gameState == 1) {
            // The name "0_00" means return to the menu instead of loading a level.
            if (levelName.equals("0_00")) {
               GameState menu;
               (menu = new GameState((byte) 2)).pausedView = pausedView;
               canvas.currentScreen = menu;
               canvas.advanceLoading();
               return;
            }
            String stage = "" + (stageIndex + 1);
            // Stages are zero-padded: worldIndex 2 and stageIndex 4 give "2_05".
            if (stageIndex + 1 < 10) {
               stage = '0' + stage;
            }
            String defaultName = worldIndex + "_" + stage;
            if (levelName.length() == 0) {
               levelName = defaultName;
            }
            Game level;
            if (levelName.equals("fly")) {
               levelCode = levelName;
               level = new Game();
            } else {
               int index;
               // Redirects are applied before levelCode is set, so levelCode holds the target
               // name.
               if ((index = RenderUtil.indexOfString(levelName, Game.levelIds)) != -1 && Game.unlocked[index]) {
                  levelName = Game.linkedLevelIds[index];
               }
               levelCode = levelName;
               // openLevelStream consumes the header and sets levelType and levelVariant, so it
               // must run before the Game constructor reads the rest of the stream.
               DataInputStream stream = openLevelStream(levelName);
               release();
               level = new Game(stream, levelType, (byte) 0, levelVariant, false, (byte) 0);
               if (RenderUtil.indexOfString(levelName, Game.startLevels) != -1) {
                  level.special = true;
               }
               try {
                  // The stream is closed only after the Game constructor has consumed it.
                  stream.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }
            level.pausedView = pausedView;
            canvas.currentScreen = level;
            canvas.advanceLoading();
            return;
         }
         if (gameState == 2) {
            loadAssets(true);
            Sprite.reset();
            try {
               // The shift binds after the subtraction: a bar of 20 and a font of 14 give an
               // offset of 3.
               textOffsetY = barHeight - smallFont.getHeight() >> 1;
               int index;
               if ((index = RenderUtil.indexOfString("splash", Sprite.spriteNames)) != -1 && Sprite.animations[index] == null) {
                  Sprite.animations[index] = Sprite.loadAnimation(Sprite.spriteNames[index]);
               }
               if (backSprite == null) {
                  (backSprite = new MapObject()).fixedSprite = true;
                  backSprite.sprite = Sprite.animations[index];
                  backSprite.playAction(1, 0, true, true);
               }
               // The icons are rebuilt when they were never built or the first slot is empty; all
               // three share the splash animation, playing action 11.
               if (layers == null || layers[0] == null) {
                  layers = new MapObject[3];
                  for (int i = 0; i < layers.length; i++) {
                     layers[i] = new MapObject();
                     layers[i].fixedSprite = true;
                     layers[i].sprite = Sprite.animations[index];
                     layers[i].playAction(11, 0, true, true);
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
            menuSprites = Sprite.cache[6];
            selectMenu(3);
            canvas.bgm.load("t0", "midi", (byte) -1, true, (byte) 0);
            canvas.advanceLoading();
            // Set last, so the menu is not painted half-loaded.
            initialized = true;
         }
         return;
      }
      // The heavy loading runs only while the sprite tables are missing; later calls go straight
      // to the screen switch.
      if (Sprite.cache == null) {
         try {
            if (!packLoaded) {
               // The flag is set before reading, so a failed index read is not retried; its
               // exceptions are dropped.
               packLoaded = true;
               try {
                  showProgress();
                  // resource pack index: data start, entry count, then name, offset and size per entry
                  short dataStart = (packStream = new DataInputStream(getClass()
                        .getResourceAsStream("/resource0.pak"))).readShort();
                  short entryCount;
                  packNames = new String[entryCount = packStream.readShort()];
                  packOffsets = new int[entryCount];
                  packSizes = new int[entryCount];
                  for (int i = 0; i < entryCount; i++) {
                     packNames[i] = packStream.readUTF();
                     // Stored offsets are relative to the data start; dataStart 200 and offset 50
                     // give 250. Sizes are signed shorts, so at most 32767.
                     packOffsets[i] = packStream.readInt() + dataStart;
                     packSizes[i] = packStream.readShort();
                  }
                  showProgress();
               } catch (Exception e) {}
            }
            showProgress();
            DataInputStream stream;
            // Sections of this file are read strictly in order; even discarded reads advance the
            // stream, so reordering or removing one shifts every later field.
            GameObject.readBytes(stream = new DataInputStream(getClass().getResourceAsStream("/lut_s60.dat")));
            readShortArrays(stream);
            readByteArrays(stream);
            GameObject.readBytes(stream);
            readLongArray(stream);
            GameObject.readBytes(stream);
            GameObject.readBytes(stream);
            GameObject.readBytes(stream);
            GameObject.readBytes(stream);
            GameObject.readBytes(stream);
            GameObject.readBytes(stream);
            GameObject.readBytes(stream);
            GameObject.readBytes(stream);
            GameObject.readBytes(stream);
            GameObject.readBytes(stream);
            MapObject.scoreColors = readIntArray(stream);
            readIntArray(stream);
            GameObject.readBytes(stream);
            MapObject.byteBlobA = GameObject.readBytes(stream);
            // per animation set: a base entry shared by frames 0-3 (and 6-9 if bit 12 is set), then overrides by bit mask
            byte[][][] frames = new byte[33][12][];
            // 33 sets of 12 slots. With mask 0x1003 the base fills slots 0-3 and 6-9, then slots 0
            // and 1 get their own entries; slots 4, 5, 10 and 11 stay null. The base is assigned
            // first so the overrides win.
            for (int set = 0; set < 33; set++) {
               short mask = stream.readShort();
               byte[] base = GameObject.readBytes(stream);
               if ((mask & 0x1000) != 0) {
                  frames[set][8] = frames[set][6] = frames[set][9] = frames[set][7] = base;
               }
               frames[set][1] = frames[set][0] = frames[set][3] = frames[set][2] = base;
               for (int frame = 0; frame < 12; frame++) {
                  if ((mask & 1 << frame) != 0) {
                     frames[set][frame] = GameObject.readBytes(stream);
                  }
               }
            }
            MapObject.animTable = frames;
            stream.close();
            Sprite.loadSpriteTable(screenWidth);
            if (firstLoad) {
               firstLoad = false;
               fontSprite = new Sprite("a2.png");
               loadLevels();
               loadAssets(false);
               loadAssets(true);
            }
            // The progress total is 22 steps, plus 16 for pending levels and 4 for pending
            // records, so at most 42.
            loadTotal = 22;
            if (pendingLevels) {
               loadTotal += 16;
            }
            if (pendingRecords) {
               loadTotal += 4;
            }
            loadProgress = 0;
            showProgress();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      // When a key press is awaited, loaded switches mode -1 drawing to the "press any key"
      // screen; otherwise the menu opens at once.
      if (!waitForKey) {
         canvas.currentScreen = new GameState((byte) 2, (byte) 0);
      } else {
         loaded = true;
      }
      canvas.advanceLoading();
   }

   /**
    * Each pending flag is cleared before its work, so each part runs at most once; every exception
    * is dropped.
    */
   private static void loadAssets(boolean levels) {
      try {
         Runtime.getRuntime().gc();
         if (levels) {
            if (!pendingLevels) {
               return;
            }
            pendingLevels = false;
            new GameObject();
            new GameObject();
            for (byte level = 0; level < levelCount; level++) {
               loadProgress++;
               stageIndex = level;
            }
         } else {
            if (!pendingRecords) {
               return;
            }
            pendingRecords = false;
            dataObj = new GameObject();
            textObj = new GameObject();
            recordIndex = 0;
            // Four progress steps, matching the 4 added to loadTotal.
            for (int i = 16; i < 20; i++) {
               loadProgress++;
               stageIndex = (byte) i;
            }
            // Both lists are filled in parallel, so recordNames and recordValues need at least
            // recordCount entries.
            for (int i = 0; i < recordCount; i++) {
               dataObj.insertChild(recordNames[i], null);
               textObj.insertChild(recordValues[i], null);
            }
            // A stale record index past the list end is reset to the first record.
            if (recordIndex > dataObj.childCount) {
               recordIndex = 0;
            }
         }
         showProgress();
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Reads a level header from "/levels/levels" + name + ".env" (name "1_03" opens
    * "/levels/levels1_03.env") and returns the stream just after it. Any read failure, including a
    * missing resource, ends the application.
    */
   private static DataInputStream openLevelStream(String name) {
      DataInputStream stream = new DataInputStream("".getClass()
            .getResourceAsStream("/levels/levels" + name + ".env"));
      try {
         if (levelFlag = stream.readByte() == 1) {
            stream.readUTF();
            stream.readUTF();
         } else {
            stream.readUTF();
            stream.readUTF();
         }
         levelTitle = stream.readUTF();
         // The map page names the place the player is in.
         currentLevelName = levelTitle;
         levelType = stream.readByte();
         levelVariant = stream.readByte();
         stream.readByte();
      } catch (Exception e) {
         e.printStackTrace();
         Main.exit();
      }
      return stream;
   }

   /**
    * The count is a signed byte, so at most 127 values; a count of zero or below returns null,
    * which callers must allow for.
    */
   private static int[] readIntArray(DataInputStream stream) throws IOException {
      int[] values = null;
      byte count;
      if ((count = stream.readByte()) > 0) {
         values = new int[count];
         for (int i = 0; i < count; i++) {
            values[i] = stream.readInt();
         }
      }
      return values;
   }

   /**
    * Same layout as readIntArray: a signed byte count, null when it is not positive.
    */
   private static long[] readLongArray(DataInputStream stream) throws IOException {
      long[] values = null;
      byte count;
      if ((count = stream.readByte()) > 0) {
         values = new long[count];
         for (int i = 0; i < count; i++) {
            values[i] = stream.readLong();
         }
      }
      return values;
   }

    private Sprite[] buttons;
    private Sprite titleImage;
    private int textLineHeight;
    private int storyTextY;
    public static GameItem primaryItem = null;
    public static int globalValue;
    private static byte[][] byteData;
    private static DataInputStream inputStream;

    /**
     * The count is a signed byte, so at most 127 arrays; a negative count throws
     * NegativeArraySizeException.
     */
    private static byte[][] readByteArrays(DataInputStream input) throws IOException {
        int count = input.readByte();
        byte[][] result = new byte[count][];
        for (int i = 0; i < count; i++) {
            result[i] = GameObject.readBytes(input);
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
        centerX = GameCanvas.screenWidth >> 1;
        this.storyMode = mode;
        switch (mode) {
            case 1:
                // The backgrounds are static and loaded only once, then shared by every later
                // instance.
                if (bgPrimary == null) {
                    bgPrimary = new Sprite("BG.png");
                }
                if (bgSecondary == null) {
                    bgSecondary = new Sprite("BG_1.png");
                }
                activePanel = bgPrimary;
                loadText(222);
                break;
            case 2:
                if (bgSecondary == null) {
                    bgSecondary = new Sprite("BG.png");
                }
                activePanel = bgSecondary;
                loadText(223);
                break;
        }
    }

    private void setTitle(String title) {
        this.typingLine = title;
        this.typedText = "";
        smallFont.stringWidth(typingLine);
    }

    private void loadText(int textResId) {
        // "%U" is substituted before wrapping so line breaks fit the final text; the width leaves
        // a 3-pixel margin on each side.
        this.storyLines = GameObject.wrapText(GameObject.replace(GameObject.getText(textResId), "%U", getPlayerName(false)), screenWidth - 3 - 3, smallFont);
        // One bonus id per wrapped line.
        bonusIds = new int[this.storyLines.length];
        this.storyScroll = 0;
        this.textLineHeight = smallFont.getHeight() + 1;
        // The text starts one line height above a full block of lines. For example, with
        // lineHeight 13 and 10 lines this gives -143, or -43 after adding a 100-pixel panel.
        this.storyTextY = -(this.textLineHeight * (this.storyLines.length + 1));
        if (activePanel != null) {
            this.storyTextY += activePanel.height;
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
            backSprite.sprite.releaseImages();
            backSprite.sprite = null;
            backSprite = null;
            // The splash animation is found by name so its cached slot can be cleared along with
            // the sprite.
            int idx = RenderUtil.indexOfString("splash", Sprite.spriteNames);
            Sprite.animations[idx] = null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Members that Game, GameCanvas and the other classes use, and the
    // menu dispatchers that the key handlers above call.
    // ---------------------------------------------------------------------------------------

    /** The loading screen: bar length in percent and the length it runs to. */
    public static int loadPercent;
    public static int loadTarget;
    /** The figure drawn on the loading screen. */
    public static MapObject player;
    /** HUD sprites of a level: icons, on-map icons and the digits font. */
    public static MapObject hudIcons;
    public static MapObject iconSet;
    public static MapObject numberFont;
    public static int menuTimer;
    public static int lives;
    public static int timeSlot;
    public static int limitSlot;
    public static boolean lackGold;
    public static boolean lackSouls;
    public static boolean deathNotified;
    public static boolean subMenuOpen;
    public static boolean weaponChanged;
    public static int weaponChoice;
    public static int playerType;
    public static boolean showLoadingText;
    public static boolean maxLevelReached;
    public static boolean insufficientSlots;
    public boolean suspended;
    public int offsetY;
    /** Touch picks, taken over by updateMenu and the key handlers (-1 or 0: none). */
    public static boolean menuActive;
    public static MapObject menuObject;
    public static int selectedOption;
    public static int rowSelection = -1;
    public static int choiceIndex = -1;
    public static int firstOption = -1;
    public static int secondOption = -1;
    public static int thirdOption = -1;
    /** Background of the first logo: 0 orange, 100 white, else black. */
    public static int fadeState;
    /** Set by the level script once the full-game offer may be shown. */
    public static boolean ready;
    /** Stage numbers of a script's "go to stage" action, which names the stage major_minor. */
    public static int stageMajor;
    public static int stageMinor;
    /** The HUD's weapon button and its "change level" button, which level scripts swap. */
    public static TouchRegion homeScreen;
    public static TouchRegion gameScreen;
    /** The screen drawn over a level while it is busy (an open order). */
    public static GameState popup;
    /** The soft-key icon beside the dialogue's key label (blank, as arrowPrompt: no image of its own). */
    public static Sprite keyIcon = new Sprite();
    /** Cheat: the player takes no damage. */
    public static boolean noDamage;
    /** Touch state read by GameCanvas. */
    public int splashFrames;
    public static int pageId;
    public static int screenId;
    public static int mapId;
    public static boolean multiTouch;
    public static boolean locked;
    public static boolean hasItems;
    public static TouchRegion selectedButton;
    public static short[] selectedCell;
    public static short[] defaultOffsets;

    static {
        // The menu's twinkling stars: a star of intensity 127 (new) is drawn with group-5 tile 1,
        // one of intensity 0 with tile 8.
        starTiles = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        // Captions of the five entries of the in-level system menu (state 25), in keyOptions order.
        labels = new String[]{"\u5b58\u6863", pauseMenuItems[1], pauseMenuItems[3], pauseMenuItems[2], pauseMenuItems[4]};
        // The two top-ten tables of the "all" store.
        scoresA = new long[10];
        scoresB = new long[10];
    }

    /**
     * The OK key (5, fire or the left soft key) on the current menu state. Row menus pass the
     * table row under the cursor; option menus act on cursorRow, the bags on the selected item
     * and the title on menuIndex. The key is used up, so a held key acts once.
     */
    private void selectRow(int row) {
        GameCanvas.keyState = 0;
        Config hero = Game.instance != null ? Game.instance.player : null;
        switch (currentState) {
            case 0:
                if (inLevel) {
                    // Tab 7 is the status page itself; 8, 9 and 10 open the bag, skills and map.
                    if (menuIndex == 8) {
                        setScreen((byte) 23, false);
                    } else if (menuIndex == 9) {
                        // As the skill tab's touch does: the grid shows its cursor on the first skill.
                        setScreen((byte) 24, false);
                        gridVisible = true;
                        iconIndex = 0;
                        handleIcons();
                    } else if (menuIndex == 10) {
                        setScreen((byte) 40, false);
                    }
                    return;
                }
                // Until the first key has brought the title menu in, there is nothing to pick.
                if (!active) {
                    return;
                }
                switch (menuIndex) {
                    case 0:
                        // New game: empty bags, the opening story, then the start level.
                        Game.startNewGame();
                        levelName = "";
                        canvas.currentScreen = new GameState((byte) 1);
                        return;
                    case 1:
                        // Continue: the saved player, in the stage it was saved in.
                        if (recordStoreExists()) {
                            loadPlayer();
                            levelName = levelCode;
                            canvas.currentScreen = new GameState((byte) 1, (byte) 0);
                        }
                        return;
                    case 2:
                        setScreen((byte) 20, false);
                        return;
                    case 3:
                        setScreen((byte) 11, false);
                        return;
                    case 4:
                        setScreen((byte) 12, false);
                        return;
                    case 5:
                        setScreen((byte) 15, false);
                        return;
                    default:
                        setScreen((byte) 1, false);
                        return;
                }
            case 1:
                // The sub-menu's entry is the player's name; state 13 comes back here.
                returnToSubmenu = true;
                setScreen((byte) 14, false);
                return;
            case 2:
                // Developer screen: play the level whose code was typed.
                levelName = levelCode;
                canvas.currentScreen = new GameState((byte) 1, (byte) 0);
                return;
            case 3:
                // Own bag at the merchant: the first OK shows the sell option, the second sells.
                if (selectedItem == null || selectedItem.equipped) {
                    return;
                }
                if (!optionMode) {
                    openOptions(48, 1);
                    return;
                }
                Config.gold += selectedItem.hpBonus * selectedItem.usesLeft / 2;
                removeSelected();
                return;
            case 5:
                // Merchant stock: confirm the purchase in state 41.
                if (selectedItem != null) {
                    setScreen((byte) 41, false);
                }
                return;
            case 11:
            case 12:
                // OK turns the page like the right key (the help page also takes cheat digits).
                moveHorizontal(false, true);
                return;
            case 13:
                if (row == secondItem) {
                    setScreen((byte) 14, false);
                    return;
                }
                handleBack();
                return;
            case 14:
                layoutInput();
                canvas.showTextBox(inputBox);
                return;
            case 15:
                // The exit prompt with "visit" and "exit".
                canvas.currentScreen = new GameState((byte) 3, (byte) 0);
                canvas.advanceLoading();
                return;
            case 16:
                // Stage result: on to the next scene.
                ((Game) this).completeLevel(true, false);
                return;
            case 17:
            case 29:
            case 37:
            case 40:
            case 47:
            case 48:
            case 50:
                // Pages and messages: OK leaves them like the back key.
                handleBack();
                return;
            case 18:
                returnOrFinish();
                return;
            case 19:
                confirmPage();
                return;
            case 20:
            case 34:
                // Row 2 switches the third option; rows 0 and 1 switch sound effects or music
                // off, or back on to full volume.
                if (settingIndex == 2) {
                    GameCanvas.canDraw = !GameCanvas.canDraw;
                    return;
                }
                SoundTrack.sfxMode = settingIndex == 0;
                boolean on = (settingIndex == 0 ? SoundTrack.sfxVolume : SoundTrack.musicVolume) > 0;
                for (int i = 0; i < 5; i++) {
                    SoundTrack.adjustVolume(on);
                }
                return;
            case 23:
                // The chosen bag opens as a grid of items (state 27).
                activeLists = bags;
                setScreen((byte) 27, false);
                return;
            case 24:
                if (iconIndex >= 0) {
                    setScreen((byte) 36, false);
                }
                return;
            case 25:
                keyOptions(4);
                return;
            case 26:
                // Buy (38) opens the merchant's stock tabs, sell (39) the own bags.
                browsing = cursorRow == baseRow;
                activeLists = browsing ? storeItems : bags;
                listIndex = 0;
                setScreen(browsing ? (byte) 30 : (byte) 31, false);
                panelAction = baseRow;
                return;
            case 27:
                selectItemOption(hero);
                return;
            case 28:
                // The first option confirms; the second one goes back like the back key.
                if (cursorRow != baseRow) {
                    handleBack();
                    return;
                }
                confirmItemAction(hero);
                return;
            case 30:
            case 31:
                // OK enters the chosen list, like the down key.
                moveVertical(false, true);
                return;
            case 36:
                // Option 32 shows the skill's details, 33 its upgrade cost.
                if (cursorRow == 32) {
                    messageFrame = 0;
                    effectId = 23;
                    setScreen((byte) 37, false);
                } else {
                    setScreen((byte) 39, false);
                }
                return;
            case 38:
                // The soul stone to put into the weapon: its cost is confirmed in state 28.
                if (selectedItem != null) {
                    subMode = 3;
                    costPanel = 3;
                    comparing = true;
                    optionMode = true;
                    setScreen((byte) 28, false);
                }
                return;
            case 39:
                if (cursorRow != baseRow) {
                    handleBack();
                    return;
                }
                // Skill upgrade; the result is shown as a message frame in state 37.
                int result = Config.skillTable[cardIndexes[iconIndex] - 1].levelUp();
                messageFrame = effectId = result == 0 ? 101 : result == -1 ? 137 : result == -2 ? 95 : result == -3 ? 94 : 132;
                setScreen((byte) 37, false);
                return;
            case 41:
                // Buy confirm: the first option buys when the gold suffices and the bag has room.
                if (cursorRow == baseRow && selectedItem != null && !isBagFull(selectedItem.category)) {
                    int price = selectedItem.category == 3 ? selectedItem.hpBonus * potionRefill() : selectedItem.hpBonus;
                    if (Config.gold >= price) {
                        Config.gold -= price;
                        if (selectedItem.category != 3 || bags[3].get(0) == null) {
                            bags[selectedItem.category].add(GameItem.copy(selectedItem, true));
                        }
                        if (selectedItem.category == 3) {
                            // Potions share one bag entry, which is filled up to ten uses.
                            ((GameItem) bags[3].get(0)).usesLeft = 10;
                        }
                    }
                }
                handleBack();
                return;
            case 42:
                // "Back to the title?": frame 34 is yes. The level is left with its progress
                // kept, and the menu host opens state 0.
                if (backdrop.getAnimId() == 34) {
                    currentState = -1;
                    ((Game) this).quitLevel(true);
                    return;
                }
                handleBack();
                return;
            case 43:
                keyShop(4);
                return;
            case 44:
                keyInventory(4);
                return;
            case 45:
                keyStats(4);
                return;
            case 46:
                keyDialog(4);
                return;
            case 52:
                // A refusal (already bought, near or at the level cap): OK leaves it like the back
                // key; it orders nothing.
                handleBack();
                return;
            case 49:
                // Overwrite the existing save.
                savePlayer();
                MapObject.spawnPopup((byte) 9, hero.posX, hero.posY + 51200, 20, -50, "\u5b58\u6863\u6210\u529f");
                ((Game) this).toggleSystemMenu();
                return;
            default:
                return;
        }
    }

    // Shows an item's option list: count options whose menu frames start at first.
    private void openOptions(int first, int count) {
        optionMode = true;
        cursorRow = baseRow = first;
        optionCount = count;
        backdrop.playAction(first, 5, true, true);
        GameCanvas.selectButtons(currentState);
    }

    // Takes the selected item out of its bag and selects the next one.
    private void removeSelected() {
        bags[listIndex].removeAt(itemIndex);
        if (itemIndex >= bags[listIndex].size() && itemIndex > 0) {
            itemIndex--;
        }
        updateScroll();
        selectedItem = (GameItem) bags[listIndex].get(itemIndex);
        optionMode = false;
        GameCanvas.selectButtons(currentState);
    }

    /**
     * State 27: the first OK shows the options of the selected item, the next one acts on the
     * option under the cursor. Weapons offer frames 1-5 (equip, upgrade, socket, details, drop),
     * or 6-8 once equipped (upgrade, socket, details); soul stones 27-28 (details, drop);
     * potions 30-31 (use, drop).
     */
    private void selectItemOption(Config hero) {
        GameItem item = selectedItem;
        if (item == null) {
            return;
        }
        if (!optionMode) {
            if (item.category == 2) {
                openOptions(27, 2);
            } else if (item.category == 3) {
                openOptions(30, 2);
            } else if (item.equipped) {
                openOptions(6, 3);
            } else {
                openOptions(1, 5);
            }
            return;
        }
        switch (cursorRow) {
            case 1: {
                // Equip in the slot of the item's kind; the effect ends with the weapon applied.
                GameItem old = item.category == 0 ? equippedPrimary : equippedSecondary;
                if (old != null) {
                    refreshItem(old, false);
                    old.equipped = false;
                }
                refreshItem(item, true);
                item.equipped = true;
                optionMode = false;
                GameCanvas.selectButtons(currentState);
                startEffect();
                return;
            }
            case 2:
            case 6:
                subMode = 2;
                costPanel = 2;
                item.refreshStats(false);
                setScreen((byte) 28, false);
                return;
            case 3:
            case 7:
                combiner = item;
                setScreen((byte) 38, false);
                return;
            case 4:
            case 8:
            case 27:
                messageFrame = 0;
                effectId = 23;
                setScreen((byte) 29, false);
                return;
            case 30:
                item.consume(0, listIndex, itemIndex);
                optionMode = false;
                GameCanvas.selectButtons(currentState);
                selectedItem = (GameItem) bags[listIndex].get(itemIndex);
                return;
            default:
                // Drop, after the confirm of state 28.
                subMode = 1;
                setScreen((byte) 28, false);
                return;
        }
    }

    /**
     * State 28 confirms an upgrade (subMode 2), a socketing (3) or a drop (1). Results are message
     * frames shown in state 29: 101 upgraded, 100 socketed, 94 too little gold, 95 too few souls,
     * 132 nothing more to add.
     */
    private void confirmItemAction(Config hero) {
        int result;
        if (subMode == 2) {
            result = selectedItem.upgrade(hero);
            result = result == -1 ? 101 : result == 0 ? 132 : result == 1 ? 94 : 95;
            if (result == 101) {
                startEffect();
            }
        } else if (subMode == 3) {
            result = combiner.socketItem(hero, selectedItem);
            // Back to the weapon's own bag, as the back key of state 38 does.
            listIndex = savedListIndex;
            itemIndex = savedItemIndex;
            panelAction = savedPanelAction;
            scrollOffset = savedScrollOffset;
            selectedItem = combiner;
            comparing = false;
            bankSaved = false;
        } else {
            if (!selectedItem.equipped) {
                removeSelected();
            }
            optionMode = false;
            setScreen((byte) 27, false);
            return;
        }
        messageFrame = effectId = result;
        setScreen((byte) 29, false);
    }

    /** One loading step is done: the bar shows loadProgress out of loadTotal. */
    public static void showProgress() {
        if (loadTotal > 0) {
            loadPercent = loadProgress * 100 / loadTotal;
        }
        canvas.repaint();
    }

    /** The title shows its highlighted entry as splash action menuIndex + 4. */
    private static void refreshMenu() {
        if (active) {
            backSprite.playAction(menuIndex + 4, 0, true, true);
        }
    }

    /** A short message under the in-level menu, such as the map tab's hint. */
    private static void showPrompt(String text) {
        if (text != null) {
            statusText = text;
        }
    }

    /** Name entry: left and right pick the input mode (any, digits, letters) of the text box. */
    private void updateTab() {
        inputMode = (byte) tabIndex;
        layoutInput();
    }

    /** Builds the name entry's text box and shows the name typed so far in its row. */
    private void layoutInput() {
        if (okCommand == null) {
            okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
            cancelCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
        }
        String name = hasName ? inputName : "";
        itemTexts[firstItem] = name;
        int constraints = inputMode == 1 ? TextField.NUMERIC : TextField.ANY;
        inputBox = new TextBox(GameObject.getText(100), name, 8, constraints);
        inputBox.addCommand(okCommand);
        inputBox.addCommand(cancelCommand);
        inputBox.setCommandListener(this);
    }

    /** The debug switch of the cheat code: buttons stay drawn and touch sends select. */
    private static void setDebug(boolean on) {
        Debug.keySequenceActive = on;
    }

    /** A confirming text page (state 19) goes back to the character menu. */
    private void confirmPage() {
        setScreen((byte) 0, true);
    }

    /** Drops the result or detail frame of states 29 and 37. */
    private static void clearPreview() {
        effectId = 0;
        messageFrame = 0;
        isGameOver = false;
    }

    /** The shop list starts again at its first product. */
    private static void refreshInventory() {
        productIndex = 0;
    }

    /** Leaves the menus in their start state: no options, no state. */
    private static void clearState() {
        optionMode = false;
        panelAction = 104;
        menuIndex = 7;
        currentState = -1;
    }

    /** Stops the item effect overlay. */
    private static void resetEffects() {
        isEffectPlaying = false;
        effectTimer = 0;
    }

    /** The last two sections of the player record, in the order loadGame reads them. */
    private static void writeSkillData(DataOutputStream out) {
        writeBanks(out);
    }

    private static void writeQuestData(DataOutputStream out) {
        writeCompanions(out);
    }

    /** Rethrows any throwable unchecked: errors and runtime exceptions as they are. */
    private static RuntimeException sneakyThrow(Throwable thrown) {
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        if (thrown instanceof RuntimeException) {
            return (RuntimeException) thrown;
        }
        return new RuntimeException(thrown.toString());
    }

    /** The menu host's sprite set also gives the arrows of overlong row lists, from index first. */
    final void selectMenu(int first) {
        if (menuSprites != null && menuSprites.length > first + 1) {
            arrowSprites = new Sprite[]{menuSprites[first], menuSprites[first + 1]};
        }
    }

    /**
     * A state that lists selectable rows opens with its row window at the top and the cursor on
     * the first row. Option states keep baseRow, which is their menu frame.
     */
    private void updateScroll(boolean reset) {
        for (int row = 0; row < rowCount; row++) {
            if (rowTypes[row] == 1 || rowTypes[row] == 2) {
                if (reset) {
                    cursorRow = 0;
                    baseRow = 0;
                }
                return;
            }
        }
    }

    /**
     * The paid revive: when the gold or the souls fall short, the gold and soul pack is ordered
     * instead, and the revive waits for it. Returns whether an order was opened.
     */
    public boolean tryPurchase() {
        if (!lackGold && !lackSouls) {
            return false;
        }
        lackGold = lackSouls = false;
        activeFont = revivePurchase;
        dirty = true;
        SmsPurchase.showOrder();
        return true;
    }

    /** The level's menus start on the status tab with nothing open. */
    public static void initHud() {
        clearState();
        resetEffects();
    }

    /** Gives the player a copy of item template index in bag. */
    public static void addItem(int bag, int index, boolean fullCopy) {
        bags[bag].add(GameItem.copy(GameItem.itemTemplates[index], fullCopy));
    }

    /** After an item changed, the equipped item is applied again. */
    public static void refresh() {
        refreshItem(null, true);
    }

    /** The loading screen's map preview shows the current level's place. */
    public static void drawBackdrop(MapObject backdrop) {
        if (backdrop != null && bannerSprite != null && levelCode != null) {
            loadLevelByKey(levelCode);
        }
    }

    /**
     * Start-up, once the canvas and its HUD buttons exist: the settings, score tables and save
     * slots are read, and the two swappable HUD buttons are kept.
     */
    public static void start() {
        loadSettings();
        homeScreen = GameCanvas.btnWeapon;
        gameScreen = GameCanvas.btnLook;
    }

    /** A level script shows (true) or hides (false) a HUD button; null is ignored. */
    public static void setScreen(TouchRegion button, boolean shown) {
        if (button != null) {
            if (shown) {
                button.register();
            } else {
                button.unregister();
            }
        }
    }

    /** After a full-screen picture of a level script, the level's music starts again. */
    public static void reload() {
        canvas.bgm.reload();
    }
}
