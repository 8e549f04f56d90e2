/*
 * Runs the Vert.x instance that hosts one executor's stream operators. init builds Vertx options
 * from the Spark configuration, installs the blocked-thread logger hook, and then creates the
 * Vertx instance, the injection processor and the job options. deployUDF, deployJoinReader and
 * deployWriter each wrap an input iterator in a verticle, wait for deployment on the calling
 * thread, and return the verticle's blocking iterator. stop closes Vertx and waits for it to
 * finish. vertx, annoProcessor and slipstreamRXOptions are only set in init, so init must come
 * before any deploy call.
 */
package io.zennenex.slipstream.reactive.service;

import io.zennenex.nucleon.SparkConf;
import io.zennenex.nucleon.executor.BaseExecutorService;
import io.zennenex.nucleon.executor.ExecutorBackendAdapter;
import io.zennenex.slipstream.reactive.api.AsyncTableReader;
import io.zennenex.slipstream.reactive.api.AsyncUDTF;
import io.zennenex.slipstream.reactive.client.TableWriter;
import io.zennenex.slipstream.reactive.service.ioc.InjectionProcessor;
import io.zennenex.slipstream.reactive.util.ConfUtil;
import io.zennenex.slipstream.reactive.verticle.MorphlingJoinOperatorVerticle;
import io.zennenex.slipstream.reactive.verticle.MorphlingSinkVertical;
import io.zennenex.slipstream.reactive.verticle.MorphlingUDTFOperatorVerticle;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.impl.cpu.CpuCoreSensor;

