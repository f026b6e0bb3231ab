import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Sprite entry format (one pack entry = one sprite; read by load(byte[] data, int offset)).
 * All numbers big-endian, like the packs. u8/u16/u32 unsigned, s16 signed.
 *
 *     u8   paletteCount                    P >= 1
 *     P x  u32 colour                      ARGB; everything the sprite draws in palette p is this
 *                                          one flat colour (alpha 0 = draws nothing). A font
 *                                          sprite's palette p is its text colour p.
 *     u16  moduleCount                     M <= 256
 *     M x  { u8 type; u16 width; u16 height }
 *                                          type 0 = box, drawn as a filled rectangle of its size;
 *                                          type 1 = marker, never drawn, only gives a rectangle or
 *                                          a point (layout boxes, anchor points)
 *     u16  frameCount                      F
 *     F x  {
 *          s16 x; s16 y; u16 w; u16 h      bounds of the frame relative to the draw point
 *          u8  partCount                   K <= 127
 *          K x { u8 module; s16 x; s16 y; u8 flags }
 *                                          a module placed at (x, y) relative to the draw point
 *          }
 *     u16  animCount                       A
 *     A x  {
 *          u8  length                      L >= 1
 *          L x { u16 frame; u8 duration; s16 x; s16 y; u8 flags }
 *                                          duration in ticks, offset added to the draw point,
 *                                          flags XORed with the draw flags
 *          }
 *
 * Draw flags: bit 0 mirrors in x, bit 1 mirrors in y, bit 2 rotates 90 degrees clockwise (after
 * the mirrors). The art is a blank placeholder: a frame draws as flat boxes of its modules' sizes
 * in the colour of the current palette. Text has no glyph art: it is drawn and measured with the
 * device font; a backslash followed by a digit d in a string switches to palette d.
 */
public class Sprite {

    // Shared ARGB scratch buffer; SpriteCache grows it when a frame does not fit.
    static int[] pixelBuffer = new int[3480];
    // Draw flags 0..7 to the MIDP transforms: NONE, MIRROR, MIRROR_ROT180, ROT180, ROT90,
    // MIRROR_ROT90, MIRROR_ROT270, ROT270.
    static int[] flagTransforms = {0, 2, 1, 3, 5, 7, 4, 6};

    // Size of the last string measured by measureText.
    static int textWidth;
    static int textHeight;

    /**
     * One font measures and draws every text, so widths from wrapText and stringWidth match what
     * drawSubstring draws.
     */
    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * A scratch box shared by all sprites. drawAnimFrame reads its offset out of it before
     * drawFrame overwrites it for each part.
     */
    private static int[] rect = new int[4];

    // Palettes: paletteColors[p][0] is the colour of palette p; paletteColors[p][1] is
    // transparent, the background of the frames SpriteCache pre-renders.
    int paletteCount;
    int[][] paletteColors;
    private int palette;

    // Modules.
    byte[] moduleTypes;
    private short[] moduleWidths;
    private short[] moduleHeights;
    byte[] moduleByteWidths;
    byte[] moduleByteHeights;
    Image[][] moduleImages;
    // The pixels SpriteCache decodes: every module is one bit per pixel, all 0, so it shows as
    // palette colour 0 (all modules share the same zero bytes, at offset 0).
    byte[] encodedPixels;
    int[] pixelOffsets;
    int encoding;
    int mask;
    int shift;

    // Frames: frames[f] = {x, y, w, h}; the parts of frame f are frameStart[f] ..
    // frameStart[f] + partCounts[f] - 1.
    short[][] frames;
    byte[] partCounts;
    short[] frameStart;
    byte[] partIds;
    short[] partX;
    short[] partY;
    byte[] partFlags;

    // Animations: the animation frames of animation a are animStart[a] ..
    // animStart[a] + animLengths[a] - 1.
    short[] animStart;
    private byte[] animLengths;
    private short[] animFrames;
    private byte[] animDurations;
    private short[] animX;
    private short[] animY;
    byte[] animFlags;

    // Extra pixels between the lines of a wrapped text.
    int lineSpacing;

    Sprite() {
    }

