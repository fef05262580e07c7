/*
 * Runs MongoDB reads and writes against one collection, which is fixed at construction. Callers
 * pass either JSON strings for filter, projection, sort and update, or SQL text. MongoSQLParser
 * turns that SQL into a statement tree and then into filters and documents. Apart from
 * getCollectionFields, each collection operation checks IpuNoSQLConfig.needTranscation(connName);
 * when it is true, the call passes the shared ClientSession and so joins the transaction the
 * constructor opened. The "last" variants find the match with the highest _id and reuse that whole
 * document as the filter for a delete or update. Results come back as JSON strings, one per
 * document.
 */
package com.ai.ipu.nosql.mongodb;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.nosql.AbstractNoSql;
import com.ai.ipu.nosql.INoSql;
import com.ai.ipu.nosql.config.IpuNoSQLConfig;
import com.ai.ipu.nosql.mongodb.mycat.MongoSQLParser;
import com.ai.ipu.nosql.util.NosqlException;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLOrderBy;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectOrderByItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.Block;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.ClientSession;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * @Title mongo缓存数据管理类
 */
public class MongoCache extends AbstractNoSql implements INoSql {
    /**
     * Bound once in the constructor; every operation except getCollectionFields works on this one
     * collection.
     */
    private MongoDatabase database;
    private MongoCollection<Document> collection;
    /**
     * Stays null unless the connection is configured for transactions. The transaction methods
     * guard on null, while data operations rely on needTranscation alone.
     */
    private ClientSession session;

    /**
     * Legacy DB handle for the same database name, used only by getCollectionFields to sample any
     * collection by name.
     */
    private DB _db;

    public MongoCache(String connName, String dbName, String tableName, MongoClient client) {
        super(connName, dbName, tableName);
        // With transactions configured, a session is opened and a transaction started at once, so
        // writes made before any explicit startTransaction already run inside it.
        if (IpuNoSQLConfig.needTranscation(connName)) {
            session = client.startSession();
            session.startTransaction();
        }
        database = client.getDatabase(dbName);
        collection = database.getCollection(tableName);

        _db = client.getDB(dbName);
    }

    public void executeInsert(JSONObject json) throws Exception {
        // Serializing and reparsing turns the fastjson object into a BSON Document; an empty
        // object serializes to "{}" and is rejected.
        String str = json.toJSONString();
        checkNullable(str);
        Document doc = Document.parse(str);
        insertOne(doc);
    }

    private void insertOne(Document doc) {
        if (IpuNoSQLConfig.needTranscation(connName)) {
            collection.insertOne(session, doc);
        }
        else {
            collection.insertOne(doc);
        }
    }

    public void executeDeleteMany(String condParam) throws Exception {
        checkNullable(condParam);
        Document param = Document.parse(condParam);
        if (IpuNoSQLConfig.needTranscation(connName)) {
            collection.deleteMany(session, param);
        }
        else {
            collection.deleteMany(param);
        }
    }

    public void executeDeleteLast(String condParam) throws Exception {
        checkNullable(condParam);
        // Sorting by _id descending with a limit of one picks the match with the highest _id. No
        // match yields "{}", which checkQueryResult rejects.
        String result = executeSelectOne(condParam, "{\"_id\": -1}");
        checkQueryResult(result);
        // The whole returned document, _id included, becomes the filter, so only documents
        // identical in every field are removed.
        executeDeleteMany(result);
    }

    public void executeUpdateMany(String condParam, String updateField) throws Exception {
        // The public update variants always require a non-empty condition by passing false to the
        // private overloads.
        executeUpdateMany(condParam, updateField, false);
    }

    public void executeUpdateFirst(String condParam, String updateField) throws Exception {
        executeUpdateFirst(condParam, updateField, false);
    }

    public void executeUpdateLast(String condParam, String updateField) throws Exception {
        executeUpdateLast(condParam, updateField, false);
    }

    public long takeRecordNum(String condParam) throws Exception {
        // An empty or "{}" condition is rejected here, so this never counts the whole collection.
        checkNullable(condParam);
        Document param = Document.parse(condParam);
        long result = 0L;
        if (IpuNoSQLConfig.needTranscation(connName)) {
            result = collection.countDocuments(session, param);
        }
        else {
            result = collection.countDocuments(param);
        }
        return result;
    }

    public String executeSelectOne(String condParam, String sortParam) throws Exception {
        // An empty projection "{}" keeps every field once it passes through removeFieldNotDisplay.
        return executeSelectOne(condParam, "{}", sortParam);
    }

