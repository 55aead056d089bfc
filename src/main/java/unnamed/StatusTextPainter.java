package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusTextPainter {
	private static int textShift;
		
	private static boolean truncated;

	///////////////////////////////////////////////////////////////////////////////////////////

	private static ViewStyle screen;
	private static String text;
	private static int extraWidth;
	private static int borderWidth;
	private static final byte DOTS_WIDTH = 9;
	////////////////////////////////////////////////////////////////////////////
	private static Image unreadImage;
	private static int indicatorWidth;
	///////////////////////////////////////////////////////////////////////////////////////////

	public final static void paint( Graphics g, boolean showStatus ) {
		Font font;
		screen = SkinManager.getCurrentSkin();
		indicatorWidth = 0;
		
		///////////////////////////////
		// draw unread messages indicator image if we have unread msgs
		if ( MessageManager.getInstance().hasNew ) {
			if ( unreadImage == null ) {
				try {
				    unreadImage = FileStore.loadResourceImage( "images/msg-unread" + Settings.imageExtension );
				} catch (IOException ex) {
				}
			}
			
			if ( unreadImage != null ) {
				// The 2 extra pixels keep a gap between the indicator and the status text.
				indicatorWidth = unreadImage.getWidth()+2;
				int x = screen.getX()-indicatorWidth;
				int y = 2 ;
				if( Settings.isRtl() ){
				    x = 2;
				}
				g.drawImage( unreadImage , x, y, Graphics.TOP|Graphics.LEFT);
			}
		}
		//////////////////////////////
		
		if ( text != null ) {
			if ( showStatus ) {
					borderWidth = screen.getBorderWidth();
					int x = screen.getFreeWidth();
					// extraWidth is the usable amount of space for drawing the status texts
					extraWidth = screen.getX() - x - 2 -indicatorWidth;
					font = Settings.smallFont;
					g.setColor( screen.getStyleFlags() );
					
					// cut the text until it fits, leaving room for the dots, also when the
					// space has shrunk since it was cut
					// Once anything is cut, textShift reserves DOTS_WIDTH pixels, so the text
					// keeps shrinking until text plus dots fit.
					while( text.length() > 0 && font.stringWidth( text )+textShift > extraWidth ){
					    text = text.substring(0, text.length()-1);
					    truncated = true;
					    textShift = DOTS_WIDTH;
					}

					if( Settings.isRtl() ){
					    x = screen.getX()- 2 - font.stringWidth( text ) ;
					}
					g.setFont( font );
					g.drawString( text, x + 1, 2, Graphics.TOP | Graphics.LEFT );
				///////draw text slide dots....
				    if( truncated ){
					int height = font.getHeight();
					int dotStep = 3;//pixel
					int dotX = x+font.stringWidth(text)+1;
					if( Settings.isRtl() ){
					    // In right-to-left layout the dots go left of the text, inside the
					    // reserved textShift.
					    dotX = x-textShift+1;
					}
					int dotY = 2+height-4;
					if( borderWidth == 2 )
					    dotY--;

					// With DOTS_WIDTH 9 and a step of 3, three dots are drawn at offsets 0, 3 and
					// 6.
					for( int counter=0; counter<DOTS_WIDTH; counter+=dotStep ){
					    //dot size=1, step=3
						g.drawRect( dotX+counter, dotY, 1, 1);
				    	    }
				}
			} // if
			} // if

		} // paint()

	/**
	 * Clearing the flags lets the new text be measured and cut on the next paint.
	 */
	public static final void setText( String txt ){
	    text = txt;
	    truncated = false;
	    textShift = 0;
	}

} // StatusTextPainter
