package game.hexagon;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.template.Mid;

/**
 * SyvoZo — board logic and rendering for the hexagon flood game.
 *
 * Game modes:
 *   0 — Player against the virus (the side holding more cells when the board is full wins)
 *   1 — Solo puzzle (fill the board within a move and time budget)
 *   2 — Capture the Flag (reach the flag cell first)
 */
public final class SyvoZo
{
    // -----------------------------------------------------------------------
    //  Board state
    // -----------------------------------------------------------------------

    /** Cell values, indexed [column][row]. */
    private static int[][] board;

    /** Color written by the flood fill. */
    public static int turnColor;

    /** Color replaced by the flood fill. */
    public static int replacedColor;

    /** Color currently held by the player / the virus. */
    public static int playerColor;
    public static int virusColor;

    /** Player and virus starting grid coordinates. */
    public static int playerY;
    public static int playerX;
    public static int virusY;
    public static int virusX;

    /** false while the board is being modified. */
    public static boolean boardReady = true;

    /** Board dimensions. */
    public static int columns;
    /**
     * After initialisation board.length equals columns and board[0].length equals rows.
     */
    public static int rows;

    /** Per-color score multipliers used against the virus. */
    private static final int[] scoreMultipliers = {0, 5, 10, 3, 6, 2, 7};

    /** Player tile frames indexed by color id. */
    private static Image[] playerHexImages;

    /** Virus tile frames indexed by color id. */
    private static Image[] virusHexImages;

    /** Board tile frames indexed by color id. */
    private static Image[] hexImages;

    /** Selector frames indexed by color id. */
    private static Image[] selectorImages;

    /** Highlight drawn behind the selected color. */
    private static Image selectorHighlight;

    /** Icon that pauses the game. */
    private static Image pauseIcon;

    public static Animation interfaceAnim;
    public static Animation hexagonAnim;
    public static Animation avatarAnim;
    public static Animation turnStartAnim;
    public static Animation heartAnim;
    public static Animation startAnim;

    private static Image scoreIcon;
    private static Image playerProfile;
    private static Image virusProfile;
    private static Image heartIcon;
    private static Image curtainImage;

    /** Canvas holding the last rendered board frame. */
    public static Image boardBuffer;

    /** Graphics context for {@link #boardBuffer}. */
    public static Graphics boardGraphics;

    /** Cell values owned by the player and by the virus. */
    public static int playerId = 0;
    /**
     * Cell values: 0 is the player, 1–6 colors, 8 the flag, 9 the virus. Many fills write 0 and 9
     * directly, so these two values must not change.
     */
    public static int virusId = 9;

    /** Side whose move is expected next. */
    public static int currentTurn;

    /** Number of player / virus cells on the board. */
    public static int playerCells = 0;
    public static int virusCells = 0;

    /** Moves remaining before the level is lost. */
    public static int movesLeft = 0;

    /** true when the player won. */
    public static boolean playerWon;

    /** Current level index into {@link #levelTable}. */
    public static int level;

    /** Accumulated score for the current session. */
    public static int score;

    /** Board type: 0 = small hexagons, 1 = big hexagons. */
    private static int boardSize = 0;

    // -----------------------------------------------------------------------
    //  Stage configuration table
    //  Each entry: {colorCount, boardSize, extraMoves}
    // -----------------------------------------------------------------------
    public static int colorsEasy = 4;
    public static int colorsMedium = 5;
    public static int colorsHard = 6;

    /** Number of playable colors on the current board. */
    public static int colorCount;

    /**
     * Built once when the class initialises, from the values colorsEasy, colorsMedium and
     * colorsHard hold at that moment. Changing those fields later does not change this table. Rows
     * are indexed by level, and levels past the end reuse the last row.
     */
    private static final int[][] stageTable = {
        {colorsEasy, 1, 3},
        {colorsMedium, 1, 1},
        {colorsHard, 1, 1},
        {colorsEasy, 0, 0},
        {colorsMedium, 0, 0},
        {colorsHard, 0, 0},
        {colorsHard, 0, 0},
        {colorsHard, 0, 0},
        {colorsHard, 0, 0},
        {colorsHard, 0, -1},
        {colorsHard, 0, -1}
    };

    /** Game mode of the current board (see class header). */
    public static int gameMode;

    /** Difficulty tier of the current level. */
    private static int difficulty;

    /** Sum of score awarded across all completed levels. */
    private static int totalScore;

    /** Score earned on the most recent completed level. */
    private static int levelScore;

    /** Best total score recorded per group of four levels. */
    public static int[] bestScores = {0, 0, 0, 0, 0};

    // -----------------------------------------------------------------------
    //  Level table
    //  Each entry: {gameMode, difficulty}, four entries per group.
    // -----------------------------------------------------------------------
    private static final int[][] levelTable = {
        {0, 0}, {2, 0}, {2, 0}, {0, 0},
        {2, 0}, {1, 0}, {0, 1}, {1, 1},
        {0, 1}, {1, 1}, {2, 1}, {1, 1},
        {2, 1}, {0, 1}, {1, 2}, {0, 2},
        {2, 2}, {1, 2}, {2, 2}, {0, 2}
    };

    /** Time allowed for the current timed level (seconds). */
    private static int timeLimit;

    private static String timeText;

    /** Phase of the turn banner animation: 0 = sliding in, 1 = shown, 3 = finished. */
    public static int avatarPhase = 0;

    public static boolean boardStable = false;

    /** Set after the player has made at least one move. */
    public static boolean playerMoved = false;

    /** Side that moves next in the two-player mode. */
    public static int activeSide = playerId;

    /** Color whose flag position is being tracked by the flood fill. */
    public static int flagCandidate = 0;

    /** Closest reached cell towards the flag for each candidate color. */
    public static int[][] flagPositions;

    /** Frames of the interface animation. */
    private static Image[] interfaceFrames;

    /** Translucent pixels drawn as a band across the board. */
    public static int[] bandPixels = null;

    /** Frame / time state of the arrow, hexagon and heart animations. */
    public static int rightArrowFrame = -1;
    public static int rightArrowTime = -1;
    public static int leftArrowFrame = -1;
    public static int leftArrowTime = -1;
    public static int hexAnimTime = -1;
    public static int hexAnimFrame = -1;
    public static int heartAnimTime = -1;

    /** Grid position used to place the start and heart animations. */
    public static int mapY = 0;
    public static int mapX = 0;

    /** Horizontal offsets of the sliding avatars in the turn banner. */
    public static int playerAvatarOffset = 0;
    public static int virusAvatarOffset = 0;

    /** Avatar frames shown in the turn banner. */
    public static Image[] avatarFrames;

    /** Current height of the turn banner panel. */
    public static int panelHeight = 0;

    /** Avatar frame picked for the current turn. */
    public static int avatarIndex = 0;

    private int elapsedSeconds = 0;

    /** Curtain transition state. */
    public static boolean[][] confettiDraw;
    public static boolean confettiFinished = false;
    public static int confettiCount = 0;
    public static int confettiStep = 0;
    public static boolean confettiToggle = true;

    // -----------------------------------------------------------------------
    //  Constructor
    // -----------------------------------------------------------------------
    public SyvoZo()
    {
        // curtainImage is static but loaded only here, so a SyvoZo must be constructed before
        // initConfetti runs.
        curtainImage = ResourceLoader.loadImage("cortinilla.png");
    }

    // -----------------------------------------------------------------------
    //  Game-mode lifecycle
    // -----------------------------------------------------------------------

    /**
     * Starts a new free-choice session.
     *
     * @param mode  0 = against the virus, 1 = solo puzzle, 2 = capture the flag
     */
    public static void startGame(int mode)
    {
        gameMode = mode;
        boardSize = 0;
        boardStable = false;
        playerMoved = false;
        if (mode == 1)
        {
            colorCount = colorsHard;
            // The solo puzzle always uses 6 colors on the 12 × 13 board. difficulty keeps whatever
            // value the last startLevel or nextLevel set. The budget adds 5, 2 or 2 moves to the
            // solver count.
            initBoardSized(12, 13);
            if (difficulty == 0) { timeLimit = 80; movesLeft = countSolveMoves() + 5; }
            else if (difficulty == 1) { timeLimit = 60; movesLeft = countSolveMoves() + 2; }
            else { timeLimit = 50; movesLeft = countSolveMoves() + 2; }
            timeText = Integer.toString(timeLimit);
        }
        else
        {
            initBoard(12, 13);
        }
        playerColor = 0;
        virusColor = 0;
        // Column columns / 2 in row 0 is the flag cell, and 8 marks it. That is column 6 on the
        // 12-column board.
        if (gameMode == 2) board[board.length / 2][0] = 8;
        // Every drawing routine here assumes a 176 × 220 screen. drawBoard paints into this
        // buffer, so the buffer must exist before drawBoard runs.
        boardBuffer = Image.createImage(176, 220);
        boardGraphics = boardBuffer.getGraphics();
        drawBoard();
        currentTurn = playerId;
    }

    /**
     * Starts the first level of the given group.
     *
     * @param tier  group index; the level index is {@code tier * 4}
     */
    public static void startLevel(byte tier)
    {
        // levelTable has 20 rows, so tier must be 0–4. bestScores has one slot per tier.
        level = tier * 4;
        gameMode = levelTable[level][0];
        difficulty = levelTable[level][1];
        boardStable = false;
        playerMoved = false;
        boardSize = 0;
        totalScore = 0;

        resetLevel();

        boardBuffer = Image.createImage(176, 220);
        boardGraphics = boardBuffer.getGraphics();
        drawBoard();
        currentTurn = playerId;
    }

    /** Advances to the next level of the level table. */
    public static void nextLevel()
    {
        level++;
        // No bound check here: level must stay below 20, the length of levelTable.
        gameMode = levelTable[level][0];
        difficulty = levelTable[level][1];
        boardSize = 0;
        boardStable = false;
        playerMoved = false;
        resetLevel();
        boardBuffer = Image.createImage(176, 220);
        boardGraphics = boardBuffer.getGraphics();
        drawBoard();
        currentTurn = playerId;
    }

    /** Sets up board size, color count and move budget from the stage table. */
    public static void advanceStage()
    {
        boardStable = false;
        playerMoved = false;
        // Uses level before the increment at the end, so the first call after resetProgress reads
        // row 0.
        if (level < stageTable.length)
        {
            colorCount = stageTable[level][0];
            boardSize = stageTable[level][1];
            // += keeps any moves left over from the previous stage.
            movesLeft += stageTable[level][2];
        }
        else
        {
            final int last = stageTable.length - 1;
            colorCount = stageTable[last][0];
            boardSize = stageTable[last][1];
            movesLeft += stageTable[last][2];
        }
        // boardSize 0 gives 12 × 13 and 1 gives 9 × 9. initBoardSized reads boardSize to choose
        // small or big tiles, so it must be set before that call.
        final int cols = boardSize == 0 ? 12 : 9;
        final int rowCount = boardSize == 0 ? 13 : 9;
        initBoardSized(cols, rowCount);
        // The solver count is added on top of the table's extra moves. For example, row 0 with a
        // solver count of 10 adds 13.
        movesLeft += countSolveMoves();
        // Past the end of the table the budget shrinks further each round
        if (level >= stageTable.length)
        {
            // For example, level 11 subtracts 2, level 22 subtracts 4 and level 33 subtracts 6.
            movesLeft -= 2 * (level / stageTable.length);
        }
        playerColor = 0;
        virusColor = 0;
        boardBuffer = Image.createImage(176, 220);
        boardGraphics = boardBuffer.getGraphics();
        drawBoard();
        level++;
    }

