// Stand-in for the typed store's value codec: encodes and decodes a cell or row key by the type
// the table metadata gives it (the row key's when family is null), with HBase's Bytes; a column
// without a type is raw bytes.
package org.apache.hadoop.hyperbase.util;

import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.PrimaryDataType;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;

public class SchemaUtil {

    public static byte[] getBinValue(HyperbaseMetadata metadata, byte[] family, byte[] qualifier, Object value,
                                     boolean isRowkey) throws IOException {
        switch (typeOf(metadata, isRowkey ? null : family, qualifier)) {
            case STRING:
                return Bytes.toBytes(value.toString());
            case INT:
                return Bytes.toBytes(((Number) value).intValue());
            case LONG:
                return Bytes.toBytes(((Number) value).longValue());
            case SHORT:
                return Bytes.toBytes(((Number) value).shortValue());
            case DOUBLE:
                return Bytes.toBytes(((Number) value).doubleValue());
            case FLOAT:
                return Bytes.toBytes(((Number) value).floatValue());
            case BOOLEAN:
                return Bytes.toBytes((Boolean) value);
            default:
                return (byte[]) value;
        }
    }

    public static Object getValues(HyperbaseMetadata metadata, byte[] family, byte[] qualifier, byte[] value)
            throws IOException {
        switch (typeOf(metadata, family, qualifier)) {
            case STRING:
                return Bytes.toString(value);
            case INT:
                return Bytes.toInt(value);
            case LONG:
                return Bytes.toLong(value);
            case SHORT:
                return Bytes.toShort(value);
            case DOUBLE:
                return Bytes.toDouble(value);
            case FLOAT:
                return Bytes.toFloat(value);
            case BOOLEAN:
                return Bytes.toBoolean(value);
            default:
                return value;
        }
    }

    /**
     * A column the metadata gives no type is kept as raw bytes.
     */
    private static PrimaryDataType typeOf(HyperbaseMetadata metadata, byte[] family, byte[] qualifier) {
        PrimaryDataType type = family == null ? metadata.getRowKeyType() : metadata.getColumnType(family, qualifier);
        return type == null ? PrimaryDataType.BINARY : type;
    }
}
