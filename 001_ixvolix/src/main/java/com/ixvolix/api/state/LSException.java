package com.ixvolix.api.state;

import java.io.IOException;

/**
 * A failure to save or load a state file.
 */
public class LSException extends IOException {

    public LSException(String s, Exception e) {
        super(s, e);
    }
}
