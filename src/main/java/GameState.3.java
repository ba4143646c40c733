import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Screen controller whose behaviour is picked by gameState: -4 logo, -3 story scroll, -2 and -1
 * loading, 1 and 2 worker-thread screens, 3 exit prompt, 4 map selection.
 */
public class GameState implements Runnable, CommandListener {
  private static MapObject[] mapObjects;
  public static boolean enabled = false;
  private static SmsPurchase secondFont;
  public boolean dirty;
  public static boolean started = false;
  public int counter;
  public int[] params;
  public static Sprite arrowPrompt = new Sprite();
  public static Sprite iapNumber = new Sprite();
  private static boolean pending;
  private Image[] images = new Image[5];
  public static int centerX = Main.width >> 1;
  public static Entity currentEntity = null;
  public static byte stage;
  public static MapObject backdrop;
  public static MapObject mapLayer;
  private static byte backupLevel = 50;
  private static boolean compactMode = false;
  public static final Font smallFont;
  public static byte subState;
  private static MapObject overlay;
  private static Panel sp_title;
  private static Panel sp_text2;
  private boolean hasFocus;
  private int markX;
  private int markY;
  private int markZ;
  public static byte levelIndex;
  public boolean fromMenu;
  private static String message;
  private static byte[][] tables;
  public static GameCanvas screenManager;
  public static String title;
  private static byte loadStep;
  public static byte currentIndex;
  public static byte speedLevel;
  public static String levelCode;
  private static Panel loadingPanel;
  public static Panel storyPanel;
  public static boolean blink;
  private static long blinkTime;
  private static boolean loadingDelayDone;
  private static long loadingStartTime;
  public static int tickCount;
  private static byte lineSpacing;
  public int app_width;
  public int app_height;
  public byte gameState;
  private short[] starPositions;
  private byte[] bitWidth;
  private byte[] particleStep;
  private byte[] particleDrift;
  private boolean loadFailed;
  private boolean finishLoading;
  private int particleSpread;
  private int particleBase;
  public byte contentTop;
  public static byte stateCode;
  private int maxCredits;
  public byte menuMode;
  private int fadeAlpha;
  private int textFade;
  private long charTimer;
  private String mapText;
  private String statusText2;
  private byte[] lines2;
  private String[] lines;
  private int lineIndex;
  private boolean typing;
  private long currentTime;
  private String[] storyLines;
  private boolean layoutDone;
  private int scrollPos;
  private byte scrollSpeed;
  private boolean scrolling;
  private long lastScrollTime;
  private Panel activePanel;
  public static int mapOffsetX;
  public static int mapOffsetY;
  private static int levelRow;
  private static int levelCol;
  public static int targetW;
  public static int targetH;
  public static boolean canExit;
  private static Image spLogoImage;
  private static Image cpLogoImage;
  private static int specialColorTransValue;
  public static int dialogMode;
  public static boolean tapPending;
  public static boolean doubleTapPending;
  private short[] offsets;
  private int popupWidth;
  private int cursorX;
  private int cursorY;
  private int cursorStep;
  public static int selectedLevel;
  private boolean levelHit;
  private String[] hints;
  private int colorIndex;
  private int[] levelUnlocks;
  private int extraCount;
  private static int blinkCounter;
  private double pauseStart;
  private double pauseLimit;
  private int missCount;
  private int currentLine;
  private int charIndex;
  private int clickIndex;
  private int pendingY;
  private int pendingZ;
  public static String currentLevelName;
  private int menuIndex2;
  public static SmsPurchase activeFont;
  private int[] slots;


