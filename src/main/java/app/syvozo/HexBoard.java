/*
 * Runs a hexagonal colour flood game on a static int grid whose cells hold colours 1 and up,
 * playerMark (0) or virusMark (9) for owned territory, and 8 for the goal cell at the top of the
 * middle column in mode 2. The setup methods (startMode, startFromCode, nextLevel, advanceStage)
 * take mode, difficulty and board size from the tables, fill the grid through buildBoard or
 * loadBoard, load tiles and animations, and create the 240x320 back buffer. Every move recolours
 * one side's region with a two-pass floodFill driven by the shared fillColor and replacedColor
 * fields, and the moving code leaves replacedColor holding the mark of the side that moves next.
 * The virus side is played by virusTurn, evaluateMoves or chooseBestFlip, which try colours on the
 * live board and restore it from a copy. checkGameOver, markEndpoint and the move and time limits
 * end rounds through GameMain.state, and renderBoard, paintGame, drawResult and the dissolve
 * methods draw the screens.
 */
package app.syvozo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.template.Mid;

/**
 * Keeps all board, asset and scoring state in static fields used by static methods. Only
 * paintGame, drawCells, getTimerText and getElapsedMillis need an instance, along with the
 * randRoll, spriteIndex and elapsedSeconds fields, and the constructor loads the curtain image
 * that the dissolve methods draw.
 */
public final class HexBoard
{
    /**
     * Grid size. The first array index is the column, so board.length equals columns and
     * board[0].length equals rows.
     */
    public static int columns;
    public static int rows;
    /**
     * Cell values: colours from 1 up to the colour count, playerMark (0) and virusMark (9) for
     * owned cells, and 8 for the goal cell in mode 2.
     */
    private static int[][] board;
    /**
     * Points per gained cell in playerPick, indexed by the colour just played; index 0 is never a
     * played colour. Taking 4 cells with colour 2 scores 4 * 10 = 40.
     */
    private static final int[] scoreWeights = {0, 5, 10, 3, 6, 2, 7};

    /**
     * Per-colour tiles indexed by colour, so index 0 sits in front of colours 1 and up.
     * renderBoard draws owned cells with the player or virus array at that side's current colour,
     * and loadBoard leaves virusImages null.
     */
    private static Image[] playerImages;
    private static Image[] virusImages;
    private static Image[] cellImages;
    private static Image[] selectorImages;
    private static Image selectorColorImage;
    private static Image pauseIcon;

    /**
     * Shared animations, most loaded once and kept while non-null. goodAnim is reloaded by both
     * board loaders, badAnim for phase 0 boards, and roundStartAnim by loadBoard, so that each
     * matches the phase.
     */
    public static Animation interfaceAnim;
    public static Animation hexagonAnim;
    public static Animation avatarAnim;
    public static Animation goodAnim;
    public static Animation badAnim;
    public static Animation gameStartAnim;
    public static Animation heartAnim;
    public static Animation roundStartAnim;
    /**
     * Six ambient-animation slots, each {roll, row, column, cell}. drawCells fills them once per
     * board and then replays them. A cell value of 1 matches neither mark, so a slot left at its
     * default draws nothing.
     */
    public static int[][] animSlots = new int[6][4];
    /**
     * -1 tells drawCells to pick new slots. The board loaders set it back to -1, and drawCells
     * overwrites it with the value returned by its last draw call.
     */
    public static int animIndex = -1;

    private static Image scoreIcon;
    private static Image playerProfile;
    private static Image virusProfile;
    private static Image heartImage;
    private static Image curtainImage;

    /**
     * Off-screen 240x320 image holding the board and its frame. renderBoard repaints it after each
     * move, and paintGame copies it to the screen before drawing the overlays.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    /**
     * Cleared for the length of each move method and set back at its end.
     */
    public static boolean inputEnabled = true;

    /**
     * Parameters of floodFill, which paints fillColor and spreads only into neighbours equal to
     * replacedColor. Each move leaves replacedColor holding the mark of the side that moves next,
     * so that side's first pass spreads through its own region.
     */
    public static int fillColor;
    public static int replacedColor;
    /**
     * Colour currently shown by the player's region and by the virus's region. Versus moves refuse
     * both, while fillRegion refuses only playerIndex. Both are 0 at the start of a board, so any
     * colour is allowed then.
     */
    public static int playerIndex;
    public static int virusIndex;
    // Board values marking cells owned by the player and by the virus
    public static int playerMark = 0;
    public static int virusMark = 9;
    /**
     * Side due to move in versus play, as playerMark or virusMark. floodFill records goal progress
     * only while it is virusMark.
     */
    public static int turn;
    /**
     * Seed cells of the two regions. The player starts at the bottom-left (0, rows - 1). The virus
     * starts at the top-right, or in mode 2 on the right column near the bottom.
     */
    public static int startX;
    public static int startY;
    public static int endX;
    public static int endY;
    /**
     * Owned cell counts, rewritten by checkGameOver; allVirus also overwrites virusCount.
     * virusTurn compares its tries against the virusCount left by the last check.
     */
    public static int playerCount = 0;
    public static int virusCount = 0;
    /**
     * Moves remaining; a move that brings it to exactly 0 ends the round as a loss. advanceStage
     * adds to the value left from the previous stage instead of resetting it.
     */
    public static int movesLeft = 0;
    public static boolean playerWins;
    /**
     * Row index into modeTable or levelTable; level / 4 picks the bestScores slot.
     */
    public static int level;
    public static int score;
    /**
     * 0 uses the 13x14 board and small hexagon images. 1 uses the 8x9 board and big images, and
     * shifts the drawing offsets.
     */
    private static int phase = 0;
    /**
     * Used as colour counts in levelTable rows. startMode and prepareMode use statePlaying (6) as
     * the colour count of mode 1 boards.
     */
    public static int stateWin = 4;
    public static int stateLose = 5;
    public static int statePlaying = 6;
    /**
     * Number of colours on loadBoard boards. Random cells range from 1 to this value, and the tile
     * arrays hold tileCount + 1 entries.
     */
    public static int tileCount;

    /**
     * Rows of {colour count, phase, move adjustment} read by advanceStage, one per stage. The
     * first row gives a 4-colour 8x9 board with 3 extra moves, and the last two rows take one move
     * away.
     */
    private static final int[][] levelTable = {
        {stateWin, 1, 3},
        {stateLose, 1, 1},
        {statePlaying, 1, 1},
        {stateWin, 0, 0},
        {stateLose, 0, 0},
        {statePlaying, 0, 0},
        {statePlaying, 0, 0},
        {statePlaying, 0, 0},
        {statePlaying, 0, 0},
        {statePlaying, 0, -1},
        {statePlaying, 0, -1}
    };

    /**
     * 0 plays a versus board until all cells are owned. 1 is the solo board with a move and time
     * limit. 2 is the versus race to the goal cell 8.
     */
    public static int mode;
    /**
     * 0, 1 or 2, from modeTable. It sets the time limit and spare moves in mode 1 and the virus
     * start row in mode 2.
     */
    private static int difficulty;
    /**
     * Sum of pointsThisRound over the levels of a stage, compared by updateBestScore;
     * startFromCode resets it.
     */
    private static int roundScore;
    /**
     * Points computed by drawResult while the result screen is drawn; addRoundScore adds them to
     * roundScore.
     */
    private static int pointsThisRound;
    /**
     * Best stage totals, one slot per group of four levels.
     */
    public static int[] bestScores = {0, 0, 0, 0, 0};
    /**
     * {mode, difficulty} per level: 20 rows in five groups of four. startFromCode(stage) enters at
     * row stage * 4 and nextLevel steps one row; level 8, for example, is mode 0 at difficulty 1.
     */
    private static final int[][] modeTable = {
        {0, 0},
        {2, 0},
        {2, 0},
        {0, 0},
        {2, 0},
        {1, 0},
        {0, 1},
        {1, 1},
        {0, 1},
        {1, 1},
        {2, 1},
        {1, 1},
        {2, 1},
        {0, 1},
        {1, 2},
        {0, 2},
        {2, 2},
        {1, 2},
        {2, 2},
        {0, 2}
    };
    /**
     * Seconds allowed in mode 1. drawResult overwrites it with the seconds left, so the score can
     * use them.
     */
    private static int timeLimit;
    /**
     * Remaining seconds as text. paintGame refreshes it while GameMain.state is 2, and drawResult
     * parses it back.
     */
    private static String timerText;

    /**
     * Step of the turn panel in drawPanel: 0 slides it in, 1 holds it, 3 closes it.
     */
    public static int animPhase = 0;
    public static boolean animating = false;
    /**
     * Set by the first fillRegion or playerPick; drawStartAnim shows the start animation only
     * until then.
     */
    public static boolean moved = false;
    /**
     * Side to move in takeTurn; it alternates after each accepted colour.
     */
    public static int currentMark = playerMark;
    /**
     * Mode 2 goal tracking. pathPoints[colour] holds the cell that floodFill reached for that
     * trial colour, and pathIndex selects the entry floodFill writes.
     */
    public static int pathIndex = 0;
    public static int[][] pathPoints;
    private static Image[] interfaceImages;
    /**
     * Lazily built ARGB buffer for renderPixelBackground, filled once with a single constant
     * value.
     */
    public static int[] pixelBuffer = null;
    /**
     * Arrow animation state for paintGame. A frame of -1 means idle and draws at time 0; otherwise
     * the arrow runs from its time field, and the frame field takes what draw returns.
     */
    public static int rightArrowFrame = -1;
    public static int rightArrowTime = -1;
    public static int leftArrowFrame = -1;
    public static int leftArrowTime = -1;
    /**
     * Colour hexagon state. -1 shows the selected colour still, values below 3 show the colour
     * being left, and later values show the selected one.
     */
    public static int hexagonTime = -1;
    public static int hexagonFrame = -1;
    /**
     * Roll and the sprite index derived from it, used while drawCells runs; unlike the rest, these
     * are instance fields.
     */
    public int randRoll = 0;
    public int spriteIndex = 0;
    /**
     * Time passed to the ambient and heart animations; drawCells sets it to 0 when it picks slots.
     */
    public static int animTime = -1;
    /**
     * Scratch cell coordinates reused by drawCells, drawStartAnim and drawHeartAnim.
     */
    public static int cursorRow = 0;
    public static int cursorCol = 0;
    /**
     * Horizontal slide offsets of the avatar in the turn panel.
     */
    public static int playerSlide = 0;
    public static int virusSlide = 0;
    public static Image[] avatarFrames;
    /**
     * Height of the turn panel, grown by 10 per frame until it is fixed at 80.
     */
    public static int panelHeight = 0;
    /**
     * Avatar frame for the turn panel. takeTurn picks 4 to 7 when the player is next and 0 to 3
     * when the virus is next.
     */
    public static int avatarFrame = 0;
    /**
     * Whole seconds since the timer started, stored by getTimerText for getElapsedMillis.
     */
    private int elapsedSeconds = 0;

    public HexBoard()
    {
        // The curtain image is loaded here because initDissolve and drawDissolve size and draw
        // their tiles from it, so an instance must exist before either runs.
        curtainImage = AssetManager.getInstance().loadImage("cortinilla.png");
        AssetManager.getInstance();
    }

    /**
     * Starts a round in the given mode at phase 0, keeping the current difficulty. Mode 1 gets a
     * six-colour 13x14 board with no virus and a limit of 80, 60 or 50 seconds for difficulty 0, 1
     * or higher. Its move limit is the greedy par from countRequiredMoves plus 5 at difficulty 0,
     * or plus 2 otherwise; a par of 21 at difficulty 1 gives 60 seconds and 23 moves. Other modes
     * get a versus board from buildBoard.
     */
    public static void startMode(int newMode)
    {
        mode = newMode;
        phase = 0;
        animating = false;
        moved = false;

        if (newMode == 1)
        {
            int requiredMoves;
            int extraMoves;

            // Set before loadBoard, which picks cell colours and sizes the tile arrays from it.
            tileCount = statePlaying;
            loadBoard(13, 14);

            if (difficulty == 0)
            {
                timeLimit = 80;
                // The par is measured on the fresh board. countRequiredMoves restores the board
                // but may leave virusIndex changed, and the reset below clears that.
                requiredMoves = countRequiredMoves();
                extraMoves = 5;
            }
            else
            {
                timeLimit = difficulty == 1 ? 60 : 50;
                requiredMoves = countRequiredMoves();
                extraMoves = 2;
            }

            movesLeft = requiredMoves + extraMoves;
            timerText = Integer.toString(timeLimit);
        }
        else
        {
            buildBoard(13, 14);
        }

        // Both regions start at colour 0, so the first move may take any colour.
        playerIndex = 0;
        virusIndex = 0;

        // Repeats buildBoard's goal placement: 8 at the top of the middle column, which is (6, 0)
        // on 13 columns.
        if (mode == 2)
        {
            board[board.length / 2][0] = 8;
        }

        // renderBoard draws into backGraphics, so the buffer is created first; each round gets a
        // new one.
        backBuffer = Image.createImage(240, 320);
        backGraphics = backBuffer.getGraphics();
        renderBoard();
        // The player moves first.
        turn = playerMark;
    }

