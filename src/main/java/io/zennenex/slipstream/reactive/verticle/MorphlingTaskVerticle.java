/*
 * Runs each input item through a subclass's asynchronous processData and hands the results to its
 * emitData. A MorphlingInputStream pulls items from the input iterator, and each one is registered
 * as a future with a TaskRelay FutureCounter queue. The queue callback sends MorphlingEvent values
 * to the output iterator, writes end-of-stream and undeploys, and passes everything else to
 * emitData. The processor is started first, and the queue and input handler are installed only
 * after that start succeeds.
 */
package io.zennenex.slipstream.reactive.verticle;

import io.zennenex.nucleon.morphling.LatencyEvent;
import io.zennenex.nucleon.shuffle.morphling.protocol.MorphlingEvent;
import io.zennenex.nucleon.shuffle.morphling.protocol.WaterMarkEvent;
import io.zennenex.slipstream.reactive.api.AsyncMgt;
import io.zennenex.slipstream.reactive.api.MorphlingNonBlockingIterator;
import io.zennenex.slipstream.reactive.controller.FutureCounter;
import io.zennenex.slipstream.reactive.controller.TaskRelay;
import io.zennenex.slipstream.reactive.message.StreamEOF;
import io.zennenex.slipstream.reactive.service.SlipstreamRXOptions;
import io.zennenex.slipstream.reactive.stream.MorphlingInputStream;
import io.zennenex.slipstream.reactive.util.ConfUtil;
import io.zennenex.slipstream.reactive.util.PromiseUtil;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;

