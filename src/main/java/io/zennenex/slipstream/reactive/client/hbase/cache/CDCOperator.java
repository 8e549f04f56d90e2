/*
 * Handles one batch of scanned change rows for the table it reports through getTableName.
 */
package io.zennenex.slipstream.reactive.client.hbase.cache;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.hbase.async.KeyValue;

public interface CDCOperator extends Consumer<ArrayList<ArrayList<KeyValue>>> {

    ByteBuffer getTableName();
}
