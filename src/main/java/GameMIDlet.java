/*
 * Ties the MIDlet lifecycle to the shared static Game state. The constructor registers the MIDlet,
 * records the canvas size and builds the first menu screen. startApp starts the loop thread on
 * Game.instance when the game is not running and makes that canvas current. pauseApp clears the
 * running flag, and destroyApp also stops the sender, the music and the player before notifying
 * destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// MIDP main class
public final class GameMIDlet extends MIDlet {
    
    public GameMIDlet() {
        // Exceptions thrown while creating the first screen are ignored.
        Game.midlet = this;
        // The size is stored before the first screen is built because MenuScreen drawing reads
        // these fields.
        Game.displayHeight = Game.instance.getHeight();
        Game.textWidth = Game.instance.getWidth();
        
        try {
            Game.screen = new MenuScreen();
        } catch( Exception e ) {}
    }
    
    public final void destroyApp(boolean unconditional) {
        Game.midlet = null;
            //free resources
        pauseApp();
        Game.sender.stop();
        Game.instance.stopMusic();
        if( Game.instance.player != null) 
        {
            try { 
                Game.instance.player.stop();
                Game.instance.player.deallocate();
                Game.instance.player.close();
                Game.instance.player = null;                
            } catch( Exception e ) {}
        }
        notifyDestroyed();            
    }

    protected final void pauseApp(){
          Game.running = false;
    }
    

    protected final  void startApp(){
        // Starting a thread only when not running keeps a resume from adding a second loop thread.
        if( Game.running == false)
        {
            Game.running = true;
            (Game.loop = new Thread( Game.instance )).start();
        }

        if( Display.getDisplay(this).getCurrent() != Game.instance )
            Display.getDisplay(this).setCurrent( Game.instance );      
    } 
}
