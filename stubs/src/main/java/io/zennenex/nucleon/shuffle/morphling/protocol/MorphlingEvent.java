// Stand-in for the stream engine's base of the events that travel between the records of a stream.
package io.zennenex.nucleon.shuffle.morphling.protocol;

public abstract class MorphlingEvent {
}