import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MorphlingTaskVerticle extends AbstractVerticle {
    private Logger log = LoggerFactory.getLogger(MorphlingTaskVerticle.class);
    private MorphlingNonBlockingIterator outputIterator;
    Iterator inputIterator;
    private MorphlingInputStream inputStream;
    private Properties jobConf;
    private long startTimeout;
    boolean forwardOrder;
    String jobName;
    Handler<Throwable> errorHandler;
    TaskRelay taskRelay;
    private int taskQueueCapacity;
    private int taskQueueDrain;
    private AsyncMgt processor;

    public MorphlingTaskVerticle(SlipstreamRXOptions options, String morphlingJobName, Iterator<Object> inputItr,
                                 AsyncMgt processor, Properties jobConf) {
        this.jobConf = jobConf;
        // Job configuration overrides the option defaults, and an absent or unparsable value falls
        // back to the option.
        this.startTimeout = ConfUtil.getLong(this.jobConf, "slipstream.rx.job.start.timeout.ms").orElse(options.getJobStartTimeout());
        this.jobName = morphlingJobName;
        this.inputIterator = inputItr;
        this.taskQueueCapacity = ConfUtil.getInt(this.jobConf, "slipstream.rx.job.udf.capacity.size").orElse(options.getUdfCapacitySize());
        this.taskQueueDrain = ConfUtil.getInt(this.jobConf, "slipstream.rx.job.udf.drain.size").orElse(options.getUdfDrainSize());
        // Defaults to true. It decides whether the input stream gets this verticle's context, and
        // it is also passed to the task queue.
        this.forwardOrder = ConfUtil.getBoolean(this.jobConf, "slipstream.rx.job.udf.forward.order").orElse(true);
        this.taskRelay = new TaskRelay(this.jobName);
        // The lambda reads outputIterator only when it runs, so it sees the iterator assigned at
        // the end of the constructor.
        this.errorHandler = (err) -> {
            log.error("Exception caught in MorphlingTaskVerticle.", err);

            this.outputIterator.setException(err);

            this.undeploy();
        };
        this.processor = processor;
        this.outputIterator = new MorphlingNonBlockingIterator(String.format("%s-%s", morphlingJobName, "TaskIterator"));
    }

    @Override
    public void start(Promise<Void> startPromise) {
        /**
         * Timer that stops the verticle and fails startPromise if it is not
         * completed within startTimeout milliseconds.
         */
        this.vertx.setTimer(this.startTimeout, time -> {
            // The isComplete check and tryFail skip the timeout when start has already finished,
            // and stop's own outcome is discarded.
            if (!startPromise.future().isComplete()) {
                try {
                    stop(Promise.promise());
                } catch (Throwable e) {
                    log.error("Stop UDTF failed.", e);
                }

                Exception timeout = new TimeoutException(String.format("Start time exceeds %s ms.", this.startTimeout));

                log.error("UDTF start failed by timeout.", timeout);

                startPromise.tryFail(timeout);
            }
        });

        this.inputStream = new MorphlingInputStream(String.format("%s-%s", this.jobName, UUID.randomUUID()), this.forwardOrder ? this.context : null, inputIterator);
        // Points the pump at the queue that the output iterator reads.
        if (this.outputIterator != null)
            this.inputStream.pump.setOutputQueue(this.outputIterator.queue, 200);

        this.taskRelay.registerInputStream(this.inputStream);
        processor.setVertx(vertx);
        // startPromise follows the processor's start. On success the task queue and input handler
        // are installed; on failure the verticle is stopped and the failure is relayed.
        PromiseUtil.handleAsync(startPromise, processor
                .start()
                .compose(aVoid -> {
                    FutureCounter taskQueue = this.taskRelay.allocateQueue(
                            String.format("UDTFQueue-%s", this.jobName),
                            this.taskQueueCapacity,
                            this.taskQueueDrain,
                            this.forwardOrder,
                            (Object obj) -> {
                                // MorphlingEvent values go to the output unchanged. A null value
                                // fails every instanceof test and reaches emitData.
                                if (obj instanceof MorphlingEvent) {
                                    emitEvent((MorphlingEvent) obj);
                                } else if (obj instanceof StreamEOF) {
                                    this.outputIterator.writeEOF((StreamEOF) obj);
                                    this.undeploy();
                                } else {
                                    emitData(obj);
                                }
                            },
                            this.errorHandler);
                    this.inputStream.handler(data -> {
                        // Only watermark, latency and end-of-stream items bypass processData.
                        // Unlike in the join verticle, a CheckpointBarrier goes through
                        // processData.
                        if (data instanceof WaterMarkEvent || data instanceof LatencyEvent || data instanceof StreamEOF) {
                            taskQueue.registerFuture(Future.succeededFuture(data));
                        } else {
                            taskQueue.registerFuture(processData(data));
                        }
                    });
                    return Future.succeededFuture();
                }, (throwable) -> {

                    log.error("Start Processor failed.", throwable);

                    try {
                        stop(Promise.promise());
                    } catch (Throwable e) {
                        log.error("Stop Processor failed.", e);
                    }

                    return Future.failedFuture(throwable);
                }));
    }

    private void undeploy() {
        // Undeploy needs both a Vert.x instance and a deployment ID, and a failed undeploy is only
        // logged.
        if (this.vertx != null && this.deploymentID() != null) {
            this.vertx.undeploy(this.deploymentID()).onComplete(result -> {
                if (!result.succeeded()) {
                    log.error("Caused by", result.cause());
                }
            });
        }
    }

    @Override
    public void stop(Promise<Void> stopPromise) throws Exception {
        log.info("Stop task verticle");
        // inputStream is null if stop runs before start. The pump is stopped before the processor.
        if (this.inputStream != null)
            this.inputStream.pump.stop();
        PromiseUtil.handleAsync(stopPromise, processor.stop());
    }

    /**
     * Every MorphlingEvent result from the task queue passes through here, and subclasses can also
     * call it directly.
     */
    public void emitEvent(MorphlingEvent event) {
        if (outputIterator != null)
        outputIterator.writeObject(event);
    }

    /**
     * Consumers read events, end-of-stream and the error set by errorHandler from this iterator.
     */
    public Iterator getBlockingIterator() {
        return outputIterator;
    }

    /**
     * Called by the task queue callback for each result that is neither a MorphlingEvent nor
     * end-of-stream, including null.
     */
    public abstract void emitData(Object obj);

    /**
     * Called once per non-control input item by the input handler, and the returned future is
     * registered with the task queue.
     */
    public abstract Future processData(Object data);
}
