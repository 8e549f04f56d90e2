package io.zennenex.slipstream.reactive.stream;

import io.zennenex.slipstream.reactive.controller.MorphlingIterPump;
import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.core.streams.ReadStream;

import java.util.Iterator;

/**
 * ReadStream over an input Iterator, fed by a MorphlingIterPump. Each element, StreamEOF included,
 * reaches the handler on the given context, or on the pump's thread when the context is null.
 */
public class MorphlingInputStream implements ReadStream<Object> {

    public final MorphlingIterPump pump;

    private final Context context;

    private Handler<Throwable> exceptionHandler;

    public MorphlingInputStream(String name, Context context, Iterator iter) {
        this.context = context;
        this.pump = new MorphlingIterPump(name, iter);
        this.pump.exceptionHandler(err -> {
            if (exceptionHandler != null) {
                exceptionHandler.handle(err);
            }
        });
    }

    @Override
    public MorphlingInputStream exceptionHandler(Handler<Throwable> handler) {
        this.exceptionHandler = handler;
        return this;
    }

    /**
     * Starts the pump. Each delivery is acknowledged to the pump once the handler has run.
     */
    @Override
    public MorphlingInputStream handler(Handler<Object> handler) {
        pump.start(data -> {
            if (context != null) {
                context.runOnContext(v -> {
                    handler.handle(data);
                    pump.incRelayed();
                });
            } else {
                handler.handle(data);
                pump.incRelayed();
            }
        });
        return this;
    }

    @Override
    public MorphlingInputStream pause() {
        pump.pause();
        return this;
    }

    @Override
    public MorphlingInputStream resume() {
        pump.resume();
        return this;
    }

    @Override
    public MorphlingInputStream fetch(long amount) {
        return resume();
    }

    /**
     * The end of input arrives as a StreamEOF element, so no end handler is called.
     */
    @Override
    public MorphlingInputStream endHandler(Handler<Void> endHandler) {
        return this;
    }
}
