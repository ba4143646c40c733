import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Save and load of game data, high-score tables and settings to the record store, plus map and
 * menu drawing. Most state is static and shared.
 */
public class GameState implements Runnable, CommandListener{
    private static MapObject backSprite;
    private static MapObject[] layers;
    public static boolean active = false;
    public boolean dirty;
    public static boolean paused = false;
    public int selectedIndex;
    public int scrollOffset3;
    public static ObjectList equipSlotA = new ObjectList();//bankSlots[1]
    public static ObjectList defaultSlot = new ObjectList();//bankSlots[0]
    public static ObjectList equipSlotB = new ObjectList();//bankSlots[2]
    public static ObjectList shopList = new ObjectList();//bankSlots[3]
    public static ObjectList[] equipBanks = new ObjectList[4];
    public static ObjectList[] bankSlots = new ObjectList[4];
    private static int lineOffset = 0;//默认字体高度
    public static final int centerY = Main.canvasHeight >> 1;
    public static GameItem equippedWeapon = null;
    public static GameItem equippedArmor = null;
    public static MapObject backdrop;
    public static MapObject bannerSprite;
    private static long[] scoresA;
    private static long[] scoresB;
    private static boolean returnToMain;
    public static byte lastMode;
    public static byte curExp;
    private static byte[][] settingBlocks;
    public static GameCanvas screenManager;
    public static String levelCode;
    private static String statusText;
    public static boolean autoPlay;
    public static boolean waitingForInput;
    public static int saveSlot;
    private short[] offsets;
    private int offsetFrame;
    private int targetX;
    private int targetY;
    public static int selectedLevel;
    private int cardY;
    public static SmsPurchase levelItem;
    public static int menuAction;

