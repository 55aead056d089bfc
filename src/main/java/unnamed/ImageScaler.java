/*
 * Resamples an image to a new size by nearest-pixel copying, reports row progress to the game
 * canvas, and returns null if anything is thrown.
 */
package unnamed;

import com.siemens.ct.max.Max;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageScaler
{
    	// scale is a divisor in thousandths: the new size is size * 1000 / scale
    	public final static Image scale(Image orginalImage, int scale)
    	{
    			// A scale below 1 returns the image unchanged and skips the progress and light
    			// calls.
    			if(scale < 1 )
    				return orginalImage;
			Image scaledImage;
			MainCanvas can = Max.getGame();
			try
			{
                                // For example, a 200-pixel-wide image at scale 2000 becomes 100
                                // wide, and any size that rounds to zero is raised to 1.
                                int width = orginalImage.getWidth()*1000/scale;
                                if (width == 0)
                                        width=1;
				int height = orginalImage.getHeight()*1000/scale;
                                if (height == 0)
                                    height=1;
			    	int orginalWidth = orginalImage.getWidth();
			    	int orginalHeight = orginalImage.getHeight();
			    	Graphics scaledGraphics;
			    	
				scaledGraphics=(scaledImage = Image.createImage(width,height)).getGraphics();
				
				can.setProgress(0);	
				
				int progressStep = height/10;
				if(progressStep < 1){
				    progressStep = 1;
				}
				
				int progress;
				for(int y = 0;y < height; y++)
					{
						// copy one pixel at a time through a 1x1 clip
						for (int x=0; x < width; x++)
							{
								scaledGraphics.setClip(x,y,1,1);
								// The offset x minus x*orginalWidth/width places source column
								// x*orginalWidth/width under the clip, so at half size x=10 draws
								// column 20.
								scaledGraphics.drawImage(orginalImage, x-(x*orginalWidth/width), y-(y*orginalHeight/height),Graphics.TOP|Graphics.LEFT);
							}
							
						progress = y*100/height;
						if( y%progressStep==0){
						    can.setProgress(progress+1);	
						}
						
						
					}
					// Copies the mutable drawing buffer into an immutable image.
					scaledImage = Image.createImage(scaledImage);
					
					}
				    catch (Throwable e)
				    	{ 
				    	scaledImage = null;	
				    	}
				
				can.setLightOn(false);				
    			return scaledImage;
    			
    			
    	}
	
}
