/*
 * Fixed table of 20 slots, each pairing a BitmapBuffer with an int resource id; ids start at -1.
 * Indexes are not range-checked.
 */
package jp.co.cymevan.library;

public final class BitmapCache {

	private int size;
	private BitmapBuffer[] slots;
	private int[] slotIds;

	public BitmapCache() {
		size = 20;
		slots = new BitmapBuffer[size];
		slotIds = new int[size];
		for (int i = 0; i < size; i++) {
			slotIds[i] = -1;
		}
	}

	public final int getSize() {
		return size;
	}

	public final BitmapBuffer getSlot(int index) {
		return slots[index];
	}

	public final void putSlot(int index, BitmapBuffer buffer, int resourceId) {
		slots[index] = buffer;
		slotIds[index] = resourceId;
	}
}
