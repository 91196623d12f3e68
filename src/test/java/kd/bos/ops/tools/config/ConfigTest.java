/*
 * Tests Config. It reads values from a conf.properties file on the class path, and a system
 * property of the same name overrides the file's value. It also tests how Config splits list
 * values and what it returns when the file is missing.
 */
package kd.bos.ops.tools.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

public class ConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty("redis.ip");
        System.clearProperty("test.list");
    }

    @Test
    public void systemPropertyWinsOverConfFile() {
        // These values come from the test conf.properties file.
        assertEquals("127.0.0.1", Config.getValue("redis.ip"));
        assertEquals(Integer.valueOf(6379), Config.getIntegerValue("redis.port"));
        System.setProperty("redis.ip", "redis.other");
        assertEquals("redis.other", Config.getValue("redis.ip"));
    }

    @Test
    public void listSplitsOnSemicolonBeforeComma() {
        System.setProperty("test.list", "a;b,c");
        // When a semicolon is present it is the only separator, so "a;b,c" gives "a" and "b,c".
        // Without one, commas split the value.
        assertEquals(Arrays.asList("a", "b,c"), Config.getList("test.list"));
        System.setProperty("test.list", "a,b");
        assertEquals(Arrays.asList("a", "b"), Config.getList("test.list"));
    }

    /** Config loaded on its own, with no conf.properties on the class path */
    @Test
    public void missingConfFileGivesNull() throws Exception {
        // The resource path of Config's class file, for example
        // "kd/bos/ops/tools/config/Config.class".
        String path = Config.class.getName().replace('.', '/') + ".class";
        File classes = tmp.newFolder();
        FileUtils.copyURLToFile(Config.class.getResource("/" + path), new File(classes, path));
        // The class path holds only the copied Config class plus the commons-lang3 and slf4j jars.
        URL[] urls = { classes.toURI().toURL(), StringUtils.class.getProtectionDomain().getCodeSource().getLocation(),
                LoggerFactory.class.getProtectionDomain().getCodeSource().getLocation() };
        // With a null parent the loader cannot see the test class path, so conf.properties cannot
        // be found.
        try (URLClassLoader loader = new URLClassLoader(urls, null)) {
            // Reflection is needed because Config loaded here is a different class from the one
            // this test imports.
            Method getValue = loader.loadClass(Config.class.getName()).getMethod("getValue", String.class);
            assertNull(getValue.invoke(null, "redis.ip"));
        }
    }
}
