// Stand-in for one column of a typed-store index: its family, qualifier and the fixed length of
// its segment in the index row key.
package org.apache.hadoop.hyperbase.secondaryindex;

public class IndexedColumn {

    private final byte[] family;

    private final byte[] qualifier;

    private final int segmentLength;

    public IndexedColumn(byte[] family, byte[] qualifier, int segmentLength) {
        this.family = family;
        this.qualifier = qualifier;
        this.segmentLength = segmentLength;
    }

    public byte[] getFamily() {
        return family;
    }

    public byte[] getQualifier() {
        return qualifier;
    }

    public int getSegmentLength() {
        return segmentLength;
    }
}
