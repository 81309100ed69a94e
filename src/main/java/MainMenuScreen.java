/*
 * Runs the home screen: a two-floor room with a sky window of drifting clouds, a clock, a status
 * bar with gold and an hourly progress bar, up to four pets drawn on depth rows, and panels for
 * menus and a timestamped message log. Every pet's behaviour is a state machine advanced in 100 ms
 * steps by update. The state code is in Fighter.rarity, the current path is in Fighter.grid with
 * Fighter.experience as the step index, and Fighter.slot is the drawing row. Menus are built with
 * clearItems and addItem using numeric ids, and handleKey dispatches on the chosen id. Nearly all
 * persistent data (pets, gold, unlocks, flags) lives in static Game fields that this screen reads
 * and writes directly. refreshLayout must finish before drawScreen draws anything, and resetState
 * runs before every hand-off to another screen.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pet state codes used throughout: 6 idle wander, 9 walking a planned path, 7 and 11 hopping, 8
 * turning in place, 10 a countdown state that leaves no pet counted as living, and 0, 1, 2, 3 and
 * 5 timed activities. Rows in Fighter.slot: 0 and 5 are the station rows of the upper and lower
 * floor, 1–4 and 6–9 are each pet's own wander row (index+1 or index+6), and 10 means moving
 * between floors.
 */
public final class MainMenuScreen extends BaseCanvas {
    /**
     * Cleared for the whole of refreshLayout, while the shared image cache is emptied and
     * refilled; drawScreen returns at once while it is false.
     */
    private boolean ready = true;
    /**
     * For each of the two clouds, 15 evenly spaced x stops; every stop of a cloud carries the same
     * y, the lane that cloud is currently using.
     */
    private int[][][] positions;
    /**
     * Per cloud: [0] is the remaining hidden wait in ms, or -1 while the cloud drifts; [1] is the
     * current index into that cloud's positions row.
     */
    private int[][] lists;
    /**
     * Per station index: [0] x of the station image's left edge, [1] floor flag (0 upper, 1
     * lower). Entries the constructor does not set keep 0 for both.
     */
    private int[][] buttonPositions = new int[4][2];

    /**
     * Encounter slot awaiting confirmation in the panel drawn by drawScreen; -1 when none.
     */
    private int selectedSlot = -1;
    /**
     * Steps by 100 per update call through -400..400; activity and mood icons show only while it
     * is non-negative.
     */
    private int phase;
    /**
     * Activity code given to buildStatMenu, applied to the pet picked next from that list; -1
     * means an id in the fallback range is read as an encounter slot.
     */
    private int pendingAction = -1;
    /**
     * Training choice 0–2 taken from option ids 20–22, copied into the pet's lastHealth when the
     * training activity is assigned.
     */
    private int pendingItem = -1;
    private boolean blinkToggle;
    /**
     * Indexed by purchase slot 0–3, which matches purchase-list item ids 15–18 minus 15.
     */
    private final int[] prices = new int[]{1000, 700, 50, 300};

    /**
     * Panel state: 1 idle, 3 and 5 reached from received messages, 4 waiting with a timeout that
     * falls to 13, and any value returned by Game.setupMenu.
     */
    private int menuState = 1;
    /**
     * Read from a payload received in state 4 and passed unchanged to Game.startNewGame when state
     * 5 is confirmed.
     */
    private int savedLevel;
    private int savedKey;
    private long savedTimestamp;

    /**
     * Log of at most eight strings, each prefixed with a time. The newest is the one shown, and
     * each confirm removes the newest first.
     */
    private final Vector messages = new Vector();

    /**
     * Encounter slot to open once the message log has been emptied. While it is set, addMessage
     * refuses all new text.
     */
    private int queuedSlot = -1;
    /**
     * Unlock slot whose purchase awaits confirmation; -1 when none.
     */
    private int purchaseSlot = -1;

    public MainMenuScreen(boolean newGame, boolean promptAds, boolean showTip) throws Exception {
        this.active = true;
        Random random = new Random();
        long mark = System.currentTimeMillis();

        // A new game clears all four pets, makes one fresh pet in slot 0, resets gold, encounter
        // slots, unlocks and flags, and logs a welcome line.
        if (newGame) {
            Game.pets[0] = null;
            Game.pets[1] = null;
            Game.pets[2] = null;
            Game.pets[3] = null;
            // 3 plus an even offset from 0, 2 or 4, so petTypes[0] is 3, 5 or 7 while addPet(0,
            // random) runs.
            Game.petTypes[0] = 3 + (Math.abs(random.nextInt() % 3) << 1);
            Game.addPet(0, random);
            // 15000 ms is 150 update ticks of 100 ms.
            Game.pets[0].birthTime = 15000L;

            // Each stage passes the time spent since mark to Game.waitFrame and then restarts
            // mark, so setup runs in timed steps.
            Game.waitFrame(System.currentTimeMillis() - mark);
            mark = System.currentTimeMillis();
            Game.gold = 50;
            // All four encounter slots start closed (-1), so rollEvents rolls every one of them
            // afresh.
            Game.petTypes[0] = -1;
            Game.petTypes[1] = -1;
            Game.petTypes[2] = -1;
            Game.petTypes[3] = -1;
            this.rollEvents();

            Game.waitFrame(System.currentTimeMillis() - mark);
            mark = System.currentTimeMillis();
            Game.lastSaveTime = 0L;

            // Clears unlocks[4] down to unlocks[0], then unlocks only index 3 and turns every
            // first-run flag on.
            int i = 4;
            while (true) {
                Game.unlocks[i] = false;
                --i;
                if (i < 0) {
                    Game.unlocks[3] = true;
                    Game.tutorialDone = true;
                    Game.adsEnabled = true;
                    Game.rated = true;
                    Game.firstRun = true;
                    Game.hintsOn = true;
                    Game.vibrationOn = true;
                    this.addMessage(Game.stringTable.getStrings(6, 11)[0]);
                    break;
                }
            }
        } else {
            Game.waitFrame(System.currentTimeMillis() - mark);
            mark = System.currentTimeMillis();
            // Turns adsEnabled off, so confirming an encounter later starts it directly instead of
            // first queuing the two notice messages.
            if (promptAds) {
                Game.adsEnabled = false;
                this.addMessage(Game.stringTable.getStrings(6, 11)[3]);
            }

            if (showTip) {
                this.addMessage(Game.stringTable.getStrings(6, 11)[18]);
            }
        }

        // Loads all images but does not replant pets yet. placeAllCharacters needs
        // buttonPositions, which are only filled in further down.
        this.refreshLayout(true, false);
        // Cloud lane geometry, which update recomputes the same way. With displayHeight 208 and
        // font height 16: top = 3*194/10 = 58, and for a 10 px tall cloud laneTop = 5 - 5 = 0 and
        // laneSpan = 29.
        int top = 3 * (Game.displayHeight - Game.font.getHeight() + 2) / 10;
        int laneTop = top / 10 - (loadImage(10).getHeight() >> 1);
        int laneSpan = top >> 1;
        int trackWidth = Game.textWidth >> 1;
        trackWidth += loadImage(10).getWidth();
        // With textWidth 176 and a 20 px wide cloud: trackWidth = 88 + 20 = 108 and trackLeft =
        // (68 >> 1) - 10 = 24, so the 15 stops run from x 24 to 24 + 108*14/15 = 124.
        int trackLeft = ((Game.textWidth - trackWidth >> 1) - (loadImage(10).getWidth() >> 1));
        this.positions = new int[2][15][2];
        this.lists = new int[2][2];
        // Each cloud gets one random lane y inside laneTop..laneTop+laneSpan-1, shared by all 15
        // of its stops.
        for (int i = 1; i >= 0; --i) {
            int laneY = laneTop + Math.abs(random.nextInt() % (laneSpan));
            for (int pos = 14; pos >= 0; --pos) {
                this.positions[i][pos][0] = (trackLeft + trackWidth * pos / 15);
                this.positions[i][pos][1] = laneY;
            }

            this.lists[i][0] = -1;
            // Both clouds start visible, cloud 0 at stop 0 and cloud 1 at stop 7 (15/2), so they
            // do not overlap.
            this.lists[i][1] = i * 15 / 2;
        }

        // Stations 2 and 3 sit on the lower floor. Station 3 is placed left of the image drawn at
        // the right edge, and station 1 is centred.
        this.buttonPositions[2][1] = 1;
        this.buttonPositions[3][1] = 1;
        this.buttonPositions[3][0] = ((Game.textWidth - loadImage(94).getWidth()) - loadImage(99).getWidth());
        this.buttonPositions[1][0] = (Game.textWidth - loadImage(97).getWidth()) >> 1;
        // Walks any pet that was still heading to a station back to it. This needs the
        // buttonPositions set just above.
        this.placeAllCharacters();
        ((Canvas) Game.instance).repaint();
        Game.instance.stopMusic();
    }

