/*
 * Each description becomes the message of the IpuException thrown for that reason, which the tests
 * compare exactly.
 */
package com.ai.ipu.nosql.util;

/**
 * The reasons a NoSQL call is refused.
 */
public enum NosqlException {
    DATA_IS_NULL("The data is empty"),
    RESULT_IS_NULL("The query result is empty");

    private final String description;

    NosqlException(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
