/*
 * Keeps HBase lookup results in a size-bounded Caffeine heap cache and, when disk storage is on,
 * moves entries that leave the heap into one of several RocksDB stores chosen by key hash. The
 * heap's CacheWriter puts each leaving entry on that store's queue, and one thread per store
 * drains its queue into batched RocksDB writes. get checks the heap, then the hashed store, and
 * puts disk hits back in the heap. With CDC on, a task runs every second: it scans each table seen
 * by get for new cells, passes them to the registered operators, and queues the new timestamp to
 * every store. stop drains and closes everything.
 */
package io.zennenex.slipstream.reactive.client.hbase.cache;

import com.github.benmanes.caffeine.cache.CacheWriter;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.google.common.primitives.Longs;
import com.google.common.util.concurrent.Uninterruptibles;

import io.zennenex.slipstream.reactive.client.hbase.SlipstreamHBaseClient;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.LockSupport;

import org.hbase.async.Config;
import org.hbase.async.HBaseClient;
import org.hbase.async.KeyValue;
import org.hbase.async.Scanner;
import org.jctools.queues.MpscUnboundedArrayQueue;
import org.rocksdb.Cache;
import org.rocksdb.LRUCache;
import org.rocksdb.Options;
import org.rocksdb.PlainTableConfig;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.Statistics;
import org.rocksdb.StatsLevel;
import org.rocksdb.TableFormatConfig;
import org.rocksdb.TtlDB;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

/**
 * 主要用来管理Hbase的cache, 支持cdc, 支持直接存储到磁盘上
 */
public class HbaseCacheWrapper {
    private Logger logger = LoggerFactory.getLogger(HbaseCacheWrapper.class);

    static {
        RocksDB.loadLibrary();
    }

    public static Cache blockCache = new LRUCache(16L * 1024 * 1024 * 1024);
    /**
     * First-level cache; stop sets it to null, and put checks for that.
     */
    private com.github.benmanes.caffeine.cache.Cache<HbaseCacheKey, HbaseCacheValue> heapCache;

    /**
     * Plain counters: queryNum counts every get, heapHitNum and diskHitNum count where the hit
     * came from, and updateNum counts puts.
     */
    public LongAdder queryNum = new LongAdder();
    public LongAdder updateNum = new LongAdder();
    public LongAdder heapHitNum = new LongAdder();
    public LongAdder diskHitNum = new LongAdder();

    private final boolean diskStore;
    private final int maxHeapRecords;
    private final int rocksDBNum;
    private final WriteOptions writeOptions;
    /**
     * Serves as the flush size for each store and also sets the back-pressure limit in the cache
     * writer.
     */
    private final int writeBatchSize;
    public final Options[] rocksDBOptions;

    /**
     * One store per local directory. A key's store is Math.abs(key.hashCode() % rocksDBNum), and
     * get, the cache writer and the CDC operators all use this formula, so a key is read from the
     * store it was written to.
     */
    private final RocksDB[] rocksDB;
    private final Random random = new Random();

    /**
     * Holds one operator per CDC key, created on the first get that uses the key.
     */
    private final ConcurrentHashMap<ByteBuffer, CDCOperator> cdcOperators;
    private final ScheduledFuture cdcScheduledFuture;
    /**
     * Is 0 when idle. A CDC run starts only when it can change 0 to 1, adds one for each table
     * scan it hands to a CDCScannerCB, and removes its own one at the end.
     */
    private final AtomicInteger cdcLock;
    /**
     * Accumulates with max, so it never moves back; each scan starts one millisecond after it.
     */
    private final LongAccumulator lastCDCTimestamp;

    /**
     * Multi-producer, single-consumer queues: the cache writer, the CDC operators and the CDC task
     * offer entries, and only that store's flush thread polls them.
     */
    private final Queue<Tuple2<HbaseCacheKey, HbaseCacheValue>>[] queues;
    private final Thread[] flushThreads;
    /**
     * Volatile, so the flush threads see a stop() made on another thread.
     */
    private volatile boolean stopped = false;

