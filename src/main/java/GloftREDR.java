/*
 * MIDlet entry point: the first startApp builds and initializes one Game, and every startApp
 * resumes it; pauseApp pauses it, and destroyApp sets GameCanvas.state to -1 once a game exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftREDR
    extends MIDlet
{

    public GloftREDR()
    {
        instance = this;
    }

    public final void startApp()
    {
        if(game == null)
        {
            game = new Game(this, Display.getDisplay(this));
            game.initialize();
        }
        game.resume();
    }

    public final void pauseApp()
    {
        game.pause();
    }

    public final void destroyApp(boolean unconditional)
    {
        if(game != null)
            GameCanvas.state = -1;
    }

    private static Game game = null;
    public static GloftREDR instance;
}
