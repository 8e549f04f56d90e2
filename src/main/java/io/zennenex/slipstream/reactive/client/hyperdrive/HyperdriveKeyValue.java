package io.zennenex.slipstream.reactive.client.hyperdrive;

/**
 * One cell of a typed row: the decoded row key and value, with the raw family and qualifier.
 */
public class HyperdriveKeyValue {

    public final Object rowKey;

    public final byte[] family;

    public final byte[] qualifier;

    public final Object value;

    public final long timestamp;

    public HyperdriveKeyValue(Object rowKey, byte[] family, byte[] qualifier, Object value, long timestamp) {
        this.rowKey = rowKey;
        this.family = family;
        this.qualifier = qualifier;
        this.value = value;
        this.timestamp = timestamp;
    }
}