    /**
     * Enters stage `stage` at its first level, stage * 4, and resets the stage total. Mode and
     * difficulty come from modeTable, so stage 2 gives level 8, mode 0, difficulty 1. With 20
     * rows, stage must be 0 to 4.
     */
    public static void startFromCode(byte stage)
    {
        level = stage * 4;
        mode = modeTable[level][0];
        difficulty = modeTable[level][1];
        animating = false;
        moved = false;
        phase = 0;
        roundScore = 0;
        // prepareMode builds the board; the back buffer is made after it and then drawn.
        prepareMode();
        backBuffer = Image.createImage(240, 320);
        backGraphics = backBuffer.getGraphics();
        renderBoard();
        turn = playerMark;
    }

    /**
     * Steps to the next modeTable row without resetting roundScore, so points keep adding up over
     * the stage. level must be below 19 before the call.
     */
    public static void nextLevel()
    {
        ++level;
        mode = modeTable[level][0];
        difficulty = modeTable[level][1];
        phase = 0;
        animating = false;
        moved = false;
        prepareMode();
        backBuffer = Image.createImage(240, 320);
        backGraphics = backBuffer.getGraphics();
        renderBoard();
        turn = playerMark;
    }

    /**
     * Builds the next solo stage from levelTable[level], then increments level. The row sets the
     * colour count and phase. Its third value and the new board's greedy par are added to the
     * moves left over from earlier stages. Past the end of the table the last row is reused and 2
     * moves are taken away per full table length: level 11 with 11 rows adds -1, then the par,
     * then subtracts 2.
     */
    public static void advanceStage()
    {
        animating = false;
        moved = false;

        if (level < levelTable.length)
        {
            tileCount = levelTable[level][0];
            phase = levelTable[level][1];
            movesLeft += levelTable[level][2];
        }
        else
        {
            // Levels past the end of the table reuse its last row.
            int lastLevel = levelTable.length - 1;
            tileCount = levelTable[lastLevel][0];
            phase = levelTable[lastLevel][1];
            movesLeft += levelTable[lastLevel][2];
        }

        int boardColumns;
        int boardRows;

        // Phase 0 plays on 13x14; phase 1 plays on the 8x9 board with bigger tiles.
        if (phase == 0)
        {
            boardColumns = 13;
            boardRows = 14;
        }
        else
        {
            boardColumns = 8;
            boardRows = 9;
        }

        loadBoard(boardColumns, boardRows);
        // The par is added only after loadBoard, because it is measured on the new board.
        movesLeft += countRequiredMoves();

        if (level >= levelTable.length)
        {
            // Example: level 25 with 11 rows subtracts 2 * (25 / 11) = 4.
            movesLeft -= 2 * (level / levelTable.length);
        }

        // The colour indices are reset because countRequiredMoves moved virusIndex, and so the
        // first move may take any colour.
        playerIndex = 0;
        virusIndex = 0;
        backBuffer = Image.createImage(240, 320);
        backGraphics = backBuffer.getGraphics();
        renderBoard();
        // Incremented last, so the next call reads the following row.
        ++level;
    }

    /**
     * Clears level, score and the carried-over move count before a new solo run.
     */
    public static void resetProgress()
    {
        level = 0;
        score = 0;
        movesLeft = 0;
    }

    /**
     * Clears the score, the player colour and both counts; virusIndex and the board are left as
     * they are.
     */
    public static void resetRound()
    {
        score = 0;
        playerIndex = 0;
        playerCount = 0;
        virusCount = 0;
    }

    /**
     * Board setup shared by startFromCode and nextLevel. It matches startMode, except that
     * difficulty 2 gets 50 seconds and 1 extra move. It neither sets phase nor makes the back
     * buffer: callers set phase to 0 before it and create the buffer after it.
     */
    private static void prepareMode()
    {
        int requiredMoves;
        int extraMoves;

        if (mode == 1)
        {
            tileCount = statePlaying;
            loadBoard(13, 14);

            if (difficulty == 0)
            {
                timeLimit = 80;
                requiredMoves = countRequiredMoves();
                extraMoves = 5;
            }
            else if (difficulty == 1)
            {
                timeLimit = 60;
                requiredMoves = countRequiredMoves();
                extraMoves = 2;
            }
            else
            {
                timeLimit = 50;
                requiredMoves = countRequiredMoves();
                extraMoves = 1;
            }

            movesLeft = requiredMoves + extraMoves;
            timerText = Integer.toString(timeLimit);
        }
        else
        {
            buildBoard(13, 14);
        }

        playerIndex = 0;
        virusIndex = 0;

        // Mode 2 goal again, at (board.length / 2, 0).
        if (mode == 2)
        {
            board[board.length / 2][0] = 8;
        }
    }

    public static int getMode()
    {
        return mode;
    }

    public static int getDifficulty()
    {
        return difficulty;
    }

    public static int getLevel()
    {
        return level;
    }

    /**
     * Builds a versus board: random colours in every cell, the player seed at the bottom-left, the
     * virus seed, and in mode 2 the goal. It then loads six-colour tiles including the virus
     * tiles, plus the animations, profiles and icons. GameMain.loading stays true meanwhile, and
     * progress is reported through Mid.screen.updateLoading. The seeds are placed only after every
     * column is filled, so they overwrite random colours.
     */
    private static void buildBoard(int columnCount, int rowCount)
    {
        columns = columnCount;
        rows = rowCount;
        board = new int[columns][rows];
        board = new int[columns][rows];
        // -1 makes drawCells pick new ambient slots for this board.
        animIndex = -1;
        GameMain.loading = true;
        GameMain.loadingSteps = 5;
        GameMain.loadingStep = 0;
        Mid.screen.updateLoading();
        int column = 0;

        while (true)
        {
            // All columns are filled: place the seeds, load the assets, then return.
            if (column >= board.length)
            {
                Mid.screen.updateLoading();
                startX = 0;
                startY = rows - 1;
                board[startX][startY] = playerMark;

                // Mode 2 keeps the virus on the right column and moves it up with difficulty: on
                // 14 rows, difficulties 0, 1 and 2 give rows 13, 12 and 11. Other modes use the
                // top-right corner (columns - 1, 0).
                if (mode == 2)
                {
                    endX = columns - 1;

                    if (difficulty == 0)
                    {
                        endY = rows - 1;
                    }
                    else if (difficulty == 1)
                    {
                        endY = rows - 2;
                    }
                    else
                    {
                        endY = rows - 3;
                    }
                }
                else
                {
                    endX = columns - 1;
                    endY = 0;
                }

                Mid.screen.updateLoading();
                board[endX][endY] = virusMark;

                // Arrays hold 7 entries: index 0 plus colours 1 to 6. A single-player board leaves
                // no virus images, and its own tiles, so they are loaded again.
                if (cellImages == null || virusImages == null)
                {
                    cellImages = new Image[7];
                    selectorImages = new Image[7];
                    playerImages = new Image[7];
                    virusImages = new Image[7];

                    for (int index = 0; index < cellImages.length; ++index)
                    {
                        cellImages[index] = AssetManager.getInstance().loadImage("HexagonoSmall" + index + ".png");
                        AssetManager.getInstance();
                        new StringBuffer().append("HexagonoSmall").append(index).append(".png").toString();
                        selectorImages[index] = AssetManager.getInstance().loadImage("Selector" + index + ".png");
                        AssetManager.getInstance();
                        new StringBuffer().append("Selector").append(index).append(".png").toString();
                        playerImages[index] = AssetManager.getInstance().loadImage("HexagonoSmallPlayer" + index + ".png");
                        AssetManager.getInstance();
                        new StringBuffer().append("HexagonoSmallPlayer").append(index).append(".png").toString();
                        virusImages[index] = AssetManager.getInstance().loadImage("HexagonoSmallVirus" + index + ".png");
                        AssetManager.getInstance();
                        new StringBuffer().append("HexagonoSmallVirus").append(index).append(".png").toString();
                    }
                }
                else if (cellImages[0] == null || cellImages.length < 7)
                {
                    if (cellImages.length < 7)
                    {
                        cellImages = new Image[7];
                        selectorImages = new Image[7];
                        playerImages = new Image[7];
                        virusImages = new Image[7];
                    }

                    for (int index = 0; index < cellImages.length; ++index)
                    {
                        cellImages[index] = AssetManager.getInstance().loadImage("HexagonoSmall" + index + ".png");
                        AssetManager.getInstance();
                        new StringBuffer().append("HexagonoSmall").append(index).append(".png").toString();
                        selectorImages[index] = AssetManager.getInstance().loadImage("Selector" + index + ".png");
                        AssetManager.getInstance();
                        new StringBuffer().append("Selector").append(index).append(".png").toString();
                        playerImages[index] = AssetManager.getInstance().loadImage("HexagonoSmallPlayer" + index + ".png");
                        AssetManager.getInstance();
                        new StringBuffer().append("HexagonoSmallPlayer").append(index).append(".png").toString();
                        virusImages[index] = AssetManager.getInstance().loadImage("HexagonoSmallVirus" + index + ".png");
                        AssetManager.getInstance();
                        new StringBuffer().append("HexagonoSmallVirus").append(index).append(".png").toString();
                    }
                }

                Mid.screen.updateLoading();

                // Goal cell 8 at the top of the middle column; for 13 columns that is (6, 0).
                if (mode == 2)
                {
                    board[board.length / 2][0] = 8;
                }

                Mid.screen.updateLoading();
                selectorColorImage = AssetManager.getInstance().loadImage("SelectorColor.png");
                AssetManager.getInstance();
                pauseIcon = AssetManager.getInstance().loadImage("iconoPausaMenu.png");
                AssetManager.getInstance();

                // Kept while non-null. releaseResources nulls interfaceAnim and avatarAnim, so
                // those two reload here after a release.
                if (interfaceAnim == null)
                {
                    interfaceAnim = new Animation(AssetManager.getInstance().loadData("interface.ajo"), 0);
                    AssetManager.getInstance();
                }

                if (hexagonAnim == null)
                {
                    hexagonAnim = new Animation(AssetManager.getInstance().loadData("animHexagono.ajo"), 0);
                    AssetManager.getInstance();
                }

                if (heartAnim == null)
                {
                    heartAnim = new Animation(AssetManager.getInstance().loadData("animacionCorazonCaptureTheFlag.ajo"), 0);
                    AssetManager.getInstance();
                }

                if (avatarAnim == null)
                {
                    avatarAnim = new Animation(AssetManager.getInstance().loadData("avatarAnimation.ajo"), 0);
                    AssetManager.getInstance();
                }

                Mid.screen.updateLoading();

                if (gameStartAnim == null)
                {
                    gameStartAnim = new Animation(AssetManager.getInstance().loadData("animacionComienzoPartidaBig.ajo"), 0);
                    AssetManager.getInstance();
                }

                Mid.screen.updateLoading();

                if (roundStartAnim == null)
                {
                    roundStartAnim = new Animation(AssetManager.getInstance().loadData("animacionComienzoPartidaBig.ajo"), 0);
                    AssetManager.getInstance();
                }

                // Reloaded every time to match phase. Callers set phase to 0 before building, so
                // the small good and bad sets are loaded.
                if (phase == 1)
                {
                    goodAnim = new Animation(AssetManager.getInstance().loadData("animacionInGameGoodBig.ajo"), 0);
                    AssetManager.getInstance();
                }
                else
                {
                    goodAnim = new Animation(AssetManager.getInstance().loadData("animacionInGameGoodSmall.ajo"), 0);
                    AssetManager.getInstance();
                    badAnim = new Animation(AssetManager.getInstance().loadData("animacionInGameBadSmall.ajo"), 0);
                    AssetManager.getInstance();
                }

                Mid.screen.updateLoading();
                scoreIcon = AssetManager.getInstance().loadImage("iconoScore.png");
                AssetManager.getInstance();
                playerProfile = AssetManager.getInstance().loadImage("perfilPlayer.png");
                AssetManager.getInstance();
                virusProfile = AssetManager.getInstance().loadImage("perfilVirus.png");
                AssetManager.getInstance();
                // A new board starts with no winner.
                playerWins = false;
                Mid.screen.updateLoading();
                GameMain.loading = false;
                return;
            }

            for (int row = 0; row < board[0].length; ++row)
            {
                // Each cell gets RandomUtil.nextInt(1, 6).
                board[column][row] = RandomUtil.nextInt(1, 6);
            }

            ++column;
        }
    }

