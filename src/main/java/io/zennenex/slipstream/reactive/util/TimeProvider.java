package io.zennenex.slipstream.reactive.util;

/**
 * Source of the current time, replaceable through TimeFactory.setTimeProvider.
 */

public interface TimeProvider {
  /**
   * Returns a time in milliseconds; SystemTime takes it from System.currentTimeMillis.
   */
  long currentTimeMillis();
}
