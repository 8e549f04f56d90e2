/*
 * Drains an Iterator on a dedicated single-thread executor, passing each element to the start
 * handler and then a StreamEOF once the iterator is exhausted. Before each element, the worker
 * waits while paused, while an optional output queue holds more than its limit, or while it is
 * more than RELAY_GAP elements ahead of the relayed count. Consumers raise that count through
 * incRelayed. stop() clears started, which every wait loop checks. A failure goes to
 * exceptionHandler and stops the pump.
 */
package io.zennenex.slipstream.reactive.controller;

import io.zennenex.slipstream.reactive.message.StreamEOF;
import io.zennenex.slipstream.reactive.util.HandlerFactory;
import io.vertx.core.Handler;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MorphlingIterPump implements Pump<Object>{
    private Logger log = LoggerFactory.getLogger(MorphlingIterPump.class);
    private String taskName;
    private volatile boolean started = false;
    private volatile boolean paused = false;
    /**
     * Raised from consumer threads through incRelayed and read by the worker, hence volatile.
     */
    private volatile int relayed = 0;
    /**
     * The worker waits while pumped − relayed is above 256, so up to 257 elements can be handed
     * out without being relayed.
     */
    private final int RELAY_GAP = 256;
    private Iterator iter;
    private ExecutorService worker;
    private Handler handler;
    private Handler<Throwable> exceptionHandler = HandlerFactory.NO_OP_HANDLER;

    //用于队列输入
    private Queue<Object> outputQueue = null;
    private int spscQueueFullSize = 0;
    /**
     * Written only by the worker thread.
     */
    private int pumped = 0;

    public MorphlingIterPump(String taskName, Iterator iter){
        if(iter==null){
            throw new NullPointerException("Iterator is null!");
        }
        this.iter = iter;
        this.taskName = String.valueOf(taskName);
        // The worker thread's name carries the task name, and a null name becomes "null".
        this.worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "MorphlingIterPump-" + this.taskName));
    }

    /**
     * The queue and its limit are read on every loop pass. A null queue disables the queue-size
     * wait.
     */
    public void setOutputQueue(Queue queue, int queueFullSize) {
        outputQueue = queue;
        spscQueueFullSize = queueFullSize;
    }

    @Override
    public Pump start(Handler<Object> handler){
        if(handler==null){
            throw new NullPointerException("Handler is null");
        }
        log.info("MorphlingIterPump[{}] start.", taskName);
        if (!started) {
            started = true;
            this.handler = handler;
            startTask();
        }
        return this;
    }

    @Override
    public Pump exceptionHandler(Handler<Throwable> handler){
        if(handler==null){
            throw new NullPointerException("Handler is null");
        }
        this.exceptionHandler = handler;
        return this;
    }

    @Override
    public Pump stop(){
        if(started){
            log.info("MorphlingIterPump[{}] stop.", taskName);
            started = false;
            paused = true;
            worker.shutdown();
        }
        return this;
    }

    @Override
    public Pump pause(){
        log.debug("MorphlingIterPump[{}] pause.", taskName);
        paused = true;
        return this;
    }

    @Override
    public Pump resume(){
        log.debug("MorphlingIterPump[{}] resume.", taskName);
        paused = false;
        return this;
    }

    @Override
    public void incRelayed() {
        this.relayed ++;
    }

    private void startTask(){
        worker.submit(() -> {
            try {
                while (started) {
                    try {
                        if (iter.hasNext()) {
                            // wait while paused; leave the task once stopped
                            while (paused) {
                                // Polls every microsecond while paused, and leaves the task as
                                // soon as the pump is stopped.
                                LockSupport.parkNanos(1000);
                                if (!started) return;
                            }
                            // 用于队列输入
                            boolean pauseByQueue = outputQueue != null && outputQueue.size() > spscQueueFullSize;
                            if (pauseByQueue) {
                                while (outputQueue.size() > spscQueueFullSize) {
                                    LockSupport.parkNanos(1000);
                                    if (!started) return;
                                }
                            }
                            // Parks 1 ns per pass while too far ahead of the consumer, so the wait
                            // is a near-busy spin.
                            while (pumped - relayed > RELAY_GAP) {
                                LockSupport.parkNanos(1);
                                if (!started) return;
                            }
                            // The handler runs on the worker thread, not on the caller of start().
                            handler.handle(iter.next());
                            pumped ++;
                        } else {
                            log.info("MorphlingIterPump[{}] has no more element, emit StreamEOF.", taskName);
                            // 队列发送EOF
                            handler.handle(new StreamEOF());
                            stop();
                            return;
                        }
                    }catch (Throwable err){
                        log.error("MorphlingIterPump[{}] caught exception.", taskName);
                        log.error("Exception caught in MorphlingIterPump. ", err);
                        exceptionHandler.handle(err);
                        stop();
                    }
                }
            } catch (Throwable throwable) {
                log.warn("Failed in addVersionAndSubmitTask", throwable);
            }
        });
    }
}
