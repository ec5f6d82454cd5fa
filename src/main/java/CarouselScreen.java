import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * States: 0 and 1 idle, 2 confirmed, 3 exit, 4 sliding to the previous item, 5 sliding to the
 * next.
 */
public final class CarouselScreen {
	
	// carousel states
	public static int state;
	
	public static boolean exitRequested = false;
	
	public static int offset = 0;
	
	// ids to sprites that represents the options
	public static int[] itemIds;
	
	// current selected option index
	public static int selected;
	
	// last option index selected 
	public static int previousSelected;
	
	// ids to sprites that represents the slot icons
	public static int[] slotIcons;
	
	// true while the previous option is sliding out
	public static boolean moving;
	
	// y : start icon position
	public static int baseY;
	
	public static void loadPrimary() {
	
		// ui carousel icon, cursor arrow and carousel base images
		GameCanvas.loadImage(4);	
		GameCanvas.loadImage(8);
		GameCanvas.loadImage(7);		
	}
	
	/**
	 * clean primary memory resources 
	 */
	public static void unloadPrimary() {				 	
		
		// limpiamos las imagenes
		GameCanvas.releaseImage(4);  				
		GameCanvas.releaseImage(8);
		GameCanvas.releaseImage(7);
		
		System.gc();
	}
	
	/**
	 * setup carousel barrel 
	 * @param items
	 * @param selectedItem
	 * @param icons
	 */
	public static void setup( int[] items, int selectedItem, int[] icons) {
		itemIds = items;
		selected = selectedItem;		
		slotIcons = icons;
		
		// icon start position
		baseY = 61 + (94 - icons.length * SpriteRenderer.fontHeights[0] >> 1);
		
		exitRequested = false;
		state = 0;
	}
	
	/**
	 * logic & render barrel
	 * @param g
	 * @return true once the selection is confirmed
	 */
	public static boolean updateAndDraw( Graphics g) {
		// Returns true on every frame while state is 2, not just once.
		switch( state){
		
			case 0:
			case 1:
				// halt animations
				if ( moving)
					moving = false;
				
				drawBackground( g);
				drawCursors( g);
				drawCarousel( g, 45);
				
				// track key presses
				if ( GameCanvas.isKeyHeld( 32832)) {
					previousSelected = selected;
					selected = ( selected < itemIds.length - 1) ? selected + 1 : 0; // loop on items
					state = 5;
					offset = 0;
					
					moving = true;		
				} 				
				else if ( GameCanvas.isKeyHeld( 16400)) {
					previousSelected = selected;
					selected = ( selected > 0) ? selected - 1 : itemIds.length - 1; // loop on items
					state = 4;
					offset = 0;
					
					moving = true;
				}
			
				else if ( GameCanvas.isKeyHeld( 196640)) {
					state = 2;
					return true;
				}
				break;
			
			// track barrel going out or not
			case 2:
			// Nothing here sets state 3; reaching it only raises exitRequested and draws nothing.
			case 3:
				if (state == 2)
					return true;
				exitRequested = true;
				break;
			
			case 4: 
			case 5:
				
				drawBackground( g);
				drawCursors( g);
				drawCarousel( g, 45 + offset);
				
				// slide towards the previous option
				if ( state == 4) {					
					// The old item slides 37 pixels per frame; at 148, the clip width, it jumps to
					// the far side and the new item slides back to 0: eight frames in all.
					offset -= 37;			
					
					if ( moving && offset * -1 >= 148) {
						offset = 148;
						moving = false;
						
					} else if (  !moving && offset <= 0) {
						offset = 0;
						state = 1;
					}
				} 
				
				// slide towards the next option
				else {
					offset += 37;						
					if ( moving && offset >= 148) {
						offset = -148;
						moving = false;						
					} 					
					else if  ( !moving && offset >= 0) {
						offset = 0;
						state = 1;
					}
				}
				break;
			
			default:
				break;
		}
		return false;
	}
	
	private static void drawBackground( Graphics g) {		
		GameCanvas.drawBackground(g);
		GameCanvas.drawTitle(g);
	}

	private static void drawCursors( Graphics g) {
		
		// left cursor
		g.drawImage(GameCanvas.images[8],
				45
						- ((GameCanvas.frameCount % 10 >= 5) ? 4 : 6)
						- GameCanvas.images[8].getWidth(),
				ScreenMetrics.height - 155 + 74, Graphics.LEFT | Graphics.VCENTER);

		// right cursor
		g.drawRegion(GameCanvas.images[8], 0, 0,
				GameCanvas.images[8].getWidth(),
				GameCanvas.images[8].getHeight(),
				Sprite.TRANS_MIRROR,
				193
						+ ((GameCanvas.frameCount % 10 >= 5) ? 4 : 6),
				ScreenMetrics.height - 155 + 74, Graphics.LEFT | Graphics.VCENTER);
	}
	
	private static void drawCarousel( Graphics g, int rotation ) {
		
		// draw options
		if ( slotIcons != null) {
			SpriteRenderer.selectFont( 0);
			for ( int i = 0; i < slotIcons.length; ++i) {
				SpriteRenderer.drawString( g, GameCanvas.fortunes[ slotIcons[ i]
																						 ], 
						ScreenMetrics.centerX, baseY + SpriteRenderer.fontHeights[ 0] * i,
						Graphics.TOP | Graphics.HCENTER );
			}
		}
		
		// The clip confines the sliding item to the 148x128 window; the last line restores the full
		// screen.
		g.setClip( 45, ScreenMetrics.height - 155, 148, 128);
		
		SpriteRenderer.selectFont( 1);		
		// drawingText is on only for this draw and is reset straight after.
		GameCanvas.drawingText = true;		
		
		SpriteRenderer.drawTextBox( g, GameCanvas.fortunes[ itemIds[ ( moving) ? previousSelected : selected ]], rotation + 10, ScreenMetrics.height - 155, 128, 128, 1);						
		
		GameCanvas.drawingText = false;
		
		// draw base
		g.drawImage( GameCanvas.images[ 7], 45, ScreenMetrics.height - 155, 0);
		
		g.setClip( 0, 0, ScreenMetrics.width, ScreenMetrics.height);
	}

}
