/*
 * Runs one level of a tile-based platform game on its own thread. run() waits until no other level
 * thread holds the static loading flag, then reads the level stream into the static map, player,
 * sprites, pieces, spawn points and targets. It shows an intro menu and polls until
 * waitingForInput is cleared, then loops about every 70 ms: it applies held keys, moves the player
 * on ladders, advances pieces, the bonus pick-up, the player, the camera and the sprites, and
 * requests a repaint. paint() draws the frame from the camera position, and the key handlers fold
 * keys into pendingInput for the loop to consume. Much of the state is static, and the loop runs
 * only while the static thread field still refers to it; showScore and stop end it by clearing
 * that field.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Runs one level on its own thread. It loads resource "/" + level, shows the intro menu, then
 * updates and paints every 70 ms until thread no longer refers to it.
 */
public final class TileDrawer implements Runnable
{
    /** power-up types that may appear at a spawn point */
    public static final byte[] spawnTypes = {0, 1, 9, 1, 11, 10, 1, 13, 10, 1};
    /**
     * Width of one HUD digit cell, set in startLevel as a twelfth-free fraction of font 4:
     * getCharWidth(4) / 11. The HUD clears its fields in multiples of it, for example six cells
     * for the score.
     */
    public static int cellSize;
    /**
     * Height of font 4, used to centre HUD text vertically in the status bar.
     */
    public static int fontHeight;
    /**
     * Owning canvas; it receives repaint requests, menus, the score screen and screen changes.
     */
    private GameCanvas canvas;
    /**
     * While set, paint draws nothing and the loop skips every update but still keeps its 70 ms
     * pacing. reset() and pause() set it, and resume() clears it.
     */
    private boolean paused;
    /**
     * Set from the start of the frame loop until its third pass; while set, key events are ignored
     * unless replayData is present.
     */
    private boolean inactive;
    /**
     * Low 31 bits of the wall clock taken at the start of each frame, so it stays non-negative.
     * pause() and resume() measure paused time with it.
     */
    public static int frameTime;
    /**
     * Frames since the loop began; reset to 0 after the intro menu closes and compared against
     * deadline.
     */
    public static int frameCount;
    /**
     * Frame number after which the win animation hands over to the score screen; set to frameCount
     * + 60 when every piece has settled.
     */
    public static int deadline;
    /**
     * Screen position of the play area; paint moves the graphics origin there before drawing the
     * map.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Size of the play area in pixels; startLevel subtracts the HUD height from the height it is
     * given.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Bitmask of held actions from keyToAction: 1 right, 2 left, 4 up, 8 down, 16 action.
     * keyPressed sets bits, keyReleased clears them, and the loop passes the mask to handleInput
     * on every frame while it is non-zero.
     */
    private int pendingInput;
    /** last player moving direction */
    private int direction = 1;
    /**
     * The frame loop keeps running only while this still refers to its own thread; setting it to
     * null or to a new thread ends the loop at its next check.
     */
    public static Thread thread;
    /**
     * Set to the wall clock when play starts, and moved forward by each paused interval in
     * resume().
     */
    public long elapsedTime;
    /**
     * frameTime at which the current pause began, or 0 when no pause is pending.
     */
    public long pauseStart;
    /**
     * Serialises level threads: run() sleeps in 200 ms steps while it is set, sets it itself once
     * loading begins, and clears it only after its own cleanup.
     */
    private static boolean loading;
    /** camera lead offsets, added to the player's coordinates */
    private int leadX = viewWidth / 4;
    /**
     * Both lead values are taken from the static view size when the object is created, so
     * startLevel must run first. A 176 by 200 view gives leadX 44 and leadY -50. Only leadX is
     * used for the moving camera target; reset() uses both for the starting camera.
     */
    private int leadY = -viewHeight / 4;
    /**
     * Largest distance in pixels the camera moves toward its target in one frame.
     */
    private static int cameraSpeed = 3;
    /**
     * While true, each frame sets the camera target from the player's position.
     */
    private boolean followPlayer = true;

    /**
     * World point the camera eases toward.
     */
    private int targetX;
    private int targetY;
    /**
     * World coordinate of the centre of the view; paint and scrollTo subtract half the view size
     * to get the top-left corner.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Limits for the camera centre, set at the end of loadLevel so the view never shows outside
     * the map. A map 480 px wide with a 176 px view allows cameraX from 88 to 392.
     */
    private int minCameraX;
    private int minCameraY;
    private int maxCameraX;
    private int maxCameraY;
    /**
     * Player position before player.update(); restored when the map reports a blocking collision.
     */
    private int savedX;
    private int savedY;
    /**
     * Frames of invulnerability left after a reset or a respawn. While it counts down, the player
     * is drawn in one frame out of three and sprite contact cannot kill.
     */
    private int blinkTimer;
    /**
     * Height of the status bar: two rows of font 4.
     */
    private static int hudHeight;
    /**
     * Bits requesting HUD parts to be redrawn on the next paint: 1 clears the whole bar and then
     * redraws everything, 2 score, 4 lives, 8 shots, 16 power icon, 32 corner icon. paint sets it
     * back to 0 after drawing.
     */
    public static int hudFlags;
    /**
     * Tile map of the level, created by loadLevel and shared statically with paint and the
     * collision probes.
     */
    public static TileMap map;
    /**
     * The player, read from the level stream after the pieces; set to null again when run()
     * finishes.
     */
    public static Enemy player;
    public Enemy[] sprites; /* sprites is a generic term for any enemies. */
    /**
     * Created outside this class; it is updated and drawn every frame, and sprites that overlap it
     * while it is active are frozen.
     */
    public static Region cloud;
    /**
     * Regions read from the level that are only animated and drawn; they take no part in
     * collisions here.
     */
    private Region[] blocks;
    public static Region coin; /* power-up and bonus icon, only one exists in the world at a time. */
    /**
     * Targets read from the level; the same array is published as Target.targets and passed to
     * Enemy.reset.
     */
    private Target[] items;
    /**
     * Falling pieces in stream order; pieces of one column are expected to be adjacent, since both
     * reset() and the column pass group them by runs of equal posX.
     */
    private Region[] pieces;
    /** each piece: 0 waiting, 1 falling, 2 on its plate */
    private byte[] pieceStates; 
    /**
     * Number of pieces, equal to pieces.length after loadLevel.
     */
    private int pieceCount;
    /**
     * Per-frame step budget: a falling piece moves up to 5 px, a climbing or dropping sprite up to
     * 4 px.
     */
    private int jumpSteps = 5;
    /**
     * Flat list of x, y pairs; the bonus pick-up appears at one randomly chosen pair.
     */
    private int[] spawnPoints;
    /**
     * Overridden by level property 6, given in whole seconds.
     */
    private int spawnInterval = 90000; // 90 sec
    /**
     * Overridden by level property 7, given in whole seconds.
     */
    private int spawnDuration = 15000; //15sec
    /**
     * Wall-clock time after which the pick-up appears; spawnEndTime is -1 while none is showing,
     * otherwise the time it disappears.
     */
    private long nextSpawnTime;
    private long spawnEndTime;
    /** current enemy count */
    public int spriteCount;
    /**
     * Number of 10,000-point blocks already rewarded with an extra life.
     */
    private int scoreMilestone;
    /**
     * Running score of this level, started from GameCanvas.score and handed back in showScore.
     */
    private long score;
    /**
     * Sum of the raw points field of each sprite killed, as opposed to getPoints(), which goes
     * into score.
     */
    private long bonus;
    /**
     * Milliseconds, set from level property 0 in whole seconds.
     */
    private int timeLimit = 2000;
    /**
     * loadLevel copies saveData.length bytes from GameCanvas.tmpBytes into it when saved lives are
     * present.
     */
    public byte[] saveData = new byte[0];
    /**
     * Per column: how many pieces were set falling during the current fall; two or more pay
     * awardCombo when the column settles.
     */
    public byte[] comboCounts;
    /**
     * Per column: how many sprites were crushed during the current fall.
     */
    public byte[] comboLevels;
    /**
     * Per column: points gathered from crushed sprites during the current fall, multiplied by
     * comboLevels for the chain bonus.
     */
    public int[] comboScores;
    /** the cloud's flight (0 right, 1 up, 2 left, 3 down) to start once the player's throw ends, -1 if none */
    public static byte cloudFlight = -1;
    /** true while the level intro menu waits to be closed */
    public static boolean waitingForInput;
    /**
     * The running level, set when its thread starts loading and cleared when it finishes.
     */
    public static TileDrawer instance;
    /**
     * When non-null, keys map through the replay table, paused time is not added back, and keys
     * are accepted before play starts.
     */
    public String[] replayData;
    /**
     * Height of font 5, kept for callers elsewhere.
     */
    public static int rowHeight;

