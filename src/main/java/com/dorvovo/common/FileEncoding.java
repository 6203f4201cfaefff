package com.dorvovo.common;

import java.nio.charset.Charset;

/**
 * A source file's path and the charset it is read with.
 */
public class FileEncoding {
    private final String path;
    private final Charset encoding;

    /**
     * Both fields are final, so an instance can be shared between threads as is.
     */
    public FileEncoding(String path, Charset encoding) {
        this.path = path;
        this.encoding = encoding;
    }

    public String getPath() {
        return path;
    }

    public Charset getEncoding() {
        return encoding;
    }
}
