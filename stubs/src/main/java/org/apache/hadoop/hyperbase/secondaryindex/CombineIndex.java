// Stand-in for the typed store's global combine index. An index row key is one fixed-length
// segment per indexed column (the value, padded with zero bytes), followed by the main row key.
package org.apache.hadoop.hyperbase.secondaryindex;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.KeyValue;

public class CombineIndex extends SecondaryIndex {

    private final List<IndexedColumn> indexedColumns;

    public CombineIndex(List<IndexedColumn> indexedColumns) {
        this.indexedColumns = indexedColumns;
    }

    public List<IndexedColumn> getIndexedColumnInfos() {
        return indexedColumns;
    }

    public byte[] parseMainRow(KeyValue indexRow) {
        int offset = 0;
        for (IndexedColumn column : indexedColumns) {
            offset += column.getSegmentLength();
        }
        byte[] row = indexRow.getRow();
        return Arrays.copyOfRange(row, offset, row.length);
    }
}
