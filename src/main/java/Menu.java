/*
 * Shows a vertical menu of Widget rows on a GameCanvas. Entries are added one by one, and long
 * text is word-wrapped into several label rows. selectFirst lays out the visible window from
 * topIndex and selects a row, and moveSelection scrolls topIndex to keep the selection visible.
 * handleKey moves the selection, or activates the selected row, okItem or backItem and reports it
 * to the listener. paint draws the title, soft-key hints, arrows and visible rows, and manages one
 * shared thread that steps the marker and demo sprites and repaints every 150 ms.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu implements Runnable
{
    /**
     * Shared canvas used for repaints, screen switches and size; it must be set before handleKey
     * or paint run.
     */
    public static GameCanvas canvas;

    /**
     * Told of every activated item through onCommand; may be null.
     */
    public GameCanvas listener;

    /**
     * Items fired by the back key and by OK-type keys when the selected row does not take the key;
     * they also give the soft-key hint texts.
     */
    public Widget backItem;
    public Widget okItem;

    /**
     * Rows in display order; all are read back as Widget.
     */
    public Vector items = new Vector();

    /**
     * selectFirst and moveSelection keep this equal to items[selectedIndex].
     */
    public Widget selected;
    public int    selectedIndex;

    /**
     * First row drawn; layoutItems counts how many rows fit from here.
     */
    private int topIndex;
    /**
     * Stays -1 until layoutItems has run.
     */
    private int visibleCount = -1;

    public final int  width;
    public int  height;
    /**
     * Height of the list area in pixels; nonzero replaces the limit derived from height and baseY.
     */
    public int        maxHeight = 75;
    /**
     * Vertical shift for rows; with flag 0x20 it is half the space left below the laid-out rows.
     */
    public int  scrollOffset;
    /**
     * Blocks navigation, the numeric 5 fallback and back; the OK soft keys still act.
     */
    public boolean inputLocked;

    public boolean animated;

    /**
     * Bit 0x20 centres rows and is set by the constructor; bit 8 disables wrap-around and moves
     * the arrows to the bottom edge.
     */
    public int flags;

    public int titleIconIndex  = -1;
    public int subtitleIndex = -1;

    /**
     * Extra side arrows that paint draws when set.
     */
    public boolean hasLeftArrow;
    public boolean hasRightArrow;

    private String okHint;
    private String backHint;

    /**
     * Shared by all menus: paint starts it and sets it to null to stop run at its next check.
     */
    public static Thread animationThread;
    /**
     * Sprite drawn beside the selected row and stepped by the animation thread.
     */
    public static Region marker;

    /**
     * Anchor passed to each widget's paint; 17 is Graphics.TOP | Graphics.HCENTER.
     */
    public int itemAnchor  = 17;
    /**
     * Set to half the width, so centred rows sit in the middle of the menu.
     */
    public int offsetX     = 0;
    public int baseY        = 25;

    /**
     * Negative icon indices keep -1, meaning no title image or subtitle text.
     */
    public Menu(final int width, int menuHeight, int titleIcon, int subtitleIcon)
    {
        selectedIndex = -1;
        height = menuHeight;

        this.width = width;
        if(titleIcon >= 0)
            this.titleIconIndex = titleIcon;
        if(subtitleIcon >= 0)
            this.subtitleIndex = subtitleIcon;
        this.offsetX = width >> 1;
        this.baseY   += GameCanvas.offsetY;
        this.flags   = 32;
    }

    /**
     * Adds the widget as given and links it back to this menu, with no wrapping.
     */
    public final void addItem(Widget menuItem)
    {
        this.items.addElement(menuItem);
        menuItem.menu = this;
    }

    /**
     * Type 2 with a String splits it on newlines and wraps each line to 90 pixels in font 1,
     * adding type 1 rows with a 2-pixel top margin; a String[] is added element by element. These
     * paths return null and leave the rows' menu unset. Any other type, or type 2 with null
     * content, adds one widget and returns it.
     */
    public final Widget addEntry(int elementType, Object content)
    { 
        if(elementType == 2 && content != null)
            if(content instanceof String)
            {
                int previousNewlineEnd = 0;
                int lastNewlineIndex = 0;

                if((lastNewlineIndex = ((String)content).indexOf("\n")) < 0)
                    lastNewlineIndex = ((String)content).length();

                // Each pass takes the text up to the next newline; e.g. "ab\ncd" gives "ab" then
                // "cd". The loop stops at the first empty line, so text after it is not added, and
                // a leading newline adds nothing.
                while(previousNewlineEnd < lastNewlineIndex)
                {
                    String[] blocks = Menu.wrapText(((String)content).substring(previousNewlineEnd, lastNewlineIndex), 90, 1);
                    for(int i = 0; i < blocks.length; i++)
                    {
                        Widget item = new Widget(1, null, blocks[i]);
                        item.marginTop = 2;
                        this.items.addElement(item);
                    }
                    previousNewlineEnd = lastNewlineIndex + 1;
                    if((lastNewlineIndex = ((String)content).indexOf("\n", previousNewlineEnd)) < 0)
                        lastNewlineIndex = ((String)content).length();
                }
            }
            else
            {
                int total = ((String[])content).length;
                for(int i = 0; i < total; i++)
                    addEntry(2, ((String[])content)[i]); 
            }
        else
        {
            Widget widget = new Widget(elementType, null, content);

            this.items.addElement(widget);
            widget.menu = this;

            return widget;
        }

        return null;
    }

    /**
     * Same newline splitting, but wrapped to the menu width with no margins. For type 2, a header
     * of 0 or more also adds GameCanvas.texts[header] after the content, and null content with no
     * header adds "Error!". Other types hand a header other than -1 to the Widget constructor.
     */
    public final Widget addEntry(int elementType, int header, Object content)
    {
        if(elementType == 2)
        {
            if(content != null)
                if(content instanceof String)
                {
                    int previousNewlineEnd = 0;
                    int lastNewlineIndex = 0;

                    if((lastNewlineIndex = ((String)content).indexOf("\n")) < 0)
                        lastNewlineIndex = ((String)content).length();

                    while(previousNewlineEnd < lastNewlineIndex)
                    {
                        final String[] blocks = Menu.wrapText(((String)content).substring(previousNewlineEnd, lastNewlineIndex), this.width, 1);
                        for(int i = 0; i < blocks.length; i++)
                            this.items.addElement(new Widget(1, null, blocks[i]));

                        previousNewlineEnd = lastNewlineIndex + 1;
                        if((lastNewlineIndex = ((String)content).indexOf("\n", previousNewlineEnd)) < 0)
                            lastNewlineIndex = ((String)content).length();
                    }
                }
                else
                {
                    final int total = ((String[])content).length;
                    for(int i = 0; i < total; i++)
                        this.addEntry(2, -1, ((String[])content)[i]); 
                }
            if(header >= 0)
            {
                int previousNewlineEnd = 0;
                int lastNewlineIndex = 0;
                String str = GameCanvas.texts[header];

                if((lastNewlineIndex = str.indexOf("\n")) < 0)
                    lastNewlineIndex = str.length();

                while(previousNewlineEnd < lastNewlineIndex)
                {
                    String[] blocks = Menu.wrapText(str.substring(previousNewlineEnd, lastNewlineIndex), this.width, 1);

                    for(int i = 0; i < blocks.length; i++)
                        this.items.addElement(new Widget(1, null, blocks[i]));

                    previousNewlineEnd = lastNewlineIndex + 1;
                    if((lastNewlineIndex = str.indexOf("\n", previousNewlineEnd)) < 0)
                        lastNewlineIndex = str.length();
                }
            }
            else if(content == null)
                this.addEntry(2, -1, "Error!");
        }
        else
        {
            Widget widget;

            if(header != -1)
                widget = new Widget(elementType, header, content);
            else
                widget = new Widget(elementType, null, content);

            this.items.addElement(widget);
            widget.menu = this;

            return widget;
        }

        return null;
    }

    /**
     * Selects the first selectable row in the visible window, or the last visible row if none is.
     * With no visible rows, selectedIndex ends at -1 and selected keeps its old value.
     */
    public final void selectFirst()
    {
        this.topIndex = 0;
        this.selectedIndex = -1;
        this.layoutItems();

        final int total = Math.min(this.visibleCount, this.items.size());
        while(++this.selectedIndex < total && !((Widget)this.items.elementAt(this.selectedIndex)).isSelectable());

        if(this.selectedIndex == total)
            this.selectedIndex = total - 1;

        if(this.selectedIndex >= 0)
            this.selected = (Widget)this.items.elementAt(this.selectedIndex);

        updateHints();
    }

    /**
     * Adds each row's height plus top margin from topIndex until the total passes the limit, and
     * does not count the row that overflows. The limit is maxHeight when nonzero, otherwise height
     * minus baseY minus one font-1 line. E.g. limit 75 with rows of 12 plus margin 2: five rows
     * reach 70, the sixth reaches 84, so visibleCount is 5 and the centring offset is (75 - 72) >>
     * 1 = 1, because the sixth row's margin stays in the total.
     */
    private void layoutItems()
    {
        int totalHeight = 0;
        final int total = this.items.size();
        int limit = this.height - this.baseY;
        limit -= GMIDlet.fontHeight(1);
        if(this.maxHeight != 0)
            limit = this.maxHeight;

        int i = this.topIndex;
        for(; i < total; i++)
        {
            final Widget widget = (Widget)this.items.elementAt(i);
            totalHeight += widget.getHeight() + widget.marginTop;

            if(totalHeight > limit)
            {
                totalHeight -= widget.getHeight();
                break;
            }
        }

        // centre the visible items vertically
        if((this.flags & 0x20) != 0)
            this.scrollOffset = this.maxHeight - totalHeight >> 1;

        // Count of rows drawn from topIndex; paint, hasNext and moveSelection read it.
        this.visibleCount = i - this.topIndex;
    }

    /**
     * Moving up from the first reachable row (topIndex - 1, or 0), unless flag 8 is set, wraps to
     * the last row and scrolls the window to end there. Otherwise it steps back over
     * non-selectable rows, stopping at minIndex even if that row is not selectable. Down mirrors
     * this. Sound 5 plays only when moving between two different selectable rows, and the wrap
     * paths return without it.
     */
    private void moveSelection(final boolean up)
    {
        final Widget previousSelection = this.selected;

        if(up)
        {
            final int minIndex = Math.max(0, this.topIndex - 1);
            if(this.selectedIndex == minIndex && (this.flags & 8) == 0)
            {
                this.selectedIndex = this.items.size() - 1;
                this.selected = (Widget)this.items.elementAt(this.selectedIndex);
                this.topIndex = this.items.size() - this.visibleCount;
                this.layoutItems();
                this.updateHints();
                return;
            }
            else
            {
                while(this.selectedIndex > minIndex && !((Widget)this.items.elementAt(--this.selectedIndex)).isSelectable());
                while(this.selectedIndex < this.topIndex)
                {
                    this.topIndex--;
                    this.layoutItems();
                }
            }
        }
        else
        {
            // maxIndex may be the row just below the window, so one press can scroll by one row.
            final int maxIndex = Math.min(this.items.size() - 1, this.topIndex + this.visibleCount);
            if(this.selectedIndex == maxIndex && (this.flags & 8) == 0)
            {
                this.selectedIndex = 0;
                this.selected = (Widget)this.items.elementAt(this.selectedIndex);
                this.topIndex = 0;
                this.layoutItems();
                this.updateHints();
                return;
            }
            else
            {
                while(this.selectedIndex < maxIndex && !((Widget)this.items.elementAt(++this.selectedIndex)).isSelectable());
                // Scrolls one row at a time and lays out again each time, because visibleCount
                // depends on topIndex.
                while(this.selectedIndex >= this.topIndex + this.visibleCount)
                {
                    topIndex++;
                    this.layoutItems();
                }
            }
        }

        this.selected = (Widget)this.items.elementAt(this.selectedIndex);
        this.updateHints();

        if(previousSelection != null && previousSelection.isSelectable() && this.selected != previousSelection && this.selected.isSelectable())
            GMIDlet.playSound(5);
    }

    /**
     * Type 0 rows with a String, Widget or indices value and no header show text 15, other type 0
     * rows show text 16, and type 8 rows show text 15; otherwise the okItem text is used. The back
     * hint comes from backItem unless the selected row is marked modified.
     */
    public final void updateHints()
    {
        this.okHint = null;
        this.backHint = null;

        if(this.selected != null)
        {
            if(this.selected.type == 0)
            {
                if((this.selected.value instanceof String || this.selected.value instanceof Widget || this.selected.indices != null) && this.selected.headerIndex == -1)
                     this.okHint = GameCanvas.texts[15];
                else
                    this.okHint = GameCanvas.texts[16];
            }
            else
            {
                if(this.selected.type == 8)
                {
                    this.okHint = GameCanvas.texts[15];
                }
            }
        }

        if(this.okHint == null)
            this.okHint = getMessage(this.okItem);
        if(this.backHint == null && (this.selected == null || !this.selected.modified))
            this.backHint = getMessage(this.backItem);
    }

    /**
     * Type 0 items use their String value or else texts[indices[0]], type 3 items use
     * texts[indices[0]], and any other item, or null, gives no hint.
     */
    private static String getMessage(Widget widget)
    {
        if(widget != null)
            if(widget.type == 0)
            {
                if(widget.value instanceof String)
                    return (String)widget.value;
                return GameCanvas.texts[widget.indices[0]];
            }
            else if(widget.type == 3)
            {
                return GameCanvas.texts[widget.indices[0]];
            }
        return null;
    }

    /**
     * Keys 8 and 7, or keypad 8 (56) and 2 (50), move down and up unless input is locked. On a
     * selected type 0 or 8 row, keys 9, 10, 4, 11, 3 and keypad 5 (53) go to that row. Other
     * OK-type keys fall back to okItem, and key 12 falls back to backItem when input is unlocked
     * and the row is unmodified.
     */
    public final void handleKey(final int keyCode)
    {
        Widget item = null;

        if((keyCode == GMIDlet.keyCodes[8] || keyCode == 56) && !this.inputLocked)
        {
            this.moveSelection(false);
            canvas.repaint();
        }
        else if((keyCode == GMIDlet.keyCodes[7] || keyCode == 50) && !this.inputLocked)
        {
            this.moveSelection(true);
            canvas.repaint();
        }
        else
        {
            if(this.selected != null && (this.selected.type == 0 || this.selected.type == 8))
            {
                if(keyCode == GMIDlet.keyCodes[9] || keyCode == GMIDlet.keyCodes[10] || keyCode == GMIDlet.keyCodes[4] || keyCode == GMIDlet.keyCodes[11] || keyCode == GMIDlet.keyCodes[3] || keyCode == 53)
                {
                    item = this.selected;
                    // A type 0 row with an Object[] value or several indices cycles its index and
                    // counts as activated; on a plain row, keys 9 and 10 are dropped, and the OK
                    // fallback below does not take them either.
                    if(this.selected.value instanceof Object[] && this.selected.type == 0)
                    {
                        // Key 9 steps back and every other accepted key steps forward; e.g. with 3
                        // options, index 0 on key 9 wraps to 2.
                        if(keyCode == GMIDlet.keyCodes[9])
                        {
                            this.selected.index -= 0x1;
                            if(this.selected.index < 0)
                                this.selected.index = ((Object[])this.selected.value).length - 0x1;
                        }
                        else
                        {
                            this.selected.index += 0x1;
                            if(this.selected.index == ((Object[])this.selected.value).length)
                                this.selected.index = 0;
                        }
                    }
                    else
                        if(this.selected.indices != null && this.selected.indices.length > 1 && this.selected.type == 0)
                        {
                            if(keyCode == GMIDlet.keyCodes[9])
                            {
                                this.selected.index -= 0x1;
                                if(this.selected.index < 0)
                                    this.selected.index = this.selected.indices.length - 0x1;
                            }
                            else
                            {
                                this.selected.index += 0x1;
                                if(this.selected.index >= this.selected.indices.length)
                                    this.selected.index = 0;
                            }
                        }
                        else if(keyCode == GMIDlet.keyCodes[9] || keyCode == GMIDlet.keyCodes[10])
                                item = null;
                }
                canvas.repaint();
            }
        }

        if(item == null)
            if(keyCode == GMIDlet.keyCodes[11] || keyCode == GMIDlet.keyCodes[3] || keyCode == GMIDlet.keyCodes[4] || (!this.inputLocked && keyCode == 53))
            {
                if(this.okItem != null)
                    item = this.okItem;
            }
        if(item == null && keyCode == GMIDlet.keyCodes[12] && this.backItem != null && !this.inputLocked && (this.selected == null || !this.selected.modified))
            item = this.backItem;

        // Items of other types are reported and play sound 6. Type 3 items are reported, the
        // canvas then shows the Menu in their value, and sound 0 plays only for the new-game
        // command.
        if(item == null || item.type != 3)
        {
            if(item != null)
            {
                if(this.listener != null)
                    this.listener.onCommand(item, this);
                GMIDlet.playSound(6);
            }
        }
        else
        {
            if(this.listener != null)
                this.listener.onCommand(item, this);
            canvas.setScreen((Menu)item.value);

            if(item == canvas.newGameCommand)
                GMIDlet.playSound(0);
        }
    }

    /**
     * An animated menu starts the shared thread once, and a non-animated one clears it so run
     * exits. Drawing order is title image, subtitle, soft-key hints at the bottom, arrows, then
     * the visible rows.
     */
    public final void paint(Graphics g)
    {
        if(this.animated)
        {
            if(animationThread == null)
            {
                animationThread = new Thread(this);
                animationThread.start();
            }
        }
        else
        {
            animationThread = null;
        }

        if(this.titleIconIndex >= 0)
            GMIDlet.drawStoredImage(this.titleIconIndex, this.width >> 1, 2, 17);

        if(this.subtitleIndex >= 0)
        {
            g.setColor(0xff5900);
            GMIDlet.drawString(0, GameCanvas.texts[this.subtitleIndex], this.width >> 1, 2, 17);
        }
        if(this.okHint != null || this.backHint != null)
        {
            final short leftAnchor = Graphics.BOTTOM | Graphics.LEFT; final short rightAnchor = Graphics.BOTTOM | Graphics.RIGHT;
            // The OK hint goes left and back goes right; they swap when keyCodes[11] equals
            // keyCodes[1].
            int okX = -g.getTranslateX() + 1;
            int backX = g.getTranslateX() + this.width - 1;
            int okAnchor = leftAnchor; int backAnchor = rightAnchor;
            if(GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1])
            {
                okAnchor  = rightAnchor;  backAnchor = leftAnchor;
                int tx = okX;
                okX     = backX;
                backX     = tx;
            }

            if(this.okHint != null)
                GMIDlet.drawString(1, this.okHint, okX, this.height, okAnchor);
            if(this.backHint != null)
                GMIDlet.drawString(1, this.backHint, backX, this.height, backAnchor);
        }

        final int mx = this.width >> 1;
        final boolean hasNext = this.hasNext();
        final boolean hasPrevious = this.hasPrevious();
        if(hasNext || hasPrevious || (this.hasLeftArrow) || (this.hasRightArrow))
        {
            // Arrows are frames of image 3: the next and previous pair is centred on the middle,
            // and the side arrows sit further out. Without flag 8 the row sits 15 pixels above the
            // bottom of the list area; with it, the row sits near the bottom of the menu.
            final int sw = GMIDlet.imageWidth(3);
            int arrowY;
            if((this.flags & 8) == 0)
                arrowY = this.baseY + this.maxHeight - 15;
            else
                arrowY = this.height - (GMIDlet.imageHeight(3) >> 1) - 2;

            if(hasNext)
                GMIDlet.drawSprite(3, mx + (hasPrevious ? -sw  : -(sw >> 1)), arrowY, 1, 2, 0, 1);
            if(hasPrevious)
                GMIDlet.drawSprite(3, mx + (hasNext ? 0 : -(sw >> 1)), arrowY, 1, 2, 0, 0);

            final int sideArrowY = arrowY - (sw >> 1);
            if(this.hasLeftArrow)
                GMIDlet.drawSprite(3, mx - (sw  + sw), sideArrowY, 2, 1, 0, 0);
            if(this.hasRightArrow)
                GMIDlet.drawSprite(3, mx + sw + (sw >> 1), sideArrowY, 2, 1, 1, 0);
        }

        // Rows are drawn relative to (offsetX, baseY + scrollOffset); paint does not undo this
        // translation.
        g.translate(this.offsetX, this.baseY + this.scrollOffset);
        int visibleCount = this.visibleCount;
        for(int i = this.topIndex; i < this.items.size(); i++)
        {
            final Widget widget = (Widget)this.items.elementAt(i);
            final boolean selected = (this.selected != null && widget == this.selected &&
                                          (this.selected.type == 0 || this.selected.type == 8));

            // The marker uses untranslated coordinates, so the translation is removed and restored
            // around it. Its y is the row's margin plus a quarter of the row height, lowered by
            // one font-1 line less 2 for rows with a header.
            if(marker != null && selected)
            {
                final int translateX = g.getTranslateX();
                final int translateY = g.getTranslateY();

                g.translate(-translateX, -translateY);

                int offsetY = this.selected.marginTop + (this.selected.getHeight() >> 2);
                if(this.selected.headerIndex != -1)
                    offsetY += GMIDlet.fontHeight(1) - 2;
                marker.draw(this.width >> 1, translateY + offsetY + 2);

                g.translate(translateX, translateY);
            }

            if(widget.type == 0)
                if(i == this.selectedIndex)
                    widget.fontId =  0;
                else
                    widget.fontId =  0;

            // The clip covers the whole canvas in current coordinates, so rows are not clipped to
            // the list area.
            g.setClip(-g.getTranslateX(), -g.getTranslateY(), canvas.getWidth(), canvas.getHeight());
            widget.paint(g, this.itemAnchor);

            g.translate(0, (widget.marginTop + widget.getHeight()));
            // Stops after visibleCount rows; a count of 0 or less never reaches 0 here, so every
            // remaining row is drawn.
            if(--visibleCount == 0)
                break;
        }
    }

    /**
     * Returns the text as one element when it fits. Otherwise the candidate line grows word by
     * word, ending at each space. Once it reaches the width, lastSpace backs off until the line
     * fits, the line is emitted through one more character (usually the space, so lines can end
     * with a space), and scanning resumes after it. The remainder is emitted when the scan reaches
     * the end of the text.
     */
    public static final String[] wrapText(final String text, final int width, final int style)
    {
        if(GMIDlet.stringWidth(style, text) > width)
        {
            final Vector v = new Vector();

            int lastSpace = 1;

            int prevWordStart    = 0;
            int space = 1;
            while(prevWordStart < space)
            {
                if(GMIDlet.stringWidth(style, text.substring(prevWordStart, space)) >= width)
                {
                    while(GMIDlet.stringWidth(style, text.substring(prevWordStart, lastSpace)) >= width)
                        lastSpace -= 0x1; // back off until the line fits
                    v.addElement(text.substring(prevWordStart, lastSpace + 0x1));
                    prevWordStart = lastSpace + 0x1;
                }
                else
                {
                    if(space == text.length())
                    {
                        v.addElement(text.substring(prevWordStart, space));
                        break;
                    }
                }

                lastSpace = space;

                // The next candidate ends at the following space, or at the end of the text.
                if((space = text.indexOf(' ', space + 0x1)) == -1)
                    space = text.length();
            }

            String[] lines = new String[v.size()];
            v.copyInto(lines);

            return lines;
        }
        else
            return new String[] {text};
    }

    /**
     * True when rows above the window are hidden.
     */
    public final boolean hasPrevious()
    {
        if(this.topIndex > 0)
            return true;

        return false;
    }

    /**
     * True when rows below the window are hidden.
     */
    public final boolean hasNext()
    {
        if(this.topIndex + this.visibleCount < this.items.size())
            return true;

        return false;
    }

    /**
     * Every 150 ms this steps the marker and, once bossSprite and the last enemySprites slot are
     * filled, the boss and every enemy sprite. A sprite left of 0 turns right at speed 2 with
     * facing 1, one beyond the menu width turns left with facing 3, and an idle one restarts
     * animation 0. It repaints each round and exits when animationThread becomes null.
     */
    public final void run()
    {
        while(animationThread != null)
        {
            try
            {
                Thread.sleep(150);
            }
            catch(InterruptedException ex)
            {
            }

            // Checked again after sleeping, so a menu that stopped animating gets no extra update
            // or repaint.
            if(animationThread == null)
                break;
            if(marker != null)
                marker.update();
            if(GameCanvas.bossSprite != null && GameCanvas.enemySprites != null && GameCanvas.enemySprites[GameCanvas.enemySprites.length - 1] != null)
            {
                GameCanvas.bossSprite.update();
                   for(int i = 0, j = GameCanvas.enemySprites.length;
                          i < j;
                          i++)
                     {
                         GameCanvas.enemySprites[i].update();
                         if(GameCanvas.enemySprites[i].posX < 0)
                         {
                             GameCanvas.enemySprites[i].forcedFacing = 0x01;
                             GameCanvas.enemySprites[i].velX = 2;
                         }
                         else if(GameCanvas.enemySprites[i].posX > this.width)
                         {
                             GameCanvas.enemySprites[i].forcedFacing = 0x3;
                             GameCanvas.enemySprites[i].velX = -2;
                         }

                         if(GameCanvas.enemySprites[i].animIndex == -1)
                            GameCanvas.enemySprites[i].setAnim(0, false);
                    }
                    if(GameCanvas.bossSprite.posX < 0)
                    {
                        GameCanvas.bossSprite.forcedFacing = 0x01;
                           GameCanvas.bossSprite.velX = 2;
                    }
                    else if(GameCanvas.bossSprite.posX > this.width)
                    {
                        GameCanvas.bossSprite.forcedFacing = 0x3;
                           GameCanvas.bossSprite.velX = -2;
                    }
                    if(GameCanvas.bossSprite.animIndex == -1)
                        GameCanvas.bossSprite.setAnim(0, false);
            }

            canvas.repaint();
        }

        return;
    }
}
