// Stand-in for the typed store's base of secondary indexes.
package org.apache.hadoop.hyperbase.secondaryindex;

public abstract class SecondaryIndex {
}
