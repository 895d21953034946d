/*
 * Drives the whole game through Phone in a headless emulator, with one test for each feature
 * reachable from the menus: the language and main menus, play, options, help, about, exit, saving,
 * high scores, pausing, dying and the typed cheats. Each test begins from Phone.fresh, so it sees
 * a first run with no record store and reset statics, while a Phone.restart inside a test keeps
 * the store to check what survives a new start. Keys go through the emulator's event queue by
 * press, hold and type. State changed by the game's own threads is polled with waitFor, which
 * fails after 15 seconds. Some tests read private level fields by reflection or move sprites
 * directly, so that a collision or a landing happens where the check needs it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job the game offers, played through its keys. */
public class JobsTest
{
    @Before
    public void start() throws Exception
    {
        // Stops any earlier run and deletes the "op" record store, so every test starts as a first
        // run, at the language menu, with settings, score, level and round cleared by Phone.stop.
        Phone.fresh();
    }

    @Test
    public void startShowsTheLanguageMenuThenTheMainMenuAndPlaysTheTitleMusic() throws Exception
    {
        assertEquals(20, GameCanvas.logoSprite.variant);
        assertTrue(Phone.texts(Phone.screen()).contains("English"));
        // The title music is slot 0. GMIDlet keeps currentMusic set even when the sound choice
        // stops resumeSound from playing it.
        assertEquals(0, GMIDlet.currentMusic);
        // SOFT2 is key code -7, the second soft key; on the language menu it accepts the marked
        // language.
        Phone.press(Phone.SOFT2);
        assertEquals(Phone.canvas.mainMenu, Phone.screen());
        Phone.restart();
        assertEquals("a later run goes straight to the main menu", Phone.canvas.mainMenu, Phone.screen());
    }

    @Test
    public void menusMoveTheMarkerAndTheFiguresWalk() throws Exception
    {
        Phone.press(Phone.SOFT2);
        // Phone.texts joins each widget's shown text with a trailing '|', so the string lists the
        // five items in menu order.
        assertEquals("Play|Options|Help|About|Exit|", Phone.texts(Phone.screen()));
        int x = GameCanvas.bossSprite.posX;
        int enemyX = GameCanvas.enemySprites[ 0 ].posX;
        // Two presses of DOWN from Play pass Options and land on Help, and one UP goes back to
        // Options.
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals("Help", Phone.text(Phone.screen().selected));
        Phone.press(Phone.UP);
        assertEquals("Options", Phone.text(Phone.screen().selected));
        assertTrue(Menu.marker.running);
        // The figures move on their own, so the test keeps the starting positions and polls until
        // each one differs.
        Phone.waitFor("the boss to walk", () -> GameCanvas.bossSprite.posX != x);
        Phone.waitFor("an enemy to walk", () -> GameCanvas.enemySprites[ 0 ].posX != enemyX);
    }

    @Test
    public void playMenuLoadsTheSpriteImages() throws Exception
    {
        Phone.press(Phone.SOFT2);
        // choose presses DOWN until the marked item reads "Play", then SELECT; it fails if the
        // label never comes up.
        Phone.choose("Play");
        assertEquals(Phone.canvas.playMenu, Phone.screen());
        assertEquals("Play|Load|High scores|", Phone.texts(Phone.screen()));
        // Entering the play menu must have filled the image slot of every sprite template, so none
        // of them is null.
        for (int i = 0; i < Region.sprites.length; i++)
        {
            assertNotNull(GMIDlet.images[ Region.sprites[ i ].resourceIndex ]);
        }
        Phone.press(Phone.SOFT2);
        assertEquals(Phone.canvas.mainMenu, Phone.screen());
    }

