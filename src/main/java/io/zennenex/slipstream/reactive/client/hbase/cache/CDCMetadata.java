/*
 * Stores a change-capture timestamp as a cache value: one row holding one empty cell whose
 * timestamp carries it, kept under the fixed metaKey with op -1. getTimestamp reads that first
 * cell and returns -1 when there is no row or cell or the read fails.
 */
package io.zennenex.slipstream.reactive.client.hbase.cache;

import java.util.ArrayList;

import org.hbase.async.KeyValue;

public class CDCMetadata extends HbaseCacheValue{

    public static HbaseCacheKey metaKey = new HbaseCacheKey();
    static {
        metaKey.op = -1;
        metaKey.tableName = "CDCMetadata".getBytes();
    }

    public CDCMetadata(HbaseCacheValue value) {
        super(value.value);
    }

    public CDCMetadata(byte[] bytes){
        super(HbaseCacheValue.fromByte(bytes).value);
    }

    public CDCMetadata(long timeStamp){
        super(new ArrayList<>());
        ArrayList<KeyValue> al = new ArrayList<>();
        al.add(new KeyValue(new byte[0], new byte[0], new byte[0], timeStamp, new byte[0]));
        value.add(al);
    }

    public long getTimestamp(){
        try {
            return value.get(0).get(0).timestamp();
        }catch (Throwable e){
            return -1;
        }
    }
}
