package com.ai.ipu.basic.util;

/**
 * The exception the library throws for refused input.
 */
public class IpuException extends Exception {
    private static final long serialVersionUID = 1L;

    public IpuException(String message) {
        super(message);
    }
}
