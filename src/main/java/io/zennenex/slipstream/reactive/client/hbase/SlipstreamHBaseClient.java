/*
 * Shares one asynchronous HBase client, plus an optional local data cache, among instances built
 * from equal configurations, and releases it when the last holder closes. createHBaseClient takes
 * the lock on the static map and looks up a reference-counted wrapper keyed by configToString. On
 * first use it creates the client, a periodic stats logging task and, when cache.heap.record is
 * set, a data cache. close finds the wrapper by client identity and lowers its count; at zero it
 * removes the wrapper, cancels the task, stops the cache and shuts the client down, retrying
 * failed shutdowns. Promises are made on the Vert.x context captured at construction.
 */
package io.zennenex.slipstream.reactive.client.hbase;

import com.google.common.util.concurrent.Futures;

import io.zennenex.slipstream.reactive.client.hbase.cache.CDCMetadata;
import io.zennenex.slipstream.reactive.client.hbase.cache.HbaseCacheKey;
import io.zennenex.slipstream.reactive.client.hbase.cache.HbaseCacheValue;
import io.zennenex.slipstream.reactive.client.hbase.cache.HbaseCacheWrapper;
import io.zennenex.slipstream.reactive.util.PromiseUtil;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.impl.ContextInternal;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.TableName;
import org.hbase.async.ClientStats;
import org.hbase.async.Config;
import org.hbase.async.GetRequest;
import org.hbase.async.HBaseClient;
import org.hbase.async.KeyValue;
import org.hbase.async.RegionClientStats;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public abstract class SlipstreamHBaseClient {

    private static Logger log = LoggerFactory.getLogger(SlipstreamHBaseClient.class);
    protected final HBaseClient hBaseClient;
    protected final HbaseCacheWrapper hbaseCache;
    protected final ContextInternal context;
    /**
     * Counts shutdown retries for this instance; close resets it to 0 before any release.
     */
    private int shutdownRetry = 0;

    /**
     * Holds one shared client with its reference count, its stats logging task and its optional
     * data cache; createHBaseClient and close read and change these fields under the lock on
     * cache.
     */
    private static class HbaseClientWrapper{

        public HBaseClient hBaseClient;
        public ScheduledFuture future;
        public int refCnt;
        public HbaseCacheWrapper dataCache = null;

        /**
         * Starts a task on the shared scheduler that logs client, region, cache and RocksDB stats
         * every 10 s, starting at once, and cancelled tasks are dropped from the scheduler queue.
         * The task reads dataCache on each run, so a run before the assignment below, or after
         * close clears it, logs the fallback line.
         */
        public HbaseClientWrapper(HBaseClient client, Config config){

            ((ScheduledThreadPoolExecutor) scheduler).setRemoveOnCancelPolicy(true);
            this.hBaseClient = client;
            this.refCnt = 1;
            this.future = scheduler.scheduleAtFixedRate(() -> {
                if (client != null) {
                    ClientStats stats = client.stats();
                    List<RegionClientStats> regionClientStats = client.regionStats();
                    if(dataCache != null){
                        log.info("Hbase local cache stat: total_query={}, heap_hit={}, disk_hit={}, put={}", dataCache.queryNum.longValue(),
                                dataCache.heapHitNum.longValue(), dataCache.diskHitNum.longValue(), dataCache.updateNum.longValue());
                    }
                    log.info(HbaseStatsFormatter.formatClientStats(stats, regionClientStats));

                    if(dataCache != null && dataCache.rocksDBOptions != null){
                        log.info("ROCKSDB STATS: " + dataCache.rocksDBOptions.length);
                        for(int i = 0; i < dataCache.rocksDBOptions.length; i++){
                            log.info("ROCKSDB STATS #{}: {}", i, dataCache.rocksDBOptions[i].statistics().toString());
                        }
                    } else {
                        log.info("rocksdb stat all null...");
                    }

                }
            }, 0, 10000, TimeUnit.MILLISECONDS);

            // A data cache is built only when cache.heap.record is set, using the same client and
            // the shared scheduler; otherwise dataCache stays null and callers get null.
            if (config.getString("cache.heap.record") != null) {
                dataCache = new HbaseCacheWrapper(config, hBaseClient, scheduler);
            }
        }
    }

    /**
     * Builds the sharing key: each entry becomes a trimmed key=value, and the entries are sorted
     * and joined, so a='1', b=' 2' in any order gives {a=1,b=2}.
     */
    public static String configToString(Config config) {

        return config.getMap().entrySet().stream().map(
                stringStringEntry ->
                    String.format("%s=%s", stringStringEntry.getKey().trim(), stringStringEntry.getValue().trim()))
                    .sorted()
                    .collect(Collectors.joining(",", "{", "}"));
    }

    // shared clients keyed by their config string, reference counted
    private static HashMap<String, HbaseClientWrapper> cache = new HashMap<>();

    /**
     * One thread runs every wrapper's stats task and is handed to each data cache; close stops
     * caches on it so the stop cannot overlap a stats run.
     */
    private static ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1);

    // Tuple2[0] = HBaseClient
    // Tuple2[1] = HbaseCacheWrapper
    private static Tuple2<HBaseClient, HbaseCacheWrapper> createHBaseClient(Config config){
        synchronized (cache) {
            String key = configToString(config);
            HbaseClientWrapper record = cache.get(key);
            if(record != null){
                record.refCnt += 1;
                log.info("Add HbaseClient Ref={} for Config[{}]", record.refCnt, key);
                return new Tuple2<>(record.hBaseClient, record.dataCache);
            }

            log.info("Create HbaseClient Ref=1 for Config[{}]", key);
            HBaseClient client = new HBaseClient(config);
            HbaseClientWrapper wp = new HbaseClientWrapper(client, config);
            cache.put(key, wp);

            return new Tuple2<>(client, wp.dataCache);
        }
    }

    /**
     * Takes a shared client through createHBaseClient, so each instance built this way must be
     * closed once to give back its reference.
     */
    public SlipstreamHBaseClient(Vertx vertx, Config config) {
        Tuple2<HBaseClient, HbaseCacheWrapper> tuple = createHBaseClient(config);
        this.hBaseClient = tuple._1;
        this.context = ((ContextInternal)vertx.getOrCreateContext());
        this.hbaseCache = tuple._2;
    }

    /**
     * Uses the given client and cache without counting a reference; close shuts the client down
     * only if it is the very instance of a shared client in the map and that count reaches 0.
     */
    public SlipstreamHBaseClient(Vertx vertx, HBaseClient hBaseClient, HbaseCacheWrapper cache) {
        this.hBaseClient = hBaseClient;
        this.context = ((ContextInternal)vertx.getOrCreateContext());
        this.hbaseCache = cache;
    }

    /**
     * Completes at once when the client is null or other holders remain. The map is searched by
     * client identity and the loop stops at the first match; if none matches, nothing is released.
     * The shutdown runs after the lock is let go.
     */
    public Future<Void> close() {
        shutdownRetry = 0;
        Promise<Void> p = promise();
        if (hBaseClient != null) {
            boolean doRelease = false;
            synchronized (cache) {
                for(Map.Entry<String, HbaseClientWrapper> entry : cache.entrySet()){
                    if (hBaseClient == entry.getValue().hBaseClient) {
                        entry.getValue().refCnt -= 1;
                        if (entry.getValue().refCnt == 0) {
                            HbaseClientWrapper wrapper = cache.remove(entry.getKey());
                            wrapper.hBaseClient = null;
                            // cancel(false) lets a stats run already in progress finish instead of
                            // interrupting it.
                            wrapper.future.cancel(false);
                            doRelease = true;
                            HbaseCacheWrapper dataCache = wrapper.dataCache;
                            if (dataCache != null) {
                                log.info("Hbase local cache stat: total_query={}, heap_hit={}, disk_hit={} put={}", dataCache.queryNum.longValue(),
                                        dataCache.heapHitNum.longValue(), dataCache.diskHitNum.longValue(), dataCache.updateNum.longValue());
                                // Stopped on the scheduler's thread, so a stats run in progress,
                                // which reads the cache, finishes first.
                                Futures.getUnchecked(scheduler.submit(dataCache::stop));
                                wrapper.dataCache = null;
                            }
                            log.info("Release HbaseClient Ref=0, for Config[{}]", entry.getKey());
                        } else {
                            log.info("Reduce HbaseClient Ref={}, for Config[{}]", entry.getValue().refCnt, entry.getKey());
                        }
                        break;
                    }
                }
            }
            // A shutdown failure goes to retryShutDown, which decides when the promise fails.
            if (doRelease) {
                hBaseClient.shutdown().addCallbacks(succeed -> {
                    p.complete();
                    return succeed;
                }, err -> {
                    retryShutDown(p, (Throwable)err);
                    return err;
                });
            } else {
                p.complete();
            }
        } else {
            p.complete();
        }
        return p.future();
    }

    /**
     * Retries while shutdownRetry, raised on each check, is below 5. Counter values 0 to 4 retry,
     * so a failed first attempt is followed by up to 5 more, 6 calls in all. The sixth failure's
     * error fails the promise.
     */
    private void retryShutDown(Promise<Void> p, Throwable error) {
        if (shutdownRetry++ < 5) {
            if (hBaseClient != null) {
                hBaseClient.shutdown().addCallbacks(succeed -> {
                    p.complete();
                    return succeed;
                }, err -> {
                    retryShutDown(p, (Throwable)err);
                    return err;
                });
            } else {
                p.complete();
            }
        } else {
            PromiseUtil.failPromise(p, error);
        }
    }

    /**
     * Promises come from the Vert.x context captured at construction, so their handlers run on
     * that context.
     */
    protected <T> Promise<T> promise() {
        return context.promise();
    }

    /**
     * Manual check and load run: prints the hashes of two keys built from equal requests and
     * round-trips a value through toByte and fromByte. Then 8 threads each put and read back the
     * same 1,000,000 keys.
     */
    public static void main(String[] args) throws InterruptedException {

        HbaseCacheKey key1 = new HbaseCacheKey(new GetRequest(String.valueOf(1) + 2, String.valueOf(2)));
        System.out.println(key1.hashCode());
        HbaseCacheKey key2 = new HbaseCacheKey(new GetRequest(String.valueOf(1) + 2, String.valueOf(2)));
        System.out.println(key2.hashCode());

        new CDCMetadata(1L);
        ArrayList<ArrayList<KeyValue>> rows0 = new ArrayList<>();
        ArrayList<KeyValue> row0 = new ArrayList<>();
        rows0.add(row0);

        row0.add(new KeyValue(ByteBuffer.allocate(4).putInt(6).array(), ByteBuffer.allocate(4).putInt(8).array(),
                new byte[]{}, new byte[]{}));

        HbaseCacheValue value0 = new HbaseCacheValue(rows0);
        System.out.println(HbaseCacheValue.fromByte(value0.toByte()).value.get(0));

        System.out.println("start");

        Config config = new Config();
        config.overrideConfig("hbase.zookeeper.quorum", "zookeeper.example");
        config.overrideConfig("hbase.zookeeper.znode.parent", "/hyperbase1");
        // Setting cache.heap.record is what makes the wrapper build a data cache, so dataCache
        // below is not null.
        config.overrideConfig("cache.heap.record", "100");
        config.overrideConfig("cache.disk.store", "true");
        config.overrideConfig("cache.disk.write.batch", "1000");
        config.overrideConfig("cache.cdc", "true");

        HbaseClientWrapper cacheWrapper = new HbaseClientWrapper(new HBaseClient(config), config);
        HbaseCacheWrapper dataCache = cacheWrapper.dataCache;
        dataCache.get(new HbaseCacheKey(new GetRequest("relation_tb", "aa")));

        dataCache.get(new HbaseCacheKey(TableName.valueOf("relation_tb").getName(), "f".getBytes(), "q1".getBytes(), "aa".getBytes()));

        int loop = 1000000;
        AtomicInteger finished = new AtomicInteger(0);
        for (int j = 0; j < 8; j++) {
            final int threadId = j;
            Thread t = new Thread(() -> {
                long startTime = System.currentTimeMillis();
                for (int i = 0; i < loop; i++) {

                    HbaseCacheKey key = new HbaseCacheKey(new GetRequest("relation_tb", String.valueOf(i)));
                    ArrayList<ArrayList<KeyValue>> rows = new ArrayList<>();
                    ArrayList<KeyValue> row = new ArrayList<>();
                    rows.add(row);

                    row.add(new KeyValue(ByteBuffer.allocate(4).putInt(i).array(), ByteBuffer.allocate(4).putInt(threadId).array(),
                            new byte[]{}, new byte[]{}));

                    HbaseCacheValue value = new HbaseCacheValue(rows);
                    dataCache.put(key, value);
                }
                long endTime = System.currentTimeMillis();

                // Throughput in operations per second is loop * 1000 / elapsed ms, so 1,000,000
                // puts in 2,000 ms prints 500000.
                System.out.println("done " + loop * 1000L / (endTime - startTime));

                System.out.println("start to read");
                startTime = System.currentTimeMillis();
                for (int i = 0; i < loop; i++) {
                    HbaseCacheKey key = new HbaseCacheKey(new GetRequest("relation_tb", String.valueOf(i)));
                    HbaseCacheValue value = dataCache.get(key);
                    if (value == null) {
                        System.err.println("null value");
                    }
                }
                endTime = System.currentTimeMillis();
                System.out.println("read done " + loop * 1000L / (endTime - startTime));

                System.out.println(finished.incrementAndGet());
            });
            t.start();
        }

        while (finished.get() != 8){
            Thread.sleep(10);
        }
        System.out.println("all finished");


        // This wrapper was never put in the shared map, so its task and cache are stopped
        // directly; the process then stays alive for 30 minutes before exiting.
        cacheWrapper.future.cancel(false);
        dataCache.stop();
        Thread.sleep(1800000L);
        System.exit(1);
    }
}
