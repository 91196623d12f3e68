/*
 * Lazily builds one shared JedisPool from the redis.ip and redis.port configuration values and
 * lends connections from it. getJedis is synchronized, so concurrent first calls create the pool
 * only once.
 */
package kd.bos.ops.tools.redis;

import kd.bos.ops.tools.config.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * 初始化Redis连接，并且尝试连接
 */
public class RedisStart {

    private static final Logger logger = LoggerFactory.getLogger(RedisStart.class);

    private static JedisPool jedisPool = null;

    private static void initialPool() {
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxIdle(30);
        // A borrower waits at most 1000 ms for a free connection before getResource fails.
        config.setMaxWaitMillis(1000);
        config.setTestOnBorrow(false);
        String ip = Config.getValue("redis.ip");
        // A missing redis.port gives null here, which fails on unboxing when passed to the pool
        // constructor.
        Integer port = Config.getIntegerValue("redis.port");
        jedisPool = new JedisPool(config, ip, port);
    }

    public static synchronized Jedis getJedis() {
        if (jedisPool == null) {
            logger.info("jedisPool is null,begin to initialpool");
            initialPool();
        }
        return jedisPool.getResource();
    }
}