    /**
     * Rebuilds the image cache: pet sprites for every slot, then the fixed set of screen images.
     * With throttle, each stage reports its time to Game.waitFrame. With replantSlots, pets still
     * heading to a station are re-routed afterwards.
     */
    private final void refreshLayout(boolean throttle, boolean replantSlots) throws Exception {
        this.ready = false;
        long mark = System.currentTimeMillis();
        images.removeAllElements();
        // Resets pet paths and turns 11 into 10 before sprites are chosen, because the sprite
        // chosen below depends on the pet's state.
        this.prepareCharacters();
        if (throttle) {
            Game.waitFrame(System.currentTimeMillis() - mark);
            mark = System.currentTimeMillis();
        }

        // The outer loop visits slots 3 down to 0. Once slot goes negative, the nested loop loads
        // the shared images and returns from inside.
        int slot = 3;
        while (true) {
            if (slot < 0) {
                this.loadAsset(13);
                if (throttle) {
                    Game.waitFrame(System.currentTimeMillis() - mark);
                    mark = System.currentTimeMillis();
                }

                // Images 94 through 99 inclusive: the doorway image, the wall image and the four
                // station images.
                int caps = 94;
                while (true) {
                    if (caps > 99) {
                        if (throttle) {
                            Game.waitFrame(System.currentTimeMillis() - mark);
                            mark = System.currentTimeMillis();
                        }

                        for (int icon = 52; icon <= 61; icon++) {
                            this.loadAsset(icon);
                        }
                        this.loadAsset(100);
                        this.loadAsset(101);
                        if (throttle) {
                            Game.waitFrame(System.currentTimeMillis() - mark);
                            mark = System.currentTimeMillis();
                        }

                        this.loadAsset(10);
                        this.loadAsset(6);
                        this.loadAsset(7);
                        this.loadAsset(5);
                        if (throttle) {
                            Game.waitFrame(System.currentTimeMillis() - mark);
                            mark = System.currentTimeMillis();
                        }

                        this.loadAsset(4);
                        this.preloadAll();
                        if (throttle) {
                            Game.waitFrame(System.currentTimeMillis() - mark);
                            mark = System.currentTimeMillis();
                        }

                        // Runs after preloadAll, because placeCharacter measures sprites with
                        // loadImage.
                        if (replantSlots) {
                            this.placeAllCharacters();
                        }

                        if (throttle) {
                            Game.waitFrame(System.currentTimeMillis() - mark);
                            mark = System.currentTimeMillis();
                        }

                        this.ready = true;
                        return;
                    }

                    this.loadAsset(caps++);
                }
            }

            if (Game.pets[slot] != null) {
                // Pets not in state 10 or 11 need both facing variants. For baseSprite 2 at level
                // 3: base = 15 + 2 + 16 = 33, so images 33 and 41 are loaded, the pair between
                // which update's facing flip moves by 8.
                if (Game.pets[slot].rarity != 10 && Game.pets[slot].rarity != 11) {
                    int base = 15 + Game.pets[slot].baseSprite;
                    if (Game.pets[slot].level <= 3) {
                        base += 16;
                    }

                    this.loadAsset(base);
                    this.loadAsset(base + 8);
                } else {
                    this.loadAsset(14);
                }
            }

            --slot;
        }
    }

