import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State values used here are 0 logo, 1 main menu, 2 about, 3 SMS request, 4 resume wait, 5
 * reconnect, 6 SMS network error, 13 SMS request error.
 */
public final class MenuScreen extends BaseCanvas {
    /**
     * 0 - logo
     * 1 - main menu
     */
    private static int state = 0;
    
    /**
     * Grows by 100 on each update; in the menu it wraps from above 400 back to -400, so the arrows
     * show only in the positive half of the cycle.
     */
    private int anim;    
    
    private int savedSlot, savedLevel;
    private long savedTime;
        
    public MenuScreen() throws Exception
    {
        // Any later instance goes straight to the main menu, whatever state the last one ended in.
        if( state != 0 )
            state = 1;
        enterState( state );
        Game.canvas.repaint();
    }
    
    public final void drawScreen(Graphics g) 
    {        
        int w = Game.width, h = Game.height;
        
        if( state == 0 ) //draw logo
        {
            g.setColor( 0xFFFFFF );
            g.fillRect( 0, 0, w, h );
            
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
            // The selection bar sits at four fifths of the height, for example y = 256 on a 320
            // pixel screen.
            int x = w >> 1, y = (h * 4) / 5;
            
            g.setColor( 0x5B62E2 );
            g.fillRect( 0, y, w, fh + 2 * 2 );
            g.setColor( 0 );
            g.drawLine( 0, y - 1, w, y - 1 );//upper horizontal line
            g.drawLine( 0, y + fh + 2 * 2, w, y + fh + 2 * 2 );//lower horizontal line
            
            // r is half of the gap between font height and baseline; it is used as a vertical
            // offset for the text.
            int r = (fh - g.getFont().getBaselinePosition()) >> 1;
            g.setColor( 0xFFFFFF );
            g.drawString( items.elementAt(selectedIndex).toString(), x, y + 2 + r, Graphics.TOP|Graphics.HCENTER );
            
            if( anim > 0 )
            {
                y += (fh + 2 * 2) >> 1;
                img = loadImage( 3 );
                g.drawImage( img, 2, y, Graphics.LEFT|Graphics.VCENTER );
                img = loadImage( 4 );
                g.drawImage( img, w - 2, y, Graphics.RIGHT|Graphics.VCENTER );
            }
            
            if( state != 1 ) //not the main menu
            {
                // drawStatus is called with -100 for all three values; its return plus 2 becomes
                // the top of the text block.
                y = drawStatus(g, -100, -100, -100) + 2;
                
                if( state != 4 )
                {
                    Vector vect = null;
                    
                    if( state == 2 )// MENU_ABOUT 
                        vect = Game.wrap( Game.data.getStrings( 5, 1 )[0], w - 4 );
                    else if( state == 3 ) //sms request
                    {
                        vect = Game.wrap( Game.replacePlaceholder(Game.data.getStrings( 2, 5 )[1], "<0>", Game.character ), w - 4 );
                    }
                    else if( state == 5 ) //reconnect
                    {
                        String str[] = Game.data.getStrings( 2, 1 );
                        vect = Game.wrap( str[2], w - 4 );
                        vect.insertElementAt( str[1], 0 );
                    }
                    else if( state == 13 )//sms request error
                    {
                        vect = Game.wrap( Game.data.getStrings( 2, 6 )[1], w - 4 );                        
                    }
                    else if( state == 6 )//sms net error
                    {
                        vect = Game.wrap( Game.replacePlaceholder(Game.data.getStrings( 2, 7 )[1], "<0>", Game.character ), w - 4 );
                    }
                    
                    // vect is only set for states 2, 3, 5, 6 and 13; any other state besides 1 and
                    // 4 reaching here would get a null vect.
                    for(Enumeration e = vect.elements(); e.hasMoreElements();) 
                    {
                        g.drawString( e.nextElement().toString(), x, y + r, Graphics.TOP|Graphics.HCENTER );
                        y += fh;
                    }
                }
                else
                    drawOption( g, y, r );
            }
        }
    }
    
