// Stand-in for the typed store's struct type, built from an ordered list of (type, length)
// fields; nothing in the project reads it back.
package org.apache.hadoop.hyperbase.datatype;

import java.util.List;

import org.apache.hadoop.hbase.util.Pair;

public class StructHDataType {

    public StructHDataType(List<Pair<PrimaryDataType, Integer>> fields) throws TypeException {
        if (fields == null || fields.isEmpty()) {
            throw new TypeException("A struct type needs at least one field");
        }
    }
}
