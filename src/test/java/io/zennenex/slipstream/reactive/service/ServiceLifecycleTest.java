/*
 * Checks init and stop of SlipstreamRXExecutorService: the event loop count follows the pool size
 * or the CPU factor, executor-level capacity and drain sizes are checked when a UDF deploys, stop
 * undeploys running operators and calls the UDTF's stop, and a blocked event loop is reported on
 * standard error.
 */
package io.zennenex.slipstream.reactive.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.zennenex.slipstream.reactive.service.DeployUDFTest.DelayUDTF;
import io.vertx.core.Future;
import io.vertx.core.impl.VertxInternal;
import io.vertx.core.impl.cpu.CpuCoreSensor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Iterator;

import io.netty.util.concurrent.MultithreadEventExecutorGroup;
import org.junit.Test;

public class ServiceLifecycleTest extends ServiceTestBase {

    private int eventLoops() {
        // Reads the real number of event loop threads through Vert.x internals and Netty's
        // executor group.
        return ((MultithreadEventExecutorGroup) ((VertxInternal) service.getVertx()).getEventLoopGroup()).executorCount();
    }

    @Test
    public void initAppliesTheExecutorSettings() {
        start("slipstream.rx.eventloop.pool.size=3");
        assertEquals(3, eventLoops());
        service.stop();
        // With both set the CPU factor wins: 2 times the core count, for example 16 on 8 cores,
        // not 3.
        start("slipstream.rx.eventloop.pool.size=3", "slipstream.rx.eventloop.cpu.factor=2");
        assertEquals(2 * CpuCoreSensor.availableProcessors(), eventLoops());
        service.stop();

        // Capacity and drain are set on the executor and jobConf is empty, so the refusal shows
        // the executor settings are used and named in the message.
        start("slipstream.rx.job.udf.capacity.size=5", "slipstream.rx.job.udf.drain.size=5");
        try {
            service.deployUDF("job", Collections.emptyIterator(), new DelayUDTF(), jobConf());
            fail("the executor's drain >= capacity should be refused");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("capacity.size[5]"));
        }
    }

    @Test
    public void stopClosesVertxAndUndeploysTheOperators() {
        start();
        boolean[] stopped = {false};
        Iterator<Object> endless = new Iterator<Object>() {
            @Override
            public boolean hasNext() {
                // Never ends, so the job is still running when stop is called.
                sleep(10);
                return true;
            }

            @Override
            public Object next() {
                return new Object[]{"r", 1};
            }
        };
        service.deployUDF("job", endless, new DelayUDTF() {
            @Override
            public Future<Void> stop() {
                stopped[0] = true;
                return Future.succeededFuture();
            }
        }, jobConf());
        service.stop();
        // stop must have called the UDTF's stop before it returned.
        assertTrue(stopped[0]);
        assertTrue(service.getVertx().deploymentIDs().isEmpty());
        // Already stopped, so the @After hook must not stop it again.
        service = null;
    }

    @Test
    public void aBlockedEventLoopIsReported() {
        start("slipstream.rx.eventloop.execution.warn.time.ms=50", "slipstream.rx.eventloop.execution.exception.time.ms=100");
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            // Sleeps 1500 ms on the event loop, well past the 50 ms and 100 ms thresholds; stderr
            // is polled for up to 3 seconds and restored in finally.
            service.getVertx().runOnContext(v -> sleep(1500));
            for (int i = 0; i < 60 && !captured.toString().contains("Block detected"); i++) {
                sleep(50);
            }
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("Block detected"));
    }
}
