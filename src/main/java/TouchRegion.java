/*
 * Maps rectangular screen areas to game actions and key bits for touch input. The static
 * initializer builds fixed tables of regions for the menus, shop, inventory grids and dialogs;
 * these regions hit-test a top-left rectangle in trigger and highlight and write their selection
 * into GameState or GameCanvas.keyState. HUD buttons are made by the six-argument constructor from
 * body boxes of the shared panel sprite, and they hit-test a centred rectangle in handleTouch and
 * onDrag, which also drive the direction pad through getDirectionIndex and heldDirection.
 * openPanel must run before any HUD button is constructed or painted, because both read panel.
 */
import javax.microedition.lcdui.Graphics;

public final class TouchRegion
{
	/**
	 * Stays null until openPanel finds a "Panel" sprite; the six-argument constructor and paint
	 * dereference it.
	 */
	public static MapObject panel = null;
	// Key bits for the nine cells of the direction pad, row by row (centre cell is 0)
	private static int[] directionMasks = { 10, 2, 18, 8, 0, 16, 12, 4, 20 };
	
	/**
	 * Compared by unregister to find this region in hudButtons, and by handleTouch, onDrag and
	 * paint for the special "btnMap" and "direction" buttons.
	 */
	public String tag = "";
	/**
	 * Key bits ORed into GameCanvas.keyState when the region is released; for action type -2 the
	 * value is instead copied into selectedIndex on press, and types 1000 to 1002 rewrite it to 32
	 * or 0 on each tap.
	 */
	private int flags = 0;
	/**
	 * Chooses between the frame in imageIds[0] (pressed) and imageIds[1] (idle) when painting.
	 */
	private boolean pressed = false;
	public boolean enabled = true;
	// set by the in-level menu on the leading entries of Panel.entries (GameState.moveHorizontal)
	public boolean disabled;
	/**
	 * Index 1 also names the body box that the six-argument constructor reads for the size of the
	 * region.
	 */
	private int[] imageIds = new int[0];
	/**
	 * Four values x, y, width, height; whether x, y is the top-left corner or the centre depends
	 * on the method that reads them.
	 */
	public short[] bounds = new short[0];
	/**
	 * Selects the branch taken in trigger and highlight; actionValue is the argument that branch
	 * uses.
	 */
	public int actionType = -1;
	private int actionValue;
	
	/**
	 * Computed once when the class loads, so every layout below uses the screen size of that
	 * moment.
	 */
	private static int centerX = Main.screenWidth >> 1;
	private static int centerY = Main.screenHeight >> 1;
	
	/**
	 * Offsets from the screen centre for the four top tabs of gameButtons.
	 */
	private static int tabX0 = -136;
	private static int tabY0 = -158;
	private static int tabX1 = -68;
	private static int tabY1 = -158;
	private static int tabX2 = 0;
	private static int tabY2 = -158;
	private static int tabX3 = 67;
	private static int tabY3 = -158;
	
	/**
	 * Offsets from the screen centre for the four category tabs, shared by menuButtons and
	 * gameButtons.
	 */
	private static int categoryX0 = -110;
	private static int categoryY0 = -107;
	private static int categoryX1 = -50;
	private static int categoryY1 = -107;
	private static int categoryX2 = 5;
	private static int categoryY2 = -107;
	private static int categoryX3 = 62;
	private static int categoryY3 = -107;
	
	/**
	 * Top-left corner of the two-row, six-column grid of 37-pixel cells used by menuButtons and
	 * gameButtons; cell k sits at column k % 6 and row k / 6.
	 */
	private static int baseX = centerX - 110 + GameCanvas.offsetX;
	private static int baseY = centerY - 50;
	
	public static final TouchRegion[] sideButtons;
	public static final TouchRegion[] menuButtons;
	
	/**
	 * Written by trigger on press of a type -2 region with that region's flags, e.g. 1 or 2 from
	 * mapButtons and 64 or 128 from popupButtons.
	 */
	public static int selectedIndex;
	
	public static final TouchRegion[] mapButtons;
	public static final TouchRegion[] gameButtons;
	public static final TouchRegion[] screenTap;
	public static final TouchRegion[] screenTapRight;
	public static final TouchRegion[] popupButtons;
	public static final TouchRegion[] dialogButtons;
	public static final TouchRegion[] sideMenuTop;
	public static final TouchRegion[] sideMenuMid;
	public static final TouchRegion[] gridCells;
	
	public static final TouchRegion[] confirmButtons;
	public static final TouchRegion[] gridRow;
	public static final TouchRegion[] toolbarA;
	public static final TouchRegion[] toolbarB;
	public static final TouchRegion[] toolbarC;
	public static final TouchRegion[] toolbarD;
	public static final TouchRegion[] toolbarE;
	public static final TouchRegion[] toolbarF;
	public static final TouchRegion[] toolbarG;
	public static final TouchRegion[] toolbarH;
	public static final TouchRegion[] toolbarI;
	public static final TouchRegion[] toolbarJ;
	public static final TouchRegion[] toolbarK;
	public static final TouchRegion[] toolbarL;
	public static final TouchRegion[] toolbarM;
	public static final TouchRegion[] toolbarN;
	public static final TouchRegion[] toolbarO;
	public static final TouchRegion[] toolbarP;
	public static final TouchRegion[] toolbarQ;
	public static final TouchRegion[] toolbarR;
	public static final TouchRegion[] toolbarS;
	public static final TouchRegion[] toolbarT;
	
	/**
	 * Index 0 to 8 into directionMasks of the pad cell last chosen by onDrag; 4 is the centre
	 * cell, whose mask is 0.
	 */
	private static int heldDirection;
	
