/*
 * Checks the smaller rules the game rests on by calling its classes directly with hand-built data
 * instead of driving the menus. The emulator starts once for the whole class, so every test shares
 * the running canvas, the loaded images, the fonts and the static game state. Tests that change
 * round, score or GMIDlet.images put them back. Byte streams written with DataOutputStream feed
 * the loaders, so each expected value follows from the bytes written. Drawing runs through
 * Phone.draw, which sets GMIDlet.graphics to a test image on the emulator's event thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // Runs once before all tests: a fresh start with no record store, so images and fonts are
        // loaded and Phone.canvas is set.
        Phone.fresh();
    }

    @Test
    public void aSlotByteDecodesToWhatWasEncoded()
    {
        // Encoding 2 with the arguments 1 and 1 gives 0x81, 129, and decoding 0x81 with the same
        // two arguments gives back 2.
        assertEquals(0x81, GameCanvas.encodeByte(1, 1, 2));
        assertEquals(2, GameCanvas.decodeByte(1, 1, 0x81));
    }

    @Test
    public void addScoreInsertsInOrderAndRejectsWhatDoesNotFit() throws Exception
    {
        // The list is set into the canvas by reflection, and the same arrays are checked
        // afterwards, so addScore must write into them.
        long[] scores = new long[] {50, 30, 0, 0, 0};
        String[] names = new String[ 5 ];
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("highScores");
        f.setAccessible(true);
        f.set(Phone.canvas, scores);
        f = GameCanvas.class.getDeclaredField("highScoreNames");
        f.setAccessible(true);
        f.set(Phone.canvas, names);
        // 40 goes in at index 1, between 50 and 30, and the lower entries shift down.
        assertEquals(1, Phone.canvas.addScore(40));
        assertArrayEquals(new long[] {50, 40, 30, 0, 0}, scores);
        // 0 beats no entry and is rejected with -1; 60 goes first; 10 takes the last free place,
        // index 4; then 5 is lower than the lowest entry, 10, and is rejected.
        assertEquals(-1, Phone.canvas.addScore(0));
        assertEquals(0, Phone.canvas.addScore(60));
        assertEquals(4, Phone.canvas.addScore(10));
        assertEquals(-1, Phone.canvas.addScore(5));
        assertArrayEquals(new long[] {60, 50, 40, 30, 10}, scores);
    }

    @Test
    public void progressNamesTheLastLevelOfTheRoundBeforeAStreak() throws Exception
    {
        GameCanvas.level = 0;
        GameCanvas.score = 4321;
        GameCanvas.round = 2;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // saveProgress writes from the statics just set, and readLevelInfo reads that back into
        // the two strings.
        TileDrawer.saveProgress(new DataOutputStream(bytes));
        String[] texts = new String[ 2 ];
        assertEquals(GameCanvas.levelsPerRound, TileDrawer.readLevelInfo(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), texts));
        assertEquals("Level: 2-2", texts[ 0 ]);
        assertEquals("Score: 4321", texts[ 1 ]);
        // Score and round are shared statics, so the later tests get them back at 0.
        GameCanvas.score = 0;
        GameCanvas.round = 0;
    }

    @Test
    public void animationsStepByTicksAndActOnTheirEndFlags()
    {
        // A fresh region from sprite template 1; the test sets the end flag of animation 0 at
        // frames[0][5].
        Region r = new Region(Region.sprites[ 1 ]);
        r.start();
        r.reset();
        r.frames[ 0 ][ 5 ] = 2;
        r.setAnim(0, false);
        // One update applies the animation's velocity of 5, so the region moves from 0 to 5.
        r.update();
        assertEquals(5, r.velX);
        assertEquals(5, r.posX);
        // After 1 + 11 updates the region is still active; the 13th update ends the animation.
        for (int i = 0; i < 11; i++)
        {
            r.update();
        }
        assertTrue(r.active);
        r.update();
        assertFalse("flag 2 ends the animation inactive", r.active);
        assertEquals(-1, r.animIndex);
        // The earlier animation left the region inactive, so it is made active before animation 0
        // is reused with flag 4.
        r.active = true;
        r.frames[ 0 ][ 5 ] = 4;
        r.setAnim(0, false);
        for (int i = 0; i < 14; i++)
        {
            r.update();
        }
        assertFalse("flag 4 stops the region", r.running);
        r.frames[ 0 ][ 5 ] = 2;
        // Flag 2 is put back, and a second region starts animation 0 as a queued one, for 13
        // updates.
        Region queued = new Region(Region.sprites[ 1 ]);
        queued.start();
        queued.setAnim(0, true);
        for (int i = 0; i < 13; i++)
        {
            queued.update();
        }
        assertFalse("a queued animation ends with no current one", Region.isAnimActive(queued.queuedAnim));
    }

    @Test
    public void aPieceGivesWayOnlyWhenAllFourQuartersAreWalkedOver()
    {
        // A piece built from sprite template 5, placed at (100, 50), the same height as the
        // player.
        Region piece = new Region(true);
        piece.copyFrom(Region.sprites[ 5 ]);
        piece.posX = 100;
        piece.posY = 50;
        Region player = new Region(Region.sprites[ 0 ]);
        // Facing 1 walks the player right across the piece in steps of 3 from x 80.
        player.forcedFacing = 1;
        player.posY = 50;
        boolean done = false;
        int x;
        for (x = 80; !done && x < 140; x += 3)
        {
            player.posX = x;
            done = piece.collideWith(player);
        }
        assertTrue(done);
        // The loop adds 3 once more after the step that returns true, so x - 3 is the position
        // that finished the piece: 107.
        assertEquals("the player's right edge reaches the piece's", 107, x - 3);
        // At y 70 the player is off the piece's row, and nothing gives way.
        player.posY = 70;
        assertFalse(piece.collideWith(player));
        player.posY = 50;
        // Facing 3 walks the other way, from x 130 down, and must also finish the piece.
        player.forcedFacing = 3;
        done = false;
        for (x = 130; !done && x > 60; x -= 3)
        {
            player.posX = x;
            done = piece.collideWith(player);
        }
        assertTrue(done);
    }

    @Test
    public void theMapGivesTileFlagsCornerMasksAndLadders() throws Exception
    {
        // A map of 176 by 146 pixels, loaded from hand-written bytes: a size and cells, then flag
        // pairs, tile 3 to 16 and tile 4 to 32, then one tile with a corner byte, tile 5 with
        // 0xE4.
        TileMap map = new TileMap(176, 146);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(4);
        out.writeShort(2);
        out.write(new byte[] {1, 3, 4, 5, 6, 4, 3, 3});
        out.writeByte(0);
        out.writeByte(3);
        out.writeByte(0);
        out.writeShort(2);
        out.write(new byte[] {3, 16, 4, 32});
        out.writeShort(1);
        out.write(new byte[] {5, (byte)0xE4});
        out.writeShort(0);
        map.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // The bounds are set before the lookups, because the later call with a second height
        // checks that bounds decide which rows are in range.
        map.setBounds(0, 0, 1, 1);
        assertEquals(16, map.getCollisionFlags(8, 2));
        assertEquals(32, map.getCollisionFlags(14, 5));
        assertEquals("tile 5's corners: 0, 1, 2, 3", 0, map.getCollisionFlags(18, 1));
        assertEquals(1, map.getCollisionFlags(22, 1));
        assertEquals(2, map.getCollisionFlags(19, 4));
        assertEquals(3, map.getCollisionFlags(23, 5));
        assertEquals(0, map.getCollisionFlags(30, 2));
        assertEquals("the ladder one cell right, centred", 15, map.findLadderX(8, 2));
        assertEquals(Integer.MAX_VALUE, map.findLadderX(14, 20));
        // A region from sprite template 4 is moved over the map, and checkCollision collects the
        // flags of what it touches.
        Region r = new Region(Region.sprites[ 4 ]);
        r.posX = 12;
        r.posY = 10;
        assertEquals(16 | 32, map.checkCollision(r, false));
        r.posX = 20;
        map.checkCollision(r, false);
        assertEquals("flags are gathered, never cleared", 16 | 32 | 3, r.flags);
        assertEquals("the first column's left neighbour wraps", Integer.MAX_VALUE, map.findLadderX(0, 2));
        // Moving the map's offset by 3 changes which quarter of tile 5 the same point falls in, so
        // the result becomes 1.
        map.offset = 3;
        assertEquals("the offset moves the quarter too", 1, map.getCollisionFlags(18, 1));
        map.offset = 0;
        map.setBounds(0, 1, 1, 2);
        assertEquals("the second map height is in bounds", 16, map.getCollisionFlags(8, 14));
    }

    @Test
    public void eachLevelFileReadsToItsEnd() throws Exception
    {
        // loadLevel is private, so it is called by reflection on a new TileDrawer for each level
        // resource "/0", "/1" and so on.
        java.lang.reflect.Method load = TileDrawer.class.getDeclaredMethod("loadLevel", DataInputStream.class);
        load.setAccessible(true);
        for (int level = 0; level < GameCanvas.levelsPerRound; level++)
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + level));
            load.invoke(new TileDrawer(Phone.canvas), in);
            // Nothing left in the stream means the loader read every byte of the file.
            assertEquals(0, in.available());
        }
        // The loop runs once for each level in a round, and this checks that there are two.
        assertEquals(2, GameCanvas.levelsPerRound);
    }

    @Test
    public void anEnemyChasesAVisiblePlayerOverTheWaypoints() throws Exception
    {
        Target[] targets = new Target[ 3 ];
        // Each row is a waypoint: x, y, then the indices of its neighbours. Waypoint 0 at (50, 50)
        // links to 1 at (100, 50) and 2 at (0, 50).
        int[][] config = {{50, 50, 1, 2}, {100, 50, 0}, {0, 50, 0}};
        for (int i = 0; i < 3; i++)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(config[ i ][ 0 ]);
            out.writeShort(config[ i ][ 1 ]);
            out.writeShort(config[ i ].length - 2);
            for (int j = 2; j < config[ i ].length; j++)
            {
                out.writeShort(config[ i ][ j ]);
            }
            // The same trailing short and two bytes close each waypoint's stream.
            out.writeShort(1);
            out.writeByte(1);
            out.writeByte(0);
            targets[ i ] = new Target();
            targets[ i ].readConfig(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        }
        Target.targets = targets;
        Enemy enemy = new Enemy();
        enemy.copyFrom(Region.sprites[ 6 ]);
        enemy.maxSpeed = 2;
        Region player = new Region(Region.sprites[ 0 ]);
        // The player is seen from waypoint 0 and stands at x 0, over waypoint 2.
        targets[ 0 ].player = player;
        player.posX = 0;
        player.posY = 50;
        assertSame(targets[ 2 ], targets[ 0 ].chooseTarget(enemy, null));
        // The enemy heads left at its speed of 2, and 25 steps cover the 50 pixels to waypoint 2.
        assertEquals(-2, enemy.velX);
        assertEquals(25, enemy.stepsLeft);
        player.posX = 100;
        assertSame(targets[ 1 ], targets[ 0 ].chooseTarget(enemy, null));
        // With the player at x 100, waypoint 1 is chosen, the enemy is expected at waypoint 0's x
        // of 50, and it heads right at 2.
        assertEquals(50, enemy.posX);
        assertEquals(2, enemy.velX);
    }

    @Test
    public void enemyAttributesReadTheScriptAndCapTheRoundsSpeedUp() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // An attribute stream: a two-byte script, a counted block that gives 4 lives and 7 shots,
        // sprite index 6, and one more pair.
        out.writeShort(2);
        out.write(new byte[] {2, 40});
        out.writeShort(3);
        out.write(new byte[] {0, 4, 1, 7, 4, 0, 3});
        out.writeByte(6);
        out.writeShort(1);
        out.write(new byte[] {8, 2});
        // The round starts at 0x7f, 127, to see the cap: reading takes it down to 0x7e, and the
        // speed comes out as 0x7f.
        GameCanvas.round = 0x7f;
        Enemy enemy = new Enemy();
        enemy.readAttributes(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("past the cap the round count drops back", 0x7e, GameCanvas.round);
        // Round is a shared static, so it is set back to 0 before the other checks.
        GameCanvas.round = 0;
        assertArrayEquals(new byte[] {2, 40}, enemy.script);
        assertEquals(4, enemy.lives);
        assertEquals(7, enemy.shotsLeft);
        assertEquals(6, enemy.spriteIndex);
        assertEquals(0x7f, enemy.maxSpeed);
        enemy.maxSpeed = 0;
        // reset sets maxSpeed again from what the attributes gave, not from the 0 written before
        // it.
        enemy.reset();
        assertEquals("reset restores the speed", 0x7f, enemy.maxSpeed);
    }

    @Test
    public void textWrapsAtSpacesWithinTheWidth()
    {
        String text = "one two three four five six seven";
        // Wraps with font 1 at 60 pixels; joining the lines must give the text back, so no
        // character is lost at a break.
        String[] lines = Menu.wrapText(text, 60, 1);
        assertTrue(lines.length > 1);
        assertEquals(text, String.join("", lines).trim());
        for (int i = 0; i < lines.length; i++)
        {
            // Each line, trimmed of its spaces, is narrower than the width.
            assertTrue(lines[ i ], GMIDlet.stringWidth(1, lines[ i ].trim()) < 60);
        }
        assertArrayEquals(new String[] {"short"}, Menu.wrapText("short", 60, 1));
        Menu menu = new Menu(168, 176, -1, -1);
        // One entry with two strings adds two items to the menu.
        menu.addEntry(2, -1, new String[] {"one", "two"});
        assertEquals(2, menu.items.size());
    }

    @Test
    public void theSelectionSkipsTextAndWrapsAround() throws Exception
    {
        // A title, a selectable widget, a text and a second selectable widget; selectFirst marks
        // the first selectable one, not the title.
        Menu menu = new Menu(168, 176, -1, -1);
        menu.addEntry(1, "title");
        Widget first = new Widget(0, 4);
        Widget last = new Widget(0, 1);
        menu.addItem(first);
        menu.addEntry(1, "text");
        menu.addItem(last);
        menu.selectFirst();
        assertSame(first, menu.selected);
        // keyCodes[8] moves down, passing over the text entry; keyCodes[7] moves up.
        menu.handleKey(GMIDlet.keyCodes[ 8 ]);
        assertSame(last, menu.selected);
        menu.handleKey(GMIDlet.keyCodes[ 8 ]);
        assertSame("down from the last wraps to the top", menu.items.elementAt(0), menu.selected);
        menu.handleKey(GMIDlet.keyCodes[ 7 ]);
        // From the top entry, up goes round to the last widget.
        assertSame(last, menu.selected);
    }

    @Test
    public void widgetsMeasureByTheirType()
    {
        // All text measurements use the fonts that loadFont set from the game data.
        int h = GMIDlet.fontHeight(1);
        assertEquals(GMIDlet.fontHeight(0) - 2, new Widget(7, "1: ", "x", 72).getHeight());
        Widget lines = new Widget(8, null, new String[] {"a", "b", "c"});
        // Three lines of font 1 take the font height plus 2 each.
        assertEquals(3 * (h + 2), lines.getHeight());
        Widget a = new Widget(1, null, "ab");
        Widget b = new Widget(1, null, "cde");
        Widget row = new Widget(9, null, new Widget[] {a, b});
        // A row of widgets is as wide as its parts together and as high as the font.
        assertEquals(a.getWidth() + b.getWidth(), row.getWidth());
        assertEquals(h, row.getHeight());
        Widget icon = new Widget(10, -1, new byte[] {0, 0});
        // An icon is 8 high and 8 + 4 wide.
        assertEquals(8 + 4, icon.getWidth());
        assertEquals(8, icon.getHeight());
        // A labelled image widget is as high as image 3.
        assertEquals(GMIDlet.imageHeight(3), new Widget(4, null, new Object[] {"label", new byte[] {3, 0}}).getHeight());
    }

    @Test
    public void widgetsPaintHeadersAndIndexedLines() throws Exception
    {
        // Both widgets paint into an offscreen image through Phone.draw, so GMIDlet.graphics is
        // this graphics.
        Graphics g = Image.createImage(176, 60).getGraphics();
        Widget selector = new Widget(0, null, new Widget(1, null, "x"));
        // With a header set, painting moves the graphics and must move it back, so the translation
        // ends at 0.
        selector.headerIndex = 18;
        Phone.draw(g, () -> {
            selector.paint(g, 17);
            new Widget(8, new int[] {4, 3}, null).paint(g, 17);
        });
        assertEquals("the header's shift is undone", 0, g.getTranslateY());
    }

    @Test
    public void regionsDrawMirroredAndTurnedCells() throws Exception
    {
        // A 4 by 4 sheet, all blue with red only at the top-left pixel, so the row read back shows
        // where that pixel landed.
        int[] pixels = new int[ 16 ];
        java.util.Arrays.fill(pixels, 0xff0000ff);
        pixels[ 0 ] = 0xffff0000;
        Image sheet = Image.createRGBImage(pixels, 4, 4, false);
        // Slot 1 holds the mirrored sheet, the same layout GMIDlet.loadImages gives each sprite
        // image.
        Image[] images = {sheet, Image.createImage(sheet, 0, 0, 4, 4, Sprite.TRANS_MIRROR)};
        Image target = Image.createImage(40, 4);
        Region r = new Region();
        r.pointData = new byte[] {0, 0, 4, 4};
        r.frameWidth = 4;
        r.variants = new byte[][] {{2, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0}};
        r.forcedFacing = 3;
        r.posX = 20;
        r.start();
        Phone.draw(target.getGraphics(), () -> {
            // GMIDlet.images is swapped for the two test images and restored in finally, so later
            // tests keep the game's images even if a draw fails.
            Image[] held = GMIDlet.images;
            GMIDlet.images = images;
            try
            {
                r.draw(0, 0);
                r.variants = new byte[][] {{4, 0, 0, 0, 0, 0, 0, 0}};
                r.forcedFacing = 1;
                r.draw(0, 0);
            }
            finally
            {
                GMIDlet.images = held;
            }
        });
        int[] row = new int[ 40 ];
        // Only the top row is read; with the alpha masked off, red marks each drawn corner.
        target.getRGB(row, 0, 40, 0, 0, 40, 1);
        assertEquals("facing left, the first cell is mirrored", 0xff0000, row[ 19 ] & 0xffffff);
        assertEquals("and so is the second", 0xff0000, row[ 9 ] & 0xffffff);
        assertEquals("an up sprite facing right turns clockwise", 0xff0000, row[ 23 ] & 0xffffff);
    }
}
