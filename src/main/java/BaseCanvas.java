/*
 * Shared state and helpers for every screen. loadAsset only marks an image id as wanted,
 * preloadAll turns each mark into the image "/<id>.png", and loadImage casts whatever the slot
 * holds, so an id must be marked and preloaded before it is drawn. A label list with parallel ids
 * and a wrapping cursor backs the menus, and drawPanel, drawNotice and drawBar draw from the
 * fields below. Subclasses draw, handle keys and update per frame, and refreshScreen advances the
 * wait mark before each repaint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every screen that Game shows: an image cache indexed by id, a menu, a panel with a title
 * and soft key icons, and the wait that screens run while an SMS answer is due.
 */
public abstract class BaseCanvas
{
    /**
     * When set, Game keeps updating this screen while paused.
     */
    public boolean active;
    /**
     * Drawn centred in the panel's title bar by drawPanel.
     */
    public String title = "";
    /**
     * Image id of the icon that drawPanel draws at the panel's lower left; a negative id draws
     * none.
     */
    public int panelMode = -1;
    /**
     * Image id of the icon drawn at the lower right; when set, its height rather than panelMode's
     * sizes the icon row.
     */
    public int panelStyle = -1;
    public int contentHeight;
    /**
     * Milliseconds; drawNotice shows it as minutes and seconds.
     */
    public long timeout;
    /**
     * Step count that positions the moving mark in drawNotice; refreshScreen adds one per call.
     */
    public int waited;
    /**
     * Indexed by image id: an Image once loaded, the id as an Integer while only wanted.
     */
    public final Vector images = new Vector();
    /**
     * Labels, kept index for index with itemIds by addItem and clearItems.
     */
    public final Vector items = new Vector();
    public final Vector itemIds = new Vector();
    /**
     * Index into items, not an id; chosenIndex maps it to the id.
     */
    public int selectedIndex;
    private Vector menuItems;

    public abstract void drawScreen(Graphics g) throws Exception;

    public abstract void handleKey(int action, int key) throws Exception;

    public abstract void update(int frames) throws Exception;

    public final void loadAsset(int id)
    {
        // Grows the table so the id is a valid index; setSize fills the new slots with null, so a
        // table of size 3 marked with id 5 gets nulls at 3 and 4.
        if (images.size() <= id) images.setSize(id + 1);
        // Only an empty slot is marked, so an Image that is already loaded is never replaced by
        // its id again.
        if (images.elementAt(id) == null) images.setElementAt(new Integer(id), id);
    }

    public final void preloadAll() throws Exception
    {
        // Slots that were never marked stay null; if a resource is missing, createImage throws
        // and, because the loop walks downward, lower ids stay marks.
        for (int i = images.size() - 1; i >= 0; i--)
        {
            if (images.elementAt(i) instanceof Integer)
            {
                images.setElementAt(Image.createImage(new StringBuffer().append("/").append(i).append(".png").toString()), i);
            }
        }
    }

    public final Image loadImage(int id)
    {
        // Throws ClassCastException if the id is only marked and not yet preloaded.
        return (Image) images.elementAt(id);
    }

    public final void clearItems()
    {
        items.removeAllElements();
        itemIds.removeAllElements();
        // Resets the cursor so it cannot point past the new, shorter list.
        selectedIndex = 0;
    }

    public final void addItem(String label, int id)
    {
        items.addElement(label);
        itemIds.addElement(new Integer(id));
    }

    public final void moveCursor(int step)
    {
        // Adding the size keeps the sum non-negative, so a step of -1 wraps: 3 items, index 0
        // gives (0 - 1 + 3) % 3 = 2. An empty list divides by zero.
        selectedIndex = (selectedIndex + step + items.size()) % items.size();
    }

    public final int chosenIndex()
    {
        // Returns the id stored with the selected label, so callers do not depend on item order.
        return ((Integer) itemIds.elementAt(selectedIndex)).intValue();
    }

