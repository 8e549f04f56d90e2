/*
 * Hands objects from one producer thread to one consumer thread through a lock-free
 * single-producer single-consumer queue, read with a plain Iterator. The consumer in hasNext polls
 * in a loop with a one-microsecond park between empty polls; a StreamEOF ends iteration, and
 * setException makes the loop close and rethrow. StreamRecord elements pass through as they are,
 * while any other object is wrapped in one reused StreamRecord.
 */
package io.zennenex.slipstream.reactive.api;

import io.zennenex.nucleon.shuffle.morphling.protocol.StreamRecord;
import io.zennenex.slipstream.reactive.message.StreamEOF;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.locks.LockSupport;

import org.jctools.queues.SpscUnboundedArrayQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MorphlingNonBlockingIterator implements Iterator {
    private Logger log = LoggerFactory.getLogger(MorphlingNonBlockingIterator.class);
    /**
     * Unbounded, growing in chunks of 1024 slots; it keeps its ordering guarantees only while a
     * single thread offers and a single thread polls.
     */
    public Queue<Object> queue = new SpscUnboundedArrayQueue(1024);
    /**
     * Shared by every wrapped element, so a wrapped record returned by next is overwritten by the
     * next non-record element and must be used before calling hasNext again.
     */
    private StreamRecord reuse = new StreamRecord();
    private boolean closed = false;
    private boolean foundNext = false;
    private Throwable exception = null;
    private Object next = null;

    private String iterName;

    public MorphlingNonBlockingIterator(String iterName) {
        this.iterName = iterName;
        log.info("Construct MorphlingNonBlockingIterator[{}]", iterName);
    }

    public void setQueue(Queue<Object> queue) {
        // Elements still in the replaced queue are no longer read.
        this.queue = queue;
    }

    public void writeObject(Object obj) {
        queue.offer(obj);
    }

    public void writeEOF(StreamEOF eof) {
        queue.offer(eof);
    }

    @Override
    public boolean hasNext() {
        Object obj;
        while (!foundNext && !closed) {
            throwExceptionIfNeeded();

            obj = queue.poll();
            if (obj != null) {
                if (obj instanceof StreamEOF) {
                    // end of data signal
                    log.info("MorphlingNonBlockingIterator[{}] ends in EOF signal.", iterName);
                    closeIfNeeded();
                    return false;
                } else if(obj instanceof StreamRecord) {
                    foundNext = true;
                    next = obj;
                    return true;
                } else {
                    // wrap a plain element in the reused record
                    foundNext = true;
                    reuse.replace(obj);
                    next = reuse;
                    return true;
                }
            } else {
                // A brief park instead of blocking keeps hand-off latency low while the consumer
                // thread keeps spinning.
                LockSupport.parkNanos(1000);
            }
        }
        return !closed;
    }

    @Override
    public Object next() {
        if(foundNext) {
            foundNext = false;
            return next;
        } else {
            if(this.hasNext()) {
                foundNext = false;
                return next;
            } else {
                throw new NoSuchElementException();
            }
        }
    }

    public void closeIfNeeded() {
        log.info("Close MorphlingNonBlockingIterator[{}]", iterName);
        closed = true;
    }

    public void setException(Throwable ex) {
        this.exception = ex;
    }

    private void throwExceptionIfNeeded() {
        if(this.exception != null) {
            closeIfNeeded();

            if(this.exception instanceof RuntimeException) {
                throw (RuntimeException) this.exception;
            } else {
                throw new RuntimeException(this.exception);
            }
        }
    }
}
