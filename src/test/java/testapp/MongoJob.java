/*
 * Runs insert, find, update and delete on the collection shop.items under a root tracker. The
 * legacy method uses the 4.x legacy client, and the modern method uses the sync client. In each,
 * the client is closed when the method ends, even on failure.
 */
package testapp;

import com.calvodex.apminsight.agent.api.ApmRootTracker;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.InsertOptions;
import com.mongodb.MongoClientOptions;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import org.bson.Document;

import java.util.List;

/** Application code for the MongoDB tests: insert, find, update and delete through each API. */
public class MongoJob {

    @ApmRootTracker(txnName = "mongo-legacy-job")
    public static void legacy(String host, int port) {
        // The 5000 server-selection timeout bounds how long a call waits when no server answers.
        com.mongodb.MongoClient client = new com.mongodb.MongoClient(new ServerAddress(host, port), MongoClientOptions.builder().serverSelectionTimeout(5000).build());
        try {
            DBCollection items = client.getDB("shop").getCollection("items");
            items.insert(List.of(new BasicDBObject("name", "a")), new InsertOptions());
            items.find(new BasicDBObject("name", "a")).toArray();
            // A null query finds every document and is recorded as a find with no query.
            items.find((DBObject) null).toArray();
            // Matches on name and applies a $set of qty to 2.
            items.update(new BasicDBObject("name", "a"), new BasicDBObject("$set", new BasicDBObject("qty", 2)));
            items.remove(new BasicDBObject("name", "a"));
        } finally {
            // The legacy client does not implement AutoCloseable here, so it is closed in finally.
            client.close();
        }
    }

    @ApmRootTracker(txnName = "mongo-job")
    public static void modern(String connectionString) {
        try (MongoClient client = MongoClients.create(connectionString)) {
            MongoCollection<Document> items = client.getDatabase("shop").getCollection("items");
            items.insertOne(new Document("name", "b"));
            // first() makes the lazy find actually run against the server.
            items.find(Filters.eq("name", "b")).first();
            items.updateOne(Filters.eq("name", "b"), Updates.set("qty", 2));
            items.deleteOne(Filters.eq("name", "b"));
        }
    }
}
