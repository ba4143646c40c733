/*
 * Decodes level entities and trigger scripts from a binary stream and then carries out their
 * effects on the shared static Game. The constructor's kind argument selects one of three record
 * formats and is stored in the high nibble of typeFlags. execute dispatches on that format when
 * the object fires. run applies delayed or chained effects, and both finish further events through
 * game.finishEvent. The same class also serves as a doubly linked list, where container and nodes
 * are both GameObjects and each node holds a payload. Static helpers load a string table, which
 * must be loaded before getText, and word-wrap text for a Font.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameObject
{
	/**
	 * Shared game that decoding and every action call into; it must be assigned before records
	 * that register spawn points or router entries are read, and before execute or run.
	 */
	public static Game    game;
	public static byte[]  scratchBytes = new byte[1];
	/**
	 * The high nibble holds the record format (0, 1 or 2) and the low nibble holds subtype bits
	 * read from the stream; execute and run switch on typeFlags >> 4.
	 */
	public byte typeFlags;
	public byte kind;
	private byte extraIndex;
	public byte chainIndex;
	// event finished when the player leaves an area trigger; -1 once it has run
	public byte eventId = -1;
	// slot in Game.platforms
	public int index;
	public byte data;
	/**
	 * Defaults to -1; run does nothing while it is positive and sets it to 0 once it proceeds.
	 */
	public short delay;
	private String stageName;
	public int childCount;
	public int minX;
	public int maxX;
	public int minY;
	public int maxY;
	public int posX;
	public int posY;
	public int duration;
	public int baseDuration;
	private boolean timed;
	public boolean isActive;
	public byte level;
	public byte[] enterActions;
	private byte[] exitActions;
	private byte[][] actionGroups;
	public MapObject visual;
	/**
	 * On a container this is the list head and lastChild the tail; on a node the same fields act
	 * as next and previous links.
	 */
	public GameObject firstChild;
	private GameObject lastChild;
	public Object payload;

	public static GameObject instance;
	private static String[] textTable;

	/**
	 * The kind argument is stored in delay rather than in the kind field, and typeFlags stays 0.
	 */
	public GameObject(int mapX, int mapY, int kind) {
		delay = -1;
		timed = true;
		posX = mapX;
		posY = mapY;
		delay = (short) kind;
	}
	
	public GameObject(DataInputStream in, byte kind) throws IOException {
		delay = -1;
		timed = true;
		typeFlags = (byte) (kind << 4);
		if (kind == 0) {
			// Coordinates become fixed point with 10 fractional bits, so a stored 5 becomes 5120.
			posX = in.readInt() << 10;
			posY = in.readInt() << 10;
			byte objectType = in.readByte();
			// The type byte's high nibble goes into typeFlags and its low nibble into kind, so
			// 0x23 gives subtype 2 and kind 3.
			typeFlags |= objectType >> 4 & 15;
			this.kind = (byte) (objectType & 15);
			extraIndex = in.readByte();
			chainIndex = in.readByte();
			eventId = chainIndex;
			switch (typeFlags & 15) {
			case 1:
				// X is shifted by only 9, giving half the width: a stored 100 yields rangeX 51200,
				// so the box spans 100 units centred on posX, while Y runs from posY down by the
				// full range.
				int rangeX = in.readInt() << 9;
				int rangeY = in.readInt() << 10;
				minX = posX - rangeX;
				maxX = posX + rangeX;
				minY = posY;
				maxY = posY + rangeY;
				break;
			case 2:
				minX = maxX = in.readInt() << 10;
				break;
			default:
				break;
			}

			switch (this.kind) {
			case 0:
				data = in.readByte();
				// Loads the palette's sprite animation at most once and marks it loaded; an
				// unknown name (-1) is skipped.
				int idx = RenderUtil.indexOfString(Sprite.s_paletteName[data], Sprite.spriteNames);
				if (idx != -1 && Sprite.animations[idx] == null) {
					Sprite.animations[idx] = Sprite.loadAnimation(Sprite.spriteNames[idx]);
				}
				if (idx != -1 && Sprite.animations[idx] != null)
					Sprite.s_loaded[idx] = true;
				// Only when data > -2 are a delay and an action list read; duration and
				// baseDuration then keep copies of the position, which run later passes to
				// dropItems.
				if (data > -2) {
					delay = in.readShort();
					enterActions = GameObject.readBytes(in);
					duration = posX;
					baseDuration = posY;
					timed = delay != 0;
					return;
				}
				break;
			case 1:
				// An active record keeps one packed byte (event id, event type) that execute
				// unpacks; otherwise it reads groups that run spawns one per call.
				isActive = in.readByte() == 1;
				if (isActive) {
					data = in.readByte();
					return;
				}
				byte actionCount = in.readByte();
				if (actionCount > 0) {
					actionGroups = new byte[actionCount][];
					for (int i = 0; i < actionCount; i++) {
						actionGroups[i] = GameObject.readBytes(in);
					}
				}
				return;
			case 2:
				stageName = in.readUTF();
				level = in.readByte();
				return;
			case 3:
				childCount = in.readByte();
				// Two bytes are read and discarded; both branches return.
				in.readByte();
				byte padding = in.readByte();
				if (padding == 4) {
					return;
				}
				return;
			case 4:
				childCount = in.readByte();
				// The subtype in childCount chooses a registration: 0 script router, 1 spawn point
				// when the marker type is 0, 2 shop router, 3 spawners with a timer.
				switch (childCount) {
				case 1:
					byte markerType = in.readByte();
					byte spawnKind = in.readByte();
					if (markerType == 0) {
						game.addSpawnPoint(spawnKind, (byte) 0, this, false);
					} else if (spawnKind == 0) {
					}
					return;
				case 0:
					game.scriptRouter.insertChild(this, null);
					return;
				case 2:
					game.shopRouter.insertChild(this, null);
					return;
				case 3:
					game.spawners.insertChild(this, null);
					// The byte is taken as seconds and converted to milliseconds before
					// MapObject.nextModulo adjusts it.
					duration = in.readByte() * 1000;
					duration = MapObject.nextModulo(duration);
					data = in.readByte();
					enterActions = GameObject.readBytes(in);
					return;
				}
				return;
			}
		} else if (kind == 1) {
			// A 16-bit word packs the sprite map index (low byte), childCount (bits 8-11),
			// isActive (bit 12) and level (bits 13-15); for example 0x3205 gives data 5,
			// childCount 2, active, level 1.
			short objectGroup = in.readShort();
			data = (byte) objectGroup;
			int idx = RenderUtil.indexOfString(Sprite.s_mapName[data], Sprite.spriteNames);
			Sprite.s_loaded[idx] = true;
			if (Sprite.animations[idx] == null) {
				Sprite.animations[idx] = Sprite.loadAnimation(Sprite.spriteNames[idx]);
			}

			childCount = objectGroup >> 8 & 15;
			isActive = (objectGroup >> 12 & 1) != 0;
			level = (byte) (objectGroup >> 13 & 7);
			// The low 6 bits become kind, which is also copied into delay; the top 2 bits go into
			// typeFlags.
			byte actionIndex = in.readByte();
			this.kind = (byte) (actionIndex & 63);
			typeFlags |= actionIndex >> 6 & 3;
			delay = this.kind;
			enterActions = GameObject.readBytes(in);
			exitActions = GameObject.readBytes(in);
			return;
		} else if (kind == 2) {
			delay = in.readByte();
			enterActions = GameObject.readBytes(in);
			exitActions = GameObject.readBytes(in);
			// Each group is a header byte, with the opcode in the high 5 bits and an argument
			// count in the low 3; for example 0x5A gives opcode 11 with 2 argument bytes, stored
			// as {11, a, b}.
			byte totalCount = in.readByte();
			if (totalCount > 0) {
				actionGroups = new byte[totalCount][];
				for (int i = 0; i < totalCount; i++) {
					byte flags = in.readByte();
					int k = flags >> 3 & 31;
					int n = flags & 7;
					actionGroups[i] = new byte[n + 1];
					actionGroups[i][0] = (byte) k;
					if (n > 0) {
						for (int i2 = 0; i2 < n; i2++) {
							actionGroups[i][i2 + 1] = in.readByte();
						}
					}
				}
			}
			return;
		}
	}

	/**
	 * Returns null when the count byte is zero or negative, which includes raw values of 128 and
	 * above, so callers must check for null.
	 */
	public static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] result = null;
		byte count = in.readByte();
		if (count > 0) {
			result = new byte[count];
			for (int i = 0; i < count; i++) {
				result[i] = in.readByte();
			}
		}
		return result;
	}

	/**
	 * Format-0 entities apply their kind-specific effect and format-2 triggers run their scripted
	 * lists; any other format returns at once.
	 */
	public final void execute() {
		switch (typeFlags >> 4) {
		case 0:
			boolean isPlainObject = true;
			// For one level, a kind-3 object whose spawn definition has data 15 stores extraIndex
			// in Game.savedIndex instead of finishing that event.
			if (GameState.levelCode.equals("7_94") && kind == 3 && game.spawnDefs[childCount].data == 15) {
				isPlainObject = false;
				Game.savedIndex = extraIndex;
			}
			if (isPlainObject && extraIndex >= 0) {
				game.finishEvent(extraIndex);
			}
			switch (kind) {
			case 0:
				// Attaches to the object layer and runs immediately when no delay was read.
				Game.attachObject(this, data, delay);
				if (delay == 0)
					run();
				break;
			case 1:
				if (isActive) {
					// In touch mode 1 active spawners are skipped; otherwise the packed byte
					// splits into event id (high nibble) and type (low nibble).
					if (Game.touchMode == 1)
						break;
					byte eventId = (byte) (data >> 4 & 15);
					byte eventType = (byte) (data & 15);
					game.addSpawnPoint(eventId, eventType, this, true);
				} else if (actionGroups != null) {
					run();
				} else if (chainIndex >= 0) {
					game.finishEvent(chainIndex);
				}
				break;
			case 2:
				// A negative level leaves the level name and spawn point unchanged.
				if (level >= 0) {
					if (stageName.equals("0_51"))
						stageName = "map";
					GameState.levelName = stageName;
					Game.spawnPoint = level;
					GameState.lastLevelName = GameState.levelName;
				}
				break;
			case 3:
				game.spawnEnemies(this, (byte) childCount, true);
				break;
			}
			return;
		case 2:
			// Enter actions are queued last to first and then cleared so they fire only once; exit
			// actions and action groups are repeated on every execute.
			if (enterActions != null) {
				for (int i = enterActions.length - 1; i >= 0; i--) {
					game.queueTrigger(enterActions[i]);
				}
				enterActions = null;
			}
			if (exitActions != null) {
				for (int i = exitActions.length - 1; i >= 0; i--) {
					game.finishEvent(exitActions[i]);
				}
			}
			if (actionGroups != null) {
				for (int i = actionGroups.length - 1; i >= 0; i--) {
					byte[] actions = actionGroups[i];
					if (actions != null) {
						// actions[0] is the opcode and the rest are arguments, many of which index
						// game.triggers, so they must be valid trigger slots.
						switch (actions[0]) {
						case 0:
							// Opcode 0 takes a sub-command: 0 waits for landing and resets the
							// hero, 1 ends the cutscene, 4 starts fly mode on the fly level, 5
							// requests a switch, 9 toggles the player between respawn and kill.
							switch (actions[1]) {
							case 0:
								game.awaitingLanding = true;
								if (game.player != null)
									game.player.velX = 0;
								game.resetHero();
								break;
							case 1:
								game.awaitingLanding = false;
								game.inCutScene = false;
								if (game.map.followTarget == null)
									game.map.followTarget = game.player;

								// When the game is ready and the activation item is inactive,
								// opens the purchase popup with fee 4.
								if (GameState.ready && !GameState.activeItem.isActive) {
									GameState.activeFont = GameState.activeItem;
									GameCanvas.uiButtons = TouchRegion.popupButtons;
									GameState.menuExitMode = 3;
									GameState.itemTitle = "正版激活游戏";
									game.dirty = true;
									SmsPurchase.fee = 4;
									SmsPurchase.showOrder();
								}
								break;
							case 4:
								if (GameState.levelName.equals("fly")) {
									Game.instance.startTransition(true, true);
									Game.instance.flyMode = true;
								}
								break;
							case 5:
								game.switchPending = true;
								break;
							case 9:
								if (game.player.inactive) {
									game.player.respawn();
								} else {
									game.player.kill();
								}
								break;
							}
							break;
						case 1:
							// trigger actions
							for (int i2 = 1; i2 < actions.length; i2++) {
								game.finishEvent(actions[i2]);
							}
							break;
						case 3:
							// Opcode 3 makes the camera follow a trigger's visual and is skipped
							// when that trigger has none.
							if (game.triggers[actions[1]].visual == null)
								break;
							game.map.resetCamera();
							game.map.followSprite(null, game.triggers[actions[1]].visual, actions[3], actions[2] == 1,
									actions[4]);
							break;
						case 4:
							game.map.moveCameraTo(game.triggers[actions[1]].posX, game.triggers[actions[2]].posX);
							break;
						case 5:
							game.map.lockCameraBottom(game.triggers[actions[1]].posY);
							break;
						case 6:
							game.map.followSprite(game.triggers[actions[2]], null, actions[3], actions[1] == 1,
									actions[4]);
							break;
						case 7:
							MapObject.spawnProjectileAt(game.triggers[actions[2]], game, actions[1],
									game.triggers[actions[2]].posX >> 10, game.triggers[actions[2]].posY >> 10,
									actions[3], actions[4]);
							break;
						case 9:
							// Opcode 9 reloads the target's visual, or else zeroes its delay so
							// run's guard passes, and then finishes event actions[2].
							GameObject target = game.triggers[actions[1]];
							if (target.visual != null) {
								target.visual.reload();
							} else {
								target.delay = 0;
								target.run();
							}
							game.finishEvent(actions[2]);
							break;
						case 10:
							// Opcode 10 treats the visual as a Config and sends it toward another
							// trigger's position at actions[4] speed.
							Config cfg = (Config) game.triggers[actions[1]].visual;
							cfg.redraw = true;
							cfg.destX = game.triggers[actions[2]].posX;
							cfg.destY = game.triggers[actions[2]].posY;
							cfg.speed = actions[4];
							break;
						case 11:
							game.menuAfterDialog = false;
							game.inCutScene = true;
							game.dialogActive = true;
							game.dialogScript = game.levelTexts[actions[2]];
							game.openDialog();
							game.dialogTrigger = actions[1];
							GameCanvas.keyState = 0;
							break;
						case 12:
							GameObject trigger = game.triggers[actions[1]];
							if (trigger.visual != null) {
								byte dir;
								// The facing argument -1 keeps the current frame set, 0 maps to 2
								// and any other value to 5.
								switch (actions[3]) {
								case -1:
									dir = trigger.visual.frameSet;
									break;
								case 0:
									dir = 2;
									break;
								default:
									dir = 5;
									break;
								}
								trigger.visual.playAction(actions[2], dir, true, actions[4] == 1);
								// For combo actors, finds the lineColors row whose column 0
								// matches the action and takes column 3 as the hit count.
								if (trigger.visual.useComboHits) {
									for (int i2 = 0; i2 < MapObject.lineColors[trigger.visual.typeId].length; i2++) {
										if (actions[2] == MapObject.lineColors[trigger.visual.typeId][i2][0]) {
											trigger.visual.hitCount = MapObject.lineColors[trigger.visual.typeId][i2][3];
											break;
										}
									}
								}
								trigger.visual.soundId = actions[5];
								trigger.visual.waiting = true;
							}
							break;
						case 13:
							game.messageShown = true;
							game.messageTrigger = actions[1];
							game.messageText = game.levelTexts[actions[2]];
							GameCanvas.keyState = 0;
							break;
						case 14:
							((Config) game.triggers[actions[1]].visual).fire((byte) 0, 0);
							break;
						case 15:
							game.tutorialActive = true;
							game.tutorialTrigger = actions[1];
							game.tutorialStep = 0;
							GameState.hudIcons.playAction(52, 5, true, false);
							GameState.setScreen(GameState.homeScreen, false);
							if (Game.instance.player.lives == 0) {
								GameState.setScreen(GameCanvas.btnActiveWeapon, false);
							}
							game.player.setState((byte) 0, -1);
							GameState.setScreen(GameCanvas.btnActiveWeapon = GameState.gameScreen, true);
							break;
						case 16:
							MapObject.spawnLinked(visual, game, actions[1], actions[2], actions[3], actions[4],
									actions[5]);
							break;
						case 18:
							GameState.hudIcons.playAction(52, 5, true, false);
							GameState.setScreen(GameState.homeScreen, false);
							GameCanvas.btnActiveWeapon = null;
							if (Game.instance.player.lives != 0) {
								GameState.setScreen(GameCanvas.btnActiveWeapon, false);
								game.player.setState((byte) 0, -1);
								GameState.setScreen(GameCanvas.btnActiveWeapon = GameState.gameScreen, true);
							}
							game.tutorialFinishing = true;
							game.player.playAction(game.tutorialData[0], 5, true, false);
							game.tutorialTrigger = actions[1];
							break;
						case 19:
							((Config) game.triggers[actions[1]].visual).stuck = !((Config) game.triggers[actions[1]].visual).stuck;
							break;
						case 20:
							for (int i2 = 0; i2 < actions[1]; i2++) {
								MapObject.spawnWeather(game, actions[2]);
							}
							break;
						case 22:
							game.finishEvent(actions[2]);
							break;
						case 24:
							Game.saveSlot = actions[3];
							GameState.stageMajor = actions[1];
							GameState.stageMinor = actions[2];
							Game.spawnPoint = actions[4];
							// The map name zero-pads the minor number: major 3 and minor 7 give
							// "3_07", and minor 12 gives "3_12".
							String mapFileName = GameState.stageMinor + "";
							if (GameState.stageMinor < 10) {
								mapFileName = "0" + mapFileName;
							}
							GameState.levelName = "" + GameState.stageMajor + "_" + mapFileName;
							Game.reloadFlag = true;
							Game.stageLoaded = true;
							game.hudHidden = false;
							break;
						case 25:
							game.stageIndex = actions[1];
							game.map.panSpeed = actions[2];
							break;
						case 26:
							game.startCombo();
							Debug.keySequenceActive = true;
							Debug.currentIndex = actions[1];
							break;
						case 27:
							GameItem.buildStageItems();
							game.finishEvent(actions[1]);
							break;
						case 28:
							game.map.shakeX = actions[1];
							game.map.shakeY = actions[2];
							game.map.shakeTicks = actions[3];
							game.map.shakeEvent = actions[4];
							game.map.shakeEndTick = actions[5];
							break;
						case 29:
							game.hasTimer = true;
							game.timerId = actions[1];
							game.timerValue = actions[2];
							break;
						case 30:
							try {
								Game.fullImage = Image.createImage("/showGirl.png");
							} catch (IOException e) {
								e.printStackTrace();
							}

							game.showingImage = true;
							game.imageTrigger = actions[1];
							// The argument is in seconds and is timed from the current gameTime in
							// milliseconds.
							game.imageDuration = actions[2] * 1000;
							game.imageStart = game.gameTime;
							GameState.ready = true;
							GameState.reload();
							break;
						case 31:
							if (game.triggers[actions[2]].visual != null) {
								((Config) game.triggers[actions[2]].visual).setColors(actions[3]);
								game.finishEvent(actions[1]);
							}
							break;
						}
					}
				}
			}
			return;
		default:
			return;
		}
	}

	/**
	 * completed decides whether the chain event is finished and whether dropItems runs. Format-0
	 * kind 1 spawns the first remaining group per call and completes on the call after the last
	 * one; with two groups that is the third call, which also sets pauseTimer to 15. Kind 4 only
	 * re-arms its timer and never completes.
	 */
	public final void run() {
		if (delay > 0)
			return;
		delay = 0;
		boolean completed = false;
		switch (typeFlags >> 4) {
		case 0:
			completed = false;
			if (kind == 3) {
				completed = true;
			} else if (kind == 1) {
				int i2;
				for (i2 = 0; i2 < actionGroups.length; i2++) {
					if (actionGroups[i2] == null)
						continue;
					for (int i3 = 0; i3 < actionGroups[i2].length; i3++) {
						game.spawnEnemies(this, actionGroups[i2][i3], false);
					}
					actionGroups[i2] = null;
					break;
				}
				completed = i2 == actionGroups.length;
				if (actionGroups.length > 1 && completed) {
					game.pauseTimer = 15;
				}
			} else if (kind == 0) {
				if (visual != null) {
					visual.reload();
				} else {
					completed = true;
				}
			} else if (kind == 4) {
				delay = -1;
				// On the first call the timer length is data seconds; after that, each call resets
				// duration to that length.
				if (baseDuration == 0) {
					baseDuration = (duration = data * 1000);
					return;
				}
				duration = baseDuration;
				completed = false;
				return;
			}
			if (completed && chainIndex >= 0) {
				game.finishEvent(chainIndex);
			}
			if (!completed)
				return;
			break;
		case 1:
			// Format-1 exit events finish only once, because the list is cleared afterwards.
			if (exitActions != null) {
				for (int i = 0; i < exitActions.length; i++) {
					game.finishEvent(exitActions[i]);
				}
				exitActions = null;
			}
			break;
		case 2:
			return;
		case 3:
		case 4:
		default:
			return;
		}
		game.dropItems(enterActions, duration, baseDuration);
	}

	/**
	 * Builds bare objects used as list nodes and by loadText, and records each one in the static
	 * instance.
	 */
	public GameObject() {
		delay = -1;
		timed = true;
		instance = this;
	}

	/**
	 * Assumes every payload is a GameObject and that childCount matches the number of linked
	 * nodes.
	 */
	public final GameObject[] getChildren() {
		if (childCount == 0)
			return null;
		GameObject[] result = new GameObject[childCount];
		int i = 0;
		for (GameObject link = firstChild; link != null; link = link.firstChild) {
			result[i++] = (GameObject) link.payload;
		}
		return result;
	}

	/**
	 * Inserts before link, or appends at the tail when link is null; with list A,B, insertChild(X,
	 * B) gives A,X,B, and inserting before the head makes X the new head.
	 */
	public final void insertChild(Object obj, GameObject link) {
		GameObject node = new GameObject();
		node.payload = obj;

		if (link != null) {
			node.lastChild = link.lastChild;
			if (node.lastChild != null) {
				node.lastChild.firstChild = node;
			} else {
				firstChild = node;
			}

			node.firstChild = link;
			link.lastChild = node;
		} else if (lastChild != null) {
			node.lastChild = lastChild;
			lastChild.firstChild = node;
			lastChild = node;
		} else {
			lastChild = node;
			firstChild = node;
		}

		childCount++;
	}

	/**
	 * Returns the node whose payload is the identical object, or null; that node is what
	 * removeChild expects.
	 */
	public final GameObject findChild(Object obj) {
		GameObject link = firstChild;
		for (; link != null; link = link.firstChild) {
			if (link.payload == obj)
				break;
		}
		return link;
	}

	/**
	 * The node must belong to this list; its own links are left as they were.
	 */
	public final void removeChild(GameObject link) {
		if (link == null)
			return;
		if (link.lastChild != null) {
			link.lastChild.firstChild = link.firstChild;
		} else {
			firstChild = link.firstChild;
		}

		if (link.firstChild != null) {
			link.firstChild.lastChild = link.lastChild;
		} else {
			lastChild = link.lastChild;
		}

		childCount--;
	}

	public final void clear() {
		lastChild = null;
		firstChild = null;
		childCount = 0;
	}
	
	/**
	 * Reads an int count followed by that many UTF strings and replaces any earlier table; any
	 * failure is rethrown unchecked.
	 */
	public static int loadText(String file) {
		try {
			instance = new GameObject();
			textTable = null;
			InputStream is = instance.getClass().getResourceAsStream(file);
			DataInputStream in = new DataInputStream(is);
			textTable = new String[in.readInt()];
			for (int i = 0; i < textTable.length; i++) {
				textTable[i] = in.readUTF();
			}
			return textTable.length;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static String getText(int id) {
		// Negative ids are read as unsigned bytes, so -1 becomes 255; ids past the table return a
		// placeholder rather than throwing.
		if (id < 0)
			id += 256;
		if (id < textTable.length) {
			return textTable[id];
		}
		return "No text: " + id;
	}
	
	/**
	 * Replaces only the first occurrence: ("a-b-c", "-", "+") gives "a+b-c".
	 */
	public static String replace(String source, String oldStr, String newStr) {
		String result;
		int i;
		if ((i = source.indexOf(oldStr)) != -1) {
			result = source.substring(0, i) + newStr + source.substring(i + oldStr.length());
		} else
			result = source;
		return result;
	}
	
	/**
	 * Greedily extends each line by break units from findWrapBreak while the trimmed text fits
	 * maxWidth, then falls back to the previous break. A newline always ends a line, and a single
	 * unit too wide on its own is cut to its longest fitting prefix.
	 */
	public static String[] wrapText(String input, int maxWidth, Font font) {
		Vector lines = new Vector();
		int start = 0;
		int len = input.length();
		for (String line = null;;) {
			int nl = input.indexOf('\n', start);
			int end = start;
			for (;;) {
				int prev = end;
				String prevLine = line;

				end = findWrapBreak(input, end);
				// A newline before the next break ends the line there, and the ++end below
				// consumes it.
				if (nl >= 0 && nl < end) {
					end = nl;
				}

				line = input.substring(start, end).trim();

				if (font.stringWidth(line) > maxWidth) {
					// prev == start means the first unit alone overflows, so the line is cut
					// character by character.
					if (prev == start) {
						for (int width = line.length() - 1; width > 0; width--) {
							String sub = line.substring(0, width);
							if (font.stringWidth(sub) <= maxWidth) {
								end = prev + width;
								line = sub;
								break;
							}
						}
					} else {
						end = prev;
						line = prevLine;
					}
				} else if (end == nl) {
					++end;
				} else if (end < len) {
					// The candidate still fits and text remains, so the loop tries to extend it to
					// the next break.
					continue;
				}

				if (end < len) {
					lines.addElement(line);
					start = end;
					break;
				}
				
				lines.addElement(line);
				start = end;
				
				String[] lineArray = new String[lines.size()];
				lines.copyInto(lineArray);
				
				return lineArray;
			}
		}
	}

	/**
	 * A CJK character is a unit on its own; otherwise the unit runs past the next space or stops
	 * before the first CJK character, so "ab cd" from 0 returns 3.
	 */
	private static int findWrapBreak(String input, int start) {
		char firstChar = input.charAt(start);

		if (isCjkChar(firstChar)) {
			return start + 1;
		}

		int space = input.indexOf(' ', start);

		// indexOf can return 0 only at the very start, so leading spaces are skipped.
		while (space == 0)
			space = input.indexOf(' ', ++start);

		if (space == -1) {
			space = input.length();
		} else {
			space += 1;
		}

		for (int i = start + 1; i < space; i++) {
			char c2 = input.charAt(i);
			if (isCjkChar(c2)) {
				return i;
			}
		}
		
		return space;
	}

	private static boolean isCjkChar(int c) {
		// Ranges are U+2E80-U+ABFF, U+F900-U+FAFF and U+FF00-U+FFDF: CJK radicals through
		// ideographs, compatibility ideographs, and fullwidth forms.
		return (c >= 11904 && c < 44032) || (c >= 63744 && c < 64256) || (c >= 65280 && c < 65504);
	}

	// rethrows any throwable unchanged without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The method never returns normally; the RuntimeException return type only lets callers
		// write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