    /**
     * Paints back to front: stripes, status bar, sky window, floors, clock, pets in transit, wall
     * and doors, stations, shadows, pets by depth row, then at most one panel. The first matching
     * case picks the panel: an item list, a pending encounter or purchase, a menuState text, and
     * last the newest message.
     */
    public final void drawScreen(Graphics graphics) throws Exception {
        if (!this.ready) {
            return;
        }
        int w = Game.textWidth;
        int h = Game.displayHeight;
        int lineH = graphics.getFont().getHeight();
        // Vertical offset that centres text in a line: half of the font height minus the baseline
        // position.
        int baseline = lineH - graphics.getFont().getBaselinePosition() >> 1;

        // striped background
        graphics.setColor(-11887408);
        for (int y = -2; y < h; y += 12) {
            graphics.fillRect(0, y, w, 6);
        }

        graphics.setColor(-9520921);
        for (int y = 4; y < h; y += 12) {
            graphics.fillRect(0, y, w, 6);
        }

        // bottom status bar
        Image menuIcon = loadImage(6);
        // Bar height is the tallest of one text line, image 6 and image 100, each plus 2 px.
        int barH = lineH + 2;
        if (barH < menuIcon.getHeight() + 2) {
            barH = menuIcon.getHeight() + 2;
        }

        if (barH < loadImage(100).getHeight() + 2) {
            barH = loadImage(100).getHeight() + 2;
        }

        int barY = h - barH;
        graphics.setColor(-10788126);
        graphics.fillRect(0, barY, w, barH);
        Image menuImage = loadImage(6);
        graphics.drawImage(menuImage, w - 2, barY + (barH - menuImage.getHeight() >> 1), 24);
        Image coinIcon = loadImage(61);
        // Reserves the width of "5000", the largest value gold can hold, then halves the remaining
        // width to get the coin icon's x.
        int coinX = w - graphics.getFont().stringWidth("5000") - 2 - coinIcon.getWidth() >> 1;
        graphics.drawImage(coinIcon, coinX, barY + (barH - coinIcon.getHeight() >> 1), 20);
        Image clockIcon = loadImage(100);
        graphics.setColor(-15718862);
        int barX = 8 * clockIcon.getWidth() / 10;
        // The progress bar runs from 80% of the clock icon's width to 70% of that width short of
        // the coin icon.
        int barLen = coinX - 7 * clockIcon.getWidth() / 10 - barX;
        int barMid = barH - 3 >> 1;
        graphics.fillRect(2 + barX, barY + barMid, barLen, 3);
        graphics.setColor(-12542266);
        // The fill is the share of the current hour elapsed, because update folds lastSaveTime
        // back below 3600000 ms. With barLen 60 and lastSaveTime 1800000, the fill is 30 px.
        graphics.fillRect(2 + barX, barY + barMid, (int) (Game.lastSaveTime * barLen / 3600000L), 3);
        graphics.setColor(-16382430);
        graphics.drawRect(1 + barX, barY + (barH - 3 >> 1) - 1, barLen + 1, 4);
        int iconY = barH - clockIcon.getHeight() >> 1;
        graphics.drawImage(clockIcon, 2, barY + iconY, 20);
        graphics.drawImage(loadImage(101), coinX - 2, barY + iconY, 24);
        int goldX = coinX + (clockIcon.getWidth() + 1);
        graphics.setColor(-1);
        graphics.drawString(Integer.toString(Game.gold), goldX, barY + baseline + 1, 20);

        // sky window with clouds
        int areaH = h - (lineH + 2);
        // The play area excludes the status bar. The sky strip is 30% of it, and its window is
        // half the screen wide, centred, starting one tenth down the strip and half the strip
        // tall.
        int skyH = 3 * areaH / 10;
        int skyY = skyH / 10;
        int skyInnerH = skyH >> 1;
        int skyW = w >> 1;
        int skyX = w - skyW >> 1;
        graphics.setColor(Game.getSkyColor());
        graphics.fillRect(skyX, skyY + 1, skyW, skyInnerH);
        graphics.setColor(0);
        graphics.drawRect(skyX - 1, skyY, skyW + 1, skyInnerH + 1);
        // Clips to the window so clouds partly outside it are cut off at the frame.
        graphics.setClip(skyX, skyY + 1, skyW, skyInnerH);
        Image cloud = loadImage(10);

        for (int i = this.positions.length - 1; i >= 0; --i) {
            // Only drifting clouds are drawn. A cloud in its post-track wait (lists[i][0] > 0) is
            // hidden.
            if (this.lists[i][0] < 0) {
                graphics.drawImage(cloud, this.positions[i][this.lists[i][1]][0], this.positions[i][this.lists[i][1]][1], 20);
            }
        }

        graphics.setClip(0, 0, w, h);

        // upper and lower floors
        int laneH = areaH / 5;
        int edgeH = (laneH - 2) / 5;
        graphics.setColor(-2249675);
        graphics.fillRect(0, skyH + 1, w, laneH - 2 - edgeH);
        graphics.setColor(-12971);
        graphics.fillRect(0, skyH + laneH - edgeH - 1, w, edgeH);
        graphics.setColor(0);
        graphics.drawLine(0, skyH, w, skyH);
        graphics.drawLine(0, skyH + laneH - 1, w, skyH + laneH - 1);
        int lowerY = areaH - laneH;
        graphics.setColor(-2249675);
        graphics.fillRect(0, lowerY + 1, w, laneH - 2 - edgeH);
        graphics.setColor(-12971);
        graphics.fillRect(0, lowerY + laneH - edgeH - 1, w, edgeH);
        graphics.setColor(0);
        graphics.drawLine(0, lowerY, w, lowerY);
        graphics.drawLine(0, lowerY + laneH - 1, w, lowerY + laneH - 1);

        // clock
        int clockY = skyH + laneH;
        String text = this.currentTimeText();
        int clockW = graphics.getFont().stringWidth(text) + 4;
        int clockX = w - clockW >> 1;
        graphics.setColor(-12161659);
        graphics.fillRect(clockX, clockY + 1, clockW, lineH + 4);
        graphics.setColor(-15255991);
        graphics.drawRect(clockX - 1, clockY, clockW + 1, lineH + 5);
        graphics.setColor(-1);
        graphics.drawString(text, clockX + 2, clockY + baseline + 3, 20);

        // Pets on rows 0 and 5 and all station and door images stand at the middle of the band's
        // inner height.
        int floorOffset = laneH - edgeH >> 1;
        Image wall = loadImage(95);
        // Pets on row 10, between floors, are drawn clipped below the top band and before the wall
        // tiles, so the wall covers them during the floor change.
        graphics.setClip(0, skyH + laneH, w, h);
        int floorSpan = lowerY - skyH - floorOffset;
        this.drawCharacters(graphics, skyH + floorOffset, 10, floorSpan);

        for (int y = skyH + floorOffset; y < lowerY; y += wall.getHeight()) {
            graphics.drawImage(wall, w, y, 24);
        }

        graphics.setClip(0, 0, w, h);
        Image door = loadImage(94);
        graphics.drawImage(door, w, skyH + floorOffset, 40);
        graphics.drawImage(door, w, lowerY + floorOffset, 40);

        // Stations are drawn bottom-left at their x, on the floor chosen by buttonPositions[i][1].
        // Only unlocked ones are drawn.
        for (int i = 4; i >= 0; --i) {
            if (Game.unlocks[i]) {
                Image station = loadImage(96 + i);
                int stationY;
                if (this.buttonPositions[i][1] == 0) {
                    stationY = skyH + floorOffset;
                } else {
                    stationY = lowerY + floorOffset;
                }

                graphics.drawImage(station, this.buttonPositions[i][0], stationY, 36);
            }
        }

        // shadows under the pets
        Image shadow = loadImage(13);

        // Depth rows: 0 and 5 are the floor middles, rows 1–4 and 6–9 step from 6/10 to 9/10 of
        // the inner band height. With laneH - edgeH = 33, the upper rows 0–4 sit 16, 19, 23, 26
        // and 29 px below skyH.
        for (int row = 0; row < 10; ++row) {
            int rowY;
            if (row == 0) {
                rowY = skyH + floorOffset;
            } else if (row == 5) {
                rowY = lowerY + floorOffset;
            } else if (row < 5) {
                rowY = skyH + (row + 5) * (laneH - edgeH) / 10;
            } else {
                rowY = lowerY + row * (laneH - edgeH) / 10;
            }

            for (int slot = 3; slot >= 0; --slot) {
                Fighter pet = Game.pets[slot];
                if (pet != null && pet.slot == row) {
                    // Shadows are drawn for every row before any pet, so no shadow covers a pet.
                    // The pet's lifespan field holds its left x throughout this class.
                    graphics.drawImage(shadow, pet.lifespan, rowY, 36);
                }
            }
        }

        // Station rows 0 and 5 are drawn first, then rows 1–4 and 6–9 in ascending order, so pets
        // on lower, nearer rows overlap those behind.
        this.drawCharacters(graphics, skyH + floorOffset, 0, floorSpan);
        this.drawCharacters(graphics, lowerY + floorOffset, 5, floorSpan);

        for (int row = 1; row < 10; ++row) {
            if (row != 5) {
                int rowY;
                if (row < 5) {
                    rowY = skyH + (row + 5) * (laneH - edgeH) / 10;
                } else {
                    rowY = lowerY + row * (laneH - edgeH) / 10;
                }

                this.drawCharacters(graphics, rowY, row, floorSpan);
            }
        }

        if (this.items.size() > 0) {
            Image cursor = loadImage(4);
            int cursorW = cursor.getWidth() + 2;
            int listX = w - 84 - cursorW;
            // The list box is 84 px plus the cursor width, right-aligned, and placed so its bottom
            // sits above the status bar.
            int rowY = this.drawPanel(graphics, areaH - (lineH + 4 + loadImage(this.panelStyle).getHeight() + this.contentHeight + 4), listX, 84 + cursorW) - 1;
            int priceW = graphics.getFont().stringWidth("9999");
            Enumeration entries = this.items.elements();
            int index = 0;

            while (entries.hasMoreElements()) {
                graphics.setColor(0);
                graphics.drawLine(listX, rowY, listX + 84 + cursorW, rowY);
                graphics.setColor(-1);
                graphics.drawString(entries.nextElement().toString(), listX + cursorW, rowY + baseline + 1, 20);
                if (index == this.selectedIndex) {
                    graphics.drawImage(cursor, listX, rowY + 1 + (lineH + 2 - cursor.getHeight() >> 1), 20);
                }

                // Only purchase-list ids 15–18 show a price. Subtracting 15 turns the id into the
                // prices index.
                int priceIndex = ((Integer) this.itemIds.elementAt(index)).intValue() - 15;
                if (priceIndex >= 0 && priceIndex < 5) {
                    graphics.drawString(Integer.toString(this.prices[priceIndex]), w - 2, rowY + baseline + 1, 24);
                    graphics.drawImage(loadImage(61), w - 3 - priceW, rowY + lineH, 40);
                }

                rowY += lineH + 2;
                ++index;
            }
        } else if (this.selectedSlot >= 0 || this.purchaseSlot >= 0) {
            graphics.setColor(-1);
            String message;
            if (this.selectedSlot >= 0) {
                // String 1 is used when the encounter slot is open (petTypes >= 0), string 0
                // otherwise. The slot title replaces "<0>".
                message = Game.stringTable.getStrings(6, 6)[Game.petTypes[this.selectedSlot] >= 0 ? 1 : 0];
                message = Game.replaceAll(message, "<0>", this.title);
            } else {
                message = Game.stringTable.getStrings(6, 12)[this.purchaseSlot];
            }

            // contentHeight is recomputed from the wrapped text on every frame, which overrides
            // the value selectSlot stored.
            this.contentHeight = Game.wrapText(message, Game.textWidth - 4).size() * graphics.getFont().getHeight() + 4;
            int y = this.drawPanel(graphics, -100, -100, -100) + 1;
            Enumeration lines = Game.wrapText(message, Game.textWidth - 4).elements();

            while (lines.hasMoreElements()) {
                graphics.drawString(lines.nextElement().toString(), 2, y + baseline, 20);
                y += lineH;
            }
        } else if (this.menuState != 1) {
            int y = this.drawPanel(graphics, -100, -100, -100) + 2;
            if (this.menuState != 4) {
                Vector lines = null;
                if (this.menuState == 3) {
                    // Each state has its own fixed text. State 5 puts arr[1] above the wrapped
                    // arr[2], and state 4 hands the panel to drawNotice.
                    text = Game.stringTable.getStrings(2, 5)[1];
                    text = Game.replaceAll(text, "<0>", Game.getLabel());
                    lines = Game.wrapText(text, w - 4);
                } else if (this.menuState == 5) {
                    String[] arr = Game.stringTable.getStrings(2, 1);
                    lines = Game.wrapText(arr[2], w - 4);
                    lines.insertElementAt(arr[1], 0);
                } else if (this.menuState == 13) {
                    lines = Game.wrapText(Game.stringTable.getStrings(2, 6)[1], w - 4);
                } else if (this.menuState == 6) {
                    text = Game.stringTable.getStrings(2, 7)[1];
                    text = Game.replaceAll(text, "<0>", Game.getLabel());
                    lines = Game.wrapText(text, w - 4);
                }

                Enumeration entries = lines.elements();

                while (entries.hasMoreElements()) {
                    graphics.drawString(entries.nextElement().toString(), w >> 1, y + baseline, 17);
                    y += lineH;
                }
            } else {
                this.drawNotice(graphics, y, baseline);
            }
        } else if (this.messages.size() > 0) {
            // A message panel always resets the panel mode, style and title itself, because
            // earlier panels may have left other values.
            this.panelMode = 5;
            this.panelStyle = -1;
            this.title = Game.stringTable.getStrings(6, 10)[0];
            // lastElement is the newest entry, so messages are read newest first.
            Vector lines = Game.wrapText(this.messages.lastElement().toString(), Game.textWidth - 4);
            this.contentHeight = lines.size() * graphics.getFont().getHeight() + 4;
            int y = this.drawPanel(graphics, -100, -100, -100) + 2;
            Enumeration entries = lines.elements();

            while (entries.hasMoreElements()) {
                graphics.drawString(entries.nextElement().toString(), 2, y + baseline, 20);
                y += lineH;
            }
        }
    }

    /**
     * 12-hour text built from Calendar.HOUR, MINUTE and AM_PM. 9:05 in the evening gives
     * "09:05pm". HOUR is 0 at noon and midnight, giving "00:...".
     */
    private final String currentTimeText() {
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        int hour = now.get(10);
        String out = hour + ":";
        if (hour < 10) {
            out = "0" + out;
        }

        int minute = now.get(12);
        if (minute < 10) {
            out = out + "0";
        }

        out = out + minute;
        return now.get(9) == 0 ? out + "am" : out + "pm";
    }

    /**
     * Opens the encounter battle for an encounter slot: resetState saves and tears down this
     * screen, then a BattleMenu wrapping a BattleScreen themed by the slot, with a random variant
     * from 0 to 2, becomes Game.screen.
     */
    private final void startEncounter(int slot) throws Exception {
        this.resetState();
        BattleScreen battle = new BattleScreen(6, true);
        battle.random = new Random();
        battle.theme = slot;
        battle.variant = Math.abs(battle.random.nextInt() % 3);
        Game.screen = new BattleMenu(battle, -1, -1, false);
        Game.instance.clearKeys();
        Game.paused = false;
    }

    /**
     * Shows the confirmation panel for an encounter slot and closes any list.
     */
    private final void selectSlot(int slot, String[] texts) {
        this.queuedSlot = -1;
        this.selectedSlot = slot;
        this.title = Game.stringTable.getStrings(6, 4)[slot];
        this.panelMode = 5;
        this.panelStyle = -1;
        // The value is doubled, measured at textWidth - 2. drawScreen replaces it on the next
        // frame anyway.
        this.contentHeight = Game.wrapText(Game.replaceAll(Game.stringTable.getStrings(6, 6)[Game.petTypes[this.selectedSlot] >= 0 ? 1 : 0], "<0>", this.title), Game.textWidth - 2).size() * Game.font.getHeight() + 4 << 1;
        this.clearItems();
        // Hints are queued only while hintsOn is set, so the hint messages show once. Any later ad
        // notice queue therefore ends in startEncounter, not in another confirmation.
        Game.hintsOn = false;
    }

