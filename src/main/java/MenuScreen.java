/*
 * Runs the start-up and main menu as a state machine held in the static state field: 0 logo, 1
 * main menu, 2 about, 3 request, 4 resume, 5 reconnect, 6 and 13 errors. update advances the anim
 * counter. During the logo it loads the SMS sender, saved game and string table, and later it
 * polls the sender for messages that change state. handleKey moves between states or replaces
 * Game.screen with a battle or another menu, and drawScreen renders whichever state is current.
 * enterState loads images and rebuilds the menu items, so it must run before drawing or key
 * handling in the menu.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseCanvas {
    /**
     * 0 - logo
     * 1 - main menu
     */
    private static int state = 0;
    
    /**
     * Grows by 100 per update. In the logo it times the splash, and elsewhere it cycles from 100
     * up to 400 and then from -400 back to 0, so the arrows show for four of every nine updates.
     */
    private int anim;    
    
    /**
     * Filled from a resume reply in state 4 and passed to Game.startNewGame when the reconnect is
     * confirmed.
     */
    private int savedSlot, savedLevel;
    private long savedTime;
        
    public MenuScreen() throws Exception
    {
        if( state != 0 )
            state = 1;
        enterState( state );
        Game.instance.repaint();
    }
    
    public final void drawScreen(Graphics g) 
    {        
        int w = Game.textWidth, h = Game.displayHeight;
        
        if( state == 0 ) //draw logo
        {
            g.setColor( 0xFFFFFF );
            g.fillRect( 0, 0, w, h );
            
            // In the logo state enterState has left the logo as the only image, at index 0.
            Image img = loadImage( 0 );
            g.drawImage( img, (w - img.getWidth()) >> 1, (h - img.getHeight()) >> 1, Graphics.TOP|Graphics.LEFT );
        }
        else
        {
            g.setColor( 0 );
            g.fillRect( 0, 0, w, h );
            
            Image img = loadImage( 0 );
            g.drawImage( img, (w - img.getWidth()) >> 1, 0, Graphics.TOP|Graphics.LEFT );
            
            int fh = g.getFont().getHeight();
            // The selection bar sits at four fifths of the height, e.g. h = 320 gives y = 256, and
            // is fh + 4 tall, with 2 pixels of padding above and below the text.
            int x = w >> 1, y = (h * 4) / 5;
            
            g.setColor( 0x5B62E2 );
            g.fillRect( 0, y, w, fh + 2 * 2 );
            g.setColor( 0 );
            g.drawLine( 0, y - 1, w, y - 1 );//upper horizontal line
            g.drawLine( 0, y + fh + 2 * 2, w, y + fh + 2 * 2 );//lower horizontal line
            
            // Half of the space below the baseline, added to each text y to shift the text down.
            int r = (fh - g.getFont().getBaselinePosition()) >> 1;
            g.setColor( 0xFFFFFF );
            g.drawString( items.elementAt(selectedIndex).toString(), x, y + 2 + r, Graphics.TOP|Graphics.HCENTER );
            
            if( anim > 0 )
            {
                // Moves y to the vertical middle of the bar so the VCENTER arrows line up with the
                // text.
                y += (fh + 2 * 2) >> 1;
                img = loadImage( 3 );
                g.drawImage( img, 2, y, Graphics.LEFT|Graphics.VCENTER );
                img = loadImage( 4 );
                g.drawImage( img, w - 2, y, Graphics.RIGHT|Graphics.VCENTER );
            }
            
            if( state != 1 ) //not the main menu
            {
                // Text lines start 2 pixels below the y returned by drawPanel.
                y = drawPanel(g, -100, -100, -100) + 2;
                
                if( state != 4 )
                {
                    Vector vect = null;
                    
                    if( state == 2 )// MENU_ABOUT 
                        vect = Game.wrapText( Game.stringTable.getStrings( 5, 1 )[0], w - 4 );
                    else if( state == 3 ) //sms request
                    {
                        vect = Game.wrapText( Game.replaceAll(Game.stringTable.getStrings( 2, 5 )[1], "<0>", Game.getLabel() ), w - 4 );
                    }
                    else if( state == 5 ) //reconnect
                    {
                        String str[] = Game.stringTable.getStrings( 2, 1 );
                        vect = Game.wrapText( str[2], w - 4 );
                        // The reconnect text gets str[1] as an unwrapped first line above the
                        // wrapped str[2].
                        vect.insertElementAt( str[1], 0 );
                    }
                    else if( state == 13 )//sms request error
                    {
                        vect = Game.wrapText( Game.stringTable.getStrings( 2, 6 )[1], w - 4 );                        
                    }
                    else if( state == 6 )//sms net error
                    {
                        vect = Game.wrapText( Game.replaceAll(Game.stringTable.getStrings( 2, 7 )[1], "<0>", Game.getLabel() ), w - 4 );
                    }
                    
                    for(Enumeration e = vect.elements(); e.hasMoreElements();) 
                    {
                        g.drawString( e.nextElement().toString(), x, y + r, Graphics.TOP|Graphics.HCENTER );
                        y += fh;
                    }
                }
                else
                    drawNotice( g, y, r );
            }
        }
    }
    
    public final void handleKey( int action, int key ) throws Exception
    {
        if( state == 0 ) 
        {
            // The logo can be skipped only once the string table has loaded, since enterState(1)
            // reads it.
            if( Game.stringTable != null ) enterState( 1 );
        }
        else if( state == 13 || state == 6) //sms request or net error
        {
            // The error screens ignore every key except pound and the right soft key.
            if( !(key == Canvas.KEY_POUND || key == Game.softKeyRight) )
                return;
            state = 1;
        }
         else if( state == 2 ) //MENU_ABOUT
         {
             // Star, 5, FIRE and the left soft key all act as confirm throughout this method.
             if( key == Canvas.KEY_STAR || key == Canvas.KEY_NUM5 || action == Canvas.FIRE || key == Game.softKeyLeft )
             {
                 state = 1;//MENU_MAIN
             }
         }
         else if( state == 3 ) //MENU_REQUEST
         {
             // Confirming hands the state to Game.setupMenu, and its return value becomes the new
             // state.
             if( key == Canvas.KEY_POUND || key == Game.softKeyRight )
                 state = 1;//MENU_MAIN
             else if( key == Canvas.KEY_STAR || key == Canvas.KEY_NUM5 || action == Canvas.FIRE || key == Game.softKeyLeft )
                 state = Game.setupMenu( this, state );
         }
         else if( state == 5 ) //MENU_RECONNECT
         {
             if( key == Canvas.KEY_STAR || key == Canvas.KEY_NUM5 || action == Canvas.FIRE || key == Game.softKeyLeft )
             {
                 // Same loading steps as a new battle, but the game restarts from the level, slot
                 // and time saved from the resume reply.
                 Game.paused = true;
                 Game.waitFrame( 50 );
                 
                 images.removeAllElements();
                  
                 Game.startNewGame(savedLevel, savedSlot, savedTime );                                                            
             }
         }

         else if( state == 1 ) //MENU_MAIN
         {
             if( key == Canvas.KEY_STAR || key == Canvas.KEY_NUM5 || action == Canvas.FIRE || key == Game.softKeyLeft )
             {
                 // The values tested below match the second arguments given to addItem in
                 // enterState, not the positions of the items.
                 int opt = chosenIndex();
                 if( opt == 0 ) //new battle
                 {
                     Game.paused = true;//indicate the start of loading
                     Game.waitFrame( 50 );
                     
                     images.removeAllElements();//release images of this screen
                     BattleScreen battle = new BattleScreen(16, false);
                     Random r = new Random();                     
                     // nextInt() % 4 lies in -3..3, so Math.abs yields a theme of 0..3; the
                     // variant likewise ranges 0..2.
                     battle.theme = Math.abs( r.nextInt() % 4 );//set a random theme
                     battle.variant = Math.abs( r.nextInt() % 3 );//set a random variant
                     Game.screen = battle;
                     
                     Game.paused = false;
                 }
                 else if( opt == 1 ) //about
                 {
                     title = (String)items.elementAt(selectedIndex ).toString();
                     panelMode = 5;
                     panelStyle = -1;
                     // The about panel height is the wrapped line count times the font height plus
                     // 4, e.g. 6 lines of 16 pixels give 100.
                     contentHeight = Game.wrapText( Game.stringTable.getStrings( 5, 1 )[0], Game.textWidth - 4 ).size() * Game.font.getHeight() + 4;
                     
                     state = 2;//MENU_ABOUT
                 }                
                 else if( opt == 2 ) //exit
                 {
                     Game.midlet.destroyApp( true );
                     // destroyApp has already called notifyDestroyed, so nothing else in this
                     // method may run.
                     return;
                 }
                 else if( opt == 6 ) //sound
                 {
                     Game.instance.toggleMusic();
                     String item[] = Game.stringTable.getStrings( 5, 0 );
                     int off = 7;
                     // After the toggle, label 6 is shown while music is on and label 7 while it
                     // is off, the same choice enterState makes.
                     if( Game.instance.musicEnabled ) off = 6;
                     items.setElementAt( item[off], selectedIndex );
                 }
                 else if( opt == 3 || opt == 4 )
                 {
                     Game.paused = true;//indicate the start of loading
                     Game.waitFrame( 50 );
                     
                     images.removeAllElements();//release images of this screen
                     
                     // The first flag is true only for the item added with id 4.
                     Game.screen = new MainMenuScreen( opt == 4, false, false );
                     
                     Game.paused = false;//end of loading process
                 }
             }
             else if( action == Canvas.LEFT )
                 moveCursor( -1 );
             else if( action == Canvas.RIGHT )
                 moveCursor( 1 );
         }
    }

    /**
     * frameTimeMs is not read; each call advances anim by a fixed 100.
     */
    public final void update(int frameTimeMs) throws Exception 
    {   
        //only two timers are used, animation timer and network idle timer.
        anim += 100;        

        if( state == 0 ) //start
        {
            if( Game.stringTable == null )
            {
                // The port stays 6000 unless the SMSPort property is set and parses as an integer;
                // a parse error leaves the default.
                int port = 6000;
                try {
                    String s = Game.midlet.getAppProperty( "SMSPort" );
                    if( s != null && s.length() > 0 )
                        port = Integer.parseInt( s );
                } catch( Exception e ) {}
                
                // The sender is created only once, even if this block runs again.
                if( Game.sender == null ) Game.sender = SmsManager.createSender( port );
                Game.loadGame();
                
                try {
                    // If loading fails, stringTable stays null and the next update repeats this
                    // whole block, including Game.loadGame.
                    Game.stringTable = new DataFile( "/0.dat" );
                } catch( Exception e ) {}
            }            
            else if( anim > 2000 )//menu is ready
            {
                // The splash lasts at least until anim passes 2000, about 20 updates after the
                // logo state was entered.
                enterState( 1 );
            }
        }
        else
        {
            if( anim > 400 ) anim = -400;
            
            // These states show static text, so they skip both message polling and the refresh
            // below.
            if (state == 2 || state == 3 || state == 5 || state == 13 || state == 6) return;
            Message msg = Game.sender.dequeue();
            if( msg == null && state != 1 )//waiting for an answer outside the main menu
            {
                // Each empty poll outside the main menu costs 100 from timeout; at zero or below,
                // the screen switches to the request-error state 13.
                timeout -= 100L;
                if( timeout <= 0L )
                {
                    state = 13;
                    panelMode = -1;
                    panelStyle = 7;
                }
            }
            else if( msg != null )
            {
                    try
                    {
                        DataInputStream ds = new DataInputStream( new ByteArrayInputStream( msg.payload ) );
                        
                        if( state == 1 )
                        {
                            String str = new String( msg.payload );
                            // In the main menu the whole payload, read as a string, must equal a
                            // string table entry before the request screen opens and the sender
                            // address is kept.
                            if( str.compareTo( Game.stringTable.getStrings( 2, 8 )[0] ) == 0 )
                            {
                                Game.instance.playMusic( 1, 1 );
                                Game.phoneNumber = msg.address;
                                Game.pinFirst = "";
                                Game.pinSecond = "";
                                
                                String sms[] = Game.stringTable.getStrings( 2, 5 );
                                title = sms[0];
                                
                                panelMode = 5;
                                panelStyle = 7;
                                //height of the wrapped text
                                contentHeight = Game.wrapText( Game.replaceAll(sms[1], "<0>", Game.getLabel() ), Game.textWidth - 4 ).size() * Game.font.getHeight()  + 4;

                                state = 3; //MENU_REQUEST
                            }
                        }
                        else if( state == 4 ) //MENU_RESUME
                        {
                            // Only a reply from the stored number whose first int is 2 is
                            // accepted; time, level and slot are then read in that fixed order.
                            if( msg.address.indexOf(Game.phoneNumber) >= 0 && ds.readInt() == 2 )
                            {
                                savedTime = ds.readLong();
                                savedLevel = ds.readInt();
                                savedSlot = ds.readInt();
                                panelMode = 5;
                                panelStyle = -1;
                                state = 5;
                            }
                        }
                    }
                    catch( Exception ex ){}                    
            }//received sms
            refreshScreen();
        }    
    }
        
    
    /**
     * For state 0 only the logo is loaded. Otherwise it starts music, loads assets in three groups
     * and rebuilds the item list. Because wait uses the previous state, the pauses that pass the
     * measured load time to Game.waitFrame are skipped when coming from the logo.
     */
    private final void enterState(int st) throws Exception 
    {
        if( st == 0 ) //MENU_LOGO
        {
            images.setSize( 1 );
            images.setElementAt( Image.createImage( "/0.png" ), 0 ); //load the game logo
        }
        else
        {                        
            Game.instance.playMusic( 0, 1);
            long mem0 = System.currentTimeMillis();            
            boolean wait = (state != 0);
            
            images.removeAllElements();
            loadAsset( 3 );
            loadAsset( 4 );
            
            if( wait )
            {
                Game.waitFrame( System.currentTimeMillis() - mem0 );
                mem0 = System.currentTimeMillis();
            }
            
            loadAsset( 5 );
            loadAsset( 7 );
            if( wait )
            {
                Game.waitFrame( System.currentTimeMillis() - mem0 );
                mem0 = System.currentTimeMillis();
            }
            
            loadAsset( 0 );
            
            preloadAll();
            
            if( wait )
            {
                Game.waitFrame( System.currentTimeMillis() - mem0 );
                mem0 = System.currentTimeMillis();
            }
        
            String item[] = Game.stringTable.getStrings( 5, 0 );            
            clearItems();
            // item[0] is offered, with id 3, only while Game.pets[0] is set.
            if( Game.pets[0] != null )
                addItem(item[0], 3);
            
            addItem(item[4], 4);
            
            // item[1] with id 0 needs a sender that uses a thread and at least one of pets 0 to 3
            // whose rarity is neither 10 nor 11; the scan stops at the first match.
            boolean ok = Game.sender.usesThread();
            if( ok ) 
            {
                ok = false;
                for( byte i = 3; i >= 0; --i )
                    if( Game.pets[i] != null && Game.pets[i].rarity != 10 && Game.pets[i].rarity != 11 )
                    {
                        ok = true;
                        break;                        
                    }
            }
            if( ok ) addItem(item[1], 0);
            
            if( Game.instance.musicEnabled ) addItem(item[6], 6);
            else  addItem(item[7], 6);
            
            
            addItem(item[2], 1);
            addItem(item[3], 2);
        }
        
        // anim is reset last, so the splash timer or the arrow blink restarts from 0 in the new
        // state.
        state = st;
        anim = 0;
    }
}
