// Stand-in for the stream engine's executor backend, which the engine hands to each executor service.
package io.zennenex.nucleon.executor;

public interface ExecutorBackendAdapter {
}
