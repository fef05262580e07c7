/*
 * Runs MongoCache against an in-memory server built on MongoStandIn, started once for the class.
 * Before each test the collection test.t is rebuilt with a (age 1, city x), b (2, x) and c (3, y),
 * and each test drives the JSON-condition or SQL calls and checks names, ages and cities read back
 * from the returned JSON strings. Refusals are checked by matching the IpuException message
 * against a NosqlException description.
 */
package com.ai.ipu.nosql.mongodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.nosql.util.NosqlException;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bson.Document;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import stub.mongodb.MongoStandIn;

public class MongoCacheTest {
    private static final String ALL = "{\"age\": {\"$gte\": 0}}";
    private static MongoServer server;
    private static MongoClient client;
    private MongoCache cache;

    @BeforeClass
    public static void startServer() {
        server = new MongoServer(new MongoStandIn());
        client = new MongoClient(new ServerAddress(server.bind()));
    }

    @AfterClass
    public static void stopServer() {
        client.close();
        server.shutdownNow();
    }

    @Before
    public void seed() {
        // Dropping first makes every test start from the same three records, whatever earlier
        // tests wrote.
        client.getDatabase("test").getCollection("t").drop();
        client.getDatabase("test").getCollection("t").insertMany(Arrays.asList(
                Document.parse("{\"name\": \"a\", \"age\": 1, \"city\": \"x\"}"),
                Document.parse("{\"name\": \"b\", \"age\": 2, \"city\": \"x\"}"),
                Document.parse("{\"name\": \"c\", \"age\": 3, \"city\": \"y\"}")));
        cache = new MongoCache("plain", "test", "t", client);
    }

    // The values of one field in the records given, in their order
    private static List<Object> values(List<String> records, String field) {
        List<Object> list = new ArrayList<>();
        for (String record : records) {
            // A field missing from a record yields null, which the tests use to see that a
            // projection left it out.
            list.add(JSONObject.parseObject(record).get(field));
        }
        return list;
    }

    private List<Object> names() throws Exception {
        // The second argument sorts by name, so the list is alphabetical whatever the insertion
        // order.
        return values(cache.executeSelect(ALL, "{\"name\": 1}"), "name");
    }

    private static void assertRefused(NosqlException reason, ThrowingRunnable call) {
        // The message must match too, so changing a description changes what these tests expect.
        assertEquals(reason.getDescription(), assertThrows(IpuException.class, call).getMessage());
    }

    @Test
    public void insertsJsonAndRefusesEmptyInput() throws Exception {
        JSONObject json = new JSONObject();
        json.put("name", "d");
        json.put("age", 4);
        cache.executeInsert(json);
        assertEquals(Arrays.asList("a", "b", "c", "d"), names());
        // Empty input is refused for insert, delete and update alike; an empty delete condition is
        // not read as match-all.
        assertRefused(NosqlException.DATA_IS_NULL, () -> cache.executeInsert(new JSONObject()));
        assertRefused(NosqlException.DATA_IS_NULL, () -> cache.executeDeleteMany("{}"));
        assertRefused(NosqlException.DATA_IS_NULL, () -> cache.executeUpdateMany("{\"name\": \"a\"}", null));
    }

    @Test
    public void insertsEverySqlRow() throws Exception {
        cache.executeInsert("INSERT INTO t (name, age) VALUES ('d', 4), ('e', 5.5)");
        // With no sort, records come back newest first, and the literals keep their types: 4 stays
        // an integer and 5.5 a double, giving [5.5, 4].
        assertEquals("[5.5, 4]", values(cache.executeSelect("{\"age\": {\"$gt\": 3}}", null), "age").toString());
    }

    @Test
    public void deletesByJsonCondition() throws Exception {
        // Of the two city x records the last, b, is removed; deleteMany then clears the rest, so a
        // further deleteLast finds nothing and is refused.
        cache.executeDeleteLast("{\"city\": \"x\"}");
        assertEquals(Arrays.asList("a", "c"), names());
        cache.executeDeleteMany("{\"age\": {\"$lt\": 5}}");
        assertEquals(Collections.emptyList(), names());
        assertRefused(NosqlException.RESULT_IS_NULL, () -> cache.executeDeleteLast("{\"city\": \"x\"}"));
    }

