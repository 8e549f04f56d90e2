// Stand-in for the typed store's type error.
package org.apache.hadoop.hyperbase.datatype;

public class TypeException extends Exception {

    public TypeException(String message) {
        super(message);
    }
}
