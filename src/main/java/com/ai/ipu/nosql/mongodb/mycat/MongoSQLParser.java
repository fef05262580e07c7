/*
 * Parses one MySQL statement at a time with Druid and turns its parts into MongoDB driver objects:
 * INSERT rows become Documents, a DELETE's WHERE becomes a filter, and an UPDATE becomes a $set
 * plus a filter. Every WHERE goes through parserWhere, which recurses over AND and OR, and every
 * right-hand literal goes through getValue. The other static helpers read names, sort directions
 * and LIMIT numbers from SELECT parts. No state is kept between calls.
 */
package com.ai.ipu.nosql.mongodb.mycat;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLOrderingSpecification;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBooleanExpr;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLUpdateSetItem;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Turns MySQL statements, read by Druid, into MongoDB documents, filters and updates.
 */
public class MongoSQLParser {
    /**
     * Parses one MySQL statement.
     */
    public static SQLStatement parser(String sql) {
        return SQLUtils.parseSingleMysqlStatement(sql);
    }

    /**
     * One document per VALUES row, keyed by the column list.
     */
    public static Document[] getMongoInsert(SQLInsertStatement state) {
        // Values are matched to columns by position, so each row needs at least as many values as
        // there are columns; with no column list each document stays empty. INSERT INTO t (name,
        // age) VALUES ('d', 4), ('e', 5.5) gives {name: "d", age: 4} and {name: "e", age: 5.5}.
        List<SQLExpr> columns = state.getColumns();
        List<SQLInsertStatement.ValuesClause> rows = state.getValuesList();
        Document[] docs = new Document[rows.size()];
        for (int i = 0; i < docs.length; i++) {
            List<SQLExpr> values = rows.get(i).getValues();
            docs[i] = new Document();
            for (int j = 0; j < columns.size(); j++) {
                docs[i].put(columns.get(j).toString(), getValue(values.get(j)));
            }
        }
        return docs;
    }

    public static Bson getMongoDelete(SQLDeleteStatement state) {
        // With no WHERE the filter is empty and matches every record; WHERE age > 1 gives {age:
        // {$gt: 1}}.
        return parserWhere(state.getWhere());
    }

    /**
     * "mod" holds the $set of the SET items, "query" the WHERE filter.
     */
    public static Map<String, Bson> getMongoUpdate(SQLUpdateStatement state) {
        // Only $set is built, so fields not named in SET keep their values; SET age = 5, city =
        // 'w' WHERE name = 'a' gives mod {$set: {age: 5, city: "w"}} and query {name: "a"}.
        BasicDBObject set = new BasicDBObject();
        for (SQLUpdateSetItem item : state.getItems()) {
            set.put(item.getColumn().toString(), getValue(item.getValue()));
        }
        Map<String, Bson> map = new HashMap<String, Bson>();
        map.put("mod", new BasicDBObject("$set", set));
        map.put("query", parserWhere(state.getWhere()));
        return map;
    }

    /**
     * Turns a WHERE tree into a filter; no WHERE matches everything. Operators other than
     * comparisons, AND and OR are refused.
     */
    public static BasicDBObject parserWhere(SQLExpr expr) {
        if (expr == null) {
            return new BasicDBObject();
        }
        // IN, NOT and any other expression that is not a binary operation are refused here.
        if (!(expr instanceof SQLBinaryOpExpr)) {
            throw new IllegalArgumentException("Unsupported condition: " + expr);
        }
        SQLBinaryOpExpr op = (SQLBinaryOpExpr) expr;
        switch (op.getOperator()) {
            // Each AND or OR wraps exactly two sub-filters, following Druid's grouping: name = 'a'
            // OR age >= 2 AND city = 'y' becomes {$or: [{name: "a"}, {$and: [{age: {$gte: 2}},
            // {city: "y"}]}]}.
            case BooleanAnd:
                return new BasicDBObject("$and", Arrays.asList(parserWhere(op.getLeft()), parserWhere(op.getRight())));
            case BooleanOr:
                return new BasicDBObject("$or", Arrays.asList(parserWhere(op.getLeft()), parserWhere(op.getRight())));
            case Equality:
                // The left side's text is the field name and the right side must be a literal, so
                // a column on the right is refused by getValue.
                return new BasicDBObject(op.getLeft().toString(), getValue(op.getRight()));
            case NotEqual:
            // Both != and <> become $ne.
            case LessThanOrGreater:
                return compare(op, "$ne");
            case GreaterThan:
                return compare(op, "$gt");
            case GreaterThanOrEqual:
                return compare(op, "$gte");
            case LessThan:
                return compare(op, "$lt");
            case LessThanOrEqual:
                return compare(op, "$lte");
            default:
                // LIKE and other operators end here.
                throw new IllegalArgumentException("Unsupported operator: " + op.getOperator().name);
        }
    }

