/*
 * Builds every resource file the game loads and writes them into the folder named by the first
 * argument. main sets the shared dir first, then calls the writers in turn. Each writer fills an
 * Out, which is a DataOutputStream over an in-memory buffer, with big-endian bytes, shorts and
 * ints, length-prefixed PNGs and UTF strings, then saves it under a file name inside dir. Sprite
 * keeps its points, variants and animations in three separate buffers with counters, so each count
 * can be written ahead of its data. The level writer refers to sprites by the index constants and
 * to tiles by the tile codes.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources (images, fonts, sounds, texts, sprites and levels) into the folder
 * named by its argument, in the formats that the game's readers fix. Art and sound are
 * placeholders: single-colour rectangles and one-note clips. Run: java tools/MakeResources.java DIR
 */
public class MakeResources
{
    /**
     * Output folder shared by every save; main must set it before any writer runs.
     */
    static File dir;

    /** Byte stream with the writes the resources need. */
    static class Out extends DataOutputStream
    {
        /**
         * Each Out owns its own ByteArrayOutputStream, which bytes() reaches through the inherited
         * out field.
         */
        Out()
        {
            super(new ByteArrayOutputStream());
        }

        /**
         * Returns a copy of everything written so far, so writing can go on afterwards, as
         * Sprite.write does with its part buffers.
         */
        byte[] bytes()
        {
            return ((ByteArrayOutputStream)out).toByteArray();
        }

        /**
         * writeByte keeps only the low 8 bits, so 300 is stored as 44 and -42 as 0xD6; negative
         * offsets such as -42 come back only if the reader reads them as signed.
         */
        void bytes(int... values) throws IOException
        {
            for (int v : values)
            {
                writeByte(v);
            }
        }

        /**
         * Each value becomes two big-endian bytes from its low 16 bits.
         */
        void shorts(int... values) throws IOException
        {
            for (int v : values)
            {
                writeShort(v);
            }
        }

        /** An image as GMIDlet.loadImage reads it: an int length, then the PNG. */
        void image(int width, int height, int rgb) throws IOException
        {
            // TYPE_INT_RGB has no alpha channel, so every image is fully opaque.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < width; x++)
            {
                for (int y = 0; y < height; y++)
                {
                    image.setRGB(x, y, rgb);
                }
            }
            image(image);
        }

        void image(BufferedImage image) throws IOException
        {
            // The PNG is encoded into its own buffer first because its length must be written
            // before it.
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            writeInt(png.size());
            write(png.toByteArray());
        }

        /** A short count of strings, then each as UTF (GMIDlet.readStrings). */
        void strings(String... strings) throws IOException
        {
            // writeUTF puts a 2-byte length before modified UTF-8, so each umlaut in the German
            // texts takes two bytes. A string over 65535 encoded bytes throws
            // UTFDataFormatException.
            writeShort(strings.length);
            for (String s : strings)
            {
                writeUTF(s);
            }
        }

        void save(String name) throws IOException
        {
            // Replaces any existing file of that name; try-with-resources closes it even if the
            // write fails.
            try (FileOutputStream file = new FileOutputStream(new File(dir, name)))
            {
                file.write(bytes());
            }
        }
    }

    // Sprite indices in /spr; 0 to TILE_INDEX are shared by every level
    static final int PLAYER = 0, CLOUD = 1, BOSS = 2, MENU_ENEMY = 3, BONUS = 4, PIECE = 5, ENEMY_A = 6, ENEMY_B = 7, TORCH = 8;
    /**
     * Equals 4, so sprites 0 to 4 are common, and it is the last byte of the index list in /l.
     */
    static final int TILE_INDEX = BONUS;
    /**
     * Matches the image files s0 to s9: the logo is resource 0 and the nine sprites are resources
     * 1 to 9.
     */
    static final int SPRITE_FILES = 10;
    /**
     * Counts the images written after the logo in /l: six placeholders and the tile sheet.
     */
    static final int IMAGES = 7;
    /**
     * Frequencies run from 330 Hz up to 330 + 40 * 19 = 1090 Hz.
     */
    static final int SOUNDS = 20;

