// Stand-in for collectlite's ManagedIntArray (the library isn't served here): a growable int array whose
// backing array (mArray) and used length (mLength) are open to the package, as IntStack uses them.
package com.facebook.common.collectlite;

import java.util.Arrays;

public class ManagedIntArray {
    int[] mArray;
    int mLength;

    private ManagedIntArray(int initialCapacity) {
        mArray = new int[initialCapacity];
    }

    public static ManagedIntArray createWithInitialCapacity(int initialCapacity) {
        return new ManagedIntArray(initialCapacity);
    }

    public int get(int index) {
        if (index < 0 || index >= mLength) {
            throw new IndexOutOfBoundsException();
        }
        return mArray[index];
    }

    public void add(int value) {
        if (mLength == mArray.length) {
            // Doubles the capacity (at least one slot) when full.
            mArray = Arrays.copyOf(mArray, Math.max(1, mArray.length * 2));
        }
        mArray[mLength++] = value;
    }
}
