import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet, and the holder of the image, font, key, setting and sound helpers that the
 * other classes share.
 */
public final class GMIDlet extends MIDlet
{
	/** Graphics of the paint in progress; GameCanvas.paint sets it. */
	public static Graphics graphics;

	/** Images read from /l, then two slots (plain and mirrored) for each sprite image file. */
	public static Image[] images;

	/**
	 * Number of images read from /l; the sprite slots start right after them.
	 */
	public static int imageCount;

	/** Slot of the first sprite image file's image. */
	public static int imageBase;

	public static byte[] keyCodes = new byte[ 13 ];

	/** Four settings of two bits each; setting 3 is the sound choice. */
	public static byte settings;

	/** WAV clips read from /l. */
	public static byte[][] sounds;

	/** Sound playing in a loop, or -1. */
	public static int currentMusic = -1;

	/** The default font stands in for the six fonts until loadFont reads them. */
	private static Font[] fonts = new Font[ 6 ];

	/**
	 * One colour per font, at the same index as fonts; all zero until loadFont reads them.
	 */
	private static int[] fontColors = new int[ 6 ];

	static
	{
		for (int f = 0; f < fonts.length; f++)
		{
			fonts[ f ] = Font.getDefaultFont();
		}
	}

	private static Player music;

	private static Player effect;

	private GameCanvas canvas;