    /**
     * Builds a solo board with tileCount colours: random colours, the player seed at the
     * bottom-left, and no virus or goal. The tile arrays are resized to tileCount + 1, using big
     * or small files by phase. Loaded tiles are reused when the count grows, and every tile is
     * reloaded when the arrays were emptied or the count shrinks. Missing animations and icons are
     * loaded; goodAnim and roundStartAnim are always reloaded for the phase.
     */
    private static void loadBoard(int columnCount, int rowCount)
    {
        columns = columnCount;
        rows = rowCount;
        board = new int[columns][rows];
        animIndex = -1;
        // Fresh slots for the ambient animations of the new board.
        animSlots = new int[6][4];
        GameMain.loading = true;
        GameMain.loadingSteps = 4;
        GameMain.loadingStep = 0;
        Mid.screen.updateLoading();
        int column = 0;

        while (column < board.length)
        {
            for (int row = 0; row < board[0].length; ++row)
            {
                // Cell colours come from RandomUtil.nextInt(1, tileCount).
                board[column][row] = RandomUtil.nextInt(1, tileCount);
            }

            ++column;
        }

        startX = 0;
        startY = rows - 1;
        board[startX][startY] = playerMark;
        Image[] oldSelectorImages = null;
        Image[] oldCellImages = null;
        Image[] oldPlayerImages = null;

        // Keeps the current arrays so their tiles can be copied into the new ones.
        if (cellImages != null && cellImages.length != tileCount - 1)
        {
            oldCellImages = cellImages;
            oldPlayerImages = playerImages;
            oldSelectorImages = selectorImages;
        }

        // One entry per colour plus index 0, so a colour indexes its tile directly.
        cellImages = new Image[tileCount + 1];
        selectorImages = new Image[tileCount + 1];
        playerImages = new Image[tileCount + 1];
        // A solo board has no virus cells, so no virus tiles are kept.
        virusImages = null;
        Mid.screen.updateLoading();
        int index;

        // No earlier arrays: load every tile.
        if (oldCellImages == null)
        {
            for (index = 0; index < cellImages.length; ++index)
            {
                if (phase == 0)
                {
                    cellImages[index] = AssetManager.getInstance().loadImage("HexagonoSmall" + index + ".png");
                    AssetManager.getInstance();
                    new StringBuffer().append("HexagonoSmall").append(index).append(".png").toString();
                    playerImages[index] = AssetManager.getInstance().loadImage("HexagonoSmallPlayer" + index + ".png");
                    AssetManager.getInstance();
                    new StringBuffer().append("HexagonoSmallPlayer").append(index).append(".png").toString();
                }
                else
                {
                    cellImages[index] = AssetManager.getInstance().loadImage("HexagonoBig" + index + ".png");
                    AssetManager.getInstance();
                    new StringBuffer().append("HexagonoBig").append(index).append(".png").toString();
                    playerImages[index] = AssetManager.getInstance().loadImage("HexagonoBigPlayer" + index + ".png");
                    AssetManager.getInstance();
                    new StringBuffer().append("HexagonoBigPlayer").append(index).append(".png").toString();
                }

                selectorImages[index] = AssetManager.getInstance().loadImage("Selector" + index + ".png");
                AssetManager.getInstance();
                new StringBuffer().append("Selector").append(index).append(".png").toString();
            }
        }
        else if (oldCellImages[0] == null)
        {
            for (index = 0; index < cellImages.length; ++index)
            {
                if (phase == 0)
                {
                    cellImages[index] = AssetManager.getInstance().loadImage("HexagonoSmall" + index + ".png");
                    AssetManager.getInstance();
                    new StringBuffer().append("HexagonoSmall").append(index).append(".png").toString();
                    playerImages[index] = AssetManager.getInstance().loadImage("HexagonoSmallPlayer" + index + ".png");
                    AssetManager.getInstance();
                    new StringBuffer().append("HexagonoSmallPlayer").append(index).append(".png").toString();
                }
                else
                {
                    cellImages[index] = AssetManager.getInstance().loadImage("HexagonoBig" + index + ".png");
                    AssetManager.getInstance();
                    new StringBuffer().append("HexagonoBig").append(index).append(".png").toString();
                    playerImages[index] = AssetManager.getInstance().loadImage("HexagonoBigPlayer" + index + ".png");
                    AssetManager.getInstance();
                    new StringBuffer().append("HexagonoBigPlayer").append(index).append(".png").toString();
                }

                selectorImages[index] = AssetManager.getInstance().loadImage("Selector" + index + ".png");
                AssetManager.getInstance();
                new StringBuffer().append("Selector").append(index).append(".png").toString();
            }
        }
        else if (cellImages.length < oldCellImages.length)
        {
            for (index = 0; index < cellImages.length; ++index)
            {
                if (phase == 0)
                {
                    cellImages[index] = AssetManager.getInstance().loadImage("HexagonoSmall" + index + ".png");
                    AssetManager.getInstance();
                    new StringBuffer().append("HexagonoSmall").append(index).append(".png").toString();
                    playerImages[index] = AssetManager.getInstance().loadImage("HexagonoSmallPlayer" + index + ".png");
                    AssetManager.getInstance();
                    new StringBuffer().append("HexagonoSmallPlayer").append(index).append(".png").toString();
                }
                else
                {
                    cellImages[index] = AssetManager.getInstance().loadImage("HexagonoBig" + index + ".png");
                    AssetManager.getInstance();
                    new StringBuffer().append("HexagonoBig").append(index).append(".png").toString();
                    playerImages[index] = AssetManager.getInstance().loadImage("HexagonoBigPlayer" + index + ".png");
                    AssetManager.getInstance();
                    new StringBuffer().append("HexagonoBigPlayer").append(index).append(".png").toString();
                }

                selectorImages[index] = AssetManager.getInstance().loadImage("Selector" + index + ".png");
                AssetManager.getInstance();
                new StringBuffer().append("Selector").append(index).append(".png").toString();
            }
        }
        else
        {
            for (index = 0; index < oldCellImages.length; ++index)
            {
                cellImages[index] = oldCellImages[index];
                playerImages[index] = oldPlayerImages[index];
                selectorImages[index] = oldSelectorImages[index];
            }

            if (cellImages.length > oldCellImages.length)
            {
                index = oldCellImages.length;

                while (true)
                {
                    if (index >= cellImages.length)
                    {
                        break;
                    }

                    if (phase == 0)
                    {
                        cellImages[index] = AssetManager.getInstance().loadImage("HexagonoSmall" + index + ".png");
                        AssetManager.getInstance();
                        new StringBuffer().append("HexagonoSmall").append(index).append(".png").toString();
                        playerImages[index] = AssetManager.getInstance().loadImage("HexagonoSmallPlayer" + index + ".png");
                        AssetManager.getInstance();
                        new StringBuffer().append("HexagonoSmallPlayer").append(index).append(".png").toString();
                    }
                    else
                    {
                        cellImages[index] = AssetManager.getInstance().loadImage("HexagonoBig" + index + ".png");
                        AssetManager.getInstance();
                        new StringBuffer().append("HexagonoBig").append(index).append(".png").toString();
                        playerImages[index] = AssetManager.getInstance().loadImage("HexagonoBigPlayer" + index + ".png");
                        AssetManager.getInstance();
                        new StringBuffer().append("HexagonoBigPlayer").append(index).append(".png").toString();
                    }

                    selectorImages[index] = AssetManager.getInstance().loadImage("Selector" + index + ".png");
                    AssetManager.getInstance();
                    new StringBuffer().append("Selector").append(index).append(".png").toString();
                    ++index;
                }
            }
        }

        Mid.screen.updateLoading();

        // The pause icon and the colour selector frame load together, keyed on the pause icon.
        if (pauseIcon == null)
        {
            pauseIcon = AssetManager.getInstance().loadImage("iconoPausaMenu.png");
            AssetManager.getInstance();
            selectorColorImage = AssetManager.getInstance().loadImage("SelectorColor.png");
            AssetManager.getInstance();
        }

        // The interface, hexagon and avatar animations load together, keyed on interfaceAnim,
        // which releaseResources nulls.
        if (interfaceAnim == null)
        {
            interfaceAnim = new Animation(AssetManager.getInstance().loadData("interface.ajo"), 0);
            AssetManager.getInstance();
            hexagonAnim = new Animation(AssetManager.getInstance().loadData("animHexagono.ajo"), 0);
            AssetManager.getInstance();
            avatarAnim = new Animation(AssetManager.getInstance().loadData("avatarAnimation.ajo"), 0);
            AssetManager.getInstance();
        }

        // Phase 1 gets the big good and start animations; phase 0 gets the small good, bad and
        // start ones.
        if (phase == 1)
        {
            goodAnim = new Animation(AssetManager.getInstance().loadData("animacionInGameGoodBig.ajo"), 0);
            AssetManager.getInstance();
            roundStartAnim = new Animation(AssetManager.getInstance().loadData("animacionComienzoPartidaBig.ajo"), 0);
            AssetManager.getInstance();
        }
        else
        {
            goodAnim = new Animation(AssetManager.getInstance().loadData("animacionInGameGoodSmall.ajo"), 0);
            AssetManager.getInstance();
            badAnim = new Animation(AssetManager.getInstance().loadData("animacionInGameBadSmall.ajo"), 0);
            AssetManager.getInstance();
            roundStartAnim = new Animation(AssetManager.getInstance().loadData("animacionComienzoPartidaSmall.ajo"), 0);
            AssetManager.getInstance();
        }

        Mid.screen.updateLoading();

        // Profile, score icon and heart are loaded once and then kept.
        if (playerProfile == null)
        {
            playerProfile = AssetManager.getInstance().loadImage("perfilPlayer.png");
            AssetManager.getInstance();
        }

        if (scoreIcon == null)
        {
            scoreIcon = AssetManager.getInstance().loadImage("iconoScore.png");
            AssetManager.getInstance();
        }

        if (heartImage == null)
        {
            heartImage = AssetManager.getInstance().loadImage("corazoncorazon.png");
            AssetManager.getInstance();
        }

        Mid.screen.updateLoading();
        Mid.screen.updateLoading();
        GameMain.loading = false;
        playerWins = false;
    }

    /**
     * Drops the board, the tile images, the back buffer and several animation and background
     * references. The tile arrays keep their length with their entries set to null; that is what
     * the loaders' entry-0 checks look for to reload them. interfaceAnim and avatarAnim are
     * nulled, so the loaders reload them.
     */
    public static void releaseResources()
    {
        board = null;
        GameMain.resultBackground = null;

        if (cellImages != null)
        {
            for (int index = 0; index < cellImages.length; ++index)
            {
                cellImages[index] = null;
                selectorImages[index] = null;
                cellImages[index] = null;
                selectorImages[index] = null;
                playerImages[index] = null;

                if (virusImages != null)
                {
                    virusImages[index] = null;
                }
            }
        }

        Animation.release();
        Animation.release();
        Animation.release();
        Animation.release();
        Animation.release();
        Animation.release();
        Animation.release();
        Animation.release();
        backGraphics = null;
        backBuffer = null;
        interfaceAnim = null;
        interfaceImages = null;
        avatarAnim = null;
        GameMain.titleBackground = null;
        GameMain.resultBackground = null;
        avatarFrames = null;
    }

    /**
     * Solo move: recolours the player's region, absorbs the neighbouring cells of that colour,
     * spends one move and scores one point per cell gained. Pass one paints the region (cells
     * equal to playerMark) with the colour. Pass two paints playerMark over that colour and
     * spreads into every touching cell that already had it. Example: region {start} at 0 with
     * colour 3; pass one turns it to 3, and pass two turns it and the adjacent 3-cells into 0.
     * Picking the current colour spends no move but still redraws and sets moved.
     */
    public static void fillRegion(int color)
    {
        inputEnabled = false;
        int ownedBefore = 0;

        // Owned cells before the move, for the score gain below.
        for (int column = 0; column < board.length; ++column)
        {
            for (int row = 0; row < board[0].length; ++row)
            {
                if (board[column][row] == playerMark)
                {
                    ++ownedBefore;
                }
            }
        }

        if (color != playerIndex)
        {
            fillColor = color;
            floodFill(startX, startY);
            // Pass two spreads through the chosen colour, which by now covers the whole old
            // region.
            replacedColor = fillColor;
            fillColor = 0;
            floodFill(startX, startY);
            fillColor = replacedColor;
            playerIndex = replacedColor;
            // Reads playerMark back from the seed, leaving the next pass one ready to spread
            // through the region.
            replacedColor = board[startX][startY];
            --movesLeft;

            // Running out of moves is a loss, with stateTime set to 2000.
            if (movesLeft == 0)
            {
                GameMain.state = 3;
                GameMain.stateTime = 2000L;
                playerWins = false;
            }

            int ownedAfter = 0;

            for (int column = 0; column < board.length; ++column)
            {
                for (int row = 0; row < board[0].length; ++row)
                {
                    if (board[column][row] == playerMark)
                    {
                        ++ownedAfter;
                    }
                }
            }

            // A fully owned board wins. This is checked after the move limit, so a last move that
            // fills the board overrides the loss.
            if (ownedAfter == columns * rows)
            {
                GameMain.state = 3;
                GameMain.stateTime = 0L;
                playerWins = true;
            }

            // One point per gained cell: 40 owned before and 47 after adds 7.
            if (ownedAfter - ownedBefore > 0)
            {
                score += (ownedAfter - ownedBefore) * 1;
            }
        }

        renderBoard();
        inputEnabled = true;
        moved = true;
    }

