/*
 * Builds an HBase delete for one whole row of a Hyperbase table, encoding the typed row key with
 * the table's metadata only when the request is sent.
 */
package io.zennenex.slipstream.reactive.client.hyperdrive;

import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.hbase.async.DeleteRequest;

public class HyperdriveDeleteRequest extends HyperdriveRequest {

    public HyperdriveDeleteRequest(String tableName, Object rowKey) {
        super(tableName, rowKey);
    }

    public HyperdriveDeleteRequest(byte[] tableName, Object rowKey) {
        super(tableName, rowKey);
    }

    /**
     * The metadata must already be resolved; HyperdriveAPI.delete supplies it.
     */
    public DeleteRequest getDeleteRequest(HyperbaseMetadata metadata) {
        return new DeleteRequest(tableName.getName(), getBinValue(metadata, null, null, rowKey, true));
    }
}
