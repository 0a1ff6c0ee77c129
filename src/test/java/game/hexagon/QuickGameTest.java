/*
 * Plays the quick modes through the emulated phone and checks pause. Then smallBoard sets up tiny
 * hand-made boards, and SyvoZo's move methods are called directly to check the rules. Boards are
 * given column by column, as Phone.setBoard takes them, so board[col][row] picks a cell.
 */
package game.hexagon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Versus the virus, solo puzzle, capture the flag, pause; and their rules. */
public class QuickGameTest
{
    @Before
    public void atMenu() throws Exception
    {
        Phone.start();
    }

    @Test
    public void versusTheVirusAnswersEachMove() throws Exception
    {
        Phone.choose(0);
        Phone.waitForPlay();
        // RIGHT moves the selection and FIRE plays it. The wait ends once the virus has a colour
        // and the turn is the player's again.
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.waitUntil("the virus's answer", () -> SyvoZo.currentTurn == SyvoZo.playerId && SyvoZo.virusColor != 0);
        assertEquals(GameCanvas.selectedColor, SyvoZo.playerColor);
        assertNotEquals(SyvoZo.playerColor, SyvoZo.virusColor);
        assertTrue(SyvoZo.playerCells > 0 && SyvoZo.virusCells > 0);
        Phone.quit();
    }

    @Test
    public void soloPuzzleCountsMovesAndTime() throws Exception
    {
        Phone.choose(1);
        Phone.waitForPlay();
        assertEquals(1, GameCanvas.selectedMode);
        int moves = SyvoZo.movesLeft;
        Phone.press(Phone.FIRE);
        Phone.waitUntil("a move spent", () -> SyvoZo.movesLeft == moves - 1);
        // stateTime is read after the move and must grow by more than 500 ms while play goes on.
        long time = GameCanvas.stateTime;
        Phone.waitUntil("the clock running", () -> GameCanvas.stateTime > time + 500);
        Phone.quit();
    }

    @Test
    public void captureTheFlagEndsAtTheHeartAndShowsTheResult() throws Exception
    {
        Phone.choose(2);
        Phone.waitForPlay();
        // With the rest of the board in the selected colour, one FIRE is expected to end the round
        // as a win.
        Phone.fill(GameCanvas.selectedColor);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the round over", () -> GameCanvas.state == 3);
        assertTrue(SyvoZo.playerWon);
        Phone.waitUntil("the results", () -> GameCanvas.screenState == 5);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu();
    }

    @Test
    public void pauseContinuesAndQuitsAndANewGameStarts() throws Exception
    {
        Phone.choose(1);
        Phone.waitForPlay();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil("pause", () -> GameCanvas.state == 7);
        long time = GameCanvas.stateTime;
        Thread.sleep(300);
        // stateTime must not move during a 300 ms pause, and must pass its paused value once FIRE
        // resumes play.
        assertEquals(time, GameCanvas.stateTime);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("play again", () -> GameCanvas.state == 2 && GameCanvas.stateTime > time);
        Phone.quit();
        // After quitting, a versus game must start again from the menu.
        Phone.choose(0);
        Phone.waitForPlay();
        Phone.quit();
    }

    /** Two columns of two cells: the player at the bottom left, the virus at the top right. */
    private static void smallBoard(int gameMode, int[][] columns) throws Exception
    {
        // startGame runs first, so the hand-made board replaces the one it built. The turn and
        // state 2 are then set as in play.
        SyvoZo.startGame(gameMode);
        Phone.setBoard(columns);
        SyvoZo.playerX = 0;
        SyvoZo.playerY = columns[0].length - 1;
        SyvoZo.virusX = columns.length - 1;
        SyvoZo.virusY = 0;
        SyvoZo.replacedColor = SyvoZo.playerId;
        SyvoZo.currentTurn = SyvoZo.playerId;
        GameCanvas.state = 2;
    }

