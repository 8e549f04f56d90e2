/*
 * Counts registered futures that have not yet completed and forwards each outcome as it completes,
 * in completion order, to the success or exception handler. When the count reaches capacity,
 * fullHandler is called. When a completion brings it down to exactly drain, drainHandler is
 * called. Both handlers receive the counter itself.
 */
package io.zennenex.slipstream.reactive.controller;

import io.vertx.core.Future;
import io.vertx.core.Handler;

public class FutureCounterDisordered<T> implements FutureCounter<T>{
    private int capacity = 0;
    private int drain = 0;
    private int size = 0;
    private Handler fullHandler;
    private Handler drainHandler;
    private Handler<T> successHandler;
    private Handler<Throwable> exceptionHandler;

    /**
     * The full, drain and success handlers are required. A missing exception handler becomes a
     * no-op.
     */
    public FutureCounterDisordered(int capacity, int drain, Handler fullHandler, Handler drainHandler, Handler successHandler, Handler exceptionHandler){
        if(fullHandler==null || drainHandler==null || successHandler==null){
            throw new NullPointerException();
        }
        this.capacity = capacity;
        this.drain = drain;
        this.fullHandler = fullHandler;
        this.drainHandler = drainHandler;
        this.successHandler = successHandler;
        this.exceptionHandler = exceptionHandler!=null ? exceptionHandler : e->{return;};
    }

    @Override
    public boolean isFull() {
        return this.size >= capacity;
    }

    @Override
    public boolean isDrain() {
        return this.size <= drain;
    }

    @Override
    public boolean isEmpty() {
        return this.size == 0;
    }

    @Override
    public Future<T> registerFuture(Future<T> future) {
        // The count is raised before the check, so the new future counts toward capacity. With
        // capacity 4, the fourth registration calls fullHandler, and so does every further one
        // while size stays at 4 or more.
        size ++;
        if(isFull()){
            fullHandler.handle(this);
        }
        future.onComplete(ar -> {
            if(ar.succeeded()){
                successHandler.handle(ar.result());
            }else{
                exceptionHandler.handle(ar.cause());
            }
            // The count drops only after the result handler has run.
            decreaseFuture();
        });
        return future;
    }

    public void decreaseFuture(){
        size--;
        // Equality rather than <= fires once per downward pass. With drain 2, going 3→2 fires and
        // going 2→1 does not.
        if(size == drain){
            drainHandler.handle(this);
        }
    }
}