    public String executeSelectOne(String condParam, String selectField, String sortParam) throws Exception {
        List<String> result = executeSelect(condParam, selectField, sortParam, 1);
        // Returns the literal "{}" rather than null when nothing matches; the delete-last and
        // update-last paths test for it.
        return result.size() > 0 ? result.get(0) : "{}";
    }

    public List<String> executeSelect(String condParam, String sortParam) throws Exception {
        return executeSelect(condParam, "{}", sortParam);
    }

    public List<String> executeSelect(String condParam, String sortParam, int limitnum) throws Exception {
        return executeSelect(condParam, "{}", sortParam, limitnum);
    }

    public List<String> executeSelect(String condParam, String selectField, String sortParam) throws Exception {
        checkNullable(condParam);
        Document param = Document.parse(condParam);
        // An empty or "{}" sort falls back to _id descending, so these JSON selects never return
        // natural order.
        Document sort = Document.parse(checkSortStyle(sortParam));
        FindIterable<Document> find;
        if (IpuNoSQLConfig.needTranscation(connName)) {
            // Only projection entries equal to 1 survive; if none do, the projection is empty and
            // all fields are returned.
            find =
                    collection.find(session, param).projection(removeFieldNotDisplay(checkFieldStyle(selectField)))
                            .sort(sort);
        }
        else {
            find =
                    collection.find(param).projection(removeFieldNotDisplay(checkFieldStyle(selectField))).sort(sort);
        }
        final List<String> list = new ArrayList<>();
        // Each match is rendered with Document.toJson, so ObjectId values appear in MongoDB
        // extended JSON form.
        find.forEach(new Block<Document>() {
            public void apply(final Document _doc) {
                list.add(_doc.toJson());
            }
        });
        return list;
    }

    public List<String> executeSelect(String condParam, String selectField, String sortParam, int limitnum)
            throws Exception {
        checkNullable(condParam);
        Document param = Document.parse(condParam);
        Document sort = Document.parse(checkSortStyle(sortParam));
        FindIterable<Document> find;
        // Same path as the unlimited overload plus limit; the driver treats a limitnum of 0 as no
        // limit.
        if (IpuNoSQLConfig.needTranscation(connName)) {
            find =
                    collection.find(session, param).projection(removeFieldNotDisplay(checkFieldStyle(selectField)))
                            .sort(sort).limit(limitnum);
        }
        else {
            find =
                    collection.find(param).projection(removeFieldNotDisplay(checkFieldStyle(selectField))).sort(sort)
                            .limit(limitnum);
        }
        final List<String> list = new ArrayList<>();
        find.forEach(new Block<Document>() {
            public void apply(final Document _doc) {
                list.add(_doc.toJson());
            }
        });
        return list;
    }