    @Test
    public void deletesBySql() throws Exception {
        // Every match is removed: age > 1 takes both b and c.
        cache.executeDelete("DELETE FROM t WHERE age > 1");
        assertEquals(Arrays.asList("a"), names());
    }

    @Test
    public void updatesByJsonConditionKeepingOtherFields() throws Exception {
        // Only named fields change: a and b get age 7, b moves to city z, and c gets age 9, giving
        // ages [7, 7, 9] and cities [x, z, y] in name order.
        cache.executeUpdateMany("{\"city\": \"x\"}", "{\"age\": 7}");
        cache.executeUpdateLast("{\"city\": \"x\"}", "{\"city\": \"z\"}");
        cache.executeUpdateFirst("{\"city\": \"y\"}", "{\"age\": 9}");
        List<String> records = cache.executeSelect(ALL, "{\"name\": 1}");
        assertEquals(Arrays.asList(7, 7, 9), values(records, "age"));
        assertEquals(Arrays.asList("x", "z", "y"), values(records, "city"));
        assertRefused(NosqlException.RESULT_IS_NULL, () -> cache.executeUpdateLast("{\"city\": \"q\"}", "{\"age\": 1}"));
    }

    @Test
    public void updatesBySql() throws Exception {
        // Record a gets age 5 and city w, while b and c keep 2, x and 3, y.
        cache.executeUpdate("UPDATE t SET age = 5, city = 'w' WHERE name = 'a'");
        List<String> records = cache.executeSelect(ALL, "{\"name\": 1}");
        assertEquals(Arrays.asList(5, 2, 3), values(records, "age"));
        assertEquals(Arrays.asList("w", "x", "y"), values(records, "city"));
    }

    @Test
    public void countsByJsonCondition() throws Exception {
        assertEquals(2L, cache.takeRecordNum("{\"city\": \"x\"}"));
    }

    @Test
    public void selectsByJsonCondition() throws Exception {
        // Here the second argument projects name and drops city, so age reads as null; with no
        // sort, b comes before a.
        List<String> records = cache.executeSelect("{\"city\": \"x\"}", "{\"name\": 1, \"city\": 0}", null, 0);
        assertEquals(Arrays.asList("b", "a"), values(records, "name"));
        assertEquals(Arrays.asList(null, null), values(records, "age"));
        // Sorting by age descending with limit 1 leaves c; selectOne with an empty sort returns
        // the newest, c, and no match returns "{}".
        assertEquals(Arrays.asList("c"), values(cache.executeSelect(ALL, "{\"age\": -1}", 1), "name"));
        assertEquals("c", JSONObject.parseObject(cache.executeSelectOne(ALL, "{}")).get("name"));
        assertEquals("{}", cache.executeSelectOne("{\"city\": \"q\"}", null));
    }

    @Test
    public void selectsBySql() throws Exception {
        // All three match; ordered c, b, a by age, LIMIT 1, 2 skips c and keeps b and a, and only
        // name is projected.
        List<String> records = cache.executeSelect("SELECT name FROM t WHERE age >= 1 ORDER BY age DESC LIMIT 1, 2");
        assertEquals(Arrays.asList("b", "a"), values(records, "name"));
        assertEquals(Arrays.asList(null, null), values(records, "age"));
        assertEquals(Arrays.asList(1), values(cache.executeSelect("SELECT * FROM t WHERE name = 'a'"), "age"));
    }

    @Test
    public void countsAndGroupsBySql() throws Exception {
        // Without GROUP BY, COUNT(*) yields one record keyed by its alias: b and c have age > 1,
        // so n is 2.
        assertEquals("[{\"n\":2}]", cache.executeSelect("SELECT COUNT(*) AS n FROM t WHERE age > 1").toString());
        List<String> groups = cache.executeSelect("SELECT city, COUNT(*) AS n, SUM(age) FROM t GROUP BY city");
        // Sorting the strings makes the check independent of group order; x counts 2 with age sum
        // 1 + 2 = 3, y counts 1 with sum 3.
        groups.sort(null);
        assertEquals("[{\"_id\": {\"city\": \"x\"}, \"n\": 2, \"age\": 3}, {\"_id\": {\"city\": \"y\"}, \"n\": 1, \"age\": 3}]",
                groups.toString());
        // The WHERE applies before grouping, so x keeps only b and sums to 2.
        groups = cache.executeSelect("SELECT city, SUM(age) FROM t WHERE age > 1 GROUP BY city");
        groups.sort(null);
        assertEquals("[{\"_id\": {\"city\": \"x\"}, \"age\": 2}, {\"_id\": {\"city\": \"y\"}, \"age\": 3}]", groups.toString());
        // Without GROUP BY a SUM still aggregates, whatever the case or order of the aggregates.
        assertEquals("[{\"_id\": {}, \"n\": 3, \"age\": 6}]", cache.executeSelect("select sum(age), count(*) as n from t").toString());
    }

