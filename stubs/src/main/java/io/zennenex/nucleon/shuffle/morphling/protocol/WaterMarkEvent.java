// Stand-in for the stream engine's watermark event.
package io.zennenex.nucleon.shuffle.morphling.protocol;

public class WaterMarkEvent extends MorphlingEvent {

    private final long timestamp;

    public WaterMarkEvent(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "WaterMarkEvent(" + timestamp + ")";
    }
}
