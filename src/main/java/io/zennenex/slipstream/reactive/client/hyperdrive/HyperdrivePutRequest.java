/*
 * Collects typed column values for one row, grouped by family, and turns them into HBase puts once
 * the table metadata is known. addColumn fills three parallel lists and may be called in any
 * order; getPutRequest then encodes the row key once and each value with its column's type, giving
 * one PutRequest per family. HyperdriveAPI.put sends that array and completes once every request
 * succeeds.
 */
package io.zennenex.slipstream.reactive.client.hyperdrive;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.hbase.async.PutRequest;

public class HyperdrivePutRequest extends HyperdriveRequest {

    /**
     * Parallel lists: index i of qualifiers and of values belongs to families[i], and index j
     * inside those inner lists pairs a qualifier with its value.
     */
    private final List<String> families = new ArrayList<>();

    private final List<List<String>> qualifiers = new ArrayList<>();

    private final List<List<Object>> values = new ArrayList<>();

    public HyperdrivePutRequest(String tableName, Object rowKey) {
        super(tableName, rowKey);
    }

    public HyperdrivePutRequest(byte[] tableName, Object rowKey) {
        super(tableName, rowKey);
    }

    /**
     * A repeated family or qualifier reuses its slot, and the later value replaces the earlier
     * one. For example, adding (f,a,1), (g,b,2) and then (f,a,3) gives families [f,g], qualifiers
     * [[a],[b]] and values [[3],[2]].
     */
    public HyperdrivePutRequest addColumn(String family, String qualifier, Object value) {
        int idx = families.indexOf(family);
        if (idx < 0) {
            families.add(family);
            idx = families.size() - 1;
            qualifiers.add(new ArrayList<>());
            values.add(new ArrayList<>());
        }

        List<String> qs = qualifiers.get(idx);
        List<Object> vs = values.get(idx);
        int q_idx = qs.indexOf(qualifier);
        if (q_idx < 0) {
            qs.add(qualifier);
            vs.add(value);
        } else {
            vs.set(q_idx, value);
        }

        return this;
    }

    /**
     * Returns one request per distinct family, so columns in two families give a two-element
     * array; a request added with no columns gives an empty array.
     */
    public PutRequest[] getPutRequest(HyperbaseMetadata metadata) {
        PutRequest[] requests = new PutRequest[families.size()];
        byte[] row = getBinValue(metadata, null, null, rowKey, true);
        for (int i=0;i<families.size();i++) {
            byte[] family = families.get(i).getBytes();
            byte[] tblName = tableName.getName();
            List<String> f_qualifiers = qualifiers.get(i);
            List<Object> f_values = values.get(i);

            byte[][] qs = new byte[f_qualifiers.size()][];
            byte[][] vs = new byte[f_qualifiers.size()][];
            for (int j=0;j<f_qualifiers.size();j++) {
                byte[] qualifier = f_qualifiers.get(j).getBytes();
                qs[j] = qualifier;
                vs[j] = getBinValue(metadata, family, qualifier, f_values.get(j), false);
            }

            requests[i] = new PutRequest(tblName, row, family, qs, vs);
        }

        return requests;
    }
}
