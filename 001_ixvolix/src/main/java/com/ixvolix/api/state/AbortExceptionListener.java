package com.ixvolix.api.state;

import java.beans.ExceptionListener;

/**
 * Keeps the first exception XMLEncoder or XMLDecoder reports, so the caller can abort.
 */
public class AbortExceptionListener implements ExceptionListener {

    public Exception exception = null;

    public void exceptionThrown(Exception e) {
        if (exception == null) {
            exception = e;
        }
    }
}
