package com.ai.ipu.nosql.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the NoSQL settings file ipu-nosql.properties from the classpath, once.
 */
public class IpuNoSQLConfig {
    private static final Properties CONFIG = new Properties();

    static {
        try (InputStream in = IpuNoSQLConfig.class.getClassLoader().getResourceAsStream("ipu-nosql.properties")) {
            if (in != null) {
                CONFIG.load(in);
            }
        }
        catch (IOException e) {
            throw new IllegalStateException("Cannot read ipu-nosql.properties", e);
        }
    }

    /**
     * True when the settings mark the connection for transactions: &lt;connName&gt;.transaction=true.
     */
    public static boolean needTranscation(String connName) {
        return connName != null && Boolean.parseBoolean(CONFIG.getProperty(connName + ".transaction"));
    }
}
