/*
 * Holds string constants naming configuration keys, such as the base address of application files
 * and which isv and version to use.
 */
package kd.bos.ops.tools.config;

public class ConfigKeys {

    public static final String BASE_URL = "APPSTORE_URL";//存放应用文件的基础地址
    public static final String BOSLIBS = "BOSLIBS";
    public static final String TRDLIBS = "TRDLIBS";
    public static final String BIZLIBS = "BIZLIBS";
    public static final String CUSLIBS = "CUSLIBS";

    public static final String WEBAPP = "webapp";//存放应用文件的地址
    public static final String ISV = "isv";//用哪个isv的版本
    public static final String VERSION = "version";//用哪个版本的文件


    //应用名称
    public static final String APPNAME = "appName";
}