	static
	{
		// Fixed-pixel layout: seven type-0 buttons with values 0 to 6.
		sideButtons = new TouchRegion[] { new TouchRegion(0, 0, 32, new short[] { 70, 145, 200, 40 }),
				new TouchRegion(0, 3, 32, new short[] { 70, 205, 200, 40 }), new TouchRegion(0, 5, 32, new short[] { 70, 260, 200, 40 }),
				new TouchRegion(0, 1, 32, new short[] { 350, 145, 240, 40 }), new TouchRegion(0, 2, 32, new short[] { 350, 205, 240, 40 }),
				new TouchRegion(0, 4, 32, new short[] { 350, 260, 240, 40 }), new TouchRegion(0, 6, 32, new short[] { 227, 311, 186, 40 }) };
		// Four category tabs of type 30 whose values 108 to 111 trigger maps to store lists, then
		// twelve type-1002 item cells; e.g. value 7 lies at column 1, row 1, i.e. (baseX + 37,
		// baseY + 37).
		menuButtons = new TouchRegion[] { new TouchRegion(30, 110, 0, new short[] { (short) (centerX + categoryX0), (short) (centerY + categoryY0), 75, 45 }),
				new TouchRegion(30, 111, 0, new short[] { (short) (centerX + categoryX1), (short) (centerY + categoryY1), 75, 45 }),
				new TouchRegion(30, 108, 0, new short[] { (short) (centerX + categoryX2), (short) (centerY + categoryY2), 75, 45 }),
				new TouchRegion(30, 109, 0, new short[] { (short) (centerX + categoryX3), (short) (centerY + categoryY3), 62, 25 }),
				new TouchRegion(1002, 0, 32, new short[] { (short) baseX, (short) baseY, 37, 37 }),
				new TouchRegion(1002, 1, 32, new short[] { (short) (baseX + 37), (short) baseY, 37, 37 }),
				new TouchRegion(1002, 2, 32, new short[] { (short) (baseX + 74), (short) baseY, 37, 37 }),
				new TouchRegion(1002, 3, 32, new short[] { (short) (baseX + 111), (short) baseY, 37, 37 }),
				new TouchRegion(1002, 4, 32, new short[] { (short) (baseX + 148), (short) baseY, 37, 37 }),
				new TouchRegion(1002, 5, 32, new short[] { (short) (baseX + 185), (short) baseY, 37, 37 }),
				new TouchRegion(1002, 6, 32, new short[] { (short) baseX, (short) (baseY + 37), 37, 37 }),
				new TouchRegion(1002, 7, 32, new short[] { (short) (baseX + 37), (short) (baseY + 37), 37, 37 }),
				new TouchRegion(1002, 8, 32, new short[] { (short) (baseX + 74), (short) (baseY + 37), 37, 37 }),
				new TouchRegion(1002, 9, 32, new short[] { (short) (baseX + 111), (short) (baseY + 37), 37, 37 }),
				new TouchRegion(1002, 10, 32, new short[] { (short) (baseX + 148), (short) (baseY + 37), 37, 37 }),
				new TouchRegion(1002, 11, 32, new short[] { (short) (baseX + 185), (short) (baseY + 37), 37, 37 }) };
		selectedIndex = 0;
		// Type -2 regions, so pressing them only copies their flags 1 or 2 into selectedIndex.
		mapButtons = new TouchRegion[] { new TouchRegion(-2, 7, 1, new short[] { (short) (centerX + 100), (short) (centerY - 50 - 30), 65, 65 }),
				new TouchRegion(-2, 8, 2, new short[] { (short) (centerX + 100), (short) (centerY + 7 - 30), 65, 65 }) };
		// Indexes 0 to 3 are tabs (type 0, values 7 to 10), 4 to 7 categories (type 23, values 11
		// to 14), 8 to 19 bag cells (type 1000) and 20 to 34 icon cells (type 1001); the enabling
		// loops in trigger depend on exactly these index ranges. An icon cell is placed from
		// cellIndexes at 45 pixels per column and 40 per row, five per row: a cellIndexes value of
		// 7 gives column 2, row 1, i.e. +90, +40.
		gameButtons = new TouchRegion[] { new TouchRegion(0, 7, 32, new short[] { (short) (centerX + tabX0), (short) (centerY + tabY0), 75, 45 }),
				new TouchRegion(0, 8, 32, new short[] { (short) (centerX + tabX1), (short) (centerY + tabY1), 75, 45 }),
				new TouchRegion(0, 9, 0, new short[] { (short) centerX, (short) (centerY + tabY2), 75, 45 }),
				new TouchRegion(0, 10, 32, new short[] { (short) (centerX + tabX3), (short) (centerY + tabY3), 75, 45 }),
				new TouchRegion(23, 11, 32, new short[] { (short) (centerX + categoryX0), (short) (centerY + categoryY0), 75, 45 }),
				new TouchRegion(23, 12, 32, new short[] { (short) (centerX + categoryX1), (short) (centerY + categoryY1), 75, 45 }),
				new TouchRegion(23, 13, 32, new short[] { (short) (centerX + categoryX2), (short) (centerY + categoryY2), 75, 45 }),
				new TouchRegion(23, 14, 32, new short[] { (short) (centerX + categoryX3), (short) (centerY + categoryY3), 62, 25 }),
				new TouchRegion(1000, 0, 32, new short[] { (short) baseX, (short) baseY, 37, 37 }),
				new TouchRegion(1000, 1, 32, new short[] { (short) (baseX + 37), (short) baseY, 37, 37 }),
				new TouchRegion(1000, 2, 32, new short[] { (short) (baseX + 74), (short) baseY, 37, 37 }),
				new TouchRegion(1000, 3, 32, new short[] { (short) (baseX + 111), (short) baseY, 37, 37 }),
				new TouchRegion(1000, 4, 32, new short[] { (short) (baseX + 148), (short) baseY, 37, 37 }),
				new TouchRegion(1000, 5, 32, new short[] { (short) (baseX + 185), (short) baseY, 37, 37 }),
				new TouchRegion(1000, 6, 32, new short[] { (short) baseX, (short) (baseY + 37), 37, 37 }),
				new TouchRegion(1000, 7, 32, new short[] { (short) (baseX + 37), (short) (baseY + 37), 37, 37 }),
				new TouchRegion(1000, 8, 32, new short[] { (short) (baseX + 74), (short) (baseY + 37), 37, 37 }),
				new TouchRegion(1000, 9, 32, new short[] { (short) (baseX + 111), (short) (baseY + 37), 37, 37 }),
				new TouchRegion(1000, 10, 32, new short[] { (short) (baseX + 148), (short) (baseY + 37), 37, 37 }),
				new TouchRegion(1000, 11, 32, new short[] { (short) (baseX + 185), (short) (baseY + 37), 37, 37 }),
				new TouchRegion(1001, 0, 32, new short[] { (short) (centerX + GameState.gridOffsetX + GameState.cellIndexes[0] % 5 * 45), (short) (centerY + GameState.gridOffsetY + GameState.cellIndexes[0] / 5 * 40), 40, 40 }),
				new TouchRegion(1001, 1, 32, new short[] { (short) (centerX + GameState.gridOffsetX + GameState.cellIndexes[1] % 5 * 45), (short) (centerY + GameState.gridOffsetY + GameState.cellIndexes[1] / 5 * 40), 40, 40 }),
				new TouchRegion(1001, 2, 32, new short[] { (short) (centerX + GameState.gridOffsetX + GameState.cellIndexes[2] % 5 * 45), (short) (centerY + GameState.gridOffsetY + GameState.cellIndexes[2] / 5 * 40), 40, 40 }),
				new TouchRegion(1001, 3, 32, new short[] { (short) (centerX + GameState.gridOffsetX + GameState.cellIndexes[3] % 5 * 45), (short) (centerY + GameState.gridOffsetY + GameState.cellIndexes[3] / 5 * 40), 40, 40 }),
				new TouchRegion(1001, 4, 32, new short[] { (short) (centerX + GameState.gridOffsetX + GameState.cellIndexes[4] % 5 * 45), (short) (centerY + GameState.gridOffsetY + GameState.cellIndexes[4] / 5 * 40), 40, 40 }),
				new TouchRegion(1001, 5, 32, new short[] { (short) (centerX + GameState.gridOffsetX + GameState.cellIndexes[5] % 5 * 45), (short) (centerY + GameState.gridOffsetY + GameState.cellIndexes[5] / 5 * 40), 40, 40 }),
				new TouchRegion(1001, 6, 32, new short[] { (short) (centerX + GameState.gridOffsetX + GameState.cellIndexes[6] % 5 * 45), (short) (centerY + GameState.gridOffsetY + GameState.cellIndexes[6] / 5 * 40), 40, 40 }),
				new TouchRegion(1001, 7, 32, new short[] { (short) (centerX + GameState.gridOffsetX + GameState.cellIndexes[7] % 5 * 45), (short) (centerY + GameState.gridOffsetY + GameState.cellIndexes[7] / 5 * 40), 40, 40 }),
				new TouchRegion(1001, 8, 32, new short[] { (short) (centerX + GameState.gridOffsetX + GameState.cellIndexes[8] % 5 * 45), (short) (centerY + GameState.gridOffsetY + GameState.cellIndexes[8] / 5 * 40), 40, 40 }),
				new TouchRegion(1001, 9, 32, new short[] { (short) (centerX + GameState.gridOffsetX + GameState.cellIndexes[9] % 5 * 45), (short) (centerY + GameState.gridOffsetY + GameState.cellIndexes[9] / 5 * 40), 40, 40 }),
				new TouchRegion(1001, 10, 32, new short[] { (short) (centerX + GameState.gridOffsetX + GameState.cellIndexes[10] % 5 * 45), (short) (centerY + GameState.gridOffsetY + GameState.cellIndexes[10] / 5 * 40), 40, 40 }),
				new TouchRegion(1001, 11, 32, new short[] { (short) (centerX + GameState.gridOffsetX + GameState.cellIndexes[11] % 5 * 45), (short) (centerY + GameState.gridOffsetY + GameState.cellIndexes[11] / 5 * 40), 40, 40 }),
				new TouchRegion(1001, 12, 32, new short[] { (short) (centerX + GameState.gridOffsetX + GameState.cellIndexes[12] % 5 * 45), (short) (centerY + GameState.gridOffsetY + GameState.cellIndexes[12] / 5 * 40), 40, 40 }),
				new TouchRegion(1001, 13, 32, new short[] { (short) (centerX + GameState.gridOffsetX + GameState.cellIndexes[13] % 5 * 45), (short) (centerY + GameState.gridOffsetY + GameState.cellIndexes[13] / 5 * 40), 40, 40 }),
				new TouchRegion(1001, 14, 32, new short[] { (short) (centerX + GameState.gridOffsetX + GameState.cellIndexes[14] % 5 * 45), (short) (centerY + GameState.gridOffsetY + GameState.cellIndexes[14] / 5 * 40), 40, 40 }) };
		// Covers the screen minus a 50-pixel margin; type -100 has no case in trigger, so a
		// release only ORs its flags 32 into keyState. screenTapRight below is the same area with
		// flags 16.
		screenTap = new TouchRegion[] { new TouchRegion(-100, 0, 32, new short[] { 50, 50, (short) (GameCanvas.screenWidth - 100), (short) (GameCanvas.screenHeight - 100) }) };
		screenTapRight = new TouchRegion[] { new TouchRegion(-100, 0, 16, new short[] { 50, 50, (short) (GameCanvas.screenWidth - 100), (short) (GameCanvas.screenHeight - 100) }) };
		// Left and right halves, each 140 wide, starting 30 pixels below the centre.
		popupButtons = new TouchRegion[] { new TouchRegion(-2, 0, 64, new short[] { (short) (GameState.centerX - 140), (short) (GameState.centerY + 30), 140, 200 }),
				new TouchRegion(-2, 0, 128, new short[] { (short) GameState.centerX, (short) (GameState.centerY + 30), 140, 200 }) };
		// Type -5: value 0 sets Config.dialogConfirmed, value 1 clears it.
		dialogButtons = new TouchRegion[] { new TouchRegion(-5, 0, 32, new short[] { 250, 140, 150, 40 }),
				new TouchRegion(-5, 1, 32, new short[] { 250, 180, 150, 40 }) };
		sideMenuTop = createGrid(2, 43, 0, 32, new short[] { 0, (short) (GameState.centerY - 22 - 15), (short) Main.screenWidth, 40 });
		sideMenuMid = createGrid(3, 44, 0, 32, new short[] { 0, (short) (GameState.centerY - 35 - 25), (short) Main.screenWidth, 30 });
		// Built like createGrid but with a 20-pixel row step and height and action type 45.
		short[] cellBounds = { 0, (short) (GameState.centerY - 35), (short) Main.screenWidth, 20 };
		TouchRegion[] cells = new TouchRegion[5];
		// Narrows the full-width strip to start at a quarter of the screen and span two fifths of
		// it; with a screen width of 640 that is x 160 and width 256, giving rows at y offsets 0,
		// 20, 40, 60 and 80.
		if (cellBounds[0] == 0 && cellBounds[2] == Main.screenWidth)
		{
			cellBounds[0] = (short) (Main.screenWidth / 4);
			cellBounds[2] = (short) ((Main.screenWidth << 1) / 5);
		}
		for (int i = 0; i < 5; i++)
		{
			cells[i] = new TouchRegion(45, i, 32, new short[] { cellBounds[0], (short) (cellBounds[1] + i * 20), cellBounds[2], cellBounds[3] });
		}
		gridCells = cells;
		// Type -1: value 0 turns autoFire on and value 1 turns it off; the flags 64 and 128 are
		// ORed into keyState on release.
		confirmButtons = new TouchRegion[] { new TouchRegion(-1, 0, 64, new short[] { (short) (Main.screenWidth / 2 - 124), (short) (Main.screenHeight / 2 - 20), 80, 80 }),
				new TouchRegion(-1, 1, 128, new short[] { (short) (Main.screenWidth / 2), (short) (Main.screenHeight / 2 - 20), 124, 80 }) };
		// Three type-20 rows 50 pixels apart and 65 high; the narrowing here keeps half the screen
		// width, e.g. x 160 and width 320 on a 640-wide screen.
		short[] rowBounds = { 0, (short) (GameState.centerY - 50 - 15), (short) Main.screenWidth, 65 };
		TouchRegion[] rows = new TouchRegion[3];
		if (rowBounds[0] == 0 && rowBounds[2] == Main.screenWidth)
		{
			rowBounds[0] = (short) (Main.screenWidth / 4);
			rowBounds[2] = (short) (Main.screenWidth / 2);
		}
		for (int i = 0; i < 3; i++)
		{
			rows[i] = new TouchRegion(20, i, 32, new short[] { rowBounds[0], (short) (rowBounds[1] + i * 50), rowBounds[2], rowBounds[3] });
		}
		gridRow = rows;
		// Each toolbar continues a numbering through its firstValue, e.g. toolbarA has values 13
		// to 16 and toolbarB values 1 to 5, so one action type can share GameState.selectedOption
		// across screens.
		toolbarA = createGrid(4, 27, 13, 32, new short[] { 0, (short) (GameState.centerY - 62), (short) Main.screenWidth, 40 });
		toolbarB = createGrid(5, 27, 1, 32, new short[] { 0, (short) (GameState.centerY - 80 - 15), (short) Main.screenWidth, 40 });
		toolbarC = createGrid(3, 27, 6, 32, new short[] { 0, (short) (GameState.centerY - 35 - 15), (short) Main.screenWidth, 40 });
		toolbarD = createGrid(4, 27, 9, 32, new short[] { 0, (short) (GameState.centerY - 47 - 15), (short) Main.screenWidth, 40 });
		toolbarE = createGrid(4, 27, 17, 32, new short[] { 0, (short) (GameState.centerY - 47 - 15), (short) Main.screenWidth, 40 });
		toolbarF = createGrid(3, 27, 24, 32, new short[] { 0, (short) (GameState.centerY - 35 - 15), (short) Main.screenWidth, 40 });
		toolbarG = createGrid(3, 27, 21, 32, new short[] { 0, (short) (GameState.centerY - 35 - 15), (short) Main.screenWidth, 40 });
		toolbarH = createGrid(2, 27, 27, 32, new short[] { 0, (short) (GameState.centerY - 22 - 15), (short) Main.screenWidth, 40 });
		toolbarI = createGrid(1, 27, 29, 32, new short[] { 0, (short) (GameState.centerY - 8 - 15), (short) Main.screenWidth, 40 });
		toolbarJ = createGrid(2, 27, 30, 32, new short[] { 0, (short) (GameState.centerY - 22 - 15), (short) Main.screenWidth, 40 });
		toolbarK = createGrid(1, 27, 34, 32, new short[] { 0, (short) (GameState.centerY - 10 - 15), (short) Main.screenWidth, 60 });
		toolbarL = createGrid(1, 27, 40, 32, new short[] { 0, (short) (GameState.centerY + 53 - 15), (short) Main.screenWidth, 60 });
		toolbarM = createGrid(1, 27, 42, 32, new short[] { 0, (short) (GameState.centerY + 52 - 15), (short) Main.screenWidth, 60 });
		toolbarN = createGrid(5, 25, 0, 32, new short[] { 0, (short) (GameState.centerY - 80 - 15), (short) Main.screenWidth, 40 });
		toolbarO = createGrid(1, 42, 34, 32, new short[] { 0, (short) (GameState.centerY - 15), (short) Main.screenWidth, 60 });
		toolbarP = createGrid(2, 36, 32, 32, new short[] { 0, (short) (GameState.centerY - 45), (short) Main.screenWidth, 80 });
		toolbarQ = createGrid(2, 41, 55, 32, new short[] { 0, (short) (GameState.centerY - 45), (short) Main.screenWidth, 110 });
		toolbarR = createGrid(2, 26, 38, 32, new short[] { 0, (short) (GameState.centerY - 22 - 15), (short) Main.screenWidth, 80 });
		toolbarS = createGrid(1, 27, 46, 32, new short[] { 0, (short) (GameState.centerY - 100), (short) Main.screenWidth, 200 });
		toolbarT = createGrid(1, 3, 48, 32, new short[] { 0, (short) (GameState.centerY - 100), (short) Main.screenWidth, 200 });
		// Start with the centre pad cell held, whose mask adds no bits.
		heldDirection = 4;
	}
	
