/*
 * Models one inventory item and the static tables its stats come from, with category 0 for swords,
 * 1 for guns, 2 for soul stones and 3 for potions. loadTables must fill weaponStatTable,
 * gunStatTable and magicStatTable before any item is built, because every constructor reads them
 * by level. The private constructor rolls a pool of stats into baseStats and copies up to eight of
 * them into statIndexes/statValues. upgrade then adds one slot per level through refreshStats and
 * applyStat, and socketItem folds a soul stone's fields into a weapon. While an item is equipped,
 * both take its modifiers off the player with GameState.refreshItem(item, false) before changing
 * them and put them back with (item, true); bags live in GameState, and gold and gems in Config.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Category 0 and 1 items gain stats by adding to their fields, category 2 items by overwriting one
 * field, and category 3 items use only hpBonus, healAmount and usesLeft.
 */
public final class GameItem {

    public boolean active = true;
    /**
     * Stays -1 unless a drop is built with a given rank, which sets it to level - 1. For templates
     * it is read from the file and picks the 130 or 150 percent attack boost in loadItemTemplates.
     */
    public short bonusLevel = -1;
    public String name = "武器名字";
    public byte category;
    public byte tier;
    /**
     * Charges left; consume takes the item out of its bag when this reaches 0.
     */
    public int usesLeft = 1;
    /**
     * When true, upgrade and socketItem take the item's modifiers off the player before changing
     * them and add them back afterwards.
     */
    public boolean equipped;
    public boolean tradable = true;
    public boolean droppable = true;
    /**
     * Held as a byte: level * 10, or 1 for level 0, so level 10 gives 100.
     */
    public byte price;
    /**
     * Row index into the stat tables and name arrays; the private constructor skips the stat-table
     * rolls when this is -1.
     */
    public byte level = -1;
    /**
     * Thirty names: the first ten match swordEnhancedNames and the next ten match
     * gunEnhancedNames, in the same order.
     */
    public static final String[] allItemNames = {
        "铁魔狼牙", "魅魂金刚", "狱血裁决", "玄铁光影刀", "破灭毁日刀", "噬魄月轮舞",
        "斩杀魔魂刀", "魅影暗魂刀", "水铉破冰斩", "月影破魔杀", "狼牙枪", "魅魂枪",
        "狱血枪", "光影枪", "破魂日枪", "噬魄月枪", "斩影魔魂枪", "魅影暗魂枪",
        "水铉破冰枪", "月影破魔枪", "魔刃：潘朵拉的诱惑", "魔刃：阿瑞斯的愤怒", "魔刃：尤拉诺斯的复仇", "魔刃：阿耳忒弥斯之光", "魔刃：乌拉诺斯之刃", "魔铳：赫耳墨斯之枪",
        "魔铳：哈得斯的诅咒", "魔铳：赫利俄斯的光芒", "魔铳：伏尔坎火焰枪", "魔铳：克洛诺斯之魂"
    };
    /**
     * Names for rank-7 swords, indexed by level - 1, so only levels 1 to 10 are renamed.
     */
    public static final String[] swordEnhancedNames = {
        "铁魔狼牙", "魅魂金刚", "狱血裁决", "玄铁光影刀", "破灭毁日刀", "噬魄月轮舞", "斩杀魔魂刀", "魅影暗魂刀", "水铉破冰斩", "月影破魔杀"
    };
    public static final String[] gunEnhancedNames = {
        "狼牙枪", "魅魂枪", "狱血枪", "光影枪", "破魂日枪", "噬魄月枪", "斩影魔魂枪", "魅影暗魂枪", "水铉破冰枪", "月影破魔枪"
    };
    /**
     * Eleven base names indexed by level 0 to 10, one per row of the weapon stat tables.
     */
    public static final String[] swordNames = {
        "远古的青铜剑", "士兵的铁剑", "武士战魂", "巨石大刀", "死亡之刃", "斩魔刀", "骑士之魂", "复仇灵魂之刃", "幽冥鬼刀", "战魂极光剑", "鸣响的苍魂刀"
    };
    public static final String[] gunNames = {
        "古老的枪", "士兵配枪", "武士战枪", "魔石枪", "死亡之枪", "斩魔枪", "骑士魂枪", "复仇之枪", "幽冥鬼枪", "极光枪", "呜咽的苍魂枪"
    };
    /**
     * For soul stones, the stat index that applyStat uses (0 power to 13 critRate); for potions, 1
     * marks a healing potion.
     */
    public byte subType = -1;
    /**
     * For soul stones, the value of the one stat they carry.
     */
    public int amount = 0;
    /**
     * Upgrades done so far. upgrade stops at rank, and reaching level n has added statValues[n -
     * 1].
     */
    public byte upgradeLevel = 1;
    /**
     * Shared by all items: consume stores the wall-clock time of the latest use here.
     */
    public static long lastUsedAt = 5L;
    /**
     * Price of the next upgrade; these initial values stand until refreshStats reads the table for
     * the current level.
     */
    public int goldCost = 100;
    public int gemCost = 150;
    /**
     * Gold for the next empty socket: 100 for socket 0, then the level row's column 23 after
     * socket 0 is filled and column 24 after socket 1.
     */
    public int socketCost = 100;
    /**
     * Ranges from 0 to 7. It sets how many slots are rolled (rank + 1, at most eight), the upgrade
     * cap, the tier and the attack boost.
     */
    public int rank = 0;
    public int attack = 0;
    public int defense = 0;
    public int critDamage = 0;
    public int lifeSteal = 0;
    public int manaSteal = 0;
    public int critRate = 0;
    public int dropRate = 0;
    public int reservedSlot = 0;
    public int hpBonus = 0;
    public int powerBonus = 0;
    public int agilityBonus = 0;
    public int wisdomBonus = 0;
    public int luckBonus = 0;
    public int hitBonus = 0;
    public int dodgeBonus = 0;
    public int healAmount = 0;
    public int extraGold = 0;
    /**
     * Soul-stone stat at index 11 in applyStat, rolled from columns 23 and 24 of magicStatTable;
     * being private, it is only read and written in this class.
     */
    private int bonusX = 0;
    // Further equipment modifiers added to and removed from the player by GameState.refreshItem;
    // the percentages are in tenths of a percent.
    public int magicBonus = 0;
    public int spiritBonus = 0;
    public int armorBonus = 0;
    public int delayPercent = 0;
    public int speedPercent = 0;
    public int mp = 0;
    // Fields of the saved item record (GameState.readItem/writeItem) that the game itself does not
    // use; they are only carried from save to load.
    public byte grade;
    public int durability;
    public int maxDurability;
    public boolean bound;
    public boolean identified;
    public boolean marked;
    public int magic;
    public int resist;
    public int health;
    public int mana;
    public int speed;
    public int critical;
    public int dodge;
    public int accuracy;
    public int block;
    public int luck;
    public int strength;
    public int agility;
    /**
     * One rolled stat per slot, -1 when empty. For weapons, index k takes its value from
     * baseStats[k + 1] and names the field applyStat adds to; for soul stones only slot 0 is used.
     */
    public byte[] statIndexes = new byte[8];
    public int[] statValues = new int[8];
    public static final String[] combatTypeNames = {
        "防御", "加血", "暴击", "躲避", "加蓝", "命中", "攻击"
    };
    public static final String[] statNames = {
        "吸血", "吸魔", "掉宝率增加", "经验增加", "暴击伤害", "掉钱量", "掉魂量",
        "攻击", "防御", "命中", "躲避", "暴击率", "血量", "蓝量"
    };
    /**
     * Sockets fill in order 0, 1, 2; socketed holds copies of the stones put in.
     */
    public boolean[] socketFilled = new boolean[3];
    public GameItem[] socketed = new GameItem[3];
    /**
     * Stat pool rolled by the private constructor. Weapons use entries 0 to 7 with 0 as base
     * attack; soul stones use all 14 in applyStat's category-2 order.
     */
    private int[] baseStats = new int[14];
    /**
     * Last weapon stat index drawn in the slot loop.
     */
    private int rolledStat = -1;
    // Columns 22 to 24 of a level's row hold the price of filling socket 0 to 2.
    public static int[][] weaponStatTable = new int[11][25];
    /**
     * Both weapon tables have one row per level 0 to 10. Column 0 is base attack, columns 1 to 8
     * are four min/max roll pairs, and column 9 is the hp bonus. From column 10 onward come the
     * gem and gold upgrade prices picked by refreshStats. The roll pairs are defense, critDamage,
     * critRate and attack for swords, and lifeSteal, manaSteal, critRate and dropRate for guns.
     */
    public static int[][] gunStatTable = new int[11][25];
    public static final String[] soulStoneNames = {
        "斑白之魂石", "碧青之魂石", "苍紫之魂石", "秘金之魂石"
    };
    /**
     * One row per soul-stone level 0 to 3. Column 0 is hp, and columns 2k+1 and 2k+2 are the min
     * and max of stat k, in applyStat's category-2 order.
     */
    public static short[][] magicStatTable = new short[4][29];
    /**
     * Rows read by buildStageItems: column 0 is the kind, column 1 the level, column 3 the rank
     * argument and column 4 the uses or currency amount.
     */
    public static int[][] giftTable = null;
    public static GameItem[] itemTemplates = null;
    /**
     * Filled by loadDropTable with rows of 25 bytes each.
     */
    public static byte[][] dropTable = null;

