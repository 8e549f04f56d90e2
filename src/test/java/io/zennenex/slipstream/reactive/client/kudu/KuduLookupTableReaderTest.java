/*
 * Starts a one-master, one-tablet-server Kudu mini cluster once for the class, creates a people
 * table keyed and hash-partitioned on name with rows for ann and bob, and runs
 * KuduLookupTableReader through the service's join deployment. The join helper builds the reader
 * from table properties naming the masters and the table, feeds two keyed records and drains the
 * output values. Tests expect a matched record to be extended by the whole table row, join type 0
 * to drop unmatched records while 1 passes them on, an INT32 column to match an Integer key, and a
 * missing table to fail the job.
 */
package io.zennenex.slipstream.reactive.client.kudu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import io.zennenex.nucleon.shuffle.morphling.protocol.StreamRecord;
import io.zennenex.slipstream.reactive.service.ServiceTestBase;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.kudu.ColumnSchema.ColumnSchemaBuilder;
import org.apache.kudu.Schema;
import org.apache.kudu.Type;
import org.apache.kudu.client.CreateTableOptions;
import org.apache.kudu.client.Insert;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduException;
import org.apache.kudu.client.KuduSession;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.test.cluster.KuduBinaryJarExtractor;
import org.apache.kudu.test.cluster.MiniKuduCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class KuduLookupTableReaderTest extends ServiceTestBase {

    private static MiniKuduCluster cluster;

    @BeforeClass
    public static void startKudu() throws Exception {
        // When the architecture is not amd64 the whole class is skipped before any cluster exists,
        // which is why stopKudu checks cluster for null.
        assumeTrue("Kudu ships test binaries for x86-64 Linux only; skipped on " + System.getProperty("os.arch"),
                "amd64".equals(System.getProperty("os.arch")));
        // Extracted once; pom.xml points LD_LIBRARY_PATH and SASL_PATH at this folder's lib.
        File binaries = new File("target/kudu").getAbsoluteFile();
        // Extraction runs only when target/kudu is absent, so later runs reuse the binaries
        // already there.
        if (!binaries.exists()) {
            new KuduBinaryJarExtractor().extractKuduBinaryArtifact(binaries.getPath());
        }
        // Takes the first entry of the extracted folder as the Kudu home and sets kuduBinDir
        // before the cluster is built, so the builder finds the server binaries.
        System.setProperty("kuduBinDir", new File(binaries.listFiles()[0], "bin").getPath());
        new File("target/kudu-tmp").mkdirs();
        cluster = new MiniKuduCluster.MiniKuduClusterBuilder().numMasterServers(1).numTabletServers(1).build();

        try (KuduClient client = new KuduClient.KuduClientBuilder(cluster.getMasterAddressesAsString()).build()) {
            Schema schema = new Schema(Arrays.asList(new ColumnSchemaBuilder("name", Type.STRING).key(true).build(),
                    new ColumnSchemaBuilder("city", Type.STRING).nullable(true).build(),
                    new ColumnSchemaBuilder("age", Type.INT32).nullable(true).build()));
            // One replica because the cluster has a single tablet server; two hash buckets on name
            // spread the rows over two tablets.
            client.createTable("people", schema, new CreateTableOptions()
                    .addHashPartitions(Collections.singletonList("name"), 2).setNumReplicas(1));
            KuduTable table = client.openTable("people");
            KuduSession session = client.newSession();
            // The tests use bob's row only: the helper's keys are bob, which matches, and zed,
            // which does not, and age 40 is bob's.
            for (Object[] row : Arrays.asList(new Object[]{"ann", "paris", 31}, new Object[]{"bob", "rome", 40})) {
                Insert insert = table.newInsert();
                insert.getRow().addString("name", (String) row[0]);
                insert.getRow().addString("city", (String) row[1]);
                insert.getRow().addInt("age", (Integer) row[2]);
                session.apply(insert);
            }
            session.close();
        }
    }

    @AfterClass
    public static void stopKudu() {
        // cluster stays null when the class was skipped or startup failed before build returned.
        if (cluster != null) {
            cluster.shutdown();
        }
    }

    private List<Object> join(int joinType) {
        return join("people", "name", joinType, "bob", "zed");
    }

    /**
     * Keys are Objects so the same helper can pass Integers for the INT32 age column.
     */
    private List<Object> join(String table, String column, int joinType, Object key1, Object key2) {
        Properties properties = new Properties();
        properties.setProperty("slipstream.kudu.master.addresses", cluster.getMasterAddressesAsString());
        properties.setProperty("slipstream.kudu.table.name", table);
        TableDesc tableDesc = new TableDesc();
        tableDesc.setProperties(properties);
        KuduLookupTableReader reader = new KuduLookupTableReader(tableDesc);
        reader.setJoinColumnNames(Collections.singletonList(column));
        // Each input element pairs the join key list with a record whose value is the key followed
        // by a tag, x for the first input and y for the second, so outputs show which input they
        // came from.
        List<Object> input = Arrays.asList(
                new Object[]{Collections.singletonList(key1), new StreamRecord().replace(new Object[]{key1, "x"})},
                new Object[]{Collections.singletonList(key2), new StreamRecord().replace(new Object[]{key2, "y"})});
        return values(service.deployJoinReader("job", joinType, input.iterator(), reader, jobConf()));
    }

    @Test
    public void recordsAreExtendedByTheMatchingRowAndJoinTypeDecidesTheOthers() {
        start();
        List<Object> inner = join(0);
        assertEquals(1, inner.size());
        // Matched output is the input fields followed by the table columns in schema order: bob, x
        // from the record plus bob, rome, 40 from the row.
        assertArrayEquals(new Object[]{"bob", "x", "bob", "rome", 40}, (Object[]) inner.get(0));

        List<Object> outer = join(1);
        assertEquals(2, outer.size());
        assertArrayEquals(new Object[]{"bob", "x", "bob", "rome", 40}, (Object[]) outer.get(0));
        // zed has no row, so join type 1 emits its record unchanged after the matched one.
        assertArrayEquals(new Object[]{"zed", "y"}, (Object[]) outer.get(1));
    }

    @Test
    public void aNonStringColumnIsComparedAsItsTypeAndAKuduErrorFailsTheJob() {
        start();
        List<Object> byAge = join("people", "age", 0, 40, 41);
        assertEquals(1, byAge.size());
        // Key 40 matches bob's age, so the record 40, x gains bob's whole row; 41 matches nothing
        // and join type 0 drops it.
        assertArrayEquals(new Object[]{40, "x", "bob", "rome", 40}, (Object[]) byAge.get(0));

        try {
            join("missing", "name", 1, "bob", "zed");
            // fail throws an AssertionError, which is not a RuntimeException, so the catch below
            // cannot swallow it.
            fail("the table does not exist");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof KuduException);
        }
    }
}
