import javax.microedition.lcdui.Graphics;

/**
 * A unit on the map: the player (controlType 0), a scripted or friendly unit (1), a monster
 * (2) or a rival of the team mode (3). MapObject does the physics, the collisions, the damage
 * and the deaths; this class reads the keys or runs the simple monster behaviour, and holds the
 * player's profile in its static fields (level, money, stats, skills, carried stats).
 */
public class Config extends MapObject {
    private int flashTicks;
    // The player's profile. Percentages and bonuses are per thousand, as MapObject reads them.
    public static int gold;
    public static int gems;
    public static int exp;
    public static int playerLevel = 1;
    /**
     * Experience needed for the next level. Level 1 needs 24 + 50 + 9 = 83, and level 2 needs 24 +
     * 200 + 18 = 242.
     */
    public static int expToNext = 24 + 50 * playerLevel * playerLevel + 9 * playerLevel;
    public static long experienceTotal;
    public static int skillPoints;
    public static int statPoints;
    public static int strength;
    public static int agility;
    public static int intellect;
    public static int attack;
    public static int speed;
    public static int luck;
    public static int accuracy;
    public static int dodge;
    public static int delayPercent;
    public static int speedPercent;
    /**
     * In milliseconds. The attack key is ignored until now - stateTime reaches attackDelay.
     */
    public static int baseAttackDelay = 300;
    public static int attackDelay = baseAttackDelay;
    public static int curHp = 100;
    public static int maxHp = 100;
    public static int curMana = 100;
    public static int maxMana = 100;
    public static int manaGain;
    public static int lifeSteal;
    public static int expBonus;
    public static int soulBonus;
    public static int goldBonus;
    public static int dropBonus;
    public static boolean godMode;
    public static boolean allUnlocked;
    public static boolean freeUpgrade;
    public static boolean autoEquip = true;
    public static boolean hintsEnabled;
    public static boolean flagCaptured;
    public static boolean dialogConfirmed;
    public static boolean firstOption = true;
    public static int lifeBarOffset;
    public static GameItem equippedWeapon;
    public static Debug[] skillTable = new Debug[15];
    public static Companion[] companions = new Companion[4];
    /** Stats carried from one level to the next and into the save; [0] -1 means none. */
    public static long[] savedStats = new long[16];
    // The unit.
    public byte controlType;
    public byte role;
    public int monsterType;
    public int monsterLevel;
    public int statusEffect;
    public int defense;
    public int hitRate;
    public int evasion;
    public int critical;
    public int magic;
    public int spirit;
    public int armor;
    /**
     * Fixed point with 10 fractional bits: 6144 is 6 px a tick, used directly as the walking
     * velocity.
     */
    public long moveInterval = 6144L;
    public long baseMoveInterval = moveInterval;
    public int lives;
    public int deaths;
    public int damageTaken;
    public int damageDealt;
    public int weaponType;
    public int weaponValue;
    public boolean isSummon;
    public boolean hasFlag;
    public boolean locked;
    public boolean released;
    public boolean moving;
    public boolean finished = true;
    public boolean inactive;
    public long stateTime;
    public int comboCount;
    public int spawnPhase;
    /**
     * 15360 is 15 px and 8192 is 8 px a tick in the same fixed-point format.
     */
    public int knockUpSpeed = 15360;
    public int knockBackSpeed = 8192;
    public int scrollSpeed;
    public int marginX;
    public int destX;
    public int destY;
    public MapObject mount;
    public Config partner;
    public GameObject group;
    public GameObject spawner;

    /** The player, at pixel x, y; controlType is 0 and role picks sword (0) or gun (1). */
    public Config(byte controlType, int x, int y, GameObject list, byte role) {
        super("mc");
        this.controlType = controlType;
        this.role = role;
        initialized = true;
        setFacing(5);
        // The body size is taken from the sprite's body box 1: width is right minus left, height
        // is bottom minus top.
        initBody((byte) 1, x, y, sprite.bodyBoxes[1][2] - sprite.bodyBoxes[1][0], sprite.bodyBoxes[1][3] - sprite.bodyBoxes[1][1], false);
        isUnit = true;
        updater = list;
        updater.insertChild(this, null);
        idle();
    }

