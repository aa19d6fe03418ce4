/*
 * Lets threads add to and remove from one list at once: each overridden mutator runs inside a
 * block on one private lock, so two of them never interleave. Reads, iteration, set and
 * remove(Object) are inherited unchanged and take no lock.
 */
package com.elrorel.booyah.utils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * {@link ArrayList} implementation which syncs {@link #add(Object)},
 * {@link #addAll(Collection)}, {@link #clear()}, {@link #remove(int)} and
 * {@link #removeAll(Collection)}. used when there are both threads adds and removes
 */
public class ConcurrentArrayList<T> extends ArrayList<T> {

    /**
     * Each list has its own lock, shared by all seven overrides below.
     */
    private Object mutex = new Object();

    @Override
    public boolean add(T object) {
        synchronized (mutex) {
            return super.add(object);
        }
    }

    @Override
    public void add(int index, T object) {
        synchronized (mutex) {
            super.add(index, object);
        }
    };

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        synchronized (mutex) {
            return super.addAll(collection);
        }
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> collection) {
        synchronized (mutex) {
            return super.addAll(index, collection);
        }
    }

    @Override
    public void clear() {
        synchronized (mutex) {
            super.clear();
        }
    }

    @Override
    public T remove(int index) {
        synchronized (mutex) {
            // Returns the removed element. An index out of range throws inside the block, and the
            // lock is released as the exception leaves.
            return super.remove(index);
        }
    };

    @Override
    public boolean removeAll(Collection<?> collection) {
        synchronized (mutex) {
            return super.removeAll(collection);
        }
    }
}