    public final void handleKey( int action, int key ) throws Exception
    {
        if( state == 0 ) 
        {
            enterState( 1 );
        }
        else if( state == 13 || state == 6) //sms request or net error
        {
            // Only the pound key or the back key dismisses these error screens; every other key is
            // ignored.
            if( !(key == Canvas.KEY_POUND || key == Game.backKey) )
                return;
            state = 1;
        }
         else if( state == 2 ) //MENU_ABOUT
         {
             if( key == Canvas.KEY_STAR || key == Canvas.KEY_NUM5 || action == Canvas.FIRE || key == Game.selectKey )
             {
                 state = 1;//MENU_MAIN
             }
         }
         else if( state == 3 ) //MENU_REQUEST
         {
             if( key == Canvas.KEY_POUND || key == Game.backKey )
                 state = 1;//MENU_MAIN
             else if( key == Canvas.KEY_STAR || key == Canvas.KEY_NUM5 || action == Canvas.FIRE || key == Game.selectKey )
                 state = Game.nextState( this, state );
         }
         else if( state == 5 ) //MENU_RECONNECT
         {
             if( key == Canvas.KEY_STAR || key == Canvas.KEY_NUM5 || action == Canvas.FIRE || key == Game.selectKey )
             {
                 // Loading is set and images are dropped before Game.resume, so this screen's
                 // images can be freed while the saved game is built.
                 Game.loading = true;
                 Game.delay( 50 );
                 
                 images.removeAllElements();
                  
                 Game.resume(savedLevel, savedSlot, savedTime );                                                            
             }
         }

         else if( state == 1 ) //MENU_MAIN
         {
             if( key == Canvas.KEY_STAR || key == Canvas.KEY_NUM5 || action == Canvas.FIRE || key == Game.selectKey )
             {
                 int opt = selectedAction();
                 if( opt == 0 ) //new battle
                 {
                     Game.loading = true;//indicate the start of loading
                     Game.delay( 50 );
                     
                     images.removeAllElements();//release images of this screen
                     BattleScreen battle = new BattleScreen(16, false);
                     Random r = new Random();                     
                     // Math.abs is applied after %, which keeps the result in 0 to 3 even when
                     // nextInt is negative; variant is kept in 0 to 2 the same way.
                     battle.theme = Math.abs( r.nextInt() % 4 );//set a random theme
                     battle.variant = Math.abs( r.nextInt() % 3 );//set a random variant
                     Game.screen = battle;
                     
                     // Cleared only after Game.screen is replaced, so the loading flag covers the
                     // whole build of the battle screen.
                     Game.loading = false;
                 }
                 else if( opt == 1 ) //about
                 {
                     title = (String)items.elementAt(selectedIndex ).toString();
                     textMode = 5;
                     textIndex = -1;
                     // Height of the wrapped about text plus 4 pixels of margin, for example 10
                     // lines of 12 pixels give 124.
                     listHeight = Game.wrap( Game.data.getStrings( 5, 1 )[0], Game.width - 4 ).size() * Game.font.getHeight() + 4;
                     
                     state = 2;//MENU_ABOUT
                 }                
                 else if( opt == 2 ) //exit
                 {
                     // Returns at once, since destroyApp has already cleared Game.midlet and
                     // closed the canvas.
                     Game.midlet.destroyApp( true );
                     return;
                 }
                 else if( opt == 6 ) //sound
                 {
                     Game.canvas.reset();
                     String item[] = Game.data.getStrings( 5, 0 );
                     int off = 7;
                     // The label at index 6 or 7 is chosen from soundOn as it stands after
                     // Game.canvas.reset().
                     if( Game.canvas.soundOn ) off = 6;
                     items.setElementAt( item[off], selectedIndex );
                 }
                 else if( opt == 3 || opt == 4 )
                 {
                     Game.loading = true;//indicate the start of loading
                     Game.delay( 50 );
                     
                     images.removeAllElements();//release images of this screen
                     
                     Game.screen = new MainMenuScreen( opt == 4, false, false );
                     
                     Game.loading = false;//end of loading process
                 }
             }
             else if( action == Canvas.LEFT )
                 moveCursor( -1 );
             else if( action == Canvas.RIGHT )
                 moveCursor( 1 );
         }
    }