    /**
     * Turns each giftTable row into a bag item or a currency gain, then upgrades the higher-rank
     * weapons it gave. It does nothing while either the table or the bags are missing.
     */
    public static void buildStageItems() {
        if (giftTable == null || GameState.bags == null) {
            return;
        }
        GameItem gameItem = null;
        for (int i = 0; i < giftTable.length; i++) {
            // Kinds 0 to 3 are items and index GameState.bags directly; kinds 4 and 5 only add to
            // Config totals.
            if (giftTable[i][0] < 4) {
                GameState.listIndex = giftTable[i][0];
                int count;
                // The rank argument of createDropItem is this column, with 0 turned into 1, so it
                // never asks for a random rank.
                if ((count = giftTable[i][3]) == 0) {
                    count = 1;
                }
                // Potions get subType 1, the healing kind; the other item kinds pass 0, which the
                // soul-stone slot loop lowers to stat index 0.
                if (giftTable[i][0] == 3) {
                    gameItem = createDropItem(giftTable[i][0], giftTable[i][1], 1, count);
                } else {
                    gameItem = createDropItem(giftTable[i][0], giftTable[i][1], 0, count);
                }
            }
            switch (giftTable[i][0]) {
                default:
                    break;
                case 0:
                    gameItem.name = swordNames[giftTable[i][1]];
                    break;
                case 1:
                    gameItem.name = gunNames[giftTable[i][1]];
                    break;
                case 2:
                    gameItem.name = soulStoneNames[giftTable[i][1]];
                    break;
                case 3:
                    gameItem.name = "回复药";
                    // A potion's charge count comes from column 4, replacing the 1 set by the
                    // constructor.
                    gameItem.usesLeft = giftTable[i][4];
                    break;
                case 4:
                    Config.gold += giftTable[i][4];
                    break;
                case 5:
                    Config.gems += giftTable[i][4];
                    break;
            }
            // Only item kinds are added, to the bag whose index equals the kind.
            if (giftTable[i][0] < 4) {
                GameState.bags[giftTable[i][0]].add(gameItem);
            }
        }

        // weapons of a higher rank start upgraded twice
        for (int j = 0; j < 2; j++) {
            for (int index = 0; index < GameState.bags[j].size(); index++) {
                GameItem listItem = (GameItem) GameState.bags[j].get(index);
                if (listItem != null && (listItem.category == 0 || listItem.category == 1) && listItem.rank > 2) {
                    for (int pass = 0; pass < 2; pass++) {
                        // Each pass goes through upgrade, so it charges Config gold and gems
                        // unless Config.freeUpgrade is set. It changes nothing once upgradeLevel
                        // reaches rank or funds run short.
                        listItem.upgrade(Game.instance.player);
                    }
                }
            }
        }

        // listIndex was set to each row's kind while items were built; it is left at 0 afterwards.
        GameState.listIndex = 0;
    }