    @Test
    public void aHeldColourIsRefusedAndCostsNothing() throws Exception
    {
        smallBoard(0, new int[][] {{1, 0}, {9, 2}});
        SyvoZo.playerColor = 3;
        SyvoZo.virusColor = 4;
        // 4 is the virus's colour and 3 the player's own. Both are refused: the turn stays with
        // the player and column 0, row 0 keeps colour 1.
        SyvoZo.applyVersusColor(4);
        SyvoZo.applyVersusColor(3);
        assertEquals(SyvoZo.playerId, SyvoZo.currentTurn);
        assertEquals(1, Phone.board()[0][0]);

        smallBoard(1, new int[][] {{1, 0}, {2, 2}});
        SyvoZo.playerColor = 3;
        SyvoZo.movesLeft = 5;
        // In solo mode, choosing the player's own colour costs no move and leaves play going.
        SyvoZo.applyPlayerColor(3);
        assertEquals(5, SyvoZo.movesLeft);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void theVirusGrowsWhereItCanAndElsePasses() throws Exception
    {
        smallBoard(0, new int[][] {{0, 0}, {9, 2}});
        SyvoZo.replacedColor = SyvoZo.virusId;
        // The virus at column 1, row 0 has colour 2 below it, so the greedy turn takes it and
        // grows to 2 cells.
        SyvoZo.playGreedyTurn();
        assertEquals(2, SyvoZo.virusColor);
        assertEquals(2, SyvoZo.virusCells);
        assertEquals(SyvoZo.playerId, SyvoZo.currentTurn);

        smallBoard(0, new int[][] {{0, 0}, {9, 0}});
        SyvoZo.replacedColor = SyvoZo.virusId;
        // With only colour 0 around it, the virus does not grow, and the player is counted at 3
        // cells.
        SyvoZo.playComputerTurn();
        assertEquals(1, SyvoZo.virusCells);
        assertEquals(3, SyvoZo.playerCells);

        // Colour 1 would grow the player's two cells most, so the smart virus takes it first.
        smallBoard(0, new int[][] {{1, 0, 0}, {1, 2, 3}, {4, 4, 4}, {9, 1, 6}});
        SyvoZo.replacedColor = SyvoZo.virusId;
        SyvoZo.playSmartTurn();
        assertEquals(1, SyvoZo.virusColor);
    }

    @Test
    public void reachingTheFlagEndsTheRound() throws Exception
    {
        smallBoard(2, new int[][] {{1, 0}, {1, 2}, {8, 2}, {9, 3}});
        SyvoZo.playerColor = 0;
        SyvoZo.virusColor = 0;
        // Choosing 1 here ends the round at once, in state 3, as a player win.
        SyvoZo.applyVersusColor(1);
        assertEquals(3, GameCanvas.state);
        assertTrue(SyvoZo.playerWon);

        smallBoard(2, new int[][] {{1, 0}, {2, 4}, {8, 2}, {9, 3}});
        // Choosing 4 on this board leaves the cell holding 8 unchanged and play going on.
        SyvoZo.applyVersusColor(4);
        assertEquals(2, GameCanvas.state);
        assertEquals(8, Phone.board()[2][0]);

        // Colour 2 would reach the flag, but colour 3 gets further left and is played.
        smallBoard(2, new int[][] {{6, 6, 0}, {3, 3, 6}, {6, 6, 3}, {8, 6, 3}, {2, 4, 3}, {9, 3, 6}});
        SyvoZo.currentTurn = SyvoZo.virusId;
        SyvoZo.replacedColor = SyvoZo.virusId;
        SyvoZo.playGreedyTurn();
        assertEquals(3, SyvoZo.virusColor);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void aVersusBoardAfterSoloBoardsOnlyLoadsTheVirusTiles() throws Exception
    {
        Field virusTiles = SyvoZo.class.getDeclaredField("virusHexImages");
        virusTiles.setAccessible(true);
        // The array is cleared by reflection, so the tile checked below must have been loaded by
        // the versus game that follows the solo one.
        virusTiles.set(null, null);
        SyvoZo.startGame(1);
        SyvoZo.startGame(0);
        assertNotNull(((Image[]) virusTiles.get(null))[0]);
    }

    @Test
    public void runningOutOfMovesLosesAndGoesBackToTheMenu() throws Exception
    {
        Phone.choose(1);
        Phone.waitForPlay();
        // The board is filled with another colour and only one move is left. The single FIRE
        // spends it without winning.
        Phone.fill(GameCanvas.selectedColor % SyvoZo.getLastColorIndex() + 1);
        SyvoZo.movesLeft = 1;
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the round over", () -> GameCanvas.state == 3);
        assertFalse(SyvoZo.playerWon);
        // After the loss the game goes back to the menu with no key pressed.
        Phone.waitForMenu();
    }
}