    /** Resets all session-level counters to their initial values. */
    public static void resetProgress()
    {
        level = score = movesLeft = 0;
    }

    /** Resets score and cell counts for a new round. */
    public static void resetRound()
    {
        score = playerColor = playerCells = virusCells = 0;
    }

    /** Initializes the board for the current game mode. */
    private static void resetLevel()
    {
        if (gameMode == 1)
        {
            // Solo puzzle: move budget scaled by tier
            colorCount = colorsHard;
            initBoardSized(12, 13);
            if (difficulty == 0)
            {
                timeLimit = 80;
                movesLeft = countSolveMoves() + 5;
            }
            else if (difficulty == 1)
            {
                timeLimit = 60;
                movesLeft = countSolveMoves() + 2;
            }
            else
            {
                timeLimit = 50;
                // Same budgets as startGame, except that difficulty 2 adds 1 move here instead of
                // 2.
                movesLeft = countSolveMoves() + 1;
            }
            timeText = Integer.toString(timeLimit);
        }
        else
        {
            initBoard(12, 13);
        }
        playerColor = 0;
        virusColor = 0;
        if (gameMode == 2) board[board.length / 2][0] = 8;
    }

    public static int getMode()
    {
        return gameMode;
    }

    public static int getDifficulty()
    {
        return difficulty;
    }

    public static int getLevel()
    {
        return level;
    }

    // -----------------------------------------------------------------------
    //  Board initialization
    // -----------------------------------------------------------------------

    /** Initializes a board with six colors and both the player and the virus. */
    private static void initBoard(final int numCols, final int numRows)
    {
        columns = numCols;
        rows = numRows;
        board = new int[columns][rows];
        GameCanvas.loading = true;
        GameCanvas.loadingSteps = 5;
        GameCanvas.loadingProgress = 0;

        // Seed every cell with a random color 1–6
        Mid.canvas.advanceLoading();
        for (int col = 0; col < board.length; col++)
        {
            for (int row = 0; row < board[0].length; row++)
            {
                // Always colors 1–6, whatever colorCount holds, matching the 7-slot image arrays
                // (slot 0 plus colors 1–6).
                board[col][row] = Rand.between(1, 6);
            }
        }
        Mid.canvas.advanceLoading();

        // Player starts in the first column, last row
        playerX = 0;
        playerY = rows - 1;
        // Written after the random fill, so it replaces the random color at the bottom-left cell.
        board[playerX][playerY] = playerId;

        // Virus starts in the last column; in capture-the-flag its row depends on the tier
        if (gameMode == 2)
        {
            virusX = columns - 1;
            // The virus starts in the last column: on the bottom row at difficulty 0, one row
            // higher at 1, two rows higher at 2. On 13 rows that is row 12, 11 or 10.
            virusY = difficulty == 0 ? rows - 1
                    : (difficulty == 1 ? rows - 2 : rows - 3);
        }
        else
        {
            virusX = columns - 1;
            virusY = 0;
        }
        Mid.canvas.advanceLoading();
        board[virusX][virusY] = virusId;

        // Images are loaded once (a solo board loads no virus tiles). Later calls reload them only
        // if releaseBoard emptied the arrays (slot 0 null) or a solo board left shorter arrays.
        if (hexImages == null || virusHexImages == null)
        {
            hexImages = new Image[7];
            selectorImages = new Image[7];
            playerHexImages = new Image[7];
            virusHexImages = new Image[7];
            for (int id = 0; id < hexImages.length; id++)
            {
                hexImages[id] = ResourceLoader.loadImage("HexagonoSmall" + id + ".png");
                selectorImages[id] = ResourceLoader.loadImage("Selector" + id + ".png");
                playerHexImages[id] = ResourceLoader.loadImage("HexagonoSmallPlayer" + id + ".png");
                virusHexImages[id] = ResourceLoader.loadImage("HexagonoSmallVirus" + id + ".png");
            }
        }
        else if (hexImages[0] == null || hexImages.length < 7)
        {
            if (hexImages.length < 7)
            {
                hexImages = new Image[7];
                selectorImages = new Image[7];
                playerHexImages = new Image[7];
                virusHexImages = new Image[7];
            }
            for (int id = 0; id < hexImages.length; id++)
            {
                hexImages[id] = ResourceLoader.loadImage("HexagonoSmall" + id + ".png");
                selectorImages[id] = ResourceLoader.loadImage("Selector" + id + ".png");
                playerHexImages[id] = ResourceLoader.loadImage("HexagonoSmallPlayer" + id + ".png");
                virusHexImages[id] = ResourceLoader.loadImage("HexagonoSmallVirus" + id + ".png");
            }
        }

        // Mark the flag cell for capture-the-flag mode
        Mid.canvas.advanceLoading();
        if (gameMode == 2) board[board.length / 2][0] = 8;

        Mid.canvas.advanceLoading();
        selectorHighlight = ResourceLoader.loadImage("SelectorColor.png");

        pauseIcon = ResourceLoader.loadImage("iconoPausaMenu.png");

        // Animations load only when null. releaseBoard clears interfaceAnim and avatarAnim but
        // keeps hexagonAnim, heartAnim, turnStartAnim and startAnim, so a release does not reload
        // those here.
        if (interfaceAnim == null)
        {
            interfaceAnim = new Animation(ResourceLoader.getInstance().loadData("interface.ajo"), 0);
        }
        if (hexagonAnim == null)
        {
            hexagonAnim = new Animation(ResourceLoader.getInstance().loadData("animHexagono.ajo"), 0);
        }
        if (heartAnim == null)
        {
            heartAnim = new Animation(ResourceLoader.getInstance().loadData("animacionCorazonCaptureTheFlag.ajo"), 0);
        }
        if (avatarAnim == null)
        {
            avatarAnim = new Animation(ResourceLoader.getInstance().loadData("avatarAnimation.ajo"), 0);
        }
        Mid.canvas.advanceLoading();
        if (turnStartAnim == null)
        {
            turnStartAnim = new Animation(ResourceLoader.getInstance().loadData("animacionComienzoPartidaBig.ajo"), 0);
        }

        Mid.canvas.advanceLoading();
        if (startAnim == null)
        {
            startAnim = new Animation(ResourceLoader.getInstance().loadData("animacionComienzoPartidaBig.ajo"), 0);
        }
        Mid.canvas.advanceLoading();
        scoreIcon = ResourceLoader.loadImage("iconoScore.png");

        playerProfile = ResourceLoader.loadImage("perfilPlayer.png");

        virusProfile = ResourceLoader.loadImage("perfilVirus.png");

        playerWon = false;
        Mid.canvas.advanceLoading();
        GameCanvas.loading = false;
    }

    /** Initializes a solo board with {@link #colorCount} colors. */
    private static void initBoardSized(final int numCols, final int numRows)
    {
        columns = numCols;
        rows = numRows;
        board = new int[columns][rows];
        GameCanvas.loading = true;
        GameCanvas.loadingSteps = 4;
        GameCanvas.loadingProgress = 0;

        Mid.canvas.advanceLoading();
        for (int col = 0; col < board.length; col++)
        {
            for (int row = 0; row < board[0].length; row++)
            {
                // Colors 1 to colorCount, so the image arrays need colorCount + 1 slots: slot 0
                // for the player and one per color.
                board[col][row] = Rand.between(1, colorCount);
            }
        }

        playerX = 0;
        playerY = rows - 1;
        // A solo board has no virus cell.
        board[playerX][playerY] = playerId;

        // Hold previous images so they can be reused
        Image[] prevHexImages = null;
        Image[] prevPlayerImages = null;
        Image[] prevSelectorImages = null;

        if (hexImages != null && hexImages.length != colorCount - 1)
        {
            prevHexImages = hexImages;
            prevPlayerImages = playerHexImages;
            prevSelectorImages = selectorImages;
        }

        // After this, getLastColorIndex returns colorCount, which bounds the selector and the
        // color loops of the turn routines.
        hexImages = new Image[colorCount + 1];
        selectorImages = new Image[colorCount + 1];
        playerHexImages = new Image[colorCount + 1];

        Mid.canvas.advanceLoading();
        if (prevHexImages == null)
        {
            // No previous images — load everything from scratch
            for (int id = 0; id < hexImages.length; id++)
            {
                if (boardSize == 0)
                {
                    hexImages[id] = ResourceLoader.loadImage("HexagonoSmall" + id + ".png");
                    playerHexImages[id] = ResourceLoader.loadImage("HexagonoSmallPlayer" + id + ".png");
                }
                else
                {
                    hexImages[id] = ResourceLoader.loadImage("HexagonoBig" + id + ".png");
                    playerHexImages[id] = ResourceLoader.loadImage("HexagonoBigPlayer" + id + ".png");
                }
                selectorImages[id] = ResourceLoader.loadImage("Selector" + id + ".png");
            }
        }
        else if (prevHexImages[0] == null)
        {
            // Previous array was released — reload all
            for (int id = 0; id < hexImages.length; id++)
            {
                if (boardSize == 0)
                {
                    hexImages[id] = ResourceLoader.loadImage("HexagonoSmall" + id + ".png");
                    playerHexImages[id] = ResourceLoader.loadImage("HexagonoSmallPlayer" + id + ".png");
                }
                else
                {
                    hexImages[id] = ResourceLoader.loadImage("HexagonoBig" + id + ".png");
                    playerHexImages[id] = ResourceLoader.loadImage("HexagonoBigPlayer" + id + ".png");
                }
                selectorImages[id] = ResourceLoader.loadImage("Selector" + id + ".png");
            }
        }
        else if (hexImages.length < prevHexImages.length)
        {
            // New array is smaller — load fresh images for each slot
            for (int id = 0; id < hexImages.length; id++)
            {
                if (boardSize == 0)
                {
                    hexImages[id] = ResourceLoader.loadImage("HexagonoSmall" + id + ".png");
                    playerHexImages[id] = ResourceLoader.loadImage("HexagonoSmallPlayer" + id + ".png");
                }
                else
                {
                    hexImages[id] = ResourceLoader.loadImage("HexagonoBig" + id + ".png");
                    playerHexImages[id] = ResourceLoader.loadImage("HexagonoBigPlayer" + id + ".png");
                }
                selectorImages[id] = ResourceLoader.loadImage("Selector" + id + ".png");
            }
        }
        else
        {
            // New array is not smaller — copy existing images and load the extras
            for (int id = 0; id < prevHexImages.length; id++)
            {
                hexImages[id] = prevHexImages[id];
                playerHexImages[id] = prevPlayerImages[id];
                selectorImages[id] = prevSelectorImages[id];
            }
            if (hexImages.length > prevHexImages.length)
            {
                for (int id = prevHexImages.length; id < hexImages.length; id++)
                {
                    if (boardSize == 0)
                    {
                        hexImages[id] = ResourceLoader.loadImage("HexagonoSmall" + id + ".png");
                        playerHexImages[id] = ResourceLoader.loadImage("HexagonoSmallPlayer" + id + ".png");
                    }
                    else
                    {
                        hexImages[id] = ResourceLoader.loadImage("HexagonoBig" + id + ".png");
                        playerHexImages[id] = ResourceLoader.loadImage("HexagonoBigPlayer" + id + ".png");
                    }
                    selectorImages[id] = ResourceLoader.loadImage("Selector" + id + ".png");
                }
            }
        }

        Mid.canvas.advanceLoading();
        // Load UI images once
        if (pauseIcon == null)
        {
            pauseIcon = ResourceLoader.loadImage("iconoPausaMenu.png");

            selectorHighlight = ResourceLoader.loadImage("SelectorColor.png");
        }
        if (interfaceAnim == null)
        {
            interfaceAnim = new Animation(ResourceLoader.getInstance().loadData("interface.ajo"), 0);

            hexagonAnim = new Animation(ResourceLoader.getInstance().loadData("animHexagono.ajo"), 0);
            avatarAnim = new Animation(ResourceLoader.getInstance().loadData("avatarAnimation.ajo"), 0);
        }
        // Choose start animation by board size
        if (boardSize == 1)
        {
            startAnim = new Animation(ResourceLoader.getInstance().loadData("animacionComienzoPartidaBig.ajo"), 0);
        }
        else
        {
            startAnim = new Animation(ResourceLoader.getInstance().loadData("animacionComienzoPartidaSmall.ajo"), 0);
        }

        Mid.canvas.advanceLoading();

        if (playerProfile == null)
        {
            playerProfile = ResourceLoader.loadImage("perfilPlayer.png");
        }
        if (scoreIcon == null)
        {
            scoreIcon = ResourceLoader.loadImage("iconoScore.png");
        }
        if (heartIcon == null)
        {
            heartIcon = ResourceLoader.loadImage("corazoncorazon.png");
        }
        Mid.canvas.advanceLoading();

        Mid.canvas.advanceLoading();
        GameCanvas.loading = false;
        playerWon = false;
    }