    /**
     * Builds a table-based item through the public constructor, then sets rank, upgradeLevel and a
     * tier derived from them; no stats are rolled.
     */
    public static GameItem createItem(int level, int category, int tier, int subType, int rank, int upgradeLevel) {
        GameItem item = new GameItem(level, category, tier, subType);
        if (rank < 0) {
            rank = 0;
        }

        item.rank = rank;
        item.upgradeLevel = (byte) upgradeLevel;
        switch (category) {
            // Integer division truncates toward zero, so ranks 0 and 1 give tier 0 and rank 7
            // gives 3. Gun tiers start at 5, so a rank-7 gun gets 8, and soul stones get level +
            // 9.
            case 0 -> item.tier = (byte) (0 + (rank - 1) / 2);
            case 1 -> item.tier = (byte) (5 + (rank - 1) / 2);
            case 2 -> item.tier = (byte) (level + 9);
            default -> item.tier = 4;
        }

        return item;
    }

    /**
     * Sets fixed, unrolled stats straight from the tables; level must be a valid row (0 to 10 for
     * weapons, 0 to 3 for soul stones), or the array reads throw.
     */
    public GameItem(int level, int category, int tier, int subType) {
        this.tier = (byte) tier;
        this.subType = (byte) subType;
        this.level = (byte) level;
        this.price = level == 0 ? (byte) 1 : (byte) (level * 10);
        this.rank = 0;
        this.upgradeLevel = 0;
        this.usesLeft = 1;
        this.active = true;
        this.category = (byte) category;
        switch (this.category) {
            case 0 -> {
                this.name = swordNames[level];
                this.attack = weaponStatTable[level][0];
                this.hpBonus = weaponStatTable[level][9];
            }
            case 1 -> {
                this.name = gunNames[level];
                this.attack = gunStatTable[level][0];
                this.hpBonus = weaponStatTable[level][9];
            }
            case 2 -> {
                this.hpBonus = magicStatTable[level][0];
                this.name = soulStoneNames[level];
                // Each stat index takes the low end of its range, column 2 * subType + 1, and
                // copies it into amount; for example, subType 4 reads column 9 into lifeSteal.
                switch (this.subType) {
                    case 0 -> {
                        this.powerBonus = magicStatTable[level][1];
                        this.amount = this.powerBonus;
                    }
                    case 1 -> {
                        this.agilityBonus = magicStatTable[level][3];
                        this.amount = this.agilityBonus;
                    }
                    case 2 -> {
                        this.wisdomBonus = magicStatTable[level][5];
                        this.amount = this.wisdomBonus;
                    }
                    case 3 -> {
                        this.luckBonus = magicStatTable[level][7];
                        this.amount = this.luckBonus;
                    }
                    case 4 -> {
                        this.lifeSteal = magicStatTable[level][9];
                        this.amount = this.lifeSteal;
                    }
                    case 5 -> {
                        this.hitBonus = magicStatTable[level][11];
                        this.amount = this.hitBonus;
                    }
                    case 6 -> {
                        this.dodgeBonus = magicStatTable[level][13];
                        this.amount = this.dodgeBonus;
                    }
                    case 7 -> {
                        this.attack = magicStatTable[level][15];
                        this.amount = this.attack;
                    }
                    case 8 -> {
                        this.defense = magicStatTable[level][17];
                        this.amount = this.defense;
                    }
                    case 9 -> {
                        this.dropRate = magicStatTable[level][19];
                        this.amount = this.dropRate;
                    }
                    case 10 -> {
                        this.manaSteal = magicStatTable[level][21];
                        this.amount = this.manaSteal;
                    }
                    case 11 -> {
                        this.bonusX = magicStatTable[level][23];
                        this.amount = this.bonusX;
                    }
                    case 12 -> {
                        this.critDamage = magicStatTable[level][25];
                        this.amount = this.critDamage;
                    }
                    case 13 -> {
                        this.critRate = magicStatTable[level][27];
                        this.amount = this.critRate;
                    }
                }

                applyStat(1);
            }
            case 3 -> {
                // Potions of any subType carry an hp bonus of 50; only subType 1 also heals, by 50
                // percent of max life in consume.
                this.hpBonus = 50;
                switch (subType) {
                    case 0 -> {
                    }
                    case 1 -> {
                        this.healAmount = 50;
                        this.name = "回复药";
                    }
                }
            }
        }

    }

