/*
 * Holds up to 1000 sprites in a packed array and paints them as one sprite. add fills the first
 * empty slot, remove shifts later entries down, and paint walks from the highest slot to slot 0,
 * so slot 0 is drawn last.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EntityList extends Sprite {
	private Sprite[] items = new Sprite[1000];
	public int count;
	private int lastIndex = -1;

	public final Sprite get(int index) {
		return index >= count ? null : items[index];
	}

	public final int copyTo(Sprite[] dest, int offset) {
		System.arraycopy(items, 0, dest, offset, count);
		return offset + count;
	}

	public final void paint(Graphics g) {
		for (int i = count - 1; i >= 0; --i) {
			if (items[i] != null) {
				items[i].paint(g);
			}
		}

	}

	/**
	 * When all 1000 slots are full the sprite is not stored and count stays the same.
	 */
	public final void add(Sprite sprite) {
		synchronized (items) {
			for (int i = 0; i < items.length; ++i) {
				if (items[i] == null) {
					items[i] = sprite;
					++count;
					break;
				}
			}
		}
	}

	public final void remove(Sprite sprite) {
		synchronized (items) {
			int i = 0;
			while (i < items.length) {
				if (items[i] != sprite) {
					++i;
					continue;
				}

				--count;
				if (i == lastIndex) {
					lastIndex = -1;
				}
				break;
			}

			// shift the following entries down by one slot
			for (; i < items.length && items[i] != null; ++i) {
				items[i] = items[i + 1];
			}

			items[count] = null;
			if (count == 0) {
				lastIndex = -1;
			}
		}

		System.gc();
	}
}
