/*
 * Resolves configuration values by key: JVM system properties first, then environment variables,
 * then a conf.properties classpath resource that is loaded lazily into one shared static
 * Properties. getIntegerValue and getList build on getValue, turning its string into an Integer or
 * a list split on one separator.
 */
package kd.bos.ops.tools.config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加载验证配置信息
 */
public class Config {

    private static final Logger logger = LoggerFactory.getLogger(Config.class);

    private static Properties prop = null;

    public static void load() {
        try {
            // prop is assigned before the resource is read, so a missing resource or a failed load
            // leaves it empty but non-null, and getValue does not try loading again.
            prop = new Properties();
            InputStream in = Config.class.getResourceAsStream("/conf.properties");
            if (in != null) {
                prop.load(in);
            }
            logger.info(prop.toString());
        } catch (FileNotFoundException e) {
            logger.error("", e);
        } catch (IOException e) {
            logger.error("", e);
        }
    }

    public static String getValue(String key) {
        // A blank value (empty or whitespace) at one level falls through to the next source.
        if (StringUtils.isNotBlank(System.getProperty(key))) {
            return System.getProperty(key);
        }
        if (StringUtils.isNotBlank(System.getenv(key))) {
            return System.getenv(key);
        }
        if (prop == null) {
            load();
        }
        // If conf.properties was missing or failed to load, prop is empty, so this returns null.
        return prop.getProperty(key);
    }

    public static Integer getIntegerValue(String key) {
        String value = getValue(key);
        if (value == null) {
            return null;
        }
        // A non-numeric value makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(value);
    }

    /**
     * 获取解析后的相关参数
     *
     * @param key
     * @return
     */
    public static List<String> getList(String key) {
        String value = getValue(key);

        List<String> list = new ArrayList<>();

        if (StringUtils.isBlank(value)) {
            return list;
        }
        String splitTag = null;
        // A semicolon wins over a comma, so "a;b,c" gives "a" and "b,c". Items are not trimmed
        // ("a, b" gives "a" and " b"), and split drops trailing empties ("a;b;" gives two items).
        if (value.contains(";")) {
            splitTag = ";";
        } else if (value.contains(",")) {
            splitTag = ",";
        } else {
            list.add(value);
            return list;
        }
        String[] strArray = value.split(splitTag);
        for (String item : strArray) {
            list.add(item);
        }
        return list;
    }

}
