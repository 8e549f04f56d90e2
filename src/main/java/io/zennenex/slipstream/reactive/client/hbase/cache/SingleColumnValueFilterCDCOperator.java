/*
 * Handles rows returned by a CDC scan. For each cell whose family and qualifier match its own, it
 * queues a delete of the cache key built from the table, the family, the qualifier and the cell
 * value. The disk queue is chosen with the wrapper's hash formula, and heap entries are not
 * touched here.
 */
package io.zennenex.slipstream.reactive.client.hbase.cache;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Queue;

import org.hbase.async.KeyValue;

import scala.Tuple2;

public class SingleColumnValueFilterCDCOperator implements CDCOperator {

    private ByteBuffer tableName;
    private ByteBuffer qualifier;
    private ByteBuffer family;
    private Queue<Tuple2<HbaseCacheKey, HbaseCacheValue>>[] queues;

    private final int length;
    public SingleColumnValueFilterCDCOperator(byte[] tableName, byte[] qualifier, byte[] family, Queue<Tuple2<HbaseCacheKey, HbaseCacheValue>>[] queues) {
        this.tableName = ByteBuffer.wrap(tableName);
        this.qualifier = ByteBuffer.wrap(qualifier);
        this.family = ByteBuffer.wrap(family);
        this.queues = queues;
        // With no queues (heap-only), length is 0 and accept does nothing.
        if (queues != null) {
            length = queues.length;
        } else {
            length = 0;
        }
    }

    @Override
    public ByteBuffer getTableName() {
        return tableName;
    }

    @Override
    public void accept(ArrayList<ArrayList<KeyValue>> arrayLists) {
        // Without disk queues there is no disk entry to delete.
        if (arrayLists == null || length == 0) {
            return;
        }
        for (ArrayList<KeyValue> row : arrayLists) {
            for (KeyValue kv : row) {
                if (kv.family() == null || kv.qualifier() == null) {
                    continue;
                }
                // ByteBuffer.equals compares the remaining bytes, so this matches by content.
                if (qualifier.equals(ByteBuffer.wrap(kv.qualifier())) && family.equals(ByteBuffer.wrap(kv.family()))) {
                    HbaseCacheKey key = new HbaseCacheKey(tableName.array(), kv.family(), kv.qualifier(), kv.value());
                    key.delete = true;
                    // Uses the same store formula as the wrapper. The null value is never read,
                    // because the flush thread only uses the key for deletes.
                    queues[Math.abs(key.hashCode() % length)].offer(new Tuple2(key, null));
                }
            }
        }
    }
}
