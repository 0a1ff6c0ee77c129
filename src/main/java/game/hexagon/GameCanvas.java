/*
 * Runs the game on a thread of its own. run() loads resources once, then banks elapsed time, calls
 * update() once per whole 80 ms, repaints when a tick ran, sleeps 5 ms and drains the InputQueue.
 * Keys go by screenState to the menu, board or results handlers. Menu entries go through launch():
 * the curtain covers the screen, the board is set up on a worker thread under a wait screen, the
 * curtain uncovers and play starts. Static fields shared with SyvoZo and PageScreen carry screen
 * and game state: screenState picks what paintScreen draws and state picks the phase of the board.
 */
package game.hexagon;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.template.Mid;

/**
 * The game's main canvas: the 80 ms game loop, key input, the soft-key bar, the loading bar, the
 * main menu and the screens around a board (results, totals, pause, curtain).
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /** Values of {@link #screenState}; dialogs draw the board behind them on 4, 5 and 6. */
    private static final int SCREEN_LOADING = 0;
    private static final int SCREEN_MENU = 1;
    /**
     * paintScreen's default branch paints black for SCREEN_LOADING and any value not listed here.
     */
    private static final int SCREEN_GAME = 4;
    private static final int SCREEN_RESULTS = 5;
    private static final int SCREEN_TOTAL = 6;

    /** Values of {@link #playMode}: the main menu's entries that start a board. */
    private static final int MODE_CAMPAIGN = 3;
    /**
     * Entries 0 to 2 start a board through choose's default branch, and endRound treats any
     * playMode below MODE_CAMPAIGN as one of them.
     */
    private static final int MODE_CODE = 4;
    private static final int MODE_ENDLESS = 5;
    private static final int MODE_TWO_PLAYERS = 6;

    /** Indices into {@link #texts}; the main menu's ten entries start at TEXT_MENU. */
    private static final int TEXT_MENU = 0;
    private static final int TEXT_OK = 10;
    private static final int TEXT_BACK = 11;
    private static final int TEXT_DELETE = 12;
    private static final int TEXT_LOADING = 13;
    /**
     * TEXT_PAUSE and the text after it form the two-entry pause list, where entry 0 resumes and
     * entry 1 goes to the menu.
     */
    private static final int TEXT_PAUSE = 14;
    private static final int TEXT_EXIT = 16;
    private static final int TEXT_CODE = 17;
    private static final int TEXT_WRONG_CODE = 18;
    /**
     * TEXT_NAME and TEXT_NAME + 1 are the prompts for the two players' names.
     */
    private static final int TEXT_NAME = 19;
    private static final int TEXT_TURN = 21;
    private static final int TEXT_GROUP = 22;
    private static final int TEXT_RECORD = 23;
    private static final int TEXT_NEXT_CODE = 24;
    /**
     * TEXT_RULES plus SyvoZo.getMode() picks the rule shown before a campaign level.
     */
    private static final int TEXT_RULES = 25;
    /**
     * Help reads HELP_LINES texts from TEXT_HELP, so textos.txt needs at least 49 lines.
     */
    private static final int TEXT_HELP = 40;
    private static final int HELP_LINES = 9;

    /** Board set-ups run by the loading thread. */
    private static final int SETUP_GAME = 0;
    private static final int SETUP_LEVEL = 1;
    private static final int SETUP_NEXT_LEVEL = 2;
    /**
     * setUp sends any job other than the first three to advanceStage, and only this job skips
     * resetRound.
     */
    private static final int SETUP_STAGE = 3;

    /** Code of each group of four levels; group 0 starts from the menu. */
    private static final String[] LEVEL_CODES = {"", "4821", "7390", "1657", "9043"};

    /** Game state: 1 level intro, 2 play, 3 round over, 4 level banner, 7 pause, 8 turn banner. */
    public static int state;
    /** Milliseconds spent in the current state, or since play began. */
    public static long stateTime;
    /**
     * While true, paint draws the progress bar over whatever screen it drew.
     */
    public static boolean loading;
    public static int loadingSteps;
    public static int loadingProgress;
    /**
     * Null until loadGame runs, and run relies on that so a restarted loop does not load twice.
     */
    public static String[] texts;
    public static TextRenderer font;
    public static TextRenderer smallFont;
    public static Image menuBackground;
    public static Image backgroundImage;
    /** The main-menu entry that started the board. */
    public static int playMode;
    /** Game mode of the board in play. */
    public static int selectedMode;
    /** Colour under the selector, 1 to SyvoZo.getLastColorIndex(). */
    public static int selectedColor = 1;
    /**
     * keyPressed and keyReleased fill it on the UI thread and handleInput drains it on the loop
     * thread; InputQueue's methods are synchronized for this.
     */
    public static InputQueue input = new InputQueue();
    /** The board, drawn behind dialogs opened over it. */
    public static SyvoZo background;
    public static int screenState;
    /** The highlighted main-menu entry. */
    public static int stage;
    public static long idleMillis;
    /**
     * Baseline of frameDelta; reset by start and by every frameDelta call made after blocking
     * work.
     */
    public static long lastFrameTime;
    /**
     * Milliseconds left over after the last whole 80 ms tick, carried to the next pass.
     */
    public static int frameAccum;
    public static boolean gameRunning;
    public static boolean needsRepaint;

    /**
     * When non-null and no curtain is showing, paint draws this page instead of the screen.
     */
    public PageScreen pageScreen;

    private final Mid midlet;
    private Thread loop;
    /**
     * Matches the 176 by 220 screen size used for every clip and fill in this class.
     */
    private final Image curtainBuffer = Image.createImage(176, 220);
    private boolean curtainShown;
    /**
     * Highlighted pause entry: 0 resume, 1 back to the menu.
     */
    private int pauseIndex;
    /** Milliseconds left before the virus answers the player's move. */
    private int virusDelay;
    /**
     * Lags state by one tick, so update can spot the tick on which state first becomes 3.
     */
    private int lastState;
    private final String[] names = new String[2];
    /**
     * Handles from SoundPlayer.load; playSound skips negative ones.
     */
    private int soundMenu;
    private int soundWon;
    private int soundLost;

    public GameCanvas(Mid midlet)
    {
        this.midlet = midlet;
    }

    /** Starts the game loop. */
    public void start()
    {
        // The null check makes a second start a no-op, and stop clears loop so a later start makes
        // a new thread.
        if (loop == null)
        {
            gameRunning = true;
            // Without this, the first frameDelta would count all the time before start and run a
            // burst of catch-up ticks.
            lastFrameTime = System.currentTimeMillis();
            loop = new Thread(this);
            loop.start();
        }
    }

    /** Stops the game loop. */
    public void stop()
    {
        // The loop thread ends at its next check of gameRunning, and any curtain loop stops early
        // too.
        gameRunning = false;
        loop = null;
    }

    public void run()
    {
        // texts is null only before the first load, so a restart after stop skips loading.
        if (texts == null)
        {
            loadGame();
        }
        while (gameRunning)
        {
            needsRepaint = false;
            // Adds the time since the last pass to the leftover. For example, 30 left over and 200
            // elapsed give 230.
            int elapsed = (int) (frameAccum + frameDelta());
            // Ticks while more than 80 remain: 230 runs two ticks (230, then 150) and leaves 70.
            // Exactly 80 runs no tick until more time arrives.
            for (frameAccum = elapsed; frameAccum > 80; frameAccum -= 80)
            {
                needsRepaint = true;
                update();
            }
            if (needsRepaint)
            {
                repaint();
                // serviceRepaints returns only after paint has run, so the frame is drawn before
                // input is handled.
                serviceRepaints();
            }
            // The short sleep yields the CPU between passes so the UI thread can deliver key
            // events.
            sleep(5);
            handleInput();
        }
    }

    /** Milliseconds since the last call. */
    public static long frameDelta()
    {
        // setUp and curtain also call this after they block, throwing that time away so run does
        // not replay it as a burst of ticks.
        long now = System.currentTimeMillis();
        long delta = now - lastFrameTime;
        lastFrameTime = now;
        return delta;
    }

    /** Moves the loading bar one step on. */
    public void advanceLoading()
    {
        loadingProgress++;
        // loadGame runs on the loop thread, which would not return to draw until loading ends, so
        // each step forces its own paint.
        repaint();
        serviceRepaints();
    }

    /** Loads texts, fonts, backgrounds and sounds under the loading bar, then opens the menu. */
    private void loadGame()
    {
        screenState = SCREEN_LOADING;
        loading = true;
        // Four advanceLoading calls follow, the first before any work, so the bar is full at the
        // last one.
        loadingSteps = 4;
        loadingProgress = 0;
        advanceLoading();
        texts = readTexts("textos.txt");
        font = new TextRenderer(Font.SIZE_MEDIUM, 0xFFFFFF, 0xFFE080);
        smallFont = new TextRenderer(Font.SIZE_SMALL, 0xFFFFFF, 0xFFE080);
        advanceLoading();
        loadBackgrounds();
        // The board instance that dialogs draw behind.
        background = new SyvoZo();
        advanceLoading();
        SoundPlayer.getInstance();
        soundMenu = SoundPlayer.load("menu.mid");
        soundWon = SoundPlayer.load("ganar.mid");
        soundLost = SoundPlayer.load("perder.mid");
        advanceLoading();
        // Cleared before the menu opens so the bar disappears.
        loading = false;
        screenState = SCREEN_MENU;
        playSound(soundMenu);
    }

    /** Reads one text per line; the line number is the text's index. */
    private static String[] readTexts(String name)
    {
        String all;
        try
        {
            all = new String(ResourceLoader.getInstance().loadData(name), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            all = "";
        }
        // Line i becomes texts[i], so the TEXT_ constants are line numbers counted from 0.
        return ResourceLoader.split(all, '\n');
    }

    /** Loads the backgrounds that releaseBoard let go. */
    private static void loadBackgrounds()
    {
        // Each image loads only while its field is null, so calling this after every set-up costs
        // nothing once both are loaded.
        if (menuBackground == null)
        {
            menuBackground = ResourceLoader.loadImage("fondoMenu.png");
        }
        if (backgroundImage == null)
        {
            backgroundImage = ResourceLoader.loadImage("fondoResultados.png");
        }
    }

    private static void playSound(int sound)
    {
        if (sound >= 0)
        {
            SoundPlayer.getInstance().play(sound);
        }
    }

    private static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    // -----------------------------------------------------------------------
    //  Drawing
    // -----------------------------------------------------------------------

    protected void paint(Graphics g)
    {
        // A local copy keeps the null check and render on the same page if pageScreen changes on
        // another thread.
        PageScreen page = pageScreen;
        // The curtain comes first, then a page, then the screen.
        if (curtainShown)
        {
            g.drawImage(curtainBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else if (page != null)
        {
            page.render(g);
        }
        else
        {
            paintScreen(g);
        }
        if (loading)
        {
            // Resets the clip, which the page or screen drawing may have narrowed.
            g.setClip(0, 0, 176, 220);
            g.setColor(0xFFFFFF);
            g.drawRect(20, 196, 136, 8);
            // Progress 3 of 4 fills 136 * 3 / 4 = 102 pixels; Math.min stops the fill from running
            // past the outline.
            g.fillRect(20, 196, 136 * Math.min(loadingProgress, loadingSteps) / loadingSteps, 8);
        }
    }

    private void paintScreen(Graphics g)
    {
        g.setClip(0, 0, 176, 220);
        switch (screenState)
        {
            case SCREEN_MENU:
                drawBackground(g);
                drawList(g, TEXT_MENU, 10, stage);
                drawSoftKeys(g, 1);
                break;
            case SCREEN_GAME:
                background.paintGame(g);
                if (state == 7)
                {
                    // The pause list is drawn over the board, which keeps drawing behind it.
                    SyvoZo.drawPause(g);
                    drawList(g, TEXT_PAUSE, 2, pauseIndex);
                }
                break;
            case SCREEN_RESULTS:
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                SyvoZo.drawResults(g);
                drawSoftKeys(g, 1);
                break;
            case SCREEN_TOTAL:
                SyvoZo.drawTotalScore(g);
                // Group of the level just played. For example, level 3 gives 3 / 4 + 1 = 1, so the
                // code shown is LEVEL_CODES[1].
                int group = SyvoZo.getLevel() / 4 + 1;
                // The code appears only on a win and only while a later group exists; levels 16 to
                // 19 give group 5, past the array.
                if (SyvoZo.playerWon && group < LEVEL_CODES.length)
                {
                    font.drawString(g, texts[TEXT_NEXT_CODE] + " " + LEVEL_CODES[group], 0, 80, 176, 60, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            default:
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
        }
    }

    /** Draws the menu background. */
    public static void drawBackground(Graphics g)
    {
        g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the soft-key labels: flag 1 OK on the left key, 4 Back or 8 Delete on the right key.
     */
    public static void drawSoftKeys(Graphics g, int flags)
    {
        if ((flags & 1) != 0)
        {
            smallFont.drawString(g, texts[TEXT_OK], 3, 218, Graphics.LEFT | Graphics.BOTTOM);
        }
        // When both flags are set, Back is drawn and Delete is not.
        if ((flags & 4) != 0)
        {
            smallFont.drawString(g, texts[TEXT_BACK], 173, 218, Graphics.RIGHT | Graphics.BOTTOM);
        }
        else if ((flags & 8) != 0)
        {
            smallFont.drawString(g, texts[TEXT_DELETE], 173, 218, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /** Draws count texts from first as a list, the selected one highlighted. */
    private static void drawList(Graphics g, int first, int count, int selected)
    {
        // Rows are glyphHeight + 3 tall and the block is centred in 206 pixels. For example,
        // glyphHeight 15 gives step 18, and ten rows take 180, so top = 13.
        int step = font.glyphHeight + 3;
        int top = (206 - count * step) / 2;
        g.setColor(0x102040);
        // The highlight bar is filled before the texts so they draw on top of it.
        g.fillRect(24, top + selected * step, 128, step);
        for (int i = 0; i < count; i++)
        {
            font.drawString(g, texts[first + i], 88, top + i * step + step / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // -----------------------------------------------------------------------
    //  Input
    // -----------------------------------------------------------------------

    protected void keyPressed(int keyCode)
    {
        input.keyEvent(keyCode, false);
    }

    protected void keyReleased(int keyCode)
    {
        input.keyEvent(keyCode, true);
    }

    private void handleInput()
    {
        while (input.pending)
        {
            char key = input.readKey();
            // Releases are read and dropped, so each key acts once, on press.
            if (input.state != 0)
            {
                continue;
            }
            if (screenState == SCREEN_MENU)
            {
                menuKey(key);
            }
            else if (screenState == SCREEN_GAME)
            {
                gameKey(key);
            }
            else if (screenState == SCREEN_RESULTS || screenState == SCREEN_TOTAL)
            {
                // Any key press on these screens moves on.
                nextScreen();
            }
        }
    }

    private void menuKey(char key)
    {
        if (key == '\5')
        {
            // Steps back with a wrap: stage 0 becomes (0 + 9) % 10 = 9.
            stage = (stage + 9) % 10;
        }
        else if (key == '\6')
        {
            stage = (stage + 1) % 10;
        }
        else if (key == '\0' || key == '\2')
        {
            choose(stage);
        }
    }

    /** Runs the main-menu entry. */
    private void choose(int entry)
    {
        switch (entry)
        {
            case MODE_CAMPAIGN:
                playMode = entry;
                launch(SETUP_LEVEL, 0);
                break;
            case MODE_CODE:
                String code = PageScreen.promptCode(new char[0], texts[TEXT_CODE].toCharArray(), font, this, 0, 4);
                // Group 0's empty code is never matched, because the loop starts at 1; an empty
                // answer skips the loop and counts as cancel.
                for (int group = 1; group < LEVEL_CODES.length && code.length() > 0; group++)
                {
                    if (LEVEL_CODES[group].equals(code))
                    {
                        playMode = entry;
                        // The group number goes to startLevel.
                        launch(SETUP_LEVEL, group);
                        return;
                    }
                }
                // An empty code returns to the menu without the wrong-code message.
                if (code.length() > 0)
                {
                    PageScreen.show(0, 1, texts[TEXT_WRONG_CODE].toCharArray(), null, font, this, 1);
                }
                break;
            case MODE_ENDLESS:
                SyvoZo.resetProgress();
                // Called here because setUp skips resetRound for SETUP_STAGE.
                SyvoZo.resetRound();
                // advanceStage keeps the last game's mode; the endless puzzle is solo.
                SyvoZo.gameMode = 1;
                playMode = entry;
                launch(SETUP_STAGE, 0);
                break;
            case MODE_TWO_PLAYERS:
                // Both names are asked in turn, and an empty answer to either returns to the menu
                // without starting a board.
                for (int i = 0; i < names.length; i++)
                {
                    names[i] = PageScreen.promptText(texts[TEXT_NAME + i].toCharArray(), texts[TEXT_MENU + entry].toCharArray(), font, this, 0, 8);
                    if (names[i].length() == 0)
                    {
                        return;
                    }
                }
                SyvoZo.resetProgress();
                // activeSide starts on playerId, which update's turn banner pairs with names[0].
                SyvoZo.activeSide = SyvoZo.playerId;
                playMode = entry;
                launch(SETUP_GAME, 0);
                break;
            case 7:
                // One line per best-score entry, numbered from group 1.
                StringBuffer list = new StringBuffer();
                for (int i = 0; i < SyvoZo.bestScores.length; i++)
                {
                    list.append(texts[TEXT_GROUP]).append(' ').append(i + 1).append(": ").append(SyvoZo.bestScores[i]).append('\n');
                }
                PageScreen.show(0, 1, list.toString().toCharArray(), texts[TEXT_MENU + entry].toCharArray(), font, this, 4);
                break;
            case 8:
                StringBuffer help = new StringBuffer();
                for (int i = 0; i < HELP_LINES; i++)
                {
                    help.append(texts[TEXT_HELP + i]).append('\n');
                }
                PageScreen.show(0, 1, help.toString().toCharArray(), texts[TEXT_MENU + entry].toCharArray(), font, this, 4);
                break;
            case 9:
                // The game quits only when the dialog returns 1.
                if (PageScreen.show(1, 1, texts[TEXT_EXIT].toCharArray(), texts[TEXT_MENU + entry].toCharArray(), font, this, 5) == 1)
                {
                    midlet.exit();
                }
                break;
            default:
                // Versus the virus, solo puzzle and capture the flag: SyvoZo's modes 0, 1 and 2.
                playMode = entry;
                // The entry number doubles as the mode passed to startGame.
                launch(SETUP_GAME, entry);
        }
    }

    private void gameKey(char key)
    {
        // While paused, up and down toggle between the two entries; select resumes on entry 0 and
        // goes to the menu on entry 1.
        if (state == 7)
        {
            if (key == '\5' || key == '\6')
            {
                pauseIndex = 1 - pauseIndex;
            }
            else if ((key == '\0' || key == '\2') && pauseIndex == 0)
            {
                state = 2;
            }
            else if (key == '\0' || key == '\2')
            {
                backToMenu();
            }
            return;
        }
        // Moves are ignored outside play and while the virus's answer is pending.
        if (state != 2 || virusDelay > 0)
        {
            return;
        }
        int last = SyvoZo.getLastColorIndex();
        switch (key)
        {
            case '\3':
                // Wraps left: with last 5, colour 1 becomes 5.
                selectedColor = selectedColor == 1 ? last : selectedColor - 1;
                // Restarts the arrow and hexagon animations so the change shows from their first
                // frame.
                SyvoZo.leftArrowFrame = 0;
                SyvoZo.leftArrowTime = 0;
                SyvoZo.hexAnimFrame = 0;
                SyvoZo.hexAnimTime = 0;
                break;
            case '\4':
                selectedColor = selectedColor == last ? 1 : selectedColor + 1;
                SyvoZo.rightArrowFrame = 0;
                SyvoZo.rightArrowTime = 0;
                SyvoZo.hexAnimFrame = 0;
                SyvoZo.hexAnimTime = 0;
                break;
            case '\2':
                playColor();
                break;
            // The right soft key opens the pause list on its first entry.
            case '\1':
                pauseIndex = 0;
                state = 7;
                break;
            default:
                break;
        }
    }

    /** Plays the selected colour for the side to move. */
    private void playColor()
    {
        if (playMode == MODE_TWO_PLAYERS)
        {
            // In two-player mode every move, from either side, goes through applyVirusColor.
            SyvoZo.applyVirusColor(selectedColor);
            // The turn banner takes its first frame at stateTime 0.
            repaint();
            serviceRepaints();
        }
        else if (SyvoZo.getMode() == 1)
        {
            SyvoZo.applyPlayerColor(selectedColor);
        }
        else
        {
            SyvoZo.applyVersusColor(selectedColor);
            // The answer is scheduled only when the move handed the turn to the virus and play
            // goes on. Update takes 80 off per tick, so 400 ms is five ticks.
            if (SyvoZo.currentTurn == SyvoZo.virusId && state == 2)
            {
                virusDelay = 400;
            }
        }
    }

    /** The virus answers: its strength follows the difficulty; capture the flag is greedy. */
    private static void virusTurn()
    {
        // Capture the flag and difficulty 1 play greedily, difficulty 0 uses playComputerTurn, and
        // any other difficulty uses playSmartTurn.
        if (SyvoZo.getMode() == 2 || SyvoZo.getDifficulty() == 1)
        {
            SyvoZo.playGreedyTurn();
        }
        else if (SyvoZo.getDifficulty() == 0)
        {
            SyvoZo.playComputerTurn();
        }
        else
        {
            SyvoZo.playSmartTurn();
        }
    }

    // -----------------------------------------------------------------------
    //  Game flow
    // -----------------------------------------------------------------------

    /** One 80 ms tick. */
    private void update()
    {
        // Nothing advances off the board or while paused, so every timer freezes during a pause.
        if (screenState != SCREEN_GAME || state == 7)
        {
            return;
        }
        stateTime += 80L;
        SyvoZo.rightArrowTime += 80;
        SyvoZo.leftArrowTime += 80;
        SyvoZo.hexAnimTime += 80;
        SyvoZo.heartAnimTime += 80;
        // Plays the win or loss sound once, on the first tick after state becomes 3.
        if (state == 3 && lastState != 3)
        {
            playSound(SyvoZo.playerWon ? soundWon : soundLost);
        }
        lastState = state;
        switch (state)
        {
            case 2:
                // The assignment inside the condition counts down only while a delay is pending,
                // and the virus moves on the tick that reaches zero or below.
                if (virusDelay > 0 && (virusDelay -= 80) <= 0)
                {
                    virusTurn();
                }
                break;
            case 3:
                // The round-over banner lasts 3000 ms, which is 38 ticks of 80 ms.
                if (stateTime >= 3000L)
                {
                    endRound();
                }
                break;
            case 4:
                // The level banner lasts 1500 ms; stateTime is reset so play is timed from 0.
                if (stateTime >= 1500L)
                {
                    state = 2;
                    stateTime = 0L;
                }
                break;
            case 8:
                if (SyvoZo.avatarPhase == 1)
                {
                    // The text box sits beside the avatar: type 10 by player 1's on the left.
                    int type = SyvoZo.activeSide == SyvoZo.playerId ? 10 : 9;
                    String name = names[SyvoZo.activeSide == SyvoZo.playerId ? 0 : 1];
                    // Resets the idle timer before the turn banner opens.
                    idleMillis = 0L;
                    PageScreen.show(type, type, (texts[TEXT_TURN] + " " + name).toCharArray(), null, font, this, 0);
                }
                break;
            default:
                break;
        }
    }

    /** Leaves the menu for a new board: curtain, set-up, curtain, then play. */
    private void launch(int setUp, int argument)
    {
        // Stops the menu music before the board is set up.
        SoundPlayer.getInstance().stopAll();
        curtain(true);
        setUp(setUp, argument);
        curtain(false);
        play();
    }

    /** Runs a board set-up in a thread under the wait screen, then shows the board. */
    private void setUp(final int job, final int argument)
    {
        // SCREEN_LOADING makes paintScreen fill black behind the wait screen.
        screenState = SCREEN_LOADING;
        if (job != SETUP_STAGE)
        {
            // The endless puzzle's score runs on from stage to stage.
            SyvoZo.resetRound();
        }
        // The set-up runs on its own thread so the wait screen can keep drawing; argument is the
        // mode for SETUP_GAME and the group for SETUP_LEVEL.
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                switch (job)
                {
                    case SETUP_GAME:
                        SyvoZo.startGame(argument);
                        break;
                    case SETUP_LEVEL:
                        SyvoZo.startLevel((byte) argument);
                        break;
                    case SETUP_NEXT_LEVEL:
                        SyvoZo.nextLevel();
                        break;
                    default:
                        SyvoZo.advanceStage();
                }
                loadBackgrounds();
            }
        });
        thread.start();
        try
        {
            // Exceptions from the wait screen are printed, and the set-up goes on.
            PageScreen.showWhileLoading(texts[TEXT_LOADING].toCharArray(), null, font, thread, this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Throws the set-up's duration out of frame timing.
        frameDelta();
        selectedMode = SyvoZo.getMode();
        // The new board may have fewer colours, so a selection past its last colour falls back to
        // 1.
        if (selectedColor > SyvoZo.getLastColorIndex())
        {
            selectedColor = 1;
        }
        virusDelay = 0;
        stateTime = 0L;
        // Campaign and code runs start at 1, the rule intro; endless starts at 4, the 1.5 s
        // banner; other modes start at 2, play. lastState is set to match so no result sound
        // fires.
        state = lastState = playMode == MODE_CAMPAIGN || playMode == MODE_CODE ? 1 : playMode == MODE_ENDLESS ? 4 : 2;
        if (state == 1)
        {
            SyvoZo.drawSplash();
        }
        // Switched last, after state is set, so update and paint see a finished board.
        screenState = SCREEN_GAME;
    }

    /** Starts play on the board set up; a campaign level first shows its mode's rule. */
    private void play()
    {
        // Only state 1 has work: the mode's rule dialog, then the board is drawn and play starts
        // at stateTime 0.
        if (state == 1)
        {
            PageScreen.show(11, 11, texts[TEXT_RULES + SyvoZo.getMode()].toCharArray(), null, font, this, 4);
            SyvoZo.drawBoard();
            state = lastState = 2;
            stateTime = 0L;
        }
    }

    /** After the round-over banner: the results, the totals or the menu. */
    private void endRound()
    {
        // && binds before ||, so this reads: two players, or a lost game in modes 0 to 2.
        if (playMode == MODE_TWO_PLAYERS || playMode < MODE_CAMPAIGN && !SyvoZo.playerWon)
        {
            backToMenu();
        }
        else if ((playMode == MODE_CAMPAIGN || playMode == MODE_CODE) && !SyvoZo.playerWon)
        {
            // A lost campaign or code run goes to its total.
            showTotal();
        }
        else
        {
            // Wins in every mode but two-player, and endless losses, show the results.
            screenState = SCREEN_RESULTS;
        }
    }

    /** A key on the results or totals screen. */
    private void nextScreen()
    {
        // Drops keys queued behind the one that moved on, so one press moves only one screen.
        input.clear();
        boolean campaign = playMode == MODE_CAMPAIGN || playMode == MODE_CODE;
        if (screenState == SCREEN_RESULTS && playMode == MODE_ENDLESS && SyvoZo.playerWon)
        {
            // No play() call is needed, because setUp puts endless boards in state 4, not state 1.
            setUp(SETUP_STAGE, 0);
        }
        else if (screenState == SCREEN_RESULTS && campaign)
        {
            // The level's score is added before the group-end check, so the total includes it.
            SyvoZo.addLevelScore();
            // Levels 3, 7, 11 and so on close a group of four with the totals screen.
            if (SyvoZo.getLevel() % 4 == 3)
            {
                showTotal();
            }
            else
            {
                setUp(SETUP_NEXT_LEVEL, 0);
                play();
            }
        }
        else if (screenState == SCREEN_TOTAL && SyvoZo.playerWon && SyvoZo.getLevel() < 19)
        {
            // A won group leads to the next one while level is below 19; level 7 gives 7 / 4 + 1 =
            // 2.
            setUp(SETUP_LEVEL, SyvoZo.getLevel() / 4 + 1);
            play();
        }
        else
        {
            backToMenu();
        }
    }

    /** The total of a campaign run, after the best-score check. */
    private void showTotal()
    {
        screenState = SCREEN_TOTAL;
        // A new best score shows the record dialog over the totals.
        if (SyvoZo.updateBestScore())
        {
            PageScreen.show(0, 0, texts[TEXT_RECORD].toCharArray(), null, font, this, 1);
        }
    }

    /** Leaves the board for the main menu. */
    private void backToMenu()
    {
        curtain(true);
        // The board is released under the curtain, and then any backgrounds it let go are loaded
        // again.
        SyvoZo.releaseBoard();
        loadBackgrounds();
        screenState = SCREEN_MENU;
        state = 0;
        curtain(false);
        playSound(soundMenu);
    }

    /**
     * Covers the screen with the curtain, or uncovers the screen beneath it. Covering draws only
     * the new tiles, so it draws onto a buffer that keeps the earlier ones.
     */
    private void curtain(boolean cover)
    {
        // The current screen is painted into the buffer first, so covering adds tiles on top of
        // it.
        Graphics g = curtainBuffer.getGraphics();
        paintScreen(g);
        SyvoZo.initConfetti(cover);
        // From here on, paint shows only the buffer.
        curtainShown = true;
        // Runs on the calling thread at 40 ms a frame until the confetti is done or the loop
        // stops.
        while (!SyvoZo.isConfettiDone() && gameRunning)
        {
            // Uncovering repaints the new screen every frame, so the tiles still drawn are the
            // only cover left.
            if (!cover)
            {
                paintScreen(g);
            }
            SyvoZo.drawConfetti(g, cover);
            repaint();
            serviceRepaints();
            sleep(40);
        }
        // Keys pressed during the transition are thrown away.
        input.clear();
        curtainShown = false;
        // Throws the transition's time out of frame timing.
        frameDelta();
    }
}
