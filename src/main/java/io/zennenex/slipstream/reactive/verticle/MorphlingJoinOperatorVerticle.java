/*
 * Enriches a stream with asynchronous table lookups. Items from the input iterator flow through a
 * MorphlingInputStream to processJoin, which asks the AsyncTableReader for rows and appends each
 * row's values to the stream record's values. Every item's future goes to a TaskRelay
 * FutureCounter queue, whose callback writes records, control events and end-of-stream into the
 * iterator returned by getBlockingIterator. The reader is started first, and the queue and input
 * handler are installed only after that start succeeds.
 */
package io.zennenex.slipstream.reactive.verticle;

import io.netty.util.internal.shaded.org.jctools.queues.MpscUnboundedArrayQueue;
import io.zennenex.nucleon.morphling.CheckpointBarrier;
import io.zennenex.nucleon.morphling.LatencyEvent;
import io.zennenex.nucleon.shuffle.morphling.protocol.StreamRecord;
import io.zennenex.nucleon.shuffle.morphling.protocol.WaterMarkEvent;
import io.zennenex.slipstream.reactive.api.AsyncTableReader;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MorphlingJoinOperatorVerticle extends AbstractVerticle {
	private Logger log = LoggerFactory.getLogger(MorphlingJoinOperatorVerticle.class);
	/**
	 * A value of 1 keeps a stream record whose lookup finds no rows and emits its values alone;
	 * any other value drops such records.
	 */
	private int joinType = -1;
	private MorphlingNonBlockingIterator outputIterator;
	Iterator inputIterator;
	private MorphlingInputStream inputStream;
	private Properties jobConf;
	private long startTimeout;
	boolean forwardOrder;
	String jobName;
	Handler<Throwable> errorHandler;
	TaskRelay taskRelay;
	private int joinQueueCapacity;
	private int joinQueueDrain;
	private AsyncTableReader reader;

	public MorphlingJoinOperatorVerticle(SlipstreamRXOptions options, String morphlingJobName, int joinType, Iterator<Object> inputItr, AsyncTableReader reader, Properties jobConf) {
		this.joinType = joinType;
		this.jobConf = jobConf;
		// Job settings override the service-wide defaults, and an absent or unparsable value falls
		// back to the option.
		this.startTimeout = ConfUtil.getLong(this.jobConf, "slipstream.rx.job.start.timeout.ms").orElse(options.getJobStartTimeout());
		this.outputIterator = new MorphlingNonBlockingIterator(String.format("%s-%s", morphlingJobName, "JoinIterator"));
		// JCTools multi-producer single-consumer queue with 1024 as its chunk size and no overall
		// bound; start points the input pump at it.
		this.outputIterator.setQueue(new MpscUnboundedArrayQueue(1024));
        this.jobName = morphlingJobName;
        this.inputIterator = inputItr;
		this.joinQueueCapacity = ConfUtil.getInt(this.jobConf, "slipstream.rx.job.udf.capacity.size").orElse(options.getUdfCapacitySize());
		this.joinQueueDrain = ConfUtil.getInt(this.jobConf, "slipstream.rx.job.udf.drain.size").orElse(options.getUdfDrainSize());
		// Defaults to true. It decides whether the input stream gets this verticle's context, and
		// it is also passed to the join queue.
		this.forwardOrder = ConfUtil.getBoolean(this.jobConf, "slipstream.rx.job.udf.forward.order").orElse(true);
		this.reader = reader;
		this.taskRelay = new TaskRelay(this.jobName);
		// Setting the error on the output iterator lets its consumer see the failure before the
		// verticle undeploys itself.
		this.errorHandler = (err) -> {
			log.error("Exception caught in MorphlingJoinOperatorVerticle.", err);

			this.outputIterator.setException(err);

			this.undeploy();
		};
	}

	@Override
	public void start(Promise<Void> startPromise) {
		/**
		 * Timer that stops the verticle and fails startPromise if it is not
		 * completed within startTimeout milliseconds.
		 */
		this.vertx.setTimer(this.startTimeout, time -> {
			// The isComplete check and tryFail skip the timeout when start has already finished.
			// Stop's own outcome is discarded because only the start result is reported.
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

		// The UUID keeps the names of input streams distinct within one job.
		this.inputStream = new MorphlingInputStream(String.format("%s-%s", this.jobName, UUID.randomUUID()), this.forwardOrder ? this.context : null, inputIterator);

		this.inputStream.pump.setOutputQueue(this.outputIterator.queue, 200);

		this.taskRelay.registerInputStream(this.inputStream);

		reader.setVertx(vertx);

		// startPromise completes only after the reader has started and the join queue and input
		// handler are in place. If reader.start fails, the verticle is stopped and the failure is
		// passed on.
		PromiseUtil.handleAsync(startPromise, reader
				.start()
				.compose(aVoid -> {
					FutureCounter joinQueue = this.taskRelay.allocateQueue(
							String.format("UDTFQueue-%s", this.jobName),
							this.joinQueueCapacity,
							this.joinQueueDrain,
							this.forwardOrder,
							(Object obj) -> {
							    if (obj instanceof WaterMarkEvent || obj instanceof LatencyEvent || obj instanceof CheckpointBarrier) {
                                    this.outputIterator.writeObject(obj);
                                } else if (obj instanceof StreamEOF) {
                                    this.outputIterator.writeEOF((StreamEOF) obj);
                                    this.undeploy();
                                } else if (obj instanceof StreamRecord) {
									this.outputIterator.writeObject(obj);
								} else {
                                    // Any other value is taken to be a list: the joined records
                                    // from processJoin, or the raw lookup result for key-only
                                    // input. Object[] rows are flattened into single output items,
                                    // StreamRecords pass through, other elements are dropped, and
                                    // a null list writes nothing.
                                    List<Object> objs = (List<Object>) obj;
                                    if (objs != null) {
                                        for (Object o : objs) {
											if (o instanceof Object[]) {
												for (Object innerO : (Object[])o) {
													this.outputIterator.writeObject(innerO);
												}
											} else if (o instanceof StreamRecord) {
												this.outputIterator.writeObject(o);
											}
                                        }
                                    }
                                }
							},
							this.errorHandler);
					this.inputStream.handler(data -> {
					    // Control events and end-of-stream skip the lookup but are still wrapped
					    // in futures, so they travel through the same queue as join results.
					    if (data instanceof WaterMarkEvent || data instanceof LatencyEvent || data instanceof CheckpointBarrier || data instanceof StreamEOF) {
                            joinQueue.registerFuture(Future.succeededFuture(data));
                        } else {
                            joinQueue.registerFuture(processJoin(data));
                        }
					});
					return Future.succeededFuture();
				}, (throwable) -> {

					log.error("Start UDTF failed.", throwable);

					try {
					    stop(Promise.promise());
                    } catch (Throwable e) {
					    log.error("Stop UDTF failed.", e);
                    }

					return Future.failedFuture(throwable);
				}));
	}


    /**
     * Accepts two input shapes. An Object[] holding a key list at index 0 and a StreamRecord with
     * an Object[] value at index 1 yields a list of joined records. A bare key list returns the
     * lookup result unchanged.
     */
    private Future processJoin(Object data) {
        try {
            Future f = null;
            if (data instanceof Object[]) {
                List<Object> keys = (List<Object>)((Object[])data)[0];
                f = reader.evaluateAsync(keys).map(tableList -> {
                    StreamRecord record = (StreamRecord)((Object[])data)[1];
                    Object[] values = (Object[]) record.getValue();
                    List<StreamRecord> resultList = new ArrayList<>(tableList.size());
                    // Each table row produces one output record: stream values [a, b] with rows
                    // [x] and [y, z] give [a, b, x] and [a, b, y, z].
                    if (tableList.size() > 0) {
                        tableList
                                .stream()
                                .forEach(tableValue-> {
                                    addToResultList(record, values, tableValue, resultList);
                                });

                    } else {
                        // With no matching rows, only joinType 1 emits anything: one record
                        // holding just the stream values.
                        if (joinType == 1) {
                            addToResultList(record, values, null, resultList);
                        }
                    }
                    return resultList;
                });
            } else {
                f = reader.evaluateAsync((List<Object>)data);
            }
            return f;
        } catch (Throwable e) {
            log.error("EvaluateAsync failed in JoinReader", e);
            return Future.failedFuture(e);
        }
    }

    /**
     * Copies the input record with the stream values followed by the table values. For example, 3
     * stream values and 2 table values fill 5 slots: indexes 0–2 from the stream and 3–4 from the
     * table. A null tableValues adds no slots.
     */
    private void addToResultList(StreamRecord inputStreamRecord, Object[] streamValues, Object[] tableValues, List<StreamRecord> resultList) {
        Object[] resultArray = new Object[streamValues.length + (tableValues != null ? tableValues.length : 0)];
        int index = 0;
        for (int i = 0; i < streamValues.length; ++i) {
            resultArray[index] = streamValues[i];
            index++;
        }
        if (tableValues != null && tableValues.length > 0) {
            for (int i = 0; i < tableValues.length; ++i) {
                resultArray[index] = tableValues[i];
                index++;
            }
        }

        StreamRecord out = inputStreamRecord.copy(resultArray);
        resultList.add(out);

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
	public void stop(Promise<Void> stopPromise)
            throws Exception {
	    log.info("Stop Join vertical");
        // inputStream is null when stop runs before start has created it. The pump is halted
        // before the reader stops.
        if (this.inputStream != null)
            this.inputStream.pump.stop();
		PromiseUtil.handleAsync(stopPromise, reader.stop());
	}

	/**
	 * Consumers read joined records, control events, end-of-stream and any error from this
	 * iterator.
	 */
	public Iterator getBlockingIterator() {
		return outputIterator;
	}
}
