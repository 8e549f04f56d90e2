/*
 * Drives a change-capture scan loop. Each batch from the scanner updates the timestamp accumulator
 * and goes to every operator, and then the next batch is requested with this same callback. A null
 * batch, or an error, ends the loop; both close the scanner and then decrement the shared cdcLock
 * counter.
 */
package io.zennenex.slipstream.reactive.client.hbase.cache;

import com.stumbleupon.async.Callback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAccumulator;

import org.hbase.async.KeyValue;
import org.hbase.async.Scanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDCScannerCB implements Callback<Object, ArrayList<ArrayList<KeyValue>>> {

    private static Logger logger = LoggerFactory.getLogger(CDCScannerCB.class);

    private Scanner scanner;
    private List<CDCOperator> operators;
    private AtomicInteger cdcLock;
    private LongAccumulator latestTimestamp;

    public CDCScannerCB(Scanner scanner, List<CDCOperator> operators,
                        AtomicInteger cdcLock, LongAccumulator lastTimestamp) {

        this.scanner = scanner;
        this.operators = operators;
        this.cdcLock = cdcLock;
        this.latestTimestamp = lastTimestamp;
    }

    /**
     * Each non-empty row's first-cell timestamp is passed to the accumulator. An operator that
     * throws is logged, and the remaining operators and the next scan still run.
     */
    @Override
    public Object call(ArrayList<ArrayList<KeyValue>> arrayLists) throws Exception {

        if (arrayLists == null) {
            close();
            return null;
        }

        for (ArrayList<KeyValue> kvList : arrayLists) {
            if (kvList.size() > 0) {
                KeyValue kv = kvList.get(0);
                latestTimestamp.accumulate(kv.timestamp());
            }
        }

        for (CDCOperator operator : operators) {
            try {
                operator.accept(arrayLists);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }

        return scan();
    }

    /**
     * Returns the deferred of the next nextRows call; only a Throwable error is logged and closes
     * the scanner.
     */
    public Object scan() {
        return scanner.nextRows().addCallbacks(this, err -> {
            if (err instanceof Throwable) {
                Throwable throwable = (Throwable) err;
                logger.error(throwable.getMessage(), throwable);
                close();
            }
            return null;
        });
    }

    /**
     * With no scanner the counter drops at once; otherwise it drops only after the scanner close
     * completes, whether it succeeds or fails.
     */
    public void close() {
        if (scanner != null) {
            scanner.close().addBoth(s -> {
                cdcLock.decrementAndGet();
                return s;
            });
        } else {
            cdcLock.decrementAndGet();
        }
    }

}