    /**
     * Confirm is '*' (42), '5' (53), FIRE (action 8) or the left soft key. Cancel is '#' (35) or
     * the right soft key. UP (1) and DOWN (6) move the list cursor. The first pending mode wins:
     * purchase, then encounter confirmation, then menuState, then list, then log.
     */
    public final void handleKey(int action, int keyCode) throws Exception {
        String[] texts = Game.stringTable.getStrings(6, 11);
        int index;
        if (this.purchaseSlot >= 0) {
            if (keyCode != 35 && keyCode != Game.softKeyRight) {
                if (keyCode == 42 || keyCode == 53 || action == 8 || keyCode == Game.softKeyLeft) {
                    // Gold was checked against the price when the purchase panel opened, so this
                    // subtraction expects enough gold.
                    Game.gold -= this.prices[this.purchaseSlot];
                    Game.unlocks[this.purchaseSlot] = true;
                    if (this.purchaseSlot == 2) {
                        this.addMessage(texts[4]);
                        // Unlocking slot 2 starts Game.day at 80 to 100, the pool that the state 2
                        // activity draws gold from. update refills it hourly.
                        Game.day = 80 + Math.abs((new Random()).nextInt() % 21);
                    }

                    this.purchaseSlot = -1;
                }
            } else {
                this.purchaseSlot = -1;
            }
        } else if (this.selectedSlot >= 0) {
            if (keyCode == 42 || keyCode == 53 || action == 8 || keyCode == Game.softKeyLeft) {
                if (Game.petTypes[this.selectedSlot] >= 0) {
                    // The messages are added before queuedSlot is set, because addMessage refuses
                    // text while a slot is queued. texts[19], added last, is shown first.
                    if (Game.adsEnabled) {
                        this.messages.removeAllElements();
                        this.addMessage(texts[20]);
                        this.addMessage(texts[19]);
                        this.queuedSlot = this.selectedSlot;
                    } else {
                        this.startEncounter(this.selectedSlot);
                    }
                }

                // Every confirm key clears the confirmation, even for a closed slot. Other keys
                // leave it in place.
                this.selectedSlot = -1;
            }
        } else if (this.menuState != 13 && this.menuState != 6) {
            if (this.menuState == 3) {
                if (keyCode != 35 && keyCode != Game.softKeyRight) {
                    if (keyCode == 42 || keyCode == 53 || action == 8 || keyCode == Game.softKeyLeft) {
                        // Game.setupMenu decides the next state from the current one.
                        this.menuState = Game.setupMenu(this, this.menuState);
                    }
                } else {
                    this.menuState = 1;
                }
            } else if (this.menuState == 5) {
                if (keyCode == 42 || keyCode == 53 || action == 8 || keyCode == Game.softKeyLeft) {
                    this.resetState();
                    // Uses the level, key and timestamp read from the received payload in update.
                    Game.startNewGame(this.savedLevel, this.savedKey, this.savedTimestamp);
                }
            } else if (this.items.size() > 0) {
                if (action == 1) {
                    this.moveCursor(-1);
                } else if (action == 6) {
                    this.moveCursor(1);
                } else if (keyCode != 35 && keyCode != Game.softKeyRight) {
                    if (keyCode == 42 || keyCode == 53 || action == 8 || keyCode == Game.softKeyLeft) {
                        // Dispatch by id: 0–3 trade menu, 5–7 item menu, 8–11 main menu, 12–14
                        // settings, 15–18 purchase list, 20–22 training options, 23–26 encounter
                        // slots, 100–103 pets.
                        index = this.chosenIndex();
                        if (index == 0) {
                            this.buildItemMenu();
                        } else if (index == 1) {
                            this.buildMainMenu();
                        } else if (index == 2) {
                            this.buildSettingsMenu();
                        } else if (index != 13 && index != 14) {
                            if (index == 3) {
                                this.resetState();
                                Game.screen = new MenuScreen();
                                Game.paused = false;
                            } else if (index == 12) {
                                this.clearItems();
                                String[] itemNames = Game.stringTable.getStrings(6, 8);

                                // Lists only the locked slots among 0–3, with ids 15 + slot, so
                                // each id maps back to its prices index.
                                for (int i = 0; i < 4; ++i) {
                                    if (!Game.unlocks[i]) {
                                        this.addItem(itemNames[i], 15 + i);
                                    }
                                }

                                this.contentHeight = this.items.size() * (Game.font.getHeight() + 2) - 1;
                                this.title = Game.stringTable.getStrings(6, 5)[2];
                            } else if (index >= 15 && index <= 18) {
                                index -= 15;
                                // Too little gold only logs a notice. Either way the list closes.
                                if (Game.gold < this.prices[index]) {
                                    this.addMessage(texts[17]);
                                } else {
                                    this.purchaseSlot = index;
                                    this.contentHeight = Game.wrapText(Game.stringTable.getStrings(6, 12)[this.purchaseSlot], Game.textWidth - 4).size() * (Game.font.getHeight() + 2) - 1;
                                    this.title = Game.stringTable.getStrings(6, 10)[1] + " " + this.items.elementAt(this.selectedIndex).toString();
                                    this.panelMode = 5;
                                    this.panelStyle = 7;
                                }

                                this.clearItems();
                            } else if (index == 5) {
                                // Ids 5, 6 and 7 ask for a pet with activity 5, 1 and 3. Ids 8 and
                                // 9 lead to activities 0 (after a training choice) and 2.
                                this.buildStatMenu(5);
                                // The flag is cleared only if the message was accepted, so a
                                // refused message leaves the hint for a later try.
                                if (Game.firstRun && this.addMessage(texts[21])) {
                                    Game.firstRun = false;
                                }
                            } else if (index == 6) {
                                this.buildStatMenu(1);
                            } else if (index == 7) {
                                this.buildStatMenu(3);
                            } else if (index == 8) {
                                this.buildOptionsMenu();
                            } else if (index >= 20 && index <= 22) {
                                this.pendingItem = index - 20;
                                this.buildStatMenu(0);
                            } else if (index == 9) {
                                this.buildStatMenu(2);
                            } else if (index == 10) {
                                this.clearItems();
                                String[] encTitles = Game.stringTable.getStrings(6, 4);
                                this.addItem(encTitles[0], 23);
                                this.addItem(encTitles[1], 24);
                                this.addItem(encTitles[2], 25);
                                this.addItem(encTitles[3], 26);
                                this.contentHeight = 4 * (Game.font.getHeight() + 2) - 1;
                                this.title = Game.stringTable.getStrings(6, 5)[3];
                            } else if (index == 11) {
                                this.resetState();
                                BattleScreen random = new BattleScreen(16, false);
                                Random rng = new Random();
                                random.theme = Math.abs(rng.nextInt() % 4);
                                random.variant = Math.abs(rng.nextInt() % 3);
                                Game.screen = random;
                                Game.paused = false;
                            } else if (this.pendingAction == -1) {
                                index = index - 23;
                                if (Game.hintsOn) {
                                    this.messages.removeAllElements();
                                    this.addMessage(texts[24]);
                                    this.addMessage(texts[23]);
                                    this.addMessage(texts[22]);
                                    this.queuedSlot = index;
                                    this.clearItems();
                                } else {
                                    this.selectSlot(index, texts);
                                }
                            } else {
                                // Pet ids are 100 + pet index. placeCharacter starts the walk,
                                // then birthTime sets the activity period that update counts down:
                                // 30 s, 60 s, 120 s or 300 s.
                                int target = index - 100;
                                Fighter f = Game.pets[target];
                                this.placeCharacter(target, this.pendingAction);
                                if (this.pendingAction == 5) {
                                    f.birthTime = 30000L;
                                } else if (this.pendingAction == 1) {
                                    f.birthTime = 60000L;
                                } else if (this.pendingAction == 3) {
                                    f.birthTime = 120000L;
                                } else if (this.pendingAction == 0) {
                                    f.lastHealth = this.pendingItem;
                                    f.birthTime = 60000L;
                                    this.pendingItem = -1;
                                } else if (this.pendingAction == 2) {
                                    f.birthTime = 300000L;
                                }

                                // The chain stops at the first refused message. Game.rated is
                                // cleared only when all three were accepted.
                                if (Game.rated && this.pendingAction == 2) {
                                    if (Game.sender.usesThread()) {
                                        this.addMessage(texts[8]);
                                    }

                                    if (this.addMessage(texts[7]) && this.addMessage(texts[6]) && this.addMessage(texts[5])) {
                                        Game.rated = false;
                                    }
                                }

                                this.pendingAction = -1;
                            }
                        } else {
                            this.resetState();
                            Game.screen = new BattleMenu(null, index, -1, false);
                            Game.paused = false;
                        }
                    }
                } else {
                    // Cancel goes back one level, judged by the first item's id. Pet and encounter
                    // lists return to the menu that opened them, found through pendingAction.
                    int firstId = ((Integer) this.itemIds.elementAt(0)).intValue();
                    if (firstId <= 3) {
                        this.clearItems();
                    } else if (firstId <= 14) {
                        this.buildTradeMenu();
                    } else if (firstId <= 18) {
                        this.buildSettingsMenu();
                    } else if (this.pendingAction != 5 && this.pendingAction != 1 && this.pendingAction != 3) {
                        if (this.pendingAction == 0) {
                            this.buildOptionsMenu();
                        } else {
                            this.buildMainMenu();
                        }
                    } else {
                        this.buildItemMenu();
                    }

                    this.pendingAction = -1;
                }
            } else if (this.messages.size() > 0) {
                if (keyCode == 42 || keyCode == 53 || action == 8 || keyCode == Game.softKeyLeft) {
                    // Confirm removes the newest message. Once the log is empty, a queued slot
                    // either opens its confirmation (hints still on) or starts the battle.
                    this.messages.removeElement(this.messages.lastElement());
                    if (this.messages.size() == 0 && this.queuedSlot >= 0) {
                        if (Game.hintsOn) {
                            this.selectSlot(this.queuedSlot, texts);
                        } else {
                            this.startEncounter(this.queuedSlot);
                        }
                    }
                }
            } else if (this.menuState != 4 && (keyCode == 53 || keyCode == Game.softKeyRight)) {
                this.buildTradeMenu();
                this.panelMode = 5;
                this.panelStyle = 7;
            }
        } else if (keyCode == 35 || keyCode == Game.softKeyRight) {
            this.menuState = 1;
        }

    }

