package unnamed;

import java.util.Random;
import java.util.Vector;

public final class FrameSequence
extends AnimatedSprite
{
	////////////////////////////////////////////////////////////////////////////////

	public Vector	frames;
	
	public Random	rnd;
	
	// index of the last randomly picked sequence
	public int	lastFrame = -1;
	
	// index of the current sequence; 0 means the next reset picks a random one
	public int	randomPlayback = -1;
	
	////////////////////////////////////////////////////////////////////////////////

	public FrameSequence( int width, int height, int maxFramesPerSequence, String imageFileName, String mirroredImageFileName, int maxEntriesPerSequence, int formatACsubtype, int coordinateBufferSize ) throws CodedException  {
		super( width, height, maxFramesPerSequence, imageFileName, mirroredImageFileName, maxEntriesPerSequence, formatACsubtype, coordinateBufferSize, null );
		frames = new Vector();
	}

	////////////////////////////////////////////////////////////////////////////////

	public final void addFrame( int[] frames ) {
		this.frames.addElement( frames );
		// The first added sequence becomes current at once so playback has data before any reset.
		if ( this.frames.size() == 1 )
			update();
	}
	
	/** 
	 * changes all frames at once: this sets the given frameList shallowly, so the list may not be changed or reused afterwards
	 */
	public final void setFrames( Vector frames ) {
		this.frames = frames;
		update();
	}
	
	public final void update() {
		// Only the first added sequence is installed; later addFrame or setFrames calls keep the
		// current one until reset.
		if ( frameSequence == null ) {
			frameSequence = (int[]) frames.elementAt( 0 );
			sequenceLength = frameSequence.length;			
		} // if first frame
		super.update();
	}
	
	public final void reset() {
		int frameIndex = 0;

		sequenceIndex = 0;

		stopIndex = -1;

		if ( randomPlayback == 0 ) {
			if ( rnd == null ) {
				rnd = new Random( System.currentTimeMillis() );
			} // if
			
			// pick a random sequence other than the first one and the last picked one, where
			// there are such others: one sequence plays itself, and of two the second is picked
			frameIndex = Math.abs( rnd.nextInt() % frames.size() );
			while ( ( frameIndex == 0 && frames.size() > 1 ) || ( frameIndex == lastFrame && frames.size() > 2 ) ) {
				frameIndex = Math.abs( rnd.nextInt() % frames.size() );
			}
			
			randomPlayback = frameIndex;
			lastFrame = frameIndex;
		} else {
			// Any non-zero state plays sequence 0 next, then sets 0 so the following reset picks
			// randomly; plain and random sequences alternate.
			randomPlayback = 0;
		}
		
		// frameIndex stays 0 on the non-random branch, so sequence 0 is played there.
		frameSequence = (int[]) frames.elementAt( frameIndex );
		sequenceLength = frameSequence.length;
		
	}	

	//////////////////////////////////////////////////////////////////////////

} // class FrameSequence