    // Tiles: 1 sky, 2 spare, 3 floor, 4 ladder, 5 plate, 6 wall
    static final int SKY = 1, FLOOR = 3, LADDER = 4, PLATE = 5, WALL = 6;
    /**
     * With 6-pixel tiles the map is 240 by 180 pixels. Pixel y 126 is the top of row 21 (21 * 6),
     * which is where feet stand.
     */
    static final int COLUMNS = 40, ROWS = 30;
    static final int[] FLOOR_ROWS = {9, 15, 21};
    /**
     * Rows below 27 are filled with wall, so the playfield ends at row 27.
     */
    static final int GROUND_ROW = 27;

    public static void main(String[] args) throws IOException
    {
        // With no argument, args[0] throws ArrayIndexOutOfBoundsException. If mkdirs fails, the
        // first save throws FileNotFoundException.
        dir = new File(args[0]);
        dir.mkdirs();
        writeImages();
        writeFont();
        writeSprites();
        writeTexts();
        // Level 0 stacks two pieces at x 150 (y 54 above y 90), which share one plate. Its enemies
        // start at waypoints 2 and 6, that is (219, 54) and (219, 90). Level 1 starts them at
        // waypoints 0 and 9.
        writeLevel(0, new int[][] {{120, 126}, {150, 54}, {150, 90}}, new int[] {2, 6});
        writeLevel(1, new int[][] {{96, 126}, {198, 90}}, new int[] {0, 9});
    }

    static void writeImages() throws IOException
    {
        // /lm holds two length-prefixed images back to back with no count before them; /br holds
        // one.
        Out out = new Out();
        out.image(120, 80, 0x3060a0);
        out.image(16, 8, 0xe0a020);
        out.save("lm");
        out = new Out();
        out.image(100, 60, 0x2040c0);
        out.save("br");

        out = new Out();
        out.writeShort(1);
        // Key codes, negated: 7 up, 8 down, 9 left, 10 right, 3 fire, 4 select, 11 left soft
        // key (OK, pause), 12 right soft key (back), 1 the right soft key
        out.bytes(0, 7, 0, 5, 5, 0, 0, 1, 2, 3, 4, 6, 7);
        // These counts come just before the logo and the seven images that follow it.
        out.bytes(SPRITE_FILES, IMAGES);
        logo(out);
        out.image(8, 8, 0x808080);
        out.image(176, 176, 0xf0e8c0); // menu background
        out.image(176, 176, 0xd8e8f8); // its replacement
        out.image(16, 16, 0xc04000); // page arrows
        out.image(8, 8, 0x808080);
        out.image(8, 8, 0x808080);
        // Tile sheet, 6 x 6 cells of 6 pixels; frame t - 1 is tile t
        BufferedImage sheet = new BufferedImage(36, 36, BufferedImage.TYPE_INT_RGB);
        int[] colours = {0xa0d0ff, 0x8080c0, 0x806040, 0xe0c040, 0x909090, 0x404040};
        for (int frame = 0; frame < 36; frame++)
        {
            for (int x = 0; x < 6; x++)
            {
                for (int y = 0; y < 6; y++)
                {
                    // Math.min clamps the colour index, so frames 5 to 35 all use the last colour.
                    sheet.setRGB(frame % 6 * 6 + x, frame / 6 * 6 + y, colours[Math.min(frame, colours.length - 1)]);
                }
            }
        }
        out.image(sheet);
        // levelsPerRound, player, cloud, boss, menu enemy, bonus
        out.bytes(2, PLAYER, CLOUD, BOSS, MENU_ENEMY, TILE_INDEX);
        // Sounds: one short note each
        out.writeByte(SOUNDS);
        for (int i = 0; i < SOUNDS; i++)
        {
            // Each clip is prefixed by its int length, like the images.
            byte[] wav = wav(330 + 40 * i);
            out.writeInt(wav.length);
            out.write(wav);
        }
        out.save("l");
    }

