/*
 * A checked exception whose constructors wrap a message, a cause, both or neither, as the matching
 * Exception constructors do.
 */
package com.alvenor.aphis;

public class AphisClientException extends Exception {
    public AphisClientException() {
        super();
    }

    public AphisClientException(String detailMessage) {
        super(detailMessage);
    }

    public AphisClientException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AphisClientException(Throwable throwable) {
        super(throwable);
    }
}