    /**
     * Two-sided move on one device. The side in currentMark recolours its region from its own seed
     * with the two-pass fill, one move is spent, and one point is scored per cell that side gains.
     * A colour held by either side is refused, and then only input is re-enabled. After an
     * accepted move the other side is due, GameMain.state becomes 8 for the turn panel unless the
     * round ended, and an avatar frame is picked for the side now due.
     */
    public static void takeTurn(int color)
    {
        inputEnabled = false;
        int ownedBefore = 0;

        // Cells of the moving side before the move.
        for (int column = 0; column < board.length; ++column)
        {
            for (int row = 0; row < board[0].length; ++row)
            {
                if (board[column][row] == currentMark)
                {
                    ++ownedBefore;
                }
            }
        }

        if (color != playerIndex && color != virusIndex)
        {
            int nextReplaced;

            // The player grows from (startX, startY) and the virus from (endX, endY); each pass
            // two writes that side's own mark.
            if (currentMark == playerMark)
            {
                fillColor = color;
                floodFill(startX, startY);
                replacedColor = fillColor;
                fillColor = 0;
                floodFill(startX, startY);
                fillColor = replacedColor;
                playerIndex = replacedColor;
                replacedColor = board[startX][startY];
                nextReplaced = 9;
            }
            else
            {
                fillColor = color;
                floodFill(endX, endY);
                replacedColor = fillColor;
                fillColor = 9;
                floodFill(endX, endY);
                fillColor = replacedColor;
                virusIndex = replacedColor;
                replacedColor = board[endX][endY];
                nextReplaced = 0;
            }

            // Leaves replacedColor at the mark of the side that moves next, so its pass one
            // spreads through its region; after the player that is 9, for the virus.
            replacedColor = nextReplaced;
            --movesLeft;

            if (movesLeft == 0)
            {
                GameMain.state = 3;
                GameMain.stateTime = 2000L;
                playerWins = false;
            }

            int ownedAfter = 0;

            for (int column = 0; column < board.length; ++column)
            {
                for (int row = 0; row < board[0].length; ++row)
                {
                    if (board[column][row] == currentMark)
                    {
                        ++ownedAfter;
                    }
                }
            }

            // The whole board owned by the side that just moved ends the round with playerWins
            // true.
            if (ownedAfter == columns * rows)
            {
                GameMain.state = 3;
                GameMain.stateTime = 0L;
                playerWins = true;
            }

            if (ownedAfter - ownedBefore > 0)
            {
                score += (ownedAfter - ownedBefore) * 1;
            }

            renderBoard();
            // Hands the turn over after the move has been drawn.
            currentMark = currentMark == playerMark ? virusMark : playerMark;

            // The turn banner only follows a move that did not end the round.
            if (GameMain.state != 3)
            {
                GameMain.state = 8;
            }
            int firstFrame;
            int lastFrame;

            // Frames 4 to 7 for the player's avatar, 0 to 3 for the virus's.
            if (currentMark == playerMark)
            {
                firstFrame = 4;
                lastFrame = 7;
            }
            else
            {
                firstFrame = 0;
                lastFrame = 3;
            }

            avatarFrame = RandomUtil.nextInt(firstFrame, lastFrame);
            // checkGameOver refreshes both counts for the HUD. stateTime is reset after it, which
            // restarts the panel timing and replaces any delay checkGameOver set.
            checkGameOver();
            GameMain.stateTime = 0L;
        }

        inputEnabled = true;
    }

    /**
     * Player move in versus play. It refuses both sides' current colours; otherwise it recolours
     * the player's region with the two-pass fill and hands the turn to the virus. The score grows
     * by the cells gained times the scoreWeights entry of the colour, so colours differ in worth.
     * In mode 2 the goal is painted the chosen colour first, so pass two absorbs it if it touches
     * the region, and markEndpoint then either ends the round or puts the 8 back.
     */
    public static void playerPick(int color)
    {
        inputEnabled = false;
        int ownedBefore = 0;

        for (int column = 0; column < board.length; ++column)
        {
            for (int row = 0; row < board[0].length; ++row)
            {
                if (board[column][row] == playerMark)
                {
                    ++ownedBefore;
                }
            }
        }

        if (color != virusIndex && color != playerIndex)
        {
            fillColor = color;

            if (mode == 2)
            {
                board[board.length / 2][0] = fillColor;
            }

            floodFill(startX, startY);
            replacedColor = fillColor;
            fillColor = 0;
            floodFill(startX, startY);
            fillColor = replacedColor;
            playerIndex = replacedColor;
            // Pass one of the virus's next fill must spread through virusMark cells.
            replacedColor = 9;

            // Goal check first, then the counts. In other modes playerPick does not call
            // checkGameOver; the virus moves call it.
            if (mode == 2)
            {
                markEndpoint(playerMark);
                checkGameOver();
            }

            // Hands the move to the virus, which also turns on floodFill's goal tracking for the
            // virus's trials.
            turn = virusMark;
        }

        // Counted even for a refused colour, where the gain is 0.
        int ownedAfter = 0;

        for (int column = 0; column < board.length; ++column)
        {
            for (int row = 0; row < board[0].length; ++row)
            {
                if (board[column][row] == playerMark)
                {
                    ++ownedAfter;
                }
            }
        }

        if (ownedAfter - ownedBefore > 0)
        {
            // Example: 4 new cells with colour 2 add 4 * 10 = 40; with colour 5 they would add 8.
            score += (ownedAfter - ownedBefore) * scoreWeights[playerIndex];
        }

        renderBoard();
        inputEnabled = true;
        moved = true;
    }

    /**
     * Random virus move. It tries random colours held by neither side and plays the first one that
     * makes the virus own more cells than the virusCount from the last checkGameOver. It gives up
     * once every colour has been tried. A try that gains nothing leaves the board as it was,
     * because pass two paints the unchanged region straight back to virusMark; only virusIndex
     * changes.
     */
    public static void virusTurn()
    {
        boolean done = false;
        boolean[] usedColors;

        (usedColors = new boolean[cellImages.length])[0] = true;
        int attempts = 0;

        for (int color = 1; color < usedColors.length; ++color)
        {
            usedColors[color] = false;
        }

        // Both sides' current colours are off limits.
        usedColors[playerIndex] = true;
        usedColors[virusIndex] = true;

        while (!done)
        {
            // fillColor comes in holding a value left by the previous move. The loop draws
            // RandomUtil.nextInt(1, 5) again for as long as the value is virusMark or already
            // used.
            while (fillColor == virusMark || usedColors[fillColor])
            {
                fillColor = RandomUtil.nextInt(1, 5);

                // On the 20th draw of this call, the highest unused colour index is taken instead.
                if (++attempts == 20)
                {
                    for (int color = 1; color < usedColors.length; ++color)
                    {
                        if (!usedColors[color])
                        {
                            fillColor = color;
                        }
                    }
                }
            }

            // In mode 2 the goal takes the try colour, so pass two can absorb it.
            if (mode == 2)
            {
                board[board.length / 2][0] = fillColor;
            }

            // Marked as used before the fill, so a failed try is not repeated.
            usedColors[fillColor] = true;
            floodFill(endX, endY);
            replacedColor = fillColor;
            fillColor = 9;
            floodFill(endX, endY);
            virusIndex = replacedColor;
            replacedColor = 9;

            if (mode == 2)
            {
                markEndpoint(virusMark);
            }

            int owned = 0;

            for (int column = 0; column < board.length; ++column)
            {
                for (int row = 0; row < board[0].length; ++row)
                {
                    if (board[column][row] == virusMark)
                    {
                        ++owned;
                    }
                }
            }

            // virusCount still holds the count from the last checkGameOver, so any growth is
            // accepted.
            if (owned > virusCount)
            {
                done = true;
            }
            else
            {
                // No growth: finish only if no colour is left untried.
                done = true;

                for (int color = 1; color < usedColors.length; ++color)
                {
                    if (!usedColors[color])
                    {
                        done = false;
                    }
                }
            }
        }

        // replacedColor was left at virusMark. fillColor takes it, and replacedColor becomes
        // playerMark for the player's next pass one.
        fillColor = replacedColor;
        replacedColor = 0;
        renderBoard();
        turn = playerMark;
        checkGameOver();
    }

    /**
     * Greedy virus move. For each colour held by neither side it fills the virus region on the
     * board, counts the virus cells, and restores the board from a copy; it then plays the colour
     * that gave the most cells. In mode 2 it instead plays the tried colour whose fill reached the
     * cell with the smallest column + row sum. If no gain is found, no colour is played. The turn
     * then returns to the player and checkGameOver runs.
     */
    public static void evaluateMoves()
    {
        // Copy of the board, restored after every trial.
        int[][] saved = new int[columns][rows];

        for (int column = 0; column < board.length; ++column)
        {
            for (int row = 0; row < board[0].length; ++row)
            {
                saved[column][row] = board[column][row];
            }
        }

        int colorCount;
        int[] gains = new int[colorCount = cellImages.length];

        if (mode == 2)
        {
            // Each colour's tracked point starts at the virus seed. While turn is virusMark,
            // floodFill moves it as the trial fill reaches cells up and to the left.
            pathPoints = new int[colorCount][2];

            for (int color = 1; color < colorCount; ++color)
            {
                pathPoints[color][0] = endX;
                pathPoints[color][1] = endY;
            }
        }

        // Saved because each trial overwrites virusIndex.
        int previousVirusIndex = virusIndex;

        for (int color = 1; color < colorCount; ++color)
        {
            fillColor = color;

            if (mode == 2)
            {
                // Tells floodFill which pathPoints entry this trial updates.
                pathIndex = color;
            }

            if (fillColor != playerIndex && fillColor != previousVirusIndex)
            {
                if (mode == 2)
                {
                    board[board.length / 2][0] = fillColor;
                }

                floodFill(endX, endY);
                replacedColor = fillColor;
                fillColor = 9;
                floodFill(endX, endY);
                virusIndex = replacedColor;
                replacedColor = 9;

                // A trial only puts the goal mark back; only the colour played below ends the
                // round.
                if (mode == 2 && board[board.length / 2][0] != virusMark)
                {
                    markEndpoint(virusMark);
                }

                int owned = 0;

                for (int column = 0; column < board.length; ++column)
                {
                    for (int row = 0; row < board[0].length; ++row)
                    {
                        if (board[column][row] == virusMark)
                        {
                            ++owned;
                        }
                    }
                }

                // gains is indexed by colour, since virusIndex equals the trial colour here.
                gains[virusIndex] = owned;
            }

            // Restoring after every colour, tried or skipped, makes each trial start from the same
            // board.
            for (int column = 0; column < board.length; ++column)
            {
                for (int row = 0; row < board[0].length; ++row)
                {
                    board[column][row] = saved[column][row];
                }
            }
        }

        int bestColor = 0;
        int bestGain = 0;

        if (mode == 2)
        {
            // Prefer the color whose fill reaches closest to the goal cell
            int bestY = 99;
            // Starts at 99, above any column + row sum on the board, so the first tried colour passes
            // the sum test. A smaller sum means the fill reached further up and left from the
            // virus start on column columns - 1. An untried colour (gain 0) never passes.
            int bestX = 99;

            for (int color = 1; color < pathPoints.length; ++color)
            {
                if (gains[color] != 0 && (pathPoints[color][0] - board.length / 2 < bestX || pathPoints[color][1] < bestY))
                {
                    if (bestY < 0)
                    {
                        bestY *= -1;
                    }

                    if (pathPoints[color][0] + pathPoints[color][1] < bestX + bestY)
                    {
                        bestX = pathPoints[color][0];
                        bestY = pathPoints[color][1];
                        bestColor = color;
                        bestGain = 1;
                    }
                }
            }
        }
        else
        {
            // The colour with the most virus cells wins, and a tie keeps the lower colour: gains
            // {0, 20, 25, 25, 0, 18, 0} picks colour 2.
            for (int color = 0; color < gains.length; ++color)
            {
                if (gains[color] > bestGain)
                {
                    bestColor = color;
                    bestGain = gains[color];
                }
            }
        }

        // Plays the chosen colour for real. Pass one relies on replacedColor still being virusMark
        // from the trials.
        if (bestGain != 0)
        {
            if (mode == 2)
            {
                board[board.length / 2][0] = bestColor;
            }

            fillColor = bestColor;
            floodFill(endX, endY);
            replacedColor = bestColor;
            fillColor = 9;
            floodFill(endX, endY);
            fillColor = replacedColor;
            virusIndex = bestColor;
            replacedColor = 0;

            if (mode == 2)
            {
                markEndpoint(virusMark);
            }
        }

        // Leaves replacedColor at playerMark for the player's next pass one.
        fillColor = replacedColor;
        replacedColor = 0;
        renderBoard();
        turn = playerMark;
        checkGameOver();
    }

