import java.io.DataInputStream;

/**
 * A companion of the player, kept in Config.companions. The save holds only its kind and level;
 * the rest is copied from the kind tables, which loadTables reads whenever a save is loaded while
 * the first slot is empty.
 */
public class Companion {
    /** Per kind and level 1 to 20: attack, defense, health and speed. */
    public static int[][][] levelStats;
    public static int[] kindIcons;
    public static String[] kindNames;
    public static String[] kindDescriptions;
    public static int[] kindRanges;
    public static int[] kindCosts;
    public static int[] kindElements;
    public static int[] kindSkills;
    public int kind;
    public byte level;
    public int attack;
    public int defense;
    public int health;
    public int speed;
    public int icon;
    public String name;
    public int range;
    public int cost;
    public int element;
    public int skill;
    public String description;

    /**
     * /companion.dat: a kind count, then per kind its icon, name, description, range, cost,
     * element and skill, then 20 levels of four stats. Without the file the tables stay null and
     * loaded companions keep the stats they have.
     */
    public static void loadTables() {
        try {
            // The count is a signed byte, so at most 127 kinds fit. A missing file gives a null
            // stream, and the read throws into the catch below.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/companion.dat"));
            int count = in.readByte();
            int[][][] stats = new int[count][20][4];
            kindIcons = new int[count];
            kindNames = new String[count];
            kindDescriptions = new String[count];
            kindRanges = new int[count];
            kindCosts = new int[count];
            kindElements = new int[count];
            kindSkills = new int[count];
            for (int kind = 0; kind < count; kind++) {
                kindIcons[kind] = in.readInt();
                kindNames[kind] = in.readUTF();
                kindDescriptions[kind] = in.readUTF();
                kindRanges[kind] = in.readInt();
                kindCosts[kind] = in.readInt();
                kindElements[kind] = in.readInt();
                kindSkills[kind] = in.readInt();
                for (int level = 0; level < 20; level++) {
                    for (int stat = 0; stat < 4; stat++) {
                        // Stats are signed 16-bit values, from -32768 to 32767.
                        stats[kind][level][stat] = in.readShort();
                    }
                }
            }
            in.close();
            // Set only once the whole file is read. A short file leaves levelStats as it was,
            // while the kind arrays above are already replaced.
            levelStats = stats;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
