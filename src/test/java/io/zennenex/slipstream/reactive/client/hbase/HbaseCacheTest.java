/*
 * Tests the asynchbase result cache: the heap tier, TTL expiry, the disk tier surviving a stop,
 * and CDC, which drops changed rows and keeps its last change timestamp across a reopen. Some
 * tests go through HyperdriveAPI against the mini cluster. Others build an HbaseCacheWrapper
 * directly on the shared one-thread scheduler. The disk tier writes under the spark.local.dir
 * directories set up in setUp.
 */
package io.zennenex.slipstream.reactive.client.hbase;

import static io.zennenex.slipstream.reactive.client.MiniHBase.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.zennenex.slipstream.reactive.client.MiniHBase;
import io.zennenex.slipstream.reactive.client.hbase.cache.HbaseCacheKey;
import io.zennenex.slipstream.reactive.client.hbase.cache.HbaseCacheValue;
import io.zennenex.slipstream.reactive.client.hbase.cache.HbaseCacheWrapper;
import io.zennenex.slipstream.reactive.client.hyperdrive.HyperdriveAPI;
import io.zennenex.slipstream.reactive.client.hyperdrive.HyperdriveGetRequest;
import io.zennenex.slipstream.reactive.client.hyperdrive.HyperdrivePutRequest;
import io.zennenex.slipstream.reactive.service.ServiceTestBase;
import io.vertx.core.Vertx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.LongAccumulator;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.hbase.async.Config;
import org.hbase.async.GetRequest;
import org.hbase.async.KeyValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HbaseCacheTest extends ServiceTestBase {

    private static Table table;
    private static Vertx vertx;
    /**
     * One thread shared by every directly built wrapper; it is never shut down.
     */
    private static final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);

    @BeforeClass
    public static void setUp() throws Exception {
        table = MiniHBase.typedTable("cached", "rowkey=STRING\ncolumn.f.name=STRING\n");
        vertx = Vertx.vertx();
        // The temporary directory sits under target and is split into two comma-separated local
        // dirs, a and b, so the disk tier gets two directories.
        File dir = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "cache").toFile();
        System.setProperty("spark.local.dir", dir + "/a," + dir + "/b");
    }

    @AfterClass
    public static void tearDown() {
        vertx.close();
    }

    private static Object name(HyperdriveAPI api, String row) throws Exception {
        // Reads the first cell's value of a row; the cached table has only the name column.
        return await(api.get(new HyperdriveGetRequest("cached", row))).get(0).value;
    }

    private static HbaseCacheKey key(int i) {
        // Keys name a table "t" that need not exist, since these keys only reach a wrapper built
        // directly.
        return new HbaseCacheKey(new GetRequest("t", "row" + i));
    }

    private static HbaseCacheValue value(int i) {
        // One cell whose value is the 4-byte int i, so value(i) equals another value(i) through
        // HbaseCacheValue.equals.
        ArrayList<KeyValue> row = new ArrayList<>();
        row.add(new KeyValue(Bytes.toBytes("row" + i), Bytes.toBytes("f"), Bytes.toBytes("q"), Bytes.toBytes(i)));
        return HbaseCacheValue.getHbaseCacheValue(row);
    }

    @Test
    public void heapTierAnswersRepeatedReadsFromTheCache() throws Exception {
        // Read trace: get h1 misses, then the second get hits the heap and still returns "old"
        // despite the direct write. Each filter is read twice, a miss and then a hit. That makes
        // six queries with three heap hits, and the writes are not counted.
        HyperdriveAPI api = new HyperdriveAPI(vertx, MiniHBase.config("cache.heap.record=100"));
        await(api.put(new HyperdrivePutRequest("cached", "h1").addColumn("f", "name", "old")));
        assertEquals("old", name(api, "h1"));
        MiniHBase.put(table, Bytes.toBytes("h1"), "name", Bytes.toBytes("changed"));
        assertEquals("old", name(api, "h1"));
        assertEquals(1, await(api.singleColumnValueFilter("cached", "f", "name", "changed")).size());
        assertEquals(1, await(api.singleColumnValueFilter("cached", "f", "name", "changed")).size());
        assertTrue(await(api.singleColumnValueFilter("cached", "f", "name", "nobody")).isEmpty());
        assertTrue(await(api.singleColumnValueFilter("cached", "f", "name", "nobody")).isEmpty());
        assertEquals(6, api.hbaseCache.queryNum.longValue());
        assertEquals(3, api.hbaseCache.heapHitNum.longValue());
        await(api.close());
    }

    @Test
    public void ttlExpiresHeapEntriesAfterHalfOfIt() throws Exception {
        // The ttl is 2 s and the entry is gone after 1.2 s, just over half of it.
        HbaseCacheWrapper cache = new HbaseCacheWrapper(MiniHBase.config("cache.heap.record=10", "cache.ttl.second=2"), null, scheduler);
        cache.put(key(1), value(1));
        assertEquals(value(1), cache.get(key(1)));
        sleep(1200);
        assertNull(cache.get(key(1)));
        cache.stop();
    }

    @Test(timeout = 60000)
    public void diskTierKeepsWhatTheHeapEvictsAcrossAStop() throws Exception {
        // No batch size: 1% of one heap record still writes batches of one.
        Config config = MiniHBase.config("cache.heap.record=1", "cache.disk.store=true");
        HbaseCacheWrapper cache = new HbaseCacheWrapper(config, null, scheduler);
        for (int i = 0; i < 20; i++) {
            cache.put(key(i), value(i));
        }
        // The heap evicts in the background; what it evicts is queued for the disk.
        sleep(500);
        for (int i = 0; i < 20; i++) {
            // Each key is polled up to 100 times 50 ms apart, since disk writes finish
            // asynchronously.
            for (int tries = 0; tries < 100 && cache.get(key(i)) == null; tries++) {
                sleep(50);
            }
            assertEquals(value(i), cache.get(key(i)));
        }
        assertTrue(cache.diskHitNum.longValue() > 0);
        cache.stop();

        // The same config reuses the same local dirs, so the new wrapper opens the stored data.
        // Its heap starts empty, so reading key 0 is exactly one disk hit.
        HbaseCacheWrapper reopened = new HbaseCacheWrapper(config, null, scheduler);
        assertEquals(value(0), reopened.get(key(0)));
        assertEquals(1, reopened.diskHitNum.longValue());
        reopened.stop();
    }

    @Test
    public void cdcDropsChangedRowsFromDiskKeepsItsTimestampAndStatsAreLogged() throws Exception {
        // With heap.record=0 every read goes to disk, a write batch of 1 persists each entry at
        // once, and CDC is switched on.
        Config config = MiniHBase.config("cache.heap.record=0", "cache.disk.store=true", "cache.disk.write.batch=1", "cache.cdc=true");
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Stats are printed to stderr, so it is captured with autoflush and restored in finally.
        System.setErr(new PrintStream(captured, true));
        try {
            HyperdriveAPI api = new HyperdriveAPI(vertx, config);
            await(api.put(new HyperdrivePutRequest("cached", "c1").addColumn("f", "name", "old")));
            // Reads up to 100 times until one is served from disk, checking each time that the
            // value is still "old".
            for (int i = 0; i < 100 && api.hbaseCache.diskHitNum.longValue() == 0; i++) {
                assertEquals("old", name(api, "c1"));
                sleep(50);
            }
            assertTrue(api.hbaseCache.diskHitNum.longValue() > 0);

            // This direct write bypasses the cache; only CDC can invalidate the stored "old" row,
            // so reads are polled until "new" appears.
            MiniHBase.put(table, Bytes.toBytes("c1"), "name", Bytes.toBytes("new"));
            for (int i = 0; i < 100 && !"new".equals(name(api, "c1")); i++) {
                sleep(100);
            }
            assertEquals("new", name(api, "c1"));
            // The timestamp of the changed cell is what CDC should have recorded as its last
            // timestamp.
            long changed = table.get(new Get(Bytes.toBytes("c1"))).rawCells()[0].getTimestamp();

            // Waits up to 15 s for the first RocksDB stats dump; the HBase client stats are
            // expected in the same output.
            for (int i = 0; i < 150 && !captured.toString().contains("ROCKSDB STATS #1"); i++) {
                sleep(100);
            }
            assertTrue(captured.toString().contains("HBase client stats:"));
            assertTrue(captured.toString().contains("ROCKSDB STATS #1"));
            await(api.close());

            HbaseCacheWrapper reopened = new HbaseCacheWrapper(config, null, scheduler);
            // The field is private, so it is read reflectively. Equality with the change timestamp
            // shows that the value was persisted and reloaded on reopen.
            Field last = HbaseCacheWrapper.class.getDeclaredField("lastCDCTimestamp");
            last.setAccessible(true);
            assertEquals(changed, ((LongAccumulator) last.get(reopened)).get());
            reopened.stop();
        } finally {
            System.setErr(err);
        }
    }
}
