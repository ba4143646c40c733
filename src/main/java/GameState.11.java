import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One screen object whose mode field picks both what draw paints and what run loads; negative
 * modes are start-up, logo, pause and story screens, and 2 to 4 are menus, text pages and the
 * world map.
 */
public class GameState implements Runnable, CommandListener {

   private static MapObject splash;
   private static MapObject[] mailIcons;
   public static boolean inGame = false;
   public boolean hasMail;
   public static boolean paused = false;
   public int lineSpacing;
   public int font2;
   public static ObjectList backupSaves2 = new ObjectList();
   public static ObjectList[] itemSaves = new ObjectList[4];
   public static ObjectList[] defSaves = new ObjectList[4];
   private Image[] bgImages = new Image[5];
   /**
    * Both centre values are taken once, when the class loads, from Main.w and Main.h.
    */
   public static int centerX = Main.w >> 1;
   public static final int CENTER_Y = Main.h >> 1;
   public static GameItem currentEntry = null;
   public static GameItem selectedEntry = null;
   public static byte spacing;
   public static MapObject tooltipFrame;
   public static MapObject worldMap;
   private static MapObject splash2;
   public static final Font FONT_DEFAULT;
   public static final Font FONT_BOLD;
   private static byte[] animData;
   public static byte barHeight;
   private static byte paintMode;
   public boolean pausedView;
   private static int recordCount;
   private static String[] recordNames;
   private static String[] recordValues;
   private static String[] recordExtras;
   private static long[] topScores1;
   private static long[] topScores2;
   private static byte[][] mapData;
   public static GameCanvas instance;
   private static byte levelType;
   public static String levelTitle;
   private static byte levelVariant;
   private static boolean levelFlag;
   public static byte stageIndex;
   public static byte worldIndex;
   public static String levelName;
   public static String levelCode;
   private static boolean firstLoad;
   public static Sprite fontSprite;
   public static boolean blinkOn;
   private static long lastFrameTime;
   private static boolean blackScreen;
   private static String errorMsg;
   private static byte recordIndex;
   public static int loadProgress;
   public static int loadTotal;
   private static byte levelCount;
   private static GameObject dataObj;
   private static GameObject textObj;
   private static boolean pendingLevels;
   private static boolean pendingRecords;
   private boolean initialized;
   public int width;
   public int height;
   public byte mode;
   public int textOffsetY;
   private boolean waitForKey;
   private boolean loaded;
   public Sprite[] menuSprites;
   public static byte menuId;
   private int scoreTop;
   private boolean showSecondScores;
   private String[] storyLines;
   private Sprite storyImage;
   private static Image logoImage;
   private static Image logoImage2;
   private static int logoTimer;
   public static int mapState;
   private short[] tooltipOffset;
   private int tooltipFrameIndex;
   private int cursorX;
   private int cursorY;
   public static int selectedNode;
   private String[] tooltipLines;
   private int textColor;
   private static char firstChar;
   private int[] blinkStates;
   private int extraIndex;
   private static final int[] bonusColors;
   private static final int[] nodeColors;
   private static final int[] markedNodeColors;
   private static final int[] nodeColors2;
   private static final int[] markedNodeColors2;
   private int visibleLines;
   private int currentLine;
   private int typedChars;
   public static Overlay overlay;
   private static DataInputStream packStream;
   private static String[] packNames;
   private static int[] packOffsets;
   private static int[] packSizes;
   private static boolean packLoaded;
   private static int wrapCount;

