package unnamed;

import java.util.Vector;

/**
 * Storage container for frame data.
 */
public final class FrameData
{
	public short[] sequenceRanges;
	public short[] frameRecords;
	public short[] partRecords;
	public short[] moduleRects;
	public int[] arcParts;
	public int[] lineParts;
	public int[] rectParts;
	public int[] roundRectParts;
	public short[] partFirstModule;
	short[] partListRanges;
	boolean cropped;
	Vector partImages;
	
	/**
	 * Sets only the flag and an empty partImages vector. Every array stays null until the caller
	 * assigns it.
	 */
	protected FrameData(boolean cropped)
	{
		partImages = new Vector();
		this.cropped = cropped;
	}
}
