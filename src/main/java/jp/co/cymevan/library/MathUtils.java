/*
 * Stateless integer helpers for range clamping, cyclic wrapping, linear searches over arrays, and
 * reading or setting bits in byte arrays, where bit 0 is the lowest bit of each byte.
 */
package jp.co.cymevan.library;

public final class MathUtils {
    /**
     * The lower bound is fixed at 0 and checked first, so a negative upper bound wins: clamp(5,
     * -1) gives -1.
     */
    public static int clamp(int value, int upper) {
        if (value < 0) {
            value = 0;
        }
        if (upper < value) {
            value = upper;
        }
        return value;
    }

    /**
     * Wraps into 0..count using modulus count + 1, and shifts negative remainders up because
     * Java's % keeps the dividend's sign: wrap(5, 3, 0) gives 1 and wrap(-1, 3, 0) gives 3. A
     * count of -1 makes the modulus zero and throws ArithmeticException.
     */
    public static int wrap(int value, int count, int offset) {
        int modulus = count + 0 + 1;
        int remainder = (value + offset + 0) % modulus;

        if (remainder < 0) {
            remainder += modulus;
        }

        return remainder + 0;
    }

    /**
     * The sum is formed in long so base + offset cannot overflow int before it is clamped; if
     * minimum exceeds maximum, maximum wins.
     */
    public static int clampOffset(int base, int minimum, int maximum, int offset) {
        long total = (long) base + offset;
        if (total < minimum) {
            total = minimum;
        }

        if (maximum < total) {
            total = maximum;
        }

        return (int) total;
    }

    public static int indexOf(int[] array, int target) {
        int length = array.length;

        for (int i = 0; i < length; i++) {
            if (array[i] == target) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Zero entries are skipped but negative ones are not, so this returns the index of the
     * smallest nonzero value, or -1 when the array is empty or all zero.
     */
    public static int indexOfMinPositive(long[] values) {
        long min = Long.MAX_VALUE;
        int idx = -1;

        int length = values.length;
        for (int i = 0; i < length; i++) {
            if (values[i] != 0 && values[i] < min) {
                min = values[i];
                idx = i;
            }
        }

        return idx;
    }

    public static int countNonNull(String[] items) {
        int count = 0;

        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                count++;
            }
        }

        return count;
    }

    /**
     * Searches the range [start, end) with equals, where null matches only null.
     */
    public static int indexOfStringFrom(String[] items, int end, String target, int start) {
        for (int i = start; i < end; i++) {
            boolean matches = items[i] == null ? target == null : items[i].equals(target);
            if (matches) {
                return i;
            }
        }

        return -1;
    }

    public static int indexOfString(String[] items, String target) {
        return indexOfStringFrom(items, items.length, target, 0);
    }

    /**
     * Bit i is in byte i / 8 under mask 1 << (i % 8), so bit 10 is mask 0x04 of data[1].
     */
    public static boolean getBit(byte[] data, int bitIndex) {
        if (bitIndex < 0) {
            return false;
        }

        return (data[bitIndex / 8] & (1 << (bitIndex & 0x7))) != 0;
    }

    public static int clampOffsetNegated(int value, int limit, int offset) {
        return clampOffset(value, 0, limit, -offset);
    }

    public static void setBit(byte[] data, int bitIndex) {
        if (bitIndex >= 0) {
            data[bitIndex / 8] |= (1 << (bitIndex & 0x7));
        }
    }
}
