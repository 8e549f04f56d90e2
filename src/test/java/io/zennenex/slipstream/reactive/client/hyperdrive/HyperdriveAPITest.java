/*
 * Tests HyperdriveAPI against the mini cluster on table people. Its metadata declares a string
 * key, a string name, an int age, and a global index byname on f:name with 4-byte segments. One
 * api instance serves all tests and is closed in tearDown. The tests cover typed put, get and
 * delete, and singleColumnValueFilter by table scan and by index. They also cover more matches
 * than one scanner batch, and a table whose metadata appears only after a first failed read.
 */
package io.zennenex.slipstream.reactive.client.hyperdrive;

import static io.zennenex.slipstream.reactive.client.MiniHBase.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.zennenex.slipstream.reactive.client.MiniHBase;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HyperdriveAPITest {

    private static Vertx vertx;
    private static HyperdriveAPI api;
    private static Table people;

    @BeforeClass
    public static void setUp() throws Exception {
        people = MiniHBase.typedTable("people", "rowkey=STRING\ncolumn.f.name=STRING\ncolumn.f.age=INT\nindex.byname=f:name:4\n");
        vertx = Vertx.vertx();
        api = new HyperdriveAPI(vertx, MiniHBase.config());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        await(api.close());
        vertx.close();
    }

    private static List<String> values(List<HyperdriveKeyValue> row) {
        List<String> out = new ArrayList<>();
        for (HyperdriveKeyValue kv : row) {
            // Renders each cell as row/qualifier=value. A value left as raw bytes, for example one
            // whose column has no declared type, is shown as raw:<text>.
            out.add(kv.rowKey + "/" + Bytes.toString(kv.qualifier) + "=" + (kv.value instanceof byte[] ? "raw:" + Bytes.toString((byte[]) kv.value) : kv.value));
        }
        return out;
    }

    @Test
    public void putGetAndDeleteTypedRows() throws Exception {
        await(api.put(new HyperdrivePutRequest("people", "p1").addColumn("f", "name", "ann").addColumn("f", "age", 31)
                .addColumn("f", "_raw", Bytes.toBytes("bytes"))));
        // Cells sort by qualifier bytes, and '_' (0x5F) is below 'a' (0x61), so _raw comes first.
        // Age decodes to an int and name to a string.
        assertEquals(List.of("p1/_raw=raw:bytes", "p1/age=31", "p1/name=ann"), values(await(api.get(new HyperdriveGetRequest("people", "p1")))));

        await(api.delete(new HyperdriveDeleteRequest("people", "p1")));
        // A get after the delete returns an empty list, not a failure.
        assertTrue(await(api.get(new HyperdriveGetRequest("people", "p1"))).isEmpty());
    }

    @Test
    public void filterScansTheTableOrReadsTheIndex() throws Exception {
        await(api.put(new HyperdrivePutRequest("people", "p2").addColumn("f", "name", "bob").addColumn("f", "age", 40)));
        await(api.put(new HyperdrivePutRequest("people", "p3").addColumn("f", "name", "cyd").addColumn("f", "age", 40)));
        await(api.put(new HyperdrivePutRequest("people", "p4").addColumn("f", "name", "dan")));

        // Age is not indexed, so this is answered by a scan. p2 and p3 match 40; p4 has no age and
        // is skipped. Results follow row key order.
        List<List<HyperdriveKeyValue>> byAge = new ArrayList<>(await(api.singleColumnValueFilter("people", "f", "age", 40)));
        assertEquals(2, byAge.size());
        assertEquals(List.of("p2/age=40", "p2/name=bob"), values(byAge.get(0)));
        assertEquals(List.of("p3/age=40", "p3/name=cyd"), values(byAge.get(1)));
        assertTrue(await(api.singleColumnValueFilter("people", "f", "age", 99)).isEmpty());

        // The global index on f:name: index rows are the value's 4-byte segment, then the main row
        // key; stock HBase does not keep them, so they are written here. "cydney" is longer than
        // the segment and so is cut to it.
        await(api.put(new HyperdrivePutRequest("people", "p5").addColumn("f", "name", "cydney")));
        // The index table is named <table>_<index>.
        Table index = MiniHBase.get().createTable(org.apache.hadoop.hbase.TableName.valueOf("people_byname"), Bytes.toBytes("f"));
        MiniHBase.put(index, Bytes.add(new byte[]{'c', 'y', 'd', 'n'}, Bytes.toBytes("p5")), "q", new byte[0]);
        // "cyd" is shorter than the segment and is padded with a 0 byte to four. Its segment
        // therefore differs from "cydn", and p3 is not returned for "cydney".
        MiniHBase.put(index, Bytes.add(new byte[]{'c', 'y', 'd', 0}, Bytes.toBytes("p3")), "q", new byte[0]);
        List<List<HyperdriveKeyValue>> byName = new ArrayList<>(await(api.singleColumnValueFilter("people", "f", "name", "cydney")));
        assertEquals(1, byName.size());
        // Only p5's name cell comes back, since p5 was written without an age.
        assertEquals(List.of("p5/name=cydney"), values(byName.get(0)));
        assertTrue(await(api.singleColumnValueFilter("people", "f", "name", "nobody")).isEmpty());

        // More matches than one scanner batch (128 rows), by scan and through the index.
        List<Future> puts = new ArrayList<>();
        // 130 rows exceed the 128-row batch, so both the scan and the index read must span more
        // than one batch. Each index row is "eve" padded with 0 plus the row key.
        for (int i = 0; i < 130; i++) {
            puts.add(api.put(new HyperdrivePutRequest("people", "m" + i).addColumn("f", "name", "eve").addColumn("f", "age", 50)));
            MiniHBase.put(index, Bytes.add(new byte[]{'e', 'v', 'e', 0}, Bytes.toBytes("m" + i)), "q", new byte[0]);
        }
        await(CompositeFuture.all(puts));
        assertEquals(130, await(api.singleColumnValueFilter("people", "f", "age", 50)).size());
        assertEquals(130, await(api.singleColumnValueFilter("people", "f", "name", "eve")).size());
    }

    @Test
    public void aTableWithoutMetadataFailsUntilItIsWritten() throws Exception {
        try {
            // No metadata node exists yet, so the read fails and the message is checked.
            await(api.get(new HyperdriveGetRequest("later", "r")));
            fail("no metadata node");
        } catch (ExecutionException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("Failed to get HyperbaseMetadata"));
        }
        MiniHBase.typedTable("later", "rowkey=STRING\ncolumn.f.name=STRING\n");
        // Once the node is written, the same api reads the table and finds no row r. The earlier
        // failure is not kept.
        assertTrue(await(api.get(new HyperdriveGetRequest("later", "r"))).isEmpty());
    }
}
