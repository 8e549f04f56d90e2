/*
 * An example asynchronous table function that emits each input row four times and keeps the input
 * column types as its output schema. evaluateAsync logs every value with its class, then completes
 * a promise with a four-entry list that refers to the same row array. When delay is positive, that
 * completion happens inside a setTimer callback rather than before the method returns. initialize
 * builds the output struct from the argument inspectors in order, naming the columns col0, col1
 * and so on.
 */
package io.zennenex.slipstream.reactive.example;

import io.zennenex.slipstream.reactive.annotation.Log;
import io.zennenex.slipstream.reactive.api.AsyncUDTF;
import io.vertx.core.Future;
import io.vertx.core.Promise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.slf4j.Logger;

public class GenericUDTFForward4Times extends AsyncUDTF {

    @Log
    private Logger log;

    /**
     * Only checked for being greater than zero. The no-arg constructor leaves it at 0, so results
     * complete at once.
     */
    private int delay = 0;

    public GenericUDTFForward4Times() {

    }

    public GenericUDTFForward4Times(int delay) {
        this.delay = delay;
    }

    @Override
    public Future<Void> start() {
        log.info("GenericUDTFForward4Times[{}] start.", getUUID());
        return super.start();
    }

    @Override
    public Future<Void> stop() {
        log.info("GenericUDTFForward4Times[{}] stop.", getUUID());
        return super.stop();
    }

    @Override
    public Future<List<Object[]>> evaluateAsync(Object[] row) {
        // Each value is printed as "value (class)", joined by commas. A null column makes toString
        // throw before any output is built.
        log.info("GenericUDTFForward4Times Input: {}",
                Arrays.stream(row).map(obj -> String.format("%s (%s)", obj.toString(), obj.getClass().getCanonicalName()))
                        .collect(Collectors.joining(", ")));
        Promise p = Promise.promise();
        if(delay > 0) {
            // The promise is completed inside the callback passed to setTimer, not on this call's
            // path, so the returned future may still be pending when the method returns.
            setTimer(1, time -> {
                log.info("GenericUDTFForward4Times Consruct Onput: {}", row);
                // All four list entries are the same array object, not copies, so a change to one
                // emitted row shows in all four.
                p.complete(Arrays.asList(row, row, row, row));
            });
        } else {
            p.complete(Arrays.asList(row, row, row, row));
        }
        return p.future();
    }

    @Override
    public StructObjectInspector initialize(ObjectInspector[] args) throws UDFArgumentException {
        ArrayList<String> fieldNames = new ArrayList<String>();
        ArrayList<ObjectInspector> fieldOIs = new ArrayList<ObjectInspector>();

        // Example: three arguments give columns col0, col1 and col2 with those arguments'
        // inspectors. Zero arguments give an empty struct.
        for (int index = 0; index < args.length; index++) {
            fieldNames.add("col" + index);
            fieldOIs.add(args[index]);
        }

        return ObjectInspectorFactory.getStandardStructObjectInspector(
                fieldNames, fieldOIs);
    }
}
