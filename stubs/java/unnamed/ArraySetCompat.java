/*
 * Stand-in for outside code: a set kept in two arrays, the hashes in ascending order and the
 * elements beside them.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

public class ArraySetCompat<E> extends AbstractSet<E> {
    public int[] hashes = ArraySetConstants.EMPTY_INTS;
    public Object[] array = ArraySetConstants.EMPTY_OBJECTS;
    private int size;

    @Override
    public boolean add(E element) {
        int hash = Objects.hashCode(element);
        int index = 0;
        while (index < size && hashes[index] < hash) {
            index++;
        }
        for (int i = index; i < size && hashes[i] == hash; i++) {
            if (Objects.equals(array[i], element)) {
                return false;
            }
        }
        if (size == hashes.length) {
            int capacity = Math.max(4, size * 2);
            hashes = Arrays.copyOf(hashes, capacity);
            array = Arrays.copyOf(array, capacity);
        }
        System.arraycopy(hashes, index, hashes, index + 1, size - index);
        System.arraycopy(array, index, array, index + 1, size - index);
        hashes[index] = hash;
        array[index] = element;
        size++;
        return true;
    }

    @Override
    public Iterator<E> iterator() {
        // This iterator has no remove, so remove and clear, which AbstractSet runs through the
        // iterator, throw UnsupportedOperationException here, unlike the library's ArraySet, which
        // supports removal.
        return new Iterator<E>() {
            private int next;

            @Override
            public boolean hasNext() {
                return next < size;
            }

            @Override
            @SuppressWarnings("unchecked")
            public E next() {
                if (next >= size) {
                    throw new NoSuchElementException();
                }
                return (E) array[next++];
            }
        };
    }

    @Override
    public int size() {
        return size;
    }
}
