/*
 * Plays frame animations over shared FrameData tables and paints each frame as a list of parts:
 * image tiles, arcs, lines, rectangles and rounded rectangles. setSequence picks a sequence, works
 * out its frame count, rewinds to frame 0 and calls activate. advance is called once per tick; it
 * holds each frame for its duration, then steps on, passes the next frame's dx/dy to translate,
 * and at the end either loops to loopTarget or calls deactivate. paintParts draws the current part
 * list relative to getX/getY and mirrored by getFlip, which subclasses supply along with movement
 * and activation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays sequences from FrameData. sequenceRanges holds a first/last frame pair per sequence.
 * frameRecords has four shorts per frame: part-list index, duration, dx, dy. partListRanges holds
 * a start/end pair per part list into partRecords, which has four shorts per part: id, x, y, type.
 */
public abstract class AnimatedSprite {
	/**
	 * Shared tables that every index below points into; the sprite only reads them.
	 */
	private FrameData spriteData;
	public int sequence;
	/**
	 * Frame index within the current sequence, not within frameRecords; add the sequence's first
	 * frame to get the record number.
	 */
	public int frame;
	public int frameCount;
	/**
	 * Negative means advance deactivates the sprite on the last frame; otherwise it is the frame
	 * index playback jumps back to.
	 */
	public int loopTarget;
	/**
	 * Counts advance calls spent on the current frame. A stepped-to frame starts at 1 because
	 * advance increments after setFrame, so a duration of 2 lasts two calls: 1 to 2, then the
	 * step.
	 */
	private int tick; 
	/**
	 * Part-list number of the current frame, read from the first short of its frame record;
	 * paintParts and getBounds use it to find the range in partRecords.
	 */
	private int partIndex;
	/**
	 * When positive, tiles are drawn through the Gfx alpha helpers with this value; zero or less
	 * draws them plainly.
	 */
	int scale;
	/**
	 * Cache for getBounds, sized by frameCount on its first call; only slot 0 is ever filled.
	 */
	private int[][] partBoxes;
	/**
	 * Last image produced by Gfx.withAlpha in the cropped drawing path.
	 */
	private Image scaledImage;

	public AnimatedSprite(FrameData pTMX){
		this.scaledImage = null;
		this.spriteData = pTMX;
	}

	/**
	 * frameCount is last minus first plus one, so a pair of 10 and 13 gives four frames.
	 */
	public final void setSequence(int sequence) {
		this.sequence = sequence;
		final int index = this.sequence << 1;
		this.frameCount = this.spriteData.sequenceRanges[index + 1] - this.spriteData.sequenceRanges[index] + 1;
		this.setFrame(0);
		this.activate();
	}

	public final int getSequence() {
		return this.sequence;
	}

	/**
	 * No check against frameCount; the record number is first frame plus frameNo, times four
	 * shorts, so first frame 10 and frameNo 2 read offset 48.
	 */
	public final void setFrame(int frameNo) {
		this.frame = frameNo;
		this.tick = 0;
		final int nBlockId = this.spriteData.sequenceRanges[this.sequence << 1] + frameNo;
		this.partIndex = this.spriteData.frameRecords[nBlockId << 2];
	}

	public final int getSequenceCount() {
		// Two entries per sequence, so the count is half the table length.
		return this.spriteData.sequenceRanges.length >>> 1;
	}

