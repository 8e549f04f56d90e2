/*
 * A runtime exception whose message is "message - cause message" when a cause is given; it takes
 * the cause's stack trace, but the cause itself is not attached.
 */
package io.zennenex.slipstream.reactive.service;

public class BlockException extends RuntimeException {

    BlockException(String message, Throwable e) {
        super(e == null ? message : String.format("%s - %s", message, e.getMessage()));
        if(e != null) {
            setStackTrace(e.getStackTrace());
        }
    }
}