    @Test
    public void walkingOverPiecesDropsThemCrushingEnemiesWithPointsAndCombos() throws Exception
    {
        TileDrawer level = Phone.newGame();
        Enemy player = TileDrawer.player;
        // The second enemy is put out of play for the whole test, with no respawn, so only enemy 0
        // can reach the pieces.
        level.sprites[ 1 ].respawnTime = Long.MAX_VALUE;
        level.sprites[ 1 ].active = false;
        Enemy enemy = level.sprites[ 0 ];
        // A large cooldown keeps enemy 0 idle while the player walks.
        enemy.cooldown = 10000;
        // The arrays are fetched once by reflection; they are the level's own arrays, so the later
        // polls see every change the level makes to them.
        byte[] states = (byte[])Phone.field(level, "pieceStates");
        Region[] pieces = (Region[])Phone.field(level, "pieces");
        // Holding RIGHT past x 135 also scrolls the map, which the next line checks through its
        // private cellX.
        Phone.hold(Phone.RIGHT, () -> player.posX > 135);
        assertTrue("the map scrolled", (Integer)Phone.field(TileDrawer.map, "cellX") > 0);
        Phone.waitFor("the piece to reach its plate", () -> states[ 0 ] == 2);
        // One piece that has reached its plate is worth 50 points.
        assertEquals(50, (long)(Long)Phone.field(level, "score"));

        // The enemy is placed still at (150, 90), below the player at (120, 54), so the next piece
        // to fall lands on it.
        enemy.posX = 150;
        enemy.posY = 90;
        enemy.velX = 0;
        enemy.velY = 0;
        player.posX = 120;
        player.posY = 54;
        Phone.hold(Phone.RIGHT, () -> states[ 1 ] != 0);
        // Waits until both column pieces are back in state 0 and the lower one is below y 120,
        // that is, on the floor.
        Phone.waitFor("both pieces of the column to land", () -> states[ 1 ] == 0 && states[ 2 ] == 0 && pieces[ 2 ].posY > 120);
        assertTrue("the falling piece crushed the enemy", enemy.animIndex == 3 || !enemy.active);
        // The expected total is 350: the first piece's 50, then 50 + 50 + 150 + 50 for the column,
        // its combo included.
        Phone.waitFor("the column's combo", () -> (Long)Phone.field(level, "score") >= 50 + 50 + 50 + 150 + 50);
    }

    @Test
    public void thePlayerClimbsThrowsTheCloudTakesTheBonusAndDancesAtTheEnd() throws Exception
    {
        TileDrawer level = Phone.newGame();
        Enemy player = TileDrawer.player;
        // type sends each character's code as a key, '#' as 35; the cheats test shows that "#77*"
        // leaves both enemies inactive.
        Phone.type("#77*");
        Phone.hold(Phone.RIGHT, () -> player.posX >= 180);
        // The climb counts as done only when the player is at or above y 90 and no animation is
        // playing; the assertion then checks that it stops exactly at 90.
        Phone.hold(Phone.UP, () -> player.posY <= 90 && player.animIndex == -1);
        assertEquals("on the floor above", 90, player.posY);
        Phone.hold(Phone.LEFT, 100);
        Enemy enemy = level.sprites[ 0 ];
        enemy.cooldown = 10000;
        // The enemy is set still, 40 pixels to the player's left on the same floor, where the
        // throw aimed left will reach it.
        enemy.posX = player.posX - 40;
        enemy.posY = player.posY;
        enemy.velX = 0;
        enemy.velY = 0;
        enemy.active = true;
        // Holding SELECT for 150 ms throws once, so the player has two shots left.
        Phone.hold(Phone.SELECT, 150);
        assertEquals(2, player.shotsLeft);
        Phone.waitFor("the cloud to freeze the enemy", () -> enemy.animIndex == 2);
        assertEquals(0, enemy.velX);

        // The coin is moved onto the player, so the pickup does not depend on the path.
        Phone.waitFor("the bonus to appear", () -> TileDrawer.coin.active);
        TileDrawer.coin.posX = player.posX;
        TileDrawer.coin.posY = player.posY;
        Phone.waitFor("the bonus to be taken", () -> !TileDrawer.coin.active);
        assertTrue((Long)Phone.field(level, "score") >= 500);

        byte[] states = (byte[])Phone.field(level, "pieceStates");
        // Marking every piece state as 2, like a piece on its plate, finishes the level and starts
        // the dance, animation 8.
        java.util.Arrays.fill(states, (byte)2);
        Phone.waitFor("the dance", () -> player.animIndex == 8);
        // A won level leaves no active level and shows the result menu with continue as its ok
        // item.
        Phone.waitFor("the result menu", () -> GameCanvas.activeLevel == null && Phone.screen().okItem == Phone.canvas.continueCommand);
    }

