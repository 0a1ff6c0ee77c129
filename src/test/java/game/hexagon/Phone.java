package game.hexagon;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import z.playw.template.Mid;

/** Runs the game in MicroEmulator inside the test JVM, presses its keys and waits on it. */
final class Phone
{
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int RIGHT = -4;

    private Phone()
    {
    }

    /** Starts the MIDlet once and waits for the main menu. */
    static synchronized GameCanvas start() throws Exception
    {
        if (Mid.canvas == null)
        {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "z.playw.template.Mid"});
        }
        waitUntil("the main menu", () -> Mid.canvas != null && GameCanvas.screenState == 1 && idle());
        return Mid.canvas;
    }

    static void press(int... keys) throws InterruptedException
    {
        for (int key : keys)
        {
            Mid.canvas.keyPressed(key);
            Mid.canvas.keyReleased(key);
            Thread.sleep(20);
        }
    }

    /** Types text on the keypad, each character as its key code. */
    static void type(String text) throws InterruptedException
    {
        for (char c : text.toCharArray())
        {
            press(c);
        }
    }

    /** Presses fire on a text prompt once it offers OK. */
    static void confirm() throws InterruptedException
    {
        waitUntil("OK offered", () -> Mid.canvas.pageScreen != null && (Mid.canvas.pageScreen.flags & 1) != 0);
        press(FIRE);
    }

    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what + " (screen " + GameCanvas.screenState + ", state "
                        + GameCanvas.state + ", dialog " + Mid.canvas.pageScreen + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Highlights a main-menu entry and chooses it. */
    static void choose(int entry) throws InterruptedException
    {
        int presses = (entry - GameCanvas.stage + 10) % 10;
        for (int i = 0; i < presses; i++)
        {
            press(DOWN);
        }
        press(FIRE);
    }

    static void waitForPlay() throws InterruptedException
    {
        waitUntil("play", () -> GameCanvas.screenState == 4 && GameCanvas.state == 2 && GameCanvas.stateTime > 0
                && idle() && SyvoZo.currentTurn == SyvoZo.playerId);
    }

    static void waitForDialog(int type) throws InterruptedException
    {
        waitUntil("dialog type " + type, () -> Mid.canvas.pageScreen != null && Mid.canvas.pageScreen.type == type);
    }

    static void waitForMenu() throws InterruptedException
    {
        waitUntil("the main menu", () -> GameCanvas.screenState == 1 && idle());
    }

    /** true when neither a dialog nor the curtain is up, nor the screen left covered for a moment. */
    static boolean idle()
    {
        try
        {
            Field curtain = GameCanvas.class.getDeclaredField("curtainShown");
            curtain.setAccessible(true);
            return Mid.canvas.pageScreen == null && !curtain.getBoolean(Mid.canvas) && SyvoZo.confettiCount == 0;
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Pauses the game in play and quits to the menu. */
    static void quit() throws InterruptedException
    {
        press(RIGHT_SOFT);
        waitUntil("pause", () -> GameCanvas.state == 7);
        press(DOWN, FIRE);
        waitForMenu();
    }

    /** SyvoZo's board, to set cells in place. */
    static int[][] board() throws Exception
    {
        Field field = SyvoZo.class.getDeclaredField("board");
        field.setAccessible(true);
        return (int[][]) field.get(null);
    }

    /** Fills the board with one colour, but for the player's start cell and the virus's, if any. */
    static void fill(int color) throws Exception
    {
        int[][] board = board();
        for (int col = 0; col < board.length; col++)
        {
            for (int row = 0; row < board[0].length; row++)
            {
                board[col][row] = color;
            }
        }
        board[SyvoZo.playerX][SyvoZo.playerY] = SyvoZo.playerId;
        if (SyvoZo.getMode() != 1)
        {
            board[SyvoZo.virusX][SyvoZo.virusY] = SyvoZo.virusId;
        }
    }

    /** Replaces the board, its columns listed left to right. */
    static void setBoard(int[][] columns) throws Exception
    {
        Field field = SyvoZo.class.getDeclaredField("board");
        field.setAccessible(true);
        field.set(null, columns);
        SyvoZo.columns = columns.length;
        SyvoZo.rows = columns[0].length;
    }

    static int solverMoves() throws Exception
    {
        Method method = SyvoZo.class.getDeclaredMethod("countSolveMoves");
        method.setAccessible(true);
        return (Integer) method.invoke(null);
    }
}