    /**
     * Prepares the static state shared by every level and must run before a TileDrawer is created,
     * because the lead offsets read viewWidth and viewHeight at construction. It builds the
     * pick-up sprite from Region.sprites[coinSprite], measures the fonts, takes the HUD rows from
     * the bottom of the given height and sizes the map buffer to what remains. With h 208 and a
     * font 4 height of 12, hudHeight is 24 and viewHeight 184.
     */
    public final static void startLevel(int w, int h, int coinSprite) throws IOException
    {
        coin = new Region(Region.sprites[coinSprite]);
        coin.start();
        coin.reset();
        coin.loadResources();
        viewWidth = w;
        viewHeight = h;
        cellSize = GMIDlet.getCharWidth(4) / 11; 
        fontHeight = GMIDlet.fontHeight(4);
        rowHeight = GMIDlet.fontHeight(5);
        hudHeight = GMIDlet.fontHeight(4) << 1;
        viewHeight -= hudHeight;
        // The off-screen map buffer covers only the play area, not the HUD.
        TileMap.createBuffer(viewWidth, viewHeight);
    }

    /**
     * Keeps the canvas; everything else is built later by run() through loadLevel and reset().
     */
    public TileDrawer(GameCanvas v)
    {
        canvas = v;
    }

    /**
     * Puts a freshly loaded level into its starting state: it restarts the player, blocks and
     * pieces, sizes the combo arrays to the number of piece columns, schedules the first pick-up,
     * places the camera and resets every sprite. It leaves paused set, and run() calls resume()
     * right after.
     */
    public final void reset()
    {
        // During the intro the drawing clip includes the HUD rows; run() shrinks Region.clipH to
        // viewHeight once play starts.
        Region.clipW = viewWidth;
        Region.clipH = viewHeight + hudHeight;
        player.start();
        blinkTimer = 30;
        for (int i = blocks.length - 1; i >= 0; i--)
        {
            blocks[i].start();
            blocks[i].reset();
            // Clears entry 3 of each block's first frame row before choosing its animation.
            blocks[i].frames[0][3] = 0;
            // Blocks alternate by index: even indices play animation 2, odd indices play animation
            // 1.
            blocks[i].setAnimAt(0, false, ((i % 2 == 0) ? 2 : 1));
        }

        int columns = 1;

        for (int i = pieceCount - 1; i >= 0; i--)
        {
            Region piece = pieces[i];
            // Only active pieces are restarted, but every piece, active or not, gets animation 0.
            if (piece.active)
            {
                piece.start();
                piece.reset();
            }

            piece.setAnimAt(0, false, 0);
            // Counts runs of adjacent pieces that share posX, one combo slot per run. posX 10,
            // 10, 30, 30, 30, 50 gives 3. Equal posX values that are not adjacent count as
            // separate runs, and with no pieces one slot still exists.
            if ((i < pieceCount - 1) && (piece.posX != pieces[i + 1].posX))
            {
                columns++;
            }
        }

        // The three combo arrays always have the same length, one slot per column, and the column
        // pass advances its slot index at the same boundaries.
        this.comboCounts = new byte[columns];
        this.comboLevels = new byte[columns];
        this.comboScores = new int[columns];

        for (int i = 0; i < columns; i++)
        {
            this.comboCounts[i] = 0;
            this.comboLevels[i] = 0;
            this.comboScores[i] = 0;
        }

        coin.active = false;
        // The first pick-up appears spawnInterval ms after reset, 90 s unless the level sets
        // property 6.
        nextSpawnTime = System.currentTimeMillis() + spawnInterval;
        spawnEndTime = -1;
        player.reset();
        player.velX = 0;
        player.velY = 0;
        player.forcedFacing = 1;
        // The camera starts 20 px short of its target on each axis and eases in. With forcedFacing
        // 1 the horizontal target is posX + leadX, so the 20 px gap closes in seven frames: six
        // steps of 3 px, then a 2 px snap.
        cameraX = player.posX + leadX - 20;
        cameraY = player.posY + leadY - 20;
        // Keeps the loop from moving anything until resume() runs.
        paused = true;
        resetSprites();
    }

    /**
     * Returns every sprite to its start and hides it with respawnTime 0, so on the next frame the
     * loop's respawn check brings each one back with spawnDelay 20, blinking and harmless until
     * that delay runs out. handleEvent also calls this after the player's death animation.
     */
    private final void resetSprites()
    {
        for (int i = 0; i < spriteCount; i++)
        {
            Enemy s = sprites[i];
            s.start();
            s.reset(items, true);
            s.respawnTime = 0;
            s.active = false;
            s.spawnDelay = 20;
            if (s.script != null)
            {
                // Each scripted sprite reloads its cooldown from entry 2 of its script.
                s.cooldown = s.script[2];
            }
        }
    }

    /**
     * Ends the level: it publishes score and lives, stops the frame loop, and hands a result menu
     * to the canvas. The loop calls it with true once the win animation is over and with
     * player.isAlive() when the player is no longer active and alive, so a death passes false.
     */
    public final void showScore(boolean newRecord)
    {
        GameCanvas.score = this.score;
        // Hands score and lives to the next level, where loadLevel restores them.
        GameCanvas.savedLives = this.player.lives;
        // The loop sees the cleared field at its next check and exits; its cleanup then releases
        // the loading flag.
        TileDrawer.thread = null;
        Menu m = null;
        // newRecord false, or the last level of the round, gets the full result with help text.
        // Otherwise the short score menu is shown.
        if (!newRecord || GameCanvas.level == GameCanvas.levelsPerRound - 1)
        {
            m = new Menu(canvas.getWidth() - 8, canvas.getHeight(), -1, newRecord ? 36 : 10);
            m.baseY += 5;
            m.maxHeight -= 8;
            m.flags = 9;
            m.addEntry(2, GameCanvas.texts[37]);
            m.addEntry(2, Long.toString(score));
            m.addEntry(2, " ");
            m.addEntry(2, GameCanvas.helpTexts[newRecord ? 0 : 1]);
        } else
        {
            m = new Menu(canvas.getWidth() - 8, canvas.getHeight(), -1, 32);
            m.addEntry(2, GameCanvas.texts[32]);
            m.addEntry(2, Long.toString(score));
        }

        // The menu animates, starts on its first entry and goes to the canvas together with the
        // newRecord flag.
        m.animated = true;
        m.selectFirst();
        canvas.enterMenu(m, newRecord);
    }

    /**
     * Ends a pause: it drops held keys, clears paused and sets hudFlags to 1, so the next paint
     * clears the status bar and redraws all its parts.
     */
    public final void resume()
    {
        pendingInput = 0;
        paused = false;
        hudFlags = 1;
        // The check on pauseStart is also what stops a second resume from adding the same interval
        // twice, since the field is zeroed here.
        if (pauseStart > 0 && this.replayData == null)
        {
            // Adds the time since pause() recorded pauseStart, for example 4000 - 1000 = 3000 ms.
            // Skipped while replaying, and a pauseStart of 0 means nothing is pending.
            elapsedTime += frameTime - pauseStart;
            pauseStart = 0;
        }
    }

    /**
     * Starts a pause: held keys are dropped and the player stops. pauseStart keeps the time of the
     * earliest pause until resume() consumes it, so repeated calls do not shorten the measured
     * interval.
     */
    public final void pause()
    {
        pendingInput = 0;
        paused = true;
        if (pauseStart == 0)
        {
            pauseStart = frameTime;
        }

        // player is null before a level is loaded and after run() finishes.
        if (player != null)
        {
            player.velX = 0;
            player.velY = 0;
        }
    }

    /**
     * Adds the key's action bits to pendingInput. Keys are ignored while paused, and also before
     * play starts unless a replay is running.
     */
    public final void keyPressed(int k)
    {
        if (paused || (inactive && this.replayData == null))
        {
            return;
        }

        pendingInput |= keyToAction(k);
    }

    /**
     * Removes the key's action bits and, unless the player is in animation 6 or 8, stops the move
     * the key drove. A left or right release ends the walk only when the player is not on a
     * ladder; an up or down release always clears the animation back to -1, the state handleInput
     * treats as idle.
     */
    public final void keyReleased(int k)
    {
        if (paused || (inactive && this.replayData == null))
        {
            return;
        }

        int actionId = keyToAction(k);
        pendingInput &= ~actionId;

        if (player.animIndex == 6 || player.animIndex == 8)
        {
            return;
        }

        if ((actionId & 2) != 0 || (actionId & 1) != 0)
        {
            if (player.climbState != 0)
            {
                return;
            }

            player.trySetAnimation(-1);
        } else if ((actionId & 4) != 0 || (actionId & 8) != 0)
        {
            player.trySetAnimation(-1);
        }

    }

