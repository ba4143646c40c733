/*
 * Static helpers for a MIDP game screen built on javax.microedition.lcdui: text measuring and line
 * splitting, outlined text, boxes and bars, random numbers, a reusable pixel buffer, and
 * frame-by-frame screen transitions. Text is measured with a shared small system font and split
 * into lines in one of three ways: by a fixed character count, by a width estimate based on one
 * CJK character, or by exact font measurement. drawPixelBand refills the shared pixel buffer only
 * when the requested color differs from the last fill, then blits it with drawRGB. The three
 * transition methods share the public transitionStep counter. Each call draws one frame and
 * advances the counter; when the effect ends, the method resets the counter to zero and returns
 * true. Callers therefore run one transition at a time and call it once per frame until it reports
 * completion.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RenderUtil {
    private static Random random = new Random();
    public static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Width in pixels of one CJK ideograph in plainFont. splitByWidth divides 250 by this value to
     * estimate how many characters fit on a line.
     */
    public static final int cjkCharWidth = plainFont.stringWidth("\u4e2d");
    /**
     * One pixel less than the font height, so wrapped lines drawn by drawWrappedString sit
     * slightly tighter than the font's own spacing.
     */
    public static final int lineHeight = plainFont.getHeight() - 1;
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    /**
     * Holds screenWidth times a quarter of screenHeight entries, 240 * 80 = 19200, which is room
     * for a band of up to 80 full-width rows.
     */
    private static int[] pixelBuffer = new int[screenWidth * (screenHeight >> 2)];
    private static int alphaLevel = 170;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int scrollIndex = 0;
    /**
     * Puts alphaLevel into the top byte of an ARGB value, 170 << 24.
     */
    public static int alphaColor = alphaLevel << 24;
    /**
     * The color currently stored in the pixel buffer. It starts at 0, matching the zeroed new
     * array, so a first request for color 0 skips the fill entirely.
     */
    private static int bufferFillColor = 0;
    /**
     * Frame counter shared by all transitions; it must be zero when a transition starts, and each
     * transition sets it back to zero when it finishes.
     */
    public static int transitionStep = 0;
    private static int fadeAlpha = 0;

    public static final int measureString(String text) {
        return plainFont.stringWidth(text);
    }

    /**
     * Measures with whatever font was last set on this Graphics rather than plainFont, so the
     * result follows the caller's setFont.
     */
    public static final int measureStringOn(Graphics graphics, String text) {
        Font font = graphics.getFont();
        return font.stringWidth(text);
    }

    // Draws the text in lines of 12 characters and returns the number of lines
    public static int drawWrappedString(Graphics graphics, String text, int x, int y, int lineWidth) {
        // The count rounds up: 25 characters give 25 / 12 = 2 full lines plus one for the
        // remainder, so 3 lines.
        int lineCount = text.length() / 12;
        if(text.length() % 12 != 0) {
            ++lineCount;
        }

        for(int line = 0; line < lineCount; ++line) {
            String part;
            if((line + 1) * 12 > text.length()) {
                part = text.substring(line * 12, text.length());
            } else {
                part = text.substring(line * 12, (line + 1) * 12);
            }

            // Anchor 33 is HCENTER | BOTTOM, so each line is centered on x, and its bottom edge
            // sits at y plus one lineHeight per earlier line.
            graphics.drawString(part, x, y + line * lineHeight, 33);
        }

        return lineCount;
    }

    public static void drawCircle(Graphics graphics, int centerX, int centerY, int radius) {
        // The bounding square has side 2 * radius and is centered on the given point; an arc from
        // 0 through 360 degrees closes the circle.
        graphics.drawArc(centerX - radius, centerY - radius, radius * 2, radius * 2, 0, 360);
    }

    public static Image loadImage(String path) {
        try {
            // A path without ".png" gets the extension appended, so "title" loads "title.png".
            if(path.indexOf(".png") == -1) {
                path = path + ".png";
            }

            return Image.createImage(path);
        } catch (Exception e) {
            // Any failure, including a missing resource, yields null, so callers must check the
            // result before drawing it.
            return null;
        }
    }

    public static void drawOutlinedString(Graphics graphics, String text, int x, int y, int anchor, int outlineColor, int color) {
        // When both colors match, the outline would vanish under the main text, so the four extra
        // draws are skipped.
        if(outlineColor != color) {
            graphics.setColor(outlineColor);
            // Copies shifted one pixel right, left, down and up form the outline. The main text is
            // drawn last so it covers their centers.
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
            graphics.drawString(text, x, y - 1, anchor);
        }

        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    public static void drawOutlinedChar(Graphics graphics, char ch, int x, int y, int anchor, int outlineColor, int color) {
        if(16777215 != color) {
            graphics.setColor(16777215);
            graphics.drawChar(ch, x + 1, y, 36);
            graphics.drawChar(ch, x - 1, y, 36);
            graphics.drawChar(ch, x, y + 1, 36);
            graphics.drawChar(ch, x, y - 1, 36);
        }

        graphics.setColor(color);
        graphics.drawChar(ch, x, y, 36);
    }

    public static final int abs(int value) {
        // Integer.MIN_VALUE negates to itself, so for that one input the result stays negative.
        return value < 0? -value:value;
    }

    public static final int randomInRange(int min, int max) {
        // The modulo yields 0 to max - min, and the shift moves that to min..max. For example, min
        // 3 and max 5 take the value modulo 3, giving 3..5. When max is exactly min - 1 the
        // divisor is zero and an ArithmeticException is thrown.
        return abs(random.nextInt()) % (max - min + 1) + min;
    }

    public static final int randomInt(int bound) {
        // nextInt can be negative and Java's % keeps the sign of the dividend, so the result lies
        // in -(bound-1)..bound-1; bound 4 gives -3..3.
        return random.nextInt() % bound;
    }

    public static final int randomIndex(int bound) {
        // Taking abs first keeps the result in 0..bound-1 for every value except the MIN_VALUE
        // case noted at abs.
        return abs(random.nextInt()) % bound;
    }

    public static int randomJitter(int x, int y, int range) {
        random.nextInt();
        int value = random.nextInt();
        // A negative value maps to -3..0 minus 2, that is -5..-2, and a non-negative one to 2..5,
        // so the result is never in -1..1.
        return value < 0?value % 4 - 2:value % 4 + 2;
    }

    public static boolean rectsIntersect(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        // The comparisons are strict, so rectangles that only share an edge do not count: x1 = 0
        // with width1 = 10 and x2 = 10 gives 10 > 10, which is false.
        return x1 + width1 > x2 && x1 < x2 + width2 && y1 + height1 > y2 && y1 < y2 + height2;
    }

    // Fills the pixel buffer with the color when it changed and draws a band of 66 rows
    public static void drawPixelBand(Graphics graphics, int color, int x, int y, int width, int height) {
        boolean useStrips = false;
        // For a 320-pixel screen the buffer holds 80 rows.
        int rows = screenHeight >> 2;
        // With the 240 by 320 sizes, 80 rows is not below 66, so only the second test matters.
        // Strips are used when width * 66 would exceed the 19200 entries, that is, when width is
        // over 290.
        if(66 > rows && width == screenWidth || width * 66 > pixelBuffer.length) {
            useStrips = true;
        }

        if(bufferFillColor != color) {
            int total = screenWidth * rows;

            // Unrolled fill: blocks of 1000, then 100, then 10, then single entries
            int thousandsEnd = total / 1000 * 1000;
            // Each pass fills ten blocks of 100. Nine index steps happen inside the body, and the
            // loop's own += 100 supplies the tenth, so each pass advances 1000.
            for(int index = 0; index < thousandsEnd; index += 100) {
                fillPixels(index, color);
                index += 100;
                fillPixels(index, color);
                index += 100;
                fillPixels(index, color);
                index += 100;
                fillPixels(index, color);
                index += 100;
                fillPixels(index, color);
                index += 100;
                fillPixels(index, color);
                index += 100;
                fillPixels(index, color);
                index += 100;
                fillPixels(index, color);
                index += 100;
                fillPixels(index, color);
                index += 100;
                fillPixels(index, color);
            }

            // For 19200 entries this gives 19200, so the tens and single-entry loops below run
            // zero times. They only matter for totals that do not end in 00.
            int hundredsEnd = thousandsEnd + (total - thousandsEnd) / 100 * 100;

            for(int index = thousandsEnd; index < hundredsEnd; index += 100) {
                fillPixels(index, color);
            }

            int tensEnd = hundredsEnd + (total - hundredsEnd) / 10 * 10;

            for(int index = hundredsEnd; index < tensEnd; index += 10) {
                int value = color;
                int position = index;
                pixelBuffer[position] = value;
                ++position;
                pixelBuffer[position] = value;
                ++position;
                pixelBuffer[position] = value;
                ++position;
                pixelBuffer[position] = value;
                ++position;
                pixelBuffer[position] = value;
                ++position;
                pixelBuffer[position] = value;
                ++position;
                pixelBuffer[position] = value;
                ++position;
                pixelBuffer[position] = value;
                ++position;
                pixelBuffer[position] = value;
                ++position;
                pixelBuffer[position] = value;
            }

            for(int index = tensEnd; index < total; ++index) {
                pixelBuffer[index] = color;
            }

            // Recording the fill color lets later calls with the same color skip every loop above.
            bufferFillColor = color;
        }

        if(useStrips) {
            for(int strip = 0; strip < 4; ++strip) {
                // Each strip reads the first 16 buffer rows and stacks four of them at y, y+16,
                // y+32 and y+48, covering 64 rows. Only width * 16 entries are read, which fits
                // for wide bands.
                graphics.drawRGB(pixelBuffer, 0, width, 0, y + strip * 16, width, 16, true);
            }
        } else {
            // Reads 66 rows of width entries; the test above guarantees width * 66 fits the
            // buffer. The true flag makes the top byte of each pixel act as alpha.
            graphics.drawRGB(pixelBuffer, 0, width, 0, y, width, 66, true);
        }

    }

    // Writes the color into 100 consecutive buffer entries starting at index
    private static void fillPixels(int index, int color) {
        // The caller must keep index + 99 inside the buffer. drawPixelBand only calls this below
        // its rounded-down block ends, which never pass the buffer length.
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
        ++index;
        pixelBuffer[index] = color;
    }

    // Splits text into lines of about 250 pixels; two digits count as one wide character
    public static String[] splitByWidth(String text, int maxWidth) {
        // For example, with cjkCharWidth 12 and 25 characters, 300 / 250 = 1, and the next test
        // adds one, giving 2 lines. With 20 characters the product 240 / 250 is 0, and the check
        // below raises the count to 1.
        int lineCount = text.length() * cjkCharWidth / 250;
        if(text.length() * cjkCharWidth / 250 != 0) {
            ++lineCount;
        }

        if(lineCount == 0) {
            lineCount = 1;
        }

        String[] lines = new String[lineCount];
        int digitCount = 0;

        for(int line = 0; line < lineCount; ++line) {
            // A line holds about 250 / cjkCharWidth characters, 20 when the width is 12. Every two
            // digits seen so far shift the start one place right, because a pair of digits is
            // counted as one wide character.
            int start = line * 250 / cjkCharWidth + digitCount / 2;
            int end = (line + 1) * 250 / cjkCharWidth + digitCount / 2;

            for(int index = start; index < end && index < text.length(); ++index) {
                char ch;
                if((ch = text.charAt(index)) >= '0' && ch <= '9') {
                    ++digitCount;
                    if(digitCount % 2 == 0) {
                        // Each second digit extends this line by one character, matching the shift
                        // applied to later starts.
                        ++end;
                    }
                }
            }

            if(start > text.length()) {
                // Leaving early keeps the remaining array entries null, so callers must allow for
                // null lines.
                break;
            }

            if(end > text.length()) {
                // Clamping keeps the last line from reading past the text; a start equal to the
                // length yields an empty string.
                end = text.length();
            }

            lines[line] = text.substring(start, end);
        }

        return lines;
    }

    // Splits text at the separator and wherever a line would exceed maxWidth
    public static String[] splitByCharWidth(String text, int maxWidth, Font font, char separator) {
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();

        while(start < length) {
            // A separator at the start of a line produces an empty line, so two separators in a
            // row give a blank line between texts.
            if(text.charAt(start) == separator) {
                lines.addElement("");
                ++start;
                continue;
            }

            boolean split = false;

            // Measures characters start through start + count, that is count + 1 of them. The
            // first character is always kept, so one character wider than maxWidth still becomes a
            // line, and the loop always moves forward.
            for(int count = 1; start + count < length; ++count) {
                if(text.charAt(start + count) == separator) {
                    lines.addElement(text.substring(start, start + count));
                    // Skips past the separator so it is not part of either line. For "ab" followed
                    // by a separator at the very end, the result is just "ab", with no trailing
                    // empty line.
                    start += count + 1;
                    split = true;
                    break;
                }

                if(font.charsWidth(text.toCharArray(), start, count + 1) > maxWidth) {
                    lines.addElement(text.substring(start, start + count));
                    // The character that overflowed is not consumed; it starts the next line.
                    start += count;
                    split = true;
                    break;
                }
            }

            if(!split) {
                // With no separator and no overflow found, the rest fits and becomes the final
                // line. An empty text never enters the loop and yields an empty array.
                lines.addElement(text.substring(start));
                break;
            }
        }

        int size = lines.size();
        String[] result = new String[size];

        for(int index = 0; index < size; ++index) {
            result[index] = (String)lines.elementAt(index);
        }

        return result;
    }

    public static final int indexOfString(String value, String[] values) {
        // A null or empty value returns -1 without scanning. Otherwise the first equal entry wins
        // when values contains duplicates, and null entries are tolerated because equals is called
        // on value.
        if(value != null && value.length() > 0) {
            for(int index = 0; index < values.length; ++index) {
                if(value.equals(values[index])) {
                    return index;
                }
            }
        }

        return -1;
    }

    public static void drawLabel(Graphics graphics, int x, int y, int width, int height, String text, int textColor) {
        graphics.setColor(16777215);
        // The frame is drawn one pixel outside the area and then the fill covers the interior,
        // leaving a one-pixel border. Anchor 20 is TOP | LEFT.
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, 20);
    }

    public static void drawBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(16777215);
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
    }

    public static void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int fillColor, int backColor, int percent) {
        graphics.setColor(16777215);
        graphics.drawRect(x - 1, y - 1, width + 1, 6);
        graphics.setColor(16711680);
        // The clip width is percent * width / 100, so 50 percent of 80 gives 40 px of red; the
        // full-screen clip is restored for later drawing.
        graphics.setClip(x - 1, y, percent * width / 100, 100);
        // The fill spans the full width, but the clip set above shows only the percent portion.
        graphics.fillRect(x, y - 2, width, 7);
        // Resetting to the full screen discards any clip the caller had set before this call.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, int borderColor, int fillColor) {
        graphics.setColor(0);
        graphics.drawRect(0, 39, width + 1, height + 1);
        graphics.setColor(16777215);
        graphics.fillRect(1, 40, width, height);
    }

    public static void clearScreen(Graphics graphics) {
        graphics.setColor(16777215);
        // The clip is reset first so the fill reaches the whole screen, and it stays at full
        // screen for later drawing.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static Image createTranslucentImage(int width, int height, int mode) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(-1607257293);
        graphics.fillRect(0, 0, width, height);
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);

        for(int index = 0; index < pixels.length; ++index) {
            if((pixels[index] & 0xa0333333) == -1607257293) {
                pixels[index] &= 0xa0333333;
            }
        }

        // The pixels read back are turned into a new image whose top byte in each pixel is treated
        // as alpha.
        return Image.createRGBImage(pixels, width, height, true);
    }

    public static String[] splitString(String text, String delimiter) {
        Vector parts = new Vector();
        int start = 0;

        // Collects the text between successive delimiters, so "a,,b" split on "," gives "a", "",
        // "b". The delimiter must be non-empty: with an empty delimiter indexOf keeps returning
        // the same position and the loop never ends.
        for(int found = text.indexOf(delimiter); found < text.length() && found != -1; found = text.indexOf(delimiter, found + delimiter.length())) {
            parts.addElement(text.substring(start, found));
            start = found + delimiter.length();
        }

        // The last part is everything after the last delimiter.
        parts.addElement(text.substring(start));
        // Text with no delimiter, including empty text, yields a one-element array holding the
        // whole text.
        String[] result = new String[parts.size()];

        for(int index = 0; index < parts.size(); ++index) {
            result[index] = (String)parts.elementAt(index);
        }

        return result;
    }

    // Mode 1 fades out from opaque, mode 2 fades in from transparent; returns true when finished
    public static boolean fadeTransition(Graphics graphics, int mode, int x, int y, int width, int height, int speed, int color, int duration) {
        int[] pixels = new int[width * height];
        // Alpha is only set on the first frame of a transition; later frames continue from the
        // value left by the previous call.
        if(transitionStep == 0) {
            if(mode == 1) {
                fadeAlpha = 255;
            } else if(mode == 2) {
                fadeAlpha = 0;
            }
        }

        for(int index = 0; index < pixels.length; ++index) {
            // The array is newly allocated and zeroed, so every pixel's color part is 0 and only
            // the alpha byte varies.
            pixels[index] = fadeAlpha << 24 | pixels[index] & 16777215;
        }

        graphics.drawRGB(pixels, 0, width, 0, 0, width, height, true);
        // Each call adds 50, so the effect ends on the 60th call. Mode 1 draws alpha 255, 251, and
        // so on down to 255 - 4 * 59 = 19 on its last frame; mode 2 climbs from 0 to 236.
        transitionStep += 50;
        if(transitionStep >= 3000) {
            transitionStep = 0;
            return true;
        } else {
            if(mode == 1) {
                fadeAlpha -= 4;
            } else if(mode == 2) {
                fadeAlpha += 4;
            }

            return false;
        }
    }

    public static boolean wipeTransition(Graphics graphics, int direction, int x, int width, int height, int color) {
        graphics.setColor(0);
        if(direction == 0) {
            // Direction 0 covers everything right of 9 * transitionStep, so the covered area
            // shrinks from the left; the other direction covers a growing area from the left edge.
            graphics.fillRect(9 * transitionStep, 0, width, height);
        } else {
            graphics.fillRect(0, 0, 9 * transitionStep, height);
        }

        // For width 240, step 27 gives 243 > 240, so the 28th call draws the last frame and
        // returns true.
        if(9 * transitionStep > width) {
            transitionStep = 0;
            return true;
        } else {
            ++transitionStep;
            return false;
        }
    }

    public static boolean checkerTransition(Graphics graphics, int mode, int x, int width, int height, int speed, int color) {
        graphics.setColor(0);
        int column;
        int row;
        if(mode == 0) {
            // Only whole 20-pixel cells are drawn, because width / 20 rounds down: a width of 250
            // covers just the first 240 pixels.
            for(column = 0; column < width / 20; ++column) {
                for(row = 0; row < height / 20; ++row) {
                    // Each cell's square shrinks by 2 pixels per step and reaches size 0 at step
                    // 10.
                    graphics.fillRect(column * 20, row * 20, 20 - 2 * transitionStep, 20 - 2 * transitionStep);
                }
            }
        } else {
            for(column = 0; column < width / 20; ++column) {
                for(row = 0; row < height / 20; ++row) {
                    graphics.fillRect(column * 20, row * 20, 2 * transitionStep, 2 * transitionStep);
                }
            }
        }

        // The effect ends when the step reaches 11, on the 12th call.
        if(2 * transitionStep > 20) {
            transitionStep = 0;
            return true;
        } else {
            ++transitionStep;
            return false;
        }
    }

    // Formats a value given in tenths of a percent, e.g. 1234 as "123.4%"
    public static String formatPercent(int value) {
        String text = "";
        int digit;
        // value / 100 is the whole part above ten, not a single digit: for 1234 it is 12, then 3
        // and 4 follow. It is omitted when 0, so 57 gives "5.7%" and 0 gives "0.0%". Non-negative
        // input is expected.
        if((digit = value / 100) != 0) {
            text = text + digit;
        }

        digit = value / 10 % 10;
        text = text + digit + ".";
        digit = value % 10;
        text = text + digit + "%";
        return text;
    }

    static {
        int[] sineTable = new int[]{0, 178, 350, 512, 658, 784, 886, 962, 1008, 1024, 1008, 962, 886, 784, 658, 512, 350, 178, 0, -178, -350, -512, -658, -784, -886, -962, -1008, -1024, -1008, -962, -886, -784, -658, -512, -350, -178};
        int[] cosineTable = new int[]{1024, 1008, 962, 886, 784, 658, 512, 350, 178, 0, -178, -350, -512, -658, -784, -886, -962, -1008, -1024, -1008, -962, -886, -784, -658, -512, -350, -178, 0, 178, 350, 512, 658, 784, 886, 962, 1008};
    }
}
