/*
 * Keeps a last-in-first-out stack of ints in a ManagedIntArray, with mCount marking the top. Pop
 * and reset only lower the count, so older values stay in the array until later pushes overwrite
 * them.
 */
package com.facebook.common.collectlite;

import java.util.EmptyStackException;

public class IntStack {
    private int mCount = 0;
    private final ManagedIntArray mDelegate;

    public IntStack(int initialCapacity) {
        this.mDelegate = ManagedIntArray.createWithInitialCapacity(initialCapacity);
    }

    public int getAt(int index) {
        // Indexes count from the bottom of the stack; slots at or past mCount may still hold
        // popped values, so they are rejected.
        if (index >= 0 && index < this.mCount) {
            return this.mDelegate.get(index);
        }
        throw new IndexOutOfBoundsException();
    }

    public int peek() {
        if (this.mCount != 0) {
            return this.mDelegate.get(this.mCount - 1);
        }
        throw new EmptyStackException();
    }

    public int pop() {
        if (this.mCount != 0) {
            int value = this.mDelegate.get(this.mCount - 1);
            this.mCount--;
            return value;
        }
        throw new EmptyStackException();
    }

    public void push(int value) {
        // Reuse slots left in the backing array after pop() or reset().
        if (this.mCount < this.mDelegate.mLength) {
            this.mDelegate.mArray[this.mCount] = value;
        } else {
            this.mDelegate.add(value);
        }
        this.mCount++;
    }

    public void reset() {
        this.mCount = 0;
    }

    public int size() {
        return this.mCount;
    }
}