    /**
     * A unit of MapObject kind 5 (monster), 12 (boss) or 14 (the flying partner) at fixed-point
     * x, y, drawn with the animation named by its type. Its stats come from the Enemies.dat row
     * of its type and level; a spawned unit counts in its spawner, which destroy() notifies.
     */
    public Config(GameObject spawner, GameObject def, byte kind, byte level, byte type, int x, int y, GameObject list) {
        super(Sprite.s_mapName[type]);
        this.spawner = spawner;
        monsterType = type;
        monsterLevel = level;
        // In load type 1 (team mode) an enemy is a rival (3), otherwise a monster (2).
        controlType = (byte) (Game.loadType == 1 ? 3 : 2);
        initialized = true;
        setFacing(5);
        // This constructor takes fixed-point coordinates, so >> 10 turns them into the pixels
        // initBody expects.
        initBody(kind, x >> 10, y >> 10, sprite.bodyBoxes[1][2] - sprite.bodyBoxes[1][0], sprite.bodyBoxes[1][3] - sprite.bodyBoxes[1][1], false);
        if (kind == 14) {
            // The flying partner keeps behind the player and scrolls with it.
            controlType = 1;
            world.partner = this;
            partner = world.player;
            world.player.partner = this;
            scrollSpeed = world.player.scrollSpeed;
        } else {
            // Row: attack, defense, hit rate, evasion, critical, walk speed in pixels; the long is life.
            short[] stats = monsterStats[type][level];
            life = maxLife = monsterLife[type][level][0];
            hp = stats[0];
            defense = stats[1];
            hitRate = stats[2];
            evasion = stats[3];
            critical = stats[4];
            // Pixels to fixed point, e.g. a walk speed of 3 becomes 3072.
            moveInterval = baseMoveInterval = stats[5] << 10;
        }
        isUnit = true;
        if (kind == 12) {
            world.boss = this;
            world.bossFight = true;
        }
        updater = list;
        updater.insertChild(this, null);
        idle();
    }

    /**
     * A unit of another kind (1 for people) at pixel x, y, drawn like the player; a friendly one
     * stands still unless a script moves it.
     */
    public Config(int x, int y, byte kind, boolean friendly) {
        super("mc");
        controlType = (byte) (friendly ? 1 : Game.loadType == 1 ? 3 : 2);
        team = (byte) (friendly ? 0 : 1);
        initialized = true;
        setFacing(5);
        initBody(kind, x, y, sprite.bodyBoxes[1][2] - sprite.bodyBoxes[1][0], sprite.bodyBoxes[1][3] - sprite.bodyBoxes[1][1], false);
        isUnit = true;
        updater = friendly ? world.actors : world.enemies;
        updater.insertChild(this, null);
        idle();
    }