    private static BasicDBObject compare(SQLBinaryOpExpr op, String operator) {
        // Builds {field: {operator: value}}, e.g. {age: {$lt: 2}} for age < 2.
        return new BasicDBObject(op.getLeft().toString(), new BasicDBObject(operator, getValue(op.getRight())));
    }

    // The Java value of a literal
    private static Object getValue(SQLExpr expr) {
        if (expr instanceof SQLCharExpr) {
            return ((SQLCharExpr) expr).getText();
        }
        else if (expr instanceof SQLIntegerExpr) {
            // Integers keep the number type Druid read, so 4 is stored as an integer.
            return ((SQLIntegerExpr) expr).getNumber();
        }
        else if (expr instanceof SQLNumberExpr) {
            // Decimals become double, so 5.5 is stored as 5.5.
            return ((SQLNumberExpr) expr).getNumber().doubleValue();
        }
        else if (expr instanceof SQLBooleanExpr) {
            return ((SQLBooleanExpr) expr).getValue();
        }
        else if (expr instanceof SQLNullExpr) {
            return null;
        }
        // Column references, functions and other non-literals end here.
        throw new IllegalArgumentException("Unsupported value: " + expr);
    }

    public static String getFieldName(SQLSelectItem item) {
        return item.getExpr().toString();
    }

    /**
     * The column inside an aggregate, such as age in MAX(age).
     */
    public static String getExprFieldName(SQLAggregateExpr expr) {
        return expr.getArguments().get(0).toString();
    }

    /**
     * The alias of the select item, else the aggregate's text.
     */
    public static String getTotalFieldName(SQLAggregateExpr expr) {
        // The cast needs the aggregate to sit directly in a select item; COUNT(*) AS n gives "n".
        String alias = ((SQLSelectItem) expr.getParent()).getAlias();
        return alias != null ? alias : expr.toString();
    }

    public static String getSumFieldName(SQLAggregateExpr expr) {
        // The sum is keyed by its column, so SUM(age) yields a field named age.
        return getExprFieldName(expr);
    }

    public static int getSQLExprToAsc(SQLOrderingSpecification type) {
        // Only DESC gives -1; ASC and no direction give 1.
        return type == SQLOrderingSpecification.DESC ? -1 : 1;
    }

    public static int getSQLExprToInt(SQLExpr expr) {
        // An absent part gives 0; any other expression must be an integer literal.
        return expr == null ? 0 : ((SQLIntegerExpr) expr).getNumber().intValue();
    }

    /**
     * Unwraps the accumulators that were put in as JSON strings, as MongoCache.main shows.
     */
    public static String getNormalJson(JSONObject json) {
        // A value put in as the string {"$sum":1} serializes as "{\"$sum\":1}"; dropping
        // backslashes and the quotes before { and after } leaves {"$sum":1} as a nested object.
        return json.toJSONString().replaceAll("\\\\", "").replaceAll("\"\\{", "\\{").replaceAll("}\"", "}");
    }
}
