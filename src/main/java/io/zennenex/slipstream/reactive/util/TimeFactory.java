/*
 * Static time source: each currentTimeMillis call reads the provider set last, which is SystemTime
 * by default.
 */
package io.zennenex.slipstream.reactive.util;

public class TimeFactory {
  private static TimeProvider provider = new SystemTime();

  public static void setTimeProvider(TimeProvider p) {
    provider = p;
  }

  public static long currentTimeMillis() {
    return provider.currentTimeMillis();
  }
}