    /**
     * Applies the held action mask once per frame. Only one branch runs per call, in the order
     * left or right, action, up, down, and left wins over right when both are held. Walking needs
     * the player idle (animIndex -1), and up or down first looks for a ladder when the player is
     * on the ground.
     */
    private void handleInput(int keyMask)
    {
        // Lets a held key cut the win animation short: the loop sets deadline to frameCount + 60,
        // so this fires from 20 frames after the win. A win at frame 100 sets deadline 160, and a
        // key held at frame 121 gives 161 > 160.
        if (player.animIndex == 8 && frameCount + 40 > deadline)
        {
            showScore(true);
        }

        // Any mask from 1 to 8 is kept whole as the facing for tryAction, so right plus up is
        // stored as 5.
        if (keyMask >= 1 && keyMask <= 8)
        {
            this.direction = keyMask;
        }

        int ladderX;

        if ((keyMask & 2) != 0 || (keyMask & 1) != 0)
        {
            if (player.animIndex != -1)
            {
                return;
            }

            // On the ground: walk at maxSpeed, with facing 3 for left and 1 for right.
            if (player.climbState == 0)
            {
                if ((keyMask & 2) != 0)
                {
                    player.forcedFacing = 3;
                    player.velX = -player.maxSpeed;
                } else
                {
                    player.forcedFacing = 1;
                    player.velX = player.maxSpeed;
                }
                player.velY = 0;
                player.trySetAnimation(0);
                return;
            }

            // On a ladder: step off sideways by probing 6 px to the side just below the feet for a
            // flag-16 floor edge, first downward and then upward. A match moves posY onto that
            // edge and starts walking; without one the player stays on the ladder.
            if (player.climbState == 1)
            {
                int testX = player.posX;
                int testY = player.posY + player.getBottomBound() + 1;
                if ((keyMask & 2) != 0)
                {
                    testX -= 6;
                } else
                {
                    testX += 6;
                }

                int deltaY = -1;

                // look downwards for the top edge of a floor beside the ladder
                int curY = testY;
                // On a match, posY becomes the y of the first flag-16 pixel found below a clear
                // one; the later curY++ makes deltaY equal to that y minus posY.
                for (int i = 9; i >= 0; i--)
                {
                    if ((map.getCollisionFlags(testX, curY - 1) & 16) == 0 && (map.getCollisionFlags(testX, curY++) & 16) != 0)
                    {
                        deltaY = curY - player.posY - 1;
                        player.posY += deltaY;
                        break;
                    }
                }

                if (deltaY < 0)
                {
                    // look upwards for the top edge of a floor beside the ladder
                    curY = testY;
                    // Same result from above: the upward probe stops at a flag-16 pixel under a
                    // clear one, and posY is set to that pixel's y.
                    for (int i = 9; i >= 0; i--)
                    {
                        if ((map.getCollisionFlags(testX, curY) & 16) != 0 && (map.getCollisionFlags(testX, --curY) & 16) == 0)
                        {
                            deltaY = player.posY - curY - 1;
                            player.posY -= deltaY;
                            break;
                        }
                    }
                }

                // deltaY is still -1 when neither probe matched, so the key press has no effect
                // this frame.
                if (deltaY < 0)
                {
                    return;
                }

                player.climbState = 0;
                player.trySetAnimation(0);
                if ((keyMask & 2) != 0)
                {
                    player.forcedFacing = 3;
                    player.velX = -player.maxSpeed;
                } else
                {
                    player.forcedFacing = 1;
                    player.velX = player.maxSpeed;
                }
                player.velY = 0;
                return;
            }
        } else if ((keyMask & 16) != 0)
        {
            // The action key calls tryAction with the stored facing unless the player is in
            // animation 6. On success the shots counter is redrawn and a sound plays.
            if (player.animIndex != 6 && player.tryAction(this.direction))
            {
                hudFlags |= 8;
                GMIDlet.playSound(12);
                return;
            }
        } else if ((keyMask & 4) != 0)
        {
            // Climbing up needs an idle player. On the ground, findLadderX looks one pixel above
            // posY and returns Integer.MAX_VALUE when there is no ladder; otherwise the player
            // snaps to the ladder's x. The climb starts only if the pixel just inside the feet has
            // flag 32.
            if (player.animIndex == -1)
            {
                if (player.climbState == 0)
                {
                    ladderX = this.map.findLadderX(player.posX, player.posY - 1);
                    if (ladderX != Integer.MAX_VALUE)
                    {
                        player.posX = ladderX;
                        player.climbState = 1;
                    }
                }

                if (player.climbState == 1 && (map.getCollisionFlags(player.posX, player.posY + player.getBottomBound() - 1) & 32) != 0)
                {
                    player.velX = 0;
                    player.velY = -player.maxSpeed;
                    player.trySetAnimation(1);
                    return;
                }
            }
        } else if ((keyMask & 8) != 0 && player.animIndex == -1)
        {
            // Climbing down works the same way but looks just below the feet, both for the ladder
            // and for the flag-32 check.
            if (player.climbState == 0)
            {
                ladderX = this.map.findLadderX(player.posX, player.posY + player.getBottomBound() + 1);
                if (ladderX != Integer.MAX_VALUE)
                {
                    player.posX = ladderX;
                    player.climbState = 1;
                }
            }

            if (player.climbState == 1 && (map.getCollisionFlags(player.posX, player.posY + player.getBottomBound() + 1) & 32) != 0)
            {
                player.velX = 0;
                player.velY = player.maxSpeed;
                player.trySetAnimation(2);
                return;
            }
        }

    }

    /**
     * Maps a key code to action bits. Normal play uses configured codes 9, 10, 7, 8 and 3 for
     * left, right, up, down and action, plus the keypad codes 54, 52, 50, 56 and 53, the
     * characters '6', '4', '2', '8' and '5'. During a replay a separate table is used that yields
     * only 2, 1, 4 or 0. An unknown key gives 0, which changes nothing when ORed in or masked out.
     */
    final public int keyToAction(int k)
    {
        if (this.replayData != null)
        {
            if (k != GMIDlet.keyCodes[7] && k != 50)
            {
                if (k != GMIDlet.keyCodes[8] && k != 56)
                {
                    if (k == GMIDlet.keyCodes[12] || k == GMIDlet.keyCodes[3] || k == GMIDlet.keyCodes[4] || k == 53)
                    {
                        return 4;
                    }

                    return 0;
                }

                return 1;
            }

            return 2;
        }

        return k == GMIDlet.keyCodes[9] ? 2
                : (k == GMIDlet.keyCodes[10] ? 1
                : (k == GMIDlet.keyCodes[7] ? 4
                : (k == GMIDlet.keyCodes[8] ? 8
                : (k == GMIDlet.keyCodes[3] ? 16
                : (k == 54 ? 1
                : (k == 52 ? 2
                : (k == 50 ? 4
                : (k == 56 ? 8
                : (k == 53 ? 16 : 0)))))))));
    }

