/*
 * Runs an external script or executable with optional arguments through Apache Commons Exec.
 * Stdout and stderr are captured into one in-memory buffer, and the exit value and trimmed output
 * are logged rather than returned.
 */
package kd.bos.ops.devops.docker.builder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildDockerImage {
    private static final Logger logger = LoggerFactory.getLogger(BuildDockerImage.class);

    /**
     * 执行脚本，并且把执行的结果写入日志，复杂的命令用shell脚本来做，例如管道命令等
     *
     * @param shellScript
     * @param args
     * @throws ExecuteException
     * @throws IOException
     */
    public void build(String shellScript, String... args) throws ExecuteException, IOException {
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
        // Both streams go into the same buffer, so stdout and stderr lines may interleave in the
        // logged result.
        executor.setStreamHandler(new PumpStreamHandler(baos, baos));
        // Any exit code other than 0 makes execute throw ExecuteException, so the output is not
        // logged in that case.
        executor.setExitValue(0);
        int exitValue = executor.execute(cmdLine);
        logger.info("exitValue::" + exitValue);
        String result = baos.toString().trim();
        logger.info(result);
    }


}
