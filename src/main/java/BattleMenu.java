/*
 * Shows the party's eligible pets side by side with one pet's stats, growth and abilities, and
 * lets the player browse them, pick fighters for a battle (mode other than 13 or 14), remove one
 * pet (mode 14), or only browse (mode 13). The constructor packs eligible pets into slots and
 * loads their images; drawScreen paints the current state; handleKey moves the cursor, toggles
 * picks and opens or answers a confirmation popup; update advances the blink counter that animates
 * the arrow and check marks. Leaving always returns to the parent screen, or to a new main menu
 * when there is none.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleMenu extends BaseCanvas {
  private final BaseCanvas parent; 
  private int cursor; 
  private int moveIndex; 
  private int blink;
  /**
   * Pick flags, indexed by slot position rather than by party index.
   */
  private final boolean[] selected = new boolean[4]; 
  private boolean confirming; 
  private final int mode; 
  /**
   * When zero or more, a removal adds a new pet built from this value, and leaving passes true to
   * the main menu.
   */
  private final int seed; 
  private final boolean full; 
  /**
   * Packed from the front with the party pets that qualify; the trailing entries stay null.
   */
  private final Fighter[] slots;
  
  public BattleMenu(BaseCanvas parent, int mode, int seed, boolean full) throws Exception { 
    long temp = System.currentTimeMillis();
    this.parent = parent; 
    this.mode = mode;
    this.seed = seed;
    this.full = full;
    slots = new Fighter[4];
    
    // a walks the party while b counts only the pets that qualify, so slot b never skips ahead and
    // gaps in the party vanish.
    for(int a = 0, b = 0; a < 4; a++) {
      if(Game.pets[a] != null && Game.pets[a].rarity != 10 && Game.pets[a].rarity != 11) {
        slots[b] = Game.pets[a];
        // This writes the portrait image index onto the party pet itself, since slots holds the
        // same objects: baseSprite + 15, plus 16 when level is 3 or less, so baseSprite 2 at level
        // 3 gives 33.
        slots[b].nextEventTime = slots[b].baseSprite + 15 + (slots[b].level <= 3 ? 16 : 0);
        loadAsset(slots[b].nextEventTime);
        b++;
      }
    }
    
    loadAsset(13); // portrait frame
    
    // Each loading batch hands its elapsed milliseconds to Game.waitFrame, then restarts the timer
    // for the next batch.
    Game.waitFrame(System.currentTimeMillis() - temp);
    temp = System.currentTimeMillis();
    
    for(int b = 47; b <= 51; b++) loadAsset(b); // status icons
    loadAsset(53);
    
    Game.waitFrame(System.currentTimeMillis() - temp);
    temp = System.currentTimeMillis();
    
    loadAsset(62); // selection cursor
    
    loadAsset(1); // Menu arrow
    loadAsset(2); // check mark
    
    Game.waitFrame(System.currentTimeMillis() - temp);
    temp = System.currentTimeMillis();
    
    loadAsset(5);
    loadAsset(7);
    
    preloadAll();
    
    panelStyle = 7;
    panelMode = 5;
    
    Game.waitFrame(System.currentTimeMillis() - temp);
    temp = System.currentTimeMillis();
    
    // slots[0] must be filled here, so at least one party pet must qualify.
    refreshDetails();
    ((Canvas) Game.instance).repaint();
  } 
  
  public final void drawScreen(Graphics g) { 
    Font font1 = g.getFont();
    int h1 = font1.getHeight();
    // Shifting by 1 halves the gap below the baseline, giving a small vertical nudge for
    // the text.
    int off = (h1 - font1.getBaselinePosition()) >> 1;
    int w = Game.textWidth; 
    int h = Game.displayHeight; 
    int temp;
    int temp2;
    int row;
    
    g.setColor(0xff5b62e2); 
    g.fillRect(0, 0, w, h1 + '\002'); 
    g.setColor(0xff166495); 
    g.fillRect(0, h1 + '\002', w, h - h1 + -2);
    
    temp = w >> 1; 
    String s12[] = Game.stringTable.getStrings(1, 1); 
    g.setColor(0xffffffff); 
    // Title string index follows the mode: 4 for mode 13, 5 for mode 14, 0 otherwise.
    if(mode == 13) 
      g.drawString(s12[4], temp, off + '\001', 17); 
    else if(mode == 14) 
      g.drawString(s12[5], temp, off + '\001', 17); 
    else
      g.drawString(s12[0], temp, off + '\001', 17); 
    
    Image icon = loadImage(1); 
    int h10 = icon.getHeight(); 
    // The ability line is as tall as the larger of the text and the arrow image, plus 2; with a 12
    // px font and a 10 px arrow, row is 14 and the bottom block starts 41 px above the screen
    // bottom.
    row = h1 + '\002';
    if(h10 + '\002' > row) row = h10 + '\002';
    temp2 = h - ((h1 << 1) + '\003' + row);
    
    g.setColor(0xff2c2f6c);
    g.fillRect(0, temp2, w, (h1 << 1) + '\003' + row);
    g.setColor(0);
    g.drawLine(0, h1 + '\002', w, h1 + '\002');
    g.drawLine(0, temp2 + -1, w, temp2 + -1);
    g.drawLine(0, temp2 + '\001' + row, w, temp2 + '\001' + row);
    Fighter pk = slots[cursor]; 
    Ability ma = (Ability)pk.abilities.elementAt(moveIndex);
    
    // An ability the pet has not reached the level for is drawn dimmed.
    if(ma.minLevel <= pk.level) 
      g.setColor(0xffffffff); 
    else
      g.setColor(0xff585ca2);
    
    // Draw move's level required and name
    g.drawString(s12[1] + " " + ma.minLevel + ": " + 
      Game.stringTable.getStrings(0, 1)[ma.nameIndex], 2, temp2 + off + '\001', 20); 
    // The arrow shows only during the positive half of the blink cycle, so it flashes.
    if(blink > 0) { 
      g.drawImage(icon, w - 2, temp2 + (row - h10 >> 1), Graphics.RIGHT | Graphics.TOP); 
    } 
    
    drawBar(g, 2, temp2 + '\002' + row, h); 
    row = h1 + '\002'; 
    icon = loadImage(47);
    h10 = icon.getHeight();
    
    if(h10 + '\002' > row) row = h10 + '\002';
    // The stat grid has three columns, each a third of the width less 2.
    temp = (w - '\002') / 3; 
    // Moves up by two stat rows plus a 2 px gap, to the top of the grid above the ability line.
    temp2 = temp2 + -((row << 1) + '\001' + '\001'); 
    g.setColor(0xff3b80ab);
    g.drawLine(0, row + temp2, w, row + temp2);
    g.drawLine(temp + '\001', temp2, temp + '\001', temp2 + (row << 1));
    g.drawLine(w + -temp + -'\001', temp2, w + -temp + -'\001', temp2 + (row << 1));
    
    // (row - h10) >> 1 centres the icons in each row, since shift binds looser than subtraction.
    temp2 += row - h10 >> 1;
    g.drawImage(icon, 2, temp2, 20); 
    g.drawImage(loadImage(51), 3 + temp, temp2, 20);
    g.drawImage(loadImage(53), w + -temp + '\002', temp2, 20);
    temp2 += row + '\001';
    g.drawImage(loadImage(49), 2, temp2, 20);
    g.drawImage(loadImage(48), 3 + temp, temp2, 20);
    g.drawImage(loadImage(50), w + -temp + '\002', temp2, 20);
    
    // Undoes the moves above so temp2 is back at the grid top.
    temp2 -= row + '\001' + (row - h10 >> 1);
    g.setColor(0xffffffff); 
    // h10 is reused here as the text x offset: icon width plus 5.
    h10 = icon.getWidth() + '\005';
    temp2 += (row - h1 >> 1) + off;
    g.drawString(Integer.toString(pk.hp), '\002' + h10, 
      temp2 + '\002', 20);
    g.drawString(Integer.toString(pk.mana), '\003' + temp + h10, 
      temp2 + '\002', 20);
    g.drawString(Integer.toString(pk.happiness), '\002' + (w + -temp) + h10, 
      temp2 + '\002', 20);
    temp2 += row;
    g.drawString(Integer.toString(pk.rollAttack()), '\002' + h10, 
      temp2 + '\002', 20);
    g.drawString(Integer.toString(pk.getSpeed()), '\003' + temp + h10, 
      temp2 + '\002', 20);
    g.drawString(Integer.toString(pk.calcDefense()), '\002' + (w + -temp) + h10, 
      temp2 + '\002', 20);
    
    // Back to the grid top again, for the separator line and the name bar above it.
    temp2 -= (row - h1 >> 1) + off + row;
    g.setColor(0); 
    g.drawLine(0, temp2 + -1, w, temp2 + -1);
    
    temp2 -= h1 + '\002' + '\001'; 
    g.drawLine(0, temp2 + -1, w, temp2 + -1); 
    g.setColor(0xff5b62e2); 
    g.fillRect(0, temp2, w, h1 + '\002');
    g.setColor(0xffffffff); 
    g.drawString(Game.stringTable.getStrings(0, 0)[pk.baseSprite], 2, temp2 + off + '\001', 20);
    // The growth bar is 29 px wide and ends 2 px from the right edge; the level text is
    // right-aligned (anchor 24) 2 px to its left.
    temp = w + -29 + -2;
    g.drawString(s12[1] + Integer.toString(pk.level), temp + -2, temp2 + off + '\001', 24); 
    // Centres the 6 px bar in the name bar: (h1 + 2 - 6) >> 1.
    temp2 += h1 + '\002' + -6 >> 1;
    
    g.setColor(0xff004447); 
    g.fillRect(temp, temp2, 29, 6);
    g.setColor(0xff00fff6); 
    // Filled width is proportional to growth, multiplied before dividing; growth 5 of a threshold
    // of 10 fills 14 px.
    g.fillRect(temp, temp2, 29 * pk.growth / pk.getGrowthThreshold(), 6);
    g.setColor(0xff0c2739); 
    g.drawRect(temp + -1, temp2 + -1, 30, 7);
    // Tick lines every 6 px split the bar into five segments.
    g.drawLine(temp + 5, temp2 + -2, temp + 5, temp2 + 6 + '\001');
    g.drawLine(temp + 11, temp2 + -2, temp + 11, temp2 + 6 + '\001');
    g.drawLine(temp + 17, temp2 + -2, temp + 17, temp2 + 6 + '\001');
    g.drawLine(temp + 23, temp2 + -2, temp + 23, temp2 + 6 + '\001'); 
    
    Image icon3 = loadImage(pk.nextEventTime);
    row = icon3.getWidth();
    // Offset that centres a portrait in a quarter-width column: ((w >> 2) - width) >> 1.
    temp = (w >> 2) + -row >> 1; 
    // Places the portraits in the space between the title bar and the name bar, offset by half the
    // room left over after the image height.
    temp2 = h1 + '\003' + (temp2 + -1 + -h1 + -'\003' + -icon3.getHeight() >> 1);
    
    Image frame = loadImage(13); 
    
    int s = 0; // starting position for drawing slots
    int e = 3; // last position for drawing slots
    
    if(cursor > 3) { // if cursor is >3, shift the start/end
      s += 4;
      e += 4;
    }
    
    // Each pet sits in column a % 4, at x = temp + w * (a % 4) / 4.
    for(int a = e; a >= s; a--) {
      if(slots[a] == null) continue;
      
      int xo = temp + (w * (a % 4) >> 2);
      
      g.drawImage(frame, xo, temp2, 20);
      g.drawImage(loadImage(slots[a].nextEventTime), xo, temp2, 20);
      
      // A check mark bobs above each picked portrait; |blink| runs 0 to 400, so its bottom sits 4
      // down to 2 px below the frame top.
      if(!selected[a]) continue;
      
      icon = loadImage(2);
      g.drawImage(icon, xo + (row - icon.getWidth() >> 1), temp2 + ('\004' - 
        Math.abs(blink) / 200), Graphics.BOTTOM | Graphics.LEFT);
    } 
    
    if(confirming) {
      // The value drawPanel returns is the y of the first popup text line.
      temp2 = drawPanel(g, -100, -100, -100);
      g.setColor(0xffffffff);
      temp = w >> 1;
      
      String[] popupText = Game.stringTable.getStrings(1, 1);
      // Removal shows string 7 and battle confirmation shows string 3, wrapped to the width less 4
      // and centred line by line.
      Enumeration lines = mode == 14 ?
         Game.wrapText(popupText[7], w + -4).elements() : Game.wrapText(popupText[3], w + -4).elements();
      
      while(lines.hasMoreElements()) {
        g.drawString(lines.nextElement().toString(), temp, temp2 + off, 17);
        temp2 += h1;
      }
    }
    else
      g.drawImage(loadImage(62), temp + (w * (cursor % 4) >> 2), temp2, 20);
  }
  
  public final void handleKey(int gameKey, int key) throws Exception {
    String[] s;
    // Keys 35 (#) and the right soft key cancel; 42 (*), 53 (5), FIRE and the left soft key
    // accept.
    if(confirming) { 
      // If back or cancel key hit, close the popup
      if(key == 35 || key == Game.softKeyRight) {
        confirming = false;
        // Cancelling clears every pick, so the player picks from scratch.
        for(int a = 3; a >= 0; a--) selected[a] = false;
      } 
      // Receiving the soft keys here means the player hit YES
      else if(key == 42 || key == 53 || gameKey == Canvas.FIRE 
          || key == Game.softKeyLeft) {
        Game.paused = true; 
        Game.waitFrame(50L);
        
        // Images are dropped before switching screens.
        images.removeAllElements();
        
        if(mode == 14) { // if deleting a party member
          int e = 3;
          int co; // cursor offset
          // Walks down from slot 3 and counts down e until it finds the party slot that holds the
          // pet under the cursor, giving the index to remove.
          for(co = 3; co >= 0 && Game.pets[co] != slots[cursor]; co--) e--;
          // Shifts the later pets down one place to close the gap; removing index 1 moves 2 to 1
          // and 3 to 2, and slot 3 always ends empty.
          for(int a = e; a < 3; a++) Game.pets[a] = Game.pets[a + 1];
          Game.pets[3] = null;
          if(seed >= 0) Game.addPet(seed, new Random());
          
          Game.saveGame();
        }
        else { // choosing party members for battle
          // In this branch the parent must be a BattleScreen.
          BattleScreen battle = (BattleScreen) parent;
          int e = 0;
  
          // Picked pets fill the current side in slot order; e ends as their count.
          for(int d = 0; d < 4; d++)
            if(selected[d]) battle.fighters[battle.currentSide][e++] = slots[d];
          // With a single pick, the second place holds a new empty Fighter.
          if(e < 2) battle.fighters[battle.currentSide][1] = new Fighter();
  
          if(battle.networked) {
            // The opponent level is the first fighter's level, or the average with the second when
            // its baseValue is positive, minus 3 and at least 1; levels 6 and 9 give 7, then 4.
            int level = battle.fighters[battle.currentSide][0].level;
            
            if(battle.fighters[battle.currentSide][1].baseValue > 0) 
              level = level + battle.fighters[battle.currentSide][1].level >> 1;
            
            level += -3;
            if(level < 1) level = 1;
            
            // One of the first three entries of the theme's row is picked, since Math.abs of a
            // value % 3 is 0 to 2; every opponent uses the same entry.
            int c = battle.frameIndices[battle.theme][Math.abs(battle.random.nextInt() 
              % 3)];
            Fighter pk;
            
            // Builds one opponent per picked pet on row 1, evolved up to the target level, with
            // stats then raised by that level.
            for(int a = 0; a < e; a++) {
              pk = Fighter.create(c, new Random());
              while(pk.level < level) pk.evolve();
              if(pk.level <= 3) pk.baseValue >>= 1;
              pk.hp = pk.computeValue();
              pk.mana = pk.mutations;
              
              pk.energy += level;
              pk.speed += level;
              pk.hunger += level;
              battle.fighters[1][a] = pk;
            }
  
            if(e < 2) battle.fighters[1][1] = new Fighter();
            battle.setState(6);
            battle.loadAssets();
          } 
          else {
            // Write in party data message
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteOutputStream);
            
            // If a write throws, nothing is queued and the battle state stays as it was.
            try {
              output.writeInt(3);
              output.writeInt(e);
              Fighter pk;
              
              for(int a = 0; a < 4; a++)
                if(selected[a]) {
                  pk = slots[a];
                  output.writeInt(pk.baseSprite);
                  output.writeInt(pk.level);
                  output.writeInt(pk.energy);
                  output.writeInt(pk.speed);
                  output.writeInt(pk.hunger);
                  output.writeInt(pk.happiness);
                  output.writeInt(pk.mana);
                  output.writeInt(pk.mutations);
                  output.writeInt(pk.hp);
                  output.writeInt(pk.baseValue);
                }
              
              Game.sender.enqueue(new Message(Game.getLabel(), byteOutputStream.toByteArray()));
              battle.setState(3);
            } 
            catch(Exception ex) {}
  
          }
        }
        
        leave(seed >= 0);
      } 
    } // no popup
    else if((mode != 14 && mode != 13) || (key != 35 && key != 
        Game.softKeyRight)) {
      if(key == 42 || key == 53 || gameKey == Canvas.FIRE 
          || key == Game.softKeyLeft) {
        int e, joe;
        
        if(mode == 14) { // if deleting a party member
          confirming = true;
          s = Game.stringTable.getStrings(1, 1);
          // The pet's name replaces <0> in the title, and the popup height is the wrapped text
          // lines times the font height, plus 2.
          title = Game.replaceAll(s[6], "<0>", 
            Game.stringTable.getStrings(0, 0)[slots[cursor].baseSprite]);
          contentHeight = Game.wrapText(s[7], Game.textWidth + -4).size() 
            * Game.font.getHeight() + 2;
        }
        else if(mode != 13) { // Clicking a party member
          // Toggles the pick, then counts picks against filled slots capped at 2; the popup opens
          // when they match, so three pets need two picks and a single pet needs one.
          selected[cursor] = !selected[cursor];
          
          e = 0;
          joe = 4;
          for(int a = 3; a >= 0; a--) {
            if(slots[a] == null) joe--;
            else if(selected[a]) e++;
          }
  
          if(joe > 2) joe = 2;
          confirming = e == joe;
  
          if(confirming) { // If time to fight
            s = Game.stringTable.getStrings(1, 1); // Pop-up
            contentHeight = Game.wrapText(s[3], Game.textWidth + -4).size() * Game.font.getHeight() + 2;
            title = s[2];
          }
        }
      } 
      // Normal up-down-left-right
      else if(gameKey == 2) { // left
        // Steps left with wrap from 0 to 3, skipping empty slots until it lands on a pet.
        do {
          cursor += -1;
          if(cursor < 0) cursor = 3;
        } while(slots[cursor] == null);
        
        // Each pet has its own ability list, so the ability index restarts at 0.
        moveIndex = 0;
        refreshDetails();
      } 
      else if(gameKey == 5) { // right
        do {
          cursor++;
          if(cursor > 3) cursor = 0;
        }
        while(slots[cursor] == null);
        
        moveIndex = 0;
        refreshDetails();
      } 
      else if(gameKey == 1) { // up
        moveIndex += -1;
        // Wraps to the last ability; the list must not be empty.
        if(moveIndex < 0) moveIndex = slots[cursor].abilities.size() + -1;
        refreshDetails();
      } 
      else if(gameKey == 6) { // down
        moveIndex++;
        if(moveIndex >= slots[cursor].abilities.size()) moveIndex = 0;
        refreshDetails();
      }
    }
    else { // back or cancel key leaves the menu
      Game.paused = true; 
      Game.waitFrame(50L);
      images.removeAllElements();
      leave(false);
    }
  }
  
  public final void update(int tick) {
    // blink steps by 100 from -400 to 400, then jumps back to -400, a cycle of nine values.
    blink += 100;
    if(blink > 400) blink = -400;
    updateMenu(); 
  } 
  
  private final void refreshDetails() {
    Ability ma = (Ability)slots[cursor].abilities.elementAt(moveIndex); 
    // Wraps the current ability's description to the text width less 4 and sets it as the menu
    // lines.
    setMenuItems(Game.wrapText(ma.getDescription(), Game.textWidth + -4));
  }
  
  private final void leave(boolean wasNetwork) throws Exception { 
    // With no parent, a new main menu is built from full and the given flag.
    if(parent == null) Game.screen = new MainMenuScreen(false, full, wasNetwork);
    else Game.screen = parent;
    
    Game.instance.clearKeys(); 
    Game.paused = false;
  }  
}