   /**
    * While mail is pending, the overlay replaces the whole frame and no mode is painted.
    */
   public void draw(Graphics graphics) {
      if (hasMail) {
         overlay.draw(graphics);
         return;
      }
      graphics.setFont(FONT_DEFAULT);
      switch (mode) {
         case -1:
            if (loaded) {
               if (blackScreen) {
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, width, height);
                  if (blinkOn) {
                     graphics.setColor(16777215);
                     graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", width >> 1, height - 20, 17);
                  }
                  return;
               }
               graphics.setColor(-1);
               graphics.fillRect(0, 0, width, height);
               ((Sprite) null).draw(graphics, width - ((Sprite) null).iWidth >> 1, height - ((Sprite) null).iHeight >> 1);
               return;
            }
            // not loaded yet: falls through to the logo screen
         case -4:
            {
               RenderUtil.clearScreen(graphics);
               // The logo timer drives a two-step intro: below 50 the first logo is shown, from 50
               // to 99 the second one, and at 100 both images are released and a mode -2 screen
               // takes over.
               if (logoTimer < 50) {
                  graphics.setColor(0);
                  // The backdrop colour follows the fade state; only the values 0 and 100 change
                  // it from black.
                  if (Overlay.fadeState == 0) {
                     graphics.setColor(16748544);
                  } else if (Overlay.fadeState == 100) {
                     graphics.setColor(16777215);
                  }
                  graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                  // Anchor 3 (HCENTER | VCENTER) puts the image's centre on the screen centre.
                  graphics.drawImage(logoImage, centerX, CENTER_Y, 3);
               } else {
                  if (logoTimer >= 100) {
                     // The logo images are dropped before the screen switch so they can be
                     // collected.
                     logoImage2 = null;
                     logoImage = null;
                     GameCanvas.instance.screen = new GameState((byte) -2, (byte) 0);
                     return;
                  }
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                  graphics.drawImage(logoImage2, centerX, CENTER_Y, 3);
               }
               break;
            }
         case -3:
            {
               FONT_DEFAULT.getHeight();
               graphics.setColor(0);
               graphics.fillRect(0, 0, width, height);
               if (pausedView) {
                  if (blinkOn) {
                     graphics.setColor(16777215);
                     graphics.drawString("\u6e38\u620f\u6682\u505c", width >> 1, height >> 1, 17);
                  }
                  // Anchor 40 (RIGHT | BOTTOM) pins the label to the bottom-right corner.
                  graphics.drawString("\u8fd4\u56de", width, height, 40);
                  return;
               }
               graphics.setFont(RenderUtil.smallFont);
               graphics.setColor(-8421505);
               int offsetY;
               // Screens taller than 250 px raise the text block by one line, smaller ones by
               // four.
               if (GameCanvas.SCREEN_HEIGHT > 250) {
                  offsetY = -RenderUtil.lineHeight;
               } else {
                  offsetY = -4 * RenderUtil.lineHeight;
               }
               if (storyImage != null && storyImage.iHeight != 2) {
                  graphics.drawImage(storyImage.image, centerX, CENTER_Y - 50, 3);
               }
               // earlier lines are shown whole, the current one is typed out character by character
               for (int line = currentLine - visibleLines; line <= currentLine && line < storyLines.length; line++) {
                  // Clamps the first line when fewer lines exist than fit; for example currentLine
                  // 1 and visibleLines 3 start at -2 and jump to 0.
                  if (line < 0) {
                     line = 0;
                  }
                  if (line < currentLine) {
                     // Finished lines stack above the current one; with visibleLines 3 and
                     // currentLine 5, line 3 lands in slot 1, one lineHeight below the block top.
                     int lineY = GameCanvas.SCREEN_HEIGHT - 80 + offsetY + (visibleLines + line - currentLine) * RenderUtil.lineHeight;
                     graphics.drawString(storyLines[line], GameCanvas.SCREEN_WIDTH >> 1, lineY, 17);
                  } else if (line == currentLine) {
                     // The partial line starts where the finished centred line will start, so
                     // typed text does not shift sideways; this relies on every character being
                     // charWidth wide.
                     int half = storyLines[line].length() / 2;
                     int lineX = (GameCanvas.SCREEN_WIDTH >> 1) - RenderUtil.charWidth * half;
                     int lineY = GameCanvas.SCREEN_HEIGHT - 80 + offsetY + visibleLines * RenderUtil.lineHeight;
                     // A fully typed line is centred by the font instead; both branches return, so
                     // nothing after the current line is drawn.
                     if (typedChars >= storyLines[line].length()) {
                        graphics.drawString(storyLines[line], GameCanvas.SCREEN_WIDTH >> 1, lineY, 17);
                        return;
                     }
                     // Anchor 20 (LEFT | TOP); typedChars is below the line length here because of
                     // the check above.
                     graphics.drawSubstring(storyLines[line], 0, typedChars, lineX, lineY, 20);
                     return;
                  }
               }
               break;
            }
         case -2:
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(-1);
            // This mode paints one black frame and then hands over to a mode 2 menu screen.
            instance.screen = new GameState((byte) 2, (byte) 0);
            return;
         case 0:
         case 1:
            return;
         case 2:
            // Menu painting waits until run has finished loading, because initialized is set last
            // there.
            if (!initialized) {
               return;
            }
            if (menuId == 18) {
               // high score table
               paintBackground(graphics);
               graphics.setColor(MapObject.intTable[showSecondScores ? 0 : 1]);
               int rowY = this.scoreTop;
               // Ten rows share the height below scoreTop; for example height 320 and scoreTop 120
               // give 20 px per row. The score arrays must hold at least ten entries.
               int rowHeight = (height - rowY) / 10;
               // The shift binds after the subtraction, so width 240 gives (170 >> 1) - 4 = 81.
               int rowX = (width - 70 >> 1) - 4;
               long[] scores = showSecondScores ? topScores2 : topScores1;
               int alternate = 0;
               for (int row = 0; row < 10; row++) {
                  String rank;
                  // Ranks are padded to two digits: 1 becomes "01", 10 stays "10".
                  if ((rank = "" + (row + 1)).length() < 2) {
                     rank = "0" + rank;
                  }
                  graphics.setColor(0);
                  // Row colours alternate, starting with 7552900 on the first row.
                  graphics.setColor(alternate != 0 ? -15590330 : 7552900);
                  alternate = alternate == 0 ? 1 : 0;
                  Sprite.drawNumbers(graphics, ":" + rank + ":", rowX, rowY, 0);
                  Sprite.drawNumbers(graphics, "" + scores[row], rowX + 35, rowY, 8);
                  rowY += rowHeight;
               }
            } else {
               paintBackground(graphics);
               // Sprites are clipped to a 16 px inset; the full clip is restored so renderScene
               // can use the whole screen.
               graphics.setClip(16, 16, width - 32, height - 32);
               paintSprites(graphics);
               graphics.setClip(0, 0, width, height);
            }
            renderScene(graphics);
            return;
         case 3:
            {
               graphics.setColor(0);
               graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
               graphics.setColor(16777215);
               int maxWidth = GameCanvas.SCREEN_WIDTH;
               Font font = FONT_BOLD;
               String text = null;
               wrapCount = 0;
               // wrap the text at line breaks and at the screen width
               Vector lines = new Vector();
               int start = 0;
               int length = text.length();
               while (start < length) {
                  wrapCount++;
                  if (text.charAt(start) == '\n') {
                     lines.addElement("");
                     start++;
                     continue;
                  }
                  boolean broken = false;
                  for (int count = 1; start + count < length; count++) {
                     if (text.charAt(start + count) == '\n') {
                        lines.addElement(text.substring(start, start + count));
                        start += count + 1;
                        broken = true;
                        break;
                     }
                     if (font.charsWidth(text.toCharArray(), start, count + 1) > maxWidth) {
                        lines.addElement(text.substring(start, start + count));
                        start += count;
                        broken = true;
                        break;
                     }
                  }
                  if (!broken) {
                     lines.addElement(text.substring(start));
                     break;
                  }
               }
               int size;
               String[] wrapped = new String[size = lines.size()];
               for (int i = 0; i < size; i++) {
                  wrapped[i] = (String) lines.elementAt(i);
               }
               drawTextPage(graphics, wrapped);
               return;
            }
         case 4:
            {
               if (worldMap != null && null != worldMap.animation) {
                  int[] openColors = nodeColors;
                  int[] markedColors = markedNodeColors;
                  RenderUtil.clearScreen(graphics);
                  MapObject.drawFrame(worldMap.animation, graphics, 0, 0, 0, -1, 0, false, false);
                  extraIndex = 0;
                  // Only nodeCount - 1 nodes get stars; the last node is drawn separately below
                  // with frame 9.
                  for (int node = 0; node < Entity.nodeCount - 1; node++) {
                     // The blink table is sized on the first map frame: one slot per node plus one
                     // per type 1 node, so 10 nodes with 2 of type 1 need 12. extraIndex is reset
                     // after counting and then reused as the running slot shift.
                     if (blinkStates.length == 0) {
                        // type 1 nodes carry an extra marker, so they need a second slot
                        for (int i = 0; i < Entity.nodeCount; i++) {
                           if (Entity.nodeTypes[i] == 1) {
                              extraIndex++;
                           }
                        }
                        blinkStates = new int[Entity.nodeCount + extraIndex];
                        for (int i = 0; i < Entity.nodeCount + extraIndex; i++) {
                           blinkStates[i] = 0;
                        }
                        extraIndex = 0;
                     }
                     // From node 20 on, the second palettes are used for the rest of the loop.
                     if (node >= 20) {
                        openColors = nodeColors2;
                        markedColors = markedNodeColors2;
                     }
                     // drawStar returns the star's new blink state, which is stored back into that
                     // node's slot.
                     switch (Entity.nodeTypes[node]) {
                        case 0:
                           blinkStates[node + extraIndex] = drawStar(graphics, Entity.nodePositions[node][0], Entity.nodePositions[node][1],
                                 blinkStates[node + extraIndex], openColors);
                           break;
                        case 1:
                           blinkStates[node + extraIndex] = drawStar(graphics, Entity.nodePositions[node][0], Entity.nodePositions[node][1],
                                 blinkStates[node + extraIndex], markedColors);
                           // A type 1 node takes one more slot, so every later node's slot shifts
                           // by one; its bonus star sits 3 px right and 12 px up.
                           extraIndex++;
                           blinkStates[node + extraIndex] = drawStar(graphics, Entity.nodePositions[node][0] + 3, Entity.nodePositions[node][1] - 12,
                                 blinkStates[node + extraIndex], bonusColors);
                           break;
                        case 2:
                           blinkStates[node + extraIndex] = drawStar(graphics, Entity.nodePositions[node][0], Entity.nodePositions[node][1],
                                 blinkStates[node + extraIndex], markedColors);
                           break;
                        default:
                           break;
                     }
                  }
                  MapObject.drawFrame(worldMap.animation, graphics, Entity.nodePositions[Entity.nodeCount - 1][0],
                        Entity.nodePositions[Entity.nodeCount - 1][1], 9, 0, 0, false, false);
                  // A map message replaces the tooltip, cursor and confirmation box for this
                  // frame.
                  if (Entity.showMessage) {
                     // The box is two characters wider than the message; 8 characters at charWidth
                     // 6 give 60 px.
                     int boxWidth = (Entity.message.length() + 2) * RenderUtil.charWidth;
                     RenderUtil.drawPanel(graphics, (GameCanvas.SCREEN_WIDTH - boxWidth) / 2,
                           (GameCanvas.SCREEN_HEIGHT >> 1) - GameCanvas.SCREEN_WIDTH / 6, boxWidth, GameCanvas.SCREEN_WIDTH / 4);
                     RenderUtil.drawOutlinedString(graphics, Entity.message, (GameCanvas.SCREEN_WIDTH >> 1) + 5,
                           (GameCanvas.SCREEN_HEIGHT >> 1) - RenderUtil.lineHeight, 33, 16711680, 16777215);
                     break;
                  }
                  if (mapState == 0) {
                     // tooltip of the selected node
                     if (-1 != selectedNode) {
                        int tipX = Entity.nodePositions[selectedNode][0];
                        int tipY = Entity.nodePositions[selectedNode][1] + 30;
                        // Tooltips that would fall off the right or bottom edge are pulled back;
                        // the vertical shift never goes above y = 30.
                        if (tipX - 2 * tooltipOffset[0] > GameCanvas.SCREEN_WIDTH) {
                           tipX = GameCanvas.SCREEN_WIDTH + 2 * tooltipOffset[0] - 15;
                        }
                        if (tipY - 2 * tooltipOffset[1] > GameCanvas.SCREEN_HEIGHT) {
                           int shifted;
                           tipY = (shifted = tipY + 2 * tooltipOffset[1] - 30) < 0 ? 30 : shifted;
                        }
                        int boxX = tipX - tooltipOffset[0];
                        int boxY = tipY - tooltipOffset[1];
                        if (tooltipFrame != null && tooltipOffset != null) {
                           MapObject.drawFrame(tooltipFrame.animation, graphics, boxX, boxY, tooltipFrameIndex, 0, 0, false, false);
                        }
                        int textY = boxY + RenderUtil.lineHeight + 2 + tooltipOffset[1];
                        int textX = boxX + tooltipOffset[0];
                        // A first line of "???" is drawn alone as a plain "???"; otherwise every
                        // line is drawn. tooltipLines must then have at least one entry.
                        if (tooltipLines != null && !tooltipLines[0].equals("???")) {
                           int lineX = textX;
                           for (int line = 0; line < tooltipLines.length; line++) {
                              int drawX = lineX - tooltipOffset[0];
                              graphics.setColor(16777215);
                              if (0 < tooltipLines[line].length()) {
                                 // a line starting with "(n)" is drawn in colour n
                                 if ((firstChar = tooltipLines[line].charAt(0)) == '(') {
                                    textColor = Integer.parseInt(tooltipLines[line].substring(1, 2));
                                    switch (textColor) {
                                       case 0:
                                          textColor = 16777215;
                                          break;
                                       case 1:
                                          textColor = 16758139;
                                          break;
                                       case 2:
                                          textColor = 16711680;
                                          break;
                                       case 3:
                                          textColor = 3145472;
                                          break;
                                       case 4:
                                          textColor = 10092339;
                                          break;
                                       default:
                                          textColor = 16777215;
                                          break;
                                    }
                                    graphics.setColor(textColor);
                                    graphics.drawSubstring(tooltipLines[line], 3, tooltipLines[line].length() - 3, drawX, textY, 33);
                                 } else {
                                    graphics.drawString(tooltipLines[line], drawX, textY, 33);
                                 }
                              }
                              // Empty lines still take up a row.
                              textY += RenderUtil.lineHeight;
                           }
                        } else if (tooltipLines != null && tooltipLines[0].equals("???")) {
                           graphics.setColor(16777215);
                           graphics.drawString("???", textX - tooltipOffset[0], textY - RenderUtil.lineHeight, 17);
                        }
                     }
                  }
                  // The cursor is drawn after the stars and tooltip so it stays on top.
                  worldMap.draw(graphics, cursorX, cursorY, false, false, false);
                  if (mapState == 1) {
                     MapObject.drawFrame(Engine.dialogFrame.animation, graphics, GameCanvas.SCREEN_WIDTH >> 1, GameCanvas.SCREEN_HEIGHT >> 1, 1, -1, 0, false, false);
                     graphics.setColor(-1);
                     graphics.drawString("\u662f\u5426\u8fdb\u5165", GameCanvas.SCREEN_WIDTH >> 1, (GameCanvas.SCREEN_HEIGHT >> 1) - 20, 17);
                     graphics.drawString("\u662f", GameCanvas.SCREEN_WIDTH >> 1, (GameCanvas.SCREEN_HEIGHT >> 1) + 5, 17);
                  }
                  return;
               }
               // Without a loaded map animation the map is set up now and first painted on a later
               // frame.
               initMap();
               break;
            }
         default:
            break;
      }
   }

   public void run() {
      // A mode -3 screen only raises the canvas pause flag.
      if (mode == -3) {
         GameCanvas.isPaused = true;
         return;
      }
      if (mode != 0 && mode != -1 && mode != -2) {
         if (mode == 1) {
            // The name "0_00" means return to the menu instead of loading a level.
            if (levelName.equals("0_00")) {
               GameState menu;
               (menu = new GameState((byte) 2)).pausedView = pausedView;
               instance.screen = menu;
               instance.advanceLoading();
               return;
            }
            preloadImages();
            String stage = "" + (stageIndex + 1);
            // Stages are zero-padded: worldIndex 2 and stageIndex 4 give "2_05".
            if (stageIndex + 1 < 10) {
               stage = '0' + stage;
            }
            String defaultName = worldIndex + "_" + stage;
            if (levelName.length() == 0) {
               levelName = defaultName;
            }
            Engine level;
            if (levelName.equals("fly")) {
               levelCode = levelName;
               level = new Engine();
            } else {
               int index;
               // Redirects are applied before levelCode is set, so levelCode holds the target
               // name.
               if ((index = RenderUtil.indexOfString(levelName, Engine.levelNames)) != -1 && Engine.levelRedirected[index]) {
                  levelName = Engine.redirectTargets[index];
               }
               levelCode = levelName;
               // openLevelStream consumes the header and sets levelType and levelVariant, so it
               // must run before the Engine constructor reads the rest of the stream.
               DataInputStream stream = openLevelStream(levelName);
               unload();
               level = new Engine(stream, levelType, (byte) 0, levelVariant, false, (byte) 0);
               if (RenderUtil.indexOfString(levelName, Engine.specialLevels) != -1) {
                  level.special = true;
               }
               try {
                  // The stream is closed only after the Engine constructor has consumed it.
                  stream.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }
            ((GameState) level).pausedView = pausedView;
            instance.screen = level;
            instance.advanceLoading();
            return;
         }
         if (mode == 2) {
            loadAssets(true);
            Sprite.reset();
            try {
               // The shift binds after the subtraction: a bar of 20 and a font of 14 give an
               // offset of 3.
               textOffsetY = barHeight - FONT_DEFAULT.getHeight() >> 1;
               int index;
               if ((index = RenderUtil.indexOfString("splash", Sprite.spriteNames)) != -1 && Sprite.animations[index] == null) {
                  Sprite.animations[index] = Sprite.loadAnimation(Sprite.spriteNames[index]);
               }
               if (splash == null) {
                  (splash = new MapObject()).fixedSprite = true;
                  splash.animation = Sprite.animations[index];
                  splash.playAction(1, 0, true, true);
               }
               // The icons are rebuilt when they were never built or the first slot is empty; all
               // three share the splash animation, playing action 11.
               if (mailIcons == null || mailIcons[0] == null) {
                  mailIcons = new MapObject[3];
                  for (int i = 0; i < mailIcons.length; i++) {
                     mailIcons[i] = new MapObject();
                     mailIcons[i].fixedSprite = true;
                     mailIcons[i].animation = Sprite.animations[index];
                     mailIcons[i].playAction(11, 0, true, true);
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
            menuSprites = Sprite.arraySprites[6];
            selectMenu(3);
            instance.bgm.play("t0", "midi", (byte) -1, true, (byte) 0);
            instance.advanceLoading();
            // Set last, so the menu is not painted half-loaded.
            initialized = true;
         }
         return;
      }
      // The heavy loading runs only while the sprite tables are missing; later calls go straight
      // to the screen switch.
      if (Sprite.arraySprites == null) {
         try {
            if (!packLoaded) {
               // The flag is set before reading, so a failed index read is not retried; its
               // exceptions are dropped.
               packLoaded = true;
               try {
                  showProgress();
                  // resource pack index: data start, entry count, then name, offset and size per entry
                  short dataStart = (packStream = new DataInputStream(getClass()
                        .getResourceAsStream("/resource0.pak"))).readShort();
                  short entryCount;
                  packNames = new String[entryCount = packStream.readShort()];
                  packOffsets = new int[entryCount];
                  packSizes = new int[entryCount];
                  for (int i = 0; i < entryCount; i++) {
                     packNames[i] = packStream.readUTF();
                     // Stored offsets are relative to the data start; dataStart 200 and offset 50
                     // give 250. Sizes are signed shorts, so at most 32767.
                     packOffsets[i] = packStream.readInt() + dataStart;
                     packSizes[i] = packStream.readShort();
                  }
                  showProgress();
               } catch (Exception e) {}
            }
            showProgress();
            DataInputStream stream;
            // Sections of this file are read strictly in order; even discarded reads advance the
            // stream, so reordering or removing one shifts every later field.
            GameObject.readBytes(stream = new DataInputStream(getClass().getResourceAsStream("/lut_s60.dat")));
            readShortArrays(stream);
            readByteArrays(stream);
            GameObject.readBytes(stream);
            readLongArray(stream);
            GameObject.readBytes(stream);
            GameObject.readBytes(stream);
            GameObject.readBytes(stream);
            GameObject.readBytes(stream);
            GameObject.readBytes(stream);
            GameObject.readBytes(stream);
            GameObject.readBytes(stream);
            GameObject.readBytes(stream);
            GameObject.readBytes(stream);
            GameObject.readBytes(stream);
            MapObject.intTable = readIntArray(stream);
            readIntArray(stream);
            GameObject.readBytes(stream);
            MapObject.byteBlobA = GameObject.readBytes(stream);
            // per animation set: a base entry shared by frames 0-3 (and 6-9 if bit 12 is set), then overrides by bit mask
            byte[][][] frames = new byte[33][12][];
            // 33 sets of 12 slots. With mask 0x1003 the base fills slots 0-3 and 6-9, then slots 0
            // and 1 get their own entries; slots 4, 5, 10 and 11 stay null. The base is assigned
            // first so the overrides win.
            for (int set = 0; set < 33; set++) {
               short mask = stream.readShort();
               byte[] base = GameObject.readBytes(stream);
               if ((mask & 0x1000) != 0) {
                  frames[set][8] = frames[set][6] = frames[set][9] = frames[set][7] = base;
               }
               frames[set][1] = frames[set][0] = frames[set][3] = frames[set][2] = base;
               for (int frame = 0; frame < 12; frame++) {
                  if ((mask & 1 << frame) != 0) {
                     frames[set][frame] = GameObject.readBytes(stream);
                  }
               }
            }
            MapObject.animTable = frames;
            stream.close();
            Sprite.loadSpriteTable(width);
            if (firstLoad) {
               firstLoad = false;
               fontSprite = new Sprite("a2.png");
               loadLevels();
               loadAssets(false);
               loadAssets(true);
            }
            // The progress total is 22 steps, plus 16 for pending levels and 4 for pending
            // records, so at most 42.
            loadTotal = 22;
            if (pendingLevels) {
               loadTotal += 16;
            }
            if (pendingRecords) {
               loadTotal += 4;
            }
            loadProgress = 0;
            showProgress();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      // When a key press is awaited, loaded switches mode -1 drawing to the "press any key"
      // screen; otherwise the menu opens at once.
      if (!waitForKey) {
         instance.screen = new GameState((byte) 2, (byte) 0);
      } else {
         loaded = true;
      }
      instance.advanceLoading();
   }

   /**
    * Each pending flag is cleared before its work, so each part runs at most once; every exception
    * is dropped.
    */
   private static void loadAssets(boolean levels) {
      try {
         Runtime.getRuntime().gc();
         if (levels) {
            if (!pendingLevels) {
               return;
            }
            pendingLevels = false;
            new GameObject();
            new GameObject();
            for (byte level = 0; level < levelCount; level++) {
               loadProgress++;
               stageIndex = level;
            }
         } else {
            if (!pendingRecords) {
               return;
            }
            pendingRecords = false;
            dataObj = new GameObject();
            textObj = new GameObject();
            recordIndex = 0;
            // Four progress steps, matching the 4 added to loadTotal.
            for (int i = 16; i < 20; i++) {
               loadProgress++;
               stageIndex = (byte) i;
            }
            // Both lists are filled in parallel, so recordNames and recordValues need at least
            // recordCount entries.
            for (int i = 0; i < recordCount; i++) {
               dataObj.insertChild(recordNames[i], null);
               textObj.insertChild(recordValues[i], null);
            }
            // A stale record index past the list end is reset to the first record.
            if (recordIndex > dataObj.childCount) {
               recordIndex = 0;
            }
         }
         showProgress();
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Reads a level header from "/levels/levels" + name + ".env" (name "1_03" opens
    * "/levels/levels1_03.env") and returns the stream just after it. Any read failure, including a
    * missing resource, ends the application.
    */
   private static DataInputStream openLevelStream(String name) {
      DataInputStream stream = new DataInputStream("".getClass()
            .getResourceAsStream("/levels/levels" + name + ".env"));
      try {
         if (levelFlag = stream.readByte() == 1) {
            stream.readUTF();
            stream.readUTF();
         } else {
            stream.readUTF();
            stream.readUTF();
         }
         levelTitle = stream.readUTF();
         levelType = stream.readByte();
         levelVariant = stream.readByte();
         stream.readByte();
      } catch (Exception e) {
         e.printStackTrace();
         Main.exitApp();
      }
      return stream;
   }

   /**
    * The count is a signed byte, so at most 127 values; a count of zero or below returns null,
    * which callers must allow for.
    */
   private static int[] readIntArray(DataInputStream stream) throws IOException {
      int[] values = null;
      byte count;
      if ((count = stream.readByte()) > 0) {
         values = new int[count];
         for (int i = 0; i < count; i++) {
            values[i] = stream.readInt();
         }
      }
      return values;
   }

   /**
    * Same layout as readIntArray: a signed byte count, null when it is not positive.
    */
   private static long[] readLongArray(DataInputStream stream) throws IOException {
      long[] values = null;
      byte count;
      if ((count = stream.readByte()) > 0) {
         values = new long[count];
         for (int i = 0; i < count; i++) {
            values[i] = stream.readLong();
         }
      }
      return values;
   }
}