    // -----------------------------------------------------------------------
    //  Memory cleanup
    // -----------------------------------------------------------------------

    /** Releases game-scoped image and animation memory. */
    public static void releaseBoard()
    {
        board = null;
        GameCanvas.backgroundImage = null;
        if (hexImages != null)
        {
            for (int id = 0; id < hexImages.length; id++)
            {
                // Entries are nulled but the arrays are kept. initBoard and initBoardSized detect
                // a release from slot 0 being null and reload.
                hexImages[id] = null;
                selectorImages[id] = null;
                playerHexImages[id] = null;
                if (virusHexImages != null) virusHexImages[id] = null;
            }
        }
        Animation.releaseCache();
        boardGraphics = null;
        boardBuffer = null;
        interfaceAnim = null;
        interfaceFrames = null;
        avatarAnim = null;
        GameCanvas.menuBackground = null;
        avatarFrames = null;
    }

    // -----------------------------------------------------------------------
    //  Player input handling
    // -----------------------------------------------------------------------

    /**
     * Applies the player's color choice in the solo puzzle.
     *
     * @param selectedColor  color index chosen by the player
     */
    public static void applyPlayerColor(final int selectedColor)
    {
        boardReady = false;
        int prevPlayerCells = 0;

        // Snapshot how many player cells exist before the move
        for (int col = 0; col < board.length; col++)
        {
            for (int row = 0; row < board[0].length; row++)
            {
                if (board[col][row] == playerId) prevPlayerCells++;
            }
        }
        // Ignore taps that pick the already-active player color
        if (selectedColor != playerColor)
        {
            // Recolor the player region, then absorb all touching cells of that color
            turnColor = selectedColor;
            floodFill(playerX, playerY);

            // Second pass. The region now holds the chosen color, so filling it back to 0 with
            // that color as the one to replace also takes in every touching cell of the same
            // color. The first pass spreads only through cells equal to replacedColor on entry.
            replacedColor = turnColor;
            turnColor = 0;
            floodFill(playerX, playerY);

            turnColor = replacedColor;
            playerColor = replacedColor;
            // Leaves replacedColor at the player value 0, which the first pass of the player's
            // next move needs.
            replacedColor = board[playerX][playerY];

            // Reached only for a new color, so tapping the current color costs no move.
            movesLeft--;
            // The budget ends at exactly 0; the loss state waits with 2000 ms on the timer.
            if (movesLeft == 0)
            {
                // Out of moves
                GameCanvas.state = 3;
                GameCanvas.stateTime = 2000L;
                playerWon = false;
            }
            int playerCellsAfter = 0;
            for (int col = 0; col < board.length; col++)
            {
                for (int row = 0; row < board[0].length; row++)
                {
                    if (board[col][row] == playerId) playerCellsAfter++;
                }
            }
            // Checked after the out-of-moves test, so a last move that fills the board turns the
            // loss into a win. The 12 × 13 board needs 156 player cells.
            if (playerCellsAfter == columns * rows)
            {
                GameCanvas.state = 3;
                GameCanvas.stateTime = 0L;
                playerWon = true;
            }
            if (playerCellsAfter - prevPlayerCells > 0)
            {
                // One point per cell gained. For example, growing from 120 to 131 cells adds 11.
                score += playerCellsAfter - prevPlayerCells;
            }
        }

        drawBoard();
        boardReady = true;
        playerMoved = true;
    }

    /**
     * Applies a color choice for the side whose turn it is in the two-player mode,
     * then hands the turn to the other side.
     *
     * @param selectedColor  color index chosen
     */
    public static void applyVirusColor(final int selectedColor)
    {
        boardReady = false;
        // activeSide is the side that is moving; its cells are counted before and after to score
        // its gain.
        int prevSideCells = 0;

        for (int col = 0; col < board.length; col++)
        {
            for (int row = 0; row < board[0].length; row++)
            {
                if (board[col][row] == activeSide) prevSideCells++;
            }
        }
        // Ignore colors that either side currently holds
        if (selectedColor != playerColor && selectedColor != virusColor)
        {
            int nextReplaced;
            if (activeSide == playerId)
            {
                turnColor = selectedColor;
                floodFill(playerX, playerY);

                replacedColor = turnColor;
                turnColor = 0;
                floodFill(playerX, playerY);

                turnColor = replacedColor;
                playerColor = replacedColor;
                replacedColor = board[playerX][playerY];
                nextReplaced = 9;
            }
            else
            {
                turnColor = selectedColor;
                floodFill(virusX, virusY);

                replacedColor = turnColor;
                turnColor = 9;
                floodFill(virusX, virusY);

                turnColor = replacedColor;
                virusColor = replacedColor;
                replacedColor = board[virusX][virusY];
                nextReplaced = 0;
            }
            // Hands the other side's value to replacedColor: 9 after the player moves, 0 after the
            // virus moves. That side's next first pass then spreads over its own region.
            replacedColor = nextReplaced;

            movesLeft--;
            if (movesLeft == 0)
            {
                GameCanvas.state = 3;
                GameCanvas.stateTime = 2000L;
                playerWon = false;
            }

            int sideCells = 0;
            for (int col = 0; col < board.length; col++)
            {
                for (int row = 0; row < board[0].length; row++)
                {
                    if (board[col][row] == activeSide) sideCells++;
                }
            }

            if (sideCells == columns * rows)
            {
                GameCanvas.state = 3;
                GameCanvas.stateTime = 0L;
                playerWon = true;
            }

            if (sideCells - prevSideCells > 0) score += sideCells - prevSideCells;

            drawBoard();

            activeSide = activeSide == playerId ? virusId : playerId;

            // Show the banner announcing whose turn it now is
            GameCanvas.state = 8;
            int firstAvatar;
            int lastAvatar;
            if (activeSide == playerId)
            {
                firstAvatar = 4;
                lastAvatar = 7;
            }
            else
            {
                firstAvatar = 0;
                lastAvatar = 3;
            }
            // Player avatars are frames 4–7 and virus avatars frames 0–3 of avatarFrames.
            // drawTurnBanner draws the frame picked here.
            avatarIndex = Rand.between(firstAvatar, lastAvatar);

            updateScores();
            // drawTurnBanner treats stateTime 0 as the first banner frame, so the timer is
            // restarted here.
            GameCanvas.stateTime = 0L;
        }

        boardReady = true;
    }

    /**
     * Applies the player's color choice when playing against the virus.
     *
     * @param selectedColor  color index chosen by the player
     */
    public static void applyVersusColor(final int selectedColor)
    {
        boardReady = false;
        int prevPlayerCells = 0;
        for (int col = 0; col < board.length; col++)
        {
            for (int row = 0; row < board[0].length; row++)
            {
                if (board[col][row] == playerId) prevPlayerCells++;
            }
        }
        // The virus's color is excluded too, so the two sides never hold the same color.
        if (selectedColor != virusColor && selectedColor != playerColor)
        {
            turnColor = selectedColor;
            // In capture-the-flag the flag cell is painted with the chosen color first, so the
            // second pass can absorb it like any other cell. checkGoal then either ends the level
            // or writes 8 back.
            if (gameMode == 2) board[board.length / 2][0] = turnColor;
            floodFill(playerX, playerY);
            replacedColor = turnColor;
            turnColor = 0;
            floodFill(playerX, playerY);
            turnColor = replacedColor;
            playerColor = replacedColor;
            // Leaves 9 in replacedColor so the virus turn's first pass spreads over the virus
            // region.
            replacedColor = 9;
            if (gameMode == 2)
            {
                checkGoal(playerId);
                updateScores();
            }
            // Handing the turn over before the count below keeps currentTurn at the virus for the
            // next AI fills, which the flag tracking in floodFill reads.
            currentTurn = virusId;
        }
        // Runs even when the pick was rejected; the gain is then 0 and nothing is added.
        int playerCellsAfter = 0;
        for (int col = 0; col < board.length; col++)
        {
            for (int row = 0; row < board[0].length; row++)
            {
                if (board[col][row] == playerId) playerCellsAfter++;
            }
        }
        if (playerCellsAfter - prevPlayerCells > 0)
        {
            // The gain is weighted by the new color's multiplier. For example, 4 cells taken with
            // color 2 add 40.
            score += (playerCellsAfter - prevPlayerCells) * scoreMultipliers[playerColor];
        }
        drawBoard();
        boardReady = true;
        playerMoved = true;
    }

    // -----------------------------------------------------------------------
    //  Virus turn implementations
    // -----------------------------------------------------------------------

