/*
 * Runs a script or executable with optional arguments through Apache Commons Exec, merging stdout
 * and stderr into one buffer. It logs them and returns the exit value and trimmed output in an
 * ExecInfo. Only exit value 0 counts as success; any other makes execute throw ExecuteException,
 * so no ExecInfo is returned then.
 */
package kd.bos.ops.tools.exec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecExecutor {
    private static final Logger logger = LoggerFactory.getLogger(ExecExecutor.class);

    /**
     * 执行脚本，并且返回执行的结果，方便日志记录，复杂的命令用shell脚本来做，例如管道命令等
     *
     * @param shellScript
     * @param args
     * @return
     * @throws ExecuteException
     * @throws IOException
     */
    public ExecInfo exec(String shellScript, String... args) throws ExecuteException, IOException {
        CommandLine cmdLine = new CommandLine(shellScript);
        logger.info("shellScript::" + shellScript);
        if (args != null) {
            for (String arg : args) {
                logger.info("arg::" + arg);
                cmdLine.addArgument(arg);
            }
        }
        DefaultExecutor executor = new DefaultExecutor();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Both streams share one buffer, so their lines may interleave in the returned result.
        executor.setStreamHandler(new PumpStreamHandler(baos, baos));
        executor.setExitValue(0);
        int exitValue = executor.execute(cmdLine);
        logger.info("exitValue::" + exitValue);
        // toString decodes the captured bytes with the platform default charset.
        String result = baos.toString().trim();
        logger.info(result);
        return new ExecInfo(exitValue, result);
    }
}
