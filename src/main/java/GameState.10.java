import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameState implements Runnable, CommandListener
{
	public static boolean active = false;
	public boolean dirty;	
	public static boolean paused = false;	
	public int selectedIndex;
	private static MapObject splashSprite;
	private static MapObject[] layers;
	private static SmsPurchase cachedItem;
    public static ObjectList defaultSlot = new ObjectList();
	public static ObjectList bankSlots[] = new ObjectList[4];
	public static ObjectList equipBanks[] = new ObjectList[4];
	public static int menuIndex3;
	public static int centerX = (Main.canvasWidth >> 1);
	public static final int centerY = (Main.canvasHeight >> 1);
	public static MapObject backdrop;	
	private static boolean finished2;
	public static final Font smallFont;	
	public static final Font boldFont;
	private static byte[] dataBuffer;
	public static byte lineHeight2;
	public static byte charWidth;
	private static byte drawMode;

	private static int defensePower;
	private static MapObject overlaySprite;
	private static byte[][] frameData;
	private static boolean loadedFlag;
	private static String pendingMessage;
	public int screenWidth;
	public int screenHeight;
	private short[] equippedWeapon;
	private byte[] cellValues;
	public int baselineOffset;
	public byte contentTop;
	public static boolean autoPlay;
	private byte[] rowTypes;
	private String[] itemTexts;
	private String[][] wrappedTexts;
	private Sprite[] itemBitmaps;
	public Sprite[] arrowSprites;
	private int[] rowBrightness;
	public static byte lastKey;
	private byte rowCount;
	private int gold;
    public static int cursorRow;
	public static int baseRow;	
	private int cursorY;
	private int selectedY;
	private int selectedWidth;
	private int linesPerPage;
	private int pageIndex;
	private boolean paged;
	private boolean canUseItem;
	private static final String[] labels;
	public static int labelIndex;	
	public static int mainCursor;
	public static int killCount;

	public static SmsPurchase freeItem;

	public static SmsPurchase levelItem;

	public static SmsPurchase upgradeItem;

	public static SmsPurchase activeItem;

	public static SmsPurchase activeFont;

	private static String description;
	public static String itemTitle;
	public static boolean actionHeldA;
	public static boolean actionHeldB;
	public static boolean actionHeldC;
	public static byte lastFocus;	

	// Paints the menu rows (images, text blocks, separators and selectable items) and returns the y below the last row.
	private int paintMenuRows(Graphics graphics) {
		boolean firstTitle = true;
		int y = contentTop;
		// The visible window is inclusive at both ends, so gold + 1 items are drawn, starting at
		// baseRow.
		int lastVisible = baseRow + gold;
		int itemIndex = 0;
		graphics.setFont(smallFont);
		if (autoPlay) {
			y = centerY - 110;
		}
		boolean arrowDrawn = false;
		for (int row = 0; row < rowCount; row++) {
			switch (rowTypes[row]) {
			case 0:
				if (itemBitmaps[row] != null) {
					itemBitmaps[row].draw(graphics, screenWidth - itemBitmaps[row].width >> 1, y);
				}
				if (itemBitmaps[row] != null) {
					y += itemBitmaps[row].height;
				}
				y += 4;
				break;
			case 3:
				graphics.setColor(0xeeddee);
				if (wrappedTexts[row] != null) {
					int first = 0;
					int end = wrappedTexts[row].length;
					// In paged mode only one page of wrapped lines is drawn. pageIndex 2 with
					// linesPerPage 5 shows lines 10 to 14, cut at the array end.
					if (paged) {
						first = pageIndex * linesPerPage;
						end = first + linesPerPage;
						if (end > wrappedTexts[row].length) {
							end = wrappedTexts[row].length;
						}
					}
					for (int line = first; line < end; line++) {
						RenderUtil.drawOutlinedString(graphics, wrappedTexts[row][line], screenWidth >> 1,
								y + baselineOffset - 1, 17, 0, 0xffffff);
						y += charWidth;
					}
				} else if (itemTexts[row] != null) {
					graphics.setFont(smallFont);
					// Only the first plain text block gets a bold shadow, drawn one pixel to the
					// left. The main string then reuses the bold font, while later blocks are
					// reset to smallFont above.
					if (firstTitle) {
						firstTitle = false;
						graphics.setColor(-11903629);
						graphics.setFont(boldFont);
						graphics.drawString(itemTexts[row], (screenWidth >> 1) - 1, y + baselineOffset + 1 - 1, 17);
						graphics.setColor(-5459259);
					}
					graphics.drawString(itemTexts[row], screenWidth >> 1, y + baselineOffset - 1, 17);
					y += charWidth;
				}
				y += 4;
				break;
			case 4: {
				int lineWidth = screenWidth * 100 / 255;
				// Shift binds looser than minus, so this is (screenWidth - lineWidth) / 2. With
				// screenWidth 240 the line is 94 wide and starts at x 73.
				int lineX = screenWidth - lineWidth >> 1;
				int lineY = y + 2;
				graphics.setColor(-1);
				graphics.drawLine(lineX, lineY, lineX + lineWidth, lineY);
				y += 4;
				break;
			}
			case 5:
				y += 2;
				break;
			default:
				if (itemIndex == cursorRow) {
					selectedY = y;
					// finished2 makes cursorY jump straight to the selected row once, instead of
					// keeping its old value.
					if (finished2) {
						cursorY = selectedY;
						finished2 = false;
					}
					selectedWidth = smallFont.stringWidth(itemTexts[row]);
				}
				if (itemIndex >= baseRow && itemIndex <= lastVisible) {
					int brightness = rowBrightness[itemIndex];
					if (brightness != 255) {
						// A row below full brightness is tinted blue. Brightness 100 gives RGB
						// (63, 52, 100), and red and green are clamped at 0 for dim rows.
						int red = brightness - 37;
						if (red < 0) {
							red = 0;
						}
						int green = brightness - 48;
						if (green < 0) {
							green = 0;
						}
						graphics.setColor(red, green, brightness);
					} else {
						graphics.setColor(brightness, brightness, brightness);
					}
					graphics.drawString(itemTexts[row], screenWidth >> 1, y + baselineOffset - 1, 17);
					y += lineHeight2;
					// An item followed directly by a text block pulls that block 8 pixels closer.
					if (row != rowCount - 1 && rowTypes[row + 1] == 3) {
						y -= 8;
					}
				} else {
					// Rows outside baseRow..lastVisible take no height. This -4 cancels the +4
					// added after every row, so only the arrow that marks hidden entries above or
					// below is drawn.
					y -= 4;
					if (itemIndex < baseRow && !arrowDrawn) {
						arrowDrawn = true;
						arrowSprites[1].draw(graphics, screenWidth - arrowSprites[1].width >> 1,
								y - arrowSprites[1].height - 3);
					}
					if (itemIndex > lastVisible) {
						arrowDrawn = true;
						arrowSprites[0].draw(graphics, screenWidth - arrowSprites[1].width >> 1, y + 3);
					}
				}
				itemIndex++;
				break;
			}
			y += 4;
		}
		return y;
	}

	public final void handleMainKey(int key) {
		switch (key) {
		case 0:
			mainCursor--;
			break;
		case 1:
			mainCursor++;
			break;
		case 2:
			mainCursor--;
			break;
		case 3:
			mainCursor++;
			break;
		case 4:
			switch (mainCursor) {
			case 0:
				if (activeItem.completed) {
					setState((byte)44, false);
					mainCursor = (mainCursor >= 2) ? 0 : mainCursor;
					mainCursor = (mainCursor < 0) ? 1 : mainCursor;
					break;
				}
				setState((byte)50, false);
				mainCursor = (mainCursor >= 2) ? 0 : mainCursor;
				mainCursor = (mainCursor < 0) ? 1 : mainCursor;
				return;
			case 1:
				((Game)this).processState();
				mainCursor = (mainCursor >= 2) ? 0 : mainCursor;
				mainCursor = (mainCursor < 0) ? 1 : mainCursor;
				return;
			}
			mainCursor = (mainCursor >= 2) ? 0 : mainCursor;
			mainCursor = (mainCursor < 0) ? 1 : mainCursor;
			break;
		case 5:
			((Game)this).onCancel();
			break;
		}
		// Both wraps keep mainCursor in 0..1: 2 becomes 0 and -1 becomes 1.
		mainCursor = (mainCursor >= 2) ? 0 : mainCursor;
		mainCursor = (mainCursor < 0) ? 1 : mainCursor;
	}
	private void handleTabKey(int tab) {
		switch (tab) {
		case 0:
			labelIndex--;
			break;
		case 1:
			labelIndex++;
			break;
		case 2:
			labelIndex--;
			break;
		case 3:
			labelIndex++;
			break;
		case 4:
			switch (labelIndex) {
			case 0:
				// An existing record leads to state 49 rather than being overwritten here. Without
				// one, the player is saved at once and a confirmation text floats above them.
				if (!recordStoreExists()) {
					savePlayer();
					MapObject.spawnFloatingText((byte)9, Game.instance.player.posX,
							Game.instance.player.posY + 51200, 20, -50, "存档成功");
					((Game)this).processState();
				} else {
					setState((byte)49, true);
				}
				break;
			case 1:
				((Game)this).processState();
				break;
			case 2:
				setState((byte)34, true);
				break;
			case 3:
				setState((byte)11, true);
				break;
			case 4:
				setState((byte)42, true);
				backdrop.playAction(34, 5, true, true);
				break;
			}
			break;
		case 5:
			((Game)this).processState();
			break;
		}
		// labelIndex wraps over labels, so moving past either end lands on the other.
		labelIndex = (labelIndex >= labels.length) ? 0 : labelIndex;
		labelIndex = (labelIndex < 0) ? labels.length - 1 : labelIndex;
	}

	private static boolean recordStoreExists() {
		try {
			// 尝试打开记录存储
			RecordStore recordStore = RecordStore.openRecordStore("player", true);
			
			// 检查是否有记录
			int recordCount = recordStore.getNumRecords();
			
			if (recordCount > 0) {
				// 有记录，存在存档
				return true;
			}
		} catch (RecordStoreFullException e) {
			// 存储空间已满
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			// 记录存储未找到
			e.printStackTrace();
		} catch (RecordStoreException e) {
			// 其他记录存储异常
			e.printStackTrace();
		}
		// 出现异常或无记录，视为不存在
		return false;
	}
	private static void paintShop(Graphics graphics) {
	    int ySpacing = RenderUtil.lineHeight + 10;
	    int yOffset = centerY - (50);

	    graphics.setFont(RenderUtil.plainFont);

	    if (backdrop != null) {
	        MapObject.drawSprite(backdrop.sprite, graphics, centerX, centerY,
	                182, 0, 0, false, false);
	    }

	    graphics.setColor(0xff0000); 
	    RenderUtil.drawOutlinedString(graphics, "游戏商城", (centerX), (yOffset),
	            33, 0, SmsPurchase.textColors[0]);

	    graphics.setColor(0xff0000);
	    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	    graphics.setColor(SmsPurchase.textColors[1]);
	    for (int i = 0; i < shopNames.length; i++) {
			// Anchor 33 is HCENTER | BOTTOM. Row i sits (i + 1) steps below the title, so the
			// cursor drawn at killCount lines up with shopNames[killCount].
			RenderUtil.drawOutlinedString(graphics, shopNames[i], centerX, yOffset + (i + 1) * ySpacing,
					33, 0, SmsPurchase.textColors[1]);
	    }
	    backdrop.drawAt(graphics, centerX,
	        yOffset + (1 + killCount) * ySpacing, false, false, false);
	}
	private static String[] shopNames;
	public static int bossTimer;
	public final void handleSubKey(int key) {
		switch (key) {
		case 0:
			killCount--;
			break;
		case 1:
			killCount++;
			break;
		case 2:
			killCount--;
			break;
		case 3:
			killCount++;
			break;
		case 4: 
			switch (killCount) {
			case 0:
				freeItem.state = 0;
				activeFont = freeItem;
				activeFont.state = 0;
				((GameState) Game.instance).dirty = !((GameState) Game.instance).dirty;
				GameCanvas.activeButtons = TouchRegion.popupButtons;
				itemTitle = "金币红魂包";
				break;
			case 1:
				if (levelItem.completed) {
					defensePower = 1;
					setState((byte)52,
							false);
					break;
				}else{
					activeFont = levelItem;
					activeFont.state = 0;
					setState((byte)46, false);
					itemTitle = "满级神器大礼包";
				}
				break;
			case 2:
				// Players at level 96 to 99 go to state 52 with defensePower 2, and level 100 with
				// defensePower 3, instead of buying the upgrade. This is skipped when lastKey is
				// already 52.
				if (Config.playerLevel > 95 && Config.playerLevel < 100 && lastKey != 52) {
					defensePower = 2;
					setState((byte)52,
							false);
					break;
				}
				if (Config.playerLevel == 100 && lastKey != 52) {
					defensePower = 3;
					setState((byte)52,
							false);
					break;
				}
				activeFont = upgradeItem;
				activeFont.state = 0;
				((GameState) Game.instance).dirty = !((GameState) Game.instance).dirty;
				itemTitle = "等级提升";
				GameCanvas.activeButtons = TouchRegion.popupButtons;			
				break;
			}
			// This reads this instance's dirty flag, while the cases above toggle it on
			// Game.instance. The order dialog opens only when the flag here is true.
			if (dirty)
				SmsPurchase.showOrder();
			break; 
		case 5:
			((Game)this).processState();
			((Game)this).processState();
			break;
		}
		// The cursor wraps over three entries: moving down from 2 returns to 0, and up from 0 goes
		// to 2.
		killCount = (killCount >= 3) ? 0 : killCount;
		killCount = (killCount < 0) ? 2 : killCount;
	}
	public final void handlePackKey(int key) {
		switch (key) {
		case 0:
			bossTimer--;
			break;
		case 1:
			bossTimer++;
			break;
		case 2:
			bossTimer--;
			break;
		case 3:
			bossTimer++;
			break;
		case 4:
			setState((byte)46, false);
			break;
		case 5:
			if (-1 != lastFocus) {
				setState(lastFocus, false);
			} else {
				setState((byte)44, false);
			}
			break;
		}
		// There are five gift tiers. paintPanel shows tier bossTimer as level (bossTimer + 1) *
		// 20, so 2 means 60.
		bossTimer = (bossTimer >= 5) ? 0 : bossTimer;
		bossTimer = (bossTimer < 0) ? 4 : bossTimer;
	}

	private void handleSideKey(int key) {
		switch (key) {
		case 4: 
			((GameState) Game.instance).dirty = !((GameState) Game.instance).dirty;
			if (dirty) {
				SmsPurchase.showOrder();
			}
			break;
		case 5:
			if (-1 != lastFocus) {
				setState(lastFocus, false);
			} else {
				setState((byte)44, false);
			}
			break;
		}
	}
	public final void resetInput() {		
		actionHeldA = false;
		actionHeldB = false;
		actionHeldC = false;
		if (-1 != lastFocus) {
			setState(lastFocus, false);
		} else if (autoPlay) {
			setState((byte)44, false);
		}
		// -1 marks that no state is waiting to be restored.
		lastFocus = -1;
	}
	
	public static void clearHeldKeys() {
		actionHeldA = false;
		actionHeldB = false;
		actionHeldC = false;
	}
	
	public final boolean onKeyAction(byte action) {
		// This is stored before anything else so that resetInput can return to this state later.
		lastFocus = action;
		if ((actionHeldA || actionHeldB) && activeItem.completed) {
			killCount = 0;
			lastKey = 45;
			handleSubKey(4);
			clearHeldKeys();
			return true;
		} else {
			// The C key also needs canUseItem, and it opens entry 2 instead of entry 0.
			if (actionHeldC && canUseItem && activeItem.completed) {
				killCount = 2;
				lastKey = 45;
				handleSubKey(4);
				clearHeldKeys();
				return true;
			}
		}
		setState(lastFocus, false);
		clearHeldKeys();
		return false;
	}
	public static void paintPanel(Graphics graphics) {
		graphics.setFont(RenderUtil.plainFont);
		if (lastKey == 44 || lastKey == 45 
				|| activeFont.kind == 3 
				|| lastKey == 48 
				|| lastKey == 52) {
			int selectedSection = killCount;
			int yOffset = centerY - 80;
			// Kind 3 items always use section 3 of productTable unless killCount is 4.
			if ((3 == activeFont.kind) 
					&& (4 != killCount)) {
				selectedSection = 3;
			}
			switch (selectedSection) {
			case 0:
			case 2:
			case 3:
			case 4: {
				if (backdrop != null) {
					MapObject.drawSprite(backdrop.sprite, graphics,
							centerX, centerY, 193, 0, 0, false, false);
					MapObject.drawPart(graphics, backdrop.sprite, 590,
							0, centerX - 90, centerY + 105 + 32,
							false, false);
					MapObject.drawPart(graphics, backdrop.sprite, 595,
							0, centerX + 75, centerY + 105 + 32,
							false, false);
				}
				yOffset = (yOffset + ((-2) * RenderUtil.lineHeight - 5));
				RenderUtil.drawOutlinedString(graphics, itemTitle,
						centerX, yOffset, 33, 0,
						SmsPurchase.textColors[4]);
				yOffset += RenderUtil.lineHeight;

				for (int i = 0; i < SmsPurchase.productTable[selectedSection].length; i++) {
					// Each productTable entry starts with one digit that selects the colour from
					// textColors. The rest of the string is the text, with %M, %B and %A
					// placeholders.
					char colorIdx = SmsPurchase.productTable[selectedSection][i]
							.charAt(0);
					int color = SmsPurchase.textColors[Integer
							.parseInt(colorIdx + "")];
					String line = SmsPurchase.productTable[selectedSection][i]
							.substring(1);
					line = GameObject.replace(line, "%M", SmsPurchase.fee
							+ "");
					if (activeFont.progress > 0) {
						line = GameObject
								.replace(
										line,
										"需发送%B条短信",
										"已发送" + activeFont.progress
												+ "条" + "，还需发送"
												+ (activeFont.targetCount - activeFont.progress)
												+ "条短信");
					}
					// The sent/remaining rewrite has to run before this plain %B substitution,
					// because it matches the literal "需发送%B条短信" and would no longer find it once
					// %B is replaced. With progress 1 and targetCount 3 the phrase becomes
					// "已发送1条，还需发送2条短信".
					line = GameObject.replace(line, "%B",
							activeFont.targetCount + "");
					graphics.setColor(color);
					String[] wrapped = RenderUtil.splitByWidth(line, 250);
					for (int j = 0; j < wrapped.length; j++) {
						// splitByWidth may leave null slots, which are skipped without advancing
						// y.
						if (null != wrapped[j]) {
							graphics.drawString(wrapped[j], centerX - 130,
									yOffset, 36);
							yOffset += RenderUtil.lineHeight;
						}
					}
				}
				return;
			}

			case 1: {
				if (backdrop != null) {
					MapObject.drawSprite(backdrop.sprite, graphics,
							centerX, centerY, 182, 0, 0, false, false);
				}
				yOffset += RenderUtil.lineHeight;
				yOffset += RenderUtil.lineHeight;
				RenderUtil.drawOutlinedString(graphics, itemTitle,
						centerX, yOffset, 33, 0,
						SmsPurchase.textColors[0]);
				yOffset += (RenderUtil.lineHeight + 10);

				backdrop.drawAt(graphics, (GameCanvas.screenWidth >> 1),
						yOffset + (bossTimer * RenderUtil.lineHeight), false, false,
						false);
				for (int i = 0; i < 5; i++) {
					RenderUtil.drawOutlinedString(graphics,
							(20 * (i + 1)) + "级神器大礼包", centerX + 20,
							yOffset, 33, 0, SmsPurchase.textColors[1]);
					Sprite.cache[15][i].draw(
							graphics,
							centerX - 65,
							yOffset - 20);
					yOffset += RenderUtil.lineHeight;
				}
				break;
			}
			}
		} else if (lastKey == 46) {
			int yOffset =centerY - 145 + RenderUtil.lineHeight;
			if (backdrop != null) {
				MapObject.drawSprite(backdrop.sprite, graphics, centerX, centerY, 193, 0,
						0, false, false);
				MapObject.drawPart(graphics, backdrop.sprite, 590, 0,
						centerX - 90, centerY + 105 + 32, false, false);
				MapObject.drawPart(graphics, backdrop.sprite, 595, 0,
						centerX + 75, centerY + 105 + 32, false, false);
			}
			RenderUtil.drawOutlinedString(graphics, itemTitle, centerX, yOffset, 33,
					0, SmsPurchase.textColors[4]);
			yOffset += (2 * RenderUtil.lineHeight);
			for (int i = 0; i < SmsPurchase.productTable[killCount].length; i++) {
				char colorIdx = SmsPurchase.productTable[killCount][i]
						.charAt(0);
				int color = SmsPurchase.textColors[Integer.parseInt(colorIdx + "")];
				graphics.setColor(color);
				String line = SmsPurchase.productTable[killCount][i].substring(1);
				line =  GameObject.replace(line, "%M", SmsPurchase.fee
						+ "");
				if (activeFont.progress > 0) {
					line = GameObject.replace(line, "需发送%B条短信", "已发送"
							+ activeFont.progress + "条" + "，还需发送"
							+ (activeFont.targetCount - activeFont.progress) + "条短信");
				}
				line = GameObject.replace(line, "%B", activeFont.targetCount + "");
				if (1 == killCount) {
					description = GameObject.replace(line, "%A",
							((bossTimer + 1) * 20) + "");
				} else {
					description = line;
				}
				String[] wrapped = RenderUtil.splitByWidth(description, 250);
				for (int j = 0; j < wrapped.length; j++) {
					if (null != wrapped[j]) {
						graphics.drawString(wrapped[j], centerX - 130, yOffset, 36);
						yOffset += RenderUtil.lineHeight;
					}
				}
			}
		}
	}

	public static void fillAllGiftBanks(int index,int count,boolean flag) {
		// Templates 20..24 go to bank 0 and 25..29 to bank 1, one of each per pass. Bank 2 then
		// gets five random drops.
		for (byte i = 0; i < 5; i++) {
			GameItem equipItem = (GameItem) GameItem.copy(
					GameItem.itemTemplates[i + 20], false);
			equipBanks[0].add(equipItem);
			GameItem xpBottle = (GameItem) GameItem.copy(
					GameItem.itemTemplates[i + 25], false);
			equipBanks[1].add(xpBottle);
		}
		
		for (byte i = 0; i < 5; i++) {
			GameItem dropItem = GameItem.createDropItem(2,
					3, RenderUtil.randomInRange(0, 13), 7);
			
			equipBanks[2].add(dropItem);
		}
	}

	public static void fillSelectedGiftBanks(int index,int count,boolean flag) {
		bossTimer = 0;
		// bossTimer is zeroed first, so this always adds templates 1 and 11 to banks 0 and 1.
		GameItem equipItem = (GameItem) GameItem.copy(GameItem.itemTemplates[1 + bossTimer], false);
		equipBanks[0].add(equipItem);
		GameItem bonusItem = (GameItem) GameItem.copy(GameItem.itemTemplates[11 + bossTimer], false);
		equipBanks[1].add(bonusItem);
		
		for (byte i = 0; i < 5; i++) {
			GameItem dropItem = GameItem.createDropItem(2,
					3, RenderUtil.randomInRange(0, 13), 7);
			equipBanks[2].add(dropItem);
		}
	}
	private static void startGameOnce() {
		// This runs only once, because active stays true afterwards, and only while the splash
		// animation is 13.
		if (!active && splashSprite != null
				&& 13 == splashSprite.getAnimId()) {
			splashSprite.playAction(3, 0, true, true);
			menuIndex3 = 0;
			active = true;
			GameCanvas.activeButtons = TouchRegion.sideButtons;
		}
	}
	protected final boolean updateFrameTime() {
	    long now = System.currentTimeMillis();
	    if (lastFrameTime == 0) {
	        lastFrameTime = now;
	    } 
		// This only records the first frame time and always returns false.
		return false; 
	}
	private long lastFrameTime;
	public final void paintSprites(Graphics g) {
		int maxIndex = dataBuffer.length - 1;
		for (int i = 0; i < cellValues.length; i++) {
			byte intensity = cellValues[i];
			// Intensity is expected in 0..127, and high values map to low indexes. With dataBuffer
			// of length 9, intensity 0 picks index 8, 64 picks 4 and 127 picks 1. A negative byte
			// gives an index past the end.
			int scaledValue = (intensity * maxIndex) / 128;
			byte spriteIndex = dataBuffer[maxIndex - scaledValue];

			Sprite sprite = Sprite.cache[5][spriteIndex];
			// equippedWeapon holds an x,y pair per cell, so it must be twice as long as
			// cellValues.
			sprite.draw(g, equippedWeapon[i << 1],
					equippedWeapon[(i << 1) + 1]);
		}
	}
	private void paintBackground(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		// In drawMode 0 the splash appears only during autoPlay. Any other mode always draws it.
		if (drawMode == 0) {
			if (GameState.autoPlay) {
				MapObject.drawSprite(splashSprite.sprite, g, 0, 0, 66, -1,
						-1, false, false);
			}
		} else {
			MapObject.drawSprite(splashSprite.sprite, g, 0, 0, 66, -1,
					-1, false, false);
		}
	}
	private static void paintExitMenu(Graphics g, String[] menuItems) {
		for (int i = 0; i < menuItems.length; i++) {
			g.drawString(menuItems[i], (GameCanvas.screenWidth >> 1),
					(GameCanvas.screenHeight >> 1) - 20 + i
							* Font.getFont(64, 0, 8)
								.getHeight(), 17);
		}

		// Anchors 36 and 40 are LEFT | BOTTOM and RIGHT | BOTTOM, which pin the two soft-key
		// labels to the lower corners.
		g.drawString("访问", 3, GameCanvas.screenHeight - 3, 36);
		g.drawString("退出", (GameCanvas.screenWidth - 3),
				GameCanvas.screenHeight - 3, 40);
	}
}
