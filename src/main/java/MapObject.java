import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A movable object on the map. Positions, sizes and speeds are fixed point
 * values with 10 fractional bits.
 */
public class MapObject {
    /**
     * Read by tickLogic for projectiles (kind 3): a shot that is still alive and touches ground is
     * removed when this is set. The shot spawners copy it from projectileRemoveOnGround for the
     * shot's type.
     */
    private boolean removeOnGround = true;
    /**
     * When set, a kind 3 or kind 4 object is removed once its fixed-sprite animation reports
     * frameDone. takeDamage also reads it: a shot without it is marked collided on a hit, so
     * tickLogic removes it on its next tick.
     */
    private boolean removeOnAnimEnd;
    /**
     * paint skips the body draw while this is true; units with statusEffect 2 toggle it on every
     * paint, so they blink.
     */
    public boolean flipped = false;
    /**
     * Set on a projectile's first hit on an enemy, so its stat slot and the 5 pending score points
     * are counted only once per shot.
     */
    public boolean stuck;
    public byte direction = 0;
    /**
     * Stat slot, 0 to 6, that a projectile counts its hit in; -1 makes onCollide skip the count.
     */
    private byte lastSlot = -1;
    /**
     * For projectiles the damage they deal, passed negated to takeDamage; for kind 13 effects the
     * value drawn. removeSelf sets it to 0, and a shot with 0 returns early from onCollide.
     */
    public int hp = 50;
    /**
     * Projectile base velocity in fixed point, copied into velX/velY when the shot is built and
     * recomputed by the homing types each tick. Kind 13 effects reuse targetX as a value passed to
     * Sprite.drawText and targetY as the per-character width used when right-aligning digits.
     */
    public int targetX;
    public int targetY;
    private MapObject owner;
    /**
     * Sound index that moveStep plays once after the current animation finishes while waiting is
     * set; it is then set to -1.
     */
    public int soundId;
    public boolean waiting;
    public boolean hurt;
    public int timeout = 3000;
    /**
     * Team-clock time of the latest player hit, written by takeDamage.
     */
    public static long lastComboTime;
    /**
     * Highest value the combo counter has reached, raised by takeDamage whenever a player hit
     * passes it.
     */
    public static int maxCombo;
    public static long lastHitTime;
    public boolean dead;
    public long timer;
    /**
     * Set by takeDamage together with lastAttackerFrame, so onCollide can ignore a unit touching
     * this object again while that unit stays on the same frame.
     */
    public MapObject lastAttacker;
    public int lastAttackerFrame;
    public boolean marked;
    public int offsetX = 0;
    public int offsetY = 0;
    public byte animStep = 0;
    /**
     * Hit counter for reactions: collider entries with the reaction code 98 only match while it is
     * below 2, and takeDamage raises it to 5 or 4 on heavier hits.
     */
    public byte hitCount = 0;
    /**
     * Hit-reaction state. takeDamage treats 98 as no reaction yet, lets only matching collider
     * entries land in state 1, and matched hits do not overwrite state 2, which checkDeath sets
     * for a dying unit.
     */
    public byte state = 98;
    public Animation sprite;
    public boolean fixedSprite;
    /**
     * Extra ticks added to the length of the current action frame in advanceFrame, cleared when
     * the frame changes. takeDamage sets 1 on the attacker for a short hit pause and moveStep sets
     * 3 on objects outside the slow-motion team.
     */
    public int extraFrameTicks;
    /**
     * Marks a Config unit: checkCollisions calls its beforeCollide hook before testing overlaps.
     */
    public boolean isUnit;
    /**
     * Recomputed by moveStep every move with a small margin around the view; collision tests in
     * moveStep and checkCollisions only involve on-screen objects.
     */
    public boolean onScreen;
    /**
     * Tile sizes in fixed point; these are only defaults until setWorld copies the loaded map's
     * tile size.
     */
    public static int halfTileHeight = 15360;
    public static int fixedTileWidth = 24576;
    public static int fixedTileHeight = 24576;
    /**
     * Per-slot shot and hit counters for the running session; commitStats adds them into
     * totalShots and totalHits and zeroes them.
     */
    private static int[] sessionShots = new int[7];
    private static int[] sessionHits = new int[7];
    private static int[] totalShots = new int[7];
    private static int[] totalHits = new int[7];
    /**
     * Horizontal range in fixed point that moveStep keeps units of the player's team inside.
     */
    public static int playerMinX;
    public static int playerMaxX;
    public static int mapRight;
    private static int mapTop;
    /**
     * Tile half-height the current lineTable was built for; setWorld rebuilds the table only when
     * this value changes.
     */
    private static int prevHalfTileHeight;
    /**
     * Number of live colour particles (kind 2); spawnParticle stops at 20 and destroy decrements
     * it.
     */
    private static int activeEffects;
    /**
     * Number of live sprite effects and shards (kinds 4 and 6); spawnEffect refuses unforced
     * spawns at 3 and destroy decrements it.
     */
    private static int activeSpawns;
    /**
     * Slope shape per tile id, used as the first index into lineTable; -1 means the tile has no
     * ground line.
     */
    private static byte[] tileSlopes;
    /**
     * Tile ids indexed [column][row], with -1 for an empty cell.
     */
    private static short[][] tileMap;
    public static byte[][][] animTable;
    /**
     * Marks tiles an object can stand on; blockingTiles below marks walls that stop horizontal
     * motion. Both are indexed by tile id.
     */
    private static boolean[] solidTiles;
    private static boolean[] blockingTiles;
    /**
     * For each map column, the row whose line an object may not go below; moveStep, tickLogic and
     * spawnProjectile read it.
     */
    public static byte[] groundRows;
    /**
     * Ground height in fixed point inside a cell, indexed [slope shape][pixel column in the cell];
     * built by setWorld.
     */
    private static int[][] lineTable;
    /**
     * Single marker object placed where a mount landed; replaced when another mount lands and
     * removed when a unit mounts.
     */
    public static MapObject mountMarker;
    public static MapObject focus;
    // units knocked out by a unit's shot (checkDeath), carried from level to level in
    // Config.savedStats[11]; nothing counts escapes
    public static int kills;
    public static int escapes;
    // set on a unit whose scripted actions take their hit count from its combo table
    public boolean useComboHits;
    /**
     * Current game, set by setWorld; every instance and spawner reads its lists, camera, map and
     * player from here.
     */
    public static Game world;
    private static Random rng = new Random();
    /**
     * moveStep reads this as the gravity switch: only objects with it set get gravity in gameType
     * 0. Effects, particles and most projectiles clear it, and a stunned unit has it cleared so it
     * hangs in place.
     */
    public boolean drawable = true;
    /**
     * Whether advanceAnimation wraps to the first frame at the end of the list; cleared in the air
     * so the last airborne frame is held.
     */
    private boolean repeatFrames = true;
    /**
     * Whether the object takes part in collisions: moveStep only tests active objects, and
     * checkCollisions skips inactive ones.
     */
    public boolean active = true;
    /**
     * Makes moveStep skip the tile sub-step pass, so the object moves by its raw step through
     * walls and floors.
     */
    public boolean fixedPosition;
    /**
     * Set when moveStep lands the object on a ground line and cleared when it rises or passes over
     * empty or non-solid cells.
     */
    public boolean grounded = true;
    public boolean blocked;
    public boolean stunned;
    public boolean flagO;
    public boolean facingRight;
    /**
     * Whether moveStep and tickLogic drive the frame-list animation through advanceAnimation;
     * fixed-sprite objects use advanceFrame instead.
     */
    public boolean animateFrames;
    /**
     * Set while in the air, so advanceAnimation can spawn landing dust and pick landing frames on
     * the first grounded tick.
     */
    public boolean wasAirborne;
    /**
     * Set by takeDamage on the first hit; hitAgain marks later hits, and a later hit while
     * airborne and not hurt stuns the object.
     */
    public boolean hitOnce;
    public boolean hitAgain;
    /**
     * Set when a wall, the column's ground row or a hit stops the object; a projectile with it set
     * is removed on its next tick.
     */
    private boolean collided;
    /**
     * Lets advanceAnimation spawn dust when the object lands.
     */
    public boolean landingDust;
    /**
     * Objects with it set refresh their platform cell through world.platformAt at the end of each
     * moveStep.
     */
    public boolean initialized;
    /**
     * Shared flag that forces the platform lookup; moveStep sets it right before its check, so the
     * lookup runs on every move of an initialized object.
     */
    public static boolean redraw = true;
    /**
     * Selects behaviour in tickLogic, onCollide, destroy and paint: 1, 5 and 12 are Config units,
     * 2 colour particles, 3 projectiles, 4 sprite effects, 6 shards, 7 trigger-linked objects, 8
     * drops, 9 weather, 10 flags, 11 mounts and 13 floating numbers or text.
     */
    public byte kind = 0;
    /**
     * Effect sub-type: for kind 4 the type given to spawnEffect, for kind 9 the weather mode, 0 or
     * 1.
     */
    private byte effectType;
    /**
     * Facing: 2 selects mirrored hit boxes and mirrored drawing, other values the normal ones.
     */
    public byte frameSet = 2;
    /**
     * Index into frames for frame-list animation; drops and kind 0 objects also keep a sprite or
     * item index here.
     */
    public byte frameIndex;
    public byte variant;
    public byte team = 0;
    /**
     * Side a projectile came from: 2 when the shot moved left, 5 otherwise; checkDeath turns it
     * into the knock-out direction.
     */
    private byte hitFromSide;
    /**
     * Sub-type within a kind: drop type, trigger type, flag type, or the index into the
     * per-attacker collider and shake tables.
     */
    public byte typeId;
    /**
     * Drop value: the coin amount, or the item template or item index, depending on typeId.
     */
    public byte amount;
    private byte sideFlag = 1;
    /**
     * Position in fixed point with y growing upward; paint flips it with screenHeight - pixelY.
     */
    public int posX;
    public int posY;
    /**
     * Position before the latest move, used for swept bounds and as the start of the tile sub-step
     * pass.
     */
    public int prevX;
    private int prevY;
    public int velX;
    public int velY;
    /**
     * Per-tick change added to targetX/targetY by souls (projectile type 21) while they drift
     * before chasing.
     */
    private int accelX;
    private int accelY;
    /**
     * Body size in fixed point; initBody keeps halfWidth at width / 2.
     */
    public int width;
    public int height;
    public int halfWidth;
    /**
     * Collision box in fixed point from updateBounds; overlaps compares these four values as a
     * plain min/max box.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;
    /**
     * Particle colour channels in 8.8 fixed point; dR, dG and dB are added each tick to fade
     * toward the end colour.
     */
    private int colorR;
    private int colorG;
    private int colorB;
    private int dR;
    private int dG;
    private int dB;
    /**
     * Hit points or remaining time. takeDamage ignores any object whose life is -1, as drops and
     * flags use, and keeps life within 0..maxLife.
     */
    public long maxLife = 500L;
    public long startLife = maxLife;
    public long life = maxLife;
    /**
     * Added to life every tick by the kinds that age (projectiles, particles and kind 13); 0 keeps
     * life fixed.
     */
    private int lifeStep = -5;
    /**
     * Vertical draw offset in pixels added when painting sheets and animations.
     */
    public int yOffset;
    /**
     * Subtracted from the vertical step on each moveStep in gameType 0 while drawable is set.
     */
    public int gravity = 3000;
    /**
     * Copy of the team's clock, taken at the start of tickLogic; frame timing and hit times read
     * it.
     */
    public long now;
    public long lastFrameTime;
    /**
     * Milliseconds between frame-list frames in advanceAnimation. Chest objects (kind 7, typeId 4)
     * store their chest id here.
     */
    public long frameDelay = 70L;
    /**
     * Current frame list of sheet indices; frameSets holds the lists to choose from and
     * spriteSheets the images they index.
     */
    public byte[] frames;
    public byte[][] frameSets;
    public Sprite[] spriteSheets;
    /**
     * List that owns this object; destroy unlinks it from here.
     */
    public GameObject updater;
    /**
     * Platform cell found by world.platformAt for the current position; spawnProjectile reads the
     * player's cell to place ground shots.
     */
    public GameObject cell;
    /**
     * Trigger object that created this object; destroy and checkDeath set its delay and position
     * and call its run().
     */
    private GameObject linked;
    private boolean inactive = false;
    /**
     * Seven stats and four flags per unit type, filled by loadUnitData.
     */
    public static short[][] unitStats;
    public static byte[][] unitFlags;
    /**
     * Nine bytes read by loadUnitData between the monster and rule tables.
     */
    private static byte[] offsets = new byte[9];
    /**
     * Score totals: pendingScore collects points during play and commitStats moves it into
     * totalScore.
     */
    public static long totalScore;
    private static long totalTime;
    public static long pendingScore;
    /**
     * Drop table rows indexed monsterType * 5 + level, 28 byte columns each, filled by
     * loadDropData.
     */
    private static byte[][] monsterDrops;
    public static int tableSize = 2048;
    public static int[] scoreColors;
    public static byte[] byteBlobA;
    /**
     * Per projectile type, filled by loadUnitData and copied into each new shot: frame delay,
     * damage, speeds, life step and removal flags. projectileAimed shots aim at the player at
     * launch and projectileAtPlayer shots start at the player's position.
     */
    public static byte[] projectileDelay;
    private static byte[] projectileDamage;
    private static byte[] projectileSpeedX;
    private static byte[] projectileSpeedY;
    private static byte[] projectileLifeStep;
    public static boolean[] projectileOption;
    private static boolean[] projectileRemoveOnEnd;
    private static boolean[] projectileRemoveOnGround;
    private static boolean[] projectileAimed;
    private static boolean[] projectileAtPlayer;
    public int maxTime = 60000;
    /**
     * Set while a landed drop touches a unit; bagFullShown keeps the bag-full text to a single
     * display.
     */
    static boolean touchingPickup;
    static boolean bagFullShown;
    /**
     * Set by trigger objects and merchants during collision and read in paint, which draws the
     * prompt and clears them, so a prompt lasts only while contact is renewed every tick.
     */
    public static boolean saveFlag = false;
    public static boolean useFlag = false;
    private boolean shopPrompt = false;
    private boolean merchantPrompt = false;
    /**
     * Screen position of the prompt panel, also written into GameCanvas.touchBox.
     */
    public static int menuX;
    public static int menuY;
    public int extraCounter = 0;
    /**
     * Combo soul bonus tiers as {minimum combo, percent}; checkDeath uses the tier whose range
     * holds the combo. With a combo of 95 the tier {90, 30} applies and 40 souls become 52.
     */
    public static final int[][] comboBonus = {{20, 10}, {50, 20}, {90, 30}, {140, 40}, {200, 50}, {270, 60}, {350, 70},
            {440, 80}, {540, 90}, {650, 100}};
    /**
     * Line, layer and collider tables filled by loadAnimData.
     */
    public static byte[][][] lineData;
    public static byte[][][] lineColors;
    public static byte[][][][] colliderTable;
    public static byte[][][] layerData;
    /**
     * Per attack type, parallel to colliderRanges: colliderRanges holds {action, action frame} and
     * colliderData {knock x, knock y, required state, new state, reaction action or -1} for
     * takeDamage.
     */
    private static byte[][][] colliderData;
    private static short[][][] colliderRanges;
    public static byte[][][] ruleTable;
    public static byte[][][] ruleTableB;
    public static byte[][] rowTable;
    /**
     * Screen shake entries per attack type as {action, frame, shake x, shake y, ticks}; shakeCount
     * holds each entry count.
     */
    private static byte[][][] shakeTable;
    private static byte[] shakeCount;
    public static byte[][][] pointTable;
    public static byte[] pointCount;
    public static short[][] pointData;
    /**
     * Rule entries from loadUnitData: a byte list and five values per entry.
     */
    public static byte[][][] ruleIndex;
    public static short[][][] ruleValues;
    public static byte[] sectionCount;
    public static byte[] lineKinds;
    public static byte[][][] sectionInfo;
    /**
     * Monster tables indexed [monsterType][level 0..4]; columns 6, 7 and 8 of monsterStats are the
     * experience, soul and gold rewards used on death.
     */
    public static short[][][] monsterStats;
    public static long[][][] monsterLife;
    /**
     * Shared text for style 9 popups; spawnPopup overwrites it, so every style 9 popup on screen
     * shows the latest text.
     */
    private static String popupText = "";
    /**
     * Text and outline colours for kind 13 text, chosen by setColors.
     */
    private int textColor = 0;
    private int textBgColor = 16711680;
    private String textBottom = "";
    private String textTop = "";
    /**
     * Position in the type 22 follower chain that spawnProjectile builds.
     */
    private static int spawnCounter = 0;
    /**
     * Attack and body boxes for each frame id of the sprite, normal or mirrored as chosen by
     * setFacing.
     */
    short[][] attackBoxes;
    private short[][] bodyBoxes;
    /**
     * Fixed-sprite animation state: [0] frame id, [1] action, [2] frame within the action, [3]
     * ticks spent on that frame.
     */
    public int[] animState = new int[4];
    /**
     * Frame index at which advanceFrame restarts a looping action; setAction leaves it at -1,
     * which means the first frame.
     */
    private int lastAnim = animState[0];
    /**
     * Frame id drawn instead of animState[0] when not -1; setAction resets it.
     */
    private int overrideAnim = -1;
    /**
     * Result of the latest advanceFrame: true on the tick an action passes its last frame.
     */
    public boolean frameDone;
    /**
     * Whether an action restarts after its last frame or holds it.
     */
    public boolean loop = true;

    /**
     * Selects frame set set from animTable and starts on its first list at index 0; animTable must
     * already be loaded.
     */
    public final void setAnimSet(byte set) {
        frameSets = animTable[set];
        frameIndex = 0;
        frames = frameSets[0];
    }

    /**
     * Builds a drop (kind 8) at pixel x, y moving at speedX, speedY pixels per tick. A speedY of
     * 99 turns it into type 2 falling at 15, with frameIndex taken from type. Types 0, 1 and 4 use
     * item animations, 99 the coin animation. The drop joins world.dropList on team 1.
     */
    public MapObject(int x, int y, int speedX, int speedY, byte type, byte frame) {
        initBody((byte) 8, x, y, Sprite.cache[7][0].width, Sprite.cache[7][0].height, false);
        animateFrames = false;
        this.typeId = type;
        if (speedY == 99) {
            this.typeId = 2;
            speedY = 15;
        }
        // Pixel speeds become fixed point: a speedX of 3 gives 3072.
        velX = speedX << 10;
        velY = speedY << 10;
        // variant picks the sheet image for non-animated drops; type 2 shifts it by 9 and type 3
        // uses 4.
        variant = type;
        this.frameIndex = 0;
        landingDust = true;
        spriteSheets = Sprite.cache[7];
        switch (this.typeId) {
            case 0:
                {
                    fixedSprite = true;
                    this.frameIndex = frame;
                    int index;
                    // Animations load on first use and stay cached in Sprite.animations.
                    if ((index = RenderUtil.indexOfString("mc2", Sprite.spriteNames)) != -1 && Sprite.animations[index] == null) {
                        Sprite.animations[index] = Sprite.loadAnimation(Sprite.spriteNames[index]);
                    }
                    sprite = Sprite.animations[index];
                    playAction(1, 5, true, false);
                    break;
                }
            case 1:
                {
                    fixedSprite = true;
                    this.frameIndex = frame;
                    int index;
                    if ((index = RenderUtil.indexOfString("mc2", Sprite.spriteNames)) != -1 && Sprite.animations[index] == null) {
                        Sprite.animations[index] = Sprite.loadAnimation(Sprite.spriteNames[index]);
                    }
                    sprite = Sprite.animations[index];
                    playAction(3, 5, true, false);
                    break;
                }
            case 2:
                this.frameIndex = type;
                variant = (byte) (type + 9);
                break;
            case 3:
                variant = 4;
                break;
            case 4:
                {
                    fixedSprite = true;
                    this.frameIndex = frame;
                    int index;
                    if ((index = RenderUtil.indexOfString("mc1", Sprite.spriteNames)) != -1 && Sprite.animations[index] == null) {
                        Sprite.animations[index] = Sprite.loadAnimation(Sprite.spriteNames[index]);
                    }
                    sprite = Sprite.animations[index];
                    // Templates of category 0 use action 1 and category 1 action 3, the same
                    // actions as drop types 0 and 1.
                    if (GameItem.itemTemplates[frame].category == 0) {
                        playAction(1, 5, true, false);
                        break;
                    }
                    if (GameItem.itemTemplates[frame].category == 1) {
                        playAction(3, 5, true, false);
                    }
                    break;
                }
            case 99:
                {
                    fixedSprite = true;
                    int index;
                    if ((index = RenderUtil.indexOfString("gold", Sprite.spriteNames)) != -1 && Sprite.animations[index] == null) {
                        Sprite.animations[index] = Sprite.loadAnimation(Sprite.spriteNames[index]);
                    }
                    sprite = Sprite.animations[index];
                    // Coins loop their action.
                    playAction(1, 5, true, true);
                    break;
                }
            default:
                break;
        }
        // A life of -1 makes takeDamage ignore the drop.
        life = -1L;
        updater = world.dropList;
        team = 1;
        updater.insertChild(this, null);
        // amount keeps frame: the coin value for coins, the template or item index for items.
        amount = frame;
        // Lets moveStep look up the platform cell under the drop.
        initialized = true;
    }

