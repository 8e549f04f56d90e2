/*
 * A queue that never holds an element. offer returns false, so AbstractQueue.add throws
 * IllegalStateException, while poll and peek return null as for any empty queue.
 */
package io.zennenex.slipstream.reactive.client.hbase.cache;

import java.util.AbstractQueue;
import java.util.Collections;
import java.util.Iterator;

/**
 * A queue that stays empty: whatever is offered is dropped.
 */
public class EmptyQueue<E> extends AbstractQueue<E> {

    @Override
    public Iterator<E> iterator() {
        return Collections.emptyIterator();
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public boolean offer(E e) {
        return false;
    }

    @Override
    public E poll() {
        return null;
    }

    @Override
    public E peek() {
        return null;
    }
}
