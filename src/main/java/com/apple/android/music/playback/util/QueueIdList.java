/*
 * Stores queue ids in a long array plus a count of used slots. Inserts and removals shift the tail
 * with System.arraycopy, so they cost time in proportion to the elements after the index. Growth
 * at least doubles the array.
 */
package com.apple.android.music.playback.util;

import java.util.Arrays;

/**
 * A growable list of queue ids, kept as primitive longs.
 */
public final class QueueIdList {

    private long[] ids;
    private int size;

    public QueueIdList() {
        this(16);
    }

    public QueueIdList(int capacity) {
        // A capacity of zero or less still allocates one slot.
        ids = new long[Math.max(capacity, 1)];
    }

    public int size() {
        return size;
    }

    public long get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
        return ids[index];
    }

    public void add(long id) {
        insert(size, id);
    }

    public void insert(int index, long id) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
        ensureCapacity(size + 1);
        // Moves the size - index elements from index up by one. When index equals size this copies
        // nothing, which is how add appends.
        System.arraycopy(ids, index, ids, index + 1, size - index);
        ids[index] = id;
        size++;
    }

    public long removeAt(int index) {
        long id = get(index);
        // Shifts the later elements down over the removed slot; the stale copy left at the old
        // last position lies beyond size and is never read.
        System.arraycopy(ids, index + 1, ids, index, size - index - 1);
        size--;
        return id;
    }

    public int indexOf(long id) {
        for (int i = 0; i < size; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public void clear() {
        // Only the count is reset; the array keeps its length and its old values, which later
        // inserts overwrite.
        size = 0;
    }

    public void ensureCapacity(int capacity) {
        if (capacity > ids.length) {
            ids = Arrays.copyOf(ids, Math.max(capacity, ids.length * 2));
        }
    }
}
