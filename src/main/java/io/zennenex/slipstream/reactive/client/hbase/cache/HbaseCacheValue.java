package io.zennenex.slipstream.reactive.client.hbase.cache;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.hbase.async.KeyValue;

/**
 * Cached result rows. needFlush is true unless the value was read back from disk, where it
 * already is.
 */
public class HbaseCacheValue {

    public final ArrayList<ArrayList<KeyValue>> value;

    public boolean needFlush = true;

    public HbaseCacheValue(ArrayList<ArrayList<KeyValue>> value) {
        this.value = value;
    }

    /**
     * Wraps one row, such as the cells of a get.
     */
    public static HbaseCacheValue getHbaseCacheValue(ArrayList<KeyValue> row) {
        ArrayList<ArrayList<KeyValue>> rows = new ArrayList<>(1);
        rows.add(row);
        return new HbaseCacheValue(rows);
    }

    public byte[] toByte() {
        return HbaseCacheValueSerializer.serialize(this).array();
    }

    public static HbaseCacheValue fromByte(byte[] bytes) {
        return HbaseCacheValueSerializer.read(ByteBuffer.wrap(bytes));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return value.equals(((HbaseCacheValue) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