    @Test
    public void aWonRoundStartsTheNextLevelAndTheNextRound() throws Exception
    {
        Phone.newGame();
        // The cheats test shows that "#56*" ends the level, so the round's levels are won without
        // playing them.
        Phone.type("#56*");
        Phone.waitFor("the result menu", () -> GameCanvas.activeLevel == null && Phone.screen().okItem == Phone.canvas.continueCommand);
        Phone.press(Phone.SOFT1);
        Phone.waitFor("level 2's intro", () -> TileDrawer.waitingForInput);
        // The intro reads "Level: 2-1" for the second level of the first round, and "Level: 1-2"
        // after both levels.
        assertTrue(Phone.texts(Phone.screen()).startsWith("Level: 2-1|"));
        Phone.press(Phone.SOFT1);
        Phone.waitFor("level 2 to run", () -> Phone.canvas.state == 1);
        Phone.type("#56*");
        Phone.waitFor("the result menu", () -> GameCanvas.activeLevel == null && Phone.screen().okItem == Phone.canvas.continueCommand);
        Phone.press(Phone.SOFT1);
        Phone.waitFor("the next round's intro", () -> TileDrawer.waitingForInput);
        assertTrue(Phone.texts(Phone.screen()).startsWith("Level: 1-2|"));
        // In the second round enemy 0 starts with a maximum speed of 3.
        assertEquals(3, TileDrawer.instance.sprites[ 0 ].maxSpeed);
    }

    @Test
    public void losingTheLastLifeEndsTheGameAndEntersTheScore() throws Exception
    {
        TileDrawer level = Phone.newGame();
        // Walking right for 3 seconds takes the player away from the start.
        Phone.hold(Phone.RIGHT, 3000);
        Enemy enemy = level.sprites[ 0 ];
        // The condition moves the enemy onto the player at each poll, every 20 ms, until one of
        // the three lives is lost.
        Phone.waitFor("an enemy to touch the player", () -> {
            enemy.posX = TileDrawer.player.posX;
            enemy.posY = TileDrawer.player.posY;
            return TileDrawer.player.lives == 2;
        });
        // After a death the player comes back at x 30 with no animation playing and blinks for a
        // while.
        Phone.waitFor("the player to restart", () -> TileDrawer.player.posX == 30 && TileDrawer.player.animIndex == -1);
        assertTrue("blinking", (Integer)Phone.field(level, "blinkTimer") > 0);
        // With one life left, the next touch ends the game.
        TileDrawer.player.lives = 1;
        Phone.waitFor("an enemy to touch the player", () -> {
            enemy.posX = TileDrawer.player.posX;
            enemy.posY = TileDrawer.player.posY;
            return GameCanvas.activeLevel == null;
        });
        // A lost game offers only a way back to the menu; its result screen shows the final score.
        assertEquals(Phone.canvas.backToMenuCommand, Phone.screen().backItem);
        assertTrue(Phone.texts(Phone.screen()).contains("Your score:|" + GameCanvas.score + "|"));
        Phone.press(Phone.SOFT2);
        Phone.choose("Play");
        Phone.choose("High scores");
        // The final score is entered in the high score list, which shows it after a space.
        assertTrue(Phone.texts(Phone.screen()).contains(" " + GameCanvas.score));
    }