    /**
     * Ids 8 and 9 depend on unlocks 0 and 2. Ids 10 and 11 need at least one pet not in state 10
     * or 11, and id 11 also needs Game.sender.usesThread().
     */
    private void buildMainMenu() {
        this.clearItems();
        String[] texts = Game.stringTable.getStrings(6, 3);
        if (Game.unlocks[0]) {
            this.addItem(texts[0], 8);
        }

        if (Game.unlocks[2]) {
            this.addItem(texts[1], 9);
        }

        boolean living = false;

        int i;
        for (i = 3; i >= 0; --i) {
            if (Game.pets[i] != null && Game.pets[i].rarity != 10 && Game.pets[i].rarity != 11) {
                living = true;
            }
        }

        if (living) {
            this.addItem(texts[2], 10);
            if (Game.sender.usesThread()) {
                this.addItem(texts[3], 11);
            }
        }

        // One line per item, each one font height plus 2 px, minus the final 1 px separator.
        this.contentHeight = this.items.size() * (Game.font.getHeight() + 2) - 1;
        this.title = Game.stringTable.getStrings(6, 5)[0];
    }

    /**
     * Items with ids 5, 6 and 7. Id 5 is always listed, ids 6 and 7 need unlocks 1 and 3.
     */
    private final void buildItemMenu() {
        this.clearItems();
        String[] texts = Game.stringTable.getStrings(6, 2);
        this.addItem(texts[1], 5);
        if (Game.unlocks[1]) {
            this.addItem(texts[2], 6);
        }

        if (Game.unlocks[3]) {
            this.addItem(texts[3], 7);
        }

        this.title = Game.stringTable.getStrings(6, 5)[0];
        this.contentHeight = this.items.size() * (Game.font.getHeight() + 2) - 1;
    }

    /**
     * Returns whether the text was stored. Callers use this to clear one-time flags only when the
     * message actually entered the log.
     */
    private final boolean addMessage(String text) {
        if (this.queuedSlot >= 0) {
            return false;
        } else {
            // keep at most eight messages
            if (this.messages.size() >= 8) {
                this.messages.removeElementAt(0);
            }

            // An entry at 2:07 in the afternoon reads "02:07pm: " followed by the text.
            this.messages.addElement(this.currentTimeText() + ": " + text);
            return true;
        }
    }

    /**
     * Tears the screen down before leaving: pauses the game, empties the image cache, drops the
     * cloud and station arrays and the log, saves, and clears pet paths. Every caller then leaves
     * this screen, by setting Game.screen or by calling Game.startNewGame.
     */
    private final void resetState() {
        long mark = System.currentTimeMillis();
        Game.paused = true;
        Game.waitFrame(50L);
        images.removeAllElements();
        this.positions = null;
        this.lists = null;
        this.buttonPositions = null;
        this.messages.removeAllElements();
        Game.waitFrame(System.currentTimeMillis() - mark);
        mark = System.currentTimeMillis();
        Game.saveGame();

        Game.waitFrame(System.currentTimeMillis() - mark);
        mark = System.currentTimeMillis();
        this.prepareCharacters();

        Game.waitFrame(System.currentTimeMillis() - mark);
        mark = System.currentTimeMillis();
    }

