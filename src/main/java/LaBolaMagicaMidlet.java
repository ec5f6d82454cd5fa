/*
 * Runs the app's lifecycle: the first start creates the game canvas, shows it and initialises it,
 * and any later start only resumes the game. Pausing is passed to the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class LaBolaMagicaMidlet extends MIDlet {

	public static LaBolaMagicaMidlet myMIDlet;
	public static GameCanvas myGame;
    
	public void startApp() {
		 
        if (myGame == null) {
            myMIDlet = this;
            myGame = new GameCanvas();
		   	Display.getDisplay(this).setCurrent(myGame);   	    
         	myGame.init(); 
        } else {
           GameCanvas.resumeGame();
        }
	}
	
	public void pauseApp() {
		myGame.pauseGame();
	}
		
	/**
	 * Settings are saved and music stopped before the canvas is dropped, so a later start builds a
	 * new one.
	 */
	public void destroyApp(boolean unconditional) {	
		if (myGame != null) {
            myGame.persistSettings(true);
			
			if ( myGame.midiPlayer != null )
				myGame.midiPlayer.stopPlayer();
			
			if ( GameCanvas.currentScene != -1 )
	     		GameCanvas.currentScene = -1;
	     	
            myGame = null;
			
        }
		notifyDestroyed();
	}
		
}