    /**
     * Bare object for the static spawners, which set the fields they need themselves.
     */
    public MapObject() {}

    /**
     * Object drawing the named animation, loaded on first use.
     */
    public MapObject(String animationName) {
        fixedSprite = true;
        int index;
        if ((index = RenderUtil.indexOfString(animationName, Sprite.spriteNames)) != -1 && Sprite.animations[index] == null) {
            Sprite.animations[index] = Sprite.loadAnimation(Sprite.spriteNames[index]);
        }
        sprite = Sprite.animations[index];
    }

    /**
     * Reads a placed object: pixel x and y as shorts, a packed byte (low 2 bits direction, higher
     * bits the sprite name index), the action, and a packed byte (low 4 bits variant, high 4 bits
     * facing). The stored y is flipped against mapHeight: with mapHeight 240, a stored 40 gives
     * 200 px, 204800 in fixed point. Only direction 0 starts its action, looping.
     */
    public MapObject(DataInputStream stream, int mapHeight) throws IOException {
        posX = stream.readShort() << 10;
        posY = mapHeight - stream.readShort() << 10;
        byte packed = stream.readByte();
        direction = (byte) (packed & 3);
        typeId = (byte) (packed >> 2);
        frameIndex = stream.readByte();
        byte packedLook = stream.readByte();
        variant = (byte) (packedLook & 0xf);
        frameSet = (byte) (packedLook >> 4);
        fixedSprite = true;
        int index;
        if ((index = RenderUtil.indexOfString(Sprite.s_textName[typeId], Sprite.spriteNames)) != -1 && Sprite.animations[index] == null) {
            Sprite.animations[index] = Sprite.loadAnimation(Sprite.spriteNames[index]);
        }
        sprite = Sprite.animations[index];
        switch (direction) {
            case 0:
                playAction(frameIndex, frameSet, true, true);
                break;
            default:
                break;
        }
    }

    /**
     * Random value keeping the sign of nextInt: from -(bound - 1) to bound - 1, so bound 3000
     * gives -2999..2999. A zero bound throws, which is why spawnEffect replaces zero spreads with
     * 2.
     */
    public static final int nextRandom(int bound) {
        return rng.nextInt() % bound;
    }

    /**
     * Random value from 0 to bound - 1, taking the absolute value before the remainder.
     */
    public static final int nextModulo(int bound) {
        return absValue(rng.nextInt()) % bound;
    }

    /**
     * Builds a trigger-linked object (kind 7) at the linked trigger's position, named by
     * Sprite.pickupNames[typeId]. Names found in spriteNames use that animation; others load
     * sprite/<name>.png as a single sheet whose size becomes the body. life and maxLife end as
     * value, after typeId 4 has stored it as the chest id and incremented it.
     */
    public MapObject(GameObject linked, byte typeId, short value) {
        this.typeId = typeId;
        this.linked = linked;
        animateFrames = false;
        frameDelay = 150L;
        int bodyWidth = 20;
        int bodyHeight = 20;
        int index;
        if ((index = RenderUtil.indexOfString(Sprite.pickupNames[typeId], Sprite.spriteNames)) != -1) {
            if (Sprite.animations[index] == null) {
                Sprite.animations[index] = Sprite.loadAnimation(Sprite.pickupNames[typeId]);
            }
            sprite = Sprite.animations[index];
            fixedSprite = true;
            playAction(1, 5, true, true);
        } else {
            spriteSheets = new Sprite[1];
            spriteSheets[0] = new Sprite("sprite/" + Sprite.pickupNames[typeId] + ".png");
            bodyWidth = spriteSheets[0].width;
            bodyHeight = spriteSheets[0].height;
        }
        updater = world.dropList;
        switch (typeId) {
            // typeId 1 starts hidden and inactive and plays action value; value 12 later makes it
            // active with a 50 px body.
            case 1:
                active = false;
                drawable = false;
                playAction(value, 5, true, true);
                break;
            case 4:
                // The chest id is stored before value is incremented, so a chest with id 3 gets
                // life 4.
                frameDelay = value;
                value++;
                break;
            default:
                break;
        }
        // Animated, active objects take their body height from body box 1 of the sprite, bottom
        // minus top.
        if (fixedSprite && active) {
            bodyHeight = sprite.bodyBoxes[1][3] - sprite.bodyBoxes[1][1];
        }
        switch (typeId) {
            case 1:
                if (value == 12) {
                    active = true;
                    bodyHeight = 50;
                }
                break;
            default:
                break;
        }
        life = maxLife = value;
        team = 1;
        updater.insertChild(this, null);
        // initBody takes pixels, so the trigger's fixed-point position is shifted down first;
        // updateBounds(true, ...) then builds the first box.
        initBody((byte) 7, linked.posX >> 10, linked.posY >> 10, bodyWidth, bodyHeight, false);
        updateBounds(true, false);
    }

    /**
     * Binds the game and rebuilds the per-map statics: bounds, tile tables and the slope table. It
     * must run before any object moves, since moveStep reads these values.
     */
    public static final void setWorld(Game game) {
        world = game;
        // All in fixed point: mapRight is the map width, mapTop the map height, and the player's
        // team keeps within playerMinX..playerMaxX, the whole width until TileMap locks the camera.
        mapRight = playerMaxX = game.mapWidth << 10;
        mapTop = game.mapHeight << 10;
        playerMinX = 0;
        tileMap = game.tiles;
        solidTiles = TileMap.tileSolid;
        tileSlopes = TileMap.tileTypes;
        blockingTiles = TileMap.tileBlocking;
        activeSpawns = 0;
        halfTileHeight = game.map.tileHeight >> 1 << 10;
        fixedTileWidth = game.map.tileWidth << 10;
        fixedTileHeight = game.map.tileHeight << 10;
        if (prevHalfTileHeight != halfTileHeight) {
            prevHalfTileHeight = halfTileHeight;
            int tileWidth = game.map.tileWidth;
            int tileHeight = game.map.tileHeight;
            // ground heights per pixel column for each slope shape
            lineTable = new int[7][tileWidth];
            // Ramp rise per pixel column in fixed point, three quarters of tileHeight / tileWidth:
            // with 24×24 tiles it is 768, so a ramp climbs 0.75 px per pixel.
            int slope = tileHeight * 768 / tileWidth;
            // The loop spans two tile widths: the first fills shape 0, flat at half height, and
            // ramps 1 and 2; the second fills ramp 3 from the upper half of the same double-width
            // ramp, lowered by one tile. With 24×24 tiles shape 1 runs from 12288 at column 0 to
            // 29952 at column 23, and shape 3 starts at 768 * 24 + 12288 - 24576 = 6144.
            for (int column = 0; column < tileWidth * 2; column++) {
                // halfTileHeight is half a tile height in fixed point, so every ramp starts from the
                // middle of the cell.
                int lineY = slope * column + halfTileHeight;
                if (column < tileWidth) {
                    lineTable[0][column] = halfTileHeight;
                    lineTable[1][column] = lineY;
                    // Shape 2 is shape 1 lowered by one tile and raised by 1.5 px.
                    lineTable[2][column] = lineY + 1536 - (tileHeight << 10);
                } else {
                    lineTable[3][column - tileWidth] = lineY - (tileHeight << 10);
                }
            }
            // Shapes 4 to 6 are shapes 1 to 3 mirrored left to right; moveStep relies on this
            // pairing when it swaps a flagged cell's shape s for s + 3 or s - 3.
            for (int column = 0; column < tileWidth; column++) {
                lineTable[4][column] = lineTable[1][game.map.tileWidth - 1 - column];
                lineTable[5][column] = lineTable[2][game.map.tileWidth - 1 - column];
                lineTable[6][column] = lineTable[3][game.map.tileWidth - 1 - column];
            }
        }
    }

    /**
     * Sets kind and places the body at pixel x, y with a pixel size, all converted to fixed point.
     * prev equals pos afterwards, so the first swept box has no extra length.
     */
    public final void initBody(byte kind, int x, int y, int bodyWidth, int bodyHeight, boolean fixedPosition) {
        this.kind = kind;
        posX = prevX = x << 10;
        posY = prevY = y << 10;
        width = bodyWidth << 10;
        height = bodyHeight << 10;
        halfWidth = width >> 1;
        this.fixedPosition = fixedPosition;
    }

    /**
     * The list head is a sentinel, so the walk starts at firstChild. The next node is read before
     * onCollide, so the current node can be removed during the call.
     */
    private void checkCollisions(GameObject list) {
        new GameObject();
        if (list == null) {
            return;
        }
        GameObject node = list.firstChild;
        // The box is rebuilt from the current position only, not swept, before the walk.
        updateBounds(false, false);
        if (isUnit) {
            ((Config) this).beforeCollide();
        }
        while (node != null) {
            MapObject other = (MapObject) node.payload;
            // Lists are chained through firstChild, so this moves to the next node.
            node = node.firstChild;
            // Each pair is tested from this object's side only; inactive, off-screen and self
            // entries are skipped.
            if (other.active && other.onScreen && other != this && overlaps(other)) {
                onCollide(other);
            }
        }
    }