    /**
     * Advances the screen by ticks steps of 100 ms each. The icon blink advances once per call,
     * not per tick.
     */
    public final void update(int ticks) throws Exception {
        Random random = new Random();
        // Starting from 0, phase runs 100..400, then -400..400 in a cycle of nine calls, five of
        // them with icons visible. blinkToggle flips once per cycle.
        this.phase += 100;
        if (this.phase > 400) {
            this.phase = -400;
            this.blinkToggle = !this.blinkToggle;
        }

        while (ticks > 0) {
            Game.lastSaveTime += 100L;
            // Hour wrap: after each full hour of ticks, pets' lastAction and bonusCount go back to
            // 0, the state 2 gold pool refills if unlocked, and encounter slots are rerolled.
            int hours = (int) (Game.lastSaveTime / 3600000L);
            String[] texts = Game.stringTable.getStrings(6, 11);
            if (hours > 0) {
                Game.lastSaveTime -= hours * 3600000L;

                for (int j = 3; j >= 0; --j) {
                    if (Game.pets[j] != null) {
                        Game.pets[j].lastAction = 0;
                        Game.pets[j].bonusCount = 0;
                    }
                }

                if (Game.unlocks[2]) {
                    Game.day = 80 + Math.abs(random.nextInt() % 21);
                    this.addMessage(texts[10]);
                    Game.instance.playMusic(1, 1);
                }

                this.rollEvents();
            }

            int top = 3 * (Game.displayHeight - Game.font.getHeight() + 2) / 10;
            int laneTop = top / 10 - (loadImage(10).getHeight() >> 1);
            int laneSpan = top >> 1;

            for (int cloud = this.positions.length - 1; cloud >= 0; --cloud) {
                // A hidden cloud counts down its wait, then reappears at stop 0 on a new random
                // lane. A drifting cloud advances one stop per tick, and after stop 14 it hides
                // for 100 to 4000 ms.
                if (this.lists[cloud][0] > 0) {
                    this.lists[cloud][0] -= 100;
                    if (this.lists[cloud][0] <= 0) {
                        this.lists[cloud][0] = -1;
                        this.lists[cloud][1] = 0;
                        int laneY = laneTop + Math.abs(random.nextInt() % (laneSpan));
                        for (int pos = this.positions[cloud].length - 1; pos >= 0; --pos) {
                            this.positions[cloud][pos][1] = laneY;
                        }
                    }
                } else if (this.lists[cloud][1] >= this.positions[cloud].length - 1) {
                    this.lists[cloud][0] = 100 * (1 + Math.abs(random.nextInt() % 40));
                } else {
                    this.lists[cloud][1]++;
                }
            }

            // Sizes come from pet 0's current sprite and apply to every pet, so pet behaviour only
            // runs while slot 0 is occupied.
            if (Game.pets[0] != null) {
                Image sprite = loadImage(Game.pets[0].nextEventTime);
                int spriteH = sprite.getHeight();
                int spriteW = sprite.getWidth();
                int maxX = Game.textWidth - spriteW;
                // doorX centres a sprite on the doorway at the right edge, and step is a fifth of
                // the sprite width per path entry.
                int doorX = (Game.textWidth - loadImage(94).getWidth()) + (loadImage(94).getWidth() - spriteW >> 1);
                int step = spriteW / 5;
                boolean rebuild = false;

                for (int index = 3; index >= 0; --index) {
                    Fighter f = Game.pets[index];
                    if (f != null) {
                        // Warns once about a pet with happiness 3 or less. The flag is cleared
                        // only if the message was stored.
                        if (Game.vibrationOn && f.happiness <= 3 && this.addMessage(texts[25])) {
                            Game.vibrationOn = false;
                        }

                        if (f.dirty) {
                            f.dirty = false;
                            this.addMessage(Game.replaceAll(Game.replaceAll(Game.replaceAll(texts[16], "<0>", Game.stringTable.getStrings(0, 0)[f.baseSprite]), "<1>", Integer.toString(f.level)), "<2>", Integer.toString(f.bonus)));
                        }

                        // The low-health check comes before every state branch. Any pet not
                        // already recovering, with hp at or below half of computeValue(), is sent
                        // straight to state 5 for 30 s.
                        if (f.rarity != 5 && f.hp <= (f.computeValue() >> 1)) {
                            this.placeCharacter(index, 5);
                            f.birthTime = 30000L;
                        } else if (f.rarity == 10) {
                            f.birthTime -= 100L;
                            if (f.birthTime <= 0L) {
                                f.rarity = 6;
                                f.nextEventTime = 15 + f.baseSprite + 16;
                                f.birthTime = 1000L;
                                if (Game.tutorialDone && this.addMessage(texts[2])) {
                                    Game.tutorialDone = false;
                                }

                                this.addMessage(texts[1]);
                                Game.instance.playMusic(1, 1);
                                rebuild = true;
                            } else if (Math.abs(random.nextInt() % 100) > 80) {
                                this.initIdleMotion(random, spriteH, f);
                                f.rarity = 11;
                            }
                        } else if (f.rarity == 6) {
                            f.birthTime -= 100L;
                            if (f.birthTime <= 0L) {
                                int targetX = Math.abs(random.nextInt() % maxX);
                                int targetFloor = Math.abs(random.nextInt() % 2);
                                if (targetX != f.lifespan || targetFloor != f.slot / 5) {
                                    this.planMove(f, targetX, targetFloor, doorX, step, spriteH);
                                    f.birthTime = (long) ((1 + Math.abs(random.nextInt() % 10)) * 1000);
                                }
                            } else if (Math.abs(random.nextInt() % 100) > 80) {
                                // Half the idle animations turn in place for 5, 10 or 15 frames
                                // (state 8). The others hop (state 7).
                                if (Math.abs(random.nextInt()) % 2 != 0) {
                                    int frames = (Math.abs(random.nextInt() % 3) + 1) * 5;
                                    f.grid = new int[frames][2];

                                    for (int j = frames - 1; j >= 0; --j) {
                                        f.grid[j][0] = 0;
                                        f.grid[j][1] = 0;
                                    }

                                    f.experience = 0;
                                    f.rarity = 8;
                                } else {
                                    this.initIdleMotion(random, spriteH, f);
                                    f.rarity = 7;
                                }
                            }
                        } else if (f.rarity != 8 && f.rarity != 7 && f.rarity != 11) {
                            if (f.rarity == 9) {
                                if (f.experience >= f.grid.length - 1) {
                                    // On arrival, the state stored by placeCharacter in frameCount
                                    // takes over. frameCount then goes back to 6, so a later plain
                                    // wander ends in state 6.
                                    f.rarity = f.frameCount;
                                    f.frameCount = 6;
                                } else {
                                    ++f.experience;
                                    int frame;
                                    // turn the sprite to face the walking direction
                                    if (f.grid[f.experience - 1][0] > f.grid[f.experience][0]) {
                                        frame = f.nextEventTime - 15;
                                        if ((frame <= 7 || frame >= 16) && (frame <= 23 || frame >= 32)) {
                                            frame += 8;
                                        }

                                        f.nextEventTime = 15 + frame;
                                    } else if (f.grid[f.experience - 1][0] < f.grid[f.experience][0]) {
                                        frame = f.nextEventTime - 15;
                                        if ((frame > 7 && frame < 16) || (frame > 23 && frame < 32)) {
                                            frame -= 8;
                                        }

                                        f.nextEventTime = 15 + frame;
                                    }

                                    f.slot = f.grid[f.experience][1];
                                    // Row 10 entries hold a vertical stage in [0] rather than an
                                    // x, so x is left as it was while changing floors.
                                    if (f.slot != 10) {
                                        f.lifespan = f.grid[f.experience][0];
                                    }
                                }
                            } else if (f.rarity == 3) {
                                f.birthTime -= 100L;
                                // The activity counters use == 0, which works because every period
                                // set is a multiple of 100 ms. Each 120 s adds one happiness, up
                                // to 10. At 10 the pet moves from the station row to its own row
                                // and resumes wandering.
                                if (f.birthTime == 0L) {
                                    ++f.happiness;
                                    if (f.happiness >= 10) {
                                        f.happiness = 10;
                                        f.rarity = 6;
                                        f.birthTime = 1000L;
                                        f.slot += 1 + index;
                                    } else {
                                        f.birthTime = 120000L;
                                    }
                                }
                            } else if (f.rarity == 1) {
                                f.birthTime -= 100L;
                                if (f.birthTime == 0L) {
                                    // Every 60 s bonusCount grows by 5 while below the limit
                                    // 2*(50+(level+1)^2), and a true result from tick(5) triggers
                                    // an image rebuild. At level 4 the limit is 2*(50+25) = 150.
                                    // Reaching level 20 or the limit ends the activity, with a
                                    // notice only for the limit.
                                    int limit = (50 + (f.level + 1) * (f.level + 1)) << 1;
                                    if (f.level != 20 && f.bonusCount < limit) {
                                        f.bonusCount += 5;
                                        if (f.tick(5)) {
                                            rebuild = true;
                                        }

                                        f.birthTime = 60000L;
                                    } else {
                                        f.rarity = 6;
                                        f.birthTime = 1000L;
                                        f.slot += 1 + index;
                                        if (f.bonusCount >= limit) {
                                            this.addMessage(Game.replaceAll(texts[11], "<0>", Game.stringTable.getStrings(0, 0)[f.baseSprite]));
                                            Game.instance.playMusic(1, 1);
                                        }
                                    }
                                }
                            } else if (f.rarity == 2) {
                                // Every 300 s happiness drops by 1, not below 0, and the period
                                // restarts.
                                f.birthTime -= 100L;
                                if (f.birthTime == 0L) {
                                    if (f.happiness > 0) {
                                        --f.happiness;
                                    }

                                    f.birthTime = 300000L;
                                }

                                // Earnings run whenever birthTime is a multiple of 60 s, so once a
                                // minute, including the tick where it restarts at 300000.
                                if (f.birthTime % 60000L == 0L) {
                                    if (Game.day > 0 && f.happiness != 0) {
                                        // 1–3 gold plus one per effect of kind 4 on each ability
                                        // that is off cooldown and within the pet's level. The sum
                                        // is capped by the remaining pool, and gold is capped at
                                        // 5000. With 2 rolled, one such effect, pool 2 and gold
                                        // 4999: earned 3 is cut to 2, gold ends at 5000 and the
                                        // pool at 0.
                                        int earned = Math.abs(random.nextInt() % 3) + 1;
                                        Enumeration groups = f.abilities.elements();

                                        while (groups.hasMoreElements()) {
                                            Ability ability = (Ability) groups.nextElement();
                                            if (ability.cooldown <= 0 && ability.minLevel <= f.level) {
                                                for (int e = 0; e < ability.effects.length; ++e) {
                                                    if (ability.effects[e].kind == 4) {
                                                        ++earned;
                                                    }
                                                }
                                            }
                                        }

                                        if (earned > Game.day) {
                                            earned = Game.day;
                                        }

                                        Game.gold += earned;
                                        if (Game.gold > 5000) {
                                            Game.gold = 5000;
                                        }

                                        Game.day -= earned;
                                    } else {
                                        // An empty pool or zero happiness ends the activity. The
                                        // notice is given only when the pool ran out.
                                        f.rarity = 6;
                                        f.birthTime = 1000L;
                                        f.slot += 1 + index;
                                        if (Game.day <= 0) {
                                            this.addMessage(texts[9]);
                                            Game.instance.playMusic(1, 1);
                                        }
                                    }
                                }
                            } else if (f.rarity == 0) {
                                // Every 60 s, if bonus points remain, one point goes to the stat
                                // chosen by lastHealth (0 energy, 1 speed, 2 hunger), each capped
                                // at 50. Each gain costs one bonus and one happiness. The activity
                                // ends once nothing could be raised or happiness reaches 0.
                                f.birthTime -= 100L;
                                if (f.birthTime == 0L) {
                                    boolean trained = false;
                                    if (f.bonus > 0) {
                                        if (f.lastHealth == 0) {
                                            if (f.energy < 50) {
                                                ++f.energy;
                                                trained = true;
                                            }
                                        } else if (f.lastHealth == 1) {
                                            if (f.speed < 50) {
                                                ++f.speed;
                                                trained = true;
                                            }
                                        } else if (f.lastHealth == 2 && f.hunger < 50) {
                                            ++f.hunger;
                                            trained = true;
                                        }
                                    }

                                    if (trained) {
                                        --f.bonus;
                                        --f.happiness;
                                        if (f.happiness < 0) {
                                            f.happiness = 0;
                                        }

                                        if (f.happiness == 0) {
                                            trained = false;
                                        }
                                    }

                                    if (trained) {
                                        f.birthTime = 60000L;
                                    } else {
                                        f.rarity = 6;
                                        f.birthTime = 1000L;
                                        f.slot += 1 + index;
                                        this.addMessage(texts[15]);
                                        Game.instance.playMusic(1, 1);
                                    }
                                }
                            } else if (f.rarity == 5) {
                                // Every 30 s, hp gains a twentieth of computeValue() and mana
                                // gains 1, capped at mutations. With computeValue() 200, hp rises
                                // by 10 each time, so going from 100 to full takes ten periods, 5
                                // minutes.
                                f.birthTime -= 100L;
                                if (f.birthTime == 0L) {
                                    f.hp += f.computeValue() / 20;
                                    ++f.mana;
                                    if (f.mana > f.mutations) {
                                        f.mana = f.mutations;
                                    }

                                    if (f.hp >= f.computeValue()) {
                                        f.hp = f.computeValue();
                                        f.rarity = 6;
                                        f.birthTime = 1000L;
                                    } else {
                                        f.birthTime = 30000L;
                                    }
                                }
                            }
                        } else {
                            // Hop and turn states play their path one frame per tick. A turning
                            // pet flips its facing every fifth frame. At the end, state 11 returns
                            // to 10 and the others go to 6.
                            if (f.rarity == 8 && f.experience % 5 == 0) {
                                int frame = f.nextEventTime - 15;
                                if ((frame <= 7 || frame >= 16) && (frame <= 23 || frame >= 32)) {
                                    frame += 8;
                                } else {
                                    frame -= 8;
                                }

                                f.nextEventTime = 15 + frame;
                            }

                            f.birthTime -= 100L;
                            if (f.experience >= f.grid.length - 1) {
                                if (f.rarity == 11) {
                                    f.rarity = 10;
                                } else {
                                    f.rarity = 6;
                                }
                            } else {
                                ++f.experience;
                            }
                        }

                        // An idle pet keeps only a 1x1 path, dropping any finished route.
                        if (f.rarity == 6) {
                            f.grid = new int[1][1];
                        }
                    }
                }

                if (rebuild) {
                    // Sprites may have changed with state or level, so the images are reloaded
                    // without throttling, and pets still heading to stations are re-routed.
                    this.refreshLayout(false, true);
                }
            }

            // Saves every 120 s of ticks. Since the hour wrap subtracts whole hours, the
            // two-minute marks stay aligned.
            if (Game.lastSaveTime % 120000L == 0L) {
                Game.saveGame();
            }

            // Incoming messages are read only while no encounter confirmation is showing.
            if (this.selectedSlot == -1) {
                Message message = Game.sender.dequeue();
                if (message == null && this.menuState == 4) {
                    // With no message in state 4, the wait shrinks by 100 ms per tick, and at zero
                    // the state becomes 13.
                    this.timeout -= 100L;
                    if (this.timeout <= 0L) {
                        this.menuState = 13;
                        this.panelMode = -1;
                        this.panelStyle = 7;
                    }
                } else if (message != null) {
                    try {
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(message.payload));
                        if (this.menuState == 1) {
                            // In the idle state, only a payload whose text equals the expected
                            // string is handled. Its sender's address is stored, both pin strings
                            // are cleared and the panel moves to state 3.
                            if (new String(message.payload).compareTo(Game.stringTable.getStrings(2, 8)[0]) == 0) {
                                Game.instance.playMusic(1, 1);
                                Game.phoneNumber = message.address;
                                Game.pinFirst = "";
                                Game.pinSecond = "";
                                String[] prompts = Game.stringTable.getStrings(2, 5);
                                this.title = prompts[0];
                                this.panelMode = 5;
                                this.panelStyle = 7;
                                this.contentHeight = Game.wrapText(Game.replaceAll(prompts[1], "<0>", Game.getLabel()), Game.textWidth - 4).size() * Game.font.getHeight() + 4;
                                this.menuState = 3;
                                this.pendingAction = -1;
                                this.pendingItem = -1;
                                this.clearItems();
                            }
                        } else if (this.menuState == 4 && message.address.indexOf(Game.phoneNumber) >= 0 && stream.readInt() == 2) {
                            this.savedTimestamp = stream.readLong();
                            this.savedLevel = stream.readInt();
                            this.savedKey = stream.readInt();
                            this.panelMode = 5;
                            this.panelStyle = -1;
                            this.menuState = 5;
                        }
                    } catch (Exception ignored) {
                    }

                }

                this.refreshScreen();
            }

            --ticks;
        }

    }

    /**
     * Builds a hop path of 10, 15 or 20 entries in groups of five, with y offsets 0, -h/10, -h/5,
     * -h/10, 0 and no x movement, and restarts playback at entry 0.
     */
    private void initIdleMotion(Random random, int playerHeight, Fighter player) {
        int count = (Math.abs(random.nextInt() % 3) + 2) * 5;
        player.grid = new int[count][2];

        // each group of five frames is a small hop
        for (int i = count - 1; i >= 0; --i) {
            player.grid[i][0] = 0;
            player.grid[i][1] = 0;
            --i;
            player.grid[i][0] = 0;
            player.grid[i][1] = -playerHeight / 10;
            --i;
            player.grid[i][0] = 0;
            player.grid[i][1] = -playerHeight / 5;
            --i;
            player.grid[i][0] = 0;
            player.grid[i][1] = -playerHeight / 10;
            --i;
            player.grid[i][0] = 0;
            player.grid[i][1] = 0;
        }

        player.experience = 0;
    }

    /**
     * Top-level menu. Ids 0 and 1 need a living pet, meaning one not in state 10 or 11. Id 2 also
     * appears while any of unlocks 0–4 is still locked, and id 3 is always listed.
     */
    private final void buildTradeMenu() {
        this.clearItems();
        String[] texts = Game.stringTable.getStrings(6, 1);
        boolean living = false;

        int i;
        for (i = 3; i >= 0; --i) {
            if (Game.pets[i] != null && Game.pets[i].rarity != 10 && Game.pets[i].rarity != 11) {
                living = true;
            }
        }

        if (living) {
            this.addItem(texts[0], 0);
            this.addItem(texts[1], 1);
        }

        if (living || !Game.unlocks[0] || !Game.unlocks[1] || !Game.unlocks[2] || !Game.unlocks[3] || !Game.unlocks[4]) {
            this.addItem(texts[2], 2);
        }

        this.addItem(texts[3], 3);
        this.contentHeight = this.items.size() * (Game.font.getHeight() + 2) - 1;
        this.title = Game.stringTable.getStrings(6, 5)[0];
    }

    /**
     * The three training choices, with ids 20–22, that handleKey turns into pendingItem 0–2.
     */
    private final void buildOptionsMenu() {
        this.clearItems();
        String[] texts = Game.stringTable.getStrings(6, 9);
        this.addItem(texts[0], 20);
        this.addItem(texts[1], 21);
        this.addItem(texts[2], 22);
        this.contentHeight = this.items.size() * (Game.font.getHeight() + 2) - 1;
        this.title = Game.stringTable.getStrings(6, 5)[4];
    }

    /**
     * Id 12, the purchase list, appears while any of unlocks 0–3 is locked. Ids 13 and 14 need a
     * living pet.
     */
    private final void buildSettingsMenu() {
        this.clearItems();
        String[] texts = Game.stringTable.getStrings(6, 7);
        if (!Game.unlocks[0] || !Game.unlocks[1] || !Game.unlocks[2] || !Game.unlocks[3]) {
            this.addItem(texts[0], 12);
        }

        boolean living = false;

        int i;
        for (i = 3; i >= 0; --i) {
            if (Game.pets[i] != null && Game.pets[i].rarity != 10 && Game.pets[i].rarity != 11) {
                living = true;
            }
        }

        if (living) {
            this.addItem(texts[1], 13);
        }

        if (living) {
            this.addItem(texts[2], 14);
        }

        this.title = Game.stringTable.getStrings(6, 5)[0];
        this.contentHeight = this.items.size() * (Game.font.getHeight() + 2) - 1;
    }

    /**
     * Draws every pet whose slot equals row, with its feet at baseY plus an offset from its
     * current path entry. Above the head it alternates between a mood icon and an activity icon.
     */
    private void drawCharacters(Graphics graphics, int baseY, int row, int span) throws Exception {
        for (int slot = 3; slot >= 0; --slot) {
            Fighter pet = Game.pets[slot];
            if (pet != null && pet.slot == row) {
                int y = baseY;
                if (pet.rarity != 7 && pet.rarity != 11) {
                    // On row 10, grid[...][0] holds stages 0, 1 or 2, placing the pet at 0, half
                    // or all of span below baseY. Walking pets use the hop offset in [2], and
                    // hopping pets use [1].
                    if (pet.slot == 10) {
                        y += pet.grid[pet.experience][0] * span / 2;
                    } else if (pet.rarity == 9) {
                        y += pet.grid[pet.experience][2];
                    }
                } else {
                    y += pet.grid[pet.experience][1];
                }

                Image image = loadImage(pet.nextEventTime);
                // Drawn bottom-centred, so x is lifespan (the sprite's left edge) plus half its
                // width.
                int centerX = pet.lifespan + (image.getWidth() >> 1);
                graphics.drawImage(image, centerX, y, 33);
                int activity = -1;
                // A pet already in activity 0–5 shows that activity. A pet walking to a station
                // shows the one stored in frameCount.
                if (pet.rarity >= 0 && pet.rarity <= 5) {
                    activity = pet.rarity;
                } else if (pet.frameCount >= 0 && pet.frameCount <= 3) {
                    activity = pet.frameCount;
                }

                if (activity >= 0) {
                    int iconY = y - image.getHeight();
                    if (this.phase >= 0) {
                        // alternate between the mood icon and the activity icon
                        if (this.blinkToggle) {
                            int moodIcon;
                            // Happiness above 7 selects image 54, from 4 to 7 image 53, and 3 or
                            // less image 52. Activity icons are 55 plus the activity code.
                            if (pet.happiness > 7) {
                                moodIcon = 54;
                            } else if (pet.happiness > 3) {
                                moodIcon = 53;
                            } else {
                                moodIcon = 52;
                            }

                            graphics.drawImage(loadImage(moodIcon), centerX, iconY, 33);
                        } else {
                            graphics.drawImage(loadImage(activity + 55), centerX, iconY, 33);
                        }
                    }
                }
            }
        }

    }

    /**
     * Replaces the pet's path with a walk to targetX on floor targetFloor and puts the pet in
     * state 9 at step 0. A floor change goes through the doorway at doorX.
     */
    private final void planMove(Fighter pet, int targetX, int targetFloor, int doorX, int step, int height) {
        int firstLeg;
        int secondLeg;
        if (targetFloor != pet.slot / 5) {
            // walk to the door, change floor, then walk to the target
            firstLeg = Math.abs((doorX - pet.lifespan) / step);
            if (firstLeg <= 1) {
                firstLeg = 2;
            }

            secondLeg = Math.abs((doorX - targetX) / step);
            if (secondLeg <= 1) {
                secondLeg = 2;
            }

            // Layout: firstLeg walking entries, one at the doorway on the old row, three on row 10
            // with vertical stages, one at the doorway on the new row, then secondLeg walking
            // entries.
            pet.grid = new int[firstLeg + secondLeg + 5][3];
            this.fillPath(0, firstLeg, pet.grid, step, pet.lifespan, doorX, pet.slot, height);
            // Going up to floor 0 plays stages 2, 1, 0 and ends on slot - 5. Going down plays 0,
            // 1, 2 and ends on slot + 5, the pet's own row on the other floor.
            if (targetFloor == 0) {
                pet.grid[firstLeg + 1][0] = 2;
                pet.grid[firstLeg + 2][0] = 1;
                pet.grid[firstLeg + 3][0] = 0;
                pet.grid[firstLeg][1] = pet.slot;
                pet.grid[firstLeg + 4][1] = pet.slot - 5;
            } else {
                pet.grid[firstLeg + 1][0] = 0;
                pet.grid[firstLeg + 2][0] = 1;
                pet.grid[firstLeg + 3][0] = 2;
                pet.grid[firstLeg][1] = pet.slot;
                pet.grid[firstLeg + 4][1] = pet.slot + 5;
            }

            pet.grid[firstLeg][0] = doorX;
            pet.grid[firstLeg + 4][0] = doorX;
            pet.grid[firstLeg + 1][1] = 10;
            pet.grid[firstLeg + 2][1] = 10;
            pet.grid[firstLeg + 3][1] = 10;
            this.fillPath(firstLeg + 5, pet.grid.length, pet.grid, step, doorX, targetX, pet.grid[firstLeg + 4][1], height);
        } else {
            // Same floor: a single leg on the current row.
            firstLeg = Math.abs((targetX - pet.lifespan) / step);
            if (firstLeg <= 1) {
                firstLeg = 2;
            }

            pet.grid = new int[firstLeg][3];
            this.fillPath(0, firstLeg, pet.grid, step, pet.lifespan, targetX, pet.slot, height);
        }

        pet.experience = 0;
        pet.rarity = 9;
    }

    /**
     * Fills path[from..to-1] with x stepping by ±step toward endX, in groups of three with hop
     * offsets -h/10, -h/5, -h/10. The last entry is forced to endX with offset 0. From 0 to 4,
     * starting at x 10 toward 30 with step 5: x = 10, 15, 20, then 30 instead of 25.
     */
    private final void fillPath(int from, int to, int[][] path, int step, int startX, int endX, int row, int height) {
        int delta;
        if (endX > startX) {
            delta = Math.abs(step);
        } else {
            delta = -Math.abs(step);
        }

        for (; from < to; ++from) {
            path[from][0] = startX;
            path[from][1] = row;
            path[from][2] = -height / 10;
            int secondX = startX + delta;
            if (++from >= to) {
                break;
            }

            path[from][0] = secondX;
            path[from][1] = row;
            path[from][2] = -height / 5;
            int thirdX = secondX + delta;
            if (++from >= to) {
                break;
            }

            path[from][0] = thirdX;
            path[from][1] = row;
            path[from][2] = -height / 10;
            startX = thirdX + delta;
        }

        path[to - 1][0] = endX;
        path[to - 1][2] = 0;
    }

    /**
     * Sends pet p1 to station p2, or for p2 == 5 starts recovery in place. The pet first leaves
     * any floor transit or station row so the new path starts from its own row. Closes the current
     * list.
     */
    private final void placeCharacter(int p1, int p2) {
        Fighter pet = Game.pets[p1];
        if (pet.rarity == 9) {
            // A pet caught mid floor change skips forward along its path until the entry's row is
            // no longer 10, so it ends up on a real floor row.
            while (pet.slot == 10) {
                pet.slot = pet.grid[pet.experience++][1];
            }
        }

        // A pet on a station row (0 or 5) is moved to its own row on that floor, index+1 or
        // index+6.
        if (pet.slot % 5 == 0) {
            pet.slot = pet.slot + p1 + 1;
        }

        pet.grid = new int[1][1];
        if (p2 != 5) {
            Image image = loadImage(Game.pets[p1].nextEventTime);
            int height = image.getHeight();
            int width = image.getWidth();
            int doorX = (Game.textWidth - loadImage(94).getWidth()) + (loadImage(94).getWidth() - width >> 1);
            int step = width / 5;
            int other = 3;

            // release any pet already using this station
            while (other >= 0) {
                if (other != p1 && Game.pets[other] != null && Game.pets[other].rarity == p2) {
                    Game.pets[other].rarity = 6;
                    Game.pets[other].grid = new int[1][1];
                    Game.pets[other].birthTime = 1000L;
                    Game.pets[other].slot += other + 1;
                    break;
                }

                --other;
            }

            // Aims for the station's left x plus half the width difference, which centres the
            // sprite on the station image.
            this.planMove(pet, this.buttonPositions[p2][0] + (loadImage(96 + p2).getWidth() - loadImage(pet.nextEventTime).getWidth() >> 1), this.buttonPositions[p2][1], doorX, step, height);
            // The final entry lands on the station row of that floor (0 or 5). frameCount makes
            // arrival switch to activity p2.
            pet.grid[pet.grid.length - 1][1] = this.buttonPositions[p2][1] * 5;
            pet.frameCount = p2;
        } else {
            pet.rarity = p2;
            pet.frameCount = 6;
        }

        this.clearItems();
    }

    /**
     * Lists living pets with ids 100 + index and stores the activity to apply to the one picked.
     */
    private final void buildStatMenu(int p1) {
        this.clearItems();
        String[] names = Game.stringTable.getStrings(0, 0);

        for (int i = 0; i < 4; ++i) {
            if (Game.pets[i] != null && Game.pets[i].rarity != 10 && Game.pets[i].rarity != 11) {
                this.addItem(names[Game.pets[i].baseSprite], 100 + i);
            }
        }

        this.contentHeight = this.items.size() * (Game.font.getHeight() + 2) - 1;
        this.title = Game.stringTable.getStrings(6, 5)[1];
        this.pendingAction = p1;
    }

    /**
     * Rerolls encounter slots until at least two are open and at least one holds a type. Each slot
     * with a positive type is kept and counts toward both. Every other slot has a 30% chance to
     * open with type 0, of which 20% get a type and a notice. The rest close to -1.
     */
    private final void rollEvents() {
        String[] texts = Game.stringTable.getStrings(6, 11);
        String[] slotNames = Game.stringTable.getStrings(6, 4);
        Random random = new Random();
        int open = 0;
        int active = 0;

        // reroll until at least two slots are open and one is active
        while (open < 2 || active < 1) {
            open = 0;
            active = 0;

            for (int slot = 3; slot >= 0; --slot) {
                if (Game.petTypes[slot] > 0) {
                    ++open;
                    ++active;
                } else if (Math.abs(random.nextInt() % 100) >= 70) {
                    Game.petTypes[slot] = 0;
                    if (Math.abs(random.nextInt() % 100) >= 80) {
                        // roll 76–99 gives type 4, 6 or 8, roll 41–75 gives 1 or 2, and roll 0–40
                        // gives 3, 5 or 7.
                        int roll = Math.abs(random.nextInt() % 100);
                        if (roll > 75) {
                            Game.petTypes[slot] = 4 + (Math.abs(random.nextInt() % 3) << 1);
                        } else if (roll > 40) {
                            Game.petTypes[slot] = 1 + Math.abs(random.nextInt() % 2);
                        } else {
                            Game.petTypes[slot] = 3 + (Math.abs(random.nextInt() % 3) << 1);
                        }

                        String text = texts[14];
                        text = Game.replaceAll(text, "<0>", slotNames[slot]);
                        this.addMessage(text);
                        Game.instance.playMusic(1, 1);
                        ++active;
                    }

                    ++open;
                } else {
                    Game.petTypes[slot] = -1;
                }
            }
        }
    }

    /**
     * Drops every pet's path and any mid-animation state: hop state 11 returns to 10, hops and
     * walks (7 and 9) become idle 6, and a pet caught on row 10 is put on its own lower-floor row
     * (6 + index).
     */
    private final void prepareCharacters() {
        for (int i = 0; i < 4; ++i) {
            if (Game.pets[i] != null) {
                Game.pets[i].grid = new int[1][1];
                if (Game.pets[i].rarity != 7 && Game.pets[i].rarity != 9) {
                    if (Game.pets[i].rarity == 11) {
                        Game.pets[i].rarity = 10;
                    }
                } else {
                    Game.pets[i].rarity = 6;
                    if (Game.pets[i].slot == 10) Game.pets[i].slot = 6 + i;
                }
            }
        }

    }

    /**
     * Re-routes every pet whose frameCount is not 6, meaning it was still walking to a station.
     * The pet is placed idle on its own row of the floor it was on, then walked to the station
     * again.
     */
    private final void placeAllCharacters() {
        for (int i = 0; i < 4; ++i) {
            Fighter pet = Game.pets[i];
            if (pet != null && pet.frameCount != 6) {
                if (pet.slot >= 5) {
                    pet.slot = i + 1 + 5;
                } else {
                    pet.slot = i + 1;
                }

                pet.grid = new int[1][1];
                pet.rarity = 6;
                pet.birthTime = 1000L;
                this.placeCharacter(i, pet.frameCount);
            }
        }

    }
}