    public HbaseCacheWrapper(Config config, HBaseClient client, ScheduledExecutorService scheduler) {
        this.maxHeapRecords = config.getInt("cache.heap.record");
        // The key is checked with getString before getBoolean; if it is absent the cache is
        // heap-only.
        if (config.getString("cache.disk.store") != null) {
            diskStore = config.getBoolean("cache.disk.store");
        } else {
            diskStore = false;
        }
        int ttlSeconds = 0;
        boolean ttlDb = false;
        // If a TTL is set, the stores open as TtlDB and heap entries expire after half of the TTL.
        if (config.getString("cache.ttl.second") != null) {
            ttlDb = true;
            ttlSeconds = config.getInt("cache.ttl.second");
        }

        if (config.getString("cache.disk.write.batch") != null) {
            this.writeBatchSize = config.getInt("cache.disk.write.batch");
        } else {
            // The default batch is 1% of the heap size, at least 1: 1000 heap records give 10, and
            // fewer than 200 give 1.
            this.writeBatchSize = Math.max(1, maxHeapRecords / 100);
        }
        String[] localDirs;
        if (diskStore) {
            // Takes a comma-separated directory list and opens one store per directory; four
            // /tmp/cache paths are used when the property is unset or empty.
            String sparkLocaldiskDir = System.getProperty("spark.local.dir");
            if (sparkLocaldiskDir == null || sparkLocaldiskDir.length() == 0) {
                sparkLocaldiskDir = "/tmp/cache/cache1,/tmp/cache/cache2,/tmp/cache/cache3,/tmp/cache/cache4";
            }
            localDirs = sparkLocaldiskDir.split(",");
            rocksDBNum = localDirs.length;
            rocksDB = new RocksDB[rocksDBNum];
            queues = new Queue[rocksDBNum];
            flushThreads = new Thread[rocksDBNum];
            rocksDBOptions = new Options[rocksDBNum];
            // With no write-ahead log and no sync, writes that are still only in memory are lost
            // if the process crashes.
            writeOptions = new WriteOptions().setDisableWAL(true).setSync(false);
            // Makes thread names unique across instances.
            String uuid = UUID.randomUUID().toString();

            for (int i = 0; i < rocksDBNum; i++) {
                TableFormatConfig tableOptions = new PlainTableConfig();
                // PlainTable format with a 100-byte capped prefix extractor and mmap reads and
                // writes; max open files of -1 keeps every table file open.
                rocksDBOptions[i] = new Options()
                        .setTableFormatConfig(tableOptions)
                        .setCreateIfMissing(true)
                        .setSkipStatsUpdateOnDbOpen(true)
                        .setMaxOpenFiles(-1)
                        .useCappedPrefixExtractor(100)
                        .setAllowMmapReads(true)
                        .setAllowMmapWrites(true)
                ;

                Statistics statistics = new Statistics();
                statistics.setStatsLevel(StatsLevel.EXCEPT_DETAILED_TIMERS);
                rocksDBOptions[i].setStatistics(statistics);

                // Unbounded queue; 500 is only the size of each internal chunk.
                Queue<Tuple2<HbaseCacheKey, HbaseCacheValue>> queue = new MpscUnboundedArrayQueue(500);
                queues[i] = queue;
                // The directory name is derived from the config's hash. The same config reopens
                // the same data, so saved CDC metadata can be read on restart, while different
                // configs use separate directories.
                String localDir = localDirs[i] + "/hbaseCacheRocksdb-" + SlipstreamHBaseClient.configToString(config).hashCode() + "/";
                new File(localDir).mkdirs();
                RocksDB o;
                try {
                    if (ttlDb) {
                        o = TtlDB.open(rocksDBOptions[i], localDir, ttlSeconds, false);
                    } else {
                        o = RocksDB.open(rocksDBOptions[i], localDir);
                    }
                } catch (RocksDBException e) {
                    throw new RuntimeException(e);
                }
                rocksDB[i] = o;


                // Writes the batch when it reaches writeBatchSize, or when a non-empty batch has
                // seen more than 10 empty polls in a row, about 1 ms idle at 100 µs per park.
                // Example: with a batch size of 10, if 3 entries arrive and then nothing, the 11th
                // empty poll writes those 3.
                Thread t = new Thread(() -> {
                    int flushCnt = 0;
                    int parkCnt = 0;
                    WriteBatch wb = new WriteBatch();
                    try {
                        // After stop() the loop goes on until the queue and the batch are written.
                        while (!stopped || flushCnt > 0 || !queue.isEmpty()) {
                            try {
                                if (flushCnt >= writeBatchSize) {
                                    o.write(writeOptions, wb);
                                    wb.close();
                                    wb = new WriteBatch();
                                    flushCnt = 0;
                                    parkCnt = 0;
                                    continue;
                                } else if (flushCnt > 0 && parkCnt > 10) {
                                    o.write(writeOptions, wb);
                                    wb.close();
                                    wb = new WriteBatch();
                                    flushCnt = 0;
                                    parkCnt = 0;
                                    continue;
                                }
                                Tuple2<HbaseCacheKey, HbaseCacheValue> tuple = queue.poll();
                                if (tuple != null) {
                                    // Keys flagged for delete, queued by the CDC operators, become
                                    // RocksDB deletes. All other entries are put as serialized key
                                    // and value.
                                    if (tuple._1.delete) {
                                        wb.delete(tuple._1.toByte());
                                    } else {
                                        wb.put(tuple._1.toByte(), tuple._2.toByte());
                                    }
                                    flushCnt++;
                                    parkCnt = 0;
                                } else {
                                    parkCnt++;
                                    LockSupport.parkNanos(100 * 1000L);
                                }
                            } catch (Exception e) {
                                // A failed write drops its batch; the thread goes on with the queue,
                                // so the other threads and the cache writer are not held up.
                                logger.error("Error in rocksdb flush thread.", e);
                                e.printStackTrace();
                                wb.clear();
                                flushCnt = 0;
                            }
                        }
                    } finally {
                        // Frees the native batch when the loop ends.
                        if (wb != null) {
                            wb.close();
                        }
                    }
                }, "hbase-rocksdb-" + i + "-" + uuid);
                t.start();
                flushThreads[i] = t;
            }
        } else {
            rocksDBNum = 0;
            writeOptions = null;
            rocksDB = null;
            queues = null;
            flushThreads = null;
            rocksDBOptions = null;
        }

        Caffeine builder = null;
        if (diskStore) {
            // The writer connects the heap to the disk queues; it is called on the thread that
            // changes the cache.
            builder = Caffeine.newBuilder()
                    .maximumSize(maxHeapRecords)
                    .writer(
                            new CacheWriter<HbaseCacheKey, HbaseCacheValue>() {
                                @Override
                                public void write(HbaseCacheKey key, HbaseCacheValue value) {
                                    if (diskStore) {
                                        // Back-pressure: a heap write waits while all queues
                                        // together hold more than writeBatchSize * rocksDBNum
                                        // entries. For example, with 1000 heap records, a batch of
                                        // 10 and 4 stores, it waits while more than 40 entries are
                                        // queued.
                                        while (recordsInQueue() > writeBatchSize * rocksDBNum) {
                                            LockSupport.parkNanos(1);
                                        }
                                    }
                                }

                                @Override
                                public void delete(HbaseCacheKey key, HbaseCacheValue value, RemovalCause cause) {
                                    // Values loaded from disk have needFlush false, so removing
                                    // them from the heap does not write unchanged data back.
                                    if (diskStore && value.needFlush) {
                                        // The remainder lies between -(n-1) and n-1, and abs
                                        // brings it into 0..n-1. Example: hashCode -7 with 4
                                        // stores gives -7 % 4 = -3, so store 3.
                                        int seg = Math.abs(key.hashCode() % rocksDBNum);
                                        queues[seg].offer(new Tuple2(key, value));
                                    }
                                }
                            }
                    );
        } else {
            // Heap-only mode: entries that leave the heap are simply dropped.
            builder = Caffeine.newBuilder()
                    .maximumSize(maxHeapRecords)
                    .writer(
                            new CacheWriter<HbaseCacheKey, HbaseCacheValue>() {
                                @Override
                                public void write(HbaseCacheKey key, HbaseCacheValue value) {
                                }

                                @Override
                                public void delete(HbaseCacheKey key, HbaseCacheValue value, RemovalCause cause) {
                                }
                            }
                    );
        }
        if (ttlDb) {
            // Integer division: a 3600 s TTL gives 1800 s on the heap, and a 1 s TTL gives 0.
            builder = builder.expireAfterWrite(ttlSeconds / 2, TimeUnit.SECONDS);
        }
        heapCache = builder.build();

        // CDC resumes from the highest timestamp saved in any store. If none is saved, or disk
        // storage is off, it starts one minute back.
        long startCDCTimestamp = 0;
        if (config.getString("cache.cdc") != null && config.getBoolean("cache.cdc")) {
            this.cdcLock = new AtomicInteger(0);
            this.cdcOperators = new ConcurrentHashMap<>();
            if (this.diskStore) {
                try {
                    for (int i = 0; i < rocksDBNum; i++) {
                        byte[] cdcMeta = rocksDB[i].get(CDCMetadata.metaKey.toByte());
                        if (cdcMeta != null) {
                            long metaTs = new CDCMetadata(cdcMeta).getTimestamp();
                            if (metaTs > startCDCTimestamp) {
                                startCDCTimestamp = metaTs;
                            }
                        }
                    }
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
                if (startCDCTimestamp <= 0) {
                    startCDCTimestamp = System.currentTimeMillis() - 60000;
                }
            } else {
                startCDCTimestamp = System.currentTimeMillis() - 60000;
            }
            logger.info("Last CDC Timestamp: {}", startCDCTimestamp);
            this.lastCDCTimestamp = new LongAccumulator(Long::max, startCDCTimestamp);

            this.cdcScheduledFuture = scheduler.scheduleWithFixedDelay(() -> {
                if (cdcLock.compareAndSet(0, 1)) {
                    long currentTime = System.currentTimeMillis();
                    logger.info("Start hbase CDC Task {} - {}", lastCDCTimestamp.get(), currentTime);
                    // Groups the operators by table, so each table is scanned once per run.
                    HashMap<ByteBuffer, ArrayList<CDCOperator>> map = new HashMap();
                    for (CDCOperator operator : cdcOperators.values()) {
                        ByteBuffer tableName = operator.getTableName();
                        if (!map.containsKey(tableName)) {
                            map.put(tableName, new ArrayList<CDCOperator>());
                        }
                        map.get(tableName).add(operator);
                    }

                    if (map.size() > 0) {
                        for (Map.Entry<ByteBuffer, ArrayList<CDCOperator>> entry : map.entrySet()) {
                            cdcLock.incrementAndGet();
                            Scanner tableScanner = client.newScanner(entry.getKey().array());
                            // The range runs from one millisecond after the last CDC timestamp up
                            // to the time this run started.
                            tableScanner.setMinTimestamp(lastCDCTimestamp.get() + 1);
                            tableScanner.setMaxTimestamp(currentTime);
                            CDCScannerCB cb = new CDCScannerCB(tableScanner, entry.getValue(), cdcLock, lastCDCTimestamp);
                            cb.scan();
                        }

                        for (int i = 0; i < rocksDBNum; i++) {
                            // Queues the timestamp as a metadata entry in every store, where the
                            // flush thread writes it like any other entry. This is what the
                            // constructor reads back on restart. It happens only when at least one
                            // table was scanned.
                            queues[i].offer(new Tuple2<HbaseCacheKey, HbaseCacheValue>(CDCMetadata.metaKey, new CDCMetadata(lastCDCTimestamp.get())));
                        }
                    }

                    // Removes the hold this run took with its compareAndSet.
                    cdcLock.decrementAndGet();
                }
            }, 0, 1, TimeUnit.SECONDS);
        } else {
            this.cdcOperators = null;
            this.cdcScheduledFuture = null;
            this.cdcLock = null;
            this.lastCDCTimestamp = null;
        }
    }

    /**
     * The total only drives the writer's back-pressure wait. The loop direction is chosen at
     * random each call.
     */
    private int recordsInQueue() {
        int sum = 0;
        if (random.nextBoolean()) {
            for (int i = 0; i < queues.length; i++) {
                sum += queues[i].size();
            }
        } else {
            for (int i = queues.length - 1; i >= 0; i--) {
                sum += queues[i].size();
            }
        }
        return sum;
    }

    public HbaseCacheValue get(HbaseCacheKey key) {
        queryNum.increment();
        // The operator is registered before the lookup, so a key's CDC key is watched even when
        // the lookup misses.
        if (cdcOperators != null) {
            ByteBuffer cdcKey = key.getCDCKey();
            if (!cdcOperators.containsKey(cdcKey)) {
                cdcOperators.put(cdcKey, key.getCDCOperator(queues));
            }
        }
        HbaseCacheValue value = heapCache.getIfPresent(key);
        if (value != null) {
            heapHitNum.increment();
            return value;
        }

        if (!diskStore) {
            return null;
        }
        // The store is chosen with the same hash formula as the cache writer.
        RocksDB db = rocksDB[Math.abs(key.hashCode() % rocksDBNum)];
        byte[] keyBytes = key.toByte();
        try {
            byte[] valueBytes = db.get(keyBytes);
            if (valueBytes == null) {
                return null;
            }

            diskHitNum.increment();
            HbaseCacheValue diskValue = HbaseCacheValue.fromByte(valueBytes);
            // A value just read from disk does not need writing back when it is later evicted.
            diskValue.needFlush = false;
            // A disk hit goes back into the heap, which can evict another entry and queue it for
            // disk.
            heapCache.put(key, diskValue);
            return diskValue;
        } catch (RocksDBException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes only to the heap; data reaches disk later, when the entry leaves the heap through the
     * cache writer.
     */
    public void put(HbaseCacheKey key, HbaseCacheValue value) {
        if (heapCache != null) {
            updateNum.increment();
            heapCache.put(key, value);
        }
    }

    public void stop() {
        // Ends the flush loops once they have written what is queued; the disk stores are closed
        // after them.
        stopped = true;
        if (rocksDB != null) {
            // The flush threads must finish before the stores close, because they still write to
            // them until their queues are empty.
            for (Thread t : flushThreads) {
                Uninterruptibles.joinUninterruptibly(t);
            }
            for (RocksDB db : rocksDB) {
                try {
                    db.close();
                } catch (Throwable e) {
                    logger.error("Failed to close rocksdb.", e);
                }
            }
        }
        if (cdcScheduledFuture != null) {
            // false lets a CDC run that is in progress finish without interruption.
            cdcScheduledFuture.cancel(false);
        }
        if (cdcOperators != null) {
            cdcOperators.clear();
        }
        if (writeOptions != null) {
            writeOptions.close();
        }
        if (rocksDBOptions != null) {
            for (Options op : rocksDBOptions) {
                op.close();
            }
        }
        if (queues != null) {
            for (int i = 0; i < queues.length; i++) {
                // The live queues are swapped for EmptyQueue instances once the threads have
                // exited.
                queues[i] = new EmptyQueue();
            }
        }
        heapCache = null;
    }


    /**
     * A benchmark: it puts 5,000,000 keys into a 1000-record heap, so almost all go to disk. It
     * then reads them twice, prints "f" for each miss, and prints the timings and each store's
     * statistics. CDC is off and the HBase client is null.
     */
    public static void main(String[] args) {
        Config config = new Config();

        config.overrideConfig("cache.heap.record", "1000");
        config.overrideConfig("cache.disk.store", "true");

        HbaseCacheWrapper cacheWrapper = new HbaseCacheWrapper(config, null, new ScheduledThreadPoolExecutor(1));

        byte[] tableName = "table1".getBytes();
        byte[] familyName = "f1".getBytes();
        byte[] qualifierName = "q1".getBytes();

        System.out.println("write start");
        int LOOP = 5000000;
        for (int i = 0; i < LOOP; i++) {
            byte[] value = Longs.toByteArray(i);
            HbaseCacheKey key = new HbaseCacheKey(tableName, familyName, qualifierName, value);

            ArrayList<KeyValue> al1 = new ArrayList<>();
            al1.add(new KeyValue(value, familyName, qualifierName, value));
            cacheWrapper.put(key, HbaseCacheValue.getHbaseCacheValue(al1));
        }

        System.out.println("start read");

        long ts1 = System.currentTimeMillis();
        for (int i = 0; i < LOOP; i++) {
            byte[] value = Longs.toByteArray(i);
            HbaseCacheKey key = new HbaseCacheKey(tableName, familyName, qualifierName, value);
            if (cacheWrapper.get(key) == null) {
                System.out.println("f");
            }
            // Prints progress every 65,536 keys.
            if (i % (64 * 1024) == 0) {
                System.out.println(i);
            }

        }
        long ts2 = System.currentTimeMillis();
        System.out.println("read#1 : " + (ts2 - ts1));


        long ts3 = System.currentTimeMillis();
        for (int i = 0; i < LOOP; i++) {
            byte[] value = Longs.toByteArray(i);
            HbaseCacheKey key = new HbaseCacheKey(tableName, familyName, qualifierName, value);
            if (cacheWrapper.get(key) == null) {
                System.out.println("f");
            }

        }

        long ts4 = System.currentTimeMillis();

        for (Options options : cacheWrapper.rocksDBOptions) {
            System.out.println(options.statistics().toString());
        }
        System.out.println("read done");
        System.out.println(ts2 - ts1);
        System.out.println(ts4 - ts3);
        cacheWrapper.stop();
    }

}