    /**
     * Uses the rolling constructor. A rank of -1 asks for a random rank; the count is fixed at 1
     * and no list is passed.
     */
    public static GameItem createDropItem(int category, int level, int subType, int rank) {
        GameItem item = new GameItem((byte) category, (byte) level, 1, null, subType, rank);
        item.active = true;
        return item;
    }

    /**
     * Rolls a full item. It picks or takes a rank, sets the price, and rolls the stat pool from
     * the level's table row. It then boosts weapon attack by rank, fills the slots up to rank, and
     * renames rank-7 weapons.
     */
    private GameItem(byte category, byte level, int count, ObjectList mode, int subType, int rank) {
        this.level = level;
        this.usesLeft = 1;
        this.category = category;
        if (rank == -1) {
            // roll a random rank range
            int minRank;
            int maxRank;
            // Two separate draws are made: the middle band is tried only when the first draw is 50
            // or more, and the top band only when the second draw is also 60 or more.
            if (RenderUtil.randomIndex(100) < 50) {
                minRank = 0;
                maxRank = 2;
            } else if (RenderUtil.randomIndex(100) < 60) {
                minRank = 3;
                maxRank = 4;
            } else {
                minRank = 5;
                maxRank = 6;
            }

            this.rank = RenderUtil.randomInRange(minRank, maxRank);
        } else {
            this.rank = rank;
            // A given rank also ties bonusLevel to the level, e.g. level 4 gives 3.
            this.bonusLevel = (short) (this.level - 1);
        }

        int basePrice = this.level * 10;
        if (rolledStat == 11) {
            basePrice = 100;
        }

        // Only weapons get a price here, raised to at least 1, so level 0 costs 1 and level 7
        // costs 70.
        if (category == 1 || category == 0) {
            basePrice = basePrice <= 0 ? 1 : basePrice;
            this.price = (byte) basePrice;
        }

        this.upgradeLevel = 0;
        byte itemCategory = category;
        GameItem item = this;
        if (-1 != item.level) {
            switch (itemCategory) {
                case 0 -> {
                    // Base attack is fixed by the level; the other four stats are drawn between
                    // the min and max columns of the level row.
                    int baseAttack = weaponStatTable[item.level][0];
                    int defenseRoll = RenderUtil.randomInRange(weaponStatTable[item.level][1], weaponStatTable[item.level][2]);
                    int critDamageRoll = RenderUtil.randomInRange(weaponStatTable[item.level][3], weaponStatTable[item.level][4]);
                    int critRateRoll = RenderUtil.randomInRange(weaponStatTable[item.level][5], weaponStatTable[item.level][6]);
                    int attackRoll = RenderUtil.randomInRange(weaponStatTable[item.level][7], weaponStatTable[item.level][8]);
                    item.hpBonus = weaponStatTable[item.level][9];
                    item.baseStats[0] = baseAttack;
                    item.baseStats[1] = defenseRoll;
                    item.baseStats[2] = critDamageRoll;
                    item.baseStats[3] = 0;
                    item.baseStats[4] = 0;
                    item.baseStats[5] = critRateRoll;
                    item.baseStats[6] = 0;
                    item.baseStats[7] = attackRoll;
                }
                case 1 -> {
                    int baseAttack = gunStatTable[item.level][0];
                    // For guns, the lifeSteal and dropRate draws start one above the table
                    // minimum.
                    int lifeStealRoll = RenderUtil.randomInRange(gunStatTable[item.level][1] + 1, gunStatTable[item.level][2]);
                    int manaStealRoll = RenderUtil.randomInRange(gunStatTable[item.level][3], gunStatTable[item.level][4]);
                    int critRateRoll = RenderUtil.randomInRange(gunStatTable[item.level][5], gunStatTable[item.level][6]);
                    int dropRateRoll = RenderUtil.randomInRange(gunStatTable[item.level][7] + 1, gunStatTable[item.level][8]);
                    item.hpBonus = gunStatTable[item.level][9];
                    item.baseStats[0] = baseAttack;
                    item.baseStats[1] = 0;
                    item.baseStats[2] = 0;
                    item.baseStats[3] = lifeStealRoll;
                    item.baseStats[4] = manaStealRoll;
                    item.baseStats[5] = critRateRoll;
                    item.baseStats[6] = dropRateRoll;
                    item.baseStats[7] = 0;
                }
                case 2 -> {
                    // Soul stones above level 3 have no table row, so their pool is left at zeros.
                    if (item.level <= 3) {
                        int powerRoll = RenderUtil.randomInRange(magicStatTable[item.level][1], magicStatTable[item.level][2]);
                        int agilityRoll = RenderUtil.randomInRange(magicStatTable[item.level][3], magicStatTable[item.level][4]);
                        int wisdomRoll = RenderUtil.randomInRange(magicStatTable[item.level][5], magicStatTable[item.level][6]);
                        int luckRoll = RenderUtil.randomInRange(magicStatTable[item.level][7], magicStatTable[item.level][8]);
                        int lifeStealRoll = RenderUtil.randomInRange(magicStatTable[item.level][9], magicStatTable[item.level][10]);
                        int hitRoll = RenderUtil.randomInRange(magicStatTable[item.level][11], magicStatTable[item.level][12]);
                        int dodgeRoll = RenderUtil.randomInRange(magicStatTable[item.level][13], magicStatTable[item.level][14]);
                        int attackRoll = RenderUtil.randomInRange(magicStatTable[item.level][15], magicStatTable[item.level][16]);
                        int defenseRoll = RenderUtil.randomInRange(magicStatTable[item.level][17], magicStatTable[item.level][18]);
                        int dropRateRoll = RenderUtil.randomInRange(magicStatTable[item.level][19], magicStatTable[item.level][20]);
                        int manaStealRoll = RenderUtil.randomInRange(magicStatTable[item.level][21], magicStatTable[item.level][22]);
                        int bonusXRoll = RenderUtil.randomInRange(magicStatTable[item.level][23], magicStatTable[item.level][24]);
                        int critDamageRoll = RenderUtil.randomInRange(magicStatTable[item.level][25], magicStatTable[item.level][26]);
                        int critRateRoll = RenderUtil.randomInRange(magicStatTable[item.level][27], magicStatTable[item.level][28]);
                        item.baseStats[0] = powerRoll;
                        item.baseStats[1] = agilityRoll;
                        item.baseStats[2] = wisdomRoll;
                        item.baseStats[3] = luckRoll;
                        item.baseStats[4] = lifeStealRoll;
                        item.baseStats[5] = hitRoll;
                        item.baseStats[6] = dodgeRoll;
                        item.baseStats[7] = attackRoll;
                        item.baseStats[8] = defenseRoll;
                        item.baseStats[9] = dropRateRoll;
                        item.baseStats[10] = manaStealRoll;
                        item.baseStats[11] = bonusXRoll;
                        item.baseStats[12] = critDamageRoll;
                        item.baseStats[13] = critRateRoll;
                        item.hpBonus = magicStatTable[item.level][0];
                        item.name = soulStoneNames[item.level];
                    }
                }
            }

            // Rank raises weapon attack by integer percent: 3-4 by 5, 5-6 by 15, 7 by 30. For
            // example, base 200 at rank 5 becomes 230, and 33 at rank 3 becomes 34 because of
            // truncation.
            if (itemCategory == 0 || itemCategory == 1) {
                item.attack = item.baseStats[0];
                switch (item.rank) {
                    case 3, 4 ->
                        item.attack = item.attack * 105 / 100;
                    case 5, 6 ->
                        item.attack = item.attack * 115 / 100;
                    case 7 ->
                        item.attack = item.attack * 130 / 100;
                }
            }
        }

        this.usesLeft = 1;

        // Slots 0 through rank are filled, so rank 3 fills four slots and rank 7 fills all eight;
        // the rest are set to -1.
        for (int slot = 0; slot < this.statIndexes.length; slot++) {
            if (slot <= this.rank) {
                switch (category) {
                    case 0 -> {
                        this.tier = (byte) (0 + (this.rank - 1) / 2);
                        this.tier = this.tier < 0 ? (byte) 0 : this.tier;
                        this.name = swordNames[this.level];

                        // Redraws until the index names a stat this category's pool holds. Swords
                        // skip lifeSteal, manaSteal and dropRate, and guns skip defense,
                        // critDamage and attack, which are left at 0 in their pools.
                        do {
                            rolledStat = RenderUtil.randomInRange(2, 7) - 1;
                        } while (rolledStat == 2 || rolledStat == 3 || rolledStat == 5);

                        this.statIndexes[slot] = (byte) rolledStat;
                        // The +1 skips baseStats[0], the base attack, which never becomes a slot
                        // stat.
                        this.statValues[slot] = this.baseStats[this.statIndexes[slot] + 1];
                    }
                    case 1 -> {
                        this.tier = (byte) (5 + (this.rank - 1) / 2);
                        this.tier = this.tier < 0 ? (byte) 0 : this.tier;
                        this.name = gunNames[this.level];

                        do {
                            rolledStat = RenderUtil.randomInRange(2, 7) - 1;
                        } while (rolledStat == 0 || rolledStat == 1 || rolledStat == 6);

                        this.statIndexes[slot] = (byte) rolledStat;
                        this.statValues[slot] = this.baseStats[this.statIndexes[slot] + 1];
                    }
                    case 2 -> {
                        // subType is lowered on each filled slot, but only its value at slot 0 is
                        // used: the passed subType minus one, raised to 0 if negative.
                        --subType;
                        subType = subType < 0 ? 0 : subType;
                        subType = subType > this.baseStats.length ? this.baseStats.length - 1 : subType;
                        this.tier = (byte) (9 + this.level);
                        if (slot == 0) {
                            this.name = soulStoneNames[this.level];
                            this.statIndexes[0] = (byte) subType;
                            this.subType = (byte) subType;
                            this.statValues[0] = this.baseStats[subType];
                            this.amount = this.statValues[0];
                            // applyStat(1) copies slot 0's value into the matching stat field.
                            applyStat(1);
                        } else {
                            this.statIndexes[slot] = -1;
                        }
                    }
                    default -> {
                        this.hpBonus = 50;
                        this.tier = 4;
                        this.subType = (byte) subType;
                        switch (this.subType) {
                            case 0 -> {
                            }
                            case 1 -> {
                                this.healAmount = 50;
                                this.name = "回复药";
                            }
                        }
                    }
                }
            } else {
                this.statIndexes[slot] = -1;
            }
        }

        // Rank-7 weapons of level 1 to 10 take the enhanced name at level - 1; level 0 keeps its
        // base name.
        if (7 == this.rank && this.level > 0 && this.level < swordEnhancedNames.length + 1) {
            if (category == 0) {
                this.name = swordEnhancedNames[this.level - 1];
            } else if (1 == category) {
                this.name = gunEnhancedNames[this.level - 1];
            }
        }

    }

