// Stand-in for the stream engine's record: one value (a row) flowing through a stream.
package io.zennenex.nucleon.shuffle.morphling.protocol;

public class StreamRecord {

    private Object value;

    public StreamRecord() {
    }

    public StreamRecord replace(Object value) {
        this.value = value;
        return this;
    }

    public Object getValue() {
        return value;
    }

    public StreamRecord copy(Object[] value) {
        return new StreamRecord().replace(value);
    }
}
