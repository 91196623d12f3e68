package kd.bos.ops.tools.config;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class ConfigTest {

    @After
    public void tearDown() {
        System.clearProperty("redis.ip");
        System.clearProperty("test.list");
    }

    @Test
    public void systemPropertyWinsOverConfFile() {
        assertEquals("127.0.0.1", Config.getValue("redis.ip"));
        assertEquals(Integer.valueOf(6379), Config.getIntegerValue("redis.port"));
        System.setProperty("redis.ip", "redis.other");
        assertEquals("redis.other", Config.getValue("redis.ip"));
    }

    @Test
    public void listSplitsOnSemicolonBeforeComma() {
        System.setProperty("test.list", "a;b,c");
        assertEquals(Arrays.asList("a", "b,c"), Config.getList("test.list"));
        System.setProperty("test.list", "a,b");
        assertEquals(Arrays.asList("a", "b"), Config.getList("test.list"));
    }
}
