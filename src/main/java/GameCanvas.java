import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Engine base class of the game: the frame loop, key state, 4.12 fixed-point math, drawing
 * helpers on one shared Graphics, the resource pack reader, texts and record stores.
 * <p>
 * A pack "/N" is, big-endian: u16 entryCount, then entryCount x { u8 type; u32 length }, then the
 * entries' bytes in order. Types: 0 raw bytes, 1 short[], 2 WAV, 3 MIDI, 4 PNG. One pack is open
 * at a time; sequential reads run from a cursor inside the selected entry.
 */
public abstract class GameCanvas
    extends Canvas
    implements Runnable
{

    // ---------------------------------------------------------------- lifecycle and frame loop

    /** -1 ends the frame loop, and the MIDlet then exits. */
    static int state;
    /** Set while the MIDlet is paused. */
    static boolean suspended;
    /** The whole screen must be repainted this frame; set on resume, cleared after one frame. */
    static boolean fullRedraw;
    /** Milliseconds since the previous frame, at most 100. */
    static int frameMillis;
    /** Frames since start. */
    static int frameCounter;

    /** A frame takes at least this long, so the loop runs at up to 25 frames per second. */
    private static final int FRAME_TIME = 40;

    /**
     * Guards frameDrawn, the handshake between the frame loop thread and paint.
     */
    private static final Object frameLock = new Object();
    private static boolean frameDrawn;

    private Object midlet;
    private Object display;

    GameCanvas(Object midlet, Object display)
    {
        this.midlet = midlet;
        this.display = display;
    }

    /** Called once: full screen, shown on the display, and the frame loop started. */
    void initialize()
    {
        setFullScreenMode(true);
        ((Display)display).setCurrent(this);
        new Thread(this).start();
    }

    /** Called on every startApp. */
    void resume()
    {
        suspended = false;
        fullRedraw = true;
    }

    /** Called from pauseApp. */
    void pause()
    {
        suspended = true;
        onPause();
    }

    /**
     * Per-frame logic, run by the loop before the frame is painted. This part counts the frame
     * and latches the keys pressed since the previous frame; subclasses call it first.
     */
    public void update()
    {
        frameCounter++;
        latchKeys();
    }

    /**
     * Called when the MIDlet is paused. Keys held now will not see their release, so they are
     * cleared.
     */
    public void onPause()
    {
        clearKeys();
    }

    /** Draws one frame into graphics; called from paint. */
    abstract void renderFrame();

    protected void paint(Graphics g)
    {
        // The static drawing helpers draw on graphics, so paint points it at the screen's Graphics
        // before renderFrame runs; renderFrame may switch it to backBuffer.
        graphics = g;
        renderFrame();
    }

    /**
     * Lets the frame loop go on: renderFrame calls it once the frame is drawn. The loop waits for
     * this after each repaint, so update and renderFrame never run at the same time.
     */
    static void resumeThread()
    {
        synchronized(frameLock)
        {
            frameDrawn = true;
            frameLock.notify();
        }
    }

    public void run()
    {
        // Starting from now makes the first frame's frameMillis close to 0.
        long lastFrame = System.currentTimeMillis();
        // Another thread ends the game by setting state to -1. The check runs once per frame, so
        // the current frame finishes first.
        while(state != -1)
        {
            long frameStart = System.currentTimeMillis();
            // Clamped so that a long stall, such as 3000 ms, moves the game on by at most 100 ms
            // in one step.
            frameMillis = (int)(frameStart - lastFrame);
            if(frameMillis > 100)
                frameMillis = 100;
            lastFrame = frameStart;
            update();
            synchronized(frameLock)
            {
                // Cleared before repaint, not after. Paint may call resumeThread before repaint
                // returns, and clearing then would lose that signal and wait the full second.
                frameDrawn = false;
            }
            repaint();
            try
            {
                // A hidden canvas is not painted, so the wait is bounded.
                synchronized(frameLock)
                {
                    // The flag covers a paint that finished before the wait began, whose notify
                    // found no waiter.
                    if(!frameDrawn)
                        frameLock.wait(1000);
                }
                fullRedraw = false;
                // A frame that took 15 ms sleeps 25 ms. One that took 60 ms still sleeps 1 ms, so
                // the loop always yields.
                long rest = FRAME_TIME - (System.currentTimeMillis() - frameStart);
                Thread.sleep(rest > 1 ? rest : 1);
            }
            catch(InterruptedException e)
            {
            }
        }
        ((MIDlet)midlet).notifyDestroyed();
    }

    // ---------------------------------------------------------------- keys

    /**
     * Frames each action key has been held, indexed by action code. Action codes: 1-4 up, down,
     * left, right; 5 fire; 6-15 digits 0-9; 16 '*'; 17 '#'; 18 left soft key; 19 right soft key.
     */
    static int[] keyHoldTimes = new int[20];

    /** Raw key codes with an action of their own; -6 and -7 are the soft keys (SoftKeys). */
    private static int[] keyCodes = {
        KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8,
        KEY_NUM9, KEY_STAR, KEY_POUND, -6, -7
    };
    /**
     * Until the game binds them to their digit codes (the loading scene's first step and the main
     * menu do), '2', '4', '6', '8' and '5' act as up, left, right, down and fire, as the panel
     * scene binds them again while it is shown.
     */
    private static int[] keyActions = {
        6, 7, 1, 9, 3, 5, 4, 13, 2, 15, 16, 17, 18, 19
    };

    /** The action each key of keyCodes started when pressed: its release ends that one. */
    private static int[] pressedActions = new int[keyCodes.length];

    /**
     * keysHeld follows press and release on the event thread. keysPending gathers presses between
     * frames, and keysPressed is the copy latched for the current frame. All are indexed by action
     * code, 1 to 19.
     */
    private static boolean[] keysHeld = new boolean[20];
    private static boolean[] keysPending = new boolean[20];
    private static boolean[] keysPressed = new boolean[20];
    /**
     * pendingKey keeps only the last press: after two presses in one frame, readKey gives the
     * later one.
     */
    private static int pendingKey = -1;
    private static int currentKey = -1;

    /**
     * The action of a raw key code: its own (keyCodes; on a release, the one its press started)
     * or its game action; 0 if none.
     */
    private int actionOf(int keyCode, boolean press)
    {
        // Own key codes are checked first, so digits never go through getGameAction. A release
        // returns the action stored at press, so a key rebound while held still releases the
        // action it set.
        for(int i = 0; i < keyCodes.length; i++)
            if(keyCodes[i] == keyCode)
                return press ? (pressedActions[i] = keyActions[i]) : pressedActions[i];

        int gameAction;
        try
        {
            // MIDP throws IllegalArgumentException for a code that is not a valid key; such a key
            // has no action.
            gameAction = getGameAction(keyCode);
        }
        catch(IllegalArgumentException e)
        {
            return 0;
        }
        switch(gameAction)
        {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 3;
        case RIGHT:
            return 4;
        case FIRE:
            return 5;
        }
        return 0;
    }

    protected void keyPressed(int keyCode)
    {
        int action = actionOf(keyCode, true);
        if(action > 0)
            setKey(action, true);
    }

    protected void keyReleased(int keyCode)
    {
        int action = actionOf(keyCode, false);
        if(action > 0)
            setKey(action, false);
    }

    /**
     * Static synchronized, like latchKeys and clearKeys, so the event thread and the frame loop
     * lock the same class object.
     */
    private static synchronized void setKey(int action, boolean down)
    {
        keysHeld[action] = down;
        // A release only clears keysHeld and leaves the pending press. A tap shorter than a frame
        // is therefore still seen as pressed for one frame.
        if(down)
        {
            keysPending[action] = true;
            pendingKey = action;
        }
    }

    /** The presses since the previous frame become this frame's presses. */
    private static synchronized void latchKeys()
    {
        for(int i = 0; i < keysHeld.length; i++)
        {
            keysPressed[i] = keysPending[i];
            keysPending[i] = false;
            // A key gets 1 on the first latched frame it is held and 0 once released. A tap
            // released before the latch counts as pressed but has hold time 0.
            keyHoldTimes[i] = keysHeld[i] ? keyHoldTimes[i] + 1 : 0;
        }

        currentKey = pendingKey;
        pendingKey = -1;
    }

    /** True while the action key is held. */
    static boolean isKeyDown(int action)
    {
        // No range check: action must be 0 to 19.
        return keysHeld[action];
    }

    /** True if the action key was pressed for this frame (until clearKeys). */
    static boolean isKeyPressed(int action)
    {
        return keysPressed[action];
    }

    /** The action key pressed for this frame, -1 if none. */
    static int readKey()
    {
        return currentKey;
    }

    /** Forgets every held and pressed key. */
    static synchronized void clearKeys()
    {
        for(int i = 0; i < keysHeld.length; i++)
        {
            keysHeld[i] = false;
            keysPending[i] = false;
            keysPressed[i] = false;
            keyHoldTimes[i] = 0;
        }

        pendingKey = -1;
        currentKey = -1;
    }

    /**
     * Gives the raw key code (a digit, '*', '#' or a soft key) the action code action. The flag is
     * not used.
     */
    static void bindKey(boolean flag, int keyCode, int action)
    {
        // Only codes in keyCodes can be rebound. Any other key code is ignored, so arrow keys keep
        // their game actions.
        for(int i = 0; i < keyCodes.length; i++)
            if(keyCodes[i] == keyCode)
                keyActions[i] = action;

    }

    // ---------------------------------------------------------------- fixed point

    /** 1.0 in 4.12 fixed point. */
    static final int UNIT = 4096;
    /** A full turn in angle units; a power of two, so angles wrap with FULL_ANGLE - 1. */
    static final int FULL_ANGLE = 2048;
    /**
     * HALF_ANGLE is 1024 units and QUARTER_ANGLE is 512.
     */
    static final int HALF_ANGLE = FULL_ANGLE / 2;
    static final int QUARTER_ANGLE = FULL_ANGLE / 4;
    /**
     * Heading offset of the race camera from the car's heading: half a turn, so the camera
     * (moveByAngle from the car by animFrame) trails the car and the car stays in the first rows.
     */
    static int baseAngle = HALF_ANGLE;

    /** sin of every angle, times UNIT. */
    private static int[] sinTable = new int[FULL_ANGLE];

    static
    {
        // Rounded half up: index 512 (a quarter turn) holds 4096, and index 256 (an eighth turn)
        // holds 2896.
        for(int i = 0; i < FULL_ANGLE; i++)
            sinTable[i] = (int)Math.floor(Math.sin((i * 2 * Math.PI) / FULL_ANGLE) * UNIT + 0.5D);

    }

    /** cos times UNIT, for any angle. */
    static int cos(int angle)
    {
        // cos(a) is sin(a + a quarter turn). + binds tighter than &, so the sum is masked, and the
        // mask also wraps negative angles: cos(-512) reads index 0.
        return sinTable[angle + QUARTER_ANGLE & FULL_ANGLE - 1];
    }

    /** sin times UNIT, for any angle. */
    static int sin(int angle)
    {
        return sinTable[angle & FULL_ANGLE - 1];
    }

    /**
     * The angle (0 to FULL_ANGLE - 1) whose cos goes with a and whose sin goes with b: angle 0
     * points along +a, a quarter turn along +b.
     */
    static int atan2(int a, int b)
    {
        if(a == 0 && b == 0)
            return 0;
        // Longs keep Math.abs(Integer.MIN_VALUE) positive and stop the products in the search
        // below from overflowing.
        long x = Math.abs((long)a);
        long y = Math.abs((long)b);
        // Swapping keeps y <= x, so the angle lies in the first eighth turn, 0 to 256.
        boolean steep = y > x;
        if(steep)
        {
            long t = x;
            x = y;
            y = t;
        }
        // The largest angle of the first eighth turn whose tan is at most y / x.
        int low = 0;
        int high = FULL_ANGLE >> 3;
        while(low < high)
        {
            // Rounding mid up means low = mid always moves, so the loop ends.
            int mid = low + high + 1 >> 1;
            // Tests tan(mid) <= y / x by cross-multiplication; cos is positive here, so the
            // comparison keeps its direction. For a == b the search ends at 256.
            if(sin(mid) * x <= cos(mid) * y)
                low = mid;
            else
                high = mid - 1;
        }

        // These steps mirror the result into the right octant and quadrant. atan2(-1, 0) is 1024.
        // atan2(0, -5) is steep and gives 512, which is negated for b < 0 and masked to 1536.
        int angle = steep ? QUARTER_ANGLE - low : low;
        if(a < 0)
            angle = HALF_ANGLE - angle;
        if(b < 0)
            angle = -angle;
        return angle & FULL_ANGLE - 1;
    }

    static int toInt(int fixed)
    {
        // The arithmetic shift floors: toInt(6144) is 1 and toInt(-1) is -1.
        return fixed >> 12;
    }

    static int mul(int a, int b)
    {
        // The product is taken in long before the shift: mul(6144, 8192), 1.5 times 2, gives
        // 12288.
        return (int)((long)a * (long)b >> 12);
    }

    static int div(int a, int b)
    {
        // div(4096, 8192) gives 2048, which is 0.5. The quotient truncates toward zero, and b == 0
        // throws ArithmeticException.
        return (int)(((long)a << 12) / (long)b);
    }

    /** Intersection point of the last hit of segmentsIntersect. */
    static int hitX;
    static int hitY;

    /**
     * Whether segment (x1,y1)-(x2,y2) crosses segment (x3,y3)-(x4,y4): 0 if not (or parallel),
     * else 1 or -1 by the side the second segment lies on; a hit sets hitX and hitY.
     */
    static int segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        // Differences and cross products are longs, since products of int coordinates overflow
        // int.
        long dx1 = (long)x2 - x1;
        long dy1 = (long)y2 - y1;
        long dx2 = (long)x4 - x3;
        long dy2 = (long)y4 - y3;
        // d == 0 means the segments are parallel or collinear; overlapping collinear segments
        // count as no hit.
        long d = dx1 * dy2 - dy1 * dx2;
        if(d == 0L)
            return 0;
        long t = ((long)x3 - x1) * dy2 - ((long)y3 - y1) * dx2;
        long u = ((long)x3 - x1) * dy1 - ((long)y3 - y1) * dx1;
        int side = 1;
        // Flipping all signs makes d positive. Then t / d and u / d are the two segments'
        // parameters, and one range test serves both cases.
        if(d < 0L)
        {
            d = -d;
            t = -t;
            u = -u;
            side = -1;
        }
        // Endpoints count as hits (t or u equal to 0 or d). (0,0)-(4,0) and (2,-2)-(2,2) give d =
        // 16 and t = u = 8, so the hit is (2,0) with side 1.
        if(t < 0L || t > d || u < 0L || u > d)
        {
            return 0;
        } else
        {
            hitX = x1 + (int)((dx1 * t) / d);
            hitY = y1 + (int)((dy1 * t) / d);
            return side;
        }
    }

    private static Random randomGenerator = new Random();

    /** A random int from min up to, not including, maxExclusive. */
    static int random(int min, int maxExclusive)
    {
        // maxExclusive must exceed min, since nextInt with 0 or a negative bound throws
        // IllegalArgumentException.
        return min + randomGenerator.nextInt(maxExclusive - min);
    }

    // ---------------------------------------------------------------- layout values

    /** Half the 348-pixel view width. */
    static final int VIEW_HALF = 174;
    static final int viewLeft = 0;
    static final int viewWidth = 348;
    static final int baseInset = 0;

    // ---------------------------------------------------------------- drawing

    /** The drawing target: the screen in paint, or the back buffer renderFrame puts here. */
    static Graphics graphics;
    /** The 348x240 off-screen frame. */
    static Graphics backBuffer;

    private static int fillColor;
    private static int[] fillRow = new int[0];

    /** The ARGB colour of the translucent fillRect(Graphics, ...). */
    static void setColor(int argb)
    {
        fillColor = argb;
    }

    /** Fills a rectangle on g with the colour of setColor, blended by its alpha. */
    static void fillRect(Graphics g, int x, int y, int w, int h)
    {
        // The row buffer only grows and is reused between calls.
        if(fillRow.length < w)
            fillRow = new int[w];
        if(w <= 0 || h <= 0)
            return;
        // Refilled on every call, since the colour may have changed since the last one.
        for(int i = 0; i < w; i++)
            fillRow[i] = fillColor;

        // The host's drawRGB writes the alpha through instead of blending; drawImage blends.
        Image row = Image.createRGBImage(fillRow, w, 1, true);
        // Drawing one 1-pixel row image h times keeps the allocation at w ints, whatever h is.
        for(int j = 0; j < h; j++)
            g.drawImage(row, x, y + j, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Unlike the overload above, this draws on graphics opaque in its own colour and ignores
     * setColor.
     */
    static void fillRect(int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }

    static void setClip(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }

    static void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle)
    {
        graphics.drawArc(x, y, w, h, startAngle, arcAngle);
    }

    static void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle)
    {
        graphics.fillArc(x, y, w, h, startAngle, arcAngle);
    }

    static void drawRegion(Image image, int x, int y, int w, int h, int transform, int dx, int dy,
            int anchor)
    {
        graphics.drawRegion(image, x, y, w, h, transform, dx, dy, anchor);
    }

    static void drawPixels(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int w,
            int h, boolean processAlpha)
    {
        // MIDP clips drawRGB; the host writes past the image edge and throws, so the part outside
        // the clip (the race HUD's rotated gauge in view 1 reaches below the frame) is cut here.
        int left = Math.max(x, g.getClipX());
        // left..right and top..bottom are the block cut to the clip. A block at x = 10 under a
        // clip starting at x = 12 is copied from column 2.
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        if(right <= left || bottom <= top)
            return;
        // The host's drawRGB writes the alpha through instead of blending (a fully transparent
        // pixel shows black), so the block goes through an image, which drawImage blends.
        int w2 = right - left;
        int[] block = new int[w2 * (bottom - top)];
        for(int row = top; row < bottom; row++)
            System.arraycopy(rgb, offset + (row - y) * scanlength + (left - x), block, (row - top) * w2, w2);
        g.drawImage(Image.createRGBImage(block, w2, bottom - top, processAlpha), left, top,
                Graphics.TOP | Graphics.LEFT);
    }

    /** Clears the 348x240 frame to black, with no translation and a full clip. */
    static void resetScreen()
    {
        // translate is cumulative, so translating by minus the current offset puts the origin back
        // at 0, 0.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, 348, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 348, 240);
    }

    static void setRgb(int r, int g, int b)
    {
        graphics.setColor(r, g, b);
    }

    // ---------------------------------------------------------------- resource packs

    /** Type of the entry last read whole by readResource. */
    static int lastResourceType;

    private static byte[] packData;
    private static int[] entryType;
    private static int[] entryOffset;
    private static int[] entryLength;
    /** Read cursor in packData. */
    private static int position;

    /** Opens the pack at path (a resource such as "/8"); a pack already open is closed first. */
    static void openPack(String path)
    {
        closePack();
        try
        {
            InputStream in = GameCanvas.class.getResourceAsStream(path);
            // A missing pack fails at once instead of leaving no data open.
            if(in == null)
                throw new RuntimeException("no pack " + path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
            packData = out.toByteArray();
        }
        catch(IOException e)
        {
            throw new RuntimeException(e.toString());
        }
        position = 0;
        // The header is read through the same cursor as the entries.
        int count = readShort() & 0xFFFF;
        entryType = new int[count];
        entryOffset = new int[count];
        entryLength = new int[count];
        // Entries start after the 2-byte count and 5 header bytes per entry. With 3 entries the
        // first starts at 17, and lengths 10 and 4 put the next two at 27 and 31.
        int offset = 2 + 5 * count;
        for(int i = 0; i < count; i++)
        {
            entryType[i] = readByte() & 0xFF;
            entryLength[i] = readInt();
            entryOffset[i] = offset;
            offset += entryLength[i];
        }

    }

    /** Closes the open pack; nothing happens if none is open. */
    static void closePack()
    {
        // position is left as it is; a read after closing throws NullPointerException.
        packData = null;
        entryType = null;
        entryOffset = null;
        entryLength = null;
    }

    /** Puts the read cursor at the first byte of entry index of the open pack. */
    static void selectEntry(int index)
    {
        position = entryOffset[index];
    }

    /** The next byte, signed (-128 to 127). */
    static int readByte()
    {
        // No bounds check: reading past the pack throws ArrayIndexOutOfBoundsException.
        return packData[position++];
    }

    /**
     * The next 16-bit big-endian value, signed (-32768 to 32767); & 0xFFFF gives 0 to 65535.
     */
    static int readShort()
    {
        int high = packData[position++];
        // The high byte keeps its sign: bytes FF FE give -2, and & 0xFFFF turns that into 65534.
        return high << 8 | packData[position++] & 0xFF;
    }

    /** The next 32-bit big-endian value. */
    static int readInt()
    {
        int high = readShort();
        // The low half is masked so its sign does not spill into the high half: bytes 00 01 FF FF
        // give 131071.
        return high << 16 | readShort() & 0xFFFF;
    }

    static void skipBytes(int n)
    {
        position += n;
    }

    /** A copy of entry index of the open pack; sets lastResourceType. */
    static byte[] readResource(int index)
    {
        byte[] data = new byte[entryLength[index]];
        // The copy is a new array apart from packData, and the cursor stays where it was.
        System.arraycopy(packData, entryOffset[index], data, 0, data.length);
        lastResourceType = entryType[index];
        return data;
    }

    /** Entry index of the open pack as a short[] (a type-1 entry: big-endian signed pairs). */
    static Object readData(int index)
    {
        byte[] data = readResource(index);
        // An odd trailing byte is dropped: a 5-byte entry gives 2 values.
        short[] values = new short[data.length >> 1];
        for(int i = 0; i < values.length; i++)
            values[i] = (short)(data[i << 1] << 8 | data[(i << 1) + 1] & 0xFF);

        return values;
    }

    /** Boot check of pack path: opens it, reads count entries from first whole, and closes it. */
    static void loadArchive(String path, int first, int count)
    {
        openPack(path);
        // Reading every entry whole makes a short or missing pack fail here. No pack is left open
        // afterwards, including one that was open before the call.
        for(int i = first; i < first + count; i++)
            readResource(i);

        closePack();
    }

    // ---------------------------------------------------------------- texts

    /** Charset of the texts. */
    static String encoding = "UTF-8";

    /** The current text table, indexed by id. */
    private static String[] texts;

    /**
     * Replaces the text table with chunk (an entry of the language pack langPack): u16 count,
     * then count x { u16 id; u16 byteLength; bytes }. The pack stays open.
     */
    static void loadTexts(String langPack, int chunk)
    {
        openPack(langPack);
        selectEntry(chunk);
        int count = readShort() & 0xFFFF;
        int[] ids = new int[count];
        String[] strings = new String[count];
        int size = 0;
        for(int i = 0; i < count; i++)
        {
            ids[i] = readShort() & 0xFFFF;
            int length = readShort() & 0xFFFF;
            try
            {
                // Decoded straight from packData at the cursor; the cursor is then moved past the
                // bytes by hand.
                strings[i] = new String(packData, position, length, encoding);
            }
            catch(UnsupportedEncodingException e)
            {
                throw new RuntimeException(e.toString());
            }
            position += length;
            // The table is sized by the largest id: ids 3 and 7 give 8 slots, six of them null. If
            // an id repeats, the later string wins.
            if(ids[i] >= size)
                size = ids[i] + 1;
        }

        // The table is built in full before it replaces the old one.
        texts = new String[size];
        for(int i = 0; i < count; i++)
            texts[ids[i]] = strings[i];

    }

    /** Drops the text table. */
    static void resetTexts()
    {
        texts = null;
    }

    /** The text id of the current table, null if the table has none. */
    static String getText(int id)
    {
        if(texts == null || id < 0 || id >= texts.length)
            return null;
        else
            return texts[id];
    }

    // ---------------------------------------------------------------- record stores

    /** Stores data as the one record of the record store name. */
    static void saveRecord(String name, byte[] data)
    {
        try
        {
            // Errors are ignored, so a failed save keeps whatever record was there.
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first record added to a new store gets ID 1, the ID that setRecord and
            // loadRecord use.
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch(RecordStoreException e)
        {
        }
    }

    /** The record of the record store name, null if there is none. */
    static byte[] loadRecord(String name)
    {
        byte[] data = null;
        try
        {
            // Without create, a missing store throws a RecordStoreException, and the result is
            // null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            if(store.getNumRecords() > 0)
                data = store.getRecord(1);
            store.closeRecordStore();
        }
        catch(RecordStoreException e)
        {
        }
        return data;
    }

    // ---------------------------------------------------------------- sound

    /**
     * False: SoundManager's worker thread drains the sound queues, so they are not also drained
     * inline.
     */
    static boolean soundInline = false;

    /** The MIME type of a pack entry type: 2 WAV, 3 MIDI; null for other types. */
    static String getMimeType(int type)
    {
        switch(type)
        {
        case 2:
            return "audio/x-wav";
        case 3:
            return "audio/midi";
        }
        return null;
    }
}