    private static void loadGame(byte[] data) throws IOException {
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);
        waitingForInput = true;
        levelCode = in.readUTF();
        for(int i = 0; i < GameFlags.unlocked.length; i++) {
            GameFlags.unlocked[i] = in.readBoolean();
        }
        PlayerData.bonusUnlocked = in.readBoolean();
        MapObject.worldTime = in.readInt();
        // The markers block comes between worldTime and the stats block, so its layout must match
        // writeMarkers exactly.
        readMarkers(in);
        // Set before the try so it stays -1 if the stream ends before the stats block.
        PlayerData.records[0] = -1L;
        // Every read in this block must match writeStats in type and order; an int read where a
        // long was written shifts all later fields. saveSlot receives the int written from
        // currentMap.mapId, or -1 when there was no map.
        try {
            saveSlot = in.readInt();
            levelItem.purchased = in.readBoolean();
            SmsPurchase.purchaseCount = in.readInt();
            selectedLevel = in.readInt();
            GameFlags.mode = (byte) in.readInt();
            //存档版本0_51不保留模式
            if(levelCode.equals("0_51")) {
                GameFlags.mode = 0;
            }
            PlayerData.chapter = (byte) in.readInt();
            PlayerData.gold = in.readInt();
            PlayerData.records[0] = in.readInt();
            PlayerData.records[1] = in.readInt();
            PlayerData.records[3] = in.readLong();
            PlayerData.experience = in.readInt();
            PlayerData.records[0] = in.readLong();
            PlayerData.records[1] = in.readLong();
            PlayerData.records[4] = in.readLong();
            PlayerData.records[5] = in.readLong();
            PlayerData.records[6] = in.readLong();
            PlayerData.records[7] = in.readLong();
            PlayerData.strength = in.readInt();
            PlayerData.agility = in.readInt();
            PlayerData.vitality = in.readInt();
            PlayerData.intellect = in.readInt();
            PlayerData.attack = in.readInt();
            PlayerData.defense = in.readInt();
            PlayerData.speed = in.readInt();
            PlayerData.luck = in.readInt();
            PlayerData.records[11] = in.readInt();
            PlayerData.records[12] = in.readLong();
            PlayerData.records[10] = in.readInt();
            PlayerData.records[2] = in.readLong();
            PlayerData.records[9] = in.readLong();
            PlayerData.records[15] = in.readLong();
        }catch(IOException e) {
            e.printStackTrace();
        }
        readBanks(in);
        readCompanions(in);
    }

    private static void writeStats(DataOutputStream out) {
        try {
            if(PlayerData.currentMap != null) {
                out.writeInt(PlayerData.currentMap.mapId);
            }else {
                out.writeInt(-1);
            }
            out.writeBoolean(levelItem.purchased);
            out.writeInt(SmsPurchase.purchaseCount);
            out.writeInt(selectedLevel);
            out.writeInt(GameFlags.mode);
            out.writeInt(PlayerData.chapter);
            out.writeInt(PlayerData.gold);
            out.writeInt(PlayerData.bestCombo);
            out.writeInt(PlayerData.bestScore);
            out.writeLong(PlayerData.records[3]);
            out.writeInt(PlayerData.experience);
            out.writeLong(PlayerData.records[0]);
            out.writeLong(PlayerData.records[1]);
            out.writeLong(PlayerData.records[4]);
            out.writeLong(PlayerData.records[5]);
            out.writeLong(PlayerData.records[6]);
            out.writeLong(PlayerData.records[7]);
            out.writeInt(PlayerData.strength);
            out.writeInt(PlayerData.agility);
            out.writeInt(PlayerData.vitality);
            out.writeInt(PlayerData.intellect);
            out.writeInt(PlayerData.attack);
            out.writeInt(PlayerData.defense);
            out.writeInt(PlayerData.speed);
            out.writeInt(PlayerData.luck);
            out.writeInt(PlayerData.killCount);
            out.writeLong(PlayerData.records[12]);
            out.writeInt(PlayerData.deathCount);
            out.writeLong(PlayerData.records[2]);
            out.writeLong(PlayerData.records[9]);
            out.writeLong(PlayerData.records[15]);
        }catch(IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeBanks(DataOutputStream out) {
        for(int i = 0; i < bankSlots.length; i++) {
            // The count is the list size, so bank lists must hold no nulls, or the count says more
            // items than are written.
            int size = bankSlots[i].size();
            try {
                out.writeInt(size);
            }catch(IOException e) {
                e.printStackTrace();
            }
            for(int j = 0; j < size; j++) {
                writeItem(out, (GameItem) bankSlots[i].get(j));
            }
        }
    }

    private static void readBanks(DataInputStream in) {
        for(int i = 0; i < bankSlots.length; i++) {
            // If any slot is null, all four are rebound to the named lists before clearing.
            if(null == bankSlots[i]) {
                bankSlots[0] = defaultSlot;
                bankSlots[1] = equipSlotA;
                bankSlots[2] = equipSlotB;
                bankSlots[3] = shopList;
            }
            bankSlots[i].clear();
            int count = 0;
            try {
                // A failed count read leaves 0, so that bank stays empty.
                count = in.readInt();
            }catch(IOException e) {
                e.printStackTrace();
            }
            for(int j = 0; j < count; j++) {
                readItem(in, bankSlots, true);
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
            item.price = in.readInt();
            item.grade = (byte) in.readInt();
            item.durability = in.readInt();
            item.maxDurability = in.readInt();
            item.level = in.readInt();
            item.specialIndex = in.readShort();
            item.bound = in.readBoolean();
            item.identified = in.readBoolean();
            item.marked = in.readBoolean();
            item.equipped = in.readBoolean();
            // The equipped weapon or armor is whichever item of that type with the flag set is
            // read last.
            if(item.equipped) {
                if(type == 0) {
                    equippedWeapon = item;
                }else if(type == 1) {
                    equippedArmor = item;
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
                item.name = GameItem.weaponNames[index];
                // Special names are 1-based against index, so index 1 reads entry 0, and index 0
                // never gets one.
                if(item.specialIndex > 0 && index > 0 && index <= GameItem.specialWeaponNames.length) {
                    item.name = GameItem.specialWeaponNames[index - 1];
                }
                break;
              case 1:
                item.name = GameItem.armorNames[index];
                if(item.specialIndex > 0 && index > 0 && index <= GameItem.specialArmorNames.length) {
                    item.name = GameItem.specialArmorNames[index - 1];
                }
                break;
              case 2:
                item.name = GameItem.accessoryNames[index];
                break;
              default:
                item.name = "\u56de\u590d\u836f";
                break;
            }
            // Any specialIndex from 0 up replaces the type name. Below 100 it indexes uniqueNames
            // directly; from 100 it is shifted down by 80, so 105 reads uniqueNames[25]. Negative
            // values keep the name from the switch.
            if(item.specialIndex >= 0) {
                if(item.specialIndex < 100) {
                    item.name = GameItem.uniqueNames[item.specialIndex];
                }else {
                    item.name = GameItem.uniqueNames[item.specialIndex - 80];
                }
            }
            //类型0和1带有8项属性和3个镶嵌槽
            if(item.type == 0 || item.type == 1) {
                for(int i = 0; i < 8; i++) {
                    item.attrTypes[i] = (byte) in.readInt();
                    item.attrValues[i] = in.readInt();
                }
                for(int i = 0; i < 3; i++) {
                    int filled = in.readInt();
                    // Flag 1 means a nested item follows. It is read with addToList false, so
                    // socketed items never enter a bank list.
                    if(filled == 1) {
                        item.socketFilled[i] = true;
                        item.socketItems[i] = new GameItem();
                        item.socketItems[i] = readItem(in, lists, false);
                    }else {
                        item.socketFilled[i] = false;
                        item.socketItems[i] = null;
                    }
                }
            }
            if(addToList) {
                // Each item is filed under lists[type], not under the bank whose count block it
                // came from, so type must be 0 to 3 to index bankSlots.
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
            out.writeInt(item.type);
            out.writeInt(item.subtype);
            out.writeInt(item.index);
            out.writeInt(item.count);
            out.writeInt(item.price);
            out.writeInt(item.grade);
            out.writeInt(item.durability);
            out.writeInt(item.maxDurability);
            out.writeInt(item.level);
            out.writeShort(item.specialIndex);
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
            if(item.type == 0 || item.type == 1) {
                for(int i = 0; i < 8; i++) {
                    out.writeInt(item.attrTypes[i]);
                    out.writeInt(item.attrValues[i]);
                }
                for(int i = 0; i < 3; i++) {
                    // socketFilled and socketItems must agree: a true flag with a null item writes
                    // 1 and then nothing, and the reader would take the next item's fields as the
                    // socket's.
                    out.writeInt((byte) (item.socketFilled[i] ? 1 : 0));
                    writeItem(out, item.socketItems[i]);
                }
            }
        }catch(IOException e) {
            e.printStackTrace();
        }
    }

    private static void readMarkers(DataInputStream in) {
        try {
            MapMarkers.visible = in.readBoolean();
            MapMarkers.allocate(MapMarkers.count = in.readInt());
            for(int i = 0; i < MapMarkers.count; i++) {
                MapMarkers.labels[i] = in.readUTF();
                MapMarkers.positions[i][0] = in.readInt();
                MapMarkers.positions[i][1] = in.readInt();
                MapMarkers.types[i] = in.readInt();
                MapMarkers.details[i] = in.readUTF();
                MapMarkers.titles[i] = in.readUTF();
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
            if(PlayerData.companions != null) {
                int length = PlayerData.companions.length;
                if(PlayerData.companions[0] == null) {
                    Companion.loadTables();
                }
                for(int i = 0; i < length; i++) {
                    if(PlayerData.companions[i] != null) {
                        // Only non-null slots consume data, the same rule writeCompanions uses, so
                        // the slot layout at load time must match the one at save time.
                        int kind = in.readInt();
                        int level = in.readInt();
                        PlayerData.companions[i].kind = kind;
                        PlayerData.companions[i].level = (byte) level;
                        Companion companion = PlayerData.companions[i];
                        if(Companion.levelStats != null) {
                            // Levels outside 1 to 20 keep whatever stats the companion already
                            // had. Level 5 reads row 4.
                            if(level > 0 && level <= 20) {
                                companion.attack = Companion.levelStats[kind][level - 1][0];
                                companion.defense = Companion.levelStats[kind][level - 1][1];
                                companion.health = Companion.levelStats[kind][level - 1][2];
                                companion.speed = Companion.levelStats[kind][level - 1][3];
                            }
                            PlayerData.companions[i].icon = Companion.kindIcons[kind] - 1;
                            PlayerData.companions[i].name = Companion.kindNames[kind];
                            PlayerData.companions[i].range = Companion.kindRanges[kind];
                            PlayerData.companions[i].cost = Companion.kindCosts[kind];
                            PlayerData.companions[i].element = Companion.kindElements[kind];
                            PlayerData.companions[i].skill = Companion.kindSkills[kind];
                            PlayerData.companions[i].description = Companion.kindDescriptions[kind];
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
            out.writeBoolean(MapMarkers.visible);
            out.writeInt(MapMarkers.count);
            for(int i = 0; i < MapMarkers.count; i++) {
                out.writeUTF(MapMarkers.labels[i]);
                out.writeInt(MapMarkers.positions[i][0]);
                out.writeInt(MapMarkers.positions[i][1]);
                out.writeInt(MapMarkers.types[i]);
                out.writeUTF(MapMarkers.details[i]);
                out.writeUTF(MapMarkers.titles[i]);
            }
        }catch(IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeCompanions(DataOutputStream out) {
        try {
            int length = PlayerData.companions.length;
            for(int i = 0; i < length; i++) {
                Companion companion = PlayerData.companions[i];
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
    public static void submitScore(boolean alternate) {
        long score = MapObject.lastScore;
        // Cleared first, so a repeated call submits 0.
        MapObject.lastScore = 0L;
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
        screenManager.menu.showSecondTable = !alternate;
        screenManager.menu.setState((byte) 18, false);
        returnToMain = true;
        changeScreen(true, false);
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
        out.write(settingBlocks[0]);
        out.write(settingBlocks[1]);
        out.write(settingBlocks[2]);
        out.writeByte(lastMode);
        out.writeByte(curExp);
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
            for(int i = 0; i < equipBanks.length; i++) {
                equipBanks[i] = new ObjectList();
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
                        item = GameItem.create(index, type, 0, level, amount, quality);
                    }else {
                        item = GameItem.create(type, 0, 1, amount);
                    }
                    equipBanks[i].add(item);
                }
            }
            in.close();
            // Banks are bound only after all four groups have been read.
            bankSlots[0] = defaultSlot;
            bankSlots[1] = equipSlotA;
            bankSlots[2] = equipSlotB;
            bankSlots[3] = shopList;
        }catch(Throwable thrown) {
            // Any failure, checked or not, is rethrown to the caller.
            throw rethrow(thrown);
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
            backSprite.fixedSprite2 = true;
            backSprite.sprite = Sprite.animations[idx];
            backSprite.playAction(1, 0, true, true);
            layers = new MapObject[3];
        }
    }

    private void initMap() {
        lineOffset = Font.getDefaultFont().getHeight();
        selectedLevel = -1;
        screenManager.ready = false;
        GameCanvas.transitionStep = 0;
        int idx = RenderUtil.indexOfString("map", Sprite.spriteNames);
        // The banner is built once; later calls reuse it.
        if(idx != -1 && bannerSprite == null) {
            Sprite.animations[idx] = Sprite.loadAnimation(Sprite.spriteNames[idx]);
            Sprite.loadedIds[0] = (byte) idx;
            bannerSprite = new MapObject();
            bannerSprite.fixedSprite2 = true;
            bannerSprite.sprite = Sprite.animations[idx];
            bannerSprite.playAction(1, bannerSprite.direction, true, true);
        }
        //最后一个地图标记的坐标
        targetX = MapMarkers.positions[MapMarkers.count - 1][0];
        targetY = MapMarkers.positions[MapMarkers.count - 1][1];
        int menuIdx;
        // The backdrop is built only when the menu sprite is not already in Sprite.animations. If
        // another path loaded it first, backdrop stays null.
        if(backdrop == null && (menuIdx = RenderUtil.indexOfString(Sprite.menuNames[0], Sprite.spriteNames)) != -1 && Sprite.animations[menuIdx] == null) {
            Sprite.animations[menuIdx] = Sprite.loadAnimation(Sprite.spriteNames[menuIdx]);
            // This overwrites the id stored for the banner above when both load in one call.
            Sprite.loadedIds[0] = (byte) menuIdx;
            backdrop = new MapObject();
            backdrop.fixedSprite2 = true;
            backdrop.sprite = Sprite.animations[menuIdx];
        }
        if(backdrop != null) {
            offsets = backdrop.getFrameOffsets(offsetFrame);
        }
    }

    private static void drawMenu(Graphics g) {
        MapObject.drawSprite(backdrop.sprite, g, GameCanvas.screenWidth >> 1,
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
            MapObject.drawSprite(backdrop.sprite, g, (GameCanvas.screenWidth >> 1) + 30,
                                 (GameCanvas.screenHeight >> 1) - 50 + i * 55, frame, -1, 0, false, false);
        }
        if(autoPlay) {
            // The cursor sits 15 px below its row: menuAction 0 to 2 gives -35, 20 and 75.
            backdrop.drawAt(g, GameCanvas.screenWidth >> 1,
                                       (GameCanvas.screenHeight >> 1) - 35 + menuAction * 55, false, false, false);
        }
    }

    /**
     * Draws one frame and returns the next index, wrapping to 0. An out-of-range input starts at
     * 0. With three frames, index 2 draws frameSet[2] and returns 0. An empty frameSet throws.
     */
    private static int drawFrameCycle(Graphics g, int x, int y, int frameIdx, int[] frameSet) {
        if(frameIdx >= frameSet.length) {
            frameIdx = 0;
        }
        MapObject.drawSprite(bannerSprite.sprite, g, x, y, frameSet[frameIdx], 0, 0, false, false);
        frameIdx++;
        if(frameIdx >= frameSet.length) {
            frameIdx = 0;
        }
        return frameIdx;
    }
}
