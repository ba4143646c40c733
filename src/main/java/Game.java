/*
 * Runs one level or the flying stage, from loading to leaving it. A constructor reads the shared
 * data tables and the level stream (triggers, drops, spawn definitions, events, texts, zone
 * links), then derives platforms, ground rows and walkable edges from the tile map and queues the
 * level's triggers. Each frame, update advances the clocks, fires queued triggers and ready
 * events, types out dialogs and handles the death menu and tutorial, then ticks every object list;
 * paint draws the same lists over the map with the HUD, dialog, menus and transitions on top.
 * exitLevel releases the level and sets unloading, and the next update replaces this screen, so it
 * must run on the active instance. State is shared through statics read by MapObject, Config,
 * GameState and TileMap.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen mode -3 of GameState. The newest level is kept in instance, which exitLevel clears; some
 * statics here outlive the object, such as pauseOpen, transitionActive and frozen, and are cleared
 * by quitLevel or exitLevel.
 */
public final class Game extends GameState {
	/**
	 * Set after exitLevel when the level is really left; the next update then opens the map screen
	 * or the level loader instead of screen 2, and clears it.
	 */
	public static boolean leaveLevel;
	/**
	 * Set by exitLevel; the next update consumes it to pick the following screen, and paint
	 * meanwhile draws only the base screen.
	 */
	private static boolean unloading;
	/**
	 * keepProgress of the last exitLevel: when the level is left without leaveLevel, update
	 * commits the stats and saves the game only if this is set.
	 */
	private static boolean saveOnExit;
	public static boolean[] unlocked = new boolean[5];
	public boolean active;
	private static boolean initialized = false;
	public static int counter;
	public static byte backImageIndex = 0;
	public static byte frontImageIndex = 0;
	private Image dialogImage;
	public boolean ready = false;
	/**
	 * Parallel to levelIds: clearing levelIds[i] also lets completeLevel unlock the map entry
	 * after linkedLevelIds[i], so clearing "1_96" unlocks the entry after "1_95".
	 */
	public static String[] linkedLevelIds = { "1_95", "4_94", "7_94", "8_95", "0_98" };
	public static String[] levelIds = { "1_96", "4_95", "7_95", "8_96", "0_99" };
	public static String[] startLevels;
	public static int transitionType;
	public static boolean transitionActive;
	public static boolean transitionOut;
	public boolean transitionDone;
	public boolean effectFlag;
	public MapObject comboCounter;
	public MapObject centerEffect;
	private MapObject portrait;
	public static MapObject dialogBox;
	public MapObject tutorialHint;
	public int tutorialAnim;
	public MapObject flyEffect;
	public MapObject objectEffect;
	public boolean menuAfterDialog;
	public boolean showCenterEffect;
	public boolean centerEffectActive = false;
	public boolean messageShown;
	public String messageText;
	/**
	 * Event finished when the shown message is dismissed by any key; -1 finishes nothing.
	 */
	public int messageTrigger = -1;
	public static byte spawnPoint;
	public boolean tutorialEnabled = true;
	/**
	 * One row of four bytes per step from tutorial.dat; byte 2 indexes GameCanvas.keys for the
	 * only key that step lets through, and byte 3 equal to 0 marks the step after which the
	 * tutorial finishes.
	 */
	public static byte[][] tutorialSteps;
	public byte tutorialStep;
	public boolean tutorialWaiting;
	public boolean tutorialLocked;
	public byte[] tutorialData;
	public boolean tutorialActive;
	public boolean tutorialFinishing;
	/**
	 * Event finished once the tutorial's last step is done and the player reports finished.
	 */
	public int tutorialTrigger = -1;
	public String[] levelTexts;
	public TileMap map;
	public boolean respawnPending;
	public long respawnTime;
	public int stageIndex;
	public int flyTicks = 0;
	public static int selectedIndex;
	public byte gameType = 0;
	private String[] itemNames;
	private String[] itemDescriptions;
	private byte[] itemStatCounts;
	private byte[][] itemStatTypes;
	private int[][] itemStatValues;
	private boolean[] itemFlags;
	public static byte loadType;
	private static byte chapter;
	public static byte timerState;
	public static long playTime;
	public static Game instance;
	public boolean flyMode;
	public boolean inCutScene;
	public boolean awaitingLanding = false;
	private boolean blinkOn;
	public boolean slowMotion;
	public boolean slowMotionPending;
	public boolean flashing;
	public int flashCount;
	public int flashTrigger = -1;
	public boolean showingImage;
	public long imageDuration;
	public long imageStart;
	public int imageTrigger = -1;
	public static Image fullImage;
	public boolean menuOpen;
	public static boolean pauseOpen;
	public boolean hidden;
	public boolean dialogActive;
	public boolean dialogHidden = true;
	public boolean locked;
	private boolean playMusicOnStart = true;
	/**
	 * 1 is free play, 0 a menu drawn by renderScene, 2 the menu host's own update, 3 the death
	 * menu, 4 the time-up that update turns into 5, the result screen shown after 2 s.
	 */
	public byte mode = 2;
	public byte resultBanner = -1;
	private byte portraitType;
	public byte dialogTrigger;
	public byte slowMotionTarget = -1;
	/**
	 * Mode to return to when a pause, skill or merchant menu closes.
	 */
	private byte savedMode;
	private byte zoneCount;
	public short slowMotionTime;
	public short fadeAlphaB;
	public int screenW;
	public int screenH;
	/**
	 * Map size in tiles and pixels, copied from the TileMap built by loadLevel.
	 */
	public int mapColumns;
	public int mapRows;
	public int mapWidth;
	public int mapHeight;
	/**
	 * Visible map span in fixed point (pixels shifted left by 10); both stay 0 until updateCamera
	 * first runs, which spawnEnemies checks.
	 */
	public int cameraLeft;
	public int cameraRight;
	private int timeLimit;
	private int timeLimitStart;
	public int blinkCount;
	public int hintX;
	public int hintY;
	/**
	 * Time the spawners count down this frame: the frame time while playing or in the death menu,
	 * else 0, so spawners wait in cut scenes and menus.
	 */
	private int frameStep;
	private int dialogDelay;
	/**
	 * Pages of the current dialog segment, lines per page and the page shown; dialogPages 0 means
	 * no text is drawn.
	 */
	private int dialogPages;
	private int linesPerPage;
	private int dialogPage;
	private int dialogWidth = 130;
	public long bossHpMax;
	public long bossHp;
	private int pendingEvent = -1;
	public long gameTime;
	/**
	 * totalTime always advances by the full frame time, while gameTime and realTime advance by a
	 * third of it during slow motion.
	 */
	public long totalTime;
	public long realTime;
	private long lastBlinkTime;
	/**
	 * Milliseconds left in a timed level; -1 means no countdown.
	 */
	private long timeLeft = -1L;
	public long bannerTime;
	/**
	 * Full frame time summed regardless of slow motion; the death screen delay and the respawn
	 * delay are measured on it.
	 */
	private long clock;
	private long lastFadeTime;
	private long deathTime;
	public String dialogScript;
	/**
	 * Object lists: a chain of nodes linked through firstChild, each payload one object; update
	 * ticks and paint draws most of them in fixed orders.
	 */
	public GameObject dropList = new GameObject();
	public GameObject pendingRemoval = new GameObject();
	public GameObject frontEffects = new GameObject();
	public GameObject topEffects = new GameObject();
	public GameObject backObjects = new GameObject();
	private GameObject hiddenObjects = new GameObject();
	public GameObject sceneObjects = new GameObject();
	public GameObject slowObjects = new GameObject();
	public GameObject actors = new GameObject();
	public GameObject enemies = new GameObject();
	/**
	 * Triggers of kinds 1 and 2, kept sorted by minX so the walk in update can stop at the first
	 * kind-2 trigger still ahead of the player.
	 */
	private GameObject triggerQueue = new GameObject();
	/**
	 * Triggers whose box the player is inside; leaving the box finishes the trigger's event.
	 */
	private GameObject activeTriggers = new GameObject();
	/**
	 * Triggers fired at the start of the next update's event pass.
	 */
	private GameObject fireQueue = new GameObject();
	/**
	 * Events whose delay has run down to 0, executed in the next update.
	 */
	private GameObject readyEvents = new GameObject();
	public GameObject scriptRouter = new GameObject();
	private GameObject playerSpawns = new GameObject();
	private GameObject otherSpawns = new GameObject();
	public GameObject spawners = new GameObject();
	public GameObject shopRouter = new GameObject();
	/**
	 * Placeholder spanning all columns at row 0, returned by platformAt when no platform is found.
	 */
	private GameObject emptyPlatform;
	public MapObject marker;
	public Config player;
	public Config partner;
	public int score;
	/**
	 * Per drop id of the level: the row of GameItem.dropTable used by dropItems, or -1 for nothing
	 * or 25 for a chest.
	 */
	private byte[] dropTypes;
	private byte[] dropRates;
	/**
	 * Tile ids indexed [column][row]; -1 is an empty cell.
	 */
	public short[][] tiles;
	public byte[] tileTypes;
	/**
	 * Per column, the walkable span bounds computed at the end of loadLevel from jumps in
	 * groundRows.
	 */
	public short[] leftEdges;
	public short[] rightEdges;
	public boolean[] solidTiles;
	private String[] dialogLines;
	private GameObject[] events;
	public GameObject[] spawnDefs;
	public GameObject[] triggers;
	public GameObject[] platforms;
	/**
	 * Platforms grouped by tile row, searched by platformAt.
	 */
	private GameObject[][] platformRows;
	/**
	 * zoneCount by zoneCount matrix of two-byte links read by loadLevel; the diagonal is never
	 * read.
	 */
	public byte[][][] zoneLinks;
	public static boolean reviveResult;
	/**
	 * Page of the death menu: 0 the two choices, 1 the revive cost, 2 the cost of returning to
	 * town; the three costs are filled for the page shown.
	 */
	private static int deathChoice;
	private static int goldCost;
	private static int soulCost;
	private static int expCost;
	// Time of each team in ms; MapObject.tickLogic reads the one of its team as "now". A team
	// other than slowMotionTarget runs at a third of the speed while slow motion lasts.
	public long team0Clock;
	public long team1Clock;
	// Timed team battle (loadType 1): power grows by 2 per hit of a team's shot and is filled to
	// 255 by a power pickup; a score is a captured flag; carriedFlag is the flag dropped by a
	// knocked-out rival of team 0. result is 0 when team 0 led at time-up, else 1 (menu 16).
	public int team0Power;
	public int team1Power;
	public int team0Score;
	public int team1Score;
	public MapObject carriedFlag;
	public static byte result;
	// The boss (a unit of kind 12, registered by its constructor) drives the boss bar while
	// bossFight is set; bossTimer counts the fight's time and is 0 when there is no fight, which
	// makes the boss's shots vanish. A minion (monster type 12) dying in the fight lowers
	// monsterCount, which nothing reads.
	public Config boss;
	public boolean bossFight;
	public long bossTimer;
	public int monsterCount;
	// Sound track started on map 7_94 once its boss is down to a third of its life; -1 after.
	public static int bossMusic;
	// burstToggle alternates the two five-way patterns of bursting shots (MapObject.destroy).
	public byte burstToggle;
	// falling is set with the body's clock in fallTime when the player drops off the map while
	// extra lives remain; update turns it into a respawn after 1.5 s.
	public boolean falling;
	public long fallTime;
	// Shots of units in actors, all other shots, and rain and snow drops.
	public GameObject playerShots = new GameObject();
	public GameObject enemyShots = new GameObject();
	public GameObject weather = new GameObject();
	// Combat options: perfect stays set while nothing took damage, doubleExp doubles experience
	// from kills, hideNumbers hides damage numbers, autoHit and alwaysHit skip the hit roll.
	public boolean perfect = true;
	public boolean doubleExp;
	public boolean hideNumbers;
	public boolean autoHit;
	public boolean alwaysHit;
	// shopRequested is set in every frame the player stands at a shop object; menuRequested when
	// the action key is pressed there, which opens the merchant menu on the next update.
	public boolean shopRequested;
	public static boolean menuRequested;
	// Script timer (action 29): timerValue seconds of play after it is set, event timerId ends.
	public boolean hasTimer;
	public int timerId;
	public int timerValue;
	private long timerClock;
	// Script action 24 sets reloadFlag and stageLoaded after choosing the next stage; update
	// then leaves the level through the out-transition. reloadRequested is set when a story
	// screen starts a level anew.
	public static boolean reloadFlag;
	public static boolean stageLoaded;
	public static boolean reloadRequested;
	public boolean hudHidden;
	// Row picked in the merchant's dialog; -1 while none is picked.
	public byte dialogChoice = -1;
	// Script action 0/5 (a door) asks for a switch: update starts the out-transition, whose end
	// completes the level.
	public boolean switchPending;
	// On map 7_94 the event of the boss spawner is kept here instead of being finished.
	public static int savedIndex = -1;
	// Active spawn-point triggers are skipped while touchMode is 1.
	public static byte touchMode;
	// First byte of the settings record.
	public static byte savedOption;
	// The flying stage (gameType 1) scrolls its single background by itself (TileMap.render);
	// customBackground replaces the map backgrounds by drawCustomBackground and hideBackground
	// leaves them out.
	public byte scrollMode;
	public boolean customBackground;
	public boolean hideBackground;
	// While frozen (a key-sequence scene) the map's own animations stop and the corner keys of
	// the touch screen do nothing.
	public static boolean frozen;
	// Set for the levels listed in startLevels.
	public boolean special;

	static {
		(new String[1])[0] = "1_53";
		startLevels = new String[] { "1_55" };
		selectedIndex = -1;
		reviveResult = false;
		deathChoice = 0;
		goldCost = 0;
		soulCost = 0;
		expCost = 0;
	}

