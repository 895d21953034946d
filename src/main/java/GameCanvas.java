/*
 * Runs the game's canvas: a background thread loads resources, and the canvas paints a splash, a
 * menu over a decorated background, or the running level, and routes key presses and menu
 * commands. Startup in run() shows a timed splash and reads key codes, images, the font and sprite
 * definitions from bundled resources. It then restores settings, save slots and high scores from a
 * record store, picks a language and shows the main menu or the language menu. The integer state
 * drives painting and input: -2 and -3 are splash phases, -1 and 2 are menu phases and 1 is play.
 * setScreen switches between a menu (non-null) and play (null), and onCommand matches widgets by
 * identity and builds option, text, slot and score screens on demand. saveData writes settings,
 * scrambled slots and the score table back as one record; much shared state is static so level and
 * menu classes can reach it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Body of this game. 
 */
public final class GameCanvas extends Canvas implements Runnable
{
    // Offsets that center the game graphics on the screen
    public static int offsetX = 0;
    
    public static int offsetY = 0;
    
    /**
     * Localized strings from loadLanguage, addressed by number (for example texts[25] for the
     * version label and texts[31] for the loading caption).
     */
    public static String[] texts;
    
    /** Reference to the MIDlet. */
    public static GMIDlet midlet;
	
    /** Reference to Display. */
    public final Display display;

    /** Running game, or null. */
    public static TileDrawer activeLevel;

	// Commands
	public Widget newGameCommand;
	public Widget continueCommand;
	public Widget exitCommand;
	public Widget helpCommand;
	public Widget aboutCommand;
	public Widget highScoresCommand;
	public Widget menuCommand;
	public Widget backToMenuCommand;
	public Widget resumeCommand;
	public Widget unpauseCommand;
	public Widget optionsCommand;
    private Widget loadCommand;
    private Widget saveCommand;
    private Widget clearScoresCommand;
    private Widget confirmClearCommand;
    private Widget soundSelector;
    private Widget confirmCommand;
    private Widget languageSelector;
	
    /**
     * Stays -1 until run() checks the language files; afterwards it counts the usable codes packed
     * at the front of langCodes.
     */
    public static int langCount = -1;
    /**
     * Index into langCodes; a negative value read from storage means no language was chosen yet,
     * which triggers locale matching and the first-time language menu.
     */
    public static int langIndex = -1;
    public static String[] langCodes;
	
	// Saved game slots
    private byte[][] slotData = new byte[5][];

    public Widget playCommand;
	
    public Menu mainMenu;
	
    public Menu pauseMenu;
	
    public Menu playMenu;
	
    public Menu currentScreen;
    
    private Menu languageMenu;
	
    /**
     * Screen phase: -2 shows the tiled background, -3 the splash image, -1 comes after the splash
     * but before the first menu, 2 is any menu and 1 is active play.
     */
    public int state = -1;
	
    private Menu loadMenu;
	
    private Menu saveMenu;

    // Splash screen    
    private Image splashImage;
	
    /**
     * run() performs its loading sequence only while this is 0.
     */
    private int initStage = 0;
	
    private String playerName;

    private String playerClass;
	
    public static String[] helpTexts;
	
    public static Random random;
	
    private boolean soundOn;
    
    public String nameSuffix = ""; 
	
    /** Constructor. */
    public GameCanvas(GMIDlet midlet)
    {
		GameCanvas.midlet = midlet;
		display = Display.getDisplay(midlet);
		playerClass = ""; 
		playerName = ""; 
		// Seeding from the clock makes the slot scrambling keys in saveData and the enemy offsets
		// in run() differ between launches.
		random = new Random(System.currentTimeMillis());
    }

