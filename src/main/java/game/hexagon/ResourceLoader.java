package game.hexagon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads images and raw data from the root of the game's JAR.
 */
public final class ResourceLoader
{
    private static ResourceLoader instance;

    private ResourceLoader()
    {
    }

    public static ResourceLoader getInstance()
    {
        if (instance == null)
        {
            instance = new ResourceLoader();
        }
        return instance;
    }

    /** Returns the image of that name, or null when it cannot be read. */
    public static Image loadImage(String name)
    {
        try
        {
            return Image.createImage("/" + name);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /** Returns the bytes of that resource, or null when it cannot be read. */
    public byte[] loadData(String name)
    {
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null)
        {
            return null;
        }
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /** Splits text at each separator; empty pieces are kept, so indices follow the text. */
    static String[] split(String text, char separator)
    {
        Vector pieces = new Vector();
        int start = 0;
        while (start < text.length())
        {
            int end = text.indexOf(separator, start);
            if (end < 0)
            {
                end = text.length();
            }
            pieces.addElement(text.substring(start, end));
            start = end + 1;
        }
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }
}