    public GameItem() {
    }

    /**
     * Uses one charge of a potion on the player. It returns false without using anything when the
     * item at index 0 is used at full life; otherwise it heals, plays effect 12 and returns true.
     */
    public final boolean consume(int reserved, int list, int itemIndex) {
        if (this.usesLeft > 0 && itemIndex == 0 && Game.instance.player.life == Game.instance.player.maxLife) {
            return false;
        } else {
            // The charge is counted and the item removed before healing, so the last charge still
            // heals, read from this object.
            --this.usesLeft;
            if (this.usesLeft == 0) {
                GameState.bags[list].removeAt(itemIndex);
            }

            Config.curMana = Config.curMana + 0 * Config.maxMana / 100;
            Config.curMana = Config.curMana > Config.maxMana ? Config.maxMana : Config.curMana;
            // healAmount is a percent of max life: 50 with a max life of 800 adds 400, and the
            // next step caps life at the maximum.
            Game.instance.player.life += this.healAmount * Game.instance.player.maxLife / 100L;
            MapObject.spawnEffect(Game.instance, (byte) 12, Game.instance.player.posX, Game.instance.player.posY, 0, 0, 0, 0, 0, true);
            Game.instance.player.life = Game.instance.player.life > Game.instance.player.maxLife ? Game.instance.player.maxLife : Game.instance.player.life;
            lastUsedAt = System.currentTimeMillis();
            return true;
        }
    }

