package com.calvodex.apminsight.agent.sequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A small bounded collection: it keeps at most the capacity given at construction, and further
 * elements are ignored, as is an element equal to one already kept.
 */
public class SequenceBag<E> implements Iterable<E> {

    private final int capacity;
    private final List<E> elements;

    public SequenceBag(int capacity) {
        this.capacity = capacity;
        this.elements = new ArrayList<E>();
    }

    /**
     * Returns false when the bag is already full or holds an equal element, and the element was
     * not kept.
     */
    public synchronized boolean add(E element) {
        if (elements.size() >= capacity || elements.contains(element)) {
            return false;
        }
        return elements.add(element);
    }

    public synchronized int size() {
        return elements.size();
    }

    public synchronized boolean isEmpty() {
        return elements.isEmpty();
    }

    /**
     * Iterates over a snapshot, so adds during the iteration are not seen.
     */
    @Override
    public synchronized Iterator<E> iterator() {
        return new ArrayList<E>(elements).iterator();
    }
}
