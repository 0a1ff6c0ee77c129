package game.hexagon;

import java.util.Random;

/**
 * Random numbers for the board fill, the virus and the curtain.
 */
public final class Rand
{
    private static final Random random = new Random();

    private Rand()
    {
    }

    /** Returns a random number from min to max, both ends included. */
    public static int between(int min, int max)
    {
        return min + random.nextInt(max - min + 1);
    }
}
