// Stand-in for the platform framework's Redis plugin (com.taurus.core.plugin.redis), which no registry serves:
// "group1_dbN" names database N of the Redis server at -Dredis.host/-Dredis.port (default localhost:6379),
// served by a JedisPool.
package com.taurus.core.plugin.redis;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class Redis {
    private static final Map<String, Redis> POOLS = new ConcurrentHashMap<>();
    private final JedisPool pool;

    private Redis(int db) {
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(128);
        pool = new JedisPool(config, System.getProperty("redis.host", "localhost"),
                Integer.getInteger("redis.port", 6379), 5000, null, db);
    }

    public static Redis use() {
        return use("group1_db0");
    }

    public static Redis use(String name) {
        return POOLS.computeIfAbsent(name, n -> new Redis(Integer.parseInt(n.substring(n.lastIndexOf("db") + 2))));
    }

    public Jedis getJedis() {
        return pool.getResource();
    }

    private <T> T call(Function<Jedis, T> action) {
        try (Jedis jedis = pool.getResource()) {
            return action.apply(jedis);
        }
    }

    public String hget(String key, String field) {
        return call(j -> j.hget(key, field));
    }

    public Map<String, String> hgetAll(String key) {
        return call(j -> j.hgetAll(key));
    }

    public Set<String> smembers(String key) {
        return call(j -> j.smembers(key));
    }

    public Set<String> zrangeByScore(String key, double min, double max) {
        return call(j -> j.zrangeByScore(key, min, max));
    }

    public Long publish(String channel, String message) {
        return call(j -> j.publish(channel, message));
    }
}