    /**
     * Virus turn chosen at random.
     *
     * Picks untried colors at random until one makes the virus grow,
     * or until every color has been tried.
     */
    public static void playComputerTurn()
    {
        boolean moveAccepted = false;
        // One slot per color id. Slot 0 is the player value and is never a candidate.
        final boolean[] triedColors = new boolean[hexImages.length];
        triedColors[0] = true;
        int attempts = 0;

        // Colors held by either side are never picked
        for (int color = 1; color < triedColors.length; ++color)
        {
            triedColors[color] = false;
        }
        triedColors[playerColor] = true;
        triedColors[virusColor] = true;

        while (!moveAccepted)
        {
            // Draw random colors until one passes the filters
            while (turnColor == virusId || triedColors[turnColor])
            {
                // Draws only 1–5, so a higher color id can be chosen only through the fallback
                // below. turnColor arrives holding 9 or a color already marked tried, which forces
                // at least one draw.
                turnColor = Rand.between(1, 5);
                // attempts is not reset during the turn, so the fallback runs only on the 20th
                // draw. It takes the highest untried color id.
                if (++attempts == 20)
                {
                    // Too many misses: take an untried color directly
                    for (int fallback = 1; fallback < triedColors.length; ++fallback)
                    {
                        if (!triedColors[fallback]) turnColor = fallback;
                    }
                }
            }

            // The flag takes the candidate color so the fill can reach it; checkGoal below writes
            // 8 back when it is not taken.
            if (gameMode == 2) board[board.length / 2][0] = turnColor;
            triedColors[turnColor] = true;
            floodFill(virusX, virusY);
            replacedColor = turnColor;
            turnColor = 9;
            floodFill(virusX, virusY);
            virusColor = replacedColor;
            replacedColor = 9;
            if (gameMode == 2) checkGoal(virusId);

            // Check if the virus now controls more cells than before
            int virusCount = 0;
            for (int col = 0; col < board.length; ++col)
            {
                for (int row = 0; row < board[0].length; ++row)
                {
                    if (board[col][row] == virusId) ++virusCount;
                }
            }

            // virusCells is the count left by the last updateScores, so a color is accepted as
            // soon as the virus is larger than before the turn.
            moveAccepted = virusCount > virusCells;
            if (!moveAccepted)
            {
                // Keep searching while untried colors remain
                moveAccepted = true;
                for (int color = 1; color < triedColors.length; ++color)
                {
                    if (!triedColors[color]) moveAccepted = false;
                }
            }
        }

        // Puts the player value 0 back into replacedColor for the player's next move.
        turnColor = replacedColor;
        replacedColor = 0;
        drawBoard();
        currentTurn = playerId;
        updateScores();
    }

    /**
     * Virus turn chosen by a one-move greedy evaluation.
     *
     * Simulates each allowed color on a board copy and plays the one giving the
     * virus the most cells; in capture-the-flag the color that gets closest to the flag.
     */
    public static void playGreedyTurn()
    {
        // Snapshot the board so it can be restored after each simulation
        final int[][] boardSnapshot = new int[columns][rows];
        for (int col = 0; col < board.length; ++col)
        {
            for (int row = 0; row < board[0].length; ++row)
            {
                boardSnapshot[col][row] = board[col][row];
            }
        }
        final int length = hexImages.length;
        final int[] colorScores = new int[length];
        if (gameMode == 2)
        {
            // Every candidate starts at the virus position
            flagPositions = new int[length][2];
            for (int color = 1; color < length; ++color)
            {
                flagPositions[color][0] = virusX;
                flagPositions[color][1] = virusY;
            }
        }

        final int prevMove = virusColor;

        // Simulate each candidate color
        for (int color = 1; color < length; ++color)
        {
            turnColor = color;
            if (gameMode == 2) flagCandidate = color;
            // Colors held by the player, or by the virus before this turn, are skipped. They keep
            // score 0 and can never win the strict comparison below.
            if (turnColor != playerColor && turnColor != prevMove)
            {
                if (gameMode == 2) board[board.length / 2][0] = turnColor;
                floodFill(virusX, virusY);
                replacedColor = turnColor;
                turnColor = 9;
                floodFill(virusX, virusY);
                virusColor = replacedColor;
                replacedColor = 9;
                // A trial only puts the flag mark back; only the color played below ends the round.
                if (gameMode == 2 && board[board.length / 2][0] != virusId) checkGoal(virusId);

                // Score = number of virus cells after the simulation
                int virusCount = 0;
                for (int col = 0; col < board.length; ++col)
                {
                    for (int row = 0; row < board[0].length; ++row)
                    {
                        if (board[col][row] == virusId) ++virusCount;
                    }
                }
                // virusColor equals the candidate color here, so each count lands in that color's
                // slot.
                colorScores[virusColor] = virusCount;
            }

            // Restore board for the next simulation
            for (int col = 0; col < board.length; ++col)
            {
                for (int row = 0; row < board[0].length; ++row)
                {
                    board[col][row] = boardSnapshot[col][row];
                }
            }
        }

        int bestColor = 0;
        int bestMetric = 0;

        if (gameMode == 2)
        {
            // Starting at 99 lets the first tried candidate qualify. A later candidate replaces
            // the best only with a smaller x + y of its recorded cell, so ties keep the lowest
            // color id. For example, (6,2) with sum 8 beats (8,1) with sum 9. bestMetric = 1 only
            // marks that a candidate was found. A skipped color (score 0) never qualifies.
            int bestY = 99;
            int bestX = 99;
            for (int candidate = 1; candidate < flagPositions.length; ++candidate)
            {
                if (colorScores[candidate] != 0 && (flagPositions[candidate][0] - board.length / 2 < bestX || flagPositions[candidate][1] < bestY))
                {
                    if (bestY < 0) bestY *= -1;
                    if (flagPositions[candidate][0] + flagPositions[candidate][1] < bestX + bestY)
                    {
                        bestX = flagPositions[candidate][0];
                        bestY = flagPositions[candidate][1];
                        bestColor = candidate;
                        bestMetric = 1;
                    }
                }
            }
        }
        else
        {
            // Strict >, so equal counts keep the lowest color id. If every score is 0, nothing is
            // applied and the virus does not move this turn.
            for (int candidate = 0; candidate < colorScores.length; ++candidate)
            {
                if (colorScores[candidate] > bestMetric)
                {
                    bestColor = candidate;
                    bestMetric = colorScores[candidate];
                }
            }
        }

        // bestMetric is 0 only when no candidate scored; the board then stays as restored from the
        // snapshot.
        if (bestMetric != 0)
        {
            // Apply the chosen color to the real board
            if (gameMode == 2) board[board.length / 2][0] = bestColor;

            turnColor = bestColor;
            floodFill(virusX, virusY);
            replacedColor = bestColor;
            turnColor = 9;
            floodFill(virusX, virusY);
            turnColor = replacedColor;
            virusColor = bestColor;
            replacedColor = 0;
            if (gameMode == 2) checkGoal(virusId);
        }

        turnColor = replacedColor;
        replacedColor = 0;
        drawBoard();
        currentTurn = playerId;
        updateScores();
    }

    /**
     * Virus turn chosen by weighing its own gain against the player's.
     *
     * For each candidate color computes:
     *   virusGain[i]  = virus cells after the virus plays that color
     *   playerGain[i] = player cells after the player would play that color
     *
     * Picks among the two best combined scores, falling back to plain greedy play.
     */
    public static void playSmartTurn()
    {
        int virusCellsBefore = 0;

        final int[][] boardSnapshot = new int[columns][rows];
        for (int col = 0; col < board.length; ++col)
        {
            for (int row = 0; row < board[0].length; ++row)
            {
                boardSnapshot[col][row] = board[col][row];
                // Counted on the untouched board. It is used below to spot a chosen move that
                // would not grow the virus.
                if (board[col][row] == virusId) ++virusCellsBefore;
            }
        }

        final int length = hexImages.length;
        final int[] virusGain = new int[length];
        final int[] playerGain = new int[length];
        final int prevMove = virusColor;

        // Virus cells after each virus move
        for (int color = 1; color < length; ++color)
        {
            turnColor = color;
            if (turnColor != playerColor && turnColor != prevMove)
            {
                if (gameMode == 2) board[board.length / 2][0] = turnColor;
                floodFill(virusX, virusY);
                replacedColor = turnColor;
                turnColor = 9;
                floodFill(virusX, virusY);
                virusColor = replacedColor;
                replacedColor = 9;
                // A trial only puts the flag mark back; only the color played below ends the round.
                if (gameMode == 2 && board[board.length / 2][0] != virusId) checkGoal(virusId);

                int virusCellsAfter = 0;
                for (int col = 0; col < board.length; ++col)
                {
                    for (int row = 0; row < board[0].length; ++row)
                    {
                        if (board[col][row] == virusId) ++virusCellsAfter;
                    }
                }
                // Holds the virus total after playing the color, not the increase. Skipped colors
                // stay 0.
                virusGain[virusColor] = virusCellsAfter;
            }
            // Restore board
            for (int col = 0; col < board.length; ++col)
            {
                for (int row = 0; row < board[0].length; ++row)
                {
                    board[col][row] = boardSnapshot[col][row];
                }
            }
        }

        // Player cells after each player move. The virus trials left replacedColor at 9; the first
        // pass spreads over the player's cells, so it starts from 0.
        replacedColor = 0;
        for (int color = 1; color < length; ++color)
        {
            turnColor = color;
            if (turnColor != playerColor && turnColor != prevMove)
            {
                if (gameMode == 2) board[board.length / 2][0] = turnColor;

                // Same two-pass move, started from the player cell. playerGain[c] is the player's
                // total if the player took c next.
                floodFill(playerX, playerY);
                replacedColor = turnColor;
                turnColor = 0;
                floodFill(playerX, playerY);
                virusColor = replacedColor;
                replacedColor = 0;

                if (gameMode == 2) checkGoal(virusId);

                int playerCellsAfter = 0;
                for (int col = 0; col < board.length; ++col)
                {
                    for (int row = 0; row < board[0].length; ++row)
                    {
                        if (board[col][row] == playerId) ++playerCellsAfter;
                    }
                }
                playerGain[virusColor] = playerCellsAfter;
            }
            // Restore board for the next simulation
            for (int col = 0; col < board.length; ++col)
            {
                for (int row = 0; row < board[0].length; ++row)
                {
                    board[col][row] = boardSnapshot[col][row];
                }
            }
        }

        // Find top-2 candidates by (virusGain + playerGain)
        final int[] topColor = new int[]{0, 0};
        final int[] topScore = new int[]{0, 0};
        for (int i = 0; i < virusGain.length; ++i)
        {
            // Keeps topScore[0] ≥ topScore[1]; a new best pushes the old best into second place.
            // Equal sums never displace, so ties keep the lower color id. For example, sums 30, 45
            // and 40 for colors 1, 2 and 3 leave color 2 first with 45 and color 3 second with 40.
            if (virusGain[i] + playerGain[i] > topScore[0])
            {
                topColor[1] = topColor[0];
                topScore[1] = topScore[0];
                topColor[0] = i;
                topScore[0] = virusGain[i] + playerGain[i];
            }
            else if (virusGain[i] + playerGain[i] > topScore[1])
            {
                topColor[1] = i;
                topScore[1] = virusGain[i] + playerGain[i];
            }
        }

        int bestColor;
        int bestIndex;
        if (topScore[0] - topScore[1] > 3)
        {
            bestColor = topColor[0];
            bestIndex = 0;
        }
        else if (playerGain[topColor[0]] < virusGain[topColor[1]] && playerGain[topColor[1]] != 0)
        {
            // Takes the runner-up when it gives the virus more cells than the leader would give
            // the player. It must also have been simulated: a player total of 0 marks a skipped
            // color, since the player always holds at least its start cell.
            bestColor = topColor[1];
            bestIndex = 1;
        }
        else
        {
            bestColor = topColor[0];
            bestIndex = 0;
        }

        // Fall back to plain greedy play when the combined score is below the virus gain
        int bestMetric = topScore[bestIndex];
        if (bestMetric < virusGain[bestColor])
        {
            bestMetric = 0;
            for (int candidate = 0; candidate < virusGain.length; ++candidate)
            {
                if (virusGain[candidate] > bestMetric)
                {
                    bestColor = candidate;
                    bestMetric = virusGain[candidate];
                }
            }
        }
        // Also fall back when the chosen move would not grow the virus
        if (virusGain[bestColor] == virusCellsBefore)
        {
            bestMetric = 0;
            for (int candidate = 0; candidate < virusGain.length; ++candidate)
            {
                if (virusGain[candidate] > bestMetric)
                {
                    bestColor = candidate;
                    bestMetric = virusGain[candidate];
                }
            }
        }

        if (bestMetric != 0)
        {
            // Apply the chosen color to the real board
            if (gameMode == 2) board[board.length / 2][0] = bestColor;

            turnColor = bestColor;
            // The player simulations above leave replacedColor at 0, so it is set to 9 here.
            // Without it the first pass would spread from the virus cell into player cells instead
            // of over the virus region.
            replacedColor = 9;
            floodFill(virusX, virusY);
            replacedColor = bestColor;
            turnColor = 9;
            floodFill(virusX, virusY);
            turnColor = replacedColor;
            virusColor = bestColor;
            replacedColor = 0;
            if (gameMode == 2) checkGoal(virusId);
        }

        // Finalize
        turnColor = replacedColor;
        replacedColor = 0;
        drawBoard();
        currentTurn = playerId;
        updateScores();
    }