    /**
    * Paints the current screen. 
	*/
    public final void paint ( Graphics g )
    {	
		GMIDlet.graphics = g;	
		// Undoes any translation left by an earlier paint, so the coordinates below are absolute
		// screen positions.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, getWidth(), getHeight());
		
		// States are checked first, so during play or either splash phase the current menu is not
		// painted at all.
		if ( state == -2 )
		{
			paintBackground();
		}
		else if ( state == 1 )
		{
			activeLevel.paint();
		}
		else if ( state == -3 )
		{
			if ( splashImage != null )
			{
				g.setColor(0x00ffffff);
				g.fillRect(0, 0, getWidth(), getHeight());
				GMIDlet.drawImage(splashImage, getWidth() >> 1, getHeight() >> 1, 3);
			}
		}
		else if ( currentScreen != null )
		{
			// Menus in state 2 get the tan fill; white is used only in the short -1 phase before
			// the first menu is shown.
			if ( state != -1 )
			{
				g.setColor(0x00bca972);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			else
			{
				g.setColor(0x00ffffff);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			if ( GMIDlet.images[1] != null )
			{
				GMIDlet.drawStoredImage(1, getWidth() >> 1, getHeight() >> 1, 3);
			}
			// Swap in the replacement image once the main menu exists
			if ( GMIDlet.images[2] != null && mainMenu != null )
			{
				GMIDlet.images[1] = GMIDlet.images[2];
				GMIDlet.images[2]= null;
				Thread.yield();
			}
			// Screens whose flags include 4 (loading screens) or 8 (text screens, flags 25 or 27)
			// get no walking enemies or boss along the bottom edge.
			if ( ( currentScreen.flags & 8 ) == 0 && ( currentScreen.flags & 4 ) == 0 )
			{
				for (int i = 0, n = enemySprites.length; i < n; i++)
				{
					enemySprites[i].draw(20, getHeight());
				}
				bossSprite.draw(0, getHeight());
			}
    	    // Menus are built getWidth() - 8 wide, so shifting by 4 pixels leaves an equal margin
    	    // on both sides.
    	    g.translate(4 - g.getTranslateX(), 0);
    		
			// Show current screen
			currentScreen.paint(g);
		}
		else if ( splashImage != null )
		{
			g.setColor(0x00ffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			GMIDlet.drawImage(splashImage, getWidth() >> 1, getHeight() >> 1, 3);
		}
		// Leaves the Graphics untranslated for whatever draws next with GMIDlet.graphics.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
	}
	
    /**
    * Resumes the game and the music when the canvas becomes visible again.
	*/
    public final void showNotify()
    {
		// Only a running level is resumed; in menu states nothing is unpaused here.
		if ( state == 1 && activeLevel != null )
		{
			activeLevel.resume();
		}
		if ( currentScreen != null )
		{
			if ( currentScreen != pauseMenu )
			{
				// The pause menu is meant to stay silent, so music resumes only when another
				// screen is showing.
				GMIDlet.resumeSound();
			}
		}
	}
	
    /** 
    * Pauses the game, shows the pause menu and stops the sound.
    */
    public final void hideNotify()
    {
		if ( state == 1 && activeLevel != null )
		{
			activeLevel.pause();
			setScreen(pauseMenu);
		}
		// currentMusic is saved and restored around stopSound, so whatever stopSound does to it,
		// the value afterwards names the track that was playing before.
		int savedMusic = GMIDlet.currentMusic;
		GMIDlet.stopSound();
		GMIDlet.currentMusic = savedMusic;
	}
	
	/**
	 * Builds a scrollable text screen from the current language's text file: kind is the number of
	 * leading sections to skip, and back is the menu the OK item returns to.
	 */
	private final void loadText(int kind, Menu back)
	{
		try
		{
			// Each section is a short line count followed by readUTF strings, which is why a line
			// can be skipped by its short length prefix.
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream( "/text__" + langCodes[GameCanvas.langIndex] + ".txt" ));
            Menu textMenu = new Menu(getWidth() - 8, getHeight(), -1, -1);
			textMenu.flags = 25;
			textMenu.itemAnchor = 20;
			textMenu.offsetX = 10 + GameCanvas.offsetX - 4;
			textMenu.baseY += 5;
			textMenu.maxHeight -= 8;
			textMenu.okItem = new Widget(3, 0, back);
			// Skip unwanted text
			int howMuch = kind;
			while ( --howMuch >= 0 )
			{
				int numLines = in.readShort();
				while ( --numLines >= 0 )
				{
					int lineLen = in.readShort();
					in.skipBytes(lineLen);
				}
			}
			// Read text
			int numLines = in.readShort();
			while ( --numLines >= 0 )
			{
				textMenu.addEntry(2, in.readUTF());
			}
			// Controls info is split into pages
			if ( kind == 2 )
			{
				textMenu.flags = 27;
				textMenu.hasRightArrow = true;
				// Four pages: menuHistory[0] holds the first section and slots 1 to 3 hold the
				// groups built by buildEntries, which replaces textMenu.items each time.
				menuHistory = new Vector[ 4 ];
				menuIndex = 0;
				menuHistory[ menuIndex ] = textMenu.items;
				byte lineIndex;
				lineIndex = buildEntries(in, textMenu, (byte)0);	
				menuHistory[ ++menuIndex ] = textMenu.items;
				lineIndex = buildEntries(in, textMenu, lineIndex);	
				menuHistory[ ++menuIndex ] = textMenu.items;
				buildEntries(in, textMenu, lineIndex);	
				menuHistory[ ++menuIndex ] = textMenu.items;
				menuIndex = 0;
				textMenu.items = menuHistory[ menuIndex ];
			}
			in.close();
			// The about screen gets an extra line with the application's version property.
			if ( kind == 6 )
			{
				textMenu.addEntry(2, texts[ 25 ] + ": " + midlet.getAppProperty("MIDlet-Version"));
			}
			textMenu.selectFirst();
			setScreen(textMenu);
		}
		catch ( Exception e )
		{
			
		}
	}

	/**
	 * Item vectors of the pages of the current paged text screen; keyPressed swaps them into
	 * currentScreen.items.
	 */
	private Vector menuHistory[];
	
	private int menuIndex = 0;
	
    /**
     * Reads one group: a short count, a title line, then entries made of a numbered label widget
     * and a text line, plus a second text line when lineIndex is not 0. For a first group with
     * count 5: the title leaves 4, each pass uses 2, so two numbered entries are added and 2 is
     * returned, and numbering continues from there on the next page.
     */
    private byte buildEntries( DataInputStream in, Menu textMenu, byte lineIndex ) throws IOException
    {
		boolean firstGroup = lineIndex == 0;
		textMenu.items = new Vector();
		int numLines = in.readShort();
	    textMenu.addEntry( 1, in.readUTF() );
	    --numLines;
		while ( numLines > 0 )
		{
		    textMenu.addEntry( 9, new Widget[] 
		    {
				new Widget( 10, -1, new byte[] { lineIndex++, 0 } ),
				new Widget( 1, -1, in.readUTF() ) 
		    });
		    --numLines;
		    textMenu.addEntry( 2, in.readUTF() );
		    if ( firstGroup == false )
		    {
				textMenu.addEntry( 2, in.readUTF() );	
				--numLines;
			}
			--numLines;
		}
	    return lineIndex;
	}
	
    /**
     * Record layout: settings byte, player name, class, sound flag, name suffix, language index,
     * slot key and shift, the five slots from index 4 down to 0 (short length, then scrambled
     * bytes), then five score/name pairs. run() reads it back in the same order.
     */
    public final void saveData()
    {
		try
		{	
		    ByteArrayOutputStream aos = new ByteArrayOutputStream( 150 );
		    DataOutputStream out = new DataOutputStream( aos );		
			out.writeByte(GMIDlet.settings);
			out.writeUTF( playerName );
			out.writeUTF( playerClass );
			out.writeBoolean( soundOn );
			out.writeUTF( nameSuffix );
			out.writeByte( langIndex );
			// Save slots, scrambled with a random key
			int nextByte = 1 + Math.abs(random.nextInt() % 253);
			int changeIndex = 1 + Math.abs(random.nextInt() % 7);
			out.writeByte( nextByte );
			out.writeByte( changeIndex );
			// Slots and the bytes inside each slot are written last to first; the loader walks
			// them in the same order so key and shift advance in step.
			for (int i = slotData.length - 1; i >= 0; --i)
			{
				byte[] data = slotData[ i ];
				if ( data != null )
				{
					out.writeShort( data.length );
					for (int j = data.length - 1; j >= 0; --j)
					{
						out.writeByte( (byte)encodeByte( nextByte, changeIndex, data[ j ] ) );									
						// Key and shift change for every byte across all slots; the byte cast
						// makes the key wrap the same way as the byte variable the loader uses,
						// and the shift cycles 0..7.
						nextByte = (byte)(nextByte + 1);
						changeIndex = (byte)((changeIndex + 1) % 8);
					}
				}
				else
				{
					out.writeShort( 0 );
				}
			}
			// Save high scores
			for (int i = 0; i < 5; i++)
			{
				// A missing name is written as an empty string, so every row has the same shape
				// when read.
				out.writeLong(highScores[ i ]);
				if ( highScoreNames[ i ] != null )
				{
					out.writeUTF(highScoreNames[ i ]);
				}
				else
				{
					out.writeUTF("");
				}					
			}			
			aos.close();
			out.close();
			byte[] bs = aos.toByteArray();
			RecordStore recordStore = null;
			boolean deleteStore = false;
		    try
		    {
		    	// The whole state lives in record 1: it is added on the first save and overwritten
		    	// afterwards.
		    	recordStore = RecordStore.openRecordStore( "op" , true );
				if ( recordStore.getNumRecords() == 0 )
				{
					recordStore.addRecord( bs, 0, bs.length );
				}
				else
				{
					recordStore.setRecord( 1, bs, 0, bs.length );
				}
	    	}
		    catch ( Exception e)
		    {
				// Any failure while writing marks the store for deletion in the finally block, so
				// a half-written store is not read at the next start.
				deleteStore = true;
		    }
			finally
		    {
				try
				{
					if ( recordStore != null )
					{
						recordStore.closeRecordStore();
					}
					if ( deleteStore == true )
					{
						RecordStore.deleteRecordStore( "op" );						
					}
				}
				catch ( RecordStoreException e )
				{
					
				}
			}
		}
		catch (IOException e)
		{
			
		}
	}
	
	/**
	* Called when a menu item was activated (i.e. player pressed Done key or clicked with pointer).
	* 
	* @param	cmd			the command or combobox which caused action
	* @param	container	the menu that holds it
	*/
    public final void onCommand(Widget cmd, Menu container)
    {
		// Widgets are matched by identity. Most branches are chained, but the high-scores test and
		// the chain starting with exit are separate ifs, so one command can pass through more than
		// one of these checks.
		if ( cmd == null )
		{
			return;
		}		
		if ( cmd == playCommand )
		{
			// Load the sprite images on first use
			if ( GMIDlet.images[ Region.sprites[ playerSpriteIndex + 6 ].resourceIndex ] == null )
			{
				// Whether the image of sprite playerSpriteIndex + 6 is present decides if the
				// sprite images still need loading; they are then loaded one sprite at a time
				// while the animated loading screen repaints.
				try
				{
					final int n = Region.sprites.length;
					setScreen(createLoadingScreen(true));
					for (int i = 0; i < n; i++)
					{
						Region s = Region.sprites[ i ];
						// loadCount is held at 1 only for the duration of loadResources.
						s.loadCount = 1;
						s.loadResources();
						s.loadCount = 0;
						repaint();
						serviceRepaints();
					}
				}
				catch ( Exception e )
				{
					
				}
			}
			setScreen(playMenu);										
		}
		else if ( cmd == unpauseCommand )
		{	
			TileDrawer.waitingForInput = false;
		}
		else if ( cmd == newGameCommand || cmd == continueCommand )
		{
			if ( activeLevel != null )
			{
				activeLevel.stop();
				activeLevel = null;
			}
			// A new game resets the game state before starting; a continue keeps what the last
			// level or a loaded slot left.
			if ( cmd == newGameCommand )
			{
				try
				{
					TileDrawer.loadProgress((DataInputStream)null);
				}
				catch (IOException e)
				{
				}
			}
			if ( cmd == newGameCommand )
			{
				// -1 means no lives carried over, together with zeroed score, level and round for
				// a fresh game.
				savedLives = -1;
				score = 0;
				level = 0;
				round = 0;
			}
			activeLevel = new TileDrawer(this);
			setScreen(createLoadingScreen(false));
			activeLevel.start();
	    }
		else if ( cmd == resumeCommand )
		{
			setScreen(null);
			// Even levels resume track 1 and odd levels track 2.
			GMIDlet.playMusic(level % 2 == 0 ? 1 : 2);
		}
		else if ( cmd == aboutCommand )
		{
			loadText(6, container);
		}
		else if ( cmd == helpCommand )
		{
			loadText(2, container);
		}
		else if ( cmd == clearScoresCommand )
		{
			// Yes/no screen: OK confirms the clear and back returns to the menu that asked.
			Menu confirmMenu = new Menu( getWidth() - 8, getHeight(), -1, 28 );
			confirmMenu.offsetX = confirmMenu.width / 2;
			confirmMenu.itemAnchor = 17;
			confirmMenu.addEntry(2, 30, null);
			if ( confirmClearCommand == null )
			{
				confirmClearCommand = new Widget(0, 23);
			}
			confirmMenu.okItem = confirmClearCommand;
			confirmMenu.backItem = new Widget(3, 24, container);
			confirmMenu.listener = this;
			confirmMenu.animated = true;
			confirmMenu.selectFirst();
			setScreen(confirmMenu);
		}
		else if ( cmd == confirmClearCommand )
		{
			// Fresh zeroed tables mean an empty high score list; they are saved at once and the
			// list is shown again.
			highScores = new long[ 5 ];
			highScoreNames = new String[ 5 ];
			saveData();
			Menu highScoresMenu = buildHighScoreMenu(-1, -1);
			highScoresMenu.backItem = new Widget(3, 14, playMenu);
			highScoresMenu.okItem = null;
			setScreen(highScoresMenu);
		}
		// The clear option is offered only when there is at least one score; highScores[0] == 0
		// means the table is empty.
		if ( cmd == highScoresCommand )
		{
	    	Menu highScoresMenu = buildHighScoreMenu(-1, -1);
	    	
			highScoresMenu.backItem = new Widget(3, 14, playMenu);
			
			if ( highScores[ 0 ] == 0 )
			{
				highScoresMenu.okItem = null;
			}
			else
			{
				highScoresMenu.okItem = clearScoresCommand;
			}
			setScreen(highScoresMenu);
		}
		if ( cmd == exitCommand )
		{		
			midlet.quit();
		}
		else if ( cmd == menuCommand )
		{
			setScreen(mainMenu);
			// The level is stopped after the switch to the main menu, so setScreen still sees the
			// level object.
			activeLevel.stop();
			activeLevel = null;
			GMIDlet.playMusic(0);
		}
		else if ( cmd == optionsCommand )
		{				
			Menu optionsMenu = new Menu( getWidth() - 8, getHeight(), -1, -1);
			optionsMenu.animated = true;
			// The sound selector mirrors setting 3; selecting a value writes it straight back in
			// the soundSelector branch.
			soundSelector.index = GMIDlet.getSetting(3);	
			optionsMenu.addItem( soundSelector );
			// Language can only be changed outside a game and only when more than one language is
			// available.
			if ( activeLevel == null && langCount > 1 )
			{
				languageSelector.index = GameCanvas.langIndex;
				optionsMenu.addItem( languageSelector );
			}
			// A fresh back item each time returns to the menu the options were opened from;
			// activating it runs the confirmCommand branch, which saves the settings.
			confirmCommand = new Widget(3, 14, container);	
			optionsMenu.backItem = confirmCommand;
			optionsMenu.listener = this;
			optionsMenu.selectFirst();
			setScreen(optionsMenu);
		}
		else if ( cmd == soundSelector )
		{
			GMIDlet.setSetting(3, soundSelector.index);
		}
		else if ( langCount > 1 && cmd == languageSelector )
		{
			// Reloads texts for the new language and refreshes the current screen's hints so the
			// labels switch at once.
			GameCanvas.langIndex = (byte)languageSelector.index;
			loadLanguage();
			currentScreen.updateHints();
		}
		else if ( cmd == confirmCommand )
		{
			// marginTop is reset on the shared language selector, and the chosen sound and
			// language are saved.
			confirmCommand = null;
			if ( languageSelector != null )
			{
				languageSelector.marginTop = 0;
			}
			saveData();
		}
    	else if ( cmd == loadCommand )
    	{
    		// Load menu is built in separate method
    		loadMenu = buildSlotMenu(true, container);
    		setScreen(loadMenu);
    	}
    	else if ( cmd == saveCommand )
    	{
    		// Save menu is built in separate method
    		saveMenu = buildSlotMenu(false, container);
    		setScreen(saveMenu);
    	}
    	else if ( loadMenu != null && container == loadMenu && cmd.type != 3 )
    	{
			// slotCommands is indexed like slotData, so the position of the chosen widget is the
			// slot number.
			int i;
			for (i = 0; cmd != slotCommands[ i ]; ++i)
			{
			}
			if ( cmd != null )
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream( slotData[ i ] ));
				try
				{
					// The slot bytes are read back into the static game progress, and continuing
					// then starts a level from that state.
					TileDrawer.loadProgress(in);
					in.close();
				}
				catch ( Exception e )
				{
				}		    		
				onCommand(continueCommand, container);
			}
    	}
    	else if ( saveMenu != null && container == saveMenu && cmd.type != 3 )
    	{
			int i;
			for (i = 0; cmd != slotCommands[ i ]; ++i)
			{
			}
			if ( cmd != null )
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream( bos );
				try
				{
					// The current progress is serialized into the chosen slot, then the whole
					// record store is rewritten.
					TileDrawer.saveProgress(out);
					slotData[ i ] = bos.toByteArray();
				}
				catch ( IOException e )
				{
				}		    		
				saveData();
				// Go back to the screen the save menu was opened from
				container = (Menu)container.backItem.value;
				// The menu is shown again with its back item switched to the main menu.
				container.backItem = backToMenuCommand;
				setScreen(container);
			}
    	}
	}

	/**
	 * Slot widgets of the open load or save menu, indexed by slot; setScreen clears it when
	 * another screen is shown.
	 */
	private Widget[] slotCommands;
	
    /**
     * Lists the five slots using the level info stored in each. In load mode only slots that can
     * be read are listed; in save mode an empty slot shows as a free entry, so the slot keeps its
     * place.
     */
    private final Menu buildSlotMenu(boolean load, Menu backMenu)
    {
    	// Title text 26 or 27, the same labels as the load and save commands.
    	Menu slotMenu = new Menu(getWidth() - 8, getHeight(), -1, load ? 26 : 27);
    	slotMenu.flags = 0;
		slotMenu.animated = true;
		try
		{
			final int n = 5;
			slotCommands = new Widget[ n ];
			int numSlots = 0;
	    	for (int i = 0; i < n; i++)
	    	{
	    		if ( slotData[ i ] != null )
	    		{
					String[] slotTexts = new String[ 2 ];
					DataInputStream in = new DataInputStream(new ByteArrayInputStream( slotData[ i ] ));
					try
					{
						TileDrawer.readLevelInfo(in, slotTexts);
					}
	    			catch ( IOException e )
	    			{
	    				// Drop a damaged slot
    					slotData[ i ] = null;
	    				// A damaged slot in save mode, except slot 0, becomes a free entry that
	    				// can be overwritten.
	    				if ( !load && i > 0 )
	    				{
	    					slotCommands[ i ] = slotMenu.addEntry(0, 20, null);	
	    				}
	    				continue;
				    }
					finally
					{
						in.close();
					}
					++numSlots;
		    		boolean enabled = true;
					// With slotMode other than 0, saved slots are shown in the load menu but
					// cannot be chosen, because their slotCommands entry stays null.
					if ( load && 0 != slotMode )
					{
						enabled = false;
					}
			    	if ( enabled )
			    	{
			    		slotCommands[ i ] = slotMenu.addEntry(8, slotTexts);
			    	}
			    	else
			    	{
			    		slotMenu.addEntry(2, slotTexts);			    		
			    	}
	    		}
	    		else if ( !load )
	    		{
					// When loading, just don't show free positions
					slotCommands[ i ] = slotMenu.addEntry(0, 20, null);	
				}
	    	}
	    	// An empty load menu shows the no-slots text and gets an OK item back to backMenu
	    	// instead of a back item.
	    	if ( load && numSlots == 0 ) // no items
	    	{
	    		slotMenu.addEntry(1, 20, null);
	    	}
	    	else
	    	{
				slotMenu.backItem = new Widget(3, 14, backMenu);
	    	}
	    	( (Widget)slotMenu.items.elementAt(0) ).marginTop = 3;
	    }
	    catch ( IOException e )
	    {
    		
	    }
		if ( slotMenu.backItem == null )
		{
			slotMenu.okItem = new Widget(3, 0, backMenu);
		}
	    slotMenu.selectFirst();
	    slotMenu.listener = this;
	    return slotMenu;
    }
	
	/** Provides menu structure for keyboard handler; null switches to the running game. */
    public final void setScreen(Menu menu)
    {
        // Clears a pending request once that menu is actually shown.
        if (pendingScreen == menu)
        {
			pendingScreen = null;
		}
    	// Slot widgets belong to the load or save menu only; any other screen drops them.
    	if ( menu != loadMenu && menu != saveMenu )
    	{
    		slotCommands = null;
    	}    	
		if ( menu != null ) 
		{
	 	    this.currentScreen = menu;
	 	    // The main menu or the language menu ends the -1 phase, and any menu shown during play
	 	    // moves to state 2.
	 	    if ( state == -1 && ( menu == mainMenu || menu == languageMenu ) )
	 	    {
				state = 2;
			}
			if ( state == 1 )
			{
        		state = 2;
			}
	 	    currentScreen.updateHints();
			
			// Restarts the boss and enemy animations from their first frame whenever a screen that
			// shows them appears.
			if ( ( menu.flags & 8 ) == 0 && ( menu.flags & 4 ) == 0 )
			{
				bossSprite.setAnim(0, false);
				for (int i = 0; i < enemySprites.length; i++)
				{
					enemySprites[ i ].setAnimAt(0, false, 0);
				}
			}
			// Make sure that after any game screen is shown, first frame which is drawn
			// will clear up the whole viewable area
			Region.clipX = -1073741823;
			Region.clipW = Integer.MAX_VALUE;
			Region.clipH = getHeight();
		 	// Showing the load menu drops the save menu reference; showing any other screen drops
		 	// the load menu reference.
		 	if ( menu != loadMenu )
		 	{
				loadMenu = null;
			}
		 	else if ( menu != saveMenu )
		 	{
				saveMenu = null;
			}
			repaint();
		}
		else
		{
			// A null menu returns to play: the menu animation thread is released, drawing is
			// clipped to the level view and the level resumes.
			Menu.animationThread = null;
		    state = 1;
		    Region.clipX = 0;
		    Region.clipW = TileDrawer.viewWidth;
		    Region.clipH = TileDrawer.viewHeight;
		    activeLevel.resume();
		}
	}
	
    /** Does the rest of initialization. */
    public final void run()
    {
		// Start time for waitForSplash, which is called between loading steps so the splash phases
		// advance on time while loading continues.
		long startTime = System.currentTimeMillis();
		if ( initStage == 0 )
		{
			try
			{	
				if (display.getCurrent() != this)
				{
					display.setCurrent(this);
				}	  
				// Initialize tiled background
				loadBackground();
		    	// Show simple splash only
		    	state = -2;
				// State -2 paints the tiled background first, and serviceRepaints makes it visible
				// before the slower loading starts.
				repaint();
				serviceRepaints();
	    		// Splash image
		    	try
		    	{
		   			DataInputStream in = new DataInputStream( getClass().getResourceAsStream( "/br" ) );
	    			splashImage = GMIDlet.loadImage(in, -1);
		    		in.close();
		    	}
		    	catch ( Exception e )
		    	{
		    		
		    	}
				Menu.canvas = this;
				waitForSplash( startTime );
		    	DataInputStream in = new DataInputStream( this.getClass().getResourceAsStream( "/l" ) ); 
		    	// Key codes and image table
				in.readShort();
				// The key code table is filled from the resource and later read as keyCodes[9],
				// [10] and [11] for left, right and pause.
				byte[] keys = GMIDlet.keyCodes; 
				in.readFully( keys );
				byte fragmentSize = in.readByte();
				// The image table size and fragment size come next, before any image chunk is
				// read.
				GMIDlet.initImageTable(in.readByte(), fragmentSize);
				waitForSplash( startTime );
			   	logoSprite = new Region();
			   	logoSprite.readDefinition(in);
				logoSprite.loadCount = 1;
				logoSprite.loadResources();
				waitForSplash( startTime );
			   	// The first two image chunks are read before the logo screen appears; the rest are
			   	// read in the loop below.
			   	int chunkNum = 0;
			   	GMIDlet.loadImage(in, chunkNum++);
			    GMIDlet.loadImage(in, chunkNum++);
			    waitForSplash( startTime );
			   	// Loading screen with the logo
		    	Menu headerMenu = new Menu( getWidth() - 8, getHeight(), -1, -1 );
		    	headerMenu.offsetX = ( getWidth() - 8 ) / 2;
		    	headerMenu.baseY = 0;
		    	headerMenu.maxHeight = 0;
		    	headerMenu.flags = 4;
		    	Widget titleSplash = new Widget(6, (int[])null, logoSprite);
		    	titleSplash.marginTop = getHeight() - 10;
				headerMenu.addItem(titleSplash);
			    headerMenu.selectFirst();
			    if ( display.getCurrent() != this )
				{
					display.setCurrent(this);
				}
			    setScreen(headerMenu);
			    try
			    {
			    	Thread.sleep(200);
			    }
			    catch ( InterruptedException e )
			    {
			    	
			    }
			    waitForSplash( startTime );
		    	while ( chunkNum < GMIDlet.imageCount )
		    	{
					GMIDlet.loadImage(in, chunkNum++);
			    	waitForSplash( startTime );
			    	// The logo variant tracks progress through images: with 6 images, after chunk
			    	// 3 the variant is 12 * 3 / 6 = 6, reaching 12 after the last chunk.
			    	logoSprite.setVariant(0, 12 * ( chunkNum ) / GMIDlet.imageCount);
					repaint();
					try
				    {
				    	Thread.sleep(200);
				    }
				    catch ( InterruptedException e )
				    {
				    	
				    }
				}
				// Various info
		    	levelsPerRound = in.readByte();
				// These sprite indices pick the definitions used for the selection marker, the
				// thrown cloud, the boss, the enemies and the tile set.
				playerSpriteIndex = in.readByte();
				cloudSpriteIndex = in.readByte();
				bossIndex = in.readByte();
				enemyIndex = in.readByte();
				tileIndex = in.readByte();
				
	    		logoSprite.setVariant(0, 13);
				repaint();
			    waitForSplash( startTime );
				// Game data
			    GMIDlet.readGameData(in);
			    // Game data is the last block of the same resource, so the stream is closed only
			    // after it.
			    in.close();
		    
				// Bitmap font
			    GMIDlet.loadFont(new DataInputStream( getClass().getResourceAsStream( "/font" ) ));

	    		logoSprite.setVariant(0, 14);
				repaint();
			    waitForSplash( startTime );
			    // Sprites
			    DataInputStream sprites = new DataInputStream( getClass().getResourceAsStream( "/spr" ) );
			    // The sprite file starts with a count and then holds that many definitions; each
			    // sprite records its own position in Region.sprites.
			    final short max = sprites.readShort();
			    Region.initSprites(max);
			    for (int i = 0; i < max; i++)
			    {
					Region s = new Region();			
			    	s.readDefinition(sprites);
			    	s.spriteIndex = i;
			    	Region.sprites[ i ] = s;
	    			// Sprite loading moves the logo through variants 14 to 19: 14 + i * 6 / max.
	    			logoSprite.setVariant(0, 14 + i * 6 / max );
				    repaint();
				}
			    sprites.close();
			    // Selection marker
				Menu.marker = new Region( Region.sprites[ playerSpriteIndex ] );
				// The menu selection marker is a copy of the player sprite, started so it
				// animates.
				Menu.marker.loadResources();
				Menu.marker.reset();
				Menu.marker.setAnim(0, false);
				Menu.marker.start();
			    waitForSplash( startTime );
			    // The thrown cloud: started, but hidden until a throw shows it
				TileDrawer.cloud = new Region( Region.sprites[ cloudSpriteIndex ] );
				TileDrawer.cloud.loadResources();
				TileDrawer.cloud.reset();
				TileDrawer.cloud.active = false;
				TileDrawer.cloud.start();
				// Every animation of the cloud gets flag 2 in slot 5 of its frame record.
				for (int j = 0; j < TileDrawer.cloud.frames.length; ++j)
				{
					// Flag 2 on every animation of the cloud: it vanishes when its flight ends.
					TileDrawer.cloud.frames[ j ][ 5 ] = 2;
				}
				bossSprite = new Region( Region.sprites[ bossIndex ] );
				bossSprite.loadResources();
				bossSprite.reset();
				bossSprite.posY = bossSprite.startY;
				bossSprite.active = true;
				bossSprite.start();
			    // Enemy Sprites
				enemySprites = new Region[ 3 ];
				// Enemies march in a staggered row: each starts 7 to 21 pixels after the previous,
				// for example 10, then 10 + 7 + 4 = 21, and so on.
				int sum = 0;
				for (int i = 0; i < 3; ++i)
				{
					final Region enemy = new Region( Region.sprites[ enemyIndex ] );
					enemy.loadResources();
					enemy.reset();
					enemy.active = true;
					enemy.start();
					// Stagger the enemies so each one starts at a different offset
					enemy.posX = 7 + sum + Math.abs(random.nextInt() % 15);
					sum = enemy.posX;
					enemy.posY = enemy.startY;
					enemySprites[ i ] = enemy;
				}
				// Prepares the level view at the screen size with the chosen tile set.
				TileDrawer.startLevel(getWidth(), getHeight(), tileIndex);
		    	// We're done
				Menu.canvas = this;
			}
			catch (IOException e)
			{
				
			}

			// Reads the saved record from the "op" store; any failure, including a missing store,
			// marks the store for deletion and leaves in as null.
			DataInputStream in = null;
			RecordStore recordStore = null;
			boolean deleteStore = false;
			
			try
		    {
				recordStore = RecordStore.openRecordStore( "op" , false );
				in = new DataInputStream(new ByteArrayInputStream( recordStore.getRecord(1) ));
			}
		    catch (Exception e)
		    {
				deleteStore = true;
		    }
			finally
		    {
				if ( recordStore != null )
				{
					try
					{
						recordStore.closeRecordStore();
					}
					catch ( RecordStoreException e )
					{
					
					}
				}
				if ( deleteStore == true )
				{
					try
					{
						RecordStore.deleteRecordStore( "op" );						
					}
					catch ( RecordStoreException e )
					{
					
					}
				}
			}
			// Tables are reset before reading, so a failed read still leaves usable empty tables.
			highScores = new long[ 5 ];
		    highScoreNames = new String[ 5 ];
			try
			{
				// When in is null, this first read throws a NullPointerException, which the catch
				// below treats like a damaged record.
				GMIDlet.settings = in.readByte();
				playerName = in.readUTF();
				playerClass = in.readUTF();
				soundOn = in.readBoolean();
				nameSuffix = in.readUTF();
				langIndex = in.readByte();
				// Read save slots
				byte nextByte = in.readByte();
				byte changeIndex = in.readByte();
				// Undoes saveData: slots from index 4 down, bytes last to first, with key and
				// shift advancing per byte exactly as when writing; a zero length leaves the slot
				// null.
				for (int i = slotData.length - 1; i >= 0; --i)
				{
					final short len = in.readShort();
					byte[] s = null;
					if ( len > 0 )
					{
						s = new byte[ len ];
						for (int j = s.length - 1; j >= 0; --j)
						{
							s[ j ] = (byte)decodeByte( nextByte, changeIndex, in.readByte() );									
							nextByte += 1;
							changeIndex = (byte)((changeIndex + 1) % 8);
						}	
					}
					slotData[ i ] = s;
				}
				// Read highscores
				for (int i = 0; i < 5; i++)
				{					
					highScores[ i ] = in.readLong();
					highScoreNames[ i ] = in.readUTF();
				}				
			}
			catch (Exception e)
			{
		    	// On any read error only the score table is reset; fields and slots read before
		    	// the error keep their values.
		    	for (int i = 0; i < 5; i++)
		    	{					
					highScores[ i ] = 0;
					highScoreNames[ i ] = null;
		    	}				
			}
			finally
			{
				if ( in != null )
				{
					try
					{
						in.close();
					}
					catch ( IOException e )
					{
						
					}
				}
			}	
			// Language selection stuff
			in = new DataInputStream( this.getClass().getResourceAsStream( "/lang" ) ); 
			try
			{
				// A language counts only if its text file opens; a missing resource gives a null
				// stream, and closing it throws. Good codes are packed to the front, so the first
				// langCount entries are usable.
				langCodes = GMIDlet.readStrings(in);
				in.close();
				langCount = 0;
				DataInputStream inStream = null;
				
				// Keep only the languages whose text file is present
				for (int i = 0; i < langCodes.length; i++)
				{
					try
					{
						inStream = new DataInputStream( getClass().getResourceAsStream( "/text__" + langCodes[ i ] + ".txt" ) );
						inStream.close();
						System.gc();
					}
					catch ( Exception e )
					{
						langCodes[ i ] = null;
						continue;
					}
					langCodes[ langCount++ ] = langCodes[ i ];
				}	
			}
			catch ( Exception e )
			{
				
			}
			// Becomes true only when no stored language exists, so the language menu is offered
			// once.
			boolean firstTime = false;
			// Determine whether language wasn't selected yet
			if ( langIndex < 0 )
			{
				// Determine whether locale is supported
				String locale = System.getProperty( "microedition.locale" );
				if ( locale == null )
				{
					langIndex = 0;
				}
				else
				{
					// The platform locale is matched by prefix, so a locale such as "de-DE"
					// selects the code "de"; with no match the first language is used.
					for (langIndex = 0; langIndex < langCount; ++langIndex)
					{
						// At least the language code is proper
						if ( locale.startsWith(langCodes[ langIndex ]) )
						{
							break;
						}
					}
					// Language isn't supported
					if ( langIndex >= langCount )
					{
						langIndex = 0;
					}
				}
	    		firstTime = true;
			}
			// Load localized text
			loadLanguage();
			// The logo variants that follow (17, 18, 20) mark the last setup steps on the loading
			// screen.
			logoSprite.setVariant(0, 17);
			repaint();
			Region.clipW = getWidth();
			// Numbers are text indexes for the labels. playCommand, newGameCommand and
			// unpauseCommand share label 4 but are separate objects, and onCommand tells them
			// apart by identity.
			loadCommand = new Widget( 0, 26 );
			saveCommand = new Widget( 0, 27 );
			optionsCommand = new Widget( 0, 3 );
			helpCommand = new Widget( 0, 7 );
			aboutCommand = new Widget( 0, 8 );
			exitCommand = new Widget( 0, 1 );
			highScoresCommand = new Widget( 0, 28 );
			clearScoresCommand = new Widget( 0, 29 );
			playCommand = new Widget( 0, 4 );
			newGameCommand = new Widget( 0, 4 );
			unpauseCommand = new Widget( 0, 4 );
			// Minus binds tighter than the shift, so this centres image 2: a 176-pixel screen and
			// a 160-pixel image give (176 - 160) >> 1 = 8.
			GameCanvas.offsetX = getWidth() - GMIDlet.imageWidth(2) >> 1;
			GameCanvas.offsetY = getHeight() - GMIDlet.imageHeight(2) >> 1;
			// Main menu - strings and other
			state = -1;
			// The splash image is no longer needed once the menus exist.
			splashImage = null;
			mainMenu = new Menu( getWidth() - 8, getHeight(), -1, -1 );
			mainMenu.animated = true;
			mainMenu.addItem( playCommand );
			mainMenu.addItem( optionsCommand );
			mainMenu.addItem( helpCommand );
			mainMenu.addItem( aboutCommand );
		    mainMenu.addItem( exitCommand );
		    mainMenu.selectFirst();
		    mainMenu.listener = this;
		    resumeCommand = new Widget( 0, 17 );
		    continueCommand = new Widget( 0, 6 );
		    // Back item used after a game or after saving, leading straight to the main menu.
		    backToMenuCommand = new Widget( 3, 2, mainMenu );
		    menuCommand = new Widget( 0, 2 );
			playMenu = new Menu( getWidth() - 8, getHeight(), -1, -1 );
			playMenu.addItem( newGameCommand );
		    playMenu.addItem( loadCommand );
		    playMenu.addItem( highScoresCommand );
		    playMenu.backItem = new Widget( 3, 14, mainMenu );
		    playMenu.selectFirst();
		    playMenu.animated = true;
		    playMenu.listener = this;
		    pauseMenu = new Menu( getWidth() - 8, getHeight(), -1, -1 );
		    pauseMenu.animated = true;
		    pauseMenu.addItem( resumeCommand );
		    pauseMenu.addItem( optionsCommand );
		    pauseMenu.addItem( helpCommand );
		    pauseMenu.addItem( exitCommand );
		    pauseMenu.addItem( menuCommand );
		    pauseMenu.animated = true;
		    pauseMenu.selectFirst();
		    pauseMenu.listener = this;
			logoSprite.setVariant(0, 18);
			repaint();
			// Sound setting and language selection
			soundSelector = new Widget( 0, new int[]{22, 33, 34, 35}, null);
			// The sound selector's four values carry labels 22, 33, 34 and 35 under header 18.
			soundSelector.headerIndex = 18;
			if ( langCount > 1 )
			{
				int[] labels = new int[ langCount ];
				for (int i = 0; i < langCount; i++)
				{
					labels[ i ] = 12;
				}
				languageSelector = new Widget( 0, labels, null);
				languageSelector.headerIndex = 11;
			}
			logoSprite.setVariant(0, 20);
			repaint();
			serviceRepaints();
		    // The language menu appears at first start only when there is a choice; its back item
		    // goes to the main menu, and activating it runs the confirmCommand branch, which saves
		    // the choice.
		    if ( firstTime == true && langCount > 1 )
		    {
				languageMenu = new Menu( getWidth() - 8, getHeight(), -1, -1 );
				languageMenu.animated = true;
				languageSelector.index = GameCanvas.langIndex;
				languageMenu.addItem( languageSelector );
				confirmCommand = new Widget( 3, 0, mainMenu );	
				languageMenu.backItem = confirmCommand;	
			    languageMenu.selectFirst();
			    languageMenu.listener = this;
			    setScreen(languageMenu);  	    		
		    }
		    else
		    {
				setScreen(mainMenu);
		    }
			// And also the music is going to be started
			if ( GMIDlet.sounds[ 0 ] != null ) 
			{
				// Music track 0 plays when its sound is loaded; otherwise track 7 is requested.
				GMIDlet.playMusic( 0 );
				return;
			}
			GMIDlet.playMusic( 7 );
		}
	}
    
    /**
     * Scores are shown as plain decimal numbers.
     */
    public static final String formatScore(long score)
    {
		return Long.toString(score);
    }
    
	/**
	 * Holds the three keys typed after the pound key.
	 */
	private StringBuffer keyBuffer = new StringBuffer( 3 );
	
	private boolean cheatMode;
	
	/** Translates key codes into meaningful actions. */
    public final void keyPressed(int keyCode)
    {
    	// Three keys typed after # form a cheat code
    	if ( cheatMode == true )
    	{
			// The raw key code is buffered before it is made positive. After three keys the
			// sequence is compared, then the buffer and mode reset whether or not it matched.
			keyBuffer.append((char)keyCode);
			if ( keyBuffer.length() == 3 )
			{
				final String tempString = keyBuffer.toString();
				if ( tempString.equals( "56*" ) )
				{
					if ( activeLevel != null )
					{
						activeLevel.showScore(true);
					}
				}
				else if ( tempString.equals( "77*" ) )
				{
					if ( activeLevel != null )
					{
						for (int i = 0; i < activeLevel.spriteCount; ++i)
						{
			    			final Enemy s = activeLevel.sprites[ i ];
			    			s.active = false;
			    			s.respawnTime = Long.MAX_VALUE;
						}
					}
				}
				else if ( tempString.equals( "31*" ) )
				{
					if ( activeLevel != null )
					{
			    		TileDrawer.player.lives = -1;
					}
				}

			    keyBuffer.setLength(0);
			    cheatMode = false;
	    	}
		}
		else
		{
	    	if ( keyCode == KEY_POUND )
	    	{
				cheatMode = true;
			}
		}
		// Negative codes are made positive before they are matched against GMIDlet.keyCodes.
		if ( keyCode < 0 )
		{
			keyCode = -keyCode; // some phones report negative key codes
		}
		// During play only the pause key is handled here; every other key goes to the level.
		if ( state == 1 )
		{
			if ( keyCode == GMIDlet.keyCodes[ 11 ] ) // pause game
			{
				activeLevel.pause();
				pauseMenu.selectFirst();
				setScreen(pauseMenu);
				Thread.yield();
				GMIDlet.stopSound();
				return;
			}
			activeLevel.keyPressed(keyCode);
			return;
		}
		if ( currentScreen != null )
		{
			boolean scroll = false;
			// Paged screens are flipped with left and right
			if ( ( currentScreen.flags & 2 ) != 0 )
			{
				if ( keyCode == GMIDlet.keyCodes[ 10 ] || keyCode == GMIDlet.keyCodes[ 9 ] || keyCode == KEY_NUM4 || keyCode == KEY_NUM6 )
				{
					if ( keyCode == GMIDlet.keyCodes[ 10 ] || keyCode == KEY_NUM6 )
					{
						if ( currentScreen.hasRightArrow )
						{
							currentScreen.hasLeftArrow = true;
					    	// With four pages the right arrow disappears on index 3 and the left
					    	// arrow on index 0.
					    	if ( ++menuIndex == menuHistory.length - 1 )
					    	{
					    		currentScreen.hasRightArrow = false;
					    	}
					    	else
					    	{
								currentScreen.hasRightArrow = true;
					    	}
						}
					}
					else
					{
						if ( currentScreen.hasLeftArrow )
						{
					    	currentScreen.hasRightArrow = true;
					    	if ( --menuIndex == 0 )
					    	{
					    		currentScreen.hasLeftArrow = false;
					    	}
					    	else
					    	{
								currentScreen.hasLeftArrow = true;
					    	}
						}
					}
					currentScreen.items = menuHistory[ menuIndex ];
					currentScreen.selectFirst();
					scroll = true;
				}
		    	else
				{
					currentScreen.handleKey(keyCode);
				}
			}
			else
	    	{
				currentScreen.handleKey(keyCode);
			}
			if ( scroll )
			{
				repaint();
			}
		}
	}
	
	/** Processes released keys. */
    public final void keyReleased( int keyCode )
    {
    	// Releases only matter during play, where the level tracks held keys.
    	if ( keyCode < 0 )
    	{
    		keyCode = -keyCode;
    	}
    	if ( state == 1 )
    	{
    		activeLevel.keyReleased(keyCode);
    	}
    }

    /**
     * A screen waiting to be shown; setScreen clears it when that menu appears.
     */
    private Menu pendingScreen;

	/** Score of the last game, added to the high scores when the game ends. */
    public static long score;
    
	/** Number of levels in a round, one resource each. */
    public static int levelsPerRound = 1;
	
	/** The level being played in the current round: levels won in it so far. */
    public static int level = 0;
	
	/** Number of completed rounds. */
    public static byte round = 0;
	
	/** The player's lives carried into the next level or read from a slot, or -1. */
	public static byte savedLives = -1; 
	
    // High scores table
    private long[] highScores;
    
    private String[] highScoreNames;

    /**
     * Selects whether saved slots can be chosen in the load menu; only 0 enables them.
     */
    private static int slotMode;
	
    /**
     * Non-interactive screen (flags 4) with the loading caption and the logo; animated plays the
     * logo animation, otherwise it shows the static first variant.
     */
    private final Menu createLoadingScreen(boolean animated)
    {
    	Menu slotMenu = new Menu( getWidth() - 8, getHeight(), -1, -1);
    	slotMenu.flags = 4;
    	slotMenu.itemAnchor = 17;
        slotMenu.maxHeight = 0;
	    if ( animated )
	    {
	    	logoSprite.setAnim(0, false);
	    }
	    else
	    {
	    	logoSprite.setVariant(0, 0);
	    }
    	slotMenu.addEntry(1, texts[ 31 ]);
    	final Widget titleSplash = new Widget(6, (int[])null, logoSprite);
    	slotMenu.animated = animated;
    	// The logo sits a quarter of the menu height below the caption.
    	titleSplash.marginTop = slotMenu.height >> 2;
    	slotMenu.addItem(titleSplash);
    	slotMenu.listener = this;
    	slotMenu.selectFirst();
	    return slotMenu;
	}
    
	/**
	 * Builds the score list: a single centred message when the table is empty, otherwise one
	 * numbered row per non-zero score.
	 */
	public final Menu buildHighScoreMenu(int rank, int selection)
    {
    	Menu highScoresMenu = new Menu( getWidth() - 8, getHeight(), selection, 28 );
		if ( highScores[ 0 ] == 0 )
		{
			highScoresMenu.itemAnchor = 17;
			highScoresMenu.offsetX = getWidth() >> 1;
			highScoresMenu.addEntry(1, 5, null);
		}
		else
		{
			highScoresMenu.itemAnchor = 20;
			highScoresMenu.offsetX = getWidth() / 4;
			// Rows stop at the first zero, because addScore keeps the table sorted from highest to
			// lowest.
			for (int i = 0; i < 5 && highScores[ i ] != 0; i++)
			{
				final String tempString = highScoreNames[ i ];
				final Widget nextScore = new Widget(7, (i + 1) + ": " ,
				(tempString != null ? tempString : "") + " " + formatScore(highScores[ i ]), 72);
			    nextScore.fontId = 1;
			    highScoresMenu.addItem( nextScore );
			}
		}
		highScoresMenu.animated = true;
		highScoresMenu.selectFirst();
		highScoresMenu.listener = this;
		return highScoresMenu;
    }
    
	/**
	 * Called at the end of a level. quitMap true means the level was finished: the level counter
	 * advances, OK continues and back opens the save menu. False means the game ended: the score
	 * is recorded and saved, and back leads to the main menu.
	 */
	public final void enterMenu(Menu menu, boolean quitMap)
    {
		GMIDlet.stopSound();
		if ( quitMap )
		{
			// Completing levelsPerRound levels closes a round: the level count resets and round grows.
			if ( ++level == levelsPerRound ) // round completed
			{
				level = 0;
				++round;
			}
			menu.okItem = continueCommand;
			menu.backItem = saveCommand;
		}
		else
		{
			addScore( score );
			saveData();
			menu.backItem = backToMenuCommand;
		}
		menu.listener = this;
		setScreen(menu);
		// The level is stopped after the menu is set, so setScreen moves the state from 1 to 2
		// first.
		activeLevel.stop();
		activeLevel = null;
		if ( !quitMap )
		{
			GMIDlet.playMusic( 4 );
		}
	}
	
	/** Adds specified score to the high scores table and returns its rank, or -1. */
    public final int addScore( long score )
    {
		// The new score ripples down the sorted table, each place with a smaller score taking the
		// displaced one. Adding 350 to 500, 300, 100, 0, 0 gives 500, 350, 300, 100, 0 and returns
		// 1. Ties are not inserted ahead, and a score that does not beat the last non-zero entry
		// is rejected with -1.
		int n = Integer.MAX_VALUE;
		if ( score > 0 && ( score > highScores[ 4 ] || highScores[ 4 ] == 0 ) )
		{
			long tempStorage;
			
			String tempStringStorage;
			
			String name = playerName;
			for (int i = 0; i < 5; i++)
			{
				if ( score > highScores[ i ] )
				{					
					tempStorage = highScores[ i ];
					highScores[ i ] = score;
					score = tempStorage;
					tempStringStorage = highScoreNames[ i ];
					highScoreNames[ i ] = name;
					name = tempStringStorage;
					n = Math.min(i, n);
				}
			}
		}
		if ( n == Integer.MAX_VALUE )
		{
			return -1;
		}
		else
		{
			return n;
		}
	}
   
    /**
     * XORs with the key, then rotates the low 8 bits right by shift. With key 5, shift 1 and input
     * 3: 3 ^ 5 = 6, rotated gives 3. A shift of 0 only XORs.
     */
    public static final int encodeByte(int key, int shift, int input)
    {
	    input ^= key;
	    return 0xff & ( ( 0xff & input ) >> shift | input << 8 - shift );
    }
    
    /**
     * Inverse of encodeByte: rotates left by shift, then XORs with the key. Input 3 with shift 1
     * gives 6, and 6 ^ 5 = 3.
     */
    public static final int decodeByte(int key, int shift, int input)
    {
	    input = 0xff & ( ( 0xff & input ) >> 8 - shift | input << shift );
	    input ^= key;
	    return input;
	}

    /**
     * Reads the two string tables from the selected language file. On failure it retries once with
     * language 0; if that fails too, texts and helpTexts stay null.
     */
    private final synchronized void loadLanguage()
    {
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream( "/text__" + langCodes[ langIndex ] + ".txt" ));
			// Dropping the old arrays first lets them be reclaimed while the new ones are read.
			texts = null;
			texts = GMIDlet.readStrings(in);
			helpTexts = null;
			helpTexts = GMIDlet.readStrings(in);
			in.close();
		}
		catch ( Exception e )
		{
			// Fall back to the first language
			if ( langIndex != 0 )
			{
				langIndex = 0;
				loadLanguage();
			}
		}
	}
   
    /**
     * Advances the splash by elapsed time and returns whether it has finished. Past 2000 ms, state
     * -2 becomes -3 and frees the background images; past 4000 ms, state -3 becomes -1. For
     * example, a call at 2500 ms moves to -3 and a call at 4100 ms moves to -1.
     */
    private boolean waitForSplash(long startTime)
    {
    	boolean finished;
		long deltaTime = System.currentTimeMillis() - startTime; 
		if ( state == -2 && deltaTime > 2000 )
		{
			state = -3;
    		clearBackground();
			repaint();
			serviceRepaints();
			finished = false;
		}
		else if ( ( state == -3 && deltaTime > 4000 ) || ( state == -2 && deltaTime > 2000 ) )
		{
			state = -1;
			splashImage = null;
			repaint();
			serviceRepaints();
			finished = true;
		}
		else if ( state != -1 )
		{
			finished = false;
	    }
		else
		{
			finished = true;
	    }
		return finished;
    }

    /** Paints the centered background image with a tiled strip at the top and bottom. */
    public final void paintBackground()
    {
		// White fill, the background image centred, and the tile strip repeated across the top row
		// and the bottom row; without both images only the white fill is drawn.
		int width = getWidth();
		int height = getHeight();
		GMIDlet.graphics.setColor(255, 255, 255);
		GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
		if ( backgroundImage != null && tileImage != null )
		{
			GMIDlet.graphics.setClip(0, 0, width, height);
			int imageWidth = backgroundImage.getWidth();
			int imageHeight = backgroundImage.getHeight();
			GMIDlet.graphics.drawImage(backgroundImage, width - imageWidth >> 1, height - imageHeight >> 1, 20);
			int tileWidth = tileImage.getWidth();
			int tileHeight = tileImage.getHeight();
			for (int x = 0; x < width; x += tileWidth)
			{
				GMIDlet.graphics.drawImage(tileImage, x, 0, 20);
			}
			int bottom = height - tileHeight;
			for (int x = 0; x < width; x += tileWidth)
			{
				GMIDlet.graphics.drawImage(tileImage, x, bottom, 20);
			}
		}
	}

    /**
     * Releases both background images once the splash image takes over.
     */
    public final void clearBackground()
    {
		backgroundImage = null;
		tileImage = null;
	}

    /**
     * Both images come from one resource in order, background then tile; on failure
     * paintBackground falls back to plain white.
     */
    public final void loadBackground()
    {
		try
		{
			DataInputStream in = new DataInputStream( getClass().getResourceAsStream( "/lm" ) );
			backgroundImage = GMIDlet.loadImage(in, -1);
			tileImage = GMIDlet.loadImage(in, -1);
			in.close();
		}
		catch ( Exception e )
		{
			
		}
	}
	
	/**
	 * Logo sprite on the loading screens; its variant shows loading progress.
	 */
	public static Region logoSprite;
	
	/**
	 * Sprite indices read from the start resource, used as indexes into Region.sprites.
	 */
	public static byte playerSpriteIndex;
	
	public static byte cloudSpriteIndex;
	
	public static byte tileIndex;

	public static byte bossIndex;
	
	public static byte enemyIndex;

    /**
     * Boss shown walking at the bottom of menus that allow background sprites.
     */
    public static Region bossSprite;
	
    /**
     * Three enemies drawn along the bottom of menus, restarted by setScreen.
     */
    public static Region[] enemySprites;
    
    public static long startTime;

    public static byte[] tmpBytes = new byte[ 3 ];
    
	public Image backgroundImage;
	
	public Image tileImage;
}
