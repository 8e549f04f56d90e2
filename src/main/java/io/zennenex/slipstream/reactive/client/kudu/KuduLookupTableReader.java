/*
 * Looks up rows in a Kudu table by equality on the join columns and returns them as object arrays
 * through a Vert.x future. The Kudu client is built lazily, by open() or by the first
 * evaluateAsync call, and is kept for later lookups. stop() closes it. Each lookup opens the
 * table, adds one EQUAL predicate per input value, and drains the scanner.
 */
package io.zennenex.slipstream.reactive.client.kudu;

import io.zennenex.slipstream.reactive.api.AsyncTableReader;
import io.vertx.core.Future;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Schema;
import org.apache.kudu.Type;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduException;
import org.apache.kudu.client.KuduPredicate;
import org.apache.kudu.client.KuduScanner;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.RowResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KuduLookupTableReader extends AsyncTableReader {
    private static final Logger logger = LoggerFactory.getLogger (KuduLookupTableReader.class);
    /**
     * Property keys read from the table descriptor in the constructor.
     */
    static final String KUDU_MASTER_ADDRESSES_CONF_NAME = "slipstream.kudu.master.addresses";
    static final String KUDU_TABLE_NAME_CONF_NAME = "slipstream.kudu.table.name";


    /**
     * Shared by every lookup after the first creation. It is only assigned while still null, so
     * open() and evaluateAsync never build a second client.
     */
    private KuduClient client = null;
    private final String addresses;
    private final String tableName;

    /**
     * Master addresses default to "localhost:7051". The Kudu table name falls back to the
     * descriptor's own table name when the property is absent.
     */
    public KuduLookupTableReader(TableDesc tableDesc) {
        this.addresses = tableDesc.getProperties().getProperty(KUDU_MASTER_ADDRESSES_CONF_NAME, "localhost:7051");
        this.tableName = tableDesc.getProperties().getProperty(KUDU_TABLE_NAME_CONF_NAME, tableDesc.getTableName());
    }

    @Override
    public void open() {
        if (this.client==null) {
            this.client = new KuduClient.KuduClientBuilder(addresses).build();
            logger.info("debug-kudu-join: |KuduLookupTableReader|open|成功创建kudu-client:{}",client);
        }
    }

    @Override
    public Future<List<Object[]>> evaluateAsync(List<Object> values) {
        List<Object[]> results = new ArrayList<>();
        try {
            if (this.client==null) {
                this.client = new KuduClient.KuduClientBuilder(addresses).build();
                logger.info("debug-kudu-join: |KuduLookupTableReader|evaluateAsync|成功创建kudu-client:{}",client);
            }
            // The table and its schema are fetched again on every call rather than cached.
            KuduTable table = client.openTable(tableName);
            Schema schema = table.getSchema();
            KuduScanner.KuduScannerBuilder scannerBuilder = this.client.newScannerBuilder(table);
            // Values are matched to join column names by position. A string column is compared with
            // the value's toString() text, any other column with the value itself, and all
            // predicates must match.
            for (int i = 0;i < values.size(); i++) {
                logger.info("debug-kudu-join: 第{}个查询条件为{}={}，转换前:{}，转换后{}", i, this.getJoinColumnNames().get(i), values.get(i).toString(),values.get(i).getClass().getName(),values.get(i).toString().getClass().getName());
                ColumnSchema column = schema.getColumn(this.getJoinColumnNames().get(i));
                KuduPredicate predicate = KuduPredicate
                        .newComparisonPredicate(column, KuduPredicate.ComparisonOp.EQUAL, column.getType() == Type.STRING ? values.get(i).toString() : values.get(i));
                scannerBuilder.addPredicate(predicate);
            }
            KuduScanner scanner = scannerBuilder.build();
            // Rows arrive in batches from nextRows(). Each row becomes its own array. A scan with
            // no match yields a succeeded future holding an empty list.
            while (scanner.hasMoreRows()) {
                for(RowResult rowResult :scanner.nextRows()){
                    logger.info("debug-kudu-join: kudu查询到的结果为："+rowResult.rowToString());
                    Object[] result = kuduRow2ObjectArray(rowResult);
                    results.add(result);
                }
            }
        } catch (KuduException e) {
            return Future.failedFuture(e);
        }
        return Future.succeededFuture(results);
    }

    @Override
    public Future<Void> stop() {
        try {
            client.close();
        } catch (KuduException e) {
            e.printStackTrace();
        }
        return Future.succeededFuture();
    }

    /**
     * Columns are copied by index in the row schema's order, so the array length equals that
     * schema's column count. A null cell stays null.
     */
    private Object[] kuduRow2ObjectArray(RowResult rowResult) {
        Object rowValueObjects[] = new Object[rowResult.getSchema().getColumnCount()];
        for (int i =0; i < rowValueObjects.length; i++) {
            rowValueObjects[i] = rowResult.getObject(i);
        }
        return rowValueObjects;
    }
}
