/*
 * Runs a two-against-two fighter battle on a MIDP canvas. It draws a moving backdrop, collects
 * each side's commands through menu and digit-entry states, trades setup and command data as
 * messages, and plays the outcome back over time. The integer state field decides what drawScreen
 * paints and how handleKey and update react. Results are worked out ahead: processSide and
 * scheduleAttack change hit points, mana and stats at once while queuing timed Effect objects.
 * update then restores hit points, maximum hit points and mana, and lets those events re-apply the
 * same changes as the playback clock advances.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Works with fields declared outside this body (items, selectedIndex, title, panelMode,
 * panelStyle, contentHeight, waited, timeout, images) and with helpers such as addItem,
 * chosenIndex, drawPanel and loadImage. The images vector is cleared, or has single entries set to
 * null, here once pictures are no longer needed.
 */
public final class BattleScreen extends BaseCanvas {
    /**
     * Column of palette used for the ground colour; the kind 2 handshake reply sends it to the
     * other phone together with theme.
     */
    public int variant;
    /**
     * Row of palette, and also the index into Game.petTypes when deciding whether a win offers the
     * extra pet message and prompt.
     */
    public int theme;

    // Ground colour per theme and variant
    public final int[][] palette = {
        {-7770816, -4947407, -9487585},
        {-9725584, -16740336, -8334072},
        {-12361957, -11251443, -14925303},
        {-8881753, -7558713, -13743755}
    };

    public final int[][] frameIndices = {
        {0, 1, 4},
        {2, 4, 6},
        {2, 4, 2},
        {3, 5, 7}
    };

    /**
     * Seeded in the kind 1 handshake from the current time, and that seed is sent to the other
     * phone. Initiative, hit rolls, damage and side 1's generated commands all draw from this one
     * sequence. endBattle sets it to null.
     */
    public Random random;
    /**
     * Side, 0 or 1, whose commands this screen collects; the result screen compares it with winner
     * to pick the win or loss text.
     */
    public int currentSide;
    /**
     * Indexed [side][slot]. A fighter with negative hp is not drawn at all, while hp 0 is down but
     * still drawn until its last popup ends. Slot 1 holds a blank Fighter when the opponent sent
     * only one.
     */
    public Fighter[][] fighters = new Fighter[2][2];
    /**
     * When true, side 1's commands are generated here in nextTurn, each command phase resolves a
     * single round, and a win can lead to the pet reward through Game.petTypes.
     */
    public final boolean networked;
    /**
     * Random 0 or 1 fixed at construction: the side 0 slot that side 1's generated attacks and
     * single-enemy abilities aim at.
     */
    private final int coinSide;
    /**
     * Cleared while loadAssets or setState(16) reload pictures, so drawScreen returns at once
     * during the reload.
     */
    private boolean renderable = true;
    /**
     * Bottom of the sky band. Ground, flags, birds and fighter slots are laid out relative to it.
     */
    private final int groundY;
    /**
     * [cloud][step][x,y]: 30 precomputed positions per cloud across the screen. All steps of one
     * cloud share a y, which advanceWaves draws again before each new pass.
     */
    private int[][][] cloudPos;
    /**
     * [cloud][0] is -1 while the cloud moves, or a positive countdown in milliseconds while it
     * waits unseen; [cloud][1] is its current step.
     */
    private int[][] cloudState;
    /**
     * Same layout as cloudPos, but with 13 steps per bird.
     */
    private int[][][] birdPos;
    /**
     * Same meaning as cloudState, for the birds.
     */
    private int[][] birdState;
    /**
     * Four rows of 0 or 1 values, each choosing picture 11 or 12 for one tile of the strip along
     * the horizon.
     */
    private int[][] flagStrip;
    /**
     * [side][slot][x,y] top-left of each fighter sprite. Movement events overwrite it while they
     * play, so it always holds the current animated position, and later events are built from it.
     */
    private int[][][] slotPos;
    /**
     * Mixed indexing: [side][0] holds that side's tag x, while [slot][1] holds the tag y for that
     * slot, which is how drawScreen reads it.
     */
    private int[][] nameTagPos;
    /**
     * Maximum hit points per fighter, computed in loadAssets and changed during the battle by
     * modifiers and type 8 events.
     */
    private int[][] maxHp;
    /**
     * Whether picture 13 is drawn under a fighter. It is hidden when a type 2 or 3 move starts and
     * shown again when that move reaches its last point.
     */
    private boolean[][] flagShown;
    /**
     * Draw layer 0..2 per fighter. It is 2 while a type 2 or 3 event moves the fighter and 1 while
     * a type 4 event shakes it, and returns to 0 when a type 3 or 4 event ends.
     */
    private int[][] actionState;
    /**
     * [side][slot][round] command kind: 0 none, 1 attack, 2 raise the fighter's hitChance to 130
     * for its coming turns, 3 use an ability. processSide resets it to 0 after acting on it.
     */
    private int[][][] pendingAction;
    /**
     * [side][slot][round][side, slot] of the chosen target, -1 when the command has none.
     */
    private int[][][][] actionTarget;
    /**
     * [side][slot][round] index into the fighter's abilities for kind 3, otherwise -1.
     */
    private int[][][] actionIndex;
    /**
     * Percent that scales the defender's side of every hit and stun roll: 100 normally, 130 after
     * a kind 2 command, which makes the fighter harder to hit.
     */
    private int[][] hitChance;
    /**
     * Turns left with raised hitChance. processSide counts it down after each turn the fighter
     * takes, and hitChance returns to 100 when it reaches zero.
     */
    private int[][] stunTurns;
    /**
     * Turns this fighter must skip. queueStun sets it to 1; while it is above zero, processSide
     * shows picture pair 7 instead of carrying out the command.
     */
    private int[][] cooldown;
    /**
     * [side][slot][0..3] are four parallel vectors: caster Fighter, source StatRange, Integer
     * turns left (-1 never counts down) and Integer delta already applied to the stat. Every add
     * or remove must touch all four at the same index, or casters and deltas get paired with the
     * wrong entry.
     */
    private Vector[][][] modifierQueues;
    /**
     * -1 while undecided, otherwise the side that still has a living fighter; it is set only once
     * the event list has run empty.
     */
    private int winner;
    /**
     * Playback time in milliseconds, advanced by 100 per update in state 11. Events compare it
     * with their start and end times.
     */
    private long clock;
    /**
     * Set after the passive all-enemy abilities have been scheduled at the start of playback, so
     * that this happens only once per battle.
     */
    private boolean preSimulated;
    /**
     * Eight pairs of picture indices used as two-frame animations, indexed by a StatRange
     * damageType. Pair 0 also marks a guarding fighter, pair 1 an impact and pair 7 a stunned or
     * skipped turn.
     */
    private int[][] effectIcons;
    /**
     * Up to three String[]{colour, text} lines shown in the bottom panel during playback; the
     * colour is read back with Integer.parseInt.
     */
    public Vector logLines;
    /**
     * Timed Effect objects that update plays and drawScreen paints; playback of a round ends when
     * this becomes empty.
     */
    public Vector events;
    /**
     * Highlighted row of the round list in state 5, and the round whose commands are being entered
     * or resolved; the playback loop also uses it as its round counter.
     */
    private int cursor;
    /**
     * Number of rounds in the state 5 list that can be selected; it grows as rounds receive
     * commands.
     */
    private int cursorMax;
    /**
     * Slot on currentSide whose command is being chosen.
     */
    private int activeSlot;
    /**
     * Slot of the target side that the state 8 marker points at.
     */
    private int targetSlot;
    /**
     * Side of the state 8 marker; compared with currentSide to choose picture 62 or 63.
     */
    private int targetSide;
    /**
     * Cycles -400..400 in steps of 100 during command entry; it drives the bobbing marker and the
     * blinking arrows.
     */
    private int animPhase;
    /**
     * 0 while state 8 picks a target for a plain attack, 2 while it picks one for an ability.
     */
    private int targetMode;
    /**
     * Screen state: 0, 15 and 16 edit Game.phoneNumber, Game.pinFirst and Game.pinSecond; 1, 3 and
     * 9 wait for messages; 5 lists rounds; 6, 7 and 8 choose a command, an ability and a target;
     * 11 plays events; 12 shows the result; 13 follows a wait that ran out.
     */
    private int state;
    /**
     * Both stay -1 until a winner is found and are then derived from the winner's level; endBattle
     * applies them only when they are not negative.
     */
    private int bonusScore;
    private int bonusHp;

    /**
     * Loads pictures in four batches, passing each batch's elapsed time to Game.waitFrame. It then
     * lays out clouds, birds, flags, fighter slots and name tags from the picture sizes. Without
     * network it enters startState at once; otherwise state keeps its default of 0 until changed.
     */
    public BattleScreen(int startState, boolean network) throws Exception {
        this.bonusScore = -1;
        this.effectIcons = new int[8][2];
        this.slotPos = new int[2][2][2];
        this.nameTagPos = new int[2][2];
        this.maxHp = new int[2][2];
        this.flagShown = new boolean[2][2];
        this.actionState = new int[2][2];
        this.pendingAction = new int[2][2][3];
        this.actionTarget = new int[2][2][3][2];
        this.actionIndex = new int[2][2][3];
        this.hitChance = new int[2][2];
        this.stunTurns = new int[2][2];
        this.cooldown = new int[2][2];
        this.modifierQueues = new Vector[2][2][4];
        this.logLines = new Vector();
        this.events = new Vector();
        this.bonusHp = -1;
        long t0 = System.currentTimeMillis();
        this.networked = network;
        // Leaves three text rows plus 4 pixels at the bottom and takes a third of the rest. For a
        // 320 pixel display with a 16 pixel font: (320 - 48 - 4) / 3 = 89.
        this.groundY = (Game.displayHeight - Game.font.getHeight() * 3 - 4) / 3;
        loadAsset(7);
        loadAsset(5);
        loadAsset(13);
        loadAsset(15);
        Game.waitFrame(System.currentTimeMillis() - t0);
        long t1 = System.currentTimeMillis();
        loadAsset(64);
        loadAsset(65);
        loadAsset(2);
        loadAsset(3);
        loadAsset(4);
        loadAsset(62);
        loadAsset(63);
        Game.waitFrame(System.currentTimeMillis() - t1);
        long t2 = System.currentTimeMillis();
        loadAsset(9);
        loadAsset(10);
        loadAsset(11);
        loadAsset(12);
        preloadAll();
        Game.waitFrame(System.currentTimeMillis() - t2);
        long t3 = System.currentTimeMillis();
        // Pairs 1..6 take consecutive picture indices from 66: pair 1 is 66 and 67, pair 6 is 76
        // and 77. Pairs 0 and 7 are set separately below.
        for (int i = 5; i >= 0; i--) {
            this.effectIcons[i + 1][0] = 66 + (i << 1);
            this.effectIcons[i + 1][1] = 66 + (i << 1) + 1;
        }
        this.effectIcons[0][0] = 78;
        this.effectIcons[0][1] = 79;
        this.effectIcons[7][0] = 80;
        this.effectIcons[7][1] = 81;
        Image cloudImg = loadImage(10);
        // Clouds may sit anywhere from the top of the screen down to groundY minus their own
        // height.
        int cloudYRange = this.groundY - cloudImg.getHeight();
        this.cloudPos = new int[3][30][2];
        int cloudW = cloudImg.getWidth();
        int width = Game.textWidth;
        int cloudSpan = cloudW + width;
        // -cloudW is negated before the shift, so a 40 pixel cloud starts 20 pixels left of the
        // edge. With a 240 pixel width the 30 steps advance by 280/30: step 29 lands at -20 + 280
        // * 29 / 30 = 250, just past the right edge.
        int cloudStart = -cloudW >> 1;
        Random rng = new Random();
        // Math.abs is needed because nextInt() % 2 can be -1; the result is 0 or 1.
        this.coinSide = Math.abs(rng.nextInt() % 2);
        this.cloudState = new int[3][2];
        for (int c = 2; c >= 0; c--) {
            int offset = Math.abs(rng.nextInt() % cloudYRange);
            for (int s = 29; s >= 0; s--) {
                this.cloudPos[c][s][0] = cloudStart + cloudSpan * s / 30;
                this.cloudPos[c][s][1] = offset;
            }
            this.cloudState[c][0] = -1;
            // Clouds start at steps 0, 10 and 20 so that they are spread across the screen instead
            // of moving as one.
            this.cloudState[c][1] = c * 30 / 3;
        }
        int flagH = loadImage(11).getHeight();
        // Birds fly between two thirds of the flag height and that plus three quarters of it. For
        // a 24 pixel flag picture: minimum 16, range (24 >> 2) * 3 = 18, so y runs from 16 to 33.
        int birdMinY = (flagH << 1) / 3;
        int birdYRange = (flagH >> 2) * 3;
        this.birdPos = new int[3][13][2];
        int birdW = loadImage(9).getWidth();
        int birdSpan = birdW + width;
        int birdStart = -birdW >> 1;
        this.birdState = new int[3][2];
        for (int bird = 2; bird >= 0; bird--) {
            int offset = Math.abs(rng.nextInt() % birdYRange) + birdMinY;
            for (int s = 12; s >= 0; s--) {
                this.birdPos[bird][s][0] = birdStart + birdSpan * s / 13;
                this.birdPos[bird][s][1] = offset;
            }
            this.birdState[bird][0] = -1;
            // Birds start at steps 0, 4 and 8 of their 13.
            this.birdState[bird][1] = bird * 13 / 3;
        }
        Game.waitFrame(System.currentTimeMillis() - t3);
        long t4 = System.currentTimeMillis();
        // Each row holds as many tiles as fit the width plus two spare ones for the half-tile
        // shift of even rows; a 240 pixel width with 20 pixel tiles gives 14 columns.
        this.flagStrip = new int[4][width / loadImage(11).getWidth() + 2];
        int[] flatFlags = new int[4 * this.flagStrip[0].length];
        int fill = Math.abs(rng.nextInt() % 2);
        // The first 80 percent of the flat list all get one shared random choice and the rest get
        // their own, so one picture dominates. With 56 entries, 80 * 56 / 100 = 44 entries share
        // the common value.
        for (int i = 80 * flatFlags.length / 100 - 1; i >= 0; i--) {
            flatFlags[i] = fill;
        }
        for (int i = 80 * flatFlags.length / 100; i < flatFlags.length; i++) {
            flatFlags[i] = Math.abs(rng.nextInt() % 2);
        }
        int remaining = flatFlags.length;
        // Draws entries without replacement: each pick is overwritten by the last unused entry and
        // remaining shrinks, so every value of flatFlags is placed exactly once across the four
        // rows.
        for (int r = 3; r >= 0; r--) {
            for (int col = this.flagStrip[r].length - 1; col >= 0; col--) {
                int pick = Math.abs(rng.nextInt() % remaining);
                this.flagStrip[r][col] = flatFlags[pick];
                flatFlags[pick] = flatFlags[remaining - 1];
                remaining--;
            }
        }
        Image tagImg = loadImage(64);
        int tagW = tagImg.getWidth();
        int tagH = tagImg.getHeight();
        // Sprite 15 is loaded only to measure it; its images entry is set to null straight away,
        // and again further down.
        Image spriteImg = loadImage(15);
        images.setElementAt(null, 15);
        int spriteH = spriteImg.getHeight();
        int spriteW = spriteImg.getWidth();
        Game.waitFrame(System.currentTimeMillis() - t4);
        System.currentTimeMillis();
        // Side 0 stands so that its sprite ends a third of the way across, and side 1 starts at
        // two thirds. Slot 1 is 5/4 sprite heights below slot 0. With width 240 and a 32 pixel
        // sprite, x is 48 and 160 and slot 1 is 40 pixels lower.
        this.slotPos[0][0][0] = width / 3 - spriteW;
        this.slotPos[0][0][1] = this.groundY + loadImage(11).getHeight() - (spriteH >> 1);
        this.slotPos[0][1][0] = this.slotPos[0][0][0];
        this.slotPos[0][1][1] = this.slotPos[0][0][1] + (spriteH * 5 >> 2);
        this.slotPos[1][0][0] = (width << 1) / 3;
        this.slotPos[1][0][1] = this.slotPos[0][0][1];
        this.slotPos[1][1][0] = this.slotPos[1][0][0];
        this.slotPos[1][1][1] = this.slotPos[0][1][1];
        // Side 0's tag goes left of its sprite and side 1's to the right, each centred vertically
        // on the sprite. Index [1][1] takes slot 1's y, following the mixed layout of nameTagPos.
        this.nameTagPos[0][0] = this.slotPos[0][0][0] - tagW;
        this.nameTagPos[0][1] = this.slotPos[0][0][1] + (spriteH - tagH >> 1);
        this.nameTagPos[1][0] = this.slotPos[1][0][0] + spriteW;
        this.nameTagPos[1][1] = this.slotPos[0][1][1] + (spriteH - tagH >> 1);
        this.winner = -1;
        images.setElementAt(null, 15);
        if (!network) {
            setState(startState);
        }
        ((Canvas) Game.instance).repaint();
        Game.instance.playMusic(2, 0);
    }

