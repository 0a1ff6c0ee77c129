package z.playw.template;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import game.hexagon.GameCanvas;

/**
 * The game's MIDlet: shows the main canvas full screen and runs its loop while the game is active.
 */
public final class Mid extends MIDlet
{
    public static GameCanvas canvas;

    protected void startApp()
    {
        if (canvas == null)
        {
            canvas = new GameCanvas(this);
        }
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp()
    {
        canvas.stop();
    }

    protected void destroyApp(boolean unconditional)
    {
        if (canvas != null)
        {
            canvas.stop();
        }
    }

    /** Ends the game. */
    public void exit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
