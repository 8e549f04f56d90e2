/*
 * An example asynchronous table function that writes a Redis key/value pair for rows with more
 * than two columns, then emits the row unchanged as a single output. The redis field is never
 * assigned in this class, so it must be set from outside before evaluateAsync runs on a long row.
 * The output schema mirrors the input columns, named col0, col1 and so on.
 */
package io.zennenex.slipstream.reactive.example;

import io.zennenex.slipstream.reactive.annotation.Log;
import io.zennenex.slipstream.reactive.annotation.Redis;
import io.zennenex.slipstream.reactive.api.AsyncUDTF;
import io.vertx.core.Future;
import io.vertx.redis.client.RedisAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.slf4j.Logger;

public class GenericUDTFRedis extends AsyncUDTF{

    @Log
    private Logger log;

    @Redis
    private RedisAPI redis;

    @Override
    public Future<List<Object[]>> evaluateAsync(Object[] row) {
        // Example: ["k","v","x"] issues SET k v before emitting. ["k","v"] has length 2 and is
        // emitted without any write, even though it holds a key and a value.
        if(row.length>2) {
            List<String> al=new ArrayList<>();
            // A null in column 0 or 1 makes toString throw before Redis is called.
            al.add(row[0].toString());
            al.add(row[1].toString());
            // The row is emitted once Redis has taken the write, so no write is lost when the
            // verticle stops at the end of input.
            return redis.set(al).map(response -> Collections.singletonList(row));
        }
        // Short rows complete immediately, with no Redis round trip.
        return Future.succeededFuture(Collections.singletonList(row));
    }

    @Override
    public StructObjectInspector initialize(ObjectInspector[] args) throws UDFArgumentException {
        ArrayList<String> fieldNames = new ArrayList<String>();
        ArrayList<ObjectInspector> fieldOIs = new ArrayList<ObjectInspector>();

        for (int index = 0; index < args.length; index++) {
            fieldNames.add("col" + index);
            fieldOIs.add(args[index]);
        }

        return ObjectInspectorFactory.getStandardStructObjectInspector(
                fieldNames, fieldOIs);
    }
}