    /**
     * Actions: the player's set starts at 1 for the sword and 26 for the gun and runs idle, walk,
     * jump and three attack steps; other units use 0 idle, 1 walk and 2 attack.
     */
    public void tickLogic() {
        if (fixedSprite) {
            frameDone = advanceFrame();
        }
        // Each side reads its own team's clock. Every timer below (stateTime, timer) is compared
        // against that clock.
        now = team == 0 ? world.team0Clock : world.team1Clock;
        // First action of the unit's set: 0 for non-players, 1 for the sword, 26 for the gun.
        int base = controlType != 0 ? 0 : role == 0 ? 1 : 26;
        if (frameDone && !finished) {
            finished = true;
        }
        // Status 2 is the blinking immunity that revive() starts; it ends 2000 ms after timer.
        if (statusEffect == 2 && now - timer > 2000L) {
            statusEffect = 0;
            flipped = false;
        }
        if (kind == 12) {
            world.bossHpMax = maxLife;
            world.bossHp = life;
        }
        if (life <= 0L) {
            // Dying: the body flies off as checkDeath sent it and leaves the world once it has
            // lain a second; destroy() then gives the rewards or opens the death menu.
            if (active) {
                active = false;
                stateTime = now;
            }
            if (grounded) {
                velX = 0;
                if (now - stateTime > 1000L) {
                    removeSelf();
                }
            }
        } else if (destX != 0) {
            // A script walks the unit to destX at speed pixels per tick.
            int step = speed << 10;
            int dx = destX - posX;
            // Clamps the step to plus or minus step. For example, with speed 2 the step is 2048,
            // so dx 5000 moves 2048. Once the rest fits in one step, velX equals dx and the walk
            // ends. A destX of 0 means no target, so x 0 itself cannot be a destination.
            velX = dx > step ? step : dx < -step ? -step : dx;
            if (world.gameType == 1) {
                velY = destY - posY;
            }
            if (velX == dx) {
                destX = 0;
            }
        } else if (controlType == 0 && state == 98 && !locked) {
            // The player's hit and dodge rates and walking speed follow its profile, equipment
            // and skills included, also in a new level.
            hitRate = accuracy;
            evasion = dodge;
            // speedPercent is per thousand: 200 makes 1.2 times the base, e.g. 6144 becomes 7372.
            moveInterval = (1000 + speedPercent) * baseMoveInterval / 1000L;
            int keys = Debug.handleKeyMask(GameCanvas.keyState);
            int walk = (int) moveInterval;
            // Key bit 8 walks left and bit 16 walks right; with both held, left wins.
            velX = (keys & 8) != 0 ? -walk : (keys & 16) != 0 ? walk : 0;
            if (!finished && grounded) {
                velX = 0;
            }
            if (world.gameType == 1) {
                // Type 1 maps are walked in two dimensions. In side view bit 2 jumps at 25 px a
                // tick, but only from the ground once the current action has finished.
                velY = (keys & 2) != 0 ? walk : (keys & 4) != 0 ? -walk : 0;
            } else if ((keys & 2) != 0 && grounded && finished) {
                velY = 25600;
                grounded = false;
            }
            if ((keys & 0x20) != 0 && now - stateTime >= attackDelay) {
                // Pressing again during an attack chains the next of its three steps.
                comboCount = finished ? 0 : (comboCount + 1) % 3;
                setState((byte) 98, base + 3 + comboCount);
                if (role == 1 || world.gameType == 1) {
                    fire((byte) 0, frameSet == 2 ? 1 : 0);
                }
            }
            if ((keys & 0xc00) != 0) {
                // The bits are cleared so one press casts once: 0x400 casts skill 0, 0x800 casts
                // skill 1.
                GameCanvas.keyState &= ~0xc00;
                world.castSkill((keys & 0x400) != 0 ? 0 : 1);
            }
            if ((keys & 0x1000) != 0 && !world.slowMotion && curMana == maxMana) {
                // Skill time spends a full mana bar: everyone else runs at a third of the speed.
                curMana = 0;
                world.slowMotion = true;
                world.slowMotionTarget = team;
            }
            if ((keys & 0x2000) != 0) {
                // Weapon change: the other slot's weapon and attack buttons take over.
                GameCanvas.keyState &= ~0x2000;
                // The old weapon's bonuses come off before the role flips. The new slot's bonuses
                // are then added, or the weapon in use becomes null for an empty slot.
                GameState.refreshItem(equippedWeapon, false);
                role = (byte) (1 - role);
                GameItem weapon = role == 0 ? GameState.equippedPrimary : GameState.equippedSecondary;
                if (weapon == null) {
                    refreshEquipment(null);
                } else {
                    GameState.refreshItem(weapon, true);
                }
                GameCanvas.switchAttackMode(role == 0);
                idle();
            }
            if ((keys & 0x4000) != 0) {
                GameCanvas.keyState &= ~0x4000;
                // Uses the first item of bag 3; an empty bag does nothing.
                if (GameState.bags[3].size() > 0) {
                    ((GameItem) GameState.bags[3].get(0)).consume(0, 3, 0);
                }
            }
        } else if (controlType == 1 && partner != null) {
            // The partner closes an eighth of the gap each tick toward a point 80 px (81920) to
            // the player's left.
            velX = (partner.posX - 81920 - posX) / 8;
            velY = (partner.posY - posY) / 8;
        } else if (controlType >= 2 && state == 98 && world.player != null) {
            // Monsters and rivals turn to the player, walk up to it and strike every 1.5 s.
            int dx = world.player.posX - posX;
            // It walks until it is within 30 px (30720) beyond its half width of the player.
            if (absValue(dx) > halfWidth + 30720) {
                velX = dx < 0 ? (int) -moveInterval : (int) moveInterval;
            } else {
                velX = 0;
                setFacing(dx < 0 ? 2 : 5);
                if (finished && now - stateTime > 1500L) {
                    setState((byte) 98, 2);
                }
            }
        }
        if (velX != 0 && finished && state == 98) {
            setFacing(velX < 0 ? 2 : 5);
        }
        // posY grows upward, so in side view a grounded unit drops any downward speed.
        if (grounded && velY < 0 && world.gameType == 0) {
            velY = 0;
        }
        if (mount != null) {
            // The mount is kept at the rider's position every tick.
            mount.posX = posX;
            mount.posY = posY;
        }
        moving = velX != 0;
        if (finished && life > 0L) {
            // Air (player in side view only) plays jump, moving plays walk, otherwise idle. Only a
            // finished action is replaced, so attacks play out, and only a changed one is
            // restarted.
            int next = controlType == 0 && !grounded && world.gameType == 0 ? base + 2 : moving ? base + 1 : base;
            if (animState[1] != next) {
                playAction(next, frameSet, true, true);
            }
        }
        moveStep(velX, velY);
        // Landing ends a hit (state 0 or a collider state), a stun and the air-hit count.
        if (grounded) {
            hitOnce = false;
            hitAgain = false;
            hurt = false;
            if (stunned) {
                stunned = false;
                drawable = true;
            }
            // State 2 (knocked out) and 98 (normal) are kept on landing.
            if (state != 2 && state != 98) {
                state = 98;
                velX = 0;
            }
        }
        // A blow lands once per frame of its attacker (MapObject.onCollide): it ends when the
        // attacker shows another frame, so the next attack's same frame lands again.
        if (lastAttacker != null && lastAttacker.animState[0] != lastAttackerFrame) {
            lastAttacker = null;
        }
        // A stun from this tick blocks the player's input on the next tick.
        locked = stunned;
    }

