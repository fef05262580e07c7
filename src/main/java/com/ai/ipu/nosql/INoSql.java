/*
 * Declares the contract for a NoSQL store: transaction control, insert, delete, update, count and
 * select. Filters, projections, sorts and update fields are passed as strings. Parallel overloads
 * take a whole SQL statement instead.
 */
package com.ai.ipu.nosql;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public interface INoSql {
    void startTransaction() throws Exception;

    void commitTransaction() throws Exception;

    void abortTransaction() throws Exception;

    void executeInsert(JSONObject json) throws Exception;

    public void executeInsert(String insertSql) throws Exception;

    void executeDeleteMany(String condParam) throws Exception;

    void executeDeleteLast(String condParam) throws Exception;

    public void executeDelete(String deleteSql) throws Exception;

    void executeUpdateMany(String condParam, String updateField) throws Exception;

    void executeUpdateFirst(String condParam, String updateField) throws Exception;

    void executeUpdateLast(String condParam, String updateField) throws Exception;

    void executeUpdate(String updateSql) throws Exception;

    long takeRecordNum(String condParam) throws Exception;

    String executeSelectOne(String condParam, String sortParam) throws Exception;

    String executeSelectOne(String condParam, String showField, String sortParam) throws Exception;

    List<String> executeSelect(String condParam, String sortParam) throws Exception;

    List<String> executeSelect(String condParam, String showField, String sortParam) throws Exception;

    List<String> executeSelect(String condParam, String sortParam, int limitnum) throws Exception;

    List<String> executeSelect(String condParam, String showField, String sortParam, int limitnum) throws Exception;

    /**
     * Takes a complete SQL query as text, rather than separate condition, field and sort
     * arguments.
     */
    List<String> executeSelect(String querySql) throws Exception;

    /**
     * Unlike every other method here, it declares no checked exception, so implementations cannot
     * throw checked exceptions from it.
     */
    public List<String> getCollectionFields(String tableName);
}