	/**
	 * Called when a revive goes through: play resumes and the death menu reopens on its first page
	 * next time.
	 */
	public final void revivePlayer() {
		player.revive();
		mode = 1;
		deathChoice = 0;
	}

	/** A new player: no stats carried over, level 1 without experience, no score, no skills learnt. */
	private static void resetPlayer() {
		// A negative saved hp tells addSpawnPoint not to load saved stats into the new hero.
		Config.savedStats[0] = -1L;
		Config.playerLevel = 1;
		Config.exp = 0;
		Config.resetStats();
		Debug.clearSlots();
	}

	public static void startNewGame() {
		// A new player, as exitLevel(false) leaves one, and with no money or skill points either.
		resetPlayer();
		// Matches the level formula of loadPlayerStats at level 1: 24 + 50·1·1 + 9·1 = 83.
		Config.expToNext = 83;
		Config.gold = Config.gems = Config.skillPoints = 0;
		GameState.equippedPrimary = null;
		GameState.equippedSecondary = null;
		Config.equippedWeapon = null;
		// Fresh empty bags; bags indexes them as 0 swords, 1 guns, 2 soul stones, 3 potions.
		GameState.gunBag = new ObjectList();
		GameState.swordBag = new ObjectList();
		GameState.soulStoneBag = new ObjectList();
		GameState.potionBag = new ObjectList();
		GameState.bags[0] = GameState.swordBag;
		GameState.bags[1] = GameState.gunBag;
		GameState.bags[2] = GameState.soulStoneBag;
		GameState.bags[3] = GameState.potionBag;
		TileMap.dataLoaded = false;
		TileMap.loadMapTable();
	}

	{
		// Skill time (slow motion) drifts the level's particles (updateParticles), allocated for
		// every level as the menu screens allocate theirs.
		allocateParticles(20);
	}

	/**
	 * Builds a level from its stream. The touch box is moved off screen, the screen mode set, the
	 * data tables loaded once per run, then loadLevel reads the level; afterwards triggers are
	 * sorted into the queues, the shared sprites and HUD objects made and the chapter's music
	 * started.
	 */
	public Game(DataInputStream stream, byte loadType, byte chapter, byte gameType, boolean reserved, byte option) {
		super((byte) -3, (byte) 0);
		GameCanvas.touchBox[0] = -1000;
		GameCanvas.touchBox[1] = -1000;
		Config.lifeBarOffset = -36;
		Config.firstOption = true;
		GameState.inLevel = true;
		GameCanvas.setScreenMode((byte) -3);
		menuSprites = Sprite.cache[6];
		// The level's menus page long texts (help) with the same arrows as the menu host's.
		selectMenu(3);
		// Vertical origin that centres one small-font line in the view height.
		originY = GameState.viewHeight - GameState.smallFont.getHeight() >> 1;
		offsetY = 20;
		MapObject.focus = null;
		Game.loadType = loadType;
		Game.chapter = chapter;
		if (loadType == 1) {
			timeLeft = ((long[]) null)[GameState.timeSlot];
			timeLimit = timeLimitStart = ((int[]) null)[GameState.limitSlot];
		}

		this.screenW = GameCanvas.screenWidth;
		this.screenH = GameCanvas.screenHeight;

		try {
			// Progress shown by the loading screen; loadLevel advances it after each section it
			// reads, and the first load adds two steps for the tables.
			GameState.loadTotal = 9;
			GameState.loadProgress = 0;
			// The unit, combo, drop and item tables are read only while unitStats is still null,
			// that is once per run.
			if (MapObject.unitStats == null) {
				GameState.loadTotal += 2;
				if (MapObject.unitStats == null) {
					MapObject.loadUnitData(new DataInputStream("".getClass().getResourceAsStream("/Enemies.dat")));
					MapObject.loadAnimData(new DataInputStream("".getClass().getResourceAsStream("/Combos.dat")));
					DataInputStream fallingStream = new DataInputStream(
							"".getClass().getResourceAsStream("/itemfalling.dat"));
					MapObject.loadDropData(fallingStream);
					fallingStream.close();
					GameState.loadProgress += 2;
					this.loadItems();
				}
			}
			// Skills cleared for a new player (Debug.clearSlots) are made anew, at stage 0.
			Debug.initSkills();

			// Shared links to this level for GameObject, SmsPurchase and TileMap, set before the
			// level is read.
			GameObject.game = this;
			SmsPurchase.game = this;
			TileMap.game = this;
			Sprite.restore();
			this.loadLevel(stream);
		} catch (Exception e) {
			e.printStackTrace();
		}

		MapObject.setWorld(this);

		// The low four bits of typeFlags pick the queue: kind 0 fires at the first update, kinds 1
		// and 2 wait in triggerQueue for the player, other kinds are queued nowhere here.
		for (int i = 0; i < this.triggers.length; i++) {
			byte kind;
			if ((kind = (byte) (this.triggers[i].typeFlags & 0xf)) == 0) {
				this.queueTrigger(i);
			} else if (kind == 2 || kind == 1) {
				int left = this.triggers[i].minX;
				GameObject node;
				// keep the queue sorted by left edge
				for (node = this.triggerQueue.firstChild; node != null
						&& ((GameObject) node.payload).minX < left; node = node.firstChild) {
				}

				this.triggerQueue.insertChild(this.triggers[i], node);
			}
		}

		// A level opens by uncovering the screen with an in-transition.
		startTransition(false, false);
		instance = this;
		GameState.initHud();

		// Shared sprites are loaded once; commonIndex records the slot of each one loaded here.
		for (int i = 0; i < Sprite.commonCount; i++) {
			int index;
			if ((index = RenderUtil.indexOfString(Sprite.commonNames[i], Sprite.spriteNames)) != -1
					&& Sprite.animations[index] == null) {
				Sprite.animations[index] = Sprite.loadAnimation(Sprite.spriteNames[index]);
				Sprite.commonIndex[i] = (byte) index;
			}
		}

		if (this.tutorialEnabled) {
			loadTutorial();
		}

		GameState.hudIcons = new MapObject(Sprite.hudNames[0]);
		GameState.iconSet = new MapObject("object_map");
		GameState.numberFont = new MapObject("font_effect");
		this.centerEffect = new MapObject("interface_1");
		this.portrait = new MapObject("interface_1");
		this.portrait = new MapObject("dialog");
		dialogBox = new MapObject("dialog");
		this.dialogImage = Sprite.s_image[dialogBox.sprite.imageIds[0]];
		int index;
		if ((index = RenderUtil.indexOfString("effect_8", Sprite.spriteNames)) != -1 && Sprite.animations[index] == null) {
			Sprite.animations[index] = Sprite.loadAnimation(Sprite.spriteNames[index]);
		}

		// Combo counter drawn with the number font; its hp holds the current combo, and update and
		// paint skip it while that is 0.
		this.comboCounter = new MapObject();
		this.comboCounter.kind = 13;
		this.comboCounter.direction = 1;
		this.comboCounter.drawable = true;
		this.comboCounter.sprite = GameState.numberFont.sprite;
		this.comboCounter.hp = 0;
		this.comboCounter.targetX = 51;
		this.comboCounter.targetY = 35;
		this.objectEffect = new MapObject("object_5");
		this.objectEffect.playAction(0, 5, true, true);
		// Images 03 and 03a are read again for every level; drawCustomBackground draws them.
		backImageIndex = (byte) RenderUtil.indexOfString("03", Sprite.s_imageName);
		Sprite.s_image[backImageIndex] = RenderUtil.loadImage("/sprite/03.png");
		frontImageIndex = (byte) RenderUtil.indexOfString("03a", Sprite.s_imageName);
		Sprite.s_image[frontImageIndex] = RenderUtil.loadImage("/sprite/03a.png");
		mode = 1;
		System.gc();
		GameCanvas.keyState = 0;
		transitionOut = false;
		this.gameType = gameType;
		// Chapter is the level code's first digit minus one, so "7_95" gives 6 and track "t6";
		// "0_51" and "0_52" use chapter 4.
		Game.chapter = (byte) (Integer.parseInt(GameState.levelCode.substring(0, 1)) - 1);
		if (GameState.levelCode.equals("0_51") || GameState.levelCode.equals("0_52")) {
			Game.chapter = 4;
		}

		GameState.canvas.bgm.load(new StringBuffer().append("t").append(Game.chapter).toString(), "midi",
				(byte) -1, true, (byte) 0);
		// A pack bought by SMS before the level is paid out here once: one item and 5000 gold,
		// then the flag is cleared.
		if (SmsPurchase.pendingPack) {
			GameState.addItem(1, 11, false);
			Config.gold += 5000;
			SmsPurchase.pendingPack = false;
		}
	}

	/**
	 * Builds the flying stage (gameType 1): the tables are read every time, the map has no level
	 * code, the hero starts flying at 150,160 and a kind-14 unit is put into enemies at 70,160 in
	 * fixed point.
	 */
	public Game() {
		super((byte) -3, (byte) 0);
		this.gameType = 1;
		this.scrollMode = 1;
		MapObject.world = this;
		GameState.inLevel = true;
		GameCanvas.setScreenMode((byte) -3);
		DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/Enemies.dat"));

		try {
			MapObject.loadUnitData(stream);
			MapObject.loadAnimData(new DataInputStream("".getClass().getResourceAsStream("/Combos.dat")));
			DataInputStream fallingStream = new DataInputStream(
					"".getClass().getResourceAsStream("/itemfalling.dat"));
			MapObject.loadDropData(fallingStream);
			fallingStream.close();
			Sprite.restore();
			this.loadItems();
		} catch (Exception e) {
			e.printStackTrace();
		}

		TileMap.game = this;
		this.map = new TileMap();
		this.mapWidth = this.map.pixelWidth;
		this.screenW = GameCanvas.screenWidth;
		this.screenH = GameCanvas.screenHeight;
		this.inCutScene = false;
		instance = this;
		GameState.hudIcons = new MapObject(Sprite.hudNames[0]);
		GameState.iconSet = new MapObject("object_map");
		GameState.numberFont = new MapObject("font_effect");
		this.centerEffect = new MapObject("interface_1");
		this.portrait = new MapObject("interface_1");
		RenderUtil.indexOfString("interface_2", Sprite.spriteNames);

		for (int i = 0; i < Sprite.commonCount; i++) {
			int index;
			if ((index = RenderUtil.indexOfString(Sprite.commonNames[i], Sprite.spriteNames)) != -1
					&& Sprite.animations[index] == null) {
				Sprite.animations[index] = Sprite.loadAnimation(Sprite.spriteNames[index]);
				Sprite.commonIndex[i] = (byte) index;
			}
		}

		int dialogIndex;
		if ((dialogIndex = RenderUtil.indexOfString("dialog", Sprite.spriteNames)) != -1 && Sprite.animations[dialogIndex] == null) {
			Sprite.animations[dialogIndex] = Sprite.loadAnimation(Sprite.spriteNames[dialogIndex]);
		}

		(dialogBox = new MapObject()).drawable = true;
		dialogBox.sprite = Sprite.animations[dialogIndex];
		int effectIndex;
		if ((effectIndex = RenderUtil.indexOfString("effect_8", Sprite.spriteNames)) != -1 && Sprite.animations[effectIndex] == null) {
			Sprite.animations[effectIndex] = Sprite.loadAnimation(Sprite.spriteNames[effectIndex]);
		}

		this.comboCounter = new MapObject();
		this.comboCounter.kind = 13;
		this.comboCounter.direction = 1;
		this.comboCounter.drawable = true;
		this.comboCounter.sprite = GameState.numberFont.sprite;
		this.comboCounter.hp = 0;
		this.comboCounter.targetX = 51;
		this.comboCounter.targetY = 35;
		int objectIndex;
		if ((objectIndex = RenderUtil.indexOfString("object_7", Sprite.spriteNames)) != -1 && Sprite.animations[objectIndex] == null) {
			Sprite.animations[objectIndex] = Sprite.loadAnimation(Sprite.spriteNames[objectIndex]);
		}

		this.flyEffect = new MapObject();
		this.flyEffect.drawable = true;
		this.flyEffect.sprite = Sprite.animations[objectIndex];
		backImageIndex = (byte) RenderUtil.indexOfString("03", Sprite.s_imageName);
		Sprite.s_image[backImageIndex] = RenderUtil.loadImage("/sprite/03.png");
		frontImageIndex = (byte) RenderUtil.indexOfString("03a", Sprite.s_imageName);
		Sprite.s_image[frontImageIndex] = RenderUtil.loadImage("/sprite/03a.png");
		this.player = new Config((byte) 0, 150, 160, this.actors, (byte) GameState.playerType);
		this.loadPlayerStats();
		this.player.startFlying();
		this.slowMotion = false;
		new Config(null, null, (byte) 14, (byte) 0, (byte) 0, 70 << 10, 160 << 10, this.enemies);
		this.flyMode = true;
		// It opens with the in-transition as a level does; the out-transition that led here is over.
		startTransition(false, false);
		mode = 1;
		System.gc();
		GameCanvas.keyState = 0;
		GameCanvas.uiButtons = TouchRegion.toolbarT;
		GameState.canvas.bgm.load("fly", "midi", (byte) -1, true, (byte) 0);
		if (SmsPurchase.pendingPack) {
			GameState.addItem(1, 11, false);
			Config.gold += 5000;
			SmsPurchase.pendingPack = false;
		}
	}

	/**
	 * The trigger runs in the next update, before the events that became ready.
	 */
	public final void queueTrigger(int index) {
		this.fireQueue.insertChild(this.triggers[index], null);
	}

	/**
	 * Counts an event's delay down; at 0 or below it is queued to run in the next update, and any
	 * later call queues it again. An event with delay 3 runs after its third call. A negative
	 * index, used for "no event", is ignored.
	 */
	public final void finishEvent(int index) {
		if (index < 0) {
			return;
		}

		if (--this.events[index].delay <= 0) {
			this.readyEvents.insertChild(this.events[index], null);
		}
	}

