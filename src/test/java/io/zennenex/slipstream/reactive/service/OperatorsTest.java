/*
 * Tests the join reader and writer operators without external systems: MapReader answers lookups
 * from a HashMap, and anonymous TableWriters record or reject each written record. The join test
 * feeds keyed records around a checkpoint barrier under join types 0 and 1 and also a bare key
 * list; the writer test checks that records are consumed, events pass through, stop is called, and
 * a write error fails the job.
 */
package io.zennenex.slipstream.reactive.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.zennenex.nucleon.morphling.CheckpointBarrier;
import io.zennenex.nucleon.shuffle.morphling.protocol.StreamRecord;
import io.zennenex.nucleon.shuffle.morphling.protocol.WaterMarkEvent;
import io.zennenex.slipstream.reactive.api.AsyncTableReader;
import io.zennenex.slipstream.reactive.client.TableWriter;
import io.vertx.core.Future;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.junit.Test;

public class OperatorsTest extends ServiceTestBase {

    /**
     * Looks up the first join parameter in the map; an absent key gives an empty list, which the
     * join treats as no match. open does nothing since no connection is needed.
     */
    static class MapReader extends AsyncTableReader {
        final Map<Object, List<Object[]>> table = new HashMap<>();

        @Override
        public Future<List<Object[]>> evaluateAsync(List<Object> params) {
            return Future.succeededFuture(table.getOrDefault(params.get(0), Collections.emptyList()));
        }

        @Override
        public void open() {
        }
    }

    /**
     * Builds the pair the join operator takes: the join key list and a record whose value is the
     * given fields.
     */
    private static Object[] joinInput(String key, Object... fields) {
        return new Object[]{Collections.singletonList(key), new StreamRecord().replace(fields)};
    }

    @Test
    public void joinExtendsRecordsByEachRowAndJoinTypeDecidesUnmatchedOnes() {
        start();
        MapReader reader = new MapReader();
        // k1 maps to two rows, so one matched record yields two outputs.
        reader.table.put("k1", Arrays.asList(new Object[]{"x", 1}, new Object[]{"y", 2}));
        CheckpointBarrier barrier = new CheckpointBarrier(7, 2);
        List<Object> input = Arrays.asList(joinInput("k1", "a", "k1"), barrier, joinInput("none", "b", "none"));

        List<Object> inner = values(service.deployJoinReader("job", 0, input.iterator(), reader, jobConf()));
        assertEquals(3, inner.size());
        // Fields a, k1 of the record followed by x, 1 and then y, 2; the barrier follows, and join
        // type 0 drops the unmatched record.
        assertArrayEquals(new Object[]{"a", "k1", "x", 1}, (Object[]) inner.get(0));
        assertArrayEquals(new Object[]{"a", "k1", "y", 2}, (Object[]) inner.get(1));
        assertSame(barrier, inner.get(2));

        List<Object> outer = values(service.deployJoinReader("job", 1, input.iterator(), reader, jobConf()));
        assertEquals(4, outer.size());
        // Join type 1 keeps the unmatched record unchanged as the fourth output, after the two
        // extended rows and the barrier.
        assertArrayEquals(new Object[]{"b", "none"}, (Object[]) outer.get(3));

        // When the input element is only a key list with no record, the test expects the matched
        // rows' fields to come out one value per output element.
        List<Object> keysOnly = values(service.deployJoinReader("job", 0,
                Collections.<Object>singletonList(Collections.singletonList("k1")).iterator(), reader, jobConf()));
        assertEquals(Arrays.asList("x", 1, "y", 2), keysOnly);
    }

    @Test
    public void writerGetsEveryRecordAndStopsWithTheSink() throws Exception {
        start();
        List<Writable> written = new CopyOnWriteArrayList<>();
        List<Boolean> stopped = new CopyOnWriteArrayList<>();
        TableWriter writer = new TableWriter() {
            @Override
            public void write(Writable record) {
                written.add(record);
            }

            @Override
            public Future<Void> stop() {
                stopped.add(true);
                return Future.succeededFuture();
            }
        };
        WaterMarkEvent watermark = new WaterMarkEvent(1);
        List<Object> input = Arrays.asList(new Text("r1"), watermark, new Text("r2"));
        List<Object> out = values(service.deployWriter("job", input.iterator(), writer, jobConf()));
        // Records go to the writer, so only the watermark comes out.
        assertEquals(1, out.size());
        assertSame(watermark, out.get(0));
        assertEquals(Arrays.asList(new Text("r1"), new Text("r2")), written);
        // stop may be called after the output ends, so this waits up to 100 times 50 ms.
        for (int i = 0; i < 100 && stopped.isEmpty(); i++) {
            sleep(50);
        }
        assertEquals(Collections.singletonList(true), stopped);

        TableWriter failing = new TableWriter() {
            @Override
            public void write(Writable record) throws IOException {
                // The first write throws; the job fails with a RuntimeException whose cause
                // carries the IOException message.
                throw new IOException("disk full");
            }
        };
        try {
            values(service.deployWriter("job", input.iterator(), failing, jobConf()));
            fail("a failed write fails the job");
        } catch (RuntimeException e) {
            assertEquals("disk full", e.getCause().getMessage());
        }
    }
}
