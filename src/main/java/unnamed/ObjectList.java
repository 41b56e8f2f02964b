/*
 * Append-only array list: add doubles the array when it is full, and entries past size stay null.
 */
package unnamed;

/**
 * Growable list of objects; size and the backing array are read directly.
 */
public final class ObjectList {
	public Object[] items = new Object[8];
	public int size;

	public final void add(Object o) {
		if (size == items.length) {
			// Capacity goes 8, 16, 32 and so on.
			Object[] grown = new Object[size * 2];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		items[size++] = o;
	}

	public final Object get(int index) {
		return items[index];
	}
}
