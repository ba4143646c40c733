import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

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
    private static int rowHeight = 36;
    private static int panelHeight = 60;
    public static ObjectList[] layerLists = null;
    public static int listCount = 0;
    private static int listIndex = 0;
    private static boolean listsReady;
    private Image[] images = new Image[5];
    public static int frameCount;
    private static int scrollOffset = 0;
    /**
     * Half the screen width, for example 120 on a 240-pixel-wide screen. Main.screenWidth must
     * already be set when this class is initialised.
     */
    public static int centerX = Main.screenWidth >> 1;
    public static final int centerY = Main.screenHeight >> 1;
    public static int lineHeight = 11;
    private static int menuTop = 104;
    private static int menuIndex = 0;
    public static int stateTimer;
    private static int stateCounter;
    public static GameItem currentItem = null;
    public static GameItem selectedItem = null;
    public static boolean itemChanged;
    public static byte itemType;
    public static int itemCount;
    private int tickCount;
    private static int lastKey = -1;
    private int animFrame;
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
    public static final Font systemFont;
    public static final Font proportionalFont;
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
    private boolean loaded = false;
    private static int loadStep;
    private static Sprite arrowSprite;
    private static Sprite cursorSprite;
    private int menuCursor = 0;
    private boolean menuOpen = false;
    private boolean menuChanged;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private static boolean dialogOpen;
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
    private static byte menuMode;
    private static boolean exitRequested;
    private static byte[] achievementData;
    private static int[] achievementValues;
    private static byte[] achievementFlags;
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
    private boolean active;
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
    private boolean finished;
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
    private byte pageIndex;
    private int pageCount;
    private int lineIndex;
    private int lineCount;
    public static int viewX;
    public static int viewY;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private boolean boxVisible;
    private int textX;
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
    private static int viewHeight;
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
    private int[] charCodes;
    private int charIndex;
    private static final int[] walkFrames;
    private static final int[] attackFrames;
    private static final int[] hurtFrames;
    private static final int[] jumpFrames;
    private static final int[] deathFrames;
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
    private static final int[] cheatKeys;
    private static final String[] cheatCodes;
    private static StringBuffer cheatInput;
    private int cheatTimer;
    public static boolean cheatEnabled;
    private static ObjectList tempList;
    public static boolean listDirty;
    public static int listSelection;
    public static final int[] menuItemIds;
    private static int[] menuOrder;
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
    private static String[] purchaseNames;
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
        systemFont = Font.getFont(0, 0, 8);
        proportionalFont = Font.getFont(64, 0, 8);
        bounceOffsets = new byte[]{2, 2, 1, 0, 1, 2};
        titleHeight = 18;
        itemHeight = 15;
        tabOrder = new byte[]{1, 0, 2};
        tabImageIds = new int[]{144, 145, 146};
        tabTextIds = new int[]{101, 102, 103};
        selectedTab = -1;
        tabOffset = 0;
        showPreview = false;
        int[] rewardIconIds = {190, 191, 192};
        (new String[1])[0] = "";
        byte[][] heroAnimations = {{96, 77, 78, 79}, {96, 85, 86, 87}, {96, 89, 90, 91}};
        byte[] bossAnimation = {96, 81, 82, 83};
        byte[] hitFrames = {76, 84, 88};
        byte[] castFrames = {66, 67, 68};
        byte[] guardFrames = {69, 70, 71};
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
        // 106 bytes is twice 53, the length of the value and flag arrays below.
        achievementData = new byte[106];
        achievementValues = new int[53];
        achievementFlags = new byte[53];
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
        walkFrames = new int[]{5, 5, 6, 6};
        attackFrames = new int[]{7};
        hurtFrames = new int[]{8};
        jumpFrames = new int[]{10};
        deathFrames = new int[]{11};
        frameStep = 0;
        autoMove = false;
        cheatIndex = -1;
        cheatActive = false;
        byte[] stepOffsets = {0, 10, 20, 30};
        // The seven groups together hold each id from 1 to 33 exactly once.
        itemGroups = new int[][]{{1, 6, 9, 13, 17, 21, 24, 27, 32}, {2, 7, 10, 14}, {3, 15, 19, 23, 33}, {4, 11, 20, 26},
                {5, 8, 12, 16, 29, 31}, {18, 22, 25, 28}, {30}};
        cheatKeys = new int[]{8192, 256, 2, 512, 8, 32, 16, 1024, 4, 2048};
        cheatCodes = new String[]{"159357", "147258369", "43276924", "24267"};
        cheatInput = new StringBuffer();
        cheatEnabled = false;
        tempList = new ObjectList();
        listDirty = false;
        listSelection = -1;
        menuItemIds = new int[]{0, 4, 6, 8, 9, 10, 11, 13, 14, 15, 16, 19, 21, 22, 23};
        // Holds the numbers 1 to 15 each exactly once, one for each of the 15 entries in
        // menuItemIds.
        menuOrder = new int[]{1, 8, 2, 9, 10, 3, 4, 11, 12, 5, 6, 13, 7, 15, 14};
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
        purchaseNames = new String[]{"\u8d2d\u4e70\u91d1\u5e01\u7ea2\u9b42\u5305", "\u8d2d\u4e70\u795e\u5668\u5927\u793c\u5305",
                "\u8d2d\u4e70\u7b49\u7ea7\u63d0\u5347"};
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
        switch (menuMode) {
            case 1:
            case 8:
                setState((byte) 0, false);
                break;
            case 2:
                exitRequested = true;
                setState((byte) 13, false);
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
            // the low two bits and bit 4 share one byte
            byte soundBits = in.readByte();
            volume = (byte) (soundBits & 3);
            vibrationBit = (byte) (soundBits & 0x10);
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
            loadSlotRecord(store.getRecord(2), false);
            loadSlotRecord(store.getRecord(3), true);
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
            saveSettings();
        }
    }

    /**
     * Builds the settings record, which loadSettings reads back as record 1 of the "all" store.
     * The write order must match the read order exactly: option, sound byte, fadeLevel, shopIndex,
     * nextElementId, difficulty, two UTF codes, showEffects, name flag with an optional name,
     * langIndex, musicEnabled.
     */
    private static byte[] encodeSettings() throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        dataStream.writeByte(Game.savedOption);
        // Packs two settings into one byte. volume must stay within 0..3 and vibrationBit must
        // only use bit 4, or the masks in loadSettings split them differently on the next load.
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

    private static void loadPlayer() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("player", false);
            if (store == null) {
                throw new Exception();
            }
            // Items are reset before the record is parsed, so the parsed data is applied to a
            // clean item set.
            GameItem.resetAll();
            loadPlayerData(store.getRecord(1));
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
            out.writeUTF(playerName);
            // Writes one boolean per entry of Game.unlocked, so the record length depends on that
            // array's length. The same length must be used when the record is read back.
            for (int i = 0; i < Game.unlocked.length; i++) {
                out.writeBoolean(Game.unlocked[i]);
            }
            out.writeBoolean(Config.hintsEnabled);
            out.writeInt(MapObject.bestScore);
            writeHeroData(out);
            // When a stage is active, it stores its progress before the item, skill and quest
            // sections are encoded. Without an active stage, those sections are written from their
            // current state.
            if (!(Game.currentStage == null)) {
                Game.currentStage.storeProgress();
            }
            writeItemData(out);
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

}
