// Stand-in for the typed store's index helpers: index <name> of table t lives in table t_<name>.
package org.apache.hadoop.hyperbase.secondaryindex;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;

public class SecondaryIndexUtil {

    public static TableName getIndexTableName(TableName tableName, byte[] indexName) {
        return TableName.valueOf(tableName.getNamespaceAsString(),
                tableName.getQualifierAsString() + "_" + Bytes.toString(indexName));
    }
}
