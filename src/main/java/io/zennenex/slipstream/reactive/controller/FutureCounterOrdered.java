/*
 * Counts in-flight futures like the unordered counter, but hands successful results to
 * successHandler in registration order. Each future gets a sequence number. Results that finish
 * ahead of their turn wait in a priority queue keyed by that number until every earlier number has
 * been emitted. Failures go straight to exceptionHandler. Futures already complete at registration
 * take a number but never touch pendingSize or the full and drain handlers.
 */
package io.zennenex.slipstream.reactive.controller;

import io.zennenex.slipstream.reactive.util.HandlerFactory;
import io.vertx.core.Future;
import io.vertx.core.Handler;

import java.util.Comparator;
import java.util.PriorityQueue;

public class FutureCounterOrdered<T> implements FutureCounter<T> {
    private int capacity = 0;
    private int drain = 0;
    private int pendingSize = 0;
    /**
     * Next sequence number to hand out.
     */
    private int futureSeq = 0;
    /**
     * Sequence number whose result must be emitted next.
     */
    private int nextEmitSeq = 0;
    // 乱序的结果集, key为原始顺序, 保证输出结果的有序性
    private PriorityQueue<PendingHolder<T>> pendingInvoke = new PriorityQueue<>(Comparator.comparingInt(a -> a.seq));

    private Handler fullHandler;
    private Handler drainHandler;
    private Handler<T> successHandler;
    private Handler<Throwable> exceptionHandler;

    /**
     * Only the full and drain handlers are required. A missing success handler becomes
     * NO_OP_HANDLER, and a missing exception handler becomes a no-op lambda.
     */
    public FutureCounterOrdered(int capacity, int drain, Handler fullHandler, Handler drainHandler, Handler<T> successHandler, Handler exceptionHandler){
        if(fullHandler==null || drainHandler==null){
            throw new NullPointerException();
        }
        this.capacity = capacity;
        this.drain = drain;
        this.fullHandler = fullHandler;
        this.drainHandler = drainHandler;
        this.successHandler = successHandler != null ? successHandler : HandlerFactory.NO_OP_HANDLER;
        this.exceptionHandler = exceptionHandler != null ? exceptionHandler : e->{return;};
    }

    @Override
    public boolean isFull() {
        return pendingSize >= capacity;
    }

    @Override
    public boolean isDrain() {
        return this.pendingSize <= drain;
    }

    @Override
    public boolean isEmpty() {
        return this.pendingSize == 0;
    }

    /**
     * Emits buffered results while the smallest buffered number is the next one due. With 2, 3 and
     * 5 buffered and 2 due, it emits 2 and 3, then stops with 4 due and 5 still waiting.
     */
    private void invokeIfPossible() {
        while (pendingInvoke.size() > 0 && pendingInvoke.peek().seq == nextEmitSeq) {
            successHandler.handle(pendingInvoke.poll().value);
            nextEmitSeq ++;
        }
    }

    /**
     * 处理有序结果输出
     * @return 如果可以立即输出, 则返回true, 否则返回false
     */
    private boolean handleSuccessFuture(T result, int seq) {
        if (seq == nextEmitSeq) {
            // 可以直接输出
            successHandler.handle(result);
            nextEmitSeq ++;
            invokeIfPossible(); // 尝试继续后续输出
            return true;
        } else {
            // 未到自己的输出节点, 放入乱序集合, 等待前序完成
            pendingInvoke.add(new PendingHolder<>(result, seq));
            return false;
        }
    }

    @Override
    public Future<T> registerFuture(Future<T> future) {
        // A completed future is handled inline: its number is taken directly, without
        // increateFuture, so it adds nothing to pendingSize.
        if (future.isComplete()) {
            int seq = futureSeq ++;
            T result = future.result();
            if(future.succeeded()){
                // 处理有序
                handleSuccessFuture(result, seq);
            }else{
                exceptionHandler.handle(future.cause());
            }
        } else {
            int seq = increateFuture();
            future.onComplete(ar -> {
                // The count is lowered before the result is handled, so drainHandler can run
                // before this result is emitted or buffered.
                decreaseFuture();
                if(ar.succeeded()){
                    // 处理有序
                    handleSuccessFuture(ar.result(), seq);
                }else{
                    exceptionHandler.handle(ar.cause());
                }
            });
        }
        return future;
    }

    public void decreaseFuture(){
        pendingSize--;
        if(pendingSize == drain){
            drainHandler.handle(this);
        }
    }

    /**
     * Raises the count and reserves the sequence number in one step. The full check sees the new
     * count, so with capacity 3 the third pending future calls fullHandler.
     */
    public int increateFuture(){
        pendingSize ++;
        int seq = futureSeq ++;
        if(isFull()){
            fullHandler.handle(this);
        }
        return seq;
    }

    /**
     * Pairs a buffered result with its sequence number. The queue's comparator orders holders by
     * seq.
     */
    private class PendingHolder<T> {
        public T value;
        public int seq;

        PendingHolder(T value, int seq) {
            this.value = value;
            this.seq = seq;
        }
    }
}