    /**
     * Called by checkCollisions (isUnit is set for every unit): a unit is tested with its body swept
     * over the whole step, so a fast one cannot pass a pickup or a blow.
     */
    public void beforeCollide() {
        updateBounds(true, false);
    }

    /**
     * A unit hits with the attack box of its current frame, mirrored like the body box; a frame
     * without one hits nothing. Friendly units touch with the body, e.g. to open the shop.
     */
    public boolean overlaps(MapObject other) {
        if (controlType == 1) {
            return super.overlaps(other);
        }
        // Box values are pixels relative to the position; << 10 brings them to fixed point.
        int attackLeft = posX + (getAttackBox(0) << 10);
        int attackRight = posX + (getAttackBox(2) << 10);
        int attackTop = posY - (getAttackBox(3) << 10);
        int attackBottom = posY - (getAttackBox(1) << 10);
        // A zero-width box (left equals right) hits nothing.
        return attackRight != attackLeft && other.right > attackLeft && other.left < attackRight && other.bottom > attackTop && other.top < attackBottom;
    }

    /** Shoots a projectile of the given type from the middle of the body; aim 1 shoots left. */
    public void fire(byte type, int aim) {
        // The shot starts 30 px above the feet.
        spawnProjectile(this, world, type, posX >> 10, (posY >> 10) + 30, aim);
    }

    /** A script or an attack sets the state; a non-negative action starts playing once. */
    public void setState(byte state, int action) {
        this.state = state;
        stateTime = now;
        if (action >= 0) {
            playAction(action, frameSet, true, false);
            // The action counts as unfinished until tickLogic sees frameDone.
            finished = false;
        }
    }

    public void idle() {
        velX = 0;
        moving = false;
        finished = true;
        state = 98;
        // The same base action as tickLogic: 0 for other units, 1 for the sword, 26 for the gun.
        playAction(controlType != 0 ? 0 : role == 0 ? 1 : 26, frameSet, true, true);
    }

    /** Back on its feet with full life and two seconds of blinking immunity. */
    public void revive() {
        life = maxLife;
        active = true;
        stunned = false;
        drawable = true;
        statusEffect = 2;
        // A unit no longer in any list is put back into world.actors.
        if (updater == null) {
            updater = world.actors;
            updater.insertChild(this, null);
        }
        idle();
        // Starts the 2000 ms immunity that tickLogic measures from timer.
        timer = now;
    }

    /** A script takes the unit out of the world; respawn() brings it back. */
    public void kill() {
        inactive = true;
        updater.removeChild(updater.findChild(this));
    }

    public void respawn() {
        inactive = false;
        updater.insertChild(this, null);
    }

    /** The flying stage: the player faces right and scrolls 4 px a tick at the end. */
    public void startFlying() {
        // 4096 is 4 px a tick in fixed point.
        scrollSpeed = 4096;
        setFacing(5);
    }

    /** A unit mounting anew leaves its old mount behind on the map. */
    public void prepareMount() {
        if (mount != null) {
            // The old mount goes into dropList and is drawn on its own again.
            mount.updater = world.dropList;
            mount.updater.insertChild(mount, null);
            mount.drawable = true;
            mount = null;
        }
        idle();
    }

    public void drawExtra(Graphics graphics, int x, int y) {
        if (mount != null) {
            // Mirrored like the unit when frameSet is 2, the left-facing set that fire also aims
            // by.
            mount.drawAt(graphics, x, y + mount.yOffset, false, frameSet == 2, false);
        }
    }

    /** A knocked-out rival lies down; checkDeath gives it the flight. */
    public void knockOut() {
        setState((byte) 2, 0);
    }

    /** The life bar blinks for a few frames after a hit. */
    public void flash() {
        flashTicks = 6;
    }

