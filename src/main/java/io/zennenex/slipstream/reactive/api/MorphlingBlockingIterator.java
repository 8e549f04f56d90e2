/*
 * Bridges asynchronous writers to a thread that pulls with a plain Iterator. Each writeObject
 * queues the object with a promise that completes only when next hands the object out, so a writer
 * can wait on the returned future to learn its object was consumed. writeEOF queues a marker
 * without a promise that ends iteration, and setException makes the reader's next hasNext loop
 * close the iterator and rethrow. The reader waits in short timed polls, so writers and the reader
 * may run on different threads.
 */
package io.zennenex.slipstream.reactive.api;

import io.zennenex.slipstream.reactive.message.StreamEOF;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.impl.ContextInternal;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class MorphlingBlockingIterator implements Iterator {
    private Logger log = LoggerFactory.getLogger(MorphlingBlockingIterator.class);
    private LinkedBlockingQueue<PromiseObjWrapper> queue = new LinkedBlockingQueue<>();
    private boolean closed = false;
    private boolean foundNext = false;
    private Throwable exception = null;
    private PromiseObjWrapper next = null;
    private ContextInternal context;

    private String iterName;

    public MorphlingBlockingIterator(String iterName) {
        this.iterName = iterName;
        log.info("Construct MorphlingBlockingIterator[{}]", iterName);
    }

    public void setContext(ContextInternal context) {
        this.context = context;
    }

    public Future writeObject(Object obj) {
        // Using the set context's promise ties completion to that Vert.x context; without a
        // context a plain promise is used.
        Promise p = context != null ? context.promise() : Promise.promise();
        queue.offer(new PromiseObjWrapper(p, obj));
        return p.future();
    }

    public void writeEOF(StreamEOF eof) {
        // A null promise is what hasNext treats as end of data, so the EOF object itself is never
        // returned by next.
        queue.offer(new PromiseObjWrapper(null, eof));
    }

    @Override
    public boolean hasNext() {
        PromiseObjWrapper obj;
        while (!foundNext && !closed) {
            throwExceptionIfNeeded();
            try {
                // The 200 ms timeout bounds each wait, so a pending exception or a close is
                // noticed within about that time even when nothing arrives.
                obj = queue.poll(200, TimeUnit.MILLISECONDS);
                if (obj == null) continue;

                if (obj.promise != null) {
                    // consume next element as input
                    next = obj;
                    foundNext = true;
                } else {
                    // end of data signal
                    log.info("MorphlingBlockingIterator[{}] ends in EOF signal.", iterName);
                    closeIfNeeded();
                    return false;
                }
            } catch (InterruptedException e) {
                // The interrupt is kept, so the reader can tell it from the end of data.
                Thread.currentThread().interrupt();
                closeIfNeeded();
            }
        }
        // Reached once an element is held or the iterator is closed, including after an interrupt;
        // it answers true only while open.
        return !closed;
    }

    @Override
    public Object next() {
        if(foundNext) {
            PromiseObjWrapper rv = next;
            foundNext = false;
            // Completing here, not when the object was queued, is what tells the writer its object
            // has been taken.
            rv.promise.complete();
            return rv.object;
        } else {
            if(this.hasNext()) {
                PromiseObjWrapper rv = next;
                foundNext = false;
                rv.promise.complete();
                return rv.object;
            } else {
                throw new NoSuchElementException();
            }
        }
    }

    public void closeIfNeeded() {
        log.info("Close MorphlingBlockingIterator[{}]", iterName);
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

    private class PromiseObjWrapper {
        public Promise promise;
        public Object object;

        PromiseObjWrapper(Promise p, Object obj) {
            this.promise = p;
            this.object = obj;
        }
    }
}
