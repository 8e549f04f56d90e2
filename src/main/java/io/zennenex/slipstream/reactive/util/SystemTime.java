/*
 * Default TimeProvider that reports the wall clock through System.currentTimeMillis.
 */
package io.zennenex.slipstream.reactive.util;

public class SystemTime implements TimeProvider {

  @Override
  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }
}
