package stub.mongodb;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

/**
 * Stand-in for a MongoDB server, for tests and the example: mongo-java-server's in-memory backend
 * does the storage, queries, updates, counts and aggregations. This class only adds what the
 * driver needs for sessions and transactions: ismaster announces a session timeout, and
 * commitTransaction and abortTransaction are acknowledged. Writes are applied at once, so an
 * abort rolls nothing back. Nothing is kept after the process ends.
 */
public class MongoStandIn extends MemoryBackend {
    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        if (command.equalsIgnoreCase("commitTransaction") || command.equalsIgnoreCase("abortTransaction")) {
            return new Document("ok", 1.0);
        }
        Document response = super.handleCommand(channel, databaseName, command, query);
        if (command.equalsIgnoreCase("ismaster") || command.equalsIgnoreCase("hello")) {
            response.put("logicalSessionTimeoutMinutes", 30);
        }
        return response;
    }

    /**
     * Listens on 127.0.0.1 at the port given (default 27017) until the process is stopped.
     */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        new MongoServer(new MongoStandIn()).bind("127.0.0.1", port);
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
    }
}