    /**
     * Paints back to front: sky and ground, moving clouds, the flag strip and birds, then layers
     * that depend on state. These are fighters with tags and bars, the command menu, playback
     * sprites and numbers, the log panel and the prompt panels. Nothing is drawn while renderable
     * is false.
     */
    public final void drawScreen(Graphics g) {
        if (!this.renderable) {
            return;
        }
        int width = Game.textWidth;
        g.setColor(Game.getSkyColor());
        g.fillRect(0, 0, width, this.groundY);
        g.setColor(this.palette[this.theme][this.variant]);
        g.fillRect(0, this.groundY, width, Game.displayHeight - this.groundY);
        Image cloudSheet = loadImage(10);
        for (int c = this.cloudState.length - 1; c >= 0; c--) {
            if (this.cloudState[c][0] < 0) {
                int[] pos = this.cloudPos[c][this.cloudState[c][1]];
                // Only clouds with a negative state are moving and drawn. Anchor 20 is
                // Graphics.TOP | Graphics.LEFT, so positions are top-left corners.
                g.drawImage(cloudSheet, pos[0], pos[1], 20);
            }
        }
        Image[] decorImages = new Image[2];
        decorImages[0] = loadImage(11);
        decorImages[1] = loadImage(12);
        int h = decorImages[0].getHeight();
        int w = decorImages[0].getWidth();
        int y = this.groundY - h;
        int stripRow = 0;
        int stripCol = 0;
        while (stripRow < this.flagStrip.length) {
            // Even rows start half a tile to the left, tiles sit w + 1 apart, and each row is
            // drawn a quarter tile lower, so the four rows overlap into one band.
            int x = stripRow % 2 == 0 ? -w >> 1 : 0;
            int len = this.flagStrip[stripRow].length;
            while (stripCol < len) {
                g.drawImage(decorImages[this.flagStrip[stripRow][stripCol]], x, y, 20);
                stripCol++;
                x += w + 1;
            }
            stripCol = 0;
            stripRow++;
            y += h >> 2;
        }
        Image birdImg = loadImage(9);
        for (int bird = this.birdState.length - 1; bird >= 0; bird--) {
            if (this.birdState[bird][0] < 0) {
                int[] pos2 = this.birdPos[bird][this.birdState[bird][1]];
                g.drawImage(birdImg, pos2[0], pos2[1], 20);
            }
        }
        // Fighters appear only in command entry (6, 7, 8), playback (11), the result (12) and
        // state 14.
        if (this.state == 6 || this.state == 7 || this.state == 8 || this.state == 11 || this.state == 12 || this.state == 14) {
            Image shadow = loadImage(13);
            for (int side = 1; side >= 0; side--) {
                Image tag = loadImage(64 + side);
                for (int slot = 1; slot >= 0; slot--) {
                    // hp below zero hides a fighter with its tag and bars; hp 0 still shows them.
                    if (this.fighters[side][slot].hp >= 0) {
                        if (this.flagShown[side][slot]) {
                            g.drawImage(shadow, this.slotPos[side][slot][0], this.slotPos[side][slot][1], 20);
                        }
                        // x comes from the side and y from the slot, per the mixed indexing of
                        // nameTagPos.
                        g.drawImage(tag, this.nameTagPos[side][0], this.nameTagPos[slot][1], 20);
                        g.setColor(-16713163);
                        // The bar width is hp scaled to 14 pixels: 30 of 120 hit points gives 30 *
                        // 14 / 120 = 3. The x inset differs by side because the two sides use
                        // different tag pictures.
                        g.fillRect(this.nameTagPos[side][0] + (side == 0 ? 3 : 5), this.nameTagPos[slot][1] + 3, this.fighters[side][slot].hp * 14 / this.maxHp[side][slot], 2);
                        g.setColor(-8536067);
                        // The second bar scales mana by mutations and is skipped when mutations is
                        // zero, which keeps the division from failing.
                        if (this.fighters[side][slot].mutations > 0) {
                            g.fillRect(this.nameTagPos[side][0] + (side == 0 ? 3 : 5), this.nameTagPos[slot][1] + 6, this.fighters[side][slot].mana * 14 / this.fighters[side][slot].mutations, 2);
                        }
                    }
                }
            }
            // Sprites are drawn in layers by their current action state
            for (int action = 0; action < 3; action++) {
                for (int side2 = 1; side2 >= 0; side2--) {
                    for (int slot2 = 1; slot2 >= 0; slot2--) {
                        if (this.fighters[side2][slot2].hp >= 0 && this.actionState[side2][slot2] == action) {
                            // The sprite picture index is read from nextEventTime, which
                            // loadAssets sets for every living fighter.
                            g.drawImage(loadImage(this.fighters[side2][slot2].nextEventTime), this.slotPos[side2][slot2][0], this.slotPos[side2][slot2][1], 20);
                        }
                    }
                }
            }
        }
        int centerX = width >> 1;
        int rowH = g.getFont().getHeight();
        // Half the space below the font's baseline; added to each row's y so that text drawn with
        // anchor 17 (TOP | HCENTER) sits centred in its row.
        int textDy = rowH - g.getFont().getBaselinePosition() >> 1;
        int height = Game.displayHeight;
        if (this.state == 6 || this.state == 7 || this.state == 8) {
            String[] sr = Game.stringTable.getStrings(2, 3);
            // The header names the round being filled: cursor 0 reads entry 1 of the round
            // strings, as does the first row of the state 5 list.
            String header = Game.stringTable.getStrings(2, 2)[this.cursor + 1] + " " + sr[0];
            int boxY = this.groundY / 6;
            g.setColor(-10788126);
            g.fillRect(2, boxY + 1, width - 4, rowH + 2);
            g.setColor(-13881492);
            g.fillRect(2, boxY + rowH + 4, width - 4, rowH + 2);
            g.setColor(0);
            g.drawRect(1, boxY, width - 3, rowH + 3);
            g.drawRect(1, boxY + rowH + 3, width - 3, rowH + 3);
            g.setColor(-1);
            g.drawString(header, centerX, boxY + 1 + textDy, 17);
            g.drawString(sr[1], centerX, boxY + 4 + textDy + rowH, 17);
            Fighter fighter = this.fighters[this.currentSide][this.activeSlot];
            Image marker = loadImage(2);
            // Centred over the active sprite, with anchor 36 (BOTTOM | LEFT) so it sits just above
            // it. The bob is 4 - |animPhase| / 200: 4 pixels at phase 0 or ±100, 3 at ±200 or
            // ±300, 2 at ±400.
            g.drawImage(marker, this.slotPos[this.currentSide][this.activeSlot][0] + (loadImage(fighter.nextEventTime).getWidth() - marker.getWidth() >> 1), this.slotPos[this.currentSide][this.activeSlot][1] + (4 - Math.abs(this.animPhase) / 200), 36);
            if (this.state == 8) {
                // Picture 62 marks a target on the current side and 63 a target on the other side.
                g.drawImage(loadImage(62 + Math.abs(this.targetSide - this.currentSide)), this.slotPos[this.targetSide][this.targetSlot][0], this.slotPos[this.targetSide][this.targetSlot][1], 20);
            }
            g.setColor(0);
            int infoY = height - (rowH * 3 + 4);
            g.drawLine(0, infoY - 1, Game.textWidth, infoY - 1);
            g.drawLine(0, infoY + rowH + 2, Game.textWidth, infoY + rowH + 2);
            g.setColor(-10788126);
            g.fillRect(0, infoY, Game.textWidth, rowH + 2);
            g.setColor(-1);
            g.drawString(Game.stringTable.getStrings(0, 0)[fighter.baseSprite], width / 5, infoY + textDy + 1, 17);
            // The arrows blink, showing only during the positive half of the animPhase cycle, and
            // never while a target is being chosen.
            if ((this.state == 6 || this.state == 7) && this.animPhase > 0) {
                g.drawImage(loadImage(3), (width << 1) / 5, infoY + 1 + (rowH >> 1), 6);
                Image scrollArrow = loadImage(4);
                g.drawImage(scrollArrow, width - scrollArrow.getWidth(), infoY + 1 + (rowH >> 1), 6);
            }
            g.setColor(-6488171);
            // Shows the label of the selected menu entry; drawBar below paints the rest of the
            // list area.
            g.drawString(this.items.elementAt(this.selectedIndex).toString(), width * 7 / 10, infoY + textDy + 1, 17);
            int listY = infoY + (rowH + 3);
            g.setColor(-13881492);
            g.fillRect(0, listY, Game.textWidth, height - listY);
            g.setColor(-1);
            drawBar(g, 2, listY, height);
        }
        if (this.state == 11) {
            Enumeration en = this.events.elements();
            while (en.hasMoreElements()) {
                Effect ev = (Effect) en.nextElement();
                // An event is drawn only once the clock has reached its start. Types 1 to 4 have
                // no picture of their own: 2 to 4 move the fighter sprite through slotPos instead.
                if (this.clock >= ev.startTime) {
                    if (ev.type == 6) {
                        // Type 6 draws a signed number from digit pictures 82 onward, followed by
                        // stat picture 47 + value - 1. The whole row is centred on the width of
                        // the sprite of fighter [0][0].
                        int tx = ev.points[ev.moveIndex][0];
                        int ty = ev.points[ev.moveIndex][1];
                        String numStr = String.valueOf(ev.amount);
                        int digit = 0;
                        Image statImg = loadImage(47);
                        Image digitImg = loadImage(82);
                        int dw = digitImg.getWidth() + 1;
                        // For -12 the string "-12" has three characters, so the width is three
                        // digit steps plus the stat picture; the minus character pays for the sign
                        // picture. A positive amount adds one step for its plus picture. Zero
                        // draws no sign.
                        int totalW = numStr.length() * dw + statImg.getWidth();
                        if (ev.amount > 0) {
                            totalW += dw;
                        }
                        int drawX = tx + (loadImage(this.fighters[0][0].nextEventTime).getWidth() - totalW >> 1);
                        if (ev.amount < 0) {
                            // the minus sign is drawn as an image, so its character is skipped below
                            g.drawImage(loadImage(93), drawX, ty, 20);
                            digit++;
                            drawX += dw;
                        } else if (ev.amount > 0) {
                            g.drawImage(loadImage(92), drawX, ty, 20);
                            drawX += dw;
                        }
                        int dy = statImg.getHeight() - digitImg.getHeight() >> 1;
                        for (; digit < numStr.length(); digit++) {
                            // Each remaining character becomes its digit picture, 82 for 0 up to
                            // 91 for 9.
                            g.drawImage(loadImage(82 + Integer.valueOf(numStr.substring(digit, digit + 1)).intValue()), drawX, ty + dy, 20);
                            drawX += dw;
                        }
                        g.drawImage(loadImage(47 + ev.value - 1), drawX, ty, 20);
                    } else if (ev.type != 1 && ev.type != 2 && ev.type != 3 && ev.type != 4) {
                        // Other moving types draw their current animation frame at their current
                        // path point.
                        g.drawImage(loadImage(ev.icons[ev.frame]), ev.points[ev.moveIndex][0], ev.points[ev.moveIndex][1], 20);
                    }
                }
            }
        }
        // The log panel takes the bottom three text rows during playback and on both end screens.
        if (this.state == 11 || this.state == 12 || this.state == 14) {
            g.setColor(0);
            int panelH = rowH * 3;
            int panelY = height - panelH;
            g.drawLine(0, panelY - 1, width, panelY - 1);
            g.setColor(-13881492);
            g.fillRect(0, panelY, width, panelH);
            Enumeration logEn = this.logLines.elements();
            while (logEn.hasMoreElements()) {
                String[] parts = (String[]) logEn.nextElement();
                // Each log entry carries its own colour as a decimal string, set from the first
                // entry of the text's string table row.
                g.setColor(Integer.parseInt(parts[0]));
                g.drawString(parts[1], 2, panelY + textDy, 20);
                panelY += rowH;
            }
            if (this.state == 12) {
                String[] result;
                // On a win, the third line has "<0>" replaced by bonusHp and "<1>" by bonusScore.
                if (this.winner == this.currentSide) {
                    String[] r = Game.stringTable.getStrings(1, 2);
                    int msgLen = 3;
                    // A fourth line is added only for a networked win when petTypes has a positive
                    // type for this theme, matching the extra height set when state 12 began.
                    if (this.networked && Game.petTypes[this.theme] > 0) {
                        msgLen++;
                    }
                    String[] msgs = new String[msgLen];
                    msgs[0] = r[0];
                    msgs[1] = r[1];
                    msgs[2] = Game.replaceAll(Game.replaceAll(r[2], "<0>", Integer.toString(this.bonusHp)), "<1>", Integer.toString(this.bonusScore));
                    if (this.networked && Game.petTypes[this.theme] > 0) {
                        msgs[3] = r[3];
                    }
                    result = msgs;
                } else {
                    result = Game.stringTable.getStrings(1, 3);
                }
                // title is set while painting so that drawPanel below uses the win or loss
                // heading; the y it returns is where the message lines start.
                this.title = result[0];
                int tailY = drawPanel(g, -100, -100, -100) + 1;
                g.setColor(-1);
                g.drawString(result[1], centerX, tailY + textDy, 17);
                int secondY = tailY + rowH;
                g.drawString(result[2], centerX, secondY + textDy, 17);
                if (this.winner == this.currentSide && this.networked && Game.petTypes[this.theme] > 0) {
                    int extraY = secondY + rowH;
                    // The pet name is looked up at petTypes[theme] - 1 in the first string table,
                    // wrapped to the width less 4 pixels.
                    Enumeration wrapEn = Game.wrapText(Game.replaceAll(Game.stringTable.getStrings(1, 2)[3], "<0>", Game.stringTable.getStrings(0, 0)[Game.petTypes[this.theme] - 1]), Game.textWidth - 4).elements();
                    while (wrapEn.hasMoreElements()) {
                        g.drawString(wrapEn.nextElement().toString(), centerX, extraY + textDy, 17);
                        extraY += rowH;
                    }
                }
            } else if (this.state == 14) {
                int tailY2 = drawPanel(g, -100, -100, -100) + 1;
                g.setColor(-1);
                Enumeration wrapEn2 = Game.wrapText(Game.stringTable.getStrings(1, 4)[1], width - 4).elements();
                while (wrapEn2.hasMoreElements()) {
                    g.drawString(wrapEn2.nextElement().toString(), centerX, tailY2 + textDy, 17);
                    tailY2 += rowH;
                }
            }
        }
        // All panel-based states: digit entry, waiting notices, the handshake text, the round list
        // and the timeout message.
        if (this.state == 0 || this.state == 15 || this.state == 16 || this.state == 1 || this.state == 2 || this.state == 3 || this.state == 4 || this.state == 5 || this.state == 9 || this.state == 10 || this.state == 13) {
            int y4 = drawPanel(g, -100, -100, -100);
            if (this.state == 0 || this.state == 15 || this.state == 16) {
                int boxH = rowH + 2;
                int boxW = width - 4;
                int boxX = width - boxW >> 1;
                // promptIdx and str pick the prompt and the digits being typed: prompt 1 with the
                // phone number in state 0, prompts 2 and 3 with the two pin fields in states 15
                // and 16.
                int promptIdx = 1;
                String str = Game.phoneNumber;
                if (this.state == 15) {
                    promptIdx = 2;
                    str = Game.pinFirst;
                } else if (this.state == 16) {
                    promptIdx = 3;
                    str = Game.pinSecond;
                }
                Vector info = Game.wrapText(Game.stringTable.getStrings(2, 0)[promptIdx], width - 4);
                g.setColor(-12542266);
                // The 85 pixel input box is centred in the panel width and placed under the
                // wrapped prompt lines; its outline is one pixel larger on each side.
                g.fillRect(boxX + (boxW - 85 >> 1), y4 + 1 + info.size() * rowH + 2, 85, boxH);
                g.setColor(0);
                g.drawRect(boxX + (boxW - 85 >> 1), y4 + info.size() * rowH + 2, 86, boxH + 1);
                g.setColor(-1);
                y4++;
                Enumeration enInfo = info.elements();
                while (enInfo.hasMoreElements()) {
                    g.drawString(enInfo.nextElement().toString(), centerX, y4 + textDy, 17);
                    y4 += rowH;
                }
                y4 += 3;
                g.drawString(str, centerX, y4 + textDy, 17);
            } else if (this.state == 13) {
                g.setColor(-1);
                Enumeration en = Game.wrapText(Game.stringTable.getStrings(2, 6)[1], width - 4).elements();
                while (en.hasMoreElements()) {
                    g.drawString(en.nextElement().toString(), centerX, y4 + textDy, 17);
                    y4 += rowH;
                }
            } else if (this.state == 1) {
                drawNotice(g, y4 + 2, textDy);
            } else if (this.state == 2) {
                g.setColor(-1);
                String[] smsTexts = Game.stringTable.getStrings(2, 1);
                Vector lines2 = Game.wrapText(smsTexts[2], width - 4);
                lines2.insertElementAt(smsTexts[1], 0);
                Enumeration en2 = lines2.elements();
                while (en2.hasMoreElements()) {
                    g.drawString(en2.nextElement().toString(), centerX, y4 + textDy, 17);
                    y4 += rowH;
                }
            } else if (this.state != 3 && this.state != 9) {
                if (this.state == 4 || this.state == 10) {
                    g.setColor(-1);
                    String[] t = Game.stringTable.getStrings(2, 4);
                    Vector lines3 = this.state == 4 ? Game.wrapText(t[4], width - 4) : Game.wrapText(t[3], width - 4);
                    lines3.insertElementAt(t[2], 0);
                    Enumeration en3 = lines3.elements();
                    while (en3.hasMoreElements()) {
                        g.drawString(en3.nextElement().toString(), centerX, y4 + textDy, 17);
                        y4 += rowH;
                    }
                } else if (this.state == 5) {
                    String[] rounds = Game.stringTable.getStrings(2, 2);
                    // Always four rows. The highlighted row gets a filled bar, and rows at or past
                    // cursorMax use the second colour, since handleKey will not move the cursor
                    // onto them.
                    for (int row = 0; row < 4; row++) {
                        if (this.cursor == row) {
                            g.setColor(-10788126);
                            g.fillRect(2, y4 + 1, width - 4, rowH);
                        }
                        if (row < this.cursorMax) {
                            g.setColor(-6488171);
                        } else {
                            g.setColor(-11973476);
                        }
                        g.drawString(rounds[row + 1], centerX, y4 + textDy + 1, 17);
                        g.setColor(-16777216);
                        g.drawRect(1, y4, width - 3, rowH + 1);
                        y4 += rowH + 2;
                    }
                }
            } else {
                drawNotice(g, y4 + 2, textDy);
            }
        }
    }

