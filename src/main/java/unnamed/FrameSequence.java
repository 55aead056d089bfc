package unnamed;

import java.util.Random;
import java.util.Vector;

public final class FrameSequence
extends AnimatedSprite
{
	////////////////////////////////////////////////////////////////////////////////

	public Vector	sequences;
	
	public Random	random;
	
	// index of the last randomly picked sequence
	public int	lastSequence = -1;
	
	// index of the current sequence; 0 means the next reset picks a random one
	public int	randomPlayback = -1;
	
	////////////////////////////////////////////////////////////////////////////////

	public FrameSequence( int index, int x, int y, String path, String ext, int numImages, int width, int height ) throws CodedException  {
		super( index, x, y, path, ext, numImages, width, height, null );
		sequences = new Vector();
	}

	////////////////////////////////////////////////////////////////////////////////

	public final void addSequence( int[] sequence ) {
		this.sequences.addElement( sequence );
		// The first added sequence becomes current at once so playback has data before any reset.
		if ( this.sequences.size() == 1 )
			update();
	}
	
	/** 
	 * changes all sequences at once: this sets the given list shallowly, so the list may not be changed or reused afterwards
	 */
	public final void setSequences( Vector sequences ) {
		this.sequences = sequences;
		update();
	}
	
	public final void update() {
		// Only the first added sequence is installed; later addSequence or setSequences calls keep
		// the current one until reset.
		if ( frameSequence == null ) {
			frameSequence = (int[]) sequences.elementAt( 0 );
			sequenceLength = frameSequence.length;			
		} // if first frame
		super.update();
	}
	
	public final void reset() {
		int sequence = 0;

		sequenceIndex = 0;

		stopIndex = -1;

		if ( randomPlayback == 0 ) {
			if ( random == null ) {
				random = new Random( System.currentTimeMillis() );
			} // if
			
			// pick a random sequence other than the first one and the last picked one, where
			// there are such others: one sequence plays itself, and of two the second is picked
			sequence = Math.abs( random.nextInt() % sequences.size() );
			while ( ( sequence == 0 && sequences.size() > 1 ) || ( sequence == lastSequence && sequences.size() > 2 ) ) {
				sequence = Math.abs( random.nextInt() % sequences.size() );
			}
			
			randomPlayback = sequence;
			lastSequence = sequence;
		} else {
			// Any non-zero state plays sequence 0 next, then sets 0 so the following reset picks
			// randomly; plain and random sequences alternate.
			randomPlayback = 0;
		}
		
		// sequence stays 0 on the non-random branch, so sequence 0 is played there.
		frameSequence = (int[]) sequences.elementAt( sequence );
		sequenceLength = frameSequence.length;
		
	}	

	//////////////////////////////////////////////////////////////////////////

} // class FrameSequence
