/*
 * Fixed-size int array where -1 marks an empty entry, plus an int tag. get returns -1 for indexes
 * out of range, while set does no checks. copyTo and clone give the target a new array holding the
 * source's data, length and tag.
 */
package jp.co.cymevan.library;

import java.util.Arrays;

public final class IntTable {
    private int[] data;
    private int length;
    private int tag;

    public IntTable(int size) {
        super();
        this.init(0, size);
    }

    private void init(int tag, int size) {
        this.tag = tag;
        this.data = new int[size];
        this.length = size;
        this.clear();
    }

    private void copyFrom(IntTable other) {
        // Re-initializing to the source's size first discards the target's old contents and size.
        this.init(other.tag, other.length);
        System.arraycopy(other.data, 0, this.data, 0, this.length);
    }

    public final int get(int index) {
        // With length 4, both get(4) and get(-1) return -1, the same as an empty entry.
        return index < 0 || this.data.length <= index ? -1 : this.data[index];
    }

    public final void clear() {
        Arrays.fill(this.data, -1);
    }

    public final void set(int index, int value) {
        this.data[index] = value;
    }

    public final void copyTo(IntTable target) {
        target.copyFrom(this);
    }

    public final int getLength() {
        return this.length;
    }

    public final void setTag(int tag) {
        this.tag = tag;
    }

    public final int getTag() {
        return this.tag;
    }

    @Override
    public final Object clone() {
        // The empty table's zero-length array is replaced by copyFrom.
        IntTable obj = new IntTable(0);
        obj.copyFrom(this);
        return obj;
    }

    @Override
    public final String toString() {
        return Arrays.toString(this.data);
    }

}
