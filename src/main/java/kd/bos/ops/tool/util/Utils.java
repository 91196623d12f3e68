/*
 * Returns the JVM working directory, read from the user.dir system property, as the project path.
 */
package kd.bos.ops.tool.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

    private static final Logger logger = LoggerFactory.getLogger(Utils.class);

    public static String getProjectPath() {
        return System.getProperty("user.dir");
    }
}
