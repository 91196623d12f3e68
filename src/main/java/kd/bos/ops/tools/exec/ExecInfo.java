/*
 * Holds the exit value and output of one script run. Both are fixed in the constructor and can
 * only be read afterwards.
 */
package kd.bos.ops.tools.exec;

/**
 * 脚本执行结果：退出值和输出
 */
public class ExecInfo {

    private final int exitValue;

    private final String result;

    public ExecInfo(int exitValue, String result) {
        this.exitValue = exitValue;
        this.result = result;
    }

    public int getExitValue() {
        return exitValue;
    }

    public String getResult() {
        return result;
    }
}
