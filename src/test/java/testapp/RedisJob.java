package testapp;

import com.calvodex.apminsight.agent.api.ApmRootTracker;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/** Application code for the Redis test: set, get, a multi-key get and a pipeline through Jedis. */
public class RedisJob {

    @ApmRootTracker(txnName = "redis-job")
    public static void run(String host, int port) {
        try (Jedis jedis = new Jedis(host, port)) {
            jedis.set("session_1234567", "a");
            jedis.get("session_1234567");
            jedis.mget("session_1234567", "cart_1", "cart_2");
            Pipeline pipeline = jedis.pipelined();
            pipeline.set("cart_1", "b");
            pipeline.get("cart_1");
            pipeline.sync();
        }
    }
}