	/** Names the level that the next level loader (screen mode 1) builds. */
	public static void setNextLevel(String name) {
		GameState.levelName = name;
	}

	/**
	 * Starts a screen transition. An out-transition leaves the level once it is done (update), an
	 * in-transition only uncovers the screen. With random set one of the three kinds is picked.
	 */
	public final void startTransition(boolean out, boolean random) {
		transitionOut = out;
		transitionType = random ? RenderUtil.randomIndex(3) : 0;
		this.transitionDone = false;
		transitionActive = true;
		// Keys held when the transition starts are dropped so they do not act on the next screen.
		GameCanvas.keyState = 0;
	}

	/**
	 * Shows dialogScript in the dialog box: its first "$" segment is loaded, and update types it
	 * out while inCutScene is set. A script sets the event to finish (dialogTrigger) afterwards.
	 */
	public final void openDialog() {
		this.dialogTrigger = -1;
		this.dialogActive = true;
		nextDialog();
	}

	/**
	 * A cut-scene stops the hero: he drops the keys held and stops walking. He is set idle once he
	 * stands on the ground (awaitingLanding in update).
	 */
	public final void resetHero() {
		GameCanvas.keyState = 0;
		if (this.player != null) {
			this.player.moving = false;
		}
	}

	/**
	 * A key-sequence scene (script action 26) starts: the player stands idle, the keys held are
	 * dropped and the world stays frozen until endCombo.
	 */
	public final void startCombo() {
		GameCanvas.keyState = 0;
		this.player.idle();
		frozen = true;
	}

	/** The key sequence is complete (Debug.handleKeyMask): the world runs again. */
	public final void endCombo() {
		frozen = false;
		GameCanvas.keyState = 0;
	}

	/**
	 * Casts the skill in the given slot of the player's skills once its key sequence is complete.
	 * A skill not learned yet, or one whose power is more than the mana left, does nothing;
	 * otherwise its power is paid in mana and its effect is shot the way the player faces.
	 */
	public final void castSkill(int slot) {
		if (slot < 0 || this.player == null) {
			return;
		}

		Debug skill = Config.skillTable[slot];
		if (skill.stage == 0 || Config.curMana < skill.power) {
			return;
		}

		Config.curMana -= skill.power;
		// frameSet 2 is passed as 1, any other frameSet as 0.
		this.player.fire((byte) skill.effectId, this.player.frameSet == 2 ? 1 : 0);
	}

	/** Back from the skill menu (state 0) or the merchant (state 26) to play. */
	public final void resumePlay() {
		GameCanvas.keyState = 0;
		Config.firstOption = true;
		mode = this.savedMode;
		GameCanvas.uiButtons = null;
		this.menuOpen = false;
	}

	/** Back from a page of the system menu (states 1, 11, 12, 34, 42, 49) to the menu itself. */
	public final void leaveMenu() {
		GameCanvas.keyState = 0;
		this.setScreen((byte) 25, false);
		GameCanvas.setClosePosition(0);
	}

	/**
	 * Quits the level from its menus. The static pause and transition state is cleared first, so
	 * the next level does not start paused, then the level is released.
	 */
	public final void quitLevel(boolean keepProgress) {
		pauseOpen = false;
		transitionActive = false;
		this.menuOpen = false;
		GameCanvas.uiButtons = null;
		exitLevel(keepProgress);
	}

	/**
	 * The map button leaves play for the map screen (state 40, opened by the caller). Play resumes
	 * through resumePlay when the menus are closed.
	 */
	public final void onLeave() {
		GameCanvas.keyState = 0;
		this.savedMode = mode;
		mode = 0;
		this.menuOpen = true;
	}

	/** Plays a sound track of the canvas; a negative id (bossMusic once played) is none. */
	public final void playSound(int id) {
		if (id >= 0) {
			GameCanvas.instance.sfxTracks[id].play();
		}
	}

	/** A rival of the team battle is knocked out (MapObject.checkDeath); score counts them. */
	public final void onRivalDown() {
		this.score++;
	}

	/**
	 * The backdrop of customBackground, drawn over the plain fill: the image 03 loaded with every
	 * level at the top, and 03a repeated along the bottom at half the camera's speed.
	 */
	public final void drawCustomBackground(Graphics graphics) {
		Image back = Sprite.s_image[backImageIndex];
		Image front = Sprite.s_image[frontImageIndex];
		if (back != null) {
			graphics.drawImage(back, 0, 0, 0);
		}

		if (front != null) {
			// The strip starts left of the screen by half the camera offset modulo its width: with
			// cameraX 300 and a 128-pixel image it starts at -(150 % 128) = -22, then 106, 234 and
			// on until screenW.
			for (int x = -(this.map.cameraX >> 1) % front.getWidth(); x < this.screenW; x += front.getWidth()) {
				graphics.drawImage(front, x, this.screenH - front.getHeight(), 0);
			}
		}
	}

	/**
	 * Copies the hero into Config.savedStats slots 0 to 13 and 15; loadPlayerStats reads the same
	 * slots back, and slot 14 is left alone. A positive slot 0 (hp) is what addSpawnPoint checks.
	 */
	public final void savePlayerStats() {
		if (this.player == null) {
			return;
		}

		Config player = this.player;
		Config.savedStats[0] = player.hp;
		Config.savedStats[1] = player.curMana;
		Config.savedStats[2] = player.maxLife;
		Config.savedStats[3] = player.life;
		Config.savedStats[4] = player.strength;
		Config.savedStats[5] = player.defense;
		Config.savedStats[6] = player.agility;
		Config.savedStats[7] = player.critical;
		Config.savedStats[8] = Config.expToNext;
		Config.savedStats[9] = Config.skillPoints;
		Config.savedStats[10] = Config.statPoints;
		Config.savedStats[11] = Config.kills;
		Config.savedStats[12] = player.experienceTotal;
		Config.savedStats[13] = player.role;
		Config.savedStats[15] = Config.exp;
	}

	public final void loadPlayerStats() {
		if (this.player == null) {
			return;
		}

		Config player;
		(player = this.player).hp = (int) Config.savedStats[0];
		player.curMana = (int) Config.savedStats[1];
		player.maxLife = Config.savedStats[2];
		player.life = Config.savedStats[3];
		player.strength = (int) Config.savedStats[4];
		player.defense = (int) Config.savedStats[5];
		player.agility = (int) Config.savedStats[6];
		player.critical = (int) Config.savedStats[7];
		Config.expToNext = (int) Config.savedStats[8];
		Config.skillPoints = (int) Config.savedStats[9];
		Config.statPoints = (int) Config.savedStats[10];
		Config.kills = (int) Config.savedStats[11];
		player.experienceTotal = Config.savedStats[12];
		player.role = (byte) Config.savedStats[13];
		Config.exp = (int) Config.savedStats[15];
		// The slot read above is replaced by the level formula: at level 2, 24 + 50·2·2 + 9·2 =
		// 242.
		Config.expToNext = 24 + 50 * Config.playerLevel * Config.playerLevel + 9 * Config.playerLevel;
		// A weapon choice made in the menus is applied once: 0 equips the primary weapon with role
		// 0, 1 the secondary with role 1, anything else leaves no weapon.
		if (GameState.weaponChanged) {
			if (GameState.weaponChoice == 0) {
				Config.equippedWeapon = GameState.equippedPrimary;
				instance.player.role = 0;
			} else if (GameState.weaponChoice == 1) {
				instance.player.role = 1;
				Config.equippedWeapon = GameState.equippedSecondary;
			} else {
				Config.equippedWeapon = null;
			}

			GameState.weaponChanged = false;
		}

		Config.refreshEquipment(Config.equippedWeapon);
	}

	/**
	 * In the team battle (loadType 1) spawn nodes are only collected, kind 0 into playerSpawns and
	 * the rest into otherSpawns, with a flag shown when announce is set. Otherwise only the kind-0
	 * node matching the static spawnPoint creates the hero.
	 */
	public final void addSpawnPoint(byte kind, byte point, GameObject node, boolean announce) {
		if (loadType == 1) {
			if (kind == 0) {
				this.playerSpawns.insertChild(node, null);
			} else {
				this.otherSpawns.insertChild(node, null);
			}

			if (announce) {
				MapObject.spawnFlag(this, 0, node.posX, node.posY);
			}

			return;
		}

		if (kind == 0 && point == spawnPoint) {
			// The node's coordinates are fixed-point with 10 fractional bits; the Config constructor
			// takes pixels.
			this.player = new Config((byte) 0, node.posX >> 10, node.posY >> 10, this.actors, (byte) GameState.playerType);
			if (Config.savedStats[0] > 0L) {
				loadPlayerStats();
			}

			// Just under the clamp of 255 that update applies.
			this.slowMotionTime = 254;
			node.visual = this.player;
			this.player.lives = GameState.lives;
			this.map.followTarget = this.player;
			updateCamera();
		}
	}

	/**
	 * For each drop id, from last to first, dropTypes picks a row of GameItem.dropTable; each roll
	 * randomIndex(100) < p succeeds for p of the 100 values 0..99. Positions are fixed point and
	 * are shifted to pixels for the pickups.
	 */
	public final void dropItems(byte[] ids, int x, int y) {
		if (ids != null) {
			for (int i = ids.length - 1; i >= 0; i--) {
				byte id = ids[i];
				byte dropType;
				switch (dropType = this.dropTypes[id]) {
					case -1:
						break;
					case 25: {
						MapObject chest;
						(chest = new MapObject()).initBody((byte) 11, x >> 10, y >> 10, 44, 40, false);
						chest.maxLife = 3000L;
						chest.life = 3000L;
						chest.drawable = true;
						int index;
						if ((index = RenderUtil.indexOfString("object_7", Sprite.spriteNames)) != -1 && Sprite.animations[index] == null) {
							Sprite.animations[index] = Sprite.loadAnimation(Sprite.spriteNames[index]);
						}

						chest.sprite = Sprite.animations[index];
						chest.playAction(0, 5, true, true);
						chest.grounded = false;
						chest.landingDust = false;
						chest.frameSet = 2;
						chest.updater = this.dropList;
						chest.updater.insertChild(chest, null);
						chest.blocked = false;
						chest.team = 1;
						break;
					}
					default:
						// Columns 1, 3 and 5 are the chances and 2, 4 and 6 the values of pickups
						// of kinds 0 to 2; a row with 30 in column 1 and 5 in column 2 drops a
						// kind-0 pickup worth 5 three times in ten.
						for (int k = 0; k < 3; k++) {
							if (RenderUtil.randomIndex(100) < GameItem.dropTable[dropType][1 + (k << 1)]) {
								new MapObject(x >> 10, y >> 10, RenderUtil.randomIndex(5), 20, (byte) k,
										GameItem.dropTable[dropType][1 + (k << 1) + 1]);
							}
						}

						// Column 7 is one chance for the whole group and column 8 how many kind-99
						// pickups it drops.
						if (RenderUtil.randomIndex(100) < GameItem.dropTable[dropType][7]) {
							for (int k = 0; k < GameItem.dropTable[dropType][8]; k++) {
								new MapObject(x >> 10, y >> 10, RenderUtil.randomIndex(5), 20, (byte) 99, (byte) 0);
							}
						}

						// Columns 9 to 20 are four triples of chance, pickup kind and value.
						for (int k = 0; k < 4; k++) {
							if (RenderUtil.randomIndex(100) < GameItem.dropTable[dropType][9 + k * 3]) {
								new MapObject(x >> 10, y >> 10, RenderUtil.randomIndex(5), 99,
										GameItem.dropTable[dropType][9 + k * 3 + 1],
										GameItem.dropTable[dropType][9 + k * 3 + 2]);
							}
						}

						// Columns 21 to 24 are two pairs of chance and value for kind-4 pickups.
						for (int k = 0; k < 2; k++) {
							if (RenderUtil.randomIndex(100) < GameItem.dropTable[dropType][21 + (k << 1)]) {
								new MapObject(x >> 10, y >> 10, RenderUtil.randomIndex(5), 20, (byte) 4,
										GameItem.dropTable[dropType][21 + (k << 1) + 1]);
							}
						}
						break;
				}
			}
		}
	}

	public static void attachObject(GameObject node, byte kind, short id) {
		node.visual = new MapObject(node, kind, id);
	}

	/**
	 * Creates one unit per child of the spawn definition and adds one to the spawner's delay for
	 * each. The last unit created becomes spawner.visual, which stays null when the definition has
	 * no children.
	 */
	public final void spawnEnemies(GameObject spawner, byte defIndex, boolean atSpawner) {
		GameObject def = this.spawnDefs[defIndex];
		int spawnX = spawner.posX;
		int spawnY = spawner.posY;
		MapObject spawned = null;

		for (int i = 0; i < def.childCount; i++) {
			spawner.delay++;
			int x = spawnX;
			int y = spawnY;
			if (!atSpawner) {
				// Both bounds are 0 until the camera is first computed, so it is computed here
				// before the edges are used.
				if (this.cameraLeft == this.cameraRight) {
					updateCamera();
				}

				// spawn just outside the left or right edge of the view
				int side;
				// Low bits 0 spawn at the left edge, 2 at a random edge, other values at the right
				// edge.
				if ((side = def.typeFlags & 0xf) == 2) {
					side = MapObject.nextRandom(2);
				}

				if (side < 0) {
					side = -side;
				}

				int edge;
				int step;
				if (side == 0) {
					edge = this.cameraLeft;
					step = -1;
				} else {
					edge = this.cameraRight;
					step = 1;
				}

				int column;
				// One column beyond the edge, kept within 1 to mapColumns - 3; with 40 columns the
				// highest is 37.
				if ((column = edge / MapObject.fixedTileWidth + step) <= 0) {
					column = 1;
				}

				if (column >= this.mapColumns - 2) {
					column = this.mapColumns - 3;
				}

				// The unit is placed half a tile above the row after the column's ground row, with
				// up to 2048 (two pixels) of random offset in x.
				int groundRow = MapObject.groundRows[column] + 1;
				x = column * MapObject.fixedTileWidth + MapObject.nextRandom(2048);
				y = groundRow * MapObject.fixedTileHeight + MapObject.halfTileHeight;
			}

			// 24576 is 24 pixels in fixed point: units stay at least 24 pixels inside each end of
			// the map, so x = 10000 becomes 24576.
			if (x < 24576) {
				x = 24576;
			}

			if (x + 24576 >= MapObject.mapRight) {
				x = MapObject.mapRight - 24577;
			}

			// Kinds 5 through 17 use the spawner-linked Config constructor.
			if (def.kind >= 5 && def.kind < 18) {
				spawned = new Config(spawner, def, def.kind, def.level, def.data, x, y,
						def.isActive ? this.enemies : this.actors);
			} else {
				spawned = new Config(x >> 10, y >> 10, def.kind, !def.isActive);
			}

			// Definitions marked active are enemies on team 1 and tick in enemies; the rest join
			// actors on team 0.
			spawned.team = def.isActive ? (byte) 1 : (byte) 0;
		}

		spawner.visual = spawned;
	}

