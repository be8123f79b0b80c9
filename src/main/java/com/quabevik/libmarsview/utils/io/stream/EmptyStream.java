package com.quabevik.libmarsview.utils.io.stream;

import java.io.InputStream;

/**
 * A response body with no bytes.
 */
public class EmptyStream extends InputStream {

    @Override
    public int read() {
        return -1;
    }
}