	public static void openPanel()
	{
		int panelIndex;
		// Returns early when no sprite is named "Panel" or a panel already exists, so the first
		// successful call is the only one that loads it.
		if ((panelIndex = RenderUtil.indexOfString("Panel", Sprite.spriteNames)) == -1 || TouchRegion.panel != null)
		{
			return;
		}
		Sprite.animations[panelIndex] = Sprite.loadAnimation(Sprite.spriteNames[panelIndex]);
		Sprite.s_musicState[0] = (byte) panelIndex;
		TouchRegion.panel = new MapObject();
		TouchRegion.panel.fixedSprite = true;
		TouchRegion.panel.sprite = Sprite.animations[panelIndex];
		// Starts action 0 so the sprite has a current frame set before buttons are drawn from it.
		TouchRegion.panel.playAction(0, TouchRegion.panel.frameSet, true, true);
	}
	
	// A full-width strip is narrowed to the middle of the screen; the flags argument is not used
	private static TouchRegion[] createGrid(int count, int actionType, int firstValue, int flags, short[] bounds)
	{
		// Rows step 40 pixels down from bounds[1] and take actionValue firstValue + j; e.g. count
		// 3 and firstValue 6 give values 6, 7, 8 at y, y + 40, y + 80. The bounds array passed in
		// is narrowed in place.
		TouchRegion[] result = new TouchRegion[count];
		if (bounds[0] == 0 && bounds[2] == Main.screenWidth)
		{
			bounds[0] = (short) (Main.screenWidth / 4);
			bounds[2] = (short) (Main.screenWidth * 2 / 5);
		}
		for (int j = 0; j < count; j++)
		{
			// Each region gets a new array, so a later change to one region's bounds does not move
			// the others.
			result[j] = new TouchRegion(actionType, j + firstValue, 32, new short[] { bounds[0], (short) (bounds[1] + j * 40), bounds[2], bounds[3] });
		}
		return result;
	}
	
