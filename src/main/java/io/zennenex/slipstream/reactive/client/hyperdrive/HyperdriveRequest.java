/*
 * Holds the table name and typed row key that every request kind shares, with the table name
 * parsed from a string or bytes at construction. Subclasses turn these into HBase requests through
 * getBinValue, which encodes values with the table metadata.
 */
package io.zennenex.slipstream.reactive.client.hyperdrive;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.util.SchemaUtil;

public abstract class HyperdriveRequest {
    protected final TableName tableName;
    protected final Object rowKey;

    public HyperdriveRequest(String tableName, Object rowKey) {
        this.tableName = TableName.valueOf(tableName);
        this.rowKey = rowKey;
    }

    public HyperdriveRequest(byte[] tableName, Object rowKey) {
        this.tableName = TableName.valueOf(tableName);
        this.rowKey = rowKey;
    }

    public TableName getTableName() {
        return tableName;
    }

    /**
     * Catches Throwable: runtime exceptions pass through unchanged and checked ones are wrapped,
     * so subclasses can call it without declaring exceptions.
     */
    protected byte[] getBinValue(HyperbaseMetadata metadata, byte[] family,
                                 byte[] qualifier, Object value, boolean isRowkey) {
        try {
            return SchemaUtil.getBinValue(metadata, family, qualifier, value, isRowkey);
        } catch (Throwable e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e);
            }
        }
    }
}
