/*
 * Loads a tile map resource and draws it through a movable camera. loadMap reads, from one stream
 * and in this order, the tile size, the layer sheet names, the run-length tile grids, the placed
 * sprites, the tile property tables and the background layers. updateCamera turns the follow
 * target, a scripted pan or steady scrolling into cameraX/cameraY, clamped to the bound fields,
 * and into the visible tile range that render then walks each frame. Positions taken from game
 * objects are in 1/1024 pixel units and are shifted right by 10 here. The static tables describing
 * all maps come from map.dat, and the static tile property arrays are overwritten whenever a map
 * loads.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap 
{
	private static boolean initialized = false;
    /**
     * Render negates shakeX and shakeY every frame, so while shaking the screen alternates between
     * +d and -d offsets, for example +2 and -2 vertically.
     */
    public int shakeY = 2; /*抖动距离Y 从0算*/
    public int shakeX = 0; /*抖动距离X*/
    public int shakeTicks;        /*抖动tick时间*/
	public static boolean mapMessageShown = false;
	public static String mapMessage = "";
	public static int    mapCount        = 7;
    private MapObject[] sprites;     /*精灵数据*/
    public int    shakeEvent = -1;             /*完成后调用动作*/
	/**
	 * When shakeTicks, counting down in render, reaches this value, shakeEvent is passed to
	 * game.finishEvent.
	 */
	public int    shakeEndTick;       /*完成时间 结束后进入下一步骤*/
    private int   layerCopy;
    public int tileWidth;
    public int tileHeight;
    public int mapColumns;
    public int mapRows;
    public int pixelWidth;
    public int pixelHeight;
    private int layerCount;
    /**
     * Tile ids indexed [layer][column][row]; row 0 is the bottom row of the map and negative ids
     * are empty cells.
     */
    private short[][][] layerTiles;
    /**
     * For each layer, the index into tiles of the sheet it draws from, so layers naming the same
     * sheet share one.
     */
    private byte[] layerMap;
    public int cameraX;
    public int cameraY;
	public static boolean dataLoaded = false;
	public static String[] mapSubtitles = new String[TileMap.mapCount];
	public static int firstLevelGatedMap = 20;
	public static String[] mapFileNames = new String[TileMap.mapCount];
	public static int[] mapLevels = new int[TileMap.mapCount];
	public static  String[] mapTitles = new String[TileMap.mapCount];
	/**
	 * Two ints per map, read from map.dat as [i][0] then [i][1].
	 */
	public static int[][] mapOffsets = new int[TileMap.mapCount][2];
	public static final int[] thresholdPercents = { 20, 40, 60, 80, 95};
    /**
     * Per distinct sheet, its tile cells numbered row-major; a tile id indexes this array
     * directly.
     */
    private Sprite[][] tiles;
    private static String[][] tileImageNames;
    private Image[][] bgImages;
    private Image overlayImage;
    private byte[] bgType;
    private short[] bgY;
    private short[] bgX;
    private byte[] bgFlip;
    private boolean[] bgEnabled;
    private int bgFrameIndex;
    private int bgFrameTick;
    private int spriteCount;
    private short[] layerSpriteCount;
    /**
     * Per layer, indices into sprites of the objects drawn just after that layer's tiles; null for
     * layers with none.
     */
    private short[][] layerSpriteIndex;
    public static int     activeLayer = 0;
    public static boolean[] tileSolid;
    public static byte[]    tileTypes;
    public static boolean[] tileBlocking;
    public MapObject followTarget;
    private int viewCenterX;
    private int viewCenterY;
    /**
     * While set, updateCamera moves toward focusPoint or followTarget instead of plain following,
     * and clears it on arrival.
     */
    private boolean panning;
    /**
     * While set and not panning, updateCamera leaves the view centre where it is.
     */
    private boolean pinned;
    private boolean smoothFollow;
    private boolean lockedY;
    private byte focusId = -1;
    public int panSpeed = 3;
    // left and right edge of the view in pixels, set by updateCamera
    public int viewLeft;
    public int viewRight;
    public int viewWidth = GameCanvas.screenWidth;
    public int viewHeight;
    public int boundLeft;
    public int boundRight;
    public int boundBottom;
    /**
     * Lower limit for cameraY while lockedY is set; it only rises as the camera rises.
     */
    private int lockedCameraY;
	private static short[] bgDefaultY = { 50, 20, 240, 98, 170, 140, 140};
	private static short[] bgDefaultX = { 0, 0, 0, 0, 900, 0, 0};
	private static byte[] bgDefaultType = { 0, 0, 0, 0, 2, 0, 1};
	public static Game game;
    private GameObject focusPoint;
    private int         firstTileX;
    private int         firstTileY;
    private int         prevFirstTileX;
    private int         lastTileX;
    private int         lastTileY;
    private int         prevLastTileX;
    private int         drawX;
    private int         drawY;

	/**
	 * Runs once per process, since dataLoaded is set even after a read error, leaving whatever
	 * entries were filled. The header gives the map count, which must resize the tables before the
	 * per-map loop indexes them.
	 */
	public static void loadMapTable()
	{
		if(TileMap.dataLoaded)
			return;
		DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/map.dat"));
		try{

			int len = stream.readInt();
			TileMap.firstLevelGatedMap = stream.readInt();
			TileMap.resizeMapTable(len);
			for(int i = 0;i < TileMap.mapCount;i++)
			{
				TileMap.mapFileNames[i] = stream.readUTF();
				TileMap.mapOffsets[i][0] = stream.readInt();
				TileMap.mapOffsets[i][1] = stream.readInt();
				TileMap.mapLevels[i] = stream.readInt();
				TileMap.mapSubtitles[i] = stream.readUTF();
				TileMap.mapTitles[i] = stream.readUTF();

			}
			stream.close();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		TileMap.dataLoaded = true;
	}
	//重置地图信息 释放占用的资源
	public static void releaseResources()
	{
		if(null != GameState.resource)
		{
			GameState.resource.release();
		}
		GameState.resource = null;
	}


	/**
	 * Replaces every per-map table with a fresh array of len entries, discarding earlier contents.
	 */
	public static void resizeMapTable(int len) {
		TileMap.mapCount = len;
		TileMap.mapLevels = new int[len];
		TileMap.mapFileNames = new String[TileMap.mapCount];
		TileMap.mapTitles = new String[TileMap.mapCount];
		TileMap.mapSubtitles = new String[TileMap.mapCount];
		TileMap.mapOffsets = new int[TileMap.mapCount][2];
	}


	/**
	 * The first character of mapName must be a digit, or parseInt throws; maps whose name starts
	 * with 1 also get the overlay image drawn by render. The camera bounds are set after loading
	 * so they cover the full pixel size read from the file.
	 */
	public TileMap(String mapName) {
		viewHeight = GameCanvas.screenHeight;
		loadMap(mapName);
		this.boundLeft   = 0;
		this.boundRight  = this.pixelWidth;
		this.boundBottom = this.pixelHeight;
		int idx = Integer.parseInt(mapName.substring(0,1));
		if(1 == idx)
	    {
	      try{
	        overlayImage = Image.createImage("/map/cg1_5.png");
	      } catch(IOException ex)
	      {
	        ex.printStackTrace();
	      }
	    }
	    layerCopy = this.layerCount;
	}

	/**
	 * Builds a map with no tiles, one background image and pixelWidth equal to that image's width;
	 * render's scrollMode 1 branch only draws bgImages[0][0].
	 */
	public TileMap() {
		viewHeight = GameCanvas.screenHeight;
		this.boundBottom = viewHeight;
		bgImages = new Image[1][1];
		try{
			
			bgImages[0][0] = Image.createImage("/map/cg4_2.png");
			this.pixelWidth = bgImages[0][0].getWidth();
		} catch(IOException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns false if the header, names, sheets or tile grids fail to read. Sprites, tile
	 * properties and backgrounds each have their own try, so a failure there keeps the earlier
	 * sections and still returns true.
	 */
	private boolean loadMap(String file) {
		try {
			DataInputStream dis =new DataInputStream("".getClass().getResourceAsStream((new StringBuffer()).append("/map/").append(file).append(".map").toString()));
			this.tileWidth    = dis.readByte();
			this.tileHeight   = dis.readByte();
			this.mapColumns   = dis.readShort();
			this.mapRows      = dis.readShort();
			this.pixelWidth   = this.mapColumns * this.tileWidth;
			this.pixelHeight  = this.mapRows    * this.tileHeight;
			this.layerCount   = dis.readByte();
			this.layerMap     = new byte[this.layerCount];
			String[] names = new String[this.layerCount];
			for(int i = 0;i < names.length;i++)
			{
				names[i] = dis.readUTF();
			}
			int layerN = this.layerCount;
			boolean[] merged = new boolean[this.layerCount];
			// Layers that name the same tile sheet share one loaded sheet. layerMap[j] points each
			// duplicate layer at the first layer with that name, and layerN counts the distinct
			// sheets. The loop after it turns each entry into the index of the layer's sheet.
			for(int i = 0;i < names.length - 1;i++)
			{
				if(!merged[i])
					this.layerMap[i] = (byte)i;
				for(int j = i + 1;j < names.length;j++)
				{
					if(merged[j] || !names[i].equals(names[j]))
						continue;
					layerN--;
					merged[j] = true;
					this.layerMap[j] = (byte)i;
				}
			}
			// Second pass: unmerged layers get consecutive sheet numbers. A merged layer's entry
			// still holds an earlier layer index, whose entry already holds a sheet number.
			// Example: names a,b,a give layerMap 0,1,0 and two sheets.
			String[] uniqueNames = new String[layerN];
			int o = 0;

			for(int i = 0;i < this.layerCount;i++)
			{
				if(!merged[i])
				{
					this.layerMap[i] = (byte)o;
					uniqueNames[o] = names[i];
					o++;
					// For an unmerged last layer, o steps back so the assignment below writes the
					// same index it was just given.
					if(i == this.layerCount - 1)
						o--;
				}
				else
					this.layerMap[i] = this.layerMap[this.layerMap[i]];
			}
			if(!merged[this.layerCount - 1])
				this.layerMap[this.layerCount - 1] = (byte)o;
			// Each sheet is cut into tileWidth by tileHeight cells. A 64 by 32 sheet of 16 pixel
			// tiles gives 4 columns and 2 rows, and the cell at row 1, column 2 becomes tile 6.
			this.tiles = new Sprite[layerN][];
			for(int i = 0;i < layerN;i++)
			{
				Sprite sprite = new Sprite((new StringBuffer()).append("map/").append(uniqueNames[i]).toString());
				int columns = sprite.width / this.tileWidth;
				int rows    = sprite.height / this.tileHeight;
				this.tiles[i] = new Sprite[columns * rows];
				for(int r = 0;r < rows;r++)
				{
					for(int col = 0;col < columns;col++)
						this.tiles[i][r * columns + col] = new Sprite(sprite, col * this.tileWidth, r * this.tileHeight, this.tileWidth, this.tileHeight);
				}

			}
			this.layerTiles = new short[this.layerCount][this.mapColumns][this.mapRows];
			for(int i = 0;i < this.layerCount;i++)
				this.loadLayer(i, dis);

			try
			{
				// The bottom row's pixel offset, pixelHeight - tileHeight, is passed to every
				// MapObject being read.
				loadSprites(dis, this.pixelHeight - this.tileHeight);
			}
			catch(Exception ex)
			{
				System.out.println("Map>>loadBgMap读取地图精灵出错!!!");
				ex.printStackTrace();
			}
			try{
				TileMap.activeLayer = dis.readByte();
				int typeCount = dis.readByte();
				// The count is an unsigned byte, so a stored -56 means 200 types.
				if(typeCount < 0)
					typeCount += 256;
				TileMap.tileSolid = new boolean[typeCount];
				for(int i = 0;i < TileMap.tileSolid.length;i++)
					TileMap.tileSolid[i] = dis.readBoolean();

				TileMap.tileBlocking = new boolean[typeCount];
				for(int i = 0;i < TileMap.tileBlocking.length;i++)
					TileMap.tileBlocking[i] = dis.readBoolean();

				TileMap.tileTypes = new byte[typeCount];
				// Raw bytes straight into the array, one type byte per tile type.
				dis.read(TileMap.tileTypes);
			}
			catch(Exception ex)
			{
				System.out.println("Map>>loadBgMap读取地图背景出错!!!");
				ex.printStackTrace();
			}

			try
			{
				this.loadBackgrounds(dis);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				System.out.println("Map>>loadBgMap读取地图背景出错!!!");
			}

			dis.close();
			System.gc();
			return true;
		} catch(Exception ex) {
			System.out.println((new StringBuffer()).append("Load Map:").append(file).append("  Err").toString());
		}
		return false;
	}

	private void loadSprites(DataInputStream inputStream, int initialY) throws IOException
	{
		// Each MapObject's variant field picks the layer it is counted under and later drawn
		// after. The per-layer index lists that follow are unsigned bytes, so only sprites 0 to
		// 255 can be listed.
		this.spriteCount = inputStream.readShort();
		this.sprites = new MapObject[this.spriteCount];
		this.layerSpriteCount = new short[this.layerCount];
		this.layerSpriteIndex = new short[this.layerCount][];

		for(int i = 0;i < this.spriteCount;i++) {
			this.sprites[i] = new MapObject(inputStream, initialY);
			this.layerSpriteCount[this.sprites[i].variant]++;
		}

		for(int i = 0;i < this.layerCount;i++)
		{
			if(this.layerSpriteCount[i] > 0)
				this.layerSpriteIndex[i] = new short[this.layerSpriteCount[i]];
			for(int o = 0;o < this.layerSpriteCount[i];o++)
			{
				this.layerSpriteIndex[i][o] = inputStream.readByte();
				if(this.layerSpriteIndex[i][o] < 0)
					this.layerSpriteIndex[i][o] += 256;
			}

		}

	}



	private void loadBackgrounds(DataInputStream is) throws IOException
	{
		// Each background has a frame count, and every frame entry carries its name, position,
		// type, flip and enabled values. The last frame's values win, and are also copied into the
		// static default arrays. A frame image that fails to load is left null after a message is
		// printed.
		int bgCount = is.readByte();
	    TileMap.tileImageNames = new String[bgCount][];
		this.bgImages = new Image[bgCount][];
		this.bgY      = new short[bgCount];
		this.bgX      = new short[bgCount];
		this.bgType   = new byte[bgCount];
		this.bgFlip   = new byte[bgCount];
		this.bgEnabled= new boolean[bgCount];

		for(int i = 0;i < bgCount;i++)
		{
			byte byteCount = is.readByte();
			TileMap.tileImageNames[i] = new String[byteCount];
			this.bgImages[i] = new Image[TileMap.tileImageNames[i].length];
			for(int o = 0;o < TileMap.tileImageNames[i].length;o++)
			{
				TileMap.tileImageNames[i][o] = is.readUTF();
				try
				{
					this.bgImages[i][o] = Image.createImage((new StringBuffer()).append("/map/").append(TileMap.tileImageNames[i][o]).append(".png").toString());
				}
				catch(IOException ex)
				{
					System.out.println((new StringBuffer()).append("LOAD MAP ERR:").append(TileMap.tileImageNames[i][o]).toString());
				}
				this.bgX[i] = TileMap.bgDefaultX[i] = is.readShort();
				this.bgY[i] = TileMap.bgDefaultY[i] = is.readShort();
				this.bgType[i] = TileMap.bgDefaultType[i] = is.readByte();
				this.bgFlip[i] = is.readByte();
				this.bgEnabled[i] = is.readBoolean();
			}
		}
	}

	/**
	 * Rows arrive top first: the first row read is stored at mapRows - 1, because rows count up
	 * from the map bottom. A short with bit 15 set starts a run whose low 15 bits give the length,
	 * followed by the tile to repeat.
	 */
	private void loadLayer(int layer, DataInputStream inputStream)
	{
		try
		{
			for (int y = this.mapRows - 1; y >= 0; y--)
			{
				for (int x = 0; x < this.mapColumns; x++)
				{
					short tile = inputStream.readShort();
					if ((tile & 0x8000) != 0)
					{
						// run-length block: the next short repeats for the given count
						short t = inputStream.readShort();
						// Example: header 0x8003 gives count 2, x jumps 2 ahead, and the loop
						// fills x-2 through x. The outer x++ then moves past the run, so 3 cells
						// are written.
						short count = (short)((tile & Short.MAX_VALUE) - 1);
						x += count;
						while (count >= 0)
						{
							this.layerTiles[layer][x - count][y] = t;
							count--;
						}
					}
					else
					{
						// Copies bit 14 into the sign bit, so a plain entry with 0x4000 set, such
						// as 0x4005, becomes negative and render skips it as empty.
						tile = (short)(tile | ((tile & 0x4000) << 1));
						this.layerTiles[layer][x][y] = tile;
					}
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Call once per frame before render, which relies on the tile range and camera computed here.
	 */
	public final void updateCamera() {
		if(!this.panning && !this.pinned)
		{
		  if(followTarget != null)
		  {
		     switch(game.scrollMode)
		     {
                       // Mode 0 centres on the target. Mode 1 drifts right by panSpeed each frame
                       // whatever the target does, while Y still follows the target.
                       case 0:
			               int posX = followTarget.posX;
			               this.viewCenterX = posX >> 10;
			               break;
		       case 1:
			               this.viewCenterX += this.panSpeed;
						   break;
		     }					   
		     int posY = followTarget.posY;
			 // Height is added before the shift, so it is in the same 1/1024 units as posY, and
			 // the view centres on the target's middle.
			 posY += followTarget.height / 2;
			 this.viewCenterY = posY >> 10;
    
		  }
		}
		else if(this.panning) // pan the camera so the sprite is in view
		{
		  int scrollToX = 0;
		  int scrollToY = 0;
		  if(this.focusPoint != null)
		  {
		    // A focus point takes priority over the follow target while panning.
		    scrollToX = focusPoint.posX >> 10;
		    scrollToY = focusPoint.posY >> 10;
		  }
		  else if(this.followTarget != null)
		  {
		    int spriteX = this.followTarget.posX;
		    scrollToX   = spriteX >> 10;
		    int spriteY = this.followTarget.posY;
		    spriteY    += this.followTarget.height / 2;
		    scrollToY   = spriteY >> 10;
		  }
		  if(!this.smoothFollow)
		  {
		    this.viewCenterX = scrollToX;
		    this.viewCenterY = scrollToY;
		  }
		  else // smooth move to the position
		  {
		    // Steps by panSpeed and snaps to the target on overshoot or past a bound. Example:
		    // centre 100, target 130, speed 12 gives 112, 124, then 136, snapped to 130.
		    if(scrollToX < this.viewCenterX)
		    {
			  this.viewCenterX -= this.panSpeed;
			  if(this.viewCenterX < scrollToX || this.viewCenterX < this.boundLeft + (this.viewWidth >> 1))
			  {
			    this.viewCenterX = scrollToX;
			  }
		    }
		    else
		    {
			  this.viewCenterX += panSpeed;
			  if(this.viewCenterX > scrollToX || this.viewCenterX > this.boundRight - (this.viewWidth >> 1))
			  {
			    this.viewCenterX = scrollToX;
			  }				
		    }
		    if(scrollToY < this.viewCenterY)
		    {
			  this.viewCenterY -= this.panSpeed;
			  if(this.viewCenterY < scrollToY || this.viewCenterY < this.lockedCameraY + (this.viewHeight >> 1))
			  {
			    this.viewCenterY = scrollToY;
			  }
		    }
		    else
		    {
			  this.viewCenterY += this.panSpeed;
			  if(this.viewCenterY > scrollToY || this.viewCenterY > this.boundBottom - (this.viewHeight >> 1))
			  {
			    this.viewCenterY = scrollToY;
			  }			
		    }			  
		  }
		  // Arrival ends the pan and fires any pending script event once. Without a follow target
		  // the camera stays pinned where it stopped.
		  if(this.viewCenterX == scrollToX && this.viewCenterY == scrollToY)
		  {
		    this.panning = false; // finished
			if(this.focusId >= 0) // process script if any
			{
				game.finishEvent(this.focusId);
			}
			this.focusId = -1;
		    if(this.followTarget != null)
			{
			  this.pinned = false; // follow sprite
			}
		  }
		}
		// properly calculate camera x and y to stay in map pixel range
		
		this.cameraX = viewCenterX - (viewWidth >> 1);
		// Example: viewWidth 240, centre X 50, boundLeft 0 gives cameraX -70, clamped to 0.
		this.cameraY = viewCenterY - (viewHeight >> 1);
		// prevent going outside map boundary
		if(this.cameraY < 0)
		{
			this.cameraY = 0;
		}
		else if(this.cameraY > this.boundBottom - this.viewHeight)
		{
			this.cameraY = this.boundBottom - this.viewHeight;
		}
		if(this.cameraX < this.boundLeft)
		{
			this.cameraX = this.boundLeft;
		}
		else if(this.cameraX > this.boundRight - this.viewWidth)
		{
			this.cameraX = this.boundRight - this.viewWidth;
		}
		// once locked, cameraY never goes back below the highest value reached
		if(this.lockedY) 
		{
			if(this.cameraY < this.lockedCameraY)
			{
				this.cameraY = this.lockedCameraY;
			}
			else
			{
				this.lockedCameraY = this.cameraY; // now update the lower bound
			}
		}

		// The centre is rebuilt from the clamped camera, so the next smooth pan starts from what
		// is really on screen.
		this.viewCenterX = this.cameraX + (this.viewWidth >> 1);
		this.viewCenterY = this.cameraY + (this.viewHeight >> 1);
		// Example: 16 pixel tiles, cameraX 40, viewWidth 240 give columns 2 to 17. The last index
		// is clamped so render never reads past the grid.
		this.firstTileX = this.cameraX / this.tileWidth;
		this.firstTileY = this.cameraY / this.tileHeight;
		this.lastTileX  = (this.cameraX + this.viewWidth) / this.tileWidth;
		this.lastTileY  = (this.cameraY + this.viewHeight) / this.tileHeight;
		if(this.lastTileX >= this.mapColumns)
		{
			this.lastTileX = this.mapColumns - 1;

		}
		if(this.lastTileY >= this.mapRows)
		{
			  this.lastTileY = this.mapRows - 1 ;
		}

		this.prevFirstTileX = this.firstTileX;
		this.prevLastTileX  = this.lastTileX;
		this.viewLeft  = this.cameraX;
		this.viewRight = this.cameraX + this.viewWidth;
	}

	/**
	 * If both focusPt and spr are given, the pan goes to focusPt first, and spr is followed once
	 * it arrives. A negative focusId fires no event on arrival.
	 */
	public final void followSprite(GameObject focusPt, MapObject spr, byte focusId, boolean smooth, byte speed)
	{
		this.pinned         = true;
		this.panning        = true;
		this.followTarget   = spr;
		this.focusPoint     = focusPt;
		this.focusId        = focusId;
		this.smoothFollow   = smooth;
		// The speed argument is the pixels moved per frame during a smooth pan.
		this.panSpeed       = speed;
	}

	/**
	 * Takes 1/1024 pixel coordinates: the raw values limit the player and the shifted ones bound
	 * the camera, for example 10240 gives boundLeft 10. A smooth pan at 12 pixels a frame then
	 * starts toward the current focus point or target.
	 */
	public final void moveCameraTo(int left, int right)
	{
		MapObject.playerMinX   = left;
		MapObject.playerMaxX   = right;
		this.boundLeft      = left >> 10;
		this.boundRight     = right >> 10;
		this.pinned         = true;
		this.panning        = true;
		this.smoothFollow   = true;
		this.panSpeed       = 12;
	}

	/**
	 * Also starts the rising floor for cameraY from 0, kept in updateCamera while lockedY stays
	 * set.
	 */
	public final void lockCameraBottom(int y)
	{
		this.boundBottom    = y >> 10;
		this.lockedCameraY  = 0;
		this.lockedY        = true;
	}

	/**
	 * Restores the horizontal limits to the whole map; boundBottom and the lockedY setting are
	 * left as they are.
	 */
	public final void resetCamera()
	{
		MapObject.playerMinX   = 0;
		MapObject.playerMaxX   = this.pixelWidth << 10;
		this.boundLeft      = 0;
		this.boundRight     = this.pixelWidth;
		this.lockedCameraY  = 0;
	}

	/**
	 * A flipType of 1 gives index 1 and 2 gives index 2 into Sprite.transformTable; anything else
	 * draws untransformed. Anchor 20 is TOP|LEFT.
	 */
	private static void drawWithFlip(Graphics g, Image source, int dstX, int dstY, int flipType) {
		int transform = flipType == 1 ? 1 : 0;
		if (flipType == 2) {
    			transform |= 0x02;
		}
		g.drawRegion(source, 0, 0, source.getWidth(), source.getHeight(),
        		Sprite.transformTable[transform], dstX, dstY, 20);
	}

  /**
   * Strips bits 0x1000 and 0x2000 to leave the cell number. Any value still below -1, such as a
   * sign-extended 0xC005, collapses to -1.
   */
  private static short clearTileFlags(short tile)
  {
    int cleanTile = tile & ~(0x2000);
    cleanTile &= ~(0x1000);
    if(cleanTile < ~0)
    {
      cleanTile = -1;
    }
    return (short)cleanTile;
  }

	/**
	 * Tests bit 0x1000, the same bit render turns into transform 1.
	 */
	public final boolean hasTileFlag(int layer, int tileX, int tileY)
    {
    	return (this.layerTiles[layer][tileX][tileY] & 0x1000) > 0;
	}

  /**
   * Reads from the static activeLayer, so it answers for the layer chosen by the last loaded map.
   */
  public final short tileAt(int tileX, int tileY)
  {
    short tile = this.layerTiles[activeLayer][tileX][tileY];
    tile = clearTileFlags(tile);
    return tile;
  }

	public final void render(Graphics g)
	{
		if(game.scrollMode == 1)
		{
		  // In this mode tileWidth serves as a scroll offset that drops by 11 each frame. The
		  // single image is repeated from there to the right edge, and the tile layers are not
		  // drawn.
		  this.drawX = this.tileWidth % this.pixelWidth;
		  this.drawY = 0;
		  while(drawX < this.viewWidth)
		  {
		    TileMap.drawWithFlip(g, this.bgImages[0][0], this.drawX, this.drawY, 0);
		    drawX += this.bgImages[0][0].getWidth();
		  }
		  this.tileWidth -= 11;
		  return;
		}
		// Example: cameraX 40 with 16 pixel tiles gives -8, so column 2 starts 8 pixels left of
		// the screen edge.
		this.drawX  = -this.cameraX % this.tileWidth;
		// Row firstTileY is drawn at the screen bottom, pushed down by the camera's remainder.
		// With viewHeight 320, cameraY 5 and 16 pixel tiles it starts at y 309, and each later row
		// goes up by tileHeight.
		this.drawY  = this.viewHeight + this.cameraY % this.tileHeight - this.tileHeight;
		this.shakeX = -this.shakeX;
		this.shakeY = -this.shakeY;

		if(this.shakeTicks > 0)
		{
			g.translate(shakeX, shakeY);
		}
		g.setColor(0);
    	g.fillRect(0, 0, this.viewWidth, this.viewHeight);
		int prevDrawX = this.drawX;
		int prevDrawY = this.drawY;
		
		if(this.bgImages != null)
		{
		  TileMap.drawBackgrounds(g, this.viewWidth, this.viewHeight, 0, this);
		}
		// Layers draw in file order, and each layer's sprites follow its tiles, so sprites of
		// layer i cover that layer but sit under layer i+1.
		for(int i = 0; i < this.layerCount; ++i)
		{
		  for(int col = this.firstTileX; col <= this.lastTileX; ++col)
		  {
			this.drawY = prevDrawY;
			for(int row = this.firstTileY; row <= this.lastTileY; ++row)
			{
				short tile;
				if((tile = this.layerTiles[i][col][row]) >= 0)
				{
					short tileNumber = TileMap.clearTileFlags(tile);
					short flippedHorizontally = (short)(tile & 0x1000);
					short flippedVertically   = (short)(tile & 0x2000);
					int transform = 0;
					if(flippedHorizontally > 0)
					{
						transform = 1;
					}
					if(flippedVertically > 0)
					{
						transform |= 0x02;
					}
					this.tiles[layerMap[i]][tileNumber].drawTransformed(g, this.drawX, this.drawY, 0, transform);
				}
				this.drawY -= this.tileHeight;
			}
		    this.drawX += this.tileWidth;
		  }
		  this.drawX   = prevDrawX;
		  for(int j = 0; j < this.layerSpriteCount[i]; ++j)
		  {
			MapObject sprite = this.sprites[this.layerSpriteIndex[i][j]];
			// Sprites get the negated camera X and the raw camera Y, taken from game.map rather
			// than this object.
			sprite.paint(g, -game.map.cameraX, game.map.cameraY);
			if(sprite.direction == 0 && !game.paused && !Game.frozen)
			{
			  sprite.advanceFrame();
			}
		  }
		}
		if(this.overlayImage != null)
	    {
		  // The overlay tiles horizontally and sits on the map's bottom edge. It is visible only
		  // while cameraY is less than its height.
		  this.drawX  = -this.cameraX % this.overlayImage.getWidth();
		  this.drawY  = this.viewHeight + this.cameraY - this.overlayImage.getHeight();
		  if(drawY < this.viewHeight)
		  {
		    while(drawX < this.viewWidth)
		    {
		      g.drawImage(this.overlayImage, this.drawX, this.drawY, 0);
		      this.drawX += this.overlayImage.getWidth();
		    }
		  }
	    }
		// The translate is undone before the countdown, so later drawing is not shaken.
		if(this.shakeTicks > 0)
		{
			g.translate(-shakeX, -shakeY);
			shakeTicks--;
			if(shakeTicks == this.shakeEndTick)
			{
				game.finishEvent(this.shakeEvent);
			}
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Called from render with frame 0, so frame selects the first image of each background except
	 * for animated ones. A custom background replaces all layers, and hideBackground draws
	 * nothing.
	 */
	private static void drawBackgrounds(Graphics g, int viewWidth, int viewHeight, int frame, TileMap map)
	{
		int bgX, bgY;
		int bgH;
		if(game.customBackground)
		{
	      g.setColor(-15524793);
	      g.fillRect(0, 0, viewWidth, viewHeight);
	      game.drawCustomBackground(g);
		  return;
		}
		else
		{
		  if(game.hideBackground)
		  {
		    return;
	  	  }
	    }
		for(int i = 0; i < map.bgImages.length; ++i)
		{
		  switch(map.bgType[i])
		  {
            case 0:
            	 //Background image stays the same
				 bgX  = 0;
				 bgY  = 0;
				 TileMap.drawWithFlip(g, map.bgImages[i][frame], bgX, bgY, map.bgFlip[i]);
				 break;
            case 1:
                 //repeat horizontally
				 bgX  = (-map.cameraX >> map.bgImages.length - i) % map.bgImages[i][frame].getWidth();
				 bgY  = viewHeight - (map.bgY[i] - map.cameraY);
				 bgH  = map.bgImages[i][frame].getHeight();
				 for(; bgX < viewWidth && bgY > 0; bgX += map.bgImages[i][frame].getWidth())
				 {
				   TileMap.drawWithFlip(g, map.bgImages[i][frame], bgX, bgY - bgH, map.bgFlip[i]);
				 }
				 break;
            case 2:
                 //mirror horizontally
				 bgX  = (-map.cameraX >> map.bgImages.length - i) % (2 * map.bgImages[i][frame].getWidth());
				 bgY  = viewHeight - (map.bgY[i] - map.cameraY); 
				 bgH  = map.bgImages[i][frame].getHeight();
				 while(bgX < viewWidth && bgY > 0)
				 {
				   TileMap.drawWithFlip(g, map.bgImages[i][frame], bgX, bgY - bgH, 0);
				   bgX += map.bgImages[i][frame].getWidth();
				   if(bgX < viewWidth && bgY > 0)
				   {
					 TileMap.drawWithFlip(g, map.bgImages[i][frame], bgX, bgY - bgH, 1);
					 bgX += map.bgImages[i][frame].getWidth();
				   }					
				 }
				 break;
            case 3:
                 //values from the stored position
				 bgX  = map.bgX[i] - map.cameraX;;
				 bgY  = viewHeight- (map.bgY[i] - map.cameraY);
				 int width = map.bgImages[i][frame].getWidth();
				 bgH  = map.bgImages[i][frame].getHeight();
				 if(bgX <= viewWidth && bgX + width >= 0)
				 {
				   TileMap.drawWithFlip(g, map.bgImages[i][frame], bgX, bgY - bgH, map.bgFlip[i]);
				 }
				 break;
            case 4:
                 //animated images
				 map.bgFrameTick++;
				 if(map.bgFrameTick > 4)
				 {
				   map.bgFrameIndex++;
				   map.bgFrameTick  = 0;
				 }
				 if(map.bgFrameIndex > map.bgImages[i].length - 1)
				 {
				   map.bgFrameIndex = 0;
				 }
				 bgX  = (-map.cameraX >> map.bgImages.length - i) % map.bgImages[i][frame].getWidth();
				 bgY  = viewHeight - (map.bgY[i] - map.cameraY);
				 bgH  = map.bgImages[i][frame].getHeight();
				 for(; bgX < viewWidth && bgY > 0; bgX += map.bgImages[i][map.bgFrameIndex].getWidth())
				 {
				   TileMap.drawWithFlip(g, map.bgImages[i][map.bgFrameIndex], bgX, bgY - bgH, map.bgFlip[i]);
				 }
				 break;
		    }
		}
	}
}
