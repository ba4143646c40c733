/*
 * Loads and holds the game's graphic resources as static state: loadProject reads the resource
 * name lists from project.dat, loadAnimation decodes .ani files into Animation objects and fills
 * the shared image slots, and loadSpriteTable reads spr_s60.dat into per-group cache descriptors.
 * loadSprites builds each group's Sprite frames from those descriptors, and reset and restore swap
 * group sets in and out of the cache. A Sprite instance is a whole image or a rectangular cell of
 * one with optional transform bits, drawn by draw or drawTransformed. loadSpriteTable must run
 * before loadSprites, drawNumbers, reset or restore, which index the arrays it allocates.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite{
	public static byte spriteCount=0;
	public static String[] spriteNames=new String[0];
	public static String[] s_imageName=new String[0];
	private static short imageCount=0;
	public static Image[] s_image;
	public static Animation[] animations;
	public static byte mapCount=0;
	public static String[] s_mapName=new String[0];
	private static byte paletteCount=0;
	public static String[] s_paletteName=new String[0];
	public static byte scriptCount=0;
	public static String[] s_scriptName=new String[0];
	public static byte soundCount=0;
	public static String[] s_soundName=new String[0];
	/**
	 * One zeroed byte per sound entry; loadProject aliases this array as commonIndex and
	 * effectIds, so writes through any of the three names are shared.
	 */
	public static byte[] s_soundState;
	private static byte musicCount=0;
	public static String[] s_musicName=new String[0];
	public static byte[] s_musicState;
	public static byte textCount=0;
	public static String[] s_textName=new String[0];
	
	/**
	 * One flag per sprite name, sized in loadProject.
	 */
	public static boolean[] s_loaded;
	// The names the game code uses for the lists above. Enemies are the "maps" list (spawn
	// definitions mark them used), pickups and the level objects are the "palettes" list (level
	// triggers load them by the same index), the map sprites are the "texts" list, the animations
	// every level loads, effects among them, are the "sounds" list, the UI animations are the
	// "music" list, and projectiles are the "scripts" list. loadProject sets them.
	public static String[] enemyNames,levelNames,extraNames,pickupNames,projectileNames,commonNames;
	public static String[] hudNames,menuNames,defaultNames;
	public static byte enemyCount,levelCount,extraCount,commonCount;
	public static byte[] commonIndex,effectIds,loadedIds;
	public static boolean showEffects=true;
	/**
	 * Reads project.dat in a fixed order: a byte count and that many UTF names for sprites, a
	 * short count for images, then byte-counted lists for maps, palettes, scripts, sounds, music,
	 * texts and ResourceList names. Counts are signed bytes, so a list of more than 127 entries
	 * reads as negative and the array allocation throws.
	 */
	public static void loadProject(){
		try{
			DataInputStream s;
			spriteNames=new String[spriteCount=(s=new DataInputStream("".getClass().getResourceAsStream("/project.dat"))).readByte()];
	        s_loaded=new boolean[spriteCount];
	        animations=new Animation[spriteCount];
	        for(int i=0;i<spriteCount;i++)spriteNames[i]=s.readUTF();
	        s_imageName=new String[imageCount=s.readShort()];
	        s_image=new Image[imageCount];
	        for(int i=0;i<imageCount;i++)s_imageName[i]=s.readUTF();
	        s_mapName=new String[mapCount=s.readByte()];
	        for(int i=0;i<mapCount;i++)s_mapName[i]=s.readUTF();
	        s_paletteName=new String[paletteCount=s.readByte()];
	        for(int i=0;i<paletteCount;i++)s_paletteName[i]=s.readUTF();
	        s_scriptName=new String[scriptCount=s.readByte()];
	        for(int i=0;i<scriptCount;i++)s_scriptName[i]=s.readUTF();
	        s_soundName=new String[soundCount=s.readByte()];
	        s_soundState=new byte[soundCount];
	        for(int i=0;i<soundCount;i++)s_soundName[i]=s.readUTF();
	        s_musicName=new String[musicCount=s.readByte()];
	        s_musicState=new byte[musicCount];
	        for(int i=0;i<musicCount;i++)s_musicName[i]=s.readUTF();
	        s_textName=new String[textCount=s.readByte()];
	        for(int i=0;i<textCount;i++)s_textName[i]=s.readUTF();
	        // This local shadows the static extraCount, so the ResourceList count stays local and
	        // Sprite.extraCount is set from textCount further down.
	        byte extraCount;
	        ResourceList.names=new String[extraCount=s.readByte()];
	        for(int i=0;i<extraCount;i++)ResourceList.names[i]=s.readUTF();
	        s.close();
	        enemyNames=s_mapName;enemyCount=mapCount;
	        pickupNames=levelNames=s_paletteName;levelCount=paletteCount;
	        extraNames=s_textName;Sprite.extraCount=textCount;
	        projectileNames=s_scriptName;
	        commonNames=s_soundName;commonCount=soundCount;commonIndex=effectIds=s_soundState;
	        hudNames=menuNames=defaultNames=s_musicName;loadedIds=s_musicState;
	        return;
		}catch(Throwable ex){
			// Any failure, checked or not, reaches the caller unwrapped even though the method
			// declares no exceptions.
			throw Sprite.<RuntimeException>rethrow(ex);
		}
	}
	/**
	 * Reads /sprite/<name>.ani in order: image names, palette, part table, frame box types, frame
	 * part lists, then action frame lists; any exception prints its trace and yields null.
	 */
	public static Animation loadAnimation(String name) {
		try{
			Animation a=new Animation();
			DataInputStream s=new DataInputStream("".getClass().getResourceAsStream("/sprite/"+name+".ani"));
			int i;
			byte nameCount=s.readByte();
			a.imageIds=new byte[nameCount];
			for(int i0=0;i0<nameCount;i0++){
				String imageName=s.readUTF();
				// Image names resolve to s_imageName indices, stored as bytes; an image is loaded
				// only when its slot is empty, so animations naming the same image share one copy.
				int imageId=RenderUtil.indexOfString(imageName,s_imageName);
				a.imageIds[i0]=(byte)imageId;
				if(s_image[imageId]==null){
					if(imageName.equals("npc_1"))System.out.println("scrImg==="+imageId);
					s_image[imageId]=RenderUtil.loadImage("/sprite/"+imageName);
				}
			}
			// Part count; each part takes five shorts in partTable, the first being its code word.
			int s1=s.readUnsignedShort();
			byte colorCount=s.readByte();
			// palette stays null when the count is zero or negative.
			if(colorCount>0)a.palette=new int[colorCount];
			for(int i0=0;i0<colorCount;i0++){
				a.palette[i0]=s.readInt();
			}
			a.partTable=new short[s1*5];
			for(i=0;i<s1;i++){
				a.partTable[i*5]=s.readShort();
				// Codes with bit 7 set become negative, e.g. 0xFE gives 0x7E - 128 = -2, which
				// reads only slots 3 and 4 and leaves slots 1 and 2 zero; every other code, -7
				// included, reads all four.
				int code=a.partTable[i*5]&0x7f;
				boolean highBit=(a.partTable[i*5]&0x80)!=0;
				if(highBit)code-=0x80;
				switch(code){
				case -7:
					a.partTable[i*5+1]=s.readShort();
					a.partTable[i*5+2]=s.readShort();
					a.partTable[i*5+3]=s.readShort();
					a.partTable[i*5+4]=s.readShort();
					break;
				case -2:
					a.partTable[i*5+3]=s.readShort();
					a.partTable[i*5+4]=s.readShort();
					break;
				default:
					a.partTable[i*5+1]=s.readShort();
					a.partTable[i*5+2]=s.readShort();
					a.partTable[i*5+3]=s.readShort();
					a.partTable[i*5+4]=s.readShort();
				}
			}
			// Frame count; each frame starts with a box-type byte.
			int s2=s.readUnsignedShort();
			a.frameParts=new short[s2][];
			a.attackBoxes=new short[s2][];
			a.bodyBoxes=new short[s2][];
			a.mirroredAttackBoxes=new short[s2][];
			a.mirroredBodyBoxes=new short[s2][];
			for(i=0;i<s2;i++){
				// Type 1 reads a body box, type 2 a body box then an attack box, type 3 only
				// allocates a zero body box, and any other type leaves the frame's boxes null. A
				// mirror negates and swaps the horizontal edges: body box {-4,-10,6,0} mirrors to
				// {-6,-10,4,0}.
				switch(s.readByte()){
				case 1:
					a.bodyBoxes[i]=new short[4];
					a.mirroredBodyBoxes[i]=new short[4];
					for(int i0=0;i0<4;i0++){
						a.bodyBoxes[i][i0]=s.readShort();
					}
					a.mirroredBodyBoxes[i][0]=(short)(-a.bodyBoxes[i][2]);
					a.mirroredBodyBoxes[i][2]=(short)(-a.bodyBoxes[i][0]);
					a.mirroredBodyBoxes[i][1]=a.bodyBoxes[i][1];
					a.mirroredBodyBoxes[i][3]=a.bodyBoxes[i][3];
					break;
				case 2:
					a.attackBoxes[i]=new short[4];
					a.mirroredAttackBoxes[i]=new short[4];
					a.bodyBoxes[i]=new short[4];
					a.mirroredBodyBoxes[i]=new short[4];
					for(int i0=0;i0<4;i0++){
						a.bodyBoxes[i][i0]=s.readShort();
					}
					for(int i0=0;i0<4;i0++){
						a.attackBoxes[i][i0]=s.readShort();
					}
					a.mirroredAttackBoxes[i][0]=(short)(-a.attackBoxes[i][2]);
					a.mirroredAttackBoxes[i][2]=(short)(-a.attackBoxes[i][0]);
					a.mirroredAttackBoxes[i][1]=a.attackBoxes[i][1];
					a.mirroredAttackBoxes[i][3]=a.attackBoxes[i][3];
					a.mirroredBodyBoxes[i][0]=(short)(-a.bodyBoxes[i][2]);
					a.mirroredBodyBoxes[i][2]=(short)(-a.bodyBoxes[i][0]);
					a.mirroredBodyBoxes[i][1]=a.bodyBoxes[i][1];
					a.mirroredBodyBoxes[i][3]=a.bodyBoxes[i][3];
					break;
				case 3:
					a.bodyBoxes[i]=new short[4];
					a.mirroredBodyBoxes[i]=new short[4];
					// When the last frame is type 3, the mirrors of every frame are recomputed
					// from their body boxes.
					if(i==s2-1){
						for(int i0=0;i0<a.bodyBoxes.length;i0++){
							a.mirroredBodyBoxes[i0][0]=(byte)(-a.bodyBoxes[i0][2]);
							a.mirroredBodyBoxes[i0][2]=(byte)(-a.bodyBoxes[i0][0]);
							a.mirroredBodyBoxes[i0][1]=a.bodyBoxes[i0][1];
							a.mirroredBodyBoxes[i0][3]=a.bodyBoxes[i0][3];
						}
					}
					break;
				}
			}
			// Four shorts per part, so a partCount of 3 reads 12 shorts.
			for(i=0;i<s2;i++){
				short partCount=s.readShort();
				a.frameParts[i]=new short[partCount<<2];
				for(int i0=0;i0<partCount<<2;i0++){
					a.frameParts[i][i0]=s.readShort();
				}
			}
			// Action count; each action's frame list is read like a frame's part list, four shorts
			// per entry.
			int s3=s.readUnsignedShort();
			a.actionLengths=new short[s3];
			a.actionFrames=new short[s3][];
			for(i=0;i<s3;i++){
				short frameCount=s.readShort();
				a.actionLengths[i]=frameCount;
				// actionLengths holds the frame count of each action rather than a duration.
				a.actionFrames[i]=new short[frameCount<<2];
				for(int i0=0;i0<frameCount<<2;i0++){
					a.actionFrames[i][i0]=s.readShort();
				}
			}
			try{
				s.close();
				// Closing and collecting are best-effort; a failure here does not discard the
				// decoded animation.
				System.gc();
			}catch(Exception _ex){}
			return a;
		}catch(Exception _ex){
			_ex.printStackTrace();
			return null;
		}
	}
	
    /**
     * For a cell, offsetX and offsetY locate it inside image and width and height give its size;
     * otherwise they describe the whole image.
     */
    public Image image;
    private Image sharedImage;
    public int width;
    public int height;
    private int offsetX;
    /**
     * srcX, srcY, sharedImage and sharedClipped hold the second frame's cell and image for sprites
     * built by the combining constructor.
     */
    private int srcX;
    private int offsetY;
    private int srcY;
    private boolean clipped=false;
    private boolean sharedClipped=false;
    /**
     * Indexed by the transform bits, including the OR of a sprite's own bits and drawTransformed's
     * t; only indices 1, 2, 3, 8 and 16 give nonzero drawRegion transforms.
     */
    public static final int transformTable[]={0,2,1,3,0,0,0,0,6,0,0,0,0,0,0,0,5};
    private byte transform=0;
	public static Sprite[][] cache=null;
	private static String[] cacheNames=null;
	private static byte[][][] cacheData=null;
	private static short[] cacheInfo=null;
	/**
	 * Cache group indices loaded or released together by reset and restore; emptyGroup and
	 * extraGroups hold none, so their calls touch no group.
	 */
	private static byte[] baseGroups=new byte[]{1,5,6,0};
	private static byte[] emptyGroup=new byte[]{};
	private static byte[] levelGroups=new byte[]{7,10,12,11,13,14,15};
	private static byte[] extraGroups=new byte[]{};
	private static boolean restored;

	public Sprite(){
	}

	/**
	 * Loads from the resource root; on failure the error is printed and image stays null with
	 * width and height 0.
	 */
	public Sprite(String name){
        try{
        	image=Image.createImage("/"+name);
            width=(short)image.getWidth();
            height=(short)image.getHeight();
            System.gc();

        }catch(Exception _ex){
        	_ex.printStackTrace();
        	System.out.println("error:createImage---"+name);
        }
    }

    /**
     * Shares the source sprite's image; x and y are taken within that image, not added to the
     * source's own offsets.
     */
    public Sprite(Sprite sprite,int x,int y,int w,int h){
        image=sprite.image;
        width=(short)w;
        height=(short)h;
        offsetX=(short)x;
        offsetY=(short)y;
        clipped=true;
    }

    /**
     * Anchor 20 is TOP|LEFT.
     */
    public final void draw(Graphics g,int x,int y){
        if(clipped){
			int clipX=g.getClipX();
			int clipY=g.getClipY();
			int clipW=g.getClipWidth();
			int clipH=g.getClipHeight();
			// The clip is narrowed to the cell, cut at the current clip's right and bottom, so
			// drawing the whole image shifted by the cell offset shows only the cell; a
			// transformed cell is copied with drawRegion instead, and the old clip is restored
			// afterwards.
			g.clipRect(x,y, Math.min(x+width,(clipX+clipW))-x,
					Math.min(y+height,(clipY+clipH))-y);
            if(transform==0){
				g.drawImage(image, x-offsetX, y-offsetY, 20);				
			}else{
				g.drawRegion(image,offsetX,offsetY,width,height,transformTable[transform],x,y,20);
			}
            g.setClip(clipX, clipY, clipW, clipH);
            
            return;
        }
        if(transform==0){
			g.drawImage(image, x, y, 20);
		}else{
			g.drawRegion(image,0,0,width,height,transformTable[transform],x,y,20);
		}
    }
	/**
	 * The extra bits t are ORed with the sprite's own, e.g. own 1 with t 2 selects index 3; anchor
	 * 0 is treated by the graphics API as TOP|LEFT.
	 */
	public final void drawTransformed(Graphics g, int x, int y, int z, int t){
		if(clipped){
			g.drawRegion(image,offsetX,offsetY,width,height,transformTable[transform | t],x,y,0);
			return;
		}else{
			if(t==0&&transform==0){
				g.drawImage(image, x, y, 0);				
			}else{
				g.drawRegion(image,0,0,width,height,transformTable[transform | t],x,y,0);
			}
		}
    }

    /**
     * Copies every field and ORs in transform bits t; loadSprites builds transformed frames this
     * way.
     */
    private Sprite(Sprite sprite,int t){
        image=sprite.image;
        width=sprite.width;
        height=sprite.height;
        offsetX=sprite.offsetX;
        offsetY=sprite.offsetY;
        clipped=sprite.clipped;
        sharedImage=sprite.sharedImage;
        srcX=sprite.srcX;
        srcY=sprite.srcY;
        sharedClipped=sprite.sharedClipped;
        transform=(byte)(sprite.transform | t);
    }

    /**
     * Takes shape, image, cell and transform from frame t, and frame i's image, offsets and
     * clipping into the shared fields.
     */
    private Sprite(Sprite[] s,byte i,byte t){
        transform=s[t].transform;
        width=s[t].width;
        height=s[t].height;
        image=s[t].image;
        offsetX=s[t].offsetX;
        offsetY=s[t].offsetY;
        clipped=s[t].clipped;
        sharedImage=s[i].image;
        srcX=s[i].offsetX;
        srcY=s[i].offsetY;
        sharedClipped=s[i].clipped;
    }
	/**
	 * Runs once: while cache is non-null a call returns at once, whatever i is. After one skipped
	 * byte the file lists 16 groups, each with a file name, tile width, tile height and an entry
	 * count, kept as three shorts per group in cacheInfo.
	 */
	public static final void loadSpriteTable(int i) throws IOException{
		if(cache==null){
			cache=new Sprite[16][];
			cacheNames=new String[16];
			cacheData=new byte[16][][];
			cacheInfo=new short[48];			
			DataInputStream dis=new DataInputStream("".getClass().getResourceAsStream("/spr_s60.dat"));
			GameState.showProgress();
			dis.readByte();			
			for(int i2=0;i2<16;i2++){
				cacheNames[i2]=dis.readUTF();
				cacheInfo[i2*3]=dis.readShort();
				cacheInfo[i2*3+1]=dis.readShort();
				byte b=(byte)(cacheInfo[i2*3+2]=dis.readByte());
				if(b>0){
					cacheData[i2]=new byte[b][];					
					for(int i3=0;i3<b;i3++){
						// Kind 4 adds a third byte and becomes a combining entry in loadSprites;
						// two-byte entries are transforms, or for kinds 32 and 64 in the first
						// slot a frame count.
						byte kind=dis.readByte();
						byte arg=dis.readByte();
						if(kind==4){
							cacheData[i2][i3]=new byte[3];
							cacheData[i2][i3][2]=dis.readByte();
						}else{
							cacheData[i2][i3]=new byte[2];
						}
						cacheData[i2][i3][0]=kind;
						cacheData[i2][i3][1]=arg;
					}
				}
			}
			dis.close();
		}
	}
	/**
	 * Draws only digits and ':' from cache group 0: digit c uses frame c-48 and ':' frame 10,
	 * stepping back 1 px so it advances 4. E.g. "7" with digits 3 becomes "007", drawn at x, x+5
	 * and x+10.
	 */
	public static void drawNumbers(Graphics g,String s,int x,int y,int digits){
		int j1;
		// Left-pads with zeros to the given number of digits; each glyph advances 5 px.
		for(j1=s.length();j1<digits;j1++)s="0"+s;
		int len=j1;
		j1=0;
		for(int k1=0;k1<len;k1++){
			char c=s.charAt(j1);
			if(c==':'){
				cache[0][10].draw(g,x,y);
				x--;
			}else{
				cache[0][c-48].draw(g, x, y);
			}
			x+=5;
			j1++;
		}
	}
	/**
	 * Digit c uses part baseImg+c-48, '/' part baseImg+10, '%' part baseImg+11 and '.' a fixed
	 * part drawn 1 px right and 5 down; part numbers are multiplied by 5 because partTable has
	 * five shorts per part. An empty string is drawn as "0", and a spacing of 5 is widened to 7.
	 */
	public static void drawText(Graphics g,Animation animation,int baseImg,String s,int x,int y,int reserved,int spacing){
		int i1;
		for(i1=s.length();i1<=0;i1++)s="0"+s;
		if(spacing==5)spacing=7;
		int len=i1;
		i1=0;
		for(int j1=0;j1<len;j1++){
			char c=s.charAt(i1);
			if(c=='/'){
				MapObject.drawPart(g,animation,(baseImg+10)*5,0,x,y,false,false);
			}else if(c=='%'){
				MapObject.drawPart(g,animation,(baseImg+11)*5,0,x,y,false,false);
			}else if(c=='.'){
				MapObject.drawPart(g,animation,1080,0,x+1,y+5,false,false);
			}else{
				MapObject.drawPart(g,animation,(baseImg+c-48)*5,0,x,y,false,false);
			}
			x+=spacing;
			i1++;
		}
	}	
	/**
	 * Nulled groups are rebuilt by a later loadSprites, which loads only groups that are null.
	 */
	private static void releaseSprites(byte[] groups){
		for(int i=0;i<groups.length;i++){
			cache[groups[i]]=null;
		}
		System.gc();
	}
	/**
	 * Each group loaded adds one to GameState.loadProgress; groups already cached are skipped.
	 */
	private static void loadSprites(byte[] groups){
		for(int i=0;i<groups.length;i++){

			byte group=groups[i];
			if(cache[group]==null){
				GameState.loadProgress++;
				Sprite[] frames=null;
				int j=0;
				
				// Files are named name_0.png, name_1.png and so on, with the first entry's
				// argument as the count, halved for kind 64; e.g. kind 64 with argument 8 and 3
				// entries loads 4 files into an array of 6.
				if(cacheInfo[group*3+2]>0&&(cacheData[group][0][0]==32||cacheData[group][0][0]==64)){					
					// frames of these groups are stored as separate numbered images
					int frameCount=cacheData[group][0][1];
					if(cacheData[group][0][0]==64){
						frameCount/=2;
					}
					j=frameCount;
					frames=new Sprite[frameCount+(cacheInfo[group*3+2]-1)];
					for(int j2=0;j2<frameCount;j2++){
						frames[j2]=new Sprite(cacheNames[group]+"_"+j2+".png");
					}
				}else{
					// a single image cut into a grid of equally sized tiles
					Sprite sprite=new Sprite(cacheNames[group]);
					int tileWidth=cacheInfo[group*3];
					int tileHeight=cacheInfo[group*3+1];
					// Tile sizes are read back as unsigned bytes, so -56 becomes 200.
					if(tileWidth<0)tileWidth+=256;
					if(tileHeight<0)tileHeight+=256;
					int columns=1;
					// A zero tile size, or one not smaller than the image, gives one tile on that
					// axis; e.g. a 64x32 image with 16x16 tiles gives 4 columns and 2 rows, frames
					// 0 to 7 numbered row by row.
					if(tileWidth<sprite.width&&tileWidth!=0){
						columns=sprite.width/tileWidth; 
					}
					int rows=1;
					if(tileHeight<sprite.height&&tileHeight!=0){
						rows=sprite.height/tileHeight;
					}
					j=columns*rows;
					frames=new Sprite[j+cacheInfo[group*3+2]];
					// A single tile keeps the loaded sprite itself, uncropped.
					if(j==1){
						frames[0]=sprite;
					}else{
						for(int j2=0;j2<rows;j2++){
							for(int j3=0;j3<columns;j3++){
								frames[j2*columns+j3]=new Sprite(sprite,tileWidth*j3,tileHeight*j2,tileWidth,tileHeight);
							}
						}
					}
				}				
				// derived sprites (transformed copies or combinations) follow the base frames
				int ofs=0;
				for(int j2=0;j2<cacheInfo[group*3+2];j2++){
					// Kinds 32 and 64 use their first entry only for the frame count, so later
					// entries shift back one slot.
					if(cacheData[group][0][0]==32||cacheData[group][0][0]==64)ofs=-1;
					
					if(cacheData[group][j2].length==2){			
						// In a kind-32 group no two-byte entry becomes a transformed copy; in a
						// kind-64 group only entry 0 is skipped.
						if(cacheData[group][0][0]!=32&&(cacheData[group][0][0]!=64||j2!=0)){
							
							try{						
								// The new frame copies frame arg with the kind as transform bits;
								// with 8 tiles entry 0 lands in slot 8, and in a kind-64 group of
								// 4 files entry 1 lands in slot 4.
								frames[j + j2 + ofs] = new Sprite(frames[cacheData[group][j2][1]],cacheData[group][j2][0]);
							}catch(Exception ex){
								ex.printStackTrace();								
							}
						}
					}else{
						// Three-byte entries combine frame arg with the frame named by the third
						// byte.
						frames[j+j2+ofs]=new Sprite(frames,cacheData[group][j2][1],cacheData[group][j2][2]);
					}
				}
				cache[group]=frames;
			}
		}
	}

	/**
	 * Groups in baseGroups are loaded only if absent, while levelGroups and extraGroups are
	 * dropped.
	 */
	public static void reset(){
		// Base groups stay cached across calls; only absent ones are loaded.
		loadSprites(baseGroups);
		releaseSprites(levelGroups);
		releaseSprites(extraGroups);
		// current is left as it is here; restore clears it.
		lastSprite=null;activeSprites=null;
		loadSprites(emptyGroup);
		// Makes the next restore load the level groups again.
		restored=false;
	}
	/**
	 * Loads the level groups once per reset; later calls only clear current, lastSprite and
	 * activeSprites.
	 */
	public static void restore(){
		if(!restored){
			releaseSprites(emptyGroup);
			loadSprites(levelGroups);
			restored=true;
			// extraGroups is loaded only outside mode 0.
			if(!(Game.loadType==0)){
				loadSprites(extraGroups);
			}
			restored=true;
		}
		current=null;lastSprite=null;activeSprites=null;
	}
	/**
	 * Replaces the eight placeholders %F, %M, %J, %B, %L, %D, %Q and %W in text 134, each with one
	 * of texts 233 to 240.
	 */
	public static final void initResultText(){
		resultText=GameObject.replace(GameObject.replace(GameObject.replace(GameObject.replace(GameObject.replace(GameObject.replace(GameObject.replace(GameObject.replace(GameObject.getText(134),"%F",GameObject.getText(233)),"%M",GameObject.getText(234)),"%J",GameObject.getText(235)),"%B",GameObject.getText(238)),"%L",GameObject.getText(239)),"%D",GameObject.getText(240)),"%Q",GameObject.getText(236)),"%W",GameObject.getText(237));
	}
	// rethrows the original exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{
		// The cast to T is erased, so the Throwable is thrown unchanged; the RuntimeException
		// return type only lets callers write throw.
		throw (T)thrown;
	}
	/**
	 * restore clears current, lastSprite and activeSprites; reset clears only the last two.
	 */
	public static Sprite current;
	private static Sprite lastSprite;
	public static Sprite[] activeSprites;
	public static boolean enabled;
	public static String resultText;
}
