/*
 * Plays a two-player game on one phone. Two names are typed, and after a move the turn banner
 * names the other player, whose turn it then is.
 */
package game.hexagon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import z.playw.template.Mid;

/** Two players on one phone, with the turn banner between their moves. */
public class TwoPlayersTest
{
    @Before
    public void atMenu() throws Exception
    {
        Phone.start();
    }

    private static String dialogText()
    {
        return new String(Mid.canvas.pageScreen.text);
    }

    @Test
    public void playersTakeTurnsOnAcceptedColoursUntilTheBoardIsFull() throws Exception
    {
        Phone.choose(6);
        Phone.waitForDialog(3);
        Phone.type("ann");
        Phone.confirm();
        // The second prompt is told apart from the first by its text, texts[20].
        Phone.waitUntil("the second name", () -> Mid.canvas.pageScreen != null && dialogText().equals(GameCanvas.texts[20]));
        Phone.type("bob");
        Phone.confirm();
        Phone.waitForPlay();
        assertEquals(SyvoZo.playerId, SyvoZo.activeSide);

        Phone.press(Phone.FIRE);
        // The banner after ann's move names bob and is closed with FIRE; bob then holds the side.
        Phone.waitForDialog(9);
        assertTrue(dialogText().endsWith("bob"));
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the banner ended", () -> GameCanvas.state == 2 && Phone.idle());
        assertEquals(SyvoZo.virusId, SyvoZo.activeSide);

        // FIRE again without moving the selection is refused: after 300 ms the state and the side
        // are unchanged.
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
        assertEquals(2, GameCanvas.state);
        assertEquals(SyvoZo.virusId, SyvoZo.activeSide);

        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.waitForDialog(10);
        assertTrue(dialogText().endsWith("ann"));
        // No key is pressed here; the test waits for this banner to close by itself.
        Phone.waitUntil("the banner closed after 3 s", () -> GameCanvas.state == 2 && Phone.idle());
        assertEquals(SyvoZo.playerId, SyvoZo.activeSide);

        // RIGHT is pressed until the selection matches neither player's colour, so the winning
        // fill uses a colour that is accepted.
        while (GameCanvas.selectedColor == SyvoZo.playerColor || GameCanvas.selectedColor == SyvoZo.virusColor)
        {
            Phone.press(Phone.RIGHT);
            Thread.sleep(100);
        }
        Phone.fill(GameCanvas.selectedColor);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the game over", () -> GameCanvas.state == 3);
        assertTrue(SyvoZo.playerWon);
        Phone.waitForMenu();
    }

    @Test
    public void anEmptyNameCancels() throws Exception
    {
        Phone.choose(6);
        Phone.waitForDialog(3);
        // The right soft key on an empty name prompt cancels back to the menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        assertNull(Mid.canvas.pageScreen);
    }
}
