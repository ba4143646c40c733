import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends GameState {
	public static boolean leaveLevel;
	private static boolean unloading;
	private static boolean saveOnExit;
	public static boolean[] levelFlags = new boolean[5];
	public boolean active;
	private static boolean initialized = false;
	public static int counter;
	public static byte image03Index = 0;
	public static byte image03aIndex = 0;
	private Image dialogImage;
	public boolean ready = false;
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
	public int messageTrigger = -1;
	public static byte spawnPoint;
	public boolean tutorialEnabled = true;
	public static byte[][] tutorialSteps;
	public byte tutorialStep;
	public boolean tutorialWaiting;
	public boolean tutorialLocked;
	public byte[] tutorialData;
	public boolean tutorialActive;
	public boolean tutorialFinishing;
	public int tutorialTrigger = -1;
	public String[] levelTexts;
	public GameMap map;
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
	public boolean inMenu;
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
	public byte mode = 2;
	public byte resultBanner = -1;
	private byte portraitType;
	public byte dialogTrigger;
	public byte slowMotionTarget = -1;
	private byte savedMode;
	private byte zoneCount;
	public short fadeAlpha;
	public short fadeAlphaB;
	public int screenW;
	public int screenH;
	public int mapColumns;
	public int mapRows;
	public int mapWidth;
	public int mapHeight;
	public int cameraLeft;
	public int cameraRight;
	private int timeLimit;
	private int timeLimitStart;
	public int blinkCount;
	public int hintX;
	public int hintY;
	private int frameStep;
	private int dialogDelay;
	private int dialogPages;
	private int linesPerPage;
	private int dialogPage;
	private int dialogWidth = 130;
	public long bossHpMax;
	public long bossHp;
	private int pendingEvent = -1;
	public long gameTime;
	public long totalTime;
	public long realTime;
	private long lastBlinkTime;
	private long timeLeft = -1L;
	public long bannerTime;
	private long clock;
	private long lastFadeTime;
	private long deathTime;
	public String dialogScript;
	public Node dropList = new Node();
	public Node pendingRemoval = new Node();
	public Node frontEffects = new Node();
	public Node topEffects = new Node();
	public Node backObjects = new Node();
	private Node hiddenObjects = new Node();
	public Node sceneObjects = new Node();
	public Node slowObjects = new Node();
	public Node actors = new Node();
	public Node enemies = new Node();
	private Node triggerQueue = new Node();
	private Node activeTriggers = new Node();
	private Node fireQueue = new Node();
	private Node readyEvents = new Node();
	public Node spareList = new Node();
	private Node groupA = new Node();
	private Node groupB = new Node();
	public Node spawners = new Node();
	public Node extraList = new Node();
	private Node emptyPlatform;
	public MapObject marker;
	public Actor player;
	public Actor partner;
	public int score;
	private byte[] dropTypes;
	private byte[] dropRates;
	public short[][] tiles;
	public byte[] tileTypes;
	public short[] leftEdges;
	public short[] rightEdges;
	public boolean[] solidTiles;
	private String[] dialogLines;
	private Node[] events;
	public Node[] spawnDefs;
	public Node[] triggers;
	public Node[] platforms;
	private Node[][] platformRows;
	public byte[][][] zoneLinks;
	public static boolean reviveResult;
	private static int deathChoice;
	private static int goldCost;
	private static int soulCost;
	private static int expCost;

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

	public final void revivePlayer() {
		player.revive();
		mode = 1;
		deathChoice = 0;
	}

	public static void startNewGame() {
		GameState.weaponA = null;
		GameState.weaponB = null;
		Actor.weapon = null;
		GameState.itemBag = new ItemBag();
		GameState.equipBag = new ItemBag();
		GameState.materialBag = new ItemBag();
		GameState.questBag = new ItemBag();
		(GameState.bags = new ItemBag[4])[0] = GameState.equipBag;
		GameState.bags[1] = GameState.itemBag;
		GameState.bags[2] = GameState.materialBag;
		GameState.bags[3] = GameState.questBag;
		GameMap.loaded = false;
		GameMap.resetProgress();
	}

	public Game(DataInputStream stream, byte loadType, byte chapter, byte gameType, boolean reserved, byte option) {
		super((byte) -3, (byte) 0);
		GameCanvas.pointer[0] = -1000;
		GameCanvas.pointer[1] = -1000;
		Actor.baseOffset = -36;
		Actor.firstOption = true;
		GameState.inLevel = true;
		GameCanvas.setScreenMode((byte) -3);
		panel = Sprite.panels[6];
		originY = GameState.viewHeight - GameState.font.getHeight() >> 1;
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
			GameState.loadSteps = 9;
			GameState.loadProgress = 0;
			if (MapObject.enemyData == null) {
				GameState.loadSteps += 2;
				if (MapObject.enemyData == null) {
					MapObject.loadEnemies(new DataInputStream("".getClass().getResourceAsStream("/Enemies.dat")));
					MapObject.loadCombos(new DataInputStream("".getClass().getResourceAsStream("/Combos.dat")));
					DataInputStream fallingStream = new DataInputStream(
							"".getClass().getResourceAsStream("/itemfalling.dat"));
					MapObject.loadFalling(fallingStream);
					fallingStream.close();
					GameState.loadProgress += 2;
					this.loadItems();
				}
			}

			Node.game = this;
			SmsPurchase.gameCanvas = this;
			GameMap.game = this;
			Sprite.prepare();
			this.loadLevel(stream);
		} catch (Exception e) {
			e.printStackTrace();
		}

		MapObject.bind(this);

		// Triggers of kind 0 fire on the first frame; kinds 1 and 2 are queued in order of their
		// left edge for the positional check in update.
		for (int i = 0; i < this.triggers.length; i++) {
			byte kind;
			if ((kind = (byte) (this.triggers[i].flags & 0xf)) == 0) {
				this.queueTrigger(i);
			} else if (kind == 2 || kind == 1) {
				int left = this.triggers[i].left;
				Node node;
				// keep the queue sorted by left edge
				for (node = this.triggerQueue.next; node != null
						&& ((Node) node.value).left < left; node = node.next) {
				}

				this.triggerQueue.insert(this.triggers[i], node);
			}
		}

		startFade(30);
		instance = this;
		GameState.initHud();

		for (int i = 0; i < Sprite.commonCount; i++) {
			int index;
			if ((index = Util.indexOf(Sprite.commonNames[i], Sprite.animNames)) != -1
					&& Sprite.anims[index] == null) {
				Sprite.anims[index] = Sprite.load(Sprite.animNames[index]);
				Sprite.commonIndex[i] = (byte) index;
			}
		}

		if (this.tutorialEnabled) {
			loadTutorial();
		}

		GameState.hudIcons = new MapObject(Sprite.hudNames[0]);
		GameState.mapIcons = new MapObject("object_map");
		GameState.fontEffect = new MapObject("font_effect");
		this.centerEffect = new MapObject("interface_1");
		this.portrait = new MapObject("interface_1");
		this.portrait = new MapObject("dialog");
		dialogBox = new MapObject("dialog");
		this.dialogImage = Sprite.images[dialogBox.anim.imageIds[0]];
		int index;
		if ((index = Util.indexOf("effect_8", Sprite.animNames)) != -1 && Sprite.anims[index] == null) {
			Sprite.anims[index] = Sprite.load(Sprite.animNames[index]);
		}

		this.comboCounter = new MapObject();
		this.comboCounter.type = 13;
		this.comboCounter.action = 1;
		this.comboCounter.visible = true;
		this.comboCounter.anim = GameState.fontEffect.anim;
		this.comboCounter.value = 0;
		this.comboCounter.anchorX = 51;
		this.comboCounter.anchorY = 35;
		this.objectEffect = new MapObject("object_5");
		this.objectEffect.setAnimation(0, 5, true, true);
		image03Index = (byte) Util.indexOf("03", Sprite.imageNames);
		Sprite.images[image03Index] = Util.loadImage("/sprite/03.png");
		image03aIndex = (byte) Util.indexOf("03a", Sprite.imageNames);
		Sprite.images[image03aIndex] = Util.loadImage("/sprite/03a.png");
		mode = 1;
		System.gc();
		GameCanvas.keyState = 0;
		transitionOut = false;
		this.gameType = gameType;
		// The chapter comes from the first digit of the level id, e.g. "3_10" gives chapter 2;
		// levels 0_51 and 0_52 use chapter 4, which also picks the music "t4".
		Game.chapter = (byte) (Integer.parseInt(GameState.levelId.substring(0, 1)) - 1);
		if (GameState.currentLevel.equals("0_51") || GameState.currentLevel.equals("0_52")) {
			Game.chapter = 4;
		}

		GameState.canvas.bgm.play(new StringBuffer().append("t").append(Game.chapter).toString(), "midi",
				(byte) -1, true, (byte) 0);
		// A pending purchase that could not complete is paid out here with item 11 and 5000 gold.
		if (SmsPurchase.unavailable) {
			GameState.addItem(1, 11, false);
			Actor.gold += 5000;
			SmsPurchase.unavailable = false;
		}
	}

	public Game() {
		super((byte) -3, (byte) 0);
		this.gameType = 1;
		MapObject.game = this;
		GameState.inLevel = true;
		GameCanvas.setScreenMode((byte) -3);
		DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/Enemies.dat"));

		try {
			MapObject.loadEnemies(stream);
			MapObject.loadCombos(new DataInputStream("".getClass().getResourceAsStream("/Combos.dat")));
			DataInputStream fallingStream = new DataInputStream(
					"".getClass().getResourceAsStream("/itemfalling.dat"));
			MapObject.loadFalling(fallingStream);
			fallingStream.close();
			Sprite.prepare();
			this.loadItems();
		} catch (Exception e) {
			e.printStackTrace();
		}

		GameMap.game = this;
		this.map = new GameMap();
		this.mapWidth = this.map.pixelWidth;
		this.screenW = GameCanvas.screenWidth;
		this.screenH = GameCanvas.screenHeight;
		this.inMenu = false;
		instance = this;
		GameState.hudIcons = new MapObject(Sprite.hudNames[0]);
		GameState.mapIcons = new MapObject("object_map");
		GameState.fontEffect = new MapObject("font_effect");
		this.centerEffect = new MapObject("interface_1");
		this.portrait = new MapObject("interface_1");
		Util.indexOf("interface_2", Sprite.animNames);

		for (int i = 0; i < Sprite.commonCount; i++) {
			int index;
			if ((index = Util.indexOf(Sprite.commonNames[i], Sprite.animNames)) != -1
					&& Sprite.anims[index] == null) {
				Sprite.anims[index] = Sprite.load(Sprite.animNames[index]);
				Sprite.commonIndex[i] = (byte) index;
			}
		}

		int dialogIndex;
		if ((dialogIndex = Util.indexOf("dialog", Sprite.animNames)) != -1 && Sprite.anims[dialogIndex] == null) {
			Sprite.anims[dialogIndex] = Sprite.load(Sprite.animNames[dialogIndex]);
		}

		(dialogBox = new MapObject()).visible = true;
		dialogBox.anim = Sprite.anims[dialogIndex];
		int effectIndex;
		if ((effectIndex = Util.indexOf("effect_8", Sprite.animNames)) != -1 && Sprite.anims[effectIndex] == null) {
			Sprite.anims[effectIndex] = Sprite.load(Sprite.animNames[effectIndex]);
		}

		this.comboCounter = new MapObject();
		this.comboCounter.type = 13;
		this.comboCounter.action = 1;
		this.comboCounter.visible = true;
		this.comboCounter.anim = GameState.fontEffect.anim;
		this.comboCounter.value = 0;
		this.comboCounter.anchorX = 51;
		this.comboCounter.anchorY = 35;
		int objectIndex;
		if ((objectIndex = Util.indexOf("object_7", Sprite.animNames)) != -1 && Sprite.anims[objectIndex] == null) {
			Sprite.anims[objectIndex] = Sprite.load(Sprite.animNames[objectIndex]);
		}

		this.flyEffect = new MapObject();
		this.flyEffect.visible = true;
		this.flyEffect.anim = Sprite.anims[objectIndex];
		image03Index = (byte) Util.indexOf("03", Sprite.imageNames);
		Sprite.images[image03Index] = Util.loadImage("/sprite/03.png");
		image03aIndex = (byte) Util.indexOf("03a", Sprite.imageNames);
		Sprite.images[image03aIndex] = Util.loadImage("/sprite/03a.png");
		// Fly mode: the player starts at (150,160) with a partner actor of type 14 at (70,160).
		this.player = new Actor((byte) 0, 150, 160, this.actors, (byte) GameState.playerType);
		this.loadPlayerStats();
		this.player.startFlying();
		this.slowMotion = false;
		new Actor(null, null, (byte) 14, (byte) 0, (byte) 0, 70, 160, this.enemies);
		this.flyMode = true;
		mode = 1;
		System.gc();
		GameCanvas.keyState = 0;
		GameCanvas.softKeys = Hud.flyKeys;
		GameState.canvas.bgm.play("fly", "midi", (byte) -1, true, (byte) 0);
		if (SmsPurchase.unavailable) {
			GameState.addItem(1, 11, false);
			Actor.gold += 5000;
			SmsPurchase.unavailable = false;
		}
	}

	public final void queueTrigger(int index) {
		this.fireQueue.insert(this.triggers[index], null);
	}

	public final void finishEvent(int index) {
		// A negative index means no event is attached.
		if (index < 0) {
			return;
		}

		// An event becomes ready when its amount, the number of pending sub-steps, reaches zero or
		// below; it fires on the next update.
		if (--this.events[index].amount <= 0) {
			this.readyEvents.insert(this.events[index], null);
		}
	}

	public final void savePlayerStats() {
		if (this.player == null) {
			return;
		}

		Actor player = this.player;
		Actor.savedStats[0] = player.value;
		Actor.savedStats[1] = player.mana;
		Actor.savedStats[2] = player.maxLife;
		Actor.savedStats[3] = player.life;
		Actor.savedStats[4] = player.strength;
		Actor.savedStats[5] = player.defense;
		Actor.savedStats[6] = player.agility;
		Actor.savedStats[7] = player.critical;
		Actor.savedStats[8] = Actor.expToNext;
		Actor.savedStats[9] = Actor.skillPoints;
		Actor.savedStats[10] = Actor.statPoints;
		Actor.savedStats[11] = Actor.kills;
		Actor.savedStats[12] = player.experienceTotal;
		Actor.savedStats[13] = player.weaponSlot;
		Actor.savedStats[15] = Actor.exp;
	}

	public final void loadPlayerStats() {
		if (this.player == null) {
			return;
		}

		Actor player;
		(player = this.player).value = (int) Actor.savedStats[0];
		player.mana = (int) Actor.savedStats[1];
		player.maxLife = Actor.savedStats[2];
		player.life = Actor.savedStats[3];
		player.strength = (int) Actor.savedStats[4];
		player.defense = (int) Actor.savedStats[5];
		player.agility = (int) Actor.savedStats[6];
		player.critical = (int) Actor.savedStats[7];
		Actor.expToNext = (int) Actor.savedStats[8];
		Actor.skillPoints = (int) Actor.savedStats[9];
		Actor.statPoints = (int) Actor.savedStats[10];
		Actor.kills = (int) Actor.savedStats[11];
		player.experienceTotal = Actor.savedStats[12];
		player.weaponSlot = (byte) (int) Actor.savedStats[13];
		Actor.exp = (int) Actor.savedStats[15];
		// The experience needed is recomputed from the level, e.g. level 3 gives 24 + 450 + 27 =
		// 501.
		Actor.expToNext = 24 + 50 * Actor.level * Actor.level + 9 * Actor.level;
		if (GameState.weaponChanged) {
			if (GameState.weaponChoice == 0) {
				Actor.weapon = GameState.weaponA;
				instance.player.weaponSlot = 0;
			} else if (GameState.weaponChoice == 1) {
				instance.player.weaponSlot = 1;
				Actor.weapon = GameState.weaponB;
			} else {
				Actor.weapon = null;
			}

			GameState.weaponChanged = false;
		}

		Actor.applyWeapon(Actor.weapon);
	}

	public final void addSpawnPoint(byte kind, byte point, Node node, boolean announce) {
		// In timed mode spawn points are only collected by kind, and no player is created here.
		if (loadType == 1) {
			if (kind == 0) {
				this.groupA.insert(node, null);
			} else {
				this.groupB.insert(node, null);
			}

			if (announce) {
				MapObject.spawnAt(this, 0, node.x, node.y);
			}

			return;
		}

		if (kind == 0 && point == spawnPoint) {
			// Node coordinates are fixed-point with 10 fractional bits; the Actor constructor
			// takes pixels.
			this.player = new Actor((byte) 0, node.x >> 10, node.y >> 10, this.actors, (byte) GameState.playerType);
			// A savedStats[0] of -1 is set by exitLevel(false) and means no saved stats are
			// carried over.
			if (Actor.savedStats[0] > 0L) {
				loadPlayerStats();
			}

			this.fadeAlpha = 254;
			node.object = this.player;
			this.player.lives = GameState.lives;
			this.map.target = this.player;
			updateCamera();
		}
	}

	public final void dropItems(byte[] ids, int x, int y) {
		if (ids != null) {
			// Each id indexes dropTypes: -1 drops nothing, 25 spawns a chest with 3000 life, and
			// any other value is a row in dropTable.
			for (int i = ids.length - 1; i >= 0; i--) {
				byte id = ids[i];
				byte dropType;
				switch (dropType = this.dropTypes[id]) {
					case -1:
						break;
					case 25: {
						MapObject chest;
						(chest = new MapObject()).init((byte) 11, x >> 10, y >> 10, 44, 40, false);
						chest.maxLife = 3000L;
						chest.life = 3000L;
						chest.visible = true;
						int index;
						if ((index = Util.indexOf("object_7", Sprite.animNames)) != -1 && Sprite.anims[index] == null) {
							Sprite.anims[index] = Sprite.load(Sprite.animNames[index]);
						}

						chest.anim = Sprite.anims[index];
						chest.setAnimation(0, 5, true, true);
						chest.onGround = false;
						chest.collidable = false;
						chest.layer = 2;
						chest.list = this.dropList;
						chest.list.insert(chest, null);
						chest.blocking = false;
						chest.team = 1;
						break;
					}
					default:
						for (int k = 0; k < 3; k++) {
							// dropTable row layout: pairs at 1..6 give percent chance and amount
							// for kinds 0-2; 7 and 8 give chance and count of kind 99; triples at
							// 9..20 give chance, kind and id; pairs at 21..24 are kind 4.
							if (Util.random(100) < ItemTable.dropTable[dropType][1 + (k << 1)]) {
								new MapObject(x >> 10, y >> 10, Util.random(5), 20, (byte) k,
										ItemTable.dropTable[dropType][1 + (k << 1) + 1]);
							}
						}

						if (Util.random(100) < ItemTable.dropTable[dropType][7]) {
							for (int k = 0; k < ItemTable.dropTable[dropType][8]; k++) {
								new MapObject(x >> 10, y >> 10, Util.random(5), 20, (byte) 99, (byte) 0);
							}
						}

						for (int k = 0; k < 4; k++) {
							if (Util.random(100) < ItemTable.dropTable[dropType][9 + k * 3]) {
								new MapObject(x >> 10, y >> 10, Util.random(5), 99,
										ItemTable.dropTable[dropType][9 + k * 3 + 1],
										ItemTable.dropTable[dropType][9 + k * 3 + 2]);
							}
						}

						for (int k = 0; k < 2; k++) {
							if (Util.random(100) < ItemTable.dropTable[dropType][21 + (k << 1)]) {
								new MapObject(x >> 10, y >> 10, Util.random(5), 20, (byte) 4,
										ItemTable.dropTable[dropType][21 + (k << 1) + 1]);
							}
						}
						break;
				}
			}
		}
	}

	public static void attachObject(Node node, byte kind, short id) {
		node.object = new MapObject(node, kind, id);
	}

	public final void spawnEnemies(Node spawner, byte defIndex, boolean atSpawner) {
		Node def = this.spawnDefs[defIndex];
		int spawnX = spawner.x;
		int spawnY = spawner.y;
		MapObject spawned = null;

		for (int i = 0; i < def.count; i++) {
			spawner.amount++;
			int x = spawnX;
			int y = spawnY;
			if (!atSpawner) {
				// Equal camera edges mean the camera has not been computed yet.
				if (this.cameraLeft == this.cameraRight) {
					updateCamera();
				}

				// spawn just outside the left or right edge of the view
				int side;
				// Side value 2 picks left or right at random.
				if ((side = def.flags & 0xf) == 2) {
					side = MapObject.random(2);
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
				// The spawn column is kept between 1 and mapColumns - 3 so groundRows is never
				// read out of range.
				if ((column = edge / MapObject.tileWidth + step) <= 0) {
					column = 1;
				}

				if (column >= this.mapColumns - 2) {
					column = this.mapColumns - 3;
				}

				int groundRow = MapObject.groundRows[column] + 1;
				x = column * MapObject.tileWidth + MapObject.random(2048);
				y = groundRow * MapObject.tileHeight + MapObject.groundOffset;
			}

			// x is held at least 24576 fixed-point units (24 px) from both map ends.
			if (x < 24576) {
				x = 24576;
			}

			if (x + 24576 >= MapObject.mapLimit) {
				x = MapObject.mapLimit - 24577;
			}

			// Kinds 5 through 17 use the spawner-linked Actor constructor.
			if (def.kind >= 5 && def.kind < 18) {
				spawned = new Actor(spawner, def, def.kind, (byte) def.index, def.param, x, y,
						def.hostile ? this.enemies : this.actors);
			} else {
				spawned = new Actor(x >> 10, y >> 10, def.kind, !def.hostile);
			}

			spawned.team = def.hostile ? (byte) 1 : (byte) 0;
		}

		spawner.object = spawned;
	}

	public final void stopSlowMotion() {
		this.slowMotionPending = false;
		this.slowMotion = false;
		this.slowMotionTarget = -1;
	}

	public final void completeLevel(boolean cleared, boolean showResult) {
		markCleared(GameState.currentLevel);
		String level = GameState.currentLevel;
		String linked = "";
		// A cleared level that has a linked level also unlocks that level's map entry.
		for (int i = 0; i < levelIds.length; i++) {
			if (level.equals(levelIds[i])) {
				linked = linkedLevelIds[i];
			}
		}

		int i = 0;
		// Only the first matching map that is still locked (state 0) is unlocked, and only when
		// the next scene is the map.
		while (i < GameMap.mapCount) {
			if (!level.equals(GameMap.mapIds[i]) && !linked.equals(GameMap.mapIds[i])
					|| !GameState.nextScene.equals("map") || GameMap.mapStates[i + 1] != 0) {
				i++;
				continue;
			}

			if (i >= 0 && i < GameMap.mapCount) {
				GameMap.mapStates[i + 1] = 1;
				GameMap.notice = "\u65b0\u5730\u56fe\u89e3\u9501\uff01";
				GameMap.showNotice = true;
				GameCanvas.keyState = 0;
			}

			if (GameState.nextScene.equals("0_51")) {
				GameState.nextScene = "map";
			}
			break;
		}

		exitLevel(true);
	}

	public static void markCleared(String level) {
		for (int i = 0; i < GameMap.stageCount; i++) {
			if (level.equals(GameMap.stageIds[i])) {
				GameMap.mapStates[i] = 2;
			}
		}
	}

	/**
	 * keepProgress false wipes saved stats, level and experience. Either way the level-only
	 * animations are released and garbage is collected twice around a short sleep, freeing memory
	 * before the next screen loads.
	 */
	public final void exitLevel(boolean keepProgress) {
		if (keepProgress) {
			savePlayerStats();
		} else {
			Actor.savedStats[0] = -1L;
			Actor.level = 1;
			Actor.exp = 0;
			Actor.resetStats();
			Debug.resetAll();
		}

		GameState.inLevel = false;
		GameState.statusText = "";
		saveOnExit = keepProgress;
		instance.map = null;
		instance = null;
		// unloading makes the next update switch screens instead of running the level.
		GameState.canvas.currentScreen.typeId = 1;
		unloading = true;
		GameState.canvas.resetInput();
		((Canvas) GameState.canvas).repaint();
		((Canvas) GameState.canvas).serviceRepaints();

		for (int i = 0; i < Sprite.levelCount; i++) {
			int index = Util.indexOf(Sprite.levelNames[i], Sprite.animNames);
			if (Sprite.anims[index] != null) {
				Sprite.anims[index].release();
				Sprite.anims[index] = null;
			}
		}

		for (int i = 0; i < Sprite.extraCount; i++) {
			int index = Util.indexOf(Sprite.extraNames[i], Sprite.animNames);
			if (Sprite.anims[index] != null) {
				Sprite.anims[index].release();
				Sprite.anims[index] = null;
			}
		}

		int index = Util.indexOf("interface_2", Sprite.animNames);
		if (Sprite.anims[index] != null) {
			Sprite.anims[index].release();
			Sprite.anims[index] = null;
		}

		Sprite.used = new boolean[Sprite.total];
		MapObject.game = null;
		SmsPurchase.gameCanvas = null;
		Node.game = null;
		Node.current = null;
		System.gc();
		Runtime.getRuntime().gc();

		try {
			Thread.sleep(400L);
		} catch (Exception e) {
		}

		System.gc();
		Runtime.getRuntime().gc();
	}

	public final void showDeathMenu() {
		GameCanvas.softKeys = Hud.deathKeys;
		mode = 3;
		savePlayerStats();
		GameCanvas.keyState = 0;
	}

	/**
	 * The mode before pausing is kept in savedMode and restored on close.
	 */
	public final void togglePause() {
		GameCanvas.keyState = 0;
		if (pauseOpen) {
			Actor.firstOption = true;
			mode = this.savedMode;
			GameCanvas.softKeys = null;
		} else {
			this.savedMode = mode;
			mode = 0;
			this.openMenu((byte) 43, false);
		}

		pauseOpen = !pauseOpen;
		if (GameState.hudIcons != null) {
			GameState.hudIcons.setAnimation(72, GameState.hudIcons.currentSet, true, true);
		}

		GameState.pauseTimer = 0;
	}

	public final void toggleMenu() {
		GameCanvas.keyState = 0;
		if (this.menuOpen) {
			Actor.firstOption = true;
			mode = this.savedMode;
			pauseOpen = false;
			GameCanvas.softKeys = null;
		} else {
			mode = 0;
			this.openMenu((byte) 25, false);
			GameCanvas.setFocus(0);
		}

		this.menuOpen = !this.menuOpen;
		if (GameState.hudIcons != null) {
			GameState.hudIcons.setAnimation(72, GameState.hudIcons.currentSet, true, true);
		}

		GameState.menuTimer = 0;
	}

	public final void toggleSkillMenu() {
		GameCanvas.keyState = 0;

		for (int i = 0; i < Hud.menuItems.length; i++) {
			if (i < 4) {
				Hud.menuItems[i].enabled = true;
			} else {
				Hud.menuItems[i].enabled = false;
			}
		}

		if (this.menuOpen) {
			Actor.firstOption = true;
			mode = this.savedMode;
			GameCanvas.softKeys = null;
		} else {
			this.savedMode = mode;
			mode = 0;
			this.openMenu((byte) 0, false);
			GameState.menuX = 7;
			GameState.menuY = 104;
		}

		this.menuOpen = !this.menuOpen;
	}

	public final void update() {
		if (GameState.canvas != null && GameState.canvas.loading) {
			GameCanvas.keyState = 0;
		}

		// The frame after exitLevel is spent swapping screens only; leaveLevel picks the next
		// scene, otherwise the level is saved.
		if (unloading) {
			GameCanvas.keyState = 0;
			if (leaveLevel) {
				if (loadType == 1) {
					GameState screen = new GameState((byte) 2, (byte) 0);
					GameState.canvas.currentScreen = screen;
					GameState.saveGame(true);
				}

				if (this.gameType == 1) {
					GameState.nextScene = "6_57";
					transitionActive = true;
					GameState.canvas.currentScreen = new GameState((byte) 1, (byte) 0);
				} else if (GameState.nextScene.equals("map")) {
					GameState.canvas.currentScreen = new GameState((byte) 4, (byte) 0);
				} else if (GameState.nextScene.equals("fly")) {
					GameState.canvas.currentScreen = new GameState((byte) 1, (byte) 0);
				} else {
					GameState.canvas.currentScreen = new GameState((byte) 1, (byte) 0);
				}

				leaveLevel = false;
			} else {
				for (int i = 0; i < Sprite.enemyCount; i++) {
					int index = Util.indexOf(Sprite.enemyNames[i], Sprite.animNames);
					if (Sprite.anims[index] != null) {
						Sprite.anims[index].release();
						Sprite.anims[index] = null;
					}
				}

				GameState.canvas.currentScreen = new GameState((byte) 2, (byte) 0);
				if (saveOnExit) {
					MapObject.commit(this);
					GameState.saveGame(loadType == 1);
				}
			}

			unloading = false;
			return;
		}

		GameState.pollInput();
		if (suspended) {
			if (GameCanvas.keyState != 0) {
				GameCanvas.keyState = 0;
				suspended = false;
			}

			return;
		}

		if (typeId == 0) {
			return;
		}

		short delay;
		// In slow motion the game clock runs at one third of the frame delay, e.g. a delay of 60
		// ms advances gameTime by 20 ms.
		int slowStep = (delay = GameCanvas.frameDelay) / 3;
		this.clock += (long) delay;
		boolean playing = !this.inMenu && mode == 1;
		if (busy) {
			GameState.popup.update();
			return;
		}

		if (!this.menuOpen && !pauseOpen) {
			// In fly mode, after 1000 ticks both flyers scroll right until the partner leaves the
			// map, which ends the level.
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

				Node node = this.enemies;
				while (node != null) {
					MapObject enemy;
					if ((enemy = (Actor) node.value) == null) {
						node = node.next;
						continue;
					}

					// Enemies outside the view are dropped, except those of type 12.
					if ((enemy.posX < this.map.cameraX || enemy.posY < this.map.cameraY
							|| enemy.posY > GameCanvas.screenHeight << 10) && enemy.type != 12) {
						this.enemies.remove(node);
					}

					node = node.next;
				}
			}

			if (mode == 4) {
				if (GameState.deathNotified) {
					GameState.deathNotified = false;
				}

				mode = 5;
				this.openMenu((byte) 16, false);
				MapObject.commit(this);
				this.deathTime = this.clock;
			} else if (mode == 5) {
				playing = true;
				// The death menu waits 2 s after death before taking input; paint uses the same
				// delay.
				if (this.clock - this.deathTime > 2000L) {
					this.updateMenu();
					return;
				}

				GameCanvas.keyState = 0;
			}

			// Key 0x80 opens or closes the pause menu and key 0x40 the skill menu, but never
			// during a transition, dialog, message or tutorial.
			if (mode != 3 && mode != 2 && (GameCanvas.keyState & 0x80) != 0) {
				if (!transitionActive && !this.inMenu && !this.messageShown && !this.tutorialActive
						&& !this.tutorialLocked) {
					togglePause();
				}
			} else if ((mode == 2 || mode == 1) && (GameCanvas.keyState & 0x40) != 0 && !transitionActive
					&& !this.inMenu && !this.messageShown && !this.tutorialActive && !this.tutorialLocked) {
				toggleSkillMenu();
			}

			if (!playing) {
				int keys = GameCanvas.keyState;
				switch (mode) {
					case 2:
						if (GameState.subMenuOpen) {
							this.updateSubMenu();
						}

						if (!GameState.subMenuOpen) {
							this.updateSubMenu();
						}
						break;
					case 3:
						// Death menu, step one sets costs and deathChoice and asks for
						// confirmation; pressing again while deathChoice is set applies the
						// choice.
						if ((keys & 0x20) != 0 || (keys & 0x40) != 0) {
							if (!Actor.firstOption) {
								// Returning to town costs 20% of the experience to the next level,
								// 10% of gold and 20% of souls; the gold and soul cuts are applied
								// to the player's totals.
								expCost = (int) (Actor.expToNext * 0.2);
								goldCost = (int) (Actor.gold * 0.1);
								soulCost = (int) (Actor.souls * 0.2);
								if (deathChoice != 0) {
									if (0.0 > Actor.exp) {
										Actor.exp = 0;
									} else {
										Actor.exp = (int) (double) Actor.exp;
									}

									Actor.gold = (int) (Actor.gold * 0.9);
									Actor.souls = (int) (Actor.souls * 0.8);
								}

								if (deathChoice == 2) {
									GameState.nextScene = "0_51";
									spawnPoint = 0;
									this.player.revive();
									exitLevel(true);
									leaveLevel = true;
									deathChoice = 0;
									GameCanvas.softKeys = null;
								} else {
									GameCanvas.softKeys = Hud.confirmKeys;
									deathChoice = 2;
								}

								GameCanvas.keyState = 0;
								return;
							}

							// revive cost grows with the player's level
							int bonus = 0;
							if (Actor.level <= 10) {
								bonus = 5;
							} else if (Actor.level <= 30 && Actor.level > 10) {
								bonus = 10;
							} else if (Actor.level <= 80 && Actor.level > 30) {
								bonus = 20;
							} else if (Actor.level <= 100 && Actor.level > 80) {
								bonus = 40;
							}

							int soulPrice = (bonus + 70) * Actor.level;
							int goldPrice;
							goldCost = goldPrice = (bonus + 50) * Actor.level;
							soulCost = soulPrice;
							if (deathChoice != 0) {
								// A cost the player cannot pay is not deducted; a lackSouls or
								// lackGold flag is set instead.
								if (soulPrice > Actor.souls) {
									GameState.lackSouls = true;
								} else {
									Actor.souls -= soulPrice;
								}

								if (goldPrice > Actor.gold) {
									GameState.lackGold = true;
								} else {
									Actor.gold -= goldPrice;
								}
							}

							if (deathChoice == 1) {
								if (!(reviveResult = GameCanvas.instance.currentScreen.tryPurchase((byte) 0))) {
									revivePlayer();
									GameCanvas.softKeys = null;
								}

								System.out.println("fuck");
							} else {
								GameCanvas.softKeys = Hud.confirmKeys;
								deathChoice = 1;
							}
						}

						// Keys 2 and 4 switch between the two options only while no choice is
						// awaiting confirmation.
						if ((keys & 6) != 0 && deathChoice == 0) {
							Actor.firstOption = !Actor.firstOption;
						}

						// Key 0x80 backs out of the confirmation to the first death menu.
						if ((keys & 0x80) != 0) {
							deathChoice = 0;
							GameCanvas.softKeys = Hud.deathKeys;
						}

						GameCanvas.keyState = 0;
						break;
					default:
						break;
				}
			}

			boolean fadeTick = false;
			if (this.gameTime - this.lastFadeTime > 50L) {
				fadeTick = true;
				this.lastFadeTime = this.gameTime;
			}

			// fadeAlpha is a short; it is clamped to 255 because slow motion counts it down by 5
			// per 50 ms tick and resets when it reaches 0.
			if (this.fadeAlpha > 255) {
				this.fadeAlpha = 255;
			}

			if (this.fadeAlphaB > 255) {
				this.fadeAlphaB = 255;
			}

			if (this.slowMotion) {
				this.gameTime += (long) slowStep;
				this.totalTime += (long) delay;
				this.realTime += (long) slowStep;
				if (fadeTick) {
					this.fadeAlpha -= 5;
					if (this.fadeAlpha <= 0) {
						this.fadeAlpha = 255;
						stopSlowMotion();
					}
				}

				this.updateEffects(true);
			} else {
				this.gameTime += (long) delay;
				this.totalTime += (long) delay;
				this.realTime += (long) delay;
			}

			// Timed mode: the level fails when timeLeft hits 0 or when the limit is 0 or below,
			// where -1 means no limit.
			if (loadType == 1 && mode == 1) {
				boolean timeUp = false;
				if (this.timeLeft == 0L) {
					timeUp = true;
				}

				timerState = 1;
				int limit = ((int[]) null)[GameState.limitSlot];
				if ((limit <= 0 || limit <= 0) && limit != -1) {
					timeUp = true;
				}

				if (timeUp) {
					if (loadType != 1) {
						GameState.canvas.bgm.play(SoundTrack.names[0], "midi", (byte) 1, true, (byte) 0);
					}

					this.inMenu = true;
					mode = 4;
					this.bossHp = 0L;
					savePlayerStats();
					GameCanvas.keyState = 0;
				}
			}

			if (this.resultBanner != -1 && playTime - this.bannerTime > 3000L) {
				this.resultBanner = -1;
			}

			this.frameStep = 0;
			if (playing || mode == 3) {
				this.frameStep = delay;
			}

			// Both queues are copied and cleared before firing so a fired trigger or event can
			// queue new entries for the next frame without changing this pass.
			Node[] queued = this.fireQueue.toArray();
			this.fireQueue.clear();
			Node[] ready = this.readyEvents.toArray();
			this.readyEvents.clear();
			if (queued != null) {
				// insert(..., null) prepends, so walking the array backwards fires entries in the
				// order they were queued.
				for (int i = queued.length - 1; i >= 0; i--) {
					queued[i].fire();
				}
			}

			if (ready != null) {
				for (int i = ready.length - 1; i >= 0; i--) {
					ready[i].fire();
				}
			}

			for (Node node = this.spawners.next; node != null; node = node.next) {
				Node spawner;
				if ((spawner = (Node) node.value).timer > 0) {
					spawner.timer -= this.frameStep;
					if (spawner.timer <= 0) {
						Node.dropBuffer[0] = spawner.drops[MapObject.randomIndex(spawner.drops.length)];
						dropItems(Node.dropBuffer, spawner.x, spawner.y);
						spawner.amount = 1;
					}
				}
			}

			if (this.player != null) {
				if (this.respawnPending && this.clock - this.respawnTime > 1500L) {
					this.respawnPending = false;
					this.player.lives--;
					GameState.lives--;
					this.player.revive();
					// walk back to the nearest column with ground or a platform
					int column = this.player.posX / MapObject.tileWidth;
					boolean found = false;
					Node platform = null;
					// Columns whose groundRows entry is 0 have no ground; they count only if a
					// platform covers them, and the rightmost such platform wins.
					while (!found && column > 0) {
						column--;
						if (MapObject.groundRows[column] == 0) {
							for (int i = 1; i < this.platforms.length; i++) {
								if (column > this.platforms[i].x
										&& column < this.platforms[i].x + this.platforms[i].amount) {
									if (platform == null) {
										platform = this.platforms[i];
									} else if (platform.x < this.platforms[i].x) {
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

					// If no column to the left qualifies, column 2 is used so column - 1 below is
					// still inside the map.
					if (column == 0) {
						column = 2;
					}

					this.player.posX = (column - 1) * MapObject.tileWidth;
					if (platform == null) {
						this.player.posY = (MapObject.groundRows[column - 1] + 1) * MapObject.tileHeight;
					} else {
						this.player.posY = (platform.y + 1) * MapObject.tileHeight;
					}
				}

				int playerWidth = this.player.width;
				int front = this.player.posX + playerWidth;
				int playerY = this.player.posY;
				Node nextTrigger;
				// The queue is ordered by left edge, so the walk stops at the first non-area
				// trigger the player has not yet reached; area triggers (kind 1) are never a stop
				// point.
				for (Node node = this.triggerQueue.next; node != null; node = nextTrigger) {
					Node trigger = (Node) node.value;
					nextTrigger = node.next;
					if (trigger.left < front) {
						if ((trigger.flags & 0xf) == 1) {
							if (Util.intersects(front - this.player.width - this.player.marginX, playerY,
									this.player.width, this.player.height, trigger.left, trigger.top,
									trigger.right - trigger.left, trigger.bottom - trigger.top)) {
								// Triggers with count 2 stay queued and can fire again on each
								// overlap.
								if (trigger.count != 2) {
									this.triggerQueue.remove(node);
								}

								trigger.fire();
								// Triggers moved to activeTriggers finish their event once the
								// player leaves their box.
								if (trigger.count == 0 && trigger.kind == -2 || trigger.count == 2) {
									this.activeTriggers.insert(trigger, null);
								}
							}
						} else {
							this.triggerQueue.remove(node);
							trigger.fire();
						}
					} else if ((trigger.flags & 0xf) != 1) {
						break;
					}
				}

				Node nextActive;
				// The next node is saved first because the current node may be removed inside the
				// loop.
				for (Node node = this.activeTriggers.next; node != null; node = nextActive) {
					Node trigger = (Node) node.value;
					nextActive = node.next;
					if (front < trigger.left || front > trigger.right || playerY < trigger.top
							|| playerY > trigger.bottom) {
						this.activeTriggers.remove(node);
						if (trigger.eventId >= 0) {
							finishEvent(trigger.eventId);
						}

						trigger.eventId = -1;
					}
				}

				if (this.tutorialFinishing) {
					GameCanvas.keyState = 0;
					if (this.player.finished) {
						this.tutorialFinishing = false;
						this.tutorialLocked = false;
						this.tutorialActive = false;
						finishEvent(this.tutorialTrigger);
						this.inMenu = true;
					}
				}
			}

			if (mode == 1) {
				if (this.awaitingLanding) {
					if (this.player != null && this.player.onGround) {
						this.inMenu = true;
						this.awaitingLanding = false;
						this.dialogHidden = true;
						this.player.moving = false;
						MapObject body = this.player;
						this.player.speedX = 0;
						body.speedY = 0;
						this.player.stateTime = 0L;
						this.player.idle();
					}
				} else {
					if (this.inMenu && this.dialogActive) {
						this.dialogDelay = 60;
						// dialogDelay is set to 60 just above, so this branch always runs while a
						// dialog is shown in menu mode.
						if (this.dialogDelay == 60) {
							this.dialogHidden = false;
							boolean closeDialog = false;
							// Typewriter effect: one more character of the current line appears
							// each frame.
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
								// At the last line of a page the confirm key (0x20) turns the
								// page; after the last page nextDialog loads the next script
								// segment or closes the dialog.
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

							// Key 0x2000 skips the rest of the dialog.
							if ((GameCanvas.keyState & 0x2000) != 0) {
								closeDialog = true;
								GameCanvas.keyState = 0;
								this.dialogPages = 0;
							}

							if (closeDialog) {
								this.dialogPages = 0;
								this.dialogActive = false;
								finishEvent(this.dialogTrigger);
								this.dialogTrigger = -1;
								this.dialogDelay = 0;
								if (this.menuAfterDialog) {
									GameCanvas.keyState = 0;
									if (this.menuOpen) {
										Actor.firstOption = true;
										mode = this.savedMode;
										GameCanvas.softKeys = null;
									} else {
										this.savedMode = mode;
										mode = 0;
										this.openMenu((byte) 26, false);
									}

									this.menuOpen = !this.menuOpen;
									this.menuAfterDialog = false;
									this.inMenu = false;
									this.awaitingLanding = false;
									if (this.map.target == null) {
										this.map.target = this.player;
									}
								}
							}
						} else if ((GameCanvas.keyState & 0x2000) != 0) {
							GameCanvas.keyState = 0;
						}
					}

					if (!this.inMenu && this.dialogActive) {
						if (this.dialogDelay != 0 && (GameCanvas.keyState & 0x2000) != 0) {
							GameCanvas.keyState = 0;
							this.dialogDelay = 0;
						}

						this.dialogHidden = true;
					}
				}
			}

			if (!this.inMenu && !this.awaitingLanding && mode == 1) {
				playTime += (long) delay;
				if (this.timeLeft != -1L) {
					this.timeLeft -= (long) delay;
					if (this.timeLeft <= 0L) {
						this.timeLeft = 0L;
					}
				}
			}

			if (this.blinkCount > 0 && this.gameTime - this.lastBlinkTime > 150L) {
				this.lastBlinkTime = this.gameTime;
				this.blinkOn = !this.blinkOn;
				if (--this.blinkCount == 0) {
					this.blinkOn = false;
				}
			}

			if (transitionActive) {
				if (this.transitionDone) {
					if (transitionOut) {
						exitLevel(true);
						leaveLevel = true;
					} else {
						transitionActive = false;
					}
				}

				GameCanvas.keyState = 0;
			}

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

				MapObject.hitThisFrame = false;
				if (!this.centerEffectActive) {
					updateAll(this.dropList);
					updateAll(this.backObjects);
					updateAll(this.hiddenObjects);
					updateAll(this.sceneObjects);
					updateAll(this.frontEffects);
					updateAll(this.topEffects);
					updateAll(this.enemies);
				}

				// During a tutorial step only that step's key gets through; the step advances when
				// the key is pressed, and a step whose fourth byte is 0 ends the tutorial.
				if (this.tutorialActive && !this.tutorialFinishing) {
					GameCanvas.keyState &= GameCanvas.keyMasks[tutorialSteps[this.tutorialStep][2]];
					if (this.tutorialWaiting) {
						if ((GameCanvas.keyState & GameCanvas.keyMasks[tutorialSteps[this.tutorialStep][2]]) == 0) {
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
					}
				}

				updateAll(this.actors);
				// While jumping is locked, key bit 2 is masked after the actors have read input.
				if (GameCanvas.jumpLocked && this.gameType == 0) {
					GameCanvas.keyState &= ~2;
				}

				this.effectFlag = false;
				if (this.comboCounter.value > 0) {
					this.comboCounter.update();
				}

				if (!MapObject.hitThisFrame) {
					MapObject.hitStop = false;
				}

				if (!this.slowMotion) {
					updateAll(this.slowObjects);
				}

				// Objects marked for removal are destroyed only after every list has been updated,
				// so no list is changed while it is being iterated.
				for (Node node = this.pendingRemoval.next; node != null; node = node.next) {
					((MapObject) node.value).destroy();
				}

				this.pendingRemoval.clear();
				if (this.playMusicOnStart) {
					if (loadType != 0) {
						GameState.canvas.bgm.play(SoundTrack.names[2], "midi", (byte) -1, true, (byte) 0);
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
	 * Formats as m:ss, or h:mm:ss when there are hours, e.g. 3725000 ms gives "1:02:05".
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

	private static void updateAll(Node list) {
		for (Node node = list.next; node != null; node = node.next) {
			((MapObject) node.value).update();
		}
	}

	private void paintDialog(Graphics graphics) {
		if (this.inMenu && !this.menuAfterDialog) {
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
					MapObject.random(5);
				}

				Util.drawTiled(graphics, Util.panelImage, 0, this.screenH - 66, this.screenW, 66);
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
				graphics.drawRegion(this.dialogImage, 0, 0, this.dialogImage.getWidth(),
						this.dialogImage.getHeight(), 3, this.screenW, this.screenH - 9, 24);
				if (this.portraitType < 2) {
					if (textX > 10) {
						MapObject.drawFrame(this.portrait.anim, graphics, 0, this.screenH, 0, 0, 0, false, false);
					} else {
						MapObject.drawFrame(this.portrait.anim, graphics, this.screenW, this.screenH, 0, 0, 0, true,
								false);
					}
				}

				if (this.dialogPages > 0) {
					graphics.setColor(-1);
					graphics.setFont(Util.font);
					GameState.font.getHeight();
					int pageStart;
					int pageEnd;
					if ((pageEnd = (pageStart = this.linesPerPage * this.dialogPage)
							+ this.linesPerPage) > this.dialogLines.length) {
						pageEnd = this.dialogLines.length;
					}

					int lineY = GameCanvas.screenHeight - 60;
					int lineX = textX;
					for (int i = pageStart; i < pageEnd; i++) {
						graphics.drawSubstring(this.dialogLines[i], 0, char_shown[i], lineX, lineY, 0);
						lineY += 22;
					}

					graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					String leftLabel = new StringBuffer().append(Node.text(242)).append(Node.text(228)).toString();
					String rightLabel = new StringBuffer().append(Node.text(238)).append(Node.text(229)).toString();
					graphics.setColor(0);
					graphics.drawString(leftLabel, 3, 0, 20);
					graphics.drawString(rightLabel, width - GameState.keyIcon.width - 2, 0, 24);
					graphics.setColor(-1);
					graphics.drawString(leftLabel, 2, 0, 20);
					graphics.drawString(rightLabel, width - GameState.keyIcon.width - 2 - 1, 0, 24);
				}
			}
		}
	}

	/**
	 * Loads the next "$"-separated segment of dialogScript. Character 1 is a digit that selects
	 * the portrait, character 2 selects the layout ('N' uses full width, 'L' puts the text at
	 * x=130), and the text starts at index 3. Returns true when no script is left, and clears the
	 * dialog state.
	 */
	public final boolean nextDialog() {
		if (this.dialogScript != null && this.dialogScript.length() != 0) {
			String script;
			int end = (script = this.dialogScript).length();
			int marker;
			// The search starts at 1 to skip the leading '$' of the current segment.
			if ((marker = script.indexOf("$", 1)) != -1) {
				end = marker;
			}

			// header: character 1 selects the portrait, character 2 the side
			char portraitChar = script.charAt(1);
			char sideChar;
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

			this.portraitType = (byte) (portraitChar - 48);
			int index;
			switch (this.portraitType) {
				case 0:
					index = Util.indexOf("interface_1", Sprite.animNames);
					this.portrait.anim = Sprite.anims[index];
					break;
				case 1:
					if ((index = Util.indexOf("interface_2", Sprite.animNames)) != -1 && Sprite.anims[index] == null) {
						Sprite.anims[index] = Sprite.load(Sprite.animNames[index]);
					}

					this.portrait.anim = Sprite.anims[index];
					break;
				default:
					break;
			}

			String text = script.substring(3, end);
			this.dialogScript = this.dialogScript.substring(end, this.dialogScript.length());
			this.dialogLines = Node.wrap(
					Node.replace(Node.replace(text, "%U", GameState.playerName(false)), "%B", Node.text(238)),
					this.dialogWidth, GameState.font);
			this.linesPerPage = 2;
			// Two lines per page, rounded up: e.g. 5 wrapped lines give 3 pages.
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

	public final void paint(Graphics graphics) {
		if (unloading) {
			super.paint(graphics);
			return;
		}

		graphics.setFont(Util.font);
		if (suspended) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, width, height);
			if (GameState.showLoadingText) {
				graphics.setColor(16777215);
				graphics.drawString("", width >> 1, height >> 1, 17);
			}

			return;
		}

		if (typeId != 0 && this.player != null) {
			if (this.showingImage) {
				graphics.drawImage(fullImage, GameState.centerX, GameState.centerY, 3);
				// The full-screen image and the flash sequence end their trigger's event from
				// paint, so timing follows the paint rate.
				if (this.gameTime - this.imageStart > this.imageDuration) {
					this.showingImage = false;
					finishEvent(this.imageTrigger);
					fullImage = null;
				}

				return;
			}

			if (this.flashing) {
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
				this.map.paint(graphics);
			}

			paintAll(graphics, this.backObjects);
			paintAll(graphics, this.sceneObjects);
			paintAll(graphics, this.enemies);
			paintAll(graphics, this.actors);
			paintAll(graphics, this.dropList);
			paintAll(graphics, this.frontEffects);
			paintAll(graphics, this.topEffects);
			if (MapObject.redraw) {
				MapObject.redraw = false;
			}

			if (this.comboCounter.value > 0) {
				this.comboCounter.paint(graphics, 80, 0);
				String bonusText = "";
				// The soul bonus comes from the soulBonus row whose combo threshold the counter
				// has reached but not the next row's; at or above the last threshold, the last row
				// applies.
				for (int i = 0; i < MapObject.soulBonus.length - 1; i++) {
					if (this.comboCounter.value >= MapObject.soulBonus[i][0]
							&& this.comboCounter.value < MapObject.soulBonus[i + 1][0]) {
						bonusText = new StringBuffer().append("\u9b42\u83b7\u53d6\u52a0\u6210\uff1a")
								.append(MapObject.soulBonus[i][1]).append("%").toString();
						break;
					}
				}

				if (this.comboCounter.value >= MapObject.soulBonus[MapObject.soulBonus.length - 1][0]) {
					bonusText = new StringBuffer().append("\u9b42\u83b7\u53d6\u52a0\u6210\uff1a")
							.append(MapObject.soulBonus[MapObject.soulBonus.length - 1][1]).append("%").toString();
				}

				Util.drawText(graphics, bonusText, GameCanvas.screenWidth - 15, (GameCanvas.screenHeight >> 1) - 50,
						40, 0, 16777215);
			}

			if (this.tutorialWaiting) {
				this.tutorialHint.paintAt(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, false,
						false, false);
			}

			if (this.showCenterEffect && this.centerEffectActive) {
				this.centerEffect.paintAt(graphics, this.screenW >> 1, this.screenH >> 1, false, false, false);
				if (this.centerEffect.finished) {
					this.centerEffectActive = false;
				}
			}

			if (this.messageShown) {
				MapObject.drawFrame(dialogBox.anim, graphics, GameCanvas.screenWidth >> 1,
						GameCanvas.screenHeight >> 1, 1, -1, -1, false, false);
				graphics.setColor(-1);
				String[] lines = Util.split(this.messageText, 150, Util.font, '|');
				for (int i = 0; i < lines.length; i++) {
					graphics.drawString(lines[i], GameCanvas.screenWidth >> 1,
							(GameCanvas.screenHeight - lines.length * Util.lineHeight >> 1) + i * Util.lineHeight, 17);
				}
			}

			if (loadType != 1 && this.bossHp > 0L && this.gameType == 0) {
				MapObject.drawFrame(GameState.hudIcons.anim, graphics, GameCanvas.screenWidth >> 1,
						GameCanvas.screenHeight - 30, 159, 0, 0, false, false);
				int barX = (GameCanvas.screenWidth >> 1) - 90;
				int barY = GameCanvas.screenHeight - 44;
				// The bar is 180 px at full health, e.g. half of bossHpMax gives 90 px.
				int barWidth = (int) ((180L * this.bossHp << 8) / this.bossHpMax >> 8);
				graphics.setColor(204, 34, 153);
				graphics.fillRect(barX + 1, barY + 1, barWidth, 5);
			}

			paintDialog(graphics);
			if (this.blinkOn) {
				((Sprite) null).draw(graphics, this.screenW - ((Sprite) null).width - 5,
						this.screenH - ((Sprite) null).height >> 1);
			}

			boolean popupShown = false;
			if (this.player != null && !this.inMenu && !this.menuOpen) {
				this.player.paintStatus(graphics, (this.player.posX >> 10) - this.map.cameraX,
						this.map.cameraY + GameCanvas.screenHeight - (this.player.posY >> 10));
			}

			switch (mode) {
				case 0:
				case 5:
					if (mode != 0 && this.clock - this.deathTime <= 2000L) {
						break;
					}

					this.paintMenu(graphics);
					break;
				case 2:
					Actor.firstOption = true;
					break;
				case 3:
					if (!busy) {
						MapObject.drawFrame(dialogBox.anim, graphics, GameCanvas.screenWidth >> 1,
								GameCanvas.screenHeight >> 1, 1, -1, -1, false, false);
						if (deathChoice == 0) {
							graphics.setColor(-1);
							if (Actor.firstOption) {
								graphics.setColor(16711680);
							} else {
								graphics.setColor(-1);
							}

							graphics.drawString("\u539f\u5730\u590d\u6d3b", GameCanvas.screenWidth >> 1,
									(GameCanvas.screenHeight >> 1) - Util.lineHeight, 17);
							if (!Actor.firstOption) {
								graphics.setColor(16711680);
							} else {
								graphics.setColor(-1);
							}

							graphics.drawString("\u8fd4\u56de\u4e3b\u57ce", GameCanvas.screenWidth >> 1,
									GameCanvas.screenHeight >> 1, 17);
						} else if (deathChoice == 1) {
							Util.drawText(graphics, "\u590d\u6d3b", GameState.centerX, GameState.centerY - 50, 33, 0,
									SmsPurchase.colors[1]);
							Util.drawText(graphics,
									new StringBuffer().append("\u6240\u9700\u91d1\u5e01\uff1a").append(goldCost)
											.toString(),
									GameState.centerX, GameState.centerY - 15 + Util.lineHeight, 33, 0,
									SmsPurchase.colors[1]);
							Util.drawText(graphics,
									new StringBuffer().append("\u6240\u9700\u7ea2\u9b42\uff1a").append(soulCost)
											.toString(),
									GameState.centerX, GameState.centerY - 15 + 2 * Util.lineHeight, 33, 0,
									SmsPurchase.colors[1]);
						} else if (deathChoice == 2) {
							Util.drawText(graphics, "\u6b7b\u4ea1\u56de\u57ce", GameState.centerX,
									GameState.centerY - 3 * Util.lineHeight + 10, 33, 0, SmsPurchase.colors[1]);
							Util.drawText(graphics,
									new StringBuffer().append("\u6263\u9664\u91d1\u5e01\uff1a").append(goldCost)
											.toString(),
									GameState.centerX, GameState.centerY - Util.lineHeight + 10, 33, 0,
									SmsPurchase.colors[1]);
							Util.drawText(graphics,
									new StringBuffer().append("\u6263\u9664\u7ea2\u9b42\uff1a").append(soulCost)
											.toString(),
									GameState.centerX, GameState.centerY + 10, 33, 0, SmsPurchase.colors[1]);
							Util.drawText(graphics,
									new StringBuffer().append("\u6263\u9664\u7ecf\u9a8c\uff1a").append(expCost)
											.toString(),
									GameState.centerX, GameState.centerY + Util.lineHeight + 10, 33, 0,
									SmsPurchase.colors[1]);
						}

						if (deathChoice != 0) {
							Util.drawText(graphics, "\u786e\u5b9a", GameState.centerX - 105, GameState.centerY + 85,
									33, 0, SmsPurchase.colors[1]);
							Util.drawText(graphics, "\u8fd4\u56de", GameState.centerX + 100, GameState.centerY + 85,
									33, 0, SmsPurchase.colors[1]);
						}
					}
					break;
				default:
					break;
			}

			if (!this.inMenu && !this.menuOpen && !this.tutorialActive && !this.tutorialLocked) {
				MapObject.drawFrame(Hud.corner.anim, graphics, GameCanvas.screenWidth, 0, 23, -1, 0, false, false);
			}

			if (transitionActive) {
				switch (transitionType) {
					case 0:
						if (transitionOut) {
							this.transitionDone = Util.fadeTransition(graphics, 1, 0, this.screenW, this.screenH, 2,
									20);
							break;
						}

						this.transitionDone = Util.fadeTransition(graphics, 0, 0, this.screenW, this.screenH, 2, 20);
						break;
					case 1:
						if (transitionOut) {
							this.transitionDone = Util.blindsTransition(graphics, 2, 0, 0, width, height, 4, 3000,
									50);
							break;
						}

						this.transitionDone = Util.blindsTransition(graphics, 1, 0, 0, width, height, 4, 3000, 50);
						break;
					case 2:
						if (transitionOut) {
							this.transitionDone = Util.wipeTransition(graphics, 1, 0, this.screenW, this.screenH, 9);
							break;
						}

						this.transitionDone = Util.wipeTransition(graphics, 0, 0, this.screenW, this.screenH, 9);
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

	public final void paintOverlay(Graphics graphics) {
		if (loadType == 1) {
			if (this.timeLeft != -1L) {
				formatTime(this.timeLeft);
			}

			if (this.resultBanner != -1) {
				boolean won;
				int color = (won = this.resultBanner == 0) ? -14251598 : -2875337;
				int lineHeight = GameState.font.getHeight();
				int top = (this.screenH >> 1) - lineHeight * 2 >> 1;
				String title = Node.text(won ? 116 : 117);
				String hint = Node.text(118);
				int centerX = width >> 1;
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

	private void paintAll(Graphics graphics, Node list) {
		for (Node node = list.next; node != null; node = node.next) {
			((MapObject) node.value).paint(graphics, -this.map.cameraX, this.map.cameraY);
		}
	}

	/**
	 * Items.dat layout: count, then for each item its name, description, stat count, flag and
	 * (type byte, value short) pairs. Reading the other tables afterwards depends on
	 * ItemTable.init having run.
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
		ItemTable.init();
		GameState.loadShop(new DataInputStream("".getClass().getResourceAsStream("/itemShop.dat")));
		Debug.init();
		DataInputStream weaponStream = new DataInputStream(
				"".getClass().getResourceAsStream("/fuckGodWeapon.dat"));
		ItemTable.loadGodWeapons(weaponStream);
		weaponStream.close();
		DataInputStream frameStream = new DataInputStream(
				"".getClass().getResourceAsStream("/LevelNameToFrameModelIndex.dat"));
		GameState.loadLevelFrames(frameStream);
		frameStream.close();
		DataInputStream boxStream = new DataInputStream("".getClass().getResourceAsStream("/bossBox.dat"));
		ItemTable.loadBossBoxes(boxStream);
		boxStream.close();
		DataInputStream qteStream = new DataInputStream("".getClass().getResourceAsStream("/itemQTE.dat"));
		Debug.loadQte(qteStream);
		qteStream.close();
		DataInputStream giftStream;
		int giftCount;
		ItemTable.gifts = new int[giftCount = (giftStream = new DataInputStream(
				"".getClass().getResourceAsStream("/gift.dat"))).readInt()][];

		for (int i = 0; i < giftCount; i++) {
			ItemTable.gifts[i] = new int[5];

			for (int j = 0; j < ItemTable.gifts[i].length; j++) {
				ItemTable.gifts[i][j] = giftStream.readInt();
			}
		}

		giftStream.close();
		GameMap.resetProgress();
	}

	private void loadTutorial() {
		DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/tutorial.dat"));
		try {
			byte stepCount;
			// Each tutorial step holds 4 bytes; index 2 picks the key mask and index 3 equal to 0
			// marks the last step.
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
		if ((index = Util.indexOf("object_5", Sprite.animNames)) != -1 && Sprite.anims[index] == null) {
			Sprite.anims[index] = Sprite.load(Sprite.animNames[index]);
		}

		this.tutorialHint = new MapObject();
		this.tutorialHint.visible = true;
		this.tutorialHint.anim = Sprite.anims[index];
		this.tutorialAnim = 16;
		this.tutorialHint.setAnimation(this.tutorialAnim, 0, true, true);
	}

	/**
	 * The level stream is read in this fixed order: triggers, drops, spawn definitions, events,
	 * texts, then optional zone links. Any change to the format has to keep this order.
	 */
	private void loadLevel(DataInputStream stream) throws IOException {
		byte triggerCount = stream.readByte();
		this.triggers = new Node[triggerCount];

		for (int i = 0; i < triggerCount; i++) {
			this.triggers[i] = new Node(stream, (byte) 0);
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
			this.spawnDefs = new Node[spawnCount];

			for (int i = 0; i < spawnCount; i++) {
				this.spawnDefs[i] = new Node(stream, (byte) 1);
			}
		}

		GameState.loadProgress++;

		for (int i = 0; i < Sprite.enemyCount; i++) {
			int index = Util.indexOf(Sprite.enemyNames[i], Sprite.animNames);
			// Enemy animations not marked as used by this level are released after the spawn
			// definitions have been read.
			if (!Sprite.used[index] && Sprite.anims[index] != null) {
				Sprite.anims[index].release();
				Sprite.anims[index] = null;
			}
		}

		byte eventCount = stream.readByte();
		this.events = new Node[eventCount];

		for (int i = 0; i < eventCount; i++) {
			this.events[i] = new Node(stream, (byte) 2);
		}

		GameState.loadProgress++;
		byte textCount = stream.readByte();
		this.levelTexts = new String[textCount];

		for (int i = 0; i < textCount; i++) {
			this.levelTexts[i] = stream.readUTF();
		}

		if (stream.readByte() != 0) {
			this.zoneCount = stream.readByte();
			this.zoneLinks = new byte[this.zoneCount][this.zoneCount][2];

			for (int i = 0; i < this.zoneCount; i++) {
				for (int j = 0; j < this.zoneCount; j++) {
					// The link from a zone to itself is not stored, and a link's second byte is
					// present only when its type is nonzero.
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
		this.map = new GameMap(GameState.levelId);
		this.solidTiles = GameMap.solid;
		this.tileTypes = GameMap.tileKinds;
		this.mapColumns = this.map.columns;
		this.mapRows = this.map.rows;
		this.mapWidth = this.map.pixelWidth;
		this.mapHeight = this.map.pixelHeight;
		this.tiles = new short[this.mapColumns][this.mapRows];

		for (int i = 0; i < this.mapColumns; i++) {
			for (int j = 0; j < this.mapRows; j++) {
				this.tiles[i][j] = this.map.tileAt(i, j);
			}
		}

		Node[] rowLists = new Node[this.mapRows];

		for (int i = 0; i < this.mapRows; i++) {
			rowLists[i] = new Node();
		}

		boolean[] continuesDown = new boolean[this.mapColumns];

		for (int i = 0; i < this.mapColumns; i++) {
			continuesDown[i] = true;
		}

		Node platformList = new Node();
		// Index 0 of platforms is the empty platform spanning the whole width; platformAt returns
		// it for any miss, and the respawn search starts at index 1 to skip it.
		this.emptyPlatform = new Node(0, 0, this.mapColumns);
		platformList.insert(this.emptyPlatform, null);
		MapObject.groundRows = new byte[this.mapColumns];

		// collect horizontal runs of solid tiles as platforms
		for (int row = 0; row < this.mapRows - 1; row++) {
			for (int column = 0; column < this.mapColumns; column++) {
				short tile;
				if ((tile = this.tiles[column][row]) != -1 && this.solidTiles[tile]) {
					// A solid tile whose column has already ended its downward run starts a new
					// platform: the run extends right while tiles stay solid, and the loop index
					// steps back one so the outer increment lands on the first non-solid column.
					if (!continuesDown[column]) {
						int start = column;
						column++;
						short next;
						for (; column < this.mapColumns && (next = this.tiles[column][row]) != -1
								&& this.solidTiles[next]; column++) {
						}

						Node platform = new Node(start, row, column - start);
						platformList.insert(platform, null);
						rowLists[row].insert(platform, null);
						column--;
					} else {
						// Still inside the topmost solid run of this column: the run is kept open
						// only while the tile below is also solid.
						short below = this.tiles[column][row + 1];
						continuesDown[column] = below != -1 && this.solidTiles[below];
						if (!continuesDown[column]) {
							// A run that ends with a tile above it records this row as the
							// column's ground; a run with nothing above it becomes a platform, but
							// only while no ground row is recorded yet.
							if (row - 1 >= 0 && this.tiles[column][row - 1] != -1) {
								MapObject.groundRows[column] = (byte) row;
							} else if (MapObject.groundRows[column] == 0 && row - 1 >= 0) {
								int start = column;
								column++;
								short next;
								for (; column < this.mapColumns && (next = this.tiles[column][row]) != -1
										&& this.solidTiles[next]; column++) {
								}

								Node platform = new Node(start, row, column - start);
								platformList.insert(platform, null);
								rowLists[row].insert(platform, null);
								column--;
							}
						}
					}
				}
			}
		}

		// This pass overwrites groundRows with the first solid row from the top of each column, so
		// the earlier assignments only matter for the platform tests made during the scan.
		for (int column = 0; column < this.mapColumns; column++) {
			for (int row = 0; row < this.mapRows; row++) {
				short tile;
				if ((tile = this.tiles[column][row]) != -1 && this.solidTiles[tile]) {
					MapObject.groundRows[column] = (byte) row;
					break;
				}
			}
		}

		this.platformRows = new Node[this.mapRows][];

		for (int row = 0; row < this.mapRows; row++) {
			this.platformRows[row] = rowLists[row].toArray();
			rowLists[row].clear();
			rowLists[row] = null;
		}

		this.platforms = platformList.toArray();
		int length = this.platforms.length;
		platformList.clear();

		// Each platform's index matches its slot in the platforms array.
		for (int i = 0; i < length; i++) {
			this.platforms[i].index = i;
		}

		this.leftEdges = new short[this.mapColumns];
		this.rightEdges = new short[this.mapColumns];
		int edge = 0;
		byte previous = MapObject.groundRows[0];

		for (int column = 1; column < this.mapColumns; column++) {
			byte ground;
			// A column is a left edge when its ground is more than one row higher than the column
			// before, or it has no tile at its ground row; leftEdges then stores the column after
			// that edge.
			if ((ground = MapObject.groundRows[column]) < previous - 1 || this.tiles[column][ground] == -1) {
				edge = column;
			}

			previous = ground;
			this.leftEdges[column] = (short) (edge + 1);
		}

		int rightEdge = this.mapColumns - 1;
		byte following = MapObject.groundRows[rightEdge];
		this.rightEdges[rightEdge] = (short) rightEdge;

		for (int column = this.mapColumns - 2; column >= 0; column--) {
			byte ground;
			// Mirror of the left-edge scan run from the right; rightEdges stores the column before
			// the nearest edge at or right of each column.
			if ((ground = MapObject.groundRows[column]) < following - 1 || this.tiles[column][ground] == -1) {
				rightEdge = column;
			}

			following = ground;
			this.rightEdges[column] = (short) (rightEdge - 1);
		}
	}

	public final Node platformAt(int x, int y) {
		int column = x / MapObject.tileWidth;
		int row;
		// Out-of-map coordinates return the empty platform instead of throwing.
		if ((row = y / MapObject.tileHeight) >= 0 && row < this.mapRows && column >= 0 && column < this.mapColumns) {
			Node[] rowPlatforms;
			if ((rowPlatforms = this.platformRows[row]) != null) {
				// Platforms in a row are assumed sorted by x, so the first one starting right of
				// the column ends the search.
				for (Node platform : rowPlatforms) {
					if (platform.x > column) {
						return this.emptyPlatform;
					}

					if (column < platform.x + platform.amount) {
						return platform;
					}
				}
			}

			return this.emptyPlatform;
		}

		return this.emptyPlatform;
	}

	private void updateCamera() {
		if (this.gameType == 1) {
			return;
		}

		if (this.map != null) {
			this.map.updateCamera();
			this.cameraLeft = this.map.leftColumn << 10;
			this.cameraRight = this.map.rightColumn << 10;
		}
	}
}