    /**
     * Puts a copy of gem into the first empty socket. It returns 100 on success, 94 when gold is
     * short (only the first empty socket is tried), and 132 when all three sockets are full.
     */
    public final int socketItem(Config config, GameItem gem) {
        boolean wasEquipped = false;

        for (int slot = 0; slot < this.socketFilled.length; slot++) {
            if (!this.socketFilled[slot]) {
                if (Config.gold >= this.socketCost) {
                    Config.gold -= this.socketCost;
                    this.socketed[slot] = (GameItem) copy(gem, true);
                    // The stone is removed from the bag at GameState.listIndex/itemIndex, so the
                    // caller must point those at the stone first.
                    GameState.bags[GameState.listIndex].removeAt(GameState.itemIndex);
                    this.socketFilled[slot] = true;
                    if (this.equipped) {
                        wasEquipped = true;
                        // The player's totals lose the item's old modifiers here and get the
                        // combined ones back after the gem's fields are added, so the gem is
                        // counted once.
                        GameState.refreshItem(this, false);
                    }

                    this.powerBonus += gem.powerBonus;
                    this.agilityBonus += gem.agilityBonus;
                    this.wisdomBonus += gem.wisdomBonus;
                    this.luckBonus += gem.luckBonus;
                    this.lifeSteal += gem.lifeSteal;
                    this.hitBonus += gem.hitBonus;
                    this.dodgeBonus += gem.dodgeBonus;
                    this.attack += gem.attack;
                    this.defense += gem.defense;
                    this.dropRate += gem.dropRate;
                    this.manaSteal += gem.manaSteal;
                    this.bonusX += gem.bonusX;
                    this.critDamage += gem.critDamage;
                    this.critRate += gem.critRate;
                    // A fully upgraded rank-7 item filling its third socket also gets the eighth
                    // slot's stat added; upgrades never reach that slot because upgradeLevel stops
                    // at 7.
                    if (this.upgradeLevel == 7 && this.rank == 7 && this.socketFilled[2]) {
                        this.applyStat(8);
                    }

                    if (wasEquipped) {
                        GameState.refreshItem(this, true);
                    }

                    // Filling the last socket sets GameState.maxLevelReached; otherwise the next
                    // socket's price is read from column 23 or 24 of the level row.
                    if (slot == 2) {
                        GameState.maxLevelReached = true;
                    } else {
                        if (this.category == 0) {
                            this.socketCost = weaponStatTable[this.level][slot + 23];
                        } else {
                            this.socketCost = gunStatTable[this.level][slot + 23];
                        }
                    }

                    GameState.selectedItem = this;
                    GameState.refresh();
                    return 100;
                }

                GameState.insufficientSlots = true;
                return 94;
            }

            // Reached only when every socket is already filled.
            if (slot == this.socketFilled.length - 1) {
                return 132;
            }
        }

        return 132;
    }