    public final void update(int frameTimeMs) throws Exception 
    {   
        //only two timers are used, animation timer and network idle timer.
        anim += 100;        

        if( state == 0 ) //start
        {
            if( Game.data == null )
            {
                // Port 6000 is used unless the SMSPort property holds a number; a bad value leaves
                // the default.
                int port = 6000;
                try {
                    String s = Game.midlet.getAppProperty( "SMSPort" );
                    if( s != null && s.length() > 0 )
                        port = Integer.parseInt( s );
                } catch( Exception e ) {}
                
                // SMS is opened before the data file is loaded; a load failure leaves Game.data
                // null, so this branch runs again on the next update.
                Game.sms = SmsManager.open( port );
                Game.initSms();
                
                try {
                    Game.data = new DataFile( "/0.dat" );
                } catch( Exception e ) {}
            }            
            else if( anim > 2000 )//menu is ready
            {
                enterState( 1 );
            }
        }
        else
        {
            if( anim > 400 ) anim = -400;
            
            // Screens that wait for a key do not read SMS, so messages stay queued until the menu
            // or a waiting state polls.
            if (state == 2 || state == 3 || state == 5 || state == 13 || state == 6) return;
            Message msg = Game.sms.receive();
            // The idle timer runs down only while waiting outside the main menu; reaching 0
            // switches to the SMS error screen.
            if( msg == null && state != 1 )//waiting for an answer outside the main menu
            {
                idleTimer -= 100L;
                if( idleTimer <= 0L )
                {
                    state = 13;
                    textMode = -1;
                    textIndex = 7;
                }
            }
            else if( msg != null )
            {
                    try
                    {
                        DataInputStream ds = new DataInputStream( new ByteArrayInputStream( msg.data ) );
                        
                        if( state == 1 )
                        {
                            String str = new String( msg.data );
                            // In the main menu only an exact match with the invite string opens
                            // the request screen; the sender becomes Game.character.
                            if( str.compareTo( Game.data.getStrings( 2, 8 )[0] ) == 0 )
                            {
                                Game.canvas.setMode( 1, 1 );
                                Game.character = msg.sender;
                                Game.pendingName = "";
                                Game.pendingText = "";
                                
                                String sms[] = Game.data.getStrings( 2, 5 );
                                title = sms[0];
                                
                                textMode = 5;
                                textIndex = 7;
                                //height of the wrapped text
                                listHeight = Game.wrap( Game.replacePlaceholder(sms[1], "<0>", Game.characterName() ), Game.width - 4 ).size() * Game.font.getHeight()  + 4;

                                state = 3; //MENU_REQUEST
                            }
                        }
                        else if( state == 4 ) //MENU_RESUME
                        {
                            // The sender must contain the stored character and the first int must
                            // be 2; only then are time, level and slot read in that order.
                            if( msg.sender.indexOf(Game.character) >= 0 && ds.readInt() == 2 )
                            {
                                savedTime = ds.readLong();
                                savedLevel = ds.readInt();
                                savedSlot = ds.readInt();
                                textMode = 5;
                                textIndex = -1;
                                state = 5;
                            }
                        }
                    }
                    catch( Exception ex ){}                    
            }//received sms
            moveCursorTick();
        }    
    }
        
    
    private final void enterState(int st) throws Exception 
    {
        if( st == 0 ) //MENU_LOGO
        {
            images.setSize( 1 );
            images.setElementAt( Image.createImage( "/0.png" ), 0 ); //load the game logo
        }
        else
        {                        
            Game.canvas.setMode( 0, 1);
            long mem0 = System.currentTimeMillis();            
            // Pauses are added only when coming back from another menu state, never during the
            // first load after the logo.
            boolean wait = (state != 0);
            
            images.removeAllElements();
            loadIcon( 3 );
            loadIcon( 4 );
            
            if( wait )
            {
                // Each pause is as long as the previous loading step took, which spreads the
                // loading over time.
                Game.delay( System.currentTimeMillis() - mem0 );
                mem0 = System.currentTimeMillis();
            }
            
            loadIcon( 5 );
            loadIcon( 7 );
            if( wait )
            {
                Game.delay( System.currentTimeMillis() - mem0 );
                mem0 = System.currentTimeMillis();
            }
            
            loadIcon( 0 );
            
            loadLayout();
            
            if( wait )
            {
                Game.delay( System.currentTimeMillis() - mem0 );
                mem0 = System.currentTimeMillis();
            }
        
            String item[] = Game.data.getStrings( 5, 0 );            
            loadMenuIcons();
            if( Game.units[0] != null )
                drawLabel(item[0], 3);
            
            drawLabel(item[4], 4);
            
            boolean ok = Game.sms.isReady();
            if( ok ) 
            {
                ok = false;
                // Resume is offered only when SMS is ready and at least one of units 0 to 3 exists
                // with a kind other than 10 or 11.
                for( byte i = 3; i >= 0; --i )
                    if( Game.units[i] != null && Game.units[i].kind != 10 && Game.units[i].kind != 11 )
                    {
                        ok = true;
                        break;                        
                    }
            }
            if( ok ) drawLabel(item[1], 0);
            
            if( Game.canvas.soundOn ) drawLabel(item[6], 6);
            else  drawLabel(item[7], 6);
            
            
            drawLabel(item[2], 1);
            drawLabel(item[3], 2);
        }
        
        // State is set last, so wait above compares against the state before this call.
        state = st;
        anim = 0;
    }
}