    /**
     * Collision response, run from checkCollisions with this as the mover and other as an
     * overlapping object from the opposing list. It branches on this object's kind: shots deal
     * damage, drops are picked up, trigger objects show prompts, mounts are taken, and units hit
     * or talk.
     */
    public final void onCollide(MapObject other) {
        if (kind == 3) {
            // A shot with hp 0 has already been removed this tick.
            if (hp == 0) {
                return;
            }
            // Shots hurt units and trigger objects, never their own owner, and only across teams.
            if ((other.kind == 1 || other.kind == 5 || other.kind == 7 || other.kind == 12) && other != owner) {
                if (team != other.team) {
                    // The first hit counts in the shot's stat slot once, guarded by stuck.
                    if (!stuck && lastSlot != -1) {
                        stuck = true;
                        sessionHits[lastSlot]++;
                        pendingScore += 5L;
                    }
                    if (other.kind != 5 && other.kind != 12) {
                        if (other.kind == 1) {
                            Config unit;
                            // A kind 1 unit is spared when it is a controlType 3 unit on the
                            // player's team in loadType 1, or when its statusEffect is 2.
                            if (((unit = (Config) other).controlType != 3 || Game.loadType != 1 || other.team != world.player.team) && unit.statusEffect != 2) {
                                other.takeDamage(-hp, true, this);
                            }
                        } else {
                            other.takeDamage(-hp, true, this);
                        }
                    } else {
                        ((Config) other).takeDamage(-hp, true, this);
                    }
                    // Records the side for checkDeath's knock-out direction.
                    other.hitFromSide = velX < 0 ? (byte) 2 : (byte) 5;
                    // The owner's team gains 2 power per hit, except for shot types 5 and 6.
                    if (owner != null && direction != 5 && direction != 6) {
                        if (owner.team == 0) {
                            world.team0Power += 2;
                            return;
                        }
                        if (owner.team == 1) {
                            world.team1Power += 2;
                        }
                    }
                }
                return;
            }
        } else if (kind == 10) {
            if (typeId == 3 && other.kind == 1) {
                Config unit = (Config) other;
                if (this == world.carriedFlag) {
                    world.carriedFlag = null;
                    removeSelf();
                    if (unit.team == 0) {
                        unit.hasFlag = true;
                        spawnDust(world, (byte) 2, posX, posY + height, 0, 1024, 0, 0, 255);
                    } else {
                        ((MapObject) null).life = -1L;
                    }
                } else {
                    removeSelf();
                    if (unit.team != 1) {
                        ((MapObject) null).life = -1L;
                        return;
                    }
                    unit.hasFlag = true;
                }
            } else if (typeId == 2) {
                if (life == -1L && other.kind == 1) {
                    Config unit = (Config) other;
                    if (other.team == 0) {
                        if (this == null) {
                            life = -2L;
                            unit.hasFlag = true;
                            for (int count = 0; count < 5; count++) {
                                spawnDust(world, (byte) 2, posX, posY + height, 0, 1024, 5, 5, 255);
                            }
                            return;
                        }
                        if (unit.hasFlag) {
                            Config.flagCaptured = true;
                            unit.hasFlag = false;
                            world.team0Score++;
                            Config.flagCaptured = true;
                            world.resultBanner = unit.team;
                            world.bannerTime = Game.playTime;
                            ((MapObject) null).life = -1L;
                            if (unit == world.player) {
                                pendingScore += 700L;
                                return;
                            }
                        }
                    } else {
                        if (this == null) {
                            life = -2L;
                            unit.hasFlag = true;
                            for (int count = 0; count < 5; count++) {
                                spawnDust(world, (byte) 2, posX, posY + height, 0, 1024, 5, 5, 255);
                            }
                            return;
                        }
                        if (unit.hasFlag) {
                            unit.hasFlag = false;
                            Config.flagCaptured = true;
                            world.team1Score++;
                            world.resultBanner = unit.team;
                            world.bannerTime = Game.playTime;
                            ((MapObject) null).life = -1L;
                        }
                    }
                    return;
                }
            } else if (typeId == 1 && other.kind == 1) {
                lastFrameTime = now;
                byte holder;
                if ((holder = ((byte[]) null)[sideFlag]) == other.team && holder != -1) {
                    if (holder == 0) {
                        ((short[]) null)[0] = 0;
                        ((short[]) null)[1] = 1000;
                        return;
                    }
                    ((short[]) null)[0] = 1000;
                    ((short[]) null)[1] = 0;
                } else {
                    if (other.team != 0) {
                        ((short[]) null)[1] -= 50;
                        return;
                    }
                    ((short[]) null)[0] -= 50;
                    if (((short[]) null)[0] <= 0 && other == world.player) {
                        pendingScore += 200L;
                        return;
                    }
                }
                return;
            }
        } else if (kind == 7) {
            if (typeId == 3) {
                // Save point: contact shows the prompt, and the key bit 0x2000 is cleared when
                // read, so one press saves once.
                saveFlag = true;
                if ((GameCanvas.keyState & 0x2000) != 0) {
                    GameCanvas.keyState &= ~0x2000;
                    GameState.savePlayer();
                    spawnPopup((byte) 9, world.player.posX, world.player.posY + 51200, amount, -50, "存档成功");
                    return;
                }
            } else {
                // Other trigger types hand the contact to the touching object with the roles
                // swapped, so that object's kind rules apply.
                if (typeId != 1) {
                    other.onCollide(this);
                    return;
                }
                // Shop: contact shows the panel on action 0, and a key press asks the game to open
                // the menu.
                useFlag = true;
                if (TouchRegion.panel.animState[1] != 0) {
                    TouchRegion.panel.playAction(0, 0, true, true);
                }
                shopPrompt = true;
                world.shopRequested = true;
                if ((GameCanvas.keyState & 0x2000) != 0) {
                    GameCanvas.keyState &= ~0x2000;
                    Game.menuRequested = true;
                    return;
                }
            }
        } else if (kind == 8) {
            // Drops can only be collected after landing, and locked units cannot collect them.
            if (grounded) {
                touchingPickup = true;
                Config unit = (Config) other;
                if (!unit.locked) {
                    // Only the player earns the 50 points, but any unit that is not locked can
                    // collect.
                    if (unit == world.player) {
                        pendingScore += 50L;
                    }
                    // Weapon, gun, stone and HP pickups (types 0-3) are refused when their bag is
                    // full. The full message is shown once, through bagFullShown.
                    if (typeId <= 3) {
                        if (GameState.isBagFull(typeId) && !bagFullShown) {
                            bagFullShown = true;
                            String message = "背包已满 ";
                            textColor = 0;
                            textBgColor = 16777215;
                            showFloatText(posX, posY + 51200, amount, message);
                            return;
                        }
                        if (GameState.isBagFull(typeId)) {
                            return;
                        }
                    }
                    switch (typeId) {
                        case 0:
                            {
                                GameItem item = GameItem.createDropItem(typeId, frameIndex, amount, -1);
                                String message = "获得 " + GameItem.swordNames[frameIndex];
                                GameState.bags[0].add(item);
                                showPopup(item.level, posX, posY + 51200, amount, -50, message, item.rank, typeId);
                                break;
                            }
                        case 1:
                            {
                                GameItem item = GameItem.createDropItem(typeId, frameIndex, amount, -1);
                                String message = "获得 " + GameItem.gunNames[frameIndex];
                                GameState.bags[1].add(item);
                                showPopup(item.level, posX, posY + 51200, amount, -50, message, item.rank, typeId);
                                break;
                            }
                        case 2:
                            {
                                GameItem item = GameItem.createDropItem(typeId, frameIndex, amount, -1);
                                String message = "获得 " + GameItem.soulStoneNames[frameIndex];
                                showPopup(item.level, posX, posY + 51200, amount, -30, message, frameIndex, typeId);
                                GameState.bags[2].add(item);
                                break;
                            }
                        case 3:
                            {
                                GameItem item = GameItem.createDropItem(typeId, frameIndex, amount, -1);
                                // HP items stack as one entry: the first goes into the empty bag,
                                // later ones add a use up to 10; at 10 the drop is still taken.
                                if (GameState.bags[3].size() == 0) {
                                    GameState.bags[3].add(item);
                                } else if (((GameItem) GameState.bags[3].get(0)).usesLeft < 10) {
                                    ((GameItem) GameState.bags[3].get(0)).usesLeft++;
                                }
                                showPopup(item.level, posX, posY + 51200, amount, -50, "获得  HP", 0, 100);
                                break;
                            }
                        case 4:
                            {
                                // Template drops copy itemTemplates[amount] into the bag matching
                                // the template's category.
                                GameItem item = (GameItem) GameItem.copy(GameItem.itemTemplates[amount], false);
                                GameState.bags[item.category].add(item);
                                String message = "获得 " + item.name;
                                showPopup(item.bonusLevel, posX, posY + 51200, amount, -50, message, 100, 100);
                                break;
                            }
                        case 8:
                            // Fills the collecting unit's team power to 255.
                            if (unit.team == 0) {
                                world.team0Power = 255;
                                break;
                            }
                            if (unit.team == 1) {
                                world.team1Power = 255;
                            }
                            break;
                        case 99:
                            // A coin worth 0 adds no gold but is still removed below.
                            if (amount == 0) {
                                break;
                            }
                            Config.gold += amount;
                            spawnStatusFx((byte) 5, posX, posY + 51200, amount, -30);
                            break;
                        default:
                            break;
                    }
                    // Every collected drop is queued for removal and its life set to -2.
                    removeSelf();
                    life = -2L;
                }
                return;
            }
        } else if (kind == 11) {
            // A unit that is not locked takes the mount; keyState is cleared so held keys do not
            // carry over into riding.
            if (other.kind == 1) {
                Config unit;
                if ((unit = (Config) other).locked) {
                    return;
                }
                removeSelf();
                GameCanvas.keyState = 0;
                unit.prepareMount();
                // The mount takes the rider's position; typeId 2 marks it as ridden.
                unit.mount = this;
                posX = unit.posX;
                posY = unit.posY;
                unit.mount.yOffset = 0;
                if (mountMarker != null) {
                    mountMarker.removeSelf();
                    mountMarker = null;
                }
                typeId = 2;
                return;
            }
        } else if (kind == 5 || kind == 1 || kind == 12) {
            // Contact between two kind 1 units never deals damage; only the player touching a
            // merchant (typeId 4) while no dialog is open gets the prompt.
            if (kind == 1 && other.kind == 1) {
                if (other == world.player && !world.dialogActive) {
                    switch (typeId) {
                        case 4:
                            {
                                saveFlag = true;
                                merchantPrompt = true;
                                if (TouchRegion.panel.animState[1] != 1) {
                                    TouchRegion.panel.playAction(1, 0, true, true);
                                }
                                if ((GameCanvas.keyState & 0x2000) != 0) {
                                    GameCanvas.keyState &= ~0x2000;
                                    world.awaitingLanding = false;
                                    world.dialogActive = true;
                                    world.dialogVisible = true;
                                    world.inCutScene = true;
                                    world.menuAfterDialog = true;
                                    // One of the fixed merchant lines is picked at random as the
                                    // dialog script.
                                    String[] lines = {"$4N我是波狄斯！想要什么随便挑哦！", "$4N远道而来的勇士，魔城的怪物吓着你了吗！", "$4N嘘！魔物无处不在，小心窃听了你的秘密！", "$4N如果金钱不足，不如镶嵌掉宝率高的魂石，我这里可是收购一切武器的哦。", "$4N想要升级快吗？？勇士，那就试试镶嵌提升经验的魂石吧。", "$4N伤害不够？？呵呵，赶紧镶嵌增加攻击、暴击、命中的魂石吧。", "$4N总是死吗？？为什么不镶嵌吸血的魂石试试呢？？"};
                                    world.dialogScript = lines[RenderUtil.randomIndex(lines.length)];
                                    world.openDialog();
                                    world.dialogChoice = -1;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
                return;
            }
            // A unit hits the same victim at most once per animation frame: the victim's
            // lastAttackerFrame holds the frame id of the previous hit.
            if (other.lastAttacker == this) {
                if (other.lastAttackerFrame == animState[0]) {
                    return;
                }
            }
            // Trigger objects take the hit directly; units with statusEffect 2 are immune.
            if (other.kind == 7) {
                other.takeDamage(-hp, true, this);
                return;
            }
            if (((Config) other).statusEffect != 2) {
                other.takeDamage(-hp, true, this);
            }
        }
    }

    /**
     * Maps a colour index to the text and outline colours as 0xRRGGBB; negative indexes act as 0,
     * 49 matches 0, and unknown indexes use the same pair as the initial field values.
     */
    public void setColors(int color) {
        switch (color < 0 ? 0 : color) {
            case 0:
                textColor = 0;
                textBgColor = 16777215;
                return;
            case 1:
                textColor = 16777215;
                textBgColor = 39423;
                return;
            case 2:
                textColor = 16777215;
                textBgColor = 13382604;
                return;
            case 3:
                textColor = 16777215;
                textBgColor = 16751666;
                return;
            case 49:
                textColor = 0;
                textBgColor = 16777215;
                return;
            default:
                textColor = 16777215;
                textBgColor = 16711680;
                return;
        }
    }

    /**
     * Rebuilds left, top, right and bottom. Animated objects use the current frame's body box
     * (index 0 left, 2 right, 1 and 3 vertical, negated because sprite y grows downward); others
     * use the size from initBody. With swept set the box spans both prev and pos, so a fast mover
     * cannot pass through a thin target in one tick.
     */
    public final void updateBounds(boolean swept, boolean ignored) {
        int topOffset = 0;
        int leftOffset = 0;
        if (swept) {
            int rightOffset;
            int bottomOffset;
            if (fixedSprite) {
                // Example: a body box {-10, -40, 10, 0} gives left posX - 10240, right posX +
                // 10240, top posY and bottom posY + 40960.
                leftOffset = 0 + (getBodyBox(0) << 10);
                rightOffset = 0 + (getBodyBox(2) << 10);
                topOffset = 0 - (getBodyBox(3) << 10);
                bottomOffset = 0 - (getBodyBox(1) << 10);
            } else {
                rightOffset = width;
                bottomOffset = height;
            }
            if (prevX > posX) {
                left = posX + leftOffset;
                right = prevX + rightOffset;
            } else {
                left = prevX + leftOffset;
                right = posX + rightOffset;
            }
            if (prevY > posY) {
                top = posY + topOffset;
                bottom = prevY + bottomOffset;
                return;
            }
            top = prevY + topOffset;
            bottom = posY + bottomOffset;
            return;
        }
        int rightOffset;
        int bottomOffset;
        if (fixedSprite) {
            leftOffset = 0 + (getBodyBox(0) << 10);
            rightOffset = 0 + (getBodyBox(2) << 10);
            topOffset = 0 - (getBodyBox(3) << 10);
            bottomOffset = 0 - (getBodyBox(1) << 10);
        } else {
            rightOffset = width;
            bottomOffset = height;
        }
        left = posX + leftOffset;
        right = posX + rightOffset;
        top = posY + topOffset;
        bottom = posY + bottomOffset;
    }

    public static final int absValue(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * One tick of behaviour for every kind. Fixed-sprite objects advance their action first, so
     * frameDone is current for the checks below. Any exception prints the object's kind and types
     * and removes it, so one bad object does not stop the update.
     */
    public void tickLogic() {
        if (fixedSprite) {
            frameDone = advanceFrame();
        }
        try {
            // Each team reads its own clock.
            if (team == 0) {
                now = world.team0Clock;
            } else {
                now = world.team1Clock;
            }
            if (kind == 3) {
                // Shots owned by the boss vanish once the boss timer has run out.
                if (owner == world.boss && world.bossTimer <= 0L) {
                    removeSelf();
                }
                if (team == 0) {
                    now = world.team0Clock;
                } else {
                    now = world.team1Clock;
                }
                // For shots, direction holds the projectile type.
                switch (direction) {
                    case 8:
                        {
                            // Type 8 re-aims at a point above the player while the boss is on
                            // action frame 15, or on frame 1 for boss type 6; otherwise it keeps
                            // its last aim. A zero distance is replaced by 1 so the division stays
                            // valid.
                            if (world.boss.animState[2] == 15) {
                                playAction(1, frameSet, true, true);
                                int distance;
                                if ((distance = fixedDistance(posX, posY, world.player.posX, world.player.posY + 10240)) == 0) {
                                    distance = 1;
                                }
                                int dirX = FixedMath.div(FixedMath.sub(world.player.posX, posX), distance);
                                int dirY = FixedMath.div(FixedMath.sub(world.player.posY + 30720, posY), distance);
                                int speed = FixedMath.mul(50, FixedMath.toFixed(200));
                                targetX = FixedMath.mul(speed, dirX);
                                targetY = FixedMath.mul(speed, dirY);
                            } else {
                                if (world.boss.monsterType == 6 && world.boss.animState[2] == 1) {
                                    int distance;
                                    if ((distance = fixedDistance(posX, posY, world.player.posX, world.player.posY + 10240)) == 0) {
                                        distance = 1;
                                    }
                                    int dirX = FixedMath.div(FixedMath.sub(world.player.posX, posX), distance);
                                    int dirY = FixedMath.div(FixedMath.sub(world.player.posY + 30720, posY), distance);
                                    int speed = FixedMath.mul(50, FixedMath.toFixed(200));
                                    targetX = FixedMath.mul(speed, dirX);
                                    targetY = FixedMath.mul(speed, dirY);
                                }
                            }
                            moveStep(targetX, targetY);
                            break;
                        }
                    case 21:
                        // Souls (type 21) start with life 500 and lifeStep -1, so for about 15
                        // ticks they drift with their spread and drag, then chase the point 30 px
                        // above the player. Coming within 29500 of it sets life 10 and destroys
                        // the soul at once, which spawns effect 6.
                        if (life < 485L) {
                            if (RenderUtil.abs(posX - world.player.posX) < 29500 && RenderUtil.abs(posY - world.player.posY - 30720) < 29500) {
                                life = 10L;
                                destroy();
                                return;
                            }
                            int distance;
                            if ((distance = fixedDistance(posX, posY, world.player.posX, world.player.posY + 30720)) == 0) {
                                distance = 1;
                            }
                            int dirX = FixedMath.div(FixedMath.sub(world.player.posX, posX), distance);
                            int dirY = FixedMath.div(FixedMath.sub(world.player.posY + 30720, posY), distance);
                            // hp grows by 35 every tick here, so the chase speeds up the longer
                            // the soul flies.
                            int speed = FixedMath.mul(120, FixedMath.toFixed(hp += 35));
                            targetX = FixedMath.mul(speed, dirX);
                            targetY = FixedMath.mul(speed, dirY);
                        } else {
                            targetX += accelX;
                            targetY += accelY;
                        }
                        moveStep(targetX, targetY);
                        break;
                    case 22:
                        // Followers (type 22) sit on their owner and end once the owner's life is
                        // 10 or less, as a soul sets it on arrival.
                        if (owner.life <= 10L) {
                            life = 0L;
                            destroy();
                            return;
                        }
                        posX = owner.posX;
                        posY = owner.posY;
                        break;
                    case 28:
                        {
                            // Type 28 falls until within half a tile of its column's ground line,
                            // then snaps half a tile above it and is removed; destroy then spawns
                            // type 27 there.
                            int groundY = groundRows[(posX >> 10) / world.map.tileWidth] * world.map.tileHeight << 10;
                            if (posY - (world.map.tileHeight << 9) <= groundY) {
                                posY = (groundRows[(posX >> 10) / world.map.tileWidth] * world.map.tileHeight << 10) + (world.map.tileHeight << 9);
                                removeSelf();
                            }
                            moveStep(targetX, targetY);
                            break;
                        }
                    default:
                        moveStep(velX, velY);
                        break;
                }
                // A shot ends when its life runs out or it collided; while alive it also ends on
                // landing if removeOnGround is set, or when its animation finishes if
                // removeOnAnimEnd is set.
                life += lifeStep;
                if (life > 0L && !collided) {
                    if (grounded && removeOnGround) {
                        removeSelf();
                        return;
                    }
                    if (frameDone && removeOnAnimEnd) {
                        removeSelf();
                        return;
                    }
                    return;
                }
                removeSelf();
                return;
            }
            if (kind == 8) {
                // In loadType 1 a drop moves twice: a zero step as team 0 with gravity off tests
                // it against world.enemies, then the real step as team 1 tests it against
                // world.actors, so units of both teams can collect it.
                if (Game.loadType == 1) {
                    drawable = false;
                    int savedVelX = velX;
                    int savedVelY = velY;
                    team = 0;
                    moveStep(0, 0);
                    drawable = true;
                    team = 1;
                    moveStep(savedVelX, savedVelY);
                } else {
                    moveStep(velX, velY);
                }
                // A life of 30 marks a landed drop, so the landing action and effect play only
                // once; the drop then stops sliding.
                if (grounded && life != 30L) {
                    switch (typeId) {
                        case 0:
                            {
                                playAction(2, frameSet, true, true);
                                spawnEffect(world, (byte) 10, posX, posY, 0, 0, 0, 0, 0, true);
                                break;
                            }
                        case 1:
                            {
                                playAction(4, frameSet, true, true);
                                spawnEffect(world, (byte) 10, posX, posY, 0, 0, 0, 0, 0, true);
                                break;
                            }
                        case 4:
                            {
                                if (GameItem.itemTemplates[frameIndex].category == 0) {
                                    playAction(2, 5, true, false);
                                } else if (GameItem.itemTemplates[frameIndex].category == 1) {
                                    playAction(4, 5, true, false);
                                }
                                spawnEffect(world, (byte) 10, posX, posY, 0, 0, 0, 0, 0, true);
                                break;
                            }
                        default:
                            break;
                    }
                    life = 30L;
                    velX = 0;
                    return;
                }
                return;
            }
            if (kind == 10) {
                // Flags force the cell lookup each tick, do not move in loadType 1, and stop
                // sliding once grounded.
                redraw = true;
                if (Game.loadType == 1) {
                    return;
                }
                moveStep(velX, velY);
                if (grounded) {
                    velX = 0;
                    return;
                }
                return;
            }
            if (kind == 7) {
                moveStep(velX, velY);
                // tutorialHint only advances while a save or use prompt is up.
                if (!saveFlag && !useFlag) {
                    return;
                }
                world.tutorialHint.advanceFrame();
                return;
            }
            if (kind == 6) {
                // Shards disappear once they land or stop moving.
                moveStep(velX, velY);
                if (!grounded && (velX != 0 || velY != 0)) {
                    return;
                }
                removeSelf();
                return;
            }
            if (kind == 2) {
                // Particles fade toward their end colour, age by lifeStep and move at half their
                // speed.
                colorR += dR;
                colorG += dG;
                colorB += dB;
                life += lifeStep;
                if (life <= 0L) {
                    life = 0L;
                    removeSelf();
                }
                moveStep(velX / 2, velY / 2);
                return;
            }
            if (kind == 4) {
                // Sprite effects move by their velocity with no tiles or collisions.
                posX += velX;
                posY += velY;
                // Dust (effectType 2) loses three quarters of its horizontal speed every tick.
                if (effectType == 2) {
                    velX /= 4;
                }
                if (animateFrames) {
                    advanceAnimation();
                }
                if (fixedSprite && frameDone && removeOnAnimEnd) {
                    removeSelf();
                    return;
                }
                return;
            }
            if (kind == 13) {
                // Kind 13 effects age by lifeStep and cycle targetX/targetY for styles 0 and 2.
                // With lifeStep -50 from 500, style 0 goes from 11 to 31 at life 450, 31 to 21 at
                // 400, 21 to 11 at 350, and then stays at 11.
                life += lifeStep;
                switch (direction) {
                    case 0:
                        if (targetX == 11 && life > 400L) {
                            targetX = 31;
                            targetY = 23;
                            break;
                        }
                        if (targetX == 31) {
                            targetX = 21;
                            targetY = 23;
                            break;
                        }
                        if (targetX == 21) {
                            targetX = 11;
                            targetY = 15;
                        }
                        break;
                    // Style 1 returns here, before moveStep and the life checks below, alternating
                    // targetX between 51 and 41.
                    case 1:
                        if (targetX == 51 && life == 490L) {
                            targetX = 41;
                            return;
                        }
                        if (targetX == 51 && life == 485L) {
                            targetX = 41;
                            return;
                        }
                        if (targetX == 41) {
                            targetX = 51;
                        }
                        return;
                    case 2:
                        if (targetX == 31 && life > 400L) {
                            targetX = 51;
                            targetY = 30;
                            break;
                        }
                        if (targetX == 51) {
                            targetX = 41;
                            break;
                        }
                        if (targetX == 41) {
                            targetX = 31;
                            targetY = 23;
                        }
                        break;
                    default:
                        break;
                }
                moveStep(velX, velY);
                // With lifeStep -50 from 500, velY is cleared each tick from life 250 on and the
                // effect is removed at life 150, its seventh tick.
                if (life <= 150L) {
                    removeSelf();
                    return;
                }
                if (life < 300L) {
                    velY = 0;
                    return;
                }
                return;
            }
            if (kind == 11) {
                // A falling mount stops on landing, turns its gravity off and places a fresh
                // marker 6000 to the right and height + 4000 above its position; typeId 1 marks a
                // landed, free mount.
                if (drawable) {
                    moveStep(velX, velY);
                    if (grounded) {
                        drawable = false;
                        velY = 0;
                        velX = 0;
                        if (mountMarker != null) {
                            mountMarker.removeSelf();
                        }
                        GameObject anchor;
                        (anchor = new GameObject()).posX = posX + 6000;
                        anchor.posY = posY + height + 4000;
                        (mountMarker = new MapObject(anchor, (byte) 3, (short) -1)).linked = null;
                        typeId = 1;
                        return;
                    }
                    return;
                }
                // A landed mount still takes zero steps so units keep colliding with it.
                moveStep(0, 0);
                return;
            }
            // Other kinds that reach this point take a zero step, so gravity, tiles and collisions
            // still apply through moveStep.
            if (kind != 9) {
                moveStep(0, 0);
                return;
            }
            // Weather drops with effectType 0 or 1 are tested against tiles directly. Any other
            // value goes through moveStep and is removed once it lands or stops falling.
            if (effectType != 0 && effectType != 1) {
                moveStep(velX, velY);
                if (!grounded && velY != 0) {
                    return;
                }
                removeSelf();
                return;
            }
            posX += velX;
            posY += velY;
            // Weather drops use their own tile lookup instead of moveStep. They are removed once
            // they leave the map columns, reach row 0 or less, stop moving vertically, or pass
            // left of cameraLeft.
            int column = posX / fixedTileWidth;
            int row = posY / fixedTileHeight;
            // Column and row come straight from the fixed-point position.
            if (column < 0 || posX <= 0 || column >= world.mapColumns - 1 || row <= 0 || velY == 0 || posX < world.cameraLeft) {
                removeSelf();
                return;
            }
            short tile;
            // Drops pass through empty cells, rows past the map and non-solid tiles.
            if (row >= world.mapRows || (tile = tileMap[column][row]) <= 0 || !solidTiles[tile]) {
                return;
            }
            byte slope = tileSlopes[tile];
            int offsetInTile = posX - column * fixedTileWidth >> 10;
            // A drop below the ground line of the slope shape in this cell is snapped onto that
            // line; one above it keeps falling. Rain (effectType 0) stops on any solid tile, but
            // snow only stops where the cell's row is the column's top row in groundRows.
            if (posY - row * fixedTileHeight >= lineTable[slope][offsetInTile]) {
                return;
            }
            if (groundRows[column] == row || effectType == 0) {
                posY = lineTable[slope][offsetInTile] + row * fixedTileHeight;
                removeSelf();
            }
            return;
        } catch (Exception e) {
            System.out.println("Error in MO/tick : ");
            e.printStackTrace();
            System.out.println("mo_type=" + kind);
            System.out.println("frame=" + typeId);
            System.out.println("type=" + direction);
            removeSelf();
            return;
        }
    }

    /**
     * Box test on the bounds from updateBounds, with strict comparisons so touching edges do not
     * count. Trigger objects of typeId 0 and 4 use the other object's test, and a box of zero
     * width never overlaps.
     */
    public boolean overlaps(MapObject other) {
        if (kind == 7 && (typeId == 0 || typeId == 4)) {
            return other.overlaps(this);
        }
        if (other.right != other.left && right != left) {
            if (other.right > left && other.left < right && other.bottom > top && other.top < bottom) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Moves the object by (moveX, moveY) in fixed point for one tick. In gameType 0 it adds
     * gravity and slow motion and replays the move in sub-steps against tiles; in gameType 1 it
     * clamps to the view. It then tests collisions against the opposing list, updates onScreen,
     * animates and refreshes the platform cell.
     */
    public final void moveStep(int moveX, int moveY) {
        // An object more than one body height below y 0 is out of play: the player with lives left
        // starts the falling sequence once, others are removed. Shots and kind 12 units are
        // exempt.
        if (posY + (height << 1) < 0 && kind != 12 && kind != 3) {
            if (this == world.player && world.player.lives != 0) {
                if (!world.falling) {
                    world.falling = true;
                    world.fallTime = now;
                    return;
                }
            } else {
                removeSelf();
            }
            return;
        }
        // With waiting set, the sound in soundId plays once when the current animation finishes.
        // soundId is then set to -1 so it does not play again.
        if (waiting && frameDone) {
            if (!loop) {
                waiting = false;
            }
            if (soundId >= 0) {
                world.playSound(soundId);
                soundId = -1;
            }
        }
        switch (world.gameType) {
            case 0:
                // Objects outside the slow-motion team also get longer animation frames.
                if (world.slowMotionTarget != -1 && team != world.slowMotionTarget) {
                    extraFrameTicks = 3;
                }
                if (drawable) {
                    int fall = gravity;
                    // Gravity is subtracted from the vertical step; kind 13 gets it twice and no
                    // limit, others are capped at 20 px per tick downward.
                    moveY -= fall;
                    if (kind == 13) {
                        moveY -= fall;
                        break;
                    }
                    if (moveY < -20480) {
                        moveY = -20480;
                    }
                }
                break;
            default:
                break;
        }
        GameObject targets;
        // Team 1 collides with world.actors and team 0 with world.enemies.
        if (team == 1) {
            targets = world.actors;
        } else {
            targets = world.enemies;
        }
        if (team == 1 && kind == 12 && ((Config) this).monsterType == 17) {
            targets = world.actors;
        }
        switch (world.gameType) {
            case 0:
                {
                    int stepY = moveY;
                    int stepX = moveX;
                    // Objects outside slowMotionTarget move at one third speed. A fall is slowed only for
                    // objects that are not drawable; rising and positive steps are always slowed.
                    if (world.slowMotionTarget != -1 && team != world.slowMotionTarget) {
                        stepX /= 3;
                        if (stepY < 0 || !drawable) {
                            stepY /= 3;
                        }
                    }
                    // The velocity fields keep the step actually used this tick.
                    prevX = posX;
                    prevY = posY;
                    velX = stepX;
                    velY = stepY;
                    posX += velX;
                    posY += velY;
                    // Shots in slow motion keep their full base velocity for the next tick, since
                    // velX/velY were just overwritten with the slowed step.
                    if (kind == 3 && world.slowMotionTarget != -1) {
                        velX = targetX;
                        velY = targetY;
                    }
                    // The tile pass restarts from prev and rebuilds pos from the distance moved,
                    // replacing the raw position set above.
                    if (!fixedPosition && !dead) {
                        int startX = prevX;
                        int startY = prevY;
                        int newX = posX;
                        int deltaX = velX;
                        int deltaY = velY;
                        int minX = 0;
                        int maxX = mapRight;
                        // Only the player's own team is clamped to the scroll window. Other
                        // objects may move anywhere inside 0..mapRight.
                        if (team == 0 && kind == 1) {
                            minX = playerMinX;
                            maxX = playerMaxX;
                            if (world.bossFight && !GameState.levelCode.equals("5_53") && world.boss.monsterType == 9) {
                                maxX = playerMaxX - 133120;
                            }
                        }
                        int overLeft;
                        // A target left of minX is pulled back and the step shortened by the
                        // overshoot; past maxX only the step is shortened.
                        if ((overLeft = newX - minX) < 0) {
                            newX -= overLeft;
                            deltaX -= overLeft;
                        }
                        int overRight;
                        if ((overRight = maxX - (newX + 1)) < 0) {
                            deltaX += overRight;
                        }
                        // Rising clears grounded; a grounded object pushes down twice as far, so
                        // it follows falling slopes instead of leaving them.
                        if (deltaY > 0) {
                            grounded = false;
                        } else if (grounded) {
                            deltaY <<= 1;
                        }
                        int x = startX;
                        int y = startY;
                        int maxY = mapTop;
                        // move in small sub-steps so thin tiles are not skipped
                        int stepSize = fixedTileWidth >> 3;
                        // Example with 24 px tiles: stepSize is 3072 (3 px); a step of 10240
                        // across and -4096 down takes max(4, 2) = 4 sub-steps of 2560 and -1024.
                        int stepsX = absValue(deltaX) / stepSize + 1;
                        int stepsY = absValue(deltaY) / stepSize + 1;
                        int steps = stepsX;
                        if (stepsY > steps) {
                            steps = stepsY;
                        }
                        int dx = deltaX / steps;
                        int dy = deltaY / steps;
                        // Before stepping, a wall in the target column at the starting row cancels
                        // the horizontal part; a negative row counts as blocked.
                        if (dx != 0) {
                            int column = (x + dx) / fixedTileWidth;
                            int row;
                            short tile;
                            if ((row = y / fixedTileHeight) < 0 || y < maxY && (tile = tileMap[column][row]) != -1 && blockingTiles[tile]) {
                                dx = 0;
                                collided = true;
                            }
                        }
                        int groundY = 0;
                        int stop = 0;
                        int landed = 0;
                        int slide = 1;
                        // Slide 0, used by shot type 3, stops the whole move at the first contact;
                        // other objects keep their remaining sub-steps along the ground.
                        if (kind == 3 && direction == 3) {
                            slide = 0;
                        }
                        // Falling or level: each sub-step tests solid ground lines, walls and the
                        // column's ground row.
                        if (deltaY <= 0) {
                            for (int step = 0; step < steps && stop == 0; step++) {
                                x += dx;
                                // Once landed, only the horizontal part continues.
                                if (landed == 0) {
                                    y += dy;
                                }
                                int column = x / fixedTileWidth;
                                int row = y / fixedTileHeight;
                                int cellX = column * fixedTileWidth;
                                int cellY = row * fixedTileHeight;
                                int offsetInCell = x - cellX >> 10;
                                int heightInCell = y - cellY;
                                if (y < maxY && y >= 0) {
                                    short tile = tileMap[column][row];
                                    byte ground = groundRows[column];
                                    if (tile != -1) {
                                        if (solidTiles[tile]) {
                                            byte slope;
                                            if ((slope = tileSlopes[tile]) != -1) {
                                                groundY = lineTable[slope][offsetInCell];
                                                // Flagged cells on the active layer use the other
                                                // shape of the pair: s + 3 for shapes up to 3, s - 3
                                                // above.
                                                if (slope != 0 && world.map.hasTileFlag(TileMap.activeLayer, column, row)) {
                                                    int shift = 3;
                                                    if (slope > 3) {
                                                        shift = -3;
                                                    }
                                                    groundY = lineTable[slope + shift][offsetInCell];
                                                }
                                            }
                                            // Landing: inside a solid cell at or below its ground
                                            // line, y snaps onto the line.
                                            if (heightInCell <= groundY && deltaY <= 0) {
                                                landed = 1;
                                                if (dx == 0) {
                                                    stop = 1;
                                                }
                                                y = groundY + cellY;
                                                grounded = true;
                                                blocked = false;
                                                flagO = false;
                                                if (slide == 0) {
                                                    stop = 1;
                                                }
                                            }
                                        } else {
                                            grounded = false;
                                        }
                                        // A wall undoes the sub-step and drops the horizontal
                                        // part; steps is reduced, shortening the loop.
                                        if (blockingTiles[tile]) {
                                            x -= dx;
                                            y -= dy;
                                            dx = 0;
                                            collided = true;
                                            if (slide == 0) {
                                                stop = 1;
                                            } else {
                                                dx = 0;
                                                steps--;
                                            }
                                        } else if (y < ground * fixedTileHeight) {
                                            // An object may not go below its column's ground row:
                                            // the vertical part of the sub-step is undone and it
                                            // counts as landed.
                                            y -= dy;
                                            landed = 1;
                                            dx = 0;
                                            collided = true;
                                            if (slide == 0) {
                                                stop = 1;
                                            } else {
                                                dx = 0;
                                                steps--;
                                            }
                                        }
                                    } else {
                                        grounded = false;
                                    }
                                }
                            }
                        } else {
                            // Rising: only walls are tested.
                            for (int step = 0; step < steps && stop == 0; step++) {
                                x += dx;
                                y += dy;
                                int column = x / fixedTileWidth;
                                int row = y / fixedTileHeight;
                                short tile;
                                if (y < maxY && (tile = tileMap[column][row]) != -1 && blockingTiles[tile]) {
                                    x -= dx;
                                    y -= dy;
                                    dx = 0;
                                    collided = true;
                                    if (slide == 0) {
                                        stop = 1;
                                    } else {
                                        dx = 0;
                                        steps--;
                                    }
                                }
                            }
                        }
                        // pos is rebuilt from prev plus the distance the sub-steps covered.
                        int movedX = x - startX;
                        int movedY = y - startY;
                        posX = prevX + movedX;
                        posY = prevY + movedY;
                    }
                    // Only active, on-screen objects test collisions.
                    if (active && onScreen) {
                        checkCollisions(targets);
                    }
                    break;
                }
            case 1:
                {
                    // gameType 1 uses view-relative bounds: objects may drift up to 100 px outside
                    // the view, while units of the player's team stay inside the camera window and
                    // above boundBottom - 30.
                    int stepY = moveY;
                    int stepX = moveX;
                    prevX = posX;
                    prevY = posY;
                    posX += stepX;
                    posY += stepY;
                    int minX = -102400;
                    int maxX = world.map.viewWidth + 100 << 10;
                    int minY = -102400;
                    int maxY = world.map.viewHeight + 100 << 10;
                    if (team == 0 && kind == 1) {
                        minX = world.map.cameraX + 70 << 10;
                        maxX = world.map.cameraX + world.map.viewWidth << 10;
                        minY = 20480;
                        maxY = world.map.boundBottom - 30 << 10;
                    }
                    int x = posX;
                    int y = posY;
                    int overLeft;
                    if ((overLeft = x - minX) < 0) {
                        x -= overLeft;
                        stepX -= overLeft;
                    }
                    int overRight;
                    if ((overRight = maxX - x) < 0) {
                        stepX += overRight;
                    }
                    int overTop;
                    if ((overTop = y - minY) < 0) {
                        y -= overTop;
                        stepY -= overTop;
                    }
                    int overBottom;
                    if ((overBottom = maxY - y) < 0) {
                        stepY += overBottom;
                    }
                    posX = prevX + stepX;
                    posY = prevY + stepY;
                    // Collisions are tested within 30 px of the visible range.
                    if (active && posX > world.map.cameraX - 30 << 10 && posX < world.map.cameraX + world.map.viewWidth + 30 << 10) {
                        checkCollisions(targets);
                    }
                    break;
                }
            default:
                break;
        }
        // onScreen uses a 20 px horizontal margin on each side and none vertically.
        if (posX + halfWidth >> 10 > world.map.cameraX - 20 && posX - halfWidth >> 10 < world.map.cameraX + world.map.viewWidth + 20
                && posY + height >> 10 > world.map.cameraY && posY >> 10 < world.map.cameraY + world.map.viewHeight) {
            onScreen = true;
        } else {
            onScreen = false;
        }
        // redraw is set here, so the cell lookup below runs on every move of an initialized
        // object.
        redraw = true;
        if (animateFrames) {
            advanceAnimation();
        }
        if (initialized) {
            if (cell == null) {
                redraw = true;
            }
            if (redraw) {
                redraw = false;
                cell = world.platformAt(posX, posY);
            }
        }
    }

    /**
     * Draws the object with the given origin offset. World y grows upward, so the screen y is
     * screenHeight - pixelY. Kind 5 objects more than 100 px outside the screen width are skipped;
     * other kinds are drawn wherever they are.
     */
    public final void paint(Graphics graphics, int originX, int originY) {
        int pixelHeight = height >> 10;
        int pixelWidth = width >> 10;
        int pixelX = posX >> 10;
        int pixelY = posY >> 10;
        int screenX;
        if ((screenX = originX + pixelX) <= 0 + world.screenWidth + 100 && screenX + 100 >= 0 || kind != 5) {
            if (kind == 2) {
                // Channels are 8.8 fixed point, and masking the high byte takes the integer part:
                // colorR 65280 (255.0) gives a red of 0xff.
                graphics.setColor(0xff000000 | (colorR & 0xff00) << 8 | colorG & 0xff00 | colorB >> 8 & 0xff);
                graphics.fillRect(screenX, originY + GameCanvas.screenHeight - pixelY - pixelHeight, pixelWidth, pixelHeight);
                return;
            }
            if (kind == 13) {
                // Style 1 draws an extra animation near the top right corner first.
                switch (direction) {
                    case 1:
                        {
                            int frameId = overrideAnim != -1 ? overrideAnim : animState[0];
                            drawFrame(sprite, graphics, GameCanvas.screenWidth - 60, 50, frameId, animState[1], animState[2], false, false);
                            break;
                        }
                    default:
                        break;
                }
                switch (direction) {
                    case 0:
                        Sprite.drawText(graphics, GameState.numberFont.sprite, targetX, "" + hp, screenX,
                                originY + GameCanvas.screenHeight - pixelY, 1, targetY);
                        return;
                    case 1:
                        {
                            // The value is right-aligned with targetY as the character width:
                            // three digits with targetY 8 start at screenWidth - 76.
                            String text = "" + hp;
                            Sprite.drawText(graphics, GameState.numberFont.sprite, targetX, "" + hp,
                                    GameCanvas.screenWidth - 60 + 8 - text.length() * targetY, 50, 1, targetY);
                            return;
                        }
                    case 2:
                        Sprite.drawText(graphics, GameState.numberFont.sprite, targetX, "" + hp, screenX,
                                originY + GameCanvas.screenHeight - pixelY, 1, targetY);
                        return;
                    case 3:
                    case 4:
                        {
                            int frameId = overrideAnim != -1 ? overrideAnim : animState[0];
                            drawFrame(sprite, graphics, screenX, originY + GameCanvas.screenHeight - pixelY, frameId, animState[1], animState[2], false, false);
                            return;
                        }
                    case 5:
                        drawFrame(GameState.iconSet.sprite, graphics, screenX, originY + GameCanvas.screenHeight - pixelY, 157, -1, 0, false, false);
                        Sprite.drawText(graphics, GameState.iconSet.sprite, targetX, "" + hp, screenX,
                                originY + GameCanvas.screenHeight - pixelY - 12, 1, targetY);
                        return;
                    case 6:
                        drawFrame(GameState.iconSet.sprite, graphics, screenX, originY + GameCanvas.screenHeight - pixelY, 158, -1, 0, false, false);
                        Sprite.drawText(graphics, GameState.iconSet.sprite, targetX, "" + hp, screenX,
                                originY + GameCanvas.screenHeight - pixelY - 12, 1, targetY);
                        return;
                    case 8:
                        graphics.setFont(RenderUtil.boldFont);
                        RenderUtil.drawOutlinedString(graphics, textTop, screenX, originY + GameCanvas.screenHeight - pixelY, 33, textColor, textBgColor);
                        return;
                    case 9:
                        graphics.setFont(RenderUtil.boldFont);
                        RenderUtil.drawOutlinedString(graphics, popupText, screenX, originY + GameCanvas.screenHeight - pixelY, 33, textColor, textBgColor);
                        return;
                    case 10:
                        graphics.setFont(RenderUtil.boldFont);
                        RenderUtil.drawOutlinedString(graphics, textBottom, screenX, originY + GameCanvas.screenHeight - pixelY, 33, textColor, textBgColor);
                        break;
                    default:
                        break;
                }
                return;
            }
            int drawY = originY + GameCanvas.screenHeight - pixelY - pixelHeight;
            byte sheetIndex;
            // Frame-list objects draw sheet frames[frameIndex]; fixed-position objects and those
            // without frames draw sheet variant.
            if (!fixedPosition && frames != null) {
                sheetIndex = frames[frameIndex];
            } else {
                sheetIndex = variant;
            }
            drawExtra(graphics, screenX, originY + GameCanvas.screenHeight - pixelY);
            // statusEffect 2 toggles flipped on every paint, so the unit is drawn every other
            // frame and blinks.
            if (kind == 1 && ((Config) this).statusEffect != 0) {
                Config unit = (Config) this;
                if (unit.statusEffect == 2) {
                    flipped = !flipped;
                }
            }
            if (!flipped) {
                if (!fixedSprite) {
                    // A bad sheet index falls back to sheet 0.
                    try {
                        spriteSheets[sheetIndex].draw(graphics, screenX, drawY + yOffset);
                    } catch (Exception e) {
                        spriteSheets[0].draw(graphics, screenX, drawY + yOffset);
                    }
                } else {
                    Animation animation;
                    Graphics target;
                    int x;
                    int y;
                    int frameId;
                    int actionId;
                    int actionFrame;
                    boolean mirror;
                    // Kind 0 objects with direction 1 show frame id frameIndex directly, with no
                    // action offsets.
                    if (kind == 0 && direction == 1) {
                        animation = sprite;
                        target = graphics;
                        x = screenX;
                        y = drawY + pixelHeight + yOffset;
                        frameId = frameIndex;
                        actionId = -1;
                        actionFrame = 0;
                        mirror = false;
                    } else {
                        animation = sprite;
                        target = graphics;
                        x = screenX;
                        y = drawY + pixelHeight + yOffset;
                        frameId = overrideAnim != -1 ? overrideAnim : animState[0];
                        actionId = animState[1];
                        actionFrame = animState[2];
                        // Facing 2 draws mirrored.
                        if (frameSet == 2) {
                            mirror = true;
                        } else {
                            mirror = false;
                        }
                    }
                    drawFrame(animation, target, x, y, frameId, actionId, actionFrame, mirror, false);
                }
            }
            // Prompt flags are cleared after drawing, so collisions must set them again next tick.
            if (saveFlag || useFlag || shopPrompt || merchantPrompt) {
                if (shopPrompt || merchantPrompt) {
                    // The panel goes on the side of the object nearer the screen centre.
                    if (screenX < GameCanvas.screenWidth >> 1) {
                        TouchRegion.panel.drawAt(graphics, screenX + 20, drawY, false, false, false);
                    } else {
                        TouchRegion.panel.drawAt(graphics, screenX - 20, drawY, false, false, false);
                    }
                    // touchBox receives the panel's area for touch input.
                    GameCanvas.touchBox[0] = menuX = screenX - 70;
                    GameCanvas.touchBox[1] = menuY = drawY - 100;
                }
                saveFlag = false;
                useFlag = false;
                shopPrompt = false;
                merchantPrompt = false;
            }
            // A locked player draws the object effect over itself.
            if (this == world.player && world.player.locked) {
                world.objectEffect.drawAt(graphics, screenX, originY + GameCanvas.screenHeight - pixelY, false, false, false);
            }
            return;
        }
    }

    public void drawExtra(Graphics graphics, int x, int y) {}

    public void paintOverlay(Graphics graphics, int x, int y) {}

    /**
     * Frame-list animation: picks the list from ground state and facing (lists 0 to 3 for walking,
     * 4 and 5 for landing), restarts on a list change, and advances one frame once more than
     * frameDelay ms of the object's clock have passed.
     */
    public final void advanceAnimation() {
        byte[] previousFrames = frames;
        if (grounded) {
            repeatFrames = true;
            // First grounded tick after the air: dust behind the object if landingDust is set, and
            // the landing list 4 or 5 when standing still.
            if (wasAirborne && landingDust) {
                spawnDust(world, (byte) 2, posX - velX, posY, -velX / 2, 2048, 1, 1, 255);
            }
            if (wasAirborne && frameSets[4] != null && velX == 0) {
                wasAirborne = false;
                if (frameSet == 2) {
                    frames = frameSets[4];
                } else {
                    frames = frameSets[5];
                }
            } else {
                wasAirborne = false;
                if (frameSet == 2) {
                    if (facingRight) {
                        frames = frameSets[0];
                    } else {
                        frames = frameSets[2];
                    }
                } else if (facingRight) {
                    frames = frameSets[1];
                } else {
                    frames = frameSets[3];
                }
            }
        } else {
            // In the air the list is kept and its last frame is held.
            repeatFrames = false;
            wasAirborne = true;
        }
        if (frames != previousFrames) {
            frameIndex = 0;
            lastFrameTime = now;
            return;
        }
        // A call advances at most one frame, however much time has passed.
        if (now - lastFrameTime > frameDelay) {
            lastFrameTime = now;
            frameIndex++;
            // At the end of the list the object loops or holds; shots always loop, and sprite
            // effects (kind 4) are removed.
            if (frameIndex == frames.length) {
                if (kind == 3) {
                    repeatFrames = true;
                }
                if (repeatFrames) {
                    frameIndex = 0;
                    if (wasAirborne) {
                        wasAirborne = false;
                    }
                } else {
                    frameIndex--;
                }
                if (kind == 4) {
                    removeSelf();
                }
                Config unit;
                // Boss type 17 (kind 5) changes spawn phase at each list end: 3 goes to 5 with set
                // 17 or 18, 4 goes to 2 with set 19 or 20, chosen by facing.
                if (kind == 5 && (unit = (Config) this).monsterType == 17) {
                    int facing = frameSet == 2 ? 1 : 0;
                    switch (unit.spawnPhase) {
                        case 3:
                            unit.spawnPhase = 5;
                            setAnimSet(facing != 0 ? (byte) 17 : (byte) 18);
                            break;
                        case 4:
                            unit.spawnPhase = 2;
                            setAnimSet(facing != 0 ? (byte) 19 : (byte) 20);
                            break;
                        default:
                            break;
                    }
                }
                // Shot types 3, 5 and 6 end with their animation.
                if (kind == 3 && (direction == 3 || direction == 5 || direction == 6)) {
                    removeSelf();
                    return;
                }
            } else {
                MapObject dust;
                // Kind 7 objects of typeId 2 puff slow dust on their last frame.
                if (frameIndex == frames.length - 1 && kind == 7 && typeId == 2
                        && (dust = spawnDust(world, (byte) 2, posX + halfWidth - 2048, posY + height + 2048, 0, 2048, 5, 5, 255)) != null) {
                    dust.frameDelay = 250L;
                }
            }
        }
    }

    /**
     * Spawns a kind 2 colour particle at the fixed-point position, with a random pixel speed and a
     * colour fade. It is refused at 20 live particles and near the map edge. Example: start 255
     * and end 30 with fadeStep 30 gives a step of (30 - 255) * 256 / 8 = -7200 per tick, reaching
     * the end colour after 8 ticks.
     */
    public static final void spawnParticle(Game game, int x, int y, int spreadX, int spreadY, int startR, int startG, int startB,
            int endR, int endG, int endB, int fadeStep) {
        int tileX = x >> 10;
        int tileY = y >> 10;
        if (activeEffects != 20) {
            if (tileX <= 0 || tileY <= 0 || tileX + 2 >= game.mapWidth || tileY + 2 >= game.mapHeight) {
                return;
            }
            activeEffects++;
            MapObject particle;
            (particle = new MapObject()).initBody((byte) 2, tileX, tileY, 2, 2, false);
            particle.colorR = startR << 8;
            particle.colorG = startG << 8;
            particle.colorB = startB << 8;
            particle.dR = (endR - startR << 8) / (255 / fadeStep);
            particle.dG = (endG - startG << 8) / (255 / fadeStep);
            particle.dB = (endB - startB << 8) / (255 / fadeStep);
            particle.lifeStep = -fadeStep;
            particle.velX = nextRandom(spreadX) << 10;
            particle.velY = nextRandom(spreadY) << 10;
            // Vertical speed is made positive, so particles start upward.
            particle.velY = absValue(particle.velY);
            particle.updater = game.frontEffects;
            particle.updater.insertChild(particle, null);
            particle.kind = 2;
            // Particles skip collisions and tiles.
            particle.active = false;
            particle.fixedPosition = true;
        }
    }

    /**
     * Removal is deferred through world.pendingRemoval, so objects can remove themselves in the middle
     * of a list walk. hp is zeroed so a removed projectile deals no more damage this tick.
     */
    public final void removeSelf() {
        world.pendingRemoval.insertChild(this, null);
        hp = 0;
    }

    /**
     * Unlinks this object from its list and runs its kind's end effects: unit deaths notify groups
     * and spawners and release souls, shots burst into follow-ups, spawn counters drop, linked
     * triggers run, weather respawns and boss drops are rolled. Souls and followers call it
     * straight from tickLogic.
     */
    public final void destroy() {
        if (updater != null) {
            updater.removeChild(updater.findChild(this));
        }
        updater = null;
        removal: switch (kind) {
            case 1:
            case 5:
                {
                    Config unit;
                    // A unit with a partner releases it and clears both links.
                    if ((unit = (Config) this).partner != null) {
                        unit.partner.released = true;
                        unit.partner.partner = null;
                        unit.partner = null;
                    }
                    if (unit.controlType == 2) {
                        // Spawned units (controlType 2) of monster type 12 lower the boss fight's
                        // monster count.
                        if (unit.monsterType == 12 && world.bossFight) {
                            world.monsterCount--;
                        }
                        // Group and spawner counters are decremented and notified, so they
                        // can respawn or finish. The last death position is stored for their use.
                        if (unit.group != null) {
                            unit.group.duration = posX + halfWidth;
                            unit.group.baseDuration = posY + height / 2;
                            unit.group.delay--;
                            unit.group.run();
                        } else if (unit.spawner != null) {
                            unit.spawner.duration = posX + halfWidth;
                            unit.spawner.baseDuration = posY + height / 2;
                        }
                        if (unit.spawner != null) {
                            unit.spawner.delay--;
                            unit.spawner.run();
                        }
                        // Two or three souls (shot type 21) fly from the body; aim 1 is used when
                        // the unit is left of the player.
                        int soulCount = RenderUtil.randomInRange(2, 3);
                        for (int soul = 0; soul < soulCount; soul++) {
                            spawnProjectile(this, world, (byte) 21, (posX >> 10) + RenderUtil.randomInt(20), (posY >> 10) + 30 + RenderUtil.randomInt(20),
                                    posX < world.player.posX ? 1 : 0);
                        }
                        spawnEffect(world, (byte) 7, posX, posY, 0, 0, 0, 0, 0, true);
                        return;
                    }
                    // The player's death opens the death menu.
                    if (unit.controlType == 0 && unit == world.player) {
                        world.showDeathMenu();
                    }
                    break;
                }
            case 2:
                activeEffects--;
                return;
            case 3:
                switch (direction) {
                    case 0:
                    case 3:
                    case 4:
                    case 7:
                    case 8:
                    case 14:
                        break removal;
                    case 1:
                        {
                            // Shot type 1 bursts into five type 12 shots; burstToggle alternates
                            // between two patterns, the second being the first flipped vertically.
                            // Positions are camera-relative because spawnLinked adds the camera
                            // back.
                            if (world.burstToggle == 0) {
                                spawnLinked(owner, world, (byte) 12, (posX >> 10) - world.map.cameraX, (posY >> 10) - world.map.cameraY, 0, -5);
                                spawnLinked(owner, world, (byte) 12, (posX >> 10) - world.map.cameraX, (posY >> 10) - world.map.cameraY, 3, 3);
                                spawnLinked(owner, world, (byte) 12, (posX >> 10) - world.map.cameraX, (posY >> 10) - world.map.cameraY, -3, 3);
                                spawnLinked(owner, world, (byte) 12, (posX >> 10) - world.map.cameraX, (posY >> 10) - world.map.cameraY, 4, -1);
                                spawnLinked(owner, world, (byte) 12, (posX >> 10) - world.map.cameraX, (posY >> 10) - world.map.cameraY, -4, -1);
                                world.burstToggle = 1;
                                break removal;
                            }
                            spawnLinked(owner, world, (byte) 12, (posX >> 10) - world.map.cameraX, (posY >> 10) - world.map.cameraY, 0, 5);
                            spawnLinked(owner, world, (byte) 12, (posX >> 10) - world.map.cameraX, (posY >> 10) - world.map.cameraY, 3, -3);
                            spawnLinked(owner, world, (byte) 12, (posX >> 10) - world.map.cameraX, (posY >> 10) - world.map.cameraY, -3, -3);
                            spawnLinked(owner, world, (byte) 12, (posX >> 10) - world.map.cameraX, (posY >> 10) - world.map.cameraY, 4, 1);
                            spawnLinked(owner, world, (byte) 12, (posX >> 10) - world.map.cameraX, (posY >> 10) - world.map.cameraY, -4, 1);
                            world.burstToggle = 0;
                            break removal;
                        }
                    case 6:
                    case 19:
                        {
                            spawnEffect(world, (byte) 8, posX, posY, 0, 0, 0, 0, 0, true);
                            break removal;
                        }
                    case 9:
                        {
                            spawnEffect(world, (byte) 9, posX, posY, 0, 0, 0, 0, 0, true);
                            break removal;
                        }
                    case 17:
                        {
                            spawnProjectile(owner, world, (byte) 18, posX >> 10, posY >> 10, -2);
                            break removal;
                        }
                    case 21:
                        {
                            spawnEffect(world, (byte) 6, posX, posY, 0, 0, 0, 0, 0, true);
                            break removal;
                        }
                    case 23:
                        {
                            spawnProjectile(owner, world, (byte) 24, posX >> 10, posY >> 10, -2);
                            break removal;
                        }
                    case 25:
                        {
                            // Type 25 bursts into six type 26 shots.
                            spawnLinked(owner, world, (byte) 26, (posX >> 10) - world.map.cameraX, (posY >> 10) - world.map.cameraY, 5, 5);
                            spawnLinked(owner, world, (byte) 26, (posX >> 10) - world.map.cameraX, (posY >> 10) - world.map.cameraY, 5, -5);
                            spawnLinked(owner, world, (byte) 26, (posX >> 10) - world.map.cameraX, (posY >> 10) - world.map.cameraY, -5, -5);
                            spawnLinked(owner, world, (byte) 26, (posX >> 10) - world.map.cameraX, (posY >> 10) - world.map.cameraY, 10, 0);
                            spawnLinked(owner, world, (byte) 26, (posX >> 10) - world.map.cameraX, (posY >> 10) - world.map.cameraY, -10, 0);
                            spawnLinked(owner, world, (byte) 26, (posX >> 10) - world.map.cameraX, (posY >> 10) - world.map.cameraY, -5, 5);
                            break;
                        }
                    case 28:
                        {
                            spawnProjectile(owner, world, (byte) 27, posX >> 10, posY >> 10, -2);
                            break removal;
                        }
                    default:
                        break;
                }
                return;
            case 4:
                // Kinds 4 and 6 free a slot in the limit shared with spawnEffect.
                activeSpawns--;
                return;
            case 6:
                {
                    activeSpawns--;
                    spawnDust(world, (byte) 2, posX + 4096, posY, velX >> 1, 2048, 0, 0, 255);
                    return;
                }
            case 7:
                // The linked trigger runs at once (delay 0) with this object's centre as its
                // position.
                if (linked != null) {
                    linked.delay = 0;
                    linked.duration = posX + halfWidth;
                    linked.baseDuration = posY + height / 2;
                    linked.visual = null;
                    linked.run();
                    linked = null;
                    return;
                }
                break;
            case 8:
                if (linked != null) {
                    // A collected drop counts down its linked trigger's delay and runs it.
                    linked.delay--;
                    linked.run();
                    linked = null;
                    return;
                }
                break;
            case 9:
                // Each weather drop that ends spawns a new one in the same mode, keeping the count
                // constant; mode 0 drops also splash three particles when inside the camera.
                if (effectType == 0) {
                    spawnWeather(world, 0);
                    if (posX >= world.cameraLeft && posX <= world.cameraRight) {
                        spawnParticle(world, posX, posY, 20, 30, 255, 255, 255, 30, 30, 128, 30);
                        spawnParticle(world, posX, posY, 20, 30, 255, 255, 255, 30, 30, 128, 30);
                        spawnParticle(world, posX, posY, 20, 30, 255, 255, 255, 30, 30, 128, 30);
                        return;
                    }
                    break;
                }
                spawnWeather(world, 1);
                return;
            case 11:
                return;
            case 12:
                {
                    Config unit;
                    // Boss drops: for each of three slots, columns 22 + 2s and 23 + 2s hold the
                    // chance in percent and the item id, -1 for none; items land 48000 apart.
                    int row = (unit = (Config) this).monsterLevel + unit.monsterType * 5;
                    for (int slot = 0; slot < 3; slot++) {
                        if (monsterDrops[row][23 + (slot << 1)] != -1 && RenderUtil.randomIndex(100) < monsterDrops[row][22 + (slot << 1)]) {
                            GameObject anchor;
                            (anchor = new GameObject()).posX = posX + 2000 + slot * 48000;
                            anchor.posY = posY + height + 4000 + 3000;
                            new MapObject(anchor, (byte) 4, monsterDrops[row][23 + (slot << 1)]);
                        }
                    }
                    // Experience is the table value plus expBonus per mille: 200 with expBonus 250
                    // gives 250.
                    int expGain = monsterStats[unit.monsterType][unit.monsterLevel][6] + monsterStats[unit.monsterType][unit.monsterLevel][6] * Config.expBonus / 1000;
                    if (Config.playerLevel < 100) {
                        Config.exp += expGain;
                    }
                    if (Config.exp >= Config.expToNext) {
                        world.player.levelUp();
                        return;
                    }
                    break;
                }
            case 13:
                return;
            default:
                break;
        }
    }

    /**
     * Spawns an unforced type 2 dust effect at full alpha through spawnEffect.
     */
    public static final MapObject spawnDust(Game game, byte type, int x, int y, int speedX, int speedY, int spreadX, int spreadY, int alpha) {
        return spawnEffect(game, (byte) 2, x, y, speedX, speedY, spreadX, spreadY, 255, false);
    }

    /**
     * Spawns a kind 4 sprite effect near the fixed-point position, jittered by up to the spread in
     * pixels. Unforced spawns return null while 3 effects or shards are live. Effects have no
     * gravity or collisions and remove themselves when their animation ends.
     */
    public static final MapObject spawnEffect(Game game, byte type, int x, int y, int speedX, int speedY, int spreadX, int spreadY, int alpha, boolean force) {
        if (activeSpawns == 3 && !force) {
            return null;
        }
        activeSpawns++;
        MapObject effect = new MapObject();
        int bodyWidth = 0;
        int bodyHeight = 0;
        int tileX = x >> 10;
        int tileY = y >> 10;
        // A spread of 0 would make nextRandom divide by zero.
        if (spreadX == 0) {
            spreadX = 2;
        }
        if (spreadY == 0) {
            spreadY = 2;
        }
        int startX = tileX + nextRandom(spreadX);
        int startY = tileY + nextRandom(spreadY);
        effect.drawable = false;
        effect.active = false;
        effect.effectType = type;
        effect.animateFrames = true;
        effect.velX = speedX;
        effect.velY = speedY;
        effect.removeOnAnimEnd = true;
        switch (type) {
            case 0:
                effect.frameDelay = 70L;
                effect.spriteSheets = Sprite.cache[4];
                effect.setAnimSet((byte) 4);
                bodyWidth = 16;
                bodyHeight = 16;
                break;
            case 1:
                effect.frameDelay = 70L;
                effect.spriteSheets = Sprite.cache[3];
                effect.setAnimSet(speedX > 0 ? (byte) 6 : (byte) 5);
                bodyWidth = 16;
                bodyHeight = 16;
                break;
            case 2:
                effect.frameDelay = 70L;
                effect.spriteSheets = Sprite.cache[10];
                effect.setAnimSet((byte) 7);
                bodyHeight = 6;
                bodyWidth = 8;
                break;
            case 5:
                effect.animateFrames = false;
                effect.fixedSprite = true;
                effect.sprite = Sprite.animations[Sprite.effectIds[0]];
                effect.playAction(RenderUtil.randomIndex(4), 5, true, false);
                break;
            case 6:
                {
                    effect.animateFrames = false;
                    effect.fixedSprite = true;
                    int index = RenderUtil.indexOfString("soul", Sprite.spriteNames);
                    effect.sprite = Sprite.animations[index];
                    effect.playAction(3, 5, true, false);
                    break;
                }
            case 7:
                effect.animateFrames = false;
                effect.fixedSprite = true;
                effect.sprite = Sprite.animations[Sprite.effectIds[1]];
                effect.playAction(1, 5, true, false);
                break;
            case 8:
                {
                    effect.animateFrames = false;
                    effect.fixedSprite = true;
                    int index = RenderUtil.indexOfString("mc", Sprite.spriteNames);
                    effect.sprite = Sprite.animations[index];
                    effect.playAction(61, 5, true, false);
                    break;
                }
            case 9:
                {
                    effect.animateFrames = false;
                    effect.fixedSprite = true;
                    int index = RenderUtil.indexOfString("effect_9", Sprite.spriteNames);
                    effect.sprite = Sprite.animations[index];
                    effect.playAction(2, 5, true, false);
                    break;
                }
            case 10:
                {
                    effect.animateFrames = false;
                    effect.fixedSprite = true;
                    int index = RenderUtil.indexOfString("mc", Sprite.spriteNames);
                    effect.sprite = Sprite.animations[index];
                    effect.playAction(68, 5, true, false);
                    break;
                }
            case 11:
                {
                    effect.animateFrames = false;
                    effect.fixedSprite = true;
                    int index = RenderUtil.indexOfString("UI", Sprite.spriteNames);
                    effect.sprite = Sprite.animations[index];
                    effect.playAction(65, alpha == 0 ? 5 : 2, true, true);
                    break;
                }
            case 12:
                {
                    effect.animateFrames = false;
                    effect.fixedSprite = true;
                    int index = RenderUtil.indexOfString("effect_15", Sprite.spriteNames);
                    effect.sprite = Sprite.animations[index];
                    effect.playAction(1, 5, true, true);
                    break;
                }
            default:
                break;
        }
        if (alpha > 255) {
            alpha = 255;
        }
        if (alpha < 0) {
            alpha = 0;
        }
        // alpha picks the starting frame: with 8 frames, alpha 255 starts at 0 and alpha 0 at (255
        // * 8) >> 8 = 7.
        if (effect.frames != null) {
            effect.frameIndex = (byte) ((255 - alpha) * effect.frames.length >> 8);
        }
        // The body is centred vertically on the start point.
        effect.initBody((byte) 4, startX, startY - bodyHeight / 2, bodyWidth, bodyHeight, false);
        effect.updater = game.frontEffects;
        effect.updater.insertChild(effect, null);
        return effect;
    }

    /**
     * Spawns one weather drop (kind 9) above the map in mode 0 or 1 and adds it to world.weather.
     * Drops have no gravity, so their speed stays as set here.
     */
    public static final void spawnWeather(Game game, int mode) {
        MapObject drop;
        int x;
        int y;
        int tileX;
        do {
            drop = new MapObject();
            // x is the camera centre plus up to half the camera width either way; the loop draws
            // again while the pixel column is out of range.
            x = (game.cameraRight + game.cameraLeft >> 1) + nextRandom(game.cameraRight - game.cameraLeft >> 1);
            // Drops start at 1.5 times the map height.
            y = mapTop + (mapTop >> 1);
        } while ((tileX = x >> 10) < 0 || tileX >= mapRight);
        int tileY = y >> 10;
        int startX = tileX + nextRandom(5);
        if (mode == 0) {
            drop.drawable = false;
            drop.active = false;
            drop.animateFrames = false;
            // Mode 0: -5 to 5 px across and 6000 to 8999 downward per tick.
            drop.velX = rng.nextInt() % 6 << 10;
            drop.velY = nextRandom(3000);
            if (drop.velY > 0) {
                drop.velY = -drop.velY;
            }
            drop.velY -= 6000;
            drop.gravity = 0;
            drop.lifeStep = 0;
            drop.fixedPosition = true;
            drop.spriteSheets = Sprite.cache[12];
            drop.variant = 0;
            drop.initBody((byte) 9, startX, tileY, 1, 7, false);
        } else {
            int skyY = 0 + game.mapHeight;
            drop.drawable = false;
            drop.active = false;
            drop.animateFrames = false;
            drop.fixedPosition = true;
            // Mode 1 drifts left by up to 9 px and down by 6000 to 8999, starting half a screen to
            // the right; drops faster than 5 px across use sheet variant 1.
            drop.velX = nextRandom(10) << 10;
            drop.velY = nextRandom(3000);
            if (drop.velY > 0) {
                drop.velY = -drop.velY;
            }
            if (drop.velX > 0) {
                drop.velX = -drop.velX;
            }
            drop.velY -= 6000;
            int shiftedX = startX + 1 * game.screenWidth / 2;
            drop.gravity = 0;
            drop.lifeStep = 0;
            drop.spriteSheets = Sprite.cache[11];
            if (drop.velX < -5000) {
                drop.variant = 1;
            }
            drop.initBody((byte) 9, shiftedX, skyY, 3, 3, false);
        }
        drop.updater = game.weather;
        drop.updater.insertChild(drop, null);
        drop.effectType = (byte) mode;
    }

    /**
     * Spawns a flag (kind 10) into world.dropList: types below 3 are 32×13 px, variant 0 for type
     * 0 and 1 otherwise; type 3 is 16×20 px. life -1 makes it immune to damage.
     */
    public static final MapObject spawnFlag(Game game, int type, int x, int y) {
        MapObject drop;
        (drop = new MapObject()).animateFrames = false;
        if (type < 3) {
            drop.variant = (byte) (type == 0 ? 0 : 1);
            drop.initBody((byte) 10, (x >> 10) - 10, y >> 10, 32, 13, false);
            drop.yOffset = 4;
        } else {
            drop.variant = 0;
            drop.initBody((byte) 10, (x >> 10) - 10, y >> 10, 16, 20, false);
        }
        drop.updater = game.dropList;
        drop.updater.insertChild(drop, null);
        drop.initialized = true;
        drop.typeId = (byte) type;
        drop.ensureCell();
        drop.life = -1L;
        return drop;
    }

    /**
     * Applies damage, where a negative value hurts and a positive one heals, keeping life within
     * 0..maxLife. It handles randomisation, defense, hit rolls and reactions, knockback,
     * criticals, screen shake, combo and life steal, then calls checkDeath when life changed. It
     * expects a non-null attacker.
     */
    public final void takeDamage(int damage, boolean fromAttack, MapObject attacker) {
        if (attacker == world.player) {
            // Player attacks vary from 90 to 110 percent: -100 becomes -90 to -110.
            damage = damage * RenderUtil.randomInRange(90, 110) / 100;
        }
        if (kind == 1) {
            Config unit = (Config) this;
            if (GameState.noDamage && this == world.player) {
                return;
            }
            // Units sum the damage they take, and the owner of a shot sums the damage dealt, both
            // as positive amounts.
            if (damage < 0) {
                unit.damageTaken -= damage;
            }
            if (attacker != null && attacker.kind == 3 && attacker.owner != null && attacker.owner.kind == 1) {
                ((Config) attacker.owner).damageDealt -= damage;
            }
        }
        // In god mode every attacker except the player deals exactly 1.
        if (Config.godMode && attacker != world.player) {
            damage = -1;
        }
        if (life == -1L) {
            return;
        }
        // Defense is added to the negative damage, and a result of 0 or more still deals 1: -50
        // with defense 20 gives -30, with defense 60 gives -1.
        if (7 != kind) {
            int reduced;
            if ((reduced = damage + ((Config) this).defense) >= 0) {
                damage = -1;
            } else {
                damage = reduced;
            }
        }
        if (damage < 0) {
            // Shot hits knock back 11 px per tick away from the shot, reset the reaction state and
            // show the number.
            if (attacker.kind == 3) {
                if (!attacker.removeOnAnimEnd) {
                    attacker.collided = true;
                }
                state = 0;
                velX = 11264;
                velY = 0;
                if (posX < attacker.posX) {
                    velX = -velX;
                }
                if (!world.hideNumbers) {
                    spawnStatusFx((byte) 0, posX + RenderUtil.randomInt(10000), posY + 51200 + RenderUtil.randomInt(10000), -damage, -50);
                }
            } else if (kind == 5 || kind == 1 || kind == 12) {
                int matched = 0;
                int matchIndex = 0;
                // Melee hits look up the attacker's current action and action frame in its
                // collider table; the entry's required state decides whether it applies: 98 while
                // hitCount is below 2, 99 unless in state 1, otherwise an exact match.
                if (kind != 12) {
                    for (int index = 0; index < colliderRanges[attacker.typeId].length; index++) {
                        if (attacker.animState[1] == colliderRanges[attacker.typeId][index][0]) {
                            if (attacker.animState[2] == colliderRanges[attacker.typeId][index][1]) {
                                switch (colliderData[attacker.typeId][index][2]) {
                                    case 98:
                                        if (hitCount < 2) {
                                            matched = 1;
                                        }
                                        break;
                                    case 99:
                                        if (state != 1) {
                                            matched = 1;
                                        }
                                        break;
                                    default:
                                        if (state == colliderData[attacker.typeId][index][2]) {
                                            matched = 1;
                                        }
                                        break;
                                }
                                if (matched != 0) {
                                    matchIndex = index;
                                    break;
                                }
                            }
                        }
                    }
                }
                // In state 1 only matching entries land.
                if (state == 1 && matched == 0) {
                    return;
                }
                Config target = (Config) this;
                Config source;
                // Hit chance per mille is hitRate + 800 - evasion: hitRate 100 and evasion 50 give
                // 850, so a roll above 850 misses unless autoHit or alwaysHit is on.
                int hitChance = (source = (Config) attacker).hitRate + 800 - target.evasion;
                if (RenderUtil.randomInt(1000) > hitChance && !world.autoHit && !world.alwaysHit) {
                    spawnStatusFx((byte) 3, posX, posY, 0, -50);
                    return;
                }
                // A matched entry sets the table's knockback, turned away from the attacker, and
                // its reaction state unless the state is 2; a reaction action also sets hitCount
                // to 5.
                if (matched != 0) {
                    velX = colliderData[attacker.typeId][matchIndex][0] << 10;
                    velY = colliderData[attacker.typeId][matchIndex][1] << 10;
                    if (state != 2) {
                        state = colliderData[attacker.typeId][matchIndex][3];
                    }
                    if (colliderData[attacker.typeId][matchIndex][4] != -1) {
                        hitCount = 5;
                        playAction(colliderData[attacker.typeId][matchIndex][4], frameSet, true, false);
                    }
                    if (posX < attacker.posX) {
                        velX = -velX;
                    }
                    if (!grounded && colliderData[attacker.typeId][matchIndex][3] != 0) {
                        hurt = true;
                    }
                } else if (state == 98 && kind != 12) {
                    // An unmatched first hit knocks back slightly; weapon type 1 also plays action
                    // 10 and raises hitCount to at least 4.
                    state = 0;
                    velX = 11264;
                    velY = 0;
                    if (posX < attacker.posX) {
                        velX = -velX;
                    }
                    if (source.weaponType == 1) {
                        playAction(10, frameSet, true, false);
                        if (hitCount < 4) {
                            hitCount = 4;
                        }
                    }
                }
                if (target.isSummon) {
                    state = 0;
                }
                int style = 0;
                // critical is per thousand. A critical hit doubles the damage and shows the number
                // in style 2.
                if (RenderUtil.randomIndex(1000) < source.critical) {
                    damage <<= 1;
                    style = 2;
                }
                spawnStatusFx((byte) style, posX + RenderUtil.randomInt(10000), posY + 51200 + RenderUtil.randomInt(10000), -damage, -50);
                // The shake entry matching the attacker's action frame sets the map shake and
                // vibrates when enabled.
                if (shakeCount[attacker.typeId] > 0) {
                    for (int index = 0; index < shakeTable[attacker.typeId].length; index++) {
                        if (attacker.animState[1] == shakeTable[attacker.typeId][index][0]) {
                            if (attacker.animState[2] == shakeTable[attacker.typeId][index][1]) {
                                world.map.shakeX = shakeTable[attacker.typeId][index][2];
                                world.map.shakeY = shakeTable[attacker.typeId][index][3];
                                world.map.shakeTicks = shakeTable[attacker.typeId][index][4];
                                if (GameCanvas.vibrationEnabled) {
                                    GameCanvas.instance.display.vibrate(100);
                                }
                                break;
                            }
                        }
                    }
                }
            }
            this.lastAttacker = attacker;
            if (attacker.fixedSprite) {
                lastAttackerFrame = attacker.animState[0];
            }
            // A later hit while airborne and not already hurt freezes the unit in place with
            // gravity off.
            if (kind != 12) {
                if (!hitOnce) {
                    hitOnce = true;
                } else {
                    hitAgain = true;
                    if (!grounded && drawable && !hurt) {
                        stunned = true;
                        drawable = false;
                        velY = 0;
                        velX = 0;
                    }
                }
            }
            if (this == world.player) {
                if (GameCanvas.vibrationEnabled) {
                    GameCanvas.instance.display.vibrate(50);
                }
                world.player.flash();
            }
            world.perfect = false;
            lastHitTime = now;
            spawnEffect(world, (byte) 5, posX, posY, 0, 0, 0, 0, 0, false);
            // Player hits grow the combo counter and keep its display alive for 500.
            if (attacker == world.player) {
                world.comboCounter.hp++;
                if (world.comboCounter.hp > maxCombo) {
                    maxCombo = world.comboCounter.hp;
                }
                lastComboTime = attacker.now;
                world.comboCounter.playAction(1, 5, true, false);
                world.comboCounter.life = 500L;
            }
        }
        if (attacker == world.player) {
            // Life steal is per mille of the damage dealt and at least 1 when lifeSteal is set:
            // -200 with lifeSteal 50 heals 10. Each player hit also adds manaGain mana up to
            // maxMana.
            int heal = -damage * Config.lifeSteal / 1000;
            if (Config.lifeSteal != 0) {
                heal = heal <= 0 ? 1 : heal;
            }
            world.player.life += heal;
            world.player.life = world.player.life > world.player.maxLife ? world.player.maxLife : world.player.life;
            Config.curMana = (Config.curMana += Config.manaGain) > Config.maxMana ? Config.maxMana : Config.curMana;
        }
        if (Config.godMode && this == world.player) {
            damage = 0;
        }
        long newLife;
        // Example: life 30 and damage -50 give 0.
        if ((newLife = life + damage) < 0L) {
            newLife = 0L;
        } else if (newLife > maxLife) {
            newLife = maxLife;
        }
        if (newLife != life) {
            life = newLife;
            // In gameType 1 any change of life removes a non-player object.
            if (world.gameType == 1 && this != world.player) {
                removeSelf();
            }
            checkDeath(attacker);
        }
        // A melee attacker stays one extra tick on its current frame.
        if (attacker.kind != 3 && attacker.kind != 12) {
            attacker.extraFrameTicks = 1;
        }
    }

    /**
     * Acts only when life is exactly 0, by kind: score for the player's shots, rival knock-outs,
     * monster rewards and drops, unit death counts, breaking trigger objects and chests, and boss
     * clears.
     */
    public final void checkDeath(MapObject killer) {
        if (life == 0L) {
            // Points for the player's shots: 100 or 250 for trigger objects of typeId 0 or 2,
            // 12000 or 150000 for monster types 15 and 16.
            if (killer != null && killer.kind == 3 && killer.owner == world.player && kind != 5) {
                if (kind == 7) {
                    if (typeId == 0) {
                        pendingScore += 100L;
                    } else if (typeId == 2) {
                        pendingScore += 250L;
                    }
                } else if (kind == 12) {
                    Config unit;
                    if ((unit = (Config) this).monsterType == 15) {
                        pendingScore += 12000L;
                    } else if (unit.monsterType == 16) {
                        pendingScore += 150000L;
                    }
                }
            }
            if (kind == 11) {
                removeSelf();
                return;
            }
            if (kind == 5) {
                Config unit;
                if ((unit = (Config) this).controlType == 3) {
                    Config rival = unit;
                    MapObject self = this;
                    // monsterLevel 1 marks a knocked-out rival, so a second pass at zero life does
                    // nothing.
                    if (rival.monsterLevel != 1) {
                        rival.knockOut();
                        rival.monsterLevel = 1;
                        self.frameSet = self.hitFromSide == 2 ? (byte) 5 : (byte) 2;
                        rival.variant = 0;
                        rival.animateFrames = false;
                        rival.frameIndex = 0;
                        rival.active = false;
                        rival.life = 0L;
                        rival.velY = rival.knockUpSpeed;
                        rival.velX = (self.hitFromSide == 2 ? -1 : 1) * rival.knockBackSpeed;
                        world.onRivalDown();
                        // A rival carrying a flag drops it with half the rival's knockback; a team
                        // 0 flag becomes world.carriedFlag, others get variant 1.
                        if (rival.hasFlag) {
                            rival.hasFlag = false;
                            MapObject flag;
                            (flag = spawnFlag(world, 3, rival.posX, rival.posY)).velY = rival.knockUpSpeed;
                            flag.velX = (((MapObject) rival).hitFromSide == 2 ? -1 : 1) * rival.knockBackSpeed / 2;
                            if (rival.team == 0) {
                                world.carriedFlag = flag;
                            } else {
                                flag.variant = 1;
                            }
                        }
                        rival.comboCount = 0;
                        Game game = world;
                        int pieceKind = self.hitFromSide == 2 ? 3 : 4;
                        int dropX = self.posX;
                        int dropY = self.posY + 3000;
                        MapObject shard;
                        // A shard (kind 6) is built here under the same limit of 3 as spawnEffect
                        // and thrown along with the rival.
                        if (activeSpawns == 3) {
                            shard = null;
                        } else {
                            activeSpawns++;
                            MapObject piece = new MapObject();
                            int tileX = dropX >> 10;
                            int tileY = dropY >> 10;
                            int startX = tileX + nextRandom(5);
                            int startY = tileY + nextRandom(5);
                            piece.active = false;
                            piece.animateFrames = false;
                            piece.velX = nextRandom(6) << 10;
                            piece.velY = nextRandom(4) << 10;
                            piece.lifeStep = 0;
                            if (piece.velY < 5120) {
                                piece.velY = -piece.velY + 5120;
                            }
                            if (pieceKind != 1 && pieceKind != 2) {
                                piece.variant = (byte) (pieceKind == 3 ? 1 : 0);
                            } else {
                                piece.spriteSheets = Sprite.cache[2];
                                piece.variant = (byte) nextModulo(2);
                                if (pieceKind != 1) {
                                    piece.variant = (byte) (piece.variant + 2);
                                }
                            }
                            piece.initBody((byte) 6, startX, startY - 4, 8, 8, false);
                            piece.updater = game.frontEffects;
                            piece.updater.insertChild(piece, null);
                            shard = piece;
                        }
                        if (shard != null) {
                            shard.velX = rival.velX + (self.hitFromSide == 2 ? -1 : 1) * 2000;
                            shard.velY = rival.velY + 2000;
                        }
                        if (self == null) {
                            world.bossTimer = 0L;
                        }
                        if (self == world.player && world.bossTimer > 0L) {
                            new MapObject(self.posX >> 10, self.posY >> 10, 0, 0, (byte) nextModulo(6), (byte) 30);
                        }
                    }
                    return;
                }
                // Monsters fly away from the killer and enter state 2.
                if (posX < killer.posX) {
                    velX = -15360;
                } else {
                    velX = 15360;
                }
                velY = 15360;
                state = 2;
                if (unit.isSummon) {
                    removeSelf();
                }
                int expGain = monsterStats[unit.monsterType][unit.monsterLevel][6] + monsterStats[unit.monsterType][unit.monsterLevel][6] * Config.expBonus / 1000;
                if (world.doubleExp) {
                    expGain <<= 1;
                }
                if (Config.playerLevel < 100) {
                    Config.exp += expGain;
                }
                spawnStatusFx((byte) 6, world.player.posX, world.player.posY + 51200, expGain, -30);
                // Souls get soulBonus per mille plus the combo tier bonus; combos at or above the
                // last threshold get the last tier.
                int soulGain = monsterStats[unit.monsterType][unit.monsterLevel][7] + monsterStats[unit.monsterType][unit.monsterLevel][7] * Config.soulBonus / 1000;
                for (int tier = 0; tier < comboBonus.length - 1; tier++) {
                    if (Game.instance.comboCounter.hp >= comboBonus[tier][0] && Game.instance.comboCounter.hp < comboBonus[tier + 1][0]) {
                        soulGain += soulGain * comboBonus[tier][1] / 100;
                        break;
                    }
                }
                if (Game.instance.comboCounter.hp >= comboBonus[comboBonus.length - 1][0]) {
                    soulGain += soulGain * comboBonus[comboBonus.length - 1][1] / 100;
                }
                Config.gems += soulGain;
                if (Config.exp >= Config.expToNext) {
                    world.player.levelUp();
                }
                if (world.gameType == 1) {
                    return;
                }
                int goldBonus = Config.goldBonus;
                short baseGold;
                // Gold is split into 2 to 4 coins by integer division: 100 gold in 3 coins gives
                // 33 each, and 1 is lost.
                int gold = (baseGold = monsterStats[unit.monsterType][unit.monsterLevel][8]) + baseGold * goldBonus / 1000;
                int coinCount = RenderUtil.randomInRange(2, 4);
                int coinValue = gold / coinCount;
                for (int coin = 0; coin < coinCount; coin++) {
                    new MapObject(posX >> 10, posY >> 10, nextModulo(8), 10 + nextModulo(10), (byte) 99, (byte) coinValue);
                }
                // dropBonus / 10 is added to every drop chance in percent.
                int dropBonus = Config.dropBonus / 10;
                int row = unit.monsterLevel + unit.monsterType * 5;
                for (int slot = 0; slot < 3; slot++) {
                    int dropType;
                    // The three item slots drop types 0, 1 and 3, with columns 0 to 5 as chance
                    // and item index pairs.
                    if (slot == 2) {
                        dropType = 3;
                    } else {
                        dropType = slot;
                    }
                    if (RenderUtil.randomIndex(100) < monsterDrops[row][slot << 1] + dropBonus) {
                        new MapObject(posX >> 10, posY >> 10, RenderUtil.randomIndex(5), 20, (byte) dropType, monsterDrops[row][(slot << 1) + 1]);
                    }
                }
                // Four triples from column 6 are chance, soul stone index and amount; speedY 99
                // makes the constructor build type 2 drops.
                for (int slot = 0; slot < 4; slot++) {
                    if (RenderUtil.randomIndex(100) < monsterDrops[row][6 + slot * 3] + dropBonus) {
                        new MapObject(posX >> 10, posY >> 10, RenderUtil.randomIndex(5), 99, monsterDrops[row][6 + slot * 3 + 1], monsterDrops[row][6 + slot * 3 + 2]);
                    }
                }
                // Two pairs from column 18 are chance and item template index.
                for (int slot = 0; slot < 2; slot++) {
                    if (RenderUtil.randomIndex(100) < monsterDrops[row][18 + (slot << 1)]) {
                        new MapObject(posX >> 10, posY >> 10, RenderUtil.randomIndex(5), 20, (byte) 4, monsterDrops[row][18 + (slot << 1) + 1]);
                    }
                }
                return;
            }
            if (kind == 1) {
                Config unit = (Config) this;
                if (posX < killer.posX) {
                    velX = -15360;
                } else {
                    velX = 15360;
                }
                velY = 15360;
                state = 2;
                // Deaths and kills are counted per unit.
                unit.deaths++;
                if (killer != null && killer.kind == 3 && killer.owner != null && killer.owner.kind == 1) {
                    ((Config) killer.owner).kills++;
                }
                if (Game.loadType == 1 && unit.weaponType != 0) {
                    new MapObject(unit.posX >> 10, unit.posY >> 10, -unit.velX >> 10, unit.velY >> 11, ((byte[]) null)[unit.weaponType], (byte) unit.weaponValue);
                }
                return;
            }
            if (kind == 7) {
                switch (typeId) {
                    // Breakable objects (typeId 0) play their break action and run their linked
                    // trigger at once with their centre.
                    case 0:
                        active = false;
                        playAction(2, 5, true, true);
                        if (linked != null) {
                            linked.delay = 0;
                            linked.duration = posX + halfWidth;
                            linked.baseDuration = posY + height / 2;
                            linked.visual = null;
                            linked.run();
                            linked = null;
                            return;
                        }
                        break;
                    case 4:
                        // the chest id is kept in frameDelay
                        active = false;
                        playAction(2, 5, true, true);
                        for (int slot = 0; slot < 3; slot++) {
                            // frameDelay holds the chest id here, as set by the pickup
                            // constructor. It indexes dropTable: column 7 is the coin chance,
                            // column 8 the coin count, and 9-20 hold four triples.
                            if (RenderUtil.randomIndex(100) < GameItem.dropTable[(int) frameDelay][1 + (slot << 1)]) {
                                new MapObject(posX >> 10, posY >> 10, RenderUtil.randomIndex(5), 20, (byte) slot,
                                        GameItem.dropTable[(int) frameDelay][1 + (slot << 1) + 1]);
                            }
                        }
                        if (RenderUtil.randomIndex(100) < GameItem.dropTable[(int) frameDelay][7]) {
                            byte coins = GameItem.dropTable[(int) frameDelay][8];
                            for (int coin = 0; coin < coins; coin++) {
                                new MapObject(posX >> 10, posY >> 10, RenderUtil.randomIndex(5), 20, (byte) 99, (byte) 10);
                            }
                        }
                        for (int slot = 0; slot < 4; slot++) {
                            if (RenderUtil.randomIndex(100) < GameItem.dropTable[(int) frameDelay][9 + slot * 3]) {
                                new MapObject(posX >> 10, posY >> 10, RenderUtil.randomIndex(5), 99, GameItem.dropTable[(int) frameDelay][9 + slot * 3 + 1],
                                        GameItem.dropTable[(int) frameDelay][9 + slot * 3 + 2]);
                            }
                        }
                        for (int slot = 0; slot < 2; slot++) {
                            if (RenderUtil.randomIndex(100) < GameItem.dropTable[(int) frameDelay][21 + (slot << 1)]) {
                                byte itemId;
                                // Item ids of 100 or more are lowered by 80.
                                if ((itemId = GameItem.dropTable[(int) frameDelay][21 + (slot << 1) + 1]) >= 100) {
                                    itemId -= 80;
                                }
                                new MapObject(posX >> 10, posY >> 10, RenderUtil.randomIndex(5), 20, (byte) 4, itemId);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            if (kind == 12) {
                // A boss death ends the fight, unlocks the level matching levelCode and notifies
                // the group or spawner.
                world.bossFight = false;
                world.bossTimer = 0L;
                for (int index = 0; index < Game.levelIds.length; index++) {
                    if (GameState.levelCode.equals(Game.levelIds[index])) {
                        Game.unlocked[index] = true;
                    }
                }
                Config unit;
                if ((unit = (Config) this).group != null) {
                    unit.group.duration = posX + halfWidth;
                    unit.group.baseDuration = posY + height / 2;
                    unit.group.delay--;
                    unit.group.run();
                } else if (unit.spawner != null) {
                    unit.spawner.duration = posX + halfWidth;
                    unit.spawner.baseDuration = posY + height / 2;
                }
                if (unit.spawner != null) {
                    unit.spawner.delay--;
                    unit.spawner.run();
                }
                return;
            }
        } else {
            // On level 7_94, monster type 10 starts the boss music once below a third of its life,
            // then clears the stored sound.
            if (GameState.levelCode.equals("7_94") && kind == 12 && ((Config) this).monsterType == 10 && life < maxLife / 3L) {
                world.playSound(Game.bossMusic);
                Game.bossMusic = -1;
            }
        }
    }

    /**
     * Approximate distance between two objects, in the units of their positions.
     */
    public static int distance(MapObject first, MapObject second) {
        return approxDistance(first.posX - second.posX, first.posY - second.posY);
    }

    /** Approximates the length of (dx, dy) without a square root. */
    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int min;
        int max;
        if (dx < dy) {
            min = dx;
            max = dy;
        } else {
            min = dy;
            max = dx;
        }
        // The weights 1007/1024 and 441/1024 approximate the length, with a 40/1024 correction
        // when the sides are close: dx 3 and dy 4 give 4028 + 1323 - 160 = 5191, rounded to 5.
        int approx = max * 1007 + min * 441;
        if (max < min << 4) {
            approx -= max * 40;
        }
        return approx + 512 >> 10;
    }

    /**
     * Looks up the platform cell only when none is stored.
     */
    public final void ensureCell() {
        if (cell == null) {
            cell = world.platformAt(posX, posY);
        }
    }

    /**
     * Reads unit, monster, rule and projectile tables in this fixed order; the field order inside
     * every record must match the data exactly.
     */
    public static final void loadUnitData(DataInputStream stream) throws IOException {
        byte unitCount;
        unitStats = new short[unitCount = stream.readByte()][7];
        unitFlags = new byte[unitCount][4];
        for (int unit = 0; unit < unitCount; unit++) {
            for (int field = 0; field < 7; field++) {
                unitStats[unit][field] = stream.readShort();
            }
            for (int field = 0; field < 4; field++) {
                unitFlags[unit][field] = stream.readByte();
            }
        }
        byte sectionTotal;
        sectionCount = new byte[sectionTotal = stream.readByte()];
        sectionInfo = new byte[sectionTotal][5][8];
        // Per section and level, bytes and shorts interleave as read below; monsterStats columns 6
        // to 8 come last.
        monsterStats = new short[sectionTotal][5][9];
        monsterLife = new long[sectionTotal][5][1];
        for (int section = 0; section < sectionTotal; section++) {
            sectionCount[section] = stream.readByte();
            for (int level = 0; level < 5; level++) {
                sectionInfo[section][level][0] = stream.readByte();
                sectionInfo[section][level][1] = stream.readByte();
                sectionInfo[section][level][2] = stream.readByte();
                monsterStats[section][level][0] = stream.readShort();
                monsterStats[section][level][1] = stream.readShort();
                monsterStats[section][level][2] = stream.readShort();
                monsterStats[section][level][3] = stream.readShort();
                monsterLife[section][level][0] = stream.readLong();
                sectionInfo[section][level][3] = stream.readByte();
                sectionInfo[section][level][4] = stream.readByte();
                monsterStats[section][level][4] = stream.readShort();
                monsterStats[section][level][5] = stream.readShort();
                sectionInfo[section][level][5] = stream.readByte();
                sectionInfo[section][level][6] = stream.readByte();
                sectionInfo[section][level][7] = stream.readByte();
                monsterStats[section][level][6] = stream.readShort();
                monsterStats[section][level][7] = stream.readShort();
                monsterStats[section][level][8] = stream.readShort();
            }
        }
        byte ruleTotal = stream.readByte();
        for (int index = 0; index < 9; index++) {
            offsets[index] = stream.readByte();
        }
        ruleIndex = new byte[ruleTotal][][];
        ruleValues = new short[ruleTotal][][];
        for (int rule = 0; rule < ruleTotal; rule++) {
            byte entryCount = stream.readByte();
            ruleIndex[rule] = new byte[entryCount][];
            ruleValues[rule] = new short[entryCount][5];
            for (int entry = 0; entry < entryCount; entry++) {
                ruleIndex[rule][entry] = GameObject.readBytes(stream);
                for (int value = 0; value < 5; value++) {
                    ruleValues[rule][entry][value] = stream.readShort();
                    // Negative shorts have 256 added.
                    if (ruleValues[rule][entry][value] < 0) {
                        ruleValues[rule][entry][value] += 256;
                    }
                }
            }
        }
        byte projectileTotal;
        projectileDelay = new byte[projectileTotal = stream.readByte()];
        projectileDamage = new byte[projectileTotal];
        projectileSpeedX = new byte[projectileTotal];
        projectileSpeedY = new byte[projectileTotal];
        projectileLifeStep = new byte[projectileTotal];
        projectileOption = new boolean[projectileTotal];
        projectileRemoveOnEnd = new boolean[projectileTotal];
        projectileRemoveOnGround = new boolean[projectileTotal];
        projectileAimed = new boolean[projectileTotal];
        projectileAtPlayer = new boolean[projectileTotal];
        for (int index = 0; index < projectileTotal; index++) {
            // Projectile records store the vertical speed before the horizontal one.
            projectileSpeedY[index] = stream.readByte();
            projectileSpeedX[index] = stream.readByte();
            projectileDelay[index] = stream.readByte();
            projectileDamage[index] = stream.readByte();
            projectileLifeStep[index] = stream.readByte();
            projectileOption[index] = stream.readByte() == 1;
            projectileRemoveOnEnd[index] = stream.readByte() == 1;
            projectileRemoveOnGround[index] = stream.readByte() == 1;
            projectileAimed[index] = stream.readByte() == 1;
            projectileAtPlayer[index] = stream.readByte() == 1;
        }
    }

    /**
     * Reads five level rows of 28 byte columns for each monster type; checkDeath and destroy
     * define the column layout.
     */
    public static final void loadDropData(DataInputStream stream) throws IOException {
        byte monsterCount;
        monsterDrops = new byte[(monsterCount = stream.readByte()) * 5][28];
        for (int row = 0; row < monsterCount * 5; row++) {
            for (int column = 0; column < 28; column++) {
                monsterDrops[row][column] = stream.readByte();
            }
        }
    }

    /**
     * Reads the line, layer, attack collider, point, row, shake and two rule tables in data order;
     * entries with a count of 0 leave null rows in pointTable, shakeTable, ruleTable and
     * ruleTableB.
     */
    public static final void loadAnimData(DataInputStream stream) throws IOException {
        byte lineTotal;
        lineData = new byte[lineTotal = stream.readByte()][][];
        lineColors = new byte[lineTotal][][];
        lineKinds = new byte[lineTotal];
        for (int line = 0; line < lineTotal; line++) {
            byte entryCount = stream.readByte();
            lineKinds[line] = stream.readByte();
            lineData[line] = new byte[entryCount][];
            lineColors[line] = new byte[entryCount][4];
            for (int entry = 0; entry < entryCount; entry++) {
                lineData[line][entry] = GameObject.readBytes(stream);
                for (int channel = 0; channel < 4; channel++) {
                    lineColors[line][entry][channel] = stream.readByte();
                    // Negative bytes have 256 added, so channels read as 0 to 255.
                    if (lineColors[line][entry][channel] < 0) {
                        lineColors[line][entry][channel] += 256;
                    }
                }
            }
        }
        byte layerTotal;
        layerData = new byte[layerTotal = stream.readByte()][][];
        colliderTable = new byte[layerTotal][][][];
        for (int layer = 0; layer < layerTotal; layer++) {
            byte entryCount = stream.readByte();
            layerData[layer] = new byte[entryCount][];
            for (int entry = 0; entry < entryCount; entry++) {
                layerData[layer][entry] = GameObject.readBytes(stream);
            }
            byte colliderCount;
            if ((colliderCount = stream.readByte()) > 0) {
                colliderTable[layer] = new byte[colliderCount][2][];
                for (int collider = 0; collider < colliderCount; collider++) {
                    colliderTable[layer][collider][0] = GameObject.readBytes(stream);
                    colliderTable[layer][collider][1] = new byte[colliderTable[layer][collider][0].length];
                    for (int index = 0; index < colliderTable[layer][collider][1].length; index++) {
                        colliderTable[layer][collider][1][index] = stream.readByte();
                    }
                }
            }
        }
        byte attackTotal;
        colliderData = new byte[attackTotal = stream.readByte()][][];
        colliderRanges = new short[attackTotal][][];
        for (int attack = 0; attack < attackTotal; attack++) {
            byte entryCount = stream.readByte();
            colliderRanges[attack] = new short[entryCount][2];
            colliderData[attack] = new byte[entryCount][5];
            for (int entry = 0; entry < entryCount; entry++) {
                colliderRanges[attack][entry][0] = stream.readShort();
                colliderRanges[attack][entry][1] = stream.readShort();
                colliderData[attack][entry][0] = stream.readByte();
                colliderData[attack][entry][1] = stream.readByte();
                colliderData[attack][entry][2] = stream.readByte();
                colliderData[attack][entry][3] = stream.readByte();
                colliderData[attack][entry][4] = stream.readByte();
            }
        }
        byte pointTotal;
        pointCount = new byte[pointTotal = stream.readByte()];
        pointTable = new byte[pointTotal][][];
        pointData = new short[pointTotal][];
        for (int point = 0; point < pointTotal; point++) {
            byte entryCount = stream.readByte();
            pointCount[point] = entryCount;
            if (entryCount > 0) {
                pointData[point] = new short[entryCount];
                pointTable[point] = new byte[entryCount][4];
                for (int entry = 0; entry < entryCount; entry++) {
                    pointData[point][entry] = stream.readShort();
                    pointTable[point][entry][0] = stream.readByte();
                    pointTable[point][entry][1] = stream.readByte();
                    pointTable[point][entry][2] = stream.readByte();
                    pointTable[point][entry][3] = stream.readByte();
                }
            }
        }
        byte rowTotal;
        rowTable = new byte[rowTotal = stream.readByte()][5];
        for (int row = 0; row < rowTotal; row++) {
            for (int column = 0; column < rowTable[0].length; column++) {
                rowTable[row][column] = stream.readByte();
            }
        }
        byte shakeTotal;
        shakeTable = new byte[shakeTotal = stream.readByte()][][];
        shakeCount = new byte[shakeTotal];
        for (int shake = 0; shake < shakeTotal; shake++) {
            byte entryCount = stream.readByte();
            shakeCount[shake] = entryCount;
            if (entryCount > 0) {
                shakeTable[shake] = new byte[entryCount][5];
            }
            for (int entry = 0; entry < entryCount; entry++) {
                shakeTable[shake][entry][0] = stream.readByte();
                shakeTable[shake][entry][1] = stream.readByte();
                shakeTable[shake][entry][2] = stream.readByte();
                shakeTable[shake][entry][3] = stream.readByte();
                shakeTable[shake][entry][4] = stream.readByte();
            }
        }
        byte ruleTotal;
        ruleTable = new byte[ruleTotal = stream.readByte()][][];
        for (int rule = 0; rule < ruleTotal; rule++) {
            byte entryCount;
            if ((entryCount = stream.readByte()) > 0) {
                ruleTable[rule] = new byte[entryCount][3];
            }
            for (int entry = 0; entry < entryCount; entry++) {
                ruleTable[rule][entry][0] = stream.readByte();
                ruleTable[rule][entry][1] = stream.readByte();
                ruleTable[rule][entry][2] = stream.readByte();
            }
        }
        byte ruleTotalB;
        ruleTableB = new byte[ruleTotalB = stream.readByte()][][];
        for (int rule = 0; rule < ruleTotalB; rule++) {
            byte entryCount;
            if ((entryCount = stream.readByte()) > 0) {
                ruleTableB[rule] = new byte[entryCount][5];
            }
            for (int entry = 0; entry < entryCount; entry++) {
                ruleTableB[rule][entry][0] = stream.readByte();
                ruleTableB[rule][entry][1] = stream.readByte();
                ruleTableB[rule][entry][2] = stream.readByte();
                ruleTableB[rule][entry][3] = stream.readByte();
                ruleTableB[rule][entry][4] = stream.readByte();
            }
        }
    }

    /**
     * Adds the session shot and hit counts, pending score and play time into the totals and zeroes
     * the session values.
     */
    public static final void commitStats(Game game) {
        for (int slot = 0; slot < 7; slot++) {
            totalShots[slot] += sessionShots[slot];
            totalHits[slot] += sessionHits[slot];
            sessionHits[slot] = 0;
            sessionShots[slot] = 0;
        }
        totalScore += pendingScore;
        pendingScore = 0L;
        totalTime += Game.playTime;
        Game.playTime = 0L;
        if (game == null) {
            return;
        }
    }

    /**
     * Zeroes the totals; session counters are left alone.
     */
    public static final void resetStats() {
        for (int slot = 0; slot < 7; slot++) {
            totalHits[slot] = 0;
            totalShots[slot] = 0;
        }
        totalScore = 0L;
        totalTime = 0L;
    }

    /**
     * Sums the session hits when hits is true, otherwise the session shots.
     */
    public static final long sumShots(boolean hits) {
        int[] counts = hits ? sessionHits : sessionShots;
        long total = 0L;
        for (int slot = 0; slot < counts.length; slot++) {
            total += counts[slot];
        }
        return total;
    }

    /**
     * Exact distance through FixedMath's square root, used for homing aim.
     */
    public static int fixedDistance(int x1, int y1, int x2, int y2) {
        return FixedMath.sqrt(FixedMath.add(FixedMath.mul(FixedMath.sub(x2, x1), FixedMath.sub(x2, x1)),
                FixedMath.mul(FixedMath.sub(y2, y1), FixedMath.sub(y2, y1))));
    }

    /**
     * Stores text as the shared popup text and spawns a style 9 status effect.
     */
    public static final void spawnPopup(byte style, int x, int y, int value, int step, String text) {
        MapObject.popupText = text;
        spawnStatusFx((byte) 9, x, y, value, step);
    }

    /**
     * Adds another 50 px of height and uses the slower step -20.
     */
    public static final void showFloatText(int x, int y, byte value, String text) {
        spawnPopup((byte) 9, x, y + 51200, value, -20, text);
    }

    /**
     * Spawns a style 8 floating text (kind 13) for a pickup. Colour index: for categories other
     * than 2 and 100 it is (rank - 1) / 2, at least 0, so rank 5 gives 2; category 2 uses level;
     * category 100 uses 3 below level 100, otherwise rank.
     */
    private static void showPopup(int level, int x, int y, int value, int step, String text, int rank, int category) {
        MapObject popup;
        (popup = new MapObject()).textTop = text;
        popup.initBody((byte) 13, x >> 10, y >> 10, 0, 0, true);
        popup.lifeStep = step;
        popup.sprite = GameState.numberFont.sprite;
        popup.direction = 8;
        System.out.println("fuck");
        if (2 != category && 100 != category) {
            int colorIndex;
            rank = (colorIndex = (rank - 1) / 2) < 0 ? 0 : colorIndex;
            popup.setColors(rank);
        } else if (category == 2) {
            popup.setColors(level);
        } else if (level < 100) {
            popup.setColors(3);
        } else {
            popup.setColors(rank);
        }
        popup.velX = RenderUtil.randomInt(6000);
        popup.velY = 15000;
        popup.gravity = 1000;
        popup.fixedSprite = true;
        popup.active = false;
        popup.animateFrames = false;
        popup.hp = value;
        popup.updater = world.frontEffects;
        popup.updater.insertChild(popup, null);
    }

    /**
     * Spawns a kind 13 effect of the given style showing value: styles 0 and 2 are normal and
     * critical damage digits, 3 plays the miss animation, 5 and 6 show gold and experience, 8 and
     * 9 float text. They rise by velY, lose twice their gravity each tick and end through
     * lifeStep.
     */
    public static final void spawnStatusFx(byte style, int x, int y, int value, int step) {
        MapObject effect;
        (effect = new MapObject()).initBody((byte) 13, x >> 10, y >> 10, 0, 0, true);
        effect.lifeStep = step;
        effect.sprite = GameState.numberFont.sprite;
        effect.direction = style;
        switch (style) {
            case 0:
                effect.targetX = 11;
                effect.targetY = 15;
                effect.velX = RenderUtil.randomInt(6000);
                effect.velY = 25000;
                break;
            case 2:
                effect.targetX = 31;
                effect.targetY = 23;
                effect.velX = RenderUtil.randomInt(6000);
                effect.velY = 35000;
                break;
            case 3:
                effect.sprite = world.comboCounter.sprite;
                effect.playAction(0, 5, true, false);
                effect.velY = 25000;
                break;
            case 4:
                {
                    int index = RenderUtil.indexOfString("effect_8", Sprite.spriteNames);
                    effect.sprite = Sprite.animations[index];
                    effect.playAction(1, 5, true, false);
                    effect.drawable = false;
                    break;
                }
            case 5:
                effect.targetX = 178;
                effect.targetY = 11;
                effect.velY = 25000;
                break;
            case 6:
                effect.targetX = 189;
                effect.targetY = 11;
                effect.velY = 25000;
                break;
            case 8:
                effect.velX = RenderUtil.randomInt(6000);
                effect.velY = 15000;
                effect.gravity = 1000;
                break;
            case 9:
                effect.velY = 5000;
                effect.gravity = 100;
                break;
            default:
                break;
        }
        effect.fixedSprite = true;
        effect.active = false;
        effect.animateFrames = false;
        effect.hp = value;
        effect.updater = world.frontEffects;
        effect.updater.insertChild(effect, null);
    }

    /**
     * Spawns a projectile at an anchor's position for team 1 with no owner, moving speedX, speedY
     * pixels per tick, into world.enemyShots.
     */
    public static final MapObject spawnProjectileAt(GameObject anchor, Game game, byte type, int unusedX, int unusedY, int speedX, int speedY) {
        MapObject projectile;
        (projectile = new MapObject()).owner = null;
        projectile.animateFrames = false;
        projectile.grounded = false;
        projectile.team = 1;
        projectile.direction = type;
        projectile.drawable = false;
        projectile.hp = projectileDamage[type];
        int startX = anchor.posX >> 10;
        int startY = anchor.posY >> 10;
        projectile.targetX = speedX << 10;
        projectile.targetY = speedY << 10;
        projectile.fixedSprite = true;
        int index = RenderUtil.indexOfString(Sprite.projectileNames[type], Sprite.spriteNames);
        if (Sprite.animations[index] == null) {
            Sprite.animations[index] = Sprite.loadAnimation(Sprite.spriteNames[index]);
        }
        projectile.sprite = Sprite.animations[index];
        projectile.frameSet = 5;
        projectile.playAction(1, projectile.frameSet, true, true);
        projectile.frameDelay = projectileDelay[type];
        projectile.removeOnAnimEnd = projectileRemoveOnEnd[type];
        projectile.removeOnGround = projectileRemoveOnGround[type];
        projectile.velX = projectile.targetX;
        projectile.velY = projectile.targetY;
        // Shots start fixed-position, passing through tiles unless their type clears it below.
        projectile.initBody((byte) 3, startX, startY - 3, 6, 6, true);
        switch (type) {
            // Type 6 falls through into 28, so it is also inactive.
            case 6:
                projectile.fixedPosition = false;
                projectile.removeOnGround = true;
            case 28:
                projectile.active = false;
                break;
            case 7:
            case 9:
                projectile.removeOnAnimEnd = true;
                break;
            case 19:
                projectile.drawable = true;
                projectile.fixedPosition = false;
                break;
            default:
                break;
        }
        projectile.updater = game.enemyShots;
        projectile.updater.insertChild(projectile, null);
        return projectile;
    }

    /**
     * Spawns a projectile at camera-relative x, y for the owner's team, or team 1 without an
     * owner, taking the owner's facing and hp as damage.
     */
    public static final MapObject spawnLinked(MapObject owner, Game game, byte type, int x, int y, int speedX, int speedY) {
        MapObject projectile;
        (projectile = new MapObject()).owner = owner;
        projectile.animateFrames = false;
        projectile.grounded = false;
        if (owner != null) {
            projectile.team = owner.team;
        } else {
            projectile.team = 1;
        }
        projectile.direction = type;
        projectile.drawable = false;
        projectile.hp = projectileDamage[type];
        // A negative coordinate is moved up by 256, so -10 becomes 246.
        if (y < 0) {
            y += 256;
        }
        if (x < 0) {
            x += 256;
        }
        int startX = x + game.map.cameraX;
        int startY = y + game.map.cameraY;
        projectile.targetX = speedX << 10;
        projectile.targetY = speedY << 10;
        projectile.fixedSprite = true;
        int index = RenderUtil.indexOfString(Sprite.projectileNames[type], Sprite.spriteNames);
        if (Sprite.animations[index] == null) {
            Sprite.animations[index] = Sprite.loadAnimation(Sprite.spriteNames[index]);
        }
        projectile.sprite = Sprite.animations[index];
        if (owner != null) {
            projectile.frameSet = owner.frameSet;
            projectile.hp = owner.hp;
        } else {
            projectile.frameSet = 5;
        }
        projectile.playAction(1, projectile.frameSet, true, true);
        projectile.frameDelay = projectileDelay[type];
        projectile.removeOnAnimEnd = projectileRemoveOnEnd[type];
        projectile.removeOnGround = projectileRemoveOnGround[type];
        projectile.velX = projectile.targetX;
        projectile.velY = projectile.targetY;
        projectile.initBody((byte) 3, startX, startY - 3, 6, 6, true);
        switch (type) {
            case 6:
                projectile.fixedPosition = false;
                projectile.removeOnGround = true;
            case 28:
                projectile.active = false;
                break;
            case 7:
            case 9:
                projectile.removeOnAnimEnd = true;
                break;
            case 19:
                projectile.drawable = true;
                projectile.fixedPosition = false;
                break;
            default:
                break;
        }
        if (owner != null) {
            // Shots from units in actors go to the player shot list; all others go to the
            // enemy list.
            projectile.updater = owner.updater == game.actors ? game.playerShots : game.enemyShots;
        } else {
            projectile.updater = game.enemyShots;
        }
        projectile.updater.insertChild(projectile, null);
        return projectile;
    }

    /**
     * Spawns a projectile with its type's table speed at pixel x, y. aim 1 mirrors it
     * horizontally, 2 sets the vertical speed to the negated horizontal one, 3 turns the
     * horizontal speed into vertical, -1 leaves it still. owner must be given, since its facing
     * and hp are copied.
     */
    public static final MapObject spawnProjectile(MapObject owner, Game game, byte type, int x, int y, int aim) {
        MapObject projectile;
        (projectile = new MapObject()).owner = owner;
        projectile.animateFrames = false;
        projectile.grounded = false;
        if (owner != null) {
            projectile.team = owner.team;
        } else {
            projectile.team = 0;
        }
        projectile.direction = type;
        projectile.drawable = false;
        projectile.hp = projectileDamage[type];
        projectile.targetX = projectileSpeedX[type] << 10;
        projectile.targetY = projectileSpeedY[type] << 10;
        projectile.fixedSprite = true;
        int index = RenderUtil.indexOfString(Sprite.projectileNames[type], Sprite.spriteNames);
        if (Sprite.animations[index] == null) {
            Sprite.animations[index] = Sprite.loadAnimation(Sprite.spriteNames[index]);
        }
        projectile.sprite = Sprite.animations[index];
        projectile.playAction(1, owner.frameSet, true, true);
        projectile.hp = owner.hp;
        projectile.lifeStep = projectileLifeStep[type];
        projectile.frameDelay = projectileDelay[type];
        projectile.removeOnAnimEnd = projectileRemoveOnEnd[type];
        projectile.removeOnGround = projectileRemoveOnGround[type];
        if (aim == 1) {
            projectile.targetX = -projectile.targetX;
            projectile.accelX = -projectile.accelX;
        } else if (aim == 2) {
            projectile.targetY = -projectile.targetX;
        } else if (aim == 3) {
            projectile.targetY = projectile.targetX;
            projectile.targetX = 0;
        } else if (aim == -1) {
            projectile.targetY = 0;
            projectile.targetX = 0;
        }
        // At-player types start at the player; when the player is in the air, at a height taken
        // from the player's platform cell.
        if (projectileAtPlayer[type]) {
            x = game.player.posX >> 10;
            if (game.player.grounded) {
                y = game.player.posY >> 10;
            } else if (game.player.cell != null) {
                y = (game.player.cell.posY + 1) * game.map.tileHeight;
            }
        } else if (projectileAimed[type]) {
            int distance;
            if ((distance = fixedDistance(x << 10, y << 10, game.player.posX, game.player.posY + 30720)) == 0) {
                distance = 1;
            }
            int dirX = FixedMath.div(FixedMath.sub(game.player.posX, x << 10), distance);
            int dirY = FixedMath.div(FixedMath.sub(game.player.posY + 30720, y << 10), distance);
            int speed = FixedMath.mul(120, FixedMath.toFixed(100));
            projectile.targetX = FixedMath.mul(speed, dirX);
            projectile.targetY = FixedMath.mul(speed, dirY);
        }
        switch (type) {
            case 3:
                projectile.targetX = -projectile.targetX;
                break;
            case 5:
                projectile.targetX = 0;
                projectile.targetY = 0;
                break;
            case 8:
                projectile.removeOnAnimEnd = false;
                projectile.playAction(0, projectile.frameSet, true, true);
                break;
            case 17:
            case 23:
                projectile.active = false;
                break;
            case 21:
                {
                    // Souls get a random speed, drag back through accelX and vertically toward 0,
                    // and start a follower chain.
                    projectile.animateFrames = false;
                    projectile.targetX = RenderUtil.randomJitter(2, 2, 6) << 10;
                    projectile.targetY = RenderUtil.randomJitter(2, 2, 6) << 10;
                    projectile.active = false;
                    projectile.accelX = -360;
                    if (projectile.targetY > 0) {
                        projectile.accelY = -100;
                    } else if (projectile.targetY < 0) {
                        projectile.accelY = 100;
                    }
                    projectile.lifeStep = -1;
                    projectile.removeOnGround = false;
                    spawnProjectile(projectile, game, (byte) 22, x, y, aim);
                    break;
                }
            case 22:
                {
                    // builds a short trail of three followers behind the leading projectile
                    if (++spawnCounter > 2) {
                        spawnCounter = 0;
                        return projectile;
                    }
                    projectile.removeOnGround = false;
                    projectile.active = false;
                    projectile.lifeStep = -1;
                    projectile.playAction(spawnCounter, owner.frameSet, true, true);
                    spawnProjectile(projectile, game, (byte) 22, x, y, aim);
                    break;
                }
            case 27:
                projectile.targetX = 0;
                projectile.targetY = 0;
                break;
            default:
                break;
        }
        projectile.velX = projectile.targetX;
        projectile.velY = projectile.targetY;
        projectile.initBody((byte) 3, x, y, 0, 0, true);
        switch (type) {
            case 12:
                projectile.fixedPosition = false;
                break;
            case 18:
                // Type 18 snaps to its column's ground line.
                projectile.posY = groundRows[x / game.map.tileWidth] * game.map.tileHeight << 10;
                break;
            default:
                break;
        }
        // Owners in world.actors fire into playerShots, others into enemyShots.
        if (owner != null) {
            projectile.updater = owner.updater == game.actors ? game.playerShots : game.enemyShots;
        } else {
            projectile.updater = game.playerShots;
        }
        projectile.updater.insertChild(projectile, null);
        return projectile;
    }

    public final int getAnimId() {
        return animState[1];
    }

    public final int getActionFrame() {
        return animState[2];
    }

    /**
     * Attack box value for the current frame id, or 0 when the frame has none.
     */
    public final int getAttackBox(int index) {
        short[][] boxes = this.attackBoxes;
        if (boxes[animState[0]] == null) {
            return 0;
        }
        return boxes[animState[0]][index];
    }

    private int getBodyBox(int index) {
        short[][] boxes = this.bodyBoxes;
        if (boxes[animState[0]] == null) {
            return 0;
        }
        return boxes[animState[0]][index];
    }

    public final int getFrameId() {
        return animState[0];
    }

    /**
     * Calls setFacing(2), switching to mirrored boxes and facing 2 as a side effect, then returns
     * that frame's body box or null.
     */
    public final short[] getBodyBoxes(int frameId) {
        setFacing(2);
        if (bodyBoxes != null && frameId < bodyBoxes.length && bodyBoxes[frameId] != null) {
            return bodyBoxes[frameId];
        }
        return null;
    }

    /** Drops the session counters, the totals, the pending score and the play time. */
    public static void clearAll() {
        commitStats(null);
        resetStats();
    }

    /**
     * Runs when the trigger that owns this object fires again while the object still exists: the
     * object is shown and takes part in collisions again.
     */
    public final void reload() {
        active = true;
        drawable = true;
    }

    /**
     * Starts an action through setAction; negative actions are ignored and errors are printed.
     */
    public final void playAction(int action, int facing, boolean restart, boolean looping) {
        if (action >= 0) {
            try {
                setAction(action, -1, facing, restart, looping);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("mo_type ==" + kind);
                System.out.println("mo_frame==" + typeId);
                System.out.println("act_id==" + action);
                return;
            }
        }
    }

    /**
     * Switches action only when restart is set or the previous action finished; resets the frame
     * and tick counters, reads the first frame id and applies facing. Returns false when no sprite
     * is set.
     */
    public final boolean setAction(int action, int unused, int facing, boolean restart, boolean looping) {
        if (restart | frameDone) {
            animState[1] = action;
            animState[2] = 0;
            animState[3] = 0;
            if (sprite == null) {
                return false;
            }
            animState[0] = frameIdOf(sprite, animState[1], animState[2]);
            frameDone = false;
            loop = looping;
            overrideAnim = -1;
            lastAnim = animState[1];
            setFacing(facing);
            // lastAnim ends at -1, so a looping action restarts at its first frame.
            lastAnim = -1;
            return true;
        }
        return false;
    }

    /**
     * Facing 2 selects the sprite's mirrored attack and body boxes, other values the normal ones;
     * nothing changes without a sprite.
     */
    public final void setFacing(int facing) {
        if (sprite != null) {
            if (facing == 2) {
                attackBoxes = sprite.mirroredAttackBoxes;
                bodyBoxes = sprite.mirroredBodyBoxes;
            } else {
                attackBoxes = sprite.attackBoxes;
                bodyBoxes = sprite.bodyBoxes;
            }
            frameSet = (byte) facing;
        }
    }

    /**
     * Ticks the fixed-sprite animation. actionFrames stores four shorts per action frame: frame
     * id, duration in ticks, x shift, y shift. With duration 3 and extraFrameTicks 1 the frame
     * lasts 4 ticks. Past the last frame a looping action restarts and a held one stays on its
     * last frame; either way true is returned.
     */
    public final boolean advanceFrame() {
        try {
            boolean finished = false;
            animState[3]++;
            if (animState[3] < sprite.actionFrames[animState[1]][(animState[2] << 2) + 1] + extraFrameTicks) {
                return false;
            }
            extraFrameTicks = 0;
            animState[2]++;
            if (animState[2] > sprite.actionLengths[animState[1]] - 1) {
                if (loop) {
                    animState[2] = lastAnim != -1 ? lastAnim : 0;
                } else {
                    animState[2]--;
                }
                finished = true;
            }
            animState[0] = frameIdOf(sprite, animState[1], animState[2]);
            animState[3] = 0;
            return finished;
        } catch (Exception e) {
            System.out.println("draw mo_type ==" + kind);
            System.out.println("draw frame==" + typeId);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The frame id is the first of the four shorts.
     */
    private static int frameIdOf(Animation animation, int action, int frame) {
        return animation.actionFrames[action][frame << 2];
    }

    /**
     * Draws the current frame, then advances it unless holdFrame is set.
     */
    public final void drawAt(Graphics graphics, int x, int y, boolean holdFrame, boolean mirror, boolean unused) {
        int frameId = overrideAnim != -1 ? overrideAnim : animState[0];
        drawFrame(sprite, graphics, x, y, frameId, animState[1], animState[2], mirror, false);
        if (!holdFrame) {
            frameDone = advanceFrame();
        }
    }

    /**
     * Draws every part of a frame: frameParts holds four shorts per part (part index, flags, x, y)
     * and partTable five per part. Mirroring negates the part offsets, and the action frame's
     * shift is added afterwards.
     */
    public static void drawFrame(Animation animation, Graphics graphics, int x, int y, int frameId, int actionId, int actionFrame, boolean mirrorX,
            boolean mirrorY) {
        short[] parts;
        int length = (parts = animation.frameParts[frameId]).length;
        short shiftX = actionId == -1 ? (short) 0 : animation.actionFrames[actionId][(actionFrame << 2) + 2];
        short shiftY = actionId == -1 ? (short) 0 : animation.actionFrames[actionId][(actionFrame << 2) + 3];
        for (int index = 0; index < length; index += 4) {
            int partIndex = (parts[index] & 0xffff) * 5;
            int flags = parts[index + 1] & 0xff;
            int partX;
            if (mirrorX) {
                partX = x - parts[index + 2];
            } else {
                partX = x + parts[index + 2];
            }
            int shiftedX = partX + shiftX;
            int partY;
            if (mirrorY) {
                partY = y - parts[index + 3];
            } else {
                partY = y + parts[index + 3];
            }
            drawPart(graphics, animation, partIndex, flags, shiftedX, partY + shiftY, mirrorX, mirrorY);
        }
    }

    /**
     * Returns {centre x - 1, centre y, width, height} of one part in frame coordinates, or null
     * for a part index beyond the frame's part count.
     */
    public static int[] getPartRect(Animation animation, int frameId, int part) {
        short[] parts;
        if (part <= (parts = animation.frameParts[frameId]).length / 4) {
            int partIndex = (parts[part << 2] & 0xffff) * 5;
            short[] partData;
            short partWidth = (partData = animation.partTable)[partIndex + 3];
            short partHeight = partData[partIndex + 4];
            return new int[]{parts[(part << 2) + 2] + partWidth / 2 - 1, parts[(part << 2) + 3] + partHeight / 2, partWidth, partHeight};
        }
        return null;
    }

    /**
     * Draws one part. A partTable entry holds the source in its first short (bit 7 marks a shape,
     * the low 7 bits pick an image through imageIds, bits from 8 up a palette index), the clip
     * position in the image and the size. Flag bits 0 and 1 flip, combined with mirroring by XOR.
     */
    public static void drawPart(Graphics graphics, Animation animation, int partIndex, int flags, int x, int y, boolean mirrorX, boolean mirrorY) {
        short[] partData = animation.partTable;
        byte[] imageIds = animation.imageIds;
        int isShape;
        int source;
        if ((isShape = (partData[partIndex] & 0x80) != 0 ? 1 : 0) != 0) {
            // Shape parts map to -128..-1; -7 is a filled triangle and -2 a filled rectangle, the
            // others draw nothing.
            source = (partData[partIndex] & 0x7f) - 128;
        } else {
            source = imageIds[partData[partIndex] & 0x7f];
        }
        int clipX = partData[partIndex + 1];
        int clipY = partData[partIndex + 2];
        int partWidth = partData[partIndex + 3];
        int partHeight = partData[partIndex + 4];
        boolean flipX = mirrorX ^ (flags & 1) != 0;
        boolean flipY = mirrorY ^ (flags & 2) != 0;
        // Mirrored parts move left by their width so they flip around x.
        int drawX = x - (mirrorX ? partWidth : 0);
        int drawY = y - (mirrorY ? partHeight : 0);
        if (source < 0) {
            if (flipX) {
                switch (source) {
                    case -7:
                        clipX = -clipX;
                        partWidth = -partWidth;
                        break;
                    default:
                        break;
                }
            }
            if (flipY) {
                switch (source) {
                    case -7:
                        clipY = -clipY;
                        partHeight = -partHeight;
                        break;
                    default:
                        break;
                }
            }
        }
        int transform;
        // Transform codes: 0 none, 1 x flip, 2 y flip, 3 both; both flips equal a half turn, which
        // is transform 3 in the MIDP Sprite constants.
        if (!flipX && !flipY) {
            transform = 0;
        } else if (flipX && !flipY) {
            transform = 1;
        } else if (!flipX && flipY) {
            transform = 2;
        } else {
            transform = 3;
        }
        if (source >= 0) {
            // Parts wholly off screen are skipped.
            if (drawX + partWidth >= 0 && drawX <= GameCanvas.screenWidth && drawY <= GameCanvas.screenHeight && drawY + partHeight >= 0) {
                Image image = Sprite.s_image[source];
                if (transform == 0) {
                    int anchor = 0;
                    int anchorX = 0;
                    int anchorY = 0;
                    switch (anchor) {
                        case 3:
                            anchorX = partWidth >> 1;
                            anchorY = partHeight >> 1;
                            break;
                        case 6:
                            anchorY = partHeight >> 1;
                            break;
                        case 10:
                            anchorX = partWidth;
                            anchorY = partHeight >> 1;
                            break;
                        case 17:
                            anchorX = partWidth >> 1;
                            break;
                        case 24:
                            anchorX = partWidth;
                            break;
                        case 33:
                            anchorX = partWidth >> 1;
                            anchorY = partHeight;
                            break;
                        case 36:
                            anchorY = partHeight;
                            break;
                        case 40:
                            anchorX = partWidth;
                            anchorY = partHeight;
                            break;
                        default:
                            break;
                    }
                    int[] anchorOffset = {-anchorX, -anchorY};
                    // Unflipped images are clipped to the part and drawn offset by the clip
                    // position, then the clip is reset to the screen plus 20.
                    graphics.setClip(drawX + anchorOffset[0], drawY + anchorOffset[1], partWidth, partHeight);
                    graphics.drawImage(image, drawX - clipX + anchorOffset[0], drawY - clipY + anchorOffset[1], 0);
                    graphics.setClip(0, 0, GameCanvas.screenWidth + 20, GameCanvas.screenHeight + 20);
                } else {
                    // horizontal flip maps to TRANS_MIRROR (2), vertical flip to TRANS_MIRROR_ROT180 (1)
                    if (transform == 2) {
                        transform = 1;
                    } else if (transform == 1) {
                        transform = 2;
                    }
                    try {
                        graphics.drawRegion(image, clipX, clipY, partWidth, partHeight, transform, drawX, drawY, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        } else {
            switch (source) {
                case -7:
                    graphics.setColor(animation.palette[partData[partIndex] >> 8]);
                    graphics.fillTriangle(drawX, drawY, drawX + clipX, drawY + clipY, drawX + partWidth, drawY + partHeight);
                    break;
                case -6:
                    return;
                case -5:
                    return;
                case -4:
                    return;
                case -3:
                    return;
                case -2:
                    graphics.setColor(animation.palette[partData[partIndex] >> 8]);
                    graphics.fillRect(drawX, drawY, partWidth, partHeight);
                    return;
                case -1:
                    return;
                default:
                    break;
            }
        }
    }
}
