/*
 * Shared raw Vert.x Handler that accepts any event and ignores it.
 */
package io.zennenex.slipstream.reactive.util;

import io.vertx.core.Handler;

public class HandlerFactory {
  public static Handler NO_OP_HANDLER = obj -> {};
}