    // -----------------------------------------------------------------------
    //  Solver helpers
    // -----------------------------------------------------------------------

    /**
     * Counts how many moves a greedy solver needs to fill the whole board
     * starting from the player's cell. Used to set the move budget.
     */
    private static int countSolveMoves()
    {
        // Counts greedy steps, not a proven minimum. For example, a result of 14 gives a solo
        // budget of 19 at difficulty 0.
        int moveCount = 0;

        // Save the board so it can be restored when done
        final int[][] boardSnapshot = new int[columns][rows];
        for (int col = 0; col < board.length; ++col)
        {
            for (int row = 0; row < board[0].length; ++row)
            {
                boardSnapshot[col][row] = board[col][row];
            }
        }
        // Greedily fill until every cell holds the virus value
        while (!isAllVirus())
        {
            // The solver marks the absorbed region with 9 rather than 0, so isAllVirus serves as
            // the "board filled" test. One move is counted per loop, even for a step that finds no
            // scoring color.
            ++moveCount;

            final int[][] localSnapshot = new int[columns][rows];
            for (int col = 0; col < board.length; ++col)
            {
                for (int row = 0; row < board[0].length; ++row)
                {
                    localSnapshot[col][row] = board[col][row];
                }
            }

            // Simulate each color and count how many cells it fills
            final int length = hexImages.length;
            final int[] colorScores = new int[length];
            // prevMove is the solver's own previous color, kept in virusColor, so the same color
            // is not tried twice in a row. Callers set virusColor back to 0 afterwards.
            final int prevMove = virusColor;
            for (int color = 1; color < length; ++color)
            {
                turnColor = color;
                if (gameMode == 2) flagCandidate = color;
                if (turnColor != prevMove)
                {
                    if (gameMode == 2) board[board.length / 2][0] = turnColor;

                    floodFill(playerX, playerY);
                    replacedColor = turnColor;
                    turnColor = 9;
                    floodFill(playerX, playerY);
                    virusColor = replacedColor;
                    replacedColor = 9;

                    int count = 0;
                    for (int col = 0; col < board.length; ++col)
                    {
                        for (int row = 0; row < board[0].length; ++row)
                        {
                            if (board[col][row] == virusId) ++count;
                        }
                    }
                    colorScores[virusColor] = count;
                }
                // Restore board for the next simulation
                for (int col = 0; col < board.length; ++col)
                {
                    for (int row = 0; row < board[0].length; ++row)
                    {
                        board[col][row] = localSnapshot[col][row];
                    }
                }
            }

            // Select and apply the best color
            int bestIndex = 0;
            int bestScore = 0;
            if (gameMode == 2)
            {
                int bestY = 99;
                int bestX = 99;
                for (int candidate = 1; candidate < flagPositions.length; ++candidate)
                {
                    if (flagPositions[candidate][0] - board.length / 2 < bestX || flagPositions[candidate][1] < bestY)
                    {
                        if (bestY < 0) bestY *= -1;
                        if (flagPositions[candidate][0] + flagPositions[candidate][1] < bestX + bestY)
                        {
                            bestX = flagPositions[candidate][0];
                            bestY = flagPositions[candidate][1];
                            bestIndex = candidate;
                            bestScore = 1;
                        }
                    }
                }
            }
            else
            {
                for (int candidate = 0; candidate < colorScores.length; ++candidate)
                {
                    if (colorScores[candidate] > bestScore)
                    {
                        bestIndex = candidate;
                        bestScore = colorScores[candidate];
                    }
                }
            }

            if (bestScore != 0)
            {
                if (gameMode == 2) board[board.length / 2][0] = bestIndex;
                turnColor = bestIndex;
                floodFill(playerX, playerY);
                replacedColor = bestIndex;
                turnColor = 9;
                floodFill(playerX, playerY);
                turnColor = replacedColor;
                virusColor = bestIndex;
                replacedColor = 9;
            }

            turnColor = replacedColor;
            // Leaves 9 because the absorbed region holds 9 for the next step's first pass.
            replacedColor = 9;
        }

        // Restore the original board
        for (int col = 0; col < board.length; ++col)
        {
            for (int row = 0; row < board[0].length; ++row)
            {
                board[col][row] = boardSnapshot[col][row];
            }
        }

        return moveCount;
    }

    /**
     * Checks whether the flag cell now belongs to {@code side} and sets the
     * win/lose state accordingly. If not reached, marks the flag cell again.
     */
    private static void checkGoal(final int side)
    {
        // Runs after the second pass. If the flag cell now holds the side's value, it was
        // absorbed. Otherwise it still carries the color painted before the fill and is reset to
        // 8.
        if (board[board.length / 2][0] == side)
        {
            GameCanvas.state = 3;
            GameCanvas.stateTime = 0L;
            if (side == playerId)
            {
                playerWon = true;
                return;
            }
            playerWon = false;
            return;
        }
        board[board.length / 2][0] = 8;
    }

    /** Recounts player and virus cells and ends the round if the board is full. */
    private static void updateScores()
    {
        playerCells = 0;
        virusCells = 0;

        for (int col = 0; col < board.length; ++col)
        {
            for (int row = 0; row < board[0].length; ++row)
            {
                if (board[col][row] == playerId) ++playerCells;
                else if (board[col][row] == virusId) ++virusCells;
            }
        }

        // Board fully claimed in the mode against the virus
        if (playerCells + virusCells == rows * columns && gameMode == 0)
        {
            // Strict >, so an even split goes to the virus. For example, 78 against 78 on the
            // 156-cell board is a loss.
            if (playerCells > virusCells)
            {
                GameCanvas.state = 3;   // player wins
                GameCanvas.stateTime = 1500L;
                playerWon = true;
            }
            else
            {
                GameCanvas.state = 3;   // virus wins
                GameCanvas.stateTime = 1500L;
                playerWon = false;
            }
        }
    }

    // -----------------------------------------------------------------------
    //  Board query
    // -----------------------------------------------------------------------

    /** Returns {@code true} if every cell holds the virus value. */
    private static boolean isAllVirus()
    {
        // Overwrites virusCells as a side effect. After countSolveMoves it holds a count from the
        // scratch board until updateScores runs.
        virusCells = 0;
        for (int col = 0; col < board.length; ++col)
        {
            for (int row = 0; row < board[0].length; ++row)
            {
                if (board[col][row] == virusId) ++virusCells;
            }
        }
        return virusCells == rows * columns;
    }

    // -----------------------------------------------------------------------
    //  Flood fill
    // -----------------------------------------------------------------------

    /**
     * Recursive flood fill from ({@code xPos}, {@code yPos}).
     *
     * <p>Writes {@link #turnColor} and spreads into neighbors holding
     * {@link #replacedColor}, using hex-grid neighbor logic. During the virus turn
     * in capture-the-flag it also records the closest cell reached for the
     * current candidate color.</p>
     *
     * @param xPos  column index
     * @param yPos  row index
     */
    private static void floodFill(final int xPos, final int yPos)
    {
        // Writes the cell before recursing, so a visited cell no longer matches replacedColor and
        // is not entered again. This holds only while turnColor differs from replacedColor; with
        // equal values the recursion never stops. Depth can reach the size of the region, up to
        // 156 calls on the 12 × 13 board.
        board[xPos][yPos] = turnColor;
        // Track the cell closest to the flag
        if (gameMode == 2 && currentTurn == virusId
                && xPos <= flagPositions[flagCandidate][0]
                && yPos <= flagPositions[flagCandidate][1])
        {
            // A reached cell replaces the recorded one only when it is no further right and no
            // further down, so the record only moves up and left from the virus start. This branch
            // reads flagPositions[flagCandidate], so in capture-the-flag the array must exist
            // before any fill made while currentTurn is the virus. playGreedyTurn allocates it.
            flagPositions[flagCandidate][0] = xPos;
            flagPositions[flagCandidate][1] = yPos;
        }
        // left neighbor (xPos-1, yPos)
        if (xPos - 1 >= 0 && xPos - 1 < columns && yPos >= 0 && yPos < rows && board[xPos - 1][yPos] == replacedColor)
        {
            floodFill(xPos - 1, yPos);
        }
        // right neighbor (xPos+1, yPos)
        if (xPos + 1 >= 0 && xPos + 1 < columns && yPos >= 0 && yPos < rows && board[xPos + 1][yPos] == replacedColor)
        {
            floodFill(xPos + 1, yPos);
        }
        // top neighbor (xPos, yPos-1)
        if (xPos >= 0 && xPos < columns && yPos - 1 >= 0 && yPos - 1 < rows && board[xPos][yPos - 1] == replacedColor)
        {
            floodFill(xPos, yPos - 1);
        }
        // bottom neighbor (xPos, yPos+1)
        if (xPos >= 0 && xPos < columns && yPos + 1 >= 0 && yPos + 1 < rows && board[xPos][yPos + 1] == replacedColor)
        {
            floodFill(xPos, yPos + 1);
        }
        // bottom-left neighbor (xPos-1, yPos+1) — odd column, hex geometry
        if (xPos - 1 >= 0 && xPos - 1 < columns && yPos + 1 >= 0 && yPos + 1 < rows && board[xPos - 1][yPos + 1] == replacedColor && xPos % 2 != 0)
        {
            // Odd columns are drawn half a tile lower in drawBoard, so their diagonal neighbours
            // are one row down (y+1), while even columns reach one row up (y-1). Changing the
            // stagger in drawBoard means swapping these two pairs.
            floodFill(xPos - 1, yPos + 1);
        }
        // bottom-right neighbor (xPos+1, yPos+1) — odd column, hex geometry
        if (xPos + 1 >= 0 && xPos + 1 < columns && yPos + 1 >= 0 && yPos + 1 < rows && board[xPos + 1][yPos + 1] == replacedColor && xPos % 2 != 0)
        {
            floodFill(xPos + 1, yPos + 1);
        }
        // top-left neighbor (xPos-1, yPos-1) — even column, hex geometry
        if (xPos - 1 >= 0 && xPos - 1 < columns && yPos - 1 >= 0 && yPos - 1 < rows && board[xPos - 1][yPos - 1] == replacedColor && xPos % 2 == 0)
        {
            floodFill(xPos - 1, yPos - 1);
        }
        // top-right neighbor (xPos+1, yPos-1) — even column, hex geometry
        if (xPos + 1 >= 0 && xPos + 1 < columns && yPos - 1 >= 0 && yPos - 1 < rows && board[xPos + 1][yPos - 1] == replacedColor && xPos % 2 == 0)
        {
            floodFill(xPos + 1, yPos - 1);
        }
    }

