/*
 * Describes a single-row read by typed row key; its bytes are produced only once HyperdriveAPI
 * passes in the table metadata and turns the request into an HBase GetRequest.
 */
package io.zennenex.slipstream.reactive.client.hyperdrive;

import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.hbase.async.GetRequest;

public class HyperdriveGetRequest extends HyperdriveRequest {

    public HyperdriveGetRequest(String tableName, Object rowKey) {
        super(tableName, rowKey);
    }

    public HyperdriveGetRequest(byte[] tableName, Object rowKey) {
        super(tableName, rowKey);
    }

    public GetRequest getGetRequest(HyperbaseMetadata meta) {
        // The row key is encoded with the row-key type (isRowkey true).
        byte[] row = getBinValue(meta, null, null, rowKey, true);
        byte[] tblName = tableName.getName();
        return new GetRequest(tblName, row);
    }
}
