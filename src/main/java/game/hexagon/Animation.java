package game.hexagon;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames and timed animations read from an {@code .ajo} resource.
 *
 * <p>The {@code .ajo} format is plain ASCII text, one entry per line; words are separated by
 * spaces and a line starting with {@code #} is a comment:</p>
 * <pre>
 * frame WIDTH HEIGHT RRGGBB           a frame: a solid block of that size and colour
 * anim FRAME MS DX DY [FRAME MS DX DY ...]
 *                                     an animation: its steps in order, each showing frame
 *                                     FRAME for MS milliseconds, DX, DY from the drawing point
 * </pre>
 * <p>Frames and animations are numbered from 0 in the order they appear.</p>
 */
public final class Animation
{
    /** Frame images shared by every animation, keyed by "WIDTH HEIGHT RRGGBB". */
    private static Hashtable cache = new Hashtable();

    public Image[] frames;

    /** Steps of each animation: FRAME, MS, DX, DY per step. */
    private int[][] steps;

    /**
     * Reads the frames and animations.
     *
     * @param data   the {@code .ajo} resource
     * @param offset where the text starts in data
     */
    public Animation(byte[] data, int offset)
    {
        String[] lines = ResourceLoader.split(new String(data, offset, data.length - offset), '\n');
        int[][] frameSpecs = new int[lines.length][];
        int[][] animSpecs = new int[lines.length][];
        int frameCount = 0;
        int animCount = 0;
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i].trim();
            if (line.startsWith("frame "))
            {
                frameSpecs[frameCount++] = numbers(line.substring(6), 2);
            }
            else if (line.startsWith("anim "))
            {
                animSpecs[animCount++] = numbers(line.substring(5), -1);
            }
        }
        frames = new Image[frameCount];
        for (int i = 0; i < frameCount; i++)
        {
            int[] spec = frameSpecs[i];
            String key = spec[0] + " " + spec[1] + " " + spec[2];
            Image image = (Image) cache.get(key);
            if (image == null)
            {
                image = Image.createImage(spec[0], spec[1]);
                Graphics g = image.getGraphics();
                g.setColor(spec[2]);
                g.fillRect(0, 0, spec[0], spec[1]);
                cache.put(key, image);
            }
            frames[i] = image;
        }
        steps = new int[animCount][];
        System.arraycopy(animSpecs, 0, steps, 0, animCount);
    }

    /** Reads the numbers of a line, decimal but for the one at hexIndex. */
    private static int[] numbers(String line, int hexIndex)
    {
        String[] words = ResourceLoader.split(line, ' ');
        int[] values = new int[words.length];
        int count = 0;
        for (int i = 0; i < words.length; i++)
        {
            if (words[i].length() > 0)
            {
                values[count] = Integer.parseInt(words[i], count == hexIndex ? 16 : 10);
                count++;
            }
        }
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    /**
     * Draws the step of animation anim that timeMs falls in.
     *
     * @return the index of the step shown, or -1 once a non-looping animation has ended
     */
    public int draw(Graphics g, int anim, long timeMs, int x, int y, byte transform, boolean loop)
    {
        int[] animSteps = steps[anim];
        long total = 0;
        for (int i = 1; i < animSteps.length; i += 4)
        {
            total += animSteps[i];
        }
        if (!loop && timeMs >= total)
        {
            return -1;
        }
        long time = timeMs < 0 ? 0 : timeMs % total;
        int step = 0;
        while (time >= animSteps[step * 4 + 1])
        {
            time -= animSteps[step * 4 + 1];
            step++;
        }
        Image frame = frames[animSteps[step * 4]];
        g.drawRegion(frame, 0, 0, frame.getWidth(), frame.getHeight(), transform,
                x + animSteps[step * 4 + 2], y + animSteps[step * 4 + 3], Graphics.TOP | Graphics.LEFT);
        return step;
    }

    /** Lets the shared frame images go; later animations make them again. */
    public static void releaseCache()
    {
        cache.clear();
    }
}