    void load(byte[] data, int offset) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));

            paletteCount = in.readUnsignedByte();
            paletteColors = new int[paletteCount][];
            for (int p = 0; p < paletteCount; p++) {
                // Slot 1 is 0, which is fully transparent.
                paletteColors[p] = new int[]{in.readInt(), 0};
            }

            int modules = in.readUnsignedShort();
            int size = 0;
            moduleTypes = new byte[modules];
            moduleWidths = new short[modules];
            moduleHeights = new short[modules];
            moduleByteWidths = new byte[modules];
            moduleByteHeights = new byte[modules];
            for (int m = 0; m < modules; m++) {
                moduleTypes[m] = in.readByte();
                moduleWidths[m] = (short) in.readUnsignedShort();
                moduleHeights[m] = (short) in.readUnsignedShort();
                // The byte copies keep only the low 8 bits, so a width of 300 becomes 44.
                moduleByteWidths[m] = (byte) moduleWidths[m];
                moduleByteHeights[m] = (byte) moduleHeights[m];
                size = Math.max(size, moduleWidths[m] * moduleHeights[m]);
            }
            // One bit per pixel of the largest module, plus one byte: a 10x10 module needs 13
            // bytes, all left at 0.
            encodedPixels = new byte[size / 8 + 1];
            pixelOffsets = new int[modules];
            encoding = 512;

            int count = in.readUnsignedShort();
            frames = new short[count][];
            partCounts = new byte[count];
            frameStart = new short[count];
            // Parts are read into growing arrays, as their total is not in the header.
            int parts = 0;
            // The part arrays start with room for one part per frame and grow through grow when
            // full.
            partIds = new byte[count];
            partX = new short[count];
            partY = new short[count];
            partFlags = new byte[count];
            for (int f = 0; f < count; f++) {
                frames[f] = new short[]{in.readShort(), in.readShort(), (short) in.readUnsignedShort(), (short) in.readUnsignedShort()};
                // Read signed; the format keeps K <= 127, so counts stay non-negative.
                partCounts[f] = in.readByte();
                // frameStart is a short, so the parts of all earlier frames must total at most
                // 32767.
                frameStart[f] = (short) parts;
                for (int k = 0; k < partCounts[f]; k++) {
                    if (parts == partIds.length) {
                        partIds = grow(partIds, parts);
                        partX = grow(partX, parts);
                        partY = grow(partY, parts);
                        partFlags = grow(partFlags, parts);
                    }
                    // Module indices are stored signed and always read with & 255, so values 0 to
                    // 255 reach up to 256 modules.
                    partIds[parts] = in.readByte();
                    partX[parts] = in.readShort();
                    partY[parts] = in.readShort();
                    partFlags[parts] = in.readByte();
                    parts++;
                }
            }

            count = in.readUnsignedShort();
            animStart = new short[count];
            animLengths = new byte[count];
            int total = 0;
            animFrames = new short[count];
            animDurations = new byte[count];
            animX = new short[count];
            animY = new short[count];
            animFlags = new byte[count];
            for (int a = 0; a < count; a++) {
                // Lengths are signed bytes read with & 255, so an animation can have up to 255
                // frames.
                animLengths[a] = in.readByte();
                animStart[a] = (short) total;
                for (int i = 0; i < (animLengths[a] & 255); i++) {
                    if (total == animFrames.length) {
                        animFrames = grow(animFrames, total);
                        animDurations = grow(animDurations, total);
                        animX = grow(animX, total);
                        animY = grow(animY, total);
                        animFlags = grow(animFlags, total);
                    }
                    animFrames[total] = (short) in.readUnsignedShort();
                    animDurations[total] = in.readByte();
                    animX[total] = in.readShort();
                    animY[total] = in.readShort();
                    animFlags[total] = in.readByte();
                    total++;
                }
            }
            in.close();
        } catch (Exception ex) {
            // An entry that does not parse leaves the sprite as far as it was read.
        }
    }

    private static byte[] grow(byte[] a, int n) {
        // New capacity is n * 2 + 8: from 0 it grows to 8, then 24, then 56.
        byte[] b = new byte[n * 2 + 8];
        System.arraycopy(a, 0, b, 0, n);
        return b;
    }

    private static short[] grow(short[] a, int n) {
        short[] b = new short[n * 2 + 8];
        System.arraycopy(a, 0, b, 0, n);
        return b;
    }

    /** Builds the module images of modules first..last (last -1: up to the last module) in a palette. */
    void buildModuleImages(int palette, int first, int last, int option) {
        // option is always -1; its meaning is not known.
        if (last < 0) {
            last = moduleTypes.length - 1;
        }
        if (moduleImages == null) {
            // Image arrays are allocated for a palette only when it is first used.
            moduleImages = new Image[paletteCount][];
        }
        if (moduleImages[palette] == null) {
            moduleImages[palette] = new Image[moduleTypes.length];
        }
        for (int m = first; m <= last; m++) {
            // Markers (type 1) get no image. A module already built is skipped, so repeated calls
            // for shared modules build nothing.
            if (moduleTypes[m] == 0 && moduleImages[palette][m] == null) {
                int[] argb = new int[moduleWidths[m] * moduleHeights[m]];
                for (int i = 0; i < argb.length; i++) {
                    argb[i] = paletteColors[palette][0];
                }
                // processAlpha is true, so the palette alpha is kept and alpha 0 gives an
                // invisible image.
                moduleImages[palette][m] = Image.createRGBImage(argb, moduleWidths[m], moduleHeights[m], true);
            }
        }
    }

    /** Builds the images of the modules one frame uses, in a palette. */
    void buildFrameImages(int palette, int frame) {
        for (int k = frameStart[frame]; k < frameStart[frame] + partCounts[frame]; k++) {
            // Each part builds only its own module.
            buildModuleImages(palette, partIds[k] & 255, partIds[k] & 255, -1);
        }
    }

    /** Frees the encoded pixel data once the module images are built. */
    void freePixels() {
        encodedPixels = null;
    }

    void setMode(int a, int b) {
        // Always called as (0, 1) around the image building; its meaning is not known and the
        // placeholder art needs nothing from it.
    }

    void release() {
        // After release, drawFrame falls back to fillRect until the images are built again.
        moduleImages = null;
        encodedPixels = null;
    }

    void setColor(int palette, int argb) {
        // Module images already built keep their old colour; only later builds and the fillRect
        // fallback use the new one.
        paletteColors[palette][0] = argb;
    }

    void setPalette(int p) {
        // An index past the palettes falls back to palette 0.
        palette = p < paletteCount ? p : 0;
    }

    int getPalette() {
        return palette;
    }

    void setCharMap(short[] charMap) {
        // The character map of a font sprite; the device font needs none.
    }


    int getFrameCount(int anim) {
        return animLengths[anim] & 255;
    }

    int getFrameIndex(int anim, int i) {
        return animFrames[animStart[anim] + i];
    }

    int getFrameDuration(int anim, int i) {
        return animDurations[animStart[anim] + i] & 255;
    }

    int getAnimFrameX(int animFrame) {
        return animX[animFrame];
    }

    int getAnimFrameY(int animFrame) {
        return animY[animFrame];
    }

    int getFrameX(int frame) {
        return frames[frame][0];
    }

    int getFrameY(int frame) {
        return frames[frame][1];
    }

    int getFrameWidth(int frame) {
        return frames[frame][2];
    }

    int getFrameHeight(int frame) {
        return frames[frame][3];
    }

    int width(int module) {
        return moduleWidths[module];
    }

    int height(int module) {
        return moduleHeights[module];
    }

    int anchorX(int frame, int part) {
        return partX[frameStart[frame] + part];
    }

    int anchorY(int frame, int part) {
        return partY[frameStart[frame] + part];
    }

    /** out = {left, top, right, bottom} of the frame drawn at (x, y) with the flags. */
    void getBounds(int[] out, int frame, int x, int y, int flags) {
        out[0] = frames[frame][0];
        out[1] = frames[frame][1];
        out[2] = frames[frame][2];
        out[3] = frames[frame][3];
        // The flags turn the box around the draw point before it moves to (x, y); width and height
        // then become right and bottom. Frame {0, -10, 10, 20} at (100, 50) with flag 1 gives {90,
        // 40, 100, 60}.
        transform(out, flags);
        out[0] += x;
        out[1] += y;
        out[2] += out[0];
        out[3] += out[1];
    }

    /** out = {x, y, w, h} of part k of the frame. */
    void getFrameBounds(int frame, int k, int[] out, int flags) {
        int part = frameStart[frame] + k;
        int module = partIds[part] & 255;
        out[0] = partX[part];
        out[1] = partY[part];
        out[2] = moduleWidths[module];
        out[3] = moduleHeights[module];
        transform(out, flags);
    }

    // Moves the box {x, y, w, h} (relative to the draw point) as the draw flags turn it.
    private static void transform(int[] r, int flags) {
        if ((flags & 1) != 0) {
            // Mirroring maps [x, x + w) to [-x - w, -x).
            r[0] = -r[0] - r[2];
        }
        if ((flags & 2) != 0) {
            r[1] = -r[1] - r[3];
        }
        // Rotation comes after the mirrors, as in the format: a point (x, y) goes to (-y, x), so
        // box {2, 3, 4, 5} becomes {-8, 2, 5, 4}.
        if ((flags & 4) != 0) {
            int x = r[0];
            int w = r[2];
            r[0] = -r[1] - r[3];
            r[1] = x;
            r[2] = r[3];
            r[3] = w;
        }
    }


    /** Draws a frame at (x, y); the last two arguments are always 0 and their meaning is not known. */
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int a, int b) {
        // Graphics.setColor ignores the alpha byte, so the fallback fill is opaque whatever the
        // palette alpha.
        int colour = paletteColors[palette][0];
        g.setColor(colour);
        for (int k = 0; k < partCounts[frame]; k++) {
            int module = partIds[frameStart[frame] + k] & 255;
            if (moduleTypes[module] != 0) {
                continue;
            }
            getFrameBounds(frame, k, rect, flags);
            // A prebuilt image is drawn with the MIDP transform of the flags. The box from
            // getFrameBounds is already turned, so its corner is the top left of the transformed
            // region.
            if (moduleImages != null && moduleImages[palette] != null && moduleImages[palette][module] != null) {
                g.drawRegion(moduleImages[palette][module], 0, 0, moduleWidths[module], moduleHeights[module],
                        flagTransforms[flags & 7], x + rect[0], y + rect[1], Graphics.TOP | Graphics.LEFT);
            } else if ((colour & 0xFF000000) != 0) {
                g.fillRect(x + rect[0], y + rect[1], rect[2], rect[3]);
            }
        }
    }

    /** Draws frame i of an animation at (x, y) plus the animation frame's offset. */
    void drawAnimFrame(Graphics g, int anim, int i, int x, int y, int flags, int a, int b) {
        int animFrame = animStart[anim] + i;
        rect[0] = animX[animFrame];
        rect[1] = animY[animFrame];
        rect[2] = 0;
        rect[3] = 0;
        // The offset is turned as a zero-size box so it follows the flags: (3, 0) with flag 1
        // becomes (-3, 0).
        transform(rect, flags);
        // XOR lets an animation frame's own mirror cancel the one in the draw flags.
        drawFrame(g, animFrames[animFrame], x + rect[0], y + rect[1], flags ^ animFlags[animFrame], a, b);
    }


    int getLineHeight() {
        return font.getHeight();
    }

    int getSpacing() {
        return lineSpacing;
    }

    void resetLayout() {
        lineSpacing = 0;
    }

    /** Measures a string into textWidth (widest line) and textHeight; the int[] is always null. */
    void measureText(String s, int[] unused) {
        if (s == null) {
            // null measures as one empty line: width 0 and a height of one line.
            s = "";
        }
        // With unlimited width, lines break only at '\n'.
        short[] lines = wrapText(s, Integer.MAX_VALUE);
        textWidth = 0;
        for (int n = 0; n < lines[0]; n++) {
            int w = stringWidth(s, lines[1 + n * 2], lines[2 + n * 2]);
            if (w > textWidth) {
                textWidth = w;
            }
        }
        // Spacing falls only between lines: 3 lines of height 12 with spacing 2 give 40.
        textHeight = lines[0] * (getLineHeight() + lineSpacing) - lineSpacing;
    }

    /** Draws a string at (x, y) with a Graphics anchor; '\n' starts a new line. The boolean is always true. */
    void drawText(Graphics g, String s, int x, int y, int anchor, boolean b) {
        drawWrappedText(g, s, wrapText(s, Integer.MAX_VALUE), x, y, 0, -1, anchor, -1);
    }

    /**
     * Breaks a string into lines no wider than maxWidth, at spaces where it can and at '\n'.
     * Returns {lineCount, start0, end0, start1, end1, ...}.
     */
    short[] wrapText(String s, int maxWidth) {
        int length = s.length();
        // There are at most length + 1 lines (each '\n' ends one, plus the last), at two shorts
        // each after the count. Offsets are shorts, so they reach only 32767.
        short[] lines = new short[3 + length * 2];
        int count = 0;
        int start = 0;
        int space = -1;
        // Width of s[start, i).
        int w = 0;
        // i runs up to length so the last line is closed. A trailing '\n' gives an empty last
        // line: "ab\n" gives (0, 2) and (3, 3).
        for (int i = 0; i <= length; i++) {
            if (i == length || s.charAt(i) == '\n') {
                lines[1 + count * 2] = (short) start;
                lines[2 + count * 2] = (short) i;
                count++;
                start = i + 1;
                space = -1;
                w = 0;
                continue;
            }
            char ch = s.charAt(i);
            // A colour escape has no width and is never a break point.
            if (ch == '\\' && i + 1 < length && Character.isDigit(s.charAt(i + 1))) {
                i++;
                continue;
            }
            int cw = font.charWidth(ch);
            // i > start puts at least one character on each line, even one wider than maxWidth, so
            // the loop always moves on.
            if (i > start && w + cw > maxWidth) {
                // Break at this space, else at the last space, else before this character.
                int end = ch != ' ' && space > start ? space : i;
                lines[1 + count * 2] = (short) start;
                lines[2 + count * 2] = (short) end;
                count++;
                // After a break at a space, the next line starts past it; after a break before a
                // character, it starts at that character. The breaking space belongs to neither
                // line.
                start = end == i && ch != ' ' ? i : end + 1;
                space = -1;
                // The characters after the break point move to the new line, so its width is
                // measured again.
                w = stringWidth(s, start, i);
                if (ch == ' ') {
                    continue;
                }
            }
            if (ch == ' ') {
                space = i;
            }
            w += cw;
        }
        lines[0] = (short) count;
        return lines;
    }

    /** The string with '\n' at the places wrapText breaks it. */
    String splitLines(String s, int maxWidth) {
        short[] lines = wrapText(s, maxWidth);
        StringBuffer sb = new StringBuffer();
        for (int n = 0; n < lines[0]; n++) {
            if (n > 0) {
                sb.append('\n');
            }
            sb.append(s.substring(lines[1 + n * 2], lines[2 + n * 2]));
        }
        return sb.toString();
    }

    /**
     * Draws lines firstLine..lastLine (-1: to the last) of a string broken by wrapText. The block
     * is placed by the anchor, each line aligned on its own. The last argument is always -1 and
     * its meaning is not known.
     */
    void drawWrappedText(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lastLine, int anchor, int c) {
        if (lastLine < 0 || lastLine >= lines[0]) {
            lastLine = lines[0] - 1;
        }
        int lineHeight = getLineHeight() + lineSpacing;
        // No spacing after the last line, as in measureText.
        int height = (lastLine - firstLine + 1) * lineHeight - lineSpacing;
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        g.setFont(font);
        // p starts as the sprite's palette and then carries each escape on to later lines.
        int p = palette;
        // Escapes before the first drawn line still set its colour.
        for (int i = 0; i < lines[1 + firstLine * 2]; i++) {
            if (s.charAt(i) == '\\' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
                p = s.charAt(++i) - '0';
            }
        }
        for (int n = firstLine; n <= lastLine; n++) {
            int start = lines[1 + n * 2];
            int end = lines[2 + n * 2];
            int left = x;
            if ((anchor & Graphics.RIGHT) != 0) {
                left -= stringWidth(s, start, end);
            } else if ((anchor & Graphics.HCENTER) != 0) {
                left -= stringWidth(s, start, end) >> 1;
            }
            int run = start;
            // i runs up to end so the last run of the line is drawn.
            for (int i = start; i <= end; i++) {
                boolean escape = i < end && s.charAt(i) == '\\' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1));
                if (i == end || escape) {
                    if (i > run) {
                        // A digit past the palettes draws in palette 0.
                        g.setColor(paletteColors[p < paletteCount ? p : 0][0]);
                        g.drawSubstring(s, run, i - run, left, y, Graphics.TOP | Graphics.LEFT);
                        // Runs hold no escapes, so their font width matches the stringWidth used
                        // for alignment.
                        left += font.substringWidth(s, run, i - run);
                    }
                    if (escape) {
                        p = s.charAt(++i) - '0';
                        run = i + 1;
                    }
                }
            }
            y += lineHeight;
        }
    }

    // Width of s[start, end) in the device font, without the colour escapes.
    private static int stringWidth(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
                i++;
            } else {
                w += font.charWidth(ch);
            }
        }
        return w;
    }
}