import java.util.Iterator;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlipstreamRXExecutorService extends BaseExecutorService {

    private Logger log = LoggerFactory.getLogger(SlipstreamRXExecutorService.class);

    private Vertx vertx;

    private InjectionProcessor annoProcessor;

    private BlockProcessor blockProcessor;

    /**
     * Passed by reference to every verticle this service deploys. It holds the defaults,
     * overridden by whichever job keys are present in the configuration.
     */
    private SlipstreamRXOptions slipstreamRXOptions;

    private void injectBlockDetectLogger() {
        blockProcessor = new BlockProcessor();
        blockProcessor.inject();
    }

    @Override
    public void init(SparkConf conf, ExecutorBackendAdapter executorBackendAdapter) {
        super.init(conf, executorBackendAdapter);
        log.info("Init {}", SlipstreamRX.SERVICE_NAME);
        VertxOptions options = new VertxOptions();
        // The factor wins. The pool size key is only read when no factor is set, and with neither
        // key Vert.x keeps its own default.
        Optional<Double> eventloopFactor = ConfUtil.getDouble(conf, SlipstreamRX.EVENTLOOP_FACTOR);
        if (eventloopFactor.isPresent()) {
            // The cast truncates. For example, 0.5 on 6 cores gives 3, and 0.1 on 4 cores gives 0.
            options.setEventLoopPoolSize((int) (eventloopFactor.get() * CpuCoreSensor.availableProcessors()));
        } else {
            // map is used only for its side effect. The returned Optional is discarded.
            ConfUtil.getInt(conf, SlipstreamRX.EVENTLOOP_POOL_SIZE).map(eventloopSize -> options.setEventLoopPoolSize(eventloopSize));
        }
        // An event-loop task running past the warn time is reported by the Vert.x checker. Past
        // the exception time the report includes a throwable, which is the form BlockLogger turns
        // into a BlockException.
        options.setMaxEventLoopExecuteTime(conf.getLong(SlipstreamRX.EVENTLOOP_WARN_TIME_MS, 100L))
                .setMaxEventLoopExecuteTimeUnit(TimeUnit.MILLISECONDS)
                .setWarningExceptionTime(conf.getLong(SlipstreamRX.EVENTLOOP_EXCEPTION_TIME_MS, 600L))
                .setWarningExceptionTimeUnit(TimeUnit.MILLISECONDS);
        options.setPreferNativeTransport(true);
        log.info("Init Vertx options:\n{}", options);
        // Must run before Vertx.vertx, so that the checker created with the new instance logs
        // through BlockLogger.
        injectBlockDetectLogger();
        vertx = Vertx.vertx(options);
        annoProcessor = new InjectionProcessor(conf).setVertx(vertx);
        slipstreamRXOptions = new SlipstreamRXOptions();
        // Each key present overrides one default. Absent keys leave the SlipstreamRXOptions
        // defaults in place.
        ConfUtil.getLong(conf, SlipstreamRX.JOB_START_TIMEOUT).map(timeout -> slipstreamRXOptions.setJobStartTimeout(timeout));
        ConfUtil.getInt(conf, SlipstreamRX.JOB_UDF_CAPACITY_SIZE).map(size -> slipstreamRXOptions.setUdfCapacitySize(size));
        ConfUtil.getInt(conf, SlipstreamRX.JOB_UDF_DRAIN_SIZE).map(size -> slipstreamRXOptions.setUdfDrainSize(size));
        ConfUtil.getInt(conf, SlipstreamRX.JOB_UDF_FORWARD_CAPACITY_SIZE).map(size -> slipstreamRXOptions.setUdfForwardCapacitySize(size));
        ConfUtil.getInt(conf, SlipstreamRX.JOB_UDF_FORWARD_DRAIN_SIZE).map(size -> slipstreamRXOptions.setUdfForwardDrainSize(size));
    }

    public Vertx getVertx() {
        return vertx;
    }

    /**
     * Blocks the calling thread until deployment finishes. Calling it from a Vert.x event-loop
     * thread would stall that loop while it waits. A failed deployment is rethrown, with checked
     * causes wrapped in RuntimeException.
     */
    public Iterator deployUDF(String morphlingJobName, Iterator iter, AsyncUDTF udtf, Properties jobConf) {
        MorphlingUDTFOperatorVerticle v = new MorphlingUDTFOperatorVerticle(slipstreamRXOptions, annoProcessor, morphlingJobName, jobConf, iter, udtf);
        Future f = getVertx().deployVerticle(v);
        // Polls about every microsecond. The loop has no limit of its own and ends only when the
        // future completes.
        while(!f.isComplete()) {
            LockSupport.parkNanos(1000);
        }
        if(f.succeeded()) {
            // The caller pulls the UDF's output rows from this iterator.
            return v.getBlockingIterator();
        } else {
            Throwable e = f.cause();
            if(e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Uses the same wait-and-rethrow pattern as deployUDF. joinType is passed to the verticle
     * unchanged.
     */
    public Iterator deployJoinReader(String morphlingJobName, int joinType, Iterator iter, AsyncTableReader reader, Properties jobConf) {
        MorphlingJoinOperatorVerticle v = new MorphlingJoinOperatorVerticle(slipstreamRXOptions, morphlingJobName, joinType, iter, reader, jobConf);
        Future f = getVertx().deployVerticle(v);
        while(!f.isComplete()) {
            LockSupport.parkNanos(1000);
        }
        if(f.succeeded()) {
            // The reader is opened only after deployment succeeds and before the iterator is
            // returned. On failure it is never opened.
            reader.open();
            return v.getBlockingIterator();
        } else {
            Throwable e = f.cause();
            if(e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Uses the same wait-and-rethrow pattern, with the writer consuming iter inside the deployed
     * verticle.
     */
    public Iterator deployWriter(String morphlingJobName, Iterator iter, TableWriter writer, Properties jobConf) {
        MorphlingSinkVertical v = new MorphlingSinkVertical(slipstreamRXOptions, morphlingJobName, iter, writer, jobConf);
        Future f = getVertx().deployVerticle(v);
        while(!f.isComplete()) {
            LockSupport.parkNanos(1000);
        }
        if(f.succeeded()) {
            return v.getBlockingIterator();
        } else {
            Throwable e = f.cause();
            if(e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void stop() {
        log.info("Stop {}", SlipstreamRX.SERVICE_NAME);
        // close is asynchronous. Waiting here makes stop return only after Vert.x has shut down,
        // whether or not the close succeeded, since the outcome is not checked.
        Future f = vertx.close();
        while(!f.isComplete()) {
            LockSupport.parkNanos(1000);
        }
    }

    @Override
    public String serviceName() {
        return SlipstreamRX.SERVICE_NAME;
    }

    @Override
    public String moduleName() {
        return SlipstreamRX.MODULE_NAME;
    }
}
