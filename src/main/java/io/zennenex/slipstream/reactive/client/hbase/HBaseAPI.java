package io.zennenex.slipstream.reactive.client.hbase;

import io.vertx.core.Vertx;

import org.hbase.async.Config;

/**
 * The HBase client injected by @HBase: a shared, reference-counted client for one config.
 */
public class HBaseAPI extends SlipstreamHBaseClient {

    public HBaseAPI(Vertx vertx, Config config) {
        super(vertx, config);
    }
}