    /**
     * Dispatches a key by state. key is the key code, and digits arrive as 48..57 and become a
     * digit by subtracting 48. type is compared with 1, 2, 5, 6 and 8. Key 35 and the right soft
     * key move forward, while key 42, type 8 and the left soft key confirm or step back, depending
     * on the state.
     */
    public final void handleKey(int type, int key) throws Exception {
        if (this.state == 13) {
            if (key == 35 || key == Game.softKeyRight) {
                // After a wait that ran out, a missing own fighter in slot 0 leads to the second
                // digit entry; otherwise the battle ends with won and tryTheme false.
                if (this.fighters[this.currentSide][0] == null) {
                    setState(16);
                } else {
                    endBattle(false, false);
                }
            }
        } else if (this.state == 15) {
            if (key >= 48 && key <= 57) {
                // Each digit field holds at most ten digits; type 2 removes the last one.
                if (Game.pinFirst.length() < 10) {
                    Game.pinFirst = Game.pinFirst + (key - 48);
                }
            } else if (key == 35 || key == Game.softKeyRight) {
                this.state = 16;
            } else if (key == 42 || type == 8 || key == Game.softKeyLeft) {
                this.state = 0;
            } else if (type == 2 && Game.pinFirst.length() > 0) {
                Game.pinFirst = Game.pinFirst.substring(0, Game.pinFirst.length() - 1);
            }
        } else if (this.state == 16) {
            if (key >= 48 && key <= 57) {
                if (Game.pinSecond.length() < 10) {
                    Game.pinSecond = Game.pinSecond + (key - 48);
                }
            } else if (key == 35 || key == Game.softKeyRight) {
                endBattle(false, false);
            } else if (key == 42 || type == 8 || key == Game.softKeyLeft) {
                this.state = 15;
            } else if (type == 2 && Game.pinSecond.length() > 0) {
                Game.pinSecond = Game.pinSecond.substring(0, Game.pinSecond.length() - 1);
            }
        } else if (this.state == 0) {
            if (key >= 48 && key <= 57) {
                if (Game.phoneNumber.length() < 10) {
                    Game.phoneNumber = Game.phoneNumber + (key - 48);
                }
            } else if (key == 35 || key == Game.softKeyRight) {
                this.state = 15;
            } else if ((key == 42 || type == 8 || key == Game.softKeyLeft) && Game.phoneNumber.length() > 0) {
                this.panelMode = -1;
                this.panelStyle = 7;
                this.contentHeight = Game.font.getHeight() * (1 + Game.wrapText(Game.stringTable.getStrings(2, 1)[2], Game.textWidth - 4).size()) + 2;
                this.title = Game.stringTable.getStrings(2, 1)[0] + " " + Game.getLabel() + "...";
                this.waited = 0;
                this.timeout = 300000L;
                this.state = 1;
                try {
                    Game.sender.enqueue(new Message(Game.getLabel(), Game.stringTable.getStrings(2, 8)[0], true));
                } catch (Exception e) {
                }
            } else if (type == 2 && Game.phoneNumber.length() > 0) {
                Game.phoneNumber = Game.phoneNumber.substring(0, Game.phoneNumber.length() - 1);
            }
        } else if (this.state == 1) {
            if (key == 35 || key == Game.softKeyRight) {
                setState(16);
            }
        } else if (this.state == 2) {
            if (key == 42 || key == 53 || type == 8 || key == Game.softKeyLeft) {
                // Game.paused stays set across the switch to BattleMenu and the clearing of keys,
                // with a 50 ms wait first.
                Game.paused = true;
                Game.waitFrame(50L);
                Game.screen = new BattleMenu(this, -1, -1, false);
                Game.instance.clearKeys();
                Game.paused = false;
            }
        } else if (this.state == 4) {
            if (key == 42 || key == 53 || type == 8 || key == Game.softKeyLeft) {
                setState(5);
            }
        } else if (this.state == 5) {
            // Type 1 and 6 move the highlight within rows 0..cursorMax-1. Confirming one of the
            // first three rows opens command entry for that round; the fourth row sends every
            // command.
            if (type == 1) {
                if (this.cursor > 0) {
                    this.cursor--;
                }
            } else if (type == 6) {
                if (this.cursor < this.cursorMax - 1) {
                    this.cursor++;
                }
            } else if (key == 42 || key == 53 || type == 8 || key == Game.softKeyLeft) {
                if (this.cursor < 3) {
                    setState(6);
                } else {
                    // Writes message kind 4, then, for slot 1 then 0 and round 2 down to 0, the
                    // command kind, target side, target slot and ability index: 1 + 2 * 3 * 4 = 25
                    // ints. The state 9 reader expects exactly this order.
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(os);
                    try {
                        dos.writeInt(4);
                        for (int i = 1; i >= 0; i--) {
                            for (int j = 2; j >= 0; j--) {
                                dos.writeInt(this.pendingAction[this.currentSide][i][j]);
                                dos.writeInt(this.actionTarget[this.currentSide][i][j][0]);
                                dos.writeInt(this.actionTarget[this.currentSide][i][j][1]);
                                dos.writeInt(this.actionIndex[this.currentSide][i][j]);
                            }
                        }
                        Game.sender.enqueue(new Message(Game.getLabel(), os.toByteArray()));
                    } catch (Exception e2) {
                    }
                    // Waits in state 9 for the other side's commands, with the same 300000 ms
                    // timeout as the handshake.
                    String[] r = Game.stringTable.getStrings(2, 4);
                    this.panelMode = -1;
                    this.panelStyle = -1;
                    this.contentHeight = 2 + Game.font.getHeight() * (1 + Game.wrapText(r[3], Game.textWidth - 4).size());
                    this.title = r[1];
                    this.waited = 0;
                    this.timeout = 300000L;
                    this.state = 9;
                }
            }
        } else if (this.state == 6 || this.state == 7 || this.state == 8) {
            if (key == 42 || key == 53 || type == 8 || key == Game.softKeyLeft) {
                // Confirming a target records the command for this slot and round, then nextTurn
                // moves on to the next slot or ends the round.
                if (this.state == 8) {
                    if (this.targetMode == 0) {
                        this.pendingAction[this.currentSide][this.activeSlot][this.cursor] = 1;
                        this.actionTarget[this.currentSide][this.activeSlot][this.cursor][0] = this.targetSide;
                        this.actionTarget[this.currentSide][this.activeSlot][this.cursor][1] = this.targetSlot;
                        this.actionIndex[this.currentSide][this.activeSlot][this.cursor] = -1;
                    } else {
                        this.pendingAction[this.currentSide][this.activeSlot][this.cursor] = 3;
                        this.actionTarget[this.currentSide][this.activeSlot][this.cursor][0] = this.targetSide;
                        this.actionTarget[this.currentSide][this.activeSlot][this.cursor][1] = this.targetSlot;
                        // In state 8 the ability list from state 7 is still current, so
                        // chosenIndex() - 10 recovers the ability index. Abilities are added with
                        // id 10 + index so they never collide with the fixed command ids 0..3.
                        this.actionIndex[this.currentSide][this.activeSlot][this.cursor] = chosenIndex() - 10;
                    }
                    nextTurn();
                } else {
                    // Command ids: 0 starts an attack aimed at the first living enemy, 1 records a
                    // kind 2 command, 2 opens the ability list, 3 steps back, and 10 or more is an
                    // ability.
                    int sel = chosenIndex();
                    if (sel == 0) {
                        this.targetMode = 0;
                        this.targetSide = (this.currentSide + 1) % 2;
                        this.targetSlot = nextSlot(this.targetSide, 1);
                        this.state = 8;
                    } else if (sel == 2) {
                        Fighter fighter = this.fighters[this.currentSide][this.activeSlot];
                        this.targetMode = 2;
                        clearItems();
                        String[] names = Game.stringTable.getStrings(0, 1);
                        for (int i2 = 0; i2 < fighter.abilities.size(); i2++) {
                            Ability ability = (Ability) fighter.abilities.elementAt(i2);
                            // Only abilities with a positive cooldown, which processSide also
                            // charges as their mana cost, and a reached minLevel are listed. The
                            // others act on their own during resolution.
                            if (ability.cooldown > 0 && ability.minLevel <= fighter.level) {
                                addItem(names[ability.nameIndex], 10 + i2);
                            }
                        }
                        // The last entry uses id 3, so choosing it in state 7 returns to the main
                        // command menu.
                        addItem(Game.stringTable.getStrings(1, 0)[3], 3);
                        this.state = 7;
                        refreshList();
                    } else if (sel == 1) {
                        this.pendingAction[this.currentSide][this.activeSlot][this.cursor] = 2;
                        this.actionTarget[this.currentSide][this.activeSlot][this.cursor][0] = -1;
                        this.actionTarget[this.currentSide][this.activeSlot][this.cursor][1] = -1;
                        this.actionIndex[this.currentSide][this.activeSlot][this.cursor] = -1;
                        nextTurn();
                    } else if (sel == 3) {
                        // Id 3 in state 6 goes back to the previous slot, which setupMenu offers
                        // only when that slot is alive.
                        if (this.state == 6) {
                            this.activeSlot--;
                            setupMenu();
                        } else {
                            this.state = 6;
                            setupMenu();
                        }
                    } else {
                        int idx = chosenIndex() - 10;
                        this.targetMode = 2;
                        // The first effect's targeting decides. 1 and 3 open state 8 on the own or
                        // other side. 0 aims at the user. 2 and 4 record slot 1 of the own or
                        // other side, and processSide later applies them to both slots of that
                        // side.
                        int targeting = ((Ability) this.fighters[this.currentSide][this.activeSlot].abilities.elementAt(idx)).effects[0].targeting;
                        if (targeting == 1) {
                            this.targetSide = this.currentSide;
                            this.targetSlot = nextSlot(this.targetSide, 1);
                            this.state = 8;
                        } else if (targeting == 3) {
                            this.targetSide = (this.currentSide + 1) % 2;
                            this.targetSlot = nextSlot(this.targetSide, 1);
                            this.state = 8;
                        } else if (targeting == 0) {
                            this.pendingAction[this.currentSide][this.activeSlot][this.cursor] = 3;
                            this.actionTarget[this.currentSide][this.activeSlot][this.cursor][0] = this.currentSide;
                            this.actionTarget[this.currentSide][this.activeSlot][this.cursor][1] = this.activeSlot;
                            this.actionIndex[this.currentSide][this.activeSlot][this.cursor] = idx;
                            nextTurn();
                        } else if (targeting == 2) {
                            this.pendingAction[this.currentSide][this.activeSlot][this.cursor] = 3;
                            this.actionTarget[this.currentSide][this.activeSlot][this.cursor][0] = this.currentSide;
                            this.actionTarget[this.currentSide][this.activeSlot][this.cursor][1] = 1;
                            this.actionIndex[this.currentSide][this.activeSlot][this.cursor] = idx;
                            nextTurn();
                        } else if (targeting == 4) {
                            this.pendingAction[this.currentSide][this.activeSlot][this.cursor] = 3;
                            this.actionTarget[this.currentSide][this.activeSlot][this.cursor][0] = (this.currentSide + 1) % 2;
                            this.actionTarget[this.currentSide][this.activeSlot][this.cursor][1] = 1;
                            this.actionIndex[this.currentSide][this.activeSlot][this.cursor] = idx;
                            nextTurn();
                        }
                    }
                }
            } else if (type == 2 && this.state != 8) {
                // Left and right move through the list, and refreshList updates the ability
                // description when state 7 is shown.
                moveCursor(-1);
                refreshList();
            } else if (type == 5 && this.state != 8) {
                moveCursor(1);
                refreshList();
            } else if ((type == 1 || type == 6) && this.state == 8) {
                // In state 8, up or down jumps to the other slot of the target side if it is
                // alive, otherwise stays.
                this.targetSlot = nextSlot(this.targetSide, this.targetSlot);
            }
        } else if (this.state == 10) {
            if (key == 42 || key == 53 || type == 8 || key == Game.softKeyLeft) {
                // Playback starts at round 0 with an empty log and a 600 ms text event at time 0
                // as its first event.
                this.cursor = 0;
                this.logLines.removeAllElements();
                this.events.addElement(makeTimer(-1, 0L, 600L, 5));
                this.state = 11;
            }
        } else if (this.state == 12) {
            if (key == 42 || key == 53 || type == 8 || key == Game.softKeyLeft) {
                // The pet prompt in state 14 appears only for a networked win with a positive pet
                // type and pets[3] already filled. Every other case ends here, asking for the pet
                // only in a networked win.
                if (!this.networked || Game.petTypes[this.theme] <= 0 || Game.pets[3] == null || this.winner != this.currentSide) {
                    endBattle(true, this.networked && this.winner == this.currentSide && Game.petTypes[this.theme] > 0);
                } else {
                    String[] r2 = Game.stringTable.getStrings(1, 4);
                    this.title = r2[0];
                    this.panelMode = 5;
                    this.panelStyle = 7;
                    this.contentHeight = Game.wrapText(r2[1], Game.textWidth - 4).size() * Game.font.getHeight() + 4;
                    this.state = 14;
                }
            }
        } else if (this.state == 14) {
            if (key == 35 || key == Game.softKeyRight) {
                endBattle(true, false);
            } else if (key == 42 || key == 53 || type == 8 || key == Game.softKeyLeft) {
                // In state 14 the right key declines the pet and confirming accepts it.
                endBattle(true, true);
            }
        }
    }

