/*
 * Unchecked exception whose four constructors pass their arguments straight to RuntimeException,
 * so callers need no throws clause.
 */
package io.zennenex.slipstream.reactive.util;

public class SlipstreamRXUnsupportedException extends RuntimeException {

    public SlipstreamRXUnsupportedException() {
        super();
    }

    public SlipstreamRXUnsupportedException(String message) {
        super(message);
    }

    public SlipstreamRXUnsupportedException(String message, Throwable cause) {
        super(message, cause);
    }

    public SlipstreamRXUnsupportedException(Throwable cause) {
        super(cause);
    }
}
