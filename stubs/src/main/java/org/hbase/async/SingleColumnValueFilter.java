// Stand-in for the single-column value filter that asynchbase 1.8.2 lacks: it sends HBase's own
// SingleColumnValueFilter, so the region server keeps the rows whose latest version of
// family:qualifier compares true to the value, and drops the rows that miss that column.
package org.hbase.async;

import com.google.protobuf.ByteString;

import org.hbase.async.generated.FilterPB;
import org.jboss.netty.buffer.ChannelBuffer;

public final class SingleColumnValueFilter extends CompareFilter {

    private static final byte[] NAME = Bytes.UTF8("org.apache.hadoop.hbase.filter.SingleColumnValueFilter");

    private final byte[] family;

    private final byte[] qualifier;

    public SingleColumnValueFilter(byte[] family, byte[] qualifier, CompareFilter.CompareOp op, byte[] value) {
        super(op, new BinaryComparator(value));
        this.family = family;
        this.qualifier = qualifier;
    }

    @Override
    byte[] name() {
        return NAME;
    }

    @Override
    byte[] serialize() {
        FilterPB.CompareFilter compare = toProtobuf();
        return FilterPB.SingleColumnValueFilter.newBuilder()
                .setColumnFamily(ByteString.copyFrom(family))
                .setColumnQualifier(ByteString.copyFrom(qualifier))
                .setCompareOp(compare.getCompareOp())
                .setComparator(compare.getComparator())
                .setFilterIfMissing(true)
                .setLatestVersionOnly(true)
                .build()
                .toByteArray();
    }

    @Override
    void serializeOld(ChannelBuffer buf) {
        throw new UnsupportedOperationException("SingleColumnValueFilter needs HBase 0.96 or later");
    }
}
