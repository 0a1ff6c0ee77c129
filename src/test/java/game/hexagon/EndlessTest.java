/*
 * Plays endless stages through the phone, then calls advanceStage directly to check how many moves
 * each stage carries over and adds.
 */
package game.hexagon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The endless puzzle, stage after stage. */
public class EndlessTest
{
    @Before
    public void atMenu() throws Exception
    {
        Phone.start();
    }

    @Test
    public void stagesFollowTheTableAndCarryMovesOver() throws Exception
    {
        Phone.choose(5);
        Phone.waitUntil("the level banner", () -> GameCanvas.screenState == 4 && GameCanvas.state == 4);
        Phone.waitForPlay();
        // The first stage has 9 columns and 4 colours. The next must have 5 colours and more than
        // one move beyond those left over.
        assertEquals(9, SyvoZo.columns);
        assertEquals(4, SyvoZo.colorCount);
        Phone.fill(GameCanvas.selectedColor);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the results", () -> GameCanvas.screenState == 5);
        assertTrue(SyvoZo.playerWon);
        int left = SyvoZo.movesLeft;

        Phone.press(Phone.FIRE);
        Phone.waitUntil("the next banner", () -> GameCanvas.screenState == 4 && GameCanvas.state == 4);
        assertEquals(2, SyvoZo.getLevel());
        assertEquals(5, SyvoZo.colorCount);
        assertTrue(SyvoZo.movesLeft > left + 1);
        Phone.waitForPlay();
        // With one move left, moving the selection right and firing spends it, and the stage is
        // lost.
        SyvoZo.movesLeft = 1;
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.waitUntil("the results", () -> GameCanvas.screenState == 5);
        assertFalse(SyvoZo.playerWon);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu();
    }

    @Test
    public void eachStageAddsItsMovesAndPastTheTableFewer() throws Exception
    {
        // Each call starts from a set movesLeft and a virusColor of 0. The expected count is the
        // carried moves plus a bonus plus the solver's count: 0 + 3, then 5 + 1, then on a
        // 12-column board at level 22, 0 - 1 - 4.
        SyvoZo.resetProgress();
        SyvoZo.gameMode = 1;
        SyvoZo.virusColor = 0;
        SyvoZo.advanceStage();
        assertEquals(3 + Phone.solverMoves(), SyvoZo.movesLeft);

        SyvoZo.movesLeft = 5;
        SyvoZo.virusColor = 0;
        SyvoZo.advanceStage();
        assertEquals(5 + 1 + Phone.solverMoves(), SyvoZo.movesLeft);

        SyvoZo.level = 22;
        SyvoZo.movesLeft = 0;
        SyvoZo.virusColor = 0;
        SyvoZo.advanceStage();
        assertEquals(12, SyvoZo.columns);
        assertEquals(-1 - 4 + Phone.solverMoves(), SyvoZo.movesLeft);
    }
}
