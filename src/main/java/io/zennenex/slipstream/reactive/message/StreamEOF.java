/*
 * A stream-end marker that records its creation time in milliseconds from TimeFactory.
 */
package io.zennenex.slipstream.reactive.message;

import io.zennenex.slipstream.reactive.util.TimeFactory;

public class StreamEOF {

    private long timestamp = 0;

    public StreamEOF() {
        timestamp = TimeFactory.currentTimeMillis();
    }
}
