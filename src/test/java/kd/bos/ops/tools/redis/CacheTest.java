/*
 * Tests HashCache and SetCache against a running Redis reached through RedisStart.getJedis(). Each
 * test uses two fixed keys, and tearDown deletes both keys so every test starts empty.
 */
package kd.bos.ops.tools.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * 需要redis.ip/redis.port上运行的Redis
 */
public class CacheTest {

    /**
     * A namespaced key, so the tests are unlikely to clash with other data in the same Redis.
     */
    private static final String HASH = "kd.bos.ops.test.hash";

    private static final String SET = "kd.bos.ops.test.set";

    @After
    public void tearDown() {
        // try-with-resources closes the Jedis connection after the delete.
        try (Jedis jedis = RedisStart.getJedis()) {
            jedis.del(HASH, SET);
        }
    }

    @Test
    public void hashPutGetRemoveAndExpire() {
        HashCache cache = new HashCache();
        assertTrue(cache.put(HASH, "a", "1"));
        assertTrue(cache.put(HASH, "b", "2"));
        assertEquals("1", cache.get(HASH, "a"));
        assertTrue(cache.remove(HASH, "a"));
        assertNull(cache.get(HASH, "a"));
        assertEquals("2", cache.get(HASH, "b"));
        // put with a number sets an expiry in seconds on the whole hash, so the remaining TTL
        // should fall between 1 and 100.
        assertTrue(cache.put(HASH, 100));
        try (Jedis jedis = RedisStart.getJedis()) {
            long ttl = jedis.ttl(HASH);
            assertTrue("ttl " + ttl, ttl > 0 && ttl <= 100);
        }
    }

    @Test
    public void setPutAllRemoveAndExpire() {
        SetCache cache = new SetCache();
        assertTrue(cache.put(SET, "a"));
        assertTrue(cache.put(SET, "b"));
        // getAllSet returns every member, so the set comparison ignores order.
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), cache.getAllSet(SET));
        assertTrue(cache.remove(SET, "a"));
        assertEquals(new HashSet<>(Arrays.asList("b")), cache.getAllSet(SET));
        assertTrue(cache.put(SET, 100));
        try (Jedis jedis = RedisStart.getJedis()) {
            assertTrue(jedis.ttl(SET) > 0);
        }
    }

    /**
     * The keys are first created as a hash and a set, then each class is used on the other class's
     * key.
     */
    @Test
    public void wrongTypeReturnsFalse() {
        assertTrue(new HashCache().put(HASH, "a", "1"));
        assertTrue(new SetCache().put(SET, "a"));
        // Redis rejects a set command on a hash key as the wrong type, and the cache returns false
        // instead of throwing.
        assertFalse(new SetCache().put(HASH, "x"));
        assertFalse(new SetCache().remove(HASH, "a"));
        assertFalse(new HashCache().put(SET, "a", "1"));
        assertFalse(new HashCache().remove(SET, "a"));
    }
}
