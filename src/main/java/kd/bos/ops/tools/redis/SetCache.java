/*
 * Wraps Redis set commands and key expiry on connections borrowed from RedisStart. Each method
 * takes one connection and closes it in finally to return it to the pool. Write methods return
 * true when the command ran without exception and false on error. getAllSet returns the members,
 * or null on error.
 */
package kd.bos.ops.tools.redis;

import java.util.Set;

import redis.clients.jedis.Jedis;

public class SetCache {

    public boolean put(String key, String value) {
        boolean flag = true;
        // getJedis is called before the try, so a failure to borrow a connection propagates to the
        // caller.
        Jedis jedis = RedisStart.getJedis();
        try {

            if (jedis != null) {
                jedis.sadd(key, value);
            }
        } catch (Exception e) {
            flag = false;
            e.printStackTrace();
            return false;
        } finally {
            if (jedis != null) {
                jedis.close();
                // This return replaces the one in try or catch, which is why flag carries the
                // outcome; the trailing return false is reached only when jedis is null.
                return flag;
            }
        }
        return false;
    }


    public Set<String> getAllSet(String key) {
        Jedis jedis = RedisStart.getJedis();
        try {
            if (jedis == null) return null;
            return jedis.smembers(key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (jedis != null) {
                jedis.close();
            }
        }
    }

    public boolean remove(String key, String value) {
        boolean flag = true;
        Jedis jedis = RedisStart.getJedis();
        try {
            if (jedis != null) {
                // The srem count is ignored, so removing an absent member still returns true.
                jedis.srem(key, value);
            }
        } catch (Exception e) {
            flag = false;
            e.printStackTrace();
            return false;
        } finally {
            if (jedis != null) {
                jedis.close();
                return flag;
            }
        }
        return false;
    }

    /**
     * Sets a time-to-live in seconds only when the key already exists; for a missing key nothing
     * happens, yet true is returned.
     */
    public boolean put(String key, int second) {
        boolean flag = true;
        Jedis jedis = RedisStart.getJedis();
        try {
            if (jedis != null && jedis.exists(key)) {
                jedis.expire(key, second);
            }
        } catch (Exception e) {
            flag = false;
            e.printStackTrace();
            return false;
        } finally {
            if (jedis != null) {
                jedis.close();
                return flag;
            }
        }
        return false;
    }

}
