// Stand-in for the typed store's column types; SchemaUtil encodes each with HBase's Bytes.
package org.apache.hadoop.hyperbase.datatype;

public enum PrimaryDataType {
    STRING, INT, LONG, SHORT, DOUBLE, FLOAT, BOOLEAN, BINARY
}
