import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs GMIDlet in MicroEmulator headless, in this JVM, and presses keys on its GameCanvas.
 */
public final class Phone
{
    /**
     * Negative game key codes of the emulated device; type() sends positive character codes
     * instead.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7;

    public static GameCanvas canvas;

    /** Starts the MIDlet as on a phone that never ran it: no saved record. */
    public static void fresh() throws Exception
    {
        stop();
        // The record store can only be reached once an emulator exists; deleting a store that is
        // absent throws, and that is ignored.
        if ( MIDletBridge.getMicroEmulator() != null )
        {
            try
            {
                RecordStore.deleteRecordStore("op");
            }
            catch ( Exception e )
            {
            }
        }
        start();
    }

    /** Ends the running MIDlet and starts it again, keeping the record store. */
    public static void restart() throws Exception
    {
        stop();
        start();
    }

    private static void stop() throws Exception
    {
        if ( canvas == null )
        {
            return;
        }
        // The level is stopped first so that its thread ends before quit, and the wait confirms
        // it.
        if ( GameCanvas.activeLevel != null )
        {
            GameCanvas.activeLevel.stop();
            GameCanvas.activeLevel = null;
        }
        TileDrawer.waitingForInput = false;
        GameCanvas.midlet.quit();
        waitFor("the level thread to end", () -> TileDrawer.instance == null);
        // What a new process would hold before run() restores the record
        GameCanvas.langIndex = -1;
        // These statics outlive quit because every run shares this JVM.
        GMIDlet.settings = 0;
        GameCanvas.level = 0;
        GameCanvas.round = 0;
        GameCanvas.score = 0;
        GameCanvas.savedLives = -1;
    }

    private static void start() throws Exception
    {
        // The old canvas is kept so the wait below recognises the new one; state 2 is the menu.
        final GameCanvas old = canvas;
        if ( MIDletBridge.getMicroEmulator() == null )
        {
            // The first start boots the emulator from the JAD, and later starts reuse it.
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/game.jad", "GMIDlet"});
        }
        else
        {
            ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor("the first menu", () -> Menu.canvas != old && Menu.canvas != null && Menu.canvas.state == 2 && display().getCurrent() == Menu.canvas);
        canvas = Menu.canvas;
        settle();
    }

    /** Presses and releases keys through the emulator's event queue, as its window does. */
    public static void press(int... keys) throws InterruptedException
    {
        for (int key : keys)
        {
            DisplayAccess display = display();
            // Each key is pressed, released and settled before the next one, so no two keys
            // overlap.
            display.keyPressed(key);
            display.keyReleased(key);
            settle(display);
        }
    }

    /** Waits until the emulator's event queue has handled what came before. */
    public static void settle() throws InterruptedException
    {
        settle(display());
    }

    private static void settle(DisplayAccess display) throws InterruptedException
    {
        final boolean[] done = { false };
        // callSerially runs after everything already queued; the wait gives up silently after 500
        // tries of 10 ms, 5 seconds.
        display.getDisplay().callSerially(() -> done[ 0 ] = true);
        for (int i = 0; i < 500 && !done[ 0 ]; i++)
        {
            Thread.sleep(10);
        }
    }

    private static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(GameCanvas.midlet).getDisplayAccess();
    }

    /** Types characters as their key codes, such as "#56*". */
    public static void type(String keys) throws InterruptedException
    {
        for (char c : keys.toCharArray())
        {
            // A character is sent as its own code; '#' is 35.
            press(c);
        }
    }

    /** Runs draw on the emulator's event thread, between its paints, with GMIDlet drawing into g. */
    public static void draw(Graphics g, Runnable draw) throws Exception
    {
        final Throwable[] failure = { null };
        display().getDisplay().callSerially(() -> {
            // Running on the event thread keeps a paint from swapping graphics while draw runs.
            GMIDlet.graphics = g;
            try
            {
                draw.run();
            }
            catch ( Throwable t )
            {
                failure[ 0 ] = t;
            }
        });
        settle();
        if ( failure[ 0 ] != null )
        {
            // A failure on the event thread is thrown again on the test thread.
            throw new AssertionError(failure[ 0 ]);
        }
    }

    public static void hold(int key, long millis) throws InterruptedException
    {
        // The key stays down for millis of real time, so the number of frames it covers depends on
        // the game loop.
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        settle();
    }

    /** Holds a key down until the condition holds. */
    public static void hold(int key, Condition until) throws Exception
    {
        display().keyPressed(key);
        waitFor("a key held", until);
        display().keyReleased(key);
        settle();
    }

    public interface Condition
    {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception
    {
        // Polls every 20 ms for up to 15 seconds; a condition may act on each poll, as several
        // tests do.
        long end = System.currentTimeMillis() + 15000;
        while ( !condition.holds() )
        {
            if ( System.currentTimeMillis() > end )
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static Menu screen()
    {
        return canvas.currentScreen;
    }

    /** What a widget shows, as the menu draws it. */
    public static String text(Widget w)
    {
        if ( w.value instanceof String )
        {
            return (String)w.value;
        }
        if ( w.value instanceof String[] )
        {
            return String.join(" ", (String[])w.value);
        }
        if ( w.indices != null )
        {
            // A widget with a single index always shows its first text; one with several shows the
            // text at index.
            return GameCanvas.texts[ w.indices[ w.indices.length > 1 ? w.index : 0 ] ];
        }
        return "";
    }

    public static String texts(Menu menu)
    {
        StringBuilder all = new StringBuilder();
        Vector items = menu.items;
        for (int i = 0; i < items.size(); i++)
        {
            all.append(text((Widget)items.elementAt(i))).append('|');
        }
        return all.toString();
    }

    /** Moves the selection to the item showing label and activates it with select. */
    public static void choose(String label) throws Exception
    {
        // At most one down per item, because the selection wraps round.
        for (int i = 0; i < screen().items.size() && !label.equals(text(screen().selected)); i++)
        {
            press(DOWN);
        }
        if ( !label.equals(text(screen().selected)) )
        {
            throw new AssertionError(label + " not in " + texts(screen()));
        }
        press(SELECT);
    }

    public static Object field(Object owner, String name) throws Exception
    {
        // getDeclaredField finds only fields declared by the owner's own class, not inherited
        // ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Starts a new game from the main menu and closes the level's intro. */
    public static TileDrawer newGame() throws Exception
    {
        if ( screen() != canvas.mainMenu )
        {
            press(SOFT2);
        }
        // Text 4 is "Play" in every language, and it labels both the main menu entry and the play
        // menu entry.
        choose(GameCanvas.texts[ 4 ]);
        waitFor("the play menu", () -> screen() == canvas.playMenu);
        choose(GameCanvas.texts[ 4 ]);
        waitFor("the level's intro", () -> TileDrawer.waitingForInput);
        press(SOFT1);
        waitFor("the level to run", () -> canvas.state == 1 && TileDrawer.instance != null && TileDrawer.player.running);
        return TileDrawer.instance;
    }
}