	protected void startApp()
	{
		if ( canvas == null )
		{
			canvas = new GameCanvas(this);
			// The game loop runs on its own thread; a later startApp only shows the canvas again.
			new Thread(canvas).start();
		}
		else
		{
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public final void quit()
	{
		// Sound is stopped before the MIDlet reports itself destroyed.
		stopSound();
		destroyApp(true);
		notifyDestroyed();
	}

	public static final void initImageTable(int count, int spriteFiles)
	{
		// Each sprite file takes two slots, plain then mirrored; 10 images and 3 sprite files make
		// 16 slots, with the sprite images in slots 10 to 15.
		images = new Image[ count + 2 * spriteFiles ];
		imageCount = count;
		imageBase = count;
	}

	/** Reads an int length and that many bytes of PNG; stores the image at slot unless it is -1. */
	public static final Image loadImage(DataInputStream in, int slot) throws IOException
	{
		// The length comes from the stream; a negative length throws before any bytes are read.
		byte[] data = new byte[ in.readInt() ];
		in.readFully(data);
		Image image = Image.createImage(data, 0, data.length);
		if ( slot != -1 )
		{
			images[ slot ] = image;
		}
		return image;
	}

	/** Reads a byte count, then the images; image k goes to first + 2k, its mirror after it. */
	public static final int loadImages(DataInputStream in, int first, int count, boolean mirror) throws IOException
	{
		// The stream's count byte is always read, so the stream stays in step even when the caller
		// passes its own count; a count below 0 takes the stream's.
		int held = in.readByte();
		if ( count < 0 )
		{
			count = held;
		}
		for (int k = 0; k < count; k++)
		{
			Image image = loadImage(in, first + 2 * k);
			if ( mirror )
			{
				// The mirror goes to the odd slot after its image; without mirror that slot stays
				// null.
				images[ first + 2 * k + 1 ] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
			}
		}
		return count;
	}

	public static final int imageWidth(int i)
	{
		return images[ i ].getWidth();
	}

	public static final int imageHeight(int i)
	{
		return images[ i ].getHeight();
	}

	public static final void drawImage(Image image, int x, int y, int anchor)
	{
		graphics.drawImage(image, x, y, anchor);
	}

	public static final void drawStoredImage(int i, int x, int y, int anchor)
	{
		drawImage(images[ i ], x, y, anchor);
	}

	/** Draws cell (col, row) of image i cut into cols x rows cells, its top left at x, y. */
	public static final void drawSprite(int i, int x, int y, int cols, int rows, int col, int row)
	{
		// Integer division drops the remainder; a 100-pixel-wide image cut into 3 columns gives
		// 33-pixel cells.
		int w = images[ i ].getWidth() / cols;
		int h = images[ i ].getHeight() / rows;
		graphics.drawRegion(images[ i ], col * w, row * h, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static final String[] readStrings(DataInputStream in) throws IOException
	{
		// A short count, then each string in readUTF form.
		String[] strings = new String[ in.readShort() ];
		for (int i = 0; i < strings.length; i++)
		{
			strings[ i ] = in.readUTF();
		}
		return strings;
	}

	/** Reads a byte count, then for each font its face, style, size and colour. */
	public static final void loadFont(DataInputStream in) throws IOException
	{
		int count = in.readByte();
		// The stream's count replaces the six default fonts, so indexes at or past it no longer
		// exist.
		fonts = new Font[ count ];
		fontColors = new int[ count ];
		for (int f = 0; f < count; f++)
		{
			fonts[ f ] = Font.getFont(in.readByte(), in.readByte(), in.readByte());
			fontColors[ f ] = in.readInt();
		}
		// The stream is closed here, so nothing can be read from it after the fonts.
		in.close();
	}

	public static final int fontHeight(int f)
	{
		return fonts[ f ].getHeight();
	}

	public static final int stringWidth(int f, String s)
	{
		return fonts[ f ].stringWidth(s);
	}

	/** Width of the font's eleven number glyphs together. */
	public static final int getCharWidth(int f)
	{
		return 11 * fonts[ f ].charWidth('0');
	}

	/** Draws in the font's own colour, and leaves the graphics colour as it was. */
	public static final void drawString(int f, String s, int x, int y, int anchor)
	{
		// The current colour is kept so that the font's colour does not leak into later drawing.
		int colour = graphics.getColor();
		graphics.setFont(fonts[ f ]);
		graphics.setColor(fontColors[ f ]);
		graphics.drawString(s, x, y, anchor);
		graphics.setColor(colour);
	}

	/** Draws value right-aligned at x in digits cells, with leading zeros when zeroPad. */
	public static final void drawNumber(int f, int value, int digits, int x, int y, int unused, boolean zeroPad)
	{
		// Digits are drawn right to left, one '0' width apart. Without zeroPad, drawing stops once
		// the value runs out, but d == 0 still draws a single 0. For 405 in 5 cells the result is
		// "405", or "00405" with zeroPad.
		int cell = getCharWidth(f) / 11;
		for (int d = 0; d < digits && ( zeroPad || d == 0 || value != 0 ); d++)
		{
			x -= cell;
			drawString(f, Integer.toString(value % 10), x, y, Graphics.TOP | Graphics.LEFT);
			value /= 10;
		}
	}

	public static final int getSetting(int i)
	{
		// Two bits per setting; settings of 0x40 gives setting 3 the value 1.
		return ( settings >> ( 2 * i ) ) & 3;
	}

	/** Stores a setting and restarts the music under it. */
	public static final void setSetting(int i, int value)
	{
		// value must lie in 0 to 3, or it spills into the next setting's bits.
		settings = (byte)( ( settings & ~( 3 << ( 2 * i ) ) ) | ( value << ( 2 * i ) ) );
		// stopSound clears currentMusic, so the clip is kept here and restarted under the new
		// choice.
		int playing = currentMusic;
		stopSound();
		currentMusic = playing;
		resumeSound();
	}

	/** Reads the rest of /l: a byte count, then each sound as an int length and its WAV bytes. */
	public static final void readGameData(DataInputStream in) throws IOException
	{
		sounds = new byte[ in.readByte() ][];
		for (int i = 0; i < sounds.length; i++)
		{
			sounds[ i ] = new byte[ in.readInt() ];
			in.readFully(sounds[ i ]);
		}
	}

	/** Sound choice 0 plays music and effects, 1 music only, 2 effects only, 3 nothing. */
	public static final void playMusic(int i)
	{
		stopSound();
		currentMusic = i;
		resumeSound();
	}

	public static final void playSound(int i)
	{
		// Bit 0 clear means effects are on, which covers choices 0 and 2.
		if ( ( getSetting(3) & 1 ) == 0 )
		{
			// Only one effect plays at a time; a new one cuts off the one before it.
			close(effect);
			effect = play(i, 1);
		}
	}

	public static final void resumeSound()
	{
		// Choices 0 and 1 play music; a loop count of -1 repeats the clip without end.
		if ( currentMusic >= 0 && getSetting(3) < 2 )
		{
			music = play(currentMusic, -1);
		}
	}

	public static final void stopSound()
	{
		close(music);
		close(effect);
		// Nulling the players keeps a later close from closing them a second time.
		music = null;
		effect = null;
		currentMusic = -1;
	}

	/** Returns the started player, or null when the sound cannot be played. */
	private static Player play(int i, int loops)
	{
		try
		{
			Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[ i ]), "audio/x-wav");
			player.setLoopCount(loops);
			player.start();
			return player;
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	private static void close(Player player)
	{
		if ( player != null )
		{
			player.close();
		}
	}
}