	/**
	 * Leaves the defaults: empty tag, empty bounds, action type -1, enabled.
	 */
	public TouchRegion()
	{
	}
	
	/**
	 * Stores the bounds array itself rather than a copy, so the static tables share no arrays only
	 * because each call site builds a new one.
	 */
	private TouchRegion(int actionType, int actionValue, int flags, short[] bounds)
	{
		this.bounds = bounds;
		this.actionType = actionType;
		this.actionValue = actionValue;
		this.flags = flags;
	}
	
	/**
	 * Needs imageIds with at least two entries and panel already set by openPanel. The body box's
	 * third and fourth values are taken as half-extents from the screen edge, then doubled into a
	 * full width and height, so bounds[0] and bounds[1] end up as the centre expected by
	 * handleTouch. For anchor 2, a half-width 40, half-height 30, screen width 640 and leftInset 0
	 * give the centre (600, 30) and size 80 by 60. Any other anchorPlacement keeps the posX and
	 * posY arguments.
	 */
	public TouchRegion(int[] imageIds, int posX, int posY, String tag, int flags, int anchorPlacement)
	{
		this.imageIds = imageIds;
		this.enabled = true;
		this.tag = tag;
		this.flags = flags;
		this.bounds = TouchRegion.panel.getBodyBoxes(this.imageIds[1]);
		// A zero-size box can never contain a point, because contains uses strict inequalities, so
		// such a button is inert.
		if (this.bounds == null)
		{
			this.bounds = new short[] { 0, 0, 0, 0 };
		}
		switch (anchorPlacement)
		{
			case 0:
			{
				posX = this.bounds[2] + GameCanvas.leftInset;
				posY = this.bounds[3];
				break;
			}
			case 1:
			{
				posX = this.bounds[2];
				posY = GameCanvas.screenHeight - this.bounds[3];
				break;
			}
			case 2:
			{
				posX = GameCanvas.screenWidth - this.bounds[2] + GameCanvas.leftInset;
				posY = this.bounds[3];
				break;
			}
			case 3:
			{
				posX = GameCanvas.screenWidth - this.bounds[2] + GameCanvas.leftInset;
				posY = GameCanvas.screenHeight - this.bounds[3] - 10;
				break;
			}
		}
		this.bounds[0] = (short) posX;
		this.bounds[1] = (short) posY;
		this.bounds[2] <<= 1;
		this.bounds[3] <<= 1;
	}
	