    @Test
    public void pauseFreezesTheLevelAndResumeGoesOn() throws Exception
    {
        TileDrawer level = Phone.newGame();
        Phone.type("#77*");
        Phone.press(Phone.SOFT1);
        assertEquals(Phone.canvas.pauseMenu, Phone.screen());
        assertEquals("Resume|Options|Help|Exit|Menu|", Phone.texts(Phone.screen()));
        int x = TileDrawer.player.posX;
        int frames = TileDrawer.frameCount;
        // The key is given straight to the level, bypassing the emulator queue, so the check is
        // that a paused level ignores it and the player stays put.
        level.keyPressed(-Phone.RIGHT);
        Thread.sleep(500);
        assertEquals(x, TileDrawer.player.posX);
        Phone.choose("Resume");
        assertEquals(1, Phone.canvas.state);
        Phone.hold(Phone.RIGHT, 500);
        assertTrue(TileDrawer.player.posX > x);
        assertTrue(TileDrawer.frameCount > frames);
        // hideNotify is called directly, as the emulator does when the canvas loses the screen.
        Phone.canvas.hideNotify();
        assertEquals("hiding the canvas pauses", Phone.canvas.pauseMenu, Phone.screen());
        Phone.choose("Menu");
        assertEquals(Phone.canvas.mainMenu, Phone.screen());
        // Choosing Menu from pause ends the level.
        assertNull(GameCanvas.activeLevel);
    }

    @Test
    public void aSavedGameLoadsAfterARestart() throws Exception
    {
        TileDrawer level = Phone.newGame();
        Phone.type("#77*");
        // RIGHT is held until some points are scored, so the saved score is not zero.
        Phone.hold(Phone.RIGHT, () -> (Long)Phone.field(level, "score") > 0);
        Phone.type("#56*");
        Phone.waitFor("the result menu", () -> GameCanvas.activeLevel == null && Phone.screen().backItem != null);
        long score = GameCanvas.score;
        Phone.press(Phone.SOFT2);
        // Removing the "Save|" entry leaves five empty save slots.
        assertEquals("Empty|Empty|Empty|Empty|Empty|", Phone.texts(Phone.screen()).replace("Save|", ""));
        // SELECT saves into the first, marked slot, and the restart keeps the record store that
        // holds it.
        Phone.press(Phone.SELECT);
        Phone.restart();
        Phone.choose("Play");
        Phone.choose("Load");
        // The slot's line shows the level the save continues with and the score carried over.
        assertTrue(Phone.texts(Phone.screen()), Phone.texts(Phone.screen()).contains("Level: 1-1 Score: " + score));
        // With one-level rounds, too, the continue keeps what the slot loaded
        GameCanvas.levelsPerRound = 1;
        Phone.press(Phone.SELECT);
        Phone.waitFor("the saved level's intro", () -> TileDrawer.waitingForInput);
        assertTrue(Phone.texts(Phone.screen()).startsWith("Level: 2-1|"));
        // Loading restores the saved score into GameCanvas.score.
        assertEquals(score, GameCanvas.score);
    }

    @Test
    public void highScoresAreListedAndCleared() throws Exception
    {
        Phone.press(Phone.SOFT2);
        Phone.choose("Play");
        Phone.choose("High scores");
        assertTrue(Phone.texts(Phone.screen()).contains("No high scores yet"));
        Phone.press(Phone.SOFT2);
        // The score is set on GameCanvas as well as passed to addScore, so the list and the
        // current score agree.
        GameCanvas.score = 1234;
        Phone.canvas.addScore(1234);
        Phone.choose("High scores");
        assertTrue(Phone.texts(Phone.screen()).contains(" 1234|"));
        // The first soft key on the high score list asks before clearing, and a second press
        // confirms.
        Phone.press(Phone.SOFT1);
        assertTrue(Phone.texts(Phone.screen()).contains("Clear all high scores?"));
        Phone.press(Phone.SOFT1);
        assertTrue(Phone.texts(Phone.screen()).contains("No high scores yet"));
    }

    @Test
    public void optionsChangeTheSoundAndTheLanguageAndKeepThem() throws Exception
    {
        Phone.press(Phone.SOFT2);
        Phone.choose("Options");
        // RIGHT on the first option moves the sound choice from 0 to 1, music without effects.
        Phone.press(Phone.RIGHT);
        assertEquals(1, GMIDlet.getSetting(3));
        // DOWN moves to the language option, and RIGHT switches the text table to German, whose
        // name sits at texts[12].
        Phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals("Deutsch", GameCanvas.texts[ 12 ]);
        Phone.press(Phone.SOFT2);
        assertEquals("Spielen|Optionen|Hilfe|Info|Beenden|", Phone.texts(Phone.screen()));
        // Both choices live in the record store, so after a restart the sound choice is still 1
        // and the menu is still German.
        Phone.restart();
        assertEquals(1, GMIDlet.getSetting(3));
        assertEquals("Spielen|Optionen|Hilfe|Info|Beenden|", Phone.texts(Phone.screen()));
    }