  public GameState(byte gameState, byte level) {
    String[][] characterStats = {{"雪莉", "普通", "普通"}, {"罗尼", "高", "慢"},
            {"卢卡尔", "低", "快"}, {"米勒", "高", "普通"},
            {"克鲁泽", "普通", "慢"}, {"无", "无", "无"}};
    this.hasFocus = false;
    this.markX = 0;
    this.markY = 0;
    this.markZ = 0;
    this.gameState = -1;
    this.particleSpread = 5;
    this.particleBase = 1;
    this.contentTop = 20;
    this.maxCredits = 50;
    this.menuMode = 0;
    this.statusText2 = "";
    this.layoutDone = true;
    this.scrollSpeed = 1;
    this.scrolling = true;
    this.popupWidth = 182;
    this.cursorX = 110;
    this.cursorY = 110;
    this.cursorStep = 5;
    this.levelHit = false;
    this.hints = null;
    this.colorIndex = 0;
    this.levelUnlocks = new int[0];
    this.extraCount = 0;
    this.pauseStart = 0.0;
    this.pauseLimit = 1500.0;
    this.missCount = 0;
    this.currentLine = 0;
    this.charIndex = 0;
    this.clickIndex = 0;
    this.pendingY = 0;
    this.pendingZ = 0;
    this.menuIndex2 = 0;
    this.slots = new int[5];

    centerX = (Main.width >> 1) - GameCanvas.centerOffset;
    GameObject.getText(53);
    this.app_width = GameCanvas.screenWidth;
    this.app_height = GameCanvas.screenHeight;
    if (compactMode) {
      lineSpacing = 12;
    }

    this.gameState = gameState;
    GameCanvas.setLastKey(this.gameState);

    // Logo, story and gameState 2 screens do not show the loading screen, and neither does a load
    // already in progress.
    if (this.gameState != -3 && this.gameState != -4 && this.gameState != 2 && !screenManager.loading) {
      screenManager.loadLoadingScreen();
    }
    switch (gameState) {
      case -4:
        try {
          spLogoImage = Image.createImage("/spLogo.png");
          cpLogoImage = Image.createImage("/cpLogo.png");
        } catch (IOException e) {
          e.printStackTrace();
        }

        GameCanvas.activeButtons = TouchRegion.confirmButtons;

        prepareLogoScreen();
        screenManager.advanceLoading();
        return;
      case -2:
      case -1:
        this.loadFailed = true;
        (new Thread(this)).start();
        return;
      case 0:
        return;
      case 1:
      case 2:
        // Collects garbage twice around a half-second pause before the worker thread starts.
        Runtime.getRuntime().gc();
        System.gc();
        try {
          Thread.sleep(500L);
        } catch (Exception e) {
        }
        Runtime.getRuntime().gc();
        System.gc();
        (new Thread(this)).start();
        break;
      case 4:
        TileMap.loadMapTable();
        initMapScreen();
        return;
      default:
        break;
    }
  }


  public final void allocateParticles(int count) {
    // Two shorts per particle: x at i << 1 and y at (i << 1) + 1.
    this.starPositions = new short[count << 1];
    this.bitWidth = new byte[count];
    this.particleStep = new byte[count];
    this.particleDrift = new byte[count];
  }