    /** The loading logo: 21 variants, a bar that grows with the loading steps. */
    static void logo(Out out) throws IOException
    {
        // Resource 0, so its image is saved as s0. It is 84 pixels wide, the width of the fullest
        // bar.
        Sprite logo = new Sprite(0, 84, 12, 0x2050d0);
        for (int v = 0; v <= 20; v++)
        {
            // Point v is 4 * (v + 1) pixels wide, so it grows from 4 to 84 across the 21 points.
            logo.point(0, 0, 4 * (v + 1), 12);
        }
        for (int v = 0; v <= 20; v++)
        {
            // Each variant draws point v at (-42, 0), so the bar starts at the left edge of an
            // 84-pixel frame centred on its origin.
            logo.variant(0, 42, 0, 42, 13, v, -42, 0);
        }
        // The steps are pairs of (1 tick, variant v), 21 pairs in 42 shorts, showing each stage
        // for one tick.
        int[] steps = new int[42];
        for (int v = 0; v <= 20; v++)
        {
            steps[2 * v] = 1;
            steps[2 * v + 1] = v;
        }
        logo.anim(4, 0, steps);
        logo.write(out);
        logo.writeImage();
    }

    /** A 0.15 second note: 8 kHz, 8-bit mono WAV. */
    static byte[] wav(int frequency) throws IOException
    {
        // 1200 samples at 8000 Hz last 0.15 s.
        int samples = 1200;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // WAV fields are little-endian while DataOutputStream writes big-endian, hence
        // reverseBytes. The 36 covers "WAVE" (4), the fmt chunk (24) and the data header (8).
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        // fmt chunk: size 16, PCM format 1, 1 channel, 8000 samples/s, 8000 bytes/s, 1 byte per
        // frame, 8 bits.
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short)1));
        out.writeShort(Short.reverseBytes((short)1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short)1));
        out.writeShort(Short.reverseBytes((short)8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++)
        {
            // 8-bit WAV samples are unsigned around 128, so an amplitude of 40 keeps values
            // between 88 and 168. At 330 Hz one period is about 24 samples.
            out.writeByte(128 + (int)(40 * Math.sin(2 * Math.PI * frequency * i / 8000)));
        }
        return bytes.toByteArray();
    }

    /** Fonts 0 menus, 1 texts, 2 and 3 unused, 4 status bar digits, 5 score pop-ups. */
    static void writeFont() throws IOException
    {
        Out out = new Out();
        // Six entries, each three bytes and then an int colour, in the order of the font comment
        // above.
        out.writeByte(6);
        int[][] fonts = {{0, 1, 0, 0x202080}, {0, 0, 8, 0x000000}, {0, 0, 8, 0}, {0, 0, 8, 0}, {32, 1, 8, 0xffffff}, {0, 1, 8, 0xff0000}};
        for (int[] font : fonts)
        {
            out.bytes(font[0], font[1], font[2]);
            out.writeInt(font[3]);
        }
        out.save("font");
    }

    /** A sprite definition as Region.readDefinition reads it, and its image file /s r. */
    static class Sprite
    {
        /**
         * resource is both the first byte of the definition and the number in the image file name
         * s<resource>.
         */
        final int resource, width, height, rgb;
        /**
         * Separate buffers let write emit each count before the data that was collected into them.
         */
        final Out points = new Out(), variants = new Out(), anims = new Out();
        int pointCount, variantCount, animCount;

        Sprite(int resource, int width, int height, int rgb)
        {
            this.resource = resource;
            this.width = width;
            this.height = height;
            this.rgb = rgb;
        }

        void point(int x, int y, int w, int h) throws IOException
        {
            // All four values are bytes, so coordinates or sizes over 255 wrap.
            points.bytes(x, y, w, h);
            pointCount++;
        }

        /** Native direction, left, top, right and bottom reach, then point, dx, dy per cell. */
        void variant(int dir, int left, int top, int right, int bottom, int... cells) throws IOException
        {
            // The count is cells.length / 3, so cells come in triples; player variant 4 passes six
            // values, which is two cells.
            variants.bytes(dir, left, top, right, bottom, cells.length / 3);
            variants.bytes(cells);
            variantCount++;
        }

        /** Mode 4 steps are ticks and variant; mode 0 steps ticks, dx, dy (and variant with 0x10). */
        void anim(int mode, int repeat, int... steps) throws IOException
        {
            anims.bytes(mode, repeat, 0);
            // The count is the number of shorts, not of steps; the steps (3, 0, 3, 1) give 4.
            anims.writeShort(steps.length);
            anims.shorts(steps);
            animCount++;
        }

        void write(Out out) throws IOException
        {
            // Layout: resource and point count as bytes, the points, the variant count as a byte
            // (so at most 255), the variants, the animation count as a short, the animations.
            out.bytes(resource, pointCount);
            out.write(points.bytes());
            out.writeByte(variantCount);
            out.write(variants.bytes());
            out.writeShort(animCount);
            out.write(anims.bytes());
        }

        void writeImage() throws IOException
        {
            Out out = new Out();
            // An image file is a byte 1 followed by one length-prefixed PNG.
            out.writeByte(1);
            out.image(width, height, rgb);
            out.save("s" + resource);
        }
    }

    static void writeSprites() throws IOException
    {
        // Sized to TORCH + 1, and every slot is filled below; an empty slot would throw in the
        // write loop.
        Sprite[] sprites = new Sprite[9];

        // Player: 0 walk, 1 climb up, 2 climb down, 3 and 4 step off a ladder, 5 throw, 6 die,
        // 7 throw up, 8 dance, 9 throw down
        Sprite s = sprites[PLAYER] = new Sprite(1, 10, 16, 0x2040ff);
        s.point(0, 0, 10, 16);
        s.point(0, 0, 10, 15);
        s.point(0, 0, 8, 16);
        s.point(0, 0, 4, 2);
        s.point(0, 0, 10, 8);
        s.point(0, 0, 10, 4);
        // Offsets of (-5, -16) centre the 10 by 16 body on its origin with its bottom on it, so
        // the origin marks the feet.
        s.variant(2, 5, 16, 5, 1, 0, -5, -16);
        s.variant(2, 5, 16, 5, 1, 1, -5, -15);
        s.variant(2, 5, 16, 5, 1, 2, -4, -16);
        s.variant(2, 5, 16, 5, 1, 2, -3, -16);
        // Adds point 3 (4 by 2) at (5, -12), just right of the body, on top of the standing frame.
        s.variant(2, 5, 16, 5, 1, 0, -5, -16, 3, 5, -12);
        s.variant(2, 5, 16, 5, 1, 4, -5, -8);
        s.variant(2, 5, 16, 5, 1, 5, -5, -4);
        // The standing frame raised 3 pixels (-19 instead of -16).
        s.variant(2, 5, 16, 5, 1, 0, -5, -19);
        // Walk alternates variants 0 and 1 every 3 ticks; repeat 0 here, and 1 for the one-shot
        // animations such as dying.
        s.anim(4, 0, 3, 0, 3, 1);
        s.anim(4, 0, 3, 2, 3, 3);
        s.anim(4, 0, 3, 3, 3, 2);
        // One mode 0 step: 1 tick, dx 0, dy 1.
        s.anim(0, 1, 1, 0, 1);
        s.anim(0, 1, 1, 0, 1);
        s.anim(4, 1, 3, 4, 3, 4);
        // Dying alternates the short variants 5 and 6 every 4 ticks.
        s.anim(4, 1, 4, 5, 4, 6, 4, 5, 4, 6);
        s.anim(4, 1, 3, 4, 3, 4);
        s.anim(4, 0, 3, 0, 3, 7);
        s.anim(4, 1, 3, 4, 3, 4);

        // Cloud: 0 right, 1 up, 2 left, 3 down
        s = sprites[CLOUD] = new Sprite(2, 8, 8, 0xe0e0e0);
        s.point(0, 0, 8, 8);
        // The 8 by 8 image sits between y -12 and -4, above the origin.
        s.variant(0, 4, 12, 4, 1, 0, -4, -12);
        // Each direction is a single step of 12 ticks moving 5 pixels along one axis.
        s.anim(0, 1, 12, 5, 0);
        s.anim(0, 1, 12, 0, -5);
        s.anim(0, 1, 12, -5, 0);
        s.anim(0, 1, 12, 0, 5);

        // Menu figures: walk 0 sets the speed, mirrored when they face left
        sprites[BOSS] = walker(3, 16, 20, 0xa02020);
        sprites[MENU_ENEMY] = walker(4, 10, 12, 0x20a020);

        // Bonus item and icons: animation k shows variant k
        s = sprites[BONUS] = new Sprite(5, 8, 8, 0xffc000);
        s.point(0, 0, 8, 8);
        s.point(0, 0, 8, 6);
        s.point(0, 0, 6, 8);
        s.point(0, 0, 6, 6);
        for (int k = 0; k < 16; k++)
        {
            // The 16 variants cycle through the four points (k % 4).
            s.variant(0, 4, 8, 4, 1, k % 4, -4, -8);
        }
        for (int k = 0; k < 16; k++)
        {
            // Animation k flips between variants k and k + 1, wrapping so that animation 15 shows
            // 15 and then 0.
            s.anim(4, 0, 4, k, 4, (k + 1) % 16);
        }

        // Piece: four quarters (points 0 to 3) that the player presses down
        s = sprites[PIECE] = new Sprite(6, 24, 6, 0xc06020);
        for (int q = 0; q < 4; q++)
        {
            // Quarter q is the 6 by 6 cell starting at x = 6 * q of the 24 by 6 image.
            s.point(6 * q, 0, 6, 6);
        }
        // Variant 0 lays the quarters at x -12, -6, 0 and 6, centring the piece with its bottom at
        // the origin. Variant 1 is the same one pixel lower (-5).
        s.variant(0, 12, 6, 12, 1, 0, -12, -6, 1, -6, -6, 2, 0, -6, 3, 6, -6);
        s.variant(0, 12, 6, 12, 1, 0, -12, -5, 1, -6, -5, 2, 0, -5, 3, 6, -5);
        s.anim(4, 0, 5, 0, 5, 0);
        // Shows the lowered variant for 2 ticks, then returns to variant 0, once.
        s.anim(4, 1, 2, 1, 2, 0);

        // Enemies: 0 walk, 1 climb, 2 frozen, 3 die, 4 the script's action, 5 reappear
        sprites[ENEMY_A] = enemy(7, 0x208020);
        sprites[ENEMY_B] = enemy(8, 0x8020a0);

        // Torch, a level's animated block
        s = sprites[TORCH] = new Sprite(9, 4, 10, 0xff8000);
        s.point(0, 0, 4, 10);
        s.point(0, 0, 4, 8);
        s.variant(0, 2, 10, 2, 1, 0, -2, -10);
        s.variant(0, 2, 10, 2, 1, 1, -2, -8);
        s.anim(4, 1, 3, 0, 3, 1);

        Out out = new Out();
        // A short count, then every definition; each sprite also saves its own image file, s1 to
        // s9.
        out.writeShort(sprites.length);
        for (Sprite sprite : sprites)
        {
            sprite.write(out);
            sprite.writeImage();
        }
        out.save("spr");
    }

    static Sprite walker(int resource, int width, int height, int rgb) throws IOException
    {
        Sprite s = new Sprite(resource, width, height, rgb);
        // The second point is one pixel shorter, for a bob.
        s.point(0, 0, width, height);
        s.point(0, 0, width, height - 1);
        s.variant(2, width / 2, height, width / 2, 1, 0, -width / 2, -height);
        // The offset -height + 1 keeps the shorter frame's bottom at y 0, like the full one.
        s.variant(2, width / 2, height, width / 2, 1, 1, -width / 2, -height + 1);
        // Mode 0x10 steps are quadruples (ticks, dx, dy, variant): 3 ticks moving 2 right with
        // variant 0, then 3 ticks with variant 1.
        s.anim(0x10, 0, 3, 2, 0, 0, 3, 2, 0, 1);
        return s;
    }

    static Sprite enemy(int resource, int rgb) throws IOException
    {
        Sprite s = new Sprite(resource, 10, 12, rgb);
        s.point(0, 0, 10, 12);
        s.point(0, 0, 10, 11);
        s.point(0, 0, 10, 6);
        s.point(0, 0, 10, 3);
        for (int v = 0; v < 4; v++)
        {
            // Each offset is minus that point's height (12, 11, 6, 3), so every frame stands on
            // the origin.
            s.variant(2, 5, 12, 5, 1, v, -5, v == 0 ? -12 : v == 1 ? -11 : v == 2 ? -6 : -3);
        }
        // Walk: variant 1 for 1 tick, variant 0 for 3 ticks, variant 1 for 2 ticks.
        s.anim(4, 0, 1, 1, 3, 0, 2, 1);
        s.anim(4, 0, 3, 0, 3, 1);
        // Frozen holds variant 2 for 40 ticks, once.
        s.anim(4, 1, 40, 2);
        s.anim(4, 1, 3, 3, 3, 2, 3, 3);
        s.anim(4, 1, 4, 1, 4, 0, 4, 1);
        s.anim(4, 1, 3, 1, 3, 0);
        return s;
    }

    static void writeTexts() throws IOException
    {
        Out lang = new Out();
        // Each code listed here names a file text__<code>.txt written below.
        lang.strings("en", "de");
        lang.save("lang");
        // Both languages give each block the same number of entries in the same order, for example
        // 39 strings in block 0.
        writeLanguage("en", new String[] {
            "OK", "Exit", "Menu", "Options", "Play", "No high scores yet", "Continue", "Help", "About", "",
            "Game over", "Language", "English", "", "Back", "Select", "Change", "Resume", "Sound", "",
            "Empty", "", "Music and effects", "Clear", "Keep", "Version", "Load", "Save", "High scores", "Clear scores",
            "Clear all high scores?", "Loading...", "Score", "Music only", "Effects only", "Sound off", "Level complete", "Your score:", "Level"},
            new String[] {"Well done! Every piece is on its plate.", "No lives left.",
                "Walk over a piece to drop it one floor. Bring every piece down to its plate.",
                "Two pieces this time. Watch out for the purple one."},
            new String[] {"Left and right: walk", "Up and down: climb ladders", "5 or select: throw a cloud",
                "It freezes enemies", "Left soft key: pause"},
            new String[] {"Status bar", "Lives", "Lives left", "Clouds", "Clouds left to throw"},
            new String[] {"Bonus items", "Item", "Points", "Take it quickly", "Item", "Points", "It soon goes"},
            new String[] {"More items", "Item", "Points", "Take it quickly", "Item", "Points", "It soon goes"},
            new String[] {"A ladder and floor game.", "Placeholder art and sound."});
        writeLanguage("de", new String[] {
            "OK", "Beenden", "Menü", "Optionen", "Spielen", "Noch keine Bestenliste", "Weiter", "Hilfe", "Info", "",
            "Spiel vorbei", "Sprache", "Deutsch", "", "Zurück", "Wählen", "Ändern", "Fortsetzen", "Ton", "",
            "Leer", "", "Musik und Effekte", "Löschen", "Behalten", "Version", "Laden", "Speichern", "Bestenliste", "Liste löschen",
            "Alle Punkte löschen?", "Lädt...", "Punkte", "Nur Musik", "Nur Effekte", "Ton aus", "Level geschafft", "Deine Punkte:", "Level"},
            new String[] {"Gut gemacht! Jedes Teil liegt auf seiner Platte.", "Keine Leben mehr.",
                "Lauf über ein Teil, dann fällt es ein Stockwerk. Bring jedes Teil auf seine Platte.",
                "Diesmal zwei Teile. Vorsicht vor dem lila Gegner."},
            new String[] {"Links und rechts: laufen", "Hoch und runter: klettern", "5 oder Auswahl: Wolke werfen",
                "Sie friert Gegner ein", "Linke Softtaste: Pause"},
            new String[] {"Statusleiste", "Leben", "Übrige Leben", "Wolken", "Übrige Wolken"},
            new String[] {"Bonus", "Ding", "Punkte", "Schnell nehmen", "Ding", "Punkte", "Bald weg"},
            new String[] {"Mehr Bonus", "Ding", "Punkte", "Schnell nehmen", "Ding", "Punkte", "Bald weg"},
            new String[] {"Ein Spiel mit Leitern und Stockwerken.", "Platzhalter für Bild und Ton."});
    }

    /** Blocks: 0 texts, 1 help texts, 2 controls, 3 to 5 icon groups, 6 About. */
    static void writeLanguage(String code, String[]... blocks) throws IOException
    {
        // Blocks go back to back, each with its own short count and no overall count.
        Out out = new Out();
        for (String[] block : blocks)
        {
            out.strings(block);
        }
        out.save("text__" + code + ".txt");
    }

    /**
     * One level: pieces at {x, y} (feet on a floor; pieces in one column share x and come top
     * first), spawn points of the bonus.
     */
    static void writeLevel(int number, int[][] pieces, int[] startNodes) throws IOException
    {
        // The grid is row-major: cell (x, y) is at index y * COLUMNS + x.
        int[] tiles = new int[COLUMNS * ROWS];
        for (int y = 0; y < ROWS; y++)
        {
            for (int x = 0; x < COLUMNS; x++)
            {
                int tile = SKY;
                // Side columns 0 and 39 and rows 28 and 29 are wall; floor rows then override sky
                // everywhere else.
                if (x == 0 || x == COLUMNS - 1 || y > GROUND_ROW)
                {
                    tile = WALL;
                }
                else if (y == GROUND_ROW || y == FLOOR_ROWS[0] || y == FLOOR_ROWS[1] || y == FLOOR_ROWS[2])
                {
                    tile = FLOOR;
                }
                tiles[y * COLUMNS + x] = tile;
            }
        }
        // Ladders: column 10 from floor 9 to 15, column 30 from floor 15 to 21
        for (int y = FLOOR_ROWS[0]; y < FLOOR_ROWS[1]; y++)
        {
            tiles[y * COLUMNS + 10] = LADDER;
        }
        // Column 30 spans pixels 180 to 185, matching waypoint x 183.
        for (int y = FLOOR_ROWS[1]; y < FLOOR_ROWS[2]; y++)
        {
            tiles[y * COLUMNS + 30] = LADDER;
        }
        // Plates under each column of pieces
        for (int[] piece : pieces)
        {
            // A piece at x 150 is in column 25, so columns 23 to 27 of the ground row become
            // plates; stacked pieces rewrite the same tiles. Piece x from 12 to 227 keeps all five
            // columns inside the row.
            for (int x = piece[0] / 6 - 2; x <= piece[0] / 6 + 2; x++)
            {
                tiles[GROUND_ROW * COLUMNS + x] = PLATE;
            }
        }

        Out out = new Out();
        // Width and height as shorts, then one byte per tile, 1200 bytes.
        out.shorts(COLUMNS, ROWS);
        for (int tile : tiles)
        {
            out.writeByte(tile);
        }
        // Tiles 3 to 6 each show sheet frame t - 1
        out.bytes(4, WALL - 3);
        for (int t = 3; t <= WALL; t++)
        {
            out.writeShort(t);
            out.writeByte(t);
        }
        out.writeByte(0);
        out.writeShort(4);
        out.bytes(FLOOR, 16, LADDER, 32, PLATE, 2, WALL, 1);
        out.shorts(0, 0);
        // Tile sheet image 6 + 0
        out.writeByte(0);
        // Bonus spawn points
        out.writeShort(4);
        out.writeInt(100);
        out.writeInt(126);
        out.writeInt(80);
        out.writeInt(90);
        // Properties: the bonus every 6 s, shown for 10 s
        out.writeShort(2);
        out.bytes(6, 6, 7, 10);
        // Blocks
        out.writeShort(1);
        // Same layout as each piece below: a sprite index, a short count, then key bytes with
        // short values. Key 1 is 30 + 60 * number (30 in level 0, 90 in level 1) and key 2 is 54.
        out.writeByte(TORCH);
        out.writeShort(2);
        out.writeByte(1);
        out.writeShort(30 + 60 * number);
        out.writeByte(2);
        out.writeShort(54);
        // Pieces
        out.writeShort(pieces.length);
        for (int[] piece : pieces)
        {
            out.writeByte(PIECE);
            out.writeShort(2);
            out.writeByte(1);
            out.writeShort(piece[0]);
            out.writeByte(2);
            out.writeShort(piece[1]);
        }
        // Player: 3 lives, 3 clouds, on floor 21
        out.writeShort(0);
        out.writeShort(2);
        out.bytes(0, 3, 1, 3);
        out.writeByte(PLAYER);
        out.writeShort(3);
        out.writeByte(1);
        out.writeShort(30);
        out.writeByte(2);
        out.writeShort(126);
        out.bytes(8, 3);
        // Enemies: script 0 walks and pauses, script 2 runs faster now and then
        out.writeShort(2);
        // startNodes are indices into targets below, so they must stay between 0 and 9.
        enemy(out, new int[] {0, 40, 3, 0, 0}, startNodes[0], ENEMY_A);
        enemy(out, new int[] {2, 40, 3, 20, 3}, startNodes[1], ENEMY_B);
        // Waypoints: feet positions on the floors and ladders, with their neighbours
        int[][] targets = {
            {21, 54, 1}, {63, 54, 0, 2, 4}, {219, 54, 1},
            {21, 90, 4}, {63, 90, 1, 3, 5}, {183, 90, 4, 6, 8}, {219, 90, 5},
            {21, 126, 8}, {183, 126, 5, 7, 9}, {219, 126, 8}};
        out.writeShort(targets.length);
        for (int[] target : targets)
        {
            // x, y and the neighbour count, then the neighbours, then a closing 0.
            out.shorts(target[0], target[1], target.length - 2);
            for (int i = 2; i < target.length; i++)
            {
                out.writeShort(target[i]);
            }
            out.writeShort(0);
        }
        // Files are named by the level number alone, such as /0 and /1.
        out.save(Integer.toString(number));
    }

    static void enemy(Out out, int[] script, int startNode, int sprite) throws IOException
    {
        // The script length comes as a short and the script itself as bytes. Next comes one key-4
        // value holding the start node, in the same count, key, value pattern as the blocks.
        out.writeShort(script.length);
        out.bytes(script);
        out.writeShort(1);
        out.writeByte(4);
        out.writeShort(startNode);
        out.writeByte(sprite);
        out.writeShort(1);
        out.bytes(8, 2);
    }
}