    /**
     * Virus move that weighs its own growth against the player's. For each colour held by neither
     * side it measures the virus cells after a virus fill and the player cells after a player
     * fill, each on a restored copy of the board. It prefers the colour with the largest sum of
     * the two, which takes cells the player could have taken, unless the runner-up is close and
     * wins the test below. If the choice would not grow the virus, the colour with the most virus
     * cells is played instead.
     */
    public static void chooseBestFlip()
    {
        // Virus cells before the move, used to detect a choice that gains nothing.
        int virusOwned = 0;
        int[][] saved = new int[columns][rows];

        for (int column = 0; column < board.length; ++column)
        {
            for (int row = 0; row < board[0].length; ++row)
            {
                saved[column][row] = board[column][row];

                if (board[column][row] == virusMark)
                {
                    ++virusOwned;
                }
            }
        }

        int colorCount;
        int[] virusGains = new int[colorCount = cellImages.length];
        int[] playerGains = new int[colorCount];
        int previousVirusIndex = virusIndex;

        for (int color = 1; color < colorCount; ++color)
        {
            fillColor = color;

            if (fillColor != playerIndex && fillColor != previousVirusIndex)
            {
                if (mode == 2)
                {
                    board[board.length / 2][0] = fillColor;
                }

                floodFill(endX, endY);
                replacedColor = fillColor;
                fillColor = 9;
                floodFill(endX, endY);
                virusIndex = replacedColor;
                replacedColor = 9;

                // A trial only puts the goal mark back; only the colour played below ends the
                // round.
                if (mode == 2 && board[board.length / 2][0] != virusMark)
                {
                    markEndpoint(virusMark);
                }

                int owned = 0;

                for (int column = 0; column < board.length; ++column)
                {
                    for (int row = 0; row < board[0].length; ++row)
                    {
                        if (board[column][row] == virusMark)
                        {
                            ++owned;
                        }
                    }
                }

                virusGains[virusIndex] = owned;
            }

            for (int column = 0; column < board.length; ++column)
            {
                for (int row = 0; row < board[0].length; ++row)
                {
                    board[column][row] = saved[column][row];
                }
            }
        }

        // The second sweep measures the player's side: the same colours filled from (startX,
        // startY) into playerMark. The first sweep left replacedColor at virusMark, so the first
        // pass starts from playerMark.
        replacedColor = 0;

        for (int color = 1; color < colorCount; ++color)
        {
            fillColor = color;

            if (fillColor != playerIndex && fillColor != previousVirusIndex)
            {
                if (mode == 2)
                {
                    board[board.length / 2][0] = fillColor;
                }

                floodFill(startX, startY);
                replacedColor = fillColor;
                fillColor = 0;
                floodFill(startX, startY);
                virusIndex = replacedColor;
                replacedColor = 0;

                // The player fill can only leave the goal at the colour or at playerMark, so this
                // call just puts the 8 back.
                if (mode == 2)
                {
                    markEndpoint(virusMark);
                }

                int owned = 0;

                for (int column = 0; column < board.length; ++column)
                {
                    for (int row = 0; row < board[0].length; ++row)
                    {
                        if (board[column][row] == playerMark)
                        {
                            ++owned;
                        }
                    }
                }

                // Player cells after a player fill with this colour, indexed by colour.
                playerGains[virusIndex] = owned;
            }

            for (int column = 0; column < board.length; ++column)
            {
                for (int row = 0; row < board[0].length; ++row)
                {
                    board[column][row] = saved[column][row];
                }
            }
        }

        // Top two colours by virus plus player cells; a tie keeps the earlier colour.
        int[] topColors = {0, 0};
        int[] topScores = {0, 0};

        for (int color = 0; color < virusGains.length; ++color)
        {
            if (virusGains[color] + playerGains[color] > topScores[0])
            {
                topColors[1] = topColors[0];
                topScores[1] = topScores[0];
                topColors[0] = color;
                topScores[0] = virusGains[color] + playerGains[color];
            }
            else if (virusGains[color] + playerGains[color] > topScores[1])
            {
                topColors[1] = color;
                topScores[1] = virusGains[color] + playerGains[color];
            }
        }

        int bestColor;
        int bestScore;

        // A lead of more than 3 keeps the top colour. Otherwise the runner-up is played when the
        // top colour's player count is below the runner-up's virus count and the runner-up's
        // player count is not 0. Example: sums of 40 and 38, a player count of 10 for the top
        // colour, and a virus count of 25 with a player count of 13 for the runner-up pick the
        // runner-up.
        if (topScores[0] - topScores[1] > 3)
        {
            bestColor = topColors[0];
            bestScore = topScores[0];
        }
        else if (playerGains[topColors[0]] < virusGains[topColors[1]] && playerGains[topColors[1]] != 0)
        {
            bestColor = topColors[1];
            bestScore = topScores[1];
        }
        else
        {
            bestColor = topColors[0];
            bestScore = topScores[0];
        }

        if (bestScore < virusGains[bestColor])
        {
            bestScore = 0;

            for (int color = 0; color < virusGains.length; ++color)
            {
                if (virusGains[color] > bestScore)
                {
                    bestColor = color;
                    bestScore = virusGains[color];
                }
            }
        }

        // If the chosen colour leaves the virus at its current size, fall back to the colour with
        // the most virus cells.
        if (virusGains[bestColor] == virusOwned)
        {
            bestScore = 0;

            for (int color = 0; color < virusGains.length; ++color)
            {
                if (virusGains[color] > bestScore)
                {
                    bestColor = color;
                    bestScore = virusGains[color];
                }
            }
        }

        if (bestScore != 0)
        {
            if (mode == 2)
            {
                board[board.length / 2][0] = bestColor;
            }

            fillColor = bestColor;
            // The player sweep left replacedColor at playerMark, so it is set to virusMark for
            // pass one.
            replacedColor = 9;
            floodFill(endX, endY);
            replacedColor = bestColor;
            fillColor = 9;
            floodFill(endX, endY);
            fillColor = replacedColor;
            virusIndex = bestColor;
            replacedColor = 0;

            if (mode == 2)
            {
                markEndpoint(virusMark);
            }
        }

        // fillColor takes the leftover replacedColor, and replacedColor returns to playerMark for
        // the player's move.
        fillColor = replacedColor;
        replacedColor = 0;
        renderBoard();
        turn = playerMark;
        checkGameOver();
    }

    // Fills greedily from the start cell until the whole board is covered and returns the number of fills used
    private static int countRequiredMoves()
    {
        // The fills go into virusMark from the player's seed, so allVirus can tell when the board
        // is finished. Each step tries every colour except the one just played, restoring a copy
        // between trials, and plays the colour that gives the most cells. The original board is
        // put back at the end, but virusIndex, fillColor, replacedColor and virusCount are left
        // changed. A board finished after 19 greedy steps returns 19.
        int moves = 0;
        // Copy of the starting board, put back before returning.
        int[][] original = new int[columns][rows];

        for (int column = 0; column < board.length; ++column)
        {
            for (int row = 0; row < board[0].length; ++row)
            {
                original[column][row] = board[column][row];
            }
        }

        // Each pass of the loop is one counted move, until every cell holds virusMark.
        while (!allVirus())
        {
            ++moves;
            int[][] saved = new int[columns][rows];

            for (int column = 0; column < board.length; ++column)
            {
                for (int row = 0; row < board[0].length; ++row)
                {
                    saved[column][row] = board[column][row];
                }
            }

            int colorCount;
            int[] gains = new int[colorCount = cellImages.length];
            int previousVirusIndex = virusIndex;

            for (int color = 1; color < colorCount; ++color)
            {
                fillColor = color;

                if (mode == 2)
                {
                    pathIndex = color;
                }

                // Only the colour just played is skipped; the player's colour is not excluded
                // here.
                if (fillColor != previousVirusIndex)
                {
                    if (mode == 2)
                    {
                        board[board.length / 2][0] = fillColor;
                    }

                    floodFill(startX, startY);
                    replacedColor = fillColor;
                    fillColor = 9;
                    floodFill(startX, startY);
                    virusIndex = replacedColor;
                    replacedColor = 9;
                    int owned = 0;

                    for (int column = 0; column < board.length; ++column)
                    {
                        for (int row = 0; row < board[0].length; ++row)
                        {
                            if (board[column][row] == virusMark)
                            {
                                ++owned;
                            }
                        }
                    }

                    gains[virusIndex] = owned;
                }

                for (int column = 0; column < board.length; ++column)
                {
                    for (int row = 0; row < board[0].length; ++row)
                    {
                        board[column][row] = saved[column][row];
                    }
                }
            }

            int bestColor = 0;
            int bestGain = 0;

            if (mode == 2)
            {
                int bestY = 99;
                int bestX = 99;

                for (int color = 1; color < pathPoints.length; ++color)
                {
                    if (pathPoints[color][0] - board.length / 2 < bestX || pathPoints[color][1] < bestY)
                    {
                        if (bestY < 0)
                        {
                            bestY *= -1;
                        }

                        if (pathPoints[color][0] + pathPoints[color][1] < bestX + bestY)
                        {
                            bestX = pathPoints[color][0];
                            bestY = pathPoints[color][1];
                            bestColor = color;
                            bestGain = 1;
                        }
                    }
                }
            }
            else
            {
                for (int color = 0; color < gains.length; ++color)
                {
                    if (gains[color] > bestGain)
                    {
                        bestColor = color;
                        bestGain = gains[color];
                    }
                }
            }

            if (bestGain != 0)
            {
                if (mode == 2)
                {
                    board[board.length / 2][0] = bestColor;
                }

                fillColor = bestColor;
                floodFill(startX, startY);
                replacedColor = bestColor;
                fillColor = 9;
                floodFill(startX, startY);
                fillColor = replacedColor;
                virusIndex = bestColor;
                replacedColor = 9;
            }

            fillColor = replacedColor;
            replacedColor = 9;
        }

        for (int column = 0; column < board.length; ++column)
        {
            for (int row = 0; row < board[0].length; ++row)
            {
                board[column][row] = original[column][row];
            }
        }

        return moves;
    }

    /**
     * Checks the goal at the top of the middle column after a fill. If it now holds mark, the
     * round ends at once (stateTime 0) with playerWins true for playerMark and false for
     * virusMark. Otherwise the cell is set back to 8, undoing the colour painted into it before
     * the fill.
     */
    private static void markEndpoint(int mark)
    {
        if (board[board.length / 2][0] == mark)
        {
            GameMain.state = 3;
            GameMain.stateTime = 0L;

            if (mark == playerMark)
            {
                playerWins = true;
            }
            else
            {
                playerWins = false;
            }
        }
        else
        {
            board[board.length / 2][0] = 8;
        }
    }

    /**
     * Recounts both sides' cells into playerCount and virusCount. In mode 0, once the two together
     * cover the board the round ends with stateTime 1500, and playerWins is true only for a strict
     * majority: 91 to 91 on a 13x14 board is a loss.
     */
    private static void checkGameOver()
    {
        playerCount = 0;
        virusCount = 0;
        int column = 0;

        while (true)
        {
            if (column >= board.length)
            {
                if (playerCount + virusCount == rows * columns && mode == 0)
                {
                    boolean won;

                    if (playerCount > virusCount)
                    {
                        GameMain.state = 3;
                        GameMain.stateTime = 1500L;
                        won = true;
                    }
                    else
                    {
                        GameMain.state = 3;
                        GameMain.stateTime = 1500L;
                        won = false;
                    }

                    playerWins = won;
                }

                return;
            }

            for (int row = 0; row < board[0].length; ++row)
            {
                if (board[column][row] == playerMark)
                {
                    ++playerCount;
                }
                else if (board[column][row] == virusMark)
                {
                    ++virusCount;
                }
            }

            ++column;
        }
    }

    /**
     * Counts virusMark cells into virusCount and reports whether they fill the board.
     */
    private static boolean allVirus()
    {
        virusCount = 0;

        for (int column = 0; column < board.length; ++column)
        {
            for (int row = 0; row < board[0].length; ++row)
            {
                if (board[column][row] == virusMark)
                {
                    ++virusCount;
                }
            }
        }

        boolean full;

        if (virusCount != rows * columns)
        {
            full = false;
        }
        else
        {
            full = true;
        }

        return full;
    }

    // Recursively paints fillColor over the hexagonal region of replacedColor cells around (column, row)
    private static void floodFill(int column, int row)
    {
        // Each call writes fillColor before recursing, and recursion only enters cells equal to
        // replacedColor. With the two values different, each cell is entered at most once; with
        // equal values the recursion would never end. The depth can reach the region size, up to
        // 182 calls on 13x14. The neighbours are left and right in the same row, above and below,
        // and two diagonals whose direction depends on column parity, matching renderBoard's
        // half-cell shift of odd columns.
        board[column][row] = fillColor;

        // In mode 2 on the virus's turn, the tracked point moves to this cell when the cell is at
        // or left of, and at or above, the recorded one.
        if (mode == 2 && turn == virusMark && column <= pathPoints[pathIndex][0] && row <= pathPoints[pathIndex][1])
        {
            pathPoints[pathIndex][0] = column;
            pathPoints[pathIndex][1] = row;
        }

        if (column - 1 >= 0 && column - 1 < columns && row >= 0 && row < rows && board[column - 1][row] == replacedColor)
        {
            floodFill(column - 1, row);
        }

        if (column + 1 >= 0 && column + 1 < columns && row >= 0 && row < rows && board[column + 1][row] == replacedColor)
        {
            floodFill(column + 1, row);
        }

        if (column >= 0 && column < columns && row - 1 >= 0 && row - 1 < rows && board[column][row - 1] == replacedColor)
        {
            floodFill(column, row - 1);
        }

        if (column >= 0 && column < columns && row + 1 >= 0 && row + 1 < rows && board[column][row + 1] == replacedColor)
        {
            floodFill(column, row + 1);
        }

        // Odd columns are drawn half a cell lower, so their other neighbours in the adjacent
        // columns are one row down.
        if (column - 1 >= 0 && column - 1 < columns && row + 1 >= 0 && row + 1 < rows && board[column - 1][row + 1] == replacedColor && column % 2 != 0)
        {
            floodFill(column - 1, row + 1);
        }

        if (column + 1 >= 0 && column + 1 < columns && row + 1 >= 0 && row + 1 < rows && board[column + 1][row + 1] == replacedColor && column % 2 != 0)
        {
            floodFill(column + 1, row + 1);
        }

        // Even columns sit half a cell higher, so their other neighbours in the adjacent columns
        // are one row up.
        if (column - 1 >= 0 && column - 1 < columns && row - 1 >= 0 && row - 1 < rows && board[column - 1][row - 1] == replacedColor && column % 2 == 0)
        {
            floodFill(column - 1, row - 1);
        }

        if (column + 1 >= 0 && column + 1 < columns && row - 1 >= 0 && row - 1 < rows && board[column + 1][row - 1] == replacedColor && column % 2 == 0)
        {
            floodFill(column + 1, row - 1);
        }
    }