	public final void advance() {
		final int n = this.spriteData.sequenceRanges[this.sequence << 1] + this.frame;
		// The second short of the record is the duration in ticks.
		if (this.tick < this.spriteData.frameRecords[(n << 2)+1]) {
			++this.tick;
			return;
		}
		if (this.frame >= this.frameCount - 1){
			if(this.loopTarget < 0){
				this.deactivate();
				return;
			}
			// Set one below the target so the setFrame(frame + 1) below lands on it; loopTarget 0
			// gives -1 and then frame 0.
			this.frame = this.loopTarget - 1;
		}
		this.setFrame(this.frame + 1);
		// Recomputed because setFrame has just changed frame; the movement comes from the frame
		// being entered.
		final int nFrameOffset = this.spriteData.sequenceRanges[this.sequence << 1] + this.frame;
		final short xOffset = this.spriteData.frameRecords[(nFrameOffset << 2)+2];
		final short yOffset = this.spriteData.frameRecords[(nFrameOffset << 2)+3];
		// Flip 1 negates the x movement and flip 2 the y movement, matching how part positions are
		// mirrored when drawn.
		this.translate((this.getFlip() == 1) ? (-xOffset) : xOffset, 
				(this.getFlip() == 2) ? (-yOffset) : yOffset);
		++this.tick;
	}

	public final int[] getBounds(int nFlip) {

		if (this.partBoxes == null) {
			this.partBoxes = new int[this.frameCount][];
		}

		// only the bounds of the first frame are computed and cached
		if (this.partBoxes[0] != null){
			return this.partBoxes[0];
		}

		this.partBoxes[0] = new int[4];
		// Bounds are always taken from frame 0, so the current frame is saved and restored;
		// restoring through setFrame also sets tick back to 0.
		final int nCurrentFrame = this.frame;
		this.setFrame(0);

		//calculate bounding box
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		// The maxima start at 0, so the box always reaches at least to the sprite origin on the
		// right and bottom.
		int maxX = 0;
		int maxY = 0;

		int i = this.spriteData.partListRanges[this.partIndex << 1];
		final int iAnimationDataOffsetEnd = this.spriteData.partListRanges[(this.partIndex << 1)+1];

		while(i < iAnimationDataOffsetEnd){
			final short nFrameBlockId = this.spriteData.partRecords[i++];
			final short nPartOffsetX = this.spriteData.partRecords[i++];
			final short nPartOffsetY = this.spriteData.partRecords[i++];
			// The part type is skipped, so every part is measured as a tile from moduleRects,
			// whatever its type.
			i++;

			// moduleRects has four shorts per tile: source x, source y, width, height; j reaches
			// the last two.
			final int nPartWidthOffset = nFrameBlockId << 2;
			int j = nPartWidthOffset+1;
			j++;
			final short nPartWidth = this.spriteData.moduleRects[j++];
			final short nPartHeight = this.spriteData.moduleRects[j];

			//update bounding box
			if(nPartOffsetX < minX){
				minX = nPartOffsetX;
			}
			if(nPartOffsetY < minY){
				minY = nPartOffsetY;
			}
			if(nPartOffsetX + nPartWidth > maxX){
				maxX = nPartOffsetX + nPartWidth;
			}
			if(nPartOffsetY + nPartHeight > maxY){
				maxY = nPartOffsetY + nPartHeight;
			}
		}
		this.setFrame(nCurrentFrame);
		final int[] piBounds = new int[4];
		piBounds[2] = maxX - minX;
		piBounds[3] = maxY - minY;
		// Stored in screen coordinates, so the cached result keeps the position the sprite had on
		// the first call.
		piBounds[0] = minX + this.getX();
		piBounds[1] = minY + this.getY();
		this.partBoxes[0] = piBounds;
		return piBounds;
	}