    /**
     * Draws one frame while not paused. The map buffer, blocks, pieces, pick-up, cloud, sprites
     * and player are drawn relative to the view's top-left corner, which is the camera centre
     * minus half the view. Afterwards only the HUD parts requested in hudFlags are redrawn.
     */
    public final void paint()
    {
        if (paused)
        {
            return;
        }

        int posX = cameraX - (viewWidth >> 1);
        int posY = cameraY - (viewHeight >> 1);
        try
        {
            // Subtracting the current translation makes the origin land exactly on offsetX,
            // offsetY, whatever translation was left from earlier drawing.
            GMIDlet.graphics.translate(TileDrawer.offsetX - GMIDlet.graphics.getTranslateX(), TileDrawer.offsetY - GMIDlet.graphics.getTranslateY());
            map.drawBuffer(posX, posY);
            //sprites are drawn inside the view rectangle only
            GMIDlet.graphics.setClip(0, 0, viewWidth, viewHeight);
            //begin drawing sprites
            Region.drawAll(blocks, -posX, -posY);
            Region.drawAll(pieces, -posX, -posY);
            coin.draw(-posX, -posY);
            cloud.draw(-posX, -posY);

            for (int i = spriteCount - 1; i >= 0; i--)
            {
                Enemy s = sprites[i];
                if (s != null && s.active && ((s.spawnDelay % 3) < 1)) //an appearing enemy blinks, drawn in one of three frames
                {
                    s.draw(-posX, -posY);
                }
            }

            // blinkTimer 0 passes this test on every frame, so a player that is not blinking is
            // always drawn.
            if ((blinkTimer % 3) < 1)// the blinking player is drawn in one of three frames
            {
                player.draw(-posX, -posY);
            }
            //end drawing sprites

            //time to draw status bar
            if (hudFlags > 0)
            {
                // Moves the origin to the left edge just below the play area, where the status bar
                // lives.
                GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), viewHeight - GMIDlet.graphics.getTranslateY());
                GMIDlet.graphics.setClip(0, 0, viewWidth, hudHeight);
                GMIDlet.graphics.setColor(0x000000);
                // Subtraction binds tighter than the shift, so this is (hudHeight - fontHeight) /
                // 2: 24 and 12 give 6.
                int tY = hudHeight - TileDrawer.fontHeight >> 1;
                if ((hudFlags & 1) != 0)
                {
                    GMIDlet.graphics.fillRect((int) 0, (int) 0, (int) viewWidth, (int) hudHeight);
                    // 62 sets bits 2 through 32, so every part is redrawn in this same pass after
                    // the clear.
                    hudFlags = 62;
                }

                if ((hudFlags & 2) != 0)
                {
                    // Capped at six digits, the width of the score field; the cap also changes the
                    // stored score.
                    if (score > 999999)
                    {
                        score = 999999;
                    }
                    // The score field is six cells wide and ends at x 102.
                    GMIDlet.graphics.fillRect(102 - 6 * TileDrawer.cellSize, 0, 6 * TileDrawer.cellSize, hudHeight);
                    GMIDlet.drawNumber(4, (int) score, 6, 102, tY, 0, true);
                    // One life per 10,000 points, capped at 9. Only a change of milestone
                    // counts, not its size: going from 9,000 to 31,000 at once raises lives by
                    // one, not three.
                    if (score / 10000L > scoreMilestone)
                    {
                        scoreMilestone = (int) (score / 10000L);
                        player.lives++;
                        if (player.lives > 9)
                        {
                            player.lives = 9;
                        }
                        hudFlags |= 4;
                    }
                }
                if ((hudFlags & 4) != 0)
                {
                    GMIDlet.graphics.fillRect(15, 0, 5 * TileDrawer.cellSize, hudHeight);
                    drawIcon(15, tY, 0);
                    GMIDlet.drawNumber(4, player.lives, 2, 15 + 4 * TileDrawer.cellSize, tY, 0, false);
                }
                if ((hudFlags & 8) != 0)
                {
                    GMIDlet.graphics.fillRect(45, 0, 4 * TileDrawer.cellSize, hudHeight);
                    drawIcon(45, tY, 1);
                    GMIDlet.drawNumber(4, player.shotsLeft, 2, 45 + 3 * TileDrawer.cellSize, tY, 0, false);
                }
                if ((hudFlags & 16) != 0)
                {
                    GMIDlet.graphics.fillRect(110, 0, 3 * TileDrawer.cellSize, hudHeight);
                    // The field is always cleared, but the icon returns only while
                    // Enemy.powerTimer is above 0.
                    if (Enemy.powerTimer > 0)
                    {
                        drawIcon(110, tY, 10);
                    }
                }
                if ((hudFlags & 32) != 0)
                {
                    int hX = 0;
                    // The icon sits at the right edge when configured key codes 1 and 11 are
                    // equal, and at the left edge otherwise.
                    if (GMIDlet.keyCodes[1] == GMIDlet.keyCodes[11])
                    {
                        hX = viewWidth - 6;
                    }
                    GMIDlet.graphics.fillRect(hX, 0, TileDrawer.cellSize, hudHeight);
                    drawIcon(hX, hudHeight - 4, 15);
                }
                // Parts are drawn only on the frame that requested them; nothing is redrawn again
                // until some code sets a flag.
                hudFlags = 0;
            }
        } catch (Exception ex)
        {
            // Drawing errors are printed and the frame is dropped; the loop keeps running.
            System.out.println("ERROR: Game.paint " + ex);
            ex.printStackTrace();
        }
    }

    /** Draws the icon of the given type at the given position, borrowing the coin sprite. */
    public static final void drawIcon(int x, int y, int type)
    {
        // The pick-up is lent out for drawing: it is moved to x, y and given the variant for the
        // icon type, then put back only if it was active and had an animation. Otherwise it is
        // left inactive, so icons never show a pick-up that was not in play.
        boolean wasActive = false;
        if (coin.active)
        {
            wasActive = true;
        } else
        {
            coin.active = true;
        }
        int curX = coin.posX;
        int curY = coin.posY;

        int index = coin.animIndex;
        coin.posX = x;
        coin.posY = y;
        coin.forcedFacing = 1;
        coin.setVariant(type, 0);
        coin.draw(coin.getLeftBound(), coin.getTopBound());
        if (!wasActive || index == -1)
        {
            coin.active = false;
        } else
        {
            coin.posX = curX;
            coin.posY = curY;
            coin.setAnim(index, false);
        }
    }

    /** Reads the level data from the stream. */
    private final void loadLevel(DataInputStream dis) throws IOException
    {
        // The stream is read in a fixed order: map, tile image byte, spawn points, properties,
        // blocks, pieces, player, sprites, targets. After each stage the logo variant is advanced
        // and the canvas repainted at once to show loading progress.
        map = new TileMap(viewWidth, viewHeight);
        map.load(dis);
        map.setBounds(0, 0, 1, 1);
        GameCanvas.logoSprite.setVariant(0, 1);
        canvas.repaint();
        canvas.serviceRepaints();
        byte b = dis.readByte();
        // The tile image is only replaced when 6 + b is a valid index; otherwise the previous
        // image stays.
        if (6 + b < GMIDlet.images.length)
        {
            TileMap.tileImage = GMIDlet.images[6 + b];
        }
        // A short count followed by that many ints, read as x, y pairs by the spawn code.
        spawnPoints = new int[dis.readShort()];
        for (int i = 0; i < spawnPoints.length; i++)
        {
            spawnPoints[i] = dis.readInt();
        }
        GameCanvas.logoSprite.setVariant(0, 2);
        canvas.repaint();
        canvas.serviceRepaints();
        // Each property is an id byte followed by one value byte for ids 0, 1, 3, 6 and 7. Ids 1
        // and 3 are read and dropped, and any other id consumes only its id byte.
        for (short properties = dis.readShort(); --properties >= 0;)
        {
            switch (dis.readByte())
            {
                case 0:
                    // readByte is signed, so the longest value any property can give is 127 s.
                    timeLimit = dis.readByte() * 1000;
                    break;
                case 1:
                    dis.readByte();
                    break;
                case 3:
                    dis.readByte();
                    break;
                case 6:
                    spawnInterval = dis.readByte() * 1000;
                    break;
                case 7:
                    spawnDuration = dis.readByte() * 1000;
                    break;
            }
        }

        GameCanvas.logoSprite.setVariant(0, 3);
        canvas.repaint();
        canvas.serviceRepaints();
        short objectsCount = dis.readShort();
        blocks = new Region[objectsCount];
        for (int i = 0; i < objectsCount; i++)
        {
            Region rgn = new Region();
            rgn.readAttributes(dis);
            rgn.active = true;
            blocks[i] = rgn;
        }
        GameCanvas.logoSprite.setVariant(0, 5);
        canvas.repaint();
        canvas.serviceRepaints();
        pieceCount = dis.readShort();
        pieces = new Region[pieceCount];
        pieceStates = new byte[pieceCount];
        for (int i = 0; i < pieceCount; i++)
        {
            // Piece states all start at 0, waiting for the player to touch the piece.
            Region piece = new Region(true);
            piece.readAttributes(dis);
            pieces[i] = piece;
            pieceStates[i] = 0;
        }
        GameCanvas.logoSprite.setVariant(0, 10);
        canvas.repaint();
        canvas.serviceRepaints();

        player = new Enemy();
        player.readAttributes(dis);
        player.active = true;
        // Entry 5 of player frame rows 6 and 4 is set to 8, while rows 3, 5, 7 and 9 gain bit 8
        // and keep their other bits.
        player.frames[6][5] = 8;
        player.frames[4][5] = 8;
        player.frames[3][5] |= 8;
        player.frames[5][5] |= 8;
        player.frames[7][5] |= 8;
        player.frames[9][5] |= 8;
        player.applyFrame(0);
        player.applyFrame(3);
        // The score carries over from the previous level through GameCanvas.score.
        score = GameCanvas.score;
        GameCanvas.logoSprite.setVariant(0, 12);
        canvas.repaint();
        canvas.serviceRepaints();
        spriteCount = dis.readShort();
        sprites = new Enemy[spriteCount];
        for (short i = 0; i < spriteCount; i++)
        {
            Enemy e = new Enemy();
            e.readAttributes(dis);
            e.active = true;
            // Every sprite gets the same entry-5 values in rows 2 to 4; sprites whose script
            // starts with 4 also get row 5.
            e.frames[2][5] = 8;
            e.frames[3][5] = 10;
            e.frames[4][5] = 8;
            if (e.script != null && e.script[0] == 4)
            {
                e.frames[5][5] = 8;
            }
            sprites[i] = e;
        }

        GameCanvas.logoSprite.setVariant(0, 16);
        canvas.repaint();
        canvas.serviceRepaints();
        // A lives count saved by showScore or loadProgress replaces the one just read.
        if (GameCanvas.savedLives != -1)
        {
            /* restore the player's lives and the saved state bytes */
            player.lives = GameCanvas.savedLives;
            System.arraycopy(GameCanvas.tmpBytes, 0, saveData, 0, saveData.length);
        }
        short targetCount = dis.readShort();
        items = new Target[targetCount];
        // Published statically so other code can reach the same targets.
        Target.targets = items;
        for (int i = 0; i < targetCount; i++)
        {
            Target k = new Target();
            k.readConfig(dis);
            k.player = player;
            items[i] = k;
        }
        GameCanvas.logoSprite.setVariant(0, 18);
        canvas.repaint();
        canvas.serviceRepaints();
        // Camera limits keep the view inside the map's pixel size.
        minCameraX = viewWidth >> 1;
        minCameraY = viewHeight >> 1;
        maxCameraX = map.pixelWidth - (viewWidth >> 1);
        maxCameraY = map.pixelHeight - (viewHeight >> 1);
    }

    /**
     * Thread body for one level: it waits for the previous level to finish, loads the level, shows
     * the intro menu, then runs the frame loop until thread no longer refers to this thread. At
     * the end it releases sprite images and level arrays and clears the loading flag.
     * InterruptedException ends it silently; other exceptions are printed.
     */
    public final void run()
    {
        try
        {
            // A previous level's thread clears loading only after its own cleanup, so the two
            // never share the static state.
            while (loading)
            {
                Thread.sleep(200);
            }
            TileDrawer.instance = this;
            loading = true;
            canvas.serviceRepaints();

            // An exception while opening or reading the level is ignored, and the intro menu is
            // shown with whatever was loaded.
            try
            {
            	final String resPath = "/" + GameCanvas.level;
            	
                DataInputStream dis = new DataInputStream(getClass().
                        getResourceAsStream(resPath));
                loadLevel(dis);
                dis.close();
                GameCanvas.logoSprite.setVariant(0, 20);
                canvas.repaint();
                canvas.serviceRepaints();
            } catch (Exception e)
            {
            }
            Menu menu;
            // During the intro, the boss sprite moves to x 0 and the canvas shows this level's
            // sprites in a row. Each one starts 7 to 21 px after the previous, so random
            // remainders 3 and 10 place the first two at 10 and 27. Both changes are undone when
            // the intro closes.
            int savedBossX = GameCanvas.bossSprite.posX;
            GameCanvas.bossSprite.posX = 0;
            int lastX = 0;
            for (int i = 0; i < spriteCount; i++)
            {
                Enemy e = sprites[i];
                e.start();
                e.active = true;
                e.posX = 7 + lastX + Math.abs(Region.random.nextInt() % 15); /* compute new X coordinate */
                lastX = e.posX;
                e.velX = e.maxSpeed;
            }
            Region[] savedEnemies = GameCanvas.enemySprites;
            GameCanvas.enemySprites = sprites;
            menu = new Menu(canvas.getWidth() - 8, canvas.getHeight(), -1, -1);
            // The title shows level and round counted from 1, so level 0 of round 1 reads "…:
            // 1-2".
            menu.addEntry(1, GameCanvas.texts[38] + ": " + (GameCanvas.level + 1) + "-" + (GameCanvas.round + 1));
            menu.addEntry(1, "");
            // Help text 2 + level is added only when the array has that entry.
            final int helpIndex = 2 + GameCanvas.level;
            if (helpIndex < GameCanvas.helpTexts.length)
            {
                menu.addEntry(2, GameCanvas.helpTexts[helpIndex]);
            }
            menu.animated = true;
            menu.okItem = canvas.unpauseCommand;
            menu.selectFirst();
            menu.listener = canvas;
            canvas.setScreen(menu);
            GMIDlet.playSound(18);
            // Cleared from outside this thread; the loop polls it every 200 ms and ignores
            // interruptions while waiting.
            waitingForInput = true;
            while (waitingForInput)
            {
                try
                {
                    Thread.sleep(200);
                } catch (Exception ex)
                {
                }
            }
            GameCanvas.enemySprites = savedEnemies;
            GameCanvas.bossSprite.posX = savedBossX;
            // reset() leaves paused set, so resume() must follow to clear it and request a full
            // status bar redraw.
            reset();
            resume();
            canvas.repaint();
            // Play time restarts after the intro, so time spent in the menu is not counted.
            elapsedTime = System.currentTimeMillis();
            frameCount = 0;
            boolean started = false;
            Thread th = Thread.currentThread();
            // frameCount is tested before it is incremented, so play starts on the third pass.
            // From then on keys count, the menu is removed, the clip shrinks to the play area, and
            // even levels play sound 1 while odd levels play sound 2.
            inactive = true;
            while (TileDrawer.thread == th)
            {
                if (!started && frameCount > 1)
                {
                    started = true;
                    inactive = false;
                    Region.clipH = viewHeight;

                    canvas.setScreen(null);
                    canvas.serviceRepaints();

                    GMIDlet.playSound((GameCanvas.level % 2 == 0) ? 1 : 2);
                }
                long startTime = System.currentTimeMillis();
                frameTime = (int) (startTime & 0x7FFFFFFFL);
                frameCount++;

                if (!paused)
                {
                    // handleInput runs on every frame while any key is held, so walking and
                    // climbing are re-applied each frame.
                    if (pendingInput != 0)
                    {
                        handleInput(pendingInput);
                    }

                    // Climbing up stops at the top of the flag-32 cells: the probe above the feet
                    // looks up to |velY| pixels ahead and trims velY to the distance of the edge.
                    // At distance 0 the climb ends with animation 3. With velY -3 and the edge 2
                    // px ahead, velY becomes -2.
                    if (player.climbState == 1)
                    {
                        if (player.velY < 0)
                        {
                            attempLoop:
                            {
                                int y1 = player.posY + player.getBottomBound() + 1;
                                for (int i = 0, max = Math.abs(player.velY); i < max; i++)
                                {
                                    if ((map.getCollisionFlags(player.posX,
                                            y1) & 32) != 0
                                            && (map.getCollisionFlags(player.posX,
                                            --y1) & 32) == 0)
                                    {
                                        player.velY = -1 * i;
                                        if (i == 0)
                                        {
                                            player.trySetAnimation(-1);
                                            player.trySetAnimation(3);
                                            player.climbState = 0;
                                        }
                                        break attempLoop;
                                    }
                                }
                            }
                        } else if (player.velY > 0)
                        {
                            // Climbing down stops one pixel above a flag-16 or flag-1 pixel by
                            // trimming velY to the distance found; at distance 0 the climb ends
                            // with animation 4.
                            for (int y2 = player.posY + player.getBottomBound(), i = 0; i < player.velY; i++)
                            {
                                if ((map.getCollisionFlags(player.posX,
                                        y2) & 32) != 0 && ((map.getCollisionFlags(player.posX,
                                        ++y2) & 16) != 0 || (map.getCollisionFlags(player.posX,
                                        y2) & 1) != 0))
                                {
                                    player.velY = i;
                                    if (i == 0)
                                    {
                                        player.trySetAnimation(-1);
                                        player.trySetAnimation(4);
                                        player.climbState = 0;
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    for (int i = blocks.length - 1; i >= 0; i--)
                    {
                        blocks[i].update();
                    }

                    for (int i = pieces.length - 1; i >= 0; i--)
                    {
                        pieces[i].update();
                    }

                    // Pick-up cycle: after nextSpawnTime, the first pass places it and shows it
                    // until spawnEndTime; once that passes, it is hidden and the next one is
                    // scheduled spawnInterval later. A pickup by the player also reschedules it.
                    long time = System.currentTimeMillis();
                    if (time > nextSpawnTime)
                    {
                        if (spawnEndTime < 0)
                        {
                            // Types are drawn from spawnTypes with their repeats as weights: type
                            // 1 fills 4 of the 10 entries and type 10 fills 2.
                            byte t = spawnTypes[Math.abs(Region.random.nextInt() % spawnTypes.length)];
                            // Picks an even index, the x of a random pair: 6 ints give 0, 2 or 4.
                            // With fewer than 2 ints the remainder is by zero and the resulting
                            // exception ends the loop through the outer catch.
                            int index = Math.abs(Region.random.nextInt() % ((spawnPoints.length) >> 1)) * 2;

                            coin.posX = spawnPoints[index];
                            coin.posY = spawnPoints[index + 1];
                            coin.setAnim(t, false);
                            coin.update();
                            spawnEndTime = time + spawnDuration;
                            coin.active = true;
                        } else
                        {
                            if (time > spawnEndTime)
                            {
                                coin.active = false;
                                nextSpawnTime = time + spawnInterval;
                                spawnEndTime = -1;
                            } else
                            {
                                coin.update();
                            }
                        }
                    }

                    // The player moves only while active and alive, and the invulnerability count
                    // drops by one per frame.
                    if (player.active && player.isAlive())
                    {
                        if (blinkTimer > 0)
                        {
                            blinkTimer--;
                        }
                        savedX = player.posX;
                        savedY = player.posY;
                        player.update();
                        if (player.climbState != 1)
                        {
                            int flg;
                            // Map collision is ignored while on a ladder. Flag 2 puts the player
                            // back and stops all motion, while flag 1 only puts the player back.
                            if (((flg = map.checkCollision(player, false)) & 2) > 0)
                            {
                                System.out.println("COLLISION_DESTROY " + flg);
                                if (blinkTimer == 0)
                                {
                                    player.posX = savedX;
                                    player.posY = savedY;
                                    player.velX = 0;
                                    player.velY = 0;
                                } else
                                {
                                    player.posX = savedX;
                                    player.posY = savedY;
                                    player.velX = 0;
                                    player.velY = 0;
                                }
                            }
                            if ((flg & 1) > 0)
                            {
                                if (player.climbState != 1)
                                {
                                    player.posX = savedX;
                                    player.posY = savedY;
                                }
                            }
                        }
                        // Keeps the player inside the map, pixelWidth by pixelHeight, and stops all
                        // motion on contact. minX and maxX are reused for the vertical limits.
                        int minX = player.getLeftBound();
                        if (player.posX < minX)
                        {
                            player.posX = minX;
                            player.velX = 0;
                            player.velY = 0;
                        }
                        int maxX = map.pixelWidth - player.getRightBound();
                        if (player.posX > maxX)
                        {
                            player.posX = maxX;
                            player.velX = 0;
                            player.velY = 0;
                        }
                        minX = -player.getTopBound();
                        if (player.posY < minX)
                        {
                            player.posY = minX;
                            player.velX = 0;
                            player.velY = 0;
                        }
                        maxX = map.pixelHeight - player.getBottomBound();
                        if (player.posY > maxX)
                        {
                            player.posY = maxX;
                            player.velX = 0;
                            player.velY = 0;
                        }

                        int d;

                        // The horizontal target leads by leadX in the facing direction, with
                        // forcedFacing taking precedence unless it is -1. Facing 1 adds leadX and
                        // any other facing subtracts it. There is no lead when entry 0 of the
                        // player's current variant row is 1.
                        if (this.followPlayer)
                        {
                            this.targetX = player.posX;
                            if (player.variants[player.variant][0] != 1)
                            {
                                this.targetX += (player.forcedFacing != -1 ? player.forcedFacing : player.facing) == 1 ? leadX : -leadX;
                            }
                        }

                        // The camera moves cameraSpeed px toward the target, or snaps when closer
                        // than that, then is clamped. Target 100 from 90 goes 93, 96, 99, 100.
                        if ((d = (this.targetX - this.cameraX)) != 0)
                        {
                            if (Math.abs(d) < cameraSpeed)
                            {
                                this.cameraX = this.targetX;
                            } else if (d > 0)
                            {
                                this.cameraX += cameraSpeed;
                            } else
                            {
                                this.cameraX -= cameraSpeed;
                            }

                            if (this.cameraX < minCameraX)
                            {
                                this.cameraX = minCameraX;
                            } else if (this.cameraX > this.maxCameraX)
                            {
                                this.cameraX = this.maxCameraX;
                            }
                        }

                        if (this.followPlayer)
                        {
                            // The vertical target is the player's own y, with no lead.
                            this.targetY = player.posY; 
                        }

                        if ((d = (this.targetY - this.cameraY)) != 0)
                        {
                            if (Math.abs(d) < cameraSpeed)
                            {
                                this.cameraY = this.targetY;
                            } else if (d > 0)
                            {
                                this.cameraY += cameraSpeed;
                            } else
                            {
                                this.cameraY -= cameraSpeed;
                            }

                            if (this.cameraY < minCameraY)
                            {
                                this.cameraY = minCameraY;
                            } else if (this.cameraY > this.maxCameraY)
                            {
                                this.cameraY = this.maxCameraY;
                            }
                        }
                    }

                    // The cloud is updated even when the player is not alive.
                    cloud.update();

                    // Per-sprite update: a sprite with climbState set is moved by hand until it
                    // meets a floor. A grounded sprite that moves with no running animation gets
                    // animation 1 when moving vertically, otherwise 0. Dead sprites still update
                    // so their animation can play out.
                    for (int i = spriteCount - 1; i >= 0; i--)
                    {
                        Enemy s = sprites[i];
                        if (!s.active)
                        {
                            continue;
                        }

                        if (s.isAlive())
                        {
                            // A non-zero climbState means the sprite is climbing (1) or dropping
                            // (2 and up). It moves at most jumpSteps - 1 = 4 px per frame until it
                            // meets a floor edge.
                            if (s.climbState != 0)
                            {
                                int c = jumpSteps - 1;
                                while ((c--) > 0)
                                {
                                    int curX = s.posX;
                                    int curY = s.posY + s.getBottomBound() + 1;
                                    int flg = map.getCollisionFlags(curX, curY);
                                    if (s.climbState == 1)
                                    {
                                        // A climbing sprite rises one pixel per step until a
                                        // flag-16 pixel is under its feet, then rises 5 more px
                                        // and snaps to the nearest position.
                                        if ((flg & 16) != 0 && (flg & 0) == 0)
                                        {
                                            s.posY -= 5;
                                            s.snapToNearest();
                                            s.climbState = 0;
                                            break;
                                        } else
                                        {
                                            s.posY -= 1;
                                        }
                                    } else if ((flg & 16) == 0 && (flg & 2) == 0)
                                    {
                                        s.posY += 1;
                                    } else
                                    {
                                        if (s.climbState > 2)
                                        {
                                            // A climbState above 2 was set when a falling piece
                                            // hit this sprite, and the combo slot is climbState
                                            // - 3. climbState 2 comes from handleEvent and only
                                            // means a drop, so that sprite just snaps.
                                            killSprite(s, s.climbState - 3);
                                        } else
                                        {
                                            s.snapToNearest();
                                        }
                                        s.climbState = 0;
                                        break;
                                    }
                                }
                            } else
                            {
                                if (s.animIndex != 2 && (s.velX != 0 || s.velY != 0)
                                        && !Region.isActive(s.currentAnim))
                                {
                                    if (s.velY != 0)
                                    {
                                        s.setAnim(1, false);
                                    } else
                                    {
                                        s.setAnim(0, false);
                                    }
                                }
                            }
                            s.update();
                        } else
                        {
                            s.update();
                        }
                    }

                    // stop() from another thread takes effect here, before anything is drawn for
                    // this frame.
                    if (TileDrawer.thread != th)
                    {
                        break;
                    }

                    // Scrolls the map buffer to the view's top-left corner, then repaints and
                    // waits for the paint to finish.
                    map.scrollTo(this.cameraX - (viewWidth >> 1), this.cameraY - (viewHeight >> 1));
                    canvas.repaint();
                    canvas.serviceRepaints();

                    // Pickups, contacts, pieces and the win check run only while the player is
                    // active and alive; otherwise the level ends through showScore.
                    if (player.active && player.isAlive())
                    {
                        // Pickup effects by the pick-up's animation index: 0 gives a life and
                        // 2000, 1 a shot and 1000, 10 one more speed point, 50 power ticks and
                        // 500, 11 gives 1000 and 13 gives 1500. Any other index, such as type 9
                        // from spawnTypes, pays the default 500. Lives and shots are capped at 9.
                        if (coin.active && coin.overlaps(player))
                        {
                            int score = 500;

                            switch (coin.animIndex)
                            {
                                case 0:
                                    score = 2000;
                                    player.lives++;
                                    if (player.lives > 9)
                                    {
                                        player.lives = 9;
                                    }
                                    hudFlags |= 4;
                                    break;
                                case 1:
                                    score = 1000;
                                    player.shotsLeft++;
                                    if (player.shotsLeft > 9)
                                    {
                                        player.shotsLeft = 9;
                                    }
                                    hudFlags |= 8;
                                    break;
                                case 10:
                                    player.maxSpeed++;
                                    Enemy.powerTimer = 50;
                                    score = 500;
                                    hudFlags |= 16;
                                    break;
                                case 11:
                                    score = 1000;
                                    break;
                                case 13:
                                    score = 1500;
                                    break;
                            }
                            player.showPopup(score);
                            GMIDlet.playSound(8);
                            this.score += score;
                            hudFlags |= 2;
                            coin.active = false;
                            nextSpawnTime = time + spawnInterval;
                            spawnEndTime = -1;
                        }

                        for (int i = spriteCount - 1; i >= 0; i--)
                        {
                            Enemy s = sprites[i];
                            // Counts the blink-in delay down by one per frame; paint shows a
                            // sprite with delay d only when d % 3 is 0.
                            if (s.spawnDelay > 0)
                            {
                                s.spawnDelay--;
                            }

                            // A sprite past its spawnDelay kills the player on contact, unless the
                            // player is still blinking (blinkTimer > 0) or already in animation 6.
                            // Touching the cloud instead freezes the sprite: its velocity is
                            // saved and animation 2 plays, and handleEvent restores the velocity
                            // afterwards.
                            if (s != null && s.active && s.isAlive() && s.animIndex != 2)
                            {
                                if (s.overlaps(player) && s.spawnDelay == 0 && player.animIndex != 6)
                                {
                                    if (blinkTimer == 0)
                                    {
                                        killSprite(player, -1);
                                    }
                                } else if (cloud.active && s.overlaps(cloud) && s.script != null && s.script[0] != 1)
                                {
                                    if (s.savedVelX == 0 && s.savedVelY == 0)
                                    {
                                        s.savedVelX = s.velX;
                                        s.savedVelY = s.velY;
                                        s.velX = 0;
                                        s.velY = 0;
                                        s.trySetAnimation(-1);
                                        s.trySetAnimation(2);
                                        GMIDlet.playSound(9);
                                    } else if (s.script != null && s.script[0] == 0
                                            && s.animIndex == 4)
                                    {
                                        s.trySetAnimation(-1);
                                        s.trySetAnimation(2);
                                        GMIDlet.playSound(9);
                                    }
                                }
                            } else if (s != null && !s.active)
                            {
                                // An inactive sprite returns once the clock passes respawnTime, which
                                // handleEvent sets 5 s ahead after animation 3.
                                if (time > s.respawnTime)
                                {
                                    s.lives = 1;
                                    s.reset(items, true);
                                    s.active = true;
                                    s.spawnDelay = 20;
                                }
                            }
                        }

                        // Column pass. A run of pieces with equal posX forms one column and
                        // shares combo slot q. q advances exactly where reset() counted a new run,
                        // so the slot arrays always fit. rg stays true while any piece of the
                        // current column is falling or was just hit. A column is paid out and its
                        // slots zeroed only on a pass where rg is false.
                        int w = 0;
                        // q is the combo slot of the column being scanned, and rg records activity
                        // in that column during this pass.
                        int q = 0;
                        boolean rg = false;
                        // Scans the pieces from last to first. Each piece moves through states 0,
                        // 1 and 2, and w counts the settled ones for the win check.
                        for (int o = pieceCount - 1; o >= 0; o--)
                        {
                            Region piece = this.pieces[o];
                            if (piece != null && piece.active)
                            {
                                // Scanning from the end, this is the first piece of the next
                                // column, so the column just finished is settled before q moves
                                // on.
                                if (o < (pieceCount - 1) && (piece.posX != this.pieces[o + 1].posX))
                                {
                                    // A settled column pays awardCombo for two or more pieces set
                                    // falling, then the chain bonus, and clears its slots so the
                                    // next fall starts from zero.
                                    if (rg == false)
                                    {
                                        if (comboCounts[q] > 1)
                                        {
                                            awardCombo(q);
                                        }
                                        comboCounts[q] = 0;
                                        if (comboLevels[q] > 1)
                                        {
                                            // Chain bonus for two or more crushed sprites. Each
                                            // kill added its getPoints() to comboScores and one
                                            // level. Three kills worth 300 in total pay 300 × 3 =
                                            // 900 extra.
                                            int chainBonus = comboScores[q] * comboLevels[q];
                                            player.showPopup(chainBonus);
                                            this.score += chainBonus;
                                        }
                                        comboScores[q] = 0;
                                        comboLevels[q] = 0;
                                    }
                                    rg = false;
                                    q++;
                                }

                                if (this.pieceStates[o] == 0)
                                {
                                    // The player touching a waiting piece sets it falling 6 px
                                    // lower and counts it in the column's combo. Every live sprite
                                    // under it is knocked down.
                                    if (piece.collideWith(player))
                                    {
                                        for (int pS = spriteCount - 1; pS >= 0; pS--)
                                        {
                                            Enemy s = sprites[pS];
                                            if (s.active && s.isAlive() && s.overlaps(piece))
                                            {
                                                // Half the sprite's value is paid on impact and the
                                                // full getPoints() again by killSprite when it lands.
                                                // A value of 200 yields 100 now and 200 later.
                                                int points = s.getPoints() >> 1;
                                                player.showPopup(points);
                                                this.score += points;
                                                comboScores[q] += points;
                                                // climbState = 3 + q marks the sprite as knocked
                                                // down by column q. The sprite loop reads it back
                                                // as climbState - 3 when the sprite lands.
                                                s.climbState = 3 + q;
                                                s.velX = 0;
                                                s.velY = 0;
                                                s.posY += 6;
                                                GMIDlet.playSound(19);
                                            }
                                        }
                                        this.pieceStates[o] = 1;
                                        piece.posY += 6;
                                        comboCounts[q]++;
                                        rg = true;
                                    } else if (piece.animIndex == -1)
                                    {
                                        piece.setAnim(0, false);
                                    }
                                } else if (this.pieceStates[o] == 1)
                                {
                                    rg = true;

                                    // Falls at most jumpSteps (5) px per frame, one pixel per
                                    // pass. Before each step it kills any sprite standing on the
                                    // ground (climbState 0) that it overlaps.
                                    int c = jumpSteps;
                                    // Each step first crushes grounded sprites under the piece,
                                    // then probes under it, then drags overlapping pieces along,
                                    // and finally moves it down one pixel while it is still
                                    // falling.
                                    while ((c--) > 0)
                                    {
                                        for (int i = spriteCount - 1; i >= 0; i--)
                                        {
                                            Enemy s = sprites[i];
                                            if (s.active && s.isAlive() && s.climbState == 0 && s.overlaps(piece))
                                            {
                                                killSprite(s, q);
                                            }
                                        }

                                        // Probes three points one pixel below the piece: its x and
                                        // half its left and right bounds to each side. Bounds of 8
                                        // and 8 probe x - 4, x and x + 4.
                                        int curX = piece.posX;
                                        int curY = piece.posY + piece.getBottomBound() + 1;
                                        int flg = map.getCollisionFlags(curX, curY);
                                        flg |= map.getCollisionFlags(curX - (piece.getLeftBound() >> 1), curY);
                                        flg |= map.getCollisionFlags(curX + (piece.getRightBound() >> 1), curY);

                                        // pieceStates: 0 waits for collideWith(player), 1 moves
                                        // down, 2 is done and counted in w. Flag 2 under any probe
                                        // moves the piece to state 2, and flag 16 returns it to
                                        // state 0. Either way it pays 50.
                                        if ((flg & 2) > 0)
                                        {
                                            piece.showPopup(50);
                                            this.score += 50;
                                            hudFlags |= 2;
                                            this.pieceStates[o] = 2;
                                            GMIDlet.playSound(13);
                                            piece.setAnim(1, false);
                                            break;
                                        }

                                        if ((flg & 16) > 0)
                                        {
                                            piece.showPopup(50);
                                            this.score += 50;
                                            hudFlags |= 2;
                                            this.pieceStates[o] = 0;
                                            GMIDlet.playSound(13);
                                            piece.setAnim(1, false);
                                            break;
                                        }

                                        // a starts at the next entry, which is where a column
                                        // continues in the array.
                                        int a = o + 1;
                                        // Later entries with the same posX that overlap this piece
                                        // are dragged into the fall and added to this column's
                                        // combo. If one of them has already reached state 2, this
                                        // piece stops there too, and c = 0 ends its steps for this
                                        // frame.
                                        while (a < pieceCount && this.pieces[a].posX == piece.posX && piece.overlaps(this.pieces[a]))
                                        {
                                            if (this.pieceStates[a] != 2)
                                            {
                                                this.pieceStates[a] = 1;
                                                this.pieces[a].posY += 6;
                                                this.pieces[a].clearHits();
                                                comboCounts[q]++;
                                                rg = true;
                                                a++;
                                            } else
                                            {
                                                this.pieceStates[o] = 2;
                                                c = 0;
                                                piece.showPopup(50);
                                                this.score += 50;
                                                hudFlags |= 2;
                                                piece.setAnim(1, false);
                                                break;
                                            }
                                        }
                                        // A piece that stopped this step is not moved further.
                                        if (this.pieceStates[o] == 1)
                                        {
                                            piece.posY += 1;
                                        }
                                    }
                                } else if (this.pieceStates[o] == 2)
                                {
                                    if (piece.animIndex == -1)
                                    {
                                        piece.setAnim(0, false);
                                    }
                                    // Settled pieces keep animating, restarting animation 0
                                    // whenever theirs has finished.
                                    w++;
                                }
                            }
                            // The first entry ends the last column scanned, so that column is
                            // settled here with the same payouts, since no boundary follows it.
                            if (o == 0 && rg == false)
                            {
                                if (comboCounts[q] > 1)
                                {
                                    awardCombo(q);
                                }
                                comboCounts[q] = 0;
                                if (comboLevels[q] > 1)
                                {
                                    int chainBonus = comboScores[q] * comboLevels[q];
                                    player.showPopup(chainBonus);
                                    this.score += chainBonus;
                                }
                                comboScores[q] = 0;
                                comboLevels[q] = 0;
                            }
                        }

                        // The level ends when every piece is active and in state 2, so with
                        // pieceCount 0 it ends on the first frame. respawnTime = Long.MAX_VALUE stops
                        // all respawns. Animation 8 gets 60 frames, about 4.2 s at 70 ms each,
                        // before the score shows.
                        if (w == pieceCount)
                        {
                            if (player.animIndex != 8)
                            {
                                for (int i = 0; i < spriteCount; i++)
                                {
                                    Enemy enemy = sprites[i];
                                    enemy.active = false;
                                    enemy.respawnTime = Long.MAX_VALUE;
                                }
                                player.trySetAnimation(-1);
                                player.trySetAnimation(8);
                                // The win animation runs until frameCount passes this; handleInput
                                // may end it earlier while a key is held.
                                deadline = frameCount + 60;
                                GMIDlet.playSound(3);
                            } else if (frameCount > deadline)
                            {
                                showScore(true);
                            }
                        }

                    } else
                    {
                        // An inactive but living player passes true, and a dead one passes false.
                        showScore(player.isAlive());
                    }

                }

                // Paces frames to 70 ms from the start of each frame. A frame that took 25 ms
                // waits 45 ms on this object's monitor, and a frame that overran only yields.
                long fMs = startTime + 70L;
                startTime = fMs - System.currentTimeMillis();
                if (startTime > 0L)
                {
                    synchronized (this)
                    {
                        wait(startTime);
                    }
                } else
                {
                    Thread.yield();
                }

            }
        } catch (InterruptedException exi)
        {

        } catch (Exception ex)
        {
            System.out.println("ERROR: Game.run exception");
            ex.printStackTrace();
        }

        // Cleanup runs after any exit: sprite images past GameCanvas.tileIndex get loadCount 0,
        // the level's arrays and the player are dropped, and clearing loading lets the next level
        // thread proceed.
        for (int i = GameCanvas.tileIndex + 1; i < Region.sprites.length; i++)
        {
            Region.sprites[i].loadCount = 0;
        }
        player = null;
        sprites = null;
        pieces = null;
        pieceStates = null;
        spawnPoints = null;
        comboCounts = null;
        comboLevels = null;
        comboScores = null;
        items = null;
        TileDrawer.instance = null;

        Thread.yield();

        TileDrawer.instance = null;
        loading = false;
    }

    /**
     * Applies a hit. For the player it only requests a lives redraw and starts animation 6 with
     * sound 10. For a sprite it adds getPoints() to the score and, when q is a valid slot, to that
     * column's chain totals, then starts animation 3 with sound 11. Lives drop by one but never
     * below 0. handleEvent later reacts to animations 3 and 6.
     */
    private void killSprite(Enemy s, int q)
    {
        if (s == player)
        {
            hudFlags |= 4;
        } else
        {
            int points = s.getPoints(); 
            // The player path passes -1, which skips the combo slots.
            if (q >= 0 && q < comboScores.length)
            {
                comboScores[q] += points;
                comboLevels[q]++;
            }
            this.score += points;
            this.bonus += s.points;
            hudFlags |= 2;
        }
        s.velX = 0;
        s.velY = 0;
        if (s.lives > 0)
        {
            s.lives--;
        }
        s.trySetAnimation(s == player ? 6 : 3);
        GMIDlet.playSound(s == player ? 10 : 11);
    }

    public final void stop()
    {
        // The running loop exits at its next check of thread.
        TileDrawer.thread = null;
    }

    /**
     * A new thread replaces the field, so a loop still running on an older thread stops at its
     * next check. The new run() waits on loading until that older loop has finished its cleanup.
     */
    public final void start()
    {
        TileDrawer.thread = new Thread(this);
        TileDrawer.thread.start();
    }

    /**
     * Reads the header that saveProgress writes, skipping start time and lives, and fills two
     * display lines: level and round, then score. The level is printed as stored, while the round
     * is printed plus one; stored level 3 of round 0 reads "…: 3-1". Returns the level after
     * adjustment.
     */
    final static public int readLevelInfo(DataInputStream dis, String[] outText) throws IOException
    {
        int level = dis.readShort();
        long score = dis.readLong();
        dis.readLong();
        dis.readByte();
        byte round = dis.readByte();
        // A save of level 0 after a round is shown as the last level of the previous round:
        // level 0 of round 2 shows as levelsPerRound-2.
        if (round > 0 && level == 0)
        {
            level = GameCanvas.levelsPerRound;
            round--;
        }
        outText[0] = GameCanvas.texts[38] + ": " + level + "-" + (round + 1);
        outText[1] = GameCanvas.texts[32] + ": " + score;
        return level;
    }

    /**
     * Restores the fields saveProgress writes, in the same order. A null stream starts a fresh
     * game with score 0 and the clock now, and leaves level, round and saved lives unchanged. The
     * lives read here replace the player's lives in the next loadLevel.
     */
    final public static void loadProgress(DataInputStream dis) throws IOException
    {
        if (dis == null)
        {
            GameCanvas.score = 0L;
            GameCanvas.startTime = System.currentTimeMillis();
            return;
        }
        GameCanvas.level = dis.readShort();
        GameCanvas.score = dis.readLong();
        GameCanvas.startTime = dis.readLong();
        GameCanvas.savedLives = dis.readByte();
        GameCanvas.round = dis.readByte();
    }

    /**
     * Writes 20 bytes: a short level, a long score, a long start time, then one byte each for
     * saved lives and round.
     */
    final public static void saveProgress(DataOutputStream dos) throws IOException
    {
        dos.writeShort(GameCanvas.level);
        dos.writeLong(GameCanvas.score);
        dos.writeLong(GameCanvas.startTime);
        // Written as one byte and read back signed, so -1 (no saved lives) survives the round
        // trip.
        dos.writeByte(GameCanvas.savedLives);
        dos.writeByte(GameCanvas.round);
    }

    /**
     * Called with a region whose current animation decides the reaction. The player's animation 6
     * fully restarts it with fresh blinking and sprites, and animations 5, 7 and 9 launch a
     * pending cloud flight. For sprites, animation 2 ends a cloud freeze, 3 schedules a respawn
     * after 5 s, and 4 branches on the script kind. Animation 5 with script 4 sets the sprite
     * walking again.
     */
    final public void handleEvent(Region r)
    {
        if (r == player)
        {
            r.velX = 0;
            r.velY = 0;
            if (r.animIndex == 3)
            {
                r.climbState = 0;
                return;
            }
            if (r.animIndex == 6)
            {
                // After the death animation the player is reset in place, held keys are dropped
                // and every sprite is hidden for respawn.
                r.reset();
                r.climbState = 0;
                pendingInput = 0;
                r.setVariant(0, 0);
                blinkTimer = 30;
                resetSprites();
                return;
            }
            if ((r.animIndex == 5 || r.animIndex == 7 || r.animIndex == 9)
                    && cloudFlight != -1)
            {
                cloud.setAnim(cloudFlight, false);
                cloud.forcedFacing = 1;
                cloud.active = true;
                cloudFlight = -1;
                return;
            }
        } else
        {
            if (r.animIndex == 2)
            {
                r.velX = ((Enemy) r).savedVelX;
                r.velY = ((Enemy) r).savedVelY;
                ((Enemy) r).savedVelX = 0;
                ((Enemy) r).savedVelY = 0;
                // Entry 9 of the first frame row gives the sprite's base variant, restored after a
                // freeze or a turn.
                r.variant = r.frames[0][9];
                return;
            }
            if (r.animIndex == 3)
            {
                ((Enemy) r).respawnTime = System.currentTimeMillis() + 5000;
                return;
            }
            if (r.animIndex == 4)
            {
                Enemy R = (Enemy) r;
                if (R.script != null && R.script[0] == 4)
                {
                    GMIDlet.playSound(17);
                    R.reset(items, false);
                    R.velX = 0;
                    R.trySetAnimation(-1);
                    R.trySetAnimation(5);
                    R.spawnDelay = 20;
                    return;
                }
                if (R.script != null && R.script[0] == 2)
                {
                    R.velX = R.savedVelX;
                    R.velY = R.savedVelY;
                    R.maxSpeed += 1;
                    // Script 2 resumes faster, then waits script[3] plus a random 0 to
                    // script[4]·10 − 1 ticks: 20 and 3 give 20 to 49.
                    R.pendingDelay = (R.script[3] + Math.abs(Region.random.nextInt() % (R.script[4] * 10)));
                    return;
                }
                if (R.script != null && R.script[0] == 3 && R.climbState == 0)
                {
                    Math.abs(Region.random.nextInt() % 2);
                    // ud is true when the sprite's feet are below the player's, so the first
                    // search goes up and the second down. A floor found starts a climb
                    // (climbState 1) or a drop (climbState 2).
                    boolean ud = R.posY + R.getBottomBound() > player.posY + player.getBottomBound();
                    // Searches for a floor in the preferred direction first and then in the other;
                    // the first hit starts the move.
                    for (int q = 0; q < 2; q++)
                    {
                        if (hasFloorNear(R.posX, R.posY + R.getBottomBound() + 1, ud))
                        {
                            if (ud)
                            {
                                R.posY -= 1;
                                R.climbState = 1;
                                return;
                            }
                            // Starting 6 px lower clears the floor the sprite stands on, so the
                            // drop loop can lower it to the next floor and snap there.
                            R.posY += 6;
                            R.climbState = 2;
                            return;
                        }
                        ud ^= true;
                    }
                }
                // Any other sprite resumes its saved velocity; with none saved it walks right at 1
                // with stepsLeft 1.
                r.velX = R.savedVelX;
                r.velY = R.savedVelY;
                if (r.velX == 0 && r.velY == 0)
                {
                    r.velX = 1;
                    R.stepsLeft = 1;
                }
                r.variant = r.frames[0][9];
                R.savedVelX = 0;
                R.savedVelY = 0;
                return;
            }
            if (r.animIndex == 5)
            {
                Enemy R = (Enemy) r;
                if (R.script != null && R.script[0] == 4)
                {
                    r.velX = 1;
                    r.variant = r.frames[0][9];
                }
            }
        }
    }

    /**
     * Looks for a flag-16 pixel at six points spaced 6 px apart from sY, upward when ud is set and
     * downward otherwise, covering offsets 6 to 36 px. Returns true at the first hit.
     */
    private final boolean hasFloorNear(int sX, int sY, boolean ud)
    {
        int delta;
        if (ud)
        {
            delta = -6;
        } else
        {
            delta = 6;
        }

        for (int i = 0; i < 6; i++)
        {
            sY += delta;
            int flg = map.getCollisionFlags(sX, sY);
            if ((flg & 16) != 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Pays the multi-piece bonus for column q and flags a score redraw; the caller clears
     * comboCounts[q] afterwards. Three pieces give 50 × (2 + 1) = 150.
     */
    private final void awardCombo(int q)
    {
        // 50 × (1 + … + (n - 1)) = 25·n·(n - 1), so four pieces give 300.
        int T = 0;
        for (int tt = comboCounts[q] - 1; tt > 0; tt--)
        {
            T += 50 * tt;
        }

        player.showPopup(T);
        this.score += T;
        hudFlags |= 2;
    }
}
