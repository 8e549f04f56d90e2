/*
 * Runs an asynchronous table function as a Vert.x verticle: rows pulled from an input iterator are
 * pumped through an input stream, evaluated asynchronously, and the results are written into an
 * output iterator that callers obtain from getBlockingIterator. Job properties override option
 * defaults and are validated at construction. On start, an optional injection step yields a close
 * handler, the function is started, then a relay queue is allocated whose callback writes finished
 * results to the output iterator, and only then is the input handler attached. Checkpoints,
 * watermarks, latency events and end of stream travel the same queue; end of stream, like any
 * error, leads to undeployment.
 */
package io.zennenex.slipstream.reactive.verticle;

import io.zennenex.nucleon.morphling.CheckpointBarrier;
import io.zennenex.nucleon.morphling.LatencyEvent;
import io.zennenex.nucleon.shuffle.morphling.protocol.WaterMarkEvent;
import io.zennenex.slipstream.reactive.api.AsyncUDTF;
import io.zennenex.slipstream.reactive.api.MorphlingNonBlockingIterator;
import io.zennenex.slipstream.reactive.controller.FutureCounter;
import io.zennenex.slipstream.reactive.controller.TaskRelay;
import io.zennenex.slipstream.reactive.message.StreamEOF;
import io.zennenex.slipstream.reactive.service.SlipstreamRXOptions;
import io.zennenex.slipstream.reactive.service.ioc.InjectionProcessor;
import io.zennenex.slipstream.reactive.stream.MorphlingInputStream;
import io.zennenex.slipstream.reactive.util.ConfUtil;
import io.zennenex.slipstream.reactive.util.PromiseUtil;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.jctools.queues.MpscUnboundedArrayQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class MorphlingUDTFOperatorVerticle extends AbstractVerticle {

    private Logger log = LoggerFactory.getLogger(MorphlingUDTFOperatorVerticle.class);

    Iterator inputIterator;

    MorphlingNonBlockingIterator outputIterator;

    MorphlingInputStream inputStream;

    AsyncUDTF udtf;

    Properties jobConf;

    TaskRelay taskRelay;

    Handler<Throwable> errorHandler;

    /**
     * Completes at once by default; start replaces it with the handler returned by the injection
     * step, and stop always runs it.
     */
    Handler<Promise<Void>> closeHandler = Promise::complete;

    /**
     * When false, the input stream gets no context and the output iterator gets an unbounded
     * multi-producer queue.
     */
    boolean forwardOrder;

    /**
     * Must be strictly greater than the drain size; init rejects anything else.
     */
    private int udtfQueueCapacity;

    private int udtfQueueDrain;

    private long startTimeout;

    private InjectionProcessor annoProcessor;

    private String jobName;




    public MorphlingUDTFOperatorVerticle(SlipstreamRXOptions options,
                                         InjectionProcessor annoProcessor,
                                         String jobName,
                                         Properties jobConf,
                                         Iterator iter,
                                         AsyncUDTF udtf) {
        init(options, annoProcessor, jobName, jobConf, iter, udtf);
    }

    private void init(SlipstreamRXOptions options,
                      InjectionProcessor annoProcessor,
                      String jobName,
                      Properties jobConf,
                      Iterator iter,
                      AsyncUDTF udtf) {
        this.annoProcessor = annoProcessor;
        // Both checks run before any field derived from the function or iterator is built.
        if(iter == null) {
            throw new NullPointerException("Iterator is null!");
        }
        if(udtf == null) {
            throw new NullPointerException("UDTF is null!");
        }
        this.udtf = udtf;
        this.inputIterator = iter;
        this.jobConf = jobConf;
        // A job property wins; otherwise the options default is used.
        udtfQueueCapacity = ConfUtil.getInt(jobConf, "slipstream.rx.job.udf.capacity.size").orElse(options.getUdfCapacitySize());
        udtfQueueDrain = ConfUtil.getInt(jobConf, "slipstream.rx.job.udf.drain.size").orElse(options.getUdfDrainSize());
        forwardOrder = ConfUtil.getBoolean(jobConf, "slipstream.rx.job.udf.forward.order").orElse(true);
        log.info("Streamjob[{}] forwardOrder={}", jobName, forwardOrder);
        // Equal values also fail, e.g. capacity 100 with drain 100 throws here.
        if(udtfQueueDrain >= udtfQueueCapacity) {
            throw new RuntimeException(String.format("slipstream.rx.job.udf.capacity.size[%s] should greater than slipstream.rx.job.udf.drain.size[%s]", udtfQueueCapacity, udtfQueueDrain));
        }
        startTimeout = ConfUtil.getLong(jobConf, "slipstream.rx.job.start.timeout.ms").orElse(options.getJobStartTimeout());
        // A null job name becomes the text "null" for every later name and log line.
        this.jobName = String.valueOf(jobName);
        outputIterator = new MorphlingNonBlockingIterator(String.format("%s-%s[%s]", this.jobName, udtf.getFuncName(), udtf.getUUID()));
        taskRelay = new TaskRelay(this.jobName);
        // Records the failure on the output iterator so a reader sees it instead of waiting, then
        // undeploys.
        errorHandler  = throwable -> {
            log.error("Exception caught in MorphlingUDTFOperatorVerticle.", throwable);
            outputIterator.setException(throwable);
            undeploy();
        };
    }

    /**
     * Readers take rows, markers, the end of stream and any recorded exception from this one
     * iterator.
     */
    public Iterator getBlockingIterator() {
        return outputIterator;
    }

    @Override
    public void start(Promise<Void> startPromise) {
        // Fail the start if it has not completed within startTimeout
        vertx.setTimer(startTimeout, timerId -> {
            if(!startPromise.future().isComplete()) {
                try {
                    // The stop result is discarded; this only releases the function and close
                    // handler.
                    stop(Promise.promise());
                } catch (Throwable e) {
                    log.error("Stop UDTF failed.", e);
                }
                final Exception timeout= new TimeoutException(String.format("Start time exceeds %s ms.", startTimeout));
                log.error("UDTF start failed by timeout.", timeout);
                // tryFail does not throw if the promise was completed after the check above.
                startPromise.tryFail(timeout);
            }
        });
        // An exception handler already set on the context is kept.
        if(this.context.exceptionHandler() == null) {
            this.context.exceptionHandler(errorHandler);
        }
        inputStream = new MorphlingInputStream(String.format("%s-%s[%s]", jobName, udtf.getFuncName(), udtf.getUUID()), forwardOrder ? this.context : null, inputIterator);
        if(!forwardOrder) {
            // Must precede setOutputQueue below, so the pump targets the replacement queue.
            outputIterator.setQueue(new MpscUnboundedArrayQueue(1024));
        }
        // The pump's limit is twice the relay capacity, e.g. capacity 500 gives 1000.
        inputStream.pump.setOutputQueue(outputIterator.queue, udtfQueueCapacity * 2);
        inputStream.exceptionHandler(throwable -> {
            log.error("Exception caught in InputStream.", throwable);
            outputIterator.setException(throwable);
            vertx.undeploy(deploymentID());
        });
        taskRelay.registerInputStream(inputStream);

        log.info("Streamjob[{}] start UDTF {}[{}]", jobName, udtf.getFuncName(), udtf.getUUID());
        udtf.setVertx(vertx);

        Future<Handler<Promise<Void>>> annoFuture;
        // A synchronous throw from the processor becomes a failed future, so the compose chain's
        // failure branch handles it.
        if(annoProcessor != null) {
            try {
                annoFuture = annoProcessor.process(udtf, jobConf);
            }catch (Throwable err) {
                log.error("Failed in process annotation", err);
                annoFuture = Future.failedFuture(err);
            }
        }else {
            annoFuture = Future.succeededFuture(Promise::complete);
        }
        // The configuration is dropped once injection has used it; it is not read again.
        jobConf = null;


        // The annotation step yields the close handler, which is saved before the UDTF starts so
        // stop() can run it. With no annotation processor, or when the step fails, the handler
        // only completes.
        Future<Void> startFuture = annoFuture.compose((Handler<Promise<Void>> voidHandler) -> {
                    closeHandler = voidHandler;
                    return udtf.start();
                }).compose(aVoid -> {
                    log.info("Streamjob[{}] UDTF {}[{}] started successfully.", jobName, udtf.getFuncName(), udtf.getUUID());
                    // The queue exists only after the function started; its callback runs for each
                    // completed future handed to it.
                    FutureCounter udtfQueue = taskRelay.allocateQueue(String.format("UDTFQueue-%s-%s[%s]", jobName, udtf.getFuncName(), udtf.getUUID()), udtfQueueCapacity, udtfQueueDrain, forwardOrder, (obj) -> {
                        // Control markers go downstream unchanged.
                        if (obj instanceof CheckpointBarrier || obj instanceof WaterMarkEvent || obj instanceof LatencyEvent) {
                            outputIterator.writeObject(obj);
                        } else {
                            // End of stream is written before undeploying so readers see it.
                            if (obj instanceof StreamEOF) {
                                outputIterator.writeEOF((StreamEOF) obj);
                                undeploy();
                            } else {
                                // Other results are lists of rows, each written separately; a null
                                // list writes nothing.
                                List<Object[]> objs = (List<Object[]>) obj;
                                if (objs != null) {
                                    for (Object[] o : objs) {
                                        outputIterator.writeObject(o);
                                    }
                                }
                            }
                        }



                    }, errorHandler);

                    // Attached last so no input reaches a queue that does not yet exist.
                    inputStream.handler(data -> {

                        if (data instanceof CheckpointBarrier) {
                            CheckpointBarrier cb = (CheckpointBarrier) data;
                            // The checkpoint future is mapped back to the barrier, so the barrier
                            // enters the queue only once the function has handled the checkpoint.
                            udtfQueue.registerFuture(udtf.processCheckpoint(cb.checkpointId(), cb.timestamp()).map(_null ->data));
                        } else if (data instanceof StreamEOF && !forwardOrder) {
                            // Unordered results are emitted as they complete, so EOF waits until
                            // no row is in flight; otherwise it would overtake them.
                            vertx.setPeriodic(1, timerId -> {
                                // Polls every millisecond through the relay's allDone.
                                if (allDone()) {
                                    vertx.cancelTimer(timerId);
                                    udtfQueue.registerFuture(Future.succeededFuture(data));
                                }
                            });
                        } else if (data instanceof WaterMarkEvent || data instanceof LatencyEvent || data instanceof StreamEOF) {
                            // Markers need no evaluation, so they enter the queue already
                            // completed.
                            udtfQueue.registerFuture(Future.succeededFuture(data));
                        } else {
                            udtfQueue.registerFuture(processUDTF(data));
                        }
                    });
                    return Future.succeededFuture();
                }, throwable -> {
                    log.error("Start UDTF failed.", throwable);
                    try {
                        // Stops the function and runs the close handler, which may already have
                        // been set by the injection step.
                        stop(Promise.promise());
                    } catch (Throwable e) {
                        log.error("Stop UDTF failed.", e);
                    }
                    return  Future.failedFuture(throwable);
                });

        // The start promise follows startFuture unless the timeout has already failed it.
        PromiseUtil.handleAsync(startPromise, startFuture);
    }

    /**
     * Each input row must be an Object[]; a synchronous throw, including a failed cast, becomes a
     * failed future rather than escaping the handler.
     */
    private Future processUDTF(Object data) {
        try {
            return udtf.evaluateAsync((Object[]) data);
        } catch (Throwable e) {
            log.error("EvaluateAsync failed in " + udtf.getFuncName(), e);
            return Future.failedFuture(e);
        }
    }

    @Override
    public void stop(Promise<Void> stopPromise) throws Exception {
        log.info("Stop verticle");
        if(inputStream != null) {
            // The pump stops first so no new input reaches the function while it shuts down.
            inputStream.pump.stop();
        }
        // The close handler runs whether the function's stop succeeds or fails, and the stop
        // promise takes its outcome.
        PromiseUtil.handleAsync(stopPromise, udtf.stop().compose(a ->  Future.future(closeHandler), throwable ->  Future.future(closeHandler)));
    }

    private void undeploy() {
        log.info("Undeploying MorphlingUDTFOperatorVerticle[{}-{}[{}]]", jobName, udtf.getFuncName(),udtf.getUUID());
        // Does nothing before deployment, when vertx or the deployment id is still null.
        if(vertx != null && this.deploymentID() != null) {
            vertx.undeploy(this.deploymentID()).onComplete(result -> {
                if(result.succeeded()) {
                    log.info("Successfully undeploy MorphlingUDTFOperatorVerticle[{}-{}[{}]]", jobName, udtf.getFuncName(),udtf.getUUID());
                }else {
                    log.error("Failed to undeploy MorphlingUDTFOperatorVerticle[{}-{}[{}]]", jobName, udtf.getFuncName(),udtf.getUUID());
                    log.error("Caused by", result.cause());
                }

            });
        }
    }


    /**
     * Delegates to the relay; the unordered end-of-stream path polls this before releasing the end
     * marker.
     */
    public boolean allDone() {
        return this.taskRelay.allDone();
    }


}