    // Keeps only the fields flagged with 1 in the projection
    private Document removeFieldNotDisplay(String selectField) throws Exception {
        // Example: {"name": 1, "age": 0} becomes {"name": 1}.
        Document field = Document.parse(selectField);
        Iterator<Map.Entry<String, Object>> it = field.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            // Values are cast to Integer, so a projection value such as true or 1.0 throws
            // ClassCastException.
            if ((Integer) entry.getValue() != 1) {
                it.remove();
            }
        }
        return field;
    }

    private void checkNullable(String str) throws Exception {
        // Only null, empty, or text that trims to exactly "{}" is rejected; "{ }" passes and, used
        // as a filter, matches every document.
        if (StringUtil.isEmpty(str) || "{}".equals(str.trim())) {
            throw new IpuException(NosqlException.DATA_IS_NULL.getDescription());
        }
    }

    private void checkQueryResult(String str) throws Exception {
        // Same test as checkNullable, but it reports RESULT_IS_NULL for a lookup that found
        // nothing.
        if (StringUtil.isEmpty(str) || "{}".equals(str.trim())) {
            throw new IpuException(NosqlException.RESULT_IS_NULL.getDescription());
        }
    }

    private String checkFieldStyle(String str) {
        // Unlike checkSortStyle, a literal "{}" passes through unchanged and means no projection.
        if (StringUtil.isEmpty(str)) {
            return "{}";
        }
        return str;
    }

    private String checkSortStyle(String str) {
        if (StringUtil.isEmpty(str) || "{}".equals(str.trim())) {
            return "{\"_id\": -1}";
        }
        return str;
    }

    private void executeUpdateMany(String condParam, String updateField, boolean isCondNullable) throws Exception {
        if (!isCondNullable) {
            checkNullable(condParam);
        }
        // The update document is always required, even when the condition may be empty.
        checkNullable(updateField);
        Document param = Document.parse(condParam);
        // Fields are wrapped in $set, so {"age": 3} changes only age and leaves the other fields
        // in place.
        Document field = new Document("$set", Document.parse(updateField));
        if (IpuNoSQLConfig.needTranscation(connName)) {
            collection.updateMany(session, param, field);
        }
        else {
            collection.updateMany(param, field);
        }
    }

    private void executeUpdateFirst(String condParam, String updateField, boolean isCondNullable) throws Exception {
        if (!isCondNullable) {
            checkNullable(condParam);
        }
        checkNullable(updateField);
        Document param = Document.parse(condParam);
        Document field = new Document("$set", Document.parse(updateField));
        if (IpuNoSQLConfig.needTranscation(connName)) {
            // No sort is given, so which match counts as first follows the server's scan order,
            // not _id.
            collection.updateOne(session, param, field);
        }
        else {
            collection.updateOne(param, field);
        }
    }

    private void executeUpdateLast(String condParam, String updateField, boolean isCondNullable) throws Exception {
        if (!isCondNullable) {
            checkNullable(condParam);
        }
        checkNullable(updateField);
        // Finds the highest-_id match, then updates through executeUpdateMany with that whole
        // document as the condition, so only identical documents change.
        String result = executeSelectOne(condParam, "{\"_id\": -1}");
        checkQueryResult(result);
        executeUpdateMany(result, updateField);
    }

    public void startTransaction() throws Exception {
        // These three methods do nothing unless transactions are configured and the constructor
        // opened a session.
        if (IpuNoSQLConfig.needTranscation(connName) && (session != null)) {
            session.startTransaction();
        }
    }

    public void commitTransaction() throws Exception {
        if (IpuNoSQLConfig.needTranscation(connName) && (session != null)) {
            session.commitTransaction();
        }
    }

    public void abortTransaction() throws Exception {
        if (IpuNoSQLConfig.needTranscation(connName) && (session != null)) {
            session.abortTransaction();
        }
    }

    public void executeInsert(String sql) throws Exception {
        // The cast throws ClassCastException if the text is not an INSERT. Each resulting document
        // is written separately through insertOne, so a multi-row insert is atomic only inside an
        // active transaction.
        SQLStatement state = MongoSQLParser.parser(sql);
        Document[] docs = MongoSQLParser.getMongoInsert((SQLInsertStatement) state);
        for (int i = 0; i < docs.length; i++) {
            insertOne(docs[i]);
        }
    }

    public void executeDelete(String sql) throws Exception {
        SQLStatement state = MongoSQLParser.parser(sql);
        // The WHERE clause is converted to a filter and every matching document is deleted.
        Bson filter = MongoSQLParser.getMongoDelete((SQLDeleteStatement) state);
        if (IpuNoSQLConfig.needTranscation(connName)) {
            collection.deleteMany(session, filter);
        }
        else {
            collection.deleteMany(filter);
        }
    }

    public void executeUpdate(String sql) throws Exception {
        SQLStatement state = MongoSQLParser.parser(sql);
        // The parser returns the update under "mod" and the filter under "query"; all matching
        // documents are updated.
        Map<String, Bson> doc = MongoSQLParser.getMongoUpdate((SQLUpdateStatement) state);
        Bson update = doc.get("mod");
        Bson filter = doc.get("query");
        if (IpuNoSQLConfig.needTranscation(connName)) {
            collection.updateMany(session, filter, update);
        }
        else {
            collection.updateMany(filter, update);
        }
    }

    /**
     * The result depends on icount. A value of 0 runs a plain find. A value of 1 (COUNT with
     * neither SUM nor GROUP BY) returns one object holding the match count. A value of 2 (any SUM
     * or GROUP BY) runs a $match and $group aggregation; without GROUP BY all matches form one
     * group.
     */
    public List<String> executeSelect(String sql) throws Exception {
        SQLSelectStatement selectStmt = (SQLSelectStatement) MongoSQLParser.parser(sql);
        int icount = 0;
        MySqlSelectQueryBlock mysqlSelectQuery = (MySqlSelectQueryBlock) selectStmt.getSelect().getQuery();
        SQLTableSource table = mysqlSelectQuery.getFrom();
        BasicDBObject fields = new BasicDBObject();
        String totalField = null;
        String sumField = null;
        // A * item adds nothing. Plain columns and aggregates each add a parser-named field with
        // value 1 to the projection.
        for (SQLSelectItem item : mysqlSelectQuery.getSelectList()) {
            if (!(item.getExpr() instanceof SQLAllColumnExpr)) {
                if (item.getExpr() instanceof SQLAggregateExpr) {
                    SQLAggregateExpr expr = (SQLAggregateExpr) item.getExpr();
                    if (expr.getMethodName().equalsIgnoreCase("COUNT")) {
                        // Math.max keeps a 2 already set by an earlier SUM, so a later COUNT never
                        // lowers the mode.
                        icount = Math.max(icount, 1);
                        totalField = MongoSQLParser.getTotalFieldName(expr);
                    }
                    if (expr.getMethodName().equalsIgnoreCase("SUM")) {
                        icount = 2;
                        sumField = MongoSQLParser.getSumFieldName(expr);
                    }
                    fields.put(MongoSQLParser.getExprFieldName(expr), 1);
                }
                else {
                    fields.put(MongoSQLParser.getFieldName(item), 1);
                }
            }
        }
        if (fields.isEmpty()) {
            // When only * was selected, the projection lists the top-level keys of the first
            // document in the collection named by the FROM text. An empty collection leaves the
            // projection empty, so all fields return.
            List<String> list = getCollectionFields(table.toString());
            for (int i = 0; i < list.size(); i++) {
                fields.put(list.get(i), 1);
            }
        }
        SQLOrderBy orderby = mysqlSelectQuery.getOrderBy();
        BasicDBObject order = new BasicDBObject();
        if (orderby != null) {
            for (int i = 0; i < orderby.getItems().size(); i++) {
                SQLSelectOrderByItem orderitem = orderby.getItems().get(i);
                // Each ORDER BY key uses the expression text as the field name; the direction
                // comes from getSQLExprToAsc.
                order.put(orderitem.getExpr().toString(), MongoSQLParser.getSQLExprToAsc(orderitem.getType()));
            }
        }
        SQLExpr expr = mysqlSelectQuery.getWhere();
        DBObject query = MongoSQLParser.parserWhere(expr);
        SQLSelectGroupByClause groupby = mysqlSelectQuery.getGroupBy();
        BasicDBObject gbkey = new BasicDBObject();
        if (groupby != null) {
            // Only plain identifiers become group keys; for example, GROUP BY name gives {"name":
            // "$name"}. Any GROUP BY clause forces mode 2.
            for (SQLExpr gbexpr : groupby.getItems()) {
                if (gbexpr instanceof SQLIdentifierExpr) {
                    String name = ((SQLIdentifierExpr) gbexpr).getName();
                    gbkey.put(name, "$" + name);
                }
            }
            icount = 2;
        }
        int limitoff = 0;
        int limitnum = 0;
        // Both stay 0 without LIMIT, which later means no skip and no limit.
        if (mysqlSelectQuery.getLimit() != null) {
            limitoff = MongoSQLParser.getSQLExprToInt(mysqlSelectQuery.getLimit().getOffset());
            limitnum = MongoSQLParser.getSQLExprToInt(mysqlSelectQuery.getLimit().getRowCount());
        }
        // Count mode ignores projection, ORDER BY and LIMIT. It returns one object keyed by the
        // trimmed name from getTotalFieldName; for example, five matches give that name mapped to
        // 5.
        if (icount == 1) {
            JSONObject _json = new JSONObject();
            if (IpuNoSQLConfig.needTranscation(connName)) {
                _json.put(totalField.trim(), collection.countDocuments(session, (Bson) query));
            }
            else {
                _json.put(totalField.trim(), collection.count((Bson) query));
            }
            List<String> list = new ArrayList<>();
            list.add(_json.toJSONString());
            return list;
        }
        else if (icount == 2) {
            JSONObject groupFieldJsons = new JSONObject();
            // The $sum specs are stored as JSON text inside the group map. The combined text
            // passes through MongoSQLParser.getNormalJson before Document.parse builds the $group
            // stage.
            Map<String, Object> group = new HashMap<String, Object>();
            group.put("_id", gbkey);
            if (!StringUtil.isEmpty(totalField)) {
                JSONObject totalFieldJson = new JSONObject();
                // COUNT counts one per document in each group, stored under the trimmed count
                // name.
                totalFieldJson.put("$sum", 1);
                group.put(totalField.trim(), totalFieldJson.toString());
            }
            if (!StringUtil.isEmpty(sumField)) {
                JSONObject sumFieldJson = new JSONObject();
                // SUM totals the field of the same name as its output key, so the result reuses
                // the source field's name.
                sumFieldJson.put("$sum", "$" + sumField.trim());
                group.put(sumField.trim(), sumFieldJson.toString());
            }
            groupFieldJsons.put("$group", group);
            Document field = Document.parse(MongoSQLParser.getNormalJson(groupFieldJsons));
            List<Bson> aggregate = new ArrayList<Bson>();
            // The pipeline is $match on the WHERE filter followed by $group; ORDER BY, LIMIT and
            // the projection are not applied in this mode.
            aggregate.add(new BasicDBObject("$match", query));
            aggregate.add(field);
            AggregateIterable<Document> find;
            if (IpuNoSQLConfig.needTranscation(connName)) {
                find = collection.aggregate(session, aggregate);
            }
            else {
                find = collection.aggregate(aggregate);
            }
            final List<String> list = new ArrayList<>();
            find.forEach(new Block<Document>() {
                public void apply(final Document _doc) {
                    list.add(_doc.toJson());
                }
            });
            return list;
        }
        else {
            FindIterable<Document> find = null;
            // skip and limit are set only when either is positive. An offset with a row count of 0
            // skips rows but, because limit(0) means none, returns everything after them.
            if ((limitoff > 0) || (limitnum > 0)) {
                if (IpuNoSQLConfig.needTranscation(connName)) {
                    // A sort is attached only for a non-empty ORDER BY, so the SQL path keeps
                    // natural order by default, unlike the JSON selects.
                    if (order.isEmpty()) {
                        find = collection.find(session, (Bson) query).projection(fields).skip(limitoff)
                                .limit(limitnum);
                    }
                    else {
                        find =
                                collection.find(session, (Bson) query).projection(fields).sort(order).skip(limitoff)
                                        .limit(limitnum);
                    }
                }
                else {
                    if (order.isEmpty()) {
                        find = collection.find((Bson) query).projection(fields).skip(limitoff).limit(limitnum);
                    }
                    else {
                        find = collection.find((Bson) query).projection(fields).sort(order).skip(limitoff)
                                .limit(limitnum);
                    }
                }
            }
            else {
                if (IpuNoSQLConfig.needTranscation(connName)) {
                    if (order.isEmpty()) {
                        find = collection.find(session, (Bson) query).projection(fields);
                    }
                    else {
                        find = collection.find(session, (Bson) query).projection(fields).sort(order);
                    }
                }
                else {
                    if (order.isEmpty()) {
                        find = collection.find((Bson) query).projection(fields);
                    }
                    else {
                        find = collection.find((Bson) query).projection(fields).sort(order);
                    }
                }
            }
            final List<String> list = new ArrayList<>();
            find.forEach(new Block<Document>() {
                public void apply(final Document _doc) {
                    list.add(_doc.toJson());
                }
            });
            return list;
        }
    }

    public List<String> getCollectionFields(String tableName) {
        DBCollection coll = _db.getCollection(tableName);
        // Reads at most one document. Its top-level keys, _id included, become the list; an empty
        // collection gives an empty list. No session is used.
        DBCursor cursor = coll.find().limit(1);
        Map<String, Object> o = new HashMap<String, Object>();
        while (cursor.hasNext()) {
            o = (BasicDBObject) cursor.next();
        }
        Set<String> set = o.keySet();
        List<String> list = new ArrayList<String>();
        for (String key : set) {
            list.add(key);
        }
        return list;
    }

    public static void main(String[] args) {
        // Prints a $group JSON after three regex rewrites: strip every backslash, turn "{ into {,
        // and turn }" into }. Together these make $sum specs stored as quoted strings into nested
        // objects.
        String json =
                "{\"$group\":{\"totalNum\":\"{\\\"$sum\\\":1}\",\"_id\":{\"name\":\"$name\",\"nickName\":\"$nickName\"},\"age\":\"{\\\"$sum\\\":\\\"$age\\\"}\"}}";
        json = json.replaceAll("\\\\", "");
        json = json.replaceAll("\"\\{", "\\{");
        json = json.replaceAll("}\"", "}");
        System.out.println(json);

    }
}
