/*
 * Runs the game on a full-screen MIDP canvas. The constructor builds the HUD touch buttons, sounds
 * and loading resources, then starts a thread whose run loop repaints and updates currentScreen at
 * a fixed frame time. Key and pointer events are folded into the static keyState bit mask, which
 * screens read on each tick. mapKey turns keys into bits, and dispatchPointer hands touches to the
 * active uiButtons array and the registered hudButtons list. paint picks one mode in order: pause,
 * intro movie, loading bar, current screen, or plain loading text. selectButtons and setScreenMode
 * swap the touch button sets as screens change.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class GameCanvas extends Canvas implements Runnable {
 /**
  * Set by hideNotify when the canvas is hidden while input is enabled. It is cleared by showNotify
  * once the current screen is ready, or by the right soft key bit 0x80 in the run loop.
  */
 public static boolean paused = false;
 /**
  * Milliseconds per run loop tick; paint lowers it to 40 once the intro movie ends.
  */
 public static short frameTime = 70;
 public static boolean autoFire = false;
 private static long frameClock;
 public GameState currentScreen;
 public Display display;
 public static int screenWidth = 640;
 public static int screenHeight = 360;
 /**
  * Bit mask of pressed inputs that the screens read: 2 up, 4 down, 8 left, 0x10 right, 0x20 fire,
  * 0x40 and 0x80 the soft keys, 0x8000 any unmapped key. Touch handlers often assign it outright
  * instead of OR-ing, and -1 sets every bit so any key test passes.
  */
 public static int keyState = 0;
 /**
  * Each entry is one of the bits mapKey can produce.
  */
 public static int[] keys = { 8192, 256, 2, 512, 8, 32, 16, 1024, 4, 2048,
   64, 128 };
 private IntroScene introMovie;
 private boolean isIntroPlaying;
 /**
  * While true, paint draws the loading screen instead of currentScreen; loadLoadingScreen sets it
  * and it clears when loadProgress reaches 100.
  */
 public boolean loading;
 /**
  * Loading bar percentage stepped by paint: from 0 each loading frame adds 33, giving 0, 33, 66,
  * 99, where it stops. Only advanceLoading moves it on, to 97. The next frame turns that into 100,
  * and the frame after ends loading and resets it to 0.
  */
 public static int loadProgress = 0;
 public static boolean canDraw = true;
 /**
  * Half of the amount Main.screenWidth exceeds the canvas width, plus one. Pointer x is shifted
  * left by it into pX, and paint fills a black band this wide on both sides.
  */
 public static int marginX;
 /**
  * x, y, width and height of a zone whose press adds 0x2000 and bypasses every button; releases
  * and drags that began in it are ignored. The constructor moves it to (-1000, -1000), off the
  * canvas.
  */
 public static int[] touchBox = new int[4];
 private static TouchRegion btnClose = null;
 private static int closePosition = 0;
 /**
  * Close button offsets from the screen centre, indexed by closePosition; placeCloseButton
  * subtracts 25 from each.
  */
 private static int[][] closePositions = { { 100, 124 }, { 140, 125 }, { 155, 155 },
   { 140, 153 } };
 private static String loadingText = "";
 /**
  * Last pointer position, with marginX removed from x; the buttons themselves receive the raw x.
  */
 public static int pX;
 public static int pY;
 /**
  * Registered HUD regions; paint draws them and dispatchPointer feeds them from the last entry to
  * the first.
  */
 public static ObjectList hudButtons = new ObjectList();
 /**
  * Screen-specific buttons chosen by selectButtons or setScreenMode; null means the screen has
  * none.
  */
 public static TouchRegion[] uiButtons = null;
 private static TouchRegion btnFireMode = null;
 public static TouchRegion btnDirPad = null;
 private static TouchRegion btnMap = null;
 public static TouchRegion btnWeapon = null;
 static TouchRegion btnLook = null;
 public static TouchRegion btnDirControl = null;
 public static TouchRegion btnActiveWeapon = null;
 private static TouchRegion btnKnife = null, btnGun = null;
 private static TouchRegion btnSkill1 = null, btnSkill2 = null;
 private static TouchRegion btnMeleeSkill7 = null, btnMeleeSkill9 = null;
 private static TouchRegion btnGunSkill7 = null, btnGunSkill9 = null;
 private static TouchRegion btnSTime = null, btnHP = null;
 public static boolean isTouching = false;
 /**
  * Offsets of the HUD buttons from baseX and baseY in the constructor. They are negative, so the
  * buttons sit left of the right edge and above the bottom.
  */
 private static int lowerSkillX = -90, lowerSkillY = -68;
 private static int upperSkillX = -57, upperSkillY = -104;
 private static int hpX = -10, hpY = -114;
 private static int skillTimeX = -95, skillTimeY = -24;
 private static int modeX = -50, modeY = -44;
 private static int wpnX = -20, wpnY = -163;
 public static int leftInset = 0;
 public static boolean actionTriggered = false;
 /**
  * Double-tap detection: updateTapState stores the first mask here, and the run loop forgets it
  * after tapWindow ticks counted in tapTimer.
  */
 private static int lastTapKey = 0;
 private static byte tapTimer;
 /**
  * The mask seen twice within the tap window, or 0.
  */
 public static int doubleTapKey;
 private static byte tapWindow = 4;
 /**
  * Follows showNotify and hideNotify; while false the run loop does not update screens, and while
  * paused it does not repaint.
  */
 private static boolean shown = true;
 /**
  * False while a TextBox covers the canvas. hideNotify copies it into paused, so hiding the canvas
  * for text entry does not pause the game.
  */
 public static boolean inputEnabled = true;
 private static long lastTime;
 private static boolean blinkOn;
 private static boolean isReady;
 private String[] loadingLines;
 private String[] tipLines;
 private long loadDelay;
 public SoundTrack bgm;
 /**
  * One track for each SoundTrack.trackNames entry, in the same order; sfxTracks likewise follows
  * SoundTrack.sfxNames.
  */
 public SoundTrack[] musicTracks;
 public SoundTrack[] sfxTracks;
 public static GameCanvas instance;
 // set by a skill upgrade refused for the player's level
 public static boolean levelTooLow;
 // while set, key bit 2 (jump) is masked after the actors have read input
 public static boolean jumpLocked;
 // while set, a released touch button (TouchRegion.trigger) runs no action
 public static boolean touchLocked;
 // horizontal shift of the touch grids of TouchRegion; this layout uses none
 public static int offsetX = 0;
 // the vibration setting; nothing turns it off (GameState's saved vibrationBit is not read into it)
 public static boolean vibrationEnabled = true;

 /**
  * Sets up display, fonts, sprites, HUD buttons, sounds, text, the loading screen, the player
  * sprite and the close button, and only then starts the game state and the run thread.
  */
 public GameCanvas(Main main) {
  Bootstrap.setCanvas(this);

  loadDelay = 220L;
  this.setFullScreenMode(true);
  this.display = Display.getDisplay(main);
  this.display.setCurrent(this);

  // Read after switching to full-screen mode, so they give the full-screen size.
  screenWidth = this.getWidth();
  screenHeight = this.getHeight();

  GameState.lineSpacing = 19;
  // The menus' row height and text line height, also under the names the menu painter reads.
  GameState.rowHeight = GameState.lineSpacing;

  // Text line height: the small font's height plus 2 pixels, stored as a byte.
  GameState.lineHeight = ((byte) (GameState.smallFont.getHeight() + 2));

  instance = this;

  Sprite.loadProject();

  touchBox = new int[] { -1000, -1000, 160, 150 };

  TouchRegion.openPanel();
  // Same formula as marginX below: with a 720-wide main screen and a 640-wide canvas the inset is
  // (720 - 640) / 2 + 1 = 41.
  if (Main.screenWidth - screenWidth > 0)
   leftInset = (Main.screenWidth - screenWidth) / 2 + 1;

  // HUD anchor: 10 pixels inside the right margin and at the bottom of the main screen. With a
  // 640-wide canvas and no margin, btnHP's x is 630 - 10 = 620.
  int baseX = screenWidth - marginX - 10;
  int baseY = Main.screenHeight;
  // Tagged direction so that pointerDragged can find the pad among hudButtons.
  btnDirPad = new TouchRegion(new int[] { 25, 26 }, 130, 130, "direction", 0,
    1);
  btnDirPad.register();

  btnWeapon = new TouchRegion(new int[] { 22, 21 }, baseX + wpnX, baseY + wpnY,
    "btnChangeWeapon", 8192, -1);
  // Shares btnWeapon's position and key 0x2000, with its fourth bound tripled. Both are
  // registered, and btnActiveWeapon is the one that setScreenMode re-registers.
  btnLook = new TouchRegion(new int[] { 30, 31 }, baseX + wpnX, baseY + wpnY,
    "btnChangeLevel", 8192, -1);
  btnLook.bounds[3] *= 3;
  btnLook.register();
  btnActiveWeapon = btnWeapon;
  btnWeapon.register();

  btnDirControl = new TouchRegion(new int[] { 27, 27 }, 300, 300,
    "direControl", 0, -1);
  // Starts disabled; the first drag on the direction pad enables it.
  btnDirControl.enabled = false;
  btnDirControl.register();

  btnHP = new TouchRegion(new int[] { 10, 9 }, baseX + hpX, baseY + hpY, "btnHP",
    16384, -1);
  btnHP.register();

  btnSTime = new TouchRegion(new int[] { 12, 11 }, baseX + skillTimeX, baseY + skillTimeY,
    "btnSkillTime", 4096, -1);
  btnSTime.register();

  // Melee and gun skill buttons share the keys 0x400 and 0x800 but use opposite slots: melee skill
  // 7 is upper and skill 9 lower, gun the reverse. switchAttackMode swaps the pairs, and the melee
  // pair is registered first.
  btnMeleeSkill7 = new TouchRegion(new int[] { 14, 13 }, baseX + upperSkillX, baseY + upperSkillY,
    "btnSkill7", 1024, -1);

  btnMeleeSkill9 = new TouchRegion(new int[] { 16, 15 }, baseX + lowerSkillX, baseY + lowerSkillY,
    "btnSkill9", 2048, -1);
  btnGunSkill7 = new TouchRegion(new int[] { 18, 17 }, baseX + lowerSkillX, baseY + lowerSkillY,
    "btnSkill7", 1024, -1);

  btnGunSkill9 = new TouchRegion(new int[] { 20, 19 }, baseX + upperSkillX, baseY + upperSkillY,
    "btnSkill9", 2048, -1);
  btnSkill1 = btnMeleeSkill7;
  btnSkill2 = btnMeleeSkill9;
  btnSkill1.register();
  btnSkill2.register();
  // Created but not registered here; setScreenMode(-3) adds it in a level.
  btnMap = new TouchRegion(new int[] { 4, 3 }, 20, baseY + wpnY - 80,
    "btnMap", 0, -1);

  // Knife and gun share one position and the fire bit 0x20; btnFireMode holds whichever is shown.
  btnKnife = new TouchRegion(new int[] { 8, 7 }, baseX + modeX + 16, baseY + modeY,
    "btnKnife", 32, -1);
  btnGun = new TouchRegion(new int[] { 6, 5 }, baseX + modeX + 16, baseY
    + modeY, "btnGun", 32, -1);
  btnFireMode = btnKnife;
  btnFireMode.register();

  SoundTrack.loadTracks();
  bgm = new SoundTrack("t0", "midi", (byte) -1, true,
    (byte) 0);
  musicTracks = new SoundTrack[SoundTrack.trackNames.length];
  for (int k = 0; k < musicTracks.length; k++)
   musicTracks[k] = new SoundTrack("music/"
     + SoundTrack.trackNames[k], SoundTrack.trackType,
     (byte) 1, false, (byte) 1);
  sfxTracks = new SoundTrack[SoundTrack.sfxNames.length];
  for (int l = 0; l < sfxTracks.length; l++)
   sfxTracks[l] = new SoundTrack("/music/"
     + SoundTrack.sfxNames[l], SoundTrack.trackType,
     (byte) 1, false, (byte) 1);

  GameObject.loadText("/lang.dat");
  SmsPurchase.initOrders();
  Sprite.initResultText();
  loadingText = "加载中......";

  if (Main.screenWidth - screenWidth > 0)
   marginX = (Main.screenWidth - screenWidth) / 2 + 1;

  GameState.canvas = this;
  frameClock = System.currentTimeMillis();

  GameState.player = new MapObject(Sprite.s_musicName[0]);
  // The same UI sprite is the menus' backdrop (options, map); they build it only when it is not loaded yet.
  GameState.backdrop = GameState.player;
  loadLoadingScreen();
  // When no player object exists, this loads that sprite's animation once, stores its index in
  // s_musicState[0] and wraps it in a fixed-sprite MapObject.
  if (GameState.player == null) {
   int spriteIndex = RenderUtil.indexOfString(Sprite.s_musicName[0],
     Sprite.spriteNames);
   if (spriteIndex != -1 && Sprite.animations[spriteIndex] == null) {
    Sprite.animations[spriteIndex] = Sprite.loadAnimation(Sprite.spriteNames[spriteIndex]);
    Sprite.s_musicState[0] = (byte) spriteIndex;
    GameState.player = new MapObject();
    GameState.player.fixedSprite = true;
    GameState.player.sprite = Sprite.animations[spriteIndex];
   }
  }

  btnClose = new TouchRegion(new int[] { 192, 192 }, 0, 0, "btnClose", 128,
    -1);
  // The close button's size comes from the player sprite's body boxes for 0xc0, with the origin
  // zeroed and width and height doubled, so a 20 by 15 box gives 40 by 30. placeCloseButton sets
  // the position later.
  btnClose.bounds = GameState.player.getBodyBoxes(0xc0);
  btnClose.bounds[0] = 0;
  btnClose.bounds[1] = 0;
  btnClose.bounds[2] <<= 1;
  btnClose.bounds[3] <<= 1;

  GameState.start();
  new Thread(this).start();
 }

 /**
  * Places the close button at closePositions[position], 0 to 3; the menu states pick it on entry.
  * paint hands the index to the button.
  */
 public static void setClosePosition(int position) {
  closePosition = position;
 }

 /** Forgets pressed keys, pending taps and the touch in progress. */
 public final void resetInput() {
  keyState = 0;
  lastTapKey = 0;
  doubleTapKey = 0;
  tapTimer = 0;
  isTouching = false;
 }

 /**
  * An out-of-range index falls back to the last entry. Position 0 with centre (320, 180) puts the
  * button at (395, 279).
  */
 public static void placeCloseButton(int position) {
  if (position < 0 || position >= closePositions.length)
   position = closePositions.length - 1;
  btnClose.bounds[0] = (short) (closePositions[position][0] + GameState.centerX - 25);
  btnClose.bounds[1] = (short) (closePositions[position][1] + GameState.centerY - 25);
 }

 /**
  * Clears the main screen to black and draws exactly one mode. The side margins are painted black
  * last, so nothing shows in them.
  */
 public final void paint(Graphics obj) {
  try {
   RenderUtil.clearScreen(obj);
   // Before the midlet exists, only the clear happens.
   if (Main.midlet == null)
    return;
   obj.setClip(0, 0, this.getWidth(), this.getHeight());
   obj.setClip(0, 0, Main.screenWidth, Main.screenHeight);
   obj.setColor(0);
   obj.fillRect(0, 0, Main.screenWidth, Main.screenHeight);

   obj.setClip(0, 0, Main.screenWidth, Main.screenHeight);
   if (paused) { //show game pause
    obj.setClip(0, 0, screenWidth, screenHeight);
    obj.setColor(0);
    obj.fillRect(0, 0, screenWidth, screenHeight);
    obj.setFont(RenderUtil.plainFont);
    obj.setColor(-1);
    if (blinkOn)
     obj.drawString("游戏暂停", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
    obj.drawString("返回", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
   } else if (isIntroPlaying) {
    isIntroPlaying = !introMovie.render(obj,
      screenWidth, screenHeight);
    if (!isIntroPlaying) {
     introMovie = null;
     frameTime = 40;
    }
   } else if (loading) { // draw loadBar
    if (loadProgress <= 100 || GameState.loadPercent < GameState.loadTarget) {
     Graphics graphics = obj;
     graphics.setColor(0);
     graphics.setFont(RenderUtil.plainFont);
     graphics.fillRect(0, 0, screenWidth, screenHeight);
     // The backdrop is drawn only on the first loading frame, while loadProgress is still 0.
     if (loadProgress == 0 && GameState.player != null)
      GameState.drawBackdrop(GameState.backdrop);
     int textX = GameState.centerX + GameState.mapOffsetX;
     int textY = GameState.centerY + GameState.mapOffsetY;
     int endX = textX + GameState.targetW;
     int endY = textY + GameState.targetH;
     String s = "加载中……";
     // Fallback for when loading.dat supplied no tips.
     if (instance.tipLines == null)
      instance.tipLines = new String[] { "加载中……" };
     if (GameState.player == null) { // draw central text
      graphics.setColor(0xffffff); // draw loading text
      for (int line = 0; line < instance.tipLines.length; line++)
       graphics.drawString(instance.tipLines[line], screenWidth >> 1,
         screenHeight - 30 - 50 + line * RenderUtil.lineHeight,
         Graphics.TOP | Graphics.HCENTER);

      graphics.drawString(s, textX, textY, Graphics.TOP
        | Graphics.HCENTER);
      // The bar width follows GameState.loadPercent: at 50 on a 640-wide canvas it is 320 pixels.
      graphics.fillRect(0, screenHeight - 30,
        GameState.loadPercent * screenWidth / 100, 5);
     } else { // draw scene & progress bar
      GameState.drawPreviewText(graphics, textX, textY - RenderUtil.lineHeight,
        endX, endY - RenderUtil.lineHeight, false);
      graphics.setColor(0xffffff);
      graphics.setFont(RenderUtil.plainFont);
      for (int line = 0; line < instance.tipLines.length; line++)
       graphics.drawString(instance.tipLines[line], screenWidth >> 1,
         screenHeight - 30 - 50 + line * RenderUtil.lineHeight,
         Graphics.BOTTOM | Graphics.HCENTER);

      MapObject.drawFrame(GameState.player.sprite, graphics,
        screenWidth >> 1, screenHeight - 30 + 19, 159, -1, 0,
        false, false);
      // The clip reveals the 180-pixel red bar from the left: at loadProgress 33 it shows 180 * 38
      // / 100 = 68 pixels.
      graphics.setClip((screenWidth >> 1) - 90, 0, 180
        * (loadProgress + 5) / 100, screenHeight);
      graphics.setColor(0xff0000);
      graphics.fillRect((screenWidth >> 1) - 90,
        screenHeight - 30 + 6, 180, 5);
     }

     // Checked before the step below, so 100 is drawn for one frame before loading ends.
     if (loadProgress >= 100) {
      instance.loading = false;
      instance.loadingLines = null;
      loadProgress = 0;
      TileMap.releaseResources();
     }

     if (loadProgress < 96) {
      loadProgress += 33;
     } else if (loadProgress == 97) {
      loadProgress = 100;
     }
    }

   } else if (currentScreen != null) {
    // draw current screen
    currentScreen.paint(obj);
    // HUD buttons draw only in play with no menu, dialog or pause menu open, though debug key
    // sequences ignore menu and dialog. They draw in the same order that dispatchPointer uses.
    if (Game.instance != null) {
     // draw buttons
     if (((Game.instance != null && !Game.instance.menuOpen) || (Debug.keySequenceActive))
       && ((Game.instance == null || !Game.instance.dialogActive) || (Debug.keySequenceActive))
       && (!Game.pauseOpen) && (hudButtons != null))
      for (int i1 = hudButtons.size() - 1; i1 >= 0; i1--) {
       TouchRegion touchRegion = (TouchRegion) hudButtons
         .get(i1);
       if (touchRegion == null) {
        continue;
       }
       touchRegion.paint(obj);
      }
     if (btnClose != null && btnClose.enabled) {
      // closePosition comes from setClosePosition or selectButtons.
      btnClose.paintFrame(obj, closePosition);
     }
    }
   } else if (screenWidth != 0) {
    // paint game initial page
    obj.setColor(0);
    obj.fillRect(0, 0, screenWidth, screenHeight);
    obj.setColor(-1);
    obj.setFont(RenderUtil.plainFont);
    obj.drawString(loadingText, screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
   }
   // Black bands over both margins; the rest keeps what the mode drew.
   obj.setClip(0, 0, Main.screenWidth, Main.screenHeight);
   obj.setColor(0);
   obj.fillRect(0, 0, marginX, screenHeight);
   obj.fillRect(Main.screenWidth - marginX, 0, marginX, screenHeight);
  } catch (Exception ex) {
   ex.printStackTrace();
  }
 }

 /**
  * Turns a key code into one keyState bit, and each digit key also answers to a second code.
  * Main.altLayout swaps 1 with 7, 2 with 8 and 3 with 9, so 2 gives up (2) instead of down (4).
  * Other keys fall back to the game action, then to soft key codes for 0x40 and 0x80; anything
  * else gives 0x8000.
  */
 private int mapKey(int keyCode) {
  switch (keyCode) {
  case KEY_POUND:
  case 106:
   return 0x4000;

  case KEY_STAR:
  case 117:
   return 0x1000;

  case KEY_NUM0:
  case 109:
   return 0x2000;

  case KEY_NUM1:
  case 114:
   if (Main.altLayout)
    return 0x100;
   return 0x400;

  case KEY_NUM2:
  case 116:
   if (Main.altLayout)
    return 2;
   return 4;

  case KEY_NUM3:
  case 121:
   if (Main.altLayout)
    return 0x200;
   return 0x800;

  case KEY_NUM4:
  case 102:
   return 8;

  case KEY_NUM5:
  case 103:
   return 0x20;

  case KEY_NUM6:
  case 104:
   return 0x10;

  case KEY_NUM7:
  case 118:
   if (Main.altLayout)
    return 0x400;
   return 0x100;

  case KEY_NUM8:
  case 98:
   if (Main.altLayout)
    return 4;
   return 2;

  case KEY_NUM9:
  case 110:
   if (Main.altLayout)
    return 0x800;
   return 0x200;

  default:
   switch (getGameAction(keyCode)) {
   case Canvas.UP:
    return 2;

   case Canvas.LEFT:
    return 8;

   case Canvas.RIGHT:
    return 0x10;

   case Canvas.DOWN:
    return 4;

   case Canvas.FIRE:
    return 0x20;

   default:
    switch (keyCode) {
    case -22:
    case -7:
    case 22:
     return 0x80;

    case -21:
    case -6:
    case 21:
     return 0x40;

    default:
     return 0x8000;
    }
   }
  }
 }

 /**
  * Adds the key's bit and feeds the whole mask, not just the new bit, to double-tap detection.
  */
 public final void keyPressed(int keyCode) {
  keyState |= mapKey(keyCode);
  updateTapState(keyState);
 }

 public final void keyReleased(int keyCode) {
  // The 0x2000 bit stays set after release until keyState is reassigned or cleared.
  if (mapKey(keyCode) == 8192)
   return;
  keyState &= ~mapKey(keyCode);
 }

 /**
  * Handles a press in priority order: pause corners, then message, menu, debug and in-game
  * corners, then splash and state-2 screens, then touchBox, then the buttons. Most early branches
  * replace keyState and return; top-left gives 0x40 and top-right 0x80. An open message sets -1
  * but still falls through to the buttons.
  */
 protected final void pointerPressed(int x, int y) {
  pX = x - marginX;
  pY = y;
  if (TileMap.mapMessageShown)
   keyState = -1;
  // These flags only record that a press happened, and they are set before any branch can return.
  if (GameState.selectedLevel != -1)
   GameState.tapPending = true;
  if (GameState.dialogMode == 1)
   GameState.doubleTapPending = true;

  if (paused) {
   // The left and right 120-pixel strips along the bottom 60 pixels map to the soft key bits; any
   // other press while paused does nothing.
   if (x < 120 && y > screenHeight - 60) {
    keyState = 64;
    return;
   }
   if (x > Main.screenWidth - 120 && y > screenHeight - 60)
    keyState = 128;
   return;
  }
  if (Game.instance != null) {
   if (Game.instance.messageShown) {
    keyState = -1;
   } else if (Game.instance.menuOpen && !(Debug.keySequenceActive)) {
    if (x > 400 && y < 60)
     keyState = 8192;
    else
     keyState = 32;
    return;
   } else if (Debug.keySequenceActive) {
    if (x < 120 && y < 60) {
     keyState = 32;
     return;
    }
   } else {
    if ((x < 120 && y < 60)
      && (!Game.instance.busy && !Game.frozen)) {
     keyState = 64;
     return;
    } else if ((x > Main.screenWidth - 120 && y < 60)
      && (!Game.instance.busy && !Game.frozen)) {
     keyState = 128;
     return;
    } else if ((!Game.instance.dialogActive) && autoFire) {
     // With autoFire, a press outside the corners also fires, unless a dialog is open.
     keyState = 32;
    }
   }
  } else if (currentScreen != null) {
   if (currentScreen.splashFrames > 0) {
    keyState = -1;
    return;
   } else if (currentScreen.state == 2) {
    if (x > Main.screenWidth - 150 && y > screenHeight - 60) {
     keyState = 128;
     return;
    } else if (x < 120 && y > screenHeight - 60
      && GameState.pageId == 0xf) {
     keyState = 64;
     return;
    }
   }
  }

  if (TouchRegion.contains(pX, pY, touchBox[0], touchBox[1], touchBox[2],
    touchBox[3])) {
   keyState |= 0x2000;
   return;
  }

  {
   // In multi-touch mode every map button sees the press, and a nonzero selection ends handling
   // before the normal dispatch.
   if (GameState.multiTouch) {
    for (int i0 = 0; i0 < TouchRegion.mapButtons.length; i0++)
     TouchRegion.mapButtons[i0].trigger(x, y, true);

    if (TouchRegion.selectedIndex != 0)
     return;
   }

   dispatchPointer(x, y, true);
   updateTapState(keyState);

   // A press on the enabled close button marks a touch in progress, unless GameState.locked is
   // set.
   if (btnClose != null && btnClose.enabled && !GameState.locked
     && btnClose.handleTouch(x, y, true))
    isTouching = true;

   // A selected button with action type 1 overrides everything above and leaves keyState at 1.
   if (GameState.selectedButton != null
     && GameState.selectedButton.actionType == 1)
    keyState = 1;
  }
 }

 // Picks the touch buttons that belong to the given screen.
 public static void selectButtons(int cmd) {
  // During debug key sequences the current buttons are kept.
  if (Debug.keySequenceActive)
   return;
  // A cmd not listed below leaves uiButtons unchanged.
  switch (cmd) {
  case 3:
   if (GameState.optionMode)
    uiButtons = TouchRegion.toolbarS;
   else
    uiButtons = TouchRegion.menuButtons;
   return;

  case 4:
   uiButtons = TouchRegion.screenTap;
   return;

  case 5:
   // Order matters here: outside option mode, the choice made above is replaced by menuButtons.
   if (GameState.hasItems)
    uiButtons = TouchRegion.screenTapRight;
   else
    uiButtons = TouchRegion.toolbarS;
   if (!GameState.optionMode)
    uiButtons = TouchRegion.menuButtons;
   return;

  case 46:
  case 50:
   uiButtons = TouchRegion.popupButtons;
   return;

  case 20:
  case 34:
   uiButtons = TouchRegion.gridRow;
   return;

  case 30:
  case 31:
   uiButtons = TouchRegion.menuButtons;
   return;

  case 15:
   uiButtons = null;
   return;

  case 0:
   // Entering a level also resets the selected cell to the default offsets.
   if (GameState.inLevel) {
    uiButtons = TouchRegion.gameButtons;
    GameState.selectedCell = GameState.defaultOffsets;
   } else if (!GameState.active)
    uiButtons = TouchRegion.screenTap;
   else
    uiButtons = TouchRegion.sideButtons;
   return;

  case 24:
  case 38:
   uiButtons = TouchRegion.gameButtons;
   return;

  case 45:
   uiButtons = TouchRegion.gridCells;
   return;

  case 27:
   if (!GameState.optionMode) {
    uiButtons = TouchRegion.gameButtons;
    GameState.selectedCell = GameState.defaultOffsets;
    return;
   } else {
    // In option mode the toolbar depends on the base row; an unlisted row leaves uiButtons as they
    // were.
    switch (GameState.baseRow) {
    case 27:
     uiButtons = TouchRegion.toolbarH;
     return;

    case 6:
     uiButtons = TouchRegion.toolbarC;
     return;

    case 9:
     uiButtons = TouchRegion.toolbarD;
     return;

    case 1:
     uiButtons = TouchRegion.toolbarB;
     return;

    case 17:
     uiButtons = TouchRegion.toolbarE;
     return;

    case 21:
     uiButtons = TouchRegion.toolbarG;
     return;

    case 24:
     uiButtons = TouchRegion.toolbarF;
     return;

    case 29:
     uiButtons = TouchRegion.toolbarI;
     return;

    case 13:
     uiButtons = TouchRegion.toolbarA;
     return;

    case 30:
     uiButtons = TouchRegion.toolbarJ;
     return;

    default:
     return;
    }
   }

  case 41:
   uiButtons = TouchRegion.toolbarQ;
   return;

  case 28:
   switch (GameState.baseRow) {
   case 40:
    uiButtons = TouchRegion.toolbarL;
    return;

   case 34:
    uiButtons = TouchRegion.toolbarK;
    return;

   case 42:
    uiButtons = TouchRegion.toolbarM;
    return;
   }
   return;

  case 26:
   uiButtons = TouchRegion.toolbarR;
   return;

  case 25:
   uiButtons = TouchRegion.toolbarN;
   return;

  case 42:
   uiButtons = TouchRegion.toolbarO;
   return;

  case 36:
   uiButtons = TouchRegion.toolbarP;
   return;

  case 49:
   uiButtons = TouchRegion.popupButtons;
   // This screen also moves the close button to position 1.
   closePosition = 1;
   return;

  case 39:
   uiButtons = TouchRegion.toolbarL;
   return;

  case 43:
   uiButtons = TouchRegion.sideMenuTop;
   return;

  case 44:
   uiButtons = TouchRegion.sideMenuMid;
   return;

  case 29:
   // Map 2 and the listed screen ids use the plain tap set; every other place gets the right-side
   // set.
   if (2 != GameState.mapId
     && 94 != GameState.screenId
     && 95 != GameState.screenId
     && 101 != GameState.screenId
     && 132 != GameState.screenId
     && 100 != GameState.screenId)
    uiButtons = TouchRegion.screenTapRight;
   else
    uiButtons = TouchRegion.screenTap;
   return;

  case 37:
   // Base row 0x20 also moves the close button to position 3.
   if (GameState.baseRow == 0x20) {
    uiButtons = TouchRegion.screenTapRight;
    closePosition = 3;
   } else
    uiButtons = TouchRegion.toolbarP;
   return;
  case 11:
   uiButtons = TouchRegion.screenTapRight;
   return;
  }
 }

 /**
  * Each listed mode empties hudButtons, and an unlisted mode changes nothing. Mode -3 re-registers
  * the in-level HUD from the variants currently chosen, so the weapon and attack mode choices
  * survive. Outside a level it leaves no buttons at all.
  */
 public static void setScreenMode(byte mode) {
  if (Debug.keySequenceActive)
   return;
  switch (mode) {
  case -4:
   hudButtons.clear();
   uiButtons = TouchRegion.confirmButtons;
   return;

  case -3:
   hudButtons.clear();
   if (GameState.inLevel) {
    btnDirPad.register();
    btnDirControl.register();
    btnActiveWeapon.register();
    btnFireMode.register();
    btnMap.register();
    btnSkill1.register();
    btnSkill2.register();
    btnSTime.register();
    btnHP.register();
    uiButtons = null;
   } else
    uiButtons = null;
   return;

  case -1:
   hudButtons.clear();
   uiButtons = TouchRegion.screenTap;
   return;

  case 1:
   hudButtons.clear();
   uiButtons = null;
   return;

  case 2:
   if (GameState.active) {
    hudButtons.clear();
    uiButtons = TouchRegion.sideButtons;
   } else {
    hudButtons.clear();
    uiButtons = TouchRegion.screenTap;
   }
   return;
  }
 }

 /**
  * The touchBox test uses the press position still held in pX and pY, so a touch that began in the
  * zone ends silently. Any other release goes to the buttons and ends the touch; with autoFire,
  * every key bit is dropped first.
  */
 protected final void pointerReleased(int x, int y) {
  if (autoFire)
   keyState = 0;
  if (TouchRegion.contains(pX, pY, touchBox[0], touchBox[1], touchBox[2],
    touchBox[3]))
   return;

  pX = x - marginX;
  pY = y;

  dispatchPointer(x, y, false);
  isTouching = false;
 }

 /**
  * Each swap unregisters the old region before reassigning it. Otherwise the replaced button would
  * stay in hudButtons and keep drawing and taking touches.
  */
 public static void switchAttackMode(boolean isMelee) {
  if (isMelee) {
   btnFireMode.unregister();
   btnFireMode = btnKnife;
   btnFireMode.register();
   btnSkill1.unregister();
   btnSkill1 = btnMeleeSkill7;
   btnSkill1.register();
   btnSkill2.unregister();
   btnSkill2 = btnMeleeSkill9;
   btnSkill2.register();
  } else {
   btnFireMode.unregister();
   btnFireMode = btnGun;
   btnFireMode.register();
   btnSkill1.unregister();
   btnSkill1 = btnGunSkill7;
   btnSkill1.register();
   btnSkill2.unregister();
   btnSkill2 = btnGunSkill9;
   btnSkill2.register();
  }
 }

 /**
  * actionTriggered is reset before dispatch. Whether a button sets it during dispatch decides if
  * fire (0x20) is added. uiButtons stop at the first button that accepts the touch. The HUD buttons
  * all get the event, top-most first, unless a dialog is open outside debug mode.
  */
 private static void dispatchPointer(int x, int y, boolean isDown) {
  actionTriggered = false;
  TouchRegion currentButton;
  if (uiButtons != null)
   for (int i = 0; i < uiButtons.length; i++)
    if (uiButtons[i].trigger(x, y, isDown))
     break;

  // A dialog keeps touches away from the HUD, but the uiButtons above have already received them.
  if (Game.instance != null && Game.instance.dialogActive
    && !Debug.keySequenceActive)
   return;
  if (hudButtons != null) {
   for (int j = hudButtons.size() - 1; j >= 0; j--) {
    currentButton = (TouchRegion) hudButtons.get(j);
    if (currentButton != null)
     currentButton.handleTouch(x, y, isDown);
   }
  }
  if (actionTriggered)
   keyState |= 0x20;
 }

 /**
  * Works on whole masks: the first mask is remembered, the same mask again becomes doubleTapKey,
  * and a different mask restarts the window. The run loop clears it on the fifth tick, when
  * tapTimer has counted 0 to 4. Pressing left twice quickly gives doubleTapKey 8; pressing left
  * while holding fire gives 0x28 and restarts instead.
  */
 private static void updateTapState(int keyCode) {
  if (lastTapKey == 0) {
   lastTapKey = keyCode;
   tapTimer = 0;
  } else if (lastTapKey == keyCode) {
   lastTapKey = 0;
   doubleTapKey = keyCode;
  } else {
   doubleTapKey = 0;
   lastTapKey = keyCode;
   tapTimer = 0;
  }
 }

 /**
  * inputEnabled goes false before the switch, so the hideNotify this causes does not pause the
  * game. showCanvas restores it only after the canvas has repainted.
  */
 public final void showTextBox(TextBox textBox) {
  inputEnabled = false;
  display.setCurrent(textBox);
  repaint();
  serviceRepaints();
 }

 public final void showCanvas() {
  display.setCurrent(this);
  repaint();
  serviceRepaints();
  inputEnabled = true;
 }

 public final void showNotify() {
  shown = true;
  // When the screen is not ready, the game stays paused until the right soft key bit 0x80 is seen
  // in the run loop.
  if (paused && currentScreen != null && currentScreen.ready) {
   paused = false;
   bgm.play();
  }
 }

 public final void hideNotify() {
  shown = false;
  paused = inputEnabled;
  bgm.stop();
 }

 public static void repaintNow() {
  instance.repaint();
  instance.serviceRepaints();
 }

 /**
  * Only records that a size has been reported; screenWidth and screenHeight keep their constructor
  * values.
  */
 public final void sizeChanged(int i, int j) {
  if (!isReady)
   isReady = true;
 }

 /**
  * If Main.running is already false, this stops music and ends the midlet at once. Otherwise each
  * tick expires taps, flips blinkOn, repaints, and updates currentScreen when unpaused, shown and
  * past the intro, then sleeps for the rest of the frame.
  */
 public final void run() {
  if (!Main.running) {
   bgm.stop();
   Main.midlet.notifyDestroyed();
   return;
  }
  // The intro movie plays first; the logos follow once it has ended.
  introMovie = new IntroScene();
  isIntroPlaying = true;
  repaintNow();
  // Assigned right after the intro starts; paint still shows the movie first because it checks
  // isIntroPlaying before currentScreen.
  currentScreen = new GameState((byte) -4, (byte) 0);
  for (; Main.running;) {
   try {
    long currentTimeMillis = System.currentTimeMillis();
    if (tapTimer++ >= tapWindow) { // auto clear key stroke
     tapTimer = 0;
     lastTapKey = 0;
     doubleTapKey = 0;
    }

    long time = System.currentTimeMillis();
    // blinkOn flips at most every 200 ms. The pause screen draws its title only while blinkOn is true,
    // so the text blinks.
    if (time - lastTime > 200L) {
     lastTime = time;
     blinkOn = !blinkOn;
    }
    if (paused) {
     if (shown) {
      // While paused, only the right soft key bit resumes the game.
      if ((keyState & 0x80) != 0) {
       keyState = 0;
       paused = false;
       bgm.play();
      }
      repaintNow();
     }
    } else {
     repaintNow();
     if (!isIntroPlaying && currentScreen != null && shown) {
      // With autoFire in a level, the left and right bits are dropped on every tick before update,
      // and the reduced mask counts as a tap.
      if (GameState.inLevel && autoFire) {
       keyState &= ~8;
       keyState &= ~0x10;
       updateTapState(keyState);
      }

      try {
       currentScreen.update();
      } catch (Exception ex) {
       ex.printStackTrace();
      }
     }
     // Recomputed on each unpaused tick, so the close button is enabled only during a dialog while
     // the screen is not ready.
     if (Game.instance != null && Game.instance.dialogActive
       && !currentScreen.ready)
      btnClose.enabled = true;
     else
      btnClose.enabled = false;
    }

    // The clock advances by a fixed frameTime per tick, and only the unused part of the frame is
    // slept. A tick that runs longer than frameTime gets no sleep and no catch-up. At 70 ms a 30
    // ms tick sleeps 40 ms.
    frameClock += frameTime;
    long elapsed = System.currentTimeMillis() - currentTimeMillis;
    if (elapsed < frameTime)
     try {
      Thread.sleep(frameTime - elapsed);
     } catch (Exception localException3) {
     }
   } catch (Exception ex) {
   }
  }

  // Reached once Main.running turns false.
  bgm.stop();
  Main.midlet.notifyDestroyed();
 }

 /**
  * loading.dat holds a signed byte count followed by that many UTF strings. One is picked at
  * random and wrapped into tipLines at 200 pixels, with '|' also breaking lines. On an IOException
  * tipLines keeps its previous value, and loading starts either way.
  */
 public final void loadLoadingScreen() {
  GameState.loadPercent = 0;
  GameState.loadTarget = 240;
  DataInputStream datainputstream = new DataInputStream("".getClass()
    .getResourceAsStream("/loading.dat"));
  try {
   byte count = datainputstream.readByte();
   loadingLines = new String[count];
   for (int i = 0; i < count; i++)
    loadingLines[i] = datainputstream.readUTF();

   datainputstream.close();
   datainputstream = null;
   tipLines = RenderUtil.splitByCharWidth(loadingLines[RenderUtil
     .randomIndex(count)], 200, RenderUtil.plainFont, '|');
  } catch (IOException ioexception) {
   ioexception.printStackTrace();
  }
  loading = true;
  loadProgress = 0;
 }

 /**
  * At 100 this ends loading at once; otherwise it sets 97, so paint shows 100 on the next frame
  * and finishes on the one after.
  */
 public final void advanceLoading() {
  if (loadProgress >= 100) {
   loading = false;
   loadingLines = null;
   loadProgress = 0;
   TileMap.releaseResources();
  } else {
   loadProgress = 97;
  }
 }

 /**
  * With autoFire, drags are ignored outside debug key sequences, and so are drags whose press
  * began in touchBox. The top-most region tagged direction gets the drag and enables
  * btnDirControl. uiButtons highlight under the finger only when the first button's action type is
  * one of those listed.
  */
 protected final void pointerDragged(int x, int y) {
  if (autoFire && !Debug.keySequenceActive)
   return;
  if (TouchRegion.contains(pX, pY, touchBox[0], touchBox[1], touchBox[2],
    touchBox[3]))
   return;

  pX = x - marginX;
  pY = y;
  int touchX = x, touchY = y;
  if (hudButtons != null) {
   for (int i1 = hudButtons.size() - 1; i1 >= 0; i1--) {
    TouchRegion touchRegion = (TouchRegion) hudButtons.get(i1);
    if (touchRegion != null && touchRegion.tag.equals("direction")) {
     btnDirControl.enabled = true;
     touchRegion.onDrag(touchX, touchY);
     break;
    }
   }
  }

  if (uiButtons != null) {
   switch (uiButtons[0].actionType) {
   case 36:
   case 41:
   case 42:
   case 25:
   case 26:
   case 27:
   case 28:
   case 43:
   case 44:
   case 45:
    for (int i1 = 0; i1 < uiButtons.length; i1++)
     uiButtons[i1].highlight(touchX, touchY);
    break;
   }
  }
 }
}
