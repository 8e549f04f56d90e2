/*
 * Test helper that owns one HBase mini cluster for the JVM. get starts it lazily under a lock and
 * registers a shutdown hook. The other helpers derive the connection settings from it, create
 * tables with their typed-store metadata, write raw rows and block on Vert.x futures. Any helper
 * that calls get starts the cluster if it is not yet running.
 */
package io.zennenex.slipstream.reactive.client;

import io.vertx.core.Future;

import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.hbase.async.Config;

/**
 * One HBase mini cluster (ZooKeeper, one master, one region server) for every test that needs
 * one, started on first use and stopped when the test JVM ends.
 */
public final class MiniHBase {

    /**
     * Null until the first get; it is set before the cluster finishes starting, but only under the
     * class lock.
     */
    private static HBaseTestingUtility util;

    /**
     * synchronized so concurrent tests start a single cluster. ZooKeeper is started first, then
     * one master and one region server.
     */
    public static synchronized HBaseTestingUtility get() throws Exception {
        if (util == null) {
            util = new HBaseTestingUtility();
            util.startMiniZKCluster();
            util.startMiniHBaseCluster(1, 1);
            // The hook captures this local, so it shuts down exactly the instance started here.
            HBaseTestingUtility started = util;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    started.shutdownMiniCluster();
                } catch (Exception e) {
                    // A failing shutdown is printed only, so the JVM can still exit.
                    e.printStackTrace();
                }
            }));
        }
        return util;
    }

    public static String quorum() throws Exception {
        // The mini ZooKeeper listens on a chosen client port, so the quorum string is rebuilt from
        // that port rather than a fixed one.
        return "localhost:" + get().getZkCluster().getClientPort();
    }

    public static String znodeParent() throws Exception {
        // The parent znode is read from the running cluster's configuration; the metadata nodes
        // and client configs both depend on it.
        return get().getConfiguration().get(HConstants.ZOOKEEPER_ZNODE_PARENT);
    }

    /**
     * The asynchbase config of a client of this cluster, with extra key=value settings.
     */
    public static Config config(String... settings) throws Exception {
        Config config = new Config();
        config.overrideConfig("hbase.zookeeper.quorum", quorum());
        config.overrideConfig("hbase.zookeeper.znode.parent", znodeParent());
        // Each setting is split at its first '=', so "cache.heap.record=100" sets
        // cache.heap.record to "100", and a value may itself contain '='. A setting with no '='
        // makes indexOf return -1 and substring throw.
        for (String kv : settings) {
            config.overrideConfig(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        return config;
    }

    /**
     * Creates table "default:name" with family f and writes its typed-store metadata node.
     */
    public static Table typedTable(String name, String metadata) throws Exception {
        Table table = get().createTable(TableName.valueOf(name), Bytes.toBytes("f"));
        // The metadata node is written at <znodeParent>/hyperbasemetadata/default/<name>, with
        // parents created as needed. Its text is stored as UTF-8 bytes.
        ZKUtil.createWithParents(get().getZooKeeperWatcher(),
                ZKUtil.joinZNode(znodeParent(), "hyperbasemetadata/default/" + name), Bytes.toBytes(metadata));
        return table;
    }

    public static void put(Table table, byte[] row, String qualifier, byte[] value) throws Exception {
        // Writes straight through the stock HBase client into family f, bypassing any asynchbase
        // client or cache under test.
        table.put(new Put(row).addColumn(Bytes.toBytes("f"), Bytes.toBytes(qualifier), value));
    }

    public static <T> T await(Future<T> future) throws Exception {
        // Blocks for up to 30 seconds. A failed future surfaces as ExecutionException and a slow
        // one as TimeoutException.
        return future.toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
    }
}
