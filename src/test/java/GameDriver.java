import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Runs GloftREDR in MicroEmulator's headless mode inside the test JVM, with the system class
 * loader so that tests read the game's own state, and presses keys as a user does. Each test class
 * runs in a JVM of its own (see pom.xml), so each one starts the game afresh, with record stores
 * in a folder of its own.
 */
final class GameDriver
{
    /**
     * One game per JVM. start returns it on every later call.
     */
    static Game game;
    static File home;
    /**
     * The last exception of any thread without its own handler. waitFor rethrows it.
     */
    static Throwable crash;

    /** Starts the MIDlet (once per JVM) with its record stores under the given folder. */
    static synchronized Game start(File storeHome) throws Exception
    {
        if(game == null)
        {
            home = storeHome != null ? storeHome : Files.createTempDirectory("gloftredr").toFile();
            // Set before the emulator starts, so the file record stores go under this folder.
            System.setProperty("user.home", home.getPath());
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);
            // The system class loader makes the game's classes the ones the test reads. The jad
            // path is relative to the working folder.
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "348",
                "--appclassloader", "system", "--propertiesjad", "target/GloftREDR.jad", "--rms", "file",
                "GloftREDR"});
            long end = System.currentTimeMillis() + 20000;
            // Waits up to 20 s for the MIDlet to exist and show its canvas.
            while(game == null && System.currentTimeMillis() < end)
            {
                Thread.sleep(50);
                if(GloftREDR.instance != null)
                    game = (Game)Display.getDisplay(GloftREDR.instance).getCurrent();
            }
            if(game == null)
                throw new AssertionError("the MIDlet did not show its canvas");
        }
        return game;
    }

    static Game start() throws Exception
    {
        return start(null);
    }

    static int up() { return game.getKeyCode(Canvas.UP); }
    static int down() { return game.getKeyCode(Canvas.DOWN); }
    static int left() { return game.getKeyCode(Canvas.LEFT); }
    static int right() { return game.getKeyCode(Canvas.RIGHT); }
    static int fire() { return game.getKeyCode(Canvas.FIRE); }
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /** Presses and releases a key, holding it for a few frames. */
    static void press(int keyCode) throws Exception
    {
        // The key is down for 120 ms, then 200 ms pass before the next key, so the game sees each
        // press and release.
        hold(keyCode, 120);
        Thread.sleep(200);
    }

    static void hold(int keyCode, long ms) throws Exception
    {
        game.keyPressed(keyCode);
        Thread.sleep(ms);
        game.keyReleased(keyCode);
    }

    static void press(int keyCode, int times) throws Exception
    {
        for(int i = 0; i < times; i++)
            press(keyCode);
    }

    /** Types a string of digits and '*' / '#'. */
    static void type(String keys) throws Exception
    {
        for(int i = 0; i < keys.length(); i++)
            press(keys.charAt(i));
    }

    static boolean at(int scene)
    {
        // A scene counts as shown only once it is also the top of the stack.
        return Game.sceneId == scene && Game.sceneStack[Game.sceneStackDepth - 1] == scene;
    }

    /** Waits until the given scene is shown, failing with what the game did instead. */
    static void waitFor(int scene, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while(!at(scene) && System.currentTimeMillis() < end)
        {
            if(crash != null)
                throw new AssertionError("the game thread died", crash);
            Thread.sleep(20);
        }
        if(!at(scene))
            throw new AssertionError("expected scene " + scene + " but the game shows " + Game.sceneId);
        // Gives the new scene a few frames before the next input.
        Thread.sleep(250);
    }

    /** Presses a key every half second until the given scene is shown. */
    static void pressUntil(int keyCode, int scene, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while(!at(scene) && System.currentTimeMillis() < end)
        {
            press(keyCode);
            Thread.sleep(300);
        }
        // Fails with the scene actually shown if the presses did not reach the wanted one.
        waitFor(scene, 1000);
    }

    /**
     * Keeps the car near the middle of the road with LEFT and RIGHT, as a user steers it (the car
     * accelerates by itself), until the race is over by its rules (the game then drives the car).
     */
    static void drive(long ms) throws Exception
    {
        int held = 0;
        long end = System.currentTimeMillis() + ms;
        while(at(47) && !((Boolean)get("autoSteer")).booleanValue() && System.currentTimeMillis() < end)
        {
            int lateral = Game.playerCar.lateralPos;
            // A dead zone of 60 either side. Only changes are sent, so a held key is not pressed
            // again.
            int want = lateral < -60 ? right() : lateral > 60 ? left() : 0;
            if(want != held)
            {
                if(held != 0)
                    game.keyReleased(held);
                if(want != 0)
                    game.keyPressed(want);
                held = want;
            }
            Thread.sleep(30);
        }
        // Never leaves a steering key down.
        if(held != 0)
            game.keyReleased(held);
    }

    /** The message box (scene 16) shows the given text; select dismisses it to scene back. */
    static void expectMessage(int text, int back) throws Exception
    {
        waitFor(16, 3000);
        org.junit.Assert.assertEquals(text, ((int[])get("messageTextIds"))[0]);
        press(fire());
        waitFor(back, 3000);
    }

    /** From a fresh start to the main menu: logo, notice, sound prompt (sound off), loading, title. */
    static Game toMainMenu() throws Exception
    {
        start();
        waitFor(3, 15000);
        press(fire());
        pressUntil(fire(), 5, 30000);
        pressUntil(fire(), 6, 5000);
        return game;
    }

    /** Opens the main-menu row, counting from the top. */
    static void openMainMenuRow(int row) throws Exception
    {
        while(getInt("selectedCell") != row)
            press(down());
        press(fire());
    }

    static Object get(String field) throws Exception
    {
        Field f = Game.class.getDeclaredField(field);
        f.setAccessible(true);
        // Static fields only, since the receiver is null.
        return f.get(null);
    }

    static int getInt(String field) throws Exception
    {
        // The field must be an int. A byte or short field fails the cast.
        return ((Integer)get(field)).intValue();
    }

    static void set(String field, Object value) throws Exception
    {
        Field f = Game.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Calls a static method of Game on the thread that paints the game, between two frames, the
     * way the game's own code calls it, and returns its result.
     */
    static Object call(String name, Object... args) throws Exception
    {
        java.lang.reflect.Method found = null;
        for(java.lang.reflect.Method m : Game.class.getDeclaredMethods())
            if(m.getName().equals(name) && m.getParameterCount() == args.length)
                found = m;
        final java.lang.reflect.Method method = found;
        method.setAccessible(true);
        final Object[] result = new Object[3];
        // callSerially runs the call on the event thread between frames, never alongside the
        // game's own code.
        Display.getDisplay(GloftREDR.instance).callSerially(() -> {
            try
            {
                result[0] = method.invoke(null, args);
            }
            catch(Throwable t)
            {
                result[1] = t;
            }
            synchronized(result)
            {
                // Set under the lock the test waits on, so it wakes at once.
                result[2] = Boolean.TRUE;
                result.notifyAll();
            }
        });
        synchronized(result)
        {
            long end = System.currentTimeMillis() + 5000;
            while(result[2] == null && System.currentTimeMillis() < end)
                result.wait(50);
        }
        if(result[2] == null)
            throw new AssertionError(name + " did not run");
        // An exception from the method arrives wrapped by reflection and is given as the cause.
        if(result[1] != null)
            throw new AssertionError(name + " failed", (Throwable)result[1]);
        return result[0];
    }

    /**
     * Starts the game again in a new JVM, as a user who quits and starts it again, with the same
     * record stores; the child reaches the main menu and prints the named fields of Game.
     */
    static String[] restartAndRead(String... fields) throws Exception
    {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] cmd = new String[4 + fields.length];
        cmd[0] = java;
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "GameDriver";
        System.arraycopy(fields, 0, cmd, 4, fields.length);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // The child finds the same record stores through GAME_HOME.
        pb.environment().put("GAME_HOME", home.getPath());
        // stderr is merged into the one stream read below, so the child cannot stall on an unread
        // pipe.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        String[] values = new String[fields.length];
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // A field never printed stays null. A field printed twice keeps its last line.
        for(String line; (line = r.readLine()) != null;)
            for(int i = 0; i < fields.length; i++)
                if(line.startsWith(fields[i] + "="))
                    values[i] = line.substring(fields[i].length() + 1);
        // Reached once the child closes its output, at its exit.
        p.waitFor();
        return values;
    }

    /** The child of restartAndRead. */
    public static void main(String[] fields) throws Exception
    {
        start(new File(System.getenv("GAME_HOME")));
        toMainMenu();
        for(int i = 0; i < fields.length; i++)
            System.out.println(fields[i] + "=" + get(fields[i]));
        // Ends the child, whatever the emulator's threads are still doing.
        System.exit(0);
    }
}
