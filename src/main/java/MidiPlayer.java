/*
 * Reads every MIDI resource fully into memory when constructed, then plays them through a single
 * Player. Play and stop requests only set flags, and nothing happens until applyPending runs them,
 * stop first and then play. Each play closes the previous player and builds a new one from the
 * cached bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {
	public Player player;
	
	private String[] audioPaths = { "/audio/titulo.mid" }; 
	
	public static byte[][] midiData;
	public static int trackCount;
	
	private boolean pending;
	private int pendingTrack;
	public boolean loop;
	
	public boolean stopPending; 
	
	public  MidiPlayer() {
		init();
	}
	
	private void init() {
		pending = false;
		trackCount = audioPaths.length;
		loadResources();
	}
	
	private void loadResources() {
		
		midiData = new byte[trackCount][];
		
		// If a resource cannot be opened, the exception ends the whole loop. That entry and any
		// later ones in midiData stay null.
		try {
			int s_Left;
		  InputStream i_Stream;
			for ( int i =0; i < trackCount; ++i){

				i_Stream = getClass().getResourceAsStream(audioPaths[i]);
				
				final ByteArrayOutputStream o_Stream = new ByteArrayOutputStream();
				 
				// The stream is copied in blocks of up to 40 bytes until read returns -1. Only the
				// s_Left bytes actually read are appended.
				final byte[] buf = new byte[40];
				s_Left = 0;
				while (s_Left != -1) {
					Thread.yield();
					// clear the buffer
					for (int j = 0; j < 40; j++) buf[j] = 0;
					 
					try {
						// read next Block
					  s_Left = i_Stream.read(buf, 0, 40);
					} catch (Exception e) {}
					
					// end of InputStream reached
					if (s_Left == -1) break;
					else o_Stream.write(buf, 0, s_Left); // add to ByteArrayOutputStream
				}
				
				i_Stream.close();
				midiData[i] = o_Stream.toByteArray();
				
				
			}
			
			
		} catch (Exception e) {
		}
	}
	
	public final void applyPending() {
		
		// delayed stop request
		if ( stopPending) {
			
			stopPlayer();
			stopPending = false;	
		}
		
		// delayed play request
		if ( pending) {
			
			pending = false;
			playTrack( pendingTrack);			
		}
	}
	
  private void createPlayer( int index) {		
		try {
			final ByteArrayInputStream bIn = new ByteArrayInputStream(midiData[index]);
			player = Manager.createPlayer(bIn, "audio/midi");
			player.realize();
			// This yields only once if the player is not yet realized. It does not wait for the
			// state to change.
			if(player.getState() != Player.REALIZED){  Thread.yield(); }
			bIn.close();
		} 
		catch (Exception e) {}
	}
	
	public final void requestTrack( int index, boolean loopTrack) {
		
		// -1 requests a vibration instead of a track
		if (index == -1) {
			// An index of -1 never queues a track. It vibrates for 700 ms unless vibrationMode is
			// 1.
			vibrate(index);
			return;
		}
		
		if(index != -1){
			pending = true;
			pendingTrack = index;
			loop = loopTrack;
		}
		
	}
	
	private static void vibrate( int vibrationLevel) {
		
		// vibrate unless vibration is disabled
		if ( GameCanvas.vibrationMode != 1 && vibrationLevel == -1)
			Display.getDisplay(LaBolaMagicaMidlet.myMIDlet).vibrate( 700);
	}
	
	private void playTrack( int index){
				
		// Nothing plays while muted is 1. An index outside midiData is ignored, so with the single
		// path listed only index 0 can play.
		if ( GameCanvas.muted == 1 || index < 0 || index >= trackCount) return;
			
		try {
			// check if some audio exist and than stop and dealocate it
			if(player != null){
				stopPlayer();
			}
			createPlayer( index); // init
		
			// set player loop mode
			if (player != null) {	
				
				// track music : loop by default
				if ( index == 0 || loop) {
					loop = false;
					player.setLoopCount(-1);
				}
				if(player.getState() != Player.PREFETCHED){ // prefetch music
					player.prefetch();
				}
			  player.start(); 
			} 
		}
		catch( Exception e) {		
		}
	}
	
	public final void requestStop() {
		stopPending = true;
	}
	
	/**
	 * Steps the player down from STARTED through PREFETCHED and REALIZED to CLOSED, with one yield
	 * after each step. The finally block always clears the field, so the next play creates a fresh
	 * player.
	 */
	public final void stopPlayer(){
		if(player != null ){ 
			try{
				if( player.getState() == Player.STARTED )
				{
					player.stop();
					if(player.getState() != Player.PREFETCHED){  Thread.yield(); }
				}
								
				if( player.getState() == Player.PREFETCHED ){
					player.deallocate();
					if(player.getState() != Player.REALIZED){ Thread.yield(); }
				}
				if( player.getState() == Player.REALIZED   || player.getState() == Player.UNREALIZED ){
					player.close();
					if(player.getState() != Player.CLOSED){  Thread.yield(); }
				}
			}
			catch(Exception e){ 
	  		if(player != null ){
					player.close();
				}
			}
			finally{
				if(player != null ){
					player = null;
				}
			} 
		}
	}
}