	public final void stopSlowMotion() {
		this.slowMotionPending = false;
		this.slowMotion = false;
		this.slowMotionTarget = -1;
	}

	/**
	 * Marks the level cleared, then looks for the map entry of this level or its linked level
	 * whose following entry is still locked while the next screen is the map; the first one found
	 * unlocks that following entry and shows a message. The level is then left keeping progress.
	 */
	public final void completeLevel(boolean cleared, boolean showResult) {
		markCleared(GameState.levelCode);
		String level = GameState.levelCode;
		String linked = "";
		for (int i = 0; i < levelIds.length; i++) {
			if (level.equals(levelIds[i])) {
				linked = linkedLevelIds[i];
			}
		}

		int i = 0;
		while (i < TileMap.mapCount) {
			if (!level.equals(TileMap.mapFileNames[i]) && !linked.equals(TileMap.mapFileNames[i])
					|| !GameState.levelName.equals("map") || TileMap.mapLevels[i + 1] != 0) {
				i++;
				continue;
			}

			if (i >= 0 && i < TileMap.mapCount) {
				TileMap.mapLevels[i + 1] = 1;
				TileMap.mapMessage = "\u65b0\u5730\u56fe\u89e3\u9501\uff01";
				TileMap.mapMessageShown = true;
				GameCanvas.keyState = 0;
			}

			if (GameState.levelName.equals("0_51")) {
				GameState.levelName = "map";
			}
			break;
		}

		exitLevel(true);
	}

	/**
	 * Every map entry with this file name is set to cleared.
	 */
	public static void markCleared(String level) {
		for (int i = 0; i < TileMap.mapCount; i++) {
			if (level.equals(TileMap.mapFileNames[i])) {
				TileMap.mapLevels[i] = 2;
			}
		}
	}

	/**
	 * Saves the hero's stats or resets him, clears the level's statics and releases its sprites.
	 * The screen repaints once at once, and the following update, seeing unloading, picks the next
	 * screen. It dereferences instance, so it must run while this level is the active one.
	 */
	public final void exitLevel(boolean keepProgress) {
		if (keepProgress) {
			savePlayerStats();
		} else {
			resetPlayer();
		}

		GameState.inLevel = false;
		// A key-sequence scene left unfinished must not keep the next level frozen.
		frozen = false;
		GameState.statusText = "";
		saveOnExit = keepProgress;
		instance.map = null;
		instance = null;
		// Setting the host's state to 1 and unloading before the repaint makes paint draw only the
		// base screen.
		GameState.canvas.currentScreen.gameState = 1;
		unloading = true;
		GameState.canvas.resetInput();
		GameState.canvas.repaint();
		GameState.canvas.serviceRepaints();

		// Sprites of the level, the extra set and interface_2 are freed; s_loaded is reset so the
		// next level reloads what it needs.
		for (int i = 0; i < Sprite.levelCount; i++) {
			int index = RenderUtil.indexOfString(Sprite.levelNames[i], Sprite.spriteNames);
			if (Sprite.animations[index] != null) {
				Sprite.animations[index].releaseImages();
				Sprite.animations[index] = null;
			}
		}

		for (int i = 0; i < Sprite.extraCount; i++) {
			int index = RenderUtil.indexOfString(Sprite.extraNames[i], Sprite.spriteNames);
			if (Sprite.animations[index] != null) {
				Sprite.animations[index].releaseImages();
				Sprite.animations[index] = null;
			}
		}

		int index = RenderUtil.indexOfString("interface_2", Sprite.spriteNames);
		if (Sprite.animations[index] != null) {
			Sprite.animations[index].releaseImages();
			Sprite.animations[index] = null;
		}

		Sprite.s_loaded = new boolean[Sprite.spriteCount];
		MapObject.world = null;
		SmsPurchase.game = null;
		GameObject.game = null;
		GameObject.instance = null;
		// Collection runs twice around a 400 ms sleep to reclaim the released images before the
		// next screen loads.
		System.gc();
		Runtime.getRuntime().gc();

		try {
			Thread.sleep(400L);
		} catch (Exception e) {
		}

		System.gc();
		Runtime.getRuntime().gc();
	}

	/**
	 * Opens the death menu (mode 3) with its touch buttons and keeps the stats as they are at
	 * death.
	 */
	public final void showDeathMenu() {
		GameCanvas.uiButtons = TouchRegion.dialogButtons;
		mode = 3;
		savePlayerStats();
		GameCanvas.keyState = 0;
	}

	/**
	 * Opening saves the current mode and shows screen 43; closing restores that mode. The HUD icon
	 * plays action 72 either way.
	 */
	public final void togglePause() {
		GameCanvas.keyState = 0;
		if (pauseOpen) {
			Config.firstOption = true;
			mode = this.savedMode;
			GameCanvas.uiButtons = null;
		} else {
			this.savedMode = mode;
			mode = 0;
			this.setScreen((byte) 43, false);
		}

		pauseOpen = !pauseOpen;
		if (GameState.hudIcons != null) {
			GameState.hudIcons.playAction(72, GameState.hudIcons.frameSet, true, true);
		}

		GameState.pauseTimer = 0;
	}

	/**
	 * Opening shows the system menu (screen 25); closing restores savedMode and also clears
	 * pauseOpen.
	 */
	public final void toggleSystemMenu() {
		GameCanvas.keyState = 0;
		if (this.menuOpen) {
			Config.firstOption = true;
			mode = this.savedMode;
			pauseOpen = false;
			GameCanvas.uiButtons = null;
		} else {
			mode = 0;
			this.setScreen((byte) 25, false);
			GameCanvas.setClosePosition(0);
		}

		this.menuOpen = !this.menuOpen;
		if (GameState.hudIcons != null) {
			GameState.hudIcons.playAction(72, GameState.hudIcons.frameSet, true, true);
		}

		GameState.menuTimer = 0;
	}

	public final void toggleSkillMenu() {
		GameCanvas.keyState = 0;

		// Only the first four menu buttons are usable while the skill menu is open.
		for (int i = 0; i < TouchRegion.menuButtons.length; i++) {
			if (i < 4) {
				TouchRegion.menuButtons[i].enabled = true;
			} else {
				TouchRegion.menuButtons[i].enabled = false;
			}
		}

		if (this.menuOpen) {
			Config.firstOption = true;
			mode = this.savedMode;
			GameCanvas.uiButtons = null;
		} else {
			this.savedMode = mode;
			mode = 0;
			this.setScreen((byte) 0, false);
			GameState.menuIndex = 7;
			GameState.panelAction = 104;
		}

		this.menuOpen = !this.menuOpen;
	}