    /** The life bar above the player; x, y is the screen position of its feet. */
    public void paintStatus(Graphics graphics, int x, int y) {
        // The decrement follows the test, so counts 5, 3 and 1 skip drawing: three hidden frames
        // out of six.
        if (flashTicks > 0 && (flashTicks-- & 1) != 0) {
            return;
        }
        int top = y - (height >> 10) - 8;
        graphics.setColor(0);
        // lifeBarOffset must be negative: the bar spans x + offset to x - offset, e.g. -20 gives
        // 40 px centred on x.
        graphics.fillRect(x + lifeBarOffset, top, -2 * lifeBarOffset, 4);
        graphics.setColor(16711680);
        // The red part scales with life / maxLife using long arithmetic; maxLife must not be 0.
        graphics.fillRect(x + lifeBarOffset, top, (int) (-2 * lifeBarOffset * life / maxLife), 4);
    }

    /** One level up; the caller has made sure exp reached expToNext. */
    public void levelUp() {
        // Extra exp carries over: 90 at level 1 leaves 90 - 83 = 7.
        exp -= expToNext;
        experienceTotal += expToNext;
        playerLevel++;
        expToNext = 24 + 50 * playerLevel * playerLevel + 9 * playerLevel;
        skillPoints++;
    }

    /** Raises the player to the given level (a cheat). */
    public void grant(int level) {
        while (playerLevel < level) {
            // Each level is granted with exactly the exp needed, so exp ends at 0 and any exp held
            // before is replaced.
            exp = expToNext;
            levelUp();
        }
    }

    /**
     * Makes item the weapon in use, the one the status screen shows; its bonuses are added and
     * removed by GameState.refreshItem.
     */
    public static void refreshEquipment(GameItem item) {
        equippedWeapon = item;
    }

    /** After a paid upgrade of the weapon in use, the player shows the upgrade effect. */
    public static void applyUpgrade(GameItem item) {
        // The effect shows only for the weapon in use while a level with a player runs.
        if (item == equippedWeapon && Game.instance != null && Game.instance.player != null) {
            spawnEffect(world, (byte) 12, Game.instance.player.posX, Game.instance.player.posY, 0, 0, 0, 0, 0, true);
        }
    }

    /**
     * A passive skill's effect: stat indexes GameItem.statNames and amount is added to the
     * matching stat (crit damage, 4, has none); removeEffect takes it off again.
     */
    public void addEffect(int stat, int amount) {
        // Cases 7, 8, 11 and 12 change this unit; the rest change the static profile. Index 4 and
        // unknown indexes fall to default.
        switch (stat) {
            case 0:
                lifeSteal += amount;
                break;
            case 1:
                manaGain += amount;
                break;
            case 2:
                dropBonus += amount;
                break;
            case 3:
                expBonus += amount;
                break;
            case 5:
                goldBonus += amount;
                break;
            case 6:
                soulBonus += amount;
                break;
            case 7:
                hp += amount;
                break;
            case 8:
                defense += amount;
                break;
            case 9:
                accuracy += amount;
                break;
            case 10:
                dodge += amount;
                break;
            case 11:
                critical += amount;
                break;
            case 12:
                maxLife += amount;
                break;
            case 13:
                maxMana += amount;
                break;
            default:
                break;
        }
    }

    public void removeEffect(int stat, int amount) {
        // Taking an effect off adds the negative amount, so it must get the same amount that
        // addEffect got.
        addEffect(stat, -amount);
    }

    /** A skill effect pair: the stat of GameItem.statNames and the amount it adds. */
    public static String formatValue(int stat, int amount) {
        // An unknown stat index shows only "+amount".
        return (stat >= 0 && stat < GameItem.statNames.length ? GameItem.statNames[stat] : "") + "+" + amount;
    }

    /** Greys out a square of the given size, e.g. a skill card not learned yet. */
    public static void drawMark(Graphics graphics, int x, int y, int size) {
        // A fresh array of size * size pixels on every call, e.g. 400 for size 20.
        int[] square = new int[size * size];
        for (int i = 0; i < square.length; i++) {
            square[i] = RenderUtil.alphaColor;
        }
        // Only the part inside the clip is drawn (the emulator's drawRGB does not clip).
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + size, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + size, graphics.getClipY() + graphics.getClipHeight());
        if (right > left && bottom > top) {
            // Drawn from the array's start at any clipped position, which is fine because every
            // pixel has the same colour.
            graphics.drawRGB(square, 0, size, left, top, right - left, bottom - top, true);
        }
    }
}