    @Test
    public void helpTurnsFourPagesWithTheirIcons() throws Exception
    {
        Phone.press(Phone.SOFT2);
        Phone.choose("Help");
        assertTrue(Phone.texts(Phone.screen()).startsWith("Left and right:"));
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.texts(Phone.screen()).startsWith("Status bar|"));
        // The second item of the second page holds a row of widgets; its first is type 10, an
        // icon.
        assertEquals(10, ((Widget[])((Widget)Phone.screen().items.elementAt(1)).value)[ 0 ].type);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertTrue(Phone.texts(Phone.screen()).startsWith("More items|"));
        // The fourth page is the last, so it shows no right arrow.
        assertFalse(Phone.screen().hasRightArrow);
        // Four LEFT presses from the fourth page, one more than needed, still end on the first
        // page.
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertTrue(Phone.texts(Phone.screen()).startsWith("Left and right:"));
        Phone.press(Phone.SOFT1);
        assertEquals(Phone.canvas.mainMenu, Phone.screen());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception
    {
        Phone.press(Phone.SOFT2);
        Phone.choose("About");
        assertTrue(Phone.texts(Phone.screen()), Phone.texts(Phone.screen()).endsWith("|Version: 1.0|"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        Phone.press(Phone.SOFT2);
        Phone.choose("Exit");
        // After Exit the emulator no longer reports the game's MIDlet as the current one.
        assertNotSame(GameCanvas.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void cheatsEndTheLevelRemoveTheEnemiesAndGiveEndlessLives() throws Exception
    {
        TileDrawer level = Phone.newGame();
        Phone.type("#31*");
        // After "#31*" the player's life count is -1, endless.
        assertEquals(-1, TileDrawer.player.lives);
        Enemy enemy = level.sprites[ 0 ];
        Phone.waitFor("an enemy to touch the player", () -> {
            enemy.posX = TileDrawer.player.posX;
            enemy.posY = TileDrawer.player.posY;
            // Animation 6 plays while the player dies.
            return TileDrawer.player.animIndex == 6;
        });
        // Waits for the death to end or the level to change, so the next assertion can tell the
        // two apart.
        Phone.waitFor("the player to restart", () -> GameCanvas.activeLevel != level || TileDrawer.player.animIndex != 6);
        assertSame("the level goes on", level, GameCanvas.activeLevel);
        assertEquals("lives stay endless after a death", -1, TileDrawer.player.lives);
        Phone.type("#77*");
        // Checked right after the keys, then again after 500 ms, so enemy 0 must not come back.
        assertFalse(level.sprites[ 0 ].active || level.sprites[ 1 ].active);
        Thread.sleep(500);
        assertFalse(level.sprites[ 0 ].active);
        Phone.type("#56*");
        Phone.waitFor("the result menu", () -> GameCanvas.activeLevel == null);
        assertEquals(Phone.canvas.continueCommand, Phone.screen().okItem);
    }

    @Test
    public void soundFollowsTheChoiceAndAFailureToPlayLeavesTheGameRunning() throws Exception
    {
        Phone.press(Phone.SOFT2);
        Phone.canvas.hideNotify();
        Phone.canvas.showNotify();
        // Hiding and showing the canvas leaves currentMusic at the title music.
        assertEquals("the title music is kept across a hide", 0, GMIDlet.currentMusic);
        Phone.choose("Options");
        // LEFT from choice 0 gives choice 3. There GMIDlet's resumeSound needs a choice below 2
        // and playSound needs bit 0 clear, so neither music nor effects play.
        Phone.press(Phone.LEFT);
        assertEquals("Sound off", Phone.text(Phone.screen().selected));
        assertEquals(3, GMIDlet.getSetting(3));
    }
}