  public void updateFrame() {
    long now = System.currentTimeMillis();

    updateBlink();

    if (this.dirty) {
      activeFont.update();
      return;
    }
    if (this.gameState == 4) {
      int keys;
      boolean keyLeft = ((keys = GameCanvas.keyState) & 8) != 0;
      boolean keyRight = (keys & 0x10) != 0;
      boolean keyUp = (keys & 2) != 0;
      boolean keyDown = (keys & 4) != 0;

      if (selectedLevel == -1) {
        tapPending = false;
        dialogMode = 0;
      }

      // a pending map message is dismissed by any key
      if (TileMap.bypassReady) {
        // Clearing keyState stops the dismissing press from also moving the cursor. The map does
        // nothing else while the message is shown.
        if (keys != 0) {
          TileMap.bypassReady = false;
          GameCanvas.keyState = 0;
          dialogMode = 0;
        }
        return;
      }

      // Clamping after each direction keeps the cursor within 0 to screen size minus 10.
      this.cursorX += keyLeft ? -this.cursorStep : 0;
      this.cursorX = this.cursorX <= 0 ? 0 : this.cursorX;
      this.cursorX += keyRight ? this.cursorStep : 0;
      this.cursorX = this.cursorX >= GameCanvas.screenWidth - 10 ? GameCanvas.screenWidth - 10 : this.cursorX;
      this.cursorY += keyUp ? -this.cursorStep : 0;
      this.cursorY = this.cursorY <= 0 ? 0 : this.cursorY;
      this.cursorY += keyDown ? this.cursorStep : 0;
      this.cursorY = this.cursorY >= GameCanvas.screenHeight - 10 ? GameCanvas.screenHeight - 10 : this.cursorY;

      if (selectedLevel != -1 && dialogMode == 0) {
        // A tap counts only inside a 30x30 box around the cursor, shifted by leftMargin.
        if (tapPending && GameCanvas.isInside(GameCanvas.pointerX, GameCanvas.pointerY, this.cursorX - 10 - GameCanvas.leftMargin, this.cursorY - 10, 30, 30)) {
          dialogMode = 1;
        }
        tapPending = false;
      }

      // Without an open dialog the pointer drives the cursor, 20 pixels above the touch,
      // overriding key movement.
      if (dialogMode == 0) {
        this.cursorX = GameCanvas.pointerX;
        this.cursorY = GameCanvas.pointerY - 20;
      } else if (doubleTapPending) {
        // A second tap inside the central 60x50 box confirms (mode 2), and anywhere else cancels.
        if (GameCanvas.isInside(GameCanvas.pointerX, GameCanvas.pointerY, (GameCanvas.screenWidth >> 1) - 30 - GameCanvas.leftMargin, (GameCanvas.screenHeight >> 1) - 25, 60, 50)) {
          dialogMode = 2;
        } else {
          dialogMode = 0;
        }
        doubleTapPending = false;
      }

      this.popupWidth = 182;
      if (dialogMode == 0) {
        // selectedLevel becomes -1 only when the last map misses. With mapCount 0 it keeps its old
        // value.
        for (int i = 0; i < TileMap.mapCount; i++) {
          // A 2x2 probe at cursor +7 against a 30x30 icon raised by 13 pixels.
          this.levelHit = StringUtil.rectsOverlap(this.cursorX + 7, this.cursorY + 7, 2, 2, TileMap.mapOffsets[i][0], TileMap.mapOffsets[i][1] - 13, 30, 30);

          if (this.levelHit) {
            selectedLevel = i;

            if (selectedLevel == TileMap.mapCount - 1) {
              this.popupWidth = 183;
            }

            this.hints = StringUtil.splitString(TileMap.mapSubtitles[i], "|");
            // Locked maps whose subtitle has more than three parts show "???".
            if (TileMap.mapLevels[i] == 0 && this.hints != null && this.hints.length > 3) {
              this.hints = new String[]{"???"};
              this.popupWidth = 183;
            }
            break;
          }

          if (i == TileMap.mapCount - 1) {
            selectedLevel = -1;
          }
        }
      }

      if (selectedLevel != -1 && dialogMode == 2) {
        // Locked maps only raise a message. Indices from headerValue up get the second text.
        if (0 == TileMap.mapLevels[selectedLevel]) {
          TileMap.lastMapName = "地图未解锁！";
          TileMap.bypassReady = true;
          GameCanvas.keyState = 0;

          if (selectedLevel >= TileMap.headerValue) {
            TileMap.lastMapName = "等级不够！";
          }
          return;
        }

        dialogMode = 0;

        currentLevelName = TileMap.mapSubtitles[selectedLevel];
        levelCode = TileMap.mapFileNames[selectedLevel];
        Game.loadLevel(levelCode);

        screenManager.currentScreen = new GameState((byte) 1, (byte) 0);

        TileMap.releaseResources();
      }

      // This key skips selection and loads level "0_51".
      if ((keys & 0x80) != 0) {
        TileMap.releaseResources();
        levelCode = "0_51";
        screenManager.currentScreen = new GameState((byte) 1, (byte) 0);
      }

      if (backdrop != null) {
        this.offsets = backdrop.getPointArray(this.popupWidth);
      }

      return;
    }

    if (this.gameState == -4) {
      specialColorTransValue++;
    }

    if (this.gameState == 3) {
      if ((GameCanvas.keyState & 0x40) != 0) {
        try {
          Main.exit();
          ((MIDlet) Main.instance).platformRequest(SmsPurchase.serverUrl);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      if ((GameCanvas.keyState & 0x80) != 0) {
        Main.exit();
      }
    }

    if (this.gameState == 1) {
      return;
    }

    if (this.gameState != -1 && this.gameState != -2) {
      if (this.gameState == 2) {
        update();
      }

      if (this.gameState == -3) {
        boolean goback = false;
        // blink toggles after more than 200 ms of accumulated frame time.
        if (this.currentTime - blinkTime > 200L) {
          blinkTime = this.currentTime;
          blink = !blink;
        }

        // holding the key speeds the story up
        int jump;
        // scrollSpeed is jump * 3 / 4 in integer maths: 5 gives 3 and 2 gives 1.
        if ((GameCanvas.keyState & 0x20) != 0) {
          jump = 5;
          this.pauseLimit = 500.0D;
        } else {
          jump = 2;
          this.pauseLimit = 1500.0D;
        }
        if (this.activePanel == sp_text2) {
          // The second panel scrolls backwards.
          this.scrollSpeed = (byte) -(jump * 3 / 4);
        } else {
          this.scrollSpeed = (byte) (jump * 3 / 4);
        }

        this.fromMenu = false;
        this.currentTime += (long) GameCanvas.frameDelay;

        // Steps at most once per 50 ms of accumulated frame time. Scrolling ends only when the
        // position is back at 0 and every story line has been shown. The position is then parked
        // at -1.
        if (this.scrolling && this.currentTime - this.lastScrollTime > 50L) {
          this.lastScrollTime = this.currentTime;
          this.scrollPos += this.scrollSpeed;
          if (this.scrollPos < 0) {
            this.scrollPos = 0;
          }
          if (this.scrollPos <= 0 && this.layoutDone) {
            this.scrolling = false;
            this.scrollPos = -1;
            if (this.menuMode == 1) {
              sp_title = null;
              sp_text2 = null;
              levelIndex = backupLevel;
              speedLevel = 6;
              currentIndex = 50;
              Game.reloadRequested = true;
              MapObject.resetStats();
              screenManager.currentScreen = new GameState((byte) 1, (byte) 0);
            } else if (this.menuMode == 2) {
              this.menuMode = 3;
              this.lines = GameObject.wrapText(GameObject.getText(224), this.app_width - 20, smallFont);
              setTitle(this.lines[0]);
              this.typing = true;
              int count = this.lines.length;
              this.lines2 = new byte[count];
              // a "$NN" prefix marks a line with a speaker index
              for (int i = 0; i < count; i++) {
                this.lines2[i] = -1;
                if (this.lines[i].length() > 3) {
                  String speaker = this.lines[i].substring(1, 3);
                  if (this.lines[i].charAt(0) == '$') {
                    this.lines2[i] = (byte) (Integer.parseInt(speaker) - 1);
                    this.lines[i] = this.lines[i].substring(3);
                  }
                }
              }
            } else if (this.menuMode == 4) {
              goback = true;
            }
          } else if (this.scrollPos >= this.activePanel.width - GameCanvas.screenWidth) {
            this.activePanel = sp_text2;
            this.scrollPos = this.activePanel.width - GameCanvas.screenWidth;
            this.scrollSpeed = (byte) -(jump * 3 / 4);
          }
        }

        // 5 / jump is integer division, so the text advances every second tick normally (jump 2)
        // and every tick with the key held (jump 5).
        if (blinkCounter % (5 / jump) == 0) {
          if (this.pauseStart == 0.0D) {
            this.charIndex++;
          }
          // Every third line end pauses: the first two line ends advance at once, the third holds
          // for pauseLimit ms (1500, or 500 with the key held). Then missCount goes back to 0.
          // While paused, charIndex does not advance.
          if (!this.layoutDone && this.charIndex > this.storyLines[this.currentLine].length()) {
            if (this.pauseStart == 0.0D) {
              this.missCount++;
            }
            if (this.missCount > 2 && this.pauseStart == 0.0D) {
              this.missCount = 2;
              this.pauseStart = System.currentTimeMillis();
            }
            if (this.pauseStart != 0.0D && System.currentTimeMillis() - this.pauseStart > this.pauseLimit) {
              this.missCount = 0;
            }
            if (this.missCount == 0 && this.pauseStart != 0.0D || this.pauseStart == 0.0D) {
              this.charIndex = 0;
              this.currentLine++;
              this.pauseStart = 0.0D;
            }
            if (this.currentLine >= this.storyLines.length) {
              this.layoutDone = true;
            }
          }
        }
        // Types one character per 130 ms. textFade ramps 0 to 255 within each character, e.g. 65
        // ms gives 128.
        if (this.typing) {
          int progress = this.mapText.length();
          int shift = this.statusText2.length();
          long time = this.currentTime - this.charTimer;
          if (progress != shift) {
            if (time > 130L) {
              this.charTimer = this.currentTime;
              this.statusText2 = this.statusText2 + this.mapText.charAt(shift);
            }

            if (this.mapText.charAt(shift) != ' ') {
              MapObject.nextModulo(25);
            }

            this.textFade = ((int) time << 8) / 130;
            if (this.textFade < 0) {
              this.textFade = 0;
            }
            if (this.textFade > 255) {
              this.textFade = 255;
            }
            this.fadeAlpha = 255;
          } else if (time > 2000L) {
            this.fadeAlpha = 0;
            if (++this.lineIndex == this.lines.length) {
              this.typing = false;
              this.activePanel = null;
              loadText(225);
              this.menuMode = 4;
              goback = true;
            } else {
              setTitle(this.lines[this.lineIndex]);
            }
          } else {
            this.fadeAlpha = 255 - ((int) time << 8) / 2000;
            if (this.fadeAlpha < 0) {
              this.fadeAlpha = 0;
            }
            if (this.fadeAlpha > 255) {
              this.fadeAlpha = 255;
            }
          }
        }

        // Any key, or goback, ends the story. Mode 1 restarts play at backupLevel, and modes 2 to
        // 4 open gameState 2.
        if (GameCanvas.keyState != 0 || goback) {
          GameCanvas.keyState = 0;
          switch (this.menuMode) {
            case 1:
              sp_title = null;
              sp_text2 = null;
              levelIndex = backupLevel;
              speedLevel = 6;
              currentIndex = 50;
              Game.reloadRequested = true;
              MapObject.resetStats();
              screenManager.currentScreen = new GameState((byte) 1, (byte) 0);
              return;
            case 2:
            case 3:
            case 4:
              sp_text2 = null;
              screenManager.loadLoadingScreen();
              screenManager.currentScreen = new GameState((byte) 2, (byte) 0);
              break;
            default:
              break;
          }
        }
      }
      return;
    }

    // loading screen stays at least two seconds once loading has finished
    if (this.finishLoading) {
      if (!loadingDelayDone) {
        if (loadingStartTime == 0L) {
          loadingStartTime = now;
        }
        if (now - loadingStartTime > 2000L) {
          loadingDelayDone = true;
          return;
        }
      } else {
        loadingPanel = null;
        GameCanvas.keyState = 0;
        // Marking the old screen as 1 makes any later updateFrame on it return early.
        screenManager.currentScreen.gameState = 1;
        GameCanvas.reset();
        screenManager.currentScreen = new GameState((byte) 2, (byte) 0);
      }
    }
  }


  /**
   * bitWidth is each particle's remaining life. It starts at 127 and drops by 5 to 9 per call, so
   * a particle lives 15 to 26 calls before it respawns at a random spot.
   */
  public final void updateParticles(boolean flag) {
    for (int i = 0; i < this.bitWidth.length; i++) {
      if (this.bitWidth[i] == 0) {
        // A spread of 0 is replaced by 1 with base 0, so particles no longer drift.
        if (this.particleSpread == 0) {
          this.particleSpread = 1;
          this.particleBase = 0;
        }
        this.bitWidth[i] = 127;
        this.starPositions[i << 1] = (short) MapObject.nextModulo(this.app_width);
        this.starPositions[(i << 1) + 1] = (short) MapObject.nextModulo(this.app_height);
        this.particleStep[i] = (byte) (MapObject.nextModulo(5) + 5);
        // With the defaults (base 1, spread 5), drift is 5 to 9 pixels leftwards per call.
        this.particleDrift[i] = (byte) (this.particleBase * (MapObject.nextModulo(this.particleSpread) + this.particleSpread));
      } else {
        this.starPositions[i << 1] -= this.particleDrift[i];
        this.bitWidth[i] -= this.particleStep[i];
        if (this.bitWidth[i] < 0) {
          this.bitWidth[i] = 0;
        }
      }
    }
  }


  public static void loadLevelByKey(String key) {
    String levelKey = key;
    lookupString(key);
    String value = lookupString(levelKey);

    if (value != null
            && !levelKey.equals("6_51")
            && !levelKey.equals("6_52")
            && !levelKey.equals("6_53")
            && !levelKey.equals("6_54")
            && !levelKey.equals("6_55")
            && !levelKey.equals("6_56")
            && !levelKey.equals("6_57")) {
      // The value needs at least 7 characters, with digits at 0 to 2 and 4 to 6, e.g. "012,034"
      // gives row 12, column 34.
      levelRow = Integer.parseInt(value.substring(0, 3));
      levelCol = Integer.parseInt(value.substring(4, 7));
      int[] result;
      // If no frame box is found, targetW and targetH keep their previous values.
      if ((result = MapObject.getFrameBox(mapLayer.sprite, levelRow, levelCol)) != null) {
        targetW = result[0];
        targetH = result[1];
      }
      mapOffsetX = -targetW;
      mapOffsetY = -targetH;
      backdrop.playAction(54, 5, true, true);
      canExit = true;
      return;
    }
    // A missing value or keys "6_51" to "6_57" leave canExit false.
    canExit = false;
  }

}