    /**
     * Leaves the battle. It applies the win reward, reverts every stat modifier while keeping hit
     * points, and sets the battle's arrays to null. It then saves and switches to the next screen.
     * won is true when the result screen was reached; tryTheme asks for the pet reward in a
     * networked win.
     */
    private final void endBattle(boolean won, boolean tryTheme) throws Exception {
        Game.paused = true;
        Game.waitFrame(50L);
        long t0 = System.currentTimeMillis();
        if (won) {
            if (this.winner == this.currentSide) {
                if (this.bonusScore >= 0) {
                    // Gold is capped at 5000: a bonus of 11 on 4995 gives 5006, which is trimmed
                    // to 5000.
                    Game.gold += this.bonusScore;
                }
                if (Game.gold > 5000) {
                    Game.gold = 5000;
                }
                if (this.bonusHp >= 0) {
                    // Each living fighter of the winning side receives tick(bonusHp).
                    if (this.fighters[this.winner][0].hp > 0) {
                        this.fighters[this.winner][0].tick(this.bonusHp);
                    }
                    if (this.fighters[this.winner][1].hp > 0) {
                        this.fighters[this.winner][1].tick(this.bonusHp);
                    }
                }
            }
        }
        // Clear every active modifier while keeping each fighter's hit points
        // (also when a friend's silence ends a battle that has begun: its modifier queues exist)
        if (won || this.modifierQueues[this.currentSide][0][0] != null) {
            // With hp forced to 0, markDefeated's flush sees every target as down and so removes
            // every modifier, handing its applied delta back through applyModifier. No removal
            // text is queued, because the target is not above zero. hp is then restored, and
            // fighters at 0 or below come back with 1.
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    int saved = this.fighters[i][j].hp;
                    this.fighters[i][j].hp = 0;
                    markDefeated(i, j, 0L);
                    this.fighters[i][j].hp = saved;
                    if (this.fighters[i][j].hp <= 0) {
                        this.fighters[i][j].hp = 1;
                    }
                }
            }
        }
        Game.waitFrame(System.currentTimeMillis() - t0);
        long t1 = System.currentTimeMillis();
        // A phone number starting with '+' is cleared before leaving.
        if (Game.phoneNumber != null && Game.phoneNumber.length() > 0 && Game.phoneNumber.charAt(0) == '+') {
            Game.phoneNumber = "";
        }
        // Pictures and battle data are released before the next screen is built.
        images.removeAllElements();
        this.events = null;
        this.modifierQueues = null;
        this.actionIndex = null;
        this.actionTarget = null;
        this.pendingAction = null;
        this.actionState = null;
        this.flagShown = null;
        this.maxHp = null;
        this.nameTagPos = null;
        this.birdPos = null;
        this.cloudPos = null;
        this.logLines = null;
        this.effectIcons = null;
        this.cooldown = null;
        this.stunTurns = null;
        this.hitChance = null;
        this.slotPos = null;
        this.birdState = null;
        this.cloudState = null;
        this.fighters = null;
        Game.waitFrame(System.currentTimeMillis() - t1);
        long t2 = System.currentTimeMillis();
        if (this.networked) {
            if (tryTheme) {
                // With pets[3] empty the pet is added with the battle's random and saved before
                // returning to the main menu; otherwise BattleMenu is opened with 14 and the
                // theme.
                if (Game.pets[3] == null) {
                    Game.addPet(this.theme, this.random);
                    Game.saveGame();
                    Game.waitFrame(System.currentTimeMillis() - t2);
                    System.currentTimeMillis();
                    Game.screen = new MainMenuScreen(false, Game.adsEnabled, true);
                } else {
                    Game.screen = new BattleMenu(null, 14, this.theme, Game.adsEnabled);
                }
            } else {
                // A networked battle that ends without accepting the pet sets this theme's pet
                // type to -1 before saving.
                Game.petTypes[this.theme] = -1;
                Game.saveGame();
                Game.waitFrame(System.currentTimeMillis() - t2);
                System.currentTimeMillis();
                Game.screen = new MainMenuScreen(false, Game.adsEnabled, false);
            }
            Game.instance.clearKeys();
        } else {
            Game.saveGame();
            Game.waitFrame(System.currentTimeMillis() - t2);
            System.currentTimeMillis();
            Game.screen = new MainMenuScreen(false, false, false);
            Game.instance.clearKeys();
        }
        this.random = null;
        Game.paused = false;
    }

    /**
     * Called once per tick, with each call counting as 100 ms of playback and waiting time. Every
     * call moves clouds and birds. Then, by state, it plays events in 11, animates the command
     * marker in 6 to 8, or polls messages in 1, 3 and 9.
     */
    public final void update(int step) throws Exception {
        int flagH = loadImage(11).getHeight();
        // Clouds wait 100 to 4000 ms between passes (stepRange 40); birds wait 100 to 1000 ms
        // (stepRange 10).
        advanceWaves(this.cloudPos, this.cloudState, 0, this.groundY - loadImage(10).getHeight(), 40, 100);
        advanceWaves(this.birdPos, this.birdState, this.groundY - (flagH << 1) / 3, (flagH >> 2) * 3, 10, 100);
        if (this.state == 11) {
            if (this.winner == -1) {
                // Keeps hp, maxHp and mana so that the scheduling below, which changes them
                // directly to work out results, can be undone. The queued events then re-apply the
                // same changes while they play.
                int[][][] hpBackup = new int[2][2][3];
                for (int i2 = 0; i2 < 2; i2++) {
                    for (int j = 0; j < 2; j++) {
                        hpBackup[i2][j][0] = this.fighters[i2][j].hp;
                        hpBackup[i2][j][1] = this.maxHp[i2][j];
                        hpBackup[i2][j][2] = this.fighters[i2][j].mana;
                    }
                }
                if (!this.preSimulated) {
                    // Passive abilities aimed at all enemies fire once before the first round
                    this.clock = -100L;
                    long t = 0L;
                    for (int i3 = 0; i3 < 2; i3++) {
                        for (int j2 = 0; j2 < 2; j2++) {
                            Fighter fighter = this.fighters[i3][j2];
                            if (fighter.hp > 0) {
                                Enumeration en = fighter.abilities.elements();
                                while (en.hasMoreElements()) {
                                    Ability ability = (Ability) en.nextElement();
                                    if (ability.cooldown <= 0 && ability.minLevel <= fighter.level) {
                                        boolean inPlace = ability.effects[0].kind == 8;
                                        if (ability.effects[0].targeting == 4) {
                                            // Each living enemy gets its own scheduled hit,
                                            // chained in time through t.
                                            if (this.fighters[(i3 + 1) % 2][0].hp > 0) {
                                                t = scheduleAttack(t, ability, i3, j2, (i3 + 1) % 2, 0, inPlace);
                                            }
                                            if (this.fighters[(i3 + 1) % 2][1].hp > 0) {
                                                t = scheduleAttack(t, ability, i3, j2, (i3 + 1) % 2, 1, inPlace);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    this.preSimulated = true;
                    for (int i4 = 0; i4 < 2; i4++) {
                        for (int j3 = 0; j3 < 2; j3++) {
                            this.fighters[i4][j3].hp = hpBackup[i4][j3][0];
                            this.maxHp[i4][j3] = hpBackup[i4][j3][1];
                            this.fighters[i4][j3].mana = hpBackup[i4][j3][2];
                        }
                    }
                    // Returns after scheduling; playback of these events starts on the next call.
                    return;
                }
                // Once all events have played, a side with both fighters down loses; otherwise the
                // next round is resolved or command entry resumes.
                if (this.events.size() <= 0) {
                    if (this.fighters[0][0].hp <= 0 && this.fighters[0][1].hp <= 0) {
                        this.winner = 1;
                    } else if (this.fighters[1][0].hp <= 0 && this.fighters[1][1].hp <= 0) {
                        this.winner = 0;
                    }
                    if (this.winner != -1) {
                        // val is the level of the winner's slot 0, averaged with slot 1's level
                        // when that slot's baseValue is positive ((val + level) >> 1 by
                        // precedence), and at least 1. Levels 3 and 6 give 4, so bonusScore is 11
                        // and bonusHp is 280.
                        int val = this.fighters[this.winner][0].level;
                        if (this.fighters[this.winner][1].baseValue > 0) {
                            val = val + this.fighters[this.winner][1].level >> 1;
                        }
                        if (val < 1) {
                            val = 1;
                        }
                        this.bonusScore = 3 + val * 2;
                        this.bonusHp = 200 + val * 20;
                    }
                    if (this.winner == -1) {
                        this.clock = -100L;
                        // Non-networked battles resolve three rounds of commands in a row;
                        // networked ones resolve one and then return to command entry.
                        int rounds = 3;
                        if (this.networked) {
                            rounds = 1;
                        }
                        if (this.cursor >= rounds) {
                            this.cursor = 0;
                            if (this.networked) {
                                setState(6);
                                return;
                            }
                            setState(5);
                            return;
                        }
                        long t2 = 0L;
                        int[] initiative = new int[2];
                        // Each side draws from 1 up to the sum of its living fighters' rollAttack
                        // values, and the draw repeats until the two differ. Totals 7 and 3 give
                        // draws from 1..7 and 1..3. The higher side acts first, and its end time
                        // becomes the other side's start.
                        do {
                            for (int side = 1; side >= 0; side--) {
                                int total = 0;
                                if (this.fighters[side][0].hp > 0) {
                                    total += this.fighters[side][0].rollAttack();
                                }
                                if (this.fighters[side][1].hp > 0) {
                                    total += this.fighters[side][1].rollAttack();
                                }
                                initiative[side] = Math.abs(this.random.nextInt() % Math.max(total, 1)) + 1;
                            }
                        } while (initiative[0] == initiative[1]);
                        if (initiative[0] > initiative[1]) {
                            processSide(1, processSide(0, t2));
                        } else {
                            processSide(0, processSide(1, t2));
                        }
                        // The next round is resolved only after this round's events have all
                        // played, because events must be empty to get here.
                        this.cursor++;
                        for (int i8 = 0; i8 < 2; i8++) {
                            for (int j4 = 0; j4 < 2; j4++) {
                                this.fighters[i8][j4].hp = hpBackup[i8][j4][0];
                                this.maxHp[i8][j4] = hpBackup[i8][j4][1];
                                this.fighters[i8][j4].mana = hpBackup[i8][j4][2];
                            }
                        }
                        return;
                    }
                    // The result panel holds two lines, plus the wrapped pet line in the same case
                    // drawScreen adds it.
                    this.state = 12;
                    this.panelMode = 5;
                    this.panelStyle = -1;
                    this.contentHeight = 2 + Game.font.getHeight() * 2;
                    if (this.winner == this.currentSide && this.networked && Game.petTypes[this.theme] > 0) {
                        this.contentHeight += Game.font.getHeight() * Game.wrapText(Game.replaceAll(Game.stringTable.getStrings(1, 2)[3], "<0>", Game.stringTable.getStrings(0, 0)[Game.petTypes[this.theme] - 1]), Game.textWidth - 4).size();
                    }
                    return;
                }
                // Each call advances the clock by 100 ms and visits every event once.
                this.clock += 100L;
                int e = 0;
                while (e < this.events.size()) {
                    Effect effect = (Effect) this.events.elementAt(e);
                    Fighter fighter2 = null;
                    if (effect.row >= 0 && effect.col >= 0) {
                        fighter2 = this.fighters[effect.row][effect.col];
                    }
                    // An ended event is finalised and removed without advancing e, because removal
                    // shifts the next event into index e.
                    if (this.clock >= effect.endTime) {
                        // When a type 3 or 4 event ends, the fighter goes back to draw layer 0.
                        if (effect.type == 3 || effect.type == 4) {
                            this.actionState[effect.row][effect.col] = 0;
                        } else if (effect.type == 6) {
                            if (fighter2.hp == 0) {
                                fighter2.hp = -1;
                                fighter2.happiness -= 6;
                                if (fighter2.happiness <= 0) {
                                    fighter2.happiness = 0;
                                }
                            }
                        } else if (effect.type == 7) {
                            fighter2.mana += effect.amount;
                        } else if (effect.type == 8) {
                            this.maxHp[effect.row][effect.col] += effect.amount;
                            if (this.fighters[effect.row][effect.col].hp > this.maxHp[effect.row][effect.col]) {
                                this.fighters[effect.row][effect.col].hp = this.maxHp[effect.row][effect.col];
                            }
                        }
                        this.events.removeElementAt(e);
                        continue;
                    }
                    if (this.clock >= effect.startTime) {
                        // The message is chosen by textIndex; "<0>" becomes a name from the first
                        // string table row and "<1>" a name from the second.
                        if (this.clock == effect.startTime && effect.textIndex != -1) {
                            String[] text = Game.stringTable.getStrings(4, effect.textIndex);
                            String msg = text[1];
                            if (effect.textArg0 != -1) {
                                msg = Game.replaceAll(msg, "<0>", Game.stringTable.getStrings(0, 0)[effect.textArg0]);
                            }
                            if (effect.textArg1 != -1) {
                                msg = Game.replaceAll(msg, "<1>", Game.stringTable.getStrings(0, 1)[effect.textArg1]);
                            }
                            Enumeration wrapped = Game.wrapText(msg, Game.textWidth - 4).elements();
                            while (wrapped.hasMoreElements()) {
                                this.logLines.addElement(new String[]{text[0], wrapped.nextElement().toString()});
                            }
                            // Only the newest three lines are kept, matching the three rows of the
                            // log panel.
                            while (this.logLines.size() > 3) {
                                this.logLines.removeElement(this.logLines.firstElement());
                            }
                        }
                        // Types 1, 7 and 8 have no path; every other type steps along its points.
                        if (effect.type != 1 && effect.type != 7 && effect.type != 8) {
                            // moveIndex 0 marks the first active call, so these changes happen
                            // exactly once per event.
                            if (effect.moveIndex == 0) {
                                if (effect.type == 2 || effect.type == 3) {
                                    this.actionState[effect.row][effect.col] = 2;
                                    this.flagShown[effect.row][effect.col] = false;
                                } else if (effect.type == 4) {
                                    this.actionState[effect.row][effect.col] = 1;
                                } else if (effect.type == 6 && !effect.hit) {
                                    if (effect.value == 1) {
                                        fighter2.hp += effect.amount;
                                        if (effect.isStatus) {
                                            this.maxHp[effect.row][effect.col] += effect.amount;
                                            if (fighter2.hp <= 0) {
                                                fighter2.hp = 1;
                                            }
                                        } else if (fighter2.hp < 0) {
                                            fighter2.hp = 0;
                                        }
                                        if (fighter2.hp > this.maxHp[effect.row][effect.col]) {
                                            fighter2.hp = this.maxHp[effect.row][effect.col];
                                        }
                                    } else if (effect.value == 5) {
                                        fighter2.mana += effect.amount;
                                    }
                                }
                            }
                            // The path index stops at the last point and holds there until the
                            // event ends; animation frames wrap around.
                            if (effect.moveIndex < effect.points.length - 1) {
                                effect.moveIndex++;
                            }
                            if (effect.icons != null) {
                                effect.frame++;
                                if (effect.frame >= effect.icons.length) {
                                    effect.frame = 0;
                                }
                            }
                            if (effect.type == 2 || effect.type == 3 || effect.type == 4) {
                                // Type 2 and 3 carry the fighter's own sprite along the path; the
                                // picture under it returns when the last point is reached.
                                if ((effect.type == 2 || effect.type == 3) && effect.moveIndex == effect.points.length - 1) {
                                    this.flagShown[effect.row][effect.col] = true;
                                }
                                this.slotPos[effect.row][effect.col][0] = effect.points[effect.moveIndex][0];
                                this.slotPos[effect.row][effect.col][1] = effect.points[effect.moveIndex][1];
                            }
                        }
                    }
                    e++;
                }
                return;
            }
            this.panelMode = 5;
            this.panelStyle = -1;
            this.contentHeight = (Game.font.getHeight() << 1) + 2;
        } else if (this.state == 6 || this.state == 7 || this.state == 8) {
            this.animPhase += 100;
            if (this.animPhase > 400) {
                this.animPhase = -400;
            }
            updateMenu();
        } else if (this.state == 1 || this.state == 3 || this.state == 9) {
            // Polls for a message while waiting for a handshake reply (1), fighters (3) or
            // commands (9).
            Message msg = Game.sender.dequeue();
            if (msg == null) {
                // 300000 ms at 100 per call is 3000 calls before the screen gives up and shows
                // state 13.
                this.timeout -= 100L;
                if (this.timeout <= 0L) {
                    this.state = 13;
                    this.panelMode = -1;
                    this.panelStyle = 7;
                }
            } else if (msg.address.indexOf(Game.phoneNumber) >= 0) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(msg.payload));
                // A short or malformed payload throws and the exception is ignored, leaving the
                // state unchanged so the wait goes on. A message of the wrong kind is skipped the
                // same way.
                try {
                    if (this.state == 1) {
                        // Kind 1 is answered with kind 2, carrying a fresh seed, theme and
                        // variant; this side's random starts from the same seed.
                        if (dis.readInt() == 1) {
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            DataOutputStream dos = new DataOutputStream(os);
                            long seed = System.currentTimeMillis();
                            dos.writeInt(2);
                            dos.writeLong(seed);
                            dos.writeInt(this.theme);
                            dos.writeInt(this.variant);
                            Game.sender.enqueue(new Message(Game.getLabel(), os.toByteArray()));
                            // Both phones use the same seed so the battle plays out identically
                            this.random = new Random(seed);
                            this.panelMode = 5;
                            this.panelStyle = -1;
                            this.timeout = 300000L;
                            this.state = 2;
                        }
                    } else if (this.state == 3) {
                        if (dis.readInt() == 3) {
                            int side = (this.currentSide + 1) % 2;
                            // Any count other than 1 or 2 throws and is ignored.
                            int slotCount = dis.readInt();
                            if (slotCount < 1 || slotCount > 2) {
                                throw new Exception();
                            }
                            for (int slot = 0; slot < slotCount; slot++) {
                                // Fields are read in a fixed order the sender must match: the
                                // value given to Fighter.create, then level, energy, speed,
                                // hunger, happiness, mana, mutations, hp and baseValue.
                                Fighter fighter3 = Fighter.create(dis.readInt(), new Random());
                                fighter3.level = dis.readInt();
                                fighter3.energy = dis.readInt();
                                fighter3.speed = dis.readInt();
                                fighter3.hunger = dis.readInt();
                                fighter3.happiness = dis.readInt();
                                fighter3.mana = dis.readInt();
                                fighter3.mutations = dis.readInt();
                                fighter3.hp = dis.readInt();
                                fighter3.baseValue = dis.readInt();
                                this.fighters[side][slot] = fighter3;
                            }
                            // A single fighter is paired with a blank Fighter so that slot 1 is
                            // never null.
                            if (slotCount < 2) {
                                this.fighters[side][1] = new Fighter();
                            }
                            loadAssets();
                            this.panelMode = 5;
                            this.panelStyle = -1;
                            this.state = 4;
                        }
                    } else if (this.state == 9 && dis.readInt() == 4) {
                        int side2 = (this.currentSide + 1) % 2;
                        // 2 slots × 3 rounds × 4 ints, in the order written by the state 5 sender.
                        int[][][] received = new int[2][3][4];
                        boolean accepted = true;
                        for (int slot = 1; slot >= 0; slot--) {
                            for (int round = 2; round >= 0; round--) {
                                for (int k = 0; k < 4; k++) {
                                    received[slot][round][k] = dis.readInt();
                                }
                                // Every command is checked; one bad command rejects the whole
                                // message and the wait continues.
                                if (!isValidAction(side2, slot, received[slot][round])) {
                                    accepted = false;
                                }
                            }
                        }
                        if (accepted) {
                            for (int slot = 1; slot >= 0; slot--) {
                                for (int round = 2; round >= 0; round--) {
                                    this.pendingAction[side2][slot][round] = received[slot][round][0];
                                    this.actionTarget[side2][slot][round][0] = received[slot][round][1];
                                    this.actionTarget[side2][slot][round][1] = received[slot][round][2];
                                    this.actionIndex[side2][slot][round] = received[slot][round][3];
                                }
                            }
                            this.panelMode = 5;
                            this.panelStyle = -1;
                            this.state = 10;
                        }
                    }
                } catch (Exception e2) {
                }
            }
            // Repaints so the waiting panel reflects any change.
            refreshScreen();
        }
    }

    /**
     * Rebuilds the picture set once both sides' fighters are known. For each living fighter it
     * computes maxHp, chooses its sprite, and creates fresh modifier queues and a hitChance of
     * 100. Drawing is suspended until every picture is loaded.
     */
    public final void loadAssets() throws Exception {
        this.renderable = false;
        images.removeAllElements();
        for (int side = 1; side >= 0; side--) {
            for (int slot = 1; slot >= 0; slot--) {
                if (this.fighters[side][slot].hp > 0) {
                    this.maxHp[side][slot] = this.fighters[side][slot].computeValue();
                    this.flagShown[side][slot] = true;
                    // The sprite index is baseSprite + 15, plus 16 at level 3 or below, plus 8 for
                    // side 1: baseSprite 2 at level 5 on side 1 gives 2 + 15 + 0 + 8 = 25.
                    this.fighters[side][slot].nextEventTime = this.fighters[side][slot].baseSprite + 15 + (this.fighters[side][slot].level <= 3 ? 16 : 0) + (side << 3);
                    loadAsset(this.fighters[side][slot].nextEventTime);
                    // Only living fighters get queues; flushEffects and processSide expect them
                    // for any fighter that can be hit or act.
                    this.modifierQueues[side][slot][0] = new Vector();
                    this.modifierQueues[side][slot][1] = new Vector();
                    this.modifierQueues[side][slot][2] = new Vector();
                    this.modifierQueues[side][slot][3] = new Vector();
                    this.hitChance[side][slot] = 100;
                }
            }
        }
        loadAsset(13);
        // Effect pairs 66..81 and digits and signs 82..93 are needed during playback.
        for (int i = 15; i >= 0; i--) {
            loadAsset(66 + i);
        }
        loadAsset(47);
        loadAsset(49);
        loadAsset(48);
        loadAsset(50);
        loadAsset(51);
        for (int i = 11; i >= 0; i--) {
            loadAsset(82 + i);
        }
        loadAsset(9);
        loadAsset(10);
        loadAsset(11);
        loadAsset(12);
        loadAsset(7);
        loadAsset(5);
        loadAsset(64);
        loadAsset(65);
        loadAsset(2);
        loadAsset(3);
        loadAsset(4);
        loadAsset(62);
        loadAsset(63);
        preloadAll();
        this.renderable = true;
    }

    /**
     * Advances each cloud or bird by one step per call, or counts down its wait. A wave at its
     * last step waits (0..stepRange-1) * 100 + fallbackMs; with stepRange 40 a draw of 5 waits 600
     * ms, six calls. After the wait it restarts at step 0 at a new height between yMin and yMin +
     * yRange - 1. It uses its own Random, so scenery never consumes the shared battle sequence.
     */
    private final void advanceWaves(int[][][] pos, int[][] state, int yMin, int yRange, int stepRange, int fallbackMs) {
        Random probe = new Random();
        for (int w = pos.length - 1; w >= 0; w--) {
            if (state[w][0] > 0) {
                state[w][0] -= 100;
                if (state[w][0] <= 0) {
                    state[w][0] = -1;
                    state[w][1] = 0;
                    int y = Math.abs(probe.nextInt() % yRange) + yMin;
                    for (int p = pos[w].length - 1; p >= 0; p--) {
                        pos[w][p][1] = y;
                    }
                }
            } else if (state[w][1] >= pos[w].length - 1) {
                state[w][0] = Math.abs(probe.nextInt() % stepRange) * 100 + fallbackMs;
            } else {
                state[w][1]++;
            }
        }
    }

    /**
     * Prepares panel text and layout for the target state before storing it; states without a
     * branch here only have state assigned. The elapsed time goes to Game.waitFrame.
     */
    public final void setState(int to) throws Exception {
        long t0 = System.currentTimeMillis();
        if (to == 16) {
            this.renderable = false;
            // Picture 8 is loaded, with drawing suspended, before the second digit entry appears.
            loadAsset(8);
            preloadAll();
            this.renderable = true;
            String[] pin = Game.stringTable.getStrings(2, 0);
            this.panelMode = 8;
            this.panelStyle = 7;
            this.contentHeight = Game.font.getHeight() * (1 + Game.wrapText(pin[3], Game.textWidth - 4).size()) + 2 + 2 + 4;
            this.title = pin[0];
        } else if (to == 3) {
            String[] wait = Game.stringTable.getStrings(2, 4);
            this.panelMode = -1;
            this.panelStyle = -1;
            this.contentHeight = 3 + Game.font.getHeight() * (1 + Game.wrapText(wait[4], Game.textWidth - 4).size());
            this.title = wait[0];
            this.timeout = 300000L;
        } else if (to == 5) {
            this.cursor = 0;
            this.cursorMax = 1;
            this.panelMode = 5;
            // Room for four list rows: + binds before <<, so a 16 pixel font gives (16 + 2) << 2 =
            // 72.
            this.contentHeight = Game.font.getHeight() + 2 << 2;
            this.title = Game.stringTable.getStrings(2, 2)[0];
        } else if (to == 6) {
            this.animPhase = 0;
            // Passing 1 makes nextSlot start at slot 0, so the first living fighter chooses first.
            this.activeSlot = nextSlot(this.currentSide, 1);
            setupMenu();
        }
        this.state = to;
        Game.waitFrame(System.currentTimeMillis() - t0);
    }

    /**
     * Checks a received command: the kind must be 0..3, kinds 1 and 3 need a target side and slot
     * of 0 or 1, and kind 3 needs an index inside the fighter's ability list.
     */
    private final boolean isValidAction(int side, int slot, int[] action) {
        int kind = action[0];
        if (kind < 0 || kind > 3) {
            return false;
        }
        if (kind == 1 || kind == 3) {
            if (action[1] < 0 || action[1] > 1 || action[2] < 0 || action[2] > 1) {
                return false;
            }
        }
        if (kind == 3) {
            Fighter fighter = this.fighters[side][slot];
            // A null or downed fighter skips the index check, since processSide only acts for
            // living fighters.
            if (fighter != null && fighter.hp > 0 && (action[3] < 0 || action[3] >= fighter.abilities.size())) {
                return false;
            }
        }
        return true;
    }

    // Returns the next living slot on the given side after the given one, wrapping around
    private final int nextSlot(int side, int slot) {
        // nextSlot(side, 1) tries slot 0 first: with slot 0 down and slot 1 alive it returns 1.
        // Callers rely on at least one living fighter on the side.
        if (++slot > 1) {
            slot = 0;
        }
        if (this.fighters[side][slot].hp > 0) {
            return slot;
        }
        return nextSlot(side, slot);
    }

    /**
     * Builds the main command list for the active slot with ids 0..3. Id 2 appears only if some
     * ability is usable from the menu at the fighter's level, and id 3 only when an earlier living
     * slot exists to return to.
     */
    private final void setupMenu() {
        clearItems();
        String[] options = Game.stringTable.getStrings(1, 0);
        addItem(options[0], 0);
        addItem(options[1], 1);
        Fighter fighter = this.fighters[this.currentSide][this.activeSlot];
        Enumeration en = fighter.abilities.elements();
        while (en.hasMoreElements()) {
            Ability ability = (Ability) en.nextElement();
            if (ability.cooldown > 0 && ability.minLevel <= fighter.level) {
                addItem(options[2], 2);
                break;
            }
        }
        if (this.activeSlot > 0 && this.fighters[this.currentSide][this.activeSlot - 1].hp > 0) {
            addItem(options[3], 3);
        }
        refreshList();
    }

    /**
     * In state 7 the description of the highlighted ability is wrapped and shown; otherwise the
     * description area is cleared with null.
     */
    private final void refreshList() {
        Vector vector = null;
        if (this.state == 7) {
            int sel = chosenIndex() - 10;
            if (sel >= 0) {
                vector = Game.wrapText(((Ability) this.fighters[this.currentSide][this.activeSlot].abilities.elementAt(sel)).getDescription(), Game.textWidth - 4);
            }
        }
        setMenuItems(vector);
    }

    /**
     * Moves to the next living slot of the current side, or, once both have chosen, closes the
     * round's command entry. With a second slot, the first slot's choice is shown as a one-line
     * summary in the description area.
     */
    private final void nextTurn() throws Exception {
        if (++this.activeSlot < 2 && this.fighters[this.currentSide][this.activeSlot].hp > 0) {
            this.state = 6;
            setupMenu();
            String prefix = "";
            String[] options = Game.stringTable.getStrings(1, 0);
            // The summary starts with the label of slot 0's choice for this round, or the
            // ability's name for kind 3.
            if (this.pendingAction[this.currentSide][0][this.cursor] == 2) {
                prefix = options[1];
            } else if (this.pendingAction[this.currentSide][0][this.cursor] == 1) {
                prefix = options[0];
            } else if (this.pendingAction[this.currentSide][0][this.cursor] == 3) {
                prefix = Game.stringTable.getStrings(0, 1)[((Ability) this.fighters[this.currentSide][0].abilities.elementAt(this.actionIndex[this.currentSide][0][this.cursor])).nameIndex];
            }
            setMenuItems(Game.wrapText(prefix + options[4], Game.textWidth - 2));
        } else {
            // Finishing round n allows round n + 1 in the state 5 list: after round 0, cursorMax
            // becomes at least 2.
            this.cursor++;
            if (this.cursorMax <= this.cursor + 1) {
                this.cursorMax = this.cursor + 1;
            }
            if (this.networked) {
                this.cursor = 0;
                int slot = 1;
                while (slot >= 0) {
                    Fighter fighter = this.fighters[1][slot];
                    if (fighter.hp > 0) {
                        // Side 1's command is drawn from 1..100: 1..10 gives kind 2, 11..50 an
                        // attack on coinSide, 51..100 a random ability.
                        this.pendingAction[1][slot][0] = Math.abs(this.random.nextInt() % 100) + 1;
                        this.actionIndex[1][slot][0] = -1;
                        if (this.pendingAction[1][slot][0] <= 10) {
                            this.pendingAction[1][slot][0] = 2;
                            this.actionTarget[1][slot][0][0] = -1;
                            this.actionTarget[1][slot][0][1] = -1;
                        } else if (this.pendingAction[1][slot][0] <= 50) {
                            this.pendingAction[1][slot][0] = 1;
                            this.actionTarget[1][slot][0][0] = 0;
                            this.actionTarget[1][slot][0][1] = this.coinSide;
                        } else {
                            this.pendingAction[1][slot][0] = 3;
                            // The ability is drawn uniformly from the whole list, usable or not.
                            this.actionIndex[1][slot][0] = Math.abs(this.random.nextInt() % fighter.abilities.size());
                            Ability ability = (Ability) fighter.abilities.elementAt(this.actionIndex[1][slot][0]);
                            if (ability.cooldown <= 0 || ability.minLevel > fighter.level || ability.cooldown > fighter.mana) {
                                // Unusable ability: choose again for the same slot
                                continue;
                            }
                            if (ability.effects[0].targeting == 1) {
                                this.actionTarget[1][slot][0][0] = 1;
                                this.actionTarget[1][slot][0][1] = Math.abs(this.random.nextInt() % 2);
                            } else if (ability.effects[0].targeting == 2) {
                                this.actionTarget[1][slot][0][0] = 1;
                                this.actionTarget[1][slot][0][1] = 1;
                            } else if (ability.effects[0].targeting == 3) {
                                this.actionTarget[1][slot][0][0] = 0;
                                this.actionTarget[1][slot][0][1] = this.coinSide;
                            } else if (ability.effects[0].targeting == 4) {
                                this.actionTarget[1][slot][0][0] = 0;
                                this.actionTarget[1][slot][0][1] = 1;
                            } else if (ability.effects[0].targeting == 0) {
                                this.actionTarget[1][slot][0][0] = 1;
                                this.actionTarget[1][slot][0][1] = slot;
                            }
                        }
                    }
                    slot--;
                }
                this.logLines.removeAllElements();
                this.events.addElement(makeTimer(-1, 0L, 600L, 5));
                this.state = 11;
                return;
            }
            this.state = 5;
        }
    }

    /**
     * Queues the animation and effects of one ability hit and applies its results at once to hp,
     * maxHp or stats. Each popup starts where the previous one ended, and the returned time, 100
     * ms after the last effect, is where the caller's next action starts. A defender brought to 0
     * hp is also marked defeated.
     */
    private final long scheduleAttack(long startTime, Ability ability, int attackerSide, int attackerSlot, int defenderSide, int defenderSlot, boolean inPlace) {
        Fighter attacker = this.fighters[attackerSide][attackerSlot];
        Fighter defender = this.fighters[defenderSide][defenderSlot];
        Effect anim;
        if (!inPlace) {
            // Projectile flies from the attacker to the defender and waits there
            anim = new Effect(defenderSide, defenderSlot, 5, startTime, 1100L);
            anim.icons = this.effectIcons[ability.effects[0].damageType];
            anim.points = new int[10][2];
            int dx = this.slotPos[defenderSide][defenderSlot][0] - this.slotPos[attackerSide][attackerSlot][0];
            int dy = this.slotPos[defenderSide][defenderSlot][1] - this.slotPos[attackerSide][attackerSlot][1];
            // Points 0..3 step a third of the way each: dx 120 gives x offsets 0, 40, 80 and 120.
            // Points 4..9 rest on the defender, so the picture stays there for the rest of its
            // 1100 ms.
            for (int i = 3; i >= 0; i--) {
                anim.points[i][0] = this.slotPos[attackerSide][attackerSlot][0] + dx * i / 3;
                anim.points[i][1] = this.slotPos[attackerSide][attackerSlot][1] + dy * i / 3;
            }
            for (int i2 = 9; i2 > 3; i2--) {
                anim.points[i2][0] = this.slotPos[defenderSide][defenderSlot][0];
                anim.points[i2][1] = this.slotPos[defenderSide][defenderSlot][1];
            }
            anim.textIndex = 3;
            anim.textArg0 = attacker.baseSprite;
            // The effects begin 400 ms after the projectile leaves, as it reaches the defender.
            startTime += 400L;
        } else {
            anim = makeSprite(defenderSide, defenderSlot, 0, 0, startTime, 3, attacker.baseSprite, this.effectIcons[ability.effects[0].damageType]);
        }
        anim.textArg1 = ability.nameIndex;
        this.events.addElement(anim);
        boolean healed = false;
        boolean affected = false;
        boolean stunned = false;
        for (int i3 = 0; i3 < ability.effects.length; i3++) {
            if (ability.effects[i3].kind == 13) {
                if (defender.hp > 0) {
                    affected = true;
                    // Stun roll: d20 + rollAttack + the effect's value at the attacker's level
                    // must beat (d20 + half the defence) scaled by the defender's hitChance
                    // percent.
                    if (Math.abs(this.random.nextInt() % 20) + 1 + attacker.rollAttack() + ability.effects[i3].valueAt(attacker.level) > (Math.abs(this.random.nextInt() % 20) + 1 + (defender.calcDefense() >> 1)) * this.hitChance[defenderSide][defenderSlot] / 100) {
                        stunned = true;
                        startTime = queueStun(startTime, defenderSide, defenderSlot);
                    }
                }
            } else if (ability.effects[i3].kind == 14) {
                affected = true;
                // Kind 14 is queued for 5 turns; processSide deals its damage to the fighter at
                // the start of each of its turns.
                queueModifier(defenderSide, defenderSlot, attacker, ability.effects[i3], 5);
            } else {
                boolean changesMaxHp = ability.effects[i3].kind == 11 || ability.effects[i3].kind == 12 || ability.effects[i3].kind == 8;
                boolean refreshed = false;
                int targetSide = defenderSide;
                int targetSlot = defenderSlot;
                Fighter target = defender;
                int amount;
                if (ability.effects[i3].kind == 9) {
                    affected = true;
                    // The damage is adjusted by the defender's passives and capped at its current
                    // hp, so hp never goes below 0 here.
                    int dmg = sumBonuses(ability.effects[i3].rollAt(this.random, attacker.level), ability.effects[i3].damageType, defender);
                    if (dmg > defender.hp) {
                        dmg = defender.hp;
                    }
                    amount = -dmg;
                    defender.hp += amount;
                } else if (ability.effects[i3].kind == 10) {
                    // A heal on a targeting 0 effect goes to the attacker; the amount is cut so hp
                    // reaches at most maxHp, and can be 0.
                    healed = true;
                    if (ability.effects[i3].targeting == 0) {
                        targetSide = attackerSide;
                        targetSlot = attackerSlot;
                        target = attacker;
                    }
                    amount = ability.effects[i3].rollAt(this.random, attacker.level);
                    if (amount + target.hp > this.maxHp[targetSide][targetSlot]) {
                        amount = this.maxHp[targetSide][targetSlot] - target.hp;
                    }
                    target.hp += amount;
                } else {
                    affected = true;
                    // Kind 8 modifiers never count down (-1) and last until caster or target is
                    // down; others last 5 turns on oneself and 4 on another fighter.
                    amount = queueModifier(defenderSide, defenderSlot, attacker, ability.effects[i3], ability.effects[i3].kind == 8 ? -1 : attacker == defender ? 5 : 4);
                    // values near 100000 mark a modifier that was already active
                    refreshed = amount >= 50000;
                    if (refreshed) {
                        // A refreshed modifier returns its stored delta plus 100000: a stored -3
                        // comes back as 99997, is above 50000, and yields -3 again with hit set so
                        // playback does not apply it twice.
                        amount -= 100000;
                    }
                }
                Effect popup = makeMove(targetSide, targetSlot, startTime, amount, ability.effects[i3].extra, refreshed);
                popup.isStatus = changesMaxHp;
                this.events.addElement(popup);
                // Chaining: each popup, created with a 1000 ms duration, pushes the next one back
                // by its own length.
                startTime = popup.endTime;
            }
        }
        anim.endTime = startTime;
        if (defender.hp <= 0) {
            startTime = markDefeated(defenderSide, defenderSlot, startTime);
        }
        // The && binds first: the animation ends 1000 ms early when a heal came with another
        // effect, or when a stun was queued.
        if (healed && affected || stunned) {
            anim.endTime -= 1000L;
        }
        return startTime + 100L;
    }

    /**
     * Queues the 600 ms defeat text, flushes modifiers on all four fighters because a downed
     * caster or target ends its modifiers, and sets the fighter's hp to 0. It returns the time
     * after the last removal text.
     */
    private final long markDefeated(int defenderSide, int defenderSlot, long startTime) {
        Effect fade = makeTimer(this.fighters[defenderSide][defenderSlot].baseSprite, startTime, 600L, 4);
        this.events.addElement(fade);
        long flushTime = fade.endTime;
        for (int i = 0; i < 2; i++) {
            for (int i2 = 0; i2 < 2; i2++) {
                flushTime = flushEffects(i, i2, flushTime);
            }
        }
        this.fighters[defenderSide][defenderSlot].hp = 0;
        return flushTime;
    }

    // Removes modifiers on the given fighter that expired or whose caster or target is down
    private final long flushEffects(int side, int slot, long t) {
        // Fighters whose baseValue is -1 are skipped entirely.
        Fighter target = this.fighters[side][slot];
        if (target.baseValue == -1) {
            return t;
        }
        int entry = 0;
        while (entry < this.modifierQueues[side][slot][0].size()) {
            Fighter caster = (Fighter) this.modifierQueues[side][slot][0].elementAt(entry);
            Integer dur = (Integer) this.modifierQueues[side][slot][2].elementAt(entry);
            // An entry survives only while its caster is alive, its turns left are not zero and
            // the target is alive; -1 turns never reach zero.
            if (caster.hp > 0 && dur.intValue() != 0 && target.hp > 0) {
                entry++;
                continue;
            }
            StatRange statRange = (StatRange) this.modifierQueues[side][slot][1].elementAt(entry);
            int reverted = 0;
            if (target.hp > 0) {
                Effect timer = makeTimer(target.baseSprite, t, 600L, 7);
                timer.textArg1 = statRange.element.nameIndex;
                t = timer.endTime;
                this.events.addElement(timer);
            }
            if (statRange.kind == 8 || statRange.kind == 12) {
                // The stored delta is handed back with sign -1, which undoes it: a stored -4 speed
                // change gives back 4.
                reverted = applyModifier(side, slot, statRange, ((Integer) this.modifierQueues[side][slot][3].elementAt(entry)).intValue(), -1);
            } else if (statRange.kind == 11) {
                reverted = applyModifier(side, slot, statRange, ((Integer) this.modifierQueues[side][slot][3].elementAt(entry)).intValue(), -1);
            }
            // For a maximum-hit-point modifier, a type 8 event makes the same change to maxHp when
            // playback reaches it, after hp and maxHp were restored.
            if ((statRange.kind == 8 || statRange.kind == 12 || statRange.kind == 11) && statRange.extra == 1) {
                Effect fx2 = new Effect(side, slot, 8, t, 0L);
                fx2.amount = reverted;
                this.events.addElement(fx2);
            }
            // Removing from all four vectors keeps them aligned; entry is not advanced because the
            // next entry moves into its place.
            this.modifierQueues[side][slot][0].removeElementAt(entry);
            this.modifierQueues[side][slot][1].removeElementAt(entry);
            this.modifierQueues[side][slot][2].removeElementAt(entry);
            this.modifierQueues[side][slot][3].removeElementAt(entry);
        }
        return t;
    }

    /**
     * Applies the defender's passives to a value: each matching kind 0 effect multiplies it by 3/2
     * and each matching kind 1 divides it by 4. A value of 10 with a kind 0 becomes 15, and a
     * following kind 1 makes it 3.
     */
    private final int sumBonuses(int value, int statIndex, Fighter fighter) {
        Enumeration en = fighter.abilities.elements();
        while (en.hasMoreElements()) {
            Ability ability = (Ability) en.nextElement();
            if (ability.cooldown <= 0 && ability.minLevel <= fighter.level) {
                for (int i = 0; i < ability.effects.length; i++) {
                    if (ability.effects[i].kind == 0 && ability.effects[i].damageType == statIndex) {
                        value = value * 3 / 2;
                    } else if (ability.effects[i].kind == 1 && ability.effects[i].damageType == statIndex) {
                        value /= 4;
                    }
                }
            }
        }
        return value;
    }

    /**
     * A stun cancels a raised hitChance and makes the fighter skip its next action through
     * cooldown. Its picture is drawn one icon height above the sprite, and the return value is
     * when that picture ends.
     */
    private final long queueStun(long t, int side, int slot) {
        this.stunTurns[side][slot] = 0;
        this.hitChance[side][slot] = 100;
        this.cooldown[side][slot] = 1;
        Effect fx = makeSprite(side, slot, 0, -loadImage(this.effectIcons[7][0]).getHeight(), t, 2, this.fighters[side][slot].baseSprite, this.effectIcons[7]);
        this.events.addElement(fx);
        return fx.endTime;
    }

    /**
     * Adds a modifier, or, when the same caster already applied the same source, only resets its
     * turns and returns the old delta plus 100000. Kinds 8 and 12 lower a stat and 11 raises it,
     * with the delta actually applied stored; other kinds store 0. It returns the stored delta.
     */
    private final int queueModifier(int defenderSide, int defenderSlot, Fighter caster, StatRange source, int duration) {
        for (int i = this.modifierQueues[defenderSide][defenderSlot][0].size() - 1; i >= 0; i--) {
            if (this.modifierQueues[defenderSide][defenderSlot][0].elementAt(i) == caster && this.modifierQueues[defenderSide][defenderSlot][1].elementAt(i) == source) {
                this.modifierQueues[defenderSide][defenderSlot][2].setElementAt(new Integer(duration), i);
                return ((Integer) this.modifierQueues[defenderSide][defenderSlot][3].elementAt(i)).intValue() + 100000;
            }
        }
        this.modifierQueues[defenderSide][defenderSlot][0].addElement(caster);
        this.modifierQueues[defenderSide][defenderSlot][1].addElement(source);
        this.modifierQueues[defenderSide][defenderSlot][2].addElement(new Integer(duration));
        if (source.kind == 8 || source.kind == 12) {
            this.modifierQueues[defenderSide][defenderSlot][3].addElement(new Integer(applyModifier(defenderSide, defenderSlot, source, source.valueAt(caster.level), -1)));
        } else if (source.kind == 11) {
            this.modifierQueues[defenderSide][defenderSlot][3].addElement(new Integer(applyModifier(defenderSide, defenderSlot, source, source.valueAt(caster.level), 1)));
        } else {
            this.modifierQueues[defenderSide][defenderSlot][3].addElement(new Integer(0));
        }
        return ((Integer) this.modifierQueues[defenderSide][defenderSlot][3].lastElement()).intValue();
    }

    /**
     * Changes the stat chosen by source.extra (1 maxHp, 2 speed, 3 energy, 4 hunger) by sign ×
     * value, never taking it below 1. With speed 5 and a lowering of 10, the change is cut to -4,
     * leaving 1, and -4 is returned.
     */
    private final int applyModifier(int side, int slot, StatRange source, int value, int sign) {
        Fighter subject = this.fighters[side][slot];
        int value2 = sign * value;
        if (source.extra == 2) {
            if (value2 < 0 && Math.abs(value2) >= subject.speed) {
                value2 = -subject.speed + 1;
            }
            subject.speed += value2;
        } else if (source.extra == 1) {
            if (value2 < 0 && Math.abs(value2) >= this.maxHp[side][slot]) {
                value2 = -this.maxHp[side][slot] + 1;
            }
            this.maxHp[side][slot] += value2;
            if (value2 > 0) {
                // A raised maximum also heals by the same amount; hp is then trimmed to the new
                // maximum.
                subject.hp += value2;
            }
            if (subject.hp > this.maxHp[side][slot]) {
                subject.hp = this.maxHp[side][slot];
            }
        } else if (source.extra == 3) {
            if (value2 < 0 && Math.abs(value2) >= subject.energy) {
                value2 = -subject.energy + 1;
            }
            subject.energy += value2;
        } else if (source.extra == 4) {
            if (value2 < 0 && Math.abs(value2) >= subject.hunger) {
                value2 = -subject.hunger + 1;
            }
            subject.hunger += value2;
        }
        return value2;
    }

    /**
     * Runs one side's turn starting at time t, slot 0 then 1, stopping once no enemy is alive.
     * Each living fighter first gains regeneration and takes damage over time, then carries out
     * its command for the current round or skips it while stunned. Afterwards its counters and
     * modifier durations count down. It returns the time after the last queued event.
     */
    private final long processSide(int side, long t) {
        for (int i = 0; i < 2 && (this.fighters[(side + 1) % 2][0].hp > 0 || this.fighters[(side + 1) % 2][1].hp > 0); i++) {
            Fighter actor = this.fighters[side][i];
            if (actor.hp > 0) {
                Image actorImage = loadImage(actor.nextEventTime);
                int actorH = actorImage.getHeight();
                int actorW = actorImage.getWidth();
                // The impact picture is shifted sideways by a third of picture 78's width, toward
                // the defender's own side.
                int guardOffset = loadImage(78).getWidth() / 3;
                Enumeration en = actor.abilities.elements();
                while (en.hasMoreElements()) {
                    Ability ability = (Ability) en.nextElement();
                    if (ability.cooldown <= 0 && ability.minLevel <= actor.level) {
                        for (int j = 0; j < ability.effects.length; j++) {
                            StatRange range = ability.effects[j];
                            // A passive kind 7 on oneself heals each turn, capped so hp reaches at
                            // most maxHp; nothing is queued when the gain is 0 or less.
                            if (range.kind == 7 && range.targeting == 0) {
                                int gain = range.valueAt(actor.level);
                                if (actor.hp + gain > this.maxHp[side][i]) {
                                    gain = this.maxHp[side][i] - actor.hp;
                                }
                                if (gain > 0) {
                                    actor.hp += gain;
                                    Effect fx = makeSprite(side, i, 0, 0, t, 3, actor.baseSprite, this.effectIcons[range.damageType]);
                                    fx.textArg1 = ability.nameIndex;
                                    this.events.addElement(fx);
                                    Effect fx2 = makeMove(side, i, t, gain, 1, false);
                                    this.events.addElement(fx2);
                                    t = fx2.endTime;
                                }
                            }
                        }
                    }
                }
                // c tracks the index in the parallel queues, so the caster of each kind 14 entry
                // can be read from vector 0.
                Enumeration en2 = this.modifierQueues[side][i][1].elements();
                int c = 0;
                while (en2.hasMoreElements()) {
                    StatRange range2 = (StatRange) en2.nextElement();
                    if (range2.kind == 14) {
                        Fighter caster = (Fighter) this.modifierQueues[side][i][0].elementAt(c);
                        int dmg = range2.rollAt(this.random, caster.level);
                        if (dmg > actor.hp) {
                            dmg = actor.hp;
                        }
                        int delta = -dmg;
                        actor.hp += delta;
                        Effect fx3 = makeSprite(side, i, 0, 0, t, 3, caster.baseSprite, this.effectIcons[range2.damageType]);
                        fx3.textArg1 = range2.element.nameIndex;
                        this.events.addElement(fx3);
                        Effect fx4 = makeMove(side, i, t, delta, 1, false);
                        this.events.addElement(fx4);
                        t = fx4.endTime;
                    }
                    c++;
                }
                // A fighter killed by damage over time is marked defeated and does not act.
                if (actor.hp <= 0) {
                    t = markDefeated(side, i, t);
                } else {
                    if (this.cooldown[side][i] <= 0) {
                        int target = this.actionTarget[side][i][this.cursor][0];
                        int tSlot = this.actionTarget[side][i][this.cursor][1];
                        if (this.pendingAction[side][i][this.cursor] == 1) {
                            // If the chosen slot is down the attack switches to the other slot; if
                            // that is down too nothing happens.
                            if (this.fighters[target][tSlot].hp <= 0) {
                                tSlot = (tSlot + 1) % 2;
                            }
                            Fighter tgt = this.fighters[target][tSlot];
                            if (tgt.hp > 0) {
                                // The attacker leaps out along a 500 ms arc (type 2) and the hit
                                // lands 100 ms before it ends.
                                Effect strike = makeProjectile(2, actor.baseSprite, side, i, target, tSlot, t, -1, true, actorW, actorH);
                                this.events.addElement(strike);
                                this.events.addElement(makeTimer(actor.baseSprite, t, 1000L, 0));
                                long hitTime = strike.endTime;
                                // A guarding target also shows picture pair 0 at the moment of
                                // impact.
                                if (this.stunTurns[target][tSlot] > 0) {
                                    this.events.addElement(makeSprite(target, tSlot, 0, 0, hitTime - 100L, -1, actor.baseSprite, this.effectIcons[0]));
                                }
                                this.events.addElement(makeSprite(target, tSlot, target == 0 ? guardOffset : -guardOffset, 0, hitTime - 100L, -1, actor.baseSprite, this.effectIcons[1]));
                                // Hit roll: with d20 rolls of 13 and 10, rollAttack 5 and defence
                                // 8, the attack scores 18 against (10 + 4) = 14, so it hits at
                                // hitChance 100. At 130 the target scores 14 * 130 / 100 = 18, and
                                // the attack misses because it must exceed.
                                if (Math.abs(this.random.nextInt() % 20) + 1 + actor.rollAttack() > (Math.abs(this.random.nextInt() % 20) + 1 + (tgt.calcDefense() >> 1)) * this.hitChance[target][tSlot] / 100) {
                                    // Base damage is (random 0..speed/2 + speed/2) / 3: getSpeed
                                    // 12 gives (0..6 + 6) / 3, so 2 to 4.
                                    int dmg = (Math.abs(this.random.nextInt() % Math.max((actor.getSpeed() >> 1) + 1, 1)) + (actor.getSpeed() >> 1)) / 3;
                                    boolean keepGoing = true;
                                    Enumeration en3 = actor.abilities.elements();
                                    // Only the attacker's first passive kind 2 effect counts; its
                                    // damage type is run through the target's passives.
                                    while (en3.hasMoreElements() && keepGoing) {
                                        Ability ability2 = (Ability) en3.nextElement();
                                        if (ability2.cooldown <= 0 && ability2.minLevel <= actor.level) {
                                            for (int j2 = 0; j2 < ability2.effects.length && keepGoing; j2++) {
                                                if (ability2.effects[j2].kind == 2) {
                                                    keepGoing = false;
                                                    dmg = sumBonuses(dmg, ability2.effects[j2].damageType, tgt);
                                                }
                                            }
                                        }
                                    }
                                    // A hit always deals at least 1, before being capped at the
                                    // target's hp.
                                    if (dmg <= 0) {
                                        dmg = 1;
                                    }
                                    // The shake moves the target one tenth of its width left and
                                    // right in turn, for 500 ms, ending back at its own x.
                                    Effect shake = new Effect(target, tSlot, 4, hitTime - 100L, 500L);
                                    shake.points = new int[6][2];
                                    int gap = loadImage(tgt.nextEventTime).getWidth() / 10;
                                    for (int j3 = 5; j3 >= 0; j3--) {
                                        shake.points[j3][0] = this.slotPos[target][tSlot][0];
                                        shake.points[j3][1] = this.slotPos[target][tSlot][1];
                                        if (j3 % 2 == 0) {
                                            shake.points[j3][0] -= gap;
                                        } else {
                                            shake.points[j3][0] += gap;
                                        }
                                    }
                                    shake.points[5][0] = this.slotPos[target][tSlot][0];
                                    this.events.addElement(shake);
                                    if (dmg > tgt.hp) {
                                        dmg = tgt.hp;
                                    }
                                    int delta2 = -dmg;
                                    Effect hurt = makeMove(target, tSlot, hitTime - 100L, delta2, 1, false);
                                    this.events.addElement(hurt);
                                    tgt.hp += delta2;
                                    // A target that survives may be stunned unless the attacker
                                    // has a passive kind 6 effect.
                                    if (tgt.hp > 0) {
                                        boolean canStun = true;
                                        Enumeration en4 = actor.abilities.elements();
                                        while (en4.hasMoreElements() && canStun) {
                                            Ability ability5 = (Ability) en4.nextElement();
                                            if (ability5.cooldown <= 0 && ability5.minLevel <= actor.level) {
                                                for (int j4 = 0; j4 < ability5.effects.length; j4++) {
                                                    if (ability5.effects[j4].kind == 6) {
                                                        canStun = false;
                                                    }
                                                }
                                            }
                                        }
                                        if (canStun) {
                                            int chance = 0;
                                            Enumeration en5 = actor.abilities.elements();
                                            while (en5.hasMoreElements()) {
                                                Ability ability7 = (Ability) en5.nextElement();
                                                if (ability7.cooldown <= 0 && ability7.minLevel <= actor.level) {
                                                    for (int j5 = 0; j5 < ability7.effects.length; j5++) {
                                                        if (ability7.effects[j5].kind == 5) {
                                                            chance += ability7.effects[j5].valueAt(actor.level);
                                                        }
                                                    }
                                                }
                                            }
                                            // Stun needs random 0..99 plus the summed kind 5
                                            // values to exceed 90: with no bonus that is 9 chances
                                            // in 100, and a bonus of 10 makes it 19.
                                            if (Math.abs(this.random.nextInt() % 100) + chance > 90) {
                                                queueStun(hitTime, target, tSlot);
                                            }
                                        }
                                    }
                                } else {
                                    // A miss still shows a popup of 0.
                                    this.events.addElement(makeMove(target, tSlot, hitTime - 100L, 0, 1, false));
                                }
                                // The attacker returns along the same arc (type 3) starting 600 ms
                                // after the hit, and its end becomes this fighter's end time.
                                Effect strikeBack = makeProjectile(3, actor.baseSprite, side, i, target, tSlot, hitTime + 600L, -1, false, actorW, actorH);
                                t = strikeBack.endTime;
                                this.events.addElement(strikeBack);
                                if (tgt.hp <= 0) {
                                    t = markDefeated(target, tSlot, t);
                                }
                            }
                        } else if (this.pendingAction[side][i][this.cursor] == 2) {
                            // Kind 2 raises hitChance to 130 with stunTurns 3; the countdown below
                            // already takes one turn off this same turn.
                            Effect fx5 = makeSprite(side, i, 0, 0, t, 1, actor.baseSprite, this.effectIcons[0]);
                            this.events.addElement(fx5);
                            t = fx5.endTime;
                            this.stunTurns[side][i] = 3;
                            this.hitChance[side][i] = 130;
                        } else if (this.pendingAction[side][i][this.cursor] == 3) {
                            Ability ability9 = (Ability) actor.abilities.elementAt(this.actionIndex[side][i][this.cursor]);
                            // Without enough mana the ability fails with a 600 ms text. Otherwise
                            // the cost leaves mana now, and a type 7 event with the negative cost
                            // removes it again during playback.
                            if (actor.mana < ability9.cooldown) {
                                Effect fail = makeTimer(actor.baseSprite, t, 600L, 6);
                                this.events.addElement(fail);
                                t = fail.endTime;
                            } else {
                                Fighter tgt2 = this.fighters[target][tSlot];
                                Effect fx6 = new Effect(side, i, 7, t, 0L);
                                fx6.amount = -ability9.cooldown;
                                this.events.addElement(fx6);
                                actor.mana -= ability9.cooldown;
                                boolean inPlace = true;
                                // Targeting 3 and 4 send a projectile, other targetings show the
                                // picture in place. 2 and 4 hit both slots of the target side,
                                // other slot first. 1 and 3 hit the chosen slot or the other one
                                // if it is down. 0 hits the user.
                                if (ability9.effects[0].targeting == 4 || ability9.effects[0].targeting == 3) {
                                    inPlace = false;
                                }
                                if (ability9.effects[0].targeting != 4 && ability9.effects[0].targeting != 2) {
                                    if (ability9.effects[0].targeting != 3 && ability9.effects[0].targeting != 1) {
                                        t = scheduleAttack(t, ability9, side, i, side, i, true);
                                    } else if (tgt2.hp > 0) {
                                        t = scheduleAttack(t, ability9, side, i, target, tSlot, inPlace);
                                    } else if (this.fighters[target][(tSlot + 1) % 2].hp > 0) {
                                        t = scheduleAttack(t, ability9, side, i, target, (tSlot + 1) % 2, inPlace);
                                    }
                                } else {
                                    if (this.fighters[target][(tSlot + 1) % 2].hp > 0) {
                                        t = scheduleAttack(t, ability9, side, i, target, (tSlot + 1) % 2, inPlace);
                                    }
                                    if (tgt2.hp > 0) {
                                        t = scheduleAttack(t, ability9, side, i, target, tSlot, inPlace);
                                    }
                                }
                            }
                        }
                    } else {
                        // While cooldown is positive the fighter only shows picture pair 7 above
                        // itself.
                        Effect fx7 = makeSprite(side, i, 0, -loadImage(this.effectIcons[7][0]).getHeight(), t, -1, actor.baseSprite, this.effectIcons[7]);
                        this.events.addElement(fx7);
                        t = fx7.endTime;
                    }
                    // Counters count down once per turn taken; hitChance returns to 100 when the
                    // raised turns run out.
                    if (this.stunTurns[side][i] > 0 && --this.stunTurns[side][i] == 0) {
                        this.hitChance[side][i] = 100;
                    }
                    if (this.cooldown[side][i] > 0) {
                        this.cooldown[side][i]--;
                    }
                    // The command for this round is used up, so it is not repeated.
                    this.pendingAction[side][i][this.cursor] = 0;
                    this.actionTarget[side][i][this.cursor][0] = -1;
                    this.actionTarget[side][i][this.cursor][1] = -1;
                    this.actionIndex[side][i][this.cursor] = -1;
                    // Positive turn counts drop by one; -1 stays, and entries that reach 0 are
                    // removed by the flush right after.
                    for (int j6 = 0; j6 < this.modifierQueues[side][i][2].size(); j6++) {
                        Integer dur = (Integer) this.modifierQueues[side][i][2].elementAt(j6);
                        if (dur.intValue() > 0) {
                            this.modifierQueues[side][i][2].setElementAt(new Integer(dur.intValue() - 1), j6);
                        }
                    }
                    t = flushEffects(side, i, t);
                }
            }
        }
        return t;
    }

    /**
     * Type 1 event with no fighter position: it only prints its text with nameArg as "<0>".
     */
    private final Effect makeTimer(int nameArg, long startTime, long duration, int textIndex) {
        Effect fx = new Effect(-1, -1, 1, startTime, duration);
        fx.textIndex = textIndex;
        fx.textArg0 = nameArg;
        return fx;
    }

    /**
     * Number popup (type 6, duration 1000): it rises 3 pixels per step for three steps, then
     * holds. A slot at y 100 gives 100, 97, 94, 91 and then 91 for the rest of the points.
     */
    private final Effect makeMove(int row, int col, long startTime, int amount, int value, boolean hit) {
        Effect fx = new Effect(row, col, 6, startTime, 1000L);
        fx.hit = hit;
        fx.points = new int[9][2];
        for (int i = 8; i >= 0; i--) {
            fx.points[i][0] = this.slotPos[row][col][0];
            fx.points[i][1] = this.slotPos[row][col][1] - 3 * i;
        }
        fx.points[8][1] = fx.points[3][1];
        fx.points[7][1] = fx.points[3][1];
        fx.points[6][1] = fx.points[3][1];
        fx.points[5][1] = fx.points[3][1];
        fx.points[4][1] = fx.points[3][1];
        fx.amount = amount;
        fx.value = value;
        return fx;
    }

    /**
     * Type 5 picture event lasting 700 ms, held still at the slot offset by dx and dy and cycling
     * through animFrames.
     */
    private final Effect makeSprite(int row, int col, int dx, int dy, long startTime, int textIndex, int nameArg, int[] animFrames) {
        Effect fx = new Effect(row, col, 5, startTime, 700L);
        fx.icons = animFrames;
        fx.points = new int[6][2];
        for (int i = 5; i >= 0; i--) {
            fx.points[i][0] = this.slotPos[row][col][0] + dx;
            fx.points[i][1] = this.slotPos[row][col][1] + dy;
        }
        fx.textIndex = textIndex;
        fx.textArg0 = nameArg;
        return fx;
    }

    // Builds an arc between two slots; outward runs from the first slot to the second
    private final Effect makeProjectile(int type, int nameArg, int fromSide, int fromSlot, int toSide, int toSlot, long startTime, int textIndex, boolean outward, int spriteWidth, int arcHeight) {
        // Five-point arc over 500 ms. The end beside the target is shifted by half the sprite
        // width, left when moving from side 0. From (48,100) to a target at (160,100) with width
        // 32 and height 32: p0 (48,100), p4 (144,100), top p2 (96,68), p1 (72,84), p3 (120,84).
        Effect fx = new Effect(fromSide, fromSlot, type, startTime, 500L);
        fx.textIndex = textIndex;
        fx.textArg0 = nameArg;
        fx.points = new int[5][2];
        int dir = -1;
        if (fromSide > 0) {
            dir = 1;
        }
        if (outward) {
            fx.points[0][0] = this.slotPos[fromSide][fromSlot][0];
            fx.points[0][1] = this.slotPos[fromSide][fromSlot][1];
            fx.points[4][0] = this.slotPos[toSide][toSlot][0] + (dir * spriteWidth >> 1);
            fx.points[4][1] = this.slotPos[toSide][toSlot][1];
        } else {
            fx.points[0][0] = this.slotPos[toSide][toSlot][0] + (dir * spriteWidth >> 1);
            fx.points[0][1] = this.slotPos[toSide][toSlot][1];
            fx.points[4][0] = this.slotPos[fromSide][fromSlot][0];
            fx.points[4][1] = this.slotPos[fromSide][fromSlot][1];
        }
        fx.points[2][0] = fx.points[0][0] + fx.points[4][0] >> 1;
        fx.points[2][1] = fx.points[0][1] - arcHeight;
        fx.points[1][0] = fx.points[0][0] + fx.points[2][0] >> 1;
        fx.points[1][1] = fx.points[0][1] + fx.points[2][1] >> 1;
        fx.points[3][0] = fx.points[4][0] + fx.points[2][0] >> 1;
        fx.points[3][1] = fx.points[4][1] + fx.points[2][1] >> 1;
        return fx;
    }
}