	/**
	 * One frame of the level. Leaving a level, suspension, popups and menus cut it short;
	 * otherwise clocks, timers, queued triggers and events, spawners, respawn, player triggers,
	 * dialog and transitions are handled in that order before the object lists tick.
	 */
	public final void update() {
		// While the canvas is loading, keys are dropped.
		if (GameState.canvas != null && GameState.canvas.loading) {
			GameCanvas.keyState = 0;
		}

		// An open SMS order holds the level until the billing service answers, as on other screens.
		if (this.dirty) {
			activeFont.update();
			return;
		}

		// First frame after exitLevel. A real exit goes on: the flying stage to level "6_57", the
		// map to screen 4, anything else to the level loader (screen 1), with the team battle
		// saving first. Otherwise screen 2 opens, with enemy sprites freed and the game saved when
		// progress is kept.
		if (unloading) {
			GameCanvas.keyState = 0;
			if (leaveLevel) {
				if (loadType == 1) {
					GameState screen = new GameState((byte) 2, (byte) 0);
					GameState.canvas.currentScreen = screen;
					GameState.saveGame(true);
				}

				if (this.gameType == 1) {
					GameState.levelName = "6_57";
					transitionActive = true;
					GameState.canvas.currentScreen = new GameState((byte) 1, (byte) 0);
				} else if (GameState.levelName.equals("map")) {
					GameState.canvas.currentScreen = new GameState((byte) 4, (byte) 0);
				} else if (GameState.levelName.equals("fly")) {
					GameState.canvas.currentScreen = new GameState((byte) 1, (byte) 0);
				} else {
					GameState.canvas.currentScreen = new GameState((byte) 1, (byte) 0);
				}

				leaveLevel = false;
			} else {
				for (int i = 0; i < Sprite.enemyCount; i++) {
					int index = RenderUtil.indexOfString(Sprite.enemyNames[i], Sprite.spriteNames);
					if (Sprite.animations[index] != null) {
						Sprite.animations[index].releaseImages();
						Sprite.animations[index] = null;
					}
				}

				GameState.canvas.currentScreen = new GameState((byte) 2, (byte) 0);
				if (saveOnExit) {
					MapObject.commitStats(this);
					GameState.saveGame(loadType == 1);
				}
			}

			unloading = false;
			return;
		}

		GameState.tick();
		// A suspended level waits for any key to go on and does nothing else until then.
		if (suspended) {
			if (GameCanvas.keyState != 0) {
				GameCanvas.keyState = 0;
				suspended = false;
			}

			return;
		}

		if (gameState == 0) {
			return;
		}

		short delay;
		// A third of the frame time is used in slow motion: a 60 ms frame gives 20.
		int slowStep = (delay = GameCanvas.frameTime) / 3;
		this.clock += delay;
		boolean playing = !this.inCutScene && mode == 1;
		if (busy) {
			GameState.popup.update();
			return;
		}

		if (!this.menuOpen && !pauseOpen) {
			// After 1000 ticks the flying stage only scrolls the hero and partner forward and
			// leaves once the partner is past the map's width. Before that, enemies left of or
			// above the camera, or below the screen, are removed, except kind 12.
			if (this.gameType == 1) {
				this.flyTicks++;
				if (this.flyTicks > 1000) {
					this.player.posX += this.player.scrollSpeed;
					this.partner.posX += this.partner.scrollSpeed;
					if (this.partner.posX >> 10 > this.map.pixelWidth) {
						exitLevel(true);
						leaveLevel = true;
					}

					return;
				}

				GameObject node = this.enemies;
				while (node != null) {
					MapObject enemy;
					if ((enemy = (Config) node.payload) == null) {
						node = node.firstChild;
						continue;
					}

					if ((enemy.posX < this.map.cameraX || enemy.posY < this.map.cameraY
							|| enemy.posY > GameCanvas.screenHeight << 10) && enemy.kind != 12) {
						this.enemies.removeChild(node);
					}

					node = node.firstChild;
				}
			}

			// Mode 4 becomes 5 at once with result screen 16; its menu takes over 2 s later and
			// keys are dropped until then.
			if (mode == 4) {
				if (GameState.deathNotified) {
					GameState.deathNotified = false;
				}

				mode = 5;
				this.setScreen((byte) 16, false);
				MapObject.commitStats(this);
				this.deathTime = this.clock;
			} else if (mode == 5) {
				playing = true;
				if (this.clock - this.deathTime > 2000L) {
					this.updateMenu();
					return;
				}

				GameCanvas.keyState = 0;
			}

			// 0x80 toggles the pause except in the death menu and mode 2; 0x40 opens the skill
			// menu from play or mode 2. Neither works during a transition, cut scene, message or
			// tutorial.
			if (mode != 3 && mode != 2 && (GameCanvas.keyState & 0x80) != 0) {
				if (!transitionActive && !this.inCutScene && !this.messageShown && !this.tutorialActive
						&& !this.tutorialLocked) {
					togglePause();
				}
			} else if ((mode == 2 || mode == 1) && (GameCanvas.keyState & 0x40) != 0 && !transitionActive
					&& !this.inCutScene && !this.messageShown && !this.tutorialActive && !this.tutorialLocked) {
				toggleSkillMenu();
			}

			if (!playing) {
				int keys = GameCanvas.keyState;
				switch (mode) {
					case 2:
						// If the first call closes the sub-menu, the host's menu update runs again
						// in the same frame.
						if (GameState.subMenuOpen) {
							this.updateMenu();
						}

						if (!GameState.subMenuOpen) {
							this.updateMenu();
						}
						break;
					// Death menu. Option 1 (firstOption) revives on the spot; option 2 returns to
					// town. The first fire press shows the cost page, the second charges and acts,
					// and 0x80 goes back to the choices.
					case 3:
						if ((keys & 0x20) != 0 || (keys & 0x40) != 0) {
							// Returning costs 20% of expToNext in experience, 10% of gold and 20%
							// of gems: with 1000 gold, goldCost is 100 and 900 remains. The hero
							// is revived into "0_51" at spawn point 0.
							if (!Config.firstOption) {
								expCost = (int) (Config.expToNext * 0.2);
								goldCost = (int) (Config.gold * 0.1);
								soulCost = (int) (Config.gems * 0.2);
								if (deathChoice != 0) {
									// The cost page shows the experience cut too ("扣除经验"): it is taken here, down to 0.
									Config.exp -= expCost;
									if (0.0 > Config.exp) {
										Config.exp = 0;
									} else {
										Config.exp = (int) (double) Config.exp;
									}

									Config.gold = (int) (Config.gold * 0.9);
									Config.gems = (int) (Config.gems * 0.8);
								}

								if (deathChoice == 2) {
									GameState.levelName = "0_51";
									spawnPoint = 0;
									this.player.revive();
									exitLevel(true);
									leaveLevel = true;
									deathChoice = 0;
									GameCanvas.uiButtons = null;
								} else {
									GameCanvas.uiButtons = TouchRegion.confirmButtons;
									deathChoice = 2;
								}

								GameCanvas.keyState = 0;
								return;
							}

							// revive cost grows with the player's level
							int bonus = 0;
							if (Config.playerLevel <= 10) {
								bonus = 5;
							} else if (Config.playerLevel <= 30 && Config.playerLevel > 10) {
								bonus = 10;
							} else if (Config.playerLevel <= 80 && Config.playerLevel > 30) {
								bonus = 20;
							} else if (Config.playerLevel <= 100 && Config.playerLevel > 80) {
								bonus = 40;
							}

							int soulPrice = (bonus + 70) * Config.playerLevel;
							int goldPrice;
							goldCost = goldPrice = (bonus + 50) * Config.playerLevel;
							soulCost = soulPrice;
							// Each price is taken only if it can be paid; otherwise the matching
							// lack flag is set for the menus.
							if (deathChoice != 0) {
								if (soulPrice > Config.gems) {
									GameState.lackSouls = true;
								} else {
									Config.gems -= soulPrice;
								}

								if (goldPrice > Config.gold) {
									GameState.lackGold = true;
								} else {
									Config.gold -= goldPrice;
								}
							}

							if (deathChoice == 1) {
								// The hero revives when tryPurchase returns false; its answer is
								// kept in reviveResult.
								if (!(reviveResult = GameCanvas.instance.currentScreen.tryPurchase())) {
									revivePlayer();
									GameCanvas.uiButtons = null;
								}

								System.out.println("fuck");
							} else {
								GameCanvas.uiButtons = TouchRegion.confirmButtons;
								deathChoice = 1;
							}
						}

						// Keys 2 and 4 switch between the two choices, only on the first page.
						if ((keys & 6) != 0 && deathChoice == 0) {
							Config.firstOption = !Config.firstOption;
						}

						if ((keys & 0x80) != 0) {
							deathChoice = 0;
							GameCanvas.uiButtons = TouchRegion.dialogButtons;
						}

						GameCanvas.keyState = 0;
						break;
					default:
						break;
				}
			}

			boolean fadeTick = false;
			// fadeTick comes once gameTime has moved more than 50 ms; in slow motion, with 20 ms
			// steps, that is every third frame.
			if (this.gameTime - this.lastFadeTime > 50L) {
				fadeTick = true;
				this.lastFadeTime = this.gameTime;
			}

			// slowMotionTime is a short; it is clamped to 255 because slow motion counts it down by 5
			// per 50 ms tick and resets when it reaches 0.
			if (this.slowMotionTime > 255) {
				this.slowMotionTime = 255;
			}

			if (this.fadeAlphaB > 255) {
				this.fadeAlphaB = 255;
			}

			// Slow motion ends when slowMotionTime, lowered by 5 per fadeTick, reaches 0: from 255
			// that is 51 ticks, or 153 frames of 60 ms.
			if (this.slowMotion) {
				this.gameTime += slowStep;
				this.totalTime += delay;
				this.realTime += slowStep;
				if (fadeTick) {
					this.slowMotionTime -= 5;
					if (this.slowMotionTime <= 0) {
						this.slowMotionTime = 255;
						stopSlowMotion();
					}
				}

				this.updateParticles(true);
			} else {
				this.gameTime += delay;
				this.totalTime += delay;
				this.realTime += delay;
			}

			// A team other than slowMotionTarget runs at the slowed rate while it is set.
			this.team0Clock += this.slowMotionTarget != -1 && this.slowMotionTarget != 0 ? slowStep : delay;
			this.team1Clock += this.slowMotionTarget != -1 && this.slowMotionTarget != 1 ? slowStep : delay;
			// The boss keeps the bar up to date itself (Config.tickLogic). When it is down
			// (MapObject.checkDeath clears bossFight and bossTimer) the bar goes away.
			if (this.bossFight) {
				this.bossTimer += delay;
			} else if (this.boss != null) {
				this.boss = null;
				this.bossHp = 0L;
			}

			// The script timer counts full frame time even in slow motion: a value of 10 ends
			// after 10000 ms, finishing event timerId once.
			if (this.hasTimer) {
				this.timerClock += delay;
				if (this.timerClock >= this.timerValue * 1000L) {
					this.hasTimer = false;
					this.timerClock = 0L;
					finishEvent(this.timerId);
				}
			}

			// A fall off the map costs a life after 1.5 s (respawnPending below).
			if (this.falling && !this.respawnPending) {
				this.respawnPending = true;
				this.respawnTime = this.clock;
			}

			// Script action 24 has chosen the next stage: the level is left by the out-transition.
			if (reloadFlag && !transitionActive) {
				reloadFlag = false;
				startTransition(true, false);
			}

			// A door's "switch scene" event (script opcode 0/5) leaves the level the same way;
			// switchPending stays set until the transition is done, which then completes the level.
			if (this.switchPending && !transitionActive) {
				startTransition(true, false);
			}

			// The action key at a shop object opens the merchant menu, as after the merchant's
			// dialog, if the level is being played.
			if (menuRequested) {
				menuRequested = false;
				if (mode == 1) {
					this.onLeave();
					this.setScreen((byte) 26, false);
				}
			}

			// In the team battle, a countdown that reached 0 starts the result sequence: a cut
			// scene, mode 4 and the stats saved.
			if (loadType == 1 && mode == 1) {
				boolean timeUp = false;
				if (this.timeLeft == 0L) {
					timeUp = true;
				}

				timerState = 1;
				int limit = ((int[]) null)[GameState.limitSlot];
				if (limit <= 0 && limit != -1) {
					timeUp = true;
				}

				if (timeUp) {
					if (loadType != 1) {
						GameState.canvas.bgm.load(SoundTrack.eventNames[0], "midi", (byte) 1, true, (byte) 0);
					}

					this.inCutScene = true;
					mode = 4;
					this.bossHp = 0L;
					// The team battle is won by the team that led when the time ran out.
					result = (byte) (this.team0Score > this.team1Score ? 0 : 1);
					savePlayerStats();
					GameCanvas.keyState = 0;
				}
			}

			// The battle banner goes away 3 s of play time after it was set.
			if (this.resultBanner != -1 && playTime - this.bannerTime > 3000L) {
				this.resultBanner = -1;
			}

			this.frameStep = 0;
			if (playing || mode == 3) {
				this.frameStep = delay;
			}

			// Both queues are copied and cleared before anything runs, so triggers and events
			// queued while these execute wait for the next update.
			GameObject[] queued = this.fireQueue.getChildren();
			this.fireQueue.clear();
			GameObject[] ready = this.readyEvents.getChildren();
			this.readyEvents.clear();
			if (queued != null) {
				// insertChild(..., null) prepends, so walking the array backwards fires entries in the
				// order they were queued.
				for (int i = queued.length - 1; i >= 0; i--) {
					queued[i].execute();
				}
			}

			if (ready != null) {
				for (int i = ready.length - 1; i >= 0; i--) {
					ready[i].execute();
				}
			}

			// A spawner with a duration counts it down by frameStep; when it runs out, one random
			// entry of its enterActions is dropped as an item at the spawner and its delay is set
			// to 1.
			for (GameObject node = this.spawners.firstChild; node != null; node = node.firstChild) {
				GameObject spawner;
				if ((spawner = (GameObject) node.payload).duration > 0) {
					spawner.duration -= this.frameStep;
					if (spawner.duration <= 0) {
						GameObject.scratchBytes[0] = spawner.enterActions[MapObject.nextModulo(spawner.enterActions.length)];
						dropItems(GameObject.scratchBytes, spawner.posX, spawner.posY);
						spawner.delay = 1;
					}
				}
			}

			if (this.player != null) {
				// After the fall delay a life is used, the hero revives, and the search walks left
				// column by column from his own. It stops at the first column with a non-zero
				// ground row, or one with ground row 0 lying strictly inside a platform, where the
				// covering platform starting furthest right is kept.
				if (this.respawnPending && this.clock - this.respawnTime > 1500L) {
					this.respawnPending = false;
					this.falling = false;
					this.player.lives--;
					GameState.lives--;
					this.player.revive();
					// walk back to the nearest column with ground or a platform
					int column = this.player.posX / MapObject.fixedTileWidth;
					boolean found = false;
					GameObject platform = null;
					while (!found && column > 0) {
						column--;
						if (MapObject.groundRows[column] == 0) {
							for (int i = 1; i < this.platforms.length; i++) {
								if (column > this.platforms[i].posX
										&& column < this.platforms[i].posX + this.platforms[i].delay) {
									if (platform == null) {
										platform = this.platforms[i];
									} else if (platform.posX < this.platforms[i].posX) {
										platform = this.platforms[i];
									}
								}
							}

							if (platform != null) {
								found = true;
							}
							continue;
						}

						found = true;
					}

					// Nothing found down to column 0 puts the hero at column 1; otherwise he lands
					// one column left of the found one. Found at column 10, x is 9 tiles and y one
					// tile above column 9's ground row, or the platform's row.
					if (column == 0) {
						column = 2;
					}

					this.player.posX = (column - 1) * MapObject.fixedTileWidth;
					if (platform == null) {
						this.player.posY = (MapObject.groundRows[column - 1] + 1) * MapObject.fixedTileHeight;
					} else {
						this.player.posY = (platform.posY + 1) * MapObject.fixedTileHeight;
					}
				}

				// front is the hero's right edge; triggers are passed when their minX is left of
				// it.
				int playerWidth = this.player.width;
				int front = this.player.posX + playerWidth;
				int playerY = this.player.posY;
				GameObject nextTrigger;
				for (GameObject node = this.triggerQueue.firstChild; node != null; node = nextTrigger) {
					GameObject trigger = (GameObject) node.payload;
					nextTrigger = node.firstChild;
					// Area triggers (kind 1) fire only when the hero's box overlaps theirs. Those
					// with two children stay queued and stay active; childless ones of kind -2
					// also become active. Other passed triggers fire once and leave the queue.
					// Since the queue is sorted, the first non-area trigger still ahead ends the
					// walk.
					if (trigger.minX < front) {
						if ((trigger.typeFlags & 0xf) == 1) {
							if (RenderUtil.rectsIntersect(front - this.player.width - this.player.marginX, playerY,
									this.player.width, this.player.height, trigger.minX, trigger.minY,
									trigger.maxX - trigger.minX, trigger.maxY - trigger.minY)) {
								if (trigger.childCount != 2) {
									this.triggerQueue.removeChild(node);
								}

								trigger.execute();
								if (trigger.childCount == 0 && trigger.kind == -2 || trigger.childCount == 2) {
									this.activeTriggers.insertChild(trigger, null);
								}
							}
						} else {
							this.triggerQueue.removeChild(node);
							trigger.execute();
						}
					} else if ((trigger.typeFlags & 0xf) != 1) {
						break;
					}
				}

				GameObject nextActive;
				for (GameObject node = this.activeTriggers.firstChild; node != null; node = nextActive) {
					GameObject trigger = (GameObject) node.payload;
					nextActive = node.firstChild;
					// Leaving an active trigger's box finishes its event once; eventId is then -1,
					// which finishEvent ignores.
					if (front < trigger.minX || front > trigger.maxX || playerY < trigger.minY
							|| playerY > trigger.maxY) {
						this.activeTriggers.removeChild(node);
						if (trigger.eventId >= 0) {
							finishEvent(trigger.eventId);
						}

						trigger.eventId = -1;
					}
				}

				// While the tutorial finishes, keys are dropped until the hero reports finished;
				// then the tutorial event is finished and a cut scene starts.
				if (this.tutorialFinishing) {
					GameCanvas.keyState = 0;
					if (this.player.finished) {
						this.tutorialFinishing = false;
						this.tutorialLocked = false;
						this.tutorialActive = false;
						finishEvent(this.tutorialTrigger);
						this.inCutScene = true;
					}
				}
			}

			if (mode == 1) {
				// A scene waiting for the hero to land starts once he is grounded: he stops and
				// goes idle.
				if (this.awaitingLanding) {
					if (this.player != null && this.player.grounded) {
						this.inCutScene = true;
						this.awaitingLanding = false;
						this.dialogHidden = true;
						this.player.moving = false;
						this.player.velX = 0;
						this.player.velY = 0;
						this.player.stateTime = 0L;
						this.player.idle();
					}
				} else {
					// Typing runs one character per frame on the current line, then moves to the
					// next line of the page. On a page's last line the fire key (0x20) turns the
					// page, and after the last page the next script segment loads. Fire while
					// typing shows the whole page; 0x2000 skips the rest of the dialog.
					if (this.inCutScene && this.dialogActive) {
						this.dialogDelay = 60;
						// dialogDelay is set to 60 just above, so this branch always runs while a
						// dialog is shown in a cut scene.
						if (this.dialogDelay == 60) {
							this.dialogHidden = false;
							boolean closeDialog = false;
							if (char_shown[lineIndex] < this.dialogLines[lineIndex].length()) {
								char_shown[lineIndex]++;
							}

							int pageStart;
							int pageEnd;
							if ((pageEnd = (pageStart = this.dialogPage * this.linesPerPage)
									+ this.linesPerPage) > this.dialogLines.length) {
								pageEnd = this.dialogLines.length;
							}

							if (char_shown[lineIndex] >= this.dialogLines[lineIndex].length()) {
								if (lineIndex == pageEnd - 1) {
									if ((GameCanvas.keyState & 0x20) != 0) {
										GameCanvas.keyState = 0;
										this.dialogPage++;
										if (this.dialogPage == this.dialogPages) {
											closeDialog = nextDialog();
										}
									}
								} else {
									lineIndex++;
								}
							} else if ((GameCanvas.keyState & 0x20) != 0) {
								GameCanvas.keyState = 0;
								for (int i = pageStart; i < pageEnd; i++) {
									char_shown[i] = this.dialogLines[i].length();
								}

								lineIndex = pageEnd - 1;
							}

							if ((GameCanvas.keyState & 0x2000) != 0) {
								closeDialog = true;
								GameCanvas.keyState = 0;
								this.dialogPages = 0;
							}

							// Closing finishes the dialog's event. With menuAfterDialog the
							// merchant screen (26) opens, the cut scene ends and the camera
							// follows the hero again if it followed nothing.
							if (closeDialog) {
								this.dialogPages = 0;
								this.dialogActive = false;
								finishEvent(this.dialogTrigger);
								this.dialogTrigger = -1;
								this.dialogDelay = 0;
								if (this.menuAfterDialog) {
									GameCanvas.keyState = 0;
									if (this.menuOpen) {
										Config.firstOption = true;
										mode = this.savedMode;
										GameCanvas.uiButtons = null;
									} else {
										this.savedMode = mode;
										mode = 0;
										this.setScreen((byte) 26, false);
									}

									this.menuOpen = !this.menuOpen;
									this.menuAfterDialog = false;
									this.inCutScene = false;
									this.awaitingLanding = false;
									if (this.map.followTarget == null) {
										this.map.followTarget = this.player;
									}
								}
							}
						} else if ((GameCanvas.keyState & 0x2000) != 0) {
							GameCanvas.keyState = 0;
						}
					}

					// Outside a cut scene a dialog stays hidden; 0x2000 clears its delay.
					if (!this.inCutScene && this.dialogActive) {
						if (this.dialogDelay != 0 && (GameCanvas.keyState & 0x2000) != 0) {
							GameCanvas.keyState = 0;
							this.dialogDelay = 0;
						}

						this.dialogHidden = true;
					}
				}
			}

			// Play time and the countdown stop in cut scenes and while waiting for a landing; the
			// countdown stops at 0.
			if (!this.inCutScene && !this.awaitingLanding && mode == 1) {
				playTime += delay;
				if (this.timeLeft != -1L) {
					this.timeLeft -= delay;
					if (this.timeLeft <= 0L) {
						this.timeLeft = 0L;
					}
				}
			}

			// blinkOn toggles every 150 ms of gameTime for blinkCount toggles and ends off.
			if (this.blinkCount > 0 && this.gameTime - this.lastBlinkTime > 150L) {
				this.lastBlinkTime = this.gameTime;
				this.blinkOn = !this.blinkOn;
				if (--this.blinkCount == 0) {
					this.blinkOn = false;
				}
			}

			// When a transition is done, an out-transition leaves the level, through completeLevel
			// when a door started it, and an in-transition just ends. Keys are dropped while any
			// transition runs.
			if (transitionActive) {
				if (this.transitionDone) {
					if (transitionOut) {
						if (this.switchPending) {
							// Left by a door: the stage is marked cleared and, when the next scene
							// is the world map, the next map entry is unlocked.
							this.switchPending = false;
							completeLevel(true, false);
						} else {
							exitLevel(true);
						}
						leaveLevel = true;
					} else {
						transitionActive = false;
					}
				}

				GameCanvas.keyState = 0;
			}

			// The world updates only in play or the menu modes and not after the level is left. A
			// shown message holds everything: any key dismisses it and finishes its event, and the
			// frame ends there.
			if (mode <= 2 && !leaveLevel) {
				updateCamera();
				if (this.messageShown) {
					if (GameCanvas.keyState != 0) {
						this.messageShown = false;
						GameCanvas.keyState = 0;
						finishEvent(this.messageTrigger);
					}

					return;
				}

				MapObject.touchingPickup = false;
				this.shopRequested = false;
				// While the centre effect plays, every list but actors and slowObjects stands
				// still.
				if (!this.centerEffectActive) {
					updateAll(this.dropList);
					updateAll(this.backObjects);
					updateAll(this.hiddenObjects);
					updateAll(this.sceneObjects);
					updateAll(this.frontEffects);
					updateAll(this.topEffects);
					updateAll(this.enemies);
					updateAll(this.enemyShots);
					updateAll(this.playerShots);
					updateAll(this.weather);
				}

				// Keys are masked to the step's key. A step's first frame drops all keys and shows
				// the hint; later frames return before the actors tick, so the hero stands still
				// until that key is pressed, and then the next step begins.
				if (this.tutorialActive && !this.tutorialFinishing) {
					GameCanvas.keyState &= GameCanvas.keys[tutorialSteps[this.tutorialStep][2]];
					if (this.tutorialWaiting) {
						if ((GameCanvas.keyState & GameCanvas.keys[tutorialSteps[this.tutorialStep][2]]) == 0) {
							return;
						}

						if (tutorialSteps[this.tutorialStep][3] == 0) {
							this.tutorialFinishing = true;
						}

						this.tutorialStep++;
						this.tutorialWaiting = false;
						this.centerEffectActive = false;
					} else {
						GameCanvas.keyState = 0;
						// Each step waits for its key, with the hint drawn meanwhile.
						this.tutorialWaiting = true;
					}
				}

				updateAll(this.actors);
				// In normal levels a jump lock clears key bit 2 after the actors have read it.
				if (GameCanvas.jumpLocked && this.gameType == 0) {
					GameCanvas.keyState &= ~2;
				}

				this.effectFlag = false;
				if (this.comboCounter.hp > 0) {
					this.comboCounter.tickLogic();
				}

				if (!MapObject.touchingPickup) {
					MapObject.bagFullShown = false;
				}

				if (!this.slowMotion) {
					updateAll(this.slowObjects);
				}

				// Objects queued for removal during the ticks are destroyed only after all lists
				// have ticked.
				for (GameObject node = this.pendingRemoval.firstChild; node != null; node = node.firstChild) {
					((MapObject) node.payload).destroy();
				}

				this.pendingRemoval.clear();
				// The first playing frame of a level with a non-zero loadType starts event track
				// 2, once.
				if (this.playMusicOnStart) {
					if (loadType != 0) {
						GameState.canvas.bgm.load(SoundTrack.eventNames[2], "midi", (byte) -1, true, (byte) 0);
					}

					this.playMusicOnStart = false;
				}

				if (leaveLevel) {
					completeLevel(true, true);
				}

				return;
			}

			return;
		}

		this.updateMenu();
	}

