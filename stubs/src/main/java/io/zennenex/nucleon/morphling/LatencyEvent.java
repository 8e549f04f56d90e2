// Stand-in for the stream engine's latency marker event.
package io.zennenex.nucleon.morphling;

import io.zennenex.nucleon.shuffle.morphling.protocol.MorphlingEvent;

public class LatencyEvent extends MorphlingEvent {

    private final long timestamp;

    public LatencyEvent(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "LatencyEvent(" + timestamp + ")";
    }
}
