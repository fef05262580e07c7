/*
 * Connects to a MongoDB server, clears the person collection, then inserts, queries, updates,
 * counts, groups and deletes through both JSON conditions and SQL text, printing each result so
 * the two styles can be compared.
 */
package com.ai.ipu.nosql.example;

import com.ai.ipu.nosql.INoSql;
import com.ai.ipu.nosql.mongodb.MongoCache;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.MongoClient;

/**
 * Runs several operations of MongoCache against a MongoDB server, by default the stand-in at
 * 127.0.0.1:27017, and prints each result.
 */
public class MongoCacheExample {
    public static void main(String[] args) throws Exception {
        // A first argument given as host:port replaces the default address.
        String address = args.length > 0 ? args[0] : "127.0.0.1:27017";
        MongoClient client = new MongoClient(address);
        try {
            INoSql cache = new MongoCache("example", "demo", "person", client);
            // The condition age >= 0 matches every person left from earlier runs; an empty
            // condition would be refused.
            cache.executeDeleteMany("{\"age\": {\"$gte\": 0}}");

            JSONObject tom = new JSONObject();
            tom.put("name", "tom");
            tom.put("age", 30);
            cache.executeInsert(tom);
            cache.executeInsert("INSERT INTO person (name, age) VALUES ('ann', 25), ('bob', 41), ('eve', 19)");
            System.out.println("stored, by name: " + cache.executeSelect("{\"age\": {\"$gte\": 0}}", "{\"name\": 1}"));
            System.out.println("two oldest names: "
                    + cache.executeSelect("{\"age\": {\"$gte\": 0}}", "{\"name\": 1}", "{\"age\": -1}", 2));

            cache.executeUpdateMany("{\"name\": \"tom\"}", "{\"age\": 31}");
            cache.executeUpdate("UPDATE person SET age = 20 WHERE name = 'eve'");
            System.out.println("updated tom: " + cache.executeSelectOne("{\"name\": \"tom\"}", "{\"name\": 1, \"age\": 1}", null));
            System.out.println("count age > 20: " + cache.takeRecordNum("{\"age\": {\"$gt\": 20}}"));
            // The oldest match is skipped by LIMIT 1, 2 and the next two are returned.
            System.out.println("SQL select: "
                    + cache.executeSelect("SELECT name, age FROM person WHERE age >= 20 ORDER BY age DESC LIMIT 1, 2"));
            System.out.println("SQL count: " + cache.executeSelect("SELECT COUNT(*) AS total FROM person WHERE age < 30"));
            System.out.println("SQL group: " + cache.executeSelect("SELECT name, COUNT(*) AS n, SUM(age) FROM person GROUP BY name"));
            System.out.println("fields: " + cache.getCollectionFields("person"));

            // Only the last matching record is removed, while the SQL delete below removes every
            // match.
            cache.executeDeleteLast("{\"age\": {\"$gte\": 0}}");
            cache.executeDelete("DELETE FROM person WHERE age > 30");
            System.out.println("left after deletes: " + cache.executeSelect("{\"age\": {\"$gte\": 0}}", "{\"name\": 1}", "{\"name\": 1}"));
        }
        finally {
            // Closing in finally releases the client even when a call throws.
            client.close();
        }
    }
}
