// Stand-in for the stream engine's checkpoint barrier event.
package io.zennenex.nucleon.morphling;

import io.zennenex.nucleon.shuffle.morphling.protocol.MorphlingEvent;

public class CheckpointBarrier extends MorphlingEvent {

    private final long checkpointId;

    private final long timestamp;

    public CheckpointBarrier(long checkpointId, long timestamp) {
        this.checkpointId = checkpointId;
        this.timestamp = timestamp;
    }

    public long checkpointId() {
        return checkpointId;
    }

    public long timestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "CheckpointBarrier(" + checkpointId + ", " + timestamp + ")";
    }
}