    /**
     * The panel is a title bar (font height + 4), the body (contentHeight) and a row for the
     * confirm and back icons (the back icon's height + 4). Returns the body's top.
     */
    public final int drawPanel(Graphics g, int y, int x, int width)
    {
        int fh = g.getFont().getHeight();
        int iconH = 0;
        if (panelStyle >= 0) iconH = loadImage(panelStyle).getHeight();
        else if (panelMode >= 0) iconH = loadImage(panelMode).getHeight();
        // With a 14 px font, a 12 px icon and a 40 px body the panel is 14 + 4 + 12 + 40 + 4 = 74
        // high.
        int height = fh + 4 + iconH + contentHeight + 4;
        // -100 is a marker: x -100 spans the full text width from 0, and y -100 centres the panel,
        // e.g. (200 - 74) >> 1 = 63 on a 200 px display.
        if (x == -100)
        {
            x = 0;
            width = Game.textWidth;
        }
        if (y == -100) y = (Game.displayHeight - height) >> 1;

        g.setColor(0x2C2F6C);
        g.fillRect(x, y, width, height);
        g.setColor(0x5B62E2);
        g.fillRect(x, y, width, fh + 4);
        g.setColor(0);
        g.drawRect(x, y, width - 1, height - 1);
        // Line under the title bar, at its last pixel row (fh + 3).
        g.drawLine(x, y + fh + 3, x + width, y + fh + 3);
        g.setColor(0xFFFFFF);
        g.drawString(title, x + (width >> 1), y + 2 + ((fh - g.getFont().getBaselinePosition()) >> 1), Graphics.TOP | Graphics.HCENTER);

        // Both icons are anchored by their bottom edge, 2 px above the panel's bottom.
        int iconY = y + height - 2;
        if (panelMode >= 0) g.drawImage(loadImage(panelMode), x + 2, iconY, Graphics.BOTTOM | Graphics.LEFT);
        if (panelStyle >= 0) g.drawImage(loadImage(panelStyle), x + width - 2, iconY, Graphics.BOTTOM | Graphics.RIGHT);
        return y + fh + 4;
    }

    /**
     * Draws the time left of the wait as m:ss and a mark that moves along a track with waited.
     */
    public final void drawNotice(Graphics g, int y, int textDy)
    {
        long seconds = timeout / 1000L;
        // Seconds below 10 get a leading zero: 65000 ms gives 65 s, shown as "1:05".
        String left = new StringBuffer().append(seconds / 60).append(seconds % 60 < 10 ? ":0" : ":").append(seconds % 60).toString();
        int fh = g.getFont().getHeight();
        int center = Game.textWidth >> 1;
        g.setColor(0xFFFFFF);
        g.drawString(left, center, y + textDy, Graphics.TOP | Graphics.HCENTER);
        int track = Game.textWidth >> 1;
        int x = center - (track >> 1);
        g.drawRect(x, y + fh + 2, track, 4);
        // The 4 px mark's offset wraps at track - 3, so it stays inside the outline: with a 60 px
        // track the offset runs 0 to 56.
        g.fillRect(x + waited % (track - 3), y + fh + 3, 4, 3);
    }

    public final void setMenuItems(Vector lines)
    {
        // Stores the given Vector itself, so later changes to it show up in drawBar.
        menuItems = lines;
    }

    public final void drawBar(Graphics g, int x, int y, int bottom)
    {
        if (menuItems == null) return;
        int fh = g.getFont().getHeight();
        // Stops once the next line would cross bottom: with fh 14, y 100 and bottom 130, lines are
        // drawn at 100 and 114, and the line at 128 is not drawn.
        for (int i = 0; i < menuItems.size() && y + fh <= bottom; i++)
        {
            g.drawString(menuItems.elementAt(i).toString(), x, y, Graphics.TOP | Graphics.LEFT);
            y += fh;
        }
    }

    public final void updateMenu()
    {
        Game.instance.repaint();
    }

    public final void refreshScreen()
    {
        waited++;
        Game.instance.repaint();
    }
}