	public final void paintParts(final Graphics graphics) {
		int i = this.spriteData.partListRanges[this.partIndex << 1];
		final int iAnimationDataOffsetEnd = this.spriteData.partListRanges[(this.partIndex << 1)+1];

		// The clip is restored after each part so a clip set while drawing one part does not limit
		// the next.
		final int nClipX = graphics.getClipX();
		final int nClipY = graphics.getClipY();
		final int nClipWidth = graphics.getClipWidth();
		final int nClipHeight = graphics.getClipHeight();

		while(i < iAnimationDataOffsetEnd){
			final short nFrameBlockId = this.spriteData.partRecords[i++];
			final short nPartOffsetX = this.spriteData.partRecords[i++];
			final short nPartOffsetY = this.spriteData.partRecords[i++];
			// Bit 0 clear means an image tile; odd values pick a shape kind below.
			final byte nPartType = (byte)this.spriteData.partRecords[i++];

			final Graphics g = graphics;

			drawPart: {
				if ((nPartType & 0x1) == 0x0) {
					// image tile: upper bits select the image set, bits 1-2 hold the tile's own flip
					final byte transType = (byte)((nPartType & 0xF8) >> 3);
					// For type 0x0A, set is (0x0A & 0xF8) >> 3 = 1 and flip is (0x0A & 0x7) >> 1 =
					// 1.
					final byte nPartFlip = (byte)((byte)(nPartType & 0x7) >> 1);

					final int nTileOffset = nFrameBlockId << 2;
					int nSourceOffsetX = this.spriteData.moduleRects[nTileOffset];
					int nSourceOffsetY = this.spriteData.moduleRects[nTileOffset + 1];
					final short nTileWidth = this.spriteData.moduleRects[nTileOffset + 2];
					final short nTileHeight = this.spriteData.moduleRects[nTileOffset + 3];

					final byte nSpriteFlip = this.getFlip();
					final byte nFlipType;
					// Equal flips cancel to 0, for example a part flipped 1 on a sprite flipped 1;
					// when one side is 0 the result is the other side's flip, 1 or 2.
					if (nPartFlip == nSpriteFlip) {
						nFlipType = 0;
					} else {
						// tiles flipped along both axes are not drawn
						if (nPartFlip != 0 && nSpriteFlip != 0) {
							break drawPart;
						}
						nFlipType = (byte)(nPartFlip + nSpriteFlip);
					}

					int nPartX = nPartOffsetX;
					int nPartY = nPartOffsetY;
					// Mirrors the tile box about the sprite origin: x 5 with width 10 becomes -15,
					// covering -15 to -5 instead of 5 to 15.
					if (nSpriteFlip == 1) {
						nPartX = -nPartX - nTileWidth;
					} else if (nSpriteFlip == 2) {
						nPartY = -nPartY - nTileHeight;
					}

					// When cropped, each set is Image[][] with one image per tile, indexed from
					// partFirstModule[set]. Otherwise it is Image[] holding the whole sheet at [0],
					// plus entries selected by flip type for the alpha path.
					if (this.spriteData.cropped) {
						final Image[][] sourceImageArray = (Image[][])this.spriteData.partImages.elementAt(transType);
						// Tiles are numbered globally, so the set's first module number is
						// subtracted to index its array.
						Image pSourceImage = sourceImageArray[nFrameBlockId - this.spriteData.partFirstModule[transType]][0];

						final int drawX = nPartX + this.getX();
						final int drawY = nPartY + this.getY();
						// A positive scale replaces the tile with an alpha copy from Gfx.withAlpha
						// before drawing.
						if (this.scale > 0) {
							if (this.scaledImage != pSourceImage) {
								pSourceImage = Gfx.withAlpha(pSourceImage, this.scale);
								this.scaledImage = pSourceImage;
							}
							switch (nFlipType) {
							case 0:
								g.drawImage(pSourceImage, drawX, drawY, 20);
								break;

							case 1:
								Gfx.drawTransformedImage(g, pSourceImage, 0, 0, pSourceImage.getWidth(), pSourceImage.getHeight(),
										Gfx.TRANS_MIRROR, drawX, drawY);
								break;
							case 2:
								Gfx.drawTransformedImage(g, pSourceImage, 0, 0, pSourceImage.getWidth(),
										pSourceImage.getHeight(), Gfx.TRANS_MIRROR_ROT180, drawX, drawY);
								break;
							default:
								break;
							}
						}
						else {
							switch (nFlipType) {
							case 0:
								g.drawImage(pSourceImage, drawX, drawY, 20);
								break;
							case 1:
								Gfx.drawTransformedImage(g, pSourceImage, 0, 0, pSourceImage.getWidth(), pSourceImage.getHeight(),
										Gfx.TRANS_MIRROR, drawX, drawY);
								break;
							case 2:
								Gfx.drawTransformedImage(g, pSourceImage, 0, 0, pSourceImage.getWidth(),
										pSourceImage.getHeight(), Gfx.TRANS_MIRROR_ROT180, drawX, drawY);
								break;
							default:
								break;
							}
						}
					}
					else {
						final Image[] array = (Image[])this.spriteData.partImages.elementAt(transType);
						if (nFlipType == 1) {
							// Moves the tile's source rectangle to its mirrored place in the
							// sheet: width 100, x 20, tile width 10 gives 70.
							nSourceOffsetX = array[0].getWidth() - nTileWidth - nSourceOffsetX;
						} else if (nFlipType == 2) {
							nSourceOffsetY = array[0].getHeight() - nTileHeight - nSourceOffsetY;
						}
						final int drawX = nPartX + this.getX();
						final int drawY = nPartY + this.getY();
						if (this.scale > 0) {
							// The alpha path draws the whole image chosen by flip type, shifted so
							// the tile's source corner lands at drawX, drawY.
							Gfx.drawImageAlpha(g, drawX - nSourceOffsetX, drawY - nSourceOffsetY, array[nFlipType], this.scale, 20);
						}
						else {
							final Image pSourceImage = array[0];
							switch (nFlipType) {
							case 0:
								Gfx.drawImageClipped(g, drawX, drawY, pSourceImage, nSourceOffsetX, nSourceOffsetY, nTileWidth, nTileHeight, 0);
								break;

							case 1:
								// Undoes the mirroring done above, giving the original rectangle
								// back: 100 - 70 - 10 = 20; the helper then mirrors that tile.
								Gfx.drawTransformedImage(g, pSourceImage, pSourceImage.getWidth() - nSourceOffsetX - nTileWidth, nSourceOffsetY,
										nTileWidth, nTileHeight, Gfx.TRANS_MIRROR, drawX, drawY);
								break;
							case 2:
								Gfx.drawTransformedImage(g, pSourceImage, nSourceOffsetX, pSourceImage.getHeight() - nSourceOffsetY - nTileHeight,
										nTileWidth, nTileHeight, Gfx.TRANS_MIRROR_ROT180, drawX, drawY);
								break;
							default:
								break;
							}
						}
					}
				}else if ((nPartType == 0x1) || (nPartType == 0x3)){
					// arc
					final int nDataOffset = nFrameBlockId * 5;
					// arcParts has five ints per part: width, height, start angle, arc angle,
					// colour; type 1 is outlined and 3 filled.
					final int nWidth = this.spriteData.arcParts[nDataOffset];
					final int nHeight = this.spriteData.arcParts[nDataOffset + 1];
					final int nStartAngle = this.spriteData.arcParts[nDataOffset + 2];
					final int nArcAngle = this.spriteData.arcParts[nDataOffset + 3];
					final int nColor = this.spriteData.arcParts[nDataOffset + 4];
					final boolean bFilled = (nPartType == 0x3);
					int nPartX = nPartOffsetX;
					int nPartY = nPartOffsetY;
					final byte b2 = this.getFlip();
					if (b2 == 1) {
						// Only the bounding box is mirrored; the start and arc angles are used
						// unchanged.
						nPartX = -nPartX - nWidth;
					} else if (b2 == 2) {
						nPartY = -nPartY - nHeight;
					}
					final int drawX = nPartX + this.getX();
					final int drawY = nPartY + this.getY();
					g.setColor(nColor);
					if (bFilled) {
						g.fillArc(drawX, drawY, nWidth, nHeight, nStartAngle, nArcAngle);
					} else {
						g.drawArc(drawX, drawY, nWidth, nHeight, nStartAngle, nArcAngle);
					}

				}else if (nPartType == 0x5) {
					// line from the part offset to the stored end point
					final int nDataOffset = nFrameBlockId * 3;
					// lineParts has three ints per part: end x, end y, colour; the end point is
					// relative to the sprite origin like the start.
					int nEndX = this.spriteData.lineParts[nDataOffset];
					int nEndY = this.spriteData.lineParts[nDataOffset + 1];
					final int nColor = this.spriteData.lineParts[nDataOffset + 2];
					int nStartX = nPartOffsetX;
					int nStartY = nPartOffsetY;
					final byte b2 = this.getFlip();
					if (b2 == 1) {
						nStartX = -nStartX;
						nEndX = -nEndX;
					} else if (b2 == 2) {
						nStartY = -nStartY;
						nEndY = -nEndY;
					}
					final int x1 = nStartX + this.getX();
					final int x2 = nEndX + this.getX();
					final int y1 = nStartY + this.getY();
					final int y2 = nEndY + this.getY();
					g.setColor(nColor);
					g.drawLine(x1, y1, x2, y2);

				}else if ((nPartType == 7) || (nPartType == 9)){
					// rectangle
					final int nDataOffset = nFrameBlockId * 3;
					// rectParts has three ints per part: width, height, colour; type 7 is outlined
					// and 9 filled.
					final int nWidth = this.spriteData.rectParts[nDataOffset];
					final int nHeight = this.spriteData.rectParts[nDataOffset + 1];
					final int nColor = this.spriteData.rectParts[nDataOffset + 2];
					final boolean bFilled = (nPartType == 0x9);
					int nPartX = nPartOffsetX;
					int nPartY = nPartOffsetY;
					g.setColor(nColor);
					final byte b2 = this.getFlip();
					if (b2 == 1) {
						nPartX = -nPartX - nWidth;
					} else if (b2 == 2) {
						nPartY = -nPartY - nHeight;
					}
					final int drawX = nPartX + this.getX();
					final int drawY = nPartY + this.getY();
					if (bFilled) {
						g.fillRect(drawX, drawY, nWidth, nHeight);
					} else {
						g.drawRect(drawX, drawY, nWidth, nHeight);
					}

				}else if ((nPartType == 11)||(nPartType == 13)){
					// rounded rectangle
					final int nDataOffset = nFrameBlockId * 5;
					// roundRectParts has five ints per part: width, height, arc width, arc height,
					// colour; type 11 is outlined and 13 filled.
					final int nWidth = this.spriteData.roundRectParts[nDataOffset];
					final int nHeight = this.spriteData.roundRectParts[nDataOffset + 1];
					final int nArcWidth = this.spriteData.roundRectParts[nDataOffset + 2];
					final int nArcHeight = this.spriteData.roundRectParts[nDataOffset + 3];
					final int nColor = this.spriteData.roundRectParts[nDataOffset + 4];
					final boolean bFilled = (nPartType == 0xD);
					int nPartX = nPartOffsetX;
					int nPartY = nPartOffsetY;
					final byte b2 = this.getFlip();
					if (b2 == 1) {
						nPartX = -nPartX - nWidth;
					} else if (b2 == 2) {
						nPartY = -nPartY - nHeight;
					}
					final int drawX = nPartX + this.getX();
					final int drawY = nPartY + this.getY();
					g.setColor(nColor);
					if (bFilled) {
						g.fillRoundRect(drawX, drawY, nWidth, nHeight, nArcWidth, nArcHeight);
					} else {
						g.drawRoundRect(drawX, drawY, nWidth, nHeight, nArcWidth, nArcHeight);
					}
				}
			}
			graphics.setClip(nClipX, nClipY, nClipWidth, nClipHeight);
		}
	}

	protected abstract int getX();

	protected abstract int getY();

	/**
	 * Receives each frame's movement from advance, already negated on the flipped axis.
	 */
	protected abstract void translate(int dx, int dy);

	/**
	 * 0 means no flip, 1 mirrors horizontally and 2 vertically, in part positions, frame movement
	 * and tile drawing.
	 */
	protected abstract byte getFlip();

	/**
	 * setSequence calls activate; advance calls deactivate when a sequence with negative
	 * loopTarget passes its last frame.
	 */
	protected abstract void activate();

	protected abstract void deactivate();
}
