package unnamed;

import java.util.Vector;

/**
 * Storage container for frame data.
 */
public final class FrameData
{
	public short[] frameIds;
	public short[] frameX;
	public short[] frameY;
	public short[] frameFlags;
	public int[] frameWidths;
	public int[] frameHeights;
	public int[] frameOffsets;
	public int[] frameDurations;
	public short[] tags;
	short[] extraData;
	boolean flagged;
	Vector children;
	
	/**
	 * Sets only the flag and an empty children vector. Every array stays null until the caller
	 * assigns it.
	 */
	protected FrameData(boolean isFlagged)
	{
		children = new Vector();
		flagged = isFlagged;
	}
}