	/**
	 * Hours appear only when non-zero and then minutes get two digits: 3725000 ms gives "1:02:05"
	 * and 65000 ms gives "1:05".
	 */
	public static String formatTime(long millis) {
		long seconds;
		long totalMinutes;
		long hours = (totalMinutes = (seconds = millis / 1000L) / 60L) / 60L;
		long minutes = totalMinutes - hours * 60L;
		long secs = seconds - totalMinutes * 60L;
		String text = "";
		if (hours > 0L) {
			text = new StringBuffer().append(text).append("").append(hours).append(":").toString();
			if (minutes < 10L) {
				text = new StringBuffer().append(text).append("0").toString();
			}
		}

		String result = new StringBuffer().append(text).append("").append(minutes).append(":").toString();
		if (secs < 10L) {
			result = new StringBuffer().append(result).append("0").toString();
		}

		return new StringBuffer().append(result).append(secs).toString();
	}

	/**
	 * Ticks each object of a list in chain order.
	 */
	private static void updateAll(GameObject list) {
		for (GameObject node = list.firstChild; node != null; node = node.firstChild) {
			((MapObject) node.payload).tickLogic();
		}
	}

	/**
	 * Letterbox bars of 40 pixels frame a cut scene, the bottom one only without a dialog. A shown
	 * dialog gets a 66-pixel box at the bottom with three outlines, the portrait on the side
	 * opposite the text and the typed part of the page's lines.
	 */
	private void paintDialog(Graphics graphics) {
		if (this.inCutScene && !this.menuAfterDialog) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.screenW, 40);
			if (!this.dialogActive) {
				graphics.fillRect(0, this.screenH - 40, this.screenW, 40);
			}
		}

		if (this.dialogActive && mode != 2) {
			if (this.dialogHidden) {
				if (mode != 2) {
					return;
				}
			} else {
				if (1 + this.portraitType == 1) {
					MapObject.nextRandom(5);
				}

				RenderUtil.drawPixelBand(graphics, RenderUtil.alphaColor, 0, this.screenH - 66, this.screenW, 66);
				graphics.setColor(0);
				graphics.drawLine(5, this.screenH - 66, this.screenW, this.screenH - 66);
				graphics.drawLine(0, this.screenH - 1, this.screenW, this.screenH - 1);
				graphics.drawLine(0, this.screenH - 63, 0, this.screenH);
				graphics.drawLine(this.screenW - 1, this.screenH - 66, this.screenW - 1, this.screenH);
				graphics.setColor(-1);
				graphics.drawLine(5, this.screenH - 65, this.screenW - 2, this.screenH - 65);
				graphics.drawLine(1, this.screenH - 2, this.screenW - 2, this.screenH - 2);
				graphics.drawLine(1, this.screenH - 63, 1, this.screenH - 1);
				graphics.drawLine(this.screenW - 2, this.screenH - 65, this.screenW - 2, this.screenH - 2);
				graphics.setColor(7368816);
				graphics.drawLine(5, this.screenH - 64, this.screenW - 3, this.screenH - 64);
				graphics.drawLine(2, this.screenH - 3, this.screenW - 3, this.screenH - 3);
				graphics.drawLine(2, this.screenH - 63, 2, this.screenH - 2);
				graphics.drawLine(this.screenW - 3, this.screenH - 64, this.screenW - 3, this.screenH - 3);
				graphics.drawImage(this.dialogImage, 0, this.screenH - 77, 0);
				// Transform 3 of the image drawn at the box's right corner (anchor 24, top and
				// right) is the 180-degree rotation of the one at the left.
				graphics.drawRegion(this.dialogImage, 0, 0, this.dialogImage.getWidth(),
						this.dialogImage.getHeight(), 3, this.screenW, this.screenH - 9, 24);
				// Portrait types 2 and above draw no portrait; text starting right of x 10 puts it
				// on the left, otherwise it is mirrored on the right.
				if (this.portraitType < 2) {
					if (textX > 10) {
						MapObject.drawFrame(this.portrait.sprite, graphics, 0, this.screenH, 0, 0, 0, false, false);
					} else {
						MapObject.drawFrame(this.portrait.sprite, graphics, this.screenW, this.screenH, 0, 0, 0, true,
								false);
					}
				}

				if (this.dialogPages > 0) {
					graphics.setColor(-1);
					graphics.setFont(RenderUtil.plainFont);
					GameState.smallFont.getHeight();
					int pageStart;
					int pageEnd;
					if ((pageEnd = (pageStart = this.linesPerPage * this.dialogPage)
							+ this.linesPerPage) > this.dialogLines.length) {
						pageEnd = this.dialogLines.length;
					}

					int lineY = GameCanvas.screenHeight - 60;
					int lineX = textX;
					// Lines are 22 pixels apart from 60 above the bottom; each shows char_shown of
					// its characters.
					for (int i = pageStart; i < pageEnd; i++) {
						graphics.drawSubstring(this.dialogLines[i], 0, char_shown[i], lineX, lineY, 0);
						lineY += 22;
					}

					graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					// Key labels drawn over a one-pixel shadow at the top corners.
					String leftLabel = new StringBuffer().append(GameObject.getText(242)).append(GameObject.getText(228)).toString();
					String rightLabel = new StringBuffer().append(GameObject.getText(238)).append(GameObject.getText(229)).toString();
					graphics.setColor(0);
					graphics.drawString(leftLabel, 3, 0, 20);
					graphics.drawString(rightLabel, screenWidth - GameState.keyIcon.width - 2, 0, 24);
					graphics.setColor(-1);
					graphics.drawString(leftLabel, 2, 0, 20);
					graphics.drawString(rightLabel, screenWidth - GameState.keyIcon.width - 2 - 1, 0, 24);
				}
			}
		}
	}

	/**
	 * Loads the script's next segment. A segment starts with "$", then a portrait digit and a side
	 * letter, and runs to the next "$" or the end. It returns false when a segment was loaded and
	 * true when the script is used up, which the dialog code treats as closing.
	 */
	public final boolean nextDialog() {
		if (this.dialogScript != null && this.dialogScript.length() != 0) {
			String script;
			int end = (script = this.dialogScript).length();
			int marker;
			// The search starts at 1 to skip the segment's own "$": for "$0LHello$1RBye" the
			// marker is at 8, the text is "Hello" and "$1RBye" remains.
			if ((marker = script.indexOf("$", 1)) != -1) {
				end = marker;
			}

			// header: character 1 selects the portrait, character 2 the side
			char portraitChar = script.charAt(1);
			char sideChar;
			// 'N' uses the width less 20 with no portrait space; other letters leave 130 pixels
			// for the portrait, and 'L' starts the text at x 130.
			if ((sideChar = script.charAt(2)) == 'N') {
				this.dialogWidth = GameCanvas.screenWidth - 20;
			} else {
				this.dialogWidth = GameCanvas.screenWidth - 20 - 130;
			}

			if (sideChar == 'L') {
				textX = 130;
			} else {
				textX = 10;
			}

			// The digit's character minus '0': 0 shows interface_1, 1 interface_2 (loaded on
			// demand), other values keep the previous sprite.
			this.portraitType = (byte) (portraitChar - 48);
			int index;
			switch (this.portraitType) {
				case 0:
					index = RenderUtil.indexOfString("interface_1", Sprite.spriteNames);
					this.portrait.sprite = Sprite.animations[index];
					break;
				case 1:
					if ((index = RenderUtil.indexOfString("interface_2", Sprite.spriteNames)) != -1 && Sprite.animations[index] == null) {
						Sprite.animations[index] = Sprite.loadAnimation(Sprite.spriteNames[index]);
					}

					this.portrait.sprite = Sprite.animations[index];
					break;
				default:
					break;
			}

			String text = script.substring(3, end);
			this.dialogScript = this.dialogScript.substring(end, this.dialogScript.length());
			// %U becomes the player's name and %B text 238 before wrapping to dialogWidth.
			this.dialogLines = GameObject.wrapText(
					GameObject.replace(GameObject.replace(text, "%U", GameState.getPlayerName(false)), "%B", GameObject.getText(238)),
					this.dialogWidth, GameState.smallFont);
			this.linesPerPage = 2;
			// Two lines per page, rounded up: 5 lines make 3 pages.
			this.dialogPages = this.dialogLines.length / this.linesPerPage;
			char_shown = new int[this.dialogLines.length];
			lineIndex = 0;
			if (this.dialogLines.length % this.linesPerPage != 0) {
				this.dialogPages++;
			}

			this.dialogPage = 0;
			return false;
		}

		this.dialogPages = 0;
		this.dialogPage = 0;
		this.dialogLines = null;
		return true;
	}

	/**
	 * Draws one frame. Full-screen images and flashes replace the scene and finish their events
	 * when done. Otherwise the map and object lists are drawn, then combo, hints, message, boss
	 * bar, dialog, hero status, the mode's menu, touch panel, transition and popup.
	 */
	public final void paint(Graphics graphics) {
		if (unloading) {
			super.paint(graphics);
			return;
		}

		graphics.setFont(RenderUtil.plainFont);
		if (suspended) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, height);
			if (GameState.showLoadingText) {
				graphics.setColor(16777215);
				graphics.drawString("", screenWidth >> 1, height >> 1, 17);
			}

			return;
		}

		if (gameState != 0 && this.player != null) {
			if (this.showingImage) {
				graphics.drawImage(fullImage, GameState.centerX, GameState.centerY, 3);
				// The image ends after imageDuration of gameTime, so slow motion lengthens it.
				if (this.gameTime - this.imageStart > this.imageDuration) {
					this.showingImage = false;
					finishEvent(this.imageTrigger);
					fullImage = null;
				}

				return;
			}

			if (this.flashing) {
				// The flash alternates white and black each frame; once flashCount drops below 0,
				// flashTrigger is finished.
				if (this.flashCount % 2 == 0) {
					graphics.setColor(-1);
					graphics.fillRect(0, 0, this.screenW, this.screenH);
				} else {
					graphics.setColor(0);
					graphics.fillRect(0, 0, this.screenW, this.screenH);
				}

				this.flashCount--;
				if (this.flashCount < 0) {
					this.flashing = false;
					finishEvent(this.flashTrigger);
				}

				return;
			}

			if (this.map != null) {
				this.map.render(graphics);
			}

			// Lists are drawn in this order: back, scenery, enemies, actors, shots, drops,
			// effects, weather.
			paintAll(graphics, this.backObjects);
			paintAll(graphics, this.sceneObjects);
			paintAll(graphics, this.enemies);
			paintAll(graphics, this.actors);
			paintAll(graphics, this.enemyShots);
			paintAll(graphics, this.playerShots);
			paintAll(graphics, this.dropList);
			paintAll(graphics, this.frontEffects);
			paintAll(graphics, this.topEffects);
			paintAll(graphics, this.weather);
			if (MapObject.redraw) {
				MapObject.redraw = false;
			}

			if (this.comboCounter.hp > 0) {
				this.comboCounter.paint(graphics, 80, 0);
				String bonusText = "";
				// The soul bonus comes from the comboBonus row whose combo threshold the counter
				// has reached but not the next row's; at or above the last threshold, the last row
				// applies.
				for (int i = 0; i < MapObject.comboBonus.length - 1; i++) {
					// With thresholds 10, 30 and 50 of bonus 5, 10 and 20, a combo of 35 shows
					// 10%, 60 shows 20% and 5 shows nothing.
					if (this.comboCounter.hp >= MapObject.comboBonus[i][0]
							&& this.comboCounter.hp < MapObject.comboBonus[i + 1][0]) {
						bonusText = new StringBuffer().append("\u9b42\u83b7\u53d6\u52a0\u6210\uff1a")
								.append(MapObject.comboBonus[i][1]).append("%").toString();
						break;
					}
				}

				if (this.comboCounter.hp >= MapObject.comboBonus[MapObject.comboBonus.length - 1][0]) {
					bonusText = new StringBuffer().append("\u9b42\u83b7\u53d6\u52a0\u6210\uff1a")
							.append(MapObject.comboBonus[MapObject.comboBonus.length - 1][1]).append("%").toString();
				}

				RenderUtil.drawOutlinedString(graphics, bonusText, GameCanvas.screenWidth - 15, (GameCanvas.screenHeight >> 1) - 50,
						40, 0, 16777215);
			}

			if (this.tutorialWaiting) {
				this.tutorialHint.drawAt(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, false,
						false, false);
			}

			if (this.showCenterEffect && this.centerEffectActive) {
				this.centerEffect.drawAt(graphics, this.screenW >> 1, this.screenH >> 1, false, false, false);
				if (this.centerEffect.frameDone) {
					this.centerEffectActive = false;
				}
			}

			if (this.messageShown) {
				MapObject.drawFrame(dialogBox.sprite, graphics, GameCanvas.screenWidth >> 1,
						GameCanvas.screenHeight >> 1, 1, -1, -1, false, false);
				graphics.setColor(-1);
				String[] lines = RenderUtil.splitByCharWidth(this.messageText, 150, RenderUtil.plainFont, '|');
				for (int i = 0; i < lines.length; i++) {
					graphics.drawString(lines[i], GameCanvas.screenWidth >> 1,
							(GameCanvas.screenHeight - lines.length * RenderUtil.lineHeight >> 1) + i * RenderUtil.lineHeight, 17);
				}
			}

			if (loadType != 1 && this.bossHp > 0L && this.gameType == 0) {
				MapObject.drawFrame(GameState.hudIcons.sprite, graphics, GameCanvas.screenWidth >> 1,
						GameCanvas.screenHeight - 30, 159, 0, 0, false, false);
				int barX = (GameCanvas.screenWidth >> 1) - 90;
				int barY = GameCanvas.screenHeight - 44;
				// 180 pixels scaled by the remaining share in 8-bit fixed point: 500 of 2000 gives
				// (180·500 << 8) / 2000 >> 8 = 45.
				int barWidth = (int) ((180L * this.bossHp << 8) / this.bossHpMax >> 8);
				graphics.setColor(204, 34, 153);
				graphics.fillRect(barX + 1, barY + 1, barWidth, 5);
			}

			paintDialog(graphics);
			// A key-sequence scene (script action 26) is played: the hint names the next key (the menus draw it in renderScene).
			if (mode == 1) {
				Debug.drawKeyHint(graphics);
			}
			if (this.blinkOn) {
				((Sprite) null).draw(graphics, this.screenW - ((Sprite) null).width - 5,
						this.screenH - ((Sprite) null).height >> 1);
			}

			boolean popupShown = false;
			// World y grows upward, so the hero's screen y is cameraY + screenHeight - y in
			// pixels.
			if (this.player != null && !this.inCutScene && !this.menuOpen) {
				this.player.paintStatus(graphics, (this.player.posX >> 10) - this.map.cameraX,
						this.map.cameraY + GameCanvas.screenHeight - (this.player.posY >> 10));
			}

			// Mode 0 and mode 5 (after its 2 s) draw the current menu page; mode 3 draws the death
			// menu page set by deathChoice.
			switch (mode) {
				case 0:
				case 5:
					if (mode != 0 && this.clock - this.deathTime <= 2000L) {
						break;
					}

					this.renderScene(graphics);
					break;
				case 2:
					Config.firstOption = true;
					break;
				case 3:
					if (!busy) {
						MapObject.drawFrame(dialogBox.sprite, graphics, GameCanvas.screenWidth >> 1,
								GameCanvas.screenHeight >> 1, 1, -1, -1, false, false);
						if (deathChoice == 0) {
							graphics.setColor(-1);
							// The chosen option is drawn red (0xFF0000), the other white.
							if (Config.firstOption) {
								graphics.setColor(16711680);
							} else {
								graphics.setColor(-1);
							}

							graphics.drawString("\u539f\u5730\u590d\u6d3b", GameCanvas.screenWidth >> 1,
									(GameCanvas.screenHeight >> 1) - RenderUtil.lineHeight, 17);
							if (!Config.firstOption) {
								graphics.setColor(16711680);
							} else {
								graphics.setColor(-1);
							}

							graphics.drawString("\u8fd4\u56de\u4e3b\u57ce", GameCanvas.screenWidth >> 1,
									GameCanvas.screenHeight >> 1, 17);
						} else if (deathChoice == 1) {
							RenderUtil.drawOutlinedString(graphics, "\u590d\u6d3b", GameState.centerX, GameState.centerY - 50, 33, 0,
									SmsPurchase.textColors[1]);
							RenderUtil.drawOutlinedString(graphics,
									new StringBuffer().append("\u6240\u9700\u91d1\u5e01\uff1a").append(goldCost)
											.toString(),
									GameState.centerX, GameState.centerY - 15 + RenderUtil.lineHeight, 33, 0,
									SmsPurchase.textColors[1]);
							RenderUtil.drawOutlinedString(graphics,
									new StringBuffer().append("\u6240\u9700\u7ea2\u9b42\uff1a").append(soulCost)
											.toString(),
									GameState.centerX, GameState.centerY - 15 + 2 * RenderUtil.lineHeight, 33, 0,
									SmsPurchase.textColors[1]);
						} else if (deathChoice == 2) {
							RenderUtil.drawOutlinedString(graphics, "\u6b7b\u4ea1\u56de\u57ce", GameState.centerX,
									GameState.centerY - 3 * RenderUtil.lineHeight + 10, 33, 0, SmsPurchase.textColors[1]);
							RenderUtil.drawOutlinedString(graphics,
									new StringBuffer().append("\u6263\u9664\u91d1\u5e01\uff1a").append(goldCost)
											.toString(),
									GameState.centerX, GameState.centerY - RenderUtil.lineHeight + 10, 33, 0,
									SmsPurchase.textColors[1]);
							RenderUtil.drawOutlinedString(graphics,
									new StringBuffer().append("\u6263\u9664\u7ea2\u9b42\uff1a").append(soulCost)
											.toString(),
									GameState.centerX, GameState.centerY + 10, 33, 0, SmsPurchase.textColors[1]);
							RenderUtil.drawOutlinedString(graphics,
									new StringBuffer().append("\u6263\u9664\u7ecf\u9a8c\uff1a").append(expCost)
											.toString(),
									GameState.centerX, GameState.centerY + RenderUtil.lineHeight + 10, 33, 0,
									SmsPurchase.textColors[1]);
						}

						if (deathChoice != 0) {
							RenderUtil.drawOutlinedString(graphics, "\u786e\u5b9a", GameState.centerX - 105, GameState.centerY + 85,
									33, 0, SmsPurchase.textColors[1]);
							RenderUtil.drawOutlinedString(graphics, "\u8fd4\u56de", GameState.centerX + 100, GameState.centerY + 85,
									33, 0, SmsPurchase.textColors[1]);
						}
					}
					break;
				default:
					break;
			}

			// The corner touch panel shows only during free play.
			if (!this.inCutScene && !this.menuOpen && !this.tutorialActive && !this.tutorialLocked) {
				MapObject.drawFrame(TouchRegion.panel.sprite, graphics, GameCanvas.screenWidth, 0, 23, -1, 0, false, false);
			}

			if (transitionActive) {
				// The transition kind draws one step per frame and reports when it is done; update
				// acts on transitionDone.
				switch (transitionType) {
					case 0:
						if (transitionOut) {
							this.transitionDone = RenderUtil.checkerTransition(graphics, 1, 0, this.screenW, this.screenH, 2,
									20);
							break;
						}

						this.transitionDone = RenderUtil.checkerTransition(graphics, 0, 0, this.screenW, this.screenH, 2, 20);
						break;
					case 1:
						if (transitionOut) {
							this.transitionDone = RenderUtil.fadeTransition(graphics, 2, 0, 0, screenWidth, height, 4, 3000,
									50);
							break;
						}

						this.transitionDone = RenderUtil.fadeTransition(graphics, 1, 0, 0, screenWidth, height, 4, 3000, 50);
						break;
					case 2:
						if (transitionOut) {
							this.transitionDone = RenderUtil.wipeTransition(graphics, 1, 0, this.screenW, this.screenH, 9);
							break;
						}

						this.transitionDone = RenderUtil.wipeTransition(graphics, 0, 0, this.screenW, this.screenH, 9);
						break;
					default:
						break;
				}
			}

			if (busy) {
				GameState.popup.paint(graphics);
				popupShown = true;
			}

			if (!this.menuOpen && !pauseOpen && !popupShown) {
				return;
			}

			return;
		}
	}

	/**
	 * Team battle banner: text 116 when team 0 won (resultBanner 0), 117 otherwise, with hint 118
	 * below, each over a black shadow one pixel down and right.
	 */
	public final void paintOverlay(Graphics graphics) {
		if (loadType == 1) {
			if (this.timeLeft != -1L) {
				formatTime(this.timeLeft);
			}

			if (this.resultBanner != -1) {
				boolean won;
				int color = (won = this.resultBanner == 0) ? -14251598 : -2875337;
				int lineHeight = GameState.smallFont.getHeight();
				int top = (this.screenH >> 1) - lineHeight * 2 >> 1;
				String title = GameObject.getText(won ? 116 : 117);
				String hint = GameObject.getText(118);
				int centerX = screenWidth >> 1;
				graphics.setColor(0);
				int y = top - 1;
				graphics.drawString(title, centerX + 1, y + 1, 17);
				graphics.drawString(hint, centerX + 1, lineHeight + y + 1, 17);
				graphics.setColor(color);
				graphics.drawString(title, centerX, y, 17);
				graphics.setColor(-1);
				graphics.drawString(hint, centerX, y + lineHeight, 17);
			}
		}
	}

	/**
	 * Objects are drawn offset by the camera, x shifted left by cameraX and y measured from
	 * cameraY.
	 */
	private void paintAll(Graphics graphics, GameObject list) {
		for (GameObject node = list.firstChild; node != null; node = node.firstChild) {
			((MapObject) node.payload).paint(graphics, -this.map.cameraX, this.map.cameraY);
		}
	}

	/**
	 * Items.dat layout: count, then for each item its name, description, stat count, flag and
	 * (type byte, value short) pairs. The other tables are read after it, GameItem.loadTables
	 * first.
	 */
	private void loadItems() throws IOException {
		DataInputStream stream;
		byte count = (stream = new DataInputStream("".getClass().getResourceAsStream("/Items.dat"))).readByte();
		this.itemNames = new String[count];
		this.itemDescriptions = new String[count];
		this.itemStatCounts = new byte[count];
		this.itemStatTypes = new byte[count][];
		this.itemStatValues = new int[count][];
		this.itemFlags = new boolean[count];

		// Each item: name, description, stat count, flag, then a byte type and a short value per
		// stat.
		for (int i = 0; i < count; i++) {
			this.itemNames[i] = stream.readUTF();
			this.itemDescriptions[i] = stream.readUTF();
			this.itemStatCounts[i] = stream.readByte();
			this.itemFlags[i] = stream.readBoolean();
			this.itemStatTypes[i] = new byte[this.itemStatCounts[i]];
			this.itemStatValues[i] = new int[this.itemStatCounts[i]];

			for (int j = 0; j < this.itemStatCounts[i]; j++) {
				this.itemStatTypes[i][j] = stream.readByte();
				this.itemStatValues[i][j] = stream.readShort();
			}
		}

		stream.close();
		GameItem.loadTables();
		GameState.loadStartItems(new DataInputStream("".getClass().getResourceAsStream("/itemShop.dat")));
		Debug.loadSkills();
		DataInputStream weaponStream = new DataInputStream(
				"".getClass().getResourceAsStream("/fuckGodWeapon.dat"));
		GameItem.loadItemTemplates(weaponStream);
		weaponStream.close();
		DataInputStream frameStream = new DataInputStream(
				"".getClass().getResourceAsStream("/LevelNameToFrameModelIndex.dat"));
		GameState.readStringTable(frameStream);
		frameStream.close();
		DataInputStream boxStream = new DataInputStream("".getClass().getResourceAsStream("/bossBox.dat"));
		GameItem.loadDropTable(boxStream);
		boxStream.close();
		DataInputStream qteStream = new DataInputStream("".getClass().getResourceAsStream("/itemQTE.dat"));
		Debug.loadKeyTable(qteStream);
		qteStream.close();
		DataInputStream giftStream;
		int giftCount;
		// Each gift entry is five ints.
		GameItem.giftTable = new int[giftCount = (giftStream = new DataInputStream(
				"".getClass().getResourceAsStream("/gift.dat"))).readInt()][];

		for (int i = 0; i < giftCount; i++) {
			GameItem.giftTable[i] = new int[5];

			for (int j = 0; j < GameItem.giftTable[i].length; j++) {
				GameItem.giftTable[i][j] = giftStream.readInt();
			}
		}

		giftStream.close();
		TileMap.loadMapTable();
	}

	/**
	 * Reads the tutorial steps and data from tutorial.dat and prepares the hint (object_5, action
	 * 16) that paint shows while a step waits. A read error is printed and the hint is still made.
	 */
	private void loadTutorial() {
		DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/tutorial.dat"));
		try {
			byte stepCount;
			tutorialSteps = new byte[stepCount = stream.readByte()][4];

			for (int i = 0; i < stepCount; i++) {
				tutorialSteps[i][0] = stream.readByte();
				tutorialSteps[i][1] = stream.readByte();
				tutorialSteps[i][2] = stream.readByte();
				tutorialSteps[i][3] = stream.readByte();
			}

			byte dataCount = stream.readByte();
			this.tutorialData = new byte[dataCount];

			for (int i = 0; i < dataCount; i++) {
				this.tutorialData[i] = stream.readByte();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		int index;
		if ((index = RenderUtil.indexOfString("object_5", Sprite.spriteNames)) != -1 && Sprite.animations[index] == null) {
			Sprite.animations[index] = Sprite.loadAnimation(Sprite.spriteNames[index]);
		}

		this.tutorialHint = new MapObject();
		this.tutorialHint.drawable = true;
		this.tutorialHint.sprite = Sprite.animations[index];
		this.tutorialAnim = 16;
		this.tutorialHint.playAction(this.tutorialAnim, 0, true, true);
	}

	/**
	 * Reads the level stream in order: triggers, drop pairs (type then rate), spawn definitions,
	 * events, texts and optional zone links. It then builds the map and derives platforms, ground
	 * rows and the edge tables from its tiles.
	 */
	private void loadLevel(DataInputStream stream) throws IOException {
		byte triggerCount = stream.readByte();
		this.triggers = new GameObject[triggerCount];

		for (int i = 0; i < triggerCount; i++) {
			this.triggers[i] = new GameObject(stream, (byte) 0);
		}

		GameState.loadProgress++;
		byte dropCount;
		if ((dropCount = stream.readByte()) > 0) {
			this.dropRates = new byte[dropCount];
			this.dropTypes = new byte[dropCount];

			for (int i = 0; i < dropCount; i++) {
				this.dropTypes[i] = stream.readByte();
				this.dropRates[i] = stream.readByte();
			}
		}

		GameState.loadProgress++;
		byte spawnCount;
		if ((spawnCount = stream.readByte()) > 0) {
			this.spawnDefs = new GameObject[spawnCount];

			for (int i = 0; i < spawnCount; i++) {
				this.spawnDefs[i] = new GameObject(stream, (byte) 1);
			}
		}

		GameState.loadProgress++;

		// Enemy sprites not marked as loaded are freed before the events are read.
		for (int i = 0; i < Sprite.enemyCount; i++) {
			int index = RenderUtil.indexOfString(Sprite.enemyNames[i], Sprite.spriteNames);
			if (!Sprite.s_loaded[index] && Sprite.animations[index] != null) {
				Sprite.animations[index].releaseImages();
				Sprite.animations[index] = null;
			}
		}

		byte eventCount = stream.readByte();
		this.events = new GameObject[eventCount];

		for (int i = 0; i < eventCount; i++) {
			this.events[i] = new GameObject(stream, (byte) 2);
		}

		GameState.loadProgress++;
		byte textCount = stream.readByte();
		this.levelTexts = new String[textCount];

		for (int i = 0; i < textCount; i++) {
			this.levelTexts[i] = stream.readUTF();
		}

		// A non-zero byte announces the zone matrix; each off-diagonal entry has a link type byte
		// and, when that is non-zero, a second byte.
		if (stream.readByte() != 0) {
			this.zoneCount = stream.readByte();
			this.zoneLinks = new byte[this.zoneCount][this.zoneCount][2];

			for (int i = 0; i < this.zoneCount; i++) {
				for (int j = 0; j < this.zoneCount; j++) {
					if (i != j) {
						byte[] link = this.zoneLinks[i][j];
						byte linkType = stream.readByte();
						link[0] = linkType;
						if (linkType != 0) {
							this.zoneLinks[i][j][1] = stream.readByte();
						}
					}
				}
			}
		}

		GameState.loadProgress++;
		stream.close();
		this.map = new TileMap(GameState.levelCode);
		this.solidTiles = TileMap.tileSolid;
		this.tileTypes = TileMap.tileTypes;
		this.mapColumns = this.map.mapColumns;
		this.mapRows = this.map.mapRows;
		this.mapWidth = this.map.pixelWidth;
		this.mapHeight = this.map.pixelHeight;
		this.tiles = new short[this.mapColumns][this.mapRows];

		for (int i = 0; i < this.mapColumns; i++) {
			for (int j = 0; j < this.mapRows; j++) {
				this.tiles[i][j] = this.map.tileAt(i, j);
			}
		}

		GameObject[] rowLists = new GameObject[this.mapRows];

		for (int i = 0; i < this.mapRows; i++) {
			rowLists[i] = new GameObject();
		}

		boolean[] continuesDown = new boolean[this.mapColumns];

		for (int i = 0; i < this.mapColumns; i++) {
			continuesDown[i] = true;
		}

		GameObject platformList = new GameObject();
		this.emptyPlatform = new GameObject(0, 0, this.mapColumns);
		platformList.insertChild(this.emptyPlatform, null);
		MapObject.groundRows = new byte[this.mapColumns];

		// collect horizontal runs of solid tiles as platforms
		for (int row = 0; row < this.mapRows - 1; row++) {
			for (int column = 0; column < this.mapColumns; column++) {
				short tile;
				if ((tile = this.tiles[column][row]) != -1 && this.solidTiles[tile]) {
					if (!continuesDown[column]) {
						int start = column;
						column++;
						short next;
						for (; column < this.mapColumns && (next = this.tiles[column][row]) != -1
								&& this.solidTiles[next]; column++) {
						}

						GameObject platform = new GameObject(start, row, column - start);
						platformList.insertChild(platform, null);
						rowLists[row].insertChild(platform, null);
						column--;
					} else {
						short below = this.tiles[column][row + 1];
						continuesDown[column] = below != -1 && this.solidTiles[below];
						if (!continuesDown[column]) {
							if (row - 1 >= 0 && this.tiles[column][row - 1] != -1) {
								MapObject.groundRows[column] = (byte) row;
							} else if (MapObject.groundRows[column] == 0 && row - 1 >= 0) {
								int start = column;
								column++;
								short next;
								for (; column < this.mapColumns && (next = this.tiles[column][row]) != -1
										&& this.solidTiles[next]; column++) {
								}

								GameObject platform = new GameObject(start, row, column - start);
								platformList.insertChild(platform, null);
								rowLists[row].insertChild(platform, null);
								column--;
							}
						}
					}
				}
			}
		}

		// groundRows then becomes each column's lowest-index solid row, replacing the values set
		// above.
		for (int column = 0; column < this.mapColumns; column++) {
			for (int row = 0; row < this.mapRows; row++) {
				short tile;
				if ((tile = this.tiles[column][row]) != -1 && this.solidTiles[tile]) {
					MapObject.groundRows[column] = (byte) row;
					break;
				}
			}
		}

		this.platformRows = new GameObject[this.mapRows][];

		for (int row = 0; row < this.mapRows; row++) {
			this.platformRows[row] = rowLists[row].getChildren();
			rowLists[row].clear();
			rowLists[row] = null;
		}

		this.platforms = platformList.getChildren();
		int length = this.platforms.length;
		platformList.clear();

		// Each platform records its position in platforms.
		for (int i = 0; i < length; i++) {
			this.platforms[i].index = i;
		}

		this.leftEdges = new short[this.mapColumns];
		this.rightEdges = new short[this.mapColumns];
		int edge = 0;
		byte previous = MapObject.groundRows[0];

		// A new left edge starts where the ground row drops by more than one or the column has no
		// tile at its ground row: rows 5, 5, 2, 2 set the edge at column 2, so leftEdges of
		// columns 2 and 3 is 3.
		for (int column = 1; column < this.mapColumns; column++) {
			byte ground;
			if ((ground = MapObject.groundRows[column]) < previous - 1 || this.tiles[column][ground] == -1) {
				edge = column;
			}

			previous = ground;
			this.leftEdges[column] = (short) (edge + 1);
		}

		int rightEdge = this.mapColumns - 1;
		byte following = MapObject.groundRows[rightEdge];
		this.rightEdges[rightEdge] = (short) rightEdge;

		// The same rule scanned from the right: rightEdges holds the nearest such column on the
		// right minus one.
		for (int column = this.mapColumns - 2; column >= 0; column--) {
			byte ground;
			if ((ground = MapObject.groundRows[column]) < following - 1 || this.tiles[column][ground] == -1) {
				rightEdge = column;
			}

			following = ground;
			this.rightEdges[column] = (short) (rightEdge - 1);
		}
	}

	/**
	 * Finds the platform under a fixed-point point. The scan returns emptyPlatform at the first
	 * platform starting past the column, so it relies on the row's array being ordered by posX;
	 * points outside the map also give emptyPlatform.
	 */
	public final GameObject platformAt(int x, int y) {
		int column = x / MapObject.fixedTileWidth;
		int row;
		if ((row = y / MapObject.fixedTileHeight) >= 0 && row < this.mapRows && column >= 0 && column < this.mapColumns) {
			GameObject[] rowPlatforms;
			if ((rowPlatforms = this.platformRows[row]) != null) {
				for (GameObject platform : rowPlatforms) {
					if (platform.posX > column) {
						return this.emptyPlatform;
					}

					if (column < platform.posX + platform.delay) {
						return platform;
					}
				}
			}

			return this.emptyPlatform;
		}

		return this.emptyPlatform;
	}

	/**
	 * The flying stage keeps its own camera; otherwise the map's view bounds are copied into
	 * cameraLeft and cameraRight in fixed point.
	 */
	private void updateCamera() {
		if (this.gameType == 1) {
			return;
		}

		if (this.map != null) {
			this.map.updateCamera();
			this.cameraLeft = this.map.viewLeft << 10;
			this.cameraRight = this.map.viewRight << 10;
		}
	}
}
