/*
 * Starts the MIDlet and checks the first text, the font, and that DOWN and UP move the menu
 * highlight.
 */
package game.hexagon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The MIDlet starts, loads texts and fonts and opens the main menu. */
public class StartTest
{
    @Test
    public void mainMenuComesUpAndItsHighlightMoves() throws Exception
    {
        Phone.start();
        assertEquals("Versus the virus", GameCanvas.texts[0]);
        assertNotNull(GameCanvas.font);
        int entry = GameCanvas.stage;
        Phone.press(Phone.DOWN);
        // The highlight wraps over ten entries, so DOWN from 9 goes to 0.
        Phone.waitUntil("the highlight on the next entry", () -> GameCanvas.stage == (entry + 1) % 10);
        Phone.press(Phone.UP);
        Phone.waitUntil("the highlight back", () -> GameCanvas.stage == entry);
    }
}