    /**
     * Reads the next upgrade's gem and gold prices for the current upgradeLevel, then optionally
     * adds that level's slot stat. For example, upgradeLevel 3 reads gems from column 12 and gold
     * from column 18; levels 0 and 1 both read columns 10 and 16.
     */
    public final void refreshStats(boolean apply) {
        int gemIndex;
        if ((gemIndex = this.upgradeLevel - 1) < 0) {
            gemIndex = 0;
        }

        gemIndex += 10;
        int goldIndex = gemIndex + 6;
        // Soul stones and potions keep their cost fields unchanged.
        if (this.category == 0) {
            this.goldCost = weaponStatTable[this.level][goldIndex];
            this.gemCost = weaponStatTable[this.level][gemIndex];
        } else if (this.category == 1) {
            this.goldCost = gunStatTable[this.level][goldIndex];
            this.gemCost = gunStatTable[this.level][gemIndex];
        }

        if (apply) {
            this.applyStat(this.upgradeLevel);
        }
    }

    /**
     * Applies slot (slot - 1) to the stat fields and ignores values below 1. Weapons add to their
     * fields, so repeating a call adds twice; soul stones overwrite theirs.
     */
    private void applyStat(int slot) {
        if (0 > slot - 1) {
            return;
        }

        --slot;
        if (this.category != 0 && this.category != 1) {
            if (this.category == 2) {
                switch (this.statIndexes[slot]) {
                    case 0 -> this.powerBonus = this.statValues[slot];
                    case 1 -> this.agilityBonus = this.statValues[slot];
                    case 2 -> this.wisdomBonus = this.statValues[slot];
                    case 3 -> this.luckBonus = this.statValues[slot];
                    case 4 -> this.lifeSteal = this.statValues[slot];
                    case 5 -> this.hitBonus = this.statValues[slot];
                    case 6 -> this.dodgeBonus = this.statValues[slot];
                    case 7 -> this.attack = this.statValues[slot];
                    case 8 -> this.defense = this.statValues[slot];
                    case 9 -> this.dropRate = this.statValues[slot];
                    case 10 -> this.manaSteal = this.statValues[slot];
                    case 11 -> this.bonusX = this.statValues[slot];
                    case 12 -> this.critDamage = this.statValues[slot];
                    case 13 -> this.critRate = this.statValues[slot];
                }
            }

        } else {
            switch (this.statIndexes[slot]) {
                // An empty slot (-1) adds its statValues entry, which stays 0 for slots never
                // rolled.
                case -1 -> this.attack += this.statValues[slot];
                case 0 -> this.defense += this.statValues[slot];
                case 1 -> this.critDamage += this.statValues[slot];
                case 2 -> this.lifeSteal += this.statValues[slot];
                case 3 -> this.manaSteal += this.statValues[slot];
                case 4 -> this.critRate += this.statValues[slot];
                case 5 -> this.dropRate += this.statValues[slot];
                case 6 -> this.attack += this.statValues[slot];
            }

        }
    }

    /**
     * Raises upgradeLevel by one. It returns 0 at the rank cap, 1 when gold is short, 2 when gems
     * are short and -1 on success; nothing is spent unless the upgrade happens.
     */
    public final int upgrade(Config config) {
        boolean wasEquipped = false;
        if (this.upgradeLevel >= this.rank) {
            return 0;
        } else if (Config.freeUpgrade) {
            if (this.equipped) {
                wasEquipped = true;
                GameState.refreshItem(this, false);
            }

            ++this.upgradeLevel;
            // refreshStats runs after the increment, so it adds the slot for the new level and
            // loads the prices of the following upgrade.
            this.refreshStats(true);
            if (wasEquipped) {
                GameState.refreshItem(this, true);
            }

            return -1;
        } else if (Config.gold < this.goldCost) {
            return 1;
        } else if (Config.gems < this.gemCost) {
            return 2;
        } else {
            Config.gold -= this.goldCost;
            Config.gems -= this.gemCost;
            if (this.equipped) {
                wasEquipped = true;
                GameState.refreshItem(this, false);
            }

            ++this.upgradeLevel;
            this.refreshStats(true);
            if (wasEquipped) {
                GameState.refreshItem(this, true);
            }

            Config.applyUpgrade(this);
            GameState.refresh();
            return -1;
        }
    }

