/*
 * Exercises deployUDF, which runs an AsyncUDTF over an iterator of rows and stream events and
 * returns an output iterator that values drains. DelayUDTF completes each row after a timer of
 * row[1] milliseconds and records rows in flight and checkpoint ids, so tests can make rows finish
 * out of order and observe backpressure. The tests cover the forward-four-times example, input
 * order versus completion order, events holding their place, a throwing or failing UDTF surfacing
 * from the output iterator, refusal of a drain size not below capacity, a start timeout, and the
 * capacity limit.
 */
package io.zennenex.slipstream.reactive.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.zennenex.nucleon.morphling.CheckpointBarrier;
import io.zennenex.nucleon.morphling.LatencyEvent;
import io.zennenex.nucleon.shuffle.morphling.protocol.WaterMarkEvent;
import io.zennenex.slipstream.reactive.api.AsyncUDTF;
import io.zennenex.slipstream.reactive.example.GenericUDTFForward4Times;
import io.vertx.core.Future;
import io.vertx.core.Promise;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class DeployUDFTest extends ServiceTestBase {

    /**
     * Passes each row on after row[1] milliseconds, counting the rows in flight.
     */
    public static class DelayUDTF extends AsyncUDTF {
        /**
         * inFlight rises when a row is evaluated and falls when its timer fires; maxInFlight keeps
         * the peak, read by the test thread after the output is drained.
         */
        final AtomicInteger inFlight = new AtomicInteger();
        final AtomicInteger maxInFlight = new AtomicInteger();
        /**
         * A copy-on-write list because ids are added by the operator and read later by the test
         * thread.
         */
        final List<Long> checkpoints = new CopyOnWriteArrayList<>();

        @Override
        public Future<List<Object[]>> evaluateAsync(Object[] row) {
            // Keeps the running peak: with inFlight going 1, 2, 3 and back to 2, maxInFlight ends
            // at 3.
            maxInFlight.accumulateAndGet(inFlight.incrementAndGet(), Math::max);
            Promise<List<Object[]>> p = Promise.promise();
            // row[1] must be an Integer delay; the promise completes with the same row array, so
            // output rows are the input objects.
            setTimer((Integer) row[1], t -> {
                inFlight.decrementAndGet();
                p.complete(Collections.singletonList(row));
            });
            return p.future();
        }

        @Override
        public Future<Void> processCheckpoint(long checkpointId, long timestamp) {
            checkpoints.add(checkpointId);
            // Returns an already succeeded future, so the checkpoint never waits on this UDTF.
            return Future.succeededFuture();
        }
    }

    @Test
    public void forwardsEveryRowFourTimesInInputOrder() {
        start();
        List<Object[]> rows = Arrays.asList(new Object[]{"a", 1}, new Object[]{"b", 2}, new Object[]{"c", 3});
        List<Object> out = values(service.deployUDF("job", rows.iterator(), new GenericUDTFForward4Times(1), jobConf()));
        // Three rows forwarded four times each give 12 values; i / 4 maps outputs 0 to 3 to row a,
        // 4 to 7 to b and 8 to 11 to c.
        assertEquals(12, out.size());
        for (int i = 0; i < out.size(); i++) {
            assertArrayEquals(rows.get(i / 4), (Object[]) out.get(i));
        }
    }

    @Test
    public void outputFollowsInputOrderUnlessForwardOrderIsOff() {
        start();
        // Delays of 300, 150 and 1 ms make the rows finish in the order c, b, a. By default the
        // output is put back into input order; with forward.order=false it follows completion.
        List<Object[]> rows = Arrays.asList(new Object[]{"a", 300}, new Object[]{"b", 150}, new Object[]{"c", 1});
        List<Object> ordered = values(service.deployUDF("job", rows.iterator(), new DelayUDTF(), jobConf()));
        assertEquals(Arrays.asList("a", "b", "c"), firstFields(ordered));
        // Each deployment takes a fresh iterator and a fresh DelayUDTF, so the first run leaves no
        // state behind.
        List<Object> completed = values(service.deployUDF("job", rows.iterator(), new DelayUDTF(),
                jobConf("slipstream.rx.job.udf.forward.order=false")));
        assertEquals(Arrays.asList("c", "b", "a"), firstFields(completed));
    }

    @Test
    public void eventsKeepTheirPlaceAndBarriersGoThroughTheCheckpoint() {
        start();
        WaterMarkEvent watermark = new WaterMarkEvent(1);
        CheckpointBarrier barrier = new CheckpointBarrier(7, 2);
        LatencyEvent latency = new LatencyEvent(3);
        // Row a waits 100 ms while b finishes after 1 ms, yet the watermark must stay after a and
        // b after the watermark, so events keep their place even when later rows complete first.
        List<Object> input = Arrays.asList(new Object[]{"a", 100}, watermark, new Object[]{"b", 1}, barrier, latency, new Object[]{"c", 1});
        DelayUDTF udtf = new DelayUDTF();
        List<Object> out = values(service.deployUDF("job", input.iterator(), udtf, jobConf()));
        assertEquals(6, out.size());
        assertEquals("a", ((Object[]) out.get(0))[0]);
        assertSame(watermark, out.get(1));
        assertEquals("b", ((Object[]) out.get(2))[0]);
        assertSame(barrier, out.get(3));
        assertSame(latency, out.get(4));
        assertEquals("c", ((Object[]) out.get(5))[0]);
        // Only the barrier reaches processCheckpoint, with its id 7; the watermark and the latency
        // event do not.
        assertEquals(Collections.singletonList(7L), udtf.checkpoints);
    }

    @Test
    public void aFailingUDTFMakesTheOutputThrow() {
        start();
        // Two ways to fail: throwing from evaluateAsync and returning a failed future; each must
        // make reading the output throw.
        AsyncUDTF throwing = new AsyncUDTF() {
            @Override
            public Future<List<Object[]>> evaluateAsync(Object[] row) {
                throw new IllegalStateException("thrown");
            }
        };
        AsyncUDTF failing = new AsyncUDTF() {
            @Override
            public Future<List<Object[]>> evaluateAsync(Object[] row) {
                return Future.failedFuture(new IllegalStateException("failed"));
            }
        };
        for (AsyncUDTF udtf : Arrays.asList(throwing, failing)) {
            Iterator out = service.deployUDF("job", Collections.singletonList(new Object[]{"a"}).iterator(), udtf, jobConf());
            try {
                values(out);
                fail("the output should throw");
            } catch (IllegalStateException e) {
                // Either message is accepted for either UDTF.
                assertTrue(e.getMessage(), e.getMessage().equals("thrown") || e.getMessage().equals("failed"));
            }
        }
    }

    @Test
    public void deploymentIsRefusedOnBadSizesAndFailsOnAStartTimeout() {
        start();
        Iterator<Object> none = Collections.emptyIterator();
        try {
            // Capacity 5 with drain 5 is refused while deploying, before the empty input is read.
            service.deployUDF("job", none, new DelayUDTF(), jobConf("slipstream.rx.job.udf.capacity.size=5", "slipstream.rx.job.udf.drain.size=5"));
            fail("drain >= capacity should be refused");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("should greater than"));
        }
        // The start future never completes, so only the 300 ms start timeout can end the
        // deployment.
        AsyncUDTF neverStarts = new DelayUDTF() {
            @Override
            public Future<Void> start() {
                return Promise.<Void>promise().future();
            }
        };
        long begin = System.currentTimeMillis();
        try {
            service.deployUDF("job", none, neverStarts, jobConf("slipstream.rx.job.start.timeout.ms=300"));
            fail("the start should time out");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof TimeoutException);
            // At least 300 ms must pass, showing the deployment waited for the timeout rather than
            // failing at once.
            assertTrue(System.currentTimeMillis() - begin >= 300);
        }
    }

    @Test
    public void backpressureKeepsAtMostCapacityRowsInFlight() {
        start();
        // hasNext sleeps 2 ms and each row is delayed 30 ms, so rows arrive about fifteen times
        // faster than they finish; without backpressure around fifteen would be in flight at once.
        Iterator<Object> slowInput = new Iterator<Object>() {
            int n = 0;

            @Override
            public boolean hasNext() {
                sleep(2);
                return n < 30;
            }

            @Override
            public Object next() {
                // Names run r0 to r29; n advances only in next.
                return new Object[]{"r" + n++, 30};
            }
        };
        DelayUDTF udtf = new DelayUDTF();
        List<Object> out = values(service.deployUDF("job", slowInput, udtf,
                jobConf("slipstream.rx.job.udf.capacity.size=4", "slipstream.rx.job.udf.drain.size=1")));
        assertEquals(30, out.size());
        // With capacity 4 and drain 1 the peak must not exceed 4.
        assertTrue("max in flight " + udtf.maxInFlight, udtf.maxInFlight.get() <= 4);
    }

    private static List<Object> firstFields(List<Object> rows) {
        // Collects the first field of each output row so orders can be compared.
        return Arrays.asList(rows.stream().map(row -> ((Object[]) row)[0]).toArray());
    }
}
