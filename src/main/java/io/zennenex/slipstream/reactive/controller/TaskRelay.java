/*
 * Ties every allocated FutureCounter to one input ReadStream. Any counter reaching capacity pauses
 * the stream. The stream resumes only when every counter is at or below its drain level. allDone()
 * reports whether all counters are empty. The shared full and drain handlers are passed to each
 * counter, so they see the whole list.
 */
package io.zennenex.slipstream.reactive.controller;

import io.vertx.core.Handler;
import io.vertx.core.streams.ReadStream;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskRelay implements Relay {
    private Logger log = LoggerFactory.getLogger(TaskRelay.class);
    private String jobName;
    /**
     * Copy-on-write lets the drain handler and allDone iterate while counters are being added.
     */
    private List<FutureCounter> allocatedQueue = new CopyOnWriteArrayList<>();

    private ReadStream inputStream;
    private Handler<Void> endHandler;
    private AtomicBoolean inputStreamPaused = new AtomicBoolean(false);

    public TaskRelay(String jobName){
        this.jobName = String.valueOf(jobName);
    }

    /**
     * compareAndSet makes several counters filling up together call pause() only once until the
     * next resume.
     */
    private Handler fullHandler =(_obj -> {
        if(inputStreamPaused.compareAndSet(false, true)){
            inputStream.pause();
        }
    });

    /**
     * With two counters, when one drops to drain while the other is still above it, the stream
     * stays paused. It resumes on a later drain call that finds both counters drained.
     */
    private Handler drainHandler =(_obj -> {
        if(inputStreamPaused.get()){
            for(FutureCounter counter: allocatedQueue){
                if(!counter.isDrain()){
                    return;
                }
            }
            if(inputStreamPaused.compareAndSet(true, false)){
                inputStream.resume();
            }
        }
    });

    @Override
    public FutureCounter allocateQueue(String name, int capacity, int drain, boolean ordered, Handler successHandler, Handler<Throwable> errorHandler){
        log.info("TaskRelay[{}] allocateQueue: {}, capacity={}, drain={}", jobName, name, capacity, drain);
        // Counters capture the shared handlers, which call inputStream, so the stream has to be
        // registered first.
        if(inputStream==null){
            throw new NullPointerException("input Stream is null!");
        }
        FutureCounter fc = ordered ? new FutureCounterOrdered(capacity, drain, fullHandler, drainHandler, successHandler, errorHandler)
                                   : new FutureCounterDisordered(capacity, drain, fullHandler, drainHandler, successHandler, errorHandler);
        allocatedQueue.add(fc);
        return fc;
    }

    @Override
    public void registerInputStream(ReadStream inputStream){
        this.inputStream = inputStream;
    }

    private void schedule(){

    }
    /**
     * Returns true when no counter has been allocated.
     */
    public boolean allDone(){
        for(Iterator<FutureCounter> iter = allocatedQueue.iterator(); iter.hasNext(); ){
            if(!iter.next().isEmpty()){
                return false;
            }
        }
        return true;
    }
}