    /**
     * Rebuilds the item through the public constructor, which needs a valid table row for
     * source.level, then copies identity, slots and stat fields. upgradeLevel stays at the
     * constructor's 0, and sockets, costs, price, hpBonus and healAmount come from the constructor
     * rather than the source.
     */
    public static Object copy(GameItem source, boolean fullCopy) {
        GameItem result = new GameItem(source.level, source.category, source.tier, source.subType);
        result.name = source.name;

        int index;
        for (index = 0; index < source.baseStats.length; index++) {
            result.baseStats[index] = source.baseStats[index];
        }

        for (index = 0; index < 8; index++) {
            result.statIndexes[index] = source.statIndexes[index];
            result.statValues[index] = source.statValues[index];
        }

        result.amount = source.amount;
        result.tradable = source.tradable;
        result.active = source.active;
        result.droppable = source.droppable;
        result.equipped = source.equipped;
        result.bonusLevel = source.bonusLevel;
        result.rank = source.rank;
        result.usesLeft = source.usesLeft;
        result.tier = source.tier;
        result.category = source.category;
        result.level = source.level;
        result.powerBonus = source.powerBonus;
        result.agilityBonus = source.agilityBonus;
        result.wisdomBonus = source.wisdomBonus;
        result.luckBonus = source.luckBonus;
        result.lifeSteal = source.lifeSteal;
        result.hitBonus = source.hitBonus;
        result.dodgeBonus = source.dodgeBonus;
        result.attack = source.attack;
        result.defense = source.defense;
        result.dropRate = source.dropRate;
        result.manaSteal = source.manaSteal;
        result.bonusX = source.bonusX;
        result.critDamage = source.critDamage;
        result.critRate = source.critRate;
        return result;
    }

    /** Empties the four item bags and forgets the equipped items before a saved game is read. */
    public static void resetAll() {
        GameState.swordBag.clear();
        GameState.gunBag.clear();
        GameState.soulStoneBag.clear();
        GameState.potionBag.clear();
        GameState.equippedPrimary = null;
        GameState.equippedSecondary = null;
    }

    /**
     * Fills the three stat tables from the /ItemLevel.dat class-path resource. The resource holds
     * 11x25 ints for swords, 11x25 ints for guns, then 4x29 shorts for soul stones, all big-endian
     * as DataInputStream reads them.
     */
    public static void loadTables() {
        try {
            // A missing resource gives a null stream, and the first read then throws a
            // NullPointerException, which the IOException handler below does not catch.
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/ItemLevel.dat"));

            int row;
            int col;
            for (row = 0; row < 11; row++) {
                for (col = 0; col < 25; col++) {
                    weaponStatTable[row][col] = stream.readInt();
                }
            }

            for (row = 0; row < 11; row++) {
                for (col = 0; col < 25; col++) {
                    gunStatTable[row][col] = stream.readInt();
                }
            }

            for (row = 0; row < magicStatTable.length; row++) {
                for (col = 0; col < magicStatTable[row].length; col++) {
                    magicStatTable[row][col] = stream.readShort();
                }
            }

            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads item templates from a stream: an int count, then for each template its bonusLevel,
     * category and tier as ints, a UTF name, its level times ten as an int, and eight index/value
     * int pairs. A negative count leaves itemTemplates unchanged.
     */
    public static void loadItemTemplates(DataInputStream stream) throws IOException {
        int count;
        if ((count = stream.readInt()) < 0) {
            return;
        }

        itemTemplates = new GameItem[count];

        for (int index = 0; index < count; index++) {
            int templateBonusLevel = stream.readInt();
            int templateCategory = stream.readInt();
            int templateTier = stream.readInt();
            String templateName = stream.readUTF();
            int templateLevel = stream.readInt();
            GameItem template;
            (template = createItem(templateLevel /= 10, templateCategory, templateTier, 0, 7, 0)).name = templateName;

            for (int slot = 0; slot < 8; slot++) {
                template.statIndexes[slot] = (byte) stream.readInt();
                template.statValues[slot] = stream.readInt();
            }

            // The tier from the file replaces the one createItem derived from rank.
            template.tier = (byte) templateTier;
            template.bonusLevel = (short) templateBonusLevel;
            // bonusLevel 0 to 99 raises attack by 30 percent and 100 or more by 50 percent, e.g.
            // 200 becomes 260 or 300; negative values leave it unchanged.
            if (template.bonusLevel >= 0 && template.bonusLevel < 100) {
                template.attack = template.attack * 130 / 100;
            } else if (template.bonusLevel >= 100) {
                template.attack = template.attack * 150 / 100;
            }

            itemTemplates[index] = template;
        }

    }

    /**
     * Reads a row count and then 25 bytes per row into dropTable.
     */
    public static void loadDropTable(DataInputStream stream) throws IOException {
        byte count;
        // The count is a signed byte, so at most 127 rows can be read, and a negative value makes
        // the array allocation throw NegativeArraySizeException.
        dropTable = new byte[count = stream.readByte()][];

        for (int row = 0; row < count; row++) {
            dropTable[row] = new byte[25];

            for (int col = 0; col < 25; col++) {
                dropTable[row][col] = stream.readByte();
            }
        }

    }
}
