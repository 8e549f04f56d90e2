/*
 * Reads, writes, deletes and value-filters rows of Hyperbase tables through the asynchronous HBase
 * client, converting between typed Java values and stored bytes with each table's
 * HyperbaseMetadata. Every public operation first looks the metadata up in an in-memory map. On a
 * miss, getTableMeta reads it from a ZooKeeper node, and concurrent callers for the same table
 * share one lookup through cacheRequest; the operation then encodes its request with that
 * metadata. A filter query uses a global combine index whose leading column is the filtered
 * column, if one exists, by scanning the index table and then batch-getting the main rows;
 * otherwise it scans the main table with a server-side filter. When the inherited hbaseCache is
 * set, results are served from it and stored in it.
 */
package io.zennenex.slipstream.reactive.client.hyperdrive;

import io.zennenex.slipstream.reactive.client.hbase.SlipstreamHBaseClient;
import io.zennenex.slipstream.reactive.client.hbase.cache.HbaseCacheKey;
import io.zennenex.slipstream.reactive.client.hbase.cache.HbaseCacheValue;
import io.zennenex.slipstream.reactive.util.PromiseUtil;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hyperbase.datatype.PrimaryDataType;
import org.apache.hadoop.hyperbase.datatype.StructHDataType;
import org.apache.hadoop.hyperbase.datatype.TypeException;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.secondaryindex.CombineIndex;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.hadoop.hyperbase.util.SchemaUtil;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.hbase.async.CompareFilter;
import org.hbase.async.Config;
import org.hbase.async.GetRequest;
import org.hbase.async.GetResultOrException;
import org.hbase.async.KeyValue;
import org.hbase.async.PutRequest;
import org.hbase.async.Scanner;
import org.hbase.async.SingleColumnValueFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class HyperdriveAPI extends SlipstreamHBaseClient {

    private Logger log = LoggerFactory.getLogger(HyperdriveAPI.class);
    /**
     * Metadata already resolved per table; it is filled only by getTableMeta after a successful
     * ZooKeeper read, and every public operation checks it first.
     */
    private final HashMap<TableName, HyperbaseMetadata> cache = new HashMap<>();
    /**
     * Lookups still in flight, so a second caller for the same table gets the same future instead
     * of opening another ZooKeeper session; an entry is removed when its lookup succeeds or fails.
     */
    private final HashMap<TableName, Future<HyperbaseMetadata>> cacheRequest = new HashMap<>();
    private final String baseZnode;
    private final String quorum;
    private final int sessionTimeout;
    /**
     * Index tables are scanned on this family and qualifier only, in scanIndexTable.
     */
    private final byte[] indexFamilyBytes = "f".getBytes();
    private final byte[] indexQualifierBytes = "q".getBytes();

    public HyperdriveAPI(Vertx vertx, Config hbaseConfig) {
        super(vertx, hbaseConfig);
        // Table metadata lives under the parent znode plus "hyperbasemetadata", then the
        // namespace, then the table qualifier, as joined in getTableMetaFromZK.
        baseZnode = ZKUtil.joinZNode(hbaseConfig.getString("hbase.zookeeper.znode.parent"), "hyperbasemetadata");
        quorum = hbaseConfig.getString("hbase.zookeeper.quorum");
        sessionTimeout = hbaseConfig.getInt("hbase.zookeeper.session.timeout");
    }

    /**
     * Takes the direct path when metadata is cached and otherwise chains on the lookup; either way
     * getHyperdrive encodes the typed row key and decodes each returned cell.
     */
    public Future<ArrayList<HyperdriveKeyValue>> get(HyperdriveGetRequest get) {
        TableName tableName = get.getTableName();
        HyperbaseMetadata meta = cache.get(tableName);
        if (meta != null) {
            return getHyperdrive(meta, get);
        } else {
            return getTableMeta(tableName)
                    .compose(hyperbaseMetadata -> getHyperdrive(hyperbaseMetadata, get));
        }
    }

    /**
     * Sends one PutRequest per column family added to the request, and the returned future
     * completes once all of them succeed.
     */
    public Future<Object> put(HyperdrivePutRequest put) {
        TableName tableName = put.getTableName();
        HyperbaseMetadata meta = cache.get(tableName);
        if (meta != null) {
            return putHBase(put.getPutRequest(meta));
        } else {
            return getTableMeta(tableName)
                    .compose(hyperbaseMetadata -> putHBase(put.getPutRequest(hyperbaseMetadata)));
        }
    }

    /**
     * Returns the rows whose family:qualifier cell equals value; the typed value is encoded with
     * the column's metadata type before comparison, so the caller passes a Java value rather than
     * bytes.
     */
    public Future<ArrayList<ArrayList<HyperdriveKeyValue>>> singleColumnValueFilter(String tableName, String family,
                                                                                    String qualifier, Object value) {
        TableName tn = TableName.valueOf(tableName);
        HyperbaseMetadata meta = cache.get(tn);
        if (meta != null) {
            return singleColumnValueFilterHyperdrive(meta, tn, family.getBytes(), qualifier.getBytes(), value);
        } else {
            return getTableMeta(tn)
                    .compose(hyperbaseMetadata ->
                            singleColumnValueFilterHyperdrive(hyperbaseMetadata, tn, family.getBytes(), qualifier.getBytes(), value));
        }
    }

    // Finds a global combine index whose first indexed column is the given family/qualifier.
    private Tuple2<TableName, CombineIndex> findIndexTableName(HyperbaseMetadata meta, TableName tableName,
                                                               byte[] family, byte[] qualifier) {

        if (meta.getGlobalIndexes().size() > 0) {
            // Wrapped in ByteBuffer because byte[] equality is by reference, while
            // ByteBuffer.equals compares the remaining contents.
            ByteBuffer familyByteBuffer = ByteBuffer.wrap(family);
            ByteBuffer qualifierByteBuffer = ByteBuffer.wrap(qualifier);

            // The first matching index in the map's iteration order wins; an index that is not a
            // CombineIndex, or that has no indexed columns, is skipped.
            for (Map.Entry<byte[], SecondaryIndex> entry : meta.getGlobalIndexes().entrySet()) {
                if (entry.getValue() instanceof CombineIndex) {
                    CombineIndex index = (CombineIndex) entry.getValue();
                    if (index.getIndexedColumnInfos().size() > 0) {
                        IndexedColumn col0 = (IndexedColumn) index.getIndexedColumnInfos().get(0);
                        if (familyByteBuffer.equals(ByteBuffer.wrap(col0.getFamily())) &&
                                qualifierByteBuffer.equals(ByteBuffer.wrap(col0.getQualifier()))) {
                            // The index table name is derived from the main table name and the
                            // index's map key.
                            TableName indexTableName = SecondaryIndexUtil.getIndexTableName(tableName, entry.getKey());
                            return new Tuple2(indexTableName, index);
                        }
                    }
                }
            }
        }

        return null;
    }

    private Future<ArrayList<ArrayList<KeyValue>>> scanIndexTable(TableName indexTableName, int segmentLength, byte[] expectedValue) {
        final Scanner scanner = hBaseClient.newScanner(indexTableName.getName());
        // A value longer than the first segment is cut to segmentLength bytes before it becomes
        // the scan prefix; for example, with segment length 4 a 6-byte value keeps only its first
        // 4 bytes.
        if (expectedValue.length > segmentLength) {
            expectedValue = Arrays.copyOf(expectedValue, segmentLength);
        }
        // Start key and stopRowInclusive together bound the scan to rows whose key begins with the
        // value.
        scanner.setStartKey(expectedValue);
        scanner.setStopKey(stopRowInclusive(expectedValue));
        scanner.setFamily(indexFamilyBytes);
        scanner.setQualifier(indexQualifierBytes);

        Future<ArrayList<ArrayList<KeyValue>>> indexQueryFuture = scanAllRows(scanner, new ArrayList<>());
        // The scanner is closed once the whole scan ends, whether it succeeded or failed.
        indexQueryFuture.onComplete(result -> scanner.close());

        return indexQueryFuture;
    }

    private Future<ArrayList<ArrayList<KeyValue>>>
    singleColumnValueFilterHbase(HyperbaseMetadata meta, TableName tableName,
                                 byte[] family, byte[] qualifier, byte[] byteValue) {

        // A null result means no combine index leads with this column, so the main table is
        // filtered directly.
        Tuple2<TableName, CombineIndex> tuple =
                findIndexTableName(meta, tableName, family, qualifier);

        if (tuple == null) {
            return scanHbaseSingleColumnValueFilter(tableName, family, qualifier, byteValue);
        } else {
            Future<ArrayList<ArrayList<KeyValue>>> scanIndexFuture =
                    scanIndexTable(tuple._1, ((IndexedColumn)tuple._2.getIndexedColumnInfos().get(0)).getSegmentLength(), byteValue);
            return scanIndexFuture.compose(indexResult -> {
                // No index row matched, so the answer is an empty list.
                if (indexResult.isEmpty()) {
                    return Future.succeededFuture(new ArrayList<>());
                }

                // Resolve main-table row keys from the index rows, then fetch those rows
                List<GetRequest> requests = indexResult.stream().map(keyValues -> {
                    // Only the first cell of each index row is used: its key, family and qualifier
                    // are repackaged as an HBase KeyValue so that parseMainRow can recover the
                    // main-table row key.
                    KeyValue kv = keyValues.get(0);
                    byte[] rowKey = tuple._2.parseMainRow(
                            new org.apache.hadoop.hbase.KeyValue(kv.key(), kv.family(), kv.qualifier()));
                    return new GetRequest(tableName.getName(), rowKey);
                }).collect(Collectors.toList());
                // All main rows are fetched in one batched get; a row that comes back with an
                // exception or no cells is left out, so the list can be shorter than the index
                // result.
                return PromiseUtil.deferredToFuture(promise(), hBaseClient.get(requests))
                        .map(listGetResponse -> {
                            ArrayList<ArrayList<KeyValue>> al = new ArrayList<>(listGetResponse.size());
                            for (GetResultOrException resp: listGetResponse) {
                                if (resp.getException() == null && resp.getCells() != null) {
                                    al.add(resp.getCells());
                                }
                            }
                            return al;
                        });
            });
        }
    }

    private Future<ArrayList<ArrayList<HyperdriveKeyValue>>>
    singleColumnValueFilterHyperdrive(HyperbaseMetadata meta, TableName tableName, byte[] family,
                                      byte[] qualifier, Object value) {

        // The filter value is encoded as a column value (isRowkey false), and the same bytes serve
        // both for the comparison and for the cache key.
        byte[] byteValue = getBinValue(meta, family, qualifier, value, false);

        Future<ArrayList<ArrayList<KeyValue>>> future;
        if (hbaseCache != null) {
            // The cache key is table, family, qualifier and encoded value, so a repeated query is
            // answered without HBase; only results of a completed query are stored.
            HbaseCacheKey cacheKey =
                    new HbaseCacheKey(tableName.getName(), family, qualifier, byteValue);
            HbaseCacheValue cacheValue = hbaseCache.get(cacheKey);
            if (cacheValue != null) {
                future = Future.succeededFuture(cacheValue.value);
            } else {
                future = singleColumnValueFilterHbase(meta, tableName, family, qualifier, byteValue)
                        .map(arrayLists -> {
                            hbaseCache.put(cacheKey, new HbaseCacheValue(arrayLists));
                            return arrayLists;
                        });
            }
        } else {
            future = singleColumnValueFilterHbase(meta, tableName, family, qualifier, byteValue);
        }

        return future.map(arrayLists -> {
            if (arrayLists.size() == 0) {
                return new ArrayList<>(0);
            }

            ArrayList<ArrayList<HyperdriveKeyValue>> al = new ArrayList<>(arrayLists.size());
            for (int i = 0; i < arrayLists.size(); i++) {

                ArrayList<KeyValue> resultRow = arrayLists.get(i);
                ArrayList<HyperdriveKeyValue> row = new ArrayList<>(resultRow.size());
                Object rowKey = null;

                for (int j = 0; j<resultRow.size(); j++) {
                    KeyValue kv = resultRow.get(j);
                    // The row key is decoded once per row from the first cell, since all cells of
                    // a row share it; null family and qualifier ask getValues to decode it as a
                    // row key.
                    if (rowKey == null) {
                        rowKey = getValues(meta, null, null, kv.key());
                    }
                    // Values of qualifiers starting with '_' are returned as raw bytes
                    row.add(new HyperdriveKeyValue(
                            rowKey, kv.family(), kv.qualifier(),
                                ((kv.qualifier())[0] == (byte)'_') ? kv.value() : getValues(meta, kv.family(), kv.qualifier(), kv.value()),
                            kv.timestamp()
                    ));
                }
                al.add(row);
            }
            return al;
        });
    }

    private Future<ArrayList<ArrayList<KeyValue>>>
    scanHbaseSingleColumnValueFilter(TableName tableName, byte[] family, byte[] qualifier, byte[] byteValue) {
        // Fallback when no usable index exists: the whole main table is scanned with a server-side
        // EQUAL filter on the encoded value.
        SingleColumnValueFilter filter =
                new SingleColumnValueFilter(family, qualifier, CompareFilter.CompareOp.EQUAL, byteValue);
        Scanner scanner = hBaseClient.newScanner(tableName.getName());
        scanner.setFilter(filter);
        scanner.setMaxNumKeyValues(-1);

        Future<ArrayList<ArrayList<KeyValue>>> f = scanAllRows(scanner, new ArrayList<>());
        f.onComplete(result -> scanner.close());

        return f;
    }

    /**
     * Adds every batch of the scan to rows until the scanner gives the null batch that ends it, so
     * a scan that matches no row gives an empty list.
     */
    private Future<ArrayList<ArrayList<KeyValue>>> scanAllRows(Scanner scanner, ArrayList<ArrayList<KeyValue>> rows) {
        return PromiseUtil.deferredToFuture(promise(), scanner.nextRows()).compose(batch -> {
            if (batch == null) {
                return Future.succeededFuture(rows);
            }
            rows.addAll(batch);
            // The next batch is requested only after the previous one is appended, so the shared
            // list keeps scan order.
            return scanAllRows(scanner, rows);
        });
    }

    /**
     * Encodes the typed row key with the table metadata and deletes that whole row.
     */
    public Future<Object> delete(HyperdriveDeleteRequest delete) {
        TableName tableName = delete.getTableName();
        HyperbaseMetadata meta = cache.get(tableName);
        if (meta != null) {
            return PromiseUtil.deferredToFuture(promise(), hBaseClient.delete(delete.getDeleteRequest(meta)));
        } else {
            return getTableMeta(tableName)
                    .compose(hyperbaseMetadata ->
                            PromiseUtil.deferredToFuture(promise(), hBaseClient.delete(delete.getDeleteRequest(hyperbaseMetadata))));
        }
    }

    /**
     * Returns an in-flight lookup if one exists; otherwise it starts a ZooKeeper read and
     * registers it, and on success it moves the result into cache.
     */
    private Future<HyperbaseMetadata> getTableMeta(TableName tableName) {
        Future<HyperbaseMetadata> previousRequest = cacheRequest.get(tableName);
        if (previousRequest != null) {
            return previousRequest;
        }

        // Registered before any callback can run, so callers arriving while the read is pending
        // find it.
        previousRequest = getTableMetaFromZK(tableName);
        cacheRequest.put(tableName, previousRequest);
        // A failed lookup is not kept, so the next caller reads ZooKeeper again.
        previousRequest.onFailure(t -> cacheRequest.remove(tableName));

        try {
            return previousRequest
                    .map(hyperbaseMetadata -> {
                        // Success moves the result into cache and clears the in-flight entry, so
                        // later calls take the cached path and never reach getTableMeta.
                        cache.put(tableName, hyperbaseMetadata);
                        cacheRequest.remove(tableName);
                        return hyperbaseMetadata;
                    });
        } catch (Throwable t) {
            return Future.failedFuture(t);
        }
    }

    private Future<HyperbaseMetadata> getTableMetaFromZK(TableName tableName) {
        // Completes when the new session reports SyncConnected, and any other first state fails
        // it; tryFail keeps later session events from changing an outcome already settled.
        Promise<Void> promise = promise();
        try {
            // A fresh ZooKeeper session is opened for each lookup and closed after its single
            // read.
            ZooKeeper zk = new ZooKeeper(quorum, sessionTimeout, new Watcher() {
                public void process(WatchedEvent w) {
                    switch (w.getState()) {
                        case SyncConnected:
                            promise.complete();
                            break;
                        default:
                            promise.tryFail(new RuntimeException("Unknown event: " + w));
                            break;
                    }
                }
            });
            // A session whose first event is not SyncConnected never reaches the read below, which
            // closes it, so it is closed here.
            promise.future().onFailure(t -> {
                try {
                    zk.close();
                } catch (Throwable e1) {
                    log.warn("Failed to close ZK" + e1.getMessage());
                }
            });

            // The node is read only after the session is connected; the asynchronous callback
            // settles metaPromise, which becomes the result.
            return promise.future().compose(aVoid -> {
                Promise<HyperbaseMetadata> metaPromise = promise();
                String metaPath =
                        ZKUtil.joinZNode(baseZnode,
                                ZKUtil.joinZNode(tableName.getNamespaceAsString(), tableName.getQualifierAsString()));
                zk.getData(metaPath, false, (rc, path, ctx, data, stat) -> {
                    // A present node with empty data yields null metadata rather than a failure;
                    // non-empty data has its header stripped by removeMetaData before protobuf
                    // parsing.
                    if (rc == KeeperException.Code.OK.intValue()) {
                        try {
                            metaPromise.complete(
                                    (data != null && data.length != 0) ? new HyperbaseMetadata(
                                            HyperbaseProtos.HyperbaseMetadata.parseFrom(
                                                    removeMetaData(data))) : null);
                        } catch (Throwable t) {
                            metaPromise.fail(t);
                        }
                    } else {
                        // Any other return code, such as a missing node, fails the lookup with the
                        // path and code in the message.
                        metaPromise.fail(
                                new RuntimeException(
                                        String.format(
                                                "Failed to get HyperbaseMetadata in Zookeeper[%s], rc=%s",
                                                path, rc)));
                    }
                    // The session is closed after metaPromise is settled, whether the read
                    // succeeded or not.
                    try {
                        zk.close();
                    } catch (Throwable e1) {
                        log.warn("Failed to close ZK" + e1.getMessage());
                    }
                }, null);

                return metaPromise.future();
            });

        } catch (Throwable e) {
            // Errors thrown while creating the session are logged and returned as a failed future
            // instead of propagating to the caller.
            log.error("Failed to get meta from Zookeeper...", e);
            return Future.failedFuture(e);
        }
    }

    private Future<Object> putHBase(PutRequest[] requests) {
        int rpc_num = requests.length;
        // A single request is passed straight through; otherwise the counter completes the shared
        // promise at the last success (the third, for three families), and any error goes to
        // PromiseUtil.failPromise.
        if (rpc_num == 1) {
            return PromiseUtil.deferredToFuture(promise(), hBaseClient.put(requests[0]));
        } else {
            Promise<Object> promise = promise();
            AtomicInteger count = new AtomicInteger(0);
            for (PutRequest request: requests) {
                hBaseClient.put(request)
                        .addCallbacks(aVoid -> {
                            if (count.incrementAndGet() == rpc_num) {
                                promise.complete();
                            }
                            return aVoid;
                        }, err -> {
                            PromiseUtil.failPromise(promise, err);
                            return err;
                        });
            }
            return promise.future();
        }
    }

    private Future<ArrayList<HyperdriveKeyValue>> getHyperdrive(HyperbaseMetadata meta, HyperdriveGetRequest request) {
        return getHBase(request.getGetRequest(meta))
                .map(result -> {
                    ArrayList al = new ArrayList<>(result.size());
                    for (int i=0;i<result.size();i++) {
                        KeyValue kv = result.get(i);
                        // The caller's original typed row key is reused rather than decoded from
                        // each cell.
                        al.add(
                                new HyperdriveKeyValue(
                                        request.rowKey, kv.family(), kv.qualifier(),
                                        ((kv.qualifier())[0] == (byte)'_') ? kv.value() : getValues(meta, kv.family(), kv.qualifier(), kv.value()),
                                        kv.timestamp()
                                )
                        );
                    }
                    return al;
                });
    }

    private Future<ArrayList<KeyValue>> getHBase(GetRequest request) {
        // Cached values hold a list of rows; a single get is stored through getHbaseCacheValue and
        // read back as element 0.
        if (hbaseCache != null) {
            HbaseCacheKey key = new HbaseCacheKey(request);
            HbaseCacheValue value = hbaseCache.get(key);
            if (value != null) {
                return Future.succeededFuture(value.value.get(0));
            } else {
                return PromiseUtil.deferredToFuture(promise(), hBaseClient.get(request))
                        .map(keyValues -> {
                            hbaseCache.put(key, HbaseCacheValue.getHbaseCacheValue(keyValues));
                            return keyValues;
                        });
            }
        } else {
            return PromiseUtil.deferredToFuture(promise(), hBaseClient.get(request));
        }
    }

    // Strips the header (magic byte 0xFF, 4-byte id length, id) from ZK node data if present.
    public byte[] removeMetaData(byte[] data) {
        if (data == null || data.length == 0) {
            return data;
        }
        byte magic = data[0];
        if (magic != (byte) 0xFF) {
            return data;
        } else {
            // For example, with an id length of 3 and 20 bytes in all, the payload starts at
            // offset 1+4+3 = 8 and is 20-8 = 12 bytes long.
            int idLength = Bytes.toInt(data, 1);
            int dataLength = data.length - 1 - 4 - idLength;
            int dataOffset = 1 + 4 + idLength;
            byte[] newData = new byte[dataLength];
            System.arraycopy(data, dataOffset, newData, 0, dataLength);
            return newData;
        }
    }

    /**
     * Static and rethrowing IOException unchecked, so it can be called inside Future.map lambdas;
     * callers pass null family and qualifier to decode a row key.
     */
    public static Object getValues(HyperbaseMetadata metadata, byte[] family,
                                   byte[] qualifier, byte[] value) {
        try {
            return SchemaUtil.getValues(metadata, family, qualifier, value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encodes a typed value to bytes; isRowkey true selects row-key encoding, and false selects
     * the type of the given column.
     */
    public static byte[] getBinValue(HyperbaseMetadata metadata, byte[] family,
                                     byte[] qualifier, Object value, boolean isRowkey) {
        try {
            return SchemaUtil.getBinValue(metadata, family, qualifier, value, isRowkey);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a struct type from (type, length) pairs and rethrows TypeException unchecked.
     */
    public static StructHDataType structHDataType(List<Pair<PrimaryDataType, Integer>> dataTypes) {
        try {
            return new StructHDataType(dataTypes);
        } catch (TypeException e) {
            throw new RuntimeException(e);
        }
    }

    // Smallest row key greater than every key having the given row as prefix.
    public static byte[] stopRowInclusive(byte[] row) {
        // Works on a copy so the caller's array stays intact. Trace {0x01, 0xFF}: the last byte is
        // 0xFF, so offset drops to 0, that byte becomes 0x02, and the result is cut to {0x02}.
        byte[] stopRow = row.clone();
        int offset = stopRow.length - 1;
        while (offset >= 0) {
            if (stopRow[offset] == (byte)0xFF) {
                offset--;
            } else {
                stopRow[offset]++;
                break;
            }
        }
        // If every byte was 0xFF or the row is empty, no finite key follows the prefix, so the
        // scan runs to the table end; otherwise the bytes after the incremented one are dropped.
        if (offset == -1) {
            stopRow = HConstants.EMPTY_END_ROW;
        } else if (offset < (row.length - 1)) {
            stopRow = Arrays.copyOfRange(stopRow, 0, offset+1);
        }
        return stopRow;
    }
}
