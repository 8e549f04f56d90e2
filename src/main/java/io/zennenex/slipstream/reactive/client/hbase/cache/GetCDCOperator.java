/*
 * Turns change rows for one table into delete requests for disk-cached Get entries. Each non-empty
 * row becomes a key flagged delete, with op GET_OP, the table name and the first cell's row key,
 * and is offered with a null value to the queue picked by the key hash.
 */
package io.zennenex.slipstream.reactive.client.hbase.cache;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Queue;

import org.hbase.async.KeyValue;

import scala.Tuple2;

public class GetCDCOperator implements CDCOperator {

    private ByteBuffer tableName;
    private Queue<Tuple2<HbaseCacheKey, HbaseCacheValue>>[] queues;

    private final int length;

    public GetCDCOperator(byte[] tableName, Queue<Tuple2<HbaseCacheKey, HbaseCacheValue>>[] queues) {

        this.tableName = ByteBuffer.wrap(tableName);
        this.queues = queues;
        if (queues != null) {
            this.length = queues.length;
        } else {
            this.length = 0;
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
            if (row.size() > 0) {
                KeyValue kv = row.get(0);
                HbaseCacheKey key = new HbaseCacheKey();
                key.op = HbaseCacheKey.GET_OP;
                key.delete = true;
                key.tableName = tableName.array();
                key.rowKey = kv.key();
                // The queue index is the absolute remainder of the hash by the queue count, so
                // hash -7 with 4 queues gives 3.
                queues[Math.abs(key.hashCode() % length)].offer(new Tuple2<>(key, null));
            }
        }
    }
}
