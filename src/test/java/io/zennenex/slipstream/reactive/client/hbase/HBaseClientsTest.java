/*
 * Integration tests for HBase-backed fields that the service injects into UDTFs, run against the
 * shared mini cluster. They also test that clients with equal configs share one HBaseClient. Each
 * deployment is expected to close its injected client. awaitReleased detects that by probing for a
 * fresh, unshared client.
 */
package io.zennenex.slipstream.reactive.client.hbase;

import static io.zennenex.slipstream.reactive.client.MiniHBase.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.zennenex.slipstream.reactive.annotation.HBase;
import io.zennenex.slipstream.reactive.annotation.Hyperdrive;
import io.zennenex.slipstream.reactive.api.AsyncUDTF;
import io.zennenex.slipstream.reactive.client.MiniHBase;
import io.zennenex.slipstream.reactive.client.hyperdrive.HyperdriveAPI;
import io.zennenex.slipstream.reactive.client.hyperdrive.HyperdriveGetRequest;
import io.zennenex.slipstream.reactive.client.hyperdrive.HyperdrivePutRequest;
import io.zennenex.slipstream.reactive.service.ServiceTestBase;
import io.vertx.core.Future;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.hbase.async.HBaseClient;
import org.junit.BeforeClass;
import org.junit.Test;

public class HBaseClientsTest extends ServiceTestBase {

    @BeforeClass
    public static void createTable() throws Exception {
        // Runs once per class: table members with a string row key, a string name and an int age,
        // all in family f.
        MiniHBase.typedTable("members", "rowkey=STRING\ncolumn.f.name=STRING\ncolumn.f.age=INT\n");
    }

    /**
     * Puts each row (key, name, age) and answers with the values read back.
     */
    public static class HyperdriveUDTF extends AsyncUDTF {
        /**
         * The name "hd" selects the slipstream.rx.hd.* job settings that clusterSettings produces.
         */
        @Hyperdrive(name = "hd")
        HyperdriveAPI api;

        @Override
        public Future<List<Object[]>> evaluateAsync(Object[] row) {
            // compose chains the get after the put succeeds, so the read sees the write. Cells
            // come back in qualifier order, so age precedes name and each row yields {age, name}.
            return api.put(new HyperdrivePutRequest("members", row[0]).addColumn("f", "name", row[1]).addColumn("f", "age", row[2]))
                    .compose(ok -> api.get(new HyperdriveGetRequest("members", row[0])))
                    .map(cells -> Collections.singletonList(cells.stream().map(kv -> kv.value).toArray()));
        }
    }

    public static class HBaseUDTF extends AsyncUDTF {
        /**
         * The row is echoed unchanged; the class exists so that the "hb" field is injected and
         * closed by a deployment.
         */
        @HBase(name = "hb")
        HBaseAPI api;

        @Override
        public Future<List<Object[]>> evaluateAsync(Object[] row) {
            return Future.succeededFuture(Collections.singletonList(row));
        }
    }

    /**
     * Points the named client at the mini cluster through the per-name keys
     * slipstream.rx.<name>.hbase.zookeeper.*.
     */
    private String[] clusterSettings(String name) throws Exception {
        return new String[]{"slipstream.rx." + name + ".hbase.zookeeper.quorum=" + MiniHBase.quorum(),
                "slipstream.rx." + name + ".hbase.zookeeper.znode.parent=" + MiniHBase.znodeParent()};
    }

    /**
     * Waits until a new client of the same config no longer shares the given HBaseClient, that is
     * until its last holder has closed.
     */
    private void awaitReleased(HBaseClient client) throws Exception {
        // Up to 100 probes 50 ms apart, about five seconds in all.
        for (int i = 0; i < 100; i++) {
            // A probe built from the same cluster config gets the shared client while any holder
            // still has it open.
            HBaseAPI probe = new HBaseAPI(service.getVertx(), MiniHBase.config());
            // Identity, not equality, tells whether the client is still shared.
            boolean shared = probe.hBaseClient == client;
            // The probe is closed in either case, so it never keeps the client alive itself.
            await(probe.close());
            if (!shared) {
                return;
            }
            sleep(50);
        }
        fail("the client was not closed");
    }

    @Test
    public void hyperdriveFieldPutsAndGetsThroughTheServiceThenCloses() throws Exception {
        start();
        HyperdriveUDTF udtf = new HyperdriveUDTF();
        List<Object> rows = Arrays.asList(new Object[]{"m1", "ann", 31}, new Object[]{"m2", "bob", 40});
        // Two input rows yield one output row each, in input order.
        List<Object> out = values(service.deployUDF("job", rows.iterator(), udtf, jobConf(clusterSettings("hd"))));
        assertEquals(2, out.size());
        assertArrayEquals(new Object[]{31, "ann"}, (Object[]) out.get(0));
        assertArrayEquals(new Object[]{40, "bob"}, (Object[]) out.get(1));
        // After the deployment ends, its injected client must have been released by the service.
        awaitReleased(udtf.api.hBaseClient);
    }

    @Test
    public void hbaseFieldWaitsForZooKeeperAndTimesOutWhereNothingListens() throws Exception {
        start();
        HBaseUDTF udtf = new HBaseUDTF();
        // The results are drained only to run the deployment to completion before the release is
        // checked.
        values(service.deployUDF("job", Collections.<Object>singletonList(new Object[]{"r"}).iterator(), udtf, jobConf(clusterSettings("hb"))));
        awaitReleased(udtf.api.hBaseClient);

        try {
            // Port 1 has no ZooKeeper, and the connect timeout is cut to 500 ms. Deployment is
            // expected to fail with a RuntimeException whose cause is a TimeoutException, and not
            // to hang.
            service.deployUDF("job", Collections.emptyIterator(), new HBaseUDTF(), jobConf("slipstream.rx.hb.hbase.zookeeper.quorum=localhost:1",
                    "slipstream.rx.hb.hbase.ipc.client.socket.timeout.connect=500"));
            fail("nothing listens at localhost:1");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof TimeoutException);
        }
    }

    @Test
    public void equalConfigsShareOneClientUntilTheLastClose() throws Exception {
        start();
        HyperdriveAPI a = new HyperdriveAPI(service.getVertx(), MiniHBase.config());
        HyperdriveAPI b = new HyperdriveAPI(service.getVertx(), MiniHBase.config());
        // Two clients built from equal configs hold the very same HBaseClient.
        assertSame(a.hBaseClient, b.hBaseClient);
        await(b.put(new HyperdrivePutRequest("members", "m3").addColumn("f", "name", "cyd")));
        // Closing a only drops a's reference, so b can still read the row it wrote.
        await(a.close());
        assertEquals("cyd", await(b.get(new HyperdriveGetRequest("members", "m3"))).get(0).value);
        await(b.close());
        HBaseAPI c = new HBaseAPI(service.getVertx(), MiniHBase.config());
        // Once the last holder has closed, an equal config gets a new HBaseClient.
        assertNotSame(a.hBaseClient, c.hBaseClient);
        await(c.close());
    }
}
