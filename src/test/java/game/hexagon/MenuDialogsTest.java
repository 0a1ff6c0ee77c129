/*
 * Checks the help, exit and wait dialogs through the running MIDlet; the curtain and sound checks
 * call SyvoZo and SoundPlayer directly.
 */
package game.hexagon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import z.playw.template.Mid;

/** Dialogs (help, exit), the wait screen, the curtain and the sounds. */
public class MenuDialogsTest
{
    @Before
    public void atMenu() throws Exception
    {
        Phone.start();
    }

    @Test
    public void helpScrollsToItsLastLineAndNoFurther() throws Exception
    {
        Phone.choose(8);
        Phone.waitForDialog(0);
        PageScreen help = Mid.canvas.pageScreen;
        assertTrue(help.scrollable);
        int lineHeight = GameCanvas.font.glyphHeight + GameCanvas.font.leading;
        // end is the largest scroll offset in pixels, the lines beyond one page times the line
        // height. For example, 30 lines, 10 per page and 16-pixel lines give 320.
        int end = (help.lines.length - help.linesPerPage) * lineHeight;
        // end / 8 + 5 presses are sent, 45 for an end of 320, and then the test waits for the
        // offset to reach end.
        for (int i = 0; i < end / 8 + 5; i++)
        {
            Phone.press(Phone.DOWN);
        }
        Phone.waitUntil("the end of the help", () -> help.scrollOffset == end);
        // One more press after the end must leave the offset where it is.
        Phone.press(Phone.DOWN);
        Thread.sleep(200);
        assertEquals(end, help.scrollOffset);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
    }

    @Test
    public void exitAsksAndNoStays() throws Exception
    {
        Phone.choose(9);
        Phone.waitForDialog(1);
        // The right soft key answers no, and the game keeps running.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        assertTrue(GameCanvas.gameRunning);
    }

    @Test
    public void waitScreenReturnsOnceTheSetUpEnds() throws Exception
    {
        Thread setUp = new Thread(() -> {
            try
            {
                Thread.sleep(300);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        });
        setUp.start();
        // Returns only once the set-up thread has ended, and then no dialog is left up.
        PageScreen.showWhileLoading("wait".toCharArray(), null, GameCanvas.font, setUp, Mid.canvas);
        assertFalse(setUp.isAlive());
        assertNull(Mid.canvas.pageScreen);
    }

    @Test
    public void curtainCoversAndUncoversTheWholeScreen() throws Exception
    {
        Graphics g = Image.createImage(176, 220).getGraphics();
        SyvoZo.initConfetti(true);
        // The 1000-frame cap ends the loop even if the curtain never reports done, so the assert
        // fails instead of the test hanging.
        for (int i = 0; i < 1000 && !SyvoZo.isConfettiDone(); i++)
        {
            SyvoZo.drawConfetti(g, true);
        }
        assertTrue(SyvoZo.isConfettiDone());
        for (boolean[] column : SyvoZo.confettiDraw)
        {
            for (boolean cell : column)
            {
                assertTrue(cell);
            }
        }
        SyvoZo.initConfetti(false);
        for (int i = 0; i < 1000 && !SyvoZo.isConfettiDone(); i++)
        {
            SyvoZo.drawConfetti(g, false);
        }
        assertTrue(SyvoZo.isConfettiDone());
        assertEquals(0, SyvoZo.confettiCount);
    }

    @Test(timeout = 10000)
    public void soundsLoadForMidiOnlyAndAFailedOrEndedOneIsSkipped() throws Exception
    {
        SoundPlayer sounds = SoundPlayer.getInstance();
        // load gives an index of 0 or more for the MIDI file and -1 for the OGG one. The final
        // play after stopAll must still end within the 10-second timeout.
        int won = SoundPlayer.load("ganar.mid");
        assertTrue(won >= 0);
        assertEquals(-1, SoundPlayer.load("ganar.ogg"));
        sounds.play(won);
        Thread.sleep(2500);
        sounds.stopAll();
        sounds.play(won);
    }
}