    @Test
    public void followsTheWhereRules() throws Exception {
        assertEquals(Arrays.asList("b", "c"), values(cache.executeSelect("SELECT name FROM t WHERE name <> 'a' ORDER BY name"), "name"));
        assertEquals(Arrays.asList("a", "c"), values(cache.executeSelect("SELECT name FROM t WHERE age != 2 ORDER BY name"), "name"));
        assertEquals(Arrays.asList("c"), values(cache.executeSelect("SELECT name FROM t WHERE age > 2"), "name"));
        assertEquals(Arrays.asList("a"), values(cache.executeSelect("SELECT name FROM t WHERE age < 2"), "name"));
        assertEquals(Arrays.asList("a", "b"), values(cache.executeSelect("SELECT name FROM t WHERE age <= 2 ORDER BY name"), "name"));
        // AND binds tighter than OR, so b, aged 2 but in city x, is left out.
        assertEquals(Arrays.asList("a", "c"),
                values(cache.executeSelect("SELECT name FROM t WHERE name = 'a' OR age >= 2 AND city = 'y' ORDER BY name"), "name"));
        // LIKE hits the unsupported-operator branch and IN is not a binary operation; the count of
        // 3 afterwards shows the refused delete removed nothing.
        assertThrows(IllegalArgumentException.class, () -> cache.executeDelete("DELETE FROM t WHERE name LIKE 'a%'"));
        assertThrows(IllegalArgumentException.class, () -> cache.executeUpdate("UPDATE t SET age = 0 WHERE age IN (1, 2)"));
        assertEquals(3L, cache.takeRecordNum(ALL));
    }

    @Test
    public void listsCollectionFields() throws Exception {
        // Fields come in the order the seeded record holds them, _id first; a collection with no
        // records gives an empty list.
        assertEquals(Arrays.asList("_id", "name", "age", "city"), cache.getCollectionFields("t"));
        assertEquals(Collections.emptyList(), cache.getCollectionFields("empty"));
    }

    @Test
    public void runsCallsInTransactionsOnMarkedConnection() throws Exception {
        MongoCache tx = new MongoCache("txconn", "test", "t", client);
        // The constructor started a transaction, so the driver refuses a second one.
        assertThrows(IllegalStateException.class, tx::startTransaction);
        tx.executeInsert("INSERT INTO t (name, age) VALUES ('d', 4)");
        tx.executeUpdateMany("{\"name\": \"d\"}", "{\"age\": 5}");
        tx.commitTransaction();
        // After a commit a new transaction can be started on the same cache.
        tx.startTransaction();
        tx.executeDelete("DELETE FROM t WHERE name = 'a'");
        // Inside the open transaction the select already sees the update and the delete: d at 5,
        // then c at 3 and b at 2, newest first.
        assertEquals(Arrays.asList(5, 3, 2), values(tx.executeSelect(ALL, null), "age"));
        tx.abortTransaction();
        // The stand-in applies writes at once, so the abort keeps them.
        assertEquals(Arrays.asList("b", "c", "d"), names());

        // On the "plain" cache these calls must still complete without throwing.
        cache.commitTransaction();
        cache.startTransaction();
        cache.abortTransaction();
    }

    @Test
    public void mainPrintsTheCleanedGroupJson() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // The whole printed output, trimmed, must equal one $group document.
            MongoCache.main(new String[0]);
        }
        finally {
            System.setOut(out);
        }
        // Accumulators must appear as nested objects, with no backslashes or quoted braces left.
        assertEquals("{\"$group\":{\"totalNum\":{\"$sum\":1},\"_id\":{\"name\":\"$name\",\"nickName\":\"$nickName\"},"
                + "\"age\":{\"$sum\":\"$age\"}}}", printed.toString().trim());
    }
}