    /**
     * Number of colours: one less than the tile array length, so 6 for seven entries.
     */
    public static int getColorCount()
    {
        return cellImages.length - 1;
    }

    public static int getVirusIndex()
    {
        return virusIndex;
    }

    public static int getPlayerIndex()
    {
        return playerIndex;
    }

    /**
     * Repaints the back buffer: the background fill, the five interface frame pieces, then every
     * cell's tile, with owned cells in the owning side's current colour. Columns step by three
     * quarters of a tile width so the hexagons interlock, and odd columns drop by half a tile.
     * Anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    public static void renderBoard()
    {
        backGraphics.setColor(-16776961);
        backGraphics.fillRect(0, 0, 240, 320);
        // interfaceImages is set here. renderPixelBackground and the paint methods read it, so
        // renderBoard must have run before them.
        interfaceImages = interfaceAnim.frames;
        backGraphics.drawImage(interfaceImages[0], 0, 0, 20);
        backGraphics.drawImage(interfaceImages[1], 0, interfaceImages[0].getHeight(), 20);
        backGraphics.drawImage(interfaceImages[2], 240 - interfaceImages[2].getWidth(), interfaceImages[0].getHeight(), 20);
        backGraphics.drawImage(interfaceImages[3], interfaceImages[2].getWidth(), interfaceImages[0].getHeight(), 20);
        backGraphics.drawImage(interfaceImages[4], 0, 320 - interfaceImages[4].getHeight(), 20);
        // Example: a 20-pixel tile steps 20 - 5 = 15 pixels per column.
        int cellWidth = cellImages[0].getWidth() - cellImages[0].getWidth() / 4;
        int cellHeight = cellImages[0].getHeight();
        int halfHeight = cellHeight / 2;
        // Phase 1 boards are shifted right by a quarter of a column step.
        int offsetX = phase == 0 ? interfaceImages[1].getWidth() : interfaceImages[1].getWidth() + cellWidth / 4;
        int offsetY = interfaceImages[0].getHeight() + cellHeight / 3;

        for (int column = 0; column < board.length; ++column)
        {
            for (int row = 0; row < board[0].length; ++row)
            {
                int cell = board[column][row];
                Graphics target;
                Image image;
                int x;
                int y;

                // Even columns use row * cellHeight; odd columns add halfHeight.
                if (column % 2 == 0)
                {
                    if (column != 0)
                    {
                        if (cell == playerMark)
                        {
                            target = backGraphics;
                            image = playerImages[playerIndex];
                            x = column * cellWidth + offsetX;
                            y = row * cellHeight;
                        }
                        else if (cell == virusMark)
                        {
                            target = backGraphics;
                            image = virusImages[virusIndex];
                            x = column * cellWidth + offsetX;
                            y = row * cellHeight;
                        }
                        else if (cell == 8)
                        {
                            // The goal cell 8 is drawn with virus tile 2 in even columns past
                            // column 0, and with cell tile 1 everywhere else.
                            target = backGraphics;
                            image = virusImages[2];
                            x = column * cellWidth + offsetX;
                            y = row * cellHeight;
                        }
                        else
                        {
                            target = backGraphics;
                            image = cellImages[cell];
                            x = column * cellWidth + offsetX;
                            y = row * cellHeight;
                        }
                    }
                    else if (cell == playerMark)
                    {
                        target = backGraphics;
                        image = playerImages[playerIndex];
                        x = column * cellWidth + offsetX;
                        y = row * cellHeight;
                    }
                    else if (cell == virusMark)
                    {
                        target = backGraphics;
                        image = virusImages[virusIndex];
                        x = column * cellWidth + offsetX;
                        y = row * cellHeight;
                    }
                    else if (cell == 8)
                    {
                        target = backGraphics;
                        image = cellImages[1];
                        x = column * cellWidth + offsetX;
                        y = row * cellHeight;
                    }
                    else
                    {
                        target = backGraphics;
                        image = cellImages[cell];
                        x = column * cellWidth + offsetX;
                        y = row * cellHeight;
                    }
                }
                else if (column == 0)
                {
                    if (cell == playerMark)
                    {
                        backGraphics.drawImage(playerImages[playerIndex], column * cellWidth + offsetX, row * cellHeight + halfHeight + offsetY, 20);
                    }

                    if (cell == virusMark)
                    {
                        target = backGraphics;
                        image = virusImages[virusIndex];
                        x = column * cellWidth + offsetX;
                        y = row * cellHeight + halfHeight;
                    }
                    else
                    {
                        target = backGraphics;
                        image = cellImages[cell];
                        x = column * cellWidth + offsetX;
                        y = row * cellHeight + halfHeight;
                    }
                }
                else if (cell == playerMark)
                {
                    target = backGraphics;
                    image = playerImages[playerIndex];
                    x = column * cellWidth + offsetX;
                    y = row * cellHeight + halfHeight;
                }
                else if (cell == virusMark)
                {
                    target = backGraphics;
                    image = virusImages[virusIndex];
                    x = column * cellWidth + offsetX;
                    y = row * cellHeight + halfHeight;
                }
                else if (cell == 8)
                {
                    target = backGraphics;
                    image = cellImages[1];
                    x = column * cellWidth + offsetX;
                    y = row * cellHeight + halfHeight;
                }
                else
                {
                    target = backGraphics;
                    image = cellImages[cell];
                    x = column * cellWidth + offsetX;
                    y = row * cellHeight + halfHeight;
                }

                target.drawImage(image, x, y + offsetY, 20);
            }
        }
    }

    /**
     * Draws the interface frame without the board, then a 240x109 band from y 106 taken from
     * pixelBuffer with alpha processing, edged by black rules at 106 and 215. It reads
     * interfaceImages, so renderBoard must have run first.
     */
    public static void renderPixelBackground()
    {
        backGraphics.setColor(-16776961);
        backGraphics.fillRect(0, 0, 240, 320);
        backGraphics.drawImage(interfaceImages[0], 0, 0, 20);
        backGraphics.drawImage(interfaceImages[1], 0, interfaceImages[0].getHeight(), 20);
        backGraphics.drawImage(interfaceImages[2], 240 - interfaceImages[2].getWidth(), interfaceImages[0].getHeight(), 20);
        backGraphics.drawImage(interfaceImages[3], interfaceImages[2].getWidth(), interfaceImages[0].getHeight(), 20);
        backGraphics.drawImage(interfaceImages[4], 0, 320 - interfaceImages[4].getHeight(), 20);

        if (pixelBuffer == null)
        {
            // 9600 entries are allocated once and all set to the same ARGB value.
            pixelBuffer = new int[9600];

            for (int index = 0; index < pixelBuffer.length; ++index)
            {
                pixelBuffer[index] = Integer.MAX_VALUE;
                pixelBuffer[index] = 2143428164;
            }
        }

        backGraphics.drawRGB(pixelBuffer, 0, 40, 0, 106, 240, 109, true);
        backGraphics.setColor(0, 0, 0);
        backGraphics.fillRoundRect(0, 106, 240, 2, 5, 5);
        backGraphics.fillRoundRect(0, 215, 240, 2, 5, 5);
    }

