package game.hexagon;

/**
 * Keys pressed and released on the canvas, as the game's key chars, and the text being typed.
 *
 * <p>Key chars: '\0' left soft key, '\1' right soft key, '\2' fire, '\3' left, '\4' right,
 * '\5' up, '\6' down, '\t' clear, digits as themselves. While editing, digit and letter keys
 * go into {@link #text} instead of the queue.</p>
 */
public final class InputQueue
{
    /** Text typed while editing. */
    public StringBuffer text = new StringBuffer();

    /** true while keys wait in the queue. */
    public boolean pending;

    /** What happened to the key last read: 0 pressed, 1 released. */
    public int state;

    private final char[] keys = new char[32];
    private final boolean[] released = new boolean[32];
    private int first;
    private int count;
    private boolean editing;
    private int maxLength;

    /** Takes a key event from the canvas. */
    public synchronized void keyEvent(int keyCode, boolean isRelease)
    {
        char key;
        switch (keyCode)
        {
            case -6: key = '\0'; break;
            case -7: key = '\1'; break;
            case -5: key = '\2'; break;
            case -3: key = '\3'; break;
            case -4: key = '\4'; break;
            case -1: key = '\5'; break;
            case -2: key = '\6'; break;
            case -8: key = '\t'; break;
            default:
                if (editing && keyCode > ' ' && keyCode < 127)
                {
                    if (!isRelease && text.length() < maxLength)
                    {
                        text.append((char) keyCode);
                    }
                    return;
                }
                if (keyCode < '0' || keyCode > '9')
                {
                    return;
                }
                key = (char) keyCode;
        }
        if (count < keys.length)
        {
            int slot = (first + count) % keys.length;
            keys[slot] = key;
            released[slot] = isRelease;
            count++;
            pending = true;
        }
    }

    /** Takes the oldest key from the queue and sets {@link #state} for it. */
    public synchronized char readKey()
    {
        char key = keys[first];
        state = released[first] ? 1 : 0;
        first = (first + 1) % keys.length;
        count--;
        pending = count > 0;
        return key;
    }

    /** Forgets the keys waiting. */
    public synchronized void clear()
    {
        count = 0;
        pending = false;
    }

    /** Starts or ends text entry of at most maxLength characters. */
    public void setEditing(boolean editing, int maxLength)
    {
        this.editing = editing;
        this.maxLength = maxLength;
    }
}
