/*
 * Terminal task verticle. processData writes each item to the TableWriter as a Hadoop Writable,
 * and emitData ignores processed results, so only events and end-of-stream reach the output
 * iterator.
 */
package io.zennenex.slipstream.reactive.verticle;

import io.zennenex.slipstream.reactive.client.TableWriter;
import io.zennenex.slipstream.reactive.service.SlipstreamRXOptions;
import io.vertx.core.Future;

import java.util.Iterator;
import java.util.Properties;

import org.apache.hadoop.io.Writable;

public class MorphlingSinkVertical extends MorphlingTaskVerticle {

    private TableWriter writer;

    public MorphlingSinkVertical(SlipstreamRXOptions options, String morphlingJobName, Iterator<Object> inputItr,
                                 TableWriter processor, Properties jobConf) {
        super(options, morphlingJobName, inputItr, processor, jobConf);
        this.writer = processor;
    }

    @Override
    public void emitData(Object obj) {
    }

    @Override
    public Future processData(Object data) {
        // A non-Writable item fails the cast with ClassCastException, which is caught here as
        // well.
        try {
            // A write error fails the record's future, and with it the job.
            writer.write((Writable) data);
        } catch (Exception e) {
            return Future.failedFuture(e);
        }
        return Future.succeededFuture();
    }
}