    /**
     * Draws one frame: the back buffer and, unless GameMain.state is 7, the ambient and start
     * animations, the mode 2 heart, the colour selector with its arrows and hexagon, and a HUD
     * chosen by game type and time mode. End and level banners follow according to state, and the
     * turn panel while the state is 8.
     */
    public final void paintGame(Graphics graphics)
    {
        TextPainter scoreFont = GameMain.scoreFont;
        graphics.drawImage(backBuffer, 0, 0, 20);

        // State 7 shows only the back buffer and the banners.
        if (GameMain.state != 7)
        {
            drawCells(graphics);
            drawStartAnim(graphics);

            if (mode == 2)
            {
                drawHeartAnim(graphics);
            }

            // selectorOffset centres the wider selection frame over a tile.
            int selectorOffset = (selectorColorImage.getWidth() - selectorImages[0].getWidth()) / 2;
            int selectorWidth = selectorImages[0].getWidth();
            // Centres the strip of colours 1 and up on x = 120. Seven 20-pixel entries give 120 -
            // 8 * 20 / 2 = 40, which puts colour 1 at 60 and colour 6 at 160.
            int selectorX = 120 - (selectorImages.length + 1) * selectorWidth / 2;
            int selectorY = interfaceImages[0].getHeight() / 2;
            graphics.drawImage(pauseIcon, 240 - pauseIcon.getWidth(), 320 - pauseIcon.getHeight(), 20);

            for (int color = 1; color < selectorImages.length; ++color)
            {
                graphics.drawImage(selectorImages[color], color * selectorWidth + selectorX, selectorY, 20);
            }

            int selected = GameMain.selectedColor;
            // The selected colour's frame and tile are drawn last, so they sit above the strip.
            graphics.drawImage(selectorColorImage, selected * selectorWidth - selectorOffset + selectorX, selectorY + 1, 20);
            graphics.drawImage(selectorImages[selected], selected * selectorWidth + selectorX, selectorY, 20);

            // -1 means idle: draw the arrow at time 0 and keep its timer at 0.
            if (rightArrowFrame == -1)
            {
                interfaceAnim.draw(graphics, 1, 0L, 120 + interfaceImages[6].getWidth() * 2, interfaceImages[6].getHeight(), (byte)0, false);
                rightArrowTime = 0;
            }
            else
            {
                rightArrowFrame = interfaceAnim.draw(graphics, 1, rightArrowTime, 120 + interfaceImages[6].getWidth() * 2, interfaceImages[6].getHeight(), (byte)0, false);
            }

            if (leftArrowFrame == -1)
            {
                interfaceAnim.draw(graphics, 2, 0L, 120 - interfaceImages[6].getWidth() * 2, interfaceImages[6].getHeight(), (byte)0, false);
                leftArrowTime = 0;
            }
            else
            {
                leftArrowFrame = interfaceAnim.draw(graphics, 2, leftArrowTime, 120 - interfaceImages[6].getWidth() * 2, interfaceImages[6].getHeight(), (byte)0, false);
            }

            // Game type 5 shows moves left and the score. Otherwise, with GameMain.timeMode 1, it
            // shows moves, the heart and the remaining seconds; in any other case, both sides'
            // cell counts.
            if (GameMain.gameType == 5)
            {
                graphics.drawImage(playerProfile, playerProfile.getWidth() / 2, playerProfile.getHeight() / 4, 20);
                scoreFont.drawText(graphics, Integer.toString(movesLeft), (int)((double)playerProfile.getWidth() * 1.6D), playerProfile.getHeight() - playerProfile.getHeight() / 4, 6);
                graphics.drawImage(scoreIcon, 168, scoreIcon.getHeight() - scoreIcon.getHeight() / 3, 20);
                Integer.toString(score).length();
                GameMain.scoreFont.drawText(graphics, Integer.toString(score), 240 - (int)((double)scoreIcon.getWidth() * 2.8D), scoreIcon.getHeight(), 6);
            }
            else if (GameMain.timeMode == 1 && GameMain.state != 7)
            {
                graphics.drawImage(playerProfile, playerProfile.getWidth() / 2, playerProfile.getHeight() / 4, 20);
                GameMain.textFont.drawText(graphics, Integer.toString(movesLeft), (int)((double)playerProfile.getWidth() * 1.6D), (int)((double)playerProfile.getHeight() / 1.5D), 6);
                graphics.drawImage(heartImage, 120 + (int)((double)heartImage.getWidth() * 1.7D), (int)((double)heartImage.getHeight() / 1.5D), 3);

                // The timer only advances in state 2, and getTimerText may end the round.
                if (GameMain.state == 2)
                {
                    timerText = getTimerText();
                }

                timerText.length();
                GameMain.textFont.drawText(graphics, timerText, 120 + (int)((double)heartImage.getWidth() * 2.3D), (int)((double)playerProfile.getHeight() / 1.5D), 6);
            }
            else
            {
                graphics.drawImage(playerProfile, playerProfile.getWidth() / 2, playerProfile.getHeight() / 4, 20);
                GameMain.textFont.drawText(graphics, Integer.toString(playerCount), (int)((double)playerProfile.getWidth() * 1.6D), (int)((double)playerProfile.getHeight() / 1.5D), 6);
                graphics.drawImage(virusProfile, 240 - virusProfile.getWidth() / 2, virusProfile.getHeight() / 4, 24);
                Integer.toString(virusCount).length();
                GameMain.textFont.drawText(graphics, Integer.toString(virusCount), 240 - (int)((double)virusProfile.getWidth() * 1.6D), (int)((double)virusProfile.getHeight() / 1.5D), 10);

                // In game type 6 the start animation marks the side to move, next to the player's
                // or the virus's profile.
                if (GameMain.gameType == 6)
                {
                    if (currentMark == playerMark)
                    {
                        gameStartAnim.draw(graphics, 0, GameMain.stateTime, playerProfile.getWidth() - playerProfile.getWidth() / 13, playerProfile.getHeight() / 2 + playerProfile.getHeight() / 5, (byte)0, true);
                    }
                    else
                    {
                        gameStartAnim.draw(graphics, 0, GameMain.stateTime, 240 - playerProfile.getWidth(), playerProfile.getHeight() / 2 + playerProfile.getHeight() / 5, (byte)0, true);
                    }
                }
            }

            // Hexagon: idle shows the selected colour still. During the first three frames it
            // shows the colour being left, one step against the arrow's direction, and wraps
            // around the ends, so colour 1 after a right arrow shows getColorCount().
            if (hexagonFrame == -1)
            {
                hexagonAnim.draw(graphics, GameMain.selectedColor, 0L, 120, interfaceImages[0].getHeight() / 4 + 2, (byte)0, true);
                hexagonTime = 0;
            }
            else if (hexagonFrame < 3)
            {
                int current = GameMain.selectedColor;
                int shownColor = rightArrowFrame != -1 ? current - 1 : current + 1;

                if (shownColor < 1)
                {
                    shownColor = getColorCount();
                }
                else if (shownColor > getColorCount())
                {
                    shownColor = 1;
                }

                hexagonFrame = hexagonAnim.draw(graphics, shownColor, hexagonTime, 120, interfaceImages[0].getHeight() / 4 + 2, (byte)0, false);
            }
            else
            {
                hexagonFrame = hexagonAnim.draw(graphics, GameMain.selectedColor, hexagonTime, 120, interfaceImages[0].getHeight() / 4 + 2, (byte)0, false);
            }
        }

        // Unless game type 5 is in state 4 or 1, state 3 draws the win or lose text, with game
        // type 6 using its own pair, and state 5 draws the lose text. In those two game type 5
        // states the level banner with the level number is drawn instead.
        if ((GameMain.state != 4 && GameMain.state != 1) || GameMain.gameType != 5)
        {
            if (GameMain.state == 3)
            {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 120, 240, 80);
                graphics.setColor(149, 63, 80);
                graphics.fillRoundRect(0, 120, 240, 2, 5, 5);
                graphics.fillRoundRect(0, 200, 240, 2, 5, 5);

                if (GameMain.gameType == 6)
                {
                    if (playerWins)
                    {
                        GameMain.textFont.drawText(graphics, GameMain.texts[110], 120, 160, 3);
                    }
                    else
                    {
                        GameMain.textFont.drawText(graphics, GameMain.texts[111], 120, 160, 3);
                    }
                }
                else if (playerWins)
                {
                    GameMain.textFont.drawText(graphics, GameMain.texts[66], 120, 160, 3);
                }
                else
                {
                    GameMain.textFont.drawText(graphics, GameMain.texts[67], 120, 160, 3);
                }
            }
            else if (GameMain.state == 5)
            {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 120, 240, 80);
                GameMain.textFont.drawText(graphics, GameMain.texts[67], 120, 160, 3);
            }
        }
        else
        {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 120, 240, 80);
            graphics.setColor(149, 63, 80);
            graphics.fillRoundRect(0, 120, 240, 2, 5, 5);
            graphics.fillRoundRect(0, 200, 240, 2, 5, 5);
            GameMain.textFont.drawText(graphics, GameMain.texts[30] + " " + level, 120, 160, 3);
        }

        // The turn panel set up by takeTurn is drawn over everything else.
        if (GameMain.state == 8)
        {
            drawPanel(graphics);
        }
    }

    /**
     * Draws the ambient animations over owned cells. When animIndex is -1 it chooses six slots:
     * each one rolls a sprite, looks up to 10 times for a random owned cell, draws it at time 0
     * and stores roll, row, column and cell; the method then returns. Later frames replay the
     * stored slots. Player cells use goodAnim sprite playerIndex * 6 + roll - 1 and virus cells
     * badAnim sprite virusIndex * 5 + roll - 1, so player colour 3 with roll 2 gives sprite 19.
     */
    private void drawCells(Graphics graphics)
    {
        int cellWidth = cellImages[0].getWidth() - cellImages[0].getWidth() / 4;
        int cellHeight = cellImages[0].getHeight();
        int halfHeight = cellHeight / 2;
        interfaceImages[1].getWidth();
        int offsetY = interfaceImages[0].getHeight() + cellHeight - cellHeight / 4 + cellHeight;
        int offsetX;

        if (phase == 1)
        {
            offsetX = interfaceImages[1].getWidth() + cellWidth - cellWidth / 6;
        }
        else
        {
            offsetX = interfaceImages[1].getWidth() + cellWidth / 2 + cellWidth / cellWidth;
        }

        if (animIndex == -1)
        {
            int slot;

            for (slot = 0; slot < animSlots.length; ++slot)
            {
                // Reset slots draw nothing, since cell 1 is neither mark.
                animSlots[slot][0] = 0;
                animSlots[slot][1] = 0;
                animSlots[slot][2] = 0;
                animSlots[slot][3] = 1;
            }

            slot = 0;

            while (true)
            {
                if (slot >= animSlots.length)
                {
                    return;
                }

                randRoll = RandomUtil.nextInt(1, 6);
                int cell = 1;
                int tries = 0;

                // Up to 10 picks; a slot that finds no owned cell stays empty.
                while (cell != playerMark && cell != virusMark && tries < 10)
                {
                    cursorRow = RandomUtil.nextInt(0, board.length - 2);
                    cursorCol = RandomUtil.nextInt(0, board[0].length - 2);
                    cell = board[cursorCol][cursorRow + 1];
                    ++tries;
                }

                spriteIndex = playerIndex * 6 + randRoll - 1;
                animTime = 0;

                if (cell == playerMark)
                {
                    if (cursorCol % 2 == 0)
                    {
                        animIndex = goodAnim.draw(graphics, spriteIndex, animTime, cursorCol * cellWidth + offsetX, cursorRow * cellHeight + offsetY, (byte)0, false);
                    }
                    else
                    {
                        animIndex = goodAnim.draw(graphics, spriteIndex, animTime, cursorCol * cellWidth + offsetX, cursorRow * cellHeight + offsetY + halfHeight, (byte)0, false);
                    }

                    animSlots[slot][0] = randRoll;
                    animSlots[slot][1] = cursorRow;
                    animSlots[slot][2] = cursorCol;
                    animSlots[slot][3] = cell;
                }
                else if (cell == virusMark)
                {
                    // Virus cells roll again with RandomUtil.nextInt(1, 4), because their sprites
                    // come five per colour.
                    randRoll = RandomUtil.nextInt(1, 4);
                    spriteIndex = virusIndex * 5 + randRoll - 1;

                    if (cursorCol % 2 == 0)
                    {
                        animIndex = badAnim.draw(graphics, spriteIndex, animTime, cursorCol * cellWidth + offsetX, cursorRow * cellHeight + offsetY, (byte)0, false);
                    }
                    else
                    {
                        animIndex = badAnim.draw(graphics, spriteIndex, animTime, cursorCol * cellWidth + offsetX, cursorRow * cellHeight + offsetY + halfHeight, (byte)0, false);
                    }

                    animSlots[slot][0] = randRoll;
                    animSlots[slot][1] = cursorRow;
                    animSlots[slot][2] = cursorCol;
                    animSlots[slot][3] = cell;
                }

                ++slot;
            }
        }

        for (int slot = 0; slot < animSlots.length; ++slot)
        {
            randRoll = animSlots[slot][0];
            cursorRow = animSlots[slot][1];
            cursorCol = animSlots[slot][2];
            int cell = animSlots[slot][3];
            spriteIndex = playerIndex * 6 + randRoll - 1;

            if (cell == playerMark)
            {
                if (cursorCol % 2 == 0)
                {
                    animIndex = goodAnim.draw(graphics, spriteIndex, animTime, cursorCol * cellWidth + offsetX, cursorRow * cellHeight + offsetY, (byte)0, false);
                }
                else
                {
                    animIndex = goodAnim.draw(graphics, spriteIndex, animTime, cursorCol * cellWidth + offsetX, cursorRow * cellHeight + offsetY + halfHeight, (byte)0, false);
                }
            }
            else if (cell == virusMark)
            {
                spriteIndex = virusIndex * 5 + randRoll - 1;

                if (cursorCol % 2 == 0)
                {
                    animIndex = badAnim.draw(graphics, spriteIndex, animTime, cursorCol * cellWidth + offsetX, cursorRow * cellHeight + offsetY, (byte)0, false);
                }
                else
                {
                    animIndex = badAnim.draw(graphics, spriteIndex, animTime, cursorCol * cellWidth + offsetX, cursorRow * cellHeight + offsetY + halfHeight, (byte)0, false);
                }
            }
        }
    }

    /**
     * Shows the round start animation near the start corner in game types 4 and 5 until the first
     * move sets moved.
     */
    private static void drawStartAnim(Graphics graphics)
    {
        int cellWidth = cellImages[0].getWidth() - cellImages[0].getWidth() / 4;
        int cellHeight = cellImages[0].getHeight();
        interfaceImages[1].getWidth();
        int offsetY = interfaceImages[0].getHeight() + cellHeight - cellHeight / 4 + cellHeight;
        int offsetX;

        if (phase == 1)
        {
            offsetX = interfaceImages[1].getWidth() + cellWidth - cellWidth / 6;
        }
        else
        {
            offsetX = interfaceImages[1].getWidth() + cellWidth / 2 + cellWidth / cellWidth;
        }

        cursorCol = 0;
        cursorRow = board.length - 1;

        if ((GameMain.gameType == 4 || GameMain.gameType == 5) && !moved)
        {
            roundStartAnim.draw(graphics, 0, GameMain.stateTime, cursorCol * cellWidth + offsetX, cursorRow * cellHeight + offsetY, (byte)0, true);
        }
    }

    /**
     * Draws the heart above the goal at row -1 of the middle column, dropped by half a cell when
     * that column is odd.
     */
    private static void drawHeartAnim(Graphics graphics)
    {
        int cellWidth = cellImages[0].getWidth() - cellImages[0].getWidth() / 4;
        int cellHeight = cellImages[0].getHeight();
        int halfHeight = cellHeight / 2;
        interfaceImages[1].getWidth();
        int offsetY = interfaceImages[0].getHeight() + cellHeight - cellHeight / 4 + cellHeight;
        int offsetX = interfaceImages[1].getWidth() + cellWidth / 2 + cellWidth / cellWidth;
        cursorRow = -1;
        cursorCol = board.length / 2;

        if (cursorCol % 2 == 0)
        {
            heartAnim.draw(graphics, 1, animTime, cursorCol * cellWidth + offsetX, cursorRow * cellHeight + offsetY, (byte)0, true);
        }
        else
        {
            heartAnim.draw(graphics, 1, animTime, cursorCol * cellWidth + offsetX, cursorRow * cellHeight + offsetY + halfHeight, (byte)0, true);
        }
    }

    /**
     * Turn panel shown in state 8. Step 0 grows a black panel from the bottom by 10 pixels a frame
     * and slides the avatar in from its side. After 500 ms of state time it fixes the height at 80
     * and moves to step 1, which holds the panel still. Step 3 ends the panel, returning to state
     * 2 and clearing the step and height. The avatar frames are taken from avatarAnim once and
     * kept.
     */
    private static void drawPanel(Graphics graphics)
    {
        if (avatarFrames == null)
        {
            avatarFrames = avatarAnim.frames;
        }

        switch (animPhase)
        {
            case 0:
                // On the first frame, set the starting slide: off the left edge for the player,
                // from the right edge for the virus.
                if (GameMain.stateTime == 0L)
                {
                    if (currentMark == playerMark)
                    {
                        playerSlide = avatarFrames[avatarFrame].getWidth() * 2 + 10;
                    }
                    else
                    {
                        virusSlide = (avatarFrames[6].getWidth() - avatarFrames[avatarFrame].getWidth()) * 2;
                    }
                }

                panelHeight += 10;
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 320 - panelHeight, 240, panelHeight);
                graphics.setColor(149, 63, 80);
                graphics.fillRoundRect(0, 320 - panelHeight, 240, 2, 5, 5);
                graphics.fillRoundRect(0, 318, 240, 2, 5, 5);
                int playerX = avatarFrames[avatarFrame].getWidth() - playerSlide;

                // The player avatar never passes x = -10 while sliding in.
                if (playerX > -10)
                {
                    playerX = -10;
                }

                // The virus avatar shows at most its full width.
                if (virusSlide > avatarFrames[avatarFrame].getWidth())
                {
                    virusSlide = avatarFrames[avatarFrame].getWidth();
                }

                Graphics target;
                Image image;
                int x;

                if (currentMark == playerMark)
                {
                    target = graphics;
                    image = avatarFrames[avatarFrame];
                    x = playerX;
                }
                else
                {
                    target = graphics;
                    image = avatarFrames[avatarFrame];
                    x = 240 - virusSlide;
                }

                target.drawImage(image, x, 320 - avatarFrames[avatarFrame].getHeight() - 15, 20);
                playerSlide -= avatarFrames[6].getWidth() / 6;
                virusSlide += avatarFrames[avatarFrame].getWidth() / 6;

                if (GameMain.stateTime > 500L)
                {
                    panelHeight = 80;
                    animPhase = 1;
                    GameMain.stateTime = 0L;
                    virusSlide = 0;
                }
                break;

            case 1:
                if (currentMark == playerMark)
                {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 320 - panelHeight, 240, panelHeight);
                    graphics.setColor(149, 63, 80);
                    graphics.fillRoundRect(0, 320 - panelHeight, 240, 2, 5, 5);
                    graphics.fillRoundRect(0, 318, 240, 2, 5, 5);
                    graphics.drawImage(avatarFrames[avatarFrame], -avatarFrames[avatarFrame].getWidth() / 4, 320 - avatarFrames[avatarFrame].getHeight() - 15, 20);
                }
                else
                {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 320 - panelHeight, 240, panelHeight);
                    graphics.setColor(149, 63, 80);
                    graphics.fillRoundRect(0, 320 - panelHeight, 240, 2, 5, 5);
                    graphics.fillRoundRect(0, 318, 240, 2, 5, 5);
                    graphics.drawImage(avatarFrames[avatarFrame], 240 - avatarFrames[avatarFrame].getWidth() + 10, 320 - avatarFrames[avatarFrame].getHeight() - 15, 20);
                }
                break;

            case 3:
                GameMain.state = 2;
                animPhase = 0;
                panelHeight = 0;
                break;

            default:
                break;
        }
    }

    public static void drawTitle(Graphics graphics)
    {
        graphics.drawImage(GameMain.titleBackground, 0, 0, 20);
        GameMain.drawSoftKeys(graphics, 1);
    }

    /**
     * Draws the result screen. For game types other than 5, only a win draws anything. In modes 0
     * and 2 the points are owned cells * 10 + (level + 1) * 10, so 60 cells at level 2 give 630.
     * In mode 1 they are seconds left * 10 + moves left * 10, so 25 seconds and 3 moves give 280.
     * The value is kept in pointsThisRound for addRoundScore. Game type 5 shows the moves left on
     * a win and the total score on a loss.
     */
    public static void drawResult(Graphics graphics)
    {
        TextPainter scoreFont = GameMain.scoreFont;

        if (GameMain.gameType != 5)
        {
            if (playerWins)
            {
                GameMain.textFont.drawTextBox(graphics, GameMain.texts[73], 0, 20, 240, 20, 3);

                if (mode == 0)
                {
                    pointsThisRound = playerCount * 10 + (level + 1) * 10;
                    scoreFont.drawText(graphics, GameMain.texts[74], 24, 106, 6);
                    scoreFont.drawText(graphics, Integer.toString(playerCount) + " X " + Integer.toString(10), 216, 106, 10);
                    scoreFont.drawText(graphics, GameMain.texts[77], 24, 160, 6);
                    scoreFont.drawText(graphics, Integer.toString(level + 1) + " X " + Integer.toString(10), 216, 160, 10);
                    GameMain.textFont.drawChars(graphics, "-----------------".toCharArray(), 24, 192, 6);
                    scoreFont.drawText(graphics, GameMain.texts[78], 24, 240, 6);
                    scoreFont.drawText(graphics, Integer.toString(pointsThisRound) + " " + GameMain.texts[71], 216, 240, 10);
                }
                else if (mode == 1)
                {
                    // timerText holds the seconds left when the round ended, and timeLimit is
                    // reused to hold them.
                    timeLimit = Integer.parseInt(timerText);
                    pointsThisRound = timeLimit * 10 + movesLeft * 10;
                    scoreFont.drawText(graphics, GameMain.texts[75], 24, 106, 6);
                    scoreFont.drawText(graphics, Integer.toString(movesLeft) + " X " + Integer.toString(10), 216, 106, 10);
                    scoreFont.drawText(graphics, GameMain.texts[76], 24, 160, 6);
                    scoreFont.drawText(graphics, Integer.toString(timeLimit) + " X " + Integer.toString(10), 216, 160, 10);
                    GameMain.textFont.drawChars(graphics, "-----------------".toCharArray(), 24, 192, 6);
                    scoreFont.drawText(graphics, GameMain.texts[78], 24, 240, 6);
                    scoreFont.drawText(graphics, Integer.toString(pointsThisRound) + " " + GameMain.texts[71], 216, 240, 10);
                }
                else if (mode == 2)
                {
                    pointsThisRound = playerCount * 10 + (level + 1) * 10;
                    scoreFont.drawText(graphics, GameMain.texts[74], 24, 106, 6);
                    scoreFont.drawText(graphics, Integer.toString(playerCount) + " X " + Integer.toString(10), 216, 106, 10);
                    scoreFont.drawText(graphics, GameMain.texts[77], 24, 160, 6);
                    scoreFont.drawText(graphics, Integer.toString(level + 1) + " X " + Integer.toString(10), 216, 160, 10);
                    GameMain.textFont.drawChars(graphics, "-----------------".toCharArray(), 24, 192, 6);
                    scoreFont.drawText(graphics, GameMain.texts[78], 24, 240, 6);
                    scoreFont.drawText(graphics, Integer.toString(pointsThisRound) + " " + GameMain.texts[71], 216, 240, 10);
                }

                GameMain.textFont.drawText(graphics, GameMain.texts[79], 120, 299, 3);
            }
        }
        else if (playerWins)
        {
            GameMain.textFont.drawTextBox(graphics, GameMain.texts[72], 0, 64, 240, 70, 3);
            GameMain.textFont.drawText(graphics, Integer.toString(movesLeft), 120, 180, 3);
        }
        else
        {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 275, 240, 21);
            GameMain.textFont.drawText(graphics, GameMain.texts[78] + " " + Integer.toString(score) + " " + GameMain.texts[71], 120, 285, 3);
        }
    }

    /**
     * Adds the points drawResult last computed, so it must run after the result has been drawn.
     */
    public static void addRoundScore()
    {
        roundScore += pointsThisRound;
    }

    /**
     * Stores roundScore as its stage's best when it is strictly higher, and reports whether it
     * did; level 9 writes slot 2.
     */
    public static boolean updateBestScore()
    {
        if (bestScores[level / 4] < roundScore)
        {
            bestScores[level / 4] = roundScore;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Shows the accumulated stage total over the result background.
     */
    public static void drawFinalScore(Graphics graphics)
    {
        graphics.drawImage(GameMain.resultBackground, 0, 0, 20);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 275, 240, 21);
        GameMain.textFont.drawText(graphics, GameMain.texts[78] + " " + Integer.toString(roundScore) + " " + GameMain.texts[71], 120, 285, 3);
        GameMain.drawSoftKeys(graphics, 1);
    }

    /**
     * Seconds left in mode 1, from GameMain.stateTime in milliseconds: a 60-second limit at 42500
     * ms gives 60 - 42 = 18. At zero or below, the round ends as a loss with stateTime 2000 and 0
     * is shown.
     */
    private String getTimerText()
    {
        elapsedSeconds = (int) (GameMain.stateTime / 1000L);
        int remaining = timeLimit - elapsedSeconds;

        if (remaining <= 0)
        {
            GameMain.state = 3;
            GameMain.stateTime = 2000L;
            playerWins = false;
            remaining = 0;
        }

        return Integer.toString(remaining);
    }

    /**
     * Whole seconds from the last getTimerText call, in milliseconds: 42 seconds gives 42000.
     */
    public final int getElapsedMillis()
    {
        return elapsedSeconds * 1000;
    }

    /**
     * Curtain grid for the dissolve transition; true marks a tile that is drawn.
     */
    public static boolean[][] tileFlags;
    public static boolean dissolveDone = false;
    /**
     * Step counter, reset when filling starts.
     */
    public static int dissolveCount = 0;
    /**
     * Number of tiles currently set.
     */
    public static int tilesFilled = 0;
    /**
     * Toggled on every step; a tile is placed or cleared only on steps where it is true.
     */
    public static boolean flipPhase = true;

    /**
     * Sizes the grid from the curtain tile, with spare columns and rows so the tiles reach past
     * the screen edges. The grid starts empty for fillIn and full otherwise. A 40x40 tile gives
     * 240 / 40 + 3 = 9 columns and 320 / 40 + 2 = 10 rows.
     */
    public static void initDissolve(boolean fillIn)
    {
        tileFlags = new boolean[240 / curtainImage.getWidth() + 3][320 / curtainImage.getHeight() + 2];

        for (int column = 0; column < tileFlags.length; ++column)
        {
            for (int row = 0; row < tileFlags[0].length; ++row)
            {
                tileFlags[column][row] = !fillIn;
            }
        }

        int filled;

        if (fillIn)
        {
            dissolveCount = 0;
            filled = 0;
        }
        else
        {
            filled = tileFlags[0].length * tileFlags.length;
        }

        tilesFilled = filled;
        dissolveDone = false;
    }

    public static boolean isDissolveDone()
    {
        return dissolveDone;
    }

    /**
     * Runs four steps per call. Filling sets one random empty tile on each step where flipPhase is
     * true, and draws only that tile. Clearing redraws every set tile on each step and clears one
     * random set tile on those steps. flipPhase flips four times per call and so ends where it
     * began, which gives two tiles per call. dissolveDone is set once every tile is set or
     * cleared.
     */
    public static void drawDissolve(Graphics graphics, boolean fillIn)
    {
        graphics.setClip(0, 0, 240, 320);

        for (int step = 0; step < 4; ++step)
        {
            // Tiles step by three quarters of their width and odd columns drop by half a tile,
            // like the board's hexagons; each tile is drawn centred on its grid point.
            int tileWidth = curtainImage.getWidth() - curtainImage.getWidth() / 4;
            int tileHeight = curtainImage.getHeight();

            if (fillIn)
            {
                boolean placed = false;

                if (flipPhase)
                {
                    while (!placed)
                    {
                        int row = RandomUtil.nextInt(0, tileFlags[0].length - 1);
                        int column = RandomUtil.nextInt(0, tileFlags.length - 1);

                        if (!tileFlags[column][row])
                        {
                            ++tilesFilled;
                            tileFlags[column][row] = true;
                            placed = true;

                            if (column % 2 == 0)
                            {
                                graphics.drawImage(curtainImage, column * tileWidth - curtainImage.getWidth() / 2, row * tileHeight - curtainImage.getHeight() / 2, 20);
                            }
                            else
                            {
                                graphics.drawImage(curtainImage, column * tileWidth - curtainImage.getWidth() / 2, row * tileHeight + tileHeight / 2 - curtainImage.getHeight() / 2, 20);
                            }
                        }

                        // This check also ends the search once the grid is full, so a call after
                        // completion does not keep looking for an empty tile.
                        if (tilesFilled >= tileFlags[0].length * tileFlags.length)
                        {
                            dissolveDone = true;
                            placed = true;
                        }
                    }
                }

                ++dissolveCount;
                flipPhase = !flipPhase;
            }
            else
            {
                for (int column = 0; column < tileFlags.length; ++column)
                {
                    for (int row = 0; row < tileFlags[0].length; ++row)
                    {
                        if (column % 2 == 0)
                        {
                            if (tileFlags[column][row])
                            {
                                graphics.drawImage(curtainImage, column * tileWidth - curtainImage.getWidth() / 2, row * tileHeight - curtainImage.getHeight() / 2, 20);
                            }
                        }
                        else if (tileFlags[column][row])
                        {
                            graphics.drawImage(curtainImage, column * tileWidth - curtainImage.getWidth() / 2, row * tileHeight + tileHeight / 2 - curtainImage.getHeight() / 2, 20);
                        }
                    }
                }

                if (flipPhase)
                {
                    boolean cleared = false;

                    while (!cleared)
                    {
                        int row = RandomUtil.nextInt(0, tileFlags[0].length - 1);
                        int column = RandomUtil.nextInt(0, tileFlags.length - 1);

                        if (tileFlags[column][row])
                        {
                            --tilesFilled;
                            tileFlags[column][row] = false;
                            cleared = true;
                        }

                        // Likewise ends the search once no tile is left set.
                        if (tilesFilled <= 0)
                        {
                            dissolveDone = true;
                            cleared = true;
                        }
                    }
                }

                ++dissolveCount;
                flipPhase = !flipPhase;
            }
        }
    }
}
