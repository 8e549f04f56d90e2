/*
 * Identifies a cached HBase lookup: a Get by table, row and family, or an equality filter by
 * table, family, qualifier and value, told apart by op. equals and hashCode cover op and the five
 * byte arrays but not delete, so a delete request matches the cached entry it targets. The hash
 * and serialized bytes are computed once and kept, so the arrays must not change after first use.
 */
package io.zennenex.slipstream.reactive.client.hbase.cache;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Queue;

import org.hbase.async.GetRequest;

import scala.Tuple2;

public class HbaseCacheKey {

    public static final int GET_OP = 0;
    public static final int EQ_FILTER_OP = 1;

    public int op;

    public byte[] tableName;

    public byte[] rowKey;

    public byte[] family;

    public byte[] qualifier;

    public byte[] value;

    public boolean delete = false;

    private int hashCode = 0;

    private byte[] binary;

    public HbaseCacheKey(GetRequest request){
        this.op = GET_OP;
        this.tableName = request.table();
        this.rowKey = request.key();
        this.family = request.family();
    }

    public HbaseCacheKey(byte[] tableName, byte[] family, byte[] qualifier, byte[] value){
        this.op = EQ_FILTER_OP;
        this.tableName = tableName;
        this.family = family;
        this.qualifier = qualifier;
        this.value = value;
    }

    public HbaseCacheKey() {

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HbaseCacheKey that = (HbaseCacheKey) o;
        return op == that.op &&
                Arrays.equals(tableName, that.tableName) &&
                Arrays.equals(rowKey, that.rowKey) &&
                Arrays.equals(family, that.family) &&
                Arrays.equals(qualifier, that.qualifier) &&
                Arrays.equals(value, that.value);
    }

    @Override
    public int hashCode() {

        // A computed hash of 0 is not kept and is recomputed on each call, since 0 marks a hash
        // not yet computed.
        if (hashCode != 0) {

            return hashCode;
        }

        int result = op;
        result += 31 * result + Arrays.hashCode(tableName);
        result = 31 * result + Arrays.hashCode(rowKey);
        result = 31 * result + Arrays.hashCode(family);
        result = 31 * result + Arrays.hashCode(qualifier);
        result = 31 * result + Arrays.hashCode(value);

        hashCode = result;
        return result;
    }

    /**
     * Serializes once through HbaseCacheKeySerializer and returns the same array on later calls.
     */
    public byte[] toByte(){
        if (binary != null) {
            return binary;
        }
        binary = HbaseCacheKeySerializer.serialize(this).array();
        return binary;
    }

    /**
     * A Get key maps to the table name alone. A filter key maps to the table, qualifier and family
     * bytes joined in that order, so table tb, qualifier q and family f give tbqf. Any other op,
     * such as the -1 of CDCMetadata.metaKey, throws.
     */
    public ByteBuffer getCDCKey() {

        switch (op) {

            case GET_OP:
                return ByteBuffer.wrap(this.tableName);
            case EQ_FILTER_OP:
                int tableLength = this.tableName.length;
                int qualifierLength = this.qualifier.length;
                int familyLength = this.family.length;

                byte[] keyByte = new byte[tableLength + qualifierLength + familyLength];
                System.arraycopy(this.tableName, 0, keyByte, 0, tableLength);
                System.arraycopy(this.qualifier, 0, keyByte, tableLength, qualifierLength);
                System.arraycopy(this.family, 0, keyByte, tableLength + qualifierLength, familyLength);
                return ByteBuffer.wrap(keyByte);

            default:
                throw new RuntimeException("Unrecognized HbaseCacheKey type = " + this.op);
        }
    }

    /**
     * Returns null for any op other than the two kinds.
     */
    public CDCOperator getCDCOperator(Queue<Tuple2<HbaseCacheKey, HbaseCacheValue>>[] queues) {

        if (op == GET_OP) {
            return new GetCDCOperator(this.tableName, queues);
        } else if (op == EQ_FILTER_OP) {
            return new SingleColumnValueFilterCDCOperator(this.tableName, this.qualifier, this.family, queues);
        } else {
            return null;
        }
    }
}
