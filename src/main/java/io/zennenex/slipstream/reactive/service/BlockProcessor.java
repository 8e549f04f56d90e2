/*
 * Sends Vert.x blocked-thread reports to a handler by replacing the logger that Vert.x's
 * BlockedThreadChecker writes to. inject uses reflection to put a Vert.x Logger, backed by the
 * inner BlockLogger, into the LoggerFactory's private cache under the checker's class name. If the
 * checker's static log field already holds a LoggerAdapter, inject also swaps that adapter's
 * delegate. BlockLogger drops most calls. A warn or info call that carries a throwable becomes a
 * BlockException for the handler, while a plain warn message goes to this class's SLF4J logger.
 */
package io.zennenex.slipstream.reactive.service;

import io.vertx.core.Handler;
import io.vertx.core.impl.BlockedThreadChecker;
import io.vertx.core.impl.logging.LoggerAdapter;
import io.vertx.core.spi.logging.LogDelegate;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockProcessor {

    private Logger log = LoggerFactory.getLogger(BlockProcessor.class);

    /**
     * Receives every BlockException built in BlockLogger.process. The no-arg constructor sets it
     * to log the exception as a warning.
     */
    private Handler<BlockException> blockHandler;

    public BlockProcessor() {
        blockHandler = err -> log.warn("Block detected: ", err);
    }

    public BlockProcessor(Handler<BlockException> blockHandler) {
        // Rejected at construction so that process never meets a null handler later, on a logging
        // thread.
        if (blockHandler == null) {
            throw new NullPointerException();
        }
        this.blockHandler = blockHandler;
    }

    /**
     * Any missing field or refused access is logged and rethrown as a RuntimeException, so the
     * caller fails instead of running without block reporting.
     */
    public void inject() {
        BlockLogger bl = new BlockLogger();
        io.vertx.core.logging.Logger logger = new io.vertx.core.logging.Logger(bl);
        try {
            Field loggersMap = io.vertx.core.logging.LoggerFactory.class.getDeclaredField("loggers");
            loggersMap.setAccessible(true);
            ConcurrentMap<String, io.vertx.core.logging.Logger> loggers =
                    (ConcurrentMap<String, io.vertx.core.logging.Logger>) loggersMap.get(null);
            // The entry is keyed by the checker's canonical class name, so a checker logger looked
            // up through the factory after this point can come from this cache entry.
            loggers.put(BlockedThreadChecker.class.getCanonicalName(), logger);

            Field blockedCheckerLog = BlockedThreadChecker.class.getDeclaredField("log");
            blockedCheckerLog.setAccessible(true);
            Object blockedCheckerLogObj = blockedCheckerLog.get(null);
            // The checker's static logger may already exist if the class was loaded earlier. In
            // that case only its adapted delegate can be redirected.
            if (blockedCheckerLogObj != null && (blockedCheckerLogObj instanceof LoggerAdapter)) {
                Field adapted = LoggerAdapter.class.getDeclaredField("adapted");
                adapted.setAccessible(true);
                // This test stops a second inject call from replacing a BlockLogger that is
                // already in place.
                if (!(adapted.get(blockedCheckerLogObj) instanceof BlockLogger)) {
                    adapted.set(blockedCheckerLogObj, bl);
                }
            }

        } catch (
                NoSuchFieldException
                        | IllegalAccessException e) {
            log.error("Failed to inject block detector.", e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Only the warn level reports itself as enabled. Callers that test the level before logging
     * therefore send only warnings, although info calls with a throwable are still routed below.
     */
    private class BlockLogger implements LogDelegate {

        @Override
        public boolean isWarnEnabled() {
            return true;
        }

        @Override
        public boolean isInfoEnabled() {
            return false;
        }

        @Override
        public boolean isDebugEnabled() {
            return false;
        }

        @Override
        public boolean isTraceEnabled() {
            return false;
        }

        @Override
        public void fatal(Object o) {

        }

        @Override
        public void fatal(Object o, Throwable throwable) {

        }

        @Override
        public void error(Object o) {

        }

        @Override
        public void error(Object o, Object... objects) {

        }

        @Override
        public void error(Object o, Throwable throwable) {

        }

        @Override
        public void error(Object o, Throwable throwable, Object... objects) {

        }

        @Override
        public void warn(Object o) {
            // A warning without a throwable is only logged and does not reach the handler.
            log.warn(o.toString());
        }

        @Override
        public void warn(Object o, Object... objects) {

        }

        @Override
        public void warn(Object o, Throwable throwable) {
            // This is the form that becomes a BlockException: the checker's message becomes its
            // text, and the throwable supplies the stack trace.
            process(o.toString(), throwable);
        }

        @Override
        public void warn(Object o, Throwable throwable, Object... objects) {

        }

        @Override
        public void info(Object o) {

        }

        @Override
        public void info(Object o, Object... objects) {

        }

        @Override
        public void info(Object o, Throwable throwable) {
            // Handled the same as warn with a throwable, even though isInfoEnabled reports false.
            process(o.toString(), throwable);
        }

        @Override
        public void info(Object o, Throwable throwable, Object... objects) {

        }

        @Override
        public void debug(Object o) {

        }

        @Override
        public void debug(Object o, Object... objects) {

        }

        @Override
        public void debug(Object o, Throwable throwable) {

        }

        @Override
        public void debug(Object o, Throwable throwable, Object... objects) {

        }

        @Override
        public void trace(Object o) {

        }

        @Override
        public void trace(Object o, Object... objects) {

        }

        @Override
        public void trace(Object o, Throwable throwable) {

        }

        @Override
        public void trace(Object o, Throwable throwable, Object... objects) {

        }

        /**
         * Each call builds a fresh exception and runs the handler on whichever thread made the
         * logging call.
         */
        private void process(String msg, Throwable err) {
            blockHandler.handle(new BlockException(msg, err));
        }
    }
}
