// Stand-in for the typed store's table metadata: the row-key type, a type per column and the
// global indexes, read from the znode text that HyperbaseProtos describes.
package org.apache.hadoop.hyperbase.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.PrimaryDataType;
import org.apache.hadoop.hyperbase.secondaryindex.CombineIndex;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;

public class HyperbaseMetadata {

    private final PrimaryDataType rowKeyType;

    private final Map<String, PrimaryDataType> columnTypes = new HashMap<>();

    private final Map<byte[], SecondaryIndex> globalIndexes = new TreeMap<>(Bytes.BYTES_COMPARATOR);

    public HyperbaseMetadata(HyperbaseProtos.HyperbaseMetadata proto) {
        Properties properties = proto.getProperties();
        rowKeyType = PrimaryDataType.valueOf(properties.getProperty("rowkey", "STRING"));
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key).trim();
            if (key.startsWith("column.")) {
                columnTypes.put(key.substring("column.".length()), PrimaryDataType.valueOf(value));
            } else if (key.startsWith("index.")) {
                List<IndexedColumn> columns = new ArrayList<>();
                for (String column : value.split(",")) {
                    String[] parts = column.trim().split(":");
                    columns.add(new IndexedColumn(Bytes.toBytes(parts[0]), Bytes.toBytes(parts[1]), Integer.parseInt(parts[2])));
                }
                globalIndexes.put(Bytes.toBytes(key.substring("index.".length())), new CombineIndex(columns));
            }
        }
    }

    public Map<byte[], SecondaryIndex> getGlobalIndexes() {
        return globalIndexes;
    }

    public PrimaryDataType getRowKeyType() {
        return rowKeyType;
    }

    /**
     * Null when the metadata gives the column no type.
     */
    public PrimaryDataType getColumnType(byte[] family, byte[] qualifier) {
        return columnTypes.get(Bytes.toString(family) + "." + Bytes.toString(qualifier));
    }
}
