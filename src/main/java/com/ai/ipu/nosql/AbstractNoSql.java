package com.ai.ipu.nosql;

/**
 * Keeps the connection, database and table names of one NoSQL collection.
 */
public abstract class AbstractNoSql {
    protected String connName;
    protected String dbName;
    protected String tableName;

    public AbstractNoSql(String connName, String dbName, String tableName) {
        this.connName = connName;
        this.dbName = dbName;
        this.tableName = tableName;
    }
}