    // -----------------------------------------------------------------------
    //  Public accessors
    // -----------------------------------------------------------------------

    /** Returns the index of the last valid color slot. */
    public static int getLastColorIndex()
    {
        // 6 after initBoard, colorCount after initBoardSized.
        return hexImages.length - 1;
    }

    /** Returns the color currently held by the virus. */
    public static int getVirusColor()
    {
        return virusColor;
    }

    /** Returns the color currently held by the player. */
    public static int getPlayerColor()
    {
        return playerColor;
    }

    // -----------------------------------------------------------------------
    //  Board rendering
    // -----------------------------------------------------------------------

    /**
     * Renders the entire board into {@link #boardBuffer}.
     *
     * <p>Layer order: background → frame images → tiles. Odd columns are shifted
     * down by half a tile to form the hexagonal grid.</p>
     */
    public static void drawBoard()
    {
        boardGraphics.setColor(-16776961);
        boardGraphics.fillRect(0, 0, 176, 220);

        // Draw the interface frame
        interfaceFrames = interfaceAnim.frames;
        boardGraphics.drawImage(interfaceFrames[0], 0, 0, 20);
        boardGraphics.drawImage(interfaceFrames[1], 0, interfaceFrames[0].getHeight(), 20);
        boardGraphics.drawImage(interfaceFrames[2], 176 - interfaceFrames[2].getWidth(), interfaceFrames[0].getHeight(), 20);
        boardGraphics.drawImage(interfaceFrames[3], interfaceFrames[2].getWidth() - 1, interfaceFrames[0].getHeight(), 20);
        boardGraphics.drawImage(interfaceFrames[4], 0, 220 - interfaceFrames[4].getHeight(), 20);

        // Hex spacing: cells are staggered, so horizontal step is 3/4 of the tile.
        final int hexSpacingX = hexImages[0].getWidth() - hexImages[0].getWidth() / 4;
        final int hexSpacingY = hexImages[0].getHeight();
        final int hexStaggerY = hexSpacingY / 2;     // odd-column vertical offset
        final int boardLeftPad = boardSize == 0
                ? interfaceFrames[1].getWidth()
                : interfaceFrames[1].getWidth() + hexSpacingX / 4;
        final int boardTopPad = interfaceFrames[0].getHeight() + hexSpacingY / 3;

        for (int col = 0; col < board.length; ++col)
        {
            for (int row = 0; row < board[0].length; ++row)
            {
                final int cell = board[col][row];
                // For example, column 3 with a 12 px step and an 8 px left pad draws at x = 44.
                final int drawX = col * hexSpacingX + boardLeftPad;
                Image image;
                int drawY;
                if (col % 2 == 0)
                {
                    if (col != 0)
                    {
                        // Cell values: 0 is the player, 9 the virus, 8 the flag; any other value
                        // is a color id used directly as the image index. In even columns other
                        // than 0 the flag uses virusHexImages[2]. The flag column is 6 on the
                        // 12-column board, so this branch draws it there.
                        if (cell == playerId) image = playerHexImages[playerColor];
                        else if (cell == virusId) image = virusHexImages[virusColor];
                        else if (cell == 8) image = virusHexImages[2];
                        else image = hexImages[cell];
                    }
                    else if (cell == playerId) image = playerHexImages[playerColor];
                    else if (cell == virusId) image = virusHexImages[virusColor];
                    else if (cell == 8) image = hexImages[1];
                    else image = hexImages[cell];
                    drawY = row * hexSpacingY;
                }
                else
                {
                    if (col != 0)
                    {
                        if (cell == playerId) image = playerHexImages[playerColor];
                        else if (cell == virusId) image = virusHexImages[virusColor];
                        else if (cell == 8) image = hexImages[1];
                        else image = hexImages[cell];
                    }
                    else
                    {
                        if (cell == playerId)
                        {
                            boardGraphics.drawImage(playerHexImages[playerColor], drawX, row * hexSpacingY + hexStaggerY + boardTopPad, 20);
                        }
                        if (cell == virusId) image = virusHexImages[virusColor];
                        else image = hexImages[cell];
                    }
                    // Odd columns drop by half a tile. For example, with 16 px tiles row 3 sits at
                    // y 48 in an even column and 56 in an odd one, before boardTopPad is added.
                    drawY = row * hexSpacingY + hexStaggerY;
                }
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (drawX, drawY) is the tile's
                // top-left corner.
                boardGraphics.drawImage(image, drawX, drawY + boardTopPad, 20);
            }
        }
    }

    /** Redraws the interface frame with a translucent band across the middle of the buffer. */
    public static void drawSplash()
    {
        boardGraphics.setColor(-16776961);
        boardGraphics.fillRect(0, 0, 176, 220);
        boardGraphics.drawImage(interfaceFrames[0], 0, 0, 20);
        boardGraphics.drawImage(interfaceFrames[1], 0, interfaceFrames[0].getHeight(), 20);
        boardGraphics.drawImage(interfaceFrames[2], 176 - interfaceFrames[2].getWidth(), interfaceFrames[0].getHeight(), 20);
        boardGraphics.drawImage(interfaceFrames[3], interfaceFrames[2].getWidth() - 1, interfaceFrames[0].getHeight(), 20);
        boardGraphics.drawImage(interfaceFrames[4], 0, 220 - interfaceFrames[4].getHeight(), 20);

        if (bandPixels == null)
        {
            // Allocated once and kept across calls.
            bandPixels = new int[4752];
            for (int i = 0; i < bandPixels.length; i++)
            {
                bandPixels[i] = 2143428164;
            }
        }
        // With scanlength 27 and height 76, drawRGB reads up to index 75 × 27 + 176 = 2201, inside
        // the 4752-entry array. Rows overlap in the array, which changes nothing since every entry
        // holds the same value. processAlpha true keeps the translucency.
        boardGraphics.drawRGB(bandPixels, 0, 27, 0, 73, 176, 76, true);
        boardGraphics.setColor(0, 0, 0);
        // The two borders at y 73 and 149 bracket the 76 px band (73 + 76 = 149).
        boardGraphics.fillRoundRect(0, 73, 176, 2, 5, 5);
        boardGraphics.fillRoundRect(0, 149, 176, 2, 5, 5);
    }

