/*
 * Plays a scripted intro cutscene on a MIDP screen, driven by a frame counter. The constructor
 * loads every scene image and sizes a text box from font metrics. Each render call clears the
 * screen to black, draws the layers of the current stage for the current frame, and then advances
 * the frame and the scroll offsets. Stages switch when the frame reaches 70, 108, 216, 237 and
 * 250, and stage 3 also word-wraps the story and types it out one character per frame. render must
 * be called once per displayed frame, and it returns true from the first call made after stage 6
 * is reached.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class IntroScene {
	/**
	 * Indexes are fixed per scene and slot 32 belongs to the stage-2 group. If an image in a group
	 * fails to load, the rest of that group stays null, and drawing a null image would throw.
	 */
	private Image[] images = new Image[33];// cg图片数组
	/**
	 * Runs from 1 to 6 and is raised only by render at fixed frame numbers. At 6 nothing more is
	 * drawn.
	 */
	private int stage = 1;// 阶段
	/**
	 * Starts at 0 and becomes 1 at frame 1. Stage 3 then raises it to 51, 101 and 151. Stage 4
	 * adds 200 and takes back 10, giving 341. Stage 5 brings it down to 25.
	 */
	private int groundY;// 地面Y坐标
	/**
	 * Stays 0 until stage 5, which moves it opposite to groundY.
	 */
	private int skyY;// 天空Y坐标
	/**
	 * Reused by stages 3 and 4 as the offset of moving images, so it carries over whatever earlier
	 * stages left in it.
	 */
	private int scrollX;// 前景背景移动坐标
	private int bgX;// 后景背景移动坐标
	private int screenWidth;// 屏幕宽度
	private int screenHeight;// 屏幕高度
	private boolean finished = false;// 是否结束
	/**
	 * Static, so every instance shares it with fadeAlpha. It is back at 0 only after a fade has
	 * finished its full loopCount.
	 */
	private static int fadeCounter = 0;// 渐变累计量，达到上限后归零

	private int charsPerPage;// 一页最多显示字数
	private int charsPerLine;// 一行最多显示字数
	private int linesPerPage;// 一页最多显示行数
	private boolean needsRedraw = true;// 是否需要为打印故事章节进行重绘
	private Random random = new Random();// 生成随机数
	private String storyText = "毒蛇小队，你们刚才看到的影像发生在亚马逊丛林。一个月来，我们派遣的探查队伍全部有去无回。因此，我要求你们毒蛇小队能够有人带队完成这次探查任务。记住毒蛇的宗旨和荣耀，“任务没有失败！”";// 打印出的故事内容

	private String wrappedLines[];
	private Font font;
	private int charWidth;// 汉字宽度
	private int lineHeight;// 汉字高度，一行字所占的高度

	/**
	 * Never reset between stages, so every timing test in render compares against this one running
	 * count.
	 */
	private int frame = 0;// 分批绘制的单位，同时也代表循环的总次数
	/**
	 * Starting at -1 lets the increment at frame 122 make the first page 0.
	 */
	private int page = -1;// 第几页
	private int revealedLines = 0;// 显示到第几行
	private int shakeOffset;// 颤抖偏移量
	private static int wrapLineCount;// 分行时的循环计数

	public IntroScene() {
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		charWidth = font.stringWidth("啊");
		lineHeight = font.getHeight();
		// With 12-pixel glyphs, 155 / 12 gives 12 characters per line.
		charsPerLine = 155 / charWidth;
		// With a 14-pixel line height, 85 / 14 gives 6 lines, so that example page holds 72
		// characters.
		linesPerPage = 85 / lineHeight;
		charsPerPage = charsPerLine * linesPerPage;
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
		// No case has a break and stage is 1 here, so control falls through every group and all
		// images are loaded up front. Each group has its own try, so one failure does not stop the
		// later groups.
		switch (stage) {
		case 1:
			try {
				images[0] = Image.createImage("/cg-1-10.png");// 天空
				images[1] = Image.createImage("/cg-1-9.png");// 大楼
				images[2] = Image.createImage("/cg-1-1.png");// 亚马逊丛林管理所
				images[3] = Image.createImage("/cg-1-2.png");// 代号：黑色寡妇
				images[4] = Image.createImage("/cg-1-3.png");// 雨点1
				images[5] = Image.createImage("/cg-1-4.png");// 雨点2
				images[6] = Image.createImage("/cg-1-5.png");// 闪电1
				images[7] = Image.createImage("/cg-1-6.png");// 闪电2
				images[8] = Image.createImage("/cg-1-7.png");// 最后亮一下
				images[9] = Image.createImage("/cg-1-8.png");// R集团总部灰色
			} catch (IOException err) {
				err.printStackTrace();
			}
		case 2:
			try {
				images[10] = Image.createImage("/cg-2-1.png");// 剥皮毒蛇1
				images[11] = Image.createImage("/cg-2-2.png");// 家
				images[12] = Image.createImage("/cg-2-3.png");// 剥皮毒蛇2
				images[13] = Image.createImage("/cg-2-4-1.png");// 毒蛇绿色
				images[32] = Image.createImage("/cg-2-4-2.png");// 毒蛇黑色
			} catch (IOException err) {
				err.printStackTrace();
			}
		case 3:
			try {
				images[14] = Image.createImage("/cg-3-1.png");// 战术会议
				images[15] = Image.createImage("/cg-3-2.png");// 武器架
				images[16] = Image.createImage("/cg-3-3.png");// 老宅
				images[17] = Image.createImage("/cg-3-4.png");// 信号闪
				images[18] = Image.createImage("/cg-3-5.png");// 信号灭
				images[19] = Image.createImage("/cg-3-6.png");// 箭光
				images[20] = Image.createImage("/cg-3-7.png");// 嗖完后的狼牙
				images[21] = Image.createImage("/cg-3-8.png");// 哟西
				images[22] = Image.createImage("/cg-3-9.png");// 起身奔跑的狼牙
			} catch (IOException err) {
				err.printStackTrace();
			}
		case 4:
			try {
				images[14] = Image.createImage("/cg-3-1.png");// 战术会议
				images[23] = Image.createImage("/cg-4-1.png");// 轰炸
				images[24] = Image.createImage("/cg-4-2.png");// 楼梯1
				images[25] = Image.createImage("/cg-4-3.png");// 楼梯2
			} catch (IOException err) {
				err.printStackTrace();
			}
		case 5:
			try {
				images[26] = Image.createImage("/cg-5-1.png");// 小船底部
				images[27] = Image.createImage("/cg-5-2.png");// 面具
				images[28] = Image.createImage("/cg-5-3.png");// 小船背后
				images[29] = Image.createImage("/cg-5-4.png");// 眼睛
				images[30] = Image.createImage("/cg-5-5.png");// 小船底部进水
				images[31] = Image.createImage("/cg-5-6.png");// 进水
			} catch (IOException err) {
				err.printStackTrace();
			}
		}
	}

	/**
	 * Render the intro.
	 * 
	 * @param graphics
	 *            Graphics object obtained from Canvas
	 * @param screenWidth
	 *            Width of screen display currently
	 * @param screenHeight
	 *            Height of screen display currently
	 * @return true if drawing is completed ,or false if not.
	 */
	public final boolean render(Graphics graphics, int screenWidth,
			int screenHeight) {
		// Stored so the fields match the current canvas size on every call.
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		// The full black fill erases the previous frame, so each stage redraws everything it
		// shows.
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(255, 255, 255);
		switch (stage) {
		case 1:
			// 第一阶段
			if (frame >= 0 && frame <= 70) {// 第1场景
				// Aligns the sky image's right edge with the screen, then shifts it by scrollX.
				// The building uses bgX, so the two layers drift apart at different speeds.
				graphics.drawImage(images[0], scrollX
						+ (this.screenWidth - images[0].getWidth()),
						this.screenHeight - images[0].getHeight(), 0);
				graphics.drawImage(images[1], bgX, this.screenHeight
						- images[1].getHeight(), 0);
				// fadeStep is called once per frame across this range, so the fade advances one
				// step per frame. Each loop count is the fade's frames times the width added per
				// call, so its last frame ends it and the next fade starts from its own base.
				if (frame >= 0 && frame <= 10) {// 黑屏
					fadeStep(graphics, 1, 0, 0, this.screenWidth,
							this.screenHeight, 20, 11 * this.screenWidth, this.screenWidth);
				}
				// Frame 70 is drawn by stage 2, so this fade has five frames.
				if (frame >= 65 && frame <= 70) {// 黑屏
					fadeStep(graphics, 2, 0, 0, this.screenWidth,
							this.screenHeight, 20, 5 * this.screenWidth, this.screenWidth);
				}
			}
			if (frame == 19 || frame == 31) {// “亚马逊丛林管理办公室”出现
				graphics.drawImage(images[2], this.screenWidth >> 1, 0,
						Graphics.HCENTER | Graphics.TOP);
			}
			if (frame == 20 || frame == 21 || frame == 23 || frame == 24
					|| frame == 32 || frame == 33 || frame == 34 || frame == 36
					|| frame == 37) {// “代号：黑色寡妇”出现
				graphics.drawImage(images[3], this.screenWidth >> 1, -10,
						Graphics.HCENTER | Graphics.TOP);
			}
			if (frame == 42) {// 第一组雨点
				graphics.drawImage(images[4], 220, -60, 0);
			}
			if (frame == 43) {// 第二组雨点
				graphics.drawImage(images[4], 180, -20, 0);
			}
			if (frame == 44) {// 第三组雨点
				graphics.drawImage(images[5], 150, -40, 0);
			}
			if (frame == 45) {// 第四组雨点
				graphics.drawImage(images[5], 110, 0, 0);
			}
			if (frame == 46 || frame == 48 || frame == 50 || frame == 52
					|| frame == 54) {// 第一组闪电
				graphics.drawImage(images[6], 50, 0, 0);
			}
			if (frame == 47 || frame == 49 || frame == 51 || frame == 53
					|| frame == 55) {// 第二组闪电
				graphics.drawImage(images[7], 45, 0, 0);
			}
			if (frame == 56 || frame == 57 || frame == 58) {// 第三组闪电
				graphics.drawImage(images[8], 35, -25, 0);
			}
			if (frame == 59 || frame == 60 || frame == 61 || frame == 62) {// 亮一下
				graphics.drawImage(images[9], 40, 165, 0);
			}
			break;
		case 2:
			// Frame 70 is handled by stage 2 but lies outside this range. On that frame only the
			// black background and the first fade step are drawn.
			if (frame >= 71 && frame <= 108) {// 第2场景
				graphics.drawImage(images[10], scrollX + this.screenWidth
						- images[10].getWidth() - 10, 0, 0);
				graphics.drawImage(images[11], bgX + 40, this.screenHeight
						- images[11].getHeight(), 0);
				graphics.drawImage(images[12], bgX, this.screenHeight
						- images[12].getHeight(), 0);
				// Each snake uses a different multiple of shakeOffset, so they jitter by different
				// amounts in different directions.
				graphics.drawImage(images[13], 180 - (shakeOffset << 1),
						40 + shakeOffset * 3, 0);
				graphics.drawImage(images[13], 200 - shakeOffset / 2,
						60 + shakeOffset * 3, 0);
				graphics.drawImage(images[32], 160 - shakeOffset / 2,
						100 + shakeOffset * 5, 0);
				graphics.drawImage(images[13], 70 - (shakeOffset << 1),
						200 + shakeOffset / 2, 0);
				graphics.drawImage(images[32], 10 - shakeOffset * 3,
						200 + shakeOffset / 3, 0);
				graphics.drawImage(images[32], 130 - (shakeOffset << 1),
						200 + shakeOffset / 3, 0);
				graphics.drawImage(images[32], 60 - shakeOffset * 3,
						250 + shakeOffset / 2, 0);
				graphics.drawImage(images[32], 60 - shakeOffset / 2,
						280 + (shakeOffset << 1), 0);
			}// 黑屏
			// A mode-1 fade starting on frame 70 lifts the black overlay over 11 frames, ending at
			// frame 80.
			if (frame >= 70 && frame <= 80) {
				fadeStep(graphics, 1, 0, 0, this.screenWidth, this.screenHeight,
						20, 11 * this.screenWidth, this.screenWidth);
			}// 黑屏
			// Stage 3 starts at frame 108, so this fade has three frames.
			if (frame >= 105 && frame <= 110) {
				fadeStep(graphics, 2, 0, 0, this.screenWidth, this.screenHeight,
						20, 3 * this.screenWidth, this.screenWidth);
			}
			break;
		case 3:
			// Stage 3 begins at frame 108, so frames 108 and 109 show only the black background.
			if (frame >= 110 && frame <= 216) {// 战术会议
				graphics.drawImage(images[14], 0,
						(this.screenHeight - images[0].getHeight()) / 2, 0);// 第3场景
			}
			if (frame >= 110 && frame <= 216) {// 武器架
				graphics.drawImage(images[15], this.screenWidth >> 1, groundY
						- images[15].getHeight(),
						Graphics.HCENTER | Graphics.TOP);
			}
			if (frame >= 116 && frame <= 216) {// 老宅出现
				graphics.drawImage(images[16], this.screenWidth >> 1, groundY
						- images[16].getHeight() - 10,
						Graphics.HCENTER | Graphics.TOP);
				// The two signal images swap on every frame, which makes the signal blink.
				if (frame % 2 == 1) {
					graphics.drawImage(images[17], this.screenWidth / 2 - 38,
							84, 0);
				}
				if (frame % 2 == 0) {
					graphics.drawImage(images[18], this.screenWidth / 2 - 38,
							84, 0);
				}
			}
			// By the time these frames are drawn, the advance step has already moved scrollX down
			// by 10 and bgX up by 10. The plain arrow therefore moves left and its rotated copy
			// moves right.
			if (frame == 117 || frame == 118 || frame == 119 || frame == 120) {// 箭光
				graphics.drawImage(images[19], scrollX + 170, 222, 0);
				graphics.drawRegion(images[19], 0, 0, images[19].getWidth(),
						images[19].getHeight(), Sprite.TRANS_ROT180, bgX, 222,
						0);
			}
			if (frame == 121) {// 嗖完后的狼牙
				graphics.drawImage(images[20], 120, 200, 0);
				graphics.drawRegion(images[20], 0, 0, images[20].getWidth(),
						images[20].getHeight(), Sprite.TRANS_ROT180, 0, 194,
						0);
			}
			if (frame > 121) {// 哟西
				graphics.drawImage(images[21], 220, 222,
						Graphics.HCENTER | Graphics.TOP);
				graphics.drawRegion(images[21], 0, 0, images[21].getWidth(),
						images[21].getHeight(), Sprite.TRANS_ROT180, 0, 212,
						0);
				graphics.drawImage(images[22], 160, 176,
						Graphics.HCENTER | Graphics.TOP);
				graphics.drawRegion(images[22], 0, 0, images[22].getWidth(),
						images[22].getHeight(), Sprite.TRANS_ROT180, 40, 170,
						0);
			}
			// The whole story is rewrapped on every frame from 123 to 216, and wrappedLines is
			// replaced each time.
			if (frame > 122 && frame <= 216) {// 打印出故事
				graphics.setFont(font);
				// 按宽度155把故事分行，遇到'|'强制换行
				wrapLineCount = 0;
				Vector lines = new Vector();
				int start = 0;
				int length = storyText.length();
				// Each pass emits one line. A leading '|' produces an empty line and is skipped.
				while (start < length) {
					wrapLineCount++;
					if (storyText.charAt(start) == '|') {
						lines.addElement("");
						start++;
						continue;
					}
					boolean split = false;
					// Grows the candidate line one character at a time until it meets a '|' or the
					// next character would exceed 155 pixels. Because count starts at 1, each line
					// gets at least one character.
					for (int count = 1; start + count < length; count++) {
						if (storyText.charAt(start + count) == '|') {
							lines.addElement(storyText.substring(start, start
									+ count));
							start += count + 1;
							split = true;
							break;
						}
						// Tests whether adding the next character overflows. With 12-pixel glyphs,
						// 13 characters measure 156, so the line ends at 12.
						if (font.charsWidth(storyText.toCharArray(), start,
								count + 1) > 155) {
							lines.addElement(storyText.substring(start, start
									+ count));
							start += count;
							split = true;
							break;
						}
					}
					// The end of the text was reached with no break, so the remainder becomes the
					// last line.
					if (!split) {
						lines.addElement(storyText.substring(start));
						break;
					}
				}
				int size;
				String[] result = new String[size = lines.size()];
				for (int j = 0; j < size; j++) {
					result[j] = (String) lines.elementAt(j);
				}
				wrappedLines = result;
				// On page 0 the lines are drawn twice through two clips. The first clip shows the
				// finished lines and the second shows only the typed prefix of the current line.
				if (page == 0) {
					// The width grows by one glyph per frame and soon exceeds the line width. The
					// height covers only the rows above the line being typed, at index
					// revealedLines - 2.
					graphics
							.setClip(46, 180, (frame - 122) * charWidth,
									(revealedLines - 2) * lineHeight);
					for (int j = 0; j < wrappedLines.length; j++) {
						graphics.drawString(wrappedLines[j], 46, 180 + j
								* lineHeight, 0);
					}
					// At frame 127 with 12 characters per line, the width is 5 * charWidth, so
					// five characters of the current row show.
					graphics.setClip(46, 180 + (revealedLines - 2)
							* lineHeight, ((frame - 122) % charsPerLine)
							* charWidth, lineHeight);
					for (int j = 0; j < wrappedLines.length; j++) {
						graphics.drawString(wrappedLines[j], 46, 180 + j
								* lineHeight, 0);
					}
				}
				if (page != 0) {
					// Runs only on the first frame of a new page. It draws the previous page's
					// lines at their old positions before the new page's rows start covering them.
					if (needsRedraw) {
						graphics.setClip(46, 180, (frame - 122) * charWidth,
								linesPerPage * lineHeight);
						for (int j = 0; j < wrappedLines.length; j++) {
							graphics.drawString(wrappedLines[j], 46, 180 + j
									* lineHeight - (page - 1) * linesPerPage
									* lineHeight, 0);
						}
						needsRedraw = false;
					}
					// Text is shifted up by page * linesPerPage rows, so the page's first line
					// lands at y 180. The clip then shows the page's completed rows.
					graphics.setClip(46, 180,
							(frame - 122) * charWidth,
							((revealedLines - 2) % linesPerPage) * lineHeight);
					for (int j = 0; j < wrappedLines.length; j++) {
						graphics.drawString(wrappedLines[j], 46, 180 + j
								* lineHeight - page * linesPerPage * lineHeight,
								0);
					}
					// Reveals the typed prefix of the current row, the same way as the second clip
					// on page 0.
					graphics.setClip(46, 180 + (((revealedLines - 2) % linesPerPage))
									* lineHeight,
									((frame - 122) % charsPerLine) * charWidth,
									lineHeight);
					for (int j = 0; j < wrappedLines.length; j++) {
						graphics.drawString(wrappedLines[j], 46, 180 + j
								* lineHeight - page * linesPerPage * lineHeight,
								0);
					}
				}
			}
			break;
		case 4:
			graphics.drawImage(images[14], 0,
					(this.screenHeight - images[14].getHeight()) / 2, 0);// 第4场景
			if (frame >= 217 && frame <= 223) {// 步操带
				graphics.drawImage(images[24], scrollX + 200,
						(this.screenHeight - images[24].getHeight()) / 2, 0);
			}
			if (frame >= 224 && frame <= 230) {// 步操带2
				graphics.drawImage(images[25], bgX - 35,
						(this.screenHeight - images[25].getHeight()) / 2, 0);
			}
			if (frame >= 231 && frame <= 236) {// 轰炸
				graphics.drawImage(images[23], this.screenWidth >> 1, groundY
						- images[23].getHeight() - 40,
						Graphics.HCENTER | Graphics.TOP);
			}
			break;
		case 5:
			graphics.drawImage(images[26], 0, groundY - 26, 0);// 第5场景小船
			graphics.drawImage(images[28], this.screenWidth >> 1, skyY
					- this.screenHeight + 3, Graphics.HCENTER | Graphics.TOP);
			graphics.drawImage(images[30], 160, groundY - 26, 0);
			if (frame >= 246) {
				graphics
						.drawImage(images[27], 16, 138, 0);// 面具
				graphics
						.drawImage(images[29], 88, 63, 0);// 眼睛
				graphics
						.drawImage(images[31], 178, 121, 0);// 进水
			}
			// Stage 6 starts at frame 250, so this fade has two frames.
			if (frame >= 248 && frame <= 250) {// 黑屏
				fadeStep(graphics, 2, 0, 0, this.screenWidth, this.screenHeight,
						20, 2 * this.screenWidth, this.screenWidth);
			}
			break;
		}
		// Offsets and the frame advance only after drawing, so each change shows up on the next
		// call.
		if (stage == 1) {
			// 第一阶段
			if (frame % 4 == 1) {
				scrollX += 1;
			}
			if (frame % 2 == 1) {
				bgX -= 1;
			}
			if (frame == 1) {
				groundY += 1;
			}
			frame++;
			// The check follows the increment, so stage 2 draws frame 70 itself.
			if (frame == 70) {
				stage++;
			}
		} else if (stage == 2) {
			// 第二阶段
			if (frame % 4 == 1) {
				scrollX += 1;
			}
			if (frame % 2 == 1) {
				bgX -= 1;
				// nextInt can be negative, so the offset ranges from -(screenWidth-1)/4 to
				// (screenWidth-1)/4. For a width of 240 that is -59 to 59. It changes every other
				// frame.
				shakeOffset = (random.nextInt() % screenWidth) / 4;
			}
			frame++;
			if (frame == 108) {
				stage++;
			}
		} else if (stage == 3) {
			// 第三阶段
			frame++;
			// Java's % can yield 0 for a negative difference. With 12 characters per line,
			// revealedLines becomes 1 at frame 110 and 2 at frame 122, so revealedLines - 2 is the
			// row being typed.
			if (((frame - 122) % charsPerLine) == 0) {
				revealedLines++;
			}
			// Fires at frame 122, which makes page 0, and then again after every charsPerPage
			// further frames. needsRedraw asks for one repaint of the previous page.
			if (((frame - 122) % charsPerPage) == 0) {
				page++;
				needsRedraw = true;
			}
			// Three frames take groundY from 1 to 151. Once it is above 120 it no longer changes
			// in this stage.
			if (groundY < 120) {
				groundY += 50;
			}
			if (frame == 117 || frame == 118 || frame == 119 || frame == 120) {
				scrollX -= 10;
				bgX += 10;
			}
			if (frame == 216) {
				stage++;
			}
		} else if (stage == 4) {
			// 第四阶段
			frame++;
			// Four steps of -35 followed by two of +5 slide the stairs image in 140 pixels and let
			// it settle back 10. bgX does the same in the other direction for the second image.
			if (frame >= 217 && frame <= 220) {
				scrollX -= 35;
			}
			if (frame == 221 || frame == 222) {
				scrollX += 5;
			}
			if (frame >= 224 && frame <= 227) {
				bgX += 35;
			}
			if (frame == 228 || frame == 229) {
				bgX -= 5;
			}
			// The bombing image is placed relative to groundY, so it drops 200 pixels and then
			// rises 10.
			if (frame >= 231 && frame <= 234) {
				groundY += 50;
			}
			if (frame == 235 || frame == 236) {
				groundY -= 5;
			}
			if (frame == 237) {
				stage++;
			}
		} else if (stage == 5) {
			// 第五阶段
			frame++;
			// Frames 238 to 240 move groundY from 341 to 11 and skyY from 0 to 330. Frames 242 and
			// 243 give back 7 each, ending at 25 and 316, so the boat layers close toward each
			// other.
			if (frame >= 238 && frame < 241) {
				groundY -= 110;
				skyY += 110;
			}
			if (frame == 242 || frame == 243) {
				groundY += 7;
				skyY -= 7;
			}
			if (frame == 250) {
				stage++;
			}
		} else if (stage == 6) {
			// No case draws stage 6, so this and every later call show only the black fill and
			// return true.
			finished = true;
		}
		return finished;
	}

	/**
	 * Draws one step of a full-width black overlay whose alpha comes from fadeAlpha. Mode 1 starts
	 * at 0xFF and drops by 20 per call. Mode 2 starts at 0 and rises by 20. Each call adds
	 * writeCount to the shared fadeCounter. With a width of 240 and a loopCount of 11 * 240, the
	 * 11th call reaches 2640, returns true and resets the counter. The start alpha is only chosen
	 * when the counter is 0.
	 */
	private static boolean fadeStep(Graphics graphics, int mode, int x, int y,
			int width, int height, int transSpeed, int loopCount, int writeCount) {
		// The new array is all zeros, so after the alpha is ORed in, every pixel is black.
		int[] buffer = new int[width * height];
		// The starting alpha is chosen only at the start of a fade. Later calls keep stepping the
		// static fadeAlpha.
		if (fadeCounter == 0) {
			if (mode == 1) {
				fadeAlpha = 0xFF;
			} else if (mode == 2) {
				fadeAlpha = 0;
			}
		}
		for (int i = 0; i < buffer.length; i++) {
			// The low 24 bits stay 0, so only the alpha channel varies.
			buffer[i] = (fadeAlpha << 24) | (buffer[i] & 0x00FFFFFF);
		}
		// The last argument, true, makes drawRGB blend using each pixel's alpha instead of
		// painting opaque black.
		graphics.drawRGB(buffer, 0, width, 0, 0, width, height, true);
		fadeCounter += writeCount;
		// Resetting to 0 lets the next fade pick its own starting alpha.
		if (fadeCounter >= loopCount) {
			fadeCounter = 0;
			return true;
		} else {
			if (mode == 1) {
				fadeAlpha -= 20;
			} else if (mode == 2) {
				fadeAlpha += 20;
			}
			return false;
		}
	}

	/**
	 * Shared by all calls and instances. Mode 1 walks down from 255 and mode 2 walks up from 0, in
	 * steps of 20.
	 */
	private static int fadeAlpha = 0;
}
