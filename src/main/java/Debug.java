/*
 * Models one skill per instance and keeps static tables for all 15 skills, plus a key-sequence
 * input mode. loadSkills reads /skill.dat into the tables in a fixed order and then calls
 * initSkills, which fills the empty slots of Config.skillTable. levelUp charges points and gold
 * from the cost rows and copies the next stage's effect values onto the instance. loadKeyTable
 * reads the key sequences; while keySequenceActive is set, handleKeyMask lets only the expected
 * key through, steps along the sequence and casts pendingSlot at its end, and drawKeyHint draws
 * the hint for the current step.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Debug {

    public byte stage = 0; // 该技能等级
    public int skillId = 0; // 技能编号,真实ID为skillId+1
    public int iconIndex = 0; // 图标编号
    public String skillName = "技能"; // 技能名称
    public int requiredLevel = 1; // 需求经验等级
    public String description = "技能说明"; // 技能特点说明
    public String howToUse = "如何使用"; // 使用方法
    public String attributeText = "技能属性：必杀技"; // 属性
    public int kind = -1; // 类型
    public int[][] requirements = new int[2][2]; // 前提技能需求,
    // 格式：[skillId][stage], requirements[] [0] 为 -1 表示没要求
    public int effectX = 0;
    public int effectY = 0;
    public int power = 0;
    public short effectId = 0; // 技能效果
    public static boolean keySequenceActive = false; // 是否处于按键序列输入中

    private static int sequenceCount = 0; // 按键序列组数
    private static int keyCount = 0; // 每组按键个数

    // 键位二维数组
    static int currentIndex = 0; // 当前的数组编号
    private static int currentStep = 0; // 当前的步数

    private static int[][] keyCodes; // 可以通过的编号
    private static int[][] keyIndexes; // 可以通过的索引
    private static String[][] hintTexts; // 针对每一次操作的不同提示语

    // 提示语闪烁计数
    private static int blinkCounter = 0;

    // 按键序列完成后使用的索引
    public static int pendingSlot = -1;

    /**
     * Holds one-based skill IDs per slot; slot i takes its data from index skillIds[i] - 1 of the
     * other tables.
     */
    private static int[] skillIds = new int[15];
    public static final int[] iconIndices = new int[15];
    public static final String[] skillTitles = new String[15];
    public static final int[] skillLevels = new int[15];
    public static final String[] skillDescriptions = new String[15],
            skillHowToUse = new String[15],
            skillAttributes = new String[15];
    private static int[] skillKinds = new int[15];
    public static final int[][][] requirementTable = new int[15][2][2];
    /**
     * Five rows of 21 entries each. In pointCosts, column 0 holds the required level that selects
     * a row; columns 1 to 20 hold the cost of reaching that stage.
     */
    public static final int[][] pointCosts = new int[5][21],
            goldCosts = new int[5][21];
    /**
     * Indexed as [skill][stage - 1][x, y, power, effect id].
     */
    public static final short[][][] skillEffects = new short[15][20][4];

    // 加载节奏键
    public static void loadKeyTable(DataInputStream in) throws IOException {
        // Stream layout is a sequence count, then for each sequence a key count followed by that
        // many (int code, int index, UTF hint) entries; keyCount keeps the last sequence's length.
        sequenceCount = in.readInt();

        keyCodes = new int[sequenceCount][];
        keyIndexes = new int[sequenceCount][];
        hintTexts = new String[sequenceCount][];
        for (int i = 0; i < sequenceCount; ++i) {
            keyCount = in.readInt();

            keyCodes[i] = new int[keyCount];
            keyIndexes[i] = new int[keyCount];
            hintTexts[i] = new String[keyCount];
            for (int j = 0; j < keyCount; ++j) {
                keyCodes[i][j] = in.readInt();
                keyIndexes[i][j] = in.readInt();
                hintTexts[i][j] = in.readUTF();
            }
        }
    }

    // 处理键位
    public static int handleKeyMask(int pressed) {
        // While a sequence is active, only the bits of the expected key pass through and any other
        // press returns 0; outside a sequence, presses pass through unchanged.
        if (keySequenceActive && keyIndexes != null) {
            // A null row lets every press through without advancing.
            if (null == keyIndexes[currentIndex]) {
                return pressed;
            }
            int keyValue = pressed
                    & GameCanvas.keys[keyIndexes[currentIndex][currentStep]];
            if (keyValue != 0) {
                currentStep++;
                // For a 3-step row, the third matching press moves on to the next row, ends the
                // combo, resets the step and casts pendingSlot.
                if (currentStep == keyIndexes[currentIndex].length) {
                    currentIndex++;
                    keySequenceActive = false;
                    Game.instance.endCombo();
                    currentStep = 0;
                    Game.instance.castSkill(pendingSlot);
                }
            }
            return keyValue;
        }
        return pressed;
    }

    // 提示语
    public static void drawKeyHint(Graphics gra) {
        if (!keySequenceActive || hintTexts == null) {
            return;
        }
        int panelWidth = GameCanvas.screenWidth - 2;
        int panelHeight = RenderUtil.lineHeight + 3;
        // The counter cycles 0 to 14 only while GameState.blink is false. Values below 5 hide the
        // hint, so it shows for 10 of every 15 frames.
        if (!GameState.blink && ++blinkCounter == 15) {
            blinkCounter = 0;
        }
        if (blinkCounter < 5) {
            return;
        }
        // The panel starts at y 40 and spans the screen width minus 2. The hint uses anchor
        // HCENTER|BOTTOM, so it sits centred with its bottom at the panel's lower edge (40 +
        // lineHeight + 3).
        RenderUtil.drawPanel(gra, 1, 40, panelWidth, panelHeight, 0, 0xffffff);
        RenderUtil.drawOutlinedString(gra, hintTexts[currentIndex][currentStep],
                GameCanvas.screenWidth >> 1, 40 + RenderUtil.lineHeight + 3,
                1 | 32, 0, 0xcccc00);
    }

    public Debug() {
    }

    public Debug(int id) {
        // The byte cast wraps ids above 127 to negative values before they are stored in both
        // fields.
        skillId = iconIndex = (byte) id;
    }

    // 该技能升级
    public final int levelUp() {
        if (stage >= 20) {
            return -4;
        }
        if (!Config.allUnlocked) {
            // 检查前提技能
            for (int i = 0; i < requirements.length; ++i) {
                // Prerequisite skill IDs are one-based, hence the -1 when indexing
                // Config.skillTable; -1 in column 0 means no prerequisite.
                if (requirements[i][0] != -1
                        && Config.skillTable[requirements[i][0] - 1].stage < requirements[i][1]) {
                    return -1;
                }
            }

            if (Config.playerLevel < requiredLevel) {
                // Sets the flag for the caller before returning -1, so it can tell a too-low level
                // apart from a missing prerequisite.
                GameCanvas.levelTooLow = true;
                return -1;
            }
        }

        for (int i = 0; i < 5; ++i) {
            if (pointCosts[i][0] == requiredLevel) {
                if (!Config.allUnlocked) {
                    if (Config.skillPoints < pointCosts[i][stage + 1]) {
                        return -2;
                    }

                    if (Config.gold < goldCosts[i][stage + 1]) {
                        return -3;
                    }
                    Config.skillPoints -= pointCosts[i][stage + 1];
                    Config.gold -= goldCosts[i][stage + 1];

                }
                ++stage;
                // For kind 2, the effect of the previous stage is removed before the new one is
                // added; this is skipped on reaching stage 1, since no effect was added before
                // that.
                if (2 == kind && !Config.allUnlocked && stage > 1) {
                    Game.instance.player.removeEffect(effectX, effectY);
                }

                effectId = skillEffects[skillId][stage - 1][3];
                power = skillEffects[skillId][stage - 1][2];
                effectX = skillEffects[skillId][stage - 1][0];
                effectY = skillEffects[skillId][stage - 1][1];

                if (2 == kind && !Config.allUnlocked) {
                    Game.instance.player.addEffect(effectX, effectY);
                }
                return 0;
            }
        }
        return -1;
    }

    // 加载技能列表
    public static void loadSkills() throws IOException {
        // The reads below must follow the file's layout exactly; note that the gold costs come
        // before the point costs in the file.
        DataInputStream dis = new DataInputStream("".getClass()
                .getResourceAsStream("/skill.dat"));
        for (int i = 0; i < 15; ++i) {
            skillIds[i] = dis.readShort();
        }
        for (int i = 0; i < 15; ++i) {
            iconIndices[i] = dis.readInt();
        }
        for (int i = 0; i < 15; ++i) {
            skillTitles[i] = dis.readUTF();
        }
        for (int i = 0; i < 15; ++i) {
            skillLevels[i] = dis.readInt();
        }
        for (int i = 0; i < 15; ++i) {
            skillDescriptions[i] = dis.readUTF();
        }

        for (int i = 0; i < 15; ++i) {
            skillHowToUse[i] = dis.readUTF();
        }

        for (int i = 0; i < 15; ++i) {
            skillAttributes[i] = dis.readUTF();
        }

        for (int i = 0; i < 15; ++i) {
            skillKinds[i] = dis.readInt();
        }

        for (int i = 0; i < 15; ++i) {
            for (int j = 0; j < 2; ++j) {
                requirementTable[i][j][0] = dis.readInt();
                requirementTable[i][j][1] = dis.readInt();
            }
        }

        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 21; ++j) {
                goldCosts[i][j] = dis.readInt();
            }
        }

        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 21; ++j) {
                pointCosts[i][j] = dis.readInt();
            }
        }

        for (int i = 0; i < 15; ++i) {
            for (int j = 0; j < 20; ++j) {
                for (int k = 0; k < 4; ++k) {
                    skillEffects[i][j][k] = dis.readShort();
                }
            }
        }

        // Runs before close, using the tables just read; with allUnlocked set, it also raises
        // every slot to the top stage.
        initSkills();
        dis.close();
    }

    // 清空技能列表
    public static void clearSlots() {
        // initSkills fills only null slots, so clearing them first makes it rebuild all 15.
        for (int i = 0; i < 15; i++) {
            Config.skillTable[i] = null;
        }
    }

    // 初始化技能列表
    public static void initSkills() {
        for (int i = 0; i < 15; ++i) {
            if (null == Config.skillTable[i]) {
                Config.skillTable[i] = new Debug();
                // skillIds hold one-based IDs, so each table is read at skillIds[i] - 1, and
                // skillId and iconIndex are stored zero-based.
                Config.skillTable[i].skillId = skillIds[i] - 1;
                Config.skillTable[i].iconIndex = iconIndices[skillIds[i] - 1] - 1;
                Config.skillTable[i].skillName = skillTitles[skillIds[i] - 1];
                Config.skillTable[i].requiredLevel = skillLevels[skillIds[i] - 1];
                Config.skillTable[i].description = skillDescriptions[skillIds[i] - 1];
                Config.skillTable[i].howToUse = skillHowToUse[skillIds[i] - 1];
                Config.skillTable[i].attributeText = skillAttributes[skillIds[i] - 1];
                // Assigns the table's row array itself, so every instance built for the same skill
                // shares one requirements array.
                Config.skillTable[i].requirements = requirementTable[skillIds[i] - 1];
                Config.skillTable[i].kind = skillKinds[skillIds[i] - 1];
            }
        }

        // Twenty calls raise a slot from stage 0 to 20, since all checks and charges are skipped;
        // once a slot is at 20, further calls return -4.
        if (Config.allUnlocked) {
            for (int j = 0; j < 15; ++j) {
                for (int i = 0; i < 20; ++i) {
                    Config.skillTable[j].levelUp();
                }
            }
        }
    }
}