    public final void paintGame(final Graphics g)
    {
        final TextRenderer smallFont = GameCanvas.smallFont;
        g.drawImage(boardBuffer, 0, 0, 20);
        if (GameCanvas.state != 7)
        {
            drawStartAnim(g);
            // Draw heart for Capture The Flag
            if (gameMode == 2) drawHeartAnim(g);
            // Color selector
            int arrowX = (selectorHighlight.getWidth() - selectorImages[0].getWidth()) / 2;
            // arrowX centres the highlight over a slot: it is half the width difference between
            // highlight and tile.
            int tileWidth = selectorImages[0].getWidth();
            // Centres slots 1 to n-1 on x 88. For example, 7 selector images 16 px wide give xPos
            // 24, so slot 1 sits at 40 and slot 6 at 120.
            final int xPos = 88 - (selectorImages.length + 1) * tileWidth / 2;
            final int yPos = interfaceFrames[0].getHeight() / 2;
            g.drawImage(pauseIcon, 176 - pauseIcon.getWidth(), 220 - pauseIcon.getHeight(), 20);
            for (int i = 1; i < selectorImages.length; i++)
            {
                g.drawImage(selectorImages[i], i * tileWidth + xPos, yPos, 20);
            }

            int selected = GameCanvas.selectedColor;
            g.drawImage(selectorHighlight, selected * tileWidth - arrowX + xPos, yPos + 1, 20);
            g.drawImage(selectorImages[selected], selected * tileWidth + xPos, yPos, 20);
            // -1 means the arrow is idle: its first frame is drawn and its timer reset to 0.
            if (rightArrowFrame == -1)
            {
                interfaceAnim.draw(g, 1, 0L, 88 + interfaceFrames[6].getWidth() * 2, interfaceFrames[6].getHeight(), (byte) 0, false);
                rightArrowTime = 0;
            }
            else
            {
                rightArrowFrame = interfaceAnim.draw(g, 1, rightArrowTime, 88 + interfaceFrames[6].getWidth() * 2, interfaceFrames[6].getHeight(), (byte) 0, false);
            }
            if (leftArrowFrame == -1)
            {
                interfaceAnim.draw(g, 2, 0L, 88 - interfaceFrames[6].getWidth() * 2, interfaceFrames[6].getHeight(), (byte) 0, false);
                leftArrowTime = 0;
            }
            else
            {
                leftArrowFrame = interfaceAnim.draw(g, 2, leftArrowTime, 88 - interfaceFrames[6].getWidth() * 2, interfaceFrames[6].getHeight(), (byte) 0, false);
            }
            if (GameCanvas.playMode == 5)
            {
                g.drawImage(playerProfile, playerProfile.getWidth() / 2, playerProfile.getHeight() / 4, 20);
                smallFont.drawString(g, Integer.toString(movesLeft), (int) (playerProfile.getWidth() * 1.6), playerProfile.getHeight() - playerProfile.getHeight() / 4, 6);
                g.drawImage(scoreIcon, 123, scoreIcon.getHeight() / 2, 20);
                smallFont.drawString(g, Integer.toString(score), 176 - (int) (scoreIcon.getWidth() * 2.8), playerProfile.getHeight() - playerProfile.getHeight() / 4, 6);
            }
            else if (GameCanvas.selectedMode == 1 && GameCanvas.state != 7)
            {
                g.drawImage(playerProfile, playerProfile.getWidth() / 2, playerProfile.getHeight() / 4, 20);
                GameCanvas.font.drawString(g, Integer.toString(movesLeft), (int) (playerProfile.getWidth() * 1.6), (int) (playerProfile.getHeight() / 1.5), 6);
                g.drawImage(heartIcon, 88 + (int) (heartIcon.getWidth() * 1.7), (int) (heartIcon.getHeight() / 1.5), 3);
                // Time left is recomputed only in state 2; in other states timeText keeps its last
                // value. drawResults parses that value back into timeLimit.
                if (GameCanvas.state == 2) timeText = formatTimeLeft();
                GameCanvas.font.drawString(g, timeText, 88 + (int) (heartIcon.getWidth() * 2.3), (int) (playerProfile.getHeight() / 1.5), 6);
            }
            else
            {
                // Cell counts of both sides
                g.drawImage(playerProfile, playerProfile.getWidth() / 2, playerProfile.getHeight() / 4, 20);
                GameCanvas.font.drawString(g, Integer.toString(playerCells), (int) (playerProfile.getWidth() * 1.6), (int) (playerProfile.getHeight() / 1.5), 6);
                g.drawImage(virusProfile, 176 - virusProfile.getWidth() / 2, virusProfile.getHeight() / 4, 24);
                GameCanvas.font.drawString(g, Integer.toString(virusCells), 176 - (int) (virusProfile.getWidth() * 1.6), (int) (virusProfile.getHeight() / 1.5), 10);
                if (GameCanvas.playMode == 6)
                {
                    if (activeSide == playerId)
                        turnStartAnim.draw(g, 0, GameCanvas.stateTime, playerProfile.getWidth() - playerProfile.getWidth() / 13, playerProfile.getHeight() / 2 + playerProfile.getHeight() / 5, (byte) 0, true);
                    else
                        turnStartAnim.draw(g, 0, GameCanvas.stateTime, 176 - playerProfile.getWidth(), playerProfile.getHeight() / 2 + playerProfile.getHeight() / 5, (byte) 0, true);
                }
            }
            if (hexAnimFrame == -1)
            {
                hexagonAnim.draw(g, GameCanvas.selectedColor, 0L, 88, interfaceFrames[0].getHeight() / 4 + 2, (byte) 0, true);
                hexAnimTime = 0;
            }
            else
            {
                if (hexAnimFrame < 3)
                {
                    // While switching, show the neighbouring color in the scroll direction
                    int shownColor = GameCanvas.selectedColor;
                    if (rightArrowFrame != -1)
                    {
                        shownColor--;
                    }
                    else
                    {
                        shownColor++;
                    }
                    // Wraps within 1 to getLastColorIndex(). For example, stepping back from 1
                    // shows the last color.
                    if (shownColor < 1)
                    {
                        shownColor = getLastColorIndex();
                    }
                    else if (shownColor > getLastColorIndex())
                    {
                        shownColor = 1;
                    }
                    hexAnimFrame = hexagonAnim.draw(g, shownColor, hexAnimTime, 88, interfaceFrames[0].getHeight() / 4 + 2, (byte) 0, false);
                }
                else
                {
                    hexAnimFrame = hexagonAnim.draw(g, GameCanvas.selectedColor, hexAnimTime, 88, interfaceFrames[0].getHeight() / 4 + 2, (byte) 0, false);
                }
            }
        }
        // Win/Lose messages
        if (GameCanvas.state != 4 && GameCanvas.state != 1 || GameCanvas.playMode != 5)
        {
            // The level banner in the else branch appears only when playMode is 5 and state is 4
            // or 1; every other case comes here.
            if (GameCanvas.state == 3)
            {
                g.setColor(0, 0, 0);
                g.fillRect(0, 83, 176, 55);
                g.setColor(149, 63, 80);
                g.fillRoundRect(0, 83, 176, 2, 5, 5);
                g.fillRoundRect(0, 137, 176, 2, 5, 5);
                if (GameCanvas.playMode == 6)
                {
                    if (playerWon) GameCanvas.font.drawString(g, GameCanvas.texts[110], 88, 110, 3);
                    else GameCanvas.font.drawString(g, GameCanvas.texts[111], 88, 110, 3);
                }
                else if (playerWon)
                {
                    GameCanvas.font.drawString(g, GameCanvas.texts[66], 88, 110, 3);
                }
                else
                {
                    GameCanvas.font.drawString(g, GameCanvas.texts[67], 88, 110, 3);
                }
            }
            else if (GameCanvas.state == 5)
            {
                g.setColor(0, 0, 0);
                g.fillRect(0, 83, 176, 55);
                GameCanvas.font.drawString(g, GameCanvas.texts[67], 88, 110, 3);
            }
        }
        else
        {
            g.setColor(0, 0, 0);
            g.fillRect(0, 83, 176, 55);
            g.setColor(149, 63, 80);
            g.fillRoundRect(0, 83, 176, 2, 5, 5);
            g.fillRoundRect(0, 137, 176, 2, 5, 5);
            GameCanvas.font.drawString(g, GameCanvas.texts[30] + " " + level, 88, 110, 3);
        }

        if (GameCanvas.state == 8)
        {
            drawTurnBanner(g);
        }
    }

    /** Draws the start-of-level animation at the player's corner until the first move. */
    private static void drawStartAnim(Graphics g)
    {
        int boardOffsetX = hexImages[0].getWidth() - hexImages[0].getWidth() / 4;
        int boardOffsetY = hexImages[0].getHeight();
        // h - h/4 + h places the anchor 1.75 tiles below the top frame.
        int imgOffsetY = interfaceFrames[0].getHeight() + boardOffsetY - boardOffsetY / 4 + boardOffsetY;
        int imgOffsetX = boardSize == 1 ? interfaceFrames[1].getWidth() + boardOffsetX - boardOffsetX / 6 :
                interfaceFrames[1].getWidth() + boardOffsetX / 2 + 1;
        mapX = 0;
        // The second-to-last row, next to the player's start cell at the bottom of column 0.
        mapY = board[0].length - 2;
        if ((GameCanvas.playMode == 4 || GameCanvas.playMode == 5) && !playerMoved)
        {
            startAnim.draw(g, 0, GameCanvas.stateTime, mapX * boardOffsetX + imgOffsetX, mapY * boardOffsetY + imgOffsetY, (byte) 0, true);
        }
    }

    /**
     * Draws the looping heart animation for capture-the-flag,
     * placed above the flag cell in the middle column.
     */
    private static void drawHeartAnim(Graphics g)
    {
        int boardOffsetX = hexImages[0].getWidth() - hexImages[0].getWidth() / 4;
        int boardOffsetY = hexImages[0].getHeight();
        int offsetY = boardOffsetY / 2;
        int imgOffsetY = interfaceFrames[0].getHeight() + boardOffsetY - boardOffsetY / 4 + boardOffsetY;
        int imgOffsetX = interfaceFrames[1].getWidth() + boardOffsetX / 2 + 1;
        // Row -1 places the heart one tile above the flag cell in row 0.
        mapY = -1;
        mapX = board.length / 2;
        // Same stagger as drawBoard: odd columns get the extra half tile. The flag column is 6 on
        // 12 columns and 4 on 9, both even.
        if (mapX % 2 == 0)
        {
            heartAnim.draw(g, 0, heartAnimTime, mapX * boardOffsetX + imgOffsetX, mapY * boardOffsetY + imgOffsetY, (byte) 0, true);
            return;
        }
        heartAnim.draw(g, 0, heartAnimTime, mapX * boardOffsetX + imgOffsetX, mapY * boardOffsetY + imgOffsetY + offsetY, (byte) 0, true);
    }