	public final void register()
	{
		GameCanvas.hudButtons.add(this);
	}
	
	public final void unregister()
	{
		// Only the first registered region with an equal tag is removed. Every entry in hudButtons is
		// cast to TouchRegion.
		for (int j = 0; j < GameCanvas.hudButtons.size(); ++j)
		{
			// Tags are compared with equals, so two regions sharing a tag are interchangeable
			// here.
			if (((TouchRegion) GameCanvas.hudButtons.get(j)).tag.equals(this.tag))
			{
				GameCanvas.hudButtons.removeAt(j);
				break;
			}
		}
	}
	
	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	/**
	 * Hit-testing here treats bounds as top-left x, y, width, height, unlike handleTouch and
	 * onDrag, which treat bounds[0] and bounds[1] as the centre. The left margin is added to
	 * touchX first so the test matches screen coordinates.
	 */
	public final boolean trigger(int touchX, int touchY, boolean pressed)
	{
		touchX += GameCanvas.leftInset;
		boolean flushKeyState = false;
		if (this.bounds == null || !this.enabled)
		{
			return false;
		}
		if (!contains(touchX, touchY, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]))
		{
			return false;
		}
		// On press only type -2 and types 27 and 28 react; every other action waits for the
		// release branch.
		if (pressed)
		{
			switch (this.actionType)
			{
				case -2:
				{
					selectedIndex = this.flags;
					break;
				}
				case 27:
				case 28:
				{
					GameState.selectedOption = this.actionValue;
					break;
				}
			}
		}
		else if (!GameCanvas.touchLocked)
		{
			switch (this.actionType)
			{
				case -5:
				{
					if (this.actionValue == 0)
					{
						Config.dialogConfirmed = true;
					}
					else
					{
						Config.dialogConfirmed = false;
					}
					GameCanvas.actionTriggered = true;
					break;
				}
				case -4:
				{
					if (this.actionValue == 0)
					{
						GameCanvas.autoFire = true;
					}
					else
					{
						GameCanvas.autoFire = false;
					}
					break;
				}
				case -1:
				{
					if (this.actionValue == 0)
					{
						GameCanvas.autoFire = true;
					}
					else
					{
						GameCanvas.autoFire = false;
					}
					break;
				}
				case 0:
				{
					// Only acts as a tab when the menu is open and gameButtons is the active set;
					// values outside 7 to 10 return at once, before menuIndex and keyState are
					// touched.
					if (GameState.menuActive && GameCanvas.uiButtons == TouchRegion.gameButtons)
					{
						if (this.actionValue < 7 || this.actionValue > 10)
						{
							return true;
						}
						// Value 8 enables indexes 0 to 19 (tabs, categories and bag cells) and
						// disables the icon cells.
						if (this.actionValue == 8)
						{
							for (int i = 0; i < GameCanvas.uiButtons.length; ++i)
							{
								if (i < 20)
								{
									GameCanvas.uiButtons[i].setEnabled(true);
								}
								else
								{
									GameCanvas.uiButtons[i].setEnabled(false);
								}
							}
							GameState.listIndex = 0;
							GameState.panelAction = 11;
							Game.instance.setScreen((byte)23, false);
						}
						else if (this.actionValue == 9)
						{
							for (int i = 0; i < GameCanvas.uiButtons.length; ++i)
							{
								if (i < 4 || i > 19)
								{
									GameCanvas.uiButtons[i].setEnabled(true);
								}
								else
								{
									GameCanvas.uiButtons[i].setEnabled(false);
								}
							}
							Game.instance.setScreen((byte)24, false);
							GameState.gridVisible = true;
							GameState.iconIndex = 0;
						}
						else
						{
							for (int i = 0; i < GameCanvas.uiButtons.length; ++i)
							{
								if (i < 4)
								{
									GameCanvas.uiButtons[i].setEnabled(true);
								}
								else
								{
									GameCanvas.uiButtons[i].setEnabled(false);
								}
							}
							Game.instance.setScreen((byte)0, false);
						}
					}
					// Reached for every type-0 release that did not return early, including when
					// the menu is closed.
					GameState.menuIndex = this.actionValue;
					break;
				}
				case 3:
				case 27:
				{
					GameState.selectedOption = this.actionValue;
					break;
				}
				case 20:
				{
					GameState.rowSelection = this.actionValue;
					break;
				}
				case 23:
				{
					if (GameState.menuActive)
					{
						// Category values 11 to 14 select lists 0 to 3 on screen 23; lower values
						// return to screen 0.
						if (this.actionValue >= 11)
						{
							Game.instance.setScreen((byte)23, false);
							GameState.listIndex = this.actionValue - 11;
						}
						else
						{
							Game.instance.setScreen((byte)0, false);
						}
						GameState.panelAction = this.actionValue;
					}
					break;
				}
				case 25:
				{
					GameState.choiceIndex = this.actionValue;
					break;
				}
				case 26:
				{
					// Store category values start at 106, e.g. 108 selects list 2.
					GameState.listIndex = this.actionValue - 106;
					GameState.panelAction = this.actionValue;
					GameState.selectedOption = this.actionValue;
					break;
				}
				case 28:
				{
					GameState.selectedOption = this.actionValue;
					break;
				}
				case 30:
				{
					// Outside states 5 and 30 the tap switches the current screen to 3 and maps
					// 108, 109, 110, 111 to lists 2, 3, 0, 1 with panelActions 114 to 117; in
					// states 5 and 30 only the list changes, the store lists become active and
					// panelAction takes the raw value.
					if (GameState.currentState != 5 && GameState.currentState != 30)
					{
						GameCanvas.instance.currentScreen.setScreen((byte)3, false);
						switch (this.actionValue)
						{
							case 108:
							{
								GameState.listIndex = 2;
								GameState.panelAction = 114;
								break;
							}
							case 109:
							{
								GameState.listIndex = 3;
								GameState.panelAction = 115;
								break;
							}
							case 110:
							{
								GameState.listIndex = 0;
								GameState.panelAction = 116;
								break;
							}
							case 111:
							{
								GameState.listIndex = 1;
								GameState.panelAction = 117;
								break;
							}
						}
					}
					else
					{
						switch (this.actionValue)
						{
							case 108:
							{
								GameState.listIndex = 2;
								break;
							}
							case 109:
							{
								GameState.listIndex = 3;
								break;
							}
							case 110:
							{
								GameState.listIndex = 0;
								break;
							}
							case 111:
							{
								GameState.listIndex = 1;
								break;
							}
						}
						GameState.activeLists = GameState.storeItems;
						GameState.panelAction = this.actionValue;
					}
					// The chosen category starts at its first item, as the down key starts its list.
					GameState.itemIndex = 0;
					GameState.scrollOffset = 0;
					GameState.selectedItem = (GameItem)GameState.activeLists[GameState.listIndex].get(GameState.itemIndex);
					break;
				}
				case 36:
				{
					GameState.selectedOption = this.actionValue;
					break;
				}
				case 41:
				{
					// Replaces the active button set; the new regions are tested from the next
					// touch on.
					GameCanvas.uiButtons = TouchRegion.screenTapRight;
					break;
				}
				case 42:
				{
					GameState.choiceIndex = this.actionValue;
					break;
				}
				// Types 43 to 45 feed key code 4 to the shop, inventory or stats handler and then
				// flush the 32 bit that flags would otherwise leave set.
				case 43:
				{
					GameState.firstOption = this.actionValue;
					Game.instance.keyShop(4);
					flushKeyState = true;
					break;
				}
				case 44:
				{
					GameState.secondOption = this.actionValue;
					Game.instance.keyInventory(4);
					if (this.actionValue != 1)
					{
						GameCanvas.uiButtons = TouchRegion.popupButtons;
					}
					flushKeyState = true;
					break;
				}
				case 45:
				{
					GameState.thirdOption = this.actionValue;
					Game.instance.keyStats(4);
					GameCanvas.uiButtons = TouchRegion.popupButtons;
					flushKeyState = true;
					break;
				}
				// The first tap on a cell selects its item and clears flags; a second tap on the
				// same cell sets flags to 32, which the OR below passes on as a key press. The
				// index is scrollOffset plus the cell number, clamped to the last item:
				// scrollOffset 6 and cell 3 give 9, cut to 4 when the bag holds 5 items.
				case 1000:
				{
					if (GameState.itemIndex == GameState.scrollOffset + this.actionValue)
					{
						this.flags = 32;
					}
					else
					{
						GameState.itemIndex = GameState.scrollOffset + this.actionValue;
						if (GameState.itemIndex > GameState.bags[GameState.listIndex].size() - 1)
						{
							GameState.itemIndex = GameState.bags[GameState.listIndex].size() - 1;
						}
						GameState.selectedItem = (GameItem)GameState.bags[GameState.listIndex].get(GameState.itemIndex);
						this.flags = 0;
					}
					break;
				}
				// Same select-then-confirm pattern for icon cells, with handleIcons run only when
				// the selection changes.
				case 1001:
				{
					if (GameState.iconIndex == this.actionValue)
					{
						this.flags = 32;
					}
					else
					{
						GameState.iconIndex = this.actionValue;
						this.flags = 0;
						GameState.handleIcons();
					}
					break;
				}
				case 1002:
				{
					if (GameState.itemIndex == GameState.scrollOffset + this.actionValue)
					{
						this.flags = 32;
					}
					else
					{
						GameState.itemIndex = GameState.scrollOffset + this.actionValue;
						if (GameState.itemIndex > GameState.storeItems[GameState.listIndex].size() - 1)
						{
							GameState.itemIndex = GameState.storeItems[GameState.listIndex].size() - 1;
						}
						GameState.selectedItem = (GameItem)GameState.storeItems[GameState.listIndex].get(GameState.itemIndex);
						this.flags = 0;
					}
					break;
				}
			}
			// Applies the region's key bits for every release case that did not return early; for
			// types 1000 to 1002 this uses the flags value just rewritten above.
			GameCanvas.keyState |= this.flags;
		}
		if (flushKeyState)
		{
			// The mask 0xFFFFFFDF clears only the bit of value 32.
			GameCanvas.keyState &= 0xFFFFFFDF;
		}
		return true;
	}
	
	/**
	 * Here bounds[0] and bounds[1] are the centre, as set by the six-argument constructor.
	 */
	public final boolean handleTouch(int touchX, int touchY, boolean pressed)
	{
		if (this.bounds == null)
		{
			return false;
		}
		// A touch outside drops this button's key bits and pressed state, so sliding off a button
		// releases it.
		if (!contains(touchX, touchY, this.bounds[0] - this.bounds[2] / 2, this.bounds[1] - this.bounds[3] / 2, this.bounds[2], this.bounds[3]))
		{
			GameCanvas.keyState &= ~this.flags;
			this.pressed = false;
			return false;
		}
		if (pressed)
		{
			this.pressed = true;
			// The map button only shows as pressed; its action runs on release.
			if (this.tag.equals("btnMap"))
			{
				return true;
			}
			if (this.tag.equals("direction"))
			{
				// The pad responds only when its control would be drawn by paint: autoFire off, a
				// debug key sequence running, or fly mode on.
				if (!GameCanvas.autoFire || Debug.keySequenceActive || (GameCanvas.autoFire && Game.instance != null && Game.instance.flyMode))
				{
					GameCanvas.btnDirControl.enabled = true;
					GameCanvas.btnDirControl.bounds[0] = (short)touchX;
					GameCanvas.btnDirControl.bounds[1] = (short)touchY;
					if (Game.instance != null && Game.instance.mode == 1)
					{
						// getDirectionIndex clears the bits of every cell not under the control,
						// which also strips bits a corner shares with its edge neighbours, so the
						// chosen cell's mask must be ORed back after the call.
						GameCanvas.keyState |= TouchRegion.directionMasks[getDirectionIndex()];
					}
				}
			}
			else
			{
				GameCanvas.keyState |= this.flags;
			}
		}
		else
		{
			this.pressed = false;
			// Opening the map is refused while the game is locked or suspended; the release then
			// falls through and clears the button's key bits.
			if (this.tag.equals("btnMap") && Game.instance != null && !Game.instance.locked && !Game.instance.suspended)
			{
				Game.instance.onLeave();
				Game.instance.setScreen((byte)40, false);
				GameState.menuIndex = 10;
				return true;
			}
			if (!this.tag.equals("direction"))
			{
				GameCanvas.keyState &= ~this.flags;
			}
			if (this.tag.equals("direction"))
			{
				GameCanvas.btnDirControl.enabled = false;
				// When the game exists in a mode other than 1, the first pass adds the mask of the
				// cell under the control and returns, so in those modes the direction is applied
				// on release.
				for (int i = 0; i < TouchRegion.directionMasks.length; ++i)
				{
					if (Game.instance != null && Game.instance.mode != 1)
					{
						GameCanvas.keyState |= TouchRegion.directionMasks[getDirectionIndex()];
						return true;
					}
					// The cell recorded by onDrag keeps its bits, so the last chosen direction
					// stays held in mode 1.
					if (i != TouchRegion.heldDirection)
					{
						GameCanvas.keyState &= ~TouchRegion.directionMasks[i];
					}
				}
				return true;
			}
		}
		return true;
	}
	
	/**
	 * Uses top-left bounds like trigger and only updates the selection under the finger, without
	 * key bits or screen changes, so dragging across a list moves the highlight.
	 */
	public final void highlight(int touchX, int touchY)
	{
		if (this.bounds == null)
		{
			return;
		}
		if (contains(touchX, touchY, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]))
		{
			switch (this.actionType)
			{
				default:
				{
					return;
				}
				case 25:
				{
					GameState.choiceIndex = this.actionValue;
					return;
				}
				case 26:
				case 27:
				case 28:
				case 36:
				case 41:
				case 42:
				{
					GameState.selectedOption = this.actionValue;
					if (GameState.menuObject != null)
					{
						// Plays the action numbered by the option on the menu object so the
						// highlighted entry is shown.
						GameState.menuObject.playAction(this.actionValue, 5, true, true);
						return;
					}
					return;
				}
				case 43:
				{
					GameState.firstOption = this.actionValue;
					return;
				}
				case 44:
				{
					GameState.secondOption = this.actionValue;
					return;
				}
				case 45:
				{
					GameState.thirdOption = this.actionValue;
					return;
				}
			}
		}
	}
	
	public final void onDrag(int touchX, int touchY)
	{
		if (this.bounds == null)
		{
			return;
		}
		// Leaving the region drops this button's key bits; for the pad it also hides the control
		// and clears all nine masks but leaves heldDirection unchanged.
		if (!contains(touchX, touchY, this.bounds[0] - this.bounds[2] / 2, this.bounds[1] - this.bounds[3] / 2, this.bounds[2], this.bounds[3]))
		{
			this.pressed = false;
			GameCanvas.keyState &= ~this.flags;
			if (this.tag.equals("direction"))
			{
				GameCanvas.btnDirControl.enabled = false;
				for (int i = 0; i < TouchRegion.directionMasks.length; ++i)
				{
					GameCanvas.keyState &= ~TouchRegion.directionMasks[i];
				}
				return;
			}
		}
		else if (this.tag.equals("direction"))
		{
			GameCanvas.btnDirControl.enabled = true;
			GameCanvas.btnDirControl.bounds[0] = (short)touchX;
			GameCanvas.btnDirControl.bounds[1] = (short)touchY;
			// In mode 0 the control follows the finger but no direction is held or pressed while
			// dragging.
			if (Game.instance != null && Game.instance.mode == 0)
			{
				return;
			}
			// As in handleTouch, getDirectionIndex has just cleared the other cells' bits, so the
			// held cell's mask is ORed back afterwards.
			TouchRegion.heldDirection = getDirectionIndex();
			GameCanvas.keyState |= TouchRegion.directionMasks[TouchRegion.heldDirection];
		}
	}
	
	public static boolean contains(int x, int y, int left, int top, int width, int height)
	{
		// Strict comparisons exclude the edges: with left 10 and width 20, only x from 11 to 29
		// hits, and a zero width or height never hits.
		if (x > left && x < left + width && y > top && y < top + height)
		{
			return true;
		}
		return false;
	}
	
	public final void paintFrame(Graphics graphics, int index)
	{
		if (!this.enabled)
		{
			return;
		}
		// Places the close button for this index before drawing, even when the region is pressed.
		GameCanvas.placeCloseButton(index);
		if (this.pressed)
		{
			// Uses the menu object's sprite, unlike paint, which draws from the panel sprite.
			MapObject.drawFrame(GameState.menuObject.sprite, graphics, this.bounds[0], this.bounds[1], this.imageIds[0], -1, 0, false, false);
			return;
		}
		MapObject.drawFrame(GameState.menuObject.sprite, graphics, this.bounds[0], this.bounds[1], this.imageIds[1], -1, 0, false, false);
	}
	
	public final void paint(Graphics graphics)
	{
		if (!this.enabled)
		{
			return;
		}
		// The pad is drawn under the same condition that lets handleTouch use it; other HUD
		// buttons are hidden in fly mode.
		if (this.tag.equals("direction"))
		{
			if (GameCanvas.autoFire && !Debug.keySequenceActive && (Game.instance == null || !Game.instance.flyMode))
			{
				return;
			}
		}
		else if (Game.instance != null && Game.instance.flyMode)
		{
			return;
		}
		if (this.pressed)
		{
			MapObject.drawFrame(TouchRegion.panel.sprite, graphics, this.bounds[0], this.bounds[1], this.imageIds[0], -1, 0, false, false);
			return;
		}
		MapObject.drawFrame(TouchRegion.panel.sprite, graphics, this.bounds[0], this.bounds[1], this.imageIds[1], -1, 0, false, false);
	}
	
	// Finds the 3x3 pad cell under the direction control and clears the key bits of the other cells
	private static int getDirectionIndex()
	{
		// Returns the centre cell 4 when the pad or its control is missing, and also when the
		// control lies outside the pad or on a cell border.
		if (GameCanvas.btnDirPad == null || GameCanvas.btnDirControl == null)
		{
			return 4;
		}
		int result = 4;
		final short[] bounds = GameCanvas.btnDirPad.bounds;
		for (int i = 0; i < 3; ++i)
		{
			for (int j = 0; j < 3; ++j)
			{
				// The pad's bounds are centred, so cell (i, j) starts at the pad's left edge plus
				// j thirds of its width. For a 90-by-90 pad centred at (100, 300), cells are 30
				// wide from x 55; a control at (110, 300) falls in j 1, i 1, giving index 4.
				final int cellX = bounds[0] - bounds[2] / 2 + j * bounds[2] / 3;
				final int cellY = bounds[1] - bounds[3] / 2 + i * bounds[3] / 3;
				final int cellWidth = bounds[2] / 3;
				final int cellHeight = bounds[3] / 3;
				final int cellIndex = j + i * 3;
				if (contains(GameCanvas.btnDirControl.bounds[0], GameCanvas.btnDirControl.bounds[1], cellX, cellY, cellWidth, cellHeight))
				{
					result = cellIndex;
				}
				else
				{
					GameCanvas.keyState &= ~TouchRegion.directionMasks[cellIndex];
				}
			}
		}
		return result;
	}
}