    /**
     * Draws the banner that shows whose turn it is: a panel rises from the
     * bottom and the avatar slides in from that side's edge.
     */
    private static void drawTurnBanner(Graphics g)
    {
        if (avatarFrames == null)
        {
            avatarFrames = avatarAnim.frames;
        }
        switch (avatarPhase)
        {
            case 0:
            {
                // stateTime 0 marks the first banner frame, when the avatar's starting offset is
                // set.
                if (GameCanvas.stateTime == 0L)
                {
                    if (activeSide == playerId)
                    {
                        playerAvatarOffset = avatarFrames[avatarIndex].getWidth() * 2 + 10;
                    }
                    else
                    {
                        virusAvatarOffset = (avatarFrames[6].getWidth() - avatarFrames[avatarIndex].getWidth()) * 2;
                    }
                }
                // The panel grows 9 px per frame until stateTime passes 500 ms, then jumps to 73
                // px.
                panelHeight += 9;
                g.setColor(0, 0, 0);
                g.fillRect(0, 220 - panelHeight, 176, panelHeight);
                g.setColor(149, 63, 80);
                g.fillRoundRect(0, 220 - panelHeight, 176, 2, 5, 5);
                g.fillRoundRect(0, 218, 176, 2, 5, 5);
                int playerAvatarX = avatarFrames[avatarIndex].getWidth() - playerAvatarOffset;
                // The player avatar's x is clamped to at most -10.
                if (playerAvatarX > -10)
                {
                    playerAvatarX = -10;
                }
                if (virusAvatarOffset > avatarFrames[avatarIndex].getWidth())
                {
                    virusAvatarOffset = avatarFrames[avatarIndex].getWidth();
                }
                if (activeSide == playerId)
                {
                    g.drawImage(avatarFrames[avatarIndex], playerAvatarX, 220 - avatarFrames[avatarIndex].getHeight() - 20, 20);
                }
                else
                {
                    g.drawImage(avatarFrames[avatarIndex], 176 - virusAvatarOffset, 220 - avatarFrames[avatarIndex].getHeight() - 20, 20);
                }
                playerAvatarOffset -= avatarFrames[6].getWidth() / 6;
                virusAvatarOffset += avatarFrames[avatarIndex].getWidth() / 6;
                if (GameCanvas.stateTime > 500L)
                {
                    panelHeight = 73;
                    avatarPhase = 1;
                    GameCanvas.stateTime = 0L;
                    virusAvatarOffset = 0;
                    return;
                }
                break;
            }
            case 1:
            {
                // Phase 1 only redraws; this class never moves it on to phase 3.
                if (activeSide == playerId)
                {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 220 - panelHeight, 176, panelHeight);
                    g.setColor(149, 63, 80);
                    g.fillRoundRect(0, 220 - panelHeight, 176, 2, 5, 5);
                    g.fillRoundRect(0, 218, 176, 2, 5, 5);
                    g.drawImage(avatarFrames[avatarIndex], -avatarFrames[avatarIndex].getWidth() / 4, 220 - avatarFrames[avatarIndex].getHeight() - 20, 20);
                    return;
                }
                g.setColor(0, 0, 0);
                g.fillRect(0, 220 - panelHeight, 176, panelHeight);
                g.setColor(149, 63, 80);
                g.fillRoundRect(0, 220 - panelHeight, 176, 2, 5, 5);
                g.fillRoundRect(0, 218, 176, 2, 5, 5);
                g.drawImage(avatarFrames[avatarIndex], 176 - avatarFrames[avatarIndex].getWidth() + 10, 220 - avatarFrames[avatarIndex].getHeight() - 20, 20);
                return;
            }
            case 3:
            {
                // Phase 3 hands control back to state 2 and resets the banner for the next turn.
                GameCanvas.state = 2;
                avatarPhase = 0;
                panelHeight = 0;
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /** Draws the pause background. */
    public static void drawPause(Graphics g)
    {
        g.drawImage(GameCanvas.menuBackground, 0, 0, 20);
        GameCanvas.drawSoftKeys(g, 1);
    }

    /** Draws the end-of-level results. */
    public static void drawResults(Graphics g)
    {
        final TextRenderer smallFont = GameCanvas.smallFont;
        if (GameCanvas.playMode == 5)
        {
            if (playerWon)
            {
                GameCanvas.font.drawString(g, GameCanvas.texts[72], 0, 44, 176, 70, 3);
                GameCanvas.font.drawString(g, Integer.toString(movesLeft), 88, 130, 3);
                return;
            }
            g.setColor(0, 0, 0);
            g.fillRect(0, 189, 176, 14);
            GameCanvas.font.drawString(g,
                    GameCanvas.texts[78] + " " + Integer.toString(score) + " " + GameCanvas.texts[71], 88, 193, 3);
            return;
        }
        if (playerWon)
        {
            GameCanvas.font.drawString(g, GameCanvas.texts[73], 0, 13, 176, 20, 3);
            if (gameMode == 0)
            {
                // For example, 80 cells at level 2 give 800 + 30 = 830.
                levelScore = playerCells * 10 + (level + 1) * 10;
                smallFont.drawString(g, GameCanvas.texts[74], 17, 73, 6);
                smallFont.drawString(g, Integer.toString(playerCells) + " X " + Integer.toString(10), 159, 73, 10);
                smallFont.drawString(g, GameCanvas.texts[77], 17, 110, 6);
                smallFont.drawString(g, Integer.toString(level + 1) + " X " + Integer.toString(10), 159, 110, 10);
                GameCanvas.font.drawString(g, "-----------------".toCharArray(), 17, 132, 6);
                smallFont.drawString(g, GameCanvas.texts[78], 17, 165, 6);
                smallFont.drawString(g, Integer.toString(levelScore) + " " + GameCanvas.texts[71], 159, 165, 10);
            }
            else if (gameMode == 1)
            {
                // timeText holds the seconds left as last shown, so the bonus uses the remaining
                // time. For example, 23 s and 4 moves give 230 + 40 = 270.
                timeLimit = Integer.parseInt(timeText);
                levelScore = timeLimit * 10 + movesLeft * 10;
                smallFont.drawString(g, GameCanvas.texts[75], 17, 73, 6);
                smallFont.drawString(g, Integer.toString(movesLeft) + " X " + Integer.toString(10), 159, 73, 10);
                smallFont.drawString(g, GameCanvas.texts[76], 17, 110, 6);
                smallFont.drawString(g, Integer.toString(timeLimit) + " X " + Integer.toString(10), 159, 110, 10);
                GameCanvas.font.drawString(g, "-----------------".toCharArray(), 17, 132, 6);
                smallFont.drawString(g, GameCanvas.texts[78], 17, 165, 6);
                smallFont.drawString(g, Integer.toString(levelScore) + " " + GameCanvas.texts[71], 159, 165, 10);
            }
            else if (gameMode == 2)
            {
                levelScore = playerCells * 10 + (level + 1) * 10;
                smallFont.drawString(g, GameCanvas.texts[74], 17, 73, 6);
                smallFont.drawString(g, Integer.toString(playerCells) + " X " + Integer.toString(10), 159, 73, 10);
                smallFont.drawString(g, GameCanvas.texts[77], 17, 110, 6);
                smallFont.drawString(g, Integer.toString(level + 1) + " X " + Integer.toString(10), 159, 110, 10);
                GameCanvas.font.drawString(g, "-----------------".toCharArray(), 17, 132, 6);
                smallFont.drawString(g, GameCanvas.texts[78], 17, 165, 6);
                smallFont.drawString(g, Integer.toString(levelScore) + " " + GameCanvas.texts[71], 159, 165, 10);
            }
            GameCanvas.font.drawString(g, GameCanvas.texts[79], 88, 206, 3);
        }
    }

    /** Adds the last level's score to the total. */
    public static void addLevelScore()
    {
        // levelScore is set only inside drawResults, so the results must have been drawn for this
        // level first. Otherwise the previous level's value is added again.
        totalScore += levelScore;
    }

    /** Stores the total score as the group's best if it is higher; returns whether it was. */
    public static boolean updateBestScore()
    {
        // One slot per group of four levels; for example, level 7 updates slot 1. level must stay
        // below 20.
        if (bestScores[level / 4] < totalScore)
        {
            bestScores[level / 4] = totalScore;
            return true;
        }
        return false;
    }

    /** Draws the accumulated total score. */
    public static void drawTotalScore(Graphics g)
    {
        g.drawImage(GameCanvas.backgroundImage, 0, 0, 20);
        g.setColor(0, 0, 0);
        g.fillRect(0, 189, 176, 14);
        GameCanvas.font.drawString(g,
                GameCanvas.texts[78] + " " + Integer.toString(totalScore) + " " + GameCanvas.texts[71], 88, 193, 3);
        GameCanvas.drawSoftKeys(g, 1);
    }

    /** Returns the seconds left; ends the level as lost when time is up. */
    private String formatTimeLeft()
    {
        // stateTime is in milliseconds and is cut to whole seconds. For example, 23 500 ms against
        // a 60 s limit leaves 37.
        elapsedSeconds = (int) (GameCanvas.stateTime / 1000L);
        int secondsLeft = timeLimit - elapsedSeconds;
        if (secondsLeft <= 0)
        {
            // The loss is set here, during painting, with the same 2000 ms used by the other
            // losses.
            GameCanvas.state = 3;
            GameCanvas.stateTime = 2000L;
            playerWon = false;
            secondsLeft = 0;
        }
        return Integer.toString(secondsLeft);
    }

    public final int getElapsedMillis()
    {
        // Whole seconds only; for example, 23 500 ms elapsed reads as 23 000.
        return elapsedSeconds * 1000;
    }

    // --- CURTAIN TRANSITION ---

    /**
     * Initializes the curtain cells.
     * If cover is true, all cells start empty and get filled;
     * otherwise all cells start filled and get removed.
     */
    public static void initConfetti(boolean cover)
    {
        // The extra 4 columns and 2 rows cover the screen edges, since sprites are drawn half a
        // sprite up and left of their cell and columns advance only 3/4 of a width. For example, a
        // 16 × 16 sprite gives 15 × 15 cells.
        confettiDraw = new boolean[176 / curtainImage.getWidth() + 4][220 / curtainImage.getHeight() + 2];
        for (int i = 0; i < confettiDraw.length; i++)
        {
            for (int j = 0; j < confettiDraw[0].length; j++)
            {
                confettiDraw[i][j] = !cover;
            }
        }

        if (cover)
        {
            confettiStep = 0;
            confettiCount = 0;
        }
        else
        {
            // Uncover starts with every cell counted as filled.
            confettiCount = confettiDraw[0].length * confettiDraw.length;
        }
        confettiFinished = false;
    }

    public static boolean isConfettiDone()
    {
        return confettiFinished;
    }

    /**
     * Draws one step of the curtain transition.
     *
     * @param g Graphics object to draw with
     * @param cover If true, random cells are added; otherwise the filled cells are drawn and random ones removed.
     */
    public static void drawConfetti(Graphics g, boolean cover)
    {
        g.setClip(0, 0, 176, 220);

        int x;
        int y;
        // Four steps per frame
        for (int i = 0; i < 4; i++)
        {
            // Horizontal step is 3/4 of the sprite for the staggered grid
            int spacing = curtainImage.getWidth() - curtainImage.getWidth() / 4;
            int offsetY = curtainImage.getHeight();

            if (cover)
            {
                int confettiDone = 0;
                // confettiToggle flips on every step, so only every other step changes a cell: two
                // cells per frame of four steps.
                if (confettiToggle)
                {
                    // Keeps picking random cells until an empty one turns up. The full-count check
                    // ends the search once no empty cell remains.
                    while (confettiDone == 0)
                    {
                        // The first index of confettiDraw is the column, so here x picks a row and
                        // y a column.
                        x = Rand.between(0, confettiDraw[0].length - 1);
                        y = Rand.between(0, confettiDraw.length - 1);

                        // Only fill empty cells and count them
                        if (!confettiDraw[y][x])
                        {
                            confettiCount++;
                            // Only the new cell is drawn and earlier ones are not repainted, so
                            // the cover builds up only while previous frames stay on screen.
                            confettiDraw[y][x] = true;
                            confettiDone = 1;
                            // Staggered drawing: odd columns shifted down
                            if (y % 2 == 0)
                            {
                                g.drawImage(curtainImage, (y * spacing) - curtainImage.getWidth() / 2, (x * offsetY) - curtainImage.getHeight() / 2, 20);
                            }
                            else
                            {
                                g.drawImage(curtainImage, (y * spacing) - curtainImage.getWidth() / 2, (x * offsetY + offsetY / 2) - curtainImage.getHeight() / 2, 20);
                            }
                        }
                        if (confettiCount >= confettiDraw[0].length * confettiDraw.length)
                        {
                            confettiFinished = true;
                            confettiDone = 1;
                        }
                    }
                }
                confettiStep++;
                confettiToggle = !confettiToggle;
            }
            else
            {
                // Uncover repaints every remaining cell on each step, then removes one cell on
                // every other step.
                for (x = 0; x < confettiDraw.length; x++)
                {
                    for (y = 0; y < confettiDraw[0].length; y++)
                    {
                        if (x % 2 == 0)
                        {
                            if (confettiDraw[x][y])
                            {
                                g.drawImage(curtainImage, (x * spacing) - curtainImage.getWidth() / 2, y * offsetY - curtainImage.getHeight() / 2, 20);
                            }
                        }
                        else
                        {
                            if (confettiDraw[x][y])
                            {
                                // Odd column, shifted down half a cell
                                g.drawImage(curtainImage, (x * spacing) - curtainImage.getWidth() / 2, y * offsetY + offsetY / 2 - curtainImage.getHeight() / 2, 20);
                            }
                        }
                    }
                }
                if (confettiToggle)
                {
                    int confettiDone = 0;
                    while (confettiDone == 0)
                    {
                        // Select random coordinates
                        x = Rand.between(0, confettiDraw[0].length - 1);
                        y = Rand.between(0, confettiDraw.length - 1);
                        if (confettiDraw[y][x])
                        {
                            confettiCount--;
                            confettiDraw[y][x] = false;
                            confettiDone = 1;
                        }
                        // Ends once the count reaches 0, even if the last pick found an empty
                        // cell.
                        if (confettiCount <= 0)
                        {
                            confettiFinished = true;
                            confettiDone = 1;
                        }
                    }
                }
                confettiStep++;
                confettiToggle = !confettiToggle;
            }
        }
    }

}
